package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

// Horse stable screen: horse selection, feeding, equipping, sex and renewal menus,
// the skill menu and the fly-to-task dialog, with the key handling for them.
public final class GuildScreen implements Command3, Scene {
   private MainCanvas game = MainMIDlet.canvas;
   private static String[][] textTable;
   private int scrollTop;
   private int scrollOffset;
   public ScrollList menu;
   public SlotState selectedItem;
   public SlotState targetItem;
   public boolean busy;
   public int state;
   public static ScrollList sharedMenu;
   private final String[] labels;
   public int horseIndex;
   private static int frameTick;
   private int animFrame;
   public static final String[] tabNames;
   private static String[] sexOptions;
   private static final String[] titles;
   private static int attributeMode;
   private static int attributeIndex;
   private static String[] actionCommands;
   private static String[] extraCommands;
   private ScrollList horseMenu;
   private ScrollList sexMenu;
   private static CharSprite horsePanel;
   public SlotState currentItem;
   private int actionState;
   public RichTextView infoBox;
   private boolean feedDialogOpen;
   private int activeSlot;
   private String[] itemUseLabels;
   private ScrollList skillMenuView;
   private ScrollList flyMenu;
   private int flyCount;
   private int pageIndex;
   private RichTextView detailBox;
   private LoginForm panel;
   private Object effect;
   private int scrollRow;
   private static int blinkTimer;
   private ScrollList optionMenu;
   private int selectedOption;
   TextField textField;
   public String inputText;
   private int cursorRow2;
   public int mode;
   private String[] optionLabels;
   public int[] values;
   public Vector[] lists;
   public static int tick;

   private static ScrollList createSexMenu() {
      ScrollList menu = new ScrollList(sexOptions);
      menu.setHeader(new RichTextView("请选择骑宠的向性", MainMIDlet.font, 220, MainMIDlet.fontHeight * 3));
      menu.getHeader().setPosition(120, 5);
      menu.getHeader().setAnchor(17);
      menu.getHeader().setColor(16774102);
      return menu;
   }

   public final void checkSexMenu(Horse horse) {
      // The sex menu is built only for type 1 horses whose gender is still -1.
      if(horse != null && horse.type == 1 && horse.gender == -1)
         this.sexMenu = createSexMenu();

   }

   // Moves the non-null entries to the front, keeping their order.
   public static void compactHorses(Horse[] horses) {
      // Compacts in place and keeps order: [null, A, null, B] becomes [A, B, null, null]. The
      // target is the count of non-null entries placed so far, so it never passes the index.
      int target = 0;

      for(int index = 0; index < horses.length; ++index) {
         if(horses[index] != null) {
            if(target != index) {
               // The target is below the index here, so clearing the source never erases an entry
               // already moved.
               horses[target++] = horses[index];
               horses[index] = null;
            } else {
               ++target;
            }
         }
      }

   }

   private void feedHorse(SlotState slot, int modifierIndex, int originalCount) throws IOException {
      Sprite2 item = slot.getOwner();
      // An item no longer in the bag closes the screen named "rHorse" instead of sending.
      if (game.player.getData().bag.countOf(slot) <= 0) {
         game.showMessage("没有该物品");
         ScreenManager.removeScreenNamed("rHorse");
      } else {
         if (item instanceof Equipment) {
            Equipment equip = (Equipment)item;
            // Equipment whose stat 3 is 0 is refused before anything is sent.
            if (equip.getStat(3) == 0) {
               game.showMessage("您的骑宠不喜欢白色装备");
               return;
            }
         }

         if (item instanceof Card) {
            Card card = (Card)item;
            // A card qualifies only if it has a key containing "showHorse". A null key is refused
            // first so indexOf is never called on null.
            if (card.key == null) {
               game.showMessage("宝宝不喜欢这个物品，请使用骑宠专用道具喂养。");
               return;
            }

            if (card.key.indexOf("showHorse") == -1) {
               game.showMessage("宝宝不喜欢这个物品，请使用骑宠专用道具喂养。");
               return;
            }
         }

         // Write order is the request layout: horse id, kind, item id, modifier, bag position,
         // count.
         DataBuffer buf = new DataBuffer();
         buf.output.writeInt(game.player.getData().horses[horseIndex].horseId);
         buf.output.writeInt(item.getKind());
         buf.output.writeInt(item.id);
         buf.output.writeInt(modifierIndex);
         buf.output.writeInt(slot.position);
         buf.output.writeInt(originalCount);
         new StringBuffer().append("喂养数量=").append(originalCount).toString();
         Command2 feed = new Command2((byte)28, (byte)3, game.player.playerId, 0, buf);
         // The slot and count travel with the command, so the reply handler can update that bag
         // entry.
         feed.setArgs(new Object[]{slot, new Integer(originalCount)});
         feed.listener = this;
         ((GameFrameCanvas)game).wapConnection.send(feed);
         // The dialog closes and input stops right after sending, so a second feed cannot be
         // issued before the reply.
         feedDialogOpen = false;
         game.stopInput();
      }

   }

