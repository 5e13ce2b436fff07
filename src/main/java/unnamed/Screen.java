package unnamed;

import game.Engine;
import game.GameScreen;

/**
 * The camera (map to screen coordinates) and the stage tables. Stage = flag 1: 0 is the village,
 * 1 to 14 are the combat stages (fields). Stage s loads map s (layout md 0, navigation md 1 for
 * the village and md 2 for the fields, no event file).
 */
public final class Screen {

	// The camera's top-left corner in map pixels is (Engine.cameraX, Engine.cameraY).
	public static int toScreenX(int mapX) {
		return mapX - Engine.cameraX;
	}

	public static int toScreenY(int mapY) {
		return mapY - Engine.cameraY;
	}

	/**
	 * In a combat stage, not the village.
	 */
	public static boolean isActive() {
		return GameScreen.getFlag(1) != 0;
	}

	public static final String[] placeNames = {
		"L\u00e0ng", "Khu 1", "Khu 2", "Khu 3", "Khu 4", "Khu 5", "Khu 6", "Khu 7",
		"Khu 8", "Khu 9", "Khu 10", "Khu 11", "Khu 12", "Khu 13", "Khu 14"
	};

	// per stage: the map it loads (flag 2)
	public static final int[] stageMaps = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

	// per stage: cells of the cell map (a chain of count - 1 and one branch); the village has none
	public static final int[] stageCellCounts = { 1, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };

	// per stage: the enemy kinds of a cell, with the value each enemy is created with
	public static final byte[][] stageEnemies = {
		{}, { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 },
		{ 7 }, { 8 }, { 9 }, { 10 }, { 11 }, { 12 }, { 13 }
	};
	public static final byte[][] enemyPalettes = {
		{}, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 },
		{ -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }
	};

	// per stage: the enemy kind of the last cell's boss; stages 13 and 14 have the special ones
	public static final byte[] stageBosses = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15 };

	// enemy levels of stage s lie between thresholds[s - 1] and thresholds[s]
	public static final byte[] thresholds = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29 };

	// two gathering spots {x, y} per stage, at (stage << 1) + i
	public static final int[][] doorPositions = {
		{ 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 },
		{ 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 },
		{ 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 },
		{ 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 },
		{ 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }, { 160, 275 }, { 400, 275 }
	};

	// per map: its layout and navigation entries in md; per stage: its event entry, -1 for none
	public static final int[] layoutFiles = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final int[] navFiles = { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
	public static final int[] eventFiles = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
}
