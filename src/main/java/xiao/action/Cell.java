package xiao.action;

import game.Actor;

// KIND_CELL
public class Cell extends Action {
	public Actor actor;

	/**
	 * Every instance is tagged KIND_CELL; type stays public and writable.
	 */
	public Cell() {
		type = Action.KIND_CELL;
	}

}
