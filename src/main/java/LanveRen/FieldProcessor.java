package LanveRen;

/**
 * A step that makes the output fields of a response from its fields.
 */
interface FieldProcessor
{
	void process(FieldResponse response) throws Exception;
}
