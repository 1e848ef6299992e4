package LanveRen;

/**
 * A query made of two queries, such as a UNION: its left and right sides, and its options.
 */
public class NamedTreeNode extends ContainerNode
{
	private QueryCriteria left;
	private QueryCriteria right;
	private final Object options;

	public NamedTreeNode(QueryCriteria left, Object options) {
		super(null);
		this.left = left;
		this.options = options;
	}

	public QueryCriteria getLeft() {
		return left;
	}

	public QueryCriteria getRight() {
		return right;
	}

	public void setRight(QueryCriteria right) {
		this.right = right;
	}

	public Object getOptions() {
		return options;
	}

	/** Takes the criteria and items of the source, and both sides of a source tree node. */
	protected void copyFrom(QueryCriteria source) {
		setCriteria(source.getCriteria());
		setItems(source.getItems());
		if (source instanceof NamedTreeNode) {
			left = ((NamedTreeNode) source).left;
			right = ((NamedTreeNode) source).right;
		}
	}
}
