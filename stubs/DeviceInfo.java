/*
 * setup stores the screen size that render fills and centres its label in; before setup both are
 * 0, so render's clip covers nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the optional extras portal, an outside add-on module that a main-menu row opens
 * and that then draws into the game's screen. This one shows a plain screen with its name; the
 * back key (code 26) returns to the main menu.
 */
public class DeviceInfo {
  private static int width;
  private static int height;

  /** Called once at start with the MIDlet, the game's canvas and its screen size. */
  public static void setup(MIDlet midlet, Canvas canvas, int w, int h) {
    width = w;
    height = h;
  }

  /** Shows the main-menu row that opens the portal. */
  public static boolean isBonusAvailable() {
    return true;
  }

  /** The portal's page after the last difficulty; the stand-in has none. */
  public static boolean hasFeature() {
    return false;
  }

  /** Which of three labels names the main-menu row (0, 1 or 2). */
  public static int getMode() {
    return 0;
  }

  /** Opens the portal; caption is the game's loading text. */
  public static void open(String caption, int unused) {
  }

  /** Takes a key code each frame; true means leave the portal. */
  public static boolean checkButton(int code) {
    return code == 26;
  }

  public static void render(Graphics g) {
    g.setClip(0, 0, width, height);
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    g.setColor(0);
    g.drawString("Extras", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
  }
}
