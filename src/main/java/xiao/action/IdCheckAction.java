package xiao.action;

import game.Actor;

// KIND_DO
public class IdCheckAction extends Action {
	public Actor value;

	/**
	 * Every instance is tagged KIND_DO; kind stays public and writable.
	 */
	public IdCheckAction() {
		kind = Action.KIND_DO;
	}

}
