package LanveRen;

/**
 * The base of the driver's tree nodes: a node can be cloned.
 */
public class BaseNode implements Cloneable
{
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
