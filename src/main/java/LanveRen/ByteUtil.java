package LanveRen;

/**
 * Byte helpers.
 */
public class ByteUtil
{
	/** The low bytes of value as 2*bytes upper-case hex digits, zero-padded. */
	public static String toHex(long value, int bytes) {
		String hex = "0".repeat(2 * bytes) + Long.toHexString(value).toUpperCase();
		return hex.substring(hex.length() - 2 * bytes);
	}
}
