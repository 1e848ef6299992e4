/*
 * Parses JSON with one shared index that value, string, skip and next advance, recursing into
 * objects and arrays; write turns the same maps, lists and scalars back into text.
 */
package zohostub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the Zoho CRM REST API: a compact JSON reader and writer for its bodies.
 * Objects become LinkedHashMaps, arrays ArrayLists, numbers Long or BigDecimal.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses JSON text; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json j = new Json(text);
		Object v = j.value();
		if (j.skip() < text.length()) throw j.error("unexpected text");
		return v;
	}

	private Object value() {
		if (skip() >= s.length()) throw error("unexpected end");
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			if (next('}')) return m;
			do {
				if (skip() >= s.length() || s.charAt(i) != '"') throw error("expected a key");
				String k = string();
				if (!next(':')) throw error("expected ':'");
				m.put(k, value());
			} while (next(','));
			if (!next('}')) throw error("expected '}'");
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			if (next(']')) return l;
			do l.add(value()); while (next(','));
			if (!next(']')) throw error("expected ']'");
			return l;
		}
		if (c == '"') return string();
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		if (st == i) throw error("unexpected '" + c + "'");
		String n = s.substring(st, i);
		return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : new BigDecimal(n);
	}

	private String string() {
		StringBuilder b = new StringBuilder();
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				i++;
				return b.toString();
			}
			if (c != '\\') b.append(c);
			else if ((c = s.charAt(++i)) == 'u') {
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
		}
		throw error("unterminated string");
	}

	private int skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	private boolean next(char c) {
		if (skip() < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException(what + " at " + i);
	}

	/** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			b.append(map ? '{' : '[');
			String sep = "";
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				b.append(sep);
				sep = ",";
				if (map) {
					write(b, String.valueOf(((Map.Entry<?, ?>) e).getKey()));
					b.append(':');
					e = ((Map.Entry<?, ?>) e).getValue();
				}
				write(b, e);
			}
			b.append(map ? '}' : ']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray())
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			b.append('"');
		} else b.append(o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o));
	}
}
