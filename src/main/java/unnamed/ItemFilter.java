package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.MainCanvas;

/**
 * Consignment list screen. One cursor runs over a shared list: sale slots first, then extra goods.
 * Menu actions on the entry under the cursor are sent to the server as packets with this object as
 * listener.
 */
public final class ItemFilter implements Command3, Scene {
    private MainCanvas manager = MainMIDlet.canvas;
    public static Npc player;
    /**
     * One row per list entry. Column 0 is the id sent in requests and column 1 the reference kept
     * after a request. Column 2 is the unit price and column 3 the currency: 0 uses icon 23 and
     * the player's gold, 1 uses icon 20 and the count of the 金条 item.
     */
    private static int[][] levelTable;
    /**
     * List indices below selectedIndex come from slots. Indices from selectedIndex up come from
     * extraGoods at index minus selectedIndex.
     */
    private static SlotState[] slots;
    private static Horse[] extraGoods;
    private int selectedIndex;
    private int extraCount;
    private int pageCount = 1;
    private int rowCount = 0;
    private String[] replaceOptions = {"替换", "取消"};
    private final static String[] soulOptions = {"魂魄换装"};
    private final static String[] consignmentOptions = {"寄售商品", "寄售列表", "我的寄售"};
    private final static String[] reviveOptions = {"恢复", "设置回城点"};
    private final static String[][] guildOptions = {{"创建帮派"}, {"查询道具购买详情", "查看帮派信息"}};
    public static LoginForm mainCanvas;
    public static TextField inputField;
    public ScrollList menu;
    private String[] stringArray;
    private int optionIndex;
    private ScrollList subMenu;
    private final String[] professionNames = {"狂战士", "武士", "神射手", "道士"};
    private int professionIndex;
    private int filterField;
    private int filterOption;
    private String searchName;
    private int searchType;
    private int searchSubType;
    private int searchMinLevel;
    private int searchMaxLevel;
    private int currentPage = 1;
    private SlotState[] pickedSlots = null;
    private ScrollList actionMenu;
    private Hashtable horseMap;
    private int[][] chineseCharPixelCount = null;
    private Horse newHorse = null;
    private final int[] itemTypes = {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, firstSpecialType, secondSpecialType,
            thirdSpecialType, fourthSpecialType, 11, 12, 13};
    private int scrollIndex = 0;
    private final int[] filterValues = { -1, 0, 1, 2, 3, 4};
    private PixelImage buyBtn;
    private int currentDisplay;
    private int firstDisplay;
    private GuildScreen detailView;
    private int selectedItemRef;
    private String saleItemName;
    private int saleItemCount;
    private int salePrice;
    private long saleStartTime;
    private long saleEndTime;
    private String selectedSeller;
    private String statusMessage = null;
    private int listMode;
    private ScrollList optionMenu;
    private int slotNum = 3;
    private SlotState[] storedSlots;
    private int rowIndex;
    private int columnIndex;
    private GuildScreen detailSprites;
    private CharSprite petDetail = null;

    /**
     * Returns null unless id is one of the searched types.
     */
    private Equipment findItem(int id) {

        int h0 = -1;
        // the last two entries of the type list are not searched
        for (int i = 0; i < itemTypes.length - 2; i++) {

            if (id == itemTypes[i]) {
                h0 = itemTypes[i];
                break;
            }

        }

        if (h0 >= 0) {
            // h0 is reused here. After the type match it holds stat 5 of the item under the
            // cursor, and that value is the key looked up in the inventory.
            h0 = ((Equipment) slots[currentDisplay].getOwner()).getStat(5);
            Equipment d;
            if ((d = this.manager.player.getInventory().findItem(h0)) == null) {
                return null;
            }
            return d;
        }
        return null;
    }

    /**
     * Same actions as processPendingAction without its first choice, so index 0 here matches index
     * 1 there.
     */
    private void sendPendingRequest() throws IOException {
        switch (actionMenu.selected) {
        case 0:
            sendUseRequest();
            actionMenu = null;
            return;
        case 1:
            DataBuffer dos = new DataBuffer();
            dos.output.writeUTF(player.name);
            dos.output.writeInt(levelTable[currentDisplay][0]);
            Command2 pkt18 = new Command2((byte) 16, (byte) 5, this.manager.player.level, 0, dos);
            pkt18.listener = this;
            ((GameFrameCanvas) this.manager).wapConnection.send(pkt18);
            selectedItemRef = levelTable[currentDisplay][1];
            // actionMenu stays set in this branch, unlike the others.
            break;
        default:
            break;
        }
    }

