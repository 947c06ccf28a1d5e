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
		Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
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

	static void frames(Game game, int count) {
		for(int i = 0; i < count; i++)
			game.frame();
	}
}
