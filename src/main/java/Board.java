/**
 * The 9x9 puzzle that every board mode plays. Cells are (x, y): x is the column and the first
 * array index, y the row. A digit is 1..9, 0 means empty. Cell indexes returned by the find*
 * members are x * 9 + y, -1 for none.
 *
 * Records (packs /10, /11, /12 and the five custom-puzzle slots), cell i = y * 9 + x, i.e. row
 * by row from the top left, one byte per cell:
 *   162 bytes (load):     0..80 puzzle digits (0 = blank, else a given), 81..161 solution digits
 *                         (1..9 for every cell, givens included).
 *   243 bytes (loadBoard): the 162 bytes above, then 162..242 target flags (1 = target cell of
 *                         the timed modes, else 0). Longer rows are read up to byte 242.
 *
 * Saved cell planes (one byte each in the save record):
 *   values      current digit;
 *   entryStates state: 0 none, 1 player entry, 2 wrong entry, 3 revealed;
 *   solution    solution digit (0 = unknown, as on a board the player entered);
 *   cellFlags   flags: 1 given, 2 highlighted / target, 4 in the flash of a completed group;
 *   candidates  the four pencil-note slots, 0 = empty.
 */
public final class Board {
  private static final int ENTERED = 1, WRONG = 2, REVEALED = 3;
  /**
   * Bits of cellFlags; they combine, so they are set with |= and cleared with &= ~.
   */
  private static final int GIVEN = 1, TARGET = 2, FLASH = 4;
  /** Solver steps taken per pollReady call. */
  private static final int STEPS = 3000;

  /** Versus balance, player placements minus opponent placements; above 0 the player leads. */
  static int duelBalance;
  /** Half-range of the versus bar: the empty cells of the last loaded puzzle. */
  static int goalCount = 1;

  /**
   * Every plane is indexed [x][y], column first, while records run row by row; load and store
   * convert between the two.
   */
  int[][] values = new int[9][9];
  short[][] entryStates = new short[9][9];
  int[][] solution = new int[9][9];
  int[][] cellFlags = new int[9][9];
  short[][][] candidates = new short[9][9][4];
  /** Givens on the board. */
  int givenCount;
  /** Empty cells, wrong entries and filled cells, refreshed by the hooks. */
  int emptyCount;
  int wrongCount;
  int filledCount;
  /** Versus placements so far. */
  int placementCount;
  /** Set by flashCompletedGroups when the placement completed its row, column or box. */
  boolean groupCompleted;
  /** Cell revealed by revealCell(). */
  int revealedX;
  int revealedY;
  /** Solver: depth reached, outcome (0 no solution, 1 one, 2 several), cells it filled in. */
  int solverDepth;
  int solutionCount;
  int filledBySolver;
  /**
   * Solver state kept between pollReady calls: work is the grid being filled, open the empty cell
   * indexes in search order, first a copy of the first solution found. work is null while no
   * search is running.
   */
  private int[] work;
  private int[] open;
  private int[] first;

  /** Callers bracket a player entry with it; nothing in Board depends on it. */
  static void setBusy(boolean busy) {
  }

  static boolean inCursorCol(int x, int cursorX) {
    return x == cursorX;
  }

  static boolean inCursorRow(int y, int cursorY) {
    return y == cursorY;
  }

  /**
   * Same box when both coordinates fall in the same third: (4, 0) and (5, 2) match, since 4 / 3 =
   * 5 / 3 = 1 and 0 / 3 = 2 / 3 = 0.
   */
  static boolean inCursorBox(int x, int y, int cursorX, int cursorY) {
    return x / 3 == cursorX / 3 && y / 3 == cursorY / 3;
  }

