package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 14: -6 on the map (once the opening battle is won) opens the ring of tabs 10..15; -3/-4 go
 * round it, -7 goes back; the inventory's use (before any quick slot was used), description and
 * discard, the quest log's details (Engine 16) and the help pages (system entry 3, Engine 60).
 */
public class MenuRingTest {

	private static void key(int k) {
		press(k);
		frames(6);
	}

	@Test
	public void ring() {
		toNewGame();
		winOpeningBattle();
		key(LEFT_SOFT);
		assertEquals(10, Engine.frameTick);
		for (int tab = 11; tab <= 15; tab++) {
			key(RIGHT);
			assertEquals(tab, Engine.frameTick);
		}
		key(RIGHT);
		assertEquals(10, Engine.frameTick);
		key(LEFT);
		assertEquals(15, Engine.frameTick);
		key(RIGHT_SOFT);
		assertEquals(1, Engine.frameTick);

		// Two dishes, given as the game gives an item (showItemGained), and commission 5 handed in
		// (taken, its two herbs held, handed in), which opens the dishes' use and discard entries.
		InventoryStore.add((byte) 1, 2);
		QuestManager.accept((byte) 5, true);
		InventoryStore.add((byte) 19, 2);
		QuestManager.handIn((byte) 5, true);
		frames(5);

		key(LEFT_SOFT);
		key(RIGHT);
		key(DOWN);
		// the dishes come after what the new game and the opening battle gave
		while (Engine.menuCursor < 34 && InventoryStore.slotTypes[Engine.menuCursor] != 1)
			key(RIGHT);
		assertEquals(11, Engine.frameTick);
		assertEquals(1, InventoryStore.slotTypes[Engine.menuCursor]);
		key(FIRE); // popup: use, description, discard, quick slot; the cursor on "use"
		assertTrue(Engine.actionPending);
		key(FIRE); // "Sử dụng thành công"
		assertEquals(1, InventoryStore.getCount((byte) 1));
		assertTrue(Engine.showMessage);
		key(FIRE);
		frames(20);
		key(FIRE);
		assertTrue(Engine.actionPending);
		key(DOWN); // "description"
		key(FIRE);
		assertTrue(Engine.showMessage);
		key(FIRE);
		frames(20);
		key(FIRE);
		key(DOWN);
		key(DOWN); // "discard"
		key(FIRE);
		assertTrue(Engine.discardPromptOpen); // "Có vứt bỏ nhóm vật phẩm này không?"
		frames(20);
		key(RIGHT); // yes
		key(FIRE);
		frames(20);
		assertEquals(0, InventoryStore.getCount((byte) 1));
		key(FIRE); // "Vứt thành công"
		frames(20);

		// system menu entry 3: the help pages, 8 tabs, and back to entry 3
		key(UP);
		key(LEFT);
		key(LEFT);
		assertEquals(15, Engine.frameTick);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(60, Engine.frameTick);
		assertTrue(GameScreen.textLines.length > 0);
		int page = GameScreen.menuIndex;
		key(RIGHT);
		assertEquals((page + 1) % 8, GameScreen.menuIndex);
		hold(DOWN, 20);
		key(LEFT);
		assertEquals(page, GameScreen.menuIndex);
		key(RIGHT_SOFT);
		assertEquals(15, Engine.frameTick);
		assertEquals(3, Engine.menuCursor);

		// quest log: the current main quest's details, and back
		key(LEFT);
		assertEquals(14, Engine.frameTick);
		key(FIRE);
		key(FIRE);
		assertTrue(Engine.actionPending);
		key(FIRE);
		assertEquals(16, Engine.frameTick);
		assertTrue(GameScreen.textLines.length > 0);
		key(RIGHT_SOFT);
		assertEquals(14, Engine.frameTick);
		key(RIGHT_SOFT);
		key(RIGHT_SOFT);
		assertEquals(1, Engine.frameTick);
	}
}
