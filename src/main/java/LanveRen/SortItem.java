package LanveRen;

/**
 * An ORDER BY column and its direction.
 */
public class SortItem
{
	private final String name;
	private final SortOrder order;

	public SortItem(String name, SortOrder order) {
		this.name = name;
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public SortOrder getOrder() {
		return order;
	}
}
