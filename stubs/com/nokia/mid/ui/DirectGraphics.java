// Stand-in for the Nokia UI API's DirectGraphics: the project's code calls none of its members.
package com.nokia.mid.ui;

/**
 * This stub declares no members, unlike Nokia's interface, which has drawing methods such as
 * fillTriangle and drawPixels.
 */
public interface DirectGraphics {
}
