package LanveRen;

/**
 * A name and value of a request's query string.
 */
public class QueryParam
{
	public String name;
	public String value;

	public QueryParam(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
