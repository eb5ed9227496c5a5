/*
 * Drives the running game with key presses on a HostDriver and checks its menu, dialog and
 * settings state by reading named values back. Every test starts from HostDriver.toMainMenu and
 * moves by row position, so each key sequence depends on the order of rows and pages in the menus.
 * The helpers waitForPage, toLessons and skipFirstLesson bundle the common routes. Each one blocks
 * until the expected screen and page appear before the next key is sent. Tests then read values
 * such as menuRow, confirmChoice and tutorialPending to confirm where each key led.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The front end as a player uses it: the menus, quitting, help, about, the lessons, the mini-game
 * tutorial, and the settings for sound, saved data and controls.
 */
public class FrontEndTest {
  /**
   * Menu page numbers that waitForPage compares with menuPage; if the game renumbers its pages,
   * every route using them breaks.
   */
  private static final int MAIN = 0, LESSONS = 15, SETTINGS = 2, MORE = 18, PAUSE = 5, PAUSE_MORE = 21;

  /** Waits until the menu screen shows page. */
  private static void waitForPage(HostDriver game, int page) throws Exception {
    // Screen 6 is waited for first, so menuPage is compared only once the menu screen shows, and a
    // page value left from another screen can't pass early.
    game.waitForScreen(6);
    game.waitFor("menuPage", page);
  }

