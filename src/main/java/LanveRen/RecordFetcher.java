package LanveRen;

/**
 * Reads the rows of a #TEMP table that statements filled, for the writes that send them.
 */
public class RecordFetcher
{
	public static ConfigBag[] fetch(QueryEngine engine, String entity, String sql, String filter, boolean a, boolean b) throws CrmException {
		return engine.getTempRows(entity).toArray(new ConfigBag[0]);
	}

	public static void release(QueryEngine engine, String entity) {
		engine.dropTemp(entity);
	}
}
