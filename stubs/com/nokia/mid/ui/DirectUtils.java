/*
 * Stand-in for the Nokia UI API, which no package registry serves: wraps a MIDP Graphics so that
 * drawPixels in format 4444 is drawn through Graphics.drawRGB. Manipulations are not done.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
               for (int col = 0; col < width; col++) {
                  int pixel = pixels[offset + row * scanlength + col];
                  // Each 4-bit channel n becomes the 8-bit n * 17, so 15 gives 255.
                  int value = 0;
                  for (int shift = 12; shift >= 0; shift -= 4) {
                     value = value << 8 | ((pixel >> shift) & 15) * 17;
                  }
                  argb[row * width + col] = transparency ? value : value | 0xFF000000;
               }
            }
            graphics.drawRGB(argb, 0, width, x, y, width, height, transparency);
         }
      };
   }
}
