package xiao.ai;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

/**
 * Drives fight actors through a phase machine: each phase runs on its own counter, advanced one
 * step per update tick, with frames and offsets taken from the tables at the end.
 */
public class FightManager extends RoleBase{
    public static final byte FACING_LEFT = 0;
    public static final byte FACING_RIGHT = 1;
    
    // Fighter phases
    public static final int STATE_IDLE2 = 0;
	public static final int STATE_DEFEND = 10;
	public static final int STATE_ATTACK = 20;
    public static final int STATE_HURT = 30;
	public static final int STATE_MOVE = 40;
	public static final int STATE_RUN = 50;
    public static final int STATE_SKILL = 60;
    public static final int STATE_ENEMY_HURT = 70;
    public static final int STATE_DEAD = 90;
    public static final int STATE_DYING = 100;
    public static final int STATE_FLEE = 110;
	
	public static final int SPRITE_OFFSET_X = 18;	
	public static final int BAR_OFFSET_Y = 60;
	public static final int FRAME_HEIGHT = 24;
	public static final int FRAME_SIZE = 18;
	
	// Attack kinds of the player fighter
    public static final int ORDER_FIRST = 0;
    public static final int ORDER_SECOND = 10;
    public static final int ORDER_THIRD = 20;
    public static final int ORDER_FOURTH = 30;
    public static final int ORDER_FIFTH = 40;
    public static final int ORDER_SIXTH = 50;
    public static final int ORDER_SEVENTH = 60;
    public static final int ORDER_EIGHTH = 70;
    public static final int ORDER_NINTH = 80;
    public static final int ORDER_TENTH = 90;
    public static final int ORDER_ELEVENTH = 100;
    public static final int ORDER_TWELFTH = 110;
    public static final int ORDER_THIRTEENTH = 120;
	
    public short[][][] FRAMES_A;
    public short[][][] FRAMES_B;
	
    public FightManager(GameScreen owner) {
		this.owner = owner;
	}
    
    /**
     * Sets up a fighter, registers it with the owner and starts its first action.
     */
	public void initFighter(GameState state, String name, Image image, short[][][] frames, char symbol, int x, int y, int width, int height, int anchorX, int anchorY, int barOffsetY, int attack, int defense, int hp) {
		state.kind = 1;
		state.name = name;
		state.sprite = image;
		state.shadow = owner.shadowImageA;
		state.frames = frames;
		state.symbol = symbol;
		// x and y are also copied to startX and startY below, which every frame resets to.
		state.x = x;
		state.y = y;
		state.width = width;
		state.height = height;
		state.anchorX = anchorX;
		state.anchorY = anchorY;
		state.barOffsetY = barOffsetY;
		state.attack = attack;
		state.defense = defense;
		
		// maxHp keeps the full hp and hp the current hp; draw scales the enemy bar by their
		// ratio.
		state.maxHp = hp;
		state.hp = hp;
		// remember the start position
		state.startX = x;
		state.startY = y;
		
		// The player's attack kind is activeGest * 10, matching the ORDER_ spacing: activeGest 3 gives 30,
		// ORDER_FOURTH. A activeGest of -1 gives 0.
		if (name.equals("Xiao_Fight")) {
			state.facing = FACING_LEFT;
			state.alive = false;
			if (owner.activeGest != -1) {
				state.score = owner.activeGest * 10;
			} else {
				state.score = 0;
			}
		} else {
			state.facing = FACING_RIGHT;
			state.acted = false;
			state.rewarded = false;
		}
		
		// For the player, score must be set before this call, and loopFrames must be set before the
		// first frame below.
		selectAnimSet(state);
		// Draw origin, the same formula as in moveFighter and draw: x 100 with anchorX 18 gives
		// 82.
		state.screenX = state.x - state.anchorX;
		state.screenY = state.y - state.z - state.anchorY;
		owner.addFightSprite(state);
		// The player starts in the idle sequence, enemies in the run phase.
		if (name.equals("Xiao_Fight")) {
			beginActionSequence(state);
		} else {
			beginRun(state);
		}
	}
	
	public void resetFighter(GameState fighter) {
		fighter.name = null;
		fighter.sprite = null;
		fighter.frames = null;
		fighter.x = 0;
		fighter.y = 0;
		fighter.width = 0;
		fighter.height = 0;
		fighter.anchorX = 0;
		fighter.anchorY = 0;
		owner.removeFightSprite(fighter);
	}
	
