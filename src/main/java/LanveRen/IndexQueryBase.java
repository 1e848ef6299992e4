package LanveRen;

/**
 * An index query of some kind: it accepts the query data it can answer and computes a key from
 * them. newInstance makes a query of the same kind with other settings. ordering is what its
 * keys are made with (SingleColumnQuery gives it as their default flag).
 */
public abstract class IndexQueryBase extends IndexQuery
{
	protected final RowKind rowKind;
	protected final String indexKey;
	protected final TypedNode id;
	protected final boolean ascending;
	private final boolean ordering;
	protected final RowFilter filter;
	protected SortContext sortContext;

	protected IndexQueryBase(RowKind rowKind, String indexKey, TypedNode id, boolean ascending, boolean ordering,
			RowFilter filter, SortContext sortContext) {
		this.rowKind = rowKind;
		this.indexKey = indexKey;
		this.id = id;
		this.ascending = ascending;
		this.ordering = ordering;
		this.filter = filter;
		this.sortContext = sortContext;
	}

	protected abstract IndexQuery newInstance(RowKind rowKind, String indexKey, TypedNode id, boolean ascending,
			RowFilter filter, SortContext sortContext);

	protected abstract boolean accepts(QueryData data) throws Exception;

	protected abstract SortKey computeKey(QueryData data) throws Exception;

	public void prepare(SortContext context) throws Exception {
		sortContext = context;
		prepareIndex();
	}

	/** Gets the index ready before keys are computed; a plain query has nothing to get ready. */
	protected void prepareIndex() {
	}

	/** The field this query gives for the positions start to end. */
	public FieldInfo getField(int start, int end) {
		return findField(start, end);
	}

	/** A field named by the index key, at the start position. */
	protected FieldInfo findField(int start, int end) {
		return FieldFactory.named(indexKey, start);
	}

	/** The query this one belongs to: itself, for a query made on its own. */
	protected IndexQueryBase getOwner() {
		return this;
	}

	public boolean getOrdering() {
		return ordering;
	}
}
