/*
 * Builds a Stage GameObject from a template and rolls the item list it carries. The roll is read
 * from the object's record 3. load parses the template and sets the result type from the data
 * header. applyResult gives each result type its mode or phase. getItems decodes the items lazily,
 * once, and caches them in entries. triggerEvent 2 spawns a mode-7 Stage at the same cell that
 * carries those items. decodeItems also grants experience and can drop loot when the roll yields
 * no items.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import unnamed.HG;

// Stage object that carries a generated list of items
public final class Stage extends GameObject {

    /**
     * The depth scales every count read in decodeItems. A depth of 2 with a stored byte of 10
     * gives 20.
     */
    private int depth = 1;
    protected Vector entries = null;

    // Load a stage from template index
    public static final Stage load(int tileId, int templateIndex, int depth) {
        // Uses the private constructor, so entries starts null and is filled on the first getItems
        // call.
        Stage stage = new Stage(0, 0);
        stage.parseData(HG.templates[templateIndex]);
        stage.tileId = (short) tileId;
        stage.depth = depth;
        stage.storedParam = depth;

        try {
            // The first 7 bytes of record 3 are skipped. timer then ends up as 5 minus the number
            // of leading zero shorts among the next five. For example, one zero then a non-zero
            // value gives 4, and five zeros give 0. If the record is short or missing, the rest is
            // skipped and the stage is still returned.
            DataInputStream dis = stage.findRecord(3);
            dis.skip(7L);
            stage.timer = 5;
            while (--stage.timer >= 0 && dis.readShort() == 0) ;
            stage.timer++;
            stage.applyResult(stage.getDataHeader());
        } catch (Exception ex) {
        }

        return stage;
    }

    private Stage(int cellX, int cellY) {
        super((byte) 6, cellX, cellY);
        this.flags |= 114;
    }

    public Stage(int cellX, int cellY, Vector entries) {
        this(cellX, cellY);
        this.entries = entries;
    }

    // Apply result based on type
    public final void applyResult(int resultType) {
        switch (resultType) {
            case 7: {
                this.setMode((byte) 7);
                this.flags |= 34;
                this.setBoundsRadius(12);
                // Mode 7 is set first, so getItems decodes 1 item instead of 3.
                this.entries = this.getItems();
                int found;
                // The action is set only when the first item's counts[3] is not -1. Otherwise the
                // stage keeps its model.
                if (this.entries == null || this.entries.isEmpty() || (found = ((Item) this.entries.firstElement()).counts[3]) == -1) {
                    break;
                }
                this.setAction(found, -1);
                this.model = -1;
                break;
            }
            case 6: {
                this.setPhase((byte) 17);
                this.flags |= 12;
                break;
            }
            case 5: {
                this.setPhase((byte) 24);
                break;
            }
            case 4: {
                this.setPhase((byte) 8);
                break;
            }
        }
    }

    // Trigger event
    public final boolean triggerEvent(int arg) {
        boolean used = super.triggerEvent(arg);
        switch (arg) {
            case 2: {
                Vector v;
                if ((v = this.getItems()) != null && v.size() > 0) {
                    // The new stage shares this stage's item vector and applies result 7. It keeps
                    // those items, because entries is already set.
                    Stage sub = new Stage(this.cellX, this.cellY, v);
                    sub.applyResult(7);
                    HG.addObject(sub);
                }
                used = true;
                break;
            }
        }
        return used;
    }

    // Get items for this stage
    public final Vector getItems() {
        if (this.entries == null) {
            // An empty vector is stored when decoding yields nothing. Because entries is then not
            // null, decoding runs only once per stage.
            this.entries = Stage.decodeItems(this, this.depth, this.mode == 7 ? 1 : 3);
            if (this.entries == null) {
                this.entries = new Vector();
            }
        }
        // Flag bit 1 is set whenever the object has no data, including when entries was cached
        // already.
        if (this.data == null) {
            this.flags |= 1;
        }
        return this.entries;
    }

    // Static method to decode items from stage data
    public static final Vector decodeItems(GameObject source, int depth, int count) {
        Vector v = null;
        try {
            DataInputStream dis;
            if ((dis = source.findRecord(3)) == null) {
                return null;
            }

            // The four bytes after this are read unsigned, except dropChance, which is read
            // signed.
            int statVal = depth * (dis.readByte() & 255);
            int dropChance = dis.readByte();
            int poolSize = depth * (dis.readByte() & 255);
            int normalCount = depth * (dis.readByte() & 255);
            short rareId = dis.readShort();
            // A single roll from 0 to 99 is walked down the weighted entry list; the first entry
            // whose weight exceeds what is left is picked. Weights 30 and 50 with a roll of 40
            // pick the second entry. The whole list is read, so the thresholds follow it.
            int totalWeight = GameUtil.random(100);
            short[] rarityThresholds = new short[5];

            int entryCount = dis.readShort();
            while (--entryCount >= 0) {
                int weight = dis.readByte();
                short id = dis.readShort();
                // Only the first entry picked by the roll is added. Later entries are read just to
                // move past them.
                if (v == null && totalWeight < weight) {
                    v = new Vector();
                    v.addElement(HG.createItem(id));
                }
                totalWeight -= weight;
            }

            // Read thresholds
            int i = 5;
            while (--i >= 0) {
                rarityThresholds[i] = dis.readShort();
            }

            // Generate items
            for (i = count; --i >= 0; ) {
                // The roll runs from 0 to 9999, the same scale as the thresholds.
                int roll = GameUtil.random(10000);
                Item item = null;

                int k = 5;
                while (--k >= 0) {
                    // Thresholds are out of 10000 and checked from index 4 down; when
                    // findItemByMask returns null the inner loop keeps lowering k until it reaches
                    // -1.
                    if (roll < rarityThresholds[k]) {
                        while ((item = HG.findItemByMask(rareId)) == null && --k >= 0) ;
                        break;
                    }
                }

                // One failed pick ends the loop, even if more items were left to generate.
                if (item == null) {
                    break;
                }

                if (v == null) {
                    v = new Vector();
                }

                // Handle stacking
                if ((item.counts[10] & 1) == 1) {
                    k = v.size();
                    while (--k >= 0) {
                        Item existing;
                        if (item.code == (existing = (Item) v.elementAt(k)).code) {
                            existing.quantity++;
                            v.setElementAt(existing, k);
                            item = null;
                            break;
                        }
                    }
                }

                if (item != null) {
                    v.addElement(item);
                }
            }

            // Experience is granted even when no items were rolled.
            HG.player.addExperience(statVal);

            // Loot drop
            if (v == null && GameUtil.random(100) < dropChance) {
                GameUtil.dropLoot(poolSize, normalCount);
            }
        } catch (Exception e) {
        }

        // If a read fails partway, the items gathered so far are returned, or null if there are
        // none.
        return v;
    }
}
