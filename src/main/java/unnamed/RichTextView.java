package unnamed;

import game.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
 * Component that can act as both a label and a multi-line text box.
 * <br>
 * The text may contain style tags (font, color, images, choices...),
 * each made of a marker character followed by a tag letter.
 */
public final class RichTextView {
    /**
     * tagChars and tagLengths are parallel arrays. tagLengths gives the number of payload chars
     * after an opening tag's marker and letter. Index 6 is I, 7 is K and 8 is A, and relayout and
     * paint use these indexes directly.
     */
    private static final char tagChars[] = {'F', 'T', 'S', 'C', 'R', 'W', 'I', 'K', 'A'};
    private static final byte tagLengths[] = {2, 2, 2, 6, 12, 1, 2, 2, 2};
    
    // the field tags
    public static String openTags[] = new String[tagChars.length];
    public static String closeTags[] = new String[openTags.length];
    
    static {
        int l = 0;
        
        // initialize the opening tags
        l = openTags.length;
        while (--l >= 0) {
            // Every opening tag is the marker U+226E followed by the tag letter, so it is always
            // two chars.
            openTags[l] = '\u226E' + "" + tagChars[l];
        }
        
        // initialize the closing tags
        l = closeTags.length;
        while (--l >= 0) {
            // A closing tag has no payload. It is the marker U+226F followed by the same letter.
            closeTags[l] = '\u226F' + "" + tagChars[l];
        }
    }
    
    /**
     * Creates a new text view with the given content.
     * If the {@code height} is not zero, the view will be limited to
     * such a size. If the contents exceed such a size, it can be scrolled.
     *
     * @param str The text to show.
     *
     * @param f The font to use, or null to use the default font.
     *
     * @param width Width of the view-port.
     *
     * @param height Height of the view-port, or 0 to use as much height as
     * its contents.
     */
    public RichTextView(String str, Font f, int width, int height) {
        setup(str, f, width, height);
    }
    
    /**
     * Share setup on all constructors.
     *
     * @param f The {@code Font} to use to render the contents, or
     * null to use the default font.
     */
    private void setup(String text, Font f, int width, int height) {
        // The order matters here: the font and lineHeight must be set before relayout. Width is
        // set before height, because both feed setAlignment.
        setText(text);
        font = (f != null) ? f : Font.getDefaultFont();
        lineHeight = font.getHeight();
        dirty = true;
        setViewWidth(width);
        setViewHeight(height);
        relayout();
    }
    
