package LanveRen;

/**
 * A request made on a connection, with its content and flags.
 */
class Request
{
	final Object connection;
	final Object content;
	final int flags;

	Request(Object connection, Object content, int flags)
	{
		this.connection = connection;
		this.content = content;
		this.flags = flags;
	}
}
