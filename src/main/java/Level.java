/**
 * Set by parts of the larger program that this code does not hold; MenuScreen only reads it.
 */
final class Level {
	boolean autoStart;
	long pauseUntil;
}
