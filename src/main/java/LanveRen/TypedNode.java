package LanveRen;

/**
 * A node of a query that has a type: an expression, or the type an expression is given.
 */
public abstract class TypedNode
{
}
