package LanveRen;

/**
 * A column reference of a query, qualifier.column, with the value it holds. A locked node holds a
 * fixed value and orders by it. quantity counts the query levels the reference reaches across;
 * sortIndex is its position in the sort, -1 while it has none.
 */
class RecordNode extends SortKey
{
	private final FieldInfo column;
	private final String qualifier;
	private final boolean locked;
	private int quantity;
	private int sortIndex = -1;

	RecordNode(FieldInfo column, String qualifier, Object value, boolean locked) {
		super(value);
		this.column = column;
		this.qualifier = qualifier;
		this.locked = locked;
	}

	/** A copy whose quantity and sort index change apart from this node's. */
	RecordNode copy() {
		RecordNode copy = new RecordNode(column, qualifier, value, locked);
		copy.quantity = quantity;
		copy.sortIndex = sortIndex;
		return copy;
	}

	FieldInfo getColumn() {
		return column;
	}

	/** The table name or alias the column is qualified with, or null. */
	String getQualifier() {
		return qualifier;
	}

	boolean isLocked() {
		return locked;
	}

	int getQuantity() {
		return quantity;
	}

	void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	int getSortIndex() {
		return sortIndex;
	}

	void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	/** The order of this node's value against another value, as Comparison orders them. */
	int compareWith(SortKey other, SortContext context) {
		return Comparison.compare(value, other.getObject());
	}
}
