package xiao.action;

import game.Actor;

// KIND_VOID
public class ItemCheckAction extends Action {
	public Actor result;

	/**
	 * Every instance is tagged KIND_VOID; kind stays public and writable.
	 */
	public ItemCheckAction() {
		kind = Action.KIND_VOID;
	}

}
