package xiao.action;

import game.Actor;

// KIND_IDENT
public class ActionRef extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_IDENT; type stays public and writable.
	 */
	public ActionRef() {
		type = Action.KIND_IDENT;
	}

}
