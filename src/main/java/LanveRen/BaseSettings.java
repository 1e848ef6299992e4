package LanveRen;

/**
 * Settings a subclass starts from: a level, a mode and a switch, set together by init.
 */
class BaseSettings
{
	protected int level;
	protected int mode;
	protected boolean enabled;

	protected void init(int level, int mode, boolean enabled)
	{
		this.level = level;
		this.mode = mode;
		this.enabled = enabled;
	}
}
