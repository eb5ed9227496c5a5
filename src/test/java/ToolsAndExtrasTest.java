/*
 * Plays the tools and extras with real key presses through HostDriver, each test booting a new
 * game with an empty record store. Small helpers wait for a menu page, a message screen of a given
 * kind, or the solver's answer. Another helper types key strings onto the board one entry at a
 * time. toToolsPage and startBoard take a test to the tools page and then into a board in play.
 * Tests then read GameCanvas and Board fields by reflection to check what the game kept, sent,
 * stored or restored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The tools and extras as a player uses them: the solver, the five own-puzzle slots, appearance
 * options, the statistics graph, the online menus, rankings and name entry, the extras link and
 * the hidden cheat toggle.
 */
public class ToolsAndExtrasTest {
  /**
   * Short names for the host's key codes. Digits, '*' and '#' are passed as their char codes.
   */
  private static final int SEL = HostDriver.SELECT, BACK = HostDriver.RIGHT_SOFT;
  private static final int UP = HostDriver.UP, DOWN = HostDriver.DOWN, RIGHT = HostDriver.RIGHT;

  /** A puzzle with one answer, row by row, and the keys that enter it from the top left cell. */
  private static final String PUZZLE = "003000209070000003000510000036000400000095000000100000000804050024000000901000000";
  /**
   * One letter per key: R, L, D and U move the cursor, and digits enter themselves. Typed from the
   * top left cell, the moves skip empty cells so each given lands where PUZZLE puts it.
   */
  private static final String PUZZLE_KEYS = "RR3RRRR2RR9D3RR7RRD5R1RRD4LLLL6L3RRRD9R5LLD1D8RR4RR5RRRRD4L2LD9RR1";

  /** Presses keys, then waits for the menu page. */
  private static void page(HostDriver game, int page, int... keys) throws Exception {
    // press waits two frames after each release, so the page wait starts only after every key has
    // been handled.
    game.press(keys);
    waitForPage(game, page);
  }

  /** Waits until message screen 20 shows kind and has typed out its text. */
  private static void waitForMessage(HostDriver game, int kind) throws Exception {
    game.waitForScreen(20);
    // Screen 20 shows other messages too, so the kind in messageParams[0] tells them apart.
    HostDriver.waitFor("message kind " + kind, () -> ((int[]) game.get("messageParams"))[0] == kind);
    game.textShown();
  }

  /** Waits until the solver or checker behind kind 10 or 13 has answered. */
  private static int solverAnswer(HostDriver game, int kind) throws Exception {
    waitForMessage(game, kind);
    // After the kind appears the solver may still be working. Once solverDone holds, the text is
    // waited on again, so the caller's next select is not spent completing it.
    HostDriver.waitFor("solver done", () -> (Boolean) game.get("solverDone"));
    game.textShown();
    // In these tests solutionCount reads 0 for none, 1 for exactly one, and 2 where the comments
    // speak of several or many answers.
    return (Integer) game.boardField("solutionCount");
  }

  /** Types keys on the board (R, L, D, U for the arrows), each once the last entry is in. */
  private static void type(HostDriver game, String keys) throws Exception {
    for (char c : keys.toCharArray()) {
      // Waiting for playState 4 after every key keeps the next key from arriving while the last
      // entry is still being taken.
      game.press(c == 'R' ? RIGHT : c == 'L' ? HostDriver.LEFT : c == 'D' ? DOWN : c == 'U' ? UP : c);
      game.waitFor("playState", 4);
    }
  }

