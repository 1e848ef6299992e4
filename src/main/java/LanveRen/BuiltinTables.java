package LanveRen;

/**
 * The op of Sys_Tables: lists the built-in tables of the connection's API version (a table whose
 * script writes is a TABLE, a read-only one a VIEW), then the account's modules and views.
 * Hidden, internal and system scripts are not listed.
 */
public class BuiltinTables implements ColumnProvider
{
	@Override
	public String getName() {
		return "zohocrmadoListTables";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		QueryEngine engine = req.getConnection().getQueryEngine();
		for (String name : SchemaRegistry.forVersion(engine.getVersion()).getTableNames()) {
			ScriptRunner script = name.endsWith(".RSD") ? ScriptRunner.load(engine.getVersion(), name) : null;
			if (script == null || script.getTitle().toLowerCase().startsWith("sys_")) continue;
			ConfigBag info = script.getInfo();
			if (StringUtils.toBoolean(info.get("other:ishidden"), false) || StringUtils.toBoolean(info.get("other:isinternal"), false)) continue;
			boolean writable = script.hasMethod("POST") || script.hasMethod("MERGE") || script.hasMethod("DELETE");
			if (writable ? !ModuleFilter.acceptsTables(req) : !ModuleFilter.acceptsViews(req)) continue;
			for (String key : info.keys()) {
				if (key.startsWith("other:")) req.setValue(key, info.get(key));
			}
			req.setValue("TableName", script.getTitle());
			req.setValue("TableType", writable ? "TABLE" : "VIEW");
			req.setValue("Description", info.get("Description"));
			req.setValue("CatalogName", req.getConnection().getCatalog());
			req.setValue("SchemaName", req.getConnection().getSchemaName());
			req.nextRow();
		}
		new ZohoModuleTables().execute(req);
	}
}
