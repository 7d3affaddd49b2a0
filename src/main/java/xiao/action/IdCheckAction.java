package xiao.action;

import game.Actor;

// KIND_DO
public class IdCheckAction extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_DO; type stays public and writable.
	 */
	public IdCheckAction() {
		type = Action.KIND_DO;
	}

}
