package xiao.action;

import game.Actor;

// KIND_VOID
public class ItemCheckAction extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_VOID; type stays public and writable.
	 */
	public ItemCheckAction() {
		type = Action.KIND_VOID;
	}

}
