package LanveRen;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes one part: its data behind a length of four ASCII digits. A part holds at most 999 bytes,
 * so it always starts with '0' (48), the byte ByteEncoder takes as the sign of a trailer.
 * ByteEncoder overrides write and readFields to chain three parts.
 */
abstract class AbstractEncoder {
    /** The byte that output is padded with. */
    protected int padByte;

    /** The part's data: set before write, filled by read. */
    public byte[] data = ByteArrays.EMPTY;

    /** Set once read has taken all of it. */
    public boolean complete;

    public void write(OutputBuffer o) throws CryptoException {
        if (data.length > 999) {
            throw new CryptoException(123, "A part holds at most 999 bytes.");
        }
        o.append(String.format("%04d", data.length).getBytes(StandardCharsets.US_ASCII));
        o.append(data);
    }

    /**
     * Reads from offset and returns the offset after what was taken. While the bytes are not all
     * there yet, a later call with more of them resumes at the returned offset.
     */
    public int read(byte[] bytes, int offset) {
        return readFields(bytes, offset);
    }

    /** Takes the part at offset once all of it is there. */
    protected int readFields(byte[] bytes, int offset) {
        if (complete || bytes.length - offset < 4) {
            return offset;
        }
        int length = 0;
        for (int i = 0; i < 4; i++) {
            int digit = byteAt(bytes, offset + i) - '0';
            if (digit < 0 || digit > 9) {
                throw new CryptoException(123, "The length of a part is not four digits.");
            }
            length = length * 10 + digit;
        }
        if (bytes.length - offset - 4 < length) {
            return offset;
        }
        data = Arrays.copyOfRange(bytes, offset + 4, offset + 4 + length);
        complete = true;
        return offset + 4 + length;
    }

    /** The byte at offset, 0 to 255. */
    protected int byteAt(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF;
    }

    /** Ends a read: takes the pad bytes that follow the parts, marks it complete and returns the offset after them. */
    protected int finishRead(byte[] bytes, int offset) {
        while (offset < bytes.length && byteAt(bytes, offset) == padByte) {
            offset++;
        }
        complete = true;
        return offset;
    }
}
