/*
 * Runs a game map scene: it owns six sub-layers indexed by `state`, advances them and the shared
 * units each frame, and draws them or, while a script runs, a reduced view. `loadScene` reads a
 * map from a stream and asks the server for its object images; the 3/9 reply sets `isReady`.
 * `buildCommands` produces throttled periodic requests. `onMessage` dispatches replies by subtype,
 * then category, updating units, NPCs, tiles, inventory and battle state, and may queue an
 * `InfoCard` alert. Package-level static accessors expose private fields to the layer classes.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The `layers` slot picked by `state` gets the keys and draws the frame, unless a script is
 * running or a reward choice menu is open. Only `switchScene` changes `state`.
 */
public final class RiskScene extends AbstractScene {
  /**
   * Holds twice the value last given to `setScale`; starts at 2.
   */
  public static int scale = 2;
  public int faction = -1;
  public boolean canTrade, canFight;
  /**
   * Reset to 0 by `loadScene`; nothing else in this class reads or writes it.
   */
  public static int step;
  /**
   * Rebuilt from scratch by each 3/5 reply; it maps each `BattleUnit` id to its unit, and units
   * read from one block share one `CharSprite`.
   */
  public static Hashtable actorsById;
  /**
   * The next four fields are filled together by a 24/2 reply, with one array entry per page.
   */
  public int pageCount;
  public int[] pageIds;
  public String[] pageNames;
  public String[][] pageOptions;
  /**
   * Allocated with one slot per page by the 24/2 reply and exposed through `getLabels`; no slot is
   * filled here.
   */
  private String[] labels;
  private ScrollList panel;
  /**
   * Set to 0 by the 24/2 reply and advanced through `nextPageIndex`.
   */
  private int pageIndex;
  /**
   * False from the start of `loadScene` until the object-image reply (3/9) has been applied.
   */
  private boolean isReady = false;
  /**
   * While true, `update` does not rebuild the scene when the player's map name changes, so a
   * pending battle start is not lost. It is set by `challengeWith` and cleared by the 26/3 reply
   * or its send notice.
   */
  public static boolean waitingBattle = false;
  /**
   * True when the last 19/10 reply carried 0.
   */
  static boolean peaceful = false;
  /**
   * Time of the last non-null `buildCommands` result; it is the base for the 4 s and 8 s
   * throttles.
   */
  private long lastRequestTime;
  protected String[] commands;

  /**
   * Filled by `readState` and cleared by `clearState`; both are static, so they outlive any one
   * scene.
   */
  private static String[] loadedNames;
  private static int loadedIndex = -1;

  /**
   * While a script runs, this list (when non-null) takes every key and is painted over the map.
   */
  public ScrollList overlay;
  /**
   * Text for each `overlay` row; the overlay's scrollbar shows the entry for the selected row.
   */
  public String[] buttons;
  private GuildScreen guildScreen = null;
  /**
   * Alerts waiting until no script runs and the game canvas is on screen; `addMessage` keeps at
   * most four.
   */
  private Vector pendingAlerts = new Vector();
  /**
   * Single-element array passed to `drawScrollingString` as its scroll position for the minimap
   * caption.
   */
  private int[] shakeOffset;
  private static PixelImage chatImage;
  /**
   * A duration in milliseconds, not a clock time: the timed message ends once more than this much
   * time has passed since `timerStart`.
   */
  private long timerEnd;
  private long timerStart;
  private Animation messageEffect;
  private String[] messageLines;
  private int messageOffset;
  /**
   * Start time of the falling-effect burst; `spawnEffect` sets it to -1 once the burst time is
   * over, which stops further spawns.
   */
  private long effectStart;
  /**
   * Template animation copied for each falling piece; null means nothing spawns.
   */
  private Animation effectSprite;
  /**
   * Live falling pieces, moved in `update` and drawn in `drawMessages`.
   */
  private Vector effects;
  /**
   * Scratch reference shared by the effect loops in `update` and `drawMessages`.
   */
  private Animation currentEffect;

  static {
    int[] colors = {3811074, 16705579, 3811074};
    chatImage = null;
  }

  /**
   * `layers` gets six slots so any `state` value from 0 to 5 can index it; only slots 0 and 4 are
   * filled by `switchScene`.
   */
  public RiskScene() {
    super();
    int[] colors = {8016385, 13559585, 15400183};
    // The minimap caption starts scrolling from -60.
    shakeOffset = new int[] {-60};
    // Raises the timed message and its fireworks 30 pixels above the screen middle.
    messageOffset = 30;
    effects = new Vector();
    layers = new Scene[6];
  }

  /**
   * Runs once per frame, synchronized so it does not interleave with other synchronized calls on
   * the scene. The order is: a scene rebuild on map change, one step of the running script, NPC
   * touch checks in state 4, player units, the map view, and then (only if the current layer
   * exists) that layer, the falling effects and the timed message.
   */
  public final synchronized void update() throws IOException {
    RiskScene self = this;
    // If the player is on a different map than this scene shows, tab 0 gets a fresh scene and the
    // current screen switches to it; the method returns so that this outdated scene does no more
    // work. State 0 and a pending battle are left alone.
    if ((self.state != 0)
        && (!game.player.mapName.equals(self.sceneCode))
        && !waitingBattle) {
      RiskScene newView = new RiskScene();
      game.tabs[0] = newView;
      int idx = game.currentScreen;
      game.screens[idx].switchScene(0);
      return;
    }
    // Only one script step runs per frame, so a script advances at the frame rate.
    if (!ScriptQueue.isIdle()) {
      ScriptQueue.runStep();
    }
    // the NPCs' own timed (onTime) queues are not in the active list: they advance here
    if (state == 4 && unitsById != null) {
      Enumeration npcs = unitsById.elements();
      while (npcs.hasMoreElements()) {
        ((Npc) npcs.nextElement()).triggerTouch();
      }
    }

    // Each player-side unit is animated every frame, even while a script runs.
    Enumeration enu = itemsByCode.elements();
    while (enu.hasMoreElements()) {
      HeroView replyUnit = (HeroView) (enu.nextElement());
      replyUnit.update();
    }

    if (view != null) view.update();

    if (self.layers[self.state] != null) {
      self.layers[self.state].update();

      RiskScene actorMgr = self;
      // Spawns alternate by tick: on ticks where `tick % 4` is 1, a piece starts at a random
      // height; where it is 3, at a random x. That gives two new pieces every four ticks.
      if (actorMgr.effectStart > 0L && actorMgr.effectSprite != null) {
        switch (MainMIDlet.tick % 4) {
          case 1:
            actorMgr.spawnEffect(true);
            break;
          case 3:
            actorMgr.spawnEffect(false);
            break;
        }
      }
      if (actorMgr.effects.size() > 0) {
        for (int i = 0; i < actorMgr.effects.size(); i++) {
          actorMgr.currentEffect = (Animation) actorMgr.effects.elementAt(i);
          // Each piece falls by its own speed (1 to 3 pixels) and drifts by a random x step each
          // frame.
          actorMgr.currentEffect.y += actorMgr.currentEffect.speed;
          actorMgr.currentEffect.x += MainMIDlet.random(3);
          actorMgr.currentEffect.update();
          // effects that fell below the screen are dropped
          if (actorMgr.currentEffect.y > 320) {
            // Removing shifts later elements left, so `i--` keeps the next piece from being
            // skipped.
            actorMgr.effects.removeElement(actorMgr.currentEffect);
            i--;

            // When the last piece has fallen, the template is dropped, so no more spawns happen
            // even if `effectStart` is still positive.
            if (actorMgr.effects.size() == 0) {
              actorMgr.effectSprite = null;
            }
          }
        }
      }
      if (self.timerEnd > 0L) {
        long curTime = System.currentTimeMillis();

        if (self.messageEffect != null) {
          self.messageEffect.update();
        }

        // Example: `startMessage` with `time` 3 sets `timerEnd` to 5000, so the text and fireworks
        // are cleared on the first frame more than 5 s after they began.
        if (self.timerStart != 0L && self.timerEnd < curTime - self.timerStart) {
          self.timerEnd = 0L;
          self.messageLines = null;
          self.messageEffect = null;
        }
      }
    }
  }

  /**
   * The static accessors below give the layer classes access to private scene fields.
   */
  static ScrollList getPanel(RiskScene scene) {
    return scene.panel;
  }

  static String[] getLabels(RiskScene scene) {
    return scene.labels;
  }

  static int getPageIndex(RiskScene scene) {
    return scene.pageIndex;
  }

  /**
   * Returns the current page index and then advances it (post-increment), so a caller reading 0
   * leaves the field at 1.
   */
  static int nextPageIndex(RiskScene scene) {
    return scene.pageIndex++;
  }

