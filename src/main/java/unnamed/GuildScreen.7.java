package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {
   private MainCanvas game = MainMIDlet.canvas;
   private static GuildScreen instance;
   private static String[][] guideTexts;
   private int clipX;
   private int clipY;
   public ScrollList menu2;
   public SlotState currentPacket;
   public SlotState pendingPacket;
   public boolean active2;
   private final String[] actionLabels;
   public static ScrollList sharedMenu;
   private final String[] buttonLabels;
   public int horseIndex;
   private static int counter2;
   private int baseY;
   public static final String[] attributeNames;
   private static String[] pageTitles;
   private static final String[] actionLabels2;
   private static int attributeMode;
   private boolean feedMode;
   private static int attributeIndex;
   private static int amount;
   private static String[] actionCommands;
   private static String[] extraCommands;
   private static String[] horseCommands;
   private static String[] basicCommands;
   private ScrollList feedMenu;
   private ScrollList actionMenu;
   private ScrollList confirmMenu;
   private ScrollList overlayA;
   private ScrollList overlayB;
   private static CharSprite horsePanel;
   private boolean detailsOpen;
   public SlotState currentItem;
   public RichTextView bodyText;
   private RichTextView detailPanel2;
   private boolean awaitingResult;
   private int activeSlot;
   private RichTextView detailBox;
   private LoginForm addFriendDialog;
   private ScrollList confirmMenu2;
   private int helpIndex;
   TextField inputField3;
   boolean dirty;
   public int count;
   private String[] menuLabels;
   public int[] rowHeights;
   public Vector[] itemLists;
   public int rowCount;
   public static int screenWidth;

   // Key handler of the mount screen; returns false when the key leaves the screen.
   public final boolean handleKey5(int key) {
      try {
         // When the selected slot is free, only key 16384 leaves the screen. Every other key goes
         // to handleKey6, and none of the overlays below are consulted.
         if (isSlotFree(this.game.player, this.horseIndex)) {
            switch (key) {
               case 16384:
                  return false;
               default:
                  this.handleKey6(key);
                  return true;
            }
         }

         // Open overlays take keys in a fixed priority: overlayB first, then the item view, the
         // amount input, feed mode, and finally the per-type menus. Reordering these checks
         // changes which one consumes a key.
         if (this.overlayB != null) {
            switch (key) {
               case 256:
               case 8192:
               case 8388608: {
                  DataBuffer buffer = new DataBuffer();
                  buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                  buffer.output.writeInt(-4);
                  // The overlay index is shifted by 5 before sending, so the first entry sends 5
                  // and the second sends 6.
                  buffer.output.writeInt(this.overlayB.selected + 5);
                  Message message = new Command2((byte)28, (byte)1, this.game.player.playerId, 0, buffer);
                  message.listener = this;
                  ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                  // The static horsePanel is dropped together with the overlay once the request is
                  // queued, and the same happens at 426. Because it is static, this affects every
                  // instance.
                  horsePanel = null;
                  this.overlayB = null;
                  break;
               }
               case 16384:
                  this.overlayB = null;
                  break;
               default:
                  this.overlayB.handleKey(key);
                  break;
            }

            return true;
         }

         if (this.currentItem != null) {
            switch (key) {
               case 256:
               case 8192:
               case 8388608:
                  // A horseId of -1 is treated the same as no horse. The item is used only when
                  // the slot holds a real horse.
                  if (this.game.player.getStable().horses[this.horseIndex] != null && this.game.player.getStable().horses[this.horseIndex].horseId != -1) {
                     if (this.currentItem.getOwner() instanceof Card) {
                        this.useItem(this.currentItem, this.currentItem.enabled ? 1 : 0, 1);
                        break;
                     }

                     if (this.currentItem.getOwner() instanceof Equipment) {
                        // The equipment's stat 5 minus 11 gives the equipment index, so a stat of
                        // 13 targets index 2.
                        this.sendEquipItem(this.currentItem, ((Equipment)this.currentItem.getOwner()).getStat(5) - 11);
                     }
                     break;
                  }

                  // With no horse in the slot, a message is shown and the item view stays open.
                  this.game.showMessage("\u6b64\u680f\u6ca1\u6709\u9a91\u5ba0");
                  break;
               case 16384:
                  // Leaving the item view also clears the horse state, and returns false to leave
                  // the screen.
                  this.currentItem = null;
                  this.clearHorse();
                  return false;
               default:
                  this.handleKey6(key);
                  break;
            }

            return true;
         }

         // While awaiting a result, keys feed the amount input. Confirm acts on the item currently
         // selected by the player, not on currentItem.
         if (this.awaitingResult) {
            switch (key) {
               case 256:
               case 8192:
                  if (this.feedMode) {
                     if (this.game.player.getSelectedItem() != null) {
                        if (this.activeSlot == 0) {
                           Card card = (Card)this.game.player.getSelectedItem().getOwner();
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-9);
                           buffer.output.writeInt(card.id);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.playerId, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                        } else if (this.activeSlot == 1) {
                           (new StringBuffer()).append("\u9009\u62e9\u9a91\u5ba0\u9650\u65f6\u9053\u5177\uff1a").append(this.currentItem.count).append(",prop_:").append(((Card)this.currentItem.getOwner()).iconId).toString();
                        } else {
                           (new StringBuffer()).append("send_horse_equ horse_equ_index=").append(this.activeSlot).toString();
                           // Slots 2 to 4 map onto equipment indexes 0 to 2, so activeSlot 3 sends
                           // equipment index 1. The same offset is used at 259 and 351.
                           this.sendEquipItem(this.game.player.getSelectedItem(), this.activeSlot - 2);
                        }

                        // The flag is cleared only when an item was selected in feed mode. With
                        // nothing selected, input stays open. In the non-feed path the flag is
                        // left set after the item is used.
                        this.awaitingResult = false;
                     }
                  } else if (this.game.player.getSelectedItem() != null) {
                     this.useItem(this.game.player.getSelectedItem(), this.game.player.getSelectedItem().enabled ? 1 : 0, this.game.inputValue);
                  }

                  this.currentItem = null;
                  break;
               case 16384:
                  this.awaitingResult = false;
                  this.game.stopInput();
                  break;
               default:
                  // Other keys move the selection in the input. Direction keys also reload the
                  // amount from the newly selected item.
                  this.game.player.setLastKey(key);
                  this.game.handleInputKey(key);
                  switch (key) {
                     case 2:
                     case 4:
                     case 32:
                     case 64: {
                        int itemCount = this.game.player.getSelectedItem().index;
                        // The input amount is capped at 99, matching the limit passed to
                        // setInputLayout. An index of 150 gives 99, and an index of 7 stays 7.
                        this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                        // The input box sits at x 120, or is right-aligned to 120 when alignMode
                        // is nonzero. For y, with cellHeight 20, gridCols 6 and gridRowOffset 1,
                        // the result is 167 + 20*(3-1) + 10 + 2 = 219.
                        this.game.setInputLayout(this.game.player.alignMode == 0 ? 120 : 120 - this.game.inputWidth,
                              167 + MainMIDlet.cellHeight * (this.game.player.gridCols / 2 - this.game.player.gridRowOffset) + MainMIDlet.cellHeight / 2 + 2, 99);
                        return true;
                     }
                     default:
                        return true;
                  }
            }

            return true;
         }

         if (this.feedMode) {
            if (this.detailsOpen) {
               switch (key) {
                  case 256:
                  case 8192:
                  case 16384:
                  case 8388608:
                     this.detailsOpen = false;
                     this.detailPanel2 = null;
                     break;
                  default:
                     break;
               }

               return true;
            }

            if (this.overlayA != null) {
               switch (key) {
                  case 256:
                  case 8192:
                  case 8388608:
                     // Overlay choices are matched by label text, not by position, because the
                     // overlay is built from different subsets of actionLabels depending on the
                     // slot. The entries of actionLabels must therefore stay distinct.
                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[0])) {
                        switch (this.activeSlot) {
                           case 0:
                              // Each equipment slot has its own onEnter code: slot 0 uses -10, and
                              // slots 2, 3 and 4 use 11, 12 and 13.
                              this.onEnter(-10);
                              break;
                           case 2:
                              this.onEnter(11);
                              break;
                           case 3:
                              this.onEnter(12);
                              break;
                           case 4:
                              this.onEnter(13);
                              break;
                           default:
                              break;
                        }

                        // For every option except the first, slot 1 sends no onEnter code, but the
                        // next keys still go to the amount input above.
                        this.awaitingResult = true;
                        break;
                     }

                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[2])) {
                        if (this.activeSlot == 1) {
                           Horse horse = this.game.player.getStable().horses[this.horseIndex];
                           this.sendItemRequest(1, horse.mount.id, horse.mount.iconId, 1, horse.mount);
                           break;
                        }

                        this.detailsOpen = true;
                        break;
                     }

                     if (this.overlayA.items[this.overlayA.selected][0].equals(this.actionLabels[1])) {
                        if (this.activeSlot == 0) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-9);
                           // Sending 0 in place of a card id is the slot-0 request for the second
                           // action. Compare 142, which sends the chosen card's id with the same
                           // -9 code.
                           buffer.output.writeInt(0);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.playerId, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                           break;
                        }

                        if (this.activeSlot == 1) {
                           this.sendUnequipCard((Card)null, this.game.player.getStable().horses[this.horseIndex]);
                           break;
                        }

                        this.sendEquipItem(null, this.activeSlot - 2);
                     }
                     break;
                  case 16384:
                     break;
                  default:
                     this.overlayA.handleKey(key);
                     return true;
               }

               // Any confirm key or key 16384 closes the overlay. Other keys return early above,
               // so the overlay stays open.
               this.overlayA = null;
               return true;
            }

            // Slot cursor moves between a row of slots 0, 1 and 2 and a row of slots 3 and 4. Keys
            // 2 and 64 both jump rows: 0 or 1 go to 3, 2 goes to 4, 3 goes to 0 and 4 goes to 2.
            // So going down from 1 and back up lands on 0, not 1.
            switch (key) {
               case 2:
               case 64:
               case 1048576:
               case 67108864:
                  switch (this.activeSlot) {
                     case 0:
                     case 1:
                        this.activeSlot = 3;
                        break;
                     case 2:
                        this.activeSlot = 4;
                        break;
                     case 3:
                        this.activeSlot = 0;
                        break;
                     case 4:
                        this.activeSlot = 2;
                        break;
                     default:
                        break;
                  }
                  break;
               // Moving left wraps within each row: 0 goes to 2, 1 to 0, 2 to 1, 3 to 4 and 4 to
               // 3.
               case 4:
               case 4194304:
                  switch (this.activeSlot) {
                     case 0:
                        this.activeSlot = 2;
                        break;
                     case 1:
                     case 2:
                     case 4:
                        --this.activeSlot;
                        break;
                     case 3:
                        this.activeSlot = 4;
                        break;
                     default:
                        break;
                  }
                  break;
               // Moving right wraps within each row: 0 goes to 1, 1 to 2, 2 to 0, 3 to 4 and 4 to
               // 3.
               case 32:
               case 16777216:
                  switch (this.activeSlot) {
                     case 0:
                     case 1:
                     case 3:
                        ++this.activeSlot;
                        break;
                     case 2:
                        this.activeSlot = 0;
                        break;
                     case 4:
                        this.activeSlot = 3;
                        break;
                     default:
                        break;
                  }
                  break;
               case 256:
               case 8192:
               case 8388608:
                  // Slot 0 offers the second action only when lineage is not -1. Otherwise it
                  // offers just the first.
                  if (this.activeSlot == 0 && this.game.player.getStable().horses[this.horseIndex].lineage != -1) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[0], this.actionLabels[1]});
                     break;
                  }

                  if (this.activeSlot == 0) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[0]});
                     break;
                  }

                  // Slot 1 offers its actions only when a mount is present. With no mount the key
                  // does nothing and no overlay opens.
                  if (this.activeSlot == 1 && this.game.player.getStable().horses[this.horseIndex].mount != null) {
                     this.overlayA = new ScrollList(new String[]{this.actionLabels[1], this.actionLabels[2]});
                     break;
                  }

                  if (this.activeSlot != 1) {
                     // An empty equipment slot offers only the first action. A filled slot offers
                     // all of actionLabels.
                     if (this.game.player.getStable().horses[this.horseIndex].equipment[this.activeSlot - 2] == null) {
                        this.overlayA = new ScrollList(new String[]{this.actionLabels[0]});
                        break;
                     }

                     this.overlayA = new ScrollList(this.actionLabels);
                  }
                  break;
               case 16384:
                  this.feedMode = false;
                  break;
               default:
                  break;
            }

            return true;
         }

         // With no horse in the slot, every key is swallowed, including 16384, so the screen is
         // not left from here.
         if (this.game.player.getStable().horses[this.horseIndex] == null) {
            return true;
         }

         // Type 0 horses use actionMenu and confirmMenu, which are matched by label. Type 1 horses
         // use feedMenu, which is matched by fixed position 0 to 9. That fixed order must stay in
         // step with the entries buildHorseList creates.
         switch (this.game.player.getStable().horses[this.horseIndex].type) {
            case 0:
               if (this.confirmMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        switch (this.confirmMenu.selected) {
                           case 0:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 0);
                              return true;
                           case 1:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 1);
                              return true;
                           default:
                              return true;
                        }
                     case 16384:
                        this.confirmMenu = null;
                        break;
                     default:
                        this.confirmMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               if (this.actionMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        // Menu entries are matched against basicCommands and horseCommands by
                        // text. This works even when the menu is the concatenation built at 472.
                        if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[0])) {
                           this.awaitingResult = true;
                           this.game.player.sendAction(-2);
                           this.game.startInput();
                           // With nothing to feed, the input is hidden and the amount is forced to
                           // 0, so a later confirm cannot send a stale count.
                           if (this.game.player.getSelectedItem() == null) {
                              this.game.setInputVisible(false);
                              this.game.showMessage("\u6ca1\u6709\u9053\u5177\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                              this.game.inputValue = 0;
                           } else {
                              int itemCount = this.game.player.getSelectedItem().index;
                              this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                           }
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[1])) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(-1);
                           buffer.output.writeInt(1);
                           Message message = new Command2((byte)28, (byte)1, this.game.player.playerId, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                           horsePanel = null;
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[2])) {
                           this.confirmMenu = new ScrollList(new String[]{actionCommands[2], actionCommands[3]});
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(basicCommands[3])) {
                           InfoCard dialog = new InfoCard("\u786e\u5b9a\u8981\u4e22\u5f03\u8fd9\u4e2a\u9a91\u5ba0\u86cb\uff1f");
                           // The discard confirmation carries request 28/8 with this horse's id.
                           // The alert reports back to this screen through its listener attribute.
                           dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 8, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                           dialog.setSoftKey(24, "!back");
                           dialog.setAttr("listener", this);
                           MainCanvas.showAlert(dialog);
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[0])) {
                           // overlayB comes from createSexMenu. Its confirm is handled at the top
                           // of this method with the +5 offset.
                           this.overlayB = createSexMenu();
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[2])) {
                           Horse horse = this.game.player.getStable().horses[this.horseIndex];
                           this.sendItemRequest(8, horse.horseId, horse.coat, 2, horse);
                        } else if (this.actionMenu.items[this.actionMenu.selected][0].equals(horseCommands[3])) {
                           this.showRenewDialog(this.game.player.getStable().horses[this.horseIndex]);
                        }

                        this.actionMenu = null;
                        break;
                     case 16384:
                        this.actionMenu = null;
                        this.showEmptyMenu();
                        break;
                     default:
                        this.actionMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               // handleKey6 gets first chance before the action menu opens. If it consumes the
               // key, no menu is built.
               if (this.handleKey6(key)) {
                  return true;
               }

               switch (key) {
                  case 256:
                  case 8192:
                  case 8388608:
                     // A nonzero coat with zero wins offers horseCommands. A nonzero coat with
                     // wins offers basicCommands followed by extraCommands. A zero coat offers
                     // basicCommands only.
                     if (this.game.player.getStable().horses[this.horseIndex].coat != 0) {
                        if (this.game.player.getStable().horses[this.horseIndex].wins == 0) {
                           this.actionMenu = new ScrollList(horseCommands);
                           break;
                        }

                        String[] commands = new String[basicCommands.length + extraCommands.length];
                        System.arraycopy(basicCommands, 0, commands, 0, basicCommands.length);
                        System.arraycopy(extraCommands, 0, commands, basicCommands.length, extraCommands.length);
                        this.actionMenu = new ScrollList(commands);
                        break;
                     }

                     this.actionMenu = new ScrollList(basicCommands);
                     break;
                  case 16384:
                     return false;
                  default:
                     break;
               }
               break;
            case 1:
               if (this.feedMenu != null) {
                  switch (key) {
                     case 256:
                     case 8192:
                     case 8388608:
                        switch (this.feedMenu.selected) {
                           case 0:
                              this.awaitingResult = true;
                              this.game.player.sendAction(-16);
                              this.game.startInput();
                              this.game.setInputLabel("\u6570\u91cf:");
                              if (this.game.player.getSelectedItem() == null) {
                                 this.game.showMessage("\u60a8\u6ca1\u6709\u88c5\u5907\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                                 this.game.setInputVisible(false);
                              } else {
                                 int itemCount = this.game.player.getSelectedItem().index;
                                 this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                              }

                              this.game.setInputLayout(this.game.player.alignMode == 0 ? 120 : 120 - this.game.inputWidth,
                                    167 + MainMIDlet.cellHeight * (this.game.player.gridCols / 2 - this.game.player.gridRowOffset) + MainMIDlet.cellHeight / 2 + 2, 99);
                              ((GameFrameCanvas)this.game).setMenuCommands(new int[]{16, 0, 24});
                              break;
                           case 1:
                              this.awaitingResult = true;
                              this.game.player.sendAction(-10);
                              this.game.startInput();
                              this.game.setInputLabel("\u6570\u91cf:");
                              if (this.game.player.getSelectedItem() == null) {
                                 this.game.showMessage("\u60a8\u6ca1\u6709\u9053\u5177\u53ef\u4ee5\u5582\u517b\u9a91\u5ba0");
                                 this.game.setInputVisible(false);
                              } else {
                                 int itemCount = this.game.player.getSelectedItem().index;
                                 this.game.inputValue = itemCount > 99 ? 99 : itemCount;
                                 this.game.setInputLayout(this.game.player.alignMode == 0 ? 120 : 120 - this.game.inputWidth,
                                       167 + MainMIDlet.cellHeight * (this.game.player.gridCols / 2 - this.game.player.gridRowOffset) + MainMIDlet.cellHeight / 2 + 2, 99);
                              }

                              ((GameFrameCanvas)this.game).setMenuCommands(new int[]{16, 0, 24});
                              break;
                           case 2:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 0);
                              break;
                           case 3:
                              this.handleKey6Sub(this.game.player.getStable().horses[this.horseIndex].horseId, 1);
                              break;
                           case 4:
                              this.feedMode = true;
                              break;
                           case 5: {
                              // Only a horse other than the stable's current horse may be sent
                              // this request. Otherwise a message is shown instead.
                              if (this.game.player.getStable().currentHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                                 this.game.showMessage("\u53ea\u6709\u4f11\u606f\u7684\u9a91\u5ba0\u624d\u80fd\u8fdb\u5316");
                                 break;
                              }

                              InfoCard dialog = new InfoCard((new StringBuffer()).append("\u662f\u5426\u60f3\u8fdb\u5316").append(this.game.player.getStable().horses[this.horseIndex].name).append("?").toString());
                              dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 12, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                              dialog.setSoftKey(24, "!back");
                              dialog.setAttr("listener", this);
                              MainCanvas.showAlert(dialog);
                              break;
                           }
                           case 6: {
                              // Same rule as 538: the current horse is refused with a message
                              // before the request is built.
                              if (this.game.player.getStable().currentHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                                 this.game.showMessage("\u53ea\u6709\u4f11\u606f\u7684\u5ba0\u7269\u624d\u53ef\u4ee5\u8fdb\u884c\u54c1\u8d28\u63d0\u5347");
                                 break;
                              }

                              DataBuffer buffer = new DataBuffer();
                              buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                              Message message = new Command2((byte)28, (byte)13, this.game.player.playerId, 0, buffer);
                              message.listener = this;
                              ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                              break;
                           }
                           case 7: {
                              InfoCard dialog = new InfoCard("\u786e\u5b9a\u8981\u4e22\u5f03\u8fd9\u4e2a\u9a91\u5ba0\uff1f");
                              dialog.setOption(1, ScreenManager.buildSendPt(true, 28, 8, new Object[]{new Integer(this.game.player.getStable().horses[this.horseIndex].horseId)}));
                              dialog.setSoftKey(24, "!back");
                              dialog.setAttr("listener", this);
                              MainCanvas.showAlert(dialog);
                              break;
                           }
                           case 8: {
                              Horse horse = this.game.player.getStable().horses[this.horseIndex];
                              this.sendItemRequest(8, horse.horseId, horse.coat, 2, horse);
                              break;
                           }
                           case 9:
                              this.showRenewDialog(this.game.player.getStable().horses[this.horseIndex]);
                              break;
                           default:
                              break;
                        }

                        return true;
                     case 16384:
                        // Backing out of feedMenu redraws whichever page attributeMode points to
                        // before the menu is dropped.
                        if (attributeMode == 0) {
                           this.showFeedMenu();
                        } else {
                           this.showTrainMenu();
                        }

                        this.feedMenu = null;
                        break;
                     default:
                        this.feedMenu.handleKey(key);
                        break;
                  }

                  return true;
               }

               // As for type 0, handleKey6 may consume the key before the attribute pages see it.
               if (this.handleKey6(key)) {
                  return true;
               }

               // attributeMode, attributeIndex and amount are static, so the page and cursor carry
               // over between instances of this screen.
               if (attributeMode == 0) {
                  switch (key) {
                     case 2:
                     case 1048576:
                        // Moving up stops at index 0. Moving down past the last attribute switches
                        // to page 1 instead of advancing.
                        if (attributeIndex != 0) {
                           --attributeIndex;
                        }
                        break;
                     case 64:
                     case 67108864:
                        (new StringBuffer()).append("horse_attribute_index = ").append(attributeIndex).toString();
                        if (attributeIndex == attributeNames.length - 1) {
                           attributeMode = 1;
                           this.showTrainMenu();
                           break;
                        }

                        ++attributeIndex;
                        break;
                     case 256:
                     case 8388608: {
                        if (attributeIndex == 0) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                           buffer.output.writeInt(0);
                           buffer.output.writeInt(1);
                           Message message = new Command2((byte)28, (byte)2, this.game.player.playerId, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                           break;
                        }

                        DataBuffer buffer = new DataBuffer();
                        buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                        // Index 0 is handled by the branch above, so here attributeIndex is at
                        // least 1 and is sent plus one. Index 1 sends 2, and the value 1 is never
                        // sent from this path.
                        buffer.output.writeInt(attributeIndex == 0 ? 0 : attributeIndex + 1);
                        buffer.output.writeInt(1);
                        Message message = new Command2((byte)28, (byte)2, this.game.player.playerId, 0, buffer);
                        message.listener = this;
                        ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                        break;
                     }
                     case 8192:
                        // Key 8192 opens the horse list, passing whether the coat is nonzero. The
                        // same happens at 703.
                        this.feedMenu = this.buildHorseList(this.game.player.getStable().horses[this.horseIndex].coat != 0);
                        break;
                     case 16384:
                        return false;
                     default:
                        break;
                  }
                  break;
               }

               // On page 1, amount is a two-position cursor, 0 or 1. Moving up from 0 returns to
               // page 0.
               if (attributeMode == 1) {
                  switch (key) {
                     case 2:
                     case 1048576:
                        if (amount == 0) {
                           attributeMode = 0;
                           this.showFeedMenu();
                           break;
                        }

                        if (amount == 1) {
                           amount = 0;
                        }
                        break;
                     case 64:
                     case 67108864:
                        if (amount == 0) {
                           amount = 1;
                        }
                        break;
                     case 256:
                     case 8388608: {
                        // Position 0 makes this horse current by sending the old and new ids, and
                        // only if it is not already current. Position 1 sends the current id with
                        // -1, and only when this horse is the current one.
                        int currentHorseId = this.game.player.getStable().currentHorseId;
                        if (amount == 0) {
                           if (currentHorseId != this.game.player.getStable().horses[this.horseIndex].horseId) {
                              DataBuffer buffer = new DataBuffer();
                              buffer.output.writeInt(currentHorseId);
                              buffer.output.writeInt(this.game.player.getStable().horses[this.horseIndex].horseId);
                              Message message = new Command2((byte)28, (byte)4, this.game.player.playerId, 0, buffer);
                              message.listener = this;
                              ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                           }
                           break;
                        }

                        if (currentHorseId == this.game.player.getStable().horses[this.horseIndex].horseId) {
                           DataBuffer buffer = new DataBuffer();
                           buffer.output.writeInt(currentHorseId);
                           buffer.output.writeInt(-1);
                           Message message = new Command2((byte)28, (byte)4, this.game.player.playerId, 0, buffer);
                           message.listener = this;
                           ((GameFrameCanvas)this.game).wapConnection.sendPacket((Command2)message);
                        }
                        break;
                     }
                     case 8192:
                        this.feedMenu = this.buildHorseList(this.game.player.getStable().horses[this.horseIndex].coat != 0);
                        break;
                     case 16384:
                        return false;
                     default:
                        break;
                  }
               }
               break;
            default:
               break;
         }

         return true;
      } catch (Throwable thrown) {
         // Every exception goes through rethrow, including the checked ones from the DataBuffer
         // writes. The throw statement also lets the method end without a return value.
         throw rethrow(thrown);
      }
   }
}
