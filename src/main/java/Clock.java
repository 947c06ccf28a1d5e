import javax.microedition.lcdui.Graphics;

/**
 * The play time of a level. Game adds the time since startTime while the level runs.
 */
final class Clock {
	long time;
	long startTime = -1L;
	boolean running;
	boolean visible;
	boolean dirty;

	final void reset() {
		time = 0L;
		startTime = -1L;
		running = false;
		dirty = false;
	}

	final void draw(Graphics g) {
		if(visible)
			Game.fonts[0].drawText(g, format(time), 120, 2, 17);
	}

	final void release() {
		running = false;
		visible = false;
	}

	// m:ss
	static String format(long ms) {
		long seconds = ms / 1000L;
		return (new StringBuffer()).append(seconds / 60L).append(seconds % 60L < 10L ? ":0" : ":").append(seconds % 60L).toString();
	}
}
