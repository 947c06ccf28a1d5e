/*
 * Checks the in-game menu that the right soft key opens over a running level: the clock stops
 * under it, restart builds a new level screen in mode 0, and quit returns to the root menu with
 * the level disposed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InGameMenuTest {
	// A level started from entry 0 with the in-game menu opened over it.
	static Game paused() throws Exception {
		Game game = Emulator.play(0);
		// FIRE and two frames start the level from its intro before -7 opens the menu in state 10.
		Emulator.action(game, Canvas.FIRE);
		Emulator.frames(game, 2);
		Emulator.press(game, -7);
		assertTrue(game.running);
		assertEquals(10, game.menu.state);
		return game;
	}

	@Test
	public void pauseAndResumeKeepTheClock() throws Exception {
		Game game = paused();
		LevelScreen level = game.levelScreen;
		long time = game.clock.time;
		// Half a second passes with the menu open, yet the frames leave the clock where it was.
		Thread.sleep(500L);
		Emulator.frames(game, 2);
		assertEquals(time, game.clock.time);
		Emulator.press(game, -7);
		assertFalse(game.running);
		assertEquals(4, game.screen);
		assertSame(level, game.levelScreen);
		Emulator.frames(game, 1);
		// After resuming, one frame adds well under the 500 ms spent in the menu.
		assertTrue(game.clock.time - time < 400L);
	}

	@Test
	public void restartStartsTheLevelAnew() throws Exception {
		Game game = paused();
		LevelScreen level = game.levelScreen;
		Emulator.action(game, Canvas.DOWN);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(17, game.menu.state);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(4, game.screen);
		assertFalse(game.running);
		assertNotSame(level, game.levelScreen);
		assertEquals(0, game.levelScreen.mode);
		assertEquals(0, LevelTest.intField(game.levelScreen, "phase"));
	}

	@Test
	public void quitReturnsToTheRootMenu() throws Exception {
		Game game = paused();
		Emulator.action(game, Canvas.UP);
		Emulator.action(game, Canvas.FIRE);
		// State 12 is reached from the menu, and -7 steps back to 10 through the history stack.
		assertEquals(12, game.menu.state);
		Emulator.press(game, -7);
		assertEquals(10, game.menu.state);
		Emulator.action(game, Canvas.UP);
		Emulator.action(game, Canvas.FIRE);
		Emulator.action(game, Canvas.FIRE);
		assertEquals(2, game.screen);
		assertEquals(1, game.menu.state);
		assertNull(game.levelScreen);
		Emulator.frames(game, 3);
		assertEquals(2, game.currentState);
	}
}
