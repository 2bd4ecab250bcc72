/*
 * Runs the player's battle menu for one turn, in four modes: 0 is the action list, 1 the skill
 * list, 2 the item list and 3 a target cursor. onKey acts according to the mode, and switchScene
 * changes the mode and the soft keys. Every path that picks an action ends in sendAction or
 * sendAttack. These store the choice in BattleScene's static cache and set battle.turnCounter to
 * the target index. They then either park the Command2 in battle.hudButton (hurryMode) or send it
 * over wapConnection, and switch the battle to scene 6. update counts timer down each tick. At
 * zero it repeats the cached choice from the last turn, which is also what switching auto mode on
 * does. init must run before render or onKey, because it creates menu and cursor.
 */
package unnamed;

import game.MainMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 弱联网战斗菜单界面，自动战斗，攻击，技能，道具，逃跑
 */
final class BattleMenuScreen implements Scene {

	private final String[] actionNames;
	/**
	 * Shown instead of actionNames while auto mode (battle.paused) is on; only the first label
	 * differs, so menu indexes 0..4 mean the same action in both lists.
	 */
	private final String[] cancelActionNames;
	private ScrollList menu;
	/**
	 * Current mode, 0..3, as listed above; render and onKey both branch on it.
	 */
	private int mode;
	/**
	 * Which unitGroups entry selectedIndex points into. 1 is the enemy group and 0 the player's
	 * own group; init sets -1.
	 */
	private int targetSide;
	/**
	 * Ticks left before the cached action is repeated automatically. It is 400 in manual mode and
	 * 40 in auto mode, and render shows timer / 20, so 400 displays as 20.
	 */
	private int timer;
	private Skill selectedSkill;
    private Card selectedItem;
    private SlotState selectedItemSlot;
    /**
     * Index into unitGroups[targetSide].units. It is also copied into battle.turnCounter so the
     * next turn can reuse it.
     */
    private int selectedIndex;
    private Cursor cursor;
    /**
     * Cycles 0..30. render takes animTick % 3 as the cursor frame, so the cursor steps through
     * three frames.
     */
    private int animTick;
    private final BattleScene battle;

	BattleMenuScreen(BattleScene battle) {
		this.actionNames = new String[]{
			"自动", "攻击", "技能", "道具", "逃跑"
		};
		this.cancelActionNames = new String[]{
			"解除自动", "攻击", "技能", "道具", "逃跑"
		};
		this.battle = battle;
		timer = 400;
		selectedIndex = 0;
	}

	/**
	 * Besides changing mode, sets the soft keys and opens the matching list on the menu object.
	 * Mode 3 also decides the target side and may confirm at once.
	 */
	public final void switchScene(int newMode) {
		switch (newMode) {
		case 0:
			// Returning to the action list drops any half-made skill or item choice, so a later
			// plain attack is not sent as a skill or item.
			selectedSkill = null;
			selectedItem = null;
			selectedItemSlot = null;
			resume();
			break;

		case 1:
			((GameFrameCanvas) AbstractScene.game).setSoftKeys(new int[] { 1, 24 });
			BattleScene.getMenu(battle).openSkillList();
			break;

		case 2:
			((GameFrameCanvas) AbstractScene.game).setSoftKeys(new int[] { 1, 24 });
			BattleScene.getMenu(battle).openMenu(-2);
			break;

		case 3:
			((GameFrameCanvas) AbstractScene.game).setSoftKeys(new int[] { 1, 24 });

			// Target side: a skill decides it through getTargetType, an item always targets the
			// own group (0), and a plain attack targets enemies (1).
			if (selectedSkill != null) {
				targetSide = selectedSkill.getTargetType();
			} else if (selectedItem != null) {
				targetSide = 0;
			} else {
				targetSide = 1;
			}

			// mode must already be 3 here, because the onKey(8192) calls below rely on the mode-3
			// branch of onKey to send the action.
			mode = newMode;
			if (targetSide == 1) {
	            selectFirstAlive();
				// With a single enemy there is nothing to choose, so the choice is confirmed
				// straight away and sendAction runs.
				if (battle.unitGroups[1].units.size() == 1) {
					onKey(8192);
				}
			} else {
				// Preselects the player's own unit by matching its id against the menu's unit. If
				// several match, the last one wins; if none match, selectedIndex is left as it
				// was.
				for (int i = 0; i < battle.unitGroups[0].units.size(); i++) {
				    if (((Npc)battle.unitGroups[0].units.elementAt(i)).id == BattleScene.getMenu(battle).id) {
				        selectedIndex = i;
				    }
				}
				if (battle.unitGroups[0].units.size() == 1) {
                    onKey(8192);
                }
			}
			break;

		default:
			break;
		}
		// Set again after the switch so modes 0, 1 and 2 also store their value.
		mode = newMode;
	}

