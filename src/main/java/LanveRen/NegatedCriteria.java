/*
 * Wraps one criteria in NOT; toString parenthesizes a composite inner criteria so the NOT covers
 * all of it.
 */
package LanveRen;

/**
 * NOT applied to a criteria.
 */
public class NegatedCriteria extends Criteria
{
	private final Criteria criteria;

	public NegatedCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public String toString() {
		return "NOT " + (criteria instanceof CompositeCriteria ? "(" + criteria + ")" : criteria);
	}
}