  /** Main menu, row 3 (more modes), page 18 row 0, page 1 row 0: the lesson list. */
  private static void toLessons(HostDriver game) throws Exception {
    // The main menu opens on row 1, so two DOWN presses land on row 3, the more-modes row.
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, MORE);
    // Page 18 opens with row 0 selected, so SELECT alone leads to page 1, whose row 0 is also
    // preselected.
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
    // The first classic game opens screen 35 in gameMode 6; SELECT there starts the scripted
    // lesson in playState 50.
    game.waitForScreen(35);
    assertEquals(6, game.getInt("gameMode")); // the lesson mode, not classic play
    game.press(HostDriver.SELECT);
    game.waitFor("playState", 50); // the scripted lesson
    // RIGHT_SOFT during the scripted lesson skips it, and play goes on in playState 4.
    game.press(HostDriver.RIGHT_SOFT);
    game.waitFor("playState", 4); // idle play
  }

  @Test
  public void menusMoveWrapSkipHiddenRowsAndGoBack() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    assertEquals(1, game.getInt("menuRow")); // row 0 (continue the story) is hidden
    game.press(HostDriver.UP);
    // From row 1, UP would reach hidden row 0, so the cursor wraps to row 10; the main menu thus
    // spans rows 0 to 10.
    assertEquals(10, game.getInt("menuRow")); // skips the hidden row and wraps to the last
    game.press(HostDriver.DOWN);
    assertEquals(1, game.getInt("menuRow")); // wraps and skips it again
    // Two DOWN presses from row 1 reach row 3, so SELECT opens page 18 with row 0 selected.
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, MORE);
    assertEquals(0, game.getInt("menuRow"));
    // DOWN first moves off row 0, so the later check on row 3 shows that back restores the row the
    // page was opened from, not the row left on page 18.
    game.press(HostDriver.DOWN, HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(3, game.getInt("menuRow")); // the row it was opened from
  }

  @Test
  public void quitFromTheMainMenuAsksFirst() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // UP from row 1 wraps past hidden row 0 to row 10, which opens the quit confirmation with text
    // 56.
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(56, game.getInt("confirmTextId"));
    assertEquals(1, game.getInt("confirmChoice")); // the dialog starts on "no"
    // SELECT on the default "no" closes the dialog (confirmChoice -1) and leaves the menu on
    // screen 6.
    game.press(HostDriver.SELECT);
    assertEquals(-1, game.getInt("confirmChoice"));
    assertEquals(6, game.getInt("screenId"));
    game.press(HostDriver.SELECT);
    // panelOpen waits for the dialog again before UP moves the choice to yes; the game then ends
    // with screenId -1.
    game.panelOpen();
    game.press(HostDriver.UP, HostDriver.SELECT);
    game.waitForScreen(-1);
  }

  @Test
  public void helpPagesSkipPageFourAndReturnToTheMenu() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Three UP presses from row 1 go to 10, 9 and 8, so row 8 opens help on screen 17, and back
    // later returns to row 8.
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.SELECT);
    game.waitForScreen(17);
    // Help starts on page 0. Four RIGHT presses go 1, 2, 3, 5 because page 4 is skipped, and LEFT
    // from 5 crosses the same gap back to 3.
    game.press(HostDriver.RIGHT, HostDriver.RIGHT, HostDriver.RIGHT, HostDriver.RIGHT);
    assertEquals(5, game.getInt("helpPage"));
    game.press(HostDriver.RIGHT);
    assertEquals(5, game.getInt("helpPage")); // the last page
    game.press(HostDriver.LEFT);
    assertEquals(3, game.getInt("helpPage"));
    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(8, game.getInt("menuRow"));
  }

  @Test
  public void aboutHasTenPages() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Two UP presses from row 1 reach row 9, which opens about on screen 18.
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT);
    game.waitForScreen(18);
    // LEFT on the first page stays at 0; ten RIGHT presses then stop at 9, so the extra press
    // checks the upper bound of pages 0 to 9.
    game.press(HostDriver.LEFT);
    assertEquals(0, game.getInt("helpPage"));
    for (int i = 0; i < 10; i++) {
      game.press(HostDriver.RIGHT);
    }
    assertEquals(9, game.getInt("helpPage"));
    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    assertEquals(9, game.getInt("menuRow"));
  }

  @Test
  public void aLessonPlaysThroughAndReturnsToTheLessonList() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    toLessons(game);
    // The lesson list opens on row 0, so three DOWN presses pick row 3, the fourth lesson, and the
    // list returns with that row selected.
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // lesson 4
    game.waitForScreen(35);
    game.press(HostDriver.SELECT);
    game.waitFor("playState", 50);
    // SELECT is repeated until screenId leaves 8, so the test does not depend on how many presses
    // the lesson's script needs.
    game.pressUntil(HostDriver.SELECT, "the lesson's end", () -> game.getInt("screenId") != 8);
    waitForPage(game, LESSONS);
    assertEquals(3, game.getInt("menuRow"));
  }

  @Test
  public void theFirstClassicGameIsLessonOneAndThePauseMenuLeadsOn() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // A fresh start has tutorialPending true, which is what turns skipFirstLesson's classic game
    // into lesson 1.
    assertTrue((Boolean) game.get("tutorialPending"));
    skipFirstLesson(game);
    assertEquals(0, game.getInt("gameMode")); // classic play on the lesson's board
    assertFalse((Boolean) game.get("tutorialPending")); // the next classic game is no lesson
    assertEquals(8, game.getInt("screenId"));

    game.pause();
    // DOWN and SELECT on the pause menu, page 5, open page 21.
    game.press(HostDriver.DOWN, HostDriver.SELECT);
    game.waitFor("menuPage", PAUSE_MORE);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // help
    game.waitForScreen(17);
    // Back from help lands on screen 16 with page 21 still shown, not on the first pause page.
    game.press(HostDriver.RIGHT_SOFT);
    game.waitForScreen(16);
    assertEquals(PAUSE_MORE, game.getInt("menuPage"));
    // Two UP presses from the help row (row 2) reach row 0, the controls screen 30; SELECT there
    // returns to the same page.
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // controls
    game.waitForScreen(30);
    game.press(HostDriver.SELECT);
    game.waitForScreen(16);
    assertEquals(PAUSE_MORE, game.getInt("menuPage"));

    game.press(HostDriver.RIGHT_SOFT);
    game.waitFor("menuPage", PAUSE);
    game.panelOpen();
    // Back from page 21 reaches page 5, where two UP presses reach quit; it asks on screen 20, and
    // LEFT_SOFT there ends the game at screen -1.
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // quit
    game.waitForScreen(20);
    game.press(HostDriver.LEFT_SOFT);
    game.waitForScreen(-1);
  }

  @Test
  public void theMiniGameTutorialStepsThroughItsTipsAndReturns() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    toLessons(game);
    // Four DOWN presses pick lesson row 4, which opens the mini-game tutorial on screen 23 in
    // dropState 9.
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    game.waitForScreen(35);
    game.press(HostDriver.SELECT);
    game.waitForScreen(23);
    assertEquals(9, game.getInt("dropState")); // the tutorial state
    for (int step = 1; step <= 4; step++) {
      game.textShown(); // the text has run out, so select steps on
      game.press(HostDriver.SELECT);
      // Each SELECT adds one to tipTextId from 154, so step 1 shows 155 and step 4 shows 158; the
      // fifth SELECT leaves to the lesson list at row 4.
      assertEquals(154 + step, game.getInt("tipTextId")); // tips 155..158
    }
    game.textShown();
    game.press(HostDriver.SELECT);
    waitForPage(game, LESSONS);
    assertEquals(4, game.getInt("menuRow"));
  }

  @Test
  public void soundTogglesInTheSettings() throws Exception {
    HostDriver game = HostDriver.toMainMenu(); // answered "no" to sound
    // Loading through the canvas's class loader gets the SoundPlayer class the game runs, whose
    // static enabled field is read with a null instance.
    Class<?> sound = game.canvas.getClassLoader().loadClass("SoundPlayer");
    java.lang.reflect.Field enabled = sound.getDeclaredField("enabled");
    enabled.setAccessible(true);
    assertFalse(enabled.getBoolean(null));
    // Five DOWN presses from row 1 reach row 6, which opens settings page 2 on row 0; each SELECT
    // there flips enabled.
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
    game.pause();
    // Three DOWN presses on the pause menu reach the main-menu row, which asks on screen 20;
    // LEFT_SOFT there leaves to the menu.
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT); // main menu
    game.waitForScreen(20);
    game.press(HostDriver.LEFT_SOFT);
    waitForPage(game, MAIN);
    // Leaving a game keeps tutorialPending false, so only the reset below brings it back.
    assertFalse((Boolean) game.get("tutorialPending"));

    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    // UP from row 0 wraps to the reset row, whose confirmation uses text 55; after yes,
    // tutorialPending is true again.
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(55, game.getInt("confirmTextId"));
    game.panelOpen();
    game.press(HostDriver.UP, HostDriver.SELECT);
    assertEquals(-1, game.getInt("confirmChoice"));
    assertTrue((Boolean) game.get("tutorialPending"));

    game.press(HostDriver.RIGHT_SOFT);
    waitForPage(game, MAIN);
    // Back restores row 6, and five UP presses step 6 down to 1, the classic row used by
    // skipFirstLesson.
    game.press(HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.UP, HostDriver.SELECT); // classic
    waitForPage(game, 4);
    game.press(HostDriver.SELECT);
    game.waitForScreen(35);
    assertEquals(6, game.getInt("gameMode")); // lesson 1 again
  }

  @Test
  public void theControlSchemeIsChosenFromTheSettings() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    game.press(HostDriver.DOWN, HostDriver.DOWN, HostDriver.SELECT);
    game.waitForScreen(30);
    assertEquals(0, game.getInt("controlScheme"));
    // The scheme starts at 0, and LEFT from 0 wraps to 1, so there are two schemes; two RIGHT
    // presses go 0 then 1.
    game.press(HostDriver.LEFT);
    assertEquals(1, game.getInt("controlScheme")); // wraps
    game.press(HostDriver.RIGHT, HostDriver.RIGHT);
    assertEquals(1, game.getInt("controlScheme"));
    // SELECT keeps scheme 1 and returns to settings row 2, the row the controls screen was opened
    // from.
    game.press(HostDriver.SELECT);
    waitForPage(game, SETTINGS);
    assertEquals(1, game.getInt("controlScheme"));
    assertEquals(2, game.getInt("menuRow"));
  }
}
