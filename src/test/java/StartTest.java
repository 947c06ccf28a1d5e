/*
 * Follows startup: the sound question is menu state 0, an answer leads after a few frames to the
 * root menu in state 1 with game state 2, and going back from the root ends the game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundQuestionRootMenuAndBack() throws Exception {
		Game game = Emulator.start();
		Emulator.frames(game, 2);
		assertEquals(0, game.menu.state);
		Emulator.press(game, -6);
		assertTrue(Game.settings.toggles[0]);
		Emulator.frames(game, 3);
		assertEquals(1, game.menu.state);
		assertEquals(2, game.currentState);
		Emulator.action(game, Canvas.UP);
		// UP from the first of six root entries wraps to 5, and DOWN wraps back to 0.
		assertEquals(5, game.menu.selectedIndex2);
		Emulator.action(game, Canvas.DOWN);
		assertEquals(0, game.menu.selectedIndex2);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(2, game.menu.state);
		Emulator.press(game, -7);
		assertEquals(1, game.menu.state);
		Emulator.press(game, -7);
		assertFalse(game.alive);
		// After exit the emulator no longer holds this MIDlet as current.
		assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void noToTheSoundQuestionTurnsSoundOff() throws Exception {
		Game game = Emulator.start();
		// as when the sound was saved on by an earlier yes
		Game.settings.toggles[0] = true;
		Emulator.frames(game, 1);
		Emulator.press(game, -7);
		assertFalse(Game.settings.toggles[0]);
		Emulator.frames(game, 3);
		assertEquals(1, game.menu.state);
	}
}