   private void sendHorseAction(int actionId, int slotIndex) throws IOException {
      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(actionId);
      buf.output.writeInt(slotIndex);
      Command2 request = new Command2((byte)28, (byte)6, game.player.playerId, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   private static ScrollList buildHorseList(boolean withExtras) {
      ScrollList list;
      if(withExtras) {
         // Action commands come first, so their indices match in both list variants.
         String[] commands = new String[actionCommands.length + extraCommands.length];
         System.arraycopy(actionCommands, 0, commands, 0, actionCommands.length);
         System.arraycopy(extraCommands, 0, commands, actionCommands.length, extraCommands.length);
         list = new ScrollList(commands);
      } else {
         list = new ScrollList(actionCommands);
      }

      return list;
   }

   private void showRenewDialog(Horse horse){
       int horseId = horse.horseId;
       // The two commands differ only in their last argument, 0 for the left key and 1 for the
       // right.
       int yunbiao = horse.bound == true ? 1 : 0;
       int age = horse.coat;
       new StringBuffer().append("是否续费:").append(8).append(",").append(horseId).append(",").append(age).append(",").append(yunbiao).toString();
       InfoCard alert = new InfoCard("是否续费");
       alert.setLeftCommand(4, ScreenManager.buildSendPt(false, 2, 53, new Object[]{new Integer(8), new Integer(horseId), new Integer(yunbiao), new Integer(age), new Integer(0)}));
       alert.setRightCommand(25, ScreenManager.buildSendPt(false, 2, 53, new Object[]{new Integer(8), new Integer(horseId), new Integer(yunbiao), new Integer(age), new Integer(1)}));
       alert.setAttribute("listener", this);
       MainCanvas.showAlert(alert);
   }

   public final boolean handleKey6(int keyMask) {
      switch (keyMask) {
         case 2:
         case 1048576:
            if (attributeMode == 0 && attributeIndex == 1) {
               cursorRow2 = 0;
            }
            break;
         case 4:
         case 4194304:
            // Switching horse resets the attribute view and cursor, so the new horse opens on its
            // first page.
            attributeMode = 0;
            attributeIndex = 0;
            cursorRow2 = 0;
            if (horseIndex == 0) {
               // Moving left from the first slot wraps to the last existing slot.
               horseIndex = game.player.getData().horses.length - 1;
            } else {
               --horseIndex;
            }

            // Menu commands are refreshed before the sprite is built, so an empty slot still gets
            // its own commands alongside the message.
            refreshSlotView();
            if (!isSlotFree(game.player, horseIndex)) {
               horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
               checkSexMenu(game.player.getData().horses[horseIndex]);
            } else {
               game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
            }

            return true;
         case 32:
         case 16777216:
            attributeMode = 0;
            attributeIndex = 0;
            cursorRow2 = 0;
            // Slot 3 always wraps to slot 0, before the array-length test below is consulted.
            if (horseIndex == 3) {
               horseIndex = 0;
               refreshSlotView();
               if (!isSlotFree(game.player, horseIndex)) {
                  horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                  checkSexMenu(game.player.getData().horses[horseIndex]);
               } else {
                  game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
               }
            } else if (horseIndex + 1 >= game.player.getData().horses.length) {
               if (actionState == 0) {
                  InfoCard alert = null;
                  if (isSlotFree(game.player, horseIndex)) {
                     ((GameFrameCanvas)game).setMenuCommands(new int[]{0, 24, 0});
                  } else {
                     showEmptyMenu();
                  }

                  // Only stables of two or three slots get an offer. Any other length shows no
                  // alert.
                  if (game.player.getData().horses.length == 2) {
                     alert = new InfoCard("开放第三栏需要100金条，是否开放?");
                  } else if (game.player.getData().horses.length == 3) {
                     alert = new InfoCard("开放第四栏需要200金条，是否开放?");
                  }

                  if (alert != null) {
                     alert.setLeftCommandStyled(1, 0, ScreenManager.buildSendPt(true, 2, 50, (Object[])null));
                     alert.setRightCommand(24, "!back");
                     alert.setAttribute("listener", this);
                     MainCanvas.showAlert(alert);
                  }
               } else {
                  horseIndex = 0;
                  refreshSlotView();
                  if (!isSlotFree(game.player, horseIndex)) {
                     horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                     checkSexMenu(game.player.getData().horses[horseIndex]);
                  } else {
                     game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
                  }
               }
            } else {
               ++horseIndex;
               refreshSlotView();
               if (!isSlotFree(game.player, horseIndex)) {
                  horsePanel = createHorseSprite(game.player.getData().horses[horseIndex]);
                  checkSexMenu(game.player.getData().horses[horseIndex]);
               } else {
                  game.showMessage("此骑宠栏还没有骑宠或宠物蛋，请到≮Cfb8cff各势力第一个村子≯C找≮Cfb8cff仙宠香香≯C或到≮Cfb8cff商城≯C购买骑宠蛋。“骑乐无穷”的感觉等您来体验");
               }
            }

            return true;
         case 64:
         case 67108864:
            if (attributeMode == 0 && attributeIndex == 1) {
               cursorRow2 = 4;
            }
            break;
      }

      return false;
   }

   public static boolean isSlotFree(HeroView host, int index) {
      // A slot counts as empty when it is null or holds a placeholder with horseId -1. The index
      // must be within the array.
      return host.getData().horses[index] == null || host.getData().horses[index].horseId == -1;
   }

   private void refreshSlotView() {
      // The checks run in priority order. A held item or action state 1 or 2 overrides anything
      // about the horse itself.
      if (currentItem != null || actionState == 1) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
      } else if (actionState == 2) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{1, 24});
      } else if (isSlotFree(game.player, horseIndex)) {
         ((GameFrameCanvas)game).setMenuCommands(new int[]{0, 24});
      } else if (game.player.getData().horses[horseIndex].type == 0) {
         showEmptyMenu();
      } else if (attributeMode == 0) {
         showFeedMenu();
      } else {
         showTrainMenu();
      }

   }

   private void showFeedMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{16, 24, 32});
   }

   private void showTrainMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{16, 24, 33});
   }

   private void showEmptyMenu() {
      ((GameFrameCanvas)game).setMenuCommands(new int[]{17, 24, 17});
   }

   public final void sendUnequipCard(Card card, Horse horse) throws IOException {
      activeSlot = 1;

      // If several horses match, the last match wins. With no match, horseIndex keeps its previous
      // value, so the return below fires only if it was already -1.
      for(int index = 0; index < game.player.getData().horses.length; ++index) {
         if (game.player.getData().horses[index] != null && game.player.getData().horses[index].horseId == game.player.getData().mountedHorseId) {
            horseIndex = index;
         }
      }

      if (horseIndex == -1) {
         return;
      }

      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(horse.horseId);
      new StringBuffer().append("卸下骑宠ID").append(horse.horseId).toString();
      buf.output.writeInt(16);
      // Without a card, three zeros keep the record the same length, so the mounted-card id below
      // stays at the same offset.
      if (card == null) {
         buf.output.writeInt(0);
         buf.output.writeInt(0);
         buf.output.writeInt(0);
      } else {
         new StringBuffer().append("horseCard.ID = ").append(card.id).toString();
         buf.output.writeInt(card.id);
         buf.output.writeInt(1);
         buf.output.writeInt(card.timeLimit);
         new StringBuffer().append("horseCard.prop_timelimit = ").append(card.timeLimit).toString();
      }

      if (horse.mount != null) {
         buf.output.writeInt(horse.mount.id);
         new StringBuffer().append("要卸下的骑宠卡 : ").append(horse.mount.timeLimit).toString();
      } else {
         buf.output.writeInt(0);
      }

      buf.output.writeInt(1);
      Command2 request = new Command2((byte)28, (byte)5, game.player.playerId, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   private void sendEquipItem(SlotState item, int slot) throws IOException {
      DataBuffer buf = new DataBuffer();
      buf.output.writeInt(game.player.getData().horses[horseIndex].horseId);
      // A null item means unequip. The slot code is then slot + 11 (slot 0 sends 11) instead of
      // the equipment's stat 5.
      if (item == null) {
         buf.output.writeInt(slot + 11);
      } else {
         // The item's owner must be an Equipment, otherwise this cast throws.
         buf.output.writeInt(((Equipment)item.getOwner()).getStat(5));
      }

      if (item == null) {
         buf.output.writeInt(0);
         buf.output.writeInt(0);
         buf.output.writeInt(0);
      } else {
         buf.output.writeInt(item.getOwner().id);
         buf.output.writeInt(item.enabled ? 1 : 0);
         buf.output.writeInt(item.position);
      }

      // The id currently in the slot is sent last, or 0 if the slot is empty.
      if (game.player.getData().horses[horseIndex].equipment[slot] != null) {
         buf.output.writeInt(game.player.getData().horses[horseIndex].equipment[slot].id);
      } else {
         buf.output.writeInt(0);
      }

      buf.output.writeInt(1);
      Command2 request = new Command2((byte)28, (byte)5, game.player.playerId, 0, buf);
      request.listener = this;
      ((GameFrameCanvas)game).wapConnection.send(request);
   }

   public static void clearSlotById(HeroView host, int horseId) {
      // Only the first slot with that id is cleared. Later slots are not shifted down.
      for(int index = 0; index < host.getData().horses.length; ++index) {
         if (host.getData().horses[index] != null && host.getData().horses[index].horseId == horseId) {
            host.getData().horses[index] = null;
            return;
         }
      }

   }

   public static boolean addHorseToSlot(HeroView host, Horse horse) {
      // Fills the first empty slot, which may overwrite a placeholder. Returns false and stores
      // nothing when every slot is taken.
      for(int index = 0; index < host.getData().horses.length; ++index) {
         if (isSlotFree(host, index)) {
            host.getData().horses[index] = horse;
            return true;
         }
      }

      return false;
   }

   public final Horse getCurrentHorse() {
      // A placeholder with horseId -1 is reported as no horse.
      return game.player.getData().horses[horseIndex] != null && game.player.getData().horses[horseIndex].horseId != -1 ? game.player.getData().horses[horseIndex] : null;
   }

   private static void clipPanel(Graphics graphics) {
      // Drawing is clipped to the panel's inner area within the 240 by 320 screen.
      graphics.setClip(3, 38, 234, 259);
   }

   private static void clipFullScreen(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
   }

   public final void closeSkillMenu() {
      skillMenuView = null;
      game.player.openSkillList();
   }

   public final boolean handleSkillKey(int keyMask) {
      try {
         if(skillMenuView != null) {
            // The open menu receives every key first. Confirm keys then act on its selection.
            skillMenuView.handleKey(keyMask);
            switch(keyMask) {
            case 256:
            case 8192:
            case 1048576:
               switch(skillMenuView.selected) {
               case 0:
                  // A type 1 skill is usable only if every modifier has value at most 0, kind 2 or
                  // 25, and cost other than 1. One failing modifier blocks the whole skill.
                  if(game.player.getData().canUseSkill(game.player.currentSkill()) && game.player.currentSkill().getEnergyCost() != 1) {
                     Skill skill = game.player.currentSkill();
                     boolean usable = true;
                     if(skill.skillType == 1) {
                        for(int i = 0; i < skill.modifiers.length; ++i) {
                           Modifier modifier = skill.modifiers[i];
                           if(modifier.value > 0 || modifier.kind != 2 && modifier.kind != 25 || modifier.cost == 1) {
                              usable = false;
                              break;
                           }
                        }
                     }

                     if(usable) {
                        game.player.sendSkillUse(game.player.currentSkill());
                        skillMenuView = null;
                        return true;
                     }
                  }

                  // Every refusal path also closes the menu.
                  game.showMessage("对不起，现在您无法使用这个技能");
                  skillMenuView = null;
                  return true;
               case 1: {
                  DataBuffer buf = new DataBuffer();
                  buf.output.writeInt(game.player.currentSkill().id);
                  Command2 c2 = new Command2((byte)6, (byte)6, game.player.playerId, 0, buf);
                  // The command is marked not ready before sending, and this screen listens for
                  // the reply.
                  c2.ready = false;
                  c2.listener = this;
                  ((GameFrameCanvas)game).wapConnection.send(c2);
                  return true;
               }
               default:
                  return true;
               }
            case 16384:
               skillMenuView = null;
               break;
            default:
               break;
            }
            return true;
         }

         switch(keyMask) {
         case 256:
         case 8192:
         case 8388608:
            // The menu opens only when a skill is selected.
            if(game.player.currentSkill() != null) {
               skillMenuView = new ScrollList(itemUseLabels);
            }
            break;
         case 16384:
            // Returning false lets the caller handle this key.
            return false;
         case 524288:
         case 2097152:
         case 33554432:
         case 134217728:
            MainMIDlet.canvas.scrollDescription(keyMask, game.player.currentSkill().description, 2);
            break;
         default:
            game.player.scrollSkills(keyMask);
         }

         return true;
      } catch (Throwable thrown) {
         // Passes the unchecked-declared IOException from the network write through.
         throw rethrow(thrown);
      }
   }

   public final void paintSkillsPanel(Graphics graphics) {
      game.player.paintSkills(graphics);
      if(skillMenuView != null) {
         skillMenuView.paint(graphics);
      }

   }

   public static int getItemCount(HeroView host, String itemKey) {
      SlotState item = host.getData().bag.findItem(itemKey, 1, 0);
      return item != null ? item.count : 0;
   }

   public final void openFlyMenu() {
      flyMenu = null;
      ((GameFrameCanvas)game).setMenuCommands(new int[]{3, 24, 31});
      game.player.loadTasks();
      // Bound and unbound feathers count together toward the total shown in the dialog.
      flyCount = getItemCount(game.player, "飞翔之羽") + getItemCount(game.player, "飞翔之羽(绑定)");
   }

   private void showFlyTaskDialog(Task flytask) {
      InfoCard alert;
      // On special maps only a back command is offered, and no request is built.
      if (RiskScene.isSpecialMap(game.player.mapName)) {
         alert = new InfoCard("新手村无法体验飞行乐趣，请赶快到外面的世界去闯荡体验吧！");
         alert.setLeftCommand(1, "!back");
      } else {
         alert = new InfoCard(new StringBuffer().append("是否飞行任务地图，需要飞翔之羽1个,您拥有").append(flyCount).append("个").toString());
         // The request carries the task's title and state.
         alert.setLeftCommandStyled(20, 0, ScreenManager.buildSendPt(true, 2, 47, new Object[]{new Integer(0), flytask.title, new Integer(flytask.state)}));
      }

      alert.setRightCommand(24, "!back");
      MainCanvas.showAlert(alert);
   }
}
