/*
 * Drives the whole game through HostDriver with key presses and reads its state by field name,
 * checking classic play end to end. The helpers read the board planes as [x][y] but scan them row
 * by row, then steer the cursor with arrow presses. lessonBoard, toMainMenu and pickDifficulty
 * chain into newPuzzle, which every test needing a real puzzle starts from. Each test starts from
 * HostDriver.toMainMenu with the tutorial still pending, as lessonBoard asserts, and quit leaves
 * no board to be saved for the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

/** Classic play on screen 8, from the main menu through the board keys to the results. */
public class ClassicPlayTest {
  private static final int UP = HostDriver.UP, DOWN = HostDriver.DOWN, LEFT = HostDriver.LEFT,
      RIGHT = HostDriver.RIGHT, SELECT = HostDriver.SELECT, LS = HostDriver.LEFT_SOFT,
      RS = HostDriver.RIGHT_SOFT;

  private HostDriver game;

  /**
   * Quits through the pause menu. The host's record store outlives the MIDlet, and a game left on
   * a classic board would save it when the next test's MIDlet hides this one.
   */
  @After
  public void quit() throws Exception {
    // Only a game still on screen 8 is quit. The fifth pause row opens a confirmation that the
    // left soft key accepts, and then the test waits for screen id -1.
    if (game != null && game.getInt("screenId") == 8) {
      game.pause();
      game.press(DOWN, DOWN, DOWN, DOWN, SELECT);
      game.waitForScreen(20);
      game.textShown();
      game.press(LS);
      game.waitForScreen(-1);
    }
  }

  private static int cell(HostDriver g, String name, int x, int y) throws Exception {
    // Array.get reads int[][] and short[][] planes alike, boxing each cell so Number can convert
    // it.
    return ((Number) Array.get(Array.get(g.boardField(name), x), y)).intValue();
  }

