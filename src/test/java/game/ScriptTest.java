package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import xiao.action.FlagAction;
import xiao.action.SelectAction;
import xiao.action.TalkAction;
import xiao.ai.Position;

/**
 * Plays level 0 (Other/Mission/0_Teacher.txt) by keys and checks what each of its script actions
 * and conditions does in the running game.
 */
public class ScriptTest {
	static GameScreen g;

	@Test
	public void levelZeroRunsEveryActionAndCondition() {
		g = Host.speed(Host.toMainMenu(Host.start()), 20);
		Host.press(Host.FIRE);

		// The opening (Initial) script: ia, fs on a black page, slp, ria, ms, tk, ms, tip.
		Host.await("the black page", () -> g.screenState == 16 && g.subState == 12);
		Host.await("a black page", () -> page(0x000000));
		int startRow = g.cameraRow;
		int lastLine = g.lastVisibleRow;
		Host.press(Host.FIRE);
		Host.awaitEquals("fire pages on", lastLine + 1, () -> g.lastVisibleRow);
		int pages = ((FlagAction) g.currentAction).items.length;
		while (g.lastVisibleRow < pages - 1) {
			Host.press(Host.FIRE);
		}
		long pauseStart = System.currentTimeMillis();
		Host.press(Host.FIRE);
		Host.await("the pause to end", () -> g.subState != 7);
		assertTrue("slp pauses", System.currentTimeMillis() - pauseStart >= 300);
		Host.await("the teacher's call", () -> g.subState == 2);
		assertEquals(1, count("Teacher"));
		assertTrue("the camera panned up to the teacher", g.cameraRow < startRow);
		TalkAction call = (TalkAction) g.currentAction;
		assertEquals("Teacher", call.speaker);
		assertTrue("the speaker's face", g.data.headerImages[g.getLocation(g.data.names, "Teacher")] != null);
		assertEquals("no word in ( ) here", 0, redInDialog());
		int rowAtTeacher = g.cameraRow;
		Host.press(Host.FIRE);
		Host.await("the tip", () -> g.subState == 3);
		assertTrue("the camera panned back to the hero", g.cameraRow > rowAtTeacher);
		fireWhile(() -> g.subState == 3);
		awaitMap();

		// wc with bc talked=0: aw walks the hero back from the gate and turns him, then a tip.
		Host.holdUntil(Host.UP, "the gate", () -> g.subState != 0);
		Host.await("the tip at the gate", () -> g.subState == 3);
		// aw stops on the hero's step grid, within one step of the point.
		assertTrue("aw", Math.abs(g.player.x - 160) < g.player.speed && Math.abs(g.player.y - 44) < g.player.speed);
		assertEquals(1, g.player.dir);
		fireWhile(() -> g.subState == 3);
		awaitMap();

		// kc + rc Teacher + bc talked=0: talk, mv, task, res, res, mi, tip.
		Host.holdUntil(Host.DOWN, "the teacher", () -> g.player.y >= 90);
		Host.press(Host.FIRE);
		Host.await("the teacher's talk", () -> g.subState == 2);
		assertTrue(((TalkAction) g.currentAction).lines[0].startsWith("A bandit"));
		Host.await("words in ( ) are red", () -> redInDialog() > 0);
		int first = g.firstVisibleRow;
		Host.press(Host.DOWN);
		Host.awaitEquals("down scrolls", first + 1, () -> g.firstVisibleRow);
		Host.press(Host.UP);
		Host.awaitEquals("up scrolls back", first, () -> g.firstVisibleRow);
		fireWhile(() -> g.subState == 2);
		Host.await("the gift tip", () -> g.subState == 3);
		assertTrue("mv talked=1", g.data.flags[variable("talked")]);
		assertEquals("task 0 shown", 1, g.data.tasks[0].status);
		assertEquals(g.getLocation(g.gestNames, "Plain Fist"), g.ownedGests[0][0]);
		assertEquals(1, g.gestCount);
		assertEquals(g.getLocation(g.drugNames, "Herb"), g.ownedDrugs[0][0]);
		assertEquals(3, g.ownedDrugs[0][1]);
		assertEquals(100, g.coins);
		fireWhile(() -> g.subState == 3);
		awaitMap();

		// The task log (play menu, second icon) lists task 0 in white.
		Host.press(Host.SOFT_LEFT);
		Host.press(Host.RIGHT);
		Host.press(Host.FIRE);
		Host.awaitEquals("the task log", 7, () -> g.actionState);
		Host.await("the task's row", () -> most(g.panelX + 10, g.panelY + 30, g.panelX + g.panelWidth - 10,
				g.panelY + 30 + g.fontHeight + 4, 0xffffff) > 0);
		Host.press(Host.FIRE);
		Host.press(Host.SOFT_RIGHT);
		awaitMap();

		// The variable now picks the next Teacher event.
		Host.press(Host.FIRE);
		Host.await("the teacher's reminder", () -> g.subState == 2);
		assertTrue(((TalkAction) g.currentAction).lines[0].startsWith("The bandit"));
		fireWhile(() -> g.subState == 2);
		awaitMap();

		// select opens the Forger's and the Store's menus; the third row leaves.
		Host.holdUntil(Host.DOWN, "the smith's row", () -> g.player.y >= 190);
		Host.holdUntil(Host.LEFT, "the smith", () -> g.player.x <= 100);
		Host.press(Host.FIRE);
		fireWhile(() -> g.subState == 2);
		Host.awaitEquals("the Forger's menu", 16, () -> g.subState);
		assertEquals(3, g.menuCount);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		awaitMap();
		Host.holdUntil(Host.RIGHT, "the clerk", () -> g.player.x >= 220);
		Host.press(Host.FIRE);
		fireWhile(() -> g.subState == 2);
		Host.awaitEquals("the Store's menu", 16, () -> g.subState);
		assertEquals("Store", ((SelectAction) g.currentAction).shopType);
		Host.press(Host.DOWN);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		awaitMap();

		// wc with no condition: aw to the gate, then switch to the Field, whose Initial places the hero.
		toPath();
		Host.holdUntil(Host.UP, "the gate", () -> g.subState != 0);
		Host.await("the field", () -> g.screenState == 16 && g.subState == 0 && g.currentMission != null
				&& "Field".equals(g.currentMission.playMap));
		awaitMap();
		assertEquals(160, g.player.x);
		assertEquals(370, g.player.y);

		// ric: the bandit talks (red word), fight, rid, mv, task, task, tip.
		meet("Enemy");
		Host.await("the bandit's talk", () -> g.subState == 2);
		Host.await("words in ( ) are red", () -> redInDialog() > 0);
		Host.press(Host.FIRE);
		Host.awaitEquals("fight", 13, () -> g.subState);
		FightTest.choosePlainFist(g);
		fireWhile(() -> g.subState == 13);
		Host.await("the tip after the fight", () -> g.subState == 3);
		assertEquals("rid", 0, count("Enemy"));
		assertTrue("mv beaten=1", g.data.flags[variable("beaten")]);
		assertEquals(2, g.data.tasks[0].status);
		assertEquals(1, g.data.tasks[1].status);
		fireWhile(() -> g.subState == 3);
		awaitMap();

		// lc: the sign by the pond takes 10 coins (mi Sub) once.
		int coins = g.coins;
		Host.holdUntil(Host.DOWN, "the sign's row", () -> g.player.y >= 250);
		Host.holdUntil(Host.LEFT, "the sign", () -> g.subState != 0);
		fireWhile(() -> g.subState == 3);
		awaitMap();
		assertEquals(coins - 10, g.coins);
		assertTrue("mv sawSign=1", g.data.flags[variable("sawSign")]);

		// Back to the Yard: its Initial for lastScene=Field swaps the hero (id, ia) and adds the teacher.
		toPath();
		Host.holdUntil(Host.DOWN, "the south gate", () -> g.subState != 0);
		Host.await("the yard", () -> g.screenState == 16 && g.subState == 0 && g.currentMission != null
				&& "Yard".equals(g.currentMission.playMap));
		awaitMap();
		assertEquals(48, g.player.y);
		assertEquals(1, count("Xiao"));
		assertEquals(1, count("Teacher"));

		// bc beaten=1 picks the last Teacher event: task, five res kinds, tip, fs on white, finish.
		Host.holdUntil(Host.DOWN, "the teacher", () -> g.player.y >= 90);
		Host.press(Host.FIRE);
		Host.await("the teacher's praise", () -> g.subState == 2);
		assertTrue(((TalkAction) g.currentAction).lines[0].startsWith("Well done"));
		fireWhile(() -> g.subState != 12);
		Host.await("a white page", () -> page(0xe1e1e1));
		assertEquals(2, g.data.tasks[1].status);
		assertEquals(2, g.gestCount);
		assertEquals(g.getLocation(g.gestNames, "Swift Sword"), g.ownedGests[1][0]);
		assertEquals(1, g.equipCount);
		assertEquals(g.getLocation(g.equipNames, "Iron Sword"), g.ownedEquips[0][0]);
		assertEquals(1, g.bookCount);
		assertEquals(g.getLocation(g.bookNames, "Fist Manual"), g.ownedBooks[0]);
		assertEquals(1, g.stoneCount);
		assertEquals(g.getLocation(g.stoneNames, "Jade Stone"), g.ownedStones[0][0]);
		assertEquals(2, g.ownedStones[0][1]);
		assertEquals(1, g.otherPropCount);
		assertEquals(g.getLocation(g.otherPropNames, "Letter"), g.ownedOtherProps[0]);
		fireWhile(() -> g.subState == 12);
		Host.await("the next level", () -> g.sequenceIndex == 1);
		assertEquals("", g.lastError);
	}

