package LanveRen;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the rows of a #TEMP table that statements filled, or of an aggregate input, for the
 * writes that send them.
 */
public class RecordFetcher
{
	public static ConfigBag[] fetch(QueryEngine engine, String entity, String sql, String filter, boolean a, boolean b) throws CrmException {
		return engine.getTempRows(entity).toArray(new ConfigBag[0]);
	}

	/**
	 * The rows of an aggregate input, each member a column: the name of a #TEMP table (its rows,
	 * which are used up, as a write from a #TEMP table uses them), or JSON text, one object or an
	 * array of objects, such as {"RelatedRecordId":"1","MemberStatus":"Invited","RelatedRecordId#2":"2"}.
	 */
	public static RecordCursor query(QueryEngine engine, String aggregate, String sql, String filter, boolean a, boolean b) throws CrmException {
		List<ConfigBag> rows;
		if (StringUtils.endsWith(aggregate.trim(), "#TEMP", true)) {
			rows = new ArrayList<>(engine.getTempRows(aggregate.trim()));
			release(engine, aggregate.trim());
		} else {
			JsonResultParser parser = new JsonResultParser(null);
			parser.parse(aggregate, "/json");
			rows = parser.getResponses();
		}
		return new RecordCursor(QueryEngine.columnsOf(rows), rows, -1);
	}

	public static void release(QueryEngine engine, String entity) {
		engine.dropTemp(entity);
	}
}
