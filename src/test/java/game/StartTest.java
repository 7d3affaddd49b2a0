/*
 * Checks that a fresh start reaches the main menu with no error and the cursor on row 0.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsAndReachesTheMainMenu() {
		GameScreen g = Host.toMainMenu(Host.start());
		assertEquals("", g.lastError);
		assertEquals(0, g.mainMenuIndex);
	}
}
