package LanveRen;

/**
 * Receives the characters decoded from a response body.
 */
public interface CharDataHandler
{
	void characters(char[] chars, int offset, int length) throws Exception;
}
