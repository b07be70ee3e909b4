package unnamed;

import game.GameObject;
import game.GameUtil;
import game.Item;
import game.LoadThread;
import game.Menu;
import game.Unit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static. The class also runs a stack-based script interpreter through runScript,
 * executeScript and resumeSuspended.
 */
public class HG extends MIDlet implements Runnable {

    public static HG instance;
    public static int gameState;
    private static Canvas canvas;
    private static LoadThread assets;
    private static boolean initialized;
    private static Image splashImage;
    private static int frameCount;
    private static byte pendingScreen;
    private static int fpsCounter;
    private static int fpsFrames;
    private static byte prevState;
    public static boolean active;
    private static long lastTime;
    private static int tickCount;
    private static int[] levelIndexes;
    private static int[] indexTable;
    public static int[] eventData;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] rowBuffer;
    public static byte[][] tileData;
    public static Unit player;
    private static int objectCount;
    private static GameObject[] sprites;
    private static int actorCount;
    private static Unit[] actors;
    private static int spawnCount;
    public static Image backBuffer;
    private static int baseX;
    private static int baseY;
    private static int cameraX;
    private static int cameraY;
    private static GameObject activeEntity;
    private static int[] colorPalette;
    private static int[] cursorMap;
    private static boolean firstRun;
    private static String menuTitle;
    public static Item currentDialog;
    private static int[] effectTable;
    private static int[] intTable2;
    private static byte[][] dataBlocks = null;
    private static Vector recordList = null;
    private static Hashtable frameObjects = null;
    private static int[] flagBits = null;
    private static int[] currentFrame;
    private static byte[] currentScript;
    private static Object currentTarget;
    private static int lastMenuIndex = -1;
    private static int animX;
    private static int currentOpcode;
    private static int animSpeed;
    private static int argB;
    private static int argC;
    private static int argD;
    private static int rowCount;

    public static void updateActor(Unit actor, Unit target, int mode) {
        try {
            switch (mode) {
                case 0: {
                    // 384 is 24 << 4, the per-cell scale used by op 120. A value of 5 gives 1920
                    // and a squared limit of 3686400. Values above 120 overflow the square.
                    int sightRange = getEffectValue(0, 17) * 384;
                    if (actor.distanceSq(target) <= sightRange * sightRange) {
                        actor.setAction(14);
                        actor.triggerEvent(13);
                        spawnMonsters();
                        return;
                    }
                    break;
                }
                case 3:
                case 5: {
                    if (containsActor(target)) {
                        target.setMode((byte) 3);
                        if (target.data != null) {
                            target.copyPositionFrom(target.data);
                        }
                        target.phase = -1;
                        target.setPhase((byte) 1);
                        target.setAction(6);
                        target.flags |= 1;
                        target.health = target.maxHealth;
                        // The backward search stops at the first match, so only one entry for
                        // target is removed before it is added as an object.
                        for (int i = actorCount; --i >= 0;) {
                            if (actors[i] == target) {
                                removeActor(i);
                                break;
                            }
                        }
                        addObject((GameObject) target);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    private static void readIntTable(DataInputStream stream) throws IOException {
        // The signed count byte is doubled, so the table holds pairs of ints. A count of 3 reads 6
        // ints, and a negative count throws NegativeArraySizeException.
        intTable2 = (int[]) new int[stream.readByte() << 1];
        for (int i = 0; i < intTable2.length; ) {
            intTable2[i] = stream.readInt();
            ++i;
        }
    }

    public static void setActorState(Unit actor) {
        actor.setTypeIndex(1);
    }

    private static void readScripts(DataInputStream stream) throws IOException {
        short count;
        // Each block is a length-prefixed script. Its index in dataBlocks is the script number
        // used by runScript and restoreFrame.
        dataBlocks = (byte[][]) new byte[count = stream.readShort()][];
        for (int i = 0; i < count; i++) {
            short j = stream.readShort();
            dataBlocks[i] = (byte[]) new byte[j];
            stream.read(dataBlocks[i], 0, j);
        }
    }

    private static byte readSignedByte() {
        return currentScript[animX++];
    }

    private static int readUnsignedByte() {
        return currentScript[animX++] & 255;
    }

    private static int readUnsignedShort() {
        return ((currentScript[animX++] & 255) << 8) | (currentScript[animX++] & 255);
    }

    // 24-bit value; all bits set stands for -1
    private static int readUnsigned24() {
        int j;

        if ((j = (((currentScript[animX++] & 255) << 16) | ((currentScript[animX++] & 255) << 8) | (currentScript[animX++] & 255))) == 16777215) {
            j = -1;
        }

        return j;
    }

    /**
     * restoreFrame clears the target, so it is looked up from frameObjects on first use after a
     * resume.
     */
    private static Object getCurrentTarget() {
        return currentTarget == null ? currentTarget = frameObjects.get(currentFrame) : currentTarget;
    }

    private static void setRegisters(int a, int b, int c, int d) {
        animSpeed = a;
        argB = b;
        argC = c;
        argD = d;
    }

    private static void pushValue(int v) {
        currentFrame[++rowCount] = v;
    }

    private static int popValue() {
        return currentFrame[rowCount--];
    }

    private static void compareValues(int op) {
        // b is the top of the stack and a is the value beneath it. Op 7 tests bit b of a, so a =
        // 10 and b = 1 pushes 1.
        int b = popValue();
        int a = popValue();
        boolean result = false;
        switch (op) {
            case 1: { result = a == b; break; }
            case 2: { result = a != b; break; }
            case 3: { result = a < b; break; }
            case 4: { result = a <= b; break; }
            case 5: { result = a > b; break; }
            case 6: { result = a >= b; break; }
            case 7: { result = (a & (1 << b)) != 0; break; }
        }
        pushValue(result ? 1 : 0);
    }

    public static void clearFlags() {
        flagBits = null;
    }

    private static int getFlag(int i) {
        if (flagBits == null || flagBits.length <= i) {
            return 0;
        }
        return flagBits[i];
    }

    /**
     * The array grows to exactly index + 1 words and keeps the old ones. Words never set read as 0
     * through getFlag.
     */
    private static void setFlag(int index, int value) {
        if (flagBits == null) {
            flagBits = new int[index + 1];
        } else if (flagBits.length <= index) {
            int[] newFlags = new int[index + 1];
            System.arraycopy(flagBits, 0, newFlags, 0, flagBits.length);
            flagBits = newFlags;
        }
        flagBits[index] = value;
    }

    public static void setFlagBit(int flagBit, boolean value) {
        // Flag 37 lives in word 1, bit 5. Op 10 uses the same split.
        int word = flagBit / 32;
        int bit = 1 << (flagBit % 32);
        int current = getFlag(word);
        int newValue;
        if (value) {
            newValue = current | bit;
        } else {
            newValue = current & ~bit;
        }
        setFlag(word, newValue);
    }

    private static void writeFlags(DataOutputStream stream) throws IOException {
        // writeByte keeps the low 8 bits and readFlags reads them signed, so a saved table
        // round-trips for up to 127 words, or 4064 flags. Writing needs flagBits to be non-null.
        stream.writeByte(flagBits.length);
        for (int i = 0; i < flagBits.length; i++) {
            stream.writeInt(flagBits[i]);
        }
    }

    private static void readFlags(DataInputStream stream) throws IOException {
        flagBits = new int[stream.readByte()];
        for (int i = 0; i < flagBits.length; i++) {
            flagBits[i] = stream.readInt();
        }
    }

    public static int startScript(int script, Object obj) {
        return runScript(script, obj, false);
    }

    // Runs a script at once, or queues it when asked to or when another script is running
    private static int runScript(int script, Object target, boolean suspend) {
        if (suspend || lastMenuIndex != -1) {
            // Slots 0-7 of a frame hold the script index, read position, opcode, the four
            // registers and the stack pointer. Slots 8-15 are the value stack, so a fresh frame
            // starts with pointer 7 and holds at most 8 values.
            int[] state = new int[16];
            state[0] = script;
            state[1] = 0;
            state[2] = 0;
            state[7] = 7;
            if (recordList == null) {
                recordList = new Vector();
                frameObjects = new Hashtable();
            }
            recordList.addElement(state);
            // Hashtable rejects null values, so a queued script needs a non-null target. The int[]
            // key is matched by identity.
            frameObjects.put(state, target);
        } else {
            lastMenuIndex = script;
            currentScript = dataBlocks[script];
            animX = 0;
            currentOpcode = 0;
            rowCount = 7;
            currentTarget = target;

            if (currentFrame == null) {
                currentFrame = new int[16];
            }

            if (executeScript() != 4) {
                if (recordList == null) {
                    recordList = new Vector();
                    frameObjects = new Hashtable();
                }
                recordList.addElement(currentFrame);
                frameObjects.put(currentFrame, currentTarget);
                // The yielded frame now belongs to recordList. Clearing the field makes the next
                // immediate run allocate a new array instead of overwriting a queued one.
                currentFrame = null;
            } else if (rowCount - 8 >= 0) {
                return popValue();
            }
        }

        return 0;
    }

    private static void resumeSuspended() {
        if (recordList != null) {
            // This walks backwards so removing entry i does not shift entries still to be visited.
            for (int i = recordList.size(); --i >= 0;) {
                restoreFrame((int[]) recordList.elementAt(i));

                if (executeScript() != 4) {
                    // The frame stays queued with its state already written back by executeScript.
                    // Clearing the field keeps the next run from reusing it.
                    currentFrame = null;
                } else {
                    recordList.removeElementAt(i);
                    frameObjects.remove(currentFrame);
                }
            }
        }
    }

    private static void restoreFrame(int[] f) {
        currentFrame = f;
        currentOpcode = currentFrame[2];
        animSpeed = currentFrame[3];
        argB = currentFrame[4];
        argC = currentFrame[5];
        argD = currentFrame[6];
        rowCount = currentFrame[7];
        animX = currentFrame[1];
        currentScript = dataBlocks[lastMenuIndex = currentFrame[0]];
        currentTarget = null;
    }

    private static int[] saveFrame() {
        currentFrame[0] = lastMenuIndex;
        currentFrame[1] = animX;
        currentFrame[2] = currentOpcode;
        currentFrame[3] = animSpeed;
        currentFrame[4] = argB;
        currentFrame[5] = argC;
        currentFrame[6] = argD;
        currentFrame[7] = rowCount;
        return currentFrame;
    }

    public static void clearSuspended() {
        if (recordList != null) {
            recordList.removeAllElements();
        }
    }

    // Decodes operands and runs opcodes until one yields (2, 3) or the script ends (4)
    private static int executeScript() {
        int result = 0;

        // Opcode 0 means the next instruction must be decoded. Any other value means an op that
        // returned 3 is being resumed with its registers restored from the frame, so its operands
        // are not read again.
        do {
            if (currentOpcode == 0) {
                if (animX >= currentScript.length) {
                    result = 4;
                    break;
                }

                int a = 0;
                int b = 0;
                int c = 0;

                switch (currentOpcode = readUnsignedByte()) {
                    case 4: { a = readSignedByte(); break; }
                    // Casting to short sign-extends, so 0xFFFE reads as -2.
                    case 5: { a = (short) readUnsignedShort(); break; }
                    case 6:
                    case 83: { a = readUnsigned24(); break; }
                    case 7: {
                        a =
                            ((currentScript[animX++] & 255) << 24) |
                            ((currentScript[animX++] & 255) << 16) |
                            ((currentScript[animX++] & 255) << 8) |
                            (currentScript[animX++] & 255);

                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 17:
                    case 18:
                    case 33:
                    case 95:
                    case 113:
                    case 114:
                    case 115:
                    case 116: { a = readUnsignedByte(); break; }
                    case 19:
                    case 122: { a = readUnsignedByte(); b = readSignedByte(); break; }
                    case 23:
                    case 24:
                    case 25: { a = readUnsignedShort(); break; }
                    case 81:
                    case 82: {
                        a = readUnsigned24();
                        b = readUnsigned24(); break;
                    }
                    case 84: {
                        a = readSignedByte() * 24;
                        b = readSignedByte() * 24;
                        c = readUnsignedByte();

                        if (getCurrentTarget() instanceof GameObject) {
                            GameObject obj = (GameObject) getCurrentTarget();
                            // storedParam packs a cell x in its high 16 bits and a cell y in its
                            // low 16. With 0x00030005 and offsets (2, -1), the target is (120, 96)
                            // at 24 units per cell.
                            a += (obj.storedParam >> 16 & 65535) * 24;
                            b += (obj.storedParam & 65535) * 24;
                        }

                        break;
                    }
                    case 85: {
                        a = readSignedByte() * 24 + baseX;
                        b = readSignedByte() * 24 + baseY;
                        c = readUnsignedByte();
                        break;
                    }
                    case 97:
                    case 98:
                    case 121: { a = readUnsignedByte(); break; }
                    case 120: {
                        a = readUnsignedByte();
                        b = readSignedByte();
                        c = readSignedByte();
                        break;
                    }
                    case 123: { a = readSignedByte(); b = (short) readUnsignedShort(); break; }
                    case 145: { a = readSignedByte(); b = readSignedByte(); break; }
                }

                setRegisters(a, b, c, 0);
            }

            // Results: 1 runs the next op in the same pass. 2 yields and later resumes after this
            // op. 3 yields and later reruns this op with the current registers. 4 means the script
            // ran past its last byte.
            switch (result = executeOp(currentOpcode, animSpeed, argB, argC, argD)) {
                case 1: currentOpcode = 0; break;
                case 3: break;
            }
        } while (result == 1);

        if (result == 2) {
            currentOpcode = 0;
        }

        if (result != 4) {
            currentFrame[0] = lastMenuIndex;
            currentFrame[1] = animX;
            currentFrame[2] = currentOpcode;
            currentFrame[3] = animSpeed;
            currentFrame[4] = argB;
            currentFrame[5] = argC;
            currentFrame[6] = argD;
            currentFrame[7] = rowCount;
        }

        // This marks that no script is executing. runScript queues any script started while this
        // is not -1, including one started by an op of the running script.
        lastMenuIndex = -1;

        return result;
    }

    private static int executeOp(int op, int a, int b, int c, int d) {
        switch (op) {
            case 4:
            case 5:
            case 6:
            case 7: {
                pushValue(a);
                break;
            }
            case 9: {
                setFlag(a, popValue());
                break;
            }
            case 8: {
                pushValue(getFlag(a));
                break;
            }
            case 10:
            {
                int j = a / 32;
                int bitIndex = a % 32;
                pushValue(((getFlag(j) & 1 << bitIndex) != 0) ? 1 : 0);
                break;
            }
            case 15: {
                pushValue(0);
                break;
            }
            case 11: {
                setFlagBit(a, popValue() != 0);
                break;
            }
            case 18: {
                compareValues(a);
                break;
            }
            case 19: {
                pushValue(b);
                compareValues(a);
                break;
            }
            case 17: {
                // Op 6 takes one operand and op 7 takes two. Ops 4 and 5 throw ArithmeticException
                // when the top value is 0.
                int k = a == 6 ? 0 : popValue();
                int i1 = popValue();
                int j1 = 0;
                switch (a) {
                    case 1: { j1 = i1 + k; break; }
                    case 2: { j1 = i1 - k; break; }
                    case 3: { j1 = i1 * k; break; }
                    case 4: { j1 = i1 / k; break; }
                    case 5: { j1 = i1 % k; break; }
                    case 6: { j1 = GameUtil.random(i1); break; }
                    case 7: { j1 = GameUtil.random(i1, k); break; }
                }
                pushValue(j1);
                break;
            }
            case 23: {
                animX = a;
                break;
            }
            case 24: {
                if (popValue() != 0) {
                    animX = a;
                }
                break;
            }
            case 25: {
                if (popValue() == 0) {
                    animX = a;
                }
                break;
            }
            case 26: {
                if (getCurrentTarget() instanceof GameObject) {
                    GameObject o;

                    switch ((o = (GameObject) getCurrentTarget()).mode) {
                        case 5: {
                            // -97 clears bits 5 and 6 (values 32 and 64). The -2 below clears bit
                            // 0.
                            o.flags &= -97;
                            onObjectFinished(o);
                            break;
                        }

                        case 22: {
                            o.flags &= -2;
                            onObjectFinished(o);
                            break;
                        }
                    }
                }

                break;
            }
            case 33: {
                // This is a wait counter. With a of 2 the op yields holding 1, then yields holding
                // 0, and on the third pass it drops to -1 and lets the script continue.
                if (--a >= 0) {
                    setRegisters(a, b, c, d);
                    return 3;
                }
                break;
            }
            case 81:
            case 82: {
                if (hasScreen()) {
                    // While a screen is shown, the op returns 3 and is retried each frame.
                    return 3;
                }

                switch (op) {
                    case 82: {
                        Menu m = createSprite(b, a, 16, -1, 16);
                        // The menu keeps this frame with its registers saved. Returning 2 yields
                        // with the opcode cleared, so the script resumes after this op.
                        m.userData = saveFrame();
                        m.commandArg = 1;
                        break;
                    }
                    case 81: {
                        createSprite(b, a, 17, 17, -1);
                        break;
                    }
                }

                return 2;
            }
            case 83: {
                openScreen(GameUtil.resolveId(a), -1, 0);
                setScreen(8);
                return 2;
            }
            case 84:
            case 85: {
                if (cameraX == a && cameraY == b) {
                    break;
                }
                // Moves the camera towards (a, b) by at most one step per frame
                int step = c * 24 / 128;
                activeEntity = null;
                int dx = a - cameraX;
                int dy = b - cameraY;
                if (dx < -step) {
                    cameraX -= step;
                } else if (dx > step) {
                    cameraX += step;
                } else {
                    cameraX = a;
                }
                if (dy < -step) {
                    cameraY -= step;
                } else if (dy > step) {
                    cameraY += step;
                } else {
                    cameraY = b;
                }
                return 3;
            }
            case 130: {
                setScreen(0);
                break;
            }
            case 129: {
                setScreen(1);
                break;
            }
            case 97: {
                openScreen(4, a, 0);
                break;
            }
            case 98: {
                openScreen(3, a, 0);
                break;
            }
            case 145: {
                int i1 = a;
                int k1 = b;

                if (getCurrentTarget() instanceof GameObject) {
                    switch ((((GameObject) getCurrentTarget())).mode) {
                        case 5:
                        case 22: {
                            i1 += (((GameObject) getCurrentTarget())).storedParam >> 16 & 65535;
                            k1 = b + (((GameObject) getCurrentTarget()).storedParam & 65535);
                            break;
                        }
                    }
                }

                for (int j2 = objectCount; --j2 >= 0;) {
                    GameObject sprite;

                    if ((sprite = sprites[j2]).mode == 9 && sprite.cellX == i1 && sprite.cellY == k1) {
                        // 114 sets bits 1, 4, 5 and 6, and the next line clears bit 0.
                        sprite.flags |= 114;
                        sprite.flags &= -2;
                        sprite.setPhase((byte) 8);
                    }
                }
                break;
            }
            case 95: {
                // stats[8] is raised to at least stats[7] + 1 and capped at the last index of
                // levelIndexes.
                player.stats[8] = Math.min(Math.max(player.stats[7] + 1, player.stats[8]), (int) levelIndexes.length - 1);
                player.restore();
                dispatchEvent(38, -1);
                break;
            }
            case 131: {
                dispatchEvent(47, -1);
                startTransition(3, -1);
                break;
            }
            case 99: {
                Menu.createMenu(65614, 20, 4101);
                break;
            }
            case 113: {
                pushValue((a == 0 ? player : (Unit) getCurrentTarget()).getModifier(popValue()));
                break;
            }
            case 114: {
                (a == 0 ? player : (Unit) getCurrentTarget()).setModifier(popValue(), popValue());
                break;
            }
            case 115: {
                pushValue((a == 0 ? player : (Unit) getCurrentTarget()).health);
                break;
            }
            case 116: {
                Unit unit = a == 0 ? player : (Unit) getCurrentTarget();
                unit.health = (short) popValue();

                if (unit.health < 0) {
                    unit.health = 0;
                }

                if (unit.health > player.maxHealth) {
                    unit.health = player.maxHealth;
                }

                break;
            }
            case 120: {
                int x = b;
                int z = c;

                Unit unit = a == 0 ? player : (Unit) getCurrentTarget();

                if (x >= 0 && c >= 0) {
                    if (getCurrentTarget() instanceof GameObject) {
                        x += (((GameObject) ((GameObject) getCurrentTarget())).storedParam >> 16 & 65535);
                        z += (((GameObject) ((GameObject) getCurrentTarget())).storedParam & 65535);
                    }

                    // Cell coordinates are scaled by 24 and shifted left 4, so cell 3 becomes
                    // 1152.
                    unit.chooseDirection(x * 24 << 4, z * 24 << 4, true);
                }

                // The op yields until the unit stands on the target cell. When x or c is negative,
                // no direction is set and the check compares against the unadjusted operands.
                if (unit.cellX == x && unit.cellY == z) {
                    break;
                }

                return 3;
            }
            case 121: {
                (a == 0 ? player : (Unit) getCurrentTarget()).setFacing((byte) b);
                break;
            }
            case 122: {
                GameObject unit = a == 0 ? player : (Unit) getCurrentTarget();
                if (unit.phase == 10) {
                    unit.phase = -1;
                }
                unit.setPhase((byte) b);
                break;
            }
            case 123: {
                // b = 5 passes 5000.
                player.addStatusEffect(a, b * 1000);
                break;
            }

            default: {
                break;
            }
        }
        return 1;
    }
}