  /**
   * Returns the list just stored, so it can be used inline.
   */
  static ScrollList setPanel(RiskScene scene, ScrollList scrollList) {
    return scene.panel = scrollList;
  }

  /**
   * Reconciles the local player units (`itemsByCode`) with a server table keyed by unit id, and
   * uses up the table as it goes. Matched entries are removed from the table and their position,
   * facing, name, grid cell, state and flag are copied into the local unit. Local units without an
   * entry are removed. Whatever is left in the table afterwards is new, and each one is added as a
   * freshly built `HeroView`.
   */
  private void syncUnits(Hashtable hashtable) {
    Enumeration enu = itemsByCode.elements();
    while (enu.hasMoreElements()) {
      HeroView srcU = (HeroView) (enu.nextElement());
      HeroView targetU = (HeroView) (hashtable.get(new Integer(srcU.id)));

      if (targetU != null) {
        hashtable.remove(new Integer(srcU.id));

        srcU.sprite.dir = targetU.sprite.dir;
        srcU.name = targetU.name;
        srcU.sprite.copyPosition(targetU.sprite);
        srcU.column = targetU.column;
        srcU.row = targetU.row;
        srcU.sprite.state = targetU.sprite.state;
        srcU.setAttrs(0, targetU.column, 1, targetU.row);
        srcU.getData().flag = targetU.getData().flag;

        // A rise in attribute 0 (for example 10 to 11) plays the level-up effect and stores the
        // new value. A drop or no change copies nothing here.
        if ((targetU.getData().getAttribute(0)
            - srcU.getData().getAttribute(0)) > 0) {
          srcU.sprite.setCurrentEffect(HeroView.LEVEL_UP_EFFECT);
          srcU.getData().attributes[0] = targetU.getData().getAttribute(0);
        }

        // For the player's own unit, the top sprite comes from the owner field, with -1 mapped to
        // 0. `game.player` is also pointed at the synchronized sprite so both share one sprite.
        if (srcU.id == game.player.id) {
          srcU.sprite.setTopSprite(srcU.getData().owner == -1 ? 0 : srcU.getData().owner);
          game.player.sprite = srcU.sprite;
        }

        // Server-driven movement: a unit from another group moves when its server copy is a
        // leader. A unit in the player's group moves only when the server copy leads and the
        // player does not. The player's own leader position is never overwritten here.
        if ((srcU.mover.getCode() != game.player.mover.getCode())
            && targetU.isLeader()) {
          view.moveSpriteTo(srcU.sprite, targetU.sprite.anchorX,
              targetU.sprite.anchorY);
        } else if ((targetU.mover.getCode() == game.player.mover
            .getCode())
            && targetU.isLeader()
            && !game.player.isLeader()) {
          view.moveSpriteTo(srcU.sprite, targetU.sprite.anchorX,
              targetU.sprite.anchorY);
        }
      } else {
        removeItem(srcU);
      }
    }

    enu = hashtable.elements();
    while (enu.hasMoreElements()) {
      HeroView newU = (HeroView) (enu.nextElement());
      // A new unit starts at its group's position before being rebuilt.
      newU.sprite.setLocation(
          newU.mover.getPosition()[0],
          newU.mover.getPosition()[1], 0);
      // The added unit is a new `HeroView` built around the received data, with its flag and
      // location copied over.
      HeroView rebuilt = new HeroView(newU.getData(), 0);
      rebuilt.getData().flag = newU.getData().flag;
      rebuilt.sprite.setLocation(newU.sprite.anchorX, newU.sprite.anchorY, 0);
      addItem(rebuilt);
    }
  }

  /**
   * Second pass after `syncUnits`. By then every local unit has a matching id in this table,
   * because `syncUnits` removed units the table lacks and added the table's new ones. For each
   * local unit it copies the received data and rebuilds its group's member list from local units
   * with the same ids. Ids that are not present locally are skipped.
   */
  private void syncStates(Hashtable hashtable) {
    Enumeration enu = itemsByCode.elements();
    while (enu.hasMoreElements()) {
      HeroView srcU = (HeroView) (enu.nextElement());
      HeroView newU = (HeroView) (hashtable.get(new Integer(srcU.id)));
      srcU.getData().copyFrom(
          newU.getData());
      UnitGroup srcg = srcU.mover;
      UnitGroup newg = newU.mover;
      srcg.dirty = newg.dirty;
      srcg.units.removeAllElements();
      int c = newg.units.size();
      for (int i = 0; i < c; i++) {
        HeroView srcuu = (HeroView) itemsByCode.get(new Integer(
            newg.get(i).id));
        if (srcuu != null) srcg.addUnit(srcuu);
      }
    }
  }

  /**
   * Builds the periodic requests for the connection, or returns null. It returns null while a
   * "sysQuit" screen exists, when throttled, or when the current state is not 0, 3, 4 or 5. With
   * `updateOwn` set, the throttle is skipped.
   */
  public final Message[] buildCommands(boolean updateOwn)
      throws IOException {
    if (ScreenManager.findScreen("sysQuit") != null) return null;

    long curTime = System.currentTimeMillis();
    // Throttle: 4 s in state 5 while the shop partner's sprite state byte 1 is 0, otherwise 8 s.
    // Example: a last request at 10 000 ms and a call at 13 000 ms gives null under the 8 s rule.
    if (updateOwn) {
    } else if (state == 5 && ShopScreen.player != null
        && ShopScreen.player.sprite.getState((byte) 1) == 0) {
      if ((curTime - lastRequestTime) < 4000L) return null;
    } else if ((curTime - lastRequestTime) < 8000L) return null;

    // Only reached when a result will be built, so a throttled call does not push the window
    // forward.
    lastRequestTime = curTime;

    Vector messages = new Vector();

    // Request 0/0 is sent in states 3 to 5, or in state 0 only when `updateOwn` is set; its reply
    // goes to the current screen.
    switch (state) {
      case 0:
      case 3:
      case 4:
      case 5:
        if (state != 0 || updateOwn) {
          Command2 request = new Command2(
              (byte) 0, (byte) 0,
              game.player.id, 0,
              new DataBuffer());
          request.ready = false;
          request.priority = 3;
          request.listener = game.screens[game.currentScreen];
          messages.addElement(request);
        }
        break;
    }
    // The position request is sent in every listed state. A leader sends its coordinates as 3/0,
    // and a follower sends only its map name as 3/2; both replies come back to `onMessage` here.
    switch (state) {
      case 0:
      case 3:
      case 4:
      case 5:
        DataBuffer posInfo = new DataBuffer();
        if (game.player.isLeader()) {
          posInfo.output.writeInt(game.player.sprite.anchorX);
          posInfo.output.writeInt(game.player.sprite.anchorY);
          Command2 request = new Command2(
              (byte) 3, (byte) 0,
              game.player.id, 0,
              posInfo);
          request.ready = false;
          request.priority = 3;
          request.listener = this;
          messages.addElement(request);
        } else {
          posInfo.output.writeUTF(game.player.mapName);
          Command2 request = new Command2(
              (byte) 3, (byte) 2,
              game.player.id, 0,
              posInfo);
          request.ready = false;
          request.priority = 3;
          request.listener = this;
          messages.addElement(request);
        }
        break;
    }
    // Request 12/0 follows the same state rule as 0/0, so a full batch is sent in the order 0, 3,
    // 12.
    switch (state) {
      case 0:
      case 3:
      case 4:
      case 5:
        if (state != 0 || updateOwn) {
          Command2 request = new Command2(
              (byte) 12, (byte) 0,
              game.player.id, 0,
              new DataBuffer());
          request.ready = false;
          request.priority = 3;
          request.listener = game.screens[game.currentScreen];
          messages.addElement(request);
        }
        break;
    }

    if (messages.isEmpty()) return null;
    Message[] msgs = new Message[messages.size()];
    messages.copyInto(msgs);

    return msgs;
  }

  /**
   * Starts a timed message: `time` plus 2 seconds sets its lifetime, and `duration` selects the
   * fireworks animation.
   */
  private void startMessage(int duration, int time, String msg) {
    timerEnd = (((time + 2)) * 1000);
    timerStart = System.currentTimeMillis();
    // split the text into lines of MainMIDlet.lineChars characters
    int num = msg.length() / MainMIDlet.lineChars
        + 1;
    // Example with `lineChars` 10: a 25-character text gives 3 lines, [0,10), [10,20) and [20,25).
    // A 20-character text also gives 3 lines, with the last one empty.
    messageLines = new String[num];

    int i;
    for (i = 0; i < num - 1; i++) {
      messageLines[i] = msg.substring(i * MainMIDlet.lineChars,
          (i + 1) * MainMIDlet.lineChars);
    }
    messageLines[num - 1] = msg
        .substring((num - 1) * MainMIDlet.lineChars);
    messageEffect = ResManager.getFireworks(duration);
  }

