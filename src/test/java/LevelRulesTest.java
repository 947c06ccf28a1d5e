/*
 * Checks the level rules by reading LevelScreen's private fields through reflection: rows that
 * time out, traps, lane and aim wrapping, ammo and reload, how much of a row each lane's shot
 * downs, and how reaching a score moves a level on or passes it. A fixed Random makes the trap
 * draws repeatable, and Emulator.later moves the clock by a set amount each frame, so timings need
 * no real waiting.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelRulesTest {
	// Every draw gives the value: trap rows value % 5 and 5 + value % 5, trap pick value % 3.
	static Random fixed(final int value) {
		// Only nextInt() is overridden.
		return new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	static int intField(Object object, String name) throws Exception {
		return LevelTest.intField(object, name);
	}

	static void fire(Game game) throws Exception {
		Emulator.action(game, Canvas.FIRE);
	}

	// Level select entry n started from its intro, with the given draws for traps.
	static Game started(int entry, Random random) throws Exception {
		// The draws are swapped in after play builds the level and before FIRE leaves the intro.
		Game game = Emulator.play(entry);
		game.random = random;
		fire(game);
		return game;
	}

	@Test
	public void rowTimeoutAndTraps() throws Exception {
		Game game = started(1, fixed(1));
		LevelScreen level = game.levelScreen;
		// One 2600 ms step ends the first row: phase 2 and one miss for its target left standing.
		Emulator.later(game, 1, 2600L);
		assertEquals(2, intField(level, "phase"));
		assertEquals(1, intField(level, "missCount"));
		// Steps of 200 ms, at most 20, until the next row comes up.
		for(int i = 0; i < 20 && intField(level, "rowIndex") == 0; i++)
			Emulator.later(game, 1, 200L);
		// row 1 holds two targets; pick 1 makes the second one the trap
		boolean[] row = ((boolean[][])Emulator.get(level, "rowTargets"))[1];
		int[] types = (int[])Emulator.get(level, "laneTypes");
		// With two targets in three columns, the first is column 0 unless that is empty and the
		// second is column 2 unless that is empty; the first keeps its column number as type and
		// the trap takes type 3.
		int first = row[0] ? 0 : 1;
		int second = row[2] ? 2 : 1;
		assertEquals(3, types[second]);
		assertEquals(first, types[first]);
		// a trap left standing is no miss
		Emulator.later(game, 1, 2600L);
		// The timeout adds one miss, for the target that was not a trap.
		assertEquals(2, intField(level, "missCount"));
	}

	@Test
	public void hittingATrapIsAMiss() throws Exception {
		// Draw 0 makes the first row's single target the trap.
		Game game = started(1, fixed(0));
		LevelScreen level = game.levelScreen;
		int column = LevelTest.targetColumn(level);
		assertEquals(3, ((int[])Emulator.get(level, "laneTypes"))[column]);
		LevelTest.aim(game, column);
		Emulator.frames(game, 1);
		fire(game);
		assertEquals(1, intField(level, "missCount"));
		assertEquals(0, intField(level, "hitCount"));
	}

	@Test
	public void laneAndAimWrap() throws Exception {
		Game game = started(1, new Random());
		LevelScreen level = game.levelScreen;
		Emulator.action(game, Canvas.UP);
		// Entry 1 has two lanes, so UP goes from 0 to 1 and back to 0; the three columns wrap the
		// same way, 0 to 2 and 2 to 0.
		assertEquals(1, intField(level, "laneIndex"));
		Emulator.action(game, Canvas.UP);
		assertEquals(0, intField(level, "laneIndex"));
		Emulator.action(game, Canvas.LEFT);
		assertEquals(2, intField(level, "columnIndex"));
		Emulator.action(game, Canvas.RIGHT);
		assertEquals(0, intField(level, "columnIndex"));
	}

	@Test
	public void ammoEmptyCooldownAndReload() throws Exception {
		Game game = Emulator.play(0);
		LevelScreen level = game.levelScreen;
		// The array is read once and checked later, so the reload must refill this same array.
		int[] ammo = (int[])Emulator.get(level, "laneAmmo");
		fire(game);
		// Entry 0's first lane holds 8 shots; each shot's animation runs out before the next is
		// fired.
		for(int shot = 0; shot < GameState.LANE_AMMO[0]; shot++) {
			Emulator.later(game, 1, 1L);
			fire(game);
			// the weapon's two loops of 300 ms frames end before the next shot
			Emulator.later(game, 5, 300L);
		}
		assertEquals(0, ammo[0]);
		assertTrue(((Boolean)Emulator.get(level, "laneEmpty")).booleanValue());
		Emulator.action(game, Canvas.DOWN);
		// Halfway through the 1500 ms cooldown, FIRE adds no shot.
		Emulator.later(game, 1, GameState.LANE_COOLDOWNS[0] / 2);
		fire(game);
		assertEquals(0, ammo[0]);
		// One millisecond more than the other half, 751 ms, ends the cooldown: 8 shots back and
		// the lane no longer locked.
		Emulator.later(game, 1, GameState.LANE_COOLDOWNS[0] / 2 + 1);
		assertEquals(GameState.LANE_AMMO[0], ammo[0]);
		assertFalse(((boolean[])Emulator.get(level, "laneLocked"))[0]);
	}

	@Test
	public void laneOneTakesANeighbourLaneTwoTheRow() throws Exception {
		Game game = started(2, fixed(4));
		LevelScreen level = game.levelScreen;
		int rowIndex = intField(level, "rowIndex");
		boolean[] row = ((boolean[][])Emulator.get(level, "rowTargets"))[rowIndex];
		// All three columns are raised and marked pending, so the shots meet a full row.
		row[0] = row[1] = row[2] = true;
		System.arraycopy(row, 0, ((boolean[][])Emulator.get(level, "rowPending"))[rowIndex], 0, 3);
		Emulator.action(game, Canvas.UP);
		fire(game);
		// From lane 1 the shot downs two targets and leaves column 2; from lane 2, aimed at column
		// 1, the shot then takes the rest.
		assertEquals(2, intField(level, "hitCount"));
		assertTrue(row[2]);
		Emulator.action(game, Canvas.UP);
		Emulator.action(game, Canvas.RIGHT);
		fire(game);
		assertEquals(3, intField(level, "hitCount"));
		assertFalse(row[2]);
	}

	@Test
	public void levelEndsAtTheModesTargetHits() throws Exception {
		Game game = Emulator.play(0);
		// Entry 0 at score 15 moves on to mode 1 with two lanes and phase 0, still on screen 4.
		Emulator.set(game.levelScreen, "score", new Integer(15));
		Emulator.frames(game, 1);
		assertEquals(1, game.levelScreen.mode);
		assertEquals(2, intField(game.levelScreen, "laneCount"));
		assertEquals(0, intField(game.levelScreen, "phase"));
		assertEquals(4, game.screen);

		game = Emulator.play(2);
		// Entry 2 at score 25 moves to mode 3, which asks for 35 hits, and resets the score.
		Emulator.set(game.levelScreen, "score", new Integer(25));
		Emulator.frames(game, 1);
		assertEquals(3, game.levelScreen.mode);
		assertEquals(35, intField(game.levelScreen, "targetHits"));
		assertEquals(0, intField(game.levelScreen, "score"));

		game = Emulator.play(4);
		// Entry 4 at score 30 ends the level as passed, with progress at 50.
		Emulator.set(game.levelScreen, "score", new Integer(30));
		Emulator.frames(game, 1);
		assertEquals(14, game.screen);
		assertTrue(game.levelPassed);
		assertEquals(50, game.progress.percent);
	}
}
