package xiao.action;

import game.TaskData;

// KIND_TASK
public class TaskAction extends Action {

	public TaskData target;
	public int choice;

	/**
	 * Every instance is tagged KIND_TASK; type stays public and writable.
	 */
	public TaskAction() {
		type = Action.KIND_TASK;
	}

}
