package LanveRen;

/**
 * A statement that leaves the running handlers (rsb:break, rsb:continue). The element that handles
 * it catches it; one that escapes every such element is an error with the statement's usage message.
 */
public class ScriptStatementException extends CrmException
{
	public ScriptStatementException(String statement, String usage, ScriptElement element) {
		super("500", usage);
	}
}
