package LanveRen;

/**
 * An error reported by the driver, with the code it was raised under.
 */
public class CrmException extends Exception
{
	private final String code;

	public CrmException(String code, String message) {
		super(message);
		this.code = code;
	}

	public CrmException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
