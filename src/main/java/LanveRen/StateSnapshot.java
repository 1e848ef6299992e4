package LanveRen;

/**
 * class to hold item and expire time
 *                   
 *
 */
class StateSnapshot {
    private  CacheItem       entry; 
    long    createdAt;
    long    expiresAt;        // Time at which the entry should expire
    int     priority;
    boolean active;
    boolean hidden;

    /**
     *  Wraps a cache item with its expire time.
     */
    public StateSnapshot(CacheItem entry, long expiresAt) {
        // entry must not be null. createdAt, priority, hidden and active are copied now; later
        // changes to the entry are not seen.
        this.entry     = entry;
        this.createdAt   = entry.getCreatedAt();
        this.expiresAt    = expiresAt;
        priority   = entry.getPriority();
        hidden = entry.isHidden();
        active = entry.isActive();
    }
    
    /**
     * True only when the entry is a RecordItem.
     */
    public boolean isRecordType() {
    	if(entry instanceof RecordItem){
    		return true;
    	}else{
    		return false;
    	}
    }

    public CacheItem getEntry() {
        return entry;
    }

}