	/**
	 * Presses fire while the condition holds, but only while a text, menu or fight screen takes
	 * the key: on the map, fire would start a talk.
	 */
	static void fireWhile(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still at subState " + g.subState);
			}
			int sub = g.subState;
			if (g.screenState == 16 && (sub == 2 || sub == 3 || sub == 12 || sub == 13 || sub == 16)) {
				Host.press(Host.FIRE);
			} else {
				Host.pause(50);
			}
		}
	}

	/** Walks the hero toward the role, a short step at a time, until a script starts. */
	static void meet(String role) {
		long end = System.currentTimeMillis() + 20000;
		while (g.subState == 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("never met " + role);
			}
			Position position = g.mapRoles[0];
			for (int i = 0; i < g.mapRoleCount; i++) {
				if (role.equals(g.mapRoles[i].roleName)) {
					position = g.mapRoles[i];
				}
			}
			int dx = position.x - g.player.x;
			int dy = position.y - g.player.y;
			int key = Math.abs(dy) > 24 ? (dy < 0 ? Host.UP : Host.DOWN) : (dx < 0 ? Host.LEFT : Host.RIGHT);
			Host.display().keyPressed(key);
			Host.pause(100);
			Host.display().keyReleased(key);
		}
	}

	/** Walks the hero sideways onto the x = 160 path that the gates lie on. */
	static void toPath() {
		if (g.player.x < 150) {
			Host.holdUntil(Host.RIGHT, "the path", () -> g.player.x >= 150);
		} else if (g.player.x > 170) {
			Host.holdUntil(Host.LEFT, "the path", () -> g.player.x <= 170);
		}
	}

	/** Waits until the hero stands on the map with no script running or waiting to start. */
	static void awaitMap() {
		Host.await("the map", () -> g.screenState == 16 && g.subState == 0 && g.player != null
				&& g.currentScript == null);
		Host.pause(200);
	}

	static int count(String role) {
		int n = 0;
		for (int i = 0; i < g.mapRoleCount; i++) {
			if (role.equals(g.mapRoles[i].roleName)) {
				n++;
			}
		}
		return n;
	}

	static int variable(String name) {
		return g.getLocation(g.data.variables, name);
	}

	/**
	 * The most pixels of that colour in the rectangle over a few frames (a frame can be caught
	 * half painted).
	 */
	static int most(int x0, int y0, int x1, int y1, int rgb) {
		int most = 0;
		for (int frame = 0; frame < 8; frame++) {
			Host.pause(60);
			J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
			java.awt.Image image = ((J2SEMutableImage) display.getDisplayImage()).getImage();
			BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(image, 0, 0, null);
			int n = 0;
			for (int y = y0; y < y1; y++) {
				for (int x = x0; x < x1; x++) {
					if ((copy.getRGB(x, y) & 0xffffff) == rgb) {
						n++;
					}
				}
			}
			most = Math.max(most, n);
		}
		return most;
	}

	static boolean page(int rgb) {
		return most(0, 0, 2, 2, rgb) == 4;
	}

	static int redInDialog() {
		return most(0, g.listTop2, g.screenWidth, g.screenHeight, 0xff0000);
	}
}
