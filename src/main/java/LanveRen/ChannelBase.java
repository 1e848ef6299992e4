package LanveRen;

/**
 * A channel that is switched on and off.
 */
class ChannelBase
{
	protected boolean active;

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
