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
		return rowOf(game.ownedGests, game.gestCount, index) >= 0;
	}

	public void addGest(int index) {
		game.ownedGests[game.gestCount][0] = index;
		if (game.gestStats[index][1] <= game.level) {
			game.ownedGests[game.gestCount][1] = 1;
		} else {
			game.ownedGests[game.gestCount][1] = 2;
		}
		game.gestCount++;
	}

	/**
	 * Equipment rows are {equip, state}: 0 is worn and 1 is carried.
	 */
	public boolean hasEquip(int index) {
		return rowOf(game.ownedEquips, game.equipCount, index) >= 0;
	}

	/**
	 * Type 3 always counts towards attack and defence, so it starts worn. Any other type starts
	 * carried until it is chosen on the equipment screen.
	 */
	public int equipValue(int index) {
		if (game.equipStats[index][2] == 3) {
			return 0;
		}
		return 1;
	}

	public void addEquip(int index, int value) {
		game.ownedEquips[game.equipCount][0] = index;
		game.ownedEquips[game.equipCount][1] = value;
		game.equipCount++;
	}

	public boolean hasBook(int index) {
		return holds(game.ownedBooks, game.bookCount, index);
	}

	public void addBook(int index) {
		game.ownedBooks[game.bookCount] = index;
		game.bookCount++;
	}

	/**
	 * Drug rows are {drug, count}.
	 */
	public boolean hasDrug(int index) {
		return rowOf(game.ownedDrugs, game.drugCount, index) >= 0;
	}

	/**
	 * An owned drug gets amount more on its row; otherwise a new row holds amount of it.
	 */
	public void addDrug(boolean owned, int index, int amount) {
		if (owned) {
			game.ownedDrugs[rowOf(game.ownedDrugs, game.drugCount, index)][1] += amount;
		} else {
			game.ownedDrugs[game.drugCount][0] = index;
			game.ownedDrugs[game.drugCount][1] = amount;
			game.drugCount++;
		}
	}

	/**
	 * Stone rows are {stone, count}.
	 */
	public boolean hasStone(int index) {
		return rowOf(game.ownedStones, game.stoneCount, index) >= 0;
	}

	public void addStone(boolean owned, int index, int amount) {
		if (owned) {
			game.ownedStones[rowOf(game.ownedStones, game.stoneCount, index)][1] += amount;
		} else {
			game.ownedStones[game.stoneCount][0] = index;
			game.ownedStones[game.stoneCount][1] = amount;
			game.stoneCount++;
		}
	}

	public boolean hasOtherProp(int index) {
		return holds(game.ownedOtherProps, game.otherPropCount, index);
	}

	public void addOtherProp(int index) {
		game.ownedOtherProps[game.otherPropCount] = index;
		game.otherPropCount++;
	}

	/**
	 * Uses one of the selected drug: HP rises by its blood value up to getMaxHp, and healAmount
	 * keeps the blood value for the notice. The last one takes its row out of the list, whose
	 * window of rows lines then starts again at the top.
	 */
	public void useDrug(int rows) {
		int row = game.selectedItem;
		int blood = game.drugStats[game.ownedDrugs[row][0]][1];
		game.hp += blood;
		if (game.hp > game.getMaxHp()) {
			game.hp = game.getMaxHp();
		}
		game.healAmount = blood;
		game.ownedDrugs[row][1]--;
		if (game.ownedDrugs[row][1] == 0) {
			removeRow(game.ownedDrugs, game.drugCount, row, 0);
			game.drugCount--;
			game.resetWindow(game.drugCount, rows);
		}
	}

	/**
	 * Sells the selected equipment at its price. A worn item other than type 3 is refused with
	 * the sellRefused notice.
	 */
	public void sellEquip() {
		int row = game.selectedItem;
		int equip = game.ownedEquips[row][0];
		if (game.equipStats[equip][2] != 3 && game.ownedEquips[row][1] == 0) {
			game.sellRefused = true;
		} else {
			int price = game.equipStats[equip][3];
			game.coins += price;
			game.saleIncome = price;
			removeRow(game.ownedEquips, game.equipCount, row, -1);
			game.equipCount--;
			game.resetWindow(game.equipCount, 4);
		}
	}

	/**
	 * Sells one of the selected stone at its price. The last one takes its row out of the list.
	 */
	public void sellStone() {
		int row = game.selectedItem;
		int price = game.stonePrices[game.ownedStones[row][0]];
		game.coins += price;
		game.saleIncome = price;
		game.ownedStones[row][1]--;
		if (game.ownedStones[row][1] == 0) {
			removeRow(game.ownedStones, game.stoneCount, row, 0);
			game.stoneCount--;
			game.resetWindow(game.stoneCount, 4);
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
