/*
 * Boots through Phone.start, which ends on an AdScreen, leaves it with -7 for main menu 38, then
 * finds the item whose field 0 is 204 and checks its label.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.HG;

/** Start-up through the loading, the splash, the ad prompt and the sound prompt. */
public class StartTest {

    @Test
    public void startUpEndsOnTheMainMenuWithTheBannerAndTheJadsLink() throws Exception {
        Phone.start();
        assertTrue(HG.topScreen() instanceof AdScreen);
        Phone.press(-7);
        assertEquals(38, Phone.menuOnTop());
        Menu main = HG.topScreen();
        int link = 0;
        // Linear scan from item 0 until field 0 equals 204.
        while (main.getItem(link)[0] != 204) {
            link++;
        }
        assertEquals("More games", GameUtil.getString(main.getItem(link)[3]));
    }
}
