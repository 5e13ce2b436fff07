package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 8: main-menu entry 1 → the slots (state 15) → a used slot → fire → the village through the
 * loading state 8, with the saved mode, level, gold, items, quests, features, places and play time;
 * it saves again, and a new game after it starts clean. An empty slot offers a new game (12 → 11).
 */
public class ContinueTest {

	static int[] quests() {
		int[] q = new int[13 + 71 + 4];
		for (int i = 0; i < 13; i++) {
			q[i] = QuestManager.getState(i, false);
		}
		for (int i = 0; i < 71; i++) {
			q[13 + i] = QuestManager.getState(i, true);
		}
		for (int i = 0; i < 4; i++) {
			q[84 + i] = QuestManager.slotIds[i];
		}
		return q;
	}

	static boolean[] features() {
		return new boolean[] { Engine.harvestUnlocked, Engine.audioMuted, Engine.herbGatheringUnlocked,
				Engine.deliveryUnlocked, Engine.merchantUnlocked, Engine.cookingUnlocked, Engine.shopUnlocked,
				Engine.slotBarShown };
	}

	static int[] player() {
		return new int[] { Engine.difficulty, Engine.player.level, Engine.player.maxHealth, Engine.player.experience,
				Engine.player.health, GameScreen.getFlag(6), GameScreen.getFlag(7) };
	}

	static int seconds() throws Exception {
		Engine.stopClock();
		Engine.computeElapsed();
		Field f = Engine.class.getDeclaredField("elapsedHms");
		f.setAccessible(true);
		int[] hms = (int[]) f.get(null);
		return hms[0] * 3600 + hms[1] * 60 + hms[2];
	}

	/** Back to the main menu: system menu entry 4, yes. */
	static void backToMainMenu() {
		SaveTest.openSystemMenu();
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		frames(20);
		press(RIGHT);
		press(FIRE);
		assertReached("main menu", () -> GameScreen.state == 2, 100);
		frames(20);
	}

	@Test
	public void saveGoBackToTheMainMenuAndContinue() throws Exception {
		// a new game with the second of the three choices
		toIdleMainMenu(RIGHT_SOFT);
		press(FIRE);
		frames(30);
		press(DOWN);
		assertEquals(1, GameScreen.dialogSelection);
		throughIntro();
		winOpeningBattle();
		SaveTest.openSaving();
		Thread.sleep(1100);
		SaveTest.saveByKeys(0);
		byte[] record = SaveTest.record();
		int[] player = player(), quests = quests();
		boolean[] features = features();
		byte[] types = InventoryStore.slotTypes.clone();
		int[] counts = InventoryStore.slotCounts.clone();
		int time0 = SaveTest.stored(record, 37940, 0) * 60 + SaveTest.stored(record, 38132, 0);
		Thread.sleep(1100);
		SaveTest.saveByKeys(1);
		record = SaveTest.record();
		int time1 = SaveTest.stored(record, 37940, 1) * 60 + SaveTest.stored(record, 38132, 1);

		backToMainMenu();

		// entry 1: the slots
		press(DOWN);
		frames(5);
		press(FIRE);
		assertReached("slots", () -> GameScreen.state == 15, 50);
		frames(5);
		// an empty slot offers a new game: yes → the three-way choice (11); -7 there → the slots
		while (Engine.slot != 2) {
			press(DOWN);
		}
		press(FIRE);
		assertReached("new game?", () -> GameScreen.state == 12, 20);
		frames(20);
		press(RIGHT);
		press(FIRE);
		assertReached("three-way choice", () -> GameScreen.state == 11, 50);
		frames(20);
		press(RIGHT_SOFT);
		assertReached("slots again", () -> GameScreen.state == 15, 50);
		frames(10);

		// slot 0: loads through state 8 into the village
		while (Engine.slot != 0) {
			press(DOWN);
		}
		press(FIRE);
		assertReached("loading", () -> GameScreen.state == 8, 20);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		frames(10);
		assertFalse("the village", Screen.isActive());
		assertEquals(0, GameScreen.getFlag(1));
		assertArrayEquals("mode, level, gold, exp, health, places", player, player());
		assertArrayEquals("quests", quests, quests());
		assertTrue("features", java.util.Arrays.equals(features, features()));
		assertArrayEquals("item types", types, InventoryStore.slotTypes);
		assertArrayEquals("item counts", counts, InventoryStore.slotCounts);
		int seconds = seconds();
		assertTrue("play time goes on from slot 0's (" + time0 + " s, slot 1 " + time1 + " s)", time1 > time0 && seconds >= time0 && seconds < time0 + 20);

		// commission 3 was handed in, so loadGame keeps saving open: the continued game saves again
		assertTrue(Engine.autoFire);
		Thread.sleep(1100);
		SaveTest.saveByKeys(0);
		assertTrue("slot 0 saved again", SaveTest.stored(SaveTest.record(), 37940, 0) * 60
				+ SaveTest.stored(SaveTest.record(), 38132, 0) > time0);

		// back to the main menu again: a new game starts as the first one did
		backToMainMenu();
		BackToMenuTest.newGameFromTheMainMenu();
	}
}
