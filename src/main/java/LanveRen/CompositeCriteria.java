package LanveRen;

/**
 * Two criteria joined by AND or OR.
 */
public class CompositeCriteria extends Criteria
{
	private final Criteria left;
	private final LogicalOperator operator;
	private final Criteria right;

	public CompositeCriteria(Criteria left, LogicalOperator operator, Criteria right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria getLeft() {
		return left;
	}

	public Criteria getRight() {
		return right;
	}

	public LogicalOperator getOperator() {
		return operator;
	}

	/** A side joined by the other operator is put in parentheses. */
	@Override
	public String toString() {
		return side(left) + " " + operator.name().toUpperCase() + " " + side(right);
	}

	private String side(Criteria c) {
		return c instanceof CompositeCriteria && ((CompositeCriteria) c).operator != operator ? "(" + c + ")" : String.valueOf(c);
	}
}
