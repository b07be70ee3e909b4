/*
 * Checks the tutorial on the shared MIDlet, starting a new tutorial before each test with
 * Phone.newGame(1). Tests place the player by setting world coordinates (cell × 384 + 192), wait
 * for the game's thread with sleeps, then press keys. Results are read from HG's stage info and
 * screen, a private flag read by reflection, the menu screen on top, and the terminal object's
 * flags.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** The tutorial stage, its trigger's script and its terminal. */
public class TutorialTest {

    @Before
    public void newTutorial() throws Exception {
        Phone.start();
        Phone.newGame(1);
    }

    /**
     * Polls up to 80 × 100 ms and returns silently on timeout, so the caller's own assert reports
     * the failure.
     */
    private static void waitFor(int screen) throws Exception {
        for (int tick = 0; tick < 80 && Phone.menuOnTop() != screen; tick++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void theTutorialStartsAtTheEntryOfTheTrainingHall() {
        // stageInfo[0] is expected 0 here and stageInfo[2] holds the string id of the stage name.
        assertEquals(0, HG.stageInfo[0]);
        assertEquals("Training hall", GameUtil.getString(HG.stageInfo[2]));
        assertEquals(6, HG.player.cellX);
        assertEquals(7, HG.player.cellY);
    }

    @Test
    public void theTriggersScriptTalksAsksSetsAFlagAndShowsTheStats() throws Exception {
        // The player is put at (2112, 7104) and given a second on the game's thread, then 10 steps
        // of 48 downward reach the trigger.
        HG.player.setPosition(5 * 384 + 192, 18 * 384 + 192);
        Thread.sleep(1000);
        for (int step = 0; step < 10; step++) {
            HG.player.tryMove(0, 48, true);
        }
        Thread.sleep(200);
        // Two -6 presses, 200 ms apart, go through the script's talk and question; then the
        // private getFlag(5) must read 1 and the game must show screen 8.
        Phone.press(-6);
        Thread.sleep(200);
        Phone.press(-6);
        java.lang.reflect.Method getFlag = HG.class.getDeclaredMethod("getFlag", int.class);
        getFlag.setAccessible(true);
        assertEquals(1, getFlag.invoke(null, 5));
        assertEquals(8, HG.getScreen());
        Phone.press(-5);
        waitFor(47);
        assertEquals(47, Phone.menuOnTop());
        Phone.press(-5);
    }

    /** Stands the player before the terminal, facing it, and uses it. */
    private static void openTerminal() throws InterruptedException {
        // The terminal is used only from this place and facing 1; the one-second sleep lets the
        // game's thread see the new position before -5.
        HG.player.setPosition(10 * 384 + 192, 12 * 384 + 192);
        HG.player.setFacing((byte) 1);
        Thread.sleep(1000);
        Phone.press(-5);
    }

    @Test
    public void winningTheTerminalsGameMarksItWon() throws Exception {
        openTerminal();
        assertEquals(46, Phone.menuOnTop());
        // The terminal's GameObject is taken from the screen's userData now, to check its flag bit
        // 0x40000000 after the game is won.
        GameObject terminal = (GameObject) HG.topScreen().userData;
        // -2, -2, -5 start the terminal's game; the loop waits up to 30 × 100 ms for screen 5.
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-5);
        for (int tick = 0; tick < 30 && HG.getScreen() != 5; tick++) {
            Thread.sleep(100);
        }
        assertEquals(5, HG.getScreen());
        // the marker is put on the first row and the bars are taken away, so the last step up cannot fail
        Field markerY = Phone.field(HG.class, "minigameY");
        markerY.setInt(null, 0);
        Field bars = Phone.field(HG.class, "minigameRows");
        bars.set(null, new int[0][]);
        // Presses -1 at most 10 times, stopping as soon as minigameY leaves 0.
        for (int tries = 0; tries < 10 && markerY.getInt(null) == 0; tries++) {
            Phone.press(-1);
        }
        waitFor(46);
        assertTrue((terminal.flags & 0x40000000) != 0);
    }

    @Test
    public void theTerminalsScreenComesBackForTheTerminalAfterASubScreen() throws Exception {
        openTerminal();
        Menu menu = HG.topScreen();
        // The terminal screen's button count is recorded, then the same Menu is switched to screen
        // 45 and given a different userData object.
        int buttons = menu.itemCount;
        menu.openWith(45, -1);
        // the sub-screen's own object, with none of the terminal's buttons
        menu.userData = new GameObject((byte) 1, 0, 0);
        // Command 4101 must bring back screen 46 with the same number of buttons, though userData
        // no longer holds the terminal.
        HG.handleCommand(4101, 0);
        assertEquals(46, Phone.menuOnTop());
        assertEquals(buttons, menu.itemCount);
    }
}
