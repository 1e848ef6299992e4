/*
 * Maps lower-cased keys to lists of string values and records each key once, in first-insertion
 * order. Because both put and getValues lower-case the key, "Host" and "host" share one list.
 * getKeys returns the live vector itself.
 */
package LanveRen;

import java.util.Hashtable;
import java.util.Vector;

public class CaseInsensitiveMultiMap
{
	private Vector keys = new Vector();
	private Hashtable valuesByKey = new Hashtable();
	
	public void clear()
	{
		valuesByKey.clear();
		keys.setSize(0);
	}
	
	public void put(String key, String value)
	{
		key = key.toLowerCase();
		Vector values = this.getValues(key);
		if (values == null)
		{
			values = new Vector();
			this.valuesByKey.put(key, values);
			this.keys.add(key);
		}
		
		values.add(value);
	}
	
	public Vector getKeys()
	{
		return this.keys;
	}
	
	public Vector getValues(String key)
	{
		key = key.toLowerCase();
		return (Vector)this.valuesByKey.get(key);
	}
	
	@Override
	public String toString()
	{
		StringBuffer val = new StringBuffer();
		String key;
		// This walks the hashtable rather than keys, so the line order can differ from insertion
		// order.
		KeyIterator keyIterator = MapUtil.keys(this.valuesByKey);
		while (keyIterator.hasNext())
		{
			key = (String)keyIterator.next();
			Vector values = this.getValues(key);
			for (int j = 0; j < values.size(); ++j)
			{
				String value = (String)values.elementAt(j);
				val.append(key+": "+value+"\r\n"); //No I18N
			}
		}
		
		return val.toString();
	}
}
