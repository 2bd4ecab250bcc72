/*
 * Holds one limited offer: title, limit type, icon index, description and a text that is either a
 * remaining count or a deadline. It comes from a stream or from direct values. drawIcon loads and
 * caches its image on first use and draws it plain or mirrored. getDescription puts a limit line
 * before the description.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TimedOffer {

    public int id;
	public String title;
	private int limitType;
	private int iconIndex;
	public String description;
	public String remainingText;
	public int extraId;
	public String extraTag;
    private Image icon;

	/**
	 * Reads the id as the first int, then the remaining fields through load.
	 */
	public TimedOffer(DataInputStream dataInputStream)throws IOException {
        extraId = 0;
        extraTag = null;
        load(dataInputStream.readInt(),dataInputStream);
	}

	public TimedOffer(final int n, final DataInputStream dataInputStream) throws IOException {
        this.extraId = 0;
        this.extraTag = null;
        this.load(n, dataInputStream);
    }
	
	public TimedOffer(int n, String title, int limitType, int iconIndex, String description, String remainingText) {
        this.extraId = 0;
        this.extraTag = null;
        this.id = n;
        this.title = title;
        this.limitType = limitType;
        this.iconIndex = iconIndex;
        this.description = description;
        this.remainingText = remainingText;
    }

	/**
	 * Stream order after the id: title, limitType, iconIndex, description, remainingText.
	 */
	private void load(int id, DataInputStream dataInputStream) throws IOException  {
        this.id = id;
		title = dataInputStream.readUTF();
        limitType = dataInputStream.readInt();
        iconIndex = dataInputStream.readInt();
        description = dataInputStream.readUTF();
        remainingText = dataInputStream.readUTF();
	}
	
	public final void drawIcon(Graphics graphics, int intx, int inty,boolean draw) {
        // The image is loaded once by the name fmt_ plus the index; indices 18 and above fall back
        // to 0.
        if (icon == null) {
        	int n = iconIndex;
        	if(n >= 18){
        		n = 0;
        	}
            icon = ResManager.loadPngs(new String[] { new StringBuffer().append("fmt_").append(n).toString() })[0];
        }
        // Drawn centred on intx at a fixed y of 147; when draw is false the image is mirrored
        // horizontally.
        if (draw){
        	graphics.drawImage(icon, intx, 147, Graphics.HCENTER|Graphics.VCENTER);
        }else {
        	graphics.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), Sprite.TRANS_MIRROR, intx, 147, Graphics.HCENTER|Graphics.VCENTER);
        }
	}
	
	public final String getDescription(){
		final StringBuffer sb = new StringBuffer();
        // limitType 0 shows a remaining count: remainingText 3 gives 剩余：3次, and an empty text adds
        // nothing. Any other type shows remainingText as a deadline after 截止到：.
        if (limitType == 0) {
            if (remainingText.length() > 0) sb.append("剩余：").append(remainingText).append("次");
        }
        else {
            sb.append("截止到：").append(remainingText);
        }
        sb.append("\n").append(description).append("\n");
        return sb.toString();
	}
	
	public final void setExtra(final int extraId, final String extraTag) {
        this.extraId = extraId;
        this.extraTag = extraTag;
    }
}
