package xiao.action;

import game.Actor;

// KIND_ID_CHECK
public class IdCheckAction extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_ID_CHECK; type stays public and writable.
	 */
	public IdCheckAction() {
		type = Action.KIND_ID_CHECK;
	}

}
