package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 13: in a cleared field cell, fire at a gathering spot starts gathering (action 25, then 21..23
 * by the spot's tool): items are added, the tool's durability falls; a worn-out tool gives
 * "Không đủ độ bền".
 */
public class GatherTest {

	static int itemTotal() {
		int n = 0;
		for (byte i = 0; i < 60; i++) {
			n += InventoryStore.getCount(i);
		}
		return n;
	}

	static void clearCell() {
		// the boss's fall (last cell) ends the fights of the cell, its other enemies included
		for (int i = 0; i < 3000 && GameScreen.slotStatus[GameScreen.cursorIndex] != 2 && FightTest.nearestEnemy() != null; i++) {
			FightTest.fightStep(FightTest.nearestEnemy());
			for (int j = 0; j < 30 && Engine.frameTick != 1; j++) {
				press(FIRE);
				frames(3);
			}
		}
		assertReached("cell cleared", () -> GameScreen.slotStatus[GameScreen.cursorIndex] == 2, 100);
		closeLevelUpNotice();
	}

	/** Walks onto gathering spot i of area 2 (in reach: 3 px vertically, 20 px horizontally). */
	static void walkToSpot(int i) {
		int[] xy = Screen.doorPositions[(2 << 1) + i];
		FightTest.walkTo(xy[0] + 12, xy[1]);
		for (int k = 0; k < 10 && Engine.player.posY != xy[1]; k++) {
			hold(Engine.player.posY < xy[1] ? DOWN : UP, 1);
		}
	}

	@Test
	public void fireAtASpotGathersItemsAndWearsTheTool() {
		toNewGame();
		// the opening battle (area 1) rolls no spots; the world map's entry into the next field does
		FightTest.playOpening();
		// the fights of the second field at a level that wins them
		levelUpTo(4);
		for (byte t = 0; t < 3; t++) {
			assertEquals("tool " + t + " given with the new game", 1, Engine.getLevel(t));
			assertEquals("tool " + t + " durability", 8, Engine.getToolDurability(t));
		}
		int gained = 0;
		// a roll of 80..99 finds nothing (tool still used): bounded retries in a fresh cell
		for (int attempt = 0; attempt < 6 && gained == 0; attempt++) {
			for (int k = 0; k < 20 && !((GameScreen.slotFlags[0] & 3) != 0 && (GameScreen.slotFlags[0] >> 2 & 3) != 0); k++) {
				FightTest.enterField(2);
			}
			assertTrue("two spots in the first cell", (GameScreen.slotFlags[0] >> 2 & 3) != 0);
			clearCell();
			frames(10);
			int tool = (GameScreen.slotFlags[0] & 3) == 1 ? 0 : (GameScreen.slotFlags[0] & 3) == 2 ? 2 : 1;
			int durability = Engine.getToolDurability((byte) tool);
			walkToSpot(0);
			if (((PlayerUnit) Engine.player).findGatherSpot(false) != 0) {
				continue;
			}
			int items = itemTotal();
			press(FIRE);
			assertTrue("gathering", Engine.player.actionState == 25 || Engine.player.actionState >= 21 && Engine.player.actionState <= 23);
			assertReached("gathered", () -> Engine.player.actionState == 0, 200);
			gained = itemTotal() - items;
			assertEquals("durability fell", durability - 1, Engine.getToolDurability((byte) tool));
		}
		assertTrue("1..3 + tool level items, got " + gained, gained >= 2 && gained <= 4);
		for (int k = 0; k < 8; k++) {
			Engine.wearTool((byte) 0);
			Engine.wearTool((byte) 1);
			Engine.wearTool((byte) 2);
		}
		frames(40);
		walkToSpot(1);
		int items = itemTotal();
		Engine.messageShown = false;
		press(FIRE);
		frames(5);
		assertTrue("worn-out notice", Engine.messageShown);
		assertEquals("no gathering", 0, Engine.player.actionState);
		assertEquals(items, itemTotal());
	}
}
