package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.TextField;

public final class ShopScreen implements Command3, Listener
{
  private MainCanvas game = MainMIDlet.canvas;
  public static Npc player;
  private static int[][] levelTable;
  private static SlotState[] slots;
  private static Horse[] extraGoods;
  private int itemCount;
  private int horseCount;
  private int batchSize = 1;
  private int pageIndex3 = 0;

  private static final String[] buyLabels = { "买", "卖", "购回" };
  private static final String[] shopMenuLabels = { "买技能书", "出售物品", "升级技能", "购回" };
  private static final String[] soulSwapLabels = { "魂魄换装" };
  private static final String[] consignmentLabels = { "寄售商品", "寄售列表", "我的寄售" };
  private static final String[][] helpLabels = { { "创建帮派" }, { "查询道具购买详情", "查看帮派信息" } };

  private ScrollList listPanel;

  private boolean awaitingConfirm;
  public static LoginForm mainCanvas;
  public static TextField inputField;
  public ScrollList menu;
  private static ShopScreen instance;
  private String[] entries;
  private int[] levels;
  private int[] requiredLevels;
  private ScrollList subMenu;
  private final String[] classNames = { "狂战士", "武士", "神射手", "道士" };
  private int levelValue;
  private int countValue;
  private int cost;
  private int maxValue;
  private int minValue;
  private int currentPage = 1;
  private SlotState[] slotItems = null;
  private int modeState;
  private ScrollList actionMenu;
  private boolean busy2;
  private int[][] flagTable = null;
  private Horse pendingSubItem = null;
  private boolean confirmed = false;
  private PixelImage applyButton;
  private int selectedIndex;
  private int cursorIndex;
  private RichTextView textBox;
  private int gemCount;
  private String gemName;
  private int gemLevel;
  private int gemSlot;
  private long startTime;
  private long endTime;
  private String ownerTitle;
  private int[] costArray;
  private ItemInventory craftList;
  private PixelImage cursorIcon;
  private String selectedName = null;
  private Hashtable recipeTable;
  private int recordIndex;
  private ScrollList choiceMenu;
  private RichTextView helpBox;
  private int pageLines;
  private int currentPage2;
  private int dayValue;
  private PixelImage backdrop;
  private int slotCount = 3;
  private SlotState[] leftSlots;
  private SlotState[] braceletList;
  private ItemInventory bagA;
  private ItemInventory bagB;
  private int braceletIndex;
  private int countB;
  private boolean bagLoaded;
  private boolean pendingRefresh;
  private GuildScreen detailView;
  private Horse leftPet = null;

  private Horse exchangeItem = null;

  private CharSprite petDetail = null;

