package LanveRen;

import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.Arrays;

/**
 * A growable byte array that also holds text, encoded as UTF-8.
 */
public class ByteBuilder
{
	private byte[] data = new byte[64];
	private int size;

	public static int compare(String a, String b) {
		return a.compareTo(b);
	}

	public static int compareCollated(String a, String b) {
		return Collator.getInstance().compare(a, b);
	}

	/** Appends the first length bytes of data. */
	public void append(byte[] bytes, int length) {
		if (size + length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + length));
		System.arraycopy(bytes, 0, data, size, length);
		size += length;
	}

	public void append(byte[] bytes) {
		append(bytes, bytes.length);
	}

	public void append(ByteBuilder other) {
		append(other.data, other.size);
	}

	public void append(String text) {
		append(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Appends the first length characters of text. */
	public void append(String text, int length) {
		append(text.substring(0, length));
	}

	/** Appends a number as decimal text. */
	public void append(long number) {
		append(Long.toString(number));
	}

	public void appendEntry(String name, String value) {
		append(name + "=" + value);
	}

	public String asString() {
		return new String(data, 0, size, StandardCharsets.UTF_8);
	}

	/** Replaces the content with text. */
	public void setValue(String text) {
		clear();
		append(text);
	}

	public byte byteAt(int index) {
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		return data[index];
	}

	public void setByteAt(int index, byte value) {
		if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
		data[index] = value;
	}

	public void removeFirst(int count) {
		System.arraycopy(data, count, data, 0, size - count);
		size -= count;
	}

	public void clear() {
		size = 0;
	}

	/** A copy of the bytes held. */
	public byte[] getBytes() {
		return Arrays.copyOf(data, size);
	}

	public int length() {
		return size;
	}
}
