package LanveRen;

/**
 * What the driver knows of one table: its TableName and the other: properties of its script or
 * of the module it lists (other:moduleapiname, other:href, other:iscoqlsupported, ...).
 */
public class ModuleMeta
{
	private final ConfigBag properties;
	private final String apiVersion;

	public ModuleMeta(ConfigBag properties, String apiVersion) {
		this.properties = properties;
		this.apiVersion = apiVersion;
	}

	public String get(String name) {
		return properties.get(name);
	}

	public String getName() {
		return properties.get("TableName");
	}

	public String getApiVersion() {
		return apiVersion;
	}
}
