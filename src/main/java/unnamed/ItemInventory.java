/*
 * Keeps money and three lists of SlotState stacks (equipment, props, skill books), fills them from
 * a DataInputStream and applies quantity changes. addItem and setCount pick the list by the item's
 * runtime type and match stacks by owner id plus the slot fields addItem treats as bound flag
 * (enabled) and time-limit id (count), with the quantity held in index. load feeds each decoded
 * record to addItem, and addAll/subtractAll replay another inventory's stacks through addItem, so
 * merging, removal and the money clamp in addMoney follow the same rules everywhere.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ItemInventory {
    /**
     * Each list holds SlotState entries; every method here casts elements to SlotState, so nothing
     * else may be added through the Vector getCategory returns.
     */
    public Vector equipments = new Vector();
    public Vector props = new Vector();
    public Vector skills = new Vector();
    /**
     * addMoney keeps this within 0..Integer.MAX_VALUE; load assigns the raw stream value without
     * that clamp.
     */
    public int money = 0;
    public int index;
    /**
     * Filled only by load's optional tail: itemIds when its count is positive, then itemCounts and
     * itemNames as equal-length int/UTF pairs only when a second positive count follows; otherwise
     * left null.
     */
    public int[] itemIds;
    public int[] itemCounts;
    public String[] itemNames;

    public ItemInventory() {
        this.equipments = new Vector();
        this.props = new Vector();
        this.skills = new Vector();
        this.money = 0;
        this.index = -1;
    }

    /**
     * Field initializers run before load, so the lists exist when load calls addItem; a stream
     * error leaves a partly filled inventory instead of throwing.
     */
    public ItemInventory(DataInputStream input) {
        load(input);
    }

    /**
     * Reads money, then an equipment count with per entry an Equipment record, quantity, bound
     * flag and time-limit id; then props (Card record, quantity, time-limit id) and skills (Skill
     * record, same two ints); then the optional tail. Records go through addItem, so repeated ids
     * merge and a second load adds onto current contents rather than replacing them.
     */
    public final void load(DataInputStream input) {
        try {
            int initialMoney = input.readInt();
            String debugStr = new StringBuffer().append("初始化money:").append(initialMoney).toString();
            int amount = initialMoney;
            ItemInventory self = this;
            this.money = amount;

            // 装备列表
            int equipCount = input.readInt();
            debugStr = new StringBuffer().append("初始化init:").append(equipCount).toString();
            for (int i = 0; i < equipCount; i++) {
                Sprite2 item = new Equipment(input);
                int count = input.readInt();
                // Only the exact value 1 marks a stack bound; props and skills carry no such field
                // and are added unbound.
                boolean enabled = input.readInt() == 1;
                int reqStrength = input.readInt();
                this.addItem(item, count, enabled, reqStrength);
                String equipStr = new StringBuffer().append("Equipment = ").append(item.name).append(reqStrength).toString();
            }

            // 道具列表
            int propCount = input.readInt();
            debugStr = new StringBuffer().append("初始化1init:").append(propCount).toString();
            for (int j = 0; j < propCount; j++) {
                Sprite2 horse = new Card(input);
                int count2 = input.readInt();
                int reqStrength2 = input.readInt();
                this.addItem(horse, count2, false, reqStrength2);
                String propStr = new StringBuffer().append("Prop = ").append(horse.name).toString();
            }

            // 技能书列表
            int skillCount = input.readInt();
            debugStr = new StringBuffer().append("初始化2init:").append(skillCount).toString();
            debugStr = new StringBuffer().append("初始化2init:").append(input.available()).toString();
            for (int k = 0; k < skillCount; k++) {
                Sprite2 book = new Skill(input);
                int count3 = input.readInt();
                int reqStrength3 = input.readInt();
                this.addItem(book, count3, false, reqStrength3);
            }

            // 可选：itemIds / itemCounts / itemNames
            debugStr = new StringBuffer().append("初始化2技能:").append(input.available()).toString();
            int count;
            // A count of 0 or less skips the whole tail, including the count/name pairs.
            if ((count = input.readInt()) > 0) {
                this.itemIds = new int[count];
                for (int j = 0; j < count; j++) {
                    this.itemIds[j] = input.readInt();
                }
                int samCount = input.readInt();
                if (samCount > 0) {
                    this.itemCounts = new int[samCount];
                    this.itemNames = new String[samCount];
                    for (int j = 0; j < samCount; j++) {
                        this.itemCounts[j] = input.readInt();
                        this.itemNames[j] = input.readUTF();
                    }
                }
            }
        } catch (Exception e10) {
            // 忽略所有异常
        }
    }

    /**
     * Sets rather than adds, matching only the item's stack with time-limit id 0, searched from
     * the end. Positive quantity overwrites that stack's quantity when it is above 0 (3 becomes 10
     * for quantity 10), leaves one at 0 or below untouched, and appends a new unbound stack with
     * time-limit 0 when none exists; zero removes the stack; negative throws
     * IllegalArgumentException.
     */
    public final void setCount(Sprite2 item, int quantity, boolean bound, int timeLimitId) {
        if(item == null) {
            throw new NullPointerException();
        } else {
            Vector list = null;
            if(item instanceof Equipment) {
                list = this.equipments;
            } else if(item instanceof Card) {
                list = this.props;
            } else if(item instanceof Skill) {
                list = this.skills;
            }

            if(quantity > 0) {
                int pos = list.size();

                while(true) {
                    while(true) {
                        pos += -1;
                        if(pos < 0) {
                            list.addElement(new SlotState(item, quantity, false, 0));
                            return;
                        }

                        SlotState slot = (SlotState) list.elementAt(pos);
                        if(slot.getOwner().id != item.id || slot.count != 0) {
                            continue;
                        }

                        if(slot.index > 0) {
                            slot.index = quantity;
                        }

                        return;
                    }
                }
            } else if(quantity < 0) {
                throw new IllegalArgumentException();
            } else {
                int pos = list.size();

                while(true) {
                    SlotState slot;
                    do {
                        pos += -1;
                        if(pos < 0) {
                            return;
                        }

                        slot = (SlotState) list.elementAt(pos);
                    } while(slot.getOwner().id != item.id || slot.count != 0);

                    list.removeElementAt(pos);
                    return;
                }
            }
        }
    }

    public final void addItem(Sprite2 item, int quantity, boolean bound, int timeLimitId) {
        new StringBuffer().append("道具变化 id:").append(item.id).append(" 数量").append(quantity).append("绑定").append(bound)
                .append(",timelimitID = ").append(timeLimitId).toString();
        int pos;
        if (item == null) {
            throw new NullPointerException();
        } else {
            Vector list = null;
            if (item instanceof Equipment) {
                list = this.equipments;
            } else if (item instanceof Card) {
                list = this.props;
            } else if (item instanceof Skill) {
                list = this.skills;
            }

            // Positive delta: a stack (id 5, unbound, time-limit 0, quantity 3) plus
            // addItem(item5, 2, false, 0) becomes 5, while bound = true appends a separate bound
            // stack of 2. A matching stack at 0 or below is left as is.
            if (quantity > 0) {
                pos = list.size();
                SlotState slot;
                do {
                    pos += -1;
                    if (pos < 0) {
                        SlotState newSlot = new SlotState(item, quantity, bound, timeLimitId);
                        list.addElement(newSlot);
                        return;
                    }
                    slot = (SlotState) list.elementAt(pos);
                } while (slot.getOwner().id != item.id || slot.enabled != bound || slot.count != timeLimitId);
                if (slot.index > 0) {
                    slot.index += quantity;
                }
                return;
            } else if (quantity < 0) {
                pos = list.size();
                do {
                    pos += -1;
                    if (pos >= 0) {
                        SlotState slot = (SlotState) list.elementAt(pos);
                        if (slot.getOwner().id == item.id && slot.enabled == bound && slot.count == timeLimitId) {
                            if (slot.index <= 0) {
                                return;
                            }
                            if (slot.index + quantity > 0) {
                                slot.index += quantity;
                                return;
                            } else {
                                list.removeElementAt(pos);
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                } while (true);
            } else {
                int zeroPos = list.size();
                SlotState slot;
                do {
                    zeroPos += -1;
                    if (zeroPos < 0) {
                        SlotState newSlot = new SlotState(item, quantity, false, timeLimitId);
                        list.addElement(newSlot);
                        return;
                    }
                    slot = (SlotState) list.elementAt(zeroPos);
                } while (slot.getOwner().id != item.id || slot.count != timeLimitId);
                slot.index += quantity;
                return;
            }
        }
    }

    /**
     * A list holding only zero-quantity placeholders still makes this false.
     */
    public final boolean isEmpty() {
        boolean result = false;
        if (this.equipments.size() != 0 || this.props.size() != 0 || this.skills.size() != 0 || this.money != 0) {
            return result;
        } else {
            result = true;
            return result;
        }
    }

    /**
     * Returns the live field Vector, not a copy, so changes through it alter this inventory; a
     * category other than 0, 1 or 2 gives null, on which findByName and findById throw
     * NullPointerException.
     */
    public final Vector getCategory(int category) {
        Vector result = null;
        switch (category) {
            case 0:
                result = this.equipments;
                break;
            case 1:
                result = this.props;
                break;
            case 2:
                result = this.skills;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Scans from the end, so when several stacks share name and time-limit id, such as a bound and
     * an unbound one, the later slot wins; null when none matches. findById below does the same by
     * owner id.
     */
    public final SlotState findByName(String name, int category, int count) {
        Vector list = this.getCategory(category);
        int i = list.size();
        SlotState slot;
        do {
            i--;
            if (i < 0) {
                return null;
            }
            slot = (SlotState)list.elementAt(i);
            if (slot.getOwner().name.equals(name) && slot.count == count) {
                break;
            }
        } while (true);
        return slot;
    }

    public final SlotState findById(int id, int category, int count) {
        Vector list = this.getCategory(category);
        int i = list.size();
        SlotState slot;
        do {
            i--;
            if (i < 0) {
                return null;
            }
            slot = (SlotState)list.elementAt(i);
            if (slot.getOwner().id == id && slot.count == count) {
                break;
            }
        } while (true);
        return slot;
    }

    /**
     * Looks only at equipment and returns a new Vector of the same SlotState objects in list
     * order. A non-negative filterType keeps pieces whose getStat(5) equals it, widened so 7 also
     * accepts 8 and either 4 or 5 accepts both (filterItems(5) returns stat-4 and stat-5 pieces).
     * Negative values pick a fixed predicate below; any other negative value yields an empty
     * Vector.
     */
    public final Vector filterItems(int filterType) {
        Vector result = new Vector();
        Vector equips = this.getCategory(0);
        if (filterType >= 0) {
            for (int i = 0; i < equips.size(); i++) {
                Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                if (equipItem.getStat(5) != filterType && (filterType != 7 || equipItem.getStat(5) != 8)
                        && ((filterType != 4 && filterType != 5) || equipItem.getStat(5) != 4 && equipItem.getStat(5) != 5)) continue;
                result.addElement(equips.elementAt(i));
            }
        } else {
            switch (filterType) {
                case -14: {
                    for (int i = 0; i < equips.size(); i++) {
                        SlotState slot = (SlotState)equips.elementAt(i);
                        if (ShopScreen.isLocked(slot)) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
                // Keeps getStat(3) above 0 with getStat(2) above -2; -11 tightens this to
                // getStat(3) at least 3 and getStat(1) at least 15.
                case -12: {
                    for (int i = 0; i < equips.size(); i++) {
                        Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                        if (equipItem.getStat(3) <= 0 || equipItem.getStat(2) <= -2) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
                case -11: {
                    for (int i = 0; i < equips.size(); i++) {
                        Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                        if (equipItem.getStat(3) < 3 || equipItem.getStat(1) < 15 || equipItem.getStat(2) <= -2) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
                case -9: {
                    for (int i = 0; i < equips.size(); i++) {
                        Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                        if (equipItem.countSkills() <= 0) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
                // Keeps only getStat(2) equal to -2, the value -12 and -11 reject.
                case -8: {
                    for (int i = 0; i < equips.size(); i++) {
                        Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                        if (equipItem.getStat(2) != -2) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
                case -6: {
                    for (int i = 0; i < equips.size(); i++) {
                        Equipment equipItem = (Equipment)((SlotState)equips.elementAt(i)).getOwner();
                        if (equipItem.rarity != 1) continue;
                        result.addElement(equips.elementAt(i));
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Clamps both ways: money 2147483000 plus 1000 fails the test (0x7fffffff - 1000 = 2147482647
     * is below money) and becomes Integer.MAX_VALUE; money 50 with -80 gives -30, floored to 0.
     * Testing MAX_VALUE - amount avoids computing the overflowing sum.
     */
    public final void addMoney(int amount) {
        if (amount > 0 && 0x7fffffff - amount < this.money) {
            this.money = 0x7fffffff;
        } else {
            this.money += amount;
            if (this.money < 0) {
                this.money = 0;
            }
        }
    }

    // 返回与给定条目同一物品、同一限时编号的条目数量
    public final int getCount(SlotState slot) {
        // Scans from the front and ignores the bound flag, so with bound and unbound stacks of the
        // same item and time limit only the earlier one's quantity is returned; other owner types
        // give 0.
        Sprite2 owner = slot.getOwner();
        if (owner instanceof Equipment) {
            for (int i = 0; i < this.equipments.size(); i++) {
                SlotState slotj = (SlotState)this.equipments.elementAt(i);
                if (slotj.getOwner().id != owner.id || slot.count != slotj.count) continue;
                return slotj.index;
            }
        } else if (owner instanceof Card) {
            for (int i = 0; i < this.props.size(); i++) {
                SlotState slotj = (SlotState)this.props.elementAt(i);
                if (slotj.getOwner().id != owner.id || slot.count != slotj.count) continue;
                return slotj.index;
            }
        } else if (owner instanceof Skill) {
            for (int i = 0; i < this.skills.size(); i++) {
                SlotState slotj = (SlotState)this.skills.elementAt(i);
                if (slotj.getOwner().id != owner.id || slot.count != slotj.count) continue;
                return slotj.index;
            }
        }
        return 0;
    }

    /**
     * Adds money with addMoney's clamp, then replays each source stack through addItem with its
     * quantity, bound flag and time-limit id; the source is only read. A zero-quantity source slot
     * hits addItem's zero branch and may append a placeholder to target.
     */
    public static void addAll(ItemInventory target, ItemInventory source) {
        target.addMoney(source.money);
        Vector equips = source.equipments;
        Object ignored = null;
        int i = equips.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)equips.elementAt(i);
            target.addItem(slot.getOwner(), slot.index, slot.enabled, slot.count);
        } while (true);
        Vector props = source.props;
        i = props.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)props.elementAt(i);
            target.addItem(slot.getOwner(), slot.index, slot.enabled, slot.count);
        } while (true);
        Vector skills = source.skills;
        i = skills.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)skills.elementAt(i);
            target.addItem(slot.getOwner(), slot.index, slot.enabled, slot.count);
        } while (true);
    }

    /**
     * Negated quantities shrink target stacks and remove those reaching 0 or below; stacks target
     * lacks are skipped and money floors at 0.
     */
    public static void subtractAll(ItemInventory target, ItemInventory source) {
        target.addMoney(-source.money);
        Vector equips = source.equipments;
        Object ignored = null;
        int i = equips.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)equips.elementAt(i);
            target.addItem(slot.getOwner(), -slot.index, slot.enabled, slot.count);
        } while (true);
        Vector props = source.props;
        i = props.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)props.elementAt(i);
            target.addItem(slot.getOwner(), -slot.index, slot.enabled, slot.count);
        } while (true);
        Vector skills = source.skills;
        i = skills.size();
        do {
            i--;
            if (i < 0) break;
            SlotState slot = (SlotState)skills.elementAt(i);
            target.addItem(slot.getOwner(), -slot.index, slot.enabled, slot.count);
        } while (true);
    }

    /**
     * Counts slots, not units: a single stack of quantity 99 counts as 1.
     */
    public final int getEntryCount() {
        return this.equipments.size() + this.props.size() + this.skills.size();
    }
}
