package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.GameScreen;
import game.SplashScreen;

/** Job 1: STA.startApp → GameCanvas → logo → loading bar (state 5) → sound prompt (state 4). */
public class LaunchTest {

	@Test
	public void launchShowsLogoThenLoadingBarThenSoundPrompt() {
		GameDriver.launch();
		GameDriver.frame();
		// the logo is drawn on white
		assertEquals(0xFFFFFF, GameDriver.pixel(0, 0));
		GameDriver.assertReached("loading", () -> GameScreen.state == 5, 200);
		// the loading bar's frame
		GameDriver.assertReached("loading bar", () -> GameDriver.pixel(69, 215) == 281460, 10);
		GameDriver.assertReached("sound prompt", () -> GameScreen.state == 4, 2000);
		assertEquals(-100, SplashScreen.logoState);
		GameDriver.frame();
		assertEquals(0, GameDriver.pixel(0, 0));
	}
}
