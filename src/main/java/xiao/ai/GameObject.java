package xiao.ai;

/**
 * Base fields shared by weapons and roles; owner is the RoleBase that draws and updates it.
 */
public class GameObject {
	public int index;
	public byte kindCode;
	public int phase;
	public int x;
	public int y;
	public int z;
	public int width;
	public int height;
	public int elapsed;
	public int flags;
	public int startTime;
	public int endTime;
	public int timer;
	public RoleBase owner;
}
