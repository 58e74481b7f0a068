import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font renderer.
 * Characters are packed in a grid sprite frame.
 * Font drawn is in fixed size characters.
 */
public final class BitmapFont {
    /**
     * Image containing font
     */
    public Image image;
    /**
     * Width of each char in font
     */
    public int charWidth;
    /**
     * Height of each char in font
     */
    public int charHeight;
    /**
     * Columns in grid font image
     */
    public int columns;
    /**
     * Space between characters in pixels
     */
    public int spacing = 1;
    /**
     * When set, cell index is c - '0', so '0' sits in cell 0; otherwise cells are indexed from
     * character code 31 (see drawChar).
     */
    public boolean digitsOnly;

    /**
     * Private constructor for BitmapFont
     * Sets the font image and parameters
     */
    private BitmapFont(Image fontImage, int cwidth, int cheight, int cols, boolean digits) {
        image = fontImage;
        charWidth = cwidth;
        charHeight = cheight;
        columns = cols;
        digitsOnly = digits;
    }

    /**
     * Factory method for BitmapFont
     */
    public static final BitmapFont create(String s, int cwidth, int cheight, int cols, boolean digits) {
        try {
            Image fontImage = Image.createImage(s);
            return new BitmapFont(fontImage, cwidth, cheight, cols, digits);
        } catch (IOException ioe) {
        }
        // Returns null when the image cannot be loaded, so callers must check the result before
        // drawing.
        return null;
    }

    /**
     * Draws a string
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {

        // Right alignment shifts x by the full advance width, trailing spacing included, then
        // switches to LEFT so each glyph is placed by its left edge.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= (charWidth + spacing) * s.length();
            anchor &= ~Graphics.RIGHT;
            anchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the advance width, e.g. 5 chars of width 6 with spacing 1 gives 35 >> 1 = 17
            // pixels.
            x -= ((charWidth + spacing) * s.length()) >> 1;
            anchor &= ~Graphics.HCENTER;
            anchor |= Graphics.LEFT;
        }

        for (int i = 0; i < s.length(); i++) {
            drawChar(g, s.charAt(i), x + (i * (charWidth + spacing)), y, anchor);
        }
    }

    /**
     * Draws a char array
     */
    public final void drawChars(Graphics g, char[] chars, int offset, int numChars, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= (charWidth + spacing) * numChars;
            anchor &= ~Graphics.RIGHT;
            anchor |= Graphics.LEFT;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= ((charWidth + spacing) * numChars) >> 1;
            anchor &= ~Graphics.HCENTER;
            anchor |= Graphics.LEFT;
        }

        for (int i = offset; i < offset + numChars; i++) {
            drawChar(g, chars[i], x + ((i - offset) * (charWidth + spacing)), y, anchor);
        }
    }

    /**
     * Draws one character from the font
     */
    public final void drawChar(Graphics g, char c, int x, int y, int anchor) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // convert char to image location
        int cellColumn = 0;
        int cellRow = 0;
        if (digitsOnly) {
            // Grid position in row-major order, e.g. '7' with 5 columns is column 2, row 1.
            cellColumn = (c - '0') % columns;
            cellRow = (c - '0') / columns;
        } else {
            // The shift runs first so the folded 191..255 values then pass through the upper-case
            // and 191+ rules below.
            if ((c >= 65471) && (c <= 65535)) {
                c -= 65280; // characters from FFBF are shifted down by FF00
            }
            if (((c >= 'a') && (c <= 'z')) || ((c >= 224) && (c <= 255))) {
                c -= 32; // make upper case 
            }
            // After the upper-case fold, 224..255 are already 192..223, so accented letters land
            // in 92..123.
            if (c >= 191) {
                c -= 100; // put 191+ back to 91+
            }
            // Cell index is c - 31, e.g. 'A' (65) gives 34, which with 16 columns is column 2, row
            // 2.
            cellColumn = (char) (c - 31) % columns;
            cellRow = (char) (c - 31) / columns;
        }
        // change the anchor
        if ((anchor & Graphics.BASELINE) != 0) {
            anchor &= ~Graphics.BASELINE;
            anchor |= Graphics.BOTTOM;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor &= ~Graphics.VCENTER;
            anchor |= Graphics.TOP;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight;
            anchor &= ~Graphics.BOTTOM;
            anchor |= Graphics.TOP;
        }

        // quick clip
        if (y < cy) {
            return;
        }
        if (y + charHeight > cy + ch) {
            return;
        }
        if (x < cx) {
            return;
        }
        if (x + charWidth > cx + cw) {
            return;
        }

        // draw with clip and anchor
        g.setClip(x, y, charWidth, charHeight);
        g.drawImage(image, x - (charWidth * cellColumn), y - (charHeight * cellRow), anchor);
        // Restore the caller's clip, which was captured before it was changed.
        g.setClip(cx, cy, cw, ch);
    }
}
