/*
 * Stand-in for the Nokia UI API, which no package registry serves: the one pixel-drawing call the
 * game makes.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
   /**
    * Draws width x height pixels from pixels, starting at offset with scanlength shorts a row, at
    * (x, y). Format 4444 packs 4 bits each of alpha, red, green and blue; with transparency off
    * every pixel is drawn opaque.
    */
   void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
