package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 18: smith NPC (type 19, tool slot 0) → popup code 17 → "Cần #N# vàng, có sửa chữa không?"
 * (49) → yes → "…Đã chữa trị!" (46): the durability is full again and the fee is paid.
 */
public class RepairToolTest {

	@Test
	public void repairAWornTool() {
		toNewGame();
		winOpeningBattle();
		assertEquals("the herb rake from the new game", 1, Engine.getLevel((byte) 0));
		// three uses worn off (gathering is job 13); gold as the fields pay it
		for (int i = 0; i < 3; i++) {
			Engine.wearTool((byte) 0);
		}
		Engine.player.maxHealth = 200;
		openNpc(19);
		choose(17);
		assertReached("repair prompt", () -> Engine.frameTick == 49, 30);
		frames(10);
		press(LEFT);
		assertEquals("yes", 1, GameScreen.dialogSelection);
		pressUntil(FIRE, "repaired", () -> Engine.frameTick == 46);
		assertEquals(8, Engine.getToolDurability((byte) 0));
		assertEquals("fee (8 - 5) * 50", 50, Engine.player.maxHealth);
		frames(10);
		pressUntil(FIRE, "map", () -> Engine.frameTick == 1);
	}
}