  public final void handleResponse(Message packet) throws IOException
  {
    Command2 response;
    byte category = (response = (Command2)packet).category;
    byte command = response.command;
    DataInputStream input = response.body.input;
    dispatch: switch (category)
    {
    case 4:
      switch (command) {
      case 5:
        slots[selectedIndex] = new SlotState(new Equipment(input), slots[selectedIndex].count, false, input.readInt());
        break;
      default:
        break;
      }
      return;
    case 5:
      switch (command) {
      case 4:
        slots[selectedIndex] = new SlotState(new Card(input), slots[selectedIndex].count, false, input.readInt());
        break;
      default:
        break;
      }
      return;
    case 6:
      switch (command) {
      case 5:
        slots[selectedIndex] = new SlotState(new Skill(input), slots[selectedIndex].count, false, 0);
        break;
      default:
        break;
      }
      return;
    case 8:
      switch (command) {
      case 2:
        {
          ItemInventory list;
          (list = new ItemInventory()).id = input.readInt();
          list.load(input);
          player.state.items = list;
          if (player.state.items.isEmpty()) {
            enterMode(-1);
            game.showMessage("NPC等级不足,没有可出售物品");
            ScreenManager.remove("tFetch");
            ScreenManager.remove("tSkill");
            ScreenManager.remove("tItem");
            return;
          }
          if (player.attributes.get((byte)1) == 3)
            player.setMode(-4);
          else
            player.setMode(-5);
          subMenu = null;
          break;
        }
      case 3:
        {
          int count;
          if ((count = input.readInt()) == 0) {
            game.showMessage("您的技能≮Cf60c27无法进行升级≯C或技能没有达到≮Cf60c27升级要求≯C");
            player.upgradeList = null;
            levelValue = -1;
            return;
          }
          for (int m = 0; m < count; m++)
            player.upgradeList.add(new Skill(input), 0, false, 0);
          break dispatch;
        }
      case 4:
        {
          int fee = input.readInt();
          game.player.state.items.addMoney(-fee);
          game.player.state.learn((Skill)response.args[0]);
          enterSubMode(2);
          game.showMessage("升级成功，花费" + fee);
          break dispatch;
        }
      case 5:
        {
          int fee = input.readInt();
          Unit role;
          (role = game.player.getInventory()).items.addMoney(-fee);
          int firstLimit = role.getLimit(4);
          int firstIndex = 2;
          Role firstView = (Role)role;
          role.values[firstIndex] = firstLimit;
          int secondLimit = role.getLimit(5);
          int secondIndex = 3;
          Role secondView = (Role)role;
          role.values[secondIndex] = secondLimit;
          if (fee != 0) {
            game.showNotice(1, 6, null, "恢复花费" + fee);
            break dispatch;
          }
          game.showNotice(1, 6, null, "免费恢复");
          break dispatch;
        }
      case 6:
        {
          game.player.reviveMap = (String)response.args[0];
          int[] point = (int[])response.args[1];
          game.player.reviveX = point[0];
          game.player.reviveY = point[1];
          game.showMessage("复活和回城点已经修改成功");
          break dispatch;
        }
      default:
        break;
      }
      return;
    case 10:
      switch (command) {
      case -11:
        setTradeState(0);
        return;
      case -8:
        {
          bagB = new ItemInventory(input);
          int horseId;
          if ((horseId = input.readInt()) != -1) {
            exchangeItem = new Horse(horseId, input);
          }
          else {
            exchangeItem = null;
          }
          // gather the partner's offer from all three lists into one array
          int slot = 0;
          braceletList = new SlotState[slotCount - 1];
          int k = 0;
          int size = bagB.equipments.size();
          while (k < size && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.equipments.elementAt(k);
            k++;
            slot++;
          }
          int m = 0;
          int size1 = bagB.goods.size();
          while (m < size1 && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.goods.elementAt(m);
            m++;
            slot++;
          }
          int n = 0;
          int size2 = bagB.books.size();
          while (n < size2 && slot < braceletList.length) {
            braceletList[slot] = (SlotState)bagB.books.elementAt(n);
            n++;
            slot++;
          }
          if (pendingRefresh) {
            setTradeState(2);
          }
          bagLoaded = true;
          return;
        }
      case 1:
        {
          SlotState bought;
          if ((bought = (SlotState)response.args[0]).getItem() instanceof Skill) {
            if (((Skill)bought.getItem()).priceType == 2)
              game.player.state.items.addMoney(-((Skill)bought.getItem()).goldPrice * bought.count);
            else {
              game.player.state.items.addMoney(-bought.getItem().price * bought.count);
            }
            game.player.state.items.add(bought.getItem(), bought.count, bought.bound, 0);

            InfoCard dialog;
            (dialog = new InfoCard("你是否直接学习这个技能")).setAction(4, "sendPt(true,6,3," + bought.getItem().id + ")");

            dialog.setBackAction(25, "!back");
            dialog.put("listener", GuildScreen.getInstance());

            MainCanvas.showAlert(dialog);
          }
          else {
            int payType = input.readInt();
            int barCount = input.readInt();
            int extra = input.readInt();

            if (payType == 2) {
              game.player.state.items.add(bought.getItem(), bought.count, bought.bound, extra);

              SlotState bars;
              if ((bars = game.player.getInventory().items.find("金条", 1, 0)) != null) {
                if (bars.count < barCount)
                  game.player.getInventory().items.add(bars.getItem(), -bars.count, bars.bound, bars.extra);
                else
                  game.player.getInventory().items.add(bars.getItem(), -barCount, bars.bound, bars.extra);
              }
            }
            else if (payType == 1) {
              game.player.state.items.add(bought.getItem(), bought.count, bought.bound, extra);
            }
            else {
              game.player.state.items.addMoney(-bought.getItem().price * bought.count);

              game.player.state.items.add(bought.getItem(), bought.count, bought.bound, extra);
            }
          }

          if (player.mode == -7) {
            ((Bag)player.state).buyback.add(bought.getItem(), -bought.count, bought.bound, bought.extra);
            player.setMode(-7);
          }

          game.resetInput();
          game.setInputLabel("数量:");
          if ((entries != null) && (entries[menu.selected].equals("购回")) && (player.getSelectedSlot() != null)) {
            int count = player.getSelectedSlot().count;
            game.inputValue = (count > 99 ? 99 : count);
            game.inputMax = count;
          }
          else {
            game.inputValue = 1;
          }
          if ((bought.getItem() instanceof Card) && (((Card)bought.getItem()).type == 3)) {
            game.showMessage("购买成功，请在骑宠栏内查看此骑宠");
            return;
          }
          game.showMessage("购买成功，请在道具栏内查看此物品");
          return;
        }
      case 2:
        {
          Sprite2 item = (Sprite2)response.args[0];
          int count = (Integer)response.args[1];
          int price = input.readInt();
          game.player.state.items.add(item, -count, ((Integer)response.args[2]).intValue() == 1, 0);

          game.player.state.items.addMoney(price * count);
          if (((Bag)player.state).buyback == null) {
            ((Bag)player.state).buyback = new ItemInventory();
          }
          ((Bag)player.state).buyback.add(item, count, ((Integer)response.args[2]).intValue() == 1, 0);

          game.resetInput();
          game.setInputLabel("数量:");
          if (game.player.getSelectedSlot() != null) {
            int remaining = game.player.getSelectedSlot().count;
            game.inputValue = (remaining > 99 ? 99 : remaining);
            game.inputMax = remaining;
          }
          Npc.dirty = false;
          game.player.setMode(-1);
          game.showMessage("卖出成功");
          return;
        }
      case 8:
        if (bagLoaded)
          setTradeState(2);
        else
          setTradeState(1);
        braceletIndex = 0;
        return;
      case 9:
        switchScene(3);
        break;
      case 10:
        {
          ((GameFrameCanvas)game).setMenuCommands(new int[] { 2, 30 });
          ItemInventory.subtractAll(game.player.getInventory().items, bagA);
          ItemInventory.addAll(game.player.getInventory().items, bagB);
          if (leftPet != null) {
            GuildScreen.clearSlotById(game.player, leftPet.id);
            GuildScreen.setHorse(game.player.getInventory().mount);
          }

          if (exchangeItem != null) {
            exchangeItem.x = 0;
            exchangeItem.y = 0;
            GuildScreen.addHorse(game.player, exchangeItem);
          }

          ScreenManager.remove("tPlayer");
          game.showMessage("交易成功");
          return;
        }
      case 11:
        setTradeState(0);
        return;
      default:
        break;
      }
      break;
    case 15:
      switch (command) {
      case 2:
        break dispatch;
      case 3:
        {
          game.player.getInventory().items.add(new Equipment(input), 1, input.readInt() == 1, 0);
          game.refresh();
          game.showMessage("交易成功");
          game.player.getInventory().tradePoints -= cost;
          break;
        }
      default:
        break;
      }
      return;
    case 16:
      switch (command) {
      case 1:
        {
          for (int m = 0; m < slotItems.length; m++) {
            if (slotItems[m] != null) {
              game.player.getInventory().items.add(slotItems[m].getItem(), -flagTable[m][0], slotItems[m].bound, slotItems[m].extra);
            }
          }
          if (pendingSubItem != null) {
            GuildScreen.clearSlotById(game.player, pendingSubItem.id);
            GuildScreen.setHorse(game.player.getInventory().mount);
            pendingSubItem = null;
            detailView.infoPanel = null;
          }
          int fee = input.readInt();
          setMode(-1);
          game.showMessage("寄售手续费：" + fee);
          game.player.getInventory().items.addMoney(-fee);
          break dispatch;
        }
      case 2:
      case 4:
        {
          slots = null;
          extraGoods = null;
          levelTable = null;
          int firstIndex = input.readInt() * 5;
          batchSize = input.readInt();
          int total;
          if ((total = input.readInt()) == 0) {
            if (entries[modeState].equals(consignmentLabels[1])) {
              game.showMessage("无该类物品寄售");
            }
            else if (entries[modeState].equals(consignmentLabels[2])) {
              game.showMessage("您没有寄售任何物品，如果您有想出售的物品，请在≮C1fccd7寄售商品≯C中进行物品寄售");
            }
            setMode(-1);
            return;
          }

          Vector goods = new Vector();
          Vector horses = new Vector();

          levelTable = new int[total][3];
          levelTable = new int[total][4];
          int[][] itemRows = new int[total][3];
          int itemRowCount = 0;
          int[][] horseRows = new int[total][3];
          int horseRowCount = 0;
          for (int row = 0; row < total; row++) {
            int entryId = input.readInt();
            int kind = input.readInt();
            int itemId = input.readInt();
            Sprite2 item = null;
            Horse horse = null;
            switch (kind) {
            case 0:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().items.find(itemId, 0, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Equipment(itemId, input.readUTF());
                break;
              }
            case 1:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().items.find(itemId, 1, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Card(itemId, input.readUTF());
                break;
              }
            case 2:
              {
                SlotState owned;
                if ((owned = game.player.getInventory().items.find(itemId, 2, 0)) != null) {
                  input.readUTF();
                  item = owned.getItem();
                  break;
                }
                item = new Skill(itemId, input.readUTF());
                break;
              }
            case 8:
              horse = new Horse(itemId, input.readUTF());
              break;
            default:
              break;
            }
            if (kind == 8) {
              horses.addElement(horse);
              input.readInt();

              horseRows[(horseRowCount++)] = new int[] { entryId, kind, input.readInt(), input.readInt() };
            }
            else {
              goods.addElement(new SlotState(item, input.readInt(), false, 0));

              itemRows[(itemRowCount++)] = new int[] { entryId, kind, input.readInt(), input.readInt() };
            }
          }

          // item rows come first, horse rows after them
          System.arraycopy(itemRows, 0, levelTable, 0, itemRowCount);
          System.arraycopy(horseRows, 0, levelTable, itemRowCount, horseRowCount);
          if (horses.size() >= 0) {
            extraGoods = new Horse[horses.size()];
            for (int row = 0; row < extraGoods.length; row++) {
              extraGoods[row] = ((Horse)horses.elementAt(row));
            }
            horseCount = extraGoods.length;
          }
          else {
            horseCount = 0;
          }
          if (goods.size() >= 0) {
            slots = new SlotState[goods.size()];
            for (int row = 0; row < slots.length; row++) {
              slots[row] = ((SlotState)goods.elementAt(row));
            }
            itemCount = slots.length;
          }
          else {
            itemCount = 0;
          }

          // place the selection on the requested entry and align the page of five around it
          if (pageIndex3 == 1) {
            pageIndex3 = firstIndex;
            selectedIndex = pageIndex3 - 1;
            cursorIndex = (pageIndex3 % 5 == 0 ? pageIndex3 / 5 * 5 : (pageIndex3 / 5 + 1) * 5);

            if (selectedIndex - cursorIndex < 0)
              cursorIndex -= 5;
            if ((selectedIndex - (5 + cursorIndex) >= 0) && (pageIndex3 - cursorIndex - 5 > 0))
              cursorIndex += 5;
            pageIndex3 = 0;
            break dispatch;
          }
          break;
        }
      case 3:
        if (gemCount != 8) {
          Sprite2 item;
          if ((item = slots[selectedIndex].getItem()) instanceof Equipment) {
            item = new Equipment(input);
          }
          else if (item instanceof Card) {
            item = new Card(input);
          }
          else if (item instanceof Skill) {
            item = new Skill(input);
          }

          game.player.getInventory().items.add(item, game.inputValue, false, slots[selectedIndex].extra);

          game.player.getInventory().items.addMoney(-levelTable[selectedIndex][2] * game.inputValue);
        }
        else
        {
          Horse horse = new Horse(input);
          GuildScreen.addHorse(game.player, horse);

          game.player.getInventory().items.addMoney(-levelTable[selectedIndex][2]);
        }

        selectedIndex = 0;
        cursorIndex = 0;
        requestListPage();
        game.refresh();
        break dispatch;
      case 5:
        {
          game.showMessage("成功取消寄售");
          if (gemCount != 8) {
            Sprite2 item;
            if ((item = slots[selectedIndex].getItem()) instanceof Equipment) {
              item = new Equipment(input);
            }
            else if (item instanceof Card) {
              item = new Card(input);
            }
            else if (item instanceof Skill) {
              item = new Skill(input);
            }

            game.player.getInventory().items.add(item, slots[selectedIndex].count, false, slots[selectedIndex].extra);

            actionMenu = null;
            resetAndRequestList();
            break dispatch;
          }
          GuildScreen.addHorse(game.player, new Horse(input));

          actionMenu = null;
          resetAndRequestList();
          break dispatch;
        }
      case 6:
        gemName = input.readUTF();
        gemLevel = input.readInt();
        gemSlot = input.readInt();
        startTime = input.readLong();
        endTime = input.readLong();
        ownerTitle = input.readUTF();
        busy2 = true;
        break;
      default:
        break;
      }
      return;
    case 17:
      switch (command) {
      case 11:
        {
          game.player.getInventory().items.add(slotItems[0].getItem(), -costArray[0], slotItems[0].bound, slotItems[0].extra);
          if (slotItems[2] != null && slotItems[2].getItem().name.equals(ItemConstants.catalystNames[1])) {
            game.player.getInventory().items.add(slotItems[2].getItem(), -1, slotItems[2].bound, slotItems[2].extra);
          }
          Sprite2 result = new Equipment(input);
          game.player.getInventory().items.add(result, 1, input.readInt() == 1, 0);
          setForgeState(-1);
          ShopScreen screen = this;
          cursorIcon = null;
          game.showMessage("升级成功\n您得到" + result.name);
          game.player.state.items.addMoney(-input.readInt());
          break dispatch;
        }
      case 21:
        {
          SlotState selected = game.player.getSelectedSlot();

          game.player.getInventory().items.add(selected.getItem(), -1, selected.bound, selected.extra);

          game.player.state.items.addMoney(-input.readInt());

          Sprite2 result = new Equipment(input);
          game.player.getInventory().items.add(result, 1, selected.bound, 0);

          setForgeState(-1);
          game.showMessage("分解装备成功\n您得到" + result.name);
          break dispatch;
        }
      case 22:
        {
          int recipeCount = input.readInt();
          int start = 0;
          Object previous = null;
          recipeTable = new Hashtable();
          Object current = null;
          this.craftList = new ItemInventory();
          Object last = null;
          for (int row = 0; row < recipeCount; row++) {
            Equipment product = new Equipment(input);
            int partCount;
            String[][] parts = new String[partCount = input.readInt()][2];

            for (int m = 0; m < partCount; m++) {
              parts[m][0] = input.readUTF();
              parts[m][1] = Integer.toString(input.readInt());
            }
            recipeTable.put(product.name, parts);
            for (int m = 0; m < partCount; m++) {
              if (m == 0) {
                product.addLine("所需物品:");
              }
              product.addLine(parts[m][0].concat(parts[m][1]).concat(" 个,"));
            }

            this.craftList.add(product, 1, false, 0);
          }
          Unit state = player.state;
          ItemInventory craftList = this.craftList;
          Unit stateCopy = state;
          state.items = craftList;
          player.setMode(-3);
          awaitingConfirm = true;
          break dispatch;
        }
      case 23:
        {
          selectedName = ((Equipment)player.getSelectedSlot().getItem()).name;
          String[][] parts = (String[][])recipeTable.get(selectedName);
          for (int m = 0; m < parts.length; m++) {
            SlotState owned;
            if ((owned = game.player.getInventory().items.find(parts[m][0], 1, player.getSelectedSlot().extra)) != null) {
              game.player.getInventory().items.add(owned.getItem(), -Integer.parseInt(parts[m][1]), owned.bound, owned.extra);
            }
          }
          Sprite2 result = new Equipment(input);
          game.player.getInventory().items.add(result, 1, false, 0);
          setForgeState(-1);
          game.showMessage("锻造成功\n您得到" + result.name);
          break dispatch;
        }
      case 25:
        {
          SlotState selected = game.player.getSelectedSlot();

          game.player.getInventory().items.add(selected.getItem(), -1, selected.bound, selected.extra);

          int fee = input.readInt();
          game.player.state.items.addMoney(-fee);

          Sprite2 result = new Card(input);
          int resultCount = input.readInt();
          game.player.getInventory().items.add(result, resultCount, false, 0);

          setForgeState(-1);
          game.showMessage("分解成功\n您得到" + result.name + resultCount + "个" + ",失去" + fee + "金币");
          break;
        }
      case 28:
        {
          int result;
          switch (result = input.readInt()) {
          case -2:
            {
              if (slotItems[0] != null) {
                game.player.getInventory().items.add(slotItems[0].getItem(), -1, slotItems[0].bound, slotItems[0].extra);
              }
              setForgeState(-1);
              ShopScreen screen = this;
              cursorIcon = null;
              return;
            }
          case -1:
          case 0:
            {
              Equipment refined = new Equipment(input);
              game.player.getInventory().items.add(slotItems[0].getItem(), -1, slotItems[0].bound, slotItems[0].extra);

              game.player.getInventory().items.add(refined, 1, slotItems[0].bound, 0);

              setForgeState(-1);
              ShopScreen screen = this;
              cursorIcon = null;
              return;
            }
          case 1:
          case 2:
            {
              String text = input.readUTF();
              InfoCard dialog = new InfoCard(text);

              int mode = result;
              ShopScreen screen = this;
              Object[] args;
              (args = new Object[8])[0] = player.name;
              args[1] = new Integer(mode);
              Object[] built;
              if (screen.slotItems[0] != null)
              {
                args[2] = new Integer(screen.slotItems[0].getItem().id);
                args[3] = new Integer(screen.slotItems[0].bound ? 1 : 0);
                if (screen.slotItems[1] != null)
                {
                  args[4] = new Integer(screen.slotItems[1].getItem().id);
                  if (screen.slotItems[2] != null)
                    args[5] = new Integer(screen.slotItems[2].getItem().id);
                  else {
                    args[5] = new Integer(0);
                  }
                  if (screen.slotItems[3] != null)
                    args[6] = new Integer(screen.slotItems[3].getItem().id);
                  else {
                    args[6] = new Integer(0);
                  }
                  if (screen.slotItems[4] != null)
                    args[7] = new Integer(screen.slotItems[4].getItem().id);
                  else
                    args[7] = new Integer(0);
                  built = args;
                }
                else {
                  screen.game.showMessage("请选择精炼石！");
                  built = null;
                }
              }
              else {
                screen.game.showMessage("请选择装备！");
                built = null;
              }
              Object[] request = built;
              if (built == null) {
                return;
              }
              dialog.setAction(1, ScreenManager.build(true, 17, 28, request));
              dialog.setBackAction(24, "!back");
              dialog.put("listener", this);
              MainCanvas.showAlert(dialog);
              break;
            }
          default:
            break;
          }
          break dispatch;
        }
      default:
        break;
      }
      return;
    case 21:
      switch (response.command) {
      case 1:
        {
          mainCanvas = null;
          game.player.getInventory().items.gold -= response.body.input.readInt();

          game.player.getInventory().guildName = response.args[0].toString();

          ScreenManager.remove("tFaction");
          game.showMessage("创建帮派成功!");
          menu = null;
          break dispatch;
        }
      case 15:
        {
          int recordCount;
          if ((recordCount = input.readInt()) == 0) {
            game.showMessage("在您输入的时间内≮Cfb8cff无道具购买记录≯C，请您重新输入");
            break dispatch;
          }
          StringBuffer buffer = new StringBuffer();
          for (int m = 0; m < recordCount; m++) {
            buffer.append("  名字:").append(input.readUTF()).append("  时间:").append(input.readUTF()).append("  道具名:").append(input.readUTF()).append("  数量:").append(String.valueOf(input.readInt())).append("\n");
          }

          helpBox = new RichTextView(buffer.toString(), MainMIDlet.font, 190, 200 - (MainMIDlet.lineHeight << 1));

          helpBox.setAlign(3);
          helpBox.setPosition(120, 170);
          helpBox.setColor(16774102);
          if (backdrop == null) {
            backdrop = PixelImage.create(240, 300, 1711276032);
          }
          helpBox.setScrollable(true);

          currentPage2 = 1;
          pageLines = ((200 - (MainMIDlet.lineHeight << 1)) / MainMIDlet.lineHeight);

          int lines = helpBox.height / MainMIDlet.lineHeight;
          dayValue = (lines < pageLines ? 1 : lines % pageLines == 0 ? lines / pageLines : lines / pageLines + 1);

          ((GameFrameCanvas)game).setMenuCommands(new int[] { 0, 24 });
          break;
        }
      case 16:
        {
          StringBuffer buffer;
          (buffer = new StringBuffer()).append("帮派等级：").append(input.readInt()).append("\n").append("帮派贡献: ").append(input.readInt()).append("\n").append("帮主：").append(input.readUTF()).append("\n");
          int needCount;
          if ((needCount = input.readInt()) == -1)
            buffer.append("当前为最高等级");
          else {
            buffer.append("下一级需要:").append("金钱  ").append(input.readInt()).append(",").append("\n").append("帮贡 ").append(input.readInt()).append(",");
            for (int m = 0; m < needCount; m++) {
              if (m == needCount - 1)
                buffer.append(input.readUTF()).append(input.readInt()).append("个").append("\n");
              else {
                buffer.append(input.readUTF()).append(input.readInt()).append("个");
              }
            }
          }
          setGuildState(-1);
          game.showMessage(buffer.toString());
          break dispatch;
        }
      default:
        break;
      }
      return;
    case 28:
      switch (command) {
      case 9:
        if (detailView == null) {
          detailView = GuildScreen.getInstance();
        }

        // horses are listed after the items, so the horse index is offset by the item count
        extraGoods[(selectedIndex - this.itemCount)] = new Horse(input);
        petDetail = GuildScreen.createSprite(extraGoods[(selectedIndex - this.itemCount)]);
        petDetail.mode = (extraGoods[(selectedIndex - this.itemCount)].state == 0 ? (byte)0 : (byte)1);

        detailView.infoPanel = extraGoods[(selectedIndex - this.itemCount)].buildInfoPanel(136, 37, 91, 115);
        break;
      default:
        break;
      }
      return;
    default:
      break;
    }
  }
}
