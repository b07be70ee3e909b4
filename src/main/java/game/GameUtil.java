/*
 * Provides the static helpers the rest of the game calls for drawing, text, strings, random
 * numbers, saves, options and sound, all kept in class-level state rather than instances.
 * loadResource fills the palette, sprite, animation and frame tables from binary resources, and
 * every drawing method reads those tables to paint one-colour boxes. initStrings must run before
 * getString can return bank entries, and saveOptions later loads or drops the optional banks
 * according to the toggle bits. A save takes two calls: openOutput buffers bytes in memory, then
 * flushSave writes them into the first record of a store named after the id. loadResources builds
 * the sound slot table and the SoundPlayer, and the sound methods read both.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.HG;

/**
 * Shared static services: screen, colours, sprites, text, strings, random numbers, record stores,
 * options, sound and resources.
 *
 * Sprites are blank placeholders: each sprite id is a one-colour box whose size, offset and colour
 * come from the sprite table /gt; frames of a sprite share its box. /f gives the boxes of the
 * global frame ids that are drawn without a sprite, /c is the colour palette. Strings live in one
 * UTF-8 text file per bank of HG.resourceNames, one entry per line ("\n" inside an entry is a line
 * break); a string id is bank << 16 | entry.
 */
public final class GameUtil {

    /**
     * setScreenMode fills these from the current displayable, and fillScreen and resetClip cover 0
     * up to these sizes.
     */
    public static int screenWidth;
    public static int screenHeight;

    // 24 sound slots of 11 ints: [0] state, [1] flags, [2] format, [7] volume channel
    public static int[] playerData;
    /**
     * Number of sound slots; playerData holds 11 ints per slot, so slot s starts at s * 11, and
     * loadResources sets 34 slots.
     */
    public static int playerCount;

    /**
     * String ids at or above this value index the dynamic vector (index = id - DYNAMIC), and
     * addString on an empty vector returns exactly this value. Bank ids stay below it because any
     * id under 0x1000000 has a bank of at most 255.
     */
    private static final int DYNAMIC = 0x1000000;
    /**
     * One generator shared by every random method, so setSeed makes the whole sequence repeatable.
     */
    private static final Random rng = new Random();

    /**
     * Filled from /c by loadResource; until then getColor returns 0 for every index.
     */
    private static int[] palette = new int[0];
    // sprite id -> {w, h, ox, oy, colour, group}
    private static Hashtable sprites = new Hashtable();
    // global frame id -> {w, h, ox, oy}
    private static Hashtable frames = new Hashtable();
    // animation id -> {frame count, loops}
    private static Hashtable animations = new Hashtable();

    /**
     * One entry array per bank: null means not loaded or dropped by saveOptions, and an empty
     * array means the load failed.
     */
    private static String[][] banks;
    /**
     * Strings added at run time; a null element is a freed slot that registerString fills again.
     */
    private static Vector dynamic = new Vector();
    /**
     * Bit n asks for string bank n; saveOptions reads the bits.
     */
    private static int toggles;


    /**
     * Buffer opened by openOutput and written by flushSave, which sets it back to null.
     */
    private static ByteArrayOutputStream pending;
    /**
     * Store id that flushSave writes pending to; -1 when no save is open.
     */
    private static int pendingRecord = -1;

    private static SoundPlayer soundPlayer;
    /**
     * Slot of the current music, or -1 for none.
     */
    private static int music = -1;
    /**
     * playSound does nothing while this is 0 or less.
     */
    private static int volumeLevel = 100;

    // ---- colours, fills, clip ----

    public static int getColor(int index) {
        return index >= 0 && index < palette.length ? palette[index] : 0;
    }

    /**
     * Blends each of the three 8-bit channels as a + (b - a) * step / steps, so bits above 23 of
     * both colours are dropped. Example: from 0x000000 to 0x0000FF at step 50 of 100 gives blue
     * 255 * 50 / 100 = 127, so 0x00007F. steps must not be 0, or the division throws
     * ArithmeticException.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            result |= (a + (b - a) * step / steps & 255) << shift;
        }
        return result;
    }

    /**
     * Palette entry 5 at 0 percent, entry 6 at 100 percent, blended linearly between.
     */
    public static int getBarColor(int percent) {
        return blendColor(getColor(5), getColor(6), percent, 100);
    }

