package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight of level 0 (Xiao against BanditA_Fight), played by keys from a new game. The two lost
 * fights end on the main menu, so the won one runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static GameScreen g;

	@BeforeClass
	public static void startWithMusicOnAndFast() {
		g = Host.speed(Host.toMainMenu(Host.start(), Host.FIRE), 20);
	}

	/** The bandit wanders: step towards it until it speaks. */
	static void seekTheBandit() {
		long end = System.currentTimeMillis() + 20000;
		while (g.subState != 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the bandit");
			}
			for (int i = 0; i < g.mapRoleCount; i++) {
				if ("Enemy".equals(g.mapRoles[i].roleName)) {
					int dx = g.mapRoles[i].x - g.player.x;
					int dy = g.mapRoles[i].y - g.player.y;
					if (Math.abs(dy) > Math.abs(dx)) {
						Host.hold(dy < 0 ? Host.UP : Host.DOWN, 100);
					} else {
						Host.hold(dx < 0 ? Host.LEFT : Host.RIGHT, 100);
					}
					break;
				}
			}
		}
	}

	/** New game from the main menu, the teacher's errand, the field, the bandit: the fight. */
	static void newGameToFight() {
		assertEquals(0, g.mainMenuIndex);
		Host.newGameToTeacher(g);
		Host.readUntil(g, "the errand given", () -> g.subState == 0);
		Host.holdUntil(Host.UP, "the gate", () -> g.currentMission.playMap.equals("Field"));
		Host.await("the field", () -> g.subState == 0);
		seekTheBandit();
		Host.readUntil(g, "the fight", () -> g.subState == 13);
		assertEquals("Xiao_Fight", g.activeUnit.name);
		assertEquals("BanditA_Fight", g.targetUnit.name);
		assertEquals(100, g.targetUnit.hp);
		assertEquals(400, g.hp);
		assertFalse("music paused", g.musicOn);
	}

	/** Opens command 0 attack, 1 gests, 2 equipment or 3 drugs from the command bar. */
	static void command(int index) {
		Host.await("the command bar", () -> g.fightSubState == 0 && g.bothButtonsDown() && g.targetUnit.phase == 50);
		while (g.selectedIndex != index) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.FIRE);
	}

	/**
	 * In the command bar of level 0's fight, makes the teacher's Plain Fist the active gest and
	 * goes back to the attack command. The bandit beats plain attacks; with the gest he loses.
	 */
	static void choosePlainFist(GameScreen game) {
		Host.await("the command bar", () -> game.fightSubState == 0 && game.bothButtonsDown());
		while (game.selectedIndex != 1) {
			Host.press(Host.RIGHT);
		}
		Host.press(Host.FIRE);
		Host.await("the gest list", () -> game.fightSubState == 2);
		// No gest is active yet, so no row is selected: down selects the first.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		Host.await("the command bar", () -> game.fightSubState == 0);
		while (game.selectedIndex != 0) {
			Host.press(Host.LEFT);
		}
	}

	/** One round: the hero's move, the bandit's blow back; ends on the bar, defeat or victory. */
	static void attack() {
		command(0);
		Host.awaitEquals("the hero's move", 1, () -> g.fightSubState);
		Host.await("the round", () -> g.fightSubState == 6 || g.fightSubState == 7
				|| g.fightSubState == 0 && g.bothButtonsDown());
	}

	static void loseFight() {
		// Plain attacks: 30 * (1000 - 50) / 1000 = 28 off the bandit; 140 * (1000 - 20) / 1000 =
		// 137 off Xiao.
		attack();
		assertEquals(72, g.targetUnit.hp);
		assertEquals(263, g.hp);
		attack();
		assertEquals(44, g.targetUnit.hp);
		assertEquals(126, g.hp);
		attack();
		assertEquals(6, g.fightSubState);
		assertEquals(0, g.hp);
		assertEquals(16, g.targetUnit.hp);
		assertEquals(0, g.cursorCol);
	}

	@Test
	public void a_lostFightGiveUpGoesToTheMainMenu() {
		newGameToFight();
		loseFight();
		Host.press(Host.SOFT_RIGHT);
		Host.await("main menu", () -> g.screenState == 6);
	}

	@Test
	public void b_smsReviveFailsAndGoesToTheMainMenu() {
		newGameToFight();
		int coins = g.coins;
		loseFight();
		Host.press(Host.FIRE);
		Host.await("sending", () -> g.cursorCol == 1);
		Host.await("the purchase's answer", () -> g.cursorCol == 2);
		assertFalse(g.buyOk);
		assertEquals(g.buyFailMessage, String.join("", g.buyMessageLines));
		assertEquals(coins, g.coins);
		assertEquals(0, g.hp);
		assertEquals(6, g.fightSubState);
		Host.press(Host.FIRE);
		Host.await("main menu", () -> g.screenState == 6);
	}

	@Test
	public void c_wonFightWithADrugAndTheGest() {
		// A fight pauses the music and only a won one turns it on again, so after the lost fights
		// above it is off: switch it on in the settings.
		if (!g.musicOn) {
			Host.settings(g, 0, 13);
			Host.press(Host.UP);
			Host.await("music on", () -> g.musicOn);
			Host.leaveSettings(g);
		}
		newGameToFight();
		attack();
		assertEquals(263, g.hp);
		// A Herb gives 50 HP.
		command(3);
		Host.awaitEquals("the drugs", 4, () -> g.fightSubState);
		assertEquals(3, g.ownedDrugs[0][1]);
		Host.press(Host.FIRE);
		Host.awaitEquals("HP", 313, () -> g.hp);
		Host.awaitEquals("herbs", 2, () -> g.ownedDrugs[0][1]);
		Host.press(Host.SOFT_RIGHT);
		Host.press(Host.SOFT_RIGHT);
		Host.awaitEquals("the command bar", 0, () -> g.fightSubState);
		// Plain Fist, the teacher's gest, adds 10 to the attack: 40 * 950 / 1000 = 38.
		choosePlainFist(g);
		Host.awaitEquals("the active gest", 0, () -> g.activeGest);
		attack();
		assertEquals(34, g.targetUnit.hp);
		assertEquals(176, g.hp);
		attack();
		assertEquals(7, g.fightSubState);
		assertEquals(176, g.hp);
		assertEquals(140, g.coins);
		assertEquals(30, g.experience);
		assertEquals(3, g.level);
		assertTrue(g.levelUpPending);
		Host.press(Host.FIRE);
		Host.await("the script after the fight", () -> g.subState != 13);
		Host.await("music back", () -> g.musicOn);
		Host.readUntil(g, "the tip after the fight", () -> g.subState == 0);
		assertTrue("beaten", g.data.flags[1]);
	}
}
