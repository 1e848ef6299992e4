package LanveRen;

class BufferSinkChannel extends AbstractChannel
{
	ByteBuilder sink = null;
	
	public BufferSinkChannel(Object specs, Object channelManager)
	{
		super(specs, channelManager);
	}
	
	/**
	 * Sets the sink buffer that will hold sent data.
	 * 
	 */
	public void setSink(ByteBuilder sink)
	{
		// The channel is active exactly while a sink is set; reset() clears it and so deactivates
		// the channel.
		this.sink = sink;
		setActive(this.sink != null);
	}
	
	/**
	 * Resets this channel to its default state
	 */
	public void reset()
	{
		resetState();
		setSink(null);
	}

	/**
	 * Adds the sent data to the sink, if one is set.
	 * 
	 */
	@Override
	protected void writeData(byte[] data, String userQueryData, long txStartOffset,
			int length)
	{
		// The first length bytes are kept; the other arguments are ignored, and without a sink the
		// data is dropped.
		if(sink!=null)
			sink.append(data, length);
		}

}
