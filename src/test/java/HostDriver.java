/*
 * Boots the game in MicroEmulator's headless host and lets tests drive it and read its state. Each
 * new driver first stops the game the last driver started, by setting GameCanvas's static screenId
 * to -1 through reflection. It then launches a fresh instance and keeps that instance's MIDlet,
 * display access and GameCanvas class. Keys go in through the display access as press and release
 * pairs, spaced by counted frames. Every wait polls the game's static fields until a condition
 * holds, and fails once BOUND has run out.
 */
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
 * class loader loaded it. Every step waits for the game's frames or states, never for a fixed
 * time, so a busy machine only makes it slower.
 */
final class HostDriver {
  /**
   * Negative codes for the arrows, the select key, the two soft keys and clear. Digit, star and
   * hash keys are passed by callers as their character codes, so '5' arrives as 53.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

  /** How long a state may take to come: more than a duel's turn of 31 seconds. */
  static final long BOUND = 60000;

  /** The game started last; it is ended before the next starts, so it saves nothing there. */
  private static HostDriver running;

  /**
   * Loaded through the MIDlet's own class loader, so reflection reads the statics of the copy the
   * running game uses, not a second copy from the test classpath.
   */
  final Class<?> canvas;
  private final MIDlet midlet;
  private final DisplayAccess display;

  private HostDriver() throws Exception {
    // Only one game may run in the host at a time. The previous game is told to stop through its
    // own frame loop, and the constructor blocks until the host no longer holds a context for that
    // MIDlet.
    if (running != null) {
      Field screen = running.canvas.getDeclaredField("screenId");
      screen.setAccessible(true);
      screen.setInt(null, -1); // the frame loop then destroys the MIDlet
      waitFor("the last game's end", () -> MIDletBridge.getMIDletContext(running.midlet) == null);
    }
    running = this;
    // The memory record store keeps nothing between launches, so every game starts with no saved
    // data, and first-use screens appear again.
    Headless.main(new String[] {"--rms", "memory", "GloftPLS2", "--propertiesjad", "game.jad"});
    // Reads the MIDlet that Headless.main has just started, so this line must follow the launch.
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /** Starts the game and answers the boot screens: logo, sound question (no), title. */
  static HostDriver toMainMenu() throws Exception {
    HostDriver game = new HostDriver();
    // Screen 12 must be up before any key is sent. pressUntil then keeps pressing, because a
    // single press may land before a boot screen accepts keys.
    game.waitForScreen(12);
    game.pressUntil(RIGHT_SOFT, "the title", () -> game.getInt("screenId") == 10);
    game.pressUntil(SELECT, "the main menu", () -> game.getInt("screenId") == 6);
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

  /** Waits until the condition holds, failing after BOUND. */
  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + BOUND;
    // The condition is checked before the deadline, so a condition that turns true late still
    // passes. It is polled every 5 ms, and an exception thrown by the condition ends the wait at
    // once.
    while (!condition.call()) {
      assertTrue(what + " not reached", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  /** Waits until GameCanvas's field holds value. */
  void waitFor(String field, int value) throws Exception {
    // The failure label shows the field's value when the wait began, not when it failed.
    waitFor(field + " " + value + " (at " + getInt(field) + ")", () -> getInt(field) == value);
  }

  /** Waits until the game shows screen id. */
  void waitForScreen(int id) throws Exception {
    waitFor("screenId", id);
  }

  /** Waits until the panel of a dialog or the pause menu has opened; until then its choice stays. */
  void panelOpen() throws Exception {
    Object panel = get("dialogPanelAnim");
    Field finished = panel.getClass().getDeclaredField("finished");
    finished.setAccessible(true);
    waitFor("the panel open", () -> finished.getBoolean(panel));
  }

  /** Opens the pause menu from the board, ready for its keys. */
  void pause() throws Exception {
    press(LEFT_SOFT);
    waitForScreen(16);
    panelOpen();
  }

  /** Waits until a text being typed out is shown whole; until then a select only completes it. */
  void textShown() throws Exception {
    waitFor("the text shown", () -> !(Boolean) get("textRevealing"));
  }

  /** Waits until the game has begun n more frames, or has ended. */
  void frames(int n) throws Exception {
    int start = getInt("frameNumber");
    // Returns early once screenId goes negative, so counting frames after the game has been
    // stopped does not run into BOUND.
    waitFor(n + " frames", () -> getInt("screenId") < 0 || Math.abs(getInt("frameNumber") - start) >= n);
  }

  /**
   * Holds a key down for n frames through the host, then releases it. Two frames more after the
   * release, the game has handled the press and the release.
   */
  void hold(int key, int n) throws Exception {
    // The frame count starts after the press, so the game sees the key held for at least n of its
    // frames.
    display.keyPressed(key);
    frames(n);
    display.keyReleased(key);
    frames(2);
  }

  /** Holds a key down until the condition holds, as a player holds it. */
  void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception {
    display.keyPressed(key);
    waitFor(what, condition);
    display.keyReleased(key);
    frames(2);
  }

  /** Presses and releases a key, held for two frames. */
  void press(int key) throws Exception {
    hold(key, 2);
  }

  void press(int... keys) throws Exception {
    for (int key : keys) {
      press(key);
    }
  }

  /**
   * Presses a key until the condition holds, for a press that may only finish a slide or a text
   * in progress, or land before the screen takes keys.
   */
  void pressUntil(int key, String what, Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + BOUND;
    // The condition is checked before each press, so no key is sent if it already holds. Each
    // press costs at least four frames: two held and two after release.
    while (!condition.call()) {
      assertTrue(what + " not reached", System.currentTimeMillis() < end);
      press(key);
    }
  }
}
