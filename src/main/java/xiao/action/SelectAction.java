package xiao.action;

// KIND_INT
public class SelectAction extends Action {

	public String shopType;
	public String extraLabel;

	/**
	 * Every instance is tagged KIND_INT; type stays public and writable.
	 */
	public SelectAction() {
		type = Action.KIND_INT;
	}

}
