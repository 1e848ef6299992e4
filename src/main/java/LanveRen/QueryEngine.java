package LanveRen;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs the statements of one connection. A statement's table picks its script (NAME.RSD, or
 * Sys_Data for a module); the script's ops fetch the rows, and the engine applies the WHERE,
 * ORDER BY, LIMIT and OFFSET to them and keeps the selected columns. It also holds the #TEMP
 * tables that INSERT INTO Name#TEMP fills, and caches the tables and columns it has listed.
 */
public class QueryEngine
{
	private final ConnectionInfo connection;
	private final Hashtable<String, CacheEntry> metadata = new Hashtable<>();
	private final Hashtable<String, ArrayList<ConfigBag>> temps = new Hashtable<>();

	public QueryEngine(ConnectionInfo connection) {
		this.connection = connection;
	}

	public String getVersion() {
		return StringUtils.valueOrDefault(connection.getProperty("Schema"), "v4");
	}

	/** The table's own script, or Sys_Data, which serves the module tables. */
	public ScriptRunner tableScript(String table) throws CrmException {
		ScriptRunner script = ScriptRunner.load(getVersion(), table + ".rsd");
		return script != null ? script : ScriptRunner.load(getVersion(), "sys_data.rsd");
	}

	private Hashtable<String, Object> attributes(ParsedQuery query, Hashtable<String, Object> attachments) {
		Hashtable<String, Object> attrs = new Hashtable<>(attachments);
		attrs.put("connection", connection);
		if (query != null) attrs.put("query", query);
		return attrs;
	}

	private List<ConfigBag> run(ScriptRunner script, String method, ConfigBag input, ParsedQuery query,
			Hashtable<String, Object> attachments) throws CrmException {
		List<ConfigBag> rows = new ArrayList<>();
		script.run(method, input, attributes(query, attachments), rows::add);
		return rows;
	}

	/** The cached value under key, or null. */
	@SuppressWarnings("unchecked")
	private List<ConfigBag> cached(String key) {
		CacheEntry entry = metadata.get(key.toLowerCase());
		return entry == null || entry.isExpired(-1) ? null : (List<ConfigBag>) ((Object[]) entry.value)[0];
	}

	private List<ConfigBag> cache(String key, List<ConfigBag> value) {
		CacheEntry entry = new CacheEntry();
		entry.value = new Object[] { value };
		metadata.put(key.toLowerCase(), entry);
		return value;
	}

	/** Empties the cached tables and columns; with a name, only that table's columns. */
	public void clearCache(String name) {
		if (StringUtils.isEmpty(name)) metadata.clear();
		else metadata.remove(("columns:" + name).toLowerCase());
	}

	/** The rows a system script (sys_tables.rsd, sys_indexes.rsd, ...) gives for its input. */
	public List<ConfigBag> list(String fileName, ConfigBag input) throws CrmException {
		return run(ScriptRunner.load(getVersion(), fileName), null, input, null, new Hashtable<>());
	}

	/** The rows of Sys_Tables: TableName, TableType and the table's other: properties. */
	public List<ConfigBag> getTables() throws CrmException {
		List<ConfigBag> tables = cached("tables");
		return tables != null ? tables : cache("tables", list("sys_tables.rsd", new ConfigBag()));
	}

	/** The properties of a table: its script's rsb:info, or its row of Sys_Tables. */
	public ConfigBag getTableInfo(String table) throws CrmException {
		ScriptRunner script = ScriptRunner.load(getVersion(), table + ".rsd");
		if (script != null) return script.getInfo();
		for (ConfigBag row : getTables()) {
			if (StringUtils.equalsIgnoreCase(row.get("TableName"), table)) return row;
		}
		throw new CrmException("300", "Could not find the table " + table + ".");
	}

	/** The columns of a table: a script table's attrs and its inputs (as pseudo columns), or the rows of Sys_TableColumns. */
	public List<ConfigBag> getColumns(String table) throws CrmException {
		List<ConfigBag> columns = cached("columns:" + table);
		if (columns != null) return columns;
		ScriptRunner script = ScriptRunner.load(getVersion(), table + ".rsd");
		if (script != null) {
			columns = script.getColumns();
			for (ConfigBag input : script.getInputs()) {
				if (input.get("ColumnName").matches("\\w+")) {
					input.put("IsPseudoColumn", "true");
					columns.add(input);
				}
			}
			return columns;
		}
		getTableInfo(table);
		ConfigBag input = new ConfigBag();
		input.put("TableName", table);
		input.put("tablename", table);
		return cache("columns:" + table, list("sys_tablecolumns.rsd", input));
	}

