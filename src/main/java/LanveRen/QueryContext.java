package LanveRen;

/**
 * The columns a query has resolved, each at its position.
 */
class QueryContext
{
	private final FieldInfo[] columns;

	QueryContext(FieldInfo... columns) {
		this.columns = columns;
	}

	/** The resolved column the node names (ignoring case), or null. */
	FieldInfo getFieldInfo(RecordNode node) {
		for (FieldInfo column : columns) {
			if (column.getName().equalsIgnoreCase(node.getColumn().getName())) return column;
		}
		return null;
	}
}
