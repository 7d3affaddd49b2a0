package xiao.action;

// KIND_TRY
public class TalkAction extends Action {
	public String[] lines;
	public byte[][] colors;
	public String speaker;

	/**
	 * Every instance is tagged KIND_TRY; type stays public and writable.
	 */
	public TalkAction() {
		type = Action.KIND_TRY;
	}

}
