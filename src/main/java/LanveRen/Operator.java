package LanveRen;

/**
 * The comparison of a simple criteria.
 */
public enum Operator
{
	EQUAL, NOT_EQUAL, SMALLER_EQUAL, SMALLER, BIGGER, BIGGER_EQUAL, LIKE, IN, NOT_IN, IS, IS_NOT, CONTAINS, CUSTOM
}
