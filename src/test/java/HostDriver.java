import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, with a fresh record store, and drives it by
 * key presses as the host delivers them. The game's state is read from GameCanvas as the MIDlet's
 * class loader loaded it.
 */
final class HostDriver {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  /** The game started last; it is ended before the next starts, so it saves nothing there. */
  private static HostDriver running;

  final Class<?> canvas;
  private final DisplayAccess display;

  private HostDriver() throws Exception {
    if (running != null) {
      Field screen = running.canvas.getDeclaredField("screenId");
      screen.setAccessible(true);
      screen.setInt(null, -1); // the frame loop then destroys the MIDlet
      Thread.sleep(200);
    }
    running = this;
    Headless.main(new String[] {"--rms", "memory", "GloftPLS2", "--propertiesjad", "game.jad"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Starts the game and answers the boot screens: logo, sound question (no), title. */
  static HostDriver toMainMenu() throws Exception {
    HostDriver game = new HostDriver();
    game.waitForScreen(12, 20000);
    game.press(RIGHT_SOFT);
    game.waitForScreen(10, 20000);
    game.press(SELECT);
    game.waitForScreen(6, 5000);
    return game;
  }

  Object get(String name) throws Exception {
    Field f = canvas.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  int getInt(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  /** A field of the Board in play. */
  Object boardField(String name) throws Exception {
    Object board = get("board");
    Field f = board.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(board);
  }

  /** Waits until the condition holds, failing after the time limit. */
  static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call()) {
      assertTrue(what + " not reached", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Waits until GameCanvas's field holds value. */
  void waitFor(String field, int value, long millis) throws Exception {
    waitFor(field + " " + value + " (at " + getInt(field) + ")", millis, () -> getInt(field) == value);
  }

  /** Waits until the game shows screen id. */
  void waitForScreen(int id, long millis) throws Exception {
    waitFor("screenId", id, millis);
  }

  /** Presses and releases a key through the host, holding it for a few frames. */
  void press(int key) throws Exception {
    display.keyPressed(key);
    Thread.sleep(150);
    display.keyReleased(key);
    Thread.sleep(150);
  }

  void press(int... keys) throws Exception {
    for (int key : keys) {
      press(key);
    }
  }
}
