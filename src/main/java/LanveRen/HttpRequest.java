package LanveRen;

import java.io.OutputStream;

/**
 * What an HTTP call sends: its address, authorization, accepted type, HTTP version, extra
 * headers and timeout, with the connection (for its TLS settings) and the request settings
 * (for the paths of an error body's message and code).
 */
public class HttpRequest
{
	final ConnectionInfo connection;
	final ConfigBag settings;
	final HeaderList headers = new HeaderList("");
	String address;
	String httpVersion;
	OutputStream outputStream;
	int timeout;

	public HttpRequest(ConnectionInfo connection, ConfigBag settings) {
		this.connection = connection;
		this.settings = settings;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAuthorization(String authorization) {
		headers.put("Authorization", authorization);
	}

	public void setAccept(String accept) {
		headers.put("Accept", accept);
	}

	public void setHttpVersion(String httpVersion) {
		this.httpVersion = httpVersion;
	}

	/** Where a successful body is written instead of being kept. */
	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	/** The timeout in milliseconds; 0 is none. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public HeaderList getHeaders() {
		return headers;
	}
}
