package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Paints the stable screen for the horse at horseIndex. Type-0 and type-1 horses use different
 * layouts, and feed mode shows a slot grid.
 */
public final class GuildScreen implements Command3, Scene
{

    private MainCanvas game = MainMIDlet.canvas;
    // Cleared after the name block has been shifted down once for pets that show a quality line
    private static boolean qualityRowPending = true;
    private static String[][] textTable;
    private int clipX;
    private int clipY;
    private PixelImage friendCursor;
    public ScrollList menu2;
    public SlotState currentPacket;
    public SlotState pendingPacket;
    public boolean active2;
    public int selectedIndex;
    public static ScrollList sharedMenu;
    private final String[] buttonLabels;
    public int horseIndex;
    private static int baseY;
    private static int barWidth;
    private static int rightValueX;
    private static int leftValueX;
    private int textY;
    public static final String[] attributeNames;
    private static final String[] actionLabels2;
    private static int attributeMode;
    private boolean feedMode;
    private static int attributeIndex;
    private static int amount;
    private ScrollList actionMenu;
    private ScrollList feedMenu;
    private ScrollList confirmMenu;
    private ScrollList overlayA;
    private ScrollList overlayB;
    private static CharSprite horsePanel;
    private boolean detailsOpen;
    public SlotState currentItem;
    private int actionState;
    private PixelImage[] buttons;
    private int[][] colorPairs;
    private PixelImage selectedSprite;
    public RichTextView bodyText;
    private static int[][] barBackground;
    private RichTextView detailPanel2;
    private static int[][] slotPositions;
    private boolean awaitingResult2;
    private int activeSlot;
    private RichTextView detailBox;
    private LoginForm addFriendDialog;
    private int scrollRow;
    boolean dirty;
    public int count;
    public int[] rowHeights;
    public Vector[] itemLists;
    public int rowCount;
    public static int screenWidth;
    public static int screenHeight;

