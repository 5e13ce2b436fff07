/*
 * Runs level scripts as a small bytecode interpreter that drives the game engine. The constructor
 * loads a program of scripts from a resource into parallel opcode, operand-kind and operand-value
 * arrays. startScript picks a script, and each runScript call decodes and executes instructions
 * until one marked as the last of its run, a startWait from the engine, or the end of the script.
 * Instructions take operands either as literals or from three memory banks (the per-script frame,
 * shared variables and shared counters), and they store results in fixed variable slots or back
 * into a memory operand. allocateBuffers must be called before any instance is built, because the
 * constructor captures its static arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.Engine;
import game.GameScreen;

/**
 * Each instance holds its own program, program counter, frame and call stack, while the variable
 * and counter banks and the operand scratch arrays are static and so shared by every instance.
 */
public final class ScriptVm
{
    private Engine engine;

    /**
     * Start position of each script in the instruction arrays; entry i + 1 is also where script i
     * ends, which is why the array has one entry more than there are scripts.
     */
    private short[] scriptOffsets;
    /**
     * One byte per program position, parallel with operandKinds and operandValues: a nonzero
     * opcode marks the first position of an instruction, and zero marks positions that continue
     * its operands. A negative byte (high bit set) makes that instruction the last of the current
     * run.
     */
    private byte[] opcodes;
    /**
     * Per position, 32, 48, 64 or 80 mark an unsigned byte, signed byte, 16-bit or 32-bit literal;
     * any other value is used as a memory bank number (0, 1 or 2).
     */
    private byte[] operandKinds;
    /**
     * Literal bytes, or for memory operands the slot index within the bank named by operandKinds.
     */
    private byte[] operandValues;

    /**
     * Memory bank 2, thirteen slots, public so other code can read and set them.
     */
    public static int[] counters;
    /**
     * Memory bank 1; slots 0 to 25 also each receive the result of one instruction when it is
     * given no destination operand, for example slot 2 for addition and slot 24 for the step
     * value.
     */
    private static int[] variables;
    /**
     * Operands of the instruction being executed, refilled for every instruction; an instruction
     * can carry at most eight.
     */
    private static int[] operands;
    /**
     * Kind byte of each operand; for memory operands it is the bank, which the write-back form of
     * an instruction uses as its destination bank.
     */
    private static byte[] operandTypes;
    /**
     * Slot index of each operand, set only when the operand comes from memory, so only memory
     * operands are valid destinations.
     */
    private static byte[] operandIndexes;

    /**
     * Number of operands decoded for the current instruction; most instructions pick between their
     * plain and write-back forms by this count.
     */
    private static int operandCount = 0;
    /**
     * Absolute position of the next instruction to run; jumps compute it as the current script's
     * start plus a relative offset.
     */
    private int programCounter;

    /**
     * Slot 0 is the running script's index, 1 the loop counter, 2 the script that opcode 5
     * restarts (-1 for none), 3 the number of runScript calls still to skip; it is also memory
     * bank 0, so scripts can read and write these.
     */
    private int[] frameState;
    /**
     * Indexed by the bank number of memory operands and by the bank operand of the three-operand
     * memory read and write instructions.
     */
    private int[][] memoryBanks;
    /**
     * Index of the top entry in returnStack; 0 means no call is active, and entry 0 is never
     * written, so at most 15 nested calls fit.
     */
    private int callDepth = 0;
    /**
     * Each entry packs the caller's script index in bits 0-7, its loop counter in bits 8-15 and
     * its return position in bits 16-31.
     */
    private int[] returnStack;
    /**
     * Recomputed at the top of every loop pass; true once the program counter has reached the next
     * script's start.
     */
    public boolean scriptEnded;
    /**
     * Cleared by an opcode with its high bit set or by startWait, ending the current runScript
     * loop.
     */
    private boolean running;
    // Set while the script waits for an engine action (a dialog, a camera pan, a unit's move) to
    // finish; startWait sets it, endWait clears it and runs the script on.
    private boolean waiting;

