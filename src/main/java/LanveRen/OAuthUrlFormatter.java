package LanveRen;

import java.util.Map;

/**
 * Writes the URL of an OAuth request: its address with the query parameters appended.
 */
public class OAuthUrlFormatter
{
	/** The URL; with encode set, names and values are URL-encoded. */
	public static String build(OAuthRequest request, MetaDataRequest req, boolean encode) {
		StringBuilder url = new StringBuilder(request.getUrl());
		char separator = request.getUrl().contains("?") ? '&' : '?';
		for (Map.Entry<String, String> p : request.getQueryParameters().entrySet()) {
			url.append(separator).append(encode ? StringUtils.urlEncode(p.getKey()) : p.getKey())
				.append('=').append(encode ? StringUtils.urlEncode(p.getValue()) : p.getValue());
			separator = '&';
		}
		return url.toString();
	}
}
