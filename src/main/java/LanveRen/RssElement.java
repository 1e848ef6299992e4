package LanveRen;

import java.util.Vector;

/**
 * An element of an RSS feed: a tag with its text and its child elements. clone() copies the
 * element with its list of children.
 */
public class RssElement extends Vector<Object>
{
	/** Set when the element changed since it was last written. */
	protected boolean changed;
	private final String tag;
	private String text;

	public RssElement(String tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	/** Sets the text of the child element with this tag, adding the child when there is none. */
	public void setProperty(String name, String value) {
		changed = true;
		for (Object child : this) {
			if (child instanceof RssElement && ((RssElement) child).tag.equals(name)) {
				((RssElement) child).text = value;
				return;
			}
		}
		add(new RssElement(name, value));
	}

	/** Writes the tag, its escaped text, the children (other objects as they are) and the trailer. */
	public void writeTo(StringBuffer str) {
		str.append('<').append(tag).append('>').append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		if (!isEmpty()) str.append("\r\n");
		for (Object child : this) {
			if (child instanceof RssElement) ((RssElement) child).writeTo(str);
			else str.append(child);
		}
		writeTrailer(str);
		str.append("</").append(tag).append(">\r\n");
		changed = false;
	}

	/** Writes what follows the children, before the closing tag; nothing for a plain element. */
	public void writeTrailer(StringBuffer str) {
	}
}
