/**
 * A point that moves in a straight line to a target. The menu and the popups keep x and y in 8.8
 * fixed point; the level's anchors keep plain pixels and never move.
 */
final class Scroller {
	int x;
	int y;
	int targetX;
	int targetY;
	private int fromX;
	private int fromY;
	private long duration;
	private long startTime;

	Scroller(int x, int y) {
		this.x = x;
		this.y = y;
		targetX = x;
		targetY = y;
	}

	// The target is in pixels; the move starts from where the point is, on the next tick.
	final void scrollTo(int tx, int ty, long ms) {
		fromX = x;
		fromY = y;
		targetX = tx << 8;
		targetY = ty << 8;
		duration = ms;
		startTime = -1L;
	}

	final void tick(long now) {
		if(startTime < 0L)
			startTime = now;
		long elapsed = now - startTime;
		if(elapsed >= duration) {
			x = targetX;
			y = targetY;
			return;
		}
		x = fromX + (int)((targetX - fromX) * elapsed / duration);
		y = fromY + (int)((targetY - fromY) * elapsed / duration);
	}
}
