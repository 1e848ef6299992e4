package LanveRen;

/**
 * XmlNodeEditor provides XML node-update operations for {@code DocumentContext}.
 *
 */
class XmlNodeEditor extends NodeEditor
{
	private DocumentContext context;

    public XmlNodeEditor(Object arg1, Object arg2, DocumentContext ctx)
    {
        super(arg1, arg2);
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
			// Parsing happens before the node list is cleared, so a parse failure leaves the
			// existing nodes in place.
			ParsedNode newNode = new ParsedNode();
			parse("", value, "", newNode);

			getNodes().clear();
			getNodes().add(newNode);
        }
        catch(Throwable ex)
        {
           // Rethrown unchanged; setTarget and applyContent are then skipped.
           throw ex;
           
        }
            
        setTarget(value);
        applyContent();
    }

    /**
     * Only a CryptoException counts as a failed parse; any other exception propagates. The parsed
     * node is discarded.
     */
    public boolean tryParse(String value)
    {
		ParsedNode newNode = new ParsedNode();
        try
        {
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
        // removeNext runs at least once, even when nothing is left to remove.
        do
        {
            removeNext();
        }while(countRemaining(getSelection()) > 0);
    }

    public void bindValue(String currValue,String value)
    {
        setTarget(currValue);
        setValue(value);
    }

    /**
     * Same as replaceWith.
     */
    public void refresh(String currValue)
    {
        replaceWith(currValue);
    }

    public void replaceWithAttribute(String valueName,String attribute) 
    {
		// The attribute name is set on the freshly parsed node before it becomes the only node in
		// the list.
		ParsedNode originalNode = new ParsedNode();
		parse("", valueName, "", originalNode);

        originalNode.setAttributeName(attribute);

        getNodes().clear();
		getNodes().add(originalNode);

        setTarget(valueName);

        applyAttribute();
    }

    public void enableAndSet(String currValue,String value) 
    {
        setTarget(currValue);
        setEnabled(true);
        setText(value);
    }

    public void loadWithExtras(String oldValue,String extendInfo)
    {
		ParsedNode oldRp = new ParsedNode();
		ParsedNode extendInfoRp = new ParsedNode();
        
        ByteBuilder localTxtBuilder = new ByteBuilder();
        ByteBuilder requestTxtBuilder = new ByteBuilder();

        // extendInfo is split in two. Only the local part is parsed for its qualified name; the
        // request text is passed on unparsed.
        NameSplitter.split(extendInfo, localTxtBuilder, requestTxtBuilder, true);
        
        parse("", oldValue, "", oldRp);
        parse("", localTxtBuilder.asString(), "", extendInfoRp);

        setTarget(oldValue);
        setOriginal(oldRp.getQualifiedName());
        setExtension(extendInfoRp.getQualifiedName(), requestTxtBuilder.asString());
    }
}
