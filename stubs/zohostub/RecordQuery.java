/*
 * Turns /search criteria into predicates with a recursive character scanner, group, and turns COQL
 * text into a Coql by splitting it into tokens and then descending through select, or, and, factor
 * and literal over a shared token cursor. Both paths end in cond, whose predicate reads a field
 * with get and judges it with test, and order builds a comparator from the same compare. Field
 * reads ignore key case and, for a dotted or slashed path, fetch the full record through join when
 * a lookup lacks the key. SEARCH_OPS pairs each criteria operator name with the COQL symbol that
 * test understands.
 */
package zohostub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the Zoho CRM REST API: parses the search criteria
 * ((Last_Name:equals:Smith)and(Company:starts_with:Ze)) and the COQL selects it answers, and tests,
 * compares and reads record fields for them; malformed text throws IllegalArgumentException. The
 * join function gives the full record behind a lookup id, so that "Owner.first_name" or
 * "Account_Name.Industry" reach past the lookup's {id, name}.
 */
final class RecordQuery {
	private static final String[] SEARCH_OPS = { "equals", "=", "not_equal", "!=", "greater_than", ">", "greater_equal", ">=",
			"less_than", "<", "less_equal", "<=", "in", "in", "not_in", "not in", "starts_with", "starts_with", "ends_with", "ends_with",
			"contains", "contains", "not_contains", "not_contains", "between", "between" };

	/** A parsed COQL select; columns lists every field named in where and order by, for the caller to check. */
	static final class Coql {
		final List<String> fields = new ArrayList<>(), columns = new ArrayList<>();
		final List<String[]> order = new ArrayList<>();
		String module;
		Predicate<Map<String, Object>> where = r -> true;
		int offset, limit = 200;
	}

	private final List<String> tokens = new ArrayList<>();
	private final Function<String, Map<String, Object>> join;
	private final Coql q = new Coql();
	private int p;

	private RecordQuery(Function<String, Map<String, Object>> join) {
		this.join = join;
	}

	/** Parses the criteria parameter of /search into a record filter. */
	static Predicate<Map<String, Object>> criteria(String text, Function<String, Map<String, Object>> join) {
		int[] pos = { 0 };
		String s = text.trim();
		Predicate<Map<String, Object>> f = group(s, pos, join);
		if (pos[0] != s.length()) throw new IllegalArgumentException("unexpected text after criteria");
		return f;
	}

	private static Predicate<Map<String, Object>> group(String s, int[] pos, Function<String, Map<String, Object>> join) {
		if (pos[0] >= s.length() || s.charAt(pos[0]++) != '(') throw new IllegalArgumentException("expected '(' at " + pos[0]);
		Predicate<Map<String, Object>> f;
		if (pos[0] < s.length() && s.charAt(pos[0]) == '(') {
			f = group(s, pos, join);
			for (String rest; (rest = s.substring(pos[0]).trim().toLowerCase()).matches("(?s)(and|or)\\s*\\(.*");) {
				boolean and = rest.startsWith("and");
				pos[0] = s.indexOf('(', pos[0]);
				f = and ? f.and(group(s, pos, join)) : f.or(group(s, pos, join));
			}
		} else {
			int st = pos[0];
			while (pos[0] < s.length() && s.charAt(pos[0]) != ')') pos[0] += s.charAt(pos[0]) == '\\' ? 2 : 1;
			String[] c = s.substring(st, Math.min(pos[0], s.length())).split(":", 3);
			if (c.length < 3) throw new IllegalArgumentException("a condition reads (field:operator:value)");
			int k = 0;
			while (k < SEARCH_OPS.length && !SEARCH_OPS[k].equalsIgnoreCase(c[1].trim())) k += 2;
			if (k >= SEARCH_OPS.length) throw new IllegalArgumentException("unknown operator " + c[1]);
			List<String> vals = new ArrayList<>();
			for (String v : c[2].split("(?<!\\\\),")) vals.add(v.replaceAll("\\\\(.)", "$1"));
			if (SEARCH_OPS[k].equals("between") && vals.size() != 2) throw new IllegalArgumentException("between takes two values");
			f = cond(c[0].trim(), SEARCH_OPS[k + 1], vals, join);
		}
		if (pos[0] >= s.length() || s.charAt(pos[0]++) != ')') throw new IllegalArgumentException("expected ')' at " + pos[0]);
		return f;
	}

