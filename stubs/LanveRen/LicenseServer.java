package LanveRen;

/**
 * Stands in for the product's licence server, which coreInstallLicense asks to activate a product
 * key (SYS_ACTIVATELICENSE) or to install a trial licence (SYS_INSTALLTRIALLICENSE). This
 * stand-in always refuses: no key, setting or date passes it, and it issues no licence.
 */
public final class LicenseServer
{
	/** Sends a request and returns the server's answer, which is always a refusal. */
	public static String request(String kind, ConfigBag details) {
		return "The licence server refused the " + kind + " request: no licence is issued.";
	}
}
