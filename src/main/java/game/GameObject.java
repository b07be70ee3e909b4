/*
 * Models one world object whose behaviour is chosen by a numeric mode and a phase, with its
 * position kept in units sixteen times finer than the 24-wide cells that setCell places on.
 * Per-object parameters come from a byte array of tagged records, parsed once by parseData and
 * later re-scanned by findRecord for damage, resistance and event tables. Each update call runs
 * mode-specific logic, interact handles a contact between two objects, and applyDamage routes hits
 * through computeDamage and triggerEvent. Animation slots in actions are rebuilt by
 * refreshActionSlots whenever phase, facing or type changes, and paint draws them. writeState and
 * readState save and restore the few fields each mode needs.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.HG;

/**
 * Several methods cast this or other to Unit when the mode is 2, 3 or 12 or the phase is 12 or 15,
 * and to Stage when the mode is 6 or 7, so objects given those modes or phases must be instances
 * of those subclasses.
 */
public class GameObject {
    public short tileId = -1;
    /**
     * Behaviour selector read by setMode, update, interact, writeState, readState and paint;
     * setting it through setMode also applies that mode's flag defaults.
     */
    public byte mode = 0;
    /**
     * Changed through setPhase, which runs leave and enter side effects; refreshActionSlots turns
     * it into the bit mask 1 << (phase & 15) to pick animation entries.
     */
    public byte phase = 1;
    /**
     * Direction 0 to 3: it selects one of four animation columns and one of the facing bits 8 to
     * 11 in each part word, and HG.directionDeltaX/Y turn it into a step.
     */
    public byte facing = 2;
    /**
     * Bit set shared by all modes; setMode assigns or combines several bits at once (96 is bits 32
     * and 64, 114 is bits 64, 32, 16 and 2), and the top byte is saved for mode 19.
     */
    public int flags = 0;
    /**
     * setCell puts cell (2, 3) at ((2*24+12) << 4, (3*24+12) << 4) = (960, 1344). Change the
     * position through setPosition so cellX, cellY, packed and the bounds stay in step.
     */
    public int posX = 0;
    public int posY = 0;
    /**
     * Height above the ground point, subtracted from posY when painting; mode 14 recomputes it on
     * every update to draw an arc.
     */
    public int offset = 0;
    /**
     * Per-update step passed to canMoveTo by modes 1, 13 and 14; mode 1 lets it decay by one each
     * update.
     */
    public short velX = 0;
    public short velY = 0;
    /**
     * Key built by setPosition: row plus progress from bit 20 up, a sub-row index in bits 16 to
     * 19, the column from bit 4 up and progress in the low four bits, so comparing keys orders
     * first by row.
     */
    public int packed = 0;
    /**
     * Tile coordinates derived from the position by HG.pixelToTileX/Y inside setPosition.
     */
    public short cellX = 0;
    public short cellY = 0;
    /**
     * Added into both the row field and the low nibble of packed; set it before positioning, as
     * placeAt and copyPositionFrom do.
     */
    public short progress = 0;
    public short model = -1;
    /**
     * Box edges in position units, tested by interact's overlap check; setPosition shifts them
     * with the object only while flag bit 32 or 64 is set, otherwise updateBounds or
     * setBoundsRadius must rebuild them.
     */
    public int boundTop = 0;
    public int boundLeft = 0;
    public int boundRight = 0;
    public int boundBottom = 0;
    /**
     * Row into HG's per-type tables; -1 means no type, which turns off type sounds, hit effects
     * and slot refreshes.
     */
    public byte typeIndex = -1;
    /**
     * Animation slots of six shorts each: short 0 is compared with -1 to tell whether the slot is
     * running, and shorts 3 and 4 are passed to GameUtil.drawFrame. setAction makes one slot,
     * refreshActionSlots one per type part.
     */
    public short[] actions = null;
    /**
     * Optional per-icon overrides for refreshActionSlots: the high byte replaces the id (255 for
     * none) and the low byte picks one of a table entry's extra values.
     */
    public short[] palette = null;
    /**
     * Set by paint so that an object is painted at most once; paint itself never clears it.
     */
    public boolean drawn = false;
    /**
     * Spawner for modes 13, 14, 20 and 21, whose mode is compared with the other object's mode to
     * tell sides apart; on HG.player it names the object that paint gives a health bar.
     */
    public GameObject owner = null;
    /**
     * Skill index for modes 13 and 14, or a pair of 16-bit frame values drawn by paint while flag
     * bit 65536 is set.
     */
    public int storedParam = -1;
    /**
     * Multi-use: a countdown lowered by 100 per update for modes 10, 13, 20 and 21, a script id
     * for modes 5 and 22, a key id for mode 9, and packed step counts for mode 14.
     */
    public int timer = -1;
    /**
     * Raw record bytes: one header byte, then records as described above parseData; kept so
     * findRecord can scan them again later.
     */
    public byte[] data = null;

    public GameObject() {
    }

    /**
     * The position is still 0, 0 here, so modes that build bounds from the position, such as 11,
     * centre them on the origin.
     */
    public GameObject(byte mode) {
        setMode(mode);
    }

    /**
     * The cell is set before the mode, so mode 11's bounds are centred on the new position and
     * mode 5's bits 32 and 64 are not yet set while setPosition runs.
     */
    public GameObject(byte mode, int x, int y) {
        setCell(x, y);
        setMode(mode);
    }

