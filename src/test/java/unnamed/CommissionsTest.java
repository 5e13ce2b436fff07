package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;


import java.lang.reflect.Field;

import org.junit.Test;

import game.Engine;
import game.GameScreen;

/**
 * Job 19: commission NPC (type 15) → popup (45) code 16 → board (42): take commission 0 on the
 * "can take" tab, read its details (16), hand it in on the "taken" tab for the reward; main
 * quest 0 handed in to its giver through popup code 14 (script 101) opens main quest 1.
 */
public class CommissionsTest {

	/** The village, entered as the world map's -7 does (a new game starts in the first field). */
	static void toVillage() {
		toNewGame();
		GameScreen.enterArea(0, 500, 275, (byte) 2, true);
		assertReached("village", () -> GameScreen.state == 6 && Engine.frameTick == 1 && !Engine.autoSave, 1000);
		frames(10);
	}

	/** Taps the key until the condition holds (a tap can fall between two input frames). */
	/** Walks below the NPC of that type, then up until it is in reach, and opens its popup. */
	static void openNpc(int type) {
		BattleUnit npc = null;
		for (int i = 0; i < Engine.unitCount; i++) {
			if (Engine.sprites[i] instanceof Monster && Engine.sprites[i].unitType == type) {
				npc = Engine.sprites[i];
			}
		}
		assertTrue("NPC " + type + " in the village", npc != null);
		FightTest.walkTo(npc.posX, npc.posY + 20);
		for (int i = 0; i < 40 && ((PlayerUnit) Engine.player).findTalkTarget() < 0; i++) {
			hold(UP, 1);
		}
		pressUntil(FIRE, "popup", () -> Engine.frameTick == 45);
		assertEquals(type, Engine.targetMonster);
		frames(5);
	}

	/** In the popup (45), moves the cursor to the entry with that code and chooses it. */
	static void choose(int code) {
		for (int i = 0; i < 6 && popupCode() != code; i++) {
			press(DOWN);
			frames(2);
		}
		assertEquals(code, popupCode());
		press(FIRE);
	}

	/** On the board's "can take" tab, with commission q selected: popup entry 2, yes to the escrow. */
	static void take(int q) {
		pressUntil(FIRE, "board popup", () -> Engine.actionPending);
		press(DOWN);
		pressUntil(FIRE, "escrow question", () -> Engine.askedToBuy);
		frames(10);
		press(LEFT);
		assertEquals("yes", 1, GameScreen.dialogSelection);
		pressUntil(FIRE, "taken", () -> QuestManager.getState(q, true) == 2);
		frames(10);
		pressUntil(FIRE, "notice closed", () -> !Engine.commissionNoticeOpen);
	}

	/** From play in the village: takes commission q on the board beside NPC 15, back on the map after. */
	static void takeOnTheBoard(int q) {
		openNpc(15);
		choose(16);
		assertReached("board", () -> Engine.frameTick == 42, 30);
		frames(5);
		pressUntil(FIRE, "the list", () -> Engine.menuCursor >= 0);
		pressUntil(DOWN, "commission " + q, () -> Engine.commissionIds[Engine.menuCursor] == q);
		take(q);
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
	}

	/** The page that the book reader (state 29) shows. */
	static Object bookText() throws Exception {
		Field world = GameScreen.class.getDeclaredField("world"), message = Engine.class.getDeclaredField("message");
		world.setAccessible(true);
		message.setAccessible(true);
		return message.get(world.get(null));
	}

