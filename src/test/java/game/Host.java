package game;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.MyMIDlet in MicroEmulator's headless host, once a test JVM, and presses keys on
 * its canvas through the host's display. The host's event thread takes the keys in turn, behind
 * the frames it paints, so a press returns once that thread has handled it.
 */
class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameScreen start(String... hostArgs) {
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "game.MyMIDlet";
		Headless.main(args);
		return ((MyMIDlet) MIDletBridge.getCurrentMIDlet()).screen;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		hold(key, 120);
	}

	static void hold(int key, int millis) {
		display().keyPressed(key);
		pause(millis);
		display().keyReleased(key);
		handled();
		pause(120);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		pause(120);
		display().pointerReleased(x, y);
		handled();
		pause(120);
	}

	/**
	 * Waits until the host's event thread has handled the events sent so far, or the MIDlet has
	 * ended (its event thread stops with it).
	 */
	static void handled() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		AtomicBoolean done = new AtomicBoolean();
		display().getDisplay().callSerially(() -> done.set(true));
		await("the host to handle the key", () -> done.get() || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 20 s for the condition; fails with the message if it never holds. */
	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(50);
		}
	}

	/** Waits (see await) for the value a key changes to become the expected one. */
	static void awaitEquals(String what, Object expected, Supplier<?> actual) {
		try {
			await(what, () -> expected.equals(actual.get()));
		} catch (AssertionError timedOut) {
			assertEquals(what, expected, actual.get());
			throw timedOut;
		}
	}

	/** Presses fire while a text box shows, until the condition holds. */
	static void readUntil(GameScreen g, String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			if (g.subState == 2 || g.subState == 3 || g.subState == 12) {
				press(FIRE);
			} else {
				pause(50);
			}
		}
	}

	static void holdUntil(int key, String what, BooleanSupplier condition) {
		display().keyPressed(key);
		try {
			await(what, condition);
		} finally {
			display().keyReleased(key);
			pause(120);
		}
	}

	/** From the sound prompt (music left off) to the main menu. */
	static GameScreen toMainMenu(GameScreen g) {
		return toMainMenu(g, SOFT_RIGHT);
	}

	/** From the sound prompt to the main menu: fire at the prompt turns the music on. */
	static GameScreen toMainMenu(GameScreen g, int promptKey) {
		await("sound prompt", () -> g.screenState == 3);
		press(promptKey);
		await("title", () -> g.screenState == 4);
		press(FIRE);
		await("main menu", () -> g.screenState == 6);
		return g;
	}

	/** From row 0 of the main menu: a new game, its opening read, the hero up to the teacher, fire at him. */
	static void newGameToTeacher(GameScreen g) {
		press(FIRE);
		await("the level's opening text", () -> g.screenState == 16 && g.subState == 12);
		readUntil(g, "the yard", () -> g.subState == 0);
		holdUntil(UP, "the teacher", () -> g.player.y <= 150);
		press(FIRE);
	}

	/** Moves the cursor of the main (screen 6) or system (screen 7) menu down to the item and fires. */
	static void choose(GameScreen g, int item) {
		while ((g.screenState == 6 ? g.mainMenuIndex : g.playMenuIndex) != item) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the main menu to row row of the settings, which opens screen screen. */
	static void settings(GameScreen g, int row, int screen) {
		choose(g, 3);
		await("settings", () -> g.screenState == 12);
		while (g.subMenuIndex != row) {
			press(DOWN);
		}
		press(FIRE);
		await("the setting", () -> g.screenState == screen);
	}

	/** Confirms the setting and goes back to row 0 of the main menu. */
	static void leaveSettings(GameScreen g) {
		press(FIRE);
		await("settings", () -> g.screenState == 12);
		press(SOFT_RIGHT);
		await("main menu", () -> g.screenState == 6);
		while (g.mainMenuIndex != 0) {
			press(UP);
		}
	}

	/** Sets the game speed (100 ms a frame at the start, 20 a step) and goes back to row 0 of the main menu. */
	static GameScreen speed(GameScreen g, int millis) {
		settings(g, 1, 14);
		while (g.pendingDelay > millis) {
			press(LEFT);
		}
		leaveSettings(g);
		assertEquals(millis, g.frameDelay);
		return g;
	}
}
