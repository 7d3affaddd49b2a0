package xiao.action;

// KIND_TALK
public class TalkAction extends Action {
	public String[] lines;
	public byte[][] colors;
	public String speaker;

	/**
	 * Every instance is tagged KIND_TALK; type stays public and writable.
	 */
	public TalkAction() {
		type = Action.KIND_TALK;
	}

}
