package LanveRen;

/**
 * How the two sides of a composite criteria join.
 */
public enum LogicalOperator
{
	And, Or
}
