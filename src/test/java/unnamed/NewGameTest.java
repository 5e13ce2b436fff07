package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/** Job 6: main-menu entry 0, the three-way choice, the intro pages, the first area's load, play. */
public class NewGameTest {

	@Test
	public void newGameLoadsTheFirstAreaAndPlays() {
		toMainMenu();
		press(FIRE);
		assertReached("three-way choice", () -> GameScreen.dialogSelection >= 0, 100);
		frames(10);
		press(FIRE);
		assertReached("intro pages", () -> Engine.frameTick == 30, 400);
		boolean loaded = false;
		for (int i = 0; i < 400 && !(GameScreen.state == 6 && Engine.frameTick == 1); i++) {
			press(FIRE);
			loaded |= GameScreen.state == 8;
			frames(2);
		}
		assertTrue("the area loads through state 8", loaded);
		assertReached("play", () -> GameScreen.state == 6 && Engine.frameTick == 1, 100);
		// the first area is area 1, and its script has run to the end: features open, quest 0 taken
		assertEquals(1, ScriptVm.counters[1]);
		assertFalse("the new-game script still waits", Engine.autoSave);
		assertTrue(Engine.deliveryUnlocked);
		assertFalse("saving opens with commission 3", Engine.autoFire);
		// play takes keys: the player walks
		int x = Engine.player.posX;
		hold(RIGHT, 10);
		assertTrue(Engine.player.posX > x);
	}
}
