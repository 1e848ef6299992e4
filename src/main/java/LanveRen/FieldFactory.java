package LanveRen;

import java.sql.JDBCType;

/**
 * Makes result fields.
 */
final class FieldFactory
{
	/**
	 * A field of that name, type and size holding value, with the value it was made from as its
	 * OriginalValue, at the position of source.
	 */
	static FieldInfo create(String name, int type, int size, String originalValue, String value, FieldInfo source) {
		ConfigBag properties = new ConfigBag();
		properties.put("ColumnName", name);
		properties.put("DataTypeName", JDBCType.valueOf(type).getName().toLowerCase());
		properties.put("ColumnSize", String.valueOf(size));
		properties.put("Value", value);
		properties.put("OriginalValue", originalValue);
		return new FieldInfo(properties, source == null ? 0 : source.getIndex());
	}

	/** A field of that name at that position. */
	static FieldInfo named(String name, int index) {
		ConfigBag properties = new ConfigBag();
		properties.put("ColumnName", name);
		return new FieldInfo(properties, index);
	}
}