    public static void fillScreen(Graphics g, int rgb) {
        // The clip is reset first, so a narrower clip left from earlier drawing cannot leave part
        // of the screen unfilled.
        resetClip(g);
        g.setColor(rgb);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * Draws in whatever colour g already holds, so the caller sets it first. With h of 5 the lines
     * fall on y, y + 2 and y + 4; a w of 1 draws single points.
     */
    public static void shadeRect(Graphics g, int x, int y, int w, int h) {
        // every other line in the current colour, so what lies beneath shows through
        for (int line = y; line < y + h; line += 2) {
            g.drawLine(x, line, x + w - 1, line);
        }
    }

    public static void drawBackdrop(Graphics g) {
        fillScreen(g, getColor(0));
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static int getSideFrame(int side) {
        return side;
    }

    // ---- sprites, frames, animations ----

    private static int[] sprite(int id) {
        // Only the low 16 bits of the id select the entry, so ids that differ only above bit 15
        // share one box. An unknown id gets a fixed 8x8 box at no offset in a fixed colour rather
        // than null.
        int[] s = (int[]) sprites.get(new Integer(id & 0xFFFF));
        return s != null ? s : new int[]{8, 8, 0, 0, 0xFF00FF, 0};
    }

    private static int[] frame(int sprite, int frame) {
        // The global frame table wins; otherwise the sprite's own box is used, which is why the
        // frames of a sprite all look alike.
        int[] f = (int[]) frames.get(new Integer(frame));
        return f != null ? f : sprite(sprite);
    }

    public static int getSpriteWidth(int sprite) {
        return sprite(sprite)[0];
    }

    public static int getSpriteHeight(int sprite) {
        return sprite(sprite)[1];
    }

    public static int getFrameWidth(int sprite, int frame) {
        return frame(sprite, frame)[0];
    }

    public static int getFrameHeight(int sprite, int frame) {
        return frame(sprite, frame)[1];
    }

    public static int getFrameInfo(int frameId, int field) {
        // Sprite -1 is passed, so a frame id missing from the table falls back to the entry for
        // low bits 0xFFFF. Fields 0 and 1 give width and height, 4 gives the x offset, and any
        // other field gives the y offset: field 3 returns f[3].
        int[] f = frame(-1, frameId);
        return field < 2 ? f[field] : field == 4 ? f[2] : f[3];
    }

    public static int resourceValue(int sprite, int field) {
        // Field 5 returns the sprite's x offset; every other field returns its y offset.
        return field == 5 ? sprite(sprite)[2] : sprite(sprite)[3];
    }

    public static void drawSprite(Graphics g, int x, int y, int sprite) {
        drawFrame(g, x, y, sprite, 0);
    }

    public static void drawFrame(Graphics g, int x, int y, int sprite, int frame) {
        // The box's top-left lands at (x + ox, y + oy); the colour always comes from the sprite,
        // not the frame.
        int[] f = frame(sprite, frame);
        g.setColor(sprite(sprite)[4]);
        g.fillRect(x + f[2], y + f[3], f[0], f[1]);
    }

    /**
     * Unlike drawFrame this ignores the box offsets and places the box by the anchor: a box 20
     * wide with HCENTER starts at x - 10, with RIGHT at x - 20, and with neither at x.
     */
    public static void drawFrameAnchored(Graphics g, int x, int y, int sprite, int frame, int anchor) {
        int[] f = frame(sprite, frame);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f[0] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f[0];
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f[1] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f[1];
        }
        g.setColor(sprite(sprite)[4]);
        g.fillRect(x, y, f[0], f[1]);
    }

    public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int digitSprite) {
        g.setColor(sprite(digitSprite)[4]);
        g.setFont(getFont(0));
        // Only the digit sprite's colour is used, not its box. HCENTER + VCENTER is mapped to
        // HCENTER | TOP because MIDP's drawString does not accept VCENTER for text.
        g.drawString(String.valueOf(value), x, y, anchor == Graphics.HCENTER + Graphics.VCENTER ? Graphics.HCENTER | Graphics.TOP : anchor);
    }

