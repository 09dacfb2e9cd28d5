/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the two calls
 * the game makes; DirectUtils gives an implementation over a MIDP 2 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image turned counter-clockwise by 90, 180 or 270 degrees, or flipped with
     * 8192 (horizontal) or 16384 (vertical); 0 draws it as it is.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Fills the polygon with an ARGB colour, blending by its alpha.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
