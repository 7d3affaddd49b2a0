package xiao.action;

// KIND_GOTO
public class FlagAction extends Action {

	public String background;
	public String[] items;

	/**
	 * Every instance is tagged KIND_GOTO; type stays public and writable.
	 */
	public FlagAction() {
		type = Action.KIND_GOTO;
	}

}
