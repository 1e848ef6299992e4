package LanveRen;

import java.util.Arrays;

/**
 * Makes alike items one instance: the first item the map records of a kind (same column, value
 * and alias) replaces every later item alike to it, so the parts of a query share their items.
 */
final class Replacer
{
	/**
	 * The recorded item alike to this one, or the item itself, now recorded, when it is the
	 * first. parent is the node holding the item, null for a query's own items.
	 */
	static NodeItem replace(NodeItem item, Object parent, ReplacementMap map) {
		Object value = item.getNode() == null ? null : item.getNode().getObject();
		Object alias = item.isEmpty() ? null : item.getExpression().getObject();
		NodeItem first = map.putIfAbsent(Arrays.asList(item.getClass(), item.getName().toLowerCase(), value, alias), item);
		return first == null ? item : first;
	}
}
