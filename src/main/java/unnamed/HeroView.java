package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroView extends Npc implements Listener
{
  /**
   * Frame sequence put in sprite.stateFrame for standing sprites built here; loadEquipSprite uses
   * FRAMES_TWELVE instead when the sprite it looks up has twelve frames.
   */
  public static final byte[] FRAMES_STAND = { 0, 1, 0 };
  /**
   * Given to sprite.dirFrame, with POSE_FRAMES as stateFrame, by rebuildSprite for poses 1 and 2.
   */
  public static final byte[] POSE_ACTIONS = { 0, 0, 0, 0, 0, 0, 0, 0 };
  public static final byte[] POSE_FRAMES = { 0, 0, 0, 0, 0, 1 };

  /**
   * Played on the sprite by readLevelUp when the incoming level stat is higher than the stored
   * one.
   */
  public static final Animation LEVEL_UP_EFFECT = new Animation("", "shengji.amt");

  private static byte[] FRAMES_TWELVE = { 1, 2, 0 };

  /**
   * Armour glow per tier 0 to 3; setGlow indexes it with the value levelTier returns, for
   * equipType 0.
   */
  private static Animation[] armorGlow = { new Animation("", "jxfg0.amt", "jxfg0.png"), new Animation("", "jxfg1.amt", "jxfg1.png"), new Animation("", "jxfg2.amt", "jxfg2.png"), new Animation("", "jxfg3.amt", "jxfg3.png") };

  /**
   * Weapon glow per tier 0 to 3, all four drawn from one shared image; setGlow uses it for
   * equipType 1.
   */
  private static Animation[] weaponGlow = { new Animation("", "wqfg0.amt", "tyfg.png"), new Animation("", "wqfg1.amt", "tyfg.png"), new Animation("", "wqfg2.amt", "tyfg.png"), new Animation("", "wqfg3.amt", "tyfg.png") };

  /**
   * Set as the sprite's rearSprite together with the armour glow of the same tier.
   */
  private static Animation[] auraGlow = { new Animation("", "rwbhfg0.amt", "rwbhfg0.png"), new Animation("", "rwbhfg1.amt", "rwbhfg1.png"), new Animation("", "rwbhfg2.amt", "rwbhfg2.png"), new Animation("", "rwbhfg3.amt", "rwbhfg3.png") };

  /**
   * Map and position the hero is on; replies 2/41 and 2/47 overwrite them, sendScriptEvent writes
   * mapName first, and reply 2/16 is ignored unless its map equals mapName.
   */
  public String mapName;
  public int mapX;
  public int mapY;
  /**
   * Second map and position, read from the hero stream right after the current one and copied over
   * on a 2/4 reload.
   */
  public String bindMapName;
  public int bindMapX;
  public int bindMapY;
  /**
   * Three-frame strip from sceneImages[1] drawn over the leader in drawLabel; its anchor is set
   * once in the static initializer.
   */
  private static Cursor selectCursor;
  /**
   * Twenty-frame strip of skill icons; loadSkillImages slices it into separate images.
   */
  public static Cursor skillIconStrip;
  /**
   * Evil thresholds for the name colour in drawLabel: evil up to 0 uses nameColors[0] (or [3]
   * while warFlag is positive), up to 3 uses [1], anything higher uses [2]. For example evil 2
   * fails the first test and passes the second, giving nameColors[1].
   */
  private final int[] nameColorLevels = { 0, 3 };

  private final int[] nameColors = { 16382977, 16764006, 16737894, 16149200 };
  /**
   * Tab headers of drawDetails: tab 0 shows info, 1 attributes, 2 equipment slots.
   */
  private final String[] tabTitles = { "信息", "属性", "装备" };
  /**
   * 0 shows the hero's own numbers and the allocation arrows; 1 masks combat values with "***",
   * draws no arrows, and makes handleKey9 step tabs without setting up the attribute cursor or
   * checking pending points.
   */
  public int panelMode;
  /** The hero's gender (GameDataTables.genderNames; Role.variant % 10, as the gender icons take it), set from the hero stream. */
  public int roleType;
  /** The code the flower request (2/51) sends for each roleType. */
  public static final int[] roleTypeCodes = { 0, 1 };
  /**
   * Top-left corners of the twelve 55-pixel equipment slots, three per row in four rows, 65 pixels
   * apart across and 60 down; slot n sits in row n / 3 and column n % 3, which handleKey9's grid
   * moves rely on.
   */
  private final int[][] slotPositions = { { 27, 40 }, { 92, 40 }, { 157, 40 }, { 27, 100 }, { 92, 100 }, { 157, 100 }, { 27, 160 }, { 92, 160 }, { 157, 160 }, { 27, 220 }, { 92, 220 }, { 157, 220 } };

  /**
   * Equipment part shown in each slot, parallel to slotPositions. Slots 9 and 11 hold parts 14 and
   * 15, the two card parts that reply 5/14 tracks through targetId and owner, so drawDetails and
   * refreshTiers handle those two slots apart from the rest.
   */
  public static final int[] slotTypes = { 10, 0, 1, 7, 2, 6, 4, 9, 5, 14, 3, 15 };

  /**
   * Greyed placeholder per slot, built on first need by drawDetails; openMode allocates the array
   * and closePanel drops it.
   */
  private PixelImage[] slotIcons = null;

  /**
   * faceImages index of each slot's placeholder; the value 15 instead picks a number-font frame by
   * the hero's morale in createSlotIcon.
   */
  private final int[] slotIconIds = { 14, 4, 9, 15, 8, 7, 0, 11, 0, 3, 13, 1 };

  private static final String[] INFO_LABELS = { "名字", "等级", "称号", "职业", "配偶", "帮派", "经验", "攻击", "防御", "武功", "抗性" };

  /**
   * Pixel width of five 'a' characters in the game font, used as the gap between a label and its
   * value.
   */
  private final int labelWidth = MainMIDlet.font.stringWidth("aaaaa");

  /**
   * y below the exp row; the four combat values of the info tab are laid out under it.
   */
  private static final int infoBottomY = 207 + MainMIDlet.lineHeight + 3;

  /**
   * Positions of INFO_LABELS, one per label: six rows at x 109 stacked by lineHeight, the exp row
   * at (6, 210), then a two-by-two grid of combat values below infoBottomY with columns at x 11
   * and 129.
   */
  private static final int[][] infoPositions = { { 109, 49 }, { 109, 41 + MainMIDlet.lineHeight + 8 }, { 109, 41 + (MainMIDlet.lineHeight << 1) + 8 }, { 109, 41 + MainMIDlet.lineHeight * 3 + 8 }, { 109, 41 + (MainMIDlet.lineHeight << 2) + 8 }, { 109, 41 + MainMIDlet.lineHeight * 5 + 8 }, { 6, 210 }, { 11, infoBottomY + 8 }, { 129, infoBottomY + 8 }, { 11, infoBottomY + MainMIDlet.lineHeight + 8 }, { 129, infoBottomY + MainMIDlet.lineHeight + 8 } };

  /**
   * x, y, width and height of the four boxes drawn on the attributes tab.
   */
  private static final int[][] attrBoxes = { { 3, 41, 113, 160 }, { 115, 41, 124, 60 }, { 115, 101, 124, 100 }, { 3, 204, 236, 60 } };

  /**
   * Pattern handed to drawBorderedBox for the frame of the exp bar.
   */
  private static int[][] expBarColors = { { 5578010, 1 }, { 0, 1 } };

  /**
   * Labels parallel to attrPositions: the remaining-points label first, then the four allocatable
   * attributes (stats 14 to 17), then the derived values.
   */
  private static final String[] attrLabels = { "剩余:", "力", "敏", "体", "内", "生", "内", "攻", "防", "武", "抗", "暴", "闪", "命", "魅" };
  private static final int[][] attrPositions = { { 13, 41 + MainMIDlet.lineHeight }, { 23, 41 + MainMIDlet.lineHeight * 3 }, { 23, 41 + (MainMIDlet.lineHeight << 2) }, { 23, 41 + MainMIDlet.lineHeight * 5 }, { 23, 41 + MainMIDlet.lineHeight * 6 }, { 123, 49 }, { 123, 49 + MainMIDlet.lineHeight }, { 119, 109 }, { 119, 109 + MainMIDlet.lineHeight }, { 119, 109 + (MainMIDlet.lineHeight << 1) }, { 119, 109 + MainMIDlet.lineHeight * 3 }, { 7, 208 }, { 125, 208 }, { 7, 208 + MainMIDlet.lineHeight * 3 / 2 }, { 125, 208 + MainMIDlet.lineHeight * 3 / 2 } };

  /**
   * One hint per allocatable attribute, indexed by attrIndex; it scrolls across the attributes tab
   * while points are being allocated.
   */
  private String[] tipTexts = { "力量增加生命.暴击和攻击力", "敏捷增加命中.闪避.攻击力和少许生命", "体质增加生命.防御和抗性", "内功增加内力.武功伤害和少许生命.抗性" };

  /**
   * Scrolling hint shown on the attributes tab of the hero's own panel when not allocating.
   */
  private String hintText = "按左软键或向下键进行加点";

  /**
   * x of the scrolling hint: openMode sets 240 and each attributes-tab paint moves it 2 pixels
   * left until it reaches -100, then it restarts at 240.
   */
  private int scrollX;
  /**
   * Highlighted equipment slot, 0 to 11, moved by handleKey9 while subState is 2.
   */
  public int selectedSlot;
  /**
   * Highlighted attribute row, 0 to 3, and its column: 0 is the decrease arrow just left of the
   * value, 1 the increase arrow at x 98.
   */
  private int attrIndex;
  private int attrColumn;
  /**
   * Tab shown by drawDetails: 0 info, 1 attributes, 2 equipment.
   */
  public int tab;
  /**
   * Input mode of handleKey9: 0 on the info tab, 1 on the attributes tab, 2 in the slot grid;
   * drawDetails draws the allocation arrows only while it is 1 on the own panel.
   */
  public int subState;
  /** Glow tiers of the armour and the weapon (setAttrs), as the server sends them for another player. */
  public int column;
  public int row;
  /** The hero's guild level and post (guild replies). */
  public int guildLevel;
  public int guildPost;
  /**
   * Points the player has put on each of the four attributes but not yet sent; openMode zeroes
   * them, and the free count is stat 18 minus their sum.
   */
  public int[] addedPoints;
  /**
   * Four-frame arrow strip created by openMode: frame 0 or 2 for the increase arrow (points left
   * or not), frame 1 or 3 for the decrease arrow (points added to that row or not).
   */
  private Cursor arrowCursor;
  /**
   * Copy of the hero's sprite with no effect or name, facing direction 5 with action 1, animated
   * on the info tab by bumping frameIndex on each paint.
   */
  private CharSprite previewSprite;
  private int margin = 10;

  /**
   * Offset from an info label to its value: two character widths plus 3 pixels.
   */
  private static final int valueOffset = 2 * MainMIDlet.charWidth + 3;

  /**
   * Solid fills built on the first openMode; later calls keep the ones already made.
   */
  private PixelImage labelBack;
  private PixelImage previewBack;
  private PixelImage panelBack;
  private PixelImage slotBack;
  private PixelImage slotSelectedBack;
  /**
   * Cursor shared by the skill and task lists. For skills listIndex is the absolute skill index,
   * listColumn its column (0 or 1) and listPage the first row shown, counted in rows of two; for
   * tasks listIndex is the row within the page and listPage the page number.
   */
  private int listColumn;
  private int listIndex;
  private int listPage;
  /**
   * The Role's statuses Vector itself once openSkillList runs, not a copy.
   */
  private Vector skills = new Vector();
  /**
   * Shortcut labels for skills bound in MainCanvas.SKILL_KEYS; that array holds pairs, so a match
   * at pair start n shows label n / 2.
   */
  private static final String[] skillKeyLabels = { "1", "3", "7", "9" };
  /**
   * The Role's items Vector itself after loadTasks; clearTasks replaces it with an empty Vector
   * without touching the Role's list.
   */
  private Vector tasks = new Vector();
  private String taskHint = null;
  /**
   * Conditions text of the highlighted task, rebuilt by scrollTasks on every cursor move.
   */
  private RichTextView taskText = null;

  /**
   * Task screen layout for a 300-pixel area: a text box three lines plus 10 tall ending 10 pixels
   * above y 300, the list from y 25 down to 15 pixels above that box, and as many rows per page as
   * fit after 10 pixels of padding. With lineHeight 16: height 58, box at 232, list 192 tall, and
   * (192 - 10) / 16 = 11 tasks per page.
   */
  private static int taskTextHeight = MainMIDlet.lineHeight * 3 + 10;
  private static int taskTextY = 300 - taskTextHeight - 10;
  private static int taskListHeight = taskTextY - 25 - 15;
  private static int tasksPerPage = (taskListHeight - 10) / MainMIDlet.lineHeight;

  /**
   * Body part regions for CharSprite, five or six shorts per row; a sixth value is a transform
   * code that mirrorParts swaps for its mirrored counterpart, and rows without it are read there
   * as 0.
   */
  public static final short[][] BODY_PARTS = { { 5, 46, 2, 5, 13 }, { 5, 46, 2, 5, 13, 4 }, { 1, 91, 1, 14, 6 }, { 4, 58, 1, 14, 9 }, { 2, 0, 1, 16, 16 }, { 0, 20, 0, 20, 17 }, { 3, 17, 0, 16, 19 }, { 6, 0, 0, 26, 14 }, { 7, 0, 0, 23, 18 }, { 7, 0, 0, 23, 18, 4 }, { 7, 0, 18, 23, 20 }, { 1, 48, 0, 11, 7 }, { 4, 45, 1, 12, 10 }, { 2, 17, 0, 16, 17 }, { 0, 40, 0, 16, 17 }, { 3, 33, 0, 16, 19 }, { 5, 40, 3, 5, 12 }, { 6, 27, 1, 20, 12 }, { 7, 0, 38, 23, 18 }, { 7, 0, 38, 23, 18, 4 }, { 1, 60, 1, 14, 6 }, { 2, 33, 1, 16, 16 }, { 0, 0, 0, 20, 17 }, { 3, 0, 0, 16, 19 }, { 7, 0, 18, 23, 20, 4 }, { 1, 48, 0, 11, 7, 4 }, { 4, 45, 1, 12, 10, 4 }, { 2, 17, 0, 16, 17, 4 }, { 0, 40, 0, 16, 17, 4 }, { 3, 33, 0, 16, 19, 4 }, { 5, 40, 4, 5, 11, 4 }, { 6, 27, 1, 20, 12, 4 }, { 1, 106, 0, 15, 7 }, { 5, 52, 1, 4, 13 }, { 5, 58, 4, 5, 11 }, { 1, 106, 0, 15, 7, 4 }, { 5, 52, 1, 4, 13, 4 }, { 5, 58, 5, 5, 10, 4 }, { 1, 15, 0, 16, 7 }, { 4, 13, 1, 14, 10 }, { 5, 83, 5, 8, 10 }, { 5, 9, 3, 6, 11 }, { 1, 0, 0, 15, 7 }, { 4, 0, 1, 12, 10 }, { 5, 1, 5, 7, 10 }, { 1, 75, 0, 15, 7, 4 }, { 1, 75, 0, 15, 7 }, { 5, 58, 5, 5, 10 }, { 5, 40, 5, 5, 10, 4 }, { 1, 15, 0, 16, 7, 4 }, { 4, 13, 1, 14, 10, 4 }, { 5, 83, 5, 8, 10, 4 }, { 5, 9, 3, 6, 11, 4 }, { 1, 0, 0, 15, 7, 4 }, { 4, 0, 1, 12, 10, 4 }, { 5, 1, 5, 7, 10, 4 }, { 1, 32, 0, 15, 7 }, { 5, 74, 2, 8, 11 }, { 4, 28, 1, 16, 10 }, { 5, 74, 3, 8, 10 }, { 5, 74, 4, 8, 9 }, { 5, 40, 1, 5, 14, 3 }, { 5, 17, 8, 8, 9 }, { 6, 32, 1, 15, 13 }, { 5, 17, 8, 8, 9, 3 }, { 5, 64, 1, 9, 12 }, { 5, 9, 2, 6, 12 }, { 5, 17, 8, 8, 9, 2 }, { 5, 9, 2, 6, 12, 2 }, { 5, 26, 11, 14, 6 }, { 5, 26, 11, 13, 6 }, { 5, 64, 1, 9, 12, 1 }, { 5, 46, 2, 5, 13, 3 }, { 5, 27, 1, 11, 8, 4 }, { 5, 83, 4, 8, 11, 1 }, { 5, 27, 3, 11, 6 } };

  /**
   * Body frame sets: eight sets, the first four with eight frames and the last four with four.
   * Each frame is a flat run of triples, a part index followed by its x and y offsets, which
   * mirrorFrames walks in steps of 3. rebuildSprite pairs set 1 with one of the pose sets below.
   */
  public static final short[][][] BODY_FRAMES = { { { 0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 0, -8, -15, 1, 7, -15, 2, 0, -3, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9, 11, -18 }, { 0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9, 11, -18 }, { 0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9, 11, -18 }, { 0, -8, -14, 1, 7, -14, 2, 0, -3, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 7, 0, -20, 8, -12, -18, 9, 11, -18 } }, { { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1, -21 }, { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1, -21 }, { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1, -21 }, { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1, -21 }, { 10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1, -20 }, { 10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1, -20 }, { 10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1, -20 }, { 10, 11, -20, 11, -1, -3, 0, -5, -15, 12, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 16, 5, -13, 17, 1, -20 } }, { { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0, -29, 7, 0, -20 }, { 19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0, -29, 7, 0, -20 }, { 19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0, -29, 7, 0, -20 }, { 19, 11, -19, 18, -11, -19, 20, 0, -3, 0, -8, -14, 1, 7, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 23, 0, -29, 7, 0, -20 } }, { { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31, -1, -21 }, { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31, -1, -21 }, { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31, -1, -21 }, { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 30, -6, -14, 31, -1, -21 }, { 24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31, -1, -20 }, { 24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31, -1, -20 }, { 24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31, -1, -20 }, { 24, -12, -20, 25, 0, -3, 1, 4, -15, 26, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 30, -6, -13, 31, -1, -20 } }, { { 2, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 32, -1, -2, 33, -6, -15, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 34, 6, -11, 7, 0, -20, 8, -12, -18, 9, 11, -18 }, { 2, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 4, 0, -28, 5, 0, -15, 6, 0, -30, 7, 0, -21, 8, -13, -19, 9, 12, -19 }, { 35, 0, -2, 36, 6, -15, 3, 0, -8, 4, 0, -27, 5, 0, -14, 6, 0, -29, 37, -7, -11, 7, 0, -20, 8, -12, -18, 9, 11, -18 } }, { { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -13, 17, 1, -21 }, { 10, 11, -19, 38, 0, -3, 0, -3, -15, 39, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 2, -13, 17, 1, -20 }, { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -13, 17, 1, -21 }, { 10, 11, -19, 41, -6, -15, 42, 0, -3, 43, 1, -9, 13, 1, -29, 14, 0, -16, 15, 1, -30, 44, 6, -13, 17, 1, -20 } }, { { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 18, -12, -20, 19, 11, -20, 45, 0, -2, 36, 6, -15, 3, 0, -8, 21, 0, -27, 22, 0, -14, 37, -7, -11, 23, 0, -29, 7, 0, -20 }, { 18, -13, -21, 19, 12, -21, 20, 0, -3, 0, -8, -15, 1, 7, -15, 3, 0, -9, 21, 0, -28, 22, 0, -15, 23, 0, -30, 7, 0, -21 }, { 19, 11, -19, 18, -12, -19, 46, -1, -2, 33, -6, -14, 3, 0, -8, 21, 0, -27, 22, 0, -14, 47, 6, -11, 23, 0, -29, 7, 0, -20 } }, { { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 48, -6, -13, 31, -1, -21 }, { 24, -12, -19, 49, 0, -3, 1, 2, -16, 50, 0, -7, 27, -1, -29, 28, 0, -16, 29, -1, -30, 51, -3, -13, 31, -1, -20 }, { 24, -13, -21, 25, 0, -3, 1, 4, -16, 26, 0, -8, 27, -1, -30, 28, 0, -17, 29, -1, -31, 48, -6, -13, 31, -1, -21 }, { 24, -12, -19, 52, 7, -15, 53, -1, -3, 54, -1, -9, 27, -1, -29, 28, 0, -16, 29, -1, -30, 55, -7, -13, 31, -1, -20 } } };

  /**
   * Second frame set for poses 1 and 2 when the hero has no weapon images; the poseFramesType sets
   * below take its place for each weapon family.
   */
  private static short[][] poseFramesUnarmed = { { 10, 12, -20, 38, 1, -4, 0, -5, -15, 39, 1, -8, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 3, -13, 17, 1, -20 }, { 10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1, -23 }, { 10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1, -23 }, { 10, 12, -23, 56, 1, -5, 57, -4, -19, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 17, 1, -23 }, { 10, 12, -18, 38, 0, -4, 60, -4, -15, 39, 0, -7, 13, 1, -29, 14, 0, -16, 15, 1, -30, 59, 6, -14, 17, 1, -20 }, { 10, 12, -20, 38, 1, -4, 57, -1, -15, 39, 1, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 60, 5, -15, 17, 1, -21 }, { 10, 8, -21, 38, -1, -4, 61, -17, -16, 39, -1, -8, 13, -1, -30, 14, -2, -17, 15, -1, -31, 62, 7, -17, 63, 0, -21 }, { 10, 9, -21, 38, 0, -4, 61, -14, -14, 39, 0, -8, 13, 0, -30, 14, -1, -17, 15, 0, -31, 60, 4, -15, 17, 1, -21 } };

  /**
   * Pose frame sets per weapon family: rebuildSprite takes Type0 for weapon types 0 and 1, Type2
   * for 2 to 5, Type6 for 6 and 7, and Type8 for 8.
   */
  private static short[][] poseFramesType2 = { { 10, 12, -19, 38, 1, -4, 64, -5, -15, 39, 1, -8, 13, 1, -29, 14, 0, -16, 15, 1, -30, 40, 3, -13, 17, 1, -20 }, { 10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63, 2, -23 }, { 10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63, 2, -23 }, { 10, 12, -23, 56, 1, -5, 65, -10, -27, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 59, 6, -17, 63, 2, -23 }, { 10, 8, -21, 56, -2, -4, 66, -12, -15, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 62, 5, -18, 17, -3, -22 }, { 10, 8, -19, 38, -3, -4, 66, -11, -14, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 60, 3, -15, 17, -2, -20 }, { 10, 12, -20, 38, 1, -4, 66, -5, -16, 39, 1, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 59, 6, -15, 17, 2, -21 } };

  private static short[][] poseFramesType8 = { { 10, 12, -20, 38, 1, -4, 67, -8, -22, 39, 1, -8, 13, 1, -29, 14, 1, -16, 15, 1, -30, 40, 3, -13, 63, 3, -20 }, { 10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1, -23 }, { 10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1, -23 }, { 10, 13, -23, 56, 1, -5, 68, 8, -30, 58, 0, -11, 13, 1, -32, 14, 0, -19, 15, 1, -33, 69, -4, -21, 63, 1, -23 }, { 10, 8, -20, 56, -2, -4, 70, -14, -22, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 71, -5, -13, 17, -3, -22 }, { 10, 9, -18, 38, -3, -4, 72, -16, -16, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 71, -4, -12, 17, -2, -20 }, { 10, 12, -20, 38, 1, -4, 64, -6, -16, 39, 1, -8, 13, 1, -30, 14, 1, -17, 15, 1, -31, 60, 6, -15, 17, 1, -21 } };

  private static short[][] poseFramesType6 = { { 10, 12, -19, 38, 1, -4, 67, -8, -22, 39, 1, -8, 13, 1, -29, 14, 1, -16, 15, 1, -30, 40, 3, -13, 63, 3, -20 }, { 10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4, -25 }, { 10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4, -25 }, { 10, 12, -22, 56, 2, -5, 58, 1, -11, 13, 1, -32, 14, 1, -19, 15, 1, -33, 73, -7, -21, 74, 7, -18, 63, 4, -25 }, { 10, 8, -21, 56, -2, -4, 66, -11, -16, 58, -3, -9, 13, -3, -30, 14, -4, -17, 15, -3, -31, 71, -5, -13, 17, -3, -21 }, { 10, 10, -20, 38, -3, -4, 72, -16, -16, 39, -3, -7, 13, -2, -29, 14, -3, -16, 15, -2, -30, 71, -4, -12, 17, -2, -20 }, { 10, 12, -20, 38, 1, -4, 64, -6, -16, 39, 1, -8, 13, 1, -30, 14, 1, -17, 15, 1, -31, 60, 6, -15, 17, 1, -21 } };

  private static short[][] poseFramesType0 = { { 10, 12, -21, 11, -1, -3, 0, -5, -16, 12, 0, -8, 13, 1, -30, 14, 0, -17, 15, 1, -31, 16, 5, -14, 17, 1, -21 }, { 10, 14, -19, 38, 2, -3, 70, -8, -18, 39, 2, -7, 13, 3, -29, 14, 2, -16, 15, 3, -30, 70, 1, -17, 63, 5, -21 }, { 10, 14, -19, 38, 2, -3, 70, -8, -18, 39, 2, -7, 13, 3, -29, 14, 2, -16, 15, 3, -30, 70, 1, -17, 63, 5, -21 }, { 10, 15, -19, 38, 3, -3, 72, -10, -16, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 75, 8, -16, 63, 7, -22 }, { 10, 15, -19, 38, 3, -3, 72, -10, -16, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 75, 8, -16, 63, 7, -22 }, { 10, 15, -19, 38, 3, -3, 66, -5, -14, 39, 3, -7, 13, 4, -29, 14, 3, -16, 15, 4, -30, 57, 8, -14, 17, 4, -20 } };

  /**
   * Headwear uses two part regions; each frame places one of them with a single triple, and the
   * eight sets follow BODY_FRAMES' layout of eight-frame sets then four-frame sets.
   */
  private static short[][] headwearParts = { { 0, 0, 0, 14, 15, 4 }, { 0, 0, 0, 14, 15 } };
  private static short[][][] headwearFrames = { { { 0, -10, -13 }, { 0, -10, -13 }, { 0, -10, -13 }, { 0, -10, -13 }, { 0, -9, -12 }, { 0, -9, -12 }, { 0, -9, -12 }, { 0, -9, -12 } }, { { 1, 8, -14 }, { 1, 8, -14 }, { 1, 8, -14 }, { 1, 8, -14 }, { 1, 7, -13 }, { 1, 7, -13 }, { 1, 7, -13 }, { 1, 7, -13 } }, { { 1, 9, -14 }, { 1, 9, -14 }, { 1, 9, -14 }, { 1, 9, -14 }, { 1, 8, -13 }, { 1, 8, -13 }, { 1, 8, -13 }, { 1, 8, -13 } }, { { 0, -8, -14 }, { 0, -8, -14 }, { 0, -8, -14 }, { 0, -8, -14 }, { 0, -7, -13 }, { 0, -7, -13 }, { 0, -7, -13 }, { 0, -7, -13 } }, { { 0, -10, -13 }, { 0, -10, -14 }, { 0, -10, -13 }, { 0, -8, -10 } }, { { 1, 8, -14 }, { 1, 4, -12 }, { 1, 8, -14 }, { 1, 9, -13 } }, { { 1, 10, -13 }, { 1, 10, -15 }, { 1, 10, -13 }, { 1, 8, -10 } }, { { 0, -8, -14 }, { 0, -4, -12 }, { 0, -8, -14 }, { 0, -9, -13 } } };

  /**
   * Pose frames for headwear, paired with headwearFrames[1] by rebuildSprite.
   */
  private static short[][] headwearPoseFrames = { { 1, 4, -12 }, { 1, 6, -17 }, { 1, 6, -17 }, { 1, 6, -17 }, { 1, 8, -18 }, { 1, 5, -15 }, { 1, 4, -13 } };

  /**
   * Weapon parts, frame sets and pose frames come in four families chosen by weaponType: 0-1 uses
   * the 0 tables, 2-5 the 2 tables (held in hand 1), 6-7 the 6 tables and 8 the 8 tables (hand 0).
   */
  private static short[][] weaponParts2 = { { 0, 1, 1, 25, 23, 4 }, { 0, 1, 1, 25, 23 }, { 0, 1, 1, 18, 17 }, { 0, 1, 1, 15, 14 }, { 0, 1, 1, 18, 17, 3 }, { 0, 1, 1, 18, 17, 1 } };

  private static short[][][] weaponFrames2 = { { { 0, 11, -13 }, { 0, 11, -13 }, { 0, 11, -13 }, { 0, 11, -13 }, { 0, 10, -11 }, { 0, 10, -11 }, { 0, 10, -11 }, { 0, 10, -11 } }, { { 1, -11, -16 }, { 1, -11, -16 }, { 1, -11, -16 }, { 1, -11, -16 }, { 1, -10, -15 }, { 1, -10, -15 }, { 1, -10, -15 }, { 1, -10, -15 } }, { { 2, -15, -16 }, { 2, -15, -16 }, { 2, -15, -16 }, { 2, -15, -16 }, { 2, -14, -15 }, { 2, -14, -15 }, { 2, -14, -15 }, { 2, -14, -15 } }, { { 0, 10, -17 }, { 0, 10, -17 }, { 0, 10, -17 }, { 0, 10, -17 }, { 0, 9, -16 }, { 0, 9, -16 }, { 0, 9, -16 }, { 0, 9, -16 } }, { { 0, 11, -13 }, { 0, 9, -11 }, { 0, 11, -13 }, { 0, 10, -15 } }, { { 1, -11, -16 }, { 1, -6, -15 }, { 1, -11, -16 }, { 1, -10, -14 } }, { { 2, -15, -16 }, { 2, -13, -15 }, { 2, -15, -16 }, { 3, -14, -16 } }, { { 0, 10, -17 }, { 0, 5, -15 }, { 0, 10, -17 }, { 0, 9, -14 } } };

  private static short[][] weaponPoseFrames2 = { { 2, -13, -19 }, { 4, -5, -37 }, { 4, -5, -37 }, { 4, -5, -37 }, { 5, -18, -6 }, { 5, -17, -5 }, { 2, -12, -17 } };

  private static short[][] weaponParts0 = { { 0, 0, 0, 28, 12 }, { 0, 0, 0, 28, 12, 4 }, { 0, 0, 0, 28, 12, 3 } };

  private static short[][][] weaponFrames0 = { { { 0, 8, -10 }, { 0, 8, -10 }, { 0, 8, -10 }, { 0, 8, -10 }, { 1, 8, -9 }, { 1, 8, -9 }, { 1, 8, -9 }, { 1, 8, -9 } }, { { 0, -5, -12 }, { 0, -5, -12 }, { 0, -5, -12 }, { 0, -5, -12 }, { 0, -5, -11 }, { 0, -5, -11 }, { 0, -5, -11 }, { 0, -5, -11 } }, { { 0, -8, -10 }, { 0, -8, -10 }, { 0, -8, -10 }, { 0, -8, -10 }, { 0, -8, -9 }, { 0, -8, -9 }, { 0, -8, -9 }, { 0, -8, -9 } }, { { 0, 5, -12 }, { 0, 5, -12 }, { 0, 5, -12 }, { 0, 5, -12 }, { 0, 5, -11 }, { 0, 5, -11 }, { 0, 5, -11 }, { 0, 5, -11 } }, { { 0, 8, -10 }, { 1, 6, -8 }, { 0, 8, -10 }, { 1, 7, -10 } }, { { 0, -5, -12 }, { 0, -1, -11 }, { 0, -5, -12 }, { 0, -8, -11 } }, { { 0, -8, -11 }, { 0, -6, -6 }, { 0, -8, -9 }, { 0, -7, -10 } }, { { 0, 5, -12 }, { 1, 0, -11 }, { 0, 5, -12 }, { 1, 7, -12 } } };

  private static short[][] weaponPoseFrames0 = { { 0, -5, -13 }, { 2, -3, -27 }, { 2, -3, -27 }, { 2, -2, -28 }, { 2, -2, -28 }, { 0, -6, -10 } };

  private static short[][] weaponParts6 = { { 0, 0, 0, 30, 30, 1 }, { 0, 0, 0, 30, 30, 2 }, { 0, 0, 0, 30, 30, 3 }, { 0, 0, 0, 30, 30 } };

  private static short[][][] weaponFrames6 = { { { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -16 }, { 0, 0, -16 }, { 0, 0, -16 }, { 0, 0, -16 } }, { { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -16 }, { 1, 3, -16 }, { 1, 3, -16 }, { 1, 3, -16 } }, { { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -16 }, { 1, 0, -16 }, { 1, 0, -16 }, { 1, 0, -16 } }, { { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -16 }, { 0, -3, -16 }, { 0, -3, -16 }, { 0, -3, -16 } }, { { 0, 0, -17 }, { 0, 0, -16 }, { 0, 0, -17 }, { 0, 0, -16 } }, { { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -16 } }, { { 1, 0, -17 }, { 1, 0, -16 }, { 1, 0, -17 }, { 1, 0, -16 } }, { { 0, -3, -17 }, { 0, -3, -16 }, { 0, -3, -17 }, { 0, -3, -16 } } };

  private static short[][] weaponPoseFrames6 = { { 2, -3, -31 }, { 1, 16, -13 }, { 1, 16, -13 }, { 1, 16, -13 }, { 0, -17, -7 }, { 3, -22, -26 }, { 3, -13, -19 } };

  private static short[][] weaponParts8 = { { 0, 0, 0, 30, 30, 1 }, { 0, 0, 0, 30, 30, 2 }, { 0, 0, 0, 30, 30, 3 }, { 0, 0, 0, 30, 30 } };

  private static short[][][] weaponFrames8 = { { { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -17 }, { 0, 0, -16 }, { 0, 0, -16 }, { 0, 0, -16 }, { 0, 0, -16 } }, { { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -16 }, { 1, 3, -16 }, { 1, 3, -16 }, { 1, 3, -16 } }, { { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -17 }, { 1, 0, -16 }, { 1, 0, -16 }, { 1, 0, -16 }, { 1, 0, -16 } }, { { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -17 }, { 0, -3, -16 }, { 0, -3, -16 }, { 0, -3, -16 }, { 0, -3, -16 } }, { { 0, 0, -17 }, { 0, 0, -16 }, { 0, 0, -17 }, { 0, 0, -16 } }, { { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -17 }, { 1, 3, -16 } }, { { 1, 0, -17 }, { 1, 0, -16 }, { 1, 0, -17 }, { 1, 0, -16 } }, { { 0, -3, -17 }, { 0, -3, -16 }, { 0, -3, -17 }, { 0, -3, -16 } } };

  private static short[][] weaponPoseFrames8 = { { 2, -3, -31 }, { 2, 13, -38 }, { 2, 13, -38 }, { 2, 13, -38 }, { 3, -24, -28 }, { 3, -20, -24 }, { 3, -13, -19 } };

  /**
   * Choice list of a task's prop rewards built by openTask; getChoiceMenu exposes it and
   * pickReward clears it.
   */
  private ScrollList taskActionList;
  /**
   * Key handler attached to taskActionList; pickReward forwards keys to it.
   */
  private MenuKeyListener rewardKeys;
  /**
   * Two-column gender icon strip, created on the first drawStatus call.
   */
  private Cursor genderIcons;
  private PixelImage headerBack = PixelImage.createSolid(80, 35, 1711276032);
  /**
   * Parallel arrays filled by reply 4/16, one entry per row; listMenu stays null when the reply
   * has no rows.
   */
  public String[] choiceTitles;
  public String[] choiceTexts;
  public String[][] listEntries;
  public ScrollList listMenu;
  public int choiceIndex = -1;
  public int choiceSubIndex = -1;
  /**
   * Task detail from reply 9/4; reset and onTaskKey read it and clearTaskDetail drops it.
   */
  private Task taskInfo;
  /**
   * Highlighted row of the item reward list, -1 when the task has no item rewards.
   */
  private int rewardIndex;
  private int detailTop = 25;
  /**
   * Top y of the item reward list, 3 pixels below the detail text.
   */
  private int rewardTop;
  private RichTextView rewardText;
  private RichTextView taskDetailText;
  private int rewardTextWidth = 225;
  /**
   * Height left for the reward description box, computed by reset.
   */
  private int rewardTextHeight;
  /**
   * Item rewards (types 0, 1 and 2) of the task detail being shown; static, so every HeroView
   * shares one list.
   */
  private static Vector rewards = new Vector();

  /**
   * Builds the shared cursors from ResManager images when the class loads; an exception is
   * swallowed, leaving every field after the failing step unassigned.
   */
  static
  {
    byte[] idleFrames = { 0, 0, 0, 0, 1, 1, 1, 1 };
    byte[] moveFrames = { 1, 1, 1, 1, 0, 2 };
    try
    {
      selectCursor = new Cursor(ResManager.sceneImages[1], 3, 1);
      skillIconStrip = new Cursor(ResManager.faceImages[27], 20, 1);
      selectCursor.setAnchor(33);
    } catch (Exception e) {
    }
  }

  /**
   * Reads a full hero from the server: Role sections in the order 0, 1, 2, 3, 8, 4, 5, 6, then the
   * current and second map positions, then notices and rank. Each reader consumes its own fields,
   * so this order has to match the stream exactly. Any exception, IOException included, leaves
   * unchecked through rethrow.
   */
  public HeroView(DataInputStream in)
  {
    try
    {
      String[] arrowLabels = { "向上", "减少", "增加", "向下" };
      String[] equipLabels = { "装备", "卸下", "查看", "获得" };
      Role role = new Role();
      role.readSection(in, (byte)0);
      role.readSection(in, (byte)1);
      role.readSection(in, (byte)2);
      role.readSection(in, (byte)3);
      role.readSection(in, (byte)8);
      role.readSection(in, (byte)4);
      role.readSection(in, (byte)5);
      role.readSection(in, (byte)6);
      // setState has to come first: createSprite reads getData().iconId.
      setState(role);
      this.id = role.id;
      this.name = role.name;
      this.roleType = role.variant % 10;
      this.mapName = in.readUTF();
      this.mapX = in.readInt();
      this.mapY = in.readInt();
      this.bindMapName = in.readUTF();
      this.bindMapX = in.readInt();
      this.bindMapY = in.readInt();
      // owner -1 builds the layered sprite from the part tables; any other value lets
      // loadEquipSprite fetch a ready sprite for that owner.
      if (role.owner == -1) {
        createSprite(role);
        this.sprite.stateFrame = FRAMES_STAND;

        // Headwear and weapon layers are optional, each added only when the Role has images for
        // it.
        Image[] headImages = role.getHeadImages(role.variant);
        if (headImages != null) {
          Animation headwear = new Animation("", headwearParts, headwearFrames, headImages, 16845826);
          this.sprite.setHeadwear(headwear);
        }

        Image[] weaponImages = role.getWeaponImages();
        if (weaponImages != null) {
          short[][] parts = null;
          short[][][] frames = null;
          int hand = -1;
          // The weapon family picks the part and frame tables and the hand index passed to
          // setWeapon.
          switch (role.weaponType) {
          case 0:
          case 1:
            parts = weaponParts0;
            frames = weaponFrames0;
            hand = 0;
            break;
          case 2:
          case 3:
          case 4:
          case 5:
            parts = weaponParts2;
            frames = weaponFrames2;
            hand = 1;
            break;
          case 6:
          case 7:
            parts = weaponParts6;
            frames = weaponFrames6;
            hand = 0;
            break;
          case 8:
            parts = weaponParts8;
            frames = weaponFrames8;
            hand = 0;
            break;
          default:
            break;
          }

          Animation weapon = new Animation("", parts, frames, weaponImages, 16845826);
          this.sprite.setWeapon(weapon, hand, role.weaponType);
        }

        this.sprite.setDirection((byte)MainMIDlet.random(8));
        this.sprite.setAnimating(true);
      } else {
        loadEquipSprite(role);
        // A sprite from ResManager gets the Role's name copied onto it.
        this.sprite.name = this.state.name;
      }
      this.sprite.setVisible(true);
      this.sprite.setEffect(role.effect);
      // Notices and rank follow the sprite data in the stream.
      MainCanvas.readNotices(in);
      getData().rankValue = in.readInt();
      getData().rankName = in.readUTF();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Chooses the body tables: iconId -1 uses BODY_PARTS and BODY_FRAMES with zero offsets, any
   * other id uses ResManager's grids for that model. An id past CharSprite.bodyOffsets is kept
   * only when listed in ResManager.recordIds1, else model 1 is used. Offsets come from
   * CharSprite's tables only for ids from 1 up to the table length minus 1; id 0 or a larger id
   * gets -16 and -24. typeIndex reads getData(), so setState must already hold this role.
   */
  private void createSprite(Role role) {
    if (role.iconId == -1) {
      this.sprite = new CharSprite(role.name, BODY_PARTS, BODY_FRAMES, role.getBodyImages(), 16845826);
      this.sprite.bodyOffset = 0;
      this.sprite.altOffsetY = 0;
    } else {
      int modelId = role.iconId;
      if (modelId >= CharSprite.bodyOffsets.length) {
        int found = 0;
        if (ResManager.recordIds1 != null) {
          for (int i = 0; i < ResManager.recordIds1.length; i++) {
            if (ResManager.recordIds1[i] == modelId) {
              found = 1;
              break;
            }
          }
        }
        if (found == 0) modelId = 1;
      }
      this.sprite = new CharSprite(role.name, ResManager.getGrid(modelId), ResManager.getGrid3(modelId), role.getBodyImages(), 16845826);

      this.sprite.typeIndex = getData().iconId;

      this.sprite.bodyOffset = role.iconId < CharSprite.bodyOffsets.length && role.iconId > 0 ? CharSprite.bodyOffsets[this.sprite.typeIndex] : -16;

      this.sprite.altOffsetY = role.iconId < CharSprite.altOffsets.length && role.iconId > 0 ? CharSprite.altOffsets[this.sprite.typeIndex] : -24;
    }
  }

  /**
   * Builds a hero for display: pose 0 gives the standing sprite (tables or owner sprite) with the
   * Role's effect; poses 1 and 2 go through rebuildSprite.
   */
  public HeroView(Role role, int pose)
  {
    super(role.id, role.name);
    String[] arrowLabels = { "向上", "减少", "增加", "向下" };
    String[] equipLabels = { "装备", "卸下", "查看", "获得" };
    setState(role);
    if (pose == 0) {
      if (role.owner == -1) {
        initDefaultSprites(role);
      } else {
        loadEquipSprite(role);
        this.sprite.name = this.state.name;
      }
      this.sprite.setEffect(getData().effect);
      return;
    }
    rebuildSprite(pose);
  }

  /**
   * Holds the Role only; no sprite is built.
   */
  public HeroView(Role role)
  {
    super(role.id, role.name);
    String[] arrowLabels = { "向上", "减少", "增加", "向下" };
    String[] equipLabels = { "装备", "卸下", "查看", "获得" };
    setState(role);
  }

  /**
   * Copies through a copied Role with pose 1, so the copy carries the posed sprite; id and name
   * are then taken from this hero rather than from the Role.
   */
  public final Npc copy() {
    Npc copy = new HeroView((Role)getData().copy(), 1);
    copy.id = this.id;
    copy.name = this.name;
    return copy;
  }

  public final Role getData() {
    return (Role)this.state;
  }

  /** The saved position is known (mapX and mapY are not negative): enter the map there. */
  public final boolean hasMapPosition() {
    return this.mapX >= 0 && this.mapY >= 0;
  }

  /**
   * This and the five accessors after it all return the same Role as getData.
   */
  public final Role getInventory() {
    return getData();
  }

  public final Role getStable() {
    return getData();
  }

  public final Role getRole() {
    return getData();
  }

  public final Role getProfile() {
    return getData();
  }

  public final Role getDepot() {
    return getData();
  }

  public final Role getPlayerData() {
    return getData();
  }

  /**
   * Same result as loadSkillImages.
   */
  public static Image[] getChoices() {
    return loadSkillImages();
  }

  /**
   * Slices the twenty icon frames into an array; needs skillIconStrip from the static initializer.
   */
  public static Image[] loadSkillImages() {
    Image[] images = new Image[20];
    for (int i = 0; i < 20; i++) {
      images[i] = skillIconStrip.getFrame(i);
    }
    return images;
  }

  /**
   * Draws only while this hero is within 64 pixels across and 32 down of the player on screen. The
   * leader gets an animated cursor stepping one frame every two ticks; grade, faction, title and
   * name appear only while setting [0][4] is 1. The grade shows only when it differs from the
   * player's, the title sits above the faction when both exist, and the name colour follows evil
   * as nameColorLevels sets out.
   */
  public final void drawLabel(Graphics g) {
    int[] pos = screenPosition();
    Npc player = MainMIDlet.canvas.player;
    int[] playerPos = player.screenPosition();
    if (pos != null && playerPos != null && Math.abs(pos[0] - playerPos[0]) < 64 && Math.abs(pos[1] - playerPos[1]) < 32) {
      int y = pos[1] - this.sprite.bottomOffset;
      if (isLeader() && this.visible) {
        selectCursor.drawFrame(g, (MainMIDlet.tick >> 1) % 3, pos[0], y);
      }
      if (MainCanvas.settingValues[0][4] == 1) {
        if (getData().grade != ((Role)player.state).grade) {
          Npc.fontSmall.drawFrame(g, getData().grade, pos[0] - MainMIDlet.font.stringWidth(this.sprite.name) / 2 - 8, y - MainMIDlet.lineHeight / 2);
        }

        int guildY = y - MainMIDlet.lineHeight + 2;
        if (getData().faction != null) {
          MainMIDlet.drawText(g, getData().faction, pos[0], guildY, 33, 16711680, this.nameColors[0]);
        }

        if (getData().title != null && !"".equals(getData().title)) {
          MainMIDlet.drawText(g, getData().title, pos[0], getData().faction != null ? guildY - MainMIDlet.lineHeight + 2 : guildY, 33, 0, getData().titleColor);
        }

        if (getData().evil <= this.nameColorLevels[0]) {
          MainMIDlet.drawText(g, this.name, pos[0], y, 33, 7354917, getData().warFlag > 0 ? this.nameColors[3] : this.nameColors[0]);
          return;
        }
        if (getData().evil <= this.nameColorLevels[1]) {
          MainMIDlet.drawText(g, this.name, pos[0], y, 33, 7354917, this.nameColors[1]);
          return;
        }
        MainMIDlet.drawText(g, this.name, pos[0], y, 33, 7354917, this.nameColors[2]);
      }
    }
  }

  /**
   * Builds the greyed placeholder for an empty slot: icon id 15 maps morale 0, 1, 2, 3 to
   * number-font frames 6, 4, 0, 2; other ids use that faceImages entry directly.
   */
  private PixelImage createSlotIcon(int slot) {
    PixelImage icon = null;
    if (this.slotIconIds[slot] == 15) {
      switch (getData().morale) {
      case 0:
        icon = new PixelImage(Equipment.numberFont.getFrame(6));
        break;
      case 1:
        icon = new PixelImage(Equipment.numberFont.getFrame(4));
        break;
      case 2:
        icon = new PixelImage(Equipment.numberFont.getFrame(0));
        break;
      case 3:
        icon = new PixelImage(Equipment.numberFont.getFrame(2));
        break;
      default:
        break;
      }
    } else {
      icon = new PixelImage(ResManager.faceImages[this.slotIconIds[slot]]);
    }

    icon.toGrayscale();
    return icon;
  }

  /**
   * Prepares the character panel and must run before drawDetails or handleKey9, which use
   * previewSprite, addedPoints, arrowCursor and slotIcons. tab and subState return to 0 and
   * pending points are cleared, so each opening starts on the info tab.
   */
  public final void openMode(int mode) {
    this.scrollX = 240;
    this.previewSprite = this.sprite.copy();
    this.previewSprite.setEffect(-1);
    this.previewSprite.name = "";
    this.previewSprite.setDirection((byte)5);
    this.previewSprite.setAction((byte)1);
    this.panelMode = mode;
    MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24 });
    this.tab = 0;
    this.subState = 0;
    this.addedPoints = new int[4];
    this.arrowCursor = new Cursor(ResManager.faceImages[16], 4, 1);
    this.slotIcons = new PixelImage[this.slotIconIds.length];

    if (this.labelBack == null) {
      this.labelBack = PixelImage.createSolid((MainMIDlet.charWidth << 1) + 12, MainMIDlet.lineHeight, -1291911168);
    }
    if (this.previewBack == null) {
      this.previewBack = PixelImage.createSolid(100, 165, 1728053247);
    }
    if (this.panelBack == null) {
      this.panelBack = PixelImage.createSolid(236, 222, 1711276032);
    }
    if (this.slotBack == null) {
      this.slotBack = PixelImage.createSolid(55, 55, 1711276032);
    }
    if (this.slotSelectedBack == null) {
      this.slotSelectedBack = PixelImage.createSolid(55, 55, 1727987712);
    }
  }

  /**
   * Paints the panel for the current tab. Tab headers are centred at 120 + (i - 1) * 40, that is
   * 80, 120 and 160; the left arrow appears except on tab 0 and the right arrow except on tab 2.
   */
  public final void drawDetails(Graphics g)
  {
    MainCanvas.drawFullBackground(g);
    MainCanvas.drawTitledPanel(g, this.margin, this.margin, 240 - 2 * this.margin, MainMIDlet.lineHeight + 4, null);

    for (int i = 0; i < this.tabTitles.length; i++) {
      int color = 16774102;
      if (i == this.tab) {
        g.drawImage(ResManager.uiImages[31], 120 + (i - 1) * 40, this.margin, 17);
        color = 16187136;
      }
      MainMIDlet.drawText(g, this.tabTitles[i], 120 + (i - 1) * 40, this.margin + 4, 17, 0, color);
    }

    if (this.tab != 0) {
      g.drawRegion(ResManager.uiImages[1], 0, 0, ResManager.uiImages[1].getWidth(), ResManager.uiImages[1].getHeight(), 2, 120 - MainMIDlet.charWidth - 40 - 10, this.margin + 4 + (MainMIDlet.lineHeight >> 1), 10);
    }

    if (this.tab != 2) {
      g.drawImage(ResManager.uiImages[1], 170 + MainMIDlet.charWidth, 4 + this.margin + (MainMIDlet.lineHeight >> 1), 10);
    }
    switch (this.tab) {
    case 0:
    {
      MainCanvas.drawBorderedBox(g, 108, 41, 134, 165, MainCanvas.PANEL_PATTERN, 2950917);
      MainCanvas.drawBorderedBox(g, 3, 207 + MainMIDlet.lineHeight + 6, 236, 75 - MainMIDlet.lineHeight - 6, MainCanvas.PANEL_PATTERN, 2950917);
      MainCanvas.drawBorderedBox(g, 3, 41, 100, 165, MainCanvas.PORTRAIT_PATTERN, 1839119);
      MainCanvas.drawMaskedImage(g, 108, 41, 134, 165, "1111", ResManager.uiImages[8]);
      MainCanvas.drawMaskedImage(g, 3, 207, 236, 75, "1111", ResManager.uiImages[8]);
      MainCanvas.drawBorderedBox(g, 3, 207, 236, MainMIDlet.lineHeight + 6, MainCanvas.PANEL_PATTERN, 2950917);
      MainCanvas.drawShadow(g, 3, 41, 100, 165);
      this.previewSprite.frameIndex++;
      this.previewSprite.paint(g, 53, 133);

      g.setColor(13186054);
      // Faction name indexed by grade.
      g.drawString("势力【" + GameDataTables.factionNames[getData().grade] + "】", 53, 143, 17);
      if (getData().extraName != null && !"".equals(getData().extraName)) {
        g.drawString(getData().extraName, 53, 143 + MainMIDlet.lineHeight, 17);
      }
      for (int i = 0; i < INFO_LABELS.length; i++) {
        MainMIDlet.drawText(g, INFO_LABELS[i], infoPositions[i][0] + 3, infoPositions[i][1], 20, 0, 16187136);
      }

      MainMIDlet.drawText(g, this.name, infoPositions[0][0] + valueOffset, infoPositions[0][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, this.state.getStat(0) + "", infoPositions[1][0] + valueOffset, infoPositions[1][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, getData().title.equals("") ? "无" : getData().title, infoPositions[2][0] + valueOffset, infoPositions[2][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, GameDataTables.jobNames[getData().morale], infoPositions[3][0] + valueOffset, infoPositions[3][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, getData().note.equals("") ? "无" : getData().note, infoPositions[4][0] + valueOffset, infoPositions[4][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, getData().faction != null ? getData().faction : "无", infoPositions[5][0] + valueOffset, infoPositions[5][1], 20, 0, 16774102);

      // Own panel: exp bar and real combat values; any other mode shows "***" for the combat
      // values.
      if (this.panelMode == 0) {
        // Exp bar fill in whole percent, one pixel column each. Above 10,000,000 the requirement
        // is divided by 100 instead of multiplying exp by 100, a product that could pass int range
        // at such sizes; e.g. exp 30 of 120 gives 100 * 30 / 120 = 25 columns.
        int filled = getData().kind > 10000000 ? getData().getStat(1) / (getData().kind / 100) : 100 * getData().getStat(1) / getData().kind;

        MainCanvas.drawBorderedBox(g, 11 + this.labelWidth + 20, 215, 100, 13, expBarColors, 16115306);
        for (int i = 0; i < filled; i++) {
          g.drawImage(ResManager.uiImages[40], 13 + this.labelWidth + 20 + i, 217, 20);
        }
        // Same split for the percent text, to two decimal places.
        String percent = getData().kind > 10000000
            ? MainMIDlet.formatDecimal(getData().getStat(1), getData().kind / 100, 2) + "%"
            : MainMIDlet.formatDecimal(getData().getStat(1) * 100, getData().kind, 2) + "%";
        MainMIDlet.drawText(g, percent, 111 + this.labelWidth + 30, 212, 20, 0, 16774102);

        // Stat 6 is shown alone when it exceeds stat 7, otherwise as stat 6/stat 7.
        if (this.state.getStat(6) > this.state.getStat(7))
          MainMIDlet.drawText(g, this.state.getStat(6) + "", infoPositions[7][0] + this.labelWidth, infoPositions[7][1], 20, 0, 16774102);
        else {
          MainMIDlet.drawText(g, this.state.getStat(6) + "/" + this.state.getStat(7), infoPositions[7][0] + this.labelWidth, infoPositions[7][1], 20, 0, 16774102);
        }
        MainMIDlet.drawText(g, this.state.getStat(8) + "", infoPositions[8][0] + this.labelWidth, infoPositions[8][1], 20, 0, 16774102);
        MainMIDlet.drawText(g, this.state.getStat(9) + "", infoPositions[9][0] + this.labelWidth, infoPositions[9][1], 20, 0, 16774102);
        MainMIDlet.drawText(g, this.state.getStat(10) + "", infoPositions[10][0] + this.labelWidth, infoPositions[10][1], 20, 0, 16774102);
        return;
      }
      MainMIDlet.drawText(g, "***", infoPositions[7][0] + this.labelWidth, infoPositions[7][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", infoPositions[8][0] + this.labelWidth, infoPositions[8][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", infoPositions[9][0] + this.labelWidth, infoPositions[9][1], 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", infoPositions[10][0] + this.labelWidth, infoPositions[10][1], 20, 0, 16774102);
      return;
    }
    case 1:
    {
      for (int i = 0; i < attrBoxes.length; i++) {
        MainCanvas.drawBorderedBox(g, attrBoxes[i][0], attrBoxes[i][1], attrBoxes[i][2], attrBoxes[i][3], MainCanvas.PANEL_PATTERN, 2950917);
        MainCanvas.drawMaskedImage(g, attrBoxes[i][0], attrBoxes[i][1], attrBoxes[i][2], attrBoxes[i][3], "1111", ResManager.uiImages[8]);
      }

      for (int i = 0; i < attrLabels.length; i++) {
        MainMIDlet.drawText(g, attrLabels[i], attrPositions[i][0], attrPositions[i][1], 20, 0, 16187136);
      }

      // Tip for the selected attribute while allocating, otherwise the general hint; a masked
      // panel shows neither.
      if (this.panelMode == 0 && this.subState == 1)
        MainMIDlet.drawText(g, this.tipTexts[this.attrIndex], 0 + this.scrollX, 30, 20, 0, 16774102);
      else if (this.panelMode == 0)
        MainMIDlet.drawText(g, this.hintText, 0 + this.scrollX, 30, 20, 0, 16774102);

      if (this.scrollX > -100)
        this.scrollX -= 2;
      else {
        this.scrollX = 240;
      }
      // Four allocatable attributes, stats 14 to 17, shown with their pending points added.
      for (int i = 0; i < 4; i++) {
        if (this.panelMode == 0 && this.subState == 1) {
          // Points still free: stat 18 minus all pending points, e.g. 5 - (2 + 1 + 0 + 1) = 1, so
          // the increase arrow still shows frame 0.
          int remaining = getData().getStat(18) - this.addedPoints[0] - this.addedPoints[1] - this.addedPoints[2] - this.addedPoints[3];
          // Rows start three lines below the box top, level with attrPositions 1 to 4.
          int y = 41 + MainMIDlet.lineHeight * (i + 3) + 3;
          // On the selected row attrColumn decides which arrow is drawn every frame; unselected
          // rows draw both arrows every frame.
          if (i == this.attrIndex) {
            if (this.attrColumn == 0) {
              if (remaining > 0)
                this.arrowCursor.drawFrame(g, 0, 98, y);
              else {
                this.arrowCursor.drawFrame(g, 2, 98, y);
              }
              // the selected column blinks
              if ((MainMIDlet.tick >> 2 & 1) == 1)
                this.arrowCursor.drawFrame(g, this.addedPoints[i] != 0 ? 1 : 3, attrPositions[1][0] + (this.labelWidth >> 1), y);
            }
            else {
              this.arrowCursor.drawFrame(g, this.addedPoints[i] != 0 ? 1 : 3, attrPositions[1][0] + (this.labelWidth >> 1), y);
              if ((MainMIDlet.tick >> 2 & 1) == 1) {
                if (remaining > 0)
                  this.arrowCursor.drawFrame(g, 0, 98, y);
                else
                  this.arrowCursor.drawFrame(g, 2, 98, y);
              }
            }
          }
          else {
            this.arrowCursor.drawFrame(g, this.addedPoints[i] != 0 ? 1 : 3, attrPositions[1][0] + (this.labelWidth >> 1), y);
            if (remaining > 0)
              this.arrowCursor.drawFrame(g, 0, 98, y);
            else {
              this.arrowCursor.drawFrame(g, 2, 98, y);
            }
          }
        }
        if (this.panelMode == 0)
          MainMIDlet.drawText(g, getData().getStat(i + 14) + this.addedPoints[i] + "", 23 + this.labelWidth, 41 + MainMIDlet.lineHeight * (i + 3), 20, 0, 16774102);
        else {
          MainMIDlet.drawText(g, "***", 23 + this.labelWidth, 41 + MainMIDlet.lineHeight * (i + 3), 20, 0, 16774102);
        }
      }

      if (this.panelMode == 0) {
        // Free points after pending ones, beside the remaining-points label.
        MainMIDlet.drawText(g, getData().getStat(18) - getSpentPoints() + "", 23 + MainMIDlet.font.stringWidth("剩余:"), attrPositions[0][1], 20, 0, 16774102);
        // Stats 2 and 4, then 3 and 5, shown as slash-separated pairs.
        MainMIDlet.drawText(g, this.state.getStat(2) + "/" + this.state.getStat(4), 115 + this.labelWidth - 10, 49, 20, 0, 16774102);
        MainMIDlet.drawText(g, this.state.getStat(3) + "/" + this.state.getStat(5), 115 + this.labelWidth - 10, 49 + MainMIDlet.lineHeight, 20, 0, 16774102);

        if (this.state.getStat(6) > this.state.getStat(7))
          MainMIDlet.drawText(g, this.state.getStat(6) + "", 115 + this.labelWidth - 9, 109, 20, 0, 16774102);
        else {
          MainMIDlet.drawText(g, this.state.getStat(6) + "/" + this.state.getStat(7), 115 + this.labelWidth - 9, 109, 20, 0, 16774102);
        }
        MainMIDlet.drawText(g, this.state.getStat(8) + "", 115 + this.labelWidth - 9, 109 + MainMIDlet.lineHeight, 20, 0, 16774102);
        MainMIDlet.drawText(g, this.state.getStat(9) + "", 115 + this.labelWidth - 9, 109 + (MainMIDlet.lineHeight << 1), 20, 0, 16774102);
        MainMIDlet.drawText(g, this.state.getStat(10) + "", 115 + this.labelWidth - 9, 109 + MainMIDlet.lineHeight * 3, 20, 0, 16774102);
        // Stats 11 to 13 go through formatDecimal with divisor 100 and two places; charm is shown
        // as a plain integer.
        MainMIDlet.drawText(g, MainMIDlet.formatDecimal(this.state.getStat(11), 100, 2), 11 + MainMIDlet.font.stringWidth("暴"), 208, 20, 0, 16774102);
        MainMIDlet.drawText(g, MainMIDlet.formatDecimal(this.state.getStat(12), 100, 2), 11 + MainMIDlet.font.stringWidth("闪") + 118, 208, 20, 0, 16774102);
        MainMIDlet.drawText(g, MainMIDlet.formatDecimal(this.state.getStat(13), 100, 2), 11 + MainMIDlet.font.stringWidth("命"), 208 + (MainMIDlet.lineHeight * 3 >> 1), 20, 0, 16774102);
        MainMIDlet.drawText(g, Integer.toString(getData().charm), 11 + MainMIDlet.font.stringWidth("魅") + 118, 208 + (MainMIDlet.lineHeight * 3 >> 1), 20, 0, 16774102);
        return;
      }
      MainMIDlet.drawText(g, "***", 23 + MainMIDlet.font.stringWidth("剩余:"), 41 + MainMIDlet.lineHeight, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 10, 49, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 10, 49 + MainMIDlet.lineHeight, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 9, 109, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 9, 109 + MainMIDlet.lineHeight, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 9, 109 + (MainMIDlet.lineHeight << 1), 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 115 + this.labelWidth - 9, 109 + MainMIDlet.lineHeight * 3, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 11 + MainMIDlet.font.stringWidth("暴"), 208, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 11 + MainMIDlet.font.stringWidth("闪") + 118, 208, 20, 0, 16774102);
      MainMIDlet.drawText(g, "***", 11 + MainMIDlet.font.stringWidth("命"), 208 + (MainMIDlet.lineHeight * 3 >> 1), 20, 0, 16774102);
      // Charm stays visible even on a masked panel.
      MainMIDlet.drawText(g, Integer.toString(getData().charm), 11 + MainMIDlet.font.stringWidth("魅") + 118, 208 + (MainMIDlet.lineHeight * 3 >> 1), 20, 0, 16774102);
      return;
    }
    case 2:
      // The selected slot gets corner images 10 to 13 and the others 14 to 17, each anchored to
      // one corner of the 55-pixel box.
      for (int n = 0; n < this.slotPositions.length; n++) {
        if (n == this.selectedSlot) {
          g.drawImage(ResManager.uiImages[12], this.slotPositions[n][0], this.slotPositions[n][1], 20);
          g.drawImage(ResManager.uiImages[13], this.slotPositions[n][0] + 55, this.slotPositions[n][1], 24);
          g.drawImage(ResManager.uiImages[10], this.slotPositions[n][0], this.slotPositions[n][1] + 55, 36);
          g.drawImage(ResManager.uiImages[11], this.slotPositions[n][0] + 55, this.slotPositions[n][1] + 55, 40);
        }
        else
        {
          g.drawImage(ResManager.uiImages[16], this.slotPositions[n][0], this.slotPositions[n][1], 20);
          g.drawImage(ResManager.uiImages[17], this.slotPositions[n][0] + 55, this.slotPositions[n][1], 24);
          g.drawImage(ResManager.uiImages[14], this.slotPositions[n][0], this.slotPositions[n][1] + 55, 36);
          g.drawImage(ResManager.uiImages[15], this.slotPositions[n][0] + 55, this.slotPositions[n][1] + 55, 40);
        }

        // Slot 9 is the card part tracked by targetId and slot 11 the one tracked by owner; once
        // set, a fixed face image stands for the card.
        if (n == 9) {
          if (getData().targetId != -1) {
            g.drawImage(ResManager.faceImages[3], this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 5, 33);
          }
          else if (this.slotIcons[n] == null)
            this.slotIcons[n] = createSlotIcon(n);
          else
            this.slotIcons[n].drawAligned(g, this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 5, 33);
        }
        else if (n == 11) {
          if (getData().owner != -1) {
            g.drawImage(ResManager.faceImages[1], this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 5, 33);
          }
          else if (this.slotIcons[n] == null)
            this.slotIcons[n] = createSlotIcon(n);
          else
            this.slotIcons[n].drawAligned(g, this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 5, 33);
        }
        else {
          // Worn equipment draws itself; an empty slot builds its placeholder on one paint and
          // draws it from the next paint on.
          Equipment equipment;
          if ((equipment = getData().getBuilding(slotTypes[n])) != null) {
            equipment.drawAt(g, this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 10);
          } else if (this.slotIcons[n] == null)
            this.slotIcons[n] = createSlotIcon(n);
          else {
            this.slotIcons[n].drawAligned(g, this.slotPositions[n][0] + 27, this.slotPositions[n][1] + 55 - 10, 33);
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Key handler of the character panel, driven by subState. Key code 8192 moves forward through
   * the tabs; other keys move the attribute cursor and pending points on tab 1 or the slot cursor
   * on tab 2.
   */
  public final void handleKey9(int key)
  {
    switch (this.subState) {
    case 0:
      if (key == 8192) {
        if (this.panelMode == 1) {
          this.tab = 1;
          this.subState = 1;
          MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24 });
          return;
        }
        // Own panel: tab 0 to 1, starting on the first attribute in the increase column.
        this.tab++;
        this.subState = 1;
        this.attrIndex = 0;
        this.attrColumn = 1;
        MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24, 32 });
      }
      return;
    case 1:
      switch (key) {
      // Up and down wrap within rows 0 to 3.
      case 2:
      case 1048576:
        if (this.attrIndex == 0) this.attrIndex = 3;
        else if (this.attrIndex > 0) this.attrIndex--;
        break;
      case 4:
      case 4194304:
        if (this.attrColumn > 0) this.attrColumn--;
        break;
      case 32:
      case 16777216:
        if (this.attrColumn <= 0) this.attrColumn++;
        break;
      case 64:
      case 67108864:
        if (this.attrIndex == 3) this.attrIndex = 0;
        else this.attrIndex++;
        break;
      // Apply: the decrease column removes one pending point, not below 0; the increase column
      // adds one only while free points remain.
      case 256:
      case 8388608:
        if (this.attrColumn == 0) {
          if (this.addedPoints[this.attrIndex] > 0) this.addedPoints[this.attrIndex]--;
          break;
        }
        if (getData().getStat(18) - this.addedPoints[0] - this.addedPoints[1] - this.addedPoints[2] - this.addedPoints[3] > 0) this.addedPoints[this.attrIndex]++;
        break;
      // Leaving the attributes tab with pending points asks GuildScreen to confirm them instead of
      // moving on.
      case 8192:
        if (this.panelMode == 1) {
          this.tab++;
          this.subState++;
          MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24, 40 });
          return;
        }
        if (getSpentPoints() != 0) {
          GuildScreen.getInstance().promptAddPoints(false);
          break;
        }
        this.subState = 2;
        this.tab = 2;
        this.selectedSlot = 0;
        MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24, 40 });
        break;
      default:
        break;
      }
      return;
    case 2:
      switch (key) {
      // Slot grid of four rows of three. Up from the top row adds 9 to reach the bottom row, e.g.
      // slot 1 to 10.
      case 2:
      case 1048576:
        if (this.selectedSlot / 3 == 0)
          this.selectedSlot += 9;
        else if (this.selectedSlot / 3 > 0)
          this.selectedSlot -= 3;
        return;
      // Left in column 0 wraps to column 2 of the same row, e.g. 3 to 5.
      case 4:
      case 4194304:
        if (this.selectedSlot % 3 != 0 && this.selectedSlot != 9)
          this.selectedSlot--;
        else
          this.selectedSlot += 2;
        return;
      // Right in column 2 wraps to column 0, e.g. 8 to 6.
      case 32:
      case 16777216:
        if (this.selectedSlot % 3 == 2)
          this.selectedSlot -= 2;
        else
          this.selectedSlot++;
        return;
      // Down from the bottom row wraps to the top, e.g. 10 to 1; otherwise one row down.
      case 64:
      case 67108864:
        if (this.selectedSlot >= 9)
          this.selectedSlot -= 9;
        else if (this.selectedSlot / 3 <= 2)
          this.selectedSlot += 3;
        return;
      // Key code 8192 returns to the info tab.
      case 8192:
        this.subState = 0;
        this.tab = 0;
        MainMIDlet.canvas.setSoftKeys(new int[] { 21, 24, 0 });
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Leaves allocation mode and drops the slot placeholders; the next openMode allocates a fresh
   * array.
   */
  public final void closePanel()
  {
    this.subState = 0;
    this.slotIcons = null;
  }

  public final Equipment getItem(int part) {
    return getData().getBuilding(part);
  }

  /**
   * Sum of pending points; needs addedPoints from openMode.
   */
  public final int getSpentPoints() {
    return this.addedPoints[0] + this.addedPoints[1] + this.addedPoints[2] + this.addedPoints[3];
  }

  /**
   * Points the skill list at the Role's statuses and resets the cursor; an empty or missing list
   * shows a hint message instead.
   */
  public final void openSkillList() {
    this.listColumn = 0;
    this.listIndex = 0;
    this.listPage = 0;
    this.skills = this.state.statuses;
    if (this.skills == null || this.skills.size() == 0)
      MainMIDlet.canvas.showMessage("您可以去本势力的≮Cfb8cff主城找技能NPC≯C购买技能书来≮Cfb8cff学习技能≯C和进行原有≮Cfb8cff技能的升级≯C");
  }

  /**
   * Paints the skill screen: card and icon of the selected skill above, and a two-column list of
   * up to eight names in four rows starting at index listPage * 2. The highlight goes to column
   * listIndex % 2 and row (listIndex - listPage * 2) / 2; e.g. listIndex 9 on listPage 4 is row 0,
   * right column. Names whose width field is nonzero use the other colour, and bound skills show
   * their key label.
   */
  public final void paintSkills(Graphics g)
  {
    MainCanvas.drawTitle(g, "技能栏");
    MainCanvas.drawPanelFrame(g, 5, 25, 232, 140, 2950917);
    MainCanvas.drawPanelFrame(g, 5, 167, 232, MainCanvas.footerHeight, 2950917);
    MainCanvas.drawFramedPanel(g, 5, 25, 116, 140);
    MainCanvas.drawBorderedBox(g, 5, 25, 116, 140, MainCanvas.PORTRAIT_PATTERN, -1);
    MainCanvas.drawShadow(g, 5, 25, 116, 140);
    MainCanvas.drawFramedPanel(g, 123, 25, 116, 140);
    MainCanvas.drawBorderedBox(g, 123, 25, 116, 140, MainCanvas.PANEL_PATTERN, -1);
    MainCanvas.drawFramedPanel(g, 5, 167, 232, MainCanvas.footerHeight);

    if (this.skills != null && this.skills.size() != 0) {
      currentSkill().drawCard(g, 136, 37, 91, 115);
      currentSkill().drawAt(g, 63, 105);
      Npc.drawGaugeFrame(g, this.listIndex % 2 == 0 ? 6 : 124, 167 + MainMIDlet.lineHeight * ((this.listIndex - (this.listPage << 1)) / 2) + 2);

      for (int k = 0; k < 8; k++) {
        if (k + (this.listPage << 1) < this.skills.size()) {
          String skillName = ((Skill)this.skills.elementAt(k + (this.listPage << 1))).name;

          int keyIndex = -1;
          for (int n = 0; n < MainCanvas.SKILL_KEYS.length; n += 2) {
            if (skillName.equals(MainCanvas.SKILL_KEYS[n])) {
              keyIndex = n;
              break;
            }
          }
          if (((Skill)this.skills.elementAt(k + (this.listPage << 1))).width != 0)
            g.setColor(8847094);
          else {
            g.setColor(16774102);
          }
          if ((k & 1) == 0) {
            if (keyIndex != -1)
              Npc.drawNameLabel(g, skillKeyLabels[keyIndex / 2], ((Skill)this.skills.elementAt(k + (this.listPage << 1))).name, 10, 167 + MainMIDlet.lineHeight * (k / 2) + 3, 20);
            else
              Npc.drawNameLabel(g, null, ((Skill)this.skills.elementAt(k + (this.listPage << 1))).name, 10, 167 + MainMIDlet.lineHeight * (k / 2) + 3, 20);
          }
          else if (keyIndex != -1)
            Npc.drawNameLabel(g, skillKeyLabels[keyIndex / 2], ((Skill)this.skills.elementAt(k + (this.listPage << 1))).name, 128, 167 + MainMIDlet.lineHeight * (k / 2) + 3, 20);
          else
            Npc.drawNameLabel(g, null, ((Skill)this.skills.elementAt(k + (this.listPage << 1))).name, 128, 167 + MainMIDlet.lineHeight * (k / 2) + 3, 20);
        }
      }
    }
  }

  /**
   * Moves the skill cursor by key code. Up steps one row back and turns back a page of four rows
   * when it passes the page top; from the first row of the first page it wraps to the last row.
   * Left and right switch columns within a row, and down steps a row, wrapping to the first row
   * and page 0 at the end.
   */
  public final void scrollSkills(int key) {
    switch (key) {
    case 2:
    case 1048576:
    {
      // e.g. listIndex 8 on listPage 4 becomes 6, which is above the page start at index 8, so
      // listPage drops to 0.
      if ((this.listIndex != 0 && this.listIndex != 1) || this.listPage != 0) {
        this.listIndex -= this.listIndex > 1 ? 2 : 0;
        if (this.listIndex - (this.listPage << 1) < 0) {
          this.listPage -= 4;
          return;
        }
        break;
      }
      // wrap from the first row to the last one
      int size = this.skills.size();
      // Even count: same column of the last row. Odd count: the last row holds one item, so e.g.
      // size 7 sends index 0 to 6 and index 1 to 5.
      if (this.skills.size() % 2 == 0)
        this.listIndex = this.skills.size() - 2 + this.listIndex;
      else
        this.listIndex = this.skills.size() - 1 - this.listIndex;
      // Exactly eight skills fit on page 0, so the page stays.
      if (size / 8 == 1 && size % 8 == 0) {
        break;
      }
      // The last page begins at row (size / 8) * 4, e.g. size 10 gives listPage 4, index 8. A
      // count divisible by 8 has nothing there, so it steps back a page (size 16: 8, then 4); so
      // does the right column when one item overflows, as size 9 sends index 1 to 7 on page 0.
      this.listPage = size / 8 << 2;
      if ((this.listColumn == 1 && size % 8 == 1) || size % 8 == 0) {
        this.listPage -= 4;
        return;
      }
      // A target eight past the page start lies beyond its four rows, so step back a page.
      if (this.listIndex - (this.listPage << 1) - 8 == 0) {
        this.listPage -= 4;
        return;
      }
      break;
    }
    case 4:
    case 4194304:
      // Left from column 1 selects the neighbour in column 0.
      if (this.listColumn == 1 && this.skills != null) {
        this.listIndex -= this.listIndex > 0 ? 1 : 0;
        this.listColumn = 0;
        return;
      }
      break;
    case 32:
    case 16777216:
      // Right moves to column 1 only when a next skill exists.
      if (this.listColumn == 0 && this.skills != null && this.listIndex < this.skills.size() - 1) {
        this.listIndex++;
        this.listColumn = 1;
        return;
      }
      break;
    case 64:
    case 67108864:
    {
      // Odd and even counts differ only in how the wrap to the first row is reached; in both, the
      // wrap keeps listColumn and resets listPage.
      int size = 0;
      if (this.skills != null) size = this.skills.size();
      if ((size & 1) == 1) {
        if (size - this.listIndex > 2) {
          this.listIndex += 2;
        } else if (size - this.listIndex > 1) {
          this.listIndex = this.listColumn > 0 ? 1 : 0;
          this.listPage = 0;
        } else {
          this.listIndex = this.listColumn > 0 ? 1 : 0;
          this.listPage = 0;
        }
        // Operator precedence makes this (4 + listPage) << 1, the first index past the current
        // page; once the cursor reaches it and more skills follow, the page advances by four rows,
        // e.g. listPage 0, listIndex 8 and 10 skills give listPage 4.
        if (this.listIndex - (4 + this.listPage << 1) >= 0 && size - (this.listPage << 1) - 8 > 0) {
          this.listPage += 4;
          return;
        }
        break;
      }
      if (size - this.listIndex > 2) {
        this.listIndex += 2;
      } else {
        this.listIndex = this.listColumn > 0 ? 1 : 0;
        this.listPage = 0;
      }
      if (this.listIndex - (4 + this.listPage << 1) >= 0 && size - (this.listPage << 1) - 8 > 0) {
        this.listPage += 4;
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Selected skill by absolute index; null when the list is empty or unset.
   */
  public final Skill currentSkill() {
    if (this.skills != null && this.skills.size() != 0) {
      return (Skill)this.skills.elementAt(this.listIndex);
    }
    return null;
  }

  /**
   * Prepares the task list: cursor to the top of page 0 and tasks bound to the Role's items. With
   * no tasks it sets listColumn to 1, shows a hint naming the city NPCs whose sprite bit group 1
   * is 2 or 3, joined by 、, and changes the soft keys; otherwise it refreshes every task and
   * builds the first one's conditions text.
   */
  public final void loadTasks()
  {
    this.listPage = 0;
    this.listColumn = 0;
    this.listIndex = 0;
    this.tasks = getData().items;
    if (this.tasks.size() == 0) {
      this.listColumn = 1;
      int count = 0;
      this.taskHint = new String();
      this.taskHint = this.taskHint + "您可以去本城中";
      Enumeration npcs = MainMIDlet.canvas.tabs[0].unitsById.elements();
      while (npcs.hasMoreElements()) {
        Npc npc;
        if ((npc = (Npc)npcs.nextElement()).sprite.getBits((byte)1) != 2 && npc.sprite.getBits((byte)1) != 3) {
          continue;
        }
        count++;
        this.taskHint = this.taskHint + npc.name + "、";
      }

      // Drops the trailing separator; when no NPC matched it trims the prefix instead, but the
      // count check below then replaces the whole hint.
      this.taskHint = this.taskHint.substring(0, this.taskHint.length() - 1);
      this.taskHint = this.taskHint + "NPC处接任务";

      if (count == 0) {
        this.taskHint = "在城市中,头上有≮Cff2143!≯C的NPC表示有隐藏任务,头上带有≮Cff2143?≯C的NPC是可以交还任务的。";
      }

      MainMIDlet.canvas.setSoftKeys(new int[] { 0, 24, 31 });
      MainMIDlet.canvas.showMessage(this.taskHint);
      return;
    }
    int size = this.tasks.size();
    // Refreshes from the last task down to the first.
    while (--size >= 0) {
      Task task = (Task)this.tasks.elementAt(size);
      task.refreshState();
      task.refreshPanel();
    }
    this.taskText = buildTaskText((Task)this.tasks.elementAt(0));
  }

  /**
   * Conditions of one task, laid out in the fixed box at taskTextY.
   */
  private static RichTextView buildTaskText(Task task)
  {
    StringBuffer buffer = new StringBuffer();
    task.appendConditions(buffer);
    RichTextView text = new RichTextView(buffer.toString(), MainMIDlet.font, 230, taskTextHeight);
    text.setAlignment(20);
    text.setOrigin(10, taskTextY);
    text.setColor(10808844);
    return text;
  }

  /**
   * Sends request 4/15 with the text under this hero's id; the second argument is not written.
   */
  public final void sendCommand(String text, int unused) throws IOException
  {
    MainCanvas canvas = MainMIDlet.canvas;
    DataBuffer buffer = new DataBuffer();
    buffer.output.writeUTF(text);
    Message message = new Command2((byte)4, (byte)15, this.id, 0, buffer);
    message.listener = this;
    canvas.wapConnection.send(message);
  }

  /**
   * Paints the current page: rows = the smaller of tasksPerPage and the tasks left from this page,
   * e.g. 25 tasks, 11 per page, page 2 shows 25 - 22 = 3 rows. Each row shows the title tagged
   * done when task.state is 2, and the footer reads page/total with the total rounded up, 3 here.
   */
  public final void drawTaskList(Graphics g) {
    MainCanvas.drawTitle(g, "任务栏");
    MainCanvas.drawFramedPanel(g, 5, 25, 230, taskListHeight + taskTextHeight + 15);
    if (this.tasks.size() != 0) {
      int count = this.tasks.size() > tasksPerPage ? (this.tasks.size() - this.listPage * tasksPerPage > tasksPerPage ? tasksPerPage : this.tasks.size() - this.listPage * tasksPerPage) : this.tasks.size();
      for (int i = 0; i < count; i++) {
        Task task = (Task)this.tasks.elementAt(i + this.listPage * tasksPerPage);
        if (this.listIndex == i) {
          g.setColor(2950917);
          g.fillRect(8, 25 + MainMIDlet.lineHeight * i + 3, 224, MainMIDlet.lineHeight);
          g.drawImage(ResManager.uiImages[27], 8, 25 + MainMIDlet.lineHeight * i + (MainMIDlet.lineHeight >> 1) + 3, 6);
        }
        this.taskText.paint(g);
        MainCanvas.updatePanel(this.taskText);
        g.setColor(16774102);
        g.drawString(task.title + (task.state == 2 ? "(完成)" : "(未完成)"), 5 + (MainMIDlet.charWidth << 1) + 3, 25 + MainMIDlet.lineHeight * i + 3, 20);
      }
      g.setColor(16774102);
      g.drawString((this.listPage + 1) + "/" + (this.tasks.size() % tasksPerPage == 0 ? this.tasks.size() / tasksPerPage : this.tasks.size() / tasksPerPage + 1), 120, 25 + taskListHeight - 3, 17);
    }
  }

  /**
   * Moves the task cursor and rebuilds the conditions text for the new task. Up and down wrap
   * within the rows of the current page; left and right jump a page, wrapping between page 0 and
   * the last page (size - 1) / tasksPerPage, and return to row 0. With 25 tasks and 11 per page,
   * left from page 0 goes to page 2, where up from row 0 goes to row 2.
   */
  public final void scrollTasks(int key) {
    switch (key) {
    case 2:
    case 1048576:
      this.listIndex = this.listIndex <= 0 ? (this.tasks.size() - this.listPage * tasksPerPage > tasksPerPage ? tasksPerPage - 1 : this.tasks.size() - this.listPage * tasksPerPage - 1) : this.listIndex - 1;
      this.taskText = buildTaskText((Task)this.tasks.elementAt(this.listIndex + this.listPage * tasksPerPage));
      return;
    case 4:
    case 4194304:
      this.listIndex = 0;
      if (this.tasks.size() > tasksPerPage)
        this.listPage = this.listPage <= 0 ? (this.tasks.size() - 1) / tasksPerPage : this.listPage - 1;
      this.taskText = buildTaskText((Task)this.tasks.elementAt(this.listIndex + this.listPage * tasksPerPage));
      return;
    case 32:
    case 16777216:
      this.listIndex = 0;
      if (this.tasks.size() > tasksPerPage)
        this.listPage = this.listPage >= (this.tasks.size() - 1) / tasksPerPage ? 0 : this.listPage + 1;
      this.taskText = buildTaskText((Task)this.tasks.elementAt(this.listIndex + this.listPage * tasksPerPage));
      return;
    case 64:
    case 67108864:
      this.listIndex = this.listIndex >= (this.tasks.size() - this.listPage * tasksPerPage > tasksPerPage ? tasksPerPage - 1 : this.tasks.size() - this.listPage * tasksPerPage - 1) ? 0 : this.listIndex + 1;
      this.taskText = buildTaskText((Task)this.tasks.elementAt(this.listIndex + this.listPage * tasksPerPage));
      break;
    default:
      break;
    }
  }

  /**
   * Detaches each task's panel, then replaces this list with a new empty Vector; the Role's own
   * items Vector keeps its tasks.
   */
  public final void clearTasks()
  {
    int size = this.tasks.size();
    while (--size >= 0) {
      ((Task)this.tasks.elementAt(size)).panel = null;
    }
    this.tasks = new Vector();
  }

  /**
   * Selected task by row and page; null when listColumn is outside 0 and 1 or there are no tasks.
   */
  public final Task getSelectedTask() {
    if ((this.listColumn != 0 && this.listColumn != 1) || this.tasks.size() == 0) return null;
    return (Task)this.tasks.elementAt(this.listIndex + this.listPage * tasksPerPage);
  }

  /**
   * Standing sprite from the tables, with optional headwear and weapon layers, a random facing and
   * FRAMES_STAND.
   */
  private void initDefaultSprites(Role role) {
    createSprite(role);

    Image[] headImages = role.getHeadImages(role.variant);
    if (headImages != null) {
      Animation headwear = new Animation("", headwearParts, headwearFrames, headImages, 16845826);
      this.sprite.setHeadwear(headwear);
    }

    Image[] weaponImages = role.getWeaponImages();
    if (weaponImages != null) {
      short[][] parts = null;
      short[][][] frames = null;
      int hand = -1;
      switch (role.weaponType) {
      case 0:
      case 1:
        parts = weaponParts0;
        frames = weaponFrames0;
        hand = 0;
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        parts = weaponParts2;
        frames = weaponFrames2;
        hand = 1;
        break;
      case 6:
      case 7:
        parts = weaponParts6;
        frames = weaponFrames6;
        hand = 0;
        break;
      case 8:
        parts = weaponParts8;
        frames = weaponFrames8;
        hand = 0;
        break;
      default:
        break;
      }

      Animation weapon = new Animation("", parts, frames, weaponImages, 16845826);
      this.sprite.setWeapon(weapon, hand, role.weaponType);
    }

    this.sprite.setDirection((byte)MainMIDlet.random(8));
    this.sprite.setAnimating(true);
    this.sprite.setVisible(true);
    this.sprite.stateFrame = FRAMES_STAND;
  }

  /**
   * Takes ResManager's sprite for the owner and sets it standing toward direction 7, giving
   * twelve-frame sprites FRAMES_TWELVE; when there is none it falls back to the table-built
   * sprite.
   */
  private void loadEquipSprite(Role role) {
    this.sprite = ResManager.getSprite(role.owner);
    if (this.sprite == null) {
      initDefaultSprites(role);
      return;
    }
    this.sprite.setAction((byte)0);
    this.sprite.setVisible(true);
    this.sprite.setDirection((byte)7);
    this.sprite.setAnimating(true);
    this.sprite.stateFrame = this.sprite.frameData.length == 12 ? FRAMES_TWELVE : FRAMES_STAND;
  }

  /**
   * Asks the server to drop part of a bag stack or money, with kind picking the bag section: 0
   * equipment (4/2, with the bound flag), 1 props (5/2), 2 skills (6/2), 4 money (2/7). For kinds
   * 0 to 2 nothing is sent unless findByName finds the item with that time limit, and the count is
   * written negated. Money is sent as given but only when money >= -count, so a count of -50 needs
   * at least 50. Any other kind does nothing, and IOException is swallowed.
   */
  public final void sendItemAction(int kind, String itemName, int count, boolean bound, int timeLimit)
  {
    try
    {
      new StringBuffer().append("timeLimitID==").append(timeLimit).toString();
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer;
      Command2 command;
      switch (kind) {
      case 0:
        if (this.state.bag.findByName(itemName, 0, timeLimit) == null)
          return;
        buffer = new DataBuffer();
        buffer.output.writeInt(bound ? 1 : 0);
        buffer.output.writeUTF(itemName);
        buffer.output.writeInt(-count);
        buffer.output.writeInt(timeLimit);
        command = new Command2((byte)4, (byte)2, canvas.player.id, 0, buffer);
        command.ready = false;
        command.listener = this;
        ((MainCanvas)canvas).wapConnection.send(command);
        break;
      case 1:
        if (this.state.bag.findByName(itemName, 1, timeLimit) == null)
          return;
        buffer = new DataBuffer();
        buffer.output.writeUTF(itemName);
        buffer.output.writeInt(-count);
        buffer.output.writeInt(timeLimit);
        command = new Command2((byte)5, (byte)2, canvas.player.id, 0, buffer);
        command.ready = false;
        command.listener = this;
        ((MainCanvas)canvas).wapConnection.send(command);
        break;
      case 2:
        if (this.state.bag.findByName(itemName, 2, timeLimit) != null) {
          buffer = new DataBuffer();
          buffer.output.writeUTF(itemName);
          buffer.output.writeInt(-count);
          command = new Command2((byte)6, (byte)2, canvas.player.id, 0, buffer);
          command.ready = false;
          command.listener = this;
          ((MainCanvas)canvas).wapConnection.send(command);
        }
        return;
      case 4:
        if (this.state.bag.money >= -count) {
          buffer = new DataBuffer();
          buffer.output.writeInt(count);
          command = new Command2((byte)2, (byte)7, canvas.player.id, 0, buffer);
          command.ready = false;
          command.listener = this;
          ((MainCanvas)canvas).wapConnection.send(command);
          break;
        }
        return;
      default:
        return;
      }
    }
    catch (IOException e) {
    }
  }

  /**
   * Sends 2/8 with 1 and the two values, keeping them as args; the reply's level-up text becomes a
   * notice.
   */
  public final void changeAttribute(int first, int second) {
    try {
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeInt(1);
      buffer.output.writeInt(first);
      buffer.output.writeInt(second);
      Command2 command = new Command2((byte)2, (byte)8, canvas.player.id, 0, buffer);
      command.setArgs(new Object[] { new Integer(first), new Integer(second) });
      command.listener = this;
      ((MainCanvas)canvas).wapConnection.send(command);
      return;
    } catch (IOException e) {
      return;
    }
  }

  /**
   * State 1 accepts a task by name (9/1). Any other state reports it by id for a task the Role
   * already has (9/2), sending nothing when it has none; state 3 also forwards an onTask script
   * event with the state and name to the current script host NPC. The 9/2 reply removes the task
   * on state 3 or 0.
   */
  public final void sendTaskAccept(String taskName, int taskState) {
    MainCanvas canvas = MainMIDlet.canvas;
    try {
      if (taskState == 1) {
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeUTF(taskName);
        Command2 command = new Command2((byte)9, (byte)1, canvas.player.id, 0, buffer);
        command.ready = false;
        command.listener = this;
        ((MainCanvas)canvas).wapConnection.send(command);
        return;
      }
      Task task;
      if ((task = getData().findTask(taskName)) != null) {
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeInt(task.taskId);
        buffer.output.writeInt(taskState);
        Command2 command = new Command2((byte)9, (byte)2, canvas.player.id, 0, buffer);
        command.ready = false;
        command.setArgs(new Object[] { task, new Integer(taskState) });
        command.listener = this;
        ((MainCanvas)canvas).wapConnection.send(command);
        if (taskState == 3) {
          sendScriptEvent(ScriptQueue.current().host.name, "onTask", new String[] { taskState + "", taskName }, false);
        }
      }
      return;
    }
    catch (IOException e) {
      return;
    }
  }

  /**
   * Asks for task info by name (9/3); the reply builds an InfoCard carrying the script action and
   * state stored as args.
   */
  public final void showTaskInfo(String taskName, ScriptCommand action, int taskState) {
    try {
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(taskName);
      Command2 command = new Command2((byte)9, (byte)3, canvas.player.id, 0, buffer);
      command.listener = this;
      command.setArgs(new Object[] { action, new Integer(taskState) });
      ((MainCanvas)canvas).wapConnection.send(command);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Adds a friend (14/1); the reply shows a success message.
   */
  public final void addFriend(String target) {
    try {
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(target);
      Command2 command = new Command2((byte)14, (byte)1, canvas.player.id, 0, buffer);
      command.ready = false;
      command.listener = this;
      ((MainCanvas)canvas).wapConnection.send(command);
      return;
    }
    catch (IOException e) {
      return;
    }
  }

  /**
   * Same as addFriend, with request 14/5.
   */
  public final void addBlacklist(String target)
  {
    try {
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(target);
      Command2 command = new Command2((byte)14, (byte)5, canvas.player.id, 0, buffer);
      command.ready = false;
      command.listener = this;
      ((MainCanvas)canvas).wapConnection.send(command);
      return;
    }
    catch (IOException e) {
      return;
    }
  }

  /**
   * Requests use of a skill (6/4) with this hero as both sender and target; the reply re-reads
   * Role sections 1 and 2.
   */
  public final void sendSkillUse(Skill skill) {
    try {
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeInt(skill.id);
      buffer.output.writeInt(this.id);
      Command2 command = new Command2((byte)6, (byte)4, this.id, 0, buffer);
      command.listener = this;
      command.ready = false;
      MainMIDlet.canvas.wapConnection.send(command);
      return;
    }
    catch (IOException e) {
      return;
    }
  }

  /**
   * Uses a prop from a bag slot whose count carries the time limit, as elsewhere here. A timed
   * card of height 3 is unequipped from the current horse through GuildScreen; other timed cards
   * send 5/14 and lock input; untimed cards without a tag send 5/3 and count a pending use that
   * reply 5/3 takes back; a tagged card runs its own script's onUse locally with no arguments. A
   * null slot does nothing and any exception is swallowed.
   */
  public final void useItem(SlotState slot) {
    if (slot == null) return;
    try {
      Card card = (Card)slot.getItem();
      card.timeLimit = slot.count;
      if (card.timeLimit > 0 && card.height == 3) {
        Horse horse;
        if ((horse = getData().getItem(getData().curHorseId)) != null) {
          GuildScreen.getInstance().sendUnequipCard(card, horse);
        }
        return;
      }

      if (card.timeLimit > 0) {
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeInt(card.id);
        buffer.output.writeInt(card.timeLimit);
        Command2 command = new Command2((byte)5, (byte)14, this.id, 0, buffer);
        command.listener = this;
        command.setArgs(new Object[] { slot });
        command.ready = false;
        MainMIDlet.canvas.wapConnection.send(command);
        MainMIDlet.canvas.lockInput();
        return;
      }
      if (card.tag == null || card.tag.equals(""))
      {
        AnimationRunner.pendingUses++;
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeUTF(card.name);
        buffer.output.writeInt(1);
        buffer.output.writeInt(card.timeLimit);
        Command2 command = new Command2((byte)5, (byte)3, this.id, 0, buffer);
        command.listener = this;
        command.setArgs(new Object[] { slot });
        command.ready = false;
        MainMIDlet.canvas.wapConnection.send(command);
        MainMIDlet.canvas.lockInput();
        return;
      }
      ScriptQueue queue = new ScriptQueue(card.tag, new Npc(card.name));
      queue.dispatch("onUse", new Vector(), true);
      return;
    }
    catch (Exception e)
    {
      return;
    }
  }

  /**
   * Equips a bag item on a part (4/3). An item of rarity 3 is refused with a message when any
   * building slot already holds the same id. The slot and part go into args because the reply
   * places that very item.
   */
  public final void equipItem(SlotState slot, int part) {
    if (((Equipment)slot.getItem()).rarity == 3) {
      int length = getData().buildings.length;
      while (--length >= 0) {
        if (getData().buildings[length] != null && getData().buildings[length].id == slot.getItem().id) {
          MainMIDlet.canvas.showMessage("您不能同时装备2个一样的唯一的装备!");
          return;
        }
      }
    }
    try
    {
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeInt(slot.enabled ? 1 : 0);
      buffer.output.writeInt(slot.getItem().id);
      buffer.output.writeInt(part);
      buffer.output.writeInt(slot.count);
      Command2 command = new Command2((byte)4, (byte)3, this.id, 0, buffer);
      command.setArgs(new Object[] { slot, new Integer(part) });
      command.listener = this;
      MainMIDlet.canvas.wapConnection.send(command);
      return;
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Swaps two bag items (4/11); the reply removes both from the bag and adds the item it returns.
   */
  public final void swapEquip(SlotState first, SlotState second, int part)
  {
    try {
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeInt(first.enabled ? 1 : 0);
      buffer.output.writeInt(first.getItem().id);
      buffer.output.writeInt(second.enabled ? 1 : 0);
      buffer.output.writeInt(second.getItem().id);
      buffer.output.writeInt(part);
      buffer.output.writeInt(second.count);
      Command2 command = new Command2((byte)4, (byte)11, MainMIDlet.canvas.player.id, 0, buffer);
      command.listener = this;
      command.setArgs(new Object[] { first, second });
      MainMIDlet.canvas.wapConnection.send(command);
      return;
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Sends 5/13 for a card part; the reply clears targetId for part 14 or owner for part 15 and
   * puts the card back in the bag.
   */
  public final void setCardEquipped(Card card, int part) {
    try {
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeInt(part);
      Command2 command = new Command2((byte)5, (byte)13, this.id, 0, buffer);
      command.setArgs(new Object[] { new Integer(part), card });
      command.listener = this;
      MainMIDlet.canvas.wapConnection.send(command);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Takes off the equipment on a part (4/4) with its id, part and time limit; with reequip true
   * the reply equips the player's selected slot on the same part. An empty part only shows a
   * message.
   */
  public final void replaceEquipment(int part, boolean reequip) {
    try {
      Equipment equipment;
      if ((equipment = getData().getBuilding(part)) != null) {
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeInt(equipment.id);
        buffer.output.writeInt(part);
        buffer.output.writeInt(equipment.timeLimit);
        Command2 command = new Command2((byte)4, (byte)4, this.id, 0, buffer);
        command.setArgs(new Object[] { new Boolean(reequip) });
        command.listener = this;
        MainMIDlet.canvas.wapConnection.send(command);
        return;
      }
      MainMIDlet.canvas.showMessage("此部位没有装备!");
      return;
    } catch (IOException e) {
      return;
    }
  }

  /**
   * Listener hook; nothing to do once a request is sent.
   */
  public final void onMessageSent(Message message) {
  }

  /**
   * Applies a server reply to this hero. The outer switch keys on cmd.subtype and the inner on
   * cmd.category, whatever the local names say; a request built here as Command2(a, b, ...) is
   * answered under outer case a, inner case b, which is how cases such as 4/3 and 5/14 read back
   * the args their request stored.
   */
  public final void onMessage(Message message) throws IOException
  {
    MainCanvas canvas = MainMIDlet.canvas;
    Command2 cmd = (Command2)message;
    byte category = cmd.subtype;
    byte opcode = cmd.category;
    DataInputStream in = cmd.payload.input;
    switch (category)
    {
    case 2:
      switch (opcode)
      {
      case -54:
      case 54:
        // Shortcut bindings replace the Role's and are applied when present.
        getData().shortcuts = ResManager.readShortcuts(in);
        if (getData().shortcuts != null) {
          ResManager.applyShortcuts(getData().shortcuts);
        }
        break;
      case -53:
      {
        // While tab 1 is showing, the message is queued in notifications instead of handled now.
        if (canvas.tabs[1] != null && canvas.selectedTab == 1) {
          MainCanvas.notifications.addElement(message);
          return;
        }
        int first = in.readInt();
        int second = in.readInt();
        int third = in.readInt();
        int fourth = in.readInt();
        // The two alert keys send 2/53 with the values in the order first, second, fourth, third,
        // then 0 for the left key or 1 for the right; empty text shows nothing.
        String text = in.readUTF();
        new StringBuffer().append("续费提示:").append(text).toString();
        if (text.equals("")) {
          return;
        }
        InfoCard card = new InfoCard(text);
        card.setLeftKey(4, ScreenManager.buildCommand(false, 2, 53, new Object[] { new Integer(first), new Integer(second), new Integer(fourth), new Integer(third), new Integer(0) }));
        card.setRightKey(25, ScreenManager.buildCommand(false, 2, 53, new Object[] { new Integer(first), new Integer(second), new Integer(fourth), new Integer(third), new Integer(1) }));
        card.put("listener", this);
        MainCanvas.showAlert(card);
        break;
      }
      case 4:
      {
        // Full reload: parses a new hero from the stream and moves its Role, identity, positions
        // and sprite frames into this object, so existing references to it stay current; the rProp
        // screen then closes.
        HeroView reloaded = new HeroView(in);
        this.state = reloaded.state;
        this.id = reloaded.id;
        this.name = reloaded.name;
        this.mapName = reloaded.mapName;
        this.mapX = reloaded.mapX;
        this.mapY = reloaded.mapY;
        this.bindMapName = reloaded.bindMapName;
        this.bindMapX = reloaded.bindMapX;
        this.bindMapY = reloaded.bindMapY;
        this.sprite.copyFrom(reloaded.sprite);
        ScreenManager.close("rProp");
        break;
      }
      case 6:
        canvas.player.getData().readSection(in, (byte)1);
        canvas.player.getData().readSection(in, (byte)2);
        break;
      case 7:
      {
        // Money delta: positive gains and negative losses, both reported as a notice.
        int amount = in.readInt();
        this.state.bag.addMoney(amount);
        canvas.addNotice(1, 6, null, amount > 0 ? "得到金钱:" + amount : "失去金钱:" + -amount);
        break;
      }
      case 8:
        MainMIDlet.canvas.addNotice(1, 6, null, canvas.player.readLevelUp(in));
        break;
      case 12:
      {
        // Two ints are skipped; code 100 starts the animation whose id follows as text.
        in.readInt();
        in.readInt();
        switch (in.readInt()) {
        case 100:
          AnimationRunner.start(Integer.valueOf(in.readUTF()).intValue());
          break;
        default:
          break;
        }
        break;
      }
      case 16:
      {
        // Script call for an NPC on this map only; the NPC is looked up by name among the map's
        // units, one int is skipped and two ints become the arguments.
        if (!in.readUTF().equals(this.mapName)) return;
        String npcName = in.readUTF();
        ScriptQueue queue = ((Npc)canvas.tabs[0].unitsById.get(npcName)).talkHandler;
        String actionName = in.readUTF();
        Vector args = new Vector();
        in.readInt();
        args.addElement(new Integer(in.readInt()));
        args.addElement(new Integer(in.readInt()));
        queue.dispatch(actionName, args, true);
        break;
      }
      case 18:
        // Section 0, then level-up data; id and name follow the new section.
        getData().readSection(in, (byte)0);
        canvas.player.readLevelUp(in);
        this.id = getData().id;
        this.name = getData().name;
        break;
      case 41:
      {
        String newMap = in.readUTF();
        int newX = in.readInt();
        int newY = in.readInt();
        this.mapName = newMap;
        this.mapX = newX;
        this.mapY = newY;
        break;
      }
      case 47:
      {
        in.readInt();
        String newMap = in.readUTF();
        int newX = in.readInt();
        int newY = in.readInt();
        // Teleport: all screens close. On the same map the player's sprite moves and the view
        // shifts so the new tile lands at screen (120, 168); on another map only the target is
        // stored on the player.
        ScreenManager.closeAll();
        if (newMap.equals(this.mapName)) {
          canvas.player.sprite.setLocation(newX, newY, 0);
          canvas.player.mapX = newX;
          canvas.player.mapY = newY;
          canvas.tabs[0].view.bx = 120 - Config.toPixelX(newX, newY);
          canvas.tabs[0].view.by = 168 - Config.toPixelY(newX, newY);
          canvas.tabs[0].view.tiles.invalidate();
          break;
        }
        canvas.player.mapName = newMap;
        canvas.player.mapX = newX;
        canvas.player.mapY = newY;
        break;
      }
      case 53:
      {
        String text;
        if ((text = in.readUTF()).equals("")) return;
        canvas.showMessage(text);
        break;
      }
      case 55:
        canvas.player.getData().readSection(in, (byte)0);
        canvas.player.getData().readSection(in, (byte)3);
        break;
      default:
        break;
      }
      return;
    case 4:
      switch (opcode)
      {
      case 1:
      case 13:
      {
        // Gains equipment: bound flag, item, count and time limit, in that order.
        boolean bound = in.readInt() == 1;
        Sprite2 item = new Equipment(in);
        int count = in.readInt();
        int timeLimit = in.readInt();
        this.state.bag.addItem(item, count, bound, timeLimit);
        canvas.addNotice(1, 6, null, new StringBuffer("得到").append(item.name).append(count).append("个").toString());
        break;
      }
      case 2:
      {
        boolean bound = in.readInt() == 1;
        String itemName = in.readUTF();
        int count = in.readInt();
        int timeLimit = in.readInt();
        // Loses equipment by name from section 0; the slot's count, its time limit, selects which
        // stack shrinks.
        SlotState slot = getData().bag.findByName(itemName, 0, timeLimit);
        new StringBuffer().append("EQUIPMENT_THROW_AWAY = ").append(slot).append(",equName:").append(itemName).append(",").append(timeLimit).toString();
        if (slot != null && count != 0) {
          this.state.bag.addItem(slot.getItem(), -count, bound, slot.count);
          canvas.addNotice(1, 6, null, new StringBuffer("失去").append(slot.getItem().name).append(count).append("个").toString());
        }
        break;
      }
      case 3:
      {
        SlotState slot = (SlotState)cmd.args[0];
        Role role = getData();
        Equipment equipment = (Equipment)slot.getItem();
        int part = (Integer)cmd.args[1];
        boolean bound = slot.enabled;
        int timeLimit = slot.count;
        // Parts 9 and 10 live one index lower in buildings, e.g. part 10 goes to buildings[9];
        // every other part uses its own index. One of the item then leaves the bag, sections 1 and
        // 2 are re-read and the player's glow tiers are recomputed.
        switch (part) {
        case 9:
        case 10:
          role.buildings[part - 1] = equipment;
          role.buildings[part - 1].timeLimit = timeLimit;
          role.bag.addItem(equipment, -1, bound, timeLimit);
          break;
        default:
          role.buildings[part] = equipment;
          role.buildings[part].timeLimit = timeLimit;
          role.bag.addItem(equipment, -1, bound, timeLimit);
          break;
        }
        getData().readSection(in, (byte)1);
        getData().readSection(in, (byte)2);
        canvas.player.refreshTiers();
        if (GuildScreen.pending != null) {
          ScreenManager.close("rProp");
          GuildScreen.pending = null;
        }
        break;
      }
      case 4:
      {
        in.readInt();
        int part = in.readInt();
        int timeLimit = in.readInt();
        Role role = getData();
        switch (part) {
        case 9:
        case 10:
          if (role.getBuilding(part) != null) {
            // The removed item returns to the bag marked bound, with the time limit from the
            // reply.
            role.bag.addItem(role.getBuilding(part), 1, true, timeLimit);
            role.buildings[part - 1] = null;
          }
          break;
        default:
          if (role.getBuilding(part) != null) {
            role.bag.addItem(role.getBuilding(part), 1, true, timeLimit);
            role.buildings[part] = null;
          }
          break;
        }
        getData().readSection(in, (byte)1);
        getData().readSection(in, (byte)2);
        canvas.player.refreshTiers();
        // reequip set by replaceEquipment: equip the player's selected slot on the freed part.
        if (cmd.args != null && (Boolean)cmd.args[0]) {
          equipItem(canvas.player.getSelected(), part);
          break;
        }
        if (GuildScreen.pending != null) {
          GuildScreen.pending = null;
        }
        break;
      }
      case 11:
      {
        SlotState first = (SlotState)cmd.args[0];
        SlotState second = (SlotState)cmd.args[1];
        canvas.player.getData().bag.addItem(first.getItem(), -1, first.enabled, first.count);
        canvas.player.getData().bag.addItem(second.getItem(), -1, second.enabled, second.count);
        // Arguments are read left to right, so the new item is parsed before its bound flag and
        // time limit.
        canvas.player.getData().bag.addItem(new Equipment(in), 1, in.readInt() == 1, in.readInt());
        openMenu(this.mode);
        break;
      }
      case 14:
      {
        boolean bound = in.readInt() == 1;
        int itemId = in.readInt();
        int count = in.readInt();
        int timeLimit = in.readInt();
        SlotState slot = getData().bag.findById(itemId, 0, timeLimit);
        new StringBuffer().append("EQUIPMENT_THROW_AWAY_BY_ID==").append(slot).append(",ID:").append(itemId).append(",").append(timeLimit).toString();
        if (slot != null && count != 0) {
          this.state.bag.addItem(slot.getItem(), -count, bound, slot.count);
          canvas.addNotice(1, 6, null, new StringBuffer("失去").append(slot.getItem().name).append(count).append("个").toString());
        }
        break;
      }
      case 15:
      {
        Equipment equipment = new Equipment(in);
        StringBuffer buffer = new StringBuffer();
        buffer.append("装备：" + equipment.getInfoText());
        canvas.showMessage(buffer.toString());
        break;
      }
      case 16:
      {
        // Choice list: a count, then four strings per row; the first row's text seeds the list's
        // scroll text.
        int size = in.readInt();
        this.choiceTitles = new String[size];
        this.choiceTexts = new String[size];
        this.listEntries = new String[size][2];
        for (int i = 0; i < size; i++) {
          this.choiceTitles[i] = in.readUTF();
          this.choiceTexts[i] = in.readUTF();
          this.listEntries[i][0] = in.readUTF();
          this.listEntries[i][1] = in.readUTF();
        }
        this.listMenu = null;
        if (size > 0) {
          this.listMenu = new ScrollList(this.choiceTitles);
          this.listMenu.setScrollbar(new RichTextView(this.choiceTexts[0], MainMIDlet.font, 222, ScrollList.rowHeight));
        }
        break;
      }
      default:
        break;
      }
      return;
    case 5:
      switch (opcode)
      {
      case 1:
      {
        // Gains a prop; fillItems refreshes the item list from the bag and the notice also goes to
        // GuildScreen's messages.
        Sprite2 item = new Card(in);
        int count = in.readInt();
        int timeLimit = in.readInt();
        this.state.bag.addItem(item, count, false, timeLimit);
        new StringBuffer().append("获得道具:").append(item.name).append(",").append(count).append(",").append(timeLimit).toString();
        fillItems(this.state.bag);
        String text = new StringBuffer("得到").append(item.name).append(count).append("个").toString();
        canvas.addNotice(1, 6, null, text);
        GuildScreen.getInstance().addMessage(text);
        break;
      }
      case 2:
      {
        String itemName = in.readUTF();
        int count = in.readInt();
        int timeLimit = in.readInt();
        new StringBuffer().append("失去道具:propTimeLimit==").append(itemName).append(",").append(timeLimit).append(",").append(count).toString();
        SlotState slot = getData().bag.findByName(itemName, 1, timeLimit);
        // Loses a prop only when the name and then the slot's own name and time limit both still
        // resolve in the bag, and the count is nonzero.
        if (slot != null && this.state.bag.findByName(slot.getItem().name, 1, slot.count) != null && count != 0) {
          this.state.bag.addItem(slot.getItem(), -count, false, slot.count);
          fillItems(this.state.bag);
          String text = new StringBuffer("失去").append(slot.getItem().name).append("  ").append(count).append("个").toString();
          canvas.addNotice(1, 6, null, text);
          GuildScreen.getInstance().addMessage(text);
        }
        break;
      }
      case 3:
      {
        // Reply to useItem's 5/3 request, taking back its pending count. A timed card is worn:
        // height 1 into cards[0], height 2 into cards[1]. An untimed one leaves the bag by count,
        // and the menu reopens once none of that card remains.
        AnimationRunner.pendingUses--;
        Card card = new Card(in);
        int count = in.readInt();
        int timeLimit = in.readInt();
        card.timeLimit = timeLimit;
        SlotState slot = new SlotState(card, count, false, timeLimit);
        if (timeLimit > 0) {
          Card worn = card.copy();
          switch (worn.height) {
          case 1:
            getData().cards[0] = worn;
            getData().cards[0].timeLimit = timeLimit;
            break;
          case 2:
            getData().cards[1] = worn;
            getData().cards[1].timeLimit = timeLimit;
            break;
          default:
            break;
          }
        } else {
          getData().bag.addItem(card, -count, false, slot.count);
          if (getData().bag.findById(card.id, 1, card.timeLimit) == null) {
            openMenu(this.mode);
          }
        }
        StringBuffer buffer = new StringBuffer();
        // The level-up data after the card is read only when count is nonzero.
        if (count != 0) {
          buffer.append("失去道具").append(card.name).append(count).append("个");
          String text;
          if (!(text = buffer.append(canvas.player.readLevelUp(in)).toString()).equals("")) {
            MainMIDlet.canvas.addNotice(1, 6, null, text);
          }
          GuildScreen.getInstance().addMessage(text);
        }
        break;
      }
      case 11:
      {
        Card card = new Card(in);
        StringBuffer buffer = new StringBuffer();
        buffer.append("道具：" + card.getInfoText());
        canvas.showMessage(buffer.toString());
        break;
      }
      case 13:
        // Reply to setCardEquipped: part 14 clears targetId, part 15 clears owner, and the card
        // returns to the bag.
        if (cmd.args != null) {
          if (((Integer)cmd.args[0]).intValue() == 14) {
            canvas.player.getData().targetId = -1;
          } else if (((Integer)cmd.args[0]).intValue() == 15) {
            canvas.player.getData().owner = -1;
          }
          Card card = (Card)cmd.args[1];
          new StringBuffer().append("卸下道具返回:").append(card.id).toString();
          getData().bag.addItem(card, 1, false, card.timeLimit);
        }
        break;
      case 14:
      {
        int part = in.readInt();
        new StringBuffer().append("PROP_LOAD====").append(part).toString();
        // Reply to useItem's timed-card request, working on copies of the slot and card: one card
        // leaves the bag; part 14 puts it in cards[0] and sets targetId to 0 if it was -1, part 15
        // in cards[1] and owner likewise. drawDetails tests only for -1, so 0 shows the part as
        // filled.
        SlotState slot = ((SlotState)cmd.args[0]).copy();
        Card card = ((Card)slot.getItem()).copy();
        int timeLimit = slot.count;
        if (part == 14) {
          int current = getData().targetId;
          new StringBuffer().append("当前身上是否有:").append(getData().targetId).toString();
          if (current == -1) {
            getData().bag.addItem(card, -1, false, timeLimit);
            new StringBuffer().append("当前身上没有添加到身上:").append(card.name).append(",").append(timeLimit).append(",").append(card.timeLimit).toString();
            getData().cards[0] = card;
            getData().targetId = 0;
          } else {
            getData().bag.addItem(card, -1, false, timeLimit);
            new StringBuffer().append("<---要穿上的物品:").append(card.name).append(",").append(card.timeLimit).append(",").append(timeLimit).toString();
            Card removed = getData().cards[0];
            new StringBuffer().append("<====卸下的添加到包裹:").append(removed.name).append(removed.timeLimit).append(",").toString();
            getData().cards[0] = card;
            new StringBuffer().append("<------------身上的是 :").append(getData().cards[0].name).append(",").append(getData().cards[0].timeLimit).toString();
          }
        } else if (part == 15) {
          if (getData().owner == -1) {
            getData().bag.addItem(card, -1, false, timeLimit);
            getData().cards[1] = card;
            getData().owner = 0;
          } else {
            getData().bag.addItem(card, -1, false, timeLimit);
            getData().cards[1] = card;
          }
        }
        fillItems(this.state.bag);
        break;
      }
      default:
        break;
      }
      return;
    case 6:
      switch (opcode)
      {
      case 1:
      {
        // Skills sit in bag section 2 with no time limit.
        Sprite2 item = new Skill(in);
        int count = in.readInt();
        this.state.bag.addItem(item, count, false, 0);
        canvas.addNotice(1, 6, null, new StringBuffer("得到").append(item.name).append(count).append("个").toString());
        break;
      }
      case 2:
      {
        SlotState slot = getData().bag.findByName(in.readUTF(), 2, 0);
        int count = in.readInt();
        if (slot != null && count != 0) {
          this.state.bag.addItem(slot.getItem(), -count, false, 0);
          fillItems(this.state.bag);
          canvas.addNotice(1, 6, null, new StringBuffer("失去").append(slot.getItem().name).append(count).append("个").toString());
        }
        break;
      }
      case 4:
        getData().readSection(in, (byte)1);
        getData().readSection(in, (byte)2);
        break;
      case 6:
        // Removes the player's status found by the id in the reply.
        canvas.player.getData().removeSkill(canvas.player.getData().findStatus(in.readInt()));
        break;
      case 11:
      {
        Skill skill = new Skill(in);
        StringBuffer buffer = new StringBuffer();
        buffer.append("技能:" + skill.getInfoText());
        canvas.showMessage(buffer.toString());
        break;
      }
      default:
        break;
      }
      return;
    case 7:
      switch (cmd.category)
      {
      case 2:
      {
        // Map names, one per line; none means the monster has no random spawn map.
        StringBuffer buffer = new StringBuffer("");
        int size = in.readInt();
        while (--size >= 0) {
          buffer.append(in.readUTF()).append("\n");
        }
        if (buffer.toString() != null && !buffer.toString().equals("")) {
          canvas.showMessage("此怪物出现在:" + buffer.toString());
          break;
        }
        canvas.showMessage("此怪物不在任何地图上随机出现");
        break;
      }
      default:
        break;
      }
      return;
    case 9:
      switch (opcode)
      {
      case 1:
      {
        // New task: added to the Role and announced with its title inside a colour tag.
        Task task = new Task(in, false);
        getData().addItem(task);
        canvas.addNotice(1, 6, null, new StringBuffer("新任务 ").append(RichTextView.openTags[3]).append("ff0000").append(task.title).append(RichTextView.closeTags[3]).append(" 已获得").toString());
        break;
      }
      case 2:
      {
        // Task state change: 3 completes and removes it, 0 removes it and reloads the list.
        int taskId = in.readInt();
        int taskState = in.readInt();
        Task task = getData().getTask(taskId);
        task.setState(taskState);
        if (taskState == 3) {
          canvas.showMessage("任务 " + RichTextView.openTags[3] + "ff0000" + task.title + RichTextView.closeTags[3] + " 已完成");
          getData().removeTask(task);
          break;
        }
        if (taskState == 0) {
          getData().removeTask(task);
          loadTasks();
        }
        break;
      }
      case 3:
      {
        // Task offer: an InfoCard with tYes and tNo keys carrying the category, the script action,
        // the title and the state that showTaskInfo stored.
        Task task = new Task(in, false);
        task.refreshPanel();
        InfoCard card = new InfoCard(task.title, task.description.toString());
        card.setLeftKey(4, "tYes");
        card.setRightKey(25, "tNo");
        card.put("grade", new int[] { task.category });
        card.put("sptAct", (ScriptCommand)cmd.args[0]);
        card.put("title", task.title);
        card.put("state", (Integer)cmd.args[1]);
        MainCanvas.showAlert(card);
        break;
      }
      case 4:
        // Task details: with the taskShow screen open, the task's rewards are updated and its item
        // rewards (types 0, 1, 2) handed to GuildScreen, which may then get key 256; otherwise the
        // taskInfo screen opens.
        this.taskInfo = new Task(in, true);
        if (ScreenManager.isOpen("taskShow")) {
          Task task = getData().getTask(this.taskInfo.taskId);
          task.rewards = this.taskInfo.rewards;
          GuildScreen.getInstance().itemRewards.removeAllElements();
          for (int i = 0; i < this.taskInfo.rewards.length; i++) {
            if (this.taskInfo.rewards[i].rewardType == 1 || this.taskInfo.rewards[i].rewardType == 2 || this.taskInfo.rewards[i].rewardType == 0) {
              GuildScreen.getInstance().itemRewards.addElement(this.taskInfo.rewards[i]);
            }
          }
          if (GuildScreen.getInstance().rewardLoaded())
            GuildScreen.getInstance().onTaskDetailKey(256);
          break;
        }
        ScreenManager.open("taskInfo");
        break;
      default:
        break;
      }
      return;
    case 14:
      switch (opcode)
      {
      case 1:
      case 5:
        canvas.showMessage("添加成功");
        break;
      default:
        break;
      }
      return;
    case 15:
      switch (opcode) {
      case 4:
      {
        int amount = in.readInt();
        // Rank change, reported as gained or lost.
        getData().rank += amount;
        canvas.addNotice(1, 6, null, new StringBuffer(amount > 0 ? "得到" : "失去").append(GameDataTables.rewardCategoryNames[5]).append(amount > 0 ? amount : -amount).append("个").toString());
        break;
      }
      default:
        break;
      }
      return;
    case 29:
      switch (cmd.category)
      {
      case 6:
      {
        // Formation details shown as title and description.
        TimedOffer offer = new TimedOffer(in);
        StringBuffer buffer = new StringBuffer("阵法:");
        buffer.append(offer.title).append("\n").append(offer.description);
        canvas.showMessage(buffer.toString());
        break;
      }
      default:
        break;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Sends 3/6: this map, the NPC, the event name, the argument count and the arguments, with null
   * args sent as count 0. blocking goes into the command's ready flag, which the other requests
   * here set false or leave alone.
   */
  public final void sendScriptEvent(String npcName, String eventName, String[] args, boolean blocking) {
    try {
      MainCanvas canvas = MainMIDlet.canvas;
      DataBuffer buffer = new DataBuffer();
      buffer.output.writeUTF(this.mapName);
      buffer.output.writeUTF(npcName);
      buffer.output.writeUTF(eventName);
      if (args == null) {
        buffer.output.writeInt(0);
      } else {
        buffer.output.writeInt(args.length);
        int length = args.length;
        for (int i = 0; i < length; i++) {
          buffer.output.writeUTF(args[i]);
        }
      }
      Command2 command = new Command2((byte)3, (byte)6, canvas.player.id, 0, buffer);
      command.ready = blocking;
      command.listener = this;
      ((MainCanvas)canvas).wapConnection.send(command);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Opens a task: loads the list, finds the task by title (index 0 when no title matches), builds
   * taskActionList from its prop rewards (type 1) with each name's count and the bag slot holding
   * it, then calls sendTaskAccept. A slot is null when the bag has no such prop. Any exception,
   * such as an empty task list, ends it silently with nothing sent.
   */
  public final void openTask(String taskName, int taskState)
  {
    try {
      loadTasks();
      int index = 0;
      int size = this.tasks.size();
      for (int i = 0; i < size; i++) {
        if (((Task)this.tasks.elementAt(i)).title.equals(taskName)) {
          index = i;
          break;
        }
      }
      Task task = (Task)this.tasks.elementAt(index);
      int length = task.rewards != null ? task.rewards.length : 0;
      Vector titles = new Vector();
      Vector counts = new Vector();
      Vector slots = new Vector();
      if (task.rewards != null) {
        for (int i = 0; i < length; i++) {
          if (task.rewards[i].rewardType == 1) {
            titles.addElement(task.rewards[i].name);
            counts.addElement(Integer.toString(task.rewards[i].count));
            slots.addElement(task.rewards[i].item);
          }
        }
        if (titles.size() > 0) {
          String[] names = new String[titles.size()];
          int[] values = new int[titles.size()];
          SlotState[] actions = new SlotState[titles.size()];
          for (int i = 0; i < names.length; i++) {
            names[i] = (String)titles.elementAt(i);
            values[i] = Integer.parseInt((String)counts.elementAt(i));
            actions[i] = this.state.bag.findByName(names[i], 1, 0);
          }
          this.taskActionList = new ScrollList(names);
          this.taskActionList.setListener(this.rewardKeys = new MenuKeyListener(this, actions, names, values));
        }
      }
      sendTaskAccept(taskName, taskState);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Header with bars from kind and a gender icon picked by variant % 10; the first call only
   * creates genderIcons and returns, so the icon appears from the second call.
   */
  public final void drawStatus(Graphics g, int x, int y) {
    this.headerBack.drawAligned(g, 29, 0, 20);
    MainCanvas.drawBorderedBox(g, 29, 0, 80, 35, MainCanvas.HEADER_PATTERN, -1);
    MainCanvas.drawMaskedImage(g, 29, 0, 80, 35, "0100", ResManager.uiImages[18]);
    super.drawBars(g, 46, 7, getData().kind);
    MainCanvas.drawMaskedImage(g, 10, 0, 38, 38, "1111", ResManager.uiImages[36]);
    if (this.genderIcons == null) {
      this.genderIcons = new Cursor(ResManager.uiImages[38], 2, 1);
      return;
    }
    this.genderIcons.drawFrame(g, getData().variant % 10, 17, 6);
  }

  // copies each part and swaps its transform to the mirrored one
  private static short[][] mirrorParts(short[][] parts) {
    short[][] mirrored = new short[parts.length][6];
    for (int i = 0; i < parts.length; i++) {
      for (int j = 0; j < parts[i].length; j++) {
        mirrored[i][j] = parts[i][j];
      }
    }
    int length = mirrored.length;
    while (--length >= 0) {
      switch (mirrored[length][5]) {
      case 0:
        mirrored[length][5] = 4;
        continue;
      case 1:
        mirrored[length][5] = 6;
        continue;
      case 2:
        mirrored[length][5] = 5;
        continue;
      case 3:
        mirrored[length][5] = 7;
        continue;
      case 4:
        mirrored[length][5] = 0;
        continue;
      case 5:
        mirrored[length][5] = 2;
        continue;
      default:
        continue;
      }
    }
    return mirrored;
  }

  // copies the frames and negates every x offset
  private static short[][][] mirrorFrames(short[][][] frames) {
    short[][][] mirrored = new short[frames.length][][];
    for (int i = 0; i < mirrored.length; i++) {
      mirrored[i] = new short[frames[i].length][];
      for (int j = 0; j < mirrored[i].length; j++) {
        mirrored[i][j] = new short[frames[i][j].length];
        for (int k = 0; k < mirrored[i][j].length; k++) {
          mirrored[i][j][k] = frames[i][j][k];
        }
      }
    }
    for (int i = 0; i < mirrored.length; i++) {
      for (int j = 0; j < mirrored[i].length; j++) {
        for (int k = 0; k < mirrored[i][j].length; k += 3) {
          mirrored[i][j][k + 1] = (short)-mirrored[i][j][k + 1];
        }
      }
    }
    return mirrored;
  }

  /**
   * Rebuilds the sprite for a display pose with two frame sets: standard set 1 and the pose set of
   * the weapon family, or the unarmed one without weapon images. Pose 2 is the mirror image: parts
   * get their mirrored transform codes and every x offset is negated, for body, weapon and
   * headwear alike. Both poses face direction 5 with POSE_ACTIONS and POSE_FRAMES; any other pose
   * keeps the current sprite and only reapplies effect and visibility.
   */
  public final void rebuildSprite(int pose) {
    Role role = (Role)this.state;
    if (pose == 1) {
      Image[] weaponImages;
      if ((weaponImages = role.getWeaponImages()) != null) {
        short[][] parts = null;
        short[][][] weaponFrames = null;
        short[][][] bodyFrames = null;
        int hand = -1;
        switch (role.weaponType) {
        case 0:
        case 1:
          parts = weaponParts0;
          weaponFrames = new short[][][] { weaponFrames0[1], weaponPoseFrames0 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType0 };
          hand = 0;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
          parts = weaponParts2;
          weaponFrames = new short[][][] { weaponFrames2[1], weaponPoseFrames2 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType2 };
          hand = 1;
          break;
        case 6:
        case 7:
          parts = weaponParts6;
          weaponFrames = new short[][][] { weaponFrames6[1], weaponPoseFrames6 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType6 };
          hand = 0;
          break;
        case 8:
          parts = weaponParts8;
          weaponFrames = new short[][][] { weaponFrames8[1], weaponPoseFrames8 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType8 };
          hand = 0;
          break;
        default:
          break;
        }
        this.sprite = new CharSprite(role.name, BODY_PARTS, bodyFrames, role.getBodyImages(), 16845826);
        Animation weapon = new Animation("", parts, weaponFrames, weaponImages, 16845826);
        this.sprite.setWeapon(weapon, hand, role.weaponType);
      } else {
        this.sprite = new CharSprite(role.name, BODY_PARTS, new short[][][] { BODY_FRAMES[1], poseFramesUnarmed }, role.getBodyImages(), 16845826);
      }
      Image[] headImages;
      if ((headImages = role.getHeadImages(role.variant)) != null) {
        Animation headwear = new Animation("", headwearParts, new short[][][] { headwearFrames[1], headwearPoseFrames }, headImages, 16845826);
        this.sprite.setHeadwear(headwear);
      }
      this.sprite.setPose((byte)1);
      this.sprite.dirFrame = POSE_ACTIONS;
      this.sprite.stateFrame = POSE_FRAMES;
      this.sprite.setDirection((byte)5);
      this.sprite.setAnimating(true);
    } else if (pose == 2) {
      Image[] weaponImages;
      if ((weaponImages = role.getWeaponImages()) != null) {
        short[][] parts = null;
        short[][][] weaponFrames = null;
        short[][][] bodyFrames = null;
        int hand = -1;
        switch (role.weaponType) {
        case 0:
        case 1:
          parts = mirrorParts(weaponParts0);
          weaponFrames = new short[][][] { weaponFrames0[1], weaponPoseFrames0 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType0 };
          hand = 0;
          break;
        case 2:
        case 3:
        case 4:
        case 5:
          parts = mirrorParts(weaponParts2);
          weaponFrames = new short[][][] { weaponFrames2[1], weaponPoseFrames2 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType2 };
          hand = 1;
          break;
        case 6:
        case 7:
          parts = mirrorParts(weaponParts6);
          weaponFrames = new short[][][] { weaponFrames6[1], weaponPoseFrames6 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType6 };
          hand = 0;
          break;
        case 8:
          parts = mirrorParts(weaponParts8);
          weaponFrames = new short[][][] { weaponFrames8[1], weaponPoseFrames8 };
          bodyFrames = new short[][][] { BODY_FRAMES[1], poseFramesType8 };
          hand = 0;
          break;
        default:
          break;
        }
        this.sprite = new CharSprite(role.name, mirrorParts(BODY_PARTS), mirrorFrames(bodyFrames), role.getBodyImages(), 16845826);
        Animation weapon = new Animation("", parts, mirrorFrames(weaponFrames), weaponImages, 16845826);
        this.sprite.setWeapon(weapon, hand, role.weaponType);
      } else {
        this.sprite = new CharSprite(role.name, mirrorParts(BODY_PARTS), mirrorFrames(new short[][][] { BODY_FRAMES[1], poseFramesUnarmed }), role.getBodyImages(), 16845826);
      }
      Image[] headImages;
      if ((headImages = role.getHeadImages(role.variant)) != null) {
        Animation headwear = new Animation("", mirrorParts(headwearParts), mirrorFrames(new short[][][] { headwearFrames[1], headwearPoseFrames }), headImages, 16845826);
        this.sprite.setHeadwear(headwear);
      }
      this.sprite.setPose((byte)1);
      this.sprite.dirFrame = POSE_ACTIONS;
      this.sprite.stateFrame = POSE_FRAMES;
      this.sprite.setDirection((byte)5);
      this.sprite.setAnimating(true);
    }
    this.sprite.setEffect(role.effect);
    this.sprite.setVisible(true);
  }

  /**
   * Sends 4/16 with the option; the reply fills choiceTitles, choiceTexts, listEntries and
   * listMenu.
   */
  public final void sendRequest(int option) throws IOException
  {
    MainCanvas canvas = MainMIDlet.canvas;
    DataBuffer buffer = new DataBuffer();
    buffer.output.writeInt(option);
    Message request = new Command2((byte)4, (byte)16, canvas.player.id, 0, buffer);
    request.listener = this;
    canvas.wapConnection.send(request);
  }

  /**
   * Equipment tier to glow tier: 4-5 gives 0, 6-8 gives 1, 9-11 gives 2, 12 and up gives 3,
   * anything else -1 for no glow; e.g. 7 gives 1.
   */
  private static int levelTier(int level) {
    if (level <= 0) return -1;
    if (level >= 4 && level <= 5) return 0;
    if (level >= 6 && level <= 8) return 1;
    if (level >= 9 && level <= 11) return 2;
    if (level >= 12) return 3;
    return -1;
  }

  /**
   * Applies the two glow tiers as given, without levelTier.
   */
  public final void setAttrs(int unusedFirst, int firstTier, int unusedSecond, int secondTier) {
    setGlow(0, firstTier);
    setGlow(1, secondTier);
  }

  /**
   * Recomputes glow from worn equipment: skips the card slots 9 and 11 and sorts each item by stat
   * 2, where -2 is ignored, -1 counts toward armour and anything else toward the weapon. The
   * highest tier in each group goes through levelTier; e.g. armour tiers 5 and 9 with a weapon at
   * 12 give armour glow 2 and weapon glow 3.
   */
  public final void refreshTiers() {
    int bestPrimary = 0;
    int bestAux = 0;
    for (int i = 0; i < this.slotPositions.length; i++) {
      if (i != 9 && i != 11) {
        Equipment equipment;
        if ((equipment = getData().getBuilding(slotTypes[i])) != null) {
          int level = equipment.tier;
          switch (equipment.getStat(2)) {
          case -2:
            break;
          case -1:
            if (level > bestPrimary) bestPrimary = level;
            break;
          default:
            if (level > bestAux) bestAux = level;
            break;
          }
        }
      }
    }
    setGlow(0, levelTier(bestPrimary));
    setGlow(1, levelTier(bestAux));
  }

  /**
   * Sets one glow layer: type 0 takes the armour glow plus the matching aura as rearSprite, type 1
   * the weapon glow. A tier outside 0 to 3 clears that layer's glow, any other type clears both,
   * and nothing happens without a sprite.
   */
  private void setGlow(int equipType, int colorType)
  {
    if (this.sprite == null) {
      return;
    }
    if (equipType == 0) {
      if (colorType >= 0 && colorType < 4) {
        this.sprite.setGlow(armorGlow[colorType], equipType);
        this.sprite.rearSprite = auraGlow[colorType];
        return;
      }
      this.sprite.setGlow(null, equipType);
      return;
    }
    if (equipType == 1) {
      if (colorType >= 0 && colorType < 4) {
        this.sprite.setGlow(weaponGlow[colorType], equipType);
        return;
      }
      this.sprite.setGlow(null, equipType);
      return;
    }
    this.sprite.setGlow(null, 0);
    this.sprite.setGlow(null, 1);
    new StringBuffer().append("精炼装备发光的类型错了 equType =  ").append(equipType).append(", colorType = ").append(colorType).toString();
  }

  /**
   * Reads level data (next-level exp, 19 stats, one extra int) and returns the notice text,
   * comparing with the old values before replacing them. On a level rise it plays LEVEL_UP_EFFECT
   * and reports exp gained as new exp + old requirement - old exp, e.g. 30 + 100 - 80 = 50, and
   * new points as the rise in stat 18. Otherwise it reports the exp gain or loss, or nothing when
   * unchanged. The new stats array replaces the Role's attributes.
   */
  public final String readLevelUp(DataInputStream in) throws IOException {
    int[] stats = new int[19];
    int nextLevelExp = in.readInt();
    for (int i = 0; i < stats.length; i++) {
      stats[i] = in.readInt();
    }
    int statExtra = in.readInt();

    StringBuffer buffer = new StringBuffer("");
    if (stats[0] - this.state.getStat(0) > 0) {
      this.sprite.playEffect(LEVEL_UP_EFFECT);
      buffer.append(RichTextView.openTags[3]).append("00ff00等级提升").append(RichTextView.closeTags[3]).append("\n");
      buffer.append("获得经验 " + (stats[1] + getData().kind - getData().getStat(1))).append("\n");
      buffer.append("分配点 " + (stats[18] - getData().getStat(18))).append("\n");
    }
    else {
      int gained = stats[1] - getData().getStat(1);
      if (gained > 0) {
        buffer.append("获得经验 " + gained).append("\n");
      }
      else if (gained < 0) {
        buffer.append("失去经验 " + -gained).append("\n");
      }
    }

    getData().kind = nextLevelExp;
    getData().reserve = statExtra;
    getData().attributes = stats;
    return buffer.toString();
  }

  /**
   * Lays out the task detail screen from taskInfo, so a 9/4 reply must have set it. Exp and
   * non-item rewards become text lines, item rewards (types 0, 1, 2) fill the shared rewards list,
   * and the description box gets the height left; e.g. lineHeight 16, text 40 tall and 3 rewards
   * give 320 - 25 - 20 - 40 - 64 - 5 = 166.
   */
  public final void reset()
  {
    StringBuffer buffer = new StringBuffer();
    if (this.taskInfo.exp != 0) {
      buffer.append("经验:").append(this.taskInfo.exp).append("   ");
    }
    rewards.removeAllElements();
    for (int i = 0; i < this.taskInfo.rewards.length; i++) {
      if (this.taskInfo.rewards[i].rewardType != 1 && this.taskInfo.rewards[i].rewardType != 2 && this.taskInfo.rewards[i].rewardType != 0) {
        buffer.append(GameDataTables.rewardCategoryNames[this.taskInfo.rewards[i].rewardType]).append(":").append(this.taskInfo.rewards[i].count).append("\n");
      } else {
        rewards.addElement(this.taskInfo.rewards[i]);
      }
    }

    PixelImage.createSolid(240, 320 - this.detailTop - 20, 1711276032);
    this.taskDetailText = new RichTextView(buffer.toString(), MainMIDlet.font, 230, 320);
    this.taskDetailText.setOrigin(10, this.detailTop);
    this.taskDetailText.setAlignment(20);
    this.taskDetailText.setColor(16578817);
    this.rewardTop = this.detailTop + this.taskDetailText.totalHeight + 3;

    if (rewards.size() == 0) {
      this.rewardIndex = -1;
      this.rewardText = null;
    } else {
      this.rewardIndex = 0;
      this.rewardTextHeight = 320 - this.detailTop - 20 - this.taskDetailText.totalHeight - MainMIDlet.lineHeight * (rewards.size() + 1) - 5;
      this.rewardText = buildRewardText((Reward)rewards.elementAt(0), this.rewardTextWidth, this.rewardTextHeight);
    }
    MainMIDlet.canvas.setSoftKeys(new int[] { 22, 24 });
  }

  /**
   * Paints the task detail: the text, then the item reward rows from rewardTop with the selected
   * one highlighted, and the description box one line below the last row.
   */
  public final void paintTaskDetail(Graphics g)
  {
    MainCanvas.drawFullBackground(g);
    if (this.taskInfo != null) {
      MainCanvas.drawHeaderPanel(g, 120, 3, this.taskInfo.title);
    }
    MainCanvas.drawPanelFrame(g, 0, this.detailTop, 240, 320 - this.detailTop - 20, 2950917);
    if (this.taskDetailText != null) {
      this.taskDetailText.paint(g);
    }
    if (rewards.size() > 0) {
      MainCanvas.drawBorderedBox(g, 0, this.rewardTop + (rewards.size() + 1) * MainMIDlet.lineHeight - 2, 240, this.rewardText.viewHeight + 6, MainCanvas.LIST_PATTERN, -1);
      MainCanvas.drawOutline(g, 0, this.rewardTop + (rewards.size() + 1) * MainMIDlet.lineHeight - 2, 240, this.rewardText.viewHeight + 6, 2950917);
      g.setColor(3708130);
      g.fillRect(0, this.rewardTop + MainMIDlet.lineHeight * this.rewardIndex, 240, MainMIDlet.lineHeight);
      g.setColor(16578817);
      for (int i = 0; i < rewards.size(); i++) {
        Reward reward = (Reward)rewards.elementAt(i);
        g.drawString(GameDataTables.rewardCategoryNames[reward.rewardType] + ":" + reward.name + "X" + reward.count, 10, this.rewardTop + MainMIDlet.lineHeight * i, 20);
      }
      if (this.rewardText != null) {
        this.rewardText.paint(g);
        MainCanvas.updatePanel(this.rewardText);
      }
    }
  }

  /**
   * Keys for the task detail: up and down wrap the reward cursor and rebuild its description; the
   * accept keys refuse when the player has 8 or more tasks and otherwise send 9/1 with the title,
   * closing the screen either way. Key code 16384 returns false so the caller handles it; other
   * keys return true. Exceptions leave unchecked through rethrow.
   */
  public final boolean onTaskKey(int key)
  {
    try
    {
      switch (key) {
      case 2:
      case 1048576:
        this.rewardIndex--;
        if (this.rewardIndex < 0) this.rewardIndex = rewards.size() - 1;
        this.rewardText = buildRewardText((Reward)rewards.elementAt(this.rewardIndex), this.rewardTextWidth, this.rewardTextHeight);
        break;
      case 64:
      case 67108864:
        this.rewardIndex++;
        if (this.rewardIndex > rewards.size() - 1) this.rewardIndex = 0;
        this.rewardText = buildRewardText((Reward)rewards.elementAt(this.rewardIndex), this.rewardTextWidth, this.rewardTextHeight);
        break;
      case 256:
      case 8192:
      case 8388608:
      {
        if (MainMIDlet.canvas.player.getData().taskCount() >= 8) {
          MainMIDlet.canvas.showMessage("您任务栏已满,不能再接新任务了!");
          ScreenManager.close("taskInfo");
          break;
        }
        DataBuffer buffer = new DataBuffer();
        buffer.output.writeUTF(this.taskInfo.title);
        Command2 command = new Command2((byte)9, (byte)1, MainMIDlet.canvas.player.id, 0, buffer);
        command.ready = false;
        command.listener = this;
        MainMIDlet.canvas.wapConnection.send(command);
        ScreenManager.close("taskInfo");
        break;
      }
      case 16384:
        return false;
      default:
        break;
      }
      return true;
    }
    catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Drops the task detail; the static rewards list keeps its entries until the next reset.
   */
  public final void clearTaskDetail() {
    this.taskInfo = null;
    this.rewardText = null;
    this.taskDetailText = null;
  }

  /**
   * Description for one reward. Equipment whose stat 5 names a part that already holds something
   * gets a comparison from GuildScreen, otherwise its own info; props and skills use their info
   * and other types give null. The box sits one line below the reward rows.
   */
  public final RichTextView buildRewardText(Reward reward, int width, int height)
  {
    RichTextView text = null;
    switch (reward.rewardType) {
    case 0:
      if (((Equipment)reward.item).getStat(5) != -1) {
        Equipment worn;
        if ((worn = getData().getBuilding(((Equipment)reward.item).getStat(5))) != null) {
          StringBuffer buffer = GuildScreen.getInstance().compareItems(worn, (Equipment)reward.item);
          text = new RichTextView(buffer.toString(), MainMIDlet.font, width, height);
          break;
        }
        text = new RichTextView(((Equipment)reward.item).getInfoText(), MainMIDlet.font, width, height);
        break;
      }
      text = new RichTextView(((Equipment)reward.item).getInfoText(), MainMIDlet.font, width, height);
      break;
    case 1:
      text = new RichTextView(((Card)reward.item).getInfoText(), MainMIDlet.font, width, height);
      break;
    case 2:
      text = new RichTextView(((Skill)reward.item).getInfoText(), MainMIDlet.font, width, height);
      break;
    default:
      break;
    }

    if (text != null) {
      text.setColor(16578817);
      text.setOrigin(10, this.rewardTop + (rewards.size() + 1) * MainMIDlet.lineHeight);
    }
    return text;
  }

  /**
   * Static access to the reward choice list; null until openTask builds one with prop rewards, and
   * again after pickReward closes it.
   */
  static ScrollList getChoiceMenu(HeroView view) {
    return view.taskActionList;
  }

  // The map's keys for the reward choice list: fire sends the picked prop (MenuKeyListener; its rows
  // are the bag's slots, as sendItemAction wants a prop the hero carries), then fire or the right
  // soft key closes the list and the map's soft keys come back.
  final void pickReward(int keyCode) {
    // A key is forwarded only while the selected row's prop is still in the bag.
    if (this.state.bag.findByName((String)this.taskActionList.items[this.taskActionList.selected][0], 1, 0) != null) {
      this.rewardKeys.handleKey(keyCode);
    }
    if (keyCode == 256 || keyCode == 8192 || keyCode == 8388608 || keyCode == 16384) {
      this.taskActionList = null;
      MainMIDlet.canvas.setMenuCommands(new int[] { 2, 30 });
    }
  }

  /**
   * Throws any Throwable unchecked: the cast to the type variable is not checked at run time, so
   * checked exceptions pass through methods that do not declare them. It never returns; callers
   * write throw rethrow(e) so Java's flow analysis still sees the method end there.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
}
