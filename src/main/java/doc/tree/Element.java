package doc.tree;

import xiao.action.Action;

public class Element {
	/**
	 * A plain Element keeps kind 0, equal to KIND_DEFAULT, so kind cannot tell it from
	 * TextElement.
	 */
	public int kind;
	public Action[] spans;

	public static final int KIND_DEFAULT = 0;

	public static final int KIND_ALT = 1;
}
