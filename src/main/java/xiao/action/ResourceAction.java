package xiao.action;

// KIND_ELSE
public class ResourceAction extends Action {
	public String kind;
	public int amount;
	public String itemName;

	/**
	 * Every instance is tagged KIND_ELSE; type stays public and writable.
	 */
	public ResourceAction() {
		type = Action.KIND_ELSE;
	}

}
