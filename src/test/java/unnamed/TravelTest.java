package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/** Job 11: the village exit → world map (Engine 17) → an open place → loading → field; -7 back. */
public class TravelTest {

	private static int cursor(String name) throws Exception {
		Field f = Engine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	private static void toVillageExit() {
		// the exit is on the top edge of the village, columns 19-21 (x 456..527)
		while (Engine.player.posX > 500) {
			hold(LEFT, 1);
		}
		for (int i = 0; i < 40 && Engine.frameTick == 1; i++) {
			hold(UP, 3);
		}
		assertReached("world map", () -> Engine.frameTick == 17, 20);
	}

	@Test
	public void travelFromTheVillageToAFieldAndBack() throws Exception {
		toNewGame();
		// back to the village as the world map's -7 does
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		toVillageExit();
		frames(20);
		assertTrue("place 2 is open", GameScreen.getFlag(7) > 2);
		// cursor onto place 2 (78, 139)
		while (cursor("cursorX") > 82) {
			hold(LEFT, 1);
		}
		while (cursor("cursorY") < 136) {
			hold(DOWN, 1);
		}
		while (cursor("cursorY") > 142) {
			hold(UP, 1);
		}
		press(FIRE);
		assertReached("loading", () -> GameScreen.state == 8, 20);
		assertReached("field", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		assertEquals(2, ScriptVm.counters[1]);
		assertTrue(Screen.isActive());

		// -7 on the world map goes back to the village
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		toVillageExit();
		frames(10);
		press(RIGHT_SOFT);
		assertReached("village again", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		assertEquals(0, ScriptVm.counters[1]);
		assertFalse(Screen.isActive());
	}
}
