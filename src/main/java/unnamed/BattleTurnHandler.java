/*
 * Shows the waiting screen while a battle turn is resolved. In hurryMode, init resolves locally
 * the command BattleMenuScreen left in battle.hudButton, using BattleResolver, and queues the
 * results. update then looks at the head of battle.queuedCommands on each tick. It drops entries
 * until it reaches a subtype 26 command of category 10, 11, 12 or 24, which switches the battle to
 * scene 7 or 8 and stays in the queue.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 弱联网战斗，等待回合执行界面
 */
final class BattleTurnHandler implements Scene {

    private final BattleScene battle;

	BattleTurnHandler(BattleScene battle) {
        this.battle = battle;
	}

	public final void switchScene(int newMode) {
	}

	public final void init() {
		if (BattleScene.hurryMode) {
		    // Results still queued from an earlier init are not built a second time.
		    if (battle.queuedCommands.size() > 0) {
                return;
            }
			if (battle.hudButton != null) {
			    battle.hudButton.payload.sync();
				// The command is cleared after resolving, so a later init does not apply it twice.
				Command2[] cmds = BattleResolver.buildBattleResults(battle.hudButton, battle.unitGroups);
				for (int i = 0; i < cmds.length; i++) {
					battle.queuedCommands.addElement(cmds[i]);
				}
				battle.hudButton = null;
			} else if (BattleScene.getUnitCursor(battle) > 0 || BattleScene.hasSpecialAbility(battle)) {
                Command2[] cmds = BattleResolver.buildBattleResults(battle.hudButton, battle.unitGroups);
                for (int i = 0; i < cmds.length; i++) {
                    battle.queuedCommands.addElement(cmds[i]);
                }
            }
		}
	}

	public final void release() {
	}

	public final void resume() {
	}

	public final void update() throws IOException {
		if (battle.queuedCommands.size() != 0) {
            Command2 cmd = (Command2)battle.queuedCommands.elementAt(0);
            if (cmd.subtype == 26) {
                switch (cmd.category) {
                case 10:
                case 11:
                    battle.switchScene(7);
                    return;

                case 12:
                    battle.switchScene(8);
                    return;

                case 24:
                    // Category 24 is filled in before sending: menu id, stats 2 and 3, then the
                    // pending count followed by an (owner id, index) pair for each pending slot.
                    cmd.payload.output.writeInt(BattleScene.getMenu(battle).id);
                    cmd.payload.output.writeInt(BattleScene.getMenu(battle).getInventory().getStat(2));
                    cmd.payload.output.writeInt(BattleScene.getMenu(battle).getInventory().getStat(3));
                    cmd.payload.output.writeInt(battle.pending.size());

                    for (int i = 0; i < battle.pending.size(); i++) {
                        SlotState slot = (SlotState)battle.pending.elementAt(i);
                        cmd.payload.output.writeInt(slot.getOwner().id);
                        cmd.payload.output.writeInt(slot.index);
                    }
                    cmd.listener = AbstractScene.game.tabs[0];
                    cmd.ready = false;
                    ((GameFrameCanvas) AbstractScene.game).wapConnection.send(cmd);
                    battle.switchScene(8);
                    return;

                default:
                    // Unknown categories and other subtypes are dropped one per tick.
                    battle.queuedCommands.removeElementAt(0);
                    return;
                }
            } else {
                battle.queuedCommands.removeElementAt(0);
            }
        }
	}

	public final void render(Graphics graphics) {
	    // Both notices are drawn at the same position, 120, 160.
	    if (BattleScene.hasSpecialAbility(battle)) {
			graphics.setColor(16013316);
            graphics.drawString("您被麻痹了", 120, 160, 17);
		}
	    if (BattleScene.getUnitCursor(battle) > 0) {
            graphics.setColor(16013316);
            graphics.drawString((new StringBuffer()).append("暂停回合数：").append(BattleScene.getUnitCursor(battle)).toString(), 120, 160, 17);
            graphics.drawImage(ResManager.battleImages[8], BattleScene.getMenu(battle).sprite.anchorX - 10, BattleScene.getMenu(battle).sprite.anchorY - (BattleScene.getMenu(battle).sprite.bottomOffset >> 1), 40);
        }
	}

	public final boolean onKey(int keyCode) {
		return true;
	}

	public final void onMessage(Message msg) {
	}

	public final void onMessageSent(Message msg) {
	}
}
