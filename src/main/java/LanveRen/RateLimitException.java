package LanveRen;

/**
 * Raised when the API answers 429; the retry delay, in milliseconds, is 0 when unknown.
 */
public class RateLimitException extends CrmException
{
	private int retryDelay;

	public RateLimitException(String code, String message) {
		super(code, message);
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public int getRetryDelay() {
		return retryDelay;
	}
}
