package LanveRen;

/**
 * The ops zohocrmadoInsert, zohocrmadoUpdate and zohocrmadoDelete (UPSERT goes through insert):
 * sends the statement's record as JSON, or the rows of a #TEMP table in bodies of 100, or deletes
 * by Id, and writes the count of records changed and then the id of each. A record the API
 * rejects fails the statement with the API's codes and details.
 */
public class ZohoWrite extends CrmQueryDriver implements ColumnProvider
{
	@Override
	public String getName() {
		return "zohocrmadoWrite";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		configure(req);
		ModuleMeta meta = ModuleFilter.findModule(req, tableName, true);
		ExtendedCriteria query = parsedQuery.getStatement();
		boolean staticTable = StringUtils.toBoolean(settings.get("statictable"), false);
		if (!staticTable) queryBuilder.setModuleApiName(meta.get("other:moduleapiname"));
		String root = StringUtils.valueOrDefault(settings.get("repeatelementxpath"), "/json/data").replaceAll("/$", "");
		if (statementType == SqlOperation.DELETE) {
			if (!StringUtils.contains(queryBuilder.buildQuery(), "?ids=", true) && !hasId(query.getCriteria())) throw noId();
			send(queryBuilder.buildQuery(), "delete", null, root);
		} else if (statementType == SqlOperation.UPDATE) {
			if (!hasId(query.getCriteria())) throw noId();
			send(queryBuilder.buildQuery(), "put", toJson(queryBuilder.toColumnValues(query.getItems())), root);
		} else {
			String url = statementType == SqlOperation.UPSERT || StringUtils.equalsIgnoreCase(tableName, "pipeline") ? queryBuilder.buildQuery() : baseUrl(query);
			String source = ModuleFilter.findNodeValue(query.getItems(), "#source");
			if (source == null) {
				send(url, "post", toJson(queryBuilder.toColumnValues(query.getItems())), root);
			} else {
				RecordCursor reader = openReader("SELECT * FROM " + source);
				try {
					for (String chunk : collectJsonChunks(reader, reader.getMeta(), false)) {
						send(url, "post", chunk, root);
					}
				} finally {
					RecordFetcher.release(queryEngine, source);
				}
			}
		}
		writeIds();
	}

	/** The table's endpoint with no record named: what an UPDATE without criteria would address. */
	private String baseUrl(ExtendedCriteria query) throws CrmException {
		SqlQueryBuilder base = new SqlQueryBuilder(new ExtendedCriteria(query.getTableName()), tableMeta, SqlOperation.UPDATE);
		base.setModuleUrl(moduleUrl);
		base.setSettingsUrl(settingsUrl);
		base.setModuleMeta(ModuleFilter.findModule(writer, tableName, true));
		if (!StringUtils.toBoolean(settings.get("statictable"), false)) base.setModuleApiName(ModuleFilter.findModule(writer, tableName, true).get("other:moduleapiname"));
		return base.buildQuery();
	}

	private static CrmException noId() {
		return new CrmException("300", "UPDATE and DELETE need the Id of each record in their WHERE clause (Id = '...' or Id IN (...)).");
	}

	private boolean hasId(Criteria c) throws CrmException {
		criteriaValues.clear();
		if (c != null) collectCriteria(c);
		return criteriaValues.containsKey("id");
	}

	/** Sends one request; each status it answers is kept, and the id of each success. */
	private void send(String url, String method, String body, String root) throws CrmException {
		callApi(method, url, body, root, status -> {
			addResultRow(rows, status.get("details_id"), status.get("status"), status.get("code"), status.get("message"));
			if (StringUtils.equalsIgnoreCase(status.get("status"), "success")) recordIds.add(status.get("details_id"));
		});
	}
}
