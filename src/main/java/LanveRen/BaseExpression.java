package LanveRen;

import java.util.List;

/**
 * An expression made of terms, such as an operator applied to its operands; alias is its label
 * and argument the expression it applies to. Its subclass computes its value through its own
 * evaluate, so it stands beside ExpressionNode rather than under it.
 */
public abstract class BaseExpression
{
	protected final String alias;
	protected final ExpressionNode argument;

	protected BaseExpression(String alias, ExpressionNode argument) {
		this.alias = alias;
		this.argument = argument;
	}

	/** The value for the row. */
	protected abstract SortKey compute(RowContext row) throws Exception;

	/** The value by the expression's fallback way of computing it. */
	public abstract SortKey computeFallback(RowContext row) throws Exception;

	/** The field this expression gives for the positions start to end. */
	protected abstract FieldInfo getFieldInfo(int start, int end);

	/** The field of this expression at the position, made afresh: named by the alias. */
	protected FieldInfo computeFieldInfo(int index) {
		return FieldFactory.named(alias, index);
	}

	public abstract List<Term> getTerms();

	public abstract void replaceTerm(Term term, Term replacement);

	/** Whether the value is the same for every row. */
	public abstract boolean isConstant();

	public abstract void prepare(SortContext context) throws Exception;
}
