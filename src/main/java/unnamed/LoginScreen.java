/*
 * Runs the login scene, from stored credentials through the choice of server and line to a
 * connected game line. init branches on GameFrameCanvas.pendingAction: it opens the credential
 * form, sends a login (1/32 or 1/2) or free-register (1/27) request, or shows the cached server
 * list. Replies arrive in onMessage and onMessageSent. A login reply leads to a server list,
 * either cached or fetched with 1/51. Picking a server sends 1/52, readLineList fills the host's
 * line tables, and connectSelected opens wapConnection. render and onKey pick one mode in priority
 * order: dialog, then the line list (while the host ready flag is set), then the server menu.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

final class LoginScreen
  implements Scene
{
  /**
   * Server-list menu built by showServerList; requestRefresh and initLineList set it back to null,
   * which hides it in render and onKey.
   */
  private ScrollList menu;
  /**
   * Notice card built from a 1/2 login reply; while non-null it takes over render and onKey.
   */
  private InfoCard dialog;
  private final MainCanvas host;
  
  LoginScreen(MainCanvas canvas)
  {
    this.host = canvas;
  }
  
  public final void init()
  {
    // Cleared first so render cannot draw a line list left from earlier data; initLineList sets
    // the flag again once new lines are read.
    MainCanvas.setReadyFlag(this.host, false);
    if (this.host.chatRecord == null) {
      // Created only once and kept on the host across later inits.
      this.host.chatRecord = PixelImage.createSolid(240, 270, 1711276032);
    }
    Command2 command;
    switch (GameFrameCanvas.pendingAction)
    {
    // Shows the server list already held in tempText, with no network request.
    case -2: 
      showServerList(MainCanvas.tempText);
      return;
    // The listener is the host's current screen rather than this scene, so the reply goes to
    // whichever screen is current.
    case -3: 
      DataBuffer buffer = new DataBuffer();
      try
      {
        // Seven UTF fields in a fixed order; the -1/6 case writes the same seven and then two
        // ints.
        buffer.output.writeUTF(MainMIDlet.getClientInfo());
        buffer.output.writeUTF(MainMIDlet.channelId);
        buffer.output.writeUTF("1.6.9");
        buffer.output.writeUTF(MainCanvas.clientIp);
        buffer.output.writeUTF(MainCanvas.phoneNumber);
        buffer.output.writeUTF(MainCanvas.userAccount);
        buffer.output.writeUTF(MainCanvas.userPassword);
        command = new Command2((byte)1, (byte)2, -1, 0, buffer);
        command.listener = this.host.screens[this.host.currentScreen];
        this.host.mainConnection.send(command);
      }
      catch (IOException e)
      {
        throw sneakyThrow(e);
      }
      break;
    case -1: 
    case 6: 
      buffer = new DataBuffer();
      try
      {
        buffer.output.writeUTF(MainMIDlet.getClientInfo());
        buffer.output.writeUTF(MainMIDlet.channelId);
        buffer.output.writeUTF("1.6.9");
        buffer.output.writeUTF(MainCanvas.clientIp);
        buffer.output.writeUTF(MainCanvas.phoneNumber);
        buffer.output.writeUTF(MainCanvas.userAccount);
        buffer.output.writeUTF(MainCanvas.userPassword);
        // Appends the server id and line id saved by the last successful 1/31 or 1/32 reply (see
        // onMessage), or -1 for each when none is stored; a stored value that is not numeric makes
        // parseInt throw.
        Object value = ResManager.handler.get(ResManager.latLonKey);
        if (value != null) {
          buffer.output.writeInt(Integer.parseInt(value.toString()));
        } else {
          buffer.output.writeInt(-1);
        }
        value = ResManager.handler.get(ResManager.listKey);
        if (value != null) {
          buffer.output.writeInt(Integer.parseInt(value.toString()));
        } else {
          buffer.output.writeInt(-1);
        }
        command = new Command2((byte)1, (byte)32, -1, 0, buffer);
        command.listener = this;
        this.host.mainConnection.send(command);
        // Popup naming the current connection type; the extra clause is added only when that type
        // differs from connectionTypes[1].
        MainCanvas.setPopupBox(this.host, new RichTextView(new StringBuffer().append("您当前的网络连接方式为").append(GameFrameCanvas.connectionTypes[GameFrameCanvas.settingValues[1][0]]).append(GameFrameCanvas.connectionTypes[GameFrameCanvas.settingValues[1][0]].equals(GameFrameCanvas.connectionTypes[1]) ? "" : "，如果此网络连接无法进入游戏").append("，请在网络设置中更换其他连接方式。").toString(), MainMIDlet.font, MainCanvas.getPopupWidth(this.host) - 30, MainCanvas.getPopupHeight(this.host) - 20));
        MainCanvas.getPopupBox(this.host).setOrigin(MainCanvas.getPopupX(this.host) + 20, MainCanvas.getPopupY(this.host) + 10);
        MainCanvas.getPopupBox(this.host).setColor(16776854);
      }
      catch (IOException e)
      {
        throw sneakyThrow(e);
      }
      return;
    // Loads the saved credentials into a two-field LoginForm; the host is the form's listener, so
    // submission is handled there.
    case 0: 
      MainCanvas.userId = -1;
      MainCanvas.userAccount = ((String)ResManager.handler.get("L_usn"));
      MainCanvas.userPassword = ((String)ResManager.handler.get("L_usp"));
      // Accounts with this prefix are blanked, so the form opens empty for them.
      if ((MainCanvas.userAccount != null) && (MainCanvas.userAccount.startsWith("[免]")))
      {
        MainCanvas.userAccount = "";
        MainCanvas.userPassword = "";
      }
      // For channels starting with "027", the label carries "TY#" and the prefix is cut from the
      // shown value: "TY#abc" appears as "abc".
      if (MainMIDlet.channelId.startsWith("027"))
      {
        if ((MainCanvas.userAccount != null) && (MainCanvas.userAccount.startsWith("TY#"))) {
          this.host.usernameField = new TextField("帐号  TY#", MainCanvas.userAccount.substring("TY#".length()), 100, 0);
        } else {
          this.host.usernameField = new TextField("帐号  TY#", MainCanvas.userAccount, 100, 0);
        }
        new StringBuffer().append("登陆 usename = ").append(MainCanvas.userAccount).append("/").append(this.host.usernameField.getString()).toString();
      }
      else
      {
        this.host.usernameField = new TextField("帐号", MainCanvas.userAccount, 100, 0);
      }
      // Constraint 65536 is the MIDP TextField.PASSWORD flag, so the entry is masked; both fields
      // take at most 100 characters.
      this.host.passwordField = new TextField("密码", MainCanvas.userPassword, 100, 65536);
      MainCanvas.setUsernameForm(this.host, new LoginForm("登录"));
      ((Form)MainCanvas.getUsernameForm(this.host)).append(this.host.usernameField);
      ((Form)MainCanvas.getUsernameForm(this.host)).append(this.host.passwordField);
      MainCanvas.getUsernameForm(this.host).showScreen(true);
      MainCanvas.getUsernameForm(this.host).setListener(this.host);
      return;
    case 2: 
      // Register: a new free account (1/27) logs in unsaved (MainCanvas.onMessage), so the line
      // connects with screenStep 1 and the game opens the register form that upgrades it (1/22).
      buffer = new DataBuffer();
      try
      {
        buffer.output.writeUTF(MainMIDlet.getClientInfo());
        buffer.output.writeUTF(MainMIDlet.channelId);
        buffer.output.writeUTF("1.6.9");
        buffer.output.writeUTF(MainCanvas.clientIp);
        buffer.output.writeUTF(MainCanvas.phoneNumber);
        // mc_id must parse as an int, otherwise a NumberFormatException is thrown.
        buffer.output.writeInt(Integer.parseInt(MainMIDlet.mc_id));
        command = new Command2((byte)1, (byte)27, -1, 0, buffer);
        command.listener = this.host;
        this.host.mainConnection.send(command);
      }
      catch (IOException e)
      {
        throw sneakyThrow(e);
      }
      return;
    case 1: 
      this.host.showServiceCard();
      return;
    case 3: 
      this.host.openPasswordForm();
      return;
    }
  }
  
  public final void render(Graphics graphics)
  {
    GameFrameCanvas.drawBackdrop(graphics, 240);
    // Page count for the dialog is the ceiling of totalHeight over the page height (viewHeight
    // minus one line). For example, totalHeight 500, viewHeight 245 and lineHeight 20 give a page
    // of 225, so 2 plus 1 for the remainder of 50, which is 3 pages.
    if (this.dialog != null)
    {
      this.dialog.drawScreen(graphics);
      GameFrameCanvas.drawProgressCount(graphics, 120, 295 - MainMIDlet.lineHeight, 1, this.dialog.textView.totalHeight / (this.dialog.textView.viewHeight - MainMIDlet.lineHeight) + (this.dialog.textView.totalHeight % (this.dialog.textView.viewHeight - MainMIDlet.lineHeight) > 0 ? 1 : 0));
      return;
    }
    if (MainCanvas.isReady(this.host))
    {
      GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "线列表");
      
      if ((!MainCanvas.isReady(this.host)) || (this.host.friendNames == null) || (this.host.friendNames.length == 0)) {
        return;
      }
      // Box geometry comes from the touch fields set in initLineList: x and y are the top-left
      // corner, threshold is the width and delta the height, padded 10 above and 15 below.
      GameFrameCanvas.drawBorderedBox(graphics, MainCanvas.getTouchStartX(this.host), MainCanvas.getTouchStartY(this.host) - 10, MainCanvas.getTouchThreshold(this.host), MainCanvas.getTouchDelta(this.host) + 25, GameFrameCanvas.panelColors, 2426629);
      GameFrameCanvas.drawMaskedImage(graphics, MainCanvas.getTouchStartX(this.host), MainCanvas.getTouchStartY(this.host) - 10, MainCanvas.getTouchThreshold(this.host), MainCanvas.getTouchDelta(this.host) + 25, "1100", ResManager.uiImages[19]);
      GameFrameCanvas.drawMaskedImage(graphics, MainCanvas.getTouchStartX(this.host), MainCanvas.getTouchStartY(this.host) - 10, MainCanvas.getTouchThreshold(this.host), MainCanvas.getTouchDelta(this.host) + 25, "0011", ResManager.uiImages[5]);
      graphics.setColor(16776854);
      
      // At most 6 rows are drawn. The pending action is the scroll offset, so row i shows entry i
      // plus that offset, and the selected row is listOffset2 minus the offset.
      int i = this.host.friendNames.length > 6 ? 6 : this.host.friendNames.length;
      while (--i >= 0)
      {
        if (i == this.host.listOffset2 - MainCanvas.getPendingAction(this.host)) {
          ScrollList.drawFrame(graphics, MainCanvas.getTouchStartX(this.host) + 15, MainCanvas.getTouchStartY(this.host) + i * MainMIDlet.lineHeight + this.host.listLimit + 1, MainCanvas.getTouchThreshold(this.host) - 30, MainMIDlet.lineHeight);
        } else {
          ScrollList.drawFocusFrame(graphics, MainCanvas.getTouchStartX(this.host) + 15, MainCanvas.getTouchStartY(this.host) + i * MainMIDlet.lineHeight + this.host.listLimit + 1, MainCanvas.getTouchThreshold(this.host) - 30, MainMIDlet.lineHeight);
        }
        int j = i == this.host.listOffset2 - MainCanvas.getPendingAction(this.host) ? 15857915 : 6651673;
        graphics.setColor(j);
        int k = MainCanvas.getTouchStartY(this.host) + i * MainMIDlet.lineHeight + this.host.listLimit;
        // The label is the name, "(", one padding string per status character, then ")". The
        // status is drawn over the padding afterwards in its own color.
        StringBuffer label = new StringBuffer(this.host.friendNames[(i + MainCanvas.getPendingAction(this.host))]);
        label.append("(");
        int m = this.host.chatLines[(i + MainCanvas.getPendingAction(this.host))][2].length();
        while (--m >= 0) {
          label.append(MainCanvas.getPendingText(this.host));
        }
        label.append(")");
        String str1 = label.toString();
        int n = MainMIDlet.font.stringWidth(str1);
        // Anchor 17 is HCENTER|TOP. The x of 120 matches the box centre because initLineList
        // centres the box on the 240-wide screen.
        graphics.drawString(str1, MainCanvas.getTouchStartX(this.host) + (MainCanvas.getTouchThreshold(this.host) >> 1), k, 17);
        String str2 = str1.substring(str1.indexOf("("), str1.length());
        int i1 = MainMIDlet.font.stringWidth(str2);
        String str3 = this.host.chatLines[(i + MainCanvas.getPendingAction(this.host))][2];
        // Status text picks one of four colors: three fixed strings, and one for anything else.
        graphics.setColor(str3.equals("通畅") ? 11330562 : str3.equals("火爆") ? 16538629 : str3.equals("爆满") ? 16585987 : 8718075);
        // Centres the status on the parenthesised tail: it shifts from the label centre by half
        // the label width minus half the tail width.
        graphics.drawString(this.host.chatLines[(i + MainCanvas.getPendingAction(this.host))][2], 120 + (n >> 1) - (i1 >> 1), k, 17);
      }
      // Indicators use Sprite transforms 6 and 5: the top one appears when entries are scrolled
      // off above, the bottom one when more than 6 remain below.
      if (MainCanvas.getPendingAction(this.host) > 0) {
        graphics.drawRegion(ResManager.uiImages[31], 0, 0, ResManager.uiImages[31].getWidth(), ResManager.uiImages[31].getHeight(), 6, MainCanvas.getTouchStartX(this.host) + (MainCanvas.getTouchThreshold(this.host) >> 1), MainCanvas.getTouchStartY(this.host), 3);
      }
      if (6 + MainCanvas.getPendingAction(this.host) < this.host.friendNames.length) {
        graphics.drawRegion(ResManager.uiImages[31], 0, 0, ResManager.uiImages[31].getWidth(), ResManager.uiImages[31].getHeight(), 5, MainCanvas.getTouchStartX(this.host) + (MainCanvas.getTouchThreshold(this.host) >> 1), MainCanvas.getTouchStartY(this.host) + MainCanvas.getTouchDelta(this.host) + 12, 3);
      }
      return;
    }
    if (this.menu != null)
    {
      GameFrameCanvas.drawHeaderPanel(graphics, 120, 3, "区列表");
      this.menu.paint(graphics);
      return;
    }
  }
  
  public final void release()
  {
    // Removes the popup that init may have set for the -1/6 login.
    MainCanvas.setPopupBox(this.host, (RichTextView)null);
  }
  
  public final boolean onKey(int keyCode)
  {
    // Priority: an open top screen, then the dialog, the line list, the server menu, and last the
    // fallback.
    if (ScreenManager.topScreen() != null)
    {
      ScreenManager.topScreen().onKey(keyCode);
      return true;
    }
    if (this.dialog != null)
    {
      switch (keyCode)
      {
      // These two keys close the dialog; any other key goes to the card for scrolling.
      case 8192: 
      case 16384: 
        this.dialog = null;
        this.host.setMenuCommands(new int[] { 1 });
        break;
      default: 
        this.dialog.onKey(keyCode);
      }
      return true;
    }
    if (MainCanvas.isReady(this.host)) {
      switch (keyCode)
      {
      case 2: 
      case 1048576: 
        // Wraps from the first entry to the last and scrolls so the last page shows. With 10
        // lines, listOffset2 becomes 9 and the offset 4, showing entries 4 to 9.
        if (this.host.listOffset2 == 0)
        {
          this.host.listOffset2 = (this.host.friendNames.length - 1);
          MainCanvas.setPendingAction(this.host, this.host.friendNames.length - 6 > 0 ? this.host.friendNames.length - 6 : 0);
        }
        else
        {
          // Otherwise moves up one, pulling the offset down to the selection when it moves above
          // the visible rows.
          this.host.listOffset2 -= (this.host.listOffset2 > 0 ? 1 : 0);
          MainCanvas.setPendingAction(this.host, MainCanvas.getPendingAction(this.host) < this.host.listOffset2 ? MainCanvas.getPendingAction(this.host) : this.host.listOffset2);
        }
        break;
      case 64: 
      case 67108864: 
        // Wraps from the last entry to the first; otherwise the offset rises to listOffset2 minus
        // 5 once the selection passes the sixth row. For example, offset 0 and selection 6 give
        // offset 1.
        if (this.host.listOffset2 == this.host.friendNames.length - 1)
        {
          this.host.listOffset2 = 0;
          MainCanvas.setPendingAction(this.host, 0);
        }
        else
        {
          this.host.listOffset2 += (this.host.listOffset2 < this.host.friendNames.length - 1 ? 1 : 0);
          MainCanvas.setPendingAction(this.host, MainCanvas.getPendingAction(this.host) > this.host.listOffset2 - 6 ? MainCanvas.getPendingAction(this.host) : this.host.listOffset2 - 6 + 1);
        }
        break;
      case 8192: 
      case 256: 
        connectSelected();
        break;
      case 16384: 
        // Returns to the server menu: clearing the ready flag makes render and onKey fall through
        // to the menu.
        showServerList(MainCanvas.tempText);
        MainCanvas.setReadyFlag(this.host, false);
        this.host.setMenuCommands(new int[] { 1 });
      }
      return true;
    }
    if (this.menu != null)
    {
      this.menu.handleKey(keyCode);
      return true;
    }
    // Reached while nothing is shown, such as when requestRefresh waits for the line list; the two
    // keys then leave to screen 0.
    if ((this.dialog == null) && (this.menu == null) && (!MainCanvas.isReady(this.host)))
    {
      if ((keyCode == 16384) || (keyCode == 8192)) {
        this.host.setScreen(0);
      }
    }
    return true;
  }
  
  public final void switchScene(int sceneId) {}
  
  public final void onMessage(Message message)
  {
    Command2 command = (Command2)message;
    DataInputStream input = command.payload.input;
    // Only subtype 1 is handled; IOExceptions from reading are rethrown unchecked.
    switch (command.subtype)
    {
    case 1: 
      try
      {
        switch (command.category)
        {
        default: 
          break;
        // Any exception from parsing the list is caught here, so a malformed reply leaves the
        // scene as it was and goes no further.
        case 51: 
          try
          {
            readServerList(command);
          }
          catch (Exception e)
          {
            new StringBuffer().append(e.toString()).append("11").toString();
          }
          break;
        case 31: 
        case 32: 
          // The form is open only after the case-0 login, so typed credentials replace the stored
          // ones before the form is dropped.
          if (this.host.usernameField != null)
          {
            MainCanvas.userAccount = this.host.usernameField.getString();
            MainCanvas.userPassword = this.host.passwordField.getString();
          }
          MainCanvas.setUsernameForm(this.host, (LoginForm)null);
          this.host.usernameField = null;
          this.host.passwordField = null;
          // The main menu is prepared only for a non-empty account that is either not free or
          // already has a saved name.
          if ((MainCanvas.userAccount != null) && (!MainCanvas.userAccount.equals("")) && (
            (!GameFrameCanvas.isFreeAccount()) || (!((String)ResManager.handler.getOrDefault("L_usn", "")).equals("")))) {
            MainCanvas.initMainMenu();
          }
          // Reply layout: the target id is the user id, then server id, line id, a count with
          // (int, UTF) pairs, and a UTF code.
          MainCanvas.userId = command.targetId;
          int i = input.readInt();
          MainCanvas.chargeAmount = ("" + i);
          int j = input.readInt();
          MainCanvas.chargePoints = ("" + j);
          // 6 is the smallest entry: a 4-byte int plus the 2-byte UTF length.
          int k = readCount(input, 6);
          int[] serverIds = new int[k];
          String[] serverNames = new String[k];
          StringBuffer serverList = new StringBuffer();
          for (int n = 0; n < k; n++)
          {
            serverIds[n] = input.readInt();
            serverNames[n] = input.readUTF();
            serverList.append(serverIds[n]).append(",").append(serverNames[n]).append("|");
          }
          MainCanvas.pendingCode = input.readUTF();
          // Saved under the keys the -1/6 login re-sends, and that showServerList compares to find
          // the last server.
          ResManager.handler.put(ResManager.latLonKey, "" + i);
          ResManager.handler.put(ResManager.listKey, "" + j);
          MainCanvas.tempText = serverList.toString();
          ResManager.handler.put(ResManager.serverListKey, serverList.toString());
          ResManager.clearRegistry();
          
          // Connects straight to serverAddresses[0] with the reply's server and line ids in the
          // header; Byte.parseByte throws for ids outside -128 to 127.
          this.host.wapConnection = Cipher.open(GameFrameCanvas.settingValues[1][0]);
          this.host.wapConnection.setAddress(MainMIDlet.serverAddresses[0]);
          this.host.wapConnection.setListener(this.host);
          this.host.wapConnection.setHeader(new byte[] { MainMIDlet.loginType, Byte.parseByte("" + i), Byte.parseByte("" + j), -1, -1 });
          this.host.setConnectStage(2);
          break;
        case 2: 
          MainCanvas.setPopupBox(this.host, (RichTextView)null);
          if (this.host.usernameField != null)
          {
            MainCanvas.userAccount = this.host.usernameField.getString();
            MainCanvas.userPassword = this.host.passwordField.getString();
          }
          MainCanvas.setUsernameForm(this.host, (LoginForm)null);
          this.host.usernameField = null;
          this.host.passwordField = null;
          if ((MainCanvas.userAccount != null) && (!MainCanvas.userAccount.equals("")) && (
            (!GameFrameCanvas.isFreeAccount()) || (!((String)ResManager.handler.getOrDefault("L_usn", "")).equals("")))) {
            MainCanvas.initMainMenu();
          }
          MainCanvas.userId = command.targetId;
          MainCanvas.pendingCode = input.readUTF();
          // The card reads its fields from the payload, so it must be built before the UTF at 401
          // is read.
          this.dialog = new InfoCard(input);
          this.dialog.layerMask = "00";
          this.dialog.icon = ResManager.uiImages[4];
          this.dialog.setPosition(0, 3);
          this.dialog.setSize(240, 295);
          this.dialog.titleView.setColor(16774102);
          this.dialog.titleView.setOrigin(10, 5);
          this.dialog.textView.setOrigin(120, 30);
          this.dialog.textView.setViewHeight(245);
          this.dialog.textView.alignLines(0);
          this.dialog.textView.setAlignment(17);
          this.dialog.textView.setColor(16774102);
          // Same page height that render divides by for the page count.
          this.dialog.setColumns(this.dialog.textView.viewHeight - MainMIDlet.lineHeight);
          // The dialog is kept only for an account that is not free, or that has a saved name, and
          // only while inMenu is false.
          if ((!GameFrameCanvas.isFreeAccount()) || (!((String)ResManager.handler.getOrDefault("L_usn", "")).equals("")))
          {
            if (MainCanvas.inMenu) {
              this.dialog = null;
            }
          }
          else {
            this.dialog = null;
          }
          String str = input.readUTF();
          // When the reply string matches savedValue, a non-empty cached list is reused; otherwise
          // a 1/51 request fetches the list, and the case-51 branch above handles the reply.
          if ((!GameFrameCanvas.savedValue.equals("")) && ((GameFrameCanvas.savedValue == null) || (GameFrameCanvas.savedValue.equals(str))))
          {
            MainCanvas.tempText = ((String)ResManager.handler.getOrDefault(ResManager.serverListKey, ""));
            if ((MainCanvas.tempText != null) && (!MainCanvas.tempText.equals(""))) {
              showServerList(MainCanvas.tempText);
            } else {
              DataBuffer buffer = new DataBuffer();
              buffer.output.writeUTF(MainMIDlet.channelId);
              Command2 request = new Command2((byte)1, (byte)51, MainCanvas.userId, 0, buffer);
              request.listener = this;
              this.host.mainConnection.send(request);
            }
          }
          else
          {
            DataBuffer buffer = new DataBuffer();
            buffer.output.writeUTF(MainMIDlet.channelId);
            Command2 request = new Command2((byte)1, (byte)51, MainCanvas.userId, 0, buffer);
            request.listener = this;
            this.host.mainConnection.send(request);
          }
          // The string is saved under versionKey only for accounts that are not free.
          if (!GameFrameCanvas.isFreeAccount()) {
            MainCanvas.saveSetting(ResManager.versionKey, str);
          }
          this.host.setMenuCommands(new int[] { 1, 24 });
          break;
        case 52: 
          // The main connection is closed after reading, even while the list still waits for a
          // choice; connectSelected works through wapConnection.
          readLineList(command);
          if (this.host.mainConnection != null) {
            this.host.mainConnection.close();
          }
          break;
        }
      }
      catch (IOException e)
      {
        throw sneakyThrow(e);
      }
    }
  }
  
  /**
   * Builds "id,name|" for each entry, e.g. ids 3 and 7 give "3,East|7,West|". It shows the list
   * and saves it under serverListKey for later reuse.
   */
  private void readServerList(Command2 command)
    throws IOException
  {
    DataInputStream input = command.payload.input;
    String[] serverNames = new String[readCount(input, 6)];
    int[] serverIds = new int[serverNames.length];
    StringBuffer serverList = new StringBuffer();
    for (int i = 0; i < serverNames.length; i++)
    {
      serverIds[i] = input.readInt();
      serverNames[i] = input.readUTF();
      serverList.append(serverIds[i]).append(",").append(serverNames[i]).append("|");
    }
    MainCanvas.tempText = serverList.toString();
    showServerList(MainCanvas.tempText);
    MainCanvas.saveSetting(ResManager.serverListKey, MainCanvas.tempText);
  }
  
  private void readLineList(Command2 command)
    throws IOException
  {
    DataInputStream input = command.payload.input;
    // 16 bytes is the smallest entry: three ints plus two UTF lengths.
    this.host.friendNames = new String[readCount(input, 16)];
    new StringBuffer().append("--").append(this.host.friendNames.length).toString();
    this.host.chatLines = new String[this.host.friendNames.length][];
    for (int i = 0; i < this.host.friendNames.length; i++)
    {
      // Columns: 0 line id, 1 name, 2 status text, 3 status code, 4 index into serverAddresses.
      // friendNames repeats column 1 for drawing.
      this.host.chatLines[i] = new String[5];
      this.host.chatLines[i][0] = Integer.toString(input.readInt());
      this.host.chatLines[i][1] = input.readUTF();
      this.host.chatLines[i][2] = input.readUTF();
      this.host.chatLines[i][3] = Integer.toString(input.readInt());
      this.host.chatLines[i][4] = Integer.toString(input.readInt());
      this.host.friendNames[i] = this.host.chatLines[i][1];
    }
    if (this.host.friendNames.length == 1)
    {
      // A single line is connected at once, without showing the list. listOffset2 is set to
      // select that line.
      this.host.listOffset2 = 0;
      connectSelected();
      return;
    }
    initLineList();
  }
  
  private void initLineList()
  {
    MainCanvas.setTouchDelta(this.host, 0);
    MainCanvas.setTouchThreshold(this.host, 0);
    MainCanvas.setTouchStartY(this.host, 0);
    MainCanvas.setTouchStartX(this.host, 0);
    MainCanvas.setPendingText(this.host, "");
    // Height is the row count clamped to 3 to 6, times lineHeight, plus 3 when there are at least
    // 3 lines. With lineHeight 20, 2 lines give 60 and 8 lines give 123.
    MainCanvas.setTouchDelta(this.host, (this.host.friendNames.length > 6 ? 6 : this.host.friendNames.length < 3 ? 3 : this.host.friendNames.length) * MainMIDlet.lineHeight + (this.host.friendNames.length < 3 ? 0 : 3));
    int i = this.host.friendNames.length;
    while (--i >= 0)
    {
      int j = MainMIDlet.font.stringWidth(this.host.friendNames[i].concat("(").concat(this.host.chatLines[i][2]).concat(")"));
      MainCanvas.setTouchThreshold(this.host, j > MainCanvas.getTouchThreshold(this.host) ? j : MainCanvas.getTouchThreshold(this.host));
    }
    MainCanvas.setTouchThreshold(this.host, MainCanvas.getTouchThreshold(this.host) + 20 < 100 ? 120 : GameFrameCanvas.loadTarget + 40);
    // Shift binds after the subtraction, so the box is centred: a height of 123 gives a y of (320
    // - 123) >> 1 = 98.
    MainCanvas.setTouchStartY(this.host, 320 - MainCanvas.getTouchDelta(this.host) >> 1);
    MainCanvas.setTouchStartX(this.host, 240 - MainCanvas.getTouchThreshold(this.host) >> 1);
    this.host.listLimit = ScrollList.rowGap(this.host.friendNames.length);
    // Spaces per status character: the width of one wide glyph over the width of a space, plus
    // one. Widths 12 and 4 give 4, so the padding is at least as wide as the status drawn over it.
    int k = MainMIDlet.font.stringWidth("哈") / MainMIDlet.font.stringWidth(" ") + 1;
    for (int m = 0; m < k; m++) {
      MainCanvas.appendPendingText(this.host, (Object)" ");
    }
    // Resets selection and scroll, sets the ready flag and drops the menu, which switches render
    // and onKey to the line list.
    MainCanvas.setPendingAction(this.host, 0);
    this.host.listOffset2 = 0;
    MainCanvas.setReadyFlag(this.host, true);
    this.menu = null;
  }
  
  private void connectSelected()
  {
    // Status codes 0, 1 and 3 are refused with the status name, and code 2 is refused when its
    // status text has the fixed "cannot connect" phrase; every other case connects.
    int i = Integer.parseInt(this.host.chatLines[this.host.listOffset2][3]);
    if ((i != 0) && (i != 3))
    {
      if (i == 1)
      {
        this.host.showMessage(new StringBuffer().append("服务器").append(GameDataTables.statusNames[i]).append(",请稍后再试").toString());
        return;
      }
      if ((i == 2) && (this.host.chatLines[this.host.listOffset2][2].indexOf("无法连接") != -1))
      {
        this.host.showMessage("无法连接,请稍后再试");
        return;
      }
      // The line id becomes chargePoints and is sent in the header with chargeAmount, the server
      // id set by the login reply or by requestRefresh.
      MainCanvas.chargePoints = this.host.chatLines[this.host.listOffset2][0];
      int j = GameFrameCanvas.settingValues[1][0];
      this.host.wapConnection = Cipher.open(j);
      // Column 4 picks the address from MainMIDlet.serverAddresses.
      int k = Integer.parseInt(this.host.chatLines[this.host.listOffset2][4]);
      new StringBuffer().append("更改逻辑连接  线ID ").append(this.host.chatLines[this.host.listOffset2][0]).append(" 用连接类型 ").append(k).append(" 地址= ").append(MainMIDlet.serverAddresses[k]).toString();
      this.host.wapConnection.setAddress(MainMIDlet.serverAddresses[k]);
      this.host.wapConnection.setListener(this.host);
      this.host.wapConnection.setHeader(new byte[] { MainMIDlet.loginType, Byte.parseByte(MainCanvas.chargeAmount), Byte.parseByte(MainCanvas.chargePoints), -1, -1 });
      if ((GameFrameCanvas.isFreeAccount()) && (((String)ResManager.handler.getOrDefault("L_usn", "")).equals(""))) {
        this.host.screenStep = 1;
      }
      // Starts the connect sequence on the new wapConnection.
      this.host.setConnectStage(2);
      return;
    }
    this.host.showMessage(new StringBuffer().append("服务器").append(GameDataTables.statusNames[i]).append(",请稍后再试").toString());
  }
  
  private void showServerList(String serverList)
  {
    // Each entry is "id,name"; an entry without a comma makes substring throw.
    String[] entries = MainMIDlet.split(serverList, "|");
    String[][] servers = new String[entries.length][];
    String[] labels = new String[entries.length];
    int i = -1;
    String str = ResManager.handler.getString(ResManager.latLonKey, "");
    for (int j = 0; j < entries.length; j++)
    {
      servers[j] = new String[2];
      servers[j][0] = entries[j].substring(0, entries[j].indexOf(","));
      servers[j][1] = entries[j].substring(entries[j].indexOf(",", 0) + 1, entries[j].length());
      labels[j] = servers[j][1];
      if (servers[j][0].equals(str)) {
        i = j;
      }
    }
    // Moves the entry whose id matches the saved server id to the front and adds a fixed prefix to
    // its label. For example, A, B, C with C matching become C, A, B.
    if (i >= 0)
    {
      String lastLabel = labels[i];
      String[] lastServer = servers[i];
      for (int k = i; k > 0; k--)
      {
        labels[k] = labels[(k - 1)];
        servers[k] = servers[(k - 1)];
      }
      labels[0] = new StringBuffer().append("上次登陆:").append(lastLabel).toString();
      servers[0] = lastServer;
    }
    this.menu = new ScrollList(labels);
    this.menu.setPosition(240 - this.menu.width >> 1, 320 - this.menu.height >> 1);
    this.host.setMenuCommands(new int[] { 1 });
    // Labels and servers are reordered together, so a menu index still matches its server row for
    // CommandHandler.
    this.menu.setHeaders(servers);
    this.menu.setListener(new CommandHandler(this, servers));
  }
  
  public final void onMessageSent(Message message)
    throws IOException
  {
    Command2 command = (Command2)message;
    byte b1 = command.type;
    byte b2 = command.subtype;
    byte b3 = command.category;
    String str;
    InfoCard alert;
    switch (b2)
    {
    case 1: 
      switch (b3)
      {
      default: 
        break;
      case 52: 
        // Type 1 carries a short message and type 2 an alert with primary and back keys; either
        // way the server menu is shown again.
        switch (b1)
        {
        case 1: 
          str = command.payload.input.readUTF();
          this.host.showMessage(str);
          break;
        case 2: 
          str = command.payload.input.readUTF();
          alert = new InfoCard(str);
          alert.setPrimaryKey(1, "");
          alert.setBackKey(24, "!back");
          MainCanvas.showAlert(alert);
        }
        showServerList(MainCanvas.tempText);
        break;
      case 2: 
        // Returns to the login form if one is open, otherwise to screen 0.
        MainCanvas.setPopupBox(this.host, (RichTextView)null);
        if (MainCanvas.getUsernameForm(this.host) == null) {
          this.host.setScreen(0);
        } else {
          MainCanvas.getUsernameForm(this.host).showScreen(true);
        }
        break;
      case 31: 
      case 32: 
        // Type 1 carries a server list in the same layout read by readServerList; other types
        // return to screen 0.
        if (b1 == 1) {
          readServerList(command);
        } else {
          this.host.setScreen(0);
        }
        break;
      }
    }
  }
  
  public final void resume()
  {
    // Restores the single menu command for the two init paths that do not build a form or a popup.
    if ((GameFrameCanvas.pendingAction == -2) || (GameFrameCanvas.pendingAction == -3)) {
      this.host.setMenuCommands(new int[] { 1 });
    }
  }
  
  public final void update() {}
  
  /**
   * Static entry point that takes the scene explicitly. Entries named "GM手动刷新区" are ignored;
   * others store the server id in chargeAmount and send 1/52.
   */
  static void requestRefresh(LoginScreen screen, String[][] servers)
  {
    if (!servers[screen.menu.selected][1].equals("GM手动刷新区"))
    {
      MainCanvas.chargeAmount = servers[screen.menu.selected][0];
      String str = MainCanvas.chargeAmount;
      DataBuffer buffer = new DataBuffer();
      try
      {
        buffer.output.writeInt(Integer.parseInt(str));
        buffer.output.writeUTF("1.6.9");
        buffer.output.writeInt(0);
        buffer.output.writeUTF(MainMIDlet.channelId);
        Command2 command = new Command2((byte)1, (byte)52, MainCanvas.userId, 0, buffer);
        command.listener = screen;
        screen.host.mainConnection.send(command);
        // Hides the menu while the line list is awaited; until it arrives, render draws only the
        // backdrop and keys use the fallback in onKey.
        screen.menu = null;
      }
      catch (IOException e)
      {
        throw sneakyThrow(e);
      }
    }
  }
  
  /**
   * Static accessor for the scene's host canvas.
   */
  static MainCanvas getHost(LoginScreen screen)
  {
    return screen.host;
  }
  
  // Reads an entry count and checks that the remaining payload can hold that many entries.
  private static int readCount(DataInputStream input, int entryBytes)
    throws IOException
  {
    int count = input.readInt();
    if ((count < 0) || (count > input.available() / entryBytes)) {
      throw new IOException("invalid entry count " + count);
    }
    return count;
  }
  
  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
}