    public static int getKeyFrame(int digit) {
        return digit;
    }

    /**
     * Slot layout from base: [0] animation id, [1] step, [4] frame shown; both counters restart at
     * 0.
     */
    public static void startAnimation(short[] slots, int base, int animId) {
        slots[base] = (short) animId;
        slots[base + 1] = 0;
        slots[base + 4] = 0;
    }

    public static void advanceAnimation(short[] slots, int base) {
        // An unknown id, including the -1 left by a finished animation, leaves the slots
        // unchanged.
        int[] anim = (int[]) animations.get(new Integer(slots[base]));
        if (anim == null) {
            return;
        }
        int step = slots[base + 1] + 1;
        // With {3, 0} the step goes 0, 1, 2; on the next call 3 reaches the count and the id
        // becomes -1 with step still 2. A non-zero loop flag wraps the step to 0 instead.
        if (step >= anim[0]) {
            if (anim[1] == 0) {
                slots[base] = -1;
                return;
            }
            step = 0;
        }
        slots[base + 1] = (short) step;
        slots[base + 4] = (short) step;
    }

    // The placeholder art is drawn from the sprite table, so there are no images to load or drop.
    public static void markResource(int id, boolean need) {
    }

    public static void setResourceMask(int mask, boolean need) {
    }

    public static boolean isValidId(int id) {
        // Tests the full id, while sprite() masks to 16 bits, so an id above 0xFFFF reports false
        // here even though drawing finds its low-16 entry.
        return sprites.containsKey(new Integer(id));
    }

    // ---- fonts and text ----

    public static Font getFont(int fontId) {
        // Only ids 0 and 2 have their own font; every other id gets the platform default.
        switch (fontId) {
            case 0:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case 2:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            default:
                return Font.getDefaultFont();
        }
    }

    public static int getFontHeight(int fontId) {
        return getFont(fontId).getHeight();
    }

    public static int getTitleFont() {
        return 2;
    }

