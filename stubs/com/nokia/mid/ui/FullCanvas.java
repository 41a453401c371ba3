/*
 * Stand-in for the Nokia UI API, which no package registry serves: a Canvas that takes the whole
 * screen, as the phone's own class does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
