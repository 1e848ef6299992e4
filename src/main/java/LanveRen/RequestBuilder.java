/*
 * Collects a connection and content, and build() wraps them with the flags in a new Request; it
 * can be called more than once.
 */
package LanveRen;

/**
 * Builds a request for a connection.
 */
class RequestBuilder
{
	private final Object connection;
	private final Object content;
	/**
	 * Stays 0 unless setFlags is called.
	 */
	private int flags;

	public RequestBuilder(Object connection, Object content)
	{
		this.connection = connection;
		this.content = content;
	}

	public RequestBuilder setFlags(int flags)
	{
		this.flags = flags;
		// Returning this lets setFlags and build be chained.
		return this;
	}

	public Request build()
	{
		return new Request(connection, content, flags);
	}
}
