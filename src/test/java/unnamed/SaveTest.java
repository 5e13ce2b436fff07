package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 7: system menu (ring tab 15) entry 0. In the village it opens the slots (state 14); fire on a
 * slot shows "Lưu thành công" and writes record 1 of sg_S-Normal. In a field saving is refused with
 * "Không thể lưu trữ khi chiến đấu…" and nothing is written.
 */
public class SaveTest {

	static void openSystemMenu() {
		pressUntil(LEFT_SOFT, "menu ring", () -> Engine.frameTick == 10);
		pressUntil(LEFT, "system menu", () -> Engine.frameTick == 15);
		assertEquals(0, Engine.menuCursor);
	}

	/** Saves into the given slot by keys, from play in the village; back on the map after. */
	static void saveByKeys(int slot) {
		openSystemMenu();
		press(FIRE);
		assertReached("save slots", () -> GameScreen.state == 14, 20);
		while (Engine.slot != slot) {
			press(DOWN);
		}
		press(FIRE);
		frames(30);
		press(FIRE);
		frames(10);
		press(RIGHT_SOFT);
		assertReached("map", () -> GameScreen.state == 6 && Engine.frameTick == 1, 100);
	}

	/**
	 * From play in the village, opens saving as the game does: commission 3 ("Món ăn nóng 1") taken
	 * on the board, its dish given as the game gives an item, and handed in to its NPC (type 1),
	 * whose script opens the feature.
	 */
	static void openSaving() {
		CommissionsTest.takeOnTheBoard(3);
		InventoryStore.add(QuestManager.altQuestGoalTargets[3][0], QuestManager.altQuestGoalAmounts[3][0]);
		frames(5);
		CommissionsTest.openNpc(1);
		CommissionsTest.choose(14);
		assertReached("completion notice", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "handed in", () -> QuestManager.getState(3, true) == 1);
		pressUntil(FIRE, "saving opens", () -> Engine.autoFire);
		frames(10);
		pressUntil(FIRE, "script over", () -> Engine.frameTick == 1 && !Engine.autoSave);
	}

	/** From play in the village: out by the exit (top edge, x 456..527), place 2 on the world map. */
	static void toField2() throws Exception {
		FightTest.walkTo(490, Engine.player.posY);
		for (int i = 0; i < 40 && Engine.frameTick == 1; i++) {
			hold(UP, 3);
		}
		assertReached("world map", () -> Engine.frameTick == 17, 20);
		frames(20);
		Field x = Engine.class.getDeclaredField("cursorX"), y = Engine.class.getDeclaredField("cursorY");
		x.setAccessible(true);
		y.setAccessible(true);
		while (x.getInt(null) > 82) {
			hold(LEFT, 1);
		}
		while (y.getInt(null) < 136) {
			hold(DOWN, 1);
		}
		while (y.getInt(null) > 142) {
			hold(UP, 1);
		}
		press(FIRE);
		assertReached("field", () -> GameScreen.state == 6 && Engine.frameTick == 1 && GameScreen.getFlag(1) == 2, 1000);
	}

	static int stored(byte[] record, int bsi, int slot) {
		int count = bsi & 0xf, i = (bsi >> 4) + slot * count, v = 0;
		for (int j = 0; j < count; j++) {
			v |= (record[i + j] & 0xff) << (j << 3);
		}
		return v;
	}

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sg_S-Normal", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void saveInTheVillageRefusedInAField() throws Exception {
		toNewGame();
		winOpeningBattle();
		assertFalse("the village", Screen.isActive());
		assertEquals("nothing saved yet", 0, stored(record(), 38321, 1));
		// refused until commission 3 is handed in
		openSystemMenu();
		press(FIRE);
		assertReached("save slots", () -> GameScreen.state == 14, 20);
		press(FIRE);
		frames(30);
		Field locked = GameScreen.class.getDeclaredField("featureLocked");
		locked.setAccessible(true);
		assertTrue("Tính năng này chưa mở", locked.getBoolean(null));
		press(FIRE);
		frames(10);
		pressUntil(RIGHT_SOFT, "map", () -> GameScreen.state == 6 && Engine.frameTick == 1);
		assertEquals("nothing saved", 0, stored(record(), 38321, 1));

		openSaving();
		saveByKeys(1);
		byte[] record = record();
		assertEquals("header", 1, stored(record, 1, 0));
		assertEquals("slot 1 used", 1, stored(record, 38321, 1));
		assertEquals("slot 0 still empty", 0, stored(record, 38321, 0));
		assertEquals("gold", Engine.player.maxHealth, stored(record, 36932, 1));
		assertEquals("level", Engine.player.level, stored(record, 37313, 1));
		assertEquals("item 0", 1, InventoryStore.getCount((byte) 0));

		// a field: out by the village exit, place 2 on the world map
		toField2();
		assertTrue("in a field", Screen.isActive());
		openSystemMenu();
		press(FIRE);
		frames(20);
		assertTrue("refusal notice", Engine.saveBlockedNoticeOpen);
		assertEquals("no save screen", 6, GameScreen.state);
		press(FIRE);
		frames(20);
		assertEquals("still on the system menu", 15, Engine.frameTick);
		assertEquals("nothing more saved", 0, stored(record(), 38321, 0));
	}
}
