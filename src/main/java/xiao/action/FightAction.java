package xiao.action;

// KIND_OPERATOR
public class FightAction extends Action {
	public String[] names;

	/**
	 * Every instance is tagged KIND_OPERATOR; kind stays public and writable.
	 */
	public FightAction() {
		kind = Action.KIND_OPERATOR;
	}
}
