package xiao.action;

// KIND_DOUBLE
public class MoveAction extends Action {

	public int flagValue, flagIndex;

	/**
	 * Every instance is tagged KIND_DOUBLE; type stays public and writable.
	 */
	public MoveAction() {
		type = Action.KIND_DOUBLE;
	}

}
