package xiao.action;

// KIND_MESSAGE
public class MessageAction extends Action {
	public int x, y;

	/**
	 * Every instance is tagged KIND_MESSAGE; type stays public and writable.
	 */
	public MessageAction() {
		type = Action.KIND_MESSAGE;
	}

}
