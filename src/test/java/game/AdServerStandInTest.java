package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ad client's tag parser against what the ad server stand-in answers. */
public class AdServerStandInTest {

    private static Process server;
    private static final String BASE = "http://127.0.0.1:18088/hg/";

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/adserver.py", "18088").start();
        for (int i = 0; i < 50; i++) {
            try {
                new URL(BASE + "x").openStream();
            } catch (java.io.FileNotFoundException e) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static StringBuffer get(String url) throws Exception {
        InputStream in = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
        StringBuffer body = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            body.append((char) c);
        }
        return body;
    }

    @Test
    public void newClientGetsAnIdAndAnAdWithImageAndLink() throws Exception {
        String[] tags = {"tns:Text", "tns:Image", "tns:URL", "tns:Client Id"};
        Hashtable ad = HttpUtil.parseTags(tags, get(BASE + "clientRequestAd?v=Sm2m-1.5.1&aid=1&po=p&cid=-1&w=120&h=160"));
        assertEquals(4, ad.size());
        assertTrue(((String) ad.get("tns:Client Id")).length() > 0);
        assertTrue(((String) ad.get("tns:Image")).contains("w=120"));

        Hashtable again = HttpUtil.parseTags(tags, get(BASE + "clientRequestAd?cid=" + ad.get("tns:Client Id") + "&w=120"));
        assertEquals(ad.get("tns:Client Id"), again.get("tns:Client Id"));
    }
}
