package LanveRen;

/**
 * Carries an exception of another kind as a driver error with the same message.
 */
public class WrappedException extends CrmException
{
	public WrappedException(Exception cause) {
		super(cause instanceof CrmException ? ((CrmException) cause).getCode() : "500", StringUtils.getMessage(cause), cause);
	}
}
