package game;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import xiao.ai.GameObject;
import xiao.ai.Position;

public class GameScreen extends GameCanvas implements Runnable {

	public String lastError = "";

	// ============ Constants ============
	// Key codes: Java ME game keys (negative) and num-pad numeric fallbacks.
	int KEY_UP_CODE = -1;
	int KEY_DOWN_CODE = -2;
	int KEY_LEFT_CODE = -3;
	int KEY_RIGHT_CODE = -4;
	int KEY_FIRE_CODE = -5;
	int KEY_FIRE_ALT_CODE = -6;
	int KEY_BACK_CODE = -7;

	// Numpad number codes (alternate)
	int KEY_UP_ALT_CODE = 50;
	int KEY_DOWN_ALT_CODE = 56;
	int KEY_LEFT_ALT_CODE = 52;
	int KEY_RIGHT_ALT_CODE = 54;
	int KEY_SELECT_CODE = 53;

	static final int STATE_COUNT = 19;
	static final int MENU_COUNT = 3;

	// ============ Game State ============
	int screenState;
	int actionState;
	int subState;
	int fightSubState;

	// Menu state
	public int itemCount;
	int cursorRow;
	int cursorCol;
	int scrollOffset;
	int frameDelay;

	// Dialog options
	boolean useAltMenu;
	int firstX;
	int firstY;
	int firstWidth;
	int firstHeight;
	int secondX;
	int secondY;
	int secondWidth;
	int secondHeight;
	boolean musicOn = false;

	// Camera
	public int cameraPixelX;
	public int cameraPixelY;

	public int screenWidth;
	public int screenHeight;

	// ============ Resources ============
	public Random random = new Random();
	MissionSceneHandler soundManager = new MissionSceneHandler(this);
	InputHandler input = new InputHandler(this);
	Graphics screenGraphics;
	int sequenceIndex;
	int mapCols;
	int mapRows;

	// ============ Maps ============
	byte[][] bitGrid = new byte[gridRows][gridCols];
	int[] deadTileTypes;

	// ============ Sprites ============
	short[][] playBarriers = new short[playBarrierCapacity][8];
	short[][] playRowIndex = new short[tileCount][2];
	int pendingStep;
	int cellSize = 16;

	// Battle barriers
	int fightBarrierCount;
	short[][] fightBarriers = new short[fightBarrierCapacity][8];

	// ============ Object system ============
	final int finalY;
	int[] objectOrder;
	int[] slotPrices;
	int objectCount;
	GameObject[] objects;
	int objectListCount;

	// Y-sorted object list for battle
	int[] fightOrder;
	int[] fightOrderFlags;
	int fightOrderCount;
	GameObject[] fightSprites;
	int fightSpriteCount;

	// ============ Player state ============
	public Position player;
	int listTop2;
	int tempX;
	int tempY;

	// Menu strings
	String[] labelList;
	int bonusAValue;
	int level2;
	int currentHealth;
	String[][] descriptions;
	public int level;
	public int capacity2;

	// ============ Flags ============
	boolean useListText;
	String statusText;
	boolean buyOk;
	int buyOption;

	/**
	 * Chọn ngẫu nhiên giữa 2 ô
	 */
	public void chooseCell(int xx1, int yy1, int xx2, int yy2) {
		boolean canUse1 = this.isNotPlayerPosition(xx1, yy1);
		boolean canUse2 = this.isNotPlayerPosition(xx2, yy2);

		if (canUse1 && canUse2) {
			// Có thể sử dụng cả 2
			int i = this.absoluteValue(random.nextInt() % 2);
			if (i == 0) {
				setCell(xx1, yy1);
			} else {
				setCell(xx2, yy2);
			}
		} else {
			// If neither cell is usable, tempX and tempY keep their previous values.
			if (canUse1) {
				setCell(xx1, yy1);
			} else if (canUse2) {
				setCell(xx2, yy2);
			}
		}
	}

	/**
	 * Sets the cell
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public void setCell(int x, int y) {
		this.tempX = x;
		this.tempY = y;
	}

	/**
	 * Căn chỉnh tọa độ lùi
	 * @return giá trị tọa độ điểm đến
	 */
	public int alignDown(int d, int r, int p) {
		int k_;
		int h_ = 0;
		int r_ = 0;
		int m_ = 0;
		// Moves r onto the lattice d + m*p, toward d. Example: d 3, r 10, p 4 gives k_ 3 and a
		// result of 7. Java's % keeps the sign of r - d, so for r 1 the remainder is -2 and the
		// result is 3, rounding up toward d.
		k_ = (r - d) % p;
		r_ = r - k_;

		return r_;
	}

