import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The tools and extras as a player uses them: the solver, the five own-puzzle slots, appearance
 * options, medals, the statistics graph, the online menus and name entry, the extras link and
 * the hidden cheat toggle.
 */
public class ToolsAndExtrasTest {
  private static final int SEL = HostDriver.SELECT, BACK = HostDriver.RIGHT_SOFT;
  private static final int UP = HostDriver.UP, DOWN = HostDriver.DOWN, RIGHT = HostDriver.RIGHT;

  /** A puzzle with one answer, row by row, and the keys that enter it from the top left cell. */
  private static final String PUZZLE = "003000209070000003000510000036000400000095000000100000000804050024000000901000000";
  private static final String PUZZLE_KEYS = "RR3RRRR2RR9D3RR7RRD5R1RRD4LLLL6L3RRRD9R5LLD1D8RR4RR5RRRRD4L2LD9RR1";

  /** Presses keys once the page before has settled, then waits for the menu page. */
  private static void page(HostDriver game, int page, int... keys) throws Exception {
    Thread.sleep(400);
    game.press(keys);
    game.waitForScreen(6, 3000);
    game.waitFor("animStep", page, 3000);
  }

  /** Waits until message screen 20 shows kind and has typed out its text. */
  private static void waitForMessage(HostDriver game, int kind) throws Exception {
    game.waitForScreen(20, 5000);
    HostDriver.waitFor("message kind " + kind, 5000, () -> ((int[]) game.get("chunkOffsets"))[0] == kind
        && !(Boolean) game.get("isWaiting"));
  }

  /** Waits until the solver or checker behind kind 10 or 13 has answered. */
  private static int solverAnswer(HostDriver game, int kind) throws Exception {
    waitForMessage(game, kind);
    HostDriver.waitFor("solver done", 5000, () -> (Boolean) game.get("effectsOn") && !(Boolean) game.get("isWaiting"));
    return (Integer) game.boardField("choice");
  }

  /** Types keys quickly, each held for about one frame. */
  private static void type(String keys) throws Exception {
    DisplayAccess d = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    for (char c : keys.toCharArray()) {
      int code = c == 'R' ? RIGHT : c == 'L' ? HostDriver.LEFT : c == 'D' ? DOWN : c == 'U' ? UP : c;
      d.keyPressed(code);
      Thread.sleep(60);
      d.keyReleased(code);
      Thread.sleep(60);
    }
  }

