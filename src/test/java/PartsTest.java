/*
 * Checks helper classes one at a time after Emulator.start: text wrapping and measuring, Scroller
 * motion, AnimatedSprite loop counting, Settings save and load through the settings record store,
 * and when Sound changes its track.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PartsTest {
	@Test
	public void wrapAndMeasure() throws Exception {
		Emulator.start();
		TextRenderer font = Game.fonts[0];
		String text = "one two three four five six seven eight nine ten\nshort";
		String wrapped = new String(font.wrap(text, 80));
		// Wrapping to width 80 only turns spaces into line breaks, keeps the existing break before
		// short, and leaves already wrapped text unchanged.
		assertTrue(wrapped.indexOf('\n') < wrapped.indexOf("\nshort"));
		assertEquals(text.replace('\n', ' '), wrapped.replace('\n', ' '));
		assertEquals(wrapped, new String(font.wrap(wrapped, 80)));
		assertTrue(font.measure(wrapped) <= 80);
		// The String measure gives the widest line, while the char array measure gives the height,
		// lines times lineSpacing.
		assertEquals(font.measure("abcdef"), font.measure("ab\nabcdef\nabc"));
		int lines = wrapped.length() - wrapped.replace("\n", "").length() + 1;
		assertEquals(lines * font.lineSpacing, font.measure(wrapped.toCharArray()));
	}

	@Test
	public void scrollerMovesStraightAndStopsOnTheTarget() {
		Scroller scroller = new Scroller(0, 100 << 8);
		// The checks fit a straight move that starts at the first tick and lasts 1000: 500 in, y
		// is 100 + (10 - 100) * 500 / 1000 = 55 in 8-bit fixed point, and past the end it stops
		// exactly on the target.
		scroller.scrollTo(0, 10, 1000L);
		scroller.tick(5000L);
		scroller.tick(5500L);
		assertEquals(55 << 8, scroller.y);
		scroller.tick(6001L);
		assertEquals(scroller.targetY, scroller.y);
		assertEquals(10 << 8, scroller.y);
	}

	@Test
	public void spriteLoopsEnd() throws Exception {
		Emulator.start();
		AnimatedSprite sprite = new AnimatedSprite(9, 16, 33);
		sprite.frameDelay = 300;
		sprite.loopsLeft = 2;
		long[] times = {0L, 300L, 600L, 900L, 1200L, 1500L};
		// Two loops of frames 0 and 1, 300 apart, then it stays on frame 0 with step set to 0.
		int[] frames = {0, 1, 0, 1, 0, 0};
		for(int i = 0; i < times.length; i++) {
			sprite.update(times[i]);
			assertEquals(frames[i], sprite.frame);
		}
		assertEquals(0, sprite.loopsLeft);
		assertEquals(0, sprite.step);
		// with no loops counted it goes round for ever
		sprite.step = 1;
		sprite.update(1800L);
		sprite.update(2100L);
		assertEquals(0, sprite.frame);
		sprite.update(2400L);
		assertEquals(1, sprite.frame);
	}

	@Test
	public void settingsRoundTripAndDefaults() throws Exception {
		Emulator.start();
		Settings settings = Game.settings;
		settings.toggles[0] = true;
		settings.unlocked[7] = true;
		settings.collected[8] = true;
		settings.save();
		settings.toggles[0] = settings.unlocked[7] = settings.collected[8] = false;
		settings.load();
		assertTrue(settings.toggles[0] && settings.unlocked[7] && settings.collected[8]);
		// With the record store deleted, load falls back to all false.
		RecordStore.deleteRecordStore("settings");
		settings.load();
		assertFalse(settings.toggles[0] || settings.unlocked[7] || settings.collected[8]);
	}

	@Test
	public void soundOffAndTheLoopingTrack() throws Exception {
		Game game = Emulator.start();
		Sound sound = game.sound;
		sound.track = 3;
		Game.settings.toggles[0] = false;
		// With sound off, play leaves the track alone; with it on, replaying looping track 3 keeps
		// it, and a one-shot clip leaves the track at -1.
		sound.play(5, false);
		assertEquals(3, sound.track);
		Game.settings.toggles[0] = true;
		sound.play(3, true);
		assertEquals(3, sound.track);
		sound.play(5, false);
		assertEquals(-1, sound.track);
	}
}
