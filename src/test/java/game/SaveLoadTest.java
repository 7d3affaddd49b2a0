package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 16: a game saved after level 0's gift and fight loads with the same hero values, story
 * variables and tasks in a new MIDlet instance on the same file record store.
 */
public class SaveLoadTest {
	/** Presses fire through text boxes and fights until no script runs. */
	static void playOn(GameScreen g) {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int sub = g.subState;
			if (sub == 2 || sub == 3 || sub == 12 || sub == 13 && (g.fightSubState == 0 || g.fightSubState == 7)) {
				Host.press(Host.FIRE);
			} else if (sub == 0 && g.currentScript == null) {
				Host.pause(300);
				if (g.subState == 0 && g.currentScript == null) {
					return;
				}
			} else {
				Host.pause(100);
			}
		}
		throw new AssertionError("the script did not end");
	}

	/** Holds a direction until the condition holds or a script starts. */
	static void walk(GameScreen g, int key, BooleanSupplier until) {
		Host.display().keyPressed(key);
		long end = System.currentTimeMillis() + 15000;
		while (!until.getAsBoolean() && g.subState == 0 && System.currentTimeMillis() < end) {
			Host.pause(20);
		}
		Host.display().keyReleased(key);
		Host.pause(150);
	}

	static String hero(GameScreen g) {
		return "level " + g.level + " experience " + g.experience + " coins " + g.coins + " hp " + g.hp
				+ " gest " + g.activeGest + " gests " + Arrays.deepToString(g.ownedGests)
				+ " equipment " + Arrays.deepToString(g.ownedEquips) + " books " + Arrays.toString(g.ownedBooks)
				+ " drugs " + Arrays.deepToString(g.ownedDrugs) + " stones " + Arrays.deepToString(g.ownedStones)
				+ " others " + Arrays.toString(g.ownedOtherProps) + " counts " + g.gestCount + "," + g.equipCount
				+ "," + g.bookCount + "," + g.drugCount + "," + g.stoneCount + "," + g.otherPropCount
				+ " variables " + Arrays.toString(g.data.flags) + " tasks " + g.data.tasks[0].status + ","
				+ g.data.tasks[1].status;
	}

	@Test
	public void aGameSavedAfterTheGiftAndFightLoadsInANewInstance() throws Exception {
		// The host keeps file record stores under user.home.
		System.setProperty("user.home", Files.createTempDirectory("store").toString());
		GameScreen g = Host.toMainMenu(Host.start("--rms", "file"));
		Host.choose(g, 4);
		Host.await("load screen", () -> g.screenState == 10);
		Host.press(Host.FIRE);
		Host.await("main menu after loading nothing", () -> g.screenState == 6);

		Host.choose(g, 0);
		Host.await("level 0", () -> g.screenState == 16 && g.subState == 12);
		playOn(g);
		walk(g, Host.UP, () -> g.player.y <= 156);
		Host.press(Host.FIRE);
		playOn(g);
		walk(g, Host.UP, () -> false);
		Host.await("the field", () -> g.subState != 1 && g.player != null && g.player.y > 300);
		playOn(g);
		// The bandit wanders round his spot; he starts the fight once he is near.
		walk(g, Host.UP, () -> g.player.y <= 180);
		Host.await("the bandit", () -> g.subState != 0);
		Host.press(Host.FIRE);
		Host.await("the fight", () -> g.subState == 13);
		FightTest.choosePlainFist(g);
		playOn(g);
		assertNotEquals(0, g.experience);
		Host.press(Host.SOFT_RIGHT);
		Host.await("system menu", () -> g.screenState == 7);
		Host.choose(g, 4);
		Host.await("save screen", () -> g.screenState == 9);
		Host.press(Host.FIRE);
		Host.await("system menu after saving", () -> g.screenState == 7);
		String saved = hero(g);
		Host.choose(g, 6);
		Host.await("exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet));

		GameScreen h = Host.toMainMenu(Host.start("--rms", "file"));
		assertEquals(1, h.savedSlotCount);
		Host.choose(h, 4);
		Host.await("load screen", () -> h.screenState == 10);
		Host.press(Host.FIRE);
		Host.await("the saved level", () -> h.screenState == 16 && h.subState != 1 && !h.needsSelect);
		assertEquals(saved, hero(h));
		assertEquals("", h.lastError);
	}
}