	/** The info of every procedure that is not hidden, with its inputs and outputs. */
	public List<ScriptRunner> getProcedures() throws CrmException {
		List<ScriptRunner> procedures = new ArrayList<>();
		for (String name : SchemaRegistry.forVersion(getVersion()).getTableNames()) {
			ScriptRunner script = name.endsWith(".RSB") ? ScriptRunner.load(getVersion(), name) : null;
			if (script != null && !StringUtils.toBoolean(script.getInfo().get("other:ishidden"), false)) procedures.add(script);
		}
		return procedures;
	}

	public RecordCursor open(SqlRequest request) throws CrmException {
		return execute(request.getPath(), new Hashtable<>());
	}

	/** Runs one statement; attachments are the streams a procedure reads or writes ("stream:" names). */
	public RecordCursor execute(String sql, Hashtable<String, Object> attachments) throws CrmException {
		ParsedQuery query = QueryParser.parse(sql);
		ExtendedCriteria q = query.getStatement();
		String table = q.getTableName();
		if (query.getOperation() == SqlOperation.EXEC) return execProcedure(query, attachments);
		if (isTemp(table)) return temp(query);
		FieldMetaRegistry meta = new FieldMetaRegistry(getColumns(table));
		if (query.getOperation() == SqlOperation.SELECT || query.getOperation() == SqlOperation.UPDATE || query.getOperation() == SqlOperation.DELETE) {
			normalize(q, meta);
		}
		for (NodeItem item : q.getItems()) {
			if (!(item instanceof ReservedNode) && !item.getName().startsWith("#") && meta.getColumn(item.getName()) == null) {
				throw new CrmException("300", "Column " + item.getName() + " does not exist in table " + table + ".");
			}
		}
		ScriptRunner script = tableScript(table);
		String method = methodOf(query.getOperation());
		if (!script.hasMethod(method) && !(method.equals("GET") && !script.hasMethod(null))) throw new CrmException("300", "The table " + table + " does not support " + query.getOperation() + ".");
		ConfigBag input = new ConfigBag();
		input.put("tablename", table);
		input.put("Table", table);
		List<String> inputs = new ArrayList<>();
		for (ConfigBag in : script.getInputs()) inputs.add(in.get("ColumnName").toLowerCase());
		putInputs(q.getCriteria(), inputs, input);
		List<ConfigBag> rows = run(script, method, input, query, attachments);
		if (query.getOperation() != SqlOperation.SELECT && query.getOperation() != SqlOperation.GETDELETED) {
			int count = rows.isEmpty() ? 0 : StringUtils.toInt(rows.get(0).get("@affectedrows"), rows.size());
			List<ConfigBag> ids = rows.subList(rows.isEmpty() || rows.get(0).count("@affectedrows") == 0 ? 0 : 1, rows.size());
			return new RecordCursor(new FieldInfo[] { meta.getColumn("Id") != null ? meta.getColumn("Id") : column("Id", "string") }, ids, count);
		}
		return select(q, meta, rows);
	}

	/** The values that the AND-joined equalities of a WHERE clause give the script's inputs. */
	private static void putInputs(Criteria c, List<String> inputs, ConfigBag input) {
		if (c instanceof CompositeCriteria && ((CompositeCriteria) c).getOperator() == LogicalOperator.And) {
			putInputs(((CompositeCriteria) c).getLeft(), inputs, input);
			putInputs(((CompositeCriteria) c).getRight(), inputs, input);
		} else if (c instanceof SimpleCriteria && ((SimpleCriteria) c).getOperator() == Operator.EQUAL
				&& inputs.contains(((SimpleCriteria) c).getColumn().toLowerCase())) {
			input.put(((SimpleCriteria) c).getColumn(), ((SimpleCriteria) c).getValues()[0].asString(null));
		}
	}

	/** Runs the driver's normalization rules on a statement: SELECT * expanded to the table's columns, aliases in ORDER BY, NOT pushed down. */
	private static void normalize(ExtendedCriteria q, FieldMetaRegistry meta) throws CrmException {
		List<String> names = new ArrayList<>();
		for (FieldInfo col : meta.getColumns()) {
			if (!col.isHidden() && !StringUtils.toBoolean(col.getProperty("IsPseudoColumn"), false)) names.add(col.getName());
		}
		List<Exception> problems = new ArrayList<>();
		NormalizationPipeline.forDriver(new VisitContext(table -> names), problems).normalize(q);
		if (!problems.isEmpty()) throw problems.get(0) instanceof CrmException ? (CrmException) problems.get(0) : new WrappedException(problems.get(0));
	}

	private static String methodOf(SqlOperation op) {
		switch (op) {
			case INSERT: case UPSERT: return "POST";
			case UPDATE: return "MERGE";
			case DELETE: return "DELETE";
			case GETDELETED: return "GETDELETED";
			default: return "GET";
		}
	}

	private static FieldInfo column(String name, String type) {
		ConfigBag bag = new ConfigBag();
		bag.put("ColumnName", name);
		bag.put("DataTypeName", type);
		return new FieldInfo(bag, 0);
	}

