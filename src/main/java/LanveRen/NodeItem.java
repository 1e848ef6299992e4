package LanveRen;

/**
 * A column of a statement: a selected column with its alias, or an inserted or updated column
 * with its value.
 */
public class NodeItem
{
	private final String name;
	private final ValueNode node;
	private final ValueNode alias;

	public NodeItem(String name, ValueNode node, ValueNode alias) {
		this.name = name;
		this.node = node;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	/** The value of an inserted or updated column. */
	public ValueNode getNode() {
		return node;
	}

	/** The alias of a selected column. */
	public ValueNode getExpression() {
		return alias;
	}

	/** True when the column has no alias. */
	public boolean isEmpty() {
		return alias == null;
	}
}
