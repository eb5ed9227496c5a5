import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The front end as a player uses it: the menus, quitting, help, about, the lessons, the mini-game
 * tutorial, and the settings for sound, saved data and controls.
 */
public class FrontEndTest {
  private static final int MAIN = 0, LESSONS = 15, SETTINGS = 2, MORE = 18, PAUSE = 5, PAUSE_MORE = 21;

  private static void waitFor(HostDriver game, String field, boolean value, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while ((Boolean) game.get(field) != value) {
      assertTrue(field + " never became " + value, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Opens the pause menu; its rows take keys once its panel has opened. */
  private static void pause(HostDriver game) throws Exception {
    game.press(HostDriver.LEFT_SOFT);
    game.waitFor("animStep", PAUSE, 2000);
    Object panel = game.get("hudPanel");
    java.lang.reflect.Field finished = panel.getClass().getDeclaredField("finished");
    finished.setAccessible(true);
    long end = System.currentTimeMillis() + 2000;
    while (!finished.getBoolean(panel)) {
      assertTrue("the pause panel never opened", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Waits until the menu screen shows page. */
  private static void waitForPage(HostDriver game, int page) throws Exception {
    game.waitForScreen(6, 3000);
    game.waitFor("animStep", page, 3000);
  }

  /** Main menu, row 3 (more modes), page 18 row 0, page 1 row 0: the lesson list. */
  private static void toLessons(HostDriver game) throws Exception {
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, MORE);
    game.press(HostDriver.SELECT);
    waitForPage(game, 1);
    game.press(HostDriver.SELECT);
    waitForPage(game, LESSONS);
  }

  /** A first classic game runs lesson 1; skipping it leaves the player on the same board in play. */
  private static void skipFirstLesson(HostDriver game) throws Exception {
    game.press(HostDriver.SELECT); // classic
    waitForPage(game, 4);
    game.press(HostDriver.SELECT); // easy
    game.waitForScreen(35, 8000);
    assertEquals(6, game.getInt("boardOffsetX")); // the lesson mode, not classic play
    game.press(HostDriver.SELECT);
    game.waitFor("boardOffsetY", 50, 5000); // the scripted lesson
    game.press(HostDriver.RIGHT_SOFT);
    game.waitFor("boardOffsetY", 4, 3000); // idle play
  }

  @Test
  public void menusMoveWrapSkipHiddenRowsAndGoBack() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    assertEquals(1, game.getInt("actionState")); // row 0 (continue the story) is hidden
    game.press(HostDriver.UP);
    assertEquals(10, game.getInt("actionState")); // skips the hidden row and wraps to the last
    game.press(HostDriver.DOWN);
    assertEquals(1, game.getInt("actionState")); // wraps and skips it again
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, MORE);
    assertEquals(0, game.getInt("actionState"));
    game.press(HostDriver.DOWN, HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(3, game.getInt("actionState")); // the row it was opened from
  }

  @Test
  public void quitFromTheMainMenuAsksFirst() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(56, game.getInt("currentMode"));
    assertEquals(1, game.getInt("cursorIndex")); // the dialog starts on "no"
    game.press(HostDriver.SELECT);
    assertEquals(-1, game.getInt("cursorIndex"));
    assertEquals(6, game.getInt("screenId"));
    game.press(HostDriver.SELECT, HostDriver.UP, HostDriver.SELECT);
    assertEquals(-1, game.getInt("screenId"));
  }

  @Test
  public void helpPagesSkipPageFourAndReturnToTheMenu() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.SELECT);
    game.waitForScreen(17, 2000);
    game.press(HostDriver.RIGHT, HostDriver.RIGHT, HostDriver.RIGHT, HostDriver.RIGHT);
    assertEquals(5, game.getInt("delayTicks"));
    game.press(HostDriver.RIGHT);
    assertEquals(5, game.getInt("delayTicks")); // the last page
    game.press(HostDriver.LEFT);
    assertEquals(3, game.getInt("delayTicks"));
    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(8, game.getInt("actionState"));
  }

  @Test
  public void aboutHasTenPages() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT);
    game.waitForScreen(18, 2000);
    game.press(HostDriver.LEFT);
    assertEquals(0, game.getInt("delayTicks"));
    for (int i = 0; i < 10; i++) {
      game.press(HostDriver.RIGHT);
    }
    assertEquals(9, game.getInt("delayTicks"));
    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(9, game.getInt("actionState"));
  }

  @Test
  public void aLessonPlaysThroughAndReturnsToTheLessonList() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    toLessons(game);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // lesson 4
    game.waitForScreen(35, 8000);
    game.press(HostDriver.SELECT);
    game.waitFor("boardOffsetY", 50, 5000);
    for (int i = 0; i < 20 && game.getInt("screenId") == 8; i++) {
      game.press(HostDriver.SELECT);
    }
    waitForPage(game, LESSONS);
    assertEquals(3, game.getInt("actionState"));
  }

  @Test
  public void theFirstClassicGameIsLessonOneAndThePauseMenuLeadsOn() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    assertTrue((Boolean) game.get("bossVisible"));
    skipFirstLesson(game);
    assertEquals(0, game.getInt("boardOffsetX")); // classic play on the lesson's board
    assertFalse((Boolean) game.get("bossVisible")); // the next classic game is no lesson
    assertEquals(8, game.getInt("screenId"));

    pause(game);
    game.press(HostDriver.DOWN, HostDriver.SELECT);
    game.waitFor("animStep", PAUSE_MORE, 2000);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // help
    game.waitForScreen(17, 2000);
    game.press(HostDriver.RIGHT_SOFT);
    game.waitForScreen(16, 2000);
    assertEquals(PAUSE_MORE, game.getInt("animStep"));
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // controls
    game.waitForScreen(30, 2000);
    game.press(HostDriver.SELECT);
    game.waitForScreen(16, 2000);
    assertEquals(PAUSE_MORE, game.getInt("animStep"));

    game.press(HostDriver.RIGHT_SOFT);
    game.waitFor("animStep", PAUSE, 2000);
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // quit
    game.waitForScreen(20, 2000);
    game.press(HostDriver.LEFT_SOFT);
    game.waitForScreen(-1, 2000);
  }

  @Test
  public void theMiniGameTutorialStepsThroughItsTipsAndReturns() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    toLessons(game);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    game.waitForScreen(35, 8000);
    game.press(HostDriver.SELECT);
    game.waitForScreen(23, 5000);
    assertEquals(9, game.getInt("bannerTicks")); // the tutorial state
    for (int step = 1; step <= 4; step++) {
      waitFor(game, "isWaiting", false, 3000); // the text has run out, so select steps on
      game.press(HostDriver.SELECT);
      assertEquals(154 + step, game.getInt("dropSpeed")); // tips 155..158
    }
    waitFor(game, "isWaiting", false, 3000);
    game.press(HostDriver.SELECT);
    waitForPage(game, LESSONS);
    assertEquals(4, game.getInt("actionState"));
  }

  @Test
  public void soundTogglesInTheSettings() throws Exception {
    HostDriver game = HostDriver.toMainMenu(); // answered "no" to sound
    Class<?> sound = game.canvas.getClassLoader().loadClass("SoundPlayer");
    java.lang.reflect.Field enabled = sound.getDeclaredField("enabled");
    enabled.setAccessible(true);
    assertFalse(enabled.getBoolean(null));
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    game.press(HostDriver.SELECT);
    assertTrue(enabled.getBoolean(null));
    game.press(HostDriver.SELECT);
    assertFalse(enabled.getBoolean(null));
  }

  @Test
  public void resetAllDataBringsTheFirstLessonBack() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    skipFirstLesson(game);
    pause(game);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // main menu
    game.waitForScreen(20, 2000);
    game.press(HostDriver.LEFT_SOFT);
    waitForPage(game, MAIN);
    assertFalse((Boolean) game.get("bossVisible"));

    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(55, game.getInt("currentMode"));
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(-1, game.getInt("cursorIndex"));
    assertTrue((Boolean) game.get("bossVisible"));

    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // classic
    waitForPage(game, 4);
    game.press(HostDriver.SELECT);
    game.waitForScreen(35, 8000);
    assertEquals(6, game.getInt("boardOffsetX")); // lesson 1 again
  }

  @Test
  public void theControlSchemeIsChosenFromTheSettings() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    game.waitForScreen(30, 2000);
    assertEquals(0, game.getInt("infoScroll"));
    game.press(HostDriver.LEFT);
    assertEquals(1, game.getInt("infoScroll")); // wraps
    game.press(HostDriver.RIGHT, HostDriver.RIGHT);
    assertEquals(1, game.getInt("infoScroll"));
    game.press(HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    assertEquals(1, game.getInt("infoScroll"));
    assertEquals(2, game.getInt("actionState"));
  }

  /** Help and control texts are drawn whole, so each '\n' in them must start a new line. */
  @Test
  public void aLineBreakInDrawnTextStartsANewLine() throws Exception {
    SpriteTest.setUpDevice();
    Sprite font = SpriteTest.loadedSprite();
    int[] one = inkRows(font, "WM");
    int[] two = inkRows(font, "WM\nWM");
    assertEquals(font.getHeight(0), (two[1] - two[0]) - (one[1] - one[0]), 1);
    assertEquals(one[0] + one[1], two[0] + two[1], 2); // both centred on the anchor
  }

  /** The first and last rows (exclusive) of ink when s is drawn centred at (50, 40). */
  private static int[] inkRows(Sprite font, String s) {
    Image image = Image.createImage(100, 80);
    font.drawString(image.getGraphics(), s, 50, 40, 3);
    int[] pixels = new int[100 * 80];
    image.getRGB(pixels, 0, 100, 0, 0, 100, 80);
    int[] rows = {80, 0};
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] & 0xffffff) != 0xffffff) {
        rows[0] = Math.min(rows[0], i / 100);
        rows[1] = Math.max(rows[1], i / 100 + 1);
      }
    }
    return rows;
  }
}
