/*
 * Declares one abstract callback that receives a field name with a single value and an array of
 * values.
 */
package LanveRen;

abstract class AbstractHandler extends BaseHandler {

	public AbstractHandler(Object src) {

		super(src);
	}

	public abstract void handle(String field, String value, String[] values);

}
