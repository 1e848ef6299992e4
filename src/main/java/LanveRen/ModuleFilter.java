package LanveRen;

import java.sql.Types;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that join a statement to the tables the driver knows: a table's metadata and columns,
 * the criteria of a WHERE clause split into column and value, and the endpoint a request takes.
 */
public class ModuleFilter
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	private static QueryEngine engine(MetaDataRequest req) {
		return req.getConnection().getQueryEngine();
	}

	/** Whether a table listing asks for tables: its TableType input is empty or names TABLE. */
	public static boolean acceptsTables(MetaDataRequest req) {
		return StringUtils.isEmpty(req.getValue("TableType")) || StringUtils.contains(req.getValue("TableType"), "TABLE", true);
	}

	public static boolean acceptsViews(MetaDataRequest req) {
		return StringUtils.isEmpty(req.getValue("TableType")) || StringUtils.contains(req.getValue("TableType"), "VIEW", true);
	}

	public static ModuleMeta findModule(MetaDataRequest req, String table, boolean required) throws CrmException {
		return new ModuleMeta(engine(req).getTableInfo(table), engine(req).getVersion());
	}

	public static FieldMetaRegistry loadTable(MetaDataRequest req, String table) throws CrmException {
		return new FieldMetaRegistry(engine(req).getColumns(table));
	}

	public static FieldMetaRegistry loadConnectionTable(DataConnection connection, String table) throws CrmException {
		return new FieldMetaRegistry(connection.getQueryEngine().getColumns(table));
	}

	public static ConfigBag settingsFor(MetaDataRequest req) {
		return req.getConfig();
	}

	/** The value given to the named column of an INSERT or UPDATE, or null. */
	public static String findNodeValue(NodeList<NodeItem> nodes, String name) {
		for (NodeItem node : nodes) {
			if (node.getName().equalsIgnoreCase(name) && node.getNode() != null) return node.getNode().asString(null);
		}
		return null;
	}

	/** Whether a column's other:supportedoperators list holds the operator; a column without the list takes any. */
	public static boolean isOperatorSupported(String operators, Operator op) {
		if (operators == null) return true;
		String text = op == Operator.NOT_IN ? "NOT_IN" : op == Operator.IS_NOT ? "IS_NOT" : SimpleCriteria.getOperatorText(op);
		return StringUtils.arrayContains(StringUtils.split(operators, ","), text, true);
	}

	/** The JSON type a value of the java.sql.Types type is written as, or def. */
	public static int mapType(int sqlType, int def) {
		switch (sqlType) {
			case Types.BOOLEAN: return ValueType.BOOLEAN;
			case Types.INTEGER: case Types.BIGINT: case Types.DOUBLE: case Types.DECIMAL: return ValueType.NUMBER;
			default: return def;
		}
	}

	public static Object[] operationName(SqlOperation op) {
		return new Object[] { String.valueOf(op) };
	}

	public static ColumnValue readValue(ValueNode node, ColumnValue cv) {
		cv.value = node.asString(null);
		return cv;
	}

	/**
	 * Splits a comparison into its column (field, with the column's name as value) and its value
	 * (value, or values for IN). False when the table has no such column.
	 */
	public static boolean resolveCriteria(SimpleCriteria sc, ColumnValue field, ColumnValue value, FieldMetaRegistry fields,
			Operator op, String property) {
		field.field = fields.getColumn(sc.getColumn());
		if (field.field == null) return false;
		field.value = field.field.getName();
		ValueNode[] nodes = sc.getValues();
		value.values = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) value.values[i] = nodes[i].asString(null);
		value.value = nodes.length > 0 ? value.values[0] : null;
		return true;
	}

	/**
	 * The most specific (last) endpoint whose {placeholders} the equality criteria all fill, the
	 * values URL-encoded; an error names the placeholders when none can be filled.
	 */
	public static String resolveEndpoint(List<QueryParam> params, String[] endpoints, boolean encode) throws CrmException {
		for (int i = endpoints.length - 1; i >= 0; i--) {
			Matcher m = PLACEHOLDER.matcher(endpoints[i]);
			StringBuilder sb = new StringBuilder();
			boolean filled = true;
			while (m.find() && filled) {
				String v = null;
				for (QueryParam p : params) {
					if (p.name.equalsIgnoreCase(m.group(1))) v = p.value;
				}
				filled = v != null;
				if (filled) m.appendReplacement(sb, Matcher.quoteReplacement(encode ? StringUtils.urlEncode(v) : v));
			}
			if (filled) return m.appendTail(sb).toString();
		}
		throw new CrmException("300", "The query needs a value for each of " + endpoints[0].replaceAll("^.*?(\\{)", "$1") + ".");
	}
}
