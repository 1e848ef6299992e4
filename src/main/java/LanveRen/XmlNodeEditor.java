/*
 * Adds node-update operations on top of the inherited editor. Most of them first set the target
 * string and then call one inherited step, so that step acts on that target. Values are parsed
 * into ParsedNode objects where a node list or a qualified name is needed.
 */
package LanveRen;

/**
 * XmlNodeEditor provides XML node-update operations for {@code DocumentContext}.
 *
 */
class XmlNodeEditor extends NodeEditor
{
	private DocumentContext context;

    public XmlNodeEditor(Object document, Object node, DocumentContext ctx)
    {
        super(document, node);
        context = ctx;
    }

    public void replaceWith(String value) 
    {
        setTarget(value);
        replaceNode();
    }

    public void replaceContent(String value) 
    {
        try
        {
			ParsedNode newNode = new ParsedNode();
			parse("", value, "", newNode);

			// The parsed node replaces the whole node list before the content is applied, so
			// applyContent sees only this one node.
			getNodes().clear();
			getNodes().add(newNode);
        }
        catch(Throwable ex)
        {
           throw ex;
           
        }
            
        setTarget(value);
        applyContent();
    }

    public boolean tryParse(String value)
    {
		ParsedNode newNode = new ParsedNode();
        try
        {
            // Only a CryptoException from parse counts as a failure; the parsed node is then
            // discarded, so the method only checks the value.
            parse("", value, "", newNode);
        }
        catch(CryptoException ex)
        {
            return false;
        }

        return true;
    }

    public void consumeAll(String prefix)
    {
        setTarget(prefix);
        // The do-while always removes at least once, then repeats until countRemaining for the
        // current selection reaches zero.
        do
        {
            removeNext();
        }while(countRemaining(getSelection()) > 0);
    }

    public void bindValue(String target,String value)
    {
        setTarget(target);
        setValue(value);
    }

    public void refresh(String target)
    {
        replaceWith(target);
    }

    public void replaceWithAttribute(String valueName,String attribute) 
    {
		ParsedNode originalNode = new ParsedNode();
		parse("", valueName, "", originalNode);

        originalNode.setAttributeName(attribute);

        getNodes().clear();
		getNodes().add(originalNode);

        setTarget(valueName);

        applyAttribute();
    }

    public void enableAndSet(String target,String value) 
    {
        setTarget(target);
        setEnabled(true);
        setText(value);
    }

    public void loadWithExtras(String original,String extension)
    {
		ParsedNode originalNode = new ParsedNode();
		ParsedNode extensionNode = new ParsedNode();
        
        ByteBuilder extensionName = new ByteBuilder();
        ByteBuilder extensionText = new ByteBuilder();

        // extension is split in two. Only the name part is parsed for its qualified name; the
        // text is passed on unparsed.
        NameSplitter.split(extension, extensionName, extensionText, true);
        
        parse("", original, "", originalNode);
        parse("", extensionName.asString(), "", extensionNode);

        setTarget(original);
        setOriginal(originalNode.getQualifiedName());
        setExtension(extensionNode.getQualifiedName(), extensionText.asString());
    }
}
