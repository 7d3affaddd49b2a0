package xiao.action;

// KIND_TRY
public class TalkAction extends Action {
	public String[] imports;
	public byte[][] data;
	public String moduleName;

	/**
	 * Every instance is tagged KIND_TRY; kind stays public and writable.
	 */
	public TalkAction() {
		kind = Action.KIND_TRY;
	}

}
