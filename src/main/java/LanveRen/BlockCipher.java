package LanveRen;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * A JDK cipher set up for one direction (CryptoUtil.createCipher). A call that is not final keeps
 * the cipher's state for the next call; a final call ends the message.
 */
public class BlockCipher
{
	private final Cipher cipher;

	BlockCipher(Cipher cipher)
	{
		this.cipher = cipher;
	}

	public byte[] encrypt(byte[] data, int offset, int length, boolean last)
		throws GeneralSecurityException
	{
		return run(data, offset, length, last);
	}

	public byte[] decrypt(byte[] data, int offset, int length, boolean last)
		throws GeneralSecurityException
	{
		return run(data, offset, length, last);
	}

	private byte[] run(byte[] data, int offset, int length, boolean last)
		throws GeneralSecurityException
	{
		byte[] result = last ? cipher.doFinal(data, offset, length) : cipher.update(data, offset, length);
		// update gives null when nothing comes out
		return result == null ? ByteArrays.EMPTY : result;
	}
}
