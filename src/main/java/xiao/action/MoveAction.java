package xiao.action;

// KIND_MOVE
public class MoveAction extends Action {

	public int flagValue, flagIndex;

	/**
	 * Every instance is tagged KIND_MOVE; type stays public and writable.
	 */
	public MoveAction() {
		type = Action.KIND_MOVE;
	}

}
