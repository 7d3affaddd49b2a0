package game;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.MyMIDlet in MicroEmulator's headless host, once a test JVM, and presses keys on
 * its canvas through the host's display.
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
		return ((MyMIDlet) MIDletBridge.getCurrentMIDlet()).menu;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
		pause(120);
		display().keyReleased(key);
		pause(120);
	}

	static void hold(int key, int millis) {
		display().keyPressed(key);
		pause(millis);
		display().keyReleased(key);
		pause(120);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		pause(120);
		display().pointerReleased(x, y);
		pause(120);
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
		await("sound prompt", () -> g.screenState == 3);
		press(SOFT_RIGHT);
		await("title", () -> g.screenState == 4);
		press(FIRE);
		await("main menu", () -> g.screenState == 6);
		return g;
	}
}
