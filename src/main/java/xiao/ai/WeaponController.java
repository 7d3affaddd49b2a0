/*
 * Runs one-shot weapon attack animations. setupAttack fills a TextStyle from its type code,
 * registers it with the GameScreen as a fight sprite and runs the first step at once. Each later
 * update advances one step: attackStep picks a frame index from frameData and a horizontal move
 * from moveData, and vertical drift is added. While the screen's downButton has phase 1, a step
 * also starts a TYPE_110 effect through the screen's effects setupAttack and calls stepHurt on the
 * unit it hits. When attackStep equals the frame table length, finishAttack resets the step, sets
 * phase 1 and removes the sprite; draw renders the current frame's parts from regions.
 */
package xiao.ai;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public class WeaponController
	extends RoleBase {

	public static final int NONE  = 0;
	public static final int SLASH = 1;
	
	/**
	 * Type codes go up in steps of 10. setupAttack and loadFrames match these exact values, and
	 * advanceAttack sorts them into the hit groups 0 to 30, 40 to 80 and above 80.
	 */
	public static final byte 
		TYPE_0   = 0,
		TYPE_10  = 10,
		TYPE_20  = 20,
		TYPE_30  = 30,
		TYPE_40  = 40,
		TYPE_50  = 50,
		TYPE_60  = 60,
		TYPE_70  = 70,
		TYPE_80  = 80,
		TYPE_90  = 90,
		TYPE_100 = 100,
		TYPE_110 = 110,
		TYPE_120 = 120;
	/**
	 * Indexed first by frame index, then by part. Each part holds source x, y, width and height, a
	 * draw offset x and y from the anchored origin, and a drawRegion transform, in the order draw
	 * reads them.
	 */
	public short[][][] regions;

	/**
	 * Per-step frame indices into regions. A table's length is the attack's step count, because
	 * update finishes once attackStep reaches it.
	 */
	byte[] frameTableA = { 9, 10, 11, 11, 11, 11, 11, 11 };
	byte[] frameTableB = { 6, 7, 8, 8, 8 };
	byte[] frameTableC = { 12, 12, 13, 14, 14, 14, 14, 14 };
	byte[] frameTableD = { 28, 28, 28, 28, 28, 28, 28 };
	byte[] frameTableE = { 22, 23, 24, 25, 26, 27 };
	byte[] frameTableF = { 15, 15, 16, 16, 17, 17, 18, 18 };
	byte[] frameTableG = { 0, 1, 2, 3, 4, 5 };
	byte[] frameTableH = { 19, 19, 20, 20, 21, 21, 19, 19, 20, 20, 21, 21 };
	byte[] frameTableI = { 37, 37, 38, 38, 39, 39, 40, 40, 39, 38, 37 };
	byte[] frameTableJ = { 31, 31, 31, 31, 31, 31, 31 };
	byte[] frameTableK = { 29, 30, 30, 30, 30, 30, 30 };
	byte[] frameTableL = { 41, 42, 43, 44, 45, 46, 47, 48, 49 };
	byte[] frameTableM = { 50, 50, 50, 51, 51, 51, 52, 52, 52,
		53, 53, 53, 54, 54, 54 };
	/**
	 * Per-step horizontal moves, scaled by scaleForScreen. Each move table must be exactly as long
	 * as its type's frame table, since both are indexed by attackStep.
	 */
	byte[] offsetTableA;
	byte[] offsetTableB;
	byte[] offsetTableC;
	byte[] offsetTableD;
	/**
	 * All-zero move tables for types that never move sideways. Each is as long as its frame table;
	 * for example, zeroTableA has 6 entries, matching frameTableE for type 40.
	 */
	byte[] zeroTableA = { 0, 0, 0, 0, 0, 0 };
	byte[] zeroTableB = { 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] zeroTableC = { 0, 0, 0, 0, 0, 0 };
	byte[] zeroTableD = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] zeroTableE = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] offsetTableE;
	byte[] offsetTableF;
	byte[] zeroTableF = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[] zeroTableG = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Tables with movement are built per instance. A negative entry lowers x and a positive one
	 * raises it, after scaling by scaleForScreen.
	 */
	public WeaponController(GameScreen owner) {
		this.offsetTableA = new byte[] { 0, 0, -30, -30, -30, -30, -30, -30 };
		this.offsetTableB = new byte[] { 0, -30, -30, -30, -30 };
		this.offsetTableC = new byte[] { 0, 0, -30, -30, -30, -30, -30, -30 };
		this.offsetTableD = new byte[] { -30, -30, -30, -30, -30, -30, -30 };
		this.offsetTableE = new byte[] { 30, 30, 30, 30, 30, 30, 30 };
		this.offsetTableF = new byte[] { 0, 30, 30, 30, 30, 30, 30 };
		this.owner = owner;
	}

	/**
	 * type must be one of the TYPE codes; any other value leaves frameData and moveData unset.
	 */
	public void setupAttack(TextStyle weapon, byte type, char dir,
			int x, int y, int z) {
		// Every weapon gets kind 2, a 100 by 100 box and the screen's shared weaponImage, whatever
		// its type.
		weapon.kind = 2;
		weapon.type = type;
		weapon.icon = this.owner.weaponImage;
		weapon.direction = dir;
		weapon.x = x;
		weapon.y = y;
		weapon.z = z;
		weapon.width = 100;
		weapon.height = 100;
		// driftStart is the first step that gets vertical drift, and -1 means from step 0. driftStep is
		// the drift per step, with its sign set by direction.
		if (type == 0) {
			weapon.anchorX = 50;
			weapon.anchorY = 50;
			weapon.driftStep = 6;
			weapon.driftStart = 2;
		} else if (type == 10) {
			weapon.anchorX = 50;
			weapon.anchorY = 90;
			weapon.driftStep = 0;
			weapon.driftStart = 1;
		} else if (type == 20) {
			weapon.anchorX = 50;
			weapon.anchorY = 50;
			weapon.driftStep = 6;
			weapon.driftStart = 2;
		} else if (type == 30) {
			weapon.anchorX = 50;
			weapon.anchorY = 60;
			weapon.driftStep = 5;
			weapon.driftStart = 0;
		} else if (type == 40) {
			weapon.anchorX = 50;
			weapon.anchorY = 90;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if (type == 50) {
			weapon.anchorX = 50;
			weapon.anchorY = 70;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if (type == 60) {
			weapon.anchorX = 50;
			weapon.anchorY = 90;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if(type == 70) {
			weapon.anchorX = 50;
			weapon.anchorY = 80;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if(type == 80) {
			weapon.anchorX = 50;
			weapon.anchorY = 100;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if(type == 90) {
			weapon.anchorX = 50;
			weapon.anchorY = 56;
			weapon.driftStep = 4;
			weapon.driftStart = 0;
		} else if(type == 100) {
			weapon.anchorX = 50;
			weapon.anchorY = 55;
			weapon.driftStep = 5;
			weapon.driftStart = 1;
		} else if(type == 110) {
			weapon.anchorX = 50;
			weapon.anchorY = 100;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		} else if(type == 120) {
			weapon.anchorX = 50;
			weapon.anchorY = 80;
			weapon.driftStep = 0;
			weapon.driftStart = -1;
		}
		// Must run before startAttack, because advanceAttack indexes frameData and moveData right
		// away.
		loadFrames(weapon);
		// anchorX and anchorY are the draw origin offset. For example, x=100, y=200, z=0 with
		// type 0 gives screenX 50 and screenY 150.
		weapon.screenX = weapon.x - weapon.anchorX;
		weapon.screenY = weapon.y - weapon.z - weapon.anchorY;
		// attackStep is not reset here. A new TextStyle starts at 0, and finishAttack sets it back
		// to 0, so a reused weapon begins from the first step.
		this.owner.addFightSprite(weapon);
		// Sets phase 0 and runs step 0 at once, so attackStep is already 1 when setupAttack
		// returns.
		startAttack(weapon);
	}

	public void loadFrames(TextStyle weapon) {
		if (weapon.type == 0) {
			weapon.frameData = this.frameTableA;
			weapon.moveData = this.offsetTableA;
		} else if (weapon.type == 10) {
			weapon.frameData = this.frameTableB;
			weapon.moveData = this.offsetTableB;
		} else if (weapon.type == 20) {
			weapon.frameData = this.frameTableC;
			weapon.moveData = this.offsetTableC;
		} else if (weapon.type == 30) {
			weapon.frameData = this.frameTableD;
			weapon.moveData = this.offsetTableD;
		} else if(weapon.type == 40) {
			weapon.frameData = this.frameTableE;
			weapon.moveData = this.zeroTableA;
		} else if(weapon.type == 50) {
			weapon.frameData = this.frameTableF;
			weapon.moveData = this.zeroTableB;
		} else if(weapon.type == 60) {
			weapon.frameData = this.frameTableG;
			weapon.moveData = this.zeroTableC;
		} else if(weapon.type == 70) {
			weapon.frameData = this.frameTableH;
			weapon.moveData = this.zeroTableD;
		} else if(weapon.type == 80) {
			weapon.frameData = this.frameTableI;
			weapon.moveData = this.zeroTableE;
		} else if(weapon.type == 90) {
			weapon.frameData = this.frameTableJ;
			weapon.moveData = this.offsetTableE;
		} else if(weapon.type == 100) {
			weapon.frameData = this.frameTableK;
			weapon.moveData = this.offsetTableF;
		} else if(weapon.type == 110) {
			weapon.frameData = this.frameTableL;
			weapon.moveData = this.zeroTableF;
		} else if(weapon.type == 120) {
			weapon.frameData = this.frameTableM;
			weapon.moveData = this.zeroTableG;
		}
	}

	public void startAttack(TextStyle weapon) {
		weapon.phase = 0;
		advanceAttack(weapon);
	}

	/**
	 * Phase 1 stops update from advancing the weapon. Removal from the fight sprites then ends its
	 * drawing.
	 */
	public void beginRecovery(TextStyle weapon) {
		weapon.phase = 1;
		endAttack(weapon);
	}

	/**
	 * The phase 0 guard makes a second call on a finished weapon do nothing, so the sprite is not
	 * removed twice.
	 */
	public void finishAttack(TextStyle weapon) {
		if (weapon.phase == 0) {
			weapon.attackStep = 0;
			beginRecovery(weapon);
		}
	}

	public void stepAttack(TextStyle weapon) {
		if (weapon.phase == 0) {
			advanceAttack(weapon);
		}
	}

	/**
	 * Applies the move and frame for the current attackStep, then increments it. Example: type 0
	 * at step 2 with direction 'B' gives dx = scaleForScreen(-30), and because 2 >= driftStart 2,
	 * dy = 6.
	 */
	public void advanceAttack(TextStyle weapon) {
		try {
			// An exception anywhere in this block is caught at the end, which skips the increment.
			// update compares attackStep with frameData.length first, so normal steps stay in
			// range.
			int dx = this.owner.scaleForScreen(weapon.moveData[weapon.attackStep]);
			int dy = 0;
			// Steps before driftStart never drift vertically. Direction 'T' moves up, 'B' moves down
			// and 'M' stays level.
			if (weapon.attackStep >= weapon.driftStart) {
				if (weapon.direction == 'M') {
					dy = 0;
				} else if (weapon.direction == 'T') {
					dy = -weapon.driftStep;
				} else if (weapon.direction == 'B') {
					dy = weapon.driftStep;
				}
			} else {
				dy = 0;
			}
			movePosition(weapon, weapon.frameData[weapon.attackStep], dx, dy);
			// Hit checks run only while downButton is in phase 1. downButton itself is the object
			// handed to the effects setupAttack.
			if (this.owner.downButton.phase == 1) {
				// Types up to 30 hit targetUnit only within a scaled 20 units horizontally.
				if (weapon.type <= 30) {
					// For types 0 to 20 the effect sits at the weapon's x. Type 30 puts it 15
					// units to the left. Every effect uses y + 1 and z -20.
					if (Math.abs(this.owner.targetUnit.x - weapon.x) <= this.owner.scaleForScreen(20)) {
						if (weapon.type == 0) {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x, weapon.y + 1, -20);
						} else if (weapon.type == 10) {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x, weapon.y + 1, -20);
						} else if (weapon.type == 20) {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x, weapon.y + 1, -20);
						} else if (weapon.type == 30) {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x - 15, weapon.y + 1, -20);
						}
						// stepHurt applies only if targetUnit is in FightManager.STATE_RUN at this
						// moment.
						if (this.owner.targetUnit.phase == FightManager.STATE_RUN && 
								Math.abs(this.owner.targetUnit.x - weapon.x) 
								<= this.owner.scaleForScreen(20)) {
							this.owner.fightManager.stepHurt(this.owner.targetUnit);
						}
					}
				} else if (weapon.type >= 40 && weapon.type <= 80) {
					// Types 40 to 80 hit only on step 5, with no distance check, so each of these
					// attacks hurts at most once. Every one of their frame tables has at least 6
					// steps, so step 5 is always reached. Type 60 puts its effect 30 units left.
					if (weapon.attackStep == 5) {
						if (weapon.type == 60) {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x - 30, weapon.y + 1, -20);
						} else {
							this.owner.effects.setupAttack(this.owner.downButton, 
									TYPE_110, weapon.direction, weapon.x, weapon.y + 1, -20);
						}
						if (this.owner.targetUnit.phase == FightManager.STATE_RUN) {
							this.owner.fightManager.stepHurt(this.owner.targetUnit);
						}
					}
				} else if (this.owner.activeUnit.phase == FightManager.STATE_DEFEND) {
					if (Math.abs(this.owner.activeUnit.x - weapon.x) 
							<= this.owner.scaleForScreen(20)) {
						this.owner.fightManager.stepHurt(this.owner.activeUnit);
						this.owner.effects.setupAttack(this.owner.downButton, 
								TYPE_110, weapon.direction, weapon.x, weapon.y + 1, -20);
					}
				}
			}
			weapon.attackStep++;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Diagnostic output only; the weapon's state is left as it was when the exception
			// occurred.
			System.out.println(new StringBuffer().append("weapon.m_iState:").append(weapon.phase).toString());
			System.out.println(new StringBuffer().append("weapon.m_iAttackPhase:").append(weapon.attackStep).toString());
		}
	}

	public void endAttack(TextStyle weapon) {
		this.owner.removeFightSprite(weapon);
	}

	/**
	 * Sets the drawn frame index.
	 */
	public void setFrame(TextStyle weapon, byte p) {
		try {
			weapon.index = p;
		} catch (Exception e) {
			e.printStackTrace();
			this.owner.lastError = "modify_2";
		}
	}

	/**
	 * px becomes the frame index into regions. screenX and screenY are recomputed with the same
	 * formula setupAttack uses.
	 */
	public void movePosition(TextStyle weapon,
			int px, int dx, int dy) {
		try {
			weapon.index = px;
			weapon.x += dx;
			weapon.y += dy;
			weapon.screenX = weapon.x - weapon.anchorX;
			weapon.screenY = weapon.y - weapon.z - weapon.anchorY;
		} catch (Exception e) {
			e.printStackTrace();
			this.owner.lastError = "modify_4";
		}
	}

	/**
	 * Parts are drawn from last to first, so part 0 lands on top. Each destination is x - anchorX
	 * + offset horizontally and y - z - anchorY + offset vertically; for example, x=100,
	 * anchorX=50 and offset 10 give 60. Any failure, such as a frame index outside regions, is
	 * caught and recorded in lastError.
	 */
	public void draw(Graphics g, GameObject obj) {
		try {
			TextStyle weapon = (TextStyle) obj;
			for (int i = this.regions[weapon.index].length - 1; 
					i >= 0; i--) {
				short sx = this.regions[weapon.index][i][0];
				short sy = this.regions[weapon.index][i][1];
				short sw = this.regions[weapon.index][i][2];
				short sh = this.regions[weapon.index][i][3];
				int x = weapon.x - weapon.anchorX 
						+ this.regions[weapon.index][i][4];
				int y = weapon.y - weapon.z 
						- weapon.anchorY + this.regions[weapon.index][i][5];
				short trans = this.regions[weapon.index][i][6];
				g.drawRegion(weapon.icon, sx, sy, sw, sh, 
						trans, x, y, this.owner.anchorFlags);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			this.owner.lastError = "drawWeapon";
		}
	}

	public void update(GameObject obj) {
		// The cast requires that only TextStyle objects reach this controller's update.
		TextStyle weapon = (TextStyle) obj;
		// Only weapons in phase 0 advance. When attackStep reaches the table length, finishAttack
		// resets it and removes the weapon.
		if (weapon.phase == 0) {
			if (weapon.attackStep == weapon.frameData.length) {
				finishAttack(weapon);
			} else {
				stepAttack(weapon);
			}
		}
	}
}
