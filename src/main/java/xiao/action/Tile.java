package xiao.action;

// KIND_LONG
public class Tile extends Action {
	public String[] paths;

	/**
	 * Every instance is tagged KIND_LONG; kind stays public and writable.
	 */
	public Tile() {
		kind = Action.KIND_LONG;
	}
}
