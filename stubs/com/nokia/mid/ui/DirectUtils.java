/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
 * DirectGraphics that does its work with MIDP 2 Graphics and Image calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
                case 90:
                    transform = Sprite.TRANS_ROT270;
                    break;
                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;
                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;
                case 8192:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 16384:
                    transform = Sprite.TRANS_MIRROR_ROT180;
                    break;
                // Nokia's manipulation values can be combined by OR, a flip with a rotation; this
                // switch matches single values only, so such a sum, like any other unlisted value,
                // draws the image unturned.
                default:
                    transform = Sprite.TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            left = Math.max(left, g.getClipX());
            top = Math.max(top, g.getClipY());
            right = Math.min(right, g.getClipX() + g.getClipWidth());
            bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
            int width = right - left, height = bottom - top;
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] argb = new int[width * height];
            // Even-odd scan lines through pixel centres.
            for (int y = top; y < bottom; y++) {
                double cy = y + 0.5;
                double[] cross = new double[nPoints];
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy)) {
                        double xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
                        cross[n++] = xi + (cy - yi) * (xj - xi) / (yj - yi);
                    }
                }
                java.util.Arrays.sort(cross, 0, n);
                for (int c = 0; c + 1 < n; c += 2) {
                    for (int x = left; x < right; x++) {
                        if (x + 0.5 >= cross[c] && x + 0.5 < cross[c + 1]) {
                            argb[(y - top) * width + x - left] = argbColor;
                        }
                    }
                }
            }
            // An image with alpha is blended over what is drawn already.
            g.drawImage(Image.createRGBImage(argb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
