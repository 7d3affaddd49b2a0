package game;

/**
 * The hero's owned gests, equipment, books, drugs, stones and other items. The state lives in
 * GameScreen's owned lists, which loadResources allocates, so the bag screens, the battle bar,
 * the shops and the save slots all read the same entries. Each list is filled from row 0, and
 * its count is the number of rows in use.
 */
public class Inventory {
	GameScreen game;

	public Inventory(GameScreen game) {
		this.game = game;
	}

	/**
	 * Gest rows are {gest, state}: 0 is the active gest, 1 can be chosen, and 2 waits until the
	 * level reaches the gest's grade.
	 */
	public boolean hasGest(int index) {
		return rowOf(game.questFlags, game.listLength2, index) >= 0;
	}

	public void addGest(int index) {
		game.questFlags[game.listLength2][0] = index;
		if (game.itemTable2[index][1] <= game.level) {
			game.questFlags[game.listLength2][1] = 1;
		} else {
			game.questFlags[game.listLength2][1] = 2;
		}
		game.listLength2++;
	}

	/**
	 * Equipment rows are {equip, state}: 0 is worn and 1 is carried.
	 */
	public boolean hasEquip(int index) {
		return rowOf(game.activeItems, game.activeCount, index) >= 0;
	}

	/**
	 * Type 3 always counts towards attack and defence, so it starts worn. Any other type starts
	 * carried until it is chosen on the equipment screen.
	 */
	public int equipValue(int index) {
		if (game.itemStats[index][2] == 3) {
			return 0;
		}
		return 1;
	}

	public void addEquip(int index, int value) {
		game.activeItems[game.activeCount][0] = index;
		game.activeItems[game.activeCount][1] = value;
		game.activeCount++;
	}

	public boolean hasBook(int index) {
		return holds(game.visibleIndices, game.armorIndex, index);
	}

	public void addBook(int index) {
		game.visibleIndices[game.armorIndex] = index;
		game.armorIndex++;
	}

	/**
	 * Drug rows are {drug, count}.
	 */
	public boolean hasDrug(int index) {
		return rowOf(game.skillEntries, game.skillCount, index) >= 0;
	}

	/**
	 * An owned drug gets amount more on its row; otherwise a new row holds amount of it.
	 */
	public void addDrug(boolean owned, int index, int amount) {
		if (owned) {
			game.skillEntries[rowOf(game.skillEntries, game.skillCount, index)][1] += amount;
		} else {
			game.skillEntries[game.skillCount][0] = index;
			game.skillEntries[game.skillCount][1] = amount;
			game.skillCount++;
		}
	}

	/**
	 * Stone rows are {stone, count}.
	 */
	public boolean hasStone(int index) {
		return rowOf(game.ranks, game.rankCount, index) >= 0;
	}

	public void addStone(boolean owned, int index, int amount) {
		if (owned) {
			game.ranks[rowOf(game.ranks, game.rankCount, index)][1] += amount;
		} else {
			game.ranks[game.rankCount][0] = index;
			game.ranks[game.rankCount][1] = amount;
			game.rankCount++;
		}
	}

	public boolean hasOtherProp(int index) {
		return holds(game.categoryIndices, game.amuletIndex, index);
	}

	public void addOtherProp(int index) {
		game.categoryIndices[game.amuletIndex] = index;
		game.amuletIndex++;
	}

	/**
	 * Uses one of the selected drug: HP rises by its blood value up to getCapacity, and rankBonus
	 * keeps the blood value for the notice. The last one takes its row out of the list, whose
	 * window of rows lines then starts again at the top.
	 */
	public void openItem(int rows) {
		int row = game.selectedItem;
		int blood = game.skillCosts[game.skillEntries[row][0]][1];
		game.capacity2 += blood;
		if (game.capacity2 > game.getCapacity()) {
			game.capacity2 = game.getCapacity();
		}
		game.rankBonus = blood;
		game.skillEntries[row][1]--;
		if (game.skillEntries[row][1] == 0) {
			removeRow(game.skillEntries, game.skillCount, row, 0);
			game.skillCount--;
			game.resetWindow(game.skillCount, rows);
		}
	}

	/**
	 * Sells the selected equipment at its price. A worn item other than type 3 is refused with
	 * the skipBack notice.
	 */
	public void clearSelection() {
		int row = game.selectedItem;
		int equip = game.activeItems[row][0];
		if (game.itemStats[equip][2] != 3 && game.activeItems[row][1] == 0) {
			game.skipBack = true;
		} else {
			int price = game.itemStats[equip][3];
			game.coins += price;
			game.backCounter = price;
			removeRow(game.activeItems, game.activeCount, row, -1);
			game.activeCount--;
			game.resetWindow(game.activeCount, 4);
		}
	}

	/**
	 * Sells one of the selected stone at its price. The last one takes its row out of the list.
	 */
	public void exitSelection() {
		int row = game.selectedItem;
		int price = game.amounts[game.ranks[row][0]];
		game.coins += price;
		game.backCounter = price;
		game.ranks[row][1]--;
		if (game.ranks[row][1] == 0) {
			removeRow(game.ranks, game.rankCount, row, 0);
			game.rankCount--;
			game.resetWindow(game.rankCount, 4);
		}
	}

	/**
	 * The row among the count rows in use whose column 0 holds index, or -1.
	 */
	private int rowOf(int[][] list, int count, int index) {
		for (int i = 0; i < count; i++) {
			if (list[i][0] == index) {
				return i;
			}
		}
		return -1;
	}

	private boolean holds(int[] list, int count, int index) {
		for (int i = 0; i < count; i++) {
			if (list[i] == index) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the rows after row up by one and marks the freed last row empty: -1 and then empty in
	 * column 1, as loadResources fills it.
	 */
	private void removeRow(int[][] list, int count, int row, int empty) {
		for (int i = row; i < count - 1; i++) {
			list[i][0] = list[i + 1][0];
			list[i][1] = list[i + 1][1];
		}
		list[count - 1][0] = -1;
		list[count - 1][1] = empty;
	}
}
