/*
 * Runs a multi-screen menu as a numbered state machine. handleKey reads the current state and
 * cursor, then calls setState or setupText to move on. Those fill labels, font2, itemCount and
 * layout, which paint reads to pick one of six drawing layouts. Each forward move, except to state
 * 1, pushes the old state on owner.history, and restorePrevState pops it back. The constructor and
 * enter queue owner.pendingState, and update copies it into owner.currentState; Game.settings, the
 * Game slot tables and owner.strings are read and written here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen
        implements GameState {

	/**
	 * Starts in state 0; the state field is already 0, so setState pushes no history entry.
	 * pendingState 2 lets the first update go straight to the drawing phase.
	 */
	MenuScreen(Game game) {
		owner = game;
		setState(0,false);
		game.pendingState = 2;
		selectedSlot = 0;
	}

	/**
	 * Resets to the root menu. Flushes Game caches, reloads fonts and the arrow image, then queues
	 * phase 1 so one update passes with keys ignored and painting skipped before phase 2.
	 */
	public final void enter() {
		Game.clearCaches();
		Game.loadFonts();
		arrowImage = Game.loadImage(7, 32);
		setState(1,false);
		selectedIndex2 = 0;
		owner.pendingState = 1;
	}

	// Prepares a paged text view: title in labels[0], wrapped body in labels[1].
	private void setupText(int stateId, boolean restoring, int titleId, int textId) {
		if(state != stateId) {
			// State 1 is the root menu and is never pushed, so backing out always ends there.
			// Unlike setState, this pushes even when restoring is true.
			if(stateId != 1)
				owner.history.push(new Integer(state));
			state = stateId;
		}
		// The page is wrapped, measured and paged with the small font, so it is drawn with it too.
		font2 = owner.fonts[2];
		labels = new String[2];
		if(titleId == 287)
			titleId = 408;
		labels[0] = new String(owner.fonts[2].wrap(owner.strings[titleId].toUpperCase(), 220));
		// Writes the wrapped text back into the shared string table, so every later reader of
		// textId gets the wrapped form.
		owner.strings[textId] = new String(owner.fonts[2].wrap(owner.strings[textId], 220));
		labels[1] = owner.strings[textId];
		textHeight = owner.fonts[2].measure(labels[1].toCharArray());
		// The text window starts below the title: a 6 pixel margin, room for two title lines, then
		// 2 more pixels.
		textOffset = 6 + (owner.fonts[2].lineSpacing << 1) + 2;
		// A page holds 15 lines of lineSpacing+1 pixels; with lineSpacing 12 that is 195 pixels.
		lineHeight = (owner.fonts[2].lineSpacing + 1) * 15;
		layout = 3;
		// scrollY is the y of the text's first line; paging shifts it by lineHeight while the clip
		// window in paint stays fixed.
		scrollY = textOffset;
		page = 1;
		// Pages round up: textHeight 400 with lineHeight 195 gives 2 full pages and a remainder of
		// 10, so 3 pages. A height of 0 gives 0 pages, which hides the page label.
		totalPages = textHeight / lineHeight;
		int i = textHeight % lineHeight;
		if(i != 0)
			totalPages++;
		// The first page gets the '{ ' prefix; handleKey rebuilds this label with other prefixes
		// as the page changes.
		pageLabel = (new StringBuffer()).append("{ ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
		needsRedraw = true;
	}

	final void setState(int stateId, boolean restoring) {
		// Every layout draws the frame image and handleKey reads its height, so it is loaded on
		// first use here.
		if(owner.frameImage == null)
			owner.frameImage = Game.loadImage(5, 34);
		if(state != stateId) {
			// A restore passes restoring true so the popped state is not pushed again; pushing it
			// would make back bounce between two screens.
			if(stateId != 1 && !restoring)
				owner.history.push(new Integer(state));
			state = stateId;
			// The cursor resets only on a real change, so re-entering the same state keeps it. The
			// index checks handleKey makes in state 1 rely on this reset.
			selectedIndex2 = 0;
		}
		// Each case fills what its layout reads: 0 is a titled list from labels, 1 a two-string
		// dialog from titleMsgs, 2 scrolling text, 3 paged text (set only by setupText), 4 a list
		// whose labels[0] is a header, 5 the slot carousel.
		switch(stateId) {
		case 0: // '\0'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 387;
			titleMsgs[1] = 388;
			layout = 1;
			return;

		case 1: // '\001'
			title = owner.strings[383];
			font2 = owner.fonts[0];
			// The sixth root entry, which leads to state 13, appears only when at least one slot
			// exists.
			itemCount = Game.slotCount > 0 ? 6 : 5;
			layout = 0;
			labels = new String[itemCount];
			for(int i = 0; i < itemCount; i++)
				labels[i] = new String(owner.fonts[0].wrap(owner.strings[274 + i], 200));

			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			break;

		case 2: // '\002'
			title = owner.strings[384];
			font2 = owner.fonts[0];
			itemCount = 9;
			layout = 0;
			labels = new String[9];
			for(int j = 0; j < 9; j++)
				labels[j] = new String(owner.fonts[0].wrap(owner.strings[283 + j], 200));

			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			// highlightImage marks locked entries in this list in place of the arrows.
			highlightImage = Game.loadImage(9, 34);
			selectedIndex2 = 0;
			return;

		case 3: // '\003'
			font2 = owner.fonts[0];
			scrollStopped = true;
			timer = 0L;
			layout = 2;
			itemCount = 9;
			if(owner.frameImage == null)
				owner.frameImage = Game.loadImage(5, 34);
			// Scrolling entries are strings 321 onward, indexed by the cursor; itemCount 9 bounds
			// left and right cycling.
			wrappedText = font2.wrap(owner.strings[321 + selectedIndex2], owner.width - 2);
			int k = owner.frameImage.getHeight();
			int l = font2.measure(wrappedText);
			// i1 is how far the text overflows the area above the frame image; height 320, frame
			// 40 and text 350 tall give 70.
			int i1 = l - (owner.height - k);
			System.out.println((new StringBuffer()).append("h: ").append(i1).toString());
			scrollers = new Scroller[1];
			if(i1 > 0) {
				System.out.println((new StringBuffer()).append("hd: ").append(i1).toString());
				// Scroller coordinates are fixed point with 8 fraction bits. Overflowing text
				// starts at the bottom edge of the visible area, height-k+2, so it scrolls in from
				// below. Text that fits sits at y 2, which is 512 shifted down by 8.
				scrollers[0] = new Scroller(owner.width >> 1 << 8, (owner.height - k) + 2 << 8);
				scrollers[0].scrollTo(owner.width >> 1, (owner.height - k) + 2, 0L);
			} else {
				System.out.println((new StringBuffer()).append("hs: ").append(i1).toString());
				scrollers[0] = new Scroller(owner.width >> 1 << 8, 512);
			}
			return;

		case 4: // '\004'
			title = owner.strings[385];
			font2 = owner.fonts[0];
			itemCount = 2;
			labels = new String[itemCount];
			for(int j1 = 0; j1 < itemCount; j1++)
				labels[j1] = new String(owner.fonts[0].wrap(owner.strings[295 + j1], 200));

			layout = 0;
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			break;

		case 5: // '\005'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 297;
			titleMsgs[1] = 299;
			layout = 1;
			return;

		case 6: // '\006'
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			font2 = owner.fonts[0];
			labels = new String[4];
			labels[0] = owner.strings[278].toUpperCase();
			for(int k1 = 0; k1 < 3; k1++)
				labels[1 + k1] = new String(font2.wrap(owner.strings[280 + k1], 220));

			layout = 4;
			// itemCount counts only the entries; labels[0] is the upper-cased header.
			itemCount = 3;
			return;

		case 8: // '\b'
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			font2 = owner.fonts[0];
			labels = new String[10];
			labels[0] = owner.strings[281].toUpperCase();
			for(int l1 = 0; l1 < 9; l1++)
				labels[1 + l1] = new String(font2.wrap(owner.strings[283 + l1], 220));

			layout = 4;
			itemCount = 9;
			return;

		case 10: // '\n'
			font2 = owner.fonts[0];
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			labels = new String[6];
			// State 10 is the in-game list: labels[0] is the header and itemCount 5 covers labels
			// 1 to 5.
			labels[0] = owner.strings[8];
			labels[1] = owner.strings[403];
			labels[2] = owner.strings[428];
			labels[3] = owner.strings[276];
			labels[4] = owner.strings[278];
			labels[5] = owner.strings[404];
			layout = 4;
			itemCount = 5;
			selectedIndex2 = 0;
			return;

		case 11: // '\013'
			font2 = owner.fonts[0];
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			labels = new String[3];
			labels[0] = owner.strings[276];
			for(int i2 = 0; i2 < 2; i2++)
				labels[1 + i2] = new String(font2.wrap(owner.strings[295 + i2], 220));

			layout = 4;
			// A single entry, the sound toggle, which layout 4 draws with a checkbox in this
			// state.
			itemCount = 1;
			return;

		case 12: // '\f'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 404;
			titleMsgs[1] = 405;
			layout = 1;
			return;

		case 13: // '\r'
			font2 = owner.fonts[0];
			if(Game.slotCount <= 0) {
				// With no slots the carousel has nothing to show, so state 14's message appears
				// instead. restoring true keeps 13 out of history, so backing out skips it.
				setState(14,true);
				return;
			}
			// four strings per slot: name, description, separator, extra
			labels = new String[Game.slotCount << 2];
			int j2 = 0;
			// Slots whose id is -1 are skipped and the rest packed in order, so packed entry j2
			// uses labels j2*4 to j2*4+3. Slot id 2 takes name 416, description 417 and extra 418.
			for(int k2 = 0; k2 < Game.slotIds.length; k2++)
				if(Game.slotIds[k2] != -1) {
					labels[j2 << 2] = new String(font2.wrap(owner.strings[410 + Game.slotIds[k2] * 3], owner.width / 3));
					labels[(j2 << 2) + 1] = new String(font2.wrap(owner.strings[411 + Game.slotIds[k2] * 3], owner.width - 10));
					labels[(j2 << 2) + 2] = new String(font2.wrap(owner.strings[409], owner.width - 10));
					labels[(j2 << 2) + 3] = new String(font2.wrap(owner.strings[412 + Game.slotIds[k2] * 3], owner.width - 10));
					j2++;
				}

			selectedOption = 0;
			// selectedSlot, set before leaving for 15 or 16, brings the cursor back to that slot
			// on return. Slot 0 needs no restore because the state change already put the cursor
			// at 0.
			if(selectedSlot != 0)
				selectedIndex2 = selectedSlot;
			selectedSlot = 0;
			layout = 5;
			return;

		case 14: // '\016'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 279;
			titleMsgs[1] = 419;
			layout = 1;
			return;

		case 15: // '\017'
		case 16: // '\020'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 279;
			titleMsgs[1] = 420;
			layout = 1;
			return;

		case 17: // '\021'
			font2 = owner.fonts[0];
			titleMsgs = new int[2];
			titleMsgs[0] = 428;
			titleMsgs[1] = 429;
			layout = 1;
			return;

		case 18: // '\022'
			if(arrowImage == null)
				arrowImage = Game.loadImage(7, 32);
			font2 = owner.fonts[0];
			labels = new String[6];
			labels[0] = owner.strings[282].toUpperCase();
			for(int l2 = 0; l2 < 5; l2++)
				labels[1 + l2] = new String(font2.wrap(owner.strings[430 + l2], 220));

			layout = 4;
			itemCount = 5;
			break;

		case 7: // '\007'
		case 9: // '\t'
		case 19: // '\023'
		default:
			return;
		}
	}

	/**
	 * Rebuilds the popped state with restoring true so it is not pushed again; relies on a state
	 * having been pushed earlier.
	 */
	final void restorePrevState() {
		setState(((Integer)owner.history.pop()).intValue(), true);
	}

	public final void handleKey(int key) {
		// && binds tighter than ||. A non-negative key inside the debounce window is dropped, and
		// phase 1 blocks every key, negative ones included; both reset the idle count.
		if(key >= 0 && System.currentTimeMillis() < owner.keyBlockUntil || owner.currentState == 1) {
			owner.idleTicks = 0;
			consumed = false;
			return;
		}
		// Cleared here and re-armed at the end, so each accepted positive key blocks keys for the
		// next 100 ms. Negative codes never arm it.
		owner.keyBlockUntil = -1L;
		// The frame image height bounds the scrolling text area in state 3.
		int sbHeight = owner.frameImage.getHeight();
		if(selectedIndex2 < 0)
			selectedIndex2 = 0;
		boolean markDirty = true;
		// The codes match the MIDP Canvas game actions FIRE 8, RIGHT 5, LEFT 2, DOWN 6 and UP 1,
		// paired with the key codes for '5', '6', '4', '8' and '2'; -6 also selects.
		switch(key) {
		case -6:
		case 8: // '\b'
		case 53: // '5'
			switch(state) {
			case 0: // '\0'
				// Turns toggle 0 on, starts sound 3 looping and saves, then enter() resets
				// everything to the root menu. consumed makes the next paint skip one frame.
				Game.settings.toggles[0] = true;
				owner.sound.play(3, true);
				Game.settings.save();
				enter();
				consumed = true;
				return;

			case 1: // '\001'
				// Each setState here resets the cursor to 0, so only one branch fires. The index 0
				// check must stay first, or a later branch's reset would trigger it too. setupText
				// leaves the cursor at 3, which no later check matches.
				if(selectedIndex2 == 0) {
					setState(2,false);
					consumed = true;
				}
				if(selectedIndex2 == 1) {
					setState(3,false);
					consumed = true;
				}
				if(selectedIndex2 == 2) {
					setState(4,false);
					consumed = true;
				}
				if(selectedIndex2 == 4) {
					setState(6,false);
					consumed = true;
				}
				if(selectedIndex2 == 3) {
					setupText(7,false, 277, 401);
					consumed = true;
				}
				if(selectedIndex2 == 5) {
					setState(13,false);
					consumed = true;
				}
				break;

			case 2: // '\002'
				// Entry 0 is always playable; entry n needs unlocked[n-1]. Starting sets
				// owner.screen to 1 and hands the index over in menuSelection.
				if(selectedIndex2 == 0 || Game.settings.unlocked[selectedIndex2 - 1]) {
					owner.sound.stop();
					owner.screen = 1;
					owner.menuSelection = selectedIndex2;
				}
				break;

			case 4: // '\004'
				switch(selectedIndex2) {
				case 0: // '\0'
					owner.sound.stop();
					// Flips toggle 0 and saves at once; the sound is stopped first and then
					// started again.
					Game.settings.toggles[0] = !Game.settings.toggles[0];
					owner.sound.play(3, true);
					Game.settings.save();
					break;

				case 1: // '\001'
					setState(5,false);
					consumed = true;
					return;
				}
				break;

			case 5: // '\005'
				// Confirming reloads the saved settings and silences playback. It waits half a
				// second, plays or stops by the reloaded toggle, saves and goes back.
				owner.sound.track = -1;
				Game.settings.load();
				owner.sound.volume = 0;
				try {
					Thread.sleep(500L);
				}
				catch(Exception exception1) {
					exception1.printStackTrace();
				}
				if(Game.settings.toggles[0])
					owner.sound.play(3, true);
				else
					owner.sound.stop();
				Game.settings.save();
				restorePrevState();
				consumed = true;
				return;

			case 6: // '\006'
				if(selectedIndex2 == 0) {
					setupText(9,false, 280, 389);
					break;
				}
				if(selectedIndex2 == 1)
					setState(8,false);
				else
					setState(18,false);
				break;

			case 8: // '\b'
				// Help entry i uses title 283+i and text 390+i; entry 2 shows 285 and 392.
				setupText(9,false, 283 + selectedIndex2, 390 + selectedIndex2);
				break;

			case 10: // '\n'
				switch(selectedIndex2) {
				case 0: // '\0'
					// Resume restores the screen and state kept in targetScreen and defaultScreen.
					// clock.dirty is set only if none of the checks clears markDirty: a player not
					// in mode 2, a level with state 0, 1, 2, 6 or 8 and up, a pause, or a busy
					// player.
					owner.clock.startTime = System.currentTimeMillis();
					owner.running = false;
					Game.showingEffect = false;
					owner.screen = owner.targetScreen;
					owner.currentState = owner.defaultScreen;
					if(owner.player != null && owner.player.mode != 2)
						markDirty = false;
					if(owner.level != null && (owner.currentState == 6 || owner.currentState == 1 || owner.currentState == 2 || owner.currentState == 0 || owner.currentState >= 8))
						markDirty = false;
					if(owner.paused)
						markDirty = false;
					if(owner.player != null && owner.player.busy)
						markDirty = false;
					if(markDirty)
						owner.clock.dirty = true;
					// With nothing pending and an auto-start level, the level waits 5 seconds
					// after resuming.
					if(owner.pending == null && owner.level != null && owner.level.autoStart)
						owner.level.pauseUntil = System.currentTimeMillis() + 5000L;
					selectedIndex2 = 0;
					if(owner.screen == 15) {
						owner.cachedLevel = null;
						System.gc();
					}
					if(owner.screen == 9 && owner.bonus != null && owner.bonus.kind == 2)
						owner.sound.play(3, true);
					consumed = false;
					// release() drops the menu's images and text as play resumes; the options
					// image is reloaded afterwards for state 10.
					release();
					System.gc();
					if(owner.level != null && owner.currentState == 10 && owner.optionsImage == null)
						owner.optionsImage = Game.loadImage(5, 34);
					return;

				case 1: // '\001'
					setState(17,false);
					consumed = false;
					return;

				case 2: // '\002'
					setState(11,false);
					break;

				case 3: // '\003'
					setState(6,false);
					break;

				case 4: // '\004'
					// Saves and flushes first, then shows the state 12 dialog and resets counters.
					owner.saveState();
					owner.flushState();
					setState(12,false);
					owner.resetCounters();
					break;
				}
				break;

			case 12: // '\f'
				owner.sound.volume = 0;
				owner.saveState();
				owner.resumeDelay = 100L;
				// Screens 3 to 14 keep targetScreen in lastScreen and reload their level before
				// the screen becomes 2.
				if(owner.screen >= 3 && owner.screen <= 14) {
					owner.lastScreen = owner.targetScreen;
					owner.reloadLevel();
				}
				owner.screen = 2;
				owner.lastScreen = owner.screen;
				Game.showingEffect = false;
				owner.flushState();
				// Setting state to 1 first makes setState see no change, so nothing is pushed and
				// the cursor is not reset. That is why the cursor is cleared by hand below.
				state = 1;
				setState(state, false);
				owner.idleTicks = 0;
				owner.sound.play(3, true);
				selectedIndex2 = 0;
				owner.menuSelection = -1;
				owner.flushState();
				if(owner.paused)
					owner.paused = false;
				consumed = true;
				return;

			case 17: // '\021'
				owner.sound.volume = 0;
				owner.clock.startTime = System.currentTimeMillis();
				owner.running = false;
				Game.showingEffect = false;
				owner.screen = owner.targetScreen;
				owner.currentState = owner.defaultScreen;
				owner.lastScreen = owner.screen;
				owner.screen = 1;
				// owner.screen 1 is the same hand-off the state 2 list uses; the cursor returns to
				// the entry kept in menuSelection.
				selectedIndex2 = owner.menuSelection;
				consumed = true;
				return;

			case 18: // '\022'
				setupText(19,false, 430 + selectedIndex2, 435 + selectedIndex2);
				break;

			case 11: // '\013'
				switch(selectedIndex2) {
				case 0: // '\0'
					owner.sound.stop();
					Game.settings.toggles[0] = !Game.settings.toggles[0];
					// targetScreen below 4 plays track 3 looping, otherwise track 14 once.
					if(owner.targetScreen < 4)
						owner.sound.play(3, true);
					else
						owner.sound.play(14, false);
					Game.settings.save();
					break;
				}
				break;

			case 15: // '\017'
				// selectedSlot is the slot picked in state 13; states 15 and 16 play its first or
				// second slotKeys entry.
				owner.sound.play(Game.slotKeys[selectedSlot][0]);
				break;

			case 16: // '\020'
				owner.sound.play(Game.slotKeys[selectedSlot][1]);
				break;

			case 13: // '\r'
				// Remembered so the carousel reopens on this slot. An enabled slot with option 0
				// opens state 15; otherwise canEnter moves owned slots to 14 or 16. The early
				// return skips the debounce and leaves consumed unchanged.
				selectedSlot = selectedIndex2;
				if(Game.slotEnabled[selectedIndex2]) {
					if(selectedOption == 0)
						setState(15,false);
					else
						canEnter();
				} else {
					canEnter();
				}
				return;
			}
			break;

		case 5: // '\005'
		case 54: // '6'
			// In state 3, left and right cycle the scrolling entries, wrapping 8 to 0, and
			// reposition the scroller with the same overflow test setState uses.
			if(state == 3) {
				selectedIndex2++;
				if(selectedIndex2 >= itemCount)
					selectedIndex2 = 0;
				wrappedText = font2.wrap(owner.strings[321 + selectedIndex2], owner.width - 2);
				int i = font2.measure(wrappedText);
				int k1 = i - (owner.height - sbHeight);
				if(k1 > 0) {
					// y is set directly and scrollTo aims at the same point, so the new text
					// starts at rest at the bottom edge.
					scrollers[0].y = (owner.height - sbHeight + 2) << 8;
					scrollers[0].scrollTo(owner.width >> 1, owner.height - sbHeight + 2, 0L);
				} else {
					scrollers[0].y = 512;
					scrollers[0].scrollTo(owner.width >> 1, 2, 0L);
				}
			}
			// In the carousel the cursor wraps over slotCount entries and the option row goes back
			// to 0.
			if(state == 13) {
				selectedOption = 0;
				selectedIndex2++;
				if(selectedIndex2 > Game.slotCount - 1)
					selectedIndex2 = 0;
			}
			break;

		case 2: // '\002'
		case 52: // '4'
			if(state == 3) {
				selectedIndex2--;
				if(selectedIndex2 < 0)
					selectedIndex2 = itemCount - 1;
				wrappedText = font2.wrap(owner.strings[321 + selectedIndex2], owner.width - 2);
				int j = font2.measure(wrappedText);
				int l1 = j - (owner.height - sbHeight);
				if(l1 > 0) {
					scrollers[0].y = (owner.height - sbHeight + 2) << 8;
					scrollers[0].scrollTo(owner.width >> 1, owner.height - sbHeight + 2, 0L);
				} else {
					scrollers[0].y = 512;
					scrollers[0].scrollTo(owner.width >> 1, 2, 0L);
				}
			}
			if(state == 13) {
				selectedOption = 0;
				selectedIndex2--;
				if(selectedIndex2 < 0)
					selectedIndex2 = Game.slotCount - 1;
			}
			break;

		case 6: // '\006'
		case 56: // '8'
			// Down in paged text moves one page forward by lifting the text by lineHeight, never
			// past the last page. The label prefix depends on whether the page is first, last or
			// in between.
			if(state == 7 || state == 9 || state == 19) {
				needsRedraw = true;
				if(page < totalPages) {
					scrollY -= lineHeight;
					page++;
					if(page == 1)
						pageLabel = (new StringBuffer()).append("{ ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
					else
					if(page == totalPages)
						pageLabel = (new StringBuffer()).append("} ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
					else
						pageLabel = (new StringBuffer()).append("{ } ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
				}
				break;
			}
			if(state == 13) {
				// Up and down switch the carousel's two option rows only when the slot is both
				// owned and enabled, the only case where both rows are listed.
				if(Game.slotOwned[selectedIndex2][0] && Game.slotEnabled[selectedIndex2])
					selectedOption = (selectedOption + 1) % 2;
				break;
			}
			// Other lists move the cursor with wraparound; state 3 cycles with left and right
			// instead.
			if(state != 3) {
				selectedIndex2++;
				if(selectedIndex2 >= itemCount)
					selectedIndex2 = 0;
			}
			break;

		case 1: // '\001'
		case 50: // '2'
			if(state == 7 || state == 9 || state == 19) {
				needsRedraw = true;
				if(page > 1) {
					scrollY += lineHeight;
					page--;
					if(page == 1)
						pageLabel = (new StringBuffer()).append("{ ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
					else
					if(page == totalPages)
						pageLabel = (new StringBuffer()).append("} ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
					else
						pageLabel = (new StringBuffer()).append("{ } ").append(owner.strings[421]).append(Integer.toString(page)).append("/").append(Integer.toString(totalPages)).toString();
				}
				break;
			}
			if(state == 13) {
				if(Game.slotOwned[selectedIndex2][0] && Game.slotEnabled[selectedIndex2])
					selectedOption = (selectedOption + 1) % 2;
				break;
			}
			if(state != 3) {
				selectedIndex2--;
				if(selectedIndex2 < 0)
					selectedIndex2 = itemCount - 1;
			}
			break;
		}
		if(key > 0)
			owner.keyBlockUntil = System.currentTimeMillis() + 100L;
		consumed = false;
	}

	public final void update(long now) {
		// Promotes a queued pendingState. Phase 1 lasts one update: it queues 2, which takes
		// effect on the next call.
		if(owner.pendingState != 0) {
			owner.currentState = owner.pendingState;
			owner.pendingState = 0;
		}
		switch(owner.currentState) {
		case 1: // '\001'
			owner.pendingState = 2;
			// fall through

		default:
			return;
		}
	}

	public final void paint(Graphics g) {
		// Nothing is drawn while a phase change is queued, and a select that set consumed skips
		// exactly one frame.
		if(owner.pendingState != 0 || consumed) {
			consumed = false;
			return;
		}
		switch(owner.currentState) {
		case 1: // '\001'
		default:
			break;

		case 2: // '\002'
			g.setColor(0);
			g.fillRect(0, 0, owner.width, owner.height);
			switch(layout) {
			case 2: // '\002'
				// Anchor 33 is HCENTER|BOTTOM, so the frame image sits centred on the bottom edge.
				g.drawImage(owner.frameImage, owner.width >> 1, owner.height, 33);
				int k = owner.frameImage.getHeight();
				// An entry not yet collected shows its number and a placeholder text centred above
				// the frame. This replaces wrappedText until the selection changes.
				if(!Game.settings.collected[selectedIndex2]) {
					String s = (new StringBuffer()).append(owner.strings[426]).append(Integer.toString(selectedIndex2 + 1)).toString();
					font2.drawText(g, s, 120, 2, 17);
					wrappedText = font2.wrap(owner.strings[374], owner.width - 2);
					scrollers[0].x = owner.width >> 1 << 8;
					scrollers[0].y = (owner.height - k >> 1) << 8;
				}
				String s2 = new String(wrappedText);
				if(Game.settings.collected[selectedIndex2]) {
					// Scroll cycle: the scroller ticks while moving; on reaching its target it
					// stops with timer -1, so the next check passes at once. If it stopped above
					// the top with overflowing text, it jumps back to the bottom edge. Otherwise
					// overflowing text starts an 18 second scroll up to minus its own height.
					if(!scrollStopped)
						scrollers[0].tick(System.currentTimeMillis());
					int l1 = font2.measure(wrappedText);
					int l2 = l1 - (owner.height - k);
					if(scrollers[0].y == scrollers[0].targetY && !scrollStopped) {
						scrollStopped = true;
						timer = -1L;
					}
					// restart the scroll from the bottom once it has run off the top
					if(scrollStopped && System.currentTimeMillis() > timer)
						if(scrollers[0].y == scrollers[0].targetY && scrollers[0].y < 0 && l2 > 0) {
							scrollers[0].y = (320 - k + 2) << 8;
							timer = -1L;
						} else
						if(l2 > 0) {
							scrollers[0].scrollTo(owner.width >> 1, -font2.measure(wrappedText), 18000L);
							scrollStopped = false;
						}
				}
				// The clip hides text behind the frame image; full-screen clip is restored for the
				// labels drawn on the frame.
				g.setClip(0, 0, owner.width, owner.height - k + 2);
				font2.drawText(g, s2, scrollers[0].x >> 8, scrollers[0].y >> 8, 17);
				g.setClip(0, 0, owner.width, owner.height);
				owner.fonts[1].drawText(g, owner.strings[406], 2, 320 - k + 2, 20);
				owner.fonts[1].drawText(g, owner.strings[407], 238, 320 - k + 2, 24);
				break;

			case 1: // '\001'
				g.drawImage(owner.frameImage, 120, 320, 33);
				owner.fonts[0].drawText(g, owner.strings[titleMsgs[0]].toUpperCase(), owner.width >> 1, 6, 1);
				// The body is wrapped on every paint, 19 pixels narrower than the screen, and
				// drawn at mid-screen.
				owner.fonts[0].drawText(g, new String(owner.fonts[0].wrap(owner.strings[titleMsgs[1]], owner.width - 19)), owner.width >> 1, owner.height >> 1, 3);
				break;

			case 4: // '\004'
				g.drawImage(owner.frameImage, owner.width >> 1, owner.height, 33);
				font2.drawText(g, labels[0], owner.width >> 1, 6, 1);
				// Centres the list in the space above the arrows: frameHeight 20, five items and
				// lineSpacing 14 give (298 >> 1) - 35 = 114.
				int l = (320 - (owner.arrows.frameHeight + 2) >> 1) - (itemCount * font2.lineSpacing >> 1);
				// Half the width of string 297 is the shared offset that left-aligns toggle rows
				// and places their box.
				int i1 = font2.measure(owner.strings[297]) >> 1;
				for(int i2 = 0; i2 < itemCount; i2++) {
					if(i2 == selectedIndex2) {
						if(state == 11) {
							owner.fonts[1].drawText(g, labels[1 + i2], (owner.width >> 1) - i1, l, 20);
							if(selectedIndex2 < 1) {
								// Yellow box at the right of the selected toggle row, filled when
								// the setting is on.
								g.setColor(16776960);
								g.drawRect((owner.width >> 1) + i1 - font2.lineSpacing, l, font2.lineSpacing - 2, font2.lineSpacing - 2);
								if(Game.settings.toggles[selectedIndex2])
									g.fillRect((owner.width >> 1) + i1 + 2 - font2.lineSpacing, l + 2, font2.lineSpacing - 4 - 1, font2.lineSpacing - 4 - 1);
							}
						} else {
							owner.fonts[1].drawText(g, labels[1 + i2], owner.width >> 1, l, 17);
							int k3;
							// Arrows sit 5 pixels outside the centred label, mirrored about x 240.
							// A label 100 wide with a 10 wide arrow gives x 55 and 185. If that
							// leaves no more than one arrow width, they move to the edges at 5.
							if((k3 = ((240 - owner.fonts[1].measure(labels[i2 + 1]) >> 1) - 5) - arrowImage.getWidth()) <= arrowImage.getWidth())
								k3 = 5;
							g.drawImage(arrowImage, k3, l + (owner.fonts[1].lineSpacing >> 1), 6);
							g.drawImage(arrowImage, 240 - k3, l + (owner.fonts[1].lineSpacing >> 1), 10);
						}
					} else
					if(state == 11) {
						font2.drawText(g, labels[1 + i2], (owner.width >> 1) - i1, l, 20);
						int l3 = (320 - (owner.arrows.frameHeight + 2) >> 1) - (itemCount * font2.lineSpacing >> 1);
						if(selectedIndex2 != 0) {
							g.setColor(0xffffff);
							g.drawRect((owner.width >> 1) + i1 - font2.lineSpacing, l3, font2.lineSpacing - 2, font2.lineSpacing - 2);
							if(Game.settings.toggles[0])
								g.fillRect((owner.width >> 1) + i1 + 2 - font2.lineSpacing, l3 + 2, font2.lineSpacing - 4 - 1, font2.lineSpacing - 4 - 1);
						}
						labels[i2].toCharArray();
					} else {
						font2.drawText(g, labels[1 + i2], owner.width >> 1, l, 17);
					}
					// Rows advance by the label's wrapped height in font 0 plus 1, so multi-line
					// labels push later rows down.
					l += owner.fonts[0].measure(labels[1 + i2].toCharArray()) + 1;
				}

				break;

			case 3: // '\003'
				g.drawImage(owner.frameImage, owner.width >> 1, owner.height, 33);
				font2.drawText(g, labels[0], owner.width >> 1, 6, 1);
				// Only one page shows through this window; paging moves the text behind it via
				// scrollY.
				g.setClip(10, textOffset, 220, lineHeight);
				font2.drawText(g, labels[1], 10, scrollY, 20);
				g.setClip(0, 0, 240, 320);
				// The page label appears only for multi-page text, right-aligned above the arrows.
				if(totalPages > 1)
					font2.drawText(g, pageLabel, 238, 320 - owner.arrows.frameHeight - 2, 40);
				break;

			case 0: // '\0'
				g.drawImage(owner.frameImage, owner.width >> 1, owner.height, 33);
				font2.drawText(g, title, owner.width >> 1, 10, 17);
				int i3 = (320 - (owner.arrows.frameHeight + 2) >> 1) - (itemCount * font2.lineSpacing >> 1);
				for(int k2 = 0; k2 < itemCount; k2++) {
					int j3 = font2.measure(owner.strings[297]) >> 1;
					if(k2 == selectedIndex2) {
						if(state == 2) {
							// Locked level entries keep the normal font and get highlightImage
							// markers 10 pixels outside the label instead of arrows.
							if(selectedIndex2 == 0 || Game.settings.unlocked[selectedIndex2 - 1]) {
								owner.fonts[1].drawText(g, labels[k2], owner.width >> 1, i3, 17);
								int l4;
								if((l4 = ((240 - owner.fonts[1].measure(labels[k2]) >> 1) - 5) - arrowImage.getWidth()) <= arrowImage.getWidth())
									l4 = 5;
								g.drawImage(arrowImage, l4, i3 + (owner.fonts[1].lineSpacing >> 1), 6);
								g.drawImage(arrowImage, 240 - l4, i3 + (owner.fonts[1].lineSpacing >> 1), 10);
							} else {
								owner.fonts[0].drawText(g, labels[k2], owner.width >> 1, i3, 17);
								int i4 = (240 - owner.fonts[1].measure(labels[k2]) >> 1) - 10;
								g.drawImage(highlightImage, i4, i3 + (owner.fonts[1].lineSpacing >> 1), 3);
								g.drawImage(highlightImage, 240 - i4, i3 + (owner.fonts[1].lineSpacing >> 1), 3);
							}
						} else
						if(state == 4) {
							owner.fonts[1].drawText(g, labels[k2], (owner.width >> 1) - j3, i3, 20);
							if(selectedIndex2 < 1) {
								g.setColor(16776960);
								g.drawRect((owner.width >> 1) + j3 - font2.lineSpacing, i3, font2.lineSpacing - 2, font2.lineSpacing - 2);
								if(Game.settings.toggles[selectedIndex2])
									g.fillRect((owner.width >> 1) + j3 + 2 - font2.lineSpacing, i3 + 2, font2.lineSpacing - 4 - 1, font2.lineSpacing - 4 - 1);
							}
						} else {
							owner.fonts[1].drawText(g, labels[k2], owner.width >> 1, i3, 17);
							int j4;
							if((j4 = ((240 - owner.fonts[1].measure(labels[k2]) >> 1) - 5) - arrowImage.getWidth()) <= arrowImage.getWidth())
								j4 = 5;
							g.drawImage(arrowImage, j4, i3 + (owner.fonts[1].lineSpacing >> 1), 6);
							g.drawImage(arrowImage, 240 - j4, i3 + (owner.fonts[1].lineSpacing >> 1), 10);
						}
					} else
					if(state == 4) {
						font2.drawText(g, labels[k2], (owner.width >> 1) - j3, i3, 20);
						int k4 = (320 - (owner.arrows.frameHeight + 2) >> 1) - (itemCount * font2.lineSpacing >> 1);
						if(selectedIndex2 != 0) {
							g.setColor(0xffffff);
							g.drawRect((owner.width >> 1) + j3 - font2.lineSpacing, k4, font2.lineSpacing - 2, font2.lineSpacing - 2);
							if(Game.settings.toggles[0])
								g.fillRect((owner.width >> 1) + j3 + 2 - font2.lineSpacing, k4 + 2, font2.lineSpacing - 4 - 1, font2.lineSpacing - 4 - 1);
						}
						labels[k2].toCharArray();
					} else {
						font2.drawText(g, labels[k2], owner.width >> 1, i3, 17);
					}
					i3 += owner.fonts[0].measure(labels[k2].toCharArray()) + 1;
				}

				break;

			case 5: // '\005'
				// Carousel layout: the name sits at height/6 doubled (106 for 320), the
				// description at half that times three (159), and the option rows below.
				int j1 = owner.width >> 1;
				int k1 = owner.height / 6;
				g.drawImage(owner.frameImage, owner.width >> 1, owner.height, 33);
				font2.drawText(g, owner.strings[279].toUpperCase(), j1, 4, 17);
				k1 <<= 1;
				font2.drawText(g, labels[selectedIndex2 << 2], j1, k1, 3);
				if(Game.slotCount > 1) {
					// Side arrows appear only with more than one slot; animTick % 5 nudges them 0
					// to 4 pixels outward.
					owner.arrows.draw(g, j1 + (owner.width / 6 + 2) + owner.animTick % 5, k1, 5, 0, 6);
					owner.arrows.draw(g, (j1 - (owner.width / 6 + 2)) - owner.animTick % 5, k1, 4, 0, 10);
				}
				k1 = (k1 / 2) * 3;
				font2.drawText(g, labels[(selectedIndex2 << 2) + 1], j1, k1, 17);
				k1 += font2.measure(labels[(selectedIndex2 << 2) + 1].toCharArray()) + 2;
				for(int j2 = 0; j2 < 2; j2++) {
					// Option row 0 is listed only for an enabled slot and row 1 only for an owned
					// slot.
					if((j2 != 0 || !Game.slotEnabled[selectedIndex2]) && (j2 != 1 || !Game.slotOwned[selectedIndex2][0]))
						continue;
					TextRenderer savedFont = font2;
					// A listed row uses the highlight font when selected or when it is the only
					// row shown; font2 is restored after each row.
					if(selectedOption == j2 || j2 == 1 && !Game.slotEnabled[selectedIndex2] || j2 == 0 && !Game.slotOwned[selectedIndex2][0])
						font2 = owner.fonts[1];
					font2.drawText(g, labels[(selectedIndex2 << 2) + j2 + 2], j1, k1, 17);
					k1 += font2.measure(labels[(selectedIndex2 << 2) + j2 + 2].toCharArray()) + 2;
					font2 = savedFont;
				}

				break;
			}
			// Soft-key hints are chosen per state; toggles that are on and slots neither owned nor
			// enabled get different hint sets.
			switch(state) {
			case 0: // '\0'
			case 5: // '\005'
			case 12: // '\f'
			case 15: // '\017'
			case 16: // '\020'
			case 17: // '\021'
				owner.drawHints(g, 3, 2);
				return;

			case 1: // '\001'
				owner.drawHints(g, 3, 0);
				return;

			case 2: // '\002'
			case 4: // '\004'
				if(state == 4 && selectedIndex2 < 1 && Game.settings.toggles[selectedIndex2]) {
					owner.drawHints(g, 2, 4);
					return;
				}
				owner.drawHints(g, 3, 4);
				return;

			case 3: // '\003'
			case 9: // '\t'
			case 14: // '\016'
			case 19: // '\023'
				owner.drawHints(g, 4, true);
				return;

			case 6: // '\006'
			case 8: // '\b'
			case 18: // '\022'
				owner.drawHints(g, 3, 4);
				return;

			case 7: // '\007'
				owner.drawHints(g, 4, true);
				return;

			case 10: // '\n'
				owner.drawHints(g, 3, 4);
				return;

			case 11: // '\013'
				if(Game.settings.toggles[selectedIndex2])
					owner.drawHints(g, 2, 4);
				else
					owner.drawHints(g, 3, 4);
				return;

			case 13: // '\r'
				if(Game.slotOwned[selectedIndex2][0] || Game.slotEnabled[selectedIndex2]) {
					owner.drawHints(g, 3, 4);
					return;
				}
				owner.drawHints(g, 4, true);
				return;
			}
			break;
		}
	}

	private boolean canEnter() {
		// Returns true only for a slot not owned yet. For an owned slot it shows state 16 when
		// slotOwned[..][1] is set and Game.hasKey is false, else state 14, and returns false.
		if(Game.slotOwned[selectedIndex2][0]) {
			if(Game.slotOwned[selectedIndex2][1] && !Game.hasKey) {
				setState(16,false);
				return false;
			}
			setState(14,false);
			return false;
		} else {
			return true;
		}
	}

	public final void release() {
		// Drops the menu's images, text and scroller and the owner's cached level and options
		// image. setState reloads the arrow image and font2 when the menu is next used.
		owner.cachedLevel = null;
		owner.optionsImage = null;
		titleMsgs = null;
		font2 = null;
		scrollers = null;
		titleMsgs = null;
		labels = null;
		arrowImage = null;
		title = null;
		highlightImage = null;
		System.gc();
	}

	private Image arrowImage;
	private Image highlightImage;
	private String title;
	private String pageLabel;
	/**
	 * Which of the carousel's two option rows is highlighted, 0 or 1.
	 */
	private int selectedOption;
	/**
	 * One scroller for state 3, in fixed point with 8 fraction bits.
	 */
	private Scroller scrollers[];
	private int titleMsgs[];
	/**
	 * Per layout: list entries, a header plus entries, title plus paged text, or four strings per
	 * carousel slot.
	 */
	private String labels[];
	/**
	 * Cursor in the current list, carousel or scrolling entry; reset when the state changes.
	 */
	int selectedIndex2;
	/**
	 * Slot to return to when state 13 is rebuilt; cleared once used.
	 */
	private int selectedSlot;
	int state;
	private int itemCount;
	/**
	 * Picks the drawing layout in paint, 0 to 5.
	 */
	int layout;
	private int textHeight;
	private int scrollY;
	private int lineHeight;
	private int page;
	private int totalPages;
	private int textOffset;
	private boolean scrollStopped;
	boolean needsRedraw;
	/**
	 * Once the scroll in layout 2 stops, paint acts when the clock passes this; -1 makes that
	 * immediate.
	 */
	private long timer;
	private TextRenderer font2;
	private Game owner;
	/**
	 * Set by a select that rebuilt the screen; paint skips one frame and clears it.
	 */
	private boolean consumed;
	private char wrappedText[];
}
