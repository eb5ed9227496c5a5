import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet starts in MicroEmulator's headless host and reaches the main menu. */
public class StartTest {
  private static Class<?> canvas;

  private static int field(String name) throws Exception {
    Field f = canvas.getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(null);
  }

  /** Waits until the game shows screen id, failing after the time limit. */
  private static void waitForScreen(int id, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (field("screenId") != id) {
      assertTrue("screen " + id + " not reached; at " + field("screenId"), System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Presses and releases a key through the host, holding it for a few frames. */
  private static void press(DisplayAccess display, int key) throws Exception {
    display.keyPressed(key);
    Thread.sleep(150);
    display.keyReleased(key);
    Thread.sleep(150);
  }

  @Test
  public void passesTheBootScreensToTheMainMenu() throws Exception {
    Headless.main(new String[] {"GloftPLS2", "--propertiesjad", "game.jad"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    canvas = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();

    waitForScreen(12, 20000); // past the logo, the sound question
    press(display, -7); // right soft key: no sound
    waitForScreen(10, 20000); // the loader has run: the title
    press(display, -5);
    waitForScreen(6, 5000);
    assertEquals(0, field("animStep")); // the main menu page
  }
}
