/*
 * Opens the help screen from the main menu and checks that its text scrolls, that RIGHT cycles
 * through eight tabs and LEFT steps back, and that the right soft key returns to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import game.GameScreen;

public class HelpPagesTest {

	static int[] textArea() {
		// Captures a 190 by 180 block from x 25, y 90; comparing two captures shows whether the
		// text moved.
		int[] rgb = new int[190 * 180];
		GameDriver.screen.getRGB(rgb, 0, 190, 25, 90, 190, 180);
		return rgb;
	}

	@Test
	public void eightTabsScrollAndBack() {
		GameDriver.toIdleMainMenu(GameDriver.RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.DOWN);
			GameDriver.frames(5);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.assertReached("help", () -> GameScreen.state == 3, 50);
		GameDriver.frames(3);
		assertEquals(0, GameScreen.menuIndex);
		int[] top = textArea();
		GameDriver.hold(GameDriver.DOWN, 10);
		assertFalse("the text scrolls", Arrays.equals(top, textArea()));
		for (int tab = 1; tab <= 8; tab++) {
			GameDriver.press(GameDriver.RIGHT);
			// Tab 8 gives 8 % 8 = 0, so the eighth press wraps to the first tab, and the LEFT
			// after the loop wraps from 0 to 7.
			assertEquals(tab % 8, GameScreen.menuIndex);
			assertTrue("tab " + tab + " has text", GameScreen.textLines.length > 3);
		}
		GameDriver.press(GameDriver.LEFT);
		assertEquals(7, GameScreen.menuIndex);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.assertReached("main menu", () -> GameScreen.state == 2, 50);
	}
}
