package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// http connection utility - handles web requests for ads
public final class HttpUtil {

    public static int lastStatus = -999;
    private static int attempts = 1;
    private static Vector log;

    // Parse XML-like tags from response
    public static Hashtable parseTags(String[] tags, StringBuffer data) {
        String text = data.toString();
        Hashtable result = new Hashtable(tags.length);

        int idx = tags.length;
        while (--idx >= 0) {
            String tag = tags[idx];
            int start = text.indexOf(new StringBuffer().append(tag).append(">").toString());
            int end = -1;

            if (start != -1) {
                // Moves start past "tag>" to where the value begins.
                start += tags[idx].length() + ">".length();
                end = text.indexOf(new StringBuffer().append("</").append(tag).toString(), start);
            }

            // When the opening tag is missing, the self-closing form "<tag .../>" is tried, if
            // "<tag" is there at all. The +3 offset is taken as it stands.
            if (start == -1 && end == -1
                    && (start = text.indexOf(new StringBuffer().append("<").append(tag).toString())) != -1) {
                start += tags[idx].length() + 3;
                end = text.indexOf("/>", start) - 1;
            }

            // Tags with no value or an empty value are left out of the table.
            if (start != -1 && end != -1 && start < end) {
                result.put(tag, text.substring(start, end));
            }
        }

        return result;
    }

    // Fetch URL content
    public static Object fetch(String url) {
        return fetchContent(url, 0);
    }

    // Fetch content from URL with retry logic
    public static Object fetchContent(String url, int type) {
        try {
            HttpConnection conn = null;
            Object result = null;
            DataInputStream dis = null;
            boolean success = false;

            log = new Vector();
            attempts = 1;
            // Up to three attempts; the first one that returns HTTP_OK is the result.
            for (int i = 0; i < 3; i++) {
                try {
                    attempts++;
                    log.addElement(new StringBuffer().append("getConnectionString(").append(i).append(")").toString());
                    lastStatus = -999;
                    conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    lastStatus = conn.getResponseCode();

                    if (lastStatus == HttpConnection.HTTP_OK) {
                        dis = new DataInputStream(conn.openDataInputStream());

                        switch (type) {
                            case 1:
                                result = Image.createImage(dis);
                                break;
                            case 0:
                            default:
                                StringBuffer sb = new StringBuffer();
                                int c;
                                while ((c = dis.read()) != -1) {
                                    // Each byte is turned into one char, so multibyte text is not
                                    // decoded.
                                    sb.append((char) c);
                                }
                                result = sb;
                                break;
                        }
                        // Only a body read whole counts; a failed read or image tries again.
                        success = true;
                    }
                } catch (Exception e) {
                    // The connection may not have opened, or have failed; the attempt goes on to
                    // the cleanup and the next try either way.
                    try {
                        conn.getResponseMessage();
                    } catch (Exception e2) {
                    }
                }

                // Cleanup resources
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                }

                if (success) {
                    return result;
                }
            }

            // After three failures an IOException is thrown, and callers see lastStatus from the
            // last attempt.
            throw new IOException("");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass through without being declared.
        throw (T) thrown;
    }
}
