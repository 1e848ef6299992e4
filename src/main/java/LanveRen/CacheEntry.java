/*
 * Holds one cached value with the time it was created in milliseconds, and tests its age against a
 * duration given in seconds.
 */
package LanveRen;

class CacheEntry {


    public long timestamp = System.currentTimeMillis();
    public Object value;


    /**
     * A negative duration never expires; with a duration of 5, the entry counts as expired once
     * 5000 ms have passed.
     */
    public boolean isExpired(int duration) {
        if (duration < 0)
            return false;
        return System.currentTimeMillis() - timestamp >= duration * 1000l;
    }


    /**
     * The value must be an Object[]; the copy gets its own array with the same elements and keeps
     * the original timestamp.
     */
    public CacheEntry copy() {
        CacheEntry result = new CacheEntry();
        result.timestamp = timestamp;
        result.value = ((Object[]) value).clone();

        return result;
    }
    
    @Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
    
}
