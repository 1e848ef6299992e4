package LanveRen;

import java.util.Comparator;

/**
 * An order of query nodes.
 */
interface NodeOrdering extends Comparator<Object>
{
}
