package unnamed;

import game.Engine;

/**
 * The quest manager: the 13 main quests (side = false) and the 71 commissions (side = true),
 * their states, goals, progress and rewards, and the active-quest list.
 *
 * States: 0 not open, 1 completed, 2 accepted, 3 available. Goal types: 1 a flag, 2 hold an item
 * (target = item id, progress = backpack count), 3 kill (target = enemy type, -1 any enemy).
 */
public final class QuestManager {

	private static final byte[] questStates = new byte[13];

	// the commission states (the save-slot screen reads them at key 29297)
	public static final byte[] commissionStates = new byte[71];

	// [0] the current main quest, [1..3] accepted commissions packed from 1; -1 empty
	public static final byte[] slotIds = {0, -1, -1, -1};

	public static int entryCount;
	public static int pendingCount;

	// quest-board lists: commissions in state 3, 2 and 1
	public static int firstTabSize, secondTabSize, thirdTabSize;
	public static byte[] availableList = new byte[0], acceptedList = new byte[0], completedList = new byte[0];

	// counters of the stage-13 (commission 67) and stage-14 (commission 70) chains, set by scripts
	public static int firstChainCounter;
	public static int secondChainCounter;

	// stage (place) of each quest
	public static final byte[] questPlaces = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
	};
	public static final byte[] altQuestPlaces = {
		1, 1, 1, 1, 1, 1, 7, 8, 9, 10, 11, 12, 13, 14, 1, 2, 3, 4, 5, 6,
		7, 8, 9, 10, 11, 12, 13, 14, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
		13, 14, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 1, 2, 3, 4,
		5, 6, 7, 8, 9, 10, 11, 13, 13, 14, 14
	};

	// each main quest asks for the item its field's boss drops
	public static final byte[][] questGoalTypes = {
		{2}, {2}, {2}, {2}, {2}, {2}, {2}, {2}, {2}, {2},
		{2}, {2}, {2}
	};
	public static final byte[][] questGoalTargets = {
		{51}, {52}, {53}, {54}, {55}, {56}, {57}, {58}, {59}, {60},
		{61}, {62}, {63}
	};
	public static final int[][] questGoalAmounts = {
		{1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1}, {1},
		{1}, {1}, {1}
	};
	public static final int[][] questGoalProgress = new int[13][];
	public static final byte[][] questGoalDone = new byte[13][];

	public static final byte[][] altQuestGoalTypes = {
		{2}, {2}, {3}, {2}, {2}, {2}, {3}, {2}, {2}, {3},
		{2}, {2}, {2}, {3}, {2}, {2}, {3}, {2}, {2}, {2},
		{3}, {2}, {2}, {3}, {2}, {2}, {2}, {3}, {2}, {2},
		{3}, {2}, {2}, {2}, {3}, {2}, {2}, {3}, {2}, {2},
		{2}, {3}, {2}, {2}, {3}, {2}, {2}, {2}, {3}, {2},
		{2}, {3}, {2}, {2}, {2}, {3}, {2}, {2}, {3}, {2},
		{2}, {2}, {3}, {2}, {2}, {3}, {2}, {3}, {2}, {3},
		{3}
	};
	public static final byte[][] altQuestGoalTargets = {
		{17}, {35}, {-1}, {1}, {29}, {36}, {-1}, {18}, {35}, {-1},
		{2}, {30}, {37}, {-1}, {19}, {35}, {-1}, {3}, {31}, {38},
		{-1}, {20}, {35}, {-1}, {4}, {32}, {39}, {-1}, {21}, {35},
		{-1}, {5}, {33}, {40}, {-1}, {22}, {35}, {-1}, {6}, {34},
		{41}, {-1}, {23}, {35}, {-1}, {7}, {29}, {42}, {-1}, {24},
		{35}, {-1}, {8}, {30}, {43}, {-1}, {25}, {35}, {-1}, {1},
		{31}, {44}, {-1}, {26}, {35}, {-1}, {2}, {14}, {45}, {-1},
		{15}
	};
	public static final int[][] altQuestGoalAmounts = {
		{3}, {3}, {5}, {1}, {3}, {3}, {5}, {3}, {3}, {5},
		{1}, {3}, {3}, {5}, {4}, {4}, {6}, {1}, {4}, {4},
		{6}, {4}, {4}, {6}, {1}, {4}, {4}, {6}, {5}, {5},
		{7}, {2}, {5}, {5}, {7}, {5}, {5}, {7}, {2}, {5},
		{5}, {7}, {6}, {6}, {8}, {2}, {6}, {6}, {8}, {6},
		{6}, {8}, {2}, {6}, {6}, {8}, {7}, {7}, {9}, {3},
		{7}, {7}, {9}, {7}, {7}, {9}, {3}, {1}, {7}, {9},
		{1}
	};
	public static final int[][] altQuestGoalProgress = new int[71][];
	public static final byte[][] altQuestGoalDone = new byte[71][];

	/**
	 * Main quest + 1 whose completion opens each commission; 0 = open from the start. Formulas
	 * also reads it to rate main-quest rewards.
	 */
	public static final byte[] unlockingQuests = {
		0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3,
		4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7,
		8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11,
		12, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13
	};

	// the NPC type that gives each main quest
	private static final byte[] questNpcs = {4, 7, 8, 11, 12, 18, 20, 21, 22, 23, 25, 26, 27};

	// commissions 0..4 are handed in to these NPCs
	private static final byte[] turnInNpcs = {2, 6, 19, 1, 15};

	static {
		for (int q = 0; q < 13; q++) {
			questGoalProgress[q] = new int[questGoalTypes[q].length];
			questGoalDone[q] = new byte[questGoalTypes[q].length];
		}
		for (int q = 0; q < 71; q++) {
			altQuestGoalProgress[q] = new int[altQuestGoalTypes[q].length];
			altQuestGoalDone[q] = new byte[altQuestGoalTypes[q].length];
		}
	}

	public static void reset() {
		for (int q = 0; q < 13; q++) {
			questStates[q] = 0;
			clearGoals(q, false);
		}
		for (int q = 0; q < 71; q++) {
			commissionStates[q] = unlockingQuests[q] == 0 ? (byte) 3 : (byte) 0;
			clearGoals(q, true);
		}
		questStates[0] = 3;
		slotIds[0] = 0;
		slotIds[1] = slotIds[2] = slotIds[3] = -1;
		firstChainCounter = secondChainCounter = 0;
		recount();
	}

	private static void clearGoals(int q, boolean side) {
		int[] progress = side ? altQuestGoalProgress[q] : questGoalProgress[q];
		byte[] done = side ? altQuestGoalDone[q] : questGoalDone[q];
		for (int g = 0; g < progress.length; g++) {
			progress[g] = 0;
			done[g] = 0;
		}
	}

	private static void recount() {
		entryCount = 0;
		pendingCount = 0;
		for (int i = 0; i < slotIds.length; i++) {
			if (slotIds[i] >= 0) {
				entryCount++;
				if (i > 0)
					pendingCount++;
			}
		}
	}

	public static int getState(int q, boolean side) {
		if (q < 0)
			return 0;
		return side ? commissionStates[q] : questStates[q];
	}

	/**
	 * Every goal of q is met: a flag set, enough of the item in the backpack, enough kills.
	 */
	public static boolean isComplete(int q, boolean side) {
		if (q < 0)
			return false;
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		int[] amounts = side ? altQuestGoalAmounts[q] : questGoalAmounts[q];
		for (int g = 0; g < types.length; g++) {
			switch (types[g]) {
			case 1:
				if ((side ? altQuestGoalDone[q][g] : questGoalDone[q][g]) == 0)
					return false;
				break;
			case 2:
				if (InventoryStore.getCount(targets[g]) < amounts[g])
					return false;
				break;
			case 3:
				if ((side ? altQuestGoalProgress[q][g] : questGoalProgress[q][g]) < amounts[g])
					return false;
				break;
			}
		}
		return true;
	}

	/**
	 * Collects the commissions in the given state (3, 2 or 1) for the quest board's tabs 0, 1, 2.
	 */
	public static void listByState(byte state) {
		int n = 0;
		for (int q = 0; q < 71; q++)
			if (commissionStates[q] == state)
				n++;
		byte[] list = new byte[n];
		n = 0;
		for (int q = 0; q < 71; q++)
			if (commissionStates[q] == state)
				list[n++] = (byte) q;
		switch (state) {
		case 3:
			availableList = list;
			firstTabSize = n;
			break;
		case 2:
			acceptedList = list;
			secondTabSize = n;
			break;
		case 1:
			completedList = list;
			thirdTabSize = n;
			break;
		}
	}

	/**
	 * Accepts q: a main quest becomes the current one, a commission takes the first free slot.
	 */
	public static void accept(byte q, boolean side) {
		if (side) {
			commissionStates[q] = 2;
			for (int i = 1; i < slotIds.length; i++) {
				if (slotIds[i] < 0) {
					slotIds[i] = q;
					break;
				}
			}
		} else {
			questStates[q] = 2;
			slotIds[0] = q;
		}
		clearGoals(q, side);
		recount();
	}

	/**
	 * Hands q in: gives up the goal items, pays the gold and experience rewards, and opens what
	 * comes next (the next main quest, the commissions it unlocks).
	 */
	public static void handIn(byte q, boolean side) {
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		int[] amounts = side ? altQuestGoalAmounts[q] : questGoalAmounts[q];
		for (int g = 0; g < types.length; g++)
			if (types[g] == 2)
				InventoryStore.consume(targets[g], amounts[g]);
		Engine.player.maxHealth += Formulas.getGoldReward(q, side);
		Engine.player.addExperience(Formulas.getExperienceReward(q, side));
		if (side) {
			// commission 3 opens saving (loadGame keeps it only then), on the board as at its NPC
			if (q == 3)
				Engine.autoFire = true;
			commissionStates[q] = 1;
			for (int i = 1; i < slotIds.length; i++) {
				if (slotIds[i] == q) {
					for (int j = i; j < slotIds.length - 1; j++)
						slotIds[j] = slotIds[j + 1];
					slotIds[slotIds.length - 1] = -1;
					break;
				}
			}
		} else {
			questStates[q] = 1;
			if (q + 1 < questStates.length) {
				questStates[q + 1] = 3;
				slotIds[0] = (byte) (q + 1);
			} else {
				slotIds[0] = -1;
			}
			for (int i = 0; i < 71; i++)
				if (unlockingQuests[i] == q + 1 && commissionStates[i] == 0)
					commissionStates[i] = 3;
		}
		recount();
	}

	/**
	 * 0 can be taken; 1 not enough gold for the escrow; 2 no free commission slot; 3 already
	 * taken.
	 */
	public static int checkAccept(byte q, boolean side, boolean unused) {
		if (getState(q, side) == 2)
			return 3;
		if (pendingCount >= slotIds.length - 1)
			return 2;
		if (Engine.player.maxHealth < Formulas.getEscrowGold(q, side))
			return 1;
		return 0;
	}

	/**
	 * q is accepted and asks for the item (only while still short of it, unless includeDone).
	 */
	public static boolean needsItem(byte item, byte q, boolean side, boolean includeDone) {
		if (getState(q, side) != 2)
			return false;
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		int[] amounts = side ? altQuestGoalAmounts[q] : questGoalAmounts[q];
		for (int g = 0; g < types.length; g++)
			if (types[g] == 2 && targets[g] == item && (includeDone || InventoryStore.getCount(item) < amounts[g]))
				return true;
		return false;
	}

	// index of the kill goal of q that counts this enemy (target -1 counts any), or -1
	private static int killGoal(byte enemy, byte q, boolean side, boolean includeDone) {
		if (getState(q, side) != 2)
			return -1;
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		int[] amounts = side ? altQuestGoalAmounts[q] : questGoalAmounts[q];
		int[] progress = side ? altQuestGoalProgress[q] : questGoalProgress[q];
		for (int g = 0; g < types.length; g++)
			if (types[g] == 3 && (targets[g] == enemy || targets[g] < 0) && (includeDone || progress[g] < amounts[g]))
				return g;
		return -1;
	}

	public static boolean countsKill(byte enemy, byte q, boolean side, boolean includeDone) {
		return killGoal(enemy, q, side, includeDone) >= 0;
	}

	/**
	 * The kill goal of q aimed at exactly this enemy, or -1.
	 */
	public static int findKillGoal(byte enemy, byte q, boolean side) {
		if (q < 0)
			return -1;
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		for (int g = 0; g < types.length; g++)
			if (types[g] == 3 && targets[g] == enemy)
				return g;
		return -1;
	}

	public static int killProgress(byte enemy, byte q, boolean side) {
		int g = killGoal(enemy, q, side, true);
		if (g < 0)
			return 0;
		return side ? altQuestGoalProgress[q][g] : questGoalProgress[q][g];
	}

	/**
	 * The amount asked by the goal of that type and target (a kill goal on any enemy matches too).
	 */
	public static int goalAmount(byte goalType, byte target, byte q, boolean side) {
		if (q < 0)
			return 0;
		byte[] types = side ? altQuestGoalTypes[q] : questGoalTypes[q];
		byte[] targets = side ? altQuestGoalTargets[q] : questGoalTargets[q];
		for (int g = 0; g < types.length; g++)
			if (types[g] == goalType && (targets[g] == target || goalType == 3 && targets[g] < 0))
				return side ? altQuestGoalAmounts[q][g] : questGoalAmounts[q][g];
		return 0;
	}

	/**
	 * Counts one kill of this enemy for q.
	 */
	public static void countKill(byte enemy, byte q, boolean side) {
		int g = killGoal(enemy, q, side, false);
		if (g < 0)
			return;
		if (side)
			altQuestGoalProgress[q][g]++;
		else
			questGoalProgress[q][g]++;
	}

	public static byte getQuestNpc(int q, boolean side) {
		return questNpcs[q];
	}

	/**
	 * The main quest this NPC gives: the current one if it is the NPC's, else the first, else -1.
	 */
	public static int questForNpc(int npc) {
		if (slotIds[0] >= 0 && questNpcs[slotIds[0]] == npc)
			return slotIds[0];
		for (int q = 0; q < questNpcs.length; q++)
			if (questNpcs[q] == npc)
				return q;
		return -1;
	}

	// scripts of main quest q: the offer (state 3), the hand-in (state 2, done), the reminder
	public static int offerScript(int q) {
		return 100 + (q << 1);
	}

	public static int handInScript(int q) {
		return 101 + (q << 1);
	}

	public static int reminderScript(int q) {
		return 126 + q;
	}

	// script run when the boss drop of q is picked up; -1 none (the quest is handed in at its NPC)
	public static int pickupScript(int q) {
		return -1;
	}

	// script run at the last cell of q's stage; -1 none
	public static int stageEndScript(int q) {
		return -1;
	}

	/**
	 * The accepted main quest takes place at this stage.
	 */
	public static boolean isQuestAtStage(byte stage) {
		return slotIds[0] >= 0 && questStates[slotIds[0]] == 2 && questPlaces[slotIds[0]] == stage;
	}

	/**
	 * Per frame: the NPC quest markers (3 offers a quest, 2 one in progress, 1 one to hand in).
	 */
	public static void updateNpcMarkers() {
		for (int i = 0; i < 29; i++)
			Monster.setMarker(i, (byte) 0);
		if (slotIds[0] >= 0) {
			switch (questStates[slotIds[0]]) {
			case 3:
				Monster.setMarker(questNpcs[slotIds[0]], (byte) 3);
				break;
			case 2:
				Monster.setMarker(questNpcs[slotIds[0]], isComplete(slotIds[0], false) ? (byte) 1 : (byte) 2);
				break;
			}
		}
		for (int q = 0; q <= 4; q++) {
			switch (commissionStates[q]) {
			case 3:
				Monster.setMarker(0, (byte) 3);
				break;
			case 2:
				if (Monster.getMarker(0) == 0)
					Monster.setMarker(0, (byte) 2);
				// its NPC's quest entry (script 78 + 2q) hands it in, so it shows once it is complete
				if (isComplete(q, true))
					Monster.setMarker(turnInNpcs[q], (byte) 1);
				break;
			}
		}
	}

	// script operations 67, 68, 76 and 77: set or clear the two chain counters
	public static void setFirstChain(int value) {
		firstChainCounter = value;
	}

	public static void setSecondChain(int value) {
		secondChainCounter = value;
	}

	public static void clearFirstChain() {
		firstChainCounter = 0;
	}

	public static void clearSecondChain() {
		secondChainCounter = 0;
	}

	/**
	 * Per save slot: main states (key 5057), the active list (5681), the two counters (5873,
	 * 5921), the goal progress and flags of the active quests (5970, 7505, four goals each) and
	 * the commission states (29297).
	 */
	public static void save() {
		for (int q = 0; q < 13; q++)
			GameCanvas.writePacked(questStates[q], 5057, q + Engine.slot * 13);
		for (int q = 0; q < 71; q++)
			GameCanvas.writePacked(commissionStates[q], 29297, q + Engine.slot * 71);
		for (int a = 0; a < 4; a++) {
			GameCanvas.writePacked(slotIds[a], 5681, a + Engine.slot * 4);
			for (int g = 0; g < 4; g++) {
				int progress = 0, done = 0;
				if (slotIds[a] >= 0 && g < (a > 0 ? altQuestGoalTypes[slotIds[a]] : questGoalTypes[slotIds[a]]).length) {
					progress = a > 0 ? altQuestGoalProgress[slotIds[a]][g] : questGoalProgress[slotIds[a]][g];
					done = a > 0 ? altQuestGoalDone[slotIds[a]][g] : questGoalDone[slotIds[a]][g];
				}
				GameCanvas.writePacked(progress, 5970, a * 4 + g + Engine.slot * 16);
				GameCanvas.writePacked(done, 7505, a * 4 + g + Engine.slot * 16);
			}
		}
		GameCanvas.writePacked(firstChainCounter, 5873, Engine.slot);
		GameCanvas.writePacked(secondChainCounter, 5921, Engine.slot);
	}

	public static void load() {
		for (int q = 0; q < 13; q++) {
			questStates[q] = (byte) GameCanvas.readPacked(5057, q + Engine.slot * 13);
			clearGoals(q, false);
		}
		for (int q = 0; q < 71; q++) {
			commissionStates[q] = (byte) GameCanvas.readPacked(29297, q + Engine.slot * 71);
			clearGoals(q, true);
		}
		for (int a = 0; a < 4; a++) {
			slotIds[a] = (byte) GameCanvas.readPacked(5681, a + Engine.slot * 4);
			if (slotIds[a] < 0)
				continue;
			int[] progress = a > 0 ? altQuestGoalProgress[slotIds[a]] : questGoalProgress[slotIds[a]];
			byte[] done = a > 0 ? altQuestGoalDone[slotIds[a]] : questGoalDone[slotIds[a]];
			for (int g = 0; g < progress.length && g < 4; g++) {
				progress[g] = GameCanvas.readPacked(5970, a * 4 + g + Engine.slot * 16);
				done[g] = (byte) GameCanvas.readPacked(7505, a * 4 + g + Engine.slot * 16);
			}
		}
		firstChainCounter = GameCanvas.readPacked(5873, Engine.slot);
		secondChainCounter = GameCanvas.readPacked(5921, Engine.slot);
		recount();
	}
}
