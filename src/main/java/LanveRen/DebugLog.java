package LanveRen;

/**
 * Whether the driver's internals print their traces to standard output.
 */
public class DebugLog
{
	public static boolean enabled;
}