	/** Parses "select a, b from M [where ...] [order by a desc, b] [limit [offset,] count] [offset n]". */
	static Coql coql(String text, Function<String, Map<String, Object>> join) {
		RecordQuery r = new RecordQuery(join);
		for (int i = 0; i < text.length();) {
			char c = text.charAt(i);
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'') { // a string token keeps its opening quote as a marker
				StringBuilder b = new StringBuilder("'");
				for (; j < text.length() && text.charAt(j) != '\''; j++) b.append(text.charAt(j) == '\\' ? text.charAt(++j) : text.charAt(j));
				if (j++ >= text.length()) throw new IllegalArgumentException("unterminated string");
				r.tokens.add(b.toString());
				i = j;
				continue;
			}
			if ("=!<>".indexOf(c) >= 0 && j < text.length() && "=>".indexOf(text.charAt(j)) >= 0) j++;
			else if ("(),=!<>".indexOf(c) < 0)
				while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=!<>'".indexOf(text.charAt(j)) < 0) j++;
			r.tokens.add(text.substring(i, j));
			i = j;
		}
		r.select();
		return r.q;
	}

	private String peek() {
		return p < tokens.size() ? tokens.get(p) : "";
	}

	private String next() {
		if (p >= tokens.size()) throw new IllegalArgumentException("unexpected end of query");
		return tokens.get(p++);
	}

	private boolean accept(String word) {
		boolean ok = peek().equalsIgnoreCase(word);
		if (ok) p++;
		return ok;
	}

	private void expect(String word) {
		if (!accept(word)) throw new IllegalArgumentException("expected '" + word + "' near '" + peek() + "'");
	}

	private void select() {
		expect("select");
		while (!peek().equalsIgnoreCase("from"))
			if (!next().equals(",")) q.fields.add(tokens.get(p - 1));
		expect("from");
		q.module = next();
		if (accept("where")) q.where = or();
		if (accept("order")) {
			expect("by");
			do {
				String f = next();
				q.order.add(new String[] { f, peek().matches("(?i)asc|desc") ? next().toLowerCase() : "asc" });
				q.columns.add(f);
			} while (accept(","));
		}
		if (accept("limit")) {
			q.limit = Integer.parseInt(next());
			if (accept(",")) {
				q.offset = q.limit;
				q.limit = Integer.parseInt(next());
			}
		}
		if (accept("offset")) q.offset = Integer.parseInt(next());
		if (p < tokens.size()) throw new IllegalArgumentException("unexpected '" + peek() + "'");
	}

	private Predicate<Map<String, Object>> or() {
		Predicate<Map<String, Object>> f = and();
		while (accept("or")) f = f.or(and());
		return f;
	}

	private Predicate<Map<String, Object>> and() {
		Predicate<Map<String, Object>> f = factor();
		while (accept("and")) f = f.and(factor());
		return f;
	}

	private Predicate<Map<String, Object>> factor() {
		if (accept("(")) {
			Predicate<Map<String, Object>> f = or();
			expect(")");
			return f;
		}
		String field = next(), op;
		List<String> vals = new ArrayList<>();
		q.columns.add(field);
		if (accept("is")) {
			op = accept("not") ? "is not null" : "is null";
			expect("null");
		} else if (accept("between")) {
			op = "between";
			vals.add(literal());
			expect("and");
			vals.add(literal());
		} else {
			boolean not = accept("not");
			if (accept("like")) {
				op = not ? "not like" : "like";
				vals.add(literal());
			} else if (accept("in")) {
				op = not ? "not in" : "in";
				expect("(");
				do vals.add(literal()); while (accept(","));
				expect(")");
			} else {
				op = next();
				if (not || !Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=").contains(op)) throw new IllegalArgumentException("unknown operator '" + op + "'");
				op = op.equals("<>") ? "!=" : op;
				vals.add(literal());
			}
		}
		return cond(field, op, vals, join);
	}

	private String literal() {
		String t = next();
		if (t.startsWith("'")) return t.substring(1);
		if (t.equalsIgnoreCase("null")) return null;
		if (t.matches("(?i)true|false|-?[0-9.]+")) return t;
		throw new IllegalArgumentException("expected a value near '" + t + "'");
	}

	// ---------------------------------------------------------------- evaluation

	static Predicate<Map<String, Object>> cond(String field, String op, List<String> vals, Function<String, Map<String, Object>> join) {
		return r -> test(get(r, field, join), op, vals);
	}

	static boolean test(Object v, String op, List<String> vals) {
		String x = vals == null || vals.isEmpty() || vals.get(0) == null ? null : vals.get(0).toLowerCase(), t = v == null ? null : text(v).toLowerCase();
		switch (op) {
		case "=": case "in": return vals.stream().anyMatch(y -> same(v, y));
		case "!=": case "not in": return vals.stream().noneMatch(y -> same(v, y));
		case "is null": return empty(v);
		case "is not null": return !empty(v);
		case "like": return t != null && like(t, x);
		case "not like": return t == null || !like(t, x);
		case "starts_with": return t != null && t.startsWith(x);
		case "ends_with": return t != null && t.endsWith(x);
		case "contains": return t != null && t.contains(x);
		case "not_contains": return t == null || !t.contains(x);
		case "between": return !empty(v) && compare(v, vals.get(0)) >= 0 && compare(v, vals.get(1)) <= 0;
		default:
			int c = empty(v) || x == null ? 0 : compare(v, vals.get(0));
			return !empty(v) && x != null && (op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0);
		}
	}

	/** Equality as the API applies it: lookups match their id or name, lists any element, text ignores case. */
	private static boolean same(Object v, String x) {
		if (v == null || x == null) return v == x;
		if (v instanceof Map) return x.equals(String.valueOf(((Map<?, ?>) v).get("id"))) || x.equalsIgnoreCase(text(v));
		if (v instanceof List) return ((List<?>) v).stream().anyMatch(e -> same(e, x));
		return compare(v, x) == 0;
	}

	static boolean empty(Object v) {
		return v == null || "".equals(v) || v instanceof List && ((List<?>) v).isEmpty();
	}

	private static boolean like(String text, String pattern) {
		String[] parts = pattern.split("%", -1);
		for (int i = 0; i < parts.length; i++) parts[i] = Pattern.quote(parts[i]);
		return Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(text).matches();
	}

	/** The text of a value: a lookup's name, a list's elements joined by commas. */
	static String text(Object v) {
		if (v instanceof Map) return String.valueOf(((Map<?, ?>) v).get("name"));
		if (v instanceof List) {
			List<String> l = new ArrayList<>();
			for (Object e : (List<?>) v) l.add(text(e));
			return String.join(",", l);
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	/** Compares numerically when both sides are numbers, else as text ignoring case; null sorts first. */
	static int compare(Object a, Object b) {
		if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
		String x = text(a), y = text(b);
		if (x.matches("-?\\d+(\\.\\d+)?") && y.matches("-?\\d+(\\.\\d+)?")) return new BigDecimal(x).compareTo(new BigDecimal(y));
		return x.compareToIgnoreCase(y);
	}

	/** Sorts rows by {field, "asc"|"desc"} pairs. */
	static Comparator<Map<String, Object>> order(List<String[]> by, Function<String, Map<String, Object>> join) {
		Comparator<Map<String, Object>> c = (a, b) -> 0;
		for (String[] o : by) {
			Comparator<Map<String, Object>> k = (a, b) -> compare(get(a, o[0], join), get(b, o[0], join));
			c = c.thenComparing(o[1].equals("desc") ? k.reversed() : k);
		}
		return c;
	}

	/** Reads a field ignoring case; "Owner.first_name" or "Owner/id" reach into lookups, through join when the lookup lacks the key. */
	static Object get(Map<String, ?> rec, String path, Function<String, Map<String, Object>> join) {
		Object v = rec;
		for (String part : path.split("[./]")) {
			if (!(v instanceof Map)) return null;
			Map<?, ?> m = (Map<?, ?>) v;
			v = field(m, part);
			Map<String, Object> full = v != null || m == rec || m.get("id") == null || join == null ? null : join.apply(String.valueOf(m.get("id")));
			if (full != null) v = field(full, part);
		}
		return v;
	}

	private static Object field(Map<?, ?> m, String name) {
		for (Map.Entry<?, ?> e : m.entrySet())
			if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) return e.getValue();
		return null;
	}
}