    private void processPendingAction() throws IOException {
        switch (actionMenu.selected) {
        case 0:
            sendSelectedItemRequest();
            actionMenu = null;
            return;
        case 1:
            sendUseRequest();
            actionMenu = null;
            return;
        case 2:
            DataBuffer dos = new DataBuffer();
            dos.output.writeUTF(player.name);
            dos.output.writeInt(levelTable[currentDisplay][0]);
            Command2 pkt18 = new Command2((byte) 16, (byte) 5, this.manager.player.level, 0, dos);
            pkt18.listener = this;
            ((GameFrameCanvas) this.manager).wapConnection.send(pkt18);
            selectedItemRef = levelTable[currentDisplay][1];
            break;
        default:
            break;
        }
    }

    private void drawItemList(Graphics g) {
        g.setColor(14397508);
        g.drawString("道具名称", 9, 180 - MainMIDlet.rowHeight, 20);
        g.drawString("物品单价", 120 + MainMIDlet.charWidth, 180 - MainMIDlet.rowHeight, 20);

        if (buyBtn != null) {
            // The highlight follows the cursor row relative to the top of the 5-row window.
            this.buyBtn.drawAligned(g, 7, 177 + (currentDisplay - firstDisplay) * MainMIDlet.rowHeight + 2, 20);
        }

        if (slots == null) {
            return;
        }

        g.setColor(16774102);
        for (int i = 0; i < 5; i++) {
            // Rows past the last entry are left blank.
            if (i + firstDisplay >= selectedIndex + extraCount) {
                continue;
            }

            int currencyIcon;

            if (levelTable[i + firstDisplay][3] == 0) {
                currencyIcon = 23;
            } else {
                currencyIcon = 20;
            }

            if (i + firstDisplay < selectedIndex) {
                Npc.drawNameLabel(g, null, slots[i + firstDisplay].getOwner().name, 9, i * MainMIDlet.rowHeight + 177 + 3, 20);
                // Anchor 24 is TOP|RIGHT, so the count ends at x 116. Anchor 20 is TOP|LEFT.
                g.drawString("X" + slots[i + firstDisplay].index, 116, i * MainMIDlet.rowHeight + 177 + 3, 24);
                MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, 177 + MainMIDlet.rowHeight * i + 3, ResManager.faceImages[currencyIcon], levelTable[i + firstDisplay][2], 0);
            } else {
                Npc.drawNameLabel(g, null, extraGoods[i + firstDisplay - selectedIndex].name, 9, i * MainMIDlet.rowHeight + 177 + 3, 20);
                MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, 177 + MainMIDlet.rowHeight * i + 3, ResManager.faceImages[currencyIcon], levelTable[i + firstDisplay][2], 0);
            }
        }

        // Slot entries show the item card. Extra goods that are not new show the pet sprite and
        // info panel instead.
        if (currentDisplay < selectedIndex) {
            if (slots[currentDisplay].getOwner().getInfoText() != null) {
                slots[currentDisplay].getOwner().drawCard(g, 134, 37, 92, 116);
                slots[currentDisplay].getOwner().drawAt(g, 63, 105);
            }
        } else if (extraCount > 0 && !extraGoods[currentDisplay - selectedIndex].isNew) {
            if (detailSprites != null) {
                if (detailSprites.infoPanel != null) {
                    detailSprites.infoPanel.paint(g);
                    GameFrameCanvas.updatePanel(detailSprites.infoPanel);
                }
            }
            if (petDetail != null) {
                petDetail.tick(false);
                if ((extraGoods[currentDisplay - selectedIndex]).type == 0) {
                    petDetail.state = 0;
                } else {
                    petDetail.state = 1;
                }
                petDetail.render(g, 63, 105);
            }
        }

        // Currency values other than 0 and 1 draw icon 0 with an amount of 0.
        int amount = 0;
        int currencyIcon = 0;
        if (levelTable[currentDisplay][3] == 0) {
            amount = manager.player.state.equipment.gold;
            currencyIcon = 23;
        } else if (levelTable[currentDisplay][3] == 1) {
            SlotState goldBars = manager.player.state.equipment.findByName("金条", 1, 0);
            if (goldBars != null) {
                amount = goldBars.index;
            } else {
                amount = 0;
            }
            currencyIcon = 20;
        }

        GameFrameCanvas.drawProgressCount(g, 120, 320 - MainMIDlet.rowHeight, currentPage, pageCount);
        MainCanvas.drawImageCountWithBar(g, 120 + MainMIDlet.charWidth, MainCanvas.layoutC + (MainCanvas.layoutB >> 1) - 5, ResManager.faceImages[currencyIcon], amount, 0);
    }

    private void moveCursor(int key) {
        int cnt = 0;
        if (slots != null) {
            cnt = slots.length + 0;
        }

        if (extraGoods != null) {
            cnt += extraGoods.length;
        }

        switch (key) {
        case MainCanvas.UP_PRESSED:
            // Moving up from row 0 gives -1, which the check below treats as leaving the page.
            currentDisplay -= currentDisplay >= 0 ? 1 : 0;

            if (currentDisplay < 0) {
                currentDisplay = 0;
                firstDisplay = 0;
                if (currentPage > 1) {
                    currentPage--;
                    rowCount = 1;
                    currentDisplay = rowCount - 1;
                    // With rowCount 1 this gives 5, and the next step pulls it back to 0, so the
                    // previous page opens at its first row.
                    firstDisplay = rowCount % 5 == 0 ? rowCount / 5 * 5 : (rowCount / 5 + 1) * 5;
                    if (currentDisplay - firstDisplay < 0) {
                        firstDisplay -= 5;
                    }

                    if (currentDisplay - (5 + firstDisplay) >= 0 && rowCount - firstDisplay - 5 > 0) {
                        firstDisplay += 5;
                    }

                    // A failed request is dropped, but currentPage has already changed by then.
                    try {
                        requestListPage();
                    } catch (Exception ex) {
                        ;
                    }

                    // Returns before the window and detail updates, since the page is about to be
                    // replaced.
                    return;
                }
            }

            if (currentDisplay - firstDisplay < 0) {
                firstDisplay -= 5;
            }

            // Landing on an extra good rebuilds its sprite and info panel. A new entry clears
            // them.
            if (currentDisplay >= selectedIndex) {
                if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                    this.petDetail = GuildScreen.createPetSprite(extraGoods[currentDisplay - selectedIndex]);
                    detailSprites.infoPanel = extraGoods[currentDisplay - selectedIndex].buildInfoPanel(136, 37, 91, 115);
                    return;
                }

                this.petDetail = null;
                if (detailSprites != null) {
                    if (detailSprites.infoPanel != null) {
                        detailSprites.infoPanel = null;
                        return;
                    }
                }
            }
            break;
        case MainCanvas.DOWN_PRESSED:
            // The cursor may reach cnt for one step so the clamp below can detect running off the
            // end.
            if (cnt - currentDisplay > 0) {
                currentDisplay++;
            }

            if (currentDisplay > cnt - 1) {
                currentDisplay = cnt - 1;
                // Starts the window at the last multiple of 5 that holds the cursor. For cnt 7
                // this gives 10, then 5, so rows 5 and 6 show.
                firstDisplay = cnt % 5 == 0 ? cnt / 5 * 5 : (cnt / 5 + 1) * 5;
                if (currentDisplay - firstDisplay < 0) {
                    firstDisplay -= 5;
                }

                // On the last page the cursor stays on the last row. Otherwise the next page opens
                // at row 0.
                if (currentPage < pageCount) {
                    currentPage++;
                    currentDisplay = 0;
                    firstDisplay = 0;

                    try {
                        requestListPage();
                    } catch (Exception ex) {
                        ;
                    }
                }
            }

            if (currentDisplay - (5 + firstDisplay) >= 0 && cnt - firstDisplay - 5 > 0) {
                firstDisplay += 5;
            }

            if (currentDisplay >= selectedIndex) {
                if (!(extraGoods[currentDisplay - selectedIndex]).isNew) {
                    this.petDetail = GuildScreen.createPetSprite(extraGoods[currentDisplay - selectedIndex]);
                    detailSprites.infoPanel = extraGoods[currentDisplay - selectedIndex].buildInfoPanel(136, 37, 91, 115);
                    return;
                }

                this.petDetail = null;
                if (detailSprites != null) {
                    if (detailSprites.infoPanel != null) {
                        detailSprites.infoPanel = null;
                    }
                }
            }
            break;
        default:
            break;
        }

    }

    private void sendSelectedItemRequest() throws IOException {
        if (currentDisplay < selectedIndex) {
            Sprite2 unit = slots[currentDisplay].getOwner();
            DataBuffer dos = new DataBuffer();
            dos.output.writeInt(unit.id);
            dos.output.writeInt(slots[currentDisplay].count);

            Command2 pkt = null;
            // The owner's class picks the packet codes.
            if (unit instanceof Equipment) {
                pkt = new Command2((byte) 4, (byte) 5, this.manager.player.level, 0, dos);
            } else if (unit instanceof Card) {
                pkt = new Command2((byte) 5, (byte) 4, this.manager.player.level, 0, dos);
            } else if (unit instanceof Skill) {
                pkt = new Command2((byte) 6, (byte) 5, this.manager.player.level, 0, dos);
            }

            pkt.listener = this;
            ((GameFrameCanvas) this.manager).wapConnection.send(pkt);
        } else {
            // Extra goods are requested by horse id with their own packet.
            Horse hd = extraGoods[currentDisplay - selectedIndex];
            DataBuffer dos = new DataBuffer();
            dos.output.writeInt(hd.horseId);

            Command2 pkt09 = new Command2((byte) 28, (byte) 9, this.manager.player.level, 0, dos);
            pkt09.listener = this;
            ((GameFrameCanvas) this.manager).wapConnection.send(pkt09);
        }
    }

    private void sendUseRequest() throws IOException {
        DataBuffer dos = new DataBuffer();
        dos.output.writeUTF(player.name);
        dos.output.writeInt(levelTable[currentDisplay][0]);

        Command2 pkt17 = new Command2((byte) 16, (byte) 6, this.manager.player.level, 0, dos);
        pkt17.listener = this;
        ((GameFrameCanvas) this.manager).wapConnection.send(pkt17);
    }

    private void drawSubItem(Graphics g) {
        int height = g.getFont().getHeight();
        int currencyIcon = 0;

        if (levelTable[currentDisplay][3] == 0) {
            currencyIcon = 23;
        } else if (levelTable[currentDisplay][3] == 1) {
            currencyIcon = 20;
        }

        GameFrameCanvas.drawImagePanel(g, 0, 50, 240, height * 9 + 20, ResManager.uiImages[4], "11");

        g.setColor(8125951);
        // >> binds looser than -, so the whole difference is halved. With height 16 the name line
        // sits at y 84 and each later line is one height lower.
        g.drawString(saleItemName + " x " + saleItemCount, 120, (320 - height * 7 >> 1) - 20, 17);
        g.drawString("寄售时间 :", 27, (320 - height * 7 >> 1) + height * 2 - 20, 20);
        g.drawString("结束时间 :", 27, (320 - height * 7 >> 1) + height * 4 - 20, 20);
        g.drawString("寄售人 :  ", 27, (320 - height * 7 >> 1) + height * 6 - 20, 20);
        MainCanvas.drawImageCountWithBar(g, 60, (320 - height * 7 >> 1) + height - 20, ResManager.faceImages[currencyIcon], salePrice, 0);
        g.setColor(16776854);
        g.drawString(MainMIDlet.formatTime(saleStartTime, 1), 120, (320 - height * 7 >> 1) + height * 3 - 20, 17);
        g.drawString(MainMIDlet.formatTime(saleEndTime, 1), 120, (320 - height * 7 >> 1) + height * 5 - 20, 17);
        // Placed four character widths right of the label start so the name follows the label.
        g.drawString(selectedSeller, 27 + 4 * MainMIDlet.charWidth, (320 - height * 7 >> 1) + height * 6 - 20, 20);
    }

    private void clearSaleInfo() {
        saleItemName = null;
        selectedSeller = null;
    }

    private void resetAndRequestList() {
        // The cursor resets before the request so the new list opens at its first row.
        currentDisplay = 0;
        firstDisplay = 0;

        DataBuffer dos = new DataBuffer();
        // This request carries an empty body.
        Command2 pkt17 = new Command2((byte) 16, (byte) 4, this.manager.player.level, 0, dos);
        pkt17.listener = this;
        ((GameFrameCanvas) this.manager).wapConnection.send(pkt17);
    }

    private void requestListPage() throws IOException {
        DataBuffer dos = new DataBuffer();

        // The server reads these fields in this order.
        dos.output.writeUTF(player.name);
        dos.output.writeInt(searchType);
        dos.output.writeInt(searchSubType);
        dos.output.writeInt(searchMinLevel);
        dos.output.writeInt(searchMaxLevel);
        dos.output.writeUTF(searchName);
        // Page size, matching the five rows drawn per window.
        dos.output.writeInt(5);
        dos.output.writeInt(currentPage);
        Command2 pkt16 = new Command2((byte) 16, (byte) 2, this.manager.player.level, 0, dos);
        pkt16.listener = this;
        ((GameFrameCanvas) this.manager).wapConnection.send(pkt16);
    }

    private boolean hasPendingEntries() {
        // A pending horse counts as unfinished while row 4, column 1 of the table is 0.
        if (newHorse != null && chineseCharPixelCount[4][1] == 0) {
            return true;
        }

        Enumeration entries = horseMap.elements();

        // Counts down from size so exactly size values are read. Every value must be an Integer.
        for (int remaining = horseMap.size(); --remaining >= 0;) {
            if (((Integer) entries.nextElement()).intValue() == 0) {
                return true;
            }
        }

        return false;
    }

    private boolean isSelectionEmpty() {
        // A pending horse counts as a selection, so pickedSlots is only read when newHorse is
        // null.
        if (newHorse != null) {
            return false;
        } else {
            for (int i = 0; i < pickedSlots.length; i++) {
                if (pickedSlots[i] != null) {
                    return false;
                }
            }

            return true;
        }
    }
}
