package xiao.action;

import game.Actor;

// KIND_STRING
public class Cell extends Action {
	public Actor expr;

	/**
	 * Every instance is tagged KIND_STRING; kind stays public and writable.
	 */
	public Cell() {
		kind = Action.KIND_STRING;
	}

}
