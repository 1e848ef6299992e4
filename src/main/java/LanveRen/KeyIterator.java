/*
 * Gives hasNext and next over an Enumeration of keys, passing each call straight through to it.
 */
package LanveRen;

import java.util.Enumeration;

/**
 * Walks the keys of a table.
 */
public class KeyIterator
{
	private final Enumeration<?> keys;

	public KeyIterator(Enumeration<?> keys) {
		this.keys = keys;
	}

	public boolean hasNext() {
		return keys.hasMoreElements();
	}

	public Object next() {
		return keys.nextElement();
	}
}
