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
}
