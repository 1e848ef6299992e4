package LanveRen;

/**
 * An item in a given RSS feed
 */
public class RssItem extends RssElement {
   
    /**
    * The rendered text of this <link>RssItem</link>.
    */
    private String renderedText = "";

    /**
    * Text written after this <link>RssItem</link>'s body.
    */
    private String footer = "";

    private boolean enabled = true;

    /**
    * Constructs an empty <link>RssItem</link>.
    */
    public RssItem() {
        this("", "", "");
    }

    /**
    * Constructs an <link>RssItem</link>.
    */
    public RssItem(String title, String description, String link) {
        super("item", "");
        // Marked changed so the first render builds the text instead of returning the empty
        // initial value.
        changed = true;

        this.setTitle(title);
        this.setDescription(description);
        this.setLink(link);
    }

    /**
    * Retrieves the render text of this <link>RssItem</link>.
    */
    public String render() throws CryptoException {
        // Text is rebuilt only while changed is set; otherwise the previously rendered text is
        // returned.
        if (changed) {
            StringBuffer str = new StringBuffer();
            writeTo(str);
            renderedText = str.toString();
        }
        return renderedText;
    }

    /**
    * Sets the item description.
    *
    * @param description The item description.
    */
    public void setDescription( String description ) throws CryptoException {
        setProperty("description", description);
    }

    /**
    * Sets the item link.
    *
    * @param link The item link.
    */
    public void setLink( String link ) throws CryptoException {
        setProperty("link", link);
    }

    /**
    * Sets the item title.
    *
    * @param title The item title.
    */
    public void setTitle( String title ) throws CryptoException {
        setProperty("title", title);
    }

    /**
    * Sets the footer of this <link>RssItem</link>.
    * <p>
    * The footer is written after the item's body.
    *
    * @param footer The content of the footer.
    */
    public void setFooter( String footer ) {
        // The footer is part of the trailer output, so the cached rendering must be rebuilt.
        this.footer = footer;
        changed = true;
    }

    /**
    * Retrieves a clone of this <link>RssItem</link>.
    *
    * @return  A clone of this <link>RssItem</link>.
    */
    @Override
    public Object clone() {
        // Starts from an empty item. Cloneable children are cloned; all other children are shared
        // by reference with this item.
        RssItem item = new RssItem();
        item.clear();

        for( int i = 0 ; i < this.size() ; i++ ) {
            if( this.elementAt(i) instanceof Cloneable ){
                item.add( ((RssElement)this.elementAt(i)).clone() );
            }
            else{
                item.add( this.elementAt(i) );
            }
        }

        // Also marks the clone as changed, so its first render builds fresh text.
        item.setFooter( footer );

        return item;
    }

    /**
    * This method adds in additional elements that need to be
    * placed after the item's body.
    */
    @Override
    public void writeTrailer(StringBuffer str) {
        super.writeTrailer(str);
        // An empty footer writes nothing. Otherwise the footer and CRLF follow the base trailer.
        if (footer.length() > 0) {
            str.append(footer + "\r\n");
        }
    }
}
