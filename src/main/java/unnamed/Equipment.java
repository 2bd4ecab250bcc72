/*
 * Describes one equipment item: a stream record fills its name, description, 20-int stat table,
 * job mask, effect list and skill sockets, while a stub holds only id and name. getInfoText turns
 * the stats into colour-tagged rich text. drawCard wraps that text, or the text extended through
 * appendText, in a RichTextView and auto-scrolls it. drawAt paints the item icon with its skill
 * sockets above it. The loaded flag gates the text and card paths, and textDirty tells drawCard to
 * rebuild its view.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Equipment extends Sprite2
{
    public int rarity;
    public int tier;
    public int slot;
    public int sortOrder;
    /**
     * Four '0'/'1' characters from the binary job mask, most significant bit first, so index 3 is
     * the mask's lowest bit; index i pairs with GameDataTables.jobNames[i].
     */
    public char[] jobFlags;
    /**
     * Twenty ints in stream order. The code uses 1 as level and 2 as icon kind (a frame index, -1
     * or -2). It uses 3 as colour index, 5 as body-part index, 8 and 9 as damage range, and the
     * bonusSlots entries as bonus values.
     */
    public int[] stats;
    /**
     * Skill socket ids: -2 is an empty socket that draws nothing and is not counted, and -1 draws
     * only the socket frame.
     */
    public int[] skills;
    public int extraCount;
    /** Time-limit id of the stack this equipment came from (0 = none). */
    public int timeLimit;
    /**
     * Frame strip with one frame per entry of GameDataTables.weaponTypeNames; drawAt draws frame
     * stats[2].
     */
    public static Cursor numberFont;
    /**
     * True only after a stream record has been read to the end; getInfoText and drawCard do
     * nothing without it.
     */
    private boolean loaded;
    private boolean textDirty;
    /**
     * Info text plus everything added through appendText; null until the first append.
     */
    private String cachedText;
    /**
     * Parallel to bonusSlots: bonusIds[j] indexes GameDataTables.attributeNames, and bonusSlots[j]
     * is the stats entry holding that bonus. Ids 11, 12 and 13 are shown as percentages.
     */
    public static final int[] bonusIds;
    public static final int[] bonusSlots;
    /**
     * Maps the body-part index stats[5] to a faceImages index, used for items whose stats[2] is
     * -1.
     */
    public final int[] iconIndexMap;
    public static Cursor skillIconFont;
    
	static {
    	// Runs when the class is first used, so ResManager.faceImages and GameDataTables must
    	// already be filled by then.
    	numberFont = new Cursor(ResManager.faceImages[15], GameDataTables.weaponTypeNames.length, 1);
		bonusIds = new int[] { 2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17 };
		bonusSlots = new int[] { 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
	}

    /**
     * Builds a placeholder with only id and name; stats stay null and loaded ends false, so
     * getInfoText returns null and drawCard draws nothing.
     */
    public Equipment(final int n, final String name) {
        super();
        this.extraCount = 0;
        this.loaded = true;
        this.textDirty = true;
        this.cachedText = null;
        this.iconIndexMap = new int[] { 4, 9, 8, 13, 0, 0, 7, -1, -1, 11, 14, 5, 6, 12 };
        this.id = n;
        this.name = name;
        this.loaded = false;
    }
    
    /**
     * Reads the id as the first int, then the record; loaded is recomputed from stats, which the
     * delegate assigns only after every read has succeeded.
     */
    public Equipment(final DataInputStream dataInputStream) throws IOException {
        this(dataInputStream.readInt(), dataInputStream);
        this.loaded = this.stats != null;
    }
    
    /**
     * Reads one record in a fixed order: name, description, sortOrder, count, slot, 20 stats, one
     * skipped int, rarity, job mask, width, four skipped ints, two skipped strings, a counted
     * Modifier list, a counted skill list and extraCount. Any exception is swallowed and leaves
     * loaded false, with jobFlags, width and skills possibly set already.
     */
    public Equipment(final int n, final DataInputStream dataInputStream) {
        super();
        this.extraCount = 0;
        this.loaded = false;
        this.textDirty = true;
        this.cachedText = null;
        this.iconIndexMap = new int[] { 4, 9, 8, 13, 0, 0, 7, -1, -1, 11, 14, 5, 6, 12 };
        int i = 0;
        try {
        	final String utf = dataInputStream.readUTF();
            final String utf2 = dataInputStream.readUTF();
            final int int1 = dataInputStream.readInt();
            final int int2 = dataInputStream.readInt();
            final int int3 = dataInputStream.readInt();
            final int[] array = new int[20];
            int n2 = 0;
            while (n2 < 20) {
                final int[] array2 = array;
                final int n3 = n2++;
                final int int4 = dataInputStream.readInt();
                array2[n3] = int4;
            }
            dataInputStream.readInt();
            final int int5 = dataInputStream.readInt();
            this.jobFlags = new char[] { '0', '0', '0', '0' };
            // Binary digits are right-aligned into the four slots: a mask of 5 gives 101, copied
            // from index 1, so jobFlags becomes 0101. A mask above 15 gives five or more digits, a
            // negative start index and an arraycopy exception, which ends the load through the
            // catch.
            final char[] charArray = Integer.toString(dataInputStream.readInt(), 2).toCharArray();
            System.arraycopy(charArray, 0, this.jobFlags, this.jobFlags.length - charArray.length, charArray.length);
            this.width = dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readUTF();
            dataInputStream.readUTF();
            // The count read here sizes the array, and each Modifier consumes seven ints.
            final Modifier[] items = new Modifier[dataInputStream.readInt()];
            int n4 = 0;
            while (n4 < items.length) {
                final Modifier[] array3 = items;
                final int n5 = n4++;
                final Modifier items2 = new Modifier(dataInputStream);
                array3[n5] = items2;
            }
            final int int6 = dataInputStream.readInt();
            this.skills = new int[int6];
            while (i < int6) {
                final int[] skills = this.skills;
                final int n6 = i++;
                final int int7 = dataInputStream.readInt();
                skills[n6] = int7;
            }
            this.extraCount = dataInputStream.readInt();
            // These fields are assigned only after all reads succeed, so a truncated record leaves
            // name, stats and items untouched.
            this.id = n;
            this.name = utf;
            this.description = utf2;
            this.count = int2;
            this.slot = int3;
            this.stats = array;
            this.items = items;
            this.rarity = int5;
            this.sortOrder = int1;
            if (Equipment.numberFont != null) {
                Equipment.numberFont.spacing = 33;
            }
            this.textDirty = false;
            this.loaded = true;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns null for an unloaded item. Otherwise it builds name, colour name and level in a
     * fe0202 tag. Unless stats[2] is -2, it adds the body part (only when stats[2] is 0 or more),
     * the job list, the damage range and the bonuses. The description in a 7bfdff tag comes last.
     */
    public final String getInfoText() {
        if (!this.loaded) {
            return null;
        }
        final StringBuffer sb = new StringBuffer().append(this.name).append("\n").append(GameDataTables.colorNames[this.stats[3]]).append("色\n");
        sb.append(new StringBuffer().append(RichTextView.openTags[3]).append("fe0202").append(this.stats[1]).append("级").append(RichTextView.closeTags[3]).toString()).append("\n");
        if (this.stats[2] != -2) {
            if (this.stats[2] >= 0) {
                sb.append("[").append(GameDataTables.bodyPartNames[this.stats[5]]).append("]");
            }
            sb.append("适用职业:");
            int i = this.jobFlags.length;
            // Walks from index 3 down, so flags 0101 list job name 3 before job name 1.
            while (--i >= 0) {
                if (this.jobFlags[i] == '1') {
                    sb.append(new StringBuffer().append(GameDataTables.jobNames[i]).append(".").toString());
                }
            }
            sb.append("\n");
            // Damage appears only when stats[2] is not -1 and the upper bound stats[9] is nonzero.
            if (this.stats[2] != -1) {
                if (this.stats[9] != 0) {
                    sb.append(new StringBuffer().append(RichTextView.openTags[3]).append("fe0202").toString());
                    sb.append(new StringBuffer().append("伤害").append(this.stats[8]).append("-").append(this.stats[9]).toString());
                    sb.append(RichTextView.closeTags[3]).append("\n");
                }
            }
            // Each nonzero bonus gets its own colour tag. For example, stats[12] = -150 is j = 4,
            // id 10, printed as the name followed by -150. stats[13] = 250 is j = 5, id 11, so it
            // goes through formatDecimal(250, 100, 2) and gets a % sign.
            for (int j = 0; j < Equipment.bonusIds.length; ++j) {
                final int n = this.stats[Equipment.bonusSlots[j]];
                if (n != 0) {
                    sb.append(new StringBuffer().append(RichTextView.openTags[3]).append("fe0202").toString());
                    // Positive values get an explicit plus. Negative plain values print their own
                    // minus sign, and negative percentages print a minus before the formatted
                    // magnitude.
                    if (n > 0) {
                        if (Equipment.bonusIds[j] != 11 && Equipment.bonusIds[j] != 12 && Equipment.bonusIds[j] != 13) {
                            sb.append(GameDataTables.attributeNames[Equipment.bonusIds[j]]).append("+").append(n).append(".");
                        }
                        else {
                            sb.append(GameDataTables.attributeNames[Equipment.bonusIds[j]]).append("+").append(MainMIDlet.formatDecimal(n, 100, 2)).append("%.");
                        }
                    }
                    else if (Equipment.bonusIds[j] != 11 && Equipment.bonusIds[j] != 12 && Equipment.bonusIds[j] != 13) {
                        sb.append(GameDataTables.attributeNames[Equipment.bonusIds[j]]).append(n).append(".");
                    }
                    else {
                        sb.append(GameDataTables.attributeNames[Equipment.bonusIds[j]]).append("-").append(MainMIDlet.formatDecimal(-n, 100, 2)).append("%.");
                    }
                    sb.append(RichTextView.closeTags[3]);
                }
            }
        }
        sb.append("\n");
        sb.append(new StringBuffer().append(RichTextView.openTags[3]).append("7bfdff").append(this.description).append(RichTextView.closeTags[3]).toString());
        return sb.toString();
    }
    
    /**
     * The first call seeds the cache from getInfoText, so the item must be loaded by then. Marking
     * the text dirty makes the next drawCard rebuild its view from the cached text.
     */
    public final void appendText(final String s) {
        if (this.cachedText == null) {
            this.cachedText = this.getInfoText().concat(s);
        }
        else {
            this.cachedText = this.cachedText.concat(s);
        }
        this.textDirty = true;
    }
    
    public final int getStat(final int n) {
        return this.stats[n];
    }
    
    /**
     * Draws the text into an n3 by n4 box at (n, n2). The RichTextView is rebuilt when none
     * exists, the box size differs or the text is dirty.
     */
    public final void drawCard(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (!this.loaded) {
            return;
        }
        if (this.textView == null || this.textView.viewWidth != n3 || this.textView.viewHeight != n4 || this.textDirty) {
            if (this.cachedText != null) {
                this.textView = new RichTextView(this.cachedText, MainMIDlet.font, n3, n4);
            }
            else {
                this.textView = new RichTextView(this.getInfoText(), MainMIDlet.font, n3, n4);
            }
            this.textView.setOrigin(n, n2);
            this.textView.setColor(16774102);
            this.textDirty = false;
        }
        this.textView.paint(graphics);
        // Auto-scroll runs on the static frameCounter shared by every Sprite2. Starting from 0,
        // the view rests for 19 calls. If it already shows its bottom at call 19, it jumps to the
        // top and the wait restarts. Otherwise it scrolls by 1 each call from call 20 until the
        // bottom, resets the counter and jumps to the top after the next 19-call wait.
        if (++Sprite2.frameCounter == 19 && this.textView.isAtBottom()) {
            Sprite2.frameCounter = 0;
            this.textView.scrollY = 0;
        }
        if (Sprite2.frameCounter >= 20) {
            this.textView.scrollBy(1);
            if (this.textView.isAtBottom()) {
                Sprite2.frameCounter = 0;
            }
        }
    }
    
    /**
     * Draws the icon anchored HCENTER | BOTTOM (33) at (n, n2): a numberFont frame for stats[2] of
     * 0 or more, the body-part image for -1, faceImages[17] for -2, and nothing for other values.
     * One to three skill sockets follow 30 pixels higher; other socket counts draw none.
     */
    public final void drawAt(final Graphics graphics, final int n, final int n2) {
        if (this.stats[2] >= 0) {
            Equipment.numberFont.drawFrame(graphics, this.stats[2], n, n2);
        }
        else if (this.stats[2] == -1) {
            graphics.drawImage(ResManager.faceImages[this.iconIndexMap[this.stats[5]]], n, n2, 33);
        }
        else if (this.stats[2] == -2) {
            graphics.drawImage(ResManager.faceImages[17], n, n2, 33);
        }
        switch (this.skills.length) {
            case 1: {
                drawSkillIcon(graphics, n, n2 - 30, this.skills[0]);
                break;
            }
            case 2: {
                // Two sockets sit 10 pixels either side of the centre, three sit 12 apart.
                drawSkillIcon(graphics, n - 10, n2 - 30, this.skills[0]);
                drawSkillIcon(graphics, n + 10, n2 - 30, this.skills[1]);
                break;
            }
            case 3: {
                drawSkillIcon(graphics, n - 12, n2 - 30, this.skills[0]);
                drawSkillIcon(graphics, n, n2 - 30, this.skills[1]);
                drawSkillIcon(graphics, n + 12, n2 - 30, this.skills[2]);
                break;
            }
        }
    }
    
    public final int getLevel() {
        return this.stats[1];
    }
    
    /**
     * Counts sockets other than -2, so -1 sockets count; a stub with null skills gives 0.
     */
    public final int countSkills() {
        if (this.skills == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i] != -2) {
                ++n;
            }
        }
        return n;
    }
    
    /**
     * Creates the two-frame socket strip on first use. Id -2 draws nothing and -1 draws frame 1.
     * Any other id draws frame 1 with faceImages[19] centred on it (anchor 3, HCENTER | VCENTER).
     */
    private static void drawSkillIcon(final Graphics graphics, final int n, final int n2, final int n3) {
        if (Equipment.skillIconFont == null) {
            (Equipment.skillIconFont = new Cursor(ResManager.faceImages[18], 2, 1)).spacing = 3;
        }
        switch (n3) {
            case -2: {
                break;
            }
            case -1: {
                Equipment.skillIconFont.drawFrame(graphics, 1, n, n2);
                break;
            }
            default: {
                Equipment.skillIconFont.drawFrame(graphics, 1, n, n2);
                graphics.drawImage(ResManager.faceImages[19], n, n2, 3);
                break;
            }
        }
    }
}