	/**
	 * 保持当前选中的怪，若它已经死了则选中第一个活着的怪
	 */
	private void selectFirstAlive() {
        // Expects unitGroups[1] to hold at least one unit. An out-of-range selectedIndex falls
        // back to 0. Example: with 3 enemies and selectedIndex 5, index 0 is checked; if it is
        // dead and enemy 1 is alive, selectedIndex becomes 1.
        int index = 0;
        if (battle.unitGroups[1].units.size() > selectedIndex) {
            index = selectedIndex;
        }
        Npc unit = (Npc)battle.unitGroups[1].units.elementAt(index);
        // A unit counts as dead when stat 2 is zero or below.
        if (unit.state.getStat(2) <= 0) {
            int i = 0;
            while (((Npc)battle.unitGroups[1].units.elementAt(i)).state.getStat(2) <= 0) {
                // If every enemy is dead, the method returns and selectedIndex keeps its old
                // value.
                if (++i >= battle.unitGroups[1].units.size()) {
                    return;
                }
            }
            selectedIndex = i;
            return;
        }
        selectedIndex = index;
	}

	/**
	 * A positive BattleScene.frameSeq (auto rounds left) turns auto mode on for this turn, which
	 * picks the cancel label list and the short 40-tick timer.
	 */
	public final void init() {
		if (BattleScene.frameSeq > 0) {
            // 剩余自动回合数大于0, 开启自动战斗
            battle.paused = true;
        }

		if (battle.paused) {
		    menu = new ScrollList(cancelActionNames);
            timer = 40;
        } else {
            menu = new ScrollList(actionNames);
        }
		// -1 matches neither side until a target mode sets it.
		targetSide = -1;
        cursor = new Cursor(ResManager.battleImages[3], 3, 1);
        cursor.spacing = 33;
	}

	public final void release() {
	}

	/**
	 * The second soft key (27) is offered only from turn 2 on, when a previous action exists that
	 * can be repeated.
	 */
	public final void resume() {
		if (BattleScene.getTurnIndex(battle) > 1) {
			((GameFrameCanvas) AbstractScene.game).setSoftKeys(new int[] { 1, 27 });
		} else {
			((GameFrameCanvas) AbstractScene.game).setSoftKeys(new int[] { 1 });
		}
	}

