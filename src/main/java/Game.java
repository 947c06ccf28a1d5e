/*
 * Runs the game on a full-screen canvas. A thread calls frame about every 40 ms until alive is
 * false. Each frame hands the one stored key to the current screen, advances the level clock,
 * updates that screen and paints it, waiting for the paint. The screen field picks the route, and
 * running sends keys, updates and painting to the menu while a level stays underneath. While the
 * loading counter is 0 or more, paint draws only a progress bar, and static helpers read text,
 * bytes and images from the jar, caching images by path and recolouring PNG palettes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the screens and runs the game loop: one frame takes the stored key, advances the clock,
 * updates the current screen and paints it.
 */
final class Game extends Canvas implements Runnable {
	/**
	 * Index 0 is white, 1 yellow, both medium size, and 2 white small, as loadFonts builds them.
	 */
	static TextRenderer[] fonts;
	static Settings settings = new Settings();
	/**
	 * Keyed by resource path, so each image file is decoded once until clearCaches drops the
	 * table.
	 */
	static Hashtable loadedImages;
	static int[][] loadedSprites;
	static boolean showingEffect;
	// The extras: slot ids 0..2 (-1 for none) and what each slot offers.
	static int[] slotIds = {0, 1, 2};
	static int slotCount = 3;
	static boolean[] slotEnabled = {true, false, false};
	static boolean[][] slotOwned = {{true, false}, {true, true}, {false, false}};
	static int[][] slotKeys = {{15, 16}, {15, 16}, {15, 16}};
	static boolean hasKey;

	String[] strings;
	int width;
	int height;
	// 1 start the chosen level, 2 the menu, 4 the level, 14 level passed, 15 game over
	int screen = 2;
	int currentState;
	int pendingState;
	int targetScreen;
	int defaultScreen;
	int menuSelection;
	int titleTextId;
	int animTick;
	int lives;
	int idleTicks;
	int lastScreen;
	long keyBlockUntil;
	long resumeDelay;
	// true while the in-game menu runs over the level
	boolean running;
	boolean levelPassed;
	boolean stageFinished;
	boolean introPending;
	boolean paused;
	Stack history;
	Random random;
	Sound sound;
	Clock clock;
	Progress progress;
	MenuScreen menu;
	LevelScreen levelScreen;
	// hint icons: 0 exit, 1 pause, 2 no/off, 3 yes/select/on, 4 back, 5 right arrow
	AnimatedSprite arrows;
	Image frameImage;
	Image optionsImage;
	Player player;
	Level level;
	Bonus bonus;
	Object pending;
	Object cachedLevel;
	boolean alive = true;
	private GameMIDlet midlet;
	/**
	 * Only the latest press is kept: two presses between frames leave the second, and frame clears
	 * it once read.
	 */
	private int key;
	// loading bar steps, -1 while not loading
	private int loading = -1;

	Game(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		// Settings load first, because Sound.play reads the sound toggle they hold.
		settings.load();
		strings = readLines("/strings.txt");
		loadFonts();
		arrows = new AnimatedSprite(6, 2, 34);
		sound = new Sound();
		clock = new Clock();
		progress = new Progress();
		random = new Random();
		history = new Stack();
		menu = new MenuScreen(this);
	}

	/**
	 * Each pass sleeps 40 ms after the frame's work, so frames come a little slower than 25 a
	 * second; the loop ends within one pass of alive going false.
	 */
	public void run() {
		while(alive) {
			frame();
			try {
				Thread.sleep(40L);
			}
			catch(InterruptedException exception) {
			}
		}
	}

	final void frame() {
		// The key is taken and cleared before handling, so each press is handled in one frame
		// only.
		int k = key;
		key = 0;
		if(k != 0)
			handleKey(k);
		// A back press on the root menu exits the MIDlet, which clears alive, so nothing more runs
		// this frame.
		if(!alive)
			return;
		long now = System.currentTimeMillis();
		// The clock adds the gap since startTime and moves startTime on, but only while the level
		// shows and the in-game menu is closed; for example startTime 1000 and now 1040 add 40 ms.
		if(clock.running && screen == 4 && !running) {
			clock.time += now - clock.startTime;
			clock.startTime = now;
		}
		if(screen == 1)
			startLevel();
		else
		if(screen == 2 || running)
			menu.update(now);
		else
		if(screen == 4) {
			levelScreen.update(now);
			// A finished stage clears its flag, drops any loading bar and becomes the passed
			// result screen 14.
			if(stageFinished) {
				stageFinished = false;
				endLoading();
				levelPassed = true;
				screen = 14;
			}
			// Any frame that ends on screen 14 marks progress active for the result screen.
			if(screen == 14)
				progress.start(-1L);
		}
		animTick++;
		refresh(true);
	}

