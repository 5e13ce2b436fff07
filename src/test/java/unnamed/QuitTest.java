package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameScreen;

public class QuitTest {

	@Test
	public void lastEntryAsksThenEndsTheMidlet() throws InterruptedException {
		GameDriver.toIdleMainMenu(GameDriver.RIGHT_SOFT);
		// up from entry 0 wraps to entry 5
		GameDriver.press(GameDriver.UP);
		GameDriver.frames(5);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(10);
		// "Thoát khỏi trò chơi?": the left button is yes
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(10);
		assertTrue(GameScreen.state == 2);
		// the canvas thread that STA.startApp started ends its loop on the exit request and calls
		// notifyDestroyed
		for (int i = 0; i < 200 && !GameDriver.destroyed(); i++) {
			Thread.sleep(10);
		}
		assertTrue(GameDriver.destroyed());
	}
}
