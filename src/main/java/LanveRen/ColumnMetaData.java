/*
 * Implements JDBC result set metadata over an array of field descriptions and the connection they
 * came from. Every per-column method goes through the 1-based index check and then reads the
 * field's type or one of its named properties. Types are mapped to names and Java classes, with
 * VARCHAR and String as the fallback. Schema and catalog come from the connection, and the table
 * name is always empty.
 */
package LanveRen;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The columns of a result set, from the column metadata of the table or procedure.
 */
public class ColumnMetaData implements ResultSetMetaData
{
	private final FieldInfo[] columns;
	private final DriverConnection connection;

	public ColumnMetaData(FieldInfo[] columns, DriverConnection connection) {
		this.columns = columns;
		this.connection = connection;
	}

	/**
	 * Column numbers are 1-based, so column 1 reads columns[0]; 0 or anything past the count
	 * throws SQLException.
	 */
	private FieldInfo column(int column) throws SQLException {
		if (column < 1 || column > columns.length) throw new SQLException("Column index " + column + " is out of range.");
		return columns[column - 1];
	}

	public int getColumnCount() throws SQLException {
		return columns.length;
	}

	public String getColumnName(int column) throws SQLException {
		return column(column).getName();
	}

	public String getColumnLabel(int column) throws SQLException {
		// Uses the ColumnAlias property through StringUtils.valueOrDefault, falling back to the
		// column name.
		return StringUtils.valueOrDefault(column(column).getProperty("ColumnAlias"), getColumnName(column));
	}

	public int getColumnType(int column) throws SQLException {
		return column(column).getType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		return typeName(getColumnType(column));
	}

	/**
	 * Any type not listed, such as Types.SMALLINT, is reported as VARCHAR.
	 */
	static String typeName(int type) {
		switch (type) {
			case Types.INTEGER: return "INTEGER";
			case Types.BIGINT: return "BIGINT";
			case Types.DOUBLE: return "DOUBLE";
			case Types.DECIMAL: return "DECIMAL";
			case Types.BOOLEAN: return "BOOLEAN";
			case Types.DATE: return "DATE";
			case Types.TIME: return "TIME";
			case Types.TIMESTAMP: return "TIMESTAMP";
			default: return "VARCHAR";
		}
	}

	/**
	 * Types without a case, TIME among them, give String.
	 */
	public String getColumnClassName(int column) throws SQLException {
		switch (getColumnType(column)) {
			case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.DOUBLE: return Double.class.getName();
			case Types.DECIMAL: return java.math.BigDecimal.class.getName();
			case Types.BOOLEAN: return Boolean.class.getName();
			case Types.DATE: return java.sql.Date.class.getName();
			case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
			default: return String.class.getName();
		}
	}

	public int getPrecision(int column) throws SQLException {
		FieldInfo f = column(column);
		try {
			// NumericPrecision is tried first and ColumnSize second; a CrmException from the
			// conversion gives 0 instead of failing the call.
			return StringUtils.toInt(StringUtils.valueOrDefault(f.getProperty("NumericPrecision"), f.getProperty("ColumnSize")), 0);
		} catch (CrmException ex) {
			return 0;
		}
	}

	public int getScale(int column) throws SQLException {
		try {
			return StringUtils.toInt(column(column).getProperty("NumericScale"), 0);
		} catch (CrmException ex) {
			return 0;
		}
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		int size = getPrecision(column);
		// A precision of 0, including the 0 returned on a failed read, becomes 255; a precision of
		// 10 stays 10.
		return size > 0 ? size : 255;
	}

	public boolean isReadOnly(int column) throws SQLException {
		return StringUtils.toBoolean(column(column).getProperty("IsReadOnly"), false);
	}

	public boolean isWritable(int column) throws SQLException {
		return !isReadOnly(column);
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		return false;
	}

	public int isNullable(int column) throws SQLException {
		// Only columns whose IsKey property is true are reported as non-nullable.
		return StringUtils.toBoolean(column(column).getProperty("IsKey"), false) ? columnNoNulls : columnNullable;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		return false;
	}

	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	public boolean isCurrency(int column) throws SQLException {
		return false;
	}

	public boolean isSigned(int column) throws SQLException {
		int type = getColumnType(column);
		// Only the four numeric types count as signed; DATE or BOOLEAN, for example, give false.
		return type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.DECIMAL;
	}

	public String getSchemaName(int column) throws SQLException {
		return connection.getSchemaName();
	}

	public String getCatalogName(int column) throws SQLException {
		return connection.getCatalog();
	}

	public String getTableName(int column) throws SQLException {
		return "";
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object already is, such as ResultSetMetaData itself; any
		// other type throws.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
