package LanveRen;

/**
 * An expression that is an operand of an operator.
 */
public abstract class Term extends ExpressionNode
{
	protected Term(String label) {
		super(label);
	}
}
