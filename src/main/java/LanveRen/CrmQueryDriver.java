/*
 * Runs one parsed SQL statement against a CRM REST API and describes that API's module fields as
 * table columns. configure reads connection properties and request settings, then prepareQuery
 * resolves the table metadata, builds the module and settings base URLs and sets up an
 * SqlQueryBuilder for the statement. Rows read from a RecordCursor become JSON request bodies
 * through appendRecordJson, one record at a time with toJson or in chunks of 100 with
 * collectJsonChunks. callApi sends each call, and addResultRow and writeIds turn outcomes into
 * result rows. describeField and describeFieldSimple emit one metadata row per column, and
 * appendRecordJson reads back the other: properties they write (apiname, parentisobject, jsontype,
 * aggregate) when it builds bodies; most instance methods rely on fields set in configure, so it
 * is expected to run first.
 */
package LanveRen;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CrmQueryDriver
{

	/**
	 * These four arrays go to StringUtils.setErrorPaths in configure along with the format name
	 * json; the first three hold JSON paths into a response and the last holds a fixed rate-limit
	 * message text.
	 */
	private static final String[] messagePath =
	{
		"/json/message"
	};
	private static final String[] codePath = { "/json/code" };
	private static final String[] messagePathAlt =
	{
		"/json/message"
	};
	private static final String[] rateLimitMessage =
	{
		"Many requests fired than the allowed limit for a minute. Please check the header X-RATELIMIT-RESET for the reset time"
	};

	protected ConfigBag settings;
	/**
	 * The request that owns this run; besides giving config and attributes, it receives output
	 * rows, where a group of setValue calls is followed by nextRow, as in writeIds and addColumn.
	 */
	protected MetaDataRequest writer;
	protected SqlQueryBuilder queryBuilder;

	protected FieldMetaRegistry tableMeta;
	protected String tableName;
	protected SqlOperation statementType;
	protected ParsedQuery parsedQuery;
	protected ConnectionInfo connection;
	protected QueryEngine queryEngine;
	protected Vector<ConfigBag> rows = new Vector<>();
	protected String moduleUrl;
	protected String settingsUrl;
	/**
	 * Record ids reported by writeIds; configure clears the list so ids from an earlier run are
	 * not reported again.
	 */
	protected ArrayList<String> recordIds = new ArrayList<String>();
	/**
	 * Filled by collectCriteria, mapping lower-cased column names to criterion values.
	 */
	protected Hashtable<String, String> criteriaValues = new Hashtable<>();
	protected int pageSize;
	protected String[] exemptFields;
	/**
	 * API names matched ignoring case in addLookupColumns; under COQL only these lookups get the
	 * split _FirstName and _LastName columns.
	 */
	protected String[] ownerFields =
	{
		"Owner", "Modified_By"
	};
	protected boolean useCoql;
	/**
	 * Labels already emitted by addColumn, used to skip a second column with the same label; the
	 * check is case-sensitive, and lookup columns written by addLookupColumns are not added here.
	 */
	private ArrayList<String> writtenColumns = new ArrayList<>();
	private boolean useSimpleNames;
	private boolean useDisplayNames;
	/**
	 * Column size for string-typed aggregate columns; the text -1, the default when the property
	 * is unset, means the field's own length is used instead.
	 */
	private String aggregateColumnSize;

 
	/**
	 * Formats a date or datetime value by the datatype of its field.
	 * 
	 * @param value      The value to format
	 * @param datatype   The datatype of this field (93 datetime, 91 date)
	 * @return      The formatted value
	 * @throws CrmException
	 */
	public static String formatByType(String value, int datatype) throws CrmException {
		// Other types pass through unchanged.
		if (value == null) {
			// A null value stays null whatever the datatype, so missing cells pass straight
			// through.
			return null;
		} else if (datatype == Types.TIMESTAMP) {

			// Timestamps are written with a time-zone suffix in the pattern; dates keep only year,
			// month and day.
			DateParser ct = DateParser.parse(value);
			return ct.formatTimestamp("yyyy-MM-dd'T'HH:mm:sszzzz", false);

		} else if (datatype == Types.DATE) {
			DateParser ct = DateParser.parse(value);
			return ct.formatDate("yyyy-MM-dd");
		}
		return value;
	}

	 
	/**
	 * Builds a bracketed list from every key matching details*. A key with one value is appended
	 * as it is, with no separator; a multi-valued key contributes only when its name contains
	 * details_expected_fields_api_name, and its values are joined by " , ". For example, that key
	 * holding A and B gives " [ A , B ] ".
	 */
	public String describeErrors(ConfigBag fields) throws CrmException {
		StringBuilder sb = new StringBuilder(" [ ");
		String[] rootKeys = fields.findKeys("details*");
		for (String key : rootKeys) {
			if (fields.count(key) <= 1) {
				sb.append(fields.get(key));
			} else {
				for (int i = 0; i < fields.count(key); i++) {
					if(StringUtils.contains(key,"details_expected_fields_api_name", true)) {
						sb.append(fields.getAt(key, i));
						if(i < fields.count(key) - 1) {
							sb.append(" , ");
						}
					}
				}
			}
		}
		
		sb.append(" ] ");
		return sb.toString();
	}
 
	/**
	 * Initializes the execution environment using the request settings.
	 * @param req
	 * @throws CrmException
	 */
	protected void configure(MetaDataRequest req) throws CrmException {
 

		// writer and connection are set first because buildApiUrl and prepareQuery read them;
		// connection comes from the request attribute named connection.
		writer = req;
		connection = ((ConnectionInfo) writer.getAttribute("connection"));
		settings = req.getConfig();
		recordIds.clear();
		// Each flag defaults to false when the property is missing; display names decide whether
		// describeField uses labels or API names, and simple names apply only on top of display
		// names.
		useSimpleNames = StringUtils.toBoolean(connection.getProperty("UseSimpleNames"),false);
		useDisplayNames = StringUtils.toBoolean(connection.getProperty("usedisplaynames"), false);
		aggregateColumnSize = StringUtils.valueOrDefault(connection.getProperty("AggregateColumnSize"),"-1");
		useCoql = StringUtils.toBoolean(connection.getProperty("UseCOQL"), false);
		// PageSize defaults to 200 and must lie from 1 to 200; for example, 0 or 250 raises an
		// error with code 300 before any URL or builder is made.
		pageSize = StringUtils.toInt(connection.getProperty("PageSize"), 200);
		if(pageSize < 1 || pageSize > 200)
			throw ErrorFactory.create("300", "PageSize must be between 1 and 200.");

		StringUtils.setErrorPaths(settings, messagePath, codePath,
				messagePathAlt, rateLimitMessage, null, null, null, "json");
		// Request context entries are copied into settings before the schema loader and
		// prepareQuery read them.
		StringUtils.copyEntries(req.getContext(), settings, false);
		new SchemaLoader().load(req, connection, settings);
 
		prepareQuery();
	}

	/**
	 * Reads the parsed query from the request, builds the API base URLs and,
	 * for a supported statement, sets up the SqlQueryBuilder.
	 * 
	 * @throws CrmException
	 */
	private void prepareQuery() throws CrmException {
		parsedQuery = (ParsedQuery) writer.getAttribute("query");
		queryEngine = connection.getQueryEngine();
		// Server-side filtering defaults to on and sandbox to off when the settings lack them.
		boolean isSandbox = StringUtils.toBoolean(settings.get("UseSandbox"), false);
		boolean useSSF = StringUtils.toBoolean(settings.get("UseServerSideFiltering"), true);
		moduleUrl = buildApiUrl(settings.get("api_domain"),"/crm/{0}/", isSandbox);
		settingsUrl = buildApiUrl(settings.get("api_domain"), "/crm/{0}/settings/", isSandbox);

		// The URLs and engine are set before this return, so a request with no statement still
		// gets them, while tableName, tableMeta and queryBuilder stay unset.
		if (parsedQuery == null || parsedQuery.isEmpty()) {
			return;
		}

		statementType = parsedQuery.getOperation();

		if (statementType == SqlOperation.SELECT ||
			statementType == SqlOperation.INSERT ||
			statementType == SqlOperation.DELETE ||
			statementType == SqlOperation.UPDATE ||
			statementType == SqlOperation.GETDELETED ||
			statementType == SqlOperation.UPSERT)
		{
			tableName = parsedQuery.getStatement().getTableName();
			tableMeta = ModuleFilter.loadTable(writer,tableName);
			// A table with at most one column is rejected with code 300.
			if(tableMeta.getColumns().length <= 1)
				throw new CrmException("300","Tables Visits and ActionsPerformed cannot be queried until those modules are enabled from the UI. See advanced settings for more information.");
			queryBuilder = new SqlQueryBuilder(parsedQuery.getStatement(), tableMeta,
					statementType);
			queryBuilder.setModuleUrl(moduleUrl);
			queryBuilder.setSettingsUrl(settingsUrl);
			queryBuilder.setFetchFields(useSSF);
			queryBuilder.setModuleMeta(ModuleFilter.findModule(writer,tableName, true));
			queryBuilder.setPageSize(pageSize);

			
		}
		else
		{
			// Any operation outside the six listed above fails here with code 300.
			throw ErrorFactory.create("300", "The SQL statement '{0}' is not supported.",
					ModuleFilter.operationName(statementType));
		}
	}
	
	/**
	 * Build the API URL for a given Zoho API.
	 * @param domain The domain name of the request
	 * @param template The template version of the URL.
	 * @param isSandbox Whether the URL should be a sandbox URL.
	 * @return The completed API URL.
	 * @throws CrmException
	 */
	private String buildApiUrl(String domain, String template, boolean isSandbox) throws CrmException
	{
		String finalDomain = domain;
		if(StringUtils.isEmpty(domain))
		{
			finalDomain = StringUtils.format("https://www.zohoapis.{0}", RegionResolver.domainFor(settings.get("region")));
		}
		
		if(!StringUtils.isEmpty(connection.getProperty("Schema")))
		{
			template = StringUtils.replace(template, "{0}", connection.getProperty("Schema"));
		}
		
		if(isSandbox)
		{
			finalDomain = StringUtils.replace(finalDomain, "www", "sandbox");
		}
		
		return finalDomain + template;
	}

	/**
	 * Writes the column values of one record as JSON under the path of the
	 * current table at the given record offset.
	 * 
	 * @param json
	 * @param values
	 * @param offset
	 */
	private void appendRecordJson(JsonBuilder json, ArrayList<ColumnValue> values, int offset) throws CrmException {
		// basePath picks the JSON array for the table: currencies, pipeline and contactroles use
		// their own key (contactroles becomes contact_roles), and every other table uses data;
		// offset is the record's index in that array.
		String basePath;
		Hashtable<String, String> nulledFields = new Hashtable<>();
		String nulledPath = null;
	
		
		if (StringUtils.equalsIgnoreCase(tableName, "currencies")) 
		{
			basePath = "/json/currencies[" + offset + "]/";
		} 
		else if (StringUtils.equalsIgnoreCase(tableName, "pipeline")) 
		{
			basePath = "/json/pipeline[" + offset + "]/";
		} 
		else if (StringUtils.equalsIgnoreCase(tableName, "contactroles")) 
		{
			basePath = "/json/contact_roles[" + offset + "]/";
		} 
		else 
		{
			basePath = "/json/data[" + offset + "]/";
		}
		// sb stays empty unless a column carries other:aggregate; each such column replaces it, so
		// after the loop it holds the array built for the last one.
		StringBuilder sb = new StringBuilder();
		for (ColumnValue cr : values) 
		{
			
			// Hidden fields never reach the body.
			if(cr.field.isHidden()) continue;
			FieldInfo col = cr.getField();
			// The JSON path comes from other:apiname as written by addColumn or addLookupColumns,
			// else the lower-cased field name; other:parentisobject marks the parts of a lookup.
			String path = col.getProperty("other:apiname");
			boolean parentIsObject = StringUtils.toBoolean(col.getProperty("other:parentisobject"), false);
			if (StringUtils.isEmpty(path)) 
			{
				path = cr.field.getName().toLowerCase();
			}
			
			int dtId = ModuleFilter.mapType(col.getType(),ValueType.DEFAULT);
			String content;
			String jsontype =  col.getProperty("other:jsontype");
			
			// Booleans are sent as true or false: a numeric value maps 0 to false and anything
			// else to true, so 1 gives true; when toInt throws WrappedException, the value is read
			// as boolean text with false as the default.
			if (col.getType() == Types.BOOLEAN) 
			{

				try 
				{
					int result = StringUtils.toInt(cr.getValue(), 0);
					if (result == 0) 
					{
						content = "false";
					} 
					else 
					{
						content = "true";
					}
				} 
				catch (WrappedException ex) 
				{
					content = StringUtils.toBoolean(cr.getValue(), false) + "";
				}
				
			} 
			else 
			{
				content = cr.getValue();
			}
			// A value naming a #TEMP table is replaced by the JSON array of that table's rows and
			// written as raw JSON at the column path.
			if (StringUtils.contains(content, "#TEMP", true)) 
			{
				content = buildJsonFromRecords(content, path);
				json.put(basePath + path, content, ValueType.JSON);
				
			}  
			else if (content == null && parentIsObject) 
			{
			
				// A null lookup part is not written; its path is remembered so that the parent can
				// be written empty after the loop, unless a later column with the same path
				// supplies a value.
				nulledFields.put(path, path);
				continue;
				
			}
			else if("jsonobject".equals(jsontype) || "jsonarray".equals(jsontype)){
				json.put(basePath + path, content, ValueType.JSON);
			}
			else if (!StringUtils.isEmpty(col.getProperty("other:aggregate"))) 
			{
				// Aggregate columns turn comma-separated text into a JSON array of strings, so a,b
				// becomes ["a","b"]: each item gets a trailing comma, and the last comma is then
				// replaced by the closing bracket. The array goes to /json/trigger after the loop,
				// not to the column path.
				String[] items = StringUtils.split(content, ",");
				sb = new StringBuilder("[");
				for (String item : items) {
					sb.append("\"").append(item).append("\",");
				}
				int pos = sb.lastIndexOf(",");
				sb.replace(pos, pos + 1, "]");

			} 
			else 
			{
				// Any other value is date-formatted when it is a date or timestamp, then written
				// with the JSON type mapped from its SQL type.
				content = formatByType(content, col.getType());
				json.put(basePath + path, content, dtId);
				
			}
			if (content != null && parentIsObject) 
			{
				if (nulledFields.containsKey(path)) 
				{
					nulledFields.remove(path);
				}
			}
		}

		// This is written only when some aggregate column filled sb.
		if (!StringUtils.isEmpty(sb.toString())) 
		{
			json.put("/json/trigger", StringUtils.toText(sb), ValueType.ARRAY);
		}

		// Each remaining path is a lookup part that stayed null for every column sharing it.
		if (nulledFields.size() > 0) 
		{

			Enumeration<String> en = nulledFields.keys();

			while (en.hasMoreElements()) 
			{
				nulledPath = en.nextElement();
				// This keeps the parent path with its slash. For
				// example, "Owner/id" becomes "Owner/", which is then written as an empty value.
				String newPath = nulledPath.substring(0, nulledPath.lastIndexOf('/') + 1);
				
				json.putText(basePath + newPath, "");
			
			}
		}

	}
 


	/**
	 * Fetches the records of a temporary table and releases them afterwards.
	 * 
	 * @param entity
	 * @param sql
	 * @return
	 */
	private ConfigBag[] queryRecords(String entity, String sql) throws Exception {

		// The finally releases the temporary entity whether the fetch succeeds or throws.
		try {
			return RecordFetcher.fetch(connection.getQueryEngine(), entity, sql, "", false,
					true);
		} finally {
			RecordFetcher.release(connection.getQueryEngine(),entity);
		}

	}

	/**
	 * Builds a JSON array from the records of a #TEMP table.
	 * 
	 * @param localEntity
	 * @param json
	 * @return
	 * @throws CrmException
	 */
	protected String buildJsonFromRecords(String localEntity, String json)
			throws CrmException 
	{

		String content;
		JsonBuilder writer = new JsonBuilder();
		try 
		{
			// The remote table name is the local one with #temp removed; its metadata supplies the
			// hidden flag, internal name and type for each cell.
			String remoteEntity = StringUtils.replaceText(localEntity,"#Temp".toLowerCase(), "");
			FieldMetaRegistry regJson = ModuleFilter.loadConnectionTable((DataConnection) connection,remoteEntity);
			ConfigBag[] records = queryRecords(localEntity, json);
			for (int i = 0; i < records.length; i++) 
			{

				ConfigBag record = records[i];
				String[] cells = record.keys();
				for (String cell : cells) 
				{
					// Record i becomes element i of the array, and each visible cell is written at
					// its other:internalname, or at the cell name when that is unset.
					if(regJson.getColumn(cell).isHidden()) continue;
					String apiName = regJson.getColumnProperty(cell, "other:internalname");
					apiName = StringUtils.valueOrDefault(apiName, cell);
				
					writer.put("/json[" + i + "]/" + apiName, record.get(cell),
							 ModuleFilter.mapType(regJson.getColumnType(cell), ValueType.STRING));
				}
			}
			content = writer.toString();
			// An empty builder means no rows were written, so an empty JSON array is returned
			// instead of empty text.
			if (content.length() == 0) 
			{
				return "[]";
			} 
			else 
			{
				return content;
			}
		} 
		catch (Exception x) 
		{
			// Any failure in the lookup, fetch or writing is rethrown as a WrappedException; the
			// finally clears the builder either way.
			throw new WrappedException(x);
		}
		finally
		{
			writer.clear();
		}
	}	
	/**
	 * Serializes a single row to JSON at record offset 0.
	 * 
	 * @param insertValues
	 * @throws CrmException
	 */
	protected String toJson(ArrayList<ColumnValue> insertValues)
			throws CrmException 
	{
		JsonBuilder json = new JsonBuilder();
		appendRecordJson(json, insertValues, 0);
		return json.toString();
	}

	/**
	 * Wraps a COQL query in a JSON body under "select_query".
	 * 
	 * @param content
	 * @throws CrmException
	 */
	protected String buildSelectJson(String content)
			throws CrmException 
	{
		JsonBuilder json = new JsonBuilder();
		json.put("/json/select_query", content, ValueType.STRING);
		return json.toString();
	}

	/**
	 * Returns an ArrayList of JSON strings, each holding up to 100 records
	 * read from the cursor.
	 * 
	 * @param reader
	 * @param metaStore
	 * @param allFields
	 * @return
	 * @throws CrmException
	 */
	protected ArrayList<String> collectJsonChunks(RecordCursor reader,
			RecordMeta metaStore, boolean allFields) throws CrmException 
	{
		JsonBuilder json = new JsonBuilder();
		ArrayList<ColumnValue> row;
		int rowCount = 0;
		int objectCount = 0;
		ArrayList<String> chunks = new ArrayList<String>();
		while (reader.next()) 
		{
			
			row = buildRecords(reader, metaStore, allFields);
			// objectCount is the record's index within the current chunk and is reset on each
			// flush, so every chunk starts at index 0, while rowCount counts all rows read.
			appendRecordJson(json, row, objectCount++);

			// rowCount counts rows already appended, so a chunk is flushed after every 100th
			// row. For example, 250 rows give chunks of 100, 100 and 50.
			if (((rowCount + 1) % 100) == 0) 
			{
				chunks.add(json.toString());
				json.clear();
				objectCount = 0;
			}
			rowCount++;
		}
		// The last partial chunk is flushed here; a cursor with no rows yields an empty list.
		if (!"".equals(json.toString())) 
		{
			chunks.add(json.toString());
			json.clear();
		}
		return chunks;
	}

	/**
	 * Opens a cursor for reading data with the given SQL statement.
	 * 
	 * @param sql
	 * @return
	 * @throws CrmException
	 */
	protected RecordCursor openReader(String sql)
			throws CrmException 
	{
		try 
		{
			return queryEngine.open(new SqlRequest(sql));
		} 
		catch (Exception x) 
		{
			throw new WrappedException(StringUtils.toError(x));
		}
	}

	/**
	 * Rebuilds the query string with the paging parameter advanced and keeps every other parameter
	 * in order. For example, ?page=2&per_page=200 with isV3 true gives ?page=3&per_page=200, and
	 * with isV3 false the page stays 2. The url needs a ? followed by parameters, and a page
	 * parameter needs a numeric value.
	 */
	protected String nextPageUrl(String url, boolean isV3, int currentPage,
			String page_token) {
		String last = "";
		String[] pair;
		StringBuilder complete;
		String[] pieces = StringUtils.split(url, "?");

		complete = new StringBuilder(pieces[0] + "?");
		String[] params = StringUtils.split(pieces[1], "&");
		for (int i = 0; i < params.length; i++) {
			last = params[i];
			pair = StringUtils.split(last, "=");
			if (i != 0) {
				complete.append("&");
			}
			if ("page".equals(pair[0])) {
				int newPage = Integer.parseInt(pair[1]);
				
				// When the connection's schema is v4, compared ignoring case, page=N is replaced
				// by page_token with the given token.
				if(StringUtils.equalsIgnoreCase(connection.getProperty("schema"),"v4"))
				{
					complete.append("page_token=").append(page_token);
				}
				else
				{
					complete.append("page=").append(isV3 ? newPage + 1 : newPage);
				}

			} else if ("page_token".equals(pair[0])) {
				// An existing page_token parameter always takes the new token.
				complete.append("page_token=").append(page_token);
			} else {
				complete.append(last);
			}
		}

		return complete.toString();
	}

	/**
	 * Builds one result row holding id and Success as the text true or false; for any status other
	 * than success, ignoring case, it also holds the error message and status code.
	 */
	protected void addResultRow(Vector<ConfigBag> rows, String id,
			String status, String statusCode, String details)
			throws CrmException 
	{

		ConfigBag jsonBag = writer.createSettings();
		boolean success = StringUtils.equalsIgnoreCase(status, "success");

		jsonBag.put("id", id);
		jsonBag.put("Success", success + "");
		if (!success) {
			jsonBag.put("ErrorMessage", details);
			jsonBag.put("ErrorStatusCode", statusCode);
		}

		rows.add(jsonBag);

	}

	/**
	 * Runs one API call through ZohoApiClient with the op's settings; each row at the repeat path
	 * goes to the callback. Returns the call's settings, which then hold the paging values of the
	 * response (morerecords, nextpagetoken).
	 */
	protected ConfigBag callApi(String method, String url, String body, String repeat, RecordCallback rows) throws CrmException {
		// A fresh settings bag for each call keeps url, method, body and repeat path out of
		// settings and out of later calls; settings are copied first, so these four override any
		// entries of the same name.
		ConfigBag call = writer.createSettings();
		StringUtils.copyEntries(settings, call, true);
		call.put("url", url);
		call.put("requesttype", method);
		call.put("postdata", body);
		call.put("repeatelementxpath", repeat);
		writer.execute(new ZohoApiClient(), call, rows);
		return call;
	}

	protected void writeIds() throws CrmException {
		writer.setValue("@affectedrows", recordIds.size() + "");
		writer.nextRow();
		for (String id : recordIds) {
			writer.setValue("Id", id);
			writer.nextRow();
		}

	}

	/**
	 * Pairs each cursor column with its field metadata: the cursor index gives the RecordMeta
	 * column, and its name is looked up in tableMeta. Null values are left out unless allFields is
	 * set.
	 */
	private ArrayList<ColumnValue> buildRecords(RecordCursor reader,
			RecordMeta metaStore, boolean allFields) throws CrmException {
		String value;
		String columnName;
		int columnIndex;
		ColumnValue cr;
		String fieldName;
		ArrayList<ColumnValue> elements = new ArrayList<>();

		String[] cols = reader.getColumnNames();
		for (int i = 0; i < cols.length; i++) {
			columnName = cols[i];
			value = reader.getValue(reader.indexOf(columnName));
			if (value != null || allFields) {
				cr = new ColumnValue();
				cr.value = value;
				columnIndex = reader.indexOf(columnName);
				fieldName = metaStore.columns[columnIndex].getName();
				cr.setField(tableMeta.getColumn(fieldName));
				elements.add(cr);
			}
		}
		return elements;
	}

	/**
	 * Collects the values of simple criteria joined by AND into criteriaValues,
	 * keyed by the lower-cased column.
	 * 
	 * @param c
	 * @throws CrmException
	 */

	protected void collectCriteria(Criteria c) throws CrmException {

		// Only AND branches are walked; an OR composite is skipped along with both its sides, so
		// only criteria reachable through ANDs contribute.
		if (c instanceof CompositeCriteria) {

			CompositeCriteria cc = (CompositeCriteria) c;

			if (cc.getOperator() == LogicalOperator.And) {
				collectCriteria(cc.getLeft());
				collectCriteria(cc.getRight());
			}
		} else if (c instanceof SimpleCriteria) {

			ColumnValue cell = new ColumnValue();
			ColumnValue valueCell = new ColumnValue();
			ModuleFilter.resolveCriteria((SimpleCriteria) c, cell, valueCell,
					tableMeta, ((SimpleCriteria) c).getOperator(),
					null);
			// Criteria without a value, such as IS NULL, add no value.
			if (valueCell.value != null) {
				// Keys are lower-cased column names, and a second criterion on the same column
				// overwrites the first.
				criteriaValues.put(cell.value.toLowerCase(), valueCell.value);
			}

		}

	}

	/**
	 * Lists the statement's selected columns with their metadata and skips hidden fields; value
	 * holds the column expression's text, or null when the column has no expression.
	 */
	public ArrayList<ColumnValue> getColumns() throws CrmException {
		String cell;
		String label;
		ArrayList<ColumnValue> columns = new ArrayList<>();
		ColumnValue cr;
		for (NodeItem column : parsedQuery.getStatement().getColumns()) {
			cell = column.getName();
			FieldInfo metaCol = tableMeta.getColumn(cell);
			if(metaCol.isHidden()) continue;
			label = column.isEmpty() ? null : column.getExpression().getValue().asString("");
			cr = new ColumnValue();
			cr.field = metaCol;
			cr.value = label;
			columns.add(cr);

		}
		return columns;
	}

	/**
	 * Generates the column metadata for a field description. Object, layout
	 * and user lookup fields are written as lookup columns.
	 * 
	 * @param description
	 * @throws CrmException
	 */
	public void describeField(ConfigBag description,
			boolean isActivity, boolean nameMismatch, boolean coqlSupported) throws CrmException
	{
		// label starts as field_label with spaces removed, so Created Time becomes CreatedTime.
		String label = StringUtils.replace(description.get("field_label"),
				" ", "");
		String type = description.get("data_type");
		
		
		// Without display names the API name is the label and the simple-name option is ignored.
		if(!useDisplayNames)
		{
			label = description.get("api_name");
		}
		else if(useSimpleNames)
		{
			label = StringUtils.toSimpleName(label);
		}		

		// When isActivity is set, the time columns are renamed and lookups are not treated as
		// strings.
		if (isActivity) 
		{
		
			// These renames only match labels built from display names; an api_name such as
			// Created_Time does not equal CreatedTime.
			if (StringUtils.equalsIgnoreCase(label, "CreatedTime")) 
			{
				label = "CreatedAt";
				
			} 
			else if (StringUtils.equalsIgnoreCase(label, "ModifiedTime")) 
			{
				label = "ModifiedAt";
				
			}
		}
		
		 
		
		String jsontype = description.get("json_type");
		
		// JSON objects, layout and user lookups become lookup columns; asStr is off for activity
		// tables, which in addLookupColumns drops the operators on the _Id column and the owner
		// name split.
		if ("jsonobject".equals(jsontype) || 
		     StringUtils.equalsIgnoreCase(label, "layout") || 
		     "userlookup".equals(type)
			) 
		{

			addLookupColumns(label, description, !isActivity, nameMismatch, coqlSupported);
			
		} 
	
		
		else if ("jsonarray".equals(jsontype))
		{
			// JSON arrays are typed as strings, and so get other:aggregate, except multi-select
			// picklists, which keep their mapped type.
			addColumn(label, description, !type.equalsIgnoreCase("multiselectpicklist"), type);
		}
		
		else
		{
			if(StringUtils.equalsIgnoreCase(type, "ALARM"))
			{
				// ALARM fields change api_name in the caller's description to end in /ALARM, so
				// the apiname and label written by addColumn carry that suffix.
				description.put("api_name", description.get("api_name") + "/ALARM");
			}
			addColumn(label, description, false,  type);
		}

	}
	
	/**
	 * Maps columns as describeField does but without activity renames; lookups always get asStr
	 * false and nameMismatch true, so each lookup yields an _Id column with no operators and
	 * always an _Name column.
	 */
	public void describeFieldSimple(ConfigBag description, boolean coqlSupported)
			throws CrmException
	{
		String label = StringUtils.replace(description.get("field_label"),
				" ", "");
		String type = description.get("data_type");
		
		if(!useDisplayNames)
		{
			label = description.get("api_name");
		}
		else if(useSimpleNames)
		{
			label = StringUtils.toSimpleName(label);
		}			

		 
		
		String jsontype = description.get("json_type");

		if ("jsonobject".equals(jsontype) || StringUtils.equalsIgnoreCase(label, "layout") ||
				"userlookup".equals(type)) 
		{

			addLookupColumns(label, description, false, true, coqlSupported);
			
		} 
		else if ("jsonarray".equals(jsontype))
		{
			addColumn(label, description, !type.equalsIgnoreCase("multiselectpicklist"), type);
		}
		else
		{
			if(StringUtils.equalsIgnoreCase(type, "ALARM"))
			{
				description.put("api_name", description.get("api_name") + "/ALARM");
			}
			addColumn(label, description, false, type);
		}

	}

	private void addColumn(String label, ConfigBag description,
			boolean asStr, String type) throws CrmException {
		// A column labelled id takes its api_name instead, and if that is also id it becomes
		// Id_CustomModule.
		if(StringUtils.equalsIgnoreCase(label, "id"))
		{
			label = description.get("api_name");
			
			if(StringUtils.equalsIgnoreCase(label, "id"))
			{
				label = "Id_CustomModule";
			}
		}
		
		// A repeated label is skipped before anything is written, so nothing is emitted for it.
		if (writtenColumns.contains(label)) return;		
		// Under COQL a subform column is flagged as a pseudo column.
		if(useCoql && StringUtils.equalsIgnoreCase(type, "subform"))
		{
			writer.setValue("IsPseudoColumn", "true");
		}
		
		writer.setValue("BaseCatalogName", connection.getCatalog());
		writer.setValue("BaseSchemaName", connection.getSchemaName());
		writer.setValue("ColumnName", label);
		
		// Filter operators are listed only under COQL, for fields not in exemptFields and not of
		// type textarea; other columns get None.
		if(useCoql && !StringUtils.arrayContains(exemptFields, label, true) && !StringUtils.equalsIgnoreCase(description.get("data_type"),"textarea"))
		{
			writer.setValue("other:supportedoperators", getSupportedOperators(description));
		}
		else
		{
			writer.setValue("other:supportedoperators", "None");
		}
		
		
		// asStr columns are typed string; otherwise toSqlType maps the API type, so currency
		// becomes DECIMAL and lookup becomes LONG.
		String dataType = (asStr) ? "string" : toSqlType(type);
		writer.setValue("DataTypeName", dataType);
		// Integer and long columns take their precision from length, decimals add precision and
		// scale, and datetime gets no size; every other type, including DATE and BOOLEAN, gets a
		// ColumnSize.
		if (dataType.equalsIgnoreCase("INT") || dataType.equalsIgnoreCase("LONG")
				|| dataType.equalsIgnoreCase("DOUBLE"))
		{
			writer.setValue("NumericPrecision", description.get("length"));
		}
		
		else if (dataType.equalsIgnoreCase("DECIMAL")) 
		{
			addNumericInfo(description);
		} 
		else if (StringUtils.equalsIgnoreCase(dataType, "DATETIME"))
		{
			
		}
		else
		{
			
			// The aggregate size replaces length only for asStr columns, and only when it is set
			// to something other than -1.
			if(!StringUtils.equalsIgnoreCase(aggregateColumnSize,"-1") && asStr)
			{
				writer.setValue("ColumnSize", aggregateColumnSize);
			}
			else
			{
				writer.setValue("ColumnSize", description.get("length"));
			}
		}
		

		writer.setValue("IsReadOnly", description.get("read_only"));
		writer.setValue("other:apiname", description.get("api_name"));
		writer.setValue("label", description.get("api_name"));
		
	 
		writer.setValue("other:customfield", description.get("custom_field"));
		writer.setValue("other:jsontype", description.get("json_type"));
		writer.setValue("other:fieldtype", type);
		// A field with any picklist values is marked as a picklist.
		if (description.count("pick_list_values_actual_value") != 0) 
		{
			writer.setValue("other:ispicklist", "true");
		}
		if (asStr) 
		{
			// This marks the column for appendRecordJson, which turns a non-empty other:aggregate
			// into a JSON array of strings.
			writer.setValue("other:aggregate", "/" + description.get("api_name"));
		}
		// nextRow ends this column's row, and the label is recorded only after that.
		writer.nextRow();
		writtenColumns.add(label);
	}

	/**
	 * Maps the API data type, ignoring case, to a comma-separated list of operators: text and
	 * picklist allow equality, LIKE and IN forms; any type containing lookup drops LIKE; date,
	 * datetime, number and currency add comparisons; boolean allows only =; any other type gets an
	 * empty string.
	 */
	private String getSupportedOperators(ConfigBag description) throws CrmException 
	{
		if (StringUtils.equalsIgnoreCase("text", description.get("data_type")) || StringUtils.equalsIgnoreCase("picklist", description.get("data_type")))
		{
			return "=,!=,LIKE,NOT_LIKE,IN,NOT_IN,IS,IS_NOT";
		}
		
		else if (StringUtils.contains(description.get("data_type"), "lookup", true))
		{
			return "=,!=,IN,NOT_IN,IS,IS_NOT";
		}
		else if (StringUtils.equalsIgnoreCase("date", description.get("data_type")) || StringUtils.equalsIgnoreCase("datetime", description.get("data_type")) ||
				StringUtils.equalsIgnoreCase("number", description.get("data_type")) || StringUtils.equalsIgnoreCase("currency", description.get("data_type")))
		{
			return "=,!=,>=,>,<=,<,IN,NOT_IN,IS,IS_NOT";
		}
		
		else if(StringUtils.equalsIgnoreCase("boolean", description.get("data_type")))
		{
			return "=";
		}
		return "";
		
	}

	/**
	 * Precision and scale are each written only when the description has a non-empty value.
	 */
	private void addNumericInfo(ConfigBag description)
			throws CrmException 
	{
		String length = description.get("length");
		
		if (!StringUtils.isEmpty(length))
		{
			writer.setValue("NumericPrecision", length);
		}
		String decimals = description.get("decimal_place");
		if (!StringUtils.isEmpty(decimals))
		{
			writer.setValue("NumericScale", decimals);
		}
	}

	/**
	 * Writes one row per part of a lookup without going through addColumn, so there is no catalog,
	 * size or duplicate check. For example, api_name and label Owner, with COQL and coqlSupported
	 * on, nameMismatch off and asStr on, give Owner_Id at Owner.id plus Owner_FirstName and
	 * Owner_LastName. Otherwise they give Owner_Id at Owner/id and, when nameMismatch is set or
	 * COQL is off, Owner_Name at Owner/name.
	 */
	private void addLookupColumns(String label,
			ConfigBag description, boolean asStr, boolean nameMismatch, boolean coqlSupported)
			throws  CrmException {
		
		writer.setValue("ColumnName", label + "_Id");
		writer.setValue("DataTypeName", "STRING");
	
		if(useCoql && asStr)
		{
			writer.setValue("other:supportedoperators", getSupportedOperators(description));
		}
		else
		{
			writer.setValue("other:supportedoperators", "None");
		}

		// parentisobject makes appendRecordJson write a null value as an empty parent path instead
		// of skipping it silently.
		writer.setValue("other:parentisobject", "true");

		if(useCoql && coqlSupported && StringUtils.arrayContains(ownerFields, description.get("api_name"), true) 
					&& !nameMismatch && asStr)
		{
			writer.setValue("other:apiname", description.get("api_name") + ".id");
			writer.nextRow();
			writer.setValue("ColumnName", label + "_FirstName");
			writer.setValue("DataTypeName", "STRING");
			writer.setValue("other:apiname", description.get("api_name") + ".first_name");
			writer.setValue("other:supportedoperators", getSupportedOperators(description));
			writer.setValue("other:parentisobject", "true");
			writer.nextRow();
			writer.setValue("ColumnName", label + "_LastName");
			writer.setValue("DataTypeName", "STRING");
			writer.setValue("other:apiname", description.get("api_name") + ".last_name");
			writer.setValue("other:supportedoperators", getSupportedOperators(description));
			writer.setValue("other:parentisobject", "true");

			writer.nextRow();
		}
		else
		{

			// appendRecordJson trims this slash form back to its parent when the value is null.
			writer.setValue("other:apiname", description.get("api_name") + "/id");
			writer.nextRow();
			// The _Name column is added only when COQL is off or nameMismatch is set.
			if(nameMismatch || !useCoql)
			{
				writer.setValue("ColumnName", label + "_Name");
				writer.setValue("DataTypeName", "STRING");
				writer.setValue("other:apiname", description.get("api_name") + "/name");
				writer.setValue("other:parentisobject", "true");
				writer.nextRow();
			}
		}
	}

	/**
	 * Unknown or missing API types default to STRING.
	 */
	private String toSqlType(String apiType) 
	{
		String type = "STRING";
		if ("date".equals(apiType)) 
		{
			type = "DATE";
		} 
		else if ("datetime".equals(apiType)) 
		{
			type = "DATETIME";
		} 
		else if ("currency".equals(apiType)  || "decimal".equals(apiType)) 
		{
			type = "DECIMAL";
		} 
		else if ("integer".equals(apiType)) 
		{ 
			type = "INT";
		} 
		else if ("bigint".equals(apiType)  || "lookup".equals(apiType)) 
		{
			type = "LONG";
		} 		
		else if ("boolean".equals(apiType)) 
		{
			type = "BOOLEAN";
		}
		return type;
	}

 
}
