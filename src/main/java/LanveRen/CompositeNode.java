/*
 * Groups several container nodes under one node that has no parent and holds no items of its own.
 * Visiting it hands the visitor to each child in the order the children were added.
 */
package LanveRen;

import java.util.ArrayList;
import java.util.List;

public abstract class CompositeNode extends ContainerNode {



    private List<ContainerNode> children = new ArrayList<ContainerNode>();



    protected CompositeNode() {
        super(null);
    }



    public void addChild(ContainerNode child) {
        children.add(child);
    }



    public List<ContainerNode> getChildren() {
        return children;
    }



    /**
     * Items are not kept here: setting them has no effect, and getItems returns null.
     */
    @Override
    public void setItems(NodeList<NodeItem> items) {

    }



    @Override
    public NodeList<NodeItem> getItems() {
        return null;
    }



    @Override
    public void accept(NodeVisitor visitor) throws Exception {
        for (ContainerNode node : children)
            node.accept(visitor);
    }

}
