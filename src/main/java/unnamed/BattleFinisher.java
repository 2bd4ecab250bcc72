/*
 * Closes a battle and returns to the current game screen. In hurryMode it only clears the pending
 * battle, frees battle resources, switches the screen and replays the queued notifications.
 * Otherwise it reads the result packet from the first queued command: winner group, level-up text,
 * loot, a soul count and task progress, building a summary while merging the loot into the
 * player's bag. It then switches the screen, replays notifications, shows the summary plus any
 * defeat or task-completion notices, and releases battle data last, because the defeat notice
 * still reads unitGroups.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class BattleFinisher implements Scene
{
    private final BattleScene screen;
    
    BattleFinisher(final BattleScene screen) {
        this.screen = screen;
    }
    
    public void switchScene(final int n) {
    }
    
    public void init() {
        if (BattleScene.hurryMode) {
            try {
                BattleScene.getMenu(this.screen).getProfile().pendingBattle = null;
                // In this path resources are freed before the screen switch; the networked path
                // frees them only at the end.
                this.release();
                Config.drawAll = true;
                AbstractScene.game.screens[AbstractScene.game.currentScreen].switchScene(0);
                if (MainCanvas.notifications.size() > 0) {
                    new StringBuffer().append("单机战斗大小:::").append(MainCanvas.notifications.size()).toString();
                    // Each handled notification is removed and i is stepped back so the next one
                    // is not skipped; one that throws stays in the list and the loop moves past
                    // it.
                    for (int i = 0; i < MainCanvas.notifications.size(); ++i) {
                        try {
                            AbstractScene.game.handleServerPacket((Message)MainCanvas.notifications.elementAt(i));
                            MainCanvas.notifications.removeElementAt(i--);
                        }
                        catch (Exception ex) {}
                    }
                }
            }
            catch (Exception ex2) {
                MainMIDlet.logError("单机战斗结束", ex2, 11);
            }
            return;
        }
        StringBuffer sb = null;
        boolean won = true;
        try {
            // Only the first queued command is read, and removeAllElements drops any others.
            final Command2 command2 = (Command2)this.screen.queuedCommands.elementAt(0);
            this.screen.queuedCommands.removeAllElements();
            final DataInputStream input = command2.payload.input;
            final int winnerGroupId = input.readInt();
            // The player wins when the winner group id equals the getMenu unit's group code. If
            // reading fails before this point, won stays true and no defeat notice appears.
            won = BattleScene.getMenu(this.screen).mover.getCode() == winnerGroupId;
            sb = new StringBuffer("");
            // The header line depends on the outcome, and on a loss also on whether shakeOffset is
            // 0.
            if (won) {
                sb.append("战斗胜利\n");
            }
            else if (this.screen.shakeOffset == 0) {
                sb.append("战斗失败\n");
            }
            else {
                sb.append("逃跑成功\n");
            }
            sb.append(AbstractScene.game.player.readLevelUp(input));
            // ItemInventory reads the loot straight from the same stream, so its fields must
            // follow the level-up text in that order.
            final ItemInventory itemInventory = new ItemInventory(input);
            if (itemInventory.money > 0) {
                sb.append("金钱:  " + itemInventory.money + "\n");
            }
            for (int i = 0; i < itemInventory.equipments.size(); ++i) {
                // Each equipment name is wrapped in rich-text tag 3 with a colour code picked by
                // the equipment's stat 3.
                sb.append("装备:  ").append(RichTextView.openTags[3]).append(GameDataTables.colorHexCodes[((Equipment)((SlotState)itemInventory.equipments.elementAt(i)).getOwner()).getStat(3)]).append(((SlotState)itemInventory.equipments.elementAt(i)).getOwner().name).append(RichTextView.closeTags[3]).append("\n");
            }
            for (int j = 0; j < itemInventory.props.size(); ++j) {
                final SlotState slotState;
                // Props whose Card height is 3 get a separate label; the number after X is the
                // slot's index.
                if (((Card)(slotState = (SlotState)itemInventory.props.elementAt(j)).getOwner()).height == 3) {
                    sb.append("任务物品:" + slotState.getOwner().name + "X" + slotState.index + "\n");
                }
                else {
                    sb.append("道具:" + slotState.getOwner().name + "X" + slotState.index + "\n");
                }
            }
            for (int k = 0; k < itemInventory.skills.size(); ++k) {
                sb.append("技能:" + ((SlotState)itemInventory.skills.elementAt(k)).getOwner().name + "\n");
            }
            ItemInventory.addAll(AbstractScene.game.player.getProfile().bag, itemInventory);
            final int souls = input.readInt();
            // The soul line reports the change against the stored rank, and the rank is then set
            // to the value read. For example, with rank 5, reading 8 reports a gain of 3 and
            // reading 3 reports a loss of 2.
            if (souls - BattleScene.getMenu(this.screen).getProfile().rank > 0) {
                sb.append("获得怪物魂魄" + (souls - BattleScene.getMenu(this.screen).getProfile().rank));
            }
            else if (souls - BattleScene.getMenu(this.screen).getProfile().rank < 0) {
                sb.append("失去怪物魂魄" + -(souls - BattleScene.getMenu(this.screen).getProfile().rank));
            }
            BattleScene.getMenu(this.screen).getProfile().rank = souls;
            BattleScene.getMenu(this.screen).getProfile().pendingBattle = null;
            // Task progress comes as a count, then per task its id, a condition count and
            // name/progress pairs. Pairs for unknown tasks or conditions are still read so the
            // stream stays in order.
            int l = input.readInt();
            while (--l >= 0) {
                final int taskId = input.readInt();
                final Task task = BattleScene.getMenu(this.screen).getProfile().getTask(taskId);
                for (int conditionCount = input.readInt(), n = 0; n < conditionCount; ++n) {
                    final String conditionName = input.readUTF();
                    final int progress = input.readInt();
                    if (task != null && task.findCondition(conditionName) != null) {
                        task.findCondition(conditionName).progress = progress;
                    }
                }
            }
        }
        catch (Exception ex3) {
            MainMIDlet.logError("SB finish1:issingle=" + BattleScene.hurryMode, ex3, 11);
        }
        try {
            Config.drawAll = true;
            // Unlike the hurryMode loop, handled notifications are not removed here.
            AbstractScene.game.screens[AbstractScene.game.currentScreen].switchScene(0);
            if (MainCanvas.notifications.size() > 0) {
                new StringBuffer().append("联网战斗大小:::").append(MainCanvas.notifications.size()).toString();
                for (int i2 = 0; i2 < MainCanvas.notifications.size(); ++i2) {
                    try {
                        AbstractScene.game.handleServerPacket((Message)MainCanvas.notifications.elementAt(i2));
                    }
                    catch (Exception ex4) {
                        MainMIDlet.logError("SB finish2 notify:issingle=" + BattleScene.hurryMode, ex4, 11);
                    }
                }
            }
        }
        catch (Exception ex5) {
            MainMIDlet.logError("SB finish2:issingle=" + BattleScene.hurryMode, ex5, 11);
        }
        // The summary goes to a message box only when setting [0][1] is 1, but it is always added
        // to chat.
        if (sb != null && !sb.toString().equals("")) {
            if (GameFrameCanvas.settingValues[0][1] == 1) {
                AbstractScene.game.showMessage(sb.toString());
            }
            AbstractScene.game.addChatMessage(1, 4, null, sb.toString());
        }
        // The defeat notice names the first unit of unitGroups[1], with wording chosen by whether
        // tabs[0].sceneType is 1.
        if (!won && this.screen.shakeOffset == 0) {
            if (AbstractScene.game.tabs[0].sceneType == 1) {
                AbstractScene.game.showMessage("您被" + this.screen.unitGroups[1].first().name + "打败了!");
            }
            else {
                AbstractScene.game.showMessage("您被" + this.screen.unitGroups[1].first().name + "杀死了!");
            }
        }
        // Only tasks not yet in state 2 that reach it through refreshState produce a completion
        // notice.
        for (int size = AbstractScene.game.player.getProfile().items.size(), n2 = 0; n2 < size; ++n2) {
            final Task task = (Task)AbstractScene.game.player.getProfile().items.elementAt(n2);
            if (task.state != 2 && task.refreshState() == 2) {
                AbstractScene.game.showMessage(RichTextView.openTags[3] + "ff0000" + task.title + RichTextView.closeTags[3] + " \n任务目标数已经达到，任务完成");
            }
        }
        try {
            this.release();
        }
        catch (Exception ex6) {
            MainMIDlet.logError("SB finish3:issingle=" + BattleScene.hurryMode, ex6, 11);
        }
    }
    
    /**
     * Drops the static battle images and fonts and the screen's queue and groups, so any later use
     * of them needs them rebuilt.
     */
    public void release() {
        ResManager.battleImages = null;
        BattleScene.numberFonts = null;
        BattleScene.fontSheet = null;
        this.screen.queuedCommands = null;
        this.screen.unitGroups = null;
        BattleScene.digitImages = null;
    }
    
    public void resume() {
    }
    
    public void update() {
    }
    
    public void render(final Graphics graphics) {
    }
    
    public boolean onKey(final int n) {
        return true;
    }
    
    public void onMessage(final Message message) {
    }
    
    public void onMessageSent(final Message message) {
    }
}
