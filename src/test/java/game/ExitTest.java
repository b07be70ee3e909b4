package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.HG;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        HG.handleCommand(4100, 0);
        // destroyed counts every notifyDestroyed on the one Phone, so 1 means exactly one exit.
        assertEquals(1, Phone.PHONE.destroyed);
    }
}
