/**
 * How far the story got and when; active while the result screen shows it.
 */
final class Progress {
	int percent;
	long time;
	boolean active;

	final void record(int percent, long time) {
		this.percent = percent;
		this.time = time;
	}

	// Begins the result screen; LevelScreen passes -1 for now, the only start there is.
	final void start(long t) {
		active = true;
	}
}
