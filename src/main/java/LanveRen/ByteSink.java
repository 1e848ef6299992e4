package LanveRen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the body of a call.
 */
public class ByteSink extends ByteArrayOutputStream
{
	/** Sends the call as a POST and returns its body as text. */
	public String transfer(HttpCall call, String purpose) throws CrmException {
		call.setSink(this);
		call.send("POST");
		return toString(StandardCharsets.UTF_8);
	}
}