    public final void drawMenu(Graphics gfx)
    {
        // While a result is awaited, only the title and the dialog are painted.
        if(awaitingResult2)
        {
            game.player.drawTitle(gfx, "喂养宠物");
            game.drawDialog(gfx);
            return;
        }
        GameFrameCanvas.drawTitleFrame(gfx);
        gfx.setColor(0xFFF3D6);
        for(int i = 0; i < buttonLabels.length; i++)
        {
            if(selectedSprite != null && i == horseIndex)
            {
                // Labels are centred (anchor 17) at 120+(i-1)*50-25, for example 45, 95 and 145
                // for i = 0, 1 and 2.
                selectedSprite.drawAligned(gfx, 120+(i-1)*50-25, 4, 17);
                GameFrameCanvas.drawImagePanel(gfx, 120+(i-1)*50-25-MainMIDlet.lineHeight, 4, 2*MainMIDlet.lineHeight, MainMIDlet.lineHeight, "1001", ResManager.uiImages[7]);
                MainMIDlet.drawText(gfx, buttonLabels[i], 120+(i-1)*50-25, 4, 17, 0, 0xF6FF00);
            } else
            {
                MainMIDlet.drawText(gfx, buttonLabels[i], 120+(i-1)*50-25, 4, 17, 0, 0xFFF3D6);
            }
        }

        // Returns before the stable is indexed when the slot is free.
        if(isSlotFree(game.player, horseIndex)) return;
        // horsePanel is static and built only while null. It keeps the sprite of whichever horse
        // was shown when it was created.
        if(horsePanel == null) horsePanel = createHorseSprite(game.player.getStable().horses[horseIndex]);
        switch(game.player.getStable().horses[horseIndex].type)
        {
        case 0:
            if(game.player.getStable().horses[horseIndex] != null && game.player.getStable().horses[horseIndex].horseId != -1)
            {
                clipPanel(gfx);
                Horse horse = game.player.getStable().horses[horseIndex];
                Graphics panelGfx = gfx;
                GuildScreen screen = this;
                // Every panel y subtracts lineHeight*scrollRow, so the content scrolls by whole
                // text lines.
                GameFrameCanvas.drawPanel(panelGfx, 13, 45 - MainMIDlet.lineHeight * screen.scrollRow, 90, 70, -1);
                if(horsePanel != null)
                {
                    horsePanel.state = 0;
                    horsePanel.render(panelGfx, 50, baseY + 70 - MainMIDlet.lineHeight * screen.scrollRow);
                }
                panelGfx.setColor(0xFFF3D6);
                panelGfx.drawString(horse.name, 13, screen.textY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20);
                MainMIDlet.drawText(panelGfx, "\u54c1\u9636:", 116, baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0, 0xF6FF00);
                MainMIDlet.drawText(panelGfx,
                        (new StringBuffer()).append(horse.grade).append(horse.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(),
                        116 + MainMIDlet.font.stringWidth("\u54c1\u9636:"), baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0,
                        0xFFF3D6);
                MainMIDlet.drawText(panelGfx, "\u54c1\u9636\u7ecf\u9a8c:", 116, baseY + MainMIDlet.lineHeight * (1 - screen.scrollRow), 20, 0,
                        0xF6FF00);
                MainMIDlet.drawText(panelGfx,
                        horse.maxGradeExp == 0 ? "\u6700\u5927"
                        : (new StringBuffer()).append(horse.gradeExp).append("/").append(horse.maxGradeExp).toString(), 116,
                        baseY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20, 0, 0xFFF3D6);
                // The gauge is 40 wide. A maxGradeExp of 0 means max grade: the bar is drawn full
                // and the division is skipped. Example: 30/120 gives 10.
                drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 2, 40, horse.maxGradeExp == 0 ? 40 : 40 * horse.gradeExp / horse.maxGradeExp);
                MainMIDlet.drawText(panelGfx, "\u76f8\u6027\uff1a", 116, baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 8, 20, 0,
                        0xF6FF00);
                // -1 shows the no-affinity text. Affinity 0 and 1 both map to attributeNames[0],
                // and any other n maps to n-1.
                MainMIDlet.drawText(panelGfx, horse.affinity == -1 ? "\u65e0" : attributeNames[horse.affinity == 0 ? 0 : horse.affinity - 1],
                        116 + MainMIDlet.font.stringWidth("\u76f8\u6027\uff1a"), baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow) + 8,
                        20, 0, 0xFFF3D6);
                MainMIDlet.drawText(panelGfx, "\u5b75\u5316\u8fdb\u5ea6\uff1a", 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8,
                        20, 0, 0xF6FF00);
                MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse.experience > 99 ? 99 : horse.experience).append("%").toString(),
                        116 + MainMIDlet.font.stringWidth("\u5b75\u5316\u8fdb\u5ea6\uff1a"),
                        baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8, 20, 0, 0xFFF3D6);
                // Experience is capped at 99, so the gauge reaches at most 40*99/100 = 39 and the
                // text never exceeds 99%.
                drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (5 - screen.scrollRow) + 8 + 2, 40,
                        40 * (horse.experience > 99 ? 99 : horse.experience) / 100);
                screen.drawAttributesPlain(horse, panelGfx, screen.textY + MainMIDlet.lineHeight * (2 - screen.scrollRow));
                // Restore the full clip before menus so they are not cut to the scrolled panel.
                clipFullScreen(gfx);
                // A confirm menu hides feedMenu and skips actionMenu and overlayB.
                if(confirmMenu != null)
                {
                    confirmMenu.paint(gfx);
                    return;
                }
                if(feedMenu != null)
                    feedMenu.paint(gfx);
                break;
            }
            // A type-0 horse with horseId -1 returns here, so actionMenu and overlayB are not
            // painted.
            return;

        case 1:
            if(feedMode)
            {
                if(game.player.getStable().horses[horseIndex] != null)
                {
                    if(horsePanel != null)
                    {
                        horsePanel.state = 1;
                        horsePanel.render(gfx, 120, 182);
                    }

                    // Slot layout: 0 is lineage, 1 is mount, and 2-4 are equipment[0..2] at
                    // slotPositions[i+2].
                    for(int i = 0; i < buttons.length; i++)
                    {
                        GameFrameCanvas.drawColoredFrame(gfx, slotPositions[i][0], slotPositions[i][1], 56, 56, MainCanvas.colorPairs, -1);
                        GameFrameCanvas.drawImagePanel(gfx, slotPositions[i][0], slotPositions[i][1], 56, 56, "1111", ResManager.uiImages[18]);
                        if(activeSlot == i)
                            GameFrameCanvas.drawColoredFrame(gfx, slotPositions[i][0]+5, slotPositions[i][1]+5, 46, 46, colorPairs, -1);
                    }
                    for(int i = 0; i < 3; i++)
                        if(game.player.getStable().horses[horseIndex].equipment[i] != null)
                            game.player.getStable().horses[horseIndex].equipment[i].drawAt(gfx, slotPositions[i + 2][0]+28, slotPositions[i + 2][1]+56-8);
                        else
                        if(buttons != null)
                            buttons[i + 2].drawAligned(gfx, slotPositions[i + 2][0]+28, slotPositions[i + 2][1]+56-8, 33);

                    if(game.player.getStable().horses[horseIndex].lineage != -1)
                        gfx.drawImage(ResManager.faceImages[10], slotPositions[0][0]+28, slotPositions[0][1]+56-8, 33);
                    else
                    if(buttons[0] != null)
                        buttons[0].drawAligned(gfx, slotPositions[0][0]+28, slotPositions[0][1]+56-8, 33);
                    if(game.player.getStable().horses[horseIndex].mount != null)
                        gfx.drawImage(ResManager.faceImages[2], slotPositions[1][0]+28, slotPositions[1][1]+56-8, 33);
                    else
                        buttons[1].drawAligned(gfx, slotPositions[1][0]+28, slotPositions[1][1]+56-8, 33);

                }
                if(overlayA != null) overlayA.paint(gfx);
                // Slots 0 and 1 show details only when horseId is not -1. Slots 2 and up show
                // equipment[activeSlot-2]. Feed mode always returns before actionMenu and
                // overlayB.
                if(detailsOpen)
                    if(activeSlot == 0)
                    {
                        if(game.player.getStable().horses[horseIndex].horseId != -1)
                        {
                            // The lineage item is looked up in the stable's items and cast to
                            // HorseItem, so the first match must be a HorseItem.
                            drawSprite(gfx, (Card)game.player.getStable().items.find(game.player.getStable().horses[horseIndex].lineage, 1, 0).first());
                            return;
                        }
                    } else if(activeSlot == 1)
                    {
                        if(game.player.getStable().horses[horseIndex].horseId != -1)
                        {
                            drawSprite(gfx, game.player.getStable().horses[horseIndex].mount);
                            return;
                        }
                    } else
                        drawSprite(gfx, game.player.getStable().horses[horseIndex].equipment[activeSlot - 2]);
                return;
            }
            clipPanel(gfx);
            if(actionState == 0)
                drawProgressBar(gfx, 231, 45, 230, attributeIndex + (attributeMode == 1 ? amount + 1 : amount), 9);
            Horse horse1 = game.player.getStable().horses[horseIndex];
            Graphics panelGfx = gfx;
            GuildScreen screen = this;
            panelGfx.setColor(0xFFF3D6);
            // An empty quality draws three header rows starting one line above textY. Otherwise
            // four rows start two lines above, so the quality line ends where the grade line would
            // be.
            if("".equals(horse1.quality))
            {
                panelGfx.drawString(horse1.name, 13, screen.textY - (screen.scrollRow - -1) * MainMIDlet.lineHeight, 20);
                panelGfx.drawString((new StringBuffer()).append("\u79cd\u7c7b:").append(horse1.species).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * screen.scrollRow, 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u9636:").append(horse1.grade)
                        .append(horse1.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - 1), 20);
            } else
            {
                // The flag is static, so textY gains one lineHeight only on the first quality draw
                // for the whole class. Later screens keep the shifted textY only if this instance
                // is reused.
                if(qualityRowPending)
                {
                    screen.textY += MainMIDlet.lineHeight;
                    qualityRowPending = false;
                }
                panelGfx.drawString(horse1.name, 13, screen.textY - (screen.scrollRow - -2) * MainMIDlet.lineHeight, 20);
                panelGfx.drawString((new StringBuffer()).append("\u79cd\u7c7b:").append(horse1.species).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - -1), 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u9636:").append(horse1.grade)
                        .append(horse1.timeLimit != 0 ? "(\u9650\u65f6)" : "").toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * screen.scrollRow, 20);
                panelGfx.drawString((new StringBuffer()).append("\u54c1\u8d28:").append(horse1.quality).toString(), 13,
                        screen.textY - MainMIDlet.lineHeight * (screen.scrollRow - 1), 20);
            }
            panelGfx.drawString("\u5c5e\u6027", 13, screen.textY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20);
            screen.drawAttributes(horse1, panelGfx, screen.textY + MainMIDlet.lineHeight * (3 - screen.scrollRow));
            MainMIDlet.drawText(panelGfx, "\u7ecf\u9a8c", 116, baseY + MainMIDlet.lineHeight * (0 - screen.scrollRow), 20, 0, 0xF6FF00);
            MainMIDlet.drawText(panelGfx, Integer.toString(horse1.experience), 116, baseY + MainMIDlet.lineHeight * (1 - screen.scrollRow), 20, 0,
                    0xFFF3D6);
            MainMIDlet.drawText(panelGfx, "\u9965\u997f\u5ea6", 116, baseY + MainMIDlet.lineHeight * (2 - screen.scrollRow), 20, 0,
                    0xF6FF00);
            MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse1.hunger).append("/").append(1000).toString(), 116,
                    baseY + MainMIDlet.lineHeight * (3 - screen.scrollRow), 20, 0, 0xFFF3D6);
            // Hunger is shown out of 1000. Example: 500 gives a 20-pixel bar.
            drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow), 40, 40 * horse1.hunger / 1000);
            MainMIDlet.drawText(panelGfx, "\u4eb2\u5bc6\u5ea6", 116, baseY + MainMIDlet.lineHeight * (4 - screen.scrollRow) + 8, 20, 0,
                    0xF6FF00);
            MainMIDlet.drawText(panelGfx, (new StringBuffer()).append(horse1.intimacy).append("/").append(100).toString(), 116,
                    baseY + MainMIDlet.lineHeight * (5 - screen.scrollRow) + 8, 20, 0, 0xFFF3D6);
            // Intimacy is shown out of 100 on the same 40-pixel gauge. Example: 25 gives 10.
            drawGauge(panelGfx, 116, baseY + MainMIDlet.lineHeight * (6 - screen.scrollRow) + 8, 40, 40 * screen.game.player.getStable().horses[screen.horseIndex].intimacy / 100);
            GameFrameCanvas.drawPanel(panelGfx, 13, 45 - MainMIDlet.lineHeight * screen.scrollRow, 90, 70, -1);
            if(horsePanel != null)
            {
                horsePanel.state = 1;
                horsePanel.render(panelGfx, 50, baseY + 70 - MainMIDlet.lineHeight * screen.scrollRow - 6);
                // The frame advances once per paint, so the animation speed follows the repaint
                // rate.
                horsePanel.frame++;
            }
            // Attribute highlighting follows the same actionState 0 condition as the progress bar.
            if(actionState == 0)
                highlightAttribute(gfx, textY + MainMIDlet.lineHeight * (3 - scrollRow) - 2);
            gfx.setColor(0);
            // The black cell sits under the first label when this horse is the ridden one, and
            // under the label at 111 otherwise.
            if(game.player.getStable().ridingHorseId == game.player.getStable().horses[horseIndex].horseId)
                gfx.fillRect(leftValueX, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
            else
                gfx.fillRect(111, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
            for(int i = 0; i < actionLabels2.length; i++)
            {
                // The red outline marks the chosen action only while actionState is 0 and
                // attributeMode is 1.
                if(actionState == 0 && attributeMode == 1 && amount == i)
                {
                    gfx.setColor(0xFF0000);
                    gfx.drawRect(i == 1 ? 111 : leftValueX, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 1, barWidth, MainMIDlet.lineHeight);
                }
                MainMIDlet.drawText(gfx, actionLabels2[i], i == 1 ? 116 : leftValueX + MainMIDlet.padding,
                        textY + MainMIDlet.lineHeight * (7 - scrollRow) + 3, 20, 0, 0xFFF3D6);
            }
            MainMIDlet.drawText(gfx, "\u72b6\u6001:", 13, textY + MainMIDlet.lineHeight * (7 - scrollRow) + 3, 20, 0, 0xF6FF00);
            clipFullScreen(gfx);
            break;

        default:
            break;
        }
        if(actionMenu != null)
            actionMenu.paint(gfx);
        if(overlayB != null)
            overlayB.paint(gfx);
    }

    private void drawAttributes(Horse horse, Graphics gfx, int y)
    {
       for(int i = 0; i < attributeNames.length; i++)
        {
            if("1.6.4".equals("1.6.9"))
            {
                if(horse.affinity == i)
                    MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFF0000);
                else
                    MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xF6FF00);
            } else
            {
                int paintColor = 0xF6FF00;
                // Affinity is read from the stable's horse at horseIndex, not the horse parameter.
                // Affinity 0 and 1 both mark index 0, and affinity n marks n-1, matching the value
                // text in drawMenu.
                if((game.player.getStable().horses[horseIndex].affinity == 0 && i == 0) || (game.player.getStable().horses[horseIndex].affinity - 1) == i)
                    paintColor = 0xFF0000;
                MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, paintColor);
            }
            // Index 0 shows the range attributes[0]-attributes[1] and index i shows
            // attributes[i+1], so attributes needs attributeNames.length + 1 entries. Rows 0-3 go
            // in the column at 116, rows 4 and up in the column at 13.
            MainMIDlet.drawText(gfx, i != 0 ? Integer.toString(horse.attributes[i + 1]) : (new StringBuffer()).append(horse.attributes[i]).append("-").append(horse.attributes[i + 1]).toString(), (i / 4) != 0 ? leftValueX : rightValueX, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFFF3D6);
        }

    }

    private void drawAttributesPlain(Horse horse, Graphics gfx, int y)
    {
        for(int i = 0; i < attributeNames.length; i++)
        {
            int paintColor = 0xF6FF00;
            if((game.player.getStable().horses[horseIndex].affinity == 0 && i == 0) || (game.player.getStable().horses[horseIndex].affinity - 1) == i)
                paintColor = 0xFF0000;
            MainMIDlet.drawText(gfx, (new StringBuffer()).append(attributeNames[i]).append(":").toString(), (i / 4) != 0 ? 13 : 116, y+MainMIDlet.lineHeight*(i % 4), 20, 0, paintColor);
            MainMIDlet.drawText(gfx, i != 0 ? Integer.toString(horse.attributes[i + 1]) : (new StringBuffer()).append(horse.attributes[i]).append("-").append(horse.attributes[i + 1]).toString(), (i / 4) != 0 ? leftValueX : rightValueX, y+MainMIDlet.lineHeight*(i % 4), 20, 0, 0xFFF3D6);
        }

    }

    private static void highlightAttribute(Graphics gfx, int y)
    {
        for(int i = 0; i < attributeNames.length; i++)
            if(attributeMode == 0 && attributeIndex == i)
            {
                gfx.setColor(0xFF0000);
                // Shifted 5 left so the outline covers the value text in that column.
                gfx.drawRect(((i / 4) != 0 ? leftValueX : rightValueX) - 5, y+MainMIDlet.lineHeight*(i % 4), barWidth, MainMIDlet.lineHeight);
            }

    }

    // Vertical bar: track, end caps and a thumb placed at value/total along its length
    public static void drawProgressBar(Graphics gfx, int x, int y, int width, int value, int total)
    {
        GameFrameCanvas.drawColoredFrame(gfx, x, y, 9, width, barBackground, 0x241303);
        gfx.drawRegion(ResManager.uiImages[29], 0, 0, ResManager.uiImages[29].getWidth(), ResManager.uiImages[29].getHeight(), 1, x, y, 6);
        gfx.drawImage(ResManager.uiImages[29], x, y+width, 6);
        // The thumb travels width-20 pixels, offset by 3. For example, width 230, value 4, total 9
        // gives y+3+210*4/9 = y+96. A total of zero would divide by zero.
        gfx.drawImage(ResManager.uiImages[28],x+2,y+3+(width-10-10)*value/total,20);
    }

    private void drawSprite(Graphics gfx, Sprite2 item)
    {
        if(detailPanel2 == null)
        {
            // Built on the first call only. The text comes from the item passed then and stays
            // until detailPanel2 is set back to null.
            detailPanel2 = new RichTextView(item.getInfoText(), MainMIDlet.font, 126, 146);
            detailPanel2.setOrigin(57, 90);
            detailPanel2.setColor(0xFFF3D6);
        }
        GameFrameCanvas.drawImageFrame(gfx, 50, 80, 140, 160, ResManager.uiImages[4], "11");
        detailPanel2.paint(gfx);
        gfx.drawImage(ResManager.faceImages[24],47,77,3);
        // The item is drawn over the frame corner image placed at 47,77 with anchor 3, which is
        // centred.
        item.drawAt(gfx, 47, 90);
    }
}
