/*
 * Runs the canvas's two-slot tab array: slot 0 holds the RiskScene created by init, and slot 1
 * holds a BattleScene placed when a battle packet arrives. Render, key, update and resume calls go
 * to the selected slot. onMessage routes packets. It unpacks batches and runs the login handshake:
 * 1/102 opens the WAP connection and sends a 2/59 login, and the 2/59 reply rebuilds the player.
 * It also posts chat lines, updates horses and starts battles, and passes other subtypes to the
 * player or a tab. init creates the array and must come before the other calls; release nulls it,
 * and onMessage then returns at once.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

final class SceneManager implements Scene {
	SceneManager(MainCanvas owner) {
		canvas = owner;
	}

	/**
	 * Cases with current tab s and target i. s=0,i=0 releases slot 0, inits it, then resumes it.
	 * s=1,i=0 releases slot 1, nulls it and resumes slot 0 without init. s=0,i=1 inits and resumes
	 * slot 1 and leaves slot 0 alive. s=1,i=1 re-inits and resumes slot 1 without a release.
	 */
	public final void switchScene(int i) {
		(new StringBuffer())
				.append("gameMain----- frameScene[body_screen_index]").append(canvas.tabs[canvas.selectedTab]).append("__").append(canvas.selectedTab).append("_").append(i)
				.toString();
		if (canvas.tabs[canvas.selectedTab] != null && (canvas.selectedTab == 1 && i == 0 || canvas.selectedTab == 0 && i == 0)) {
			canvas.tabs[canvas.selectedTab].release();
			System.gc();
		}
		if (canvas.selectedTab == 1 && i == 0) {
			canvas.tabs[1] = null;
			System.gc();
		}
		if (i == 1 || canvas.selectedTab == 0 && i == 0) {
			canvas.selectedTab = i;
			(new StringBuffer()).append("frameScene[SCENE_BATTLE]=").append(canvas.tabs[1]).append("_").append(i).toString();
			// The slot must already be filled; for i=1 the battle cases in onMessage store a
			// BattleScene in slot 1 before calling switchScene(1).
			canvas.tabs[i].init();
			(new StringBuffer()).append("frameScene[index]=").append(canvas.tabs[i]).append("_").append(canvas.tabs[1]).toString();
		}
		if (canvas.tabs[i] != null) {
			canvas.tabs[i].resume();
		}
		canvas.selectedTab = i;
		(new StringBuffer())
				.append("gameMain----- frameScene[body_screen_index]").append(canvas.tabs[canvas.selectedTab]).toString();
	}

	public final void render(Graphics g) {
		// Exceptions thrown by the tab's render are caught here, so they do not leave the paint
		// call.
		try {
			if (canvas.tabs[canvas.selectedTab] != null) {
				canvas.tabs[canvas.selectedTab].render(g);
			}
		} catch (Exception e) {
			(new StringBuffer()).append("游戏中:").append(canvas.selectedTab).toString();
		}
	}

	public final void release() {
		// After this, render, onKey, update and resume would dereference a null array; only
		// onMessage checks for it.
		BattleUnit.sharedAnim = null;
		canvas.tabs = null;// 清空数组
		canvas.selectedTab = 0;
	}

	public final void init() {
		// Called once per game session: it clears the guild's pending value and the last server
		// notice before building fresh panels.
		GuildScreen.getInstance().pending = null;
		MainCanvas.lastServerNotice = "";
		/** 当前界面索引 */
		canvas.selectedTab = 0;
		canvas.initPanels();
		/** 记录每个界面的数据 */
		canvas.tabs = new AbstractScene[2];
		/** 初始界面 */
		canvas.tabs[0] = new RiskScene();
		// Runs with selectedTab 0, so the new RiskScene gets release, init and resume in that
		// order.
		switchScene(0);
	}

	public final boolean onKey(int i) {
		return canvas.tabs[canvas.selectedTab].onKey(i);
	}

	public final void update() throws IOException {
		long l;
		// lastActionTimeB becomes now plus lastActionTimeA; l is then reused as the time since
		// GameFrameCanvas.lastTickTime.
		MainCanvas.lastActionTimeB = (l = System.currentTimeMillis()) + MainCanvas.lastActionTimeA;
		// A negative elapsed time, meaning the clock now reads earlier than the last tick,
		// dispatches the "new" command.
		if ((l = l - GameFrameCanvas.lastTickTime) < 0L) {
			ScreenManager.dispatchCommand("new", null);
		}
		canvas.tabs[canvas.selectedTab].update();
	}

	public final void resume() {
		(new StringBuffer()).append("body_screen_index = ").append(canvas.selectedTab).toString();
		canvas.tabs[canvas.selectedTab].resume();
	}

	public final void onMessageSent(Message message) {

	}

	public final void onMessage(Message message) throws IOException {
		// Packets that arrive before init or after release are dropped.
		if (canvas.tabs == null) {
			return;
		}
		Command2 packet = (Command2) message;
		byte subtype = packet.subtype;
		byte category = packet.category;
		DataInputStream is = packet.payload.input;
		// Subtype 0 or 12 with category 0 carries a batch. Each inner packet inherits the outer
		// listener and is fed back through canvas.onPacketFinished, which can route it here again.
		if ((subtype == 0 && category == 0) || (subtype == 12 && category == 0)) {
			Command2[] packets = Command2.readAll(packet.payload);
			int count = packets.length;
			for (int k = 0; k < count; k++) {
				packets[k].listener = packet.listener;
				canvas.onPacketFinished(packets[k]);
			}

			return;
		}
		switch (subtype) {
		case 1: // '\001'
			switch (category) {
			default:
				break;

			// Start of the login handshake. The canvas is paused and the old charge values are
			// kept so they can go into the login body after the new ones are read.
			case 102: { // 'f'
				canvas.paused = true;
				String previousAmount = MainCanvas.chargeAmount;
				String previousPoints = MainCanvas.chargePoints;
				MainCanvas.chargeAmount = is.readUTF();
				MainCanvas.chargePoints = is.readUTF();
				// The connection is opened lazily, using the connection type from
				// settingValues[1][0] and the first server address, with the canvas as its
				// listener.
				if (((GameFrameCanvas) canvas).wapConnection == null) {

					((GameFrameCanvas) canvas).wapConnection = Cipher.open(GameFrameCanvas.settingValues[1][0]);
					(new StringBuffer()).append("更改逻辑连接  线ID ").append(canvas.serverLines[canvas.selectedLine][0]).append(" 用连接类型 ")
							.append(GameFrameCanvas.settingValues[1][0]).append(" 地址= ").append(MainMIDlet.serverAddresses[0]).toString();
					((GameFrameCanvas) canvas).wapConnection.setAddress(MainMIDlet.serverAddresses[0]);
					((GameFrameCanvas) canvas).wapConnection.setListener(canvas);
				}
				((GameFrameCanvas) canvas).wapConnection.setHeader(new byte[] { MainMIDlet.loginType,
						Byte.parseByte(MainCanvas.chargeAmount), Byte.parseByte(MainCanvas.chargePoints), -1, -1 });
				(new StringBuffer()).append("设置头数据:").append(MainMIDlet.loginType).append("_")
						.append(Byte.parseByte(MainCanvas.chargeAmount)).append("_")
						.append(Byte.parseByte(MainCanvas.chargePoints)).append("_-1_-1")
						.toString();
				// Login body order: hero id, a string passed on as read, session id, client info,
				// channel id, version, client IP, phone number, connection type name, previous
				// amount, previous points. The server reads it in this order.
				DataBuffer dataBuffer = new DataBuffer();
				int heroId = is.readInt();
				canvas.player.id = heroId;
				dataBuffer.output.writeInt(heroId);
				dataBuffer.output.writeUTF(is.readUTF());
				Command2.sessionId = is.readInt();
				(new StringBuffer()).append("使用 SID =").append(Command2.sessionId).toString();
				dataBuffer.output.writeInt(Command2.sessionId);
				dataBuffer.output.writeUTF(MainMIDlet.getClientInfo());
				dataBuffer.output.writeUTF(MainMIDlet.channelId);
				dataBuffer.output.writeUTF("1.6.9");
				dataBuffer.output.writeUTF(MainCanvas.clientIp);
				dataBuffer.output.writeUTF(MainCanvas.phoneNumber);
				dataBuffer.output.writeUTF(GameFrameCanvas.connectionTypes[GameFrameCanvas.settingValues[1][0]]);
				dataBuffer.output.writeUTF(previousAmount);
				dataBuffer.output.writeUTF(previousPoints);
				Command2 loginPacket = new Command2((byte) 2, (byte) 59, MainCanvas.userId, 0, dataBuffer);
				// The reply comes back as subtype 2, category 59, handled below, which unpauses
				// the canvas.
				loginPacket.listener = this;
				((GameFrameCanvas) canvas).wapConnection.send(loginPacket);
				canvas.showBubble();
				break;
			}

			case 101: // 'e'
			case -101: {
				// The URL is fetched repeat times in a row on this thread; a count of zero or less
				// fetches nothing.
				int repeat = is.readInt();
				String url = is.readUTF();
				(new StringBuffer()).append("收到cmdurl：").append(url).toString();
				UrlCommand urlCommand;
				(urlCommand = new UrlCommand()).setListener(canvas);
				urlCommand.setDelay(100);
				urlCommand.setUrl(url);
				for (int i1 = 0; i1 < repeat; i1++) {
					urlCommand.run();
				}

				break;
			}

			case -10:
				// The cast relies on init having placed a RiskScene in slot 0.
				if (canvas.tabs[0] != null) {
					InfoCard fullMsgsNoticePanel = new InfoCard(is);
					((RiskScene) canvas.tabs[0]).addMessage(fullMsgsNoticePanel);
				}
				break;

			}
			// Other categories of subtype 1 are ignored.
			return;

		case 2: // '\002'
			switch (category) {
			case 59:
				// The login reply replaces the player with one read from the stream, marks connect
				// stage 3, reloads the guild screen and ends the pause set at 1/102.
				canvas.player = new HeroView(is);
				canvas.setConnectStage(3);
				GuildScreen.getInstance().reloadAll();
				canvas.paused = false;
				canvas.resetBubbleState();
				return;
			default:
				if (canvas.player != null) {
					canvas.player.onMessage(message);
				}
				break;
			}
			return;

		case 4: // '\004'
		case 5: // '\005'
			// Player-level subtypes are forwarded only once a player exists; before login they are
			// dropped.
			if (canvas.player != null) {
				canvas.player.onMessage(message);
			}

			break;

		case 6: // '\006'
			if (canvas.player != null) {
				canvas.player.onMessage(message);
			}

			break;

		case 9:
			if (canvas.player != null) {
				canvas.player.onMessage(message);
			}

			break;

		case 12: // '\f'
			switch (category) {
			case -13:
				// Java evaluates arguments left to right, so the first readUTF is the sender and
				// the second is the text. The second argument picks the line kind: -7→0, -8→1,
				// private→2, -11→3, -10→4, -12→5, -13→7, and system→6 or 8.
				canvas.addChatMessage(0, 7, is.readUTF(), is.readUTF());
				break;

			case -12: {
				String from = is.readUTF();
				String text = is.readUTF();
				canvas.addChatMessage(0, 5, from, text);
				break;
			}

			case -11:
				canvas.addChatMessage(0, 3, is.readUTF(), is.readUTF());
				break;

			case -10:
				canvas.addChatMessage(0, 4, is.readUTF(), is.readUTF());
				break;

			case -9:
				// An empty payload skips the chat line, but the current tab still receives the
				// message.
				if (is.available() > 0) {
					MainCanvas.setPrivateTarget(canvas, is.readUTF());
					// The sender joins noticeList, the list ChatFormListener offers as private
					// targets.
					MainCanvas.addUniqueLimited(MainCanvas.noticeList, MainCanvas.getPrivateTarget(canvas));
					canvas.addChatMessage(0, 2, (new StringBuffer()).append(MainCanvas.getPrivateTarget(canvas)).append("对您")
							.toString(), is.readUTF());
				}
				canvas.tabs[canvas.selectedTab].onMessage(message);
				break;

			case -8:
				canvas.addChatMessage(0, 1, is.readUTF(), is.readUTF());
				break;

			case -7:
				canvas.addChatMessage(0, 0, is.readUTF(), is.readUTF());
				break;

			case -2: {
				// The leading int is read and discarded; a type of 0 gives kind 6 and any other
				// value gives kind 8.
				is.readInt();
				String text = is.readUTF();
				int type = is.readInt();
				(new StringBuffer()).append("收到系统").append(type == 1).append(text).toString();
				canvas.addChatMessage(0, type != 0 ? 8 : 6, null, text);
				break;
			}

			case 9: {
				// The text comes from the packet's args, not the stream: args[0] is the target and
				// args[1] the text. This echoes the player's own private message and adds the
				// target to noticeList.
				Object aobj[] = packet.args;
				canvas.addChatMessage(0, 2, (new StringBuffer()).append("您对").append(aobj[0].toString()).toString(),
						aobj[1].toString());
				MainCanvas.addUniqueLimited(MainCanvas.noticeList, aobj[0].toString());
				break;
			}

			default:
				break;
			}
			return;

		default:
			// Unknown subtypes go to slot 0. This default sits before cases 14 to 28, but case
			// order does not affect matching.
			if (canvas.tabs[0] != null) {
				canvas.tabs[0].onMessage(message);
			}
			break;

		case 14: // '\016'
			if (canvas.player != null) {
				canvas.player.onMessage(message);
			}
			break;

		case 15: // '\017'
			if (canvas.player != null) {
				canvas.player.onMessage(message);
			}
			break;

		case 26: // '\032'
			switch (category) {
			case 20: // '\024'
			case 21: // '\025'
			case 22: // '\026'
			case -3:
			case -2:
			case -1: {
				// Builds the battle scene and stores it in slot 1 before switchScene(1), which
				// then inits and resumes it.
				BattleScene scene1 = new BattleScene();
				BattleScene.hurryMode = false;
				scene1.activeButton = packet;
				canvas.tabs[1] = scene1;
				(new StringBuffer()).append("frameScene[MainCanvas.SCENE_BATTLE] 111 = ").append(canvas.tabs[1]).toString();
				canvas.screens[canvas.currentScreen].switchScene(1);
				RiskScene.waitingBattle = false;
				break;
			}

			case 25: {
				BattleScene scene1;
				(scene1 = new BattleScene()).activeButton = packet;
				// Category 25 reads the enemy group first, turns on hurryMode and, unlike the
				// other battle categories, leaves waitingBattle unchanged.
				scene1.enemyGroup = BattleResolver.readItemList(is);
				canvas.tabs[1] = scene1;
				BattleScene.hurryMode = true;
				canvas.screens[canvas.currentScreen].switchScene(1);
				break;
			}

			case 31: // '\037'
			case -31:
				RiskScene.readState(is);
				break;

			default:
				// Other battle traffic goes to the battle slot if one exists and returns without
				// the trailing break.
				if (canvas.tabs[1] != null) {
					canvas.tabs[1].onMessage(message);
				}

				return;
			}
			break;

		case 28: // '\034'
			switch (category) {
			default:
				break;

			case -14: {
				String text = is.readUTF();
				String url = is.readUTF();
				InfoCard card;
				(card = new InfoCard(text)).setAction(1, ScreenManager.buildSendPt(true, 28, 14, new Object[] { url }));
				card.setButton(24, "!back");
				card.setAttribute("listener", this);
				MainCanvas.showAlert(card);
				break;
			}

			case 4: // '\004'
			case -4: {
				canvas.player.getData().readData(is, (byte) 1);
				canvas.player.getData().readData(is, (byte) 2);
				canvas.player.getData().curHorseId = is.readInt();
				(new StringBuffer()).append(" playerCur.getCreature().curHorseID =")
						.append(canvas.player.getData().curHorseId).toString();
				// An id of -1 means no mount and uses the plain body animation. Otherwise the
				// horse item's age field is the type that selects the mount grids.
				if (canvas.player.getData().curHorseId == -1) {
					canvas.player.sprite.setAnimation(HeroView.BODY_PARTS, HeroView.BODY_FRAMES, canvas.player.getData().getBodyImages());
				} else {
					canvas.player.getData().curHorseType = canvas.player.getData().getItem(canvas.player.getData().curHorseId).age;
					canvas.player.sprite.typeIndex = canvas.player.getData().curHorseType;
					canvas.player.sprite.setAnimation(ResManager.getGrid(canvas.player.getData().curHorseType),
							ResManager.getGrid3(canvas.player.getData().curHorseType),
							canvas.player.getData().getBodyImages());
				}
				canvas.player.sprite.stateFrame = HeroView.POSE_FRAMES;
				canvas.player.sprite.refresh(canvas.player.sprite);
				break;
			}

			case -1:
			case 1: { // '\001'
				int i1 = is.readInt();
				(new StringBuffer()).append("ID = ").append(i1).toString();
				for (int k1 = 0; k1 < canvas.player.getData().horses.length; k1++) {
					// Only the first slot whose horseId matches is replaced; the new Horse reads
					// its data from the stream.
					if (canvas.player.getData().horses[k1] != null && canvas.player.getData().horses[k1].horseId == i1) {
						canvas.player.getData().horses[k1] = new Horse(i1, is);
						GuildScreen.getInstance().setHorse(canvas.player.getData().horses[k1]);
						GuildScreen.getInstance().checkSexMenu(canvas.player.getData().horses[k1]);
						break;
					}
				}

				canvas.player.getData().readData(is, (byte) 1);
				canvas.player.getData().readData(is, (byte) 2);
				break;
			}

			case 14: { // '\016'
				int i1 = is.readInt();
				(new StringBuffer()).append("horse ID = ").append(i1).toString();
				for (int k1 = 0; k1 < canvas.player.getData().horses.length; k1++) {
					if (canvas.player.getData().horses[k1] != null && canvas.player.getData().horses[k1].horseId == i1) {
						canvas.player.getData().horses[k1] = null;
						// Unlike case 1, this Horse constructor is not given the id.
						canvas.player.getData().horses[k1] = new Horse(is);
						GuildScreen.getInstance().setHorse(canvas.player.getData().horses[k1]);
						break;
					}
				}

				break;
			}

			case 7: { // '\007'
				int i1 = is.readInt();
				GuildScreen.addHorseToSlot(canvas.player, new Horse(i1, is));
				break;
			}

			case 10: // '\n'
				// Reads the item id, then its new speed.
				canvas.player.getData().getItem(is.readInt()).speed = is.readInt();
				break;

			case 11: // '\013'
				// Clears the mount with the same -1 sentinel that case 4 checks.
				canvas.player.getData().curHorseId = -1;
				break;
			}
			break;
		}
	}

	/**
	 * Shared canvas whose tabs, selectedTab and player this manager reads and writes directly.
	 */
	private final MainCanvas canvas;
}
