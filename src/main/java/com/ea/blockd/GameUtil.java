package com.ea.blockd;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers for images, text, attributes and sleeping; an instance is a progress meter that
 * fills while it is visible, a step each update and a tenth of its width for each key.
 */
final class GameUtil {

    int width;

    private int height;

    private boolean visible;

    private int filled;

    GameUtil(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void show() {
        this.visible = true;
    }

    final void reset() {
        this.filled = 0;
    }

    final void update() {
        if (this.visible && this.filled < this.width) {
            this.filled++;
        }
    }

    final void advance(int key) {
        if (this.visible) {
            this.filled = Math.min(this.width, this.filled + this.width / 10);
        }
    }

    final void paint(Graphics graphics, int x, int y) {
        if (this.visible) {
            graphics.setColor(0xffffff);
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
            graphics.fillRect(x, y, this.filled, this.height);
        }
    }

    /**
     * Loads /name.png, or answers null where the resource is missing.
     */
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Breaks text at spaces into lines no wider than width, grouped into pages of at most
     * maxLines lines: [page][line].
     */
    static String[][] wrapText(String text, int width, int maxLines, Font2 font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        if (maxLines < 1) {
            maxLines = 1;
        }
        String[][] pages = new String[Math.max(1, (lines.size() + maxLines - 1) / maxLines)][];
        for (int page = 0; page < pages.length; page++) {
            int first = page * maxLines;
            pages[page] = new String[Math.min(maxLines, lines.size() - first)];
            for (int index = 0; index < pages[page].length; index++) {
                pages[page][index] = (String) lines.elementAt(first + index);
            }
        }
        return pages;
    }

    static String getAppProperty(String key) {
        return MIDletBasic.instance.getAppProperty(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
}
