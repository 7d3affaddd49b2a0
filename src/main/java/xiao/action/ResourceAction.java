package xiao.action;

// KIND_RESOURCE
public class ResourceAction extends Action {
	public String kind;
	public int amount;
	public String itemName;

	/**
	 * Every instance is tagged KIND_RESOURCE; type stays public and writable.
	 */
	public ResourceAction() {
		type = Action.KIND_RESOURCE;
	}

}
