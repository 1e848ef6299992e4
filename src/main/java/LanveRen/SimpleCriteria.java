package LanveRen;

/**
 * A column compared with one value, or with a list of values for IN and NOT IN. IS and IS_NOT
 * compare with NULL and carry no value.
 */
public class SimpleCriteria extends Criteria
{
	private final String column;
	private final Operator operator;
	private final ValueNode[] values;

	public SimpleCriteria(String column, Operator operator, ValueNode... values) {
		this.column = column;
		this.operator = operator;
		this.values = values;
	}

	public String getColumn() {
		return column;
	}

	public Operator getOperator() {
		return operator;
	}

	public ValueNode[] getValues() {
		return values;
	}

	public static String getOperatorText(Operator operator) {
		switch (operator) {
			case EQUAL: return "=";
			case NOT_EQUAL: return "!=";
			case SMALLER_EQUAL: return "<=";
			case SMALLER: return "<";
			case BIGGER: return ">";
			case BIGGER_EQUAL: return ">=";
			default: return operator.name();
		}
	}

	@Override
	public String toString() {
		if (operator == Operator.IS || operator == Operator.IS_NOT) return column + (operator == Operator.IS ? " IS NULL" : " IS NOT NULL");
		StringBuilder sb = new StringBuilder(column).append(' ').append(getOperatorText(operator).replace('_', ' '));
		if (operator != Operator.IN && operator != Operator.NOT_IN) return values.length == 0 ? sb.toString() : sb.append(' ').append(literal(values[0])).toString();
		for (int i = 0; i < values.length; i++) sb.append(i == 0 ? " (" : ", ").append(literal(values[i]));
		return sb.append(')').toString();
	}

	/** A value as a SQL literal: NULL, a number or boolean as it is, text in single quotes. */
	static String literal(SortKey value) {
		Object v = value.getObject();
		return v == null ? "NULL" : v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v);
	}
}
