package LanveRen;

/**
 * A node of a WHERE clause: a composite, a simple comparison or a negation.
 */
public abstract class Criteria
{
}
