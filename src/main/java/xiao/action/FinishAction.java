package xiao.action;

// KIND_FINISH
public class FinishAction extends Action {
	/**
	 * Every instance is tagged KIND_FINISH; type stays public and writable.
	 */
	public FinishAction() {
		type = Action.KIND_FINISH;
	}
}
