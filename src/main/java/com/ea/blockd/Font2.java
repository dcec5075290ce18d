/*
 * Draws text in the small plain system font with one fixed color, optionally shifting the position
 * by the text's measured size.
 */
package com.ea.blockd;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Font2 {

    final Font font;
    private int color = 0;

    Font2(int c) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.color = c;
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Restores the caller's color afterward but leaves the font set; anchor 0 is top-left.
     */
    public final void drawString(Graphics g, String t, int x, int y) {
        g.setFont(font);
        int oldColor = g.getColor();
        g.setColor(color);
        g.drawString(t, x, y, 0);
        g.setColor(oldColor);
    }

    public final void drawString(Graphics g, String t, int x, int y, int align) {
        // Alignment bits: 1 = horizontal center, 2 = right, 4 = vertical center, 8 = bottom.
        if ((align & 1) != 0) {
            // For example, a 40-pixel-wide string centered at x 100 is drawn from x 80. If bits 1
            // and 2 are both set, bit 1 wins.
            x -= (stringWidth(t) >> 1);
        } else if ((align & 2) != 0) {
            x -= stringWidth(t);
        }
        if ((align & 4) != 0) {
            y -= (font.getHeight() >> 1);
        } else if ((align & 8) != 0) {
            y -= font.getHeight();
        }
        drawString(g, t, x, y);
    }
}