	/**
	 * @param x
	 *            tọa độ cha
	 * @param y
	 *            tọa độ con
	 * @param dy
	 *            độ dịch
	 * @param t
	 *            tùy các chọn tới hoặc lùi
	 */
	public int randomAligned(int x, int y, int dy, int min, int max, char t) {
		int i_ = 0;
		int u_ = 0;
		int h_ = 0;
		int n;
		// Returns -99999 unless min and max are both multiples of dy. Max must also differ from
		// min, since n of zero makes the modulo below throw ArithmeticException.
		if (min % dy != 0) {
			return -99999;
		}
		if (max % dy != 0) {
			return -99999;
		}
		n = (max - min) / dy;

		// Reseeding from the player's tile makes the result repeat for the same tile, e.g. tile
		// (2,3) always seeds 2373. It also resets the shared generator, so later chooseCell picks
		// follow from this seed.
		random.setSeed(player.tileX * 1047 + player.tileY * 93);
		// r is a multiple of dy from 0 to (n-1)*dy. With min 0, max 64 and dy 16 that is 0, 16, 32
		// or 48; only the range width matters, min itself is never added.
		int r = Math.abs(random.nextInt() % n) * dy;

		if (y > x) {// y thấp hơn x
			// y is first snapped onto the lattice x + m*dy on the side toward x, then moved r
			// further in direction t. Example: x 3, y 10, dy 4 gives k_ 3, so '<' yields 7 - r and
			// '>' yields 7 + r. Any t other than '<' or '>' returns 0.
			int k_ = (y - x) % dy;
			if (t == '<') {
				if (k_ > 0) {
					i_ = y - r - k_;
				} else if (k_ == 0) {
					i_ = y - r;
				}

			} else if (t == '>') {
				if (k_ > 0) {
					i_ = y + r - k_;
				} else if (k_ == 0) {
					i_ = y + r;
				}
			}

		} else if (y == x) { // y bằng x
			if (t == '<') {
				i_ = y - r;
			} else if (t == '>') {
				i_ = y + r;
			}
		} else if (y < x) { // y cao hơn x
			// Here the snap goes up toward x: x 10, y 3, dy 4 gives k_ 3, so the base is 6.
			int k_ = (x - y) % dy;
			if (t == '<') {
				if (k_ > 0) {
					i_ = y - r + k_;
				} else if (k_ == 0) {
					i_ = y - r;
				}
			} else if (t == '>') {

				if (k_ > 0) {
					i_ = y + r + k_;
				} else if (k_ == 0) {
					i_ = y + r;
				}
			}
		}
		return i_;

	}

