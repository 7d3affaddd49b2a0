package xiao.action;

// KIND_TILE
public class Tile extends Action {
	public String[] entries;

	/**
	 * Every instance is tagged KIND_TILE; type stays public and writable.
	 */
	public Tile() {
		type = Action.KIND_TILE;
	}
}
