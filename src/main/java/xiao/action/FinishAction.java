package xiao.action;

// KIND_NEW
public class FinishAction extends Action {
	/**
	 * Every instance is tagged KIND_NEW; type stays public and writable.
	 */
	public FinishAction() {
		type = Action.KIND_NEW;
	}
}
