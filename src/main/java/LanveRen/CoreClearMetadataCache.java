package LanveRen;

/**
 * The op of SYS_CLEARMETADATACACHE: empties the metadata cache of the connection, or with a
 * Name only that table's columns.
 */
public class CoreClearMetadataCache implements ColumnProvider
{
	@Override
	public String getName() {
		return "coreClearMetadataCache";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		req.getConnection().getQueryEngine().clearCache(req.getValue("Name"));
	}
}
