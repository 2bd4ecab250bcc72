/*
 * Handles the confirm and cancel actions of a ShopScreen input form. confirm reads two numeric
 * fields and accepts each when it is empty or non-negative; when both are filled, the first must
 * not exceed the second. Empty fields are passed on as -1. On success it copies the form's choices
 * into the ShopScreen, resets paging and offsets, refreshes the menus and closes the form; on
 * failure it shows a message and keeps the form open. cancel resets the mode and dialogs and
 * empties the form.
 */
package unnamed;

import javax.microedition.lcdui.Form;

final class LevelFormListener implements FormListener
{
    private final ShopScreen levelForm;
    
    LevelFormListener(final ShopScreen levelForm) {
        this.levelForm = levelForm;
    }
    
    public final void confirm() {
        ShopScreen.setInputText(this.levelForm, ShopScreen.getMenuOrder(this.levelForm)[ShopScreen.getChoices(this.levelForm).getSelectedIndex()]);
        ShopScreen.setInputText(this.levelForm, ShopScreen.getNameInput(this.levelForm).getString());
        final String lowText = ShopScreen.getCountInput(this.levelForm).getString();
        final String highText = ShopScreen.getNoteInput(this.levelForm).getString();
        // For example, "10" and "5" fail the order check, while "" and "30" pass and give -1 and
        // 30.
        if ((lowText.equals("") || Integer.parseInt(lowText) >= 0) && (highText.equals("") || Integer.parseInt(highText) >= 0)) {
            if (lowText.equals("") || highText.equals("") || Integer.parseInt(lowText) <= Integer.parseInt(highText)) {
                if (lowText.equals("")) {
                    ShopScreen.getChoiceIndex(this.levelForm, -1);
                }
                else {
                    ShopScreen.getChoiceIndex(this.levelForm, Integer.parseInt(lowText));
                }
                if (highText.equals("")) {
                    ShopScreen.setSelectedPage(this.levelForm, -1);
                }
                else {
                    ShopScreen.setSelectedPage(this.levelForm, Integer.parseInt(highText));
                }
                ShopScreen.setScrollOffset(this.levelForm, ShopScreen.getChoices(this.levelForm).getSelectedIndex());
                // The scroll step is looked up from getScrollSteps by the partner choice's
                // selected index.
                ShopScreen.setScrollStep(this.levelForm, ShopScreen.getScrollSteps(this.levelForm)[ShopScreen.getPartnerChoice(this.levelForm).getSelectedIndex()]);
                // Errors while resetting or refreshing are ignored, so the form is still closed
                // below.
                try {
                    ShopScreen.resetPageStep(this.levelForm, 1);
                    ShopScreen.resetOffsetX(this.levelForm, 0);
                    ShopScreen.resetOffsetY(this.levelForm, 0);
                    ShopScreen.refreshMenus(this.levelForm);
                }
                catch (Exception ex) {}
                // The host is marked confirmed, deactivated and emptied, and its reference is
                // cleared before the selection is reset.
                ShopScreen.setConfirmed(this.levelForm, true);
                ShopScreen.getPreviousHost(this.levelForm).setActive(false);
                ((Form)ShopScreen.getPreviousHost(this.levelForm)).deleteAll();
                ShopScreen.clearPreviousHost(this.levelForm, null);
                ShopScreen.resetSelection(this.levelForm);
                return;
            }
        }
        ShopScreen.getHost(this.levelForm).showMessage("等级输入错误,请重新输入");
    }
    
    public final void cancel() {
        try {
            // Errors here are ignored, so the form is cleared anyway.
            this.levelForm.setMode(-1);
            ShopScreen.resetDialogs(this.levelForm);
        }
        catch (Exception ex) {}
        ((Form)ShopScreen.getPreviousHost(this.levelForm)).deleteAll();
        ShopScreen.clearPreviousHost(this.levelForm, null);
    }
}
