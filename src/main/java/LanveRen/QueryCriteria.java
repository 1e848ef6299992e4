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
}
