package xiao.action;

// KIND_CHAR
public class AwardAction extends Action {
	public int direction;
	public int x, y;

	/**
	 * Every instance is tagged KIND_CHAR; type stays public and writable.
	 */
	public AwardAction() {
		type = Action.KIND_CHAR;
	}

}
