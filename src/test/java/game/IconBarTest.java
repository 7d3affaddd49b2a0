package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The icon bar on level 0's map, after the teacher's first words (Plain Fist, an Iron Sword, 3
 * Herb) and his reminder (Swift Sword, locked until level 2). The tests run in name order on one
 * game: the gest is chosen before the fight with the bandit, the equipment and the drug after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IconBarTest {
	static GameScreen g;

	@BeforeClass
	public static void startAndTalkToTheTeacher() {
		g = Host.speed(Host.toMainMenu(Host.start()), 20);
		Host.newGameToTeacher(g);
		Host.readUntil(g, "the teacher's gifts", () -> g.subState == 0 && g.gestCount == 1);
		Host.pause(300);
		Host.press(Host.FIRE);
		Host.readUntil(g, "the teacher's reminder", () -> g.subState == 0 && g.gestCount == 2);
	}

	/** Opens icon icon of the bar from the map: 0 status, 1 tasks, 2 gests, 3 equipment, 4 bag. */
	static void open(int icon) {
		Host.press(Host.SOFT_LEFT);
		Host.await("the icon bar", () -> g.subState == 20 && g.actionState == 0);
		while (g.highlightIndex != icon) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.FIRE);
	}

	static void close() {
		Host.press(Host.SOFT_RIGHT);
		Host.await("the icon bar", () -> g.actionState == 0);
		Host.press(Host.SOFT_RIGHT);
		Host.await("the map", () -> g.subState == 0);
	}

	static void select(int row) {
		while (g.selectedItem < row) {
			Host.press(Host.DOWN);
		}
		while (g.selectedItem > row) {
			Host.press(Host.UP);
		}
	}

	static java.awt.image.BufferedImage screen() {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		java.awt.Image image = ((J2SEMutableImage) display.getDisplayImage()).getImage();
		java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(image.getWidth(null),
				image.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image, 0, 0, null);
		return copy;
	}

	static int pixel(int x, int y) {
		return screen().getRGB(x, y) & 0xffffff;
	}

	/** The top and right end of the text on the first row of the bag's list, left of its numbers. */
	static int[] firstRowLabel() {
		java.awt.image.BufferedImage image = screen();
		int top = -1, right = -1;
		for (int y = g.tabListTop + g.fontHeight + 3; y >= g.tabListTop; y--) {
			for (int x = g.panelX + 30; x < g.panelX + g.panelWidth - 60; x++) {
				if ((image.getRGB(x, y) & 0xffffff) != g.rowColor) {
					top = y;
					right = Math.max(right, x);
				}
			}
		}
		return new int[] { top, right };
	}

	/** The bandit in the field, beaten by plain attacks; back on the field's map. */
	static void fightTheBandit() {
		Host.holdUntil(Host.LEFT, "the path's side", () -> g.player.x <= 136);
		Host.holdUntil(Host.UP, "the yard's north end", () -> g.player.y <= 12);
		Host.holdUntil(Host.RIGHT, "the gate", () -> g.player == null || g.player.x >= 160);
		if (!g.currentMission.playMap.equals("Field")) {
			Host.holdUntil(Host.UP, "the field", () -> g.currentMission.playMap.equals("Field"));
		}
		Host.await("the field", () -> g.subState == 0);
		Host.holdUntil(Host.UP, "the bandit", () -> g.subState == 2);
		Host.readUntil(g, "the fight", () -> g.subState == 13);
		while (g.fightSubState != 7) {
			Host.await("the command bar", () -> g.fightSubState == 7
					|| g.fightSubState == 0 && g.bothButtonsDown() && g.targetUnit.phase == 50);
			if (g.fightSubState == 0) {
				Host.press(Host.FIRE);
				Host.await("the round", () -> g.fightSubState == 7 || g.fightSubState == 0 && g.bothButtonsDown());
			}
		}
		Host.press(Host.FIRE);
		Host.await("the script after the fight", () -> g.subState != 13);
		Host.readUntil(g, "the field", () -> g.subState == 0);
	}

	@Test
	public void a_choosesAGest() {
		open(2);
		Host.awaitEquals("the gests", 2, () -> g.actionState);
		// The fourth row and the description box are painted where the list places them.
		Host.awaitEquals("the fourth row", g.rowColor, () -> pixel(g.panelX + 12, g.listTop + 3 * (g.fontHeight + 5) + 1));
		Host.awaitEquals("the description box", g.rowColor, () -> pixel(g.panelX + 12, g.detailTop + 1));
		// Swift Sword waits for level 2: fire shows the notice and changes nothing.
		select(1);
		assertEquals(2, g.ownedGests[1][1]);
		Host.press(Host.FIRE);
		Host.await("the notice", () -> g.hasDetail);
		assertEquals(-1, g.activeGest);
		Host.press(Host.FIRE);
		Host.await("the notice to close", () -> !g.hasDetail);
		// Plain Fist is learned: fire makes it the active gest, and its attack 10 counts.
		int attack = g.getAttack();
		select(0);
		Host.press(Host.FIRE);
		Host.awaitEquals("Plain Fist active", 0, () -> g.ownedGests[0][1]);
		Host.awaitEquals("the active gest", 0, () -> g.activeGest);
		Host.awaitEquals("the attack", attack + 10, () -> g.getAttack());
		close();
	}

	@Test
	public void b_wearsEquipment() {
		fightTheBandit();
		// Level 3 unlocked Swift Sword, whose weapon type is the Iron Sword's.
		assertEquals(3, g.level);
		open(2);
		select(1);
		Host.press(Host.FIRE);
		Host.awaitEquals("the active gest", 1, () -> g.activeGest);
		Host.awaitEquals("Plain Fist learned", 1, () -> g.ownedGests[0][1]);
		Host.press(Host.SOFT_RIGHT);
		Host.await("the icon bar", () -> g.actionState == 0);
		int attack = g.getAttack();
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.awaitEquals("the equipment", 3, () -> g.actionState);
		select(0);
		assertEquals(1, g.ownedEquips[0][1]);
		Host.press(Host.FIRE);
		Host.awaitEquals("the sword worn", 0, () -> g.ownedEquips[0][1]);
		Host.awaitEquals("the attack", attack + 6, () -> g.getAttack());
		close();
	}

	@Test
	public void c_usesADrugFromTheBag() {
		open(4);
		while (g.activeTab != 1) {
			Host.press(Host.RIGHT);
		}
		select(0);
		int hp = g.hp;
		int herbs = g.ownedDrugs[0][1];
		assertTrue("the fight took HP", hp < g.getMaxHp());
		// A Herb gives 50 HP, up to the maximum.
		int healed = Math.min(hp + 50, g.getMaxHp());
		Host.press(Host.FIRE);
		Host.awaitEquals("HP", healed, () -> g.hp);
		Host.awaitEquals("herbs", herbs - 1, () -> g.ownedDrugs[0][1]);
		// The next key only takes the notice away.
		Host.press(Host.FIRE);
		Host.awaitEquals("the notice to close", 0, () -> g.healAmount);
		assertEquals(healed, g.hp);
		assertEquals(herbs - 1, g.ownedDrugs[0][1]);
		close();
	}

	@Test
	public void d_linesUpTheStonesWithTheDrugs() {
		open(4);
		while (g.activeTab != 1) {
			Host.press(Host.RIGHT);
		}
		Host.await("the Herb's row", () -> pixel(g.panelX + 12, g.tabListTop + 1) == g.rowColor && firstRowLabel()[0] >= 0);
		int[] herb = firstRowLabel();
		// The Jade Stone's row on the next tab stands where the Herb's stood, beside the cursor.
		Host.press(Host.RIGHT);
		Host.await("the Jade Stone's row", () -> firstRowLabel()[1] > herb[1]);
		assertEquals(herb[0], firstRowLabel()[0]);
		close();
	}
}
