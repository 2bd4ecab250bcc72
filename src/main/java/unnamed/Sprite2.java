/*
 * Base for displayable entries with shared name, description, count, effect list and a cached
 * RichTextView; subclasses supply card text, icon drawing and level.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite2
{
    public int id;
    public String name;
    public String description;
    public int count;
    public Modifier[] items;
    public RichTextView textView;
    /**
     * Shared by all instances; Equipment.drawCard uses it to time scrolling.
     */
    public static int frameCounter;
    public int width;
    public int height;
    public Image icon;
    
    public abstract void drawCard(final Graphics g, final int x, final int y, final int w, final int h);
    
    public abstract String getInfoText();
    
    /**
     * Returns 0 for Equipment, 1 for Card, 2 for Skill and -1 for any other subclass.
     */
    public final int getKind() {
        if (this instanceof Equipment) {
            return 0;
        }
        if (this instanceof Card) {
            return 1;
        }
        if (this instanceof Skill) {
            return 2;
        }
        return -1;
    }
    
    public abstract void drawAt(final Graphics g, final int x, final int y);
    
    public abstract int getLevel();
}