	static int popupCode() {
		try {
			java.lang.reflect.Field codes = Engine.class.getDeclaredField("actionCodes");
			java.lang.reflect.Field index = Engine.class.getDeclaredField("actionIndex");
			codes.setAccessible(true);
			index.setAccessible(true);
			return ((byte[]) codes.get(null))[index.getInt(null)];
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Each commission asks for what its name says: herbs, firewood, enemies, a dish, fruit, timber. */
	@Test
	public void eachCommissionAsksForWhatItsNameGives() {
		start();
		GameScreen.loadTextPages();
		String[] names = { "Thu hái thảo dược", "Củi cho mùa đông", "Món ăn nóng", "Trái cây tươi", "Gỗ quý" };
		int[][] items = { { 17, 28 }, { 35, 35 }, { 1, 8 }, { 29, 34 }, { 36, 50 } };
		for (int q = 0; q < 71; q++) {
			String name = GameScreen.mapData.getString(q << 2);
			int kind = 0;
			while (kind < names.length && !name.startsWith(names[kind])) {
				kind++;
			}
			byte target = QuestManager.altQuestGoalTargets[q][0];
			if (kind == names.length) {
				assertEquals(name, 3, QuestManager.altQuestGoalTypes[q][0]);
			} else {
				assertEquals(name, 2, QuestManager.altQuestGoalTypes[q][0]);
				assertTrue(name + " asks for " + ItemInfo.itemNames[target], target >= items[kind][0] && target <= items[kind][1]);
			}
		}
	}

	@Test
	public void takeAndHandInACommissionAndAMainQuest() throws Exception {
		toVillage();
		openNpc(15);
		choose(16);
		assertReached("board", () -> Engine.frameTick == 42, 30);
		frames(5);
		assertEquals("tab 'can take' lists commissions 0..5", 6, Engine.commissionIds.length);
		assertEquals(0, Engine.commissionIds[0]);

		// fire → popup (1 details, 2 take); details first
		pressUntil(FIRE, "board popup", () -> Engine.actionPending);
		pressUntil(FIRE, "details", () -> Engine.frameTick == 16);
		frames(10);
		pressUntil(FIRE, "back on the board", () -> Engine.frameTick == 42);
		frames(5);
		take(0);
		assertEquals(0, QuestManager.slotIds[1]);

		// "taken" tab: the commission is there; with its 3 items (item 18, given here) it can be handed in
		pressUntil(RIGHT, "taken tab", () -> Engine.commissionIds == QuestManager.acceptedList);
		assertEquals(1, Engine.commissionIds.length);
		assertEquals(0, Engine.commissionIds[0]);
		InventoryStore.add((byte) QuestManager.altQuestGoalTargets[0][0], QuestManager.altQuestGoalAmounts[0][0]);
		int gold = Engine.player.maxHealth;
		int exp = Engine.player.experience;
		pressUntil(FIRE, "board popup", () -> Engine.actionPending);
		assertEquals("hand in", 18, popupCode());
		pressUntil(FIRE, "items given up", () -> Engine.hasLostItems);
		frames(10);
		pressUntil(FIRE, "reward notice", () -> Engine.rewardNoticeOpen);
		frames(10);
		pressUntil(FIRE, "handed in", () -> QuestManager.getState(0, true) == 1);
		assertEquals(gold + Formulas.getGoldReward((byte) 0, true), Engine.player.maxHealth);
		assertTrue("experience", Engine.player.experience > exp || Engine.player.level > 1);
		assertEquals(0, InventoryStore.getCount(QuestManager.altQuestGoalTargets[0][0]));
		assertEquals(-1, QuestManager.slotIds[1]);
		pressUntil(RIGHT, "done tab", () -> Engine.commissionIds == QuestManager.completedList);
		assertEquals(1, Engine.commissionIds.length);
		assertEquals(0, Engine.commissionIds[0]);
		pressUntil(RIGHT_SOFT, "map", () -> Engine.frameTick == 1);
		takeAndHandInAtTheVillageNpcs();

		// main quest 0 (accepted by the new game's script): its giver (type 4) takes the boss drop
		assertEquals(2, QuestManager.getState(0, false));
		// without its boss drop, the giver reminds of the task
		openNpc(QuestManager.getQuestNpc(0, false));
		choose(14);
		assertReached("reminder", () -> Engine.frameTick == 29, 30);
		assertEquals(GameScreen.saveTexts.getString(3), bookText());
		pressUntil(FIRE, "map", () -> Engine.frameTick == 1);
		assertEquals("still in progress", 2, QuestManager.getState(0, false));
		InventoryStore.add(QuestManager.questGoalTargets[0][0], 1);
		frames(5);
		openNpc(QuestManager.getQuestNpc(0, false));
		choose(14);
		assertReached("completion notice", () -> Engine.frameTick == 34, 30);
		gold = Engine.player.maxHealth;
		frames(10);
		pressUntil(FIRE, "quest 0 done", () -> QuestManager.getState(0, false) == 1);
		assertEquals(gold + Formulas.getGoldReward((byte) 0, false), Engine.player.maxHealth);
		assertEquals(3, QuestManager.getState(1, false));
		assertEquals(1, QuestManager.slotIds[0]);
		assertReached("script over", () -> Engine.frameTick == 1 && !Engine.autoSave, 100);
		assertEquals("the next place opens", 3, GameScreen.getFlag(7));
	}

	/**
	 * The village NPCs' quest entry (14), with commission 0 done: NPC 0 gives the next one (1), its
	 * turn-in NPC (6) hands it in; NPC 15's entry says commission 4's task and never hands it in.
	 */
	static void takeAndHandInAtTheVillageNpcs() throws Exception {
		openNpc(0);
		choose(14);
		assertReached("taken", () -> QuestManager.getState(1, true) == 2 && Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "map", () -> Engine.frameTick == 1 && !Engine.autoSave);
		assertEquals(1, QuestManager.slotIds[1]);

		InventoryStore.add(QuestManager.altQuestGoalTargets[1][0], QuestManager.altQuestGoalAmounts[1][0]);
		frames(5);
		int gold = Engine.player.maxHealth;
		openNpc(6);
		choose(14);
		assertReached("completion notice", () -> Engine.frameTick == 34, 30);
		frames(10);
		pressUntil(FIRE, "handed in", () -> QuestManager.getState(1, true) == 1);
		assertEquals(gold + Formulas.getGoldReward((byte) 1, true), Engine.player.maxHealth);
		assertEquals(0, InventoryStore.getCount(QuestManager.altQuestGoalTargets[1][0]));
		assertReached("map", () -> Engine.frameTick == 1 && !Engine.autoSave, 100);

		// commission 4, taken on the board and not done: NPC 15's entry says its task
		takeOnTheBoard(4);
		openNpc(15);
		choose(14);
		assertReached("task", () -> Engine.frameTick == 29, 30);
		assertEquals(GameScreen.mapData.getString((4 << 2) + 3), bookText());
		pressUntil(FIRE, "map", () -> Engine.frameTick == 1 && !Engine.autoSave);
		assertEquals("still taken", 2, QuestManager.getState(4, true));
	}
}
