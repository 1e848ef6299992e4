package LanveRen;

/**
 * The row an expression is evaluated against.
 */
public class RowContext
{
}
