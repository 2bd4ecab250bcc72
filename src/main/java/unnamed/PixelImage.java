/*
 * Holds an image as a row-major array of ARGB ints so it can be recoloured in place and drawn with
 * alpha blending. The pixels come either from an LCDUI image through getRGB or from one colour
 * repeated over the whole area. toGrayscale rewrites the same array that drawAligned later hands
 * to drawRGB, so the order of those two calls decides what is drawn. The alias methods at the end
 * forward unchanged to createSolid and drawAligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelImage
{
    private int[] pixels;
    private int width;
    private int height;

    public PixelImage(javax.microedition.lcdui.Image image)
    {
        width = image.getWidth();
        height = image.getHeight();
        pixels = new int[width * height];
        // The scan length equals the width, so pixel (x, y) is stored at index y * width + x.
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        if (image.isMutable())
        {
            image.getGraphics();
        }
    }

    /**
     * Wraps the given array as it is; createSolid is its only caller here.
     */
    private PixelImage(int[] pixels, int width, int height)
    {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static PixelImage createSolid(int width, int height, int color)
    {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i)
        {
            pixels[i] = color;
        }
        return new PixelImage(pixels, width, height);
    }

    public final void toGrayscale()
    {
        for (int i = 0; i < this.pixels.length; ++i)
        {
            int pixel = this.pixels[i];
            // The weights 76, 150 and 29 sum to 255 and the shift divides by 256, so pure white
            // (255 in each channel) gives 255 * 255 >> 8 = 254, and pure green gives 150.
            int gray = ((pixel >> 16 & 255) * 76 + (pixel >> 8 & 255) * 150 + (pixel & 255) * 29) >> 8;
            // The mask keeps only the alpha byte, then the same gray value is written into the
            // red, green and blue bytes.
            this.pixels[i] = this.pixels[i] & -16777216 | gray << 16 | gray << 8 | gray;
        }
    }

    public final void drawAligned(Graphics g, int x, int y, int align)
    {
        // Only the nine anchor combinations below are handled; any other value, such as TOP alone
        // or a BASELINE anchor, draws nothing.
        switch (align)
        {
            case Graphics.TOP | Graphics.LEFT:
                // The final true makes drawRGB blend with each pixel's alpha, so the alpha that
                // toGrayscale keeps still takes effect.
                g.drawRGB(this.pixels, 0, this.width, x, y, this.width, this.height, true);
                return;
            case Graphics.TOP | Graphics.RIGHT:
                g.drawRGB(this.pixels, 0, this.width, x - this.width, y, this.width, this.height, true);
                return;
            case Graphics.TOP | Graphics.HCENTER:
                // Centring shifts left by half the width rounded down, so a 7-pixel-wide image
                // anchored at x = 10 starts at x = 7.
                g.drawRGB(this.pixels, 0, this.width, x - (this.width >> 1), y, this.width, this.height, true);
                return;
            case Graphics.BOTTOM | Graphics.LEFT:
                g.drawRGB(this.pixels, 0, this.width, x, y - this.height, this.width, this.height, true);
                return;
            case Graphics.BOTTOM | Graphics.RIGHT:
                g.drawRGB(this.pixels, 0, this.width, x - this.width, y - this.height, this.width, this.height, true);
                return;
            case Graphics.BOTTOM | Graphics.HCENTER:
                g.drawRGB(this.pixels, 0, this.width, x - (this.width >> 1), y - this.height, this.width, this.height, true);
                return;
            case Graphics.HCENTER | Graphics.VCENTER:
                g.drawRGB(this.pixels, 0, this.width, x - (this.width >> 1), y - (this.height >> 1), this.width, this.height, true);
                return;
            case Graphics.RIGHT | Graphics.VCENTER:
                g.drawRGB(this.pixels, 0, this.width, x - this.width, y - (this.height >> 1), this.width, this.height, true);
                return;
            case Graphics.LEFT | Graphics.VCENTER:
                g.drawRGB(this.pixels, 0, this.width, x, y - (this.height >> 1), this.width, this.height, true);
        }
    }

	/*
	 * The other names the callers use.
	 */
    public static PixelImage create(int width, int height, int color) { return createSolid(width, height, color); }
    public static PixelImage createFilled(int width, int height, int color) { return createSolid(width, height, color); }
    public static PixelImage createImage(int width, int height, int color) { return createSolid(width, height, color); }
    public final void draw(Graphics g, int x, int y, int align) { drawAligned(g, x, y, align); }
}
