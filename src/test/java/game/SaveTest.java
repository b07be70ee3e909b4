/*
 * Checks saving and continuing through the game's commands and keys, after the shared boot and a
 * fresh non-tutorial game for each test. GameUtil.hasRecord shows which slots exist: command 10
 * and the in-game quit menu write slot 4, and the tutorial writes slot 5 on its own. Continuing
 * (command 9 with the slot, the load list's -5, or -6 on the death screen) loads on LoadThreads,
 * so each continue is followed by Phone.awaitLoader before the player's state is read.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** Saving, quitting, continuing, and the save that death offers. */
public class SaveTest {

    /**
     * Runs once per test, so the player, the level and slot contents from earlier tests carry over
     * unless a test clears a slot.
     */
    @Before
    public void newGame() throws Exception {
        Phone.start();
        Phone.newGame(0);
    }

    @Test
    public void aGameSavedAndContinuedHasTheSameLevelPlaceAndPlayer() throws Exception {
        // tryMove may stop short, so the position is read after the steps rather than computed
        // from 20 × -48.
        for (int step = 0; step < 20; step++) {
            HG.player.tryMove(0, -48, true);
        }
        // full health, which regeneration (+1 every 5 s on the game's thread) leaves as it is
        int health = HG.player.health = HG.player.maxHealth;
        // One item is added so that continuing must bring back exactly one after the list is
        // emptied below.
        HG.player.addItem(HG.createItem(0));
        int x = HG.player.posX;
        int y = HG.player.posY;
        // Keeps the current flags array; the loop further down compares bit 8 (mask 8) of every
        // cell of it with HG.layerFlags after loading.
        byte[][] level = HG.layerFlags;
        HG.handleCommand(10, 0);
        assertTrue(GameUtil.hasRecord(4));
        // what changes after the save is not kept
        HG.player.setPosition(x + 384, y + 384);
        HG.player.health = 3;
        HG.player.items.removeAllElements();

        // Command 9 with argument 4 continues from slot 4; its loading runs on LoadThreads, which
        // awaitLoader joins.
        HG.handleCommand(9, 4);
        Phone.awaitLoader();
        assertEquals(x, HG.player.posX);
        assertEquals(y, HG.player.posY);
        assertEquals(health, HG.player.health);
        assertEquals(1, HG.player.items.size());
        for (int row = 0; row < level.length; row++) {
            for (int col = 0; col < level[row].length; col++) {
                assertEquals(level[row][col] & 8, HG.layerFlags[row][col] & 8);
            }
        }
    }

    @Test
    public void theTutorialsAutosaveIsListedAndContinuesInTheTrainingHall() throws Exception {
        // Slot 5 is cleared first, so the hasRecord check proves that starting the tutorial wrote
        // it.
        GameUtil.clearSave(5);
        Phone.newGame(1);
        assertTrue(GameUtil.hasRecord(5));
        // 10 * 384 + 192 = 4032 and 12 * 384 + 192 = 4800; the player is moved after the autosave,
        // so continuing must put them back at cell (6, 7), not here.
        HG.player.setPosition(10 * 384 + 192, 12 * 384 + 192);

        // On this list, item 1 must point at slot 5 (field 5) with a label (field 6) ending in the
        // stage name, and -5 continues from it.
        HG.handleCommand(0x4000 | 42, -1);
        int[] autosave = HG.topScreen().getItem(1);
        assertEquals(5, autosave[5]);
        assertTrue(GameUtil.getString(autosave[6]).endsWith(" - Training hall"));
        Phone.press(-5);
        Phone.awaitLoader();
        assertEquals("Training hall", GameUtil.getString(HG.stageInfo[2]));
        assertEquals(6, HG.player.cellX);
        assertEquals(7, HG.player.cellY);
    }

    @Test
    public void deathOffersTheNewestSave() throws Exception {
        // the death screen's timer is the splash timer, which runs out in the first seconds of the first game
        Field splashTime = Phone.field(HG.class, "splashTime");
        // Polls with no time limit, since the death screen cannot be left before splashTime
        // reaches 0.
        while (splashTime.getInt(null) != 0) {
            Thread.sleep(100);
        }
        // 1000 damage in one hit, then up to 30 × 100 ms for the game to switch to screen 4.
        HG.player.applyDamage(null, 1000, 0);
        for (int tick = 0; tick < 30 && HG.getScreen() != 4; tick++) {
            Thread.sleep(100);
        }
        assertEquals(4, HG.getScreen());
        // On screen 4, -6 loads the newest save: afterwards the player has health again and the
        // game is back on screen 0.
        Phone.press(-6);
        Phone.awaitLoader();
        assertTrue(HG.player.health > 0);
        assertEquals(0, HG.getScreen());
    }

    @Test
    public void quitWithoutSavingLeavesSlotFourEmptyAndSaveAndQuitWritesIt() throws Exception {
        // With slot 4 cleared, this key path out of the game must leave it empty and end on an
        // AdScreen.
        GameUtil.clearSave(4);
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-7);
        assertEquals(false, GameUtil.hasRecord(4));
        assertTrue(HG.topScreen() instanceof AdScreen);

        Phone.newGame(0);
        // The second game opens menu 41 with -7; this time -2, -5, -6 must write slot 4, end on an
        // AdScreen in mode 3, and -7 from there must reach main menu 38.
        Phone.press(-7);
        assertEquals(41, Phone.menuOnTop());
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-6);
        assertTrue(GameUtil.hasRecord(4));
        assertTrue(HG.topScreen() instanceof AdScreen);
        assertEquals(3, AdScreen.mode);
        Phone.press(-7);
        assertEquals(38, Phone.menuOnTop());
    }
}
