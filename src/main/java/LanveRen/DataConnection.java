package LanveRen;

/**
 * A connection whose engine also holds the #TEMP tables that statements fill and read.
 */
public class DataConnection extends ConnectionInfo
{
	public DataConnection(ConfigBag properties) {
		super(properties);
	}
}
