package LanveRen;

/**
 * The op of SYS_ACTIVATELICENSE and SYS_INSTALLTRIALLICENSE: asks the licence server to activate
 * the ProductKey, or without one to install a trial licence for Name and Email, and raises the
 * server's refusal as the driver's error.
 */
public class CoreInstallLicense implements ColumnProvider
{
	@Override
	public String getName() {
		return "coreInstallLicense";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		String kind = StringUtils.isEmpty(req.getValue("ProductKey")) ? "trial licence" : "activation";
		throw new CrmException("500", LicenseServer.request(kind, req.getConfig()));
	}
}
