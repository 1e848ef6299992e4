package LanveRen;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.*;
import java.util.Calendar;
import java.util.Map;

/**
 * The rows of a command, read forward only; values are typed by their column's metadata.
 */
public class DriverResultSet implements ResultSet
{
	private final StatementCommand command;
	private final DriverConnection connection;
	private final RecordCursor cursor;
	private Statement statement;
	private int maxRows;
	private boolean closed;
	private boolean wasNull;

	public DriverResultSet(StatementCommand command, DriverConnection connection) throws SQLException {
		this.command = command;
		this.connection = connection;
		this.cursor = command.getCursor();
	}

	void setStatement(Statement statement, int maxRows) {
		this.statement = statement;
		this.maxRows = maxRows;
	}

	static SQLFeatureNotSupportedException unsupported() {
		return new SQLFeatureNotSupportedException("This operation is not supported.");
	}

	private String value(int column) throws SQLException {
		if (closed) throw new SQLException("The result set is closed.");
		if (cursor.getRow() < 1 || cursor.getRow() > cursor.getRows().size()) throw new SQLException("The result set has no current row.");
		if (column < 1 || column > cursor.getMeta().columns.length) throw new SQLException("Column index " + column + " is out of range.");
		String v = cursor.getValue(column - 1);
		wasNull = v == null;
		return v;
	}

	private BigDecimal number(int column) throws SQLException {
		String v = value(column);
		if (v == null || v.isEmpty()) return null;
		try {
			return new BigDecimal(v.trim());
		} catch (NumberFormatException ex) {
			throw new SQLException("The value '" + v + "' is not a number.");
		}
	}

	private DateParser date(int column) throws SQLException {
		String v = value(column);
		try {
			return v == null || v.isEmpty() ? null : DateParser.parse(v);
		} catch (CrmException ex) {
			throw new SQLException(ex.getMessage());
		}
	}

	public boolean next() throws SQLException {
		if (closed) throw new SQLException("The result set is closed.");
		return (maxRows <= 0 || cursor.getRow() < maxRows) && cursor.next();
	}

	public String getString(int column) throws SQLException {
		return value(column);
	}

	public boolean getBoolean(int column) throws SQLException {
		return StringUtils.toBoolean(value(column), false);
	}

	public int getInt(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.longValue();
	}

	public short getShort(int column) throws SQLException {
		return (short) getInt(column);
	}

	public byte getByte(int column) throws SQLException {
		return (byte) getInt(column);
	}

	public double getDouble(int column) throws SQLException {
		BigDecimal n = number(column);
		return n == null ? 0 : n.doubleValue();
	}

	public float getFloat(int column) throws SQLException {
		return (float) getDouble(column);
	}

	public BigDecimal getBigDecimal(int column) throws SQLException {
		return number(column);
	}

	public Timestamp getTimestamp(int column) throws SQLException {
		DateParser d = date(column);
		return d == null ? null : new Timestamp(d.getSeconds() * 1000);
	}

	public Date getDate(int column) throws SQLException {
		DateParser d = date(column);
		return d == null ? null : Date.valueOf(d.formatDate("yyyy-MM-dd"));
	}

	public Time getTime(int column) throws SQLException {
		DateParser d = date(column);
		return d == null ? null : Time.valueOf(d.formatDate("HH:mm:ss"));
	}

	/** The value as its column's type: Integer, Long, Double, BigDecimal, Boolean, Date, Timestamp or String. */
	public Object getObject(int column) throws SQLException {
		if (value(column) == null) return null;
		switch (cursor.getMeta().columns[column - 1].getType()) {
			case Types.INTEGER: return getInt(column);
			case Types.BIGINT: return getLong(column);
			case Types.DOUBLE: return getDouble(column);
			case Types.DECIMAL: return getBigDecimal(column);
			case Types.BOOLEAN: return getBoolean(column);
			case Types.DATE: return getDate(column);
			case Types.TIMESTAMP: return getTimestamp(column);
			default: return getString(column);
		}
	}

	public int findColumn(String label) throws SQLException {
		FieldInfo[] columns = cursor.getMeta().columns;
		for (int i = 0; i < columns.length; i++) {
			if (label.equalsIgnoreCase(StringUtils.valueOrDefault(columns[i].getProperty("ColumnAlias"), columns[i].getName()))) return i + 1;
		}
		int index = cursor.indexOf(label);
		if (index < 0) throw new SQLException("Column " + label + " was not found.");
		return index + 1;
	}

