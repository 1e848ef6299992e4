package LanveRen;

import java.io.StringReader;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * One element of a table or procedure script. Its name is the qualified tag ("rsb:call"), its kind
 * the tag without the prefix ("call"). Scripts are read without namespace handling, because
 * table scripts use the other:, xs: and rsb: prefixes unbound.
 */
public class ScriptElement
{
	public Vector<ScriptAttribute> attributes = new Vector<>();
	/** Where the element stands in its script, for messages. */
	public String location;
	/** The handler that runs this element, when one is bound. */
	public Object handler;
	private final String name;
	private final ScriptElement parent;
	private final Vector<ScriptElement> children = new Vector<>();

	public ScriptElement(String name, ScriptElement parent) {
		this.name = name;
		this.parent = parent;
		this.location = parent == null ? name : parent.location + "/" + name;
		if (parent != null) parent.children.add(this);
	}

	/** Reads a script's text into its element tree and returns the root. */
	public static ScriptElement parse(String script) throws CrmException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(script))).getDocumentElement();
			return build(root, null);
		} catch (Exception ex) {
			throw new CrmException("500", "The script could not be read: " + StringUtils.getMessage(ex));
		}
	}

	private static ScriptElement build(Element node, ScriptElement parent) {
		ScriptElement elem = new ScriptElement(node.getTagName(), parent);
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			elem.attributes.add(new ScriptAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) build((Element) child, elem);
		}
		return elem;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return name.substring(name.indexOf(':') + 1);
	}

	public ScriptElement getParent() {
		return parent;
	}

	public Vector<ScriptElement> getChildren() {
		return children;
	}

	/** The value of the first attribute with one of the given names, ignoring case, or null. */
	public String getAttribute(String... names) {
		for (ScriptAttribute attr : attributes) {
			for (String n : names) {
				if (attr.getName().equalsIgnoreCase(n)) return attr.getValue();
			}
		}
		return null;
	}
}
