package LanveRen;

/**
 * What the ops know of a connection: its properties (names ignore case) and the engine that
 * runs its statements.
 */
public class ConnectionInfo
{
	private final ConfigBag properties;
	private final QueryEngine queryEngine;

	public ConnectionInfo(ConfigBag properties) {
		this.properties = properties;
		this.queryEngine = new QueryEngine(this);
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public ConfigBag getProperties() {
		return properties;
	}

	public String getCatalog() {
		return "ZohoCRM";
	}

	public String getSchemaName() {
		return getProperty("Schema");
	}

	public QueryEngine getQueryEngine() {
		return queryEngine;
	}
}
