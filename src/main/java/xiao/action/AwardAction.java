package xiao.action;

// KIND_AWARD
public class AwardAction extends Action {
	public int direction;
	public int x, y;

	/**
	 * Every instance is tagged KIND_AWARD; type stays public and writable.
	 */
	public AwardAction() {
		type = Action.KIND_AWARD;
	}

}
