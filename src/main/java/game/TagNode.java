package game;

import java.util.Vector;

/**
 * One element of a parsed tag file. attributes holds {name, value} pairs and is null for a tag
 * without attributes; text is set only for one-line elements.
 */
public class TagNode {
	public String name;
	public String text;
	public String[][] attributes;
	public Vector children = new Vector();
	public TagNode parent;

	public TagNode(String name, String[][] attributes) {
		this.name = name;
		this.attributes = attributes;
	}
}
