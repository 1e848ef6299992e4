package LanveRen;

/**
 * A part of a query that visitors enter: accept hands it to the visitor.
 */
public class ContainerNode extends QueryCriteria
{
	public ContainerNode(String tableName) {
		super(tableName);
	}

	public void accept(NodeVisitor visitor) throws Exception {
		visitor.visit(this);
	}
}
