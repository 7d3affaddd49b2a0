package game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import xiao.action.Action;
import xiao.action.MessageAction;
import xiao.ai.GameState;
import xiao.ai.Position;

public class GameScreen extends GameCanvas implements Runnable {

	public String lastError = "";
	public String otherPath = "/" + appName + "/Other/";
	int screen;
	static final int VISIBLE_ROWS = 5;
	static final int VISIBLE_COLS = 7;
	int draw_ascii2 = 8;
	/** chunk length used when splitting text and bit strings */
	int rowcol = 0;

	String title_1 = "";
	String title_2 = "";
	String title_3 = "";

	String[][] textTable;
	int frameDelay;
	public int mode;
	public int screenWidth;
	public int screenHeight;

	int cameraCol;
	int maxCameraCol;
	int minCameraCol;
	int tileWidth;
	int screenMarginX;
	int cameraRow;
	int maxCameraRow;
	int minCameraRow;
	int tileHeight;
	int screenMarginY;
	public int cameraPixelX;
	public int cameraPixelY;

	boolean game_live = true;
	boolean visual = true;
	boolean game_stop;

	public int tilePixels = 16;
	int mapCols;
	int mapRows;
	byte[][] skin = new byte[gridRows][gridCols];
	int ti;
	int hide;
	final int fixedSize;

	public Position player;
	public GameState gameState;
	Action action;

	int cameraTargetCol;
	int cameraTargetRow;
	final int fixedLimit;
	int oldCol;

	String[][] lattice;
	int[][] itemTable2;
	int[][] itemStats;
	public int weaponIndex;
	public int level;
	public int experience;
	public int capacity;
	public int gold;

	int[][] equippedItems;
	int[][] activeItems;
	int[] hotkeys;
	int[][] itemCounts;
	int[][] storedItemCounts;
	int[] slotIds;
	int itemCount;
	int activeCount;
	int bagCount;
	int storedCount;
	int hotkeyCount;
	int slotCount;
	int selection;

	int maxScrollX;
	int maxScrollY;

	String[] groundNames;
	String[] headerNames;
	String[] roleNames;
	String[] fighterNames;
	int[] groundIds;
	int[] headerIds;
	int[] roleIds;
	int[] fighterIds;

	String[] acNames;
	String[] dfNames;
	String[] grNames;
	String[] sNames;
	String[] tNames;
	String[] vzNames;
	int[] acIds;
	int[] dfIds;
	int[] grIds;
	int[] sIds;
	int[] tIds;
	int[] vzIds;

	boolean buyOk;
	String buyOkMessage;
	String buyFailMessage;
	String[] buyMessageLines;
	int buyOption;

	/**
	 * Turns a string of '0' and '1' characters into rows of bytes.
	 */
	public byte[][] getConvertedByteArray(String s){
		byte[][] bytearray = (byte[][])null;
		try{
			// Rows are rowcol long and a last, shorter row takes the remainder, so 10 characters
			// with rowcol 4 give rows of 4, 4 and 2. Characters other than '0' and '1' leave the
			// byte at 0. After an exception the partly built array, or null, is returned.
			int i=s.length()/rowcol;
			int q=s.length()%rowcol;
			if(q != 0){
				bytearray = new byte[i+1][];
				for(int k=0; k<i; k++){
					bytearray[k] = new byte[rowcol];
				}
				bytearray[i] = new byte[q];
				for (int j = 0; j < i; j++) {
					for (int e = 0; e < rowcol; e++) {
						if(s.charAt(j*rowcol + e)==(char)48){
							bytearray[j][e] = (byte)0;
						}
						else if(s.charAt(j*rowcol + e)==(char)49){
							bytearray[j][e] = (byte)1;
						}
					}
				}
				for(int e=0; e<q; e++){
					if(s.charAt(i*rowcol + e)==(char)48){
						bytearray[i][e] = (byte)0;
					}
					else if(s.charAt(i*rowcol + e)==(char)49){
						bytearray[i][e] = (byte)1;
					}
				}
			}
			else{
				bytearray = new byte[i][rowcol];
				for (int j = 0; j < i; j++) {
					for (int e = 0; e < rowcol; e++) {
						if(s.charAt(j*rowcol + e)==(char)48){
							bytearray[j][e] = (byte)0;
						}
						else if(s.charAt(j*rowcol + e)==(char)49){
							bytearray[j][e] = (byte)1;
						}
					}
				}
			}
	
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedByteArray";
		}
		return bytearray;
	}
	
