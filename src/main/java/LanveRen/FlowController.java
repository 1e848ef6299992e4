package LanveRen;

/**
 * Tracks send credit (bytesSent against sendWindow) and grows the receive window from bytes read
 * and the round-trip time.
 */
class FlowController {
	
	protected long bytesSent = 0;
	    
	    /** This value holds the current send window size allowed */
	    protected long sendWindow = 0;

	    /** This value contains the offset at which bytes were blocked */
	    protected long blockedOffset = 0;
		
		 /** This is the flow control variable */
	    protected long bytesRead = 0;

	    protected long bytesAcked = 0;

	    /** This represents the flow control window on the receive side */
	    protected long receiveWindow = 0;

	    /** This represents the current size of the receiveWindow */
	    protected long receiveWindowSize = 0;

	    /** This represents the maximum size the flow receiveWindow can attain */
	    protected long maxReceiveWindowSize = 0;

	    /** This represents the last time a receive window adjustment occurred */
	    protected long lastAdjustTime = 0;

	    /** This represents the value of bytesRead at the time the last adjustment
	      * took place */
	    protected long bytesReadAtAdjust = 0;
	    
	    protected ServerConnection connection = null;

		/** This is the rtt estimator */
	    protected RoundTripTimer rttEstimator = null;
	    
		public FlowController(ServerConnection conn)
		{
			
			connection = conn;
			rttEstimator = connection.getRttEstimator();
		}

		/**
		 * Starts the receive side with a window of windowSize bytes that may grow to maxWindowSize.
		 */
		public FlowController(ServerConnection conn, long windowSize, long maxWindowSize)
		{
			this(conn);
			receiveWindow = receiveWindowSize = windowSize;
			maxReceiveWindowSize = maxWindowSize;
		}
		
		public long getBlockedOffset()
		{
			return blockedOffset;
		}
		
		
		/**
		 * Returns true only the first time the window runs out at a given sendWindow, so each
		 * limit is reported once. With sendWindow 1000 and bytesSent 1000 it records 1000 and
		 * returns true; later calls return false until sendWindow grows.
		 */
		public boolean updateBlockedOffset()
		{
			if(getAvailableWindow() == 0)
			{
				if(sendWindow != blockedOffset)
				{
					blockedOffset = sendWindow;
					return true;
				}

			}
						
			return false;
		}
		
		/**
		 * Never negative: bytesSent may pass sendWindow, and that case reads as 0.
		 */
		public long getAvailableWindow()
	    {
	      if(bytesSent > sendWindow)
	      {
			  return 0;
	      }
	      else
	      {
			  return sendWindow - bytesSent;
	      }
	    }

	    /**
	     * The window only grows; equal or smaller values are ignored, so a late update cannot
	     * shrink it.
	     */
	    public void updateSendWindow(long window)
	    {
	      if (window > sendWindow)
	      {
			  sendWindow = window;
			  logFlowControl("On update send window");
	      }
	    }

	    public void addBytesSent(long bytes)
	    {
	      bytesSent += bytes;
	    }

		/**
		 * The start time is recorded before adding, so the first adjustment interval is measured
		 * from the first data. A first call with 0 bytes leaves bytesRead at 0, and the next call
		 * records the time again.
		 */
		public void addBytesRead(long bytes)
	    {
	     // if this is the first data coming in, update start time
	     if(bytesRead == 0)
	     {
			 recordAdjustment(System.currentTimeMillis());
	     }

	      bytesRead += bytes;
	    }
		
		
		/**
		 * Returns 0 when no update is due, otherwise the new absolute limit: bytesRead 3000 with
		 * size 1000 gives 4000.
		 */
		public long getWindowUpdate()
	    {
	      if(!needsWindowUpdate())
		 return 0;

	      // update receive window size
	      adjustReceiveWindow();

	      //  calculate new receive window
	      receiveWindow = bytesRead + receiveWindowSize;
	      return receiveWindow;
	    }
		
		
		/**
		 * Due once the remaining credit is at most a quarter of the window size: limit 4000, read
		 * 3750, size 1000 gives 250 <= 250.
		 */
		protected boolean needsWindowUpdate()
	    {
	      // check to see if receive window needs to be updated
	      return receiveWindow - bytesRead <= receiveWindowSize*.25;
	    }
	    /**
	     * Doubles the size, capped at maxReceiveWindowSize, when more than half a window was read
	     * fast relative to the rtt. With read 1500, size 1000 and rtt 100 the limit is 4 * 1.5 *
	     * 100 = 600 ms; under that the size becomes 2000.
	     */
	    protected void adjustReceiveWindow()
	    {
	      // verify that enough data has been read to warrant a change in receive
	      // window size
	      long read = bytesRead - bytesReadAtAdjust;
	      if(read <= receiveWindowSize/2)
		 return;

	      // if no RTT information is available, do not adjust
	      int rtt = rttEstimator.getRtt();
	      // Without an rtt sample no adjustment is recorded either, so the read count keeps
	      // growing until one arrives.
	      if(rtt == 0)
		 return;

	      // do algorithm
	      float maxTransferTime = (float)(read) / receiveWindowSize;
	      long time = System.currentTimeMillis();
	      if(time - lastAdjustTime < 4*(maxTransferTime)*rtt)
	      {
	     	 receiveWindowSize = Math.min(2*receiveWindowSize, maxReceiveWindowSize);
	      }

	      // record adjustment
	      recordAdjustment(time);
	    }

	    /**
	     * Sets the baseline that the next adjustment measures from.
	     */
	    protected void recordAdjustment(long adjustTime)
	    {
		   lastAdjustTime      = adjustTime;
		   bytesReadAtAdjust = bytesRead;
	    }
	    
	    
	    /**
	     * toString() is only built when logging is on.
	     */
	    public void logFlowControl(String msg)
	    {
	      if(connection.isLoggingEnabled())
			connection.log("[FLOW CONTROL] " + msg + ", " +
			   toString());
	    }
	    
	    @Override
	    public String toString()
	    {
	    	return "BytesSent(" + bytesSent +
				"), SendWindow(" + sendWindow +
				"), BlockedOffset(" + blockedOffset + "), " + 
				"BytesRead(" + bytesRead + "), ReceiveWindow(" + 
				receiveWindow + 
				"), ReceiveWindowSize(" + receiveWindowSize + ")";
	    }
	    
}
