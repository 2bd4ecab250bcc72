package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The Unit of a shop NPC: holds the goods the shop buys back (link).
 */
public final class Bag extends Unit {
    public ItemInventory link;

    public Bag(String name) {
        this.name = name;
    }

    public final Unit copy() {
        Bag bag = new Bag(this.name);
        bag.link = this.link;
        return bag;
    }

    public final void save(DataOutputStream out) throws IOException {
    }
}
