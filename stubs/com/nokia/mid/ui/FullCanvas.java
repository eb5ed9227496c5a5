// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that puts
// itself in full-screen mode. Key codes come from the host as they are.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {
  public FullCanvas() {
    setFullScreenMode(true);
  }
}
