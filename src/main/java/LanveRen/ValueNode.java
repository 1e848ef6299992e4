package LanveRen;

/**
 * A literal of a statement. isDefault marks a value the statement did not give.
 */
public class ValueNode extends SortKey
{
	private final boolean isDefault;

	public ValueNode(Object value, boolean isDefault) {
		super(value);
		this.isDefault = isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public SortKey getValue() {
		return this;
	}

	public ValueType getValueType() {
		return ValueType.of(value);
	}
}
