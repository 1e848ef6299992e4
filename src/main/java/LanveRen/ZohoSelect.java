package LanveRen;

/**
 * The op zohocrmadoSelect: reads a table's rows from the API, page by page, through the URL (or,
 * for a COQL module, the COQL query) that SqlQueryBuilder builds, and writes one row per record
 * with each column read from its API path. Columns marked other:mirrortooutput take the value
 * the WHERE clause gave them, when it gave one. The engine applies the WHERE, ORDER BY
 * and paging of the statement to the rows written.
 */
public class ZohoSelect extends CrmQueryDriver implements ColumnProvider
{
	private int written;

	@Override
	public String getName() {
		return "zohocrmadoSelect";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		configure(req);
		ModuleMeta meta = ModuleFilter.findModule(req, tableName, true);
		ExtendedCriteria query = parsedQuery.getStatement();
		if (query.getCriteria() != null) collectCriteria(query.getCriteria());
		// The rows are filtered and sorted here too, so the API must send the columns the WHERE and ORDER BY read.
		if (query.getCriteria() != null || query.getSortItems() != null) queryBuilder.setFetchFields(false);
		boolean staticTable = StringUtils.toBoolean(settings.get("statictable"), false) || StringUtils.toBoolean(meta.get("other:isstatictable"), false);
		if (!staticTable) {
			queryBuilder.setModuleApiName(meta.get("other:moduleapiname"));
			if (StringUtils.toBoolean(meta.get("other:isview"), false)) queryBuilder.setCvid(meta.get("other:id"));
		}
		boolean coql = !StringUtils.isEmpty(meta.get("other:iscoqlsupported"));
		// COQL sends only the fields it selects, so the columns the WHERE and ORDER BY read join its select list while it is built.
		int selected = query.getItems().size();
		if (coql) addColumns(query.getCriteria(), query.getItems());
		if (coql && query.getSortItems() != null) for (SortItem item : query.getSortItems()) addColumn(item.getName(), query.getItems());
		String url = queryBuilder.buildQuery();
		query.getItems().subList(selected, query.getItems().size()).clear();
		String select = coql ? queryBuilder.sql.toString() : null;
		// Without a WHERE or ORDER BY, the rows past OFFSET + LIMIT are never needed.
		int wanted = query.getCriteria() == null && query.getSortItems() == null && query.getLimit() >= 0 ? query.getOffset() + query.getLimit() : -1;
		String repeat = StringUtils.valueOrDefault(meta.get("other:repeatelementxpath"), StringUtils.valueOrDefault(settings.get("repeatelementxpath"), "/json/data"));
		settings.put("subrepeatelement", meta.get("other:subrepeatelement"));
		for (int page = 1; wanted < 0 || written < wanted; page++) {
			String body = null;
			if (coql) {
				queryBuilder.sql = new StringBuilder(select);
				queryBuilder.setOffset((page - 1) * pageSize);
				queryBuilder.setLimit(pageSize);
				body = buildSelectJson(queryBuilder.finishSql());
			}
			ConfigBag call = callApi(coql ? "post" : "get", url, body, repeat, this::writeRow);
			if (!StringUtils.toBoolean(call.get("morerecords"), false)) break;
			if (!coql) url = nextPageUrl(url, true, page, call.get("nextpagetoken"));
		}
	}

	private void addColumns(Criteria c, NodeList<NodeItem> items) throws CrmException {
		if (c instanceof CompositeCriteria) {
			addColumns(((CompositeCriteria) c).getLeft(), items);
			addColumns(((CompositeCriteria) c).getRight(), items);
		} else if (c instanceof NegatedCriteria) {
			addColumns(((NegatedCriteria) c).getCriteria(), items);
		} else if (c instanceof SimpleCriteria) {
			addColumn(((SimpleCriteria) c).getColumn(), items);
		}
	}

	/** A column the table lacks is refused as the engine refuses it, before the query builder reads its field. */
	private void addColumn(String name, NodeList<NodeItem> items) throws CrmException {
		tableMeta.requireColumn(name);
		items.add(new NodeItem(name, null, null));
	}

	/** Writes a record's value of each column (not the pseudo columns, which are filters only). */
	private void writeRow(ConfigBag record) throws CrmException {
		for (FieldInfo column : tableMeta.getColumns()) {
			if (StringUtils.toBoolean(column.getProperty("IsPseudoColumn"), false)) continue;
			String mirror = column.getProperty("other:mirrortooutput");
			String path = mirror != null && !mirror.matches("(?i)true|false") ? mirror
					: StringUtils.valueOrDefault(column.getProperty("other:apiname"), StringUtils.valueOrDefault(column.getProperty("other:aggregate"), column.getName()));
			String value = record.get(path.replaceAll("^/", "").replace('/', '_'));
			if (StringUtils.toBoolean(mirror, false) && criteriaValues.containsKey(column.getName().toLowerCase())) value = criteriaValues.get(column.getName().toLowerCase());
			writer.setValue(column.getName(), value);
		}
		writer.nextRow();
		written++;
	}
}
