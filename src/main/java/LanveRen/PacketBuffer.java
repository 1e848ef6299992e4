package LanveRen;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Bytes a packet is encoded into or decoded from, numbers big-endian.
 */
class PacketBuffer
{
	private final ByteBuffer buffer;

	/** An empty buffer of capacity bytes to encode into. */
	public PacketBuffer(int capacity)
	{
		buffer = ByteBuffer.allocate(capacity);
	}

	/** A buffer to decode data from. */
	public PacketBuffer(byte[] data)
	{
		buffer = ByteBuffer.wrap(data);
	}

	public void writeByte(int value)
	{
		buffer.put((byte) value);
	}

	public int readByte()
	{
		return buffer.get() & 0xFF;
	}

	public void writeUInt32(long value)
	{
		buffer.putInt((int) value);
	}

	public int readInt()
	{
		return buffer.getInt();
	}

	public int position()
	{
		return buffer.position();
	}

	public int remaining()
	{
		return buffer.remaining();
	}

	/** The bytes before the current position. */
	public byte[] toByteArray()
	{
		return Arrays.copyOf(buffer.array(), buffer.position());
	}
}
