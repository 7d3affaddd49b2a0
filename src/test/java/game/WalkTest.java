package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import xiao.ai.Position;

/**
 * Walks the hero of level 0 (Other/Mission/0_Teacher.txt) by held keys on the Yard map
 * (Other/M/Yard.m, 320x480, no dead tiles) and the Field map (Field.m, 320x400, a pond of dead
 * tile 2 in rows 2..6 and columns 13..18). Every barrier of these maps has one wall, the bottom 8 pixels of its image
 * (Other/B/barriers.b): the Yard's Tree at (16, 96) walls x 16..40, y 88..96. The hero starts at
 * (160, 240) and steps 6 pixels a frame.
 */
public class WalkTest {
	static GameScreen g;

	@Test
	public void theHeroWalksWhileAKeyIsHeldAndStopsAtBarriersEdgesAndDeadTiles() {
		// Game speed 40 ms a frame instead of 100.
		g = Host.speed(Host.toMainMenu(Host.start()), 40);
		Host.press(Host.FIRE);
		Host.await("the opening", () -> g.screenState == 16 && g.subState == 12);
		fireThroughText();
		assertEquals(160, g.player.x);
		assertEquals(240, g.player.y);

		// Held left: one step a frame with the walking frames of "left" (11..14); released: he
		// stands, facing left (frame 10). The camera follows him.
		int column = g.cameraCol;
		Host.display().keyPressed(Host.LEFT);
		Host.await("a step left", () -> g.player.x < 160);
		assertEquals(2, g.player.dir);
		assertTrue("a walking frame", g.player.index >= 11 && g.player.index <= 14);
		Host.await("more steps", () -> g.player.x <= 130);
		Host.display().keyReleased(Host.LEFT);
		Host.await("standing", () -> g.player.phase == 0);
		assertEquals(10, g.player.index);
		int x = g.player.x;
		Host.pause(400);
		assertEquals("stopped on release", x, g.player.x);
		assertTrue("the camera followed", g.cameraCol < column);
		assertEquals(g.cameraCol * g.cameraStepX, g.cameraPixelX);

		// The left Tree's four walls, one for each direction, and the map's left edge.
		walk(Host.UP, "the Tree's row", () -> g.player.y <= 96);
		walkToStop(Host.LEFT);
		assertEquals("the right wall stops him going left", 46, g.player.x);
		walk(Host.UP, "above the Tree", () -> g.player.y <= 60);
		walk(Host.LEFT, "over the Tree", () -> g.player.x <= 40);
		walkToStop(Host.DOWN);
		assertEquals("the top wall stops him going down", 84, g.player.y);
		walkToStop(Host.LEFT);
		assertEquals("the map's left edge", 4, g.player.x);
		assertEquals("the camera stops at the map's left edge", 0, g.cameraCol);
		walk(Host.DOWN, "the Tree's row", () -> g.player.y >= 90);
		walkToStop(Host.RIGHT);
		assertEquals("the left wall stops him going right", 16, g.player.x);
		walk(Host.DOWN, "below the Tree", () -> g.player.y >= 120);
		walkToStop(Host.UP);
		assertEquals("the bottom wall stops him going up", 108, g.player.y);

		// Only roles named Enemy wander; the Yard's others stand where they were placed.
		for (int i = 0; i < g.mapRoleCount; i++) {
			Position role = g.mapRoles[i];
			if (role.roleName != null && role != g.player) {
				assertEquals(role.roleName, role.startX, role.x);
				assertEquals(role.roleName, role.startY, role.y);
			}
		}

		// Talk to the teacher, then the north gate's warp walks him out to the Field.
		walk(Host.RIGHT, "the teacher", () -> g.player.x >= 160);
		Host.press(Host.FIRE);
		Host.await("the teacher's talk", () -> g.subState == 2);
		fireThroughText();
		walk(Host.UP, "the gate", () -> g.subState != 0);
		Host.await("the Field", () -> g.screenState == 16 && g.subState == 0 && g.currentScript == null
				&& "Field".equals(g.currentMission.playMap));
		Host.pause(200);

		// The bandit (role Enemy) wanders around the point it was placed at.
		Position bandit = role("Enemy");
		Host.await("the bandit to wander", () -> bandit.x != bandit.startX || bandit.y != bandit.startY);
		for (int i = 0; i < 10; i++) {
			assertTrue("near its start", Math.abs(bandit.x - bandit.startX) <= 48 && Math.abs(bandit.y - bandit.startY) <= 48);
			Host.pause(100);
		}

		// The camera stops at the map's right edge; the pond's dead tiles stop him.
		walk(Host.RIGHT, "the pond's columns", () -> g.player.x >= 256);
		assertEquals("the camera's last column", g.maxCameraCol, g.cameraCol);
		assertEquals(g.cameraCol * g.cameraStepX, g.cameraPixelX);
		walkToStop(Host.UP);
		assertEquals("the pond's last row (row 6) stops him", 7 * 16, g.player.y);
		assertEquals("", g.lastError);
	}

	/** Presses fire while a text box shows, then waits for the map with no script running. */
	static void fireThroughText() {
		long end = System.currentTimeMillis() + 30000;
		while (!(g.subState == 0 && g.currentScript == null)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still at subState " + g.subState);
			}
			if (g.subState == 2 || g.subState == 3 || g.subState == 12) {
				Host.press(Host.FIRE);
			} else {
				Host.pause(20);
			}
		}
		Host.pause(200);
	}

	/** Holds the key until the condition holds. */
	static void walk(int key, String what, BooleanSupplier until) {
		Host.display().keyPressed(key);
		try {
			long end = System.currentTimeMillis() + 20000;
			while (!until.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("never reached " + what);
				}
				Host.pause(5);
			}
		} finally {
			Host.display().keyReleased(key);
		}
		Host.await("standing", () -> g.player.phase == 0);
	}

	/** Holds the key until the hero has not moved for three frames. */
	static void walkToStop(int key) {
		Host.display().keyPressed(key);
		try {
			Host.await("a step", () -> g.player.phase == 10);
			long end = System.currentTimeMillis() + 20000;
			int x, y;
			do {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("never stopped");
				}
				x = g.player.x;
				y = g.player.y;
				Host.pause(350);
			} while (x != g.player.x || y != g.player.y);
		} finally {
			Host.display().keyReleased(key);
		}
		Host.await("standing", () -> g.player.phase == 0);
	}

	static Position role(String name) {
		for (int i = 0; i < g.mapRoleCount; i++) {
			if (name.equals(g.mapRoles[i].roleName)) {
				return g.mapRoles[i];
			}
		}
		throw new AssertionError("no " + name);
	}
}
