package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.HG;

/** New game in a generated dungeon, and moving in it. */
public class DungeonTest {

    @Before
    public void newGame() throws Exception {
        Phone.start();
        Menu.processCommand(4, 0);
        Phone.awaitLoader();
    }

    @Test
    public void newGameStartsOnTheFloorOfAGeneratedLevel() {
        assertNotNull(HG.layerFlags);
        assertFalse(HG.isWallAtPublic(HG.player.cellX, HG.player.cellY));
        assertTrue(HG.isWallAtPublic(0, 0));
        assertTrue(GameUtil.hasRecord(5));
    }

    @Test
    public void wallsStopTheWalk() {
        int startX = HG.player.posX;
        for (int step = 0; step < 200; step++) {
            HG.player.tryMove(-48, 0, true);
        }
        int stopX = HG.player.posX;
        HG.player.tryMove(-48, 0, true);
        assertEquals(stopX, HG.player.posX);
        assertTrue(stopX < startX || HG.isWallAtPublic(HG.player.cellX - 1, HG.player.cellY));
        assertFalse(HG.isWallAtPublic(HG.player.cellX, HG.player.cellY));
        assertTrue(HG.isWallAtPublic((HG.player.boundLeft >> 4) / 24 - 1, HG.player.cellY));
    }
}
