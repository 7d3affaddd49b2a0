package xiao.action;

// KIND_SLEEP
public class SleepAction extends Action {
	public int duration;

	/**
	 * Every instance is tagged KIND_SLEEP; type stays public and writable.
	 */
	public SleepAction() {
		type = Action.KIND_SLEEP;
	}

}
