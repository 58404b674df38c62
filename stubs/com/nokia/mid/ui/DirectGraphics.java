package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: the called members only, drawn for real on the
 * MIDP 2 Graphics it wraps.
 */
public class DirectGraphics {
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Draws the image flipped upside down (FLIP_VERTICAL) or turned 270 degrees counter-clockwise (270).
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Combined or other manipulations, which the Nokia class honours, draw unchanged here.
        if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT90;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // Fills the triangle in an ARGB colour, leaving the Graphics colour as it was.
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = graphics.getColor();
        // The alpha is dropped here, while Nokia's class blends it.
        graphics.setColor(argbColor & 0x00FFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
