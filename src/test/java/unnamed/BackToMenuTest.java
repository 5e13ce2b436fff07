package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 24: system menu (ring tab 15) entry 4 → "Có về menu chính không?" → yes → main menu (state 2);
 * a new game started from there loads its area again (the archives were released on the way out).
 */
public class BackToMenuTest {

	@Test
	public void backToMainMenuThenNewGame() {
		toNewGame();
		winOpeningBattle();
		press(LEFT_SOFT);
		assertReached("menu ring", () -> Engine.frameTick == 10, 20);
		press(LEFT);
		assertReached("system menu", () -> Engine.frameTick == 15, 20);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		assertEquals(4, Engine.selectedIndex2);
		press(FIRE);
		frames(20);
		assertTrue("asks before leaving", Engine.pendingAction);
		press(RIGHT);
		press(FIRE);
		assertReached("main menu", () -> GameScreen.state == 2, 100);
		assertNull("icons released", GameScreen.iconImages);
		frames(20);

		press(FIRE);
		frames(10);
		press(FIRE);
		assertReached("intro", () -> Engine.frameTick == 30, 400);
		for (int i = 0; i < 200 && !(GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave); i++) {
			press(FIRE);
			frames(3);
		}
		assertReached("play again", () -> GameScreen.state == 6 && Engine.frameTick == 1, 100);
		frames(10);
		assertNotNull("icons loaded again", GameScreen.iconImages);
		assertEquals("the opening field", 1, GameScreen.getFlag(1));
	}
}
