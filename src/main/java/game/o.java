/*
 * Requests ads over HTTP. The request URL is built from the server URL, app and portal properties,
 * a stored client ID and the screen size. The reply is scanned for the tags in tags. The image
 * link is then fetched, and the ad is returned as an AdContent. The first client ID the server
 * sends is saved to record 20, and the constructor reads it back from there, so later requests
 * reuse it.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// ad client that connects to ad server via HTTP.
// bridges ad display with external advertising network.
public class o {

    public String clientUrl;
    private String portalId;
    private String appId;
    private String clientId;
    /**
     * Lookups use these by index: 1 is the image link, 2 the ad link and 3 the client ID. Index 0
     * is parsed but never read.
     */
    private static final String[] tags = {"tns:Text", "tns:Image", "tns:URL", "tns:Client Id"};

    public o() {
        this.appId = GameUtil.getProperty("hg-ad-property-aid");
        this.portalId = GameUtil.getProperty("hg-ad-property-portal");
        // "-1" marks a client with no stored ID. requestAd replaces it with the first ID the
        // server sends.
        this.clientId = "-1";

        // Record 20 holds an int length followed by that many chars. If the read fails, the ID
        // goes back to "-1".
        if (GameUtil.hasRecord(20)) {
            try {
                DataInputStream dis = GameUtil.openRecord(20);
                int i = dis.readInt();
                StringBuffer sb = new StringBuffer();
                while (i-- > 0) {
                    sb.append(dis.readChar());
                }
                this.clientId = sb.toString();
                dis.close();
            } catch (Exception e) {
                this.clientId = "-1";
            }
        }
    }

    // Request a new ad from server
    public final Object requestAd() {
        try {
            // Build server request URL
            String reqUrl = new StringBuffer().append(this.clientUrl).append("clientRequestAd").append("?").append("v=").append("Sm2m-1.5.1").append("&").append("aid=").append(this.appId).append("&").append("po=").append(this.portalId).append("&").append("cid=").append(this.clientId).append("&").append("w=").append(GameUtil.screenWidth).append("&").append("h=").append(GameUtil.screenHeight).toString();
            // Fetch response
            StringBuffer response;
            try {
                response = (StringBuffer) HttpUtil.fetch(reqUrl);
            } catch (Exception e) {
                // Any fetch failure becomes a plain Exception. AdLoader catches it and checks
                // HttpUtil.lastStatus.
                throw new Exception("");
            }

            // Parse tags
            Hashtable ht = HttpUtil.parseTags(tags, response);

            // Get image
            Image img;
            try {
                // If fetching or decoding the image fails, the ad still goes through with a null
                // image.
                img = (Image) HttpUtil.fetchContent(unescape((String) ht.get(tags[1])), 1);
            } catch (Exception e) {
                img = null;
            }

            // Update client ID
            if (this.clientId.equals("-1")) {
                this.clientId = (String) ht.get(tags[3]);
                if (this.clientId == null) {
                    this.clientId = "-1";
                } else {
                    try {
                        // Writes the same length-then-chars layout that the constructor reads.
                        DataOutputStream dos = GameUtil.openOutput(20);
                        dos.writeInt(this.clientId.length());
                        dos.writeChars(this.clientId);
                        GameUtil.flushSave();
                        dos.close();
                    } catch (Exception e2) {
                    }
                }
            }

            // Validate response
            if (ht.get(tags[2]) == null) {
                // A reply without an ad link fails the request, even after a new client ID has
                // been saved above.
                throw new IOException();
            }

            // The ad link is unescaped the same way as the image link.
            return new AdContent(img, unescape((String) ht.get(tags[2])));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Replaces "&amp;" entities with "&"
    private static String unescape(String s) {
        // The text is rebuilt in pieces. Each piece ends just after a matched '&', and the rest of
        // the entity is skipped.
        String result = "";
        int start = 0;
        int idx = 0;

        while ((idx = s.indexOf("&amp;", start)) != -1) {
            // The substring up to idx + 1 keeps the '&', so "a&amp;b" becomes "a&b".
            result = new StringBuffer().append(result).append(s.substring(start, idx + 1)).toString();
            start = idx + "&amp;".length();
        }

        // The text after the last match is appended. With no match this is the whole string.
        return new StringBuffer().append(result).append(s.substring(start, s.length())).toString();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave requestAd without a throws
        // clause.
        throw (T) thrown;
    }
}
