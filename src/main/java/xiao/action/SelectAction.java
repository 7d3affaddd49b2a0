package xiao.action;

// KIND_SELECT
public class SelectAction extends Action {

	public String shopType;
	public String extraLabel;

	/**
	 * Every instance is tagged KIND_SELECT; type stays public and writable.
	 */
	public SelectAction() {
		type = Action.KIND_SELECT;
	}

}
