import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static Graphics graphics = null;
  private static Graphics bufferGraphics = null;
  static int screenId;
  static MIDlet midlet;
  private static boolean initialized;
  static int frameCounter;
  public static final int[] choiceOrder = { 2, 4, 0 };
  /**
   * Works out to tileSize + 1; a tileSize of 16 gives 17.
   */
  static final int gridSize = (Sprite.tileSize - 1) * 1 + 2;
  static final int panelHeight = ((GameCanvas)null).cellSpacing + 40;
  static final int screenWidth = Sprite.tileSize;
  public static final int[][] animFrames;
  static int cameraX;
  static int level;
  static int cursorRow3;
  static int timer;
  private static int pendingAction;
  static int transitionTimer;
  static Random random;
  private static short[] shortBuffer;
  public static AppConfig resources;
  private static boolean loaded;
  public static final int[] colWidths;
  public static final int levelCount;
  static char inputChar;
  static int elapsedTicks;
  static byte cycleIndex;
  static long bestTime;
  public static int selectedItem;
  public static int actionCode2;
  public static int gridSize2;
  static boolean cursorBlink;
  static int blinkCounter;
  static int bonus;
  static Sprite backgroundLayer;
  static Sprite backSprites;
  static Sprite badgeSprite;
  static Sprite cursorSprite;
  static Sprite enemyG;
  static Sprite enemyH;
  static Animation animA;
  static Animation animG;
  static int flashTimer3;
  static boolean isEditing;
  static int ammo;
  static int comboCount;
  static int menuState;
  static int cursorD;
  static int currentMode;
  static int animStep;
  static int cursorH;
  static int cursorI;
  static int countdown;
  static int cursorK;
  static Sprite beacon;
  static Sprite iconSprite;
  static int currentLevel;
  static int pageIndex;
  static boolean hasText;
  static int elapsedSeconds;
  static int textLength;
  static String levelName;
  static int bannerTimer;
  static int cursorX;
  static int comboCounter;
  static int gameState;
  static int difficulty;
  static int activePanel;
  static int animStep2;
  static int cursorRow2;
  static int buttonState;
  static int cellX;
  static int cellY;
  static int buttonReleased;
  static int bannerTimer2;
  static int countD;
  static int attempts2;
  static int subState;
  static int[] cursorSeriesA;
  static int[] cursorSeriesB;
  public static Board board;
  static int screenState;
  static String messageText;
  static long roundTime;
  static int bonusTimer;
  static int bonusFrame;
  static int bonusFlag;
  static boolean needsMenu;
  static int hintTimer;
  static int hintFrame;
  static int messageId;
  static int lockState;
  static Animation boardPanel;
  static boolean bossDefeated;
  static boolean bossEnraged;
  static int eventOffset;
  static int[][] boardCells;
  static int activeColumn;
  static int boardSize;
  static int[][] boardPairs;
  static int bossCooldown;
  static int bannerTimer3;
  static int bossSpeed;
  static int bossRange;
  static int bannerY;
  static int bossFlash;
  static boolean dialogOpen;
  static int boardTop;
  static int boardLeft;
  static int bestCombo2;
  static int clearsThisRound;
  static int bestMoves;
  static int hudAlpha;
  static int extraIndex;
  static boolean hudVisible;
  static int iconX;
  static int[] hintCell;
  static boolean audioStarted;
  static boolean confirmFlag;
  static int dragStartX;
  static int dragStartY;
  static boolean blinkOn;
  static int cratesLeft;
  static int crateScore;
  static int slideOffset;
  static boolean mirrored;
  public static Sprite fontLarge;
  public static Sprite altFont;
  public static Sprite fontImage;
  public static Sprite activeFont;
  public static Sprite buttonFont;
  static Sprite currentFont;
  static byte[] compressed;
  static int loadStep;
  static int fadeTimer;
  static int bitBuffer;
  static int actionState;
  static int choiceIndex;
  static int actionIndex;
  static boolean pendingDraw;
  static int itemIndex;
  static boolean fromSceneActive;
  static int cycleSpeed;
  static int lastScreenId;

  /**
   * Runs once: a non-null fontLarge means resources are already loaded.
   */
  private static void loadResources() throws java.lang.Exception {
      if (fontLarge != null) {
          return;
      }

      fontLarge = new Sprite();
      fontImage = new Sprite();
      activeFont = new Sprite();
      buttonFont = new Sprite();
      enemyG = new Sprite();
      enemyH = new Sprite();

      loadResource("/2");
      // Object 0 is the shared data both fonts rebuild from. It is read before the stream closes
      // because loadShared runs after closeStream.
      compressed = (byte[])readObject(0);

      fontLarge.load(readBytes(1), 0);
      fontImage.load(readBytes(2), 0);
      buttonFont.load(readBytes(4), 0);
      enemyG.load(readBytes(5), 0);
      enemyH.load(readBytes(6), 0);

      closeStream();
      animA = new Animation(enemyH);
      enemyG.setBounds(0, 0, -1, -1);
      enemyG.compact();
      new Animation(enemyG);
      fontLarge.loadShared(compressed);
      fontImage.loadShared(compressed);

      // Bounds are set on every frame before compact.
      for (int i = 0; i < fontLarge.frameCount; i++) {
          fontLarge.setBounds(i, 0, -1, -1);
      }
      for (int i = 0; i < fontImage.frameCount; i++) {
          fontImage.setBounds(i, 0, -1, -1);
      }

      fontLarge.compact();
      fontImage.compact();
      Sprite.tileHeight = 104;
      Sprite.tileHeight = 104;
      fontLarge.gap = 2;
      fontImage.gap = 2;
      fontLarge.lineHeight = 5;
      fontImage.lineHeight = 1;
      // The Sprite created for activeFont above is replaced here by fontImage.
      activeFont = fontImage;
      currentFont = fontLarge;
      loadIntro();
  }

  // Texts starting with "\n" are skipped; a "\1" prefix forces frame 1.
  private static void drawMenuText(final Sprite config, final int font, final String text, final int x, final int y, final int align) {
    if (text == null) {
      return;
    }
    // The prefixes tested are the two-character sequences backslash-n and backslash-1, not control
    // characters. The "\1" prefix is stripped before drawing.
    if (text.startsWith("\\n")) {
        return;
    }
    if (text.startsWith("\\1")) {
      config.setFrame(1);
      config.drawString(graphics, text.substring(2), x, y, align);
    }
    else {
      config.setFrame(font);
      config.drawString(graphics, text, x, y, align);
    }
  }

  // Replaces each '^' in the message with the next argument.
  private static String formatMessage(final String message, final String[] array) {
    // '^' (code 94) marks each insertion point. For example, "^ of ^" with {"3", "5"} gives "3 of
    // 5". If the message has fewer '^' than arguments, the unmodified message is returned. Surplus
    // '^' after the last argument are kept as text.
    String s = "";
    int index2 = 0;
    int startIndex = 0;
    for (int i = 0, n = array.length; i < n; ++i) {
      index2 = message.indexOf(94, index2);
      if (index2 == -1) {
        return message;
      }
      s = String.valueOf(s) + message.substring(startIndex, index2) + array[i];
      // Searching resumes after the replaced '^', so a '^' inside an inserted argument is never
      // substituted.
      startIndex = ++index2;
    }
    s = String.valueOf(s) + message.substring(startIndex, message.length());
    return s;
  }

  private static void updateHighScores(final int score) throws java.lang.Exception {
    // A score of -1 means there is nothing to show.
    if (score == -1) {
        return;
    }
    badgeSprite.paint(graphics, 50, 104, 104, 0);
    activeFont.setFrame(0);
    if (hasText) {
      final short[] data = activeFont.readTable(levelName, 95);
      int index = 1;
      // The table holds a count in data[0], then pairs from index 1. The loop finds the first pair
      // whose second value is not below elapsedSeconds. With values 10, 20, 30 and elapsedSeconds
      // 15, index becomes 2.
      for (int i = 0; i < data[0] && elapsedSeconds > data[i * 2 + 1]; ++i) {
        ++index;
      }
      if (index > data[0]) {
        index = data[0];
      }
      // Rewrites the chosen pair and shrinks the count to that position. Pairs after it are left
      // in the array but fall outside data[0].
      data[(index - 1) * 2 + 1] = (short)elapsedSeconds;
      data[0] = (short)index;
      activeFont.paintText(graphics, levelName, data, 18, 144, 0, -1, 20);
    }
    else {
      final short[] data = activeFont.readTable(levelName, 95);
      activeFont.paintText(graphics, levelName, data, 18, 144, 0, -1, 20);
    }
  }

  private static void beginNameEntry(final int level) throws java.lang.Exception {
    hasText = true;
    elapsedSeconds = 0;
    levelName = getString(2, level);
    textLength = levelName.length();
    messageText = levelName;
    setPageType(3);
  }

  /**
   * actionState 0 reloads the current screenState. actionState 1 on screenState 7 starts a new
   * round. Both end with actionState back at 0.
   */
  private static void handleSelection() throws java.lang.Exception {
    if (wasJustPressed(16416)) {
      if (actionState == 0) {
        loadScreen(screenState);
      }
      else if (actionState == 1) {
        bossDefeated = false;
        dragStartX = 0;
        dragStartY = 0;
        if (screenState == 7) {
          hudVisible = false;
          boardTop = 33;
          boardLeft = 195;
          activeColumn = 0;
          boardSize = 1;
          extraIndex = randomRange(0, 3);
          resetBoard();
          // Only levels 0 to 2 set a board size of 3, 4 or 5. Any other level keeps boardSize 1.
          switch (currentLevel) {
            case 0: {
              boardSize = 3;
              bestMoves = 2;
              bossFlash = 10;
              break;
            }
            case 1: {
              boardSize = 4;
              bossFlash = 8;
              bestMoves = 3;
              break;
            }
            case 2: {
              boardSize = 5;
              bossFlash = 6;
              bestMoves = 3;
              break;
            }
          }
          bannerTimer3 = 4;
          iconX = 0;
          hintCell[0] = 0;
          hintCell[1] = 0;
          audioStarted = false;
          confirmFlag = false;
          // An enraged start opens a scripted message and jumps to screen 23. bossEnraged is
          // cleared below, so this path runs once per set flag.
          if (bossEnraged) {
            cellY = 0;
            bossCooldown = 9;
            eventOffset = 0;
            setFlags(true, false);
            messageId = 154 + eventOffset;
            messageText = getString(2, messageId);
            setPageType(1);
            bannerTimer3 = 2;
            // array4 aliases boardPairs[activeColumn], so both elements of the same pair become 2.
            final int[] array4 = boardPairs[activeColumn];
            boardPairs[activeColumn][1] = 2;
            array4[0] = 2;
            hintCell[0] = activeColumn;
            hintCell[1] = 1;
            // hintCell must be filled first because it picks which cell's animation plays.
            boardPanel.play(0 + boardCells[hintCell[0]][hintCell[1]] - 1, true);
            audioStarted = true;
            switchScreen(23);
          }
          else {
            setScreen2(0);
            showMessage(20, new int[] { 14, -1, 23, 159, 0, 2 });
          }
          blinkOn = false;
          bossEnraged = false;
          roundTime = 0L;
          bossRange = 5;
          // Computed after the branch so it sees that branch's bannerTimer3: 4 gives 105, and the
          // enraged path's 2 gives 69.
          bossSpeed = 33 + bannerTimer3 * 18;
          hudAlpha = 0;
          dialogOpen = false;
          bestCombo2 = 0;
          clearsThisRound = 0;
          playTrack(5, -1);
        }
      }
      actionState = 0;
      if (isEditing) {
        isEditing = false;
      }
    }
  }

  private static void drawTitle() {
    graphics.setClip(0, 0, 208, 208);
    if (backgroundLayer != null) {
      backgroundLayer.paint(graphics, 0, 104, 104, 0);
    }
    else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
    }
    // Hides the prompt for part of each 9-frame cycle. The font frame depends on whether a
    // background image is present.
    if (!isBlinkOn(9)) {
        if (backgroundLayer == null) {
          drawMenuText(fontLarge, 0, getString(1, 59), 104, 181, 0x3);
        } else {
          drawMenuText(fontLarge, 1, getString(1, 59), 104, 181, 0x3);
        }
    }
  }

  private static void drawProgressBar() {
      if (backgroundLayer != null) {
          backgroundLayer.paint(graphics, 0, 104, 104, 0);
      } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 208, 208);
      }
      System.gc();
      animA.draw(104, 104, 0, true);
      enemyG.paint(graphics, 0, 104, 104, 0);
      final int c1 = enemyG.frameX(1, 0);
      final int c2 = enemyG.frameY(1, 0);
      // fadeTimer is read as a percentage of the bar frame's width. It is multiplied before
      // dividing so small widths keep precision: width 120 at 25 gives 30 pixels.
      final int i = fadeTimer * enemyG.width(1) / 100;
      final int c3 = enemyG.height(1);
      // Frame offsets are relative to the 104,104 anchor, so the clip starts at the bar frame's
      // own left edge.
      graphics.setClip(104 + c1, 104 + c2, i, c3);
      enemyG.paint(graphics, 1, 104, 104, 0);
      // The full 208x208 clip must be restored, or every later draw this frame is cut to the bar.
      graphics.setClip(0, 0, 208, 208);
      needsMenu = true;
  }

  /**
   * fadeTimer is zeroed after switchScreen so the bar restarts empty. The animation plays once
   * from frame 0.
   */
  private static void beginTransition(final int state, final int step) {
    loadStep = step;
    bitBuffer = state;
    switchScreen(state);
    fadeTimer = 0;
    animA.play(0, false);
  }

  private static boolean isBlinkOn(final int period) {
    // True for the first half of each period, counting the middle frame. With period 9, frames
    // whose residue is 0 to 4 return true and 5 to 8 return false, so callers blink on a 5-of-9
    // duty cycle.
    return frameCounter % period <= period / 2;
  }

  private static void drawGraph() throws java.lang.Exception {
    // An empty series in either slot 0 means there is nothing to plot.
    if ((cursorSeriesA[0] == -1) || (cursorSeriesB[0] == -1)) {
        return;
    }
    // n is the number of points before the first slot where both series are -1, capped at the 21
    // slots scanned.
    int n = 21;
    final int baseY = (screenId == 20) ? 92 : 134;
    for (int i = 0; i < 21; ++i) {
      if (cursorSeriesA[i] == -1 && cursorSeriesB[i] == -1) {
        n = i;
        break;
      }
    }
    // Widens the reveal clip by one pixel per call and stops at (n + 1) * 7. With 21 points the
    // graph is fully uncovered at 154 pixels.
    cameraX = ((cameraX + 1 > (n + 1) * 7) ? cameraX : (cameraX + 1));
    setClipRect(38, 0, cameraX, 208);
    // Walks the series backwards, so slot 0 lands at the right end. Each step is 7 pixels wide and
    // each unit of value is 8 pixels above baseY.
    for (int index1 = 1, index2 = n - 1; index2 >= 0; ++index1, --index2) {
      if (index2 > 0) {
        setDrawColor(16711680);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - cursorSeriesA[index2] * 8, 39 + index1 * 7, baseY - cursorSeriesA[index2 - 1] * 8);
        setDrawColor(2675446);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - cursorSeriesB[index2] * 8, 39 + index1 * 7, baseY - cursorSeriesB[index2 - 1] * 8);
        // Where both series share a segment, it is drawn a third time in a separate colour.
        // Otherwise the second line would hide the first.
        if (cursorSeriesA[index2] == cursorSeriesB[index2] && cursorSeriesA[index2 - 1] == cursorSeriesB[index2 - 1]) {
          setDrawColor(12189951);
          graphics.drawLine(39 + (index1 - 1) * 7, baseY - cursorSeriesA[index2] * 8, 39 + index1 * 7, baseY - cursorSeriesA[index2 - 1] * 8);
        }
      }
    }
    // Point markers are drawn in their own pass after all lines, so no later segment paints over
    // them.
    for (int index1 = 1, index2 = n - 1; index2 >= 0; ++index1, --index2) {
      setDrawColor(16777215);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - cursorSeriesA[index2] * 8 - 1, 2, 2);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - cursorSeriesB[index2] * 8 - 1, 2, 2);
    }
    // Restores the full-screen clip so drawing after the graph is not cut to the reveal width.
    setClipRect(0, 0, 208, 208);
  }

  private static boolean isFirstOption() {
    return choiceIndex == 0;
  }

  private static boolean isSecondOption() {
    return choiceIndex == 1;
  }

  private static void handleCancel() {
    // Leaves to screen 18 only when the cursor cell is empty.
    if (board.isEmpty(cellX, cellY) && wasJustPressed(16416)) {
      changeState(18);
    }
  }

  private static void handleOptionInput() throws java.lang.Exception {
    if (wasJustPressed(49184)) {
      if (actionIndex == 16) {
        changeScene(16, 21, sceneParams());
      }
      else {
        changeSceneWithFrames(6, 2, sceneParams(), 85, 171);
      }
      setActionCode(-1);
    }
    if (wasJustPressed(4112)) {
      --choiceIndex;
      // choiceIndex wraps within 0 and 1 in both directions.
      if (choiceIndex < 0) {
        choiceIndex = 1;
      }
    }
    if (wasJustPressed(8256)) {
      ++choiceIndex;
      if (choiceIndex > 1) {
        choiceIndex = 0;
      }
    }
  }

  private static void drawOptions() throws java.lang.Exception {
    if (backgroundLayer == null) {
        // Without a background image, the board is redrawn only once after needsMenu is raised,
        // and overlays draw over that copy.
        if (needsMenu) {
            if (screenState != 7) {
                drawBoardBackground();
                renderBoard(board);
            } else {
                if (screenState == 7) {
                    paintFrame();
                }
            }
            needsMenu = false;
        }
    } else {
        backgroundLayer.paint(graphics, 0, 104, 104, 0);
    }
    badgeSprite.paint(graphics, 23, 104, 104, 0);
    animG.draw(104, 104, 0, true);
    // Title text is 194 plus the choice, and the body is 196 or 197.
    drawMenuText(fontLarge, 0, getString(1, 194 + choiceIndex), 104, 22, 0x11);
    if (choiceIndex == 0) {
        drawMenuText(fontImage, 0, getString(1, 196), 104, 104, 0x3);
    } else {
        drawMenuText(fontImage, 0, getString(1, 197), 104, 104, 0x3);
    }
    drawSoftKeyLabels(1, -1);
  }

  /**
   * Every screen change resets the per-screen paging, locks and cycle state. It also starts the
   * slide 312 pixels away, one and a half 208-pixel widths, on the side chosen by mirrored.
   */
  private static void switchScreen(final int nextScreen) {
    screenId = nextScreen;
    fromSceneActive = true;
    cycleSpeed = 0;
    pendingDraw = true;
    pageIndex = 0;
    clearLocks();
    slideOffset = mirrored ? -312 : 312;
  }

  private static void updateScreen() throws java.lang.Exception {
      Object o = null;
      Object o2 = null;
      // Screens 120 to 126 show only a generic panel unless actionCode2 is 3. This returns before
      // the screen-change tracking below, so needsMenu is not set for them here.
      if (120 <= screenId && screenId <= 126 && actionCode2 != 3) {
          drawBackdrop();
          drawSmallPanel();
          String s = getString(0, 13);
          drawMenuText(fontImage, 0, s, 104, 104, 0x3);
          drawSoftKeyLabels(-1, 4);
          return;
      }
      // needsMenu is raised on any screen change, and on every frame while on screen 130.
      if (lastScreenId != screenId || lastScreenId == 130) {
          needsMenu = true;
          lastScreenId = screenId;
      }

      switch (screenId) {
          case 35: {
              handleSelection();
              drawTitle();
              break;
          }

          // Screen 0 switches to 11 and falls through, so the intro starts in the same frame.
          case 0:
              switchScreen(11);
          case 11: {
              runIntro();
              if (fromSceneActive || cycleSpeed != 1) {
                  break;
              }
              drawTitleImage();
              break;
          }

          case 2: {
              handleListInput();
              if (fromSceneActive) {
                  break;
              }
              drawList();
              break;
          }

          case 1: {
              startSongList();
              break;
          }

          case 5: {
              runLoader();
              drawProgressBar();
              break;
          }

          case 6: {
              // An update may call switchScreen, which sets fromSceneActive. Every "break" on that
              // flag skips drawing the screen that was just left.
              updateScene();
              if (fromSceneActive) {
                  break;
              }
              drawScene();
              break;
          }

          case 15: {
            updateState();
            if (fromSceneActive) {
              break;
            }
            updateStateLate();
            break;
          }


          case 7: {
              updateLoadTransition();
              drawProgressBar();
              break;
          }

          case 8: {
              updateResults();
              if (fromSceneActive) {
                  break;
              }
              handleSceneSounds(true);
              break;
          }

          case 10: {
              advanceTimer();
              if (fromSceneActive) {
                  break;
              }
              drawTitleScreen();
              break;
          }

          case 12: {
              handleTitleInput2();
              if (fromSceneActive) {
                  break;
              }
              drawSplashScreen();
              break;
          }

          case 16: {
              updateTransition();
              if (fromSceneActive) {
                  break;
              }
              drawHud();
              break;
          }

          case 17: {
              handlePageInput();
              if (fromSceneActive) {
                  break;
              }
              drawMenuScreen();
              break;
          }

          case 18: {
              handleMenuInput2();
              if (fromSceneActive) {
                  break;
              }
              drawPageMenu();
              break;
          }

          case 19: {
              handleInfoInput();
              if (fromSceneActive) {
                  break;
              }
              drawInfoScreen();
              break;
          }

          case 20: {
              // Entering screen 20 drops the background layer and alternate font before the option
              // screen. From then on, any screen with a background fallback uses the black fill.
              if (backgroundLayer != null) {
                  backgroundLayer = null;
                  System.gc();
              }
              if (altFont != null) {
                  altFont = null;
                  System.gc();
              }

              handleSelectedOption();
              if (fromSceneActive) {
                  break;
              }
              drawOptionScreen();
              break;
          }

          case 22: {
              updateStage();
              drawProgressBar();
              break;
          }

          case 23: {
              if (screenState == 7) {
                  updateGame();
                  if (fromSceneActive) {
                      break;
                  }
                  paintFrame();
              }
              break;
          }

          case 24: {
              handleFireKey();
              if (fromSceneActive) {
                  break;
              }
              advanceLevel();
              break;
          }

          case 25: {
              updateClearTransition();
              drawProgressBar();
              break;
          }

          case 26: {
              handleMainMenuInput();
              if (fromSceneActive) {
                  break;
              }
              drawMainMenu();
              break;
          }

          case 27: {
              updatePanels();
              if (fromSceneActive) {
                  break;
              }
              paintPanels();
              break;
          }

          case 28: {
              handleOptionsInput();
              if (fromSceneActive) {
                  break;
              }
              drawOptionsMenu();
              break;
          }

          case 29: {
              updateSaveTransition();
              drawProgressBar();
              break;
          }

          case 30: {
              handleOptionInput();
              if (fromSceneActive) {
                  break;
              }
              drawOptions();
              break;
          }
      }

      // This second dispatch runs after the first on the same frame. It holds the panel, ranking
      // and name-entry screens.
      switch (screenId) {
          case 13: {
              updateKeys();
              break;
          }

          case 103: {
              drawBackdrop();
              drawLargePanel();
              drawMenuText(fontLarge, 0, getString(1, 27 + bonus), 104, 21, 3);

              // Rows are 25 pixels apart from y 66, and the cursor is drawn on the selected row.
              for (int i = 0; i < levelCount; i++) {
                  final String s = getString(1, colWidths[i]);
                  int n = 0;
                  if (selectedItem == i) {
                      n = 0;
                      cursorSprite.paint(graphics, 6, 104, 66 + i * 25 + n, 0);
                  }
                  drawMenuText(fontLarge, 0, s, 104, 66 + i * 25, 0x3);
              }

              drawSoftKeyLabels(1, 4);
              break;
          }

          case 104: {
              final int align = 3;
              drawBackdrop();
              drawLargePanel();
              final String s2 = getString(1, 192);
              final short[] readTable = fontImage.readTable(s2, 168);
              fontImage.setFrame(0);
              fontImage.paintText(graphics, s2, readTable, 104, 104, 0, -1, align);
              break;
          }

          case 105: {
              handleHelpInput();
              if (fromSceneActive) {
                  break;
              }
              drawHelp();
              break;
          }

          case 140: {
              drawBackdrop();
              drawSmallPanel();
              final int n2 = 3;
              final String s3 = getString(1, 171);
              drawMenuText(fontImage, 0, s3, 104, 104, n2);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 141: {
              drawBackdrop();
              drawSmallPanel();
              final int n3 = 3;
              final String s5 = String.valueOf(getString(1, 172)) + resources.getSlotCount();
              drawMenuText(fontImage, 0, s5, 104, 104, n3);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 142: {
              drawBackdrop();
              drawSmallPanel();
              final int n4 = 3;
              final String s6 = getString(1, 173);
              drawMenuText(fontImage, 0, s6, 104, 104, n4);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          // Draws nothing until a player name exists.
          case 120: {
              if (!resources.hasPlayerName) {
                  break;
              }
              drawBackdrop();
              drawSmallPanel();
              final int align2 = 3;
              final String s7 = formatMessage(getString(1, 165), new String[] { resources.playerName });
              drawMenuText(fontImage, 0, s7, 104, 94, align2);
              final String s8 = getString(1, 162);
              drawMenuText(fontImage, 0, s8, 104, 124, align2);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 121: {
              final int align3 = 3;
              drawBackdrop();
              drawSmallPanel();
              drawSoftKeyLabels(-1, 4);
              final String s9 = formatMessage(getString(1, 166), new String[] { new StringBuffer().append("").append(resources.totalScore).toString() });
              drawMenuText(fontLarge, 0, s9, 104, 104, align3);
              break;
          }

          // With a name already stored, this screen does nothing. A non-empty entry resets the
          // input state, stores the name and moves to 120.
          case 131: {
              final String playerName3;
              if ((playerName3 = resources.playerName).length() != 0) {
                  break;
              }
              final String handleTextEntry3;
              if ((handleTextEntry3 = handleTextEntry(getString(1, 164), getString(1, 158), false, 6, 0, 8, graphics)) != null && handleTextEntry3.length() > 0) {
                  bestTime = 0L;
                  elapsedTicks = 0;
                  cycleIndex = 0;
                  inputChar = '\0';
                  resources.setPlayerName(handleTextEntry3);
                  setKeyState(120);
                  break;
              }
              break;
          }

          // An existing name skips entry and goes straight to 120. A new name is stored, but the
          // screen stays on 130.
          case 130: {
                final String playerName2;
                if ((playerName2 = resources.playerName).length() != 0) {
                    setKeyState(120);
                    break;
                }
              final String handleTextEntry2;
              if ((handleTextEntry2 = handleTextEntry(getString(1, 163), getString(1, 158), false, 6, 0, 8, graphics)) != null && handleTextEntry2.length() > 0) {
                  bestTime = 0L;
                  elapsedTicks = 0;
                  cycleIndex = 0;
                  inputChar = '\0';
                  resources.setPlayerName(handleTextEntry2);
                break;
              }
              break;
          }

          case 135: {
              final int align4 = 3;
              drawBackdrop();
              drawLargePanel();
              final String playerName;
              // An existing name moves on to 134. Otherwise the name is requested.
              if ((playerName = resources.playerName).length() != 0) {
                  setKeyState(134);
                  break;
              }

              final String handleTextEntry;
              if ((handleTextEntry = handleTextEntry(getString(1, 157), getString(1, 158), false, 6, 10, 8, graphics)) != null && handleTextEntry.length() > 0) {
                  bestTime = 0L;
                  elapsedTicks = 0;
                  cycleIndex = 0;
                  inputChar = '\0';
                  resources.setPlayerName(handleTextEntry);
                  break;
              }
              break;
          }

          case 134: {
              if (!loaded) {
                  break;
              }
              drawBackdrop();
              drawSmallPanel();
              final int align5 = 3;
              final String s10 = String.valueOf(getString(1, 161)) + resources.playerName;
              drawMenuText(fontImage, 0, s10, 104, 94, align5);
              final String s11 = getString(1, 162);
              drawMenuText(fontImage, 0, s11, 104, 114, align5);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 126: {
              final int align6 = 3;
              drawBackdrop();
              drawLargePanel();
              drawSoftKeyLabels(-1, 4);
              if (resources.rankingCount() <= 0) {
                  final String s12;
                  drawMenuText(fontLarge, 0, s12 = getString(1, 170), 104, 104, align6);
                  break;
              }
              for (int j = 0; j < resources.rankingCount(); ++j) {
                  int n5 = 0;
                  // The row whose name equals the current player's is highlighted and drawn with
                  // font frame 1.
                  if (resources.rankingName(j).compareTo(resources.playerName) == 0) {
                      backSprites.paint(graphics, 0, 104, 92 + j * 15 + 4, 0);
                      n5 = 1;
                  }
                  final String s13 = String.valueOf(new StringBuffer().append("").append(resources.rankingPlace(j)).toString()) + ": ";
                  drawMenuText(fontImage, n5, s13, 35, 92 + j * 15, 0x18);
                  final String s14 = new StringBuffer().append("").append(resources.rankingName(j)).toString();
                  drawMenuText(fontImage, n5, s14, 45, 92 + j * 15, 0x14);
                  final int d = scaleTime(resources.rankingTime(j));
                  drawMenuText(fontImage, n5, formatTime(d), 165, 92 + j * 15, 0x18);
              }
              final String s15 = getString(1, 169);
              drawMenuText(fontLarge, 0, s15, 104, 20, align6);
              break;
          }

          case 125: {
              drawBackdrop();
              drawLargePanel();
              drawSoftKeyLabels(-1, 4);
              // At most 10 rows are listed. The last one sits at y 37 + 9 * 15 = 172.
              final int count = (resources.rankingCount() > 10) ? 10 : resources.rankingCount();
              for (int k = 0; k < count; ++k) {
                  final String s16 = String.valueOf(new StringBuffer().append("").append(resources.rankingPlace(k)).toString()) + ": ";
                  drawMenuText(fontImage, 0, s16, 35, 37 + k * 15, 0x18);
                  final String s17 = new StringBuffer().append("").append(resources.rankingName(k)).toString();
                  drawMenuText(fontImage, 0, s17, 45, 37 + k * 15, 0x14);
                  final int d2 = scaleTime(resources.rankingTime(k));
                  drawMenuText(fontImage, 0, formatTime(d2), 165, 37 + k * 15, 0x18);
              }
              // The player's own best score gets a separate highlighted row at y 50, drawn only
              // when it is above zero.
              if (resources.bestScore > 0) {
                  backSprites.paint(graphics, 0, 104, 50 + 4, 0);
                  final String s18 = String.valueOf(new StringBuffer().append("").append(resources.bestScore).toString()) + ":";
                  drawMenuText(fontLarge, 1, s18, 35, 50, 0x18);
                  final String s19 = getString(1, 167);
                  drawMenuText(fontLarge, 1, s19, 45, 50, 0x14);
                  final int d3 = scaleTime(resources.bestTime2);
                  drawMenuText(fontLarge, 1, formatTime(d3), 165, 50, 0x18);
              }
              final String s20 = getString(1, 168);
              drawMenuText(fontLarge, 0, s20, 88, 20, 0x3);
              break;
          }
      }
  }

  /**
   * Masks are tested in order and only the first match counts, so this order sets key priority.
   * Two masks map to the same code, and no press gives 0.
   */
  private static void updateKeys() throws java.lang.Exception {
      int gameKeyCode = 0;
      if (wasJustPressed(1028)) {
        gameKeyCode = 21;
      } else if (wasJustPressed(2304)) {
          gameKeyCode = 32;
      } else if (wasJustPressed(4112)) {
          gameKeyCode = 23;
      } else if (wasJustPressed(8256)) {
          gameKeyCode = 24;
      } else if (wasJustPressed(16416)) {
          gameKeyCode = 0x19;
      } else if (wasJustPressed(32768)) {
          gameKeyCode = 0x19;
      } else if (wasJustPressed(65536)) {
          gameKeyCode = 26;
      } else if (wasJustPressed(524288)) {
          gameKeyCode = 0;
      }

      final boolean checkButton = Device.checkButton(gameKeyCode);
      final Graphics g = graphics;
      // The device layer renders every frame. The scene changes only after that render, and only
      // when checkButton reported true.
      Device.render(g);
      if (checkButton) {
          changeScene(6, 0, sceneParams());
      }

  }
}
