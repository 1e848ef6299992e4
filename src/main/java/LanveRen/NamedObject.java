/*
 * A server connection that also stores a name, which its constructor sets.
 */
package LanveRen;

class NamedObject extends ServerConnection {
 

    private String name = "";


    public NamedObject(Object owner, Object ownerContext, ConnectionOptions options, String name) {
        super(owner, ownerContext, options);
        this.name = name;
    }
}
