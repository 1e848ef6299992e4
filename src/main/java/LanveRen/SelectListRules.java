package LanveRen;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The normalization rules that rewrite a query's select items and ORDER BY items.

/**
 * Replaces the * of a SELECT with one item per column of the table, in table order, taking the
 * columns from the context. A table whose columns are not known keeps its * and is reported.
 */
class ExpandAsteriskRule extends NormalizationRule
{
	ExpandAsteriskRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	public void apply(QueryCriteria query) {
		NodeList<NodeItem> items = new NodeList<>();
		for (NodeItem item : query.getItems()) {
			if (!(item instanceof ReservedNode)) {
				items.add(item);
				continue;
			}
			List<String> columns = context.getColumns(query.getTableName());
			if (columns.isEmpty()) {
				exceptions.add(new CrmException("300", "The columns of the table " + query.getTableName() + " are not known."));
				return;
			}
			for (String column : columns) items.add(new NodeItem(column, null, null));
		}
		query.setItems(items);
	}
}

/**
 * Writes each column name of the query as the table writes it, taking the columns from the
 * context, and reports a column the table does not have. An ORDER BY item may also name a select
 * alias. Nothing changes for a table whose columns are not known.
 */
class ResolveObjectNamesRule extends NormalizationRule
{
	private List<String> columns;

	ResolveObjectNamesRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	public void apply(QueryCriteria query) {
		columns = context.getColumns(query.getTableName());
		if (columns.isEmpty()) return;
		NodeList<NodeItem> items = new NodeList<>();
		for (NodeItem item : query.getItems()) {
			// A # item is not a column: INSERT ... SELECT names its source table so.
			items.add(item instanceof ReservedNode || item.getName().startsWith("#") ? item : new NodeItem(resolve(item.getName()), item.getNode(), item.getExpression()));
		}
		query.setItems(items);
		super.apply(query);
		NodeList<SortItem> sorts = sortItems(query);
		for (int i = 0; sorts != null && i < sorts.size(); i++) {
			SortItem sort = sorts.get(i);
			if (aliased(query, sort.getName()) == null) sorts.set(i, new SortItem(resolve(sort.getName()), sort.getOrder()));
		}
	}

	@Override
	protected Criteria rewrite(Criteria c) {
		if (!(c instanceof SimpleCriteria)) return rewriteChildren(c);
		SimpleCriteria s = (SimpleCriteria) c;
		return new SimpleCriteria(resolve(s.getColumn()), s.getOperator(), s.getValues());
	}

	private String resolve(String name) {
		for (String column : columns) {
			if (column.equalsIgnoreCase(name)) return column;
		}
		exceptions.add(new CrmException("300", "The column " + name + " is not a column of the table."));
		return name;
	}
}

/**
 * Renames repeated output names of a SELECT: the second Name is shown as Name1, the third as
 * Name2. An output name is the alias of an item, or else its column name.
 */
class FixUniqueAliasRule extends NormalizationRule
{
	FixUniqueAliasRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	/** Whether every item gets an alias, not only a renamed one. */
	boolean aliasAll() {
		return false;
	}

	@Override
	public void apply(QueryCriteria query) {
		Set<String> used = new HashSet<>();
		NodeList<NodeItem> items = new NodeList<>();
		for (NodeItem item : query.getItems()) {
			if (item instanceof ReservedNode || item.getNode() != null) {
				items.add(item);
				continue;
			}
			String name = item.isEmpty() ? item.getName() : item.getExpression().asString(""), unique = name;
			for (int n = 1; !used.add(unique.toLowerCase()); n++) unique = name + n;
			boolean keep = unique.equals(name) && !(aliasAll() && item.isEmpty());
			items.add(keep ? item : new NodeItem(item.getName(), null, new ValueNode(unique, false)));
		}
		query.setItems(items);
	}
}

/**
 * Gives every item of a SELECT an alias, unique among them: Name, Name is Name AS Name,
 * Name AS Name1.
 */
class UniqueAliasRule extends FixUniqueAliasRule
{
	UniqueAliasRule(VisitContext context, List<Exception> exceptions) {
		super(context, exceptions);
	}

	@Override
	boolean aliasAll() {
		return true;
	}
}

/**
 * An ORDER BY (or GROUP BY) item naming a select alias names the aliased column instead. The
 * query model has no GROUP BY, so ReplaceAliasInGroupBy finds nothing.
 */
class ReplaceAliasRule extends NormalizationRule
{
	ReplaceAliasRule(VisitContext context, List<Exception> exceptions, RuleKind kind) {
		super(context, exceptions, kind);
	}

	@Override
	public void apply(QueryCriteria query) {
		NodeList<SortItem> sorts = sortItems(query);
		for (int i = 0; kind == RuleKind.ReplaceAliasInOrderBy && sorts != null && i < sorts.size(); i++) {
			NodeItem item = aliased(query, sorts.get(i).getName());
			if (item != null) sorts.set(i, new SortItem(item.getName(), sorts.get(i).getOrder()));
		}
	}
}

/**
 * An ORDER BY (or GROUP BY) item naming a column that is selected under an alias names the alias
 * instead. The query model has no GROUP BY, so ReplaceByAliasInGroupBy finds nothing.
 */
class ReplaceByAliasRule extends NormalizationRule
{
	ReplaceByAliasRule(VisitContext context, List<Exception> exceptions, RuleKind kind) {
		super(context, exceptions, kind);
	}

	@Override
	public void apply(QueryCriteria query) {
		NodeList<SortItem> sorts = sortItems(query);
		for (int i = 0; kind == RuleKind.ReplaceByAliasInOrderBy && sorts != null && i < sorts.size(); i++) {
			SortItem sort = sorts.get(i);
			if (aliased(query, sort.getName()) != null) continue;
			for (NodeItem item : query.getItems()) {
				if (!item.isEmpty() && item.getName().equalsIgnoreCase(sort.getName())) {
					sorts.set(i, new SortItem(item.getExpression().asString(""), sort.getOrder()));
					break;
				}
			}
		}
	}
}
