package xiao.action;

// KIND_FLAG
public class FlagAction extends Action {

	public String background;
	public String[] items;

	/**
	 * Every instance is tagged KIND_FLAG; type stays public and writable.
	 */
	public FlagAction() {
		type = Action.KIND_FLAG;
	}

}
