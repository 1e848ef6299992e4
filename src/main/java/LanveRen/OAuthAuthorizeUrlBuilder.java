/*
 * Builds an OAuth authorization URL from the request's values and stores it back as the "url"
 * value before moving the request to its next row. The version and authorize_url values are copied
 * first, optional parameters are added only when their values are non-empty, and
 * access_type=offline and prompt=consent are always added.
 */
package LanveRen;

public class OAuthAuthorizeUrlBuilder implements ColumnProvider {

    public OAuthAuthorizeUrlBuilder() {
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(MetaDataRequest request) throws CrmException {
        OAuthRequest urlBuilder = OAuthRequest.fromRequest(request);
        urlBuilder.setVersion(request.getValue("version"));
        urlBuilder.setUrl(request.getValue("authorize_url"));

        if (!StringUtils.isEmpty(request.getValue("scope"))) {
            urlBuilder.getQueryParameters().put("scope", request.getValue("scope"));
        }

        if (!StringUtils.isEmpty(request.getValue("grant_type"))) {
            // The request's grant_type value is sent under the query name response_type, and
            // callback_url is sent as redirect_uri; an empty value leaves the parameter out.
            urlBuilder.getQueryParameters().put("response_type", request.getValue("grant_type"));
        }

        if (!StringUtils.isEmpty(request.getValue("callback_url"))) {
            urlBuilder.getQueryParameters().put("redirect_uri", request.getValue("callback_url"));
        }

        urlBuilder.getQueryParameters().put("access_type", "offline");
        urlBuilder.getQueryParameters().put("prompt", "consent");

        request.setValue("url", OAuthUrlFormatter.build(urlBuilder, request, true));

        request.nextRow();
    }
}
