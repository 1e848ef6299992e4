/*
 * Copies a NamedTreeNode by passing its left side and options to the superclass and then copying
 * its state. It adds a name and an enabled flag.
 */
package LanveRen;

class NamedNode extends NamedTreeNode {

	private String name;
	private boolean enabled;

	public NamedNode(NamedTreeNode src, String name, boolean enable) {

		super(src.getLeft(), src.getOptions());
		copyFrom(src);
		this.name = name;
		this.enabled = enable;
	}

	public String getName() {

		return name;
	}

	public boolean isEnabled() {

		return enabled;
	}

}