	public String getString(String label) throws SQLException { return getString(findColumn(label)); }
	public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
	public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
	public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
	public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
	public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
	public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
	public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
	public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
	public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
	public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
	public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
	public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return new ColumnMetaData(cursor.getMeta().columns, connection);
	}

	public void close() throws SQLException {
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public int getRow() throws SQLException {
		return cursor.getRow() > cursor.getRows().size() ? 0 : cursor.getRow();
	}

	public boolean isBeforeFirst() throws SQLException {
		return cursor.getRow() == 0 && !cursor.getRows().isEmpty();
	}

	public boolean isAfterLast() throws SQLException {
		return cursor.getRow() > cursor.getRows().size() && !cursor.getRows().isEmpty();
	}

	public boolean isFirst() throws SQLException {
		return cursor.getRow() == 1 && !cursor.getRows().isEmpty();
	}

	public int getType() throws SQLException {
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return HOLD_CURSORS_OVER_COMMIT;
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public void setFetchDirection(int direction) throws SQLException {
		if (direction != FETCH_FORWARD) throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		return 0;
	}

	public void setFetchSize(int rows) throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// JDBC methods the driver has no use for
	public boolean absolute(int p0) throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public Array getArray(int p0) throws SQLException { throw unsupported(); }
	public Array getArray(String p0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String p0) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int p0) throws SQLException { throw unsupported(); }
	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException { throw unsupported(); }
	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String p0) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int p0) throws SQLException { throw unsupported(); }
	public Blob getBlob(String p0) throws SQLException { throw unsupported(); }
	public Blob getBlob(int p0) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String p0) throws SQLException { throw unsupported(); }
	public byte[] getBytes(int p0) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int p0) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String p0) throws SQLException { throw unsupported(); }
	public Clob getClob(int p0) throws SQLException { throw unsupported(); }
	public Clob getClob(String p0) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Date getDate(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Date getDate(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int p0) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String p0) throws SQLException { throw unsupported(); }
	public NClob getNClob(int p0) throws SQLException { throw unsupported(); }
	public NClob getNClob(String p0) throws SQLException { throw unsupported(); }
	public String getNString(String p0) throws SQLException { throw unsupported(); }
	public String getNString(int p0) throws SQLException { throw unsupported(); }
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { throw unsupported(); }
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { throw unsupported(); }
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { throw unsupported(); }
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { throw unsupported(); }
	public Ref getRef(String p0) throws SQLException { throw unsupported(); }
	public Ref getRef(int p0) throws SQLException { throw unsupported(); }
	public RowId getRowId(String p0) throws SQLException { throw unsupported(); }
	public RowId getRowId(int p0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String p0) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int p0) throws SQLException { throw unsupported(); }
	public Time getTime(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Time getTime(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { throw unsupported(); }
	public java.net.URL getURL(int p0) throws SQLException { throw unsupported(); }
	public java.net.URL getURL(String p0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int p0) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String p0) throws SQLException { throw unsupported(); }
	public void insertRow() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public boolean previous() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public boolean relative(int p0) throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public void updateArray(int p0, Array p1) throws SQLException { throw unsupported(); }
	public void updateArray(String p0, Array p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, InputStream p1) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, Blob p1) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, Blob p1) throws SQLException { throw unsupported(); }
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { throw unsupported(); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { throw unsupported(); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { throw unsupported(); }
	public void updateByte(int p0, byte p1) throws SQLException { throw unsupported(); }
	public void updateByte(String p0, byte p1) throws SQLException { throw unsupported(); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { throw unsupported(); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Clob p1) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Clob p1) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateClob(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateClob(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateDate(String p0, Date p1) throws SQLException { throw unsupported(); }
	public void updateDate(int p0, Date p1) throws SQLException { throw unsupported(); }
	public void updateDouble(int p0, double p1) throws SQLException { throw unsupported(); }
	public void updateDouble(String p0, double p1) throws SQLException { throw unsupported(); }
	public void updateFloat(int p0, float p1) throws SQLException { throw unsupported(); }
	public void updateFloat(String p0, float p1) throws SQLException { throw unsupported(); }
	public void updateInt(int p0, int p1) throws SQLException { throw unsupported(); }
	public void updateInt(String p0, int p1) throws SQLException { throw unsupported(); }
	public void updateLong(String p0, long p1) throws SQLException { throw unsupported(); }
	public void updateLong(int p0, long p1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, Reader p1) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, NClob p1) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, NClob p1) throws SQLException { throw unsupported(); }
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException { throw unsupported(); }
	public void updateNString(String p0, String p1) throws SQLException { throw unsupported(); }
	public void updateNString(int p0, String p1) throws SQLException { throw unsupported(); }
	public void updateNull(int p0) throws SQLException { throw unsupported(); }
	public void updateNull(String p0) throws SQLException { throw unsupported(); }
	public void updateObject(int p0, Object p1) throws SQLException { throw unsupported(); }
	public void updateObject(String p0, Object p1) throws SQLException { throw unsupported(); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { throw unsupported(); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { throw unsupported(); }
	public void updateRef(int p0, Ref p1) throws SQLException { throw unsupported(); }
	public void updateRef(String p0, Ref p1) throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void updateRowId(int p0, RowId p1) throws SQLException { throw unsupported(); }
	public void updateRowId(String p0, RowId p1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { throw unsupported(); }
	public void updateShort(int p0, short p1) throws SQLException { throw unsupported(); }
	public void updateShort(String p0, short p1) throws SQLException { throw unsupported(); }
	public void updateString(String p0, String p1) throws SQLException { throw unsupported(); }
	public void updateString(int p0, String p1) throws SQLException { throw unsupported(); }
	public void updateTime(int p0, Time p1) throws SQLException { throw unsupported(); }
	public void updateTime(String p0, Time p1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { throw unsupported(); }
}
