package LanveRen;

/**
 * The columns of a cursor.
 */
public class RecordMeta
{
	public final FieldInfo[] columns;

	public RecordMeta(FieldInfo[] columns) {
		this.columns = columns;
	}
}
