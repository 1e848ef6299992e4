package LanveRen;

public class PrioritizedNode extends ValueNode implements Prioritized {
    private int priority;

    /**
     * Without an explicit priority, the node gets -99 with isDefault set to false.
     */
    public PrioritizedNode(Object value) {
        this(value, -99, false);
    }

    public PrioritizedNode(Object value, int priority, boolean isDefault) {
        super(value, isDefault);
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }
}
