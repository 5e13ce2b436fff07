package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;

/**
 * Job 16: cook NPC (type 9) → popup code 6 → the recipe item held is given up (48) and its recipe
 * unlocked → kitchen (18) → amounts (19) → the dish is added and the ingredients used.
 */
public class CookTest {

	/** Gives up the recipe item of a new game (item 9, from script 0) at the cook: recipe 0. */
	static void unlockFirstRecipe() {
		assertTrue("recipe item from the new game", InventoryStore.contains((byte) 9));
		openNpc(9);
		choose(6);
		assertReached("recipe given up", () -> Engine.frameTick == 48, 30);
		frames(10);
		pressUntil(FIRE, "kitchen", () -> Engine.frameTick == 18);
		assertTrue(Engine.isUnlockBitSet(0));
		assertFalse(InventoryStore.contains((byte) 9));
	}

	@Test
	public void cookADish() {
		toNewGame();
		winOpeningBattle();
		unlockFirstRecipe();
		frames(5);
		// the herbs of recipe 0 (gathering is job 13)
		InventoryStore.add((byte) 17, 2);
		InventoryStore.add((byte) 18, 2);
		InventoryStore.add((byte) 19, 3);
		// the kitchen opens on tab 1; recipe 0 is row 0 of tab 0
		press(LEFT);
		pressUntil(FIRE, "amounts", () -> Engine.frameTick == 19);
		hold(RIGHT, 8);
		assertEquals("at most what the herbs allow", 2, Engine.count);
		pressUntil(FIRE, "cooked", () -> Engine.cookNoticeShown);
		assertEquals(2, InventoryStore.getCount((byte) 1));
		assertEquals(0, InventoryStore.getCount((byte) 17));
		assertEquals(1, InventoryStore.getCount((byte) 19));
		frames(10);
		pressUntil(FIRE, "notice closed", () -> !Engine.cookNoticeShown);
		pressUntil(RIGHT_SOFT, "kitchen", () -> Engine.frameTick == 18);
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
	}
}
