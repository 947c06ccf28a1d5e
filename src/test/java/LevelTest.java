/*
 * Checks a level from the menu to its result: a locked entry starts nothing, a hit in entry 0
 * raises the score, misses end the game, and passing entry 1 unlocks it without opening entry 2.
 * The helpers read LevelScreen's private fields by reflection and aim by pressing RIGHT.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelTest {
	static int intField(Object object, String name) throws Exception {
		// The field must hold an int, which reflection returns boxed as an Integer.
		return ((Integer)Emulator.get(object, name)).intValue();
	}

	// The single target column of the level's current row.
	static int targetColumn(LevelScreen level) throws Exception {
		// Returns the first raised column of the current row, or -1 when none is raised.
		boolean[] row = ((boolean[][])Emulator.get(level, "rowTargets"))[intField(level, "rowIndex")];
		for(int column = 0; column < 3; column++)
			if(row[column])
				return column;
		return -1;
	}

	static void aim(Game game, int column) throws Exception {
		// column must be 0 to 2, as only reaching it ends the loop; RIGHT wraps 2 back to 0.
		while(intField(game.levelScreen, "columnIndex") != column)
			Emulator.action(game, Canvas.RIGHT);
	}

	@Test
	public void lockedEntryRefused() throws Exception {
		Game game = Emulator.rootMenu();
		Emulator.action(game, Canvas.FIRE);
		// With the earlier entry not unlocked, entry 1 is refused, so the menu stays and no level
		// screen is made.
		Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(2, game.screen);
		assertNull(game.levelScreen);
	}

	@Test
	public void entryZeroHitRaisesScore() throws Exception {
		Game game = Emulator.play(0);
		assertEquals(4, game.screen);
		LevelScreen level = game.levelScreen;
		assertEquals(0, level.mode);
		Emulator.action(game, Canvas.FIRE);
		aim(game, targetColumn(level));
		Emulator.frames(game, 8);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(1, intField(level, "hitCount"));
		// The score rises some time after the hit, so the score is polled for up to 100 frames, 20
		// ms apart.
		for(int i = 0; i < 100 && intField(level, "score") == 0; i++) {
			Thread.sleep(20L);
			Emulator.frames(game, 1);
		}
		assertEquals(1, intField(level, "score"));
	}

	@Test
	public void fiveMissesEndInGameOver() throws Exception {
		Game game = Emulator.play(1);
		assertEquals(1, game.levelScreen.mode);
		Emulator.action(game, Canvas.FIRE);
		// Up to 200 frames of 200 ms, 40 s of play, with no shot fired.
		for(int i = 0; i < 200 && game.screen == 4; i++)
			Emulator.later(game, 1, 200L);
		assertEquals(15, game.screen);
		assertFalse(game.levelPassed);
		assertTrue(intField(game.levelScreen, "missCount") >= 5);
	}

	@Test
	public void passUnlocksNextEntry() throws Exception {
		Game game = Emulator.play(1);
		Emulator.action(game, Canvas.FIRE);
		Emulator.set(game.levelScreen, "score", new Integer(25));
		Emulator.frames(game, 1);
		assertEquals(14, game.screen);
		// The first FIRE comes too soon and is blocked; after 500 ms FIRE leaves for the menu.
		Emulator.action(game, Canvas.FIRE);
		assertEquals(14, game.screen);
		Thread.sleep(500L);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(2, game.screen);
		// Passing entry 1 sets unlocked[1] and collected[1] and leaves unlocked[2] false.
		assertTrue(Game.settings.unlocked[1]);
		assertTrue(Game.settings.collected[1]);
		assertFalse(Game.settings.unlocked[2]);
	}
}
