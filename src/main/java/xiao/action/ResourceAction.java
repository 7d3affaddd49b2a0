package xiao.action;

// KIND_ELSE
public class ResourceAction extends Action {
	public String label;
	public int depth;
	public String tag;

	/**
	 * Every instance is tagged KIND_ELSE; kind stays public and writable.
	 */
	public ResourceAction() {
		kind = Action.KIND_ELSE;
	}

}
