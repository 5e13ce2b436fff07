/*
 * Hides the canvas during play and checks that the pixel at (120, 40) turns black, that FIRE and
 * RIGHT change nothing, and that after showNotify the left soft key resumes play in state 6 with
 * frameTick 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

public class PauseTest {

	@Test
	public void hiddenCanvasPausesUntilLeftSoft() {
		GameDriver.toNewGame();
		assertTrue(GameDriver.pixel(120, 40) != 0);
		GameDriver.canvas.hideNotify();
		GameDriver.frame();
		// "Đang tạm dừng..." on black; keys other than -6 are dropped
		assertEquals(0, GameDriver.pixel(120, 40));
		GameDriver.press(GameDriver.FIRE);
		GameDriver.hold(GameDriver.RIGHT, 10);
		assertEquals(0, GameDriver.pixel(120, 40));
		assertEquals(1, Engine.frameTick);
		GameDriver.canvas.showNotify();
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.frames(3);
		assertTrue(GameDriver.pixel(120, 40) != 0);
		assertEquals(6, GameScreen.state);
		assertEquals(1, Engine.frameTick);
	}
}
