/*
 * Opens the extras screen (frameTick 101) from a new game, moves its menu, fires and leaves,
 * checking that level and maxHealth are unchanged and that no store named M0, M1 or M2 holds
 * records; then reaches it as frameTick 102 by zero health and by locked areas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/** Job 21: -7 on the map opens the paid extras screen (Engine 101) from game/ai.t; it buys nothing. */
public class PaidExtrasTest {

	@Test
	public void rightSoftOpensTheExtrasScreenWhichBuysNothing() throws Exception {
		// the screen reads its size from the current Displayable: the canvas, which STA.startApp
		// set current
		toNewGame();
		int level = Engine.player.level, gold = Engine.player.maxHealth;
		press(RIGHT_SOFT);
		assertReached("extras screen", () -> Engine.frameTick == 101, 20);
		frames(2);
		assertEquals("first entry red", 0xFF0000, pixelRowColour());
		press(DOWN);
		frames(2);
		assertEquals(1, Engine.menuIndex);
		press(UP);
		press(UP);
		frames(2);
		// Two UP presses from entry 1 land on entry 2, so moving up past entry 0 wraps to the end.
		assertEquals(2, Engine.menuIndex);
		press(FIRE);
		frames(5);
		assertTrue("stays on the billing screen", Engine.frameTick == 101 || Engine.frameTick == 102);
		press(RIGHT_SOFT);
		assertReached("back to the map", () -> Engine.frameTick == 1, 20);
		assertEquals(level, Engine.player.level);
		assertEquals(gold, Engine.player.maxHealth);
		assertNoPaidRecord();
		deathWithNoLifeAndLockedAreasOpenItToo();
	}

	/** The other ways in: death with no life left (counters[0] 0), and the locked areas 1 (after the village), 7, 14. */
	private static void deathWithNoLifeAndLockedAreasOpenItToo() throws Exception {
		int health = Engine.player.health;
		// With health 0 the game shows frameTick 102; the right soft key keeps it there until
		// health is restored, and only then returns to the map.
		Engine.player.health = 0;
		assertReached("extras screen on death", () -> Engine.frameTick == 102, 5);
		press(RIGHT_SOFT);
		frames(3);
		assertEquals("still dead: back to the screen", 102, Engine.frameTick);
		Engine.player.health = health;
		press(RIGHT_SOFT);
		frames(3);
		assertEquals(1, Engine.frameTick);

		// Area 0 is entered first so flag 1 reads 0 before each locked area is tried.
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && GameScreen.getFlag(1) == 0, 2000);
		frames(20);
		int[] areas = { 1, 7, 14 };
		for (int i = 0; i < areas.length; i++) {
			GameScreen.enterArea(areas[i], 500, 275, (byte) 3, true);
			// Each refused area sets menuIndex to i + 4, so areas 1, 7 and 14 give 4, 5 and 6, and
			// flag 1 stays 0.
			assertEquals("prompt of area " + areas[i], i + 4, Engine.menuIndex);
			frames(2);
			assertEquals("locked area " + areas[i], 102, Engine.frameTick);
			press(RIGHT_SOFT);
			assertReached("back to the map", () -> Engine.frameTick == 1, 20);
			assertEquals("still in the village", 0, GameScreen.getFlag(1));
		}
		assertNoPaidRecord();
	}

	private static void assertNoPaidRecord() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			// Only stores whose names match M0, M1 or M2 are opened; the null check covers
			// listRecordStores finding no stores.
			if (stores[i].matches("M[012]")) {
				RecordStore store = RecordStore.openRecordStore(stores[i], false);
				assertEquals("no paid record in " + stores[i], 0, store.getNumRecords());
				store.closeRecordStore();
			}
		}
	}

	/** The colour of any red pixel in the middle band, else 0. */
	private static int pixelRowColour() {
		for (int y = 100; y < 220; y++) {
			for (int x = 40; x < 200; x++) {
				if (pixel(x, y) == 0xFF0000) {
					return 0xFF0000;
				}
			}
		}
		return 0;
	}
}
