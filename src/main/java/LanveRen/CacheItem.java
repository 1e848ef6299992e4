package LanveRen;

/**
 * An item held in a cache: when it was made, its priority, and whether it is hidden or active.
 */
class CacheItem
{
	protected long createdAt = System.currentTimeMillis();
	protected int priority;
	protected boolean hidden;
	protected boolean active = true;

	public long getCreatedAt() {  return createdAt;  }
	public int getPriority() {  return priority;  }
	public boolean isHidden() {  return hidden;  }
	public boolean isActive() {  return active;  }
}
