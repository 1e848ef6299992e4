package LanveRen;

import javax.xml.namespace.QName;

/**
 * An element name read by {@link NodeEditor#parse}, with the attribute an edit puts its text in.
 */
public class ParsedNode
{
	QName name;
	private String attributeName;

	/** The name as written in a namespace-unaware document: prefix:local, or local alone. */
	public String getQualifiedName() {
		return name.getPrefix().isEmpty() ? name.getLocalPart() : name.getPrefix() + ":" + name.getLocalPart();
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
}
