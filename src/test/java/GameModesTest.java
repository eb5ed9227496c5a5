/*
 * Plays each game mode end to end with key presses on a HostDriver, reading game state through the
 * driver and static fields of the game's classes by reflection. Helpers open menu pages, step
 * through message screens, move the board cursor to a chosen empty cell and pick a right or wrong
 * digit there from the board's solution. Other helpers steer the arcade dropper by column and
 * digit. The tests rely on a fresh board's cursor starting at cell (0,0) and on menu rows being
 * reached by fixed press counts. Wherever the game advances by itself, they wait on state values
 * instead of fixed delays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The game modes played from the main menu: campaign, timed series, timed levels, duel against the
 * computer and the arcade mini-game. Menu rows are reached by their position on each page.
 */
public class GameModesTest {
  /**
   * Short names for the two keys used most; BACK leaves screens and declines offers in these
   * tests.
   */
  private static final int SEL = HostDriver.SELECT, BACK = HostDriver.RIGHT_SOFT;

  /** Opens the menu page with the keys. */
  private static void page(HostDriver game, int page, int... keys) throws Exception {
    // The keys go first, so they must lead from the current page to the named one. The screen-6
    // wait then comes before the page check so a stale menuPage can't pass early.
    game.press(keys);
    game.waitForScreen(6);
    game.waitFor("menuPage", page);
  }

  /** Holds 0 until the cheat ends the board as won. */
  private static void cheatWin(HostDriver game) throws Exception {
    // Holding key 0 runs the cheat until playState reaches 8, the won board, so no hold length is
    // assumed.
    game.holdUntil('0', "the cheat's win", () -> game.getInt("playState") == 8);
  }

  /** Shows message screen 20's text whole, then selects to leave it. */
  private static void leaveMessage(HostDriver game) throws Exception {
    game.waitForScreen(20);
    // As with the tutorial tips, SELECT only moves on once the text has run out, so textShown must
    // come first.
    game.textShown();
    game.press(SEL);
  }

  private static int boardScore(HostDriver game) throws Exception {
    // duelBalance is a static Board field; the duel tests treat it as the score, +1 for each
    // player placement and no higher after the computer's turn.
    Field f = game.canvas.getClassLoader().loadClass("Board").getDeclaredField("duelBalance");
    f.setAccessible(true);
    return f.getInt(null);
  }

  /** The digit of the cell under the board cursor: its solution, or one that is wrong there. */
  private static char digitAtCursor(HostDriver game, boolean right) throws Exception {
    // solution is indexed [column][row] like values, so focusCol is the first index.
    int sol = ((int[][]) game.boardField("solution"))[game.getInt("focusCol")][game.getInt("focusRow")];
    // A wrong digit is sol % 9 + 1, which stays in 1 to 9 and never equals sol: 9 gives 1, and 4
    // gives 5.
    return (char) ('0' + (right ? sol : sol % 9 + 1));
  }

