package LanveRen;

import java.util.regex.Pattern;

/**
 * Glob matching: * stands for any text, ? for any one character, all else for itself.
 */
public class WildcardMatcher
{
	/** Whether the whole text matches the glob; a null text matches nothing. */
	public static boolean matches(String text, String glob) {
		if (text == null) return false;
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}
}
