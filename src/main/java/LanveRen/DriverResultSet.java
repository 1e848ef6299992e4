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
	public boolean absolute(int row) throws SQLException { throw unsupported(); }
	public void afterLast() throws SQLException { throw unsupported(); }
	public void beforeFirst() throws SQLException { throw unsupported(); }
	public void cancelRowUpdates() throws SQLException { throw unsupported(); }
	public void deleteRow() throws SQLException { throw unsupported(); }
	public boolean first() throws SQLException { throw unsupported(); }
	public Array getArray(int columnIndex) throws SQLException { throw unsupported(); }
	public Array getArray(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw unsupported(); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Blob getBlob(String columnLabel) throws SQLException { throw unsupported(); }
	public Blob getBlob(int columnIndex) throws SQLException { throw unsupported(); }
	public byte[] getBytes(String columnLabel) throws SQLException { throw unsupported(); }
	public byte[] getBytes(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public Clob getClob(int columnIndex) throws SQLException { throw unsupported(); }
	public Clob getClob(String columnLabel) throws SQLException { throw unsupported(); }
	public String getCursorName() throws SQLException { throw unsupported(); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { throw unsupported(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { throw unsupported(); }
	public NClob getNClob(int columnIndex) throws SQLException { throw unsupported(); }
	public NClob getNClob(String columnLabel) throws SQLException { throw unsupported(); }
	public String getNString(String columnLabel) throws SQLException { throw unsupported(); }
	public String getNString(int columnIndex) throws SQLException { throw unsupported(); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { throw unsupported(); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { throw unsupported(); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { throw unsupported(); }
	public Ref getRef(String columnLabel) throws SQLException { throw unsupported(); }
	public Ref getRef(int columnIndex) throws SQLException { throw unsupported(); }
	public RowId getRowId(String columnLabel) throws SQLException { throw unsupported(); }
	public RowId getRowId(int columnIndex) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { throw unsupported(); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { throw unsupported(); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { throw unsupported(); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { throw unsupported(); }
	public URL getURL(int columnIndex) throws SQLException { throw unsupported(); }
	public URL getURL(String columnLabel) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw unsupported(); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { throw unsupported(); }
	public void insertRow() throws SQLException { throw unsupported(); }
	public boolean isLast() throws SQLException { throw unsupported(); }
	public boolean last() throws SQLException { throw unsupported(); }
	public void moveToCurrentRow() throws SQLException { throw unsupported(); }
	public void moveToInsertRow() throws SQLException { throw unsupported(); }
	public boolean previous() throws SQLException { throw unsupported(); }
	public void refreshRow() throws SQLException { throw unsupported(); }
	public boolean relative(int rows) throws SQLException { throw unsupported(); }
	public boolean rowDeleted() throws SQLException { throw unsupported(); }
	public boolean rowInserted() throws SQLException { throw unsupported(); }
	public boolean rowUpdated() throws SQLException { throw unsupported(); }
	public void updateArray(int columnIndex, Array x) throws SQLException { throw unsupported(); }
	public void updateArray(String columnLabel, Array x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw unsupported(); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { throw unsupported(); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw unsupported(); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw unsupported(); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw unsupported(); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw unsupported(); }
	public void updateByte(String columnLabel, byte x) throws SQLException { throw unsupported(); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw unsupported(); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw unsupported(); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateDate(String columnLabel, Date x) throws SQLException { throw unsupported(); }
	public void updateDate(int columnIndex, Date x) throws SQLException { throw unsupported(); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw unsupported(); }
	public void updateDouble(String columnLabel, double x) throws SQLException { throw unsupported(); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw unsupported(); }
	public void updateFloat(String columnLabel, float x) throws SQLException { throw unsupported(); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw unsupported(); }
	public void updateInt(String columnLabel, int x) throws SQLException { throw unsupported(); }
	public void updateLong(String columnLabel, long x) throws SQLException { throw unsupported(); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw unsupported(); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw unsupported(); }
	public void updateNString(String columnLabel, String nString) throws SQLException { throw unsupported(); }
	public void updateNString(int columnIndex, String nString) throws SQLException { throw unsupported(); }
	public void updateNull(int columnIndex) throws SQLException { throw unsupported(); }
	public void updateNull(String columnLabel) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x) throws SQLException { throw unsupported(); }
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw unsupported(); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { throw unsupported(); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { throw unsupported(); }
	public void updateRow() throws SQLException { throw unsupported(); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { throw unsupported(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { throw unsupported(); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw unsupported(); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw unsupported(); }
	public void updateShort(String columnLabel, short x) throws SQLException { throw unsupported(); }
	public void updateString(String columnLabel, String x) throws SQLException { throw unsupported(); }
	public void updateString(int columnIndex, String x) throws SQLException { throw unsupported(); }
	public void updateTime(int columnIndex, Time x) throws SQLException { throw unsupported(); }
	public void updateTime(String columnLabel, Time x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw unsupported(); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw unsupported(); }
}
