package LanveRen;

/**
 * Raised when the API rejects the module or layout a request names.
 */
public class ModuleException extends CrmException
{
	public ModuleException(String message) {
		super("400", message);
	}
}
