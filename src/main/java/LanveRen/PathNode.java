/*
 * A tree node with a name and a text value, whose children form a doubly linked list with first
 * and last pointers and a count. Paths are resolved over these children either from a
 * StringTokenizer of segments or from a chain of PathStep objects, with one recursive call per
 * segment. A segment may carry a bracket condition: either a number or last() with an optional
 * minus n. Names match ignoring case, and an empty name or * matches any child.
 */
package LanveRen;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode extends BaseNode {

	private PathNode parent;

	private PathNode previousSibling;
	private PathNode nextSibling;

	private PathNode firstChild;
	private PathNode lastChild;

	// Mutable string to hold text value of node
	StringBuffer buffer = new StringBuffer();

	// Start and end indexes
	int startIndex;
	int endIndex;
	int count;

	// Number of children that this node has
	private int childCount = 0;
	private String name = "";

	// Position within parent
	private int position = 0;

	private int depth = 0;

	// Constructors
	public PathNode() {
	}

	public PathNode(PathNode parent, int startIndex) {
		this(parent, "", startIndex);
	}

	public PathNode(PathNode parent, String name, int startIndex) {

		this.name = name;
		this.parent = parent;
		this.startIndex = startIndex;

		this.count = startIndex;
	}

	// Set the depth of the current node
	public void setDepth(int value) {
		depth = value;
	}

	// Get name
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Get parent
	public PathNode getParent() {
		return parent;
	}

	// Get number of children
	public int getChildCount() {
		return childCount;
	}


	// Get vector of children
	public Vector getChildren() {

		// Returns detached copies that have no parent or siblings and hold only name, start index
		// and value. Changing them does not affect this tree.
		Vector v = new Vector(childCount);

		PathNode child = firstChild;
		while (child != null) {

			PathNode clone = new PathNode(null, child.name, child.startIndex);
			clone.setValue(child.getValue());

			v.add(clone);
			child = child.nextSibling;
		}

		return v;
	}

	// Recursive select method
	public PathNode selectByToken(StringTokenizer tokens, boolean isRoot, boolean oneBased) {

		PathNode node = null;

		// Consumes one segment. A dot stays on this node, and .. moves to the parent, which is
		// null at the top.
		String token = tokens.nextToken();
		if (token.equals(".")) {
			node = this;
		} else if (token.equals("..")) {
			node = parent;
		} else {

			String number = "";
			int value = 0;

			String condition = "";

			int index1 = 0;
			// Splits item[2] into the name item and the condition 2. The closing ] must come after
			// the [.
			if ((index1 = token.indexOf('[')) > -1) {
				int index2 = token.indexOf(']', index1);
				condition = token.substring(index1 + 1, index2).trim();
				token = token.substring(0, index1).trim();
			}

			// With no children the condition is ignored, and the plain-name branch leaves node
			// null unless the root check below matches.
			if ((condition.length() > 0) && (firstChild != null)) {
				if (!isAllDigits(condition)) {
					// For children a, b, a and last()-1, the walk starts at the last child, counts
					// down past the last a, skips b and returns the first a. position becomes
					// childCount minus 1, which is 2, counting all children rather than only the
					// matching ones.
					if (condition.startsWith("last()")) {
						int index = 0;
						if ((index = condition.indexOf('-')) > -1) {
							number = condition.substring(index + 1).trim();
							if (!isAllDigits(number)) {
								return null;
							} else {
								value = parseInt(number);
							}
						} else {
							value = 0;
						}
						int sum = lastChild.parent.childCount
								- value;
						node = lastChild;
						while (node != null) {
							if (node.matchesName(token)) {
								if (value == 0) {
									break;
								} else {
									value--;
								}
							}

							node = node.previousSibling;
						}
						if (node == null) return null; node.position = sum;
					} else {
						return null;
					}
				} else {
					// With oneBased true, [0] becomes 1 and selects the first matching child; with
					// it false, [1] does. The bounds check uses the count of all children, not of
					// matching ones.
					value = parseInt(condition);
					if (oneBased)
						value++;
					if ((value < 1) || (value > childCount)) {
						return null;
					} else {
						if (!isRoot) {
							node = firstChild;
							while (node != null) {
								if (node.matchesName(token)) {
									value--;
								}

								if (value == 0) {
									break;
								}

								node = node.nextSibling;
							}
							if (node == null) return null; node.position = parseInt(condition);
						} else {
							// At the root, a number passes only if it ends up as 1, and node stays
							// null here. The root name check below then picks this node.
							if (value != 1) {
								return null;
							}
						}
					}
				}
			} else {
				if (!isRoot) {
					node = firstChild;
					while ((node != null) && !node.matchesName(token)) {
						node = node.nextSibling;
					}
				}
			}
		}

		// At the root, a segment that matches this node's own name selects the node itself,
		// overriding anything found among its children.
		if (isRoot && matchesName(token)) {
			node = this;
		}

		// Later segments are resolved from the found node and never as root. A miss at any level
		// returns null.
		if (tokens.hasMoreTokens() && (node != null)) {
			return node.selectByToken(tokens, false, oneBased);
		}

		return node;
	}


	public PathNode selectByStep(PathStep step) {
		PathNode result = null;
		PathNode node = null;

		String token = step.getName();

		// In step paths, @ and $ mean the current node and .. yields no node.
		if (token.equals("@") || token.equals("$")) {
			result = this;
		} else if (token.equals("..")) {
			result = null;
		} else {
			int i = 0;
			String number = "";
			int position = 0;
			String condition = "";
			if ((i = token.indexOf("[")) > -1) {
				int k = token.indexOf("]", i);
				condition = token.substring(i + 1, k).trim();
				token = token.substring(0, i).trim();
			}

			if ((condition.length() > 0) && (firstChild != null)) {
				if (isAllDigits(condition)) {
					// Step indexes are zero-based. [0] stops at the first matching child, because
					// the counter drops below zero there. The bound again counts all children.
					int p = parseInt(condition);
					if ((p < 0) || (p >= childCount)) {
						return null;
					} else {
						node = firstChild;
						while (node != null) {
							if (node.matchesName(token)) {
								p--;
							}
							if (p < 0) {
								break;
							}

							node = node.nextSibling;
						}
						if (node == null) return null; node.position = parseInt(condition);
					}

				} else {

					if (condition.startsWith("last()")) {
						int index = 0;
						if ((index = condition.indexOf("-")) > -1) {
							number = condition.substring(index + 1).trim();
							if (!isAllDigits(number)) {
								return null;
							} else {
								position = parseInt(number);
							}
						} else {
							position = 0;
						}
						int sum = lastChild.parent.childCount
								- position;
						node = lastChild;
						while (node != null) {
							if (node.matchesName(token)) {
								if (position == 0) {
									break;
								} else {
									position--;
								}
							}

							node = node.previousSibling;
						}
						if (node == null) return null; node.position = sum;
					} else {
						return null;
					}
				}
			} else {
				node = firstChild;
				while ((node != null) && !node.matchesName(token)) {
					node = node.nextSibling;
				}
			}
			result = node;
		}

		// Continues from the found node while step.hasNext is true, passing along the same step
		// object.
		if (step.hasNext() && (result != null)) {
			return result.selectByStep(step);
		}

		return result;
	}


	public boolean matchesName(String token) {
		boolean result = false;

		if ((token.length() == 0) || token.equals("*")) {
			result = true;
		} else {
			result = name.equalsIgnoreCase(token);
		}

		return result;
	}


	/**
	 * An empty string counts as all digits, so last()- with nothing after the dash acts like
	 * last().
	 */
	private static boolean isAllDigits(String value) {
		boolean result = true;
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				result = false;
				break;
			}
		}

		return result;
	}


	private static int parseInt(String value) {
		int i = 0;

		int result = 0;

		for (i = 0; i < value.length(); i++) {
			result = result * 10 + (value.charAt(i) - '0');
		}
		return result;
	}

	// CRUD methods
	public void addChild(PathNode node) {

		node.parent = this;
		insertAfter(lastChild, node);
	}


	/**
	 * Every insertion raises childCount. With no reference child, or an empty list, the new node
	 * goes to the front.
	 */
	private void insertAfter(PathNode referenceChild, PathNode newChild) {

		childCount++;

		if ((firstChild == null) || (lastChild == null) || (referenceChild == null)) {
			prependChild(newChild);
		} else {
			PathNode oldNextSibling = referenceChild.nextSibling;
			referenceChild.nextSibling = newChild;
			newChild.previousSibling = referenceChild;
			newChild.nextSibling = oldNextSibling;

			// Inserting after the current last child makes the new node the last child.
			if (oldNextSibling == null) {
				lastChild = newChild;
			}
		}
	}


	private void prependChild(PathNode newChild) {

		// In an empty list the new node becomes both the first and the last child.
		if (firstChild == null) {
			lastChild = newChild;
			firstChild = lastChild;
			newChild.nextSibling = null;
			newChild.previousSibling = null;
		} else {
			newChild.nextSibling = firstChild;
			firstChild.previousSibling = newChild;
			firstChild = newChild;
		}
	}

	// Get and set content value
	public String getValue() {
		return buffer.toString();
	}

	/**
	 * The existing buffer is cleared and reused rather than replaced.
	 */
	public void setValue(String value) {
		buffer.setLength(0);
		buffer.append(value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
