package xiao.action;

// KIND_IF
public class MessageAction extends Action {
	public int x, y;

	/**
	 * Every instance is tagged KIND_IF; type stays public and writable.
	 */
	public MessageAction() {
		type = Action.KIND_IF;
	}

}
