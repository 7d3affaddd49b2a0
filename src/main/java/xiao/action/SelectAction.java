package xiao.action;

// KIND_INT
public class SelectAction extends Action {

	public String owner;
	public String member;

	/**
	 * Every instance is tagged KIND_INT; kind stays public and writable.
	 */
	public SelectAction() {
		kind = Action.KIND_INT;
	}

}
