package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Engine;

/**
 * ScriptVm on a hand-made program (the runner's wait) and on the shipped program
 * (src/main/resources/scripts.b: the new-game script 0).
 */
public class ScriptVmTest {

    @BeforeClass
    public static void device() {
        GameDriver.start();
    }

    /** One instruction: opcode, then its operands as (kind, value) pairs, one byte each. */
    private static void put(byte[][] program, int at, int opcode, int... kindValue) {
        for (int i = 0; i < kindValue.length; i += 2) {
            program[0][at + i / 2] = (byte) (i == 0 ? opcode : 0);
            program[1][at + i / 2] = (byte) kindValue[i];
            program[2][at + i / 2] = (byte) kindValue[i + 1];
        }
    }

    @Test
    public void scriptRunsToItsEndAndWaitsBetweenRuns() {
        ScriptVm.allocateBuffers();
        ScriptVm vm = new ScriptVm(null);
        // script 0: counters[3] = 5; counters[4] = counters[3] + 2 (last of this run); counters[5] = 9
        byte[][] p = new byte[3][9];
        put(p, 0, 35, 2, 3, 32, 5);
        put(p, 2, 10 | 0x80, 2, 3, 32, 2, 2, 4);
        put(p, 5, 35, 2, 5, 32, 9);
        put(p, 7, 2, 32, 0); // end_action
        p[0][8] = 2;         // the byte after the last operand
        vm.setProgram(new short[] {0, 8}, p[0], p[1], p[2]);

        vm.startScript(0);
        vm.runScript();
        assertEquals(7, ScriptVm.counters[4]);
        assertEquals(0, ScriptVm.counters[5]);
        assertFalse(vm.scriptEnded);

        // A wait holds the script until stop(); stop() runs it on to its end.
        vm.start();
        vm.stop();
        assertEquals(9, ScriptVm.counters[5]);
        assertTrue(vm.scriptEnded);
        vm.stop();
        vm.runScript();
        assertTrue(vm.scriptEnded);
    }

    @Test
    public void newGameScriptUnlocksFeaturesPlacesAndFirstMainQuest() throws Exception {
        ScriptVm.allocateBuffers();
        Input.reset();
        Engine engine = new Engine(null);
        ScriptVm vm = new ScriptVm(engine);
        Field timer = Engine.class.getDeclaredField("animationTimer");
        timer.setAccessible(true);
        timer.set(engine, vm);

        Engine.autoSave = true;
        vm.startScript(0);
        vm.runScript();
        // Each unlock and the quest dialog end a run; closing the dialog resumes the script.
        for (int i = 0; i < 20 && !vm.scriptEnded; i++) {
            vm.runScript();
        }
        assertTrue(vm.scriptEnded);
        assertFalse(Engine.autoSave);

        assertEquals(2, ScriptVm.counters[7]);
        // features 0..7 through unlockFeature; they are also the NPC services' flags
        boolean[] features = {Engine.harvestUnlocked, Engine.audioMuted, Engine.herbGatheringUnlocked,
                Engine.autoFire, Engine.deliveryUnlocked, Engine.merchantUnlocked, Engine.cookingUnlocked,
                Engine.shopUnlocked};
        for (int f = 0; f < features.length; f++) {
            assertTrue("feature " + f, features[f]);
        }
        assertEquals(0, Input.slotIds[0]);
        assertEquals(2, Input.getCount(0, false));
    }
}
