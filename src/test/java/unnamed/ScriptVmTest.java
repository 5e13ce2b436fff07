package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScriptVm on a hand-made program: a run stops at an instruction marked last of its run, a wait
 * holds the script until stop(), and an ended script stays ended. The shipped program's scripts
 * run in the job tests (the new-game script 0 in NewGameTest).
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

        // A wait holds the script until endWait(); endWait() runs it on to its end.
        vm.startWait();
        vm.endWait();
        assertEquals(9, ScriptVm.counters[5]);
        assertTrue(vm.scriptEnded);
        vm.endWait();
        vm.runScript();
        assertTrue(vm.scriptEnded);
    }
}
