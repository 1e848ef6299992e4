package LanveRen;

/**
 * The op zohocrmadoTestConnection (Sys_Connect): one call that needs the access token, the
 * organization of the account; its error is the connection's.
 */
public class ZohoTestConnection extends CrmQueryDriver implements ColumnProvider
{
	@Override
	public String getName() {
		return "zohocrmadoTestConnection";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		configure(req);
		settings.put("url", moduleUrl + "org");
		settings.put("requesttype", "get");
		settings.put("repeatelementxpath", "/json/org");
		writer.execute(new ZohoApiClient(), settings, null);
		writer.setValue("Success", "true");
		writer.nextRow();
	}
}
