package LanveRen;

/**
 * What expressions and sort keys are prepared and compared in.
 */
public class SortContext
{
}
