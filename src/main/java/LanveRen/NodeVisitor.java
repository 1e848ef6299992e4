package LanveRen;

/**
 * What a container's accept calls with each container it reaches.
 */
public interface NodeVisitor
{
	void visit(ContainerNode node) throws Exception;
}
