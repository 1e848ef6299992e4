package LanveRen;

/**
 * Loads the API version ("Schema") a request runs under: the connection's, or the engine's
 * default when the connection names none, so that the URLs an op builds agree with the scripts
 * the engine chose.
 */
public class SchemaLoader
{
	public void load(MetaDataRequest req, ConnectionInfo connection, ConfigBag settings) {
		String version = connection.getQueryEngine().getVersion();
		if (StringUtils.isEmpty(connection.getProperty("Schema"))) connection.getProperties().put("Schema", version);
		settings.put("Schema", version);
	}
}
