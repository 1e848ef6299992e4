package LanveRen;

/**
 * A packet whose header is a first byte and a 32-bit version; subclasses encode and decode the
 * body that follows it.
 */
abstract class BasePacket
{
	/** Bytes the packet took when last encoded or decoded. */
	protected int length;
	/** The long-header form bit is set. */
	protected int firstByte = 0x80;
	protected long version;

	public abstract void encodeBody(PacketBuffer buffer, PacketContext context);

	public abstract void decodeBody(PacketBuffer buffer, PacketContext context);

	protected void writeHeader(PacketBuffer buffer)
	{
		buffer.writeByte(firstByte);
		buffer.writeUInt32(version);
	}

	protected void readHeader(PacketBuffer buffer)
	{
		firstByte = buffer.readByte();
		version = buffer.readInt() & 0xFFFFFFFFL;
	}

	protected void appendHeader(StringBuilder sb)
	{
		sb.append("Flags(").append(ByteUtil.toHex(firstByte, 1)).append("), Version(")
			.append(ByteUtil.toHex(version, 4)).append(")");
	}
}
