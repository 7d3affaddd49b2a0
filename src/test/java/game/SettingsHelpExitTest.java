/*
 * Drives the running game by key presses from the main menu through the music and volume setting,
 * the speed setting, the help pages and exit, checking the game's fields after each step. All the
 * tests share one GameScreen in a static field. Before each test the game is started again if no
 * MyMIDlet is current, as after the exit test; otherwise it is brought back to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue 17: the sound prompt and music setting, the speed setting, the help pages and exit, each
 * from the main menu.
 */
public class SettingsHelpExitTest {
	static GameScreen g;

	/**
	 * Starts the game (again after an exit) with fire at the sound prompt, up to the main menu, or
	 * goes back to the main menu from a screen a test left.
	 */
	@Before
	public void toMainMenu() {
		// A null g means the first test; a MIDlet that is not MyMIDlet means the exit test ended
		// the game.
		if (g == null || !(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet)) {
			g = Host.toMainMenu(Host.start(), Host.FIRE);
		}
		// At most two backs, which is enough for a screen two levels under the main menu, such as
		// a setting page inside settings.
		for (int i = 0; i < 2 && g.screenState != 6; i++) {
			Host.press(Host.SOFT_RIGHT);
		}
		Host.awaitEquals("the main menu", 6, () -> g.screenState);
	}

	@Test
	public void fireAtThePromptStartsTheMusicAndTheSettingTurnsItOffAndSetsTheVolume() {
		assertTrue(g.musicOn);
		Host.awaitEquals("the player started", Player.STARTED, () -> g.musicPlayer.getState());
		Host.settings(g, 0, 13);
		Host.press(Host.DOWN);
		Host.await("music off", () -> !g.musicOn);
		Host.await("the player stopped", () -> g.musicPlayer.getState() != Player.STARTED);
		int volume = g.volumeLevel;
		// Left lowers the volume by 10. Eleven rights then add up to 110, so the check for exactly
		// 100 needs a cap: from 50, left gives 40, and without the cap the rights would give 150.
		Host.press(Host.LEFT);
		Host.awaitEquals("the volume", volume - 10, () -> g.volumeLevel);
		for (int i = 0; i < 11; i++) {
			Host.press(Host.RIGHT);
		}
		Host.awaitEquals("the volume", 100, () -> g.volumeLevel);
		Host.press(Host.UP);
		Host.awaitEquals("the player started", Player.STARTED, () -> g.musicPlayer.getState());
		Host.press(Host.SOFT_RIGHT);
		Host.await("settings", () -> g.screenState == 12);
		Host.press(Host.SOFT_RIGHT);
	}

	@Test
	public void fireKeepsTheChosenSpeedAsTheFrameDelayAndBackLeavesIt() {
		int delay = g.frameDelay;
		Host.settings(g, 1, 14);
		// Each right adds 20 to the pending delay, so two rights give +40. The frame delay only
		// takes that value when fire is pressed.
		Host.press(Host.RIGHT);
		Host.press(Host.RIGHT);
		Host.awaitEquals("the chosen speed", delay + 40, () -> g.pendingDelay);
		assertEquals(delay, g.frameDelay);
		Host.press(Host.FIRE);
		Host.await("settings", () -> g.screenState == 12);
		assertEquals(delay + 40, g.frameDelay);
		Host.press(Host.FIRE);
		Host.await("speed setting", () -> g.screenState == 14);
		for (int i = 0; i < 10; i++) {
			// Ten lefts are enough to pull the pending delay down to its expected floor of 20.
			Host.press(Host.LEFT);
		}
		Host.awaitEquals("the chosen speed", 20, () -> g.pendingDelay);
		Host.press(Host.SOFT_RIGHT);
		Host.await("settings", () -> g.screenState == 12);
		assertEquals(delay + 40, g.frameDelay);
		Host.press(Host.SOFT_RIGHT);
	}

	@Test
	public void leftAndRightTurnTheHelpPagesRoundTheirCount() {
		Host.choose(g, 1);
		Host.await("help", () -> g.screenState == 8);
		assertEquals(3, g.helpPageCount);
		assertEquals(0, g.helpPage);
		Host.press(Host.RIGHT);
		Host.awaitEquals("the next page", 1, () -> g.helpPage);
		for (String line : g.helpPageLines[g.helpPage]) {
			assertTrue(line, line.length() <= g.lineChars);
		}
		// From page 1, the first left goes to 0 and the second wraps round to the last page, 2.
		Host.press(Host.LEFT);
		Host.press(Host.LEFT);
		Host.awaitEquals("the last page", 2, () -> g.helpPage);
		Host.press(Host.FIRE);
	}

	@Test
	public void exitClosesTheSaveStoreAndEndsTheMIDlet() throws Exception {
		Host.choose(g, 5);
		Host.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MyMIDlet));
		// Exit clears the running flag and closes the record store, so reading its record count
		// throws RecordStoreNotOpenException.
		assertFalse(g.running);
		try {
			g.recordStore.getNumRecords();
			fail("the save store is still open");
		} catch (RecordStoreNotOpenException e) {
			// closed by exit
		}
	}
}