  /** From the boot screens to the first board of a tool: main row 3, page 18, page 1 row `row`. */
  private static HostDriver toToolsPage() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Two DOWNs and a select open page 18 from the main menu; a select on its first row opens page
    // 1.
    page(game, 18, DOWN, DOWN, SEL);
    page(game, 1, SEL);
    return game;
  }

  /** Passes the loader and the intro text of a board game, to its board in play. */
  private static void startBoard(HostDriver game) throws Exception {
    // Each select is sent only once its screen is up. The intro text is waited on whole, because a
    // select while it is typing only completes it.
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(20);
    HostDriver.waitFor("intro text", () -> !(Boolean) game.get("textRevealing"));
    game.press(SEL);
    game.waitForScreen(8);
    game.waitFor("playState", 4);
  }

  @Test
  public void solverReportsAClashThenFillsAGridWithSeveralAnswers() throws Exception {
    HostDriver game = toToolsPage();
    game.press(DOWN, SEL); // solver
    startBoard(game);
    assertEquals(1, game.getInt("gameMode"));
    // Enters 5 in the top left cell, moves right, and enters 5 again.
    type(game, "5R5"); // the same digit twice in the top row
    // '*' first brings message kind 9; only after a select does kind 10 carry the solver's answer.
    game.press('*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 10)); // no solution
    game.press(SEL);
    game.waitForScreen(8); // back to the grid to mend it
    game.waitFor("playState", 4);

    // The cursor still sits on the second cell, so 3 replaces the clashing 5, which values[1][0]
    // checks below.
    type(game, "3");
    game.press('*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(2, solverAnswer(game, 10)); // solved, other answers too
    game.press(SEL);
    game.waitFor("playState", 8); // the grid shows the answer found
    assertEquals(0, game.boardField("emptyCount"));
    // values is indexed [column][row].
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
    assertEquals(2, game.getInt("gameMode"));
    type(game, PUZZLE_KEYS);
    game.press('*');
    waitForMessage(game, 12);
    game.press(SEL);
    // An answer of exactly one stores the puzzle, and slotUsed[0] then marks the first of the five
    // slots.
    assertEquals(1, solverAnswer(game, 13)); // one answer: saved
    game.press(SEL);
    waitForPage(game, 7);
    assertEquals(1, ((byte[]) game.get("slotUsed"))[0]);

    page(game, 9, DOWN, SEL); // play: the list of stored puzzles
    game.press(SEL); // slot 1
    startBoard(game);
    int[][] values = (int[][]) game.boardField("values");
    int[][] locks = (int[][]) game.boardField("cellFlags");
    // PUZZLE runs row by row, so i % 9 is the column and i / 9 the row. The low bit of cellFlags
    // marks a given, set on the stored digits and on no empty cell.
    for (int i = 0; i < 81; i++) {
      int digit = PUZZLE.charAt(i) - '0';
      assertEquals(digit, values[i % 9][i / 9]);
      assertEquals(digit != 0 ? 1 : 0, locks[i % 9][i / 9] & 1); // the digits are givens now
    }
  }

  private static void waitForPage(HostDriver game, int page) throws Exception {
    game.waitForScreen(6);
    game.waitFor("menuPage", page);
  }

  @Test
  public void emptyOrAmbiguousOwnPuzzleIsNotStored() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 7, DOWN, DOWN, SEL);
    // With no slot in use, play asks whether to create a puzzle, showing text 110.
    game.press(DOWN, SEL); // play, with nothing stored: offers to create one
    assertEquals(110, game.getInt("confirmTextId"));
    // Until the panel has opened the choice stays, so an UP sent earlier would be lost.
    game.panelOpen();
    game.press(UP, SEL); // yes
    startBoard(game);
    assertEquals(0, game.getInt("slotMode")); // creating, in slot 1
    assertEquals(0, game.getInt("slotIndex"));

    game.press('*');
    waitForMessage(game, 12);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 13)); // an empty grid is answered at once
    assertEquals(76, ((int[]) game.get("messageParams"))[3]);
    game.press(SEL);
    game.waitForScreen(8);

    type(game, "5R6");
    // emptyCount 79 is 81 cells less the two typed digits. It holds after both checks, so a check
    // never fills in the player's grid.
    for (int check = 0; check < 2; check++) { // the player's grid stays, so a second check agrees
      game.press('*');
      waitForMessage(game, 12);
      game.press(SEL);
      assertEquals(2, solverAnswer(game, 13)); // many answers
      game.press(SEL);
      game.waitForScreen(8);
      game.waitFor("playState", 4);
      assertEquals(79, game.boardField("emptyCount")); // the player's two digits alone
    }
    // All five slots stay free, since neither the empty nor the ambiguous grid was stored.
    assertArrayEquals(new byte[5], (byte[]) game.get("slotUsed"));
  }

  @Test
  public void appearanceOptionsCancelRestoresAndSelectKeeps() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Six DOWNs from the first row reach row 7.
    game.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SEL); // row 7: appearance
    game.waitForScreen(28);
    // The test keeps this very array and reads it after cancel. Cancel must therefore write the
    // old values back into it; had the game swapped in a new array, values[0] here would still
    // read 1.
    int[] values = (int[]) game.get("appearanceOptions");
    assertArrayEquals(new int[] {0, 1, 2}, values); // digit set 1, frame 2, background 3
    game.press(RIGHT);
    HostDriver.waitFor("digit set 2", () -> values[0] == 1);
    game.press(BACK);
    waitForPage(game, 0);
    assertEquals(0, values[0]); // restored

    game.press(SEL);
    game.waitForScreen(28);
    game.press(DOWN, DOWN, RIGHT);
    HostDriver.waitFor("background 4", () -> values[2] == 3);
    // Index 3 is the last of four backgrounds, so RIGHT wraps to 0.
    game.press(RIGHT); // four backgrounds: wraps to the first
    HostDriver.waitFor("background 1", () -> values[2] == 0);
    game.press(SEL);
    waitForPage(game, 0);
    assertEquals(0, ((int[]) game.get("appearanceOptions"))[2]); // kept
  }

  @Test
  public void statisticsGraphUncoversItselfOrAtOnceOnSelect() throws Exception {
    HostDriver game = toToolsPage();
    page(game, 22, DOWN, DOWN, DOWN, SEL);
    // Holding 14 for eight more frames shows the reveal stops at the width the history's points
    // need.
    game.waitFor("graphRevealWidth", 14); // a fresh history holds one point: (1 + 1) * 7 pixels
    game.frames(8);
    assertEquals(14, game.getInt("graphRevealWidth"));
    game.press(SEL);
    // Read right after the press, with no wait, so the select sets this width at once.
    assertEquals(147, game.getInt("graphRevealWidth"));
    game.press(BACK);
    waitForPage(game, 1);
  }

  @Test
  public void onlineMenuDisclaimerOnceAndBackStepsOneScreen() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, DOWN, SEL); // row 5: online
    // The record store is fresh, so the disclaimer shows. Accepting it is remembered for the rest
    // of the run, as the last step checks.
    game.waitForScreen(104); // the disclaimer, first use only
    game.press(SEL);
    game.waitForScreen(105);
    game.press(SEL); // play
    game.waitForScreen(26);
    game.press(BACK);
    game.waitForScreen(105);
    // Eight frames with no change show that one BACK steps back one screen only.
    game.frames(8);
    assertEquals(105, game.getInt("screenId"));
    game.press(BACK);
    waitForPage(game, 0);
    game.press(SEL);
    game.waitForScreen(105); // no disclaimer the second time
  }

  @Test
  public void playerNameIsTypedByMultiTapAndNeedsThreeLetters() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press(DOWN, DOWN, DOWN, DOWN, SEL);
    game.waitForScreen(104);
    game.press(SEL);
    game.waitForScreen(105);
    game.press(DOWN, SEL); // the account: no name yet
    game.waitForScreen(130);
    // Multi-tap: one press of 2 gives A, and two presses of 6 give N, still pending in inputChar.
    game.press('2', '6', '6'); // A, then N pending
    assertEquals("A", game.get("inputText"));
    assertEquals('N', game.get("inputChar"));
    // Only one letter has been taken, too few to confirm, so the screen stays 130.
    game.press(HostDriver.LEFT_SOFT); // too short to confirm
    assertEquals(130, game.getInt("screenId"));
    HostDriver.waitFor("the letter taken", () -> (Boolean) game.get("inputSettled")); // a second without keys
    // After the pause the pending N is taken, and the next 6 starts a new letter. The two 6s make
    // N, which the 2 then takes, leaving A pending: "ANN" plus A.
    game.press('6', '6', '2'); // after a pause the same key starts a new letter
    assertEquals("ANN", game.get("inputText"));
    // Confirming takes the pending letter into the name, so the stored name has four letters.
    game.press(HostDriver.LEFT_SOFT);
    game.waitForScreen(120);
    Object online = game.get("onlineService");
    assertEquals("ANNA", online.getClass().getField("playerName").get(online));
  }

  @Test
  public void extrasLinkOpensThePortalAndBackReturnsToItsRow() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Three DOWNs reach row 4.
    game.press(DOWN, DOWN, DOWN, SEL); // row 4: extras
    game.waitForScreen(13);
    game.press(BACK);
    waitForPage(game, 0);
    // BACK returns with the cursor on the row that opened the link, not on the first row.
    assertEquals(4, game.getInt("menuRow"));
  }

  @Test
  public void cheatSequenceTogglesAndRestartsWhenThePageIsLeft() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // The stray DOWN also moves the menu cursor to row 2, which the steps below count from.
    game.press('#', '1', '3', DOWN, '7', '9', '#'); // a stray key does not break the sequence
    HostDriver.waitFor("cheat on", () -> (Boolean) game.get("cheatActive"));
    game.press('#', '1', '3', '7', '9', '#');
    HostDriver.waitFor("cheat off", () -> !(Boolean) game.get("cheatActive"));

    game.press('#', '1', '3');
    // From row 2, four DOWNs reach row 6. Leaving the page between "#13" and "79#" must drop the
    // progress made so far.
    game.press(DOWN, DOWN, DOWN, DOWN, SEL); // row 6, settings, and back
    waitForPage(game, 2);
    page(game, 0, BACK);
    game.press('7', '9', '#');
    // When nothing should change there is no state to wait for, so four frames give the game time
    // to act on the last key.
    game.frames(4);
    assertEquals(false, game.get("cheatActive"));
  }

  @Test
  public void rankingRequestCancelledByBackSendsNothingAndTheNextAnswers() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    game.press('#', '1', '3', '7', '9', '#'); // the cheat, to solve the board by holding 0
    HostDriver.waitFor("cheat on", () -> (Boolean) game.get("cheatActive"));
    Object online = game.get("onlineService");
    // Setting the name by reflection skips name entry on screen 130.
    online.getClass().getMethod("setPlayerName", String.class).invoke(online, "ANN"); // the account has a name
    game.press(DOWN, DOWN, DOWN, DOWN, SEL);
    game.waitForScreen(104);
    game.press(SEL);
    game.waitForScreen(105);
    game.press(SEL); // play
    game.waitForScreen(26);
    game.press(DOWN, SEL); // level 2, an online game
    startBoard(game);
    // With the cheat on, holding 0 solves the board; the key stays down until playState reaches 8.
    game.holdUntil('0', "solved", () -> game.getInt("playState") == 8);
    HostDriver.waitFor("the results key", () -> (Boolean) game.get("promptShown"));
    // Select is repeated because early presses may land before the results dialog takes keys.
    game.pressUntil(SEL, "dialog 193", () -> game.getInt("playState") == 34);
    game.panelOpen();
    game.press(UP, SEL); // yes: keep the time, then the account
    game.waitForScreen(120);
    game.waitFor("requestPhase", 3);
    game.press(SEL);
    game.waitForScreen(103); // the level's page
    // The time is noted before submitting, so it can be compared with the ranking answered later.
    int time = ((int[]) game.get("timesToSend"))[1];
    game.press(SEL); // submit
    game.waitForScreen(121);
    game.waitFor("requestPhase", 3);
    game.press(BACK);
    game.waitForScreen(103);

    game.press(DOWN, SEL); // top 10
    // Read without waiting: the request goes pending as soon as select is handled.
    assertEquals(1, game.getInt("requestPhase")); // pending
    game.press(BACK);
    game.waitForScreen(103);
    // BACK left before any answer came, and a count of 0 shows the cancelled request put nothing
    // in the rankings.
    assertEquals(0, online.getClass().getMethod("rankingCount").invoke(online)); // nothing answered
    game.press(DOWN, SEL);
    game.waitForScreen(125);
    game.waitFor("requestPhase", 3);
    assertEquals(1, online.getClass().getMethod("rankingCount").invoke(online));
    // The one ranking entry carries the time that was submitted.
    assertEquals(time, online.getClass().getMethod("rankingTime", int.class).invoke(online, 0));
  }

  @Test
  public void solverFindsADeadEndFarInTheGridAtOnce() throws Exception {
    HostDriver game = toToolsPage();
    game.press(DOWN, SEL); // solver
    startBoard(game);
    type(game, "1R2R3R4R5R6R7R8RDDDD9"); // the top row lacks a 9, and its last column has one
    // solverAnswer fails after BOUND, 60 seconds, so this check also limits how long the solver
    // may take to report the dead end.
    game.press('*');
    waitForMessage(game, 9);
    game.press(SEL);
    assertEquals(0, solverAnswer(game, 10)); // no solution, found at once rather than after minutes
  }
}
