package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.GameScreen;

public class MainMenuTest {

	private static void choose(int moves, int key) {
		for (int i = 0; i < moves; i++) {
			GameDriver.press(key);
			GameDriver.frames(5);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(2);
	}

	private static void back() {
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.assertReached("main menu", () -> GameScreen.state == 2, 50);
		GameDriver.frames(5);
	}

	@Test
	public void entriesMoveAndOpenTheirScreens() {
		GameDriver.toIdleMainMenu(GameDriver.RIGHT_SOFT);
		// down to entry 2 (sound), 3 (help), 4 (story); the menu keeps the entry on return
		choose(2, GameDriver.DOWN);
		assertEquals(9, GameScreen.state);
		back();
		choose(1, GameDriver.DOWN);
		assertEquals(3, GameScreen.state);
		back();
		choose(1, GameDriver.DOWN);
		assertEquals(16, GameScreen.state);
		back();
		// up to entry 3; down three times wraps past entry 5 to entry 0, and up twice wraps back to 4
		choose(1, GameDriver.UP);
		assertEquals(3, GameScreen.state);
		back();
		for (int i = 0; i < 3; i++) {
			GameDriver.press(GameDriver.DOWN);
			GameDriver.frames(5);
		}
		choose(2, GameDriver.UP);
		assertEquals(16, GameScreen.state);
	}
}