    /* Records are stored as: short tag, short length, payload; a tag of -1 ends the list. */
    public final void parseData(byte[] data) {
        // Stored before parsing because openStream reads from this field.
        this.data = data;
        // Any read failure, including running past the end without a -1 tag, lands in the empty
        // catch and keeps whatever was applied up to that point.
        try {
            DataInputStream input = openStream();
            while (true) {
                short tag = input.readShort();
                if (tag == -1) {
                    return;
                }
                short len = input.readShort();
                switch (tag) {
                    // Tag 1 sets the type, which through setTypeIndex also rebuilds slots and
                    // bounds, and ORs one unsigned byte into flags; it consumes two payload bytes
                    // and skips nothing further.
                    case 1:
                        setTypeIndex(input.readByte());
                        this.flags |= input.readUnsignedByte();
                        break;
                    // Tag 5 holds the event table; bit 131072 marks that it exists, and
                    // triggerEvent searches for it only while that bit is set.
                    case 5:
                        this.flags |= 131072;
                        input.skip(len);
                        break;
                    default:
                        input.skip(len);
                        break;
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Byte 0 is the header that getDataHeader returns, so records start at offset 1.
     */
    public final DataInputStream openStream() throws IOException {
        DataInputStream input = ReusableByteStream.open(this.data);
        input.skip(1);
        return input;
    }

    /**
     * Scans from the first record on every call and returns the stream positioned at the payload
     * of the first record with the given tag, or null when data is null or the -1 terminator comes
     * first. The caller must read that tag's payload layout itself.
     */
    public final DataInputStream findRecord(int tag) throws IOException {
        if (this.data != null) {
            DataInputStream input = openStream();
            while (true) {
                short recordTag = input.readShort();
                if (recordTag != -1) {
                    short len = input.readShort();
                    if (recordTag == tag) {
                        return input;
                    }
                    // len counts payload bytes only, because the tag and length shorts have
                    // already been read.
                    input.skip(len);
                } else {
                    break;
                }
            }
        }
        return null;
    }

    public final void setPosition(int x, int y) {
        // Moving from posX 960 to 1000 with bit 32 or 64 set adds 40 to both the left and right
        // edges, keeping the box's size and offset.
        if ((this.flags & 96) != 0) {
            int dx = x - this.posX;
            int dy = y - this.posY;
            this.boundTop += dy;
            this.boundLeft += dx;
            this.boundRight += dx;
            this.boundBottom += dy;
        }
        this.posX = x;
        this.cellX = (short) HG.pixelToTileX(x);
        this.posY = y;
        this.cellY = (short) HG.pixelToTileY(y);
        // Position inside the 24-row cell, halved to 0..11; for y = 1344, y >> 4 = 84 and 84 % 24
        // = 12, giving 6. A result of 0 (for example y >> 4 = 48) becomes sub-row 15 of the row
        // above.
        int cellIndex = (y >> 4) % 24 / 2;
        int col = 0;
        if (cellIndex == 0) {
            cellIndex = 15;
            col = -1;
        }
        // With progress 0, cellY 3, cellX 2 and sub-row 6 this is (3 << 20) | (6 << 16) | (2 << 4)
        // = 3538976.
        this.packed = (this.cellY + this.progress + col << 20) | (cellIndex << 16) | (this.cellX << 4) | this.progress;
    }

    public final void copyPositionFrom(GameObject source) {
        // Progress is copied first, so that setPosition packs the key with it.
        this.progress = source.progress;
        setPosition(source.posX, source.posY);
    }

    /**
     * The cell is stored first, then setPosition derives the centre point and recomputes the cell
     * from it through HG.pixelToTileX/Y.
     */
    public final void setCell(int newCellX, int newCellY) {
        this.cellX = (short) newCellX;
        this.cellY = (short) newCellY;
        setPosition(this.cellX * 24 + 12 << 4, this.cellY * 24 + 12 << 4);
    }

    /**
     * progress must be in place before setCell so the packed key includes it.
     */
    public final void placeAt(int newCellX, int newCellY, int newProgress) {
        this.progress = (short) newProgress;
        setCell(newCellX, newCellY);
    }

    /**
     * Hands the move to HG.moveWithCollision and inverts its answer; callers such as update treat
     * false as blocked and stop or end the object.
     */
    public final boolean canMoveTo(int dx, int dy) {
        return !HG.moveWithCollision(this, dx, dy);
    }

    /**
     * The step points from target toward this object, so it pushes this object away from target:
     * with this at (1000, 0), target at (0, 0) and speed 384, dist is 1000 and the step is (384,
     * 0). The result of canMoveTo is ignored.
     */
    public final void moveToward(GameObject target, int speed) {
        int dx = this.posX - target.posX;
        int dy = this.posY - target.posY;
        int dist = GameUtil.sqrt(dx * dx + dy * dy);
        // Skips the move when both share a point, which also avoids dividing by zero.
        if (dist > 0) {
            canMoveTo((speed * dx) / dist, (speed * dy) / dist);
        }
    }

    /**
     * Squared distance in cells, so mode 16's test against 25 means fewer than 5 cells away.
     */
    public final int cellDistanceSq(GameObject other) {
        int dx = this.cellX - other.cellX;
        int dy = this.cellY - other.cellY;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Squared distance in position units; no square root is taken, so compare it with squared
     * limits.
     */
    public final int distanceSq(GameObject other) {
        int dx = this.posX - other.posX;
        int dy = this.posY - other.posY;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Returns the first data byte as a signed value, or 0 when no data is attached.
     */
    public final int getDataHeader() {
        if (this.data == null) {
            return 0;
        }
        return this.data[0];
    }

    /**
     * The mode is stored before the switch, so setAction called in case 11 already sees the new
     * mode. Cases either replace flags outright or OR and AND bits into them, so the result can
     * depend on the flags held before.
     */
    public final void setMode(byte newMode) {
        this.mode = newMode;
        switch (newMode) {
            case 1:
                // Mode 1 clears all flags and forgets any stored frame pair and countdown.
                this.flags = 0;
                this.storedParam = -1;
                this.timer = -1;
                return;
            case 2:
                this.flags |= 244;
                return;
            case 5:
                this.flags = 96;
                return;
            case 9:
                this.flags = 114;
                return;
            case 10:
                this.flags |= 1;
                return;
            case 11:
                // The 192-unit box is built from the position at this moment; since case 11 only
                // adds bit 1, a later setPosition moves it only if bit 32 or 64 was already set.
                setAction(141, 280);
                this.flags |= 1;
                this.boundTop = this.posY - 192;
                this.boundLeft = this.posX - 192;
                this.boundRight = this.posX + 192;
                this.boundBottom = this.posY + 192;
                return;
            case 12:
                // -114 is ~113, so this clears bits 1, 16, 32 and 64 and keeps every other bit.
                this.flags &= -114;
                return;
            case 13:
                this.flags |= 97;
                return;
            case 14:
                this.flags |= 1;
                return;
            case 16:
                return;
            case 19:
                this.flags |= 98;
                return;
            case 20:
            case 21:
                // Modes 20 and 21 start a 10000 countdown that update lowers by 100 per call, and
                // drop any model and animation slots.
                this.flags = 1;
                this.timer = 10000;
                this.model = -1;
                this.actions = null;
                return;
            case 22:
                this.flags = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing when the phase is unchanged. The first switch handles leaving the old phase and
     * the second entering the new one; only then is phase stored and the slots rebuilt.
     */
    public final void setPhase(byte newPhase) {
        if (this.phase != newPhase) {
            switch (this.phase) {
                case 6:
                    // Leaving phase 6 sets bit 64, which entering phase 6 clears.
                    this.flags |= 64;
                    break;
                case 10:
                    // Only mode 2 objects can leave phase 10; for any other mode the call returns
                    // with nothing changed, making phase 10 final for them.
                    if (this.mode != 2) {
                        return;
                    }
                    break;
                case 15: {
                    // Leaving phase 15 casts to Unit without checking and resets its selection and
                    // timers.
                    Unit unit = (Unit) this;
                    unit.selectedIndex = -1;
                    unit.delay = 0;
                    unit.castTime = 0;
                    break;
                }
                default:
                    break;
            }
            switch (newPhase) {
                case 6:
                    this.flags &= -65;
                    break;
                case 10: {
                    int resource;
                    // Plays the sound stored at type value 15 when the object has a type and that
                    // value is not -1.
                    if (this.typeIndex != -1 && (resource = HG.getTypeValue(this.typeIndex, 15)) != -1) {
                        GameUtil.playSound(resource);
                    }
                    break;
                }
                case 11:
                case 13:
                case 14:
                    // A Unit entering 11, 13 or 14 from a phase outside 11 to 15 gets delay 500
                    // and a cooldown of 500 plus its experience; moving between those phases keeps
                    // the timers already running.
                    switch (this.phase) {
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            break;
                        default:
                            if (this.phase != newPhase && (this instanceof Unit)) {
                                Unit unit = (Unit) this;
                                unit.delay = 500;
                                unit.cooldown = unit.delay + unit.getExperience();
                            }
                            break;
                    }
                    break;
                case 12:
                    // The outer check already guarantees the phases differ, so entering 12 always
                    // resets delay and cooldown, casting to Unit without checking.
                    if (this.phase != newPhase) {
                        Unit unit = (Unit) this;
                        unit.delay = 500;
                        unit.cooldown = unit.delay + unit.getExperience();
                    }
                    break;
                case 17: {
                    // Phase 17 is a request that this method never stores: the object ends in
                    // phase 3 after the side effects below.
                    newPhase = 3;
                    switch (this.mode) {
                        case 9: {
                            // For mode 9, clears bits 2 and 16 (-19 is ~18) and sets bit 1.
                            this.flags &= -19;
                            this.flags |= 1;
                            int[][] walls = (int[][]) HG.resourceCache[HG.loadedArea][8];
                            if (walls != null) {
                                // Clear the passage bits on both sides of the opened door.
                                int regionWidth = HG.stageInfo[8];
                                int regionHeight = HG.stageInfo[9];
                                // Finds the region three cells ahead in the facing direction,
                                // rounded to the nearest region; with region width 8, cellX 10 and
                                // a facing step of +1, col is (10 + 3 + 4) / 8 = 2.
                                int col = (this.cellX + (HG.directionDeltaX(this.facing) * 3) + (regionWidth / 2)) / regionWidth;
                                int row = (this.cellY + (HG.directionDeltaY(this.facing) * 3) + (regionHeight / 2)) / regionHeight;
                                // (facing + 2) % 4 is the opposite direction, so facing 1 gives 3;
                                // bit 16 << dir is cleared in the found region and bit 16 <<
                                // facing in its neighbour one step along dir.
                                int dir = (this.facing + 2) % 4;
                                walls[row][col] &= ~(16 << dir);
                                walls[row + HG.directionDeltaY(dir)][col + HG.directionDeltaX(dir)] &= ~(16 << this.facing);
                                // Fog is recomputed around the player's cell after the wall
                                // change.
                                HG.updateFogAt(HG.player.cellX, HG.player.cellY);
                            }
                            // HG.tileImage is nulled for every mode-9 opening, whether or not the
                            // wall grid exists.
                            HG.tileImage = null;
                            break;
                        }
                        default:
                            break;
                    }
                    int resource;
                    if (this.typeIndex != -1 && (resource = HG.getTypeValue(this.typeIndex, 15)) != -1) {
                        GameUtil.playSound(resource);
                    }
                    break;
                }
                default:
                    break;
            }
            // Stored only after both switches, so the leave cases above still see the old phase.
            this.phase = newPhase;
            // Slots depend on the phase through the phase mask, so they are rebuilt on every
            // change.
            refreshActionSlots();
        }
    }

    /**
     * Rebuilds slots only on a real change, since each facing has its own animation column.
     */
    public final void setFacing(byte newFacing) {
        if (this.facing != newFacing) {
            this.facing = newFacing;
            refreshActionSlots();
        }
    }

    /**
     * Loads the model from value 4 and, when value 0 is not -1, a single action with value 2 as
     * its index; refreshActionSlots may then replace that one-slot array with one slot per type
     * part, and updateBounds rebuilds the box. Bit 65536 is cleared first, and setAction sets it
     * again only for a mode 1 object whose value 2 is -1.
     */
    public final void setTypeIndex(int newTypeIndex) {
        this.typeIndex = (byte) newTypeIndex;
        this.model = (short) HG.getTypeValue(newTypeIndex, 4);
        int idleActionIndex = HG.getTypeValue(newTypeIndex, 0);
        this.flags &= -65537;
        if (idleActionIndex != -1) {
            setAction(idleActionIndex, HG.getTypeValue(newTypeIndex, 2));
        }
        refreshActionSlots();
        updateBounds();
    }

    /**
     * radius is scaled by 16 into position units; radius 12 gives a square reaching 192 units out
     * on every side.
     */
    public final void setBoundsRadius(int radius) {
        int size = radius << 4;
        this.boundTop = this.posY - size;
        this.boundLeft = this.posX - size;
        this.boundRight = this.posX + size;
        this.boundBottom = this.posY + size;
    }

    /**
     * Rebuilds the box from type values 7 and 8 as the offset and 9 and 10 as the size, each
     * converted by HG.toSubpixelX/Y, relative to the current position.
     */
    public final void updateBounds() {
        int offsetX = HG.toSubpixelX(HG.getTypeValue(this.typeIndex, 7));
        int offsetY = HG.toSubpixelY(HG.getTypeValue(this.typeIndex, 8));
        int bWidth = HG.toSubpixelX(HG.getTypeValue(this.typeIndex, 9));
        int bHeight = HG.toSubpixelY(HG.getTypeValue(this.typeIndex, 10));
        this.boundTop = this.posY + offsetY;
        this.boundLeft = this.posX + offsetX;
        this.boundRight = this.posX + offsetX + bWidth;
        this.boundBottom = this.posY + offsetY + bHeight;
    }

    /**
     * With a real index, or in any mode other than 1, the object gets exactly one six-short slot
     * started at index, with resource's low 16 bits in short 3, and for index -1 its high 16 bits
     * in short 4. Otherwise (mode 1 and index -1) nothing animates: resource is kept in
     * storedParam under bit 65536 for paint, and timer is reset to 0.
     */
    public final void setAction(int resource, int index) {
        if (index != -1 || this.mode != 1) {
            // The array is reused only when it already holds exactly one slot; one sized by
            // refreshActionSlots for several parts is replaced.
            if (this.actions == null || this.actions.length != 6) {
                this.actions = new short[6];
            }
            GameUtil.startAnimation(this.actions, 0, index);
            this.actions[3] = (short) resource;
            if (index == -1) {
                this.actions[4] = (short) (resource >> 16);
            }
            this.flags &= -65537;
            return;
        }
        this.flags |= 65536;
        this.storedParam = resource;
        this.timer = 0;
        this.actions = null;
    }

    /**
     * Reports short 3 of slot 0 while slots exist, otherwise the stored pair when bit 65536 is
     * set, otherwise -1.
     */
    public final int getStoredParam() {
        if (this.actions != null) {
            return this.actions[3];
        }
        if ((this.flags & 65536) != 0) {
            return this.storedParam;
        }
        return -1;
    }

    /**
     * Handles a contact between this object and other. targetMode 0 and 1 compute a result, while
     * 2, 3 and 4 apply skills or damage and return true; result starts true and changes only where
     * a case below sets it.
     */
    public final boolean interact(int targetMode, GameObject other) {
        boolean result = true;
        switch (targetMode) {
            case 0:
                // For targetMode 0, which pairs stay true depends on this object's mode.
                switch (this.mode) {
                    case 2:
                        switch (other.mode) {
                            case 5: {
                                // The boxes count as overlapping only when both objects share bit
                                // 32 or 64 and all four edge tests pass; when they do not, the
                                // script whose id is in other.timer starts.
                                boolean overlaps = (other.flags & this.flags & 96) != 0
                                        && other.boundBottom > this.boundTop && other.boundRight > this.boundLeft
                                        && other.boundLeft < this.boundRight && other.boundTop < this.boundBottom;
                                if (!overlaps) {
                                    HG.startScript(other.timer, other);
                                }
                                result = false;
                                break;
                            }
                            case 7: {
                                // Items move into this Unit one by one; iterating downward keeps
                                // indexes valid while removeElementAt shifts later items, and
                                // items the Unit refuses stay in the container.
                                Vector items = ((Stage) other).getItems();
                                int i = items.size();
                                while (--i >= 0) {
                                    Item item = (Item) items.elementAt(i);
                                    if (((Unit) this).addItem(item)) {
                                        HG.addTextLine(item.label, other.posX, other.posY, GameUtil.getColor(30), GameUtil.getColor(31));
                                        items.removeElementAt(i);
                                    }
                                }
                                // An emptied container raises event 5 and is removed from the
                                // world.
                                if (items.size() == 0) {
                                    other.triggerEvent(5);
                                    HG.removeObject(other);
                                }
                                result = false;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 3: {
                        Unit unit = (Unit) this;
                        switch (other.mode) {
                            case 5:
                            case 7:
                                result = false;
                                break;
                            default:
                                break;
                        }
                        // While this Unit is in state 11 or 12, a touching mode 2 object is pushed
                        // 384 units away from it and delayed by 2000.
                        switch (unit.state) {
                            case 11:
                            case 12:
                                switch (other.mode) {
                                    case 2: {
                                        Unit otherUnit = (Unit) other;
                                        otherUnit.moveToward(this, 384);
                                        otherUnit.setDelay(2000);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 13:
                        // Modes 13 and 14 need a non-null owner; contact with the owner itself is
                        // false, and objects sharing the owner's mode keep the default true.
                        if (this.owner == other) {
                            result = false;
                            break;
                        }
                        if (this.owner.mode != other.mode) {
                            switch (other.mode) {
                                case 5:
                                case 7:
                                case 22:
                                    result = false;
                                    break;
                                default:
                                    // A target without bit 64 clears this object's bit 32 and is
                                    // not hit; otherwise the result reports whether HG.applySkill
                                    // returned something other than -1.
                                    if ((other.flags & 64) == 0) {
                                        this.flags &= -33;
                                        result = false;
                                        break;
                                    }
                                    result = HG.applySkill((Unit) this.owner, other, this.storedParam) != -1;
                                    break;
                            }
                        }
                        break;
                    case 14:
                        if (this.owner == other) {
                            result = false;
                            break;
                        }
                        if (this.owner.mode != other.mode) {
                            switch (other.mode) {
                                case 5:
                                case 7:
                                case 22:
                                    result = false;
                                    break;
                                default:
                                    // Mode 14 only filters here; its skill is applied through
                                    // targetMode 2 to 4 below.
                                    if ((other.flags & 64) == 0) {
                                        this.flags &= -33;
                                        result = false;
                                    }
                                    break;
                            }
                        }
                        break;
                    default:
                        // Any other mode is false against mode 5 and true otherwise.
                        switch (other.mode) {
                            case 5:
                                result = false;
                                break;
                            default:
                                break;
                        }
                        break;
                }
                break;
            // targetMode 1 acts only for mode 2 objects and returns false for every other mode.
            case 1:
                result = false;
                if (this.mode == 2) {
                    boolean interacted = false;
                    pick: switch (other.mode) {
                        case 6:
                        case 7: {
                            // Bit 8 on the container routes the contact to HG.player.performAction
                            // instead of taking its items.
                            if ((other.flags & 8) != 0) {
                                HG.player.performAction(0, -1);
                                interacted = true;
                                break;
                            }
                            // Phase 8 moves it to phase 17 (stored as 3) and raises event 4; phase
                            // 24 leaves the labelled switch, skipping the item transfer with
                            // interacted still false.
                            switch (other.phase) {
                                case 8:
                                    other.setPhase((byte) 17);
                                    other.triggerEvent(4);
                                    break;
                                case 24:
                                    break pick;
                                default:
                                    break;
                            }
                            // Items go to HG.player rather than to this object, using the same
                            // downward loop as in targetMode 0.
                            Vector items = ((Stage) other).getItems();
                            if (items != null && items.size() > 0) {
                                int i = items.size();
                                while (--i >= 0) {
                                    Item item = (Item) items.elementAt(i);
                                    if (HG.player.addItem(item)) {
                                        HG.addTextLine(item.label, other.posX, other.posY, GameUtil.getColor(30), GameUtil.getColor(31));
                                        items.removeElementAt(i);
                                    }
                                }
                            }
                            // Bit 2 is cleared once nothing is left, and bit 1 is set in every
                            // case that reaches here.
                            if (items == null || items.size() == 0) {
                                other.flags &= -3;
                            }
                            other.flags |= 1;
                            interacted = true;
                            break;
                        }
                        case 9:
                            switch (other.phase) {
                                case 8:
                                    other.setPhase((byte) 17);
                                    break;
                                case 24: {
                                    // For mode 9 in phase 24, timer holds a key id; 0 needs
                                    // nothing, otherwise the player must carry an item with
                                    // counts[8] == 2 and counts[11] equal to it.
                                    int key = other.timer;
                                    boolean hasKey = false;
                                    if (key != 0) {
                                        int i = HG.player.items.size();
                                        while (--i >= 0) {
                                            Item item = (Item) HG.player.items.elementAt(i);
                                            if (item.counts[8] == 2 && item.counts[11] == key) {
                                                hasKey = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (key != 0 && !hasKey) {
                                        // Without such an item, a message built from string 65568
                                        // with the name from string key + 65552 is shown at the
                                        // object and its phase stays 24, yet interacted still
                                        // becomes true below.
                                        Hashtable params = new Hashtable();
                                        params.put("name", GameUtil.getString(key + 65552));
                                        HG.addTextLine(GameUtil.format(GameUtil.getString(65568), params), other.posX, other.posY, 16711680, 8388608);
                                        break;
                                    }
                                    // With the item, or with key 0, the object goes to phase 17
                                    // (stored as 3) and raises event 3.
                                    other.setPhase((byte) 17);
                                    other.triggerEvent(3);
                                    break;
                                }
                                default:
                                    // Any other phase leaves the labelled switch without counting
                                    // as interacted.
                                    break pick;
                            }
                            interacted = true;
                            break;
                        case 19:
                            // Mode 19 is passed to HG.showUnitInfo and plays sound 33 on every
                            // contact.
                            HG.showUnitInfo(other);
                            // Bit 536870912 makes sure script flag 2 is counted once per object.
                            // The bit is also saved through the top byte in writeState.
                            if ((other.flags & 536870912) == 0) {
                                other.flags |= 536870912;
                                HG.setFlag(2, -1);
                            }
                            GameUtil.playSound(33);
                            interacted = true;
                            break;
                        default:
                            // Any other mode counts as interacted only when it was in phase 8 and
                            // is moved to phase 17.
                            switch (other.phase) {
                                case 8:
                                    other.setPhase((byte) 17);
                                    interacted = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                    // The non-short-circuit | runs other.triggerEvent(1) even when interacted is
                    // already true.
                    result = interacted | other.triggerEvent(1);
                }
                break;
            case 4:
                // targetMode 4 first pushes other 192 units away from this object when other has
                // bit 128, then continues as 2 and 3 do.
                if ((other.flags & 128) != 0) {
                    other.moveToward(this, 192);
                }
                // falls through
            case 2:
            case 3:
                switch (this.mode) {
                    case 2:
                    case 3:
                        // Units hit an object of a different mode with their currently selected
                        // skill index.
                        if (other.mode != this.mode) {
                            Unit unit = (Unit) this;
                            int skill = unit.selectedIndex;
                            HG.applySkill(unit, other, skill);
                        }
                        break;
                    case 10:
                        try {
                            // Bytes 2 and 3 of record 4 bound the damage roll; bytes 0 and 1 are
                            // read by triggerEvent as the countdown range and byte 5 by update as
                            // the blast range. The hit is type 0 with no attacker.
                            DataInputStream input = findRecord(4);
                            if (input != null) {
                                input.readByte();
                                input.readByte();
                                byte atk = input.readByte();
                                byte dmg = input.readByte();
                                input.readByte();
                                input.readByte();
                                other.applyDamage(null, GameUtil.randomBetween(atk, dmg), 0);
                            }
                            break;
                        } catch (Throwable th) {
                            break;
                        }
                    case 14:
                        // Mode 14 needs an owner; it applies its stored skill to objects outside
                        // the owner's mode and starts a shake when the target is mode 2.
                        if (this.owner != other && other.mode != this.owner.mode) {
                            HG.applySkill((Unit) this.owner, other, this.storedParam);
                            if (other.mode == 2) {
                                HG.setShake(1, 2000);
                            }
                        }
                        break;
                    case 20:
                        // Damage 5 of type 5 reaches any object when there is no owner or the
                        // owner is mode 2, otherwise only objects whose mode differs from the
                        // owner's.
                        if (this.owner == null || this.owner.mode != other.mode || this.owner.mode == 2) {
                            other.applyDamage((Unit) this.owner, 5, 5);
                        }
                        break;
                    case 21:
                        // Same rule as mode 20, with damage type 4.
                        if (this.owner == null || this.owner.mode != other.mode || this.owner.mode == 2) {
                            other.applyDamage((Unit) this.owner, 5, 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns -1 when the hit is ignored (phase 10, bit 16384 or a failed resistance roll), 0 when
     * nothing gets through, and otherwise the amount computeDamage reports, after spawning a hit
     * effect.
     */
    public final int applyDamage(Unit attacker, int damage, int type) {
        if (this.phase == 10) {
            return -1;
        }
        if ((this.flags & 16384) != 0) {
            return -1;
        }
        try {
            // Record 6 is a short count followed by (type, chance, reduce) byte triples. Each
            // triple for the hit's type either cuts damage by reduce percent, when chance is at
            // least 100 or GameUtil.random(100) rolls below it, or cancels the hit; damage 20 with
            // reduce 25 becomes 20 * 75 / 100 = 15, and several matching triples compound.
            DataInputStream input = findRecord(6);
            if (input != null) {
                int count = input.readShort();
                while (--count >= 0) {
                    byte cType = input.readByte();
                    byte cChance = input.readByte();
                    byte cReduce = input.readByte();
                    if (cType == type) {
                        if (cChance >= 100 || GameUtil.random(100) < cChance) {
                            damage = (damage * (100 - cReduce)) / 100;
                        } else {
                            return -1;
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        // A reduce of 100 or more, or a non-positive damage argument, stops here with 0 and no
        // effect.
        if (damage <= 0) {
            return 0;
        }
        int dealt = computeDamage(attacker, damage, type);
        switch (this.mode) {
            // A mode 10 object hit with type 0 gets timer 1, so its next update takes it below
            // zero and ends the countdown.
            case 10:
                if (type == 0) {
                    this.timer = 1;
                }
                break;
            default:
                break;
        }
        if (dealt <= 0) {
            return 0;
        }
        if (this.typeIndex != -1) {
            // Types 1 and 4 spawn the type's hit effect from values 5 and 6 when value 5 is not
            // -1; type 2 spawns an effect raised by the attacker's attack stat, so it needs a
            // non-null attacker; other types spawn one only when value 5 equals 143.
            switch (type) {
                case 1:
                case 4: {
                    int resource;
                    if ((resource = HG.getTypeValue(this.typeIndex, 5)) != -1) {
                        GameObject fx = new GameObject((byte) 11);
                        fx.setPosition(this.posX, this.posY);
                        fx.setAction(resource, HG.getTypeValue(this.typeIndex, 6));
                        HG.addObject(fx);
                    }
                    break;
                }
                case 2: {
                    GameObject ball = new GameObject((byte) 11);
                    ball.setPosition(this.posX, this.posY);
                    ball.setAction(147, 286);
                    // The attack stat is scaled by 16 into position units to become the effect's
                    // height.
                    ball.offset = HG.getAttackStat(attacker.typeIndex, 3, attacker.facing, 2);
                    ball.offset <<= 4;
                    HG.addObject(ball);
                    break;
                }
                default: {
                    int resource;
                    if ((resource = HG.getTypeValue(this.typeIndex, 5)) == 143) {
                        GameObject effect = new GameObject((byte) 11);
                        effect.setPosition(this.posX, this.posY);
                        effect.setAction(resource, HG.getTypeValue(this.typeIndex, 6));
                        HG.addObject(effect);
                    }
                    break;
                }
            }
        }
        return dealt;
    }

    /**
     * Not final, so a subclass can replace it. Here only objects with bit 8 take damage: mode 10
     * gets timer 1 and other modes raise event 2, and the full damage is returned; without bit 8
     * it returns 0.
     */
    public int computeDamage(Unit attacker, int damage, int type) {
        if ((this.flags & 8) != 0) {
            switch (this.mode) {
                case 10:
                    this.timer = 1;
                    break;
                default:
                    triggerEvent(2);
                    break;
            }
            return damage;
        }
        return 0;
    }

    /**
     * Runs the first script bound to this event type, then for type 2 also arms a countdown or
     * ends the object; returns true when a script started or phase 10 was entered.
     */
    public boolean triggerEvent(int type) {
        boolean handled = false;
        if ((this.flags & 131072) != 0) {
            try {
                // Record 5 is a short count followed by (event type, script id) byte pairs; only
                // the first matching pair runs.
                DataInputStream input = findRecord(5);
                if (input != null) {
                    int count = input.readShort();
                    while (--count >= 0) {
                        byte cType = input.readByte();
                        byte cEvent = input.readByte();
                        if (type == cType) {
                            HG.startScript(cEvent, this);
                            handled = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
        }
        switch (type) {
            case 2:
                try {
                    // Event 2 with record 4 turns the object into mode 10 with timer 1000 times
                    // GameUtil.randomBetween of bytes 0 and 1, so a roll of 3 gives 3000; the
                    // break leaves the switch without setting handled.
                    DataInputStream input = findRecord(4);
                    if (input != null) {
                        setMode((byte) 10);
                        this.timer = 1000 * GameUtil.randomBetween(input.readByte(), input.readByte());
                        break;
                    }
                } catch (IOException e) {
                }
                // Without record 4, or when reading it fails, event 2 moves the object to phase 10
                // instead.
                setPhase((byte) 10);
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Walks the array in steps of 6 from the last slot down, advancing each slot through
     * GameUtil.advanceAnimation.
     */
    public final void advanceActions() {
        if (this.actions != null) {
            int i = this.actions.length;
            while (true) {
                i -= 6;
                if (i < 0) {
                    return;
                }
                GameUtil.advanceAnimation(this.actions, i);
            }
        }
    }

    /**
     * True when any slot's short 0 is not -1; a null array counts as no activity.
     */
    public final boolean hasActiveAction() {
        if (this.actions != null) {
            int i = this.actions.length;
            while (true) {
                i -= 6;
                if (i < 0) {
                    return false;
                }
                if (this.actions[i] != -1) {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public final void update() {
        // Phases 2 and 3 only wait for every slot to finish and then drop to phases 1 and 0,
        // skipping all mode logic until then.
        switch (this.phase) {
            case 2:
                if (!hasActiveAction()) {
                    setPhase((byte) 1);
                }
                return;
            case 3:
                if (!hasActiveAction()) {
                    setPhase((byte) 0);
                }
                return;
            default:
                switch (this.mode) {
                    case 1:
                        // Mode 1 drifts by its velocity: a blocked move zeroes it, otherwise each
                        // component steps one toward 0, so velX 3 gives moves of 3, 2 and 1. Once
                        // both are 0, bit 1 is cleared.
                        if (this.velX != 0 || this.velY != 0) {
                            if (!canMoveTo(this.velX, this.velY)) {
                                this.velX = 0;
                                this.velY = 0;
                            }
                            if (this.velX < 0) {
                                this.velX++;
                            }
                            if (this.velX > 0) {
                                this.velX--;
                            }
                            if (this.velY < 0) {
                                this.velY++;
                            }
                            if (this.velY > 0) {
                                this.velY--;
                                return;
                            }
                            return;
                        }
                        this.flags &= -2;
                        return;
                    case 2: {
                        // Mode 2 Units tick and regenerate; mode 3 Units think first and then
                        // tick.
                        Unit unit = (Unit) this;
                        unit.tick();
                        unit.regenerate();
                        return;
                    }
                    case 3: {
                        Unit unit = (Unit) this;
                        unit.think();
                        unit.tick();
                        return;
                    }
                    case 6:
                    case 7:
                        // A container with no items raises event 5 on each update while empty, and
                        // a mode 7 container is also removed.
                        if (((Stage) this).getItems().size() == 0) {
                            switch (this.mode) {
                                case 7:
                                    HG.removeObject(this);
                                    break;
                                default:
                                    break;
                            }
                            triggerEvent(5);
                        }
                        this.flags &= -2;
                        return;
                    case 9:
                        // Mode 9 is removed when it has no slots, or when slot 0 has finished and
                        // its frame is -1; with a frame left it only drops bits 32 and 64 (-97 is
                        // ~96).
                        if (this.actions == null) {
                            HG.removeObject(this);
                            return;
                        } else if (this.actions[0] == -1) {
                            if (this.actions[3] == -1) {
                                HG.removeObject(this);
                                return;
                            }
                            this.flags &= -97;
                            return;
                        } else {
                            return;
                        }
                    case 10:
                        // A non-negative timer is a fuse lowered by 100 per update; starting from
                        // 1000 times k it hits a multiple of 500 every 5 updates, each spawning an
                        // action 146 effect shifted right by up to GameUtil.random(192) and raised
                        // by 384 plus GameUtil.random(192).
                        if (this.timer >= 0) {
                            this.timer -= 100;
                            if (this.timer <= 0) {
                                this.timer = -1;
                                // At zero, record 4's shorts after its six bytes give the end
                                // animation (141/280 when endId is -1), the type is dropped and
                                // bits 4, 32 and 64 are cleared; timer -1 sends later updates to
                                // the branch below.
                                try {
                                    DataInputStream input = findRecord(4);
                                    if (input != null) {
                                        input.readByte();
                                        input.readByte();
                                        input.readByte();
                                        input.readByte();
                                        input.readByte();
                                        input.readByte();
                                        short endId = input.readShort();
                                        short endSubId = input.readShort();
                                        input.readShort();
                                        this.typeIndex = -1;
                                        this.actions = null;
                                        if (endId != -1) {
                                            setAction(endId, endSubId);
                                        } else {
                                            setAction(141, 280);
                                        }
                                    }
                                } catch (Throwable th) {
                                }
                                this.flags &= -101;
                                return;
                            } else if (this.timer % 500 == 0) {
                                GameObject fx = new GameObject((byte) 11);
                                fx.setAction(146, 285);
                                fx.copyPositionFrom(this);
                                fx.posX += GameUtil.random(192);
                                fx.offset = GameUtil.random(192) + 384;
                                HG.addObject(fx);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            // Bit 4096 makes the blast run once: shake, sound, decal, then
                            // HG.checkCollisions with kind 4 over a box of range*384/16 around the
                            // position; the default range 16 gives 384 and a range of 8 gives 192.
                            if ((this.flags & 4096) == 0) {
                                this.flags |= 4096;
                                int range = 16;
                                try {
                                    DataInputStream input = findRecord(4);
                                    if (input != null) {
                                        input.skip(5);
                                        range = input.readUnsignedByte();
                                    }
                                } catch (Throwable th) {
                                }
                                HG.setShake(1, 500);
                                GameUtil.playSound(29);
                                HG.addDecal(this.posX >> 4, this.posY >> 4, 142, 0);
                                HG.checkCollisions(this, 4, this.posX - range * 384 / 16, this.posY - range * 384 / 16,
                                        this.posX + range * 384 / 16, this.posY + range * 384 / 16);
                                return;
                            } else if (!hasActiveAction()) {
                                this.flags &= -2;
                                HG.removeObject(this);
                                return;
                            } else {
                                return;
                            }
                        }
                    case 11:
                        // Mode 11 lives until slot 0's animation finishes.
                        if (this.actions == null || this.actions[0] == -1) {
                            HG.removeObject(this);
                            return;
                        }
                        return;
                    case 12:
                        return;
                    case 13:
                        // Mode 13 in phase 10 stays until its animation finishes.
                        switch (this.phase) {
                            case 10:
                                if (this.actions != null && hasActiveAction()) {
                                    return;
                                }
                                HG.removeObject(this);
                                return;
                            default:
                                // Otherwise it moves by its velocity and ends when blocked or when
                                // a positive timer runs out; a timer of 0 or less is never counted
                                // down, so the object then moves until blocked. On ending it
                                // enters phase 10, keeps mode 13, sets flags to 1 and is removed
                                // at once.
                                if (!canMoveTo(this.velX, this.velY) || (this.timer > 0 && (this.timer -= 100) <= 0)) {
                                    setPhase((byte) 10);
                                    this.mode = 13;
                                    this.flags = 1;
                                    HG.removeObject(this);
                                    return;
                                }
                                return;
                        }
                    case 14: {
                        // Thrown object: the timer packs the current step (high 16 bits) and the total steps.
                        int step = (this.timer >> 16) & 65535;
                        int totalSteps = this.timer & 65535;
                        // The height falls linearly from the owner's attack stat to 0 over the
                        // flight, plus an arc term adding 2*(rise-1), 2*(rise-2) and so on for
                        // each step taken. With 8 steps and height 16, step 4 gives 16 - 8 + (6 +
                        // 4 + 2 + 0) = 20, scaled to 320; at step 8 the arc term is -8 and the
                        // clamp gives 0.
                        int rise = totalSteps / 2;
                        int height = HG.getAttackStat(this.owner.typeIndex, this.storedParam, this.owner.facing, 2);
                        this.offset = height - ((height * step) / totalSteps);
                        int i = step;
                        while (--i >= 0) {
                            rise--;
                            this.offset += rise << 1;
                        }
                        if (this.offset < 0) {
                            this.offset = 0;
                        }
                        this.offset <<= 4;
                        // Steps advance only while the move succeeds; a blocked move or the last
                        // step lands the object.
                        if (canMoveTo(this.velX, this.velY) && step < totalSteps) {
                            step++;
                            this.timer = totalSteps | step << 16;
                            return;
                        }
                        this.flags |= 112;
                        // On landing, when GameUtil.random(2) returns 0 it becomes mode 21;
                        // otherwise it checks collisions in a 192-unit box, becomes mode 20 with
                        // action 151/290 and spawns an effect shifted back by resource 141's
                        // values 5 and 6.
                        if (GameUtil.random(2) == 0) {
                            setMode((byte) 21);
                            GameUtil.playSound(20);
                            GameObject fx = new GameObject((byte) 11);
                            fx.setAction(154, 296);
                            fx.copyPositionFrom(this);
                            HG.addObject(fx);
                            return;
                        }
                        HG.checkCollisions(this, 3, this.posX - 192, this.posY - 192, this.posX + 192, this.posY + 192);
                        setMode((byte) 20);
                        setAction(151, 290);
                        this.progress = 0;
                        this.offset = 0;
                        GameObject explosion = new GameObject((byte) 11);
                        explosion.setAction(141, 280);
                        explosion.copyPositionFrom(this);
                        explosion.canMoveTo(-GameUtil.resourceValue(141, 5) << 4, -GameUtil.resourceValue(141, 6) << 4);
                        HG.addObject(explosion);
                        GameUtil.playSound(19);
                        return;
                    }
                    case 16:
                        // Mode 16 removes itself once it is fewer than 5 cells from the player.
                        if (cellDistanceSq(HG.player) < 25) {
                            HG.removeObject(this);
                            return;
                        }
                        return;
                    case 20:
                        // Mode 20 counts down from 10000; every 1000 it checks collisions in a
                        // 192-unit box, and at 0 it becomes a mode 11 effect with action 151/291
                        // that ends with its animation.
                        this.timer -= 100;
                        if (this.timer <= 0) {
                            setMode((byte) 11);
                            setAction(151, 291);
                            return;
                        }
                        if (this.timer % 1000 == 0) {
                            HG.checkCollisions(this, 3, this.posX - 192, this.posY - 192, this.posX + 192, this.posY + 192);
                            return;
                        }
                        return;
                    case 21:
                        // Mode 21 checks collisions in a 384-unit box every 1000 and, every 500,
                        // spawns an effect at a random point within 384 units unless that cell is
                        // a wall; a multiple of 1000 does both.
                        this.timer -= 100;
                        if (this.timer <= 0) {
                            HG.removeObject(this);
                            return;
                        }
                        if (this.timer % 1000 == 0) {
                            HG.checkCollisions(this, 3, this.posX - 384, this.posY - 384, this.posX + 384, this.posY + 384);
                        }
                        if (this.timer % 500 == 0) {
                            int rx = this.posX + GameUtil.random(768) - 384;
                            int ry = this.posY + GameUtil.random(768) - 384;
                            if (!HG.isWallAt(HG.pixelToTileX(rx), HG.pixelToTileY(ry))) {
                                GameObject effect = new GameObject((byte) 11);
                                effect.setAction(150, 289);
                                effect.setPosition(rx, ry);
                                HG.addObject(effect);
                                return;
                            }
                            return;
                        }
                        return;
                    case 22:
                        // Mode 22 waits until layer bit 64 is set at its cell, then runs the
                        // script in timer and removes itself.
                        if ((HG.layerFlags[this.cellY][this.cellX] & 64) != 0) {
                            HG.startScript(this.timer, this);
                            HG.removeObject(this);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Builds one slot per type part for the current phase and facing; a type with no parts keeps
     * its actions as they are.
     */
    public final void refreshActionSlots() {
        if (this.typeIndex != -1 && HG.typeParts[this.typeIndex].length > 0) {
            short[] idleActions = HG.typeParts[this.typeIndex];
            short[] defaultActionTable = HG.typeActions[this.typeIndex];
            short[] baseActionTable = HG.typeActions[0];
            // The array is replaced only when the part count differs, so existing slots are
            // overwritten in place.
            if (this.actions == null || this.actions.length != idleActions.length * 6) {
                this.actions = new short[(idleActions.length * 6)];
            }
            // Phase 3 gives mask 8; a table entry matches only if its key is equal and its phase
            // word contains that bit.
            short phaseMask = (short) (1 << (this.phase & 15));
            int k = idleActions.length;
            slots:
            while (--k >= 0) {
                short idleAction = idleActions[k];
                // A part word carries a facing mask in bits 8 to 11, a palette index in bits 12 to
                // 15 (15 meaning none) and a default id in the low byte; a part not shown for this
                // facing gets an empty slot.
                if ((idleAction & (1 << this.facing << 8)) != 0) {
                    int iconId = (idleAction >>> 12) & 15;
                    int backId = -1;
                    int fileIndex = 0;
                    // A palette entry can replace the id with its high byte and pick an extra
                    // value with its low byte; 255 in the high byte keeps the default id and extra
                    // value 0.
                    if (this.palette != null && iconId != 15) {
                        backId = (this.palette[iconId] >>> 8) & 255;
                        if (backId == 255) {
                            backId = -1;
                        } else {
                            fileIndex = this.palette[iconId] & 255;
                        }
                    }
                    if (backId == -1) {
                        backId = idleAction & 255;
                    }
                    // Id 5 with palette index 2 gives the key (5 << 8) | 2 = 1282.
                    int searchKey = (backId << 8) | iconId;
                    // Look in the type's own table first, then in the shared one.
                    search:
                    for (int i = 0; i < 2; i++) {
                        short[] table = i == 0 ? defaultActionTable : baseActionTable;
                        // Entries are laid out as key, phase word, four animation ids by facing, a
                        // count n and n extra values, so each entry spans n + 7 shorts.
                        for (int j = 0; j < table.length; j += table[j + 6] + 7) {
                            if (table[j] == searchKey && (table[j + 1] & phaseMask) == phaseMask) {
                                short anim = table[j + 2 + this.facing];
                                // An entry holding -1 for this facing ends the search without
                                // trying the shared table, leaving the slot empty.
                                if (anim != -1) {
                                    int base = k * 6;
                                    GameUtil.startAnimation(this.actions, base, anim);
                                    // The chosen extra value becomes short 3 when fileIndex is
                                    // below the count; otherwise short 3 keeps whatever
                                    // startAnimation left.
                                    if (fileIndex < table[j + 6]) {
                                        this.actions[base + 3] = table[j + 7 + fileIndex];
                                    }
                                    continue slots;
                                }
                                break search;
                            }
                        }
                    }
                }
                // Reached when the part is hidden for this facing or nothing matched: the slot is
                // started with -1 and its short 3 set to -1.
                GameUtil.startAnimation(this.actions, k * 6, -1);
                this.actions[(k * 6) + 3] = -1;
            }
        }
    }

    /**
     * Writes only what each mode needs and returns false, having written nothing, when the object
     * has nothing to keep; the layout per mode matches the reads in readState.
     */
    public final boolean writeState(DataOutputStream output) throws IOException {
        switch (this.mode) {
            case 3:
            case 12: {
                Unit unit = (Unit) this;
                // Types 19 to 21 save only their phase; other Units save health and, while it is
                // above 0, their cell as single bytes that readState reads back unsigned, so cells
                // round-trip only for 0 to 255.
                switch (this.typeIndex) {
                    case 19:
                    case 20:
                    case 21:
                        output.writeByte(unit.phase);
                        break;
                    default:
                        output.writeShort(unit.health);
                        if (unit.health > 0) {
                            output.writeByte(this.cellX);
                            output.writeByte(this.cellY);
                        }
                        break;
                }
                break;
            }
            case 5:
                if ((this.flags & 96) == 0) {
                    return false;
                }
                break;
            case 6:
            case 7:
                // Containers in phases 0, 1, 3 or 17 save an item count byte followed by each
                // item; any other phase writes -1, which readState reads as 255 and skips.
                switch (this.phase) {
                    case 0:
                    case 1:
                    case 3:
                    case 17: {
                        Vector items = ((Stage) this).getItems();
                        output.writeByte(items.size());
                        for (int i = 0; i < items.size(); i++) {
                            ((Item) items.elementAt(i)).write(output);
                        }
                        break;
                    }
                    default:
                        output.writeByte(-1);
                        break;
                }
                break;
            case 9:
                // Mode 9 saves its key id only in phases 8 and 24; in any other phase it writes
                // nothing and returns false.
                switch (this.phase) {
                    case 8:
                    case 24:
                        output.writeByte(this.timer);
                        break;
                    default:
                        return false;
                }
                break;
            case 19:
                // Mode 19 saves the top byte of flags, which holds bit 536870912 set by interact.
                output.writeByte(this.flags >>> 24);
                break;
            case 22:
                // Mode 22 is saved only while bit 1 is set.
                if ((this.flags & 1) == 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Pairs with readPosition, which restores both ints through setPosition.
     */
    public final void writePosition(DataOutputStream output) throws IOException {
        output.writeInt(this.posX);
        output.writeInt(this.posY);
    }

    /**
     * saved says whether a saved record exists for this object. Without one, several modes revert
     * to their 'already used' state.
     */
    public final boolean readState(DataInputStream input, boolean saved) throws IOException {
        // Mirrors writeState: returns false when the saved health is 0 or when a mode that needs a
        // record has none, true otherwise.
        switch (this.mode) {
            case 1:
                if (!saved) {
                    return false;
                }
                break;
            case 3:
            case 12:
                if (saved) {
                    Unit unit = (Unit) this;
                    switch (this.typeIndex) {
                        case 19:
                        case 20:
                        case 21: {
                            // Types 19 to 21 restore only their phase; refreshState runs first,
                            // then phase 10 is applied again with bit 1 cleared.
                            byte savedPhase = input.readByte();
                            unit.refreshState();
                            switch (savedPhase) {
                                case 10:
                                    unit.setPhase((byte) 10);
                                    unit.flags &= -2;
                                    return true;
                                default:
                                    return true;
                            }
                        }
                        default:
                            // A saved health of 0 returns false before any cell bytes are read,
                            // matching writeState, which writes none in that case.
                            unit.health = input.readShort();
                            if (unit.health == 0) {
                                return false;
                            }
                            unit.setCell(input.readUnsignedByte(), input.readUnsignedByte());
                            unit.refreshState();
                            return true;
                    }
                }
                return false;
            case 5:
                if (!saved) {
                    this.flags &= -33;
                    return false;
                }
                break;
            case 6:
            case 7:
                if (saved) {
                    int itemCount = input.readUnsignedByte();
                    // 255 is the -1 that writeState stores for phases without items; any other
                    // count replaces the entries and moves the container to phase 17, which
                    // setPhase stores as 3.
                    if (itemCount != 255) {
                        Stage stage = (Stage) this;
                        stage.entries = new Vector();
                        while (--itemCount >= 0) {
                            stage.entries.addElement(HG.readItem(input));
                        }
                        if (stage.entries.size() == 0) {
                            stage.flags &= -3;
                        }
                        stage.setPhase((byte) 17);
                    }
                    break;
                }
                return false;
            case 9:
                if (!saved) {
                    // With no record, a mode 9 object goes straight to its opened state: phase 17,
                    // bits 32 and 64 cleared and its animations run to the end in one call.
                    setPhase((byte) 17);
                    this.flags &= -97;
                    while (hasActiveAction()) {
                        advanceActions();
                    }
                    break;
                }
                this.timer = input.readByte();
                break;
            case 19:
                // The byte is shifted into the top eight bits; the sign extension from readByte
                // falls outside an int after << 24.
                this.flags |= input.readByte() << 24;
                break;
            case 22:
                if (!saved) {
                    this.flags &= -2;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void readPosition(DataInputStream input) throws IOException {
        setPosition(input.readInt(), input.readInt());
    }

    /**
     * Draws at the screen point of the position raised by offset.
     */
    public final void paint(Graphics g) {
        if (!this.drawn) {
            this.drawn = true;
            // Objects with flag 8192 blink: they are drawn only while bit 9 of the clock is set.
            if ((this.flags & 8192) != 0 && ((HG.clock >> 9) & 1) == 0) {
                return;
            }
            int screenX = HG.toScreenX(this.posX);
            int screenY = HG.toScreenY(this.posY - this.offset);
            switch (this.mode) {
                case 3: {
                    Unit unit = (Unit) this;
                    if (this.actions != null) {
                        // Slots are drawn from last to first, so slot 0 ends up on top.
                        int i = this.actions.length;
                        while (true) {
                            i -= 6;
                            if (i < 0) {
                                break;
                            }
                            GameUtil.drawFrame(g, screenX, screenY, this.actions[i + 3], this.actions[i + 4]);
                        }
                    }
                    // Health bar above the player's current target.
                    if (this == HG.player.owner) {
                        g.setColor(0);
                        g.drawRect(screenX - 11, screenY - 48, 21, 3);
                        g.setColor(8388608);
                        g.fillRect(screenX - 10, screenY - 48 + 1, 20, 2);
                        g.setColor(16711680);
                        // The fill width is scaled to 20: health 15 of maxHealth 60 gives 20 * 15
                        // / 60 = 5.
                        g.fillRect(screenX - 10, screenY - 48 + 1, 20 * unit.health / unit.maxHealth, 2);
                        return;
                    }
                    break;
                }
                default:
                    // When slots exist the loop returns after the last one, so the stored frame
                    // pair below is drawn only for objects without slots.
                    if (this.actions != null) {
                        int i = this.actions.length;
                        while (true) {
                            i -= 6;
                            if (i < 0) {
                                return;
                            }
                            GameUtil.drawFrame(g, screenX, screenY, this.actions[i + 3], this.actions[i + 4]);
                        }
                    }
                    if ((this.flags & 65536) != 0) {
                        // The stored pair passes its low 16 bits and high 16 bits as the two frame
                        // arguments of drawFrame, matching shorts 3 and 4 of a slot.
                        GameUtil.drawFrame(g, screenX, screenY, this.storedParam & 65535, (this.storedParam >>> 16) & 65535);
                    }
                    break;
            }
        }
    }
}
