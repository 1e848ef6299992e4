package LanveRen;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A whole response body, kept for the 202 and 400 paths.
 */
public class ResponseBuffer
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void append(byte[] data) {
		bytes.writeBytes(data);
	}

	/** The body as text, or null when none arrived. */
	public String asString() {
		return bytes.size() == 0 ? null : bytes.toString(StandardCharsets.UTF_8);
	}
}
