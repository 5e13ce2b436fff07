package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 15: a treasure (skills tab) goes in quick slot 0 and a dish (inventory) in slot 1, and key 3
 * on the map uses the dish. The first kill in the opening field runs script 75 (slots on, the slot
 * bar with skill 0 in slot 0); winning the battle runs 76 (item 0, then the village). In a field,
 * entered while item 0 is held, the companion fights beside the player and key 1 casts the skill.
 */
public class QuickSlotTest {

	private static void key(int k) {
		press(k);
		frames(6);
	}

	@Test
	public void keysUseTheSlottedSkillAndItem() {
		toNewGame();
		winOpeningBattle();
		assertTrue("quick slots on after the first kill", Engine.quickSlotsEnabled);
		assertTrue("slot bar shown", Engine.slotBarShown);
		assertEquals(2 << 4 | 0, Engine.cellValues[0]);
		assertTrue("item 0 given", InventoryStore.contains((byte) 0));
		frames(60);

		// skills tab: row 0 → popup, entry 1 "quick slot" → slot picker, slot 0
		key(LEFT_SOFT);
		key(RIGHT);
		key(RIGHT);
		assertEquals(12, Engine.frameTick);
		key(FIRE);
		key(FIRE);
		assertTrue(Engine.actionPending);
		key(FIRE);
		assertTrue(Engine.slotPickerOpen);
		frames(20);
		key(FIRE);
		frames(20);
		assertEquals(2 << 4 | 0, Engine.cellValues[0]);

		// a dish (given as the game gives an item) and commission 5 handed in, which opens the
		// dishes' quick-slot entry; the dishes' cell → popup entry 4 → slot 1
		InventoryStore.add((byte) 1, 2);
		QuestManager.accept((byte) 5, true);
		InventoryStore.add((byte) 19, 2);
		QuestManager.handIn((byte) 5, true);
		key(LEFT);
		assertEquals(11, Engine.frameTick);
		key(DOWN);
		while (Engine.menuCursor < 34 && InventoryStore.slotTypes[Engine.menuCursor] != 1)
			key(RIGHT);
		assertEquals(1, InventoryStore.slotTypes[Engine.menuCursor]);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertTrue(Engine.slotPickerOpen);
		frames(20);
		key(RIGHT);
		key(FIRE);
		frames(20);
		assertEquals(1 << 4 | 1, Engine.cellValues[1]);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals(1, Engine.frameTick);

		frames(60);
		key('3');
		assertEquals(1, InventoryStore.getCount((byte) 1));
		frames(60);
		key('3');
		assertEquals(0, InventoryStore.getCount((byte) 1));

		// a field, entered as its exit enters it: key 1 casts the skill in slot 0
		GameScreen.enterArea(1, 141, 240, (byte) 3, true);
		assertReached("play in the field", () -> GameScreen.state == 6 && Engine.frameTick == 1, 1000);
		frames(30);
		assertEquals(1, ((CompanionUnit) Engine.companion).viewMode);
		key('1');
		assertTrue("skill 0 cast", Skills.cooldowns[0] > 0);
	}
}
