package LanveRen;

/**
 * An unchecked error of the crypto, encoding and document code, with its numeric code.
 */
public class CryptoException extends ErrorCodeException
{
	public CryptoException(Throwable cause, int errorCode, String text) {
		super(cause, errorCode, text);
	}

	public CryptoException(int errorCode, String text) {
		super(errorCode, text);
	}
}
