import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the Game once, shows it full screen and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
	private Game game;

	protected void startApp() {
		if(game == null) {
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if(game != null)
			game.alive = false;
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
