/*
 * Callbacks that an HTTP call makes as it runs. They report the request it sends, proxy and
 * authentication steps, and the response's status, headers, cookies and content type. They also
 * carry log text and the start and finish of the exchange.
 */
package LanveRen;

/**
 * Receives the events of an HTTP call; onData brings the body, with request type 1, in chunks.
 */
public interface HttpEventListener
{
	void onContentType(int increased, String contentType);

	void onHeader(String key, int increased, String value);

	void onMessage(int increased, String message);

	void onStart(int status);

	void onResponseType(int increased, String contentType);

	void onProxy(String url, String via);

	void onAuthRequired(int increased, String url, String auth);

	void onAuthSchemes(String url, boolean[] supportedAuth);

	void onRequest(String url, String contentType, String auth, String cookie, String proxy, boolean debug);

	void onCookie(byte[] bytes, String name, String value, String domain, boolean[] options);

	void onLog(String text);

	void onFinish(int status);

	void onResponseStatus(String url, int status, String statusText);

	/**
	 * total is a long, so it can hold body sizes beyond the int range.
	 */
	void onData(int requestType, long total, int status, byte[] bytes);
}
