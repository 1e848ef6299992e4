/*
 * Carries a list of version numbers after the common header: encodeBody writes each as an unsigned
 * 32-bit value, decodeBody reads them back, and toString prints them in hex.
 */
package LanveRen;

class VersionNegPacket extends BasePacket
{
	private long [] versions = new long[0];
	public VersionNegPacket()
	{
	}
	@Override
	public void encodeBody(PacketBuffer buffer, PacketContext context)
	{
		this.writeHeader(buffer);
		for (int c=0; c<versions.length; c++)
			buffer.writeUInt32(versions[c]);
		length = buffer.position();
	}
	@Override
	public void decodeBody(PacketBuffer buffer, PacketContext context)
	{
		this.readHeader(buffer);
		// Each remaining four bytes form one version, made unsigned by the mask; trailing bytes
		// short of four are left unread.
		versions = new long[buffer.remaining()/4];
		for (int c=0; c<versions.length; c++)
			versions[c] = buffer.readInt() & 0xFFFFFFFFL;
		length = buffer.position();
	}
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[VERSION_NEG] ");
		this.appendHeader(sb);
		sb.append(", SupportedVers(");
		for (int c=0; c<versions.length; c++)
			sb.append((c>0?", ":"")).append(ByteUtil.toHex(versions[c], 4));
		sb.append(")");
		return sb.toString();
	}


}
