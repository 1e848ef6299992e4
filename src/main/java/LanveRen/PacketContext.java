package LanveRen;

/**
 * What encoding or decoding a packet may consult; the packets here need nothing from it.
 */
class PacketContext
{
}
