package xiao.action;

// KIND_END
public class ItemAction extends Action {

	public String name;
	public int size;

	/**
	 * Every instance is tagged KIND_END; kind stays public and writable.
	 */
	public ItemAction() {
		kind = Action.KIND_END;
	}

}
