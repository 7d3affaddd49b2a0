package xiao.action;

// KIND_FOR
public class SleepAction extends Action {
	public int duration;

	/**
	 * Every instance is tagged KIND_FOR; type stays public and writable.
	 */
	public SleepAction() {
		type = Action.KIND_FOR;
	}

}
