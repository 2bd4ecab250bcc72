package unnamed;

import game.MainMIDlet;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GuildScreen implements Command3, Scene {

	private MainCanvas game = MainMIDlet.canvas;
	private ScrollList menu;
	private int clipX;	  
	private int clipY;	
	
	private int[] attachCounts={0,0,0,0,0,0};
	private int[] altKeyCodes = new int[]{1, 2, 3, 4, 5, 6};
	private static LoginForm activeForm;
	private static final String[] tabNames;
	private static final String[] labels;
	
	private static final int MAX_ROWS;
	private static final int ROW_LIMIT;
	
	private int titleOffset = 3;
	private final int rowHeight = MainMIDlet.lineHeight;
	private final String[] buttonLabels;
	public int horseIndex;
	private PixelImage backButton;
	private PixelImage friendCursor;
	private PixelImage detailPanel;
	private DataGrid bar;
	public ScrollList menu2;
	private int lastIndex;							
	public SlotState currentPacket;		
	public SlotState pendingPacket;	
	public boolean active2;
	public int selectedIndex;
	public SlotState currentItem;	
	private RichTextView messageBox;
	public RichTextView bodyText;
	private static boolean bagWarningShown;
	private boolean active = false;	
	public static ScrollList sharedMenu;
	private static boolean menuShown;		
	private String[] menuLabels;				
	private TextField friendNameField;	
	TextField inputField3;		
	public Vector[] itemLists;	  
	private ScrollList confirmMenu2;			
	                
	public static int screenWidth;
	private String[][] currentMenuTexts = null;
	private String[][] linkRows;						
	public static String statusText;	 
	private int helpIndex;
	private String pendingName;

	public final InfoCard buildConfirm(int count) {
		InfoCard info = new InfoCard(new StringBuffer().append("传送到此处需要消耗").append(count).append("个飞翔之羽，您是否确认飞行?").toString());
		info.bindPacket(20, 0, ScreenManager.buildSendPt(true, 2, 47, new Object[]{new Integer(1), new Integer(game.connectionManager.sessionId)}));
		info.bindKey(24, "!back");
		info.setAttr("listener", game.player);
		return info;
	}

	public final void switchScene(int index) {
		this.clipY = index;
		switch (this.clipX) {
			case 0 : 
				switch (this.clipY) {
					case 0 :		
						ScreenManager.pushScreen("rState");
						return;
					case 1 :		 
						ScreenManager.pushScreen("rHorse");
						return;
					case 2 :		 
						final ScreenManager screen4 = new ScreenManager("rProp");
						screen4.setAttr("own_pos", new Integer(-1));
						ScreenManager.addScreen(screen4);
						return;
					case 3 :								
						ScreenManager.pushScreen("rDepot");
						return;
					case 4 :		  
						ScreenManager.pushScreen("rTask");
						return;
					case 5 :		
						ScreenManager.pushScreen("rSkill");
						return;
					case 6 :        
						DataBuffer out = new DataBuffer();
						Command2 nm = new Command2((byte)29,(byte)3, game.player.id, 0, out);
						nm.listener = this;
						((GameFrameCanvas)game).wapConnection.send(nm);
						return;
					case 7 :        
						// The order of checks matters. The special-map refusal comes before the
						// party check, and in a party of more than one only the leader may return.
						// Returning copies the saved map, sub-map and area names into the current
						// ones.
						if (RiskScene.isSpecialMap(game.player.mapName)) {
							game.showMessage("新手村不能回城");
							return;
						}
						if (game.player.party.members.size() > 1) {
							if (game.player.isLeader()) {
								ScreenManager.removeScreenNamed("Menu");
								game.player.mapName = game.player.savedMapName;
								game.player.subMapName = game.player.savedSubMapName;	   
								game.player.areaName = game.player.savedAreaName;
							} else {
								game.showMessage("只有队长可以回城");
								return;
							}
						} else {
							ScreenManager.removeScreenNamed("Menu");
							game.player.mapName = game.player.savedMapName;
							game.player.subMapName = game.player.savedSubMapName;
							game.player.areaName = game.player.savedAreaName;
						}
						return;
					case 8 :		 
						ScreenManager.pushScreen("rKyeff");
						return;
					default :
						return;
				}
			case 1 :
				switch (this.clipY) {
					case 0 :   
						ScreenManager.pushScreen("sBuy");
						return;
					case 1 :     
						ScreenManager.pushScreen("sVoucher");
						return;
					case 2 :     
						ScreenManager.pushScreen("sQuery");
						return;
					case 3 :   
						activeForm = ScreenManager.createForm("sChange", "转金条");
					    return;
					case 4 :	
					    ScreenManager.pushScreen("sHelp");
						return;
					default :
						return;
				}
			case 2 :
				switch (this.clipY) {
					case 0 :		
						ScreenManager.pushScreen("cMail");
						return;
					case 1 :	
						ScreenManager.pushScreen("sFriends");
						return;
					case 2 :	
						ScreenManager.pushScreen("sBlackName");
						return;
					case 3 :		
						ScreenManager.pushScreen("sGroup");
						return;
					case 4 :		
						ScreenManager.pushScreen("cFC");
						return;
					case 5 :		
						{
							DataBuffer out = new DataBuffer();
							Command2 nm = new Command2((byte)2,(byte)57, game.player.id, 0, out);
							nm.listener = this;
							((GameFrameCanvas)game).wapConnection.send(nm);
						}
 						return;
					case 6 :		
						{
							DataBuffer out = new DataBuffer();
							Command2 nm = new Command2((byte)30,(byte)1, game.player.id, 0, out);
							nm.listener = this;
							((GameFrameCanvas)game).wapConnection.send(nm);
						}
						return;
					case 7 :		
						 activeForm = ScreenManager.createForm("cGm", "联系GM");
					     return;
					default :
						return;
				}
			case 3 :
				// Tab 3 dispatches on attachCounts[clipY], not on the row itself, so which action
				// a row runs depends on the contents of attachCounts.
				switch (this.attachCounts[this.clipY]) {
					case 0 :
						// A null account, an empty account or one starting with "[免]" gets the
						// registration form. The Menu screen is left in place in that case; every
						// other path removes it.
						if (MainCanvas.userAccount == null || MainCanvas.userAccount.startsWith("[免]") || MainCanvas.userAccount.equals("")) {
							activeForm = ScreenManager.createForm("stRstU", "注册");
							return;
						}
						if (GameFrameCanvas.isVipRole()) {
							activeForm = ScreenManager.createForm("stRstP", "修改角色名称");
						}
						ScreenManager.removeScreenNamed("Menu");
						return;
					case 1 :  
						ScreenManager.pushScreen("stMap");
						return;
					case 2 :          
						DataBuffer out = new DataBuffer();
						Command2 nm = new Command2((byte)2,(byte)58, game.player.id, 0, out);
						nm.listener = this;
						((GameFrameCanvas)game).wapConnection.send(nm);
						return;
					case 3 :      
						ScreenManager.pushScreen("cTY");
						return;
					case 4 :		      
						ScreenManager.pushScreen("stSetting");
						return;
					case 5 :		
						this.menu = new ScrollList(labels);
						return;
					case 6 :    
						ScreenManager.pushScreen("sysQuit");
						return;    
				}
		}
	}

	public final void render(Graphics graphics) {
		Graphics g1 = graphics;
		GuildScreen self = this;
		GameFrameCanvas.drawTitledPanel(g1, 5, 5, 225, MAX_ROWS, "");
		for (int tab = 0; tab < tabNames.length; tab++) { 
			int color = tab == self.clipX ? 1 : 0;
			if (color != 0) {
				// Tab labels sit at x = 8 + 28 * (2 * tab + 1), which gives 36, 92, 148 and 204
				// for tabs 0 to 3. The selected tab uses a different colour.
				MainMIDlet.drawText(g1, tabNames[tab], 5 + 2 + (28 * (1 + (tab << 1))) + 1, 5 + self.titleOffset + 2, 17, 0, 16187136); 
			} else {
				MainMIDlet.drawText(g1, tabNames[tab], 5 + 2 + (28 * (1 + (tab << 1))) + 1, 5 + self.titleOffset + 2, 17, 0, 16774102); 
			}
			if (tab == self.clipX) {
				if (tab == tabNames.length - 1)  { 
					// The last tab's frame x is 245 - ROW_LIMIT instead of being derived from the
					// tab index.
					color = 235 - ROW_LIMIT + (1 + 1) * 5;
					self.paintFrame(g1, color, 5 + MAX_ROWS, self.currentMenuTexts[self.clipX].length);
					for (int row = 0; row < self.currentMenuTexts[self.clipX].length; row++) {
						if (row == self.clipY) { 
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), color + 8, 5 + MAX_ROWS + 5 + self.titleOffset + MainMIDlet.lineHeight * row, 20, 0, 16187136); 
						} else {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), color + 8, 5 + MAX_ROWS + 5 + self.titleOffset + MainMIDlet.lineHeight * row, 20, 0, 16774102); 
						}
					}
				} else {
					color = tab * 57;
					self.paintFrame(g1, 5 + color, 5 + MAX_ROWS, self.currentMenuTexts[self.clipX].length);
					for (int row = 0; row < self.currentMenuTexts[self.clipX].length; row++) {
						if (row == self.clipY) {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), tab * 60 + 8, 5 + MAX_ROWS + 2 + self.titleOffset + MainMIDlet.lineHeight * row + 2, 20, 0, 16187136); 
						} else {
							MainMIDlet.drawText(g1, new StringBuffer().append(row + 1).append(".").append(self.currentMenuTexts[self.clipX][row]).toString(), tab * 60 + 8, 5 + MAX_ROWS + 2 + self.titleOffset + MainMIDlet.lineHeight * row + 2, 20, 0, 16774102); 
						}
					}
				}
			}
		}
		if (this.menu != null) {
			this.menu.paint(g1);
		}
	}
	public final void release() {
		this.backButton = null;
		this.friendCursor = null;
		this.detailPanel = null;
		this.game.stopInput();
		ResManager.clearRegistry();
	}
	

	public final boolean onKey(int key) {
		try {
			GuildScreen self = this;
			// While the popup list is open it takes every key and the call always returns true, so
			// tab navigation is frozen until key 16384 clears it.
			if (self.menu != null) {
				switch (key) {
					case 256 :    
					case 8192 :    
					case 8388608 :    
						boolean sub;
						// The second branch is used only when both pendingName and linkRows are
						// set. If either one is null, row 0 sends the request that carries the
						// client id.
						if (self.pendingName == null || self.linkRows == null) {
							sub = false;
						} else {
							sub = true;
						}
						switch (self.menu.selected) {
							case 0 :	
							    if (!sub) {
									DataBuffer out = new DataBuffer();
									out.output.writeUTF(MainMIDlet.clientId);
									Command2 nm = new Command2((byte)1,(byte)33, self.game.player.id, 0, out);
									nm.listener = self;
									((GameFrameCanvas) self.game).wapConnection.send(nm);
								} else {
									ScreenManager.pushScreen("sysLL");
								}
								break;
							case 1 :    
								ScreenManager.pushScreen("sInvite");
								break;
							case 2 :  
								ScreenManager.pushScreen("sysHelp");
								break;
						}
						break;
					case 16384 :   
						self.menu =null;
						break;
					default:
						self.menu.handleKey(key);
						break;
				}
				return true;
			} else {
				switch (key) {
					case 4 :     
						self.clipY = 0;
						// Left and right wrap over tabs 0..3, matching the four tabs switchScene
						// handles. The row resets to 0 because each tab may have fewer rows than
						// the last one.
						self.clipX = self.clipX > 0 ? self.clipX - 1 : 3;
						break;
					case 32 :      
						self.clipY = 0;
						self.clipX = self.clipX < 3 ? self.clipX + 1 : 0;
						break;
					case 2 :     
						self.clipY =self.clipY > 0 ? self.clipY - 1 : self.currentMenuTexts[self.clipX].length - 1;
						break;
					case 64 :   
						self.clipY = self.clipY < self.currentMenuTexts[self.clipX].length - 1 ? self.clipY + 1 : 0;
						break;
					case 256 :   
					case 8192 :    
						self.switchScene(self.clipY);
						break;
					case 16384 :    
						// Returning false leaves this key unhandled here, so the caller decides
						// what back does.
						return false;
					default:
						// number keys 1..9 pick a menu row directly
						int digit = GameFrameCanvas.lastKey - 48;
						if (digit > 0 && digit <= self.currentMenuTexts[self.clipX].length) {
							self.switchScene(digit - 1);
						}
				}
				return true;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void update() {
	}
	public final void resume() {
		GuildScreen self = this;
		((GameFrameCanvas) self.game).setMenuCommands(new int[]{1, 24});
	}
	private void paintFrame(Graphics g, int x, int y, int rowCount) {
		int width = 6 * MainMIDlet.charWidth;
		// Height adds one pixel per row plus 10 of padding. For example, rowHeight 16 with 4 rows
		// gives 17 * 4 + 10 = 78.
		int height = (this.rowHeight + 1) * rowCount + 10;
		GameFrameCanvas.drawBorderedBox(g, x - 2, y, width, height, GameFrameCanvas.panelColors, 2950917);
		GameFrameCanvas.drawMaskedImage(g, x - 2, y, width, height, "1111", ResManager.uiImages[4]);
		g.setColor(2950917);
		for (int row = 0; row < rowCount; row++) {
			int offset = row * this.rowHeight;
			offset += 1;
			// A separator goes above every row except the first. Anchor 17 is HCENTER|TOP, so it
			// is centred three character widths in.
			if (row != 0) {
				g.drawImage(ResManager.uiImages[24], x - 2 + 3 * MainMIDlet.charWidth, y + offset + 5, 17);
			}
		}
	}
	public final void onEnter(int mode) {
		GuildScreen self = this;
		// Resets selection and packet state on every entry so nothing carries over from a previous
		// visit.
		self.active = false;
		self.lastIndex = -1;
		self.currentPacket = null;
		self.pendingPacket = null;
		self.active2 = false;
		self.selectedIndex = 0;
		HeroView player = self.game.player;
		player.refresh(mode);
		// Warns only when the bag capacity is exactly 40 and fewer than 6 slots are free. For
		// example, 35 items in 40 leaves 5 free. The static flag limits this to once per run, not
		// once per entry.
		if (player.getInventory().reserve - player.getInventory().items.count() < 6 && player.getInventory().reserve == 40 && bagWarningShown == false) {
			bagWarningShown = true;
			InfoCard infoCard = new InfoCard("扩充包裹容量", "您的包裹容量快要达到上限，达到上限后将无法获得物品，请点击左键进入商城购买乾坤袋扩充您的包裹容量上限");
			infoCard.bindScript(1, "addScrn(sBuy,江湖锦囊)");
			infoCard.bindKey(24, "!back");
			MainCanvas.showAlert(infoCard);
		}
		menuShown = true;
	}
	public final void onExit() {
		GuildScreen self = this;
		self.messageBox = null;
		// menuShown is static, so it tracks whether any instance is currently entered.
		menuShown = false;
	}
	private void equipOrSwap(SlotState item, int slotPos) {
		HeroView player = this.game.player;
		if (player.getInventory().getBuilding(slotPos) == null) {
			player.equip(item, slotPos);
		} else {
			player.replaceEquipment(slotPos, true);
		}
	}


	public final void equip(SlotState item, int pos) {
		new StringBuffer().append("equip装备:").append(((Equipment) item.getOwner()).name).append(",").append(pos).toString();
		// Positions not listed here, such as 11, fall through and do nothing.
		switch (pos) {
			case 0 :   
			case 1 :  
			case 2 :   
			case 3 :  
			case 4 :     
			case 5 :   
			case 7 :    
			case 9 :    
			case 10 :    
				this.equipOrSwap(item, pos);
				break;
			// The left hand is refused only when slot 7 holds an item whose attribute 5 equals 8.
			// Any other item in slot 7 allows equipping.
			case 6 :    
				final HeroView player = this.game.player;
				if (player.getInventory().getBuilding(7) == null) {
					this.equipOrSwap(item, 6);   				
				} else if (player.getInventory().getBuilding(7).getAttribute(5) == 8) {  	
					this.game.showMessage("您已装备了双手武器,不能再在左手装备装备!");
					break;  
				} else {  
					this.equipOrSwap(item, 6);
				}					
				break;
			case 8 :	  
				// Position 8 equips into slot 7 and is refused while slot 6 holds anything.
				// Together with case 6, this keeps slot 6 and such an item from being worn at
				// once.
				final HeroView player3 = this.game.player;
				if (player3.getInventory().getBuilding(6) != null)
				{				   
					this.game.showMessage("您必须卸下左手上的装备才能装备双手武器");
					break;
				}
				else
				{	  
				    this.equipOrSwap(item, 7);
					break;
				}

		}
	}

}
