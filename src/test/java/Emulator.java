import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator inside the test JVM, as org.microemu.app.Headless does, then
 * stops the game's own loop so that a test runs the frames itself.
 */
final class Emulator {
	static MIDlet midlet;

	static Game start() throws Exception {
		return start("memory");
	}

	// rms: "memory", or "file" for a record store kept across starts
	static Game start(String rms) throws Exception {
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GameMIDlet"});
		Object current = null;
		for(int wait = 0; wait < 100 && !(current instanceof Game); wait++) {
			Thread.sleep(50L);
			midlet = MIDletBridge.getCurrentMIDlet();
			current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
		}
		Game game = (Game)current;
		// ends the loop's thread; alive is true again for the frames the test runs
		game.alive = false;
		Thread.sleep(200L);
		game.alive = true;
		return game;
	}

	// A device key as the player presses it, then one frame, then the menu's 100 ms key block.
	static void press(Game game, int keyCode) throws InterruptedException {
		game.keyPressed(keyCode);
		game.frame();
		Thread.sleep(110L);
	}

	static void action(Game game, int gameAction) throws InterruptedException {
		press(game, game.getKeyCode(gameAction));
	}

	// From the start, no to the sound question, to the root menu.
	static Game rootMenu() throws Exception {
		Game game = start();
		frames(game, 1);
		press(game, -7);
		frames(game, 3);
		return game;
	}

	// From the start, sound off, to level select entry n with the entries before it unlocked.
	static Game play(int entry) throws Exception {
		Game game = rootMenu();
		action(game, Canvas.FIRE);
		for(int i = 0; i < entry; i++) {
			Game.settings.unlocked[i] = true;
			action(game, Canvas.DOWN);
		}
		action(game, Canvas.FIRE);
		return game;
	}

	// Frames with the level's clock moved on by ms before each.
	static void later(Game game, int count, long ms) {
		for(int i = 0; i < count; i++) {
			game.clock.time += ms;
			game.frame();
		}
	}

	static Object get(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	static void frames(Game game, int count) {
		for(int i = 0; i < count; i++)
			game.frame();
	}
}
