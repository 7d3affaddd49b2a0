/*
 * Public position, screen, size and timing fields plus owner, extended by GameState, Position and
 * TextStyle.
 */
package xiao.ai;

public class GameObject {
	public int index;
	public byte kind;
	public int phase;
	public int x;
	public int y;
	public int z;
	public int screenX;
	public int screenY;
	public int elapsed;
	public int width;
	public int startTime;
	public int endTime;
	public int height;
	public RoleBase owner;
}