  /** Moves the board cursor from (0,0) to the first empty cell after skip others, row by row. */
  private static void cursorToEmptyCell(HostDriver game, int skip) throws Exception {
    // In values, 0 marks an empty cell; the scan runs row by row (y outer) so the skip count
    // follows reading order.
    int[][] values = (int[][]) game.boardField("values");
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        // The post-decrement tests skip before it drops: skip 0 takes the first empty cell, skip 1
        // the second. With too few empty cells the method returns without moving.
        if (values[x][y] == 0 && skip-- == 0) {
          // The moves assume the cursor starts at (0,0): y DOWN presses, then x RIGHT presses. The
          // asserts catch any other start or a cursor that wraps.
          for (int i = 0; i < y; i++) {
            game.press(HostDriver.DOWN);
          }
          for (int i = 0; i < x; i++) {
            game.press(HostDriver.RIGHT);
          }
          assertEquals(x, game.getInt("focusCol"));
          assertEquals(y, game.getInt("focusRow"));
          return;
        }
      }
    }
  }

  /** The cheat sequence # 1 3 7 9 # on the main menu. */
  private static void cheatOn(HostDriver game) throws Exception {
    game.press('#', '1', '3', '7', '9', '#');
    // Waits until cheatActive is true, so later steps run with the cheat on.
    HostDriver.waitFor("cheat", () -> (Boolean) game.get("cheatActive"));
  }

  /** New campaign, first-time tutorial declined, to the chapter map. */
  private static void newCampaignToMap(HostDriver game) throws Exception {
    // The fresh menu opens on row 1, so one DOWN reaches row 2.
    game.press(HostDriver.DOWN, SEL); // row 2: new campaign
    game.waitForScreen(15);
    game.waitFor("campaignState", 0); // character choice
    // RIGHT moves from guide 0 to 1, so the continue test can show that the chosen guide is saved.
    game.press(HostDriver.RIGHT);
    assertEquals(1, game.getInt("selectedGuide"));
    game.press(SEL);
    game.waitFor("campaignState", 5); // two-page tutorial offer
    declineTutorial(game);
  }

  private static void declineTutorial(HostDriver game) throws Exception {
    // SELECT reaches the second page, BACK declines (dialogNextState becomes 4), and SELECT then
    // reaches the map. Each step repeats until its state shows, so press counts don't matter.
    game.pressUntil(SEL, "second page", () -> game.getInt("dialogPage") == 1);
    game.pressUntil(BACK, "tutorial declined", () -> game.getInt("dialogNextState") == 4);
    game.pressUntil(SEL, "chapter map", () -> game.getInt("campaignState") == 4);
  }

  @Test
  public void campaignNewLeaveContinueAndRestart() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    assertEquals(false, game.get("hasSavedCampaign"));
    newCampaignToMap(game);
    assertEquals(1, game.getInt("chaptersOpen")); // one chapter open
    game.press(BACK); // saves and leaves
    game.waitForScreen(6);
    assertEquals(true, game.get("hasSavedCampaign")); // a campaign save exists
    // With a save, hidden row 0 is shown and selected, while a fresh menu opens on row 1.
    assertEquals(0, game.getInt("menuRow")); // the continue row is offered and selected
    game.press(SEL); // continue
    game.waitForScreen(15);
    game.waitFor("campaignState", 5); // the declined tutorial is offered again
    assertEquals(1, game.getInt("selectedGuide")); // the chosen character was kept
    declineTutorial(game);
    game.press(BACK);
    game.waitForScreen(6);
    // New campaign stays on row 2, two DOWN presses from row 0, and now asks first because a save
    // exists.
    game.press(HostDriver.DOWN, HostDriver.DOWN, SEL); // new campaign over the save: asks 108
    assertEquals(108, game.getInt("confirmTextId"));
    assertEquals(6, game.getInt("screenId"));
    game.panelOpen();
    // Choosing yes drops the saved choice, so character selection restarts at guide 0.
    game.press(HostDriver.UP, SEL); // yes
    game.waitForScreen(15);
    game.waitFor("campaignState", 0); // character choice again
    assertEquals(0, game.getInt("selectedGuide"));
  }

  @Test
  public void campaignChapterBoardAdvancesTheChapter() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    cheatOn(game);
    newCampaignToMap(game);
    assertEquals(6, game.getInt("chaptersOpen")); // the cheat opens all chapters
    game.press(SEL); // chapter 0 card
    game.waitFor("campaignState", 10);
    // SELECT repeats until screen 15 is left; screen 35 then comes before the board on screen 8.
    game.pressUntil(SEL, "the chapter's start", () -> game.getInt("screenId") != 15);
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(8);
    assertEquals(0, game.getInt("gameMode")); // row 0: a classic board
    assertEquals(true, game.get("inCampaign"));
    game.waitFor("playState", 4);
    cheatWin(game);
    HostDriver.waitFor("the results key", () -> (Boolean) game.get("promptShown"));
    // SELECT repeats until neither the board (8) nor a message screen (20) shows, whatever number
    // of results pages appear.
    game.pressUntil(SEL, "the results passed", () -> game.getInt("screenId") != 8 && game.getInt("screenId") != 20);
    game.waitForScreen(15);
    game.waitFor("campaignState", 5); // the next row's text
    // Row 0 held one board, so winning it moves chapterRow to 1 and resets rowProgress to 0. Row 1
    // then starts a timed-levels game, mode 5.
    assertEquals(1, game.getInt("chapterRow")); // row 0's one board done: row 1 is next
    assertEquals(0, game.getInt("rowProgress"));
    game.pressUntil(SEL, "next row", () -> game.getInt("campaignState") == 6);
    game.waitForScreen(35);
    assertEquals(5, game.getInt("gameMode")); // row 1: timed levels
  }

  @Test
  public void timedSeriesWithCustomSettingsRunsOutAndRetries() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    // Main row 3 opens page 18, its row 1 opens page 19, and that page's row 0 opens page 14, the
    // custom settings.
    page(game, 18, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 19, HostDriver.DOWN, SEL);
    page(game, 14, SEL); // settings
    // RIGHT on the first setting gives difficulty 1; two DOWN presses reach the third, where six
    // LEFT presses bring it to 0, matching a 60000 ms clock.
    game.press(HostDriver.RIGHT); // difficulty 1
    game.press(HostDriver.DOWN, HostDriver.DOWN);
    for (int i = 0; i < 6; i++) {
      game.press(HostDriver.LEFT); // 60 seconds
    }
    assertEquals("[1, 0, 0, 0]", java.util.Arrays.toString((int[]) game.get("customChoice")));
    game.press(SEL);
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(20);
    assertEquals(15, ((int[]) game.get("messageParams"))[0]); // intro with the time
    assertEquals(60000, ((Number) game.get("clockMillis")).intValue());
    game.pressUntil(SEL, "the board", () -> game.getInt("screenId") != 20);
    game.waitForScreen(8);
    game.waitFor("playState", 4);
    cursorToEmptyCell(game, 0);
    while (((Number) game.get("clockMillis")).longValue() > 0) {
      long before = ((Number) game.get("clockMillis")).longValue();
      int misses = game.getInt("seriesMistakes");
      game.press(digitAtCursor(game, false));
      // After each entry, playState returns to 4 or reaches 11 at time out. Each miss adds one
      // mistake and takes at least 5000 ms off, floored at 0, so 60000 ms ends within 12 entries.
      HostDriver.waitFor("entry", () -> game.getInt("playState") == 4 || game.getInt("playState") == 11);
      assertEquals(misses + 1, game.getInt("seriesMistakes"));
      assertTrue(((Number) game.get("clockMillis")).longValue() <= Math.max(0, before - 5000));
    }
    game.waitFor("playState", 11);
    // Time out fails with message 17; leaving it retries in playState 9 with intro 15, a full
    // 60000 ms and no mistakes.
    game.press(SEL); // time out: failed
    game.waitForScreen(20);
    assertEquals(17, ((int[]) game.get("messageParams"))[0]);
    leaveMessage(game); // retry
    game.waitFor("playState", 9);
    assertEquals(15, ((int[]) game.get("messageParams"))[0]);
    assertEquals(60000, ((Number) game.get("clockMillis")).intValue());
    assertEquals(0, game.getInt("seriesMistakes"));
  }

  @Test
  public void timedLevelsScoreTheTimeAndEndOnTimeOut() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    page(game, 18, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 19, HostDriver.DOWN, SEL);
    // Page 19's row 1 opens page 13, whose first row starts a timed-levels game.
    page(game, 13, HostDriver.DOWN, SEL);
    game.press(SEL); // row 42
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(8);
    game.waitFor("playState", 14);
    assertEquals(5, game.getInt("gameMode"));
    int x = game.getInt("focusCol"), y = game.getInt("focusRow");
    // The cursor starts on a marked cell, one whose cellFlags has the value-2 bit set.
    assertTrue((((int[][]) game.boardField("cellFlags"))[x][y] & 2) != 0); // the cursor is on a marked cell
    long before = ((Number) game.get("clockMillis")).longValue();
    assertTrue(before > 55000 && before <= 60000);
    game.press(digitAtCursor(game, true));
    // Folding column and row into col*9+row lets one comparison show that the cursor moved to a
    // different marked cell.
    HostDriver.waitFor("next marked cell", () -> game.getInt("playState") == 14
        && game.getInt("focusCol") * 9 + game.getInt("focusRow") != x * 9 + y);
    long after = ((Number) game.get("clockMillis")).longValue();
    // Worked bound: before 58400 rounds down to 58000, plus 4000 gives 62000, so a right digit
    // must raise the clock by at least 3600 ms net here.
    assertTrue(after >= before / 1000 * 1000 + 4000); // net +6 s, less the time spent
    while (((Number) game.get("clockMillis")).longValue() > 0) {
      before = ((Number) game.get("clockMillis")).longValue();
      game.press(digitAtCursor(game, false));
      HostDriver.waitFor("entry", () -> game.getInt("playState") == 14 || game.getInt("playState") == 11);
      // Each wrong digit costs at least 8000 ms, floored at 0, so the loop ends within a few
      // entries.
      assertTrue(((Number) game.get("clockMillis")).longValue() <= Math.max(0, before - 8000));
    }
    game.waitFor("playState", 11);
    assertEquals(0, game.getInt("rightAnswers")); // no board fully right
    game.press(SEL);
    game.waitForScreen(20);
    assertEquals(16, ((int[]) game.get("messageParams"))[0]);
    leaveMessage(game);
    // Leaving failure message 16 leads to replay offer 7, and BACK from it reaches the menu screen
    // 6.
    HostDriver.waitFor("replay offer", () -> ((int[]) game.get("messageParams"))[0] == 7);
    game.textShown();
    game.press(BACK); // the menu
    game.waitForScreen(6);
  }

  @Test
  public void duelTurnsAndEnd() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    cheatOn(game);
    page(game, 18, HostDriver.DOWN, HostDriver.DOWN, SEL);
    // Row 2 of page 18 opens page 3, and row 1 of page 3 opens page 11.
    page(game, 3, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 11, HostDriver.DOWN, SEL);
    // Two DOWN presses reach a row that stays locked even with the cheat; text 198 is only a
    // notice, and SELECT closes it with confirmChoice -1.
    game.press(HostDriver.DOWN, HostDriver.DOWN, SEL); // row 34 is locked: a notice
    assertEquals(198, game.getInt("confirmTextId"));
    game.press(SEL);
    assertEquals(-1, game.getInt("confirmChoice"));
    game.press(HostDriver.UP, HostDriver.UP, SEL); // row 32
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(8);
    assertEquals(4, game.getInt("gameMode"));
    game.waitFor("playState", 4);
    assertEquals(0, game.getInt("duelTurn")); // the player's turn
    cursorToEmptyCell(game, 0);
    int x = game.getInt("focusCol"), y = game.getInt("focusRow");
    char right = digitAtCursor(game, true);
    game.press(right);
    HostDriver.waitFor("placed", () -> ((int[][]) game.boardField("values"))[x][y] == right - '0');
    // A right placement sets the balance to 1, and eight frames later duelTurn is still 0, so the
    // player keeps the turn.
    assertEquals(1, boardScore(game));
    game.frames(8);
    assertEquals(0, game.getInt("duelTurn")); // still the player's turn
    game.press(HostDriver.RIGHT);
    while (((int[][]) game.boardField("values"))[game.getInt("focusCol")][game.getInt("focusRow")] != 0) {
      game.press(HostDriver.RIGHT);
    }
    int wx = game.getInt("focusCol"), wy = game.getInt("focusRow");
    // A wrong digit is refused, so the cell stays 0. The turn passes to the computer (1) and back,
    // and its placements leave the balance at 1 or less.
    game.press(digitAtCursor(game, false)); // illegal: the turn passes
    game.waitFor("duelTurn", 1);
    assertEquals(0, ((int[][]) game.boardField("values"))[wx][wy]);
    game.waitFor("duelTurn", 0); // the computer played and passed back
    assertTrue(boardScore(game) <= 1);
    game.waitFor("playState", 4);
    cheatWin(game);
    HostDriver.waitFor("the results key", () -> (Boolean) game.get("promptShown"));
    game.press(SEL);
    game.waitForScreen(20);
    assertEquals(6, ((int[]) game.get("messageParams"))[0]);
    leaveMessage(game);
    HostDriver.waitFor("replay offer", () -> ((int[]) game.get("messageParams"))[0] == 7);
  }

  /** Moves the dropper to the column, a short hold per step. */
  private static void dropperTo(HostDriver game, int column) throws Exception {
    // At most 40 steps, so a dropper that never reaches the column fails the assert instead of
    // looping. Holds of 2 and 5 sit inside the stated frame windows.
    for (int i = 0; i < 40 && game.getInt("dropCursorColumn") != column; i++) {
      if (game.getInt("dropCursorColumn") < column) {
        game.hold(HostDriver.RIGHT, 2); // one to four frames: one column right
      } else {
        game.hold(HostDriver.LEFT, 5); // four to seven frames: one column left
      }
    }
    assertEquals(column, game.getInt("dropCursorColumn"));
  }

  private static void dropDigit(HostDriver game, int digit) throws Exception {
    while (game.getInt("dropCursorDigit") != digit) {
      game.press(HostDriver.UP);
    }
    game.press(SEL);
    // dropState 0 means ready for the next drop, and 5 ends the round; waiting on either lets the
    // drop land before state is read again.
    HostDriver.waitFor("drop", () -> game.getInt("dropState") == 0 || game.getInt("dropState") == 5);
  }

  @Test
  public void arcadeRowsFillAndOverflow() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    page(game, 18, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 3, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 12, SEL);
    game.press(SEL); // row 36
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(20);
    assertEquals(14, ((int[]) game.get("messageParams"))[0]);
    leaveMessage(game);
    game.waitForScreen(23);
    game.waitFor("dropState", 0);
    // rowGaps gives two gap columns per row, with -1 for a gap already filled, and frontRow picks
    // the row in play.
    int[][] gaps = (int[][]) game.get("rowGaps");
    int front = game.getInt("frontRow");
    for (int i = 0; i < 2 && game.getInt("rowsCleared") == 0; i++) { // the missing digits fill the row
      dropperTo(game, gaps[front][0] != -1 ? gaps[front][0] : gaps[front][1]);
      // The first still-open gap column gets firstGapDigit, or secondGapDigit once that is used;
      // at most two drops fill the row, and the loop stops once rowsCleared becomes 1.
      dropDigit(game, game.getInt("firstGapDigit") != -1 ? game.getInt("firstGapDigit") : game.getInt("secondGapDigit"));
    }
    assertEquals(1, game.getInt("rowsCleared")); // one row done
    // frontRow advances modulo 8, so row 7 is followed by row 0.
    assertEquals((front + 1) % 8, game.getInt("frontRow"));
    assertTrue(game.getInt("roundScore") > 0); // scored
    while (game.getInt("dropState") == 0) { // wrong digits on the gap add rows until 8
      front = game.getInt("frontRow");
      int gap = gaps[front][0] != -1 ? gaps[front][0] : gaps[front][1];
      int rowsBefore = game.getInt("visibleRows");
      dropperTo(game, gap);
      int wrong = 1;
      // wrong starts at 1 and steps past both gap digits, so it is at most 3 and never fills the
      // gap.
      while (wrong == game.getInt("firstGapDigit") || wrong == game.getInt("secondGapDigit")) {
        wrong++;
      }
      dropDigit(game, wrong);
      // Each wrong drop must add a visible row or end the round, so the loop ends, and the round
      // is lost with dropState 5.
      assertTrue(game.getInt("visibleRows") > rowsBefore || game.getInt("dropState") != 0);
    }
    game.waitFor("dropState", 5);
    assertEquals(false, game.get("roundWon")); // lost
    game.pressUntil(SEL, "the results", () -> game.getInt("screenId") != 23);
    game.waitForScreen(20);
    assertEquals(20, ((int[]) game.get("messageParams"))[0]);
    leaveMessage(game);
    HostDriver.waitFor("replay offer", () -> ((int[]) game.get("messageParams"))[0] == 7);
  }

  @Test
  public void duelTurnThatRunsOutPassesTheScoring() throws Exception {
    HostDriver game = HostDriver.toMainMenu();
    page(game, 18, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 3, HostDriver.DOWN, HostDriver.DOWN, SEL);
    page(game, 11, HostDriver.DOWN, SEL);
    game.press(SEL); // row 32
    game.waitForScreen(35);
    game.press(SEL);
    game.waitForScreen(8);
    game.waitFor("playState", 4);
    // Without input the player's turn times out, so duelTurn goes to 1 and then back to 0 once the
    // computer has played.
    game.waitFor("duelTurn", 1); // the player's 31 seconds run out
    game.waitFor("duelTurn", 0); // the computer played and passed back
    int score = boardScore(game);
    assertTrue(score <= 0); // its placements count for it
    game.waitFor("playState", 4);
    int[][] values = (int[][]) game.boardField("values");
    for (int i = 0; values[game.getInt("focusCol")][game.getInt("focusRow")] != 0; i++) {
      // RIGHT steps along, with DOWN on every ninth press, until the cursor rests on an empty
      // cell.
      game.press(i % 9 == 8 ? HostDriver.DOWN : HostDriver.RIGHT);
    }
    int x = game.getInt("focusCol"), y = game.getInt("focusRow");
    char right = digitAtCursor(game, true);
    game.press(right);
    HostDriver.waitFor("placed", () -> values[x][y] == right - '0');
    // The player's right placement adds one to whatever the computer left: -2 becomes -1.
    assertEquals(score + 1, boardScore(game)); // the player's placement counts for the player
  }
}
