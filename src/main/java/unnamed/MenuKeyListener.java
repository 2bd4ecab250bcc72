/*
 * Key handler for a hero's item list. The three parallel arrays are indexed by the choice menu's
 * current selection. On keys 256, 8192 or 8388608, the owner's kind, name, roundVar entry and slot
 * count for that entry are sent through sendItemAction. The arrays must be at least as long as the
 * menu's options.
 */
package unnamed;

final class MenuKeyListener
implements ListListener {
    private final SlotState[] slots;
    private final String[] names;
    private final int[] roundVar;
    private final HeroView menu;

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 256: 
            case 8192: 
            case 8388608: {
                this.menu.sendItemAction(this.slots[HeroView.getChoiceMenu(this.menu).selected].getOwner().getKind(), this.names[HeroView.getChoiceMenu(this.menu).selected], this.roundVar[HeroView.getChoiceMenu(this.menu).selected], false, this.slots[HeroView.getChoiceMenu(this.menu).selected].count);
            }
        }
    }

    MenuKeyListener(HeroView menu, SlotState[] slots, String[] names, int[] roundVar) {
        this.menu = menu;
        this.slots = slots;
        this.names = names;
        this.roundVar = roundVar;
    }
}
