/*
 * Per-weapon attack state for WeaponController; the constructor sets phase 1, so update leaves the
 * weapon idle until setupAttack sets phase 0.
 */
package xiao.ai;

import javax.microedition.lcdui.Image;

public class TextStyle extends GameObject {
    public byte[] moveData;
    public int driftStart, driftStep;
    public char direction;
    public byte type;
    public TextStyle(WeaponController owner) {
        this.owner = owner;
        this.phase = 1;
    }
    public int anchorX;
    public int anchorY;
    public byte subtype;
    public byte[] frameData;
    public int attackStep;
    public Image icon;

}
