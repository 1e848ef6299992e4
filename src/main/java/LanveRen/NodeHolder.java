package LanveRen;

/**
 * Holds a node, which may be swapped for another.
 */
class NodeHolder<T>
{
	private T node;

	NodeHolder(T node) {
		this.node = node;
	}

	public T getNode() {
		return node;
	}

	public void setNode(T node) {
		this.node = node;
	}
}
