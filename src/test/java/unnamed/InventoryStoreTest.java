/*
 * Checks InventoryStore's bag rules on a bag reset before each test, with the game started once
 * for the class: a full bag of 35 slots, a stack's cap, and how consuming empties and packs slots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryStoreTest {

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    @Before
    public void emptyBag() {
        InventoryStore.reset();
    }

    @Test
    public void fullBagRefusesNewItemsButStacksHeldOnes() {
        for (int id = 17; id < 17 + 35; id++) {
            InventoryStore.add((byte) id, 1);
        }
        assertEquals(35, InventoryStore.slotCount);
        // Ids 17..51 fill all 35 slots, so a new id gets -3 and add leaves its count at 0, while
        // more of held id 17 still gives -1.
        assertEquals(-3, InventoryStore.checkAdd((byte) 1, 1));
        InventoryStore.add((byte) 1, 1);
        assertEquals(0, InventoryStore.getCount((byte) 1));
        assertEquals(-1, InventoryStore.checkAdd((byte) 17, 5));
    }

    @Test
    public void stacksStopAtTheirMaximum() {
        InventoryStore.add((byte) 17, 98);
        assertEquals(-1, InventoryStore.checkAdd((byte) 17, 1));
        // With 98 held, one more gives -1 (fits) and two give the id 17 back (refused); the add of
        // 5 stops at 99.
        assertEquals(17, InventoryStore.checkAdd((byte) 17, 2));
        InventoryStore.add((byte) 17, 5);
        assertEquals(99, InventoryStore.getCount((byte) 17));
        assertEquals(1, InventoryStore.slotCount);
        // recipes are held one at a time
        InventoryStore.add((byte) 9, 1);
        assertEquals(9, InventoryStore.checkAdd((byte) 9, 1));
    }

    @Test
    public void usedUpSlotsAreRemovedAndPacked() {
        InventoryStore.add((byte) 17, 2);
        InventoryStore.add((byte) 35, 3);
        InventoryStore.add((byte) 36, 4);
        InventoryStore.add((byte) 39, 5);
        InventoryStore.consume((byte) 17, 2);
        // Emptying slot 0 moves the later slots up, so id 35 now leads.
        assertEquals(35, InventoryStore.slotTypes[0]);
        // wood tier 8 = ids 35..38: 3 + 4 held, 5 taken in slot order
        assertEquals(7, InventoryStore.getGroupTotal((byte) 8));
        InventoryStore.consumeGroup((byte) 8, 5);
        // Taking 5 from group 8 empties 35 (3) then takes 2 from 36, leaving 2; id 39 is untouched
        // and slot 2 reads -1.
        assertEquals(0, InventoryStore.getCount((byte) 35));
        assertEquals(2, InventoryStore.getCount((byte) 36));
        assertEquals(5, InventoryStore.getCount((byte) 39));
        assertEquals(2, InventoryStore.slotCount);
        assertEquals(-1, InventoryStore.slotTypes[2]);
    }
}
