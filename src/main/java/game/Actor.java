package game;

/**
 * One entry of a scene's RI list: a role name, the foot position in map pixels and the facing
 * (0 up, 1 down, 2 left, 3 right). Actions and conditions hold these by reference.
 */
public class Actor {
	public String name;
	public int x;
	public int y;
	public int facing;

	public Actor(String name, int x, int y, int dir) {
		this.name = name;
		this.x = x;
		this.y = y;
		facing = dir;
	}
}
