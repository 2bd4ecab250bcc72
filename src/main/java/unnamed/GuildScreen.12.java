package unnamed;

import game.MainMIDlet;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {
   private MainCanvas game = MainMIDlet.canvas;
   private static final String[] labels;
   private int clipY;
   private PixelImage friendCursor;
   public ScrollList menu2;
   public SlotState currentPacket;
   public SlotState pendingPacket;
   public boolean active2;
   private final String[] buttonLabels;
   private ScrollList feedMenu;
   public SlotState currentItem;
   public RichTextView bodyText;
   private TextField friendNameField;
   private ScrollList confirmMenu2;
   private int helpIndex;
   TextField inputField3;
   boolean dirty;
   public int count;
   private int pageSize;
   private int cursorRow3;
   private int guildJoin;
   private int guildPage;
   private Object[][] guildMembers;
   private RichTextView announcement;
   private String[][] effectRows;
   private String[][] effectRowsAlt;
   private String[] menuLabels;
   private ScrollList actionMenu4;
   private ScrollList extraView;
   private ScrollList confirmMenu3;
   private int currentPage;
   private boolean awaitingReply;
   private int scrollOffset;
   private int maxOffset;
   public Vector[] itemLists;
   public int rowCount;
   private int cursor2;
   private int effectScroll;
   private int pageRows;
   private int firstRow;
   private int lastRow;
   public static int sharedWidth;
   private static final String[] alignmentNames;
   public static String statusMessage;

   /**
    * Shows an info card when the current role has no guild; otherwise asks the server for guild
    * info, with the reply routed back to this screen.
    */
   public final void openGuildCreate() {
      if (this.game.player.currentRole().guild == null) {
         // No guild yet: explain how to found one and offer the shop
         InfoCard infoCard;
         (infoCard = new InfoCard("\u5efa\u5e2e\u7acb\u4e1a",
                 "\u60a8\u8fd8\u6ca1\u6709\u81ea\u5df1\u7684\u5e2e\u6d3e\uff0c\u60a8\u53ef\u4ee5\u53bb\u672c\u52bf\u529b\u4e3b\u57ce\u627e\u5230\u5e2e\u6d3e\u957f\u8001\u5efa\u7acb\u5e2e\u6d3e\u3002\u5efa\u7acb\u5e2e\u6d3e\u9700\u8981\u5c06\u519b\u4ee4\u548c10000\u91d1\u5e01\uff0c\u8bf7\u70b9\u51fb\u5de6\u952e\u8fdb\u5165\u5546\u57ce\u8d2d\u4e70\u5c06\u519b\u4ee4\u3002\u5e2e\u6d3e\u5efa\u7acb\u540e\uff0c\u60a8\u5c06\u62e5\u6709\u5e2e\u6d3e\u9a7b\u5730\uff0c\u8d2d\u4e70\u9ad8\u7ea7\u5e2e\u6d3e\u9053\u5177\u7b49\u7279\u6743"))
                 .setLeftAction(1, "addScrn(sBuy,\u6c5f\u6e56\u9526\u56ca)");
         infoCard.setRightAction(24, "!back");
         MainCanvas.showAlert(infoCard);
         ScreenManager.removeScreenNamed("cFC");
      } else {
         // Page -1 matches none of the member-list pages and the popup flag is cleared, so stale
         // columns and details stay hidden until the reply arrives.
         this.currentPage = -1;
         this.awaitingReply = false;
         DataBuffer dataBuffer = new DataBuffer();

         try {
            // writeUTF prefixes the player name with a two-byte length, so the server reads back
            // exactly this string.
            dataBuffer.output.writeUTF(this.game.player.name);
         } catch (IOException e) {
         }

         // Request the guild info; the reply comes back to this screen
         Message message = new Command2((byte) 21, (byte) 9, this.game.player.id, 0,
                 dataBuffer);
         Command2 request = (Command2) message;
         GuildScreen handler = this;
         Command2 sameRequest = (Command2) message;
         // The handler must be set before send so that the reply is delivered to this screen.
         message.handler = handler;
         ((GameFrameCanvas) this.game).wapConnection.send(request);
      }
   }

   /**
    * Only one view is drawn, in this order: war record (effectRowsAlt), effects (effectRows),
    * guild info (announcement), then actionMenu4.
    */
   public final void drawGuildInfo(Graphics g) {
      int index;
      if (this.effectRowsAlt != null) {
         GameFrameCanvas.drawTitleFrame(g);
         g.setColor(255, 255, 255);
         GameFrameCanvas.drawHeaderPanel(g, 120, 0, "\u5e2e\u6d3e\u5f81\u6218\u8bb0\u5f55");
         GameFrameCanvas.drawPanelFrame(g, 0, 0, 240, 300, -1);
         g.setColor(255, 255, 255);
         g.drawString("\u5e2e\u6d3e\u5f81\u6218\u65f6\u95f4 ", 120,
                 65 + -MainMIDlet.lineHeight, 17);
         String timeText = this.menuLabels[0];
         index = MainMIDlet.lineHeight;
         g.drawString(timeText, 120, 65 + 0, 17);
         // Slots 1 and 4 hold colours as decimal strings. A non-numeric value throws
         // NumberFormatException during paint.
         g.setColor(Integer.parseInt(this.menuLabels[1]));
         g.drawString(this.menuLabels[2], 60, 65 + MainMIDlet.lineHeight, 17);
         g.drawString(this.menuLabels[3], 60,
                 65 + (MainMIDlet.lineHeight << 1), 17);
         g.setColor(Integer.parseInt(this.menuLabels[4]));
         g.drawString(this.menuLabels[5], 180,
                 65 + MainMIDlet.lineHeight, 17);
         g.drawString(this.menuLabels[6], 180,
                 65 + (MainMIDlet.lineHeight << 1), 17);
         g.setColor(255, 255, 255);
         g.drawString("\u89d2\u8272 ", 15,
                 65 + MainMIDlet.lineHeight * 3, 20);
         g.drawString("\u51fb\u6740\u4eba\u6570", 95,
                 65 + MainMIDlet.lineHeight * 3, 20);
         g.drawString("\u88ab\u6740\u6b21\u6570", 165,
                 65 + MainMIDlet.lineHeight * 3, 20);
         this.lastRow = this.firstRow + this.pageRows;
         // Clamps the page end to the data. For example, firstRow 10, pageRows 8 and 15 rows give
         // lastRow 15, so only 5 rows are drawn.
         this.lastRow = this.lastRow <= this.effectRowsAlt.length
                 ? this.lastRow
                 : this.effectRowsAlt.length;

         for (int row = this.firstRow; row < this.lastRow; ++row) {
            int line;
            // line is the row's position on the page, while cursor2 counts from the scroll start,
            // so effectScroll is added back before comparing.
            if ((line = row - this.firstRow)
                    + this.effectScroll == this.cursor2) {
               // The four header lines sit above row 0, hence line + 4. The bar starts 5px above
               // the text's y of 65.
               GameFrameCanvas.drawSelectionBar(g, 7,
                       60 + MainMIDlet.lineHeight * (line + 4) + 5, 216, MainMIDlet.lineHeight);
            }

            // Each row holds a colour in slot 0 and three column texts in slots 1 to 3.
            g.setColor(Integer.parseInt(this.effectRowsAlt[row][0]));
            g.drawString(this.effectRowsAlt[row][1], 15,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
            g.drawString(this.effectRowsAlt[row][2], 105,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
            g.drawString(this.effectRowsAlt[row][3], 175,
                    65 + MainMIDlet.lineHeight * (line + 4), 20);
         }

         // scrollOffset is 0-based, and the counter shows it 1-based.
         GameFrameCanvas.drawProgressCount(g, 120, 320 - MainMIDlet.lineHeight,
                 this.scrollOffset + 1, this.maxOffset);
      } else if (this.effectRows != null) {
         GameFrameCanvas.drawTitleFrame(g);
         GameFrameCanvas.drawHeaderPanel(g, 120, 0, "\u5e2e\u6d3e\u6548\u679c");
         GameFrameCanvas.drawPanelFrame(g, 0, 0, 240, 300, -1);

         // Counts down from min(pageRows, length) - 1 to 0. paintEffectRow runs in the update
         // clause, after the bar, so the text lands on top of the highlight.
         for (int row = this.effectRows.length >= this.pageRows
                 ? this.pageRows
                 : this.effectRows.length; --row >= 0; this.paintEffectRow(g,
                 row, this.effectRows)) {
            if (row + this.effectScroll == this.cursor2) {
               GameFrameCanvas.drawSelectionBar(g, 20, 60 + MainMIDlet.lineHeight * row + 5, 200, MainMIDlet.lineHeight);
            }
         }
      } else if (this.announcement != null) {
         GameFrameCanvas.drawBackdrop(g);
         MainCanvas.drawTitle(g, "\u5e2e\u6d3e\u4fe1\u606f");
         GameFrameCanvas.drawColoredFrame(g, 5, 25, 232, 140, 2950917);
         GameFrameCanvas.drawColoredFrame(g, 5, 172, 232, 110, 2950917);
         GameFrameCanvas.drawBorderedBox(g, 5, 25, 232, 140, MainCanvas.colorPairs, -1);
         GameFrameCanvas.drawBorderedBox(g, 5, 172, 232, 110, MainCanvas.colorPairs, -1);
         g.setColor(65535);
         g.drawString("\u5e2e\u4f1a\u516c\u544a", 120, 33, 17);
         this.announcement.paint(g);
         GameFrameCanvas.updatePanel(this.announcement);
         // With no member list yet, only the announcement is drawn.
         if (this.guildMembers == null) {
            return;
         }

         Graphics memberGraphics = g;
         GuildScreen owner = this;
         index = this.guildMembers.length;

         // Member list; the right column depends on the selected page
         while (--index >= 0) {
            // cursorRow3 indexes guildMembers directly, so it is relative to the loaded page.
            if (index == owner.cursorRow3) {
               GameFrameCanvas.drawSelectionBar(memberGraphics, 10,
                       177 + MainMIDlet.lineHeight * owner.cursorRow3 + 4, 222,
                       MainMIDlet.lineHeight);
            }

            memberGraphics.setColor(16774102);
            // Member rows are laid out as: [0] Role, [1] line number (0 or less means offline),
            // [2] rank index, [3] contribution, [4] total contribution.
            Role member = (Role) owner.guildMembers[index][0];
            memberGraphics.drawString(member.name, 13,
                    182 + index * MainMIDlet.lineHeight, 20);
            if (owner.currentPage == 0) {
               memberGraphics.drawString(GameDataTables.guildRankNames[((Integer) owner.guildMembers[index][2]).intValue()],
                       110, 182 + index * MainMIDlet.lineHeight, 20);
               memberGraphics.drawString(
                       ((Integer) owner.guildMembers[index][1]).intValue() > 0
                               ? new StringBuffer()
                               .append(((Integer) owner.guildMembers[index][1]).intValue())
                               .append("\u7ebf").toString()
                               : "\u79bb\u7ebf",
                       180, 182 + index * MainMIDlet.lineHeight, 20);
            } else if (owner.currentPage == 1) {
               // Anchor 24 is TOP|RIGHT, so pages 1 and 2 end at x=180, while page 0 starts there
               // (anchor 20, TOP|LEFT).
               memberGraphics.drawString(
                       new StringBuffer().append(member.getStat(0)).append("\u7ea7").toString(),
                       180, 183 + index * MainMIDlet.lineHeight, 24);
            } else if (owner.currentPage == 2) {
               memberGraphics.drawString(
                       new StringBuffer().append((Integer) owner.guildMembers[index][3]).append("")
                               .toString(),
                       180, 182 + index * MainMIDlet.lineHeight, 24);
            }
         }

         // The total is guildPage / pageSize rounded up. For example, 23 and 10 give 3. A pageSize
         // of 0 would throw ArithmeticException.
         GameFrameCanvas.drawProgressCount(memberGraphics, 120,
                 297 - MainMIDlet.lineHeight - 15, owner.guildJoin, owner.guildPage / owner.pageSize + (owner.guildPage % owner.pageSize == 0 ? 0 : 1));
         // An open confirm menu is drawn alone, hiding extraView and the member popup.
         if (this.confirmMenu3 != null) {
            this.confirmMenu3.paint(g);
            return;
         }

         if (this.extraView != null) {
            this.extraView.paint(g);
         }

         Graphics popupGraphics = g;
         GuildScreen popupOwner = this;
         // Detail popup for the selected member
         if (this.awaitingReply) {
            GameFrameCanvas.drawImagePanel(popupGraphics, 20, 72, 200,
                    MainMIDlet.lineHeight * 5 + 16,
                    ResManager.uiImages[4], "11");
            popupGraphics.drawImage(ResManager.faceImages[24], 17, 77, 3);
            Role selected = (Role) popupOwner.guildMembers[popupOwner.cursorRow3][0];
            // The frame index is appearance[0] * 2 plus the last digit of variant. For example, 3
            // and 17 give 13.
            Npc.fontMain.draw(popupGraphics,
                    (selected.appearance[0] << 1) + selected.variant % 10, 18, 77);
            popupGraphics.setColor(16774102);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u540d\u5b57:")
                            .append(((Role) popupOwner.guildMembers[popupOwner.cursorRow3][0]).name)
                            .toString(),
                    120, 80, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u804c\u52a1:")
                            .append(GameDataTables.guildRankNames[((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][2]).intValue()])
                            .toString(),
                    120, 80 + MainMIDlet.lineHeight, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u5728\u7ebf\u60c5\u51b5:")
                            .append(
                                    ((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][1]).intValue() > 0
                                            ? new StringBuffer()
                                            .append(((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][1]).intValue())
                                            .append("\u7ebf").toString()
                                            : "\u79bb\u7ebf")
                            .toString(),
                    120, 80 + (MainMIDlet.lineHeight << 1), 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u4e2a\u4eba\u8d21\u732e:")
                            .append((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][3])
                            .toString(),
                    120, 80 + MainMIDlet.lineHeight * 3, 17);
            popupGraphics.drawString(
                    new StringBuffer()
                            .append("\u4e2a\u4eba\u603b\u8d21\u732e:")
                            .append((Integer) popupOwner.guildMembers[popupOwner.cursorRow3][4])
                            .toString(),
                    120, 80 + (MainMIDlet.lineHeight << 2), 17);
         }
      } else if (this.actionMenu4 != null) {
         this.actionMenu4.paint(g);
      }

   }

   /**
    * Builds a three-line description of the selected effect row. The slots are [0] type, [1]
    * modifier index, [2] value, [3] remaining milliseconds.
    */
   private void showEffectDetail(String[][] rows) {
      StringBuffer text = new StringBuffer("");
      int effectType;
      // Types 0–99 name an attribute, 100 and up index encounterOptionNames from 0, and negative
      // types index profileFieldNames by their absolute value (-3 gives 3).
      if ((effectType = Integer.parseInt(rows[this.cursor2][0])) >= 0 && effectType < 100) {
         text.append(GameDataTables.attributeNames[effectType]);
      } else if (effectType >= 100) {
         text.append(GameDataTables.encounterOptionNames[effectType
                 - 100]);
      } else if (effectType < 0) {
         text.append(GameDataTables.profileFieldNames[-effectType]);
      }

      text.append("\n");
      if (effectType == 104) {
         // For type 104 the value is a 1-based alignment index, so 1 selects alignmentNames[0].
         text.append(alignmentNames[Integer.parseInt(rows[this.cursor2][2])
                 - 1]);
      } else {
         text.append(new StringBuffer()
                 .append(GameDataTables.modifierWords[Integer.parseInt(rows[this.cursor2][1])])
                 .append(rows[this.cursor2][2]).append(
                         Integer.parseInt(rows[this.cursor2][1]) != 1
                                 && effectType != 100 ? "" : "\u500d").toString());
      }

      text.append("\n");
      // Remaining time is given in milliseconds; shown in minutes
      if (Long.parseLong(rows[this.cursor2][3]) != 0L) {
         text.append(new StringBuffer().append("\u5269\u4f59").append(
                 Long.parseLong(rows[this.cursor2][3])
                         / 60000L).append("\u5206\u949f").toString());
      }

      this.game.showMessage(text.toString());
   }

}
