package doc.tree;

import xiao.action.Action;

public class Element {
	/**
	 * A plain Element keeps kind 0, equal to KIND_INITIAL, so kind cannot tell it from
	 * TextElement.
	 */
	public int kind;
	public Action[] actions;

	public static final int KIND_INITIAL = 0;

	public static final int KIND_ROLE = 1;
}
