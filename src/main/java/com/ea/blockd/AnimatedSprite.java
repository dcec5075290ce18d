package com.ea.blockd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet cut into columns × rows frames of equal size; paint draws the current frame with
 * its top-left corner at (x, y), inside whatever clip the caller has set.
 */
final class AnimatedSprite {

    /**
     * Area the effects may draw in, set by EffectSystem.setBounds.
     */
    static int clipX;

    static int clipY;

    static int clipWidth;

    static int clipHeight;

    public Image image;

    public int frameWidth;

    public int frameHeight;

    private int column;

    private int row;

    /**
     * Columns that nextFrame cycles through: first up to end - 1.
     */
    private int firstColumn;

    private int endColumn;

    AnimatedSprite() {
    }

    AnimatedSprite(String name, int columns, int rows) {
        this.load(name, columns, rows);
    }

    final void load(String name, int columns, int rows) {
        this.image = GameUtil.loadImage(name);
        this.frameWidth = this.image.getWidth() / columns;
        this.frameHeight = this.image.getHeight() / rows;
        this.firstColumn = 0;
        this.endColumn = columns;
    }

    final void setFrame(int column, int row) {
        this.column = column;
        this.row = row;
    }

    final void setFrameRange(int first, int end) {
        this.firstColumn = first;
        this.endColumn = end;
    }

    final void nextFrame() {
        if (++this.column >= this.endColumn || this.column < this.firstColumn) {
            this.column = this.firstColumn;
        }
    }

    final void paint(Graphics graphics, int x, int y) {
        graphics.drawRegion(this.image, this.column * this.frameWidth, this.row * this.frameHeight,
                this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
