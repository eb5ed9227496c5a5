import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
  private static Graphics bufferGraphics = null;
  static boolean running;
  static int screenId;
  static long frameStartTime;
  static boolean suspended;
  static Display display;
  static MIDlet midlet;
  private static boolean initialized;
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
  static int counter;
  private static long lastPaintTime;
  static int frameCounter;
  static int gameState;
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
   * The "* 1" leaves the value unchanged, so this works out to canvasWidth + 1. For a 176-pixel
   * canvas it is 177.
   */
  static final int gridSize = (Sprite.canvasWidth - 1) * 1 + 2;
  /**
   * This adds a fixed 40 to gridSize. For a 176-pixel canvas it gives 217.
   */
  static final int cellSpacing = gridSize + 40;
  /**
   * The "* 1" leaves the value unchanged, so this equals Sprite.canvasWidth, the same as
   * columnWidth.
   */
  static final int gridWidth = 1 * Sprite.canvasWidth;
  /**
   * This adds the same 40 as cellSpacing, but to canvasWidth rather than canvasWidth + 1. For a
   * 176-pixel canvas it gives 216, one less than cellSpacing.
   */
  static final int gridPaddedWidth = gridWidth + 40;
  static final int columnWidth = Sprite.canvasWidth;
  /**
   * This and the other static final fields declared without a value are blank finals. Java
   * requires each to be assigned exactly once in this class's static initialisation before the
   * class can be used.
   */
  public static final int[][] gridTableA;
  public static final int[][] gridTableB;
  public static final int[][] animFrames;
  static final int[] levelTable;
  public static final int[][] enemyTable;
  public static final int[][] itemTable;
  static int cameraX;
  static int cameraY;
  static int scrollOffset;
  static boolean soundOn;
  static boolean vibrationOn;
  static boolean lightOn;
  static int screenWidth;
  static int screenHeight;
  private static int pressedKey;
  private static int releasedKey;
  static int keyState;
  static int keyPressed;
  /**
   * One shared generator serves the whole game. Reseeding it affects every caller.
   */
  static Random random;
  private static String resourceName;
  private static InputStream resourceStream;
  private static int resourceOffset;
  private static short keyPressState;
  /**
   * packOffsets, packSizes and packCount describe the same set of entries. Keep their lengths
   * consistent when they are filled.
   */
  private static int[] packOffsets;
  private static short packCount;
  private static short[] packSizes;
  private static int packIndex;
  static int bankIndex;
  private static byte[] readBuffer;
  static byte[][] cellData;
  private static int cellDataCount;
  static final int[] fontWidths;
  private static String[][] labelTable;
  static final int[] xOffsets;
  static final int[] yOffsets;
  public static AppConfig resources;
  private static boolean resourcesLoaded;
  public static final int[] colWidths;
  public static final int maxLevels;
  static char inputChar;
  static String inputText;
  static int inputLength;
  static byte inputMode;
  static long lastKeyTime;
  static int[] keyCodes;
  static final char[][] keyChars;
  public static int pendingAction;
  public static int pendingArgument;
  public static int hintLevel;
  public static int viewWidth;
  static boolean cursorBlink;
  static int blinkCounter;
  static boolean isFirstFrame;
  static boolean menuHighlighted;
  static int selectedSlot;
  static boolean isEditing;
  static boolean isPaused;
  static Sprite player;
  static Animation bossAnimation;
  static long animStartTime;
  static boolean needsRedraw;
  static Sprite backgroundLayer;
  static Sprite backSprites;
  static Sprite digitSprite;
  static Sprite dotLayer;
  static Sprite frameSprites;
  static Sprite arrowLayer;
  static Sprite decoy;
  static Sprite floater;
  static Sprite beacon;
  static Sprite iconSprite;
  static Sprite barImage;
  static Sprite arrowSprite;
  static Animation menuPanel;
  static Animation hudPanel;
  static Animation cellAnim;
  static Animation tileAnim;
  static Animation dialogAnim;
  static Animation bannerAnim;
  static Animation flashAnim;
  static Animation cursorAnim;
  static Animation iconAnim;
  static int ammo;
  static boolean inputLocked;
  static boolean blinkOn;
  static boolean useAltMode;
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
}
