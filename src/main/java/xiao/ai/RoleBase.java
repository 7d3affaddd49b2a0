package xiao.ai;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public class RoleBase {
    public GameScreen owner;
    public final static byte STATE_IDLE = 0, STATE_ACTIVE = 1, STATE_DONE = 2;

    /**
     * Both hooks do nothing by default; FightManager and WeaponController override both, and
     * RoleAI overrides update.
     */
    public void draw(Graphics g, GameObject role) {}
    public void update(GameObject task) {}
}
