/*
 * Runs movement, collision and drawing for map characters stored in Position objects, with one
 * RoleAI acting on every actor it is handed. initRole fills an actor, registers it with the
 * GameScreen owner and picks its starting phase from its role name. update then drives it by
 * phase: a wandering actor animates in place for 15 calls, picks a random target near its start
 * point, steps toward it and goes back to wandering on arrival or after three blocked steps.
 * walkStep and chaseStep move only through applyVelocity, which zeroes the move unless canMove
 * clears the map edges, dead tiles and the owner's wall tables.
 */
package xiao.ai;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

public class RoleAI extends RoleBase {
	/**
	 * Phase values stored in actor.phase; update, tickState and the begin methods switch on them.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_TURN = 10;
	public static final int STATE_READY = 30;
	public static final int STATE_WALK = 40;
	public static final int STATE_CHASE = 50;
	public static final int STATE_RETREAT = 60;
	/**
	 * MODE_IDLE is passed to setAction as frame index 0.
	 */
	public static final byte MODE_IDLE = 0;
	public static final byte MODE_PATROL = 1;
	public static final byte MODE_CHASE = 2;

	/**
	 * Standing frame for each direction 0 to 3, indexed by actor.dir.
	 */
	byte[] standFrames = { 0, 5, 10, 15 };
	/**
	 * Four walking frames per direction; walkStep picks walkFrames[dir][walkIndex].
	 */
	byte[][] walkFrames = { { 1, 2, 3, 4 }, { 6, 7, 8, 9 }, { 11, 12, 13, 14 }, { 16, 17, 18, 19 } };
	/**
	 * Frame order for patrol, chase and idle animation, indexed by cycleIndex, so those phases use
	 * frames 0 to 3 whatever the direction.
	 */
	byte[] stepCycle = { 0, 1, 2, 3 };
	/**
	 * Number of zero-length steps update allows in the chase phase before giving up on the target.
	 */
	final int retryLimit = 3;

	public RoleAI(GameScreen owner) {
		this.owner = owner;
	}

	/**
	 * Resets the actor's frame to 0 and records its start point, which pickTarget later uses as
	 * the centre for wandering targets.
	 */
	public void initRole(Position actor, String roleName, Image image, short[][][] frames, int x, int y, int dir,
			int width, int height, int anchorX, int anchorY) {
		actor.index = 0;
		actor.roleName = roleName;
		actor.image = image;
		actor.frames = frames;
		actor.x = x;
		actor.y = y;
		actor.dir = dir;
		actor.width = width;
		actor.height = height;
		actor.anchorX = anchorX;
		actor.anchorY = anchorY;
		actor.startX = x;
		actor.startY = y;
		// The seed depends only on the start point, for example (3, 4) gives 3*1023 + 4*347 =
		// 4457, so two actors placed on the same spot get the same random sequence.
		actor.random.setSeed(x * 1023 + y * 347);
		// The drawing origin is the position minus the anchor; for Y, z is also subtracted.
		actor.screenX = actor.x - actor.anchorX;
		actor.screenY = actor.y - actor.z - actor.anchorY;
		this.owner.addSprite(actor);

		// The player's role starts standing, "Enemy" starts in the walk phase that update drives,
		// and any other name starts in STATE_READY, a phase update does not act on.
		if (actor.roleName.equals(owner.playerRoleName)) {
			actor.icon=owner.shadowImageA;
			stand(actor);
		} else if (actor.roleName.equals("Enemy")) {
			actor.icon=owner.shadowImageB;
			beginWalk(actor);
		} else {
			actor.icon=owner.shadowImageA;
			beginPrepare(actor);
		}
	}

	/**
	 * Clears identity, image and geometry and unregisters the sprite; phase, direction, z and
	 * counters keep their values.
	 */
	public void reset(Position actor) {
		actor.roleName = null;
		actor.image = null;
		actor.frames = null;
		actor.x = 0;
		actor.y = 0;
		actor.width = 0;
		actor.height = 0;
		actor.anchorX = 0;
		actor.anchorY = 0;
		this.owner.removeSprite(actor);
	}

	public void stand(Position actor) {
		actor.phase = STATE_INIT;
		faceDirection(actor);
	}

	public void beginTurn(Position actor) {
		actor.phase = STATE_TURN;
	}

