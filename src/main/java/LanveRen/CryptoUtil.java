package LanveRen;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher set-up and byte helpers of the cipher streams.
 */
public class CryptoUtil
{
	/** The algorithm id of AES: 128-bit blocks, a key of 16, 24 or 32 bytes. */
	public static final int AES = 1;

	public static int getBlockBits(int algo)
	{
		if (algo != AES)
		{
			throw new CryptoException(130, "Unknown cipher algorithm: " + algo);
		}
		return 128;
	}

	/**
	 * A cipher of algo over key and iv. Mode 4 is CFB with 8-bit feedback, so every byte comes out
	 * at once and lengths are kept; padding 1 is none. These are the only ones used.
	 */
	public static BlockCipher createCipher(int algo, byte[] key, byte[] iv, boolean decrypt, int mode, int padding)
		throws GeneralSecurityException
	{
		getBlockBits(algo);
		if (mode != 4 || padding != 1)
		{
			throw new CryptoException(130, "Unsupported cipher mode or padding.");
		}
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
				new IvParameterSpec(iv));
		return new BlockCipher(cipher);
	}

	/** Appends count secure random bytes. */
	public static void fillRandom(ByteBuilder buffer, int count)
	{
		byte[] bytes = new byte[count];
		new RandomSource().fillRandomBytes(bytes);
		buffer.append(bytes);
	}

	public static int min(int a, int b)
	{
		return Math.min(a, b);
	}

	/** Copies length bytes; source and target may overlap. */
	public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length)
	{
		System.arraycopy(source, sourceOffset, target, targetOffset, length);
	}

	public static String getErrorMessage(int code)
	{
		switch (code)
		{
			case 113: return "No result data is available.";
			case 123: return "The data could not be processed.";
			case 130: return "The data could not be encrypted or decrypted: the key or the data is invalid.";
			default: return "Crypto error " + code + ".";
		}
	}

	/** Appends the first length bytes as hex. */
	public static void dumpBytes(byte[] data, int length, ByteBuilder text)
	{
		for (int i = 0; i < length; i++)
		{
			text.append(String.format("%02X", data[i] & 0xFF));
		}
	}
}
