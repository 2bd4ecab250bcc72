/*
 * Popup card screen that shows an optional title over a scrollable body text and turns menu
 * command keys into game actions. The public constructors build the text views and call popScreen
 * once a body exists; popScreen fixes the card's position, its size and the page height kept in
 * columns. drawScreen and drawPanelDetailed paint the panel, both views and a page counter. onKey
 * either removes the card through soft keys tied to the argLeft, argRight and argCenter strings,
 * or pages the body by columns pixels while keeping pageIndex in step. handleCommand reads named
 * attributes with getAttr and sends the matching requests to the game and its connection.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class InfoCard extends ScreenManager {
	public static InfoCard instance = new InfoCard();
	public RichTextView titleView, textView;
	public int state, posX, posY;
	private int width, height;
    public boolean needsRedraw;
	/**
	 * In drawPanelDetailed a '1' at index 0 turns on the bordered box and a '1' at index 1 the
	 * coloured frame; later characters have no layer.
	 */
	public String layerMask; //使用format 参数来使各属性分别加入图层绘制
	public Image icon;
	/**
	 * marginX and marginY are the smallest and largest body heights popScreen allows; columns is
	 * the page height in pixels and pageIndex the zero-based page shown.
	 */
	private int marginX, marginY, columns, pageIndex;

	private InfoCard() {
        this.needsRedraw = false;
        // The defaults scale with the line height: 16-pixel lines give a body between 64 and 96
        // pixels tall.
        marginX = 4 * MainMIDlet.lineHeight;
        marginY = 6 * MainMIDlet.lineHeight;
    }

	public InfoCard(String title) {
		// The single string is passed as the body with a null title, so it ends up in textView,
		// not titleView.
		this(null, title);
	}
	/**
	 * 显示一个弹出卡
	 */
	public InfoCard(String title, int topMargin, int bottomMargin) {
        this.needsRedraw = false;
        this.marginX = 4 * MainMIDlet.lineHeight;
        this.marginY = 6 * MainMIDlet.lineHeight;
        // The arguments replace the defaults and must be set before popScreen, which reads them as
        // the minimum and maximum body height; the string becomes the body and no title view is
        // made.
        this.marginX = topMargin;
		this.marginY = bottomMargin;
		if (title != null && !"".equals(title)) {
			this.textView = new RichTextView(title, MainMIDlet.font, 220, 0);
			this.popScreen();
		}
		this.layerMask = "11";
        this.icon = ResManager.uiImages[4];
	}

	public InfoCard(final String title_info, final String text_info) {
		this.needsRedraw = false;
        this.marginX = 4 * MainMIDlet.lineHeight;
		this.marginY = 6 * MainMIDlet.lineHeight;
		if (title_info != null && !"".equals(title_info)){
	        // The title must exist before popScreen runs, because popScreen reads its height to
	        // raise the card.
	        this.titleView = new RichTextView(title_info, MainMIDlet.font, 230, MainMIDlet.lineHeight + 2);
            this.titleView.alignLines(1);
            this.titleView.setColor(0xfff3d6);
		}

		if (text_info != null && !"".equals(text_info)) {
			this.textView = new RichTextView(text_info, MainMIDlet.font, 220, 0);
			this.popScreen();
		}
		this.layerMask = "11";
        this.icon = ResManager.uiImages[4];
	}

	public InfoCard(final DataInputStream input) {
		this.needsRedraw = false;
        this.marginX = 4 * MainMIDlet.lineHeight;
		this.marginY = 6 * MainMIDlet.lineHeight;
		// The stream is read in a fixed order: title, body, then three pairs of command name and
		// argument for stateCode/argLeft, stateCount/argRight and stateExtra/argCenter. Any read
		// error is swallowed, so a short stream leaves the later fields at their defaults.
		try {
			final String title = input.readUTF();
            if (!"".equals(title)) {
                this.titleView = new RichTextView(title, MainMIDlet.font, 230, 0);
                this.titleView.alignLines(1);
                this.titleView.setColor(0xfff3d6);
            }
			this.textView = new RichTextView(input, MainMIDlet.font, 210 - MainMIDlet.scrollBarWidth, 0);
			this.popScreen();
			this.layerMask = "01";
			this.icon = ResManager.uiImages[4];
			// Command names become indices through findCommandIndex; the argument strings are kept
			// for onKey, which removes the card only when the matching argument is non-empty.
			super.stateCode = ((GameFrameCanvas) ScreenManager.game).findCommandIndex(input.readUTF());
			super.argLeft = input.readUTF();
			super.stateCount = ((GameFrameCanvas) ScreenManager.game).findCommandIndex(input.readUTF());
			super.argRight = input.readUTF();
			super.stateExtra = ((GameFrameCanvas) ScreenManager.game).findCommandIndex(input.readUTF());
            super.argCenter = input.readUTF();
		} catch (Exception ex) {}
	}

	/**
	 * Clamps the body height to [marginX, marginY] and sizes the card from it. With marginX 64 and
	 * marginY 96, a 150-pixel body shows 96 in a card 136 tall, a 40-pixel body is stretched to 64
	 * in a card 84 tall, and an 80-pixel body keeps 80 in a card 116 tall, each plus the title
	 * height.
	 */
	private void popScreen() {
		this.textView.setColor(0xfff3d6);
		this.textView.setAlignment(3);
		this.textView.alignLines(1);
		this.textView.setUnbounded(true);
		int offset = 0;
		if (this.titleView != null) {
			offset = this.titleView.viewHeight;
		}
		if (this.titleView != null) {
			// posX is left as it is, which is 0 unless setPosition was called earlier; the card is
			// raised by the title height so the body region still starts at y 80.
			this.setPosition(this.posX, 80 - this.titleView.viewHeight);
			this.titleView.setOrigin(this.posX, this.posY + 5);
            this.titleView.setColor(0xfff3d6);
			this.titleView.resources = this.textView.resources;
		}
		else {
			this.setPosition(this.posX, 80);
		}
		if (this.textView.viewHeight >= this.marginY) {
			this.textView.setViewHeight(this.marginY);
			this.setSize(240, this.marginY + 40 + offset);
		}
		else if (this.textView.viewHeight <= this.marginX) {
			this.textView.setViewHeight(this.marginX);
			this.setSize(240, this.marginX + 20 + offset);
		}
		else {
			this.textView.setViewHeight(this.textView.viewHeight);
			// (marginY - marginX) + marginX reduces to marginY, so in this middle case the card is
			// marginY + 20 + offset tall whatever the body height.
			this.setSize(240, offset + (this.marginY - this.marginX) + this.marginX + 20);
		}
		this.textView.setOrigin(115, 80 + this.textView.viewHeight / 2 + 10);
		// One page is the visible body height: onKey scrolls by it, and the draw methods divide
		// the total height by it.
		this.columns = this.textView.viewHeight;
		this.pageIndex = 0;
	}

	/**
	 * Walks the screen stack from last element to first and returns each InfoCard whose state is
	 * 1, topmost first; an empty stack gives an empty vector.
	 */
	public static Vector collectPanels(final int filterState) {
		final Vector vector = new Vector();
		int index = ScreenManager.screens.size();
		while (--index >= 0) {
			final ScreenManager entry = (ScreenManager) ScreenManager.screens.elementAt(index);
			if (entry instanceof InfoCard && ((InfoCard) entry).state == 1) {
				vector.addElement(entry);
			}
		}
		return vector;
	}

	public final void setPosition(final int posx, final int posy) {
		this.posX = posx;
		this.posY = posy;
	}

	public final void setSize(int posx, int posy) {
		// the card width is always 240
		this.width = 240;
		this.height = posy;
	}

    /**
     * needsRedraw skips the check. Otherwise the card is refused when any InfoCard on the stack,
     * itself included if already added, has body text equal by string value; a card with no body
     * neither blocks nor is blocked.
     */
    public final boolean canAdd() {
        if (this.needsRedraw) {
            return true;
        }
        for (int i = ScreenManager.screens.size() - 1; i >= 0; i--) {
            if (ScreenManager.screens.elementAt(i) instanceof InfoCard) {
                InfoCard card = (InfoCard) ScreenManager.screens.elementAt(i);
                if (this.textView != null && card.textView != null && String.valueOf(this.textView.text).equals(String.valueOf(card.textView.text))) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean drawScreen(Graphics graphics) {
        GameFrameCanvas.drawImagePanel(graphics, this.posX, this.posY, this.width, this.height, this.icon, this.layerMask);
        if (this.titleView != null) {
            this.titleView.paint(graphics);
        }
        if (this.textView != null) {
            this.textView.paint(graphics);
            // The page count is the ceiling of totalHeight / columns: 200 pixels over 96-pixel
            // pages gives 2 + 1 = 3. The counter is drawn only for more than one page.
            int count = this.textView.totalHeight / this.columns + ((this.textView.totalHeight % this.columns > 0) ? 1 : 0);
            if (count > 1) {
                GameFrameCanvas.drawProgressCount(graphics, 120, this.posY + this.height - 20, this.pageIndex + 1, count);
            }
        }
        return true;
    }

	public final boolean drawPanelDetailed(final Graphics graphics, final int borderColor) {
		// The mask is walked from last character to first, so the frame at index 1 is drawn before
		// the box at index 0 and the box ends up on top.
		for (int i = this.layerMask.length(); i-- > 0;) {
			if (this.layerMask.charAt(i) == '1') {
				switch (i) {
					case 0: {
						GameFrameCanvas.drawBorderedBox(graphics, this.posX, this.posY, this.width, this.height, GameFrameCanvas.boxColors, -1);
						continue;
					}
					case 1: {
						GameFrameCanvas.drawColoredFrame(graphics, this.posX, this.posY, this.width, this.height, 2950917);
						continue;
					}
				}
			}
		}
		if (this.icon != null) {
			GameFrameCanvas.drawMaskedImage(graphics, this.posX, this.posY, this.width, this.height, "1111", this.icon);
		}
		if (this.titleView != null) {
			this.titleView.paint(graphics);
		}
		if (this.textView != null) {
			this.textView.paint(graphics);
			final int num = this.textView.totalHeight / this.columns + ((this.textView.totalHeight % this.columns > 0) ? 1 : 0);
			if (num > 1) {
				GameFrameCanvas.drawProgressCount(graphics, 120, this.posY + this.height - 20, this.pageIndex + 1, num);
			}
		}
		return true;
	}

	public final void onRemove() {
	}

	public final void onEnter() {
	}

	/**
	 * Once handleSoftKey accepts a key, it is consumed whether or not the card goes. Codes 256 and
	 * 8388608 remove the card when argCenter, or failing that argLeft, is non-empty; 8192 is tied
	 * to argLeft and 16384 to argRight.
	 */
	public final boolean onKey(int keyCode) {
		if (handleSoftKey(keyCode)) {
			switch (keyCode) {
				case 256:
				case 8388608: {
					if (this.argCenter != null && !"".equals(this.argCenter)) {
						removeScreen(this);
						break;
					}
					if (this.argLeft != null && !"".equals(this.argLeft)) {
						removeScreen(this);
						break;
					}
					break;
				}
				case 8192: {
					if (this.argLeft != null && !"".equals(this.argLeft)) {
						removeScreen(this);
						break;
					}
					break;
				}
				case 16384: {
					if (this.argRight != null && !"".equals(this.argRight)) {
						removeScreen(this);
						break;
					}
					break;
				}
			}
			return true;
		}
		// Otherwise keys page the body: 32 moves down a page and 4 moves up a page, each also
		// bounded by the view's own bottom and top checks. 2 and 64 are swallowed; other keys, or
		// any key without a body, go back unhandled.
		if (this.textView != null) {
			switch (keyCode) {
				case 2: {
					return true;
				}
				case 32: {
					// pageIndex stays below the page count minus one, so with 3 pages it stops at
					// 2.
					if (!this.textView.isAtBottom() && this.pageIndex < this.textView.totalHeight / this.columns + ((this.textView.totalHeight % this.columns <= 0) ? 0 : 1) - 1) {
						++this.pageIndex;
						this.textView.scrollBy(this.columns);
					}
					return true;
				}
				case 4: {
					if (!this.textView.isAtTop() && this.pageIndex > 0) {
						--this.pageIndex;
						this.textView.scrollBy(-this.columns);
					}
					return true;
				}
				case 64: {
					return true;
				}
				default: {
					return false;
				}
			}
		}
		return false;
	}

    /**
     * Replaces the page height set by popScreen, which changes both the drawn page count and the
     * scroll step in onKey.
     */
    public final void setColumns(final int columns) {
        this.columns = columns;
    }

	/**
	 * Each branch takes its inputs from attributes on this card through getAttr. Any exception,
	 * such as a missing or wrongly typed attribute, makes the call return false. True means the
	 * command was handled; tInfo returns false after opening the task details.
	 */
	public final boolean handleCommand(final String commandKey, final String[] args) {
		try {
			if ("sendPt".equals(commandKey)) {
				return this.sendPoints(args);
			}
			if ("tYes".equals(commandKey)) {
				final int[] grade = (int[]) this.getAttr("grade");
				final ScriptCommand cmd = (ScriptCommand) this.getAttr("sptAct");
				final String name = (String) this.getAttr("title");
				int lv = (Integer) this.getAttr("state");
				// The task is refused when the required level grade[0] is above player attribute
				// 0, or when 8 or more tasks are held. On every path the script command is marked
				// done.
				if (grade[0] > ScreenManager.game.player.getData().getAttribute(0)) {
					ScreenManager.game.showMessage("您等级不够接此任务,需要:" + grade[0]);
					cmd.done = true;
					return true;
				}else if (ScreenManager.game.player.getData().taskCount() >= 8) {
					ScreenManager.game.tabs[0].switchScene(4);
					ScreenManager.game.showMessage("您任务栏已满,不能再接新任务了!");
					cmd.done = true;
					return true;
				}
				// counter is set first because its value is sent as the first onTask argument.
				cmd.counter=1;
                // The accept request goes out before the onTask script event, which carries
                // counter 1 and the task name.
                ScreenManager.game.player.sendTaskAccept(name, lv);
				ScreenManager.game.player.sendScriptEvent(cmd.owner.host.name, "onTask", new String[] { Integer.toString(cmd.counter), name }, false);
				cmd.done = true;
				return true;
			}
			if ("tNo".equals(commandKey)) {
				final ScriptCommand cmd = (ScriptCommand) this.getAttr("sptAct");
                final String name = (String) this.getAttr("title");
				// With a full task list, declining marks the command done without firing onTask;
				// otherwise onTask gets counter 0.
				if (ScreenManager.game.player.getData().taskCount() >= 8) {
					ScreenManager.game.tabs[0].switchScene(4);
					cmd.done = true;
					return true;
				}
				cmd.counter=0;
				ScreenManager.game.player.sendScriptEvent(cmd.owner.host.name, "onTask", new String[] { Integer.toString(cmd.counter), name }, false);
				cmd.done = true;
				return true;
			}
			if ("tInfo".equals(commandKey)) {
				final String name = (String) this.getAttr("title");
				final ScriptCommand cmd = (ScriptCommand) this.getAttr("sptAct");
				 int lv = (Integer) this.getAttr("state");
				ScreenManager.game.player.showTaskInfo(name,cmd,lv);
				return false;
			}
			if ("fCrt".equals(commandKey)) {
				// The guild name field takes at most 6 characters. The form and field go into
				// ShopScreen's static fields, and ShopScreen is set as the form's listener.
				TextField field = new TextField("帮派名称", null, 6, 0);
                LoginForm form;
				((Form) (form = new LoginForm("帮派"))).append(field);
				form.append("帮派名字最多6个字符");
				form.showScreen(true);
                form.setListener(ShopScreen.getInstance());
				ShopScreen.mainCanvas = form;
				ShopScreen.inputField = field;
				return true;
			}
			if ("sMess".equals(commandKey)) {
				(((ScriptQueue) this.getAttr("script"))).onKey(8192);
				return true;
			}
			if ("lMbN".equals(commandKey)) {
				ScreenManager.game.setScreen(0);
				return true;
			}
			if ("".equals(commandKey)) {
				// Which page is requested depends on whether channelId starts with "027"; after
				// the request the game loop is stopped.
				if (MainMIDlet.channelId.startsWith("027")) {
                    ((MIDlet) MainMIDlet.instance).platformRequest("http://wap.portal.example/index.php?view=clients&gameid=44");
				}else {
					((MIDlet) MainMIDlet.instance).platformRequest("http://games.vendor.example/wap/online/download.jsp?cnl=" + MainMIDlet.channelId);
				}
   				GameFrameCanvas.stopRunning();
				return true;
			}
			if ("sSMSsend".equals(commandKey)) {
				final String add = (String) this.getAttr("sms_add");
				final String m = (String) this.getAttr("sms_mess");
				final String pr = (String) this.getAttr("sms_price");
				(new SmsSender(add, m, pr)).start();
				return true;
			}
			if ("cShow".equals(commandKey)) {
				GuildScreen.getInstance().activateItem();
				return true;
			}
			if ("eBatt".equals(commandKey)) {
				// In hurry mode the request is stored in the battle scene's hudButton, without a
				// listener, instead of being sent. Otherwise it is sent at once with the card's
				// listener. Both paths then set turnCounter to -1 and switch to scene 6.
				if (BattleScene.hurryMode) {
					((BattleScene) ScreenManager.game.currentScene()).hudButton = new Command2((byte) 26, (byte) 9, ScreenManager.game.player.id, 0, new DataBuffer());
				}
				else {
					Command2 cmd = new Command2((byte) 26, (byte) 9, ScreenManager.game.player.id, 0, new DataBuffer());
					cmd.listener = (Listener) this.getAttr("listener");
                    ((GameFrameCanvas) ScreenManager.game).wapConnection.send(cmd);
				}
				((BattleScene) ScreenManager.game.currentScene()).turnCounter = -1;
				ScreenManager.game.currentScene().switchScene(6);
				return true;
			}
			if ("eFac".equals(commandKey)) {
				String sss = (String) this.getAttr("roleName");
				DataBuffer dd = new DataBuffer();
				// The role name is the only payload; the ptpar flag travels as a command argument,
				// not in the buffer.
				dd.output.writeUTF(sss);
				Command2 cmd = new Command2((byte) 21, (byte) 7, ScreenManager.game.player.id, 0, dd);
				cmd.setArgs(new Object[] { (Boolean) this.getAttr("ptpar") });
				cmd.listener = (Listener) this.getAttr("listener");

				((GameFrameCanvas) ScreenManager.game).wapConnection.send(cmd);
				return true;
			}
			if ("eBand".equals(commandKey)) {
				GuildScreen guild = (GuildScreen) this.getAttr("menuObject");
				guild.equip((SlotState) this.getAttr("item"), ((Integer) this.getAttr("indexPart")).intValue());
				guild.menu2 = null;
				return true;
			}
			if ("eOpen".equals(commandKey)) {
				SlotState ss = (SlotState) this.getAttr("items");

				DataBuffer dd = new DataBuffer();
				// The payload is the enabled flag as 0 or 1, then the owner's id, then the count,
				// each as an int; the slot itself is attached as an argument.
				dd.output.writeInt(ss.enabled ? 1 : 0);
                dd.output.writeInt(ss.getOwner().id);
				dd.output.writeInt(ss.count);
                Command2 cmd = new Command2((byte) 4, (byte) 12, ScreenManager.game.player.id, 0, dd);
                cmd.listener = (Listener) this.getAttr("listener");
                cmd.setArgs(new Object[] { ss });
				((GameFrameCanvas) ScreenManager.game).wapConnection.send(cmd);
				return true;
			}
			if ("sDis".equals(commandKey)) {
				SlotState _item = (SlotState) this.getAttr("choose_besetstone");
				SlotState _equipment = (SlotState) this.getAttr("choose_beseteq");
				Integer _index = (Integer) this.getAttr("beset_pos");

				ScreenManager.game.player.swapEquip(_item, _equipment, _index.intValue());
				// After the swap the guild screen drops its pending and current packets and
				// returns its selection to the first entry.
				GuildScreen.getInstance().pendingPacket = null;
				GuildScreen.getInstance().currentPacket = null;
				GuildScreen.getInstance().active2 = false;
				GuildScreen.getInstance().selectedIndex = 0;
				return true;
			}
			if ("rFly".equals(commandKey)) {
				// A flyCost of -1 or -2 is a refusal with its own message; any other value is
				// taken as a cost, and a confirmation screen for it is pushed.
				switch (GuildScreen.getInstance().flyCost) {
					case -1: {
						ScreenManager.game.showMessage("此场景禁止飞入");
						break;
					}
					case -2: {
						ScreenManager.game.showMessage("您所在场景不允许飞出哦！偶尔锻炼一下身体吧，跑跑更健康");
						break;
					}
					default: {
						ScreenManager.addScreen(GuildScreen.getInstance().buildConfirm(GuildScreen.getInstance().flyCost));
						break;
					}
				}
				return true;
			}
			if ("addPt".equals(commandKey)) {
				try {
					DataBuffer buffer = new DataBuffer();
					for (int i = 0; i < 4; i++) {
						// Stats 14 to 17 are each sent as their current value plus the points
						// added: 20 with 3 pending sends 23.
						buffer.output.writeInt(ScreenManager.game.player.getData().getStat(i + 14) + ScreenManager.game.player.addedPoints[i]);
					}

					Command2 cmd = new Command2(
                            (byte) 2,
                            (byte) 6,
                            MainMIDlet.canvas.player.id,
                            0,
                            buffer);
					cmd.listener = (Listener) this.getAttr("listener");
					((GameFrameCanvas) MainMIDlet.canvas).wapConnection.send(cmd);
					// Pending points are cleared only after send returns. If something throws
					// first, the inner catch keeps them and the method still returns true.
					ScreenManager.game.player.addedPoints = new int[4];
				}
				catch (Exception exx) {}
				return true;
			}
			if ("addPtc".equals(commandKey)) {
				// Discards the pending points without sending anything.
				ScreenManager.game.player.addedPoints = new int[4];
				return true;
			}
		}
		catch (Exception exx2) {
			return false;
		}
		return false;
	}

	/*
	 * The other names the callers use.
	 */
	public final boolean paint(Graphics graphics, int borderColor) { return drawPanelDetailed(graphics, borderColor); }
	public final boolean draw(Graphics graphics, int borderColor) { return drawPanelDetailed(graphics, borderColor); }
}
