package xiao.action;

// KIND_BYTE
public class SwitchAction extends Action {
	public String typeName;

	/**
	 * Every instance is tagged KIND_BYTE; kind stays public and writable.
	 */
	public SwitchAction() {
		kind = Action.KIND_BYTE;
	}

}
