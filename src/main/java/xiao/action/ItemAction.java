package xiao.action;

// KIND_END
public class ItemAction extends Action {

	public String operation;
	public int amount;

	/**
	 * Every instance is tagged KIND_END; type stays public and writable.
	 */
	public ItemAction() {
		type = Action.KIND_END;
	}

}
