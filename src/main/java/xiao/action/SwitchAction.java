package xiao.action;

// KIND_BYTE
public class SwitchAction extends Action {
	public String name;

	/**
	 * Every instance is tagged KIND_BYTE; type stays public and writable.
	 */
	public SwitchAction() {
		type = Action.KIND_BYTE;
	}

}