    /**
     * Creates a new text view from a stream holding a number of resources
     * (PNG images or animations) followed by the text.
     *
     * @param s The stream to read from.
     *
     * @param f The font to use, or null to use the default font.
     *
     * @param width Width of the view-port.
     *
     * @param height Not used; the view takes as much height as its contents.
     */
    public RichTextView(DataInputStream s, Font f, int width, int height) {
        // The stream holds an int count, then for each resource an int length and that many bytes,
        // then the text as UTF.
        try {
            // Grabs as many resources as there are
            int rescount = s.readInt();
            resources = new Object[rescount];
            for (int i = 0; i < rescount; i++) {
                // reads the resource
                int l = s.readInt();
                // A PNG is recognised by its four-byte signature, and an Animation by a four-byte
                // marker. An Animation is built from the bytes after that marker. Any other
                // resource leaves a null slot.
                byte[] tempR = new byte[l];
                s.readFully(tempR);

                // checks if the resource is a PNG
                if (tempR[0] == new Integer(0x89).byteValue()
                        && tempR[1] == new Integer(0x50).byteValue()
                        && tempR[2] == new Integer(0x4e).byteValue()
                        && tempR[3] == new Integer(0x47).byteValue()) {
                    
                    // create an image
                    resources[i] = Image.createImage(tempR, 0, tempR.length);
                } 
                
                // or an Animation
                else if (tempR[0] == new Integer(0x41).byteValue()
                        && tempR[1] == new Integer(0x4e).byteValue()
                        && tempR[2] == new Integer(0x4D).byteValue()
                        && tempR[3] == new Integer(0x31).byteValue()) {
                    
                    // create an Animation
                    ByteArrayInputStream bais = new ByteArrayInputStream(tempR, 4, tempR.length);
                    DataInputStream dis = new DataInputStream(bais);
                    resources[i] = new Animation(dis);
                }
                
                // otherwise, it is neither, we will ignore it
            }
            
            // Handles the text
            setup(s.readUTF(), f, width, 0);
        } catch (Exception ex) {
            // Any exception is only printed. setup then never runs, so the view has no text or
            // font layout.
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets the width of the view-port in pixels.
     *
     * @param width Width of the view-port.
     */
    private void setViewWidth(int width) {
        // Alignment offsets depend on the width, so they are computed again only when the width
        // really changes.
        if (viewWidth != width) {
            viewWidth = width;
            dirty = true;
            setAlignment(alignment);
        }
    }
    
    /**
     * Sets the height of the view-port in pixels.
     *
     * @param viewHeight Height of the view-port, or 0 to
     * use as much height as its contents.
     */
    public final void setViewHeight(int viewHeight) {
        // A height of 0 or less takes the current content height. Before the first layout, that
        // height is 0.
        this.viewHeight = (viewHeight > 0) ? viewHeight : totalHeight;
        setAlignment(alignment);
    }
    
    /**
     * Sets the content of the view.
     *
     * @param str The text of the new contents
     */
    public final void setText(String str) {
        // Only marks the view for layout; the next paint or relayout does the work.
        text = str.toCharArray();
        dirty = true;
    }
    
    /**
     * Sets the default text color.
     *
     * @param c The color as 0xRRGGBB
     */
    public final void setColor(int c) {
        color = c;
    }
    
    /**
     * Makes the view scroll without limits. The argument is ignored.
     *
     * @param ub Ignored
     */
    public final void setUnbounded(boolean ub) {
        unbounded = true;
    }
    
    
    
    /**
     * Scrolls the view-port by the given number of pixels. Unless the view is
     * unbounded, the scroll position is kept between the top of the contents
     * and the last position at which the bottom is still visible.
     *
     * @param dy the y change to apply to the scroll position, in pixels.
     */
    public final void scrollBy(int dy) {
        if (!unbounded) {
            if (scrollY + dy < 0) {
                scrollY = 0;
            }
            else if (scrollY + dy > (totalHeight - viewHeight)) {
                // The scroll is limited to totalHeight - viewHeight, or 0 when the content is
                // shorter than the view. For example, with totalHeight 200, viewHeight 80 and
                // scrollY 100, scrolling by +50 gives 120.
                scrollY = (totalHeight - viewHeight) > 0 ? totalHeight - viewHeight : 0;
            }
            else {
                scrollY += dy;
            }
        }
        else {
            scrollY += dy;
        }
    }

    /**
     * Sets the y amount of scroll for the view-port
     *
     * @param y the y coordinate of the top of the view-port.
     */
    public final void setScrollY(int y) {
        scrollY = y;
    }

    /**
     * Returns whether or not the view is scrolled to the top.
     *
     * @return Whether or not the view is scrolled to the top.
     */
    public final boolean isAtTop() {
        return (scrollY <= 0);
    }

    /**
     * Returns whether or not the view is scrolled to the bottom.
     *
     * @return Whether or not the view is scrolled to the bottom.
     */
    public final boolean isAtBottom() {
        if (unbounded) {
            // An unbounded view counts as at the bottom only once the whole content has scrolled
            // past its top.
            return (scrollY >= totalHeight);
        }
        else {
            return (scrollY >= (totalHeight - viewHeight));
        }
        
    }
    
    /**
     * Align all of the contained lines in one of the three ways.
     *
     * @param how 1 to center the lines, 2 to align them right, anything else
     * to align them left.
     */
    public final void alignLines(int how) {
        lineAlign = how;
        int l = lineCount;
        while (--l >= 0) {
            // Offset [3] is the line's x within the view. For example, with a width of 120,
            // centring an 80 px line gives 20 and right-aligning it gives 40.
            lines[l][3] = how == 1 ? (short)((viewWidth - lines[l][2]) / 2) :
                           how == 2 ? (short)(viewWidth - lines[l][2]) : 0;
        }
    }
    
    /**
     * Sets the origin for the view-port
     *
     * @param x the x coordinate of the view-port's anchor.
     * @param y the y coordinate of the view-port's anchor.
     */
    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setPosition(int x, int y) {
        setOrigin(x, y);
    }

    /*
     * The other names the callers use.
     */
    public final void scrollTo(int y) { setScrollY(y); }
    public final void setAnchor(int alignment) { setAlignment(alignment); }
    public final void setAlign(int alignment) { setAlignment(alignment); }
    public final void setLineGap(int alignment) { setAlignment(alignment); }
    public final void setTextColor(int color) { setColor(color); }
    public final void setScrollable(boolean unbounded) { setUnbounded(unbounded); }
    public final boolean isAtEnd() { return isAtBottom(); }
    public final boolean isAtStart() { return isAtTop(); }
    public final void draw(Graphics g) { paint(g); }
    public final void render(Graphics g) { paint(g); }
    
    /**
     * Sets the pending refresh flag. The argument is ignored.
     *
     */
    public final void markDirty(boolean mark) {
        pendingRefresh = true;
    }
    
    /**
     * Sets the anchor of the view-port relative to its origin.
     *
     * @param alignment combination of the {@code Graphics} anchor flags
     */
    public final void setAlignment(int alignment) {
        this.alignment = alignment;
        alignOffsetX = 0;
        alignOffsetY = 0;
        if ((alignment & Graphics.HCENTER) != 0) {
            // The offsets move the view's top-left corner from the anchor. With HCENTER and a
            // width of 120, the corner sits 60 px left of originX.
            alignOffsetX = -(viewWidth >> 1);
        }
        else if ((alignment & Graphics.RIGHT) != 0) {
            alignOffsetX = -viewWidth;
        }
        if ((alignment & Graphics.VCENTER) != 0) {
            alignOffsetY = -(viewHeight >> 1);
        }
        else if ((alignment & Graphics.BOTTOM) != 0) {
            alignOffsetY = -viewHeight;
        }
    }
    
    /**
     * Format the text and initialize the line buffer
     */
    public synchronized final void relayout() {
        try {
            // for choices, add substitution tags
            markText = "";
            lineCount = 0;
            int curLine = 0;
            pageCounter = 0;
            curLevel = maxLevel;
            
            // initialization for bitmap font tags
            if (spriteBank != null && replaceTable != null) {
                // token replacement
                StringBuffer sb = new StringBuffer().append(String.valueOf(text));
                int sbOffset = 0;
                for (int i = 0, l = text.length; i < l; i++) {
                    boolean match2;
                    int r, g, tokenLength;
                    char[] token;
                    for (r = 0; r < replaceTable.length; r++) {
                        match2 = false;
                        // Within a row, the columns are tried from the last down to the first, and
                        // the first match wins. A match in any row stops the search for this
                        // position.
                        for (g = replaceTable[r].length; --g >= 0;) {
                            // gathers the token's array of chars
                            token = replaceTable[r][g].toCharArray();
                            tokenLength = token.length;
                            
                            // if the remaining length of text is at least as large as the token being read
                            if (text.length >= i + tokenLength) {
                                match2 = true;
                                while (--tokenLength >= 0) {
                                    if (token[tokenLength] != text[i + tokenLength]) {
                                        match2 = false;
                                        break;
                                    }
                                }
                                
                                // substitute tag
                                if (match2) {
                                    String tokenStr = "";
                                    if (g > 9) tokenStr = g + "";
                                    else tokenStr = "0" + g;
                                    sb.delete(i + sbOffset, i + sbOffset + (token.length));
                                    sb.insert(i + sbOffset, openTags[6] + tokenStr +'\u6211' + closeTags[6]);
                                    
                                    // I-tag length minus the token length
                                    sbOffset += ((openTags[6] + tokenStr +'\u6211' + closeTags[6]).length() - (token.length));
                                    i += token.length - 1;
                                    break;
                                }
                            }
                        }
                        
                        if (match2) {
                            break;
                        }
                    }
                }
                // text now holds the rewritten form. Later steps and paint index into this array,
                // not into the caller's string.
                text = sb.toString().toCharArray();
            }
            
            // replace images
            if (resources != null) {
                // token replacement
                StringBuffer sb = new StringBuffer().append(text);
                // Deletions and insertions go to edited, while matching reads the unchanged text.
                // sbOffset carries the growth between the two.
                StringBuffer edited = new StringBuffer().append(text);
                int sbOffset = 0;
                for (int i = 0, l = text.length; i < l; i++) {
                    boolean matched;
                    int p;
                    char[] token;
                    matched = false;
                    
                    // gathers the token's array of chars
                    token = openTags[8].toCharArray();
                    p = token.length;
                    
                    // if the remaining length of text is at least as large as the token being read
                    if (text.length >= i + p) {
                        matched = true;
                        while (--p >= 0) {
                            if (token[p] != text[i + p]) {
                                matched = false;
                                break;
                            }
                        }

                        // substitute tag
                        if (matched) {
                            // The tag is taken as six chars from the marker: the marker, the 'A',
                            // the two digits and the two-char close tag.
                            char tempfields[] = new char[tagLengths[8] * 3];
                            sb.getChars(i, i + tagLengths[8] * 3, tempfields, 0);
                            String tokenStr = String.valueOf(tempfields);
                            
                            // how large is the image?
                            int imgHeight = 0;
                            // The first payload digit picks a 1-based slot in resources. An Image
                            // gives its height and an Animation gives its frame height; any other
                            // slot gives 0. In numLiner, Java uses only the low five bits of an
                            // int shift count, so both shifts by 64 leave the values unchanged.
                            // numLiner is therefore the height divided by lineHeight, rounded up,
                            // and never below 1. For example, height 40 with lineHeight 16 gives
                            // 3, height 32 gives 2, and height 0 gives 1.
                            if (resources[Integer.parseInt(tokenStr.substring(2, 3)) - 1] instanceof Image)
                                imgHeight = ((Image)resources[Integer.parseInt(tokenStr.substring(2, 3)) - 1]).getHeight();
                            else if (resources[Integer.parseInt(tokenStr.substring(2, 3)) - 1] instanceof Animation)
                                imgHeight = ((Animation)resources[Integer.parseInt(tokenStr.substring(2, 3)) - 1]).getFrameHeight();
                            
                            // divide it by the height of a line to find the number of newlines to replace it with
                            int numLiner = (imgHeight << 64) / (lineHeight >> 64) == 0 ? 1 :
                                           (imgHeight << 64) % (lineHeight >> 64) == 0 ? (imgHeight << 64) / (lineHeight >> 64) :
                                           (imgHeight << 64) / (lineHeight >> 64) + 1;
                            
                            // delete the A-tag
                            edited.delete(i + sbOffset, i + sbOffset + tokenStr.length());
                            
                            // The original six-character tag is wrapped in a second A open and
                            // close pair. numLiner copies of " \n" follow it, so the layout
                            // reserves blank rows under the image. sbOffset grows by the four
                            // extra tag chars plus two chars per row.
                            String tempStr = openTags[8] + tokenStr + closeTags[8];
                            
                            // insert the A-tag with newline content
                            edited.insert(i + sbOffset, tempStr);
                            // Each " \n" later becomes its own empty line. This keeps the image's
                            // rows free of other text.
                            for (int w = 0; w < numLiner; w++) {
                                edited.insert(i + sbOffset + tempStr.length(), " \n");
                            }
                            
                            // A-tag length minus the token length plus the extra lines
                            sbOffset += ((tempStr.length() - tokenStr.length()) + numLiner + numLiner);
                        }
                    }
                }
                text = edited.toString().toCharArray();
            }
            
            
            
            // for number of choices with K-tags
            StringBuffer sb = new StringBuffer().append(text);
            for (int i = 0, l = text.length; i < l; i++) {
                boolean match2;
                int p;
                char[] token;
                match2 = false;

                // gathers the token's array of chars
                token = openTags[7].toCharArray();
                p = token.length;

                // if the remaining length of text is at least as large as the token being read
                if (text.length >= i + p) {
                    match2 = true;
                    while (--p >= 0) {
                        if (token[p] != text[i + p]) {
                            match2 = false;
                            break;
                        }
                    }

                    // substitute tag
                    if (match2) {
                        // The two K digits are replaced with the running count in document order.
                        // This overwrites whatever digits the source had, so choices are numbered
                        // 00, 01, 02 and so on.
                        sb.delete(i + 2, i + 4);
                        // Counts below 10 get a leading zero. The payload stays two chars long, so
                        // positions in sb keep matching positions in text.
                        if (pageCounter < 10) sb.insert(i + 2, "0" + pageCounter);
                        else sb.insert(i + 2, pageCounter);
                        pageCounter++;
                    }
                }
            }
            text = sb.toString().toCharArray();
            
            // split lines
            String fullText = stripTags(String.valueOf(text));
            // Line breaking is done on the stripped text. indexMap then turns stripped positions
            // back into positions in the tagged text.
            int newline = fullText.indexOf('\n');
            char[] chars = fullText.toCharArray();
            int length = chars.length;
            while (newline != -1) {
                addLine(chars, curLine, newline);
                curLine = newline + 1;
                newline = fullText.indexOf('\n', curLine);
            }
            // Trailing text with no final newline still forms a line. An empty text produces no
            // lines at all.
            if (curLine < length) {
                addLine(chars, curLine, length);
            }
            
            // Compute the stats
            totalHeight = lineCount * lineHeight;
            // Offsets are computed again because line widths change with every layout.
            alignLines(lineAlign);
            // If a positive height was stored earlier, it is kept even when the content height
            // changes. Only a stored 0 takes up the new totalHeight.
            setViewHeight(viewHeight);
            dirty = false;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Removes the field tags from the string and fills the index map from
     * positions in the stripped string to positions in the tagged string.
     */
    private String stripTags(String label) {
        // Initialize the index offset array
        indexMap = new int[label.length()+1];
        // There is one extra slot so that the end of the stripped text also maps to the end of the
        // tagged text.
        int j = indexMap.length;
        while (--j >= 0) {
            indexMap[j] = -1;
        }
        
        // Setup the indexOffset integer and the string buffer for deletions
        j = 0;
        StringBuffer sb = new StringBuffer(label);
        int r = 0;
        
        // Go through the entire length of text
        while (j < label.length()) {
            char c = label.charAt(j);
            
            // Opening Tag
            if (c == '\u226E') {
                for (int u = tagChars.length; --u >= 0;) {
                    int t = label.charAt(j + 1);
                    
                    // Checks all the usable tags for the current tag being read
                    if (t == tagChars[u]) {
                        // An opening tag removes its marker, its letter and its payload. A C-tag,
                        // for example, removes 2 + 6 = 8 chars.
                        int k = 2 + tagLengths[u];
                        sb.delete((j - r), (j - r) + k);
                        
                        // Sets the index offset at index (j - r) if it wasn't set already
                        if (indexMap[(j - r)] == -1) {
                            // The next visible position maps back to the start of the first
                            // opening tag before it. A line that begins there keeps the style tags
                            // that open it.
                            indexMap[(j - r)] = j;
                        }
                        r += k;
                        j += k;
                        break;
                    }
                    else if (u == 0) {
                        ++j;
                        break;
                    }
                }
            }
            
            // Closing tag
            else if (c == '\u226F') {
                for (int u = tagChars.length; --u >= 0;) {
                    int t = label.charAt(j + 1);
                    
                    // Checks all the usable tags for the current tag being read
                    if (t == tagChars[u]) {
                        // A closing tag always overwrites the mapping, so the next visible
                        // position points just past it. For example, "≮C00FF00hi≯C" strips to "hi"
                        // with indexMap[0]=0, [1]=9 and [2]=12. A line over "hi" then covers all
                        // 12 tagged chars.
                        sb.delete((j - r), (j - r) + 2);
                        r += 2;
                        j += 2;
                        
                        // Sets an index offset at only the index (j - r)
                        indexMap[(j - r)] = j;
                        break;
                    }
                    else if (u == 0) {
                        ++j;
                        break;
                    }
                }
            }
            else {
                // Sets an index offset at only the index (j - r) if it wasn't set already
                if (indexMap[(j - r)] == -1) {
                    indexMap[(j - r)] = j;
                }
                ++j;
            }
        }
        // End of while loop
        
        // Index offset for the end of the stripped text
        indexMap[(label.length() - r)] = label.length();
        // The returned string holds only visible chars. indexMap is left set for addLine.
        return sb.toString();
    }

    
    /**
     * Add a single line, wrapped into as many rows as the view width needs.
     */
    private void addLine(char[] chars, int line1, int line2) {
        final int viewWidth = this.viewWidth;
        do {
            // A row is never longer than viewWidth/2 chars. With a width of 120, a row holds at
            // most 60 chars, and end only shrinks from that guess.
            int end = line2 > (line1 + (viewWidth >> 1)) ? (line1 + (viewWidth >> 1)) : line2;
            int mid = end;
            int start = line1;
            // This is a bisection between start, the longest length known to fit, and mid, the
            // shortest length known to be too wide. It stops on an exact fit or when the range
            // closes.
            while (start < end &&  end <= mid) {
                int w = font.charsWidth(chars, line1, end - line1);
                if (w < viewWidth) {
                    start = end;
                    end = (mid + end) >> 1;
                }
                else 
                if (w > viewWidth) {
                    mid = end;
                    end = (start + end) >> 1;
                }
                else {
                    break;
                }
            }
            int adjust = 0;
            if (end < line2) {
                if (chars[end] != ' ') {
                    // When the break falls inside a word, the last third of the row is searched
                    // backwards for a space. For example, with line1 0 and end 30, the search
                    // covers 29 down to 21. A space at 25 makes the row end at 26, and adjust -1
                    // leaves that space out of the width and length. If no space is found, the
                    // word is cut at end.
                    int s = end - ((end - line1) / 3);
                    int e = end;
                    while (--e > s && chars[e] != ' ');
                    if (e > s) {
                        end = e + 1;
                        adjust = -1;
                    }
                }
                else {
                    // A break that falls exactly on a space uses up that space, so the next row
                    // does not start with it.
                    ++end;
                    adjust = -1;
                }
            }
            // The line table doubles when it is full, so adding lines costs amortized constant
            // time.
            if (lineCount == lines.length) {
                short[][] rects = new short[lineCount << 1][4];
                System.arraycopy(lines, 0, rects, 0, lineCount);
                lines = rects;
            }
            // The start and length are positions in the tagged text, and both are narrowed to
            // short. The width is measured on the stripped chars.
            lines[lineCount][0] = (short)indexMap[line1];
            lines[lineCount][1] = (short)(indexMap[end] - indexMap[line1] + adjust);
            lines[lineCount][2] = (short)font.charsWidth(chars, line1, end - line1 + adjust);
            ++lineCount;
            line1 = end;
        } while (line1 < line2);
    }
    
    /*
     * Sets the sprite bank used for the I-tags and the table of tokens
     * replaced by them
     */
    public static void setSpriteBank(Cursor sprBank, String replaceTabl[][]) {
        spriteBank = sprBank;
        replaceTable = replaceTabl;
    }
    
    /**
     * Draw the field contents onto the canvas at the view-port's origin.
     * The view-port is clipped to its width and height. It can be
     * scrolled by calling the {@code scrollBy} method.
     *
     * @param canvas The canvas to render onto.
     */
    public final void paint(Graphics canvas) {
        Font oldFont = canvas.getFont();
        int cx = canvas.getClipX(),
            cy = canvas.getClipY(), 
            cw = canvas.getClipWidth(), 
            ch = canvas.getClipHeight();
        try {
            // 100 and -1 mean that no K-tag has been drawn yet. handleKey relies on these values
            // to choose scrolling over moving the choice.
            minLevel = 100;
            maxLevel = -1;
            if (dirty) {
                relayout();
            }
            // The current clip is saved above and restored at the end. Drawing is limited to the
            // view-port, intersected with any clip the caller already set.
            canvas.clipRect(originX + alignOffsetX, originY + alignOffsetY, 
                    viewWidth, viewHeight);

            // Compute the range of visible lines
            int beginLine, endLine;

            // At what line is the scrollY pixels to scroll the text to
            if ((beginLine = (scrollY / lineHeight)) < 0) {
                beginLine = 0;
            }
            // At what line the view-port is bounded to the text to
            if ((endLine = (scrollY + viewHeight + lineHeight - 1) / lineHeight) > lineCount) {
                endLine = lineCount;
            }

            canvas.setColor(color);
            canvas.setFont(font);

            // -1 means inactive
            styleState = new long[]{canvas.getFont().getFace(),//0 face
                canvas.getFont().getStyle(),//1 style
                canvas.getFont().getSize(),//2 size
                canvas.getColor(),//3 color
                -1,//4 two 24 bit colors
                -1,//5 blink bit
                -1,//6 sprite
                -1,//7 choice level
                -1};//8 resource

            // Drawing starts at the first visible line. For example, scrollY 30, viewHeight 50 and
            // lineHeight 12 give lines 2 to 6, and the first row starts 6 px above the view's top.
            int y = originY + alignOffsetY - scrollY
                        + (beginLine * lineHeight),
                lineIndex,
                endIndex,
                charIndex,
                blocks,
                colorCode;
            String temp = "";

            // for each line
            for (lineIndex = beginLine; lineIndex < endLine; lineIndex++) {
                // For each char in the line
                short[] line = lines[lineIndex];
                // colorCode is the line's start in the tagged text. charIndex walks over tags and
                // characters alike until the tagged length of the line is used up.
                for (colorCode = line[0], charIndex = 0, endIndex = line[1], blocks = 0; charIndex < endIndex;) {
                    // Starts tag
                    if (text[colorCode + charIndex] == '\u226E') {
                        switch (text[colorCode + charIndex + 1]) {
                            case 70://F
                                temp = "";
                                for (int t = 0; t < tagLengths[0]; t++) {
                                    // The payload starts right after the marker and letter. Its
                                    // length is fixed by tagLengths, so a shorter payload would
                                    // take in the chars that follow.
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                styleState[0] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[0] + 2;
                                break;
                            case 84://T
                                temp = "";
                                for (int t = 0; t < tagLengths[1]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                styleState[1] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[1] + 2;
                                break;
                            case 83://S
                                temp = "";
                                for (int t = 0; t < tagLengths[2]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                styleState[2] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[2] + 2;
                                break;
                            case 67://C
                                temp = "";
                                for (int t = 0; t < tagLengths[3]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                // C takes six hex digits in the form 0xRRGGBB.
                                styleState[3] = Integer.valueOf(temp.toString(), 16).intValue();
                                charIndex += tagLengths[3] + 2;
                                break;
                            case 82://R
                                temp = "";
                                for (int t = 0; t < tagLengths[4]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                // R takes twelve hex digits holding two 24-bit colors. For
                                // example, FF000000FF00 gives c1 0xFF0000 and c2 0x00FF00.
                                styleState[4] = Long.parseLong(temp.toString(), 16);
                                charIndex += tagLengths[4] + 2;
                                break;
                            case 87://W
                                temp = "";
                                for (int t = 0; t < tagLengths[5]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                // W takes one digit, which is the bit of MainMIDlet.tick to test.
                                // W3 shows text for 8 ticks and hides it for 8.
                                styleState[5] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[5] + 2;
                                break;
                            case 73://I
                                temp = "";
                                for (int t = 0; t < tagLengths[6]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                styleState[6] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[6] + 2;
                                break;
                            case 75://K
                                temp = "";
                                for (int t = 0; t < tagLengths[7]; t++) {
                                    temp += text[colorCode + charIndex + 1 + 1 + t];
                                }
                                styleState[7] = Integer.valueOf(temp.toString(), 10).intValue();
                                if(maxLevel < styleState[7]){maxLevel = (int)styleState[7];}
                                if(minLevel > styleState[7]){minLevel = (int)styleState[7];}
                                charIndex += tagLengths[7] + 2;
                                // This is the first K-tag seen since a relayout reset, so the
                                // selection starts at the lowest level on screen.
                                if(curLevel < 0) curLevel = minLevel;
                                if(curLevel == styleState[7]){
                                    markText = "";
                                    // markText collects the selected choice's chars up to the next
                                    // closing marker. These are tagged-text chars, so any tag
                                    // inside the choice is included.
                                    for (int t = 0; text[colorCode+charIndex+t] != '\u226F'; t++) {
                                        markText += text[colorCode+charIndex+t];
                                    }
                                }
                                break;
                            case 65://A
                                temp = "";
                                for (int t = 0; t < tagLengths[8]; t++) {
                                    // The digits are read four chars past the marker. This skips
                                    // the inner A open tag that relayout nests inside the outer
                                    // one. The first digit is the resource number and the second
                                    // is the alignment code.
                                    temp += text[colorCode + charIndex + 1 + 1 + 1 + 1 + t];
                                }
                                styleState[8] = Integer.valueOf(temp.toString(), 10).intValue();
                                charIndex += tagLengths[8] + 2;
                                break;
                            default:
                                charIndex++;
                                break;
                        }
                    } else if (text[colorCode + charIndex] == '\u226F') {
                        switch (text[colorCode + charIndex + 1]) {
                            case 70://F
                                // Closing tags restore the view's own font and color rather than
                                // the value in place before the tag. This means nested tags of the
                                // same kind do not stack.
                                styleState[0] = font.getFace();
                                charIndex += 2;
                                break;
                            case 84://T
                                styleState[1] = font.getStyle();
                                charIndex += 2;
                                break;
                            case 83://S
                                styleState[2] = font.getSize();
                                charIndex += 2;
                                break;
                            case 67://C
                                styleState[3] = color;
                                charIndex += 2;
                                break;
                            case 82://R
                                styleState[4] = -1;
                                charIndex += 2;
                                break;
                            case 87://W
                                styleState[5] = -1;
                                charIndex += 2;
                                break;
                            case 73://I
                                styleState[6] = -1;
                                charIndex += 2;
                                break;
                            case 75://K
                                styleState[7] = -1;
                                charIndex += 2;
                                break;
                            case 65://A
                                styleState[8] = -1;
                                charIndex += 2;
                                break;
                            default:
                                charIndex++;
                                break;
                                
                        }
                    } else {
                        // draw a visible character with the current style
                        canvas.setFont(font.getFont((int)styleState[0],(int)styleState[1],(int)styleState[2]));
                        canvas.setColor((int)styleState[3]);
                        // The style checks run in a fixed order: blink, then two-color, then
                        // sprite, then choice, then resource, then plain. Blinking text is drawn
                        // only as two-color or plain text, never as a sprite, choice or resource.
                        if (styleState[5]!= -1) {
                            // blinking, shown only while the chosen bit of the tick counter is set
                            if (((MainMIDlet.tick >> (int)styleState[5])&1)==1) {
                                if (styleState[4]!= -1) {
                                    int c1 = (int)((styleState[4] >> 24) & 0x00FFFFFF);
                                    int c2 = (int)(styleState[4] & 0x00FFFFFF);
                                    game.MainMIDlet.drawText(canvas,""+text[colorCode + charIndex], originX + alignOffsetX + line[3] + blocks, y, 0x14, c1, c2);
                                } else {
                                    canvas.drawChar(text[colorCode + charIndex], originX + alignOffsetX + line[3] + blocks, y, 0x14);
                                }
                            }
                        } else {
                            if (styleState[4] != -1) {
                                int c1 = (int) ((styleState[4] >> 24) & 0x00FFFFFF);
                                int c2 = (int) (styleState[4] & 0x00FFFFFF);
                                game.MainMIDlet.drawText(canvas, "" + text[colorCode + charIndex], originX + alignOffsetX + line[3] + blocks, y, 0x14, c1, c2);
                            } else {
                                if (styleState[6] != -1) {
                                    if (resources != null) {
                                        canvas.drawImage((Image) resources[(int) styleState[6] - 1], originX + alignOffsetX + line[3] + blocks, y, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        spriteBank.drawGlyph(canvas, (int) styleState[6], originX + alignOffsetX + line[3] + blocks, y);
                                    }
                                } else {
                                    // A choice is drawn in the default color and underlined in
                                    // black at the font height. The canvas color is left black
                                    // afterwards.
                                    if (styleState[7] != -1) {
                                        canvas.setColor(color);
                                        canvas.drawChar(text[colorCode + charIndex], originX + alignOffsetX + line[3] + blocks, y, 0x14);
                                        canvas.setColor(0x000000);
                                        canvas.drawLine(originX + alignOffsetX + line[3] + blocks, y + (canvas.getFont()).getHeight(), originX + alignOffsetX + line[3] + blocks + canvas.getFont().stringWidth("" + text[colorCode + charIndex]), y + (canvas.getFont()).getHeight());
                                    } else {
                                        if (styleState[8] != -1) {
                                            String stateStr = Long.toString(styleState[8]);
                                            // Long.toString gives the two A digits as a number.
                                            // The first digit is a 1-based resource slot and the
                                            // second selects the anchor.
                                            int imgIndex = Integer.parseInt(stateStr.substring(0, 1)) - 1;
                                            int align = Integer.parseInt(stateStr.substring(1, 2));
                                            // Codes 1, 2 and 3 map to the MIDP anchors TOP|LEFT
                                            // (20), TOP|HCENTER (17) and TOP|RIGHT (24). Any other
                                            // code falls back to TOP|LEFT.
                                            align = align == 1 ? 20 : align == 2 ? 17 : align == 3 ? 24 : 20;
                                            int xIndex = 0;
                                            if (resources != null) {
                                                if (resources[imgIndex] instanceof Image) {
                                                    // The x position depends on how the view itself is
                                                    // anchored: 20 is TOP|LEFT, 17 is TOP|HCENTER, 33 is
                                                    // BOTTOM|HCENTER and 3 is HCENTER|VCENTER. The aim
                                                    // is to put the image at the view's left edge,
                                                    // centre or right edge. For any other view
                                                    // alignment, xIndex stays 0.
                                                    switch (alignment) {
                                                        case 20: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX + (viewWidth >> 1);
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    xIndex = originX;
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + viewWidth;
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 17:
                                                        case 33: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX;
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    xIndex = originX - (viewWidth >> 1);
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + (viewWidth >> 1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX;
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    xIndex = originX - (viewWidth >> 1);
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + (viewWidth >> 1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    canvas.drawImage((Image) resources[imgIndex], xIndex, y, align);
                                                } else if (resources[imgIndex] instanceof Animation) {
                                                    switch (alignment) {
                                                        case 20: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX + (viewWidth >> 1);
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    // For an Animation, the horizontal position is
                                                                    // shifted by half of getHeight(). It is drawn one
                                                                    // frame height below the row's y.
                                                                    xIndex = originX + ((((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + viewWidth - ((((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 17:
                                                        case 33: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX;
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    xIndex = originX - (viewWidth >> 1) + ((((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + (viewWidth >> 1) - ((((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            switch (align) {
                                                                case 17: {
                                                                    xIndex = originX;
                                                                    break;
                                                                }
                                                                case 20: {
                                                                    xIndex = originX - ((viewWidth - ((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                                case 24: {
                                                                    xIndex = originX + ((viewWidth - ((Animation) resources[imgIndex]).getHeight()) >> 1);
                                                                    break;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    ((Animation) resources[imgIndex]).draw(canvas, xIndex, y + ((Animation) resources[imgIndex]).getFrameHeight());
                                                }
                                            }
                                        } else {
                                            canvas.drawChar(text[colorCode + charIndex], originX + alignOffsetX + line[3] + blocks, y, 0x14);
                                        }
                                    }
                                }
                            }
                        }
                        // The pen advances by the width of the current char, even when an image or
                        // glyph was drawn for it. The placeholder char sets the spacing.
                        blocks += canvas.getFont().charWidth(text[colorCode + charIndex]);
                        charIndex++;
                    }
                }
                y += lineHeight;
            }
            // Each animation advances one step per paint call, whether or not it was visible.
            if (resources != null) {
                for (int i = 0; i < resources.length; i++) {
                    if (resources[i] != null) {
                        if (resources[i] instanceof Animation) {
                            ((Animation) resources[i]).advance();
                        }
                    }
                }
            }
            // Both the font and the clip are put back, so the caller's Graphics state is unchanged
            // after a normal paint.
            canvas.setFont(oldFont);
            canvas.setClip(cx, cy, cw, ch);
        } catch (Exception e) {
            e.printStackTrace();
            canvas.setFont(oldFont);
            canvas.setClip(cx, cy, cw, ch);
        }
    }
    
    /**
     * Handles incoming key events. UP and DOWN move the selected choice
     * level if there are choices, otherwise they scroll the view by one
     * line of text. LEFT and RIGHT are accepted but do nothing.
     *
     * @param e The event to be handled, a game action bit.
     * 
     * @return Whether or not the event was relevant
     */
    public final boolean handleKey(int e) {
        // GameCanvas key states are bit masks. Only a value with exactly one of these bits set
        // matches a case, and anything else returns false.
        switch (e) {
            case GameCanvas.UP_PRESSED:
                // UP moves the selection to a lower choice level. At the lowest level, or when
                // paint found no choices (minLevel 100), it scrolls up one font height instead.
                if(minLevel == curLevel){
                    if (!isAtTop())
                        scrollBy(-font.getHeight());
                }
                else if(minLevel < curLevel){
                    curLevel--;
                }
                else if(minLevel == 100){
                    if (!isAtTop())
                        scrollBy(-font.getHeight());
                }
                return true;
            case GameCanvas.LEFT_PRESSED:
            case GameCanvas.RIGHT_PRESSED:
                return true;
            case GameCanvas.DOWN_PRESSED:
                // DOWN moves the selection to a higher level. At the highest level, or when there
                // are no choices (maxLevel -1), it scrolls down one font height.
                if(maxLevel == curLevel){
                    if (!isAtBottom()){
                        scrollBy(font.getHeight());
                    }
                }
                else if(maxLevel > curLevel){
                    curLevel++;
                }
                else if(maxLevel == -1){
                    if (!isAtBottom())
                        scrollBy(font.getHeight());
                }
                return true;
        }
        return false;
    }
    
    /**
     * 20 is Graphics.TOP | LEFT.
     */
    private int alignment = 20;
    private int alignOffsetX;
    private int alignOffsetY;
    
    /**
     * x coordinate of the view-port's anchor, in pixels.
     */
    public int originX;
    
    /**
     * y coordinate of the view-port's anchor, in pixels.
     */
    public int originY;
    
    /**
     * Width of the view-port, in pixels.
     */
    public int viewWidth;
    
    /**
     * Height of the view-port, in pixels.
     */
    public int viewHeight;
    /**
     * These are the highest and lowest K levels drawn by the last paint. The sentinels are -1 and
     * 100.
     */
    private int maxLevel;
    private int minLevel;
    /**
     * The number of K-tags counted by the last relayout.
     */
    public int pageCounter;
    public int curLevel;
    
    /**
     * Whether or not the view scrolls forever
     */
    private boolean unbounded;
    
    /**
     * Default color of the contents
     */
    private int color = 0x000000;
    
    /**
     * Font used to render the contents
     */
    private Font font = Font.getDefaultFont();
    
    /**
     * Char array of the contents, tags included.
     */
    public char[] text;
    
    /**
     * Total height of the contents, in pixels.
     */
    public int totalHeight = 0;
    
    /**
     * The amount of pixels that the contents are scrolled in the view-port
     */
    public int scrollY = 0;
    
    /**
     * Height of the font, in pixels.
     */
    private int lineHeight;
    
    /**
     * Laid-out lines: start index, length, width and x offset of each.
     */
    private short[][] lines = new short[5][4];
    
    /**
     * Number of laid-out lines.
     */
    private int lineCount = 0;
    
    /**
     * Lines are aligned by this alignment.
     */
    private int lineAlign = 0;
    
    /**
     * Whether or not the view needs to relayout.
     */
    private boolean dirty = true;
    
    /**
     * spare int for whatever
     */
    public int spare;
    /**
     * Each slot holds an Image, an Animation or null. I-tags and A-tags refer to slots by a
     * 1-based index.
     */
    public Object[] resources;
    private boolean pendingRefresh = false;
    private long[] styleState;
    public String markText = "";

    /**
     * Map from char location to index, used when stripping tags
     */
    private int[] indexMap;
    /**
     * These are static, so one call to setSpriteBank affects every view at its next relayout.
     * Token replacement runs only when both are non-null.
     */
    private static Cursor spriteBank;
    private static String[][] replaceTable;
}
