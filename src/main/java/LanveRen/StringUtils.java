package LanveRen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the driver. Every method accepts null where a caller may pass one.
 */
public class StringUtils
{

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean contains(String s, String part, boolean ignoreCase) {
		if (s == null || part == null) return false;
		return ignoreCase ? s.toLowerCase().contains(part.toLowerCase()) : s.contains(part);
	}

	public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
		return s != null && prefix != null && s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		return s != null && suffix != null && s.length() >= suffix.length()
				&& s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	public static boolean arrayContains(String[] items, String s, boolean ignoreCase) {
		if (items == null) return false;
		for (String item : items) {
			if (ignoreCase ? equalsIgnoreCase(item, s) : isEqual(item, s)) return true;
		}
		return false;
	}

	/** Returns the default when the value is null or empty. */
	public static String valueOrDefault(String value, String def) {
		return isEmpty(value) ? def : value;
	}

	public static String replace(String s, String from, String to) {
		return s == null ? null : s.replace(from, to);
	}

	/** Replaces every occurrence of from, ignoring case. */
	public static String replaceText(String s, String from, String to) {
		if (s == null) return null;
		return s.replaceAll("(?i)" + Pattern.quote(from), Matcher.quoteReplacement(to));
	}

	/** Splits on a literal separator, keeping empty pieces; null gives no pieces. */
	public static String[] split(String s, String separator) {
		return s == null ? new String[0] : s.split(Pattern.quote(separator), -1);
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String toText(Object o) {
		return String.valueOf(o);
	}

	/** Replaces {0}, {1}, ... with the arguments, leaving any other text, quotes included, as it is. */
	public static String format(String pattern, String... args) {
		String result = pattern;
		for (int i = 0; args != null && i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	/** "yes", "true", "on" and non-zero numbers are true; null or empty text gives the default. */
	public static boolean toBoolean(String s, boolean def) {
		if (isEmpty(s)) return def;
		s = s.trim().toLowerCase();
		if (s.equals("true") || s.equals("yes") || s.equals("on")) return true;
		if (s.equals("false") || s.equals("no") || s.equals("off")) return false;
		try {
			return Double.parseDouble(s) != 0;
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	/** Null or empty text gives the default; text that is not a whole number is rejected. */
	public static int toInt(String s, int def) throws WrappedException {
		if (isEmpty(s)) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			throw new WrappedException(ex);
		}
	}

	/** Keeps only the letters, digits and underscores of a display name. */
	public static String toSimpleName(String s) {
		return s == null ? null : s.replaceAll("[^A-Za-z0-9_]", "");
	}

	public static String toKey(String s) {
		return s == null ? "" : s.trim().toLowerCase();
	}

	public static String urlEncode(Object o) {
		return URLEncoder.encode(String.valueOf(o), StandardCharsets.UTF_8);
	}

	public static String getMessage(Exception ex) {
		return ex.getMessage() != null ? ex.getMessage() : ex.toString();
	}

	/** Unwraps a reflective or wrapped cause so that the real error is reported. */
	public static Exception toError(Exception ex) {
		Throwable cause = ex.getCause();
		return (ex instanceof java.lang.reflect.InvocationTargetException && cause instanceof Exception) ? (Exception) cause : ex;
	}

	/** Copies every key of source into target; an existing key of target is kept unless overwrite is set. */
	public static void copyEntries(ConfigBag source, ConfigBag target, boolean overwrite) {
		if (source == null) return;
		for (String key : source.keys()) {
			if (!overwrite && target.count(key) > 0) continue;
			target.remove(key);
			for (int i = 0; i < source.count(key); i++) target.add(key, source.getAt(key, i));
		}
	}

	/**
	 * Records where an error body keeps its message and code, and the message of a rate-limited
	 * call, for HttpCall to read when a request fails.
	 */
	public static void setErrorPaths(ConfigBag settings, String[] messagePaths, String[] codePaths,
			String[] altMessagePaths, String[] rateLimitMessage, Object a, Object b, Object c, String format) {
		settings.put("errorformat", format);
		settings.put("errormessagepath", messagePaths[0]);
		settings.put("errorcodepath", codePaths[0]);
		settings.put("erroraltmessagepath", altMessagePaths[0]);
		settings.put("ratelimitmessage", rateLimitMessage[0]);
	}

	public static byte[] readAll(InputStream in) throws CrmException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (IOException ex) {
			throw new WrappedException(ex);
		}
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).isFile();
	}

	/** The content of the named file, or the value itself when it names no file. */
	public static String readCertificate(String value, boolean binary) {
		try {
			return fileExists(value) ? new String(Files.readAllBytes(new File(value).toPath()), StandardCharsets.ISO_8859_1) : value;
		} catch (IOException ex) {
			return value;
		}
	}
}
