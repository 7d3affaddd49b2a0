package xiao.action;

import game.TaskData;

// KIND_NULL
public class TaskAction extends Action {

	public TaskData target;
	public int choice;

	/**
	 * Every instance is tagged KIND_NULL; type stays public and writable.
	 */
	public TaskAction() {
		type = Action.KIND_NULL;
	}

}
