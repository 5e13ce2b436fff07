package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;

/**
 * Job 15: a treasure (skills tab) goes in quick slot 0 and a dish (inventory) in slot 1, and key 3
 * on the map uses the dish. The slots work once the first kill in the opening field has run
 * script 75. (Casting the treasure by key 1 also needs the companion's battle mode, which a field
 * entry sets only while item 0 is held; a new game does not give it.)
 */
public class QuickSlotTest {

	private static void key(int k) {
		press(k);
		frames(6);
	}

	@Test
	public void keysUseTheSlottedSkillAndItem() {
		toNewGame();
		for (int i = 0; i < 30 && !Engine.dialogOpen2 && FightTest.nearestEnemy() != null; i++) {
			BattleUnit e = FightTest.nearestEnemy();
			FightTest.walkTo(e.posX + (e.posX > Engine.player.posX ? -20 : 20), e.posY);
			hold(GameDriver.FIRE, 40);
		}
		assertTrue("quick slots on after the first kill", Engine.dialogOpen2);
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
		assertTrue(Engine.flagX2);
		frames(20);
		key(FIRE);
		frames(20);
		assertEquals(2 << 4 | 0, Engine.cellValues[0]);

		// a dish (given as the game gives an item) and commission 5 handed in, which opens the
		// dishes' quick-slot entry; inventory cell 0 → popup entry 4 → slot 1
		InventoryStore.add((byte) 1, 2);
		Input.setClaimed((byte) 5, true);
		InventoryStore.add((byte) 19, 2);
		Input.addItem((byte) 5, true);
		key(LEFT);
		assertEquals(11, Engine.frameTick);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertTrue(Engine.flagX2);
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
	}
}
