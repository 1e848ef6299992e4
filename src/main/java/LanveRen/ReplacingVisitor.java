/*
 * Walks a criteria tree, recursing into both sides of named tree nodes and into each child of
 * composite nodes. On any other container it passes each item through Replacer, sharing one
 * ReplacementMap for the visitor's whole life. Non-container criteria are ignored.
 */
package LanveRen;

import java.util.List;

final class ReplacingVisitor
  extends BaseVisitor
{
	private final ReplacementMap replacements = new ReplacementMap();
	
	public ReplacingVisitor(BaseVisitor parent, List<Exception> errors)
	{
		super(parent, errors);
	}
	
	@Override
	public void visit(QueryCriteria criteria, VisitContext c)
		throws Exception
	{
		if (!(criteria instanceof ContainerNode))
		{
			return;
		}
		
		if (criteria instanceof NamedTreeNode)
		{
			visit(((NamedTreeNode)criteria).getLeft(), c);
			visit(((NamedTreeNode)criteria).getRight(), c);
			return;
		}
		
		// A composite keeps no items of its own: the visit goes on to its children.
		if (criteria instanceof CompositeNode)
		{
			((CompositeNode)criteria).accept(node -> visit(node, c));
			return;
		}
		
		NodeList list = criteria.getItems();
		for (int i = 0; i < list.size(); ++i)
		{
			NodeItem original = criteria.getItems().get(i);
			NodeItem replacement = Replacer.replace(original, null, replacements);
			// Only items that Replacer returned as a different object are written back, and the
			// list is then set on the criteria again.
			if (original != replacement)
			{
				list.set(i, replacement);
			}
		}
		
		criteria.setItems(list);
	}
}
