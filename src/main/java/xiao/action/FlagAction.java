package xiao.action;

// KIND_GOTO
public class FlagAction extends Action {

	public String text;
	public String[] parts;

	/**
	 * Every instance is tagged KIND_GOTO; kind stays public and writable.
	 */
	public FlagAction() {
		kind = Action.KIND_GOTO;
	}

}
