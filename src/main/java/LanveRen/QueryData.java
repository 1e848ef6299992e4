package LanveRen;

/**
 * The rows a query gives: its columns, and for each row a value at each column's index.
 */
public class QueryData
{
	private final FieldInfo[] columns;
	private final Object[][] rows;

	public QueryData(FieldInfo[] columns, Object[][] rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public FieldInfo[] getColumns() {
		return columns;
	}

	/** The number of rows. */
	public int getKeyLength() {
		return rows.length;
	}

	public boolean hasData() {
		return rows.length > 0;
	}

	public Object getValue(int row, int column) {
		return rows[row][column];
	}
}
