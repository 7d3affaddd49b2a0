package xiao.action;

// KIND_DOUBLE
public class MoveAction extends Action {

	public int low, high;

	/**
	 * Every instance is tagged KIND_DOUBLE; kind stays public and writable.
	 */
	public MoveAction() {
		kind = Action.KIND_DOUBLE;
	}

}
