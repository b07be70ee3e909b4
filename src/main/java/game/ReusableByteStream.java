/*
 * Shares one ByteArrayInputStream and one DataInputStream and points them at each new byte array.
 * Every caller therefore gets the same stream object, and each open call replaces the data it
 * reads.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// A reusable byte input stream
public final class ReusableByteStream extends ByteArrayInputStream {

    private static ReusableByteStream instance = null;
    private static DataInputStream stream = null;

    public static DataInputStream open(byte[] data) {
        if (instance == null) {
            instance = new ReusableByteStream(data);
            stream = new DataInputStream(instance);
        } else {
            // Setting the protected buffer, count and position directly rewinds the stream over
            // the new array.
            instance.buf = data;
            instance.count = data.length;
            instance.pos = 0;
        }
        return stream;
    }

    public static void closeStream() {
        try {
            if (instance != null) {
                instance.close();
                // After closing, the next open builds a new pair.
                instance = null;
            }
        } catch (Exception e) {
        }
    }

    private ReusableByteStream(byte[] data) {
        super(data);
    }
}
