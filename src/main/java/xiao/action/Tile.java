package xiao.action;

// KIND_LONG
public class Tile extends Action {
	public String[] entries;

	/**
	 * Every instance is tagged KIND_LONG; type stays public and writable.
	 */
	public Tile() {
		type = Action.KIND_LONG;
	}
}
