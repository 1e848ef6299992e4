package LanveRen;

/**
 * A statement parsed from SQL text: its operation, and its parts. An EXEC names the procedure as
 * its table and gives the inputs as its items.
 */
public class ParsedQuery
{
	private final SqlOperation operation;
	private final ExtendedCriteria statement;

	public ParsedQuery(SqlOperation operation, ExtendedCriteria statement) {
		this.operation = operation;
		this.statement = statement;
	}

	public SqlOperation getOperation() {
		return operation;
	}

	public ExtendedCriteria getStatement() {
		return statement;
	}

	public boolean isEmpty() {
		return statement == null;
	}
}
