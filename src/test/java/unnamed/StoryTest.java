/*
 * After the right soft key at the prompt, the fifth main-menu entry opens the story screen (state
 * 16). The test checks that its text runs past one page of 12 lines, and that holding down changes
 * the drawn text area.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import game.GameScreen;

public class StoryTest {

	@Test
	public void storyShowsAndScrolls() {
		GameDriver.toIdleMainMenu(GameDriver.RIGHT_SOFT);
		for (int i = 0; i < 4; i++) {
			GameDriver.press(GameDriver.DOWN);
			GameDriver.frames(5);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.assertReached("story", () -> GameScreen.state == 16, 50);
		GameDriver.frames(3);
		assertTrue("more lines than one page", GameScreen.textLines.length > 12);
		// These are the text-area pixels before scrolling, compared after ten frames of holding
		// down.
		int[] top = HelpPagesTest.textArea();
		GameDriver.hold(GameDriver.DOWN, 10);
		assertFalse("the text scrolls", Arrays.equals(top, HelpPagesTest.textArea()));
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.assertReached("main menu", () -> GameScreen.state == 2, 50);
	}
}
