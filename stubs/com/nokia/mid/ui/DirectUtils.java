// Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics for a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
  private DirectUtils() {
  }

  public static DirectGraphics getDirectGraphics(Graphics graphics) {
    // This object ignores graphics and draws nothing, unlike Nokia's, which draws through the
    // given Graphics.
    return new DirectGraphics() {
    };
  }
}
