package LanveRen;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * One command a statement runs: its SQL text (a query, a write or an EXEC of a procedure), the
 * streams attached to it, and, once run, the cursor of its rows.
 */
public class StatementCommand
{
	private final DriverConnection connection;
	private final String sql;
	private final Hashtable<String, Object> attachments = new Hashtable<>();
	private RecordCursor cursor;

	public StatementCommand(DriverConnection connection, String sql) {
		this.connection = connection;
		this.sql = sql;
	}

	/** A command whose rows are already known, such as a metadata listing. */
	public StatementCommand(DriverConnection connection, RecordCursor cursor) {
		this(connection, (String) null);
		this.cursor = cursor;
	}

	public void execute() throws SQLException {
		try {
			cursor = connection.getQueryEngine().execute(sql, attachments);
		} catch (CrmException ex) {
			throw DriverConnection.toSQLException(ex);
		}
	}

	/** The streams a procedure reads or writes, by "stream:" and the input's name. */
	public Hashtable<String, Object> getAttachments() {
		return attachments;
	}

	public boolean isProcedure() {
		return sql != null && sql.trim().matches("(?is)EXEC(UTE)?\\s.*");
	}

	public RecordCursor getCursor() {
		return cursor;
	}

	public DriverConnection getConnection() {
		return connection;
	}
}
