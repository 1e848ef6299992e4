package LanveRen;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The op of CreateSchema: writes the schema file of a table, an .rsd script holding the table's
 * columns as the engine knows them (attr, and input for the pseudo columns) and a block per
 * method that runs the op the procedure names (getop, postop, mergeop, deleteop, getdeletedop).
 * The script goes to FileName, else to the FileStream attachment, else to the FileData output.
 */
public class CoreCreateSchema implements ColumnProvider
{
	/** The column properties of the engine and the script attributes they are written as; other: properties keep their names. */
	private static final String[][] ATTRIBUTES = { { "ColumnName", "name" }, { "DataTypeName", "xs:type" }, { "IsKey", "key" },
		{ "IsReadOnly", "readonly" }, { "Required", "required" }, { "ColumnSize", "columnsize" }, { "References", "references" },
		{ "default", "default" }, { "values", "values" }, { "Description", "desc" } };
	private static final String[][] METHODS = { { "GET", "getop" }, { "POST", "postop" }, { "MERGE", "mergeop" }, { "DELETE", "deleteop" },
		{ "GETDELETED", "getdeletedop" } };

	@Override
	public String getName() {
		return "coreCreateSchema";
	}

	@Override
	public void execute(MetaDataRequest req) throws CrmException {
		QueryEngine engine = req.getConnection().getQueryEngine();
		String table = req.getValue("TableName");
		ConfigBag info = engine.getTableInfo(table);
		StringBuilder rsd = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n  <rsb:info");
		attribute(rsd, "title", info.get("TableName"));
		attribute(rsd, "desc", info.get("Description"));
		rsd.append(">\n");
		for (ConfigBag column : engine.getColumns(table)) {
			rsd.append(StringUtils.toBoolean(column.get("IsPseudoColumn"), false) ? "    <input" : "    <attr");
			for (String[] a : ATTRIBUTES) attribute(rsd, a[1], column.get(a[0]));
			for (String key : column.findKeys("other:*")) attribute(rsd, key, column.get(key));
			rsd.append(" />\n");
		}
		rsd.append("  </rsb:info>\n");
		for (String[] m : METHODS) {
			if (StringUtils.isEmpty(req.getValue(m[1]))) continue;
			rsd.append("  <rsb:script method=\"").append(m[0]).append("\">\n    <rsb:call op=\"").append(req.getValue(m[1]))
				.append("\">\n      <rsb:push />\n    </rsb:call>\n  </rsb:script>\n");
		}
		rsd.append("</rsb:script>\n");
		byte[] bytes = rsd.toString().getBytes(StandardCharsets.UTF_8);
		OutputStream stream = (OutputStream) req.getAttachment("stream:FileStream");
		try {
			if (!StringUtils.isEmpty(req.getValue("FileName"))) Files.write(Path.of(req.getValue("FileName")), bytes);
			else if (stream != null) stream.write(bytes);
			else req.setValue("FileData", rsd.toString());
		} catch (IOException ex) {
			throw new WrappedException(ex);
		}
		req.setValue("Result", "Success");
		req.nextRow();
	}

	/** Appends name="value" with the value escaped for XML; an empty value is left out. */
	private static void attribute(StringBuilder sb, String name, String value) {
		if (StringUtils.isEmpty(value)) return;
		sb.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
	}
}
