package LanveRen;

/**
 * The kind of rows an index query reads.
 */
public class RowKind
{
}
