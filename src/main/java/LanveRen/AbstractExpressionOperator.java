package LanveRen;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for operator expressions. It holds the operand terms and the field info that prepare
 * computes.
 */
public abstract class AbstractExpressionOperator extends BaseExpression {

   
    private List<Term> terms;
    private FieldInfo fieldInfo;
    private SortContext sortContext;



    AbstractExpressionOperator(SortContext sortContext, String alias, ExpressionNode arg) throws Exception {
        super(alias, arg);
        createFieldInfo(sortContext);
    }

  

    protected abstract FieldInfo createFieldInfo(SortContext sortContext) throws Exception;

    protected abstract SortKey evaluate(RowContext context) throws Exception;

    protected abstract SortKey evaluateFallback(RowContext context) throws Exception;



    protected SortContext getSortContext() {
        return sortContext;
    }



    /**
     * After prepare, this returns the cached field info. Before prepare it computes info from start
     * on each call. The end argument is not used.
     */
    @Override
    protected FieldInfo getFieldInfo(int start, int end) {
        return (fieldInfo != null)
                ? fieldInfo
                : computeFieldInfo(start);
    }



    /**
     * A null term appends the replacement. Otherwise only the first term that is the same
     * instance (==) is replaced. If no term matches, nothing changes.
     */
    @Override
    public void replaceTerm(Term term, Term replacement) {
        List terms = getTerms();
        if (term == null) {
            terms.add(replacement);
            return;
        }

        for (int k = 0; k < terms.size(); k++) {
            if (terms.get(k) == term) {
                terms.set(k, replacement);
                break;
            }
        }
    }


    /**
     * The list is created on first use. The live list is returned, so changes made by callers go
     * into this operator.
     */
    @Override
    public List<Term> getTerms() {
        if (terms == null)
            terms = new ArrayList<Term>();

        return terms;
    }



    /**
     * An operator with no terms counts as constant.
     */
    @Override
    public boolean isConstant() {
        
        for (ExpressionNode expr : getTerms()) {
            if (!expr.isConstant())
                return false;
        }

        return true;
    }



    /**
     * This must run before getFieldInfo can return the cached value.
     */
    @Override
    public void prepare(SortContext context) throws Exception {
        this.sortContext = context;
        fieldInfo = createFieldInfo(context);
    }




    @Override
    protected SortKey compute(RowContext row) throws Exception {
        return evaluate(row);
    }



    @Override
    public SortKey computeFallback(RowContext row) throws Exception {
        return evaluateFallback(row);
    }

}
