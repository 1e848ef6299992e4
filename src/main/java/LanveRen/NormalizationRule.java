package LanveRen;

import java.util.ArrayList;
import java.util.List;

/**
 * One rewrite of a parsed query, applied in place by NormalizationPipeline. A rule that finds
 * none of its construct in the query leaves the query as it is; problems go into the shared list.
 * Criteria nodes cannot change, so a rule rebuilds the part of the WHERE tree it rewrites.
 */
abstract class NormalizationRule
{
	protected final RuleKind kind;
	protected final VisitContext context;
	protected final List<Exception> exceptions;

	NormalizationRule(RuleKind kind, VisitContext context, List<Exception> exceptions) {
		this.kind = kind;
		this.context = context;
		this.exceptions = exceptions;
	}

	NormalizationRule(VisitContext context, List<Exception> exceptions) {
		this(null, context, exceptions);
	}

	NormalizationRule(VisitContext context, List<Exception> exceptions, RuleKind kind) {
		this(kind, context, exceptions);
	}

	NormalizationRule(List<Exception> exceptions) {
		this(null, null, exceptions);
	}

	/** Rewrites the query in place; by default its WHERE criteria, through rewrite. */
	public void apply(QueryCriteria query) {
		if (query.getCriteria() != null) query.setCriteria(rewrite(query.getCriteria()));
	}

	/** What this rule makes of the criteria, null meaning no condition; by default the criteria itself. */
	protected Criteria rewrite(Criteria c) {
		return c;
	}

	/** The criteria with rewrite applied to its sub-criteria. */
	protected Criteria rewriteChildren(Criteria c) {
		if (c instanceof NegatedCriteria) return new NegatedCriteria(rewrite(((NegatedCriteria) c).getCriteria()));
		if (!(c instanceof CompositeCriteria)) return c;
		CompositeCriteria cc = (CompositeCriteria) c;
		return new CompositeCriteria(rewrite(cc.getLeft()), cc.getOperator(), rewrite(cc.getRight()));
	}

	public String name() {
		return kind != null ? kind.name() : getClass().getSimpleName();
	}

	/** The operands of a chain of one logical operator, left to right. */
	static List<Criteria> flatten(Criteria c, LogicalOperator op) {
		List<Criteria> parts = new ArrayList<>();
		if (c instanceof CompositeCriteria && ((CompositeCriteria) c).getOperator() == op) {
			parts.addAll(flatten(((CompositeCriteria) c).getLeft(), op));
			parts.addAll(flatten(((CompositeCriteria) c).getRight(), op));
		} else {
			parts.add(c);
		}
		return parts;
	}

	/** The operands joined left to right by the operator; null when there are none. */
	static Criteria join(List<Criteria> parts, LogicalOperator op) {
		Criteria c = null;
		for (Criteria part : parts) c = c == null ? part : new CompositeCriteria(c, op, part);
		return c;
	}

	/** The ORDER BY items of the query, or null. */
	static NodeList<SortItem> sortItems(QueryCriteria query) {
		return query instanceof ExtendedCriteria ? ((ExtendedCriteria) query).getSortItems() : null;
	}

	/** The select item shown under that alias, or null. */
	static NodeItem aliased(QueryCriteria query, String alias) {
		for (NodeItem item : query.getItems()) {
			if (!item.isEmpty() && item.getExpression().asString("").equalsIgnoreCase(alias)) return item;
		}
		return null;
	}
}
