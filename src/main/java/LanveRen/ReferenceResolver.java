package LanveRen;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the [name] references of a value from the references resolved so far.
 */
final class ReferenceResolver
{
	private static final Pattern REFERENCE = Pattern.compile("\\[([^\\[\\]]*)\\]");

	/**
	 * Each [name] whose key, the request's path then [name as a key], is in refs becomes the value
	 * stored there; any other stays. The result is expanded again, up to depth times in all, or
	 * until nothing changes when all is set.
	 */
	static String expand(Map<?, ?> refs, SqlRequest request, String value, int depth, boolean all) {
		for (int pass = 0; value != null && (all || pass < depth); pass++) {
			Matcher m = REFERENCE.matcher(value);
			StringBuilder sb = new StringBuilder();
			while (m.find()) {
				Object found = refs.get(request.getPath() + "[" + StringUtils.toKey(m.group(1)) + "]");
				m.appendReplacement(sb, Matcher.quoteReplacement(found == null ? m.group() : found.toString()));
			}
			String expanded = m.appendTail(sb).toString();
			if (expanded.equals(value)) break;
			value = expanded;
		}
		return value;
	}
}
