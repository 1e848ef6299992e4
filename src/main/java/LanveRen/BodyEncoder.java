package LanveRen;

/**
 * The body part of a ByteEncoder message.
 */
class BodyEncoder extends AbstractEncoder {
}
