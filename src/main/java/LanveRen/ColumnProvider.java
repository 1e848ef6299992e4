package LanveRen;

/**
 * An op that a script runs by name: it reads its inputs from the request and writes its output
 * rows to it.
 */
public interface ColumnProvider
{
	String getName();

	void execute(MetaDataRequest request) throws CrmException;
}