	protected void keyPressed(int code) {
		int action = 0;
		try {
			action = getGameAction(code);
		}
		catch(IllegalArgumentException exception) {
		}
		// A code that maps to a game action is stored as that action, so FIRE arrives as 8
		// whichever key gave it; getGameAction throws IllegalArgumentException for a code that is
		// no key, which leaves action 0 and stores the raw code.
		key = action != 0 ? action : code;
	}

	private void handleKey(int k) {
		// -7 goes to back on every screen, ahead of any other routing.
		if(k == -7) {
			back();
			return;
		}
		if(screen == 2 || running)
			menu.handleKey(k);
		else
		if(screen == 4)
			levelScreen.onKey(k);
		else
		if((screen == 14 || screen == 15) && (k == -6 || k == 8 || k == 53) && System.currentTimeMillis() > keyBlockUntil)
			leaveResult();
	}

	// The right soft key: the in-game menu over the level, else a step back in the menu.
	private void back() {
		if(screen == 4 && !running) {
			// The screen and currentState are saved as where to return; running then routes keys,
			// updates and painting to the menu, so the level gets no update and the clock no time
			// while the menu is open.
			targetScreen = screen;
			defaultScreen = currentState;
			running = true;
			menu.setState(10, true);
			return;
		}
		if(screen != 2 && !running)
			return;
		// State 0 is the sound question, answered no here by clearing the sound toggle; state 1,
		// the root menu, exits; state 10 selects its first item and sends -6, which resumes the
		// level; any other state returns to the one on the history stack.
		if(menu.state == 0) {
			settings.toggles[0] = false;
			menu.enter();
		} else
		if(menu.state == 1) {
			midlet.exit();
		} else
		if(menu.state == 10) {
			menu.selectedIndex2 = 0;
			menu.handleKey(-6);
		} else
		if(!history.empty()) {
			menu.restorePrevState();
		}
	}

	// Level select entry n is mode n.
	private void startLevel() {
		// Any earlier level screen is disposed first, so a restart from the in-game menu replaces
		// it; clearing running takes the menu off the level.
		if(levelScreen != null)
			levelScreen.dispose();
		levelScreen = new LevelScreen(this);
		running = false;
		// The loading bar shows while initLevel runs, and endLoading takes it down before screen 4
		// shows the level.
		beginTransition();
		levelScreen.initLevel(menuSelection);
		endLoading();
		screen = 4;
	}

	private void leaveResult() {
		// A pass sets the entry's flags and saves at once, so leaving a failed level changes no
		// stored flag.
		if(levelPassed) {
			// entries 7 and 8 have no mode here and stay locked
			if(menuSelection < 6)
				settings.unlocked[menuSelection] = true;
			settings.collected[menuSelection] = true;
			settings.save();
		}
		progress.active = false;
		reloadLevel();
		screen = 2;
		menu.enter();
		sound.play(3, true);
	}

