package LanveRen;

/**
 * A query answered from an index.
 */
public abstract class IndexQuery
{
}
