/*
 * Opens a CRM connection by building the query engine through the ConnectionInfo constructors,
 * checking that the configured schema version has a sys_connect script, and running that script
 * once, so setup failures surface from the constructor as SQLException. Statements are
 * ZohoCRMStatement objects bound to this connection, and metadata objects are bound to it too.
 * Open state is one closed flag, which only createStatement and getMetaData check. There are no
 * transactions: auto-commit stays on, commit and rollback do nothing, and isolation is
 * TRANSACTION_NONE. Many other JDBC features throw the unsupported error from DriverResultSet.
 */
package LanveRen;

import cdata.jdbc.zohocrm.ZohoCRMStatement;
import java.sql.*;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection to Zoho CRM: its properties, the engine that runs its statements, and the
 * JDBC surface. There are no transactions: every statement takes effect at once.
 */
public class DriverConnection extends DataConnection implements Connection
{
	/**
	 * Set by close and never cleared; once it is set, only createStatement and getMetaData refuse
	 * to work, and other methods keep answering.
	 */
	private boolean closed;

	/** Opens the connection and tests it (Sys_Connect): a missing token or an unreachable API fails here. */
	public DriverConnection(ConfigBag properties) throws SQLException {
		super(properties);
		try {
			// If the schema registry for the engine's version lacks sys_connect.rsd, the
			// connection fails with code 300 before the connect test runs.
			String version = getQueryEngine().getVersion();
			if (!SchemaRegistry.forVersion(version).hasSchema("sys_connect.rsd")) throw new CrmException("300", "The Schema " + version + " is not supported: use v2, v2.1 or v4.");
			// Running the connect script with an empty input bag is the live test; its result is
			// ignored and only a thrown error matters.
			getQueryEngine().list("sys_connect.rsd", new ConfigBag());
		} catch (CrmException ex) {
			// Engine errors become SQLException through toSQLException, so callers see the
			// driver's code.
			throw toSQLException(ex);
		}
	}

	static SQLException toSQLException(CrmException ex) {
		// The CrmException code becomes the SQLState and the original is kept as the cause; for
		// example, code 300 becomes SQLState "300".
		return new SQLException(ex.getMessage(), ex.getCode(), ex);
	}

	private void checkOpen() throws SQLException {
		if (closed) throw new SQLException("The connection is closed.");
	}

	/** The result set of a procedure; the public driver's connection gives its own kind. */
	protected ResultSet procedureResultSet(StatementCommand command) throws SQLException {
		return new DriverResultSet(command, this);
	}

	public Statement createStatement() throws SQLException {
		// Defaults to forward-only, read-only cursors, the only type and concurrency that the
		// three-argument overload accepts.
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT);
	}

	public Statement createStatement(int type, int concurrency) throws SQLException {
		return createStatement(type, concurrency, ResultSet.HOLD_CURSORS_OVER_COMMIT);
	}

	public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
		checkOpen();
		// Scrollable or updatable result sets are refused; holdability is passed through
		// unchecked.
		if (type != ResultSet.TYPE_FORWARD_ONLY || concurrency != ResultSet.CONCUR_READ_ONLY) throw DriverResultSet.unsupported();
		return new ZohoCRMStatement(this, type, concurrency, holdability);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return new DriverMetaData(this);
	}

	public void close() throws SQLException {
		// Only sets the flag; no engine state is touched, and a second call does no harm.
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isValid(int timeout) throws SQLException {
		// The timeout is ignored and nothing is sent; a connection counts as valid until it is
		// closed.
		return !closed;
	}

	public boolean getAutoCommit() throws SQLException {
		return true;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Turning auto-commit off is rejected; setting it to true is accepted and changes nothing.
		if (!autoCommit) throw DriverResultSet.unsupported();
	}

	/**
	 * Commit and rollback succeed silently, so code written for transactions runs, but nothing is
	 * ever undone.
	 */
	public void commit() throws SQLException {
	}

	public void rollback() throws SQLException {
	}

	public boolean isReadOnly() throws SQLException {
		return false;
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
	}

	/**
	 * The catalog cannot be switched; the call is ignored.
	 */
	public void setCatalog(String catalog) throws SQLException {
	}

	public String getSchema() throws SQLException {
		// Reads the Schema connection property, which is null when unset; setSchema does not
		// change it.
		return getSchemaName();
	}

	public void setSchema(String schema) throws SQLException {
	}

	public int getTransactionIsolation() throws SQLException {
		return TRANSACTION_NONE;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		// Only TRANSACTION_NONE is accepted, which matches getTransactionIsolation.
		if (level != TRANSACTION_NONE) throw DriverResultSet.unsupported();
	}

	public int getHoldability() throws SQLException {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public void setHoldability(int holdability) throws SQLException {
	}

	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		// A fresh empty map on each call; setTypeMap is refused, so the map is always empty.
		return new java.util.HashMap<>();
	}

	public Properties getClientInfo() throws SQLException {
		return new Properties();
	}

	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only to a type this object already is, because there is no inner object to
		// return.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("Not a wrapper of " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	// JDBC methods the driver has no use for
	public void abort(Executor executor) throws SQLException { throw DriverResultSet.unsupported(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw DriverResultSet.unsupported(); }
	public Blob createBlob() throws SQLException { throw DriverResultSet.unsupported(); }
	public Clob createClob() throws SQLException { throw DriverResultSet.unsupported(); }
	public NClob createNClob() throws SQLException { throw DriverResultSet.unsupported(); }
	public SQLXML createSQLXML() throws SQLException { throw DriverResultSet.unsupported(); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw DriverResultSet.unsupported(); }
	public CallableStatement prepareCall(String sql) throws SQLException { throw DriverResultSet.unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw DriverResultSet.unsupported(); }
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException { throw DriverResultSet.unsupported(); }
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException { throw DriverResultSet.unsupported(); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { throw DriverResultSet.unsupported(); }
	public void rollback(Savepoint savepoint) throws SQLException { throw DriverResultSet.unsupported(); }
	/**
	 * The client info setters throw SQLClientInfoException, as the interface declares, instead of
	 * the generic unsupported error.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException("Client info is not supported.", null); }
	public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException("Client info is not supported.", null); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw DriverResultSet.unsupported(); }
	public Savepoint setSavepoint() throws SQLException { throw DriverResultSet.unsupported(); }
	public Savepoint setSavepoint(String name) throws SQLException { throw DriverResultSet.unsupported(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw DriverResultSet.unsupported(); }
}
