package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Plays the game on a touch handset. The game learns its handset only from the [Type] of
 * /xiao/phone.txt on its class path, read once by init() in MyMIDlet's constructor, and the shipped
 * file says Original. So this test runs the game in a class loader of its own whose class path
 * starts with a copy of the shipped phone.txt naming motoE680; the other test classes, which share
 * target/test-classes, still read Type Original. Like every Type but Original, motoE680 takes the
 * screen size from phone.txt (240x320), so the device is 240x320.
 */
public class TouchTest {
	@Test
	public void tapsWorkOnThePromptTheMapAndTheDialogs() throws Throwable {
		String shipped = new String(read(TouchTest.class.getResourceAsStream("/xiao/phone.txt")), "UTF-8");
		String touch = shipped.replace("[Type]\r\nOriginal\r\n", "[Type]\r\nmotoE680\r\n");
		assertNotEquals(shipped, touch);
		File dir = Files.createTempDirectory("touch").toFile();
		new File(dir, "xiao").mkdir();
		Files.write(new File(dir, "xiao/phone.txt").toPath(), touch.getBytes("UTF-8"));
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length + 1];
		urls[0] = dir.toURI().toURL();
		for (int i = 0; i < path.length; i++) {
			urls[i + 1] = new File(path[i]).toURI().toURL();
		}
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		try {
			loader.loadClass(TouchTest.class.getName()).getMethod("play").invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Runs inside the touch handset's class loader. */
	public static void play() {
		GameScreen g = Host.start("--resizableDevice", "240", "320", "--rms", "memory");
		Host.await("sound prompt", () -> g.screenState == 3 && g.isShown());
		assertEquals("motoE680", g.pendingMessage);
		assertTrue(g.touchButtons);
		// The 50x30 soft buttons in the bottom corners.
		assertEquals(0, g.firstX);
		assertEquals(290, g.firstY);
		assertEquals(190, g.secondX);
		assertEquals(290, g.secondY);
		int leftX = g.firstX + 25, rightX = g.secondX + 25, buttonY = g.firstY + 15;

		// The sound prompt: the right button goes on with the music off.
		Host.tap(rightX, buttonY);
		Host.await("title", () -> g.screenState == 4);
		assertTrue(!g.musicOn);

		// The title, the main menu and the text boxes take keys only.
		Host.press(Host.FIRE);
		Host.await("main menu", () -> g.screenState == 6);
		Host.press(Host.FIRE);
		Host.await("the opening", () -> g.screenState == 16 && g.subState == 12);
		while (!(g.subState == 0 && g.currentScript == null)) {
			if (g.subState == 2 || g.subState == 3 || g.subState == 12) {
				Host.press(Host.FIRE);
			} else {
				Host.pause(20);
			}
		}
		Host.pause(200);

		// The map: the left button opens the icon bar, its top-right corner closes it, and the
		// right button opens the system menu.
		Host.tap(leftX, buttonY);
		Host.awaitEquals("the icon bar", 20, () -> g.subState);
		assertEquals(0, g.actionState);
		Host.tap(g.screenWidth - 25, 15);
		Host.awaitEquals("the map", 0, () -> g.subState);
		Host.tap(rightX, buttonY);
		Host.awaitEquals("the system menu", 7, () -> g.screenState);

		// Settings: OK opens the row under the cursor and confirms; back returns.
		for (int i = 0; i < 3; i++) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
		Host.awaitEquals("settings", 12, () -> g.screenState);
		Host.tap(leftX, buttonY);
		Host.awaitEquals("the sound setting", 13, () -> g.screenState);
		Host.tap(rightX, buttonY);
		Host.awaitEquals("settings", 12, () -> g.screenState);
		Host.press(Host.DOWN);
		Host.tap(leftX, buttonY);
		Host.awaitEquals("the speed setting", 14, () -> g.screenState);
		Host.press(Host.RIGHT);
		Host.tap(rightX, buttonY);
		Host.awaitEquals("settings", 12, () -> g.screenState);
		assertEquals("back keeps the speed", 100, g.frameDelay);
		Host.tap(leftX, buttonY);
		Host.press(Host.RIGHT);
		Host.tap(leftX, buttonY);
		Host.awaitEquals("OK commits the speed", 120, () -> g.frameDelay);
		Host.awaitEquals("settings", 12, () -> g.screenState);
		Host.tap(rightX, buttonY);
		Host.awaitEquals("the system menu", 7, () -> g.screenState);

		// Save list: OK saves into the slot; load list: OK loads it.
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitEquals("the save list", 9, () -> g.screenState);
		Host.tap(leftX, buttonY);
		Host.awaitEquals("the system menu", 7, () -> g.screenState);
		Host.awaitEquals("the saved slot", 1, () -> g.savedSlotCount);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		Host.awaitEquals("the load list", 10, () -> g.screenState);
		Host.tap(rightX, buttonY);
		Host.awaitEquals("the system menu", 7, () -> g.screenState);
		Host.press(Host.FIRE);
		Host.tap(leftX, buttonY);
		Host.await("the saved game", () -> g.screenState == 16);
		assertEquals("", g.lastError);
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
