package game;

import java.io.DataOutputStream;
import java.io.IOException;

// Represents an in-game item with stats
public final class Item {
    public int code;          // Item ID code
    public int[] counts;      // Item stats
    public String label;      // Item name
    public short quantity = 1; // Stack count

    public final void write(DataOutputStream dos) throws IOException {
        dos.writeInt(this.code);
        // Only the low 8 bits of quantity are written.
        dos.writeByte(this.quantity);
    }
}