	public final void update() throws IOException {
		// One tick per call. At 0 or below the block below runs on every update until the action
		// is sent.
		timer--;
		if (timer <= 0) {
		    // Each timer expiry in auto mode uses up one auto round. Example: frameSeq 1 drops to
		    // 0 here, and auto mode switches itself off.
		    if (battle.paused && BattleScene.frameSeq > 0) {
                if (--BattleScene.frameSeq == 0) {
                    // 自动解除
                    battle.paused = false;
                }
            }

            // A cached skill that can no longer be used is replaced by a plain attack on the first
            // living enemy.
            if (BattleScene.getCachedSkill() != null &&
             !BattleScene.getMenu(battle).getInventory().canUseSkill(BattleScene.getCachedSkill())) {
                selectFirstAlive();
                sendAttack();
                return;
            } else if (BattleScene.getCachedItem() == null ||
             BattleScene.getMenu(battle).getInventory().bag.getCount(BattleScene.getCachedItemSlot()) > 0)
            {
                // turnCounter -1 means no action has been cached yet. Command category 9 is then
                // sent with an empty payload under the player's id instead of repeating anything.
                if (battle.turnCounter == -1) {
                    Command2 cmd = new Command2((byte)26, (byte)9, AbstractScene.game.player.id, 0, new DataBuffer());
                    if (BattleScene.hurryMode) {
                        battle.hudButton = cmd;
                        battle.switchScene(6);
                    } else {
                        cmd.listener = battle;
                        ((GameFrameCanvas) AbstractScene.game).wapConnection.send(cmd);
                        battle.switchScene(6);
                    }
                    return;
                } else {
                    // Restores the previous turn's choice from the static cache and works out its
                    // target side again, just as switchScene(3) does, before sending it.
                    selectedIndex = battle.turnCounter;
                    selectedSkill = BattleScene.getCachedSkill();
                    selectedItem = BattleScene.getCachedItem();
                    selectedItemSlot = BattleScene.getCachedItemSlot();

                    if (selectedSkill != null) {
                        targetSide = selectedSkill.getTargetType();
                    } else if (selectedItem != null) {
                        targetSide = 0;
                    } else {
                        targetSide = 1;
                    }
                    if (targetSide == 1) {
                        // The remembered enemy may have died since the last turn, so the target is
                        // moved to a living one.
                        selectFirstAlive();
                    }
                    sendAction();
                }
            } else {
                // Reached when the cached item's count in the bag is 0, so a plain attack is sent
                // instead.
                selectFirstAlive();
                sendAttack();
                return;
            }
		}
		// Advances the cursor animation counter and wraps it after 30.
		if (animTick < 30) {
            animTick++;
        } else {
            animTick = 0;
        }
	}

	private void sendAttack() {
        // Caching the choice first makes the next timeout or repeat key send the same action at
        // the same index.
        BattleScene.setCachedSkill(selectedSkill);
        BattleScene.setCachedItem(selectedItem);
        BattleScene.setCachedItemSlot(selectedItemSlot);
        battle.turnCounter = selectedIndex;
        try {
            DataBuffer buf = new DataBuffer();
            // The payload is only the getLevel value of the chosen enemy, sent as category 6, the
            // same message as a plain attack from sendAction.
            buf.output.writeInt(((Npc)battle.unitGroups[1].units.elementAt(selectedIndex)).getLevel());
            Command2 cmd = new Command2((byte)26, (byte)6, BattleScene.getMenu(battle).id, 0, buf);
            // In hurryMode the command is not sent. It is stored in battle.hudButton, where
            // BattleTurnHandler.init resolves it locally.
            if (BattleScene.hurryMode) {
                battle.hudButton = cmd;
                battle.switchScene(6);
            } else {
                cmd.listener = battle;
                ((GameFrameCanvas) AbstractScene.game).wapConnection.send(cmd);
                battle.switchScene(6);
            }
        } catch (Exception e) {
            // Any failure while building or sending is logged, and the screen stays in place.
            MainMIDlet.logError("send_att:", e, 11);
        }
	}

