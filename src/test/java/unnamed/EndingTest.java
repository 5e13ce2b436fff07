package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CommissionsTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 25: a saved game in which main quest 11 was handed in is continued; the last main quest (12)
 * is accepted and handed in at its giver (type 27) by keys; its hand-in script (125) ends in
 * Engine 36, the fade and "Kết thúc"; a key → main menu.
 */
public class EndingTest {

	/**
	 * Puts slot 0 in the record store, before the game starts, as a game saved in the village after
	 * main quest 11 was handed in: main quests 0..11 done and 12 offered, the commissions they open
	 * (commission 3 handed in, which opens saving), places 0..13 open, the features and tools a new
	 * game gives, a level-20 player and five hours of play; in the bag the drop of the last field's
	 * boss, which quest 12 asks for. Written with the packed keys that Engine.saveGame writes.
	 */
	static void savedAfterQuest11() {
		GameDriver.frames(0); // GameDriver sets up the headless device and the record stores
		GameCanvas.loadRecord();
		GameCanvas.writePacked(1, 1, 0);
		GameCanvas.writePacked(1, 38321, 0);
		int[] features = { 35201, 35249, 35297, 35345, 35393, 35441, 35489, 35537 };
		for (int i = 0; i < features.length; i++) {
			GameCanvas.writePacked(1, features[i], 0);
		}
		for (int tool = 0; tool < 3; tool++) {
			GameCanvas.writePacked(8, 35828, tool);
			GameCanvas.writePacked(1, 36401, tool);
		}
		GameCanvas.writePacked((1 << 14) - 1, 36548, 0);
		GameCanvas.writePacked(14, 36740, 0);
		// the player: gold, experience, level, health (full at level 20), mana
		GameCanvas.writePacked(3000, 36932, 0);
		GameCanvas.writePacked(0, 37124, 0);
		GameCanvas.writePacked(20, 37313, 0);
		GameCanvas.writePacked(30 + 20 * 19, 37364, 0);
		GameCanvas.writePacked(20, 37556, 0);
		GameCanvas.writePacked(5, 37748, 0);
		for (int q = 0; q < 13; q++) {
			GameCanvas.writePacked(q < 12 ? 1 : 3, 5057, q);
		}
		for (int q = 0; q < 71; q++) {
			GameCanvas.writePacked(q == 3 ? 1 : QuestManager.unlockingQuests[q] <= 12 ? 3 : 0, 29297, q);
		}
		GameCanvas.writePacked(12, 5681, 0);
		for (int a = 1; a < 4; a++) {
			GameCanvas.writePacked(-1, 5681, a);
		}
		GameCanvas.writePacked(QuestManager.questGoalTargets[12][0], 17, 0);
		GameCanvas.writePacked(1, 1698, 0);
		for (int n = 1; n < 35; n++) {
			GameCanvas.writePacked(-1, 17, n);
		}
		GameCanvas.saveRecord();
	}

	@Test
	public void lastMainQuestLeadsToTheEnding() {
		savedAfterQuest11();
		toIdleMainMenu(RIGHT_SOFT);
		// with a saved game the menu opens on entry 1: the slots, then slot 0
		press(FIRE);
		assertReached("slots", () -> GameScreen.state == 15, 50);
		frames(5);
		press(FIRE);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave, 1000);
		frames(10);
		assertEquals(3, QuestManager.getState(12, false));

		openNpc(27);
		choose(14);
		assertReached("offer", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "accepted", () -> Engine.frameTick == 1 && !Engine.autoSave);
		assertEquals(2, QuestManager.getState(12, false));

		openNpc(27);
		choose(14);
		assertReached("completion notice", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "ending", () -> Engine.frameTick == 36);
		assertEquals(1, QuestManager.getState(12, false));
		assertEquals(0, InventoryStore.getCount(QuestManager.questGoalTargets[12][0]));
		assertEquals(15, GameScreen.getFlag(7));
		frames(40);
		press(FIRE);
		assertReached("main menu", () -> GameScreen.state == 2, 100);
	}
}