  /**
   * Draws the falling pieces first, then, while the timed message lasts, its fireworks and lines
   * on top.
   */
  private void drawMessages(Graphics g) {
    for (int i = 0; i < effects.size(); i++) {
      RiskScene actorMgr = this;
      actorMgr.currentEffect = (Animation) effects.elementAt(i);
      if (actorMgr.currentEffect != null)
        actorMgr.currentEffect.draw(g, actorMgr.currentEffect.x,
            actorMgr.currentEffect.y);
    }
    if (timerEnd > 0L) {
      if (messageEffect != null) messageEffect.draw(g, 120,
          160 - messageOffset);
      if (messageLines != null) {
        for (int i = 0; i < messageLines.length; i++) {
          // Lines are centered on x 120 (anchor 17, HCENTER|TOP). The first line sits one line
          // height above 160 minus the offset, and each later line one line height lower.
          MainMIDlet.drawText(g, messageLines[i], 120, 160
              + MainMIDlet.lineHeight * (i - 1) - messageOffset,
              17, 0x00ff0000, 0x0000ffff);
        }
      }
    }
  }

  /**
   * Adds one falling piece copied from the template and returns it, or returns null with no
   * template. Before copying, it ends the burst by setting `effectStart` to -1 once the time since
   * the burst began reaches `timerEnd`. That stops `update` from calling it again, but this call
   * still adds its piece.
   */
  private Animation spawnEffect(boolean vertical) {
    long now = System.currentTimeMillis();
    if (timerEnd <= now - effectStart) {
      effectStart = -1L;
    }
    if (effectSprite == null) return null;
    Animation anim = effectSprite.copy();

    // Only one coordinate is randomized, either y in 5..164 or x in 5..124; the other is whatever
    // the template copy holds.
    if (vertical) {
      anim.y = 5 + MainMIDlet.random(160);
    } else
      anim.x = 5 + MainMIDlet.random(120);
    anim.speed = MainMIDlet.random(3) + 1;
    effects.addElement(anim);
    return anim;
  }

  /**
   * Releases the cached sprite images before the base scene, then the shop and guild singletons,
   * which outlive this scene.
   */
  public final void release() {
    AnimatedSprite.clearCache();
    super.release();
    ShopScreen.getInstance().release();
    GuildScreen.getInstance().release();
  }

  /**
   * Draws a 4x4 square in `color` starting one pixel up and left of (x, y), then a 2x2 square in
   * `color2` at (x, y).
   */
  private static void drawDot(Graphics g, int x, int y, int color, int color2) {
    g.setColor(color);
    g.fillRect(x - 1, y - 1, 4, 4);
    g.setColor(color2);
    g.fillRect(x, y, 2, 2);
  }

  /**
   * Example: 3 stores 6.
   */
  public static void setScale(int newScale) {
    scale = newScale * 2;
  }

  /**
   * True only for the three exact names compared here; any other name, including a different case,
   * is false.
   */
  public static boolean isSpecialMap(String mapName) {
    if ((mapName.equals("3_100")) || (mapName.equals("!3_101"))
        || (mapName.equals("3_300"))) {
      return true;
    } else return false;
  }

  /**
   * Only a group leader sends a challenge. It refreshes the group, then sends 26/3 with the screen
   * mode, the name count and each name. `waitingBattle` is set only after a successful send, so a
   * failed write leaves it unchanged and is just logged.
   */
  public final void challengeWith(String[] names) {
    if (game.player.isLeader()) {
      try {
        game.player.mover.updateAll();
        DataBuffer pk = new DataBuffer();
        DataOutputStream output = pk.output;
        output.writeInt(((GameFrameCanvas) game).fullScreenMode);
        output.writeInt(names.length);
        for (String s1 : names) {
          output.writeUTF(s1);
        }
        Command2 request = new Command2(
            (byte) 26, (byte) 3,
            game.player.id, 0, pk);
        request.listener = this;
        ((GameFrameCanvas) game).wapConnection.send(request);
        waitingBattle = true;
      } catch (IOException e) {
        MainMIDlet.logError("SceneRisk.battleWith", e, 12);
      }
    }
  }

  /**
   * Marks the card with state 1 and queues it for `flushMessages`.
   */
  public final void addMessage(InfoCard card) {
    card.state = 1;
    pendingAlerts.addElement(card);
    // keep the queue short by dropping the oldest alert
    if (pendingAlerts.size() >= 5) {
      // After adding a fifth card the oldest is dropped, so at most four wait at once; for
      // example, the cards A to E leave B to E.
      pendingAlerts.removeElementAt(0);
    }
  }

  /**
   * Switches to layer 4 and then fires each NPC script's "onTime" event once.
   */
  public final void onResume() {
    switchScene(4);
    Enumeration value = unitsById.elements();
    while ((value != null) && (value.hasMoreElements())) {
      Npc npc = (Npc) value.nextElement();
      if (npc != null) {
        ScriptQueue ns = npc.talkHandler;
        if (ns != null)
          ns.dispatch("onTime", null, true);
      }
    }
  }

  public final void init() {
    switchScene(0);
  }

  /**
   * Requires the current layer slot to be filled; an empty slot throws here.
   */
  public final void resume() {
    layers[state].resume();
  }

  /**
   * The current layer is released before any switch, including to 3 and 5. Only 0 and 4 change
   * `state` and build a new layer, which is then initialized and resumed. Choice 3 shows the
   * "Menu" screen, choice 5 starts the shop, and any other value does nothing more.
   */
  public final void switchScene(int index) {
    try {
      if (layers[state] != null) {
        layers[state].release();
      }
      switch (index) {
        case 0:
          state = index;
          layers[index] = new MapEntryScene(this);
          layers[state].init();
          layers[state].resume();
          break;
        case 3:
          ScreenManager.showScreen("Menu");
          break;
        case 4:
          state = index;
          layers[index] = new PlayerMenu(this);
          layers[state].init();
          layers[state].resume();
          break;
        case 5:
          ShopScreen.getInstance().init();
          return;
        default:
          return;
      }
    } catch (Exception e) {
      // Failures are logged with both the old state and the requested index rather than passed on.
      MainMIDlet.logError("SceneRisk.process_set:screen_index=" + state
          + "index=" + index, e, 12);
    }
  }

  /**
   * While a script runs, it draws only the map, the labels, the overlay and the effect, and
   * returns early. Otherwise it refreshes the game screen; in chat mode 2 only the logo is drawn.
   */
  public final void render(Graphics g) {
    if (!ScriptQueue.isIdle()) {
      if (view != null) view.paint(g);
      long now = System.currentTimeMillis();
      drawUnits(g);

      if (overlay != null) overlay.paint(g);
      paintEffect(g);
      return;
    }

    try {
      game.refreshScreen();
      if (game.chatMode == 2) {
        game.drawLogo(g);
        return;
      }

      // A failing layer draw is swallowed, so the choice menu, messages and logo are still drawn
      // over it.
      try {
        if (layers[state] != null) layers[state].render(g);
      } catch (Exception ex) {
        String msg = "SceneRisk_draw" + state;
      }

      if (HeroView.getChoiceMenu(game.player) != null) HeroView.getChoiceMenu(game.player).paint(g);
      drawMessages(g);
      game.drawLogo(g);
    } catch (Exception ex) {
    }
  }

  // Draws the visible NPCs, then the players, as PlayerMenu does under its overlays.
  private void drawUnits(Graphics g) {
    Enumeration npcs = unitsById.elements();
    while (npcs.hasMoreElements()) {
      Npc npc = (Npc) npcs.nextElement();
      if (view != null && view.isVisible(npc.sprite)) npc.drawLabel(g);
    }
    Enumeration players = itemsByCode.elements();
    while (players.hasMoreElements()) {
      ((HeroView) players.nextElement()).drawLabel(g);
    }
  }

