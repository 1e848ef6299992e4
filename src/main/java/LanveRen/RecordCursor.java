package LanveRen;

import java.util.List;

/**
 * The rows a statement returns, read forward, with their columns. A write also gives the count
 * of rows it changed.
 */
public class RecordCursor
{
	private final RecordMeta meta;
	private final List<ConfigBag> rows;
	private final int updateCount;
	private int position = -1;

	public RecordCursor(FieldInfo[] columns, List<ConfigBag> rows, int updateCount) {
		this.meta = new RecordMeta(columns);
		this.rows = rows;
		this.updateCount = updateCount;
	}

	public boolean next() {
		return ++position < rows.size();
	}

	/** The value of the column at the index in the current row; null for index -1, a column the cursor lacks. */
	public String getValue(int index) {
		return index < 0 ? null : rows.get(position).get(meta.columns[index].getName());
	}

	/** The index of the column of that name, ignoring case, or -1. */
	public int indexOf(String name) {
		for (int i = 0; i < meta.columns.length; i++) {
			if (StringUtils.equalsIgnoreCase(meta.columns[i].getName(), name)) return i;
		}
		return -1;
	}

	public String[] getColumnNames() {
		String[] names = new String[meta.columns.length];
		for (int i = 0; i < names.length; i++) names[i] = meta.columns[i].getName();
		return names;
	}

	public RecordMeta getMeta() {
		return meta;
	}

	public List<ConfigBag> getRows() {
		return rows;
	}

	public int getRow() {
		return position + 1;
	}

	/** Rows changed by a write, or -1 for a query. */
	public int getUpdateCount() {
		return updateCount;
	}
}
