/*
 * Boots the game through HostDriver and checks that it lands on the main menu's first page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator's headless host and reaches the main menu. */
public class StartTest {
  @Test
  public void passesTheBootScreensToTheMainMenu() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    assertEquals(0, game.getInt("menuPage")); // the main menu page
  }
}
