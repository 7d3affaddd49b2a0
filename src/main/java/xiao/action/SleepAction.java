package xiao.action;

// KIND_FOR
public class SleepAction extends Action {
	public int count;

	/**
	 * Every instance is tagged KIND_FOR; kind stays public and writable.
	 */
	public SleepAction() {
		kind = Action.KIND_FOR;
	}

}
