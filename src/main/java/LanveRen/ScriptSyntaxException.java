package LanveRen;

/**
 * A script element that cannot be compiled: a misplaced element, an unknown attribute or a bad value.
 */
public class ScriptSyntaxException extends CrmException
{
	public ScriptSyntaxException(String elementName, String message, ScriptElement element) {
		super("500", message);
	}
}
