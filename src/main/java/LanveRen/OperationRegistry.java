/*
 * Maps an op name, lowercased first so case is ignored, to a new provider instance on each call;
 * any name not listed throws a CrmException with code "500".
 */
package LanveRen;

/**
 * The ops that scripts name in rsb:call and rsb:push, created by name (ignoring case).
 */
public class OperationRegistry
{
	public static ColumnProvider create(String name) throws CrmException {
		switch (name.toLowerCase()) {
			case "zohocrmadolisttables": return new BuiltinTables();
			case "zohocrmadolistcolumns": return new ModuleColumns();
			case "zohocrmadoselect": return new ZohoSelect();
			case "zohocrmadotestconnection": return new ZohoTestConnection();
			// The insert, update and delete names all get the same write provider class.
			case "zohocrmadoinsert": case "zohocrmadoupdate": case "zohocrmadodelete": return new ZohoWrite();
			// The get-deleted name reuses the select provider class.
			case "zohocrmadogetdeleted": return new ZohoSelect();
			case "corelistindexes": return new CoreListIndexes();
			case "zohocrmadoexecuteoperation": return new ZohoExecuteOperation();
			case "corecreateschema": return new CoreCreateSchema();
			case "coreclearmetadatacache": return new CoreClearMetadataCache();
			case "coreinstalllicense": return new CoreInstallLicense();
			default: throw new CrmException("500", "The operation " + name + " is not available.");
		}
	}
}
