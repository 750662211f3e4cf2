/*
 * Interprets a compiled script: load reads an optional variable table, the code blocks and a
 * string table from a resource and points execution at block 0, and each tick then runs
 * instructions of the current block while state is 2. When a block ends, a return point saved by a
 * call is popped and resumed; with none left, execution moves to block 1. Operand words carry a
 * type tag in bits 16 to 23 and a 16-bit value below, and getValueAt resolves them against vars,
 * the host or the literal. sleep, wake and a tick countdown pause and resume the loop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

public final class ScriptRunner {
    private Game host;
    /**
     * Execution state: 2 means running and 1 means sleeping. The run loop only advances while it
     * is 2, so the initial 0 does nothing until a jump sets 2.
     */
    private int state = 0;
    /**
     * Counts nested sleep calls. wake sets state back to 2 only once this falls to zero or below,
     * and then resets it to 0.
     */
    private int sleepDepth = 0;
    /**
     * Holds int[]{blockIndex, return pc} pairs pushed by a call jump and popped when the running
     * block stops.
     */
    private Stack callStack;
    /**
     * Script variables, indexed by operands tagged -11. Load replaces them from the file only when
     * clearVars is true; otherwise the previous array stays.
     */
    public short[] vars;
    private short opcode = -1;
    private String[] strings;
    /**
     * Index of the current instruction in code. The run loop adds 1 after every execute, so any
     * value an opcode writes here is followed by that increment.
     */
    public int pc;
    /**
     * Index in blocks of the block now held in code; it is saved on the call stack so a return can
     * select it again.
     */
    private int blockIndex;
    /**
     * Read by readBlocks as blocks[block][instruction][word]; word 0 of each instruction is its
     * opcode.
     */
    private int[][][] blocks;
    /**
     * The block now executing, taken from blocks[blockIndex]. Null means no script, which makes
     * resumeFromStack return at once.
     */
    private int[][] code;
    /**
     * Truth values produced by compare, applyLogic and evaluateCondition.
     */
    private static byte FALSE_VALUE = 0;
    private static byte TRUE_VALUE = 1;
    /**
     * Ticks left before tick calls wake. The sleep opcode sets it, and 0 means no timed sleep is
     * pending.
     */
    private int sleepTimer;
    /**
     * True while load runs, and tick returns immediately while it is set.
     */
    public boolean loading;

    public ScriptRunner(Game host) {
        this.host = host;
    }

   //Opcodes de ScriptRunner

    private static final int OPC_JUMP_IF_FALSE   = -1;  // 0xFFFFFFFF
    private static final int OPC_NOP_2           = -2;  // 0xFFFFFFFE
    private static final int OPC_NOP_3           = -3;  // 0xFFFFFFFD
    private static final int OPC_NOP_4           = -4;  // 0xFFFFFFFC
    private static final int OPC_NOP_5           = -5;  // 0xFFFFFFFB
    private static final int OPC_CALL            = -6;  // 0xFFFFFFFA
    private static final int OPC_STORE_VALUE     = -7;  // 0xFFFFFFF9
    private static final int OPC_LOAD            = -8;  // 0xFFFFFFF8
    private static final int OPC_UNLOAD_SCRIPT   = -9;  // 0xFFFFFFF7
    private static final int OPC_NOP_10          = -10; // 0xFFFFFFF6
    private static final int OPC_SLEEP           = -11; // 0xFFFFFFF5

    /**
     * The readers consume the stream in sequence, so their order must match the file layout:
     * optional variable table, then blocks, then strings. The old code, blocks and strings are
     * dropped before the new ones are read.
     */
    public final void load(String filename, boolean clearVars) {
        try {
            loading = true;
            System.out.println("scriptFile " + filename);

            DataInputStream dataInputStream = new DataInputStream(GameCanvas.getResource(filename.getClass(), filename));

            if (clearVars) {
                this.vars = readShortArray(dataInputStream, 0);
            }

            this.clear();
            this.blocks = readBlocks(dataInputStream, 0);
            this.strings = readStrings(dataInputStream, 0);
            dataInputStream.close();

            this.sleepTimer = 0;
            this.opcode = -1;
            this.callStack = new Stack();
            // Instruction 0 of block 0 with state 2 lets the next tick run the script from its
            // first instruction.
            this.jump(0, 0, false);
            tick();
            loading = false;
        } catch (IOException e) {
            GfxUtil.logError(e, "no " + filename);
            e.printStackTrace();
        }
    }

    /**
     * With code null, resumeFromStack stops at its next check, so clearing during a run ends
     * execution after the current instruction.
     */
    public final void clear() {
        this.code = null;
        this.blocks = null;
        this.strings = null;
    }

    /**
     * Reads an unsigned 16-bit count followed by that many big-endian signed shorts; a count of 0
     * gives an empty array.
     */
    private static short[] readShortArray(DataInputStream dataInputStream, int skipBytes) throws IOException {
        if (skipBytes > 0) {
            dataInputStream.skip(skipBytes);
        }

        short[] result = new short[dataInputStream.readUnsignedShort()];
        for (int i = 0; i < result.length; i++) {
            result[i] = dataInputStream.readShort();
        }

        return result;
    }

    /**
     * Layout: an unsigned short block count; for each block an unsigned short instruction count;
     * for each instruction an unsigned byte word count; each word is 3 bytes. Example: bytes F5 00
     * 03 give high -11 and low 3, so the value is 0xFFF50003, whose tag getOpType reads as -11 and
     * whose operand getOperandAt reads as 3.
     */
    private static int[][][] readBlocks(DataInputStream stream, int skip) throws IOException {
        if (skip > 0) {
            stream.skip(skip);
        }

        int numBlocks = stream.readUnsignedShort();
        int[][][] blocks = new int[numBlocks][][];

        for (int b = 0; b < numBlocks; b++) {
            int numLines = stream.readUnsignedShort();
            blocks[b] = new int[numLines][];

            for (int l = 0; l < numLines; l++) {
                int numChunks = stream.readUnsignedByte();
                blocks[b][l] = new int[numChunks];

                for (int c = 0; c < numChunks; c++) {
                    int high = stream.readByte();
                    // The mask keeps the low half unsigned, so its top bit does not spread into
                    // the tag when the two halves are ORed.
                    int low = stream.readShort() & 0xFFFF;
                    int value = high << 16 | low;
                    blocks[b][l][c] = value;
                }
            }
        }

        return blocks;
    }

    /**
     * Each string is a signed short length followed by that many 2-byte chars from readChar. A
     * length of 0 or less yields an empty string.
     */
    private static String[] readStrings(DataInputStream stream, int skip) throws IOException {
        if (skip > 0) {
            stream.skip(skip);
        }

        int count = stream.readUnsignedShort();
        String[] result = new String[count];

        for (int i = 0; i < count; i++) {
            int length = stream.readShort();
            StringBuffer sb = new StringBuffer();

            for (int j = 0; j < length; j++) {
                sb.append(stream.readChar());
            }

            result[i] = sb.toString();
        }

        return result;
    }

    /**
     * Runs the current block from pc until the block ends or state leaves 2. When the block has
     * ended with state still 2, a saved return point, if any, is popped, selected again through
     * jump and resumed by recursion; a sleeping callee resumes at its own pc on a later tick.
     * With an empty stack and state still 2, execution is pointed at block 1, instruction 0, to
     * run on a later tick.
     */
    private void resumeFromStack() {
        if (GameCanvas.checkTable3() == true) {
            return;
        }

        if (code == null) {
            return;
        }

        // Because pc++ follows execute, a jump-if-false to target 5 resumes at instruction 6.
        while (state == 2 && pc < code.length) {
            execute(code, pc);
            pc++;

            // The unload opcode (-9) sets code to null inside execute, so the loop must check it
            // again before reading the next index.
            if (code == null) {
                return;
            }
        }

        if (state == 2 && !callStack.isEmpty()) {
            int[] callData = (int[]) callStack.pop();
            jump(callData[0], callData[1], false);
            resumeFromStack();
        } else if (state == 2) {
            pc = 0;
            jump(1, 0, false);
        }
    }

    /**
     * Runs the script first, then counts sleepTimer down. Example: a sleep of 3 executed in this
     * tick is counted to 2 in the same tick, wake fires at the end of the third tick, and the
     * script continues on the fourth.
     */
    public final void tick() {
        if (GameCanvas.checkTable3() == true) {
            return;
        }

        if (loading == true) {
            return;
        }

        resumeFromStack();

        if (sleepTimer > 0) {
            if (--sleepTimer <= 0) {
                wake();
                sleepTimer = 0;
            }
        }
    }

    /**
     * getBlockLength reads code[pc], so the block and instruction passed here must be code and pc,
     * as resumeFromStack passes them.
     */
    private void execute(int[][] block, int instruction) {
        opcode = (short) block[instruction][0];

        switch (opcode) {
            // The last word of the instruction holds the target index. The conditions sit between
            // it and the opcode.
            case OPC_JUMP_IF_FALSE: {  // -1
                int target = getValueAt(instruction, getBlockLength() - 1);
                if (evaluateCondition(instruction) == FALSE_VALUE) {
                    pc = target;
                }
                break;
            }
            case OPC_NOP_2:  // -2
                break;
            case OPC_NOP_3:  // -3
                break;
            case OPC_NOP_4:  // -4
                break;
            case OPC_NOP_5:  // -5
                break;
            case OPC_CALL:  // -6
                // Operand 1 is the block to call. jump saves the current block and pc + 1 as the
                // return point and sets pc to 0.
                jump(getOperandAt(instruction, 1), instruction, true);
                // compensa el pc++ del bucle de ejecución
                pc--;
                break;
            // With more than 3 words the layout is opcode, destination, left, right, operator, and
            // the stored value is left op right; otherwise word 2 is the value. Example: left 10,
            // right 4 and operator -19 store 6.
            case OPC_STORE_VALUE: {  // -7
                short value;
                if (getBlockLength() > 3) {
                    int left = getValueAt(instruction, 2);
                    byte operator = (byte) getValueAt(instruction, 4);
                    int right = getValueAt(instruction, 3);
                    value = applyArithmetic(left, operator, right);
                } else {
                    value = (short) getValueAt(instruction, 2);
                }

                // A destination tagged -11 writes this script's vars; any other tag sends the raw
                // index and value to host.setVariable.
                if (isVariableRef(instruction, 1)) {
                    setVariable(getOperandAt(instruction, 1), value);
                } else {
                    host.setVariable(getOperandAt(instruction, 1), value);
                }
                break;
            }
            case OPC_LOAD:  // -8
                System.out.println("load");
                break;
            case OPC_UNLOAD_SCRIPT:  // -9
                clear();
                break;
            case OPC_NOP_10:  // -10
                break;
            case OPC_SLEEP:  // -11
                // Operand 1 is taken raw, without tag lookup. A count of 0 or less leaves tick's
                // countdown idle, so only an outside wake call resumes the script.
                sleepTimer = getOperandAt(instruction, 1);
                sleep();
                System.out.println("setSleep " + sleepTimer);
                break;
            default: {
                // Every other opcode goes to host.enqueue. getValueAt(int) and getStringAt read
                // code[pc], which holds this instruction only until the run loop advances pc.
                host.enqueue(opcode);
                break;
            }
        }
    }

    /**
     * With call true, the return point uses this.blockIndex and pc + 1 read before they change,
     * and the instruction argument is ignored; otherwise pc becomes instruction. Both paths set
     * state to 2 without touching sleepDepth, and a block index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    private void jump(int blockIndex, int instruction, boolean call) {
        if (call) {
            callStack.push(new int[] {this.blockIndex, pc + 1});
            pc = 0;
        } else {
            pc = instruction;
        }

        this.blockIndex = blockIndex;
        code = blocks[blockIndex];
        state = 2;
    }

    /**
     * Results are truncated to short, so 300 * 200 = 60000 becomes -5536. Division or modulo by 0
     * throws ArithmeticException, and an unknown operator returns left.
     */
    private static short applyArithmetic(int left, byte operator, int right) {
        switch (operator) {
            case -21:
                return (short)(left / right);
            case -18:
                return (short)(left + right);
            case -19:
                return (short)(left - right);
            case -20:
                return (short)(left * right);
            case -22:
                return (short)(left % right);
            default:
                return (short) left;
        }
    }

    /**
     * Each condition takes four words from word 1 on: left, right, comparison code, and the
     * logical code linking it to the next condition. The count is the word count >> 2, so a 6-word
     * instruction (opcode, one condition, target) gives 1, and fewer than 4 words make the array
     * size negative and throw. From the second condition on, it returns 1 at once when the
     * previous link is -17 and either value is 1, and 0 at once when the link is anything else
     * and the combined value is 0. Otherwise the result is ANDed with the combined value.
     */
    private byte evaluateCondition(int instruction) {
        if (GameCanvas.checkTable1() == true) {
            return 0;
        }

        int conditionCount = getBlockLength() >> 2;
        byte[] logicalOps = new byte[conditionCount - 1];
        byte[][] conditions = new byte[conditionCount][2];
        byte result = 1;

        for (int i = 0; i < conditionCount; i++) {
            short left = (short) getValueAt(instruction, 1 + (i << 2));
            short right = (short) getValueAt(instruction, 2 + (i << 2));
            byte compOp = (byte) getValueAt(instruction, 3 + (i << 2));
            byte logicOp = (byte) getValueAt(instruction, 4 + (i << 2));

            result = compare(left, compOp, right);
            conditions[i][0] = result;
            conditions[i][1] = logicOp;

            if (i > 0) {
                int opIdx = i >> 1;
                logicalOps[opIdx] = applyLogic(conditions[i - 1][0], conditions[i - 1][1], result);

                if (conditions[i - 1][1] == -17) {
                    if (logicalOps[opIdx] == TRUE_VALUE || result == TRUE_VALUE) {
                        return TRUE_VALUE;
                    }
                } else if (logicalOps[opIdx] == FALSE_VALUE) {
                    return FALSE_VALUE;
                }

                result = (byte)(result & logicalOps[opIdx]);
            }
        }

        return result;
    }

    /**
     * -16 requires both sides true and -17 either side; any other code gives false.
     */
    private static byte applyLogic(int left, byte operator, int right) {
        switch (operator) {
            case -16:
                if (left == TRUE_VALUE && right == TRUE_VALUE) {
                    return TRUE_VALUE;
                }
                return FALSE_VALUE;
            case -17:
                if (left == TRUE_VALUE || right == TRUE_VALUE) {
                    return TRUE_VALUE;
                }
                return FALSE_VALUE;
            default:
                return FALSE_VALUE;
        }
    }

    /**
     * Codes -10 to -15 map to >, <, ==, <=, >= and != on the two shorts; any other code gives
     * false.
     */
    private static byte compare(short left, byte op, short right) {
        switch (op) {
            case -10:
                return left > right ? TRUE_VALUE : FALSE_VALUE;
            case -11:
                return left < right ? TRUE_VALUE : FALSE_VALUE;
            case -12:
                return left == right ? TRUE_VALUE : FALSE_VALUE;
            case -13:
                return left <= right ? TRUE_VALUE : FALSE_VALUE;
            case -14:
                return left >= right ? TRUE_VALUE : FALSE_VALUE;
            case -15:
                return left != right ? TRUE_VALUE : FALSE_VALUE;
            default:
                return FALSE_VALUE;
        }
    }

    // Los operandos que no dan un valor numérico son índices de la tabla de cadenas
    private String getString(int instruction, int operandIdx) {
        // A resolved numeric operand gives the empty string rather than a table entry.
        int value = getValueAt(instruction, operandIdx);
        if (value == 2139062143) {
            return strings[getOperandAt(instruction, operandIdx)];
        } else {
            return "";
        }
    }

    /**
     * The code parameter is an operand index into the instruction at pc.
     */
    public final String getStringAt(int code) {
        return getString(this.pc, code);
    }

    /**
     * Resolves an operand of the instruction at pc by its tag, the same way as the private
     * overload.
     */
    public final int getValueAt(int operandIdx) {
        return getValueAt(pc, operandIdx);
    }

    // Devuelve 0x7F7F7F7F si el operando no es numérico
    private int getValueAt(int instruction, int operandIdx) {
        // Tag -11 reads vars, -13 passes the operand to host.getVariable, and -14, -17 and -16
        // return the operand itself; all other tags fall through to the sentinel.
        if (isVariableRef(instruction, operandIdx)) {
            return vars[getOperandAt(instruction, operandIdx)];
        } else {
            if (isCallOp(instruction, operandIdx)) {
                return host.getVariable(getOperandAt(instruction, operandIdx));
            } else if (isGreaterOrEqualOp(instruction, operandIdx) || isAndOp(instruction, operandIdx) || isOrOp(instruction, operandIdx)) {
                return getOperandAt(instruction, operandIdx);
            } else {
                return 2139062143;
            }
        }
    }

    private void setVariable(int varIndex, short value) {
        vars[varIndex] = value;
    }

    /**
     * Measures code[pc], not a passed-in instruction, so callers must be working on the
     * instruction at pc.
     */
    private int getBlockLength() {
        return code[pc].length;
    }

    /**
     * Keeps the low 16 bits as a signed short and drops the tag, so 0xFFF50003 gives 3.
     */
    private short getOperandAt(int instruction, int operandIdx) {
        return (short) code[instruction][operandIdx];
    }

    /**
     * Returns 0 whenever GameCanvas.checkTable1() is true, and no tag test here matches 0.
     */
    private byte getOpType(int instruction, int operandIdx) {
        if (GameCanvas.checkTable1() == true) {
            return 0;
        }

        return (byte)(code[instruction][operandIdx] >> 16);
    }

    /**
     * Returns false whenever GameCanvas.checkTable3() is true, before reading any tag.
     */
    private boolean isVariableRef(int instruction, int operandIdx) {
        if (GameCanvas.checkTable3() == true) {
            return false;
        }

        byte opType = getOpType(instruction, operandIdx);
        if (opType == -11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This test and the three that follow each compare getOpType with one code: -14, -17, -16 and
     * -13 in turn.
     */
    private boolean isGreaterOrEqualOp(int instruction, int operandIdx) {
        byte opType = getOpType(instruction, operandIdx);
        if (opType == -14) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isAndOp(int instruction, int operandIdx) {
        byte opType = getOpType(instruction, operandIdx);
        if (opType == -17) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOrOp(int instruction, int operandIdx) {
        byte opType = getOpType(instruction, operandIdx);
        if (opType == -16) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isCallOp(int instruction, int operandIdx) {
        byte opType = getOpType(instruction, operandIdx);
        if (opType == -13) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each wake undoes one sleep, so nested sleeps need as many wakes. Extra wakes hold the depth
     * at 0 instead of letting it go negative.
     */
    public final void wake() {
        if (--sleepDepth <= 0) {
            state = 2;
            sleepDepth = 0;
        }
    }

    /**
     * State 1 stops resumeFromStack's loop after the current instruction, and pc then already
     * points past it.
     */
    public final void sleep() {
        sleepDepth++;
        state = 1;
    }
}
