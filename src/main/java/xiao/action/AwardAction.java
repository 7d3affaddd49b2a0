package xiao.action;

// KIND_CHAR
public class AwardAction extends Action {
	public int value;
	public int width, offset;

	/**
	 * Every instance is tagged KIND_CHAR; kind stays public and writable.
	 */
	public AwardAction() {
		kind = Action.KIND_CHAR;
	}

}