  /**
   * Copies rec into the planes, turning row-major record order into [x][y]; each nonzero puzzle
   * digit becomes a given and adds to givenCount.
   */
  void load(byte[] rec) {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        values[x][y] = rec[y * 9 + x];
        solution[x][y] = rec[81 + y * 9 + x];
        if (values[x][y] != 0) {
          cellFlags[x][y] = GIVEN;
          givenCount++;
        }
      }
    }
    // A new puzzle restarts the versus balance, and goalCount becomes the fresh empty count, with
    // 1 as a floor so a full board still gives a nonzero range.
    duelBalance = 0;
    count();
    goalCount = emptyCount > 0 ? emptyCount : 1;
  }

  /** The inverse of load: the puzzle (cells not filled in by the solver) and its solution. */
  void store(byte[] rec) {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        // Revealed cells, including those the solver filled, are written as blanks, so loading the
        // record again gives back the puzzle without them.
        rec[y * 9 + x] = (byte) (entryStates[x][y] == REVEALED ? 0 : values[x][y]);
        rec[81 + y * 9 + x] = (byte) solution[x][y];
      }
    }
  }

  void loadBoard(byte[] rec) {
    load(rec);
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        // Target flags use the same row-by-row index, offset by 162.
        if (rec[162 + y * 9 + x] != 0) {
          cellFlags[x][y] |= TARGET;
        }
      }
    }
  }

  /** Restart: every non-given cell back to empty, highlights and flash off. */
  void reset() {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        resetCellAt(x, y);
      }
    }
    count();
  }

  void resetCellAt(int x, int y) {
    // Masking with GIVEN keeps only the given bit, dropping target and flash marks on every cell;
    // givens keep their digit and state.
    cellFlags[x][y] &= GIVEN;
    if (!isGiven(x, y)) {
      values[x][y] = 0;
      entryStates[x][y] = 0;
      clearNotes(x, y);
    }
  }

  /** Called with 12 on campaign boards; nothing the callers read depends on it. */
  void setMode(int mode) {
  }

  int getCellValue(int x, int y) {
    return values[x][y];
  }

  void setCellValue(int x, int y, int v) {
    values[x][y] = v;
  }

  boolean isGiven(int x, int y) {
    return (cellFlags[x][y] & GIVEN) != 0;
  }

  int getSolution(int x, int y) {
    return solution[x][y];
  }

  boolean isCorrect(int x, int y) {
    return values[x][y] == solution[x][y];
  }

  /** Versus and timed guess: right only on an empty non-given cell holding its solution. */
  boolean canPlace(int x, int y, int d) {
    // Example: a non-given empty cell whose solution is 5 accepts 5 only; once it is filled, every
    // digit is refused.
    return !isGiven(x, y) && values[x][y] == 0 && d == solution[x][y];
  }

  void markEntered(int x, int y) {
    entryStates[x][y] = ENTERED;
  }

  void clearState(int x, int y) {
    entryStates[x][y] = 0;
  }

  void markRevealed(int x, int y) {
    entryStates[x][y] = REVEALED;
  }

  /** Marks the entry wrong: unlike the solution, or, with no solution known, clashing. */
  void validateCell(int x, int y) {
    int v = values[x][y];
    // With a known solution the entry is compared with it. Without one, mask gives the digits
    // missing from the cell's row, column and box, itself excluded, so a 4 present elsewhere in
    // its row clears bit 4 and the entry is marked wrong. This only ever sets WRONG; a right entry
    // keeps the state it had.
    if (v != 0 && (solution[x][y] != 0 ? v != solution[x][y] : (mask(x, y) >> v & 1) == 0)) {
      entryStates[x][y] = WRONG;
    }
  }

  boolean isWrong(int x, int y) {
    return entryStates[x][y] == WRONG;
  }

  boolean isRevealed(int x, int y) {
    return entryStates[x][y] == REVEALED;
  }

  boolean isEditable(int x, int y) {
    return !isGiven(x, y);
  }

  boolean isEmpty(int x, int y) {
    return values[x][y] == 0;
  }

  boolean isFilled(int x, int y) {
    return values[x][y] != 0;
  }

  boolean isFlashing(int x, int y) {
    return (cellFlags[x][y] & FLASH) != 0;
  }

  boolean isTarget(int x, int y) {
    return (cellFlags[x][y] & TARGET) != 0;
  }

  void markTarget(int x, int y) {
    cellFlags[x][y] |= TARGET;
  }

  /** Timed guess accepted: the cell stops being a target and counts as entered. */
  void acceptTarget(int x, int y) {
    cellFlags[x][y] &= ~TARGET;
    entryStates[x][y] = ENTERED;
  }

  void clearTarget(int x, int y) {
    cellFlags[x][y] &= ~TARGET;
  }

  short getNote(int x, int y, int i) {
    return candidates[x][y][i];
  }

  void setNote(int x, int y, int i, int d) {
    candidates[x][y][i] = (short) d;
  }

  void clearNotes(int x, int y) {
    for (int i = 0; i < 4; i++) {
      candidates[x][y][i] = 0;
    }
  }

  void onValueCleared() {
    count();
  }

  /** After a versus placement: the side whose turn GameCanvas keeps scores it. */
  void onValuePlaced() {
    placementCount++;
    duelBalance += GameCanvas.isPlayerTurn() ? 1 : -1;
    count();
  }

  void commit() {
    count();
  }

  void stepBoard() {
    count();
  }

  /** Ends the flash of a completed group. */
  void clearFlash() {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        cellFlags[x][y] &= ~FLASH;
      }
    }
    groupCompleted = false;
  }

  /** After a placement at (x, y): flashes its row, column and box where they are complete. */
  void flashCompletedGroups(int x, int y) {
    // Flashes from an earlier placement and groupCompleted are cleared first, so only the groups
    // of (x, y) can flash.
    clearFlash();
    for (int g = 0; g < 3; g++) {
      boolean done = true;
      // Pass 0 checks that every cell of the group is filled and not wrong; pass 1 flags the cells
      // only if that held, so a partial group is never marked.
      for (int pass = 0; pass < 2; pass++) {
        for (int k = 0; k < 9; k++) {
          // g 0 walks the row of y, g 1 the column of x, g 2 the box: for (4, 7) with k = 5 the
          // box cell is (3 + 1, 6 + 2) = (4, 8).
          int cx = g == 0 ? k : g == 1 ? x : x / 3 * 3 + k / 3;
          int cy = g == 0 ? y : g == 1 ? k : y / 3 * 3 + k % 3;
          if (pass == 0) {
            done &= values[cx][cy] != 0 && !isWrong(cx, cy);
          } else if (done) {
            cellFlags[cx][cy] |= FLASH;
          }
        }
      }
      groupCompleted |= done;
    }
    count();
  }

  boolean isComplete() {
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        // A wrong digit anywhere, or an empty cell with a known solution, makes this false.
        if (values[x][y] != solution[x][y]) {
          return false;
        }
      }
    }
    return true;
  }

  boolean isCleared() {
    return isComplete();
  }

  /** Paid reveal: the first non-given cell unlike its solution gets it; focus moves there. */
  void revealCell() {
    // Scans column by column from the left, top to bottom; cells with no known solution (0) are
    // skipped. When nothing qualifies, revealedX and revealedY keep their previous values.
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        if (!isGiven(x, y) && solution[x][y] != 0 && values[x][y] != solution[x][y]) {
          values[x][y] = solution[x][y];
          entryStates[x][y] = REVEALED;
          revealedX = x;
          revealedY = y;
          return;
        }
      }
    }
  }

  int countDigit(int d) {
    int n = 0;
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        if (values[x][y] == d) {
          n++;
        }
      }
    }
    return n;
  }

  /** Empty cells in the row, column or box of (x, y). */
  int countInRow(int x, int y) {
    return empties(0, x, y);
  }

  int countInColumn(int x, int y) {
    return empties(1, x, y);
  }

  int countInBox(int x, int y) {
    return empties(2, x, y);
  }

  /**
   * g picks the unit as in cell(): 0 the row of y, 1 the column of x, 2 the box holding (x, y).
   */
  private int empties(int g, int x, int y) {
    int n = 0;
    for (int k = 0; k < 9; k++) {
      if (values[g == 0 ? k : g == 1 ? x : x / 3 * 3 + k / 3][g == 0 ? y : g == 1 ? k
          : y / 3 * 3 + k % 3] == 0) {
        n++;
      }
    }
    return n;
  }

  /** Candidate digits of (x, y): those its row, column and box lack. */
  short[] getHints(int x, int y) {
    int m = mask(x, y);
    // The cell's own digit is ignored, so a filled cell still gets the digits that would fit it; a
    // cell where nothing fits gets an empty array, and digits come out in ascending order.
    short[] hints = new short[digits(m)];
    for (int d = 1, i = 0; d <= 9; d++) {
      if ((m >> d & 1) != 0) {
        hints[i++] = (short) d;
      }
    }
    return hints;
  }

  /** Naked single: an empty cell with one candidate. */
  int findSingleCandidate() {
    for (int c = 0; c < 81; c++) {
      if (values[c / 9][c % 9] == 0 && digits(mask(c / 9, c % 9)) == 1) {
        return c;
      }
    }
    return -1;
  }

  /** Hidden single: a digit that fits only one empty cell of a row. */
  int findRowHint() {
    return hiddenSingle(0);
  }

  int findColumnHint() {
    return hiddenSingle(1);
  }

  int findBoxHint() {
    return hiddenSingle(2);
  }

  /**
   * For each unit u and digit d, counts the empty cells of the unit where d fits, and exactly one
   * gives that cell. For example, a row 0 whose only place for 1 is column 8 returns 8 * 9 + 0 =
   * 72. A digit already in the unit fits none of its other cells and is passed over.
   */
  private int hiddenSingle(int g) {
    for (int u = 0; u < 9; u++) {
      for (int d = 1; d <= 9; d++) {
        int found = -1, n = 0;
        for (int k = 0; k < 9; k++) {
          int c = cell(g, u, k);
          if (values[c / 9][c % 9] == 0 && (mask(c / 9, c % 9) >> d & 1) != 0) {
            found = c;
            n++;
          }
        }
        if (n == 1) {
          return found;
        }
      }
    }
    return -1;
  }

  /** Naked pair: two cells of a unit with the same two candidates leave another one digit. */
  int findPairHint() {
    for (int g = 0; g < 3; g++) {
      for (int u = 0; u < 9; u++) {
        for (int i = 0; i < 9; i++) {
          int a = cell(g, u, i);
          // A filled cell gets pair 0, which fails the two-digit test, so the inner loop does not
          // run.
          int pair = values[a / 9][a % 9] == 0 ? mask(a / 9, a % 9) : 0;
          for (int j = i + 1; j < 9 && digits(pair) == 2; j++) {
            int b = cell(g, u, j);
            if (values[b / 9][b % 9] != 0 || mask(b / 9, b % 9) != pair) {
              continue;
            }
            for (int k = 0; k < 9; k++) {
              int c = cell(g, u, k);
              int m = mask(c / 9, c % 9);
              // The third cell must have more than one candidate and exactly one outside the pair:
              // with the pair {7, 8}, a cell holding {7, 8, 9} is left with 9.
              if (c != a && c != b && values[c / 9][c % 9] == 0 && digits(m) > 1
                  && digits(m & ~pair) == 1) {
                return c;
              }
            }
          }
        }
      }
    }
    return -1;
  }

  int findAnyEmptyCell() {
    for (int c = 0; c < 81; c++) {
      if (values[c / 9][c % 9] == 0) {
        return c;
      }
    }
    return -1;
  }

  /** Cell index of the k-th cell of row (g 0), column (g 1) or box (g 2) number u. */
  private static int cell(int g, int u, int k) {
    // Row u gives (k, u) at step k, and column u gives (u, k). Box u covers columns from u % 3 * 3
    // and rows from u / 3 * 3, walked down each column: box 5 with k 4 is (7, 4), index 67.
    return g == 0 ? k * 9 + u : g == 1 ? u * 9 + k : (u % 3 * 3 + k / 3) * 9 + u / 3 * 3 + k % 3;
  }

  /** Bits 1..9 set for the digits that (x, y)'s row, column and box, itself left out, lack. */
  private int mask(int x, int y) {
    int used = 0;
    for (int g = 0; g < 3; g++) {
      for (int k = 0; k < 9; k++) {
        // The box number x / 3 + y / 3 * 3 matches cell()'s box layout, so g 2 walks the box
        // holding (x, y).
        int c = cell(g, g == 0 ? y : g == 1 ? x : x / 3 + y / 3 * 3, k);
        if (c != x * 9 + y) {
          // An empty neighbour sets bit 0, which the final & 0x3fe drops.
          used |= 1 << values[c / 9][c % 9];
        }
      }
    }
    return ~used & 0x3fe;
  }

  /**
   * Solver step: backtracks over the empty cells, fewest digits first, STEPS at a time, counting
   * solutions up to two.
   * When done, solutionCount holds 0, 1 or 2, and the first solution fills the solution plane and
   * the empty cells (as revealed; filledBySolver counts them): a single one always, one of several
   * only in the solver mode (screen state 1), as the own-puzzle check then keeps the player's grid.
   */
  boolean pollReady() {
    // The first call of a search snapshots the grid into work and collects the empty cells. A
    // digit that clashes with its row, column or box sets depth -1, which ends the search at once
    // with no solution found.
    if (work == null) {
      work = new int[81];
      open = new int[81];
      int n = 0;
      boolean clash = false;
      for (int c = 0; c < 81; c++) {
        work[c] = values[c / 9][c % 9];
        if (work[c] == 0) {
          open[n++] = c;
        } else if ((mask(c / 9, c % 9) >> work[c] & 1) == 0) {
          clash = true;
        }
      }
      open = clash ? new int[0] : trim(open, n);
      solverDepth = clash ? -1 : 0;
    }
    for (int s = 0; s < STEPS && solverDepth >= 0 && solutionCount < 2; s++) {
      // Every open cell holds a digit, so this is a solution. The first one is copied, since work
      // keeps changing, and the search backs up one depth to look for a second.
      if (solverDepth == open.length) {
        if (++solutionCount == 1) {
          first = trim(work, 81);
        }
        solverDepth--;
        continue;
      }
      // A depth reached by backtracking still holds its cell's digit, which skips the reordering
      // below and marks where the digit trial resumes.
      int c = open[solverDepth];
      // A depth entered afresh takes the open cell where the fewest digits fit: dead ends first.
      for (int i = solverDepth + 1, fewest = options(c); work[c] == 0 && i < open.length; i++) {
        int n = options(open[i]);
        if (n < fewest) {
          fewest = n;
          open[solverDepth] = open[i];
          open[i] = c;
          c = open[solverDepth];
        }
      }
      // Resumes from the digit above the cell's current one (1 for a fresh cell). The cell is
      // zeroed first so fits() does not count its old digit against the new one. With no digit
      // left the search backs up, leaving the cell 0 so a later visit starts fresh.
      int d = work[c] + 1;
      work[c] = 0;
      while (d <= 9 && !fits(c, d)) {
        d++;
      }
      if (d <= 9) {
        work[c] = d;
        solverDepth++;
      } else {
        solverDepth--;
      }
    }
    // Still searching: the caller polls again, and each call spends at most STEPS steps.
    if (solverDepth >= 0 && solutionCount < 2) {
      return false;
    }
    // Copied only for a single solution, or for two in gameMode 1. Otherwise, including when there
    // is no solution, the grid and the solution plane stay as they were.
    for (int c = 0; (solutionCount == 1 || solutionCount == 2 && GameCanvas.gameMode == 1) && c < 81;
        c++) {
      solution[c / 9][c % 9] = first[c];
      if (values[c / 9][c % 9] == 0) {
        values[c / 9][c % 9] = first[c];
        entryStates[c / 9][c % 9] = REVEALED;
        filledBySolver++;
      }
    }
    // Dropping work lets the next pollReady start a new search from the current grid.
    work = null;
    count();
    return true;
  }

  private boolean fits(int c, int d) {
    int x = c / 9, y = c % 9;
    for (int g = 0; g < 3; g++) {
      for (int k = 0; k < 9; k++) {
        // Unlike mask, fits reads work and includes cell c itself, which is why the caller zeroes
        // it first.
        if (work[cell(g, g == 0 ? y : g == 1 ? x : x / 3 + y / 3 * 3, k)] == d) {
          return false;
        }
      }
    }
    return true;
  }

  /** How many of the digits 1-9 the mask holds; CLDC 1.1 has no Integer.bitCount. */
  private static int digits(int m) {
    int n = 0;
    for (int d = 1; d <= 9; d++) {
      n += m >> d & 1;
    }
    return n;
  }

  private int options(int c) {
    int n = 0;
    for (int d = 1; d <= 9; d++) {
      n += fits(c, d) ? 1 : 0;
    }
    return n;
  }

  private static int[] trim(int[] a, int n) {
    int[] t = new int[n];
    System.arraycopy(a, 0, t, 0, n);
    return t;
  }

  /** Refreshes emptyCount, wrongCount and filledCount. */
  private void count() {
    // filledCount is derived rather than counted, so it always equals 81 - emptyCount.
    emptyCount = wrongCount = 0;
    for (int x = 0; x < 9; x++) {
      for (int y = 0; y < 9; y++) {
        emptyCount += values[x][y] == 0 ? 1 : 0;
        wrongCount += values[x][y] != 0 && isWrong(x, y) ? 1 : 0;
      }
    }
    filledCount = 81 - emptyCount;
  }
}
