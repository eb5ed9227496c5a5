import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  public static Graphics graphics = null;
  private static Graphics offscreenGraphics = null;
  static int COL;
  static int frameCounter;
  /**
   * Same value as the cut-off tested in drawCells for action 2: a width of 10 gives 11.
   */
  static final int FADE_LAST_TICK = (Sprite.screenWidth - 1) * 1 + 2;
  static final int FADE_TICKS = 1 * Sprite.screenWidth;
  static final int FADE_LEVELS = Sprite.screenWidth;
  static int hintTimer;
  static int menuIndex;
  private static short keyRepeat;
  static int scrollY;
  static int[] layoutTable;
  public static int viewX;
  public static int viewY;
  public static int viewSize;
  static boolean keyLocked;
  static boolean overlayPending;
  static boolean vibrationOn;
  static Sprite titleSprite;
  static Sprite statsSprite;
  static Sprite popupSprite;
  static Sprite dialogSprite;
  static Sprite overlaySprite;
  static Sprite arrowLayer;
  static Animation pointerAnim;
  static Animation menu;
  static boolean musicOn;
  static boolean soundOn;
  static boolean blinkVisible;
  static boolean gameLoaded;
  static boolean hintUsed;
  static boolean notesMode;
  static boolean helpRequested;
  static boolean errorPromptHidden;
  static Sprite backgroundSprite;
  static Sprite frameSprite;
  static Sprite digitSprite;
  static Sprite decoy;
  static Sprite hudSprite;
  static Sprite sideSprite;
  static Sprite leftButtonSprite;
  static Sprite rightButtonSprite;
  static Animation cardAnim;
  static Animation clearButton;
  static Animation checkButton;
  static Animation downAnim;
  static Animation cursorAnim;
  static Animation cellButton;
  static Animation difficultyMenu;
  static Animation screenSprite;
  static int difficulty;
  static String defaultText;
  static int bannerTimer;
  static int leftButtonFrame;
  static int customLevel;
  static int cursorCol;
  static int cursorRow;
  static int pendingNumber;
  static int curCell;
  static int filledCell;
  static int pendingCell;
  static int cursorCell;
  static int countA;
  public static Board board;
  static boolean customGame;
  static int screenState;
  static int actionCode;
  static String displayText;
  static int pendingNumberH;
  static int toolbarState;
  static long idleTime;
  static int effectType;
  static int score;
  static int correctGuesses;
  static boolean promptShown;
  static int dialogType;
  static int textX;
  static int textY;
  static boolean isHintAllowed;
  static int pointerY;
  static boolean creatureRenderer;
  static int currentPage;
  static int pageCount;
  static boolean guessCorrect;
  static int hintMode;
  static int hintRow;
  static int hintCol;
  static final int[][] HINT_TYPES;
  static int missStreak;
  static int introTick;
  static int selectedItem;
  static boolean menuOpen;
  static int rowMarkCount;
  static int colMarkCount;
  static int boxMarkCount;
  static int[] rowMarks;
  static int[] colMarks;
  static int[] boxMarks;
  static int errorCell;
  static int buttonState;
  static int lastFiredIndex;
  static int menuX;
  static int menuY;
  static int menuWidth;
  static int menuHeight;
  static int listTop;
  static int listCount;
  static int itemHeight;
  static int scrollPos;
  static int scrollMax;
  static int popupX;
  static int popupY;
  static int popupTimer;
  static int arrowX;
  static int arrowY;
  static int blinkTimer;
  static int labelTimer;
  static int cursorTimer;
  static int markTimer;
  public static Sprite fontLarge;
  public static Sprite fontImage;
  static Sprite counterFont;

  
  /**
   * Draws digit frame-1 from sheet scaleIdx, so digit 1 uses frame 0. Values outside 1..9,
   * including 0 for an empty cell, draw nothing.
   */
  private static void drawSprite(Graphics g, Sprite spr, int scaleIdx, int frame, int x, int y)
    throws Exception
  {
    if (frame <= 0)
      return;
    if (frame > 9)
      return;
    spr.setFrame(scaleIdx);
    spr.draw(g, frame - 1, x, y, 0);
  }

  
  /** Selection-cursor rendering for the 9x9 puzzle grid.                    */
  private static void drawSelection()
    throws Exception
  {
    if (COL != 8)
      return;
    if (isSpecialMode())
      return;

    switch (screenState)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:

      if (actionCode == 18)
      {
        int px = colX(cursorCol);
        int py = rowY(cursorRow);
        cellButton.draw(px, py, 0, true);
      }
      else if (actionCode == 14)
      {
        cellButton.draw(colX(cursorCol), rowY(cursorRow), 0, true);
      }
      else if (actionCode == 4)
      {
        if (screenState == 6)
        {
          decoy.draw(graphics, 0,
              colX(cursorCol), rowY(cursorRow), 0);
        }
        else if (screenState == 4 || isAltCursor())
        {
          drawActionCursor();
        }
        else
        {
          if (screenState == 0)
          {
            decoy.draw(graphics, 11,
                colX(cursorCol), rowY(cursorRow), 0);
          }
          cellButton.draw(colX(cursorCol), rowY(cursorRow), 0, true);
        }
      }
      else if (actionCode == 3)
      {
        cellButton.draw(colX(cursorCol), rowY(cursorRow), 0, true);
      }
      else if (actionCode == 0)
      {
        // In action 0 the cursor shows only on the current cell, except in screen state 4.
        if (curCell != cursorCell && screenState != 4)
          break;
        cursorAnim.draw(colX(cursorCol), rowY(cursorRow), 0, true);
      }
      else if (actionCode == 2)
      {
        // no draw here
      }
      else if (actionCode == 1)
      {
        decoy.draw(graphics, 2, colX(cursorCol), rowY(cursorRow), 0);
      }
      else if (actionCode == 5)
      {
        cellButton.draw(colX(cursorCol), rowY(cursorRow), 0, true);
      }
      else if (actionCode == 10)
      {
        // With hints allowed the label is skipped, unless screen state 4 is in hint mode 1.
        if (isHintAllowed
            && !(screenState == 4 && !isPortrait()))
          break;
        drawLevelLabel(colX(cursorCol), rowY(cursorRow));
      }
      else if (actionCode == 31)
      {
        drawActionCursor();
      }

      break;

    default:
      break;
    }
  }

  
  /** Draw the label art at the given cell position.                          */
  private static void drawLevelLabel(int x, int y)
  {
    if (isSpecialMode())
      return;
    if (screenState == 4)
    {
      if (isPortrait())
        digitSprite.draw(graphics, 13, x, y, 0);
      else
        digitSprite.draw(graphics, 14, x, y, 0);
    }
    else
    {
      decoy.draw(graphics, 0, x, y, 0);
    }
  }

  
  /** Draw the board cells, effects and, for action 16, the result panel.     */
  private static void drawBoard(Board b)
    throws Exception
  {
    if (isSpecialMode())
      return;

    drawCells(b);
    drawEffect();

    if (actionCode == 16)
    {
      drawResultPanel();
    }
  }

  
  /** Individual cell rendering by screen mode and action state.              */
  private static void drawCells(Board b)
    throws Exception
  {
    switch (screenState)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      if (actionCode == 4)
        return;
      if (actionCode == 3)
        return;

      if (actionCode == 0)
      {
        // Cross-fade: the pending digit uses level FADE_LEVELS-1-pendingNumberH while the filled
        // value uses pendingNumberH, so one grows as the other shrinks.
        if (curCell == pendingCell)
        {
          drawSpriteCell(graphics, pendingNumber,
              FADE_LEVELS - pendingNumberH - 1,
              colX(cursorCol), rowY(cursorRow), 0);
        }
        if (curCell == filledCell && board.getCellValue(cursorCol, cursorRow) > 0)
        {
          drawSpriteCell(graphics, board.getCellValue(cursorCol, cursorRow),
              pendingNumberH,
              colX(cursorCol), rowY(cursorRow),
              cellStyle(b, cursorCol, cursorRow));
        }
      }
      else if (actionCode == 2)
      {
        // countA is the animation tick, capped at the last fade level. Past FADE_LAST_TICK it
        // drops back to 0. Filled cells are drawn only while the level is below 2.
        int open = countA / 1;
        if (open > Sprite.screenWidth - 1)
          open = Sprite.screenWidth - 1;
        if (countA > 1 * (Sprite.screenWidth - 1) + 2)
          open = 0;
        if (open >= 2)
          return;

        for (int ci = 0; ci < 9; ci++)
        {
          for (int ri = 0; ri < 9; ri++)
          {
            if (!b.isFilled(ci, ri))
              continue;

            int v = b.getCellValue(ci, ri);
            int style = cellStyle(b, ci, ri);
            drawSpriteCell(graphics, v, open,
                colX(ci), rowY(ri), style);
          }
        }
      }
      else if (actionCode == 1)
      {
        // no draw
      }
      else if (actionCode == 7)
      {
        difficultyMenu.draw(104, 104, 0, false);
      }
      else if (actionCode == 6)
      {
        if (screenState == 4)
        {
        }
        // The animation is clipped to the board area, then the full 208x208 clip is restored so
        // later draws are not cut off.
        graphics.setClip(28, 37, 152, 150);
        difficultyMenu.draw(
            colX(board.focusX), rowY(board.focusY), 0, false);
        graphics.setClip(0, 0, 208, 208);

        // The value appears 10 ticks in. Its level then counts down from screenWidth-1 to 0, one
        // per tick, and stays at 0.
        int level = countA - 10;
        if (level < 0)
          break;
        int scale = Sprite.screenWidth - level - 1;
        if (scale < 0)
          scale = 0;
        int v = b.getCellValue(board.focusX, board.focusY);
        drawSpriteCell(graphics, v, scale,
            colX(board.focusX), rowY(board.focusY), cellStyle(b, board.focusX, board.focusY));
      }
      else if (actionCode == 10)
      {
        // no draw
      }
      else if (actionCode == 30)
      {
        // Nothing is drawn on tick 0. Tick n uses level n-1, capped at the last level.
        if (countA < 1)
          break;
        int tile = countA - 1;
        if (tile > Sprite.screenWidth - 1)
          tile = Sprite.screenWidth - 1;
        drawSpriteCell(graphics, pendingNumber, tile,
            colX(cursorCol), rowY(cursorRow), 2);
      }
      else if (actionCode == 15)
      {
        if (countA < 0)
          break;
        int level = Sprite.screenWidth - 1 - countA;
        if (level < 0)
          level = 0;
        // Same level countdown for both results. Only the cell style differs: 0 for a right guess,
        // 2 for a wrong one.
        if (guessCorrect)
        {
          drawSpriteCell(graphics, pendingNumber, level,
              colX(cursorCol), rowY(cursorRow), 0);
        }
        else
        {
          drawSpriteCell(graphics, pendingNumber, level,
              colX(cursorCol), rowY(cursorRow), 2);
        }
      }
      else if (actionCode == 32)
      {
        screenSprite.draw(104, 104, 0, false);
      }
      break;

    default:
      break;

    }
  }

  
  /** Draw the board effect animation selected by effectType.                 */
  private static void drawEffect()
    throws Exception
  {
    if (actionCode == 13)
    {
      // Only types 0..3 draw and set creatureRenderer. Any other type leaves the flag unchanged.
      switch (effectType)
      {
      case 0:
        creatureRenderer = true;
        checkButton.draw(104, 104, 0, false);
        break;

      case 1:
        creatureRenderer = true;
        clearButton.draw(104, 104, 0, false);
        break;

      case 2:
        creatureRenderer = true;
        cardAnim.draw(104, 104, 0, false);
        break;

      case 3:
        creatureRenderer = true;
        downAnim.draw(104, 104, 0, false);
        break;
      }
    }
  }

  
  /** Draw the result panel once its animation is visible.                    */
  private static void drawResultPanel()
    throws Exception
  {
    // The panel animation is drawn first. Text follows only once the animation reports itself
    // visible.
    menu.draw(104, 104, 0, true);
    if (!menu.visible)
      return;

    int fh = fontImage.measure(0);
    int sx = 0;

    drawMenuText(fontLarge, 1, getString(2, 241),
        104, 67, 3);

    // Rows are spaced by the font height. With fh = 10: sepY 87, y2 119, y3 151.
    int sepY = 67 + fh * 2;
    drawMenuText(fontImage, 1, getString(2, 242),
        104, sepY, 3);

    if (dialogType == 0)
    {
      String successMsg = getAchievementText(lastFiredIndex);
      int y2 = sepY + fh * 3 + 2;

      // Frame 7 is the backing. The achievement level, used as the frame index, is drawn over it.
      arrowLayer.draw(graphics, 7, 104, y2 + 5, sx);
      arrowLayer.draw(graphics, 0 + getAchievementLevel(lastFiredIndex),
          104, y2 + 5, sx);
      int y3 = y2 + fh * 3 + 2;

      drawMenuText(fontImage, 1, successMsg, 104, y3 + 8, 3);

      drawMenuText(fontImage, 1,
          getString(1, 87 + lastFiredIndex), 104,
          y3 + fh + 12, 3);
    }
    else if (dialogType == 1)
    {
      int y2 = sepY + fh * 4 + 4;
      String body = getString(2, bannerTimer);
      // The body is wrapped to 120 pixels before drawing.
      short[] lines = fontLarge.wrapText(body, 120);
      fontLarge.setFrame(1);
      fontLarge.drawWrapped(graphics, body, lines,
          104, y2, sx, -1, 3);
    }

    // The prompt panel is drawn for every dialog type.
    drawPromptPanel();
  }

  
  /** Draw group highlights and the error prompt, then the pointer animation. */
  private static void drawOverlays()
    throws Exception
  {
    if (isSpecialMode())
      return;
    // Group highlights and conflict cells are drawn only in screen state 6 when showsConflicts()
    // holds.
    if (screenState == 6 && showsConflicts())
    {
      if (rowMarkCount > 0)
      {
        for (int idx = 0; idx < rowMarkCount; idx++)
          highlightGroup(0, rowMarks[idx]);
      }
      if (colMarkCount > 0)
      {
        for (int idx = 0; idx < colMarkCount; idx++)
          highlightGroup(1, colMarks[idx]);
      }
      if (boxMarkCount > 0)
      {
        for (int idx = 0; idx < boxMarkCount; idx++)
          highlightGroup(2, boxMarks[idx]);
      }
      drawConflictCells();
      // errorCell is row*9+col, with -1 for none. For example 41 is column 5, row 4.
      if (errorCell != -1 && COL != 28)
      {
        int col = errorCell % 9;
        int row = errorCell / 9;
        cellButton.draw(colX(col), rowY(row), 0, true);
        if (!errorPromptHidden)
        {
          // The sheet is switched to frame 1 for this one draw and put back to 0, which the other
          // dialogSprite draws rely on.
          dialogSprite.setFrame(1);
          dialogSprite.draw(graphics, 5, 104, 104, 0);
          dialogSprite.setFrame(0);
          // The width is read from Sprite.textWidth, which this measure call leaves behind, so the
          // call must come first.
          fontImage.measureText(getString(2, 240));
          int textWidth = Sprite.textWidth;
          drawMenuText(fontLarge, 0, getString(2, 240), 199 + textWidth / 2, 206, 40);
        }
      }
    }
    // Runs every frame this method gets past isSpecialMode(), not only in screen state 6.
    updateEvents();
    if (actionCode == 33 && isOverlayShown() && COL == 8)
    {
      pointerAnim.draw(104, pointerY, 0, true);
    }
    // In screen state 0 the pointer is drawn only while its animation is not yet visible.
    if (screenState == 0 && isOverlayShown() && COL == 8 && !pointerAnim.visible)
    {
      pointerAnim.draw(104, pointerY, 0, true);
    }
  }

  
  /**
   * Action 5 advances every frame. Before that, displayText is swapped for defaultText when it
   * still holds string 44 and defaultText is longer than one character.
   */
  private static void updateEvents()
    throws Exception
  {
    if (actionCode == 5)
    {
      if (defaultText.length() > 1 && getString(2, 44).compareTo(displayText) == 0)
      {
        displayText = defaultText;
        textX = 25;
        textY = 142;
      }
      advance(1);
    }
    // Action 50 advances only with an item selected and COL not 28.
    if (actionCode == 50 && COL != 28 && selectedItem != -1)
    {
      advance(1);
    }
  }

  
  private static void drawPromptPanel()
    throws Exception
  {
    promptShown = true;
    int shift = 0;
    if (screenState == 1)
      shift = 5;
    dialogSprite.draw(graphics, 2, 104, 104 + shift, 0);
    // Subtracting -3 adds 3, so the text sits at y 165, or 170 in screen state 1.
    drawMenuText(fontLarge, 0, getString(2, 62), 104, 162 + shift - -3, 3);
  }

  
  private static void drawPageCounter()
    throws Exception
  {
    hudSprite.draw(graphics, 15, 104, 104, 0);
    drawMenuText(counterFont, 0, currentPage + "/" + pageCount, 161, 9, 3);
  }

  
  private static void drawScore()
    throws Exception
  {
    hudSprite.draw(graphics, 15, 104, 104, 0);
    drawMenuText(counterFont, 0, "" + score, 161, 9, 3);
  }

  
  /** Style index used to draw the cell at the given position.                */
  private static int cellStyle(Board b, int col, int row)
  {
    // Priority order: given, wrong (3), hinted (2), selected (1). A given cell stays style 0 even
    // when it is also wrong.
    int style = 0;
    if (b.isGiven(col, row))
      style = 0;
    else if (b.isWrong(col, row))
      style = 3;
    else if (b.isHinted(col, row))
      style = 2;
    else if (b.isSelected(col, row))
      style = 1;
    else if (b.isEditable(col, row))
      style = 0;
    return style;
  }

  
  private static void drawHud()
    throws Exception
  {
    fontImage.measureText(getString(2, 240));
    int textWidth = Sprite.textWidth;
    if (COL != 16)
    {
      if (actionCode != 17 && actionCode != 34)
      {
        if (isOverlayShown())
          hudSprite.draw(graphics, 35, 104, 104, 0);
      }
      else
      {
        overlaySprite.draw(graphics, 1, 104, 104, 0);
      }
    }
    // The toolbar is drawn only outside screen states 3, 4 and 5, with toolbarState non-zero, and
    // for none of the listed actions.
    if (screenState != 4 && screenState != 3 && screenState != 5 && toolbarState != 0 && actionCode != 50
        && actionCode != 17 && actionCode != 8 && actionCode != 11 && actionCode != 5
        && actionCode != 6 && actionCode != 7 && actionCode != 34 && actionCode != 16 && actionCode != 18)
    {
      hudSprite.draw(graphics, 36, 104, 104, 0);
    }
    // Action 5 always gets the bar and skips the help prompt below.
    if (actionCode == 5)
    {
      hudSprite.draw(graphics, 36, 104, 104, 0);
      return;
    }
    if (screenState == 6 && (customGame || isHelpVisible()) && !menuOpen)
    {
      dialogSprite.draw(graphics, 5, 104, 104, 0);
      drawMenuText(fontLarge, 0, getString(2, 240), 192 + textWidth / 2, 206, 40);
      if (selectedItem == 124 && isHelpVisible())
      {
        if (isBlinkOn())
          hudSprite.draw(graphics, 4, 104, 104, 0);
        else
          hudSprite.draw(graphics, 7, 104, 104, 0);
      }
      if (selectedItem == 127 && isHelpVisible())
      {
        if (isBlinkOn())
          hudSprite.draw(graphics, 3, 104, 104, 0);
        else
          hudSprite.draw(graphics, 6, 104, 104, 0);
      }
      if (selectedItem == 136 && customGame)
      {
        if (isBlinkOn())
        {
          hudSprite.draw(graphics, 4, 104, 104, 0);
          return;
        }
        hudSprite.draw(graphics, 7, 104, 104, 0);
      }
    }
  }

  
  /** Bar chart of how often each digit 1..9 is on the board.                 */
  private static void drawDigitStats()
    throws Exception
  {
    if (actionCode == 17)
    {
      statsSprite.draw(graphics, 40, 104, 104, 0);
      drawMenuText(fontImage, 0, getString(2, 31), 104, 116, 3);
      int x = 22;
      for (int digit = 0; digit < 9; digit++)
      {
        int y = 199;
        drawMenuText(fontImage, 0, "" + (digit + 1), x, 199, 36);
        y -= 14;
        int count = board.countDigit(digit + 1);
        // White bars, turning red when a digit appears more than 9 times. At most 9 bars are
        // drawn, 4 px tall and 7 px apart, with columns 16 px apart: digit 9 sits at x 150.
        int color = 16777215;
        if (count > 9)
          color = 16711680;
        int bars = count > 9 ? 9 : count;
        for (int bar = 0; bar < bars; bar++)
        {
          graphics.setColor(color);
          graphics.fillRect(x - 3, y, 10, 4);
          y -= 7;
        }
        x += 16;
      }
    }
  }

  
  private static void drawBackground()
    throws Exception
  {
    backgroundSprite.draw(graphics, 0, 104, 104, 0);
    frameSprite.draw(graphics, 0, 104, 104, 0);
    renderBoard(graphics, board);
  }

  
  /** Moves the cursor to the first marked cell; false if there is none.      */
  private static boolean selectFirstMarkedCell()
  {
    // Scans column by column, top to bottom, so the lowest column wins.
    for (int col = 0; col < 9; col++)
    {
      for (int row = 0; row < 9; row++)
      {
        if (board.isMarked(col, row))
        {
          cursorCol = col;
          cursorRow = row;
          return true;
        }
      }
    }
    return false;
  }

  
  private static void resetIdleTime()
  {
    idleTime = 0L;
  }

  
  private static boolean isHintTimedOut()
  {
    // Only screen state 4 in actions 1, 4, 18 or 31 can time out, once idleTime passes 31000.
    if (screenState != 4)
      return false;
    if (actionCode != 4 && actionCode != 1 && actionCode != 31 && actionCode != 18)
      return false;
    if (idleTime > 31000L)
      return true;
    return false;
  }

  
  private static void setHintMode(int mode)
  {
    hintMode = mode;
  }

  
  private static void toggleHintMode()
  {
    // Alternates between 0 and 1 and restarts the idle count. Mode 1 picks a hint cell at
    // difficulty+2, or customLevel+1 in a custom game.
    hintMode = (hintMode + 1) % 2;
    resetIdleTime();
    if (hintMode == 0)
    {
      setAction(4);
      return;
    }
    if (hintMode == 1)
    {
      setAction(31);
      int level = difficulty + 2;
      if (customGame)
        level = customLevel + 1;
      chooseHintCell(level);
      hintTimer = -101;
    }
  }

  
  /** Picks the cell to hint at: the first hint kind found after a miss streak,
      otherwise a kind drawn from HINT_TYPES, falling back to any empty cell.  */
  private static void chooseHintCell(int level)
  {
    int cell;
    // After a long miss streak the hint kinds are tried in a fixed order. -1 means a kind found
    // nothing.
    if (isMissStreakOver(level))
    {
      cell = board.findSingleCandidate();
      if (cell == -1)
        cell = board.findRowHint();
      if (cell == -1)
        cell = board.findColumnHint();
      if (cell == -1)
        cell = board.findBoxHint();
      if (cell == -1)
        cell = board.findPairHint();
    }
    else
    {
      switch (pickHintType(level))
      {
      case 1:
        cell = board.findSingleCandidate();
        break;
      case 2:
        cell = board.findRowHint();
        break;
      case 3:
        cell = board.findColumnHint();
        break;
      case 4:
        cell = board.findBoxHint();
        break;
      case 5:
        cell = board.findPairHint();
        break;
      default:
        cell = board.findAnyEmptyCell();
        break;
      }
    }
    // If no cell is found at all, hintRow, hintCol and countA keep their old values.
    if (cell == -1)
      cell = board.findAnyEmptyCell();
    if (cell != -1)
    {
      countA = 0;
      hintRow = cell / 9;
      hintCol = cell % 9;
    }
  }

  
  private static int pickHintType(int level)
  {
    // The level is clamped to 1..6 to pick a HINT_TYPES row. Entries other than 1..5 fall back to
    // any empty cell.
    if (level < 1)
      level = 1;
    if (level > 6)
      level = 6;
    int row = level - 1;
    int pick = randomInt(0, HINT_TYPES[row].length);
    return HINT_TYPES[row][pick];
  }

  
  /** Sets pendingNumber to the solution or, on a miss, to a wrong digit.     */
  private static void chooseGuess(int level)
  {
    if (level < 1)
      level = 1;
    if (level > 6)
      level = 6;
    boolean correct;
    if (isMissStreakOver(level))
      correct = true;
    else if (rollCorrectGuess(level))
      correct = true;
    else
      correct = false;
    // A right guess resets the miss streak. A wrong one lengthens it, which makes a forced right
    // guess more likely later.
    if (correct)
    {
      missStreak = 0;
      pendingNumber = board.getSolution(cursorCol, cursorRow);
      correctGuesses++;
      return;
    }
    missStreak++;
    pendingNumber = randomInt(1, 9);
    // Shifting by 3 mod 9, with 0 mapped to 1, always gives a digit other than the solution. For
    // example 6 becomes 1 and 2 becomes 5.
    if (pendingNumber == board.getSolution(cursorCol, cursorRow))
    {
      pendingNumber = (pendingNumber + 3) % 9;
      if (pendingNumber <= 0)
        pendingNumber = 1;
    }
  }

  
  private static boolean isMissStreakOver(int level)
  {
    // Allowed misses: 2 at levels 1..3 and 1 at levels 4..6. One more after 15 turns, two more
    // after 30. For example level 2 at turn 20 gives 3.
    int limit = 1;
    switch (level)
    {
    case 1:
      limit = 2;
      break;
    case 2:
      limit = 2;
      break;
    case 3:
      limit = 2;
      break;
    case 4:
      limit = 1;
      break;
    case 5:
      limit = 1;
      break;
    case 6:
      limit = 1;
      break;
    default:
      break;
    }
    if (board.turnCount > 30)
      limit += 2;
    else if (board.turnCount > 15)
      limit++;
    if (missStreak >= limit)
      return true;
    return false;
  }

  
  /** Random check whose odds depend on the level and the counts around the cursor. */
  private static boolean rollCorrectGuess(int level)
  {
    int inRow = board.countInRow(cursorCol, cursorRow);
    int inColumn = board.countInColumn(cursorCol, cursorRow);
    int inBox = board.countInBox(cursorCol, cursorRow);
    int chance = 70;
    switch (level)
    {
    case 1:
      chance = 80;
      break;
    case 2:
      chance = 80;
      break;
    case 3:
      chance = 90;
      break;
    case 4:
      chance = 90;
      break;
    case 5:
      chance = 100;
      break;
    case 6:
      chance = 100;
      break;
    default:
      break;
    }
    int odds;
    // Odds drop as all three counts rise together. If any count is 1 or less, odds are 100.
    if (inRow > 1 && inColumn > 1 && inBox > 1)
    {
      if (inRow <= 2 && inColumn <= 2 && inBox <= 2)
      {
        odds = 90;
      }
      else if (inRow > 2 && inColumn > 2 && inBox > 2)
      {
        if (inRow <= 3 && inColumn <= 3 && inBox <= 3)
        {
          odds = 70;
        }
        else if (inRow > 3 && inColumn > 3 && inBox > 3)
        {
          if (inRow > 4 && inColumn > 4 && inBox > 4)
            odds = 20;
          else
            odds = 30;
        }
        else
        {
          odds = 60;
        }
      }
      else
      {
        odds = 80;
      }
    }
    else
    {
      odds = 100;
    }
    // odds*chance is out of 10000. With odds 90 and chance 80 the product is 7200, so the roll
    // must reach 2800. 100 and 100 gives a threshold of 0.
    if (randomInt(0, 10000) >= 10000 - odds * chance)
      return true;
    return false;
  }

  
  static boolean isPortrait()
  {
    // True only in hint mode 0.
    if (hintMode == 0)
      return true;
    return false;
  }

  
  private static void drawLeftButton(boolean active)
    throws Exception
  {
    if (active)
      leftButtonSprite.setFrame(0);
    else
      leftButtonSprite.setFrame(1);
    leftButtonSprite.draw(graphics, 0 + leftButtonFrame, 104, 104, 0);
  }

  
  private static void drawRightButton(boolean active)
    throws Exception
  {
    if (active)
      rightButtonSprite.setFrame(0);
    else
      rightButtonSprite.setFrame(1);
    rightButtonSprite.draw(graphics, 0, 104, 104, 0);
  }

  
  private static void drawButtonBar()
    throws Exception
  {
    // frameCounter restarts when the intro reaches tick 10. Before that tick, highlighted parts
    // are drawn without waiting for blink or key state.
    if (introTick == 10)
      frameCounter = 0;
    // -1 shows both buttons inactive. States 3 and 4 blink the edge markers. 5 and 7 blink the
    // arrows or labels. 6, 8 and 9 draw everything steadily.
    if (buttonState == -1)
    {
      drawLeftButton(false);
      drawRightButton(false);
      drawButtonLabels();
      return;
    }
    if (buttonState == 1)
    {
      if (isKeyHeld(8) || introTick < 10)
        drawLeftButton(true);
      drawRightButton(false);
      drawButtonLabels();
      return;
    }
    if (buttonState == 2)
    {
      if (isKeyHeld(8) || introTick < 10)
        drawRightButton(true);
      drawLeftButton(false);
      drawButtonLabels();
      return;
    }
    if (buttonState == 3)
    {
      drawLeftButton(true);
      drawRightButton(false);
      drawButtonLabels();
      if (isBlinkOn() || introTick < 10)
      {
        sideSprite.draw(graphics, 6, 104, 104, 0);
        digitSprite.draw(graphics, 13, colX(0), rowY(0), 0);
      }
      return;
    }
    if (buttonState == 4)
    {
      drawLeftButton(false);
      drawRightButton(true);
      drawButtonLabels();
      if (isBlinkOn() || introTick < 10)
      {
        sideSprite.draw(graphics, 8, 104, 104, 0);
        digitSprite.draw(graphics, 14, colX(8), rowY(0), 0);
      }
      return;
    }
    if (buttonState == 5)
    {
      drawLeftButton(true);
      sideSprite.draw(graphics, 6, 104, 104, 0);
      digitSprite.draw(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawButtonLabels();
      if (isBlinkOn() || introTick < 10)
        drawSideArrows();
      return;
    }
    if (buttonState == 6)
    {
      drawLeftButton(true);
      sideSprite.draw(graphics, 6, 104, 104, 0);
      digitSprite.draw(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawButtonLabels();
      drawSideArrows();
      return;
    }
    if (buttonState == 7)
    {
      drawRightButton(true);
      sideSprite.draw(graphics, 8, 104, 104, 0);
      digitSprite.draw(graphics, 14, colX(8), rowY(0), 0);
      drawLeftButton(false);
      if (isBlinkOn() || introTick < 10)
        drawButtonLabels();
      drawSideArrows();
      return;
    }
    if (buttonState == 8)
    {
      drawRightButton(true);
      sideSprite.draw(graphics, 8, 104, 104, 0);
      digitSprite.draw(graphics, 14, colX(8), rowY(0), 0);
      drawLeftButton(false);
      drawButtonLabels();
      drawSideArrows();
      return;
    }
    if (buttonState == 9)
    {
      drawLeftButton(true);
      sideSprite.draw(graphics, 6, 104, 104, 0);
      digitSprite.draw(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawButtonLabels();
      drawSideArrows();
    }
  }
}
