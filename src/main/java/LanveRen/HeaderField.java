/*
 * Stores a header key and value as TextValue objects and records a metadata prefix length on the
 * key.
 */
package LanveRen;

public class HeaderField implements Cloneable {
    private TextValue key = new TextValue();

    private TextValue value = new TextValue();

    public String getKey() {
        return key.get();
    }

    public void setKey(String aKey) {
        key.set(aKey);
        // The recorded length is the length of the matched prefix: 11 characters for x-amz-meta-
        // and 12 for x-goog-meta-. Any other key sets no length here.
        if (key.startsWith("x-amz-meta-"))
            key.setPrefixLength(11);
        else if (key.startsWith("x-goog-meta-"))
            key.setPrefixLength(12);
    }

    public String getValue() {
        return value.get();
    }

    public void setValue(String aValue) {
        this.value.set(aValue);
    }

    @Override
    public Object clone()
                throws CloneNotSupportedException {
        return super.clone();
    }
}
