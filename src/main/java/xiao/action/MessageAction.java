package xiao.action;

// KIND_IF
public class MessageAction extends Action {
	public int first, second;

	/**
	 * Every instance is tagged KIND_IF; kind stays public and writable.
	 */
	public MessageAction() {
		kind = Action.KIND_IF;
	}

}
