/*
 * Extends a table query with sort items, a row limit and an offset, and writes them as clauses
 * after the base query's text.
 */
package LanveRen;

/**
 * A query with ORDER BY, LIMIT and OFFSET. A limit of -1 means none.
 */
public class ExtendedCriteria extends QueryCriteria
{
	private NodeList<SortItem> sortItems;
	/**
	 * A limit of 0 is kept and written as LIMIT 0.
	 */
	private int limit = -1;
	private int offset;

	public ExtendedCriteria(String tableName) {
		super(tableName);
	}

	public NodeList<SortItem> getSortItems() {
		return sortItems;
	}

	public void setSortItems(NodeList<SortItem> sortItems) {
		this.sortItems = sortItems;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public String toString() {
		// Each sort item is written by name, with DESC only for descending order; OFFSET is
		// written only when positive. For example, items a and b DESC with limit 10 and offset 0
		// add " ORDER BY a, b DESC LIMIT 10".
		StringBuilder sb = new StringBuilder(super.toString());
		for (int i = 0; sortItems != null && i < sortItems.size(); i++) {
			SortItem item = sortItems.get(i);
			sb.append(i == 0 ? " ORDER BY " : ", ").append(item.getName()).append(item.getOrder() == SortOrder.Desc ? " DESC" : "");
		}
		if (limit >= 0) sb.append(" LIMIT ").append(limit);
		return offset > 0 ? sb.append(" OFFSET ").append(offset).toString() : sb.toString();
	}
}