	public void beginPrepare(Position actor) {
		actor.phase = STATE_READY;
		beginIdle(actor);
	}

	/**
	 * Resetting waitCount restarts the 15-call countdown in update before the next target is
	 * picked.
	 */
	public void beginWalk(Position actor) {
		actor.phase = STATE_WALK;
		actor.waitCount = 0;
		halt(actor);
	}

	public void beginChase(Position actor) {
		actor.phase = STATE_CHASE;
	}

	public void beginRetreat(Position actor) {
		actor.phase = STATE_RETREAT;
	}

	/**
	 * Turn ends by rewinding the walk cycle and standing; chase ends by dropping its targets and
	 * wandering again, which also happens on arrival or after too many retries.
	 */
	public void onStateEnd(Position actor) {
		if (actor.phase == STATE_TURN) {
			actor.walkIndex = 0;
			stand(actor);
		} else if (actor.phase == STATE_CHASE) {
			clearTargets(actor);
			beginWalk(actor);
		}
	}

	/**
	 * update does not handle STATE_INIT or STATE_TURN; an actor in those phases advances only
	 * through this method, moving one walkStep per call while turning.
	 */
	public void tickState(Position actor) {
		try {
			if (actor.phase == STATE_INIT) {
				beginTurn(actor);
			} else if (actor.phase == STATE_TURN) {
				walkStep(actor);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "onWalk";
		}
	}

	public void walkTick(Position actor) {
		if (actor.phase == STATE_WALK) {
			patrolStep(actor);
		}
	}

	public void chaseTick(Position actor) {
		if (actor.phase == STATE_CHASE) {
			chaseStep(actor);
		}
	}

	/**
	 * Called from update only in the retreat phase, where it plays idleStep; the walk and chase
	 * branches clear targets and switch to retreat.
	 */
	public void updateByState(Position actor) {
		if (actor.phase == STATE_WALK) {
			clearTargets(actor);
			beginRetreat(actor);
		} else if (actor.phase == STATE_CHASE) {
			clearTargets(actor);
			beginRetreat(actor);
		} else if (actor.phase == STATE_RETREAT) {
			idleStep(actor);
		}
	}

	public void clearTargets(Position actor) {
		// -999 lies off the map, so the position checks in update cannot match a cleared
		// target.
		actor.targetX = -999;
		actor.targetY = -999;
		actor.aimX = -999;
		actor.aimY = -999;
		actor.retries = 0;
	}

	/**
	 * A dir outside 0 to 3 throws on the array lookup after dir is already stored; the exception
	 * is caught and recorded in lastError.
	 */
	public void changeDirection(Position actor, int dir) {
		try {
			actor.dir = dir;
			// The standFrames entry for the direction (0, 5, 10 or 15) is passed as the action.
			setAction(actor, standFrames[actor.dir]);
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "changeDirection";
		}
	}

	public void faceDirection(Position actor) {
		setAction(actor, standFrames[actor.dir]);
	}

	public void beginIdle(Position actor) {
		setAction(actor, MODE_IDLE);
	}

	public void halt(Position actor) {
		setAction(actor, MODE_IDLE);
	}

	/**
	 * applyVelocity first sets dx and dy, zero when blocked, so a blocked actor still cycles its
	 * walking frames without moving.
	 */
	public void walkStep(Position actor) {
		try {
			applyVelocity(actor, actor.dir, actor.speed);
			// For example dir 2 with walkIndex 3 shows frame 14, then walkIndex wraps back to 0.
			moveBy(actor, walkFrames[actor.dir][actor.walkIndex], actor.dx, actor.dy);
			actor.walkIndex++;
			if (actor.walkIndex == 4) {
				actor.walkIndex = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "walk";
		}
	}

	/**
	 * Animates without moving, showing frames 0, 1, 2, 3 in turn; idleStep does the same.
	 */
	public void patrolStep(Position actor) {
		setAction(actor, stepCycle[actor.cycleIndex]);
		actor.cycleIndex++;
		if (actor.cycleIndex == 4) {
			actor.cycleIndex = 0;
		}
	}

	/**
	 * Like walkStep but uses stepCycle frames and cycleIndex; moveToTarget reads the resulting dx
	 * and dy to count blocked steps.
	 */
	public void chaseStep(Position actor) {
		try {
			applyVelocity(actor, actor.dir, actor.speed);
			moveBy(actor, stepCycle[actor.cycleIndex], actor.dx, actor.dy);
			actor.cycleIndex++;
			if (actor.cycleIndex == 4) {
				actor.cycleIndex = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "move";
		}
	}

	public void idleStep(Position actor) {
		setAction(actor, stepCycle[actor.cycleIndex]);
		actor.cycleIndex++;
		if (actor.cycleIndex == 4) {
			actor.cycleIndex = 0;
		}
	}

	/**
	 * Checks run in this order and stop at the first failure; the edge test comes first, so when
	 * hitsBarrier runs the upward move already keeps y - distance at 10 or more and the leftward
	 * move keeps x - distance at 0 or more.
	 */
	public boolean canMove(Position actor, int dir, int distance) {
		if (hitsBoundary(actor, dir, distance)) {
			return false;
		}
		if (blockedByTile(actor, dir, distance)) {
			return false;
		}
		if (hitsBarrier(actor, dir, distance)) {
			return false;
		}
		return true;
	}

	/**
	 * Directions are 0 up, 1 down, 2 left, 3 right, as in applyVelocity. Only a move that leaves
	 * the current tile row or column is tested, and only the neighbouring tile is asked about.
	 */
	public boolean blockedByTile(Position actor, int dir, int distance) {
		boolean blocked = false;
		int col = actor.x / owner.tilePixels;
		int row = actor.y / owner.tilePixels;
		switch (dir) {
		case 0:
			// With tilePixels 16, y 20 and distance 6, row 1 becomes row 0 (14 / 16), so tile
			// (col, 0) decides.
			if (row != (actor.y - distance) / owner.tilePixels) {
				blocked = owner.isDeadTile(col, row - 1);
			}
			break;
		case 1:
			if (row != (actor.y + distance) / owner.tilePixels) {
				blocked = owner.isDeadTile(col, row + 1);
			}
			break;
		case 2:
			if (col != (actor.x - distance) / owner.tilePixels) {
				blocked = owner.isDeadTile(col - 1, row);
			}
			break;
		case 3:
			if (col != (actor.x + distance) / owner.tilePixels) {
				blocked = owner.isDeadTile(col + 1, row);
			}
			break;
		}
		return blocked;
	}

	/**
	 * The top edge stops at y 10 instead of 0; with y 14 and distance 6, 8 < 10 blocks the upward
	 * move.
	 */
	public boolean hitsBoundary(Position actor, int dir, int distance) {
		boolean hit = false;
		switch (dir) {
		case 0:
			if (actor.y - distance < 10) {
				hit = true;
			}
			break;
		case 1:
			if (actor.y + distance > owner.mapPixelHeight) {
				hit = true;
			}
			break;
		case 2:
			if (actor.x - distance < 0) {
				hit = true;
			}
			break;
		case 3:
			if (actor.x + distance > owner.mapPixelWidth) {
				hit = true;
			}
			break;
		}
		return hit;
	}

	/**
	 * Wall tables are bucketed by 2 pixels: each index table row holds the first and last wall
	 * number for that bucket, with -1 for none, and the loop scans every wall from the first
	 * bucket's first number to the last bucket's last number. Any exception during the lookup
	 * leaves the result false and sets lastError.
	 */
	public boolean hitsBarrier(Position actor, int dir, int distance) {
		boolean hit = false;
		try {
			switch (dir) {
			case 0: {
				// The upward range reaches 6 pixels past the move; with y 40 and distance 4 the
				// rows run from (40 - 4 - 7) / 2 = 14 to 39 / 2 = 19.
				int beginRow = (actor.y - distance - 6 - 1) / 2;
				int endRow = (actor.y - 1) / 2;
				short beginIndex = owner.northWallIndex[beginRow][0];
				short endIndex = owner.northWallIndex[endRow][1];
				if (beginIndex != -1 && endIndex != -1) {
					for (int index = beginIndex; index <= endIndex; index++) {
						short startX = owner.northWalls[index][1];
						short endX = owner.northWalls[index][2];
						// The actor counts as 8 pixels wide: a wall blocks if its x span holds
						// either x - 4 or x + 4.
						if ((actor.x - 4 >= startX && actor.x - 4 <= endX)
								|| (actor.x + 4 >= startX && actor.x + 4 <= endX)) {
							hit = true;
							break;
						}
					}
				}
			}
				break;
			case 1: {
				int beginRow = (actor.y - 1) / 2;
				int endRow = (actor.y + distance - 1) / 2;
				short beginIndex = owner.westWallIndex[beginRow][0];
				short endIndex = owner.westWallIndex[endRow][1];
				if (beginIndex != -1 && endIndex != -1) {
					for (int index = beginIndex; index <= endIndex; index++) {
						short startX = owner.westWalls[index][1];
						short endX = owner.westWalls[index][2];
						if ((actor.x - 4 >= startX && actor.x - 4 <= endX)
								|| (actor.x + 4 >= startX && actor.x + 4 <= endX)) {
							hit = true;
							break;
						}
					}
				}
			}
				break;
			case 2: {
				int beginCol = (actor.x - distance - 1) / 2;
				int endCol = (actor.x - 1) / 2;
				short beginIndex = owner.eastWallIndex[beginCol][0];
				short endIndex = owner.eastWallIndex[endCol][1];
				if (beginIndex != -1 && endIndex != -1) {
					for (int index = beginIndex; index <= endIndex; index++) {
						short startY = owner.eastWalls[index][1];
						short endY = owner.eastWalls[index][2];
						// For sideways moves column 0 of a wall is its x and columns 1 and 2 its y
						// span; the actor's y must lie in the span and its reach, 10 pixels plus
						// the distance, must pass the wall's x.
						if (actor.y >= startY && actor.y <= endY
								&& actor.x - 10 - distance < owner.eastWalls[index][0]) {
							hit = true;
							break;
						}
					}
				}
			}
				break;
			case 3: {
				int beginCol = (actor.x - 1) / 2;
				int endCol = (actor.x + distance - 1) / 2;
				short beginIndex = owner.southWallIndex[beginCol][0];
				short endIndex = owner.southWallIndex[endCol][1];
				if (beginIndex != -1 && endIndex != -1) {
					for (int index = beginIndex; index <= endIndex; index++) {
						short startY = owner.southWalls[index][1];
						short endY = owner.southWalls[index][2];
						if (actor.y >= startY && actor.y <= endY
								&& actor.x + 10 + distance > owner.southWalls[index][0]) {
							hit = true;
							break;
						}
					}
				}
			}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "isMeetBarrierLocation";
		}
		return hit;
	}

	/**
	 * Turns a direction and distance into dx and dy, or zero for both when canMove refuses, so
	 * callers can read a blocked step as dx == 0 && dy == 0.
	 */
	public void applyVelocity(Position actor, int dir, int distance) {
		if (!canMove(actor, dir, distance)) {
			actor.dy = 0;
			actor.dx = 0;
		} else {
			switch (dir) {
			case 0:
				actor.dx = 0;
				actor.dy = -distance;
				break;
			case 1:
				actor.dx = 0;
				actor.dy = distance;
				break;
			case 2:
				actor.dx = -distance;
				actor.dy = 0;
				break;
			case 3:
				actor.dx = distance;
				actor.dy = 0;
				break;
			}
		}
	}

	/**
	 * Changes only the frame; the draw origin is recomputed from the current x, y, z and anchor.
	 */
	public void setAction(Position actor, byte action) {
		try {
			actor.index = action;
			actor.screenX = actor.x - actor.anchorX;
			actor.screenY = actor.y - actor.z - actor.anchorY;
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "modify_2";
		}
	}

	/**
	 * Applies the frame and offset together and keeps screenX and screenY matching the new
	 * position.
	 */
	public void moveBy(Position actor, int action, int dx, int dy) {
		try {
			actor.index = action;
			actor.x += dx;
			actor.y += dy;
			actor.screenX = actor.x - actor.anchorX;
			actor.screenY = actor.y - actor.z - actor.anchorY;
		} catch (Exception ex) {
			ex.printStackTrace();
			owner.lastError = "modify_4";
		}
	}

	/**
	 * Centres the icon on the actor's x, y, 2 pixels higher, ignoring z, relative to the camera.
	 */
	public void drawIcon(Graphics g, GameObject obj) {
		Position actor = (Position) obj;
		int width = actor.icon.getWidth();
		int height = actor.icon.getHeight();
		int x = actor.x - width / 2 - owner.cameraPixelX;
		int y = actor.y - height / 2 - 2 - owner.cameraPixelY;
		g.drawImage(actor.icon, x, y, owner.anchorFlags);
	}
	public void drawFrames(Graphics g, GameObject obj) {
		try {
			Position actor = (Position) obj;
			// Parts are drawn from the last to the first, so part 0 ends up on top.
			int i = actor.frames[actor.index].length - 1;
			for (; i >= 0; i--) {
				short srcX = actor.frames[actor.index][i][0];
				short srcY = actor.frames[actor.index][i][1];
				short width = actor.frames[actor.index][i][2];
				short height = actor.frames[actor.index][i][3];
				int x = (actor.x - actor.anchorX) + actor.frames[actor.index][i][4] - owner.cameraPixelX;
				int y = (actor.y - actor.z - actor.anchorY) + actor.frames[actor.index][i][5] - owner.cameraPixelY;
				short spritePart = actor.frames[actor.index][i][6];
				// Each part holds seven shorts: source x, y, width, height, then the x and y
				// offsets added to the anchored origin, and index 6, passed as drawRegion's
				// transform.
				g.drawRegion(actor.image, srcX, srcY, width, height, spritePart, x, y, owner.anchorFlags);
			}
		} catch (Exception e) {
			e.printStackTrace();
			owner.lastError = "drawRole";
		}
	}

	/**
	 * Per-frame driver for actors in the walk, chase and retreat phases; other phases pass through
	 * unchanged.
	 */
	public void update(GameObject spr) {
		Position actor = (Position) spr;
		if (actor.phase == STATE_WALK) {
			walkTick(actor);
			actor.waitCount++;
			// The test is for exactly 15, and beginChase moves the actor out of this branch, so
			// the target is picked once per walk phase.
			if (actor.waitCount == 15) {
				pickTarget(actor);
				aimAtTarget(actor);
				beginChase(actor);
			}
		} else if (actor.phase == STATE_CHASE) {
			// Arrival is exact pixel equality with the target, which holds -999 after
			// clearTargets.
			if (actor.x == actor.targetX && actor.y == actor.targetY) {
				onStateEnd(actor);
			} else if (actor.retries >= retryLimit) {
				onStateEnd(actor);
			} else {
				// On reaching an intermediate aim point the aim is worked out again from the
				// current position toward the target.
				if (actor.x == actor.aimX && actor.y == actor.aimY) {
					aimAtTarget(actor);
				} else {
					moveToTarget(actor);
				}
			}
		} else if (actor.phase == STATE_RETREAT) {
			updateByState(actor);
		}
	}

	/**
	 * Both coordinates use the same direction but separate random draws and are measured from the
	 * start point, not the current position; a point that isValidTarget rejects sends the actor
	 * home.
	 */
	public void pickTarget(Position actor) {
		// The remainder lies in -7 to 7, so abs gives a direction from 0 to 7.
		int direction = abs(actor.random.nextInt() % 8);
		int targetX = randomOffset('X', actor.startX, actor.startY, 12, 48, 6, direction, actor.random);
		int targetY = randomOffset('Y', actor.startX, actor.startY, 12, 48, 6, direction, actor.random);
		if (isValidTarget(actor, targetX, targetY)) {
			actor.targetX = targetX;
			actor.targetY = targetY;
		} else {
			actor.targetX = actor.startX;
			actor.targetY = actor.startY;
		}
	}

	/**
	 * Each call turns the actor toward the aim point and takes one chase step.
	 */
	public void moveToTarget(Position actor) {
		int direction = owner.computeDirection(actor.dir, actor.x, actor.y, actor.aimX, actor.aimY, 0);
		if (actor.dir != direction) {
			actor.dir = direction;
		}
		chaseStep(actor);
		// A step that applyVelocity blocked counts as a retry; at retryLimit update ends the
		// chase.
		if (actor.dx == 0 && actor.dy == 0) {
			actor.retries++;
		}
	}

	public int abs(int value) {
		if (value >= 0) {
			return value;
		}
		return -value;
	}

	public int max(int a, int b) {
		if (a >= b) {
			return a;
		}
		return b;
	}

	// Picks one coordinate of a point lying between minDistance and maxDistance
	// away from the current position, in one of eight directions.
	public int randomOffset(char axis, int currentX, int currentY, int minDistance, int maxDistance, int step, int direction, Random random) {
		int result = -1;
		// Directions 0 to 3 go up, down, left, right with the other axis within plus or minus
		// minDistance; 4 to 7 are the diagonals up-left, up-right, down-left, down-right. Any
		// other direction or axis returns -1.
		switch (direction) {
		case 0:
			if (axis == 'X') {
				result = randomStep(currentX - minDistance, currentX + minDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY - maxDistance, currentY - minDistance, step, random);
			}
			break;
		case 1:
			if (axis == 'X') {
				result = randomStep(currentX - minDistance, currentX + minDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY + minDistance, currentY + maxDistance, step, random);
			}
			break;
		case 2:
			if (axis == 'X') {
				result = randomStep(currentX - maxDistance, currentX - minDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY - minDistance, currentY + minDistance, step, random);
			}
			break;
		case 3:
			if (axis == 'X') {
				result = randomStep(currentX + minDistance, currentX + maxDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY - minDistance, currentY + minDistance, step, random);
			}
			break;
		case 4:
			if (axis == 'X') {
				result = randomStep(currentX - maxDistance, currentX - minDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY - maxDistance, currentY - minDistance, step, random);
			}
			break;
		case 5:
			if (axis == 'X') {
				result = randomStep(currentX + minDistance, currentX + maxDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY - maxDistance, currentY - minDistance, step, random);
			}
			break;
		case 6:
			if (axis == 'X') {
				result = randomStep(currentX - maxDistance, currentX - minDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY + minDistance, currentY + maxDistance, step, random);
			}
			break;
		case 7:
			if (axis == 'X') {
				result = randomStep(currentX + minDistance, currentX + maxDistance, step, random);
			} else if (axis == 'Y') {
				result = randomStep(currentY + minDistance, currentY + maxDistance, step, random);
			}
			break;
		}
		return result;
	}

	/**
	 * Returns min plus a whole number of steps, never max itself; with min 12, max 48 and step 6
	 * there are 6 steps, giving 12 to 42. If max - min is less than step, steps is 0 and the
	 * remainder throws ArithmeticException.
	 */
	public int randomStep(int min, int max, int step, Random random) {
		int steps = (max - min) / step;
		return min + Math.abs(random.nextInt() % steps) * step;
	}

	/**
	 * When computeDirection returns 4 or more, the actor aims at a corner point sharing one
	 * coordinate with itself and one with the target, so it moves one axis at a time: from (10,
	 * 10) toward (40, 30) the corners are (40, 10) and (10, 30).
	 */
	public void aimAtTarget(Position actor) {
		int direction = owner.computeDirection(actor.dir, actor.x, actor.y, actor.targetX, actor.targetY, 0);
		if (direction >= 4) {
			chooseAlternative(actor, actor.targetX, actor.y, actor.x, actor.targetY);
		} else {
			setTarget(actor, actor.targetX, actor.targetY);
		}
	}

	/**
	 * If both corners are valid a random bit chooses; if neither is, the aim point stays as it
	 * was.
	 */
	public void chooseAlternative(Position actor, int firstX, int firstY, int secondX, int secondY) {
		boolean firstValid = isValidTarget(actor, firstX, firstY);
		boolean secondValid = isValidTarget(actor, secondX, secondY);
		if (firstValid && secondValid) {
			if (abs(actor.random.nextInt() % 2) == 0) {
				setTarget(actor, firstX, firstY);
			} else {
				setTarget(actor, secondX, secondY);
			}
		} else if (firstValid) {
			setTarget(actor, firstX, firstY);
		} else if (secondValid) {
			setTarget(actor, secondX, secondY);
		}
	}

	public void setTarget(Position actor, int x, int y) {
		actor.aimX = x;
		actor.aimY = y;
	}

	/**
	 * Rejects the actor's own position, which would end a chase at once, and points that
	 * pointInRect puts outside the map.
	 */
	public boolean isValidTarget(Position actor, int x, int y) {
		if (x == actor.x && y == actor.y) {
			return false;
		}
		if (!owner.pointInRect(x, y, 0, 0, owner.mapPixelWidth, owner.mapPixelHeight)) {
			return false;
		}
		return true;
	}
}
