package LanveRen;

import java.util.List;
import java.util.function.Function;

/**
 * What the normalization rules know besides the query: the columns of a table, which the caller
 * supplies.
 */
public class VisitContext
{
	private final Function<String, List<String>> columnSource;

	/** columnSource gives a table's column names in table order, or null for a table it does not know. */
	public VisitContext(Function<String, List<String>> columnSource) {
		this.columnSource = columnSource;
	}

	/** The column names of the table; empty when they are not known. */
	public List<String> getColumns(String table) {
		List<String> columns = columnSource == null ? null : columnSource.apply(table);
		return columns == null ? List.of() : columns;
	}
}
