package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 24: system menu (ring tab 15) entry 4 → "Có về menu chính không?" → yes → main menu (state 2);
 * a new game started from there loads its area again (the archives were released on the way out).
 */
public class BackToMenuTest {

	/**
	 * From the main menu: a new game shows the three intro pages, loads area 1 and plays the
	 * opening battle, as the first new game does.
	 */
	static void newGameFromTheMainMenu() throws Exception {
		press(FIRE);
		frames(10);
		press(FIRE);
		assertReached("intro", () -> Engine.frameTick == 30, 400);
		Field page = Engine.class.getDeclaredField("storyPage");
		page.setAccessible(true);
		int pages = 0;
		for (int i = 0; i < 400 && !(GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave); i++) {
			assertTrue("no paid screen", Engine.frameTick != 102);
			if (Engine.frameTick == 30) {
				pages = Math.max(pages, page.getInt(null) + 1);
			}
			press(FIRE);
			frames(3);
		}
		assertEquals("intro pages", 3, pages);
		assertReached("play again", () -> GameScreen.state == 6 && Engine.frameTick == 1, 100);
		frames(10);
		assertEquals("the opening field", 1, GameScreen.getFlag(1));
		assertTrue("the opening battle", Engine.openingBattle && FightTest.nearestEnemy() != null);
	}

	@Test
	public void backToMainMenuThenNewGame() throws Exception {
		toNewGame();
		winOpeningBattle();
		press(LEFT_SOFT);
		assertReached("menu ring", () -> Engine.frameTick == 10, 20);
		press(LEFT);
		assertReached("system menu", () -> Engine.frameTick == 15, 20);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		assertEquals(4, Engine.menuCursor);
		press(FIRE);
		frames(20);
		assertTrue("asks before leaving", Engine.exitPromptOpen);
		press(RIGHT);
		press(FIRE);
		assertReached("main menu", () -> GameScreen.state == 2, 100);
		assertNull("icons released", GameScreen.iconImages);
		frames(20);

		newGameFromTheMainMenu();
		assertNotNull("icons loaded again", GameScreen.iconImages);
	}
}
