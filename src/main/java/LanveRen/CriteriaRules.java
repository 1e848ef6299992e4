package LanveRen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The normalization rules that rewrite a query's WHERE criteria.

/**
 * Drops conditions that always hold: x IS NULL OR x IS NOT NULL, and an OR holding such a pair.
 * An AND drops them from its operands; a WHERE that always holds goes.
 */
class PredictTrueRule extends NormalizationRule
{
	PredictTrueRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		if (!(c instanceof CompositeCriteria)) return c;
		LogicalOperator op = ((CompositeCriteria) c).getOperator();
		List<Criteria> parts = new ArrayList<>();
		Set<String> nullTests = new HashSet<>();
		for (Criteria part : flatten(c, op)) {
			part = rewrite(part);
			if (part == null && op == LogicalOperator.Or) return null;
			if (part == null) continue;
			Operator test = part instanceof SimpleCriteria ? ((SimpleCriteria) part).getOperator() : null;
			if (op == LogicalOperator.Or && (test == Operator.IS || test == Operator.IS_NOT)) {
				String column = ((SimpleCriteria) part).getColumn().toLowerCase();
				if (nullTests.contains(column + (test == Operator.IS ? Operator.IS_NOT : Operator.IS))) return null;
				nullTests.add(column + test);
			}
			parts.add(part);
		}
		return join(parts, op);
	}
}

/**
 * Pushes NOT down to the comparisons: NOT x = 1 is x != 1, NOT x IN (...) is x NOT IN (...),
 * NOT x IS NULL is x IS NOT NULL, NOT (a AND b) is NOT a OR NOT b, and NOT NOT a is a. Only a
 * comparison with no opposite (LIKE, CONTAINS) keeps its NOT.
 */
class CriteriaWithNotRule extends NormalizationRule
{
	CriteriaWithNotRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		return c instanceof NegatedCriteria ? negate(((NegatedCriteria) c).getCriteria()) : rewriteChildren(c);
	}

	private Criteria negate(Criteria c) {
		if (c instanceof NegatedCriteria) return rewrite(((NegatedCriteria) c).getCriteria());
		if (c instanceof CompositeCriteria) {
			CompositeCriteria cc = (CompositeCriteria) c;
			return new CompositeCriteria(negate(cc.getLeft()), cc.getOperator() == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And, negate(cc.getRight()));
		}
		SimpleCriteria s = (SimpleCriteria) c;
		Operator opposite = opposite(s.getOperator());
		return opposite == null ? new NegatedCriteria(s) : new SimpleCriteria(s.getColumn(), opposite, s.getValues());
	}

	private static Operator opposite(Operator op) {
		switch (op) {
			case EQUAL: return Operator.NOT_EQUAL;
			case NOT_EQUAL: return Operator.EQUAL;
			case SMALLER: return Operator.BIGGER_EQUAL;
			case BIGGER_EQUAL: return Operator.SMALLER;
			case SMALLER_EQUAL: return Operator.BIGGER;
			case BIGGER: return Operator.SMALLER_EQUAL;
			case IN: return Operator.NOT_IN;
			case NOT_IN: return Operator.IN;
			case IS: return Operator.IS_NOT;
			case IS_NOT: return Operator.IS;
			default: return null;
		}
	}
}

/**
 * Puts comparisons in their plain form: IN and NOT IN of a single value are = and !=.
 */
class CriteriaRule extends NormalizationRule
{
	CriteriaRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		if (!(c instanceof SimpleCriteria)) return rewriteChildren(c);
		SimpleCriteria s = (SimpleCriteria) c;
		if (s.getValues().length != 1 || s.getOperator() != Operator.IN && s.getOperator() != Operator.NOT_IN) return c;
		return new SimpleCriteria(s.getColumn(), s.getOperator() == Operator.IN ? Operator.EQUAL : Operator.NOT_EQUAL, s.getValues());
	}
}

/**
 * Makes each AND or OR chain flat, without repeated operands and without operands that another
 * absorbs: a AND (a OR b) is a, and a OR (a AND b) is a.
 */
class MinimizeCriteriaRule extends NormalizationRule
{
	MinimizeCriteriaRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		if (!(c instanceof CompositeCriteria)) return rewriteChildren(c);
		LogicalOperator op = ((CompositeCriteria) c).getOperator();
		LogicalOperator other = op == LogicalOperator.And ? LogicalOperator.Or : LogicalOperator.And;
		List<Criteria> parts = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Criteria part : flatten(c, op)) {
			part = rewrite(part);
			if (seen.add(part.toString())) parts.add(part);
		}
		parts.removeIf(p -> p instanceof CompositeCriteria && flatten(p, other).stream().anyMatch(q -> seen.contains(q.toString())));
		return join(parts, op);
	}
}

/**
 * Joins the = and IN comparisons of one column in an OR chain into one IN: c = 1 OR c = 2 OR
 * c IN (3) is c IN (1, 2, 3), in the place of the first.
 */
class ReplaceOrWithInClauseRule extends NormalizationRule
{
	ReplaceOrWithInClauseRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		if (!(c instanceof CompositeCriteria) || ((CompositeCriteria) c).getOperator() == LogicalOperator.And) return rewriteChildren(c);
		List<Criteria> parts = new ArrayList<>();
		Map<String, Integer> columnAt = new HashMap<>();
		for (Criteria part : flatten(c, LogicalOperator.Or)) {
			part = rewrite(part);
			Operator op = part instanceof SimpleCriteria ? ((SimpleCriteria) part).getOperator() : null;
			Integer at = op == Operator.EQUAL || op == Operator.IN ? columnAt.putIfAbsent(((SimpleCriteria) part).getColumn().toLowerCase(), parts.size()) : null;
			if (at == null) {
				parts.add(part);
				continue;
			}
			ValueNode[] first = ((SimpleCriteria) parts.get(at)).getValues(), more = ((SimpleCriteria) part).getValues();
			ValueNode[] values = Arrays.copyOf(first, first.length + more.length);
			System.arraycopy(more, 0, values, first.length, more.length);
			parts.set(at, new SimpleCriteria(((SimpleCriteria) parts.get(at)).getColumn(), Operator.IN, values));
		}
		return join(parts, LogicalOperator.Or);
	}
}