  /**
   * Dispatches an incoming packet by its subtype and then by its category. Cases that read from
   * `input` depend on the exact field order of the payload. A case may leave an alert card in
   * `card`, which is shown at the end. Any throwable, including checked ones, is passed on
   * unchecked through `rethrow`.
   */
  public final void onMessage(Message messages) {
    try {
      Command2 packet = (Command2) messages;
      byte cmd = packet.subtype;
      byte user = packet.category;
      DataInputStream input = packet.payload.input;
      InfoCard card = null;
      switch (cmd) {
        case 1:
          switch (user) {
            case -102:
            case 102:
              packet.listener = game;
              game.handleServerPacket(packet);
              break;
            case 35:
              ResManager.restoreRecords(input);
              break;
            default:
              break;
          }
          break;
        case 3:
          switch (user) {
            case -1:
              // Stores a new map position; when the player leads a group with more than one
              // member, every member's sprite is moved to that spot.
              game.player.mapName = input.readUTF();
              game.player.mapX = input.readInt();
              game.player.mapY = input.readInt();
              if (game.player.isLeader() && game.player.mover.units.size() > 1) {
                int n = game.player.mover.units.size();
                while (--n >= 0) {
                  Npc u = (Npc) game.player.mover.units.elementAt(n);
                  u.sprite.setLocation(game.player.mapX, game.player.mapY, 0);
                }
              }
              break;
            case 0:
            case 2: {
              // Payload: a group count; for each group a member count, then per member its role
              // data, attribute 0, column and row, then the group's x and y and a dirty flag (1
              // means true).
              DataInputStream dis = packet.payload.input;
              Hashtable hn = new Hashtable();
              Hashtable hnCopy = new Hashtable();

              int groupCount = dis.readInt();
              for (int l = 0; l < groupCount; l++) {
                UnitGroup alliance = new UnitGroup();

                int memberCount = dis.readInt();
                for (int i = 0; i < memberCount; i++) {
                  Role role = new Role();
                  role.readData(dis, (byte) 0);
                  role.attributes[0] = dis.readInt();
                  HeroView partner = new HeroView(role, 0);
                  partner.column = dis.readInt();
                  partner.row = dis.readInt();

                  alliance.addUnit(partner);
                  partner.mover = alliance;
                  // The same units go into two tables because `syncUnits` removes entries as it
                  // matches them, while `syncStates` still needs all of them.
                  hn.put(new Integer(partner.id), partner);
                  hnCopy.put(new Integer(partner.id), partner);
                }
                int px = dis.readInt();
                int py = dis.readInt();
                for (int i = 0; i < memberCount; i++) { // the group's place: the members stand with the leader
                  alliance.get(i).sprite.setLocation(px, py, 0);
                }
                alliance.dirty = dis.readInt() == 1;
              }
              // This order is required: `syncStates` relies on `syncUnits` having already removed
              // and added units.
              syncUnits(hn);
              syncStates(hnCopy);

              // Marks every sprite in the player's group dirty after the sync.
              int size = game.player.mover.units.size();
              for (int i = 0; i < size; i++) {
                ((HeroView) game.player.mover.units.elementAt(i)).sprite.dirty = true;
              }
              break;
            }
            case 5: {
              // Payload: a block count; per block an image count, then either the images with
              // frame tables and a final int, or nothing when the count is 0 (the shared animation
              // is used). An instance count and that many `BattleUnit` records follow.
              actorsById = new Hashtable();
              int cl = input.readInt();
              while (--cl >= 0) {
                CharSprite anim;
                int instanceNum = input.readInt();
                Image[] subImages = new Image[instanceNum];
                if (instanceNum != 0) {
                  for (int j = 0; j < subImages.length; j++) {
                    byte[] buf = new byte[input.readInt()];
                    input.readFully(buf);
                    subImages[j] = Image.createImage(buf, 0,
                        buf.length);
                  }
                  short[][][] frames = Npc.readShort3(input);
                  anim = new CharSprite("",
                      Npc.readShort2(input),
                      frames,
                      subImages, input.readInt());
                } else {
                  anim = BattleUnit.getSharedAnim("");
                }
                anim.setAnchor((byte) 1);
                instanceNum = input.readInt();
                for (int j = 0; j < instanceNum; j++) {
                  Npc bu = new BattleUnit(anim, input);
                  actorsById.put(new Integer(bu.id), bu);
                  // The animation takes the name of the first instance read in its block.
                  if (j == 0) {
                    anim.name = bu.name;
                  }
                }
              }
              break;
            }
            case 7: {
              int count;
              // Payload per NPC: a name, a visible flag, a talk mode and entry count, then per
              // entry an offset, text, icon, width and alternate text.
              if ((count = input.readInt()) > 0) {
                for (int c = 0; c < count; c++) {
                  String title = input.readUTF();
                  Npc npc = (Npc) this.unitsById.get(title);
                  // An unknown name still reads all its fields, so the stream stays aligned for
                  // the next NPC.
                  if (npc == null) {
                    input.readInt();
                    input.readInt();
                    int len = input.readInt();
                    for (int i = 0; i < len; i++) {
                      input.readInt();
                      input.readUTF();
                      input.readInt();
                      input.readInt();
                      input.readUTF();
                    }
                  } else {
                    npc.visible = (input.readInt() == 1);
                    npc.talkMode = input.readInt();
                    int len = input.readInt();
                    // Icon choice: -1 stays when there are no entries; otherwise the first offset
                    // is used, any offset 4 takes over, and a later positive offset replaces an
                    // earlier 0. Example: offsets 0, 2, 4, 1 go -1→0→2→4, and 4 is kept to the
                    // end.
                    int id = -1;
                    if (len > 0) {
                      npc.texts = new String[len];
                      npc.offsets = new int[len];
                      npc.widths = new int[len];
                      npc.altTexts = new String[len];
                      npc.icons = new int[len];
                      for (int i = 0; i < len; i++) {
                        npc.offsets[i] = input.readInt();
                        // a talk entry (4) wins over any other state
                        if (id != 4) {
                          if (npc.offsets[i] == 4)
                            id = npc.offsets[i];
                          else if (id <= 0) id = npc.offsets[i];
                        }
                        npc.texts[i] = input.readUTF();
                        npc.icons[i] = input.readInt();
                        npc.widths[i] = input.readInt();
                        npc.altTexts[i] = input.readUTF();
                      }
                    } else {
                      // With no entries only texts and offsets are cleared; the other arrays keep
                      // their old contents.
                      npc.texts = null;
                      npc.offsets = null;
                    }
                    npc.setIconIndex(id);
                  }
                }
              }
              break;
            }
            case 9: {
              int count = input.readInt();
              if (count != 0) {
                Image[] source = new Image[count];
                for (int i = 0; i < count; i++) {
                  int len = input.readInt();
                  // A length of 0 or -1 leaves that image slot null.
                  if ((len != 0) && (len != -1)) {
                    byte[] buf = new byte[len];
                    input.readFully(buf);
                    source[i] = Image.createImage(buf, 0,
                        buf.length);
                  }
                }
                view.setObjectImages(source);
              }
              // Set even when the count is 0, which marks the load begun by `loadScene` as
              // complete.
              isReady = true;
              break;
            }
            default:
              break;
          }
          break;
        case 10:
          switch (user) {
            case -11:
              ShopScreen.getInstance().onMessage(messages);
              break;
            case -8:
              ShopScreen.getInstance().onMessage(messages);
              break;
            case -7:
              ScreenManager.removeScreenNamed("tPlayer");
              break;
            case -6:
            case 6: {
              // A new trade pair first closes an open shop. The shop then opens with whichever id
              // is not the player; when both ids are the player, nothing opens.
              if (state == 5) {
                switchScene(4);
              }
              int id1 = input.readInt();
              int id2 = input.readInt();
              if (id1 == game.player.id) {
                if (id2 != game.player.id) {
                  ShopScreen.player = findState(id2);
                  switchScene(5);
                }
                break;
              }
              if (id2 == game.player.id && id1 != game.player.id) {
                ShopScreen.player = findState(id1);
                switchScene(5);
              }
              break;
            }
            case -5: {
              // Setting [0][0] equal to 1 drops trade requests with no alert; 13 uses the same
              // check for team invites.
              if (GameFrameCanvas.settingValues[0][0] == 1) return;
              Npc npc = findState(input.readInt());
              // No alert is made while the shop (state 5) is open.
              if (npc != null && state != 5) {
                card = new InfoCard(npc.name + "\u8981\u4e0e\u60a8\u4ea4\u6613");
                card.setPosition(4,
                    ScreenManager.buildSendPt(true, 10, 6,
                        new Object[] {
                            new Integer(game.player.id),
                            new Integer(npc.id) }));
                card.setSize(25, "!back");
              }
              break;
            }
            case 10:
              ShopScreen.getInstance().onMessage(messages);
              break;
            default:
              break;
          }
          break;
        case 12:
          switch (user) {
            case -9:
              layers[state].onMessage(messages);
              break;
            case 9: {
              // Echoes a sent private chat line into the chat log and records its target in the
              // recent list.
              Object[] args = packet.args;
              game.addChatMessage(0, 2, "\u60a8\u5bf9" + args[0].toString(),
                  args[1].toString());
              MainCanvas.addRecent(MainCanvas.recentTargets, args[0].toString());
              break;
            }
            default:
              break;
          }
          break;
        case 13:
          if (GameFrameCanvas.settingValues[0][0] == 1) return;
          switch (user) {
            case 2: {
              // The accept reply made here carries the player's id and the inviter's group code;
              // an unknown inviter produces no alert.
              Npc unit = findState(input.readInt());
              if (unit == null) {
                break;
              }
              card = new InfoCard(unit.name + "\u9080\u8bf7\u60a8\u52a0\u5165\u961f\u4f0d");
              card.setPosition(1, ScreenManager.buildSendPt(
                  false, 13, 5, new Object[] {
                      new Integer(game.player.id),
                      new Integer(unit.mover.getCode()) }));
              card.setSize(24, "!back");
              break;
            }
            case 4: {
              Npc npc = findState(input.readInt());
              if (npc != null) {
                card = new InfoCard(npc.name + "\u8981\u52a0\u5165\u60a8\u7684\u961f\u4f0d");
                card.setPosition(1,
                    ScreenManager.buildSendPt(false, 13, 5,
                        new Object[] {
                            new Integer(npc.id),
                            new Integer(game.player.id) }));
                card.setSize(24, "!back");
              }
              break;
            }
            default:
              break;
          }
          break;
        case 19:
          switch (user) {
            case 10:
              // 0 sets peaceful; any other value clears it.
              peaceful = (input.readInt() == 0);
              break;
            default:
              break;
          }
          break;
        case 21:
          switch (user) {
            case -19: {
              String userName = input.readUTF();
              String userMasterName = input.readUTF();
              card = new InfoCard(userName
                  + "\u5e2e\u6d3e\u5411\u4f60\u4eec\u5e2e\u53d1\u8d77\u6311\u6218");
              // The accept and refuse replies both carry the name read second.
              card.setPosition(4, ScreenManager.buildSendPt(true, 21, 20,
                  new Object[] { userMasterName }));
              card.setSize(25, ScreenManager.buildSendPt(true, 21, 21,
                  new Object[] { userMasterName }));
              break;
            }
            case -5: {
              String inviterName = input.readUTF();
              String guildName = input.readUTF();
              card = new InfoCard(inviterName
                  + "\u9080\u8bf7\u60a8\u52a0\u5165" + guildName + "\u5e2e\u6d3e");
              card.setPosition(4, ScreenManager.buildSendPt(true, 21, 6,
                  new Object[] { game.player.name, guildName }));
              card.setSize(25, "!back");
              break;
            }
            case 11:
            case 14: {
              // Payload: an entry count; each entry holds a type, an index and an amount. Type 4
              // (money) and types 6 and 7 are named through the category table; all others are
              // named by looking the item up in the bag.
              int count = input.readInt();
              StringBuffer del = new StringBuffer();
              if (user == 11) {
                del.append("\u5347\u7ea7\u6210\u529f!\u6263\u9664:");
              } else if (user == 14) {
                del.append("\u66f4\u6362\u6210\u529f!\u6263\u9664:");
              }
              for (int i = 0; i < count; i++) {
                int type = input.readInt();
                int index = input.readInt();
                int amount = input.readInt();
                // type 4 is money; types 6 and 7 are not inventory items
                if (type == 4) {
                  game.player.state.bag.addMoney(-amount);
                } else if (type != 6 && type != 7) {
                  game.player.state.bag.addItem(
                      game.player.state.bag.findById(index, type, 0).getItem(), -amount,
                      game.player.state.bag.findById(index, type, 0).enabled, 0);
                }

                // Entries with an amount of 0 are left out of the summary text but still applied
                // above.
                if (amount != 0) {
                  if (type != 4 && type != 6 && type != 7) {
                    del.append(game.player.state.bag
                        .findById(index, type, 0)
                        .getItem().name)
                        .append(amount)
                        .append("\u4e2a,").append("\n");
                  } else {
                    del.append(GameDataTables.itemCategoryNames[type])
                        .append(amount).append(",")
                        .append("\n");
                  }
                }
              }
              game.showMessage(del.toString());
              break;
            }
            case 6: // the reply to the guild invitation card (its sendPt names no listener): PlayerMenu reads it
              layers[4].onMessage(packet);
              break;
            case 12:
              // Only stores the new position; it does not move any sprite.
              game.player.mapName = input.readUTF();
              game.player.mapX = input.readInt();
              game.player.mapY = input.readInt();
              break;
            case 13: {
              int len = 0;
              boolean loaded = false;
              // Payload per entry: a tile id, an image length and bytes, then a name. A positive
              // length supplies a new image; a non-empty name rebinds the first map mover whose
              // first frame piece maps to that tile to a new NPC with that name.
              int count2 = input.readInt();
              Image[] objAnims = new Image[count2];
              int[] objectIndices = new int[count2];

              for (int i = 0; i < count2; i++) {
                int tileId = input.readInt();
                if ((len = input.readInt()) > 0) {
                  byte[] data = new byte[len];
                  input.readFully(data, 0, data.length);
                  objAnims[i] = Image.createImage(data, 0, len);
                  objectIndices[i] = tileId;
                  loaded = true;
                }
                String name = input.readUTF();
                if (!name.equals("")) {
                  int n2 = view.movers.size();
                  for (int j = 0; j < n2; j++) {
                    CharSprite anim = (CharSprite) view.movers.elementAt(j);
                    // A rebound mover is removed from the map and the NPC table, renamed, wrapped
                    // in a new `Npc`, and added again; only the first match per entry is changed.
                    if (view.tiles.tileIndex[anim.frameData[0][0][0]][0] == tileId) {
                      unitsById.remove(anim.name);
                      view.removeMover(anim);
                      view.removeSprite((Sprite) anim);
                      anim.name = name;
                      Npc newuu = new Npc(anim.name);
                      newuu.setSprite(anim);
                      addUnit(newuu);
                      view.addSprite((Sprite) newuu.sprite);
                      break;
                    }
                  }
                }
              }
              if (loaded) {
                for (int n = 0; n < count2; n++) {
                  // A received image replaces a tile image only where that slot already holds one.
                  if (objAnims[n] != null && view.tiles.tileImages[objectIndices[n]] != null)
                    view.tiles.tileImages[objectIndices[n]] = objAnims[n];
                }
                // The first mover and the first `AnimatedSprite` on the map are pointed at the
                // updated tile arrays; the tile layer is then marked dirty and redrawn.
                CharSprite oAnim = (CharSprite) view.movers.elementAt(0);
                if (oAnim != null) {
                  oAnim.images = view.tiles.tileImages;
                  oAnim.pieces = view.tiles.tileIndex;
                }
                int s_c_j = view.sprites.size();
                for (int j = 0; j < s_c_j; j++) {
                  if ((view.sprites.elementAt(j) instanceof AnimatedSprite)) {
                    ((AnimatedSprite) view.sprites.elementAt(j)).images = view.tiles.tileImages;
                    ((AnimatedSprite) view.sprites.elementAt(j)).parts = view.tiles.tileIndex;
                    break;
                  }
                }
                view.tiles.dirty = true;
                view.tiles.refresh();
              }
              break;
            }
            default:
              break;
          }
          break;
        case 23:
          switch (user) {
            case -6:
            case 6:
              game.showMessage("\u79bb\u5a5a\u5931\u8d25");
              break;
            case -5:
              game.showMessage("\u7f18\u5c3d\u4eca\u751f");
              break;
            case -4: {
              String partnerName = input.readUTF();
              card = new InfoCard(partnerName
                  + "\u8981\u4e0e\u60a8\u79bb\u5a5a!\u60a8\u540c\u610f\u5417\uff1f");
              card.setPosition(4, ScreenManager.buildSendPt(true, 23, 5, null));
              card.setSize(25, ScreenManager.buildSendPt(true, 23, 6, null));
              break;
            }
            case -3:
              game.showMessage("\u65b0\u5a18\u62d2\u7edd\u4e86\u60a8\u7684\u6c42\u5a5a.\u4e0d\u8981\u4e27\u6c14,\u66f4\u52a0\u52aa\u529b,\u5979\u6709\u4e00\u5929\u4f1a\u611f\u52a8\u7684!");
              break;
            case -2: {
              // Adds the received equipment, removes one of the item named first, and removes the
              // count given after the second name.
              Equipment eq = new Equipment(input);
              game.player.state.bag.addItem(eq, 1, true, 0);
              game.player.state.bag.addItem(
                  game.player.state.bag.findByName(input.readUTF(), 1, 0).getItem(), -1,
                  false, 0);
              game.player.state.bag.addItem(
                  game.player.state.bag.findByName(input.readUTF(), 1, 0).getItem(), -input
                      .readInt(), false, 0);
              game.showMessage("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
              break;
            }
            case -1: {
              String name1 = input.readUTF();
              String name2 = input.readUTF();
              String name3 = input.readUTF();
              // The accept reply carries both names and the type as a string; the refuse reply
              // carries nothing.
              int type = input.readInt();
              card = new InfoCard("" + name1 + "\u4ee5"
                  + name2 + "\u548c" + name3 + type
                  + "\u6735,\u5411\u60a8\u6c42\u5a5a,\u60a8\u7b54\u5e94\u5417?");
              card.setPosition(4, ScreenManager.buildSendPt(true, 23, 2,
                  new Object[] {
                      name2,
                      name3,
                      type + "" }));
              card.setSize(25, ScreenManager.buildSendPt(true, 23, 3, null));
              break;
            }
            case 2: {
              Equipment eq = new Equipment(input);
              game.player.state.bag.addItem(eq, 1, true, 0);
              game.showMessage("\u606d\u559c\u60a8\u4e8c\u4f4d\u7ed3\u4e3a\u592b\u59bb!");
              break;
            }
            case 4: {
              // A value of 1 asks with a confirm card; any other value only shows a message.
              boolean forced = (input.readInt() == 1);
              if (forced) {
                card = new InfoCard("\u60a8\u662f\u8981\u5f3a\u5236\u79bb\u5a5a\u5417?\u8fd9\u9700\u8981\u82b1\u8d395000\u4e2a\u91d1\u5e01!");
                card.setPosition(4, ScreenManager.buildSendPt(true, 23, 5, null));
                card.setSize(25, "!back");
                break;
              }
              game.showMessage("\u8bf7\u7b49\u5f85\u53e6\u4e00\u65b9\u540c\u610f\u79bb\u5a5a!");
              break;
            }
            case 5: {
              // A cost of 0 takes no money.
              int cost = input.readInt();
              if (cost == 0) {
                game.showMessage("\u7f18\u5c3d\u4eca\u751f");
                break;
              }
              game.player.getData().bag.addMoney(-cost);
              game.showMessage("\u7f18\u4efd\u81f3\u6b64,\u5e0c\u671b\u4f60\u5728\u672a\u6765\u7684\u4eba\u751f\u65c5\u9014\u4e0a\u627e\u5230\u5408\u9002\u7684\u53e6\u4e00\u534a\u3002");
              break;
            }
            default:
              break;
          }
          break;
        case 24:
          switch (user) {
            case -4: {
              int count1 = input.readInt();
              int count2 = input.readInt();
              String data3 = input.readUTF();
              int duration = input.readInt();
              // The first int selects the fireworks and the second sets the seconds shown (plus
              // 2).
              startMessage(count1, count2, data3);
              try {
                // The falling-effect template is chosen by `duration`; a load failure is swallowed
                // and leaves the template null, so no pieces spawn.
                effectStart = System.currentTimeMillis();
                effectSprite = new Animation("", "star" + duration + ".fwk");
              } catch (Exception ex) {
              }
              break;
            }
            case 1: {
              game.showMessage("\u5151\u6362\u6210\u529f!");
              StringBuffer buffer = new StringBuffer();
              // Builds one summary line for money, each equipment, each prop and each skill, then
              // merges the whole reward into the player's bag.
              ItemInventory reward = new ItemInventory(input);
              if (reward.money > 0) {
                buffer.append("\u91d1\u94b1" + reward.money + "\n");
              }
              for (int i = 0; i < reward.equipments.size(); i++) {
                buffer.append("\u88c5\u5907:  ").append(RichTextView.openTags[3])
                    .append(GameDataTables.colorValues[((Equipment) ((SlotState) reward.equipments
                        .elementAt(i)).getItem()).getStat(3)])
                    .append(((SlotState) reward.equipments.elementAt(i)).getItem().name)
                    .append(RichTextView.closeTags[3] + "\n");
              }
              for (int i = 0; i < reward.props.size(); i++) {
                SlotState stack = (SlotState) reward.props.elementAt(i);
                // Props whose card height is 3 are listed under a separate label from other props.
                if (((Card) stack.getItem()).height == 3) {
                  buffer.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X"
                      + stack.index + "\n");
                } else {
                  buffer.append("\u9053\u5177:" + stack.getItem().name + "X" + stack.index
                      + "\n");
                }
              }
              for (int i = 0; i < reward.skills.size(); i++) {
                buffer.append("\u6280\u80fd:"
                    + ((SlotState) reward.skills.elementAt(i)).getItem().name + "\n");
              }
              ItemInventory.addAll(game.player.getData().bag, reward);
              game.addChatMessage(1, 6, null, buffer.toString());
              break;
            }
            case 2: {
              // Payload: a page total, an entry count, then per entry an id, a name and its
              // options. At least one entry is expected, because the panel is built from entry 0.
              pageCount = input.readInt();
              int count = input.readInt();
              pageIds = new int[count];
              pageNames = new String[count];
              pageOptions = new String[count][];
              labels = new String[count];
              for (int i = 0; i < count; i++) {
                pageIds[i] = input.readInt();
                pageNames[i] = input.readUTF();
                int optionCount = input.readInt();
                pageOptions[i] = new String[optionCount];
                for (int j = 0; j < optionCount; j++) {
                  pageOptions[i][j] = input.readUTF();
                }
              }
              pageIndex = 0;
              // The panel shows the first entry's options under a rich-text title at (120, 10).
              panel = new ScrollList(pageOptions[0]);
              panel.setScrollbar(new RichTextView(pageNames[0], MainMIDlet.font, 222,
                  ScrollList.defaultWidth));
              panel.getScrollbar().setAnchor(17);
              panel.getScrollbar().setPosition(120, 10);
              panel.getScrollbar().setColor(16774102);
              panel.setVisible(true);
              break;
            }
            case 3: {
              int right = input.readInt();
              int wrong = input.readInt();
              game.showMessage("\u60a8\u5728\u8fd9\u6b21\u8003\u8bd5\u4e2d\u7b54\u5bf9" + right
                  + "\u9053\u9898\uff0c\u7b54\u9519" + wrong + "\u9053\u9898");
              break;
            }
            default:
              break;
          }
          break;
        case 26:
          switch (user) {
            case 3: {
              // Starts the battle scene in tab 1 with this packet as its input, then clears the
              // wait flag so map changes rebuild the scene again.
              game.player.mover.updateAll();
              BattleScene p = new BattleScene();
              BattleScene.hurryMode = false;
              p.activeButton = packet;
              game.tabs[1] = p;
              game.screens[game.currentScreen].switchScene(1);
              waitingBattle = false;
              break;
            }
            case 24: {
              // Outcome 0 is a win, 1 a loss and 2 an escape; other values add nothing to the
              // text.
              int curState = input.readInt();
              StringBuffer payload = new StringBuffer("");
              switch (curState) {
                case 0: {
                  payload.append("\u6218\u6597\u80dc\u5229\n");
                  payload.append(game.player.readLevelUp(input));
                  ItemInventory reward = new ItemInventory(input);
                  if (reward.money > 0) {
                    payload.append("\u91d1\u94b1" + reward.money + "\n");
                  }
                  for (int i = 0; i < reward.equipments.size(); i++) {
                    payload.append("\u88c5\u5907:  ").append(RichTextView.openTags[3])
                        .append(GameDataTables.colorValues[((Equipment) ((SlotState) reward.equipments
                            .elementAt(i)).getItem()).getStat(3)])
                        .append(((SlotState) reward.equipments.elementAt(i)).getItem().name)
                        .append(RichTextView.closeTags[3] + "\n");
                  }
                  for (int i = 0; i < reward.props.size(); i++) {
                    SlotState stack = (SlotState) reward.props.elementAt(i);
                    if (((Card) stack.getItem()).height == 3) {
                      payload.append("\u4efb\u52a1\u7269\u54c1:" + stack.getItem().name + "X"
                          + stack.index + "\n");
                    } else {
                      payload.append("\u9053\u5177:" + stack.getItem().name + "X"
                          + stack.index + "\n");
                    }
                  }
                  for (int i = 0; i < reward.skills.size(); i++) {
                    payload.append("\u6280\u80fd:"
                        + ((SlotState) reward.skills.elementAt(i)).getItem().name + "\n");
                  }
                  ItemInventory.addAll(game.player.getData().bag, reward);
                  // The soul total is absolute: the gain shown is the new value minus the stored
                  // rank. Example: rank 40 and 45 received shows 5 and stores 45.
                  int souls = input.readInt();
                  if (souls - game.player.getData().rank > 0) {
                    payload.append("\u83b7\u5f97\u602a\u7269\u9b42\u9b44"
                        + (souls - game.player.getData().rank));
                  }
                  game.player.getData().rank = souls;
                  // Payload per task: an id and pairs of condition key and progress. Unknown tasks
                  // or keys are still read, so the stream stays aligned.
                  int questCount = input.readInt();
                  while (--questCount >= 0) {
                    int questId = input.readInt();
                    Task quest = game.player.getData().getTask(questId);
                    int targetCount = input.readInt();
                    for (int j = 0; j < targetCount; j++) {
                      String key = input.readUTF();
                      int progress = input.readInt();
                      if (quest != null && quest.findCondition(key) != null) {
                        quest.findCondition(key).progress = progress;
                      }
                    }
                  }
                  // Announces each task whose state changes to 2 on this refresh; tasks that were
                  // already in state 2 are not announced again.
                  int size = game.player.getData().items.size();
                  for (int j = 0; j < size; j++) {
                    Task quest = (Task) game.player.getData().items.elementAt(j);
                    if (quest.state != 2 && quest.refreshState() == 2) {
                      game.showMessage(RichTextView.openTags[3] + "ff0000" + quest.title
                          + RichTextView.closeTags[3]
                          + " \n\u4efb\u52a1\u76ee\u6807\u6570\u5df2\u7ecf\u8fbe\u5230\uff0c\u4efb\u52a1\u5b8c\u6210");
                    }
                  }
                  break;
                }
                case 1:
                  payload.append("\u6218\u6597\u5931\u8d25\n");
                  payload.append(game.player.readLevelUp(input));
                  break;
                case 2:
                  payload.append("\u9003\u8dd1\u6210\u529f\n");
                  // An escape reads two data blocks, types 1 and 2.
                  game.player.getData().readData(input, (byte) 1);
                  game.player.getData().readData(input, (byte) 2);
                  break;
                default:
                  break;
              }

              // Setting [0][1] equal to 1 also shows a popup; the chat log always gets the
              // outcome.
              if (GameFrameCanvas.settingValues[0][1] == 1)
                game.showMessage(payload.toString());
              game.addChatMessage(1, 4, null, payload
                  .toString());
              break;
            }
            default:
              break;
          }
          break;
        case 27:
          switch (user) {
            case 1: {
              // Payload: an NPC name and a script. An empty script is ignored; otherwise it runs
              // for the named map NPC, or for a new NPC when the name is unknown.
              String npcName = input.readUTF();
              String ods = input.readUTF();
              new StringBuffer().append("SCRIPT_CLIENT -> name=").append(npcName).append(",s=")
                  .append(ods).append("_end").toString();
              if (!ods.equals("")) {
                if (this.unitsById.get(npcName) != null) {
                  ScriptQueue newns = new ScriptQueue(
                      ods, (Npc) this.unitsById
                          .get(npcName));
                  ScriptQueue.register(newns);
                  newns.activate(true);
                } else {
                  ScriptQueue newns = new ScriptQueue(
                      ods, new Npc(npcName));
                  ScriptQueue.register(newns);
                  newns.activate(true);
                }

                // Activating the script also sets menu commands 1 and 26.
                GameFrameCanvas kc = (GameFrameCanvas) game;
                kc.setMenuCommands(new int[] { 1, 26 });
              }
              break;
            }
            default:
              break;
          }
          break;
        case 31:
          GuildScreen.getInstance().onMessage(packet);
          break;
        default:
          break;
      }
      // An alert built by any case is shown once, after the whole packet has been handled.
      if (card != null) {
        if (card != null) {
          MainCanvas.showAlert(card);
        }
      }
    } catch (Throwable undeclared) {
      // `rethrow` never returns; this `throw` only makes the statement end the method.
      throw rethrow(undeclared);
    }
  }

