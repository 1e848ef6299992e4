package LanveRen;

import java.sql.Types;

/**
 * The metadata of one column: ColumnName, DataTypeName, ColumnSize, IsKey, IsReadOnly,
 * Description and the other: properties the ops read (other:apiname, other:filtername, ...).
 * A result field also carries its ColumnAlias and Value.
 */
public class FieldInfo
{
	private final ConfigBag properties;
	private final int index;

	public FieldInfo(ConfigBag properties, int index) {
		this.properties = properties;
		this.index = index;
	}

	public String getName() {
		return properties.get("ColumnName");
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	/** The position of the column in its table. */
	public int getIndex() {
		return index;
	}

	public boolean isHidden() {
		return StringUtils.toBoolean(getProperty("other:hidden"), false);
	}

	/** The java.sql.Types code of the column's data type; an unknown type is VARCHAR. */
	public int getType() {
		return typeOf(getProperty("DataTypeName"));
	}

	public static int typeOf(String dataType) {
		switch (StringUtils.valueOrDefault(dataType, "string").toLowerCase()) {
			case "int": case "integer": return Types.INTEGER;
			case "long": case "bigint": return Types.BIGINT;
			case "double": case "float": return Types.DOUBLE;
			case "decimal": return Types.DECIMAL;
			case "boolean": case "bool": return Types.BOOLEAN;
			case "date": return Types.DATE;
			case "datetime": case "timestamp": return Types.TIMESTAMP;
			case "time": return Types.TIME;
			default: return Types.VARCHAR;
		}
	}

	/** The alias a result field is shown under, or null. */
	public String getAlias() {
		return getProperty("ColumnAlias");
	}

	/** The value a result field holds. */
	public String getValue() {
		return getProperty("Value");
	}

	/** The ColumnSize; 0 when it is not given or not a number. */
	public int getSize() {
		try {
			return StringUtils.toInt(getProperty("ColumnSize"), 0);
		} catch (WrappedException ex) {
			return 0;
		}
	}
}
