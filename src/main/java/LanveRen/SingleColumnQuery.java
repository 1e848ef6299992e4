/*
 * Index query for queries that have exactly one column and at most one key, turning that column's
 * value into a sort key. computeKey caches the column's field, and getField returns that cached
 * field instead of the inherited lookup, so getField reflects the most recent computeKey call.
 */
package LanveRen;

/**
 * Index query over a single column.
 */
public class SingleColumnQuery extends IndexQueryBase {

	private FieldInfo cachedField;

	SingleColumnQuery(RowKind rowKind, String indexKey, TypedNode id, boolean asc, RowFilter filter,
			SortContext sortContext) {
		super(rowKind, indexKey, id, asc, true, filter, sortContext);
	}

	/**
	 * Factory method required by the base query.
	 */
	@Override
	protected IndexQuery newInstance(RowKind rowKind, String indexKey, TypedNode id,
			boolean asc, RowFilter filter, SortContext sortContext) {
		return new SingleColumnQuery(rowKind, indexKey, id, asc, filter,
				sortContext);
	}

	/**
	 * Matches when the query has exactly one column and at most one key.
	 */
	@Override
	protected boolean accepts(QueryData queryData) throws Exception {
		return queryData.getColumnCount() == 1 && queryData.getKeyLength() <= 1;
	}

	@Override
	protected SortKey computeKey(QueryData queryData) throws Exception {
		int columnIndex = queryData.getColumns()[0].getIndex();
		// The field is cached before the data check, so it is set even when the query has no data
		// and the null key is returned.
		this.cachedField = findField(0, columnIndex);
		return queryData.hasData() ? new PrioritizedNode(queryData.getValue(0,
				columnIndex), columnIndex, this.getOwner().getOrdering()) : SortKeys.NULL_KEY;
	}

	@Override
	public void prepare(SortContext sortContext) throws Exception {
		this.prepareIndex();
	}

	@Override
	public FieldInfo getField(int start, int end) {
		return this.cachedField != null ? this.cachedField : super.getField(start, end);
	}
}
