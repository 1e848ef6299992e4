package LanveRen;

import java.util.LinkedHashMap;

/**
 * An OAuth request to build a URL for: the address, the OAuth version and the query parameters
 * in the order they are sent.
 */
public class OAuthRequest
{
	private String version;
	private String url;
	private final LinkedHashMap<String, String> queryParameters = new LinkedHashMap<>();

	/** A request that starts with the client_id and state the request's settings hold, when they hold them. */
	public static OAuthRequest fromRequest(MetaDataRequest req) {
		OAuthRequest request = new OAuthRequest();
		for (String name : new String[] { "client_id", "state" }) {
			if (!StringUtils.isEmpty(req.getValue(name))) request.queryParameters.put(name, req.getValue(name));
		}
		return request;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public LinkedHashMap<String, String> getQueryParameters() {
		return queryParameters;
	}
}
