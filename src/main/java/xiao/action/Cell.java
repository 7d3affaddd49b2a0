package xiao.action;

import game.Actor;

// KIND_STRING
public class Cell extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_STRING; type stays public and writable.
	 */
	public Cell() {
		type = Action.KIND_STRING;
	}

}
