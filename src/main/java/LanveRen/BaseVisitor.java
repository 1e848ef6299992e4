package LanveRen;

import java.util.List;

/**
 * A visitor of parsed queries. Visitors nest under a parent and report into one list.
 */
abstract class BaseVisitor
{
	protected final BaseVisitor parent;
	protected final List<Exception> errors;

	BaseVisitor(BaseVisitor parent, List<Exception> errors) {
		this.parent = parent;
		this.errors = errors;
	}

	public abstract void visit(QueryCriteria criteria, VisitContext context) throws Exception;
}
