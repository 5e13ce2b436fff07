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
public class InputTest {

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    @Before
    public void newGame() {
        // as GameScreen.enterGame starts a game
        InventoryStore.reset();
        Input.reset();
    }

    @Test
    public void aTakenCommissionAndFullSlotsAreRefused() {
        Input.accept((byte) 0, true);
        assertEquals(3, Input.checkAccept((byte) 0, true, false));
        Input.accept((byte) 1, true);
        Input.accept((byte) 2, true);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, Input.slotIds);
        assertEquals(2, Input.checkAccept((byte) 3, true, false));
    }

    @Test
    public void escrowGoldMustBeAtHand() {
        assertTrue(Engine.player instanceof PlayerUnit);
        assertEquals("a new player has no gold", 0, Engine.player.maxHealth);
        assertTrue(Formulas.getEscrowGold((byte) 5, true) > 0);
        assertEquals(1, Input.checkAccept((byte) 5, true, false));
    }

    @Test
    public void killGoalsCountUpToTheirAmount() {
        Input.accept((byte) 6, true);
        int amount = Input.goalAmount((byte) 3, (byte) 4, (byte) 6, true);
        assertTrue(amount > 0);
        assertEquals(-1, Input.findKillGoal((byte) 4, (byte) 6, true));
        for (int i = 0; i < amount + 2; i++) {
            Input.countKill((byte) (i % 14), (byte) 6, true);
        }
        assertEquals(amount, Input.killProgress((byte) 4, (byte) 6, true));
        assertTrue(Input.isComplete(6, true));
        assertFalse(Input.countsKill((byte) 4, (byte) 6, true, false));
    }
}
