/*
 * Answering the start prompt with the left soft key leaves the main menu with the volume at 33.
 * The test then opens the third entry, the sound screen (state 9), and steps the slider right and
 * left, checking the level after each step. The right soft key returns to the main menu (state 2).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.GameScreen;

public class SoundTest {

	@Test
	public void promptTurnsSoundOnAndTheSoundScreenSetsTheLevel() {
		GameDriver.toIdleMainMenu(GameDriver.LEFT_SOFT);
		assertEquals(33, GameCanvas.volume);
		// entry 2: sound
		for (int i = 0; i < 2; i++) {
			GameDriver.press(GameDriver.DOWN);
			GameDriver.frames(5);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.assertReached("sound screen", () -> GameScreen.state == 9, 50);
		GameDriver.frames(3);
		// the slider starts at its own index 0, so the first step right keeps level 1
		int[] right = { 33, 66, 99, 99 };
		// The fourth right step stays at 99, so the level stops at its top.
		for (int i = 0; i < right.length; i++) {
			GameDriver.press(GameDriver.RIGHT);
			assertEquals(right[i], GameCanvas.volume);
		}
		int[] left = { 66, 33, 0, 0 };
		// From 99 the steps go down by 33, and the fourth left step stays at 0, the bottom.
		for (int i = 0; i < left.length; i++) {
			GameDriver.press(GameDriver.LEFT);
			assertEquals(left[i], GameCanvas.volume);
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.assertReached("main menu again", () -> GameScreen.state == 2, 50);
		// The level set on the screen is kept after leaving it.
		assertEquals(0, GameCanvas.volume);
	}
}
