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
   * The frame pacing starts at 41. If it is read as milliseconds, that is about 24 frames per
   * second, since 1000 / 41 is about 24.4.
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
   * Token scripts are sequences of three-value groups. The first group always has 7 in the middle
   * and -1 last. -1 also appears as a value inside later groups, so code reading these must not
   * treat it as an end marker unless it checks the position.
   */
  static final int[] introTokens = new int[] {
      (-1), 7, (-1), 5, 2, (-1), 12, 2, (-1), 16, 2, (-1)
  };
  /**
   * This is introTokens without the group that starts with 5. Keep the two in step if the shared
   * groups change.
   */
  static final int[] keyMapB = new int[] {
      (-1), 7, (-1), 12, 2, (-1), 16, 2, (-1)
  };
  /**
   * This is the same sequence as levelScripts[5] without the group that starts with 13.
   */
  static final int[] helpTokens = new int[] {
      (-1), 7, (-1), 8, 2, (-1), 4, 2, (-1), 17, 2, (-1), 11, 2, (-1)
  };
  /**
   * Each row follows the three-value group form of introTokens, so every row length is a multiple
   * of three. For example, row 3 has 9 values, which is three groups. The first group's leading
   * value differs per row and is -1 in some rows. Later groups use 1, 2 or 3 as their middle
   * value. Row 0 is the only one using 1, and row 16 is the only one using 3. The last row equals
   * introTokens with an extra group starting with 15. Adding a row or group that breaks the
   * multiple of three would misalign every group after it.
   */
  static final int[][] levelScripts = new int[][] {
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
  public static final int[] stepOrder = new int[] {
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
  /**
   * This and the other static final fields declared without a value are blank finals. Java
   * requires each to be assigned exactly once in this class's static initialisation before the
   * class can be used.
   */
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
   * packOffsets, blockStarts and blockCount describe the same set of entries. Keep their lengths
   * consistent when they are filled.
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
  static int comboCount;
  static boolean audioStarted;
  static int actionState;
  static int cursorIndex;
  static int currentMode;
  static int animStep;
  static int kills;
  static int[] timingIndex;
  static int turnCounter;
  static int countdown;
  static boolean boardReady;
  static boolean isScrolling;
  static int menuIndex;
  /**
   * This is a raw Stack, so entries come back as Object and must be cast by the reader. Stack
   * extends Vector, so pushes and pops are synchronized.
   */
  static Stack stateStack;
  static final int[][] timingTable;
  static int[] activeButtons;
  static int[] jumpTable;
  static boolean allowInput;
  static int[] animY;
  static int stateId;
  static int nextStateId;
  static boolean menuOpen;
  static boolean menuLocked;
  static char[][] charGrid;
  static Sprite[] spriteBank;
  static Sprite cardSprite;
  static Sprite buttonUp;
  static Sprite buttonDown;
  static Sprite backgroundSprite;
  static Sprite boardSprite;
  static Sprite bossAttackC;
  static Sprite bossAttackD;
  static Sprite cursorSprite;
  static Sprite glowSprite;
  static Sprite bannerSprite;
  static Sprite flashSprite;
  static Sprite cursorFrameSprite;
  static Sprite cellSprites;
  static Sprite capsule;
  static Sprite boardOverlay;
  static Sprite titleSprite;
  static Sprite logoSprite;
  static Sprite fontSprite;
  static Sprite shadowSprite;
  static Animation[] animationBank;
  static Animation playerAnim;
  static Animation enemyAnim;
  static Animation bossAttackAnim;
  static Animation hitAnim;
  static Animation deathAnim;
  static Animation waitAnim;
  static Animation flyAnim;
  static Animation arriveAnim;
  static Animation bulletAnim;
  static Animation itemAnim;
  static Animation questionAnim;
  static Animation giveItemAnim;
  static Animation moveAnim;
  static Animation defendAnim;
  static Animation standAnim;
  static Animation useItemAnim;
  static Sprite exitSprite;
  static int cursorX;
  static int cursorY;
  static int cursorCol;
  static int cursorRow;
  static Sprite panelSprite;
  static Animation panelAnim;
  static Sprite leftArrowSprite;
  static Sprite rightArrowSprite;
  static Animation arrowAnim;
  static Sprite upArrowSprite;
  static Sprite downArrowSprite;
  static Animation scrollAnim;
  static int delayTicks;
  static int[] chunkOffsets;
  static boolean isWaiting;
  static int bannerTimer;
  static int animPhase;
  static String playerName;
  static int optionIndex;
  static int waitTicks;
  static boolean effectsOn;
  static boolean checkedOnce;
  static boolean isStatusDrawn;
  static String statusText;
  static int pauseFrames;
  static boolean showHint;
  static int flipTicks;
  static int undoCount;
  static int saveX;
  static int saveY;
  static boolean gameOver;
  static boolean levelComplete;
  static boolean scoreDirty;
  static boolean timeUp;
  static int lastAction;
  static boolean confirmPending;
  static boolean dialogVisible;
  static boolean bannerVisible;
  static int attempts;
  static int hintsUsed;
  static int attemptCount;
  static boolean textScrolling;
  static String[] dialogLines;
  static int dialogLine;
  static int dialogScroll;
  static boolean dialogDone;
  static int waitingTicks;
  static int introStep;
  static boolean introDone;
  static int lives;
  static int progressCount;
  static int streak;
  static int[] spawnCounts;
  static int[] dropTimes;
  static int balance;
  static int bestStreak;
  static int roundCount;
  static boolean roundActive;
  static int bonusPoints;
  static int bonusCount;
  static int subChoice;
  static int holdTicks;
  static int altHoldTicks;
  static int chainLength;
  static int bestCombo;
  static int eventCode;
  static int bonusTotal;
  static int[] dropDelays;
  static int[] hitCounts;
  static boolean boardActive;
  public static Board board;
  static boolean boardDirty;
  static int boardOffsetX;
  static int boardOffsetY;
  public static int cellSize;
  static String levelName;
  static byte[][] bitmapRows;
  static byte[] levelData;
  static int levelCount;
  static int levelIndex;
  static int[] levelScores;
  static int bonusTimer;
  static int deathStreak;
  static int retryCount;
  static int cellX;
  static int cellY;
  static int columnIndex;
  static int boxIndex;
  static int spawnX;
  static int highlightArea;
  static int endingPhase;
  /**
   * Short storage limits each saved value to -32768..32767. Larger values wrap when narrowed.
   */
  static short[] savedStates;
  static long lastTickTime;
  static long timeMirror;
  static int actionType;
  static int queuedAction;
  static boolean bossEnraged;
  static boolean bossVisible;
  static boolean bossHit;
  static boolean bossDefeated;
  static int bossSpeed;
  static int bossDamage;
  static int bossArmor;
  static int bossRegen;
  static long bestTime;
  static long roundStartTime;
  static int bossTimer;
  static int bossLayer;
  static long elapsedTime;
  static int bossFlash;
  static int bossShake;
  static boolean shakeActive;
  static int boardTop;
  static int dialogX;
  static int bestChain;
  static int hudX;
  static int clearsThisRound;
  static int bestMoves;
  static int hudAlpha;
  static boolean hudVisible;
  static int extraIndex;
  static int lastFiredIndex;
  static boolean iconVisible;
  static boolean barVisible;
  static int iconFrame;
  static boolean dragging;
  static byte[] cellLocked;
  static int iconX;
  static int iconY;
  static boolean barActive;
  static int barX;
  static int barY;
  static int dragStartX;
  static int dragStartY;
  static int bestRound;
  static int cardCount;
  static boolean crateActive;
  static int crateX;
  static int crateY;
  static boolean crateFalling;
  static int crateCount;
  static int crateSpeed;
  static int crateTimer;
  static int cratesLeft;
  static int crateScore;
  static byte[][] tileRows;
  static byte[][][] bitmapFrames;
  static int crateType;
  static int tileCount;
  static long bonusStartTime;
  static int cursorRowX;
  static final int[] stageLengths;
  static boolean cellSelected;
  static int selectedCellX;
  static int selectedCellY;
  static int selectedCellSize;
  static final int[][] cellTable;
  static int cellTableIndex;
  static int[] actionScript;
  static int[] commandsOnStart;
  static int[] commandsOnMove;
  static int[] columnHeights;
  static int[] commandsOnSelect;
  static int[] rowFill;
  static int[] columnFill;
  static int[] dropQueue;
  static boolean dropping;
  static int dropColumn;
  static int dropRow;
  static int dropTimer;
  static int dropCount;
  static int dropSpeed;
  static boolean matchFound;
  static int matchCount;
  static int matchColumn;
  static int matchRow;
  static int matchTimer;
  static int[] matchXs;
  static int[] matchYs;
  static int[] matchTypes;
  static int chainCount;
  static int chainTimer;
  static boolean chainActive;
  static int queuedBonus;
  static int bonusSlot;
  static int bonusTicks;
  static int bonusFlag;
  static int bonusStep;
  static final int[] bonusValues;
  static int bonusIndex;
  static int[] hintUsage;
  static int hintX;
  static int hintY;
  static int hintTimer;
  static int hintType;
  static int[] rankTable;
  static int[] rankScores;
  static boolean[] achievementDirty;
  static int achievementIndex;
  static Sprite achievementSprite;
  static Sprite rankSprite;
  static Animation achievementAnim;
  static Animation rankAnim;
  static Animation bonusAnim;
  static Animation comboAnim;
  static boolean achievementShown;
  static boolean rankShown;
  static int activeColumn;
  static int[][] boardCells;
  static int boardRows;
  static int boardColumns;
  static int[][] previousCells;
  static int bannerTicks;
  static int bannerY;
  static int scrollX;
  static int scrollY;
  static int scrollSpeed;
  static int targetX;
  static int targetY;
  static int moveX;
  static int moveY;
  static int moveSteps;
  static int moveTimer;
  static int moveDirection;
  static boolean moveActive;
  static boolean moveBlocked;
  static boolean moveFinished;
  static int tutorialStep;
  static int tutorialTimer;
  static int tutorialX;
  static int tutorialY;
  static int tutorialPage;
  static final int[] rowOffsets;
  static final int[] colOffsets;
  static int resultScore;
  static int resultTime;
  static int resultMoves;
  static int resultRank;
  static int resultTimer;
  static final int[][] rankLimits;
  static boolean resultShown;
  static int menuItemCount;
  static int[] menuItems;
  static boolean menuScrolling;
  static int menuTop;
  static int menuScroll;
  static boolean loading;
  static int loadStep;
  static int loadTotal;
  static int bitCount;
  static int codeLength;
  static final int[] codeDigits;
  static boolean codeValid;
  static int codeIndex;
  static int codeValue;
  static int checksum;
  static int sliderValue;
  static int sliderMin;
  static int sliderMax;
  static int sliderX;
  static int sliderY;
  static int volume;
  static int volumeStep;
  static boolean sliderActive;
  public static Sprite helpSprite;
  public static Sprite optionSprite;
  public static Sprite sliderSprite;
  public static Sprite sliderKnob;
  public static Sprite menuSprite;
  static Sprite infoSprite;
  static byte[] settings;
  static int infoX;
  static int infoY;
  static int infoPage;
  static int infoPages;
  static int infoScroll;
  static int infoTimer;
  static boolean infoVisible;
  static int listIndex;
  static String listTitle;
  static String[] listItems;
  static boolean listScrolling;
  static int listTop;
  static int cycleSpeed;
  /**
   * This is a single RMS record store shared by all save and load code. It has to be closed by
   * whoever opened it before it can be reopened cleanly.
   */
  private static RecordStore recordStore;

    static {
        String[] difficultyLabels = {"D", "C-", "C", "C+", "B-", "B", "B+", "A-", "A", "A+"};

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

        int[][] enemyTypeTable = {
                {0, 100},
                {0, 6},
                {0, 40}
        };

        int[][] enemyCountTable = {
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
        // -100 is the no-key value; keyReleased puts phase back to it.
        lastKeyCode = -100;
        heldKeyCode = -100;
        valueBytesRead = 0;
        stringCounts = new int[]{14, 208, 253};
        // One table per entry of textIds.
        labelTable = new String[stringCounts.length][];
        puzzleBankSizes = new int[]{125, 125, 125, 125, 100};
        int[] halfDefaults = {50, 50, 50};
        timedBoardCounts = new int[]{50, 50, 50};
        int[] fullDefaults = {125, 125, 125, 125};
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
        audioStarted = true;
        cursorIndex = -1;
        currentMode = -1;
        boardReady = false;
        isScrolling = false;
        stateStack = new Stack();
        timingTable = new int[][]{
                {0, 1, 2},
                {5, 10, 15, 20},
                {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                {-1, 15, 30, 45, 60}
        };
        activeButtons = new int[4];
        jumpTable = new int[15];
        animY = new int[]{524288, 2, 8, 128, 512, 524288};
        nextStateId = -1;
        menuOpen = false;
        menuLocked = false;
        // Localized loading captions.
        charGrid = new char[][]{{'L', 'O', 'A', 'D', 'I', 'N', 'G', '.', '.', '.'},
                {'C', 'H', 'A', 'R', 'G', 'E', 'M', 'E', 'N', 'T', '.', '.', '.'},
                {'L', '\u00c4', 'D', 'T', '.', '.', '.'}, {'C', 'A', 'R', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'I', 'C', 'A', 'M', 'E', 'N', 'T', 'O', '.', '.', '.'},
                {'C', 'A', 'R', 'R', 'E', 'G', 'A', 'N', 'D', 'O', '.', '.', '.'},
                {'A', ' ', 'C', 'A', 'R', 'R', 'E', 'G', 'A', 'R', '.', '.', '.'},
                {'Y', '\u00dc', 'K', 'L', '\u00dc', 'Y', 'O', 'R', '.', '.', '.'},
                {'\u0417', '\u0410', '\u0413', '\u0420', '\u0423', '\u0417', '\u041a', 'A', '.', '.', '.'},
                {'W', 'C', 'Z', 'Y', 'T', 'Y', 'W', 'A', 'N', 'I', 'E', '.', '.', '.'},
                {'N', 'A', '\u010c', '\u00cd', 'T', '\u00c1', 'M', '.', '.', '.'}};
        spriteBank = new Sprite[2];
        animationBank = new Animation[2];
        cursorX = 0;
        optionIndex = 0;
        waitTicks = 0;
        statusText = "";
        scoreDirty = true;
        lastAction = 1;
        bannerVisible = true;
        dialogLine = -1;
        dialogScroll = -1;
        lives = -1;
        progressCount = -1;
        spawnCounts = new int[3];
        dropTimes = new int[3];
        bonusPoints = -1;
        bonusCount = -1;
        subChoice = -1;
        altHoldTicks = 0;
        chainLength = 1;
        bestCombo = 2;
        dropDelays = new int[21];
        hitCounts = new int[21];
        board = new Board();
        bitmapRows = new byte[5][162];
        levelData = new byte[5];
        levelScores = new int[3];
        bonusTimer = 0;
        savedStates = new short[4];
        actionType = 0;
        queuedAction = 0;
        hudAlpha = 1296;
        hudVisible = false;
        crateActive = true;
        crateFalling = false;
        crateCount = -1;
        crateSpeed = 0;
        crateScore = 243;
        stageLengths = new int[]{350, 340, 330, 320, 310, 300, 290, 275, 250, 235, 220};
        cellTable = new int[][]{{1, 2, 3, 6, 6, 6}, {1, 2, 3, 6, 6, 6}, {1, 1, 2, 3, 4, 6, 6}, {1, 1, 2, 3, 4, 6},
                {1, 2, 1, 2, 3, 4, 5, 6, 6}, {1, 2, 1, 2, 3, 4, 5, 6}};
        actionScript = new int[]{1, 87, 2, 0, -1, 1, 88, 2, 0, -1, 1, 89, 2, 0, -1, 23, 70, 2, 5, -1, 1, 90, 2, 0, -1, 1, 91, 2,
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
        commandsOnStart = new int[]{22, 1};
        commandsOnMove = new int[]{20, 1, 16, 0, 1, 117, 2, 0};
        columnHeights = new int[]{20, 1, 1, 120, 2, 0};
        commandsOnSelect = new int[]{20, 1, 1, 127, 2, 0};
        rowFill = new int[]{1, 128, 2, 0, -1, 1, 129, 2, 0, -1, 1, 130, 2, 0, -1, 1, 131, 2, 0, -1, 25, 131, 23, 30, 15, 1,
                2, 5, -1, 25, 131, 23, 30, 15, 2, 2, 5, -1, 1, 132, 2, 0, -1, 25, 132, 23, 30, 15, 3, 2, 5, -1, 25, 132,
                23, 30, 15, 4, 2, 5, -1, 1, 133, 2, 0, -1, 25, 133, 23, 30, 15, 5, 2, 5, -1, 1, 134, 15, 6, 2, 0, -1, 6,
                7, 2, 5, -1, 20, 1, 1, 135, 15, 7, 2, 0, -1, 25, 135, 15, 8, 2, 0, -1, 1, 136, 15, 6, 26, 2, 2, 0, -1,
                1, 137, 15, 6, 2, 0, -1, 22, 1, -1};
        columnFill = new int[]{1, 138, 15, 1, 2, 0, -1, 1, 139, 15, 2, 2, 0, -1, 1, 140, 15, 3, 2, 0, -1, 1, 141, 2, 0, -1, 1,
                142, 8, 28, 2, 0, -1, 1, 143, 9, 28, 10, 5, 6, 28, 6, 30, 2, 0, -1, 22, 1, -1};
        dropQueue = new int[]{1, 144, 15, 1, 2, 0, -1, 1, 145, 15, 1, 2, 0, -1, 1, 146, 15, 2, 2, 0, -1, 1, 147, 15, 3, 2, 0,
                -1, 1, 148, 15, 3, 2, 0, -1, 1, 149, 15, 4, 2, 0, -1, 1, 150, 26, 2, 2, 0, -1, 22, 1, -1};
        dropSpeed = -1;
        matchXs = new int[9];
        matchYs = new int[9];
        matchTypes = new int[9];
        chainCount = -1;
        bonusValues = new int[]{7000, 9000, 12000};
        hintUsage = new int[5];
        hintX = 0;
        hintY = 0;
        hintTimer = 0;
        hintType = 0;
        rankTable = new int[3];
        rankScores = new int[15];
        achievementDirty = new boolean[15];
        moveSteps = 12;
        moveTimer = 10;
        moveDirection = 0;
        tutorialStep = 33;
        tutorialTimer = 195;
        tutorialX = 0;
        rowOffsets = new int[]{50, 100, 150, 200, 250, 300, 300, 300, 300};
        colOffsets = new int[]{0, 100, 200};
        resultScore = 0;
        rankLimits = new int[][]{{180, 6000, 30}, {240, 8000, 60}, {300, 12000, 90}};
        resultShown = false;
        menuItemCount = 0;
        menuItems = new int[]{0, 0};
        menuScrolling = false;
        loading = false;
        loadStep = 5;
        loadTotal = 0;
        bitCount = 0;
        codeLength = 0;
        codeDigits = new int[]{30, 60, 90};
        infoX = 0;
        infoY = 0;
        listTitle = null;
        listItems = new String[]{"/18"};
        cycleSpeed = -1;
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

    protected final void handleShopInput() {
        // Setup runs only while screenId is negative.
        if (screenId >= 0) {
            return;
        } else {
            onlineService = new AppConfig(GloftPLS2.instance);
            random = new Random();
            switchScreen(0);
            bossEnraged = false;

            try {
                // getAppProperty returns null when the attribute is absent, which makes trim throw
                // and the catch sets onlineNoticeSeen to true. Only a present value other than "1" leaves
                // it false.
                onlineEnabled = ((MIDlet) GloftPLS2.instance).getAppProperty("HAS-ONLINE").trim().equals("1");
            } catch (Exception exception) {
                onlineEnabled = true;
            }

            bossHit = false;
            bossVisible = true;
            spawnCounts[1] = -1;
            spawnCounts[2] = -1;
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
                byte[] timerBytes;
                // A new record is a fixed 1740-byte buffer, written back under the same record
                // name it was read from.
                saveState(timerBytes = new byte[1740], 5);
                clearRankings();
                initButtons();
                saveState(timerBytes, 1);
                writeRecord("PlatinumSudoku2", timerBytes);
            }

            // The first run call happens on this new thread; later frames run through
            // display.callSerially.
            new Thread(this).start();
        }
    }

    private static void releaseBoards() {
        loadedChunks = (byte[][]) null;
        // Dropping the boards before the collector runs lets their memory be reclaimed before the
        // MIDlet is destroyed.
        System.gc();
    }

    protected static void pauseGame() {
        // Skipped when already paused, and when a resume has not yet been followed by a rendered
        // frame (paused3 still set).
        if (!appPaused && !resumeHandled) {
            try {
                saveProgress();
                if (screenId == 8 && boardOffsetX == 0 && !boardDirty) {
                    persistState(2);
                }

                if (screenId == 15) {
                    persistState(4);
                }

                if (screenId == 8 && isActiveState()) {
                    menuIndex = screenId;
                    dialogPanelAnim.setAnimation(0, false);
                    resumeTrack = -1;
                    enterPauseMenu();
                }

                if (screenId == 23 && boardOffsetX == 7 && !moveFinished) {
                    menuIndex = screenId;
                    dialogPanelAnim.setAnimation(0, false);
                    enterPauseMenu();
                }

                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

            // paused is set even if saving failed, since exceptions above are swallowed.
            appPaused = true;
        }
    }

    protected static void resumeGame() {
        if (!resumeHandled) {
            resumeHandled = true;
            crateFalling = true;
            if (appPaused) {
                appPaused = false;
                if (cursorIndex != -1) {
                    // A resumeMode of -1 is left alone; any other value becomes 1.
                    cursorIndex = 1;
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
        crateFalling = true;
        nextStateId = -1;
        resumeGame();
    }

    private void enterFullScreen() {
        // soundEnabled starts true and is cleared here, so the switch to full screen happens only
        // once.
        if (needFullScreen) {
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }

            setFullScreenMode(true);
            needFullScreen = false;
        }
    }

    protected static void resetState() {
        screenId = -1;
    }

    public final void run() {
        try {
            if (screenId >= 0) {
                if (!appPaused) {
                    // Play time advances only on the running game screens.
                    if (screenId == 8 && boardOffsetY != 8 && boardOffsetY != 9 && boardOffsetY != 13 && boardOffsetY != 11
                            && boardOffsetY != 16 && boardOffsetY != 17 && boardOffsetY != 34
                            || screenId == 23 && boardOffsetX == 7 && bannerTicks != 5 && bannerTicks != 7
                            && bannerTicks != 9) {
                        long var1 = 0L;
                        // With actionCode 12 the delta stays 0, so play time is frozen while
                        // lastTickTime keeps moving.
                        if (boardOffsetY != 12) {
                            var1 = System.currentTimeMillis() - lastTickTime;
                        }

                        // A gap of two seconds or more, such as one spanning a pause, adds nothing
                        // to the play time.
                        if (var1 < 2000L) {
                            // On screenState 3 and 5 the clock counts down instead of up.
                            if (boardOffsetX == 3 || boardOffsetX == 5) {
                                timeMirror -= var1;
                            } else {
                                timeMirror += var1;
                            }
                        }
                    }

                    // Refreshed on every unpaused frame, including screens that count no time, so
                    // time spent elsewhere is not added once play resumes.
                    lastTickTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                }

                // Waits in 10 ms steps until frameDelayMs has passed since the previous frame;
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
                // A negative screenId, as set by resetState, ends the loop and shuts the MIDlet
                // down.
                releaseBoards();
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
            crateFalling = true;
        }

        updateInput();

        try {
            processKeys();
        } catch (Exception e) {
        }

        frameStartTime = System.currentTimeMillis();
        frameDelta = (int) (frameStartTime - lastPaintTime);

        // Caps the step at one second, so a stall such as a pause or a long garbage collection
        // advances elapsedTotal by at most 1000 ms in one frame.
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

        listScrolling = false;

        try {
            graphics = g;

            // A DirectGraphics is bound to one Graphics object, so it is fetched again whenever
            // paint receives a different one.
            if (directGraphics == null || boundGraphics != graphics) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                boundGraphics = graphics;
            }

            updateScreen();

            // A track requested by resumeGame starts only after counter2 has counted down its 25
            // frames, and only for level 0 or 3 to 5. level is then reset to -1 so the track
            // starts once.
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

        // Clearing paused3 lets the next resumeGame act again and lets pauseGame run. Both stay
        // blocked between a resume and the end of the next rendered frame.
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
        // -100 is the value phase starts with, marking that no key is down.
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

        // On screenState 7 only the release bits of keys pressed again in this frame are kept, so
        // such a tap is released on the next frame. All other release bits are dropped here.
        if (boardOffsetX == 7) {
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

    private static boolean isKeyHeld(int keyCode) {
        return (heldKeys & keyCode) != 0;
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
      // seekTo clears resourcePath to get round this.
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
      InputStream output;
      return output = getResource(name);
   }

   private static InputStream getResource(String name) {
      // A name without a leading "/" is resolved against String's package, java.lang.
      return name.getClass().getResourceAsStream(name);
   }

   private static void loadBlockOffsets() throws Exception {
      int length;
      // The last block has no following start index, so its entry count comes from the header
      // total in dataEnd.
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
   private static int seekTo(int position) throws Exception {
      int index;
      // Walks back from the last block to the highest one whose first entry index is not above
      // position. shortBuffer must be ascending for this to pick the right file.
      for(index = blockCount - 1; index >= 0 && blockStarts[index] > position; --index) {
         ;
      }

      if (currentBlock != index) {
         currentBlock = index;
         closeStream();
         String path;
         if (currentBlock == 0) {
            path = resourceName;
            // resourcePath is cleared so that loadResource does not return early on the same name.
            // This forces the base file to be reopened and its header reread, which resets
            // blockIndex to 0 and reloads block 0's offsets.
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
            // reopened. closeStream has reset cursorX2, so skipTo counts from the file start.
            resourceStream = openStream(resourceName + "." + currentBlock);
         }
      }

      // Entry index within the current block. cellCounts holds byte offsets from the start of the
      // block file, so entry i spans cellCounts[i] up to cellCounts[i + 1]. With {0, 10, 25},
      // entry 1 starts at byte 10 and is 15 bytes long.
      index = position - blockStarts[currentBlock];
      int rel = packOffsets[index];
      int remaining = packOffsets[index + 1] - packOffsets[index];
      skipTo(rel);
      // The first byte of a non-empty entry is consumed into lastByte and is not part of the
      // returned length, so the entry of 15 bytes returns 14.
      if (remaining > 0) {
         entryLeadByte = readUnsignedByte();
         --remaining;
      }

      return remaining;
   }

   static byte[] readBytes(int count) throws Exception {
      int length = seekTo(count);
      byte[] bytes = new byte[length];
      readFully(bytes, 0, bytes.length);
      return bytes;
   }

   private static void skipTo(int target) throws Exception {
      if (resourceOffset == target) {
         ;
      } else {
         // A stream cannot rewind, so a backward seek reopens the file. closeStream has zeroed
         // cursorX2, so the full target is skipped from the start.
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

      // cursorX2 tracks the absolute position in the open file and advances even when the read
      // failed or hit end of stream.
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

   private static Object readObject(int position) throws Exception {
      seekTo(position);
      valueBytesRead = 0;
      Object data = readValue(resourceStream);
      // readValue reads the stream directly, so the bytes it consumed, counted in bufferOffset,
      // are added to keep cursorX2 in step.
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
               shorts[i] = (short)(byte)readByte(in);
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
   private static void loadStrings(String name, int index) throws Exception {
      loadResource(name);
      // seekTo consumes the entry's first byte into lastByte, so the strings start at the second
      // byte.
      seekTo(index);
      // Masked to an unsigned 16-bit count. The loop stops only after this many zero terminators.
      int count = stringCounts[index] & 0xffff;
      int pos = 0;
      int ch = index;
      StringBuffer buffer = new StringBuffer();
      Vector vector = new Vector();
      int n = 0;

      while(n < count) {
         pos = readUnsignedByte() & 255;
         if (pos == 0) {
            vector.addElement(buffer.toString());
            buffer.setLength(0);
            ++n;
         } else {
            // Each byte becomes one char, so only single-byte characters survive.
            buffer.append((char)pos);
         }
      }

      labelTable[ch] = new String[vector.size()];
      vector.copyInto(labelTable[ch]);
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
    * A new screen always resets actionCode2. Screen 103 also drops pendingCode.
    */
   private static void setKeyState(int key) {
      if (key == 103) {
         onlineMenuRow = 0;
      }

      screenId = key;
      requestPhase = 0;
   }

   private static void setActionCode(int code) {
      requestPhase = code;
   }

   // Multi-tap text entry screen; returns the entered text once confirmed, "" on cancel, otherwise null.
   private static String handleTextEntry(String title, String hint, boolean multiTap, int keyOnCancel, int actionOnCancel, int maxLength, Graphics graphics) {
      drawBackground2();
      drawHeader();
      drawButtons();
      String submitted = null;
      short[] widths = sliderSprite.wrapText(title, 198);
      sliderSprite.setPalette(0);
      sliderSprite.drawWrappedText(graphics, title, widths, 104, 8, 0, -1, 3);
      drawMenuText(sliderSprite, 1, hint, 111, 128, 3);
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
         sliderSprite.measureText(inputText + inputChar);
         int glyphWidth = Sprite.textWidth;
         drawMenuText(sliderSprite, 1, inputText, 104 - glyphWidth / 2, 101, 20);
         if (cursorBlink) {
            sliderSprite.measureText("" + inputChar);
            drawMenuText(sliderSprite, 1, "" + inputChar, 104 + glyphWidth / 2 - Sprite.textWidth + 1, 101, 20);
         }
      } else {
         sliderSprite.measureText(inputText);
         drawMenuText(sliderSprite, 1, inputText, 104 - Sprite.textWidth / 2, 101, 20);
      }

      boolean accepted;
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
         accepted = true;
      } else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
         accepted = true;
      } else {
         accepted = false;
      }

      inputSettled = accepted;
      if (typedKey == 0) {
         ;
      } else {
         if (typedKey >= 48 && typedKey <= 57) {
            // With multiTap set, keys 1 to 9 enter the last character of their table at once
            // without cycling. Key 0 falls through to the cycling branches.
            if (multiTap && typedKey != 48) {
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
               if (0 != keyOnCancel) {
                  setKeyState(keyOnCancel);
               }

               if (0 != actionOnCancel) {
                  setActionCode(actionOnCancel);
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

   private static void drawBackground2() {
      // Without a background layer, the board is redrawn only while brightness is set. An
      // exception leaves the flag set, so the redraw is tried again next frame.
      if (backgroundLayer == null) {
         try {
            if (crateFalling) {
               if (boardOffsetX != 7) {
                  drawBoard();
                  renderBoard(board);
               } else if (boardOffsetX == 7) {
                  paintFrame();
               }

               crateFalling = false;
            }
         } catch (Exception ex) {
            ;
         }
      } else {
         backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
      }

   }

   private static void drawHeader() {
      pageSprite.drawFrame(graphics, 27, 104, 104, 0);
   }

   private static void drawFooter() {
      pageSprite.drawFrame(graphics, 23, 104, 104, 0);
   }

   private static void drawButtons() {
      pageSprite.drawFrame(graphics, 28, 104, 104, 0);
      backSprites.drawFrame(graphics, 1, 104, 104, 0);
   }

    /**
     * Runs once per tick for the current screen. The request screens share one pattern keyed on
     * requestStep. Step 0 sends the request. Step 1 polls until getResult() stops returning -1,
     * then calls finishRequest. Step 2 branches on the result. Step 3 waits for a key.
     */
    private static void processKeys() throws Exception {
        switch (screenId) {
            // The 65536 key leaves this menu and cancels any pending request first.
            case 103:
                if (wasJustPressed(65536)) {
                    onlineService.cancel();
                    onlineMenuRow = 0;
                    goBack();
                }
                // menuIndex wraps inside 0..levelCount-1 in both directions.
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
                // On the first entry, hasSaveData decides between screen 121, which submits
                // bestTimes[bonus], and screen 142.
                if (wasJustPressed(49184)) {
                    switch (onlineMenuRow) {
                        case 0:
                            if (hasTimeToSend) {
                                setKeyState(121);
                            } else {
                                setKeyState(142);
                            }
                            break;

                        case 1:
                            setKeyState(125);
                            break;

                        case 2:
                            setKeyState(126);
                            break;

                        default:
                            break;
                    }
                }
                // This check runs every tick, not only on confirm, so landing on index 12 switches
                // to screen 127 at once.
                switch (onlineMenuRow) {
                    case 12:
                        setKeyState(127);
                        break;

                    default:
                        break;
                }
                break;

            case 104:
                if (wasJustPressed(16416)) {
                    onlineMenuRow = 0;
                    clearInput();
                    setKeyState(105);
                }
                break;

            case 120:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestAccount(null);
                        setActionCode(1);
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
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            // Results 2, 3 and 25 share one path. It clears the message and
                            // restarts the text cursor before screen 130.
                            case 2:
                            case 3:
                            case 25:
                                onlineService.setMessage("");
                                setKeyState(130);
                                typedKey = 0;
                                break;

                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            case 5:
                                // The message is copied into infoText before setMessage("") clears
                                // it. Reversing these two lines would lose the text shown on
                                // screen 131.
                                inputText = onlineService.message;
                                onlineService.setMessage("");
                                setKeyState(131);
                                typedKey = 0;
                                break;

                            default:
                                setKeyState(141);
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
                        // bonus indexes bestTimes. The score sent is the stored best for that
                        // slot.
                        onlineService.submitScore(timesToSend[rankingLevel], rankingLevel);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            resetToMain();
                        }
                        onlineService.pollSubmit();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            resetToMain();
                        }
                        break;
                }
                break;

            case 140:
            case 141:
                if (wasJustPressed(65536)) {
                    // In standalone mode the error screen leaves the same way as goBack. Otherwise
                    // it pops the page pushed before the request.
                    if (onlineService.standalone) {
                        goBack();
                    } else {
                        returnFromStack();
                    }
                }
                break;

            case 142:
                if (wasJustPressed(65536)) {
                    resetToMain();
                }
                break;

            case 134:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestRegistration();
                        setActionCode(1);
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
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 2:
                            case 3:
                            case 25:
                                onlineService.setMessage("");
                                setKeyState(135);
                                typedKey = 0;
                                break;

                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            case 5:
                                inputText = onlineService.message;
                                onlineService.setMessage("");
                                setKeyState(131);
                                typedKey = 0;
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        // This is set on every tick while waiting on step 3, not just once.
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
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            resetToMain();
                        }
                        onlineService.pollRanking();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            resetToMain();
                        }
                        break;
                }
                break;

            case 126:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestRank(rankingLevel, 0);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            resetToMain();
                        }
                        onlineService.pollRank();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            // Result 22 is accepted the same way as 0 and moves on to the display
                            // step.
                            case 22:
                                setActionCode(3);
                                break;

                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(65536)) {
                            resetToMain();
                        }
                        break;
                }
                break;
        }
        // This is a second dispatch on the same screenId. Screens 127 and 128 return here
        // directly. Their cancel goes to 103 without resetToMain, so hasSaveData is not refreshed
        // on that path.
        switch (screenId) {
            case 127:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestNews(15, "");
                        setActionCode(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            setKeyState(103);
                        }
                        onlineService.pollNews();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setActionCode(2);
                        }
                        return;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        return;

                    case 3:
                        if (wasJustPressed(16416)) {
                            setKeyState(103);
                        }
                        if (wasJustPressed(2)) {
                            setKeyState(128);
                        }
                        return;
                }
                return;

            case 128:
                switch (requestPhase) {
                    case 0:
                        onlineService.requestEntry(onlineService.getEntry(0));
                        setActionCode(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            onlineService.cancel();
                            setKeyState(103);
                        }
                        onlineService.pollEntry();
                        requestResult = onlineService.getResult();
                        if (requestResult != -1) {
                            onlineService.finishRequest();
                            setActionCode(2);
                        }
                        return;

                    case 2:
                        switch (requestResult) {
                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        return;

                    case 3:
                        if (wasJustPressed(16416)) {
                            setKeyState(103);
                        }
                        return;
                }
                return;
        }
    }

    /**
     * hasSaveData is refreshed before returning to screen 103, so the confirm on entry 0 picks the
     * right screen.
     */
    private static void resetToMain() {
        refreshSaveFlag();
        setKeyState(103);
    }

    /**
     * A zero best time for the current bonus slot counts as nothing to submit.
     */
    private static void refreshSaveFlag() {
        if (timesToSend[rankingLevel] == 0) {
            hasTimeToSend = false;
            return;
        } else {
            hasTimeToSend = true;
            return;
        }
    }

    /**
     * The return target depends on fromTitle: 103 via resetToMain, otherwise screen 26. Input is
     * cleared after either one.
     */
    private static void goBack() {
        if (rankedGame) {
            resetToMain();
        } else {
            switchScreen(26);
        }
        clearInput();
    }

    /**
     * popPage gives 0 when the history is empty, so this never fails on an empty stack.
     */
    private static void returnFromStack() {
        changeScene(6, 0, popPage());
    }

    /**
     * Both sprites come from entries of the same resource "/5", read before closeStream. elapsedMs
     * is reset here so the intro timer starts from zero.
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
     * Only the boss animation and its sprite are dropped. backgroundLayer is kept for the title
     * screen.
     */
    private static void releaseTitleLayers() {
        splashAnim = null;
        splashSprite = null;
    }

    /**
     * cycleSpeed is used here as the intro phase: 0 loads, 1 waits, 2 releases and moves on.
     * frameDelta is added each tick, and the phase ends once the sum passes 3500.
     */
    private static void runIntro() throws Exception {
        if (listTop == 0) {
            loadTitleLayers();
            listTop = 1;
        } else if (listTop == 1) {
            introElapsed += frameDelta;
            if (introElapsed > 3500L) {
                listTop = 2;
            }
        } else if (listTop == 2) {
            // The title layers are released before the string resources load, so both are not held
            // at once.
            releaseTitleLayers();
            listTitle = "/18";
            loadResources();
            loadStrings(listTitle, 0);
            switchScreen(12);
        }
    }

    private static void drawTitleImage() throws Exception {
        setDrawColor(0xffffff);
        // The screen is 208x208, and 104,104 is its centre.
        fillRectangle(0, 0, 208, 208);
        splashAnim.draw(104, 104, 0, true);
    }

    private static void startSongList() throws Exception {
        loadResources();
        listTitle = "/18";
        listIndex = 0;
        // listItems must hold at least one entry. This overwrites the "/18" set two lines above.
        listTitle = listItems[listIndex];
        loadStrings(listTitle, 0);
        switchScreen(2);
    }

    private static void handleListInput() throws Exception {
        // Either confirm mask opens the selected entry on screen 12.
        if (wasJustPressed(32768) || wasJustPressed(16416)) {
            listTitle = listItems[listIndex];
            loadStrings(listTitle, 0);
            switchScreen(12);
        } else if (wasJustPressed(2304)) {
            // Up and down wrap itemIndex inside listItems. decodeDone asks drawList to repaint on
            // the next frame.
            clearInput();
            listIndex++;
            if (listIndex >= listItems.length) {
                listIndex = 0;
            }
            listTitle = listItems[listIndex];
            loadStrings(listTitle, 0);
            infoVisible = true;
        } else if (wasJustPressed(1028)) {
            clearInput();
            listIndex--;
            if (listIndex < 0) {
                listIndex = listItems.length - 1;
            }
            listTitle = listItems[listIndex];
            loadStrings(listTitle, 0);
            infoVisible = true;
        }
    }

    /**
     * Repaints only when decodeDone or dirty is set, and clears decodeDone afterwards. Rows are 20
     * pixels apart from y=69, so index 2 is at y=109.
     */
    private static void drawList() throws Exception {
        if (infoVisible || justResumed) {
            if (justResumed) {
                listTitle = listItems[listIndex];
                loadStrings(listTitle, 0);
            }
            setDrawColor(0);
            fillRectangle(0, 0, 208, 208);
            setDrawColor(0xff0000);
            drawSoftKeyLabels(1, -1);
            for (int index = 0; index < listItems.length; index++) {
                if (index == listIndex) {
                    drawListCursor(69 + index * 20);
                }
                listTitle = listItems[index];
                loadStrings(listTitle, 0);
            }
            infoVisible = false;
        }
    }

    private static void drawListCursor(int rowY) {
        setDrawColor(0xff0000);
        // The bar starts 3 pixels above rowY and is 11 high. For rowY 109 it covers y=106..116.
        fillRectangle(0, rowY - 3, 208, 11);
    }

    private static void startGameplay() throws Exception {
        SoundPlayer.play(24);
    }

    /**
     * loadStep advances one stage per call. Stage 6 returns 6, so this branch repeats on every
     * later tick. The first pass shows screen 10 and sets hintPending, and later passes call
     * changeScene(6, 0, 0). A loadStep of -1 stops the loader.
     */
    private static void runLoader() throws Exception {
        if (infoX == 6) {
            if (!loaderShown) {
                switchScreen(10);
                loaderShown = true;
            } else {
                changeScene(6, 0, 0);
            }
            playTrack(0, 1);
            infoY = 100;
        } else if (infoX == -1) {
            return;
        }
        infoX = loadStage(infoX);
    }

    /**
     * Stages 3 and 4 have no case, so they only increment. fadeTimer rises through 25, 75 and 100
     * as the stages complete.
     */
    private static int loadStage(int stage) throws Exception {
        switch (stage) {
            case 0:
                saveProgress();
                releaseBoardSprites();
                break;

            case 1:
                loadStrings(listTitle, 1);
                loadStrings(listTitle, 2);
                infoY = 25;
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
                rightArrowSprite = new Sprite();
                arrowSprite = new Sprite();
                // The nine sprites read consecutive entries 1..9 of "/5" while one stream is open.
                // bgSprite reads entry 2 of "/15".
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
                rightArrowSprite.load(readBytes(2), 0);
                closeStream();
                pageSprite.buildPalette(0, 0, -1, -1);
                pageSprite.finishLoading();
                menuCardSprite.buildPalette(0, 0, -1, -1);
                menuCardSprite.finishLoading();
                arrowSprite.buildPalette(0, 0, -1, -1);
                arrowSprite.finishLoading();
                // The badge and board animations are created after build() on their sprites.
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
                infoY = 75;
                break;

            case 5:
                startGameplay();
                infoY = 100;
                break;

            case 6:
                infoY = 100;
                return 6;
        }
        stage++;
        return stage;
    }

    /**
     * A negative titleTimer is reset to 0 before the increment, so the blink test in
     * drawTitleScreen never sees a negative remainder after the counter wraps.
     */
    private static void advanceTimer() throws Exception {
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
            // titleTimer % 14 > 5 holds for 8 of every 14 ticks, from remainder 6 through 13.
            drawMenuText(helpSprite, 1, getString(1, 59), 104, 181, 3);
        }
    }

    /**
     * activeButtons has 15 slots, and -1 marks a free one. All slots are cleared before the
     * defaults are added.
     */
    private static void initButtons() {
        for (int index = 0; index < 15; index++) {
            jumpTable[index] = -1;
        }
        addButton(34);
        addButton(35);
        addButton(44);
        addButton(38);
        addButton(41);
    }

    /**
     * A button already present is not added twice. When all 15 slots are taken, the button is
     * dropped without notice.
     */
    private static void addButton(int button) {
        if (hasButton(button)) {
            return;
        }
        for (int slot = 0; slot < 15; slot++) {
            if (jumpTable[slot] == -1) {
                jumpTable[slot] = button;
                return;
            }
        }
    }

    /**
     * Every slot holding the button is cleared, not just the first.
     */
    private static void removeButton(int button) {
        for (int slot = 0; slot < 15; slot++) {
            if (jumpTable[slot] != button) {
                continue;
            }
            jumpTable[slot] = -1;
        }
    }

    private static boolean hasButton(int button) {
        for (int slot = 0; slot < 15; slot++) {
            if (button == jumpTable[slot]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 0 resets the cheat countdown and the changed and fromTitle flags. Music restarts unless
     * the current screen is one of the listed ones or mode is 5. A failure there is ignored.
     */
    private static void changeScene(int scene, int mode, int value) {
        if (mode == 0) {
            stateId = 0;
            boardDirty = false;
            rankedGame = false;
        }
        if (screenId != 6 && mode != 5 && screenId != 10 && screenId != 16
                && screenId != 17 && screenId != 18 && screenId != 105
                && screenId != 30) {
            try {
                saveProgress();
                playTrack(0, 1);
            } catch (Exception exception) {
            }
        }
        // Leaving screen 6 starts a fresh history, so pages from the previous session are not
        // popped later.
        if (screenId == 6) {
            stateStack = null;
            stateStack = new Stack();
        }
        changeSceneWithTransition(scene, mode, value, 89, 193);
        // Scene sprites are dropped after the switch for scene 6 in mode 0. Mode 15 drops them
        // before the switch instead and also clears the game state.
        if (scene == 6 && mode == 0) {
            releaseAllSprites();
            downArrowSprite = null;
            scrollAnim = null;
        }
        crateFalling = true;
    }

    private static void changeSceneWithTransition(int scene, int mode,
                                                  int value, int posX, int posY) {
        if (scene == 6 && mode == 15) {
            releaseAllSprites();
            downArrowSprite = null;
            scrollAnim = null;
            releaseLoadingData();
        }
        // remember the requested scene and show screen 27 in between
        if (screenId == 6 && mode != 16 && mode != 22 && animStep != 16
                && animStep != 22) {
            codeIndex = animStep;
            codeValue = mode;
            checksum = turnCounter;
            sliderValue = countdown;
            sliderMin = posX;
            sliderMax = posY;
            sliderX = actionState;
            sliderY = value;
            switchScreen(27);
        } else {
            switchScreen(scene);
            setSceneState(mode, value, posX, posY);
            return;
        }
    }

    /**
     * The value pushed is comboCount, not page. page is returned unchanged.
     */
    private static int pushPage(int page) {
        stateStack.push(new Integer(actionState));
        return page;
    }

    private static int popPage() {
        if (stateStack.empty()) {
            return 0;
        } else {
            return ((Integer) stateStack.pop()).intValue();
        }
    }

    /**
     * activeKeys is chosen by mode, then overridden. For mode 21 the isEightSelected check comes
     * last and wins over the screenState choice. Mode 22 keeps the previous keys.
     */
    private static void setSceneState(int mode, int value, int posX, int posY) {
        animStep = mode;
        if (animStep != 22) {
            timingIndex = levelScripts[mode];
        }
        if (animStep == 5 && !isPlayScreen()) {
            timingIndex = helpTokens;
        }
        if (animStep == 21 && (boardOffsetX == 4 || boardOffsetX == 5
                || boardOffsetX == 6 || boardOffsetX == 3)) {
            if (boardOffsetX == 5) {
                timingIndex = keyMapB;
            } else {
                timingIndex = introTokens;
            }
        }
        if (animStep == 21 && !isPlayScreen()) {
            timingIndex = keyMapB;
        }
        // DeviceInfo mode 2 selects text bank 16, mode 1 bank 17, and any other bank 15.
        if (DeviceInfo.getMode() == 2) {
            volume = 16;
        } else if (DeviceInfo.getMode() == 1) {
            volume = 17;
        } else {
            volume = 15;
        }
        // In mode 0 with no saved game, a value of 0 becomes 1.
        actionState = animStep == 0 && !bossEnraged && value == 0 ? value + 1
                : value;
        kills = 0;
        turnCounter = posX;
        countdown = posY;
    }

    // steps through the key sequence in bitMasks; a full match toggles the cheat flag
    private static void advanceScript() {
        // The toggle fires on the tick after the last key of the sequence matches. A wrong key
        // does not reset progress; only changeScene with mode 0 sets countdown back to 0.
        if (stateId >= animY.length) {
            allowInput = !allowInput;
            stateId = 0;
            return;
        }
        if (wasJustPressed(animY[stateId])) {
            stateId++;
        }
    }

    private static void updateScene() throws Exception {
        switch (animStep) {
            // There is no break here, so in mode 0 handleKeyPress also runs in the same tick.
            case 0:
                advanceScript();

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

    private static void updateTransition() throws Exception {
        switch (animStep) {
            // Board input is ignored in mode 5 until the HUD panel animation has finished.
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
        int zero = 0;
        int modeChanged;
        if (nextStateId != animStep) {
            nextStateId = animStep;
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
            if (animStep != 16 || modeChanged != 0) {
                backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
            }
        }
        if (optionSprite == null) {
            loadIntro();
        }
        switch (animStep) {
            case 0:
                menuCardSprite.drawFrame(graphics, 1, 104, 104, 0);
                break;

            case 16:
                pageSprite.drawFrame(graphics, 18, 104, 104, 0);
                frameSprites.drawFrame(graphics, 10, 104, 104, 0);
                downArrowAnim.draw(104, 152, 0, true);
                upArrowAnim.draw(104, 66, 0, true);
                drawMenuText(sliderSprite, 0, getString(1, 106), 24, 39, 20);
                drawMenuText(sliderSprite, 0, new StringBuffer().append(achievementPercent()).append("%").toString(), 184, 39, 24);
                break;

            case 22:
                pageSprite.drawFrame(graphics, 18, 104, 104, 0);
                drawMenuText(helpSprite, 0, getString(1, 138), 104, 18, 17);
                pageSprite.drawFrame(graphics, 41, 104, 104, 0);
                barImage.drawFrame(graphics, 0, 104, 104, 0);
                drawMenuText(sliderSprite, 0, getString(1, 136), 10, 44, 20);
                drawMenuText(sliderSprite, 0, getString(1, 137), 158, 135, 24);
                drawMenuText(sliderSprite, 0, getString(1, 133), 81, 147, 20);
                drawMenuText(sliderSprite, 0, getString(1, 134), 81, 158, 20);
                drawMenuText(sliderSprite, 0, getString(1, 135), 81, 169, 20);
                drawGraph();
                drawSoftKeyLabels(-1, 2);
                break;

            default:
                menuCardSprite.drawFrame(graphics, 0, 104, 104, 0);
                break;
        }
        if (animStep != 22) {
            drawMenuPage(turnCounter, countdown, 1);
        }
        if (allowInput) {
            setDrawColor(0xff0000);
            fillRectangle(0, 0, 60, 30);
            drawMenuText(helpSprite, 0, "CHEAT", 3, 3, 20);
        }
    }

    /**
     * labelWidth is fontLarge.getWidth(0) plus 8. The key row is centred by its gaps: with 4
     * groups there are 3 gaps, so a width of 20 gives (208-60)/2+13 = 87.
     */
    private static void drawHud() throws Exception {
        int labelWidth = helpSprite.getHeight(0) + 8;
        if (crateFalling) {
            if (menuIndex != 23) {
                updateFrame(false);
            } else if (boardOffsetX == 7) {
                paintFrame();
            }
        }
        dialogPanelAnim.draw(104, 104, 0, true);
        // The key row appears only once the panel animation has finished.
        if (dialogPanelAnim.finished) {
            drawMenuPage(
                    (208 - labelWidth * (timingIndex.length / 3 - 1)) / 2 + 13,
                    208, 2);
        }
    }

    /**
     * Draws a page's rows between top y n and bottom y n2, shifted n4 pixels horizontally, using
     * strings from table n3. The parameters currentMode and currentLevel shadow the fields of the
     * same names, so inside this method they are the passed values. scrollTop is still the shared
     * field and is changed here. Unlike drawMenuPage, this draws no highlight, arrows, dialog or
     * soft keys.
     */
    private static void drawOptionRows(final int n, final int n2, final int n3, final int currentMode, final int currentLevel, final int n4) throws Exception {
        switch (currentMode) {
            case 0: {
                // The main menu (mode 0) uses card frame 1, and every other page uses frame 0.
                GameCanvas.menuCardSprite.drawFrame(GameCanvas.graphics, 1, 104 + n4, 104, 0);
                break;
            }
            default: {
                GameCanvas.menuCardSprite.drawFrame(GameCanvas.graphics, 0, 104 + n4, 104, 0);
                break;
            }
        }
        final int n5 = GameCanvas.helpSprite.getHeight(0) + 8;
        // This is the number of rows that fit in the span; with a font height of 12 each row takes
        // 20 pixels, so 100 pixels hold 5. In mode 0 one row is added for each option that can be
        // hidden, since hidden rows take no space.
        int n6 = (n2 - n) / n5;
        if (currentMode == 0 && !GameCanvas.onlineEnabled) {
            ++n6;
        }
        if (currentMode == 0 && !DeviceInfo.isBonusAvailable()) {
            ++n6;
        }
        // activeKeys holds a title id in slot 0, then three ints per row at 3*(i+1): option id,
        // soft key layout and action code. So activeKeys.length / 3 - 1 is the row count, and 24
        // entries give 7 rows. n7 is the exclusive end of the visible window.
        int n7 = Math.min(GameCanvas.kills + n6, GameCanvas.timingIndex.length / 3 - 1);
        int n9 = 0;
        // Modes other than 0 and 5 draw rows in fontImage; the title always uses fontLarge.
        if (currentMode != 0 && currentMode != 5) {
            n9 = 1;
        }
        Sprite sprite;
        if (n9 != 0) {
            sprite = GameCanvas.sliderSprite;
        }
        else {
            sprite = GameCanvas.helpSprite;
        }
        // Slides the window up one row at a time until the selected row is not above scrollTop. In
        // mode 0 it steps one extra row at position 5 while paused and at position 4 while the
        // bonus is available.
        while (currentLevel < GameCanvas.kills) {
            --GameCanvas.kills;
            --n7;
            if (currentMode == 0 && GameCanvas.kills == 5 && GameCanvas.onlineEnabled) {
                --GameCanvas.kills;
                --n7;
            }
            if (currentMode == 0 && GameCanvas.kills == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.kills;
                --n7;
            }
        }
        // Slides the window down until the selected row falls before its end. The extra steps
        // match the upward loop but are checked in the opposite order.
        while (currentLevel >= n7) {
            ++GameCanvas.kills;
            ++n7;
            if (currentMode == 0 && GameCanvas.kills == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.kills;
                ++n7;
            }
            if (currentMode == 0 && GameCanvas.kills == 5 && GameCanvas.onlineEnabled) {
                ++GameCanvas.kills;
                ++n7;
            }
        }
        // Keeps a hidden saved-game option (id 5) from becoming the first row of the window.
        if (currentMode == 0 && !GameCanvas.bossEnraged && GameCanvas.timingIndex[3 * (GameCanvas.kills + 1)] == 5) {
            ++GameCanvas.kills;
            ++n7;
        }
        int n10 = n;
        int n11 = n7;
        // The scroll loops can push the end past the last row, so drawing stops at the row count.
        if (n7 >= GameCanvas.timingIndex.length / 3 - 1) {
            n11 = GameCanvas.timingIndex.length / 3 - 1;
        }
        // A negative title id means the page has no title. Mode 16 draws the title at y 18 and
        // leaves the rows in place. Other modes draw it at y 59 and push the rows down 5 pixels,
        // or 20 in mode 15.
        if (GameCanvas.timingIndex[0] >= 0) {
            if (currentMode == 16) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(n3, GameCanvas.timingIndex[0]), 104 + n4, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.helpSprite, 1, getString(n3, GameCanvas.timingIndex[0]), 104 + n4, 59, 17);
                n10 += 5;
                if (currentMode == 15) {
                    n10 += 15;
                }
            }
        }
        for (int i = GameCanvas.kills; i < n11; ++i) {
            // A row hidden here takes no vertical space, because n10 only advances for drawn rows.
            // In mode 0, option 75 is shown only while paused, option 15 only when the bonus is
            // available, and option 5 only with a saved game. In mode 9, a row is shown only when
            // its cellLocked entry is nonzero.
            if ((currentMode != 0 || GameCanvas.onlineEnabled || GameCanvas.timingIndex[3 * (i + 1)] != 75) && (currentMode != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.timingIndex[3 * (i + 1)] != 15) && (currentMode != 0 || GameCanvas.bossEnraged || GameCanvas.timingIndex[3 * (i + 1)] != 5) && (currentMode != 9 || GameCanvas.levelData[i] != 0)) {
                // A negative action code marks a toggle row, and its current setting from
                // getOptionLabel is appended to the name.
                if (GameCanvas.timingIndex[3 * (i + 1) + 2] < 0) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.timingIndex[3 * (i + 1)], n3), 104 + n4, n10 + 6, 17);
                }
                else if (currentMode == 14) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 32 + n4, n10 + 6, 20);
                    final String string = "";
                    String s;
                    if (i == 3 && GameCanvas.activeButtons[i] == 0) {
                        s = string + getString(2, 19);
                    }
                    else if (i == 0) {
                        s = string + getString(n3, 27 + GameCanvas.activeButtons[i]);
                    }
                    else if (i == 2) {
                        s = string + GameCanvas.timingTable[i][GameCanvas.activeButtons[i]] + " " + getString(2, 86);
                    }
                    else {
                        s = string + GameCanvas.timingTable[i][GameCanvas.activeButtons[i]];
                    }
                    drawMenuText(sprite, 1, s, 147 + n4, n10 + 6, 17);
                }
                else if (GameCanvas.timingIndex[3 * (i + 1)] == 15) {
                    // Option 15 takes its label from crateFlag, not its own id, and uses altFont
                    // when that is loaded.
                    drawMenuText(GameCanvas.optionSprite != null ? GameCanvas.optionSprite : sprite, 0, getString(n3, GameCanvas.volume), 104 + n4, n10 + 6 + 2, 17);
                }
                else {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 104 + n4, n10 + 6, 17);
                }
                n10 += n5;
            }
        }
    }

    /**
     * Draws page currentMode between top y n and bottom y n2 from string table n3, keeping row
     * comboCount in view, then the open dialog and the soft keys. Mode 21 keeps fontLarge for its
     * rows here.
     */
    private static void drawMenuPage(final int n, final int n2, final int n3) throws Exception {
        // Mode 16 rows are 3 pixels taller than other pages.
        int n6 = GameCanvas.helpSprite.getHeight(0) + 8;
        if (GameCanvas.animStep == 16) {
            n6 += 3;
        }
        int n7 = (n2 - n) / n6;
        if (GameCanvas.animStep == 0 && !GameCanvas.onlineEnabled) {
            ++n7;
        }
        if (GameCanvas.animStep == 0 && !DeviceInfo.isBonusAvailable()) {
            ++n7;
        }
        int n8 = Math.min(GameCanvas.kills + n7, GameCanvas.timingIndex.length / 3 - 1);
        int n10 = 0;
        if (GameCanvas.animStep != 0 && GameCanvas.animStep != 5 && GameCanvas.animStep != 21) {
            n10 = 1;
        }
        Sprite sprite;
        if (n10 != 0) {
            sprite = GameCanvas.sliderSprite;
        }
        else {
            sprite = GameCanvas.helpSprite;
        }
        while (GameCanvas.actionState < GameCanvas.kills) {
            --GameCanvas.kills;
            --n8;
            if (GameCanvas.animStep == 0 && GameCanvas.kills == 5 && GameCanvas.onlineEnabled) {
                --GameCanvas.kills;
                --n8;
            }
            if (GameCanvas.animStep == 0 && GameCanvas.kills == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.kills;
                --n8;
            }
        }
        while (GameCanvas.actionState >= n8) {
            ++GameCanvas.kills;
            ++n8;
            if (GameCanvas.animStep == 0 && GameCanvas.kills == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.kills;
                ++n8;
            }
            if (GameCanvas.animStep == 0 && GameCanvas.kills == 5 && GameCanvas.onlineEnabled) {
                ++GameCanvas.kills;
                ++n8;
            }
        }
        if (GameCanvas.animStep == 0 && !GameCanvas.bossEnraged && GameCanvas.timingIndex[3 * (GameCanvas.kills + 1)] == 5) {
            ++GameCanvas.kills;
            ++n8;
        }
        int n11 = n;
        int n12 = n8;
        if (n8 >= GameCanvas.timingIndex.length / 3 - 1) {
            n12 = GameCanvas.timingIndex.length / 3 - 1;
        }
        if (GameCanvas.timingIndex[0] >= 0) {
            if (GameCanvas.animStep == 16) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(n3, GameCanvas.timingIndex[0]), 104, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.helpSprite, 1, getString(n3, GameCanvas.timingIndex[0]), 104, 59, 17);
                n11 += 5;
                if (GameCanvas.animStep == 15) {
                    n11 += 15;
                }
            }
        }
        if (GameCanvas.animStep == 0 && GameCanvas.cursorIndex < 0) {
            GameCanvas.upArrowAnim.draw(104, 84, 0, true);
            GameCanvas.downArrowAnim.draw(104, 188, 0, true);
        }
        for (int i = GameCanvas.kills; i < n12; ++i) {
            if ((GameCanvas.animStep != 0 || GameCanvas.onlineEnabled || GameCanvas.timingIndex[3 * (i + 1)] != 75) && (GameCanvas.animStep != 0 || GameCanvas.bossEnraged || GameCanvas.timingIndex[3 * (i + 1)] != 5) && (GameCanvas.animStep != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.timingIndex[3 * (i + 1)] != 15) && (GameCanvas.animStep != 9 || GameCanvas.levelData[i] != 0)) {
                // The selection highlight is drawn only while no dialog is open (actionState < 0).
                if (i == GameCanvas.actionState) {
                    if (GameCanvas.cursorIndex < 0) {
                        if (GameCanvas.animStep == 16) {
                            GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 6, 34, n11 + 12, 0);
                            GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 8, 124, n11 + 10, 0);
                            final String achievementDescription = achievementDescription(i);
                            final short[] lineBreaks = sprite.wrapText(achievementDescription, 160);
                            sprite.setPalette(0);
                            // The selected achievement's description wraps at 160 pixels and is
                            // drawn below the list, starting at (24, 162).
                            sprite.drawWrappedText(GameCanvas.graphics, achievementDescription, lineBreaks, 24, 162, 0, -1, 20);
                        }
                        else {
                            GameCanvas.arrowSprite.drawFrame(GameCanvas.graphics, 0, 104, n11 + 9, 0);
                            if (GameCanvas.animStep != 14 && GameCanvas.screenId != 16) {
                                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 3, 104, n11 + 17, 0);
                            }
                        }
                    }
                }
                else if (GameCanvas.animStep == 16) {
                    GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 9, 124, n11 + 9, 0);
                }
                if (GameCanvas.animStep == 16) {
                    GameCanvas.iconSprite.drawFrame(GameCanvas.graphics, 0 + achievementIcon(i), 34, n11 + 12, 0);
                    final String achievementText;
                    // With empty achievement text the name is drawn alone. Otherwise both strings
                    // share one y and differ only in their last argument, 17 versus 33.
                    if ((achievementText = achievementTitle(i)).compareTo("") == 0) {
                        drawMenuText(sprite, 0, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 124, n11 + 6 + 0, 17);
                    }
                    else {
                        final int n13 = 0;
                        drawMenuText(sprite, 0, achievementText, 124, n11 + 6 + 5 + n13, 17);
                        drawMenuText(sprite, 0, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 124, n11 + 6 + 5 - n13, 33);
                    }
                }
                else if (GameCanvas.timingIndex[3 * (i + 1) + 2] < 0) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.timingIndex[3 * (i + 1)], n3), 104, n11 + 6, 17);
                }
                else if (GameCanvas.animStep == 14) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 32, n11 + 6 + 0, 20);
                    final String s = "";
                    // These are the arrow x positions around the value; rows 1 and 3 use the
                    // narrower pair 135/161.
                    int n14 = 122;
                    int n15 = 172;
                    if (i == 1 || i == 3) {
                        n14 = 135;
                        n15 = 161;
                    }
                    // The left arrow is drawn only when the cursor is above 0.
                    if (GameCanvas.activeButtons[i] != 0) {
                        GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 8, n14, n11 + 9, 0);
                    }
                    String string;
                    if (i == 3 && GameCanvas.activeButtons[i] == 0) {
                        string = s + getString(2, 19);
                    }
                    else if (i == 0) {
                        string = s + getString(n3, 27 + GameCanvas.activeButtons[i]);
                    }
                    else if (i == 2) {
                        string = s + GameCanvas.timingTable[i][GameCanvas.activeButtons[i]] + " " + getString(2, 86);
                    }
                    else {
                        string = s + GameCanvas.timingTable[i][GameCanvas.activeButtons[i]];
                    }
                    // The right arrow is drawn unless the cursor is at the last entry of
                    // bonusTable[i].
                    if (GameCanvas.activeButtons[i] != GameCanvas.timingTable[i].length - 1) {
                        GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 9, n15, n11 + 9, 0);
                    }
                    drawMenuText(sprite, 1, string, 147, n11 + 6 + 0, 17);
                }
                else {
                    if (hasButton(GameCanvas.timingIndex[3 * (i + 1)]) && GameCanvas.timingIndex[3 * (i + 1)] != 52) {
                        sprite.measureText(getString(n3, GameCanvas.timingIndex[3 * (i + 1)]));
                        // Half of 208 minus the text width centers the label on x 104. A 60-pixel
                        // label starts at 74, and its icon at 64.
                        final int n16 = (208 - Sprite.textWidth) / 2 - 10;
                        GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 4, n16, n11 + 6, 0);
                    }
                    if (GameCanvas.timingIndex[3 * (i + 1)] == 75) {
                        sprite.measureText(getString(n3, GameCanvas.timingIndex[3 * (i + 1)]));
                        GameCanvas.rightArrowSprite.drawFrame(GameCanvas.graphics, 15, (208 - Sprite.textWidth) / 2 + 0, n11, 0, 0, 0);
                    }
                    if (GameCanvas.timingIndex[3 * (i + 1)] == 15) {
                        drawMenuText(GameCanvas.optionSprite != null ? GameCanvas.optionSprite : sprite, 0, getString(n3, GameCanvas.volume), 104, n11 + 6 + 2, 17);
                    }
                    else {
                        drawMenuText(sprite, 1, getString(n3, GameCanvas.timingIndex[3 * (i + 1)]), 104, n11 + 6, 17);
                    }
                }
                // Only option 15 gets the badge, and only with string table 1 while animating is
                // set. canContinue serves here as the blink phase.
                if (GameCanvas.timingIndex[3 * (i + 1)] == 15 && n3 == 1 && GameCanvas.showNewBadge) {
                    // blink the "NEW!" badge every few frames
                    if (GameCanvas.comboCount > 5) {
                        GameCanvas.audioStarted = !GameCanvas.audioStarted;
                        GameCanvas.comboCount = 0;
                    }
                    if (GameCanvas.audioStarted) {
                        GameCanvas.sliderSprite.measureText(getString(n3, GameCanvas.volume));
                        final int n17 = (208 - Sprite.textWidth) / 2;
                        GameCanvas.sliderSprite.measureText("NEW!");
                        final int i2 = Sprite.textWidth;
                        setDrawColor(16711680);
                        // The box starts 10 pixels left of the centered label and is 6 pixels
                        // wider than the badge text, so it ends 4 pixels before the label. The
                        // text sits 2 pixels inside the box.
                        fillRectangle(n17 - i2 - 10 + 0, n11 + 6, i2 + 6, GameCanvas.sliderSprite.height + 4);
                        drawMenuText(GameCanvas.sliderSprite, 0, "NEW!", n17 - i2 - 8 + 0, n11 + 8, 0);
                    }
                }
                n11 += n6;
            }
        }
        // The counter advances once per page draw and resets when it passes 5, so the badge flips
        // every sixth draw.
        ++GameCanvas.comboCount;
        // With a dialog open, the panel is drawn over the list and only the left soft key is
        // shown.
        if (GameCanvas.cursorIndex >= 0) {
            drawConfirmDialog();
        }
        updateSoftKeys();
    }

    /**
     * Returns the setting text for toggle option n from table n2. Options 16 and 50 both follow
     * soundEnabled but use different string pairs, 51 follows confirmQuit and 14 follows
     * confirmReset. Any other id gives "".
     */
    private static String getOptionLabel(final int n, final int n2) throws Exception {
        String s = "";
        switch (n) {
            case 16: {
                if (SoundPlayer.enabled) {
                    s = getString(n2, 18);
                    break;
                }
                s = getString(n2, 19);
                break;
            }
            case 50: {
                if (SoundPlayer.enabled) {
                    s = getString(n2, 47);
                    break;
                }
                s = getString(n2, 48);
                break;
            }
            case 51: {
                if (GameCanvas.boardReady) {
                    s = getString(n2, 47);
                    break;
                }
                s = getString(n2, 48);
                break;
            }
            case 14: {
                if (GameCanvas.isScrolling) {
                    s = getString(n2, 18);
                    break;
                }
                s = getString(n2, 19);
                break;
            }
        }
        return s;
    }

    /**
     * The soft key pair comes from the second int of the selected row, and codes outside 1 to 7
     * draw nothing.
     */
    private static void updateSoftKeys() throws Exception {
        if (GameCanvas.cursorIndex >= 0) {
            drawSoftKeyLabels(1, -1);
        }
        else {
            switch (GameCanvas.timingIndex[3 * (GameCanvas.actionState + 1) + 1]) {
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
     * n is the left label and n2 the right, with -1 meaning none. Screen 12 prints text in the
     * bottom corners, and the pair 9/10 prints text over a centered frame. Any other value draws
     * an icon frame from cursorSprite2.
     */
    private static void drawSoftKeyLabels(final int n, final int n2) {
        if (GameCanvas.frameSprites != null && n == 9 && n2 == 10) {
            // The palette goes back to 0 right after, so later cursorSprite draws use palette 0.
            GameCanvas.frameSprites.setPalette(1);
            GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 4, 104, 104, 0);
            GameCanvas.frameSprites.setPalette(0);
        }
        if (n != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(0, n), 9, 206, 36);
            }
            else if (n == 9 && n2 == 10) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(0, n), 22, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 1, 104, 104, 0);
            }
        }
        if (n2 != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(0, n2), 194, 206, 40);
            }
            else if (n == 9 && n2 == 10) {
                drawMenuText(GameCanvas.helpSprite, 0, getString(0, n2), 186, 206, 33);
            }
            else if (n2 == 5) {
                GameCanvas.frameSprites.setPalette(1);
                GameCanvas.frameSprites.drawFrame(GameCanvas.graphics, 5, 104, 104, 0);
                GameCanvas.frameSprites.setPalette(0);
                drawMenuText(GameCanvas.helpSprite, 0, getString(0, n2), 186, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 2, 104, 104, 0);
            }
        }
    }

    /**
     * Handles menu input for one frame. The select keys (16416 or 32768) act on the selected row,
     * and the back key (65536) returns to the parent page. Confirming rows use actionState as
     * follows: a press below 0 opens a dialog, a press at 0 carries out the action, and any other
     * value cancels. Every path that closes the dialog sets actionState and dialogCursor to -1.
     */
    private static void handleKeyPress() throws Exception {
        handleMenuNavigation();
        if (wasJustPressed(16416) || wasJustPressed(32768)) {
            // For ids where hasButton is true, select opens an info dialog chosen by id, and a
            // press while that dialog is open closes it. boardComplete is set even for ids with no
            // dialog.
            if (hasButton(GameCanvas.timingIndex[3 * (GameCanvas.actionState + 1)])) {
                if (GameCanvas.cursorIndex < 0) {
                    switch (GameCanvas.timingIndex[3 * (GameCanvas.actionState + 1)]) {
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
                    GameCanvas.menuOpen = true;
                }
                else {
                    GameCanvas.cursorIndex = -1;
                    GameCanvas.currentMode = -1;
                }
                playEffect(6);
            }
            else if (GameCanvas.animStep == 22) {
                GameCanvas.graphRevealWidth = 147;
            }
            else {
                // crateDone is false after a select and true after a back press.
                GameCanvas.sliderActive = false;
                switch (GameCanvas.timingIndex[3 * (GameCanvas.actionState + 1) + 2]) {
                    case 1: {
                        changeSceneWithTransition(6, 3, pushPage(0), 95, 181);
                        break;
                    }
                    case 2: {
                        changeSceneWithTransition(6, 2, pushPage(0), 85, 171);
                        break;
                    }
                    case 3: {
                        // The selected row index is pushed onto history before the screen changes.
                        stateStack.push(new Integer(GameCanvas.actionState));
                        switchScreen(17);
                        break;
                    }
                    case 5: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        switchScreen(18);
                        break;
                    }
                    case 6: {
                        if (GameCanvas.cursorIndex < 0) {
                            askConfirm(56);
                            break;
                        }
                        if (GameCanvas.cursorIndex == 0) {
                            GameCanvas.screenId = -1;
                            break;
                        }
                        GameCanvas.cursorIndex = -1;
                        GameCanvas.currentMode = -1;
                        break;
                    }
                    case 11: {
                        if (GameCanvas.bossEnraged) {
                            if (GameCanvas.cursorIndex < 0) {
                                askConfirm(108);
                                break;
                            }
                            if (GameCanvas.cursorIndex == 0) {
                                resetAll();
                                GameCanvas.bannerVisible = true;
                                GameCanvas.scoreDirty = true;
                                GameCanvas.bossEnraged = false;
                                GameCanvas.bossDefeated = false;
                                // Answer 0 wipes progress, restores hints and auto advance, clears
                                // the saved game, persists with code 4 and restarts. Every answer
                                // closes the dialog.
                                persistState(4);
                                beginTransition(25, 0);
                                enterState(0);
                                GameCanvas.boardDirty = true;
                            }
                            GameCanvas.cursorIndex = -1;
                            GameCanvas.currentMode = -1;
                            break;
                        }
                        GameCanvas.boardDirty = true;
                        GameCanvas.bossDefeated = false;
                        beginTransition(25, 0);
                        enterState(0);
                        break;
                    }
                    case 12: {
                        changeSceneWithTransition(6, 1, pushPage(0), 85, 181);
                        break;
                    }
                    case 14: {
                        changeSceneWithTransition(6, 15, pushPage(0), 52, 181);
                        break;
                    }
                    case 15: {
                        if (GameCanvas.bossHit) {
                            if (GameCanvas.cursorIndex < 0) {
                                askConfirm(107);
                                // Unlike the other confirmations, this one sets actionState to 0
                                // directly when its dialog opens.
                                GameCanvas.cursorIndex = 0;
                                break;
                            }
                            // Answer 0 resumes with checkedOnce set. Any other answer turns on
                            // editing and opens page 4.
                            if (GameCanvas.cursorIndex == 0) {
                                GameCanvas.bossDefeated = true;
                                GameCanvas.boardOffsetX = 0;
                                beginTransition(7, 0);
                            }
                            else {
                                GameCanvas.savedGameDeclined = true;
                                GameCanvas.bossDefeated = false;
                                changeSceneWithTransition(6, 4, pushPage(0), 73, 181);
                            }
                            GameCanvas.cursorIndex = -1;
                            GameCanvas.currentMode = -1;
                            break;
                        }
                        changeSceneWithTransition(6, 4, pushPage(0), 73, 181);
                        break;
                    }
                    case 16: {
                        changeSceneWithTransition(6, 7, pushPage(0), 114, 181);
                        break;
                    }
                    case 17: {
                        GameCanvas.boardOffsetX = 1;
                        GameCanvas.barVisible = false;
                        beginTransition(7, 0);
                        GameCanvas.boardDirty = false;
                        break;
                    }
                    case 18: {
                        if (GameCanvas.bossVisible) {
                            GameCanvas.boardOffsetX = 6;
                            setMode(1);
                            GameCanvas.boardDirty = false;
                            GameCanvas.cursorX = GameCanvas.actionState;
                            beginTransition(7, 0);
                            break;
                        }
                        GameCanvas.cursorX = GameCanvas.actionState;
                        GameCanvas.boardOffsetX = 0;
                        GameCanvas.bossDefeated = false;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 20: {
                        // Rows with a nonzero cellLocked entry ask for confirmation first. Other
                        // rows start at once with the same settings.
                        if (GameCanvas.levelData[GameCanvas.actionState] != 0) {
                            if (GameCanvas.cursorIndex < 0) {
                                askConfirm(63);
                                break;
                            }
                            if (GameCanvas.cursorIndex == 0) {
                                GameCanvas.boardOffsetX = 2;
                                GameCanvas.levelCount = 0;
                                GameCanvas.levelIndex = GameCanvas.actionState;
                                GameCanvas.boardDirty = false;
                                beginTransition(7, 0);
                            }
                            GameCanvas.cursorIndex = -1;
                            GameCanvas.currentMode = -1;
                            break;
                        }
                        GameCanvas.boardOffsetX = 2;
                        GameCanvas.levelCount = 0;
                        GameCanvas.levelIndex = GameCanvas.actionState;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 21: {
                        GameCanvas.boardOffsetX = 2;
                        // Same as action 20, except animTimer starts at 1.
                        GameCanvas.levelCount = 1;
                        GameCanvas.levelIndex = GameCanvas.actionState;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 23: {
                        GameCanvas.boardOffsetX = 3;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 24: {
                        changeSceneWithTransition(6, 11, pushPage(0), 85, 181);
                        break;
                    }
                    case 25: {
                        GameCanvas.boardDirty = true;
                        GameCanvas.bossDefeated = false;
                        // With effects and auto advance both on, a two-line dialog is built:
                        // template 184 filled with story string 236 plus storyIndex, then string
                        // 185. Otherwise state 4 is entered directly.
                        if (GameCanvas.bossVisible && GameCanvas.scoreDirty) {
                            beginTransition(25, 0);
                            GameCanvas.dialogLines = new String[2];
                            String[] dialogLines2;
                            (dialogLines2 = new String[1])[0] = getString(2, 236 + GameCanvas.attempts);
                            GameCanvas.dialogLines[0] = formatMessage(getString(2, 184), dialogLines2);
                            GameCanvas.dialogLines[1] = getString(2, 185);
                            GameCanvas.dialogLine = 1;
                            GameCanvas.dialogScroll = 2;
                            break;
                        }
                        beginTransition(25, 0);
                        enterState(4);
                        break;
                    }
                    case 26: {
                        changeSceneWithTransition(6, 12, pushPage(0), 95, 181);
                        break;
                    }
                    case 27: {
                        changeSceneWithTransition(6, 13, pushPage(0), 95, 181);
                        break;
                    }
                    case 28: {
                        GameCanvas.cursorX = GameCanvas.actionState;
                        GameCanvas.boardOffsetX = 4;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 29: {
                        GameCanvas.boardDirty = false;
                        GameCanvas.cursorX = GameCanvas.actionState;
                        GameCanvas.boardOffsetX = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 30: {
                        GameCanvas.cursorX = GameCanvas.actionState;
                        GameCanvas.boardOffsetX = 5;
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 31: {
                        changeSceneWithTransition(6, 17, pushPage(0), 95, 181);
                        break;
                    }
                    case 32: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        // The first press sets quitRequested, persists with code 1 and sets key
                        // state 104. A later press clears input and sets 105.
                        if (!GameCanvas.onlineNoticeSeen) {
                            GameCanvas.onlineNoticeSeen = true;
                            persistState(1);
                            setKeyState(104);
                            break;
                        }
                        GameCanvas.onlineMenuRow = 0;
                        clearInput();
                        setKeyState(105);
                        break;
                    }
                    case 33: {
                        // A new cursor array starts every row at entry 0 except row 2, which
                        // starts at entry 6, so bonusTable[2] needs at least 7 entries.
                        GameCanvas.activeButtons = new int[4];
                        GameCanvas.activeButtons[2] = 6;
                        changeSceneWithTransition(6, 14, pushPage(0), 92, 181);
                        break;
                    }
                    case 34: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardOffsetX = 6;
                        setMode(1);
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 35: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardOffsetX = 6;
                        setMode(2);
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 36: {
                        GameCanvas.graphRevealWidth = 0;
                        changeSceneWithTransition(6, 22, pushPage(0), 76, 141);
                        break;
                    }
                    case 38: {
                        changeSceneWithTransition(6, 18, pushPage(0), 95, 181);
                        break;
                    }
                    case 39: {
                        changeSceneWithTransition(6, 19, pushPage(0), 114, 181);
                        break;
                    }
                    case 40: {
                        changeSceneWithTransition(6, 20, pushPage(0), 114, 181);
                        break;
                    }
                    case 41: {
                        GameCanvas.onlineMenuRow = 0;
                        setKeyState(26);
                        break;
                    }
                    case 42: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardOffsetX = 6;
                        setMode(3);
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 43: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardOffsetX = 6;
                        setMode(4);
                        GameCanvas.boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 44: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardDirty = false;
                        GameCanvas.rankShown = true;
                        GameCanvas.cursorX = 0;
                        GameCanvas.boardOffsetX = 8;
                        beginTransition(22, 0);
                        break;
                    }
                    case 45: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        GameCanvas.boardDirty = false;
                        GameCanvas.rankShown = true;
                        GameCanvas.cursorX = 0;
                        GameCanvas.boardOffsetX = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 46: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        openExternal();
                        break;
                    }
                    case 48: {
                        stateStack.push(new Integer(GameCanvas.actionState));
                        beginTransition(29, 0);
                        break;
                    }
                }
                // The select sound is skipped on page 16 and while actionState is 1.
                if (GameCanvas.cursorIndex != 1 && GameCanvas.animStep != 16) {
                    playEffect(6);
                }
            }
        }
        else if (wasJustPressed(65536) && GameCanvas.cursorIndex < 0) {
            GameCanvas.sliderActive = true;
            switch (GameCanvas.animStep) {
                case 1:
                case 3:
                case 19: {
                    changeSceneWithTransition(6, 18, popPage(), 95, 181);
                    break;
                }
                case 4:
                case 18:
                case 20: {
                    // Pages 4, 18 and 20 return to page 0 without the transition values.
                    changeScene(6, 0, popPage());
                    break;
                }
                case 6: {
                    changeScene(16, 5, popPage());
                    break;
                }
                case 8:
                case 9: {
                    changeSceneWithTransition(6, 7, popPage(), 114, 181);
                    break;
                }
                case 11:
                case 12:
                case 17: {
                    changeSceneWithTransition(6, 3, popPage(), 95, 181);
                    break;
                }
                case 13:
                case 14: {
                    changeSceneWithTransition(6, 19, popPage(), 114, 181);
                    break;
                }
                case 15:
                case 22: {
                    changeSceneWithTransition(6, 1, popPage(), 85, 181);
                    break;
                }
                case 16: {
                    changeSceneWithTransition(6, 2, popPage(), 85, 171);
                    break;
                }
            }
        }
    }

    private static void updateOptions() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && cursorIndex < 0) {
                sliderActive = true;
                if (animStep == 7) {
                    changeSceneWithTransition(6, 1, popPage(), 85, 181);
                    return;
                }
                changeScene(6, 0, popPage());
            }
        } else {
            sliderActive = false;
            switch (timingIndex[3 * (actionState + 1)]) {
                case 49:
                    {
                        stateStack.push(new Integer(actionState));
                        infoTimer = 6;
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
                    boardReady = !boardReady;
                    break;
                case 52:
                    // Reset all saved data after confirmation
                    if (cursorIndex < 0) {
                        askConfirm(55);
                        break;
                    }
                    if (cursorIndex == 0) {
                        // The reset first writes default values into this buffer and stores it. It
                        // then applies the same buffer, so what is in memory matches what was
                        // saved.
                        byte[] record = new byte[1740];
                        board = new Board();
                        resetAll();
                        initButtons();
                        // 81 is a full 9 x 9 grid.
                        board.givenCount = 81;
                        for (int i1 = 0; i1 < 5; i1++) {
                            levelData[i1] = 0;
                        }
                        for (int i1 = 0; i1 < 15; i1++) {
                            rankScores[i1] = 0;
                            achievementDirty[i1] = false;
                        }
                        for (int i1 = 0; i1 < hintUsage.length; i1++) {
                            hintUsage[i1] = 0;
                        }
                        hintX = 0;
                        hintY = 0;
                        hintTimer = 0;
                        hintType = 0;
                        for (int i1 = 0; i1 < rankTable.length; i1++) {
                            rankTable[i1] = 0;
                        }
                        flipTicks = 0;
                        undoCount = 0;
                        codeLength = 0;
                        bossEnraged = false;
                        bossHit = false;
                        bossVisible = true;
                        scoreDirty = true;
                        bannerVisible = true;
                        // -1 in a sheet slot means the loader picks a default sheet from the game
                        // mode. Slot 0 is always used as an index, so it is set to 0 instead.
                        spawnCounts[0] = 0;
                        spawnCounts[1] = -1;
                        spawnCounts[2] = -1;
                        clearRankings();
                        saveState(record, 5);
                        writeRecord("PlatinumSudoku2", record);
                        loadState(record, 5);
                    }
                    cursorIndex = -1;
                    currentMode = -1;
                    break;
                case 65:
                    // When a saved index exists, the game resumes at once. The confirmation only
                    // appears when there is nothing to resume.
                    if (findFreeSlot() != -1) {
                        boardOffsetX = 2;
                        levelCount = 0;
                        levelIndex = findFreeSlot();
                        boardDirty = false;
                        beginTransition(7, 0);
                        break;
                    }
                    if (cursorIndex < 0) {
                        askConfirm(109);
                        break;
                    }
                    if (cursorIndex == 0) {
                        changeSceneWithTransition(6, 8, pushPage(0), 73, 181);
                    }
                    cursorIndex = -1;
                    currentMode = -1;
                    break;
                case 66:
                    // Only a saved index of 0 asks for confirmation before starting. Any other
                    // value opens menu page 9.
                    if (findFreeSlot() == 0) {
                        if (cursorIndex < 0) {
                            askConfirm(110);
                            break;
                        }
                        if (cursorIndex == 0) {
                            boardOffsetX = 2;
                            levelCount = 0;
                            levelIndex = findFreeSlot();
                            boardDirty = false;
                            beginTransition(7, 0);
                        }
                        cursorIndex = -1;
                        currentMode = -1;
                        break;
                    }
                    changeSceneWithTransition(6, 9, pushPage(0), 73, 181);
                    break;
                case 86:
                    changeSceneWithTransition(6, 16, pushPage(0), 76, 141);
                    break;
                default:
                    break;
            }
            // Opening a confirmation leaves actionState at 1, so the plain menu sound is skipped
            // and the confirmation's own sound plays alone.
            if (cursorIndex != 1) {
                playEffect(6);
                return;
            }
        }
    }

    private static void enterPauseMenu() throws Exception {
        changeScene(16, 5, 0);
        // The pause menu starts with an empty history, and any earlier cursor positions are
        // dropped.
        stateStack = null;
        stateStack = new Stack();
        SoundPlayer.stop();
        menuLocked = true;
    }

    private static void resumeMusic() throws Exception {
        // Screen 8 plays track 4 in screen state 4 and track 3 otherwise. Screen 23 plays track 5.
        if (screenId == 8) {
            if (boardOffsetX == 4) {
                playTrack(4, -1);
            } else {
                playTrack(3, -1);
            }
        }
        if (screenId == 23) {
            playTrack(5, -1);
        }
    }

    private static boolean isPlayScreen() {
        // True only when the previous screen is 8.
        if (menuIndex == 8) {
            return true;
        }
        return false;
    }

    private static void updatePauseMenu() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && cursorIndex < 0) {
                if (animStep == 5) {
                    switchScreen(menuIndex);
                    // A pending bonus frame sends the player to name entry before play continues.
                    if (dropSpeed != -1) {
                        beginNameEntry(dropSpeed);
                        changeState(1);
                    }
                    // The game state is saved only when leaving through the first option while
                    // action code 18 is set.
                    if (isFirstOption() && boardOffsetY == 18) {
                        persistState(4);
                    }
                    resumeMusic();
                    return;
                }
                if (animStep == 21) {
                    changeScene(16, 5, popPage());
                }
            }
            return;
        }
        switch (timingIndex[3 * (actionState + 1)]) {
            case 4:
                changeScene(16, 21, pushPage(0));
                break;
            case 5:
                {
                    // The cursor position is pushed so it can be restored when returning from the
                    // subscreen.
                    stateStack.push(new Integer(actionState));
                    infoTimer = 16;
                    switchScreen(30);
                    break;
                }
            case 8:
                switchScreen(menuIndex);
                if (dropSpeed != -1) {
                    beginNameEntry(dropSpeed);
                    changeState(1);
                }
                if (isFirstOption() && boardOffsetY == 18) {
                    persistState(4);
                }
                resumeMusic();
                // Selecting the resume option clears gameActive. Leaving with the back key does
                // not.
                menuLocked = false;
                break;
            case 11:
                {
                    // On screen 23 this option asks for confirmation, and confirming sets screenId
                    // to -1. On other screens it pushes the cursor and shows a message.
                    if (menuIndex == 23) {
                        if (cursorIndex < 0) {
                            askConfirm(56);
                            break;
                        }
                        if (cursorIndex == 0) {
                            screenId = -1;
                        }
                        cursorIndex = -1;
                        currentMode = -1;
                        break;
                    }
                    stateStack.push(new Integer(actionState));
                    showMessage(20, new int[]{1, 16, -1, 45, 2, 2});
                    break;
                }
            case 12:
                {
                    stateStack.push(new Integer(actionState));
                    switchScreen(17);
                    break;
                }
            case 13:
                {
                    stateStack.push(new Integer(actionState));
                    balance = 8;
                    bestStreak = 16;
                    openOptions();
                    break;
                }
            case 14:
                if (cursorIndex < 0) {
                    askConfirm(57);
                    break;
                }
                if (cursorIndex == 0) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }
                cursorIndex = -1;
                currentMode = -1;
                break;
            case 15:
                // Restart the current puzzle after confirmation
                if (cursorIndex < 0) {
                    askConfirm(203);
                } else {
                    if (cursorIndex == 0) {
                        if (boardOffsetX == 0) {
                            board.reset();
                            boxIndex = 0;
                        } else if (boardOffsetX == 2) {
                            board.reset();
                            boxIndex = 0;
                        } else if (boardOffsetX == 1) {
                            // Screen state 1 gets a fresh board rather than a reset of the current
                            // one.
                            board = new Board();
                            boxIndex = 0;
                        }
                    }
                    cursorIndex = -1;
                    currentMode = -1;
                }
                // This is set even when the press only opened the confirmation.
                crateFalling = true;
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
                    if (menuIndex == 23) {
                        if (cursorIndex < 0) {
                            askConfirm(62);
                            break;
                        }
                        if (cursorIndex == 0) {
                            changeScene(6, 0, 0);
                            playTrack(0, 1);
                        }
                        cursorIndex = -1;
                        currentMode = -1;
                        break;
                    }
                    stateStack.push(new Integer(actionState));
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
        // A negative actionState means no confirmation is open, so the keys move the menu cursor.
        // Otherwise they move the yes/no choice instead.
        if (cursorIndex < 0) {
            if (wasJustPressed(2304)) {
                if (animStep == 9) {
                    // Options are stored as triples after a leading triple, so the count is
                    // activeKeys.length / 3 - 1 and option i's action id sits at 3 * (i + 1). With
                    // 15 entries there are 4 options, indices 0 to 3.
                    if (actionState + 1 >= timingIndex.length / 3 - 1) {
                        return;
                    }
                    actionState++;
                    // In mode 9, stepping forward onto an option whose cellLocked entry is zero
                    // sends the cursor back to the first option. Stepping forward from the last
                    // option does nothing.
                    if (levelData[actionState] == 0) {
                        actionState = 0;
                    }
                } else {
                    actionState++;
                    if (actionState >= timingIndex.length / 3 - 1) {
                        actionState = 0;
                    }
                    // In mode 0, hidden options are stepped over by one extra slot: action 5
                    // without a saved game, 15 without the device extra, 75 when not paused. Each
                    // check moves at most one slot.
                    if (animStep == 0 && !bossEnraged && timingIndex[3 * (actionState + 1)] == 5) {
                        actionState++;
                    }
                    if (animStep == 0 && !DeviceInfo.isBonusAvailable() && timingIndex[3 * (actionState + 1)] == 15) {
                        actionState++;
                    }
                    if (animStep == 0 && !onlineEnabled && timingIndex[3 * (actionState + 1)] == 75) {
                        actionState++;
                    }
                }
            }
            if (wasJustPressed(1028)) {
                if (animStep == 9) {
                    actionState--;
                    if (actionState < 0) {
                        actionState = timingIndex.length / 3 - 1 - 1;
                    }
                    // Stepping back in mode 9 moves further back past every option whose
                    // cellLocked entry is zero.
                    while (levelData[actionState] == 0) {
                        actionState--;
                    }
                } else {
                    actionState--;
                    if (animStep == 0 && !bossEnraged && timingIndex[3 * (actionState + 1)] == 5) {
                        actionState--;
                    }
                    if (animStep == 0 && !onlineEnabled && timingIndex[3 * (actionState + 1)] == 75) {
                        actionState--;
                    }
                    if (animStep == 0 && !DeviceInfo.isBonusAvailable() && timingIndex[3 * (actionState + 1)] == 15) {
                        actionState--;
                    }
                    // Going back wraps only after the skips, so a skip from index 0 still lands on
                    // the last option.
                    if (actionState < 0) {
                        actionState = timingIndex.length / 3 - 1 - 1;
                    }
                }
            }
            if (animStep == 14) {
                if (wasJustPressed(4112)) {
                    // In mode 14, left and right move this option's value within 0 to
                    // bonusTable[cursorIndex].length - 1.
                    activeButtons[actionState] = activeButtons[actionState] - 1 < 0 ? 0 : activeButtons[actionState] - 1;
                }
                if (wasJustPressed(8256)) {
                    activeButtons[actionState] = activeButtons[actionState] + 1 >= timingTable[actionState].length ? activeButtons[actionState] : activeButtons[actionState] + 1;
                    return;
                }
            }
        } else if (dialogPanelAnim.finished) {
            handleConfirmNavigation();
        }
    }

    private static void drawConfirmDialog() throws Exception {
        int lineHeight = sliderSprite.getHeight(0);
        dialogPanelAnim.draw(104, 104, 0, true);
        if (dialogPanelAnim.finished) {
            String text = getString(1, currentMode);
            short[] lines = sliderSprite.wrapText(text, 120);
            sliderSprite.setPalette(1);
            sliderSprite.drawWrappedText(graphics, text, lines, 104, 87, 0, -1, 3);
            // Row positions scale with the font's line height. For a line height of 10, yesY is
            // 147, noY is 187, and the marker is drawn 11 below each.
            int yesY = 77 + lineHeight * 7;
            int noY = yesY + 10 + lineHeight * 3;
            if (cursorIndex == 0) {
                arrowSprite.drawFrame(graphics, 0, 104, yesY + 9 + 2, 0);
            } else {
                arrowSprite.drawFrame(graphics, 0, 104, noY + 9 + 2, 0);
            }
            if (menuOpen) {
                sliderSprite.drawString(graphics, getString(0, 3), 104, noY + lineHeight + 0, 17);
                return;
            }
            sliderSprite.drawString(graphics, getString(1, 47), 104, yesY + lineHeight + 3, 17);
            sliderSprite.drawString(graphics, getString(1, 48), 104, noY + lineHeight + 3, 17);
        }
    }

    private static void handleConfirmNavigation() throws Exception {
        // A completed board turns the dialog into a single-label notice, so the choice cannot
        // move.
        if (menuOpen) {
            return;
        }
        if (wasJustPressed(2304)) {
            // The choice only ever holds 0 or 1 and wraps in both directions.
            cursorIndex++;
            if (cursorIndex >= 2) {
                cursorIndex = 0;
                return;
            }
        } else if (wasJustPressed(1028)) {
            cursorIndex--;
            if (cursorIndex < 0) {
                cursorIndex = 1;
            }
        }
    }

    // Opens a yes/no confirmation for the given message
    private static void askConfirm(int messageId) throws Exception {
        // Starts with the second choice (1) highlighted, so the action only runs once the user
        // moves to choice 0 and selects it.
        cursorIndex = 1;
        currentMode = messageId;
        menuOpen = false;
        // Screen 16 opens the dialog without the sound and without restarting the menu animation.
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
        // From the title screen, the choice becomes the level of a new game. Otherwise it is
        // stored in bonus.
        if (wasJustPressed(49184)) {
            if (rankedGame) {
                bossDefeated = false;
                cursorX = onlineMenuRow;
                boardDirty = false;
                boardOffsetX = 0;
                beginTransition(7, 0);
            } else {
                rankingLevel = onlineMenuRow;
                resetToMain();
            }
        }
        if (wasJustPressed(65536)) {
            // The shared selection index is set back to 0 so the next screen starts on its first
            // entry.
            onlineMenuRow = 0;
            resetToMain();
            clearInput();
            setKeyState(105);
        }
    }

    private static void drawOnlineLevelList() throws Exception {
        drawBackground2();
        drawFooter();
        for (int i1 = 0; i1 < 5; i1++) {
            String label = getString(1, 27 + i1);
            if (onlineMenuRow == i1) {
                frameSprites.setPalette(0);
                // Rows are 25 apart starting at 66, so entry 4 sits at 166. The labels are strings
                // 27 to 31.
                frameSprites.drawFrame(graphics, 6, 104, 66 + i1 * 25, 0);
            }
            drawMenuText(sliderSprite, 0, label, 104, 66 + i1 * 25, 3);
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
                    // bestTime3 is shared by several selection screens, so it is cleared before
                    // leaving this one.
                    onlineMenuRow = 0;
                    switchScreen(26);
                    return;
                case 1:
                    rankedGame = false;
                    onlineMenuRow = 0;
                    listScrolling = true;
                    // With a saved game, play continues directly instead of opening page 120.
                    if (onlineService.savedGame) {
                        goBack();
                        return;
                    }
                    setKeyState(120);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawModeSelect() throws Exception {
        drawBackground2();
        drawFooter();
        int[] labelIds = {20, 4};
        for (int i1 = 0; i1 < 2; i1++) {
            String label = getString(1, labelIds[i1]);
            if (onlineMenuRow == i1) {
                frameSprites.setPalette(0);
                // These two rows sit 30 lower than the level list, at 96 and 121.
                frameSprites.drawFrame(graphics, 6, 104, 66 + i1 * 25 + 30, 0);
            }
            drawMenuText(sliderSprite, 0, label, 104, 66 + i1 * 25 + 30, 3);
            drawSoftKeyLabels(1, 4);
        }
    }

    private static void openExternal() {
        clearInput();
        releaseGameSprites();
        showNewBadge = false;
        setKeyState(1);
        // glyphs[10] is passed to DeviceInfo.open after input is cleared and the game sprites are
        // released.
        String text = new String(charGrid[10]);
        DeviceInfo.open(text, 0);
        screenId = 13;
    }

    private static void updateLoading() throws Exception {
        // Large images from the previous screen are dropped and collected before loading starts,
        // to free heap.
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (optionSprite != null) {
            optionSprite = null;
            System.gc();
        }
        // Step 6 ends loading and -1 stops it. runLoadingStep returns the next step, and it still
        // runs once more after step 6.
        if (infoX == 6) {
            infoPages = 0;
            switchScreen(35);
            infoY = 100;
        } else if (infoX == -1) {
            return;
        }
        infoX = runLoadingStep(infoX);
    }

    private static void updateIntro() throws Exception {
        if (infoX == 6) {
            balance = 6;
            bestStreak = 6;
            openOptions();
            infoY = 100;
        } else if (infoX == -1) {
            return;
        }
        infoX = runIntroStep(infoX);
    }

    private static void updateTitleLoad() throws Exception {
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (optionSprite != null) {
            optionSprite = null;
            System.gc();
        }
        if (infoX == 6) {
            switchScreen(15);
            // The game starts straight away when the selected option's third value is 25 and both
            // effectsOn and firstRun are set.
            if (timingIndex[3 * (actionState + 1) + 2] == 25 && bossVisible && scoreDirty) {
                setFlags(true, false);
                enterState(5);
            }
            infoY = 100;
        } else if (infoX == -1) {
            return;
        }
        infoX = runTitleStep(infoX);
    }

    private static void releaseAllSprites() {
        rankSprite = null;
        exitSprite = null;
        playerAnim = null;
        enemyAnim = null;
        bossAttackAnim = null;
        hitAnim = null;
        cardSprite = null;
        buttonUp = null;
        buttonDown = null;
        backgroundSprite = null;
        bulletAnim = null;
        logoSprite = null;
        arriveAnim = null;
        titleSprite = null;
        flyAnim = null;
        boardOverlay = null;
        bannerSprite = null;
        flashSprite = null;
        waitAnim = null;
        deathAnim = null;
        standAnim = null;
        glowSprite = null;
        cursorSprite = null;
        bossAttackD = null;
        bossAttackC = null;
        boardSprite = null;
        shadowSprite = null;
        useItemAnim = null;
        questionAnim = null;
        giveItemAnim = null;
        moveAnim = null;
        spriteBank = null;
        cursorFrameSprite = null;
        fontSprite = null;
        itemAnim = null;
        defendAnim = null;
        achievementSprite = null;
        achievementAnim = null;
        rankAnim = null;
        bonusAnim = null;
        comboAnim = null;
        cellSprites = null;
        capsule = null;
        downArrowSprite = null;
        scrollAnim = null;
        animationBank = null;
        // Background images are released here too. Collection runs after every reference has been
        // cleared.
        releaseBackground();
        System.gc();
    }

    private static void releaseBackground() {
        leftArrowSprite = null;
        panelAnim = null;
        panelSprite = null;
        bitmapFrames = null;
        System.gc();
    }

    private static void loadSheet(int sheet) throws Exception {
        // Sheet numbers 0, 1 and 2 match slots 0, 1 and 2 of sheetIndexes.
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
        // Standard mode means screen state 0 or phase one.
        if (boardOffsetX != 0 && !isPhaseOne()) {
            return false;
        }
        return true;
    }

    private static void loadBackgroundSheet() throws Exception {
        loadResource("/7");
        boardSprite = new Sprite();
        // With no stored choice, standard non-campaign play uses page 2 and everything else uses
        // page 0. A stored choice is capped at 3.
        if (spawnCounts[2] == -1) {
            if (isStandardMode() && !boardDirty) {
                cursorCol = 2;
                boardSprite.load(readBytes(cursorCol), 0);
            } else {
                cursorCol = 0;
                boardSprite.load(readBytes(cursorCol), 0);
            }
        } else {
            if (spawnCounts[2] > 3) {
                spawnCounts[2] = 3;
            }
            cursorCol = 0 + spawnCounts[2];
            // The bytes must be read before the stream is closed. The frame is built after
            // closing, and freeData runs last so it only drops the loaded raw data.
            boardSprite.load(readBytes(cursorCol), 0);
        }
        closeStream();
        boardSprite.buildPalette(0, 0, -1, -1);
        boardSprite.finishLoading();
    }

    private static void loadFrameSheet() throws Exception {
        loadResource("/8");
        bossAttackC = new Sprite();
        // With no stored choice, standard non-campaign play uses scheme 1 and everything else uses
        // scheme 0. A stored choice is capped at 1.
        if (spawnCounts[1] == -1) {
            if (isStandardMode() && !boardDirty) {
                cursorY = 1;
                bossAttackC.load(readBytes(cursorY), 0);
            } else {
                cursorY = 0;
                bossAttackC.load(readBytes(cursorY), 0);
            }
        } else {
            if (spawnCounts[1] > 0) {
                spawnCounts[1] = 1;
            }
            cursorY = 0 + spawnCounts[1];
            bossAttackC.load(readBytes(cursorY), 0);
        }
        closeStream();
        bossAttackC.buildPalette(0, 0, -1, -1);
        bossAttackC.finishLoading();
    }

    /**
     * Releases only the background and extra sprites. The rest stay loaded.
     */
    private static void releaseGameSprites() {
        releaseBackground();
        releaseBoardSprites();
        System.gc();
    }

    private static void loadCellSheet() throws Exception {
        exitSprite = new Sprite();
        loadResource("/3");
        // Slot 0 is used as an offset with no clamp or -1 check, so it must hold a valid page
        // index.
        exitSprite.load(readBytes(0 + spawnCounts[0]), 0);
        closeStream();
        for (int i1 = 0; i1 < exitSprite.paletteCount; i1++) {
            exitSprite.buildPalette(i1, 0, -1, -1);
        }
        exitSprite.finishLoading();
    }

    // Performs one loading step per call and returns the step to run next.
    private static int runLoadingStep(int step) throws Exception {
        // Dropping the lock sprite and its animation before System.gc() lets that memory be
        // reclaimed before the next resource is read. This runs on every call, not just the first.
        if (downArrowSprite != null) {
            downArrowSprite = null;
            scrollAnim = null;
        }
        System.gc();
        switch (step) {
            case 0:
                saveProgress();
                releaseAllSprites();
                // bonusFrame = -1 marks that no name entry is pending. handleSoundMenu checks this
                // value before starting one.
                cursorRow = 0;
                dropSpeed = -1;
                break;
            case 1:
                // fadeTimer rises at each step (15, 35, 40, 50, 75, 100) and holds at 100 for the
                // last two steps.
                infoY = 15;
                cursorRow = 0;
                break;
            case 2:
                // Step 2 spans two calls. The first call reads the cell sprites and leaves
                // phaseStep at 1, so the step number is returned unchanged. The second call builds
                // the palettes and resets phaseStep to 0, which lets the step advance.
                cursorRow++;
                if (cursorRow == 1) {
                    exitSprite = new Sprite();
                    loadResource("/3");
                    final byte[] data = readBytes(0 + spawnCounts[0]);
                    exitSprite.load(data, 0);
                    closeStream();
                    infoY = 35;
                } else if (cursorRow >= 2) {
                    for (int i = 0; i < exitSprite.paletteCount; ++i) {
                        exitSprite.buildPalette(i, 0, -1, -1);
                    }
                    exitSprite.finishLoading();
                    cursorRow = 0;
                    infoY = 40;
                }
                break;
            case 3:
                cardSprite = new Sprite();
                buttonUp = new Sprite();
                buttonDown = new Sprite();
                backgroundSprite = new Sprite();
                spriteBank = new Sprite[2];
                animationBank = new Animation[2];
                loadResource("/6");
                // The loop runs once, for activePanel only. The other slot of the two-element
                // arrays stays null, unlike the title sequence, which fills both.
                for (int j = attempts; j <= attempts; ++j) {
                    if (j == attempts) {
                        spriteBank[j] = new Sprite();
                        spriteBank[j].load(readBytes(0 + j), 0);
                        spriteBank[j].buildPalette(0, 0, -1, -1);
                        spriteBank[j].finishLoading();
                        animationBank[j] = new Animation(spriteBank[j]);
                    }
                }
                // The card and button data are read only while "/6" is still open. The animations
                // wrapping them are created after the stream closes, under the same condition.
                if (boardOffsetX != 0 && !isPhaseOne()) {
                    cardSprite.load(readBytes(2), 0);
                    buttonUp.load(readBytes(3), 0);
                    buttonDown.load(readBytes(4), 0);
                    backgroundSprite.load(readBytes(5), 0);
                }
                closeStream();
                if (boardOffsetX != 0 && !isPhaseOne()) {

                    playerAnim = new Animation(cardSprite);
                    enemyAnim = new Animation(buttonUp);
                    bossAttackAnim = new Animation(buttonDown);
                    hitAnim = new Animation(backgroundSprite);
                }
                infoY = 50;
                cursorRow = 0;
                break;
            case 4:
                boardSprite = new Sprite();
                bossAttackC = new Sprite();
                bossAttackD = new Sprite();
                cursorSprite = new Sprite();
                glowSprite = new Sprite();
                bannerSprite = new Sprite();
                flashSprite = new Sprite();
                boardOverlay = new Sprite();
                titleSprite = new Sprite();

                // arrowSprite, capsule and fillSprite exist only under this condition. The load at
                // the second check and the palette build at the third use the same test, and all
                // three must stay identical or those calls hit null.
                if (boardOffsetX == 4 || isPhaseTwo()) {
                    cursorFrameSprite = new Sprite();
                    cellSprites = new Sprite();
                    capsule = new Sprite();
                }

                logoSprite = new Sprite();
                fontSprite = new Sprite();
                shadowSprite = new Sprite();
                loadResource("/7");
                if (boardDirty) {
                    // Difficulty is clamped to 3. For example, difficulty2 = 5 reads entry 3, so
                    // only entries 0 to 3 of "/7" are used.
                    boardSprite.load(readBytes(0 + ((attemptCount >= 4 ? 3 : attemptCount))), 0);
                } else if (spawnCounts[2] == -1) {
                    if (isStandardMode()) {
                        boardSprite.load(readBytes(2), 0);
                    } else {
                        boardSprite.load(readBytes(0), 0);
                    }
                } else {
                    boardSprite.load(readBytes(0 + spawnCounts[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (spawnCounts[1] == -1) {
                    if (isStandardMode() && !boardDirty) {
                        cursorY = 1;
                        bossAttackC.load(readBytes(cursorY), 0);
                    } else {
                        cursorY = 0;
                        bossAttackC.load(readBytes(cursorY), 0);
                    }
                } else {
                    // Any positive choice is written back as 1. colorScheme therefore ends as 0 or
                    // 1 whether the choice was -1, 0 or larger.
                    if (spawnCounts[1] > 0) {
                        spawnCounts[1] = 1;
                    }
                    cursorY = 0 + spawnCounts[1];
                    bossAttackC.load(readBytes(cursorY), 0);
                }
                closeStream();
                loadResource("/9");
                bossAttackD.load(readBytes(0), 0);
                cursorSprite.load(readBytes(1), 0);
                glowSprite.load(readBytes(2), 0);
                bannerSprite.load(readBytes(3), 0);
                flashSprite.load(readBytes(4), 0);
                boardOverlay.load(readBytes(5), 0);
                titleSprite.load(readBytes(6), 0);
                if (boardOffsetX == 4 || isPhaseTwo()) {
                    cursorFrameSprite.load(readBytes(7), 0);
                    cellSprites.load(readBytes(8), 0);
                    // The index is 8 plus difficulty2 + 1, capped at 4. For example, difficulty2 =
                    // 0 reads entry 9, and difficulty2 of 3 or more reads entry 12, so entries 9
                    // to 12 are the only ones used here.
                    capsule.load(readBytes(8 + ((attemptCount + 1 > 4) ? 4 : (attemptCount + 1))), 0);
                }
                logoSprite.load(readBytes(13), 0);




                shadowSprite.load(readBytes(14), 0);
                fontSprite.load(readBytes(15), 0);
                closeStream();

                // Palettes are built only after "/9" is closed. Every readBytes call for this step
                // must come before that closeStream.
                boardSprite.buildPalette(0, 0, -1, -1);
                boardSprite.finishLoading();
                bossAttackC.buildPalette(0, 0, -1, -1);
                bossAttackC.finishLoading();
                bossAttackD.buildPalette(0, 0, -1, -1);
                bossAttackD.finishLoading();
                cursorSprite.buildPalette(0, 0, -1, -1);
                cursorSprite.finishLoading();
                glowSprite.buildPalette(0, 0, -1, -1);
                glowSprite.finishLoading();

                deathAnim = new Animation(bossAttackD);
                waitAnim = new Animation(cursorSprite);

                standAnim = new Animation(glowSprite);
                standAnim.setAnimation(0, true);


                bannerSprite.buildPalette(0, 0, -1, -1);
                bannerSprite.finishLoading();
                boardOverlay.buildPalette(0, 0, -1, -1);
                boardOverlay.finishLoading();
                flyAnim = new Animation(boardOverlay);
                titleSprite.buildPalette(0, 0, -1, -1);
                titleSprite.finishLoading();
                arriveAnim = new Animation(titleSprite);

                if (boardOffsetX == 4 || isPhaseTwo()) {
                    cursorFrameSprite.buildPalette(0, 0, -1, -1);
                    cursorFrameSprite.finishLoading();
                    itemAnim = new Animation(cursorFrameSprite);
                    questionAnim = new Animation(cursorFrameSprite);

                    giveItemAnim = new Animation(cursorFrameSprite);
                    moveAnim = new Animation(cursorFrameSprite);
                    questionAnim.flipped = true;
                    giveItemAnim.flipped = true;
                    moveAnim.flipped = true;

                }

                bulletAnim = new Animation(logoSprite);
                useItemAnim = new Animation(shadowSprite);


                defendAnim = new Animation(fontSprite);


                infoY = 75;
                cursorRow = 0;
                break;
            case 5:
                cursorRow = 0;
                infoY = 100;
                break;
            case 6:
                infoY = 100;
                cursorRow = 0;
                // Step 6 is terminal. It returns 6 on every call from then on, so the caller can
                // poll it repeatedly after loading ends.
                return 6;
        }
        // The step advances only when a case has reset phaseStep to 0. This lets one step be split
        // over several calls without the caller knowing.
        if (cursorRow == 0) {
            ++step;
        }
        return step;
    }

    private static int runIntroStep(int step) throws Exception {
        switch (step) {
            // Unlike the loading sequence, every step here finishes in one call, so the step
            // always advances by one until the terminal step 6.
            case 0:
                saveProgress();
                releaseAllSprites();
                break;
            case 1:
                releaseBoardSprites();
                infoY = 15;
                break;
            case 2:
                exitSprite = new Sprite();
                loadResource("/3");
                final byte[] imageData2 = readBytes(0 + spawnCounts[0]);
                exitSprite.load(imageData2, 0);
                closeStream();
                for (int k = 0; k < exitSprite.paletteCount; ++k) {
                    exitSprite.buildPalette(k, 0, -1, -1);
                }
                exitSprite.finishLoading();
                infoY = 35;
                break;

            case 3:
                boardSprite = new Sprite();
                bossAttackC = new Sprite();
                bannerSprite = new Sprite();
                loadResource("/7");
                if (boardDirty) {
                    boardSprite.load(readBytes(0 + attemptCount), 0);
                } else if (spawnCounts[2] == -1) {
                    if (isStandardMode()) {
                        boardSprite.load(readBytes(2), 0);
                    } else {
                        boardSprite.load(readBytes(0), 0);
                    }
                } else {
                    boardSprite.load(readBytes(0 + spawnCounts[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (spawnCounts[1] == -1) {
                    if (isStandardMode() && !boardDirty) {
                        cursorY = 1;
                        bossAttackC.load(readBytes(cursorY), 0);
                    } else {
                        cursorY = 0;
                        bossAttackC.load(readBytes(cursorY), 0);
                    }
                } else {
                    if (spawnCounts[1] > 0) {
                        spawnCounts[1] = 1;
                    }
                    cursorY = 0 + spawnCounts[1];
                    bossAttackC.load(readBytes(cursorY), 0);
                }
                closeStream();
                loadResource("/9");

                bannerSprite.load(readBytes(3), 0);
                closeStream();

                infoY = 50;
                break;
            case 4: {
                boardSprite.buildPalette(0, 0, -1, -1);
                boardSprite.finishLoading();
                bossAttackC.buildPalette(0, 0, -1, -1);
                bossAttackC.finishLoading();
                bannerSprite.buildPalette(0, 0, -1, -1);
                bannerSprite.finishLoading();
                // A fresh board is created and filled from entry 0 of "/10". firedFlag and
                // currentLevel are reset before it is used.
                board = new Board();
                boardActive = false;

                cursorX = 0;

                loadResource("/10");
                final byte[] data = readBytes(0);
                board.load(data);
                closeStream();
                infoY = 75;
                break;
            }
            case 5:
                infoY = 100;
                break;
            case 6:
                infoY = 100;
                return 6;
        }
        ++step;
        return step;
    }

    /**
     * Drops the references created by the intro sequence, so a later System.gc() can reclaim them.
     */
    private static void releaseLoadingData() {
        board = null;
        exitSprite = null;
        boardSprite = null;
        bossAttackC = null;

        bannerSprite = null;
    }

    private static int runTitleStep(int step) throws Exception {
        switch (step) {
            case 0:
                saveProgress();
                releaseAllSprites();
                break;
            case 1:
                releaseBoardSprites();
                infoY = 15;
                break;
            case 2:
                loadFooterSprites();
                loadLockSprite();
                infoY = 35;
                break;
            case 3:
                loadResource("/6");
                spriteBank = new Sprite[2];
                animationBank = new Animation[2];
                // The title screen loads both panel backgrounds and their animations, not only the
                // active one.
                for (int l = 0; l < 2; ++l) {
                    spriteBank[l] = new Sprite();
                    spriteBank[l].load(readBytes(0 + l), 0);
                    spriteBank[l].buildPalette(0, 0, -1, -1);
                    spriteBank[l].finishLoading();
                    animationBank[l] = new Animation(spriteBank[l]);
                }
                closeStream();
                infoY = 50;
                break;
            case 4:
                infoY = 75;
                break;
            case 5:
                infoY = 100;
                break;
            case 6:
                infoY = 100;
                return 6;
        }
        ++step;
        return step;
    }

    private static void loadFooterSprites() throws Exception {
        loadResource("/15");
        panelSprite = new Sprite();
        panelSprite.load(readBytes(0), 0);
        panelSprite.buildPalette(0, 0, -1, -1);
        panelSprite.finishLoading();
        panelAnim = new Animation(panelSprite);
        leftArrowSprite = new Sprite();
        leftArrowSprite.load(readBytes(1), 0);
        leftArrowSprite.buildPalette(0, 0, -1, -1);
        leftArrowSprite.finishLoading();
        arrowAnim = new Animation(rightArrowSprite);
        upArrowSprite = new Sprite();
        upArrowSprite.load(readBytes(3), 0);
        upArrowSprite.buildPalette(0, 0, -1, -1);
        upArrowSprite.finishLoading();
        closeStream();
    }

    private static void loadLockSprite() throws Exception {
        loadResource("/16");
        downArrowSprite = new Sprite();
        // Difficulty is clamped to 3 here as well. For example, difficulty2 = 4 loads entry 3 of
        // "/16".
        final byte[] data = readBytes(0 + ((attemptCount >= 4) ? 3 : attemptCount));
        downArrowSprite.load(data, 0);
        downArrowSprite.buildPalette(0, 0, -1, -1);
        downArrowSprite.finishLoading();
        scrollAnim = new Animation(downArrowSprite);
        closeStream();
    }

    private static void handleTitleInput2() throws Exception {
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

    private static void drawSplashScreen() throws Exception {
        setDrawColor(0);
        fillRectangle(0, 0, 208, 208);
        // 104 is half of the 208 filled above, so the text is centred on that square.
        drawMenuText(helpSprite, 0, getString(0, 8), 104, 104, 3);
        drawSoftKeyLabels(9, 10);
    }

    private static void handleMenuInput2() throws Exception {
        if (wasJustPressed(65536)) {
            changeScene(6, 0, popPage());
            return;
        }
        if (wasJustPressed(32768)) {
            return;
        }
        if (wasJustPressed(4112)) {
            delayTicks = ((delayTicks - 1 >= 0) ? (delayTicks - 1) : delayTicks);
            return;
        }
        if (wasJustPressed(8256)) {
            // pageIndex stays within 0 to 9. This matches the ten pages counted in drawPageMenu.
            delayTicks = ((delayTicks + 1 < 10) ? (delayTicks + 1) : delayTicks);
            return;
        }
    }

    private static void drawPageMenu() throws Exception {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        pageSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(helpSprite, 0, getString(1, 11), 104, 22, 17);
        String text = getString(1, 111 + delayTicks);
        // Only the first "XXX" is replaced. index + 3 skips the three placeholder characters.
        final int index = text.indexOf("XXX");
        if (index != -1) {
            String appProperty = null;

            try {
                // If reading the property throws, the fixed literal below is shown instead.
                appProperty = ((MIDlet) GloftPLS2.instance).getAppProperty("MIDlet-Version");
            } catch (Exception ex) {
                appProperty = "0.2.2";
            }
            text = new StringBuffer().append(text.substring(0, index)).append(appProperty).append(text.substring(index + 3)).toString();
        }
        final short[] lines = sliderSprite.wrapText(text, 188);
        sliderSprite.setPalette(0);
        sliderSprite.drawWrappedText(graphics, text, lines, 104, 104, 0, -1, 3);
        drawMenuText(sliderSprite, 0, new StringBuffer().append(delayTicks + 1).append(" / ").append(10).toString(), 104, 187, 33);
        // The back arrow is hidden on the first page and the forward arrow on the last page, index
        // 9.
        if (delayTicks != 0) {
            frameSprites.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (delayTicks < 9) {
            frameSprites.drawFrame(graphics, 9, 122, 183, 0);
        }
        drawSoftKeyLabels(-1, 2);
    }

    private static void handlePageInput() throws Exception {
        if (wasJustPressed(65536)) {
            if (animStep == 0) {
                changeScene(6, 0, popPage());
            } else {
                changeScene(16, 21, popPage());
            }
            return;
        }
        if (wasJustPressed(32768)) {
            return;
        }
        if (wasJustPressed(4112)) {
            delayTicks = ((delayTicks - 1 >= 0) ? (delayTicks - 1) : delayTicks);
            // Page 4 is skipped in both directions. Moving back from 5 lands on 3, and moving
            // forward from 3 lands on 5, so pages run 0 to 5 without 4.
            if (delayTicks == 4) {
                delayTicks = 3;
            }
            return;
        }
        if (wasJustPressed(8256)) {
            // The upper bound is 6, so pageIndex stops at 5. Pressing again at 5 leaves it
            // unchanged.
            delayTicks = ((delayTicks + 1 < 6) ? (delayTicks + 1) : delayTicks);
            if (delayTicks == 4) {
                delayTicks = 5;
            }
            return;
        }
    }

    private static void drawMenuScreen() throws Exception {
        if (backgroundLayer == null) {
            // Without a background layer, the board or frame is painted only once after needsMenu
            // is set. The flag is then cleared, so later frames draw the menu over what is already
            // there.
            if (crateFalling) {
                if (boardOffsetX != 7) {
                    drawBoard();
                    renderBoard(board);
                } else if (boardOffsetX == 7) {
                    paintFrame();
                }
                crateFalling = false;
            }
        } else {
            backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        }
        pageSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(helpSprite, 0, getString(1, 121 + delayTicks), 104, 22, 17);
        drawMenuText(sliderSprite, 0, getString(1, 127 + delayTicks), 104, 104, 3);
        // The shown number is capped at 5. For example, pageIndex 5 gives 6, which is shown as 5,
        // so a sequence that skips index 4 still counts 1 to 5.
        drawMenuText(sliderSprite, 0, new StringBuffer().append(delayTicks + 1 > 5 ? 5 : delayTicks + 1).append(" / ").append("5").toString(), 104, 187, 33);
        if (delayTicks != 0) {
            frameSprites.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (delayTicks < 5) {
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
        drawMenuText(helpSprite, 0, getString(1, 8), 104, 10, 17);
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
        chunkOffsets = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            chunkOffsets[i] = values[i];
        }
        animationBank[attempts].setAnimation(chunkOffsets[5], true);
        isWaiting = false;
        if (chunkOffsets[3] != -1) {
            isWaiting = true;
            bannerTimer = 0;
            playerName = getString(2, chunkOffsets[3]);
            if (chunkOffsets[0] == 0) {
                String[] args = new String[1];
                args[0] = new StringBuffer().append("").append(formatScore(extraIndex)).toString();
                playerName = formatMessage(playerName, args);
            } else if (chunkOffsets[0] == 15) {
                String[] args = new String[1];
                if (boardDirty) {
                    args[0] = "60";
                } else {
                    args[0] = new StringBuffer().append("").append(timingTable[2][activeButtons[2]]).toString();
                }
                playerName = formatMessage(playerName, args);
            } else if (chunkOffsets[0] == 16) {
                if (bossTimer != 0) {
                    String[] args = new String[1];
                    args[0] = new StringBuffer().append("").append(bossTimer).toString();
                    playerName = formatMessage(playerName, args);
                    saveProgress();
                    if (boardDirty) {
                        // The threshold index is 4 * difficulty2 + 2 * cursorRow + 1. For example,
                        // difficulty2 = 1 and cursorRow = 1 read entry 7, so only odd slots are
                        // used, two per row and four per difficulty. Reaching the threshold plays
                        // slot 1; otherwise slot 2 plays.
                        if (bossTimer >= levelTable[4 * attemptCount + 2 * introStep + 1]) {
                            playSoundSlot(1);
                        } else {
                            playSoundSlot(2);
                        }
                    } else {
                        playSoundSlot(1);
                    }
                } else {
                    playerName = getString(2, 84);
                }
            } else if (chunkOffsets[0] == 6) {
                saveProgress();
                if (boardOffsetX == 4) {
                    if (Board.duelBalance > 0) {
                        playSoundSlot(1);
                    } else {
                        playSoundSlot(2);
                    }
                } else {
                    playSoundSlot(1);
                }
            } else if (chunkOffsets[0] == 17) {
                if (boardOffsetX == 3) {
                    saveProgress();
                    playSoundSlot(2);
                }
            } else if (chunkOffsets[0] == 20 || chunkOffsets[0] == 21) {
                saveProgress();
                if (achievementShown) {
                    playSoundSlot(1);
                } else {
                    playSoundSlot(2);
                }
            }
            animPhase = playerName.length();
            levelName = playerName;
            setPageType(3);
        }
        // The mistake count is reset whether or not the screen carries text.
        optionIndex = 0;
    }

    private static void handleSelectedOption() throws Exception {
        updateScroll();
        // Kinds without a case, such as 2 and 3, do nothing here beyond updateScroll.
        switch (chunkOffsets[0]) {
            case 0: {
                returnToMenu();
                break;
            }
            case 1: {
                handleSoundMenu();
                break;
            }
            case 4: {
                handleGameMenu();
                break;
            }
            case 5: {
                handleStageInput();
                break;
            }
            case 6: {
                handleMenuInput();
                break;
            }
            case 7: {
                handleResultInput();
                break;
            }
            case 8: {
                returnToMenu();
                break;
            }
            case 9: {
                handleContinueInput();
                break;
            }
            case 10: {
                waitForLoad();
                break;
            }
            case 11: {
                returnToMenu();
                break;
            }
            case 12: {
                handleNewGameInput();
                break;
            }
            case 13: {
                waitForSaveChoice();
                break;
            }
            case 14: {
                returnToMenu();
                break;
            }
            case 15: {
                returnToMenu();
                break;
            }
            case 16: {
                handleLevelSelect();
                break;
            }
            case 17: {
                handleStatusInput();
                break;
            }
            case 18: {
                handleGridInput();
                break;
            }
            case 19: {
                returnToMenu();
                break;
            }
            case 20: {
                handleConfirmInput();
                break;
            }
            case 21: {
                handleConfirmInput();
                break;
            }
        }
    }

    private static void drawOptionScreen() throws Exception {
        setClipRect(0, 0, 208, 208);
        if (infoPage == 22) {
            paintBackdrop();
        } else {
            drawBoard();
        }
        switch (chunkOffsets[0]) {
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
                drawBestTime();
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
                drawEnding();
                break;
            }
            case 20: {
                drawSummary();
                break;
            }
        }
        // Kind 18 draws its animation at a different position and draws the message by string id,
        // instead of the paged text used by every other kind.
        if (chunkOffsets[0] == 18) {
            animationBank[attempts].draw(238, 154, 0, isWaiting);
            updateHighScores(chunkOffsets[3]);
        } else {
            animationBank[attempts].draw(228, 150, 0, isWaiting);
            drawPage(6);
        }
        // Only layouts 0, 2 and 3 draw soft keys. Any other value leaves them undrawn.
        if (chunkOffsets[4] == 0) {
            drawSoftKeyLabels(9, -1);
        }
        if (chunkOffsets[4] == 2) {
            drawSoftKeyLabels(9, 10);
        }
        if (chunkOffsets[4] == 3) {
            drawSoftKeyLabels(-1, -1);
        }
    }

    private static void returnToMenu() throws Exception {
        // 49184 is 32768 + 16384 + 32, so the press tested as 32768 elsewhere also dismisses this
        // screen.
        if (wasJustPressed(49184)) {
            switchScreen(chunkOffsets[2]);
        }
    }

    private static void drawStatsPanel() throws Exception {
        pageSprite.drawFrame(graphics, 51, 104, 104, 0);
        drawMenuText(sliderSprite, 0, getString(2, 25), 16, 38, 20);

        drawMenuText(sliderSprite, 0, getString(1, 27 + cursorX), 16, 47, 20);
        drawMenuText(sliderSprite, 0, new StringBuffer().append(getString(2, 26)).append(":").toString(), 16, 65, 20);

        // The figure shown is 81 minus cellCount. For example, a cellCount of 30 displays 51.
        drawMenuText(sliderSprite, 0, new StringBuffer().append("").append(81 - board.givenCount).toString(), 16, 74, 20);
        drawMenuText(sliderSprite, 0, new StringBuffer().append(getString(2, 27)).append(":").toString(), 16, 95, 20);
        drawMenuText(sliderSprite, 0, new StringBuffer().append("").append(waitTicks).toString(), 16, 104, 20);
    }

    private static void handleSoundMenu() throws Exception {
        // The two presses are tested independently rather than with else. If both bits are set in
        // one frame, both branches run.
        if (wasJustPressed(32768)) {
            playEffect(6);
            // Progress is persisted before the scene changes, and only for screenState 0 outside
            // the campaign.
            if (boardOffsetX == 0 && !boardDirty) {
                persistState(2);
            }
            changeScene(chunkOffsets[2], 0, 0);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            // A pending name entry is started before the scene change. bonusFrame is -1 when none
            // is pending.
            if (dropSpeed != -1) {
                beginNameEntry(dropSpeed);
                setPageType(1);
            }
            changeScene(chunkOffsets[1], 5, popPage());
        }
    }

    private static void handleGameMenu() throws Exception {
        if (wasJustPressed(49184)) {
            // Audio is stopped before the effect plays, so the effect is not cut off by the stop.
            SoundPlayer.stop();
            playEffect(6);
            if (boardOffsetX == 0 && !boardDirty) {
                persistState(2);
            }
            switchScreen(chunkOffsets[2]);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(chunkOffsets[1], 5, popPage());
        }
    }

    private static void copyPendingText() {
        // A null message leaves the previous playerName in place.
        if (levelName != null) {
            statusText = levelName;
        }
    }

    /**
     * Shop input. Up and down wrap the cursor over rows 0..2 and show the tip for the new row.
     * Confirm buys the row if it is available and affordable. The right soft key closes the shop.
     */
    private static void handleStageInput() throws Exception {
        if (wasJustPressed(1028)) { // 上
            optionIndex = (optionIndex - 1 < 0) ? 2 : optionIndex - 1;
            beginNameEntry(chunkOffsets[3] + optionIndex);
        }
        if (wasJustPressed(2304)) { // 下
            optionIndex = (optionIndex + 1 > 2) ? 0 : optionIndex + 1;
            beginNameEntry(chunkOffsets[3] + optionIndex);
        }
        if (wasJustPressed(32768) || wasJustPressed(16416)) { // 左软键或回车
            switch (optionIndex) {
                case 0:
                    // The hint check comes before the coin check, so no coins are spent when
                    // nothing can be hinted at the cursor cell.
                    if (!board.isEmpty(bonusPoints, bonusCount)) {
                        playEffect(7);
                        beginNameEntry(33);
                    } else {
                        if (waitTicks >= stepOrder[optionIndex]) {
                            playEffect(11);
                            waitTicks -= stepOrder[optionIndex];
                            // The amount spent is also added to attempts, so buying counts against
                            // the player's tally by its price.
                            actionType += stepOrder[optionIndex];
                            switchScreen(chunkOffsets[1]);
                            changeState(5);
                            waitAnim.setAnimation(3, true);
                            short[] hints = board.getHints(bonusPoints, bonusCount);
                            // Zero hints use string 40. One hint gives string 35, the value, a
                            // line break and string 36. Several hints put string 38 between the
                            // values and end with string 37. For hints {3, 7} the text is S35 + "3
                            // " + S38 + " " + "7  " + "\n" + S37.
                            if (hints.length == 0) {
                                levelName = getString(2, 40);
                            } else if (hints.length == 1) {
                                levelName = getString(2, 35) + hints[0] + "\n" + getString(2, 36);
                            } else {
                                levelName = getString(2, 35);

                                for (int i = 0; i < hints.length; ++i) {
                                    levelName = levelName + hints[i] + " ";
                                    if (i != hints.length - 1) {
                                        levelName = levelName + getString(2, 38);
                                    }
                                    levelName = levelName + " ";
                                }
                                levelName = levelName + "\n";
                                levelName = levelName + getString(2, 37);
                            }
                            setFlags(true, false);
                            setPageType(1);
                        } else {
                            playEffect(7);
                            beginNameEntry(34);
                        }
                        // Runs after both a purchase and a refused purchase, but only when a hint
                        // was available.
                        copyPendingText();
                    }
                    break;
                case 1:
                    if (waitTicks >= stepOrder[optionIndex]) {
                        playEffect(12);
                        waitTicks -= stepOrder[optionIndex];
                        actionType += stepOrder[optionIndex];
                        switchScreen(chunkOffsets[1]);
                        changeState(6);
                    } else {
                        playEffect(7);
                        beginNameEntry(34);
                    }
                    break;
                case 2:
                    switchScreen(chunkOffsets[1]);
                    changeState(17);
                    break;
            }
        }
        if (wasJustPressed(65536)) { // 右软键
            switchScreen(chunkOffsets[1]);
        }
    }

    private static void drawShop() throws Exception {
        pageSprite.drawFrame(graphics, 53, 104, 104, 0);
        pageSprite.setPalette(1);
        pageSprite.drawFrame(graphics, 54 + optionIndex, 104, 104, 0);
        pageSprite.setPalette(0);
        drawMenuText(sliderSprite, 0, getString(2, 27) + ": " + waitTicks, 20, 37, 20);
        // Font frame 1 marks the selected row and frame 0 marks the others.
        drawMenuText(helpSprite, optionIndex == 0 ? 1 : 0, getString(2, 29), 57, 53, 17);
        drawMenuText(helpSprite, optionIndex == 1 ? 1 : 0, getString(2, 30), 57, 74, 17);
        drawMenuText(helpSprite, optionIndex == 2 ? 1 : 0, getString(2, 31), 57, 95, 17);
        // Shows the price of the highlighted row from stepOrder.
        drawMenuText(sliderSprite, 0, getString(2, 28) + ": " + stepOrder[optionIndex], 20, 111, 20);
    }

    private static void handleMenuInput() throws Exception {
        if (wasJustPressed(49184)) { // 确认键或左软键
            if (boardOffsetX == 0) {
                int[] params = new int[]{18, -1, -1, 56, 0, 7};
                graphRevealWidth = 0;
                showMessage(20, params);
            } else if (boardOffsetX == 2) {
                changeSceneWithTransition(6, 7, 0, 114, 181);
            } else if (boardOffsetX == 3 || boardOffsetX == 4) {
                // A finished campaign board always saves progress. It also raises the unlocked
                // level when the board ended with cells remaining.
                if (boardOffsetX == 4 && boardDirty) {
                    beginTransition(25, 0);
                    enterState(hintsUsed);
                    resetCursor();
                    persistState(4);
                    if (Board.duelBalance > 0) {
                        // Unlocking only moves forward, to one past the current difficulty, and is
                        // capped at 6. For example, difficultyIndex 2 with unlockedLevel 3 becomes
                        // 4.
                        if (attemptCount + 1 >= lastAction) {
                            lastAction = attemptCount + 2;
                            if (lastAction > 6) {
                                lastAction = 6;
                            }
                        }
                        // Saved a second time so the raised unlockedLevel is written too. The
                        // first save ran before it changed.
                        persistState(4);
                    }
                } else {
                    if (boardOffsetX == 4 && Board.duelBalance <= 0) {
                        playEffect(6);
                        loadScreen(boardOffsetX);
                    } else {
                        int[] params = new int[]{7, -1, -1, 57, 2, 2};
                        showMessage(20, params);
                    }
                }
            }
        }
        // The right soft key leaves only from a finished, non-campaign board in mode 4.
        if (wasJustPressed(65536) && boardOffsetX == 4 && Board.duelBalance <= 0 && !boardDirty) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawStatus() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        int y = 0;
        if (boardOffsetX == 4) {
            drawMenuText(sliderSprite, 0, getString(2, 180), 28, 11, 20);
            drawMenuText(sliderSprite, 0, "" + boardTop, 154, 22, 24);
            drawMenuText(sliderSprite, 0, getString(2, 181), 28, 34, 20);
            drawMenuText(sliderSprite, 0, "" + dialogX, 154, 45, 24);
            drawMenuText(sliderSprite, 0, getString(2, 182), 28, 57, 20);
            drawMenuText(sliderSprite, 0, "" + hudX, 154, 68, 24);
            drawMenuText(sliderSprite, 0, getString(2, 183), 28, 80, 20);
            drawMenuText(sliderSprite, 0, "" + clearsThisRound, 154, 91, 24);
        } else {
            // Percentage of cells cleared. For example, 40 total with 10 remaining gives 75.
            queuedAction = safeDivide((bossSpeed - bossDamage) * 100, bossSpeed);
            flashSprite.drawFrame(graphics, 9 - lastFiredIndex, 104, 109, 0);
            y = 11;
            if (boardOffsetX == 3) {
                // Average milliseconds left per target unit. Each bonus counts as 5 seconds used.
                // For example, stageTarget 4, table value 30, totalTime 60000 and bonusCount 2
                // give (120000 - 70000) / 4 = 12500, shown as 12 seconds and 50 hundredths.
                long remainingMs = ((long) (cratesLeft * timingTable[2][activeButtons[2]] * 1000)
                        - (bonusStartTime + (long) (cursorRowX * 5 * 1000))) / (long) cratesLeft;
                drawMenuText(sliderSprite, 0, getString(2, 81) + ":", 28, y, 20);
                // The hundredths are remainingMs % 1000 / 10. A zero value prints as "00".
                drawMenuText(sliderSprite, 0, formatScore((int) remainingMs / 1000) + ","
                        + (remainingMs % 1000L / 10L == 0L ? "00" : "" + remainingMs % 1000L / 10L) + " "
                        + getString(2, 86), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(sliderSprite, 0, getString(2, 55) + ":", 28, y, 20);
                // The value y stays fixed at 45 while the label uses y. In mode 3 the label sits
                // at 34, so the value lands 11 below it.
                drawMenuText(sliderSprite, 0, "" + queuedAction + "%", 154, 45, 24);
                y = y + 23;
            } else {
                drawMenuText(sliderSprite, 0, getString(2, 53) + ":", 28, y, 20);
                drawMenuText(sliderSprite, 0, formatTime(timeMirror / 1000L), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(sliderSprite, 0, getString(2, 54) + ":", 28, y, 20);
                drawMenuText(sliderSprite, 0, "" + actionType, 154, 45, 24);
                y = y + 23;
                drawMenuText(sliderSprite, 0, getString(2, 55) + ":", 28, y, 20);
                drawMenuText(sliderSprite, 0, "" + queuedAction + "%", 154, 68, 24);
                y = y + 23;
            }
            drawMenuText(sliderSprite, 0, getString(2, 239), 28, y, 20);
        }
    }

    private static void handleStatusInput() throws Exception {
        if (wasJustPressed(49184) && (boardOffsetX == 3)) {
            loadScreen(boardOffsetX);
        }

        if (wasJustPressed(65536)) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawTimeStats() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        if (boardOffsetX == 3) {
            queuedAction = safeDivide((bossSpeed - bossDamage) * 100, bossSpeed);
            flashSprite.drawFrame(graphics, 9 - lastFiredIndex, 104, 109, 0);
            long remainingMs = ((long) (cratesLeft * timingTable[2][activeButtons[2]] * 1000)
                    - (bonusStartTime + (long) (cursorRowX * 5 * 1000))) / (long) cratesLeft;
            drawMenuText(sliderSprite, 0, getString(2, 81), 28, 11, 20);
            drawMenuText(sliderSprite, 0, formatScore((int) remainingMs / 1000) + ","
                    + (remainingMs % 1000L / 10L == 0L ? "00" : "" + remainingMs % 1000L / 10L) + " "
                    + getString(2, 86), 154, 22, 20);
            drawMenuText(sliderSprite, 0, getString(2, 55), 28, 34, 20);
            drawMenuText(sliderSprite, 0, "" + queuedAction + "%", 154, 45, 24);
            drawMenuText(sliderSprite, 0, getString(2, 239), 28, 57, 20);
        }
    }

    private static void handleResultInput() throws Exception {
        if (wasJustPressed(49184)) {
            playEffect(6);
            if (chunkOffsets[1] == 23) {
                beginTransition(22, 0);
            } else {
                bossDefeated = false;
                loadScreen(boardOffsetX);
            }
        }

        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(6, 0, 0);
        }
    }

    private static void handleContinueInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.solverDepth = 0;
            board.solutionCount = 0;
            effectsOn = false;
            // The earlier false is overwritten at once. Loading counts as done, and a save as
            // present, only when filledBySolver is above zero.
            effectsOn = board.filledBySolver > 0;
            checkedOnce = effectsOn;
            int[] params = new int[]{10, 8, -1, checkedOnce ? 72 : 1, checkedOnce ? 0 : 3, 2};
            showMessage(20, params);
        }

        if (wasJustPressed(65536)) {
            switchScreen(chunkOffsets[1]);
        }

    }

    /**
     * Polls the board every frame until it reports ready, then shows the tip for the chosen
     * option. After that, confirm closes the screen, and a nonzero choice first moves to state 8.
     */
    private static void waitForLoad() throws Exception {
        if (effectsOn) {
            if (wasJustPressed(49184)) {
                if (board.solutionCount != 0) {
                    changeState(8);
                }
                switchScreen(chunkOffsets[1]);
            }
        } else {
            effectsOn = board.pollReady();
            if (effectsOn) {
                beginNameEntry(69 + board.solutionCount);
                chunkOffsets[4] = 0;
            }
        }

    }

    private static void handleNewGameInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.solverDepth = 0;
            board.solutionCount = 0;
            effectsOn = false;
            // A board with filledCount 0 is ready at once, so waitForSaveChoice skips polling.
            isStatusDrawn = effectsOn = board.filledCount == 0;
            if (isStatusDrawn) {
                chunkOffsets[4] = 0;
            }
            int[] params = new int[]{13, 8, -1, isStatusDrawn ? 76 : 1, 0, 2};
            showMessage(20, params);
        }

        if (wasJustPressed(65536)) {
            switchScreen(chunkOffsets[1]);
        }
    }

    private static void waitForSaveChoice() throws Exception {
        if (effectsOn) {
            if (wasJustPressed(49184)) {
                // Choice 1 saves with mode 3 before leaving. Any other choice only closes the
                // screen.
                if (board.solutionCount == 1) {
                    // The checked puzzle goes into its slot, which then counts as used.
                    board.store(bitmapRows[levelIndex]);
                    levelData[levelIndex] = 1;
                    persistState(3);
                    changeSceneWithTransition(6, 7, 0, 114, 181);
                } else {
                    switchScreen(chunkOffsets[1]);
                }
            }
        } else {
            effectsOn = board.pollReady();
            if (effectsOn) {
                beginNameEntry(77 + board.solutionCount);
                chunkOffsets[4] = 0;
            }
        }
    }

    private static void drawLevelInfo() throws Exception {
        pageSprite.drawFrame(graphics, 52, 104, 104, 0);
        drawMenuText(sliderSprite, 0, getString(2, 25), 16, 38, 20);
        drawMenuText(sliderSprite, 0, getString(1, 27 + cursorX), 16, 47, 20);
        drawMenuText(sliderSprite, 0, getString(2, 171), 16, 65, 20);
        drawMenuText(sliderSprite, 0, getString(2, 172 + resultTimer) + " " + formatScore(rankLimits[cursorX][resultTimer])
                + " " + getString(2, 176 + resultTimer), 16, 74, 20);
    }

    private static void drawBestTime() throws Exception {
        pageSprite.drawFrame(graphics, 51, 104, 104, 0);
        drawMenuText(sliderSprite, 0, getString(1, 76) + ":", 16, 38, 20);
        drawMenuText(sliderSprite, 0, getString(1, 27 + cursorX), 16, 47, 20);
        drawMenuText(sliderSprite, 0, getString(1, 77) + ":", 16, 65, 20);
        drawMenuText(sliderSprite, 0, "" + cratesLeft, 16, 74, 20);
    }

    private static void handleLevelSelect() throws Exception {
        if (wasJustPressed(49184)) {
            if (boardDirty) {
                beginTransition(25, 0);
                // levelTable holds 4 ints per difficulty and 2 per mode, and the odd entry is the
                // target read here. For example, difficulty 2 with mode 1 reads index 11.
                if (bossTimer >= levelTable[4 * attemptCount + 2 * introStep + 1]) {
                    waitingTicks = levelTable[4 * attemptCount + 2 * introStep + 1];
                    introDone = false;
                    persistState(4);
                } else {
                    introDone = true;
                }
                enterState(hintsUsed);
            } else {
                int[] params = new int[]{7, 8, -1, 59, 2, 2};
                showMessage(20, params);
            }
        }
    }

    private static void drawResult() throws Exception {
        if (bossTimer != 0) {
            pageSprite.drawFrame(graphics, 44, 104, 104, 0);
            flashSprite.drawFrame(graphics, 9 - lastFiredIndex, 104, 109, 0);
            drawMenuText(sliderSprite, 0, getString(2, 82) + ":", 28, 11, 20);
            // Converted to int before dividing, so the whole seconds come from the truncated int
            // value.
            drawMenuText(sliderSprite, 0, formatScore((int) elapsedTime / 1000) + ","
                    + (elapsedTime % 1000L / 10L == 0L ? "00" : "" + elapsedTime % 1000L / 10L) + " " + getString(2, 86),
                    154, 22, 24);
            // Lost count and kept percentage. For example, loseCount 8 with lives 6 shows 2 and
            // 75%. Only lives is checked for zero, so loseCount must be nonzero whenever lives is.
            int value = bossLayer - bossTimer;
            drawMenuText(sliderSprite, 0, getString(2, 83) + ":", 28, 34, 20);
            drawMenuText(sliderSprite, 0, "" + value, 154, 45, 24);
            value = bossTimer * 100 / bossLayer;
            drawMenuText(sliderSprite, 0, getString(2, 80) + ":", 28, 57, 20);
            drawMenuText(sliderSprite, 0, "" + value + "%", 154, 68, 24);
            drawMenuText(sliderSprite, 0, getString(2, 239), 28, 80, 20);
        }
    }

    private static void handleGridInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (boardDirty) {
                // On cell 6, each confirm advances targetSlot by one and reloads screen 0 until it
                // is one short of the table target. The next confirm then jumps to the target and
                // leaves.
                if (hintsUsed == 6 && waitingTicks < levelTable[4 * attemptCount + 2 * introStep + 1] - 1) {
                    ++waitingTicks;
                    loadScreen(0);
                } else {
                    beginTransition(25, 0);
                    waitingTicks = levelTable[4 * attemptCount + 2 * introStep + 1];
                    enterState(hintsUsed);
                }
                persistState(4);
            } else {
                // 找到第一个空位，先滚动到该处，再次确认才显示对话
                int len = 21;
                // The first slot with both coordinates at -1 marks the end of the filled entries.
                // If all 21 slots are filled, len stays 21.
                for (int i = 0; i < 21; ++i) {
                    if (dropDelays[i] == -1 && hitCounts[i] == -1) {
                        len = i;
                        break;
                    }
                }
                // The camera moves 7 per slot. For example, a first free slot at 5 scrolls to 35,
                // and only a press with the camera already there opens the message.
                if (graphRevealWidth < len * 7) {
                    graphRevealWidth = len * 7;
                } else {
                    int[] params = new int[]{7, -1, -1, 57, 2, 2};
                    showMessage(20, params);
                }
            }
        }
    }

    private static void drawEnding() throws Exception {
        pageSprite.drawFrame(graphics, 42, 104, 104, 0);
        barImage.drawFrame(graphics, 1, 104, 104, 0);
        drawMenuText(sliderSprite, 0, getString(1, 136), 10, 1, 20);
        drawMenuText(sliderSprite, 0, getString(1, 137), 158, 96, 24);
        drawMenuText(sliderSprite, 0, getString(1, 133), 52, 104, 20);
        drawMenuText(sliderSprite, 0, getString(1, 134), 52, 117, 20);
        drawMenuText(sliderSprite, 0, getString(1, 135), 52, 128, 20);
        drawGraph();
    }

    private static void drawSummary() throws Exception {
        pageSprite.drawFrame(graphics, 44, 104, 104, 0);
        drawMenuText(sliderSprite, 0, getString(2, 244) + ":", 28, 11, 20);
        drawMenuText(sliderSprite, 0, "" + resultRank, 147, 22, 24);
        drawMenuText(sliderSprite, 0, getString(2, 53) + ":", 28, 34, 20);
        drawMenuText(sliderSprite, 0, formatScore((int) timeMirror / 1000) + " " + getString(2, 86), 147, 45, 24);
        int ratio = safeDivide(bitCount * 100, loadTotal);
        drawMenuText(sliderSprite, 0, getString(2, 245) + ":", 28, 57, 20);
        drawMenuText(sliderSprite, 0, "" + ratio + "%", 147, 68, 24);
        drawMenuText(sliderSprite, 0, getString(2, 41) + ":", 28, 80, 20);
        drawMenuText(sliderSprite, 0, "" + formatScore(tutorialPage), 147, 91, 24);
        drawMenuText(sliderSprite, 0, getString(2, 246) + ":", 28, 103, 20);
        drawMenuText(sliderSprite, 0, "" + formatScore(codeLength), 147, 114, 24);
    }

    private static void handleConfirmInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (boardDirty) {
                beginTransition(25, 0);
                if (achievementShown) {
                    waitingTicks = levelTable[4 * attemptCount + 2 * introStep + 1];
                    introDone = false;
                    persistState(4);
                } else {
                    introDone = true;
                }
                enterState(hintsUsed);
            } else {
                int[] params = new int[]{7, 23, -1, 59, 2, 2};
                showMessage(20, params);
            }
        }

    }

    private static void checkEvents() {
        switch (boardOffsetX) {
            case 4:
                // Milestone banners at 10 and 20 hints. Removing the button makes each banner show
                // only once. Past 20 the counter restarts from 0.
                if (undoCount == 10 && hasButton(34)) {
                    pauseFrames = 248;
                    removeButton(34);
                    showHint = true;
                } else if (undoCount == 20 && hasButton(35)) {
                    pauseFrames = 249;
                    removeButton(35);
                    showHint = true;
                } else if (undoCount > 20) {
                    undoCount = 0;
                }
                break;
            case 5:
                if (cursorX == 1 && lastFiredIndex >= 5 && hasButton(44)) {
                    pauseFrames = 250;
                    removeButton(44);
                    showHint = true;
                }
                break;
            case 7:
                if (hasButton(38)) {
                    pauseFrames = 251;
                    removeButton(38);
                    showHint = true;
                }
                break;
            case 8:
                if (hasButton(41)) {
                    pauseFrames = 252;
                    removeButton(41);
                    showHint = true;
                }
                break;
        }
    }

    /**
     * Per-frame logic by state. States 2 and 3 do nothing here, and state 6 has logic but no
     * drawing in updateStateLate.
     */
    private static void updateState() throws Exception {
        switch (saveX) {
            case 0:
                handleMainMenu();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                handleLevelSelect2();
                break;
            case 5:
                handleMessageInput();
                break;
            case 6:
                handleStageAdvance();
                break;
            case 10:
                handleResultInput2();
                break;
        }
    }

    /**
     * Drawing counterpart of updateState, keyed on the same frameNumber.
     */
    private static void updateStateLate() throws Exception {
        switch (saveX) {
            case 0:
                drawStageScreen();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                drawLevelSelect();
                break;
            case 5:
                drawMessage();
                break;
            case 10:
                drawResultScreen();
                break;
        }
    }

    /**
     * The second flag is inverted, so true blocks exiting.
     */
    private static void setFlags(boolean showGrid, boolean blockExit) {
        gameOver = showGrid;
        levelComplete = !blockExit;
    }

    /**
     * Every entry resets the dialog page, tick counter and input lock. States that show text fill
     * dialogLines, then re-enter as state 5, which shows dialogLines[0]. setFlags must run before
     * that re-entry because state 5 reads canExit.
     */
    private static void enterState(int state) {
        dialogVisible = false;
        listScrolling = true;
        saveX = state;
        saveY = 0;
        eventCode = 0;
        if (saveX == 5) {
            levelName = dialogLines[saveY];
            setPageType(0);
            // A dialog that cannot be exited starts at 20 ticks.
            if (!levelComplete) {
                eventCode = 20;
            }
        } else if (state == 13) {
            changeScene(6, 0, 0);
        } else if (state == 14) {
            openExternal();
        } else if (state == 9) {
            dialogLines = new String[1];
            if (Board.duelBalance > 0) {
                setFlags(true, false);
                dialogLines[0] = getString(2, 220 + attemptCount);
                dialogLine = 4;
                dialogScroll = -1;
                scoreDirty = false;
                bannerVisible = false;
                // The last difficulty always sets askContinue. Its text becomes two pages only
                // when DeviceInfo.hasFeature() is true.
                if (attemptCount == 5) {
                    if (DeviceInfo.hasFeature()) {
                        dialogLines = new String[2];
                        dialogLines[0] = getString(2, 225);
                        dialogLines[1] = getString(2, 226);
                    }
                    dialogDone = true;
                }
            } else {
                setFlags(false, false);
                dialogLines[0] = getString(2, 227);
                dialogLine = 8;
                dialogScroll = 13;
            }
            enterState(5);
        } else if (state == 1) {
            boardOffsetX = 6;
            setMode(1);
            beginTransition(7, 0);
            timeUp = true;
            bonusSlot = 2;
        } else if (state == 7) {
            boardOffsetX = 6;
            setMode(2);
            beginTransition(7, 0);
            bonusSlot = 3;
        } else if (state == 11) {
            dialogLines = new String[1];
            String[] args;
            (args = new String[1])[0] = getString(2, 207 + attemptCount);
            dialogLines[0] = formatMessage(getString(2, 200), args);
            dialogLine = 12;
            dialogScroll = -1;
            setFlags(true, false);
            enterState(5);
        } else if (state == 12) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 201 + attemptCount);
            dialogLine = 8;
            dialogScroll = -1;
            setFlags(false, false);
            enterState(5);
        } else if (state == 4) {
            // 无需处理
        } else if (state == 2) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 186);
            dialogLine = 4;
            confirmPending = true;
            dialogScroll = -1;
            // groundHit is set when entering state 1 and consumed here. It decides whether this
            // dialog can be exited, and it is cleared so the next entry blocks exit again.
            if (timeUp) {
                setFlags(true, false);
            } else {
                setFlags(true, true);
            }
            timeUp = false;
            enterState(5);
            // Saved after the dialog is set up, so it runs after the nested state-5 entry.
            persistState(4);
        } else if (state == 10) {
            scrollAnim.setAnimation(2, false);
            // Already 0 from the start of enterState.
            eventCode = 0;
        }
    }

    private static void drawBackground() {
        leftArrowSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
    }

    /**
     * Full progress reset. Unlocking restarts at 1, unlike resetCursor, which clears only the slot
     * and mode.
     */
    private static void resetAll() {
        attempts = 0;
        attemptCount = 0;
        waitingTicks = 0;
        introStep = 0;
        lastAction = 1;
    }

    private static void resetCursor() {
        waitingTicks = 0;
        introStep = 0;
    }

    /**
     * Handles the main menu.
     */
    private static void handleMainMenu() throws Exception {
        if (eventCode == 0) {
            resetAll();
            arrowAnim.setAnimation(0,true);
            eventCode += 2;
        }
        if (wasJustPressed(4112)) {
            // Both masks flip between the two panels, so activePanel stays 0 or 1.
            attempts = (attempts + 1) % 2;
        } else if (wasJustPressed(8256)) {
            attempts = (attempts + 1) % 2;
        }
        // Confirm the selected panel
        else if (wasJustPressed(49184)) {
            persistState(4);
            if ((bossVisible) && (scoreDirty)) {
                dialogLines = new String[2];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + attempts)});
                dialogLines[1] = getString(2, 185);
                dialogLine = 1;
                dialogScroll = 2;
                setFlags(true, false);
                enterState(5);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + attempts)});
                dialogScroll = -1;
                dialogLine = 2;
                setFlags(true, false);
                enterState(5);
            }
            // Only the chosen panel's sprite and animation stay loaded. activePanel must not
            // change after this point, or drawStageScreen would reach a null entry.
            spriteBank[1 - attempts] = null;
            animationBank[1 - attempts] = null;
            return;
        }
        // Back
        if (wasJustPressed(65536)) {
            changeScene(6, 0, popPage());
        }
    }
    /**
     * Draw Main Menu Screen.
     */
    private static void drawStageScreen() throws Exception {
        drawBackground();
        spriteBank[attempts].setPalette(0);
        spriteBank[attempts].drawFrame(graphics,1,154,104,0,0,0);
        upArrowSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        rightArrowSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        rightArrowSprite.drawFrame(graphics, 1, 104, 104, 0, 0, 0);
        rightArrowSprite.drawFrame(graphics, 13, 104, 104, 0, 0, 0);
        arrowAnim.draw(104, 104, 0, true);
        drawMenuText(helpSprite, 0, getString(2, 238), 104, 12, 3);
        drawMenuText(helpSprite, 0, getString(2, 236 + attempts), 104, 176, 3);

        drawSoftKeyLabels(1, 2);
    }

    private static void updateCursorSprite() {
        textScrolling = false;
        panelAnim.setAnimation(0 + attemptCount, true);

        // The branch order matters. With only one entry, index 0 matches the first branch and uses
        // frame 2, not the "last entry" frame 1.
        if(attemptCount == 0) {
            arrowAnim.setAnimation(2, true);
        }
        else if(attemptCount == lastAction - 1) {
            arrowAnim.setAnimation(1, true);
        }
        else if(attemptCount >= 3) {
            arrowAnim.setAnimation(1, true);
        }
        else {
            arrowAnim.setAnimation(3, true);
        }


    }





    /**
     * Handles level selection.
     */
    private static void handleLevelSelect2() throws Exception {
        if (eventCode == 0) {
            updateCursorSprite();

            eventCode += 2;
        }
        // While boosted, six entries are always offered, and this is re-applied on every call.
        if (allowInput) {
            lastAction = 6;
        }
        if (confirmPending) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 187 + attemptCount);
            dialogLine = 4;
            dialogScroll = -1;
            confirmPending = false;
            setFlags(true, true);
            enterState(5);
            dialogVisible = true;
            return;
        }
        if(textScrolling && panelAnim.finished) {
            textScrolling = false;
            updateCursorSprite();
        }
        // While the cursor animation plays, navigation and confirm are locked. Once it finishes,
        // updateCursorSprite redraws the idle frames and input resumes on the next call.
        if (!textScrolling)
        // UP
        {
            if (wasJustPressed(4112)) {
                if (attemptCount > 0) {
                    textScrolling = true;
                    panelAnim.setAnimation(11 + attemptCount - 1 ,false);
                    attemptCount--;
                }
                // Entries 3 and 4 are never landed on by stepping. Moving up from 5 lands on 2,
                // and moving down from 2 lands on 5. The cursor animation frame is chosen from the
                // value before the skip, so moving down from 2 plays frame 8.
                if ((attemptCount == 3) || (attemptCount == 4)) {
                    attemptCount = 2;
                }
            }
            // DOWN
            if (wasJustPressed(8256)) {
                if (attemptCount < lastAction - 1) {
                    textScrolling = true;
                    panelAnim.setAnimation(6 + attemptCount ,false);
                    attemptCount++;
                }
                if ((attemptCount == 3) || (attemptCount == 4)) {
                    attemptCount = 5;
                }
            }
            // Start Stage
            if (wasJustPressed(49184)) {

                loadLockSprite();
                resetCursor();
                // The selection is kept around loadOrCreateState so that the entry the player
                // picked, not a value read back from the state, is what gets persisted.
                int savedDifficulty = attemptCount;
                if(attemptCount == lastAction - 1) {
                    loadOrCreateState(4);
                }
                attemptCount = savedDifficulty;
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

        for (int i = 0; i < lastAction; i += 1) {
            // While the cursor is idle, the selected icon is skipped because cursorPointer draws
            // it. While the cursor moves, every icon is drawn.
            if(textScrolling || (i != attemptCount)) {
                panelSprite.drawFrame(graphics, 0 + i, 104, 104, 0, 0, 0);
            }
        }
        if(!textScrolling) {
            panelAnim.draw(104, 104, 0, true);
        }
    }

    private static void drawLevelSelect() throws Exception {
        drawLevelIcons();
        // The cursor animation and checkpoint are hidden only when a single entry exists and it is
        // selected.
        if((attemptCount != 0) || (lastAction != 1)) {
            if (textScrolling) {
                panelAnim.draw(104, 104, 0, true);
            }

        }
        rightArrowSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        upArrowSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        // Frames 3 and 4 alternate with the parity of the selected index.
        rightArrowSprite.drawFrame(graphics, 3 + attemptCount % 2, 104, 104, 0, 0, 0);
        rightArrowSprite.drawFrame(graphics, 14, 104, 104, 0, 0, 0);
        if((attemptCount != 0) || (lastAction != 1)) {
            if (!textScrolling) {
                arrowAnim.draw(104, 104, 0, true);
            }
        }

        drawMenuText(helpSprite, 0, getString(2, 235), 104, 12, 3);
        drawMenuText(helpSprite, 0, getString(2, 229 + attemptCount), 104, 176, 3);
        if (!confirmPending) {
            drawSoftKeyLabels(1, 2);
        }


    }

    /**
     * Handles input on the result screen.
     */
    private static void handleResultInput2() throws Exception {
        // Input is ignored for the first 10 calls while the panel slides in.
        if (eventCode < 20) {
            eventCode += 2;
            return;
        }
        if (wasJustPressed(49184)) {
            // After the last difficulty, a message is shown first and then state 6 is entered once
            // it is dismissed.
            if (attemptCount < lastAction - 1) {
                enterState(6);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = getString(2, 214 + attemptCount);
                dialogLine = 6;
                dialogScroll = -1;
                setFlags(false, true);
                enterState(5);

            }
        }
        if (wasJustPressed(65536)) {
            enterState(4);
        }
    }

    /**
     * Draws the result screen.
     */
    private static void drawResultScreen() throws Exception {
        drawBackground();
        if (eventCode >= 20) {
            panelSprite.drawFrame(graphics, 0 + attemptCount, 104, 104, 0, 0, 0);
            pageSprite.drawFrame(graphics, 40, 104, 104, 0);
        }

        pageSprite.drawFrame(graphics, 28, 104, 104, 0);
        drawMenuText(helpSprite, 0, getString(2, 229 + attemptCount), 88, 8, 17);
        if (eventCode < 20) {
            scrollAnim.setPosition(208 + 8 * (20 - eventCode), 161);
        } else {
            scrollAnim.setPosition(208, 161);
        }
        scrollAnim.draw(false);

        if (eventCode >= 20) {
            drawMenuText(sliderSprite, 0, getString(2, 207 + attemptCount), 12, 112, 20);
            drawMenuText(sliderSprite, 0, getString(2, 229 + attemptCount), 12, 126, 20);
            drawMenuText(sliderSprite, 0, getString(2, 25), 12, 140, 20);

            rightArrowSprite.drawFrame(graphics, 16 + attemptCount, 104, 104, 0, 0, 0);
            drawSoftKeyLabels(1, 2);

        }

    }

    /**
     * Determines if we are at the last page of a message.
     *
     * @return true if on last page
     */
    private static boolean isLastPage() {
        // gridHeight is the page index. With 3 lines, the last page is reached at 2. An empty
        // dialogLines counts as already on the last page.
        return saveY >= dialogLines.length - 1;
    }

    /**
     * Handles message navigation and exits.
     */
    private static void handleMessageInput() throws Exception {
        // This runs on every call, so the panel not chosen in handleMainMenu stays released while
        // a message is shown.
        spriteBank[1 - attempts] = null;
        animationBank[1 - attempts] = null;

        if (eventCode < 20) {
            eventCode += 2;
            return;
        }

        updateScroll();

        if (wasJustPressed(49184)) {
            if (!isLastPage()) {
                saveY++;
                levelName = dialogLines[saveY];
                setPageType(0);
                return;
            }

            // A dialog that continues to state 8 resets to level 0 and starts a transition instead
            // of entering the state directly.
            if (dialogLine == 8) {
                cursorX = 0;

                boardOffsetX = 4;
                beginTransition(7, 0);
                hintsUsed = 9;
                return;
            }
            if (dialogDone) {
                if (DeviceInfo.hasFeature()) {
                    enterState(14);
                } else {
                    enterState(13);
                }
                dialogDone = false;
                return;
            }
            // When returning to state 6 with back target 13, as handleStageAdvance sets up, effect
            // 6 plays on both confirm and back.
            if (((dialogLine == 8) || (dialogLine == 6))
                    && (dialogScroll == 13)) {
                playEffect(6);
            }
            enterState(dialogLine);
        } else if ((dialogScroll != -1) && wasJustPressed(65536)
                && (isLastPage())) {
            if (((dialogLine == 8) || (dialogLine == 6))
                    && (dialogScroll == 13)) {
                playEffect(6);
            }
            enterState(dialogScroll);
        }
    }

    /**
     * Draw Message Screen.
     */
    private static void drawMessage() throws Exception {
        if (dialogVisible) {
            drawLevelIcons();
        } else {
            drawBackground();
        }

        if (eventCode < 20) {
            if (gameOver) {
                // The panel slides in from the right. bannerTimer2 rises by 2 per handler call, so
                // x runs from 368 at 0 down to 208 at 20, moving 16 pixels per step.
                animationBank[attempts].setPosition(208 + 8 * (20 - eventCode), 161);
            } else {
                scrollAnim.setPosition(208 + 8 * (20 - eventCode), 161);
            }
        } else {
            if (gameOver) {
                animationBank[attempts].setPosition(208, 161);
            }
            else {
                scrollAnim.setPosition(208, 161);
            }
        }
        drawPage(0);

        // The soft keys stay on the "continue" pair until the last page is shown, hasText is clear
        // and (comboCount2 + 1) * 5 reaches widths[0]. For example, with widths[0] = 120 the keys
        // change once comboCount2 is 23.
        short[] widths = sliderKnob.wrapText(levelName, dragStartY);
        // Soft keys change only once the last page is fully shown
        if (!(isLastPage()) || isWaiting
                || (((barX + 1) * 5) < widths[0])) {
            drawSoftKeyLabels(11, -1);

        } else {
            // With no back target (-1), the last page offers only one key.
            if (dialogScroll == -1) {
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
        // Each difficulty owns four table entries, made of two rows of a type code and a target.
        // For example, difficulty2 = 1 and cursorRow = 1 read the type at index 6 and the target
        // at index 7. A type code with no case here starts no transition.
        switch (levelTable[4 * attemptCount + 2 * introStep]) {
            case 1:
                boardOffsetX = 0;
                cursorX = 0;
                beginTransition(7, 0);
                return;
            case 2:
                boardOffsetX = 0;
                cursorX = 1;
                beginTransition(7, 0);
                return;

            case 3:
                boardOffsetX = 0;
                cursorX = 4;
                beginTransition(7, 0);
                return;

            case 4:
                boardOffsetX = 5;
                cursorX = 0;
                beginTransition(7, 0);
                return;
            case 5:
                boardOffsetX = 5;
                cursorX = 1;
                beginTransition(7, 0);
                return;

            case 6:
                boardOffsetX = 3;
                cursorX = 0;
                beginTransition(7, 0);
                return;
            case 7:
                cursorX = 0;
                boardOffsetX = 7;
                beginTransition(22, 0);
                return;
            case 8:
                cursorX = 1;
                boardOffsetX = 7;
                beginTransition(22, 0);
                return;

            case 9:

                // For type 9 the row's target selects the level: a target of 3 gives level 0 and
                // any other target gives level 1.
                if (levelTable[4 * attemptCount + 2 * introStep + 1] == 3) {
                    cursorX = 0;

                } else {
                    cursorX = 1;
                }
                boardDirty = true;
                boardOffsetX = 8;
                beginTransition(22, 0);
                return;

        }
    }


    /**
     * Advances to the next stage of the current selection, or shows the matching message.
     */
    private static void handleStageAdvance() throws Exception {
        if (introDone) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 213);
            dialogLine = 6;
            dialogScroll = 13;
            setFlags(false, false);
            enterState(5);
            introDone = false;
            return;
        }
        // The order matters. The current row keeps replaying until fadeLevel reaches its target.
        // Then the second row of the same difficulty is tried, then the next difficulty, and last
        // the final message.
        if (waitingTicks < levelTable[4 * attemptCount + 2 * introStep + 1]) {
            startStageFromTable();
            hintsUsed = 6;
            return;
        }
        // Index 4 * difficulty2 + 2 is the second row's type code. A value of -1 means this
        // difficulty has only one row. fadeLevel restarts at 0 for the new row.
        if ((introStep < 1) && (levelTable[4 * attemptCount + 2] != -1)) {
            introStep++;
            waitingTicks = 0;
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 194 + attemptCount);
            dialogLine = 6;
            dialogScroll = -1;
            setFlags(true, false);
            enterState(5);
            return;
        }

        if (attemptCount < lastAction - 1) {
            enterState(12);
            return;
        }

        if (bannerVisible) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 199);
            dialogLine = 7;
            dialogScroll = 11;
            setFlags(true, false);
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
    private static void saveProgress() {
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
        progressCount = trackIndex;
        SoundPlayer.load("/17", progressCount);
        SoundPlayer.play(progressCount);
    }

    /**
     * Plays an effect track by index.
     */
    private static void playEffect(int effectIndex) throws Exception {
        if (effectIndex == -1) {
            return;
        }
        SoundPlayer.release();
        lives = effectIndex;
        SoundPlayer.load("/17", lives);
        SoundPlayer.play(lives);
    }

    // ////////////////////////////////////////////
    // Menus
    // ////////////////////////////////////////////

    private static boolean isSpecialMode() {
        return (screenId == 28) && (bestStreak != 16);
    }

    /**
     * Opens the options screen, filling in unset options and remembering the current values.
     */
    private static void openOptions() {
        streak = 0;
        switchScreen(28);
        roundCount = -1;
        roundActive = false;
        if (!boardDirty && spawnCounts[2] == -1) {
            if (isStandardMode()) {
                spawnCounts[2] = 2;
            } else {
                spawnCounts[2] = 0;
            }
        }
        if (spawnCounts[1] == -1) {
            if (isStandardMode() && !boardDirty) {
                spawnCounts[1] = 1;
            } else {
                spawnCounts[1] = 0;
            }
        }
        dropTimes[0] = spawnCounts[0];
        dropTimes[1] = spawnCounts[1];
        if (!boardDirty) {
            dropTimes[2] = spawnCounts[2];
            return;
        }
        // In changed mode the third slot remembers difficulty2, not buttonX[2], so a cancel writes
        // difficulty2 into buttonX[2].
        dropTimes[2] = attemptCount;
    }

    /**
     * Restores the option values remembered when the options screen was opened.
     */
    private static void restoreOptions() throws Exception {
        spawnCounts[0] = dropTimes[0];
        spawnCounts[1] = dropTimes[1];
        spawnCounts[2] = dropTimes[2];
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
        // While a change is pending, input is ignored until drawOptions has painted the
        // placeholder frame and cleared optionChanged. A change therefore takes effect one handler
        // call after the key press, never in the same call.
        if (roundActive) {
            return;
        }
        // Raises the flag again so that the frame painted while the option is being applied also
        // shows the placeholder frame instead of the menu.
        if (roundCount != -1) {
            roundActive = true;
        }
        // Pending option 5 is the cancel path. The values were already restored, so only the row
        // that has focus is re-applied, using its restored value.
        if (roundCount == 5) {
            loadSheet(streak);
            roundCount = -1;
            if (bestStreak == 16) {
                changeScene(16, 5, popPage());
            } else {
                releaseLoadingData();
                changeScene(6, 0, popPage());
            }
            persistState(-1);
            return;
        }
        if (roundCount != -1) {
            loadSheet(roundCount);
            roundCount = -1;
            return;
        }
        // Cancel
        if (wasJustPressed(65536)) {
            restoreOptions();
            roundCount = 5;
            roundActive = true;
            return;
        }
        // Confirm
        if (wasJustPressed(49184)) {
            playEffect(21);
            if (balance == 8) {
                changeScene(16, 5, popPage());
                resumeLevel();
            } else {
                releaseLoadingData();
                changeScene(6, 0, popPage());
            }
            persistState(-1);
            return;
        }
        // In changed mode the third row is hidden. Focus wraps within the visible rows, for
        // example from 0 up to 1 when there are 2 rows.
        int rows = 3;
        if (boardDirty) {
            rows = 2;
        }
        if (wasJustPressed(1028)) {
            streak--;
            if (streak < 0) {
                streak = rows - 1;
            }
        }
        if (wasJustPressed(2304)) {
            streak++;
            if (streak > rows - 1) {
                streak = 0;
            }
        }
        int values;
        // The third row has 4 values and the others have 2. Values wrap at both ends and are shown
        // 1-based.
        if (streak == 2) {
            values = 4;
        } else {
            values = 2;
        }
        if (wasJustPressed(4112)) {
            spawnCounts[streak]--;
            if (spawnCounts[streak] < 0) {
                spawnCounts[streak] = values - 1;
            }
            roundCount = streak;
            roundActive = true;
        }
        if (wasJustPressed(8256)) {
            spawnCounts[streak]++;
            if (spawnCounts[streak] > values - 1) {
                spawnCounts[streak] = 0;
            }
            roundCount = streak;
            roundActive = true;
        }
    }

    /**
     * Draws the options screen.
     */
    private static void drawAppearanceOptions() throws Exception {
        lastKeyCode = -101;

        crateFalling = true;

        if (roundActive) {
            popupSprite.drawFrame(graphics,39,104,68,0);
            roundActive = false;
        } else {
            updateFrame(false);

            pageSprite.drawFrame(graphics, 43, 104, 104, 0);

            int rows = 0;
            String[] options = null;

            // Two rows start 16 pixels lower and are spaced 24 apart, so rows sit at 140 and 164
            // instead of 124, 148 and 172.
            int startY = 0;
            if (boardDirty) {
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
                if (i == streak) {
                    frameSprites.drawFrame(graphics, 6, 104, (startY + i * 24), 0);
                }
                drawMenuText(sliderSprite, 0, options[i], 33, startY + i * 24, 6);
                frameSprites.drawFrame(graphics, 13, 160, (startY + i * 24), 0);
                drawMenuText(sliderSprite, 0, "" + (spawnCounts[i] + 1), 160, startY + i * 24, 3);
            }
            drawSoftKeyLabels(1, 2);
        }
    }

    // ////////////////////////////////////////////
    // Board Operations
    // ////////////////////////////////////////////
    /**
     * Sets up the board and state for the given screen mode.
     */
    private static void loadScreen(int screenMode) throws Exception {
        hudVisible = false;
        crateX = 0;
        popupAnim.finished = true;

        setScreen(screenMode);
        resetCursor2();
        board = new Board();
        timeMirror = 0;
        lastFiredIndex = 0;
        actionType = 0;
        boxIndex = 0;
        boardActive = true;
        iconVisible = false;
        if (screenMode == 0) {
            dragging = true;
            // On a later visit the saved state is loaded instead of picking a new random board.
            if (bossDefeated) {
                loadOrCreateState(2);
                if (cursorX == 4) {
                    hudVisible = true;
                }
                switchScreen(8);
                changeState(4);
            } else {

                cellSize = randomRange(0, puzzleBankSizes[cursorX]);
                bestMoves = randomRange(0, hudAlpha - 1);
                extraIndex = 0;
                actionType = 0;
                // bonusCount is a running position across levels. For example, with aftertouch =
                // 3, puzzleBankSizes starting 5, 4, currentLevel = 1, entryLeadByte = 2 and bonusA = 1, the
                // total is 15 + 6 + 1 = 22. Level 4 adds entryLeadByte alone.
                for (int i = 0; i < cursorX; i++) {
                    extraIndex += hudAlpha * puzzleBankSizes[i];
                }
                if (cursorX == 4) {
                    hudVisible = true;
                    extraIndex += cellSize;
                } else {
                    extraIndex += cellSize * hudAlpha;
                    extraIndex += bestMoves;
                }

                // Read selected Map into board
                loadResource("/10");
                // Each board record is 162 bytes, and entryLeadByte picks one of them. For example,
                // entryLeadByte = 3 copies bytes 486 to 647. The readBytes block has to hold at least
                // 162 * (entryLeadByte + 1) bytes, or arraycopy throws.
                byte[] rawBytes = readBytes(1 + cursorX);
                byte[] singleConfig = new byte[162];
                System.arraycopy(rawBytes, 162 * cellSize, singleConfig, 0,
                        162);
                board.load(singleConfig);
                closeStream();
                if (boardDirty) {
                    board.setMode(12);
                    switchScreen(8);
                } else {
                    int[] message = new int[]{0, -1, 8, 23, 0, 2};
                    showMessage(20, message);
                }

                waitTicks = 40;
                bossSpeed = 0;
                bossDamage = 0;

                changeState(9);
            }

            matchColumn = 0;
            playTrack(3, -1);
        } else if (screenMode == 1) {

            boardActive = false;
            if (barVisible) {
                switchScreen(8);
            } else {
                int[] message = new int[]{8, -1, 8, 60, 0, 2};
                showMessage(20, message);
            }
            changeState(4);
            playTrack(3, -1);

        } else if (screenMode == 2) {
            if (levelCount == 0) {

                boardActive = false;

                int[] message = new int[]{11, -1, 8, 73, 0, 2};
                showMessage(20, message);
                changeState(4);

            } else if (levelCount == 1) {

                bossSpeed = 0;
                bossDamage = 0;
                actionType = 0;
                waitTicks = 40;

                board.load(bitmapRows[levelIndex]);
                int[] message = new int[]{11, -1, 8, 74, 0, 2};
                showMessage(20, message);
                changeState(9);
            }

            playTrack(3, -1);
        } else if (screenMode == 3) {

            cellSize = 0;
            crateTimer = 1;

            cratesLeft = timingTable[1][activeButtons[1]];
            bitmapFrames = new byte[3][50][crateScore];
            bossArmor = 0;
            bossRegen = 0;

            // currentLevel indexes bitmapFrames below, so the bonusTable[0] entry must be 0, 1 or
            // 2.
            cursorX = timingTable[0][activeButtons[0]];

            crateType = 0;
            tileCount = 0;
            actionType = 0;
            bossSpeed = 0;
            bossDamage = 0;
            bonusStartTime = 0;
            cursorRowX = 0;

            loadResource("/11");

            byte[] tempRow = new byte[243];
            byte[] chunkData = readBytes(0);
            // Each of the three blocks holds 50 records of 243 bytes, so at least 12150 bytes. The
            // rows of bitmapFrames are blockSize long, so blockSize must be at least 243 or
            // arraycopy throws IndexOutOfBoundsException.
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, bitmapFrames[0][i], 0,
                        tempRow.length);
            }
            shuffleBoards(bitmapFrames[0]);
            chunkData = readBytes(1);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, bitmapFrames[1][i], 0,
                        tempRow.length);
            }
            shuffleBoards(bitmapFrames[1]);
            chunkData = readBytes(2);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, bitmapFrames[2][i], 0,
                        tempRow.length);
            }
            shuffleBoards(bitmapFrames[2]);
            board.loadBoard(bitmapFrames[cursorX][0]);

            closeStream();

            int[] message = new int[]{15, -1, 8, 24, 0, 2};
            showMessage(20, message);

            waitTicks = 40;

            // bonusTable[2] holds seconds, so a value of 90 gives 90000 ms. In changed mode the
            // table target replaces both the column step and the time, which becomes a fixed 60000
            // ms.
            timeMirror = (1000 * timingTable[2][activeButtons[2]]);

            if (boardDirty) {
                cratesLeft = levelTable[4 * attemptCount + 2 * introStep + 1];
                timeMirror = 60000;
            }
            changeState(9);
            playTrack(3, -1);
        } else if (screenMode == 4) {
            boardActive = false;
            // A new random bank is picked on each entry, from the range given by puzzleBankSizes for the
            // current level.
            cellSize = cellSize = randomRange(0, puzzleBankSizes[cursorX]);


            bossRegen = 0;
            boardTop = 0;
            dialogX = 0;
            hudX = 0;
            bestChain = 0;
            clearsThisRound = 1;

            loadResource("/10");
            byte[] rawBytes = readBytes(1 + cursorX);
            byte[] singleConfig = new byte[162];
            System.arraycopy(rawBytes, 162 * cellSize, singleConfig, 0,
                    162);
            board.load(singleConfig);
            closeStream();

            if (boardDirty) {
                board.setMode(12);
            }

            waitTicks = 40;

            switchScreen(8);
            setHintMode(0);
            changeState(9);
            playTrack(4, -1);

        } else if (screenMode == 5) {
            crateTimer = 1;
            cratesLeft = timedBoardCounts[cursorX];
            bossTimer = 0;
            bossLayer = 0;
            bossFlash = 0;
            bossShake = 0;
            bossRegen = 0;
            timeMirror = 60000;

            if (boardDirty) {
                // In changed mode the time is 15 seconds per target unit, so a target of 4 gives
                // 60000 ms, the same as the default.
                timeMirror = 15000 * levelTable[4 * attemptCount + 2 * introStep + 1];
            }

            bestTime = timeMirror;
            roundStartTime = timeMirror;
            elapsedTime = -1;
            boardActive = true;
            shakeActive = true;
            bossArmor = 0;

            // The row count and columnStep both come from timedBoardCounts[currentLevel], so the copy loop
            // fills every row exactly once.
            tileRows = new byte[timedBoardCounts[cursorX]][crateScore];
            loadResource("/12");
            byte[] rawBytes = readBytes(0 + cursorX);
            byte[] singleConfig = new byte[243];
            for (int i = 0; i < cratesLeft; i++) {
                System.arraycopy(rawBytes, 243 * i, singleConfig, 0,
                        243);
                System.arraycopy(singleConfig, 0, tileRows[i], 0,
                        singleConfig.length);
            }
            shuffleBoards(tileRows);
            board.loadBoard(tileRows[0]);
            selectFirstMarkedCell();
            closeStream();
            switchScreen(8);

            changeState(9);
            playTrack(3, -1);
        } else if (screenMode == 6) {
            boardActive = false;
            matchFound = false;
            waitTicks = 40;
            loadResource("/10");
            byte[] rawBytes = readBytes(0);
            // levelData is filled element by element, so it is its own array, separate from the
            // rawBytes passed to board.load.
            cellLocked = new byte[rawBytes.length];
            for (int i = 0; i < cellLocked.length; i++) {
                cellLocked[i] = rawBytes[i];
            }
            board.load(rawBytes);
            closeStream();
            switchScreen(8);
            changeState(50);
            restartLevel();
            playTrack(3, -1);
        }
    }

	private static void handleGameInput() throws Exception {
		if (wasJustPressed(32768) && (isActiveState())) {
			menuIndex = screenId;
			dialogPanelAnim.setAnimation(0, false);
			playEffect(22);
			enterPauseMenu();
			return;
		}
		if (wasJustPressed(65536) && boardOffsetX != 4 && boardOffsetX != 3
				&& boardOffsetX != 5) {
			// undo: restore the previously saved cell
			if (boxIndex != 0 && (boardOffsetY == 4 || boardOffsetY == 1)) {
				// Undo swaps rather than overwrites. The saved slot states in counters and the
				// saved level in checksum trade places with what the board holds at the saved
				// cell, so a second undo puts the undone entry back.
				changeState(4);
				bonusPoints = spawnX;
				bonusCount = highlightArea;
				int previousClearCount = boxIndex;
				short[] savedSlots = new short[4];

				for (int i = 0; i < 4; ++i) {
					savedSlots[i] = savedStates[i];
					savedStates[i] = board.getNote(bonusPoints, bonusCount, i);
				}

				// previousLevel is the cell level saved before the last entry. After the swap,
				// checksum holds the level that entry wrote, ready for the next undo.
				int previousLevel = endingPhase;
				endingPhase = board.getCellValue(bonusPoints, bonusCount);
				boxIndex = 1;

				for (int i = 0; i < 4; ++i) {
					board.setNote(spawnX, highlightArea, i, savedSlots[i]);
				}

				// A saved level of 0 means the cell was empty before the entry, so the cell is
				// cleared rather than set to 0 and prepared.
				if (previousLevel == 0) {
					board.setCellValue(spawnX, highlightArea, 0);
					board.clearState(spawnX, highlightArea);
					board.onValueCleared();
				} else {
					// The value, prepare and reset calls run between setBusy(true) and
					// setBusy(false), and the cell is drawn only after busy is released.
					// handleState0 uses the same order.
					Board.setBusy(true);
					board.setCellValue(spawnX, highlightArea, previousLevel);
					board.markEntered(spawnX, highlightArea);
					board.validateCell(spawnX, highlightArea);
					Board.setBusy(false);
					board.flashCompletedGroups(spawnX, highlightArea);
					board.onValueCleared();
					changeState(2);
				}

				// clearCount alternates between 1 and 2 on each undo. Any other value before the
				// undo leaves it at 1.
				if (previousClearCount == 1) {
					boxIndex = 2;
				}
				return;
			}
		}
		if ((boardOffsetX == 3 || boardOffsetX == 5)) {
			// In timed modes elapsedMillis counts down, so frameIndex grows only on ticks where
			// fewer than 15 seconds remain.
			if (timeMirror / 1000 < 15) {
				++bossArmor;
			}
		}
		updateByMode();
		// The idle hint switches to state 32 before dispatch, so handleState32 runs on this same
		// tick.
		if (isHintTimedOut()) {
			changeState(32);
		}
		if (boardOffsetY == 9) {
			handleState9();
		} else if (boardOffsetY == 4) {
			handleState4();
		} else if (boardOffsetY == 3) {
			handleState3();
		} else if (boardOffsetY == 0) {
			handleState0();
		} else if (boardOffsetY == 18) {
			handleState18();
		} else if (boardOffsetY == 2) {
			handleState2();
		} else if (boardOffsetY == 1) {
			handleState1();
		} else if (boardOffsetY == 5) {
			handleState5();
		} else if (boardOffsetY == 6) {
			handleState6();
		} else if (boardOffsetY == 7) {
			handleState7();
		} else if (boardOffsetY == 8) {
			handleState8();
		} else if (boardOffsetY == 10) {
			handleState10();
		} else if (boardOffsetY == 11) {
			handleState11();
		} else if (boardOffsetY == 13) {
			handleState13();
		} else if (boardOffsetY == 14) {
			handleState14();
		} else if (boardOffsetY == 15) {
			handleState15();
		} else if (boardOffsetY == 12) {
			handleState12();
		} else if (boardOffsetY == 30) {
			handleState30();
		} else if (boardOffsetY == 31) {
			handleState31();
		} else if (boardOffsetY == 32) {
			handleState32();
		} else if (boardOffsetY == 50) {
			handleState50();
		} else if (boardOffsetY == 16) {
			tickMenu();
		} else if (boardOffsetY == 33) {
			tickPlay();
		} else if (boardOffsetY == 17) {
			handleState17();
		} else if (boardOffsetY == 34) {
			// Confirm choice 0 records the level's best time in seconds. Any other choice clears
			// bestTime3 and input.
			if (wasJustPressed(16416) || wasJustPressed(32768)) {
				if (cursorIndex == 0) {
					// The cast binds to elapsedMillis before the division by 1000.
					timesToSend[cursorX] = identityOf((int) timeMirror / 1000);
					rankingLevel = cursorX;
					if (onlineService.autoAdvance) {
						goBack();
						rankedGame = false;
					} else {
						setKeyState(120);
					}
				} else {
					onlineMenuRow = 0;
					clearInput();
					setKeyState(105);
				}

				cursorIndex = -1;
				currentMode = -1;
				return;
			}
			handleConfirmNavigation();
		}
	}

	private static void updateFrame(boolean showStatus) throws Exception {
		drawBoard();
		drawTimerText();
		drawFrame();
		drawBoard(board);
		drawOverlays();
		// counter2 becomes -100 while in state 4 and -101 while mode 0's intro animation is still
		// running. The later assignment wins.
		if (boardOffsetY == 4) {
			lastKeyCode = -100;
		}

		if (boardOffsetY != 4) {
			crateFalling = true;
		} else {
			crateFalling = false;
		}
		if (boardOffsetX == 0) {
			if (!popupAnim.finished) {
				lastKeyCode = -101;
				crateFalling = true;
			}
		}

		if (!isSpecialMode()) {
			drawDigitStats();
		}
		if (screenId == 8 && boardOffsetY == 34) {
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
		return boardOffsetY != 8 && boardOffsetY != 9 && boardOffsetY != 11
				&& boardOffsetY != 13 && boardOffsetY != 16 && boardOffsetY != 17
				&& boardOffsetY != 34;
	}

	/**
	 * Each position swaps row references with an index from randomRange(0, env.length). An empty
	 * array is left untouched.
	 */
	private static void shuffleBoards(byte[][] env) throws Exception {
		for (int i = 0; i < env.length; ++i) {
			int j = randomRange(0, env.length);
			byte[] tmpBoard = env[j];
			env[j] = env[i];
			env[i] = tmpBoard;
		}
	}

	/**
	 * This returns the first of the five slots whose cellLocked entry is 0, or -1 when all five
	 * are locked. cellLocked needs at least five entries.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < 5; ++i) {
			if (levelData[i] == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Phase 48 must be held for 50 consecutive ticks, because any other phase resets the count.
	 * Only mode 0 credits bestScores and dataOffset.
	 */
	private static void tickHoldDrop() throws Exception {
		if (heldKeyCode == 48) {
			iconX++;
			if (iconX >= 50) {
				if (boardOffsetX == 0) {
					hintUsage[cursorX]++;
					flipTicks++;
				}
				board.clearFlash();
				// A positive dropDirection makes state 8 count a combo in mode 4. tickHoldSkip
				// sets -1 instead, which leads to the other message.
				Board.duelBalance = 3;
				saveProgress();
				playSoundSlot(1);
				changeState(8);
				iconX = 0;
			}
		} else {
			iconX = 0;
		}
	}

	private static void tickHoldSkip() throws Exception {
		if (heldKeyCode == 42) {
			iconY++;
			if (iconY >= 50) {
				board.clearFlash();
				Board.duelBalance = -1;
				changeState(8);
				iconY = 0;
			}
		} else {
			iconY = 0;
		}
	}

	private static boolean isActionKey() {
		return boardOffsetY == 4 || boardOffsetY == 1 || boardOffsetY == 3
				|| boardOffsetY == 18;
	}

	/**
	 * This runs the end-of-round checks for the current mode. It runs before the per-state
	 * handler, so a state change made here is handled on the same tick.
	 */
	private static void updateByMode() throws Exception {
		switch (boardOffsetX) {
			case 0:
				if ((boardOffsetY == 4) && board.isCleared()) {
					board.clearFlash();
					hintUsage[cursorX]++;
					flipTicks++;
					saveProgress();
					playSoundSlot(1);
					changeState(8);
				} else {
					if (allowInput) {
						tickHoldDrop();
					}
				}
				return;

			case 1:
				return;

			case 2:

				if (boardOffsetY == 4 && board.emptyCount == 0
						&& board.wrongCount == 0) {
					if (levelCount == 1) {
						board.clearFlash();
						saveProgress();
						playSoundSlot(1);
						changeState(8);
					}
				}

				return;

			case 3:
				if (isActionKey() && board.isComplete()) {
					board.clearFlash();
					bonusStartTime += timeMirror;
					// While fadeLevel2 is below columnStep, a solved board leads to the next round
					// in state 12 instead of the results in state 8.
					if (crateTimer < cratesLeft) {
						playEffect(15);
						++crateTimer;
						changeState(12);
						return;
					}
					++hintX;
					defendAnim.setAnimation(0, false);
					saveProgress();
					playSoundSlot(1);
					changeState(8);
					boardActive = false;
					return;
				} else if ((isActionKey() && timeMirror <= 0)
						|| (boardOffsetY == 4 && timingTable[3][activeButtons[3]] > 0
								&& tileCount >= timingTable[3][activeButtons[3]])) {
					useItemAnim.setAnimation(0, false);
					board.clearFlash();
					saveProgress();
					playSoundSlot(2);
					changeState(11);
					boardActive = false;
					return;
				} else if (allowInput) {
					// holding the key for 50 ticks finishes the round
					if ((isKeyHeld(1))) {
						iconX++;
						if (iconX >= 50) {
							board.clearFlash();
							bonusStartTime += timeMirror;
							if (crateTimer < cratesLeft) {
								++crateTimer;
								changeState(12);
							} else {
								++hintX;
								saveProgress();
								playSoundSlot(1);
								changeState(8);
								boardActive = false;
							}
							iconX = 0;
						}
					} else {
						iconX = 0;
					}
				}
				return;

			case 4:
				if ((boardOffsetY == 4 || boardOffsetY == 31)
						&& board.emptyCount == 0) {
					changeState(8);
					return;
				} else if (allowInput) {
					tickHoldDrop();
					tickHoldSkip();
				}
				return;

			case 5:
				// The round continues unless the state is 33, 14 or 15 and no time is left.
				if ((boardOffsetY != 33) && boardOffsetY != 14 && boardOffsetY != 15
						|| timeMirror > 0) {
					if (allowInput) {
						if ((isKeyHeld((1)))) {
							iconX++;
							if (iconX >= 50) {
								board.clearFlash();
								saveProgress();
								playSoundSlot(1);
								// The hold shortcut leaves 1 ms on the clock and sets countA and
								// countB to 100.
								timeMirror = 1;
								bossLayer = 100;
								bossTimer = 100;
								iconX = 0;
							}
						} else {
							iconX = 0;
						}
					}
				} else {
					boardActive = false;
					saveProgress();
					// A nonzero countA selects sound slot 1, and zero selects slot 2.
					if ((bossTimer) != 0) {
						playSoundSlot(1);
					} else {
						playSoundSlot(2);
					}
					useItemAnim.setAnimation(0, false);
					changeState(11);
				}
			// Mode 5 falls through to the shared return here.
			case 6:
			default:
				return;
		}

	}

	private static void handleState4() throws Exception {
		if ((boardOffsetX == 6)) {
			if (!matchFound) {
				handleCursorMove();
				handleTouchInput();
				return;
			}

			handleMenuInput3();
			handleKeyPad();
			if (subChoice != 0) {
				changeState(3);
			}
		} else {

			handleMenuInput3();
			handleCursorMove();
			if (isFirstOption()) {
				handleKeyPad();
				if (subChoice != 0) {
					changeState(3);
				}
			}
			if (isSecondOption()) {
				handleCancel();
			}
		}
	}

	private static void handleState3() throws Exception {
		if (board.isEditable(bonusPoints, bonusCount)) {
			transitionTo(chainLength);
			board.clearNotes(bonusPoints, bonusCount);
		} else {
			transitionTo(bestCombo);
		}

		changeState(0);
	}

	private static void handleState18() throws Exception {
		handleKeyPad();
		if (subChoice != 0) {
			changeState(3);
		}
		clearInput();
	}

	private static void handleState0() throws Exception {
		++cellX;
		flyAnim.update();
		if (holdTicks == bestCombo) {
			if (deathAnim.finished || cellX >= fadeLevels) {
				playEffect(7);
				changeState(4);
			}
		} else if (waitAnim.finished || cellX >= fadeLevels) {
			if (holdTicks == chainLength) {
				if (boardOffsetX == 4) {
					if (board.canPlace(bonusPoints, bonusCount, subChoice)) {
						board.setCellValue(bonusPoints, bonusCount, subChoice);
						changeState(4);
						board.onValuePlaced();
						board.flashCompletedGroups(bonusPoints, bonusCount);
						if (board.groupCompleted) {
							changeState(2);
						}
						questionAnim.setAnimation(2, false);
						if (isPortrait()) {
							boardTop++;
							bestChain++;
							// chorus keeps the longest run of bestAttempts, which handleState32
							// resets to 0.
							hudX = (hudX > bestChain) ? hudX : bestChain;
							giveItemAnim.setAnimation(3, false);
						} else {
							moveAnim.setAnimation(4, false);
						}

						playEffect(8);
					} else {
						playEffect(7);
						changeState(30);
					}

				} else if (isPhaseTwo()) {
					changeState(30);
				} else {
					if (board.getCellValue(bonusPoints, bonusCount) != 0) {
						board.setCellValue(bonusPoints, bonusCount, 0);
						board.clearState(bonusPoints, bonusCount);
						board.onValueCleared();
					}
					Board.setBusy(true);
					board.setCellValue(bonusPoints, bonusCount, subChoice);
					board.markEntered(bonusPoints, bonusCount);
					board.validateCell(bonusPoints, bonusCount);
					if (boardOffsetX == 0 || boardOffsetX == 2 || boardOffsetX == 3) {
						++bossSpeed;
						if (board.isWrong(bonusPoints, bonusCount)) {
							playEffect(7);
							++bossDamage;
							resultTime = 0;
						} else {
							playEffect(8);
							++resultTime;
						}
					}

					// a wrong entry in timed mode costs five seconds
					if (boardOffsetX == 3 && !board.isCorrect(bonusPoints, bonusCount)) {
						++crateType;
						++tileCount;
						// The subtraction is clamped so the remaining time never goes negative.
						timeMirror = timeMirror - 5000 > 0 ? timeMirror - 5000 : 0;
						++cursorRowX;
					}

					Board.setBusy(false);
					board.flashCompletedGroups(bonusPoints, bonusCount);
					changeState(2);
				}
			} else if (holdTicks == altHoldTicks) {
				board.setCellValue(bonusPoints, bonusCount, 0);
				board.clearState(bonusPoints, bonusCount);
				board.onValueCleared();

				changeState(4);
			}
		} else if (holdTicks == altHoldTicks) {
			lockSlot(1);
		}

		if (boardOffsetX != 4 && boardOffsetX != 6) {
			handleCursorMove();
			if (isFirstOption()) {
				handleKeyPad();
				if (barActive) {
					changeState(3);
				}
			}
		}

	}

	private static void handleState2() throws Exception {
		if (boardOffsetX == 6) {
			++eventCode;
			flyAnim.update();
			if (eventCode > 1) {
				if (board.isCorrect(bonusPoints, bonusCount)) {
					replayCommands();
					return;
				}
				matchFound = false;
				loadCommandList(columnHeights);
				if (dropping) {
					dropCount = 6;
				}
				dropping = false;
				rewindCommands();

			}

			return;
		} else {

			handleCursorMove();
			handleKeyPad();
			if (subChoice != 0) {
				changeState(3);
			}
			if (boardOffsetY != 2) {
				board.clearFlash();
				board.stepBoard();
				waitAnim.setAnimation(0, true);
			} else {
				++eventCode;
				flyAnim.update();
				if (eventCode > 1) {
					changeState(4);
					board.stepBoard();
				}
			}
		}
	}

	private static void handleState1() throws Exception {
		lockSlot(2);
		if (isFirstOption()) {
			moveNoteSlotCursor();
		}
		handleMenuInput3();
		handleKeyPad();
		if (subChoice != 0) {
			board.setNote(bonusPoints, bonusCount, bonusTotal, subChoice);
			++bonusTotal;
			// animStep2 cycles from 0 to 3 across the four slots, and the button animation shows
			// frame 4 + animStep2.
			if (bonusTotal > 3) {
				bonusTotal = 0;
			}

			waitAnim.setAnimation(4 + bonusTotal, true);
		}

	}

	private static void handleState5() throws Exception {
		updateScroll();
		handleMenuInput3();
		handleKeyPad();
		if (wasJustPressed(65536)) {
			changeState(4);
		}
		if (subChoice != 0) {
			changeState(3);
		}
	}

	private static void handleState6() throws Exception {
		arriveAnim.update();
		++eventCode;
		if (arriveAnim.finished) {
			board.onValueCleared();
			changeState(4);
		}
	}

	private static void handleState17() throws Exception {
		if (wasJustPressed(49184)) {
			changeState(4);
		}
	}

	private static void handleState7() throws Exception {
		arriveAnim.update();
		if (arriveAnim.finished) {
			// Every cell of the 9 by 9 board is reset once the delay animation ends.
			for (int i = 0; i < 9; ++i) {
				for (int j = 0; j < 9; ++j) {
					board.resetCellAt(i, j);
				}
			}

			changeState(4);
		}
	}

	private static void handleState8() throws Exception {
		lastKeyCode = -101;
		++bonusTimer;
		if (bonusTimer > resultAnimStart && bonusTimer < 30 + resultAnimStart
				&& boardOffsetX == 4) {
			bulletAnim.update();
		}
		if (!iconVisible) {
			return;
		}
		if (wasJustPressed(16416)) {
			if (boardOffsetX == 0) {
				if (rankedGame) {
					askConfirm(193);
					changeState(34);
					return;
				}

				if (!boardDirty) {
					persistState(2);
				}

				computeTimeRating();
				updateCurrentLevelStars();
				checkEvents();
				recordRanking();

				persistState(1);
				if (consumeFlag()) {
					iconFrame = 0;
					changeState(16);
					return;
				}

				if (showHint) {
					iconFrame = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (boardOffsetX == 1) {
				barVisible = true;
				showMessage(20, new int[]{7, -1, -1, 58, 2, 2});
			} else if (boardOffsetX == 2) {
				computeTimeRating();
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (boardOffsetX == 3) {
				computeMistakeRating();
				updateLevelPlayedMedal();
				persistState(1);
				if (consumeFlag()) {
					iconFrame = 0;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
				if (boardDirty && boardOffsetX == 3) {
					beginTransition(25, 0);
					waitingTicks = levelTable[4 * attemptCount + 2 * introStep + 1];
					introDone = false;

					persistState(4);
					enterState(hintsUsed);
				}

			} else if (boardOffsetX == 4) {
				if (boardDirty && Board.duelBalance <= 0) {
					showMessage(20, new int[]{6, -1, -1, 64, 0, 2});
					return;
				}

				if (Board.duelBalance > 0) {
					++undoCount;
					updateDailyMedal();
					checkEvents();

					persistState(1);
					if (consumeFlag()) {
						iconFrame = 0;
						changeState(16);
						return;
					}

					if (showHint) {
						iconFrame = 1;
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

	private static void handleState11() throws Exception {
		if (wasJustPressed(16416)) {
			if (boardOffsetX == 3) {
				showMessage(20, new int[]{17, -1, -1, 52, 2, 2});
				computeMistakeRating();
				if (boardDirty) {
					beginTransition(25, 0);
					introDone = true;
					enterState(hintsUsed);
				}
			} else if (boardOffsetX == 5) {
				computeMoveRating();
				// Each achievement step needs five more progress. For example,
				// achievementProgress[10] = 2 requires progressCount of at least 15.
				if (bossShake >= (rankScores[10] + 1) * 5) {
					++hintY;
				}
				updateStreakMedal();
				checkEvents();

				persistState(1);
				if (consumeFlag()) {
					iconFrame = 0;
					changeState(16);
					return;
				}

				if (showHint) {
					iconFrame = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{16, -1, -1, 85, 0, 2});
			}
		}
	}

	private static void handleState9() throws Exception {
		++deathStreak;
		// The board stays until timeElapsedTick passes panelHeight ticks, and then timed modes
		// move to state 13.
		if (deathStreak > revealLength) {
			if (boardOffsetX == 3 || boardOffsetX == 4 || boardOffsetX == 5) {
				changeState(13);
				return;
			}
			changeState(4);
		}
	}

	private static void handleState10() throws Exception {
		++retryCount;
		if (retryCount > 1) {
			// After two ticks, mode 4 in landscape moves on to the target-seeking state 31.
			if (boardOffsetX == 4 && !isPortrait()) {
				changeState(31);
				return;
			}
			changeState(4);
		}
	}

	private static void handleState13() throws Exception {
		// Four animations play in sequence, and each one advances introStep when it finishes.
		switch (bossRegen) {
			case 0 :
				bossAttackAnim.update();
				if (bossAttackAnim.finished) {
					++bossRegen;
				}
				break;
			case 1 :
				enemyAnim.update();
				if (enemyAnim.finished) {
					++bossRegen;
				}
				break;
			case 2 :
				playerAnim.update();
				if (playerAnim.finished) {
					++bossRegen;
				}
				break;
			case 3 :
				hitAnim.update();
				if (hitAnim.finished) {
					if (boardOffsetX == 3 || boardOffsetX == 5) {
						changeState(12);
						return;
					}
					if (boardOffsetX == 4) {
						changeState(4);
						return;
					}
				}
		}

	}

	private static void handleState12() throws Exception {
		// With fadeLevel2 at 1 or below, play resumes without loading a new board.
		if (crateTimer <= 1) {
			changeState(4);
		} else {
			if (eventCode == 0) {
				drawStaticBoard();
				if (crateTimer > 1) {
					if (crateTimer <= cratesLeft) {
						board = new Board();
						if (boardOffsetX == 3) {
							// More than five misses lowers the level and a clean round raises it.
							// The result stays in 0 to 2, matching the three campaignData pools.
							if (crateType > 5) {
								cursorX = cursorX - 1 < 0 ? 0 : cursorX - 1;
							} else if (crateType == 0) {
								cursorX = cursorX + 1 > 2 ? 2 : cursorX + 1;
							}

							crateType = 0;
							if (boardDirty) {
								// The round limit index is 4 * difficulty2 + 2 * cursorRow + 1.
								// For example, difficulty2 = 1 and cursorRow = 1 read
								// roundLimits[7].
								cratesLeft = levelTable[4 * attemptCount + 2 * introStep
										+ 1];
								timeMirror = 60000;
							} else {
								timeMirror = timingTable[2][activeButtons[2]] * 1000;
							}
							// reshuffle the puzzle pools every 50 rounds
							if ((crateTimer - 1) % 50 == 0) {
								shuffleBoards(bitmapFrames[0]);
								shuffleBoards(bitmapFrames[1]);
								shuffleBoards(bitmapFrames[2]);
							}

							// (fadeLevel2 - 1) % 50 gives 0 to 49, so each campaign pool must hold
							// at least 50 boards.
							board.loadBoard(
									bitmapFrames[cursorX][(crateTimer - 1) % 50]);
						} else {
							board.loadBoard(tileRows[crateTimer - 1]);
						}
						if (boardOffsetX == 5) {
							selectFirstMarkedCell();
						}
					}
				}
			}

			++eventCode;
			if (!cellSelected) {
				if (boardOffsetX == 5) {
					// In mode 5 with no visible cell, the reveal ends only after
					// cellOffsets.length ticks, and the check below is skipped.
					if (eventCode > stageLengths.length) {
						changeState(4);
					}
					return;
				}
			}

			if (eventCode > stageLengths.length) {
				changeState(4);
				return;
			}
		}
	}

	private static void handleState14() throws Exception {
		handleKeyPad();
		if (subChoice != 0) {
			if (board.canPlace(bonusPoints, bonusCount, subChoice)) {
				playEffect(8);
				cellSelected = true;
				board.acceptTarget(bonusPoints, bonusCount);
			} else {
				playEffect(7);
				shakeActive = false;
				cellSelected = false;
				board.clearTarget(bonusPoints, bonusCount);
			}

			changeState(15);
		}
	}

	private static void handleState15() throws Exception {
		++eventCode;
		// The outcome is applied once animStep exceeds 11.
		if (eventCode > 11) {
			board.setCellValue(bonusPoints, bonusCount, subChoice);
			if (!cellSelected) {
				board.entryStates[bonusPoints][bonusCount] = 2;
				// Values are truncated to whole seconds before the penalty, so a wrong entry costs
				// a net nine seconds. For example, 23,400 ms becomes (23 - 9) * 1000 = 14,000 ms.
				timeMirror = (timeMirror / 1000 - 10 + 1) * 1000;
				roundStartTime = (roundStartTime / 1000 - 10 + 1) * 1000;
				// A penalty that drives the time below zero is counted in countB and clamped to 0.
				if (timeMirror < 0) {
					bossLayer++;
					timeMirror = 0;
				}
				bestTime = bestTime - 10000;
				crateX = 0;
			} else {
				++crateX;
				if (crateX > 4) {
					crateX = 4;
				}
				// A correct entry adds a net six seconds after truncation. For example, 23,400 ms
				// becomes 29,000 ms.
				timeMirror = (timeMirror / 1000 + 5 + 1) * 1000;
				roundStartTime = (roundStartTime / 1000 + 5 + 1) * 1000;
				bestTime += 5000;
			}

			changeState(33);
		}
	}

	private static void handleState30() throws Exception {
		++eventCode;
		if (eventCode > 2) {
			changeState(32);
		}
	}

	private static void handleState31() throws Exception {
		++eventCode;
		if (eventCode < 10) {
			return;
		}

		moveCursorToTarget();
		if (selectedCellY == bonusPoints && selectedCellSize == bonusCount) {
			changeState(0);
			transitionTo(chainLength);
			board.clearNotes(bonusPoints, bonusCount);
			// The digit passed on is level + 2, or difficulty2 + 1 when changed is set.
			int digit = cursorX + 2;
			if (boardDirty) {
				digit = attemptCount + 1;
			}

			chooseGuess(digit);
		}
	}

	private static void handleState32() throws Exception {
		if (bulletAnim.finished) {
			++eventCode;
			if (eventCode > 2) {
				if (isPhaseTwo()) {
					replayCommands();
				} else {
					bestChain = 0;
					++clearsThisRound;
					toggleHintMode();
				}
			}
		} else {
			bulletAnim.update();
		}

		lastKeyCode = -101;
	}

	private static void handleState50() throws Exception {
		++dropRow;
		// A crateLimit of 0 or less never triggers the replay.
		if (dropTimer > 0 && dropRow > dropTimer) {
			replayCommands();
		}

		if (dropSpeed != -1) {
			updateScroll();
		}

		handleTouchInput();
	}

    /**
     * isDone short-circuits to state 4 when selectFirstCell succeeds. Otherwise sumCount is the
     * current streak and progressCount keeps its highest value.
     */
    private static void tickPlay() throws Exception {
        if (popupAnim.finished) {
            if (selectFirstMarkedCell()) {
                if (shakeActive) {
                    changeState(4);
                    return;
                }
            }
            if (shakeActive) {
                playEffect(15);
                bossTimer++;
                bossFlash++;
                if (bossFlash > bossShake) {
                    bossShake = bossFlash;
                }
                // levelTable rows are 4 wide, with two entries per modeIndex. The second entry of
                // the pair is the threshold for lives.
                if (boardDirty && bossTimer >= levelTable[4 * attemptCount + introStep * 2 + 1]) {
                    boardActive = false;
                    defendAnim.setAnimation(0, false);
                    bossLayer++;
                    changeState(11);
                    return;
                }
            } else {
                playEffect(16);
                bossFlash = 0;
            }
            // When levelNumber has not reached levelCount+1, levelCount resets to 2 and the level
            // data is reloaded.
            if (timeMirror > 0L) {
                if (cratesLeft >= crateTimer + 1) {
                    crateTimer++;
                } else {
                    crateTimer = 2;
                    shuffleBoards(tileRows);
                }
                // -1 means no time has been recorded yet. After that only a smaller elapsed time
                // replaces it. Elapsed time is timeMirror - timeLeft; for example, 900 - 700 gives
                // 200.
                if (elapsedTime == -1) {
                    elapsedTime = roundStartTime - timeMirror;
                }
                if (shakeActive) {
                    elapsedTime = roundStartTime - timeMirror < elapsedTime ? roundStartTime - timeMirror : elapsedTime;
                }
                roundStartTime = timeMirror;
                bossLayer++;
                eventCode = 0;
                shakeActive = true;

                changeState(12);
            }
        }
    }

    private static void tickMenu() throws Exception {
           // Choosing subChoice 1 clears bannerShown on the next press, so the banner branch is
           // not taken twice in a row.
           if (wasJustPressed(16000 + 416) && dialogPanelAnim.finished) {
               if(iconFrame == 1){
                       showHint=false;
               }
               // Pending achievements come before the banner, one per press. subChoice records
               // which of the two led to state 16.
               if (consumeFlag()) {
                    iconFrame = 0;
                    changeState(16);
                    return;
               } else if (showHint) {
                       iconFrame = 1;
                       changeState(16);
                       return;
               } else if (boardOffsetX == 0) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (boardOffsetX == 3) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                if (boardDirty && boardOffsetX == 3) {
                    beginTransition(25, 0);
                    waitingTicks = levelTable[4 * attemptCount + introStep * 2 + 1];
                    introDone = false;
                    persistState(4);
                    enterState(hintsUsed);
                    return;
                }
                } else if (boardOffsetX == 4) {
                        showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (boardOffsetX == 5) {
                        showMessage(20, new int[]{16, -1, -1, 85, 0, 2});
                }
        }
    }

 /**
  * Returns the lowest-index dirty flag among the first 15 and clears it, so each call reports at
  * most one. achievementDirty needs at least 15 entries.
  */
 private static boolean consumeFlag() {
        for (int i = 0; i < 15; i++) {
            if (achievementDirty[i]) {
                bonusIndex = i;
                achievementDirty[i] = false;
                return true;
            }
        }
        return false;

    }

    /**
     * Drawing is skipped while the frame sprite is not loaded.
     */
    private static void drawCursor(int x, int y) {
        if (rightArrowSprite != null) {
            rightArrowSprite.drawFrame(graphics, 16 + 6, x, y, 0, 0,
                    0);
        }
    }

    /**
     * The type is kept in minEmpty so refreshPanels can restore the matching animation. Type 3
     * leaves the animation alone, and other values only reset the reveal counters.
     */
    private static void setPageType(int type) {
        cardCount = type;
        bannerTimer = 0;
        animPhase = levelName.length();
        barX = 0;
        isWaiting = true;

        if (type == 0) {
            if (gameOver) {

                if (spriteBank != null) {
                    animationBank[attempts].setAnimation(2, true);
                    animationBank[attempts].setPosition(203 + 5, 158 + 3);
                }
            } else {
                if (downArrowSprite != null) {
                    scrollAnim.setAnimation(2, true);
                    scrollAnim.setPosition(203 + 5, 158 + 3);
                }
            }
            barY = 39;
            dragStartX = 5 + 3;
            dragStartY = 128 + 8;
            bestRound = 52 + 3;
        }
        if (type == 1) {
            if (gameOver) {
                if (spriteBank != null) {
                    animationBank[attempts].setAnimation(7, true);
                }
            } else {
                if (downArrowSprite != null) {
                    scrollAnim.setAnimation(7, true);
                }
            }
            barY = 25;
            dragStartX = 139 + 3;
            dragStartY = 80 + 8;
            bestRound = 54 + 3;
        }
        if (type == 2) {
            if (gameOver) {
                if (spriteBank != null) {
                    animationBank[attempts].setAnimation(7, true);
                }
            } else {
                if (downArrowSprite != null) {
                    scrollAnim.setAnimation(7, true);
                }
            }
            barY = 67 + 3;
            dragStartX = 86 + 3;
            dragStartY = 80 + 8;
            bestRound = 54 + 3;
        }
        if (type == 3) {
            barY = 4 + 3;
            dragStartX = 133 + 3;
            dragStartY = 87 + 8;
            bestRound = 62 + 3;
        }

    }

    /**
     * Type 0 uses animation 2. Every other type uses 7.
     */
    private static void refreshPanels() {
        if (cardCount == 0) {
            if (gameOver) {
                if (spriteBank != null) {
                    animationBank[attempts].setAnimation(2, true);
                }
            } else {
                if (downArrowSprite != null) {
                    scrollAnim.setAnimation(2, true);
                }
            }
        } else {
            if (gameOver) {
                if (spriteBank != null) {
                        animationBank[attempts].setAnimation(7, true);
                }
            } else {
                if (downArrowSprite != null) {
                    scrollAnim.setAnimation(7, true);
                }
            }
        }
        isWaiting = true;
    }

    /**
     * Pages hold 5 wrapped lines. scrollData[0] is the line count and scrollData[2k+1] is the end
     * offset of line k. While hasText is set, characters are revealed 3 per tick, and a press
     * shows the rest of the page at once. Once the page is complete, a press moves on to the next
     * page if more lines remain.
     */
    private static void updateScroll() {
        short[] scrollData = sliderKnob.wrapText(levelName, dragStartY);

        if (isWaiting) {
            if (wasJustPressed(16000 + 416)) {
                isWaiting = false;
                clearInput();
                return;
            }
        } else if ((barX + 1) * 5 < scrollData[0]) {
            if (wasJustPressed(16000 + 416)) {
                barX++;
                if (isLastPageSingle()) {
                        bannerTimer = scrollData[2 * (5 * barX - 1) - 1];
                }
                else {
                    bannerTimer = scrollData[10 * barX - 1];
                }
                refreshPanels();
                clearInput();
                return;
            }
        }

        if (((barX + 1) * 5) >= scrollData[0]) {
            if (bannerTimer < animPhase) {
                bannerTimer++;
                bannerTimer++;
                bannerTimer++;
            }
            if (bannerTimer >= animPhase) {
                isWaiting = false;
            }
        } else {
            short lastLineWidth = scrollData[2 * (barX + 1) * 5 - 1];
            if (bannerTimer < lastLineWidth) {
                bannerTimer++;
                bannerTimer++;
                bannerTimer++;
            }
            if (bannerTimer >= lastLineWidth) {
                isWaiting = false;
            }
        }

    }

    private static void drawPage(int type) {
        int dialogOffsetY = 0;
        crateFalling = true;

        if (type == 1) {
            int negXS = 0;
            if (dropSpeed == 95 || dropSpeed == 109 || dropSpeed == 105 || dropSpeed == 157 || dropSpeed == 158) {
                barY = 85;
                dragStartX = 66;
                negXS = -81;
                pageSprite.drawFrame(graphics, 46, 104, 104, 0);
            } else if (bonusCount > 4 || dropSpeed == 150 || dropSpeed == 136 || dropSpeed == 123
                    || dropSpeed == 124 || dropSpeed == 127) {
                dialogOffsetY = 99;
                negXS = 9;
                pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            } else {
                pageSprite.drawFrame(graphics, 49, 104, 104, 0);
            }
            if (gameOver) {
                animationBank[attempts].draw(228, dragStartX - dialogOffsetY - 13 - negXS + 3,
                        0, isWaiting);
            } else {
                scrollAnim.draw(228, dragStartX - dialogOffsetY - 13 - negXS + 3,
                        0, isWaiting);
            }
        } else if(type == 0){
            // For the first 20 ticks only the sprite is drawn, without the frame or the text.
            if (eventCode < 20) {
                if (gameOver) {
                    animationBank[attempts].draw(false);
                } else {
                    scrollAnim.draw(false);
                }
                return;
            }
            upArrowSprite.drawFrame(graphics, 2, 104, 104, 0, 0, 0);
            if (gameOver) {
                animationBank[attempts].draw(isWaiting);
            } else {
                scrollAnim.draw(isWaiting);
            }
        }else if (type == 3) {
            dialogOffsetY = 99;
            pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            if (gameOver) {
            animationBank[attempts].draw(228, dragStartX - dialogOffsetY - 52, 0, isWaiting);
            } else {
                scrollAnim.draw(228, dragStartX - dialogOffsetY - 52, 0, isWaiting);
            }
        } else if (type == 4) {
            dialogOffsetY = 101;
            pageSprite.drawFrame(graphics, 48, 104, 104, 0);
            if (gameOver) {
            animationBank[attempts].draw(228, dragStartX - dialogOffsetY - 17 + 7, 0, isWaiting);
            } else {
                scrollAnim.draw(228, dragStartX - dialogOffsetY - 17 + 7, 0, isWaiting);
            }
        } else if (type == 5) {
            dialogOffsetY = 16 + 8;
            pageSprite.drawFrame(graphics, 46, 104, 104, 0);
            if (gameOver) {
                animationBank[attempts].draw(228, dragStartX + 40 + 8, 0, isWaiting);
            } else {
                scrollAnim.draw(228, dragStartX + 40 + 8, 0, isWaiting);
            }
        } else if (type == 6) {
            pageSprite.drawFrame(graphics, 45, 104, 104, 0);
        }
        int i;
        i = dragStartX - dialogOffsetY - 0;
        if (type == 4 && boardOffsetX == 7) {
            i += 0;

        }
        sliderKnob.setPalette(0);
        short[] scrollData = sliderKnob.wrapText(levelName, dragStartY);
        int onPage = 5 * barX;
        int perPage = 5;
        if ((barX + 1) * 5 < scrollData[0]) {
            perPage = 5;

        }
        if (isLastPageSingle()) {
            if (barX == (scrollData[0] / 5)) {
                onPage = 5 * barX - 1;
                perPage = 5;
            } else if (barX == (scrollData[0] / 5) - 1) {
                onPage = 5 * barX;
                perPage = 4;
            }
        }
        // This cursor check and the page bounds above read scrollData[0] before the truncation
        // below shrinks it, so they still see the full line count. Moving the truncation earlier
        // would change both.
        if ((!isWaiting && (((barX + 1) * 5) < scrollData[0]))
                || (shouldShowHint())) {
            if (levelName.compareTo(getString(2, 210 + 16)) != 0) {
                drawCursor(70 + barY, i + bestRound - 13);
            }
        }

        // While the text is still being revealed, the wrapped layout is cut down in place. The
        // loop counts the lines whose end offset revealedChars has already passed, caps that count
        // at the real line count, and then puts revealedChars in as the end of the last visible
        // line. For example, with line ends 10, 22 and 30 and revealedChars 15, two lines remain:
        // the first is drawn whole and the second stops at character 15.
        if (isWaiting) {
            // Cut the visible text at the number of characters revealed so far
            int op = 1;
            for (int ij = 0; ij < scrollData[0]; ij++) {
                if (bannerTimer > scrollData[ij * 2 + 1]) {
                    op++;
                } else {
                    break;
                }
            }
            if (op > scrollData[0]) {
                op = scrollData[0];
            }
            scrollData[(op - 1) * 2 + 1] = (short) bannerTimer;
            scrollData[0] = (short) op;
        }

        sliderKnob.drawWrappedText(graphics, levelName, scrollData, barY, i, onPage,
                perPage, 20);
    }

    /**
     * This is true only when the line count leaves exactly one line over a multiple of 5, at least
     * one full page comes before it, and that last line holds no space. For 11 lines the lone last
     * line is pulled back so it is shown with the line before it and is not left alone on a page.
     */
    private static boolean isLastPageSingle() {
        short[] scrollData = sliderKnob.wrapText(levelName, dragStartY);
        int totalPages = scrollData[0] / 5;
        boolean isLastPage = (scrollData[0] % 5) == 1;
        boolean singleWordAtBeginning = false;
        if (isLastPage && totalPages > 0) {
            short lastLineStart = scrollData[(scrollData[0] - 2) * 2 + 1];
            String lastLine = levelName.substring(lastLineStart, levelName.length());
            singleWordAtBeginning = lastLine.indexOf(" ") == -1;
        }
        return singleWordAtBeginning;
    }

    /**
     * && binds tighter than ||. The mode part holds for mode 6, for mode 7 only when bossCooldown
     * is 9, or when frameNumber is 5.
     */
    private static boolean shouldShowHint() {
        if (((screenId == 8 || screenId == 23 || screenId == 15)
                && (boardOffsetX == 6 || boardOffsetX == 7 && bannerTicks == 9 || saveX == 5))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * chunkOffsets must hold at least 3 entries. lockSlot marks one of them with 2.
     */
    private static void clearLocks() {
        for (int i = 0; i < 3; i++) {
            levelScores[i] = 0;
        }
    }

    private static void lockSlot(int which) {
        levelScores[which] = 2;
    }

    private static void handleMenuInput3() throws Exception {
         if (wasJustPressed(1)) {
            switch (boardOffsetX) {
                case 0:
                    if (boardOffsetY == 4) {
                        changeState(0);
                        if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                bonusPoints, bonusCount) != 0) {
                            transitionTo(altHoldTicks);
                        } else {
                            transitionTo(bestCombo);
                        }
                    } else if (boardOffsetY == 1) {
                        board.setNote(bonusPoints, bonusCount, bonusTotal, 0);
                        bonusTotal--;
                        if (bonusTotal < 0) {
                            bonusTotal = 0;
                        }
                        waitAnim.setAnimation(4 + bonusTotal, true);
                    }
                    break;
                case 1:
                    if (boardOffsetY == 4) {
                        changeState(0);
                        if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                bonusPoints, bonusCount) != 0) {
                            transitionTo(altHoldTicks);
                        } else {
                            transitionTo(bestCombo);
                        }
                    }
                    // falls through to the sub-mode handling below
                case 2:
                    // Mode 1 reaches here after its own block, so these checks see whatever state
                    // changeState(0) has left.
                    if (levelCount == 0) {
                        if (boardOffsetY == 4) {
                            changeState(0);
                            if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                    bonusPoints, bonusCount) != 0) {
                                transitionTo(altHoldTicks);
                            } else {
                                transitionTo(bestCombo);
                            }
                        }
                    } else if (levelCount == 1) {
                        if (boardOffsetY == 4) {
                            changeState(0);
                            if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                    bonusPoints, bonusCount) != 0) {
                                transitionTo(altHoldTicks);
                            } else {
                                transitionTo(bestCombo);
                            }
                        } else if (boardOffsetY == 1) {
                            board.setNote(bonusPoints, bonusCount, bonusTotal, 0);
                            bonusTotal--;
                            if (bonusTotal < 0) {
                                bonusTotal = 0;
                            }
                            waitAnim.setAnimation(4 + bonusTotal, true);
                        }
                    }
                    break;
                case 3:
                    if (boardOffsetY == 4) {
                        changeState(0);
                        if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                bonusPoints, bonusCount) != 0) {
                            transitionTo(altHoldTicks);
                        } else {
                            transitionTo(bestCombo);
                        }
                    } else if (boardOffsetY == 1) {
                        board.setNote(bonusPoints, bonusCount, bonusTotal, 0);
                        bonusTotal--;
                        if (bonusTotal < 0) {
                            bonusTotal = 0;
                        }
                        waitAnim.setAnimation(4 + bonusTotal, true);
                    }
                    break;
                case 4:
                    if (boardOffsetY == 1) {
                        board.setNote(bonusPoints, bonusCount, bonusTotal, 0);
                        bonusTotal--;
                        if (bonusTotal < 0) {
                            bonusTotal = 0;
                        }
                        waitAnim.setAnimation(4 + bonusTotal, true);
                    }
                    break;
                case 6:
                    if (matchFound && boardOffsetY == 4) {
                           changeState(0);
                           if (!board.isGiven(bonusPoints, bonusCount) && board.getCellValue(
                                   bonusPoints, bonusCount) != 0) {
                               transitionTo(altHoldTicks);
                           } else {
                               transitionTo(bestCombo);
                           }
                       }
                    break;
                default:
                    break;
            }
        } else if (wasJustPressed(262144)) {
             switch (boardOffsetX) {
                case 0:
                    if (boardOffsetY == 4) {
                        lockSlot(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    } else if (boardOffsetY == 1) {
                        lockSlot(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    }
                    break;
                case 1:
                   lockSlot(2);
                    showMessage(20, new int[]{9, 8, -1, 66, 2, 2});
                    break;
                case 2:
                   if(levelCount == 0){ 
                    lockSlot(2);
                    showMessage(20, new int[]{12, 8, -1, 75, 2, 2});
                   } else if (levelCount == 1) {
                        if (boardOffsetY == 4) {
                            lockSlot(0);
                            showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                        } else if (boardOffsetY == 1) {
                            lockSlot(0);
                            showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                        }
                    } 
                    break;
                default:
                    break;
            }
        } else if (wasJustPressed(1 << 19)) {
              // Edit state 1 is entered only on non-fixed cells. Mode 3 also requires canEdit.
              // Mode 4 checks only that the cell is empty. Mode 2 enters without snapshotCell.
              switch (boardOffsetX) {
                case 0:
                    if (boardOffsetY == 4) {
                        if (!board.isGiven(bonusPoints, bonusCount)) {
                            snapshotCell();
                            changeState(1);
                        }
                    } else if (boardOffsetY == 1) {
                        changeState(4);
                    }
                    break;
                case 2:
                   if(levelCount == 1) {
                            if (boardOffsetY == 4) {
                                if (!board.isGiven(bonusPoints, bonusCount)) {
                                    changeState(1);
                                }
                            } else if (boardOffsetY == 1) {
                                changeState(4);
                            }
                        }
                    break;
                case 3:
                    if (boardOffsetY == 4) {
                        if (!board.isGiven(bonusPoints, bonusCount)) {
                            if (board.isEditable(bonusPoints, bonusCount)) {
                            snapshotCell();
                            changeState(1);
                            }
                        }
                    } else if (boardOffsetY == 1) {
                        changeState(4);
                    }
                    break;
                case 4:
                   if (boardOffsetY == 4) {
                            if (board.getCellValue(bonusPoints, bonusCount) == 0) {
                                snapshotCell();
                                changeState(1);
                            }
                        } else if (boardOffsetY == 1) {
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
     * 9x9 grid (0 to 8). cursorWrapped stays true if it wrapped or did not move. isSecondOption
     * swaps in the other key masks.
     */
    private static void handleCursorMove() {
        int idx1 = 4096, idx2 = 8192, idx3 = 1024, idx4 = 2048;
        if (isSecondOption()) {
            idx1 = 4112;
            idx2 = 8256;
            idx3 = 1028;
            idx4 = 2304;
        }
        cellY = bonusPoints;
        columnIndex = bonusCount;
        boolean releasedFr = false;
        crateActive = true;
        if (isKeyHeld(idx3)) {
            releasedFr = true;
            bonusCount--;
            if (bonusCount < 0) {
                bonusCount = 8;
            } else {
                crateActive = false;
            }
        } else if (isKeyHeld(idx4)) {
            releasedFr = true;
            bonusCount++;
            if (bonusCount > 8) {
                bonusCount = 0;
            } else {
                crateActive = false;
            }
        } else if (isKeyHeld(idx1)) {
            releasedFr = true;
            bonusPoints--;
            if (bonusPoints < 0) {
                bonusPoints = 8;
            } else {
                crateActive = false;
            }
        } else if (isKeyHeld(idx2)) {
            releasedFr = true;
            bonusPoints++;
            if (bonusPoints > 8) {
                bonusPoints = 0;
            } else {
                crateActive = false;
            }
        }
        // Board edits use targetCol/targetRow, the cell the cursor has just left, not the new
        // position. In state 0 the pending digit is placed there.
        if (releasedFr) {
            clearInput();
            if (boardOffsetY == 0) {
                if (holdTicks == chainLength) {
                    // The old value is cleared, unmarked and counted out before the new one goes
                    // in, so that onValueCleared and onValuePlaced stay paired.
                    if (board.getCellValue(cellY, columnIndex) != 0) {
                        board.setCellValue(cellY, columnIndex, 0);
                        board.clearState(cellY, columnIndex);
                        board.onValueCleared();
                    }
                    board.setCellValue(cellY, columnIndex, subChoice);
                    board.markEntered(cellY, columnIndex);
                    board.validateCell(cellY, columnIndex);

                    board.onValuePlaced();
                } else if (holdTicks == altHoldTicks) {
                    board.setCellValue(cellY, columnIndex, 0);
                    board.clearState(cellY, columnIndex);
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
        cellY = bonusPoints;
        columnIndex = bonusCount;
        {
            if (selectedCellY > bonusPoints) {
                bonusPoints++;
                if (bonusPoints > 8) {
                    bonusPoints = 0;
                } else {
                    changeState(10);
                }
            } else if (selectedCellY < bonusPoints) {
                bonusPoints--;
                if (bonusPoints < 0) {
                    bonusPoints = 8;
                } else {
                    changeState(10);
                }
            } else if (selectedCellSize > bonusCount) {
                bonusCount++;
                if (bonusCount > 8) {
                    bonusCount = 0;
                } else {
                    changeState(10);
                }
            } else if (selectedCellSize < bonusCount) {
                bonusCount--;
                if (bonusCount < 0) {
                    bonusCount = 8;
                } else {
                    changeState(10);
                }
            }
        }
    }

    /**
     * animFrame 0 to 3 is a 2x2 grid. Up and down add or remove 2 to switch rows, and left and
     * right swap 0 with 1 or 2 with 3. Because there are only two rows and two columns, every move
     * toggles and never stops at an edge. The button is updated only when the frame changed.
     */
    private static void moveNoteSlotCursor() {
        int display = bonusTotal;
        if (wasJustPressed(1024)) {
            if ((bonusTotal) - 2 >= 0) {
                bonusTotal -= 2;
            } else {
                bonusTotal += 2;
            }
        } else if (wasJustPressed(2048)) {
            if ((bonusTotal) + 2 <= 3) {
                bonusTotal += 2;
            } else {
                bonusTotal -= 2;
            }
        } else if (wasJustPressed(4096)) {
            if (bonusTotal == 0) {
                bonusTotal = 1;
            } else if (bonusTotal == 1) {
                bonusTotal = 0;
            } else if (bonusTotal == 2) {
                bonusTotal = 3;
            } else if (bonusTotal == 3) {
                bonusTotal = 2;
            }

        } else if (wasJustPressed(8192)) {
            if (bonusTotal == 0) {
                bonusTotal = 1;
            } else if (bonusTotal == 1) {
                bonusTotal = 0;
            } else if (bonusTotal == 2) {
                bonusTotal = 3;
            } else if (bonusTotal == 3) {
                bonusTotal = 2;
            }
        }
        if (display != bonusTotal) {
            waitAnim.setAnimation(4 + bonusTotal, true);
        }
    }

    /**
     * Key masks 2 through 512 (bits 1 to 9) map to digits 1 to 9. If several are pressed, the
     * lowest bit wins.
     */
    private static void handleKeyPad() {
        barActive = true;

        if (wasJustPressed(1 * 2)) {
            subChoice = 1;
        } else if (wasJustPressed(1 * 4)) {
            subChoice = 2;
        } else if (wasJustPressed(1 * 8)) {
            subChoice = 3;
        } else if (wasJustPressed(1 * 16)) {
            subChoice = 4;
        } else if (wasJustPressed(1 * 32)) {
            subChoice = 5;
        } else if (wasJustPressed(1 * 64)) {
            subChoice = 6;
        } else if (wasJustPressed(1 * 128)) {
            subChoice = 7;
        } else if (wasJustPressed(1 * 256)) {
            subChoice = 8;
        } else if (wasJustPressed(1 * 512)) {
            subChoice = 9;
        } else {
            // In state 0 pendingCell is kept so handleCursorMove can still drop it on the cell it
            // leaves. In every other state it is reset to 0.
            barActive = false;
            if (!(boardOffsetY == 0)) {
                subChoice = 0;
            }
        }

    }

    /**
     * The ids are compared in this order, so if two of them are equal the earlier branch wins.
     */
    private static void transitionTo(int targetState) {

        holdTicks = targetState;
        if (targetState == chainLength) {
            if (boardOffsetX != 6) {
                snapshotCell();
            }
            if (boardOffsetX == 4) {
                if (isPortrait()) {
                    deathAnim.setAnimation(1, false);
                } else {
                    deathAnim.setAnimation(2, false);
                }
            } else {
                waitAnim.setAnimation(1, false);
            }
            flyAnim.setAnimation(0, false);
        } else if (targetState == bestCombo) {
            deathAnim.setAnimation(0, false);
            flyAnim.setAnimation(3, false);
        } else if (targetState == altHoldTicks) {
            // An exception from the effect is swallowed so the snapshot and button updates below
            // still run.
            try {
                playEffect(10);
            } catch (Exception e) {
            // a failing effect is ignored
            }
            snapshotCell();
            waitAnim.setAnimation(2, false);
            flyAnim.setAnimation(2, false);
        }

    }

   /**
    * bonusCount is capped at 4, so the panel state stays between 3 and 5. Rows 0 to 2 and 6 to 8
    * use rowY(4), and the middle rows use rowY(1).
    */
   static void advanceLevel2() {
       if (boardOffsetX == 0) {
           if (bonusCount < 3 || bonusCount >= 6) {
                   crateY = rowY(3 + 1);
               } else {
                   crateY = rowY(1);
               }
               crateX++;
               if (crateX > 4) {
                   crateX = 4;
               }
               popupAnim.setAnimation(2 + (crateX - 1), false);
        }
    }

    private static void changeState(int newState) {
        // State 16 saves before any field below is touched, then reaches its own branch at the end
        // of the chain.
        if (newState == 16 ) {
            saveProgress();

        }
        boardOffsetY = newState;
        listScrolling = true;

        if (newState == 6) {

            arriveAnim.setAnimation(1, false);
            board.revealCell();
            // lastMove counts only when the screen state is 0, 2 or 3.
            if(boardOffsetX==0||boardOffsetX==2||boardOffsetX==3)
          bossSpeed++;
            eventCode = 0;

        } else if ((newState == 33) && (crateX != 0)) {
            // A positive bonusTimer3 picks clip 2 + (bonusTimer3 - 1): 1 gives clip 2 and 3 gives
            // clip 4. Negative values fall back to clip 2, and zero is handled by the next branch
            // with clip 13.
            if (crateX > 0) {
                popupAnim.setAnimation(2 + (crateX - 1), false);
            } else {
                popupAnim.setAnimation(2, false);
            }
            // Rows 0-2 and 6-8 both use rowY(4) = 113. Rows 3-5 use rowY(1) = 62.
            if (bonusCount < 3) {
                crateY = rowY(4);
            } else if (bonusCount < 6) {
                crateY = rowY(1);
            } else {
                crateY = rowY(4);
            }

        } else if ((newState == 33) && (crateX == 0)) {

            popupAnim.setAnimation(13, false);

            if (bonusCount < 3) {
                crateY = rowY(4);
            } else if (bonusCount < 6) {
                crateY = rowY(1);
            } else {
                crateY = rowY(4);
            }
        } else if ((newState == 7)) {
            arriveAnim.setAnimation(0, false);
        } else if ((newState == 1)) {
            bonusTotal = 0;
            waitAnim.setAnimation(4 + bonusTotal, true);
        } else if ((newState == 8)) {
            // -101 keeps counter2 away from -100, the value at which drawCells limits itself to
            // the three columns around the cursor.
            lastKeyCode = -101;
            bonusTimer = 0;

            if (boardOffsetX == 4) {
                eventCode = 0;
                if (Board.duelBalance > 0) {

                    saveProgress();

                    // Sound failures are swallowed so the state change and the exit clip still go
                    // ahead.
                    try {
                        playSoundSlot(1);
                    } catch (Exception e) {
                    }
                    bulletAnim.setAnimation(1, false);
                } else {

                    saveProgress();

                    try {
                        playSoundSlot(2);
                    } catch (Exception e) {
                    }
                    bulletAnim.setAnimation(2, false);
                }
            } else {
                defendAnim.setAnimation(0, false);

            }
        } else if ((newState == 9)) {
            deathStreak = 0;
        } else if ((newState == 10)) {
            board.commit();
            retryCount = 0;

        } else if ((newState == 0)) {
            cellX = 0;

        } else if ((newState == 2)) {
            eventCode = 0;

            if (board.groupCompleted) {

                try {
                    playEffect(9);
                } catch (Exception e) {
                }

                flyAnim.setAnimation(0, false);
            } else {
                flyAnim.setAnimation(8, true);
            }
        } else if ((newState == 4)) {
            board.commit();

            if (boardOffsetX != 6) {
                waitAnim.setAnimation(0, true);
            }

            // The nested changeState(31) overwrites actionCode, so after this block actionCode is
            // 31, not 4. placeCursor runs after that switch.
            if (boardOffsetX == 4 && isPortrait() == false) {
                changeState(31);
                int pos = cursorX + 2;
                if (boardDirty) {
                    pos = attemptCount + 1;

                }
                chooseHintCell( pos);

            }

            // Likewise this leaves actionCode at 14. The check reads screenState, which the nested
            // call above does not change.
            if (boardOffsetX == 5) {
                changeState(14);
            }

        } else if ((newState == 3)) {
            waitAnim.setAnimation(0, true);
        } else if ((newState == 13)) {

            playerAnim.setAnimation(0, false);

            enemyAnim.setAnimation(0, false);
            bossAttackAnim.setAnimation(0, false);
            hitAnim.setAnimation(0, false);

        } else if ((newState == 30)) {

            eventCode = 0;
            flyAnim.setAnimation(8, true);

        } else if ((newState == 31)) {
        } else if ((newState == 32)) {

            try {
                playEffect(13);
            } catch (Exception e) {
            }
            bulletAnim.setAnimation(0, false);
            eventCode = 0;

        } else if ((newState == 12)) {
            eventCode = 0;

        } else if ((newState == 15)) {
            eventCode = 0;

        } else if ((newState == 16)) {

            try {
                playEffect(22);
            } catch (Exception e) {
            }

            dialogPanelAnim.setAnimation(0, false);

        } else if ((newState == 18)) {

            waitAnim.setAnimation(3, true);
        }

    }

    private static void setScreen(int newMode) {
        boardOffsetX = newMode;
    }

    /**
     * @param col Column
     * @param row Pencil mark index
     * @return column coordinate in pixel
     */
    private static int cellX(int col, int row) {
        // Marks 0 and 2 sit 4 px left of the cell centre, and 1 and 3 sit 4 px right. With cellY
        // this gives a 2x2 layout: column 0, mark 3 lands at (40, 49).
        return colX(col) + ((((row % 2) == 0) ? -1 : 1) * 4);
    }

    /**
     * @param col Row
     * @param row Pencil mark index
     * @return Row coordinate in pixel
     */
    private static int cellY(int col, int row) {

        // Marks 0 and 1 sit 4 px up, and 2 and 3 sit 4 px down.
        return rowY(col) + ((((row / 2) == 0) ? -1 : 1) * 4);
    }

    /**
     * @param col Column
     * @return Column coordinate in pixel
     */
    private static int colX(int col) {
        // Columns are 17 px apart starting from x 36, so column 8 is at 172.
        return 36 + (col * 17) + (0 * (col / 3));
    }

    /**
     * @param row Row
     * @return Row coordinate in pixel
     */
    private static int rowY(int row) {
        // Rows are 17 px apart starting from y 45, so row 8 is at 181.
        return 45 + (row * 17) + (0 * (row / 3));
    }

    /**
     * record USER SCORE
     */
    private static void recordRanking() {
        int rank = 0;
        // Whole minutes: 185 000 ms gives 3.
        int time2 = (int) (timeMirror / 1000) / 60;

        // Scans from the highest index down and keeps the first threshold still above the time. If
        // none is, rank stays 0. The stored value is 1 to 10.
        for (int i = 9; i >= 0; i--) {
            if (time2 < timeGradeLimits[cursorX][i]) {
                rank = i;
                break;
            }
        }

        pushHistory(0, rank + 1);

        rank = 0;
        // Percentage of moves not counted in dropTicks: 40 moves and 10 drops give 75. With
        // lastMove 0, safeDivide returns the numerator unchanged.
        time2 = safeDivide((bossSpeed - bossDamage) * 100, bossSpeed);

        // Takes the first threshold, from index 9 down, that the percentage reaches.
        for (int i = 9; i >= 0; i--) {
            if (time2 >= accuracyGradeLimits[cursorX][i]) {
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
        for (int i = 0; i < 21; i++) {
            dropDelays[i] = -1;
            hitCounts[i] = -1;
        }
        dropDelays[0] = 0;
        hitCounts[0] = 0;

    }

    /**
     * Add a new element to the list
     * @param list 0 time 1 penalty
     * @param value the value to add
     */
    private static void pushHistory(int list, int value) {

        switch (list) {
            case 0:
                // Entries 0-19 move up one place, so the entry at 20 is dropped and the new value
                // goes in front. Any list other than 0 or 1 is ignored.
                for (int i = 19; i >= 0; i--) {
                    dropDelays[i + 1] = dropDelays[i];
                }
                dropDelays[0] = value;
                break;
            case 1:
                for (int i = 19; i >= 0; i--) {
                    hitCounts[i + 1] = hitCounts[i];
                }
                hitCounts[0] = value;
        }

    }

    /**
     * initializes CURSOR
     */
    private static void resetCursor2() {
        bonusPoints = 0;
        bonusCount = 0;
    }

    /**
     * Stores the cursor cell for undo
     */
    private static void snapshotCell() {
        // Only one level of undo: a new snapshot replaces the previous cell, its four mark states
        // and its value.
        boxIndex = 1;
        spawnX = bonusPoints;
        highlightArea = bonusCount;

        for (int i = 0; i < 4; i++) {
            savedStates[i] = board.getNote(bonusPoints, bonusCount, i);
        }
        endingPhase = board.getCellValue(bonusPoints, bonusCount);

    }

    /**
     * Formats a time as "hh: mm: ss"; empty when too large
     */
    private static String formatTime(long num) {
        // drawTimerText passes whole seconds, so the fields are hours, minutes and seconds: 3725
        // gives "01: 02: 05". From 360 000 on, the first field would need three digits, so an
        // empty string is returned. 359 999 gives "99: 59: 59".
        if (num >= 6000 * 60) {
            return "";
        }

        int sec = (int) (num / 60);
        int centisec = (int) (num % 60);
        int minutes = (sec / 60);
        int seconds = (sec % 60);

        String returnString;
        returnString = (minutes < 10) ? "0" + minutes : "" + minutes;
        returnString += ": ";
        returnString += (seconds < 10) ? "0" + seconds : "" + seconds;
        returnString += ": ";
        returnString += (centisec < 10) ? "0" + centisec : "" + centisec;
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
     * @param best the value to display
     * @return the string representation of the value, with a space before the last three digits
     */
    private static String formatScore(int best) {
        String str = "" + best;
        // The space is added only from 10 000 up: 12345 becomes "12 345", while 9999 and negative
        // numbers stay unchanged.
        if (best >= 10000) {
            str = str.substring(0, str.length() - 3) + " " + str.substring(str.length() - 3);
        }
        return str;
    }

    private static boolean isResultShown() {
        // A buttonX[1] of 5 always counts as shown. -1 counts only while the menu is locked and
        // changed is false.
        if (spawnCounts[1] == 5) {
            return true;
        } else if (spawnCounts[1] == -1) {
            if (isStandardMode() && (boardDirty) == false) {
                return true;
            }

        }
        return false;
    }


    private static void drawBoard() throws Exception {
        // renderBoard sets bonusTimer2 to 1 while actionCode is 9 and to 0 otherwise. During that
        // reveal only the blank board and the frame are drawn here.
        if (crateSpeed != 0 && boardOffsetY == 9) {

            if (cursorY != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            // The 155 x 155 fill spans x 25-180 and y 33-188, covering every cell position from
            // colX and rowY.
            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);
            if (!(boardOffsetX == 4 || isPhaseTwo() )) {
                bossAttackC.drawFrame(graphics,0, 104, 104, 0);
            } else {
                bossAttackC.drawFrame(graphics,0, 104, 104, 0);

            }
            return;
        }

        // bonusCount2 holds the board revision last drawn with the background sprite. The sprite
        // is redrawn only when the revision changes or brightness is set.
        if (crateFalling == false && cursorRowX == crateCount) {
            if (lastKeyCode != -100) {

                if (cursorY != 1) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(247, 246, 215);
                }
                graphics.fillRect(25, 33, 155, 155);

                graphics.fillRect(25, 33, 155, 155);
            }

        } else {
            crateCount = cursorRowX;

            boardSprite.drawFrame(graphics,0, 104, 104, 0);

            if (cursorY != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);

        }

        if (!(boardOffsetX == 4 || isPhaseTwo() )) {
            bannerSprite.drawFrame(graphics,1, 104, 104, 0);
            bannerSprite.drawFrame(graphics,0, 104, 104, 0);
        } else {
            bannerSprite.drawFrame(graphics,28, 104, 104, 0);
        }
        if (screenId == 8 && !isResultShown()) {
            drawCellOverlays();
        }

        if (screenId == 8 && boardOffsetY != 9) {
            drawCellOverlays();
        }

        if ((lastKeyCode != -100 || crateFalling)) {
            {
                bossAttackC.drawFrame(graphics,0, 104, 104, 0);

            }
        }

        drawMarkers();

        drawSelection();
        if (boardOffsetY == 1 && !isSpecialMode() && screenId == 8) {
            waitAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
        }
    }

    /**
     * Draw a row column or box
     */
    private static void drawCellOverlays() throws Exception {

        if (isSpecialMode()) {
            return;
        }

        if (boardOffsetY == 50) {
            if (isPhaseFour() && bonusTicks == 1) {

                standAnim.update();
                standAnim.draw(colX(2), rowY(2), 0, false);
                standAnim.draw(colX(8), rowY(2), 0, false);
                standAnim.draw(colX(4), rowY(4), 0, false);
                standAnim.draw(colX(6), rowY(4), 0, false);
                standAnim.draw(colX(1), rowY(5), 0, false);
            }
            if (isPhaseThree() && bonusTicks == 1) {

                standAnim.update();
                standAnim.draw(colX(2), rowY(2), 0, false);
            }

            return;
        }

        if (boardOffsetX == 3 || boardOffsetX == 5) {
            if (boardOffsetY == 9) {
                return;
            }
            if (boardOffsetY == 8) {
                return;
            }
            if (boardOffsetY == 11) {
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
                    } else if ((board.isGiven(col, j) && boardOffsetY == 2) == false) {

                        if (board.isEditable(col, j) && !board.isWrong( col, j)) {
                            if (boardOffsetY == 0) {
                                continue;
                            }
                            hasCandidates = true;
                            standAnim.draw(colX(col), rowY(j), 0, false);

                        }

                    }
                }
            }

            if (hasCandidates) {
                standAnim.update();
            }

        } else {

            if (boardOffsetY != 10 || crateActive) {
                // && binds tighter than ||, so brightness alone is enough to keep drawing.
                if ((acceptsInput() && lastKeyCode != -100 || crateFalling) == false) {
                    return;
                }
                //highlight selected
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {

                        // In bossMode a diagonal also lights up, but only while the cursor lies on
                        // it: col == row, or col + row == 8.
                        if (Board.inCursorCol(col, bonusPoints)
                                || Board.inCursorRow(row, bonusCount)
                                || Board.inCursorBox(col, row, bonusPoints, bonusCount)
                                || (hudVisible && bonusPoints == bonusCount && col == row)
                                || (hudVisible && bonusPoints + bonusCount == 8 && col + row == 8)) {

                            if (boardOffsetY == 30 && col == bonusPoints && row == bonusCount && eventCode < 1) {
                               
                                flyAnim.draw( colX(col), rowY(row), 0, true);
                            } else {
                                {
                                    {
                                        if (board.isFlashing(col, row) && boardOffsetY == 2) {

                                            if (Board.inCursorBox(col, row, bonusPoints, bonusCount)) {
                                                flyAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                            } else {
                                                flyAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                            }
                                        } else if (board.isGiven(col, row) && boardOffsetY == 2) {
                                           
                                            flyAnim.draw(colX(col), rowY(row), 0, false);

                                        } else if (boardOffsetY == 0) {
                                            // The bar clip is used while a key is held
                                            // (buttonState differs from buttonReleased) or on the
                                            // cursor cell. Otherwise the static candidate frames
                                            // are drawn.
                                            if (holdTicks != bestCombo || (col == bonusPoints && row == bonusCount)) {
                                                if (Board.inCursorBox(col, row, bonusPoints, bonusCount)) {
                                                    flyAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                                } else {
                                                    flyAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                                }

                                            } else if (Board.inCursorBox(col, row, bonusPoints, bonusCount)) {

                                                boardOverlay.drawFrame(graphics,0, colX(col), rowY(row), 0);

                                            } else {

                                                boardOverlay.drawFrame(graphics,1, colX(col), rowY(row), 0);

                                            }

                                        } else {

                                            if (Board.inCursorBox(col, row, bonusPoints, bonusCount)) {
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

        // Input is refused in actions 6, 7, 8, 9, 11, 13 and 32.
        if (boardOffsetY == 8 || boardOffsetY == 11 || boardOffsetY == 7 || boardOffsetY == 6
                || boardOffsetY == 9 || boardOffsetY == 13) {
            return false;
        }
        if (boardOffsetY == 32) {
            return false;
        }

        return true;

    }

    private static void drawSelectionHighlights() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                if (Board.inCursorCol(col, bonusPoints)
                        || Board.inCursorRow(row, bonusCount)
                        || Board.inCursorBox(col, row, bonusPoints, bonusCount)) {

                    if (Board.inCursorBox(col, row, bonusPoints, bonusCount)) {
                        
                            boardOverlay.drawFrame(graphics,5, colX(col), rowY(row), 0);
                        

                    } else {
                        boardOverlay.drawFrame(graphics,4, colX(col), rowY(row), 0  );

                    }

                }
            }
        }

    }

    private static void drawMarkers() throws Exception {
        if (isSpecialMode()) {
            return;
        }
        if (isPhaseThree()) {
            return;
        }

        int start = 0;

        // start is the first icon frame for the three markers, and frames start+3 to start+5 are
        // their highlighted forms. 0 means no markers for this state, as for state 5, or state 2
        // with animTimer other than 0 or 1.
        switch (boardOffsetX) {
        case 0:
            start = 2;
            break;
        case 1:
            start = 16;
            break;

        case 2:
            if (levelCount == 0) {
                start = 16;
            } else if (levelCount == 1) {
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
            if (isPhaseOne()) {
                start = 2;
            } else if (isPhaseTwo()) {
                start = 29;
            } else if (isPhaseFour()) {
                start = 8;
            }
            break;
        }

        if (start != 0) {
            for (int i = 0; i < 3; i++) {
                // A positive entry is a countdown. That marker is skipped here and drawn
                // highlighted by the second loop.
                if (levelScores[i] > 0) {
                    continue;
                }

                // Negative entries are reset to 0 here.
                levelScores[i] = 0;
                // bonusFrame 123, 127 and 124 blink markers 0, 1 and 2 respectively, and only in
                // phase one.
                if (isBlinkOn() && dropSpeed == 123 && isPhaseOne() && i == 0) {
                    bannerSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && dropSpeed == 124 && isPhaseOne() && i == 2 ) {
                    bannerSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && dropSpeed == 127 && isPhaseOne() && i == 1 ) {
                    bannerSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (boardOffsetX == 6 && isBlinkOn() && bonusFlag != -1) {

                    bannerSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                    continue;
                }

                bannerSprite.drawFrame(graphics,start + i, 104, 104, 0);
            }

            // Each frame takes one off the countdown, so a marker stays highlighted for as many
            // frames as its entry held.
            for (int i = 0; i < 3; i++) {
                if (levelScores[i] > 0) {
                    levelScores[i]--;

                    bannerSprite.drawFrame(graphics,start + i + 3, 104, 104, 0);
                }
            }
        }

        if ((boardOffsetX == 4 || isPhaseTwo() ) && screenId != 20) {
            if (isPhaseTwo()) {

                drawButtonBar();

            } else {

                drawStatusBar();
            }

        }

    }

    /**
     * Draw MAIN TIMER and STATE
     */
    private static void drawTimerText() throws Exception {

        if (isSpecialMode()) {
            return;
        }

        {
            if (!(boardOffsetX == 4 || isPhaseTwo() )) {
                bannerSprite.drawFrame(graphics,14, 104, 104, 0);
            }

            if (isPhaseFour()) {
                bannerSprite.drawFrame(graphics,15, 104, 104, 0);

                if (bonusTicks != 2 || isBlinkOn()) {

                    drawMenuText(infoSprite, 0, "100",
                            73, 5, 17);
                }

                if (bonusTicks != 3 || isBlinkOn()) {
                    drawMenuText(infoSprite, 0, "1/5", 161, 9, 3);
                }

            }
            if (isPhaseThree()) {
                bannerSprite.drawFrame(graphics,15, 104, 104, 0);

            
                if (bonusTicks != 2 || isBlinkOn()) {
                    drawMenuText(infoSprite, 0, "100",
                            73, 5, 17);
                }

                if (bonusTicks != 3 || isBlinkOn()) {
                    drawMenuText(infoSprite, 0, "1", 161, 9, 3);
                }

            }
            
            if (boardActive) {
                if (boardOffsetX == 3) {
                    drawPageCounter();
                }
                if (boardOffsetX == 5) {
                    drawScore();
                }

                if (boardOffsetX == 3 || boardOffsetX == 5) {
                    // Under 15 seconds the count is skipped on every seventh frameIndex, so it
                    // flickers. From 15 seconds on it is always drawn.
                    if ((timeMirror / 1000) >= 15) {
                        drawMenuText(infoSprite, 0, "" + (timeMirror / 1000),
                                73, 5, 17);
                    } else if (bossArmor % 7 != 0) {

                        drawMenuText(infoSprite, 0, "" + (timeMirror / 1000),
                                73, 5, 17);
                    }
                } else {

                    drawMenuText(infoSprite, 0, formatTime(timeMirror / 1000),
                            73, 5, 17);

                }

            }
    }
    }

    /**
     * Draw the field
     */
    private static void drawFrame() throws Exception {
        renderBoard(board);
    }

    private static void renderBoard(Board grid) throws Exception {
        if (isSpecialMode()) {
            drawCells(graphics, grid);
            return;

        }
        crateSpeed = 0;

        if (boardOffsetY == 9) {
            crateSpeed++;
            for (int col = 0; col < 9; col++) {
                int want = deathStreak - (5 * col);
                if (want > 0) {
                    int canDraw = want / 1;
                    // The clamp keeps pos from dropping below 0. Once a line has had frameCount -
                    // 1 counts it stays on frame 0.
                    if (canDraw > (Sprite.fadeLevels - 1)) {
                        canDraw = (Sprite.fadeLevels - 1);
                    }

                    int pos = (Sprite.fadeLevels - 1) - canDraw;
                    for (int row = 0; row < 9; row++) {
                        if (grid.isFilled(row, col) == false) {
                            continue;
                        }

                        drawSpriteCell(graphics, grid.getCellValue(row, col), pos, colX(row), rowY(col),
                                 cellStyle(grid, row, col));
                    }
                }

            }

        } else if (boardOffsetY == 8) {
            if (boardOffsetX == 1) {
                drawCells(graphics, grid);
                drawPromptPanel();
            } else if (boardOffsetX == 4) {
                drawCells(graphics, grid);
                // changeState(8) resets bonusTimer to 0, so on the next pass it jumps to leftBound
                // and no clip is shown that frame.
                if (bonusTimer < resultAnimStart) {
                    bonusTimer = resultAnimStart;
                    return;
                }
                // drawTitle can only follow after 30 more counts and once exitMenu has finished.
                if (bonusTimer < resultAnimStart + 30) {

                    bulletAnim.draw(104, 104, 0, false);

                } else {
                    bulletAnim.draw(104, 104, 0, false);

                    if (bulletAnim.finished) {
                        drawPromptPanel();
                    }
                }

            } else {
                drawCells(graphics, grid);
                crateFalling = true;
                defendAnim.draw(104, 104, 0, true);

                if (defendAnim.finished) {
                    drawPromptPanel();
                }
            }

        } else if (boardOffsetY == 11) {
            drawCells(graphics, grid);
            crateFalling = true;

            if (boardOffsetX == 3) {
                // Only a positive threshold counts. With 0 or less the boss clip plays instead.
                if (timingTable[3][activeButtons[3]] > 0 && tileCount >= timingTable[3][activeButtons[3]]) {

                    bulletAnim.draw(104, 104, 0, true);
                    if (bulletAnim.finished) {
                        drawPromptPanel();

                    }
                } else {
                    useItemAnim.draw(104, 104, 0, true);
                    if (useItemAnim.finished) {
                        drawPromptPanel();

                    }
                }
            } else if (boardDirty) {

                // An elapsedMillis of 0 or less selects bossAnim.
                if (timeMirror <= 0) {
                    useItemAnim.draw(104, 104, 0, true);
                    if (useItemAnim.finished) {
                        drawPromptPanel();
                    }

                } else {
                    defendAnim.draw(104, 104, 0, true);
                    if (defendAnim.finished) {
                        drawPromptPanel();

                    }
                }

                if (defendAnim.finished) {
                    drawPromptPanel();
                }

            } else {
                useItemAnim.draw(104, 104, 0, true);
                if (useItemAnim.finished) {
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
                if (boardOffsetY == 6
                        && col == board.revealedX && row == board.revealedY) {
                    continue;
                }
                //cell hidden
                if (col == bonusPoints && row == bonusCount) {
                    if (boardOffsetY == 0) {
                        // The cursor cell stays blank while a key is held in action 0.
                        if (holdTicks != bestCombo) {
                            continue;
                        }

                    }

                }

                if (col == bonusPoints && row == bonusCount && boardOffsetY == 30 && eventCode < 1) {

                    drawSprite(graphics, exitSprite,  2,
                            subChoice, colX(col), rowY(row));
                } else if (grid.isFlashing(col, row)
                        && boardOffsetY == 2) {

                    drawSprite(graphics, exitSprite,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                           colX(col), rowY(row));

                } else if (grid.isGiven(col, row)) {
                    if (boardOffsetY == 50) {
                        // hidden while blinking
                        if (!isBlinkOn()) {
                            continue;
                        }

                    }

                    drawSprite(graphics, exitSprite,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                             colX(col), rowY(row));
                } else if (col == bonusPoints && row == bonusCount && boardOffsetY == 1) {

                    // There are four mark slots. 0 is empty, and any other value n draws note
                    // frame n - 1.
                    for (int i = 0; i < 4; i++) {
                        short target = board.getNote(col, row, i);
                        if (target == 0) {
                            continue;
                        }

                      menuSprite.drawFrame(graphics, target - 1,
                                 
                                 cellX(col, i), cellY(row, i), 0);

                    }

                } else if (grid.isEmpty( col, row)) {
                    for (int i = 0; i < 4; i++) {
                        short target = board.getNote(col, row, i);
                        if (target == 0) {
                            continue;
                        }

                        menuSprite.drawFrame(graphics, target - 1,
                                  cellX(col, i), cellY(row, i), 0);

                    }
                } else if ((lastKeyCode != -100 || crateFalling)) {
                    drawSprite(graphics, exitSprite,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                             colX(col), rowY(row));

                } else {
                    {
                        // With counter2 at -100 and brightness off, only the cursor column and its
                        // two neighbours are drawn.
                        if (col == bonusPoints - 1 || col == bonusPoints + 1 || col == bonusPoints) {
                            drawSprite(graphics, exitSprite,  cellStyle(grid, col, row), grid.getCellValue(col, row),
                                     colX(col), rowY(row));

                        }
                    }
                }

            }
        }
    }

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
    spr.setPalette(scaleIdx);
    spr.drawFrame(g, frame - 1, x, y, 0);
  }

  
  /** Selection-cursor rendering for the 9x9 puzzle grid.                    */
  private static void drawSelection()
    throws Exception
  {
    if (screenId != 8)
      return;
    if (isSpecialMode())
      return;

    switch (boardOffsetX)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:

      if (boardOffsetY == 18)
      {
        int px = colX(bonusPoints);
        int py = rowY(bonusCount);
        waitAnim.draw(px, py, 0, true);
      }
      else if (boardOffsetY == 14)
      {
        waitAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
      }
      else if (boardOffsetY == 4)
      {
        if (boardOffsetX == 6)
        {
          cursorSprite.drawFrame(graphics, 0,
              colX(bonusPoints), rowY(bonusCount), 0);
        }
        else if (boardOffsetX == 4 || isPhaseTwo())
        {
          drawLevelLabel();
        }
        else
        {
          if (boardOffsetX == 0)
          {
            cursorSprite.drawFrame(graphics, 11,
                colX(bonusPoints), rowY(bonusCount), 0);
          }
          waitAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
        }
      }
      else if (boardOffsetY == 3)
      {
        waitAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
      }
      else if (boardOffsetY == 0)
      {
        // In action 0 the cursor shows only on the current cell, except in screen state 4.
        if (holdTicks != bestCombo && boardOffsetX != 4)
          break;
        deathAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
      }
      else if (boardOffsetY == 2)
      {
        // no draw here
      }
      else if (boardOffsetY == 1)
      {
        cursorSprite.drawFrame(graphics, 2, colX(bonusPoints), rowY(bonusCount), 0);
      }
      else if (boardOffsetY == 5)
      {
        waitAnim.draw(colX(bonusPoints), rowY(bonusCount), 0, true);
      }
      else if (boardOffsetY == 10)
      {
        // With hints allowed the label is skipped, unless screen state 4 is in hint mode 1.
        if (crateActive
            && !(boardOffsetX == 4 && !isPortrait()))
          break;
        drawLevelLabel(colX(bonusPoints), rowY(bonusCount));
      }
      else if (boardOffsetY == 31)
      {
        drawLevelLabel();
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
    if (boardOffsetX == 4)
    {
      if (isPortrait())
        bossAttackD.drawFrame(graphics, 13, x, y, 0);
      else
        bossAttackD.drawFrame(graphics, 14, x, y, 0);
    }
    else
    {
      cursorSprite.drawFrame(graphics, 0, x, y, 0);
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

    if (boardOffsetY == 16)
    {
      drawResultPanel();
    }
  }

  
  /** Individual cell rendering by screen mode and action state.              */
  private static void drawCells(Board b)
    throws Exception
  {
    switch (boardOffsetX)
    {
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      if (boardOffsetY == 4)
        return;
      if (boardOffsetY == 3)
        return;

      if (boardOffsetY == 0)
      {
        // Cross-fade: the pending digit uses level FADE_LEVELS-1-pendingNumberH while the filled
        // value uses pendingNumberH, so one grows as the other shrinks.
        if (holdTicks == chainLength)
        {
          drawSpriteCell(graphics, subChoice,
              fadeLevels - cellX - 1,
              colX(bonusPoints), rowY(bonusCount), 0);
        }
        if (holdTicks == altHoldTicks && board.getCellValue(bonusPoints, bonusCount) > 0)
        {
          drawSpriteCell(graphics, board.getCellValue(bonusPoints, bonusCount),
              cellX,
              colX(bonusPoints), rowY(bonusCount),
              cellStyle(b, bonusPoints, bonusCount));
        }
      }
      else if (boardOffsetY == 2)
      {
        // countA is the animation tick, capped at the last fade level. Past FADE_LAST_TICK it
        // drops back to 0. Filled cells are drawn only while the level is below 2.
        int open = eventCode / 1;
        if (open > Sprite.fadeLevels - 1)
          open = Sprite.fadeLevels - 1;
        if (eventCode > fadeEndTick)
          open = 0;
        if (open >= 2)
          return;

        for (int ci = 0; ci < 9; ci++)
        {
          for (int ri = 0; ri < 9; ri++)
          {
            if (!b.isFlashing(ci, ri))
              continue;

            int v = b.getCellValue(ci, ri);
            int style = cellStyle(b, ci, ri);
            drawSpriteCell(graphics, v, open,
                colX(ci), rowY(ri), style);
          }
        }
      }
      else if (boardOffsetY == 1)
      {
        // no draw
      }
      else if (boardOffsetY == 7)
      {
        arriveAnim.draw(104, 104, 0, false);
      }
      else if (boardOffsetY == 6)
      {
        if (boardOffsetX == 4)
        {
        }
        // The animation is clipped to the board area, then the full 208x208 clip is restored so
        // later draws are not cut off.
        graphics.setClip(28, 37, 152, 150);
        arriveAnim.draw(
            colX(board.revealedX), rowY(board.revealedY), 0, false);
        graphics.setClip(0, 0, 208, 208);

        // The value appears 10 ticks in. Its level then counts down from heldKeys-1 to 0, one
        // per tick, and stays at 0.
        int level = eventCode - 10;
        if (level < 0)
          break;
        int scale = Sprite.fadeLevels - level - 1;
        if (scale < 0)
          scale = 0;
        int v = b.getCellValue(board.revealedX, board.revealedY);
        drawSpriteCell(graphics, v, scale,
            colX(board.revealedX), rowY(board.revealedY), cellStyle(b, board.revealedX, board.revealedY));
      }
      else if (boardOffsetY == 10)
      {
        // no draw
      }
      else if (boardOffsetY == 30)
      {
        // Nothing is drawn on tick 0. Tick n uses level n-1, capped at the last level.
        if (eventCode < 1)
          break;
        int tile = eventCode - 1;
        if (tile > Sprite.fadeLevels - 1)
          tile = Sprite.fadeLevels - 1;
        drawSpriteCell(graphics, subChoice, tile,
            colX(bonusPoints), rowY(bonusCount), 2);
      }
      else if (boardOffsetY == 15)
      {
        if (eventCode < 0)
          break;
        int level = Sprite.fadeLevels - 1 - eventCode;
        if (level < 0)
          level = 0;
        // Same level countdown for both results. Only the cell style differs: 0 for a right guess,
        // 2 for a wrong one.
        if (cellSelected)
        {
          drawSpriteCell(graphics, subChoice, level,
              colX(bonusPoints), rowY(bonusCount), 0);
        }
        else
        {
          drawSpriteCell(graphics, subChoice, level,
              colX(bonusPoints), rowY(bonusCount), 2);
        }
      }
      else if (boardOffsetY == 32)
      {
        bulletAnim.draw(104, 104, 0, false);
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
    if (boardOffsetY == 13)
    {
      // Only types 0..3 draw and set creatureRenderer. Any other type leaves the flag unchanged.
      switch (bossRegen)
      {
      case 0:
        crateFalling = true;
        bossAttackAnim.draw(104, 104, 0, false);
        break;

      case 1:
        crateFalling = true;
        enemyAnim.draw(104, 104, 0, false);
        break;

      case 2:
        crateFalling = true;
        playerAnim.draw(104, 104, 0, false);
        break;

      case 3:
        crateFalling = true;
        hitAnim.draw(104, 104, 0, false);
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
    dialogPanelAnim.draw(104, 104, 0, true);
    if (!dialogPanelAnim.finished)
      return;

    int fh = sliderSprite.getHeight(0);
    int sx = 0;

    drawMenuText(helpSprite, 1, getString(2, 241),
        104, 67, 3);

    // Rows are spaced by the font height. With fh = 10: sepY 87, y2 119, y3 151.
    int sepY = 67 + fh * 2;
    drawMenuText(sliderSprite, 1, getString(2, 242),
        104, sepY, 3);

    if (iconFrame == 0)
    {
      String successMsg = achievementTitle(bonusIndex);
      int y2 = sepY + fh * 3 + 2;

      // Frame 7 is the backing. The achievement level, used as the frame index, is drawn over it.
      iconSprite.drawFrame(graphics, 7, 104, y2 + 5, sx);
      iconSprite.drawFrame(graphics, 0 + achievementIcon(bonusIndex),
          104, y2 + 5, sx);
      int y3 = y2 + fh * 3 + 2;

      drawMenuText(sliderSprite, 1, successMsg, 104, y3 + 8, 3);

      drawMenuText(sliderSprite, 1,
          getString(1, 87 + bonusIndex), 104,
          y3 + fh + 12, 3);
    }
    else if (iconFrame == 1)
    {
      int y2 = sepY + fh * 4 + 4;
      String body = getString(2, pauseFrames);
      // The body is wrapped to 120 pixels before drawing.
      short[] lines = helpSprite.wrapText(body, 120);
      helpSprite.setPalette(1);
      helpSprite.drawWrappedText(graphics, body, lines,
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
    // Group highlights and conflict cells are drawn only in screen state 6 when isSubPhaseOne()
    // holds.
    if (boardOffsetX == 6 && isSubPhaseOne())
    {
      if (matchColumn > 0)
      {
        for (int idx = 0; idx < matchColumn; idx++)
          drawCellBox(0, matchXs[idx]);
      }
      if (matchRow > 0)
      {
        for (int idx = 0; idx < matchRow; idx++)
          drawCellBox(1, matchYs[idx]);
      }
      if (matchTimer > 0)
      {
        for (int idx = 0; idx < matchTimer; idx++)
          drawCellBox(2, matchTypes[idx]);
      }
      drawHighlightBox();
      // errorCell is row*9+col, with -1 for none. For example 41 is column 5, row 4.
      if (chainTimer != -1 && screenId != 28)
      {
        int col = chainTimer % 9;
        int row = chainTimer / 9;
        waitAnim.draw(colX(col), rowY(row), 0, true);
        if (!menuLocked)
        {
          // The sheet is switched to frame 1 for this one draw and put back to 0, which the other
          // dialogSprite draws rely on.
          frameSprites.setPalette(1);
          frameSprites.drawFrame(graphics, 5, 104, 104, 0);
          frameSprites.setPalette(0);
          // The width is read from Sprite.textWidth, which this measure call leaves behind, so the
          // call must come first.
          sliderSprite.measureText(getString(2, 240));
          int textWidth = Sprite.textWidth;
          drawMenuText(helpSprite, 0, getString(2, 240), 199 + textWidth / 2, 206, 40);
        }
      }
    }
    // Runs every frame this method gets past isSpecialMode(), not only in screen state 6.
    updateEvents();
    if (boardOffsetY == 33 && isActiveState() && screenId == 8)
    {
      popupAnim.draw(104, crateY, 0, true);
    }
    // In screen state 0 the pointer is drawn only while its animation is not yet visible.
    if (boardOffsetX == 0 && isActiveState() && screenId == 8 && !popupAnim.finished)
    {
      popupAnim.draw(104, crateY, 0, true);
    }
  }

  
  /**
   * Action 5 advances every frame. Before that, displayText is swapped for defaultText when it
   * still holds string 44 and defaultText is longer than one character.
   */
  private static void updateEvents()
    throws Exception
  {
    if (boardOffsetY == 5)
    {
      if (statusText.length() > 1 && getString(2, 44).compareTo(levelName) == 0)
      {
        levelName = statusText;
        barY = 25;
        dragStartX = 142;
      }
      drawPage(1);
    }
    // Action 50 advances only with an item selected and COL not 28.
    if (boardOffsetY == 50 && screenId != 28 && dropSpeed != -1)
    {
      drawPage(1);
    }
  }

  
  private static void drawPromptPanel()
    throws Exception
  {
    iconVisible = true;
    int shift = 0;
    if (boardOffsetX == 1)
      shift = 5;
    frameSprites.drawFrame(graphics, 2, 104, 104 + shift, 0);
    // Subtracting -3 adds 3, so the text sits at y 165, or 170 in screen state 1.
    drawMenuText(helpSprite, 0, getString(2, 62), 104, 162 + shift - -3, 3);
  }

  
  private static void drawPageCounter()
    throws Exception
  {
    bannerSprite.drawFrame(graphics, 15, 104, 104, 0);
    drawMenuText(infoSprite, 0, crateTimer + "/" + cratesLeft, 161, 9, 3);
  }

  
  private static void drawScore()
    throws Exception
  {
    bannerSprite.drawFrame(graphics, 15, 104, 104, 0);
    drawMenuText(infoSprite, 0, "" + boardTop, 161, 9, 3);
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
    sliderSprite.measureText(getString(2, 240));
    int textWidth = Sprite.textWidth;
    if (screenId != 16)
    {
      if (boardOffsetY != 17 && boardOffsetY != 34)
      {
        if (isActiveState())
          bannerSprite.drawFrame(graphics, 35, 104, 104, 0);
      }
      else
      {
        arrowLayer.drawFrame(graphics, 1, 104, 104, 0);
      }
    }
    // The toolbar is drawn only outside screen states 3, 4 and 5, with toolbarState non-zero, and
    // for none of the listed actions.
    if (boardOffsetX != 4 && boardOffsetX != 3 && boardOffsetX != 5 && boxIndex != 0 && boardOffsetY != 50
        && boardOffsetY != 17 && boardOffsetY != 8 && boardOffsetY != 11 && boardOffsetY != 5
        && boardOffsetY != 6 && boardOffsetY != 7 && boardOffsetY != 34 && boardOffsetY != 16 && boardOffsetY != 18)
    {
      bannerSprite.drawFrame(graphics, 36, 104, 104, 0);
    }
    // Action 5 always gets the bar and skips the help prompt below.
    if (boardOffsetY == 5)
    {
      bannerSprite.drawFrame(graphics, 36, 104, 104, 0);
      return;
    }
    if (boardOffsetX == 6 && (boardDirty || isPhaseOne()) && !matchFound)
    {
      frameSprites.drawFrame(graphics, 5, 104, 104, 0);
      drawMenuText(helpSprite, 0, getString(2, 240), 192 + textWidth / 2, 206, 40);
      if (dropSpeed == 124 && isPhaseOne())
      {
        if (isBlinkOn())
          bannerSprite.drawFrame(graphics, 4, 104, 104, 0);
        else
          bannerSprite.drawFrame(graphics, 7, 104, 104, 0);
      }
      if (dropSpeed == 127 && isPhaseOne())
      {
        if (isBlinkOn())
          bannerSprite.drawFrame(graphics, 3, 104, 104, 0);
        else
          bannerSprite.drawFrame(graphics, 6, 104, 104, 0);
      }
      if (dropSpeed == 136 && boardDirty)
      {
        if (isBlinkOn())
        {
          bannerSprite.drawFrame(graphics, 4, 104, 104, 0);
          return;
        }
        bannerSprite.drawFrame(graphics, 7, 104, 104, 0);
      }
    }
  }

  
  /** Bar chart of how often each digit 1..9 is on the board.                 */
  private static void drawDigitStats()
    throws Exception
  {
    if (boardOffsetY == 17)
    {
      pageSprite.drawFrame(graphics, 40, 104, 104, 0);
      drawMenuText(sliderSprite, 0, getString(2, 31), 104, 116, 3);
      int x = 22;
      for (int digit = 0; digit < 9; digit++)
      {
        int y = 199;
        drawMenuText(sliderSprite, 0, "" + (digit + 1), x, 199, 36);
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
    bossAttackC.drawFrame(graphics, 0, 104, 104, 0);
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
          bonusPoints = col;
          bonusCount = row;
          return true;
        }
      }
    }
    return false;
  }

  
  private static void resetIdleTime()
  {
    timeMirror = 0L;
  }

  
  private static boolean isHintTimedOut()
  {
    // Only screen state 4 in actions 1, 4, 18 or 31 can time out, once idleTime passes 31000.
    if (boardOffsetX != 4)
      return false;
    if (boardOffsetY != 4 && boardOffsetY != 1 && boardOffsetY != 31 && boardOffsetY != 18)
      return false;
    if (timeMirror > 31000L)
      return true;
    return false;
  }

  
  private static void setHintMode(int mode)
  {
    selectedCellX = mode;
  }

  
  private static void toggleHintMode()
  {
    // Alternates between 0 and 1 and restarts the idle count. Mode 1 picks a hint cell at
    // difficulty+2, or customLevel+1 in a custom game.
    selectedCellX = (selectedCellX + 1) % 2;
    resetIdleTime();
    if (selectedCellX == 0)
    {
      changeState(4);
      return;
    }
    if (selectedCellX == 1)
    {
      changeState(31);
      int level = cursorX + 2;
      if (boardDirty)
        level = attemptCount + 1;
      chooseHintCell(level);
      lastKeyCode = -101;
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
      eventCode = 0;
      selectedCellY = cell / 9;
      selectedCellSize = cell % 9;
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
    int pick = randomRange(0, cellTable[row].length);
    return cellTable[row][pick];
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
      cellTableIndex = 0;
      subChoice = board.getSolution(bonusPoints, bonusCount);
      dialogX++;
      return;
    }
    cellTableIndex++;
    subChoice = randomRange(1, 9);
    // Shifting by 3 mod 9, with 0 mapped to 1, always gives a digit other than the solution. For
    // example 6 becomes 1 and 2 becomes 5.
    if (subChoice == board.getSolution(bonusPoints, bonusCount))
    {
      subChoice = (subChoice + 3) % 9;
      if (subChoice <= 0)
        subChoice = 1;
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
    if (cellTableIndex >= limit)
      return true;
    return false;
  }

  
  /** Random check whose odds depend on the level and the counts around the cursor. */
  private static boolean rollCorrectGuess(int level)
  {
    int inRow = board.countInRow(bonusPoints, bonusCount);
    int inColumn = board.countInColumn(bonusPoints, bonusCount);
    int inBox = board.countInBox(bonusPoints, bonusCount);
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

  
  static boolean isPortrait()
  {
    // True only in hint mode 0.
    if (selectedCellX == 0)
      return true;
    return false;
  }

  
  private static void drawLeftButton(boolean active)
    throws Exception
  {
    if (active)
      cellSprites.setPalette(0);
    else
      cellSprites.setPalette(1);
    cellSprites.drawFrame(graphics, 0 + attempts, 104, 104, 0);
  }

  
  private static void drawRightButton(boolean active)
    throws Exception
  {
    if (active)
      capsule.setPalette(0);
    else
      capsule.setPalette(1);
    capsule.drawFrame(graphics, 0, 104, 104, 0);
  }

  
  private static void drawButtonBar()
    throws Exception
  {
    // totalMillis restarts when the intro reaches tick 10. Before that tick, highlighted parts
    // are drawn without waiting for blink or key state.
    if (dropRow == 10)
      frameNumber = 0;
    // -1 shows both buttons inactive. States 3 and 4 blink the edge markers. 5 and 7 blink the
    // arrows or labels. 6, 8 and 9 draw everything steadily.
    if (bonusTicks == -1)
    {
      drawLeftButton(false);
      drawRightButton(false);
      drawVersusProgressBar();
      return;
    }
    if (bonusTicks == 1)
    {
      if (isKeyHeld(8) || dropRow < 10)
        drawLeftButton(true);
      drawRightButton(false);
      drawVersusProgressBar();
      return;
    }
    if (bonusTicks == 2)
    {
      if (isKeyHeld(8) || dropRow < 10)
        drawRightButton(true);
      drawLeftButton(false);
      drawVersusProgressBar();
      return;
    }
    if (bonusTicks == 3)
    {
      drawLeftButton(true);
      drawRightButton(false);
      drawVersusProgressBar();
      if (isBlinkOn() || dropRow < 10)
      {
        cursorFrameSprite.drawFrame(graphics, 6, 104, 104, 0);
        bossAttackD.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      }
      return;
    }
    if (bonusTicks == 4)
    {
      drawLeftButton(false);
      drawRightButton(true);
      drawVersusProgressBar();
      if (isBlinkOn() || dropRow < 10)
      {
        cursorFrameSprite.drawFrame(graphics, 8, 104, 104, 0);
        bossAttackD.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      }
      return;
    }
    if (bonusTicks == 5)
    {
      drawLeftButton(true);
      cursorFrameSprite.drawFrame(graphics, 6, 104, 104, 0);
      bossAttackD.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawVersusProgressBar();
      if (isBlinkOn() || dropRow < 10)
        drawCellHighlight();
      return;
    }
    if (bonusTicks == 6)
    {
      drawLeftButton(true);
      cursorFrameSprite.drawFrame(graphics, 6, 104, 104, 0);
      bossAttackD.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawVersusProgressBar();
      drawCellHighlight();
      return;
    }
    if (bonusTicks == 7)
    {
      drawRightButton(true);
      cursorFrameSprite.drawFrame(graphics, 8, 104, 104, 0);
      bossAttackD.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      drawLeftButton(false);
      if (isBlinkOn() || dropRow < 10)
        drawVersusProgressBar();
      drawCellHighlight();
      return;
    }
    if (bonusTicks == 8)
    {
      drawRightButton(true);
      cursorFrameSprite.drawFrame(graphics, 8, 104, 104, 0);
      bossAttackD.drawFrame(graphics, 14, colX(8), rowY(0), 0);
      drawLeftButton(false);
      drawVersusProgressBar();
      drawCellHighlight();
      return;
    }
    if (bonusTicks == 9)
    {
      drawLeftButton(true);
      cursorFrameSprite.drawFrame(graphics, 6, 104, 104, 0);
      bossAttackD.drawFrame(graphics, 13, colX(0), rowY(0), 0);
      drawRightButton(false);
      drawVersusProgressBar();
      drawCellHighlight();
    }
  }

   private static void drawCellHighlight() {
      cursorFrameSprite.drawFrame(graphics, 10, 104, 104, 0);
      cursorFrameSprite.drawFrame(graphics, 14, 104, 104, 0);
      int frameX = cursorFrameSprite.frameX(11, 0);
      int frameY = cursorFrameSprite.frameY(11, 0);
      int frameWidth = cursorFrameSprite.frameWidth(11);
      int frameHeight = cursorFrameSprite.frameHeight(11);
      // Clipping to half the frame width shows only the left half of frame 11.
      graphics.setClip(104 + frameX, 104 + frameY, frameWidth / 2, frameHeight);
      cursorFrameSprite.drawFrame(graphics, 11, 104, 104, 0);
      // The clip is restored to the full 208 x 208 canvas so that later drawing is not cut.
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawVersusProgressBar() {
      cursorFrameSprite.drawFrame(graphics, 0, 104, 104, 0);
      cursorFrameSprite.drawFrame(graphics, 4, 104, 104, 0);
      int frameX = cursorFrameSprite.frameX(2, 0);
      int frameY = cursorFrameSprite.frameY(2, 0);
      int frameWidth = cursorFrameSprite.frameWidth(2);
      int frameHeight = cursorFrameSprite.frameHeight(2);
      // half of the bar is always shown, the rest follows the solved share
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.duelBalance / 1000 + frameWidth / 2;
      // Only an exact 1 or 99 is snapped; every other width is drawn as computed.
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      cursorFrameSprite.drawFrame(graphics, 2, 104, 104, 0);
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawStatusBar() throws Exception {
      cursorFrameSprite.drawFrame(graphics, 0, 104, 104, 0);
      // The button animations play until finished; after that, the static sprite frames are drawn
      // in their place.
      if(!moveAnim.finished) {
         moveAnim.draw(104, 104, 0, true);
      } else {
         cursorFrameSprite.drawFrame(graphics, 4, 104, 104, 0);
      }

      int frameX = cursorFrameSprite.frameX(2, 0);
      int frameY = cursorFrameSprite.frameY(2, 0);
      int frameWidth = cursorFrameSprite.frameWidth(2);
      int frameHeight = cursorFrameSprite.frameHeight(2);
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.duelBalance / 1000 + frameWidth / 2;
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      if(!giveItemAnim.finished) {
         giveItemAnim.draw(104, 104, 0, true);
      } else {
         cursorFrameSprite.drawFrame(graphics, 2, 104, 104, 0);
      }

      graphics.setClip(0, 0, 208, 208);
      if(isPortrait()) {
         drawLeftButton(true);
         drawRightButton(false);
         cursorFrameSprite.drawFrame(graphics, 6, 104, 104, 0);
      } else {
         drawRightButton(true);
         drawLeftButton(false);
         cursorFrameSprite.drawFrame(graphics, 8, 104, 104, 0);
      }

      if(boardOffsetY != 32 && boardOffsetY != 9 && boardOffsetY != 13 && boardOffsetY != 8 && boardOffsetY != 11) {
         cursorFrameSprite.drawFrame(graphics, 10, 104, 104, 0);
         cursorFrameSprite.drawFrame(graphics, 14, 104, 104, 0);
         int timerX = cursorFrameSprite.frameX(11, 0);
         int timerY = cursorFrameSprite.frameY(11, 0);
         int timerWidth = cursorFrameSprite.frameWidth(11);
         int timerHeight = cursorFrameSprite.frameHeight(11);
         // the timer bar fills up over 30 seconds
         graphics.setClip(104 + timerX, 104 + timerY - 5, (int)(timerWidth * 1000 / 30 * (timeMirror / 1000L) / 1000L), timerHeight + 5);
         if(timeMirror / 1000L == 10L) {
            itemAnim.setAnimation(0, true);
         } else if(timeMirror / 1000L == 16L && itemAnim.currentAnimation != 1) {
            itemAnim.setAnimation(1, true);
         }

         // After 10 seconds the knob animation replaces the static frame 11.
         if(timeMirror / 1000L > 10L) {
            itemAnim.draw(104, 104, 0, screenId != 28);
         } else {
            cursorFrameSprite.drawFrame(graphics, 11, 104, 104, 0);
         }

         graphics.setClip(0, 0, 208, 208);
      }

      if(!questionAnim.finished) {
         questionAnim.draw(104, 104, 0, true);
      }

   }

   private static void drawLevelLabel() {
      if(isPortrait()) {
         bossAttackD.drawFrame(graphics, 13, colX(bonusPoints), rowY(bonusCount), 0);
      } else {
         bossAttackD.drawFrame(graphics, 14, colX(bonusPoints), rowY(bonusCount), 0);
      }

   }

   private static void restartLevel() {
      // Resetting the index and replaying runs the script again from its first block.
      dropColumn = 0;
      dropping = true;
      replayCommands();
   }

   private static void setMode(int value) {
      bonusStep = value;
   }

   private static boolean isPhaseTwo() {
      return boardOffsetX == 6 && bonusStep == 2;
   }

   private static boolean isPhaseOne() {
      return boardOffsetX == 6 && bonusStep == 1;
   }

   private static boolean isPhaseThree() {
      return boardOffsetX == 6 && bonusStep == 3;
   }

   private static boolean isPhaseFour() {
      return boardOffsetX == 6 && bonusStep == 4;
   }

   private static boolean isSubPhaseOne() {
      return bonusStep == 1;
   }

   private static void resetBoard() {
      // -1 marks "none" for these fields. drawHighlightBox draws only when actionIndex is above 0.
      bonusTicks = -1;
      bonusFlag = -1;
      dropTimer = -1;
      dropRow = 0;
      chainCount = -1;
      queuedBonus = -1;
      dropSpeed = -1;
      // These three counters index the shared cellHistory array, so they restart at 0 for each
      // replay.
      matchColumn = 0;
      matchRow = 0;
      matchTimer = 0;
      matchFound = false;
      board.reset();
      chainActive = false;
   }

   private static void loadCommandList(int[] commands) {
      resetBoard();

      for(int i = 0; i < commands.length; i += 2) {
         executeCommand(commands[i], commands[i + 1]);
      }

   }

   private static void rewindCommands() {
      if(dropColumn <= 1) {
         dropColumn = 0;
      } else {
         int[] commands = null;
         if(isSubPhaseOne()) {
            commands = actionScript;
         } else if(isPhaseTwo()) {
            commands = rowFill;
         } else if(isPhaseThree()) {
            commands = columnFill;
         } else if(isPhaseFour()) {
            commands = dropQueue;
         }

         dropColumn -= 2;

         // step back to the start of the previous block (blocks end with -1)
         while(commands[dropColumn] != -1) {
            --dropColumn;
            if(dropColumn <= 0) {
               dropColumn = 0;
               return;
            }
         }

         // commandIndex sits just past the -1 that ended the block last played, so minus 2 lands
         // inside that block and the walk stops at the -1 before it; this step moves one past it
         // to the block's first command. Stepping back from the first block reaches 0 instead.
         ++dropColumn;
      }
   }

   private static void replayCommands() {
      resetBoard();
      int[] commands = null;
      if(isSubPhaseOne()) {
         commands = actionScript;
      } else if(isPhaseTwo()) {
         commands = rowFill;
      } else if(isPhaseThree()) {
         commands = columnFill;
      } else if(isPhaseFour()) {
         commands = dropQueue;
      }

      // Scripts are flat (command, value) pairs, with each block closed by a single -1.
      while(dropColumn < commands.length && commands[dropColumn] != -1) {
         executeCommand(commands[dropColumn], commands[dropColumn + 1]);
         dropColumn += 2;
      }

      // This skips the closing -1, so the next call starts at the following block.
      ++dropColumn;
   }

   private static void executeCommand(int command, int value) {
      switch(command) {
      case 1:
         dropSpeed = value;
         levelName = getString(2, dropSpeed);
         setFlags(true, false);
         setPageType(1);
         return;
      case 2:
         dropCount = value;
         return;
      case 3:
         for(int column = 0; column < 9; ++column) {
            board.markTarget(column, value);
         }

         matchTypes[matchColumn] = value;
         ++matchColumn;
         return;
      case 4:
         for(int row = 0; row < 9; ++row) {
            board.markTarget(value, row);
         }

         matchTypes[matchRow] = value;
         ++matchRow;
         return;
      case 5:
         for(int column = 0; column < 3; ++column) {
            for(int row = 0; row < 3; ++row) {
               board.markTarget(column, row);
            }
         }

         matchTypes[matchTimer] = value;
         ++matchTimer;
         return;
      case 6: {
         if(!isSubPhaseOne() && !isPhaseThree()) {
            if(isPhaseTwo()) {
               subChoice = value;
               transitionTo(chainLength);
               changeState(0);
               return;
            }
            break;
         }

         // Cell values encode column = value % 9 and row = value / 9. For example, 40 is column 4,
         // row 4, and 10 is column 1, row 1.
         int column = value % 9;
         int row = value / 9;
         board.setCellValue(column, row, matchCount);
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
         matchCount = value;
         return;
      case 11:
         matchTypes[matchTimer] = value;
         ++matchTimer;
         return;
      case 12:
         chainActive = true;
         return;
      case 13:
         queuedBonus = value;
         return;
      case 15:
         if(isSubPhaseOne()) {
            int column = value % 9;
            int row = value / 9;
            board.markTarget(column, row);
            return;
         }

         bonusTicks = value;
         return;
      case 16:
         waitAnim.setAnimation(3, true);
         chainTimer = value;
         return;
      case 17:
         chainTimer = -1;
         return;
      case 18:
         changeState(4);
         chainCount = value;
         return;
      case 19:
         bonusPoints = value % 9;
         bonusCount = value / 9;
         return;
      case 20:
         changeState(50);
         return;
      case 21:
         matchFound = true;
         changeState(4);
         chainCount = value;
         return;
      case 22:
         // In non-campaign phase one, a fresh Board is loaded from levelData before the flags
         // below are cleared.
         if(isPhaseOne() && !boardDirty) {
            board = new Board();
            board.load(cellLocked);
         }

         if(isPhaseOne()) {
            bossVisible = false;
            scoreDirty = false;
         } else if(isPhaseTwo() && boardDirty) {
            bannerVisible = false;
            persistState(4);
         }

         if(!boardDirty) {
            if(isSubPhaseOne()) {
               boardActive = true;
               dragging = false;
               timeMirror = 0L;
               setScreen(0);
               changeState(4);
               return;
            }

            saveProgress();

            try {
               playTrack(0, 1);
            } catch (Exception ignored) {
            }

            changeSceneWithTransition(6, 15, popPage(), 52, 181);
            return;
         }

         if(bonusSlot == 2) {
            beginTransition(25, 0);
            enterState(2);
            return;
         }

         if(bonusSlot == 3) {
            beginTransition(25, 0);
            enterState(11);
            return;
         }
         break;
      case 23:
         dropTimer = value;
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
         dropSpeed = value;
         return;
      case 26:
         bonusFlag = value;
         return;
      default:
         break;
      }

   }

   private static void handleTouchInput() {
      if((boardDirty || isPhaseOne()) && wasJustPressed(65536) && !matchFound) {
         loadCommandList(commandsOnStart);
      }

      switch(dropCount) {
      case 0:
         if(wasJustPressed(16416)) {
            if(dropSpeed != -1) {
               // While text is shown, the first press only hides it; the next press advances the
               // script.
               if(isWaiting) {
                  isWaiting = false;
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
         int cell;
         // This uses the same encoding that command 19 writes into cursorRow and columnIndex, so
         // the script moves on once the cursor reaches spawnX.
         if((cell = bonusCount * 9 + bonusPoints) == chainCount) {
            replayCommands();
         }

         if(wasJustPressed(1023)) {
            loadCommandList(commandsOnMove);
            rewindCommands();
            return;
         }
         break;
      case 6:
         if(wasJustPressed(16416)) {
            loadCommandList(commandsOnSelect);
         }
         break;
      default:
         break;
      }

   }

   private static void drawHighlightBox() {
      if(queuedBonus > 0) {
         int x = 0;
         int y = 0;
         int width = 0;
         int height = 0;
         if(queuedBonus == 1) {
            x = 27;
            y = 36;
            width = 153;
            height = 34;
         } else if(queuedBonus == 2) {
            x = 44;
            y = 36;
            width = 17;
            height = 151;
         } else if(queuedBonus == 3) {
            x = 27;
            y = 36;
            width = 153;
            height = 17;
         } else if(queuedBonus == 4) {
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
      if(isBlinkOn() || !chainActive) {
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

         // Kind 0 is a row, kind 1 a column and kind 2 a box. Only kind 2's x moves with index.
         graphics.drawRect(x, y + 1, width - 1, height - 2);
      }
   }

   private static void handleFireKey() throws Exception {
      if(wasJustPressed(49184)) {
         changeScene(6, 0, 0);
      }

   }

   private static void advanceLevel() throws Exception {
      drawSoftKeyLabels(9, -1);
   }

   private static void computeTimeRating() {
      // Each timeRatingRanges row holds a (min, max) pair per level at currentLevel * 2 and currentLevel
      // * 2 + 1. Every metric is inverted, so lower time, hints and mistakes score higher.
      int average = (percentInRange((int)timeMirror / 1000, timeRatingRanges[0][cursorX * 2], timeRatingRanges[0][cursorX * 2 + 1], false)
            + percentInRange(actionType, timeRatingRanges[1][cursorX * 2], timeRatingRanges[1][cursorX * 2 + 1], false)
            + percentInRange(bossDamage, timeRatingRanges[2][cursorX * 2], timeRatingRanges[2][cursorX * 2 + 1], false)) / 3;
      // The average is 0..100, so the rating is 0..9. For example, 100 and 91 give 9, 90 gives 8,
      // and 0 or 1 give 0.
      lastFiredIndex = (average - 1 < 0 ? 0 : average - 1) / 10;
   }

   private static void computeMoveRating() {
      // Too few correct moves caps the rating at 1, or 0 with more than 5 wrong moves. Campaign
      // levels take that minimum from levelTable instead of moveRatingRanges.
      if(bossTimer < moveRatingRanges[0][cursorX * 2] && !boardDirty) {
         lastFiredIndex = 1;
         if(bossLayer - bossTimer > 5) {
            lastFiredIndex = 0;
         }
      } else if(bossTimer < levelTable[4 * attemptCount + 2 * introStep + 1] && boardDirty) {
         lastFiredIndex = 1;
         if(bossLayer - bossTimer > 5) {
            lastFiredIndex = 0;
         }
      } else {
         int movePercent;
         if(boardDirty) {
            // The range maximum is passed as the value here, so in campaign mode this term is
            // always 100.
            movePercent = percentInRange(moveRatingRanges[0][cursorX * 2 + 1], moveRatingRanges[0][cursorX * 2], moveRatingRanges[0][cursorX * 2 + 1], true);
         } else {
            movePercent = percentInRange(bossTimer, moveRatingRanges[0][cursorX * 2], moveRatingRanges[0][cursorX * 2 + 1], true);
         }

         int average = (movePercent + percentInRange(bossLayer - bossTimer, moveRatingRanges[1][cursorX * 2], moveRatingRanges[1][cursorX * 2 + 1], false)) / 2;
         lastFiredIndex = (average - 1 < 0 ? 0 : average - 1) / 10;
      }
   }

   private static void computeMistakeRating() {
      if(boardOffsetY != 8) {
         // This path gives 0..2: one point off for each threshold exceeded, and 0 once mistakes
         // reach maxMistakes.
         lastFiredIndex = 2;
         if(actionType > mistakeRatingRanges[0][cursorX * 2]) {
            --lastFiredIndex;
         }

         if(bossDamage > mistakeRatingRanges[1][cursorX * 2]) {
            --lastFiredIndex;
         }

         if(bossDamage == bossSpeed) {
            lastFiredIndex = 0;
         }
      } else {
         // This branch runs only when actionCode is 8, so the first term is always 100.
         int average = ((boardOffsetY == 8 ? 100 : 0) + percentInRange(actionType, mistakeRatingRanges[0][cursorX * 2], mistakeRatingRanges[0][cursorX * 2 + 1], false)
               + percentInRange(bossDamage, mistakeRatingRanges[1][cursorX * 2], mistakeRatingRanges[1][cursorX * 2 + 1], false)) / 3;
         lastFiredIndex = (average - 1 < 0 ? 0 : average - 1) / 10;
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

   private static void updateCurrentLevelStars() {
      if(rankScores[0 + cursorX] >= 5) {
         return;
      }

      if(hintUsage[cursorX] / 10 > rankScores[0 + cursorX]) {
         // The tier is score / 10, capped at 5, and it only ever rises. For example, a score of 37
         // gives tier 3.
         rankScores[0 + cursorX] = hintUsage[cursorX] / 10 > 5 ? 5 : hintUsage[cursorX] / 10;
         achievementDirty[0 + cursorX] = true;
      }
   }

   private static void updateBonusMedal() {
      if(rankScores[5] >= 5) {
         hintX = 0;
         return;
      }

      if(hintX / 5 > rankScores[5]) {
         // The tier is bonusCount / 5, capped at 5. For example, 12 gives tier 2.
         rankScores[5] = hintX / 5 > 5 ? 5 : hintX / 5;
         achievementDirty[5] = true;
      }
   }

   private static void updateStreakMedal() {
      if(rankScores[10] >= 5) {
         hintY = 0;
         return;
      }

      if(hintY > rankScores[10]) {
         rankScores[10] = hintY > 5 ? 5 : hintY;
         achievementDirty[10] = true;
      }
   }

   private static void updateCompletionMedal() {
      if(rankScores[11] >= 5) {
         hintTimer = 0;
         return;
      }

      if(hintTimer / 50 > rankScores[11]) {
         // The tier is completedCount / 50, capped at 5. For example, 120 gives tier 2.
         rankScores[11] = hintTimer / 50 > 5 ? 5 : hintTimer / 50;
         achievementDirty[11] = true;
      }
   }

   private static void updateDailyMedal() {
      // Once the daily tier passes currentLevel, progress for that level is discarded. Otherwise
      // reaching dailyTargets[currentLevel] raises the tier by one, capped at 3.
      if(rankScores[12] > cursorX) {
         rankTable[cursorX] = 0;
         return;
      }

      if(rankTable[cursorX] >= bonusValues[cursorX]) {
         rankScores[12] = rankScores[12] + 1 > 3 ? 3 : rankScores[12] + 1;
         achievementDirty[12] = true;
      }
   }

   private static void updateLevelPlayedMedal() {
      if(rankScores[6 + cursorX] > 0) {
         return;
      }

      if(Board.duelBalance > 0) {
         // These one-off medals sit at index 6 + currentLevel and only ever go from 0 to 1.
         rankScores[6 + cursorX] = 1;
         achievementDirty[6 + cursorX] = true;
      }
   }

   private static String achievementTitle(int index) {
      if(rankScores[index] == 0) {
         switch(index) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 13:
         case 14:
            return "";
         default:
            return getString(1, 101 + rankScores[index]);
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
         // String ids start at 101 for tier 1. The daily medal (index 12) is shifted up by 2, so
         // its tier 1 uses 102.
         return getString(1, 101 + rankScores[index] - 1);
      case 12:
         return getString(1, 101 + rankScores[index] + 2 - 1);
      default:
         return "";
      }
   }

   private static int achievementIcon(int index) {
      // Locked medals use icon 5 and one-off medals icon 4. Tiered ones use tier - 1, and daily
      // uses tier + 1; for example, daily tier 1 gives icon 2.
      if(rankScores[index] == 0) {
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
         icon = rankScores[index] + 2 - 1;
         break;
      default:
         icon = rankScores[index] - 1;
         break;
      }

      return icon;
   }

   private static int achievementPercent() {
      int total = 0;
      for(int i = 0; i < 15; ++i) {
         total += rankScores[i];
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
         if(rankScores[index] >= 5) {
            open = false;
            break;
         }

         // The text shows the next threshold. Star tier 2 gives 30, bonus and streak tier 1 give
         // 10, and completion tier 1 gives 100.
         target = rankScores[index] * 10 + 10;
         break;
      case 5:
         if(rankScores[index] >= 5) {
            open = false;
            break;
         }

         target = rankScores[index] * 5 + 5;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         if(rankScores[index] > 0) {
            open = false;
         }
         break;
      case 10:
         if(rankScores[index] >= 5) {
            open = false;
            break;
         }

         target = rankScores[index] * 5 + 5;
         break;
      case 11:
         if(rankScores[index] >= 5) {
            open = false;
            break;
         }

         target = rankScores[index] * 50 + 50;
         break;
      case 12:
         if(rankScores[index] >= 3) {
            open = false;
            break;
         }

         // The daily target comes from dailyTargets at the current tier, so the tier must stay
         // below 3 here.
         target = bonusValues[rankScores[index]];
         break;
      case 13:
         if(rankScores[index] > 0) {
            open = false;
         }
         break;
      case 14:
         if(rankScores[index] > 0) {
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
            args[1] = getString(1, 27 + rankScores[index]);
         } else {
            args = new String[1];
            args[0] = "" + formatScore(target);
         }

         return formatMessage(getString(1, 139 + index), args);
      }

      // Finished medals all share string 153.
      return getString(1, 153);
   }

   private static void drawSpriteCell(Graphics target, int digit, int row, int x, int y, int palette) {
      // Digits 1..9 map to frames digit - 1 + 9 * row; for example, digit 5 in row 2 is frame 22.
      // Digit 0 and rows at or beyond Sprite.fadeLevels draw nothing.
      if(digit > 0 && digit <= 9) {
         if(row >= Sprite.fadeLevels) {
            return;
         }

         exitSprite.setPalette(palette);
         exitSprite.drawFrame(target, digit - 1 + 9 * row, x, y, 0);
      }

   }

	private static void updateStage() throws Exception {
		if (backgroundLayer != null) {
			backgroundLayer = null;
			System.gc();
		}
		if (optionSprite != null) {
			optionSprite = null;
			System.gc();
		}
		if (infoX == 6) {
			// Step 6 is final, and initStageStep keeps returning 6, so this branch repeats each
			// frame. Step -1 stops loading without advancing.
			infoPages = 1;
			switchScreen(35);
			infoY = 100;
		} else if (infoX == -1)
			return;
		infoX = initStageStep(infoX);
	}

	private static void releaseBoardSprites() {
		achievementAnim = null;
		rankAnim = null;
		bonusAnim = null;
		comboAnim = null;
		rankSprite = null;
		achievementSprite = null;
		bannerSprite = null;
		flashSprite = null;
	}

	// Runs one loading step and returns the next one; step 6 is final.
	private static int initStageStep(int step) throws Exception {
		if (downArrowSprite != null) {
			downArrowSprite = null;
			scrollAnim = null;
		}
		System.gc();
		switch (step) {
			case 0:
				saveProgress();
				releaseAllSprites();
				break;
			case 1:
				infoY = 15;
				break;
			case 2:
				infoY = 35;
				break;
			case 3:
				loadResource("/6");
				spriteBank = new Sprite[2];
				animationBank = new Animation[2];
				// Only the slot for activePanel is loaded, so activePanel must be 0 or 1 to fit
				// these two-element arrays.
				for (int slot = attempts; slot <= attempts; slot++)
					if (slot == attempts) {
						spriteBank[slot] = new Sprite();
						spriteBank[slot].load(readBytes(0 + slot), 0);
						spriteBank[slot].buildPalette(0, 0, -1, -1);
						spriteBank[slot].finishLoading();
						animationBank[slot] = new Animation(spriteBank[slot]);
					}
				closeStream();
				logoSprite = new Sprite();
				loadResource("/9");
				logoSprite.load(readBytes(13), 0);
				closeStream();
				bulletAnim = new Animation(logoSprite);
				infoY = 50;
				break;
			case 4:
				achievementSprite = new Sprite();
				rankSprite = new Sprite();
				bannerSprite = new Sprite();
				flashSprite = new Sprite();
				loadResource("/14");
				achievementSprite.load(readBytes(0), 0);
				rankSprite.load(readBytes(1), 0);
				closeStream();
				loadResource("/9");
				bannerSprite.load(readBytes(3), 0);
				flashSprite.load(readBytes(4), 0);
				closeStream();
				achievementSprite.buildPalette(0, 0, -1, -1);
				achievementSprite.finishLoading();
				rankSprite.buildPalette(0, 0, -1, -1);
				rankSprite.finishLoading();
				bannerSprite.buildPalette(0, 0, -1, -1);
				bannerSprite.finishLoading();
				achievementAnim = new Animation(achievementSprite);
				rankAnim = new Animation(achievementSprite);
				rankAnim.finished = true;
				bonusAnim = new Animation(achievementSprite);
				comboAnim = new Animation(achievementSprite);
				infoY = 75;
				break;
			case 5:
				infoY = 100;
				break;
			case 6:
				infoY = 100;
				return 6;
		}
		step++;
		return step;
	}

	private static void setGameState(int state) {
		bannerTicks = state;
		if (bannerTicks == 7)
			dialogPanelAnim.setAnimation(0, false);
		if (bannerTicks == 5)
			if (achievementShown) {
				saveProgress();
				try {
					// A sound failure is ignored so the state change still completes.
					playSoundSlot(1);
				} catch (Exception ex) {
				}
			} else {
				saveProgress();
				try {
					playSoundSlot(2);
				} catch (Exception ex) {
				}
			}
	}

	// One frame of the board game; frameNumber 0 aims, 1 drops, 2 checks the gap,
	// 3 shows the result, 5 and 7 end the level, 8 runs the bonus and 9 the tutorial.
	private static void updateGame() throws Exception {
		// The return skips the rest of the frame after the reset.
		if (wasJustPressed(32768) && !moveFinished) {
			menuIndex = screenId;
			playEffect(22);
			dialogPanelAnim.setAnimation(0, false);
			enterPauseMenu();
			return;
		}
		if (allowInput) {
			// Holding this key for 50 frames in boosted mode wins the level outright.
			if (isKeyHeld(1)) {
				iconX++;
				if (iconX >= 50) {
					bulletAnim.setAnimation(1, false);
					moveFinished = true;
					achievementShown = true;
					setGameState(5);
					iconX = 0;
				}
			} else
				iconX = 0;
		}
		if (!moveFinished && bannerTicks != 9) {
			switch (resultTimer) {
				case 0:
					if (timeMirror / 1000L >= rankLimits[cursorX][resultTimer]) {
						bulletAnim.setAnimation(1, false);
						moveFinished = true;
						achievementShown = true;
						setGameState(5);
					}
					break;
				case 1:
					if (tutorialPage >= rankLimits[cursorX][resultTimer]) {
						bulletAnim.setAnimation(1, false);
						moveFinished = true;
						achievementShown = true;
						setGameState(5);
					}
					break;
				case 2:
					if (resultRank >= rankLimits[cursorX][resultTimer]) {
						bulletAnim.setAnimation(1, false);
						moveFinished = true;
						achievementShown = true;
						setGameState(5);
					}
					break;
			}
			moveCursor();
			if (boardColumns == 0) {
				// An empty board refills every 2 seconds. Levels above 2 keep whatever interval
				// was last set.
				moveTimer = 2;
			} else {
				switch (cursorX) {
					case 0:
						moveTimer = 10;
						break;
					case 1:
						moveTimer = 8;
						break;
					case 2:
						moveTimer = 6;
						break;
				}
			}
			// Rows spawn once per whole second that divides by spawnInterval. lastSpawnSecond
			// blocks the roughly 24 frames in that same second from each adding a row. No rows
			// spawn while a result or bonus is showing.
			if (timeMirror / 1000L % moveTimer == 0L && moveDirection != timeMirror / 1000L &&
					bannerTicks != 3 && bannerTicks != 8) {
				addRows(1);
				moveDirection = (int) timeMirror / 1000;
			}
			tutorialStep -= tutorialX;
			tutorialTimer -= tutorialX;
			// The board scrolls left and jumps back after 162 px, which is nine cells of 18.
			if (tutorialStep <= -144) {
				tutorialStep = 18;
				tutorialTimer = 180;
			}
		}
		if (bannerTicks == 0) {
			// A full board does not end the level at once. It goes through state 3 so the timer
			// runs, and state 3 then sees gameOver first and reports a loss.
			if (boardColumns >= 8) {
				moveFinished = true;
				tutorialY = 0;
				moveBlocked = true;
				moveY = -1;
				setGameState(3);
			}
			if (wasJustPressed(16416)) {
				targetY = bannerY;
				moveX = 161;
				moveY = scrollY;
				loadTotal++;
				playEffect(19);
				bonusAnim.setAnimation(9 + moveY - 1, true);
				setGameState(1);
			}
		} else if (bannerTicks == 1) {
			moveX -= moveSteps;
			// boardX cancels out, so this compares only columns. A cleared gap is -1 and never
			// matches, and an empty board (rowCount 0) counts as a miss.
			if (tutorialStep + targetY * 18 != tutorialStep + previousCells[boardRows][0] * 18 &&
					tutorialStep + targetY * 18 != tutorialStep + previousCells[boardRows][1] * 18 || boardColumns == 0) {
				// The drop stops one row below the lowest drawn row. With 3 rows, the lowest row
				// is drawn at y 56 and the piece stops at 76.
				if (moveX < 16 + boardColumns * 20) {
					moveBlocked = false;
					tutorialY = 0;
					moveX = 16 + boardColumns * 20;
					resultTime = 0;
					setGameState(3);
				}
			} else if (moveX < 16 + boardColumns * 20) {
				moveBlocked = true;
				setGameState(2);
			}
		} else if (bannerTicks == 2) {
			if (moveY == scrollSpeed || moveY == targetX) {
				bitCount++;
				// One gap is already cleared (-1), so this drop finishes the row.
				if (scrollSpeed == -1 || targetX == -1) {
					clearPair();
					moveActive = true;
					tutorialY = 10;
					resultTime++;
					menuItemCount++;
					// chooseBonus runs before the score line so comboBonus reflects the new
					// streak. For example, a streak that becomes 4 adds 200 plus
					// bonusBase[rowCount] plus levelBonus[currentLevel].
					chooseBonus();
					resultRank++;
					// rowCount is between 1 and 8 here, because a drop on an empty board always
					// misses, so bonusBase needs entries up to index 8.
					tutorialPage = tutorialPage + rowOffsets[boardColumns] + resultScore + colOffsets[cursorX];
					rankAnim.setAnimation(18, false);
					setGameState(3);
				} else {
					if (targetY == previousCells[boardRows][0]) {
						if (moveY != scrollSpeed) {
							// Either gap accepts either missing digit. If the dropped digit
							// belongs to the other gap, the two cells swap so this column holds
							// the dropped digit and the other gap keeps the remaining value.
							boardCells[boardRows][previousCells[boardRows][0]] = targetX;
							boardCells[boardRows][previousCells[boardRows][1]] = scrollSpeed;
							targetX = scrollSpeed;
						}
						previousCells[boardRows][0] = -1;
						scrollSpeed = -1;
					} else {
						if (moveY != targetX) {
							boardCells[boardRows][previousCells[boardRows][0]] = targetX;
							boardCells[boardRows][previousCells[boardRows][1]] = scrollSpeed;
							scrollSpeed = targetX;
						}
						previousCells[boardRows][1] = -1;
						targetX = -1;
					}
					setGameState(0);
				}
			} else {
				boardCells[boardRows][targetY] = moveY;
				clearPair();
				moveActive = false;
				tutorialY = 0;
				resultTime = 0;
				setGameState(3);
			}
		} else if (bannerTicks == 3) {
			// Solving sets stateTimer to 10, so only the success animation holds this state. A
			// miss or a wrong digit waits 11 frames. initStageStep marks successAnim finished so
			// this gate is open before its first play.
			if (++tutorialY > 10 && rankAnim.finished) {
				if (moveFinished) {
					bulletAnim.setAnimation(2, false);
					achievementShown = false;
					setGameState(5);
				} else if (moveBlocked) {
					if (moveActive) {
						if (boardRows == menuItems[0] && menuScrolling) {
							rankAnim.setAnimation(18, false);
							comboAnim.setAnimation(19, false);
							setGameState(8);
						} else {
							setGameState(0);
						}
						hintTimer++;
						advanceColumn();
						moveActive = false;
					} else {
						if (boardRows == menuItems[0]) {
							menuItemCount = 0;
							menuScrolling = false;
						}
						advanceColumn();
						// The penalty comes after advanceColumn, so the failed row is removed and
						// then penaltyRows are added, capped at 8.
						addRows(resultMoves);
						setGameState(0);
					}
					moveBlocked = false;
				} else {
					setGameState(0);
				}
			}
			bonusAnim.update();
		} else if (bannerTicks == 5) {
			if (wasJustPressed(16416) && bulletAnim.finished) {
				if (achievementShown) {
					// Only a won level adds its score into hintUsage for that level and counts
					// toward bestScore.
					rankTable[cursorX] += tutorialPage;
					codeLength = tutorialPage > codeLength ? tutorialPage : codeLength;
					updateBonusMedal();
					updateCompletionMedal();
					checkEvents();
					persistState(1);
				}
				if (consumeFlag()) {
					iconFrame = 0;
					setGameState(7);
				} else if (showHint) {
					iconFrame = 1;
					setGameState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (bannerTicks == 7) {
			if (wasJustPressed(16416) && dialogPanelAnim.finished) {
				// Dialog 1 clears bannerShown after it is confirmed, so the banner appears only
				// once.
				if (iconFrame == 1)
					showHint = false;
				if (consumeFlag()) {
					iconFrame = 0;
					setGameState(7);
				} else if (showHint) {
					iconFrame = 1;
					setGameState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (bannerTicks == 8) {
			menuScroll += loadStep;
			if (loading) {
				if (rankAnim.finished || comboAnim.finished) {
					resultRank += boardColumns;
					restartBoard();
					menuScrolling = false;
					loading = false;
					resultShown = false;
					setGameState(0);
				}
			} else if (menuScroll >= 161 && menuTop == scrollX + 0) {
				loading = true;
				if (!resultShown) {
					playEffect(20);
					resultShown = true;
				}
			} else if (menuScroll >= 208) {
				menuScrolling = false;
				loading = false;
				// Marking successAnim finished keeps the state 3 gate from waiting on an animation
				// that never played.
				rankAnim.finished = true;
				setGameState(0);
			}
		} else if (bannerTicks == 9) {
			if (dropSpeed != -1)
				updateScroll();
			if (wasJustPressed(16416))
				if (isWaiting) {
					isWaiting = false;
				} else {
					updateMessage();
				}
			if (activeColumn == 0) {
				tutorialY++;
				if (tutorialY > 10) {
					tutorialY = 0;
					codeValid = !codeValid;
				}
			}
			if (activeColumn == 3) {
				moveX -= moveSteps / 2;
				if (moveX < 16 + (boardColumns - 1) * 20)
					moveX = 161;
			}
		}
	}

	private static void updateMessage() throws Exception {
		activeColumn++;
		// Tutorial text ids run on from 155. Step 5 leaves the tutorial.
		dropSpeed = 154 + activeColumn;
		switch (activeColumn) {
			case 1:
				codeValid = false;
				levelName = getString(2, dropSpeed);
				setPageType(1);
				break;
			case 2:
				levelName = getString(2, dropSpeed);
				setPageType(1);
				break;
			case 3:
				targetY = bannerY;
				moveX = 161;
				moveY = scrollY;
				levelName = getString(2, dropSpeed);
				setPageType(1);
				break;
			case 4:
				levelName = getString(2, dropSpeed);
				setPageType(1);
				break;
			case 5:
				changeSceneWithTransition(6, 15, popPage(), 52, 181);
				playTrack(0, 1);
				break;
		}
	}

	private static void paintOverlay() throws Exception {
		if (bannerTicks == 9)
			switch (activeColumn) {
				case 0:
					drawPage(1);
					break;
				case 1:
					bannerSprite.drawFrame(graphics, 39, scrollX - 30, 161, 0);
					bannerSprite.drawFrame(graphics, 40, scrollX + 30, 161, 0);
					leftArrowAnim.draw(scrollX - 32, 161, 0, true);
					rightArrowAnim.draw(scrollX + 32, 161, 0, true);
					drawMenuText(helpSprite, 1, "4", scrollX - 20, 162, 3);
					drawMenuText(helpSprite, 1, "6", scrollX + 20, 162, 3);
					drawPage(4);
					break;
				case 2:
					bannerSprite.drawFrame(graphics, 41, scrollX - 0, 131, 0);
					bannerSprite.drawFrame(graphics, 42, scrollX - 0, 197, 0);
					upArrowAnim.draw(scrollX - 0, 128, 0, true);
					downArrowAnim.draw(scrollX - 0, 197, 0, true);
					drawMenuText(helpSprite, 1, "2", scrollX - 0 + 0, 141, 3);
					drawMenuText(helpSprite, 1, "8", scrollX - 0 + 0, 187, 3);
					drawPage(4);
					break;
				case 3:
					bannerSprite.drawFrame(graphics, 41, scrollX + 20, 161, 0);
					upArrowAnim.draw(scrollX + 20, 158, 0, true);
					drawMenuText(helpSprite, 1, "5", scrollX + 20, 171, 3);
					achievementSprite.drawFrame(graphics, -1 + moveY, 33 + targetY * 18 + 0, moveX, 0);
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
		paintPiece();
		paintStageEnd();
		paintBanner();
		paintSelector();
		paintOverlay();
	}

	private static void paintBackdrop() throws Exception {
		rankSprite.drawFrame(graphics, 0, 104, 104, 0);
		if ((screenId == 23 || screenId == 16) && bannerTicks != 9)
			pageSprite.drawFrame(graphics, 31, 104, 104, 0);
		if (screenId != 16 && screenId != 20 && bannerTicks != 5 && bannerTicks != 7 &&
				bannerTicks != 4 && screenId != 17)
			bannerSprite.drawFrame(graphics, 35, 104, 104, 0);
	}

	private static void paintBoard() throws Exception {
		for (int row = 0; row < boardColumns; row++) {
			int rowY = 16 + (boardColumns - row - 1) * 20;
			// boardCells works as a ring of 8 rows with activeColumn at the front. For example,
			// activeColumn 6 and row 3 give row 1.
			int pieceCol = boardRows + row >= 8 ? boardRows + row - 8 : boardRows + row;
			// When onlineEnabled is set, the front row is hidden. This is used for the tutorial blink.
			if (boardRows != pieceCol || !codeValid)
				for (int cell = 0; cell < 9; cell++) {
					int cellX = tutorialStep + cell * 18 + 0;
					int offset = -1;
					// The front row uses frame digit - 1, and the other rows use frame digit + 8.
					if (boardRows != pieceCol)
						offset = 8;
					if (loading && bannerTicks == 8) {
						if (pieceCol == boardRows) {
							rankAnim.draw(cellX, rowY, 0, false);
						} else {
							comboAnim.draw(cellX, rowY, 0, false);
						}
					} else if (moveActive && boardRows == pieceCol && bannerTicks == 3 && moveBlocked) {
						rankAnim.draw(cellX, rowY, 0, false);
					} else if (!moveActive && boardRows == pieceCol && bannerTicks == 3 && moveBlocked &&
							boardCells[pieceCol][cell] == moveY) {
						bonusAnim.draw(cellX, rowY, 0, false);
					} else if (menuScrolling && pieceCol == menuItems[0] && cell == menuItems[1]) {
						// The bonus position is recorded while painting. State 8 starts its fall
						// from the last painted spot.
						menuTop = cellX;
						menuScroll = rowY;
						achievementAnim.draw(cellX, rowY, 0, true);
					} else if (cell != previousCells[pieceCol][0] &&
							cell != previousCells[pieceCol][1]) {
						achievementSprite.drawFrame(graphics, offset + boardCells[pieceCol][cell], cellX,
								rowY, 0);
					}
				}
		}
		if (bannerTicks == 8 && !loading)
			achievementAnim.draw(menuTop, menuScroll, 0, true);
		if (moveActive && bannerTicks == 3 && moveBlocked)
			rankAnim.update();
		if (loading && bannerTicks == 8) {
			rankAnim.update();
			comboAnim.update();
		}
	}

	private static void paintCursor() throws Exception {
		achievementSprite.drawFrame(graphics, 51, scrollX + 0, 161, 0);
		achievementSprite.drawFrame(graphics, -1 + scrollY, scrollX + 0, 159, 0);
	}

	private static void paintPiece() throws Exception {
		if (bannerTicks == 1)
			achievementSprite.drawFrame(graphics, -1 + moveY, 33 + targetY * 18 + 0, moveX, 0);
		if (bannerTicks == 3 && !moveBlocked)
			bonusAnim.draw(33 + targetY * 18 + 0, moveX, 0, false);
	}

	private static void paintStageEnd() throws Exception {
		if (moveFinished && boardOffsetX == 7 && bannerTicks == 5) {
			bulletAnim.draw(104, 104, 0, true);
			if (bulletAnim.finished)
				drawPromptPanel();
		}
	}

	private static void paintHud() throws Exception {
		if (bannerTicks != 9) {
			drawMenuText(sliderSprite, 0, getString(2, 41) + ": " + tutorialPage, 26, 188, 0);
			switch (resultTimer) {
				case 0:
					sliderSprite.measureText(" " + rankLimits[cursorX][resultTimer] + "/" + rankLimits[cursorX][resultTimer]);
					drawMenuText(sliderSprite, 0, getString(2, 53) + ": ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(sliderSprite, 0, "" + timeMirror / 1000L + "/" + rankLimits[cursorX][resultTimer],
							182, 188, 8);
					break;
				case 1:
					drawMenuText(sliderSprite, 0, getString(2, 171) + " " + rankLimits[cursorX][resultTimer], 182,
							188, 8);
					break;
				case 2:
					sliderSprite.measureText(" " + rankLimits[cursorX][resultTimer] + "/" + rankLimits[cursorX][resultTimer]);
					drawMenuText(sliderSprite, 0, getString(2, 42) + ":  ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(sliderSprite, 0, "" + resultRank + "/" + rankLimits[cursorX][resultTimer], 182,
							188, 8);
					break;
			}
		}
	}

	private static void paintBanner() throws Exception {
		if (!popupAnim.finished)
			if (bannerTicks != 5)
				popupAnim.draw(104, 104, 0, true);
	}

	private static void paintSelector() throws Exception {
		if (bannerTicks == 7)
			drawResultPanel();
	}

	private static void refillFallingRows() {
		if (boardCells == null)
			boardCells = new int[8][];
		if (previousCells == null) {
			previousCells = new int[8][2];
		}
		for (int col = 0; col < 8; col++)
			shuffleRow(col);
		refreshPieces();
	}

	// Fills a row with the digits 1 to 9 in random order and picks one or two gaps in it.
	private static void shuffleRow(int col) {
		boardCells[col] = new int[9];
		for (int cell = 0; cell < 9; cell++)
			boardCells[col][cell] = cell + 1;
		for (int cell = 0; cell < 9; cell++) {
			int swap = randomRange(0, 8);
			int tmp = boardCells[col][swap];
			boardCells[col][swap] = boardCells[col][cell];
			boardCells[col][cell] = tmp;
		}
		previousCells[col][0] = randomRange(0, 9);
		// doubleGapChance[currentLevel] is the percent chance of a second, distinct gap.
		if (randomRange(0, 100) <= codeDigits[cursorX]) {
			do {
				previousCells[col][1] = randomRange(0, 9);
			} while (previousCells[col][0] == previousCells[col][1]);
		} else {
			// A single gap stores the same index twice. refreshPieces turns the second one into
			// -1.
			previousCells[col][1] = previousCells[col][0];
		}
		if (menuItemCount >= 10 && !menuScrolling) {
			// The bonus goes into the row just past the visible rows, and never on one of its
			// gaps.
			menuItems[0] = boardRows + boardColumns >= 8 ? boardRows + boardColumns - 8 : boardRows + boardColumns;
			do {
				menuItems[1] = randomRange(0, 9);
			} while (menuItems[1] == previousCells[menuItems[0]][0] ||
					menuItems[1] == previousCells[menuItems[0]][1]);
			menuItemCount = 0;
			achievementAnim.setAnimation(0 + boardCells[menuItems[0]][menuItems[1]] - 1, true);
			menuScrolling = true;
		}
	}

	private static void addRows(int amount) {
		boardColumns = boardColumns + amount > 8 ? 8 : boardColumns + amount;
	}

	private static void advanceColumn() {
		// The solved front row is reshuffled before the front moves on, so it comes back later as
		// a fresh row at the back of the ring. shuffleRow also places any bonus relative to the
		// current activeColumn.
		shuffleRow(boardRows);
		boardRows = boardRows + 1 >= 8 ? 0 : boardRows + 1;
		refreshPieces();
		boardColumns = boardColumns - 1 >= 0 ? boardColumns - 1 : 0;
	}

	private static void restartBoard() {
		boardColumns = 0;
		boardRows = 0;
		refillFallingRows();
	}

	private static void moveCursor() {
		if (wasJustPressed(1028)) {
			scrollY = scrollY + 1 > 9 ? 1 : scrollY + 1;
		} else if (wasJustPressed(2304)) {
			scrollY = scrollY - 1 < 1 ? 9 : scrollY - 1;
		}
		if (isKeyHeld(4112)) {
			// While a key is held, the cursor moves 5 px per frame within boardX to boardX + 144.
			scrollX = scrollX - 5 < tutorialStep ? tutorialStep : scrollX - 5;
		} else if (isKeyHeld(8256)) {
			scrollX = scrollX + 5 > tutorialStep + 144 ? tutorialStep + 144 :
					scrollX + 5;
		} else {
			// On release, the cursor snaps back onto its column.
			scrollX = 33 + bannerY * 18;
		}
		if ((scrollX - 18) % 18 > 9) {}
		// A snapped x of 33 + c * 18 gives column c. For example, 69 gives column 2.
		bannerY = (scrollX - 18) / 18;
	}

	private static void refreshPieces() {
		scrollSpeed = boardCells[boardRows][previousCells[boardRows][0]];
		targetX = boardCells[boardRows][previousCells[boardRows][1]];
		// With matching digits there is only one gap, and -1 marks the second as absent.
		if (scrollSpeed == targetX) {
			targetX = -1;
			previousCells[boardRows][1] = -1;
		}
	}

	private static void clearPair() {
		previousCells[boardRows][0] = -1;
		previousCells[boardRows][1] = -1;
	}

	private static void chooseBonus() {
		// Streaks of 0 to 3, 4 to 6, and above 6 give a bonus of 100, 200 or 300, each with its
		// own group of panel frames starting at 1, 5 or 9.
		if (resultTime <= 3) {
			resultScore = 100;
			popupAnim.setAnimation(1 + randomRange(0, 4), false);
		} else if (resultTime <= 6) {
			resultScore = 200;
			popupAnim.setAnimation(5 + randomRange(0, 4), false);
		} else {
			resultScore = 300;
			popupAnim.setAnimation(9 + randomRange(0, 4), false);
		}
	}

	private static void updateSlide() throws Exception {
		if (sliderActive) {
			volumeStep += 24;
		} else {
			volumeStep -= 24;
		}
		// The scene switches once the slide offset reaches 0 or less.
		if (volumeStep <= 0) {
			switchScreen(6);
			setSceneState(codeValue, sliderY, sliderMin, sliderMax);
		}
	}

	private static void paintSlide() throws Exception {
		backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
		int offset = 312 - volumeStep;
		if (sliderActive) {
			offset = -volumeStep - 312;
		}
		kills = 0;
		timingIndex = levelScripts[codeIndex];
		drawOptionRows(checksum, sliderValue, 1, codeIndex, sliderX, -offset);
		kills = 0;
		timingIndex = levelScripts[codeValue];
		drawOptionRows(sliderMin, sliderMax, 1, codeValue, sliderY, volumeStep);
	}

	private static void loadIntro() throws Exception {
		loadResource("/4");
		optionSprite = new Sprite();
		optionSprite.load(readBytes(0), 0);
		optionSprite.loadShared(settings);
		optionSprite.buildPalette(0, 0, -1, -1);
		optionSprite.finishLoading();
		Sprite.textWidth = 104;
		optionSprite.letterSpacing = 2;
		closeStream();
	}

  /**
   * Runs once: a non-null fontLarge means resources are already loaded.
   */
  private static void loadResources() throws java.lang.Exception {
      if (helpSprite != null) {
          return;
      }

      helpSprite = new Sprite();
      sliderSprite = new Sprite();
      sliderKnob = new Sprite();
      menuSprite = new Sprite();
      progressBarSprite = new Sprite();
      popupSprite = new Sprite();

      loadResource("/2");
      // Object 0 is the shared data both fonts rebuild from. It is read before the stream closes
      // because loadShared runs after closeStream.
      settings = (byte[])readObject(0);

      helpSprite.load(readBytes(1), 0);
      sliderSprite.load(readBytes(2), 0);
      menuSprite.load(readBytes(4), 0);
      progressBarSprite.load(readBytes(5), 0);
      popupSprite.load(readBytes(6), 0);

      closeStream();
      popupAnim = new Animation(popupSprite);
      progressBarSprite.buildPalette(0, 0, -1, -1);
      progressBarSprite.finishLoading();
      new Animation(progressBarSprite);
      helpSprite.loadShared(settings);
      sliderSprite.loadShared(settings);

      // Bounds are set on every frame before compact.
      for (int i = 0; i < helpSprite.paletteCount; i++) {
          helpSprite.buildPalette(i, 0, -1, -1);
      }
      for (int i = 0; i < sliderSprite.paletteCount; i++) {
          sliderSprite.buildPalette(i, 0, -1, -1);
      }

      helpSprite.finishLoading();
      sliderSprite.finishLoading();
      Sprite.textWidth = 104;
      Sprite.textWidth = 104;
      helpSprite.letterSpacing = 2;
      sliderSprite.letterSpacing = 2;
      helpSprite.lineHeight = 5;
      sliderSprite.lineHeight = 1;
      // The Sprite created for activeFont above is replaced here by fontImage.
      sliderKnob = sliderSprite;
      infoSprite = helpSprite;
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
      config.setPalette(1);
      config.drawString(graphics, text.substring(2), x, y, align);
    }
    else {
      config.setPalette(font);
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
    pageSprite.drawFrame(graphics, 50, 104, 104, 0);
    sliderKnob.setPalette(0);
    if (isWaiting) {
      final short[] data = sliderKnob.wrapText(playerName, 95);
      int index = 1;
      // The table holds a count in data[0], then pairs from index 1. The loop finds the first pair
      // whose second value is not below elapsedSeconds. With values 10, 20, 30 and elapsedSeconds
      // 15, index becomes 2.
      for (int i = 0; i < data[0] && bannerTimer > data[i * 2 + 1]; ++i) {
        ++index;
      }
      if (index > data[0]) {
        index = data[0];
      }
      // Rewrites the chosen pair and shrinks the count to that position. Pairs after it are left
      // in the array but fall outside data[0].
      data[(index - 1) * 2 + 1] = (short)bannerTimer;
      data[0] = (short)index;
      sliderKnob.drawWrappedText(graphics, playerName, data, 18, 144, 0, -1, 20);
    }
    else {
      final short[] data = sliderKnob.wrapText(playerName, 95);
      sliderKnob.drawWrappedText(graphics, playerName, data, 18, 144, 0, -1, 20);
    }
  }

  private static void beginNameEntry(final int level) throws java.lang.Exception {
    isWaiting = true;
    bannerTimer = 0;
    playerName = getString(2, level);
    animPhase = playerName.length();
    levelName = playerName;
    setPageType(3);
  }

  /**
   * actionState 0 reloads the current screenState. actionState 1 on screenState 7 starts a new
   * round. Both end with actionState back at 0.
   */
  private static void handleSelection() throws java.lang.Exception {
    if (wasJustPressed(16416)) {
      if (infoPages == 0) {
        loadScreen(boardOffsetX);
      }
      else if (infoPages == 1) {
        achievementShown = false;
        loadTotal = 0;
        bitCount = 0;
        if (boardOffsetX == 7) {
          resultShown = false;
          tutorialStep = 33;
          tutorialTimer = 195;
          boardRows = 0;
          boardColumns = 1;
          resultTimer = randomRange(0, 3);
          refillFallingRows();
          // Only levels 0 to 2 set a board size of 3, 4 or 5. Any other level keeps boardSize 1.
          switch (cursorX) {
            case 0: {
              boardColumns = 3;
              resultMoves = 2;
              moveTimer = 10;
              break;
            }
            case 1: {
              boardColumns = 4;
              moveTimer = 8;
              resultMoves = 3;
              break;
            }
            case 2: {
              boardColumns = 5;
              moveTimer = 6;
              resultMoves = 3;
              break;
            }
          }
          bannerY = 4;
          menuItemCount = 0;
          menuItems[0] = 0;
          menuItems[1] = 0;
          menuScrolling = false;
          loading = false;
          // An enraged start opens a scripted message and jumps to screen 23. bossEnraged is
          // cleared below, so this path runs once per set flag.
          if (rankShown) {
            bonusCount = 0;
            bannerTicks = 9;
            activeColumn = 0;
            setFlags(true, false);
            dropSpeed = 154 + activeColumn;
            levelName = getString(2, dropSpeed);
            setPageType(1);
            bannerY = 2;
            // array4 aliases boardPairs[activeColumn], so both elements of the same pair become 2.
            final int[] array4 = previousCells[boardRows];
            previousCells[boardRows][1] = 2;
            array4[0] = 2;
            menuItems[0] = boardRows;
            menuItems[1] = 1;
            // hintCell must be filled first because it picks which cell's animation plays.
            achievementAnim.setAnimation(0 + boardCells[menuItems[0]][menuItems[1]] - 1, true);
            menuScrolling = true;
            switchScreen(23);
          }
          else {
            setGameState(0);
            showMessage(20, new int[] { 14, -1, 23, 159, 0, 2 });
          }
          codeValid = false;
          rankShown = false;
          timeMirror = 0L;
          scrollY = 5;
          // Computed after the branch so it sees that branch's bannerTimer3: 4 gives 105, and the
          // enraged path's 2 gives 69.
          scrollX = 33 + bannerY * 18;
          resultRank = 0;
          moveFinished = false;
          tutorialPage = 0;
          resultTime = 0;
          playTrack(5, -1);
        }
      }
      infoPages = 0;
      if (savedGameDeclined) {
        savedGameDeclined = false;
      }
    }
  }

  private static void drawTitle() {
    graphics.setClip(0, 0, 208, 208);
    if (backgroundLayer != null) {
      backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
    }
    else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
    }
    // Hides the prompt for part of each 9-frame cycle. The font frame depends on whether a
    // background image is present.
    if (!isBlinkOn(9)) {
        if (backgroundLayer == null) {
          drawMenuText(helpSprite, 0, getString(1, 59), 104, 181, 0x3);
        } else {
          drawMenuText(helpSprite, 1, getString(1, 59), 104, 181, 0x3);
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
      final int c1 = progressBarSprite.frameX(1, 0);
      final int c2 = progressBarSprite.frameY(1, 0);
      // fadeTimer is read as a percentage of the bar frame's width. It is multiplied before
      // dividing so small widths keep precision: width 120 at 25 gives 30 pixels.
      final int i = infoY * progressBarSprite.frameWidth(1) / 100;
      final int c3 = progressBarSprite.frameHeight(1);
      // Frame offsets are relative to the 104,104 anchor, so the clip starts at the bar frame's
      // own left edge.
      graphics.setClip(104 + c1, 104 + c2, i, c3);
      progressBarSprite.drawFrame(graphics, 1, 104, 104, 0);
      // The full 208x208 clip must be restored, or every later draw this frame is cut to the bar.
      graphics.setClip(0, 0, 208, 208);
      crateFalling = true;
  }

  /**
   * fadeTimer is zeroed after switchScreen so the bar restarts empty. The animation plays once
   * from frame 0.
   */
  private static void beginTransition(final int state, final int step) {
    infoX = step;
    infoPage = state;
    switchScreen(state);
    infoY = 0;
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
    if ((dropDelays[0] == -1) || (hitCounts[0] == -1)) {
        return;
    }
    // n is the number of points before the first slot where both series are -1, capped at the 21
    // slots scanned.
    int n = 21;
    final int baseY = (screenId == 20) ? 92 : 134;
    for (int i = 0; i < 21; ++i) {
      if (dropDelays[i] == -1 && hitCounts[i] == -1) {
        n = i;
        break;
      }
    }
    // Widens the reveal clip by one pixel per call and stops at (n + 1) * 7. With 21 points the
    // graph is fully uncovered at 154 pixels.
    graphRevealWidth = ((graphRevealWidth + 1 > (n + 1) * 7) ? graphRevealWidth : (graphRevealWidth + 1));
    setClipRect(38, 0, graphRevealWidth, 208);
    // Walks the series backwards, so slot 0 lands at the right end. Each step is 7 pixels wide and
    // each unit of value is 8 pixels above baseY.
    for (int index1 = 1, index2 = n - 1; index2 >= 0; ++index1, --index2) {
      if (index2 > 0) {
        setDrawColor(16711680);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - dropDelays[index2] * 8, 39 + index1 * 7, baseY - dropDelays[index2 - 1] * 8);
        setDrawColor(2675446);
        graphics.drawLine(39 + (index1 - 1) * 7, baseY - hitCounts[index2] * 8, 39 + index1 * 7, baseY - hitCounts[index2 - 1] * 8);
        // Where both series share a segment, it is drawn a third time in a separate colour.
        // Otherwise the second line would hide the first.
        if (dropDelays[index2] == hitCounts[index2] && dropDelays[index2 - 1] == hitCounts[index2 - 1]) {
          setDrawColor(12189951);
          graphics.drawLine(39 + (index1 - 1) * 7, baseY - dropDelays[index2] * 8, 39 + index1 * 7, baseY - dropDelays[index2 - 1] * 8);
        }
      }
    }
    // Point markers are drawn in their own pass after all lines, so no later segment paints over
    // them.
    for (int index1 = 1, index2 = n - 1; index2 >= 0; ++index1, --index2) {
      setDrawColor(16777215);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - dropDelays[index2] * 8 - 1, 2, 2);
      graphics.drawRect(39 + (index1 - 1) * 7 - 1, baseY - hitCounts[index2] * 8 - 1, 2, 2);
    }
    // Restores the full-screen clip so drawing after the graph is not cut to the reveal width.
    setClipRect(0, 0, 208, 208);
  }

  private static boolean isFirstOption() {
    return infoScroll == 0;
  }

  private static boolean isSecondOption() {
    return infoScroll == 1;
  }

  private static void handleCancel() {
    // Leaves to screen 18 only when the cursor cell is empty.
    if (board.isEmpty(bonusPoints, bonusCount) && wasJustPressed(16416)) {
      changeState(18);
    }
  }

  private static void handleOptionInput() throws java.lang.Exception {
    if (wasJustPressed(49184)) {
      if (infoTimer == 16) {
        changeScene(16, 21, popPage());
      }
      else {
        changeSceneWithTransition(6, 2, popPage(), 85, 171);
      }
      setActionCode(-1);
    }
    if (wasJustPressed(4112)) {
      --infoScroll;
      // choiceIndex wraps within 0 and 1 in both directions.
      if (infoScroll < 0) {
        infoScroll = 1;
      }
    }
    if (wasJustPressed(8256)) {
      ++infoScroll;
      if (infoScroll > 1) {
        infoScroll = 0;
      }
    }
  }

  private static void drawOptions() throws java.lang.Exception {
    if (backgroundLayer == null) {
        // Without a background image, the board is redrawn only once after needsMenu is raised,
        // and overlays draw over that copy.
        if (crateFalling) {
            if (boardOffsetX != 7) {
                drawBoard();
                renderBoard(board);
            } else {
                if (boardOffsetX == 7) {
                    paintFrame();
                }
            }
            crateFalling = false;
        }
    } else {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
    }
    pageSprite.drawFrame(graphics, 23, 104, 104, 0);
    flashAnim.draw(104, 104, 0, true);
    // Title text is 194 plus the choice, and the body is 196 or 197.
    drawMenuText(helpSprite, 0, getString(1, 194 + infoScroll), 104, 22, 0x11);
    if (infoScroll == 0) {
        drawMenuText(sliderSprite, 0, getString(1, 196), 104, 104, 0x3);
    } else {
        drawMenuText(sliderSprite, 0, getString(1, 197), 104, 104, 0x3);
    }
    drawSoftKeyLabels(1, -1);
  }

  /**
   * Every screen change resets the per-screen paging, locks and cycle state. It also starts the
   * slide 312 pixels away, one and a half 208-pixel widths, on the side chosen by mirrored.
   */
  private static void switchScreen(final int nextScreen) {
    screenId = nextScreen;
    listScrolling = true;
    listTop = 0;
    infoVisible = true;
    delayTicks = 0;
    clearLocks();
    volumeStep = sliderActive ? -312 : 312;
  }

  private static void updateScreen() throws java.lang.Exception {
      Object o = null;
      Object o2 = null;
      // Screens 120 to 126 show only a generic panel unless actionCode2 is 3. This returns before
      // the screen-change tracking below, so needsMenu is not set for them here.
      if (120 <= screenId && screenId <= 126 && requestPhase != 3) {
          drawBackground2();
          drawHeader();
          String s = getString(0, 13);
          drawMenuText(sliderSprite, 0, s, 104, 104, 0x3);
          drawSoftKeyLabels(-1, 4);
          return;
      }
      // needsMenu is raised on any screen change, and on every frame while on screen 130.
      if (cycleSpeed != screenId || cycleSpeed == 130) {
          crateFalling = true;
          cycleSpeed = screenId;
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
              if (listScrolling || listTop != 1) {
                  break;
              }
              drawTitleImage();
              break;
          }

          case 2: {
              handleListInput();
              if (listScrolling) {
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
              if (listScrolling) {
                  break;
              }
              drawScene();
              break;
          }

          case 15: {
            updateState();
            if (listScrolling) {
              break;
            }
            updateStateLate();
            break;
          }


          case 7: {
              updateLoading();
              drawProgressBar();
              break;
          }

          case 8: {
              handleGameInput();
              if (listScrolling) {
                  break;
              }
              updateFrame(true);
              break;
          }

          case 10: {
              advanceTimer();
              if (listScrolling) {
                  break;
              }
              drawTitleScreen();
              break;
          }

          case 12: {
              handleTitleInput2();
              if (listScrolling) {
                  break;
              }
              drawSplashScreen();
              break;
          }

          case 16: {
              updateTransition();
              if (listScrolling) {
                  break;
              }
              drawHud();
              break;
          }

          case 17: {
              handlePageInput();
              if (listScrolling) {
                  break;
              }
              drawMenuScreen();
              break;
          }

          case 18: {
              handleMenuInput2();
              if (listScrolling) {
                  break;
              }
              drawPageMenu();
              break;
          }

          case 19: {
              handleInfoInput();
              if (listScrolling) {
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
              if (optionSprite != null) {
                  optionSprite = null;
                  System.gc();
              }

              handleSelectedOption();
              if (listScrolling) {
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
              if (boardOffsetX == 7) {
                  updateGame();
                  if (listScrolling) {
                      break;
                  }
                  paintFrame();
              }
              break;
          }

          case 24: {
              handleFireKey();
              if (listScrolling) {
                  break;
              }
              advanceLevel();
              break;
          }

          case 25: {
              updateTitleLoad();
              drawProgressBar();
              break;
          }

          case 26: {
              updateLevelSelect();
              if (listScrolling) {
                  break;
              }
              drawOnlineLevelList();
              break;
          }

          case 27: {
              updateSlide();
              if (listScrolling) {
                  break;
              }
              paintSlide();
              break;
          }

          case 28: {
              handleOptionsInput();
              if (listScrolling) {
                  break;
              }
              drawAppearanceOptions();
              break;
          }

          case 29: {
              updateIntro();
              drawProgressBar();
              break;
          }

          case 30: {
              handleOptionInput();
              if (listScrolling) {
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
              drawBackground2();
              drawFooter();
              drawMenuText(helpSprite, 0, getString(1, 27 + rankingLevel), 104, 21, 3);

              // Rows are 25 pixels apart from y 66, and the cursor is drawn on the selected row.
              for (int i = 0; i < rankingMenuSize; i++) {
                  final String s = getString(1, rankingMenuLabels[i]);
                  int n = 0;
                  if (onlineMenuRow == i) {
                      n = 0;
                      frameSprites.drawFrame(graphics, 6, 104, 66 + i * 25 + n, 0);
                  }
                  drawMenuText(helpSprite, 0, s, 104, 66 + i * 25, 0x3);
              }

              drawSoftKeyLabels(1, 4);
              break;
          }

          case 104: {
              final int align = 3;
              drawBackground2();
              drawFooter();
              final String s2 = getString(1, 192);
              final short[] readTable = sliderSprite.wrapText(s2, 168);
              sliderSprite.setPalette(0);
              sliderSprite.drawWrappedText(graphics, s2, readTable, 104, 104, 0, -1, align);
              break;
          }

          case 105: {
              updateModeSelect();
              if (listScrolling) {
                  break;
              }
              drawModeSelect();
              break;
          }

          case 140: {
              drawBackground2();
              drawHeader();
              final int n2 = 3;
              final String s3 = getString(1, 171);
              drawMenuText(sliderSprite, 0, s3, 104, 104, n2);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 141: {
              drawBackground2();
              drawHeader();
              final int n3 = 3;
              final String s5 = String.valueOf(getString(1, 172)) + onlineService.getSlotCount();
              drawMenuText(sliderSprite, 0, s5, 104, 104, n3);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          case 142: {
              drawBackground2();
              drawHeader();
              final int n4 = 3;
              final String s6 = getString(1, 173);
              drawMenuText(sliderSprite, 0, s6, 104, 104, n4);
              drawSoftKeyLabels(-1, 3);
              break;
          }
          // Draws nothing until a player name exists.
          case 120: {
              if (!onlineService.hasPlayerName) {
                  break;
              }
              drawBackground2();
              drawHeader();
              final int align2 = 3;
              final String s7 = formatMessage(getString(1, 165), new String[] { onlineService.playerName });
              drawMenuText(sliderSprite, 0, s7, 104, 94, align2);
              final String s8 = getString(1, 162);
              drawMenuText(sliderSprite, 0, s8, 104, 124, align2);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 121: {
              final int align3 = 3;
              drawBackground2();
              drawHeader();
              drawSoftKeyLabels(-1, 4);
              final String s9 = formatMessage(getString(1, 166), new String[] { new StringBuffer().append("").append(onlineService.totalScore).toString() });
              drawMenuText(helpSprite, 0, s9, 104, 104, align3);
              break;
          }

          // With a name already stored, this screen does nothing. A non-empty entry resets the
          // input state, stores the name and moves to 120.
          case 131: {
              final String playerName3;
              if ((playerName3 = onlineService.playerName).length() != 0) {
                  break;
              }
              final String handleTextEntry3;
              if ((handleTextEntry3 = handleTextEntry(getString(1, 164), getString(1, 158), false, 6, 0, 8, graphics)) != null && handleTextEntry3.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(handleTextEntry3);
                  setKeyState(120);
                  break;
              }
              break;
          }

          // An existing name skips entry and goes straight to 120. A new name is stored, but the
          // screen stays on 130.
          case 130: {
                final String playerName2;
                if ((playerName2 = onlineService.playerName).length() != 0) {
                    setKeyState(120);
                    break;
                }
              final String handleTextEntry2;
              if ((handleTextEntry2 = handleTextEntry(getString(1, 163), getString(1, 158), false, 6, 0, 8, graphics)) != null && handleTextEntry2.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(handleTextEntry2);
                break;
              }
              break;
          }

          case 135: {
              final int align4 = 3;
              drawBackground2();
              drawFooter();
              final String playerName;
              // An existing name moves on to 134. Otherwise the name is requested.
              if ((playerName = onlineService.playerName).length() != 0) {
                  setKeyState(134);
                  break;
              }

              final String handleTextEntry;
              if ((handleTextEntry = handleTextEntry(getString(1, 157), getString(1, 158), false, 6, 10, 8, graphics)) != null && handleTextEntry.length() > 0) {
                  lastKeyTime = 0L;
                  lastTapKey = 0;
                  tapIndex = 0;
                  inputChar = '\0';
                  onlineService.setPlayerName(handleTextEntry);
                  break;
              }
              break;
          }

          case 134: {
              if (!registrationDone) {
                  break;
              }
              drawBackground2();
              drawHeader();
              final int align5 = 3;
              final String s10 = String.valueOf(getString(1, 161)) + onlineService.playerName;
              drawMenuText(sliderSprite, 0, s10, 104, 94, align5);
              final String s11 = getString(1, 162);
              drawMenuText(sliderSprite, 0, s11, 104, 114, align5);
              drawSoftKeyLabels(-1, 4);
              break;
          }

          case 126: {
              final int align6 = 3;
              drawBackground2();
              drawFooter();
              drawSoftKeyLabels(-1, 4);
              if (onlineService.rankingCount() <= 0) {
                  final String s12;
                  drawMenuText(helpSprite, 0, s12 = getString(1, 170), 104, 104, align6);
                  break;
              }
              for (int j = 0; j < onlineService.rankingCount(); ++j) {
                  int n5 = 0;
                  // The row whose name equals the current player's is highlighted and drawn with
                  // font frame 1.
                  if (onlineService.rankingName(j).compareTo(onlineService.playerName) == 0) {
                      backSprites.drawFrame(graphics, 0, 104, 92 + j * 15 + 4, 0);
                      n5 = 1;
                  }
                  final String s13 = String.valueOf(new StringBuffer().append("").append(onlineService.rankingPlace(j)).toString()) + ": ";
                  drawMenuText(sliderSprite, n5, s13, 35, 92 + j * 15, 0x18);
                  final String s14 = new StringBuffer().append("").append(onlineService.rankingName(j)).toString();
                  drawMenuText(sliderSprite, n5, s14, 45, 92 + j * 15, 0x14);
                  final int d = identityOf(onlineService.rankingTime(j));
                  drawMenuText(sliderSprite, n5, formatTime(d), 165, 92 + j * 15, 0x18);
              }
              final String s15 = getString(1, 169);
              drawMenuText(helpSprite, 0, s15, 104, 20, align6);
              break;
          }

          case 125: {
              drawBackground2();
              drawFooter();
              drawSoftKeyLabels(-1, 4);
              // At most 10 rows are listed. The last one sits at y 37 + 9 * 15 = 172.
              final int count = (onlineService.rankingCount() > 10) ? 10 : onlineService.rankingCount();
              for (int k = 0; k < count; ++k) {
                  final String s16 = String.valueOf(new StringBuffer().append("").append(onlineService.rankingPlace(k)).toString()) + ": ";
                  drawMenuText(sliderSprite, 0, s16, 35, 37 + k * 15, 0x18);
                  final String s17 = new StringBuffer().append("").append(onlineService.rankingName(k)).toString();
                  drawMenuText(sliderSprite, 0, s17, 45, 37 + k * 15, 0x14);
                  final int d2 = identityOf(onlineService.rankingTime(k));
                  drawMenuText(sliderSprite, 0, formatTime(d2), 165, 37 + k * 15, 0x18);
              }
              // The player's own best score gets a separate highlighted row at y 50, drawn only
              // when it is above zero.
              if (onlineService.bestScore > 0) {
                  backSprites.drawFrame(graphics, 0, 104, 50 + 4, 0);
                  final String s18 = String.valueOf(new StringBuffer().append("").append(onlineService.bestScore).toString()) + ":";
                  drawMenuText(helpSprite, 1, s18, 35, 50, 0x18);
                  final String s19 = getString(1, 167);
                  drawMenuText(helpSprite, 1, s19, 45, 50, 0x14);
                  final int d3 = identityOf(onlineService.bestTime2);
                  drawMenuText(helpSprite, 1, formatTime(d3), 165, 50, 0x18);
              }
              final String s20 = getString(1, 168);
              drawMenuText(helpSprite, 0, s20, 88, 20, 0x3);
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

      final boolean checkButton = DeviceInfo.checkButton(gameKeyCode);
      final Graphics g = graphics;
      // The device layer renders every frame. The scene changes only after that render, and only
      // when checkButton reported true.
      DeviceInfo.render(g);
      if (checkButton) {
          changeScene(6, 0, popPage());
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
		int start = 0;
		// Single-byte fields keep their value only in -128..127, since loadState reads them back
		// signed.
		data[0] = (byte) (boardReady ? 1 : 0);
		data[1] = (byte) (bossVisible ? 1 : 0);
		data[2] = (byte) (bannerVisible ? 1 : 0);
		data[3] = (byte) (scoreDirty ? 1 : 0);
		data[4] = (byte) attempts;
		data[5] = (byte) spawnCounts[0];
		data[6] = (byte) spawnCounts[1];
		data[7] = (byte) spawnCounts[2];
		data[8] = (byte) infoScroll;
		switch (section) {
		case 1: {
			// Time is kept in whole seconds, so 65432 ms saves as 65.
			int p1 = writeInt(data, (int) (timeMirror / 1000L), 9);
			int p2 = writeInt(data, actionType, p1);
			int p3 = writeInt(data, queuedAction, p2);

			for (int i = 0; i < 15; i++) {
				p3 = writeInt(data, rankScores[i], p3);
			}

			// The fixed part of section 1 is 208 bytes, ending at 216. That leaves bestScores and
			// hintUsage at most 8 ints together before they reach byte 249.
			for (int i = 0; i < hintUsage.length; i++) {
				p3 = writeInt(data, hintUsage[i], p3);
			}

			int p4 = writeInt(data, hintX, p3);
			int p5 = writeInt(data, hintY, p4);
			int p6 = writeInt(data, hintTimer, p5);
			int p7 = writeInt(data, hintType, p6);
			for (int i = 0; i < rankTable.length; i++) {
				p7 = writeInt(data, rankTable[i], p7);
			}

			for (int i = 0; i < 15; i++) {
				p7 = writeInt(data, jumpTable[i], p7);
			}

			int p8 = writeInt(data, flipTicks, p7);
			int p9 = writeInt(data, undoCount, p8);

			for (int i = 0; i < 21; i++) {
				data[p9++] = (byte) dropDelays[i];
			}

			for (int i = 0; i < 21; i++) {
				data[p9++] = (byte) hitCounts[i];
			}

			int p10 = writeInt(data, codeLength, p9);
			p10 = writeInt(data, 0, p10);
			data[p10++] = (byte) (showNewBadge ? 1 : 0);
			data[p10] = (byte) (onlineNoticeSeen ? 1 : 0);
			break;
		}

		case 2: {
			int i = 249;
			// Recomputed from the board rather than taken from the field.
			bossHit = !board.isComplete();
			data[i] = (byte) (bossHit ? 1 : 0);
			i++;
			data[i] = (byte) board.solverDepth;
			i++;
			data[i] = (byte) cursorX;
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

			int p1 = writeInt(data, (int) (timeMirror / 1000L), i);
			int p2 = writeInt(data, waitTicks, p1);
			int p3 = writeInt(data, actionType, p2);
			int p4 = writeInt(data, bossSpeed, p3);
			writeInt(data, bossDamage, p4);
			break;
		}

		case 3: {
			int i = 920;

			// 5 blocks of 1 + 162 bytes make 815 bytes, ending at 1734.
			for (int block = 0; block < 5; block++) {
				data[i] = levelData[block];
				i++;

				for (int j = 0; j < 162; j++) {
					data[i] = bitmapRows[block][j];
					i++;
				}
			}
			break;
		}

		case 4:
			// Marks a saved game as present. A record built only by section 5 leaves this byte 0.
			data[1735] = 1;
			bossEnraged = true;
			// These three bytes are written only when difficulty2 equals difficulty minus 1;
			// otherwise the record keeps its old values.
			if (attemptCount == lastAction - 1) {
				data[1736] = (byte) attemptCount;
				data[1737] = (byte) waitingTicks;
				data[1738] = (byte) introStep;
			}

			data[1739] = (byte) lastAction;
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
		int start = 0;
		boardReady = data[0] == 1;
		bossVisible = data[1] == 1;
		bannerVisible = data[2] == 1;
		scoreDirty = data[3] == 1;
		attempts = data[4];
		spawnCounts[0] = data[5];
		spawnCounts[1] = data[6];
		spawnCounts[2] = data[7];
		infoScroll = data[8];
		switch (section) {
		case 1: {
			int pos = 9;
			timeMirror = readInt(data, pos) * 1000;
			pos += 4;
			actionType = readInt(data, pos);
			pos += 4;
			queuedAction = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < 15; i++) {
				rankScores[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < hintUsage.length; i++) {
				hintUsage[i] = readInt(data, pos);
				pos += 4;
			}

			hintX = readInt(data, pos);
			pos += 4;
			hintY = readInt(data, pos);
			pos += 4;
			hintTimer = readInt(data, pos);
			pos += 4;
			hintType = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < rankTable.length; i++) {
				rankTable[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < 15; i++) {
				jumpTable[i] = readInt(data, pos);
				pos += 4;
			}

			flipTicks = readInt(data, pos);
			pos += 4;
			undoCount = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < 21; i++) {
				dropDelays[i] = data[pos++];
			}

			for (int i = 0; i < 21; i++) {
				hitCounts[i] = data[pos++];
			}

			codeLength = readInt(data, pos);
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
			bossHit = data[pos] == 1;
			pos++;
			board.solverDepth = data[pos];
			pos++;
			cursorX = data[pos];
			pos++;

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					board.values[row][col] = data[pos];
					pos++;
					board.entryStates[row][col] = (short) data[pos];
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
					board.candidates[row][col][0] = (short) data[pos];
					pos++;
					board.candidates[row][col][1] = (short) data[pos];
					pos++;
					board.candidates[row][col][2] = (short) data[pos];
					pos++;
					board.candidates[row][col][3] = (short) data[pos];
					pos++;
				}
			}

			timeMirror = readInt(data, pos) * 1000;
			pos += 4;
			waitTicks = readInt(data, pos);
			pos += 4;
			actionType = readInt(data, pos);
			pos += 4;
			bossSpeed = readInt(data, pos);
			pos += 4;
			bossDamage = readInt(data, pos);
			break;
		}
		case 3: {
			int pos = 920;

			for (int block = 0; block < 5; block++) {
				levelData[block] = data[pos];
				pos++;

				for (int j = 0; j < 162; j++) {
					bitmapRows[block][j] = data[pos];
					pos++;
				}
			}
			break;
		}
		case 4:
			byte flag;
			// This only ever sets hasSavedGame; a 0 byte leaves the current value.
			if ((flag = data[1735]) == 1) {
				bossEnraged = true;
			}

			if (bossEnraged) {
				attemptCount = data[1736];
				waitingTicks = data[1737];
				introStep = data[1738];
				lastAction = data[1739];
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
			bossEnraged = false;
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
		// Section 2 is written only when forceSave is set.
		if(!dragging && 2 == section) return;
		byte[] data;
		// The existing record is read first, so sections not being written keep their bytes.
		if ((data = readRecord("PlatinumSudoku2")) == null) {
			data = new byte[1740];
		}
		saveState(data, section);
		writeRecord("PlatinumSudoku2", data);
	}
}
