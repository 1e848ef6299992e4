package LanveRen;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs one table or procedure script. rsb:info gives the columns (attr), inputs and outputs;
 * rsb:set writes a setting of the _input item (or of item a for "a.b"); a nested rsb:script
 * runs only for its method; rsb:call runs an op and runs its children once per output row,
 * bound to the call's output item; rsb:push sends an item, or every row of an op, to the result.
 */
public class ScriptRunner
{
	private final ScriptElement root;
	private final ScriptElement info;

	private ScriptRunner(ScriptElement root) {
		this.root = root;
		ScriptElement found = null;
		for (ScriptElement child : root.getChildren()) {
			if (child.getKind().equals("info")) found = child;
		}
		this.info = found;
	}

	/** The script of that file name ("Users.rsd") for the connection's API version, or null. */
	public static ScriptRunner load(String version, String fileName) throws CrmException {
		String text = SchemaRegistry.forVersion(version).getSchema(fileName.toUpperCase());
		return text == null ? null : new ScriptRunner(ScriptElement.parse(text));
	}

	public String getTitle() {
		return info.getAttribute("title");
	}

	/** The attributes of rsb:info, with the title as TableName and the description as Description. */
	public ConfigBag getInfo() {
		ConfigBag bag = toBag(info);
		bag.put("TableName", getTitle());
		return bag;
	}

	public List<ConfigBag> getColumns() {
		return elements("attr");
	}

	public List<ConfigBag> getInputs() {
		return elements("input");
	}

	public List<ConfigBag> getOutputs() {
		return elements("output");
	}

	/** Whether the script has a block for the method; with null, whether it has any method block. */
	public boolean hasMethod(String method) {
		for (ScriptElement child : root.getChildren()) {
			if (child.getKind().equals("script") && (method == null || method.equalsIgnoreCase(child.getAttribute("method")))) return true;
		}
		return false;
	}

	private List<ConfigBag> elements(String kind) {
		List<ConfigBag> result = new ArrayList<>();
		for (ScriptElement child : info.getChildren()) {
			if (child.getName().equals(kind)) result.add(toBag(child));
		}
		return result;
	}

	/** An element's attributes under the names the driver's metadata uses; other: attributes are kept as they are. */
	private static ConfigBag toBag(ScriptElement elem) {
		ConfigBag bag = new ConfigBag();
		for (ScriptAttribute attr : elem.attributes) {
			String name = attr.getName().toLowerCase();
			switch (name) {
				case "name": name = "ColumnName"; break;
				case "xs:type": name = "DataTypeName"; break;
				case "key": name = "IsKey"; break;
				case "readonly": name = "IsReadOnly"; break;
				case "required": name = "Required"; break;
				case "desc": case "description": name = "Description"; break;
				case "columnsize": case "xs:columnsize": name = "ColumnSize"; break;
				case "references": case "refrences": name = "References"; break;
				default: name = attr.getName();
			}
			bag.put(name, attr.getValue());
		}
		return bag;
	}

	/** Runs the script for a method (GET, POST, MERGE, DELETE, GETDELETED; null for a procedure), sending each pushed row to out. */
	public void run(String method, ConfigBag input, Hashtable<String, Object> attributes, RecordCallback out) throws CrmException {
		Hashtable<String, ConfigBag> items = new Hashtable<>();
		items.put("_input", input);
		walk(root, method, items, null, attributes, out);
	}

	private void walk(ScriptElement parent, String method, Hashtable<String, ConfigBag> items, ConfigBag current,
			Hashtable<String, Object> attributes, RecordCallback out) throws CrmException {
		for (ScriptElement elem : parent.getChildren()) {
			switch (elem.getKind()) {
				case "set": {
					String attr = elem.getAttribute("attr");
					int dot = attr.indexOf('.');
					ConfigBag item = dot < 0 ? items.get("_input") : items.computeIfAbsent(attr.substring(0, dot), k -> new ConfigBag());
					item.put(attr.substring(dot + 1), elem.getAttribute("value"));
					break;
				}
				case "script":
					if (method != null && method.equalsIgnoreCase(elem.getAttribute("method"))) walk(elem, method, items, current, attributes, out);
					break;
				case "call": {
					String name = StringUtils.valueOrDefault(elem.getAttribute("output", "out"), "_out");
					ColumnProvider op = OperationRegistry.create(elem.getAttribute("op"));
					op.execute(new MetaDataRequest(items.get("_input"), attributes, row -> {
						items.put(name, row);
						walk(elem, method, items, row, attributes, out);
					}));
					break;
				}
				case "push":
					if (elem.getAttribute("op") != null) {
						ConfigBag input = items.get(StringUtils.valueOrDefault(elem.getAttribute("input"), "_input"));
						OperationRegistry.create(elem.getAttribute("op")).execute(new MetaDataRequest(input, attributes, out));
					} else {
						out.onRecord(elem.getAttribute("item") == null ? current : items.get(elem.getAttribute("item")));
					}
					break;
				default:
			}
		}
	}
}
