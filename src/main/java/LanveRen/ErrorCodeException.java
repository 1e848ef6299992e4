package LanveRen;

/**
 * This class is a specialized runtime exception representing an error
 * code.
 * <p>
 * It extends the base exception class to encapsulate both the human-readable
 * error message and the numeric error code identifying the error condition.
 * </p>
 * 
 */
public class ErrorCodeException
		extends RuntimeException {
	// Holds the numeric error code
	private int errorCode = 0;

	/**
	 * Returns the message of the given exception.
	 * 
	 */
	public static String messageOf(Throwable t) {

		// t must not be null; a null message is returned as null.
		return t.getMessage();
	}

	/**
	 * Creates a new instance as a wrapper for the given cause.
	 * 
	 */
	public ErrorCodeException(Throwable cause, int errorCode, String text) {

		// cause may be null, as the two shorter constructors pass it.
		super(text, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Creates a new instance using the passed text string.
	 * 
	 */
	public ErrorCodeException(int errorCode, String text) {

		this(null, errorCode, text);
	}

	/**
	 * Creates a new instance using the passed text string.
	 * 
	 */
	public ErrorCodeException(String text) {

		// The error code is 0 when none is given.
		this(0, text);
	}

	/**
	 * Returns the error code associated with this exception.
	 * 
	 */
	public int getErrorCode() {

		return this.errorCode;
	}
	
}
