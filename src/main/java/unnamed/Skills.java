package unnamed;

/**
 * The 11 treasures ("b\u1ea3o b\u1ed1i"), indexed by skill id: the player casts them and the companion
 * (CompanionUnit) plays them out. Skills 2, 3, 6, 7 and 9 put a status on what they hit (slow,
 * stun, burn, poison, freeze).
 */
public final class Skills {

	public static final String[] skillNames = {
		"Qu\u1ea1t th\u1ea7n", "Chu\u00f4ng v\u00e0ng", "L\u01b0\u1edbi t\u01a1", "B\u00f9a \u0111\u1ecbnh th\u00e2n", "Ki\u1ebfm bay", "Cung th\u1ea7n",
		"H\u1ed3 l\u00f4 l\u1eeda", "B\u00ecnh \u0111\u1ed9c", "Tr\u1ed1ng tr\u1eadn", "Ng\u1ecdc b\u0103ng", "G\u1eady nh\u01b0 \u00fd"
	};

	public static final String[] skillDescs = {
		"Th\u1ed5i bay k\u1ebb \u0111\u1ecbch ph\u00eda tr\u01b0\u1edbc.",
		"Che ch\u1eafn, gi\u1ea3m s\u00e1t th\u01b0\u01a1ng nh\u1eadn v\u00e0o.",
		"Tr\u00f3i k\u1ebb \u0111\u1ecbch, l\u00e0m ch\u1eadm b\u01b0\u1edbc \u0111i.",
		"\u0110\u1ecbnh th\u00e2n k\u1ebb \u0111\u1ecbch trong ch\u1ed1c l\u00e1t.",
		"Phi ki\u1ebfm ch\u00e9m k\u1ebb \u0111\u1ecbch g\u1ea7n nh\u1ea5t.",
		"B\u1eafn t\u00ean v\u00e0o k\u1ebb \u0111\u1ecbch xa nh\u1ea5t.",
		"Phun l\u1eeda thi\u00eau \u0111\u1ed1t k\u1ebb \u0111\u1ecbch.",
		"R\u1eafc \u0111\u1ed9c l\u00ean k\u1ebb \u0111\u1ecbch xung quanh.",
		"Ti\u1ebfng tr\u1ed1ng l\u00e0m k\u1ebb \u0111\u1ecbch cho\u00e1ng v\u00e1ng.",
		"\u0110\u00f3ng b\u0103ng k\u1ebb \u0111\u1ecbch ph\u00eda tr\u01b0\u1edbc.",
		"G\u1eady th\u1ea7n qu\u00e9t s\u1ea1ch m\u1ecdi k\u1ebb \u0111\u1ecbch."
	};

	// remaining cooldown in ticks; 0 = ready
	public static final int[] cooldowns = new int[11];
	// cooldown in units of 8 ticks
	public static final byte[] cooldownBase = {4, 6, 5, 6, 5, 5, 8, 8, 10, 10, 15};
	// > 0: the companion stays engaged for energy * 8 ticks; < 0: one use
	public static final byte[] energy = {-1, 6, -1, -1, 5, 5, -1, -1, -1, -1, -1};
	// 0 stays with the player, 1 and 4 and 5 act on the spot, 2 and 3 seek the nearest enemy
	public static final byte[] kinds = {1, 0, 1, 1, 2, 3, 1, 4, 5, 1, 5};
	public static final int[] frameBase = {71, 78, 85, 92, 99, 106, 113, 120, 127, 134, 141};
	// the steps on which the skill hits
	public static final byte[][] hitSteps = {
		{3}, {2}, {3}, {3}, {2, 4}, {4}, {2, 4}, {3, 5}, {4}, {3}, {2, 4}
	};
	// steps before the skill ends; skill s draws frames frameBase[s] .. frameBase[s] + 6
	public static final byte[] duration = {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
	public static final int[] spawnX = {10, 0, 10, 10, 0, 0, 10, 0, 0, 10, 0};
	public static final int[] spawnY = {-30, -40, -30, -30, -30, -30, -30, -40, -50, -30, -60};
	public static final int[] hitW = {60, 40, 60, 50, 40, 40, 70, 80, 100, 60, 120};
	public static final int[] hitH = {40, 60, 40, 40, 40, 40, 40, 80, 100, 40, 120};
	public static final int[] costs = {5, 8, 6, 8, 10, 10, 12, 12, 15, 15, 25};
	// may be cast while another cast is still playing (1 and 10 do not end the cast themselves)
	public static final boolean[] cancelable = {false, true, false, false, false, false, false, false, false, false, true};

	public static void clear() {
		for (int i = 0; i < cooldowns.length; i++)
			cooldowns[i] = 0;
	}
}
