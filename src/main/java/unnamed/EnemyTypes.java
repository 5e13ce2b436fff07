package unnamed;

/**
 * The enemy types, indexed by unit type (unitType). Types 14 and 15 are the special enemies of
 * the stage-13 and stage-14 chains. Type t draws frames 720 + 10t .. 729 + 10t from its sprite
 * group spriteGroups[t]: still +0, walk +2, attack +4, cast and heal +6, dying +8, two frames each.
 */
public final class EnemyTypes {

	public static final String[] enemyNames = {
		"Chu\u1ed9t \u0111\u1ed3ng", "R\u1eafn n\u01b0\u1edbc", "Qu\u1ea1 \u0111en", "S\u00f3i x\u00e1m", "Heo r\u1eebng", "D\u01a1i hang", "Nh\u1ec7n \u0111\u1ed9c", "Kh\u1ec9 n\u00fai",
		"R\u1ebft l\u1eeda", "G\u1ea5u \u0111en", "H\u1ed5 v\u1eb1n", "C\u00e1 s\u1ea5u", "\u0110\u1ea1i b\u00e0ng", "H\u1ed3n ma", "Y\u00eau h\u1ed3", "H\u1eafc long"
	};

	public static final int[] spriteWidths = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
	public static final int[] spriteHeights = {32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
	public static final int[] boundsHeights = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};

	public static final int[] stillFrameBase = {720, 730, 740, 750, 760, 770, 780, 790, 800, 810, 820, 830, 840, 850, 860, 870};
	public static final int[] walkFrameBase = {722, 732, 742, 752, 762, 772, 782, 792, 802, 812, 822, 832, 842, 852, 862, 872};
	public static final int[] attackFrameBase = {724, 734, 744, 754, 764, 774, 784, 794, 804, 814, 824, 834, 844, 854, 864, 874};
	public static final int[] castFrameBase = {726, 736, 746, 756, 766, 776, 786, 796, 806, 816, 826, 836, 846, 856, 866, 876};
	public static final int[] dyingFrameBase = {728, 738, 748, 758, 768, 778, 788, 798, 808, 818, 828, 838, 848, 858, 868, 878};
	public static final int[] healFrameBase = {726, 736, 746, 756, 766, 776, 786, 796, 806, 816, 826, 836, 846, 856, 866, 876};

	public static final byte[] idleFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final byte[] walkFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final byte[] attackFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final byte[] castFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final byte[] dyingFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final byte[] healFrameCount = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
	public static final boolean[] hasExtraFrames = new boolean[16];

	public static final byte[] deathFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final int[] animStart = new int[16];
	public static final int[] animEnd = new int[16];
	public static final int[] sizeClass = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

	// the sprite group of the type, loaded before a unit of it is made (Formulas.createUnit)
	public static final int[] spriteGroups = {0, 2, 3, 4, 6, 7, 9, 10, 11, 12, 13, 15, 17, 18, 19, 20};

	public static final int[] attackReaches = {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
	public static final byte[] sightRanges = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
	// per attack frame: forward step; the attack frames that hit
	public static final byte[][] attackOffsets = {
		{0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}, {0, 4}
	};
	public static final byte[][] hitFrames = {
		{1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}
	};
	// 1: the attack hurts the player on its hitFrames frames (the only kind that does)
	public static final byte[] attackTypes = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static final byte[] moveSpeeds = {2, 2, 3, 2, 2, 3, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2};
	public static final boolean[] flyingFlags = {
		false, false, true, false, false, true, false, false, false, false, false, false, true, false, false, false
	};

	// drop lists: ordinary enemies drop herbs, fruits and wood that an accepted quest asks for;
	// bosses drop the item of the accepted main quest
	public static final byte[][] dropItems = {
		{17, 28, 39}, {19, 30, 41}, {21, 32, 43}, {23, 34, 45}, {25, 36, 47}, {27, 38, 49}, {29, 40, 17}, {31, 42, 19},
		{33, 44, 21}, {35, 46, 23}, {37, 48, 25}, {39, 50, 27}, {41, 18, 29}, {43, 20, 31}, {45, 22, 33}, {47, 24, 35}
	};
	public static final byte[][] specialDropItems = new byte[16][];

	static {
		for (int t = 0; t < 16; t++)
			specialDropItems[t] = new byte[] {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
	}
}
