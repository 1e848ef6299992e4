package LanveRen;

/**
 * The tag names one script element is known by, with and without the script prefixes.
 */
public class TagNames
{
	private final String[] names;

	public TagNames(String... names) {
		this.names = names;
	}

	/** The name the element was written with, or the element's own name when none of these matches. */
	public String resolve(ScriptElement element) {
		for (String name : names) {
			if (name.equals(element.getName())) return name;
		}
		return element.getName();
	}
}
