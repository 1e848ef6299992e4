package LanveRen;

import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Writes a JSON document from values put at paths such as "/json/data[0]/Owner/id": "json" is
 * the root, name[n] is the n-th item of the array name, and a name alone is an object member.
 * "/json[0]/x" makes the root itself an array. The document is a PathNode tree.
 */
public class JsonBuilder
{
	private PathNode root;
	private final IdentityHashMap<PathNode, Integer> types = new IdentityHashMap<>();
	private final IdentityHashMap<PathNode, Boolean> arrayItems = new IdentityHashMap<>();
	private boolean rootArray;

	public JsonBuilder() {
		clear();
	}

	public void clear() {
		root = new PathNode(null, "json", 0);
		types.clear();
		arrayItems.clear();
		rootArray = false;
	}

	/** Puts a value at the path, written as the ValueType given (STRING, NUMBER, BOOLEAN, JSON or ARRAY for raw JSON text). */
	public void put(String path, String value, int type) {
		PathNode node = locate(path);
		node.setValue(value == null ? "" : value);
		types.put(node, value == null ? ValueType.NULL : type);
	}

	/** Puts a text value at the path. */
	public void putText(String path, String value) {
		put(path, value, ValueType.STRING);
	}

	private PathNode locate(String path) {
		StringTokenizer tokens = new StringTokenizer(path, "/");
		String first = tokens.nextToken();
		PathNode node = root;
		if (first.contains("[")) {
			rootArray = true;
			node = child(root, "item" + first.substring(first.indexOf('[')));
		}
		while (tokens.hasMoreTokens()) node = child(node, tokens.nextToken());
		return node;
	}

	/** The child that a step names, made when missing: name[n] is the n-th child of that name. */
	private PathNode child(PathNode parent, String step) {
		PathNode found = parent.selectByStep(new PathStep(step));
		if (found != null && found.getParent() == parent) return found;
		int bracket = step.indexOf('[');
		String name = bracket < 0 ? step : step.substring(0, bracket);
		PathNode node = null;
		int wanted = bracket < 0 ? 0 : Integer.parseInt(step.substring(bracket + 1, step.indexOf(']')));
		for (int i = bracket < 0 ? 0 : count(parent, name); i <= wanted; i++) {
			node = new PathNode(parent, name, 0);
			parent.addChild(node);
			if (bracket >= 0) arrayItems.put(node, true);
		}
		return node;
	}

	private static int count(PathNode parent, String name) {
		int n = 0;
		for (Object c : parent.getChildren()) {
			if (((PathNode) c).matchesName(name)) n++;
		}
		return n;
	}

	/** The JSON text; empty when nothing was put. */
	@Override
	public String toString() {
		if (root.getChildCount() == 0) return "";
		StringBuilder sb = new StringBuilder();
		if (rootArray) writeArray(sb, root, "item");
		else write(sb, root);
		return sb.toString();
	}

	private void write(StringBuilder sb, PathNode node) {
		if (node.getChildCount() == 0) {
			writeValue(sb, node);
			return;
		}
		Hashtable<String, Boolean> done = new Hashtable<>();
		sb.append('{');
		for (Object c : node.getChildren()) {
			String name = ((PathNode) c).getName();
			if (done.put(name.toLowerCase(), true) != null) continue;
			if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
			quote(sb, name);
			sb.append(':');
			PathNode first = node.selectByStep(new PathStep(name));
			if (arrayItems.containsKey(first)) writeArray(sb, node, name);
			else write(sb, first);
		}
		sb.append('}');
	}

	private void writeArray(StringBuilder sb, PathNode parent, String name) {
		sb.append('[');
		for (int i = 0; ; i++) {
			PathNode item = parent.selectByStep(new PathStep(name + "[" + i + "]"));
			if (item == null) break;
			if (i > 0) sb.append(',');
			write(sb, item);
		}
		sb.append(']');
	}

	private void writeValue(StringBuilder sb, PathNode node) {
		Integer type = types.get(node);
		String value = node.getValue();
		if (type == null || type == ValueType.STRING || type == ValueType.DEFAULT) {
			quote(sb, value);
		} else if (type == ValueType.NULL || value.isEmpty()) {
			sb.append("null");
		} else if (type == ValueType.BOOLEAN) {
			sb.append(StringUtils.toBoolean(value, false));
		} else {
			sb.append(value);
		}
	}

	static void quote(StringBuilder sb, String text) {
		sb.append('"');
		for (char ch : text.toCharArray()) {
			switch (ch) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
					else sb.append(ch);
			}
		}
		sb.append('"');
	}
}
