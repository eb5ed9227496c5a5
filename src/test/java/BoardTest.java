/*
 * Exercises Board's counts and hint finders on small hand-made boards. record builds load's
 * 162-byte format from two strings, and with places digits on an empty board with no givens or
 * solution; that is enough because the finders read only values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {
  /** A solved grid, row by row. */
  static final String SOLVED = solved();

  static String solved() {
    StringBuilder s = new StringBuilder();
    for (int y = 0; y < 9; y++) {
      for (int x = 0; x < 9; x++) {
        // Shifting each row by 3, and each band of three rows by one more, gives a valid grid: row
        // 0 is 1..9, row 1 starts at 4, row 3 starts at 2.
        s.append((x + 3 * y + y / 3) % 9 + 1);
      }
    }
    return s.toString();
  }

  /** 162-byte record from two 81-char strings, row by row; '.' or '0' is blank. */
  static byte[] record(String puzzle, String solution) {
    byte[] rec = new byte[162];
    for (int i = 0; i < 81; i++) {
      // '.' is below '0', so max turns it into 0 as well.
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
      // Characters 0, 2 and 4 of "d@x,y" are the digit, x and y.
      b.setCellValue(c.charAt(2) - '0', c.charAt(4) - '0', c.charAt(0) - '0');
    }
    return b;
  }

  @Test
  public void countsCountRowsColumnsBoxesAndDigits() {
    Board b = rowZeroBlank();
    b.setCellValue(0, 0, 1);
    b.commit();
    assertEquals(8, b.emptyCount);
    assertEquals(8, b.countInRow(4, 0));
    assertEquals(1, b.countInColumn(4, 0));
    assertEquals(3, b.countInBox(4, 0));
    assertEquals(9, b.countDigit(1));
  }

  @Test
  public void hintFindersReturnTheCellTheirTechniqueSettles() {
    Board full = new Board();
    full.load(record(SOLVED, SOLVED));
    full.setCellValue(4, 4, 0);
    assertEquals(4 * 9 + 4, full.findSingleCandidate());
    Board row = with("1@0,1 1@3,2 1@6,4 1@7,5");
    assertEquals(-1, row.findSingleCandidate());
    // Boxes 0 and 1 and columns 6 and 7 rule out 1 for every row-0 cell except (8, 0), index 72.
    assertEquals(8 * 9, row.findRowHint());
    assertEquals(8, with("1@1,0 1@2,3 1@4,6 1@5,7").findColumnHint());
    assertEquals(10, with("1@4,0 1@7,2 1@0,4 1@2,7").findBoxHint());
    Board pair = with("1@0,0 2@1,0 3@2,0 4@3,0 5@4,0 6@5,0 9@6,3 9@7,4");
    assertEquals(-1, pair.findSingleCandidate());
    // (6, 0) and (7, 0) can hold only 7 or 8, which leaves (8, 0) with 9.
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
}
