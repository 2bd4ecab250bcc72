package unnamed;

import game.MainMIDlet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

// This file is one section of the GuildScreen class. It covers the account, guide, effects,
// items and recharge screens, with their drawing and key handling.
// Members used here but declared in other sections:
//   void requestEntry(int, int)
//   void showEffectDetail(String[][])
//   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
public final class GuildScreen
  implements Command3, Scene
{
  private MainCanvas game = MainMIDlet.canvas;
  private static boolean active3 = true;
  private static String[][] guideTexts;
  private static String[][] effectNames;
  private String[][] currentMenuTexts = null;
  private static final String[] labels;
  private int clipX;
  private PixelImage friendCursor;
  private PixelImage detailPanel;
  private static LoginForm activeForm;
  private static final String[] tabNames;
  private static final int STATE_PAUSE;
  private static final int MAX_ROWS;
  private int defaultCount = 3;
  public ScrollList menu2;
  public SlotState currentPacket;
  public SlotState pendingPacket;
  public int selectedIndex;
  public static ScrollList sharedMenu;
  private final String[] buttonLabels;
  public int horseIndex;
  private static int amount;
  private ScrollList actionMenu;
  public SlotState currentItem;
  public RichTextView bodyText;
  private LoginForm addFriendDialog;
  private ScrollList confirmMenu2;
  private int helpIndex;
  TextField inputField3;
  private int guidePage;
  private String[] menuLabels;
  private String[] priceLabels;
  public int[] rowHeights;
  private RichTextView[] entries;
  public Vector[] itemLists;
  public int rowCount;
  private int rechargeScrollStart;
  public int detailIndex;
  private int firstVisible;
  private boolean inRechargeDetail;
  private LoginForm cardEntryDialog;
  private TextField cardNumberField;
  private TextField cardPasswordField;
  private TextField captchaField;
  private String captchaAnswer;
  private String[][] accountRows;
  private static final String[] accountLabels;
  private static final int[] accountColumns;
  private RichTextView guideEntry;
  private String[][] effectList;
  private int cursor2;
  private int effectScroll;
  private int pageRows;
  private PixelImage effectPanel;
  public static int screenWidth;
  public static int screenHeight;
  private static String[] sellableItemNames;
  private Npc openBuilding2;
  private ScrollList openLobbyItems;
  private static int entryWidth;
  private boolean loaded2;
  private InfoCard dialog3;
  private int cursorRow4;
  private int itemScroll;
  private RichTextView[] entryBlocks;
  private Hashtable entryTable;
  private int variant;
  private String[][] itemRows;
  private String indentPrefix;
  private String subIndentPrefix;
  private Image[] iconImages;
  
  private void openRechargeDialog()
  {
    // rowHeights[rowCount] chooses the price label for the current list. The amount comes from
    // element detailIndex * 3 + 1 of the list, the same element is read twice, and both copies
    // must agree with the label.
    cardEntryDialog = new LoginForm(priceLabels[rowHeights[rowCount]]);
    cardNumberField = new TextField("充值卡卡号", null, 30, 0);
    cardPasswordField = new TextField("充值卡密码", null, 30, 0);
    StringBuffer sb = new StringBuffer("天域温馨提示：您选择的是");
    sb.append(itemLists[rowCount].elementAt(detailIndex * 3 + 1));
    sb.append("元");
    sb.append(priceLabels[rowHeights[rowCount]]);
    sb.append("，请务必核对您的充值卡面额是否为");
    sb.append(itemLists[rowCount].elementAt(detailIndex * 3 + 1));
    sb.append("元，否则可能出现吞卡的情况，我们无法给您退还！");
    cardEntryDialog.append(sb.toString());
    cardEntryDialog.append(cardNumberField);
    cardEntryDialog.append(cardPasswordField);
    if (MainMIDlet.captchaEnabled())
    {
      // The expected 4-character code is kept in captchaAnswer. It is shown to the player as plain
      // text next to the input field.
      captchaAnswer = MainMIDlet.randomCode(4);
      cardEntryDialog.append("请输入4位验证码:" + captchaAnswer);
      captchaField = new TextField("", null, 10, 0);
      cardEntryDialog.append(captchaField);
    }
    cardEntryDialog.showScreen(true);
    cardEntryDialog.setListener(this);
  }
  
  
  public final void paintList(Graphics g)
  {
    GameFrameCanvas.drawFullBackground(g);
    if (inRechargeDetail)
    {
      int top = 30;
      g.clipRect(17, 27, 206, 300);
      int step = 3;
      // Detail lists store 3 elements per entry, or 4 when rowHeights[rowCount] is 8. The text
      // view is always the element at offset 2.
      if (rowHeights[rowCount] == 8) {
        step = 4;
      }
      for (int i = firstVisible; i < itemLists[rowCount].size() / step; i++)
      {
        RichTextView l = (RichTextView)itemLists[rowCount].elementAt(i * step + 2);
        if (i < firstVisible)
        {
          l.setOrigin(20, top - l.viewHeight);
        }
        else if (top > 290)
        {
          l.setOrigin(20, top);
          top += l.viewHeight;
        }
        else
        {
          GameFrameCanvas.drawBorderedBox(g, 17, top, 206, l.viewHeight, MainCanvas.colorPairs, 2950917);
          // The highlight is filled before the text is painted, so the text draws over it.
          if (i == detailIndex)
          {
            g.setColor(3158064);
            g.fillRect(20, top, 200, l.viewHeight);
          }
          l.setOrigin(20, top);
          l.paint(g);
          top += l.viewHeight;
        }
      }
      // Restores the full 240 x 320 clip so drawing after this list is not cut off.
      g.setClip(0, 0, 240, 320);
      
      return;
    }
    if (entries == null) {
      return;
    }
    int top = 30;
    g.clipRect(17, 27, 206, 266);
    for (int x = 0; x < entries.length; x++) {
      // The entries array may be only partly filled. The first null ends the list.
      if (entries[x] == null) {
        break;
      }
      if (x < rechargeScrollStart)
      {
        entries[x].setOrigin(20, top - entries[rowCount].viewHeight);
      }
      else if (top > 290)
      {
        entries[x].setOrigin(20, top);
        top += entries[x].viewHeight;
      }
      else
      {
        GameFrameCanvas.drawBorderedBox(g, 17, top, 206, entries[x].viewHeight, MainCanvas.colorPairs, 2950917);
        if (x == rowCount)
        {
          g.setColor(3158064);
          g.fillRect(20, top, 200, entries[x].viewHeight);
        }
        entries[x].setOrigin(20, top);
        entries[x].paint(g);
        top += entries[x].viewHeight;
      }
    }
    g.setClip(0, 0, 240, 320);
  }
  
  public final void requestInfo()
  {
    try
    {
      // Sends the stored account name, the password and the fixed value 6. If building or sending
      // fails, the exception is ignored and the screen keeps its current state.
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(MainCanvas.userAccount);
      buffer.output.writeUTF(MainCanvas.userPassword);
      buffer.output.writeInt(6);
      Command2 command = new Command2((byte) 100, (byte) 6, game.player.id, 0, buffer);
      command.listener = this;
      ((GameFrameCanvas) game).connection.send(command);
    }
    catch (Exception ignored) {}
  }
  
  public final void paintAccount(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    GameFrameCanvas.drawHeaderPanel(g, 120, 3, "帐单");
    g.setColor(16774102);
    if (accountRows == null) {
      return;
    }
    // The header line is drawn one line above y 80, and data row n is drawn at 80 + n *
    // lineHeight. No row may have more columns than accountColumns has entries.
    for (int row = 0; row < accountLabels.length; row++) {
      g.drawString(accountLabels[row], accountColumns[row], 80 - MainMIDlet.lineHeight, 17);
    }
    for (int row = 0; row < accountRows.length; row++) {
      for (int col = 0; col < accountRows[row].length; col++) {
        g.drawString(accountRows[row][col], accountColumns[col], 80 + row * MainMIDlet.lineHeight, 17);
      }
    }
  }
  
  public final boolean handleAccountKey(int key)
  {
    switch (key)
    {
    case 16384: 
      // Back clears the rows and returns false to leave the screen. Every other key keeps it open.
      accountRows = null;
      return false;
    }
    return true;
  }
  
  public final void requestGuide()
  {
    // The page is reset before the request, so the new guide opens at page 1.
    guidePage = 0;
    try
    {
      Command2 command = new Command2((byte) 100, (byte) 12, game.player.id, 0, new DataBuffer());
      command.listener = this;
      ((GameFrameCanvas) game).connection.send(command);
    }
    catch (Exception ignored) {}
  }
  
  public final void paintGuide(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    GameFrameCanvas.drawHeaderPanel(g, 120, 3, "商城指南");
    if (guideEntry != null)
    {
      guideEntry.paint(g);
      // The page count is totalHeight divided by viewHeight, rounded up. For example, 250 over 100
      // gives 2 plus 1 for the remainder, so 3 pages.
      GameFrameCanvas.drawProgressCount(g, 120, 300, guidePage + 1, guideEntry.totalHeight / guideEntry.viewHeight + (guideEntry.totalHeight % guideEntry.viewHeight > 0 ? 1 : 0));
    }
  }
  
  public final boolean handleGuideKey(int key)
  {
    switch (key)
    {
    case 4: 
      // Keys 4 and 32 read guideEntry without a null check, so a guide entry must be loaded before
      // these keys reach this handler. Only 16384 works without one.
      if (guideEntry.isAtTop() || guidePage <= 0) {
        break;
      }
      guidePage--;
      // Each step scrolls one line less than a full view, so the last line of the previous page
      // stays visible at the top.
      guideEntry.scrollBy(-(guideEntry.viewHeight - MainMIDlet.lineHeight));
      
      break;
    case 32: 
      if ((guideEntry.isAtBottom()) || (guidePage >= guideEntry.totalHeight / (guideEntry.viewHeight - MainMIDlet.lineHeight) + (guideEntry.totalHeight % guideEntry.viewHeight > 0 ? 1 : 0) - 1)) {
        break;
      }
      guidePage += 1;
      guideEntry.scrollBy(guideEntry.viewHeight - MainMIDlet.lineHeight);
      
      break;
    case 16384: 
      guideEntry = null;
      return false;
    }
    return true;
  }
  
  public final void openEffects()
  {
    Command2 command = new Command2((byte) 2, (byte) 19, game.player.id, 0, new DataBuffer());
    command.listener = this;
    ((GameFrameCanvas) game).connection.send(command);
    cursor2 = 0;
    effectScroll = 0;
    // The panel is created only when none exists. clearEffectPanel drops it, and the next open
    // creates it again.
    if (effectPanel == null) {
      effectPanel = PixelImage.createSolid(240, MainMIDlet.lineHeight, 1711276032);
    }
  }
  
  public final boolean handleEffectKey(int key)
  {
    // With no list loaded, every key, 16384 included, returns true, so the screen stays open.
    if (effectList != null) {
      switch (key)
      {
      case 2: 
      case 1048576: 
        if (cursor2 > 0)
        {
          cursor2 -= 1;
          // These checks keep effectScroll between 0 and length - pageRows, so the cursor row
          // stays inside the visible page.
          if (effectScroll >= cursor2) {
            effectScroll = cursor2;
          }
        }
        else
        {
          // Moving up from the first row wraps to the last row and scrolls to the last page. For
          // example, with 10 effects and pageRows 6, the cursor becomes 9 and the scroll becomes
          // 4.
          cursor2 = (effectList.length - 1);
          if (effectList.length > pageRows) {
            effectScroll = (effectList.length - pageRows);
          }
        }
        break;
      case 64: 
      case 67108864: 
        if (cursor2 < effectList.length - 1)
        {
          cursor2 += 1;
          // Scrolls only once the cursor passes the last visible row. For example, cursor 6 with
          // scroll 0 and pageRows 6 gives scroll 1.
          if (effectScroll <= cursor2 - pageRows) {
            effectScroll = (cursor2 - pageRows + 1);
          }
        }
        else
        {
          // Moving down from the last row wraps back to the top.
          cursor2 = (effectScroll = 0);
        }
        break;
      case 256: 
      case 8388608: 
        if (effectList.length > 0)
        {
          InfoCard dialog = new InfoCard("您是否要取消这个效果");
          // Confirming sends the id from column 0, so that column must be numeric.
          dialog.setLeftCommand(1, ScreenManager.buildSendPt(false, 2, 20, new Object[] { Integer.valueOf(effectList[cursor2][0]) }));
          dialog.setRightCommand(24, "!back");
          dialog.setProperty("listener", this);
          MainCanvas.showAlert(dialog);
        }
        break;
      case 8192: 
        if (effectList.length > 0) {
          showEffectDetail(effectList);
        }
        break;
      case 16384: 
        effectList = null;
        return false;
      }
    }
    return true;
  }
  
  public final void clearEffectPanel()
  {
    effectPanel = null;
  }
  
  public final void paintEffects(Graphics g)
  {
    GameFrameCanvas.drawTitleFrame(g);
    if (MainMIDlet.channel.startsWith("027")) {
      GameFrameCanvas.drawHeaderPanel(g, 120, 3, "风云效果");
    } else {
      GameFrameCanvas.drawHeaderPanel(g, 120, 3, "天域效果");
    }
    if (effectList == null) {
      return;
    }
    // Draws at most pageRows rows, from the bottom row up. The highlight bar starts at y 60 + 5,
    // the same y as the row text drawn by paintEffectRow.
    for (int i = effectList.length >= pageRows ? pageRows : effectList.length; --i >= 0;)
    {
      if (i + effectScroll == cursor2)
      {
        g.setColor(2950917);
        g.fillRect(20, 60 + MainMIDlet.lineHeight * i + 5, 200, MainMIDlet.lineHeight);
        // Anchor 3 is HCENTER | VCENTER, so the icon is centred on the middle of the row.
        g.drawImage(ResManager.uiImages[27], 25, 60 + MainMIDlet.lineHeight * i + 5 + (MainMIDlet.lineHeight >> 1), 3);
      }
      paintEffectRow(g, i, effectList);
    }
  }
  
  /**
   * offset is the on-screen row. Adding effectScroll gives the row's index in the list.
   */
  private void paintEffectRow(Graphics g, int offset, String[][] nameString)
  {
    int i = 0;
    g.setColor(16774102);
    // Column 0 chooses the name table: 0 to 99 index attributeNames directly, 100 and up index
    // encounterOptionNames after subtracting 100, and negatives index profileFieldNames by their
    // absolute value. For example, 105 gives encounterOptionNames[5] and -3 gives
    // profileFieldNames[3].
    if ((i = Integer.parseInt(nameString[(offset + effectScroll)][0])) >= 0 && i < 100) {
      g.drawString(GameDataTables.attributeNames[i], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    } else if (i >= 100) {
      g.drawString(GameDataTables.encounterOptionNames[(i - 100)], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    } else if (i < 0) {
      g.drawString(GameDataTables.profileFieldNames[(-i)], 120, 65 + MainMIDlet.lineHeight * offset, 17);
    }
  }
  
  public final void openItems()
  {
    // Cached names open the list at once. Without them, the names are requested first.
    if (sellableItemNames != null)
    {
      openLobbyItems = new ScrollList(sellableItemNames);
    }
    else
    {
      Command2 command = new Command2((byte) 8, (byte) 8, game.player.id, 0, new DataBuffer());
      command.listener = this;
      ((GameFrameCanvas) game).connection.send(command);
    }
  }
  
  public final boolean handleItemKey(int key)
  {
    try
    {
      // The shop panel takes priority over the lobby list. The lobby list only receives keys when
      // no shop panel is open.
      if (openBuilding2 != null)
      {
        if (game.inputVisible) {
          switch (key)
          {
          case 8192: 
            Sprite2 item = openBuilding2.getSelected().getOwner();
            // A quantity of 0 is refused with a message and nothing is sent.
            if (game.inputValue == 0)
            {
              game.showMessage("请填写购买数量");
            }
            else
            {
              DataBuffer ibuffer = new DataBuffer();
              // The write order is shop id, item kind, 0, item id, then quantity. The receiving
              // side reads the fields in this order.
              ibuffer.output.writeInt(openBuilding2.state.catalog.shopId);
              ibuffer.output.writeInt(item.getKind());
              ibuffer.output.writeInt(0);
              ibuffer.output.writeInt(item.id);
              ibuffer.output.writeInt(game.inputValue);
              Command2 command2 = new Command2((byte) 10, (byte) 1, game.player.id, 0, ibuffer);
              // The selected entry and the quantity travel with the command as its arguments.
              command2.setArgs(new Object[] { openBuilding2.getSelected(), new Integer(game.inputValue) });
              command2.listener = this;
              ((GameFrameCanvas) game).connection.send(command2);
            }
            break;
          // Back here only hides the quantity input. The shop panel stays open.
          case 16384: 
            game.setInputVisible(false);
            break;
          default: 
            game.handleInputKey(key);
          }
        } else {
          switch (key)
          {
          case 256: 
          case 8192: 
          case 8388608: 
            game.startInput();
            game.setInputLayout(120, 160, 99);
            game.setInputLabel("数量:");
            // The quantity input always starts at 1.
            game.inputValue = 1;
            break;
          case 16384: 
            // Closing the shop panel still returns true. The screen stays open and falls back to
            // the lobby list if there is one.
            openBuilding2 = null;
            break;
          default: 
            openBuilding2.handleKey(key);
          }
        }
      }
      else if (openLobbyItems != null) {
        switch (key)
        {
        case 256: 
        case 8192: 
        case 8388608: 
          DataBuffer ibuffer = new DataBuffer();
          ibuffer.output.writeUTF(sellableItemNames[openLobbyItems.selected]);
          Command2 command2 = new Command2((byte) 8, (byte) 9, game.player.id, 0, ibuffer);
          command2.listener = this;
          ((GameFrameCanvas) game).connection.send(command2);
          break;
        case 16384: 
          return false;
        default: 
          openLobbyItems.handleKey(key);
        }
      }
      return true;
    }
    catch (Throwable thrown)
    {
      // rethrows checked I/O errors from the buffer writes unchanged
      throw sneakyThrow(thrown);
    }
  }
  
  public final void closeItemDetail()
  {
    openLobbyItems = null;
  }
  
  public final void paintItems(Graphics g)
  {
    // The lobby list is painted first, so the shop panel draws over it.
    if (openLobbyItems != null) {
      openLobbyItems.paint(g);
    }
    if (openBuilding2 == null) {
      return;
    }
    openBuilding2.drawMessage(g, "收费道具");
    if (openBuilding2.getSelected() == null) {
      return;
    }
    game.drawInput(g);
    if (openBuilding2.state.catalog.discountPrices != null)
    {
      g.setColor(16774102);
      // itemIndices maps the cursor position to the catalog index. A non-zero discount price shows
      // the original price at x 8 and the discounted price at x 123. Zero shows only the regular
      // price at x 123.
      int count = openBuilding2.state.catalog.discountPrices[openBuilding2.state.catalog.itemIndices[openBuilding2.cursor]];
      if (count != 0)
      {
        g.drawString("折", 123, MainCanvas.layoutC + 3, 20);
        g.drawString("原", 8, MainCanvas.layoutC + 3, 20);
      }
      if ((openBuilding2.getSelected().getOwner() instanceof Card)) {
        if (((Card)openBuilding2.getSelected().getOwner()).category == 2) {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
          }
        } else if (((Card)openBuilding2.getSelected().getOwner()).category == 4) {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
          }
        } else if (count != 0)
        {
          MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).price);
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
        }
        else
        {
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).price);
        }
      } else if ((openBuilding2.getSelected().getOwner() instanceof Equipment)) {
        if (((Equipment)openBuilding2.getSelected().getOwner()).slot == 1)
        {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Equipment)openBuilding2.getSelected().getOwner()).price);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Equipment)openBuilding2.getSelected().getOwner()).price);
          }
        } else if (openBuilding2.getSelected().getOwner().category == 2)
        {
          if (count != 0)
          {
            MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).price);
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
          }
          else
          {
            MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).price);
          }
        } else if (count != 0)
        {
          MainCanvas.drawImageCount(g, 8 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).price);
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], count);
        }
        else
        {
          MainCanvas.drawImageCount(g, 123 + MainMIDlet.iconOffset, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Equipment)openBuilding2.getSelected().getOwner()).price);
        }
      }
      // An empty hours string means no remaining time is shown for that item.
      if ((openBuilding2.state.catalog.remainingHours != null) && (!"".equals(openBuilding2.state.catalog.remainingHours[openBuilding2.state.catalog.itemIndices[openBuilding2.cursor]])))
      {
        g.drawString("剩余:", 63, 110, 17);
        g.drawString(openBuilding2.state.catalog.remainingHours[openBuilding2.state.catalog.itemIndices[openBuilding2.cursor]] + "小时", 63, 110 + MainMIDlet.lineHeight, 17);
      }
      return;
    }
    // Without discount prices there is no iconOffset, and only one price is drawn.
    if ((openBuilding2.getSelected().getOwner() instanceof Card))
    {
      if (((Card)openBuilding2.getSelected().getOwner()).category == 2) {
        MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[21], ((Card)openBuilding2.getSelected().getOwner()).attack);
      } else {
        MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[20], ((Card)openBuilding2.getSelected().getOwner()).defense);
      }
    }
    else {
      MainCanvas.drawImageCount(g, 123, MainCanvas.layoutC + 3, ResManager.faceImages[20], openBuilding2.getSelected().getOwner().price);
    }
  }
  
  private void showConfirmDialog(String text)
  {
    // A width that is not a multiple of lineHeight is rounded down to one and then reduced by 5.
    // For example, 240 with lineHeight 18 gives 13 * 18 - 5 = 229.
    int left = screenWidth % MainMIDlet.lineHeight == 0 ? screenWidth : screenWidth / MainMIDlet.lineHeight * MainMIDlet.lineHeight - 5;
    dialog3 = new InfoCard(text, left, left);
    dialog3.setLeftCommand(0, "!back");
    dialog3.setRightCommand(24, "!back");
    dialog3.bodyText.setAlignment(20);
    dialog3.bodyText.alignLines(0);
    dialog3.bodyText.setOrigin(10, screenHeight);
    // The dialog is placed at screenHeight, at the bottom edge of the screen.
    dialog3.setPosition(0, screenHeight);
    dialog3.icon = null;
    dialog3.layerMask = "00";
    ((GameFrameCanvas) game).setMenuCommands(new int[] { 0, 24, 0 });
  }
  
  public final void resetEntries()
  {
    // iconImages must already hold at least two slots. The first two are refilled here on every
    // reset.
    iconImages[0] = ResManager.faceImages[38];
    iconImages[1] = ResManager.faceImages[39];
    loaded2 = false;
    cursorRow4 = 0;
    itemScroll = 0;
    variant = 0;
    itemRows = null;
    entryBlocks = null;
    StringBuffer sb = new StringBuffer();
    // These marker prefixes are compared by buildEntries with indexOf, so both must be set before
    // any entries are built.
    sb.append('≮').append('I').append("01我").append('≯').append('I');
    indentPrefix = sb.toString();
    sb.delete(0, sb.length());
    sb.append('≮').append('I').append("02我").append('≯').append('I');
    subIndentPrefix = sb.toString();
    requestEntry(0, 0);
  }
  
  private static String indent(int levelCount)
  {
    StringBuffer buff = new StringBuffer("");
    // Each level adds two spaces. For example, level 3 gives six spaces, while 0 or a negative
    // level gives an empty string.
    if (levelCount == 0) {
      return buff.toString();
    }
    for (int i = 0; i < levelCount; i++) {
      buff.append("  ");
    }
    return buff.toString();
  }
  
  /**
   * Rewrites data[i][1] in place, so callers see the marked and indented text afterwards. Each row
   * needs at least seven columns: [1] is the text, [3] is the flag and [6] is the indent level.
   */
  private RichTextView[] buildEntries(String[][] data)
  {
    RichTextView[] result = new RichTextView[data.length];
    
    for (int i = 0; i < result.length; i++)
    {
      result[i] = new RichTextView(data[i][1], MainMIDlet.font, entryWidth, 0);
      result[i].setTextColor(16774102);
      result[i].icons = iconImages;
      if ((data[i][3].equals("1")) && (data[i][1].indexOf(indentPrefix) == -1)) {
        data[i][1] = (indentPrefix + data[i][1]);
      }
      // A text that already holds a double space is treated as already indented and is left alone.
      // Together with the indexOf checks, this keeps a second build of the same rows from stacking
      // prefixes or indentation.
      if (data[i][1].indexOf("  ") == -1)
      {
        String in = indent(Integer.parseInt(data[i][6]));
        if ((data[i][1].indexOf(subIndentPrefix) == -1) && (data[i][1].indexOf(indentPrefix) == -1)) {
          data[i][1] = (subIndentPrefix + data[i][1]);
        }
        data[i][1] = (in + data[i][1]);
      }
      result[i].setText(data[i][1]);
    }
    return result;
  }
  
  // Removes every descendant of the given entry from entryTable and returns how many there were.
  private int countEffects(Hashtable effectTable, String effectId)
  {
    Enumeration values = effectTable.elements();
    int count = 0;
    while (values.hasMoreElements())
    {
      String[][] ss = (String[][])values.nextElement();
      for (int i = 0; i < ss.length; i++) {
        // Column 5 holds a row's parent id and column 0 its own id. The recursion follows those
        // links, so a cycle in the parent ids would never end.
        if (ss[i][5].equals(effectId))
        {
          // The effect id must parse as an int, because the table is keyed by Integer.
          entryTable.remove(new Integer(Integer.parseInt(effectId)));
          count++;
          count += countEffects(effectTable, ss[i][0]);
        }
      }
    }
    return count;
  }
}
