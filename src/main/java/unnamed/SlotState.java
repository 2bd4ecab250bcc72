package unnamed;

/**
 * One bag slot: an item with its quantity (index), bound flag (enabled) and time-limit id
 * (count), the names ItemInventory documents.
 */
public final class SlotState {
    private Sprite2 owner;
    public int index;
    public boolean enabled;
    public int count;

    public SlotState(Sprite2 item, int quantity, boolean bound, int timeLimitId) {
        this.owner = item;
        this.index = quantity;
        this.enabled = bound;
        this.count = timeLimitId;
    }

    public final Sprite2 getOwner() {
        return this.owner;
    }

    public final Sprite2 getItem() {
        return getOwner();
    }

    public final SlotState copy() {
        return new SlotState(this.owner, this.index, this.enabled, this.count);
    }
}