  public final void onMessageSent(Message message) {
    // A refused battle (26/3) is not waited for any more: map changes load again.
    if (((Command2) message).subtype == 26 && ((Command2) message).category == 3) {
      waitingBattle = false;
    }
  }

  static int getLoadedIndex() {
    return loadedIndex;
  }

  static String[] getLoadedNames() {
    return loadedNames;
  }

  /**
   * Resets the static data from `readState`.
   */
  public static void clearState() {
    loadedIndex = -1;
    loadedNames = null;
  }

  public final void setCommands(String[] cmd) {
    commands = cmd;
  }

  /**
   * Payload: an index, a count, then that many strings; a count of 0 stores null rather than an
   * empty array.
   */
  public static void readState(DataInputStream input) throws IOException {
    loadedIndex = input.readInt();
    int len = input.readInt();

    if (len == 0) {
      loadedNames = null;
      return;
    }
    loadedNames = new String[len];

    for (int i = 0; i < len; i++) {
      loadedNames[i] = input.readUTF();
    }
  }

  /**
   * Draws the minimap box in the top-right corner. It has a skewed map outline, dots for some
   * movers, portals and the selected unit, a scrolling caption and a time readout.
   */
  static void drawMinimap(RiskScene self, Graphics g) {
    int iMinimapX = 210;
    int iMinimapY = 5;
    int spanX, spanY;

    // scale the map outline to 30 pixels along its longer side
    if (self.view.width > self.view.height) {
      spanX = 30;
      // Example: a width of 100 and height of 50 give spanX 30 and spanY 15.
      spanY = 30 * self.view.height / self.view.width;
    } else {
      spanY = 30;
      spanX = 30 * self.view.width / self.view.height;
    }

    GameFrameCanvas.drawBorderedBox(g, 180, 0, 60, 40, MainCanvas.levelColors, -1);
    GameFrameCanvas.drawMaskedImage(g, 180, 0, 60, 40, "1000", ResManager.uiImages[18]);

    g.setColor(0xC1870D);

    // The four lines form a skewed rectangle: one edge runs right and down by half, the other left
    // and down by half.
    g.drawLine(iMinimapX, iMinimapY, iMinimapX + spanX, iMinimapY
        + (spanX >> 1));
    g.drawLine(iMinimapX, iMinimapY, iMinimapX - spanY, iMinimapY
        + (spanY >> 1));

    g.drawLine(iMinimapX - spanY, iMinimapY + (spanY >> 1), iMinimapX
        - spanY + spanX, iMinimapY + (spanY >> 1) + (spanX >> 1));
    g.drawLine(iMinimapX + spanX, iMinimapY + (spanX >> 1), iMinimapX
        + spanX - spanY, iMinimapY + (spanX >> 1) + (spanY >> 1));

    // Dots are drawn only for `CharSprite` movers whose visible flag is false; their NPC is looked
    // up by sprite name.
    int count = self.view.movers.size();
    for (int i = 0; i < count; i++) {
      Sprite npc = (Sprite) self.view.movers.elementAt(i);
      // Dot positions scale the previous position by spanX/width and then shift right by 4.
      // Example: prevX 320, spanX 30 and width 100 give 96, shifted to 6, so the dot is at 216.
      if (npc instanceof CharSprite && !npc.visible) {
        Npc ter = (Npc) self.unitsById.get(((CharSprite) npc).name);
        if (ter.iconIndex == 2) {
          drawDot(
              g,
              iMinimapX + (npc.prevX * spanX / self.view.width >> 4),
              iMinimapY + (npc.prevY * spanX / self.view.width >> 1 >> 3),
              16705579, 9305886);
        } else if (ter.iconIndex == 4) {
          // Icon 4 blinks: bit 2 of the tick makes it show for four ticks and hide for four.
          if ((MainMIDlet.tick >> 2 & 0x01) == 1)
            drawDot(
                g,
                iMinimapX + (npc.prevX * spanX / self.view.width >> 4),
                iMinimapY + (npc.prevY * spanX / self.view.width >> 1 >> 3),
                16581803, 16705579);
        } else
          drawDot(
              g,
              iMinimapX + (npc.prevX * spanX / self.view.width >> 4),
              iMinimapY + (npc.prevY * spanX / self.view.width >> 1 >> 3),
              7039851, 10395294);
      }
    }

    g.setColor(65407);
    count = self.view.portals.size();
    while (--count >= 0) {
      MapMarker tp = (MapMarker) self.view.portals
          .elementAt(count);
      // Only portals with a non-zero type and style 0 or 2 are marked.
      if ((tp.type != 0) && ((tp.style == 0) || (tp.style == 2)))
        drawDot(g, iMinimapX
            + (Config.toPixelX(
                tp.tileCol,
                tp.tileRow) * spanX / self.view.width >> 4),
            iMinimapY
                + (Config.toPixelY(tp.tileCol,
                    tp.tileRow) * spanX / self.view.width >> 1 >> 3),
            634868, 652518);
    }

    // the player's own dot blinks by swapping its colors
    if ((MainMIDlet.tick >> 2 & 0x01) == 1) {
      // The selected unit's dot swaps its two colors every four ticks.
      drawDot(
          g,
          iMinimapX + (self.selectedUnit.sprite.prevX * spanX / self.view.width >> 4),
          iMinimapY
              + (self.selectedUnit.sprite.prevY * spanX / self.view.width >> 1 >> 3),
          15960578, 16713736);
    } else
      drawDot(
          g,
          iMinimapX + (self.selectedUnit.sprite.prevX * spanX / self.view.width >> 4),
          iMinimapY
              + (self.selectedUnit.sprite.prevY * spanX / self.view.width >> 1 >> 3),
          16713736, 15960578);

    // The caption is the area name indexed by the scene's height, then the title and the player's
    // position.
    String info = ""
        + GameDataTables.areaNames[self.height] + ":"
        + self.title + "("
        + game.player.sprite.anchorX + "," + game.player.sprite.anchorY + ")";
    MainMIDlet.drawScrollingString(g, info,
        180, 3, 60, 2, 60,
        self.shakeOffset, 0xFFFFFF, 0xFFFFFF);

    Npc.numberFont.drawMessage(g, MainMIDlet.formatTime(MainCanvas.lastActionTimeB, 2), 215,
        36);
  }

