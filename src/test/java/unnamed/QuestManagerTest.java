package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.Engine;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quest rules that no job test reaches: taking a commission refused (already taken, no free
 * slot, the escrow gold not at hand) and kill goals. The game is started as the program starts it,
 * so the player is its PlayerUnit; each test begins with the quests of a new game.
 */
public class QuestManagerTest {

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    @Before
    public void newGame() {
        // as GameScreen.enterGame starts a game
        InventoryStore.reset();
        QuestManager.reset();
    }

    @Test
    public void aTakenCommissionAndFullSlotsAreRefused() {
        QuestManager.accept((byte) 0, true);
        assertEquals(3, QuestManager.checkAccept((byte) 0, true, false));
        QuestManager.accept((byte) 1, true);
        QuestManager.accept((byte) 2, true);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, QuestManager.slotIds);
        assertEquals(2, QuestManager.checkAccept((byte) 3, true, false));
    }

    @Test
    public void escrowGoldMustBeAtHand() {
        assertTrue(Engine.player instanceof PlayerUnit);
        assertEquals("a new player has no gold", 0, Engine.player.maxHealth);
        assertTrue(Formulas.getEscrowGold((byte) 5, true) > 0);
        assertEquals(1, QuestManager.checkAccept((byte) 5, true, false));
    }

    @Test
    public void killGoalsCountUpToTheirAmount() {
        QuestManager.accept((byte) 6, true);
        int amount = QuestManager.goalAmount((byte) 3, (byte) 4, (byte) 6, true);
        assertTrue(amount > 0);
        assertEquals(-1, QuestManager.findKillGoal((byte) 4, (byte) 6, true));
        for (int i = 0; i < amount + 2; i++) {
            QuestManager.countKill((byte) (i % 14), (byte) 6, true);
        }
        assertEquals(amount, QuestManager.killProgress((byte) 4, (byte) 6, true));
        assertTrue(QuestManager.isComplete(6, true));
        assertFalse(QuestManager.countsKill((byte) 4, (byte) 6, true, false));
    }
}
