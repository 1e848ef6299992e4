/*
 * A tree node that keeps a listener list, an inherited flag and a copy mode. During construction
 * it takes its listeners from its parent through copyFrom.
 */
package LanveRen;

class CopyableNode extends TreeNode {
    private NodeList<NodeItem> listeners = new NodeList<>();

    enum CopyMode {
        None,
        Full,
        Immediate
    }

    private boolean inherited;
    private CopyMode copyMode = CopyMode.None;

    /**
     * A CopyableNode parent passes on its flag and its mode. Any other parent gives true and None.
     */
    public CopyableNode(TreeNode parent) {
        this(
            parent,
            parent instanceof CopyableNode ? ((CopyableNode) parent).inherited : true,
            parent instanceof CopyableNode ? ((CopyableNode) parent).copyMode : CopyMode.None);
    }

    public CopyableNode(TreeNode parent, boolean inherited, CopyMode copyMode) {
        super(parent.getOwner());
        this.inherited = inherited;
        this.copyMode = copyMode;

        // copyFrom runs after the flag and mode are set, and it replaces the list made by the
        // field initializer.
        copyFrom(parent);
    }

    /**
     * Returns the listener list.
     */
    public NodeList<NodeItem> getListeners() {
        return listeners;
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        // The clone is built with this node as its parent, so it takes this node's flag, mode and
        // listeners.
        return new CopyableNode(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void copyFrom(TreeElement parent) {
        super.copyFrom(parent);

        // A CopyableNode parent's list is cloned, and any other parent gives an empty list.
        if (parent instanceof CopyableNode)
            this.listeners = (NodeList<NodeItem>) (((CopyableNode) parent).listeners.clone());
        else
            this.listeners = new NodeList<>();
    }

    public boolean isInherited() {
        return inherited;
    }

    public boolean isNoneMode() {
        return this.copyMode == CopyMode.None;
    }

    public boolean isFullMode() {
        return this.copyMode == CopyMode.Full;
    }
}
