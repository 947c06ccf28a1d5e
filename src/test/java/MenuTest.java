/*
 * Drives the menus through the Emulator helpers. Each test opens a root entry with open, sends key
 * actions or raw key codes, and checks the menu state number, the selected index or the shared
 * static Game.settings after each step. Private menu fields are read through Emulator.get. The
 * last test saves the settings by answering the sound question, then starts again to see them
 * loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	// The root menu after the sound question, sound off, then root entry n opened.
	static Game open(int entry) throws Exception {
		Game game = Emulator.rootMenu();
		// Entries are counted from the top, so n DOWN presses select entry n; one frame is run
		// after FIRE before the game is returned.
		for(int i = 0; i < entry; i++)
			Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		Emulator.frames(game, 1);
		return game;
	}

	static int selected(Game game) {
		return game.menu.selectedIndex2;
	}

	@Test
	public void galleryWrapsAndScrollsACollectedPage() throws Exception {
		Game game = open(1);
		assertEquals(3, game.menu.state);
		Game.settings.collected[0] = true;
		// LEFT from the first item wraps to index 8 and RIGHT wraps back to 0, so the gallery
		// holds nine items.
		Emulator.action(game, Canvas.LEFT);
		assertEquals(8, selected(game));
		Emulator.action(game, Canvas.RIGHT);
		assertEquals(0, selected(game));
		Emulator.frames(game, 2);
		Scroller scroller = ((Scroller[])Emulator.get(game.menu, "scrollers"))[0];
		// After two frames the first scroller has a target above its start, and its position moves
		// toward it with elapsed time, which is why the test sleeps before the next frame.
		assertTrue(scroller.targetY < 0);
		int y = scroller.y;
		Thread.sleep(300L);
		Emulator.frames(game, 1);
		assertTrue(scroller.y < y);
		Emulator.press(game, -7);
		assertEquals(1, game.menu.state);
	}

	@Test
	public void optionsToggleAndRestoreTheSound() throws Exception {
		Game game = open(2);
		assertEquals(4, game.menu.state);
		// open leaves the sound off, so FIRE on the first entry turns it on; it is cleared again
		// so the second entry can be seen setting it back.
		Emulator.action(game, Canvas.FIRE);
		assertTrue(Game.settings.toggles[0]);
		Game.settings.toggles[0] = false;
		Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(5, game.menu.state);
		Emulator.action(game, Canvas.FIRE);
		assertTrue(Game.settings.toggles[0]);
		assertEquals(4, game.menu.state);
	}

	@Test
	public void aboutAndHelpPages() throws Exception {
		Game game = open(3);
		assertEquals(7, game.menu.state);
		// the page is drawn with the small font it is wrapped with
		assertSame(Game.fonts[2], Emulator.get(game.menu, "font2"));
		Emulator.press(game, -7);
		for(int i = 0; i < 4; i++)
			Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(6, game.menu.state);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(9, game.menu.state);
		Emulator.action(game, Canvas.DOWN);
		// One DOWN turns to the second page, whose label contains string 421 followed by 2/.
		assertTrue(((String)Emulator.get(game.menu, "pageLabel")).indexOf(game.strings[421] + "2/") > 0);
		Emulator.press(game, -7);
		Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(8, game.menu.state);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(9, game.menu.state);
		Emulator.press(game, -7);
		Emulator.press(game, -7);
		Emulator.action(game, Canvas.UP);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(18, game.menu.state);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(19, game.menu.state);
		Emulator.press(game, -7);
		Emulator.press(game, -7);
		Emulator.press(game, -7);
		assertEquals(1, game.menu.state);
	}

	@Test
	public void extrasSlots() throws Exception {
		Game game = open(5);
		assertEquals(13, game.menu.state);
		Emulator.action(game, Canvas.LEFT);
		// LEFT from index 0 wraps to 2, so there are three slots; FIRE on the last one leaves the
		// state at 13.
		assertEquals(2, selected(game));
		Emulator.action(game, Canvas.FIRE);
		assertEquals(13, game.menu.state);
		Emulator.action(game, Canvas.RIGHT);
		Emulator.action(game, Canvas.RIGHT);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(16, game.menu.state);
		Emulator.press(game, -7);
		assertEquals(13, game.menu.state);
		assertEquals(1, selected(game));
		Emulator.action(game, Canvas.LEFT);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(15, game.menu.state);
		Emulator.press(game, -7);
		Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(14, game.menu.state);
	}

	@Test
	public void settingsKeptAcrossStarts() throws Exception {
		Game game = Emulator.start("file");
		// Inverting the stored value makes the checks hold whatever an earlier run saved.
		boolean flipped = !Game.settings.unlocked[3];
		Game.settings.unlocked[3] = flipped;
		Game.settings.collected[4] = flipped;
		Emulator.frames(game, 1);
		// yes to the sound question saves the settings
		Emulator.press(game, -6);
		Emulator.start("file");
		assertTrue(Game.settings.toggles[0]);
		assertEquals(flipped, Game.settings.unlocked[3]);
		assertEquals(flipped, Game.settings.collected[4]);
	}
}
