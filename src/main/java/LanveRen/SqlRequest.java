package LanveRen;

/**
 * A statement's SQL text, as the engine is asked to open it.
 */
public class SqlRequest
{
	private final String path;

	public SqlRequest(String sql) {
		this.path = sql;
	}

	public String getPath() {
		return path;
	}
}
