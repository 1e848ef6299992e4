package LanveRen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start of a response body, kept for error reports.
 */
public class ResponseBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void append(byte[] data) {
		bytes.writeBytes(data);
	}

	public int length() {
		return bytes.size();
	}

	/** The body as text, or null when none arrived. */
	public String asString() {
		return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.UTF_8);
	}
}
