package LanveRen;

/**
 * The condition the rows of an index query meet.
 */
public class RowFilter
{
}
