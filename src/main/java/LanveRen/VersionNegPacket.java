package LanveRen;

class VersionNegPacket extends BasePacket
{
	private long [] versions = new long[0];
	public VersionNegPacket()
	{
	}
	@Override
	public void encodeBody(PacketBuffer ms, PacketContext ev)
	{
		this.writeHeader(ms);
		for (int c=0; c<versions.length; c++)
			ms.writeUInt32(versions[c]);
		length = ms.position();
	}
	@Override
	public void decodeBody(PacketBuffer is, PacketContext ev)
	{
		this.readHeader(is);
		versions = new long[is.remaining()/4];
		for (int c=0; c<versions.length; c++)
			versions[c] = is.readInt() & 0xFFFFFFFFL;
		length = is.position();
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