	/**
	 * Chooses the animation and movement tables for the fighter.
	 */
	public void selectAnimSet(GameState fighter) {
		// dyingFrame 31 is the frame playDyingFrame shows. A score matching no branch leaves the
		// tables untouched.
		if (fighter.name.equals("Xiao_Fight")) {
			fighter.dyingFrame = 31;
			// shiftStep names the attack step that gets the vertical shift; -1 turns it off.
			if (fighter.score == ORDER_FOURTH) {
				fighter.loopFrames = ANIM_IDLE_SEQ;
				fighter.attackFrames = ACTION_TABLE_A;
				fighter.attackMoves = PLAYER_MOVES_A;
				fighter.hurtFrames = HURT_FRAMES_A;
				fighter.shiftStep = 3;
			} else if (fighter.score == ORDER_FIFTH) {
				fighter.loopFrames = ANIM_IDLE_SEQ;
				fighter.attackFrames = ACTION_TABLE_B;
				fighter.attackMoves = PLAYER_MOVES_B;
				fighter.hurtFrames = HURT_FRAMES_A;
				fighter.shiftStep = 1;
			} else if (fighter.score == ORDER_THIRD) {
				fighter.loopFrames = ANIM_IDLE_SEQ;
				fighter.attackFrames = ACTION_TABLE_C;
				fighter.attackMoves = PLAYER_MOVES_C;
				fighter.hurtFrames = HURT_FRAMES_A;
				fighter.shiftStep = 3;
			} else if (fighter.score == ORDER_SIXTH) {
				fighter.loopFrames = ANIM_IDLE_SEQ;
				fighter.attackFrames = ACTION_TABLE_D;
				fighter.attackMoves = PLAYER_MOVES_D;
				fighter.hurtFrames = HURT_FRAMES_A;
				fighter.shiftStep = -1;
			} else if (fighter.score == ORDER_SECOND) {
				fighter.loopFrames = ANIM_ATTACK_SEQ;
				fighter.attackFrames = ACTION_TABLE_E;
				fighter.attackMoves = PLAYER_MOVES_E;
				fighter.hurtFrames = HURT_FRAMES_B;
				fighter.shiftStep = -1;
			} else if (fighter.score == ORDER_FIRST) {
				fighter.loopFrames = ANIM_ATTACK_SEQ;
				fighter.attackFrames = ACTION_TABLE_F;
				fighter.attackMoves = PLAYER_MOVES_F;
				fighter.hurtFrames = HURT_FRAMES_B;
				fighter.shiftStep = -1;
			} else if (fighter.score == ORDER_SEVENTH) {
				fighter.loopFrames = ANIM_HIT_SEQ;
				fighter.attackFrames = ACTION_TABLE_G;
				fighter.attackMoves = PLAYER_MOVES_G;
				fighter.hurtFrames = HURT_FRAMES_C;
				fighter.shiftStep = 2;
			} else if (fighter.score == ORDER_EIGHTH) {
				fighter.loopFrames = ANIM_HIT_SEQ;
				fighter.attackFrames = ACTION_TABLE_H;
				fighter.attackMoves = PLAYER_MOVES_H;
				fighter.hurtFrames = HURT_FRAMES_C;
				fighter.shiftStep = -1;
			} else if (fighter.score == ORDER_NINTH || fighter.score == ORDER_TENTH || fighter.score == ORDER_ELEVENTH || fighter.score == ORDER_TWELFTH || fighter.score == ORDER_THIRTEENTH) {
				fighter.loopFrames = ANIM_ATTACK_SEQ;
				fighter.attackFrames = ACTION_TABLE_I;
				fighter.attackMoves = PLAYER_MOVES_I;
				fighter.hurtFrames = HURT_FRAMES_B;
				fighter.shiftStep = -1;
			}
		} else if (fighter.name.equals("BanditA_Fight")) {
			// Enemies share one array for loopFrames and hurtFrames, so their hurt and die phases last 6
			// ticks, against 4 for the player's HURT_FRAMES tables.
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_A;
			fighter.attackMoves = ENEMY_MOVES_A;
			fighter.shiftStep = 2;
		} else if (fighter.name.equals("BanditB_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_B;
			fighter.attackMoves = ENEMY_MOVES_B;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("CountyHeader_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_C;
			fighter.attackMoves = ENEMY_MOVES_C;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("Forter_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_B;
			fighter.attackMoves = ENEMY_MOVES_B;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("GambleGuard_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_S;
			fighter.attackMoves = ENEMY_MOVES_S;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("Ghost_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_D;
			fighter.attackMoves = ENEMY_MOVES_D;
			fighter.shiftStep = 3;
		} else if (fighter.name.equals("MonsterA_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_DEFEND_SEQ;
			fighter.attackFrames = SEQ_TABLE_E;
			fighter.attackMoves = ENEMY_MOVES_E;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("MonsterB_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_GUARD_SEQ;
			fighter.attackFrames = SEQ_TABLE_F;
			fighter.attackMoves = ENEMY_MOVES_F;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("MonsterTusk_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_G;
			fighter.attackMoves = ENEMY_MOVES_G;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("Mouse_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_H;
			fighter.attackMoves = ENEMY_MOVES_H;
			fighter.shiftStep = 0;
		} else if (fighter.name.equals("Octopus_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_SPECIAL_SEQ;
			fighter.attackFrames = SEQ_TABLE_I;
			fighter.attackMoves = ENEMY_MOVES_I;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("Officer_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_J;
			fighter.attackMoves = ENEMY_MOVES_J;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("PirateA_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_K;
			fighter.attackMoves = ENEMY_MOVES_K;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("PirateB_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_L;
			fighter.attackMoves = ENEMY_MOVES_L;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("PirateHeader_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_M;
			fighter.attackMoves = ENEMY_MOVES_M;
			fighter.shiftStep = 0;
		} else if (fighter.name.equals("Snake_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_SNAKE_SEQ;
			fighter.attackFrames = SEQ_TABLE_N;
			fighter.attackMoves = ENEMY_MOVES_N;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("Tiger_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_O;
			fighter.attackMoves = ENEMY_MOVES_O;
			fighter.shiftStep = 0;
		} else if (fighter.name.equals("Tortoise_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_P;
			fighter.attackMoves = ENEMY_MOVES_P;
			fighter.shiftStep = -1;
		} else if (fighter.name.equals("Wolf_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_Q;
			fighter.attackMoves = ENEMY_MOVES_Q;
			fighter.shiftStep = 0;
		} else if (fighter.name.equals("Zhou_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_R;
			fighter.attackMoves = ENEMY_MOVES_R;
			fighter.shiftStep = 1;
		} else if (fighter.name.equals("ZhouServantA_Fight")) {
			fighter.loopFrames = fighter.hurtFrames = ANIM_NONE_SEQ;
			fighter.attackFrames = SEQ_TABLE_S;
			fighter.attackMoves = ENEMY_MOVES_S;
			fighter.shiftStep = 0;
		}
	}
	
	public void beginActionSequence(GameState fighter) {
		fighter.phase = STATE_IDLE2;
		fighter.seqIndex = 0;
		playNextFrame(fighter);
	}
	
	public void beginDefend(GameState fighter) {
		fighter.phase = STATE_DEFEND;
		fighter.waitTick = 0;
		playAnimFrame(fighter);
	}
	
	public void beginAttack(GameState fighter) {
		fighter.phase = STATE_ATTACK;
	}
	
	/**
	 * alive stays false until updateState ends the hurt phase.
	 */
	public void beginHurt(GameState fighter) {
		fighter.phase = STATE_HURT;
		fighter.alive = false;
	}
	
	public void beginMove(GameState fighter) {
		fighter.phase = STATE_MOVE;
		fighter.seqIndex = 0;
		fighter.acted = true;
		playFrame(fighter);
	}
	
	public void beginRun(GameState fighter) {
		fighter.phase = STATE_RUN;
		fighter.waitTick = 0;
		playAnimFrame(fighter);
	}
	
	/**
	 * Picks a random attack row from the fighter's action table.
	 */
	public void beginEnemyAttack(GameState fighter) {
		fighter.phase = STATE_SKILL;
		int num = fighter.attackFrames.length;
		// The remainder is taken before abs, so the row lies in 0..num-1 even for a negative or
		// minimum int; attackFrames needs at least one row or the division throws.
		fighter.score = Math.abs(fighter.rng.nextInt() % num);
	}
	
	public void beginEnemyHurt(GameState fighter) {
		fighter.phase = STATE_ENEMY_HURT;
	}
	
	public void beginDeathAnim(GameState p) {
		p.phase = STATE_DEAD;
		playDeathFrame(p);
	}
	
	public void beginDying(GameState fighter) {
		fighter.phase = STATE_DYING;
	}
	
	public void beginFlee(GameState fighter) {
		fighter.phase = STATE_FLEE;
	}
	
	/**
	 * Called when the current phase has finished; moves to the next phase.
	 */
	public void updateState(GameState fighter) {
		// Idle and move only restart their counters and stay in the same phase. The others hand
		// over: attack to defend, skill to run, hurt and enemy hurt after damage, dying to the death
		// animation, flee to defend.
		if ((fighter.phase == STATE_IDLE2) || (fighter.phase == STATE_MOVE)) {
			fighter.seqIndex = 0;
		} else if ((fighter.phase == STATE_DEFEND) || (fighter.phase == STATE_RUN)) {
			fighter.waitTick = 0;
		} else if (fighter.phase == STATE_ATTACK) {
			fighter.attackStep = 0;
			beginDefend(fighter);
		} else if (fighter.phase == STATE_SKILL) {
			fighter.attackStep = 0;
			beginRun(fighter);
		} else if (fighter.phase == STATE_HURT) {
			fighter.hurtStep = 0;
			fighter.alive = true;
			
			// Example: damage 50 with defense 300 takes 50 * 700 / 1000 = 35 off hp. Only
			// the upper bound of defense is capped.
			int damage = owner.getEnemyAttack();
			int defense = owner.getDefense();
			if(defense > 900) defense = 900;
			// defense reduces damage in thousandths, at most by 90%
			owner.hp -= (damage * (1000 - defense)) / 1000;
			if(owner.hp < 0) owner.hp = 0;
			// Hp never drops below 0; reaching 0 starts the dying phase instead of a new idle
			// sequence.
			if(owner.hp == 0) beginDying(fighter);
			else beginActionSequence(fighter);
		} else if (fighter.phase == STATE_ENEMY_HURT) {
			fighter.hurtStep = 0;
			
			int damage = owner.getAttack();
			// PirateHeader_Fight takes no damage unless the player wields a type-2 weapon and
			// wears item 3.
			if(fighter.name.equals("PirateHeader_Fight") && !(owner.hasWeaponTypeTwo() && owner.hasActiveItemThree())) {
				damage = 0;
			}
			// Example: attack 40 with defense 250 removes 40 * 750 / 1000 = 30 from hp. At 0
			// the death animation starts, otherwise the fighter moves again.
			int defense = owner.getEnemyDefense();
			if(defense > 900) defense = 900;
			// damage dealt to the enemy, reduced in thousandths, at most by 90%
			fighter.hp -= (damage * (1000 - defense)) / 1000;
			if(fighter.hp < 0) fighter.hp = 0;
			if(fighter.hp == 0) {
				beginDeathAnim(fighter);
			} else {
				beginMove(fighter);
			}
		} else if (fighter.phase == STATE_DYING) {
			fighter.blinkTick = 0;
			beginDeathAnim(fighter);
		} else if (fighter.phase == STATE_FLEE) {
			fighter.fleeTick = 0;
			beginDefend(fighter);
		}
	}

	public void stepSequence(GameState fighter) {
		if (fighter.phase == STATE_IDLE2) {
			playNextFrame(fighter);
		} else if (fighter.phase == STATE_DEFEND) {
			fighter.seqIndex = 0;
			beginActionSequence(fighter);
		}
	}

	public void stepMove(GameState fighter) {
		if (fighter.phase == STATE_MOVE) {
			playFrame(fighter);
		} else if (fighter.phase == STATE_RUN) {
			beginMove(fighter);
		}
	}

	public void stepAnim(GameState fighter) {
		if ((fighter.phase == STATE_DEFEND) || (fighter.phase == STATE_RUN)) {
			playAnimFrame(fighter);
		}
	}
	
	public void stepAttack(GameState fighter) {
		if (fighter.phase == STATE_IDLE2) {
			fighter.seqIndex = 0;
			beginAttack(fighter);
		} else if (fighter.phase == STATE_MOVE) {
			fighter.seqIndex = 0;
			beginEnemyAttack(fighter);
		} else if (fighter.phase == STATE_ATTACK) {
			spawnHitEffect(fighter);
		} else if (fighter.phase == STATE_SKILL) {
			spawnTargetEffect(fighter);
		}
	}

	public void stepHurt(GameState fighter) {
		if (fighter.phase == STATE_DEFEND) {
			fighter.hurtStep = 0;
			beginHurt(fighter);
		} else if (fighter.phase == STATE_RUN) {
			fighter.hurtStep = 0;
			beginEnemyHurt(fighter);
		} else if (fighter.phase == STATE_HURT) {
			playHurtFrame(fighter);
		} else if (fighter.phase == STATE_ENEMY_HURT) {
			playHurtFrame(fighter);
		}
	}

	public void stepDeath(GameState fighter) {
		if (fighter.phase == STATE_HURT) {
			beginDeathAnim(fighter);
		} else if (fighter.phase == STATE_ENEMY_HURT) {
			beginDeathAnim(fighter);
		}
	}

	public void stepDying(GameState fighter) {
		if (fighter.phase == STATE_DYING) {
			playDyingFrame(fighter);
		}
	}

	public void stepFlee(GameState fighter) {
		if (fighter.phase == STATE_DEFEND) {
			beginFlee(fighter);
		} else if (fighter.phase == STATE_FLEE) {
			playFleeFrame(fighter);
		}
	}

	public void playNextFrame(GameState fighter) {
		// Every frame restarts from the start position kept in startX and startY, so offsets
		// added by moveFighter during an attack are undone.
		fighter.x = fighter.startX;
		fighter.y = fighter.startY;
		// No modulo here: seqIndex must stay below loopFrames.length, which update ensures by ending
		// the phase at that length.
		setFrameIndex(fighter, fighter.loopFrames[fighter.seqIndex]);
		fighter.seqIndex++;
	}

	public void playFrame(GameState fighter) {
		fighter.x = fighter.startX;
		fighter.y = fighter.startY;
		// seqIndex runs to 18 in the move phase, so the modulo replays the 6-entry loopFrames three
		// times. markerTick cycles 0..5 and drives the bobbing marker in draw.
		setFrameIndex(fighter, fighter.loopFrames[fighter.seqIndex % 6]);
		fighter.seqIndex++;
		fighter.markerTick++;
		if (fighter.markerTick >= 6) {
			fighter.markerTick = 0;
		}
	}

	public void playAnimFrame(GameState fighter) {
		fighter.x = fighter.startX;
		fighter.y = fighter.startY;
		// waitTick runs to 60, ten passes over the 6-entry loopFrames. Only right-facing fighters advance
		// markerTick.
		setFrameIndex(fighter, fighter.loopFrames[fighter.waitTick % 6]);
		fighter.waitTick++;
		if (fighter.facing == FACING_RIGHT) {
			fighter.markerTick++;
			if (fighter.markerTick >= 6) {
				fighter.markerTick = 0;
			}
		}
	}	

	/**
	 * Advances the player's attack by one step and spawns its effect on the key frame.
	 */
	public void spawnHitEffect(GameState fighter) {
		// Same step logic as spawnTargetEffect, but the player always uses row 0 of attackFrames and
		// keys the shift on owner.targetUnit.symbol: 'T' moves up 29, 'B' down 31. With
		// PLAYER_MOVES_B and shiftStep 1, attackStep 1 moves x by a scaled -80 and applies the shift, and
		// attackStep 2 moves another -80.
		int delta = owner.scaleForScreen(fighter.attackMoves[fighter.attackStep]);
		int yAdj = 0;
		if (fighter.shiftStep >= 0) {
			if (fighter.attackStep == fighter.shiftStep) {
				if (owner.targetUnit.symbol == 'M') {
					yAdj = 0;
				} else if (owner.targetUnit.symbol == 'T') {
					yAdj = -29;
				} else if (owner.targetUnit.symbol == 'B') {
					yAdj = 31;
				}
			} else {
				yAdj = 0;
			}
		} else {
			yAdj = 0;
		}
		moveFighter(fighter, fighter.attackFrames[0][fighter.attackStep],
				delta, yAdj);
		char sym = owner.targetUnit.symbol;
		// Each attack kind spawns its effect once, on the step tested here. Effect ids are the
		// weapon type codes of WeaponController.
		if (fighter.score == ORDER_SECOND) {
			if (fighter.attackStep == 3) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_0, sym, fighter.x - 30, fighter.y + 1, 30);
			}
		} else if (fighter.score == ORDER_FIRST) {
			if (fighter.attackStep == 3) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_0, sym, fighter.x - 30, fighter.y + 1, 30);
			}
		} else if (fighter.score == ORDER_THIRD) {
			if (fighter.attackStep == 5) {
			owner.fightManager.stepHurt(owner.targetUnit);
			owner.effects.setupAttack(owner.downButton, WeaponController.TYPE_110, sym, fighter.x - 20, fighter.y + 1, -20);
			}
		} else if (fighter.score == ORDER_FOURTH) {
			if (fighter.attackStep == 5) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_10, sym, fighter.x, fighter.y + 1, 0);
			}
		} else if (fighter.score == ORDER_FIFTH) {
			if (fighter.attackStep == 5) {
			owner.fightManager.stepHurt(owner.targetUnit);
			owner.effects.setupAttack(owner.downButton, WeaponController.TYPE_110, sym, fighter.x - 20, fighter.y + 1, -20);
			}
		} else if (fighter.score == ORDER_SIXTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_20, sym, fighter.x - 50, fighter.y + 1, 30);
			}
		} else if (fighter.score == ORDER_SEVENTH) {
			if (fighter.attackStep == 4) {
			owner.fightManager.stepHurt(owner.targetUnit);
			owner.effects.setupAttack(owner.downButton, WeaponController.TYPE_110, sym, fighter.x - 25, fighter.y + 1, -20);
			}
		} else if (fighter.score == ORDER_EIGHTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_30, sym, fighter.x - 10, fighter.y + 1, 16);
			}
		} else if (fighter.score == ORDER_NINTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_40, sym, owner.targetUnit.x, owner.targetUnit.y + 1, 0);
			}
		} else if (fighter.score == ORDER_TENTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_50, sym, owner.targetUnit.x, owner.targetUnit.y + 1, 0);
			}
		} else if (fighter.score == ORDER_ELEVENTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_60, sym, owner.targetUnit.x + 30, owner.targetUnit.y + 1, 0);
			}
		} else if (fighter.score == ORDER_TWELFTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_70, sym, owner.targetUnit.x + 5, owner.targetUnit.y + 1, 0);
			}
		} else if (fighter.score == ORDER_THIRTEENTH) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_80, sym, owner.targetUnit.x, owner.targetUnit.y + 1, 0);
			}
		}
		// attackStep is raised last, so update ends the attack after as many calls as the attackFrames row
		// has entries.
		fighter.attackStep++;
	}

	/**
	 * Advances an enemy's attack by one step and spawns its effect on the key frame.
	 */
	public void spawnTargetEffect(GameState fighter) {
		// The scaled offset is added to the current x, so steps accumulate: ENEMY_MOVES_B moves 70 at
		// step 1 and 70 more at step 2, 140 in all before scaling.
		int delta = owner.scaleForScreen(fighter.attackMoves[fighter.attackStep]);
		int yAdj = 0;
		// The vertical shift applies only on the step whose attackStep equals shiftStep; a shiftStep of -1
		// never matches because attackStep starts at 0. Signs are the reverse of the player's: 'T'
		// moves down 31, 'B' up 29.
		if (fighter.shiftStep >= 0) {
			if (fighter.attackStep == fighter.shiftStep) {
				if (fighter.symbol == 'M') {
					yAdj = 0;
				} else if (fighter.symbol == 'T') {
					yAdj = 31;
				} else if (fighter.symbol == 'B') {
					yAdj = -29;
				}
			} else {
				yAdj = 0;
			}
		} else {
			yAdj = 0;
		}
		// Enemies read attackFrames at the row beginEnemyAttack stored in score and attackMoves at the same
		// attackStep, so each attackMoves array must be at least as long as the longest row of its
		// attackFrames.
		moveFighter(fighter, fighter.attackFrames[fighter.score][fighter.attackStep],
				delta, yAdj);
		// The symbol handed to the effect swaps lanes: 'T' becomes 66 ('B') and 'B' becomes 84
		// ('T'); 'M' and any other symbol give 77 ('M').
		int symCode = 'M';
		if (owner.targetUnit.symbol == 'M') {
			symCode = 77;
		} else if (owner.targetUnit.symbol == 'T') {
			symCode = 66;
		} else if (owner.targetUnit.symbol == 'B') {
			symCode = 84;
		}
		if (fighter.name.equals("MonsterA_Fight")) {
			if (fighter.attackStep == 0) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_100, (char) symCode, fighter.x + 24, fighter.y + 1, 10);
			}
		} else if (fighter.name.equals("MonsterB_Fight")) {
			if (fighter.attackStep == 0) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_100, (char) symCode, fighter.x + 36, fighter.y + 1, 20);
			}
		} else if (fighter.name.equals("MonsterTusk_Fight")) {
			if (fighter.attackStep == 6) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_100, (char) symCode, fighter.x + 24, fighter.y + 1, 20);
			}
		} else if (fighter.name.equals("Octopus_Fight")) {
			if (fighter.attackStep == 3) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_90, (char) symCode, fighter.x, fighter.y + 1, 10);
			}
		} else if (fighter.name.equals("Snake_Fight")) {
			if (fighter.attackStep == 4) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_100, (char) symCode, fighter.x + 25, fighter.y + 1, 15);
			}
		} else if (fighter.name.equals("Tortoise_Fight")) {
			if (fighter.attackStep == 2) {
				owner.effects.setupAttack(owner.upButton, WeaponController.TYPE_100, (char) symCode, fighter.x + 20, fighter.y + 1, 5);
			}
		} else {
			if (owner.activeUnit.phase == STATE_DEFEND) {
				if (Math.abs(owner.activeUnit.x - owner.targetUnit.x) <= owner.scaleForScreen(50)) {
				owner.fightManager.stepHurt(owner.activeUnit);
				owner.effects.setupAttack(owner.downButton, WeaponController.TYPE_110, (char) symCode, fighter.x + 20, fighter.y + 1, -20);
				}
			}
		}
		fighter.attackStep++;
	}

	public void playHurtFrame(GameState fighter) {
		setFrameIndex(fighter, fighter.hurtFrames[fighter.hurtStep]);
		fighter.hurtStep++;
	}

	public void playDeathFrame(GameState fighter) {
		setFrameIndex(fighter, fighter.deadFrame);
		owner.removeFightSprite(fighter);
	}

	public void playDyingFrame(GameState fighter) {
		setFrameIndex(fighter, fighter.dyingFrame);
		fighter.blinkTick++;
	}
	
	public void playFleeFrame(GameState fighter) {
		setFrameIndex(fighter, fighter.loopFrames[fighter.fleeTick % 6]);
		fighter.fleeTick++;			
		// fleeTick is raised first, so the hit effect spawns only on the first flee frame.
		if (fighter.fleeTick == 1) {
			owner.effects.setupAttack(owner.rightButton, WeaponController.TYPE_120, 'M', fighter.x, fighter.y + 1, 0);
		}
	}
	
	public void setFrameIndex(GameState fighter, byte frame) {	
		try{
			fighter.index = frame;
		}catch(Exception ex) {
			ex.printStackTrace();
			owner.lastError = "modify_2";
		}
	}
	
	/**
	 * Sets the frame, moves the fighter by the given offset and updates its draw origin.
	 */
	public void moveFighter(GameState fighter, int frame, int width, int height) {
		try{
			fighter.index = frame;
			fighter.x += width;
			fighter.y += height;
			fighter.screenX = fighter.x - fighter.anchorX;
			fighter.screenY = fighter.y - fighter.z - fighter.anchorY;
		}catch(Exception ex) {
			ex.printStackTrace();
			owner.lastError = "modify_4";
		}
	}
	
	public void drawShadow(Graphics graphics, GameObject obj) {
		GameState fighter = (GameState)obj;
		// These three get no shadow; the rest get it centered on x and 2 px above y.
		if (fighter.name.equals("Octopus_Fight")
				|| fighter.name.equals("MonsterA_Fight")
				|| fighter.name.equals("MonsterB_Fight")) {
			return;
		}
		int width = fighter.shadow.getWidth();
		int height = fighter.shadow.getHeight();
		int drawX = fighter.x - width / 2;
		int drawY = fighter.y - height / 2 - 2;
		graphics.drawImage(fighter.shadow, drawX, drawY, owner.anchorFlags);
	}

	/**
	 * Draws the fighter, its health bar and the turn marker above the player.
	 */
	public void draw(Graphics graphics, GameObject obj) {
		try{
			GameState fighter = (GameState)obj;
			short srcX, srcY, srcWidth, srcHeight, transform;
			int drawX, drawY;
			// Layers are drawn from last to first, so layer 0 lands on top. Each layer holds srcX,
			// srcY, width, height, x offset, y offset and transform.
			for (int i = fighter.frames[fighter.index].length - 1; i >= 0; i--) {
				srcX = fighter.frames[fighter.index][i][0];
				srcY = fighter.frames[fighter.index][i][1];
				srcWidth = fighter.frames[fighter.index][i][2];
				srcHeight = fighter.frames[fighter.index][i][3];
				drawX = fighter.x - fighter.anchorX + fighter.frames[fighter.index][i][4];
				drawY = fighter.y - fighter.z - fighter.anchorY + fighter.frames[fighter.index][i][5];
				transform = fighter.frames[fighter.index][i][6];
				// blink while in the dying phase
				if (fighter.phase != STATE_DYING 
						|| ((fighter.phase == STATE_DYING) && ((fighter.blinkTick % 4) <= 1))) {
					// blinkTick counts dying frames, so the sprite shows for two ticks and hides for
					// two.
					graphics.drawRegion(fighter.sprite, srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY, owner.anchorFlags);
				}
			}
			graphics.setColor(0xffffff);
			graphics.drawRect(fighter.x - 11, fighter.y - fighter.barOffsetY, 21, 3);
			if (fighter.facing == FACING_RIGHT) {
                graphics.setColor(0xff0000);
				// The fill is at most 20 px inside a 21 px outline: hp 45 of maxHp 90 fills
				// 10 px. A maxHp of 0 throws and is caught below as drawFighter.
				int barWidth = fighter.hp * 20 / fighter.maxHp;
				graphics.fillRect(fighter.x - 10, fighter.y - fighter.barOffsetY + 1, barWidth, 2);
            } else if (fighter.facing == FACING_LEFT){
            	graphics.setColor(0xff0000);
            	int maxHp = owner.getMaxHp();
            	int barWidth = owner.hp * 20 / maxHp;
            	graphics.fillRect(fighter.x - 10, fighter.y - fighter.barOffsetY + 1, barWidth, 2);
            }
			// The marker follows the start x, startX, not the current x, and sits 2 px higher
			// while markerTick is below 3.
			if ((fighter == owner.targetUnit) && ((fighter.phase == STATE_MOVE) || (fighter.phase == STATE_RUN))) {
				if (fighter.markerTick < 3) {
					graphics.drawRegion(owner.arrowImage, 33, 0, 11, 11, 
						0, fighter.startX - 5, fighter.y - fighter.barOffsetY - 12, owner.anchorFlags);
				} else {
					graphics.drawRegion(owner.arrowImage, 33, 0, 11, 11, 
						0, fighter.startX - 5, fighter.y - fighter.barOffsetY - 10, owner.anchorFlags);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			owner.lastError = "drawFighter";
		}
	}

	/**
	 * Advances the fighter's current phase by one tick.
	 */
	public void update(GameObject obj) {
		// Each phase ends on its own counter: idle after loopFrames.length frames, move after 18,
		// defend and run after 60, attack after attackFrames row 0 (the one spawnHitEffect steps
		// through), skill after the row in score, hurt and die after hurtFrames.length. Until then
		// one step runs per tick.
		GameState fighter = (GameState)obj;
		if (fighter.phase == STATE_IDLE2) {
			if (fighter.seqIndex == fighter.loopFrames.length) {
				updateState(fighter);
			} else {
				stepSequence(fighter);
			}
		} else if (fighter.phase == STATE_MOVE) {
			if (fighter.seqIndex == 18) {
				stepAttack(fighter);
			} else {
				stepMove(fighter);
			}
		} else if ((fighter.phase == STATE_DEFEND) || (fighter.phase == STATE_RUN)) {
			if (fighter.waitTick == 60) {
				updateState(fighter);
			} else {
				stepAnim(fighter);
			}
		} else if ((fighter.phase == STATE_ATTACK) || (fighter.phase == STATE_SKILL)) {
			if (fighter.attackStep == fighter.attackFrames[fighter.phase == STATE_ATTACK ? 0 : fighter.score].length) {
				updateState(fighter);
			} else {
				stepAttack(fighter);
			}
		} else if ((fighter.phase == STATE_HURT) || (fighter.phase == STATE_ENEMY_HURT)) {
			if (fighter.hurtStep == fighter.hurtFrames.length) {
				updateState(fighter);
			} else {
				stepHurt(fighter);
			}
		}
	}

	/**
	 * Every loopFrames sequence needs at least 6 entries, since playFrame, playAnimFrame and
	 * playFleeFrame index it modulo 6.
	 */
	byte[] ANIM_IDLE_SEQ = new byte[] { 0, 0, 0, 25, 25, 25 };
	byte[] ANIM_ATTACK_SEQ = new byte[] { 18, 18, 18, 26, 26, 26 };
	byte[] ANIM_HIT_SEQ = new byte[] { 19, 19, 19, 27, 27, 27 };
	byte[] ANIM_DEFEND_SEQ = new byte[] { 2, 2, 2, 0, 0, 0 };
	byte[] ANIM_GUARD_SEQ = new byte[] { 2, 2, 2, 0, 0, 0 };
	byte[] ANIM_SPECIAL_SEQ = new byte[] { 4, 4, 4, 3, 3, 3 };
	byte[] ANIM_SNAKE_SEQ = new byte[] { 0, 0, 1, 1, 2, 2 };
	byte[] ANIM_NONE_SEQ = new byte[] { 0, 0, 0, 0, 0, 0 };

	/**
	 * One row per player attack kind; the row length is the number of attack steps and each entry
	 * the frame for that step.
	 */
	byte[][] ACTION_TABLE_A = new byte[][] { { 0, 4, 3, 17, 3, 5, 5, 5, 5, 5, 5,
			5, 5 } };
	byte[][] ACTION_TABLE_B = new byte[][] { { 0, 3, 17, 4, 4, 4, 4, 4, 4 } };
	byte[][] ACTION_TABLE_C = new byte[][] { { 0, 6, 7, 8, 8, 8, 8, 8, 8 } };
	byte[][] ACTION_TABLE_D = new byte[][] { { 0, 12, 13, 13, 13, 13, 13, 13,
			13 } };
	byte[][] ACTION_TABLE_E = new byte[][] { { 18, 1, 2, 2, 2, 2 } };
	byte[][] ACTION_TABLE_F = new byte[][] { { 18, 15, 10, 11, 11, 11 } };
	byte[][] ACTION_TABLE_G = new byte[][] { { 19, 20, 14, 14, 14, 14, 14 } };
	byte[][] ACTION_TABLE_H = new byte[][] { { 19, 21, 21, 22, 22, 22, 22 } };
	byte[][] ACTION_TABLE_I = new byte[][] { { 15, 15, 16, 16, 16, 16, 16, 16,
			16 } };

	/**
	 * Per-step x offsets, read at the same step as the action row, so each must be at least as
	 * long as its row.
	 */
	int[] PLAYER_MOVES_A = new int[] { 0, 0, -20, -20, -20, -20, 0, 0, 0, 0, 0,
			0, 0 };
	int[] PLAYER_MOVES_B = new int[] { 0, -80, -80, 0, 0, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_C = new int[] { 0, 0, 0, -80, -80, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_D = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_E = new int[] { 0, 0, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_F = new int[] { 0, 0, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_G = new int[] { 0, 0, -75, -75, 0, 0, 0 };
	int[] PLAYER_MOVES_H = new int[] { 0, 0, 0, 0, 0, 0, 0 };
	int[] PLAYER_MOVES_I = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Frames for the player's hurt and die phases; a length of 4 sets how long those phases last.
	 */
	byte[] HURT_FRAMES_A = new byte[] { 29, 29, 29, 29 };
	byte[] HURT_FRAMES_B = new byte[] { 28, 28, 28, 28 };
	byte[] HURT_FRAMES_C = new byte[] { 30, 30, 30, 30 };
	
	/**
	 * Enemy attack rows; beginEnemyAttack picks one row at random for each attack.
	 */
	byte[][] SEQ_TABLE_A = new byte[][] { { 1, 1, 2, 2, 2, 2 },
			{ 3, 3, 2, 2, 2, 2 } };
	byte[][] SEQ_TABLE_B = new byte[][] { { 1, 2, 2, 2, 2, 2 } };
	byte[][] SEQ_TABLE_C = new byte[][] { { 1, 1, 2, 3, 3, 3 },
			{ 4, 5, 6, 6, 6, 6 } };
	byte[][] SEQ_TABLE_D = new byte[][] { { 3, 4, 3, 0, 1, 2, 2, 2, 1 } };
	byte[][] SEQ_TABLE_E = new byte[][] { { 1, 1, 1 } };
	byte[][] SEQ_TABLE_F = new byte[][] { { 1, 1, 1 } };
	byte[][] SEQ_TABLE_G = new byte[][] { { 3, 2, 3, 2, 3, 3, 1, 1, 1 } };
	byte[][] SEQ_TABLE_H = new byte[][] { { 1, 1, 1, 1, 1 } };
	byte[][] SEQ_TABLE_I = new byte[][] { { 0, 1, 2, 3 } };
	byte[][] SEQ_TABLE_J = new byte[][] { { 1, 1, 2, 2, 2, 2 },
			{ 3, 3, 4, 4, 4, 4 } };
	byte[][] SEQ_TABLE_K = new byte[][] { { 1, 3, 3, 3, 3, 3 } };
	byte[][] SEQ_TABLE_L = new byte[][] { { 1, 2, 2, 2, 2, 2 } };
	byte[][] SEQ_TABLE_M = new byte[][] { { 1, 2, 2, 1, 3, 3 } };
	byte[][] SEQ_TABLE_N = new byte[][] { { 0, 2, 1, 2, 3, 3 } };
	byte[][] SEQ_TABLE_O = new byte[][] { { 0, 1, 2, 2, 1 } };
	byte[][] SEQ_TABLE_P = new byte[][] { { 0, 1, 2 } };
	byte[][] SEQ_TABLE_Q = new byte[][] { { 0, 1, 2, 2, 1 } };
	byte[][] SEQ_TABLE_R = new byte[][] { { 2, 1, 1, 1, 1, 1 },
			{ 2, 2, 4, 3, 3, 3 } };
	byte[][] SEQ_TABLE_S = new byte[][] { { 0, 0, 1, 2, 3 } };

	int[] ENEMY_MOVES_A = new int[] { 0, 0, 75, 75, 0, 0 };
	int[] ENEMY_MOVES_B = new int[] { 0, 70, 70, 0, 0, 0 };
	int[] ENEMY_MOVES_C = new int[] { 0, 80, 80, 0, 0, 0 };
	int[] ENEMY_MOVES_D = new int[] { 0, 0, 0, 80, 80, 0, 0, 0, 0 };
	
	int[] ENEMY_MOVES_E = new int[] { 1, 1, 1 };
	int[] ENEMY_MOVES_F = new int[] { 1, 1, 1 };
	int[] ENEMY_MOVES_G = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	int[] ENEMY_MOVES_H = new int[] { 80, 80, 0, 0, 0 };
	int[] ENEMY_MOVES_I = new int[] { 0, 0, 0, 0 };
	int[] ENEMY_MOVES_J = new int[] { 0, 80, 80, 0, 0, 0 };
	int[] ENEMY_MOVES_K = new int[] { 0, 75, 75, 0, 0, 0 };
	int[] ENEMY_MOVES_L = new int[] { 0, 75, 75, 0, 0, 0 };
	int[] ENEMY_MOVES_M = new int[] { 80, 80, 0, 0, 0, 0 };
	int[] ENEMY_MOVES_N = new int[] { 0, 0, 0, 0, 0, 0 };
	int[] ENEMY_MOVES_O = new int[] { 85, 85, 0, 0, 0 };
	int[] ENEMY_MOVES_P = new int[] { 0, 0, 0 };
	
	int[] ENEMY_MOVES_Q = new int[] { 85, 85, 0, 0, 0 };
	int[] ENEMY_MOVES_R = new int[] { 0, 80, 80, 0, 0, 0 };
	
	int[] ENEMY_MOVES_S = new int[] { 80, 80, 0, 0, 0 };
}
