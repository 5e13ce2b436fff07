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
		winOpeningBattle();
		// level 3 opens the return skill
		levelUpTo(3);
		// the return skill (skills tab row 1, "Chuông vàng") into quick slot 0
		pressUntil(LEFT_SOFT, "menu ring", () -> Engine.frameTick == 10);
		pressUntil(RIGHT, "skills tab", () -> Engine.frameTick == 12);
		pressUntil(FIRE, "the list", () -> Engine.menuCursor == 0);
		pressUntil(DOWN, "row 1", () -> Engine.menuCursor == 1);
		pressUntil(FIRE, "popup", () -> Engine.actionPending);
		pressUntil(FIRE, "slot picker", () -> Engine.slotPickerOpen);
		frames(20);
		pressUntil(FIRE, "in slot 0", () -> Engine.cellValues[0] == (2 << 4 | 1));
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
		toVillageExit();
		frames(20);
		int places = GameScreen.getFlag(7);
		assertTrue("place 2 is open", places > 2);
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

		// the return skill: to the village, whose exit leads back to this field once
		frames(30);
		pressUntil('1', "back in the village", () -> GameScreen.state == 8 && !Screen.isActive());
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		for (int i = 0; i < 40 && Engine.frameTick == 1 && !Screen.isActive(); i++) {
			hold(UP, 3);
		}
		assertReached("the field again", () -> GameScreen.state == 6 && Engine.frameTick == 1 && Screen.isActive(), 1000);
		assertEquals(2, ScriptVm.counters[1]);

		// -7 on the world map goes back to the village
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		toVillageExit();
		frames(10);
		assertEquals("a place opens once", places, GameScreen.getFlag(7));
		press(RIGHT_SOFT);
		assertReached("village again", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		assertEquals(0, ScriptVm.counters[1]);
		assertFalse(Screen.isActive());
	}
}
