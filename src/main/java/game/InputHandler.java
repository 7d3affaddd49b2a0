package game;

import java.util.Calendar;
import javax.microedition.rms.RecordStore;

/**
 * The five save slots. Slot i is record i + 1 of the record store, and its bytes are kept in
 * recordTable[i], which loadResources sizes to recordSize. Slots are filled from 0 without gaps,
 * so savedSlotCount is both the number of saved slots and the first free one.
 *
 * A slot holds, in this order:
 * 0 to 3: month (1 to 12, so 0 marks an empty slot), day, hour and minute, which the save and
 * load screens draw; 4: sequenceIndex; 5 and 6: experience; 7 and 8: coins; 9 and 10: HP
 * (hp), each value in two base-128 bytes (writeShort). That is the 11 of recordSize.
 * Then one byte per value of the owned lists: the gests (2 per row), the equipment (2), the books
 * (1), the drugs (2), the stones (2) and the other items (1), which is the item-count part of
 * recordSize. The lists fill from row 0 and mark free rows -1, so their counts need no bytes.
 * The last 6 bytes hold the level's story variables, 7 to a byte, then its task states, 4 to a
 * byte in base 3.
 *
 * A loaded slot starts its level from the level's first scene with these variables and tasks.
 * The hero's level and active gest are not stored: select takes the level from the experience
 * and the active gest from the gest row in state 0.
 */
public class InputHandler {
	GameScreen game;

	public InputHandler(GameScreen game) {
		this.game = game;
	}

	/**
	 * Empties the slot list and puts both cursors on the first slot. init fills it from the
	 * record store.
	 */
	public void clearRecords() {
		game.savedSlotCount = 0;
		game.saveCursor = 0;
		game.loadCursor = 0;
	}

	/**
	 * Opens the record store, creating it on the first run, and reads every saved slot into
	 * recordTable.
	 */
	public void init() {
		try {
			game.recordStore = RecordStore.openRecordStore("record", true);
			game.savedSlotCount = game.recordStore.getNumRecords();
			for (int i = 0; i < game.savedSlotCount; i++) {
				game.recordStore.getRecord(i + 1, game.recordTable[i], 0);
			}
		} catch (Exception e) {
			game.lastError = "recordInit";
			e.printStackTrace();
		}
	}

	/**
	 * Writes the current game into the slot under saveCursor. The cursor reaches at most one
	 * past the last saved slot, where a new record is added.
	 */
	public void saveRecord() {
		try {
			byte[] record = game.recordTable[game.saveCursor];
			game.calendar = Calendar.getInstance();
			record[0] = (byte) (game.calendar.get(Calendar.MONTH) + 1);
			record[1] = (byte) game.calendar.get(Calendar.DAY_OF_MONTH);
			record[2] = (byte) game.calendar.get(Calendar.HOUR_OF_DAY);
			record[3] = (byte) game.calendar.get(Calendar.MINUTE);
			record[4] = (byte) game.sequenceIndex;
			game.writeShort(record, 5, game.experience);
			game.writeShort(record, 7, game.coins);
			game.writeShort(record, 9, game.hp);
			int n = 11;
			for (int i = 0; i < game.ownedGests.length; i++) {
				record[n++] = (byte) game.ownedGests[i][0];
				record[n++] = (byte) game.ownedGests[i][1];
			}
			for (int i = 0; i < game.ownedEquips.length; i++) {
				record[n++] = (byte) game.ownedEquips[i][0];
				record[n++] = (byte) game.ownedEquips[i][1];
			}
			for (int i = 0; i < game.ownedBooks.length; i++) {
				record[n++] = (byte) game.ownedBooks[i];
			}
			for (int i = 0; i < game.ownedDrugs.length; i++) {
				record[n++] = (byte) game.ownedDrugs[i][0];
				record[n++] = (byte) game.ownedDrugs[i][1];
			}
			for (int i = 0; i < game.ownedStones.length; i++) {
				record[n++] = (byte) game.ownedStones[i][0];
				record[n++] = (byte) game.ownedStones[i][1];
			}
			for (int i = 0; i < game.ownedOtherProps.length; i++) {
				record[n++] = (byte) game.ownedOtherProps[i];
			}
			for (int i = 0; i < 3; i++) {
				int flags = 0;
				for (int j = 6; j >= 0; j--) {
					int v = i * 7 + j;
					flags = flags * 2 + (v < game.data.flags.length && game.data.flags[v] ? 1 : 0);
				}
				record[n++] = (byte) flags;
			}
			for (int i = 0; i < 3; i++) {
				int states = 0;
				for (int j = 3; j >= 0; j--) {
					int t = i * 4 + j;
					states = states * 3 + (t < game.data.tasks.length ? game.data.tasks[t].status : 0);
				}
				record[n++] = (byte) states;
			}
			if (game.saveCursor < game.savedSlotCount) {
				game.recordStore.setRecord(game.saveCursor + 1, record, 0, game.recordSize);
			} else {
				game.recordStore.addRecord(record, 0, game.recordSize);
				game.savedSlotCount++;
			}
		} catch (Exception e) {
			game.lastError = "recordSave";
			e.printStackTrace();
		}
	}

