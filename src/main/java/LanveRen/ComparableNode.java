/*
 * Wraps a RecordNode for sorting and hashing. Integer.MIN_VALUE marks an unset sort key, which is
 * filled either from the QueryContext's FieldInfo or by applySortKey. Equality requires the same
 * hash and a comparator result of zero.
 */
package LanveRen;

class ComparableNode extends NodeHolder<RecordNode> {

	/**
	 * The value −1 means not yet computed. It is also what hashCode returns for a locked node
	 * whose hash was never cached.
	 */
	private int cachedHash = -1;
	private boolean processed;
	/**
	 * Sort expression value.
	 */
	private int sortKey = Integer.MIN_VALUE;
	private NodeOrdering comparator;

	public ComparableNode(RecordNode node, NodeOrdering comparator) {

		super(node);
		this.comparator = comparator;
	}

	public boolean resolveSortKey(QueryContext ctx) throws Exception {

		if (sortKey != Integer.MIN_VALUE) {
			return true;
		}
		FieldInfo info = ctx.getFieldInfo(getNode());
		if (info == null) {
			return false;
		}
		sortKey = info.getIndex();
		return true;
	}

	public int getSortKey() {

		return this.sortKey;
	}

	/**
	 * processed is set before the copy, so only the first call changes the quantity. For example,
	 * a quantity of 10 reduced by 3 becomes 7, and any later call does nothing.
	 */
	public void reduceQuantity(int quantity) throws Exception {
		if (processed) {
			return;
		}
		processed = true;
		// Change a copy of the node, then hold the copy.
		RecordNode clone = getNode().copy();
		clone.setQuantity(clone.getQuantity() - quantity);
		setNode(clone);
	}

	public String getName() {

		return getNode().getColumn().getName();
	}

	public boolean isLocked() {

		return getNode().isLocked();
	}

	public int compareWith(ComparableNode other) {

		return this.comparator.compare(this, other);
	}

	/**
	 * A key is applied only when none is held yet and the given key is set. The node's sort index
	 * is rebuilt through NodeFactory only when it differs from the new key.
	 */
	public void applySortKey(int sortKey, SortContext ctx) {
		if (this.sortKey != Integer.MIN_VALUE || sortKey == Integer.MIN_VALUE) {
			return;
		}
		this.sortKey = sortKey;
		RecordNode node = getNode();
		if (sortKey == node.getSortIndex()) {
			return;
		}
		node.setSortIndex(NodeFactory.create(node, sortKey, ctx).getIndex());
	}

	@Override
	public int hashCode() {
		if (cachedHash == -1 && !isLocked()) {
			// The hash is built from the lower-cased column name joined with the qualifier, so
			// nodes that differ only in letter case hash alike.
			cachedHash = (this.getNode().getColumn().getName() + this.getNode().getQualifier()).toLowerCase().hashCode();
		}
		return cachedHash;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || other instanceof ComparableNode && hashCode() == other.hashCode() && compareWith((ComparableNode) other) == 0;
	}

	/**
	 * Comparator implementation that orders {@link ComparableNode} instances.
	 */
	public static class NodeComparator implements NodeOrdering
	 {
		SortContext context;

		public NodeComparator(SortContext sortCtx) {
			this.context = sortCtx;
		}

		/**
		 * When both nodes are locked, the node's own comparison is used. Otherwise the qualifier
		 * decides first, and the column name breaks ties.
		 */
		public int compareNodes(ComparableNode thisNode, ComparableNode otherNode) {
			if (thisNode == otherNode) {
				return 0;
			}
			RecordNode thisVal = thisNode.getNode(), otherVal = otherNode.getNode();
			if (thisVal.isLocked() && otherVal.isLocked())
			{
				return thisVal.compareWith(otherVal, context);
			}
			int order = Comparison.compare(thisVal.getQualifier(), otherVal.getQualifier());
			return order != 0 ? order : Comparison.compare(thisVal.getColumn().getName(), otherVal.getColumn().getName());
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareNodes((ComparableNode) o1, (ComparableNode) o2);
		}
	}
}
