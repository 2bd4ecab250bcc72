package unnamed;

import game.MainMIDlet;
import javax.microedition.lcdui.TextField;

public final class ShopScreen
implements Command3, Scene
 {

    private MainCanvas game = MainMIDlet.canvas;
    public static Npc player;
    private static int levelTable[][];
    private static SlotState slots[];
    private int selectedIndex;
    private int pageIndex;
    private int subIndex = 0;

    /**
     * Label strings used by shop options (buy/sell/buy back).
     */
    private static final String buyLabels[] = {
        "\u4e70", "\u5356", "\u8d2d\u56de"
    };

    /**
     * Help labels for guild-related tasks.
     */
    private static final String helpLabels[][] = {
        {"\u521b\u5efa\u5e2e\u6d3e"},
        {"\u67e5\u8be2\u9053\u5177\u8d2d\u4e70\u8be6\u60c5", "\u67e5\u770b\u5e2e\u6d3e\u4fe1\u606f"},
    };

    /**
     * Labels for the marriage options.
     */
    private static final String craftLabels[] = {
        "\u559c\u7ed3\u826f\u7f18", "\u7f18\u5c3d\u4eca\u751f", "\u7f18\u5206\u8be6\u89e3"
    };

    /**
     * When {@code true}, the UI is awaiting confirmation or extra input,
     * and regular key handling is overridden until state changes back.
     */
    private boolean awaitingConfirm;

    public static LoginForm session;
    public static TextField inputField;
    public ScrollList menu;
    private String entries[];
    private int levels[];
    private ScrollList subMenu;
    private SlotState slotItems[] = null;
    private int selected;
    private boolean confirmed = false;
    private PixelImage applyButton;
    private RichTextView textBox;

    /**
     * Currently active sub-screen; {@code -1} is the top-level menu
     * driven by {@link #menu}.
     */
    private int state;

    private ScrollList forgeMenu;

    private ScrollList stoneView;

    private ScrollList jewelView;

    private int forgeChoice = 0;
    /**
     * Starts at -1 and is set from fusionLevels before any packet that sends it can be built.
     */
    private int rareNone = -1;
    private int rareFlag = 0;
    /**
     * Parallel to slotItems: costArray[i] is the quantity sent for slotItems[i], and it is reset
     * to 0 whenever that slot is emptied.
     */
    private int costArray[];

    private RichTextView animation;

    /**
     * Shown by stoneView and matched by index to fusionLevels, so both arrays need the same
     * length.
     */
    private final String armorLabels[] = {
        "\u5934\u76d4", "\u80f8\u7532", "\u978b\u5b50", "\u76fe\u724c", "\u6b66\u5668", "\u62a4\u817f", "\u62ab\u98ce"
    };

    /**
     * Shown by jewelView and matched by index to levelRates, so both arrays need the same length.
     */
    private final String levelLabels[] = {
        "15\u7ea7", "30\u7ea7", "45\u7ea7", "60\u7ea7", "70\u7ea7", "80\u7ea7", "85\u7ea7", "90\u7ea7", "95\u7ea7"
    };

    /**
     * The values sent as rareFlag, one for each entry of levelLabels.
     */
    private final int levelRates[] = {
        15, 30, 45, 60, 70, 80, 85, 90, 95
    };

    /**
     * The values sent as rareNone, one for each entry of armorLabels.
     */
    private final int fusionLevels[] = {
        0, 2, 3, 6, 7, 9, 10
    };

    private PixelImage cursorIcon;
    private String selectedName = null;
    private ScrollList choiceMenu;
    private int slotCount = 3;
    private int countA;
    private int countB;


    /**
     * Dispatches a key by the current sub-screen state. It returns false only when the top-level
     * menu gets key 0x00004000, and true for every other path, including keys that no branch
     * handles. Any Throwable thrown inside, such as checked exceptions from the packet writes,
     * leaves through rethrow.
     */
    public final boolean onKey2(int keyCode)
    {
        try
        {
        switch (this.state)
        {
            default:
                break;

            // With no menu, keys in this state are ignored and still reported as handled.
            case -1:
                if (this.menu != null)
                {
                    switch (keyCode)
                    {
                    case 0x00000100:
                    case 0x00002000:
                    case 0x00800000:
                        // All three keys enter the sub-screen at the highlighted menu index.
                        enterState(this.menu.index);
                        break;

                    case 0x00004000:
                        return false;

                    default:
                        // Other keys scroll the menu.
                        this.menu.handleKey(keyCode);
                        break;
                    }
                }
                break;

            case 0: // '\0'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            Sprite2 owner;
                            // Confirming puts the highlighted bag item into the current slot.
                            // Equipment is taken for any slot. A Card is taken for slot 4, or for
                            // slots 1 to 3 only when its name matches enhanceCharmNames[selected -
                            // 1].
                            if ((owner = screen.game.player.getSelected().getOwner()) instanceof Equipment)
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else if (owner instanceof Card)
                            if (screen.selected == 4)
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else if ((screen.selected == 1 && owner.name.equals(GameDataTables.enhanceCharmNames[0])) || (screen.selected == 2 && owner.name.equals(GameDataTables.enhanceCharmNames[1])) || (screen.selected == 3 && owner.name.equals(GameDataTables.enhanceCharmNames[2])))
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else {
                                screen.game.showMessage("\u8bf7\u6309\u5bf9\u5e94\u9879\u8fdb\u884c\u9009\u62e9");
                                // On a mismatch awaitingConfirm stays true, so the player can pick
                                // again without reopening the list.
                                return true;
                            }
                            // Clearing the flag and hiding the input returns keys to slot
                            // navigation.
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        // While confirming, other keys go to both the numeric input and the item
                        // list, so typing and browsing work together.
                        default:
                            screen.game.handleInputKey(keyCode);
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                switch (keyCode)
                {
                case 0x00000002:
                case 0x00100000:
                    screen.selected--;
                    // Navigation wraps: up from slot 0 lands on the last slot, and down from the
                    // last slot lands on slot 0.
                    if (screen.selected < 0)
                    {
                        screen.selected = screen.slotItems.length - 1;
                    }
                    // The tip text follows the highlighted slot on every move.
                    screen.animation.setText(screen.refineTips[screen.selected]);
                    break;

                case 0x00000040:
                case 0x04000000:
                    screen.selected++;
                    if (screen.selected > screen.slotItems.length - 1)
                    {
                        screen.selected = 0;
                    }
                    screen.animation.setText(screen.refineTips[screen.selected]);
                    break;

                case 0x00000100:
                case 0x00800000:
                    // Without a role there is no bag to read, so the key is swallowed.
                    if (screen.game.player.getRole() == null)
                    {
                        return true;
                    }
                    // Select on a filled slot empties it, so the same key both fills and clears a
                    // slot.
                    if (screen.slotItems[screen.selected] != null)
                    {
                        screen.slotItems[screen.selected] = null;
                        screen.costArray[screen.selected] = 0;
                        return true;
                    }
                    // Slots fill in order. Slot 0 can always be chosen, slot 1 needs slot 0, and
                    // slots 2 to 4 need both slot 0 and slot 1.
                    if (screen.slotItems[0] == null && screen.selected != 0)
                    {
                        screen.game.showMessage("\u8bf7\u5148\u9009\u62e9\u226eCf60c27\u7cbe\u70bc\u88c5\u5907\u226fC\u3002");
                        return true;
                    }
                    if (screen.slotItems[1] == null && screen.selected != 1 && screen.selected != 0)
                    {
                        screen.game.showMessage("\u8bf7\u5148\u9009\u62e9\u226eCf60c27\u7cbe\u70bc\u77f3\u226fC\u3002");
                        return true;
                    }
                    // Slots 1 to 3 are filled straight from the bag and return before the confirm
                    // step. Only slots 0 and 4 open a list and fall through to set
                    // awaitingConfirm.
                    switch (screen.selected)
                    {
                    case 0:
                        if (screen.game.player.getRole().bag.items.size() > 0)
                        {
                            screen.game.player.openMenu(-3);
                        } else
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u226eCf60c27\u7cbe\u70bc\u7684\u88c5\u5907\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u226eC1fccd7\u953b\u9020\u226fC\u83b7\u5f97\u3002");
                            return true;
                        }
                        break;

                    case 1:
                        SlotState found1;
                        if ((found1 = screen.game.player.getRole().bag.findItem(GameDataTables.enhanceCharmNames[0], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found1;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u7cbe\u70bc\u77f3\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u51fb\u6740\u7279\u5b9a\u226eC1fccd7\u526f\u672c\u602a\u7269\u226fC\u83b7\u5f97\u3002");
                        }
                        return true;

                    case 2:
                        SlotState found2;
                        if ((found2 = screen.game.player.getRole().bag.findItem(GameDataTables.enhanceCharmNames[1], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found2;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u4fdd\u5e95\u7b26\u226fC\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u4fdd\u5e95\u7b26\u3002"))
                            .setAction(1, "addScrn(sBuy,\u70ed\u529b\u63a8\u8350)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        return true;

                    case 3:
                        SlotState found3;
                        if ((found3 = screen.game.player.getRole().bag.findItem(GameDataTables.enhanceCharmNames[2], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found3;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u5e78\u8fd0\u7b26\u226fC\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5e78\u8fd0\u7b26\u3002"))
                            .setAction(1, "addScrn(sBuy,\u70ed\u529b\u63a8\u8350)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        return true;

                    case 4:
                        // leftItems is checked only after openMenu(-17) has run. When the check
                        // finds it empty, the method returns before awaitingConfirm is set.
                        screen.game.player.openMenu(-17);
                        if (screen.game.player.leftItems.size() == 0)
                        {
                            screen.game.showMessage("\u60a8\u6ca1\u6709\u7528\u4e8e\u7cbe\u70bc\u7684\u226eCf60c27\u5fc5\u6210\u7b26\u226fC\uff0c\u53ef\u4ee5\u901a\u8fc7\u53c2\u52a0\u5404\u79cd\u226eC1fccd7\u7cbe\u5f69\u6d3b\u52a8\u226fC\u83b7\u5f97\u3002");
                            return true;
                        }
                        break;

                    default:
                        return true;
                    }
                    screen.awaitingConfirm = true;
                    return true;

                case 0x00002000:
                    DataBuffer db;
                    // Nothing is sent when buildEquipPacket returns null.
                    if ((db = screen.buildEquipPacket(0)) != null)
                    {
                        Message message = new Command2((byte)17, (byte)28, screen.game.player.level, 0, db);
                        // The reply is routed back to this screen as its listener.
                        message.listener = screen;
                        ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                    }
                    break;

                // Back returns to the top-level menu and drops the cursor icon.
                case 0x00004000:
                    screen.enterState(-1);
                    screen.cursorIcon = null;
                    break;

                default:
                    return true;
                }
                break;
            }

            case 1: // '\001'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            Sprite2 owner;
                            if ((owner = screen.game.player.getSelected().getOwner()) instanceof Equipment)
                            {
                                // The element count must be from 1 to 2 and no more than the stack
                                // size. For example, asking for 2 from a stack of 1 is refused
                                // with the stack-size message.
                                if (screen.game.inputValue == 0)
                                {
                                    screen.game.showMessage("\u8bf7\u60a8\u8f93\u5165\u8981\u5347\u7ea7\u7684\u5143\u7d20\u7684\u6570\u91cf");
                                    return true;
                                }
                                if (screen.game.inputValue > screen.game.player.getSelected().count)
                                {
                                    screen.game.showMessage("\u60a8\u5305\u88f9\u4e2d\u6570\u91cf\u4e0d\u591f");
                                    return true;
                                }
                                if (screen.game.inputValue > 2)
                                {
                                    screen.game.showMessage("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                                    return true;
                                }
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = screen.game.inputValue;
                            } else if (owner instanceof Card)
                            if ((screen.selected == 1 && owner.name.equals(GameDataTables.gemToolNames[2])) || (screen.selected == 2 && owner.name.equals(GameDataTables.gemToolNames[1])))
                            {
                                screen.slotItems[screen.selected] = screen.game.player.getSelected();
                                screen.costArray[screen.selected] = 1;
                            } else
                            {
                                screen.game.showMessage("\u8bf7\u6309\u5bf9\u5e94\u9879\u8fdb\u884c\u9009\u62e9");
                                return true;
                            }
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.game.setInputVisible(false);
                            break;

                        default:
                            screen.game.handleInputKey(keyCode);
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                switch (keyCode)
                {
                case 0x00000002:
                case 0x00100000:
                    screen.selected--;
                    if (screen.selected < 0)
                    {
                        screen.selected = screen.slotItems.length - 1;
                    }
                    screen.animation.setText(screen.elementTips[screen.selected]);
                    break;

                case 0x00000040:
                case 0x04000000:
                    screen.selected++;
                    if (screen.selected > screen.slotItems.length - 1)
                    {
                        screen.selected = 0;
                    }
                    screen.animation.setText(screen.elementTips[screen.selected]);
                    break;

                case 0x00000100:
                case 0x00800000:
                    if (screen.game.player.getRole() == null)
                    {
                        return true;
                    }
                    // Every select in this state needs at least one bag item of type -8, even when
                    // the select would only clear a filled slot.
                    if (screen.game.player.getRole().bag.getItemsOfType(-8).size() <= 0)
                    {
                        screen.game.showMessage("\u60a8\u6ca1\u6709\u226eCf60c27\u5347\u7ea7\u7684\u5143\u7d20\u226fC\uff0c\u53ef\u901a\u8fc7\u226eC1fccd7\u6253\u602a\u226fC\u83b7\u5f97\u6216\u226eC1fccd7\u5bc4\u552eNPC\u226fC\u5904\u8d2d\u4e70");
                        return true;
                    }
                    if (screen.slotItems[screen.selected] != null)
                    {
                        screen.slotItems[screen.selected] = null;
                        screen.costArray[screen.selected] = 0;
                        return true;
                    }
                    switch (screen.selected)
                    {
                    case 0: // '\0'
                        screen.game.player.openMenu(-8);
                        screen.game.startInput();
                        screen.game.setInputLabel("\u6570\u91cf");
                        // Only slot 0 uses the confirm step with a numeric quantity. Slots 1 and 2
                        // are filled at once and leave awaitingConfirm unchanged.
                        screen.awaitingConfirm = true;
                        break;

                    case 1: // '\001'
                        SlotState found1;
                        if ((found1 = screen.game.player.getRole().bag.findItem(GameDataTables.gemToolNames[2], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found1;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u5b89\u5168\u4fdd\u62a4", "\u4fdd\u62a4\u77f3\u53ef\u4ee5\u4fdd\u8bc1\u5143\u7d20\u5347\u7ea7\u5931\u8d25\u65f6\uff0c\u5143\u7d20\u4e0d\u4f1a\u635f\u574f\uff08\u4fdd\u62a4\u77f3\u6d88\u5931\uff09\uff0c\u60a8\u73b0\u5728\u6ca1\u6709\u4fdd\u62a4\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u4fdd\u62a4\u77f3"))
                            .setAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        break;

                    case 2: // '\002'
                        if (screen.slotItems[0] == null)
                        {
                            screen.game.showMessage("\u8bf7\u60a8\u5148\u9009\u62e9\u8981\u5347\u7ea7\u7684\u5143\u7d20");
                            return true;
                        }
                        // Slot 2 is refused once slot 0 holds 2 elements, which matches the rule
                        // at the send check that two elements need no slot 2.
                        if (screen.costArray[0] >= 2)
                        {
                            screen.game.showMessage("\u5df2\u67092\u4e2a\u5143\u7d20\u4e0d\u9700\u8981\u5347\u7ea7\u77f3!");
                            return true;
                        }
                        SlotState found2;
                        if ((found2 = screen.game.player.getRole().bag.findItem(GameDataTables.gemToolNames[1], 1, 0)) != null)
                        {
                            screen.slotItems[screen.selected] = found2;
                            screen.costArray[screen.selected] = 1;
                        } else
                        {
                            InfoCard infoCard;
                            (infoCard = new InfoCard("\u5143\u7d20\u5347\u7ea7", "\u4e00\u4e2a\u4f4e\u7ea7\u5143\u7d20\u52a0\u4e00\u4e2a\u5143\u7d20\u5347\u7ea7\u77f3\u53ef\u8fdb\u884c\u5143\u7d20\u5347\u7ea7\uff0c\u60a8\u6ca1\u6709\u5143\u7d20\u5347\u7ea7\u77f3\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5143\u7d20\u5347\u7ea7\u77f3"))
                            .setAction(1, "addScrn(sBuy,\u5929\u5de5\u5f00\u7269)");
                            infoCard.setBackAction(24, "!back");
                            MainCanvas.showAlert(infoCard);
                        }
                        break;
                    }
                    break;

                // Packet order: player name, the int 1, the element id and count, the element's
                // enabled flag, the number of filled slots after slot 0, then id and count pairs
                // for slot 1 and then slot 2, each only if filled.
                case 0x00002000:
                    DataBuffer db;
                    (db = new DataBuffer()).output.writeUTF(player.name);
                    db.output.writeInt(1);
                    if (screen.slotItems[0] != null)
                    {
                        db.output.writeInt(screen.slotItems[0].getOwner().id);
                        db.output.writeInt(screen.costArray[0]);
                    } else
                    {
                        screen.game.showMessage("\u8bf7\u9009\u62e9\u4f4e\u7ea7\u5143\u7d20\uff01");
                        return true;
                    }
                    db.output.writeInt(screen.slotItems[0].enabled ? 1 : 0);
                    int filledCount = 0;

                    // count the filled slots after the element slot
                    for (int slot = 1; slot < screen.slotItems.length; slot++)
                    {
                        if (screen.slotItems[slot] != null)
                        {
                            filledCount++;
                        }
                    }

                    db.output.writeInt(filledCount);
                    if (screen.slotItems[1] != null)
                    {
                        db.output.writeInt(screen.slotItems[1].getOwner().id);
                        db.output.writeInt(screen.costArray[1]);
                    }
                    if (screen.slotItems[2] != null)
                    {
                        db.output.writeInt(screen.slotItems[2].getOwner().id);
                        db.output.writeInt(screen.costArray[2]);
                    }
                    // This check runs after the packet is built but before it is sent, so a
                    // rejected combination sends nothing. With one element, slot 2 must be filled.
                    // For example, one element with only slot 1 filled is rejected, one element
                    // with slot 2 filled passes, and two elements pass with no stones.
                    if ((screen.costArray[0] == 1 && screen.slotItems[1] == null && screen.slotItems[2] == null) || (screen.costArray[0] == 1 && screen.costArray[1] == 1 && screen.slotItems[2] == null))
                    {
                        screen.game.showMessage("\u4e0d\u7b26\u5408\u953b\u9020\u89c4\u5219");
                        return true;
                    }
                    Message message = new Command2((byte)17, (byte)11, screen.game.player.level, 0, db);
                    message.listener = screen;
                    ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                    break;

                case 0x00004000:
                    screen.enterState(-1);
                    screen.cursorIcon = null;
                    break;

                default:
                    return true;
                }
                break;
            }

            case 2: // '\002'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00002000:
                            Sprite2 owner;
                            if ((owner = screen.game.player.getSelected().getOwner()) != null)
                            {
                                // Only equipment with stats[3] of at least 3 and stats[1] of at
                                // least 15 passes. On refusal awaitingConfirm stays true, so
                                // another item can be picked.
                                if (((Equipment)owner).stats[3] < 3 || ((Equipment)owner).stats[1] < 15)
                                {
                                    screen.game.showMessage("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3, \u53ea\u6709\u226eCf60c2715\u7ea7\u226fC\u4ee5\u4e0a\u7684\u226eCfc7e03\u6a59\u8272\u226fC\u548c\u226eC7e2ebb\u7d2b\u8272\u226fC\u88c5\u5907\u624d\u80fd\u5206\u89e3");
                                    break;
                                }
                                DataBuffer db;
                                (db = new DataBuffer()).output.writeInt(((Equipment)screen.game.player.getSelected().getOwner()).id);
                                db.output.writeInt(screen.game.player.getSelected().enabled ? 1 : 0);
                                db.output.writeInt(screen.game.player.getSelected().position);
                                Message message = new Command2((byte)17, (byte)21, screen.game.player.level, 0, db);
                                message.listener = screen;
                                ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                            }
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.enterState(-1);
                            // Back leaves the confirm step and returns to the top-level menu in
                            // one step.
                            break;

                        default:
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                }
            }
            // State 2 ignores all keys when not awaiting confirmation.
            break;

            case 3: // '\003'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                            if ((player.getSelected()) != null)
                            {
                                // selectedName is recorded before the request is sent.
                                screen.selectedName = ((Equipment)player.getSelected().getOwner()).name;
                                DataBuffer db;
                                (db = new DataBuffer()).output.writeInt(((Equipment)player.getSelected().getOwner()).id);
                                Message message = new Command2((byte)17, (byte)23, screen.game.player.level, 0, db);
                                message.listener = screen;
                                ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                            }
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            break;

                        default:
                            player.handleKey(keyCode);
                            break;
                    }
                    break;
                }
                // Three nested views: forgeMenu, then stoneView, then jewelView. The innermost one
                // that exists takes the key, so jewelView is tested first.
                if (screen.jewelView != null)
                {
                    // The view handles the key before its index is read, so a select key acts on
                    // the row that is highlighted after handleKey.
                    screen.jewelView.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            // jewelView shows levelLabels, so its index maps into levelRates at
                            // the same position. For example, index 2 sends 45.
                            screen.rareFlag = screen.levelRates[screen.jewelView.index];
                            DataBuffer db;
                            (db = new DataBuffer()).output.writeInt(screen.forgeChoice);
                            // Sent in the order forgeChoice, rareFlag, rareNone.
                            db.output.writeInt(screen.rareFlag);
                            db.output.writeInt(screen.rareNone);
                            Message message = new Command2((byte)17, (byte)22, screen.game.player.level, 0, db);
                            message.listener = screen;
                            ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                            break;

                        case 0x00004000:
                            // Back removes only the innermost view and returns to the one below
                            // it.
                            screen.jewelView = null;
                            break;
                    }
                } else if (screen.stoneView != null)
                {
                    screen.stoneView.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            // stoneView shows armorLabels, whose 7 entries line up with the 7
                            // fusionLevels. For example, index 3 gives rareNone 6.
                            screen.rareNone = screen.fusionLevels[screen.stoneView.index];
                            // jewelView is created only after rareNone has been set here, so its
                            // packet never carries the initial -1.
                            screen.jewelView = new ScrollList(screen.levelLabels);
                            break;

                        case 0x00004000:
                            screen.stoneView = null;
                            break;
                    }
                } else if (screen.forgeMenu != null)
                {
                    screen.forgeMenu.handleKey(keyCode);
                    switch (keyCode)
                    {
                        case 0x00000100:
                        case 0x00002000:
                        case 0x00800000:
                            screen.forgeChoice = screen.forgeMenu.index;
                            screen.stoneView = new ScrollList(screen.armorLabels);
                            break;

                        case 0x00004000:
                            // Back from the outermost view leaves the sub-screen for the top-level
                            // menu.
                            screen.enterState(-1);
                            screen.forgeMenu = null;
                            break;
                    }
                }
                break;
            }

            case 4: // '\004'
            {
                ShopScreen screen = this;
                if (this.awaitingConfirm)
                {
                    switch (keyCode)
                    {
                        case 0x00002000:
                            Sprite2 owner;
                            if ((owner = screen.game.player.getSelected().getOwner()) == null)
                            {
                                return true;
                            }
                            // Checks run in this order: no owner, stats[3] of 0 or less, bound
                            // item, then stats[2] equal to -2. The first failure shows its message
                            // and keeps the confirm step open.
                            if (((Equipment)owner).stats[3] <= 0)
                            {
                                screen.game.showMessage("\u8be5\u88c5\u5907\u4e0d\u80fd\u5206\u89e3\uff0c\u8bf7\u9009\u62e9\u9664\u226eCf60c27\u767d\u8272\u4ee5\u5916\u7684\u88c5\u5907\u226fC\u8fdb\u884c\u5206\u89e3");
                                return true;
                            }
                            if (isBound(screen.game.player.getSelected()))
                            {
                                screen.game.showMessage("\u8be5\u7269\u54c1\u4e0d\u80fd\u88ab\u7cbe\u7ec3");
                                return true;
                            }
                            if (((Equipment)owner).stats[2] == -2)
                            {
                                screen.game.showMessage("\u5b9d\u77f3\u4e0d\u80fd\u7cbe\u7ec3!");
                                return true;
                            }
                            DataBuffer db;
                            (db = new DataBuffer()).output.writeInt(owner.id);
                            db.output.writeInt(screen.game.player.getSelected().enabled ? 1 : 0);
                            db.output.writeInt(screen.game.player.getSelected().position);
                            Message message = new Command2((byte)17, (byte)25, screen.game.player.level, 0, db);
                            message.listener = screen;
                            ((GameFrameCanvas)screen.game).connection.send((Command2)message);
                            break;

                        case 0x00004000:
                            screen.awaitingConfirm = false;
                            screen.enterState(-1);
                            break;

                        default:
                            screen.game.player.handleKey(keyCode);
                            break;
                    }
                    // While confirming, every key is consumed here and never reaches the code
                    // after the state switch.
                    return true;
                }
            }
            break;
        }
        return true;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }
}