	protected void paint(Graphics g) {
		if(loading >= 0) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.setColor(0xffffff);
			g.drawRect(20, height >> 1, width - 40, 10);
			// The bar fills by tenths and stops at ten steps; at step 5 on a 240-pixel-wide screen
			// it fills (240 - 40) * 5 / 10 = 100 pixels.
			g.fillRect(20, height >> 1, (width - 40) * Math.min(loading, 10) / 10, 10);
			return;
		}
		if(screen == 2 || running)
			menu.paint(g);
		else
		if(screen == 4)
			levelScreen.render(g);
		else
		if(screen == 14 || screen == 15) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			// Anchor 33 is HCENTER|BOTTOM, so the frame image sits centred on the bottom edge.
			g.drawImage(frameImage, width >> 1, height, 33);
			// strings 292 and 293 are the passed and game over titles
			fonts[1].drawText(g, strings[levelPassed ? 292 : 293], width >> 1, height / 3, 17);
			// Play time and progress on two lines; for example 65000 ms and 50 give 1:05 then 50%.
			fonts[0].drawText(g, (new StringBuffer()).append(Clock.format(clock.time)).append('\n').append(progress.percent).append('%').toString(), width >> 1, height >> 1, 17);
			drawHints(g, 3, false);
		}
	}

	final void beginTransition() {
		// The bar is reset to empty and painted before the caller starts its work, since refresh
		// waits for the paint.
		loading = 0;
		refresh(true);
	}

	final void advanceLoading() {
		loading++;
		refresh(true);
	}

	final void endLoading() {
		loading = -1;
	}

	final void refresh(boolean wait) {
		// With wait, serviceRepaints blocks until paint has run, which lets the loading bar appear
		// between steps of work done on this thread.
		repaint();
		if(wait)
			serviceRepaints();
	}

	final void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.drawImage(frameImage, width >> 1, height, 33);
		// The title is wrapped to leave 10 pixels each side and centred on the screen by anchor 3,
		// HCENTER|VCENTER.
		fonts[0].drawText(g, new String(fonts[0].wrap(strings[titleTextId], width - 20)), width >> 1, height >> 1, 3);
	}

	final void drawHints(Graphics g, int left, int right) {
		drawHints(g, left, false);
		drawHints(g, right, true);
	}

	final void drawHints(Graphics g, int icon, boolean right) {
		// The icon number picks the frame column of the arrows sheet, row 0, drawn into the
		// bottom-left or bottom-right corner.
		arrows.draw(g, right ? width : 0, height, icon, 0, right ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
	}

	final void saveState() {
		settings.save();
	}

	final void flushState() {
		key = 0;
	}

	final void resetCounters() {
		lives = 5;
	}

	final void reloadLevel() {
		// levelScreen must be set, as dispose is called on it unchecked; it stays null afterwards
		// until startLevel builds the next one.
		levelScreen.dispose();
		levelScreen = null;
	}

	static void loadFonts() {
		fonts = new TextRenderer[] {new TextRenderer(0xffffff, Font.SIZE_MEDIUM), new TextRenderer(0xffff00, Font.SIZE_MEDIUM), new TextRenderer(0xffffff, Font.SIZE_SMALL)};
	}

	static void clearCaches() {
		loadedImages = null;
		loadedSprites = null;
	}

	static Image loadImage(int index, int group) {
		if(loadedImages == null)
			loadedImages = new Hashtable();
		String name = imageName(index, group);
		Image image = (Image)loadedImages.get(name);
		if(image == null) {
			try {
				image = Image.createImage(name);
			}
			catch(IOException exception) {
				// A missing or unreadable file becomes a RuntimeException that carries the path.
				throw new RuntimeException(name);
			}
			loadedImages.put(name, image);
		}
		return image;
	}

	// The image with its first palette.length PNG palette colours replaced by the given ones.
	static Image loadRecoloredImage(int index, int group, int[] palette) {
		byte[] png = readBytes(imageName(index, group));
		// chunks follow the 8-byte signature: length, type, data, CRC
		int at = 8;
		// The image must have a PLTE chunk, since the scan has no other stop. Each chunk takes 4
		// length bytes, 4 type bytes, its data and a 4-byte CRC, so the next one starts at at + 12
		// + length.
		while(png[at + 4] != 'P' || png[at + 5] != 'L' || png[at + 6] != 'T' || png[at + 7] != 'E')
			at += 12 + readInt(png, at);
		int length = readInt(png, at);
		// Each colour 0xRRGGBB fills one three-byte entry; entries past the chunk's length are
		// skipped, so 5 colours against a 12-byte chunk change only 4 entries.
		for(int i = 0; i < palette.length && i * 3 < length; i++) {
			png[at + 8 + i * 3] = (byte)(palette[i] >> 16);
			png[at + 9 + i * 3] = (byte)(palette[i] >> 8);
			png[at + 10 + i * 3] = (byte)palette[i];
		}
		// The PNG CRC-32 over type and data is recomputed. -(crc & 1) is all ones only when the
		// low bit is set, so the polynomial is XORed in just then, and the inverted result is
		// written big-endian after the data.
		int crc = -1;
		for(int i = at + 4; i < at + 8 + length; i++) {
			crc ^= png[i] & 0xff;
			for(int bit = 0; bit < 8; bit++)
				crc = crc >>> 1 ^ 0xedb88320 & -(crc & 1);
		}
		crc = ~crc;
		for(int i = 0; i < 4; i++)
			png[at + 8 + length + i] = (byte)(crc >> 24 - 8 * i);
		return Image.createImage(png, 0, png.length);
	}

	private static int readInt(byte[] data, int at) {
		// Four bytes as a big-endian int, each masked so no sign extension leaks into the higher
		// bytes.
		return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
	}

	private static String imageName(int index, int group) {
		// For example group 34 and index 6 give /img/34_6.png.
		return (new StringBuffer()).append("/img/").append(group).append('_').append(index).append(".png").toString();
	}

	static byte[] readBytes(String name) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads 1 KB at a time until read returns 0 or -1.
			for(int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(IOException exception) {
			throw new RuntimeException(name);
		}
	}

	// A UTF-8 text resource, line n at index n.
	static String[] readLines(String name) {
		String text;
		try {
			text = new String(readBytes(name), "UTF-8");
		}
		catch(IOException exception) {
			throw new RuntimeException(name);
		}
		// Only '\n' splits, so a '\r' stays at the end of its line; an empty line gives an empty
		// string and a final break adds no entry, so "a\n\nb\n" gives a, an empty line and b.
		Vector lines = new Vector();
		int start = 0;
		while(start < text.length()) {
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			lines.addElement(text.substring(start, end));
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
