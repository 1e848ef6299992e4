/*
 * A record description made of five text properties, each kept in a ByteBuilder and read back as a
 * String, plus integer flags and a long version.
 */
package LanveRen;

public class RecordMetadata implements Cloneable {


    private ByteBuilder name = new ByteBuilder();
    private ByteBuilder label = new ByteBuilder();
    private ByteBuilder description = new ByteBuilder();
    private ByteBuilder type = new ByteBuilder();
    private ByteBuilder group = new ByteBuilder();
    private int flags;
    private long version;





    public String getName() {
        return name.asString();
    }


    public String getLabel() {
        return label.asString();
    }


    public String getDescription() {
        return description.asString();
    }


    public String getType() {
        return type.asString();
    }


    public String getGroup() {
        return group.asString();
    }


    public int getFlags() {
        return flags;
    }


    public long getVersion() {
        return version;
    }




    /**
     * Each text setter writes into the existing builder rather than replacing the field.
     */
    public void setName(String object) {
        name.setValue(object);
    }


    public void setLabel(String object) {
        label.setValue(object);
    }


    public void setDescription(String object) {
        description.setValue(object);
    }


    public void setType(String object) {
        type.setValue(object);
    }


    public void setGroup(String object) {
        group.setValue(object);
    }


    public void setFlags(int object) {
        flags = object;
    }


    public void setVersion(long l) {
        version = l;
    }




    /**
     * Object.clone copies fields shallowly, so the clone refers to the same five ByteBuilder
     * objects as the original, while flags and version are copied by value.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
