package unnamed;

import game.GameUtil;
import game.Item;
import game.MObject;
import game.Unit;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This section of the HG class loads the resource, palette, frame, skill and effect tables
// from the stage data, and handles casting and applying skills.
// Members used here but declared in other sections of the class:
//   public static int getLevelStat(int rank, int skill, int facing, int index)
//   public static byte directionBetween(int x1, int y1, int x2, int y2)
//   public static boolean hasLineOfSight(int x1, int y1, int x2, int y2)
//   private static boolean containsActor(MObject obj)
//   public static void addObject(MObject obj)
//   public static int directionDeltaX(int dir)
//   public static int directionDeltaY(int dir)
//   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
public class HG extends MIDlet implements Runnable {
    public static HG instance;
    public static int gameState;
    private static Canvas canvas;
    private static boolean paused;
    private static boolean running;
    private static int screenWidth;
    private static int screenHeight;
    private static Image backBuffer;
    private static int frameCount;
    private static byte currentScreen;
    private static int keyStates;
    private static int keyPressed;
    private static int keyReleased;
    private static byte menuIndex;
    private static byte menuCount;
    public static boolean soundEnabled;
    private static int tickCount;
    private static boolean loading;
    private static boolean loaded;
    private long startTime = System.currentTimeMillis();
    private static int[][] tileLayers;
    public static int[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    public static byte[][] collisionMap;
    public static Unit player;
    private static MObject[] inst;
    private static int actorCount;
    private static Unit[] actors;
    private static short[] drawOrder;
    private static int monsterTreeBase;
    private static int monsterTreeTop;
    private static String[][] texts;
    private static Vector monster;
    public static byte difficulty;
    private static short[][][] animations;
    public static short currentStage;
    private static byte stageIndex;
    private static int[] stageFlags;
    private static int[] mapWeatherTable;
    private static int[][] stateRolls;
    private static int[] resourceIds;
    private static short[] resourceValues;
    private static int[] session;
    private static int[] effectTable;

    private static void loadStateTables(final DataInputStream stream) throws IOException {
        short resourceCount;
        resourceIds = new int[resourceCount = stream.readShort()];
        resourceValues = new short[resourceCount];
        for (int index = 0; index < resourceCount; index++) {
            // Fields are read in stream order. The byte goes above a 16-bit value, so a byte of 2
            // and a short of 5 give 0x20005 = 131077.
            resourceIds[index] = stream.readByte() << 16 | stream.readShort();
            resourceValues[index] = stream.readShort();
        }
        // Five entries per row: a packed color followed by four byte values.
        short rowCount;
        mapWeatherTable = new int[(rowCount = stream.readShort()) * 5];
        int index = 0;
        while (index < rowCount * 5) {
            mapWeatherTable[index++] = GameUtil.packColor(stream.readByte(), stream.readByte(), stream.readByte());
            mapWeatherTable[index++] = stream.readByte();
            mapWeatherTable[index++] = stream.readByte();
            mapWeatherTable[index++] = stream.readByte();
            mapWeatherTable[index++] = stream.readByte();
        }
        // This 16-bit value is read and dropped. Removing the read would shift every later field
        // in the stream.
        stream.readShort();
        short frameCount;
        stateRolls = new int[frameCount = stream.readShort()][];
        for (int frame = 0; frame < frameCount; frame++) {
            // Each row has 16 ints, but only columns 0 to 11 are filled. The rest stay 0.
            final int[] window = new int[16];
            stateRolls[frame] = window;
            window[0] = stream.readInt();
            window[1] = stream.readInt();
            short low1 = stream.readShort();
            short high1 = stream.readShort();
            short low2 = stream.readShort();
            short high2 = stream.readShort();
            short low3 = stream.readShort();
            short high3 = stream.readShort();
            short low4 = stream.readShort();
            short high4 = stream.readShort();
            // Each pair is stored as low | high << 16; a low half of -1 marks the slot as unset.
            window[2] = low1 == -1 ? -1 : low1 | (high1 == -1 ? 0 : high1 << 16);
            window[3] = low2 == -1 ? -1 : low2 | (high2 == -1 ? 0 : high2 << 16);
            window[4] = low3 == -1 ? -1 : low3 | (high3 == -1 ? 0 : high3 << 16);
            window[5] = low4 == -1 ? -1 : low4 | (high4 == -1 ? 0 : high4 << 16);
            window[6] = stream.readShort();
            window[7] = stream.readByte();
            window[8] = stream.readByte();
            byte group;
            // A group of -1 stores 0, so the row can never match a criteria mask. Group 3 stores
            // 8.
            window[9] = (group = stream.readByte()) == -1 ? 0 : 1 << group;
            window[10] = stream.readByte();
            window[11] = stream.readShort();
        }
    }

    public static int pickFirstOption(int mask) {
        // Returns the index of the lowest set bit among the low 24 bits, so 0b10100 gives 2. A
        // mask with no bits set below bit 24 gives -1.
        for (int bit = 0; bit < 24; bit++) {
            if ((mask & 1) == 1) {
                return bit;
            }
            mask >>= 1;
        }
        return -1;
    }

    public static int getTableEntry(final int index, final int colIx) {
        // The table is row-major with 5 entries per row, so row 2, column 1 is index 11. An
        // out-of-range row or column throws.
        return mapWeatherTable[index * 5 + colIx];
    }

    private static Item findSpawnTemplate(final int groupId) {
        int ptr = stateRolls.length;
        // Rows are scanned from last to first, so the highest-indexed match wins. Null is returned
        // when no row has type 2 and the given group.
        while (--ptr >= 0) {
            final int[] window;
            if ((window = stateRolls[ptr])[8] == 2 && window[11] == groupId) {
                return createFrame(ptr);
            }
        }
        return null;
    }

    // The first pass counts the matching frames, the second returns a randomly chosen one.
    public static Item findFrameByMask(final int criteriaFlags) {
        int weight = 0;
        for (int pass = 0; pass < 2; pass++) {
            int ptr = stateRolls.length;
            while (--ptr >= 0) {
                final int[] window = stateRolls[ptr];
                // Both passes must apply the same filter, or the count from pass 0 will not line
                // up with pass 1. Type-4 rows qualify only when column 12 of their effect is above
                // 1. An unknown effect reads as 0, which excludes the row.
                if ((criteriaFlags & window[9]) != 0 && (window[8] != 4 || 1 < getEffectValue(window[11], 12))) {
                    switch (pass) {
                        case 0:
                            weight++;
                            continue;
                        case 1:
                            if (--weight <= 0) {
                                return createFrame(ptr);
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            if (pass == 0) {
                if (weight == 0) {
                    return null;
                }
                // The second-pass counter is GameUtil.bitsNeeded of the match count, plus one.
                // Pass 1 returns the match at which the counter reaches zero, counting from the
                // last row down. A counter of 3 returns the third match from the top. A counter
                // above the count falls through to null.
                weight = GameUtil.bitsNeeded(weight) + 1;
            }
        }
        return null;
    }

    public static Item readFrame(final DataInputStream stream) {
        try {
            final Item retval;
            (retval = createFrame(stream.readInt())).quantity = (short) stream.readByte();
            return retval;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Item createFrame(final int inst) {
        final Item retval;
        (retval = new Item()).code = inst;
        // Only the low 16 bits select the row, while code keeps the full value, so 0x30005 reads
        // row 5. counts refers to the table's own row array, so writing through it changes every
        // Item built from that row.
        retval.counts = stateRolls[inst & 0xffff];
        retval.label = GameUtil.getLabel(retval.counts[0]);
        return retval;
    }

    private static void loadSkillTables(final DataInputStream stream) throws IOException {
        // This 16-bit value is read and dropped to keep the following reads aligned.
        stream.readShort();
        short skillCount;
        // There are 15 ints per skill. Column 10 is unsigned (0..255); the other byte columns are
        // signed.
        session = new int[(skillCount = stream.readShort()) * 15];
        for (int skill = 0; skill < skillCount; skill++) {
            int base = skill * 15;
            session[base] = stream.readInt();
            session[base + 1] = stream.readShort();
            session[base + 2] = stream.readByte();
            session[base + 3] = stream.readByte();
            session[base + 4] = stream.readShort();
            session[base + 5] = stream.readByte();
            session[base + 6] = stream.readByte();
            session[base + 7] = stream.readByte();
            session[base + 8] = stream.readByte();
            session[base + 9] = stream.readByte();
            session[base + 10] = stream.readUnsignedByte();
            session[base + 11] = stream.readByte();
            session[base + 12] = stream.readShort();
            session[base + 13] = stream.readShort();
            session[base + 14] = stream.readByte();
        }
    }

    public static int getObjectValue(final int skill, final int param) {
        try {
            // An out-of-range read returns -1, which looks the same as a stored -1. param is not
            // checked against 15, so param 15 reads column 0 of the next skill.
            return session[skill * 15 + param];
        } catch (Throwable buf) {
            return -1;
        }
    }

    public static void castSkill(final Unit cur, final Unit target, final int skill) {
        try {
            int dstX;
            int dstY;
            if (target == null) {
                // The anchor is used only in state 2, and only when both coordinates are set.
                // Otherwise the aim point is 5*384 ahead along the facing. A delta of (1,0) gives
                // a point 1920 to the right.
                if (cur.state == 2 && cur.anchorPosX != -1 && cur.anchorPosY != -1) {
                    dstX = cur.anchorPosX;
                    dstY = cur.anchorPosY;
                } else {
                    dstX = cur.posX + directionDeltaX(cur.facing) * 5 * 384;
                    dstY = cur.posY + directionDeltaY(cur.facing) * 5 * 384;
                }
            } else {
                dstX = target.posX;
                dstY = target.posY;
            }
            // Column 2 selects the cast kind. Any other value spawns nothing but still plays the
            // sound below.
            switch (getObjectValue(skill, 2)) {
                case 2: {
                    int speed = getObjectValue(skill, 10) * 24 / 24;
                    final MObject retval;
                    (retval = new MObject((byte) 13, cur.cellX, cur.cellY)).progress = 2;
                    retval.storedParam = skill;
                    // Multiplying and dividing by 24 leaves column 10 unchanged. With column 9 = 4
                    // and speed 64, countdown = 4*384*100/64 = 2400. A speed of 0 divides by zero,
                    // as does a target at the caster's position (dist 0). The outer catch then
                    // drops the cast.
                    retval.countdown = getObjectValue(skill, 9) * 384 * 100 / speed;
                    // The offset is level stat 2 times 16.
                    retval.offset = getLevelStat(cur.rank, skill, cur.facing, 2) << 4;
                    retval.owner = cur;
                    retval.copyPositionFrom(cur);
                    retval.setPhase((byte) 4);
                    retval.setBoundsRadius(3);
                    int dispX = dstX - cur.posX;
                    int dispY = dstY - cur.posY;
                    int dist = GameUtil.isqrt(dispX * dispX + dispY * dispY);
                    // This scales the displacement to length speed. A displacement of (300,400)
                    // has dist 500, so with speed 50 the velocity is (30,40).
                    retval.velX = (short) (speed * dispX / dist);
                    retval.velY = (short) (speed * dispY / dist);
                    retval.setFacing(directionBetween(0, 0, dispX, dispY));
                    switch (skill) {
                        case 1:
                            retval.model = 159;
                            switch (retval.facing) {
                                case 0:
                                    retval.setAction(155, 297);
                                    break;
                                case 1:
                                    retval.setAction(156, 300);
                                    break;
                                case 2:
                                    retval.setAction(155, 298);
                                    break;
                                case 3:
                                    retval.setAction(156, 299);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            retval.model = 159;
                            switch (retval.facing) {
                                case 0:
                                    retval.setAction(157, 301);
                                    break;
                                case 1:
                                    retval.setAction(158, 304);
                                    break;
                                case 2:
                                    retval.setAction(157, 302);
                                    break;
                                case 3:
                                    retval.setAction(158, 303);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Level stats 0 and 1 are multiplied by 16, then halved, so a stat of 6 gives
                    // 48.
                    int hBounds = (getLevelStat(cur.rank, skill, cur.facing, 0) << 4) / 2;
                    int vBounds = (getLevelStat(cur.rank, skill, cur.facing, 1) << 4) / 2;
                    // The projectile is added only when both calls return true. The trailing
                    // effect below is spawned either way.
                    if (retval.canMoveTo(hBounds, vBounds) && retval.canMoveTo(hBounds, vBounds)) {
                        addObject(retval);
                    }
                    int itemId;
                    if ((itemId = getLevelStat(cur.rank, skill, cur.facing, 3)) != -1) {
                        final int frame = getLevelStat(cur.rank, skill, cur.facing, 4);
                        final MObject effect;
                        (effect = new MObject((byte) 11)).setAction(itemId, frame);
                        effect.copyPositionFrom(retval);
                        effect.offset = retval.offset;
                        addObject(effect);
                    }
                    break;
                }
                case 3: {
                    final MObject retval;
                    (retval = new MObject((byte) 14, cur.cellX, cur.cellY)).offset = getLevelStat(cur.rank, skill, cur.facing, 2) << 4;
                    retval.progress = 0;
                    retval.storedParam = skill;
                    retval.countdown = 12;
                    retval.owner = cur;
                    retval.copyPositionFrom(cur);
                    retval.setPhase((byte) 4);
                    retval.setBoundsRadius(3);
                    int dispX = dstX - retval.posX;
                    int dispY = dstY - retval.posY;
                    // With countdown 12 and velocity set to the displacement over 12, twelve steps
                    // cover the distance, less truncation. A dispX of 1000 gives velX 83, which
                    // covers 996 over twelve steps.
                    retval.velX = (short) (dispX / 12);
                    retval.velY = (short) (dispY / 12);
                    retval.model = 159;
                    // 65 sets the 0x40 bit, the bit the line attack needs before it applies
                    // damage.
                    retval.flags = 65;
                    retval.setFacing(directionBetween(0, 0, dispX, dispY));
                    switch (retval.facing) {
                        case 0:
                            retval.setAction(152, 292);
                            break;
                        case 1:
                            retval.setAction(153, 295);
                            break;
                        case 2:
                            retval.setAction(152, 293);
                            break;
                        case 3:
                            retval.setAction(153, 294);
                            break;
                        default:
                            break;
                    }
                    int hBounds = (getLevelStat(cur.rank, skill, cur.facing, 0) << 4) / 2;
                    int vBounds = (getLevelStat(cur.rank, skill, cur.facing, 1) << 4) / 2;
                    // The results are ignored here, and the object is added regardless, unlike
                    // kind 2.
                    retval.canMoveTo(hBounds, vBounds);
                    retval.canMoveTo(hBounds, vBounds);
                    addObject(retval);
                    break;
                }
                case 4: {
                    int range = getObjectValue(skill, 9) * 384;
                    int dispX = dstX - cur.posX;
                    int dispY = dstY - cur.posY;
                    int dist = GameUtil.isqrt(dispX * dispX + dispY * dispY);
                    // The end point lies range units along the aim direction. An aim point at the
                    // caster's position divides by zero, and the cast is dropped.
                    final int endX = cur.posX + dispX * range / dist;
                    final int endY = cur.posY + dispY * range / dist;
                    final MObject ref = cur;
                    // monster is a shared scratch vector cleared on each line attack. Its contents
                    // hold only until the next one.
                    monster.removeAllElements();
                    final int curX = ref.posX;
                    final int curY = ref.posY;
                    final int vecX = endX - ref.posX;
                    final int vecY = endY - ref.posY;
                    final int lengthSq = vecX * vecX + vecY * vecY;
                    // Collect every blocking or hittable object whose bounding box the line crosses.
                    for (int idx = monsterTreeBase; idx <= monsterTreeTop; idx++) {
                        final MObject candidate;
                        // Only objects in inst[monsterTreeBase..monsterTreeTop] with bit 0x20 or
                        // 0x40 are tested. They must also be strictly closer than the line's
                        // squared length.
                        if (((candidate = inst[idx]).flags & 0x60) != 0 && candidate.distanceSq(ref) < lengthSq) {
                            boolean inBox = false;
                            int side = 4;
                            while (--side >= 0) {
                                int a;
                                int b;
                                int edgeX;
                                int edgeY;
                                switch (side) {
                                    case 0:
                                        a = candidate.boundLeft;
                                        b = candidate.boundTop;
                                        edgeX = candidate.boundRight - candidate.boundLeft;
                                        edgeY = 0;
                                        break;
                                    case 1:
                                        a = candidate.boundRight;
                                        b = candidate.boundTop;
                                        edgeX = 0;
                                        edgeY = candidate.boundBottom - candidate.boundTop;
                                        break;
                                    case 2:
                                        a = candidate.boundLeft;
                                        b = candidate.boundBottom;
                                        edgeX = candidate.boundRight - candidate.boundLeft;
                                        edgeY = 0;
                                        break;
                                    case 3:
                                        a = candidate.boundLeft;
                                        b = candidate.boundTop;
                                        edgeX = 0;
                                        edgeY = candidate.boundBottom - candidate.boundTop;
                                        break;
                                    default:
                                        throw new RuntimeException();
                                }
                                int div;
                                int pos;
                                int len;
                                // pos is where the crossing lies along the attack line, and len
                                // where it lies along the box edge, both in thousandths. A
                                // crossing counts only when both are in 0..1000. An edge parallel
                                // to the line (div 0) is skipped. A line that starts and ends
                                // inside a box crosses no edge, so that object is not hit.
                                if ((div = vecY * edgeX - vecX * edgeY) == 0
                                        || (pos = ((b - curY) * edgeX - (a - curX) * edgeY) * 1000 / div) < 0
                                        || pos > 1000
                                        || (len = ((b - curY) * vecX - (a - curX) * vecY) * 1000 / div) < 0
                                        || len > 1000) {
                                    continue;
                                }
                                inBox = true;
                                break;
                            }
                            if (inBox && candidate != ref && hasLineOfSight(ref.cellX, ref.cellY, candidate.cellX, candidate.cellY)) {
                                monster.addElement(candidate);
                            }
                        }
                    }
                    // Sort the hits by distance from the caster, nearest first.
                    if (monster.size() > 1) {
                        int size = monster.size();
                        int sortedCount = 0;
                        boolean isSorted;
                        do {
                            isSorted = true;
                            int idx = size;
                            // Each pass bubbles the nearest remaining hit down to index
                            // sortedCount. Sorting stops after a pass with no swap.
                            while (--idx > sortedCount) {
                                final MObject monA = (MObject) monster.elementAt(idx - 1);
                                final MObject monB = (MObject) monster.elementAt(idx);
                                if (monA.distanceSq(ref) > monB.distanceSq(ref)) {
                                    monster.setElementAt(monB, idx - 1);
                                    monster.setElementAt(monA, idx);
                                    isSorted = false;
                                }
                            }
                            sortedCount++;
                        } while (!isSorted);
                    }
                    final Vector list;
                    int size = (list = monster).size();
                    int mask = 0x60;
                    // Hits are walked nearest first. Objects without bit 0x40 never get
                    // applySkill. The walk ends at the first object whose applySkill result is not
                    // -1.
                    for (int idx = 0; idx < size; idx++) {
                        final MObject hit;
                        if (((hit = (MObject) list.elementAt(idx)).flags & mask) != 0) {
                            if ((hit.flags & 0x40) == 0) {
                                mask &= ~0x20;
                            } else if (applySkill(cur, hit, skill) != -1) {
                                break;
                            }
                        }
                    }
                    int itemId;
                    if ((itemId = getLevelStat(cur.rank, skill, cur.facing, 3)) != -1) {
                        final int frame = getLevelStat(cur.rank, skill, cur.facing, 4);
                        final MObject effect;
                        (effect = new MObject((byte) 11)).setAction(itemId, frame);
                        effect.offset = getLevelStat(cur.rank, skill, cur.facing, 2) << 4;
                        // Here level stats 0 and 1 are offsets from the caster, times 16. They are
                        // not halved as in kind 2.
                        effect.setPosition(cur.posX + (getLevelStat(cur.rank, skill, cur.facing, 0) << 4),
                                cur.posY + (getLevelStat(cur.rank, skill, cur.facing, 1) << 4));
                        addObject(effect);
                    }
                    break;
                }
                default:
                    break;
            }
            // Play the attack sound effect for casting.
            GameUtil.playSound(getObjectValue(skill, 14));
            return;
        } catch (Throwable e) {
            // A skill that fails to cast is silently dropped.
            return;
        }
    }

    public static int applySkill(final Unit cur, final MObject target, final int skill) {
        if (skill == -1) {
            return -1;
        }
        // A skill of -1 or a blocked line of sight returns -1 before any damage is applied. The
        // line attack then moves on to the next hit.
        if (!hasLineOfSight(cur.cellX, cur.cellY, target.cellX, target.cellY)) {
            return -1;
        }
        final int retval = target.applyDamage(cur, GameUtil.packPair(getObjectValue(skill, 6), getObjectValue(skill, 7)),
                getObjectValue(skill, 5));
        // Kind 1 plays its sound on each hit. Kind 3 places an MObject built with 11 at the
        // target.
        switch (getObjectValue(skill, 2)) {
            case 1:
                GameUtil.playSound(getObjectValue(skill, 14));
                break;
            case 3: {
                final MObject retval2;
                (retval2 = new MObject((byte) 11, 0, 0)).copyPositionFrom(target);
                addObject(retval2);
                break;
            }
            default:
                break;
        }
        return retval;
    }

    private static void loadEffectTables(final DataInputStream stream) throws IOException {
        // This 16-bit value is read and dropped to keep the following reads aligned.
        stream.readShort();
        short effectCount;
        effectTable = new int[(effectCount = stream.readShort()) * 20];
        for (int effect = 0; effect < effectCount; effect++) {
            int base = effect * 20;
            // Fields are assigned in stream order, not column order. Column 3 comes first, 10
            // before 9, and 16, 15, 14 in reverse. Reordering these lines puts values in the wrong
            // columns.
            effectTable[base + 3] = stream.readShort();
            effectTable[base] = stream.readInt();
            effectTable[base + 1] = stream.readInt();
            // Two unsigned 16-bit halves are packed into one int, so 1 and 2 give 0x10002 = 65538.
            effectTable[base + 2] = stream.readUnsignedShort() << 16 | stream.readUnsignedShort();
            effectTable[base + 4] = stream.readByte();
            effectTable[base + 5] = stream.readByte();
            effectTable[base + 6] = stream.readByte();
            effectTable[base + 7] = stream.readByte();
            effectTable[base + 8] = stream.readByte();
            effectTable[base + 10] = stream.readByte();
            effectTable[base + 9] = stream.readByte();
            effectTable[base + 11] = stream.readByte();
            effectTable[base + 12] = stream.readByte();
            effectTable[base + 13] = stream.readShort();
            // Two unsigned bytes are packed, the first at bit 16, so 3 and 4 give 0x30004 =
            // 196612.
            effectTable[base + 16] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte();
            effectTable[base + 15] = stream.readShort();
            effectTable[base + 14] = stream.readShort();
            effectTable[base + 17] = stream.readByte();
            effectTable[base + 18] = stream.readByte();
            effectTable[base + 19] = stream.readByte();
        }
    }

    public static int getEffectValue(final int effect, final int param) {
        try {
            // An out-of-range read returns 0, unlike getObjectValue's -1. findFrameByMask relies
            // on this 0 to exclude rows.
            return effectTable[effect * 20 + param];
        } catch (Throwable buf) {
            return 0;
        }
    }

    public static boolean canUseSkill(final Unit cur, final int skill) {
        switch (skill) {
            case 3:
            case 5: {
                if (actorCount == 0) {
                    return false;
                }
                int idx = actorCount;
                while (--idx >= 0) {
                    final MObject actor = actors[idx];
                    // A value below 7 passes. For a squared cell distance, an offset of (2,1)
                    // gives 5 and passes, while (2,2) gives 8 and fails.
                    if (cur.cellDistanceSq(actor) < 7 && hasLineOfSight(cur.cellX, cur.cellY, actor.cellX, actor.cellY)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                return true;
        }
    }

    public static boolean useSkill(final Unit cur, final int skill) {
        switch (skill) {
            case 3:
            case 5: {
                // Skills 3 and 5 fail without spawning anything when containsActor is false. Other
                // skills always succeed and spawn nothing.
                if (!containsActor(cur)) {
                    return false;
                }
                final MObject frob;
                (frob = new MObject((byte) 11)).setAction(149, 288);
                frob.copyPositionFrom(cur);
                frob.canMoveTo(0, 10);
                addObject(frob);
                break;
            }
            default:
                break;
        }
        return true;
    }

    public static boolean isSkillTargetValid(final Unit cur, Unit tar, final int skill) {
        switch (skill) {
            case 0:
                // Without a target the player is checked.
                if (tar == null) {
                    // player must then be non-null, since its cells are read next.
                    tar = player;
                }
                return hasLineOfSight(cur.cellX, cur.cellY, tar.cellX, tar.cellY);
            default:
                return true;
        }
    }
}
