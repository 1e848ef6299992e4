package LanveRen;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection to a server as its flow control sees it: the round-trip timer it measures with
 * and the log it writes to.
 */
class ServerConnection
{
	private static final Logger LOG = Logger.getLogger(ServerConnection.class.getName());

	protected Object owner;
	protected Object ownerContext;
	protected ConnectionOptions options;
	private final RoundTripTimer rttEstimator = new RoundTripTimer();

	public ServerConnection(Object owner, Object ownerContext, ConnectionOptions options)
	{
		this.owner = owner;
		this.ownerContext = ownerContext;
		this.options = options;
	}

	public RoundTripTimer getRttEstimator()
	{
		return rttEstimator;
	}

	/** On when this class's java.util.logging logger takes FINE messages. */
	public boolean isLoggingEnabled()
	{
		return LOG.isLoggable(Level.FINE);
	}

	public void log(String message)
	{
		LOG.fine(message);
	}
}
