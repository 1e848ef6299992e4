package LanveRen;

/**
 * Shared sort keys.
 */
public final class SortKeys
{
	/** SQL NULL. */
	public static final SortKey NULL_KEY = new SortKey(null);
}
