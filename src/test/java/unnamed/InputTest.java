package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputTest {

    private BattleUnit savedPlayer = Engine.player;

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    @Before
    public void newGame() {
        Engine.player = new BattleUnit(null);
        Engine.player.maxHealth = 1000;
        InventoryStore.reset();
        Input.reset();
    }

    @After
    public void restore() {
        Engine.player = savedPlayer;
    }

    @Test
    public void aNewGameOpensTheFirstMainQuestAndCommissions() {
        assertEquals(3, Input.getCount(0, false));
        assertEquals(0, Input.getCount(1, false));
        assertEquals(3, Input.getCount(5, true));
        assertEquals(0, Input.getCount(6, true));
        assertArrayEquals(new byte[] {0, -1, -1, -1}, Input.slotIds);
        Input.setCategory((byte) 3);
        assertEquals(6, Input.firstTabSize);
    }

    @Test
    public void takingCommissionsFillsThreeSlots() {
        assertEquals(0, Input.checkBuy((byte) 0, true, false));
        Input.setClaimed((byte) 0, true);
        assertEquals(2, Input.getCount(0, true));
        assertEquals(3, Input.checkBuy((byte) 0, true, false));
        Input.setClaimed((byte) 1, true);
        Input.setClaimed((byte) 2, true);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, Input.slotIds);
        assertEquals(4, Input.entryCount);
        assertEquals(2, Input.checkBuy((byte) 3, true, false));
    }

    @Test
    public void escrowGoldMustBeAtHand() {
        Engine.player.maxHealth = 0;
        assertTrue(Formulas.getBonusLevel((byte) 5, true) > 0);
        assertEquals(1, Input.checkBuy((byte) 5, true, false));
    }

    @Test
    public void handingInTakesTheItemsAndPaysTheReward() {
        Input.setClaimed((byte) 0, true);
        InventoryStore.add((byte) 17, 2);
        assertFalse(Input.isComplete(0, true));
        assertTrue(Input.needsItem((byte) 17, (byte) 0, true, false));
        InventoryStore.add((byte) 17, 2);
        assertTrue(Input.isComplete(0, true));
        assertFalse(Input.needsItem((byte) 17, (byte) 0, true, false));
        Input.addItem((byte) 0, true);
        assertEquals(1, Input.getCount(0, true));
        assertEquals(1, InventoryStore.getCount((byte) 17));
        assertEquals(1000 + Formulas.getHealthBonus((byte) 0, true), Engine.player.maxHealth);
        assertArrayEquals(new byte[] {0, -1, -1, -1}, Input.slotIds);
    }

    @Test
    public void killGoalsCountUpToTheirAmount() {
        Input.setClaimed((byte) 6, true);
        int amount = Input.rewardValue((byte) 3, (byte) 4, (byte) 6, true);
        assertTrue(amount > 0);
        assertEquals(-1, Input.findSlot((byte) 4, (byte) 6, true));
        for (int i = 0; i < amount + 2; i++) {
            Input.removeItem((byte) (i % 14), (byte) 6, true);
        }
        assertEquals(amount, Input.rewardAmount((byte) 4, (byte) 6, true));
        assertTrue(Input.isComplete(6, true));
        assertFalse(Input.canUse((byte) 4, (byte) 6, true, false));
    }

    @Test
    public void aMainQuestLeadsToTheNextAndOpensCommissions() {
        Input.setClaimed((byte) 0, false);
        assertTrue(Input.hasItem(Input.questPlaces[0]));
        InventoryStore.add(Input.questGoalTargets[0][0], 1);
        assertTrue(Input.isComplete(0, false));
        Input.addItem((byte) 0, false);
        assertEquals(1, Input.getCount(0, false));
        assertEquals(3, Input.getCount(1, false));
        assertEquals(1, Input.slotIds[0]);
        assertEquals(3, Input.getCount(6, true));
        assertEquals(0, InventoryStore.getCount(Input.questGoalTargets[0][0]));
    }

    @Test
    public void saveThenLoadGivesTheSameQuests() {
        GameCanvas.loadRecord();
        Engine.slot = 1;
        Input.setClaimed((byte) 0, false);
        Input.setClaimed((byte) 6, true);
        Input.setClaimed((byte) 2, true);
        Input.removeItem((byte) 3, (byte) 6, true);
        Input.removeItem((byte) 3, (byte) 6, true);
        Input.firstSlotState = 3;
        Input.secondSlotState = 5;
        byte[] sides = (byte[]) Input.slotCounts.clone();
        Input.save();
        Input.reset();
        Input.load();
        assertArrayEquals(sides, Input.slotCounts);
        assertArrayEquals(new byte[] {0, 6, 2, -1}, Input.slotIds);
        assertEquals(2, Input.getCount(0, false));
        assertEquals(2, Input.rewardAmount((byte) 3, (byte) 6, true));
        assertEquals(3, Input.firstSlotState);
        assertEquals(5, Input.secondSlotState);
        assertEquals(3, Input.entryCount);
    }
}
