package LanveRen;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteUtil
{
	/** A copy of length bytes from offset. */
	public static byte[] slice(byte[] data, int offset, int length)
	{
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
