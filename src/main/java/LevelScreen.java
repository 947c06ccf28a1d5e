/*
 * Runs a timed shooting level with three columns of targets, each with a fixed screen position,
 * and up to three weapons chosen by laneIndex. initLevel loads the art for one of seven modes, and
 * the first start key in onKey calls generateRows to build a batch of ten rows. Later calls to
 * update and render must not come before that key, because both index rowTargets and rowPending by
 * rowIndex. onKey fires shots that clear targets and count hits. update raises and retires each
 * row's targets and moves to the next row, while render draws the scene and banks hit popups into
 * score. Reaching targetHits either ends the level or switches to a follow-on mode, and five
 * misses ends the run through exitPending.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelScreen implements GameState {
	private Image foregroundImage;
	private Image pipeImage;
	private Image extraImage;
	private Image coinIcon;
	private Image slotImage;
	private Image slotIcon;
	private Image lifeIcon;
	private Image scoreIcon;
	private Image backgroundImage;
	private Image[] bubbleImages = new Image[2];
	/**
	 * 0 shows the intro and waits for a start key, 1 means the current row is live and can be
	 * shot, and 2 means the row is being resolved, with its targets retreating until none are
	 * pending.
	 */
	private int phase;
	/**
	 * Target height in pixels, taken from the column 2 sprite; in mode 0 an offset of this size is
	 * fully lowered and 0 is fully raised.
	 */
	private int fullHeight;
	/**
	 * Current row of the ten-row batch; generateRows sets it back to 0 when update steps past row
	 * 9.
	 */
	private int rowIndex;
	private int columnIndex;
	/**
	 * Selected weapon, in 0..laneCount-1. It indexes laneAmmo, laneCooldownUntil and laneLocked,
	 * while columnIndex picks the column that is aimed at.
	 */
	private int laneIndex;
	private int laneCount;
	/**
	 * Raised at the moment a shot lands, while score only grows when a popup finishes its flight
	 * in render; once hitCount reaches targetHits, update stops moving to new rows.
	 */
	private int hitCount;
	private int targetHits;
	int mode;
	private int score;
	/**
	 * Row numbers inside the current batch whose row gets a trap target (laneTypes value 3) in
	 * every mode except 0.
	 */
	private int trapRowA;
	private int trapRowB;
	private int rowInterval;
	/**
	 * Lives lost to traps and to missed rows; render ends the run once it reaches 5 and shows 5
	 * minus this, clamped at 0, as the remaining count.
	 */
	private int missCount;
	/**
	 * Per column, the laneAnimations index to draw: 0..2 for normal targets and 3 for a trap. It
	 * is reset to 0,1,2 at the start of every row.
	 */
	private int[] laneTypes = new int[3];
	private int[] laneAmmo = new int[3];
	/**
	 * Set on the first phase 2 tick; it lets the phase 2 branch of update pull back targets that
	 * were never shot.
	 */
	private boolean rowCleared;
	/**
	 * Mirrors whether the selected weapon has no ammo, so render can show the blinking reload
	 * text.
	 */
	private boolean laneEmpty;
	private boolean fireBusy;
	/**
	 * Set by a trap hit or a missed row and cleared by the next render, so the red screen fill and
	 * sound last one drawn frame.
	 */
	private boolean flashing;
	private boolean showingEffect;
	private boolean blinkOn;
	/**
	 * Set by render on the fifth miss; the next update then leaves the level on the failure path.
	 */
	private boolean exitPending;
	/**
	 * True while the weapon at that index is reloading; update refills its ammo once
	 * laneCooldownUntil has passed.
	 */
	private boolean[] laneLocked = new boolean[3];
	private Scroller foregroundAnchor;
	private Scroller pipeAnchor;
	private Scroller extraAnchor;
	/**
	 * Top-left draw positions, indexed by column rather than by weapon.
	 */
	private Scroller[] laneAnchors = new Scroller[3];
	/**
	 * Centre of each column's target, where the aiming bubble is drawn.
	 */
	private Scroller[] laneTargets = new Scroller[3];
	private long nextRowTime;
	private long blinkTime;
	private long[] laneCooldownUntil = new long[3];
	/**
	 * Clock time of each column's last frame step, used to space sprite frames at least 150 ms
	 * apart.
	 */
	private long[] laneLastHit = new long[3];
	private TextRenderer labelRenderer;
	private AnimatedSprite fireAnimation;
	private AnimatedSprite blastAnimation;
	private AnimatedSprite counterAnimation;
	private AnimatedSprite popupAnimation;
	/**
	 * Indices 0..2 hold the target sprites and index 3 the trap sprite, which onKey and update
	 * select through laneTypes.
	 */
	private AnimatedSprite[] laneAnimations = new AnimatedSprite[4];
	/**
	 * True while a target in that row and column is still standing and can be hit.
	 */
	private boolean[][] rowTargets;
	/**
	 * Starts as a copy of rowTargets and stays true after a hit until the target's retreat
	 * animation ends, so renderLane keeps drawing it and the row does not end too early.
	 */
	private boolean[][] rowPending;
	/**
	 * Vertical draw offset of each target in mode 0 only, moved in steps of 7 pixels between
	 * fullHeight and 0.
	 */
	private int[][] rowOffsets;
	/**
	 * Holds the hit count for the popup at the same index in popupSprites; render removes both
	 * together.
	 */
	private Vector popupValues;
	private Vector popupSprites;
	private Random rng;
	private Game game;
	/**
	 * Clock time before which update will not finish the level; render pushes it 500 ms past each
	 * banked popup, and -1 lets the first check pass.
	 */
	private long nextComboTime = -1;

	LevelScreen(Game game) {
		this.game = game;
	}

	/**
	 * Resets every counter and reloads all art for the given mode. Modes 0 and 1 give one and two
	 * weapons, and all other modes give three. Between loads it calls game.advanceLoading. The
	 * mode 0 path in update also calls this to move on to mode 1.
	 */
	public final void initLevel(int mode) {
		this.mode = mode;
		this.exitPending = false;
		this.laneCount = 3;
		this.hitCount = 0;
		this.score = 0;
		this.popupValues = new Vector();
		this.popupSprites = new Vector();
		// Sets the number of hits needed and the title text id. A mode outside 0..6 keeps
		// laneCount 3 and the targetHits left from before.
		switch(mode) {
		case 0:
			this.targetHits = 15;
			this.laneCount = 1;
			this.game.titleTextId = 375;
			break;
		case 1:
			this.targetHits = 25;
			this.laneCount = 2;
			this.game.titleTextId = 376;
			break;
		case 2:
			this.targetHits = 25;
			this.game.titleTextId = 377;
			break;
		case 3:
			this.targetHits = 35;
			this.game.titleTextId = 373;
			break;
		case 4:
			this.targetHits = 30;
			this.game.titleTextId = 379;
			break;
		case 5:
			this.targetHits = 35;
			this.game.titleTextId = 380;
			break;
		case 6:
			this.targetHits = 40;
			this.game.titleTextId = 381;
		}

		// Extra horizontal shift of the aim points; only mode 0 sets it.
		int xOffset = 0;
		this.game.advanceLoading();
		// Mode 0 uses one image for all three target sprites, and the higher modes use two images
		// spread differently over the columns.
		if(mode == 0) {
			this.backgroundImage = Game.loadImage(0, 35);
			this.foregroundImage = Game.loadImage(11, 35);
			this.game.advanceLoading();
			this.pipeImage = Game.loadImage(8, 35);
			this.extraImage = Game.loadImage(9, 35);
			this.game.advanceLoading();
			this.foregroundAnchor = new Scroller(0, 174);
			this.pipeAnchor = new Scroller(82, 155);
			this.extraAnchor = new Scroller(141, 168);
			this.laneAnchors[2] = new Scroller(168, 133);
			this.laneAnchors[1] = new Scroller(100, 47);
			this.laneAnchors[0] = new Scroller(45, 142);
			Image targetImage = Game.loadImage(26, 33);
			this.laneAnimations[0] = new AnimatedSprite(targetImage, 30);
			this.game.advanceLoading();
			this.laneAnimations[1] = new AnimatedSprite(targetImage, 30);
			this.game.advanceLoading();
			this.laneAnimations[2] = new AnimatedSprite(targetImage, 30);
			System.gc();
			this.laneAnimations[0].frame = 0;
			this.laneAnimations[1].frame = 0;
			this.laneAnimations[2].frame = 0;
			// In mode 0 the aiming bubble sits 14 pixels left of the sprite centre.
			xOffset = -14;
		} else if(mode >= 4) {
			this.backgroundImage = Game.loadImage(0, 35);
			this.foregroundImage = Game.loadImage(10, 32);
			this.game.advanceLoading();
			this.pipeImage = Game.loadImage(3, 35);
			this.extraImage = Game.loadImage(4, 35);
			this.foregroundAnchor = new Scroller(56, 153);
			this.pipeAnchor = new Scroller(50, 180);
			this.extraAnchor = new Scroller(115, 136);
			this.laneAnchors[2] = new Scroller(132, 79);
			this.laneAnchors[1] = new Scroller(70, 107);
			this.laneAnchors[0] = new Scroller(52, 91);
			this.game.advanceLoading();
			Image firstImage = Game.loadImage(3, 33);
			Image secondImage = Game.loadImage(2, 33);
			this.laneAnimations[0] = new AnimatedSprite(firstImage, 0);
			this.game.advanceLoading();
			this.laneAnimations[1] = new AnimatedSprite(secondImage, 1);
			this.game.advanceLoading();
			this.laneAnimations[2] = new AnimatedSprite(secondImage, 1);
			this.laneAnimations[0].frame = 0;
			this.laneAnimations[1].frame = 0;
			this.laneAnimations[2].frame = 0;
		} else {
			this.backgroundImage = Game.loadImage(3, 32);
			this.game.advanceLoading();
			this.foregroundImage = Game.loadImage(0, 32);
			this.pipeImage = Game.loadImage(1, 32);
			this.pipeAnchor = new Scroller(0, 149);
			this.foregroundAnchor = new Scroller(86, 103);
			this.game.advanceLoading();
			this.laneAnchors[2] = new Scroller(164, 104);
			this.laneAnchors[1] = new Scroller(109, 70);
			this.laneAnchors[0] = new Scroller(22, 95);
			Image firstImage = Game.loadImage(3, 33);
			Image secondImage = Game.loadImage(2, 33);
			this.laneAnimations[0] = new AnimatedSprite(firstImage, 0);
			this.game.advanceLoading();
			this.laneAnimations[1] = new AnimatedSprite(firstImage, 0);
			this.game.advanceLoading();
			this.laneAnimations[2] = new AnimatedSprite(secondImage, 1);
			this.laneAnimations[0].frame = 0;
			this.laneAnimations[1].frame = 0;
			this.laneAnimations[2].frame = 0;
		}

		this.game.advanceLoading();
		this.laneAnimations[3] = new AnimatedSprite(1, 17, 33);
		this.bubbleImages[0] = Game.loadImage(2, 32);
		int[] palette = new int[]{8421376, 16776960, 16711935, 12632064, 16777024};
		// The recoloured bubble is drawn in place of the normal one while the selected weapon is
		// reloading.
		this.bubbleImages[1] = Game.loadRecoloredImage(2, 32, palette);
		Game.loadImage(7, 32);
		this.coinIcon = Game.loadImage(6, 32);
		this.fireAnimation = new AnimatedSprite(9, 16, 33);
		// The fire sprite shows the ammo icons in render; onKey starts two loops on each shot, and
		// update clears fireBusy when they run out.
		this.fireAnimation.frameDelay = 300;
		this.fireAnimation.baseFrame = 0;
		this.fireAnimation.loopsLeft = 0;
		this.fireBusy = false;
		this.counterAnimation = new AnimatedSprite(8, 18, 33);
		this.counterAnimation.frameDelay = 250;
		this.popupAnimation = new AnimatedSprite(7, 20, 33);
		this.labelRenderer = new TextRenderer(19, 0);
		this.scoreIcon = Game.loadImage(5, 32);

		// aim points sit at the centre of each lane's target sprite
		for(int lane = 0; lane < 3; ++lane) {
			this.laneTargets[lane] = new Scroller(this.laneAnchors[lane].x + (this.laneAnimations[lane].frameWidth >> 1) + xOffset, this.laneAnchors[lane].y + (this.laneAnimations[lane].frameHeight >> 1));
		}

		// These exist only outside mode 0. Mode 0 has one lane and mode 1 two, so lane 2 and
		// blastAnimation are reachable only from mode 2 on.
		if(mode != 0) {
			this.lifeIcon = Game.loadImage(4, 32);
			this.slotImage = Game.loadImage(8, 32);
			this.slotIcon = Game.loadImage(9, 32);
			this.blastAnimation = new AnimatedSprite(4, 10, 33);
			this.blastAnimation.frameDelay = 200;
		}

		this.game.advanceLoading();
		// Must come after the sprites are built, because it reads the column 2 frame height.
		this.fullHeight = this.laneAnimations[2].frameHeight;
		this.missCount = 0;
		this.game.advanceLoading();
		this.phase = 0;
		this.columnIndex = 0;
		this.laneIndex = 0;

		// Fills each weapon from its LANE_AMMO entry and clears any reload left from an earlier
		// level.
		for(int lane = 0; lane < this.laneAmmo.length; ++lane) {
			this.laneAmmo[lane] = GameState.LANE_AMMO[lane];
			this.laneCooldownUntil[lane] = 0L;
			this.laneLocked[lane] = false;
		}

		this.fireBusy = false;
		// Only the outer arrays are made here; generateRows fills the rows when the start key is
		// pressed.
		this.rowTargets = new boolean[10][];
		this.rowOffsets = new int[10][];
		this.rowPending = new boolean[10][];
		this.rng = new Random();
		this.rowInterval = 2500;
		this.game.clock.reset();
		// startTime stays at -1 until the start key in onKey sets it and starts the clock.
		this.game.clock.time = 0L;
		this.game.clock.visible = true;
		this.game.clock.startTime = -1L;
		this.rowCleared = false;
		this.showingEffect = false;
		this.blinkTime = -1L;
		this.game.refresh(true);
	}

	/**
	 * Fills all ten rows, using the ROW_PATTERNS entry for each row, and also picks the two trap
	 * rows and the time of the first row deadline.
	 */
	private void generateRows() {
		this.rowIndex = 0;

		for(int row = 0; row < this.rowTargets.length; ++row) {
			this.rowTargets[row] = new boolean[3];
			this.rowOffsets[row] = new int[3];
			// Every column starts at fullHeight, which is fully lowered in mode 0.
			this.rowOffsets[row][2] = this.fullHeight;
			this.rowOffsets[row][1] = this.fullHeight;
			this.rowOffsets[row][0] = this.fullHeight;
			// Pattern 1 gives one random column, pattern 2 two columns (all but column 0 or column
			// 2), pattern 3 all three, and any other value an empty row, because new boolean
			// arrays start false.
			switch(GameState.ROW_PATTERNS[row]) {
			case 1:
				this.rowTargets[row][0] = false;
				this.rowTargets[row][1] = false;
				this.rowTargets[row][2] = false;
				int column = Math.abs(this.rng.nextInt()) % 3;
				this.rowTargets[row][column] = true;
				break;
			case 2:
				this.rowTargets[row][0] = true;
				this.rowTargets[row][1] = true;
				this.rowTargets[row][2] = true;
				if(Math.abs(this.rng.nextInt()) % 2 == 0) {
					this.rowTargets[row][0] = false;
				} else {
					this.rowTargets[row][2] = false;
				}
				break;
			case 3:
				this.rowTargets[row][0] = true;
				this.rowTargets[row][1] = true;
				this.rowTargets[row][2] = true;
				break;
			default:
				break;
			}
		}

		// rowPending begins equal to rowTargets, so every standing target is also drawn.
		for(int row = 0; row < this.rowTargets.length; ++row) {
			this.rowPending[row] = new boolean[3];
			System.arraycopy(this.rowTargets[row], 0, this.rowPending[row], 0, 3);
		}

		this.trapRowA = Math.abs(this.game.random.nextInt() % 5);
		// After Math.abs, nextInt() % 5 lies in 0..4, so trapRowA falls in the first half of the
		// batch and this trap row in 5..9, the second half.
		this.trapRowB = 5 + Math.abs(this.game.random.nextInt() % 5);
		// The first row must be answered within rowInterval (2500 ms) of the clock.
		this.nextRowTime = this.game.clock.time + this.rowInterval;
	}

	/**
	 * In phase 0 only a start key has an effect; after that the keys switch weapon, move the aim,
	 * reload or fire.
	 */
	public final void onKey(int key) {
		long now = this.game.clock.time;
		if(this.phase == 0) {
			switch(key) {
			// Starts the clock, builds the first batch and places a trap if row 0 is a trap row.
			// The same trap choice is repeated in update for every later row.
			case -6:
			case 8:
			case 53:
				this.phase = 1;
				this.game.clock.startTime = System.currentTimeMillis();
				this.game.clock.running = true;
				this.generateRows();
				this.laneTypes[0] = 0;
				this.laneTypes[1] = 1;
				this.laneTypes[2] = 2;
				if(this.mode != 0 && (this.trapRowA == this.rowIndex || this.trapRowB == this.rowIndex)) {
					int pick = Math.abs(this.game.random.nextInt() % 3);
					int found = 0;
					int trapColumn = -1;

					// The trap lands on target number pick, counting from 0, or on the last target
					// if there are fewer. For example, with targets in columns 0 and 2 and pick 2,
					// column 0 is taken with found 0, then column 2 with found 1, so the trap is
					// in column 2.
					for(int column = 0; column < 3; ++column) {
						if(this.rowTargets[this.rowIndex][column] && found <= pick) {
							trapColumn = column;
							++found;
						}
					}

					this.laneTypes[trapColumn] = 3;
				}

				this.game.introPending = false;
			default:
			}
		} else {
			switch(key) {
			// Outside phase 0 the soft key cycles weapons, so with laneCount 2 the order is 0, 1,
			// 0. It also clears fireBusy, so the new weapon can fire at once.
			case -6:
			case 1:
			case 50:
				++this.laneIndex;
				this.laneIndex %= this.laneCount;
				this.fireBusy = false;
				this.laneEmpty = false;
				return;
			// Moves the aim one column left, wrapping from 0 round to 2.
			case 2:
			case 52:
				--this.columnIndex;
				if(this.columnIndex < 0) {
					this.columnIndex = 2;
				}
				break;
			case 5:
			case 54:
				++this.columnIndex;
				this.columnIndex %= 3;
				return;
			// Starts a reload. Ammo is refilled only when update sees the cooldown pass, and
			// firing is blocked until then.
			case 6:
			case 56:
				this.laneLocked[this.laneIndex] = true;
				this.laneCooldownUntil[this.laneIndex] = this.game.clock.time + GameState.LANE_COOLDOWNS[this.laneIndex];
				this.laneEmpty = false;
				break;
			case 8:
			case 53:
				// A shot needs an expired cooldown, at least one round left and no fire animation
				// still running, and each shot uses one round.
				if(now > this.laneCooldownUntil[this.laneIndex] && this.laneAmmo[this.laneIndex] > 0 && !this.fireBusy) {
					this.laneAmmo[this.laneIndex]--;
					// Aiming at a trap column counts as hitting the trap even when its target has
					// already gone.
					boolean hitTrap = this.laneTypes[this.columnIndex] == 3;

					int hits = 0;
					// Weapon 0 hits the aimed target only. Weapon 1 hits it and one neighbour.
					// Weapon 2 hits every column. Frame 2 marks a target as hit.
					switch(this.laneIndex) {
					case 0:
						this.game.sound.play(6, false);
						this.fireBusy = true;
						this.fireAnimation.step = 1;
						this.fireAnimation.lastTime = -1L;
						this.fireAnimation.loopsLeft = 2;
						if(this.rowTargets[this.rowIndex][this.columnIndex]) {
							if(this.laneTypes[this.columnIndex] == 3) {
								this.laneAnimations[this.laneTypes[this.columnIndex]].frame = 2;
							} else if(this.mode == 0) {
								// In mode 0 a target counts only once it has fully risen (offset 0
								// or less), but the shot removes it either way.
								if(this.rowOffsets[this.rowIndex][this.columnIndex] <= 0) {
									++this.hitCount;
									++hits;
									this.laneAnimations[this.laneTypes[this.columnIndex]].frame = 2;
								}
							} else {
								++this.hitCount;
								++hits;
								this.laneAnimations[this.laneTypes[this.columnIndex]].frame = 2;
							}
						}

						this.rowTargets[this.rowIndex][this.columnIndex] = false;
						break;
					// Weapon 1 hits only when the aimed column still has a target; a shot at an
					// empty column hits nothing else.
					case 1:
						this.game.sound.play(5, false);
						if(this.rowTargets[this.rowIndex][this.columnIndex]) {
							this.rowTargets[this.rowIndex][this.columnIndex] = false;
							if(this.laneTypes[this.columnIndex] != 3) {
								++this.hitCount;
								++hits;
								this.laneAnimations[this.laneTypes[this.columnIndex]].frame = 2;
							} else {
								this.laneAnimations[this.laneTypes[this.columnIndex]].frame = 2;
								hitTrap = true;
							}

							// this weapon also hits one neighbouring target
							switch(this.columnIndex) {
							case 0:
							case 2:
								if(this.rowTargets[this.rowIndex][1]) {
									this.rowTargets[this.rowIndex][1] = false;
									if(this.laneTypes[1] == 3) {
										hitTrap = true;
										this.laneAnimations[this.laneTypes[1]].frame = 2;
									} else {
										this.laneAnimations[this.laneTypes[1]].frame = 2;
										++this.hitCount;
										++hits;
									}
								}
								break;
							case 1:
								if(this.rowTargets[this.rowIndex][0]) {
									this.rowTargets[this.rowIndex][0] = false;
									if(this.laneTypes[0] == 3) {
										hitTrap = true;
										this.laneAnimations[this.laneTypes[0]].frame = 2;
									} else {
										this.laneAnimations[this.laneTypes[0]].frame = 2;
										++this.hitCount;
										++hits;
									}
								} else if(this.rowTargets[this.rowIndex][2]) {
									this.rowTargets[this.rowIndex][2] = false;
									if(this.laneTypes[2] == 3) {
										hitTrap = true;
										this.laneAnimations[this.laneTypes[2]].frame = 2;
									} else {
										this.laneAnimations[this.laneTypes[2]].frame = 2;
										++this.hitCount;
										++hits;
									}
								}
							}
						}
						break;
					// blastAnimation exists only outside mode 0, and this weapon can be selected
					// only from mode 2 on.
					case 2:
						this.game.sound.play(7, false);

						for(int column = 0; column < 3; ++column) {
							if(this.rowTargets[this.rowIndex][column]) {
								if(this.laneTypes[column] != 3) {
									++this.hitCount;
									++hits;
									this.laneAnimations[this.laneTypes[column]].frame = 2;
								} else {
									hitTrap = true;
									this.laneAnimations[this.laneTypes[column]].frame = 2;
								}
							}

							this.rowTargets[this.rowIndex][column] = false;
						}

						this.showingEffect = true;
						this.blastAnimation.frame = 0;
						this.blastAnimation.lastTime = now;
					}

					// One popup is made per shot and carries the number of targets it hit, from 1
					// to 3; render later adds that value to score.
					if(hits > 0) {
						// popup position is in 8.8 fixed point
						Scroller popup = new Scroller(164 * 256, 32 - this.popupAnimation.frameHeight << 8);
						popup.scrollTo(popup.x >> 8, 14, 1000L);
						this.popupSprites.addElement(popup);
						this.popupValues.addElement(new Integer(hits));
					}

					// A trap ends the row at once. The check on flashing keeps a trap hit and a
					// timeout in the same frame from costing two lives, and mode 0 never loses
					// lives.
					if(hitTrap) {
						this.phase = 2;
						if(this.mode > 0) {
							if(!this.flashing) {
								++this.missCount;
							}

							this.flashing = true;
							this.counterAnimation.update(now);
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores its time argument and uses the game clock throughout. It handles, in order: a
	 * pending exit, the blink timer, reload expiry, level completion, the ammo warning, row target
	 * animation, moving to the next row, and the row deadline.
	 */
	public final void update(long time) {
		// Set by render on the fifth miss; sends the game to screen 15 and marks the level as not
		// passed.
		if(this.exitPending) {
			this.exitPending = false;
			this.game.screen = 15;
			this.game.progress.active = true;
			this.game.levelPassed = false;
			this.game.progress.start(-1L);
		} else {
			long now = this.game.clock.time;
			// The warning text blinks every 500 ms; a blinkTime of -1 forces a toggle on the next
			// tick.
			if(now > this.blinkTime) {
				this.blinkOn = !this.blinkOn;
				this.blinkTime = now + 500L;
			}

			for(int lane = 0; lane < 3; ++lane) {
				if(this.laneLocked[lane] && now > this.laneCooldownUntil[lane]) {
					this.laneLocked[lane] = false;
					this.laneAmmo[lane] = GameState.LANE_AMMO[lane];
					this.blinkTime = -1L;
				}
			}

			// Completion uses the banked score rather than hitCount, so the level ends only after
			// the last popup has landed and 500 ms have passed.
			if(this.score >= this.targetHits && now > this.nextComboTime) {
				this.game.keyBlockUntil = System.currentTimeMillis() + 500L;
				switch(this.mode) {
				// Frees the mode 0 art before initLevel(1) loads the two-weapon layout, so both
				// sets are never held at once.
				case 0:
					this.game.beginTransition();
					this.game.progress.record(0, this.game.clock.time);
					this.backgroundImage = null;
					this.foregroundImage = null;
					this.pipeImage = null;
					this.extraImage = null;
					this.laneAnimations[0] = null;
					this.laneAnimations[1] = null;
					this.laneAnimations[2] = null;
					this.laneAnimations[3] = null;
					this.bubbleImages[0] = null;
					this.bubbleImages[1] = null;
					this.fireAnimation = null;
					this.counterAnimation = null;
					this.popupAnimation = null;
					this.labelRenderer = null;
					this.scoreIcon = null;
					System.gc();
					this.initLevel(1);
					this.game.endLoading();
					return;
				case 1:
					this.game.progress.record(5, this.game.clock.time);
					this.game.levelPassed = true;
					this.game.screen = 14;
					return;
				// Moves on to mode 3 without reloading any art, since modes 2 and 3 load the same
				// images, and resets only the play state. The rows are built here, and the start
				// key in onKey builds them again.
				case 2:
					this.game.beginTransition();
					this.game.progress.record(30, this.game.clock.time);
					this.mode = 3;
					this.laneCount = 3;
					this.hitCount = 0;
					this.score = 0;
					this.popupValues = new Vector();
					this.popupSprites = new Vector();
					this.targetHits = 35;
					this.game.titleTextId = 373;
					this.game.refresh(true);

					for(int lane = 0; lane < 3; ++lane) {
						this.laneLastHit[lane] = 0L;
						this.laneAnimations[lane].frame = 0;
					}

					this.fullHeight = this.laneAnimations[2].frameHeight;
					this.missCount = 0;
					this.phase = 0;
					this.columnIndex = 0;
					this.laneIndex = 0;

					for(int lane = 0; lane < this.laneAmmo.length; ++lane) {
						this.laneAmmo[lane] = GameState.LANE_AMMO[lane];
						this.laneCooldownUntil[lane] = 0L;
						this.laneLocked[lane] = false;
					}

					this.fireBusy = false;
					this.game.advanceLoading();
					this.rowTargets = new boolean[10][];
					this.rowOffsets = new int[10][];
					this.rowPending = new boolean[10][];
					this.rng = new Random();
					this.rowInterval = 2500;
					this.game.clock.reset();
					this.game.clock.time = 0L;
					this.game.clock.visible = true;
					this.game.clock.startTime = -1L;
					this.rowCleared = false;
					this.showingEffect = false;
					this.generateRows();
					this.blinkTime = -1L;
					this.game.endLoading();
					return;
				case 3:
					this.game.progress.record(35, this.game.clock.time);
					this.game.levelPassed = true;
					this.game.screen = 14;
					return;
				// Modes 4 to 6 record their progress value and mark the stage finished, and leave
				// the screen change to the game.
				case 4:
					this.game.beginTransition();
					this.game.advanceLoading();
					this.game.progress.record(50, this.game.clock.time);
					this.game.stageFinished = true;
					return;
				case 5:
					this.game.beginTransition();
					this.game.advanceLoading();
					this.game.progress.record(65, this.game.clock.time);
					this.game.stageFinished = true;
					return;
				case 6:
					this.game.beginTransition();
					this.game.advanceLoading();
					this.game.progress.record(70, this.game.clock.time);
					this.game.stageFinished = true;
				default:
					return;
				}
			}

			// Keeps laneEmpty in line with the ammo of the selected weapon, including after a
			// weapon switch or a refill.
			if(this.laneAmmo[this.laneIndex] == 0 && !this.laneEmpty) {
				this.laneEmpty = true;
			} else if(this.laneAmmo[this.laneIndex] > 0 && this.laneEmpty) {
				this.laneEmpty = false;
			}

			if(this.phase == 0) {
				return;
			}

			// Steps the blast sprite until its last frame and then hides it.
			if(this.showingEffect) {
				if(this.blastAnimation.frame < this.blastAnimation.lastFrame) {
					this.blastAnimation.update(now);
				} else {
					this.blastAnimation.frame = 0;
					this.showingEffect = false;
				}
			}

			boolean rowDone = false;

			// Each column moves its target one step per tick. In phase 2, standing targets
			// retreat. In phase 1, standing targets rise. A shot target plays its hit frames out
			// to the last one.
			for(int column = 0; column < this.rowTargets[this.rowIndex].length; ++column) {
				if(this.phase == 2) {
					// In mode 0 a target moves down 7 pixels per tick until it reaches fullHeight.
					// In the other modes its frame steps back to 0, one frame every 150 ms or
					// more, and only then does it stop being pending.
					if(this.rowCleared && this.rowTargets[this.rowIndex][column]) {
						if(this.mode == 0 && this.rowPending[this.rowIndex][column]) {
							if(this.rowOffsets[this.rowIndex][column] < this.fullHeight) {
								this.rowOffsets[this.rowIndex][column] += 7;
							} else {
								this.rowPending[this.rowIndex][column] = false;
							}
						} else if(this.laneAnimations[this.laneTypes[column]].frame > 0 && now - this.laneLastHit[column] > 150L) {
							this.laneAnimations[this.laneTypes[column]].frame--;
							this.laneLastHit[column] = this.game.clock.time;
						} else if(this.laneAnimations[this.laneTypes[column]].frame == 0 && now - this.laneLastHit[column] > 150L) {
							this.rowPending[this.rowIndex][column] = false;
						}
					}
				} else if(this.rowTargets[this.rowIndex][column]) {
					if(this.mode == 0) {
						if(this.rowOffsets[this.rowIndex][column] > 0) {
							this.rowOffsets[this.rowIndex][column] -= 7;
						}
					} else if(this.laneTypes[column] != 3 && this.laneAnimations[this.laneTypes[column]].frame < 1 && now - this.laneLastHit[column] > 150L || this.laneTypes[column] == 3 && this.laneAnimations[this.laneTypes[column]].frame < 2 && now - this.laneLastHit[column] > 150L) {
						this.laneAnimations[this.laneTypes[column]].frame++;
						this.laneLastHit[column] = this.game.clock.time;
					}
				}

				// Targets that were shot stay pending until their hit animation ends: in mode 0
				// they sink to fullHeight, and elsewhere they step to the sprite's last frame.
				if(!this.rowTargets[this.rowIndex][column] && this.rowPending[this.rowIndex][column]) {
					if(this.mode == 0) {
						if(this.rowOffsets[this.rowIndex][column] < this.fullHeight) {
							this.rowOffsets[this.rowIndex][column] += 7;
						} else {
							this.rowPending[this.rowIndex][column] = false;
						}
					} else if(this.laneAnimations[this.laneTypes[column]].frame < this.laneAnimations[this.laneTypes[column]].frameCount - 1 && now - this.laneLastHit[column] > 150L) {
						this.laneAnimations[this.laneTypes[column]].frame++;
						this.laneLastHit[column] = this.game.clock.time;
					} else if(this.laneAnimations[this.laneTypes[column]].frame == this.laneAnimations[this.laneTypes[column]].frameCount - 1 && now - this.laneLastHit[column] > 150L) {
						this.rowPending[this.rowIndex][column] = false;
					}
				}
			}

			// The row is done once all three columns have stopped animating, but only while
			// hitCount is below targetHits, so the last row stays on screen until the level ends.
			if(!this.rowPending[this.rowIndex][0] && !this.rowPending[this.rowIndex][1] && !this.rowPending[this.rowIndex][2] && this.hitCount < this.targetHits) {
				rowDone = true;
			}

			if(rowDone) {
				this.laneTypes[0] = 0;
				this.laneTypes[1] = 1;
				this.laneTypes[2] = 2;
				++this.rowIndex;
				// generateRows sets rowIndex back to 0, so the new batch starts at its first row.
				if(this.rowIndex >= 10) {
					this.generateRows();
				}

				if(this.mode != 0 && (this.trapRowA == this.rowIndex || this.trapRowB == this.rowIndex)) {
					int pick = Math.abs(this.game.random.nextInt() % 3);
					int found = 0;
					int trapColumn = -1;

					for(int column = 0; column < 3; ++column) {
						if(this.rowTargets[this.rowIndex][column] && found <= pick) {
							trapColumn = column;
							++found;
						}
					}

					this.laneTypes[trapColumn] = 3;
				}

				// Frames are reset after the trap choice, so the trap sprite also starts from
				// frame 0.
				this.laneAnimations[this.laneTypes[0]].frame = 0;
				this.laneAnimations[this.laneTypes[1]].frame = 0;
				this.laneAnimations[this.laneTypes[2]].frame = 0;
				this.phase = 1;
				this.nextRowTime = now + this.rowInterval;
				this.rowCleared = false;
			}

			// Whether targets remain or not, this ends with rowCleared true, so the retreat branch
			// above starts on the next tick.
			if(this.phase == 2 && !this.rowCleared) {
				int emptyCount = 0;

				for(int column = 0; column < 3; ++column) {
					if(this.rowTargets[this.rowIndex][column]) {
						this.rowCleared = true;
					} else {
						++emptyCount;
					}
				}

				if(emptyCount == 3) {
					this.rowCleared = true;
				}
			}

			// When the deadline passes, each normal target still standing is shown as hit and
			// counts as a miss. In mode 0 no misses are counted, and the row simply moves to phase
			// 2.
			if(this.phase == 1 && now > this.nextRowTime) {
				int missed = 0;

				for(int column = 0; column < 3; ++column) {
					if(this.rowTargets[this.rowIndex][column] && this.mode != 0 && this.laneTypes[column] != 3) {
						this.laneAnimations[this.laneTypes[column]].frame = 2;
						++missed;
					}
				}

				if(missed > 0) {
					this.phase = 2;
					if(this.mode > 0) {
						if(!this.flashing) {
							this.missCount += missed;
						}

						this.flashing = true;
						this.counterAnimation.update(now);
					}
				} else {
					this.phase = 2;
				}
			}

			// Once a life loss has started the counter animation, it keeps running until it comes
			// back to frame 0.
			if(this.counterAnimation.frame > 0) {
				this.counterAnimation.update(now);
			}

			// fireBusy blocks the next shot with weapon 0 until both loops of the fire animation
			// have played.
			if(this.fireBusy) {
				this.fireAnimation.update(now);
				if(this.fireAnimation.loopsLeft == 0) {
					this.fireBusy = false;
				}
			}

		}
	}

	/**
	 * Draws the layers from back to front: background, columns 0 and 1 clipped at the middle of
	 * the pipe, foreground, column 2, blast, pipes, aiming bubble, ammo panel, clock, hints and
	 * popups. It also applies the pending red flash and the fifth-miss exit, and banks popups into
	 * score.
	 */
	public final void render(Graphics graphics) {
		if(this.phase == 0) {
			this.game.drawIntro(graphics);
			this.game.drawHints(graphics, 3, 1);
		} else {
			graphics.setClip(0, 0, this.game.width, this.game.height);
			graphics.setColor(2106411);
			graphics.fillRect(0, 0, this.game.width, this.game.height);
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
			// The red fill covers the whole background image for the one frame in which flashing
			// is set.
			if(this.flashing) {
				graphics.setColor(16711680);
				graphics.fillRect(0, 0, this.game.width, this.game.height);
			}

			// Clipping at the middle of the pipe image hides the part of a mode 0 target that is
			// lowered below it.
			graphics.setClip(0, 0, this.game.width, this.pipeAnchor.y + (this.pipeImage.getHeight() >> 1));
			this.renderLane(graphics, 0);
			// Below mode 4, lane 1 sits behind foregroundImage; from mode 4 on, it is drawn in
			// front of it.
			if(this.mode < 4) {
				this.renderLane(graphics, 1);
			}

			// From mode 1 on, the foreground goes behind column 2; in mode 0 it is drawn last,
			// over the pipes.
			if(this.mode >= 1) {
				graphics.setClip(0, 0, this.game.width, this.game.height);
				graphics.drawImage(this.foregroundImage, this.foregroundAnchor.x, this.foregroundAnchor.y, 20);
			}

			if(this.mode >= 4) {
				this.renderLane(graphics, 1);
			}

			this.renderLane(graphics, 2);
			graphics.setClip(0, 0, this.game.width, this.game.height);
			if(this.showingEffect) {
				if(this.mode >= 4 && this.mode <= 6) {
					this.blastAnimation.draw(graphics, this.game.width >> 1, 149 + this.foregroundImage.getHeight(), this.blastAnimation.frame, 0, 33);
				} else {
					this.blastAnimation.draw(graphics, this.game.width >> 1, 103 + this.foregroundImage.getHeight(), this.blastAnimation.frame, 0, 33);
				}
			}

			graphics.drawImage(this.pipeImage, this.pipeAnchor.x, this.pipeAnchor.y, 20);
			// Mode 0 draws a second copy of the pipe at a fixed spot.
			if(this.mode == 0) {
				graphics.drawImage(this.pipeImage, 81, 82, 20);
			}

			if(this.extraImage != null && this.mode != 1) {
				graphics.drawImage(this.extraImage, this.extraAnchor.x, this.extraAnchor.y, 20);
			}

			if(this.mode == 0) {
				graphics.setClip(0, 0, this.game.width, this.game.height);
				graphics.drawImage(this.foregroundImage, this.foregroundAnchor.x, this.foregroundAnchor.y, 20);
			}

			// While reloading, the recoloured bubble gets a red arc twice, the second one 1 pixel
			// larger to make the line thicker. It starts at 90 degrees and shrinks as the cooldown
			// runs down.
			if(this.laneLocked[this.laneIndex]) {
				// remaining cooldown as an arc of up to 360 degrees, computed in fixed point
				// Fraction of cooldown left in 8.8 fixed point, times 92160 (360 << 8), then
				// shifted back down by 16 bits. With 1000 ms left of a 2000 ms cooldown: (1000 <<
				// 16) / (2000 << 8) = 128, and 92160 * 128 >> 16 = 180 degrees.
				int sweep = (int)(92160L * ((this.laneCooldownUntil[this.laneIndex] - this.game.clock.time << 8 << 8) / (GameState.LANE_COOLDOWNS[this.laneIndex] << 8)) >> 8 >> 8);
				graphics.setColor(16711680);
				graphics.drawArc(this.laneTargets[this.columnIndex].x - (this.bubbleImages[1].getWidth() >> 1), this.laneTargets[this.columnIndex].y - (this.bubbleImages[1].getHeight() >> 1), this.bubbleImages[1].getWidth(), this.bubbleImages[1].getHeight(), 90, sweep);
				graphics.drawArc(this.laneTargets[this.columnIndex].x - 1 - (this.bubbleImages[1].getWidth() >> 1), this.laneTargets[this.columnIndex].y - 1 - (this.bubbleImages[1].getHeight() >> 1), this.bubbleImages[1].getWidth() + 2, this.bubbleImages[1].getHeight() + 2, 90, sweep);
				graphics.drawImage(this.bubbleImages[1], this.laneTargets[this.columnIndex].x, this.laneTargets[this.columnIndex].y, 3);
			} else {
				graphics.drawImage(this.bubbleImages[0], this.laneTargets[this.columnIndex].x, this.laneTargets[this.columnIndex].y, 3);
			}

			// Each weapon has its own ammo display: fire sprite frames, a row of slot icons, or a
			// count shown as text.
			int ammo = this.laneAmmo[this.laneIndex];
			switch(this.laneIndex) {
			case 0:
				graphics.drawImage(this.coinIcon, 5, this.game.height - 4, 36);
				// Frame column 0 of the fire sprite is drawn first, then one more column per
				// remaining round, all at the same anchor.
				this.fireAnimation.draw(graphics, 238 - this.game.arrows.frameWidth, 316, this.fireAnimation.frame, 0, 40);

				for(int i = 0; i < ammo; ++i) {
					this.fireAnimation.draw(graphics, 238 - this.game.arrows.frameWidth, 316, this.fireAnimation.frame, 1 + i, 40);
				}
				break;
			case 1:
				graphics.drawImage(this.slotImage, 5, this.game.height - 4, 36);
				int slotWidth = this.slotIcon.getWidth();
				// Slot icons are laid out right to left from the right edge, one icon width apart.
				int slotX = this.game.width - slotWidth - 5 - 2;

				for(int i = 0; i < ammo; ++i) {
					graphics.drawImage(this.slotIcon, slotX - (this.slotIcon.getWidth() + 1), this.game.height - 4, 40);
					slotX -= slotWidth;
				}
				break;
			case 2:
				graphics.drawImage(this.lifeIcon, 5, this.game.height - 4, 36);
				this.game.fonts[0].drawText(graphics, new StringBuffer().append("x ").append(ammo).toString(), 238 - this.game.arrows.frameWidth, this.game.height - 4, 40);
			}

			this.game.clock.draw(graphics);
			graphics.setClip(0, 0, this.game.width, this.game.height);
			int textHeight = 0;
			int textIndex;
			if(this.mode <= 0) {
				textIndex = 311;
			} else {
				// Outside mode 0 the hint text switches between two strings every 10 seconds of
				// clock time.
				textIndex = 310 + (int)(this.game.clock.time / 10000L % 2L);
			}

			// The blinking empty-ammo text replaces the hint only when the weapon is empty and not
			// yet reloading.
			if(this.laneEmpty && !this.laneLocked[this.laneIndex]) {
				if(this.blinkOn) {
					this.game.fonts[0].drawText(graphics, this.game.strings[422], this.game.width >> 1, this.game.height - 2 - this.fireAnimation.frameHeight, 33);
				}
			} else {
				textHeight = this.game.fonts[0].measure(this.game.strings[textIndex].toCharArray());
				this.game.fonts[0].drawText(graphics, this.game.strings[textIndex], this.game.width >> 1, this.game.height - 4 - textHeight, 17);
			}

			// Plays the hit sound and clears flashing, so the flash shows for one frame. The miss
			// limit of 5 is checked here, and the actual exit happens in the next update.
			if(this.flashing) {
				this.game.sound.play(6, false);
				this.flashing = !this.flashing;
				if(this.missCount >= 5) {
					this.game.lives = 0;
					this.game.keyBlockUntil = System.currentTimeMillis() + 500L;
					this.exitPending = true;
				}
			}

			// Moves each popup, and when it reaches its target, adds its value to score and
			// removes both vector entries.
			for(int i = 0; i < this.popupSprites.size(); ++i) {
				Scroller popup = (Scroller)this.popupSprites.elementAt(i);
				int value = ((Integer)this.popupValues.elementAt(i)).intValue();
				if(popup.y != 0) {
					popup.tick(System.currentTimeMillis());
					if(popup.y == popup.targetY) {
						this.score += value;
						this.popupValues.removeElementAt(i);
						// Decrementing i makes the loop look again at the element that moved into
						// the freed index.
						this.popupSprites.removeElementAt(i--);
						// Delays the completion check in update by 500 ms after each banked popup.
						this.nextComboTime = this.game.clock.time + 500L;
					} else {
						// The popup frame is the hit count minus 1, so a 1-hit popup shows frame
						// 0.
						this.popupAnimation.draw(graphics, 230, popup.y >> 8, value - 1, 0, 24);
					}
				}
			}

			graphics.drawImage(this.scoreIcon, 215 - this.labelRenderer.charWidth, 5, 24);
			int remaining = 5 - this.missCount;
			int counterX = 200 - this.labelRenderer.charWidth - this.scoreIcon.getWidth();
			this.counterAnimation.draw(graphics, counterX, 10, this.counterAnimation.frame, 0, 24);
			if(remaining < 0) {
				remaining = 0;
			}

			// Shows the remaining lives, 5 minus missCount clamped at 0, over the counter sprite,
			// and the banked score to the right of the score icon.
			this.labelRenderer.drawText(graphics, Integer.toString(remaining), counterX - (this.counterAnimation.frameWidth >> 1) + 1, 10 + (this.counterAnimation.frameWidth >> 1) + 1, 3);
			this.game.fonts[0].drawText(graphics, Integer.toString(this.score), 230, 5 + (this.scoreIcon.getHeight() >> 1), 3);
			this.game.drawHints(graphics, 1, true);
		}
	}

	/**
	 * The lane argument is a column index. A target is drawn only while its column is pending;
	 * mode 0 shifts it down by its rowOffsets value.
	 */
	private void renderLane(Graphics graphics, int lane) {
		if(this.rowPending[this.rowIndex][lane]) {
			if(this.mode == 0) {
				this.laneAnimations[this.laneTypes[lane]].draw(graphics, this.laneAnchors[lane].x, this.laneAnchors[lane].y + this.rowOffsets[this.rowIndex][lane], this.laneAnimations[this.laneTypes[lane]].frame, 0, 20);
			} else {
				this.laneAnimations[this.laneTypes[lane]].draw(graphics, this.laneAnchors[lane].x, this.laneAnchors[lane].y, this.laneAnimations[this.laneTypes[lane]].frame, 0, 20);
			}

		}
	}

	/**
	 * Drops the level's images and sprites and the game's image caches, so initLevel must run
	 * again before this screen is used.
	 */
	public final void dispose() {
		this.foregroundImage = null;
		this.pipeImage = null;
		this.extraImage = null;
		this.coinIcon = null;
		this.slotImage = null;
		this.slotIcon = null;
		this.lifeIcon = null;
		this.scoreIcon = null;
		this.backgroundImage = null;
		this.laneAnchors = null;
		this.laneTargets = null;
		this.fireAnimation = null;
		this.blastAnimation = null;
		this.counterAnimation = null;
		this.popupAnimation = null;
		this.laneAnimations = null;
		this.game.loadedImages = null;
		this.game.loadedSprites = null;
		this.game.clock.release();
	}
}
