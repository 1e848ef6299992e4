package LanveRen;

import java.util.List;

/**
 * An expression known by a name, with a type, made of child expressions.
 */
public abstract class NamedExpression extends ExpressionNode
{
	protected final TypedNode type;

	protected NamedExpression(String name, TypedNode type) {
		super(name);
		this.type = type;
	}

	public abstract void replaceChild(ExpressionNode oldChild, ExpressionNode newChild);

	public abstract List<ExpressionNode> getChildren();
}
