/*
 * Builds a KeyIterator from a Hashtable's keys enumeration.
 */
package LanveRen;

import java.util.Hashtable;

/**
 * Map helpers.
 */
public class MapUtil
{
	public static KeyIterator keys(Hashtable<?, ?> table) {
		return new KeyIterator(table.keys());
	}
}
