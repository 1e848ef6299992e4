package LanveRen;

/**
 * A node of a tree, belonging to an owner.
 */
class TreeNode extends TreeElement
{
	private Object owner;

	TreeNode(Object owner) {
		this.owner = owner;
	}

	public Object getOwner() {
		return owner;
	}

	/** Takes the state of another element: the owner of a tree node. */
	protected void copyFrom(TreeElement source) {
		if (source instanceof TreeNode) owner = ((TreeNode) source).owner;
	}
}
