package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;

/** Job 22: key 0 on the map opens the cell map (Engine 2); fire or -7 goes back to the map. */
public class CellMapTest {

	@Test
	public void keyZeroOpensTheCellMapAndComesBack() {
		toNewGame();
		winOpeningBattle();
		press('0');
		assertReached("cell map", () -> Engine.frameTick == 2, 10);
		frames(10);
		press(FIRE);
		assertReached("map", () -> Engine.frameTick == 1, 10);
		press('0');
		assertReached("cell map", () -> Engine.frameTick == 2, 10);
		frames(10);
		press(RIGHT_SOFT);
		assertReached("map", () -> Engine.frameTick == 1, 10);
		assertEquals(6, game.GameScreen.state);
	}
}
