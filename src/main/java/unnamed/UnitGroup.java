/*
 * Ordered party of units held in a Vector. The first member added is kept as head, and each later
 * member gets the previous one as leader. Lookups search by id or level. getCode identifies the
 * group by its first member's id, or 0 when the head is a BattleUnit. computeStat combines one
 * attribute across all members.
 */
package unnamed;

import java.util.Vector;

public final class UnitGroup {
    public Vector units = new Vector();
    public boolean dirty;
    public TimedOffer owner;
    private Npc head;

    public UnitGroup() {
    }

    public UnitGroup(Npc unit) {
        this.addUnit(unit);
    }

    /**
     * Builds a chain: adding A, B and C sets B.leader to A and C.leader to B, and leaves A's
     * leader untouched.
     */
    public final void addUnit(Npc character) {
        if (this.units.size() == 0) {
            this.head = character;
        } else {
            character.leader = (Npc)this.units.elementAt(this.units.size() - 1);
        }
        this.units.addElement(character);
    }

    public final Npc findById(int n) {
        int i = this.units.size();
        while (--i >= 0) {
            Npc character;
            if ((character = (Npc)this.units.elementAt(i)).id != n) continue;
            return character;
        }
        return null;
    }

    public final boolean containsUnit(Npc dorak) {
        return this.units.contains(dorak);
    }

    public final boolean isSingle() {
        if (this.units.size() == 1) {
            return true;
        }
        return false;
    }

    public final Npc first() {
        if (this.units.size() > 0) {
            return (Npc)this.units.elementAt(0);
        }
        return null;
    }

    /**
     * Only emptiness is checked; an index out of range throws from Vector.
     */
    public final Npc get(int n) {
        if (this.units.size() > 0) {
            return (Npc)this.units.elementAt(n);
        }
        return null;
    }

    public final Npc findByGroup(int n) {
        if (this.units.size() > 0) {
            for (int i = 0; i < this.units.size(); ++i) {
                if (this.get(i).getLevel() != n) continue;
                return (Npc)this.units.elementAt(i);
            }
        }
        return null;
    }

    public final int getCode() {
        if (this.head instanceof BattleUnit) {
            return 0;
        }
        Npc u = this.first();
        return u.id;
    }

    public final int[] getPosition() {
        Npc u = this.first();
        return new int[]{u.sprite.anchorX, u.sprite.anchorY};
    }

    public final void updateAll() {
        int n = this.units.size();
        while (--n >= 0) {
            Npc t;
            (t = (Npc)this.units.elementAt(n)).sprite.reset();
        }
    }

    /**
     * Mode 0 averages with integer division: 10, 15 and 20 give 15. On an empty group it throws
     * ArithmeticException. Mode 1 returns the minimum, seeded from the last member, which the
     * backward loop visits first. Mode 2 returns the maximum but starts from 0, so all-negative
     * values give 0. Other modes return 0.
     */
    public final int computeStat(int mode, int statId) {
        int i;
        int value = 0;
        int n = this.units.size();
        while (--n >= 0) {
            i = ((Npc)this.units.elementAt(n)).state.getAttribute(statId);
            switch (mode) {
                case 0: {
                    value += i;
                    break;
                }
                case 1: {
                    if (n == this.units.size() - 1) {
                        value = i;
                        break;
                    }
                    if (value <= i) break;
                    value = i;
                    break;
                }
                case 2: {
                    if (value >= i) break;
                    value = i;
                }
            }
        }
        if (mode == 0) {
            value /= this.units.size();
        }
        return value;
    }
}