    /**
     * Must run before the first constructor call: the constructor stores references to variables
     * and counters as banks, so arrays made by a later call would not be seen by instances already
     * built.
     */
    public static void allocateBuffers()
    {
        counters = new int[13];
        variables = new int[26];
        operands = new int[8];
        operandTypes = new byte[8];
        operandIndexes = new byte[8];
    }

    public ScriptVm(Engine engine)
    {
        this.engine = engine;
        frameState = new int[8];
        // Bank numbers 0, 1 and 2 are the operand kinds outside the literal codes.
        memoryBanks = new int[3][];
        memoryBanks[1] = variables; // variables array
        memoryBanks[2] = counters; // counters array
        memoryBanks[0] = frameState; // frame array
        callDepth = 0;
        returnStack = new int[16];
        // Loads the program at once, so scriptOffsets and the instruction arrays are set before
        // startScript can be called.
        loadProgram();
    }

    /**
     * Reads the level-script program from /scripts.b, big-endian: u16 script count S, S + 1 s16
     * script offsets, u16 length N, then N opcode bytes, N operand kind bytes and N operand value
     * bytes. N is one more than the last offset, so the operand reader always finds a nonzero
     * opcode byte after the last instruction.
     */
    private void loadProgram()
    {
        // An IOException here leaves the program arrays unset.
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/scripts.b"));
            // Script count plus one entries, so the last script's end position is stored like
            // every other.
            short[] offsets = new short[in.readUnsignedShort() + 1];
            for (int i = 0; i < offsets.length; ++i)
            {
                offsets[i] = in.readShort();
            }
            // The three byte arrays share one length, which keeps every position index valid in
            // all of them.
            byte[] codes = new byte[in.readUnsignedShort()];
            byte[] kinds = new byte[codes.length];
            byte[] values = new byte[codes.length];
            in.readFully(codes);
            in.readFully(kinds);
            in.readFully(values);
            in.close();
            setProgram(offsets, codes, kinds, values);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * The arrays are kept by reference; program counter, frame and call stack are untouched, so a
     * startScript call picks what runs in the new program.
     */
    public final void setProgram(short[] offsets, byte[] opcodes,
                                 byte[] operandKinds, byte[] operandValues)
    {
        scriptOffsets = offsets;
        this.opcodes = opcodes;
        this.operandKinds = operandKinds;
        this.operandValues = operandValues;
    }

    /**
     * scriptIndex must be from 0 to the script count minus one, since entry scriptIndex + 1 is
     * read as the end position. The loop counter is cleared, the restart target set to -1 and the
     * call stack dropped; the wait ticks in frameState[3] and the waiting flag are left as they
     * are.
     */
    public final void startScript(int scriptIndex)
    {
        frameState[0] = scriptIndex;
        programCounter = scriptOffsets[scriptIndex];
        frameState[1] = 0;
        frameState[2] = -1;
        callDepth = 0;
    }

    /**
     * The engine action just called makes the script wait: this instruction is the last of the
     * current run.
     */
    public final void startWait()
    {
        waiting = true;
        // The loop checks running only at its top, so the instruction whose engine call triggered
        // this still finishes its switch case before runScript returns.
        running = false;
    }

    /**
     * The action the script waited for is over, so the script runs on.
     */
    public final void endWait()
    {
        // Without a pending wait this does nothing, so an endWait with no matching startWait
        // starts no extra run.
        if (waiting)
        {
            waiting = false;
            runScript();
        }
    }

    /**
     * Drops any wait, the one set by startWait and the tick count in frameState[3].
     */
    public final void reset()
    {
        waiting = false;
        // The program counter and call stack stay put, so the next runScript resumes where the
        // script stopped.
        frameState[3] = 0;
    }

    /**
     * One call is one tick: if wait ticks remain it only counts one down; otherwise it executes
     * instructions from programCounter until an instruction with its opcode's high bit set has
     * run, an engine call invokes startWait, or the program counter reaches the end of the current
     * script, which sets scriptEnded. The next call resumes from the saved program counter.
     */
    public final void runScript()
    {
        // Example: opcode 40 with operand 3 sets this to 3; the next three calls count it down to
        // 0 and only the fourth runs instructions.
        if (frameState[3] > 0)
        {
            frameState[3]--;
        }
        else
        {
            running = true;

            while (running)
            {
                // Uses the next script's offset as the end, which the extra final entry in
                // scriptOffsets makes valid for the last script too.
                scriptEnded = programCounter >= scriptOffsets[frameState[0] + 1];

                if (scriptEnded)
                {
                    return;
                }

                // The first position of an instruction carries both its opcode and its first
                // operand, so every instruction has at least one operand.
                int startPc = programCounter;
                byte opcode = opcodes[startPc];
                int pc = startPc;
                operandCount = 0;
                // Decodes operands one after another until the position reached holds a nonzero
                // opcode, the start of the following instruction; multi-byte literals span several
                // positions whose opcode bytes are zero.
                do
                {
                    switch (operandKinds[pc])
                    {
                        // Unsigned byte, 0 to 255.
                        case 32:
                            operands[operandCount] = operandValues[pc] & 255;
                            operandTypes[operandCount] = operandKinds[pc];
                            ++pc;
                            break;
                        // Signed byte, -128 to 127.
                        case 48:
                            operands[operandCount] = operandValues[pc];
                            operandTypes[operandCount] = operandKinds[pc];
                            ++pc;
                            break;
                        // Two positions: the first value byte, unsigned, times 256 plus the second
                        // value byte; for example 1 and 44 give 256 + 44 = 300.
                        case 64:
                            operands[operandCount] = ((operandValues[pc] & 255) << 8)
                                                     + operandValues[pc + 1];
                            operandTypes[operandCount] = operandKinds[pc];
                            pc += 2;
                            break;
                        // Four positions, first value byte highest.
                        case 80:
                            operands[operandCount] = ((operandValues[pc] & 255) << 24)
                                                     + ((255 & operandValues[pc + 1]) << 16)
                                                     + ((255 & operandValues[pc + 2]) << 8)
                                                     + operandValues[pc + 3];
                            operandTypes[operandCount] = operandKinds[pc];
                            pc += 4;
                            break;
                        // The value byte is a slot in the bank the kind names: the operand is that
                        // slot's current content, and bank and slot are kept so the instruction
                        // can write back there. Example: kind 1, value 5 reads variables[5].
                        default:
                            operands[operandCount] = memoryBanks[operandKinds[pc]][operandValues[pc]];
                            operandTypes[operandCount] = operandKinds[pc];
                            operandIndexes[operandCount] = operandValues[pc];
                            ++pc;
                    }

                    ++operandCount;
                }
                while (opcodes[pc] == 0);

                // Moves past the whole instruction before executing it, so opcodes that do not
                // jump fall through to the next instruction and a call saves the position after
                // itself.
                programCounter = pc;
                // A byte opcode is negative when its high bit is set; such an instruction runs and
                // then ends this run of the loop.
                running = opcode > 0;
                // The low seven bits select the operation; numbers with no case (41, 42, 47, 54
                // and above 96) do nothing.
                switch (opcode & 127)
                {
                    // Prints the first operand's bank, slot and value to standard output when
                    // there is a single operand or the second is positive.
                    case 1:
                        if (operandCount == 1)
                        {
                            System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
                        }
                        else if (operands[1] > 0)
                        {
                            System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
                        }
                        break;
                    case 2: // end_action
                        // Jumping to the script's end makes the next loop pass set scriptEnded and
                        // return.
                        programCounter = scriptOffsets[frameState[0] + 1];
                        break;
                    case 3: // start_action
                        // Calls another script: pushes the caller's script index, loop counter and
                        // return position, then starts the callee at its first instruction with a
                        // cleared loop counter. Index and counter must fit in 8 bits and the
                        // position in 16. Example: script 5, counter 3, position 1200 packs to 5 |
                        // 3 << 8 | 1200 << 16 = 78643973.
                        callDepth++;
                        returnStack[callDepth] = frameState[0] | programCounter << 16
                                                       | frameState[1] << 8;
                        frameState[0] = operands[0];
                        programCounter = scriptOffsets[operands[0]];
                        frameState[1] = 0;
                        break;
                    case 4: // end_action_return
                        // With no active call this does nothing and execution continues; otherwise
                        // it restores the caller and resumes at the saved position plus
                        // operands[0], letting a call skip instructions after itself.
                        if (callDepth > 0)
                        {
                            frameState[0] = returnStack[callDepth] & 255;
                            programCounter = returnStack[callDepth] >> 16 & '\uffff';
                            programCounter += operands[0];
                            frameState[1] = returnStack[callDepth] >> 8 & 255;
                            callDepth--;
                        }
                        break;
                    case 5:
                        // Restarts the script stored in frameState[2] if a script has set it, else
                        // the one given as operand; either way startScript resets the target to -1
                        // and clears the call stack.
                        if (frameState[2] < 0)
                        {
                            startScript(operands[0]);
                            break;
                        }
                        startScript(frameState[2]);
                        break;
                    case 6:
                        // Sets the loop counter used by opcode 8; a nested call saves and restores
                        // it.
                        frameState[1] = operands[0];
                        break;
                    case 7:
                        frameState[1] = 0;
                        break;
                    case 8: // loop_counter
                        // Decrements, then jumps back to the offset, relative to the script's
                        // start, while the counter stays positive. Example: a counter set to 3
                        // before the loop body gives three passes, leaving it at 2, 1 and 0, and
                        // only the first two jump back. A counter already 0 becomes -1 and does
                        // not jump.
                        frameState[1]--;
                        if (frameState[1] > 0)
                        {
                            programCounter = scriptOffsets[frameState[0]] + operands[0];
                            break;
                        }
                        break;
                    case 9: // math_abs
                        // Most math opcodes from 9 to 31 share this pattern: with just their
                        // inputs they store the result in a fixed variables slot (here slot 1);
                        // with one more operand they write it to that operand's bank and slot,
                        // which must therefore be a memory operand.
                        if (operandCount == 1)
                        {
                            ScriptVm.variables[1] = Math.abs(operands[0]);
                            break;
                        }
                        memoryBanks[operandTypes[1]][operandIndexes[1]] = Math.abs(operands[0]);
                        break;
                    case 10: // math_plus
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[2] = operands[0] + operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] + operands[1];
                        break;
                    case 11: // math_minus
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[3] = operands[0] - operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] - operands[1];
                        break;
                    case 12: // math_times
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[4] = operands[0] * operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] * operands[1];
                        break;
                    case 13: // math_div
                        if (operandCount == 2)
                        {
                            // A zero divisor throws ArithmeticException here, in the write-back
                            // form and in opcode 14, and it propagates out of runScript.
                            ScriptVm.variables[5] = operands[0] / operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] / operands[1];
                        break;
                    case 14: // math_mod
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[6] = operands[0] % operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] % operands[1];
                        break;
                    case 15: // math_equals
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[7] = operands[0] == operands[1] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] == operands[1] ? 1 : 0;
                        break;
                    case 16: // math_less_than
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[8] = operands[0] < operands[1] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] < operands[1] ? 1 : 0;
                        break;
                    case 17: // math_greater_than
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[9] = operands[0] > operands[1] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] > operands[1] ? 1 : 0;
                        break;
                    case 18: // math_leq
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[10] = operands[0] <= operands[1] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] <= operands[1] ? 1 : 0;
                        break;
                    case 19: // math_geq
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[11] = operands[0] >= operands[1] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] >= operands[1] ? 1 : 0;
                        break;
                    case 20: // math_in_range
                        if (operandCount == 3)
                        {
                            // True when operands[0] lies in the inclusive range from operands[1]
                            // to operands[2].
                            ScriptVm.variables[12] = operands[1] <= operands[0] && operands[0] <= operands[2] ? 1 : 0;
                            break;
                        }
                        memoryBanks[operandTypes[3]][operandIndexes[3]] = operands[1] <= operands[0]
                                                                             && operands[0] <= operands[2] ? 1
                                                                                                           : 0;
                        break;
                    case 21: // math_min
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[13] = Math.min(operands[0], operands[1]);
                            break;
                        }
                        // Unlike the other math opcodes, the three-operand form takes the minimum
                        // of all three and still stores it in slot 13; opcode 22 does the same for
                        // the maximum in slot 14.
                        ScriptVm.variables[13] = Math.min(Math.min(operands[0], operands[1]), operands[2]);
                        break;
                    case 22: // math_max
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[14] = Math.max(operands[0], operands[1]);
                            break;
                        }
                        ScriptVm.variables[14] = Math.max(Math.max(operands[0], operands[1]), operands[2]);
                        break;
                    case 23: // math_and
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[15] = operands[0] & operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] & operands[1];
                        break;
                    case 24: // math_or
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[16] = operands[0] | operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] | operands[1];
                        break;
                    case 25: // math_eor
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[17] = operands[0] ^ operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] ^ operands[1];
                        break;
                    case 26:
                        if (operandCount == 2)
                        {
                            // Clears in operands[0] the bits that are set in operands[1].
                            ScriptVm.variables[18] = operands[0] & ~operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] & ~operands[1];
                        break;
                    case 27: // math_not
                        if (operandCount == 1)
                        {
                            ScriptVm.variables[19] = ~operands[0];
                            break;
                        }
                        memoryBanks[operandTypes[1]][operandIndexes[1]] = ~operands[0];
                        break;
                    case 28: // math_shift_left
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[20] = operands[0] << operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] << operands[1];
                        break;
                    case 29: // math_shift_right
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[21] = operands[0] >> operands[1];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] >> operands[1];
                        break;
                    case 30: // math_shift_right_zero
                        if (operandCount == 2)
                        {
                            // Extracts the 4-bit group numbered operands[1] from operands[0],
                            // counting from the lowest. Example: 0x1234 with index 1 shifts right
                            // by 4 to 0x123 and masks to 3.
                            ScriptVm.variables[22] = operands[0] >>> (operands[1] << 2) & 15;
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = operands[0] >>> (operands[1]
                                                                                              << 2) & 15;
                        break;
                    case 31: // math_random
                        if (operandCount == 2)
                        {
                            ScriptVm.variables[23] = GameCanvas.randomRange(operands[0], operands[1]);
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = GameCanvas.randomRange(operands[0],
                                                                                                    operands[1]);
                        break;
                    case 32: // jump_if_zero
                        // Jumps when the operand is zero or negative, to the script start plus
                        // operands[1]; opcode 33 jumps on the opposite condition.
                        if (operands[0] <= 0)
                        {
                            programCounter = scriptOffsets[frameState[0]] + operands[1];
                            break;
                        }
                        break;
                    case 33: // jump_if_non_zero
                        if (operands[0] > 0)
                        {
                            programCounter = scriptOffsets[frameState[0]] + operands[1];
                            break;
                        }
                        break;
                    case 34: // select
                        // Stores operands[1] when operands[0] is positive, else operands[2], in
                        // slot 25.
                        ScriptVm.variables[25] = operands[0] > 0 ? operands[1]
                                                                 : operands[2];
                        break;
                    case 35: // write_memory
                        // The two-operand form stores operands[1] where the first, memory, operand
                        // came from; the three-operand form takes bank and slot from operand
                        // values, so a script can compute the address. Bank 0 reaches the frame,
                        // for example slot 2 to set the restart target used by opcode 5.
                        if (operandCount == 2)
                        {
                            memoryBanks[operandTypes[0]][operandIndexes[0]] = operands[1];
                            break;
                        }
                        memoryBanks[operands[0]][operands[1]] = operands[2];
                        break;
                    case 36: // read_memory
                        if (operandCount == 2)
                        {
                            // Reads bank operands[0], slot operands[1] into slot 0, or into the
                            // third operand's location in the three-operand form.
                            ScriptVm.variables[0] = memoryBanks[operands[0]][operands[1]];
                            break;
                        }
                        memoryBanks[operandTypes[2]][operandIndexes[2]] = memoryBanks[operands[0]][operands[1]];
                        break;
                    case 37: // set_step
                        // Slot 24 holds the value tested by opcode 38.
                        ScriptVm.variables[24] = operands[0];
                        break;
                    case 38: // jump_if_step
                        if (operandCount == 2)
                        {
                            // The two-operand form jumps when operands[0] is below the step value.
                            if (operands[0] < ScriptVm.variables[24])
                            {
                                programCounter = scriptOffsets[frameState[0]] + operands[1];
                            }
                            break;
                        }
                        // The three-operand form carries on when operands[0] < step <= operands[1]
                        // and jumps otherwise. Example: bounds 3 and 7 with step 5 carry on; step
                        // 9 or step 3 jumps to offset operands[2].
                        if (operands[0] < ScriptVm.variables[24]
                            && operands[1] >= ScriptVm.variables[24])
                        {
                            break;
                        }

                        programCounter = scriptOffsets[frameState[0]] + operands[2];
                        break;
                    case 39: // jump_forward
                        // Unconditional jump relative to the current script's start.
                        programCounter = scriptOffsets[frameState[0]] + operands[0];
                        break;
                    case 40: // wait
                        // Only sets the tick count; this run continues unless the opcode's high
                        // bit ends it, and the count takes effect on the following runScript
                        // calls.
                        frameState[3] = operands[0];
                        break;
                    case 43:
                        // Pauses and sets pending state 29 without applying it.
                        engine.onPause();
                        engine.setPendingState(29);
                        break;
                    case 44: // open_screen
                        // Builds two values from byte pairs, high byte first: operands 1 and 44
                        // give 300. The final flag is true only when a seventh operand is present,
                        // whatever its value.
                        GameScreen.openScreen(operands[0],
                                              ((operands[1] << 8)) + operands[2],
                                              ((operands[3] << 8)) + operands[4],
                                              (byte)operands[5], operandCount == 7);
                        break;
                    case 45: // start_screen_action
                        engine.loadBook(operands[0]);
                        break;
                    case 46: // start_action_level
                        // A single operand pauses before setting the pending state; a nonzero
                        // second operand applies the pending state at once, without pausing.
                        if (operandCount == 1)
                        {
                            engine.onPause();
                        }

                        engine.setPendingState(operands[0]);
                        if (operandCount == 2 && operands[1] != 0)
                        {
                            engine.applyPendingState();
                        }
                        break;
                    case 48: // start_level
                        engine.loadBookAlt(operands[0]);
                        break;
                    case 49: // select_level_only
                        engine.onPause();
                        break;
                    case 50: // select_level
                        engine.update();
                        break;
                    case 51: // create_kind
                        // The byte casts from here on keep only the low 8 bits of an operand, so
                        // 300 would be passed as 44.
                        Engine.player.turn((byte) operands[0]);
                        break;
                    case 52: // create_level
                        engine.reset();
                        break;
                    case 53: // restart_game
                        Engine.player.setWalkSteps(operands[0]);
                        break;
                    case 55: // return_screen_or_dialog
                        Engine.player.setAction((byte) operands[0]);
                        break;
                    case 56: // close_dialog
                        GameScreen.closeDialog();
                        break;
                    case 57: // restart_level
                        engine.startShake();
                        break;
                    case 58: // restart_kind_level
                        engine.stopMoving();
                        break;
                    case 59: // init_screen
                        engine.startMove(operands[0], operands[1]);
                        break;
                    case 60: // restore_level
                        engine.stopShake();
                        break;
                    case 61: // reset_color
                        // Sets the flash color to white, 0xFFFFFF in RGB, without reading any
                        // operand.
                        Engine.flashColor = 0xFFFFFF;
                        break;
                    case 62: // delay
                        engine.openMenuPanels();
                        break;
                    case 63: // si_name
                        engine.showLostItem((byte) operands[0]);
                        break;
                    case 64: // level_music
                        engine.showItemObtained((byte) operands[0]);
                        break;
                    case 65: // cutscene_music
                        engine.showNewQuest((byte) operands[0]);
                        break;
                    case 66: // mode
                        Engine.removeQuest((byte) operands[0]);
                        break;
                    case 67: // press_key
                        QuestManager.setFirstChain(operands[0]);
                        break;
                    case 68: // release_key
                        QuestManager.setSecondChain(operands[0]);
                        break;
                    case 69: // level_cutscene
                        engine.showQuestCompleted();
                        break;
                    case 70: // level_cutscene_direction
                        engine.showRecipeCompleted((byte) operands[0]);
                        break;
                    case 71: // screen_event_at
                        // The last two arguments are built from byte pairs, high byte first, as in
                        // opcode 44.
                        GameScreen.addMonster((byte) operands[0], (byte) operands[1], (((operands[2] << 8)) + operands[3]),
                                            ((operands[4] << 8) + operands[5]));
                        break;
                    case 72: // set_timer
                        Engine.setQuestStage((byte) operands[0], (byte) operands[1]);
                        break;
                    case 73: // set_counter
                        Engine.setQuestProgress((byte) operands[0], operands[1]);
                        break;
                    case 74: // set_pair
                        Engine.setQuestCounter((byte)operands[0], (byte)operands[1]);
                        break;
                    case 75: // reset_game
                        Engine.resetGameState();
                        break;
                    case 76: // clear_keys
                        QuestManager.clearFirstChain();
                        break;
                    case 77: // clear_held
                        QuestManager.clearSecondChain();
                        break;
                    case 78: // sprite
                        engine.showNewRecipe((byte) operands[0]);
                        break;
                    case 79: // stop_all
                        Engine.resetProgress();
                        break;
                    case 80: // world_object
                        engine.markNeedsRedraw();
                        break;
                    case 81: // toggle_screen_action
                        engine.setCompanionAction((byte) operands[0]);
                        break;
                    case 82: // toggle_particles
                        engine.showItemGained((byte) operands[0], (byte) operands[1]);
                        break;
                    case 83: // create_character
                        GameScreen.addCharacter((byte) operands[0], (byte) operands[1],
                                           (byte) operands[2],
                                           (byte) operands[3]);
                        break;
                    case 84: // reset_a
                        Engine.markOpeningKillsDone();
                        break;
                    case 85: // reset_b
                        Engine.enableQuickSlots();
                        break;
                    case 86: // reset_c
                        Engine.unlockSlotBar();
                        break;
                    case 87: // set_kind
                        Engine.broadcastQuestValue((byte) operands[0]);
                        break;
                    case 88: // set_level
                        Engine.broadcastQuestCounter((byte) operands[0]);
                        break;
                    case 89: // set_count
                        Engine.broadcastQuestProgress(operands[0]);
                        break;
                    case 90: // clear_level_and_scripts
                        engine.unlockFeature((byte) operands[0]);
                        break;
                    case 91: // swap_runes
                        engine.notifyTierGained((byte) operands[0]);
                        break;
                    case 92: // finish
                        Engine.showStartWarning();
                        break;
                    case 93: // init
                        engine.showCookingUnlock(operands[0]);
                        break;
                    case 94: // set_flag
                        // The flag is true only for a positive operand; zero and negatives give
                        // false, as in the two cases that follow.
                        Engine.setUnitFlag((byte) operands[0], operands[1] > 0);
                        break;
                    case 95: // set_flag_toggle
                        Engine.setPlayerFlag(operands[0] > 0);
                        break;
                    case 96: // interaction_toggle
                        Engine.setOpponentFlag(operands[0] > 0);
                        break;
                }
            }
        }
    }

}
