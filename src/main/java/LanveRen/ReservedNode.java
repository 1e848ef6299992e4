package LanveRen;

/**
 * The * of SELECT *: every column of the table.
 */
public class ReservedNode extends NodeItem
{
	public ReservedNode() {
		super("*", null, null);
	}
}
