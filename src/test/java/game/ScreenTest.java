/*
 * Drives sound, pausing and resizing on the shared MIDlet: sound commands are checked through the
 * Player objects in SoundPlayer's private players array and the per-slot entries of
 * GameUtil.playerData. The canvas's hideNotify and showNotify are called directly, and a resize is
 * made by growing MicroEmulator's device display and then calling sizeChanged on the game's
 * thread. The asserts then read the effects on the game's private paused flag and on the main
 * menu's contentWidth.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.junit.Test;

import unnamed.HG;

/** Sound on and off, pause when the canvas is hidden, and a new screen size. */
public class ScreenTest {

    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        Phone.start();
        // The current displayable is the game's canvas, kept so that the tests can call its show
        // and hide hooks directly.
        canvas = (GameCanvas) Display.getDisplay(HG.instance).getCurrent();
    }

    /**
     * Reads one slot of SoundPlayer's private players array; a slot that never played holds null.
     */
    private static Player player(int slot) throws Exception {
        Field players = Phone.field(SoundPlayer.class, "players");
        return ((Player[]) players.get(null))[slot];
    }

    @Test
    public void soundOffOpensNoPlayerAndSoundOnPlaysMusicAndEffects() throws Exception {
        // With sound off (command 19), playSound(1) must leave slot 1 null; command 18 sets option
        // 4 to 100 and starts slot 1.
        HG.handleCommand(19, 0);
        GameUtil.playSound(1);
        assertNull(player(1));
        HG.handleCommand(18, 0);
        assertEquals(100, HG.getOption(4));
        assertEquals(Player.STARTED, player(1).getState());
        // an effect at the effects volume plays to its end, which marks its slot stopped
        HG.setOption(5, 50);
        GameUtil.playSound(5);
        assertEquals(Player.STARTED, player(5).getState());
        // playerData is indexed slot * 11 (music * 11 below), so 55 is slot 5's first entry; the
        // loop polls up to 60 × 50 ms until it turns 1.
        for (int tick = 0; tick < 60 && GameUtil.playerData[55] == 0; tick++) {
            Thread.sleep(50);
        }
        assertEquals(1, GameUtil.playerData[55]);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndItsMusicAndZeroGoesOn() throws Exception {
        // The music volume is set before the game starts, so that the game's music slot is
        // STARTED.
        HG.setOption(4, 100);
        Phone.newGame(0);
        int music = GameUtil.getMusic();
        assertEquals(Player.STARTED, player(music).getState());
        Field paused = Phone.field(HG.class, "paused");
        canvas.hideNotify();
        assertTrue(paused.getBoolean(null));
        // While paused, the music slot's first playerData entry reads 3 and its Player is held in
        // PREFETCHED.
        assertEquals(3, GameUtil.playerData[music * 11]);
        assertEquals(Player.PREFETCHED, player(music).getState());
        // showNotify alone is not what unpauses; the '0' key press (the char's code, 48) clears
        // paused and restarts the music.
        canvas.showNotify();
        Phone.press('0');
        assertFalse(paused.getBoolean(null));
        assertEquals(Player.STARTED, player(music).getState());
        // 0 pauses the game on the map too
        Phone.press('0');
        assertTrue(paused.getBoolean(null));
    }

    @Test
    public void aNewSizeLaysTheMenusOutAgain() throws Exception {
        final Menu main = HG.topScreen();
        // widths[0] holds the width before the resize; widths[1] stays 0 until the game's thread
        // fills it, which the poll loop waits for.
        final int[] widths = {main.contentWidth, 0};
        // the device's screen grows, and the emulator tells the canvas on the game's thread
        DeviceDisplayImpl screen = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // The displayed and the paintable area both become 240 × 320, so the canvas reads the new
        // size once sizeChanged is called.
        screen.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        screen.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
        Display.getDisplay(HG.instance).callSerially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(HG.instance).getDisplayAccess().sizeChanged();
                widths[1] = main.contentWidth;
            }
        });
        for (int tick = 0; tick < 20 && widths[1] == 0; tick++) {
            Thread.sleep(50);
        }
        // The content width must grow by exactly the width gained, 240 - 176 = 64, so 150 would
        // become 214.
        assertEquals(widths[0] + 240 - 176, widths[1]);
    }
}
