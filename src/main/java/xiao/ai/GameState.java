package xiao.ai;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameState extends GameObject {
    /**
     * Each instance builds its own Random.
     */
    Random rng = new Random();
    public char symbol;

    public boolean rewarded;
    public int speed;

    public int jumpHeight;
    public int gravity;
    public int friction;
    public int timer2;
    public boolean acted;
    public boolean alive;

    public byte facing;
    public int mana;
    public int cameraX;
    public int cameraY;
    public int lives;
    public int level;
    public int experience;
    public byte rank;
    public int coins;
    public int kills;
    public int deaths;
    public int stamina;
    public byte team;
    public String name;
    public int timer1;
    public int seqIndex;
    public int maxHealth;
    public int armor;

    public Image sprite;
    public Image shadow;

    public byte[] input;
    public byte[][] keyMap;
    public byte[] buffer;
    public short[][][] frames;
    public int score;
    public int[] cooldowns;

    /**
     * The owner goes into the RoleBase-typed field from GameObject, so FightManager must extend
     * RoleBase for this assignment to compile.
     */
    public GameState(FightManager owner) {
        this.owner = owner;
    }

}
