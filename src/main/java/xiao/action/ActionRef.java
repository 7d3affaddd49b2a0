package xiao.action;

import game.Actor;

// KIND_IDENT
public class ActionRef extends Action {
	public Actor target;

	/**
	 * Every instance is tagged KIND_IDENT; kind stays public and writable.
	 */
	public ActionRef() {
		kind = Action.KIND_IDENT;
	}

}
