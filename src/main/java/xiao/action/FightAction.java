package xiao.action;

// KIND_OPERATOR
public class FightAction extends Action {
	public String[] units;

	/**
	 * Every instance is tagged KIND_OPERATOR; type stays public and writable.
	 */
	public FightAction() {
		type = Action.KIND_OPERATOR;
	}
}
