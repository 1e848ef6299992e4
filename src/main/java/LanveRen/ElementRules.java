package LanveRen;

import java.util.Set;

/**
 * Where script elements may stand.
 */
public class ElementRules
{
	/** The kinds of element a case may be within. */
	public static final Set<String> ALLOWED_PARENTS = Set.of("select");
}
