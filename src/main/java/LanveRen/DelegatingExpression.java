package LanveRen;

import java.util.ArrayList;
import java.util.List;

/**
 * Base expression that delegates to a single child expression.
 *                    
 */
public abstract class DelegatingExpression extends NamedExpression {
    
    /**
     * The delegate expression
     */
    private ExpressionNode delegate;

    /**
     * The children of this expression
     */
    private List<ExpressionNode> children;

    /**
     * Constructor
     *
     * @param name        the name for this expression
     * @param type        the type of this expression
     */
    protected DelegatingExpression(String name, TypedNode type) {
        // No delegate is set here; until replaceChild is called it stays null.
        super(name, type);
    }
	
	/**
	 * Returns the delegated expression.
	 *
	 * @return TypedNode
	 *		the delegated expression
	 */
	protected TypedNode getDelegate()
	{
		return delegate;
	}

    /**
     * Replaces the delegate; the old one is not used.
     *
     * @param oldDelegate
     *
     * @param newDelegate
     *
     */
    @Override
    public void replaceChild(ExpressionNode oldDelegate, ExpressionNode newDelegate) {
        // oldDelegate is ignored: any call replaces the single delegate. The children list is
        // dropped so getChildren rebuilds it.
        delegate = newDelegate;
        children = null;
    }

    /**
     * Returns the list of children
     *
     * @return List
     *		a list containing the single delegate, or null if there is none
     *
     */
    @Override
    public List<ExpressionNode> getChildren() {
        // The list is built once and cached. It stays null while there is no delegate, so callers
        // must handle null.
        if (children != null) {
            return children;
        }
        if (delegate != null) {
            children = new ArrayList<ExpressionNode>();
            children.add(delegate);
        }
        return children;
    }

    /**
     * Returns if an expression is ascending or not
     *
     * @return boolean
     *
     */
    @Override
    public boolean isAscending() {
        // This method and getLabel, prepare, compute and evaluateRaw need a delegate; with none
        // they throw NullPointerException.
        return delegate.isAscending();
    }

    /**
     * Returns the label of the delegate
     *
     * @return String
     *
     */
    @Override
    public String getLabel() {
        return delegate.getLabel();
    }

    @Override
    public void prepare(SortContext sortContext) throws Exception {
        delegate.prepare(sortContext);
    }
    
    /**
     * Computes the key from the delegate's value
     *
     * @return SortKey
     *
     */
    @Override
    protected SortKey compute(RowContext row)
            throws Exception {
        // compute goes through evaluate and wrapKey, while evaluateRaw pairs evaluateRaw with
        // wrapRawKey.
        return wrapKey(delegate.evaluate(row));
    }
    
    @Override
    public SortKey evaluateRaw(RowContext row) throws Exception 
    {
        return wrapRawKey(delegate.evaluateRaw(row));
    }

    /**
     * Returns the source field
     *
     * @return FieldInfo
     *		the source field
     *
     */
    @Override
    protected FieldInfo findField(int rowStart, int rowEnd) {
        // Only this lookup tolerates a missing delegate, falling back to defaultField at rowStart.
        return delegate == null ? defaultField(rowStart) : delegate.getField(rowStart, rowEnd);
    }

    /**
     * Converts the key computed by the delegate
     *
     * @param key
     *		the delegate's key
     *
     * @return SortKey
     *		the converted key
     *
     */
    protected abstract SortKey wrapKey(SortKey key);

    /**
     * Raw counterpart of wrapKey, applied to the delegate's evaluateRaw result.
     */
    protected abstract SortKey wrapRawKey(SortKey key);
    
}
