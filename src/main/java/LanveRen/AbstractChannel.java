package LanveRen;

/**
 * A channel made from its specs for a channel manager; a subclass says where sent data goes.
 */
abstract class AbstractChannel extends ChannelBase
{
	protected Object specs;
	protected Object channelManager;

	public AbstractChannel(Object specs, Object channelManager)
	{
		this.specs = specs;
		this.channelManager = channelManager;
	}

	/** Puts the channel back as it was made: inactive. */
	protected void resetState()
	{
		setActive(false);
	}

	protected abstract void writeData(byte[] data, String userQueryData, long txStartOffset, int length);
}
