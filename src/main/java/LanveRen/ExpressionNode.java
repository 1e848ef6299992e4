package LanveRen;

/**
 * A node of an expression tree: its value is computed from the current row, and it gives a
 * field, named by its label, for its place in a result.
 */
public abstract class ExpressionNode extends TypedNode
{
	private final String label;

	protected ExpressionNode(String label) {
		this.label = label;
	}

	/** The value of this expression for the row. */
	public SortKey evaluate(RowContext row) throws Exception {
		return compute(row);
	}

	protected abstract SortKey compute(RowContext row) throws Exception;

	/** The value before any conversion this expression applies; by default the value. */
	public SortKey evaluateRaw(RowContext row) throws Exception {
		return evaluate(row);
	}

	/** The field this expression gives for the positions start to end. */
	public FieldInfo getField(int start, int end) {
		return findField(start, end);
	}

	protected FieldInfo findField(int start, int end) {
		return defaultField(start);
	}

	/** A field named by the label, at that position. */
	protected FieldInfo defaultField(int index) {
		return FieldFactory.named(label, index);
	}

	public boolean isAscending() {
		return true;
	}

	public String getLabel() {
		return label;
	}

	public void prepare(SortContext context) throws Exception {
	}

	/** Whether the value is the same for every row. */
	public boolean isConstant() {
		return false;
	}
}