    /**
     * Splits at each '\n' first, then packs words greedily: a word joins the current line unless
     * the joined text would be wider than width, and then the line is emitted and the word starts
     * the next one. A word wider than width stands alone and is never broken. Null or empty text
     * gives an empty array.
     */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            start = end < 0 ? text.length() : end + 1;
            String line = "";
            int from = 0;
            // The <= lets an empty paragraph still run once and yield one empty line, so "a\n\nb"
            // wraps to three lines; after the last word from is set past the end to stop.
            while (from <= para.length()) {
                int space = para.indexOf(' ', from);
                String word = para.substring(from, space < 0 ? para.length() : space);
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    lines.addElement(line);
                    next = word;
                }
                line = next;
                from = space < 0 ? para.length() + 1 : space + 1;
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawString(Graphics g, int x, int y, String s, int fontId, int anchor, int style, int color,
            int shadow) {
        // Null draws nothing and leaves the font and colour unchanged.
        if (s == null) {
            return;
        }
        g.setFont(getFont(fontId));
        // MIDP text cannot use VCENTER, so the text is moved up by half the font height and hung
        // from TOP instead.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= getFontHeight(fontId) / 2;
        }
        // the game's anchors may give one axis only: text then hangs from y, left-aligned
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        // Style 1 draws the shadow one pixel down and right before the main text, so the text ends
        // up on top.
        if (style == 1) {
            g.setColor(shadow);
            g.drawString(s, x + 1, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Stores the layout in fixed order x, y, w, h, anchor, style, color, shadow, fontId; the
     * string itself is not kept, so drawCachedText takes it again. A reused array needs at least 9
     * slots.
     */
    public static int[] prepareTextCache(int[] reuse, String s, int fontId, int x, int y, int w, int h, int anchor,
            int style, int color, int shadow) {
        int[] cache = reuse != null ? reuse : new int[9];
        int[] values = {x, y, w, h, anchor, style, color, shadow, fontId};
        System.arraycopy(values, 0, cache, 0, 9);
        return cache;
    }

    public static void drawCachedText(Graphics g, int[] cache, String s, int fontId) {
        // The clip is saved here and restored at the end, so later drawing is not cut to this box.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // the box is centred on y when the text is
        g.clipRect(cache[0], (cache[4] & Graphics.VCENTER) != 0 ? cache[1] - cache[3] / 2 : cache[1], cache[2], cache[3]);
        // For HCENTER the text is placed at the box's centre: a box at x 10, width 40, centres on
        // 30.
        int x = (cache[4] & Graphics.HCENTER) != 0 ? cache[0] + cache[2] / 2 : cache[0];
        drawString(g, x, cache[1], s, fontId, cache[4], cache[5], cache[6], cache[7]);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Replaces every {key} with the value's string form: "{n} gold" with n = 5 becomes "5 gold".
     * Keys are visited in Hashtable order, so a value that itself contains another {key} may or
     * may not be replaced.
     */
    public static String format(String template, Hashtable values) {
        Enumeration keys = values.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String mark = "{" + key + "}";
            int at;
            while ((at = template.indexOf(mark)) >= 0) {
                template = template.substring(0, at) + values.get(key) + template.substring(at + mark.length());
            }
        }
        return template;
    }

    // ---- strings ----

    public static void initStrings() {
        // Only type-1 banks load here; other banks stay null until prepare or saveOptions loads
        // them.
        banks = new String[HG.resourceNames.length][];
        for (int bank = 0; bank < banks.length; bank++) {
            if (HG.resourceTypes[bank] == 1) {
                loadBank(bank);
            }
        }
    }

    /**
     * Each entry must end with '\n': text after the last newline is not kept. A backslash followed
     * by n becomes a real line break, and '\r' is dropped so CRLF files read the same. Any
     * failure, such as a missing resource, leaves an empty bank, which prepare does not retry
     * because it is no longer null.
     */
    private static void loadBank(int bank) {
        try {
            InputStreamReader in = new InputStreamReader(openResource("/" + HG.resourceNames[bank]), "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
            String[] entries = new String[lines.size()];
            lines.copyInto(entries);
            banks[bank] = entries;
        } catch (Exception e) {
            banks[bank] = new String[0];
        }
    }

    public static String getString(int id) {
        if (id >= DYNAMIC) {
            return id - DYNAMIC < dynamic.size() ? (String) dynamic.elementAt(id - DYNAMIC) : null;
        }
        // Example: 0x00020005 is bank 2, entry 5. Negative ids, unloaded banks and entries past
        // the end all give null.
        int bank = id >>> 16;
        int entry = id & 0xFFFF;
        if (id < 0 || banks == null || bank >= banks.length || banks[bank] == null || entry >= banks[bank].length) {
            return null;
        }
        return banks[bank][entry];
    }

    public static int lookupValue(int id) {
        // Throws if the id has no string or its trimmed text is not a decimal int.
        return Integer.parseInt(getString(id).trim());
    }

    public static int addString(String s) {
        return registerString(s, false);
    }

    public static int registerString(String s, boolean reuse) {
        // The lowest freed slot is reused first: after freeText(DYNAMIC + 1) with three strings
        // held, the next call returns DYNAMIC + 1.
        int free = dynamic.indexOf(null);
        if (free < 0) {
            free = dynamic.size();
            dynamic.addElement(s);
        } else {
            dynamic.setElementAt(s, free);
        }
        return DYNAMIC + free;
    }

    public static void freeText(int id) {
        // Bank ids and out-of-range ids are ignored; the slot stays in the vector as null, so
        // getString returns null for it.
        if (id >= DYNAMIC && id - DYNAMIC < dynamic.size()) {
            dynamic.setElementAt(null, id - DYNAMIC);
        }
    }

    public static void prepare(int stringId) {
        int bank = stringId >>> 16;
        // Loads the bank only if it is still null; before initStrings nothing happens.
        if (banks != null && stringId >= 0 && bank < banks.length && banks[bank] == null) {
            loadBank(bank);
        }
    }

    /**
     * Packs three bytes into 24 bits: (2, 0, 5) gives 0x020005, the same id as bank 2, entry 5.
     */
    public static int packId(int b0, int b1, int b2) {
        return (b0 & 255) << 16 | (b1 & 255) << 8 | b2 & 255;
    }

    // ---- random numbers ----

    public static void setSeed(long seed) {
        rng.setSeed(seed);
    }

    public static int random(int n) {
        // n of 0 or less returns 0 rather than throwing.
        return n > 0 ? rng.nextInt(n) : 0;
    }

    public static int randomBetween(int lo, int hi) {
        // Both ends are included: 3 to 5 gives 3 + random(3), so 3, 4 or 5.
        return lo + random(hi - lo + 1);
    }

    /**
     * Picks one set bit with equal chance and returns its position: mask 0b1010 has two set bits,
     * so pick 0 returns 1 and pick 1 returns 3. Mask 0 returns -1.
     */
    public static int randomBit(int mask) {
        int pick = random(bitCount(mask));
        for (int bit = 0; bit < 32; bit++) {
            if ((mask & 1 << bit) != 0 && pick-- == 0) {
                return bit;
            }
        }
        return -1;
    }

    public static int randomInt(int bits) {
        // every one of the given number of low bits set once the caller subtracts one
        return 1 << bits;
    }

    // ---- math and bits ----

    public static int sqrt(int value) {
        // Truncates toward zero; a negative value gives NaN, which the cast turns into 0.
        return (int) Math.sqrt(value);
    }

    public static int square(int value) {
        // Wraps past 46340, whose square is the last one that fits in an int.
        return value * value;
    }

    public static int bitCount(int value) {
        int count = 0;
        // Each round clears the lowest set bit, so the loop runs once per set bit and at most 32
        // times, even for negative values.
        for (; value != 0; value &= value - 1) {
            count++;
        }
        return count;
    }

    public static boolean hasBit(int value, int bit) {
        return (value & 1 << bit) != 0;
    }

    public static boolean matches(int value, int kind) {
        return value == kind;
    }

    public static int toWord(byte hi, byte lo) {
        // hi is sign-extended and lo is masked: hi -1 with lo 0 gives -256, while hi 0 with lo -1
        // gives 255.
        return hi << 8 | lo & 255;
    }

    public static int packColor(byte r, byte g, byte b) {
        return (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    // ---- record stores: one store per record index, the data in its first record ----

    private static String storeName(int id) {
        // One store per id, so id 5 is store "hg5".
        return "hg" + id;
    }

    public static boolean hasRecord(int id) {
        try {
            // Opening with false throws when the store is absent, which is caught and reported as
            // false.
            RecordStore store = RecordStore.openRecordStore(storeName(id), false);
            boolean has = store.getNumRecords() > 0;
            store.closeRecordStore();
            return has;
        } catch (Exception e) {
            return false;
        }
    }

    public static DataInputStream openRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName(id), false);
            // RMS record ids start at 1, so 1 is the first record, where flushSave writes. Any
            // failure returns null.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static DataOutputStream openOutput(int id) {
        // Only one save can be open: a second call replaces the buffer, and nothing reaches the
        // store until flushSave.
        pendingRecord = id;
        pending = new ByteArrayOutputStream();
        return new DataOutputStream(pending);
    }

    public static void flushSave() {
        try {
            byte[] data = pending.toByteArray();
            // The store is created if needed; a new store gets the data as its first record, and
            // an existing store has record 1 overwritten. Any failure, including a call with no
            // open save, is swallowed and the data is lost.
            RecordStore store = RecordStore.openRecordStore(storeName(pendingRecord), true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        pending = null;
    }

    public static void clearSave(int id) {
        try {
            // Deleting an absent store throws, which is ignored.
            RecordStore.deleteRecordStore(storeName(id));
        } catch (Exception e) {
        }
    }

    public static int getTemplateType(int n) {
        // the type index of object template n - 1
        return HG.templates[n - 1][5];
    }

    public static void closeEntry() {
    }

    // ---- options: bit n set = string bank n is wanted ----

    public static void setToggle(int bit, boolean on) {
        // Only records the bit; banks change at the next saveOptions.
        toggles = on ? toggles | 1 << bit : toggles & ~(1 << bit);
    }

    public static void saveOptions() {
        // Only type-2 banks follow the toggles: a bank whose bit is off is dropped, so its strings
        // read as null, and a bank whose bit is on is loaded if absent. Other banks are left as
        // they are.
        for (int bank = 0; banks != null && bank < banks.length; bank++) {
            if (HG.resourceTypes[bank] == 2) {
                if ((toggles & 1 << bank) == 0) {
                    banks[bank] = null;
                } else if (banks[bank] == null) {
                    loadBank(bank);
                }
            }
        }
    }

    public static boolean isAudioOn() {
        // Audio counts as on exactly while string bank 2 is loaded.
        return banks != null && banks[2] != null;
    }

    // ---- sound through SoundPlayer ----

    public static InputStream getPlayerStream(int slot) {
        // Flag 8 marks a music slot; music slots stream one resource and all others another.
        return openResource((playerData[slot * 11 + 1] & 8) != 0 ? "/music.mid" : "/silence.mid");
    }

    public static void suspendPlayer(int slot) {
        soundPlayer.stopPlayer(slot);
    }

    public static void resumePlayer(int slot) {
        // A volume channel of -1 always plays; any other channel plays only while HG's option for
        // that channel is above 0. Without a SoundPlayer nothing happens.
        if (soundPlayer == null || playerData[slot * 11 + 7] != -1 && HG.getOption(playerData[slot * 11 + 7]) <= 0) {
            return;
        }
        soundPlayer.openPlayer(slot);
        SoundPlayer.startPlayer(slot);
    }

    public static void onPlayerEnd(int slot) {
        // Only the current music slot restarts when it ends; any other slot goes back to state 1.
        if ((playerData[slot * 11 + 1] & 8) != 0 && slot == music) {
            SoundPlayer.startPlayer(slot);
        } else {
            playerData[slot * 11] = 1;
        }
    }

    public static int getVolumeLevel() {
        return volumeLevel;
    }

    public static void setVolumeLevel(int level) {
        volumeLevel = level;
    }

    public static void onValueChanged(int channel) {
        SoundPlayer.adjustVolume(channel);
    }

    public static void playSound(int id) {
        if (id >= 0 && id < playerCount && volumeLevel > 0) {
            // Playing a flag-8 slot makes it the current music, so onPlayerEnd loops it and
            // stopSounds leaves it running.
            if ((playerData[id * 11 + 1] & 8) != 0) {
                music = id;
            }
            resumePlayer(id);
        }
    }

    public static void playFx(int id) {
        playSound(id);
    }

    public static void playMusic(int track) {
        // The old track is stopped before music changes; a track of -1 only silences and records
        // no music.
        stopMusic();
        music = track;
        if (track >= 0) {
            playSound(track);
        }
    }

    public static int musicTrack(int bits) {
        // Bit 0 set picks slot 2, otherwise slot 3.
        return (bits & 1) != 0 ? 2 : 3;
    }

    public static int getMusic() {
        return music;
    }

    public static void stopMusic() {
        if (music >= 0 && soundPlayer != null) {
            soundPlayer.stopPlayer(music);
        }
    }

    public static void stopSounds() {
        for (int slot = 0; soundPlayer != null && slot < playerCount; slot++) {
            // The music slot is skipped, so only effects stop.
            if (slot != music) {
                soundPlayer.stopPlayer(slot);
            }
        }
    }

    public static void pauseAudio() {
        if (soundPlayer != null) {
            SoundPlayer.pauseAll();
        }
    }

    public static void resumeAudio() {
        if (soundPlayer != null) {
            SoundPlayer.resumeAll();
        }
    }

    // ---- loading and resources ----

    public static InputStream openResource(String name) {
        return GameUtil.class.getResourceAsStream(name);
    }

    public static void loadResources() {
        // Each slot starts in state 1 with format 1; the flag and channel values set here are what
        // playSound, resumePlayer and onPlayerEnd read.
        playerCount = 34;
        playerData = new int[playerCount * 11];
        for (int slot = 0; slot < playerCount; slot++) {
            int[] row = playerData;
            int at = slot * 11;
            row[at] = 1;
            row[at + 2] = 1;
            // slots 1 to 3 are music on volume 4; the others are effects on volume 5
            row[at + 1] = slot >= 1 && slot <= 3 ? 8 | 2 : slot == 21 ? 16 | 32 : 0;
            row[at + 7] = slot >= 1 && slot <= 3 ? 4 : 5;
        }
        soundPlayer = new SoundPlayer();
    }

    /**
     * Every resource starts with a short count. /c holds count colour ints and replaces the
     * palette. /gt holds count sprite records (short id, shorts w, h, ox, oy, int colour, byte
     * group), then a second count of animation records (short id, byte frame count, byte loop
     * flag). Any other name holds frame records of an int id and four shorts. Sprite, animation
     * and frame entries add to what earlier calls loaded, and a read error stops quietly, keeping
     * the entries already read.
     */
    public static void loadResource(String name) {
        try {
            DataInputStream in = new DataInputStream(openResource(name));
            int count = in.readShort();
            if (name.equals("/c")) {
                palette = new int[count];
                for (int i = 0; i < count; i++) {
                    palette[i] = in.readInt();
                }
            } else if (name.equals("/gt")) {
                for (int i = 0; i < count; i++) {
                    sprites.put(new Integer(in.readShort()), new int[]{in.readShort(), in.readShort(), in.readShort(),
                            in.readShort(), in.readInt(), in.readByte()});
                }
                count = in.readShort();
                for (int i = 0; i < count; i++) {
                    animations.put(new Integer(in.readShort()), new int[]{in.readByte(), in.readByte()});
                }
            } else {
                for (int i = 0; i < count; i++) {
                    frames.put(new Integer(in.readInt()), new int[]{in.readShort(), in.readShort(), in.readShort(),
                            in.readShort()});
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    // Placeholder art, as for markResource: nothing to load at start-up or for a level.
    public static void initAssets() {
    }

    public static void prepareLevel() {
    }

    public static void finishLoading() {
        saveOptions();
    }

    public static void clearPending() {
        pending = null;
        pendingRecord = -1;
    }

    // ---- platform ----

    public static String getProperty(String key) {
        // Reads an application attribute through MIDlet.getAppProperty.
        return HG.instance.getAppProperty(key);
    }

    public static void openUrl(String url, boolean fromAd) {
        try {
            // Failures, such as a platform that refuses the request, are ignored.
            HG.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void setScreenMode(int mode) {
        // With no current displayable the sizes keep their old values.
        Displayable current = Display.getDisplay(HG.instance).getCurrent();
        if (current != null) {
            screenWidth = current.getWidth();
            screenHeight = current.getHeight();
        }
    }

    // ---- game logic ----

    public static void dropLoot(int pool, int count) {
        // The pool number selects the bit of the mask; a count below 1 becomes 1, and the item
        // goes straight into the player's items.
        Item item = HG.findItemByMask(1 << pool);
        if (item != null && HG.player != null) {
            item.quantity = (short) Math.max(1, count);
            HG.player.items.addElement(item);
        }
    }

    public static void spawnPickup(int id) {
        // Nothing is added when no item is made or there is no player.
        Item item = HG.createItem(id);
        if (item != null && HG.player != null) {
            HG.player.items.addElement(item);
        }
    }
}
