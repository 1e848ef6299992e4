package LanveRen;

/**
 * Declares no members; a type extending it is only marked.
 */
interface Marker
{
}
