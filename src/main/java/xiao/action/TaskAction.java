package xiao.action;

import game.TaskData;

// KIND_NULL
public class TaskAction extends Action {

	public TaskData callee;
	public int argCount;

	/**
	 * Every instance is tagged KIND_NULL; kind stays public and writable.
	 */
	public TaskAction() {
		kind = Action.KIND_NULL;
	}

}
