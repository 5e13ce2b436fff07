package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

public class LaunchTest {

	@Test
	public void newGameReachesPlay() {
		GameDriver.toNewGame();
		assertEquals(6, GameScreen.state);
		assertEquals(1, Engine.frameTick);
	}
}
