package unnamed;

/**
 * LEVEL_NAMES is indexed by difficulty 0..3, the same index the score multiplier uses.
 */
public class Difficulty {
	/** Difficulty's level names. */
	public final static String LEVEL_NAMES[] = { "easy", "normal", "hard", "expert" };
}
