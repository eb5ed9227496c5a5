import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {
  /** A solved grid, row by row. */
  static final String SOLVED = solved();

  static String solved() {
    StringBuilder s = new StringBuilder();
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        s.append((x + 3 * y + y / 3) % 9 + 1);
      }
    }
    return s.toString();
  }

  /** 162-byte record from two 81-char strings, row by row; '.' or '0' is blank. */
  static byte[] record(String puzzle, String solution) {
    byte[] rec = new byte[162];
    for (int i = 0; i < 81; i++) {
      rec[i] = (byte) Math.max(0, puzzle.charAt(i) - '0');
      rec[81 + i] = (byte) (solution.charAt(i) - '0');
    }
    return rec;
  }

  /** The solved grid with row 0 blank, loaded. */
  static Board rowZeroBlank() {
    Board b = new Board();
    b.load(record("........." + SOLVED.substring(9), SOLVED));
    return b;
  }

  /** A fresh board with digits placed as "d@x,y ...". */
  static Board with(String cells) {
    Board b = new Board();
    for (String c : cells.split(" ")) {
      b.setCellValue(c.charAt(2) - '0', c.charAt(4) - '0', c.charAt(0) - '0');
    }
    return b;
  }

  static int sol(int x, int y) {
    return SOLVED.charAt(y * 9 + x) - '0';
  }

  static void enter(Board b, int x, int y, int d) {
    b.setCellValue(x, y, d);
    b.markEntered(x, y);
    b.validateCell(x, y);
  }

  static void solve(Board b) {
    for (int i = 0; i < 100000 && !b.pollReady(); i++) {
    }
  }

  @Test
  public void loadReadsGivensSolutionAndTargets() {
    Board b = rowZeroBlank();
    assertFalse(b.isGiven(3, 0));
    assertEquals(0, b.getCellValue(3, 0));
    assertEquals(sol(3, 0), b.getSolution(3, 0));
    assertTrue(b.isGiven(3, 1));
    assertEquals(sol(3, 1), b.getCellValue(3, 1));
    assertEquals(72, b.fixedCount);
    byte[] rec = new byte[243];
    System.arraycopy(record("........." + SOLVED.substring(9), SOLVED), 0, rec, 0, 162);
    rec[162 + 5] = 1;
    Board t = new Board();
    t.loadBoard(rec);
    assertTrue(t.isHighlighted(5, 0));
    assertFalse(t.isHighlighted(4, 0));
  }

  @Test
  public void entriesAreCheckedAgainstTheSolutionAndGivensStay() {
    Board b = rowZeroBlank();
    enter(b, 0, 0, sol(0, 0) % 9 + 1);
    assertTrue(b.isWrong(0, 0));
    assertFalse(b.isCorrect(0, 0));
    b.setCellValue(0, 0, 0);
    b.clearState(0, 0);
    enter(b, 0, 0, sol(0, 0));
    assertFalse(b.isWrong(0, 0));
    assertTrue(b.isCorrect(0, 0));
    assertFalse(b.isEditable(0, 1));
    assertFalse(b.canPlace(0, 1, sol(0, 1)));
    assertTrue(b.canPlace(1, 0, sol(1, 0)));
    b.reset();
    assertEquals(0, b.getCellValue(0, 0));
    assertEquals(sol(0, 1), b.getCellValue(0, 1));
  }

  @Test
  public void completionNeedsEveryCellEqualToTheSolution() {
    Board b = rowZeroBlank();
    for (int x = 0; x < 9; x++) {
      enter(b, x, 0, sol(x, 0));
    }
    enter(b, 8, 0, sol(7, 0));
    assertFalse(b.isComplete());
    enter(b, 8, 0, sol(8, 0));
    assertTrue(b.isComplete());
  }

  @Test
  public void countsCountAndHintsListCandidates() {
    Board b = rowZeroBlank();
    b.setCellValue(0, 0, 1);
    b.commit();
    assertEquals(8, b.activeCount);
    assertEquals(8, b.countInRow(4, 0));
    assertEquals(1, b.countInColumn(4, 0));
    assertEquals(3, b.countInBox(4, 0));
    assertEquals(9, b.countDigit(1));
    assertArrayEquals(new short[] {2, 3}, with("1@0,0 4@1,1 5@2,2 6@3,0 7@4,0 8@5,0 9@1,5").getHints(1, 0));
  }

  @Test
  public void hintFindersReturnTheCellTheirTechniqueSettles() {
    Board full = new Board();
    full.load(record(SOLVED, SOLVED));
    full.setCellValue(4, 4, 0);
    assertEquals(4 * 9 + 4, full.findSingleCandidate());
    Board row = with("1@0,1 1@3,2 1@6,4 1@7,5");
    assertEquals(-1, row.findSingleCandidate());
    assertEquals(8 * 9, row.findRowHint());
    assertEquals(8, with("1@1,0 1@2,3 1@4,6 1@5,7").findColumnHint());
    assertEquals(10, with("1@4,0 1@7,2 1@0,4 1@2,7").findBoxHint());
    Board pair = with("1@0,0 2@1,0 3@2,0 4@3,0 5@4,0 6@5,0 9@6,3 9@7,4");
    assertEquals(-1, pair.findSingleCandidate());
    assertEquals(8 * 9, pair.findPairHint());
    assertEquals(4 * 9 + 4, full.findAnyEmptyCell());
  }

  @Test
  public void hintFindersFindNothingWhereNoTechniqueApplies() {
    Board empty = new Board();
    assertEquals(-1, empty.findSingleCandidate());
    assertEquals(-1, empty.findRowHint());
    assertEquals(-1, empty.findColumnHint());
    assertEquals(-1, empty.findBoxHint());
    assertEquals(-1, empty.findPairHint());
    Board full = new Board();
    full.load(record(SOLVED, SOLVED));
    assertEquals(-1, full.findAnyEmptyCell());
  }

  @Test
  public void solverReportsOneSolutionAndFillsIt() {
    Board b = new Board();
    for (int i = 9; i < 81; i++) {
      enter(b, i % 9, i / 9, sol(i % 9, i / 9));
    }
    solve(b);
    assertEquals(1, b.choice);
    assertEquals(9, b.savedCount);
    assertTrue(b.isComplete());
    assertEquals(sol(2, 0), b.getCellValue(2, 0));
  }

  @Test
  public void solverReportsSeveralOrNoSolutions() {
    Board several = with("1@0,0 2@4,4");
    solve(several);
    assertEquals(2, several.choice);
    Board none = with("5@0,0 5@8,0");
    assertTrue(none.pollReady());
    assertEquals(0, none.choice);
    assertEquals(0, none.getCellValue(1, 0));
  }
}
