package LanveRen;

/**
 * A column paired with its value, or its values for IN.
 */
public class ColumnValue
{
	public FieldInfo field;
	public String value;
	public String[] values;
	private Object typeName;

	public FieldInfo getField() {
		return field;
	}

	public void setField(FieldInfo field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public String[] getValues() {
		return values;
	}

	public void setTypeName(Object typeName) {
		this.typeName = typeName;
	}
}