  /**
   * Reads a full map description and installs it on the scene, then asks the server for its object
   * images. `isReady` stays false until that reply (3/9) arrives.
   */
  static void loadScene(RiskScene scene, DataInputStream input)
      throws IOException {
    scene.isReady = false;
    step = 0;
    // Stream order: a map id, the map name, the scene name, a faction, a scene type, a height, one
    // skipped int, trade and fight flags (1 is true), two skipped ints, the map data, then the
    // script pairs.
    int initArgument = input.readInt();

    String mapName = input.readUTF();
    // When the map differs from the player's, the player's map name is updated; if it is the bound
    // map, the player is placed at the bound position.
    if (!mapName.equals(game.player.mapName)) {
      game.player.mapName = mapName;
      if (mapName.equals(game.player.bindMapName)) {
        game.player.sprite
            .setLocation(game.player.bindMapX,
                game.player.bindMapY, 0);
      }
    }

    String sceneName = input.readUTF();
    scene.faction = input.readInt();
    scene.sceneType = input.readInt();
    scene.height = input.readInt();
    input.readInt();
    scene.canTrade = (input.readInt() == 1);
    scene.canFight = (input.readInt() == 1);
    input.readInt();
    input.readInt();

    Config level = new Config(input);

    Hashtable hn = new Hashtable();
    // Movers that share a name share one `Npc`; the list is walked from the end, so the first such
    // mover in the list is the NPC's last sprite.
    int n = level.movers.size();
    while (--n >= 0) {
      CharSprite npc = (CharSprite) level.movers.elementAt(n);
      Npc unit;
      if (hn.containsKey(npc.name)) {
        unit = (Npc) hn.get(npc.name);
      } else {
        unit = new Npc(npc.name);
        hn.put(unit.name, unit);
      }
      unit.setSprite(npc);
    }
    // Each pair is a target name and its script.
    int c = input.readInt();
    while (--c >= 0) {
      String name = input.readUTF();
      String ods = input.readUTF();

      try {
        // The name "scene" is a map script: it runs its "onMap" event at once on a throwaway NPC
        // that is not kept.
        if (name.equals("scene")) {
          Npc npc = new Npc(name);
          ScriptQueue ns = new ScriptQueue(ods, npc);
          npc.setTalkHandler(ns);
          ns.dispatch("onMap", null, true);
        } else {
          // A name with no mover still gets an `Npc`, so it can hold a script.
          Npc npc = (Npc) hn.get(name);
          if (npc != null) {
            npc.setTalkHandler(new ScriptQueue(ods, npc));
          } else {
            Npc created = new Npc(name);
            created.setTalkHandler(new ScriptQueue(ods, created));
            hn.put(created.name, created);
          }
        }
      } catch (Exception ex) {
        MainMIDlet.logError("SceneRisk.init", ex, 12);
      } finally {
        // The resource-loaded notice is sent once per script pair even when the pair failed; its
        // own errors are ignored.
        try {
          MainMIDlet.onResourceLoaded();
        } catch (Exception ex) {
        }
      }
    }
    level.tiles.background = 0;

    // Scene fields are assigned only after the whole stream has been read, so a read failure
    // leaves the old map installed.
    scene.mapId = initArgument;
    scene.sceneCode = mapName;
    scene.title = sceneName;
    scene.unitsById = hn;
    scene.view = level;

    // The chat background is created only once and colored by the first map's height.
    if (MainCanvas.chatBackground == null)
      MainCanvas.chatBackground = PixelImage.createImage(240, MainMIDlet.lineHeight,
          MainCanvas.backgroundColors[scene.height]);

    // Requests the object images (3/9) for the player's map; the reply sets `isReady`.
    DataBuffer data2 = new DataBuffer();
    data2.output.writeUTF(game.player.mapName);
    Command2 request3 = new Command2(
        (byte) 3, (byte) 9,
        game.player.id, 0,
        data2);
    request3.listener = scene;
    request3.ready = false;
    ((GameFrameCanvas) game).wapConnection.send(request3);
  }

