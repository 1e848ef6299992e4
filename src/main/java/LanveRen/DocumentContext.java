/*
 * Parses XML text once into a DOM document that callers edit in place through getDocument, and
 * writes it back as text in toString. Failures in both reading and writing surface as the
 * unchecked CryptoException with code 0, carrying the parser's or transformer's message.
 */
package LanveRen;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * An XML document open for editing, read without namespace handling so that elements keep their
 * qualified names.
 */
public class DocumentContext
{
	private final Document document;

	public DocumentContext(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With namespaces off, a prefixed element such as rsb:script keeps its full qualified
			// name rather than being split into prefix and local name.
			factory.setNamespaceAware(false);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception ex) {
			throw new CryptoException(ex, 0, "The XML document could not be read: " + ex.getMessage());
		}
	}

	public Document getDocument() {
		return document;
	}

	/** The document as XML text, without the declaration. */
	@Override
	public String toString() {
		try {
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			throw new CryptoException(ex, 0, "The XML document could not be written: " + ex.getMessage());
		}
	}
}
