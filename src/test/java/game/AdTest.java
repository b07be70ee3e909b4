/*
 * Drives the ad screen on the emulated phone against a local server that is stopped, then answers
 * with an error status, then answers normally, checking AdScreen.mode and the first screen item
 * after each step. It then checks that the client id the server sends is saved in record store 20
 * and that the banner's command opens the click address carrying that id. A second test calls
 * HttpUtil.fetchContent and parseTags directly.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.HG;

/** The ad gate's errors and retries, the client id, and the banner's click-through. */
public class AdTest {

    private static void fireUntil(int mode) throws Exception {
        // Presses key -5 up to 30 times until the mode is reached; the assertion fails the test
        // otherwise.
        for (int tries = 0; tries < 30 && AdScreen.mode != mode; tries++) {
            Phone.press(-5);
        }
        assertEquals(mode, AdScreen.mode);
    }

    @Test
    public void errorsOfferRetryUntilTheServerAnswersThenTheIdIsKeptAndTheBannerOpensTheAd() throws Exception {
        Phone.server("stop");
        Phone.boot();
        fireUntil(1);
        assertEquals(458757, HG.topScreen().getItem(0)[3]);

        // From here the server answers every request with status 504.
        Phone.server("--status", "504");
        Phone.press(-5);
        // The retry finishes off the test thread, so the item is polled for up to 3 seconds.
        for (int tick = 0; tick < 30 && HG.topScreen().getItem(0)[3] != 458759; tick++) {
            Thread.sleep(100);
        }
        assertEquals(1, AdScreen.mode);
        assertEquals(458759, HG.topScreen().getItem(0)[3]);

        Phone.server();
        fireUntil(4);
        DataInputStream id = GameUtil.openRecord(20);
        StringBuffer clientId = new StringBuffer();
        // The record holds an int length followed by that many chars.
        for (int length = id.readInt(); length > 0; length--) {
            clientId.append(id.readChar());
        }
        assertEquals("client1", clientId.toString());

        Phone.press(-5);
        assertEquals(40, Phone.menuOnTop());
        // Command 19 from the menu on top switches the screen to mode 3.
        HG.handleCommand(19, 0);
        assertEquals(3, AdScreen.mode);
        Phone.press(-5);
        assertEquals("http://127.0.0.1:" + Phone.PORT + "/click?cid=client1", Phone.PHONE.requests.lastElement());
    }

    /** What fetchContent throws, or null when it returns. */
    private static Exception failure(String url, int type) {
        try {
            HttpUtil.fetchContent(url, type);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void fetchingTriesThreeTimesAndFailsWhereItReadsNothingAndAbsentTagsStayOut() throws Exception {
        Phone.server();
        // a body that is no image fails; it is not an empty success
        assertTrue(failure("http://127.0.0.1:" + Phone.PORT + "/click?cid=x", 1) instanceof IOException);
        Phone.server("stop");
        assertTrue(failure("http://127.0.0.1:" + Phone.PORT + "/clientRequestAd", 0) instanceof IOException);
        // The private static counter is read through reflection.
        assertEquals(4, Phone.field(HttpUtil.class, "attempts").getInt(null));
        String[] tags = {"tns:URL"};
        // A tag absent from the body must not appear among the parsed keys.
        assertFalse(HttpUtil.parseTags(tags, new StringBuffer("<tns:Text>ad</tns:Text><br/>")).containsKey(tags[0]));
    }
}
