/*
 * Holds one effect record read as seven consecutive big-endian ints; Unit.addModifier keeps its
 * type, value and duration as a modifier row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Modifier {
    public int type;
    public int level;
    public int rank;
    public int value;
    public int duration;
    public int cost;
    public int price;
    
    public Modifier(final DataInputStream dataInputStream) throws IOException {
        super();
        this.type = dataInputStream.readInt();
        this.level = dataInputStream.readInt();
        this.rank = dataInputStream.readInt();
        this.value = dataInputStream.readInt();
        this.duration = dataInputStream.readInt();
        this.cost = dataInputStream.readInt();
        this.price = dataInputStream.readInt();
    }
}