  /**
   * Returns the visible units, other than the player, within 2 tiles on both axes. Example: with
   * the player at (10,10), a unit at (12,9) is included and one at (13,10) is not.
   */
  static HeroView[] findNearbyUnits(RiskScene scene) {
    Vector value = new Vector();
    Enumeration enu = scene.itemsByCode.elements();
    while (enu.hasMoreElements()) {
      Npc npc = (HeroView) enu.nextElement();
      if ((Math
          .abs(npc.sprite.anchorX - game.player.sprite.anchorX) <= 2)
          && (Math.abs(npc.sprite.anchorY
              - game.player.sprite.anchorY) <= 2)
          && npc.sprite.visible
          && npc.sprite != game.player.sprite) {
        value.addElement(npc);
      }
    }
    HeroView[] result = new HeroView[value.size()];
    value.copyInto(result);
    return result;
  }

  /**
   * Shows all queued alerts in order and clears the queue. This happens only when something is
   * queued, no script runs, and the game canvas is the current display.
   */
  static void flushMessages(RiskScene scene) {
    if (!scene.pendingAlerts.isEmpty() && ScriptQueue.isIdle()
        && Display.getDisplay(MainMIDlet.instance).getCurrent() == game) {
      int size = scene.pendingAlerts.size();
      for (int i = 0; i < size; i++) {
        MainCanvas.showAlert((InfoCard) scene.pendingAlerts.elementAt(i));
      }
      scene.pendingAlerts.removeAllElements();
    }
  }

