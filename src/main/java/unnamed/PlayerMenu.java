/*
 * Runs the field-map mode of a RiskScene: it draws the map and its overlays, routes each key press
 * to the topmost open layer, moves the player and rolls encounters every update, and handles the
 * server replies to the requests it sends. onKey checks the layers in a fixed order: the scene's
 * page panel, then the viewed hero's detail screen with its item menu, item preview, info card and
 * list menu, then the action menu, then the target list, and finally plain field keys. render uses
 * the same order for which overlay it draws. The action menu and the target list share state. The
 * chosen action id stays in actionMenu.headers[0][0], so the target list reads it when the player
 * confirms a target, and the action menu is only hidden, not cleared, while targets are shown.
 * Network requests set this object or the scene as the reply listener, and onMessage turns
 * "observe" replies into viewedHero.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class PlayerMenu implements Scene {

  /**
   * Menu labels. The array position of each label is the action id that the onKey switches test,
   * so entries must not be reordered.
   */
  private final String[] actionNames;
  /**
   * Action id lists, chosen in onKey by whether the player's group is single, whether the player
   * leads it, and whether the role has a faction. Only the solo lists hold 3 (join team), only the
   * leader lists hold 5 and only the member lists hold 4. The guild lists add 10, and the solo
   * guild list also adds 12.
   */
  private final int[] soloGuildActions;
  private final int[] soloActions;
  private final int[] leaderGuildActions;
  private final int[] leaderActions;
  private final int[] memberGuildActions;
  private final int[] memberActions;
  /**
   * Row labels of the slot menu. onKey compares the selected row's text against these strings, so
   * index 0 opens the item preview and index 1 requests how the item is obtained.
   */
  private final String[] itemOptions;
  /**
   * Detail view of another player. It is built from the reply to an "observe" request and set back
   * to null when the view is closed.
   */
  private HeroView viewedHero;
  private boolean showingItem;
  private ScrollList targetList;
  private ScrollList actionMenu;
  private ScrollList itemMenu;
  private InfoCard infoCard;
  /**
   * Link text of the open info card. The empty string means the card has no link, and confirming
   * it then only closes the card.
   */
  private String infoLink;
  private final RiskScene scene;

  @Override
  public final void onMessageSent(Message message) {}

  @Override
  public final void switchScene(int sceneId) {}

  PlayerMenu(final RiskScene riskscene) {
    this.scene = riskscene;
    this.actionNames = new String[] { "观察", "献花", "邀请入队", "加入队伍", "离开队伍", "解散队伍", "交易", "好友", "PK", "聊天", "邀请帮派",
        "黑名单", "帮派征战" };
    this.soloGuildActions = new int[] { 0, 1, 2, 3, 6, 7, 8, 9, 10, 12 };
    this.soloActions = new int[] { 0, 1, 2, 3, 6, 7, 8, 9 };
    this.leaderGuildActions = new int[] { 0, 1, 2, 5, 6, 7, 8, 9, 10 };
    this.leaderActions = new int[] { 0, 1, 2, 5, 6, 7, 8, 9 };
    this.memberGuildActions = new int[] { 0, 1, 4, 6, 7, 8, 9, 10 };
    this.memberActions = new int[] { 0, 1, 4, 6, 7, 8, 9 };
    this.itemOptions = new String[] { "查看属性", "获得方式" };
  }

  @Override
  public final void render(final Graphics b2d) {
    // Draws the map first, then the labels of NPCs that are on screen, then item labels. Every
    // exception in this block is swallowed, so a failing label does not stop the overlays below
    // from being drawn.
    scene.view.paint(b2d);
    System.currentTimeMillis();
    try {
      final Enumeration elements = scene.unitsById.elements();
      while (elements.hasMoreElements()) {
        final Npc npc = (Npc) elements.nextElement();
        if (scene.view.isVisible(npc.sprite)) {
          npc.drawLabel(b2d);
        }
      }
      // Advances each of the three shared NPC script files by one frame per render call.
      for (int i = 0; i < 3; ++i) {
        Npc.scriptFiles[i].nextFrame();
      }
      final Enumeration elements2 = scene.itemsByCode.elements();
      while (elements2.hasMoreElements()) {
        ((HeroView) elements2.nextElement()).drawLabel(b2d);
      }
    } catch (Exception ex) {}
    // The overlays are exclusive and return early. The scene panel hides everything else, and a
    // visible action menu hides the target list and the HUD.
    if (RiskScene.getPanel(scene) != null) {
      RiskScene.getPanel(scene).draw(b2d);
      return;
    }
    if (this.actionMenu != null && this.actionMenu.visible) {
      this.actionMenu.draw(b2d);
      return;
    }
    if (this.targetList != null) {
      this.targetList.draw(b2d);
    }
    // While a hero view is open, its layers are drawn bottom to top and the field HUD is skipped.
    if (this.viewedHero != null) {
      this.viewedHero.drawDetails(b2d);
      if (this.itemMenu != null) {
        this.itemMenu.draw(b2d);
      }
      if (this.showingItem) {
        GuildScreen.drawItemPreview(b2d, this.viewedHero.getItem(HeroView.slotTypes[this.viewedHero.selectedSlot]));
      }
      if (this.viewedHero.listMenu != null) {
        this.viewedHero.listMenu.draw(b2d);
      }
      if (this.infoCard != null) {
        this.infoCard.draw(b2d, 2950917);
      }
      return;
    }
    try {
      // The HUD elements are controlled by settings flags. Index 3 turns on the minimap and index
      // 2 the status bar.
      if (GameFrameCanvas.settingValues[0][3] == 1) {
        RiskScene.drawMinimap(scene, b2d);
      }
    } catch (Exception ex2) {}
    if (GameFrameCanvas.settingValues[0][2] == 1) {
      AbstractScene.game.player.drawStatus(b2d, 10, 0);
    }
    final Role role;
    // Shows the warning icon when fewer than eight bag places are free. For example, a reserve of
    // 40 with 33 entries gives 7, so the icon is drawn. Anchor 20 is TOP|LEFT.
    if ((role = AbstractScene.game.player.getRole()).reserve - AbstractScene.game.player.getRole().bag.getEntryCount() < 8) {
      b2d.drawImage(ResManager.faceImages[32], 2, 48, 20);
    }
    // The peaceful icon blinks. Bit 3 of the tick counter is set for ticks 8 to 15, 24 to 31 and
    // so on, so it is on for 8 ticks and off for 8 ticks. It sits 5 pixels to the right of the
    // warning icon's width.
    if (RiskScene.peaceful && (MainMIDlet.tick >> 3 & 0x1) == 0x1) {
      b2d.drawImage(ResManager.faceImages[34], 2 + ResManager.faceImages[32].getWidth() + 5, 48, 20);
    }
  }

  @Override
  public final void release() {}

  @Override
  public final void init() {
    // The talk scripts run only when the scene code starts with the player's grade, with "!" plus
    // the grade, or with "3". For grade 2, "2…" and "!2…" match, but "12…" does not.
    if (scene.sceneCode.startsWith(Integer.toString(AbstractScene.game.player.getRole().grade))
        || scene.sceneCode.startsWith("!" + Integer.toString(AbstractScene.game.player.getRole().grade))
        || scene.sceneCode.startsWith(Integer.toString(3))) {
      final Enumeration elements = scene.unitsById.elements();
      while (elements.hasMoreElements()) {
        final Npc npc = (Npc) elements.nextElement();
        // Each NPC that is on screen and has a talk handler gets its icon cleared and its onTalk
        // event dispatched while the handler is paused. The handler is unpaused afterwards.
        if (scene.view.isVisible(npc.sprite) && npc.talkHandler != null) {
          npc.setIconIndex(-1);
          npc.talkHandler.setPaused(true);
          npc.talkHandler.dispatch("onTalk", null, true);
          npc.talkHandler.setPaused(false);
        }
      }
    }
  }

  @Override
  public final boolean onKey(final int keyCode) {
    try {
      // The scene's multi-page panel takes every key while it exists. Key 8192 stores the selected
      // row's text for the current page and moves on, and every other key scrolls the list.
      if (RiskScene.getPanel(scene) != null) {
        switch (keyCode) {
        case 8192: {
          RiskScene.getLabels(scene)[RiskScene.getPageIndex(scene)] = RiskScene.getPanel(scene).items[RiskScene.getPanel(scene).selected][0].toString();
          RiskScene.nextPageIndex(scene);
          // If pages remain, the next page's list is built with its page name as a title, 222
          // pixels wide, at origin (120, 10).
          if (RiskScene.getPageIndex(scene) < scene.pageNames.length) {
            RiskScene.setPanel(scene, new ScrollList(scene.pageOptions[RiskScene.getPageIndex(scene)]));
            RiskScene.getPanel(scene)
                .setScrollbar(new RichTextView(scene.pageNames[RiskScene.getPageIndex(scene)], MainMIDlet.font, 222, ScrollList.rowHeight));
            RiskScene.getPanel(scene).getScrollbar().setAlignment(17);
            RiskScene.getPanel(scene).getScrollbar().setOrigin(120, 10);
            RiskScene.getPanel(scene).getScrollbar().setColor(16774102);
            RiskScene.getPanel(scene).setVisible(true);
          } else {
            // After the last page, the reply is written as pageCount, the number of labels, and
            // then one (pageId, label) pair per label. pageIds is indexed by the labels' length,
            // so it must be at least that long. The panel and page arrays are cleared once the
            // reply is sent.
            final DataBuffer dataBuffer = new DataBuffer();
            dataBuffer.output.writeInt(scene.pageCount);
            dataBuffer.output.writeInt(RiskScene.getLabels(scene).length);
            for (int i = 0; i < RiskScene.getLabels(scene).length; ++i) {
              dataBuffer.output.writeInt(scene.pageIds[i]);
              dataBuffer.output.writeUTF(RiskScene.getLabels(scene)[i]);
            }
            final Message message = new Command2((byte) 24, (byte) 3, AbstractScene.game.player.id, 0, dataBuffer);
            message.listener = scene;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message);
            RiskScene.setPanel(scene, null);
            scene.pageOptions = null;
            scene.pageIds = null;
            scene.pageNames = null;
          }
          break;
        }
        default: {
          RiskScene.getPanel(scene).handleKey(keyCode);
          break;
        }
        }
        return true;
      }
      if (this.viewedHero != null) {
        // While the slot menu is open it takes all keys. Either confirm key acts on the selected
        // row and then closes the menu. Key 16384 closes it and restores the detail view's
        // commands.
        if (this.itemMenu != null) {
          switch (keyCode) {
          case 8192:
          case 256: {
            if (this.itemMenu.items[this.itemMenu.selected][0].equals(this.itemOptions[0])) {
              ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 0, 24 });
              this.showingItem = true;
            } else if (this.itemMenu.items[this.itemMenu.selected][0].equals(this.itemOptions[1])) {
              this.viewedHero.sendRequest(HeroView.slotTypes[this.viewedHero.selectedSlot]);
            }
            this.itemMenu = null;
            break;
          }
          case 16384: {
            this.itemMenu = null;
            ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 40 });
            break;
          }
          default: {
            this.itemMenu.handleKey(keyCode);
            break;
          }
          }
          return true;
        }
        // The item preview swallows every key, and only 16384 closes it.
        if (this.showingItem) {
          switch (keyCode) {
          case 16384: {
            this.showingItem = false;
            ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 40 });
            break;
          }
          }
          return true;
        }
        // Hero sub-state 2 has its own layers: info card, then list menu, then slot selection. Any
        // other state only supports closing the view and the view's own key handling.
        switch (this.viewedHero.subState) {
        default: {
          switch (keyCode) {
          case 16384: {
            this.viewedHero = null;
            resume();
            break;
          }
          default: {
            this.viewedHero.handleKey9(keyCode);
            break;
          }
          }
          break;
        }
        case 2: {
          if (this.infoCard != null) {
            switch (keyCode) {
            case 16384: {
              ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 40 });
              this.infoCard = null;
              break;
            }
            // When the card has a link, the key is passed to the card, which holds the link as its
            // left command. The card and the whole hero view are then closed and the field
            // commands are restored.
            case 8192:
            case 256: {
              if (this.infoLink.equals("")) {
                ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 40 });
                this.infoCard = null;
                break;
              }
              ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 2, 30 });
              this.infoCard.onKey(keyCode);
              this.infoCard = null;
              this.viewedHero = null;
              break;
            }
            default: {
              this.infoCard.onKey(keyCode);
              break;
            }
            }
            return true;
          }
          if (this.viewedHero.listMenu != null) {
            switch (keyCode) {
            case 16384: {
              ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 40 });
              this.viewedHero.choiceTitles = null;
              this.viewedHero.choiceTexts = null;
              this.viewedHero.listEntries = null;
              this.viewedHero.listMenu = null;
              break;
            }
            case 8192:
            case 256: {
              // Limits the card text height. With a line height of 16, the maximum is 320 - 112 -
              // 20 = 188 pixels and the minimum is 64.
              final int maxTextHeight = 320 - 7 * MainMIDlet.lineHeight - 20;
              final int minTextHeight = 4 * MainMIDlet.lineHeight;
              this.infoCard = new InfoCard(this.viewedHero.listEntries[this.viewedHero.listMenu.selected][0], minTextHeight, maxTextHeight);
              // Pins the card at y = 50 and centres its text view 10 pixels below half the view's
              // height. The text view is adjusted only when it exists.
              if (this.infoCard.textView != null) this.infoCard.textView.setOrigin(this.infoCard.textView.originX, 50 + (this.infoCard.textView.viewHeight >> 1) + 10);
              this.infoCard.setPosition(this.infoCard.posX, 50);
              this.infoLink = this.viewedHero.listEntries[this.viewedHero.listMenu.selected][1];
              // Column 1 of the chosen list entry is the link. An empty link gives the card only
              // "!back" commands, and a non-empty link becomes the card's left command.
              if (this.infoLink.equals("")) {
                ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 0, 24 });
                this.infoCard.setLeftCommand(0, "!back");
                this.infoCard.setRightCommand(24, "!back");
              } else {
                ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 13, 24, 0 });
                this.infoCard.setLeftCommand(13, this.viewedHero.listEntries[this.viewedHero.listMenu.selected][1]);
                this.infoCard.setRightCommand(24, "!back");
              }
              this.viewedHero.listMenu = null;
              break;
            }
            case 2:
            case 64: {
              // The list moves first, so the scrollbar text shows the choice text of the newly
              // selected row.
              this.viewedHero.listMenu.handleKey(keyCode);
              this.viewedHero.listMenu.getScrollbar().setText(this.viewedHero.choiceTexts[this.viewedHero.listMenu.selected]);
              break;
            }
            default: {
              this.viewedHero.listMenu.handleKey(keyCode);
              break;
            }
            }
            return true;
          }
          switch (keyCode) {
          case 8388608:
          case 256: {
            // Slots 9 and 11, and empty slots, offer only "how obtained". A filled slot of any
            // other kind also offers "view attributes".
            if (this.viewedHero.selectedSlot == 9 || this.viewedHero.selectedSlot == 11) {
              this.itemMenu = new ScrollList(new String[] { this.itemOptions[1] });
            } else if (this.viewedHero.getItem(HeroView.slotTypes[this.viewedHero.selectedSlot]) != null) {
              this.itemMenu = new ScrollList(this.itemOptions);
            } else {
              this.itemMenu = new ScrollList(new String[] { this.itemOptions[1] });
            }
            ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 1, 24 });
            break;
          }
          case 16384: {
            this.viewedHero = null;
            resume();
            break;
          }
          default: {
            this.viewedHero.handleKey9(keyCode);
            break;
          }
          }
          break;
        }
        }
        return true;
      }
      if (this.actionMenu != null && this.actionMenu.visible) {
        switch (keyCode) {
        case 256:
        case 8192:
        case 8388608: {
          final DataBuffer dataBuffer = new DataBuffer();
          // The action id is looked up through the list that was stored in the menu headers when
          // the menu opened, not through the row index.
          switch (((int[]) this.actionMenu.headers[0][0])[this.actionMenu.selected]) {
          // Leaving (4) and disbanding (5) the team need no target. They send an empty request,
          // close the menu and return, and the reply to 13/10 resets the player's group.
          case 4: {
            final Command2 command = new Command2((byte) 13, (byte) 10, AbstractScene.game.player.id, 0, dataBuffer);
            command.ready = false;
            command.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(command);
            this.actionMenu = null;
            return true;
          }
          case 5: {
            final Command2 command = new Command2((byte) 13, (byte) 9, AbstractScene.game.player.id, 0, dataBuffer);
            command.ready = false;
            command.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(command);
            this.actionMenu = null;
            return true;
          }
          default: {
            // The other actions first need a nearby player. Team invitation keeps only players
            // outside the player's group who are still single, and PK keeps only players outside
            // the player's group.
            HeroView[] units = RiskScene.findNearbyUnits(scene);
            switch (((int[]) this.actionMenu.headers[0][0])[this.actionMenu.selected]) {
            case 2: {
              // only players not in our team and not in any other team
              final Vector vector = new Vector();
              for (int i = 0; i < units.length; ++i) {
                if (!AbstractScene.game.player.mover.containsUnit(units[i]) && units[i].mover.isSingle()) {
                  vector.addElement(units[i]);
                }
              }
              units = new HeroView[vector.size()];
              vector.copyInto(units);
              break;
            }
            case 8: {
              final Vector vector = new Vector();
              for (int i = 0; i < units.length; ++i) {
                if (!AbstractScene.game.player.mover.containsUnit(units[i])) {
                  vector.addElement(units[i]);
                }
              }
              units = new HeroView[vector.size()];
              vector.copyInto(units);
              break;
            }
            default:
              break;
            }
            // Names are filled in the same order as units, so the target list's selected index
            // also indexes the units array stored in its headers. The action menu is only hidden
            // because its action id is still needed.
            if (units.length > 0) {
              final String[] names = new String[units.length];
              int length = units.length;
              while (--length >= 0) {
                names[length] = units[length].name;
              }
              this.targetList = new ScrollList(names);
              this.targetList.setHeaders(new HeroView[][] { units });
              this.actionMenu.setVisible(false);
              return true;
            }
            // With no candidates, a message is shown and the action menu stays open.
            AbstractScene.game.showMessage("周围无可操作的玩家");
            return true;
          }
          }
        }
        case 16384: {
          this.actionMenu = null;
          resume();
          break;
        }
        default: {
          this.actionMenu.handleKey(keyCode);
          break;
        }
        }
        return true;
      }
      if (this.targetList != null) {
        switch (keyCode) {
        case 8388608:
        case 256:
        case 8192: {
          // Confirming a target runs the stored action against units[selected]. Refusals return
          // early and leave both lists open, so the player can pick another target.
          final HeroView[] array = (HeroView[]) this.targetList.headers[0];
          final DataBuffer dataBuffer2 = new DataBuffer();
          switch (((int[]) this.actionMenu.headers[0][0])[this.actionMenu.selected]) {
          // Observe sends the target id as request 2/5, and onMessage builds viewedHero from the
          // reply.
          case 0: {
            dataBuffer2.output.writeInt(array[this.targetList.selected].id);
            final Message message = new Command2((byte) 2, (byte) 5, AbstractScene.game.player.id, 0, dataBuffer2);
            message.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message);
            break;
          }
          case 1: {
            // Gives the target's role name to the flower screen through a static field before
            // pushing that screen.
            GuildScreen.statusText = array[this.targetList.selected].getRole().name;
            resume();
            ScreenManager.pushScreen("flower");
            break;
          }
          case 2: {
            // A target whose group is marked dirty is treated as busy in battle, and the request
            // is not sent.
            if (array[this.targetList.selected].mover.dirty) {
              AbstractScene.game.showMessage(array[this.targetList.selected].name + " 正在战斗中，请稍候");
              return true;
            }
            dataBuffer2.output.writeInt(array[this.targetList.selected].id);
            // A team invitation carries the target id and the player's own group code. A join
            // request carries only the target's group code.
            dataBuffer2.output.writeInt(AbstractScene.game.player.mover.getCode());
            final Command2 command3 = new Command2((byte) 13, (byte) 1, AbstractScene.game.player.id, 0, dataBuffer2);
            command3.ready = false;
            command3.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(command3);
            break;
          }
          case 3: {
            if (array[this.targetList.selected].mover.dirty) {
              AbstractScene.game.showMessage(array[this.targetList.selected].name + " 正在战斗中，请稍候");
              return true;
            }
            dataBuffer2.output.writeInt(array[this.targetList.selected].mover.getCode());
            final Command2 command4 = new Command2((byte) 13, (byte) 3, AbstractScene.game.player.id, 0, dataBuffer2);
            command4.ready = false;
            command4.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(command4);
            break;
          }
          case 6: {
            if (array[this.targetList.selected].mover.dirty) {
              AbstractScene.game.showMessage(array[this.targetList.selected].name + " 正在战斗中，请稍候");
              return true;
            }
            // Trading within the same group needs one of the two to be the leader. Across groups,
            // both sides must lead. For example, two members of one team are refused, and so is a
            // leader trading with a member of another team.
            if (AbstractScene.game.player.mover.getCode() == array[this.targetList.selected].mover.getCode()) {
              if (!AbstractScene.game.player.isLeader() && !array[this.targetList.selected].isLeader()) {
                AbstractScene.game.showMessage("队员间无法交易");
                return true;
              }
            } else {
              if (!array[this.targetList.selected].isLeader()) {
                AbstractScene.game.showMessage(array[this.targetList.selected].name + "是其它队伍成员，无法进行交易");
                return true;
              }
              if (!AbstractScene.game.player.isLeader()) {
                AbstractScene.game.showMessage("您不是队长，无法交易");
                return true;
              }
            }
            dataBuffer2.output.writeInt(array[this.targetList.selected].id);
            final Command2 command5 = new Command2((byte) 10, (byte) 5, AbstractScene.game.player.id, 0, dataBuffer2);
            command5.ready = false;
            command5.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(command5);
            break;
          }
          case 7: {
            AbstractScene.game.player.addFriend(array[this.targetList.selected].name);
            break;
          }
          case 8: {
            // A PK request carries the fullScreenMode value followed by the target id.
            dataBuffer2.output.writeInt(((GameFrameCanvas) AbstractScene.game).fullScreenMode);
            dataBuffer2.output.writeInt(array[this.targetList.selected].id);
            final Message message8 = new Command2((byte) 26, (byte) 2, AbstractScene.game.player.id, 0, dataBuffer2);
            message8.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message8);
            break;
          }
          case 9: {
            AbstractScene.game.openPrivateChat(array[this.targetList.selected].name);
            break;
          }
          case 10: {
            // A guild invite needs a target without a faction and with the same grade as the
            // player. The request carries the target's name, and its reply shows "invite sent".
            if (array[this.targetList.selected].getRole().faction != null) {
              AbstractScene.game.showMessage("对方已经有帮派了!");
              return true;
            }
            if (AbstractScene.game.player.getRole().grade != array[this.targetList.selected].getRole().grade) {
              AbstractScene.game.showMessage("您不能邀请异势力的玩家加入帮派!");
              return true;
            }
            dataBuffer2.output.writeUTF(array[this.targetList.selected].name);
            final Message message9 = new Command2((byte) 21, (byte) 5, AbstractScene.game.player.id, 0, dataBuffer2);
            message9.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message9);
            break;
          }
          case 11: {
            AbstractScene.game.player.addBlacklist(array[this.targetList.selected].name);
            break;
          }
          case 12: {
            // A guild war request needs a target that already has a faction.
            if (array[this.targetList.selected].getRole().faction == null) {
              AbstractScene.game.showMessage("对方还没有帮派!");
              return true;
            }
            dataBuffer2.output.writeUTF(array[this.targetList.selected].name);
            final Message message10 = new Command2((byte) 21, (byte) 19, AbstractScene.game.player.id, 0, dataBuffer2);
            message10.listener = this;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message10);
            break;
          }
          default:
            break;
          }
          // Both lists close after an action. The menu commands are reset only when no screen was
          // pushed, so a screen such as the flower screen keeps its own commands.
          this.targetList = null;
          this.actionMenu = null;
          if (ScreenManager.topScreen() == null) {
            resume();
          }
          break;
        }
        case 16384: {
          this.targetList = null;
          this.actionMenu = null;
          resume();
          break;
        }
        default: {
          this.targetList.handleKey(keyCode);
          break;
        }
        }
      } else {
        // With no overlay open, chat mode 2 sends every key to the game, as long as the screen
        // stack is empty.
        if (AbstractScene.game.chatMode == 2 && ScreenManager.isStackEmpty()) {
          AbstractScene.game.dispatchKey(keyCode);
          return true;
        }
        switch (keyCode) {
        default: {
          if (ScreenManager.isStackEmpty()) {
            AbstractScene.game.dispatchKey(keyCode);
          }
          break;
        }
        case 8388608:
        case 256: {
          final HeroView[] nearbyUnits;
          if ((nearbyUnits = RiskScene.findNearbyUnits(scene)).length == 0) {
            AbstractScene.game.showMessage("周围无玩家");
            break;
          }
          // Chooses the action id list by group status and faction. The 1×1 headers carry that
          // list so that later keys can map a row back to its action id.
          final Object[][] headers = new Object[1][1];
          if (AbstractScene.game.player.mover.isSingle()) {
            if (AbstractScene.game.player.getRole().hasFaction()) {
              headers[0][0] = this.soloGuildActions;
            } else {
              headers[0][0] = this.soloActions;
            }
          } else if (AbstractScene.game.player.isLeader()) {
            if (AbstractScene.game.player.getRole().hasFaction()) {
              headers[0][0] = this.leaderGuildActions;
            } else {
              headers[0][0] = this.leaderActions;
            }
          } else if (AbstractScene.game.player.getRole().hasFaction()) {
            headers[0][0] = this.memberGuildActions;
          } else {
            headers[0][0] = this.memberActions;
          }
          this.actionMenu = new ScrollList(ScrollList.pickItems((int[]) headers[0][0], this.actionNames));
          this.actionMenu.setHeaders(headers);
          break;
        }
        case 8192: {
          scene.switchScene(3);
          break;
        }
        // The four shortcut keys use slotNames pairs starting at indices 0, 2, 4 and 6. Each pair
        // is a name followed by its type.
        case 524288: {
          useShortcut(0);
          break;
        }
        case 2097152: {
          useShortcut(2);
          break;
        }
        case 33554432: {
          useShortcut(4);
          break;
        }
        case 134217728: {
          useShortcut(6);
          break;
        }
        case 262144: {
          // Cycles defaultMode through 0, 1, 2, 3 and back to 0. Each mode sets the settings flags
          // 4 and 5 to 1/1, 0/1, 1/0 and 0/0 in that order, and the result is saved immediately.
          GameFrameCanvas.defaultMode = ((GameFrameCanvas.defaultMode + 1 > 3) ? 0 : (GameFrameCanvas.defaultMode + 1));
          switch (GameFrameCanvas.defaultMode) {
          case 0: {
            GameFrameCanvas.settingValues[0][4] = 1;
            GameFrameCanvas.settingValues[0][5] = 1;
            break;
          }
          case 1: {
            GameFrameCanvas.settingValues[0][4] = 0;
            GameFrameCanvas.settingValues[0][5] = 1;
            break;
          }
          case 2: {
            GameFrameCanvas.settingValues[0][4] = 1;
            GameFrameCanvas.settingValues[0][5] = 0;
            break;
          }
          case 3: {
            GameFrameCanvas.settingValues[0][4] = 0;
            GameFrameCanvas.settingValues[0][5] = 0;
            break;
          }
          }
          GameFrameCanvas.saveSettings();
          break;
        }
        }
      }
      return true;
    } catch (Throwable t) {
      // Any Throwable, including a checked IOException from the buffer writes, leaves onKey
      // unchanged, even though onKey declares no exceptions.
      throw rethrow(t);
    }
  }

  private void useShortcut(final int n) {
    // Type "1" is a bag item, looked up by name and type. It must be usable by the role through
    // canRecruit on its owner card, and the scene must allow trading before it is used.
    if (GameFrameCanvas.slotNames[n + 1].equals(String.valueOf(1))) {
      final SlotState a;
      if ((a = AbstractScene.game.player.getRole().bag.findByName(GameFrameCanvas.slotNames[n], Integer.parseInt(GameFrameCanvas.slotNames[n + 1]),
          0)) == null) {
        AbstractScene.game.showMessage("您这个道具已经使用完了!");
        return;
      }
      final Card card;
      if (!AbstractScene.game.player.getRole().canRecruit(card = (Card) a.getOwner())) {
        AbstractScene.game.showMessage("这个道具不能使用或者您的等级还不能使用它");
        return;
      }
      if (scene.canTrade) {
        AbstractScene.game.player.useItem(a);
      } else {
        AbstractScene.game.showMessage("此场景不能使用道具");
      }
    } else if (GameFrameCanvas.slotNames[n + 1].equals(String.valueOf(2))) {
      final Skill skill;
      if ((skill = AbstractScene.game.player.getRole().findSkill(GameFrameCanvas.slotNames[n])) == null) {
        AbstractScene.game.showMessage("此人物没有这个技能");
        return;
      }
      if (!AbstractScene.game.player.getRole().canUseSkill(skill) || skill.getTargetType() == 1) {
        AbstractScene.game.showMessage("您现在不能使用此技能了！");
        return;
      }
      AbstractScene.game.player.sendSkillUse(skill);
    }
  }

  @Override
  public final void update() throws IOException {
    // Queued scene messages are flushed before anything else. The rest runs only while no action
    // menu, target list or hero view is open.
    RiskScene.flushMessages(scene);
    if (this.actionMenu == null && this.targetList == null && this.viewedHero == null) {
      // A shop NPC is waiting from an earlier step. The scene switches to the shop scene 5 once
      // the stack is empty and the NPC is visible, and otherwise the request is dropped.
      if (ShopScreen.player != null && ScreenManager.isStackEmpty()) {
        if (ShopScreen.player.visible) {
          scene.switchScene(5);
        } else {
          ShopScreen.player = null;
        }
      } else {
        // While a key is held and soft keys are drawn, the whole update is skipped: no movement,
        // no NPC updates and no tile checks.
        if (GameFrameCanvas.keyState != 0 && MainCanvas.drawSoftKeys() != null) {
          return;
        }
        if (AbstractScene.game.chatMode != 2 && RiskScene.getPanel(scene) == null && HeroView.getChoiceMenu(AbstractScene.game.player) == null && ScriptQueue.isIdle() && ScreenManager.isStackEmpty()) {
          // walk in the direction of the held keys
          if ((GameFrameCanvas.keyState & 0x2) == 0x0 && (GameFrameCanvas.keyState & 0x100000) == 0x0) {
            if ((GameFrameCanvas.keyState & 0x40) == 0x0 && (GameFrameCanvas.keyState & 0x4000000) == 0x0) {
              if ((GameFrameCanvas.keyState & 0x4) == 0x0 && (GameFrameCanvas.keyState & 0x400000) == 0x0) {
                if ((GameFrameCanvas.keyState & 0x20) != 0x0 || (GameFrameCanvas.keyState & 0x1000000) != 0x0) {
                  scene.view.walk(AbstractScene.game.player.sprite, (byte) 7);
                }
              } else {
                scene.view.walk(AbstractScene.game.player.sprite, (byte) 3);
              }
            } else if ((GameFrameCanvas.keyState & 0x4) == 0x0 && (GameFrameCanvas.keyState & 0x400000) == 0x0) {
              if ((GameFrameCanvas.keyState & 0x20) == 0x0 && (GameFrameCanvas.keyState & 0x1000000) == 0x0) {
                scene.view.walk(AbstractScene.game.player.sprite, (byte) 5);
              } else {
                scene.view.walk(AbstractScene.game.player.sprite, (byte) 6);
              }
            } else {
              scene.view.walk(AbstractScene.game.player.sprite, (byte) 4);
            }
          } else if ((GameFrameCanvas.keyState & 0x4) == 0x0 && (GameFrameCanvas.keyState & 0x400000) == 0x0) {
            if ((GameFrameCanvas.keyState & 0x20) == 0x0 && (GameFrameCanvas.keyState & 0x1000000) == 0x0) {
              scene.view.walk(AbstractScene.game.player.sprite, (byte) 1);
            } else {
              scene.view.walk(AbstractScene.game.player.sprite, (byte) 0);
            }
          } else {
            scene.view.walk(AbstractScene.game.player.sprite, (byte) 2);
          }
        }
        final Enumeration elements = scene.unitsById.elements();
        while (elements.hasMoreElements()) {
          ((Npc) elements.nextElement()).update();
        }
      }
      final PlayerMenu playerMenu = this;
      // Tile checks use the sprite's previous pixel position, which is converted to tile
      // coordinates.
      final int x = Config.pixelToTileX(AbstractScene.game.player.sprite.prevX, AbstractScene.game.player.sprite.prevY);
      final int y = Config.pixelToTileY(AbstractScene.game.player.sprite.prevX, AbstractScene.game.player.sprite.prevY);
      final Sprite c = playerMenu.scene.view.findOpen(x, y);
      boolean b;
      // Markers are checked only on an unblocked tile inside the map, and only the group leader
      // triggers them. b records whether a marker took over this step, which suppresses encounter
      // rolls.
      if (!AbstractScene.game.player.sprite.isBlocked(x, y, 0) && x >= 0 && x < playerMenu.scene.view.width && y >= 0
          && y < playerMenu.scene.view.height) {
        final MapMarker marker = playerMenu.scene.view.swapNodes(x, y);
        if (AbstractScene.game.player.isLeader()) {
          if (marker != null) {
            // Style 0 stores a destination map and tile on the player. Style 1 makes the named NPC
            // talk without blocking encounters. Style 2 sends the label's onStep script event.
            switch (marker.style) {
            case 0: {
              if (AbstractScene.game.player.isLeader() && marker.label != null) {
                AbstractScene.game.player.sprite.stop();
                AbstractScene.game.player.mapName = marker.label;
                AbstractScene.game.player.mapX = marker.tileX;
                AbstractScene.game.player.mapY = marker.tileY;
                b = true;
                break;
              }
              b = false;
              break;
            }
            case 1: {
              final Npc talkNpc;
              if ((talkNpc = playerMenu.scene.findNpc(marker.label)) != null) {
                talkNpc.talk();
              }
              b = false;
              break;
            }
            case 2: {
              if (marker.label != null && AbstractScene.game.player.isLeader()) {
                AbstractScene.game.player.sprite.stop();
                AbstractScene.game.player.sendScriptEvent(marker.label, "onStep", null, true);
                b = true;
                break;
              }
              b = false;
              break;
            }
            default: {
              b = false;
              break;
            }
            }
          } else {
            final Npc shopNpc;
            // Without a marker, a hidden named sprite on the tile that matches an NPC stops the
            // player and queues that NPC as the shop. The next update then opens the shop scene.
            if (c != null && !c.visible && c.name != null && (shopNpc = playerMenu.scene.findNpc(c.name)) != null) {
              AbstractScene.game.player.sprite.stop();
              ShopScreen.player = shopNpc;
            }
            b = false;
          }
        } else {
          b = false;
        }
      } else {
        b = false;
      }
      if (!b) {
        // A loaded encounter table replaces the normal roll. A moving leader (sprite state 1)
        // fights it when random(1000) comes out below the loaded index. This path returns even
        // when no fight starts.
        if (RiskScene.getLoadedIndex() != -1 && RiskScene.getLoadedNames() != null) {
          if (AbstractScene.game.player.sprite.state == 1 && AbstractScene.game.player.isLeader()
              && MainMIDlet.random(1000) < RiskScene.getLoadedIndex()) {
            playerMenu.scene.challengeWith(RiskScene.getLoadedNames());
          }
          return;
        }
        // The normal roll needs a fight-enabled scene, a moving leader and random(100) below
        // RiskScene.scale. Scene commands, when present, start the fight directly.
        if (playerMenu.scene.canFight && AbstractScene.game.player.sprite.state == 1 && AbstractScene.game.player.isLeader()
            && MainMIDlet.random(100) < RiskScene.scale) {
          if (playerMenu.scene.commands != null) {
            playerMenu.scene.challengeWith(playerMenu.scene.commands);
            return;
          }
          if (playerMenu.scene.canFight && AbstractScene.game.player.getRole().getStat(2) > 0) {
            AbstractScene.game.player.mover.updateAll();
            // A group with more than one member asks the server to start the battle with request
            // 26/1. A single player builds the battle locally once the step counter has run out
            // and the scene is ready.
            if (AbstractScene.game.player.mover.units.size() > 1) {
              final DataBuffer dataBuffer = new DataBuffer();
              dataBuffer.output.writeInt(((GameFrameCanvas) AbstractScene.game).fullScreenMode);
              final Message message = new Command2((byte) 26, (byte) 1, AbstractScene.game.player.id, 0, dataBuffer);
              message.listener = playerMenu;
              ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message);
              return;
            }
            if (RiskScene.step <= 0 && RiskScene.isReady(playerMenu.scene)) {
              try {
                final BattleScene battleScene = new BattleScene();
                BattleScene.hurryMode = true;
                // The local battle uses randomly picked enemies, installed as tab 1, and reports
                // each enemy's id and group code to the server with request 26/23.
                battleScene.enemyGroup = BattleResolver.pickRandomItems();
                AbstractScene.game.tabs[1] = battleScene;
                AbstractScene.game.screens[AbstractScene.game.currentScreen].switchScene(1);
                final DataBuffer dataBuffer2 = new DataBuffer();
                dataBuffer2.output.writeInt(battleScene.enemyGroup.units.size());
                for (int i = 0; i < battleScene.enemyGroup.units.size(); ++i) {
                  dataBuffer2.output.writeInt(battleScene.enemyGroup.get(i).id);
                  dataBuffer2.output.writeInt(((BattleUnit) battleScene.enemyGroup.get(i)).groupCode);
                }
                final Command2 message4 = new Command2((byte) 26, (byte) 23, AbstractScene.game.player.id, 0, dataBuffer2);
                message4.ready = false;
                message4.listener = playerMenu;
                ((GameFrameCanvas) AbstractScene.game).wapConnection.send(message4);
                return;
              } catch (Exception ex) {
                // If building the local battle fails after the switch to screen 1, the game
                // switches back to scene 0.
                if (AbstractScene.game.currentScreen == 1) {
                  AbstractScene.game.screens[AbstractScene.game.currentScreen].switchScene(0);
                }
                return;
              }
            }
          }
        }
      }
    }
  }

  @Override
  public final void resume() {
    ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 2, 30 });
  }

  @Override
  public final void onMessage(final Message message) {
    final Command2 command2 = (Command2) message;
    final byte subtype = command2.subtype;
    final byte category = command2.category;
    final DataInputStream input = command2.payload.input;
    // Replies are keyed by subtype first and then by category, matching the request pairs that
    // onKey and update send.
    switch (subtype) {
    case 2: {
      switch (category) {
      case 5: {
        final Role role = new Role();
        // The observed player's role data is read in four sections, 0 to 3 in order, before the
        // detail view opens in mode 1 with its list state cleared and no info link.
        role.readData(input, (byte) 0);
        role.readData(input, (byte) 1);
        role.readData(input, (byte) 2);
        role.readData(input, (byte) 3);
        this.viewedHero = new HeroView(role, 0);
        this.viewedHero.openMode(1);
        this.viewedHero.choiceTitles = null;
        this.viewedHero.choiceTexts = null;
        this.viewedHero.listEntries = null;
        this.viewedHero.listMenu = null;
        this.infoLink = "";
        ((GameFrameCanvas) AbstractScene.game).setMenuCommands(new int[] { 21, 24, 0 });
        break;
      }
      }
      return;
    }
    case 13: {
      switch (category) {
      case 1:
      case 3:
        return;
      case 10: {
        // The team has been left or disbanded: the player gets a new group containing only
        // themselves.
        AbstractScene.game.player.mover = new UnitGroup();
        AbstractScene.game.player.mover.addUnit(AbstractScene.game.player);
        break;
      }
      }
      return;
    }
    case 21: {
      switch (category) {
      case 6: {
        AbstractScene.game.showMessage("加入帮派成功");
        // The faction name is the second argument (the first is the player's own name).
        AbstractScene.game.player.getRole().faction = command2.args[1].toString();
        return;
      }
      case 5:
        AbstractScene.game.showMessage("\u9080\u8bf7\u5df2\u53d1\u9001"); // 邀请已发送
        return;
      case 19:
        AbstractScene.game.showMessage("\u5f81\u6218\u8bf7\u6c42\u5df2\u53d1\u9001"); // 征战请求已发送
        return;
      }
      return;
    }
    case 26:
      return;
    }
  }

  // throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
