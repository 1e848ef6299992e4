package LanveRen;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the bytes of a body as they arrive and hands the characters on; a character split
 * between two chunks waits for the rest of its bytes.
 */
public class JsonByteDecoder
{
	private final CharsetDecoder decoder;
	private final CharDataHandler handler;
	private ByteBuffer pending = ByteBuffer.allocate(0);

	public JsonByteDecoder(String charset, CharDataHandler handler) {
		this.decoder = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPLACE);
		this.handler = handler;
	}

	public void decode(byte[] bytes, int offset, int length) throws Exception {
		ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
		in.put(pending).put(bytes, offset, length).flip();
		CharBuffer out = CharBuffer.allocate(length + 8);
		decoder.decode(in, out, false);
		pending = in;
		out.flip();
		handler.characters(out.array(), 0, out.limit());
	}
}
