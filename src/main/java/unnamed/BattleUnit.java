/*
 * Battle participant built from a data stream. It reads an id and name (loadFrom reads only the
 * name) and wraps the stats that follow in an ExtraHorseItem. Its CharSprite is either decoded
 * from images embedded in the stream or copied from a shared template, loaded once from /ghost.mst
 * and /ghost.png. groupCode serves as its level, which scenes and groups use to locate units.
 * drawStats draws HP and MP bars and the name above the sprite.
 */
package unnamed;

import game.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUnit
extends Npc {
    /**
     * Template loaded lazily by getSharedAnim; each caller receives a copy of it. Only the name
     * passed on the first call is used.
     */
    public static CharSprite sharedAnim;
    public int groupCode;
    public static final byte[] zeroStats;
    public static final byte[] defaultFlags;

    public BattleUnit(int code) {
        this.id = code;
    }

    public BattleUnit(CharSprite charAnims, DataInputStream inputStream) throws IOException {
        this.id = inputStream.readInt();
        this.name = inputStream.readUTF();
        this.setState(new ExtraHorseItem(this.id, this.name, inputStream));
        this.setSprite(charAnims);
        charAnims.setVisible(false);
    }

    /**
     * Stream layout: a UTF name, the state data, an image count, then for each image a
     * length-prefixed encoded image. After the images come two shorts and an int for the sprite. A
     * count of 0 falls back to the shared template. Any error is rethrown unchecked.
     */
    public final void loadFrom(int code, DataInputStream unitData) {
        try {
            String temp = unitData.readUTF();
            this.name = temp;
            this.setState(new ExtraHorseItem(code, this.name, unitData));
            int count = unitData.readInt();
            Image[] frames = new Image[count];
            CharSprite charAnims = null;
            if (count != 0) {
                for (int i = 0; i < frames.length; ++i) {
                    byte[] bytes = new byte[unitData.readInt()];
                    unitData.readFully(bytes);
                    frames[i] = Image.createImage(bytes, 0, bytes.length);
                }
                charAnims = new CharSprite("", Npc.readShort2(unitData), Npc.readShort3(unitData), frames, unitData.readInt());
                charAnims.setColumns((byte)1);
                this.setSprite(charAnims);
                return;
            }
            charAnims = BattleUnit.getSharedAnim(this.name);
            this.setSprite(charAnims);
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public static CharSprite getSharedAnim(String name) {
        try {
            if (BattleUnit.sharedAnim == null) {
                DataInputStream ghostInfo = new DataInputStream(ResManager.openResource("/ghost.mst"));
                try {
                // The first byte gives the frame count. Each entry's string is read to move
                // through the stream, and every frame is created from /ghost.png.
                Image[] frames = new Image[ghostInfo.readByte()];
                int imgCount = frames.length;
                int n = 0;
                while (n < imgCount) {
                    ghostInfo.readUTF();
                    frames[n] = Image.createImage("/ghost.png");
                    ++n;
                }
                BattleUnit.sharedAnim = new CharSprite(name, Npc.readShort2(ghostInfo), Npc.readShort3(ghostInfo), frames, ghostInfo.readInt());
                } finally {
                    ghostInfo.close();
                }
            }
            return BattleUnit.sharedAnim.copy();
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Copies the state and sprite through their copy methods. The new sprite is hidden, takes the
     * source sprite's state, and has both frame tables set to the shared zeroStats and
     * defaultFlags arrays.
     */
    public final Npc copy() {
        BattleUnit dorakCopy = new BattleUnit(this.id);
        dorakCopy.name = this.name;
        dorakCopy.groupCode = this.groupCode;
        dorakCopy.setState(((ExtraHorseItem)this.state).copy());
        dorakCopy.setSprite(this.sprite.copy());
        dorakCopy.sprite.setVisible(false);
        dorakCopy.sprite.setState(this.sprite.state);
        dorakCopy.sprite.dirFrame = zeroStats;
        dorakCopy.sprite.stateFrame = defaultFlags;
        return dorakCopy;
    }

    public final ExtraHorseItem getAnimInfo() {
        return (ExtraHorseItem)this.state;
    }

    public final int getLevel() {
        return this.groupCode;
    }

    /**
     * Draws two bars 30 pixels wide and 2 high, centred on prevX, with the MP bar 3 pixels below
     * the HP bar. Fill widths scale with the values: hp 45 of 90 gives 15 pixels, and maxHp and
     * maxMp must be non-zero. Mode 1 centres the name above the bars. Mode 2 raises them 6 pixels
     * and left-aligns the name at the bar start, followed by atb padded to two digits (7 becomes
     * "07"). Mode 3 right-aligns the name at the bar end.
     */
    public final void drawStats(Graphics g, int mode) {
        int hp = this.state.getAttribute(2);
        int maxHp = this.state.getAttribute(4);
        int mp = this.state.getAttribute(3);
        int maxMp = this.state.getAttribute(5);
        int atb = this.state.getAttribute(0);
        int x = this.sprite.prevX;
        int y = this.sprite.prevY - this.sprite.getBits((byte)4) - 2;
        if (mode == 2) {
            y = y - 6;
        }
        g.setColor(7631988);
        g.fillRect(x - 15, y, 30, 2);
        g.fillRect(x - 15, y + 3, 30, 2);
        g.setColor(16711680);
        g.fillRect(x - 15, y, hp * 30 / maxHp, 2);
        g.setColor(62664);
        g.fillRect(x - 15, y + 3, mp * 30 / maxMp, 2);
        switch (mode) {
            case 1: {
                MainMIDlet.drawBorderedString(g, this.name, x, y, 33, 0, 16711680);
                break;
            }
            case 2: {
                MainMIDlet.drawBorderedString(g, this.name, x - 15, y, 36, 0, 16711680);
                Npc.numberFont.drawString(g, atb > 9 ? String.valueOf(atb) : "0" + atb, x - 15 + g.getFont().stringWidth(this.name), y - 4);
                break;
            }
            case 3: {
                MainMIDlet.drawBorderedString(g, this.name, x + 15, y, 40, 0, 16711680);
                Npc.numberFont.drawString(g, atb > 9 ? String.valueOf(atb) : "0" + atb, x + 15 - g.getFont().stringWidth(this.name) - 6, y - 4);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        zeroStats = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        defaultFlags = new byte[]{0, 0, 0, 0, 0, 1};
    }
}
