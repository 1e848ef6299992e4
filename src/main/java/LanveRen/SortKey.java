package LanveRen;

/**
 * A SQL value: text, a number, a boolean or NULL.
 */
public class SortKey
{
	protected final Object value;

	public SortKey(Object value) {
		this.value = value;
	}

	public Object getObject() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public String asString(String def) {
		return value == null ? def : String.valueOf(value);
	}
}
