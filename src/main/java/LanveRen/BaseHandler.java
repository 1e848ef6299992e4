package LanveRen;

/**
 * A callback base that holds the source it handles the fields of.
 */
abstract class BaseHandler
{
	protected final Object source;

	BaseHandler(Object source) {
		this.source = source;
	}
}
