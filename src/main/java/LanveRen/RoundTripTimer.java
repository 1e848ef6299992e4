package LanveRen;

/**
 * The round-trip time measured on a connection.
 */
class RoundTripTimer
{
	/** Round-trip time in milliseconds; 0 while there is no sample. */
	protected int rtt;

	public int getRtt()
	{
		return rtt;
	}
}
