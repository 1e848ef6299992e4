package LanveRen;

import java.util.Arrays;

/**
 * Byte helpers.
 */
public class ByteUtil
{
	/** A copy of length bytes from offset. */
	public static byte[] slice(byte[] data, int offset, int length)
	{
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/** The low bytes of value as 2*bytes upper-case hex digits, zero-padded. */
	public static String toHex(long value, int bytes) {
		String hex = "0".repeat(2 * bytes) + Long.toHexString(value).toUpperCase();
		return hex.substring(hex.length() - 2 * bytes);
	}
}
