/*
 * Checks the main menu's options, help and about screens on the one running MIDlet that Phone
 * boots: each test opens a screen with HG.handleCommand and drives it with key presses that Phone
 * queues onto the game's thread. It then reads the result back through HG's option getters, Menu's
 * private members opened by reflection, record 0 of the in-memory store, or the pixels of a test
 * drawing. The MIDlet, its options and its records are shared by every test, so state left by one
 * test is what the next one starts from.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** The main menu's options, help and about screens. */
public class MainMenuTest {

    /**
     * Phone.start boots and walks through the prompts only on its first call in the JVM; later
     * calls return at once, so the menu is wherever the previous test left it.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * Calls Menu's private getItemStrings by reflection and joins its lines with a newline after
     * each, so {"Music"} gives "Music\n" and a null array gives "".
     */
    private static String text(Menu menu, int index) throws Exception {
        Method lines = Menu.class.getDeclaredMethod("getItemStrings", int.class);
        lines.setAccessible(true);
        StringBuffer text = new StringBuffer();
        String[] strings = (String[]) lines.invoke(menu, index);
        for (int i = 0; strings != null && i < strings.length; i++) {
            text.append(strings[i]).append('\n');
        }
        return text.toString();
    }

    @Test
    public void optionsOkWritesTheVolumesToRecordZeroAndCancelPutsThemBack() throws Exception {
        // 0x4000 | 43 is 16427; the assertion that follows shows that this command puts menu
        // screen 43 on top.
        HG.handleCommand(0x4000 | 43, -1);
        assertEquals(43, Phone.menuOnTop());
        // Items 2 and 4 of screen 43 carry the two slider labels, which are checked as one joined
        // string.
        assertEquals("Music\nSound effects\n", text(HG.topScreen(), 2) + text(HG.topScreen(), 4));
        int music = HG.getOption(4);
        Phone.press(-2);
        // The key depends on whether the music volume is at 100, so that the press moves it off
        // its starting value; assertNotEquals checks that it did.
        Phone.press(music == 100 ? -3 : -4);
        int changed = HG.getOption(4);
        assertNotEquals(music, changed);
        // Only option 4 may change: the effects volume is still expected at 0.
        assertEquals(0, HG.getOption(5));
        Phone.press(-6);
        // Record 0 starts with the byte 10; after four skipped bytes, the byte at offset 5 must
        // hold the music volume that -6 left.
        DataInputStream record = GameUtil.openRecord(0);
        assertEquals(10, record.readByte());
        record.skipBytes(4);
        assertEquals(changed, record.readByte());

        // The second round changes the volume again but ends with -7, and option 4 must be back at
        // the value that was written, not the new one.
        HG.handleCommand(0x4000 | 43, -1);
        Phone.press(-2);
        Phone.press(changed == 100 ? -3 : -4);
        Phone.press(-7);
        assertEquals(changed, HG.getOption(4));
    }

    @Test
    public void theEffectsSliderStopsTheMenuMusicAndLeavingItStartsItAgain() throws Exception {
        // Command 18 makes slot 1 of SoundPlayer's private players array hold a Player, which is
        // read before the options screen opens.
        HG.handleCommand(18, 0);
        Player music = ((Player[]) Phone.field(SoundPlayer.class, "players").get(null))[1];
        HG.handleCommand(0x4000 | 43, -1);
        // After two -2 presses the music Player is expected in PREFETCHED (loaded but not
        // playing), and the -1 press must bring it back to STARTED.
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(Player.PREFETCHED, music.getState());
        Phone.press(-1);
        assertEquals(Player.STARTED, music.getState());
        Phone.press(-7);
    }

    @Test
    public void helpShowsTheKeysOfEachAction() throws Exception {
        // Command 14's screen appears only after the game's LoadThreads finish, so they are joined
        // first, then menu screen 0 is polled for up to 20 × 100 ms.
        HG.handleCommand(14, 0);
        Phone.awaitLoader();
        for (int tick = 0; tick < 20 && Phone.menuOnTop() != 0; tick++) {
            Thread.sleep(100);
        }
        assertEquals(0, Phone.menuOnTop());
        // the keys of the fire action (HELP and MAIN banks), then what it does (HELP)
        assertEquals("Fire, 5: Attack or use", text(HG.topScreen(), 2).replaceAll("\\s+", " ").trim());
        Phone.press(-7);
    }

    /** The first row of the screen, from the top, with a pixel of this colour. */
    private static int firstRowOf(int color, int[] pixels, int width) {
        // Walks the pixels in row-major order from index 0, ignoring alpha, until one matches;
        // dividing by the width gives the row, so index 530 at width 176 is row 3.
        int at = 0;
        while ((pixels[at] & 0xFFFFFF) != color) {
            at++;
        }
        return at / width;
    }

    @Test
    public void theFocusedItemsTextSitsWhereTheOthersDoes() throws Exception {
        // These two presses leave the main menu on top in the focus state that the comment below
        // relies on.
        Phone.press(-7);
        Phone.press(-2);
        final Menu main = HG.topScreen();
        // Drawn on the game's thread: the whole screen is filled in the graphics' current colour,
        // then the items are drawn over it.
        int[] pixels = Phone.pixels(g -> {
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            Menu.drawItems(g, main);
        });
        // "New game" is focused, "Tutorial" under it is not: both capitals start as high in their rows
        int focused = firstRowOf(GameUtil.getColor(19), pixels, GameUtil.screenWidth);
        // Every row up to and including the focused one is cut off, so the search for colour 16
        // starts below it; adding focused + 1 makes the row absolute again. For example, focused
        // 40 and a match on row 10 of the copy gives other = 51.
        int[] below = new int[pixels.length - (focused + 1) * GameUtil.screenWidth];
        System.arraycopy(pixels, pixels.length - below.length, below, 0, below.length);
        int other = focused + 1 + firstRowOf(GameUtil.getColor(16), below, GameUtil.screenWidth);
        // The gap between the two rows must equal field 1 of item 2, with a tolerance of 1 pixel.
        assertEquals(main.getItem(2)[1], other - focused, 1);
    }

    @Test
    public void aboutShowsTheYearAndTheVersion() throws Exception {
        // 0x4000 | 45 opens the about screen; field 3 of items 1 and 4 holds a string id, which
        // GameUtil.getString turns into the text.
        HG.handleCommand(0x4000 | 45, -1);
        Menu about = HG.topScreen();
        assertEquals("(c) 2011", GameUtil.getString(about.getItem(1)[3]));
        assertEquals("1.0.0", GameUtil.getString(about.getItem(4)[3]));
        Phone.press(-7);
    }
}
