package LanveRen;

/**
 * Checks made on a script element before it is compiled.
 */
public class ElementChecks
{
	/** Rejects a missing parent: the element must stand within another element. */
	public static void check(ScriptElement parent) throws ScriptSyntaxException {
		if (parent == null) throw new ScriptSyntaxException("", "The element must be within another element.", null);
	}
}
