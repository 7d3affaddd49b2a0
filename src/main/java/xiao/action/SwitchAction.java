package xiao.action;

// KIND_SWITCH
public class SwitchAction extends Action {
	public String name;

	/**
	 * Every instance is tagged KIND_SWITCH; type stays public and writable.
	 */
	public SwitchAction() {
		type = Action.KIND_SWITCH;
	}

}
