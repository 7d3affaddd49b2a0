package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import xiao.action.Tile;

/**
 * A new game from the main menu runs the 27 levels in order, keeps the hero between them, ends
 * on the ending screen and starts again from level 0 with the hero reset.
 */
public class LevelsTest {
	@Test
	public void newGameRunsEveryLevelToTheEndingAndStartsAgain() {
		GameScreen g = Host.speed(Host.toMainMenu(Host.start()), 20);
		ScriptTest.g = g;
		Host.press(Host.FIRE);

		// Level 0: the teacher's errand, the bandit, back to the teacher, who ends the level.
		ScriptTest.fireWhile(() -> !onMap(g));
		Host.holdUntil(Host.UP, "the teacher", () -> g.player.y <= 150);
		Host.press(Host.FIRE);
		ScriptTest.fireWhile(() -> !onMap(g));
		Host.holdUntil(Host.UP, "the gate", () -> g.subState != 0);
		ScriptTest.fireWhile(() -> !onMap(g));
		ScriptTest.meet("Enemy");
		ScriptTest.fireWhile(() -> g.subState != 13);
		FightTest.choosePlainFist(g);
		ScriptTest.fireWhile(() -> !onMap(g));
		ScriptTest.toPath();
		Host.holdUntil(Host.DOWN, "the south gate", () -> g.subState != 0);
		ScriptTest.fireWhile(() -> !onMap(g));
		Host.holdUntil(Host.DOWN, "the teacher", () -> g.player.y >= 90);
		Host.press(Host.FIRE);
		ScriptTest.fireWhile(() -> g.subState != 12);
		int[] hero = hero(g);
		assertTrue("level 0 changed the hero", hero[0] > 0 && hero[2] > 0 && hero[3] < 400 + 4 * hero[0] && hero[4] == 2);
		ScriptTest.fireWhile(() -> g.sequenceIndex == 0);

		for (int level = 1; level < g.levelNames.length; level++) {
			final int index = level;
			Host.await("level " + level, () -> g.screenState == 16 && g.subState == 3 && g.sequenceIndex == index);
			String text = level == g.levelNames.length - 1 ? "The end." : "Chapter " + level + ".";
			assertTrue(text, ((Tile) g.currentAction).entries[0].startsWith(text));
			if (level == 1) {
				assertEquals("the hero is kept", Arrays.toString(hero), Arrays.toString(hero(g)));
			}
			// The loading screen can come and go between two looks, so the level ends when its index moves on.
			ScriptTest.fireWhile(() -> g.sequenceIndex == index);
		}

		Host.awaitEquals("the ending", 17, () -> g.screenState);
		Host.press(Host.FIRE);
		Host.awaitEquals("the main menu", 6, () -> g.screenState);
		Host.press(Host.FIRE);
		Host.await("level 0 again", () -> g.screenState == 16 && g.subState == 12);
		assertEquals(0, g.sequenceIndex);
		assertEquals("the hero is reset", "[0, 0, 0, 400, 0, 0, 0, 0, 0, 0, -1]", Arrays.toString(hero(g)));
		assertEquals("", g.lastError);
	}

	static boolean onMap(GameScreen g) {
		return g.screenState == 16 && g.subState == 0 && g.player != null && g.currentScript == null;
	}

	/** Level, experience, money, HP, the six bag counts and the active gest. */
	static int[] hero(GameScreen g) {
		return new int[] { g.level, g.experience, g.coins, g.hp, g.gestCount, g.equipCount, g.bookCount,
				g.drugCount, g.stoneCount, g.otherPropCount, g.activeGest };
	}
}