  private static int[] firstEmpty(HostDriver g) throws Exception {
    // Row by row with y outer, so the result is the first empty cell in reading order, returned as
    // {x, y}.
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        if (cell(g, "values", x, y) == 0) {
          return new int[] {x, y};
        }
      }
    }
    throw new AssertionError("no empty cell");
  }

  private static int[] firstGiven(HostDriver g) throws Exception {
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        if (cell(g, "values", x, y) != 0) {
          return new int[] {x, y};
        }
      }
    }
    throw new AssertionError("no given cell");
  }

  private static int[] emptyAfter(HostDriver g, int[] c) throws Exception {
    // Continues the same reading order from the index just after c: for c = {8, 2}, i starts at 2
    // * 9 + 8 + 1 = 27, which is (0, 3).
    for (int i = c[1] * 9 + c[0] + 1; i < 81; i++) {
      if (cell(g, "values", i % 9, i / 9) == 0) {
        return new int[] {i % 9, i / 9};
      }
    }
    throw new AssertionError("no second empty cell");
  }

  private static short[] noteSlots(HostDriver g, int[] c) throws Exception {
    // Array.get returns the cell's short[] itself, not a copy of it.
    return (short[]) Array.get(Array.get(g.boardField("candidates"), c[0]), c[1]);
  }

  /** Moves the cursor with the arrows, right and down only. */
  private static void moveTo(HostDriver g, int[] c) throws Exception {
    // Only RIGHT and DOWN are pressed, so a target left of or above the cursor is reached by
    // wrapping round the edge; the column is matched before the row.
    while (g.getInt("focusCol") != c[0]) {
      g.press(RIGHT);
    }
    while (g.getInt("focusRow") != c[1]) {
      g.press(DOWN);
    }
  }

  private static char digit(int d) {
    return (char) ('0' + d);
  }

  private static void shop(HostDriver g) throws Exception {
    // '*' opens the hint shop dialog on screen 20.
    g.press('*');
    g.waitForScreen(20);
    g.textShown();
  }

  /** Pause, main menu, and the left soft key that confirms it. */
  private static void toMainMenu(HostDriver g) throws Exception {
    g.pause();
    // Three DOWN presses pick the fourth pause row; quit uses the fifth.
    g.press(DOWN, DOWN, DOWN, SELECT);
    g.waitForScreen(20);
    g.textShown();
    g.press(LS);
    g.waitForScreen(6);
  }

  /** Difficulty row on page 4, then the intro message, to the board in state 4. */
  private static void pickDifficulty(HostDriver g, int row) throws Exception {
    // Waits for the difficulty page; each DOWN then moves one row, so row 0 is the first
    // difficulty, and row 4 gives level 4 with its diagonal rule.
    g.waitFor("menuPage", 4);
    for (int i = 0; i < row; i++) {
      g.press(DOWN);
    }
    g.press(SELECT);
    g.waitForScreen(35);
    g.press(SELECT);
    g.waitForScreen(20);
    g.textShown();
    assertEquals(0, ((int[]) g.get("messageParams"))[0]); // puzzle intro
    assertEquals(40, g.getInt("hintPoints")); // hint budget
    g.press(SELECT);
    g.waitForScreen(8);
    g.waitFor("playState", 4);
  }

  /**
   * A first-time player gets lesson 1 for any difficulty; the right soft key skips it into play
   * on the lesson board, which is not kept. The main menu then starts a real classic puzzle.
   */
  private HostDriver newPuzzle(int row) throws Exception {
    HostDriver g = lessonBoard();
    // Skipping the lesson clears the first-run path, so the main menu's SELECT then leads to the
    // difficulty page.
    toMainMenu(g);
    assertFalse((Boolean) g.get("hasSavedPuzzle")); // the lesson board left nothing to continue
    g.press(SELECT);
    pickDifficulty(g, row);
    return g;
  }

  /** Classic play on the first-time lesson board, reached by skipping lesson 1. */
  private HostDriver lessonBoard() throws Exception {
    return lessonBoard(game = HostDriver.toMainMenu());
  }

  private static HostDriver lessonBoard(HostDriver g) throws Exception {
    assertTrue((Boolean) g.get("tutorialPending")); // first run
    g.press(SELECT);
    g.waitFor("menuPage", 4);
    g.press(SELECT);
    g.waitForScreen(35);
    g.press(SELECT);
    g.waitFor("playState", 50); // lesson script
    assertEquals(6, g.getInt("gameMode"));
    g.press(RS);
    g.waitFor("playState", 4);
    assertEquals(0, g.getInt("gameMode"));
    assertFalse((Boolean) g.get("tutorialPending"));
    return g;
  }

  @Test
  public void newPuzzleAtTheChosenDifficulty() throws Exception {
    HostDriver g = newPuzzle(4);
    assertEquals(4, g.getInt("gameLevel"));
    assertEquals(0, g.getInt("gameMode"));
    assertTrue((Boolean) g.get("diagonalMode")); // level 4 only
    int blanks = 0;
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        int v = cell(g, "values", x, y);
        // Every shown digit must be a given matching the solution, since nothing has been entered
        // yet.
        assertTrue(v == 0 || v == cell(g, "solution", x, y));
        blanks += v == 0 ? 1 : 0;
      }
    }
    assertTrue(blanks > 0);
    int diagonal = 0, antiDiagonal = 0; // Master is the diagonal variant: both hold 1-9
    for (int i = 0; i < 9; i++) {
      // Each diagonal sets bits 1..9, which gives 0x3FE, exactly when it holds every digit.
      diagonal |= 1 << cell(g, "solution", i, i);
      antiDiagonal |= 1 << cell(g, "solution", 8 - i, i);
    }
    assertEquals(0x3FE, diagonal);
    assertEquals(0x3FE, antiDiagonal);
  }

  @Test
  public void continueTheInterruptedPuzzle() throws Exception {
    HostDriver g = newPuzzle(1);
    int[] c = firstEmpty(g);
    moveTo(g, c);
    // '#' toggles note mode, so the two digits between the presses become notes in slots 0 and 1
    // rather than an entry.
    g.press('#', '3', '7', '#'); // two notes
    shop(g);
    g.press(SELECT); // 2-point hint
    g.waitFor("playState", 5);
    g.press(RS);
    int[] d = emptyAfter(g, c);
    moveTo(g, d);
    // solution % 9 + 1 is always a different digit from 1 to 9: 9 becomes 1, and 4 becomes 5.
    int wrong = cell(g, "solution", d[0], d[1]) % 9 + 1;
    g.press(digit(wrong));
    g.waitFor("playState", 4);
    toMainMenu(g);
    assertTrue((Boolean) g.get("hasSavedPuzzle"));
    g.press(SELECT); // dialog 107, "yes" preselected
    // confirmChoice 0 shows the first option selected before the second SELECT confirms it.
    assertEquals(0, g.getInt("confirmChoice"));
    g.press(SELECT);
    g.waitForScreen(35);
    g.press(SELECT);
    g.waitForScreen(8);
    assertEquals(4, g.getInt("playState"));
    assertEquals(1, g.getInt("gameLevel"));
    // Restored state: the 2-point hint left 38 of 40 points, and the wrong entry still counts as
    // the one mistake.
    assertEquals(38, g.getInt("hintPoints"));
    assertEquals(1, g.getInt("mistakeCount"));
    short[] marks = noteSlots(g, c);
    assertEquals(3, marks[0]);
    assertEquals(7, marks[1]);
    assertEquals(wrong, cell(g, "values", d[0], d[1]));
    assertEquals(2, cell(g, "entryStates", d[0], d[1])); // still shown wrong

    toMainMenu(g);
    g.press(SELECT);
    g.panelOpen();
    g.press(DOWN, SELECT); // "no": a new puzzle instead
    g.waitFor("menuPage", 4);
    assertTrue((Boolean) g.get("savedGameDeclined"));
    // Declining turns resumePuzzle off, and the menu goes on to the difficulty page for a fresh
    // puzzle.
    assertFalse((Boolean) g.get("resumePuzzle"));
  }

  @Test
  public void cursorWrapsAndDigitsAreCheckedAndCounted() throws Exception {
    HostDriver g = lessonBoard();
    assertEquals(0, g.getInt("focusCol"));
    assertEquals(0, g.getInt("focusRow"));
    g.press(UP, LEFT);
    assertEquals(8, g.getInt("focusCol"));
    assertEquals(8, g.getInt("focusRow"));
    g.press(DOWN, RIGHT);
    int[] given = firstGiven(g);
    moveTo(g, given);
    int v = cell(g, "values", given[0], given[1]);
    // Typing a different digit on a given leaves it unchanged and adds no move.
    g.press(digit(v % 9 + 1));
    g.waitFor("playState", 4);
    assertEquals(v, cell(g, "values", given[0], given[1]));
    assertEquals(0, g.getInt("moveCount"));

    int[] c = firstEmpty(g);
    moveTo(g, c);
    g.press(digit(cell(g, "solution", c[0], c[1])));
    g.waitFor("playState", 4);
    assertEquals(cell(g, "solution", c[0], c[1]), cell(g, "values", c[0], c[1]));
    assertEquals(1, cell(g, "entryStates", c[0], c[1]));
    int[] d = emptyAfter(g, c);
    moveTo(g, d);
    g.press(digit(cell(g, "solution", d[0], d[1]) % 9 + 1));
    g.waitFor("playState", 4);
    assertEquals(2, cell(g, "entryStates", d[0], d[1]));
    assertEquals(2, g.getInt("moveCount")); // moves
    assertEquals(1, g.getInt("mistakeCount")); // mistakes
  }

  @Test
  public void notesFillFourSlotsInTurn() throws Exception {
    HostDriver g = lessonBoard();
    moveTo(g, firstGiven(g));
    g.press('#');
    assertEquals(4, g.getInt("playState")); // no notes on a given
    int[] c = firstEmpty(g);
    moveTo(g, c);
    g.press('#');
    assertEquals(1, g.getInt("playState"));
    g.press('1', '2', '3', '4', '5'); // the fifth goes back to slot 0
    assertEquals(5, noteSlots(g, c)[0]);
    assertEquals(1, g.getInt("noteSlot"));
    g.press('0'); // removes slot 1 and steps back
    assertEquals(0, noteSlots(g, c)[1]);
    assertEquals(0, g.getInt("noteSlot"));
    g.press(RIGHT, DOWN, '7'); // slot 0 -> 1 -> 3 in the 2x2 layout
    assertEquals(7, noteSlots(g, c)[3]);
    assertEquals(c[0], g.getInt("focusCol")); // arrows stayed in the cell
    g.press('#');
    assertEquals(4, g.getInt("playState"));
    // Leaving note mode with '#' first makes the digit an entry.
    g.press(digit(cell(g, "solution", c[0], c[1])));
    g.waitFor("playState", 4);
    assertEquals(0, noteSlots(g, c)[0]); // a digit clears the notes
  }

  @Test
  public void zeroClearsAnEntry() throws Exception {
    HostDriver g = lessonBoard();
    int[] c = firstEmpty(g);
    moveTo(g, c);
    g.press(digit(cell(g, "solution", c[0], c[1]) % 9 + 1));
    g.waitFor("playState", 4);
    // Clearing works on a wrong entry too, resetting its state as well as its digit.
    g.press('0');
    g.waitFor("playState", 4);
    assertEquals(0, cell(g, "values", c[0], c[1]));
    assertEquals(0, cell(g, "entryStates", c[0], c[1]));
  }

  @Test
  public void undoSwapsTheLastChangeBackAndForth() throws Exception {
    HostDriver g = lessonBoard();
    g.press(RS); // nothing to undo yet
    // The right soft key is undo on the board; with no history the state stays 0.
    assertEquals(0, g.getInt("undoState"));
    int[] c = firstEmpty(g);
    moveTo(g, c);
    int d = cell(g, "solution", c[0], c[1]);
    g.press(digit(d));
    g.waitFor("playState", 4);
    // The cursor moves away before the undo so the test can see it return.
    g.press(DOWN);
    g.press(RS);
    assertEquals(c[1], g.getInt("focusRow")); // the cursor goes back to the cell
    assertEquals(0, cell(g, "values", c[0], c[1]));
    assertEquals(2, g.getInt("undoState"));
    g.press(RS); // redo
    g.waitFor("playState", 4);
    assertEquals(d, cell(g, "values", c[0], c[1]));
    assertEquals(1, g.getInt("undoState"));
  }

  @Test
  public void hintShopSpendsTheBudget() throws Exception {
    HostDriver g = newPuzzle(0);
    moveTo(g, firstGiven(g));
    shop(g);
    assertEquals(5, ((int[]) g.get("messageParams"))[0]);
    g.press(SELECT); // no digit list for a filled cell
    assertEquals(20, g.getInt("screenId"));
    assertEquals(40, g.getInt("hintPoints"));
    g.press(RS);
    g.waitForScreen(8);

    int[] c = firstEmpty(g);
    moveTo(g, c);
    shop(g);
    g.press(SELECT);
    g.waitFor("playState", 5);
    assertEquals(38, g.getInt("hintPoints"));
    // The hint text names the cell's solution digit.
    assertTrue(((String) g.get("messageText")).contains("" + cell(g, "solution", c[0], c[1])));
    g.press(RS);
    g.waitFor("playState", 4);

    shop(g);
    g.press(DOWN);
    g.textShown();
    g.press(SELECT); // reveal, 4 points
    g.waitForScreen(8);
    g.waitFor("playState", 4);
    assertEquals(34, g.getInt("hintPoints"));
    assertEquals(6, g.getInt("pointsUsed")); // points spent feed the rating
    // The reveal picks its own cell, so the test reads where it went from revealedX and revealedY.
    int[] r = {(Integer) g.boardField("revealedX"), (Integer) g.boardField("revealedY")};
    assertEquals(cell(g, "solution", r[0], r[1]), cell(g, "values", r[0], r[1]));
    assertEquals(3, cell(g, "entryStates", r[0], r[1]));

    shop(g);
    g.press(UP); // wraps to the free digit chart
    g.textShown();
    g.press(SELECT);
    g.waitFor("playState", 17);
    g.press(SELECT);
    g.waitFor("playState", 4);
    assertEquals(34, g.getInt("hintPoints"));
  }

  @Test
  public void pauseResumeRestartAndControls() throws Exception {
    HostDriver g = lessonBoard();
    g.pause();
    assertEquals(5, g.getInt("menuPage"));
    g.press(RS); // back resumes
    g.waitForScreen(8);
    g.pause();
    g.press(SELECT); // row "resume"
    g.waitForScreen(8);

    int[] c = firstEmpty(g);
    moveTo(g, c);
    g.press(digit(cell(g, "solution", c[0], c[1])));
    g.waitFor("playState", 4);
    g.pause();
    // The second pause row leads to page 21, where the row below the first is restart.
    g.press(DOWN, SELECT); // more
    g.waitFor("menuPage", 21);
    g.press(DOWN, SELECT); // restart asks first, "no" preselected
    assertEquals(203, g.getInt("confirmTextId"));
    g.press(SELECT);
    assertEquals(-1, g.getInt("confirmChoice"));
    assertEquals(cell(g, "solution", c[0], c[1]), cell(g, "values", c[0], c[1]));
    g.press(SELECT); // again
    g.panelOpen();
    g.press(DOWN, SELECT); // "yes"
    // Restart empties the player's entries and clears the undo history.
    assertEquals(0, cell(g, "values", c[0], c[1]));
    assertEquals(0, g.getInt("undoState"));

    // UP from the restart row lands on the controls row.
    g.press(UP, SELECT); // controls
    g.waitForScreen(30);
    // RIGHT and then SELECT pick control scheme 1, as checked below.
    g.press(RIGHT, SELECT);
    g.waitForScreen(16);
    assertEquals(1, g.getInt("controlScheme"));
    g.press(RS);
    g.waitFor("menuPage", 5);
    g.panelOpen();
    g.press(RS);
    g.waitForScreen(8);
    assertEquals(4, g.getInt("playState"));
  }

  @Test
  public void solvingShowsResultsAndRankHistory() throws Exception {
    HostDriver g = newPuzzle(0);
    int[] c = firstEmpty(g);
    moveTo(g, c);
    int[][] values = (int[][]) g.boardField("values");
    int[][] solution = (int[][]) g.boardField("solution");
    for (int x = 0; x < 9; x++) { // the player's earlier work, all but the last cell
      for (int y = 0; y < 9; y++) {
        if (x != c[0] || y != c[1]) {
          // Writing into the arrays boardField returned fills every other cell, so the single key
          // press that follows completes the grid.
          values[x][y] = solution[x][y];
        }
      }
    }
    g.press(digit(solution[c[0]][c[1]]));
    g.waitFor("playState", 8);
    assertEquals(1, ((int[]) g.get("classicSolved"))[0]); // puzzles solved at this level
    // The key is pressed only once promptShown reads true.
    HostDriver.waitFor("the results key", () -> (Boolean) g.get("promptShown"));
    g.press(SELECT);
    g.waitForScreen(20);
    assertEquals(6, ((int[]) g.get("messageParams"))[0]); // results
    assertEquals(9, g.getInt("resultRating")); // quick, no hints, no mistakes
    int[] times = (int[]) g.get("timeRanks");
    int[] accuracy = (int[]) g.get("accuracyRanks");
    assertEquals(10, accuracy[0]);
    assertEquals(10, times[0]); // well under the fastest time threshold
    assertEquals(0, times[1]); // the history's starting entry moved back one place
    g.textShown();
    g.press(SELECT);
    assertEquals(18, ((int[]) g.get("messageParams"))[0]); // rank history graph
    // The remaining results pages are stepped through with SELECT until message 7 shows.
    g.pressUntil(SELECT, "the closing offer", () -> ((int[]) g.get("messageParams"))[0] == 7);
    g.textShown();
    assertEquals(7, ((int[]) g.get("messageParams"))[0]); // new puzzle or main menu
    g.press(RS);
    g.waitForScreen(6);
    assertFalse((Boolean) g.get("hasSavedPuzzle")); // a solved board is not offered again
    g.press(SELECT);
    g.waitFor("menuPage", 4);
  }

  @Test
  public void theTenthPuzzleSolvedAtALevelEarnsItsFirstStar() throws Exception {
    HostDriver g = game = HostDriver.toMainMenu();
    g.press('#', '1', '3', '7', '9', '#'); // the cheat: holding 0 solves the board
    HostDriver.waitFor("cheat", () -> (Boolean) g.get("cheatActive"));
    lessonBoard(g);
    ((int[]) g.get("classicSolved"))[0] = 9; // nine Easy puzzles solved before
    // Holding '0' with the cheat on solves the board, and the win then raises that level's count
    // to ten.
    g.holdUntil('0', "the cheat's win", () -> g.getInt("playState") == 8);
    HostDriver.waitFor("the results key", () -> (Boolean) g.get("promptShown"));
    g.press(SELECT);
    g.waitFor("playState", 16); // the new medal is shown
    assertEquals(1, ((int[]) g.get("achievementTiers"))[0]); // Easy's first star
    // Pages on past the medal until screen 20 shows again.
    g.pressUntil(SELECT, "the results", () -> g.getInt("screenId") == 20);
  }
}
