package xiao.action;

// KIND_ITEM
public class ItemAction extends Action {

	public String operation;
	public int amount;

	/**
	 * Every instance is tagged KIND_ITEM; type stays public and writable.
	 */
	public ItemAction() {
		type = Action.KIND_ITEM;
	}

}
