package xiao.action;

// KIND_FIGHT
public class FightAction extends Action {
	public String[] units;

	/**
	 * Every instance is tagged KIND_FIGHT; type stays public and writable.
	 */
	public FightAction() {
		type = Action.KIND_FIGHT;
	}
}