	/**
	 * Starts loading the level saved in the slot under loadCursor. A level left from the play menu
	 * is closed first. needsSelect makes the scene loading call select once the level's first
	 * scene is built.
	 */
	public void loadRecord() {
		if (game.useAltMenu) {
			game.sceneHandler.resetMap();
			game.sceneHandler.finishMission();
			game.clearAction();
		}
		game.sequenceIndex = game.recordTable[game.loadCursor][4];
		game.needsSelect = true;
		game.setPhase(15);
	}

	/**
	 * Puts the values of a slot written by saveRecord back into the game.
	 */
	public void select(byte[] record) {
		game.experience = game.readShort(record, 5);
		game.coins = game.readShort(record, 7);
		game.hp = game.readShort(record, 9);
		int n = 11;
		for (int i = 0; i < game.ownedGests.length; i++) {
			game.ownedGests[i][0] = record[n++];
			game.ownedGests[i][1] = record[n++];
		}
		for (int i = 0; i < game.ownedEquips.length; i++) {
			game.ownedEquips[i][0] = record[n++];
			game.ownedEquips[i][1] = record[n++];
		}
		for (int i = 0; i < game.ownedBooks.length; i++) {
			game.ownedBooks[i] = record[n++];
		}
		for (int i = 0; i < game.ownedDrugs.length; i++) {
			game.ownedDrugs[i][0] = record[n++];
			game.ownedDrugs[i][1] = record[n++];
		}
		for (int i = 0; i < game.ownedStones.length; i++) {
			game.ownedStones[i][0] = record[n++];
			game.ownedStones[i][1] = record[n++];
		}
		for (int i = 0; i < game.ownedOtherProps.length; i++) {
			game.ownedOtherProps[i] = record[n++];
		}
		game.gestCount = count(game.ownedGests);
		game.equipCount = count(game.ownedEquips);
		game.bookCount = count(game.ownedBooks);
		game.drugCount = count(game.ownedDrugs);
		game.stoneCount = count(game.ownedStones);
		game.otherPropCount = count(game.ownedOtherProps);
		for (int v = 0; v < game.data.flags.length && v < 21; v++) {
			game.data.flags[v] = (record[n + v / 7] >> (v % 7) & 1) == 1;
		}
		for (int t = 0; t < game.data.tasks.length && t < 12; t++) {
			int states = record[n + 3 + t / 4];
			for (int j = 0; j < t % 4; j++) {
				states /= 3;
			}
			game.data.tasks[t].status = states % 3;
		}
		// The level only rises to the value its experience gives, and the chosen gest is the
		// only row in state 0.
		game.level = game.getLevelForExperience();
		game.activeGest = -1;
		for (int i = 0; i < game.gestCount; i++) {
			if (game.ownedGests[i][1] == 0) {
				game.activeGest = game.ownedGests[i][0];
			}
		}
	}

	/**
	 * The number of rows in use: rows fill from 0, and a free row holds -1 in column 0.
	 */
	private int count(int[][] list) {
		int rows = 0;
		while (rows < list.length && list[rows][0] != -1) {
			rows++;
		}
		return rows;
	}

	private int count(int[] list) {
		int rows = 0;
		while (rows < list.length && list[rows] != -1) {
			rows++;
		}
		return rows;
	}

	/**
	 * Closes the record store at exit.
	 */
	public void release() {
		try {
			game.recordStore.closeRecordStore();
		} catch (Exception e) {
			game.lastError = "recordRelease";
			e.printStackTrace();
		}
	}
}
