package LanveRen;

/**
 * The header part of a ByteEncoder message.
 */
class HeaderEncoder extends AbstractEncoder {
}
