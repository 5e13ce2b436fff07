package unnamed;

/**
 * Battle constants: status durations (in units of 8 frames, indexed like the skills that cause
 * them: 2 slow, 3 stun, 6 burn, 7 poison, 9 freeze) and the damage multiplier per difficulty.
 */
public final class BattleConstants {

	public static final byte[] durations = {3, 3, 4, 3, 3, 3, 5, 6, 3, 3, 3};

	public static final int[] multipliers = {1, 1, 2, 2};
}
