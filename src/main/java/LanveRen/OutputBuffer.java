package LanveRen;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer: ByteEncoder builds its messages in it, FileBufferStream keeps output in it.
 */
public class OutputBuffer extends ByteArrayOutputStream {
    public void append(byte[] bytes) {
        writeBytes(bytes);
    }

    /** Appends padByte until the length is a multiple of 4. */
    public void pad(int padByte) {
        while (count % 4 != 0) {
            write(padByte);
        }
    }
}
