package xiao.ai;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Position extends GameObject {
    public Random random;

    public int kills;
    public int charge, speed;
    public int color;
    public int cooldown, maxCooldown;
    public int aggro;
    public int startX, startY;
    public int targetX, targetY;
    public int aimX;
    public int aimY;
    public int dir;
    public int anchorX, anchorY;
    public int dx, dy;
    public int waitCount;
    public int walkIndex;
    public int cycleIndex;
    public int retries;

    public Image image;
    public Image icon;
    public short[][][] frames;

    public int exp;
    public String roleName;

    public Position(RoleAI owner) {
		random = new Random();
		kills = 0;
		// The walking step starts at 6 pixels, the grid RoleAI.pickTarget puts targets on.
		speed = 6;
		// All four fields start at -999, off the map, so no target or aim point is set.
		targetX = targetY = aimX = aimY = -999;
        this.owner = owner;
    }
}
