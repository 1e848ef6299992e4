package LanveRen;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One run of an op: its input settings, the objects of the statement it serves ("connection",
 * "query" and any "stream:" attachments) and the sink of the rows it writes. setValue fills the
 * current row and nextRow hands it on.
 */
public class MetaDataRequest
{
	private final ConfigBag config;
	private final Hashtable<String, Object> attributes;
	private final RecordCallback sink;
	private ConfigBag row = new ConfigBag();

	public MetaDataRequest(ConfigBag config, Hashtable<String, Object> attributes, RecordCallback sink) {
		this.config = config;
		this.attributes = attributes;
		this.sink = sink;
	}

	public ConfigBag getConfig() {
		return config;
	}

	public String getValue(String name) {
		return config.get(name);
	}

	public int getValueCount(String name) {
		return config.count(name);
	}

	public String getValueAt(String name, int index) {
		return config.getAt(name, index);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** An attached stream by "stream:" and the input's name, ignoring case. */
	public Object getAttachment(String name) {
		for (String key : attributes.keySet()) {
			if (key.equalsIgnoreCase(name)) return attributes.get(key);
		}
		return null;
	}

	public ConnectionInfo getConnection() {
		return (ConnectionInfo) attributes.get("connection");
	}

	/** The connection's properties, which an op copies under its own settings. */
	public ConfigBag getContext() {
		return getConnection().getProperties();
	}

	public ConfigBag createSettings() {
		return new ConfigBag();
	}

	/** Adds a value to the current row; a second value under one name is kept beside the first. */
	public void setValue(String name, Object value) {
		row.add(name, value == null ? null : String.valueOf(value));
	}

	public void nextRow() throws CrmException {
		ConfigBag done = row;
		row = new ConfigBag();
		if (sink != null) sink.onRecord(done);
	}

	/** Runs a sub-op with the given settings and the same statement objects; each row it writes goes to the callback. */
	public void execute(ColumnProvider op, ConfigBag settings, RecordCallback callback) throws CrmException {
		op.execute(new MetaDataRequest(settings, attributes, callback));
	}

	/** Runs a sub-op and returns the rows it writes. */
	public ConfigBag[] fetchRows(ColumnProvider op, ConfigBag settings) throws CrmException {
		ArrayList<ConfigBag> rows = new ArrayList<>();
		execute(op, settings, rows::add);
		return rows.toArray(new ConfigBag[0]);
	}
}
