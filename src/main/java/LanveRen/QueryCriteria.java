package LanveRen;

/**
 * The parts of a statement: its table, its columns (with values for writes) and its WHERE
 * criteria.
 */
public class QueryCriteria
{
	private String tableName;
	private Criteria criteria;
	private NodeList<NodeItem> items = new NodeList<>();

	public QueryCriteria(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getModuleName() {
		return tableName;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public NodeList<NodeItem> getItems() {
		return items;
	}

	public void setItems(NodeList<NodeItem> items) {
		this.items = items;
	}

	public NodeItem[] getColumns() {
		return items.toArray(new NodeItem[0]);
	}

	/** The statement as SQL text, for logs: SELECT items FROM table [WHERE criteria]. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SELECT ");
		for (int i = 0; i < items.size(); i++) {
			NodeItem item = items.get(i);
			sb.append(i > 0 ? ", " : "").append(item.getName());
			if (item.getNode() != null) sb.append(" = ").append(SimpleCriteria.literal(item.getNode()));
			if (!item.isEmpty()) sb.append(" AS ").append(item.getExpression().asString(""));
		}
		sb.append(" FROM ").append(tableName);
		return criteria == null ? sb.toString() : sb.append(" WHERE ").append(criteria).toString();
	}
}