	/** Filters, sorts, pages and projects the rows of a SELECT. */
	private RecordCursor select(ExtendedCriteria q, FieldMetaRegistry meta, List<ConfigBag> rows) throws CrmException {
		List<ConfigBag> kept = new ArrayList<>();
		for (ConfigBag row : rows) {
			if (q.getCriteria() == null || Boolean.TRUE.equals(matches(q.getCriteria(), row, meta))) kept.add(row);
		}
		if (q.getSortItems() != null) {
			Comparator<ConfigBag> order = null;
			for (SortItem item : q.getSortItems()) {
				FieldInfo col = meta.requireColumn(item.getName());
				Comparator<ConfigBag> c = (a, b) -> compare(a.get(col.getName()), b.get(col.getName()), col.getType());
				if (item.getOrder() == SortOrder.Desc) c = c.reversed();
				order = order == null ? c : order.thenComparing(c);
			}
			kept.sort(order);
		}
		int from = Math.min(q.getOffset(), kept.size());
		int to = q.getLimit() < 0 ? kept.size() : Math.min(kept.size(), from + q.getLimit());
		List<FieldInfo> columns = new ArrayList<>();
		for (NodeItem item : q.getItems()) {
			if (item instanceof ReservedNode) {
				for (FieldInfo col : meta.getColumns()) {
					if (!StringUtils.toBoolean(col.getProperty("IsPseudoColumn"), false)) columns.add(col);
				}
			} else {
				FieldInfo col = meta.getColumn(item.getName());
				if (!item.isEmpty()) {
					ConfigBag bag = new ConfigBag();
					StringUtils.copyEntries(toBag(col), bag, true);
					bag.put("ColumnAlias", item.getExpression().asString(null));
					col = new FieldInfo(bag, col.getIndex());
				}
				columns.add(col);
			}
		}
		return new RecordCursor(columns.toArray(new FieldInfo[0]), new ArrayList<>(kept.subList(from, to)), -1);
	}

	private static ConfigBag toBag(FieldInfo col) {
		ConfigBag bag = new ConfigBag();
		for (String key : new String[] { "ColumnName", "DataTypeName", "ColumnSize", "IsKey", "IsReadOnly", "Description", "NumericPrecision", "NumericScale" }) {
			if (col.getProperty(key) != null) bag.put(key, col.getProperty(key));
		}
		return bag;
	}

	/** Whether a row meets the criteria: TRUE, FALSE, or null where a NULL makes it unknown (NOT of unknown stays unknown). Pseudo columns are filters of the API alone, so they pass here. */
	private Boolean matches(Criteria c, ConfigBag row, FieldMetaRegistry meta) throws CrmException {
		if (c instanceof CompositeCriteria) {
			CompositeCriteria cc = (CompositeCriteria) c;
			Boolean decides = cc.getOperator() != LogicalOperator.And, left = matches(cc.getLeft(), row, meta), right = matches(cc.getRight(), row, meta);
			return decides.equals(left) || decides.equals(right) ? decides : left == null || right == null ? null : !decides;
		}
		if (c instanceof NegatedCriteria) {
			Boolean inner = matches(((NegatedCriteria) c).getCriteria(), row, meta);
			return inner == null ? null : !inner;
		}
		SimpleCriteria sc = (SimpleCriteria) c;
		FieldInfo col = meta.requireColumn(sc.getColumn());
		if (StringUtils.toBoolean(col.getProperty("IsPseudoColumn"), false)) return true;
		String value = row.get(col.getName());
		boolean isNull = StringUtils.isEmpty(value);
		switch (sc.getOperator()) {
			case IS: return isNull;
			case IS_NOT: return !isNull;
			case IN: case NOT_IN: {
				if (isNull) return null;
				boolean found = false;
				for (ValueNode v : sc.getValues()) found |= compare(value, v.asString(null), col.getType()) == 0;
				return found == (sc.getOperator() == Operator.IN);
			}
			default:
		}
		String other = sc.getValues()[0].asString(null);
		if (isNull || other == null) return null;
		if (sc.getOperator() == Operator.LIKE) return like(other, value);
		int cmp = compare(value, other, col.getType());
		switch (sc.getOperator()) {
			case EQUAL: return cmp == 0;
			case NOT_EQUAL: return cmp != 0;
			case SMALLER: return cmp < 0;
			case SMALLER_EQUAL: return cmp <= 0;
			case BIGGER: return cmp > 0;
			case BIGGER_EQUAL: return cmp >= 0;
			default: throw new CrmException("300", "The operator " + sc.getOperator() + " is not supported.");
		}
	}

