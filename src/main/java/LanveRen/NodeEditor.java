package LanveRen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.namespace.QName;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Edits the child elements of one element of a DOM document. The target names the children an
 * edit concerns: by their qualified name, or all of one prefix when it ends with ':'.
 */
public class NodeEditor
{
	private static final Pattern NAME = Pattern.compile("(?:([A-Za-z_][\\w.-]*):)?([A-Za-z_][\\w.-]*)");
	private final Document document;
	private final Element node;
	/** The element names the next content or attribute edit applies. */
	private final List<ParsedNode> nodes = new ArrayList<>();
	private String target = "";
	private String original = "";
	/** Lets setText add the target when there is none. */
	private boolean enabled;

	/** Edits the children of node, or of the document's root when node is null. */
	public NodeEditor(Object document, Object node) {
		this.document = (Document) document;
		this.node = node == null ? this.document.getDocumentElement() : (Element) node;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public List<ParsedNode> getNodes() {
		return nodes;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setOriginal(String name) {
		original = name;
	}

	/** Reads an element name, prefix:local or local (then with the default prefix), into the node. */
	public void parse(String namespaceUri, String text, String defaultPrefix, ParsedNode into) {
		Matcher m = NAME.matcher(text.trim());
		if (!m.matches()) throw new CryptoException(0, "'" + text + "' is not an XML element name.");
		into.name = new QName(namespaceUri, m.group(2), m.group(1) == null ? defaultPrefix : m.group(1));
	}

	public List<Element> getSelection() {
		return select(target);
	}

	private List<Element> select(String name) {
		List<Element> found = new ArrayList<>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			String tag = n.getNodeName();
			if (n instanceof Element && (tag.equals(name) || name.endsWith(":") && tag.startsWith(name))) found.add((Element) n);
		}
		return found;
	}

	public int countRemaining(List<?> selection) {
		return selection.size();
	}

	/** Removes the first target element, if there is one. */
	public void removeNext() {
		List<Element> found = getSelection();
		if (!found.isEmpty()) node.removeChild(found.get(0));
	}

	/** Replaces each target element with an empty one of the same name. */
	public void replaceNode() {
		for (Element e : getSelection()) node.replaceChild(document.createElement(e.getTagName()), e);
	}

	/** Replaces the whole content of the edited element with an empty element per node of getNodes(). */
	public void applyContent() {
		node.setTextContent("");
		for (ParsedNode p : nodes) node.appendChild(document.createElement(p.getQualifiedName()));
	}

	/** Moves the text of each child a node of getNodes() names into the attribute that node names, dropping the child. */
	public void applyAttribute() {
		for (ParsedNode p : nodes) {
			for (Element e : select(p.getQualifiedName())) {
				node.setAttribute(p.getAttributeName(), e.getTextContent());
				node.removeChild(e);
			}
		}
	}

	/** Sets the edited element's attribute that the target names. */
	public void setValue(String value) {
		node.setAttribute(target, value);
	}

	/** Sets the text of the target elements, adding one when there is none and adding is enabled. */
	public void setText(String value) {
		List<Element> found = getSelection();
		if (found.isEmpty() && enabled) found.add((Element) node.appendChild(document.createElement(target)));
		for (Element e : found) e.setTextContent(value);
	}

	/** Inserts after each element named as the original one an element with this name and text. */
	public void setExtension(String name, String text) {
		for (Element e : select(original)) {
			Element extra = document.createElement(name);
			extra.setTextContent(text);
			node.insertBefore(extra, e.getNextSibling());
		}
	}
}
