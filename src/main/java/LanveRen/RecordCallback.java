package LanveRen;

/**
 * Receives the rows an op writes, one at a time.
 */
public interface RecordCallback
{
	void onRecord(ConfigBag record) throws CrmException;
}
