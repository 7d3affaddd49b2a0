package xiao.action;

import game.Actor;

// KIND_ACTION_REF
public class ActionRef extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_ACTION_REF; type stays public and writable.
	 */
	public ActionRef() {
		type = Action.KIND_ACTION_REF;
	}

}
