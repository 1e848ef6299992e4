package LanveRen;

import java.util.List;

/**
 * The columns of one table, found by name ignoring case.
 */
public class FieldMetaRegistry
{
	private final FieldInfo[] columns;

	public FieldMetaRegistry(List<ConfigBag> columns) {
		this.columns = new FieldInfo[columns.size()];
		for (int i = 0; i < this.columns.length; i++) this.columns[i] = new FieldInfo(columns.get(i), i);
	}

	/** The column of that name, or null. */
	public FieldInfo getColumn(String name) {
		for (FieldInfo column : columns) {
			if (StringUtils.equalsIgnoreCase(column.getName(), name)) return column;
		}
		return null;
	}

	/** The column of that name; a name the table lacks is refused. */
	public FieldInfo requireColumn(String name) throws CrmException {
		FieldInfo column = getColumn(name);
		if (column == null) throw new CrmException("300", "Column " + name + " does not exist.");
		return column;
	}

	public String getColumnProperty(String name, String property) {
		FieldInfo column = getColumn(name);
		return column == null ? null : column.getProperty(property);
	}

	public int getColumnType(String name) {
		return getColumn(name).getType();
	}

	public FieldInfo[] getColumns() {
		return columns;
	}

	public FieldInfo getFieldAt(int index) {
		return columns[index];
	}

	public int getFieldCount() {
		return columns.length;
	}
}
