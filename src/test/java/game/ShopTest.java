package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Forger of level 0 (the Smith), with the 100 coins and the Iron Sword the teacher gives. The
 * tests run in name order on one game: buy, be refused, sell what was bought.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static GameScreen g;

	@BeforeClass
	public static void startAndWalkToTheSmith() {
		g = Host.toMainMenu(Host.start());
		Host.newGameToTeacher(g);
		Host.readUntil(g, "the teacher's gifts", () -> g.subState == 0 && g.coins == 100);
		Host.holdUntil(Host.DOWN, "the smithy's row", () -> g.player.y >= 200);
		Host.holdUntil(Host.LEFT, "the smith", () -> g.player.x <= 100);
	}

	/** Talks to the smith and takes row row of the Forger's menu. */
	static void forger(int row) {
		Host.press(Host.FIRE);
		Host.readUntil(g, "the Forger's menu", () -> g.subState == 16);
		assertEquals(3, g.menuCount);
		while (g.menuIndex != row) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
	}

	static void select(int row) {
		while (g.selectedItem < row) {
			Host.press(Host.DOWN);
		}
		while (g.selectedItem > row) {
			Host.press(Host.UP);
		}
	}

	@Test
	public void a_buysOne() {
		forger(0);
		Host.awaitEquals("the Forger's goods", 21, () -> g.subState);
		// ForgerEquip row 1: the Cloth Armour, 40 coins.
		select(1);
		Host.press(Host.FIRE);
		Host.awaitEquals("the money", 60, () -> g.coins);
		Host.awaitEquals("the price shown", 40, () -> g.costDelta);
		Host.await("the armour in the bag", () -> g.inventory.hasEquip(1));
		// The next key only takes the notice away.
		Host.press(Host.FIRE);
		Host.awaitEquals("the notice to close", 0, () -> g.costDelta);
		assertEquals(60, g.coins);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitEquals("the map", 0, () -> g.subState);
	}

	@Test
	public void b_isRefusedForWantOfMoneyOrRoom() {
		forger(0);
		// The Jade Charm costs 80.
		select(2);
		Host.press(Host.FIRE);
		Host.await("too little money", () -> g.insufficientGold);
		assertFalse(g.alreadyOwned);
		assertEquals(60, g.coins);
		assertFalse(g.inventory.hasEquip(2));
		Host.press(Host.FIRE);
		// The Iron Sword (50) is in the bag already.
		select(0);
		Host.press(Host.FIRE);
		Host.await("already owned", () -> g.alreadyOwned);
		assertFalse(g.insufficientGold);
		assertEquals(60, g.coins);
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitEquals("the map", 0, () -> g.subState);
	}

	@Test
	public void c_sellsOne() {
		forger(1);
		Host.awaitEquals("the hero's equipment", 22, () -> g.subState);
		// The hero's equipment: the Iron Sword, then the Cloth Armour.
		assertEquals(2, g.equipCount);
		select(1);
		Host.press(Host.FIRE);
		Host.awaitEquals("the money", 100, () -> g.coins);
		Host.awaitEquals("the price shown", 40, () -> g.saleIncome);
		Host.await("the armour sold", () -> !g.inventory.hasEquip(1));
		Host.awaitEquals("the equipment count", 1, () -> g.equipCount);
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitEquals("the map", 0, () -> g.subState);
	}
}
