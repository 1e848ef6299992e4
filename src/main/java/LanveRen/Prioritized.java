package LanveRen;

/**
 * Something that carries a priority.
 */
public interface Prioritized
{
	int getPriority();
}
