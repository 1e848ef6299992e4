/*
 * Holds two independent byte builders, left and right. Two instances are ordered by left text
 * first and by right text on a tie, using either collated or plain comparison.
 */
package LanveRen;

public class DualBuffer implements Cloneable {
	private ByteBuilder left = new ByteBuilder();
	private ByteBuilder right = new ByteBuilder();

	public String getLeft() {
		return left.asString();
	}


	public void appendLeft(String text) {
		left.append(text);
	}

	public void appendLeft(String s, int l) {
		left.append(s, l);

	}

	/**
	 * @param name
	 * @param value
	 *            add <name,value> pair
	 */
	public void addEntry(String name, String value) {
		left.appendEntry(name, value);
	}

	/**
	 * @return the right
	 */
	public String getRight() {
		return right.asString();
	}

	public void appendRight(String val) {
		right.append(val);
	}

	/**
	 * Clears the right buffer, then adds value to it.
	 */
	public void resetRightWith(int value) {
		right.clear();
		right.append(value);
	}

	public void appendRight(long number) {
		right.append(number);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies field references, so a clone shares both ByteBuilders with the
		// original.
		return super.clone();
	}

	/**
	 * Like appendRight, this appends to the existing right text without clearing it.
	 */
	void setRight(String val) {
		right.append(val);
	}

	int compareWith(DualBuffer toCompare, boolean collated) {
		return compareParts(left.asString(), right.asString(), toCompare.left.asString(), toCompare.right.asString(), collated);
	}

	/**
	 * For example, ("a","z") against ("a","b") ties on "a" and is then decided by comparing "z"
	 * with "b".
	 */
	static int compareParts(String lLeft, String lRight, String rLeft, String rRight, boolean collated) {
		int retval = collated ? ByteBuilder.compareCollated(lLeft, rLeft) : ByteBuilder.compare(lLeft, rLeft);
		return retval != 0 ? retval : collated ? ByteBuilder.compareCollated(lRight, rRight) : ByteBuilder.compare(lRight, rRight);
	}

}
