package xiao.action;

import game.Actor;

// KIND_ITEM_CHECK
public class ItemCheckAction extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_ITEM_CHECK; type stays public and writable.
	 */
	public ItemCheckAction() {
		type = Action.KIND_ITEM_CHECK;
	}

}
