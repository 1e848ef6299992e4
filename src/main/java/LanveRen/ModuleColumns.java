package LanveRen;

/**
 * The op zohocrmadoListColumns (Sys_TableColumns): a view's columns come from ZohoCrmTable, a
 * module's from ModuleFieldsHandler.
 */
public class ModuleColumns implements ColumnProvider
{
	@Override
	public String getName() {
		return "zohocrmadoListColumns";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		ModuleMeta meta = ModuleFilter.findModule(req, req.getValue("tablename"), true);
		(StringUtils.toBoolean(meta.get("other:isview"), false) ? new ZohoCrmTable() : new ModuleFieldsHandler()).execute(req);
	}
}
