package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** Saving, quitting, continuing, and the save that death offers. */
public class SaveTest {

    @Before
    public void newGame() throws Exception {
        Phone.start();
        Phone.newGame(0);
    }

    @Test
    public void aGameSavedAndContinuedHasTheSameLevelPlaceAndPlayer() throws Exception {
        for (int step = 0; step < 20; step++) {
            HG.player.tryMove(0, -48, true);
        }
        HG.player.health = 17;
        int x = HG.player.posX;
        int y = HG.player.posY;
        byte[][] level = HG.layerFlags;
        HG.handleCommand(10, 0);
        assertTrue(GameUtil.hasRecord(4));

        HG.handleCommand(9, 4);
        Phone.awaitLoader();
        assertEquals(x, HG.player.posX);
        assertEquals(y, HG.player.posY);
        assertEquals(17, HG.player.health);
        for (int row = 0; row < level.length; row++) {
            for (int col = 0; col < level[row].length; col++) {
                assertEquals(level[row][col] & 8, HG.layerFlags[row][col] & 8);
            }
        }
    }

    @Test
    public void deathOffersTheNewestSave() throws Exception {
        // the death screen's timer is the splash timer, which runs out in the first seconds of the first game
        Field splashTime = Phone.field(HG.class, "splashTime");
        while (splashTime.getInt(null) != 0) {
            Thread.sleep(100);
        }
        HG.player.applyDamage(null, 1000, 0);
        for (int tick = 0; tick < 30 && HG.getScreen() != 4; tick++) {
            Thread.sleep(100);
        }
        assertEquals(4, HG.getScreen());
        Phone.press(-6);
        Phone.awaitLoader();
        assertTrue(HG.player.health > 0);
        assertEquals(0, HG.getScreen());
    }

    @Test
    public void quitWithoutSavingLeavesSlotFourEmptyAndSaveAndQuitWritesIt() throws Exception {
        GameUtil.clearSave(4);
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-7);
        assertEquals(false, GameUtil.hasRecord(4));
        assertTrue(HG.topScreen() instanceof AdScreen);

        Phone.newGame(0);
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
