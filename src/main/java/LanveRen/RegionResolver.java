package LanveRen;

/**
 * The domain suffix of the API host of a data centre region.
 */
public class RegionResolver
{
	public static String[] domainFor(String region) {
		switch (StringUtils.valueOrDefault(region, "US").toUpperCase()) {
			case "EU": return new String[] { "eu" };
			case "IN": return new String[] { "in" };
			case "AU": return new String[] { "com.au" };
			case "CN": return new String[] { "com.cn" };
			case "JP": return new String[] { "jp" };
			case "CA": return new String[] { "ca" };
			default: return new String[] { "com" };
		}
	}
}
