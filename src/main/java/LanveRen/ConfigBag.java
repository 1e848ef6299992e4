package LanveRen;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A bag of named text values: keys ignore case, and a key may hold several values in order.
 * put replaces the values of a key and add appends one.
 */
public class ConfigBag extends CaseInsensitiveMultiMap
{
	public String get(String key) {
		return getAt(key, 0);
	}

	public String getAt(String key, int index) {
		Vector values = getValues(key);
		return values == null || index >= values.size() ? null : (String) values.elementAt(index);
	}

	public int count(String key) {
		Vector values = getValues(key);
		return values == null ? 0 : values.size();
	}

	public void put(String key, String value) {
		remove(key);
		add(key, value);
	}

	public void add(String key, String value) {
		super.put(key, value);
	}

	public void remove(String key) {
		Vector values = getValues(key);
		if (values != null) values.clear();
	}

	/** The keys that hold at least one value, in the order they were first added. */
	public String[] keys() {
		ArrayList<String> result = new ArrayList<>();
		for (Object key : getKeys()) {
			if (count((String) key) > 0) result.add((String) key);
		}
		return result.toArray(new String[0]);
	}

	/** The keys matching a pattern in which * stands for any text. */
	public String[] findKeys(String pattern) {
		String regex = "(?i)" + ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
		ArrayList<String> result = new ArrayList<>();
		for (String key : keys()) {
			if (key.matches(regex)) result.add(key);
		}
		return result.toArray(new String[0]);
	}
}
