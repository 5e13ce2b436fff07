package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 17: grocery NPC (type 16) → popup code 5 sell tab / code 4 buy tab (44): "Bán thành công!",
 * "Mua sắm thành công!", "Không đủ vàng!"; tool shop NPC (type 5) → code 4 → upgrades (43).
 */
public class BuySellTest {

	static void chooseInShop(int code) {
		for (int i = 0; i < 4 && popupCode() != code; i++) {
			press(DOWN);
			frames(2);
		}
		assertEquals(code, popupCode());
		press(FIRE);
		frames(10);
	}

	static int tab() {
		try {
			java.lang.reflect.Field f = Engine.class.getDeclaredField("tabIndex");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static boolean merchantHere() {
		for (int i = 0; i < Engine.unitCount; i++) {
			if (Engine.sprites[i] instanceof Monster && Engine.sprites[i].unitType == 5) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sellBuyAndUpgrade() {
		toNewGame();
		winOpeningBattle();
		// the grocery sells the dishes whose recipe is unlocked
		CookTest.unlockFirstRecipe();
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
		InventoryStore.add((byte) 27, 5);
		int gold = Engine.player.maxHealth;

		openNpc(16);
		choose(5);
		assertReached("sell tab", () -> Engine.frameTick == 44 && tab() == 1, 30);
		frames(5);
		int slot = 0;
		while (InventoryStore.slotTypes[slot] != 27) {
			slot++;
		}
		press(DOWN);
		while (Engine.menuCursor != slot) {
			press(RIGHT);
		}
		press(FIRE);
		chooseInShop(5);
		assertEquals("the whole amount", 5, Engine.count);
		pressUntil(FIRE, "sold", () -> Engine.resultDialogOpen);
		assertEquals(gold + 5 * ItemInfo.sellPrices[27], Engine.player.maxHealth);
		assertEquals(0, InventoryStore.getCount((byte) 27));
		pressUntil(FIRE, "closed", () -> !Engine.resultDialogOpen);

		// up off the grid, then left to the buy tab; slot 0 = dish 1
		while (Engine.menuCursor >= 0) {
			press(UP);
		}
		press(LEFT);
		assertEquals(0, tab());
		gold = Engine.player.maxHealth;
		press(FIRE);
		press(FIRE);
		chooseInShop(4);
		hold(RIGHT, 3);
		assertEquals(2, Engine.count);
		pressUntil(FIRE, "bought", () -> Engine.resultDialogOpen);
		assertEquals(gold - 2 * ItemInfo.itemPrices[1], Engine.player.maxHealth);
		assertEquals(2, InventoryStore.getCount((byte) 1));
		pressUntil(FIRE, "closed", () -> !Engine.resultDialogOpen);
		gold = Engine.player.maxHealth;
		press(FIRE);
		chooseInShop(4);
		hold(RIGHT, 30);
		pressUntil(FIRE, "not enough gold", () -> Engine.resultDialogOpen);
		assertEquals(gold, Engine.player.maxHealth);
		assertEquals(2, InventoryStore.getCount((byte) 1));
		pressUntil(FIRE, "closed", () -> !Engine.resultDialogOpen);
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);

		// the travelling merchant comes, one village load in two, while an upgrade or a recipe is
		// for sale: the first ones need the third field cleared (progress bit 3); gold as the
		// fields pay it
		GameScreen.setFlag(6, GameScreen.getFlag(6) | 1 << 3);
		Engine.player.maxHealth = 2500;
		for (int i = 0; i < 20 && !merchantHere(); i++) {
			GameScreen.enterArea(0, 500, 275, (byte) 2, true);
			assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave, 1000);
		}
		frames(10);
		openNpc(5);
		choose(4);
		assertReached("tool shop", () -> Engine.frameTick == 43, 30);
		frames(5);
		for (int i = 0; i < 5 && tab() != 2; i++) {
			press(RIGHT);
		}
		press(DOWN);
		press(FIRE);
		chooseInShop(19);
		press(LEFT);
		assertEquals("yes", 1, GameScreen.dialogSelection);
		pressUntil(FIRE, "upgraded", () -> Engine.getLevel((byte) 0) == 2);
		assertEquals(500, Engine.player.maxHealth);
		assertEquals(24, Engine.getToolDurability((byte) 0));
		pressUntil(FIRE, "closed", () -> !Engine.resultDialogOpen);
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
	}
}
