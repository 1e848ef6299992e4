package LanveRen;

import java.util.List;

/**
 * The op of Sys_Indexes: the key columns of the table named by TableName (of every listed table
 * when none is named), as the primary key index.
 */
public class CoreListIndexes implements ColumnProvider
{
	@Override
	public String getName() {
		return "coreListIndexes";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		QueryEngine engine = req.getConnection().getQueryEngine();
		String table = req.getValue("TableName");
		if (!StringUtils.isEmpty(table)) {
			write(req, engine, engine.getTableInfo(table).get("TableName"));
			return;
		}
		for (ConfigBag row : engine.getTables()) write(req, engine, row.get("TableName"));
	}

	private void write(MetaDataRequest req, QueryEngine engine, String table) throws CrmException {
		List<ConfigBag> columns = engine.getColumns(table);
		for (ConfigBag column : columns) {
			if (!StringUtils.toBoolean(column.get("IsKey"), false)) continue;
			req.setValue("IndexName", "PrimaryKey");
			req.setValue("ColumnName", column.get("ColumnName"));
			req.setValue("CatalogName", req.getConnection().getCatalog());
			req.setValue("SchemaName", req.getConnection().getSchemaName());
			req.setValue("TableName", table);
			req.setValue("IsUnique", "true");
			req.setValue("IsPrimary", "true");
			req.setValue("Type", column.get("DataTypeName"));
			req.setValue("SortOrder", "A");
			req.nextRow();
		}
	}
}
