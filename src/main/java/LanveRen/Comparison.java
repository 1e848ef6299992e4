package LanveRen;

/**
 * Orders two values: null first, numbers by size, anything else by its text ignoring case.
 */
final class Comparison
{
	static int compare(Object a, Object b) {
		if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
		if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}
}