	public final void render(Graphics graphics) {
	    // In auto mode the header shows the auto rounds left instead of the turn number.
	    if (battle.paused) {
            MainMIDlet.drawText(graphics, BattleScene.frameSeq + "回合", 120, 30, 17, 9045243, 15857915);
        } else {
            MainMIDlet.drawText(graphics, BattleScene.getTurnIndex(battle) + "回合", 120, 30, 17, 9045243, 15857915);
        }

		// Both unit groups are drawn with different stat styles: 2 for the own group and 3 for
		// enemies.
		for (int k = battle.unitGroups.length; --k >= 0;) {
			for (int i = battle.unitGroups[k].units.size(); --i >= 0;) {
				Npc theba = (Npc)battle.unitGroups[k].units.elementAt(i);
				graphics.setColor(0xff0000);

				if (k == 0) {
					theba.drawStats(graphics, 2);
				} else if (k == 1) {
					theba.drawStats(graphics, 3);
				} 
			}
		}

        BattleScene.getMenu(battle).drawStatus(graphics, 10, 0);

		switch (mode) {
		case 0:
		    menu.paint(graphics);
			break;
		case 1:
			BattleScene.getMenu(battle).paintSkills(graphics);
			break;
		case 2:
			BattleScene.getMenu(battle).drawMessage(graphics, "选择道具");
			break;
		case 3:
			// Enemy targets take their cursor position from BattleScene.layouts and own-group
			// targets from BattleScene.hitTables, both indexed by selectedIndex.
			if (targetSide == 1) {
                cursor.drawAt(graphics, animTick % 3, BattleScene.layouts[selectedIndex][0], BattleScene.layouts[selectedIndex][1]);
            } else {
                cursor.drawAt(graphics, animTick % 3, BattleScene.hitTables[selectedIndex][0], BattleScene.hitTables[selectedIndex][1]);
            }
			break;
		}
		// Countdown shown in whole steps of 20 ticks. Example: timer 39 shows 1, and timer 400
		// shows 20.
		MainMIDlet.drawText(graphics, timer / 20 + "", 120, 10, 17, 16650306, 15857915);
	}

	private void showEscapeConfirm() {
		// The dialog's commands go to the battle scene as listener, which handles the escape.
		InfoCard card = new InfoCard("确定要逃跑吗?");
		card.addCommand(1, "eBatt");
		card.setBackCommand(24, "!back");
		card.setProperty("listener", battle);
		MainCanvas.showAlert(card);
	}

