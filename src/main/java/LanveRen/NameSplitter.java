package LanveRen;

/**
 * Splits "name=text" settings.
 */
public class NameSplitter
{
	/** Puts the part before the first '=' in name and the rest (empty without one) in text, trimmed when asked. */
	public static void split(String source, ByteBuilder name, ByteBuilder text, boolean trim) {
		int at = source.indexOf('=');
		String first = at < 0 ? source : source.substring(0, at), rest = at < 0 ? "" : source.substring(at + 1);
		name.setValue(trim ? first.trim() : first);
		text.setValue(trim ? rest.trim() : rest);
	}
}
