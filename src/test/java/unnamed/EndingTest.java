package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 25: the last main quest (12) is offered and handed in at its giver (type 27) by keys; its
 * hand-in script (125) ends in Engine 36, the fade and "Kết thúc"; a key → main menu.
 */
public class EndingTest {

	@Test
	public void lastMainQuestLeadsToTheEnding() {
		toNewGame();
		// set here as the game stores it: main quests 0..11 handed in (12 is then offered)
		for (byte q = 0; q < 12; q++) {
			Input.addItem(q, false);
		}
		assertEquals(3, Input.getCount(12, false));
		toVillageFromHere();
		openNpc(27);
		choose(14);
		assertReached("offer", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "accepted", () -> Engine.frameTick == 1 && !Engine.autoSave);
		assertEquals(2, Input.getCount(12, false));

		// the boss drop of the last field, given here
		InventoryStore.add(Input.questGoalTargets[12][0], 1);
		frames(5);
		openNpc(27);
		choose(14);
		assertReached("completion notice", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "ending", () -> Engine.frameTick == 36);
		assertEquals(1, Input.getCount(12, false));
		assertEquals(15, GameScreen.getFlag(7));
		frames(40);
		press(FIRE);
		assertReached("main menu", () -> GameScreen.state == 2, 100);
	}

	static void toVillageFromHere() {
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave, 1000);
		frames(10);
	}
}
