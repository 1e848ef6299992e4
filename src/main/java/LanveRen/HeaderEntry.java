package LanveRen;

/**
 * One HTTP header: a name and its value.
 */
class HeaderEntry
{
	private final String name;
	private String value;

	HeaderEntry(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName() {  return name;  }
	public String getValue() {  return value;  }

	/** Adds text to the value as a folded line, as a CRLF and a space before it. */
	public void appendValue(String more)
	{
		value += "\r\n " + more;
	}

	/** Header names ignore case. */
	public boolean matches(String other)
	{
		return name.equalsIgnoreCase(other);
	}
}