  /** From the boot screens to the first board of a tool: main row 3, page 18, page 1 row `row`. */
  private static HostDriver toToolsPage() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    page(game, 18, DOWN, DOWN, SEL);
    page(game, 1, SEL);
    return game;
  }

  /** Passes the loader and the intro text of a board game, to its board in play. */
  private static void startBoard(HostDriver game) throws Exception {
    game.waitForScreen(35, 8000);
    game.press(SEL);
    game.waitForScreen(20, 3000);
    HostDriver.waitFor("intro text", 3000, () -> !(Boolean) game.get("isWaiting"));
    game.press(SEL);
    game.waitForScreen(8, 3000);
    game.waitFor("boardOffsetY", 4, 3000);
  }

  @Test
  public void solverReportsAClashThenFillsAGridWithSeveralAnswers() throws Exception {
    HostDriver game = toToolsPage();
    game.press(DOWN, SEL); // solver
    startBoard(game);
    assertEquals(1, game.getInt("boardOffsetX"));
    game.press('5', RIGHT, '5'); // the same digit twice in the top row
    game.press('*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 10)); // no solution
    game.press(SEL);
    game.waitForScreen(8, 3000); // back to the grid to mend it
    game.waitFor("boardOffsetY", 4, 3000);

    game.press('3', '*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(2, solverAnswer(game, 10)); // solved, other answers too
    game.press(SEL);
    game.waitFor("boardOffsetY", 8, 3000); // the grid shows the answer found
    assertEquals(0, game.boardField("activeCount"));
    int[][] values = (int[][]) game.boardField("values");
    assertEquals(5, values[0][0]);
    assertEquals(3, values[1][0]);
  }

  @Test
  public void ownPuzzleIsStoredInTheFirstFreeSlotAndPlayedFromIt() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 7, DOWN, DOWN, SEL); // own puzzles
    game.press(SEL); // create
    startBoard(game);
    assertEquals(2, game.getInt("boardOffsetX"));
    type(PUZZLE_KEYS);
    Thread.sleep(300);
    game.waitFor("boardOffsetY", 4, 2000); // the last digit is in
    game.press('*');
    waitForMessage(game, 12);
    game.press(SEL);
    assertEquals(1, solverAnswer(game, 13)); // one answer: saved
    game.press(SEL);
    waitForPage(game, 7);
    assertEquals(1, ((byte[]) game.get("levelData"))[0]);

    page(game, 9, DOWN, SEL); // play: the list of stored puzzles
    game.press(SEL); // slot 1
    startBoard(game);
    int[][] values = (int[][]) game.boardField("values");
    int[][] locks = (int[][]) game.boardField("locks");
    for (int i = 0; i < 81; i++) {
      int digit = PUZZLE.charAt(i) - '0';
      assertEquals(digit, values[i % 9][i / 9]);
      assertEquals(digit != 0 ? 1 : 0, locks[i % 9][i / 9] & 1); // the digits are givens now
    }
  }

  private static void waitForPage(HostDriver game, int page) throws Exception {
    game.waitForScreen(6, 3000);
    game.waitFor("animStep", page, 3000);
  }

  @Test
  public void emptyOrAmbiguousOwnPuzzleIsNotStored() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 7, DOWN, DOWN, SEL);
    Thread.sleep(400);
    game.press(DOWN, SEL); // play, with nothing stored: offers to create one
    assertEquals(110, game.getInt("currentMode"));
    game.press(UP, SEL); // yes
    startBoard(game);
    assertEquals(0, game.getInt("levelCount")); // creating, in slot 1
    assertEquals(0, game.getInt("levelIndex"));

    game.press('*');
    waitForMessage(game, 12);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 13)); // an empty grid is answered at once
    assertEquals(76, ((int[]) game.get("chunkOffsets"))[3]);
    game.press(SEL);
    game.waitForScreen(8, 3000);

    game.press('5', '*');
    waitForMessage(game, 12);
    game.press(SEL);
    assertEquals(2, solverAnswer(game, 13)); // many answers
    game.press(SEL);
    game.waitForScreen(8, 3000);
    assertArrayEquals(new byte[5], (byte[]) game.get("levelData"));
  }

  @Test
  public void appearanceOptionsCancelRestoresAndSelectKeeps() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SEL); // row 7: appearance
    game.waitForScreen(28, 8000);
    int[] values = (int[]) game.get("spawnCounts");
    assertArrayEquals(new int[] {0, 1, 2}, values); // digit set 1, frame 2, background 3
    game.press(RIGHT);
    HostDriver.waitFor("digit set 2", 2000, () -> values[0] == 1);
    game.press(BACK);
    waitForPage(game, 0);
    assertEquals(0, values[0]); // restored

    game.press(SEL);
    game.waitForScreen(28, 8000);
    Thread.sleep(300);
    game.press(DOWN, DOWN, RIGHT);
    HostDriver.waitFor("background 4", 2000, () -> values[2] == 3);
    game.press(RIGHT); // four backgrounds: wraps to the first
    HostDriver.waitFor("background 1", 2000, () -> values[2] == 0);
    Thread.sleep(200);
    game.press(SEL);
    waitForPage(game, 0);
    assertEquals(0, ((int[]) game.get("spawnCounts"))[2]); // kept
  }

  @Test
  public void achievementListWrapsOverItsThirteenMedals() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    page(game, 2, DOWN, DOWN, DOWN, DOWN, DOWN, SEL); // settings
    page(game, 16, DOWN, SEL); // medals
    game.press(UP);
    assertEquals(12, game.getInt("actionState"));
    game.press(DOWN);
    assertEquals(0, game.getInt("actionState"));
    game.press(BACK);
    waitForPage(game, 2);
  }

  @Test
  public void statisticsGraphUncoversItselfOrAtOnceOnSelect() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 22, DOWN, DOWN, DOWN, SEL);
    game.waitFor("cameraX", 14, 3000); // a fresh history holds one point: (1 + 1) * 7 pixels
    Thread.sleep(200);
    assertEquals(14, game.getInt("cameraX"));
    game.press(SEL);
    assertEquals(147, game.getInt("cameraX"));
    game.press(BACK);
    waitForPage(game, 1);
  }

  @Test
  public void onlineMenuDisclaimerOnceAndBackStepsOneScreen() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, DOWN, SEL); // row 5: online
    game.waitForScreen(104, 3000); // the disclaimer, first use only
    game.press(SEL);
    game.waitForScreen(105, 3000);
    game.press(SEL); // play
    game.waitForScreen(26, 3000);
    game.press(BACK);
    game.waitForScreen(105, 3000);
    Thread.sleep(200);
    assertEquals(105, game.getInt("screenId"));
    game.press(BACK);
    waitForPage(game, 0);
    Thread.sleep(400);
    game.press(SEL);
    game.waitForScreen(105, 3000); // no disclaimer the second time
  }

  @Test
  public void playerNameIsTypedByMultiTapAndNeedsThreeLetters() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, DOWN, SEL);
    game.waitForScreen(104, 3000);
    game.press(SEL);
    game.waitForScreen(105, 3000);
    game.press(DOWN, SEL); // the account: no name yet
    game.waitForScreen(130, 3000);
    game.press('2', '6', '6'); // A, then N pending
    assertEquals("A", game.get("inputText"));
    assertEquals('N', game.get("inputChar"));
    game.press(HostDriver.LEFT_SOFT); // too short to confirm
    assertEquals(130, game.getInt("screenId"));
    Thread.sleep(1100);
    game.press('6', '6', '2'); // after a pause the same key starts a new letter
    assertEquals("ANN", game.get("inputText"));
    game.press(HostDriver.LEFT_SOFT);
    game.waitForScreen(120, 3000);
    Object online = game.get("resources");
    assertEquals("ANNA", online.getClass().getField("playerName").get(online));
  }

  @Test
  public void extrasLinkOpensThePortalAndBackReturnsToItsRow() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, SEL); // row 4: extras
    game.waitForScreen(13, 3000);
    game.press(BACK);
    waitForPage(game, 0);
    assertEquals(4, game.getInt("actionState"));
  }

  @Test
  public void cheatSequenceTogglesAndRestartsWhenThePageIsLeft() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press('#', '1', '3', DOWN, '7', '9', '#'); // a stray key does not break the sequence
    HostDriver.waitFor("cheat on", 2000, () -> (Boolean) game.get("allowInput"));
    game.press('#', '1', '3', '7', '9', '#');
    HostDriver.waitFor("cheat off", 2000, () -> !(Boolean) game.get("allowInput"));

    game.press('#', '1', '3');
    game.press(DOWN, DOWN, DOWN, DOWN, SEL); // row 6, settings, and back
    waitForPage(game, 2);
    page(game, 0, BACK);
    Thread.sleep(400);
    game.press('7', '9', '#');
    Thread.sleep(300);
    assertEquals(false, game.get("allowInput"));
  }

  @Test
  public void solverFindsADeadEndFarInTheGridAtOnce() throws Exception {
    HostDriver game = toToolsPage();
    game.press(DOWN, SEL); // solver
    startBoard(game);
    type("1R2R3R4R5R6R7R8RDDDD9"); // the top row lacks a 9, and its last column has one
    Thread.sleep(300);
    game.waitFor("boardOffsetY", 4, 2000);
    game.press('*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 10)); // no solution, within the wait's bound
  }

  @Test
  public void ownPuzzleWithSeveralAnswersKeepsThePlayersDigitsAndChecksTheSameAgain() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 7, DOWN, DOWN, SEL); // own puzzles
    game.press(SEL); // create
    startBoard(game);
    game.press('1', RIGHT, '2');
    for (int check = 0; check < 2; check++) {
      game.press('*');
      waitForMessage(game, 12);
      game.press(SEL);
      assertEquals(2, solverAnswer(game, 13)); // more than one answer: not saved
      game.press(SEL);
      game.waitForScreen(8, 3000);
      game.waitFor("boardOffsetY", 4, 3000);
      assertEquals(79, game.boardField("activeCount")); // the player's two digits alone
    }
  }
}