  /**
   * While a script runs, the overlay takes keys when present; otherwise the scene's own key
   * handler goes first and the script gets the key only if it refuses. Either way the key is
   * consumed.
   */
  public final boolean onKey(int code) {
    if (!ScriptQueue.isIdle()) {
      if (overlay != null) {
        overlay.handleKey(code);
        // Keys 2 and 64 move the selection, so the scrollbar text is refreshed for the new row.
        switch (code) {
          case 2:
          case 64:
            if (buttons != null) {
              overlay.getScrollbar().setText(buttons[overlay.selected]);
            }
            break;
        }
        return true;
      }

      if (!handleKey(code)) ScriptQueue.current().onKey(code);
      return true;
    }

    // a submitted task's prop rewards (HeroView.openTask) take the keys while shown
    if (HeroView.getChoiceMenu(game.player) != null) {
      HeroView.getChoiceMenu(game.player).handleKey(code);
      game.player.pickReward(code);
      return true;
    }
    // With no script or choice menu, the current layer decides whether the key is used.
    return layers[state].onKey(code);
  }

  static boolean isReady(RiskScene scene) {
    return scene.isReady;
  }

  /**
   * Sends one 1/35 request for each dirty record flag, holding its index and local version. Known
   * versions exist only for indexes 0 to 2; any other index sends 0. The reply is routed to
   * `ResManager.restoreRecords` by `onMessage`.
   */
  public final void sendPending() throws IOException {
    for (int i = 0; i < ResManager.dirtyFlags.length; i++) {
      int externalVersion = 0;
      switch (i) {
        case 0:
          externalVersion = ResManager.recordVersion0;
          break;
        case 1:
          externalVersion = ResManager.recordVersion1;
          break;
        case 2:
          externalVersion = ResManager.recordVersion2;
          break;
        default:
          break;
      }
      if (ResManager.dirtyFlags[i]) {
        DataBuffer entry = new DataBuffer();
        entry.output.writeInt(i);
        entry.output.writeInt(externalVersion);
        Command2 request = new Command2(
            (byte) 1, (byte) 35,
            game.player.id, 0, entry);
        request.ready = false;
        request.listener = this;
        ((GameFrameCanvas) game).wapConnection.send(request);
      }
    }
  }

  // lets checked exceptions pass through methods that do not declare them
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
