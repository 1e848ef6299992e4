package LanveRen;

/**
 * Makes the field of a record node at a sort position.
 */
final class NodeFactory
{
	static FieldInfo create(RecordNode node, int index, SortContext context) {
		return FieldFactory.named(node.getColumn().getName(), index);
	}
}
