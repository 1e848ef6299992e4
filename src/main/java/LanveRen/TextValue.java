package LanveRen;

/**
 * A text, with the length of a known prefix it starts with (0 when none).
 */
class TextValue
{
	private String text;
	private int prefixLength;

	public String get()
	{
		return text;
	}

	/** Replaces the text; the new text has no prefix until one is set. */
	public void set(String text)
	{
		this.text = text;
		prefixLength = 0;
	}

	public boolean startsWith(String prefix)
	{
		return text != null && text.startsWith(prefix);
	}

	public void setPrefixLength(int length)
	{
		prefixLength = length;
	}
}