	public boolean isDeadTile(int xx, int yy) {
		try {
			if (deadTileTypes == null) {
				return false;
			}
			// Out-of-range cells and a null deadTileTypes both count as not dead; bitGrid is
			// indexed row first.
			if (xx >= 0 && xx < mapCols && yy >= 0 && yy < mapRows) {

				byte tt = bitGrid[yy][xx];
				int length = deadTileTypes.length;
				for (int i = 0; i < length; i++) {
					if (tt == deadTileTypes[i]) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "isDeadTile";
		}
		return false;
	}

	// ==================== OBJECT MANAGEMENT ====================

	public void addSprite(GameObject spr) {
		try {
			objects[objectListCount++] = spr;
		} catch (Exception e) {
			lastError = "addSprite";
			e.printStackTrace();
		}
	}

	public void removeSprite(GameObject sprite) {
		try {
			// Only the last matching entry is removed. Later entries shift down to keep list
			// order, which sortPlaySprite relies on for depth ties.
			for (int i = objectListCount - 1; i >= 0; i--) {
				if (objects[i] == sprite) {
					for (int j = i; j < objectListCount - 1; j++) {
						objects[j] = objects[j + 1];
					}
					objects[objectListCount - 1] = null;
					objectListCount--;
					break;
				}
			}
		} catch (Exception e) {
			lastError = "removeSprite";
			e.printStackTrace();
		}
	}

	public void addFightSprite(GameObject spr) {
		try {
			fightSprites[fightSpriteCount++] = spr;
		} catch (Exception e) {
			lastError = "addFightSprite";
			e.printStackTrace();
		}
	}

	public void removeFightSprite(GameObject sprite) {
		try {
			for (int i = fightSpriteCount - 1; i >= 0; i--) {
				if (fightSprites[i] == sprite) {
					for (int j = i; j < fightSpriteCount - 1; j++) {
						fightSprites[j] = fightSprites[j + 1];
					}
					fightSprites[fightSpriteCount - 1] = null;
					fightSpriteCount--;
					break;
				}
			}
		} catch (Exception e) {
			lastError = "removeFightSprite";
			e.printStackTrace();
		}
	}

	// ==================== SPRITE SORTING ====================

	/**
	 * Sorts the play.
	 */
	public void sortPlay() {
		try {
			// Order matters: the list is emptied, barriers are appended in index order, and
			// sprites are then inserted by depth against those entries.
			clearSortedPlayObject();
			sortPlayBarrierLocation();
			sortPlaySprite();

		} catch (Exception e) {
			lastError = "sort_Play";
			e.printStackTrace();
		}
	}

	/**
	 * Clears the sorted play objects.
	 */
	public void clearSortedPlayObject() {
		try {
			// Stops at the first -1 because entries past it were already cleared.
			for (int i = 0; i < objectCount; i++) {
				if (objectOrder[i] == -1)
					break;
				objectOrder[i] = -1;
				slotPrices[i] = -1;
			}
			objectCount = 0;
		} catch (Exception ex) {
			lastError = "clearSortedPlayObject";
			ex.printStackTrace();

		}
	}

	/**
	 * Sorts the play barriers visible in the camera view.
	 */
	public void sortPlayBarrierLocation() {
		int r1, r2;
		int i = 0, j = 0, k = 0;
		try {
			// Barrier rows are indexed at half the pixel y. Camera y 100 with screen height 320
			// scans from the first barrier of row 50 to the last of row 210, inclusive.
			r1 = cameraPixelY / 2;
			r2 = (cameraPixelY + screenHeight) / 2;

			i = playRowIndex[r1][0];
			j = playRowIndex[r2][1];
			for (k = i; k <= j; k++) {
				// Barrier columns 6 and 7 are x and y, 4 and 5 width and height; column 2 is the
				// depth used by findLocationPlay.
				if (rectsIntersect(playBarriers[k][6], playBarriers[k][7],
						playBarriers[k][4], playBarriers[k][5], cameraPixelX,
						cameraPixelY, screenWidth, screenHeight)) {

					// slotPrices marks the kind of each entry: 0 means objectOrder holds a
					// playBarriers index, 1 an objects index.
					objectOrder[objectCount] = k;
					slotPrices[objectCount] = 0;
					objectCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			lastError = "sortPlayBarrierLocation";
		}
	}

	/**
	 * Sorts the play sprites visible in the camera view.
	 */
	public void sortPlaySprite() {
		int pos;
		int i = 0, j = 0;
		GameObject spr;

		try {
			for (i = 0; i < objectListCount; i++) {
				spr = objects[i];
				if (rectsIntersect(spr.x, spr.y, spr.width, spr.height,
						cameraPixelX, cameraPixelY, screenWidth, screenHeight)) {
					pos = findLocationPlay(spr.depth);
					if (pos < objectCount) {
						// Shift from the end so no entry is overwritten before it moves;
						// objectOrder and slotPrices must move together.
						for (j = objectCount - 1; j >= pos; j--) {
							objectOrder[j + 1] = objectOrder[j];
							slotPrices[j + 1] = slotPrices[j];
						}
					}
					// Stores an index into objects, so removing a sprite shifts indices and the
					// sorted list must be rebuilt.
					objectOrder[pos] = i;
					slotPrices[pos] = 1;
					objectCount++;
				}
			}
		} catch (Exception e) {
			lastError = "sortPlaySprite";
			e.printStackTrace();

		}
	}

	/**
	 * Finds the insert position in the sorted play list.
	 * @param depth depth of the object to insert
	 * @return the insert position
	 */
	public int findLocationPlay(int depth) {
		int pos = -1;
		int i;

		try {
			// Returns the first entry deeper than depth, so a sprite goes after every entry of
			// equal depth and equal-depth sprites keep their list order. The scan assumes the list
			// is already in ascending depth, which for barriers holds only if their index order
			// follows depth.
			for (i = 0; i < objectCount; i++) {
				if (slotPrices[i] == 0) {
					if (playBarriers[objectOrder[i]][2] > depth) {
						pos = i;
						break;
					}
				} else {
					if (depth < objects[objectOrder[i]].depth) {
						pos = i;
						break;
					}
				}
			}
			if (pos == -1) {
				pos = objectCount;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			lastError = "findLocation_Play";
		}
		return pos;
	}

	/**
	 * Sorts the fight objects for drawing.
	 */
	public void showStatus() {
		try {
			// Builds the fight draw list in the same order and with the same flags as sortPlay.
			clearSortedFightObject();
			sortFightBarrierLocation();
			sortFightSprite();

		} catch (Exception e) {
			lastError = "sort_Fight";
			e.printStackTrace();
		}
	}

	/**
	 * Clears the sortedFightObject.
	 */
	public void clearSortedFightObject() {
		try {
			for (int i = 0; i < fightOrderCount; i++) {
				if (fightOrder[i] == -1)
					break;
				fightOrder[i] = -1;
				fightOrderFlags[i] = -1;
			}
			fightOrderCount = 0;
		} catch (Exception ex) {
			lastError = "clearSortedFightObject";
			ex.printStackTrace();

		}
	}

	/**
	 * Sorts the fightBarrierLocation.
	 */
	public void sortFightBarrierLocation() {
		int i;

		try {

			for (i = 0; i < fightBarrierCount; i++) {

				// Fight objects use screen coordinates, so the view rectangle is fixed at the
				// origin with no camera offset.
				if (rectsIntersect(fightBarriers[i][6], fightBarriers[i][7],
						fightBarriers[i][4], fightBarriers[i][5], 0, 0,
						screenWidth, screenHeight)) {
					fightOrder[fightOrderCount] = i;
					fightOrderFlags[fightOrderCount] = 0;
					fightOrderCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			lastError = "sortFightBarrierLocation";
		}
	}

	/**
	 * Sorts the fightSprite.
	 */
	public void sortFightSprite() {
		int pos;
		int i = 0, j = 0;
		GameObject spr;

		try {
			for (i = 0; i < fightSpriteCount; i++) {
				spr = fightSprites[i];
				if (rectsIntersect(spr.x, spr.y, spr.width, spr.height, 0, 0,
						screenWidth, screenHeight)) {
					pos = findLocationFight(spr.depth);
					if (pos < fightOrderCount) {
						for (j = fightOrderCount - 1; j >= pos; j--) {
							fightOrder[j + 1] = fightOrder[j];
							fightOrderFlags[j + 1] = fightOrderFlags[j];
						}
					}
					fightOrder[pos] = i;
					fightOrderFlags[pos] = 1;
					fightOrderCount++;
				}
			}
		} catch (Exception e) {
			lastError = "sortFightSprite";
			e.printStackTrace();

		}
	}

	/**
	 * Finds the locationFight.
	 * @param depth depth of the object to insert
	 * @return the locationFight
	 */
	public int findLocationFight(int depth) {
		int pos = -1;
		int i;

		try {
			for (i = 0; i < fightOrderCount; i++) {
				if (fightOrderFlags[i] == 0) {
					if (fightBarriers[fightOrder[i]][2] > depth) {
						pos = i;
						break;
					}
				} else {
					if (depth < fightSprites[fightOrder[i]].depth) {
						pos = i;
						break;
					}
				}
			}
			if (pos == -1) {
				pos = fightOrderCount;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			lastError = "findLocation_Fight";
		}
		return pos;
	}

	public void onActionKey(char chr) {
		if (chr == 'F') { // Man Menu Item
			if (useListText) {
				buyOption = 0;
				new PurchaseDialog(this);
			} else {

				// With level 10 this gives 440.
				capacity2 = 400 + level * 4;

				soundManager.drawMapFragment("Xiao_Fight", true, 'M', bonusAValue, true);
				fightSubState = 0;
			}
		} else if (chr == 'T') {// man phim phai =Thoat

			soundManager.resetMap();

			soundManager.finishMission();

			clearAction();
			sequenceIndex = 0;
			advanceSequence();
			setPhase(6);
		}
	}

	public void onAltActionKey(char chr) {
		// Both keys take the same path; buyOk alone chooses between starting the fight and
		// leaving.
		if (chr == 'F' || chr == 'T') {//Man hinh Menu Item
			setPageIndex(0);
			if (buyOk) {
				capacity2 = 400 + level * 4;
				soundManager.drawMapFragment("Xiao_Fight", true, 'M', bonusAValue, true);
				fightSubState = 0;
			} else {
				soundManager.resetMap();
				soundManager.finishMission();

				clearAction();
				sequenceIndex = 0;
				advanceSequence();
				setPhase(6);
			}

		}
	}

	public void pointerPressed(int px, int py) {
		try {

			switch (screenState) {
			case 3: //man Menu new
				// In every dialog the first rectangle is the confirm button and the second the
				// back button.
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					musicOn = true;
					setPendingAttack();
					setPhase(4);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(4);
				}
				break;

			case 9://man Menu Save
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// save
					input.open();
					setPhase(7);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(7);
				}
				break;

			case 10:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// confirm
					if (itemCount == 0)
						setPhase(useAltMenu ? 7 : 6);
					else
						input.confirm();
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(useAltMenu ? 7 : 6);
				}
				break;

			case 12:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					if (cursorRow == 0) {
						setPhase(13);
					} else if (cursorRow == 1) {
						setPhase(14);
					}
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(useAltMenu ? 7 : 6);
				}
				break;

			case 13:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					setPhase(12);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(12);
				}
				break;
			case 14:
				if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
					// Only confirming commits scrollOffset; back leaves frameDelay unchanged.
					frameDelay = scrollOffset;
					setPhase(12);
				} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
					// back
					setPhase(12);
				}
				break;

			case 16:
				if (subState == 0) { // man chinh
					if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)){
						runEvent(20);
					} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)){
						setPhase(7);
					}
				} else if (subState == 20) {
					if (actionState == 0) {
						// In this substate only a 50 by 30 area in the top-right corner responds,
						// returning to substate 0.
						if (pointInRect(px, py, screenWidth - 50, 0, 50, 30)) {
							subState = 0;
						}
					} else if (actionState == 5 && cursorCol == 2) {
						if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
							// confirm
							setPageIndex(0);
						} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
							// back
							setPageIndex(0);
						}
					}
				} else if (subState == 13) {
					if (fightSubState == 6) {
						if (cursorCol == 0) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								onActionKey('F');
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								onActionKey('T');
							}
						} else if (cursorCol == 2) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								onAltActionKey('F');
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								onAltActionKey('T');
							}
						}

					} else if (fightSubState == 5) {
						if (cursorCol == 2) {
							if (pointInRect(px, py, firstX, firstY, firstWidth, firstHeight)) {
								// confirm
								setPageIndex(0);
							} else if (pointInRect(px, py, secondX, secondY, secondWidth, secondHeight)) {
								// back
								setPageIndex(0);
							}
						}
					}
				}

				break;

			}
		} catch (Exception ex) {
			lastError = "pointerPressed";
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a key code to a direction or action letter.
	 * @param key the key code
	 * @return the char
	 */
	public char keyToChar(int key) {
		// Returns 'F' for fire or select, 'T' for back, 'U', 'D', 'L' or 'R' for directions and a
		// space for anything else; onActionKey expects these letters.
		int r = 32;
		if (key == KEY_FIRE_ALT_CODE || key == KEY_FIRE_CODE || key == KEY_SELECT_CODE) {
			r = 70;
		} else if (key == KEY_BACK_CODE) {
			r = 84;
		} else if (key == KEY_UP_CODE || key == KEY_UP_ALT_CODE) {
			r = 85; // tren
		} else if (key == KEY_DOWN_CODE || key == KEY_DOWN_ALT_CODE) {
			r = 68;// duoi
		} else if (key == KEY_LEFT_CODE || key == KEY_LEFT_ALT_CODE) {
			r = 76; // trai
		} else if (key == KEY_RIGHT_CODE || key == KEY_RIGHT_ALT_CODE) {
			r = 82; // phai
		}
		return (char) r;
	}

	/**
	 * Maps letter keys to num-pad key codes.
	 * @param key the key code
	 * @return the int
	 */
	public int keyToNumber(int key) {
		int r = key;

		// Letter pairs t/y, v/b, d/f, j/k and g/h become num-pad '2', '8', '4', '6' and '5'; codes
		// -10 and -8 become 'q' and 'p'; all other codes pass through unchanged.
		if (key == 116 || key == 121) {
			r = 50; // tren 2
		} else if (key == 118 || key == 98) {
			r = 56; // duoi 8
		} else if (key == 100 || key == 102) {
			r = 52; // trai 4
		} else if (key == 106 || key == 107) {
			r = 54; // phai 6
		} else if (key == 103 || key == 104) {
			r = 53; // 5
		} else if (key == -10) {
			r = 113;
		} else if (key == -8) {
			r = 112;
		}
		return r;

	}

}
