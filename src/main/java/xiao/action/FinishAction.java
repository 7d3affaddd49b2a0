package xiao.action;

// KIND_NEW
public class FinishAction extends Action {
	/**
	 * Every instance is tagged KIND_NEW; kind stays public and writable.
	 */
	public FinishAction() {
		kind = Action.KIND_NEW;
	}
}