	/**
	 * The last chunk holds the remainder, so "abcdefghij" with len 4 gives "abcd","efgh","ij". An
	 * empty string gives a zero-length array.
	 */
	public String[] getConvertedStringArray(String s, int len){
		String[] stringarray = (String[])null;
		try{
			int i=0;
			int j=s.length()/len;
			int q=s.length()%len;
			if(q != 0){
				stringarray = new String[i+j + 1];
			}
			else {
				stringarray = new String[i+j];
			}
			for(int z=0; z<j; z++){
				stringarray[i + z] = s.substring(z*len, (z+1)*len);
			}
			if(q != 0){
				stringarray[i + j] = s.substring(j*len, s.length());
			}
			i += j;
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedStringArray_s";
		}
		return stringarray;
	}
	
	/**
	 * Each input string is split on its own, so no chunk spans two strings. The first pass sizes
	 * the result exactly; {"abcde","fg"} with len 2 gives "ab","cd","e","fg", and empty strings
	 * add nothing.
	 */
	public String[] getConvertedStringArray(String[] a, int len){
		String[] stringarray = (String[])null;
		try{
			int j=0;
			for(int i=0; i<a.length; i++){
				j += a[i].length()/len;
				if(a[i].length()%len != 0){
					j ++;
				}
			}
			stringarray = new String[j];
			int c = 0;
			for(int i=0; i<a.length; i++){
				int k=a[i].length()/len;
				for(int z=0; z<k; z++){
					stringarray[c + z] = a[i].substring(z*len, (z+1)*len);
				}
				c += k;
				if(a[i].length()%len != 0){
					stringarray[c] = a[i].substring(k*len, a[i].length());
					c ++;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			lastError = "getConvertedStringArray_sAry";
		}
		return stringarray;
	}
	
	public int getLocation(String[] s, String c){
		int i = -1;
		int length = s.length;
		for (int j = 0; j < length; j++) {
			if (s[j].equals(c)) {
				i = j;
				break;
			}
		}
		return i;
	}
	
	public int getLocation2(String[][] s, int x, String c){
		int i = -1;
		int length = s.length;
		for (int j = 0; j < length; j++) {
			if (s[j][x].equals(c)) {
				i = j;
				break;
			}
		}
		return i;
	}

	public void computeMaxScroll() {
		// A 176-pixel-wide screen gives (240 - 176) / 16 = 4. A screen larger than 240x320 gives a
		// negative or zero value.
		maxScrollX = (240 - screenWidth) / 16;
		maxScrollY = (320 - screenHeight) / 16;
	}
	
	public void resetCamera() {
		cameraRow = 0;
		cameraCol = 0;
		// The bounds must exist before updateCamera clamps to them, and the pixel offsets must
		// follow the final row and column.
		computeCameraBounds();
		updateCamera();
		updateCameraPixels();
	}
	
	/**
	 * Computes the range the camera may scroll over.
	 */
	public void computeCameraBounds() {
		// With 30 map columns of 16 pixels, a 240-pixel screen and tileWidth 16, the camera can
		// scroll (480 - 240) / 16 = 15 columns.
		maxCameraCol = (mapCols * tilePixels - screenWidth) / tileWidth;
		minCameraCol = 0;
		maxCameraRow = (mapRows * tilePixels - screenHeight) / tileHeight;
		minCameraRow = 0;
	}

	/**
	 * Scrolls the camera so the player stays inside the screen margins.
	 */
	public void updateCamera() {
		// The camera moves only when the player leaves the margin band, and only as far as needed,
		// clamped to the bound on the side it moves toward. The vertical check below shifts
		// player.y up by a further 50 pixels.
		if (player.x + screenMarginX > screenWidth + cameraCol * tileWidth) {
			cameraCol = Math.min(((player.x + screenMarginX - screenWidth) / tileWidth), maxCameraCol);
		} else if (player.x - screenMarginX < cameraCol * tileWidth) {
			cameraCol = Math.max(((player.x - screenMarginX) / tileWidth), minCameraCol);
		}
		if (player.y + screenMarginY > screenHeight + cameraRow * tileHeight) {
			cameraRow = Math.min(((player.y + screenMarginY - screenHeight) / tileHeight), maxCameraRow);
		} else if (player.y - 50 - screenMarginY < cameraRow * tileHeight) {
			cameraRow = Math.max(((player.y - 50 - screenMarginY) / tileHeight), minCameraRow);
		} 
	}
	
	/**
	 * Converts the camera's tile position to pixels.
	 */
	public void updateCameraPixels() {
		this.cameraPixelX = cameraCol * tileWidth;
		this.cameraPixelY = cameraRow * tileHeight;
	}
	
	/**
	 * Computes the camera tile the current message action should be shown at.
	 */
	public void updateCameraTarget() {
		// The action must be a MessageAction. Only the target fields change, never the camera
		// itself, and when the point is already visible the target still aligns it to the left and
		// top margins.
		MessageAction m = (MessageAction)action;
		if (m.x + screenMarginX > screenWidth + cameraCol * tileWidth) {
			cameraTargetCol = Math.min(((m.x + screenMarginX - screenWidth) / tileWidth), maxCameraCol);
		} else if (m.x - screenMarginX < cameraCol * tileWidth) {
			cameraTargetCol = Math.max(((m.x - screenMarginX) / tileWidth), minCameraCol);
		} else {
			cameraTargetCol = Math.max(((m.x - screenMarginX) / tileWidth), minCameraCol);
		}
		if (m.y + screenMarginY > screenHeight + cameraRow * tileHeight) {
			cameraTargetRow = Math.min(((m.y + screenMarginY - screenHeight) / tileHeight), maxCameraRow);
		} else if (m.y - 50 - screenMarginY < cameraRow * tileHeight) {
			cameraTargetRow = Math.max(((m.y - 50 - screenMarginY) / tileHeight), minCameraRow);
		} else {
			cameraTargetRow = Math.max(((m.y - 50 - screenMarginY) / tileHeight), minCameraRow);
		} 
	}

	public boolean rectsIntersect(int x1, int y1, int w1, int h1, int  x2, int y2, int w2, int h2) {
		// Touching edges count as intersecting because of >=.
		if (x1 + w1 >= x2 && y1 + h1 >= y2 && x2 + w2 >= x1 && y2 + h2 >= y1) {
			return true;
		}
		return false;
	}

	public  boolean pointInRect(int xp, int yp, int x, int y, int w, int h) {
		// Bounds are inclusive, so a point at x + w or y + h is inside.
		if (xp >= x && xp <= x + w && yp >= y && yp <= y + h) {
			return true;
		}
		return false;
	}
	
	public boolean isZero(int aX, int aY) {
		if (aX == 0 && aY == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads a resource list of (id, name) entries from the Other folder.
	 */
	public void loadNslFile(String nsl) {
		try {

			// The file holds an int count, then per entry an int id, an int byte length and that
			// many bytes, decoded with the platform's default charset. Name bytes are read from
			// the underlying stream between readInt calls, which stays in step because
			// DataInputStream adds no buffer of its own. A name matching no branch reads only the
			// count and stores nothing.
			InputStream as = (this.getClass()).getResourceAsStream(otherPath + nsl);
			DataInputStream das = new DataInputStream(as);
			int length = das.readInt();
			if (nsl.equals("Ground.nsl")) {
				groundNames = new String[length];
				groundIds = new int[length];
				for(int i=0; i<length; i++) {
					groundIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					groundNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Header.nsl")) {
				headerNames = new String[length];
				headerIds = new int[length];
				for(int i=0; i<length; i++) {
					headerIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					headerNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Role.nsl")) {
				roleNames = new String[length];
				roleIds = new int[length];
				for(int i=0; i<length; i++) {
					roleIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					roleNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("Fighter.nsl")) {
				fighterNames = new String[length];
				fighterIds = new int[length];
				for(int i=0; i<length; i++) {
					fighterIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					fighterNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("A_C.nsl")) {
				acNames = new String[length];
				acIds = new int[length];
				for(int i=0; i<length; i++) {
					acIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					acNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("D_F.nsl")) {
				dfNames = new String[length];
				dfIds = new int[length];
				for(int i=0; i<length; i++) {
					dfIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					dfNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("G_R.nsl")) {
				grNames = new String[length];
				grIds = new int[length];
				for(int i=0; i<length; i++) {
					grIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					grNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("S.nsl")) {
				sNames = new String[length];
				sIds = new int[length];
				for(int i=0; i<length; i++) {
					sIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					sNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("T.nsl")) {
				tNames = new String[length];
				tIds = new int[length];
				for(int i=0; i<length; i++) {
					tIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					tNames[i] = new String(imageByte);
				}
			} else if (nsl.equals("V_Z.nsl")) {
				vzNames = new String[length];
				vzIds = new int[length];
				for(int i=0; i<length; i++) {
					vzIds[i] = das.readInt();
					int len = das.readInt();
					byte[] imageByte = new byte[len];
					as.read(imageByte, 0, len);
					vzNames[i] = new String(imageByte);
				}
			}
			
			das.close();
			das = null;
			as = null;
		
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("readBinImageNameAndStart");
		}
	}
	
	/**
	 * Loads an image stored at the given offset of a packed resource.
	 */
	public Image loadImageAt(String name, long num) {
		Image im = null;
		byte[] imageByte = null;
		try {
			InputStream as = (this.getClass()).getResourceAsStream(name);
			DataInputStream das = new DataInputStream(as);
			// The packed resource holds, at byte offset num, an int length followed by that many
			// image bytes. Any read failure returns null, while a decode failure in createImage
			// below is outside the try and reaches the caller.
			as.skip(num);
			imageByte = new byte[das.readInt()];
			as.read(imageByte, 0, imageByte.length);
			das.close();
			das = null;
			as = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			System.gc();
			return null;
		}
		im = Image.createImage(imageByte, 0, imageByte.length);
		return im;
	}
	
	/**
	 * @return the value paired with the given name, or -1
	 */
	public int getValueByName(String[] s, String c, int[] values) {
		int i = -1;
		int length = s.length;
		for (int j = 0; j < length; j++) {
			if (s[j].equals(c)) {
				i = values[j];
				break;
			}
		}
		return i;
	}

	/**
	 * The loop runs until game_live is false and paints only while the canvas is shown. A
	 * non-empty title stays for 1500 ms, empty titles are skipped without a pause, and the frame
	 * delay also applies while hidden.
	 */
	public void run() {
		try {
			while (game_live) {
				if (visual) {
					repaint();
					serviceRepaints();
					if (screen == 0) {
						// keep a non-empty title on screen for a while before moving on
						if (!title_1.equals("")) {
							applyEffect(1500);
						}
						if (!title_2.equals("")) {
							setPhase(1);
						} else if (!title_3.equals("")) {
							setPhase(2);
						} else {
							setPhase(3);
						}
					} else if (screen == 1) {
						if (!title_2.equals("")) {
							applyEffect(1500);
						}
						if (!title_3.equals("")) {
							setPhase(2);
						} else {
							setPhase(3);
						}
					} else if (screen == 2) {
						if (!title_3.equals("")) {
							applyEffect(1500);
						}
						setPhase(3);
					}
				}
				applyEffect(frameDelay);
			}
		} catch (Exception e) {
			lastError = "run error!";
			System.out.println("run error!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sleeps the current thread for the given milliseconds.
	 */
	public void applyEffect(int time) {
		// An interrupt is caught and printed, so the sleep may end early.
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void hideNotify() {
		visual = false;
	}

	protected void showNotify() {
		visual = true;
	}
	
	/**
	 * Stores the outcome of a purchase and prepares its message lines.
	 * 
	 * @param ok
	 */
	public void onBuyResult(boolean ok) {
		// Each successful call with option 1 adds 2000 gold again. Any other option on success
		// reuses the previous buyOkMessage.
		try {
			buyOk = ok;
			if (buyOk) {
				if (buyOption == 0) {
					buyOkMessage = "成功购买，您可以复活";
				} else if (buyOption == 1) {
					buyOkMessage = "成功购买，金钱增加2000文";
					gold += 2000;
				}
				buyMessageLines = getConvertedStringArray(buyOkMessage, rowcol);
			} else {
				buyFailMessage = "未能成功购买，失败原因：1.非中国移动用户;2.电话卡已经过期;3.余额不足;4.网络故障；5.用户取消;6.发送短信权限被关闭;7.其它";
				buyMessageLines = getConvertedStringArray(buyFailMessage, rowcol);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastError = "setBuyResult";
		}
	}

	public int getCapacity() {
		// Level 10 gives 440.
		return 400 + level * 4;
	}
    
	/**
	 * The attack is 30 + 2 per level + the weapon's column 0 + the first flagged active item
	 * matching the weapon type + all type-3 items. The result is scaled by 4/5 above level 10 and
	 * 3/4 above 20, so level 15 with weapon 10 gives (30 + 30 + 10) * 4 / 5 = 56.
	 */
	public int getAttack() {
		int m = 0;
		if (weaponIndex >= 0) {
			m = itemTable2[weaponIndex][0];
		}
		int mv = 0;
		if (weaponIndex >= 0) {
			int type = itemTable2[weaponIndex][3];
			for (int i=0; i<activeCount; i++) {
				if (activeItems[i][1] == 0) {
					if ( itemStats[ activeItems[i][0] ][2] == type) {
						mv = itemStats[ activeItems[i][0] ][0];
						break;
					}
				}
			}
		}
		
		int mvv = 0;
		for (int i=0; i<activeCount; i++) {
			if ( itemStats[ activeItems[i][0] ][2] == 3) {
				mvv += itemStats[ activeItems[i][0] ][0];
			}
		}
		
		int num = 30 + level * 2 + m + mv + mvv;
		
		if (level <= 10) {
			return num;
		} else if (level <= 20) {
			return num * 4 / 5;
		} else {
			return num * 3 / 4;
		}
	}
	
	/**
	 * Only the first flagged type-2 item counts, while every type-3 item adds. Level 5 with an
	 * 8-point item gives 20 + 10 + 8 = 38.
	 */
	public int getDefense() {
		int m = 0;
		for (int i=0; i<activeCount; i++) {
			if (activeItems[i][1] == 0) {
				if ( itemStats[ activeItems[i][0] ][2] == 2) {
					m = itemStats[ activeItems[i][0] ][1];
					break;
				}
			}
		}
		
		int mv = 0;
		for (int i=0; i<activeCount; i++) {
			if ( itemStats[ activeItems[i][0] ][2] == 3) {
				mv += itemStats[ activeItems[i][0] ][1];
			}
		}
		
		return 20 + level * 2 + m + mv;
	}

	public int getCursorY() {
		return gameState.cursorY;
	}
	
	public int getLives() {
		return gameState.lives;
	}
	
	/**
	 * Clears items, level, experience and gold to their starting values.
	 */
	public void resetStats() {
		// -1 marks an empty slot and counts start at 0. All item arrays must already be allocated.
		slotCount = 0;
		hotkeyCount = 0;
		storedCount = 0;
		bagCount = 0;
		activeCount = 0;
		itemCount = 0;
		weaponIndex = -1;
		for (int i = 0; i < equippedItems.length; i++) {
			equippedItems[i][1] = -1;
			equippedItems[i][0] = -1;
		}
		for (int i = 0; i < activeItems.length; i++) {
			activeItems[i][1] = -1;
			activeItems[i][0] = -1;
		}
		for (int i = 0; i < hotkeys.length; i++) {
			hotkeys[i] = -1;
		}
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i][0] = -1;
			itemCounts[i][1] = 0;
		}
		for (int i = 0; i < storedItemCounts.length; i++) {
			storedItemCounts[i][0] = -1;
			storedItemCounts[i][1] = 0;
		}
		for (int i = 0; i < slotIds.length; i++) {
			slotIds[i] = -1;
		}
		level = 0;
		experience = 0;
		// This matches getCapacity at level 0, which is 400.
		capacity = 400 + level * 4;
		gold = 0;
	}
	
	/**
	 * @return a value from 0 to 30 derived from the experience
	 */
	public int getLevelForExperience() {
		// For example 100 gives 10, 300 gives 20, 450 gives 25 and 600 gives 30. Anything above
		// 600 is capped at 30.
		int value;
		if (experience <= 100) {
			value = experience / 10;
		} else if (experience <= 300) {
			value = 10 + (experience - 100) / 20;
		} else {
			if (experience > 600) {
				return 30;
			}
			value = 20 + (experience - 300) / 30;
		}
		return value;
	}
	
	public boolean hasWeaponTypeTwo() {
		if (weaponIndex != -1 && itemTable2[weaponIndex][3] == 2) {
			return true;
		}
		return false;
	}
	
	public boolean hasActiveItemThree() {
		for (int i = 0; i < activeCount; i++) {
			if (activeItems[i][0] == 3 && activeItems[i][1] == 0) {
				return true;
			}
		}
		return false;
	}

}
