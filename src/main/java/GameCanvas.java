import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DirectUtils;
import java.util.Vector;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable lets a thread drive this canvas's loop. Nearly all game state is static, so it keeps
 * its values while the class stays loaded, even across new instances of this canvas. Only
 * lastFrameTime belongs to a single instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * These are set explicitly to null. Drawing code that reads them before a paint has supplied a
   * Graphics will see null.
   */
  public static Graphics graphics = null;
  public static DirectGraphics directGraphics = null;
  private static Graphics boundGraphics = null;
  static boolean appPaused;
  static int screenId;
  static long frameStartTime;
  static boolean justResumed;
  static Display display;
  static MIDlet midlet;
  private static boolean frameBusy;
  /**
   * The least time in milliseconds from one frame to the next: 41, about 24 frames a second.
   */
  private static int frameDelay = 41;
  /**
   * This is the only non-static field apart from the constructor's effects. A second GameCanvas
   * would track its own last frame time but share every other field.
   */
  private long lastFrameTime;
  static int frameDelta;
  private static long lastPaintTime;
  static int totalMillis;
  static int frameNumber;
  /**
   * Page 21, the pause menu's options, in the timed modes, the duel and the lessons: no Restart
   * row. The layout is that of menuPages.
   */
  static final int[] pauseOptionsNoRestart = new int[] {
      (-1), 7, (-1), 5, 2, (-1), 12, 2, (-1), 16, 2, (-1)
  };
  /**
   * Page 21 in time attack and outside the board: only the Help and Sound rows.
   */
  static final int[] pauseOptionsHelpAndSound = new int[] {
      (-1), 7, (-1), 12, 2, (-1), 16, 2, (-1)
  };
  /**
   * Page 5, the pause menu, outside the board: no Appearance row.
   */
  static final int[] pauseMenuNoAppearance = new int[] {
      (-1), 7, (-1), 8, 2, (-1), 4, 2, (-1), 17, 2, (-1), 11, 2, (-1)
  };
  /**
   * The menu pages by page number, three values a group. The first group holds the title's string
   * id (-1: none); then each row has one: its label's string id, its soft keys' layout and its
   * action (-1: an on/off setting).
   */
  static final int[][] menuPages = new int[][] {
      {
          (-1), 7, (-1), 5, 1, 25, 20, 1, 15, 6, 1, 11, 7, 1, 38, 15, 1, 46, 75, 1, 32, 12, 1, 2, 18, 1, 48, 10, 1, 3, 11, 1, 5, 14, 1, 6
      }, {
          2, 7, (-1), 19, 2, 14, 22, 2, 17, 21, 2, 16, 138, 2, 36
      }, {
          12, 7, (-1), 50, 2, (-1), 86, 2, 13, 49, 2, 47, 52, 2, (-1)
      }, {
          9, 7, (-1), 46, 2, 26, 24, 2, 24
      }, {
          20, 7, (-1), 27, 2, 18, 28, 2, 18, 29, 2, 18, 30, 2, 18, 31, 2, 18
      }, {
          (-1), 7, (-1), 8, 2, (-1), 4, 2, (-1), 13, 2, (-1), 17, 2, (-1), 11, 2, (-1)
      }, {
          (-1), 7, (-1), 20, 2, 19, 21, 2, 19, 22, 2, 19
      }, {
          21, 7, (-1), 65, 2, (-1), 66, 2, (-1)
      }, {
          (-1), 7, (-1), 69, 2, 20, 70, 2, 20, 71, 2, 20, 72, 2, 20, 73, 2, 20
      }, {
          (-1), 7, (-1), 69, 2, 21, 70, 2, 21, 71, 2, 21, 72, 2, 21, 73, 2, 21
      }, {
          (-1), 7, (-1), 27, 2, 23, 28, 2, 23, 29, 2, 23
      }, {
          24, 7, (-1), 32, 2, 28, 33, 2, 28, 34, 2, 28, 35, 2, 28
      }, {
          46, 7, (-1), 36, 2, 29, 37, 2, 29, 38, 2, 29
      }, {
          25, 7, (-1), 42, 2, 30, 43, 2, 30, 44, 2, 30
      }, {
          23, 7, (-1), 76, 2, 23, 77, 2, 23, 78, 2, 23, 79, 2, 23
      }, {
          19, 7, (-1), 80, 2, 34, 81, 2, 35, 82, 2, 42, 83, 2, 43, 85, 2, 45
      }, {
          86, 7, (-1), 87, 3, (-1), 88, 3, (-1), 89, 3, (-1), 90, 3, (-1), 91, 3, (-1), 92, 3, (-1), 93, 3, (-1), 94, 3, (-1), 95, 3, (-1), 96, 3, (-1), 97, 3, (-1), 98, 3, (-1), 99, 3, (-1)
      }, {
          45, 7, (-1), 39, 2, 37, 40, 2, 37, 41, 2, 37
      }, {
          7, 7, (-1), 2, 2, 12, 3, 2, 39, 9, 2, 1
      }, {
          3, 7, (-1), 23, 2, 33, 25, 2, 27
      }, {
          (-1), 7, (-1), 74, 2, 41, 75, 2, 32
      }, {
          (-1), 7, (-1), 5, 2, (-1), 15, 2, (-1), 12, 2, (-1), 16, 2, (-1)
      }
  };
  /** The hint shop's prices in hint points: show options, reveal a cell, digit count. */
  public static final int[] hintPrices = new int[] {
      2, 4, 0
  };
  /**
   * The tick after which a fade of one tick per level, begun at tick 0, is over.
   */
  static final int fadeEndTick = (Sprite.fadeLevels - 1) + 2;
  /**
   * The tick of a finished duel (state 8) at which its result animation starts; it plays for 30.
   */
  static final int resultAnimStart = fadeEndTick + 40;
  /**
   * The ticks a fade takes, one per fade level.
   */
  static final int fadeTicks = Sprite.fadeLevels;
  /**
   * The ticks of the board's reveal (state 9): the last column starts at tick 40, 5 after the one
   * before it, and fades in over fadeTicks.
   */
  static final int revealLength = fadeTicks + 40;
  static final int fadeLevels = Sprite.fadeLevels;
  public static final int[][] timeRatingRanges;
  public static final int[][] moveRatingRanges;
  public static final int[][] mistakeRatingRanges;
  static final int[] levelTable;
  public static final int[][] timeGradeLimits;
  public static final int[][] accuracyGradeLimits;
  static int graphRevealWidth;
  static int musicDelay;
  static int resumeTrack;
  static boolean musicPending;
  static boolean resumeHandled;
  static boolean needFullScreen;
  static int heldKeys;
  static int justPressedKeys;
  private static int pressedKey;
  private static int releasedKey;
  static int lastKeyCode;
  static int heldKeyCode;
  /**
   * One shared generator serves the whole game. Reseeding it affects every caller.
   */
  static Random random;
  private static String resourceName;
  private static InputStream resourceStream;
  private static int resourceOffset;
  private static short entryCount;
  /**
   * Byte offsets of the current block's entries, one more than its entry count. blockStarts
   * holds the first entry index of each of the blockCount blocks.
   */
  private static int[] packOffsets;
  private static short blockCount;
  private static short[] blockStarts;
  private static int currentBlock;
  static int entryLeadByte;
  private static byte[] readBuffer;
  static byte[][] loadedChunks;
  private static int valueBytesRead;
  static final int[] stringCounts;
  private static String[][] labelTable;
  static final int[] puzzleBankSizes;
  static final int[] timedBoardCounts;
  public static AppConfig onlineService;
  private static boolean registrationDone;
  public static final int[] rankingMenuLabels;
  public static final int rankingMenuSize;
  static char inputChar;
  static String inputText;
  static int lastTapKey;
  static byte tapIndex;
  static long lastKeyTime;
  static int[] timesToSend;
  static final char[][] keyChars;
  public static int onlineMenuRow;
  public static int requestPhase;
  public static int requestResult;
  public static int typedKey;
  static boolean cursorBlink;
  static int blinkCounter;
  static boolean inputSettled;
  static boolean rankedGame;
  static int rankingLevel;
  static boolean hasTimeToSend;
  static boolean onlineNoticeSeen;
  static Sprite splashSprite;
  static Animation splashAnim;
  static long introElapsed;
  static boolean loaderShown;
  static Sprite backgroundLayer;
  static Sprite backSprites;
  static Sprite pageSprite;
  static Sprite menuCardSprite;
  static Sprite frameSprites;
  static Sprite arrowLayer;
  static Sprite progressBarSprite;
  static Sprite popupSprite;
  static Sprite dialogPanelSprite;
  static Sprite iconSprite;
  static Sprite barImage;
  static Sprite arrowSprite;
  static Animation popupAnim;
  static Animation dialogPanelAnim;
  static Animation upArrowAnim;
  static Animation downArrowAnim;
  static Animation leftArrowAnim;
  static Animation rightArrowAnim;
  static Animation flashAnim;
  static Animation cursorAnim;
  static Animation iconAnim;
  static int titleTicks;
  static boolean savedGameDeclined;
  static boolean onlineEnabled;
  static boolean showNewBadge;
  static int badgeTicks;
  static boolean badgeShown;
  static int menuRow;
  static int confirmChoice;
  static int confirmTextId;
  static int menuPage;
  static int firstVisibleRow;
  static int[] pageRows;
  static int pageTop;
  static int pageBottom;
  static boolean confirmExit;
  static boolean row14Toggle;
  static int pausedScreen;
  static Stack rowHistory;
  static final int[][] customValues;
  static int[] customChoice;
  static int[] lockedRows;
  static boolean cheatActive;
  static int[] cheatKeys;
  static int cheatStep;
  static int drawnPage;
  static boolean noticeOnly;
  static boolean pauseOpen;
  static char[][] loadingTexts;
  static Sprite[] guideSprites;
  static Sprite readySprite3;
  static Sprite readySprite2;
  static Sprite readySprite1;
  static Sprite readySprite4;
  static Sprite boardSprite;
  static Sprite frameSheet;
  static Sprite altCursorSprite;
  static Sprite cursorSprite;
  static Sprite glowSprite;
  static Sprite hudSprite;
  static Sprite ratingSprite;
  static Sprite duelHudSprite;
  static Sprite playerSideSprite;
  static Sprite cpuSideSprite;
  static Sprite boardOverlay;
  static Sprite boardEffectSprite;
  static Sprite resultSprite;
  static Sprite winSprite;
  static Sprite failSprite;
  static Animation[] guideAnims;
  static Animation readyAnim3;
  static Animation readyAnim2;
  static Animation readyAnim1;
  static Animation readyAnim4;
  static Animation altCursorAnim;
  static Animation boardCursorAnim;
  static Animation highlightAnim;
  static Animation boardEffectAnim;
  static Animation resultAnim;
  static Animation turnTimerAnim;
  static Animation placeFlashAnim;
  static Animation playerScoreAnim;
  static Animation cpuScoreAnim;
  static Animation winAnim;
  static Animation glowAnim;
  static Animation failAnim;
  static Sprite digitSheet;
  static int gameLevel;
  static int frameScheme;
  static int backgroundIndex;
  static int loadSubStep;
  static Sprite chapterIcons;
  static Animation mapCursorAnim;
  static Sprite campaignBackground;
  static Sprite campaignSheet;
  static Animation arrowAnim;
  static Sprite campaignOverlay;
  static Sprite speakerSprite;
  static Animation speakerAnim;
  static int helpPage;
  static int[] messageParams;
  static boolean textRevealing;
  static int revealCount;
  static int textLength;
  static String messageBody;
  static int shopItem;
  static int hintPoints;
  static boolean solverDone;
  static boolean alreadySolved;
  static boolean gridEmpty;
  static String hintText;
  static int unlockTextId;
  static boolean unlockPending;
  static int puzzlesSolved;
  static int duelWins;
  static int campaignState;
  static int dialogPage;
  static boolean speakerIsGuide;
  static boolean speakerSlidesIn;
  static boolean offerLesson;
  static boolean fromLesson;
  static int chaptersOpen;
  static boolean chapterTextPending;
  static boolean dialogOverMap;
  static boolean offerDuelLesson;
  static int selectedGuide;
  static int stateAfterGame;
  static int chapterIndex;
  static boolean mapCursorMoving;
  static String[] dialogLines;
  static int dialogNextState;
  static int dialogBackState;
  static boolean storyFinished;
  static int rowProgress;
  static int chapterRow;
  static boolean lastGameFailed;
  static int lastEffect;
  static int currentTrack;
  static int optionRow;
  static int[] appearanceOptions;
  static int[] savedAppearance;
  static int optionsOrigin;
  static int optionsReturnScreen;
  static int pendingOption;
  static boolean applyingOption;
  static int focusCol;
  static int focusRow;
  static int pendingDigit;
  static int editKind;
  static int eraseEdit;
  static int placeEdit;
  static int refusedEdit;
  static int stateTicks;
  static int noteSlot;
  static int[] timeRanks;
  static int[] accuracyRanks;
  static boolean clockVisible;
  public static Board board;
  static boolean inCampaign;
  static int gameMode;
  static int playState;
  public static int boardIndex;
  static String messageText;
  static byte[][] slotBoards;
  static byte[] slotUsed;
  static int slotMode;
  static int slotIndex;
  static int[] keyIconFlash;
  static int finishTicks;
  static int revealTicks;
  static int moveTicks;
  static int entryTicks;
  static int prevCol;
  static int prevRow;
  static int undoState;
  static int undoCol;
  static int undoRow;
  static int undoValue;
  static short[] undoNotes;
  static long lastTickTime;
  static long clockMillis;
  static int pointsUsed;
  static int accuracyPercent;
  static boolean hasSavedCampaign;
  static boolean tutorialPending;
  static boolean hasSavedPuzzle;
  static boolean resumePuzzle;
  static int moveCount;
  static int mistakeCount;
  static int lowTimeTicks;
  static int readyStep;
  static long timeGiven;
  static long answerStartTime;
  static int rightAnswers;
  static int answerCount;
  static long bestAnswerTime;
  static int answerStreak;
  static int bestAnswerStreak;
  static boolean answerRight;
  static int playerPoints;
  static int cpuPoints;
  static int playerRun;
  static int bestRun;
  static int duelTurns;
  static int boardVariant;
  static int variantsPerBoard;
  static boolean diagonalMode;
  static int puzzleNumber;
  static int resultRating;
  static boolean promptShown;
  static boolean skipSolverIntro;
  static int popupKind;
  static boolean canSavePuzzle;
  static byte[] tutorialBoard;
  static int winHoldTicks;
  static int loseHoldTicks;
  static boolean digitPressed;
  static int textPage;
  static int textX;
  static int textY;
  static int wrapWidth;
  static int arrowOffsetY;
  static int pageType;
  static boolean moveWrapped;
  static int feedbackLevel;
  static int feedbackY;
  static boolean fullRedraw;
  static int drawnPenalties;
  static int revealDrawing;
  static int boardNumber;
  static int seriesLength;
  static int boardRecordSize;
  static byte[][] levelBoards;
  static byte[][][] boardPools;
  static int boardMistakes;
  static int seriesMistakes;
  static long timeLeftSum;
  static int penaltyCount;
  static final int[] stageLengths;
  static boolean entryFits;
  static int duelTurn;
  static int cpuTargetCol;
  static int cpuTargetRow;
  static final int[][] hintKinds;
  static int missStreak;
  static int[] lesson1Script;
  static int[] skipLessonCommands;
  static int[] wrongCellCommands;
  static int[] wrongDigitCommands;
  static int[] retryHintCommands;
  static int[] lesson2Script;
  static int[] lesson3Script;
  static int[] lesson4Script;
  static boolean noMistakeYet;
  static int scriptPos;
  static int stepTicks;
  static int stepTimeout;
  static int stepWaitMode;
  static int tipTextId;
  static boolean awaitingEntry;
  static int lessonDigit;
  static int markedRowCount;
  static int markedColumnCount;
  static int markedBoxCount;
  static int[] markedRows;
  static int[] markedColumns;
  static int[] markedBoxes;
  static int targetCell;
  static int pointerCell;
  static boolean marksBlink;
  static int outlineArea;
  static int lessonReturnCode;
  static int hudHighlight;
  static int markerBlink;
  static int lessonNumber;
  static final int[] dropPointTargets;
  static int earnedAchievement;
  static int[] classicSolved;
  static int seriesWins;
  static int streakGoalsMet;
  static int rowsClearedTotal;
  static int hintType;
  static int[] dropPointTotals;
  static int[] achievementTiers;
  static boolean[] achievementDirty;
  static int achievementIndex;
  static Sprite dropSprite;
  static Sprite dropBackdrop;
  static Animation bonusCellAnim;
  static Animation rowClearAnim;
  static Animation missAnim;
  static Animation bonusClearAnim;
  static boolean roundWon;
  static boolean dropTutorialPending;
  static int dropTutorialStep;
  static int[][] boardCells;
  static int frontRow;
  static int visibleRows;
  static int[][] rowGaps;
  static int dropState;
  static int dropCursorColumn;
  static int dropCursorX;
  static int dropCursorDigit;
  static int firstGapDigit;
  static int secondGapDigit;
  static int pieceColumn;
  static int pieceY;
  static int pieceDigit;
  static int fallSpeed;
  static int rowSpawnSeconds;
  static int lastRowSpawnSecond;
  static boolean rowSolved;
  static boolean landedInGap;
  static boolean roundOver;
  static int dropBoardX;
  static int dropBoardEndX;
  static int dropBoardSpeed;
  static int dropStateTicks;
  static int roundScore;
  static final int[] rowCountBonus;
  static final int[] levelPointBonus;
  static int streakBonus;
  static int correctStreak;
  static int missPenaltyRows;
  static int rowsCleared;
  static int goalType;
  static final int[][] goalTargets;
  static boolean bonusSoundPlayed;
  static int rowsSinceBonus;
  static int[] bonusCell;
  static boolean bonusActive;
  static int bonusX;
  static int bonusY;
  static boolean bonusCaught;
  static int bonusFallSpeed;
  static int dropsMade;
  static int gapHits;
  static int bestRoundScore;
  static final int[] secondGapChance;
  static boolean frontRowBlink;
  static int slideFromPage;
  static int slideToPage;
  static int slideFromTop;
  static int slideFromBottom;
  static int slideToTop;
  static int slideToBottom;
  static int slideFromItem;
  static int slideToItem;
  static int extrasLabelId;
  static int slideOffset;
  static boolean slideBack;
  public static Sprite largeFont;
  public static Sprite extrasFont;
  public static Sprite textFont;
  public static Sprite pageFont;
  public static Sprite noteSprite;
  static Sprite hudFont;
  static byte[] fontData;
  static int loaderStep;
  static int loadPercent;
  static int loaderScreen;
  static int loadTarget;
  static int controlScheme;
  static int controlsFrom;
  static boolean listDirty;
  static int listIndex;
  static String stringsFile;
  static String[] listItems;
  static boolean stateChanged;
  static int introPhase;
  static int lastScreenId;
  /**
   * This is a single RMS record store shared by all save and load code. It has to be closed by
   * whoever opened it before it can be reopened cleanly.
   */
  private static RecordStore recordStore;

    static {
        timeRatingRanges = new int[][]{
                {240, 600, 600, 1200, 900, 1800, 1200, 2400, 1200, 2400},
                {8, 40, 8, 40, 4, 20, 4, 20, 4, 20},
                {2, 10, 4, 20, 8, 30, 16, 40, 16, 40}
        };

        moveRatingRanges = new int[][]{
                {20, 80, 20, 70, 20, 50},
                {6, 10, 4, 8, 1, 5}
        };

        mistakeRatingRanges = new int[][]{
                {20, 40, 10, 30, 0, 20},
                {6, 10, 4, 8, 1, 5}
        };

        levelTable = new int[]{
                1, 1, 4, 6, 6,
                5, 7, 3,
                5, 10, 7,
                1, 2, 3, 6, 8, 8,
                1, 8, 6, 3,
                3,
                -1, -1
        };

        timeGradeLimits = new int[][]{
                {22, 22, 18, 14, 10, 9, 8, 7, 6, 5},
                {32, 32, 28, 24, 20, 18, 16, 14, 12, 10},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16},
                {55, 55, 50, 45, 39, 36, 33, 30, 27, 24},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}
        };

        accuracyGradeLimits = new int[][]{
                {10, 10, 20, 30, 40, 50, 60, 70, 75, 80},
                {15, 15, 25, 35, 45, 55, 65, 75, 80, 85},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90},
                {25, 25, 35, 45, 55, 65, 75, 85, 90, 95},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}
        };

        graphRevealWidth = 0;
        // -1 means no track is waiting; renderFrame puts it back to -1 after starting one.
        resumeTrack = -1;
        needFullScreen = true;
        // -100 is the no-key value; keyReleased puts heldKeyCode back to it.
        lastKeyCode = -100;
        heldKeyCode = -100;
        valueBytesRead = 0;
        stringCounts = new int[]{14, 208, 253};
        // One table per entry of stringCounts.
        labelTable = new String[stringCounts.length][];
        puzzleBankSizes = new int[]{125, 125, 125, 125, 100};
        timedBoardCounts = new int[]{50, 50, 50};
        onlineService = null;
        registrationDone = false;
        rankingMenuLabels = new int[]{154, 155, 156};
        rankingMenuSize = rankingMenuLabels.length;
        inputChar = '\0';
        inputText = "";
        lastTapKey = 0;
        tapIndex = 0;
        lastKeyTime = 0L;
        timesToSend = new int[5];
        // Characters cycled through by each numeric key during text entry.
        keyChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        onlineMenuRow = 0;
        requestPhase = 0;
        requestResult = -1;
        typedKey = -1;
        cursorBlink = false;
        blinkCounter = 0;
        inputSettled = false;
        rankedGame = false;
        hasTimeToSend = false;
        onlineNoticeSeen = false;
        savedGameDeclined = false;
        showNewBadge = true;
        badgeShown = true;
        confirmChoice = -1;
        confirmTextId = -1;
        confirmExit = false;
        row14Toggle = false;
        rowHistory = new Stack();
        customValues = new int[][]{
                {0, 1, 2},
                {5, 10, 15, 20},
                {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                {-1, 15, 30, 45, 60}
        };
        customChoice = new int[4];
        lockedRows = new int[15];
        cheatKeys = new int[]{524288, 2, 8, 128, 512, 524288};
        drawnPage = -1;
        noticeOnly = false;
        pauseOpen = false;
        // Localized loading captions.
        loadingTexts = new char[][]{{'L', 'O', 'A', 'D', 'I', 'N', 'G', '.', '.', '.'},
                {'C', 'H', 'A', 'R', 'G', 'E', 'M', 'E', 'N', 'T', '.', '.', '.'},
                {'L', '\u00c4', 'D', 'T', '.', '.', '.'}, {'C', 'A', 'R', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'I', 'C', 'A', 'M', 'E', 'N', 'T', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'R', 'E', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'A', ' ', 'C', 'A', 'R', 'R', 'E', 'G', 'A', 'R', '.', '.', '.'},
                {'Y', '\u00dc', 'K', 'L', '\u00dc', 'Y', 'O', 'R', '.', '.', '.'},
                {'\u0417', '\u0410', '\u0413', '\u0420', '\u0423', '\u0417', '\u041a', 'A', '.', '.', '.'},
                {'W', 'C', 'Z', 'Y', 'T', 'Y', 'W', 'A', 'N', 'I', 'E', '.', '.', '.'},
                {'N', 'A', '\u010c', '\u00cd', 'T', '\u00c1', 'M', '.', '.', '.'}};
        guideSprites = new Sprite[2];
        guideAnims = new Animation[2];
        gameLevel = 0;
        shopItem = 0;
        hintPoints = 0;
        hintText = "";
        offerLesson = true;
        chaptersOpen = 1;
        offerDuelLesson = true;
        dialogNextState = -1;
        dialogBackState = -1;
        lastEffect = -1;
        currentTrack = -1;
        appearanceOptions = new int[3];
        savedAppearance = new int[3];
        focusCol = -1;
        focusRow = -1;
        pendingDigit = -1;
        eraseEdit = 0;
        placeEdit = 1;
        refusedEdit = 2;
        timeRanks = new int[21];
        accuracyRanks = new int[21];
        board = new Board();
        slotBoards = new byte[5][162];
        slotUsed = new byte[5];
        keyIconFlash = new int[3];
        finishTicks = 0;
        undoNotes = new short[4];
        pointsUsed = 0;
        accuracyPercent = 0;
        variantsPerBoard = 1296;
        diagonalMode = false;
        moveWrapped = true;
        fullRedraw = false;
        drawnPenalties = -1;
        revealDrawing = 0;
        boardRecordSize = 243;
        stageLengths = new int[]{350, 340, 330, 320, 310, 300, 290, 275, 250, 235, 220};
        hintKinds = new int[][]{{1, 2, 3, 6, 6, 6}, {1, 2, 3, 6, 6, 6}, {1, 1, 2, 3, 4, 6, 6}, {1, 1, 2, 3, 4, 6},
                {1, 2, 1, 2, 3, 4, 5, 6, 6}, {1, 2, 1, 2, 3, 4, 5, 6}};
        lesson1Script = new int[]{1, 87, 2, 0, -1, 1, 88, 2, 0, -1, 1, 89, 2, 0, -1, 23, 70, 2, 5, -1, 1, 90, 2, 0, -1, 1, 91, 2,
                0, -1, 1, 92, 2, 0, -1, 1, 93, 2, 0, -1, 8, 0, 8, 3, 8, 8, 3, 0, 1, 94, 2, 0, -1, 8, 63, 8, 72, 8, 9, 9,
                3, 9, 8, 4, 0, 1, 95, 2, 0, -1, 9, 63, 9, 72, 8, 19, 8, 20, 5, 0, 1, 96, 2, 0, -1, 9, 0, 9, 9, 9, 19, 9,
                20, 1, 97, 2, 0, -1, 24, 1, 23, 70, 2, 5, -1, 24, 0, 1, 98, 2, 0, -1, 1, 99, 2, 0, -1, 11, 1, 12, 1, 1,
                100, 2, 0, -1, 11, 1, 1, 101, 2, 0, -1, 11, 1, 1, 102, 2, 0, -1, 11, 1, 1, 103, 2, 0, -1, 10, 1, 6, 0,
                6, 9, 11, 1, 13, 1, 15, 0, 15, 5, 15, 9, 15, 17, 1, 104, 2, 0, -1, 9, 0, 9, 9, 11, 1, 10, 1, 6, 19, 15,
                19, 15, 37, 13, 2, 1, 105, 2, 0, -1, 10, 1, 6, 0, 6, 9, 11, 1, 15, 20, 8, 20, 1, 106, 2, 0, -1, 9, 0, 9,
                9, 9, 19, 11, 1, 1, 107, 2, 0, -1, 11, 1, 1, 108, 2, 0, -1, 10, 2, 6, 0, 6, 9, 15, 0, 15, 9, 15, 54, 13,
                4, 11, 1, 1, 109, 2, 0, -1, 8, 19, 15, 19, 11, 1, 1, 110, 2, 0, -1, 9, 0, 9, 9, 11, 1, 1, 111, 2, 0, -1,
                10, 9, 6, 0, 15, 0, 15, 7, 13, 3, 11, 1, 1, 112, 2, 0, -1, 8, 9, 15, 9, 11, 1, 1, 113, 2, 0, -1, 9, 0,
                11, 1, 1, 114, 2, 0, -1, 11, 1, 1, 115, 2, 0, -1, 11, 1, 1, 116, 2, 0, -1, 16, 0, 19, 40, 1, 117, 2, 0,
                -1, 18, 0, 2, 4, -1, 20, 1, 17, 0, 1, 118, 2, 0, -1, 1, 126, 2, 0, -1, 21, 0, 2, 5, -1, 20, 1, 1, 119,
                2, 0, -1, 1, 123, 2, 0, -1, 1, 124, 2, 0, -1, 1, 121, 2, 0, -1, 1, 125, 2, 0, -1, 22, 1, -1};
        skipLessonCommands = new int[]{22, 1};
        wrongCellCommands = new int[]{20, 1, 16, 0, 1, 117, 2, 0};
        wrongDigitCommands = new int[]{20, 1, 1, 120, 2, 0};
        retryHintCommands = new int[]{20, 1, 1, 127, 2, 0};
        lesson2Script = new int[]{1, 128, 2, 0, -1, 1, 129, 2, 0, -1, 1, 130, 2, 0, -1, 1, 131, 2, 0, -1, 25, 131, 23, 30, 15, 1,
                2, 5, -1, 25, 131, 23, 30, 15, 2, 2, 5, -1, 1, 132, 2, 0, -1, 25, 132, 23, 30, 15, 3, 2, 5, -1, 25, 132,
                23, 30, 15, 4, 2, 5, -1, 1, 133, 2, 0, -1, 25, 133, 23, 30, 15, 5, 2, 5, -1, 1, 134, 15, 6, 2, 0, -1, 6,
                7, 2, 5, -1, 20, 1, 1, 135, 15, 7, 2, 0, -1, 25, 135, 15, 8, 2, 0, -1, 1, 136, 15, 6, 26, 2, 2, 0, -1,
                1, 137, 15, 6, 2, 0, -1, 22, 1, -1};
        lesson3Script = new int[]{1, 138, 15, 1, 2, 0, -1, 1, 139, 15, 2, 2, 0, -1, 1, 140, 15, 3, 2, 0, -1, 1, 141, 2, 0, -1, 1,
                142, 8, 28, 2, 0, -1, 1, 143, 9, 28, 10, 5, 6, 28, 6, 30, 2, 0, -1, 22, 1, -1};
        lesson4Script = new int[]{1, 144, 15, 1, 2, 0, -1, 1, 145, 15, 1, 2, 0, -1, 1, 146, 15, 2, 2, 0, -1, 1, 147, 15, 3, 2, 0,
                -1, 1, 148, 15, 3, 2, 0, -1, 1, 149, 15, 4, 2, 0, -1, 1, 150, 26, 2, 2, 0, -1, 22, 1, -1};
        tipTextId = -1;
        markedRows = new int[9];
        markedColumns = new int[9];
        markedBoxes = new int[9];
        targetCell = -1;
        dropPointTargets = new int[]{7000, 9000, 12000};
        classicSolved = new int[5];
        seriesWins = 0;
        streakGoalsMet = 0;
        rowsClearedTotal = 0;
        hintType = 0;
        dropPointTotals = new int[3];
        achievementTiers = new int[15];
        achievementDirty = new boolean[15];
        fallSpeed = 12;
        rowSpawnSeconds = 10;
        lastRowSpawnSecond = 0;
        dropBoardX = 33;
        dropBoardEndX = 195;
        dropBoardSpeed = 0;
        rowCountBonus = new int[]{50, 100, 150, 200, 250, 300, 300, 300, 300};
        levelPointBonus = new int[]{0, 100, 200};
        streakBonus = 0;
        goalTargets = new int[][]{{180, 6000, 30}, {240, 8000, 60}, {300, 12000, 90}};
        bonusSoundPlayed = false;
        rowsSinceBonus = 0;
        bonusCell = new int[]{0, 0};
        bonusActive = false;
        bonusCaught = false;
        bonusFallSpeed = 5;
        dropsMade = 0;
        gapHits = 0;
        bestRoundScore = 0;
        secondGapChance = new int[]{30, 60, 90};
        loaderStep = 0;
        loadPercent = 0;
        stringsFile = null;
        listItems = new String[]{"/18"};
        lastScreenId = -1;
    }

    public GameCanvas(Object midletObj, Object displayObj) {
        screenId = -1;
        frameBusy = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        // Runs while frameBusy is true, so paints triggered by the display switch skip
        // renderFrame.
        enterFullScreen();
        frameBusy = false;
        // Starts the frame-delta clock, so the first frame measures from construction.
        lastPaintTime = System.currentTimeMillis();
    }

    protected final void initialize() {
        // Setup runs only while screenId is negative.
        if (screenId >= 0) {
            return;
        } else {
            onlineService = new AppConfig(GloftPLS2.instance);
            random = new Random();
            switchScreen(0);
            hasSavedCampaign = false;

            try {
                // getAppProperty returns null when the attribute is absent, which makes trim throw
                // and the catch sets onlineEnabled to true. Only a present value other than "1"
                // leaves it false.
                onlineEnabled = GloftPLS2.instance.getAppProperty("HAS-ONLINE").trim().equals("1");
            } catch (Exception exception) {
                onlineEnabled = true;
            }

            hasSavedPuzzle = false;
            tutorialPending = true;
            appearanceOptions[1] = -1;
            appearanceOptions[2] = -1;
            byte[] stateBytes = readRecord("PlatinumSudoku2");
            DeviceInfo.setup(midlet, GloftPLS2.canvas, 208, 208);
            if (stateBytes != null) {
                loadState(stateBytes, 1);
                loadState(stateBytes, 0);
                loadState(stateBytes, 2);
                loadState(stateBytes, 3);
                loadSavedGame();
            } else {
                // No saved record yet: build a fresh one and store it.
                byte[] newRecord;
                // A new record is a fixed 1740-byte buffer, written back under the same record
                // name it was read from.
                saveState(newRecord = new byte[1740], 5);
                clearRankings();
                lockDefaultEntries();
                saveState(newRecord, 1);
                writeRecord("PlatinumSudoku2", newRecord);
            }

            // The first run call happens on this new thread; later frames run through
            // display.callSerially.
            new Thread(this).start();
        }
    }

    private static void releaseChunks() {
        loadedChunks = null;
        // Dropping the loaded chunks before the collector runs lets their memory be reclaimed
        // before the MIDlet is destroyed.
        System.gc();
    }

    protected static void pauseGame() {
        // Skipped when already paused, and when a resume has not yet been followed by a rendered
        // frame (resumeHandled still set).
        if (!appPaused && !resumeHandled) {
            try {
                stopSound();
                if (screenId == 8 && gameMode == 0 && !inCampaign) {
                    persistState(2);
                }

                if (screenId == 15) {
                    persistState(4);
                }

                if (screenId == 8 && isActiveState()) {
                    pausedScreen = screenId;
                    dialogPanelAnim.setAnimation(0, false);
                    resumeTrack = -1;
                    enterPauseMenu();
                }

                if (screenId == 23 && gameMode == 7 && !roundOver) {
                    pausedScreen = screenId;
                    dialogPanelAnim.setAnimation(0, false);
                    enterPauseMenu();
                }

                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

            // appPaused is set even if saving failed, since exceptions above are swallowed.
            appPaused = true;
        }
    }

    protected static void resumeGame() {
        if (!resumeHandled) {
            resumeHandled = true;
            fullRedraw = true;
            if (appPaused) {
                appPaused = false;
                if (confirmChoice != -1) {
                    // A confirmChoice of -1 is left alone; any other value becomes 1.
                    confirmChoice = 1;
                }

                justResumed = true;
                // Starts the 25-frame delay before renderFrame restarts a pending track.
                musicDelay = 25;
                // Drops all key state from before the pause, so no key counts as held or pressed
                // after resuming.
                clearInput();

                try {
                    musicPending = true;
                } catch (Exception ignored) {
                }

            }
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        fullRedraw = true;
        drawnPage = -1;
        resumeGame();
    }

    private void enterFullScreen() {
        // needFullScreen starts true and is cleared here, so the switch to full screen happens
        // only once.
        if (needFullScreen) {
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }

            setFullScreenMode(true);
            needFullScreen = false;
        }
    }

    protected static void requestExit() {
        screenId = -1;
    }

    public final void run() {
        try {
            if (screenId >= 0) {
                if (!appPaused) {
                    // Play time advances only on the running game screens.
                    if (screenId == 8 && playState != 8 && playState != 9 && playState != 13 && playState != 11
                            && playState != 16 && playState != 17 && playState != 34
                            || screenId == 23 && gameMode == 7 && dropState != 5 && dropState != 7
                            && dropState != 9) {
                        long playDelta = 0L;
                        // In play state 12 the delta stays 0, so play time is frozen while
                        // lastTickTime keeps moving.
                        if (playState != 12) {
                            playDelta = System.currentTimeMillis() - lastTickTime;
                        }

                        // A gap of two seconds or more, such as one spanning a pause, adds nothing
                        // to the play time.
                        if (playDelta < 2000L) {
                            // In game modes 3 and 5 the clock counts down instead of up.
                            if (gameMode == 3 || gameMode == 5) {
                                clockMillis -= playDelta;
                            } else {
                                clockMillis += playDelta;
                            }
                        }
                    }

                    // Refreshed on every unpaused frame, including screens that count no time, so
                    // time spent elsewhere is not added once play resumes.
                    lastTickTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                }

                // Waits in 10 ms steps until frameDelay has passed since the previous frame;
                // with 41 ms that is about 24 frames per second.
                while (System.currentTimeMillis() - lastFrameTime < frameDelay) {
                    Thread.sleep(10L);
                }

                lastFrameTime = System.currentTimeMillis();
                // Re-queues this Runnable on the event thread, which drives the frame loop. An
                // exception thrown before this line ends the loop, since nothing else queues the
                // next frame.
                display.callSerially(this);
            } else {
                // A negative screenId, as set by requestExit, ends the loop and shuts the MIDlet
                // down.
                releaseChunks();
                GloftPLS2.instance.destroyApp(true);
                midlet.notifyDestroyed();
            }
        } catch (Exception ignored) {
        }

    }

    public final void paint(Graphics graphics) {
        renderFrame(graphics);
    }

    private void renderFrame(Graphics g) {
        // frameBusy also acts as a reentrancy guard. It is true while a frame is being built and
        // while the constructor switches to full screen, and any paint arriving then is skipped.
        if (appPaused || frameBusy) {
            return;
        }

        frameBusy = true;

        if (wasJustPressed(65536) || wasJustPressed(32768)) {
            fullRedraw = true;
        }

        updateInput();

        try {
            updateOnlineScreen();
        } catch (Exception e) {
        }

        frameStartTime = System.currentTimeMillis();
        frameDelta = (int) (frameStartTime - lastPaintTime);

        // Caps the step at one second, so a stall such as a pause or a long garbage collection
        // advances totalMillis by at most 1000 ms in one frame.
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }

        lastPaintTime = frameStartTime;
        totalMillis += frameDelta;
        frameNumber++;

        // Wraps the frame count long before it could overflow an int.
        if (frameNumber > 100000) {
            frameNumber = 0;
        }

        stateChanged = false;

        try {
            graphics = g;

            // A DirectGraphics is bound to one Graphics object, so it is fetched again whenever
            // paint receives a different one.
            if (directGraphics == null || boundGraphics != graphics) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                boundGraphics = graphics;
            }

            updateScreen();

            // Restarts track resumeTrack (0 or 3 to 5) once musicDelay has counted down the 25
            // frames set by resumeGame, then puts it back to -1 so it starts once. Nothing sets
            // resumeTrack to a track, so this never runs.
            if (musicDelay <= 0 && musicPending && (resumeTrack == 0 || (resumeTrack >= 3 && resumeTrack <= 5))) {
                if (resumeTrack == 0) {
                    playTrack(resumeTrack, 1);
                } else {
                    playTrack(resumeTrack, -1);
                }

                resumeTrack = -1;
                musicPending = false;
            }

            if (musicDelay > 0) {
                musicDelay--;
            }
        } catch (Exception ex) {
        }

        // Clearing resumeHandled lets the next resumeGame act again and lets pauseGame run. Both
        // stay blocked between a resume and the end of the next rendered frame.
        resumeHandled = false;
        justResumed = false;
        frameBusy = false;
    }

    protected final void keyPressed(int keyCode) {
        // Runs on the event thread. Presses and releases are only collected here as bit flags and
        // merged once per frame in updateInput.
        heldKeyCode = keyCode;
        lastKeyCode = keyCode;
        typedKey = keyCode;
        pressedKey |= flagForCode(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // -100 is the value heldKeyCode starts with, marking that no key is down.
        heldKeyCode = -100;
        typedKey = 0;
        releasedKey |= flagForCode(keyCode);
    }

    // Applies the key presses and releases gathered since the last frame.
    private static void updateInput() {
        int prevKeys = heldKeys;
        // Releases are cleared before presses are set, so a key pressed and released between two
        // frames still counts as held, and as just pressed, for this frame.
        heldKeys &= ~releasedKey;
        heldKeys |= pressedKey;

        // In game mode 7 only the release bits of keys pressed again in this frame are kept, so
        // such a tap is released on the next frame. All other release bits are dropped here.
        if (gameMode == 7) {
            releasedKey &= pressedKey;
        }

        pressedKey = 0;
        // Bits set now but not on the previous frame; for example, previous 0b0010 and current
        // 0b0110 give 0b0100.
        justPressedKeys = heldKeys & ~prevKeys;
    }

    private static void clearInput() {
        heldKeys = 0;
        justPressedKeys = 0;
        pressedKey = 0;
        releasedKey = 0;
    }

    private static boolean wasJustPressed(int keyFlag) {
        // True only on the frame a key goes down, while isKeyHeld stays true for every frame it is
        // held.
        return (justPressedKeys & keyFlag) != 0;
    }

    private static boolean isKeyHeld(int keyMask) {
        return (heldKeys & keyMask) != 0;
    }

   // Maps a key code to its bit in the key state mask.
   private static int flagForCode(int code) {
      // Digits 0 to 9 map to bits 0 to 9, and codes -1 to -8 to bits 10 to 17. '*' and '#' take
      // bits 18 and 19, and -10 and -11 take bits 20 and 21. -9 and unknown codes give 0.
      switch(code) {
      case -11:
         return 2097152;
      case -10:
         return 1048576;
      case -9:
      default:
         return 0;
      case -8:
         return 131072;
      case -7:
         return 65536;
      case -6:
         return 32768;
      case -5:
         return 16384;
      case -4:
         return 8192;
      case -3:
         return 4096;
      case -2:
         return 2048;
      case -1:
         return 1024;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      }
   }

   private static int randomRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value = random.nextInt();
         if (value < 0) {
            value *= -1;
         }

         // For max above min, the result lies in [min, max).
         return min + value % (max - min);
      }
   }

   // Opens a packed resource and reads its block table.
   static void loadResource(String path) throws Exception {
      // The same path returns at once without reopening, even if the stream has since been closed.
      // seekTo clears resourceName to get round this.
      if (null != resourceName && path.compareTo(resourceName) == 0) {
         return;
      } else {
         closeStream();
         resourceName = path;
         resourceStream = openStream(resourceName);
         // Header layout, all little-endian 16-bit: total entry count, block count, then the first
         // entry index of each block.
         entryCount = (short)readShort();
         blockCount = (short)readShort();
         blockStarts = new short[blockCount];

         for(int i = 0; i < blockCount; ++i) {
            blockStarts[i] = (short)readShort();
         }

         currentBlock = 0;
         // Read right after the header, so block 0's offsets count the header bytes too.
         loadBlockOffsets();
      }
   }

   private static InputStream openStream(String name) {
      return getResource(name);
   }

   private static InputStream getResource(String name) {
      // A name without a leading "/" is resolved against String's package, java.lang.
      return name.getClass().getResourceAsStream(name);
   }

   private static void loadBlockOffsets() throws Exception {
      int length;
      // The last block has no following start index, so its entry count comes from the header
      // total in entryCount.
      if (currentBlock == blockCount - 1) {
         length = entryCount - blockStarts[currentBlock];
      } else {
         length = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
      }

      // One more offset than entries, so each entry's length is the difference of two neighbours.
      packOffsets = new int[length + 1];

      for(int i = 0; i < length + 1; ++i) {
         packOffsets[i] = readInt();
      }

   }

   static void closeStream() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }

      resourceOffset = 0;
      // Frees the old stream's buffers on small heaps before a new stream is opened.
      System.gc();
   }

   // Positions the stream at the given entry, switching block files as needed; returns the entry length.
   private static int seekTo(int targetEntry) throws Exception {
      int index;
      // Walks back from the last block to the highest one whose first entry index is not above
      // targetEntry. blockStarts must be ascending for this to pick the right file.
      for(index = blockCount - 1; index >= 0 && blockStarts[index] > targetEntry; --index) {
         ;
      }

      if (currentBlock != index) {
         currentBlock = index;
         closeStream();
         String path;
         if (currentBlock == 0) {
            path = resourceName;
            // resourceName is cleared so that loadResource does not return early on the same name.
            // This forces the base file to be reopened and its header reread, which resets
            // currentBlock to 0 and reloads block 0's offsets.
            resourceName = null;
            loadResource(path);
         } else {
            // Block n above 0 lives in a file named path + "." + n. That file starts directly with
            // its offset table and has no header.
            resourceStream = openStream(resourceName + "." + currentBlock);
            loadBlockOffsets();
         }
      } else if (resourceStream == null) {
         String path;
         if (currentBlock == 0) {
            path = resourceName;
            resourceName = null;
            loadResource(path);
         } else {
            // The block is unchanged, so its offsets are still loaded and only the stream is
            // reopened. closeStream has reset resourceOffset, so skipTo counts from the file start.
            resourceStream = openStream(resourceName + "." + currentBlock);
         }
      }

      // Entry index within the current block. packOffsets holds byte offsets from the start of the
      // block file, so entry i spans packOffsets[i] up to packOffsets[i + 1]. With {0, 10, 25},
      // entry 1 starts at byte 10 and is 15 bytes long.
      index = targetEntry - blockStarts[currentBlock];
      int rel = packOffsets[index];
      int remaining = packOffsets[index + 1] - packOffsets[index];
      skipTo(rel);
      // The first byte of a non-empty entry is consumed into entryLeadByte and is not part of the
      // returned length, so the entry of 15 bytes returns 14.
      if (remaining > 0) {
         entryLeadByte = readUnsignedByte();
         --remaining;
      }

      return remaining;
   }

   static byte[] readBytes(int entryIndex) throws Exception {
      int length = seekTo(entryIndex);
      byte[] bytes = new byte[length];
      readFully(bytes, 0, bytes.length);
      return bytes;
   }

   private static void skipTo(int target) throws Exception {
      if (resourceOffset == target) {
         ;
      } else {
         // A stream cannot rewind, so a backward seek reopens the file. closeStream has zeroed
         // resourceOffset, so the full target is skipped from the start.
         if (resourceOffset > target) {
            closeStream();
            if (currentBlock == 0) {
               resourceStream = openStream(resourceName);
            } else {
               resourceStream = openStream(resourceName + "." + currentBlock);
            }
         } else {
            target -= resourceOffset;
         }

         skipBytes(target);
      }
   }

   private static void skipBytes(int count) throws Exception {
      if (count == 0) {
         ;
      } else {
         if (readBuffer == null) {
            readBuffer = new byte[256];
         }

         while(count > 256) {
            readFully(readBuffer, 0, 256);
            count -= 256;
         }

         if (count > 0) {
            readFully(readBuffer, 0, count);
         }

      }
   }

   private static int readUnsignedByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception ex) {
         ;
      }

      // resourceOffset tracks the absolute position in the open file and advances even when the
      // read failed or hit end of stream.
      ++resourceOffset;
      return value;
   }

   private static int readShort() throws Exception {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   private static int readInt() throws Exception {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
   }

   private static int readFully(byte[] buf, int off, int len) {
      int pos = off;
      int left = len;
      int read = 0;

      try {
         while(left > 0) {
            read = resourceStream.read(buf, pos, left);
            left -= read;
            pos += read;
         }
      } catch (Exception ex) {
         ;
      }

      // The position advances by the full requested length, whatever the reads actually returned.
      resourceOffset += len;
      return len;
   }

   private static Object readObject(int objectEntry) throws Exception {
      seekTo(objectEntry);
      valueBytesRead = 0;
      Object data = readValue(resourceStream);
      // readValue reads the stream directly, so the bytes it consumed, counted in valueBytesRead,
      // are added to keep resourceOffset in step.
      resourceOffset += valueBytesRead;
      return data;
   }

   static void loadChunks(String name) throws Exception {
      // Loaded once. Later calls do nothing while loadedChunks is set. The count and every length are
      // one unsigned byte, so there are at most 255 chunks of 255 bytes each.
      if (loadedChunks == null) {
         InputStream savedStream = resourceStream;
         resourceStream = openStream(name);
         int chunkCount = readUnsignedByte();
         loadedChunks = new byte[chunkCount][];

         for(int i = 0; i < chunkCount; ++i) {
            int chunkLength = readUnsignedByte();
            loadedChunks[i] = new byte[chunkLength];
            readFully(loadedChunks[i], 0, chunkLength);
         }

         resourceStream.close();
         // The stream that was open before is restored after loading.
         resourceStream = savedStream;
      }

   }

   private static void setDrawColor(int color) {
      graphics.setColor(color);
   }

   private static void fillRectangle(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   private static void setClipRect(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   // Decodes a serialized array; the header byte holds the element size, the array type and a wide-length flag.
   private static Object readValue(InputStream in) throws Exception {
      Object result = null;
      int header = readByte(in);
      // The high nibble is the element size and the low three bits are the type. Bit 3 selects a
      // 16-bit length. For example, header 0x1A gives element size 1, type 2 (int[]) and a 16-bit
      // length.
      int elemSize = header >> 4;
      int type = header & 7;
      int length;
      if ((header & 8) != 0) {
         length = readUnsignedShort(in);
      } else {
         length = readByte(in);
      }

      int j;
      switch(type) {
      case 0:
         byte[] bytes = new byte[length];

         for(j = 0; j < length; ++j) {
            bytes[j] = (byte)readByte(in);
         }

         result = bytes;
         break;
      case 1:
         short[] shorts = new short[length];
         int i;
         if (elemSize == 0) {
            for(i = 0; i < length; ++i) {
               // With element size 0, shorts are stored as signed bytes.
               shorts[i] = (byte)readByte(in);
            }
         } else {
            for(i = 0; i < length; ++i) {
               shorts[i] = (short)readUnsignedShort(in);
            }
         }

         result = shorts;
         break;
      case 2:
         int[] ints = new int[length];
         if (elemSize == 0) {
            for(j = 0; j < length; ++j) {
               ints[j] = (byte)readByte(in);
            }
         } else if (elemSize == 1) {
            for(j = 0; j < length; ++j) {
               // The cast sign-extends, so 0xFFFF becomes -1.
               ints[j] = (short)readUnsignedShort(in);
            }
         } else {
            for(j = 0; j < length; ++j) {
               ints[j] = readIntFrom(in);
            }
         }

         result = ints;
         break;
      // Types 3 to 7 are nested arrays, and type & 3 picks byte, short or int, with 3 falling to
      // int. Element size 2 gives 2-D rows, anything else 3-D. Each element carries its own
      // header.
      default:
         Object[] arrays;
         switch(type & 3) {
         case 0:
            if (elemSize == 2) {
               arrays = new byte[length][];
            } else {
               arrays = new byte[length][][];
            }
            break;
         case 1:
            if (elemSize == 2) {
               arrays = new short[length][];
            } else {
               arrays = new short[length][][];
            }
            break;
         default:
            if (elemSize == 2) {
               arrays = new int[length][];
            } else {
               arrays = new int[length][][];
            }
         }

         for(j = 0; j < length; ++j) {
            arrays[j] = readValue(in);
         }

         result = arrays;
      }

      return result;
   }

   private static int readByte(InputStream in) throws Exception {
      int read;
      if ((read = in.read()) >= 0) {
         // Only bytes actually read are counted, so -1 at end of stream adds nothing.
         ++valueBytesRead;
      }

      return read;
   }

   private static int readUnsignedShort(InputStream in) throws Exception {
      return readByte(in) & 255 | (readByte(in) & 255) << 8;
   }

   private static int readIntFrom(InputStream in) throws Exception {
      return readByte(in) & 255 | (readByte(in) & 255) << 8 | (readByte(in) & 255) << 16 | (readByte(in) & 255) << 24;
   }

   // Reads a table of zero-terminated strings into the label table.
   private static void loadStrings(String name, int tableIndex) throws Exception {
      loadResource(name);
      // seekTo consumes the entry's first byte into entryLeadByte, so the strings start at the
      // second byte.
      seekTo(tableIndex);
      // Masked to an unsigned 16-bit count. The loop stops only after this many zero terminators.
      int count = stringCounts[tableIndex] & 0xffff;
      int charCode = 0;
      StringBuffer buffer = new StringBuffer();
      Vector vector = new Vector();
      int stringsRead = 0;

      while(stringsRead < count) {
         charCode = readUnsignedByte() & 255;
         if (charCode == 0) {
            vector.addElement(buffer.toString());
            buffer.setLength(0);
            ++stringsRead;
         } else {
            // Each byte becomes one char, so only single-byte characters survive.
            buffer.append((char)charCode);
         }
      }

      labelTable[tableIndex] = new String[vector.size()];
      vector.copyInto(labelTable[tableIndex]);
   }

   private static String getString(int table, int row) {
      return labelTable[table][row];
   }

   private static int identityOf(int v) {
      return v;
   }

   private static int echo(int v) {
      return v;
   }

   /**
    * A new screen always resets requestPhase. Screen 103 also resets onlineMenuRow.
    */
   private static void setOnlineScreen(int onlineScreen) {
      if (onlineScreen == 103) {
         onlineMenuRow = 0;
      }

      screenId = onlineScreen;
      requestPhase = 0;
   }

   private static void setRequestStep(int nextStep) {
      requestPhase = nextStep;
   }

   // Multi-tap text entry screen; returns the entered text once confirmed, "" on cancel, otherwise null.
   private static String handleTextEntry(String title, String hint, boolean directDigits, int screenOnCancel, int stepOnCancel, int maxLength, Graphics graphics) {
      drawBackdrop();
      drawSmallPanel();
      drawEntryPanel();
      String submitted = null;
      short[] widths = textFont.wrapText(title, 198);
      textFont.setPalette(0);
      textFont.drawWrappedText(graphics, title, widths, 104, 8, 0, -1, 3);
      drawMenuText(textFont, 1, hint, 111, 128, 3);
      int length = inputText.length();
      // A pending multi-tap character counts toward the length that decides the soft key label.
      if (inputChar != 0) {
         ++length;
      }

      if (inputText.length() > 2) {
         drawSoftKeyLabels(3, -1);
      }

      if (length > 0) {
         drawSoftKeyLabels(-1, 4);
      } else {
         drawSoftKeyLabels(-1, 5);
      }

      ++blinkCounter;
      if (blinkCounter > 5) {
         blinkCounter = 0;
         cursorBlink = !cursorBlink;
         if (inputSettled) {
            cursorBlink = true;
         }
      }

      if (0 != inputChar && maxLength > inputText.length()) {
         textFont.measureText(inputText + inputChar);
         int entryTextWidth = Sprite.textWidth;
         drawMenuText(textFont, 1, inputText, 104 - entryTextWidth / 2, 101, 20);
         if (cursorBlink) {
            textFont.measureText("" + inputChar);
            drawMenuText(textFont, 1, "" + inputChar, 104 + entryTextWidth / 2 - Sprite.textWidth + 1, 101, 20);
         }
      } else {
         textFont.measureText(inputText);
         drawMenuText(textFont, 1, inputText, 104 - Sprite.textWidth / 2, 101, 20);
      }

      // Confirming needs more than two committed characters, the same threshold that shows the
      // confirm label. A pending character is committed first if there is room.
      if (wasJustPressed(32768) && 2 < inputText.length()) {
         if (0 != inputChar && maxLength > inputText.length()) {
            inputText = inputText + inputChar;
         }

         submitted = inputText;
         inputText = "";
         inputChar = 0;
      }

      // Input is settled when full or after 1000 ms without a key. While settled, the cursor stays
      // visible.
      if (maxLength == inputText.length()) {
         inputSettled = true;
      } else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
         inputSettled = true;
      } else {
         inputSettled = false;
      }

      if (typedKey == 0) {
         ;
      } else {
         if (typedKey >= 48 && typedKey <= 57) {
            // With directDigits set, keys 1 to 9 enter the last character of their table at once
            // without cycling. Key 0 falls through to the cycling branches.
            if (directDigits && typedKey != 48) {
               if (typedKey != lastTapKey && 0 != inputChar && maxLength > inputText.length() + 1) {
                  inputText = inputText + inputChar;
               }

               tapIndex = (byte)(keyChars[typedKey - 48].length - 1);
               inputChar = keyChars[typedKey - 48][tapIndex];
               lastKeyTime = System.currentTimeMillis();
               lastTapKey = typedKey;
               if (0 != inputChar && maxLength > inputText.length()) {
                  inputText = inputText + inputChar;
               }

               inputChar = 0;
               tapIndex = 0;
            } else if (typedKey != lastTapKey) {
               if (0 != inputChar && maxLength > inputText.length() + 1) {
                  inputText = inputText + inputChar;
               }

               tapIndex = 0;
               inputChar = keyChars[typedKey - 48][tapIndex];
               lastKeyTime = System.currentTimeMillis();
               lastTapKey = typedKey;
            } else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
               if (0 != inputChar && maxLength > inputText.length() + 1) {
                  inputText = inputText + inputChar;
               }

               tapIndex = 0;
               inputChar = keyChars[typedKey - 48][tapIndex];
               lastKeyTime = System.currentTimeMillis();
               lastTapKey = typedKey;
            } else {
               // The same key within 1000 ms cycles. With a 4-character table, index 3 wraps to 0.
               tapIndex = (byte)((tapIndex + 1) % keyChars[typedKey - 48].length);
               inputChar = keyChars[typedKey - 48][tapIndex];
               lastKeyTime = System.currentTimeMillis();
               lastTapKey = typedKey;
            }
         } else if (isClearPressed()) {
            // Clear pulls the last committed character back into the pending slot. With nothing
            // left, it cancels, returns "" and applies the cancel codes only when nonzero.
            if (inputText.length() > 0) {
               inputChar = inputText.charAt(inputText.length() - 1);
               inputText = inputText.substring(0, inputText.length() - 1);
            } else if (inputChar != 0) {
               inputChar = 0;
            } else {
               submitted = "";
               if (0 != screenOnCancel) {
                  setOnlineScreen(screenOnCancel);
               }

               if (0 != stepOnCancel) {
                  setRequestStep(stepOnCancel);
               }

               inputText = "";
               inputChar = 0;
               clearInput();
            }
         }

         // The key is consumed so each press acts once.
         typedKey = 0;
      }

      return submitted;
   }

   private static boolean isClearPressed() {
      return wasJustPressed(65536);
   }

   private static void drawBackdrop() {
      // Without a background layer, the board is redrawn only while fullRedraw is set. An
      // exception leaves the flag set, so the redraw is tried again next frame.
      if (backgroundLayer == null) {
         try {
            if (fullRedraw) {
               if (gameMode != 7) {
                  drawBoard();
                  renderBoard(board);
               } else if (gameMode == 7) {
                  paintFrame();
               }

               fullRedraw = false;
            }
         } catch (Exception ex) {
            ;
         }
      } else {
         backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
      }

   }

   private static void drawSmallPanel() {
      pageSprite.drawFrame(graphics, 27, 104, 104, 0);
   }

   private static void drawLargePanel() {
      pageSprite.drawFrame(graphics, 23, 104, 104, 0);
   }

   private static void drawEntryPanel() {
      pageSprite.drawFrame(graphics, 28, 104, 104, 0);
      backSprites.drawFrame(graphics, 1, 104, 104, 0);
   }

    /**
     * Runs once per tick for the current screen. The request screens share one pattern keyed on
     * requestPhase. Step 0 sends the request. Step 1 polls until getResult() stops returning -1,
     * then calls finishRequest. Step 2 branches on the result. Step 3 waits for a key.
     */
    private static void updateOnlineScreen() throws Exception {
        switch (screenId) {
            // The 65536 key leaves this menu and cancels any pending request first.
            case 103:
                if (wasJustPressed(65536)) {
                    onlineService.cancel();
                    onlineMenuRow = 0;
                    goBack();
                }
                // onlineMenuRow wraps inside 0..rankingMenuSize-1 in both directions.
                if (wasJustPressed(1028)) {
                    onlineMenuRow--;
                    if (onlineMenuRow < 0) {
                        onlineMenuRow = rankingMenuSize - 1;
                    }
                }
                if (wasJustPressed(2304)) {
                    onlineMenuRow++;
                    if (onlineMenuRow >= rankingMenuSize) {
                        onlineMenuRow = 0;
                    }
                }
                // On the first entry, hasTimeToSend decides between screen 121, which submits
                // timesToSend[rankingLevel], and screen 142.
                if (wasJustPressed(49184)) {
                    switch (onlineMenuRow) {
                        case 0:
                            if (hasTimeToSend) {
                                setOnlineScreen(121);
                            } else {
                                setOnlineScreen(142);
                            }
                            break;

                        case 1:
                            setOnlineScreen(125);
                            break;

                        case 2:
                            setOnlineScreen(126);
                            break;

                        default:
                            break;
                    }
                }
                // onlineMenuRow stays below rankingMenuSize (3) on this screen, so this switch to
                // screen 127 never happens.
                switch (onlineMenuRow) {
                    case 12:
                        setOnlineScreen(127);
                        break;

                    default:
                        break;
                }
                break;

            case 104:
                if (wasJustPressed(16416)) {
                    onlineMenuRow = 0;
                    clearInput();
                    setOnlineScreen(105);
                }
                break;

            case 120:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestAccount(null);
                        setRequestStep(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            onlineService.setMessage("");
                            returnFromStack();
                        }
                        // Polling continues in the same tick even after the cancel branch above.
                        onlineService.pollAccount();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            // Results 2, 3 and 25 share one path. It clears the message and
                            // the typed key before screen 130.
                            case 2:
                            case 3:
                            case 25:
                                onlineService.setMessage("");
                                setOnlineScreen(130);
                                typedKey = 0;
                                break;

                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            case 5:
                                // The message is copied into inputText before setMessage("") clears
                                // it. Reversing these two lines would lose the text shown on
                                // screen 131.
                                inputText = onlineService.message;
                                onlineService.setMessage("");
                                setOnlineScreen(131);
                                typedKey = 0;
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(16416)) {
                            goBack();
                            rankedGame = false;
                            break;
                        }
                        if (wasJustPressed(65536)) {
                            returnFromStack();
                        }
                        break;
                }
                break;

            case 121:
                switch (requestPhase) {
                    case 0:
                        // rankingLevel indexes timesToSend. The time sent is the stored one for
                        // that level.
                        onlineService.submitScore(timesToSend[rankingLevel], rankingLevel);
                        setRequestStep(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            openRankingMenu();
                        }
                        onlineService.pollSubmit();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            openRankingMenu();
                        }
                        break;
                }
                break;

            case 140:
            case 141:
                if (wasJustPressed(65536)) {
                    // In standalone mode the error screen leaves the same way as goBack. Otherwise
                    // it returns to the main menu at the row pushed before the request.
                    if (onlineService.standalone) {
                        goBack();
                    } else {
                        returnFromStack();
                    }
                }
                break;

            case 142:
                if (wasJustPressed(65536)) {
                    openRankingMenu();
                }
                break;

            case 134:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestRegistration();
                        setRequestStep(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            onlineService.setMessage("");
                            returnFromStack();
                        }
                        onlineService.pollRegistration();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 2:
                            case 3:
                            case 25:
                                onlineService.setMessage("");
                                setOnlineScreen(135);
                                typedKey = 0;
                                break;

                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            case 5:
                                inputText = onlineService.message;
                                onlineService.setMessage("");
                                setOnlineScreen(131);
                                typedKey = 0;
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        break;

                    case 3:
                        registrationDone = true;
                        if (wasJustPressed(16416)) {
                            goBack();
                        }
                        break;
                }
                break;

            case 125:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestRanking(rankingLevel, 10, 0);
                        setRequestStep(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            openRankingMenu();
                        }
                        onlineService.pollRanking();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            openRankingMenu();
                        }
                        break;
                }
                break;

            case 126:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestRank(rankingLevel, 0);
                        setRequestStep(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            openRankingMenu();
                        }
                        onlineService.pollRank();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            // Result 22 is accepted the same way as 0 and moves on to the display
                            // step.
                            case 22:
                                setRequestStep(3);
                                break;

                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            openRankingMenu();
                        }
                        break;
                }
                break;
        }
        // This is a second dispatch on the same screenId. Screens 127 and 128 return here
        // directly. Their cancel goes to 103 without openRankingMenu, so hasTimeToSend is not
        // refreshed on that path.
        switch (screenId) {
            case 127:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestNews(15, "");
                        setRequestStep(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            setOnlineScreen(103);
                        }
                        onlineService.pollNews();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        return;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        return;

                    case 3:
                        if (wasJustPressed(16416)) {
                            setOnlineScreen(103);
                        }
                        if (wasJustPressed(2)) {
                            setOnlineScreen(128);
                        }
                        return;
                }
                return;

            case 128:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestEntry(onlineService.getEntry(0));
                        setRequestStep(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            setOnlineScreen(103);
                        }
                        onlineService.pollEntry();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setRequestStep(2);
                        }
                        return;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setRequestStep(3);
                                break;

                            case -2:
                                setOnlineScreen(140);
                                break;

                            default:
                                setOnlineScreen(141);
                                break;
                        }
                        return;

                    case 3:
                        if (wasJustPressed(16416)) {
                            setOnlineScreen(103);
                        }
                        return;
                }
                return;
        }
    }

    /**
     * hasTimeToSend is refreshed before returning to screen 103, so the confirm on entry 0 picks
     * the right screen.
     */
    private static void openRankingMenu() {
        refreshHasBestTime();
        setOnlineScreen(103);
    }

    /**
     * A zero time for the current ranking level counts as nothing to submit.
     */
    private static void refreshHasBestTime() {
        if (timesToSend[rankingLevel] == 0) {
            hasTimeToSend = false;
            return;
        } else {
            hasTimeToSend = true;
            return;
        }
    }

    /**
     * The return target depends on rankedGame: 103 via openRankingMenu, otherwise screen 26.
     * Input is cleared after either one.
     */
    private static void goBack() {
        if (rankedGame) {
            openRankingMenu();
        } else {
            switchScreen(26);
        }
        clearInput();
    }

    /**
     * popMenuRow gives 0 when the history is empty, so this never fails on an empty stack.
     */
    private static void returnFromStack() {
        changeScene(6, 0, popMenuRow());
    }

    /**
     * Both sprites come from entries of the same resource "/5", read before closeStream.
     * introElapsed is reset here so the intro timer starts from zero.
     */
    private static void loadTitleLayers() throws Exception {
        loadResource("/5");
        splashSprite = new Sprite();
        splashSprite.load(readBytes(0), 0);
        splashSprite.buildPalette(0, 0, -1, -1);
        splashSprite.finishLoading();
        backgroundLayer = new Sprite();
        backgroundLayer.load(readBytes(10), 0);
        backgroundLayer.buildPalette(0, 0, -1, -1);
        backgroundLayer.finishLoading();
        splashAnim = new Animation(splashSprite);
        splashAnim.setAnimation(0, false);
        closeStream();
        introElapsed = 0L;
        setDrawColor(0);
    }

    /**
     * Only splashAnim and splashSprite are dropped. backgroundLayer is kept for the title
     * screen.
     */
    private static void releaseTitleLayers() {
        splashAnim = null;
        splashSprite = null;
    }

    /**
     * introPhase: 0 loads, 1 waits, 2 releases and moves on. frameDelta is added to introElapsed
     * each tick, and phase 1 ends once the sum passes 3500.
     */
    private static void runIntro() throws Exception {
        if (introPhase == 0) {
            loadTitleLayers();
            introPhase = 1;
        } else if (introPhase == 1) {
            introElapsed += frameDelta;
            if (introElapsed > 3500L) {
                introPhase = 2;
            }
        } else if (introPhase == 2) {
            // The title layers are released before the string resources load, so both are not held
            // at once.
            releaseTitleLayers();
            stringsFile = "/18";
            loadResources();
            loadStrings(stringsFile, 0);
            switchScreen(12);
        }
    }

    private static void drawTitleImage() throws Exception {
        setDrawColor(0xffffff);
        // The screen is 208x208, and 104,104 is its centre.
        fillRectangle(0, 0, 208, 208);
        splashAnim.draw(104, 104, 0, true);
    }

    private static void openLanguageList() throws Exception {
        loadResources();
        stringsFile = "/18";
        listIndex = 0;
        // listItems must hold at least one entry.
        stringsFile = listItems[listIndex];
        loadStrings(stringsFile, 0);
        switchScreen(2);
    }

    private static void handleListInput() throws Exception {
        // Either confirm mask opens the selected entry on screen 12.
        if (wasJustPressed(32768) || wasJustPressed(16416)) {
            stringsFile = listItems[listIndex];
            loadStrings(stringsFile, 0);
            switchScreen(12);
        } else if (wasJustPressed(2304)) {
            // Up and down wrap listIndex inside listItems. listDirty asks drawList to repaint on
            // the next frame.
            clearInput();
            listIndex++;
            if (listIndex >= listItems.length) {
                listIndex = 0;
            }
            stringsFile = listItems[listIndex];
            loadStrings(stringsFile, 0);
            listDirty = true;
        } else if (wasJustPressed(1028)) {
            clearInput();
            listIndex--;
            if (listIndex < 0) {
                listIndex = listItems.length - 1;
            }
            stringsFile = listItems[listIndex];
            loadStrings(stringsFile, 0);
            listDirty = true;
        }
    }

    /**
     * Repaints only when listDirty or justResumed is set, and clears listDirty afterwards. Rows
     * are 20 pixels apart from y=69, so index 2 is at y=109.
     */
    private static void drawList() throws Exception {
        if (listDirty || justResumed) {
            if (justResumed) {
                stringsFile = listItems[listIndex];
                loadStrings(stringsFile, 0);
            }
            setDrawColor(0);
            fillRectangle(0, 0, 208, 208);
            setDrawColor(0xff0000);
            drawSoftKeyLabels(1, -1);
            for (int index = 0; index < listItems.length; index++) {
                if (index == listIndex) {
                    drawListCursor(69 + index * 20);
                }
                stringsFile = listItems[index];
                loadStrings(stringsFile, 0);
            }
            listDirty = false;
        }
    }

    private static void drawListCursor(int rowY) {
        setDrawColor(0xff0000);
        // The bar starts 3 pixels above rowY and is 11 high. For rowY 109 it covers y=106..116.
        fillRectangle(0, rowY - 3, 208, 11);
    }

    private static void playLoaderSound() throws Exception {
        SoundPlayer.play(24);
    }

    /**
     * loaderStep advances one stage per call. Stage 6 returns 6, so this branch repeats on every
     * later tick. The first pass shows screen 10 and sets loaderShown, and later passes call
     * changeScene(6, 0, 0). A loaderStep of -1 stops the loader.
     */
    private static void runLoader() throws Exception {
        if (loaderStep == 6) {
            if (!loaderShown) {
                switchScreen(10);
                loaderShown = true;
            } else {
                changeScene(6, 0, 0);
            }
            playTrack(0, 1);
            loadPercent = 100;
        } else if (loaderStep == -1) {
            return;
        }
        loaderStep = loadStage(loaderStep);
    }

    /**
     * Stages 3 and 4 have no case, so they only increment. loadPercent rises through 25, 75 and
     * 100 as the stages complete.
     */
    private static int loadStage(int stage) throws Exception {
        switch (stage) {
            case 0:
                stopSound();
                releaseDropSprites();
                break;

            case 1:
                loadStrings(stringsFile, 1);
                loadStrings(stringsFile, 2);
                loadPercent = 25;
                break;

            case 2:
                pageSprite = new Sprite();
                menuCardSprite = new Sprite();
                backSprites = new Sprite();
                frameSprites = new Sprite();
                arrowLayer = new Sprite();
                dialogPanelSprite = new Sprite();
                iconSprite = new Sprite();
                barImage = new Sprite();
                campaignSheet = new Sprite();
                arrowSprite = new Sprite();
                // The nine sprites read consecutive entries 1..9 of "/5" while one stream is open.
                // campaignSheet reads entry 2 of "/15".
                loadResource("/5");
                pageSprite.load(readBytes(1), 0);
                menuCardSprite.load(readBytes(2), 0);
                backSprites.load(readBytes(3), 0);
                frameSprites.load(readBytes(4), 0);
                arrowLayer.load(readBytes(5), 0);
                dialogPanelSprite.load(readBytes(6), 0);
                iconSprite.load(readBytes(7), 0);
                barImage.load(readBytes(8), 0);
                arrowSprite.load(readBytes(9), 0);
                closeStream();
                loadResource("/15");
                campaignSheet.load(readBytes(2), 0);
                closeStream();
                pageSprite.buildPalette(0, 0, -1, -1);
                pageSprite.finishLoading();
                menuCardSprite.buildPalette(0, 0, -1, -1);
                menuCardSprite.finishLoading();
                arrowSprite.buildPalette(0, 0, -1, -1);
                arrowSprite.finishLoading();
                // The animations are created once their sprites' palettes are built.
                flashAnim = new Animation(pageSprite);
                flashAnim.setAnimation(4, true);
                upArrowAnim = new Animation(pageSprite);
                upArrowAnim.setAnimation(1, true);
                downArrowAnim = new Animation(pageSprite);
                downArrowAnim.setAnimation(0, true);
                leftArrowAnim = new Animation(pageSprite);
                leftArrowAnim.setAnimation(2, true);
                rightArrowAnim = new Animation(pageSprite);
                rightArrowAnim.setAnimation(3, true);
                cursorAnim = new Animation(arrowSprite);
                iconAnim = new Animation(arrowSprite);
                cursorAnim.setAnimation(0, true);
                iconAnim.setAnimation(1, true);
                frameSprites.buildPalette(0, 0, -1, -1);
                new Animation(frameSprites);
                arrowLayer.buildPalette(0, 0, -1, -1);
                arrowLayer.finishLoading();
                dialogPanelSprite.buildPalette(0, 0, -1, -1);
                dialogPanelSprite.finishLoading();
                dialogPanelAnim = new Animation(dialogPanelSprite);
                loadPercent = 75;
                break;

            case 5:
                playLoaderSound();
                loadPercent = 100;
                break;

            case 6:
                loadPercent = 100;
                return 6;
        }
        stage++;
        return stage;
    }

    /**
     * A negative titleTicks is reset to 0 before the increment, so the blink test in
     * drawTitleScreen never sees a negative remainder after the counter wraps.
     */
    private static void updateTitleScreen() throws Exception {
        if (titleTicks < 0) {
            titleTicks = 0;
        }
        titleTicks++;
        if (wasJustPressed(16416)) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawTitleScreen() throws Exception {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        // blinking prompt
        if (titleTicks % 14 > 5) {
            // titleTicks % 14 > 5 holds for 8 of every 14 ticks, from remainder 6 through 13.
            drawMenuText(largeFont, 1, getString(1, 59), 104, 181, 3);
        }
    }

    /**
     * lockedRows has 15 slots, and -1 marks a free one. All slots are cleared before the
     * defaults are added.
     */
    private static void lockDefaultEntries() {
        for (int index = 0; index < lockedRows.length; index++) {
            lockedRows[index] = -1;
        }
        lockEntry(34);
        lockEntry(35);
        lockEntry(44);
        lockEntry(38);
        lockEntry(41);
    }

    /**
     * A button already present is not added twice. When all 15 slots are taken, the button is
     * dropped without notice.
     */
    private static void lockEntry(int button) {
        if (isEntryLocked(button)) {
            return;
        }
        for (int slot = 0; slot < lockedRows.length; slot++) {
            if (lockedRows[slot] == -1) {
                lockedRows[slot] = button;
                return;
            }
        }
    }

    /**
     * Every slot holding the button is cleared, not just the first.
     */
    private static void unlockEntry(int button) {
        for (int slot = 0; slot < lockedRows.length; slot++) {
            if (lockedRows[slot] != button) {
                continue;
            }
            lockedRows[slot] = -1;
        }
    }

    private static boolean isEntryLocked(int button) {
        for (int slot = 0; slot < lockedRows.length; slot++) {
            if (button == lockedRows[slot]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 0 resets cheatStep, inCampaign and rankedGame. Music restarts unless
     * the current screen is one of the listed ones or mode is 5. A failure there is ignored.
     */
    private static void changeScene(int scene, int mode, int row) {
        if (mode == 0) {
            cheatStep = 0;
            inCampaign = false;
            rankedGame = false;
        }
        if (screenId != 6 && mode != 5 && screenId != 10 && screenId != 16
                && screenId != 17 && screenId != 18 && screenId != 105
                && screenId != 30) {
            try {
                stopSound();
                playTrack(0, 1);
            } catch (Exception exception) {
            }
        }
        // Leaving screen 6 starts a fresh history, so pages from the previous session are not
        // popped later.
        if (screenId == 6) {
            rowHistory = null;
            rowHistory = new Stack();
        }
        changeSceneWithTransition(scene, mode, row, 89, 193);
        // Scene sprites are dropped after the switch for scene 6 in mode 0. Mode 15 drops them
        // before the switch instead and also releases the board and its sprites.
        if (scene == 6 && mode == 0) {
            releaseAllSprites();
            speakerSprite = null;
            speakerAnim = null;
        }
        fullRedraw = true;
    }

    private static void changeSceneWithTransition(int scene, int mode,
                                                  int row, int topY, int bottomY) {
        if (scene == 6 && mode == 15) {
            releaseAllSprites();
            speakerSprite = null;
            speakerAnim = null;
            releaseLoadingData();
        }
        // remember the requested scene and show screen 27 in between
        if (screenId == 6 && mode != 16 && mode != 22 && menuPage != 16
                && menuPage != 22) {
            slideFromPage = menuPage;
            slideToPage = mode;
            slideFromTop = pageTop;
            slideFromBottom = pageBottom;
            slideToTop = topY;
            slideToBottom = bottomY;
            slideFromItem = menuRow;
            slideToItem = row;
            switchScreen(27);
        } else {
            switchScreen(scene);
            setSceneState(mode, row, topY, bottomY);
            return;
        }
    }

    /**
     * The value pushed is menuRow, not row. row is returned unchanged.
     */
    private static int pushMenuRow(int row) {
        rowHistory.push(new Integer(menuRow));
        return row;
    }

    private static int popMenuRow() {
        if (rowHistory.empty()) {
            return 0;
        } else {
            return ((Integer) rowHistory.pop()).intValue();
        }
    }

    /**
     * pageRows is chosen by mode, then overridden. For mode 21 the isPausedFromBoard check comes
     * last and wins over the gameMode choice. Mode 22 keeps the previous rows.
     */
    private static void setSceneState(int mode, int row, int topY, int bottomY) {
        menuPage = mode;
        if (menuPage != 22) {
            pageRows = menuPages[mode];
        }
        if (menuPage == 5 && !isPausedFromBoard()) {
            pageRows = pauseMenuNoAppearance;
        }
        if (menuPage == 21 && (gameMode == 4 || gameMode == 5
                || gameMode == 6 || gameMode == 3)) {
            if (gameMode == 5) {
                pageRows = pauseOptionsHelpAndSound;
            } else {
                pageRows = pauseOptionsNoRestart;
            }
        }
        if (menuPage == 21 && !isPausedFromBoard()) {
            pageRows = pauseOptionsHelpAndSound;
        }
        // DeviceInfo mode 2 selects text bank 16, mode 1 bank 17, and any other bank 15.
        if (DeviceInfo.getMode() == 2) {
            extrasLabelId = 16;
        } else if (DeviceInfo.getMode() == 1) {
            extrasLabelId = 17;
        } else {
            extrasLabelId = 15;
        }
        // In mode 0 with no saved game, a value of 0 becomes 1.
        menuRow = menuPage == 0 && !hasSavedCampaign && row == 0 ? row + 1
                : row;
        firstVisibleRow = 0;
        pageTop = topY;
        pageBottom = bottomY;
    }

    // steps through the key sequence in cheatKeys; a full match toggles the cheat flag
    private static void checkCheatCode() {
        // The toggle fires on the tick after the last key of the sequence matches. A wrong key
        // does not reset progress; only changeScene with mode 0 sets cheatStep back to 0.
        if (cheatStep >= cheatKeys.length) {
            cheatActive = !cheatActive;
            cheatStep = 0;
            return;
        }
        if (wasJustPressed(cheatKeys[cheatStep])) {
            cheatStep++;
        }
    }

    private static void updateScene() throws Exception {
        switch (menuPage) {
            // There is no break here, so in mode 0 handleKeyPress also runs in the same tick.
            case 0:
                checkCheatCode();

            case 20:
                handleKeyPress();
                break;

            case 2:
            case 7:
                updateOptions();
                break;

            case 1:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
                handleKeyPress();
                break;
        }
    }

    private static void updatePauseScreen() throws Exception {
        switch (menuPage) {
            // Pause input is ignored in mode 5 until the dialog panel animation has finished.
            case 5:
                if (!dialogPanelAnim.finished) {
                    break;
                }
                updatePauseMenu();
                break;

            case 21:
                updatePauseMenu();
                break;

            case 6:
                handleKeyPress();
                break;
        }
    }

    private static void drawScene() throws Exception {
        int modeChanged;
        if (drawnPage != menuPage) {
            drawnPage = menuPage;
            modeChanged = 1;
        } else {
            modeChanged = 0;
        }
        // The background is reloaded from "/5" if it was released, so every mode can draw it.
        if (backgroundLayer == null) {
            loadResource("/5");
            backgroundLayer = new Sprite();
            backgroundLayer.load(readBytes(10), 0);
            backgroundLayer.buildPalette(0, 0, -1, -1);
            backgroundLayer.finishLoading();
            closeStream();
        }
        if (backgroundLayer != null) {
            // In mode 16 the background is drawn only on the first frame after the mode changes.
            if (menuPage != 16 || modeChanged != 0) {
                backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
            }
        }
        if (extrasFont == null) {
            loadExtrasFont();
        }
        switch (menuPage) {
            case 0:
                menuCardSprite.drawFrame(graphics, 1, 104, 104, 0);
                break;

            case 16:
                pageSprite.drawFrame(graphics, 18, 104, 104, 0);
                frameSprites.drawFrame(graphics, 10, 104, 104, 0);
                downArrowAnim.draw(104, 152, 0, true);
                upArrowAnim.draw(104, 66, 0, true);
                drawMenuText(textFont, 0, getString(1, 106), 24, 39, 20);
                drawMenuText(textFont, 0, new StringBuffer().append(achievementPercent()).append("%").toString(), 184, 39, 24);
                break;

            case 22:
                pageSprite.drawFrame(graphics, 18, 104, 104, 0);
                drawMenuText(largeFont, 0, getString(1, 138), 104, 18, 17);
                pageSprite.drawFrame(graphics, 41, 104, 104, 0);
                barImage.drawFrame(graphics, 0, 104, 104, 0);
                drawMenuText(textFont, 0, getString(1, 136), 10, 44, 20);
                drawMenuText(textFont, 0, getString(1, 137), 158, 135, 24);
                drawMenuText(textFont, 0, getString(1, 133), 81, 147, 20);
                drawMenuText(textFont, 0, getString(1, 134), 81, 158, 20);
                drawMenuText(textFont, 0, getString(1, 135), 81, 169, 20);
                drawGraph();
                drawSoftKeyLabels(-1, 2);
                break;

            default:
                menuCardSprite.drawFrame(graphics, 0, 104, 104, 0);
                break;
        }
        if (menuPage != 22) {
            drawMenuPage(pageTop, pageBottom, 1);
        }
        if (cheatActive) {
            setDrawColor(0xff0000);
            fillRectangle(0, 0, 60, 30);
            drawMenuText(largeFont, 0, "CHEAT", 3, 3, 20);
        }
    }

    /**
     * The pause page's rows are centred vertically, rowHeight (largeFont height plus 8) per row,
     * and moved 13 pixels down.
     */
    private static void drawPauseScreen() throws Exception {
        int rowHeight = largeFont.getHeight(0) + 8;
        if (fullRedraw) {
            if (pausedScreen != 23) {
                drawGameScreen(false);
            } else if (gameMode == 7) {
                paintFrame();
            }
        }
        dialogPanelAnim.draw(104, 104, 0, true);
        // The rows appear only once the panel animation has finished.
        if (dialogPanelAnim.finished) {
            drawMenuPage(
                    (208 - rowHeight * (pageRows.length / 3 - 1)) / 2 + 13,
                    208, 2);
        }
    }

    /**
     * Draws the rows in pageRows, laid out for page, between topY and bottomY, shifted offsetX
     * pixels horizontally, using strings from table and keeping selectedRow in view. It moves
     * the shared firstVisibleRow. Unlike drawMenuPage, this draws no highlight, arrows, dialog
     * or soft keys.
     */
    private static void drawOptionRows(final int topY, final int bottomY, final int table, final int page, final int selectedRow, final int offsetX) throws Exception {
        switch (page) {
            case 0: {
                // The main menu (mode 0) uses card frame 1, and every other page uses frame 0.
                GameCanvas.menuCardSprite.drawFrame(GameCanvas.graphics, 1, 104 + offsetX, 104, 0);
                break;
            }
            default: {
                GameCanvas.menuCardSprite.drawFrame(GameCanvas.graphics, 0, 104 + offsetX, 104, 0);
                break;
            }
        }
        final int rowHeight = GameCanvas.largeFont.getHeight(0) + 8;
        // This is the number of rows that fit in the span; with a font height of 12 each row takes
        // 20 pixels, so 100 pixels hold 5. In mode 0 one row is added for option 75 or 15 when
        // hidden, since hidden rows take no space.
        int rowsShown = (bottomY - topY) / rowHeight;
        if (page == 0 && !GameCanvas.onlineEnabled) {
            ++rowsShown;
        }
        if (page == 0 && !DeviceInfo.isBonusAvailable()) {
            ++rowsShown;
        }
        // pageRows holds a title id in slot 0, then three ints per row at 3*(i+1): option id,
        // soft key layout and action code. So pageRows.length / 3 - 1 is the row count, and 24
        // entries give 7 rows. windowEnd is the exclusive end of the visible window.
        int windowEnd = Math.min(GameCanvas.firstVisibleRow + rowsShown, GameCanvas.pageRows.length / 3 - 1);
        Sprite font;
        // Modes other than 0 and 5 draw rows in textFont; the title always uses largeFont.
        if (page != 0 && page != 5) {
            font = GameCanvas.textFont;
        }
        else {
            font = GameCanvas.largeFont;
        }
        // Slides the window up one row at a time until the selected row is not above
        // firstVisibleRow. In mode 0 it steps one extra row at position 5 while onlineEnabled is
        // set and at position 4 while the bonus is available.
        while (selectedRow < GameCanvas.firstVisibleRow) {
            --GameCanvas.firstVisibleRow;
            --windowEnd;
            if (page == 0 && GameCanvas.firstVisibleRow == 5 && GameCanvas.onlineEnabled) {
                --GameCanvas.firstVisibleRow;
                --windowEnd;
            }
            if (page == 0 && GameCanvas.firstVisibleRow == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.firstVisibleRow;
                --windowEnd;
            }
        }
        // Slides the window down until the selected row falls before its end. The extra steps
        // match the upward loop but are checked in the opposite order.
        while (selectedRow >= windowEnd) {
            ++GameCanvas.firstVisibleRow;
            ++windowEnd;
            if (page == 0 && GameCanvas.firstVisibleRow == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.firstVisibleRow;
                ++windowEnd;
            }
            if (page == 0 && GameCanvas.firstVisibleRow == 5 && GameCanvas.onlineEnabled) {
                ++GameCanvas.firstVisibleRow;
                ++windowEnd;
            }
        }
        // Keeps a hidden saved-game option (id 5) from becoming the first row of the window.
        if (page == 0 && !GameCanvas.hasSavedCampaign && GameCanvas.pageRows[3 * (GameCanvas.firstVisibleRow + 1)] == 5) {
            ++GameCanvas.firstVisibleRow;
            ++windowEnd;
        }
        int nextRowY = topY;
        int rowsEnd = windowEnd;
        // The scroll loops can push the end past the last row, so drawing stops at the row count.
        if (windowEnd >= GameCanvas.pageRows.length / 3 - 1) {
            rowsEnd = GameCanvas.pageRows.length / 3 - 1;
        }
        // A negative title id means the page has no title. Mode 16 draws the title at y 18 and
        // leaves the rows in place. Other modes draw it at y 59 and push the rows down 5 pixels,
        // or 20 in mode 15.
        if (GameCanvas.pageRows[0] >= 0) {
            if (page == 16) {
                drawMenuText(GameCanvas.largeFont, 0, getString(table, GameCanvas.pageRows[0]), 104 + offsetX, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.largeFont, 1, getString(table, GameCanvas.pageRows[0]), 104 + offsetX, 59, 17);
                nextRowY += 5;
                if (page == 15) {
                    nextRowY += 15;
                }
            }
        }
        for (int i = GameCanvas.firstVisibleRow; i < rowsEnd; ++i) {
            // A row hidden here takes no vertical space, because nextRowY only advances for drawn
            // rows. In mode 0, option 75 is shown only while onlineEnabled is set, option 15 only
            // when the bonus is available, and option 5 only with a saved game. In mode 9, a row is
            // shown only when its slotUsed entry is nonzero.
            if ((page != 0 || GameCanvas.onlineEnabled || GameCanvas.pageRows[3 * (i + 1)] != 75) && (page != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.pageRows[3 * (i + 1)] != 15) && (page != 0 || GameCanvas.hasSavedCampaign || GameCanvas.pageRows[3 * (i + 1)] != 5) && (page != 9 || GameCanvas.slotUsed[i] != 0)) {
                // A negative action code marks a toggle row, and its current setting from
                // getOptionLabel is appended to the name.
                if (GameCanvas.pageRows[3 * (i + 1) + 2] < 0) {
                    drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.pageRows[3 * (i + 1)], table), 104 + offsetX, nextRowY + 6, 17);
                }
                else if (page == 14) {
                    drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 32 + offsetX, nextRowY + 6, 20);
                    String settingText;
                    if (i == 3 && GameCanvas.customChoice[i] == 0) {
                        settingText = getString(2, 19);
                    }
                    else if (i == 0) {
                        settingText = getString(table, 27 + GameCanvas.customChoice[i]);
                    }
                    else if (i == 2) {
                        settingText = GameCanvas.customValues[i][GameCanvas.customChoice[i]] + " " + getString(2, 86);
                    }
                    else {
                        settingText = "" + GameCanvas.customValues[i][GameCanvas.customChoice[i]];
                    }
                    drawMenuText(font, 1, settingText, 147 + offsetX, nextRowY + 6, 17);
                }
                else if (GameCanvas.pageRows[3 * (i + 1)] == 15) {
                    // Option 15 takes its label from extrasLabelId, not its own id, and uses
                    // extrasFont when that is loaded.
                    drawMenuText(GameCanvas.extrasFont != null ? GameCanvas.extrasFont : font, 0, getString(table, GameCanvas.extrasLabelId), 104 + offsetX, nextRowY + 6 + 2, 17);
                }
                else {
                    drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 104 + offsetX, nextRowY + 6, 17);
                }
                nextRowY += rowHeight;
            }
        }
    }

    /**
     * Draws page menuPage between topY and bottomY from string table, keeping row menuRow in
     * view, then the open dialog and the soft keys. Mode 21 keeps largeFont for its rows here.
     */
    private static void drawMenuPage(final int topY, final int bottomY, final int table) throws Exception {
        // Mode 16 rows are 3 pixels taller than other pages.
        int rowHeight = GameCanvas.largeFont.getHeight(0) + 8;
        if (GameCanvas.menuPage == 16) {
            rowHeight += 3;
        }
        int rowsShown = (bottomY - topY) / rowHeight;
        if (GameCanvas.menuPage == 0 && !GameCanvas.onlineEnabled) {
            ++rowsShown;
        }
        if (GameCanvas.menuPage == 0 && !DeviceInfo.isBonusAvailable()) {
            ++rowsShown;
        }
        int windowEnd = Math.min(GameCanvas.firstVisibleRow + rowsShown, GameCanvas.pageRows.length / 3 - 1);
        Sprite font;
        if (GameCanvas.menuPage != 0 && GameCanvas.menuPage != 5 && GameCanvas.menuPage != 21) {
            font = GameCanvas.textFont;
        }
        else {
            font = GameCanvas.largeFont;
        }
        while (GameCanvas.menuRow < GameCanvas.firstVisibleRow) {
            --GameCanvas.firstVisibleRow;
            --windowEnd;
            if (GameCanvas.menuPage == 0 && GameCanvas.firstVisibleRow == 5 && GameCanvas.onlineEnabled) {
                --GameCanvas.firstVisibleRow;
                --windowEnd;
            }
            if (GameCanvas.menuPage == 0 && GameCanvas.firstVisibleRow == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.firstVisibleRow;
                --windowEnd;
            }
        }
        while (GameCanvas.menuRow >= windowEnd) {
            ++GameCanvas.firstVisibleRow;
            ++windowEnd;
            if (GameCanvas.menuPage == 0 && GameCanvas.firstVisibleRow == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.firstVisibleRow;
                ++windowEnd;
            }
            if (GameCanvas.menuPage == 0 && GameCanvas.firstVisibleRow == 5 && GameCanvas.onlineEnabled) {
                ++GameCanvas.firstVisibleRow;
                ++windowEnd;
            }
        }
        if (GameCanvas.menuPage == 0 && !GameCanvas.hasSavedCampaign && GameCanvas.pageRows[3 * (GameCanvas.firstVisibleRow + 1)] == 5) {
            ++GameCanvas.firstVisibleRow;
            ++windowEnd;
        }
        int nextRowY = topY;
        int rowsEnd = windowEnd;
        if (windowEnd >= GameCanvas.pageRows.length / 3 - 1) {
            rowsEnd = GameCanvas.pageRows.length / 3 - 1;
        }
        if (GameCanvas.pageRows[0] >= 0) {
            if (GameCanvas.menuPage == 16) {
                drawMenuText(GameCanvas.largeFont, 0, getString(table, GameCanvas.pageRows[0]), 104, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.largeFont, 1, getString(table, GameCanvas.pageRows[0]), 104, 59, 17);
                nextRowY += 5;
                if (GameCanvas.menuPage == 15) {
                    nextRowY += 15;
                }
            }
        }
        if (GameCanvas.menuPage == 0 && GameCanvas.confirmChoice < 0) {
            GameCanvas.upArrowAnim.draw(104, 84, 0, true);
            GameCanvas.downArrowAnim.draw(104, 188, 0, true);
        }
        for (int i = GameCanvas.firstVisibleRow; i < rowsEnd; ++i) {
            if ((GameCanvas.menuPage != 0 || GameCanvas.onlineEnabled || GameCanvas.pageRows[3 * (i + 1)] != 75) && (GameCanvas.menuPage != 0 || GameCanvas.hasSavedCampaign || GameCanvas.pageRows[3 * (i + 1)] != 5) && (GameCanvas.menuPage != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.pageRows[3 * (i + 1)] != 15) && (GameCanvas.menuPage != 9 || GameCanvas.slotUsed[i] != 0)) {
                // The selection highlight is drawn only while no dialog is open.
                if (i == GameCanvas.menuRow) {
                    if (GameCanvas.confirmChoice < 0) {
                        if (GameCanvas.menuPage == 16) {
                            GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 6, 34, nextRowY + 12, 0);
                            GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 8, 124, nextRowY + 10, 0);
                            final String achievementDescription = achievementDescription(i);
                            final short[] lineBreaks = font.wrapText(achievementDescription, 160);
                            font.setPalette(0);
                            // The selected achievement's description wraps at 160 pixels and is
                            // drawn below the list, starting at (24, 162).
                            font.drawWrappedText(GameCanvas.graphics, achievementDescription, lineBreaks, 24, 162, 0, -1, 20);
                        }
                        else {
                            GameCanvas.arrowSprite.drawFrame(GameCanvas.graphics, 0, 104, nextRowY + 9, 0);
                            if (GameCanvas.menuPage != 14 && GameCanvas.screenId != 16) {
                                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 3, 104, nextRowY + 17, 0);
                            }
                        }
                    }
                }
                else if (GameCanvas.menuPage == 16) {
                    GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 9, 124, nextRowY + 9, 0);
                }
                if (GameCanvas.menuPage == 16) {
                    GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, achievementIcon(i), 34, nextRowY + 12, 0);
                    final String achievementText;
                    // With empty achievement text the name is drawn alone. Otherwise both strings
                    // share one y and differ only in their last argument, 17 versus 33.
                    if ((achievementText = achievementTitle(i)).compareTo("") == 0) {
                        drawMenuText(font, 0, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 124, nextRowY + 6, 17);
                    }
                    else {
                        drawMenuText(font, 0, achievementText, 124, nextRowY + 6 + 5, 17);
                        drawMenuText(font, 0, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 124, nextRowY + 6 + 5, 33);
                    }
                }
                else if (GameCanvas.pageRows[3 * (i + 1) + 2] < 0) {
                    drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.pageRows[3 * (i + 1)], table), 104, nextRowY + 6, 17);
                }
                else if (GameCanvas.menuPage == 14) {
                    drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 32, nextRowY + 6, 20);
                    // These are the arrow x positions around the value; rows 1 and 3 use the
                    // narrower pair 135/161.
                    int leftArrowX = 122;
                    int rightArrowX = 172;
                    if (i == 1 || i == 3) {
                        leftArrowX = 135;
                        rightArrowX = 161;
                    }
                    // The left arrow is drawn only when the cursor is above 0.
                    if (GameCanvas.customChoice[i] != 0) {
                        GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 8, leftArrowX, nextRowY + 9, 0);
                    }
                    String settingText;
                    if (i == 3 && GameCanvas.customChoice[i] == 0) {
                        settingText = getString(2, 19);
                    }
                    else if (i == 0) {
                        settingText = getString(table, 27 + GameCanvas.customChoice[i]);
                    }
                    else if (i == 2) {
                        settingText = GameCanvas.customValues[i][GameCanvas.customChoice[i]] + " " + getString(2, 86);
                    }
                    else {
                        settingText = "" + GameCanvas.customValues[i][GameCanvas.customChoice[i]];
                    }
                    // The right arrow is drawn unless the cursor is at the last entry of
                    // customValues[i].
                    if (GameCanvas.customChoice[i] != GameCanvas.customValues[i].length - 1) {
                        GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 9, rightArrowX, nextRowY + 9, 0);
                    }
                    drawMenuText(font, 1, settingText, 147, nextRowY + 6, 17);
                }
                else {
                    if (isEntryLocked(GameCanvas.pageRows[3 * (i + 1)]) && GameCanvas.pageRows[3 * (i + 1)] != 52) {
                        font.measureText(getString(table, GameCanvas.pageRows[3 * (i + 1)]));
                        // Half of 208 minus the text width centers the label on x 104. A 60-pixel
                        // label starts at 74, and its icon at 64.
                        final int lockIconX = (208 - Sprite.textWidth) / 2 - 10;
                        GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 4, lockIconX, nextRowY + 6, 0);
                    }
                    if (GameCanvas.pageRows[3 * (i + 1)] == 75) {
                        font.measureText(getString(table, GameCanvas.pageRows[3 * (i + 1)]));
                        GameCanvas.campaignSheet.drawFrame(GameCanvas.graphics, 15, (208 - Sprite.textWidth) / 2, nextRowY, 0, 0, 0);
                    }
                    if (GameCanvas.pageRows[3 * (i + 1)] == 15) {
                        drawMenuText(GameCanvas.extrasFont != null ? GameCanvas.extrasFont : font, 0, getString(table, GameCanvas.extrasLabelId), 104, nextRowY + 6 + 2, 17);
                    }
                    else {
                        drawMenuText(font, 1, getString(table, GameCanvas.pageRows[3 * (i + 1)]), 104, nextRowY + 6, 17);
                    }
                }
                // Only option 15 gets the badge, and only with string table 1 while showNewBadge is
                // set. badgeShown is the blink phase.
                if (GameCanvas.pageRows[3 * (i + 1)] == 15 && table == 1 && GameCanvas.showNewBadge) {
                    // blink the "NEW!" badge every few frames
                    if (GameCanvas.badgeTicks > 5) {
                        GameCanvas.badgeShown = !GameCanvas.badgeShown;
                        GameCanvas.badgeTicks = 0;
                    }
                    if (GameCanvas.badgeShown) {
                        GameCanvas.textFont.measureText(getString(table, GameCanvas.extrasLabelId));
                        final int badgeLabelX = (208 - Sprite.textWidth) / 2;
                        GameCanvas.textFont.measureText("NEW!");
                        final int badgeWidth = Sprite.textWidth;
                        setDrawColor(16711680);
                        // The box is 6 pixels wider than the badge text and ends 4 pixels before
                        // the centered label. The text sits 2 pixels inside the box.
                        fillRectangle(badgeLabelX - badgeWidth - 10, nextRowY + 6, badgeWidth + 6, GameCanvas.textFont.height + 4);
                        drawMenuText(GameCanvas.textFont, 0, "NEW!", badgeLabelX - badgeWidth - 8, nextRowY + 8, 0);
                    }
                }
                nextRowY += rowHeight;
            }
        }
        // The counter advances once per page draw and resets when it passes 5, so the badge flips
        // every sixth draw.
        ++GameCanvas.badgeTicks;
        // With a dialog open, the panel is drawn over the list and only the left soft key is
        // shown.
        if (GameCanvas.confirmChoice >= 0) {
            drawConfirmDialog();
        }
        drawRowSoftKeys();
    }

    /**
     * Returns the setting text for toggle option labelId from table. Options 16 and 50 both
     * follow SoundPlayer.enabled but use different string pairs, 51 follows confirmExit and 14
     * follows row14Toggle. Any other id gives "".
     */
    private static String getOptionLabel(final int labelId, final int table) throws Exception {
        String label = "";
        switch (labelId) {
            case 16: {
                if (SoundPlayer.enabled) {
                    label = getString(table, 18);
                    break;
                }
                label = getString(table, 19);
                break;
            }
            case 50: {
                if (SoundPlayer.enabled) {
                    label = getString(table, 47);
                    break;
                }
                label = getString(table, 48);
                break;
            }
            case 51: {
                if (GameCanvas.confirmExit) {
                    label = getString(table, 47);
                    break;
                }
                label = getString(table, 48);
                break;
            }
            case 14: {
                if (GameCanvas.row14Toggle) {
                    label = getString(table, 18);
                    break;
                }
                label = getString(table, 19);
                break;
            }
        }
        return label;
    }

    /**
     * The soft key pair comes from the second int of the selected row, and codes outside 1 to 7
     * draw nothing.
     */
    private static void drawRowSoftKeys() throws Exception {
        if (GameCanvas.confirmChoice >= 0) {
            drawSoftKeyLabels(1, -1);
        }
        else {
            switch (GameCanvas.pageRows[3 * (GameCanvas.menuRow + 1) + 1]) {
                case 1: {
                    drawSoftKeyLabels(1, -1);
                    break;
                }
                case 2: {
                    drawSoftKeyLabels(1, 2);
                    break;
                }
                case 3: {
                    drawSoftKeyLabels(-1, 2);
                    break;
                }
                case 4: {
                    drawSoftKeyLabels(9, 10);
                    break;
                }
                case 5: {
                    drawSoftKeyLabels(3, -1);
                    break;
                }
                case 6: {
                    drawSoftKeyLabels(-1, 4);
                    break;
                }
                case 7: {
                    drawSoftKeyLabels(-1, -1);
                    break;
                }
            }
        }
    }

    /**
     * -1 means no label. Screen 12 prints text in the bottom corners, the pair 9/10 prints text
     * over a centered frame, and a right label of 5 prints text over its own frame. Any other
     * value draws an icon frame from arrowLayer.
     */
    private static void drawSoftKeyLabels(final int leftLabel, final int rightLabel) {
        if (GameCanvas.frameSprites != null && leftLabel == 9 && rightLabel == 10) {
            // The palette goes back to 0 right after, so later frameSprites draws use palette 0.
            GameCanvas.frameSprites.setPalette(1);
            GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 4, 104, 104, 0);
            GameCanvas.frameSprites.setPalette(0);
        }
        if (leftLabel != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.largeFont, 0, getString(0, leftLabel), 9, 206, 36);
            }
            else if (leftLabel == 9 && rightLabel == 10) {
                drawMenuText(GameCanvas.largeFont, 0, getString(0, leftLabel), 22, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 1, 104, 104, 0);
            }
        }
        if (rightLabel != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.largeFont, 0, getString(0, rightLabel), 194, 206, 40);
            }
            else if (leftLabel == 9 && rightLabel == 10) {
                drawMenuText(GameCanvas.largeFont, 0, getString(0, rightLabel), 186, 206, 33);
            }
            else if (rightLabel == 5) {
                GameCanvas.frameSprites.setPalette(1);
                GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 5, 104, 104, 0);
                GameCanvas.frameSprites.setPalette(0);
                drawMenuText(GameCanvas.largeFont, 0, getString(0, rightLabel), 186, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 2, 104, 104, 0);
            }
        }
    }

    /**
     * Handles menu input for one frame. The select keys (16416 or 32768) act on the selected row,
     * and the back key (65536) returns to the parent page. Confirming rows use confirmChoice as
     * follows: a press below 0 opens a dialog, a press at 0 carries out the action, and any
     * other value cancels. Every path that closes the dialog sets confirmChoice and
     * confirmTextId to -1.
     */
    private static void handleKeyPress() throws Exception {
        handleMenuNavigation();
        if (wasJustPressed(16416) || wasJustPressed(32768)) {
            // For ids where isEntryLocked is true, select opens an info dialog chosen by id, and a
            // press while that dialog is open closes it. noticeOnly is set even for ids with no
            // dialog.
            if (isEntryLocked(GameCanvas.pageRows[3 * (GameCanvas.menuRow + 1)])) {
                if (GameCanvas.confirmChoice < 0) {
                    switch (GameCanvas.pageRows[3 * (GameCanvas.menuRow + 1)]) {
                        case 34: {
                            askConfirm(198);
                            break;
                        }
                        case 35: {
                            askConfirm(199);
                            break;
                        }
                        case 38:
                        case 41: {
                            askConfirm(201);
                            break;
                        }
                        case 44: {
                            askConfirm(200);
                            break;
                        }
                    }
                    GameCanvas.noticeOnly = true;
                }
                else {
                    GameCanvas.confirmChoice = -1;
                    GameCanvas.confirmTextId = -1;
                }
                playEffect(6);
            }
            else if (GameCanvas.menuPage == 22) {
                GameCanvas.graphRevealWidth = 147;
            }
            else {
                // slideBack is false after a select and true after a back press.
                GameCanvas.slideBack = false;
                switch (GameCanvas.pageRows[3 * (GameCanvas.menuRow + 1) + 2]) {
                    case 1: {
                        changeSceneWithTransition(6, 3, pushMenuRow(0), 95, 181);
                        break;
                    }
                    case 2: {
                        changeSceneWithTransition(6, 2, pushMenuRow(0), 85, 171);
                        break;
                    }
                    case 3: {
                        // The selected row index is pushed onto history before the screen changes.
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        switchScreen(17);
                        break;
                    }
                    case 5: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        switchScreen(18);
                        break;
                    }
                    case 6: {
                        if (GameCanvas.confirmChoice < 0) {
                            askConfirm(56);
                            break;
                        }
                        if (GameCanvas.confirmChoice == 0) {
                            GameCanvas.screenId = -1;
                            break;
                        }
                        GameCanvas.confirmChoice = -1;
                        GameCanvas.confirmTextId = -1;
                        break;
                    }
                    case 11: {
                        if (GameCanvas.hasSavedCampaign) {
                            if (GameCanvas.confirmChoice < 0) {
                                askConfirm(108);
                                break;
                            }
                            if (GameCanvas.confirmChoice == 0) {
                                resetAll();
                                GameCanvas.offerDuelLesson = true;
                                GameCanvas.offerLesson = true;
                                GameCanvas.hasSavedCampaign = false;
                                GameCanvas.resumePuzzle = false;
                                // Answer 0 wipes progress, turns both lesson offers back on, clears
                                // the saved story, persists with code 4 and restarts. Every answer
                                // closes the dialog.
                                persistState(4);
                                beginTransition(25, 0);
                                enterState(0);
                                GameCanvas.inCampaign = true;
                            }
                            GameCanvas.confirmChoice = -1;
                            GameCanvas.confirmTextId = -1;
                            break;
                        }
                        GameCanvas.inCampaign = true;
                        GameCanvas.resumePuzzle = false;
                        beginTransition(25, 0);
                        enterState(0);
                        break;
                    }
                    case 12: {
                        changeSceneWithTransition(6, 1, pushMenuRow(0), 85, 181);
                        break;
                    }
                    case 14: {
                        changeSceneWithTransition(6, 15, pushMenuRow(0), 52, 181);
                        break;
                    }
                    case 15: {
                        if (GameCanvas.hasSavedPuzzle) {
                            if (GameCanvas.confirmChoice < 0) {
                                askConfirm(107);
                                // Unlike the other confirmations, this one sets confirmChoice to 0
                                // directly when its dialog opens.
                                GameCanvas.confirmChoice = 0;
                                break;
                            }
                            // Answer 0 continues the saved puzzle. Any other answer sets
                            // savedGameDeclined and opens page 4.
                            if (GameCanvas.confirmChoice == 0) {
                                GameCanvas.resumePuzzle = true;
                                GameCanvas.gameMode = 0;
                                beginTransition(7, 0);
                            }
                            else {
                                GameCanvas.savedGameDeclined = true;
                                GameCanvas.resumePuzzle = false;
                                changeSceneWithTransition(6, 4, pushMenuRow(0), 73, 181);
                            }
                            GameCanvas.confirmChoice = -1;
                            GameCanvas.confirmTextId = -1;
                            break;
                        }
                        changeSceneWithTransition(6, 4, pushMenuRow(0), 73, 181);
                        break;
                    }
                    case 16: {
                        changeSceneWithTransition(6, 7, pushMenuRow(0), 114, 181);
                        break;
                    }
                    case 17: {
                        GameCanvas.gameMode = 1;
                        GameCanvas.skipSolverIntro = false;
                        beginTransition(7, 0);
                        GameCanvas.inCampaign = false;
                        break;
                    }
                    case 18: {
                        if (GameCanvas.tutorialPending) {
                            GameCanvas.gameMode = 6;
                            setLesson(1);
                            GameCanvas.inCampaign = false;
                            GameCanvas.gameLevel = GameCanvas.menuRow;
                            beginTransition(7, 0);
                            break;
                        }
                        GameCanvas.gameLevel = GameCanvas.menuRow;
                        GameCanvas.gameMode = 0;
                        GameCanvas.resumePuzzle = false;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 20: {
                        // Rows with a nonzero slotUsed entry ask for confirmation first. Other
                        // rows start at once with the same settings.
                        if (GameCanvas.slotUsed[GameCanvas.menuRow] != 0) {
                            if (GameCanvas.confirmChoice < 0) {
                                askConfirm(63);
                                break;
                            }
                            if (GameCanvas.confirmChoice == 0) {
                                GameCanvas.gameMode = 2;
                                GameCanvas.slotMode = 0;
                                GameCanvas.slotIndex = GameCanvas.menuRow;
                                GameCanvas.inCampaign = false;
                                beginTransition(7, 0);
                            }
                            GameCanvas.confirmChoice = -1;
                            GameCanvas.confirmTextId = -1;
                            break;
                        }
                        GameCanvas.gameMode = 2;
                        GameCanvas.slotMode = 0;
                        GameCanvas.slotIndex = GameCanvas.menuRow;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 21: {
                        GameCanvas.gameMode = 2;
                        // Same as action 20 without the confirmation, except slotMode is 1.
                        GameCanvas.slotMode = 1;
                        GameCanvas.slotIndex = GameCanvas.menuRow;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 23: {
                        GameCanvas.gameMode = 3;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 24: {
                        changeSceneWithTransition(6, 11, pushMenuRow(0), 85, 181);
                        break;
                    }
                    case 25: {
                        GameCanvas.inCampaign = true;
                        GameCanvas.resumePuzzle = false;
                        // With tutorialPending and offerLesson both set, a two-line dialog is
                        // built: template 184 filled with string 236 plus selectedGuide, then
                        // string 185. Otherwise state 4 is entered directly.
                        if (GameCanvas.tutorialPending && GameCanvas.offerLesson) {
                            beginTransition(25, 0);
                            GameCanvas.dialogLines = new String[2];
                            GameCanvas.dialogLines[0] = formatMessage(getString(2, 184), new String[] { getString(2, 236 + GameCanvas.selectedGuide) });
                            GameCanvas.dialogLines[1] = getString(2, 185);
                            GameCanvas.dialogNextState = 1;
                            GameCanvas.dialogBackState = 2;
                            break;
                        }
                        beginTransition(25, 0);
                        enterState(4);
                        break;
                    }
                    case 26: {
                        changeSceneWithTransition(6, 12, pushMenuRow(0), 95, 181);
                        break;
                    }
                    case 27: {
                        changeSceneWithTransition(6, 13, pushMenuRow(0), 95, 181);
                        break;
                    }
                    case 28: {
                        GameCanvas.gameLevel = GameCanvas.menuRow;
                        GameCanvas.gameMode = 4;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 29: {
                        GameCanvas.inCampaign = false;
                        GameCanvas.gameLevel = GameCanvas.menuRow;
                        GameCanvas.gameMode = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 30: {
                        GameCanvas.gameLevel = GameCanvas.menuRow;
                        GameCanvas.gameMode = 5;
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 31: {
                        changeSceneWithTransition(6, 17, pushMenuRow(0), 95, 181);
                        break;
                    }
                    case 32: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        // The first press sets onlineNoticeSeen, persists with code 1 and opens
                        // screen 104. A later press clears input and opens 105.
                        if (!GameCanvas.onlineNoticeSeen) {
                            GameCanvas.onlineNoticeSeen = true;
                            persistState(1);
                            setOnlineScreen(104);
                            break;
                        }
                        GameCanvas.onlineMenuRow = 0;
                        clearInput();
                        setOnlineScreen(105);
                        break;
                    }
                    case 33: {
                        // A new cursor array starts every row at entry 0 except row 2, which
                        // starts at entry 6, so customValues[2] needs at least 7 entries.
                        GameCanvas.customChoice = new int[4];
                        GameCanvas.customChoice[2] = 6;
                        changeSceneWithTransition(6, 14, pushMenuRow(0), 92, 181);
                        break;
                    }
                    case 34: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.gameMode = 6;
                        setLesson(1);
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 35: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.gameMode = 6;
                        setLesson(2);
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 36: {
                        GameCanvas.graphRevealWidth = 0;
                        changeSceneWithTransition(6, 22, pushMenuRow(0), 76, 141);
                        break;
                    }
                    case 38: {
                        changeSceneWithTransition(6, 18, pushMenuRow(0), 95, 181);
                        break;
                    }
                    case 39: {
                        changeSceneWithTransition(6, 19, pushMenuRow(0), 114, 181);
                        break;
                    }
                    case 40: {
                        changeSceneWithTransition(6, 20, pushMenuRow(0), 114, 181);
                        break;
                    }
                    case 41: {
                        GameCanvas.onlineMenuRow = 0;
                        setOnlineScreen(26);
                        break;
                    }
                    case 42: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.gameMode = 6;
                        setLesson(3);
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 43: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.gameMode = 6;
                        setLesson(4);
                        GameCanvas.inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 44: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.inCampaign = false;
                        GameCanvas.dropTutorialPending = true;
                        GameCanvas.gameLevel = 0;
                        GameCanvas.gameMode = 8;
                        beginTransition(22, 0);
                        break;
                    }
                    case 45: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        GameCanvas.inCampaign = false;
                        GameCanvas.dropTutorialPending = true;
                        GameCanvas.gameLevel = 0;
                        GameCanvas.gameMode = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 46: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        openExternal();
                        break;
                    }
                    case 48: {
                        rowHistory.push(new Integer(GameCanvas.menuRow));
                        beginTransition(29, 0);
                        break;
                    }
                }
                // The select sound is skipped on page 16 and while confirmChoice is 1.
                if (GameCanvas.confirmChoice != 1 && GameCanvas.menuPage != 16) {
                    playEffect(6);
                }
            }
        }
        else if (wasJustPressed(65536) && GameCanvas.confirmChoice < 0) {
            GameCanvas.slideBack = true;
            switch (GameCanvas.menuPage) {
                case 1:
                case 3:
                case 19: {
                    changeSceneWithTransition(6, 18, popMenuRow(), 95, 181);
                    break;
                }
                case 4:
                case 18:
                case 20: {
                    // Pages 4, 18 and 20 return to page 0 without the transition values.
                    changeScene(6, 0, popMenuRow());
                    break;
                }
                case 6: {
                    changeScene(16, 5, popMenuRow());
                    break;
                }
                case 8:
                case 9: {
                    changeSceneWithTransition(6, 7, popMenuRow(), 114, 181);
                    break;
                }
                case 11:
                case 12:
                case 17: {
                    changeSceneWithTransition(6, 3, popMenuRow(), 95, 181);
                    break;
                }
                case 13:
                case 14: {
                    changeSceneWithTransition(6, 19, popMenuRow(), 114, 181);
                    break;
                }
                case 15:
                case 22: {
                    changeSceneWithTransition(6, 1, popMenuRow(), 85, 181);
                    break;
                }
                case 16: {
                    changeSceneWithTransition(6, 2, popMenuRow(), 85, 171);
                    break;
                }
            }
        }
    }

    private static void updateOptions() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && confirmChoice < 0) {
                slideBack = true;
                if (menuPage == 7) {
                    changeSceneWithTransition(6, 1, popMenuRow(), 85, 181);
                    return;
                }
                changeScene(6, 0, popMenuRow());
            }
        } else {
            slideBack = false;
            switch (pageRows[3 * (menuRow + 1)]) {
                case 49:
                    {
                        rowHistory.push(new Integer(menuRow));
                        controlsFrom = 6;
                        switchScreen(30);
                        break;
                    }
                case 50:
                    // Toggle sound; turning it back on restarts the menu music
                    SoundPlayer.enabled = !SoundPlayer.enabled;
                    if (!SoundPlayer.enabled) {
                        SoundPlayer.stop();
                        break;
                    }
                    playTrack(0, 1);
                    break;
                case 51:
                    confirmExit = !confirmExit;
                    break;
                case 52:
                    // Reset all saved data after confirmation
                    if (confirmChoice < 0) {
                        askConfirm(55);
                        break;
                    }
                    if (confirmChoice == 0) {
                        // The reset first writes default values into this buffer and stores it. It
                        // then applies the same buffer, so what is in memory matches what was
                        // saved.
                        byte[] record = new byte[1740];
                        board = new Board();
                        resetAll();
                        lockDefaultEntries();
                        // 81 is a full 9 x 9 grid.
                        board.givenCount = 81;
                        for (int i1 = 0; i1 < slotUsed.length; i1++) {
                            slotUsed[i1] = 0;
                        }
                        for (int i1 = 0; i1 < achievementTiers.length; i1++) {
                            achievementTiers[i1] = 0;
                            achievementDirty[i1] = false;
                        }
                        for (int i1 = 0; i1 < classicSolved.length; i1++) {
                            classicSolved[i1] = 0;
                        }
                        seriesWins = 0;
                        streakGoalsMet = 0;
                        rowsClearedTotal = 0;
                        hintType = 0;
                        for (int i1 = 0; i1 < dropPointTotals.length; i1++) {
                            dropPointTotals[i1] = 0;
                        }
                        puzzlesSolved = 0;
                        duelWins = 0;
                        bestRoundScore = 0;
                        hasSavedCampaign = false;
                        hasSavedPuzzle = false;
                        tutorialPending = true;
                        offerLesson = true;
                        offerDuelLesson = true;
                        // -1 in a sheet slot means the loader picks a default sheet from the game
                        // mode. Slot 0 is always used as an index, so it is set to 0 instead.
                        appearanceOptions[0] = 0;
                        appearanceOptions[1] = -1;
                        appearanceOptions[2] = -1;
                        clearRankings();
                        saveState(record, 5);
                        writeRecord("PlatinumSudoku2", record);
                        loadState(record, 5);
                    }
                    confirmChoice = -1;
                    confirmTextId = -1;
                    break;
                case 65:
                    // With a free slot the editor starts in it at once. The confirmation (all
                    // slots full) only appears when there is none.
                    if (findFreeSlot() != -1) {
                        gameMode = 2;
                        slotMode = 0;
                        slotIndex = findFreeSlot();
                        inCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    if (confirmChoice < 0) {
                        askConfirm(109);
                        break;
                    }
                    if (confirmChoice == 0) {
                        changeSceneWithTransition(6, 8, pushMenuRow(0), 73, 181);
                    }
                    confirmChoice = -1;
                    confirmTextId = -1;
                    break;
                case 66:
                    // With slot 0 free, confirmation 110 offers to create a puzzle there instead.
                    // Otherwise menu page 9 lists the stored puzzles.
                    if (findFreeSlot() == 0) {
                        if (confirmChoice < 0) {
                            askConfirm(110);
                            break;
                        }
                        if (confirmChoice == 0) {
                            gameMode = 2;
                            slotMode = 0;
                            slotIndex = findFreeSlot();
                            inCampaign = false;
                            beginTransition(7, 0);
                        }
                        confirmChoice = -1;
                        confirmTextId = -1;
                        break;
                    }
                    changeSceneWithTransition(6, 9, pushMenuRow(0), 73, 181);
                    break;
                case 86:
                    changeSceneWithTransition(6, 16, pushMenuRow(0), 76, 141);
                    break;
                default:
                    break;
            }
            // Opening a confirmation leaves confirmChoice at 1, so the plain menu sound is skipped
            // and the confirmation's own sound plays alone.
            if (confirmChoice != 1) {
                playEffect(6);
                return;
            }
        }
    }

    private static void enterPauseMenu() throws Exception {
        changeScene(16, 5, 0);
        // The pause menu starts with an empty history, and any earlier cursor positions are
        // dropped.
        rowHistory = null;
        rowHistory = new Stack();
        SoundPlayer.stop();
        pauseOpen = true;
    }

    private static void resumeMusic() throws Exception {
        // Screen 8 plays track 4 in game mode 4 and track 3 otherwise. Screen 23 plays track 5.
        if (screenId == 8) {
            if (gameMode == 4) {
                playTrack(4, -1);
            } else {
                playTrack(3, -1);
            }
        }
        if (screenId == 23) {
            playTrack(5, -1);
        }
    }

    private static boolean isPausedFromBoard() {
        // True only when the previous screen is 8.
        if (pausedScreen == 8) {
            return true;
        }
        return false;
    }

    private static void updatePauseMenu() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && confirmChoice < 0) {
                if (menuPage == 5) {
                    switchScreen(pausedScreen);
                    // A pending tip is shown again before play continues.
                    if (tipTextId != -1) {
                        showTip(tipTextId);
                        changeState(1);
                    }
                    // The state is saved only with arrow controls while playState is 18.
                    if (isArrowControls() && playState == 18) {
                        persistState(4);
                    }
                    resumeMusic();
                    return;
                }
                if (menuPage == 21) {
                    changeScene(16, 5, popMenuRow());
                }
            }
            return;
        }
        switch (pageRows[3 * (menuRow + 1)]) {
            case 4:
                changeScene(16, 21, pushMenuRow(0));
                break;
            case 5:
                {
                    // The cursor position is pushed so it can be restored when returning from the
                    // subscreen.
                    rowHistory.push(new Integer(menuRow));
                    controlsFrom = 16;
                    switchScreen(30);
                    break;
                }
            case 8:
                switchScreen(pausedScreen);
                if (tipTextId != -1) {
                    showTip(tipTextId);
                    changeState(1);
                }
                if (isArrowControls() && playState == 18) {
                    persistState(4);
                }
                resumeMusic();
                // Selecting the resume option clears pauseOpen. Leaving with the back key does
                // not.
                pauseOpen = false;
                break;
            case 11:
                {
                    // On screen 23 this option asks for confirmation, and confirming sets screenId
                    // to -1. On other screens it pushes the cursor and shows a message.
                    if (pausedScreen == 23) {
                        if (confirmChoice < 0) {
                            askConfirm(56);
                            break;
                        }
                        if (confirmChoice == 0) {
                            screenId = -1;
                        }
                        confirmChoice = -1;
                        confirmTextId = -1;
                        break;
                    }
                    rowHistory.push(new Integer(menuRow));
                    showMessage(20, new int[]{1, 16, -1, 45, 2, 2});
                    break;
                }
            case 12:
                {
                    rowHistory.push(new Integer(menuRow));
                    switchScreen(17);
                    break;
                }
            case 13:
                {
                    rowHistory.push(new Integer(menuRow));
                    optionsOrigin = 8;
                    optionsReturnScreen = 16;
                    openOptions();
                    break;
                }
            case 14:
                if (confirmChoice < 0) {
                    askConfirm(57);
                    break;
                }
                if (confirmChoice == 0) {
                    row14Toggle = true;
                } else {
                    row14Toggle = false;
                }
                confirmChoice = -1;
                confirmTextId = -1;
                break;
            case 15:
                // Restart the current puzzle after confirmation
                if (confirmChoice < 0) {
                    askConfirm(203);
                } else {
                    if (confirmChoice == 0) {
                        if (gameMode == 0) {
                            board.reset();
                            undoState = 0;
                        } else if (gameMode == 2) {
                            board.reset();
                            undoState = 0;
                        } else if (gameMode == 1) {
                            // Game mode 1 gets a fresh board rather than a reset of the current
                            // one.
                            board = new Board();
                            undoState = 0;
                        }
                    }
                    confirmChoice = -1;
                    confirmTextId = -1;
                }
                // This is set even when the press only opened the confirmation.
                fullRedraw = true;
                break;
            case 16:
                SoundPlayer.enabled = !SoundPlayer.enabled;
                if (!SoundPlayer.enabled) {
                    SoundPlayer.stop();
                    break;
                }
                playEffect(6);
                break;
            case 17:
                {
                    // On screen 23 this option asks for confirmation before going back to the main
                    // menu and its music.
                    if (pausedScreen == 23) {
                        if (confirmChoice < 0) {
                            askConfirm(62);
                            break;
                        }
                        if (confirmChoice == 0) {
                            changeScene(6, 0, 0);
                            playTrack(0, 1);
                        }
                        confirmChoice = -1;
                        confirmTextId = -1;
                        break;
                    }
                    rowHistory.push(new Integer(menuRow));
                    showMessage(20, new int[]{1, 16, 6, 44, 2, 2});
                    break;
                }
            default:
                break;
        }
        playEffect(6);
    }

    // Moves the menu cursor, or the yes/no choice while a confirmation is open
    private static void handleMenuNavigation() throws Exception {
        // A negative confirmChoice means no confirmation is open, so the keys move the menu cursor.
        // Otherwise they move the yes/no choice instead.
        if (confirmChoice < 0) {
            if (wasJustPressed(2304)) {
                if (menuPage == 9) {
                    // Options are stored as triples after a leading triple, so the count is
                    // pageRows.length / 3 - 1 and option i's id sits at 3 * (i + 1). With
                    // 15 entries there are 4 options, indices 0 to 3.
                    if (menuRow + 1 >= pageRows.length / 3 - 1) {
                        return;
                    }
                    menuRow++;
                    // In mode 9, stepping forward onto an option whose slotUsed entry is zero
                    // sends the cursor back to the first option. Stepping forward from the last
                    // option does nothing.
                    if (slotUsed[menuRow] == 0) {
                        menuRow = 0;
                    }
                } else {
                    menuRow++;
                    if (menuRow >= pageRows.length / 3 - 1) {
                        menuRow = 0;
                    }
                    // In mode 0, hidden options are stepped over by one extra slot: option 5
                    // without a saved game, 15 without the device extra, 75 without online. Each
                    // check moves at most one slot.
                    if (menuPage == 0 && !hasSavedCampaign && pageRows[3 * (menuRow + 1)] == 5) {
                        menuRow++;
                    }
                    if (menuPage == 0 && !DeviceInfo.isBonusAvailable() && pageRows[3 * (menuRow + 1)] == 15) {
                        menuRow++;
                    }
                    if (menuPage == 0 && !onlineEnabled && pageRows[3 * (menuRow + 1)] == 75) {
                        menuRow++;
                    }
                }
            }
            if (wasJustPressed(1028)) {
                if (menuPage == 9) {
                    menuRow--;
                    if (menuRow < 0) {
                        menuRow = pageRows.length / 3 - 1 - 1;
                    }
                    // Stepping back in mode 9 moves further back past every option whose
                    // slotUsed entry is zero.
                    while (slotUsed[menuRow] == 0) {
                        menuRow--;
                    }
                } else {
                    menuRow--;
                    if (menuPage == 0 && !hasSavedCampaign && pageRows[3 * (menuRow + 1)] == 5) {
                        menuRow--;
                    }
                    if (menuPage == 0 && !onlineEnabled && pageRows[3 * (menuRow + 1)] == 75) {
                        menuRow--;
                    }
                    if (menuPage == 0 && !DeviceInfo.isBonusAvailable() && pageRows[3 * (menuRow + 1)] == 15) {
                        menuRow--;
                    }
                    // Going back wraps only after the skips, so a skip from index 0 still lands on
                    // the last option.
                    if (menuRow < 0) {
                        menuRow = pageRows.length / 3 - 1 - 1;
                    }
                }
            }
            if (menuPage == 14) {
                if (wasJustPressed(4112)) {
                    // In mode 14, left and right move this option's value within 0 to
                    // customValues[menuRow].length - 1.
                    customChoice[menuRow] = customChoice[menuRow] - 1 < 0 ? 0 : customChoice[menuRow] - 1;
                }
                if (wasJustPressed(8256)) {
                    customChoice[menuRow] = customChoice[menuRow] + 1 >= customValues[menuRow].length ? customChoice[menuRow] : customChoice[menuRow] + 1;
                    return;
                }
            }
        } else if (dialogPanelAnim.finished) {
            handleConfirmNavigation();
        }
    }

    private static void drawConfirmDialog() throws Exception {
        int lineHeight = textFont.getHeight(0);
        dialogPanelAnim.draw(104, 104, 0, true);
        if (dialogPanelAnim.finished) {
            String text = getString(1, confirmTextId);
            short[] lines = textFont.wrapText(text, 120);
            textFont.setPalette(1);
            textFont.drawWrappedText(graphics, text, lines, 104, 87, 0, -1, 3);
            // Row positions scale with the font's line height. For a line height of 10, yesY is
            // 147, noY is 187, and the marker is drawn 11 below each.
            int yesY = 77 + lineHeight * 7;
            int noY = yesY + 10 + lineHeight * 3;
            if (confirmChoice == 0) {
                arrowSprite.drawFrame(graphics, 0, 104, yesY + 9 + 2, 0);
            } else {
                arrowSprite.drawFrame(graphics, 0, 104, noY + 9 + 2, 0);
            }
            if (noticeOnly) {
                textFont.drawString(graphics, getString(0, 3), 104, noY + lineHeight, 17);
                return;
            }
            textFont.drawString(graphics, getString(1, 47), 104, yesY + lineHeight + 3, 17);
            textFont.drawString(graphics, getString(1, 48), 104, noY + lineHeight + 3, 17);
        }
    }

    private static void handleConfirmNavigation() throws Exception {
        // A notice for a locked entry has a single label, so the choice cannot move.
        if (noticeOnly) {
            return;
        }
        if (wasJustPressed(2304)) {
            // The choice only ever holds 0 or 1 and wraps in both directions.
            confirmChoice++;
            if (confirmChoice >= 2) {
                confirmChoice = 0;
                return;
            }
        } else if (wasJustPressed(1028)) {
            confirmChoice--;
            if (confirmChoice < 0) {
                confirmChoice = 1;
            }
        }
    }

    // Opens a yes/no confirmation for the given message
    private static void askConfirm(int messageId) throws Exception {
        // Starts with the second choice (1) highlighted, so the action only runs once the user
        // moves to choice 0 and selects it.
        confirmChoice = 1;
        confirmTextId = messageId;
        noticeOnly = false;
        // Screen 16 opens the dialog without the sound and without restarting the panel animation.
        if (screenId != 16) {
            playEffect(22);
            dialogPanelAnim.setAnimation(0, false);
        }
    }

    private static void updateLevelSelect() throws Exception {
        if (wasJustPressed(1028)) {
            // The five entries wrap both ways, covering indices 0 to 4.
            onlineMenuRow--;
            if (onlineMenuRow < 0) {
                onlineMenuRow = 4;
            }
        }
        if (wasJustPressed(2304)) {
            onlineMenuRow++;
            if (onlineMenuRow > 4) {
                onlineMenuRow = 0;
            }
        }
        // When rankedGame is set (row 0 of screen 105), the choice is the level of a new game.
        // Otherwise it goes to rankingLevel and the ranking menu opens.
        if (wasJustPressed(49184)) {
            if (rankedGame) {
                resumePuzzle = false;
                gameLevel = onlineMenuRow;
                inCampaign = false;
                gameMode = 0;
                beginTransition(7, 0);
            } else {
                rankingLevel = onlineMenuRow;
                openRankingMenu();
            }
        }
        if (wasJustPressed(65536)) {
            // The shared selection index is set back to 0 so the next screen starts on its first
            // entry.
            onlineMenuRow = 0;
            openRankingMenu();
            clearInput();
            setOnlineScreen(105);
        }
    }

    private static void drawOnlineLevelList() throws Exception {
        drawBackdrop();
        drawLargePanel();
        for (int levelRow = 0; levelRow < 5; levelRow++) {
            String label = getString(1, 27 + levelRow);
            if (onlineMenuRow == levelRow) {
                frameSprites.setPalette(0);
                // Rows are 25 apart starting at 66, so entry 4 sits at 166. The labels are strings
                // 27 to 31.
                frameSprites.drawFrame(graphics, 6, 104, 66 + levelRow * 25, 0);
            }
            drawMenuText(textFont, 0, label, 104, 66 + levelRow * 25, 3);
            drawSoftKeyLabels(1, 4);
        }
    }

    private static void updateModeSelect() throws Exception {
        if (wasJustPressed(65536)) {
            returnFromStack();
        }
        if (wasJustPressed(1028)) {
            onlineMenuRow--;
            if (onlineMenuRow < 0) {
                onlineMenuRow = 1;
            }
        }
        if (wasJustPressed(2304)) {
            onlineMenuRow++;
            // Two entries, wrapping between 0 and 1.
            if (onlineMenuRow >= 2) {
                onlineMenuRow = 0;
            }
        }
        if (wasJustPressed(49184)) {
            switch (onlineMenuRow) {
                case 0:
                    rankedGame = true;
                    // onlineMenuRow is shared by several selection screens, so it is cleared before
                    // leaving this one.
                    onlineMenuRow = 0;
                    switchScreen(26);
                    return;
                case 1:
                    rankedGame = false;
                    onlineMenuRow = 0;
                    stateChanged = true;
                    // With onlineService.savedGame set, goBack opens the level list instead of
                    // account screen 120.
                    if (onlineService.savedGame) {
                        goBack();
                        return;
                    }
                    setOnlineScreen(120);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawModeSelect() throws Exception {
        drawBackdrop();
        drawLargePanel();
        int[] labelIds = {20, 4};
        for (int modeRow = 0; modeRow < 2; modeRow++) {
            String label = getString(1, labelIds[modeRow]);
            if (onlineMenuRow == modeRow) {
                frameSprites.setPalette(0);
                // These two rows sit 30 lower than the level list, at 96 and 121.
                frameSprites.drawFrame(graphics, 6, 104, 66 + modeRow * 25 + 30, 0);
            }
            drawMenuText(textFont, 0, label, 104, 66 + modeRow * 25 + 30, 3);
            drawSoftKeyLabels(1, 4);
        }
    }

    private static void openExternal() {
        clearInput();
        releaseGameSprites();
        showNewBadge = false;
        setOnlineScreen(1);
        // loadingTexts[10] is passed to DeviceInfo.open after input is cleared and the game
        // sprites are released.
        DeviceInfo.open(new String(loadingTexts[10]), 0);
        screenId = 13;
    }

    private static void updateLoading() throws Exception {
        // Large images from the previous screen are dropped and collected before loading starts,
        // to free heap.
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (extrasFont != null) {
            extrasFont = null;
            System.gc();
        }
        // Step 6 ends loading and -1 stops it. runLoadingStep returns the next step, and it still
        // runs once more after step 6.
        if (loaderStep == 6) {
            loadTarget = 0;
            switchScreen(35);
            loadPercent = 100;
        } else if (loaderStep == -1) {
            return;
        }
        loaderStep = runLoadingStep(loaderStep);
    }

    private static void updateAppearanceLoading() throws Exception {
        if (loaderStep == 6) {
            optionsOrigin = 6;
            optionsReturnScreen = 6;
            openOptions();
            loadPercent = 100;
        } else if (loaderStep == -1) {
            return;
        }
        loaderStep = runAppearanceLoadStep(loaderStep);
    }

    private static void updateCampaignLoading() throws Exception {
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (extrasFont != null) {
            extrasFont = null;
            System.gc();
        }
        if (loaderStep == 6) {
            switchScreen(15);
            // After "continue story" (action 25) with tutorialPending and offerLesson set, the
            // lesson offer that action prepared opens at once as dialog state 5.
            if (pageRows[3 * (menuRow + 1) + 2] == 25 && tutorialPending && offerLesson) {
                setDialogStyle(true, false);
                enterState(5);
            }
            loadPercent = 100;
        } else if (loaderStep == -1) {
            return;
        }
        loaderStep = runCampaignLoadStep(loaderStep);
    }

    private static void releaseAllSprites() {
        dropBackdrop = null;
        digitSheet = null;
        readyAnim3 = null;
        readyAnim2 = null;
        readyAnim1 = null;
        readyAnim4 = null;
        readySprite3 = null;
        readySprite2 = null;
        readySprite1 = null;
        readySprite4 = null;
        resultAnim = null;
        resultSprite = null;
        boardEffectAnim = null;
        boardEffectSprite = null;
        highlightAnim = null;
        boardOverlay = null;
        hudSprite = null;
        ratingSprite = null;
        boardCursorAnim = null;
        altCursorAnim = null;
        glowAnim = null;
        glowSprite = null;
        cursorSprite = null;
        altCursorSprite = null;
        frameSheet = null;
        boardSprite = null;
        failSprite = null;
        failAnim = null;
        placeFlashAnim = null;
        playerScoreAnim = null;
        cpuScoreAnim = null;
        guideSprites = null;
        duelHudSprite = null;
        winSprite = null;
        turnTimerAnim = null;
        winAnim = null;
        dropSprite = null;
        bonusCellAnim = null;
        rowClearAnim = null;
        missAnim = null;
        bonusClearAnim = null;
        playerSideSprite = null;
        cpuSideSprite = null;
        speakerSprite = null;
        speakerAnim = null;
        guideAnims = null;
        // Background images are released here too. Collection runs after every reference has been
        // cleared.
        releaseBackground();
        System.gc();
    }

    private static void releaseBackground() {
        campaignBackground = null;
        mapCursorAnim = null;
        chapterIcons = null;
        boardPools = null;
        System.gc();
    }

    private static void loadSheet(int sheet) throws Exception {
        // Sheet numbers 0, 1 and 2 match slots 0, 1 and 2 of appearanceOptions.
        if (sheet == 0) {
            loadCellSheet();
        }
        if (sheet == 1) {
            loadFrameSheet();
        }
        if (sheet == 2) {
            loadBackgroundSheet();
        }
    }

    private static boolean isStandardMode() {
        // Standard mode means game mode 0 or lesson one.
        if (gameMode != 0 && !isLessonOne()) {
            return false;
        }
        return true;
    }

    private static void loadBackgroundSheet() throws Exception {
        loadResource("/7");
        boardSprite = new Sprite();
        // With no stored choice, standard non-campaign play uses page 2 and everything else uses
        // page 0. A stored choice is capped at 3.
        if (appearanceOptions[2] == -1) {
            if (isStandardMode() && !inCampaign) {
                backgroundIndex = 2;
                boardSprite.load(readBytes(backgroundIndex), 0);
            } else {
                backgroundIndex = 0;
                boardSprite.load(readBytes(backgroundIndex), 0);
            }
        } else {
            if (appearanceOptions[2] > 3) {
                appearanceOptions[2] = 3;
            }
            backgroundIndex = appearanceOptions[2];
            // The bytes must be read before the stream is closed; buildPalette and finishLoading
            // run after closing.
            boardSprite.load(readBytes(backgroundIndex), 0);
        }
        closeStream();
        boardSprite.buildPalette(0, 0, -1, -1);
        boardSprite.finishLoading();
    }

    private static void loadFrameSheet() throws Exception {
        loadResource("/8");
        frameSheet = new Sprite();
        // With no stored choice, standard non-campaign play uses scheme 1 and everything else uses
        // scheme 0. A stored choice is capped at 1.
        if (appearanceOptions[1] == -1) {
            if (isStandardMode() && !inCampaign) {
                frameScheme = 1;
                frameSheet.load(readBytes(frameScheme), 0);
            } else {
                frameScheme = 0;
                frameSheet.load(readBytes(frameScheme), 0);
            }
        } else {
            if (appearanceOptions[1] > 0) {
                appearanceOptions[1] = 1;
            }
            frameScheme = appearanceOptions[1];
            frameSheet.load(readBytes(frameScheme), 0);
        }
        closeStream();
        frameSheet.buildPalette(0, 0, -1, -1);
        frameSheet.finishLoading();
    }

    /**
     * Releases only the background and extra sprites. The rest stay loaded.
     */
    private static void releaseGameSprites() {
        releaseBackground();
        releaseDropSprites();
        System.gc();
    }

    private static void loadCellSheet() throws Exception {
        digitSheet = new Sprite();
        loadResource("/3");
        // Slot 0 is used as an offset with no clamp or -1 check, so it must hold a valid page
        // index.
        digitSheet.load(readBytes(appearanceOptions[0]), 0);
        closeStream();
        for (int paletteIndex = 0; paletteIndex < digitSheet.paletteCount; paletteIndex++) {
            digitSheet.buildPalette(paletteIndex, 0, -1, -1);
        }
        digitSheet.finishLoading();
    }

    // Performs one loading step per call and returns the step to run next.
    private static int runLoadingStep(int step) throws Exception {
        // Dropping the speaker sprite and its animation before System.gc() lets that memory be
        // reclaimed before the next resource is read. This runs on every call, not just the first.
        if (speakerSprite != null) {
            speakerSprite = null;
            speakerAnim = null;
        }
        System.gc();
        switch (step) {
            case 0:
                stopSound();
                releaseAllSprites();
                // tipTextId -1 means no tip is pending. handleLeaveConfirmInput shows a pending tip
                // again.
                loadSubStep = 0;
                tipTextId = -1;
                break;
            case 1:
                // loadPercent rises at each step (15, 35, 40, 50, 75, 100) and holds at 100 for the
                // last two steps.
                loadPercent = 15;
                loadSubStep = 0;
                break;
            case 2:
                // Step 2 spans two calls. The first call reads the cell sprites and leaves
                // loadSubStep at 1, so the step number is returned unchanged. The second call
                // builds the palettes and resets loadSubStep to 0, which lets the step advance.
                loadSubStep++;
                if (loadSubStep == 1) {
                    digitSheet = new Sprite();
                    loadResource("/3");
                    digitSheet.load(readBytes(appearanceOptions[0]), 0);
                    closeStream();
                    loadPercent = 35;
                } else if (loadSubStep >= 2) {
                    for (int i = 0; i < digitSheet.paletteCount; ++i) {
                        digitSheet.buildPalette(i, 0, -1, -1);
                    }
                    digitSheet.finishLoading();
                    loadSubStep = 0;
                    loadPercent = 40;
                }
                break;
            case 3:
                readySprite3 = new Sprite();
                readySprite2 = new Sprite();
                readySprite1 = new Sprite();
                readySprite4 = new Sprite();
                guideSprites = new Sprite[2];
                guideAnims = new Animation[2];
                loadResource("/6");
                // The loop runs once, for selectedGuide only. The other slot of the two-element
                // arrays stays null, unlike the campaign loader, which fills both.
                for (int guideIndex = selectedGuide; guideIndex <= selectedGuide; ++guideIndex) {
                    if (guideIndex == selectedGuide) {
                        guideSprites[guideIndex] = new Sprite();
                        guideSprites[guideIndex].load(readBytes(guideIndex), 0);
                        guideSprites[guideIndex].buildPalette(0, 0, -1, -1);
                        guideSprites[guideIndex].finishLoading();
                        guideAnims[guideIndex] = new Animation(guideSprites[guideIndex]);
                    }
                }
                // The ready sprites' data are read only while "/6" is still open. The animations
                // wrapping them are created after the stream closes, under the same condition.
                if (gameMode != 0 && !isLessonOne()) {
                    readySprite3.load(readBytes(2), 0);
                    readySprite2.load(readBytes(3), 0);
                    readySprite1.load(readBytes(4), 0);
                    readySprite4.load(readBytes(5), 0);
                }
                closeStream();
                if (gameMode != 0 && !isLessonOne()) {

                    readyAnim3 = new Animation(readySprite3);
                    readyAnim2 = new Animation(readySprite2);
                    readyAnim1 = new Animation(readySprite1);
                    readyAnim4 = new Animation(readySprite4);
                }
                loadPercent = 50;
                loadSubStep = 0;
                break;
            case 4:
                boardSprite = new Sprite();
                frameSheet = new Sprite();
                altCursorSprite = new Sprite();
                cursorSprite = new Sprite();
                glowSprite = new Sprite();
                hudSprite = new Sprite();
                ratingSprite = new Sprite();
                boardOverlay = new Sprite();
                boardEffectSprite = new Sprite();

                // duelHudSprite, playerSideSprite and cpuSideSprite exist only under this
                // condition. The load at the second check and the palette build at the third use
                // the same test, and all three must stay identical or those calls hit null.
                if (gameMode == 4 || isLessonTwo()) {
                    duelHudSprite = new Sprite();
                    playerSideSprite = new Sprite();
                    cpuSideSprite = new Sprite();
                }

                resultSprite = new Sprite();
                winSprite = new Sprite();
                failSprite = new Sprite();
                loadResource("/7");
                if (inCampaign) {
                    // The chapter is clamped to 3. For example, chapterIndex 5 reads entry 3, so
                    // only entries 0 to 3 of "/7" are used.
                    boardSprite.load(readBytes(chapterIndex >= 4 ? 3 : chapterIndex), 0);
                } else if (appearanceOptions[2] == -1) {
                    if (isStandardMode()) {
                        boardSprite.load(readBytes(2), 0);
                    } else {
                        boardSprite.load(readBytes(0), 0);
                    }
                } else {
                    boardSprite.load(readBytes(appearanceOptions[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (appearanceOptions[1] == -1) {
                    if (isStandardMode() && !inCampaign) {
                        frameScheme = 1;
                        frameSheet.load(readBytes(frameScheme), 0);
                    } else {
                        frameScheme = 0;
                        frameSheet.load(readBytes(frameScheme), 0);
                    }
                } else {
                    // Any positive choice is written back as 1. frameScheme therefore ends as 0 or
                    // 1 whether the choice was -1, 0 or larger.
                    if (appearanceOptions[1] > 0) {
                        appearanceOptions[1] = 1;
                    }
                    frameScheme = appearanceOptions[1];
                    frameSheet.load(readBytes(frameScheme), 0);
                }
                closeStream();
                loadResource("/9");
                altCursorSprite.load(readBytes(0), 0);
                cursorSprite.load(readBytes(1), 0);
                glowSprite.load(readBytes(2), 0);
                hudSprite.load(readBytes(3), 0);
                ratingSprite.load(readBytes(4), 0);
                boardOverlay.load(readBytes(5), 0);
                boardEffectSprite.load(readBytes(6), 0);
                if (gameMode == 4 || isLessonTwo()) {
                    duelHudSprite.load(readBytes(7), 0);
                    playerSideSprite.load(readBytes(8), 0);
                    // The index is 8 plus chapterIndex + 1, capped at 4. For example, chapterIndex
                    // 0 reads entry 9, and chapterIndex 3 or more reads entry 12, so entries 9
                    // to 12 are the only ones used here.
                    cpuSideSprite.load(readBytes(8 + ((chapterIndex + 1 > 4) ? 4 : (chapterIndex + 1))), 0);
                }
                resultSprite.load(readBytes(13), 0);




                failSprite.load(readBytes(14), 0);
                winSprite.load(readBytes(15), 0);
                closeStream();

                // Palettes are built only after "/9" is closed. Every readBytes call for this step
                // must come before that closeStream.
                boardSprite.buildPalette(0, 0, -1, -1);
                boardSprite.finishLoading();
                frameSheet.buildPalette(0, 0, -1, -1);
                frameSheet.finishLoading();
                altCursorSprite.buildPalette(0, 0, -1, -1);
                altCursorSprite.finishLoading();
                cursorSprite.buildPalette(0, 0, -1, -1);
                cursorSprite.finishLoading();
                glowSprite.buildPalette(0, 0, -1, -1);
                glowSprite.finishLoading();

                altCursorAnim = new Animation(altCursorSprite);
                boardCursorAnim = new Animation(cursorSprite);

                glowAnim = new Animation(glowSprite);
                glowAnim.setAnimation(0, true);


                hudSprite.buildPalette(0, 0, -1, -1);
                hudSprite.finishLoading();
                boardOverlay.buildPalette(0, 0, -1, -1);
                boardOverlay.finishLoading();
                highlightAnim = new Animation(boardOverlay);
                boardEffectSprite.buildPalette(0, 0, -1, -1);
                boardEffectSprite.finishLoading();
                boardEffectAnim = new Animation(boardEffectSprite);

                if (gameMode == 4 || isLessonTwo()) {
                    duelHudSprite.buildPalette(0, 0, -1, -1);
                    duelHudSprite.finishLoading();
                    turnTimerAnim = new Animation(duelHudSprite);
                    placeFlashAnim = new Animation(duelHudSprite);

                    playerScoreAnim = new Animation(duelHudSprite);
                    cpuScoreAnim = new Animation(duelHudSprite);
                    placeFlashAnim.flipped = true;
                    playerScoreAnim.flipped = true;
                    cpuScoreAnim.flipped = true;

                }

                resultAnim = new Animation(resultSprite);
                failAnim = new Animation(failSprite);


                winAnim = new Animation(winSprite);


                loadPercent = 75;
                loadSubStep = 0;
                break;
            case 5:
                loadSubStep = 0;
                loadPercent = 100;
                break;
            case 6:
                loadPercent = 100;
                loadSubStep = 0;
                // Step 6 is terminal. It returns 6 on every call from then on, so the caller can
                // poll it repeatedly after loading ends.
                return 6;
        }
        // The step advances only when a case has reset loadSubStep to 0. This lets one step be
        // split over several calls without the caller knowing.
        if (loadSubStep == 0) {
            ++step;
        }
        return step;
    }

    private static int runAppearanceLoadStep(int step) throws Exception {
        switch (step) {
            // Unlike the loading sequence, every step here finishes in one call, so the step
            // always advances by one until the terminal step 6.
            case 0:
                stopSound();
                releaseAllSprites();
                break;
            case 1:
                releaseDropSprites();
                loadPercent = 15;
                break;
            case 2:
                digitSheet = new Sprite();
                loadResource("/3");
                digitSheet.load(readBytes(appearanceOptions[0]), 0);
                closeStream();
                for (int k = 0; k < digitSheet.paletteCount; ++k) {
                    digitSheet.buildPalette(k, 0, -1, -1);
                }
                digitSheet.finishLoading();
                loadPercent = 35;
                break;

            case 3:
                boardSprite = new Sprite();
                frameSheet = new Sprite();
                hudSprite = new Sprite();
                loadResource("/7");
                if (inCampaign) {
                    boardSprite.load(readBytes(chapterIndex), 0);
                } else if (appearanceOptions[2] == -1) {
                    if (isStandardMode()) {
                        boardSprite.load(readBytes(2), 0);
                    } else {
                        boardSprite.load(readBytes(0), 0);
                    }
                } else {
                    boardSprite.load(readBytes(appearanceOptions[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (appearanceOptions[1] == -1) {
                    if (isStandardMode() && !inCampaign) {
                        frameScheme = 1;
                        frameSheet.load(readBytes(frameScheme), 0);
                    } else {
                        frameScheme = 0;
                        frameSheet.load(readBytes(frameScheme), 0);
                    }
                } else {
                    if (appearanceOptions[1] > 0) {
                        appearanceOptions[1] = 1;
                    }
                    frameScheme = appearanceOptions[1];
                    frameSheet.load(readBytes(frameScheme), 0);
                }
                closeStream();
                loadResource("/9");

                hudSprite.load(readBytes(3), 0);
                closeStream();

                loadPercent = 50;
                break;
            case 4: {
                boardSprite.buildPalette(0, 0, -1, -1);
                boardSprite.finishLoading();
                frameSheet.buildPalette(0, 0, -1, -1);
                frameSheet.finishLoading();
                hudSprite.buildPalette(0, 0, -1, -1);
                hudSprite.finishLoading();
                // A fresh board is created and filled from entry 0 of "/10". clockVisible and
                // gameLevel are reset before it is used.
                board = new Board();
                clockVisible = false;

                gameLevel = 0;

                loadResource("/10");
                board.load(readBytes(0));
                closeStream();
                loadPercent = 75;
                break;
            }
            case 5:
                loadPercent = 100;
                break;
            case 6:
                loadPercent = 100;
                return 6;
        }
        ++step;
        return step;
    }

    /**
     * Drops the references created by runAppearanceLoadStep, so a later System.gc() can
     * reclaim them.
     */
    private static void releaseLoadingData() {
        board = null;
        digitSheet = null;
        boardSprite = null;
        frameSheet = null;

        hudSprite = null;
    }

    private static int runCampaignLoadStep(int step) throws Exception {
        switch (step) {
            case 0:
                stopSound();
                releaseAllSprites();
                break;
            case 1:
                releaseDropSprites();
                loadPercent = 15;
                break;
            case 2:
                loadCampaignSprites();
                loadChapterCharacter();
                loadPercent = 35;
                break;
            case 3:
                loadResource("/6");
                guideSprites = new Sprite[2];
                guideAnims = new Animation[2];
                // Both guides' sprites and animations are loaded here, not only the selected one.
                for (int guideIndex = 0; guideIndex < 2; ++guideIndex) {
                    guideSprites[guideIndex] = new Sprite();
                    guideSprites[guideIndex].load(readBytes(guideIndex), 0);
                    guideSprites[guideIndex].buildPalette(0, 0, -1, -1);
                    guideSprites[guideIndex].finishLoading();
                    guideAnims[guideIndex] = new Animation(guideSprites[guideIndex]);
                }
                closeStream();
                loadPercent = 50;
                break;
            case 4:
                loadPercent = 75;
                break;
            case 5:
                loadPercent = 100;
                break;
            case 6:
                loadPercent = 100;
                return 6;
        }
        ++step;
        return step;
    }

    private static void loadCampaignSprites() throws Exception {
        loadResource("/15");
        chapterIcons = new Sprite();
        chapterIcons.load(readBytes(0), 0);
        chapterIcons.buildPalette(0, 0, -1, -1);
        chapterIcons.finishLoading();
        mapCursorAnim = new Animation(chapterIcons);
        campaignBackground = new Sprite();
        campaignBackground.load(readBytes(1), 0);
        campaignBackground.buildPalette(0, 0, -1, -1);
        campaignBackground.finishLoading();
        arrowAnim = new Animation(campaignSheet);
        campaignOverlay = new Sprite();
        campaignOverlay.load(readBytes(3), 0);
        campaignOverlay.buildPalette(0, 0, -1, -1);
        campaignOverlay.finishLoading();
        closeStream();
    }

    private static void loadChapterCharacter() throws Exception {
        loadResource("/16");
        speakerSprite = new Sprite();
        // The chapter is clamped to 3 here as well. For example, chapterIndex 4 loads entry 3
        // of "/16".
        speakerSprite.load(readBytes(chapterIndex >= 4 ? 3 : chapterIndex), 0);
        speakerSprite.buildPalette(0, 0, -1, -1);
        speakerSprite.finishLoading();
        speakerAnim = new Animation(speakerSprite);
        closeStream();
    }

    private static void handleSoundPrompt() throws Exception {
        // Both choices start the same transition. Only the value left in SoundPlayer.enabled
        // differs.
        if (wasJustPressed(65536)) {
            beginTransition(5, 0);
            SoundPlayer.enabled = false;
            return;
        }
        if (wasJustPressed(32768)) {
            beginTransition(5, 0);
            SoundPlayer.enabled = true;
            return;
        }
    }

    private static void drawSoundPrompt() throws Exception {
        setDrawColor(0);
        fillRectangle(0, 0, 208, 208);
        // 104 is half of the 208 filled above, so the text is centred on that square.
        drawMenuText(largeFont, 0, getString(0, 8), 104, 104, 3);
        drawSoftKeyLabels(9, 10);
    }

    private static void handleAboutInput() throws Exception {
        if (wasJustPressed(65536)) {
            changeScene(6, 0, popMenuRow());
            return;
        }
        if (wasJustPressed(32768)) {
            return;
        }
        if (wasJustPressed(4112)) {
            helpPage = ((helpPage - 1 >= 0) ? (helpPage - 1) : helpPage);
            return;
        }
        if (wasJustPressed(8256)) {
            // helpPage stays within 0 to 9. This matches the ten pages counted in drawAboutScreen.
            helpPage = ((helpPage + 1 < 10) ? (helpPage + 1) : helpPage);
            return;
        }
    }

    private static void drawAboutScreen() throws Exception {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        pageSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(largeFont, 0, getString(1, 11), 104, 22, 17);
        String text = getString(1, 111 + helpPage);
        // Only the first "XXX" is replaced. index + 3 skips the three placeholder characters.
        final int index = text.indexOf("XXX");
        if (index != -1) {
            String appProperty = null;

            try {
                // If reading the property throws, the fixed literal below is shown instead.
                appProperty = GloftPLS2.instance.getAppProperty("MIDlet-Version");
            } catch (Exception ex) {
                appProperty = "0.2.2";
            }
            text = new StringBuffer().append(text.substring(0, index)).append(appProperty).append(text.substring(index + 3)).toString();
        }
        final short[] lines = textFont.wrapText(text, 188);
        textFont.setPalette(0);
        textFont.drawWrappedText(graphics, text, lines, 104, 104, 0, -1, 3);
        drawMenuText(textFont, 0, new StringBuffer().append(helpPage + 1).append(" / ").append(10).toString(), 104, 187, 33);
        // The back arrow is hidden on the first page and the forward arrow on the last page, index
        // 9.
        if (helpPage != 0) {
            frameSprites.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (helpPage < 9) {
            frameSprites.drawFrame(graphics, 9, 122, 183, 0);
        }
        drawSoftKeyLabels(-1, 2);
    }

    private static void handleHelpInput() throws Exception {
        if (wasJustPressed(65536)) {
            if (menuPage == 0) {
                changeScene(6, 0, popMenuRow());
            } else {
                changeScene(16, 21, popMenuRow());
            }
            return;
        }
        if (wasJustPressed(32768)) {
            return;
        }
        if (wasJustPressed(4112)) {
            helpPage = ((helpPage - 1 >= 0) ? (helpPage - 1) : helpPage);
            // Page 4 is skipped in both directions. Moving back from 5 lands on 3, and moving
            // forward from 3 lands on 5, so pages run 0 to 5 without 4.
            if (helpPage == 4) {
                helpPage = 3;
            }
            return;
        }
        if (wasJustPressed(8256)) {
            // The upper bound is 6, so helpPage stops at 5. Pressing again at 5 leaves it
            // unchanged.
            helpPage = ((helpPage + 1 < 6) ? (helpPage + 1) : helpPage);
            if (helpPage == 4) {
                helpPage = 5;
            }
            return;
        }
    }

    private static void drawHelpScreen() throws Exception {
        if (backgroundLayer == null) {
            // Without a background layer, the board or frame is painted only once after fullRedraw
            // is set. The flag is then cleared, so later frames draw the menu over what is already
            // there.
            if (fullRedraw) {
                if (gameMode != 7) {
                    drawBoard();
                    renderBoard(board);
                } else if (gameMode == 7) {
                    paintFrame();
                }
                fullRedraw = false;
            }
        } else {
            backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        }
        pageSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(largeFont, 0, getString(1, 121 + helpPage), 104, 22, 17);
        drawMenuText(textFont, 0, getString(1, 127 + helpPage), 104, 104, 3);
        // The shown number is capped at 5. For example, helpPage 5 gives 6, which is shown as 5,
        // so a sequence that skips index 4 still counts 1 to 5.
        drawMenuText(textFont, 0, new StringBuffer().append(helpPage + 1 > 5 ? 5 : helpPage + 1).append(" / ").append("5").toString(), 104, 187, 33);
        if (helpPage != 0) {
            frameSprites.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (helpPage < 5) {
            frameSprites.drawFrame(graphics, 9, 122, 183, 0);
        }
        drawSoftKeyLabels(-1, 2);
    }

    private static void handleInfoInput() throws Exception {
        if (wasJustPressed(65536)) {
            changeScene(6, 0, 0);
            return;
        }
        if (wasJustPressed(32768)) {
            return;
        }
    }

    private static void drawInfoScreen() throws Exception {
        setDrawColor(0);
        fillRectangle(0, 0, 208, 208);
        drawMenuText(largeFont, 0, getString(1, 8), 104, 10, 17);
        drawSoftKeyLabels(-1, 2);
    }

    /**
     * values needs at least six entries. Entry 0 selects the kind of screen, 1 and 2 are target
     * screens, 3 is a string id or -1 for no text, 4 selects the soft-key labels, and 5 is the
     * animation to start.
     */
    private static void showMessage(int screen, int[] values) throws Exception {
        switchScreen(screen);
        // The values are copied, so later changes to the caller's array do not affect the screen
        // being shown.
        messageParams = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            messageParams[i] = values[i];
        }
        guideAnims[selectedGuide].setAnimation(messageParams[5], true);
        textRevealing = false;
        if (messageParams[3] != -1) {
            textRevealing = true;
            revealCount = 0;
            messageBody = getString(2, messageParams[3]);
            if (messageParams[0] == 0) {
                String[] args = new String[1];
                args[0] = new StringBuffer().append("").append(formatScore(puzzleNumber)).toString();
                messageBody = formatMessage(messageBody, args);
            } else if (messageParams[0] == 15) {
                String[] args = new String[1];
                if (inCampaign) {
                    args[0] = "60";
                } else {
                    args[0] = new StringBuffer().append("").append(customValues[2][customChoice[2]]).toString();
                }
                messageBody = formatMessage(messageBody, args);
            } else if (messageParams[0] == 16) {
                if (rightAnswers != 0) {
                    String[] args = new String[1];
                    args[0] = new StringBuffer().append("").append(rightAnswers).toString();
                    messageBody = formatMessage(messageBody, args);
                    stopSound();
                    if (inCampaign) {
                        // The target is levelTable[4 * chapterIndex + 2 * chapterRow + 1],
                        // the second entry of the chapter row's pair. For example, chapterIndex 1
                        // and chapterRow 1 read entry 7. Reaching the target plays slot 1;
                        // otherwise slot 2 plays.
                        if (rightAnswers >= levelTable[4 * chapterIndex + 2 * chapterRow + 1]) {
                            playSoundSlot(1);
                        } else {
                            playSoundSlot(2);
                        }
                    } else {
                        playSoundSlot(1);
                    }
                } else {
                    messageBody = getString(2, 84);
                }
            } else if (messageParams[0] == 6) {
                stopSound();
                if (gameMode == 4) {
                    if (Board.duelBalance > 0) {
                        playSoundSlot(1);
                    } else {
                        playSoundSlot(2);
                    }
                } else {
                    playSoundSlot(1);
                }
            } else if (messageParams[0] == 17) {
                if (gameMode == 3) {
                    stopSound();
                    playSoundSlot(2);
                }
            } else if (messageParams[0] == 20 || messageParams[0] == 21) {
                stopSound();
                if (roundWon) {
                    playSoundSlot(1);
                } else {
                    playSoundSlot(2);
                }
            }
            textLength = messageBody.length();
            messageText = messageBody;
            openTextBox(3);
        }
        // The shop cursor is reset whether or not the screen carries text.
        shopItem = 0;
    }

    private static void handlePopupInput() throws Exception {
        updateScroll();
        // Kinds without a case, such as 2 and 3, do nothing here beyond updateScroll.
        switch (messageParams[0]) {
            case 0: {
                handleIntroInput();
                break;
            }
            case 1: {
                handleLeaveConfirmInput();
                break;
            }
            case 4: {
                handleGameMenu();
                break;
            }
            case 5: {
                handleHintShopInput();
                break;
            }
            case 6: {
                handleGameEndInput();
                break;
            }
            case 7: {
                handlePlayAgainInput();
                break;
            }
            case 8: {
                handleIntroInput();
                break;
            }
            case 9: {
                handleSolvePromptInput();
                break;
            }
            case 10: {
                waitForSolver();
                break;
            }
            case 11: {
                handleIntroInput();
                break;
            }
            case 12: {
                handleCheckPuzzleInput();
                break;
            }
            case 13: {
                waitForPuzzleCheck();
                break;
            }
            case 14: {
                handleIntroInput();
                break;
            }
            case 15: {
                handleIntroInput();
                break;
            }
            case 16: {
                handleTimeAttackEndInput();
                break;
            }
            case 17: {
                handleSeriesOverInput();
                break;
            }
            case 18: {
                handleRankHistoryInput();
                break;
            }
            case 19: {
                handleIntroInput();
                break;
            }
            case 20: {
                handleDigitDropEndInput();
                break;
            }
            case 21: {
                handleDigitDropEndInput();
                break;
            }
        }
    }

    private static void drawPopup() throws Exception {
        setClipRect(0, 0, 208, 208);
        if (loaderScreen == 22) {
            paintBackdrop();
        } else {
            drawBoard();
        }
        switch (messageParams[0]) {
            case 0: {
                drawStatsPanel();
                break;
            }
            case 5: {
                drawShop();
                break;
            }
            case 6: {
                drawStatus();
                break;
            }
            case 14: {
                drawLevelInfo();
                break;
            }
            case 15: {
                drawSeriesInfo();
                break;
            }
            case 16: {
                drawResult();
                break;
            }
            case 17: {
                drawTimeStats();
                break;
            }
            case 18: {
                drawRankHistory();
                break;
            }
            case 20: {
                drawSummary();
                break;
            }
        }
        // Kind 18 draws its animation at a different position and draws the message by string id,
        // instead of the paged text used by every other kind.
        if (messageParams[0] == 18) {
            guideAnims[selectedGuide].draw(238, 154, 0, textRevealing);
            drawTipText(messageParams[3]);
        } else {
            guideAnims[selectedGuide].draw(228, 150, 0, textRevealing);
            drawPage(6);
        }
        // Only layouts 0, 2 and 3 draw soft keys. Any other value leaves them undrawn.
        if (messageParams[4] == 0) {
            drawSoftKeyLabels(9, -1);
        }
        if (messageParams[4] == 2) {
            drawSoftKeyLabels(9, 10);
        }
        if (messageParams[4] == 3) {
            drawSoftKeyLabels(-1, -1);
        }
    }

    private static void handleIntroInput() throws Exception {
        // 49184 is 32768 + 16384 + 32, so the press tested as 32768 elsewhere also dismisses this
        // screen.
        if (wasJustPressed(49184)) {
            switchScreen(messageParams[2]);
        }
    }

    private static void drawStatsPanel() throws Exception {
        pageSprite.drawFrame(graphics, 51, 104, 104, 0);
        drawMenuText(textFont, 0, getString(2, 25), 16, 38, 20);

        drawMenuText(textFont, 0, getString(1, 27 + gameLevel), 16, 47, 20);
        drawMenuText(textFont, 0, new StringBuffer().append(getString(2, 26)).append(":").toString(), 16, 65, 20);

        // The figure shown is 81 minus givenCount. For example, a givenCount of 30 displays 51.
        drawMenuText(textFont, 0, new StringBuffer().append("").append(81 - board.givenCount).toString(), 16, 74, 20);
        drawMenuText(textFont, 0, new StringBuffer().append(getString(2, 27)).append(":").toString(), 16, 95, 20);
        drawMenuText(textFont, 0, new StringBuffer().append("").append(hintPoints).toString(), 16, 104, 20);
    }

    private static void handleLeaveConfirmInput() throws Exception {
        // The two presses are tested independently rather than with else. If both bits are set in
        // one frame, both branches run.
        if (wasJustPressed(32768)) {
            playEffect(6);
            // Progress is persisted before the scene changes, and only for game mode 0 outside
            // the campaign.
            if (gameMode == 0 && !inCampaign) {
                persistState(2);
            }
            changeScene(messageParams[2], 0, 0);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            // A pending tip is shown again before the scene change. tipTextId is -1 when none
            // is pending.
            if (tipTextId != -1) {
                showTip(tipTextId);
                openTextBox(1);
            }
            changeScene(messageParams[1], 5, popMenuRow());
        }
    }

    private static void handleGameMenu() throws Exception {
        if (wasJustPressed(49184)) {
            // Audio is stopped before the effect plays, so the effect is not cut off by the stop.
            SoundPlayer.stop();
            playEffect(6);
            if (gameMode == 0 && !inCampaign) {
                persistState(2);
            }
            switchScreen(messageParams[2]);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(messageParams[1], 5, popMenuRow());
        }
    }

    private static void copyPendingText() {
        // A null messageText leaves the previous hintText in place.
        if (messageText != null) {
            hintText = messageText;
        }
    }

    /**
     * Shop input. Up and down wrap the cursor over rows 0..2 and show the tip for the new row.
     * Confirm buys the row if it is available and affordable. The right soft key closes the shop.
     */
    private static void handleHintShopInput() throws Exception {
        if (wasJustPressed(1028)) { // up or 2
            shopItem = (shopItem - 1 < 0) ? 2 : shopItem - 1;
            showTip(messageParams[3] + shopItem);
        }
        if (wasJustPressed(2304)) { // down or 8
            shopItem = (shopItem + 1 > 2) ? 0 : shopItem + 1;
            showTip(messageParams[3] + shopItem);
        }
        if (wasJustPressed(32768) || wasJustPressed(16416)) { // left soft key, select or 5
            switch (shopItem) {
                case 0:
                    // The hint check comes before the coin check, so no coins are spent when
                    // nothing can be hinted at the cursor cell.
                    if (!board.isEmpty(focusCol, focusRow)) {
                        playEffect(7);
                        showTip(33);
                    } else {
                        if (hintPoints >= hintPrices[shopItem]) {
                            playEffect(11);
                            hintPoints -= hintPrices[shopItem];
                            // The amount spent is also added to pointsUsed, which counts against
                            // the rating after the game.
                            pointsUsed += hintPrices[shopItem];
                            switchScreen(messageParams[1]);
                            changeState(5);
                            boardCursorAnim.setAnimation(3, true);
                            short[] hints = board.getHints(focusCol, focusRow);
                            // Zero hints use string 40. One hint gives string 35, the value, a
                            // line break and string 36. Several hints put string 38 between the
                            // values and end with string 37. For hints {3, 7} the text is S35 + "3
                            // " + S38 + " " + "7  " + "\n" + S37.
                            if (hints.length == 0) {
                                messageText = getString(2, 40);
                            } else if (hints.length == 1) {
                                messageText = getString(2, 35) + hints[0] + "\n" + getString(2, 36);
                            } else {
                                messageText = getString(2, 35);

                                for (int i = 0; i < hints.length; ++i) {
                                    messageText = messageText + hints[i] + " ";
                                    if (i != hints.length - 1) {
                                        messageText = messageText + getString(2, 38);
                                    }
                                    messageText = messageText + " ";
                                }
                                messageText = messageText + "\n";
                                messageText = messageText + getString(2, 37);
                            }
                            setDialogStyle(true, false);
                            openTextBox(1);
                        } else {
                            playEffect(7);
                            showTip(34);
                        }
                        // Runs after both a purchase and a refused purchase, but only when a hint
                        // was available.
                        copyPendingText();
                    }
                    break;
                case 1:
                    if (hintPoints >= hintPrices[shopItem]) {
                        playEffect(12);
                        hintPoints -= hintPrices[shopItem];
                        pointsUsed += hintPrices[shopItem];
                        switchScreen(messageParams[1]);
                        changeState(6);
                    } else {
                        playEffect(7);
                        showTip(34);
                    }
                    break;
                case 2:
                    switchScreen(messageParams[1]);
                    changeState(17);
                    break;
            }
        }
        if (wasJustPressed(65536)) { // right soft key
            switchScreen(messageParams[1]);
        }
    }

    private static void drawShop() throws Exception {
        pageSprite.drawFrame(graphics, 53, 104, 104, 0);
        pageSprite.setPalette(1);
        pageSprite.drawFrame(graphics, 54 + shopItem, 104, 104, 0);
        pageSprite.setPalette(0);
        drawMenuText(textFont, 0, getString(2, 27) + ": " + hintPoints, 20, 37, 20);
        // Font frame 1 marks the selected row and frame 0 marks the others.
        drawMenuText(largeFont, shopItem == 0 ? 1 : 0, getString(2, 29), 57, 53, 17);
        drawMenuText(largeFont, shopItem == 1 ? 1 : 0, getString(2, 30), 57, 74, 17);
        drawMenuText(largeFont, shopItem == 2 ? 1 : 0, getString(2, 31), 57, 95, 17);
        // Shows the price of the highlighted row from hintPrices.
        drawMenuText(textFont, 0, getString(2, 28) + ": " + hintPrices[shopItem], 20, 111, 20);
    }

    private static void handleGameEndInput() throws Exception {
        if (wasJustPressed(49184)) { // select, 5 or the left soft key
            if (gameMode == 0) {
                graphRevealWidth = 0;
                showMessage(20, new int[]{18, -1, -1, 56, 0, 7});
            } else if (gameMode == 2) {
                changeSceneWithTransition(6, 7, 0, 114, 181);
            } else if (gameMode == 3 || gameMode == 4) {
                // A finished campaign duel always saves progress. A won duel (duelBalance above
                // 0) also opens the next chapter.
                if (gameMode == 4 && inCampaign) {
                    beginTransition(25, 0);
                    enterState(stateAfterGame);
                    resetChapterProgress();
                    persistState(4);
                    if (Board.duelBalance > 0) {
                        // Unlocking only moves forward, opening the chapter after the current one,
                        // and is capped at 6. For example, at chapterIndex 2, chaptersOpen 3
                        // becomes 4.
                        if (chapterIndex + 1 >= chaptersOpen) {
                            chaptersOpen = chapterIndex + 2;
                            if (chaptersOpen > 6) {
                                chaptersOpen = 6;
                            }
                        }
                        // Saved a second time so the raised chaptersOpen is written too. The
                        // first save ran before it changed.
                        persistState(4);
                    }
                } else {
                    if (gameMode == 4 && Board.duelBalance <= 0) {
                        playEffect(6);
                        startGame(gameMode);
                    } else {
                        showMessage(20, new int[]{7, -1, -1, 57, 2, 2});
                    }
                }
            }
        }
        // The right soft key leaves only after a duel that was not won, outside the campaign.
        if (wasJustPressed(65536) && gameMode == 4 && Board.duelBalance <= 0 && !inCampaign) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawStatus() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        int y = 0;
        if (gameMode == 4) {
            drawMenuText(textFont, 0, getString(2, 180), 28, 11, 20);
            drawMenuText(textFont, 0, "" + playerPoints, 154, 22, 24);
            drawMenuText(textFont, 0, getString(2, 181), 28, 34, 20);
            drawMenuText(textFont, 0, "" + cpuPoints, 154, 45, 24);
            drawMenuText(textFont, 0, getString(2, 182), 28, 57, 20);
            drawMenuText(textFont, 0, "" + bestRun, 154, 68, 24);
            drawMenuText(textFont, 0, getString(2, 183), 28, 80, 20);
            drawMenuText(textFont, 0, "" + duelTurns, 154, 91, 24);
        } else {
            // Percentage of right entries. For example, 40 entries with 10 mistakes give 75.
            accuracyPercent = safeDivide((moveCount - mistakeCount) * 100, moveCount);
            ratingSprite.drawFrame(graphics, 9 - resultRating, 104, 109, 0);
            y = 11;
            if (gameMode == 3) {
                // Average milliseconds spent per board, leaving out the 5 seconds each wrong entry
                // took off the clock. For example, seriesLength 4, table value 30, timeLeftSum
                // 60000 and penaltyCount 2 give (120000 - 70000) / 4 = 12500, shown as 12 seconds
                // and 50 hundredths.
                long averageMs = (seriesLength * customValues[2][customChoice[2]] * 1000
                        - (timeLeftSum + penaltyCount * 5 * 1000)) / seriesLength;
                drawMenuText(textFont, 0, getString(2, 81) + ":", 28, y, 20);
                // The hundredths are averageMs % 1000 / 10. A zero value prints as "00".
                drawMenuText(textFont, 0, formatScore((int) averageMs / 1000) + ","
                        + (averageMs % 1000L / 10L == 0L ? "00" : "" + averageMs % 1000L / 10L) + " "
                        + getString(2, 86), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(textFont, 0, getString(2, 55) + ":", 28, y, 20);
                // The value y stays fixed at 45 while the label uses y. In mode 3 the label sits
                // at 34, so the value lands 11 below it.
                drawMenuText(textFont, 0, "" + accuracyPercent + "%", 154, 45, 24);
                y = y + 23;
            } else {
                drawMenuText(textFont, 0, getString(2, 53) + ":", 28, y, 20);
                drawMenuText(textFont, 0, formatTime(clockMillis / 1000L), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(textFont, 0, getString(2, 54) + ":", 28, y, 20);
                drawMenuText(textFont, 0, "" + pointsUsed, 154, 45, 24);
                y = y + 23;
                drawMenuText(textFont, 0, getString(2, 55) + ":", 28, y, 20);
                drawMenuText(textFont, 0, "" + accuracyPercent + "%", 154, 68, 24);
                y = y + 23;
            }
            drawMenuText(textFont, 0, getString(2, 239), 28, y, 20);
        }
    }

    private static void handleSeriesOverInput() throws Exception {
        if (wasJustPressed(49184) && (gameMode == 3)) {
            startGame(gameMode);
        }

        if (wasJustPressed(65536)) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawTimeStats() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        if (gameMode == 3) {
            accuracyPercent = safeDivide((moveCount - mistakeCount) * 100, moveCount);
            ratingSprite.drawFrame(graphics, 9 - resultRating, 104, 109, 0);
            long averageMs = (seriesLength * customValues[2][customChoice[2]] * 1000
                    - (timeLeftSum + penaltyCount * 5 * 1000)) / seriesLength;
            drawMenuText(textFont, 0, getString(2, 81), 28, 11, 20);
            drawMenuText(textFont, 0, formatScore((int) averageMs / 1000) + ","
                    + (averageMs % 1000L / 10L == 0L ? "00" : "" + averageMs % 1000L / 10L) + " "
                    + getString(2, 86), 154, 22, 20);
            drawMenuText(textFont, 0, getString(2, 55), 28, 34, 20);
            drawMenuText(textFont, 0, "" + accuracyPercent + "%", 154, 45, 24);
            drawMenuText(textFont, 0, getString(2, 239), 28, 57, 20);
        }
    }

    private static void handlePlayAgainInput() throws Exception {
        if (wasJustPressed(49184)) {
            playEffect(6);
            if (messageParams[1] == 23) {
                beginTransition(22, 0);
            } else {
                resumePuzzle = false;
                startGame(gameMode);
            }
        }

        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(6, 0, 0);
        }
    }

    private static void handleSolvePromptInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.solverDepth = 0;
            board.solutionCount = 0;
            solverDone = false;
            // The solver counts as done, and alreadySolved is set, only when it has already
            // filled cells of this board.
            solverDone = board.filledBySolver > 0;
            alreadySolved = solverDone;
            showMessage(20, new int[]{10, 8, -1, alreadySolved ? 72 : 1, alreadySolved ? 0 : 3, 2});
        }

        if (wasJustPressed(65536)) {
            switchScreen(messageParams[1]);
        }

    }

    /**
     * Polls the solver every frame until it is done, then shows its result (string 69 +
     * solutionCount). After that, confirm closes the screen, and a nonzero solutionCount
     * first moves to state 8.
     */
    private static void waitForSolver() throws Exception {
        if (solverDone) {
            if (wasJustPressed(49184)) {
                if (board.solutionCount != 0) {
                    changeState(8);
                }
                switchScreen(messageParams[1]);
            }
        } else {
            solverDone = board.pollReady();
            if (solverDone) {
                showTip(69 + board.solutionCount);
                messageParams[4] = 0;
            }
        }

    }

    private static void handleCheckPuzzleInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.solverDepth = 0;
            board.solutionCount = 0;
            solverDone = false;
            // A board with filledCount 0 is ready at once, so waitForPuzzleCheck skips polling.
            gridEmpty = solverDone = board.filledCount == 0;
            if (gridEmpty) {
                messageParams[4] = 0;
            }
            showMessage(20, new int[]{13, 8, -1, gridEmpty ? 76 : 1, 0, 2});
        }

        if (wasJustPressed(65536)) {
            switchScreen(messageParams[1]);
        }
    }

    private static void waitForPuzzleCheck() throws Exception {
        if (solverDone) {
            if (wasJustPressed(49184)) {
                // A puzzle with exactly one solution is saved (persistState(3)) before leaving.
                // Otherwise the screen only closes.
                if (board.solutionCount == 1) {
                    // The checked puzzle goes into its slot, which then counts as used.
                    board.store(slotBoards[slotIndex]);
                    slotUsed[slotIndex] = 1;
                    persistState(3);
                    changeSceneWithTransition(6, 7, 0, 114, 181);
                } else {
                    switchScreen(messageParams[1]);
                }
            }
        } else {
            solverDone = board.pollReady();
            if (solverDone) {
                showTip(77 + board.solutionCount);
                messageParams[4] = 0;
            }
        }
    }

    private static void drawLevelInfo() throws Exception {
        pageSprite.drawFrame(graphics, 52, 104, 104, 0);
        drawMenuText(textFont, 0, getString(2, 25), 16, 38, 20);
        drawMenuText(textFont, 0, getString(1, 27 + gameLevel), 16, 47, 20);
        drawMenuText(textFont, 0, getString(2, 171), 16, 65, 20);
        drawMenuText(textFont, 0, getString(2, 172 + goalType) + " " + formatScore(goalTargets[gameLevel][goalType])
                + " " + getString(2, 176 + goalType), 16, 74, 20);
    }

    private static void drawSeriesInfo() throws Exception {
        pageSprite.drawFrame(graphics, 51, 104, 104, 0);
        drawMenuText(textFont, 0, getString(1, 76) + ":", 16, 38, 20);
        drawMenuText(textFont, 0, getString(1, 27 + gameLevel), 16, 47, 20);
        drawMenuText(textFont, 0, getString(1, 77) + ":", 16, 65, 20);
        drawMenuText(textFont, 0, "" + seriesLength, 16, 74, 20);
    }

    private static void handleTimeAttackEndInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (inCampaign) {
                beginTransition(25, 0);
                // levelTable holds 4 ints per chapter and 2 per chapter row, and the odd entry is
                // the target read here. For example, chapterIndex 2 with chapterRow 1 reads
                // index 11.
                if (rightAnswers >= levelTable[4 * chapterIndex + 2 * chapterRow + 1]) {
                    rowProgress = levelTable[4 * chapterIndex + 2 * chapterRow + 1];
                    lastGameFailed = false;
                    persistState(4);
                } else {
                    lastGameFailed = true;
                }
                enterState(stateAfterGame);
            } else {
                showMessage(20, new int[]{7, 8, -1, 59, 2, 2});
            }
        }
    }

    private static void drawResult() throws Exception {
        if (rightAnswers != 0) {
            pageSprite.drawFrame(graphics, 44, 104, 104, 0);
            ratingSprite.drawFrame(graphics, 9 - resultRating, 104, 109, 0);
            drawMenuText(textFont, 0, getString(2, 82) + ":", 28, 11, 20);
            // Converted to int before dividing, so the whole seconds come from the truncated int
            // value.
            drawMenuText(textFont, 0, formatScore((int) bestAnswerTime / 1000) + ","
                    + (bestAnswerTime % 1000L / 10L == 0L ? "00" : "" + bestAnswerTime % 1000L / 10L) + " " + getString(2, 86),
                    154, 22, 24);
            // Wrong count and right percentage. For example, answerCount 8 with rightAnswers 6
            // shows 2 and 75%. Only rightAnswers is checked for zero, so answerCount must be
            // nonzero whenever rightAnswers is.
            int value = answerCount - rightAnswers;
            drawMenuText(textFont, 0, getString(2, 83) + ":", 28, 34, 20);
            drawMenuText(textFont, 0, "" + value, 154, 45, 24);
            value = rightAnswers * 100 / answerCount;
            drawMenuText(textFont, 0, getString(2, 80) + ":", 28, 57, 20);
            drawMenuText(textFont, 0, "" + value + "%", 154, 68, 24);
            drawMenuText(textFont, 0, getString(2, 239), 28, 80, 20);
        }
    }

    private static void handleRankHistoryInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (inCampaign) {
                // With stateAfterGame 6, each confirm advances rowProgress by one and starts
                // another game in mode 0 until it is one short of the row's target. The next
                // confirm then jumps to the target and leaves.
                if (stateAfterGame == 6 && rowProgress < levelTable[4 * chapterIndex + 2 * chapterRow + 1] - 1) {
                    ++rowProgress;
                    startGame(0);
                } else {
                    beginTransition(25, 0);
                    rowProgress = levelTable[4 * chapterIndex + 2 * chapterRow + 1];
                    enterState(stateAfterGame);
                }
                persistState(4);
            } else {
                // The first press reveals the graph up to the first free slot; the next opens the dialog.
                int historyLength = timeRanks.length;
                // The first slot with both ranks at -1 marks the end of the filled entries.
                // If all 21 slots are filled, historyLength stays 21.
                for (int i = 0; i < timeRanks.length; ++i) {
                    if (timeRanks[i] == -1 && accuracyRanks[i] == -1) {
                        historyLength = i;
                        break;
                    }
                }
                // graphRevealWidth grows 7 per slot. For example, a first free slot at 5 reveals
                // 35, and only a press with the graph already revealed that far opens the message.
                if (graphRevealWidth < historyLength * 7) {
                    graphRevealWidth = historyLength * 7;
                } else {
                    showMessage(20, new int[]{7, -1, -1, 57, 2, 2});
                }
            }
        }
    }

    private static void drawRankHistory() throws Exception {
        pageSprite.drawFrame(graphics, 42, 104, 104, 0);
        barImage.drawFrame(graphics, 1, 104, 104, 0);
        drawMenuText(textFont, 0, getString(1, 136), 10, 1, 20);
        drawMenuText(textFont, 0, getString(1, 137), 158, 96, 24);
        drawMenuText(textFont, 0, getString(1, 133), 52, 104, 20);
        drawMenuText(textFont, 0, getString(1, 134), 52, 117, 20);
        drawMenuText(textFont, 0, getString(1, 135), 52, 128, 20);
        drawGraph();
    }

    private static void drawSummary() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        drawMenuText(textFont, 0, getString(2, 244) + ":", 28, 11, 20);
        drawMenuText(textFont, 0, "" + rowsCleared, 147, 22, 24);
        drawMenuText(textFont, 0, getString(2, 53) + ":", 28, 34, 20);
        drawMenuText(textFont, 0, formatScore((int) clockMillis / 1000) + " " + getString(2, 86), 147, 45, 24);
        int ratio = safeDivide(gapHits * 100, dropsMade);
        drawMenuText(textFont, 0, getString(2, 245) + ":", 28, 57, 20);
        drawMenuText(textFont, 0, "" + ratio + "%", 147, 68, 24);
        drawMenuText(textFont, 0, getString(2, 41) + ":", 28, 80, 20);
        drawMenuText(textFont, 0, "" + formatScore(roundScore), 147, 91, 24);
        drawMenuText(textFont, 0, getString(2, 246) + ":", 28, 103, 20);
        drawMenuText(textFont, 0, "" + formatScore(bestRoundScore), 147, 114, 24);
    }

    private static void handleDigitDropEndInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (inCampaign) {
                beginTransition(25, 0);
                if (roundWon) {
                    rowProgress = levelTable[4 * chapterIndex + 2 * chapterRow + 1];
                    lastGameFailed = false;
                    persistState(4);
                } else {
                    lastGameFailed = true;
                }
                enterState(stateAfterGame);
            } else {
                showMessage(20, new int[]{7, 23, -1, 59, 2, 2});
            }
        }

    }

    private static void checkEvents() {
        switch (gameMode) {
            case 4:
                // Unlock banners at 10 and 20 duel wins. Unlocking the entry makes each banner show
                // only once. Past 20 the counter restarts from 0.
                if (duelWins == 10 && isEntryLocked(34)) {
                    unlockTextId = 248;
                    unlockEntry(34);
                    unlockPending = true;
                } else if (duelWins == 20 && isEntryLocked(35)) {
                    unlockTextId = 249;
                    unlockEntry(35);
                    unlockPending = true;
                } else if (duelWins > 20) {
                    duelWins = 0;
                }
                break;
            case 5:
                if (gameLevel == 1 && resultRating >= 5 && isEntryLocked(44)) {
                    unlockTextId = 250;
                    unlockEntry(44);
                    unlockPending = true;
                }
                break;
            case 7:
                if (isEntryLocked(38)) {
                    unlockTextId = 251;
                    unlockEntry(38);
                    unlockPending = true;
                }
                break;
            case 8:
                if (isEntryLocked(41)) {
                    unlockTextId = 252;
                    unlockEntry(41);
                    unlockPending = true;
                }
                break;
        }
    }

    /**
     * Per-frame logic by state. States 2 and 3 do nothing here, and state 6 has logic but no
     * drawing in drawCampaign.
     */
    private static void updateCampaign() throws Exception {
        switch (campaignState) {
            case 0:
                handleGuideSelect();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                handleChapterSelect();
                break;
            case 5:
                handleMessageInput();
                break;
            case 6:
                handleStageAdvance();
                break;
            case 10:
                handleChapterCardInput();
                break;
        }
    }

    /**
     * Drawing counterpart of updateCampaign, keyed on the same campaignState.
     */
    private static void drawCampaign() throws Exception {
        switch (campaignState) {
            case 0:
                drawGuideSelect();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                drawChapterSelect();
                break;
            case 5:
                drawMessage();
                break;
            case 10:
                drawChapterCard();
                break;
        }
    }

    /**
     * The second flag is inverted: true skips the speaker's slide-in.
     */
    private static void setDialogStyle(boolean guideSpeaks, boolean skipSlideIn) {
        speakerIsGuide = guideSpeaks;
        speakerSlidesIn = !skipSlideIn;
    }

    /**
     * Every entry resets the dialog page and tick counter and skips this frame's drawing. States
     * that show text fill dialogLines, then re-enter as state 5, which shows dialogLines[0].
     * setDialogStyle must run before that re-entry because state 5 reads speakerSlidesIn.
     */
    private static void enterState(int state) {
        dialogOverMap = false;
        stateChanged = true;
        campaignState = state;
        dialogPage = 0;
        stateTicks = 0;
        if (campaignState == 5) {
            messageText = dialogLines[dialogPage];
            openTextBox(0);
            // A dialog without the slide-in starts at 20 ticks.
            if (!speakerSlidesIn) {
                stateTicks = 20;
            }
        } else if (state == 13) {
            changeScene(6, 0, 0);
        } else if (state == 14) {
            openExternal();
        } else if (state == 9) {
            dialogLines = new String[1];
            if (Board.duelBalance > 0) {
                setDialogStyle(true, false);
                dialogLines[0] = getString(2, 220 + chapterIndex);
                dialogNextState = 4;
                dialogBackState = -1;
                offerLesson = false;
                offerDuelLesson = false;
                // The last chapter always sets storyFinished. Its text becomes two pages only
                // when DeviceInfo.hasFeature() is true.
                if (chapterIndex == 5) {
                    if (DeviceInfo.hasFeature()) {
                        dialogLines = new String[2];
                        dialogLines[0] = getString(2, 225);
                        dialogLines[1] = getString(2, 226);
                    }
                    storyFinished = true;
                }
            } else {
                setDialogStyle(false, false);
                dialogLines[0] = getString(2, 227);
                dialogNextState = 8;
                dialogBackState = 13;
            }
            enterState(5);
        } else if (state == 1) {
            gameMode = 6;
            setLesson(1);
            beginTransition(7, 0);
            fromLesson = true;
            lessonReturnCode = 2;
        } else if (state == 7) {
            gameMode = 6;
            setLesson(2);
            beginTransition(7, 0);
            lessonReturnCode = 3;
        } else if (state == 11) {
            dialogLines = new String[1];
            dialogLines[0] = formatMessage(getString(2, 200), new String[] { getString(2, 207 + chapterIndex) });
            dialogNextState = 12;
            dialogBackState = -1;
            setDialogStyle(true, false);
            enterState(5);
        } else if (state == 12) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 201 + chapterIndex);
            dialogNextState = 8;
            dialogBackState = -1;
            setDialogStyle(false, false);
            enterState(5);
        } else if (state == 4) {
            // Nothing to set up.
        } else if (state == 2) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 186);
            dialogNextState = 4;
            chapterTextPending = true;
            dialogBackState = -1;
            // fromLesson is set when entering state 1 and consumed here. It decides whether this
            // dialog slides in, and it is cleared so the next entry skips the slide-in again.
            if (fromLesson) {
                setDialogStyle(true, false);
            } else {
                setDialogStyle(true, true);
            }
            fromLesson = false;
            enterState(5);
            // Saved after the dialog is set up, so it runs after the nested state-5 entry.
            persistState(4);
        } else if (state == 10) {
            speakerAnim.setAnimation(2, false);
            stateTicks = 0;
        }
    }

    private static void drawBackground() {
        campaignBackground.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
    }

    /**
     * Full progress reset. Unlocking restarts at 1, unlike resetChapterProgress, which clears
     * only rowProgress and chapterRow.
     */
    private static void resetAll() {
        selectedGuide = 0;
        chapterIndex = 0;
        rowProgress = 0;
        chapterRow = 0;
        chaptersOpen = 1;
    }

    private static void resetChapterProgress() {
        rowProgress = 0;
        chapterRow = 0;
    }

    /**
     * Handles the guide choice.
     */
    private static void handleGuideSelect() throws Exception {
        if (stateTicks == 0) {
            resetAll();
            arrowAnim.setAnimation(0,true);
            stateTicks += 2;
        }
        if (wasJustPressed(4112)) {
            // Both masks flip between the two guides, so selectedGuide stays 0 or 1.
            selectedGuide = (selectedGuide + 1) % 2;
        } else if (wasJustPressed(8256)) {
            selectedGuide = (selectedGuide + 1) % 2;
        }
        // Confirm the selected guide
        else if (wasJustPressed(49184)) {
            persistState(4);
            if ((tutorialPending) && (offerLesson)) {
                dialogLines = new String[2];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + selectedGuide)});
                dialogLines[1] = getString(2, 185);
                dialogNextState = 1;
                dialogBackState = 2;
                setDialogStyle(true, false);
                enterState(5);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + selectedGuide)});
                dialogBackState = -1;
                dialogNextState = 2;
                setDialogStyle(true, false);
                enterState(5);
            }
            // Only the chosen guide's sprite and animation stay loaded. selectedGuide must not
            // change after this point, or drawGuideSelect would reach a null entry.
            guideSprites[1 - selectedGuide] = null;
            guideAnims[1 - selectedGuide] = null;
            return;
        }
        // Back
        if (wasJustPressed(65536)) {
            changeScene(6, 0, popMenuRow());
        }
    }
    /**
     * Draws the guide choice.
     */
    private static void drawGuideSelect() throws Exception {
        drawBackground();
        guideSprites[selectedGuide].setPalette(0);
        guideSprites[selectedGuide].drawFrame(graphics,1,154,104,0,0,0);
        campaignOverlay.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        campaignSheet.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        campaignSheet.drawFrame(graphics, 1, 104, 104, 0, 0, 0);
        campaignSheet.drawFrame(graphics, 13, 104, 104, 0, 0, 0);
        arrowAnim.draw(104, 104, 0, true);
        drawMenuText(largeFont, 0, getString(2, 238), 104, 12, 3);
        drawMenuText(largeFont, 0, getString(2, 236 + selectedGuide), 104, 176, 3);

        drawSoftKeyLabels(1, 2);
    }

    private static void updateCursorSprite() {
        mapCursorMoving = false;
        mapCursorAnim.setAnimation(chapterIndex, true);

        // The branch order matters. With only one entry, index 0 matches the first branch and uses
        // frame 2, not the "last entry" frame 1.
        if(chapterIndex == 0) {
            arrowAnim.setAnimation(2, true);
        }
        else if(chapterIndex == chaptersOpen - 1) {
            arrowAnim.setAnimation(1, true);
        }
        else if(chapterIndex >= 3) {
            arrowAnim.setAnimation(1, true);
        }
        else {
            arrowAnim.setAnimation(3, true);
        }


    }





    /**
     * Handles the chapter choice.
     */
    private static void handleChapterSelect() throws Exception {
        if (stateTicks == 0) {
            updateCursorSprite();

            stateTicks += 2;
        }
        // While cheatActive is set, all six chapters are open; this is re-applied on every call.
        if (cheatActive) {
            chaptersOpen = 6;
        }
        if (chapterTextPending) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 187 + chapterIndex);
            dialogNextState = 4;
            dialogBackState = -1;
            chapterTextPending = false;
            setDialogStyle(true, true);
            enterState(5);
            dialogOverMap = true;
            return;
        }
        if(mapCursorMoving && mapCursorAnim.finished) {
            mapCursorMoving = false;
            updateCursorSprite();
        }
        // While the cursor animation plays, navigation and confirm are locked. Once it finishes,
        // updateCursorSprite redraws the idle frames and input resumes on the next call.
        if (!mapCursorMoving)
        // LEFT
        {
            if (wasJustPressed(4112)) {
                if (chapterIndex > 0) {
                    mapCursorMoving = true;
                    mapCursorAnim.setAnimation(11 + chapterIndex - 1 ,false);
                    chapterIndex--;
                }
                // Entries 3 and 4 are never landed on by stepping. Moving left from 5 lands on 2,
                // and moving right from 2 lands on 5. The cursor animation is chosen from the
                // value before the skip, so moving right from 2 plays animation 8.
                if ((chapterIndex == 3) || (chapterIndex == 4)) {
                    chapterIndex = 2;
                }
            }
            // RIGHT
            if (wasJustPressed(8256)) {
                if (chapterIndex < chaptersOpen - 1) {
                    mapCursorMoving = true;
                    mapCursorAnim.setAnimation(6 + chapterIndex ,false);
                    chapterIndex++;
                }
                if ((chapterIndex == 3) || (chapterIndex == 4)) {
                    chapterIndex = 5;
                }
            }
            // Start Stage
            if (wasJustPressed(49184)) {

                loadChapterCharacter();
                resetChapterProgress();
                // The selection is kept around loadOrCreateState so that the entry the player
                // picked, not a value read back from the state, is what gets persisted.
                int savedChapter = chapterIndex;
                if(chapterIndex == chaptersOpen - 1) {
                    loadOrCreateState(4);
                }
                chapterIndex = savedChapter;
                persistState(4);
                playEffect(6);
                enterState(10);
            }
        }
        // Exit
        if (wasJustPressed(65536)) {
            persistState(4);
            changeScene(6, 0, 0);
        }
    }

    /**
     * Draw Stage Select Screen.
     */
    private static void drawLevelIcons() throws Exception {
        drawBackground();

        for (int i = 0; i < chaptersOpen; i += 1) {
            // While the cursor is idle, the selected icon is skipped because mapCursorAnim draws
            // it. While the cursor moves, every icon is drawn.
            if(mapCursorMoving || (i != chapterIndex)) {
                chapterIcons.drawFrame(graphics, i, 104, 104, 0, 0, 0);
            }
        }
        if(!mapCursorMoving) {
            mapCursorAnim.draw(104, 104, 0, true);
        }
    }

    private static void drawChapterSelect() throws Exception {
        drawLevelIcons();
        // The cursor animation and arrowAnim are hidden only when a single entry exists and it
        // is selected.
        if((chapterIndex != 0) || (chaptersOpen != 1)) {
            if (mapCursorMoving) {
                mapCursorAnim.draw(104, 104, 0, true);
            }

        }
        campaignSheet.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        campaignOverlay.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        // Frames 3 and 4 alternate with the parity of the selected index.
        campaignSheet.drawFrame(graphics, 3 + chapterIndex % 2, 104, 104, 0, 0, 0);
        campaignSheet.drawFrame(graphics, 14, 104, 104, 0, 0, 0);
        if((chapterIndex != 0) || (chaptersOpen != 1)) {
            if (!mapCursorMoving) {
                arrowAnim.draw(104, 104, 0, true);
            }
        }

        drawMenuText(largeFont, 0, getString(2, 235), 104, 12, 3);
        drawMenuText(largeFont, 0, getString(2, 229 + chapterIndex), 104, 176, 3);
        if (!chapterTextPending) {
            drawSoftKeyLabels(1, 2);
        }


    }

    /**
     * Handles input on the chapter card.
     */
    private static void handleChapterCardInput() throws Exception {
        // Input is ignored for the first 10 calls while the panel slides in.
        if (stateTicks < 20) {
            stateTicks += 2;
            return;
        }
        if (wasJustPressed(49184)) {
            // On the last open chapter, a message is shown first and then state 6 is entered once
            // it is dismissed.
            if (chapterIndex < chaptersOpen - 1) {
                enterState(6);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = getString(2, 214 + chapterIndex);
                dialogNextState = 6;
                dialogBackState = -1;
                setDialogStyle(false, true);
                enterState(5);

            }
        }
        if (wasJustPressed(65536)) {
            enterState(4);
        }
    }

    /**
     * Draws the chapter card.
     */
    private static void drawChapterCard() throws Exception {
        drawBackground();
        if (stateTicks >= 20) {
            chapterIcons.drawFrame(graphics, chapterIndex, 104, 104, 0, 0, 0);
            pageSprite.drawFrame(graphics, 40, 104, 104, 0);
        }

        pageSprite.drawFrame(graphics, 28, 104, 104, 0);
        drawMenuText(largeFont, 0, getString(2, 229 + chapterIndex), 88, 8, 17);
        if (stateTicks < 20) {
            speakerAnim.setPosition(208 + 8 * (20 - stateTicks), 161);
        } else {
            speakerAnim.setPosition(208, 161);
        }
        speakerAnim.draw(false);

        if (stateTicks >= 20) {
            drawMenuText(textFont, 0, getString(2, 207 + chapterIndex), 12, 112, 20);
            drawMenuText(textFont, 0, getString(2, 229 + chapterIndex), 12, 126, 20);
            drawMenuText(textFont, 0, getString(2, 25), 12, 140, 20);

            campaignSheet.drawFrame(graphics, 16 + chapterIndex, 104, 104, 0, 0, 0);
            drawSoftKeyLabels(1, 2);

        }

    }

    /**
     * Determines if we are at the last page of a message.
     *
     * @return true if on last page
     */
    private static boolean isLastPage() {
        // dialogPage is the page index. With 3 lines, the last page is reached at 2. An empty
        // dialogLines counts as already on the last page.
        return dialogPage >= dialogLines.length - 1;
    }

    /**
     * Handles message navigation and exits.
     */
    private static void handleMessageInput() throws Exception {
        // This runs on every call, so the guide not chosen in handleGuideSelect stays released
        // while a message is shown.
        guideSprites[1 - selectedGuide] = null;
        guideAnims[1 - selectedGuide] = null;

        if (stateTicks < 20) {
            stateTicks += 2;
            return;
        }

        updateScroll();

        if (wasJustPressed(49184)) {
            if (!isLastPage()) {
                dialogPage++;
                messageText = dialogLines[dialogPage];
                openTextBox(0);
                return;
            }

            // A dialog that continues to state 8 resets to level 0 and starts a transition instead
            // of entering the state directly.
            if (dialogNextState == 8) {
                gameLevel = 0;

                gameMode = 4;
                beginTransition(7, 0);
                stateAfterGame = 9;
                return;
            }
            if (storyFinished) {
                if (DeviceInfo.hasFeature()) {
                    enterState(14);
                } else {
                    enterState(13);
                }
                storyFinished = false;
                return;
            }
            // When returning to state 6 with back target 13, as handleStageAdvance sets up, effect
            // 6 plays on both confirm and back.
            if (((dialogNextState == 8) || (dialogNextState == 6))
                    && (dialogBackState == 13)) {
                playEffect(6);
            }
            enterState(dialogNextState);
        } else if ((dialogBackState != -1) && wasJustPressed(65536)
                && (isLastPage())) {
            if (((dialogNextState == 8) || (dialogNextState == 6))
                    && (dialogBackState == 13)) {
                playEffect(6);
            }
            enterState(dialogBackState);
        }
    }

    /**
     * Draw Message Screen.
     */
    private static void drawMessage() throws Exception {
        if (dialogOverMap) {
            drawLevelIcons();
        } else {
            drawBackground();
        }

        if (stateTicks < 20) {
            if (speakerIsGuide) {
                // The panel slides in from the right. stateTicks rises by 2 per handler call, so
                // x runs from 368 at 0 down to 208 at 20, moving 16 pixels per step.
                guideAnims[selectedGuide].setPosition(208 + 8 * (20 - stateTicks), 161);
            } else {
                speakerAnim.setPosition(208 + 8 * (20 - stateTicks), 161);
            }
        } else {
            if (speakerIsGuide) {
                guideAnims[selectedGuide].setPosition(208, 161);
            }
            else {
                speakerAnim.setPosition(208, 161);
            }
        }
        drawPage(0);

        // The soft keys stay on the "continue" pair until the last page is shown, textRevealing is
        // clear and (textPage + 1) * 5 reaches lineTable[0]. For example, with lineTable[0] = 120
        // the keys change once textPage is 23.
        short[] lineTable = pageFont.wrapText(messageText, wrapWidth);
        // Soft keys change only once the last page is fully shown
        if (!(isLastPage()) || textRevealing
                || (((textPage + 1) * 5) < lineTable[0])) {
            drawSoftKeyLabels(11, -1);

        } else {
            // With no back target (-1), the last page offers only one key.
            if (dialogBackState == -1) {
                drawSoftKeyLabels(11, -1);
                return;
            }
            drawSoftKeyLabels(9, 10);

        }

    }

    /**
     * Start the currently selected stage.
     */
    private static void startStageFromTable() {
        // Each chapter owns four table entries, made of two rows of a type code and a target.
        // For example, chapterIndex 1 and chapterRow 1 read the type at index 6 and the target
        // at index 7. A type code with no case here starts no transition.
        switch (levelTable[4 * chapterIndex + 2 * chapterRow]) {
            case 1:
                gameMode = 0;
                gameLevel = 0;
                beginTransition(7, 0);
                return;
            case 2:
                gameMode = 0;
                gameLevel = 1;
                beginTransition(7, 0);
                return;

            case 3:
                gameMode = 0;
                gameLevel = 4;
                beginTransition(7, 0);
                return;

            case 4:
                gameMode = 5;
                gameLevel = 0;
                beginTransition(7, 0);
                return;
            case 5:
                gameMode = 5;
                gameLevel = 1;
                beginTransition(7, 0);
                return;

            case 6:
                gameMode = 3;
                gameLevel = 0;
                beginTransition(7, 0);
                return;
            case 7:
                gameLevel = 0;
                gameMode = 7;
                beginTransition(22, 0);
                return;
            case 8:
                gameLevel = 1;
                gameMode = 7;
                beginTransition(22, 0);
                return;

            case 9:

                // For type 9 the row's target selects the level: a target of 3 gives level 0 and
                // any other target gives level 1.
                if (levelTable[4 * chapterIndex + 2 * chapterRow + 1] == 3) {
                    gameLevel = 0;

                } else {
                    gameLevel = 1;
                }
                inCampaign = true;
                gameMode = 8;
                beginTransition(22, 0);
                return;

        }
    }


    /**
     * Advances to the next stage of the current selection, or shows the matching message.
     */
    private static void handleStageAdvance() throws Exception {
        if (lastGameFailed) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 213);
            dialogNextState = 6;
            dialogBackState = 13;
            setDialogStyle(false, false);
            enterState(5);
            lastGameFailed = false;
            return;
        }
        // The order matters. The current row keeps replaying until rowProgress reaches its
        // target. Then the chapter's second row is tried, and last the duel that opens the
        // next chapter.
        if (rowProgress < levelTable[4 * chapterIndex + 2 * chapterRow + 1]) {
            startStageFromTable();
            stateAfterGame = 6;
            return;
        }
        // Index 4 * chapterIndex + 2 is the second row's type code. A value of -1 means this
        // chapter has only one row. rowProgress restarts at 0 for the new row.
        if ((chapterRow < 1) && (levelTable[4 * chapterIndex + 2] != -1)) {
            chapterRow++;
            rowProgress = 0;
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 194 + chapterIndex);
            dialogNextState = 6;
            dialogBackState = -1;
            setDialogStyle(true, false);
            enterState(5);
            return;
        }

        if (chapterIndex < chaptersOpen - 1) {
            enterState(12);
            return;
        }

        if (offerDuelLesson) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 199);
            dialogNextState = 7;
            dialogBackState = 11;
            setDialogStyle(true, false);
            enterState(5);
            return;

        }
        enterState(11);
    }


    // ////////////////////////////////////////////
    // AUDIO
    // ////////////////////////////////////////////


    /**
     * Stops all audio playback.
     */
    private static void stopSound() {
        // Failures while stopping are swallowed, so callers never see an exception from here.
        try {
            SoundPlayer.stop();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays the music track associated with the slot.
     */
    private static void playSoundSlot(int slot) throws Exception {
        playTrack(slot, 1);
    }

    /**
     * Plays a music track.
     */
    private static void playTrack(int trackIndex, int playCount)
            throws Exception {
        // An index of -1 means no track. The previous track is released before each load, so only
        // one stays loaded.
        if (trackIndex == -1) {
            return;
        }
        SoundPlayer.release();
        currentTrack = trackIndex;
        SoundPlayer.load("/17", currentTrack);
        SoundPlayer.play(currentTrack);
    }

    /**
     * Plays an effect track by index.
     */
    private static void playEffect(int effectIndex) throws Exception {
        if (effectIndex == -1) {
            return;
        }
        SoundPlayer.release();
        lastEffect = effectIndex;
        SoundPlayer.load("/17", lastEffect);
        SoundPlayer.play(lastEffect);
    }

    // ////////////////////////////////////////////
    // Menus
    // ////////////////////////////////////////////

    private static boolean isOptionsPreview() {
        return (screenId == 28) && (optionsReturnScreen != 16);
    }

    /**
     * Opens the options screen, filling in unset options and remembering the current values.
     */
    private static void openOptions() {
        optionRow = 0;
        switchScreen(28);
        pendingOption = -1;
        applyingOption = false;
        if (!inCampaign && appearanceOptions[2] == -1) {
            if (isStandardMode()) {
                appearanceOptions[2] = 2;
            } else {
                appearanceOptions[2] = 0;
            }
        }
        if (appearanceOptions[1] == -1) {
            if (isStandardMode() && !inCampaign) {
                appearanceOptions[1] = 1;
            } else {
                appearanceOptions[1] = 0;
            }
        }
        savedAppearance[0] = appearanceOptions[0];
        savedAppearance[1] = appearanceOptions[1];
        if (!inCampaign) {
            savedAppearance[2] = appearanceOptions[2];
            return;
        }
        // In the campaign the third slot remembers chapterIndex, not appearanceOptions[2], so a
        // cancel writes chapterIndex into appearanceOptions[2].
        savedAppearance[2] = chapterIndex;
    }

    /**
     * Restores the option values remembered when the options screen was opened.
     */
    private static void restoreOptions() throws Exception {
        appearanceOptions[0] = savedAppearance[0];
        appearanceOptions[1] = savedAppearance[1];
        appearanceOptions[2] = savedAppearance[2];
    }

    /**
     * Options confirmed from the pause menu: loadSheet has already reloaded the changed sheets and
     * the level's own sprites stay loaded, so the level resumes from the pause menu as it stands.
     */
    private static void resumeLevel() {
    }

    /**
     * Handles input on the options screen. A changed option is applied on the next call;
     * pending option 5 means the screen is being left after cancelling.
     */
    private static void handleOptionsInput() throws Exception {
        // While a change is pending, input is ignored until drawAppearanceOptions has painted
        // the placeholder frame and cleared applyingOption. A change therefore takes effect one
        // handler call after the key press, never in the same call.
        if (applyingOption) {
            return;
        }
        // Raises the flag again so that the frame painted while the option is being applied also
        // shows the placeholder frame instead of the menu.
        if (pendingOption != -1) {
            applyingOption = true;
        }
        // Pending option 5 is the cancel path. The values were already restored, so only the row
        // that has focus is re-applied, using its restored value.
        if (pendingOption == 5) {
            loadSheet(optionRow);
            pendingOption = -1;
            if (optionsReturnScreen == 16) {
                changeScene(16, 5, popMenuRow());
            } else {
                releaseLoadingData();
                changeScene(6, 0, popMenuRow());
            }
            persistState(-1);
            return;
        }
        if (pendingOption != -1) {
            loadSheet(pendingOption);
            pendingOption = -1;
            return;
        }
        // Cancel
        if (wasJustPressed(65536)) {
            restoreOptions();
            pendingOption = 5;
            applyingOption = true;
            return;
        }
        // Confirm
        if (wasJustPressed(49184)) {
            playEffect(21);
            if (optionsOrigin == 8) {
                changeScene(16, 5, popMenuRow());
                resumeLevel();
            } else {
                releaseLoadingData();
                changeScene(6, 0, popMenuRow());
            }
            persistState(-1);
            return;
        }
        // In the campaign the third row is hidden. Focus wraps within the visible rows, for
        // example from 0 up to 1 when there are 2 rows.
        int rows = 3;
        if (inCampaign) {
            rows = 2;
        }
        if (wasJustPressed(1028)) {
            optionRow--;
            if (optionRow < 0) {
                optionRow = rows - 1;
            }
        }
        if (wasJustPressed(2304)) {
            optionRow++;
            if (optionRow > rows - 1) {
                optionRow = 0;
            }
        }
        int valueCount;
        // The third row has 4 values and the others have 2. Values wrap at both ends and are shown
        // 1-based.
        if (optionRow == 2) {
            valueCount = 4;
        } else {
            valueCount = 2;
        }
        if (wasJustPressed(4112)) {
            appearanceOptions[optionRow]--;
            if (appearanceOptions[optionRow] < 0) {
                appearanceOptions[optionRow] = valueCount - 1;
            }
            pendingOption = optionRow;
            applyingOption = true;
        }
        if (wasJustPressed(8256)) {
            appearanceOptions[optionRow]++;
            if (appearanceOptions[optionRow] > valueCount - 1) {
                appearanceOptions[optionRow] = 0;
            }
            pendingOption = optionRow;
            applyingOption = true;
        }
    }

    /**
     * Draws the options screen.
     */
    private static void drawAppearanceOptions() throws Exception {
        lastKeyCode = -101;

        fullRedraw = true;

        if (applyingOption) {
            popupSprite.drawFrame(graphics,39,104,68,0);
            applyingOption = false;
        } else {
            drawGameScreen(false);

            pageSprite.drawFrame(graphics, 43, 104, 104, 0);

            int rows = 0;
            String[] options = null;

            // Two rows start 16 pixels lower and are spaced 24 apart, so rows sit at 140 and 164
            // instead of 124, 148 and 172.
            int startY = 0;
            if (inCampaign) {
                rows = 2;
                options = new String[rows];
                startY = 124 + 16;
            } else {
                rows = 3;
                options = new String[rows];
                startY = 124;
                options[2] = getString(2,20);
            }
            options[0] = getString(2,22);
            options[1] = getString(2,21);

            frameSprites.setPalette(0);
            for (int i = 0; i < options.length; i++) {
                if (i == optionRow) {
                    frameSprites.drawFrame(graphics, 6, 104, (startY + i * 24), 0);
                }
                drawMenuText(textFont, 0, options[i], 33, startY + i * 24, 6);
                frameSprites.drawFrame(graphics, 13, 160, (startY + i * 24), 0);
                drawMenuText(textFont, 0, "" + (appearanceOptions[i] + 1), 160, startY + i * 24, 3);
            }
            drawSoftKeyLabels(1, 2);
        }
    }

    // ////////////////////////////////////////////
    // Board Operations
    // ////////////////////////////////////////////
    /**
     * Sets up the board and state for the given game mode.
     */
    private static void startGame(int mode) throws Exception {
        diagonalMode = false;
        feedbackLevel = 0;
        popupAnim.finished = true;

        setGameMode(mode);
        resetBoardCursor();
        board = new Board();
        clockMillis = 0;
        resultRating = 0;
        pointsUsed = 0;
        undoState = 0;
        clockVisible = true;
        promptShown = false;
        if (mode == 0) {
            canSavePuzzle = true;
            // On a later visit the saved state is loaded instead of picking a new random board.
            if (resumePuzzle) {
                loadOrCreateState(2);
                if (gameLevel == 4) {
                    diagonalMode = true;
                }
                switchScreen(8);
                changeState(4);
            } else {

                boardIndex = randomRange(0, puzzleBankSizes[gameLevel]);
                boardVariant = randomRange(0, variantsPerBoard - 1);
                puzzleNumber = 0;
                pointsUsed = 0;
                // puzzleNumber is a running position across levels. For example, with
                // variantsPerBoard 3, puzzleBankSizes starting 5, 4, gameLevel 1, boardIndex 2 and
                // boardVariant 1, the total is 15 + 6 + 1 = 22. Level 4 adds boardIndex alone.
                for (int i = 0; i < gameLevel; i++) {
                    puzzleNumber += variantsPerBoard * puzzleBankSizes[i];
                }
                if (gameLevel == 4) {
                    diagonalMode = true;
                    puzzleNumber += boardIndex;
                } else {
                    puzzleNumber += boardIndex * variantsPerBoard;
                    puzzleNumber += boardVariant;
                }

                // Read selected Map into board
                loadResource("/10");
                // Each board record is 162 bytes, and boardIndex picks one of them. For example,
                // boardIndex 3 copies bytes 486 to 647. The readBytes block has to hold at least
                // 162 * (boardIndex + 1) bytes, or arraycopy throws.
                byte[] rawBytes = readBytes(1 + gameLevel);
                byte[] boardRecord = new byte[162];
                System.arraycopy(rawBytes, 162 * boardIndex, boardRecord, 0,
                        162);
                board.load(boardRecord);
                closeStream();
                if (inCampaign) {
                    board.setMode(12);
                    switchScreen(8);
                } else {
                    showMessage(20, new int[]{0, -1, 8, 23, 0, 2});
                }

                hintPoints = 40;
                moveCount = 0;
                mistakeCount = 0;

                changeState(9);
            }

            markedRowCount = 0;
            playTrack(3, -1);
        } else if (mode == 1) {

            clockVisible = false;
            if (skipSolverIntro) {
                switchScreen(8);
            } else {
                showMessage(20, new int[]{8, -1, 8, 60, 0, 2});
            }
            changeState(4);
            playTrack(3, -1);

        } else if (mode == 2) {
            if (slotMode == 0) {

                clockVisible = false;

                showMessage(20, new int[]{11, -1, 8, 73, 0, 2});
                changeState(4);

            } else if (slotMode == 1) {

                moveCount = 0;
                mistakeCount = 0;
                pointsUsed = 0;
                hintPoints = 40;

                board.load(slotBoards[slotIndex]);
                showMessage(20, new int[]{11, -1, 8, 74, 0, 2});
                changeState(9);
            }

            playTrack(3, -1);
        } else if (mode == 3) {

            boardIndex = 0;
            boardNumber = 1;

            seriesLength = customValues[1][customChoice[1]];
            boardPools = new byte[3][50][boardRecordSize];
            lowTimeTicks = 0;
            readyStep = 0;

            // gameLevel indexes boardPools below, so the customValues[0] entry must be 0, 1 or
            // 2.
            gameLevel = customValues[0][customChoice[0]];

            boardMistakes = 0;
            seriesMistakes = 0;
            pointsUsed = 0;
            moveCount = 0;
            mistakeCount = 0;
            timeLeftSum = 0;
            penaltyCount = 0;

            loadResource("/11");

            byte[] tempRow = new byte[boardRecordSize];
            byte[] chunkData = readBytes(0);
            // Each of the three blocks holds 50 records of 243 bytes, so at least 12150 bytes. The
            // rows of boardPools are boardRecordSize long, so boardRecordSize must be at least 243
            // or arraycopy throws IndexOutOfBoundsException.
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, boardPools[0][i], 0,
                        tempRow.length);
            }
            shuffleBoards(boardPools[0]);
            chunkData = readBytes(1);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, boardPools[1][i], 0,
                        tempRow.length);
            }
            shuffleBoards(boardPools[1]);
            chunkData = readBytes(2);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, boardPools[2][i], 0,
                        tempRow.length);
            }
            shuffleBoards(boardPools[2]);
            board.loadBoard(boardPools[gameLevel][0]);

            closeStream();

            showMessage(20, new int[]{15, -1, 8, 24, 0, 2});

            hintPoints = 40;

            // customValues[2] holds seconds, so a value of 90 gives 90000 ms. In the campaign the
            // levelTable target sets seriesLength instead, and the time is a fixed 60000 ms.
            clockMillis = (1000 * customValues[2][customChoice[2]]);

            if (inCampaign) {
                seriesLength = levelTable[4 * chapterIndex + 2 * chapterRow + 1];
                clockMillis = 60000;
            }
            changeState(9);
            playTrack(3, -1);
        } else if (mode == 4) {
            clockVisible = false;
            // A new random board is picked on each entry, from the range given by puzzleBankSizes
            // for the current level.
            boardIndex = randomRange(0, puzzleBankSizes[gameLevel]);


            readyStep = 0;
            playerPoints = 0;
            cpuPoints = 0;
            bestRun = 0;
            playerRun = 0;
            duelTurns = 1;

            loadResource("/10");
            byte[] rawBytes = readBytes(1 + gameLevel);
            byte[] boardRecord = new byte[162];
            System.arraycopy(rawBytes, 162 * boardIndex, boardRecord, 0,
                    162);
            board.load(boardRecord);
            closeStream();

            if (inCampaign) {
                board.setMode(12);
            }

            hintPoints = 40;

            switchScreen(8);
            setTurn(0);
            changeState(9);
            playTrack(4, -1);

        } else if (mode == 5) {
            boardNumber = 1;
            seriesLength = timedBoardCounts[gameLevel];
            rightAnswers = 0;
            answerCount = 0;
            answerStreak = 0;
            bestAnswerStreak = 0;
            readyStep = 0;
            clockMillis = 60000;

            if (inCampaign) {
                // In the campaign the time is 15 seconds per target unit, so a target of 4 gives
                // 60000 ms, the same as the default.
                clockMillis = 15000 * levelTable[4 * chapterIndex + 2 * chapterRow + 1];
            }

            timeGiven = clockMillis;
            answerStartTime = clockMillis;
            bestAnswerTime = -1;
            clockVisible = true;
            answerRight = true;
            lowTimeTicks = 0;

            // The row count and seriesLength both come from timedBoardCounts[gameLevel], so the
            // copy loop fills every row exactly once.
            levelBoards = new byte[timedBoardCounts[gameLevel]][boardRecordSize];
            loadResource("/12");
            byte[] rawBytes = readBytes(gameLevel);
            byte[] boardRecord = new byte[boardRecordSize];
            for (int i = 0; i < seriesLength; i++) {
                System.arraycopy(rawBytes, boardRecordSize * i, boardRecord, 0,
                        boardRecordSize);
                System.arraycopy(boardRecord, 0, levelBoards[i], 0,
                        boardRecord.length);
            }
            shuffleBoards(levelBoards);
            board.loadBoard(levelBoards[0]);
            selectFirstMarkedCell();
            closeStream();
            switchScreen(8);

            changeState(9);
            playTrack(3, -1);
        } else if (mode == 6) {
            clockVisible = false;
            awaitingEntry = false;
            hintPoints = 40;
            loadResource("/10");
            byte[] rawBytes = readBytes(0);
            // tutorialBoard is a copy of its own, separate from the rawBytes passed to
            // board.load.
            tutorialBoard = new byte[rawBytes.length];
            for (int i = 0; i < tutorialBoard.length; i++) {
                tutorialBoard[i] = rawBytes[i];
            }
            board.load(rawBytes);
            closeStream();
            switchScreen(8);
            changeState(50);
            startLesson();
            playTrack(3, -1);
        }
    }

	private static void handleGameInput() throws Exception {
		if (wasJustPressed(32768) && (isActiveState())) {
			pausedScreen = screenId;
			dialogPanelAnim.setAnimation(0, false);
			playEffect(22);
			enterPauseMenu();
			return;
		}
		if (wasJustPressed(65536) && gameMode != 4 && gameMode != 3
				&& gameMode != 5) {
			// undo: restore the previously saved cell
			if (undoState != 0 && (playState == 4 || playState == 1)) {
				// Undo swaps rather than overwrites. The notes saved in undoNotes and the value in
				// undoValue trade places with what the board holds at the saved cell, so a second
				// undo puts the undone entry back.
				changeState(4);
				focusCol = undoCol;
				focusRow = undoRow;
				int previousUndoState = undoState;
				short[] savedSlots = new short[undoNotes.length];

				for (int i = 0; i < undoNotes.length; ++i) {
					savedSlots[i] = undoNotes[i];
					undoNotes[i] = board.getNote(focusCol, focusRow, i);
				}

				// previousValue is the cell value saved before the last entry. After the swap,
				// undoValue holds the value that entry wrote, ready for the next undo.
				int previousValue = undoValue;
				undoValue = board.getCellValue(focusCol, focusRow);
				undoState = 1;

				for (int i = 0; i < savedSlots.length; ++i) {
					board.setNote(undoCol, undoRow, i, savedSlots[i]);
				}

				// A saved value of 0 means the cell was empty before the entry, so the cell is
				// cleared rather than set to 0 and marked entered.
				if (previousValue == 0) {
					board.setCellValue(undoCol, undoRow, 0);
					board.clearState(undoCol, undoRow);
					board.onValueCleared();
				} else {
					// setCellValue, markEntered and validateCell run between setBusy(true) and
					// setBusy(false), and flashCompletedGroups only after busy is released.
					// updateCellAction uses the same order.
					Board.setBusy(true);
					board.setCellValue(undoCol, undoRow, previousValue);
					board.markEntered(undoCol, undoRow);
					board.validateCell(undoCol, undoRow);
					Board.setBusy(false);
					board.flashCompletedGroups(undoCol, undoRow);
					board.onValueCleared();
					changeState(2);
				}

				// undoState alternates between 1 and 2 on each undo. Any other value before the
				// undo leaves it at 1.
				if (previousUndoState == 1) {
					undoState = 2;
				}
				return;
			}
		}
		if ((gameMode == 3 || gameMode == 5)) {
			// In timed modes clockMillis counts down, so lowTimeTicks grows only on ticks where
			// fewer than 15 seconds remain.
			if (clockMillis / 1000 < 15) {
				++lowTimeTicks;
			}
		}
		updateByMode();
		// A timed-out duel turn switches to state 32 before dispatch, so updateTurnSwitch runs
		// on this same tick.
		if (isTurnTimedOut()) {
			changeState(32);
		}
		if (playState == 9) {
			updateBoardIntro();
		} else if (playState == 4) {
			updateBoardInput();
		} else if (playState == 3) {
			updateEntryCheck();
		} else if (playState == 0) {
			updateCellAction();
		} else if (playState == 18) {
			updateDigitWait();
		} else if (playState == 2) {
			updateAfterEntry();
		} else if (playState == 1) {
			updateNoteMode();
		} else if (playState == 5) {
			updateHintText();
		} else if (playState == 6) {
			updateRevealAnim();
		} else if (playState == 7) {
			updateResetAnim();
		} else if (playState == 8) {
			updateGameComplete();
		} else if (playState == 10) {
			updateCursorMoved();
		} else if (playState == 11) {
			updateGameOver();
		} else if (playState == 13) {
			updateStartSequence();
		} else if (playState == 14) {
			updateGuessEntry();
		} else if (playState == 15) {
			updateGuessScoring();
		} else if (playState == 12) {
			updateNextBoard();
		} else if (playState == 30) {
			updateWrongMove();
		} else if (playState == 31) {
			updateComputerMove();
		} else if (playState == 32) {
			updateTurnSwitch();
		} else if (playState == 50) {
			updateLesson();
		} else if (playState == 16) {
			updateRewardPopup();
		} else if (playState == 33) {
			updateAfterGuess();
		} else if (playState == 17) {
			updateDigitStats();
		} else if (playState == 34) {
			// Confirm choice 0 stores this game's time in seconds in timesToSend. Any other
			// choice clears onlineMenuRow and input and returns to screen 105.
			if (wasJustPressed(16416) || wasJustPressed(32768)) {
				if (confirmChoice == 0) {
					// The cast binds to clockMillis before the division by 1000.
					timesToSend[gameLevel] = identityOf((int) clockMillis / 1000);
					rankingLevel = gameLevel;
					if (onlineService.autoAdvance) {
						goBack();
						rankedGame = false;
					} else {
						setOnlineScreen(120);
					}
				} else {
					onlineMenuRow = 0;
					clearInput();
					setOnlineScreen(105);
				}

				confirmChoice = -1;
				confirmTextId = -1;
				return;
			}
			handleConfirmNavigation();
		}
	}

	private static void drawGameScreen(boolean showStatus) throws Exception {
		drawBoard();
		drawTimerText();
		drawCurrentBoard();
		drawBoardAnimations(board);
		drawOverlays();
		// lastKeyCode becomes -100 in state 4, and -101 in mode 0 while popupAnim is still
		// playing.
		if (playState == 4) {
			lastKeyCode = -100;
		}

		if (playState != 4) {
			fullRedraw = true;
		} else {
			fullRedraw = false;
		}
		if (gameMode == 0) {
			if (!popupAnim.finished) {
				lastKeyCode = -101;
				fullRedraw = true;
			}
		}

		if (!isOptionsPreview()) {
			drawDigitStats();
		}
		if (screenId == 8 && playState == 34) {
			drawConfirmDialog();
		}
		if (showStatus) {
			drawGameHud();
		}
	}

	/**
	 * The menu key is ignored in these states, which are dialogs, transitions and menus.
	 */
	private static boolean isActiveState() throws Exception {
		return playState != 8 && playState != 9 && playState != 11
				&& playState != 13 && playState != 16 && playState != 17
				&& playState != 34;
	}

	/**
	 * Each position swaps row references with an index from randomRange(0, boardSet.length).
	 * An empty array is left untouched.
	 */
	private static void shuffleBoards(byte[][] boardSet) throws Exception {
		for (int i = 0; i < boardSet.length; ++i) {
			int j = randomRange(0, boardSet.length);
			byte[] tmpBoard = boardSet[j];
			boardSet[j] = boardSet[i];
			boardSet[i] = tmpBoard;
		}
	}

	/**
	 * This returns the first of the five slots whose slotUsed entry is 0, or -1 when all five
	 * are used. slotUsed needs at least five entries.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < slotUsed.length; ++i) {
			if (slotUsed[i] == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Key 48 ('0') must be held for 50 consecutive ticks, because any other key resets the
	 * count. Only mode 0 credits classicSolved and puzzlesSolved.
	 */
	private static void tickCheatWin() throws Exception {
		if (heldKeyCode == 48) {
			winHoldTicks++;
			if (winHoldTicks >= 50) {
				if (gameMode == 0) {
					classicSolved[gameLevel]++;
					puzzlesSolved++;
				}
				board.clearFlash();
				// A positive duelBalance makes state 8 count a duel win in mode 4. tickCheatLose
				// sets -1 instead, which leads to the other message.
				Board.duelBalance = 3;
				stopSound();
				playSoundSlot(1);
				changeState(8);
				winHoldTicks = 0;
			}
		} else {
			winHoldTicks = 0;
		}
	}

	private static void tickCheatLose() throws Exception {
		if (heldKeyCode == 42) {
			loseHoldTicks++;
			if (loseHoldTicks >= 50) {
				board.clearFlash();
				Board.duelBalance = -1;
				changeState(8);
				loseHoldTicks = 0;
			}
		} else {
			loseHoldTicks = 0;
		}
	}

	private static boolean isInputState() {
		return playState == 4 || playState == 1 || playState == 3
				|| playState == 18;
	}

	/**
	 * This runs the end-of-round checks for the current mode. It runs before the per-state
	 * handler, so a state change made here is handled on the same tick.
	 */
	private static void updateByMode() throws Exception {
		switch (gameMode) {
			case 0:
				if ((playState == 4) && board.isCleared()) {
					board.clearFlash();
					classicSolved[gameLevel]++;
					puzzlesSolved++;
					stopSound();
					playSoundSlot(1);
					changeState(8);
				} else {
					if (cheatActive) {
						tickCheatWin();
					}
				}
				return;

			case 1:
				return;

			case 2:

				if (playState == 4 && board.emptyCount == 0
						&& board.wrongCount == 0) {
					if (slotMode == 1) {
						board.clearFlash();
						stopSound();
						playSoundSlot(1);
						changeState(8);
					}
				}

				return;

			case 3:
				if (isInputState() && board.isComplete()) {
					board.clearFlash();
					timeLeftSum += clockMillis;
					// While boardNumber is below seriesLength, a solved board leads to the next
					// round in state 12 instead of the results in state 8.
					if (boardNumber < seriesLength) {
						playEffect(15);
						++boardNumber;
						changeState(12);
						return;
					}
					++seriesWins;
					winAnim.setAnimation(0, false);
					stopSound();
					playSoundSlot(1);
					changeState(8);
					clockVisible = false;
					return;
				} else if ((isInputState() && clockMillis <= 0)
						|| (playState == 4 && customValues[3][customChoice[3]] > 0
								&& seriesMistakes >= customValues[3][customChoice[3]])) {
					failAnim.setAnimation(0, false);
					board.clearFlash();
					stopSound();
					playSoundSlot(2);
					changeState(11);
					clockVisible = false;
					return;
				} else if (cheatActive) {
					// holding the key for 50 ticks finishes the round
					if ((isKeyHeld(1))) {
						winHoldTicks++;
						if (winHoldTicks >= 50) {
							board.clearFlash();
							timeLeftSum += clockMillis;
							if (boardNumber < seriesLength) {
								++boardNumber;
								changeState(12);
							} else {
								++seriesWins;
								stopSound();
								playSoundSlot(1);
								changeState(8);
								clockVisible = false;
							}
							winHoldTicks = 0;
						}
					} else {
						winHoldTicks = 0;
					}
				}
				return;

			case 4:
				if ((playState == 4 || playState == 31)
						&& board.emptyCount == 0) {
					changeState(8);
					return;
				} else if (cheatActive) {
					tickCheatWin();
					tickCheatLose();
				}
				return;

			case 5:
				// The round continues unless the state is 33, 14 or 15 and no time is left.
				if ((playState != 33) && playState != 14 && playState != 15
						|| clockMillis > 0) {
					if (cheatActive) {
						if ((isKeyHeld((1)))) {
							winHoldTicks++;
							if (winHoldTicks >= 50) {
								board.clearFlash();
								stopSound();
								playSoundSlot(1);
								// The hold shortcut leaves 1 ms on the clock and sets
								// answerCount and rightAnswers to 100.
								clockMillis = 1;
								answerCount = 100;
								rightAnswers = 100;
								winHoldTicks = 0;
							}
						} else {
							winHoldTicks = 0;
						}
					}
				} else {
					clockVisible = false;
					stopSound();
					// A nonzero rightAnswers selects sound slot 1, and zero selects slot 2.
					if ((rightAnswers) != 0) {
						playSoundSlot(1);
					} else {
						playSoundSlot(2);
					}
					failAnim.setAnimation(0, false);
					changeState(11);
				}
			// Mode 5 falls through to the shared return here.
			case 6:
			default:
				return;
		}

	}

	private static void updateBoardInput() throws Exception {
		if ((gameMode == 6)) {
			if (!awaitingEntry) {
				handleCursorMove();
				handleLessonInput();
				return;
			}

			handleSpecialKeys();
			handleKeyPad();
			if (pendingDigit != 0) {
				changeState(3);
			}
		} else {

			handleSpecialKeys();
			handleCursorMove();
			if (isArrowControls()) {
				handleKeyPad();
				if (pendingDigit != 0) {
					changeState(3);
				}
			}
			if (isKeypadControls()) {
				startDigitEntry();
			}
		}
	}

	private static void updateEntryCheck() throws Exception {
		if (board.isEditable(focusCol, focusRow)) {
			startCellAction(placeEdit);
			board.clearNotes(focusCol, focusRow);
		} else {
			startCellAction(refusedEdit);
		}

		changeState(0);
	}

	private static void updateDigitWait() throws Exception {
		handleKeyPad();
		if (pendingDigit != 0) {
			changeState(3);
		}
		clearInput();
	}

	private static void updateCellAction() throws Exception {
		++entryTicks;
		highlightAnim.update();
		if (editKind == refusedEdit) {
			if (altCursorAnim.finished || entryTicks >= fadeLevels) {
				playEffect(7);
				changeState(4);
			}
		} else if (boardCursorAnim.finished || entryTicks >= fadeLevels) {
			if (editKind == placeEdit) {
				if (gameMode == 4) {
					if (board.canPlace(focusCol, focusRow, pendingDigit)) {
						board.setCellValue(focusCol, focusRow, pendingDigit);
						changeState(4);
						board.onValuePlaced();
						board.flashCompletedGroups(focusCol, focusRow);
						if (board.groupCompleted) {
							changeState(2);
						}
						placeFlashAnim.setAnimation(2, false);
						if (isPlayerTurn()) {
							playerPoints++;
							playerRun++;
							// bestRun keeps the longest playerRun, which updateTurnSwitch
							// resets to 0.
							bestRun = (bestRun > playerRun) ? bestRun : playerRun;
							playerScoreAnim.setAnimation(3, false);
						} else {
							cpuScoreAnim.setAnimation(4, false);
						}

						playEffect(8);
					} else {
						playEffect(7);
						changeState(30);
					}

				} else if (isLessonTwo()) {
					changeState(30);
				} else {
					if (board.getCellValue(focusCol, focusRow) != 0) {
						board.setCellValue(focusCol, focusRow, 0);
						board.clearState(focusCol, focusRow);
						board.onValueCleared();
					}
					Board.setBusy(true);
					board.setCellValue(focusCol, focusRow, pendingDigit);
					board.markEntered(focusCol, focusRow);
					board.validateCell(focusCol, focusRow);
					if (gameMode == 0 || gameMode == 2 || gameMode == 3) {
						++moveCount;
						if (board.isWrong(focusCol, focusRow)) {
							playEffect(7);
							++mistakeCount;
							correctStreak = 0;
						} else {
							playEffect(8);
							++correctStreak;
						}
					}

					// a wrong entry in timed mode costs five seconds
					if (gameMode == 3 && !board.isCorrect(focusCol, focusRow)) {
						++boardMistakes;
						++seriesMistakes;
						// The subtraction is clamped so the remaining time never goes negative.
						clockMillis = clockMillis - 5000 > 0 ? clockMillis - 5000 : 0;
						++penaltyCount;
					}

					Board.setBusy(false);
					board.flashCompletedGroups(focusCol, focusRow);
					changeState(2);
				}
			} else if (editKind == eraseEdit) {
				board.setCellValue(focusCol, focusRow, 0);
				board.clearState(focusCol, focusRow);
				board.onValueCleared();

				changeState(4);
			}
		} else if (editKind == eraseEdit) {
			flashMarker(1);
		}

		if (gameMode != 4 && gameMode != 6) {
			handleCursorMove();
			if (isArrowControls()) {
				handleKeyPad();
				if (digitPressed) {
					changeState(3);
				}
			}
		}

	}

	private static void updateAfterEntry() throws Exception {
		if (gameMode == 6) {
			++stateTicks;
			highlightAnim.update();
			if (stateTicks > 1) {
				if (board.isCorrect(focusCol, focusRow)) {
					replayCommands();
					return;
				}
				awaitingEntry = false;
				loadCommandList(wrongDigitCommands);
				if (noMistakeYet) {
					stepWaitMode = 6;
				}
				noMistakeYet = false;
				rewindCommands();

			}

			return;
		} else {

			handleCursorMove();
			handleKeyPad();
			if (pendingDigit != 0) {
				changeState(3);
			}
			if (playState != 2) {
				board.clearFlash();
				board.stepBoard();
				boardCursorAnim.setAnimation(0, true);
			} else {
				++stateTicks;
				highlightAnim.update();
				if (stateTicks > 1) {
					changeState(4);
					board.stepBoard();
				}
			}
		}
	}

	private static void updateNoteMode() throws Exception {
		flashMarker(2);
		if (isArrowControls()) {
			moveNoteSlotCursor();
		}
		handleSpecialKeys();
		handleKeyPad();
		if (pendingDigit != 0) {
			board.setNote(focusCol, focusRow, noteSlot, pendingDigit);
			++noteSlot;
			// noteSlot cycles from 0 to 3 across the four slots, and boardCursorAnim shows
			// animation 4 + noteSlot.
			if (noteSlot > 3) {
				noteSlot = 0;
			}

			boardCursorAnim.setAnimation(4 + noteSlot, true);
		}

	}

	private static void updateHintText() throws Exception {
		updateScroll();
		handleSpecialKeys();
		handleKeyPad();
		if (wasJustPressed(65536)) {
			changeState(4);
		}
		if (pendingDigit != 0) {
			changeState(3);
		}
	}

	private static void updateRevealAnim() throws Exception {
		boardEffectAnim.update();
		++stateTicks;
		if (boardEffectAnim.finished) {
			board.onValueCleared();
			changeState(4);
		}
	}

	private static void updateDigitStats() throws Exception {
		if (wasJustPressed(49184)) {
			changeState(4);
		}
	}

	private static void updateResetAnim() throws Exception {
		boardEffectAnim.update();
		if (boardEffectAnim.finished) {
			// Every cell of the 9 by 9 board is reset once the delay animation ends.
			for (int i = 0; i < 9; ++i) {
				for (int j = 0; j < 9; ++j) {
					board.resetCellAt(i, j);
				}
			}

			changeState(4);
		}
	}

	private static void updateGameComplete() throws Exception {
		lastKeyCode = -101;
		++finishTicks;
		if (finishTicks > resultAnimStart && finishTicks < 30 + resultAnimStart
				&& gameMode == 4) {
			resultAnim.update();
		}
		if (!promptShown) {
			return;
		}
		if (wasJustPressed(16416)) {
			if (gameMode == 0) {
				if (rankedGame) {
					askConfirm(193);
					changeState(34);
					return;
				}

				if (!inCampaign) {
					persistState(2);
				}

				computeTimeRating();
				updateClassicMedal();
				checkEvents();
				recordRanking();

				persistState(1);
				if (popPendingAchievement()) {
					popupKind = 0;
					changeState(16);
					return;
				}

				if (unlockPending) {
					popupKind = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (gameMode == 1) {
				skipSolverIntro = true;
				showMessage(20, new int[]{7, -1, -1, 58, 2, 2});
			} else if (gameMode == 2) {
				computeTimeRating();
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (gameMode == 3) {
				computeMistakeRating();
				updateLevelPlayedMedal();
				persistState(1);
				if (popPendingAchievement()) {
					popupKind = 0;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
				if (inCampaign && gameMode == 3) {
					beginTransition(25, 0);
					rowProgress = levelTable[4 * chapterIndex + 2 * chapterRow + 1];
					lastGameFailed = false;

					persistState(4);
					enterState(stateAfterGame);
				}

			} else if (gameMode == 4) {
				if (inCampaign && Board.duelBalance <= 0) {
					showMessage(20, new int[]{6, -1, -1, 64, 0, 2});
					return;
				}

				if (Board.duelBalance > 0) {
					++duelWins;
					updatePointsMedal();
					checkEvents();

					persistState(1);
					if (popPendingAchievement()) {
						popupKind = 0;
						changeState(16);
						return;
					}

					if (unlockPending) {
						popupKind = 1;
						changeState(16);
						return;
					}

					showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
				} else {
					showMessage(20, new int[]{6, -1, -1, 52, 2, 2});
				}
			}
		}
	}

	private static void updateGameOver() throws Exception {
		if (wasJustPressed(16416)) {
			if (gameMode == 3) {
				showMessage(20, new int[]{17, -1, -1, 52, 2, 2});
				computeMistakeRating();
				if (inCampaign) {
					beginTransition(25, 0);
					lastGameFailed = true;
					enterState(stateAfterGame);
				}
			} else if (gameMode == 5) {
				computeMoveRating();
				// Each achievement tier needs a streak five longer. For example,
				// achievementTiers[10] = 2 requires bestAnswerStreak of at least 15.
				if (bestAnswerStreak >= (achievementTiers[10] + 1) * 5) {
					++streakGoalsMet;
				}
				updateStreakMedal();
				checkEvents();

				persistState(1);
				if (popPendingAchievement()) {
					popupKind = 0;
					changeState(16);
					return;
				}

				if (unlockPending) {
					popupKind = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{16, -1, -1, 85, 0, 2});
			}
		}
	}

	private static void updateBoardIntro() throws Exception {
		++revealTicks;
		// The board stays until revealTicks passes revealLength, and then modes 3, 4 and 5
		// move to state 13.
		if (revealTicks > revealLength) {
			if (gameMode == 3 || gameMode == 4 || gameMode == 5) {
				changeState(13);
				return;
			}
			changeState(4);
		}
	}

	private static void updateCursorMoved() throws Exception {
		++moveTicks;
		if (moveTicks > 1) {
			// After two ticks, mode 4 on the computer's turn moves on to the target-seeking
			// state 31.
			if (gameMode == 4 && !isPlayerTurn()) {
				changeState(31);
				return;
			}
			changeState(4);
		}
	}

	private static void updateStartSequence() throws Exception {
		// Four animations play in sequence, and each one advances readyStep when it finishes.
		switch (readyStep) {
			case 0 :
				readyAnim1.update();
				if (readyAnim1.finished) {
					++readyStep;
				}
				break;
			case 1 :
				readyAnim2.update();
				if (readyAnim2.finished) {
					++readyStep;
				}
				break;
			case 2 :
				readyAnim3.update();
				if (readyAnim3.finished) {
					++readyStep;
				}
				break;
			case 3 :
				readyAnim4.update();
				if (readyAnim4.finished) {
					if (gameMode == 3 || gameMode == 5) {
						changeState(12);
						return;
					}
					if (gameMode == 4) {
						changeState(4);
						return;
					}
				}
		}

	}

	private static void updateNextBoard() throws Exception {
		// With boardNumber at 1 or below, play resumes without loading a new board.
		if (boardNumber <= 1) {
			changeState(4);
		} else {
			if (stateTicks == 0) {
				drawStaticBoard();
				if (boardNumber > 1) {
					if (boardNumber <= seriesLength) {
						board = new Board();
						if (gameMode == 3) {
							// More than five misses lowers the level and a clean round raises it.
							// The result stays in 0 to 2, matching the three boardPools.
							if (boardMistakes > 5) {
								gameLevel = gameLevel - 1 < 0 ? 0 : gameLevel - 1;
							} else if (boardMistakes == 0) {
								gameLevel = gameLevel + 1 > 2 ? 2 : gameLevel + 1;
							}

							boardMistakes = 0;
							if (inCampaign) {
								seriesLength = levelTable[4 * chapterIndex + 2 * chapterRow
										+ 1];
								clockMillis = 60000;
							} else {
								clockMillis = customValues[2][customChoice[2]] * 1000;
							}
							// reshuffle the puzzle pools every 50 rounds
							if ((boardNumber - 1) % 50 == 0) {
								shuffleBoards(boardPools[0]);
								shuffleBoards(boardPools[1]);
								shuffleBoards(boardPools[2]);
							}

							// (boardNumber - 1) % 50 gives 0 to 49, so each pool must hold at
							// least 50 boards.
							board.loadBoard(
									boardPools[gameLevel][(boardNumber - 1) % 50]);
						} else {
							board.loadBoard(levelBoards[boardNumber - 1]);
						}
						if (gameMode == 5) {
							selectFirstMarkedCell();
						}
					}
				}
			}

			++stateTicks;
			if (!entryFits) {
				if (gameMode == 5) {
					if (stateTicks > stageLengths.length) {
						changeState(4);
					}
					return;
				}
			}

			if (stateTicks > stageLengths.length) {
				changeState(4);
				return;
			}
		}
	}

	private static void updateGuessEntry() throws Exception {
		handleKeyPad();
		if (pendingDigit != 0) {
			if (board.canPlace(focusCol, focusRow, pendingDigit)) {
				playEffect(8);
				entryFits = true;
				board.acceptTarget(focusCol, focusRow);
			} else {
				playEffect(7);
				answerRight = false;
				entryFits = false;
				board.clearTarget(focusCol, focusRow);
			}

			changeState(15);
		}
	}

	private static void updateGuessScoring() throws Exception {
		++stateTicks;
		// The outcome is applied once stateTicks exceeds 11.
		if (stateTicks > 11) {
			board.setCellValue(focusCol, focusRow, pendingDigit);
			if (!entryFits) {
				board.entryStates[focusCol][focusRow] = 2;
				// Values are truncated to whole seconds before the penalty, so a wrong entry costs
				// a net nine seconds. For example, 23,400 ms becomes (23 - 9) * 1000 = 14,000 ms.
				clockMillis = (clockMillis / 1000 - 10 + 1) * 1000;
				answerStartTime = (answerStartTime / 1000 - 10 + 1) * 1000;
				// A penalty taking the time below zero is counted in answerCount and clamped to 0.
				if (clockMillis < 0) {
					answerCount++;
					clockMillis = 0;
				}
				timeGiven = timeGiven - 10000;
				feedbackLevel = 0;
			} else {
				++feedbackLevel;
				if (feedbackLevel > 4) {
					feedbackLevel = 4;
				}
				// A correct entry adds a net six seconds after truncation. For example, 23,400 ms
				// becomes 29,000 ms.
				clockMillis = (clockMillis / 1000 + 5 + 1) * 1000;
				answerStartTime = (answerStartTime / 1000 + 5 + 1) * 1000;
				timeGiven += 5000;
			}

			changeState(33);
		}
	}

	private static void updateWrongMove() throws Exception {
		++stateTicks;
		if (stateTicks > 2) {
			changeState(32);
		}
	}

	private static void updateComputerMove() throws Exception {
		++stateTicks;
		if (stateTicks < 10) {
			return;
		}

		moveCursorToTarget();
		if (cpuTargetCol == focusCol && cpuTargetRow == focusRow) {
			changeState(0);
			startCellAction(placeEdit);
			board.clearNotes(focusCol, focusRow);
			int cpuLevel = gameLevel + 2;
			if (inCampaign) {
				cpuLevel = chapterIndex + 1;
			}

			chooseGuess(cpuLevel);
		}
	}

	private static void updateTurnSwitch() throws Exception {
		if (resultAnim.finished) {
			++stateTicks;
			if (stateTicks > 2) {
				if (isLessonTwo()) {
					replayCommands();
				} else {
					playerRun = 0;
					++duelTurns;
					switchTurn();
				}
			}
		} else {
			resultAnim.update();
		}

		lastKeyCode = -101;
	}

	private static void updateLesson() throws Exception {
		++stepTicks;
		// A stepTimeout of 0 or less never triggers the replay.
		if (stepTimeout > 0 && stepTicks > stepTimeout) {
			replayCommands();
		}

		if (tipTextId != -1) {
			updateScroll();
		}

		handleLessonInput();
	}

    /**
     * A right answer returns to state 4 while selectFirstMarkedCell finds a marked cell.
     * Otherwise answerStreak is the current streak and bestAnswerStreak keeps its highest
     * value.
     */
    private static void updateAfterGuess() throws Exception {
        if (popupAnim.finished) {
            if (selectFirstMarkedCell()) {
                if (answerRight) {
                    changeState(4);
                    return;
                }
            }
            if (answerRight) {
                playEffect(15);
                rightAnswers++;
                answerStreak++;
                if (answerStreak > bestAnswerStreak) {
                    bestAnswerStreak = answerStreak;
                }
                // levelTable rows are 4 wide, with two entries per chapterRow. The second entry of
                // the pair is the campaign target for rightAnswers.
                if (inCampaign && rightAnswers >= levelTable[4 * chapterIndex + chapterRow * 2 + 1]) {
                    clockVisible = false;
                    winAnim.setAnimation(0, false);
                    answerCount++;
                    changeState(11);
                    return;
                }
            } else {
                playEffect(16);
                answerStreak = 0;
            }
            // Once boardNumber reaches seriesLength, it restarts at 2 and levelBoards is
            // reshuffled.
            if (clockMillis > 0L) {
                if (seriesLength >= boardNumber + 1) {
                    boardNumber++;
                } else {
                    boardNumber = 2;
                    shuffleBoards(levelBoards);
                }
                // -1 means no time has been recorded yet. After that only a smaller time from a
                // right answer replaces it. Elapsed time is answerStartTime - clockMillis; for
                // example, 900 - 700 gives 200.
                if (bestAnswerTime == -1) {
                    bestAnswerTime = answerStartTime - clockMillis;
                }
                if (answerRight) {
                    bestAnswerTime = answerStartTime - clockMillis < bestAnswerTime ? answerStartTime - clockMillis : bestAnswerTime;
                }
                answerStartTime = clockMillis;
                answerCount++;
                stateTicks = 0;
                answerRight = true;

                changeState(12);
            }
        }
    }

    private static void updateRewardPopup() throws Exception {
           // Closing the unlock banner (popupKind 1) clears unlockPending, so the banner branch is
           // not taken twice in a row.
           if (wasJustPressed(16416) && dialogPanelAnim.finished) {
               if(popupKind == 1){
                       unlockPending=false;
               }
               // Pending achievements come before the banner, one per press. popupKind records
               // which of the two led to state 16.
               if (popPendingAchievement()) {
                    popupKind = 0;
                    changeState(16);
                    return;
               } else if (unlockPending) {
                       popupKind = 1;
                       changeState(16);
                       return;
               } else if (gameMode == 0) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (gameMode == 3) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                if (inCampaign && gameMode == 3) {
                    beginTransition(25, 0);
                    rowProgress = levelTable[4 * chapterIndex + chapterRow * 2 + 1];
                    lastGameFailed = false;
                    persistState(4);
                    enterState(stateAfterGame);
                    return;
                }
                } else if (gameMode == 4) {
                        showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (gameMode == 5) {
                        showMessage(20, new int[]{16, -1, -1, 85, 0, 2});
                }
        }
    }

 /**
  * Finds the lowest-index dirty flag among the first 15, clears it and puts its index in
  * earnedAchievement, so each call reports at most one. achievementDirty needs at least
  * 15 entries.
  */
 private static boolean popPendingAchievement() {
        for (int i = 0; i < achievementDirty.length; i++) {
            if (achievementDirty[i]) {
                earnedAchievement = i;
                achievementDirty[i] = false;
                return true;
            }
        }
        return false;

    }

    /**
     * Drawing is skipped while the frame sprite is not loaded.
     */
    private static void drawContinueArrow(int x, int y) {
        if (campaignSheet != null) {
            campaignSheet.drawFrame(graphics, 16 + 6, x, y, 0, 0,
                    0);
        }
    }

    /**
     * The type is kept in pageType so refreshPanels can restore the matching animation. Type 3
     * leaves the animation alone, and other values only reset the reveal counters.
     */
    private static void openTextBox(int type) {
        pageType = type;
        revealCount = 0;
        textLength = messageText.length();
        textPage = 0;
        textRevealing = true;

        if (type == 0) {
            if (speakerIsGuide) {

                if (guideSprites != null) {
                    guideAnims[selectedGuide].setAnimation(2, true);
                    guideAnims[selectedGuide].setPosition(203 + 5, 158 + 3);
                }
            } else {
                if (speakerSprite != null) {
                    speakerAnim.setAnimation(2, true);
                    speakerAnim.setPosition(203 + 5, 158 + 3);
                }
            }
            textX = 39;
            textY = 5 + 3;
            wrapWidth = 128 + 8;
            arrowOffsetY = 52 + 3;
        }
        if (type == 1) {
            if (speakerIsGuide) {
                if (guideSprites != null) {
                    guideAnims[selectedGuide].setAnimation(7, true);
                }
            } else {
                if (speakerSprite != null) {
                    speakerAnim.setAnimation(7, true);
                }
            }
            textX = 25;
            textY = 139 + 3;
            wrapWidth = 80 + 8;
            arrowOffsetY = 54 + 3;
        }
        if (type == 2) {
            if (speakerIsGuide) {
                if (guideSprites != null) {
                    guideAnims[selectedGuide].setAnimation(7, true);
                }
            } else {
                if (speakerSprite != null) {
                    speakerAnim.setAnimation(7, true);
                }
            }
            textX = 67 + 3;
            textY = 86 + 3;
            wrapWidth = 80 + 8;
            arrowOffsetY = 54 + 3;
        }
        if (type == 3) {
            textX = 4 + 3;
            textY = 133 + 3;
            wrapWidth = 87 + 8;
            arrowOffsetY = 62 + 3;
        }

    }

    /**
     * Type 0 uses animation 2. Every other type uses 7.
     */
    private static void refreshPanels() {
        if (pageType == 0) {
            if (speakerIsGuide) {
                if (guideSprites != null) {
                    guideAnims[selectedGuide].setAnimation(2, true);
                }
            } else {
                if (speakerSprite != null) {
                    speakerAnim.setAnimation(2, true);
                }
            }
        } else {
            if (speakerIsGuide) {
                if (guideSprites != null) {
                        guideAnims[selectedGuide].setAnimation(7, true);
                }
            } else {
                if (speakerSprite != null) {
                    speakerAnim.setAnimation(7, true);
                }
            }
        }
        textRevealing = true;
    }

    /**
     * Pages hold 5 wrapped lines. scrollData[0] is the line count and scrollData[2k+1] is the end
     * offset of line k. While textRevealing is set, characters are revealed 3 per tick, and a
     * press shows the rest of the page at once. Once the page is complete, a press moves on to
     * the next page if more lines remain.
     */
    private static void updateScroll() {
        short[] scrollData = pageFont.wrapText(messageText, wrapWidth);

        if (textRevealing) {
            if (wasJustPressed(16416)) {
                textRevealing = false;
                clearInput();
                return;
            }
        } else if ((textPage + 1) * 5 < scrollData[0]) {
            if (wasJustPressed(16416)) {
                textPage++;
                if (isLastPageSingle()) {
                        revealCount = scrollData[2 * (5 * textPage - 1) - 1];
                }
                else {
                    revealCount = scrollData[10 * textPage - 1];
                }
                refreshPanels();
                clearInput();
                return;
            }
        }

        if (((textPage + 1) * 5) >= scrollData[0]) {
            if (revealCount < textLength) {
                revealCount++;
                revealCount++;
                revealCount++;
            }
            if (revealCount >= textLength) {
                textRevealing = false;
            }
        } else {
            short pageEnd = scrollData[2 * (textPage + 1) * 5 - 1];
            if (revealCount < pageEnd) {
                revealCount++;
                revealCount++;
                revealCount++;
            }
            if (revealCount >= pageEnd) {
                textRevealing = false;
            }
        }

    }

    private static void drawPage(int type) {
        int dialogOffsetY = 0;
        fullRedraw = true;

        if (type == 1) {
            int speakerShiftY = 0;
            if (tipTextId == 95 || tipTextId == 109 || tipTextId == 105 || tipTextId == 157 || tipTextId == 158) {
                textX = 85;
                textY = 66;
                speakerShiftY = -81;
                pageSprite.drawFrame(graphics, 46, 104, 104, 0);
            } else if (focusRow > 4 || tipTextId == 150 || tipTextId == 136 || tipTextId == 123
                    || tipTextId == 124 || tipTextId == 127) {
                dialogOffsetY = 99;
                speakerShiftY = 9;
                pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            } else {
                pageSprite.drawFrame(graphics, 49, 104, 104, 0);
            }
            if (speakerIsGuide) {
                guideAnims[selectedGuide].draw(228, textY - dialogOffsetY - 13 - speakerShiftY + 3,
                        0, textRevealing);
            } else {
                speakerAnim.draw(228, textY - dialogOffsetY - 13 - speakerShiftY + 3,
                        0, textRevealing);
            }
        } else if(type == 0){
            // For the first 20 ticks only the sprite is drawn, without the frame or the text.
            if (stateTicks < 20) {
                if (speakerIsGuide) {
                    guideAnims[selectedGuide].draw(false);
                } else {
                    speakerAnim.draw(false);
                }
                return;
            }
            campaignOverlay.drawFrame(graphics, 2, 104, 104, 0, 0, 0);
            if (speakerIsGuide) {
                guideAnims[selectedGuide].draw(textRevealing);
            } else {
                speakerAnim.draw(textRevealing);
            }
        }else if (type == 3) {
            dialogOffsetY = 99;
            pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            if (speakerIsGuide) {
            guideAnims[selectedGuide].draw(228, textY - dialogOffsetY - 52, 0, textRevealing);
            } else {
                speakerAnim.draw(228, textY - dialogOffsetY - 52, 0, textRevealing);
            }
        } else if (type == 4) {
            dialogOffsetY = 101;
            pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            if (speakerIsGuide) {
            guideAnims[selectedGuide].draw(228, textY - dialogOffsetY - 17 + 7, 0, textRevealing);
            } else {
                speakerAnim.draw(228, textY - dialogOffsetY - 17 + 7, 0, textRevealing);
            }
        } else if (type == 5) {
            dialogOffsetY = 16 + 8;
            pageSprite.drawFrame(graphics, 46, 104, 104, 0);
            if (speakerIsGuide) {
                guideAnims[selectedGuide].draw(228, textY + 40 + 8, 0, textRevealing);
            } else {
                speakerAnim.draw(228, textY + 40 + 8, 0, textRevealing);
            }
        } else if (type == 6) {
            pageSprite.drawFrame(graphics, 45, 104, 104, 0);
        }
        int textTop = textY - dialogOffsetY;
        pageFont.setPalette(0);
        short[] scrollData = pageFont.wrapText(messageText, wrapWidth);
        int firstShownLine = 5 * textPage;
        int perPage = 5;
        if ((textPage + 1) * 5 < scrollData[0]) {
            perPage = 5;

        }
        if (isLastPageSingle()) {
            if (textPage == (scrollData[0] / 5)) {
                firstShownLine = 5 * textPage - 1;
                perPage = 5;
            } else if (textPage == (scrollData[0] / 5) - 1) {
                firstShownLine = 5 * textPage;
                perPage = 4;
            }
        }
        // This arrow check and the page bounds above read scrollData[0] before the truncation
        // below shrinks it, so they still see the full line count. Moving the truncation earlier
        // would change both.
        if ((!textRevealing && (((textPage + 1) * 5) < scrollData[0]))
                || (isScriptedDialog())) {
            if (messageText.compareTo(getString(2, 210 + 16)) != 0) {
                drawContinueArrow(70 + textX, textTop + arrowOffsetY - 13);
            }
        }

        // While the text is still being revealed, the wrapped layout is cut down in place. The
        // loop counts the lines whose end offset revealCount has already passed, caps that count
        // at the real line count, and then puts revealCount in as the end of the last visible
        // line. For example, with line ends 10, 22 and 30 and revealCount 15, two lines remain:
        // the first is drawn whole and the second stops at character 15.
        if (textRevealing) {
            // Cut the visible text at the number of characters revealed so far
            int shownLines = 1;
            for (int lineIndex = 0; lineIndex < scrollData[0]; lineIndex++) {
                if (revealCount > scrollData[lineIndex * 2 + 1]) {
                    shownLines++;
                } else {
                    break;
                }
            }
            if (shownLines > scrollData[0]) {
                shownLines = scrollData[0];
            }
            scrollData[(shownLines - 1) * 2 + 1] = (short) revealCount;
            scrollData[0] = (short) shownLines;
        }

        pageFont.drawWrappedText(graphics, messageText, scrollData, textX, textTop, firstShownLine,
                perPage, 20);
    }

    /**
     * This is true only when the line count leaves exactly one line over a multiple of 5, at least
     * one full page comes before it, and that last line holds no space. For 11 lines the lone last
     * line is pulled back so it is shown with the line before it and is not left alone on a page.
     */
    private static boolean isLastPageSingle() {
        short[] scrollData = pageFont.wrapText(messageText, wrapWidth);
        int totalPages = scrollData[0] / 5;
        boolean oneLineOver = (scrollData[0] % 5) == 1;
        boolean singleWordAtBeginning = false;
        if (oneLineOver && totalPages > 0) {
            short lastLineStart = scrollData[(scrollData[0] - 2) * 2 + 1];
            String lastLine = messageText.substring(lastLineStart, messageText.length());
            singleWordAtBeginning = lastLine.indexOf(" ") == -1;
        }
        return singleWordAtBeginning;
    }

    /**
     * True on screens 8, 23 and 15 when the mode is 6, the mode is 7 with dropState 9, or
     * campaignState is 5.
     */
    private static boolean isScriptedDialog() {
        if (((screenId == 8 || screenId == 23 || screenId == 15)
                && (gameMode == 6 || gameMode == 7 && dropState == 9 || campaignState == 5))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * keyIconFlash must hold at least 3 entries. flashMarker marks one of them with 2.
     */
    private static void clearMarkerFlashes() {
        for (int i = 0; i < 3; i++) {
            keyIconFlash[i] = 0;
        }
    }

    private static void flashMarker(int which) {
        keyIconFlash[which] = 2;
    }

    private static void handleSpecialKeys() throws Exception {
         if (wasJustPressed(1)) {
            switch (gameMode) {
                case 0:
                    if (playState == 4) {
                        changeState(0);
                        if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                focusCol, focusRow) != 0) {
                            startCellAction(eraseEdit);
                        } else {
                            startCellAction(refusedEdit);
                        }
                    } else if (playState == 1) {
                        board.setNote(focusCol, focusRow, noteSlot, 0);
                        noteSlot--;
                        if (noteSlot < 0) {
                            noteSlot = 0;
                        }
                        boardCursorAnim.setAnimation(4 + noteSlot, true);
                    }
                    break;
                case 1:
                    if (playState == 4) {
                        changeState(0);
                        if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                focusCol, focusRow) != 0) {
                            startCellAction(eraseEdit);
                        } else {
                            startCellAction(refusedEdit);
                        }
                    }
                    // falls through to the sub-mode handling below
                case 2:
                    // Mode 1 reaches here after its own block, so these checks see whatever state
                    // changeState(0) has left.
                    if (slotMode == 0) {
                        if (playState == 4) {
                            changeState(0);
                            if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                    focusCol, focusRow) != 0) {
                                startCellAction(eraseEdit);
                            } else {
                                startCellAction(refusedEdit);
                            }
                        }
                    } else if (slotMode == 1) {
                        if (playState == 4) {
                            changeState(0);
                            if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                    focusCol, focusRow) != 0) {
                                startCellAction(eraseEdit);
                            } else {
                                startCellAction(refusedEdit);
                            }
                        } else if (playState == 1) {
                            board.setNote(focusCol, focusRow, noteSlot, 0);
                            noteSlot--;
                            if (noteSlot < 0) {
                                noteSlot = 0;
                            }
                            boardCursorAnim.setAnimation(4 + noteSlot, true);
                        }
                    }
                    break;
                case 3:
                    if (playState == 4) {
                        changeState(0);
                        if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                focusCol, focusRow) != 0) {
                            startCellAction(eraseEdit);
                        } else {
                            startCellAction(refusedEdit);
                        }
                    } else if (playState == 1) {
                        board.setNote(focusCol, focusRow, noteSlot, 0);
                        noteSlot--;
                        if (noteSlot < 0) {
                            noteSlot = 0;
                        }
                        boardCursorAnim.setAnimation(4 + noteSlot, true);
                    }
                    break;
                case 4:
                    if (playState == 1) {
                        board.setNote(focusCol, focusRow, noteSlot, 0);
                        noteSlot--;
                        if (noteSlot < 0) {
                            noteSlot = 0;
                        }
                        boardCursorAnim.setAnimation(4 + noteSlot, true);
                    }
                    break;
                case 6:
                    if (awaitingEntry && playState == 4) {
                           changeState(0);
                           if (!board.isGiven(focusCol, focusRow) && board.getCellValue(
                                   focusCol, focusRow) != 0) {
                               startCellAction(eraseEdit);
                           } else {
                               startCellAction(refusedEdit);
                           }
                       }
                    break;
                default:
                    break;
            }
        } else if (wasJustPressed(262144)) {
             switch (gameMode) {
                case 0:
                    if (playState == 4) {
                        flashMarker(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    } else if (playState == 1) {
                        flashMarker(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    }
                    break;
                case 1:
                   flashMarker(2);
                    showMessage(20, new int[]{9, 8, -1, 66, 2, 2});
                    break;
                case 2:
                   if(slotMode == 0){ 
                    flashMarker(2);
                    showMessage(20, new int[]{12, 8, -1, 75, 2, 2});
                   } else if (slotMode == 1) {
                        if (playState == 4) {
                            flashMarker(0);
                            showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                        } else if (playState == 1) {
                            flashMarker(0);
                            showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                        }
                    } 
                    break;
                default:
                    break;
            }
        } else if (wasJustPressed(1 << 19)) {
              // Note state 1 is entered only on non-given cells. Mode 3 also requires isEditable.
              // Mode 4 checks only that the cell is empty. Mode 2 enters without snapshotCell.
              switch (gameMode) {
                case 0:
                    if (playState == 4) {
                        if (!board.isGiven(focusCol, focusRow)) {
                            snapshotCell();
                            changeState(1);
                        }
                    } else if (playState == 1) {
                        changeState(4);
                    }
                    break;
                case 2:
                   if(slotMode == 1) {
                            if (playState == 4) {
                                if (!board.isGiven(focusCol, focusRow)) {
                                    changeState(1);
                                }
                            } else if (playState == 1) {
                                changeState(4);
                            }
                        }
                    break;
                case 3:
                    if (playState == 4) {
                        if (!board.isGiven(focusCol, focusRow)) {
                            if (board.isEditable(focusCol, focusRow)) {
                            snapshotCell();
                            changeState(1);
                            }
                        }
                    } else if (playState == 1) {
                        changeState(4);
                    }
                    break;
                case 4:
                   if (playState == 4) {
                            if (board.getCellValue(focusCol, focusRow) == 0) {
                                snapshotCell();
                                changeState(1);
                            }
                        } else if (playState == 1) {
                            changeState(4);
                        }
                    break;
                    default:
                    break;
            }
        }
    }

    /**
     * Only one direction moves per call, in the order up, down, left, right. The cursor wraps on a
     * 9x9 grid (0 to 8). moveWrapped stays true if it wrapped or did not move. isKeypadControls
     * swaps in the other key masks.
     */
    private static void handleCursorMove() {
        int leftKeys = 4096, rightKeys = 8192, upKeys = 1024, downKeys = 2048;
        if (isKeypadControls()) {
            leftKeys = 4112;
            rightKeys = 8256;
            upKeys = 1028;
            downKeys = 2304;
        }
        prevCol = focusCol;
        prevRow = focusRow;
        boolean cursorMoved = false;
        moveWrapped = true;
        if (isKeyHeld(upKeys)) {
            cursorMoved = true;
            focusRow--;
            if (focusRow < 0) {
                focusRow = 8;
            } else {
                moveWrapped = false;
            }
        } else if (isKeyHeld(downKeys)) {
            cursorMoved = true;
            focusRow++;
            if (focusRow > 8) {
                focusRow = 0;
            } else {
                moveWrapped = false;
            }
        } else if (isKeyHeld(leftKeys)) {
            cursorMoved = true;
            focusCol--;
            if (focusCol < 0) {
                focusCol = 8;
            } else {
                moveWrapped = false;
            }
        } else if (isKeyHeld(rightKeys)) {
            cursorMoved = true;
            focusCol++;
            if (focusCol > 8) {
                focusCol = 0;
            } else {
                moveWrapped = false;
            }
        }
        // Board edits use prevCol/prevRow, the cell the cursor has just left, not the new
        // position. In state 0 the pending write or clear is applied there.
        if (cursorMoved) {
            clearInput();
            if (playState == 0) {
                if (editKind == placeEdit) {
                    // The old value is cleared, unmarked and counted out before the new one goes
                    // in, so that onValueCleared and onValuePlaced stay paired.
                    if (board.getCellValue(prevCol, prevRow) != 0) {
                        board.setCellValue(prevCol, prevRow, 0);
                        board.clearState(prevCol, prevRow);
                        board.onValueCleared();
                    }
                    board.setCellValue(prevCol, prevRow, pendingDigit);
                    board.markEntered(prevCol, prevRow);
                    board.validateCell(prevCol, prevRow);

                    board.onValuePlaced();
                } else if (editKind == eraseEdit) {
                    board.setCellValue(prevCol, prevRow, 0);
                    board.clearState(prevCol, prevRow);
                    board.onValueCleared();
                }
            }
            changeState(10);
        }
    }

    /**
     * Moves one step per call, columns before rows. A step that wraps from 8 to 0 or from 0 to 8
     * does not call changeState(10).
     */
    private static void moveCursorToTarget() {
        prevCol = focusCol;
        prevRow = focusRow;
        {
            if (cpuTargetCol > focusCol) {
                focusCol++;
                if (focusCol > 8) {
                    focusCol = 0;
                } else {
                    changeState(10);
                }
            } else if (cpuTargetCol < focusCol) {
                focusCol--;
                if (focusCol < 0) {
                    focusCol = 8;
                } else {
                    changeState(10);
                }
            } else if (cpuTargetRow > focusRow) {
                focusRow++;
                if (focusRow > 8) {
                    focusRow = 0;
                } else {
                    changeState(10);
                }
            } else if (cpuTargetRow < focusRow) {
                focusRow--;
                if (focusRow < 0) {
                    focusRow = 8;
                } else {
                    changeState(10);
                }
            }
        }
    }

    /**
     * noteSlot 0 to 3 is a 2x2 grid. Up and down add or remove 2 to switch rows, and left and
     * right swap 0 with 1 or 2 with 3. Because there are only two rows and two columns, every move
     * toggles and never stops at an edge. boardCursorAnim is updated only when the slot changed.
     */
    private static void moveNoteSlotCursor() {
        int oldNoteSlot = noteSlot;
        if (wasJustPressed(1024)) {
            if ((noteSlot) - 2 >= 0) {
                noteSlot -= 2;
            } else {
                noteSlot += 2;
            }
        } else if (wasJustPressed(2048)) {
            if ((noteSlot) + 2 <= 3) {
                noteSlot += 2;
            } else {
                noteSlot -= 2;
            }
        } else if (wasJustPressed(4096)) {
            if (noteSlot == 0) {
                noteSlot = 1;
            } else if (noteSlot == 1) {
                noteSlot = 0;
            } else if (noteSlot == 2) {
                noteSlot = 3;
            } else if (noteSlot == 3) {
                noteSlot = 2;
            }

        } else if (wasJustPressed(8192)) {
            if (noteSlot == 0) {
                noteSlot = 1;
            } else if (noteSlot == 1) {
                noteSlot = 0;
            } else if (noteSlot == 2) {
                noteSlot = 3;
            } else if (noteSlot == 3) {
                noteSlot = 2;
            }
        }
        if (oldNoteSlot != noteSlot) {
            boardCursorAnim.setAnimation(4 + noteSlot, true);
        }
    }

    /**
     * Key masks 2 through 512 (bits 1 to 9) map to digits 1 to 9. If several are pressed, the
     * lowest bit wins.
     */
    private static void handleKeyPad() {
        digitPressed = true;

        if (wasJustPressed(2)) {
            pendingDigit = 1;
        } else if (wasJustPressed(4)) {
            pendingDigit = 2;
        } else if (wasJustPressed(8)) {
            pendingDigit = 3;
        } else if (wasJustPressed(16)) {
            pendingDigit = 4;
        } else if (wasJustPressed(32)) {
            pendingDigit = 5;
        } else if (wasJustPressed(64)) {
            pendingDigit = 6;
        } else if (wasJustPressed(128)) {
            pendingDigit = 7;
        } else if (wasJustPressed(256)) {
            pendingDigit = 8;
        } else if (wasJustPressed(512)) {
            pendingDigit = 9;
        } else {
            // In state 0 pendingDigit is kept so handleCursorMove can still drop it on the cell it
            // leaves. In every other state it is reset to 0.
            digitPressed = false;
            if (!(playState == 0)) {
                pendingDigit = 0;
            }
        }

    }

    private static void startCellAction(int cellAction) {

        editKind = cellAction;
        if (cellAction == placeEdit) {
            if (gameMode != 6) {
                snapshotCell();
            }
            if (gameMode == 4) {
                if (isPlayerTurn()) {
                    altCursorAnim.setAnimation(1, false);
                } else {
                    altCursorAnim.setAnimation(2, false);
                }
            } else {
                boardCursorAnim.setAnimation(1, false);
            }
            highlightAnim.setAnimation(0, false);
        } else if (cellAction == refusedEdit) {
            altCursorAnim.setAnimation(0, false);
            highlightAnim.setAnimation(3, false);
        } else if (cellAction == eraseEdit) {
            // An exception from the effect is swallowed so the snapshot and animation updates
            // below still run.
            try {
                playEffect(10);
            } catch (Exception e) {
            // a failing effect is ignored
            }
            snapshotCell();
            boardCursorAnim.setAnimation(2, false);
            highlightAnim.setAnimation(2, false);
        }

    }

   /**
    * feedbackLevel is capped at 4, so popupAnim plays animation 2 to 5. Rows 0 to 2 and 6 to 8
    * use rowY(4), and the middle rows use rowY(1).
    */
   static void advanceStreak() {
       if (gameMode == 0) {
           if (focusRow < 3 || focusRow >= 6) {
                   feedbackY = rowY(3 + 1);
               } else {
                   feedbackY = rowY(1);
               }
               feedbackLevel++;
               if (feedbackLevel > 4) {
                   feedbackLevel = 4;
               }
               popupAnim.setAnimation(2 + (feedbackLevel - 1), false);
        }
    }

    private static void changeState(int newState) {
        // State 16 stops the sound before any field below is touched, then reaches its own branch
        // at the end of the chain.
        if (newState == 16 ) {
            stopSound();

        }
        playState = newState;
        stateChanged = true;

        if (newState == 6) {

            boardEffectAnim.setAnimation(1, false);
            board.revealCell();
            // A reveal counts as a move only in modes 0, 2 and 3.
            if(gameMode==0||gameMode==2||gameMode==3)
          moveCount++;
            stateTicks = 0;

        } else if ((newState == 33) && (feedbackLevel != 0)) {
            // A positive feedbackLevel picks clip 2 + (feedbackLevel - 1): 1 gives clip 2 and 3
            // gives clip 4. Negative values fall back to clip 2, and zero is handled by the next
            // branch with clip 13.
            if (feedbackLevel > 0) {
                popupAnim.setAnimation(2 + (feedbackLevel - 1), false);
            } else {
                popupAnim.setAnimation(2, false);
            }
            // Rows 0-2 and 6-8 both use rowY(4) = 113. Rows 3-5 use rowY(1) = 62.
            if (focusRow < 3) {
                feedbackY = rowY(4);
            } else if (focusRow < 6) {
                feedbackY = rowY(1);
            } else {
                feedbackY = rowY(4);
            }

        } else if ((newState == 33) && (feedbackLevel == 0)) {

            popupAnim.setAnimation(13, false);

            if (focusRow < 3) {
                feedbackY = rowY(4);
            } else if (focusRow < 6) {
                feedbackY = rowY(1);
            } else {
                feedbackY = rowY(4);
            }
        } else if ((newState == 7)) {
            boardEffectAnim.setAnimation(0, false);
        } else if ((newState == 1)) {
            noteSlot = 0;
            boardCursorAnim.setAnimation(4 + noteSlot, true);
        } else if ((newState == 8)) {
            // -101 keeps lastKeyCode away from -100, the value at which drawCells limits itself to
            // the three columns around the cursor.
            lastKeyCode = -101;
            finishTicks = 0;

            if (gameMode == 4) {
                stateTicks = 0;
                if (Board.duelBalance > 0) {

                    stopSound();

                    // Sound failures are swallowed so the result clip still starts.
                    try {
                        playSoundSlot(1);
                    } catch (Exception e) {
                    }
                    resultAnim.setAnimation(1, false);
                } else {

                    stopSound();

                    try {
                        playSoundSlot(2);
                    } catch (Exception e) {
                    }
                    resultAnim.setAnimation(2, false);
                }
            } else {
                winAnim.setAnimation(0, false);

            }
        } else if ((newState == 9)) {
            revealTicks = 0;
        } else if ((newState == 10)) {
            board.commit();
            moveTicks = 0;

        } else if ((newState == 0)) {
            entryTicks = 0;

        } else if ((newState == 2)) {
            stateTicks = 0;

            if (board.groupCompleted) {

                try {
                    playEffect(9);
                } catch (Exception e) {
                }

                highlightAnim.setAnimation(0, false);
            } else {
                highlightAnim.setAnimation(8, true);
            }
        } else if ((newState == 4)) {
            board.commit();

            if (gameMode != 6) {
                boardCursorAnim.setAnimation(0, true);
            }

            // The nested changeState(31) overwrites playState, so after this block playState is
            // 31, not 4. chooseCpuCell runs after that change.
            if (gameMode == 4 && isPlayerTurn() == false) {
                changeState(31);
                int cpuLevel = gameLevel + 2;
                if (inCampaign) {
                    cpuLevel = chapterIndex + 1;

                }
                chooseCpuCell( cpuLevel);

            }

            // Likewise this leaves playState at 14. The check reads gameMode, which the nested
            // call above does not change.
            if (gameMode == 5) {
                changeState(14);
            }

        } else if ((newState == 3)) {
            boardCursorAnim.setAnimation(0, true);
        } else if ((newState == 13)) {

            readyAnim3.setAnimation(0, false);

            readyAnim2.setAnimation(0, false);
            readyAnim1.setAnimation(0, false);
            readyAnim4.setAnimation(0, false);

        } else if ((newState == 30)) {

            stateTicks = 0;
            highlightAnim.setAnimation(8, true);

        } else if ((newState == 31)) {
        } else if ((newState == 32)) {

            try {
                playEffect(13);
            } catch (Exception e) {
            }
            resultAnim.setAnimation(0, false);
            stateTicks = 0;

        } else if ((newState == 12)) {
            stateTicks = 0;

        } else if ((newState == 15)) {
            stateTicks = 0;

        } else if ((newState == 16)) {

            try {
                playEffect(22);
            } catch (Exception e) {
            }

            dialogPanelAnim.setAnimation(0, false);

        } else if ((newState == 18)) {

            boardCursorAnim.setAnimation(3, true);
        }

    }

    private static void setGameMode(int newMode) {
        gameMode = newMode;
    }

    /**
     * @param col Column
     * @param slot Pencil mark index
     * @return column coordinate in pixel
     */
    private static int noteX(int col, int slot) {
        // Marks 0 and 2 sit 4 px left of the cell centre, and 1 and 3 sit 4 px right. With noteY
        // this gives a 2x2 layout: mark 3 of cell (0, 0) lands at (40, 49).
        return colX(col) + ((((slot % 2) == 0) ? -1 : 1) * 4);
    }

    /**
     * @param cellRow Row
     * @param slot Pencil mark index
     * @return Row coordinate in pixel
     */
    private static int noteY(int cellRow, int slot) {

        // Marks 0 and 1 sit 4 px up, and 2 and 3 sit 4 px down.
        return rowY(cellRow) + ((((slot / 2) == 0) ? -1 : 1) * 4);
    }

    /**
     * @param col Column
     * @return Column coordinate in pixel
     */
    private static int colX(int col) {
        // Columns are 17 px apart starting from x 36, so column 8 is at 172.
        return 36 + (col * 17);
    }

    /**
     * @param row Row
     * @return Row coordinate in pixel
     */
    private static int rowY(int row) {
        // Rows are 17 px apart starting from y 45, so row 8 is at 181.
        return 45 + (row * 17);
    }

    /**
     * record USER SCORE
     */
    private static void recordRanking() {
        int rank = 0;
        // Whole minutes: 185 000 ms gives 3.
        int measured = (int) (clockMillis / 1000) / 60;

        // Scans from the highest index down and keeps the first threshold still above the time. If
        // none is, rank stays 0. The stored value is 1 to 10.
        for (int i = 9; i >= 0; i--) {
            if (measured < timeGradeLimits[gameLevel][i]) {
                rank = i;
                break;
            }
        }

        pushHistory(0, rank + 1);

        rank = 0;
        // Percentage of moves that were not mistakes: 40 moves and 10 mistakes give 75. With
        // moveCount 0, safeDivide returns the numerator unchanged.
        measured = safeDivide((moveCount - mistakeCount) * 100, moveCount);

        // Takes the first threshold, from index 9 down, that the percentage reaches.
        for (int i = 9; i >= 0; i--) {
            if (measured >= accuracyGradeLimits[gameLevel][i]) {
                rank = i;
                break;
            }
        }

        pushHistory(1, rank + 1);
    }

    /**
     * reset rankings
     */
    private static void clearRankings() {

        // Clears slots 0-20, the range pushHistory shifts. Slot 0 then starts at 0 instead of -1.
        for (int i = 0; i < timeRanks.length; i++) {
            timeRanks[i] = -1;
            accuracyRanks[i] = -1;
        }
        timeRanks[0] = 0;
        accuracyRanks[0] = 0;

    }

    /**
     * Add a new element to the list
     * @param list 0 time 1 accuracy
     * @param value the value to add
     */
    private static void pushHistory(int list, int value) {

        switch (list) {
            case 0:
                // Entries 0-19 move up one place, so the entry at 20 is dropped and the new value
                // goes in front. Any list other than 0 or 1 is ignored.
                for (int i = 19; i >= 0; i--) {
                    timeRanks[i + 1] = timeRanks[i];
                }
                timeRanks[0] = value;
                break;
            case 1:
                for (int i = 19; i >= 0; i--) {
                    accuracyRanks[i + 1] = accuracyRanks[i];
                }
                accuracyRanks[0] = value;
        }

    }

    /**
     * initializes CURSOR
     */
    private static void resetBoardCursor() {
        focusCol = 0;
        focusRow = 0;
    }

    /**
     * Stores the cursor cell for undo
     */
    private static void snapshotCell() {
        // Only one level of undo: a new snapshot replaces the previous cell, its four mark states
        // and its value.
        undoState = 1;
        undoCol = focusCol;
        undoRow = focusRow;

        for (int i = 0; i < undoNotes.length; i++) {
            undoNotes[i] = board.getNote(focusCol, focusRow, i);
        }
        undoValue = board.getCellValue(focusCol, focusRow);

    }

    /**
     * Formats a time as "hh: mm: ss"; empty when too large
     */
    private static String formatTime(long totalSeconds) {
        // drawTimerText passes whole seconds, so the fields are hours, minutes and seconds: 3725
        // gives "01: 02: 05". From 360 000 on, the first field would need three digits, so an
        // empty string is returned. 359 999 gives "99: 59: 59".
        if (totalSeconds >= 6000 * 60) {
            return "";
        }

        int totalMinutes = (int) (totalSeconds / 60);
        int secondsPart = (int) (totalSeconds % 60);
        int hoursPart = (totalMinutes / 60);
        int minutesPart = (totalMinutes % 60);

        String returnString;
        returnString = (hoursPart < 10) ? "0" + hoursPart : "" + hoursPart;
        returnString += ": ";
        returnString += (minutesPart < 10) ? "0" + minutesPart : "" + minutesPart;
        returnString += ": ";
        returnString += (secondsPart < 10) ? "0" + secondsPart : "" + secondsPart;
        return returnString;
    }

    /**
     * divides, but avoids a divide-by-zero error
     * @param num the numerator
     * @param den the denominator
     * @return the numerator divided by the denominator
     */
    private static int safeDivide(int num, int den) {
        // A zero denominator returns the numerator as is instead of throwing ArithmeticException.
        if (den == 0) {
            return num;
        } else {
            return num / den;
        }
    }

    /**
     * @param shownValue the value to display
     * @return the string representation of the value, with a space before the last three digits
     */
    private static String formatScore(int shownValue) {
        String str = "" + shownValue;
        // The space is added only from 10 000 up: 12345 becomes "12 345", while 9999 and negative
        // numbers stay unchanged.
        if (shownValue >= 10000) {
            str = str.substring(0, str.length() - 3) + " " + str.substring(str.length() - 3);
        }
        return str;
    }

    private static boolean isDefaultFrameOne() {
        // An appearanceOptions[1] of 5 always counts as shown. -1 counts only while
        // isStandardMode() holds outside the campaign.
        if (appearanceOptions[1] == 5) {
            return true;
        } else if (appearanceOptions[1] == -1) {
            if (isStandardMode() && (inCampaign) == false) {
                return true;
            }

        }
        return false;
    }


    private static void drawBoard() throws Exception {
        // renderBoard sets revealDrawing to 1 while playState is 9 and to 0 otherwise. During that
        // reveal only the blank board and the frame are drawn here.
        if (revealDrawing != 0 && playState == 9) {

            if (frameScheme != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            // The 155 x 155 fill spans x 25-180 and y 33-188, covering every cell position from
            // colX and rowY.
            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);
            if (!(gameMode == 4 || isLessonTwo() )) {
                frameSheet.drawFrame(graphics,0, 104, 104, 0);
            } else {
                frameSheet.drawFrame(graphics,0, 104, 104, 0);

            }
            return;
        }

        // drawnPenalties holds the penaltyCount last drawn with boardSprite. The sprite is
        // redrawn only when penaltyCount changes or fullRedraw is set.
        if (fullRedraw == false && penaltyCount == drawnPenalties) {
            if (lastKeyCode != -100) {

                if (frameScheme != 1) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(247, 246, 215);
                }
                graphics.fillRect(25, 33, 155, 155);

                graphics.fillRect(25, 33, 155, 155);
            }

        } else {
            drawnPenalties = penaltyCount;

            boardSprite.drawFrame(graphics,0, 104, 104, 0);

            if (frameScheme != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);

        }

        if (!(gameMode == 4 || isLessonTwo() )) {
            hudSprite.drawFrame(graphics,1, 104, 104, 0);
            hudSprite.drawFrame(graphics,0, 104, 104, 0);
        } else {
            hudSprite.drawFrame(graphics,28, 104, 104, 0);
        }
        if (screenId == 8 && !isDefaultFrameOne()) {
            drawCellOverlays();
        }

        if (screenId == 8 && playState != 9) {
            drawCellOverlays();
        }

        if ((lastKeyCode != -100 || fullRedraw)) {
            {
                frameSheet.drawFrame(graphics,0, 104, 104, 0);

            }
        }

        drawMarkers();

        drawSelection();
        if (playState == 1 && !isOptionsPreview() && screenId == 8) {
            boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
        }
    }

    /**
     * Draw a row column or box
     */
    private static void drawCellOverlays() throws Exception {

        if (isOptionsPreview()) {
            return;
        }

        if (playState == 50) {
            if (isLessonFour() && hudHighlight == 1) {

                glowAnim.update();
                glowAnim.draw(colX(2), rowY(2), 0, false);
                glowAnim.draw(colX(8), rowY(2), 0, false);
                glowAnim.draw(colX(4), rowY(4), 0, false);
                glowAnim.draw(colX(6), rowY(4), 0, false);
                glowAnim.draw(colX(1), rowY(5), 0, false);
            }
            if (isLessonThree() && hudHighlight == 1) {

                glowAnim.update();
                glowAnim.draw(colX(2), rowY(2), 0, false);
            }

            return;
        }

        if (gameMode == 3 || gameMode == 5) {
            if (playState == 9) {
                return;
            }
            if (playState == 8) {
                return;
            }
            if (playState == 11) {
                return;
            }

            boolean hasCandidates = false;

            //highlight
            for (int col = 0; col < 9; col++) {
                for (int j = 0; j < 9; j++) {
                    if (board.isTarget(col, j)) {
                        {
                            boardOverlay.drawFrame(graphics,0, colX(col), rowY(j), 0);

                        }
                    } else if ((board.isGiven(col, j) && playState == 2) == false) {

                        if (board.isEditable(col, j) && !board.isWrong( col, j)) {
                            if (playState == 0) {
                                continue;
                            }
                            hasCandidates = true;
                            glowAnim.draw(colX(col), rowY(j), 0, false);

                        }

                    }
                }
            }

            if (hasCandidates) {
                glowAnim.update();
            }

        } else {

            if (playState != 10 || moveWrapped) {
                // fullRedraw alone is enough to keep drawing.
                if ((acceptsInput() && lastKeyCode != -100 || fullRedraw) == false) {
                    return;
                }
                //highlight selected
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {

                        // In diagonalMode a diagonal also lights up, but only while the cursor
                        // lies on it: col == row, or col + row == 8.
                        if (Board.inCursorCol(col, focusCol)
                                || Board.inCursorRow(row, focusRow)
                                || Board.inCursorBox(col, row, focusCol, focusRow)
                                || (diagonalMode && focusCol == focusRow && col == row)
                                || (diagonalMode && focusCol + focusRow == 8 && col + row == 8)) {

                            if (playState == 30 && col == focusCol && row == focusRow && stateTicks < 1) {
                               
                                highlightAnim.draw( colX(col), rowY(row), 0, true);
                            } else {
                                {
                                    {
                                        if (board.isFlashing(col, row) && playState == 2) {

                                            if (Board.inCursorBox(col, row, focusCol, focusRow)) {
                                                highlightAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                            } else {
                                                highlightAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                            }
                                        } else if (board.isGiven(col, row) && playState == 2) {
                                           
                                            highlightAnim.draw(colX(col), rowY(row), 0, false);

                                        } else if (playState == 0) {
                                            // The highlight clip is used for a pending write or
                                            // clear (editKind not refusedEdit) and on the cursor
                                            // cell. Otherwise the static overlay frames are drawn.
                                            if (editKind != refusedEdit || (col == focusCol && row == focusRow)) {
                                                if (Board.inCursorBox(col, row, focusCol, focusRow)) {
                                                    highlightAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                                } else {
                                                    highlightAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                                }

                                            } else if (Board.inCursorBox(col, row, focusCol, focusRow)) {

                                                boardOverlay.drawFrame(graphics,0, colX(col), rowY(row), 0);

                                            } else {

                                                boardOverlay.drawFrame(graphics,1, colX(col), rowY(row), 0);

                                            }

                                        } else {

                                            if (Board.inCursorBox(col, row, focusCol, focusRow)) {
                                                boardOverlay.drawFrame(graphics,0, colX(col), rowY(row), 0);

                                            } else {
                                                boardOverlay.drawFrame(graphics,1, colX(col), rowY(row), 0);

                                            }

                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            } else {
                drawSelectionHighlights();

            }
        }
    }

    private static boolean acceptsInput() {

        // Input is refused in states 6, 7, 8, 9, 11, 13 and 32.
        if (playState == 8 || playState == 11 || playState == 7 || playState == 6
                || playState == 9 || playState == 13) {
            return false;
        }
        if (playState == 32) {
            return false;
        }

        return true;

    }

    private static void drawSelectionHighlights() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                if (Board.inCursorCol(col, focusCol)
                        || Board.inCursorRow(row, focusRow)
                        || Board.inCursorBox(col, row, focusCol, focusRow)) {

                    if (Board.inCursorBox(col, row, focusCol, focusRow)) {
                        
                            boardOverlay.drawFrame(graphics,5, colX(col), rowY(row), 0);
                        

                    } else {
                        boardOverlay.drawFrame(graphics,4, colX(col), rowY(row), 0  );

                    }

                }
            }
        }

    }

    private static void drawMarkers() throws Exception {
        if (isOptionsPreview()) {
            return;
        }
        if (isLessonThree()) {
            return;
        }

        int start = 0;

        // start is the first icon frame for the three markers, and frames start+3 to start+5 are
        // their highlighted forms. 0 means no markers for this mode, as for mode 5, or mode 2
        // with slotMode other than 0 or 1.
        switch (gameMode) {
        case 0:
            start = 2;
            break;
        case 1:
            start = 16;
            break;

        case 2:
            if (slotMode == 0) {
                start = 16;
            } else if (slotMode == 1) {
                start = 2;
            }
            break;

        case 3:
            start = 8;
            break;
        case 4:
            start = 29;
            break;
        case 6:
            if (isLessonOne()) {
                start = 2;
            } else if (isLessonTwo()) {
                start = 29;
            } else if (isLessonFour()) {
                start = 8;
            }
            break;
        }

        if (start != 0) {
            for (int i = 0; i < 3; i++) {
                // A positive entry is a countdown. That marker is skipped here and drawn
                // highlighted by the second loop.
                if (keyIconFlash[i] > 0) {
                    continue;
                }

                // Negative entries are reset to 0 here.
                keyIconFlash[i] = 0;
                // tipTextId 123, 127 and 124 blink markers 0, 1 and 2 respectively, and only in
                // lesson one.
                if (isBlinkOn() && tipTextId == 123 && isLessonOne() && i == 0) {
                    hudSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && tipTextId == 124 && isLessonOne() && i == 2 ) {
                    hudSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && tipTextId == 127 && isLessonOne() && i == 1 ) {
                    hudSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (gameMode == 6 && isBlinkOn() && markerBlink != -1) {

                    hudSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                }

                hudSprite.drawFrame(graphics,start + i, 104, 104, 0);
            }

            // Each frame takes one off the countdown, so a marker stays highlighted for as many
            // frames as its entry held.
            for (int i = 0; i < 3; i++) {
                if (keyIconFlash[i] > 0) {
                    keyIconFlash[i]--;

                    hudSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                }
            }
        }

        if ((gameMode == 4 || isLessonTwo() ) && screenId != 20) {
            if (isLessonTwo()) {

                drawLessonStatusBar();

            } else {

                drawStatusBar();
            }

        }

    }

    /**
     * Draw MAIN TIMER and STATE
     */
    private static void drawTimerText() throws Exception {

        if (isOptionsPreview()) {
            return;
        }

        {
            if (!(gameMode == 4 || isLessonTwo() )) {
                hudSprite.drawFrame(graphics,14, 104, 104, 0);
            }

            if (isLessonFour()) {
                hudSprite.drawFrame(graphics,15, 104, 104, 0);

                if (hudHighlight != 2 || isBlinkOn()) {

                    drawMenuText(hudFont, 0, "100",
                            73, 5, 17);
                }

                if (hudHighlight != 3 || isBlinkOn()) {
                    drawMenuText(hudFont, 0, "1/5", 161, 9, 3);
                }

            }
            if (isLessonThree()) {
                hudSprite.drawFrame(graphics,15, 104, 104, 0);

            
                if (hudHighlight != 2 || isBlinkOn()) {
                    drawMenuText(hudFont, 0, "100",
                            73, 5, 17);
                }

                if (hudHighlight != 3 || isBlinkOn()) {
                    drawMenuText(hudFont, 0, "1", 161, 9, 3);
                }

            }
            
            if (clockVisible) {
                if (gameMode == 3) {
                    drawBoardCounter();
                }
                if (gameMode == 5) {
                    drawScore();
                }

                if (gameMode == 3 || gameMode == 5) {
                    // Under 15 seconds the count is skipped whenever lowTimeTicks is a multiple of
                    // 7, so it flickers. From 15 seconds on it is always drawn.
                    if ((clockMillis / 1000) >= 15) {
                        drawMenuText(hudFont, 0, "" + (clockMillis / 1000),
                                73, 5, 17);
                    } else if (lowTimeTicks % 7 != 0) {

                        drawMenuText(hudFont, 0, "" + (clockMillis / 1000),
                                73, 5, 17);
                    }
                } else {

                    drawMenuText(hudFont, 0, formatTime(clockMillis / 1000),
                            73, 5, 17);

                }

            }
    }
    }

    /**
     * Draw the field
     */
    private static void drawCurrentBoard() throws Exception {
        renderBoard(board);
    }

    private static void renderBoard(Board grid) throws Exception {
        if (isOptionsPreview()) {
            drawCells(graphics, grid);
            return;

        }
        revealDrawing = 0;

        if (playState == 9) {
            revealDrawing++;
            for (int gridRow = 0; gridRow < 9; gridRow++) {
                int rowTicks = revealTicks - (5 * gridRow);
                if (rowTicks > 0) {
                    int fadeSteps = rowTicks;
                    // The clamp keeps introFade from dropping below 0. Once a row has had
                    // Sprite.fadeLevels - 1 ticks it stays at level 0.
                    if (fadeSteps > (Sprite.fadeLevels - 1)) {
                        fadeSteps = (Sprite.fadeLevels - 1);
                    }

                    int introFade = (Sprite.fadeLevels - 1) - fadeSteps;
                    for (int gridCol = 0; gridCol < 9; gridCol++) {
                        if (grid.isFilled(gridCol, gridRow) == false) {
                            continue;
                        }

                        drawSpriteCell(graphics, grid.getCellValue(gridCol, gridRow), introFade, colX(gridCol), rowY(gridRow),
                                 cellStyle(grid, gridCol, gridRow));
                    }
                }

            }

        } else if (playState == 8) {
            if (gameMode == 1) {
                drawCells(graphics, grid);
                drawPromptPanel();
            } else if (gameMode == 4) {
                drawCells(graphics, grid);
                // changeState(8) resets finishTicks to 0, so on the next pass it jumps to
                // resultAnimStart and no clip is shown that frame.
                if (finishTicks < resultAnimStart) {
                    finishTicks = resultAnimStart;
                    return;
                }
                // drawPromptPanel can only follow after 30 more counts and once resultAnim has
                // finished.
                if (finishTicks < resultAnimStart + 30) {

                    resultAnim.draw(104, 104, 0, false);

                } else {
                    resultAnim.draw(104, 104, 0, false);

                    if (resultAnim.finished) {
                        drawPromptPanel();
                    }
                }

            } else {
                drawCells(graphics, grid);
                fullRedraw = true;
                winAnim.draw(104, 104, 0, true);

                if (winAnim.finished) {
                    drawPromptPanel();
                }
            }

        } else if (playState == 11) {
            drawCells(graphics, grid);
            fullRedraw = true;

            if (gameMode == 3) {
                // Only a positive threshold counts. With 0 or less failAnim plays instead.
                if (customValues[3][customChoice[3]] > 0 && seriesMistakes >= customValues[3][customChoice[3]]) {

                    resultAnim.draw(104, 104, 0, true);
                    if (resultAnim.finished) {
                        drawPromptPanel();

                    }
                } else {
                    failAnim.draw(104, 104, 0, true);
                    if (failAnim.finished) {
                        drawPromptPanel();

                    }
                }
            } else if (inCampaign) {

                // A clockMillis of 0 or less selects failAnim.
                if (clockMillis <= 0) {
                    failAnim.draw(104, 104, 0, true);
                    if (failAnim.finished) {
                        drawPromptPanel();
                    }

                } else {
                    winAnim.draw(104, 104, 0, true);
                    if (winAnim.finished) {
                        drawPromptPanel();

                    }
                }

                if (winAnim.finished) {
                    drawPromptPanel();
                }

            } else {
                failAnim.draw(104, 104, 0, true);
                if (failAnim.finished) {
                    drawPromptPanel();
                }

            }

        } else {
            drawCells(graphics, grid);

        }

    }

    /**
     * Blinking state of highlighted elements
     */
    private static boolean isBlinkOn() {
        // Screen 28 never blinks on and screen 16 always does, ahead of the frame rule.
        if (screenId == 28) {
            return false;
        }

        if (screenId == 16) {
            return true;
        }

        // Remainders 7-14 are on, which is 8 of every 15 frames.
        if ((frameNumber % 15) > 6) {
            return true;
        } else {
            return false;
        }
    }


    private static void drawCells(Graphics graphics, Board grid) throws Exception {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // skip current cell for animation
                if (playState == 6
                        && col == board.revealedX && row == board.revealedY) {
                    continue;
                }
                //cell hidden
                if (col == focusCol && row == focusRow) {
                    if (playState == 0) {
                        // In state 0 the cursor cell stays blank during a write or clear.
                        if (editKind != refusedEdit) {
                            continue;
                        }

                    }

                }

                if (col == focusCol && row == focusRow && playState == 30 && stateTicks < 1) {

                    drawDigit(graphics, digitSheet,  2,
                            pendingDigit, colX(col), rowY(row));
                } else if (grid.isFlashing(col, row)
                        && playState == 2) {

                    drawDigit(graphics, digitSheet,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                           colX(col), rowY(row));

                } else if (grid.isGiven(col, row)) {
                    if (playState == 50) {
                        // hidden while blinking
                        if (!isBlinkOn()) {
                            continue;
                        }

                    }

                    drawDigit(graphics, digitSheet,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                             colX(col), rowY(row));
                } else if (col == focusCol && row == focusRow && playState == 1) {

                    // There are four mark slots. 0 is empty, and any other value n draws note
                    // frame n - 1.
                    for (int i = 0; i < 4; i++) {
                        short noteValue = board.getNote(col, row, i);
                        if (noteValue == 0) {
                            continue;
                        }

                      noteSprite.drawFrame(graphics, noteValue - 1,
                                 
                                 noteX(col, i), noteY(row, i), 0);

                    }

                } else if (grid.isEmpty( col, row)) {
                    for (int i = 0; i < 4; i++) {
                        short noteValue = board.getNote(col, row, i);
                        if (noteValue == 0) {
                            continue;
                        }

                        noteSprite.drawFrame(graphics, noteValue - 1,
                                  noteX(col, i), noteY(row, i), 0);

                    }
                } else if ((lastKeyCode != -100 || fullRedraw)) {
                    drawDigit(graphics, digitSheet,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                             colX(col), rowY(row));

                } else {
                    {
                        // With lastKeyCode at -100 and fullRedraw off, only the cursor column and
                        // its two neighbours are drawn.
                        if (col == focusCol - 1 || col == focusCol + 1 || col == focusCol) {
                            drawDigit(graphics, digitSheet,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                                     colX(col), rowY(row));

                        }
                    }
                }

            }
        }
    }

  /**
   * Draws frame digit-1 of spr in the given palette, so digit 1 uses frame 0. Values
   * outside 1..9, including 0 for an empty cell, draw nothing.
   */
  private static void drawDigit(Graphics g, Sprite spr, int palette, int digit, int x, int y)
    throws Exception
  {
    if (digit <= 0)
      return;
    if (digit > 9)
      return;
    spr.setPalette(palette);
    spr.drawFrame(g, digit - 1, x, y, 0);
  }

  
  /** Selection-cursor rendering for the 9x9 puzzle grid.                    */
  private static void drawSelection()
    throws Exception
  {
    if (screenId != 8)
      return;
    if (isOptionsPreview())
      return;

    switch (gameMode)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:

      if (playState == 18)
      {
        boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
      }
      else if (playState == 14)
      {
        boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
      }
      else if (playState == 4)
      {
        if (gameMode == 6)
        {
          cursorSprite.drawFrame(graphics, 0,
              colX(focusCol), rowY(focusRow), 0);
        }
        else if (gameMode == 4 || isLessonTwo())
        {
          drawTurnCursor();
        }
        else
        {
          if (gameMode == 0)
          {
            cursorSprite.drawFrame(graphics, 11,
                colX(focusCol), rowY(focusRow), 0);
          }
          boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
        }
      }
      else if (playState == 3)
      {
        boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
      }
      else if (playState == 0)
      {
        // In state 0 altCursorAnim is drawn only for a refused entry, or in mode 4.
        if (editKind != refusedEdit && gameMode != 4)
          break;
        altCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
      }
      else if (playState == 2)
      {
        // no draw here
      }
      else if (playState == 1)
      {
        cursorSprite.drawFrame(graphics, 2, colX(focusCol), rowY(focusRow), 0);
      }
      else if (playState == 5)
      {
        boardCursorAnim.draw(colX(focusCol), rowY(focusRow), 0, true);
      }
      else if (playState == 10)
      {
        // After a move that wrapped (moveWrapped) no cursor is drawn, except on the
        // computer's turn in mode 4.
        if (moveWrapped
            && !(gameMode == 4 && !isPlayerTurn()))
          break;
        drawCellCursor(colX(focusCol), rowY(focusRow));
      }
      else if (playState == 31)
      {
        drawTurnCursor();
      }

      break;

    default:
      break;
    }
  }

  
  /** Draw the cell cursor frame at the given position.                       */
  private static void drawCellCursor(int x, int y)
  {
    if (isOptionsPreview())
      return;
    if (gameMode == 4)
    {
      if (isPlayerTurn())
        altCursorSprite.drawFrame(graphics, 13, x, y, 0);
      else
        altCursorSprite.drawFrame(graphics, 14, x, y, 0);
    }
    else
    {
      cursorSprite.drawFrame(graphics, 0, x, y, 0);
    }
  }

  
  /** Draw the cell animations, effects and, in state 16, the reward popup.   */
  private static void drawBoardAnimations(Board b)
    throws Exception
  {
    if (isOptionsPreview())
      return;

    drawCellAnimations(b);
    drawEffect();

    if (playState == 16)
    {
      drawRewardPopup();
    }
  }

  
  /** Individual cell rendering by game mode and state.                       */
  private static void drawCellAnimations(Board b)
    throws Exception
  {
    switch (gameMode)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      if (playState == 4)
        return;
      if (playState == 3)
        return;

      if (playState == 0)
      {
        // A placed digit fades in at level fadeLevels-1-entryTicks, and an erased value fades
        // out at level entryTicks.
        if (editKind == placeEdit)
        {
          drawSpriteCell(graphics, pendingDigit,
              fadeLevels - entryTicks - 1,
              colX(focusCol), rowY(focusRow), 0);
        }
        if (editKind == eraseEdit && board.getCellValue(focusCol, focusRow) > 0)
        {
          drawSpriteCell(graphics, board.getCellValue(focusCol, focusRow),
              entryTicks,
              colX(focusCol), rowY(focusRow),
              cellStyle(b, focusCol, focusRow));
        }
      }
      else if (playState == 2)
      {
        // stateTicks is the animation tick, capped at the last fade level. Past fadeEndTick it
        // drops back to 0. Flashing cells are drawn only while the level is below 2.
        int flashFade = stateTicks;
        if (flashFade > Sprite.fadeLevels - 1)
          flashFade = Sprite.fadeLevels - 1;
        if (stateTicks > fadeEndTick)
          flashFade = 0;
        if (flashFade >= 2)
          return;

        for (int ci = 0; ci < 9; ci++)
        {
          for (int ri = 0; ri < 9; ri++)
          {
            if (!b.isFlashing(ci, ri))
              continue;

            drawSpriteCell(graphics, b.getCellValue(ci, ri), flashFade,
                colX(ci), rowY(ri), cellStyle(b, ci, ri));
          }
        }
      }
      else if (playState == 1)
      {
        // no draw
      }
      else if (playState == 7)
      {
        boardEffectAnim.draw(104, 104, 0, false);
      }
      else if (playState == 6)
      {
        if (gameMode == 4)
        {
        }
        // The animation is clipped to the board area, then the full 208x208 clip is restored so
        // later draws are not cut off.
        graphics.setClip(28, 37, 152, 150);
        boardEffectAnim.draw(
            colX(board.revealedX), rowY(board.revealedY), 0, false);
        graphics.setClip(0, 0, 208, 208);

        // The value appears 10 ticks in. Its level then counts down from Sprite.fadeLevels-1 to
        // 0, one per tick, and stays at 0.
        int level = stateTicks - 10;
        if (level < 0)
          break;
        int revealFade = Sprite.fadeLevels - level - 1;
        if (revealFade < 0)
          revealFade = 0;
        drawSpriteCell(graphics, b.getCellValue(board.revealedX, board.revealedY), revealFade,
            colX(board.revealedX), rowY(board.revealedY), cellStyle(b, board.revealedX, board.revealedY));
      }
      else if (playState == 10)
      {
        // no draw
      }
      else if (playState == 30)
      {
        // Nothing is drawn on tick 0. Tick n uses level n-1, capped at the last level.
        if (stateTicks < 1)
          break;
        int wrongFade = stateTicks - 1;
        if (wrongFade > Sprite.fadeLevels - 1)
          wrongFade = Sprite.fadeLevels - 1;
        drawSpriteCell(graphics, pendingDigit, wrongFade,
            colX(focusCol), rowY(focusRow), 2);
      }
      else if (playState == 15)
      {
        if (stateTicks < 0)
          break;
        int level = Sprite.fadeLevels - 1 - stateTicks;
        if (level < 0)
          level = 0;
        // Same level countdown for both results. Only the cell style differs: 0 for a right guess,
        // 2 for a wrong one.
        if (entryFits)
        {
          drawSpriteCell(graphics, pendingDigit, level,
              colX(focusCol), rowY(focusRow), 0);
        }
        else
        {
          drawSpriteCell(graphics, pendingDigit, level,
              colX(focusCol), rowY(focusRow), 2);
        }
      }
      else if (playState == 32)
      {
        resultAnim.draw(104, 104, 0, false);
      }
      break;

    default:
      break;

    }
  }

  
  /** Draw the start-sequence animation selected by readyStep.                */
  private static void drawEffect()
    throws Exception
  {
    if (playState == 13)
    {
      // Only steps 0..3 draw and set fullRedraw. Any other step leaves the flag unchanged.
      switch (readyStep)
      {
      case 0:
        fullRedraw = true;
        readyAnim1.draw(104, 104, 0, false);
        break;

      case 1:
        fullRedraw = true;
        readyAnim2.draw(104, 104, 0, false);
        break;

      case 2:
        fullRedraw = true;
        readyAnim3.draw(104, 104, 0, false);
        break;

      case 3:
        fullRedraw = true;
        readyAnim4.draw(104, 104, 0, false);
        break;
      }
    }
  }

  
  /** Draw the reward popup; its text waits until the panel animation ends.   */
  private static void drawRewardPopup()
    throws Exception
  {
    // The panel animation is drawn first. Text follows only once it has finished.
    dialogPanelAnim.draw(104, 104, 0, true);
    if (!dialogPanelAnim.finished)
      return;

    int fh = textFont.getHeight(0);
    int sx = 0;

    drawMenuText(largeFont, 1, getString(2, 241),
        104, 67, 3);

    // Rows are spaced by the font height. With fh = 10: sepY 87, y2 119, y3 151.
    int sepY = 67 + fh * 2;
    drawMenuText(textFont, 1, getString(2, 242),
        104, sepY, 3);

    if (popupKind == 0)
    {
      String medalTitle = achievementTitle(earnedAchievement);
      int y2 = sepY + fh * 3 + 2;

      // Frame 7 is the backing. The medal icon from achievementIcon is drawn over it.
      iconSprite.drawFrame(graphics, 7, 104, y2 + 5, sx);
      iconSprite.drawFrame(graphics, achievementIcon(earnedAchievement),
          104, y2 + 5, sx);
      int y3 = y2 + fh * 3 + 2;

      drawMenuText(textFont, 1, medalTitle, 104, y3 + 8, 3);

      drawMenuText(textFont, 1,
          getString(1, 87 + earnedAchievement), 104,
          y3 + fh + 12, 3);
    }
    else if (popupKind == 1)
    {
      int y2 = sepY + fh * 4 + 4;
      String body = getString(2, unlockTextId);
      // The body is wrapped to 120 pixels before drawing.
      short[] lines = largeFont.wrapText(body, 120);
      largeFont.setPalette(1);
      largeFont.drawWrappedText(graphics, body, lines,
          104, y2, sx, -1, 3);
    }

    // The prompt panel is drawn for every dialog type.
    drawPromptPanel();
  }

  
  /** Draw lesson marks and pointer, the text box, then the feedback popup.   */
  private static void drawOverlays()
    throws Exception
  {
    if (isOptionsPreview())
      return;
    // Group highlights and the pointer are drawn only in mode 6 when isLessonOneSet() holds.
    if (gameMode == 6 && isLessonOneSet())
    {
      if (markedRowCount > 0)
      {
        for (int idx = 0; idx < markedRowCount; idx++)
          drawCellBox(0, markedRows[idx]);
      }
      if (markedColumnCount > 0)
      {
        for (int idx = 0; idx < markedColumnCount; idx++)
          drawCellBox(1, markedColumns[idx]);
      }
      if (markedBoxCount > 0)
      {
        for (int idx = 0; idx < markedBoxCount; idx++)
          drawCellBox(2, markedBoxes[idx]);
      }
      drawHighlightBox();
      // pointerCell is row*9+col, with -1 for none. For example 41 is column 5, row 4.
      if (pointerCell != -1 && screenId != 28)
      {
        int col = pointerCell % 9;
        int row = pointerCell / 9;
        boardCursorAnim.draw(colX(col), rowY(row), 0, true);
        if (!pauseOpen)
        {
          // The sheet is switched to palette 1 for this one draw and put back to 0, which the other
          // frameSprites draws rely on.
          frameSprites.setPalette(1);
          frameSprites.drawFrame(graphics, 5, 104, 104, 0);
          frameSprites.setPalette(0);
          // The width is read from Sprite.textWidth, which this measure call leaves behind, so the
          // call must come first.
          textFont.measureText(getString(2, 240));
          int textWidth = Sprite.textWidth;
          drawMenuText(largeFont, 0, getString(2, 240), 199 + textWidth / 2, 206, 40);
        }
      }
    }
    // Runs every frame this method gets past isOptionsPreview(), not only in mode 6.
    drawInGameText();
    if (playState == 33 && isActiveState() && screenId == 8)
    {
      popupAnim.draw(104, feedbackY, 0, true);
    }
    // In mode 0 the feedback popup is drawn only while its animation has not finished.
    if (gameMode == 0 && isActiveState() && screenId == 8 && !popupAnim.finished)
    {
      popupAnim.draw(104, feedbackY, 0, true);
    }
  }

  
  /**
   * In state 5 the text box is drawn every frame. Before that, messageText is swapped for
   * hintText when it still holds string 44 and hintText is longer than one character.
   */
  private static void drawInGameText()
    throws Exception
  {
    if (playState == 5)
    {
      if (hintText.length() > 1 && getString(2, 44).compareTo(messageText) == 0)
      {
        messageText = hintText;
        textX = 25;
        textY = 142;
      }
      drawPage(1);
    }
    // In state 50 the box is drawn only while a lesson text is set and screenId is not 28.
    if (playState == 50 && screenId != 28 && tipTextId != -1)
    {
      drawPage(1);
    }
  }

  
  private static void drawPromptPanel()
    throws Exception
  {
    promptShown = true;
    int shift = 0;
    if (gameMode == 1)
      shift = 5;
    frameSprites.drawFrame(graphics, 2, 104, 104 + shift, 0);
    // The text sits at y 165, or 170 in mode 1.
    drawMenuText(largeFont, 0, getString(2, 62), 104, 162 + shift - -3, 3);
  }

  
  private static void drawBoardCounter()
    throws Exception
  {
    hudSprite.drawFrame(graphics, 15, 104, 104, 0);
    drawMenuText(hudFont, 0, boardNumber + "/" + seriesLength, 161, 9, 3);
  }

  
  private static void drawScore()
    throws Exception
  {
    hudSprite.drawFrame(graphics, 15, 104, 104, 0);
    drawMenuText(hudFont, 0, "" + playerPoints, 161, 9, 3);
  }

  
  /** Style index used to draw the cell at the given position.                */
  private static int cellStyle(Board b, int col, int row)
  {
    // Priority order: given, wrong (3), hinted (2), empty (1). A given cell stays style 0 even
    // when it is also wrong.
    int style = 0;
    if (b.isGiven(col, row))
      style = 0;
    else if (b.isWrong(col, row))
      style = 3;
    else if (b.isRevealed(col, row))
      style = 2;
    else if (b.isEmpty(col, row))
      style = 1;
    else if (b.isEditable(col, row))
      style = 0;
    return style;
  }

  
  private static void drawGameHud()
    throws Exception
  {
    textFont.measureText(getString(2, 240));
    int textWidth = Sprite.textWidth;
    if (screenId != 16)
    {
      if (playState != 17 && playState != 34)
      {
        if (isActiveState())
          hudSprite.drawFrame(graphics, 35, 104, 104, 0);
      }
      else
      {
        arrowLayer.drawFrame(graphics, 1, 104, 104, 0);
      }
    }
    // The toolbar is drawn only outside modes 3, 4 and 5, with undoState non-zero, and in none
    // of the listed states.
    if (gameMode != 4 && gameMode != 3 && gameMode != 5 && undoState != 0 && playState != 50
        && playState != 17 && playState != 8 && playState != 11 && playState != 5
        && playState != 6 && playState != 7 && playState != 34 && playState != 16 && playState != 18)
    {
      hudSprite.drawFrame(graphics, 36, 104, 104, 0);
    }
    // State 5 always gets the bar and skips the lesson prompt below.
    if (playState == 5)
    {
      hudSprite.drawFrame(graphics, 36, 104, 104, 0);
      return;
    }
    if (gameMode == 6 && (inCampaign || isLessonOne()) && !awaitingEntry)
    {
      frameSprites.drawFrame(graphics, 5, 104, 104, 0);
      drawMenuText(largeFont, 0, getString(2, 240), 192 + textWidth / 2, 206, 40);
      if (tipTextId == 124 && isLessonOne())
      {
        if (isBlinkOn())
          hudSprite.drawFrame(graphics, 4, 104, 104, 0);
        else
          hudSprite.drawFrame(graphics, 7, 104, 104, 0);
      }
      if (tipTextId == 127 && isLessonOne())
      {
        if (isBlinkOn())
          hudSprite.drawFrame(graphics, 3, 104, 104, 0);
        else
          hudSprite.drawFrame(graphics, 6, 104, 104, 0);
      }
      if (tipTextId == 136 && inCampaign)
      {
        if (isBlinkOn())
        {
          hudSprite.drawFrame(graphics, 4, 104, 104, 0);
          return;
        }
        hudSprite.drawFrame(graphics, 7, 104, 104, 0);
      }
    }
  }

  
  /** Bar chart of how often each digit 1..9 is on the board.                 */
  private static void drawDigitStats()
    throws Exception
  {
    if (playState == 17)
    {
      pageSprite.drawFrame(graphics, 40, 104, 104, 0);
      drawMenuText(textFont, 0, getString(2, 31), 104, 116, 3);
      int x = 22;
      for (int digit = 0; digit < 9; digit++)
      {
        int y = 199;
        drawMenuText(textFont, 0, "" + (digit + 1), x, 199, 36);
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

  
  private static void drawStaticBoard()
    throws Exception
  {
    boardSprite.drawFrame(graphics, 0, 104, 104, 0);
    frameSheet.drawFrame(graphics, 0, 104, 104, 0);
    drawCells(graphics, board);
  }

  
  /** Moves the cursor to the first marked cell; false if there is none.      */
  private static boolean selectFirstMarkedCell()
  {
    // Scans column by column, top to bottom, so the lowest column wins.
    for (int col = 0; col < 9; col++)
    {
      for (int row = 0; row < 9; row++)
      {
        if (board.isTarget(col, row))
        {
          focusCol = col;
          focusRow = row;
          return true;
        }
      }
    }
    return false;
  }

  
  private static void resetTurnClock()
  {
    clockMillis = 0L;
  }

  
  private static boolean isTurnTimedOut()
  {
    // Only game mode 4 in play states 1, 4, 18 or 31 can time out, once clockMillis passes 31000.
    if (gameMode != 4)
      return false;
    if (playState != 4 && playState != 1 && playState != 31 && playState != 18)
      return false;
    if (clockMillis > 31000L)
      return true;
    return false;
  }

  
  private static void setTurn(int turn)
  {
    duelTurn = turn;
  }

  
  private static void switchTurn()
  {
    // Alternates between 0 and 1 and restarts the turn clock. Turn 1 picks the phone's cell at
    // gameLevel + 2, or chapterIndex + 1 in the campaign.
    duelTurn = (duelTurn + 1) % 2;
    resetTurnClock();
    if (duelTurn == 0)
    {
      changeState(4);
      return;
    }
    if (duelTurn == 1)
    {
      changeState(31);
      int level = gameLevel + 2;
      if (inCampaign)
        level = chapterIndex + 1;
      chooseCpuCell(level);
      lastKeyCode = -101;
    }
  }

  
  /** Picks the phone's cell: the first hint kind found after a miss streak,
      otherwise a kind drawn from hintKinds, falling back to any empty cell.  */
  private static void chooseCpuCell(int level)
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
    // If no cell is found at all, cpuTargetCol, cpuTargetRow and stateTicks keep their old values.
    if (cell == -1)
      cell = board.findAnyEmptyCell();
    if (cell != -1)
    {
      stateTicks = 0;
      cpuTargetCol = cell / 9;
      cpuTargetRow = cell % 9;
    }
  }

  
  private static int pickHintType(int level)
  {
    // The level is clamped to 1..6 to pick a hintKinds row. Entries other than 1..5 fall back to
    // any empty cell.
    if (level < 1)
      level = 1;
    if (level > 6)
      level = 6;
    int row = level - 1;
    int pick = randomRange(0, hintKinds[row].length);
    return hintKinds[row][pick];
  }

  
  /** Sets pendingDigit to the solution or, on a miss, to a wrong digit.     */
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
      pendingDigit = board.getSolution(focusCol, focusRow);
      cpuPoints++;
      return;
    }
    missStreak++;
    pendingDigit = randomRange(1, 9);
    // Shifting by 3 mod 9, with 0 mapped to 1, always gives a digit other than the solution. For
    // example 6 becomes 1 and 2 becomes 5.
    if (pendingDigit == board.getSolution(focusCol, focusRow))
    {
      pendingDigit = (pendingDigit + 3) % 9;
      if (pendingDigit <= 0)
        pendingDigit = 1;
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
    if (board.placementCount > 30)
      limit += 2;
    else if (board.placementCount > 15)
      limit++;
    if (missStreak >= limit)
      return true;
    return false;
  }

  
  /** Random check whose odds depend on the level and the counts around the cursor. */
  private static boolean rollCorrectGuess(int level)
  {
    int inRow = board.countInRow(focusCol, focusRow);
    int inColumn = board.countInColumn(focusCol, focusRow);
    int inBox = board.countInBox(focusCol, focusRow);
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
    if (randomRange(0, 10000) >= 10000 - odds * chance)
      return true;
    return false;
  }

  
  static boolean isPlayerTurn()
  {
    // True only on turn 0, the player's.
    if (duelTurn == 0)
      return true;
    return false;
  }

  
  private static void drawPlayerPortrait(boolean active)
    throws Exception
  {
    if (active)
      playerSideSprite.setPalette(0);
    else
      playerSideSprite.setPalette(1);
    playerSideSprite.drawFrame(graphics, selectedGuide, 104, 104, 0);
  }

  
  private static void drawCpuPortrait(boolean active)
    throws Exception
  {
    if (active)
      cpuSideSprite.setPalette(0);
    else
      cpuSideSprite.setPalette(1);
    cpuSideSprite.drawFrame(graphics, 0, 104, 104, 0);
  }

  
  private static void drawLessonStatusBar()
    throws Exception
  {
    // frameNumber restarts when stepTicks reaches 10. Before that tick, highlighted parts
    // are drawn without waiting for blink or key state.
    if (stepTicks == 10)
      frameNumber = 0;
    // -1 shows both portraits inactive. States 3 and 4 blink the edge markers, 5 the timer bar
    // and 7 the score bar. 6, 8 and 9 draw everything steadily.
    if (hudHighlight == -1)
    {
      drawPlayerPortrait(false);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      return;
    }
    if (hudHighlight == 1)
    {
      if (isKeyHeld(8) || stepTicks < 10)
        drawPlayerPortrait(true);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      return;
    }
    if (hudHighlight == 2)
    {
      if (isKeyHeld(8) || stepTicks < 10)
        drawCpuPortrait(true);
      drawPlayerPortrait(false);
      drawVersusProgressBar();
      return;
    }
    if (hudHighlight == 3)
    {
      drawPlayerPortrait(true);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      if (isBlinkOn() || stepTicks < 10)
      {
        duelHudSprite.drawFrame(graphics, 6, 104, 104, 0);
        altCursorSprite.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      }
      return;
    }
    if (hudHighlight == 4)
    {
      drawPlayerPortrait(false);
      drawCpuPortrait(true);
      drawVersusProgressBar();
      if (isBlinkOn() || stepTicks < 10)
      {
        duelHudSprite.drawFrame(graphics, 8, 104, 104, 0);
        altCursorSprite.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      }
      return;
    }
    if (hudHighlight == 5)
    {
      drawPlayerPortrait(true);
      duelHudSprite.drawFrame(graphics, 6, 104, 104, 0);
      altCursorSprite.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      if (isBlinkOn() || stepTicks < 10)
        drawHalfTimerBar();
      return;
    }
    if (hudHighlight == 6)
    {
      drawPlayerPortrait(true);
      duelHudSprite.drawFrame(graphics, 6, 104, 104, 0);
      altCursorSprite.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      drawHalfTimerBar();
      return;
    }
    if (hudHighlight == 7)
    {
      drawCpuPortrait(true);
      duelHudSprite.drawFrame(graphics, 8, 104, 104, 0);
      altCursorSprite.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      drawPlayerPortrait(false);
      if (isBlinkOn() || stepTicks < 10)
        drawVersusProgressBar();
      drawHalfTimerBar();
      return;
    }
    if (hudHighlight == 8)
    {
      drawCpuPortrait(true);
      duelHudSprite.drawFrame(graphics, 8, 104, 104, 0);
      altCursorSprite.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      drawPlayerPortrait(false);
      drawVersusProgressBar();
      drawHalfTimerBar();
      return;
    }
    if (hudHighlight == 9)
    {
      drawPlayerPortrait(true);
      duelHudSprite.drawFrame(graphics, 6, 104, 104, 0);
      altCursorSprite.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawCpuPortrait(false);
      drawVersusProgressBar();
      drawHalfTimerBar();
    }
  }

   private static void drawHalfTimerBar() {
      duelHudSprite.drawFrame(graphics, 10, 104, 104, 0);
      duelHudSprite.drawFrame(graphics, 14, 104, 104, 0);
      int frameX = duelHudSprite.frameX(11, 0);
      int frameY = duelHudSprite.frameY(11, 0);
      int frameWidth = duelHudSprite.frameWidth(11);
      int frameHeight = duelHudSprite.frameHeight(11);
      // Clipping to half the frame width shows only the left half of frame 11.
      graphics.setClip(104 + frameX, 104 + frameY, frameWidth / 2, frameHeight);
      duelHudSprite.drawFrame(graphics, 11, 104, 104, 0);
      // The clip is restored to the full 208 x 208 canvas so that later drawing is not cut.
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawVersusProgressBar() {
      duelHudSprite.drawFrame(graphics, 0, 104, 104, 0);
      duelHudSprite.drawFrame(graphics, 4, 104, 104, 0);
      int frameX = duelHudSprite.frameX(2, 0);
      int frameY = duelHudSprite.frameY(2, 0);
      int frameWidth = duelHudSprite.frameWidth(2);
      int frameHeight = duelHudSprite.frameHeight(2);
      // half full at a tie, then widened or narrowed by duelBalance (the player's lead)
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.duelBalance / 1000 + frameWidth / 2;
      // Only an exact 1 or 99 is snapped; every other width is drawn as computed.
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      duelHudSprite.drawFrame(graphics, 2, 104, 104, 0);
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawStatusBar() throws Exception {
      duelHudSprite.drawFrame(graphics, 0, 104, 104, 0);
      // The score bar animations play until finished; after that, the static sprite frames are
      // drawn in their place.
      if(!cpuScoreAnim.finished) {
         cpuScoreAnim.draw(104, 104, 0, true);
      } else {
         duelHudSprite.drawFrame(graphics, 4, 104, 104, 0);
      }

      int frameX = duelHudSprite.frameX(2, 0);
      int frameY = duelHudSprite.frameY(2, 0);
      int frameWidth = duelHudSprite.frameWidth(2);
      int frameHeight = duelHudSprite.frameHeight(2);
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.duelBalance / 1000 + frameWidth / 2;
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      if(!playerScoreAnim.finished) {
         playerScoreAnim.draw(104, 104, 0, true);
      } else {
         duelHudSprite.drawFrame(graphics, 2, 104, 104, 0);
      }

      graphics.setClip(0, 0, 208, 208);
      if(isPlayerTurn()) {
         drawPlayerPortrait(true);
         drawCpuPortrait(false);
         duelHudSprite.drawFrame(graphics, 6, 104, 104, 0);
      } else {
         drawCpuPortrait(true);
         drawPlayerPortrait(false);
         duelHudSprite.drawFrame(graphics, 8, 104, 104, 0);
      }

      if(playState != 32 && playState != 9 && playState != 13 && playState != 8 && playState != 11) {
         duelHudSprite.drawFrame(graphics, 10, 104, 104, 0);
         duelHudSprite.drawFrame(graphics, 14, 104, 104, 0);
         int timerX = duelHudSprite.frameX(11, 0);
         int timerY = duelHudSprite.frameY(11, 0);
         int timerWidth = duelHudSprite.frameWidth(11);
         int timerHeight = duelHudSprite.frameHeight(11);
         // the timer bar fills up over 30 seconds
         graphics.setClip(104 + timerX, 104 + timerY - 5, (int)(timerWidth * 1000 / 30 * (clockMillis / 1000L) / 1000L), timerHeight + 5);
         if(clockMillis / 1000L == 10L) {
            turnTimerAnim.setAnimation(0, true);
         } else if(clockMillis / 1000L == 16L && turnTimerAnim.currentAnimation != 1) {
            turnTimerAnim.setAnimation(1, true);
         }

         // After 10 seconds the knob animation replaces the static frame 11.
         if(clockMillis / 1000L > 10L) {
            turnTimerAnim.draw(104, 104, 0, screenId != 28);
         } else {
            duelHudSprite.drawFrame(graphics, 11, 104, 104, 0);
         }

         graphics.setClip(0, 0, 208, 208);
      }

      if(!placeFlashAnim.finished) {
         placeFlashAnim.draw(104, 104, 0, true);
      }

   }

   private static void drawTurnCursor() {
      if(isPlayerTurn()) {
         altCursorSprite.drawFrame(graphics, 13, colX(focusCol), rowY(focusRow), 0);
      } else {
         altCursorSprite.drawFrame(graphics, 14, colX(focusCol), rowY(focusRow), 0);
      }

   }

   private static void startLesson() {
      // Resetting the index and replaying runs the script again from its first block.
      scriptPos = 0;
      noMistakeYet = true;
      replayCommands();
   }

   private static void setLesson(int lesson) {
      lessonNumber = lesson;
   }

   private static boolean isLessonTwo() {
      return gameMode == 6 && lessonNumber == 2;
   }

   private static boolean isLessonOne() {
      return gameMode == 6 && lessonNumber == 1;
   }

   private static boolean isLessonThree() {
      return gameMode == 6 && lessonNumber == 3;
   }

   private static boolean isLessonFour() {
      return gameMode == 6 && lessonNumber == 4;
   }

   private static boolean isLessonOneSet() {
      return lessonNumber == 1;
   }

   private static void resetBoard() {
      // -1 marks "none" for these fields. drawHighlightBox draws only when outlineArea is above 0.
      hudHighlight = -1;
      markerBlink = -1;
      stepTimeout = -1;
      stepTicks = 0;
      targetCell = -1;
      outlineArea = -1;
      tipTextId = -1;
      // These three counters index the shared markedBoxes array, so they restart at 0 for each
      // replay.
      markedRowCount = 0;
      markedColumnCount = 0;
      markedBoxCount = 0;
      awaitingEntry = false;
      board.reset();
      marksBlink = false;
   }

   private static void loadCommandList(int[] commands) {
      resetBoard();

      for(int i = 0; i < commands.length; i += 2) {
         executeCommand(commands[i], commands[i + 1]);
      }

   }

   private static void rewindCommands() {
      if(scriptPos <= 1) {
         scriptPos = 0;
      } else {
         int[] commands = null;
         if(isLessonOneSet()) {
            commands = lesson1Script;
         } else if(isLessonTwo()) {
            commands = lesson2Script;
         } else if(isLessonThree()) {
            commands = lesson3Script;
         } else if(isLessonFour()) {
            commands = lesson4Script;
         }

         scriptPos -= 2;

         // step back to the start of the previous block (blocks end with -1)
         while(commands[scriptPos] != -1) {
            --scriptPos;
            if(scriptPos <= 0) {
               scriptPos = 0;
               return;
            }
         }

         // scriptPos sits just past the -1 that ended the block last played, so minus 2 lands
         // inside that block and the walk stops at the -1 before it; this step moves one past it
         // to the block's first command. Stepping back from the first block reaches 0 instead.
         ++scriptPos;
      }
   }

   private static void replayCommands() {
      resetBoard();
      int[] commands = null;
      if(isLessonOneSet()) {
         commands = lesson1Script;
      } else if(isLessonTwo()) {
         commands = lesson2Script;
      } else if(isLessonThree()) {
         commands = lesson3Script;
      } else if(isLessonFour()) {
         commands = lesson4Script;
      }

      // Scripts are flat (command, value) pairs, with each block closed by a single -1.
      while(scriptPos < commands.length && commands[scriptPos] != -1) {
         executeCommand(commands[scriptPos], commands[scriptPos + 1]);
         scriptPos += 2;
      }

      // This skips the closing -1, so the next call starts at the following block.
      ++scriptPos;
   }

   private static void executeCommand(int command, int value) {
      switch(command) {
      case 1:
         tipTextId = value;
         messageText = getString(2, tipTextId);
         setDialogStyle(true, false);
         openTextBox(1);
         return;
      case 2:
         stepWaitMode = value;
         return;
      case 3:
         for(int column = 0; column < 9; ++column) {
            board.markTarget(column, value);
         }

         markedBoxes[markedRowCount] = value;
         ++markedRowCount;
         return;
      case 4:
         for(int row = 0; row < 9; ++row) {
            board.markTarget(value, row);
         }

         markedBoxes[markedColumnCount] = value;
         ++markedColumnCount;
         return;
      case 5:
         for(int column = 0; column < 3; ++column) {
            for(int row = 0; row < 3; ++row) {
               board.markTarget(column, row);
            }
         }

         markedBoxes[markedBoxCount] = value;
         ++markedBoxCount;
         return;
      case 6: {
         if(!isLessonOneSet() && !isLessonThree()) {
            if(isLessonTwo()) {
               pendingDigit = value;
               startCellAction(placeEdit);
               changeState(0);
               return;
            }
            break;
         }

         // Cell values encode column = value % 9 and row = value / 9. For example, 40 is column 4,
         // row 4, and 10 is column 1, row 1.
         int column = value % 9;
         int row = value / 9;
         board.setCellValue(column, row, lessonDigit);
         board.markEntered(column, row);
         return;
      }
      case 7:
         return;
      case 8: {
         int column = value % 9;
         int row = value / 9;
         board.setCellValue(column, row, board.getSolution(column, row));
         board.markRevealed(column, row);
         return;
      }
      case 9: {
         int column = value % 9;
         int row = value / 9;
         board.setCellValue(column, row, 0);
         board.clearState(column, row);
         board.clearNotes(column, row);
         return;
      }
      case 10:
         lessonDigit = value;
         return;
      case 11:
         markedBoxes[markedBoxCount] = value;
         ++markedBoxCount;
         return;
      case 12:
         marksBlink = true;
         return;
      case 13:
         outlineArea = value;
         return;
      case 15:
         if(isLessonOneSet()) {
            int column = value % 9;
            int row = value / 9;
            board.markTarget(column, row);
            return;
         }

         hudHighlight = value;
         return;
      case 16:
         boardCursorAnim.setAnimation(3, true);
         pointerCell = value;
         return;
      case 17:
         pointerCell = -1;
         return;
      case 18:
         changeState(4);
         targetCell = value;
         return;
      case 19:
         focusCol = value % 9;
         focusRow = value / 9;
         return;
      case 20:
         changeState(50);
         return;
      case 21:
         awaitingEntry = true;
         changeState(4);
         targetCell = value;
         return;
      case 22:
         // Outside the campaign, lesson 1 loads a fresh Board from tutorialBoard before the flags
         // below are cleared.
         if(isLessonOne() && !inCampaign) {
            board = new Board();
            board.load(tutorialBoard);
         }

         if(isLessonOne()) {
            tutorialPending = false;
            offerLesson = false;
         } else if(isLessonTwo() && inCampaign) {
            offerDuelLesson = false;
            persistState(4);
         }

         if(!inCampaign) {
            if(isLessonOneSet()) {
               clockVisible = true;
               canSavePuzzle = false;
               clockMillis = 0L;
               setGameMode(0);
               changeState(4);
               return;
            }

            stopSound();

            try {
               playTrack(0, 1);
            } catch (Exception ignored) {
            }

            changeSceneWithTransition(6, 15, popMenuRow(), 52, 181);
            return;
         }

         if(lessonReturnCode == 2) {
            beginTransition(25, 0);
            enterState(2);
            return;
         }

         if(lessonReturnCode == 3) {
            beginTransition(25, 0);
            enterState(11);
            return;
         }
         break;
      case 23:
         stepTimeout = value;
         return;
      case 24:
         // Value 1 fills every cell with its solution and marks the non-given ones revealed. Value
         // 0 clears the non-given cells back to 0.
         if(value == 1) {
            for(int column = 0; column < 9; ++column) {
               for(int row = 0; row < 9; ++row) {
                  board.setCellValue(column, row, board.getSolution(column, row));
                  if(!board.isGiven(column, row)) {
                     board.markRevealed(column, row);
                  }
               }
            }

            break;
         }

         if(value == 0) {
            for(int column = 0; column < 9; ++column) {
               for(int row = 0; row < 9; ++row) {
                  if(!board.isGiven(column, row)) {
                     board.setCellValue(column, row, 0);
                     board.clearState(column, row);
                  }
               }
            }
         }
         break;
      case 25:
         tipTextId = value;
         return;
      case 26:
         markerBlink = value;
         return;
      default:
         break;
      }

   }

   private static void handleLessonInput() {
      if((inCampaign || isLessonOne()) && wasJustPressed(65536) && !awaitingEntry) {
         loadCommandList(skipLessonCommands);
      }

      switch(stepWaitMode) {
      case 0:
         if(wasJustPressed(16416)) {
            if(tipTextId != -1) {
               // While text is still being revealed, the first press only shows it whole; the next
               // press advances the script.
               if(textRevealing) {
                  textRevealing = false;
                  return;
               }

               replayCommands();
               return;
            }

            replayCommands();
            return;
         }
         break;
      case 4:
         // This uses the same encoding that command 19 writes into focusCol and focusRow, so the
         // script moves on once the cursor reaches targetCell.
         if(focusRow * 9 + focusCol == targetCell) {
            replayCommands();
         }

         if(wasJustPressed(1023)) {
            loadCommandList(wrongCellCommands);
            rewindCommands();
            return;
         }
         break;
      case 6:
         if(wasJustPressed(16416)) {
            loadCommandList(retryHintCommands);
         }
         break;
      default:
         break;
      }

   }

   private static void drawHighlightBox() {
      if(outlineArea > 0) {
         int x = 0;
         int y = 0;
         int width = 0;
         int height = 0;
         if(outlineArea == 1) {
            x = 27;
            y = 36;
            width = 153;
            height = 34;
         } else if(outlineArea == 2) {
            x = 44;
            y = 36;
            width = 17;
            height = 151;
         } else if(outlineArea == 3) {
            x = 27;
            y = 36;
            width = 153;
            height = 17;
         } else if(outlineArea == 4) {
            x = 27;
            y = 36;
            width = 17;
            height = 151;
         }

         graphics.setColor(65280);
         graphics.drawRect(x, y + 1, width, height - 1);
      }
   }

   private static void drawCellBox(int kind, int index) {
      if(isBlinkOn() || !marksBlink) {
         graphics.setColor(16711680);
         int x = 0;
         int y = 0;
         int width = 0;
         int height = 0;
         if(kind == 0) {
            // The grid starts at (27, 36) with 17 px cells. A full line is 9 * 17 = 153 wide, and
            // a box side is 3 * 17 = 51.
            x = 27;
            y = 36 + index * 17;
            width = 153;
            height = 17;
         } else if(kind == 1) {
            x = 27 + index * 17;
            y = 36;
            width = 17;
            height = 151;
         } else if(kind == 2) {
            x = 27 + index * 17;
            y = 36;
            width = 51;
            height = 51;
         }

         // Kind 0 is a row, kind 1 a column and kind 2 a box.
         graphics.drawRect(x, y + 1, width - 1, height - 2);
      }
   }

   private static void handleFireKey() throws Exception {
      if(wasJustPressed(49184)) {
         changeScene(6, 0, 0);
      }

   }

   private static void drawLeftSoftKey() throws Exception {
      drawSoftKeyLabels(9, -1);
   }

   private static void computeTimeRating() {
      // Each timeRatingRanges row holds a (min, max) pair per level at gameLevel * 2 and
      // gameLevel * 2 + 1. Every metric is inverted: lower time, hints and mistakes score higher.
      int average = (percentInRange((int)clockMillis / 1000, timeRatingRanges[0][gameLevel * 2], timeRatingRanges[0][gameLevel * 2 + 1], false)
            + percentInRange(pointsUsed, timeRatingRanges[1][gameLevel * 2], timeRatingRanges[1][gameLevel * 2 + 1], false)
            + percentInRange(mistakeCount, timeRatingRanges[2][gameLevel * 2], timeRatingRanges[2][gameLevel * 2 + 1], false)) / 3;
      // The average is 0..100, so the rating is 0..9. For example, 100 and 91 give 9, 90 gives 8,
      // and 0 or 1 give 0.
      resultRating = (average - 1 < 0 ? 0 : average - 1) / 10;
   }

   private static void computeMoveRating() {
      // Too few correct moves caps the rating at 1, or 0 with more than 5 wrong moves. Campaign
      // levels take that minimum from levelTable instead of moveRatingRanges.
      if(rightAnswers < moveRatingRanges[0][gameLevel * 2] && !inCampaign) {
         resultRating = 1;
         if(answerCount - rightAnswers > 5) {
            resultRating = 0;
         }
      } else if(rightAnswers < levelTable[4 * chapterIndex + 2 * chapterRow + 1] && inCampaign) {
         resultRating = 1;
         if(answerCount - rightAnswers > 5) {
            resultRating = 0;
         }
      } else {
         int movePercent;
         if(inCampaign) {
            // The range maximum is passed as the value here, so in campaign mode this term is
            // always 100.
            movePercent = percentInRange(moveRatingRanges[0][gameLevel * 2 + 1], moveRatingRanges[0][gameLevel * 2], moveRatingRanges[0][gameLevel * 2 + 1], true);
         } else {
            movePercent = percentInRange(rightAnswers, moveRatingRanges[0][gameLevel * 2], moveRatingRanges[0][gameLevel * 2 + 1], true);
         }

         int average = (movePercent + percentInRange(answerCount - rightAnswers, moveRatingRanges[1][gameLevel * 2], moveRatingRanges[1][gameLevel * 2 + 1], false)) / 2;
         resultRating = (average - 1 < 0 ? 0 : average - 1) / 10;
      }
   }

   private static void computeMistakeRating() {
      if(playState != 8) {
         // This path gives 0..2: one point off for each threshold exceeded, and 0 when mistakeCount
         // equals moveCount.
         resultRating = 2;
         if(pointsUsed > mistakeRatingRanges[0][gameLevel * 2]) {
            --resultRating;
         }

         if(mistakeCount > mistakeRatingRanges[1][gameLevel * 2]) {
            --resultRating;
         }

         if(mistakeCount == moveCount) {
            resultRating = 0;
         }
      } else {
         // This branch runs only when playState is 8, so the first term is always 100.
         int average = ((playState == 8 ? 100 : 0) + percentInRange(pointsUsed, mistakeRatingRanges[0][gameLevel * 2], mistakeRatingRanges[0][gameLevel * 2 + 1], false)
               + percentInRange(mistakeCount, mistakeRatingRanges[1][gameLevel * 2], mistakeRatingRanges[1][gameLevel * 2 + 1], false)) / 3;
         resultRating = (average - 1 < 0 ? 0 : average - 1) / 10;
      }
   }

   // clamps value to [min, max] and returns its position as a percentage, inverted unless ascending
   private static int percentInRange(int value, int min, int max, boolean ascending) {
      int clamped = value < min ? min : value;
      clamped = clamped > max ? max : clamped;
      // With value 45, min 30 and max 90: (45 - 30) * 100 / 60 = 25, which becomes 75 when not
      // ascending. Values outside the range clamp to 0 or 100.
      int percent = (clamped - min) * 100 / (max - min);
      if(!ascending) {
         percent = 100 - percent;
      }

      return percent;
   }

   private static void updateClassicMedal() {
      if(achievementTiers[0 + gameLevel] >= 5) {
         return;
      }

      if(classicSolved[gameLevel] / 10 > achievementTiers[0 + gameLevel]) {
         // The tier is the solved count / 10, capped at 5, and it only ever rises. For example, 37
         // solved gives tier 3.
         achievementTiers[0 + gameLevel] = classicSolved[gameLevel] / 10 > 5 ? 5 : classicSolved[gameLevel] / 10;
         achievementDirty[0 + gameLevel] = true;
      }
   }

   private static void updateSeriesMedal() {
      if(achievementTiers[5] >= 5) {
         seriesWins = 0;
         return;
      }

      if(seriesWins / 5 > achievementTiers[5]) {
         // The tier is seriesWins / 5, capped at 5. For example, 12 gives tier 2.
         achievementTiers[5] = seriesWins / 5 > 5 ? 5 : seriesWins / 5;
         achievementDirty[5] = true;
      }
   }

   private static void updateStreakMedal() {
      if(achievementTiers[10] >= 5) {
         streakGoalsMet = 0;
         return;
      }

      if(streakGoalsMet > achievementTiers[10]) {
         achievementTiers[10] = streakGoalsMet > 5 ? 5 : streakGoalsMet;
         achievementDirty[10] = true;
      }
   }

   private static void updateRowsMedal() {
      if(achievementTiers[11] >= 5) {
         rowsClearedTotal = 0;
         return;
      }

      if(rowsClearedTotal / 50 > achievementTiers[11]) {
         // The tier is rowsClearedTotal / 50, capped at 5. For example, 120 gives tier 2.
         achievementTiers[11] = rowsClearedTotal / 50 > 5 ? 5 : rowsClearedTotal / 50;
         achievementDirty[11] = true;
      }
   }

   private static void updatePointsMedal() {
      // Once the points tier passes gameLevel, progress for that level is discarded. Otherwise
      // reaching dropPointTargets[gameLevel] raises the tier by one, capped at 3.
      if(achievementTiers[12] > gameLevel) {
         dropPointTotals[gameLevel] = 0;
         return;
      }

      if(dropPointTotals[gameLevel] >= dropPointTargets[gameLevel]) {
         achievementTiers[12] = achievementTiers[12] + 1 > 3 ? 3 : achievementTiers[12] + 1;
         achievementDirty[12] = true;
      }
   }

   private static void updateLevelPlayedMedal() {
      if(achievementTiers[6 + gameLevel] > 0) {
         return;
      }

      if(Board.duelBalance > 0) {
         // These one-off medals sit at index 6 + gameLevel and only ever go from 0 to 1.
         achievementTiers[6 + gameLevel] = 1;
         achievementDirty[6 + gameLevel] = true;
      }
   }

   private static String achievementTitle(int index) {
      if(achievementTiers[index] == 0) {
         switch(index) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 13:
         case 14:
            return "";
         default:
            return getString(1, 101 + achievementTiers[index]);
         }
      }

      switch(index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 10:
      case 11:
         // String ids start at 101 for tier 1. The points medal (index 12) is shifted up by 2, so
         // its tier 1 uses 103.
         return getString(1, 101 + achievementTiers[index] - 1);
      case 12:
         return getString(1, 101 + achievementTiers[index] + 2 - 1);
      default:
         return "";
      }
   }

   private static int achievementIcon(int index) {
      // Locked medals use icon 5 and one-off medals icon 4. Tiered ones use tier - 1, and the
      // points medal tier + 1; for example, its tier 1 gives icon 2.
      if(achievementTiers[index] == 0) {
         return 5;
      }

      int icon;
      switch(index) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
         icon = 4;
         break;
      case 12:
         icon = achievementTiers[index] + 2 - 1;
         break;
      default:
         icon = achievementTiers[index] - 1;
         break;
      }

      return icon;
   }

   private static int achievementPercent() {
      int total = 0;
      for(int i = 0; i < achievementTiers.length; ++i) {
         total += achievementTiers[i];
      }

      return total * 100 / 44;
   }

   private static String achievementDescription(int index) {
      int target = 0;
      boolean open = true;
      switch(index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         if(achievementTiers[index] >= 5) {
            open = false;
            break;
         }

         // The text shows the next threshold. Classic tier 2 gives 30, series and streak tier 1
         // give 10, and rows tier 1 gives 100.
         target = achievementTiers[index] * 10 + 10;
         break;
      case 5:
         if(achievementTiers[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTiers[index] * 5 + 5;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         if(achievementTiers[index] > 0) {
            open = false;
         }
         break;
      case 10:
         if(achievementTiers[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTiers[index] * 5 + 5;
         break;
      case 11:
         if(achievementTiers[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTiers[index] * 50 + 50;
         break;
      case 12:
         if(achievementTiers[index] >= 3) {
            open = false;
            break;
         }

         // The points target comes from dropPointTargets at the current tier, so the tier must stay
         // below 3 here.
         target = dropPointTargets[achievementTiers[index]];
         break;
      case 13:
         if(achievementTiers[index] > 0) {
            open = false;
         }
         break;
      case 14:
         if(achievementTiers[index] > 0) {
            open = false;
         }
         break;
      default:
         break;
      }

      if(open) {
         String[] args;
         if(index == 12) {
            args = new String[2];
            args[0] = "" + formatScore(target);
            args[1] = getString(1, 27 + achievementTiers[index]);
         } else {
            args = new String[1];
            args[0] = "" + formatScore(target);
         }

         return formatMessage(getString(1, 139 + index), args);
      }

      // Finished medals all share string 153.
      return getString(1, 153);
   }

   private static void drawSpriteCell(Graphics target, int digit, int frameRow, int x, int y, int palette) {
      // Digits 1..9 map to frames digit - 1 + 9 * frameRow; for example, digit 5 in row 2 is
      // frame 22. Digit 0 and rows at or beyond Sprite.fadeLevels draw nothing.
      if(digit > 0 && digit <= 9) {
         if(frameRow >= Sprite.fadeLevels) {
            return;
         }

         digitSheet.setPalette(palette);
         digitSheet.drawFrame(target, digit - 1 + 9 * frameRow, x, y, 0);
      }

   }

	private static void updateDropLoading() throws Exception {
		if (backgroundLayer != null) {
			backgroundLayer = null;
			System.gc();
		}
		if (extrasFont != null) {
			extrasFont = null;
			System.gc();
		}
		if (loaderStep == 6) {
			// Step 6 is final and moves on to screen 35. Step -1 stops loading without advancing.
			loadTarget = 1;
			switchScreen(35);
			loadPercent = 100;
		} else if (loaderStep == -1)
			return;
		loaderStep = loadDropStep(loaderStep);
	}

	private static void releaseDropSprites() {
		bonusCellAnim = null;
		rowClearAnim = null;
		missAnim = null;
		bonusClearAnim = null;
		dropBackdrop = null;
		dropSprite = null;
		hudSprite = null;
		ratingSprite = null;
	}

	// Runs one loading step and returns the next one; step 6 is final.
	private static int loadDropStep(int step) throws Exception {
		if (speakerSprite != null) {
			speakerSprite = null;
			speakerAnim = null;
		}
		System.gc();
		switch (step) {
			case 0:
				stopSound();
				releaseAllSprites();
				break;
			case 1:
				loadPercent = 15;
				break;
			case 2:
				loadPercent = 35;
				break;
			case 3:
				loadResource("/6");
				guideSprites = new Sprite[2];
				guideAnims = new Animation[2];
				// Only the slot for selectedGuide is loaded, so selectedGuide must be 0 or 1 to fit
				// these two-element arrays.
				for (int slot = selectedGuide; slot <= selectedGuide; slot++)
					if (slot == selectedGuide) {
						guideSprites[slot] = new Sprite();
						guideSprites[slot].load(readBytes(slot), 0);
						guideSprites[slot].buildPalette(0, 0, -1, -1);
						guideSprites[slot].finishLoading();
						guideAnims[slot] = new Animation(guideSprites[slot]);
					}
				closeStream();
				resultSprite = new Sprite();
				loadResource("/9");
				resultSprite.load(readBytes(13), 0);
				closeStream();
				resultAnim = new Animation(resultSprite);
				loadPercent = 50;
				break;
			case 4:
				dropSprite = new Sprite();
				dropBackdrop = new Sprite();
				hudSprite = new Sprite();
				ratingSprite = new Sprite();
				loadResource("/14");
				dropSprite.load(readBytes(0), 0);
				dropBackdrop.load(readBytes(1), 0);
				closeStream();
				loadResource("/9");
				hudSprite.load(readBytes(3), 0);
				ratingSprite.load(readBytes(4), 0);
				closeStream();
				dropSprite.buildPalette(0, 0, -1, -1);
				dropSprite.finishLoading();
				dropBackdrop.buildPalette(0, 0, -1, -1);
				dropBackdrop.finishLoading();
				hudSprite.buildPalette(0, 0, -1, -1);
				hudSprite.finishLoading();
				bonusCellAnim = new Animation(dropSprite);
				rowClearAnim = new Animation(dropSprite);
				rowClearAnim.finished = true;
				missAnim = new Animation(dropSprite);
				bonusClearAnim = new Animation(dropSprite);
				loadPercent = 75;
				break;
			case 5:
				loadPercent = 100;
				break;
			case 6:
				loadPercent = 100;
				return 6;
		}
		step++;
		return step;
	}

	private static void setDropState(int state) {
		dropState = state;
		if (dropState == 7)
			dialogPanelAnim.setAnimation(0, false);
		if (dropState == 5)
			if (roundWon) {
				stopSound();
				try {
					// A sound failure is ignored so the state change still completes.
					playSoundSlot(1);
				} catch (Exception ex) {
				}
			} else {
				stopSound();
				try {
					playSoundSlot(2);
				} catch (Exception ex) {
				}
			}
	}

	// One frame of the arcade mini-game; dropState 0 aims, 1 drops, 2 checks the gap,
	// 3 shows the result, 5 and 7 end the level, 8 runs the bonus and 9 the tutorial.
	private static void updateGame() throws Exception {
		// The return skips the rest of the frame once the pause menu opens.
		if (wasJustPressed(32768) && !roundOver) {
			pausedScreen = screenId;
			playEffect(22);
			dialogPanelAnim.setAnimation(0, false);
			enterPauseMenu();
			return;
		}
		if (cheatActive) {
			// Holding this key for 50 frames with the cheat active wins the level outright.
			if (isKeyHeld(1)) {
				winHoldTicks++;
				if (winHoldTicks >= 50) {
					resultAnim.setAnimation(1, false);
					roundOver = true;
					roundWon = true;
					setDropState(5);
					winHoldTicks = 0;
				}
			} else
				winHoldTicks = 0;
		}
		if (!roundOver && dropState != 9) {
			switch (goalType) {
				case 0:
					if (clockMillis / 1000L >= goalTargets[gameLevel][goalType]) {
						resultAnim.setAnimation(1, false);
						roundOver = true;
						roundWon = true;
						setDropState(5);
					}
					break;
				case 1:
					if (roundScore >= goalTargets[gameLevel][goalType]) {
						resultAnim.setAnimation(1, false);
						roundOver = true;
						roundWon = true;
						setDropState(5);
					}
					break;
				case 2:
					if (rowsCleared >= goalTargets[gameLevel][goalType]) {
						resultAnim.setAnimation(1, false);
						roundOver = true;
						roundWon = true;
						setDropState(5);
					}
					break;
			}
			moveCursor();
			if (visibleRows == 0) {
				// An empty board refills every 2 seconds. Levels above 2 keep whatever interval
				// was last set.
				rowSpawnSeconds = 2;
			} else {
				switch (gameLevel) {
					case 0:
						rowSpawnSeconds = 10;
						break;
					case 1:
						rowSpawnSeconds = 8;
						break;
					case 2:
						rowSpawnSeconds = 6;
						break;
				}
			}
			// Rows spawn once per whole second that divides by rowSpawnSeconds. lastRowSpawnSecond
			// blocks the roughly 24 frames in that same second from each adding a row. No rows
			// spawn while a result or bonus is showing.
			if (clockMillis / 1000L % rowSpawnSeconds == 0L && lastRowSpawnSecond != clockMillis / 1000L &&
					dropState != 3 && dropState != 8) {
				addRows(1);
				lastRowSpawnSecond = (int) clockMillis / 1000;
			}
			dropBoardX -= dropBoardSpeed;
			dropBoardEndX -= dropBoardSpeed;
			// The board scrolls left and jumps back after 162 px, which is nine cells of 18.
			if (dropBoardX <= -144) {
				dropBoardX = 18;
				dropBoardEndX = 180;
			}
		}
		if (dropState == 0) {
			// A full board does not end the level at once. It goes through state 3 so the timer
			// runs, and state 3 then sees roundOver first and reports a loss.
			if (visibleRows >= 8) {
				roundOver = true;
				dropStateTicks = 0;
				landedInGap = true;
				pieceDigit = -1;
				setDropState(3);
			}
			if (wasJustPressed(16416)) {
				pieceColumn = dropCursorColumn;
				pieceY = 161;
				pieceDigit = dropCursorDigit;
				dropsMade++;
				playEffect(19);
				missAnim.setAnimation(9 + pieceDigit - 1, true);
				setDropState(1);
			}
		} else if (dropState == 1) {
			pieceY -= fallSpeed;
			// dropBoardX cancels out, so this compares only columns. A cleared gap is -1 and never
			// matches, and an empty board (visibleRows 0) counts as a miss.
			if (dropBoardX + pieceColumn * 18 != dropBoardX + rowGaps[frontRow][0] * 18 &&
					dropBoardX + pieceColumn * 18 != dropBoardX + rowGaps[frontRow][1] * 18 || visibleRows == 0) {
				// The drop stops one row below the lowest drawn row. With 3 rows, the lowest row
				// is drawn at y 56 and the piece stops at 76.
				if (pieceY < 16 + visibleRows * 20) {
					landedInGap = false;
					dropStateTicks = 0;
					pieceY = 16 + visibleRows * 20;
					correctStreak = 0;
					setDropState(3);
				}
			} else if (pieceY < 16 + visibleRows * 20) {
				landedInGap = true;
				setDropState(2);
			}
		} else if (dropState == 2) {
			if (pieceDigit == firstGapDigit || pieceDigit == secondGapDigit) {
				gapHits++;
				// One gap is already cleared (-1), so this drop finishes the row.
				if (firstGapDigit == -1 || secondGapDigit == -1) {
					clearPair();
					rowSolved = true;
					dropStateTicks = 10;
					correctStreak++;
					rowsSinceBonus++;
					// chooseBonus runs before the score line so streakBonus reflects the new
					// streak. For example, a streak that becomes 4 adds 200 plus
					// rowCountBonus[visibleRows] plus levelPointBonus[gameLevel].
					chooseBonus();
					rowsCleared++;
					// visibleRows is between 1 and 8 here, because a drop on an empty board always
					// misses, so rowCountBonus needs entries up to index 8.
					roundScore = roundScore + rowCountBonus[visibleRows] + streakBonus + levelPointBonus[gameLevel];
					rowClearAnim.setAnimation(18, false);
					setDropState(3);
				} else {
					if (pieceColumn == rowGaps[frontRow][0]) {
						if (pieceDigit != firstGapDigit) {
							// Either gap accepts either missing digit. If the dropped digit
							// belongs to the other gap, the two cells swap so this column holds
							// the dropped digit and the other gap keeps the remaining value.
							boardCells[frontRow][rowGaps[frontRow][0]] = secondGapDigit;
							boardCells[frontRow][rowGaps[frontRow][1]] = firstGapDigit;
							secondGapDigit = firstGapDigit;
						}
						rowGaps[frontRow][0] = -1;
						firstGapDigit = -1;
					} else {
						if (pieceDigit != secondGapDigit) {
							boardCells[frontRow][rowGaps[frontRow][0]] = secondGapDigit;
							boardCells[frontRow][rowGaps[frontRow][1]] = firstGapDigit;
							firstGapDigit = secondGapDigit;
						}
						rowGaps[frontRow][1] = -1;
						secondGapDigit = -1;
					}
					setDropState(0);
				}
			} else {
				boardCells[frontRow][pieceColumn] = pieceDigit;
				clearPair();
				rowSolved = false;
				dropStateTicks = 0;
				correctStreak = 0;
				setDropState(3);
			}
		} else if (dropState == 3) {
			// Solving sets dropStateTicks to 10, so only the row-clear animation holds this state.
			// A miss or a wrong digit waits 11 frames. loadDropStep marks rowClearAnim finished so
			// this gate is open before its first play.
			if (++dropStateTicks > 10 && rowClearAnim.finished) {
				if (roundOver) {
					resultAnim.setAnimation(2, false);
					roundWon = false;
					setDropState(5);
				} else if (landedInGap) {
					if (rowSolved) {
						if (frontRow == bonusCell[0] && bonusActive) {
							rowClearAnim.setAnimation(18, false);
							bonusClearAnim.setAnimation(19, false);
							setDropState(8);
						} else {
							setDropState(0);
						}
						rowsClearedTotal++;
						advanceFrontRow();
						rowSolved = false;
					} else {
						if (frontRow == bonusCell[0]) {
							rowsSinceBonus = 0;
							bonusActive = false;
						}
						advanceFrontRow();
						// The penalty comes after advanceFrontRow, so the failed row is removed and
						// then missPenaltyRows are added, capped at 8.
						addRows(missPenaltyRows);
						setDropState(0);
					}
					landedInGap = false;
				} else {
					setDropState(0);
				}
			}
			missAnim.update();
		} else if (dropState == 5) {
			if (wasJustPressed(16416) && resultAnim.finished) {
				if (roundWon) {
					// Only a won level adds its score into dropPointTotals for that level and
					// counts toward bestRoundScore.
					dropPointTotals[gameLevel] += roundScore;
					bestRoundScore = roundScore > bestRoundScore ? roundScore : bestRoundScore;
					updateSeriesMedal();
					updateRowsMedal();
					checkEvents();
					persistState(1);
				}
				if (popPendingAchievement()) {
					popupKind = 0;
					setDropState(7);
				} else if (unlockPending) {
					popupKind = 1;
					setDropState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (dropState == 7) {
			if (wasJustPressed(16416) && dialogPanelAnim.finished) {
				// Dialog 1 clears unlockPending after it is confirmed, so the banner appears only
				// once.
				if (popupKind == 1)
					unlockPending = false;
				if (popPendingAchievement()) {
					popupKind = 0;
					setDropState(7);
				} else if (unlockPending) {
					popupKind = 1;
					setDropState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (dropState == 8) {
			bonusY += bonusFallSpeed;
			if (bonusCaught) {
				if (rowClearAnim.finished || bonusClearAnim.finished) {
					rowsCleared += visibleRows;
					restartBoard();
					bonusActive = false;
					bonusCaught = false;
					bonusSoundPlayed = false;
					setDropState(0);
				}
			} else if (bonusY >= 161 && bonusX == dropCursorX) {
				bonusCaught = true;
				if (!bonusSoundPlayed) {
					playEffect(20);
					bonusSoundPlayed = true;
				}
			} else if (bonusY >= 208) {
				bonusActive = false;
				bonusCaught = false;
				// Marking rowClearAnim finished keeps the state 3 gate from waiting on an animation
				// that never played.
				rowClearAnim.finished = true;
				setDropState(0);
			}
		} else if (dropState == 9) {
			if (tipTextId != -1)
				updateScroll();
			if (wasJustPressed(16416))
				if (textRevealing) {
					textRevealing = false;
				} else {
					updateMessage();
				}
			if (dropTutorialStep == 0) {
				dropStateTicks++;
				if (dropStateTicks > 10) {
					dropStateTicks = 0;
					frontRowBlink = !frontRowBlink;
				}
			}
			if (dropTutorialStep == 3) {
				pieceY -= fallSpeed / 2;
				if (pieceY < 16 + (visibleRows - 1) * 20)
					pieceY = 161;
			}
		}
	}

	private static void updateMessage() throws Exception {
		dropTutorialStep++;
		// Tutorial text ids run on from 155. Step 5 leaves the tutorial.
		tipTextId = 154 + dropTutorialStep;
		switch (dropTutorialStep) {
			case 1:
				frontRowBlink = false;
				messageText = getString(2, tipTextId);
				openTextBox(1);
				break;
			case 2:
				messageText = getString(2, tipTextId);
				openTextBox(1);
				break;
			case 3:
				pieceColumn = dropCursorColumn;
				pieceY = 161;
				pieceDigit = dropCursorDigit;
				messageText = getString(2, tipTextId);
				openTextBox(1);
				break;
			case 4:
				messageText = getString(2, tipTextId);
				openTextBox(1);
				break;
			case 5:
				changeSceneWithTransition(6, 15, popMenuRow(), 52, 181);
				playTrack(0, 1);
				break;
		}
	}

	private static void paintOverlay() throws Exception {
		if (dropState == 9)
			switch (dropTutorialStep) {
				case 0:
					drawPage(1);
					break;
				case 1:
					hudSprite.drawFrame(graphics, 39, dropCursorX - 30, 161, 0);
					hudSprite.drawFrame(graphics, 40, dropCursorX + 30, 161, 0);
					leftArrowAnim.draw(dropCursorX - 32, 161, 0, true);
					rightArrowAnim.draw(dropCursorX + 32, 161, 0, true);
					drawMenuText(largeFont, 1, "4", dropCursorX - 20, 162, 3);
					drawMenuText(largeFont, 1, "6", dropCursorX + 20, 162, 3);
					drawPage(4);
					break;
				case 2:
					hudSprite.drawFrame(graphics, 41, dropCursorX, 131, 0);
					hudSprite.drawFrame(graphics, 42, dropCursorX, 197, 0);
					upArrowAnim.draw(dropCursorX, 128, 0, true);
					downArrowAnim.draw(dropCursorX, 197, 0, true);
					drawMenuText(largeFont, 1, "2", dropCursorX, 141, 3);
					drawMenuText(largeFont, 1, "8", dropCursorX, 187, 3);
					drawPage(4);
					break;
				case 3:
					hudSprite.drawFrame(graphics, 41, dropCursorX + 20, 161, 0);
					upArrowAnim.draw(dropCursorX + 20, 158, 0, true);
					drawMenuText(largeFont, 1, "5", dropCursorX + 20, 171, 3);
					dropSprite.drawFrame(graphics, -1 + pieceDigit, 33 + pieceColumn * 18, pieceY, 0);
				// Case 3 falls through so the page is drawn under the pointer as well.
				case 4:
					drawPage(1);
					break;
			}
	}

	private static void paintFrame() throws Exception {
		paintBackdrop();
		paintHud();
		paintBoard();
		paintCursor();
		paintDroppedDigit();
		paintStageEnd();
		paintBanner();
		paintMedalPopup();
		paintOverlay();
	}

	private static void paintBackdrop() throws Exception {
		dropBackdrop.drawFrame(graphics, 0, 104, 104, 0);
		if ((screenId == 23 || screenId == 16) && dropState != 9)
			pageSprite.drawFrame(graphics, 31, 104, 104, 0);
		if (screenId != 16 && screenId != 20 && dropState != 5 && dropState != 7 &&
				dropState != 4 && screenId != 17)
			hudSprite.drawFrame(graphics, 35, 104, 104, 0);
	}

	private static void paintBoard() throws Exception {
		for (int row = 0; row < visibleRows; row++) {
			int rowY = 16 + (visibleRows - row - 1) * 20;
			// boardCells works as a ring of 8 rows with frontRow at the front. For example,
			// frontRow 6 and row 3 give ringRow 1.
			int ringRow = frontRow + row >= 8 ? frontRow + row - 8 : frontRow + row;
			// When frontRowBlink is set, the front row is hidden, for the tutorial blink.
			if (frontRow != ringRow || !frontRowBlink)
				for (int cell = 0; cell < 9; cell++) {
					int cellX = dropBoardX + cell * 18;
					int offset = -1;
					// The front row uses frame digit - 1, and the other rows use frame digit + 8.
					if (frontRow != ringRow)
						offset = 8;
					if (bonusCaught && dropState == 8) {
						if (ringRow == frontRow) {
							rowClearAnim.draw(cellX, rowY, 0, false);
						} else {
							bonusClearAnim.draw(cellX, rowY, 0, false);
						}
					} else if (rowSolved && frontRow == ringRow && dropState == 3 && landedInGap) {
						rowClearAnim.draw(cellX, rowY, 0, false);
					} else if (!rowSolved && frontRow == ringRow && dropState == 3 && landedInGap &&
							boardCells[ringRow][cell] == pieceDigit) {
						missAnim.draw(cellX, rowY, 0, false);
					} else if (bonusActive && ringRow == bonusCell[0] && cell == bonusCell[1]) {
						// The bonus position is recorded while painting. State 8 starts its fall
						// from the last painted spot.
						bonusX = cellX;
						bonusY = rowY;
						bonusCellAnim.draw(cellX, rowY, 0, true);
					} else if (cell != rowGaps[ringRow][0] &&
							cell != rowGaps[ringRow][1]) {
						dropSprite.drawFrame(graphics, offset + boardCells[ringRow][cell], cellX,
								rowY, 0);
					}
				}
		}
		if (dropState == 8 && !bonusCaught)
			bonusCellAnim.draw(bonusX, bonusY, 0, true);
		if (rowSolved && dropState == 3 && landedInGap)
			rowClearAnim.update();
		if (bonusCaught && dropState == 8) {
			rowClearAnim.update();
			bonusClearAnim.update();
		}
	}

	private static void paintCursor() throws Exception {
		dropSprite.drawFrame(graphics, 51, dropCursorX, 161, 0);
		dropSprite.drawFrame(graphics, -1 + dropCursorDigit, dropCursorX, 159, 0);
	}

	private static void paintDroppedDigit() throws Exception {
		if (dropState == 1)
			dropSprite.drawFrame(graphics, -1 + pieceDigit, 33 + pieceColumn * 18, pieceY, 0);
		if (dropState == 3 && !landedInGap)
			missAnim.draw(33 + pieceColumn * 18, pieceY, 0, false);
	}

	private static void paintStageEnd() throws Exception {
		if (roundOver && gameMode == 7 && dropState == 5) {
			resultAnim.draw(104, 104, 0, true);
			if (resultAnim.finished)
				drawPromptPanel();
		}
	}

	private static void paintHud() throws Exception {
		if (dropState != 9) {
			drawMenuText(textFont, 0, getString(2, 41) + ": " + roundScore, 26, 188, 0);
			switch (goalType) {
				case 0:
					textFont.measureText(" " + goalTargets[gameLevel][goalType] + "/" + goalTargets[gameLevel][goalType]);
					drawMenuText(textFont, 0, getString(2, 53) + ": ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(textFont, 0, "" + clockMillis / 1000L + "/" + goalTargets[gameLevel][goalType],
							182, 188, 8);
					break;
				case 1:
					drawMenuText(textFont, 0, getString(2, 171) + " " + goalTargets[gameLevel][goalType], 182,
							188, 8);
					break;
				case 2:
					textFont.measureText(" " + goalTargets[gameLevel][goalType] + "/" + goalTargets[gameLevel][goalType]);
					drawMenuText(textFont, 0, getString(2, 42) + ":  ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(textFont, 0, "" + rowsCleared + "/" + goalTargets[gameLevel][goalType], 182,
							188, 8);
					break;
			}
		}
	}

	private static void paintBanner() throws Exception {
		if (!popupAnim.finished)
			if (dropState != 5)
				popupAnim.draw(104, 104, 0, true);
	}

	private static void paintMedalPopup() throws Exception {
		if (dropState == 7)
			drawRewardPopup();
	}

	private static void refillRows() {
		if (boardCells == null)
			boardCells = new int[8][];
		if (rowGaps == null) {
			rowGaps = new int[8][2];
		}
		for (int row = 0; row < 8; row++)
			shuffleRow(row);
		refreshGapDigits();
	}

	// Fills a row with the digits 1 to 9 in random order and picks one or two gaps in it.
	private static void shuffleRow(int row) {
		boardCells[row] = new int[9];
		for (int cell = 0; cell < 9; cell++)
			boardCells[row][cell] = cell + 1;
		for (int cell = 0; cell < 9; cell++) {
			int swap = randomRange(0, 8);
			int tmp = boardCells[row][swap];
			boardCells[row][swap] = boardCells[row][cell];
			boardCells[row][cell] = tmp;
		}
		rowGaps[row][0] = randomRange(0, 9);
		// secondGapChance[gameLevel] is the percent chance of a second, distinct gap.
		if (randomRange(0, 100) <= secondGapChance[gameLevel]) {
			do {
				rowGaps[row][1] = randomRange(0, 9);
			} while (rowGaps[row][0] == rowGaps[row][1]);
		} else {
			// A single gap stores the same index twice. refreshGapDigits turns the second one into
			// -1.
			rowGaps[row][1] = rowGaps[row][0];
		}
		if (rowsSinceBonus >= 10 && !bonusActive) {
			// The bonus goes into the row just past the visible rows, and never on one of its
			// gaps.
			bonusCell[0] = frontRow + visibleRows >= 8 ? frontRow + visibleRows - 8 : frontRow + visibleRows;
			do {
				bonusCell[1] = randomRange(0, 9);
			} while (bonusCell[1] == rowGaps[bonusCell[0]][0] ||
					bonusCell[1] == rowGaps[bonusCell[0]][1]);
			rowsSinceBonus = 0;
			bonusCellAnim.setAnimation(boardCells[bonusCell[0]][bonusCell[1]] - 1, true);
			bonusActive = true;
		}
	}

	private static void addRows(int amount) {
		visibleRows = visibleRows + amount > 8 ? 8 : visibleRows + amount;
	}

	private static void advanceFrontRow() {
		// The solved front row is reshuffled before the front moves on, so it comes back later as
		// a fresh row at the back of the ring. shuffleRow also places any bonus relative to the
		// current frontRow.
		shuffleRow(frontRow);
		frontRow = frontRow + 1 >= 8 ? 0 : frontRow + 1;
		refreshGapDigits();
		visibleRows = visibleRows - 1 >= 0 ? visibleRows - 1 : 0;
	}

	private static void restartBoard() {
		visibleRows = 0;
		frontRow = 0;
		refillRows();
	}

	private static void moveCursor() {
		if (wasJustPressed(1028)) {
			dropCursorDigit = dropCursorDigit + 1 > 9 ? 1 : dropCursorDigit + 1;
		} else if (wasJustPressed(2304)) {
			dropCursorDigit = dropCursorDigit - 1 < 1 ? 9 : dropCursorDigit - 1;
		}
		if (isKeyHeld(4112)) {
			// While a key is held, the cursor moves 5 px per frame within dropBoardX to
			// dropBoardX + 144.
			dropCursorX = dropCursorX - 5 < dropBoardX ? dropBoardX : dropCursorX - 5;
		} else if (isKeyHeld(8256)) {
			dropCursorX = dropCursorX + 5 > dropBoardX + 144 ? dropBoardX + 144 :
					dropCursorX + 5;
		} else {
			// On release, the cursor snaps back onto its column.
			dropCursorX = 33 + dropCursorColumn * 18;
		}
		if ((dropCursorX - 18) % 18 > 9) {}
		// A snapped x of 33 + c * 18 gives column c. For example, 69 gives column 2.
		dropCursorColumn = (dropCursorX - 18) / 18;
	}

	private static void refreshGapDigits() {
		firstGapDigit = boardCells[frontRow][rowGaps[frontRow][0]];
		secondGapDigit = boardCells[frontRow][rowGaps[frontRow][1]];
		// With matching digits there is only one gap, and -1 marks the second as absent.
		if (firstGapDigit == secondGapDigit) {
			secondGapDigit = -1;
			rowGaps[frontRow][1] = -1;
		}
	}

	private static void clearPair() {
		rowGaps[frontRow][0] = -1;
		rowGaps[frontRow][1] = -1;
	}

	private static void chooseBonus() {
		// Streaks of 0 to 3, 4 to 6, and above 6 give a bonus of 100, 200 or 300, each with its
		// own group of panel frames starting at 1, 5 or 9.
		if (correctStreak <= 3) {
			streakBonus = 100;
			popupAnim.setAnimation(1 + randomRange(0, 4), false);
		} else if (correctStreak <= 6) {
			streakBonus = 200;
			popupAnim.setAnimation(5 + randomRange(0, 4), false);
		} else {
			streakBonus = 300;
			popupAnim.setAnimation(9 + randomRange(0, 4), false);
		}
	}

	private static void updateSlide() throws Exception {
		if (slideBack) {
			slideOffset += 24;
		} else {
			slideOffset -= 24;
		}
		// The scene switches once the slide offset reaches 0 or less.
		if (slideOffset <= 0) {
			switchScreen(6);
			setSceneState(slideToPage, slideToItem, slideToTop, slideToBottom);
		}
	}

	private static void paintSlide() throws Exception {
		backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
		int offset = 312 - slideOffset;
		if (slideBack) {
			offset = -slideOffset - 312;
		}
		firstVisibleRow = 0;
		pageRows = menuPages[slideFromPage];
		drawOptionRows(slideFromTop, slideFromBottom, 1, slideFromPage, slideFromItem, -offset);
		firstVisibleRow = 0;
		pageRows = menuPages[slideToPage];
		drawOptionRows(slideToTop, slideToBottom, 1, slideToPage, slideToItem, slideOffset);
	}

	private static void loadExtrasFont() throws Exception {
		loadResource("/4");
		extrasFont = new Sprite();
		extrasFont.load(readBytes(0), 0);
		extrasFont.loadShared(fontData);
		extrasFont.buildPalette(0, 0, -1, -1);
		extrasFont.finishLoading();
		Sprite.textWidth = 104;
		extrasFont.letterSpacing = 2;
		closeStream();
	}

  /**
   * Runs once: a non-null largeFont means resources are already loaded.
   */
  private static void loadResources() throws java.lang.Exception {
      if (largeFont != null) {
          return;
      }

      largeFont = new Sprite();
      textFont = new Sprite();
      pageFont = new Sprite();
      noteSprite = new Sprite();
      progressBarSprite = new Sprite();
      popupSprite = new Sprite();

      loadResource("/2");
      // Object 0 is the shared data both fonts rebuild from. It is read before the stream closes
      // because loadShared runs after closeStream.
      fontData = (byte[])readObject(0);

      largeFont.load(readBytes(1), 0);
      textFont.load(readBytes(2), 0);
      noteSprite.load(readBytes(4), 0);
      progressBarSprite.load(readBytes(5), 0);
      popupSprite.load(readBytes(6), 0);

      closeStream();
      popupAnim = new Animation(popupSprite);
      progressBarSprite.buildPalette(0, 0, -1, -1);
      progressBarSprite.finishLoading();
      new Animation(progressBarSprite);
      largeFont.loadShared(fontData);
      textFont.loadShared(fontData);

      for (int i = 0; i < largeFont.paletteCount; i++) {
          largeFont.buildPalette(i, 0, -1, -1);
      }
      for (int i = 0; i < textFont.paletteCount; i++) {
          textFont.buildPalette(i, 0, -1, -1);
      }

      largeFont.finishLoading();
      textFont.finishLoading();
      Sprite.textWidth = 104;
      Sprite.textWidth = 104;
      largeFont.letterSpacing = 2;
      textFont.letterSpacing = 2;
      largeFont.lineHeight = 5;
      textFont.lineHeight = 1;
      // The Sprite created for pageFont above is replaced here by textFont.
      pageFont = textFont;
      hudFont = largeFont;
      loadExtrasFont();
  }

  // Texts starting with "\n" are skipped; a "\1" prefix forces palette 1.
  private static void drawMenuText(final Sprite textSprite, final int palette, final String text, final int x, final int y, final int align) {
    if (text == null) {
      return;
    }
    // The prefixes tested are the two-character sequences backslash-n and backslash-1, not control
    // characters. The "\1" prefix is stripped before drawing.
    if (text.startsWith("\\n")) {
        return;
    }
    if (text.startsWith("\\1")) {
      textSprite.setPalette(1);
      textSprite.drawString(graphics, text.substring(2), x, y, align);
    }
    else {
      textSprite.setPalette(palette);
      textSprite.drawString(graphics, text, x, y, align);
    }
  }

  // Replaces each '^' in the message with the next argument.
  private static String formatMessage(final String message, final String[] args) {
    // '^' (code 94) marks each insertion point. For example, "^ of ^" with {"3", "5"} gives "3 of
    // 5". If the message has fewer '^' than arguments, the unmodified message is returned. Surplus
    // '^' after the last argument are kept as text.
    String result = "";
    int caret = 0;
    int startIndex = 0;
    for (int i = 0, n = args.length; i < n; ++i) {
      caret = message.indexOf(94, caret);
      if (caret == -1) {
        return message;
      }
      result = result + message.substring(startIndex, caret) + args[i];
      // Searching resumes after the replaced '^', so a '^' inside an inserted argument is never
      // substituted.
      startIndex = ++caret;
    }
    result = result + message.substring(startIndex, message.length());
    return result;
  }

  private static void drawTipText(final int textId) throws java.lang.Exception {
    // A textId of -1 means there is nothing to show.
    if (textId == -1) {
        return;
    }
    pageSprite.drawFrame(graphics, 50, 104, 104, 0);
    pageFont.setPalette(0);
    if (textRevealing) {
      final short[] lines = pageFont.wrapText(messageBody, 95);
      int shownLines = 1;
      // lines[0] holds the line count and lines[2k+1] the end offset of line k. The loop counts
      // lines up to the first whose end is not below revealCount. With ends 10, 20, 30 and
      // revealCount 15, shownLines becomes 2.
      for (int i = 0; i < lines[0] && revealCount > lines[i * 2 + 1]; ++i) {
        ++shownLines;
      }
      if (shownLines > lines[0]) {
        shownLines = lines[0];
      }
      // Cuts the last shown line at revealCount and shrinks the count to shownLines. Entries
      // after it are left in the array but fall outside lines[0].
      lines[(shownLines - 1) * 2 + 1] = (short)revealCount;
      lines[0] = (short)shownLines;
      pageFont.drawWrappedText(graphics, messageBody, lines, 18, 144, 0, -1, 20);
    }
    else {
      final short[] lines = pageFont.wrapText(messageBody, 95);
      pageFont.drawWrappedText(graphics, messageBody, lines, 18, 144, 0, -1, 20);
    }
  }

  private static void showTip(final int textId) throws java.lang.Exception {
    textRevealing = true;
    revealCount = 0;
    messageBody = getString(2, textId);
    textLength = messageBody.length();
    messageText = messageBody;
    openTextBox(3);
  }

  /**
   * loadTarget 0 starts a game in the current game mode. loadTarget 1 in game mode 7 starts
   * a new round. Both end with loadTarget back at 0.
   */
  private static void handleStartPrompt() throws java.lang.Exception {
    if (wasJustPressed(16416)) {
      if (loadTarget == 0) {
        startGame(gameMode);
      }
      else if (loadTarget == 1) {
        roundWon = false;
        dropsMade = 0;
        gapHits = 0;
        if (gameMode == 7) {
          bonusSoundPlayed = false;
          dropBoardX = 33;
          dropBoardEndX = 195;
          frontRow = 0;
          visibleRows = 1;
          goalType = randomRange(0, 3);
          refillRows();
          // Only levels 0 to 2 start with 3, 4 or 5 rows. Any other level keeps visibleRows 1.
          switch (gameLevel) {
            case 0: {
              visibleRows = 3;
              missPenaltyRows = 2;
              rowSpawnSeconds = 10;
              break;
            }
            case 1: {
              visibleRows = 4;
              rowSpawnSeconds = 8;
              missPenaltyRows = 3;
              break;
            }
            case 2: {
              visibleRows = 5;
              rowSpawnSeconds = 6;
              missPenaltyRows = 3;
              break;
            }
          }
          dropCursorColumn = 4;
          rowsSinceBonus = 0;
          bonusCell[0] = 0;
          bonusCell[1] = 0;
          bonusActive = false;
          bonusCaught = false;
          // A pending tutorial opens a scripted message and jumps to screen 23. dropTutorialPending
          // is cleared below, so this path runs once per set flag.
          if (dropTutorialPending) {
            focusRow = 0;
            dropState = 9;
            dropTutorialStep = 0;
            setDialogStyle(true, false);
            tipTextId = 154 + dropTutorialStep;
            messageText = getString(2, tipTextId);
            openTextBox(1);
            dropCursorColumn = 2;
            // Both gaps of the front row become column 2.
            rowGaps[frontRow][1] = 2;
            rowGaps[frontRow][0] = 2;
            bonusCell[0] = frontRow;
            bonusCell[1] = 1;
            // bonusCell must be filled first because it picks which cell's animation plays.
            bonusCellAnim.setAnimation(boardCells[bonusCell[0]][bonusCell[1]] - 1, true);
            bonusActive = true;
            switchScreen(23);
          }
          else {
            setDropState(0);
            showMessage(20, new int[] { 14, -1, 23, 159, 0, 2 });
          }
          frontRowBlink = false;
          dropTutorialPending = false;
          clockMillis = 0L;
          dropCursorDigit = 5;
          // Computed after the branch so it sees that branch's dropCursorColumn: 4 gives 105, and
          // the tutorial path's 2 gives 69.
          dropCursorX = 33 + dropCursorColumn * 18;
          rowsCleared = 0;
          roundOver = false;
          roundScore = 0;
          correctStreak = 0;
          playTrack(5, -1);
        }
      }
      loadTarget = 0;
      if (savedGameDeclined) {
        savedGameDeclined = false;
      }
    }
  }

  private static void drawStartPrompt() {
    graphics.setClip(0, 0, 208, 208);
    if (backgroundLayer != null) {
      backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
    }
    else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
    }
    // Hides the prompt for part of each 9-frame cycle. The font palette depends on whether a
    // background image is present.
    if (!isBlinkOn(9)) {
        if (backgroundLayer == null) {
          drawMenuText(largeFont, 0, getString(1, 59), 104, 181, 0x3);
        } else {
          drawMenuText(largeFont, 1, getString(1, 59), 104, 181, 0x3);
        }
    }
  }

  private static void drawProgressBar() {
      if (backgroundLayer != null) {
          backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
      } else {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 208, 208);
      }
      System.gc();
      popupAnim.draw(104, 104, 0, true);
      progressBarSprite.drawFrame(graphics, 0, 104, 104, 0);
      final int barLeft = progressBarSprite.frameX(1, 0);
      final int barTop = progressBarSprite.frameY(1, 0);
      // loadPercent is read as a percentage of the bar frame's width. It is multiplied before
      // dividing so small widths keep precision: width 120 at 25 gives 30 pixels.
      final int fillWidth = loadPercent * progressBarSprite.frameWidth(1) / 100;
      final int barHeight = progressBarSprite.frameHeight(1);
      // Frame offsets are relative to the 104,104 anchor, so the clip starts at the bar frame's
      // own left edge.
      graphics.setClip(104 + barLeft, 104 + barTop, fillWidth, barHeight);
      progressBarSprite.drawFrame(graphics, 1, 104, 104, 0);
      // The full 208x208 clip must be restored, or every later draw this frame is cut to the bar.
      graphics.setClip(0, 0, 208, 208);
      fullRedraw = true;
  }

  /**
   * loadPercent is zeroed after switchScreen so the bar restarts empty. The animation plays
   * once from frame 0.
   */
  private static void beginTransition(final int screen, final int step) {
    loaderStep = step;
    loaderScreen = screen;
    switchScreen(screen);
    loadPercent = 0;
    popupAnim.setAnimation(0, false);
  }

  private static boolean isBlinkOn(final int period) {
    // True for the first half of each period, counting the middle frame. With period 9, frames
    // whose residue is 0 to 4 return true and 5 to 8 return false, so callers blink on a 5-of-9
    // duty cycle.
    return frameNumber % period <= period / 2;
  }

  private static void drawGraph() throws java.lang.Exception {
    // An empty series in either slot 0 means there is nothing to plot.
    if ((timeRanks[0] == -1) || (accuracyRanks[0] == -1)) {
        return;
    }
    // pointCount is the number of points before the first slot where both series are -1, capped
    // at the 21 slots scanned.
    int pointCount = timeRanks.length;
    final int baseY = (screenId == 20) ? 92 : 134;
    for (int i = 0; i < timeRanks.length; ++i) {
      if (timeRanks[i] == -1 && accuracyRanks[i] == -1) {
        pointCount = i;
        break;
      }
    }
    // Widens the reveal clip by one pixel per call and stops at (pointCount + 1) * 7. With 21
    // points the graph is fully uncovered at 154 pixels.
    graphRevealWidth = ((graphRevealWidth + 1 > (pointCount + 1) * 7) ? graphRevealWidth : (graphRevealWidth + 1));
    setClipRect(38, 0, graphRevealWidth, 208);
    // Walks the series backwards, so slot 0 lands at the right end. Each step is 7 pixels wide and
    // each unit of value is 8 pixels above baseY.
    for (int index1 = 1, index2 = pointCount - 1; index2 >= 0; ++index1, --index2) {
      if (index2 > 0) {
        setDrawColor(16711680);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - timeRanks[index2] * 8, 39 + index1 * 7, baseY - timeRanks[index2 - 1] * 8);
        setDrawColor(2675446);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - accuracyRanks[index2] * 8, 39 + index1 * 7, baseY - accuracyRanks[index2 - 1] * 8);
        // Where both series share a segment, it is drawn a third time in a separate colour.
        // Otherwise the second line would hide the first.
        if (timeRanks[index2] == accuracyRanks[index2] && timeRanks[index2 - 1] == accuracyRanks[index2 - 1]) {
          setDrawColor(12189951);
          graphics.drawLine(39 + (index1 - 1) * 7, baseY - timeRanks[index2] * 8, 39 + index1 * 7, baseY - timeRanks[index2 - 1] * 8);
        }
      }
    }
    // Point markers are drawn in their own pass after all lines, so no later segment paints over
    // them.
    for (int index1 = 1, index2 = pointCount - 1; index2 >= 0; ++index1, --index2) {
      setDrawColor(16777215);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - timeRanks[index2] * 8 - 1, 2, 2);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - accuracyRanks[index2] * 8 - 1, 2, 2);
    }
    // Restores the full-screen clip so drawing after the graph is not cut to the reveal width.
    setClipRect(0, 0, 208, 208);
  }

  private static boolean isArrowControls() {
    return controlScheme == 0;
  }

  private static boolean isKeypadControls() {
    return controlScheme == 1;
  }

  private static void startDigitEntry() {
    // Enters play state 18 (waiting for a digit) only when the cursor cell is empty.
    if (board.isEmpty(focusCol, focusRow) && wasJustPressed(16416)) {
      changeState(18);
    }
  }

  private static void handleControlsInput() throws java.lang.Exception {
    if (wasJustPressed(49184)) {
      if (controlsFrom == 16) {
        changeScene(16, 21, popMenuRow());
      }
      else {
        changeSceneWithTransition(6, 2, popMenuRow(), 85, 171);
      }
      setRequestStep(-1);
    }
    if (wasJustPressed(4112)) {
      --controlScheme;
      // controlScheme wraps within 0 and 1 in both directions.
      if (controlScheme < 0) {
        controlScheme = 1;
      }
    }
    if (wasJustPressed(8256)) {
      ++controlScheme;
      if (controlScheme > 1) {
        controlScheme = 0;
      }
    }
  }

  private static void drawControlsScreen() throws java.lang.Exception {
    if (backgroundLayer == null) {
        // Without a background image, the board is redrawn only once after fullRedraw is raised,
        // and overlays draw over that copy.
        if (fullRedraw) {
            if (gameMode != 7) {
                drawBoard();
                renderBoard(board);
            } else {
                if (gameMode == 7) {
                    paintFrame();
                }
            }
            fullRedraw = false;
        }
    } else {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
    }
    pageSprite.drawFrame(graphics, 23, 104, 104, 0);
    flashAnim.draw(104, 104, 0, true);
    // Title text is 194 plus the choice, and the body is 196 or 197.
    drawMenuText(largeFont, 0, getString(1, 194 + controlScheme), 104, 22, 0x11);
    if (controlScheme == 0) {
        drawMenuText(textFont, 0, getString(1, 196), 104, 104, 0x3);
    } else {
        drawMenuText(textFont, 0, getString(1, 197), 104, 104, 0x3);
    }
    drawSoftKeyLabels(1, -1);
  }

  /**
   * Every screen change resets the per-screen paging, key icon flashes and intro phase. It also
   * starts the slide 312 pixels away, one and a half 208-pixel widths, on the side chosen by
   * slideBack.
   */
  private static void switchScreen(final int nextScreen) {
    screenId = nextScreen;
    stateChanged = true;
    introPhase = 0;
    listDirty = true;
    helpPage = 0;
    clearMarkerFlashes();
    slideOffset = slideBack ? -312 : 312;
  }

  private static void updateScreen() throws java.lang.Exception {
      // Screens 120 to 126 show only a generic panel unless requestPhase is 3. This returns before
      // the screen-change tracking below, so fullRedraw is not set for them here.
      if (120 <= screenId && screenId <= 126 && requestPhase != 3) {
          drawBackdrop();
          drawSmallPanel();
          drawMenuText(textFont, 0, getString(0, 13), 104, 104, 0x3);
          drawSoftKeyLabels(-1, 4);
          return;
      }
      // fullRedraw is raised on any screen change, and on every frame while on screen 130.
      if (lastScreenId != screenId || lastScreenId == 130) {
          fullRedraw = true;
          lastScreenId = screenId;
      }

      switch (screenId) {
          case 35: {
              handleStartPrompt();
              drawStartPrompt();
              break;
          }

          // Screen 0 switches to 11 and falls through, so the intro starts in the same frame.
          case 0:
              switchScreen(11);
          case 11: {
              runIntro();
              if (stateChanged || introPhase != 1) {
                  break;
              }
              drawTitleImage();
              break;
          }

          case 2: {
              handleListInput();
              if (stateChanged) {
                  break;
              }
              drawList();
              break;
          }

          case 1: {
              openLanguageList();
              break;
          }

          case 5: {
              runLoader();
              drawProgressBar();
              break;
          }

          case 6: {
              // An update may call switchScreen, which sets stateChanged. Every "break" on that
              // flag skips drawing the screen that was just left.
              updateScene();
              if (stateChanged) {
                  break;
              }
              drawScene();
              break;
          }

          case 15: {
            updateCampaign();
            if (stateChanged) {
              break;
            }
            drawCampaign();
            break;
          }


          case 7: {
              updateLoading();
              drawProgressBar();
              break;
          }

          case 8: {
              handleGameInput();
              if (stateChanged) {
                  break;
              }
              drawGameScreen(true);
              break;
          }

          case 10: {
              updateTitleScreen();
              if (stateChanged) {
                  break;
              }
              drawTitleScreen();
              break;
          }

          case 12: {
              handleSoundPrompt();
              if (stateChanged) {
                  break;
              }
              drawSoundPrompt();
              break;
          }

          case 16: {
              updatePauseScreen();
              if (stateChanged) {
                  break;
              }
              drawPauseScreen();
              break;
          }

          case 17: {
              handleHelpInput();
              if (stateChanged) {
                  break;
              }
              drawHelpScreen();
              break;
          }

          case 18: {
              handleAboutInput();
              if (stateChanged) {
                  break;
              }
              drawAboutScreen();
              break;
          }

          case 19: {
              handleInfoInput();
              if (stateChanged) {
                  break;
              }
              drawInfoScreen();
              break;
          }

          case 20: {
              // Entering screen 20 drops the background layer and extras font before the popup.
              // From then on, any screen with a background fallback uses the black fill.
              if (backgroundLayer != null) {
                  backgroundLayer = null;
                  System.gc();
              }
              if (extrasFont != null) {
                  extrasFont = null;
                  System.gc();
              }

              handlePopupInput();
              if (stateChanged) {
                  break;
              }
              drawPopup();
              break;
          }

          case 22: {
              updateDropLoading();
              drawProgressBar();
              break;
          }

          case 23: {
              if (gameMode == 7) {
                  updateGame();
                  if (stateChanged) {
                      break;
                  }
                  paintFrame();
              }
              break;
          }

          case 24: {
              handleFireKey();
              if (stateChanged) {
                  break;
              }
              drawLeftSoftKey();
              break;
          }

          case 25: {
              updateCampaignLoading();
              drawProgressBar();
              break;
          }

          case 26: {
              updateLevelSelect();
              if (stateChanged) {
                  break;
              }
              drawOnlineLevelList();
              break;
          }

          case 27: {
              updateSlide();
              if (stateChanged) {
                  break;
              }
              paintSlide();
              break;
          }

          case 28: {
              handleOptionsInput();
              if (stateChanged) {
                  break;
              }
              drawAppearanceOptions();
              break;
          }

          case 29: {
              updateAppearanceLoading();
              drawProgressBar();
              break;
          }

          case 30: {
              handleControlsInput();
              if (stateChanged) {
                  break;
              }
              drawControlsScreen();
              break;
          }
      }

      // This second dispatch runs after the first on the same frame. It holds the panel, ranking
      // and name-entry screens.
      switch (screenId) {
          case 13: {
              updateExtrasScreen();
              break;
          }

          case 103: {
              drawBackdrop();
              drawLargePanel();
              drawMenuText(largeFont, 0, getString(1, 27 + rankingLevel), 104, 21, 3);

              // Rows are 25 pixels apart from y 66, and the cursor is drawn on the selected row.
              for (int i = 0; i < rankingMenuSize; i++) {
                  if (onlineMenuRow == i) {
                      frameSprites.drawFrame(graphics, 6, 104, 66 + i * 25, 0);
                  }
                  drawMenuText(largeFont, 0, getString(1, rankingMenuLabels[i]), 104, 66 + i * 25, 0x3);
              }

              drawSoftKeyLabels(1, 4);
              break;
          }

          case 104: {
              drawBackdrop();
              drawLargePanel();
              final String notice = getString(1, 192);
              final short[] lines = textFont.wrapText(notice, 168);
              textFont.setPalette(0);
              textFont.drawWrappedText(graphics, notice, lines, 104, 104, 0, -1, 3);
              break;
          }

          case 105: {
              updateModeSelect();
              if (stateChanged) {
                  break;
              }
              drawModeSelect();
              break;
          }

          case 140: {
              drawBackdrop();
              drawSmallPanel();
              drawMenuText(textFont, 0, getString(1, 171), 104, 104, 3);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 141: {
              drawBackdrop();
              drawSmallPanel();
              drawMenuText(textFont, 0, getString(1, 172) + onlineService.getErrorCode(), 104, 104, 3);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 142: {
              drawBackdrop();
              drawSmallPanel();
              drawMenuText(textFont, 0, getString(1, 173), 104, 104, 3);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          // Draws nothing until a player name exists.
          case 120: {
              if (!onlineService.hasPlayerName) {
                  break;
              }
              drawBackdrop();
              drawSmallPanel();
              final int align2 = 3;
              drawMenuText(textFont, 0, formatMessage(getString(1, 165), new String[] { onlineService.playerName }), 104, 94, align2);
              drawMenuText(textFont, 0, getString(1, 162), 104, 124, align2);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 121: {
              drawBackdrop();
              drawSmallPanel();
              drawSoftKeyLabels(-1, 4);
              drawMenuText(largeFont, 0, formatMessage(getString(1, 166), new String[] { new StringBuffer().append("").append(onlineService.submittedTime).toString() }), 104, 104, 3);
              break;
          }

          // With a name already stored, this screen does nothing. A non-empty entry resets the
          // input state, stores the name and moves to 120.
          case 131: {
              if (onlineService.playerName.length() != 0) {
                  break;
              }
              final String enteredName;
              if ((enteredName = handleTextEntry(getString(1, 164), getString(1, 158), false, 6, 0, 8, graphics)) != null && enteredName.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(enteredName);
                  setOnlineScreen(120);
                  break;
              }
              break;
          }

          // An existing name skips entry and goes straight to 120. A new name is stored, but the
          // screen stays on 130.
          case 130: {
                if (onlineService.playerName.length() != 0) {
                    setOnlineScreen(120);
                    break;
                }
              final String enteredName;
              if ((enteredName = handleTextEntry(getString(1, 163), getString(1, 158), false, 6, 0, 8, graphics)) != null && enteredName.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(enteredName);
                break;
              }
              break;
          }

          case 135: {
              drawBackdrop();
              drawLargePanel();
              // An existing name moves on to 134. Otherwise the name is requested.
              if (onlineService.playerName.length() != 0) {
                  setOnlineScreen(134);
                  break;
              }

              final String enteredName;
              if ((enteredName = handleTextEntry(getString(1, 157), getString(1, 158), false, 6, 10, 8, graphics)) != null && enteredName.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(enteredName);
                  break;
              }
              break;
          }

          case 134: {
              if (!registrationDone) {
                  break;
              }
              drawBackdrop();
              drawSmallPanel();
              final int align5 = 3;
              drawMenuText(textFont, 0, getString(1, 161) + onlineService.playerName, 104, 94, align5);
              drawMenuText(textFont, 0, getString(1, 162), 104, 114, align5);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 126: {
              final int align6 = 3;
              drawBackdrop();
              drawLargePanel();
              drawSoftKeyLabels(-1, 4);
              if (onlineService.rankingCount() <= 0) {
                  drawMenuText(largeFont, 0, getString(1, 170), 104, 104, align6);
                  break;
              }
              for (int j = 0; j < onlineService.rankingCount(); ++j) {
                  int palette = 0;
                  // The row whose name equals the current player's is highlighted and drawn with
                  // font palette 1.
                  if (onlineService.rankingName(j).compareTo(onlineService.playerName) == 0) {
                      backSprites.drawFrame(graphics, 0, 104, 92 + j * 15 + 4, 0);
                      palette = 1;
                  }
                  drawMenuText(textFont, palette, new StringBuffer().append("").append(onlineService.rankingPlace(j)).toString() + ": ", 35, 92 + j * 15, 0x18);
                  drawMenuText(textFont, palette, new StringBuffer().append("").append(onlineService.rankingName(j)).toString(), 45, 92 + j * 15, 0x14);
                  drawMenuText(textFont, palette, formatTime(identityOf(onlineService.rankingTime(j))), 165, 92 + j * 15, 0x18);
              }
              drawMenuText(largeFont, 0, getString(1, 169), 104, 20, align6);
              break;
          }

          case 125: {
              drawBackdrop();
              drawLargePanel();
              drawSoftKeyLabels(-1, 4);
              // At most 10 rows are listed. The last one sits at y 37 + 9 * 15 = 172.
              final int count = (onlineService.rankingCount() > 10) ? 10 : onlineService.rankingCount();
              for (int k = 0; k < count; ++k) {
                  drawMenuText(textFont, 0, new StringBuffer().append("").append(onlineService.rankingPlace(k)).toString() + ": ", 35, 37 + k * 15, 0x18);
                  drawMenuText(textFont, 0, new StringBuffer().append("").append(onlineService.rankingName(k)).toString(), 45, 37 + k * 15, 0x14);
                  drawMenuText(textFont, 0, formatTime(identityOf(onlineService.rankingTime(k))), 165, 37 + k * 15, 0x18);
              }
              // The player's own place and time get a separate highlighted row at y 50, drawn only
              // when the place is above zero.
              if (onlineService.playerPlace > 0) {
                  backSprites.drawFrame(graphics, 0, 104, 50 + 4, 0);
                  drawMenuText(largeFont, 1, new StringBuffer().append("").append(onlineService.playerPlace).toString() + ":", 35, 50, 0x18);
                  drawMenuText(largeFont, 1, getString(1, 167), 45, 50, 0x14);
                  drawMenuText(largeFont, 1, formatTime(identityOf(onlineService.playerPlaceTime)), 165, 50, 0x18);
              }
              drawMenuText(largeFont, 0, getString(1, 168), 88, 20, 0x3);
              break;
          }
      }
  }

  /**
   * Masks are tested in order and only the first match counts, so this order sets key priority.
   * Two masks map to the same code, and '#' or no press gives 0.
   */
  private static void updateExtrasScreen() throws java.lang.Exception {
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

      final boolean portalDone = DeviceInfo.checkButton(gameKeyCode);
      // The device layer renders every frame. The scene changes only after that render, and only
      // when checkButton reported true.
      DeviceInfo.render(graphics);
      if (portalDone) {
          changeScene(6, 0, popMenuRow());
      }

  }

	private static void closeStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		// Cleared even when closing fails, so the next open always gets a new handle.
		recordStore = null;
	}

	private static void openStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;

		try {
			openStore(name);
			// The store holds a single record. An empty store or any store error yields null.
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}

		closeStore();
		return data;
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			openStore(name);
			// The first write adds the record and later writes overwrite record 1. Errors are
			// dropped, so a failed save leaves the previous record in place.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		}

		closeStore();
	}

	// Writes a big-endian int at pos and returns the position after it.
	private static int writeInt(byte[] data, int value, int pos) {
		// -16777216 is the 0xFF000000 mask, so the top byte goes first.
		data[pos] = (byte)((value & -16777216) >> 24);
		data[pos + 1] = (byte)((value & 16711680) >> 16);
		data[pos + 2] = (byte)((value & '\uff00') >> 8);
		data[pos + 3] = (byte)(value & 255);
		return pos + 4;
	}

	private static int readInt(byte[] data, int pos) {
		// Java bytes are signed, so each shifted byte is masked to keep sign extension out of the
		// higher bits.
		return (data[pos] << 24 & -16777216) | (data[pos + 1] << 16 & 16711680)
				| (data[pos + 2] << 8 & '\uff00') | (data[pos + 3] & 255);
	}

	// Serializes one section of the save record (5 writes sections 1 to 3).
	private static void saveState(byte[] data, int section) {
		// The layout is header 0-8, section 1 from 9, section 2 at 249-919, section 3 at 920-1734
		// and section 4 at 1735-1739. Moving a field shifts every later offset, in both save and
		// load.
		// Single-byte fields keep their value only in -128..127, since loadState reads them back
		// signed.
		data[0] = (byte) (confirmExit ? 1 : 0);
		data[1] = (byte) (tutorialPending ? 1 : 0);
		data[2] = (byte) (offerDuelLesson ? 1 : 0);
		data[3] = (byte) (offerLesson ? 1 : 0);
		data[4] = (byte) selectedGuide;
		data[5] = (byte) appearanceOptions[0];
		data[6] = (byte) appearanceOptions[1];
		data[7] = (byte) appearanceOptions[2];
		data[8] = (byte) controlScheme;
		switch (section) {
		case 1: {
			// Time is kept in whole seconds, so 65432 ms saves as 65.
			int p1 = writeInt(data, (int) (clockMillis / 1000L), 9);
			int p2 = writeInt(data, pointsUsed, p1);
			int p3 = writeInt(data, accuracyPercent, p2);

			for (int i = 0; i < achievementTiers.length; i++) {
				p3 = writeInt(data, achievementTiers[i], p3);
			}

			// The fixed part of section 1 is 208 bytes, ending at 216. That leaves dropPointTotals
			// and classicSolved at most 8 ints together before they reach byte 249.
			for (int i = 0; i < classicSolved.length; i++) {
				p3 = writeInt(data, classicSolved[i], p3);
			}

			int p4 = writeInt(data, seriesWins, p3);
			int p5 = writeInt(data, streakGoalsMet, p4);
			int p6 = writeInt(data, rowsClearedTotal, p5);
			int p7 = writeInt(data, hintType, p6);
			for (int i = 0; i < dropPointTotals.length; i++) {
				p7 = writeInt(data, dropPointTotals[i], p7);
			}

			for (int i = 0; i < lockedRows.length; i++) {
				p7 = writeInt(data, lockedRows[i], p7);
			}

			int p8 = writeInt(data, puzzlesSolved, p7);
			int p9 = writeInt(data, duelWins, p8);

			for (int i = 0; i < timeRanks.length; i++) {
				data[p9++] = (byte) timeRanks[i];
			}

			for (int i = 0; i < accuracyRanks.length; i++) {
				data[p9++] = (byte) accuracyRanks[i];
			}

			int p10 = writeInt(data, bestRoundScore, p9);
			p10 = writeInt(data, 0, p10);
			data[p10++] = (byte) (showNewBadge ? 1 : 0);
			data[p10] = (byte) (onlineNoticeSeen ? 1 : 0);
			break;
		}

		case 2: {
			int i = 249;
			// Recomputed from the board rather than taken from the field.
			hasSavedPuzzle = !board.isComplete();
			data[i] = (byte) (hasSavedPuzzle ? 1 : 0);
			i++;
			data[i] = (byte) board.solverDepth;
			i++;
			data[i] = (byte) gameLevel;
			i++;

			// 249 + 3 header bytes + 81 cells of 4 bytes + 81 candidate sets of 4 bytes + 5 ints =
			// 920, exactly where section 3 starts.
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					data[i] = (byte) board.values[row][col];
					i++;
					data[i] = (byte) board.entryStates[row][col];
					i++;
					data[i] = (byte) board.solution[row][col];
					i++;
					data[i] = (byte) board.cellFlags[row][col];
					i++;
				}
			}

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					data[i] = (byte) board.candidates[row][col][0];
					i++;
					data[i] = (byte) board.candidates[row][col][1];
					i++;
					data[i] = (byte) board.candidates[row][col][2];
					i++;
					data[i] = (byte) board.candidates[row][col][3];
					i++;
				}
			}

			int p1 = writeInt(data, (int) (clockMillis / 1000L), i);
			int p2 = writeInt(data, hintPoints, p1);
			int p3 = writeInt(data, pointsUsed, p2);
			int p4 = writeInt(data, moveCount, p3);
			writeInt(data, mistakeCount, p4);
			break;
		}

		case 3: {
			int i = 920;

			// 5 blocks of 1 + 162 bytes make 815 bytes, ending at 1734.
			for (int block = 0; block < slotUsed.length; block++) {
				data[i] = slotUsed[block];
				i++;

				for (int j = 0; j < 162; j++) {
					data[i] = slotBoards[block][j];
					i++;
				}
			}
			break;
		}

		case 4:
			// Marks a saved game as present. A record built only by section 5 leaves this byte 0.
			data[1735] = 1;
			hasSavedCampaign = true;
			// These three bytes are written only when chapterIndex equals chaptersOpen minus 1;
			// otherwise the record keeps its old values.
			if (chapterIndex == chaptersOpen - 1) {
				data[1736] = (byte) chapterIndex;
				data[1737] = (byte) rowProgress;
				data[1738] = (byte) chapterRow;
			}

			data[1739] = (byte) chaptersOpen;
			break;
		// Writes sections 1 to 3 but not section 4.
		case 5:
			saveState(data, 1);
			saveState(data, 2);
			saveState(data, 3);
		}

	}

	// Restores one section of the save record (5 reads sections 1 to 4).
	private static void loadState(byte[] data, int section) {
		confirmExit = data[0] == 1;
		tutorialPending = data[1] == 1;
		offerDuelLesson = data[2] == 1;
		offerLesson = data[3] == 1;
		selectedGuide = data[4];
		appearanceOptions[0] = data[5];
		appearanceOptions[1] = data[6];
		appearanceOptions[2] = data[7];
		controlScheme = data[8];
		switch (section) {
		case 1: {
			int pos = 9;
			clockMillis = readInt(data, pos) * 1000;
			pos += 4;
			pointsUsed = readInt(data, pos);
			pos += 4;
			accuracyPercent = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < achievementTiers.length; i++) {
				achievementTiers[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < classicSolved.length; i++) {
				classicSolved[i] = readInt(data, pos);
				pos += 4;
			}

			seriesWins = readInt(data, pos);
			pos += 4;
			streakGoalsMet = readInt(data, pos);
			pos += 4;
			rowsClearedTotal = readInt(data, pos);
			pos += 4;
			hintType = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < dropPointTotals.length; i++) {
				dropPointTotals[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < lockedRows.length; i++) {
				lockedRows[i] = readInt(data, pos);
				pos += 4;
			}

			puzzlesSolved = readInt(data, pos);
			pos += 4;
			duelWins = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < timeRanks.length; i++) {
				timeRanks[i] = data[pos++];
			}

			for (int i = 0; i < accuracyRanks.length; i++) {
				accuracyRanks[i] = data[pos++];
			}

			bestRoundScore = readInt(data, pos);
			pos += 4;
			// reserved int, skipped
			pos += 4;
			showNewBadge = data[pos++] == 1;
			onlineNoticeSeen = data[pos] == 1;
			break;
		}
		case 2: {
			int pos = 249;
			// A new Board is built, so givenCount comes only from the cells counted below.
			board = new Board();
			hasSavedPuzzle = data[pos] == 1;
			pos++;
			board.solverDepth = data[pos];
			pos++;
			gameLevel = data[pos];
			pos++;

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					board.values[row][col] = data[pos];
					pos++;
					board.entryStates[row][col] = data[pos];
					pos++;
					board.solution[row][col] = data[pos];
					pos++;
					board.cellFlags[row][col] = data[pos];
					// Checked only after all four bytes of the cell are stored.
					if (board.isGiven(row, col)) {
						board.givenCount++;
					}
					pos++;
				}
			}

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					board.candidates[row][col][0] = data[pos];
					pos++;
					board.candidates[row][col][1] = data[pos];
					pos++;
					board.candidates[row][col][2] = data[pos];
					pos++;
					board.candidates[row][col][3] = data[pos];
					pos++;
				}
			}

			clockMillis = readInt(data, pos) * 1000;
			pos += 4;
			hintPoints = readInt(data, pos);
			pos += 4;
			pointsUsed = readInt(data, pos);
			pos += 4;
			moveCount = readInt(data, pos);
			pos += 4;
			mistakeCount = readInt(data, pos);
			break;
		}
		case 3: {
			int pos = 920;

			for (int block = 0; block < slotUsed.length; block++) {
				slotUsed[block] = data[pos];
				pos++;

				for (int j = 0; j < 162; j++) {
					slotBoards[block][j] = data[pos];
					pos++;
				}
			}
			break;
		}
		case 4:
			// This only ever sets hasSavedCampaign; a 0 byte leaves the current value.
			if (data[1735] == 1) {
				hasSavedCampaign = true;
			}

			if (hasSavedCampaign) {
				chapterIndex = data[1736];
				rowProgress = data[1737];
				chapterRow = data[1738];
				chaptersOpen = data[1739];
			}
			break;
		// Unlike saving, 5 also reads section 4.
		case 5:
			loadState(data, 1);
			loadState(data, 2);
			loadState(data, 3);
			loadState(data, 4);
		}

	}

	private static void loadSavedGame() {
		byte[] data;
		if ((data = readRecord("PlatinumSudoku2")) == null) {
			hasSavedCampaign = false;
		} else {
			loadState(data, 4);
		}
	}
	
	private static void loadOrCreateState(int section) {
		byte[] data;
		if ((data = readRecord("PlatinumSudoku2")) != null) {
			loadState(data, section);
		} else {
			// With no record, the current statics are written as the initial record and nothing is
			// loaded.
			saveState(data = new byte[1740], 5);
			writeRecord("PlatinumSudoku2", data);
		}
	}

	private static void persistState(int section) {
		// Section 2 is written only when canSavePuzzle is set.
		if(!canSavePuzzle && 2 == section) return;
		byte[] data;
		// The existing record is read first, so sections not being written keep their bytes.
		if ((data = readRecord("PlatinumSudoku2")) == null) {
			data = new byte[1740];
		}
		saveState(data, section);
		writeRecord("PlatinumSudoku2", data);
	}
}