	/** Whether text matches a SQL LIKE pattern (% any text, _ one character), ignoring case. */
	static boolean like(String pattern, String text) {
		String regex = "\\Q" + pattern.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	/** Compares two values as the column's type: numbers by value, booleans as booleans, dates and text ignoring case; null sorts first. */
	static int compare(String a, String b, int type) {
		if (StringUtils.isEmpty(a) || StringUtils.isEmpty(b)) return StringUtils.isEmpty(a) ? (StringUtils.isEmpty(b) ? 0 : -1) : 1;
		try {
			switch (type) {
				case Types.INTEGER: case Types.BIGINT: case Types.DOUBLE: case Types.DECIMAL:
					return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
				case Types.BOOLEAN:
					return Boolean.compare(StringUtils.toBoolean(a, false), StringUtils.toBoolean(b, false));
				default:
			}
		} catch (NumberFormatException ex) {
			// text that is not a number compares as text
		}
		return a.compareToIgnoreCase(b);
	}

	/** Runs a procedure's script with the EXEC inputs, after its defaults and required inputs. */
	private RecordCursor execProcedure(ParsedQuery query, Hashtable<String, Object> attachments) throws CrmException {
		String name = query.getStatement().getTableName();
		ScriptRunner script = ScriptRunner.load(getVersion(), name + ".rsb");
		if (script == null) throw new CrmException("300", "Could not find the procedure " + name + ".");
		ConfigBag input = new ConfigBag();
		for (NodeItem item : query.getStatement().getItems()) input.put(item.getName(), item.getNode().asString(null));
		for (ConfigBag in : script.getInputs()) {
			String inName = in.get("ColumnName");
			if (input.count(inName) == 0 && in.get("default") != null) input.put(inName, in.get("default"));
			if (StringUtils.toBoolean(in.get("Required"), false) && StringUtils.isEmpty(input.get(inName))
					&& attachments.get("stream:" + inName) == null && !partGiven(script, input, inName)) {
				throw new CrmException("300", "The input " + inName + " of " + script.getTitle() + " is required.");
			}
		}
		// The ops of a procedure read its inputs; the EXEC statement itself is no query of theirs.
		List<ConfigBag> rows = run(script, null, input, null, attachments);
		List<FieldInfo> columns = new ArrayList<>();
		for (ConfigBag out : script.getOutputs()) columns.add(new FieldInfo(out, columns.size()));
		// A procedure that declares no outputs shows the values its rows hold.
		return new RecordCursor(columns.isEmpty() ? columnsOf(rows) : columns.toArray(new FieldInfo[0]), rows, -1);
	}

	/** Whether a part of an aggregate input was given on its own, such as RelatedRecordId#2 of RelatedRecordsAggregate. */
	private static boolean partGiven(ScriptRunner script, ConfigBag input, String aggregate) {
		for (ConfigBag in : script.getInputs()) {
			String part = in.get("ColumnName");
			if (!part.equalsIgnoreCase(aggregate) && aggregate.equalsIgnoreCase(in.get("other:parentElement"))
					&& input.findKeys(part.replace("#", "") + "*").length > 0) return true;
		}
		return false;
	}

	/** String columns named by the keys of the rows, in the order they first appear. */
	static FieldInfo[] columnsOf(List<ConfigBag> rows) {
		List<FieldInfo> columns = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (ConfigBag row : rows) {
			for (String key : row.keys()) {
				if (names.contains(key.toLowerCase())) continue;
				names.add(key.toLowerCase());
				columns.add(new FieldInfo(toBag(column(key, "string")), columns.size()));
			}
		}
		return columns.toArray(new FieldInfo[0]);
	}

	private static boolean isTemp(String table) {
		return StringUtils.endsWith(table, "#TEMP", true);
	}

	/** INSERT INTO Name#TEMP adds a row to the temp table; SELECT reads it back. */
	private RecordCursor temp(ParsedQuery query) throws CrmException {
		ExtendedCriteria q = query.getStatement();
		ArrayList<ConfigBag> rows = temps.computeIfAbsent(q.getTableName().toLowerCase(), k -> new ArrayList<>());
		if (query.getOperation() == SqlOperation.INSERT) {
			ConfigBag row = new ConfigBag();
			for (NodeItem item : q.getItems()) row.put(item.getName(), item.getNode().asString(null));
			rows.add(row);
			return new RecordCursor(new FieldInfo[0], new ArrayList<>(), 1);
		}
		if (query.getOperation() != SqlOperation.SELECT) throw new CrmException("300", "Temp tables take only INSERT and SELECT.");
		List<ConfigBag> columns = new ArrayList<>();
		for (FieldInfo col : columnsOf(rows)) columns.add(toBag(col));
		return select(q, new FieldMetaRegistry(columns), rows);
	}

	public List<ConfigBag> getTempRows(String name) {
		return temps.getOrDefault(name.toLowerCase(), new ArrayList<>());
	}

	public void dropTemp(String name) {
		temps.remove(name.toLowerCase());
	}
}
