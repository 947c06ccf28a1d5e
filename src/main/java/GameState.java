/**
 * Constants shared by the screens.
 */
interface GameState {
	// Shots per lane before a reload.
	int[] LANE_AMMO = {8, 6, 3};
	// Reload time per lane in ms.
	int[] LANE_COOLDOWNS = {1500, 2000, 3000};
	// Targets raised per row of a batch: 1, 2 or 3, so a trap row always holds a target.
	int[] ROW_PATTERNS = {1, 2, 1, 3, 2, 1, 2, 3, 1, 2};
}
