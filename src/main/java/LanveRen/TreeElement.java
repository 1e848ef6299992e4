package LanveRen;

/**
 * An element of a tree.
 */
abstract class TreeElement
{
}