	/**
	 * Always returns true. Exceptions are caught and logged together with the mode and key code.
	 */
	public final boolean onKey(int keyCode) {
		try {
			switch (mode) {
			case 0:
				switch (keyCode) {
				case 256:
				case 8192:
				case 8388608:
					switch (menu.selected) {
                    case 0:
                        // Entry 0 toggles auto mode. Switching it off clears the auto rounds,
                        // restores the normal labels and the 400-tick timer.
                        if (battle.paused) {
                            battle.paused = false;
                            BattleScene.frameSeq = 0;
                            menu = new ScrollList(actionNames);
                            timer = 400;
                            try {
                                resume();
                            } catch (Exception e) {
                            }
                        } else {
                            // Switching auto on grants 20 auto rounds and repeats the cached
                            // action at once. The steps are the same as in update on timeout.
                            battle.paused = true;
                            BattleScene.frameSeq = 20;
                            if (BattleScene.getCachedSkill() != null &&
                             !BattleScene.getMenu(battle).getInventory().canUseSkill(BattleScene.getCachedSkill())) {
                                selectFirstAlive();
                                sendAttack();
                            } else if (BattleScene.getCachedItem() == null ||
                             BattleScene.getMenu(battle).getInventory().bag.getCount(BattleScene.getCachedItemSlot()) > 0)
                            {
                                if (battle.turnCounter == -1) {
                                    Command2 cmd = new Command2((byte)26, (byte)9, AbstractScene.game.player.id, 0, new DataBuffer());
                                    if (BattleScene.hurryMode) {
                                        battle.hudButton = cmd;
                                        battle.switchScene(6);
                                    } else {
                                        cmd.listener = battle;
                                        ((GameFrameCanvas) AbstractScene.game).wapConnection.send(cmd);
                                        battle.switchScene(6);
                                    }
                                } else {
                                    selectedIndex = battle.turnCounter;
                                    selectedSkill = BattleScene.getCachedSkill();
                                    selectedItem = BattleScene.getCachedItem();
                                    selectedItemSlot = BattleScene.getCachedItemSlot();

                                    if (selectedSkill != null) {
                                        targetSide = selectedSkill.getTargetType();
                                    } else if (selectedItem != null) {
                                        targetSide = 0;
                                    } else {
                                        targetSide = 1;
                                    }
                                    if (targetSide == 1) {
                                        selectFirstAlive();
                                    }
                                    sendAction();
                                }
                            } else {
                                selectFirstAlive();
                                sendAttack();
                            }
                        }
                        return true;

                    case 1:
                        switchScene(3);
                        return true;

                    case 2:
                        switchScene(1);
                        return true;

                    case 3:
                        switchScene(2);
                        return true;

                    case 4:
                        showEscapeConfirm();
                        return true;
                    }
                    return true;

                // Key 16384 repeats the last turn's action by hand. Unlike the timeout it shows a
                // message instead of falling back to an attack, and with nothing cached it offers
                // escape.
                case 16384:
                    if (BattleScene.getTurnIndex(battle) == 1) {
                     // 第一回合不响应此键
                        return true;
                    }
                    if (BattleScene.getCachedSkill() != null &&
                     !BattleScene.getMenu(battle).getInventory().canUseSkill(BattleScene.getCachedSkill())) {
                        AbstractScene.game.showMessage("您现在不能使用此技能");
                    } else if (BattleScene.getCachedItem() == null ||
                     BattleScene.getMenu(battle).getInventory().bag.getCount(BattleScene.getCachedItemSlot()) > 0)
                    {
                        if (battle.turnCounter == -1) {
                            showEscapeConfirm();
                        } else {
                            selectedIndex = battle.turnCounter;
                            selectedSkill = BattleScene.getCachedSkill();
                            selectedItem = BattleScene.getCachedItem();
                            selectedItemSlot = BattleScene.getCachedItemSlot();

                            if (selectedSkill != null) {
                                targetSide = selectedSkill.getTargetType();
                            } else if (selectedItem != null) {
                                targetSide = 0;
                            } else {
                                targetSide = 1;
                            }
                            if (targetSide == 1) {
                                selectFirstAlive();
                            }
                            sendAction();
                        }
                    } else {
                        AbstractScene.game.showMessage("您包裹中已经没有此道具");
                    }
                    return true;

                // Each of these four keys uses one shortcut slot. The value passed is the index
                // into GameFrameCanvas.slotNames where that slot's name is stored, and its type
                // follows at index + 1.
                case 524288:
                    selectByCode(0);
                    return true;
                case 2097152:
                    selectByCode(2);
                    return true;

                case 134217728:
                    selectByCode(6);
                    return true;
                case 33554432:
                    selectByCode(4);
                    return true;
                // These two codes are swallowed so they do not reach the scrolling list.
                case 65536:
                case 131072:
                    return true;
                }
                // Any other key scrolls the action list.
                menu.handleKey(keyCode);
                return true;

			case 1:
				switch (keyCode) {
                case 256:
                case 8192:
                case 8388608:
                    // A null current skill means the list has no entry to pick, so confirming goes
                    // back to the action list.
                    if (BattleScene.getMenu(battle).currentSkill() != null) {
                        Skill skill = BattleScene.getMenu(battle).currentSkill();
                        if (BattleScene.getMenu(battle).getInventory().canUseSkill(skill)) {
                            selectedSkill = skill;
                            switchScene(3);
                        } else {
                            AbstractScene.game.showMessage("您现在不能使用此技能");
                        }
                    } else {
                        switchScene(0);
                    }
                    return true;

                case 16384:
                    switchScene(0);
                    return true;

                case 524288:
                case 2097152:
                case 33554432:
                case 134217728:
                    // Binds the highlighted skill's name to the pressed key with type 2, which
                    // selectByCode reads as a skill.
                    MainMIDlet.canvas.bindShortcut(keyCode, BattleScene.getMenu(battle).currentSkill().name, 2);
                    return true;
                }
				BattleScene.getMenu(battle).scrollSkills(keyCode);
				return true;

			case 2:
                switch (keyCode) {
                case 256:
                case 8192:
                case 8388608:
                    if (BattleScene.getMenu(battle).getSelected() != null) {
                        Card card = (Card)BattleScene.getMenu(battle).getSelected().getOwner();
                        // Items are checked with canRecruit before they can be targeted. A
                        // selected item remembers both its Card and its bag slot, because the
                        // slot's count is checked again on repeat.
                        if (BattleScene.getMenu(battle).getInventory().canRecruit(card)) {
                            selectedItem = card;
                            selectedItemSlot = BattleScene.getMenu(battle).getSelected();
                            switchScene(3);
                        } else {
                            AbstractScene.game.showMessage("您现在不能使用此道具");
                        }
                    } else {
                        switchScene(0);
                    }
                    return true;

                case 524288:
                case 2097152:
                case 33554432:
                case 134217728:
                    // Binds the highlighted item with type 1, which selectByCode reads as an item,
                    // unless ShopScreen reports it as already bound.
                    if (!ShopScreen.isBound(BattleScene.getMenu(battle).getSelected())) {
                        MainMIDlet.canvas.bindShortcut(keyCode, BattleScene.getMenu(battle).getSelected().getOwner().name, 1);
                    }
                    return true;

                case 16384:
                    switchScene(0);
                    return true;
                }
                BattleScene.getMenu(battle).handleKey(keyCode);
				return true;

			case 3:
				switch (keyCode) {
                case 256:
                case 8192:
                case 8388608:
                    sendAction();
                    return true;

                // Back goes to the list the choice came from. The item check comes first, so an
                // item wins if both are set.
                case 16384:
                    if (selectedItem != null) {
                        switchScene(2);
                    } else if (selectedSkill != null) {
                        switchScene(1);
                    } else {
                        switchScene(0);
                    }
                    return true;

                case 2:
                case 1048576:
                    // On the enemy side the cursor skips dead units and stays put if no living one
                    // lies before it. On the own side it just moves one step, dead or alive.
                    if (targetSide == 1) {
                        if (selectedIndex > 0) {
                            for (int i = selectedIndex - 1; i >= 0; i--) {
                                if (((Npc)battle.unitGroups[1].units.elementAt(i)).state.getStat(2) > 0) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                    } else if (targetSide == 0 && selectedIndex > 0) {
                        selectedIndex--;
                    }
                    return true;

                // Mirror of the move above, going towards higher indexes.
                case 64:
                case 67108864:
                    if (targetSide == 1) {
                        if (selectedIndex < battle.unitGroups[1].units.size() - 1) {
                            for (int i = selectedIndex + 1; i < battle.unitGroups[1].units.size(); i++) {
                                if (((Npc)battle.unitGroups[1].units.elementAt(i)).state.getStat(2) > 0) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                        }
                    } else if (targetSide == 0 && selectedIndex < battle.unitGroups[0].units.size() - 1) {
                        selectedIndex++;
                    }
                    return true;

                // Jumps one row back by subtracting 4, and only onto a living enemy. Example:
                // index 5 moves to 1 if enemy 1 is alive; from index 2 nothing happens.
                case 32:
                case 16777216:
                    if (targetSide == 1) {
                        int i = selectedIndex - 4;
                        if (i >= 0 && ((Npc)battle.unitGroups[1].units.elementAt(i)).state.getStat(2) > 0) {
                            selectedIndex = i;
                        }
                    }
                    return true;
                // Jumps one row forward by adding 4, guarded by the group size and the alive
                // check.
                case 4:
                case 4194304:
                    if (targetSide == 1) {
                        int i = selectedIndex + 4;
                        if (i < battle.unitGroups[1].units.size() &&
                         ((Npc)battle.unitGroups[1].units.elementAt(i)).state.getStat(2) > 0) {
                            selectedIndex = i;
                        }
                    }
                    return true;
				}
				return true;

			default:
				return true;
			}

		} catch (Exception e) {
			MainMIDlet.logError((new StringBuffer()).append("Battle_key:screen_index=").append(mode).append("keycode=").append(keyCode).toString(), e, 11);
		}
		return true;
	}

	/**
	 * 根据技能或道具的快捷键选中道具或技能
	 * @param pos 技能或道具的栏位置
	 */
    private void selectByCode(int pos) {
        SlotState slot;
        // The slot type is stored as text. "1" is an item looked up in the bag by name, "2" is a
        // skill looked up by name, and any other value does nothing.
        if (GameFrameCanvas.slotNames[pos + 1].equals(String.valueOf(1))) {
            slot = AbstractScene.game.player.getInventory().bag.findByName(GameFrameCanvas.slotNames[pos], Integer.parseInt(GameFrameCanvas.slotNames[pos + 1]), 0);
            if (slot == null) {
                AbstractScene.game.showMessage("您这个道具已经使用完了!");
                return;
            }
            if (!AbstractScene.game.player.getInventory().canRecruit((Card)slot.getOwner())) {
                AbstractScene.game.showMessage("您不能使用此道具");
                return;
            }
            // Items with a non-zero cost are refused from a shortcut.
            if (((Card)slot.getOwner()).cost != 0) {
                AbstractScene.game.showMessage("您不能使用此道具");
                return;
            }
            selectedItem = (Card)slot.getOwner();
            selectedItemSlot = slot;
        } else if (GameFrameCanvas.slotNames[pos + 1].equals(String.valueOf(2))) {
            selectedSkill = AbstractScene.game.player.getInventory().findSkill(GameFrameCanvas.slotNames[pos]);
            // An unusable skill is cleared, so it does not leak into a later sendAction.
            if (selectedSkill != null && !AbstractScene.game.player.getInventory().canUseSkill(selectedSkill)) {
                AbstractScene.game.showMessage("您现在不能使用此技能了！");
                selectedSkill = null;
                return;
            }
            if (selectedSkill == null) {
                AbstractScene.game.showMessage("此角色无此技能");
                return;
            }
        } else {
            return;
        }
        // Reached only when a usable item or skill was found; it goes straight to target choice.
        switchScene(3);
    }

    private void sendAction() throws IOException {
        // Stores the choice in the cache before sending so timeouts and the repeat key can send it
        // again.
        BattleScene.setCachedSkill(selectedSkill);
        BattleScene.setCachedItem(selectedItem);
        BattleScene.setCachedItemSlot(selectedItemSlot);
        battle.turnCounter = selectedIndex;
        DataBuffer buf = new DataBuffer();
        Command2 cmd;
        if (selectedSkill != null) {
            // The side being targeted must still match the skill's target type. Any type other
            // than 1 is treated as side 0, so it indexes unitGroups[0].
            if (targetSide == selectedSkill.getTargetType()) {
                if (targetSide != 1) {
                    targetSide = 0;
                }
                // Skill payload: target side, target getLevel, skill id, sent as category 7.
                buf.output.writeInt(targetSide);
                buf.output.writeInt(((Npc)battle.unitGroups[targetSide].units.elementAt(selectedIndex)).getLevel());
                buf.output.writeInt(selectedSkill.id);
                cmd = new Command2((byte)26, (byte)7, BattleScene.getMenu(battle).id, 0, buf);
            } else {
                // On a mismatch nothing is sent. The menu goes back to mode 0 and the timer is
                // reset to the value for the current auto state.
                switchScene(0);
                AbstractScene.game.showMessage("技能选择敌友不一致，请重新选择");
                if (battle.paused) {
                    timer = 40;
                } else {
                    timer = 400;
                }
                return;
            }
        } else if (selectedItem != null) {
            // Item payload: target side, target getLevel, item card id, sent as category 8.
            buf.output.writeInt(targetSide);
            buf.output.writeInt(((Npc)battle.unitGroups[targetSide].units.elementAt(selectedIndex)).getLevel());
            buf.output.writeInt(selectedItem.id);
            cmd = new Command2((byte)26, (byte)8, BattleScene.getMenu(battle).id, 0, buf);
        } else {
            // With neither a skill nor an item this is a plain attack, with the same category 6
            // payload as sendAttack.
            buf.output.writeInt(((Npc)battle.unitGroups[1].units.elementAt(selectedIndex)).getLevel());
            cmd = new Command2((byte)26, (byte)6, BattleScene.getMenu(battle).id, 0, buf);
        }
        if (BattleScene.hurryMode) {
            battle.hudButton = cmd;
            battle.switchScene(6);
        } else {
            cmd.listener = battle;
            ((GameFrameCanvas) AbstractScene.game).wapConnection.send(cmd);
            battle.switchScene(6);
        }
    }

	public final void onMessage(Message msg) {
	}

	public final void onMessageSent(Message msg) {
	}
}
