/*
 * Holds one fight combatant's stats, animation counters, frame tables and images as public fields
 * with no logic of their own, so other code reads and writes them directly. Each instance gets its
 * own Random, and the constructor stores its FightManager in the inherited owner field.
 */
package xiao.ai;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameState extends GameObject {
    Random rng = new Random();
    public char symbol;

    public boolean rewarded;
    public int startX;

    public int startY;
    public int barOffsetY;
    public int markerTick;
    public int attack;
    public boolean acted;
    public boolean alive;

    public byte facing;
    public int waitTick;
    public int defense;
    public int hp;
    public int maxHp;
    public int attackStep;
    public int hurtStep;
    public byte dyingFrame;
    public int shiftStep;
    public int kills;
    public int blinkTick;
    public int anchorX;
    public byte deadFrame;
    public String name;
    public int timer1;
    public int seqIndex;
    public int fleeTick;
    public int anchorY;

    public Image sprite;
    public Image shadow;

    public byte[] loopFrames;
    public byte[][] attackFrames;
    public byte[] hurtFrames;
    public short[][][] frames;
    public int score;
    public int[] attackMoves;

    /**
     * The owner is kept as RoleBase, so its draw and update hooks can be called without a cast.
     */
    public GameState(FightManager owner) {
        this.owner = owner;
    }

}
