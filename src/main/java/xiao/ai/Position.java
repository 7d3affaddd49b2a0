package xiao.ai;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Position extends GameObject {
    public Random rng;

    public int kills;
    public int charge, maxCharge;
    public int color;
    public int cooldown, maxCooldown;
    public int aggro;
    public int originX, originY;
    public int lastX, lastY;
    public int lastHit;
    public int lastSeen;

    public Image sprite;
    public Image shadow;
    public short[][][] frames;

    public int exp;
    public String name;

    public Position(RoleAI owner) {
		rng = new Random();
		kills = 0;
		// The charge cap starts at 6 while charge starts at 0.
		maxCharge = 6;
		// All four fields start at -999 as an initial sentinel, not a real coordinate or time.
		lastX = lastY = lastHit = lastSeen = -999;
        this.owner = owner;
    }
}
