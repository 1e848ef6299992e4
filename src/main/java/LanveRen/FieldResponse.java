package LanveRen;

/**
 * The fields of a response, and the output fields a FieldProcessor makes of them.
 */
public class FieldResponse
{
	public FieldInfo[] fields;
	public FieldInfo[] outputFields;

	public FieldResponse(FieldInfo... fields) {
		this.fields = fields;
	}
}
