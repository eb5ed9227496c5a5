import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics = null;
    public static DirectGraphics directGraphics = null;
    private static Graphics bufferGraphics = null;
    static boolean paused;
    static int screenId;
    static long frameTime;
    static boolean dirty;
    static Display display;
    static MIDlet midlet;
    private static boolean initialized;
    /**
     * Minimum frame time in milliseconds; 41 ms gives about 24 frames per second.
     */
    private static int frameDelayMs = 41;
    private long lastFrameTime;
    static int counter;
    private static long elapsedTime;
    static int elapsedTotal;
    static int frameCounter;
    /**
     * Equals Grid.width + 1.
     */
    static final int gridSize = (Grid.width - 1) * 1 + 2;
    static final int cellSpacing = 1 * Grid.width;
    static final int panelHeight = cellSpacing + 40;
    static final int screenWidth = Grid.width;
    public static final int[][] gridTableA;
    public static final int[][] gridTableB;
    public static final int[][] animFrames;
    static final int[] levelTable;
    public static final int[][] enemyTable;
    public static final int[][] itemTable;
    static int menuIndex;
    static int counter2;
    static int level;
    static boolean paused2;
    static boolean paused3;
    static boolean soundEnabled;
    static int cursorRow3;
    static int pressedKeys;
    private static int dropX2;
    private static int pendingAction;
    static int timer;
    static int phase;
    static Random random;
    private static int[] digitCounts;
    private static short[] cellValues;
    static byte[][] boards;
    private static int textIndex;
    static final int[] textIds;
    private static String[][] textTables;
    static final int[] fadeSteps;
    static final int[] fadeDelays;
    public static AppConfig resources;
    private static boolean resourcesLoaded;
    public static final int[] soundIds;
    public static final int soundCount;
    static char currentChar;
    static String enteredName;
    static int charIndex;
    static byte keyRepeat;
    static long lastKeyTime;
    static int[] nameCodes;
    static final char[][] keypadChars;
    public static int offsetX;
    public static int offsetY;
    public static int previousKey;
    public static int gridSize2;
    static boolean showHint;
    static int hintCount;
    static boolean gameOver;
    static boolean gameWon;
    static boolean levelCleared;
    static boolean timeUp;
    static Animation menu;
    static boolean menuOpen;
    static boolean isPaused;
    static boolean musicOn;
    static boolean vibrationOn;
    static int resumeMode;
    static int cursorD;
    static int stageIndex;
    static boolean confirmExit;
    static boolean helpShown;
    static int cursorI;
    static Stack history;
    static final int[][] timingTable;
    static int[] cellCursor;
    static int[] menuValues;
    static int[] keyMasks;
    static int cursorK;
    static boolean loadingDone;
    static boolean resourcesReady;
    static char[][] loadingTexts;
    static Grid[] grids;
    static Animation[] animations;
    static int moveCount;
    static int mistakeCount;
    static int hintsUsed;
    static String statusText;
    static boolean firstRun;
    static int selectedDigit;
    static boolean showTimer;
    static int selectedRow;
    static int selectedCol;
    static int highlightRow;
    static int highlightCol;
    static int[] buttonX;
    static int[] buttonY;
    static int dragRow;
    static int dragCol;
    static int dragDigit;
    static int sortFirst;
    static int sortSecond;
    static int sortThird;
    static int[] pathX;
    static int[] pathY;
    public static GameData gameData;
    static boolean changed;
    static int screenState;
    static int actionCode;
    static byte[][] savedBoards;
    static byte[] savedFlags;
    static int[] savedTimes;
    static int saveSlot;
    static short[] scoreParts;
    static long lastTickTime;
    static long elapsedMillis;
    static int scoreLow;
    static int scoreHigh;
    static boolean hasSavedGame;
    static boolean effectsOn;
    static boolean boardDirty;
    static int bonusBase;
    static boolean autoNotes;
    static boolean highlightOn;
    static int levelScore;
    static boolean brightness;
    static int tutorialStep;
    static int tutorialIndex;
    static int tutorialY;
    static final int[] timeLimits;
    static final int[][] stepPatterns;
    static int[] mainScript;
    static int[] endScript;
    static int[] restartScript;
    static int[] continueScript;
    static int[] finishScript;
    static int[] lessonScript;
    static int[] tipsScript;
    static int[] rulesScript;
    static int scriptPos;
    static int[] blockRow;
    static int[] blockCol;
    static int[] blockValue;
    static int bestTimeIndex;
    static final int[] bonusThresholds;
    static int[] rankScores;
    static int statSolved;
    static int statStarted;
    static int statHints;
    static int statMistakes;
    static int[] bestTimes;
    static int[] achievementValues;
    static boolean[] achievementsUnlocked;
    static int bossCooldown;
    static int rankCounter;
    static int listRows;
    static int listCols;
    static int listOffset;
    static boolean confirmFlag;
    static int barX;
    static int barWidth;
    static int barProgress;
    static final int[] levelBonuses;
    static final int[] difficultyOffsets;
    static int bonusIndex;
    static final int[][] challengeLimits;
    static boolean bonusActive;
    static int challengeIndex;
    static int[] challengeScores;
    static boolean comboActive;
    static boolean perfectRun;
    static int livesLeft;
    static int challengeTime;
    static int challengeCount;
    static int challengeBest;
    static final int[] timeBonuses;
    static int popupTimer;
    static int popupType;
    static String popupText;
    static String[] resourcePaths;
    static boolean inputBusy;
    static int pendingScreen;

    static {
        String[] difficultyLabels = {"D", "C-", "C", "C+", "B-", "B", "B+", "A-", "A", "A+"};

        gridTableA = new int[][]{
                {240, 600, 600, 1200, 900, 1800, 1200, 2400, 1200, 2400},
                {8, 40, 8, 40, 4, 20, 4, 20, 4, 20},
                {2, 10, 4, 20, 8, 30, 16, 40, 16, 40}
        };

        gridTableB = new int[][]{
                {20, 80, 20, 70, 20, 50},
                {6, 10, 4, 8, 1, 5}
        };

        animFrames = new int[][]{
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

        enemyTable = new int[][]{
                {22, 22, 18, 14, 10, 9, 8, 7, 6, 5},
                {32, 32, 28, 24, 20, 18, 16, 14, 12, 10},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16},
                {55, 55, 50, 45, 39, 36, 33, 30, 27, 24},
                {40, 40, 36, 32, 28, 26, 24, 22, 18, 16}
        };

        itemTable = new int[][]{
                {10, 10, 20, 30, 40, 50, 60, 70, 75, 80},
                {15, 15, 25, 35, 45, 55, 65, 75, 80, 85},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90},
                {25, 25, 35, 45, 55, 65, 75, 85, 90, 95},
                {20, 20, 30, 40, 50, 60, 70, 80, 85, 90}
        };

        menuIndex = 0;
        // -1 means no track is waiting; renderFrame puts it back to -1 after starting one.
        level = -1;
        soundEnabled = true;
        // -100 is the no-key value; keyReleased puts phase back to it.
        timer = -100;
        phase = -100;
        textIndex = 0;
        textIds = new int[]{14, 208, 253};
        // One table per entry of textIds.
        textTables = new String[textIds.length][];
        fadeSteps = new int[]{125, 125, 125, 125, 100};
        int[] halfDefaults = {50, 50, 50};
        fadeDelays = new int[]{50, 50, 50};
        int[] fullDefaults = {125, 125, 125, 125};
        resources = null;
        resourcesLoaded = false;
        soundIds = new int[]{154, 155, 156};
        soundCount = soundIds.length;
        currentChar = '\0';
        enteredName = "";
        charIndex = 0;
        keyRepeat = 0;
        lastKeyTime = 0L;
        nameCodes = new int[5];
        // Characters cycled through by each numeric key during text entry.
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        offsetX = 0;
        offsetY = 0;
        previousKey = -1;
        gridSize2 = -1;
        showHint = false;
        hintCount = 0;
        gameOver = false;
        gameWon = false;
        levelCleared = false;
        timeUp = false;
        menuOpen = false;
        musicOn = true;
        vibrationOn = true;
        resumeMode = -1;
        cursorD = -1;
        confirmExit = false;
        helpShown = false;
        history = new Stack();
        timingTable = new int[][]{
                {0, 1, 2},
                {5, 10, 15, 20},
                {60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                {-1, 15, 30, 45, 60}
        };
        cellCursor = new int[4];
        menuValues = new int[15];
        keyMasks = new int[]{524288, 2, 8, 128, 512, 524288};
        cursorK = -1;
        loadingDone = false;
        resourcesReady = false;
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
        grids = new Grid[2];
        animations = new Animation[2];
        moveCount = 0;
        mistakeCount = 0;
        hintsUsed = 0;
        statusText = "";
        firstRun = true;
        selectedDigit = 1;
        showTimer = true;
        selectedRow = -1;
        selectedCol = -1;
        highlightRow = -1;
        highlightCol = -1;
        buttonX = new int[3];
        buttonY = new int[3];
        dragRow = -1;
        dragCol = -1;
        dragDigit = -1;
        sortFirst = 0;
        sortSecond = 1;
        sortThird = 2;
        pathX = new int[21];
        pathY = new int[21];
        gameData = new GameData();
        savedBoards = new byte[5][162];
        savedFlags = new byte[5];
        savedTimes = new int[3];
        saveSlot = 0;
        scoreParts = new short[4];
        scoreLow = 0;
        scoreHigh = 0;
        bonusBase = 1296;
        autoNotes = false;
        highlightOn = true;
        brightness = false;
        tutorialStep = -1;
        tutorialIndex = 0;
        tutorialY = 243;
        timeLimits = new int[]{350, 340, 330, 320, 310, 300, 290, 275, 250, 235, 220};
        stepPatterns = new int[][]{{1, 2, 3, 6, 6, 6}, {1, 2, 3, 6, 6, 6}, {1, 1, 2, 3, 4, 6, 6}, {1, 1, 2, 3, 4, 6},
                {1, 2, 1, 2, 3, 4, 5, 6, 6}, {1, 2, 1, 2, 3, 4, 5, 6}};
        mainScript = new int[]{1, 87, 2, 0, -1, 1, 88, 2, 0, -1, 1, 89, 2, 0, -1, 23, 70, 2, 5, -1, 1, 90, 2, 0, -1, 1, 91, 2,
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
        endScript = new int[]{22, 1};
        restartScript = new int[]{20, 1, 16, 0, 1, 117, 2, 0};
        continueScript = new int[]{20, 1, 1, 120, 2, 0};
        finishScript = new int[]{20, 1, 1, 127, 2, 0};
        lessonScript = new int[]{1, 128, 2, 0, -1, 1, 129, 2, 0, -1, 1, 130, 2, 0, -1, 1, 131, 2, 0, -1, 25, 131, 23, 30, 15, 1,
                2, 5, -1, 25, 131, 23, 30, 15, 2, 2, 5, -1, 1, 132, 2, 0, -1, 25, 132, 23, 30, 15, 3, 2, 5, -1, 25, 132,
                23, 30, 15, 4, 2, 5, -1, 1, 133, 2, 0, -1, 25, 133, 23, 30, 15, 5, 2, 5, -1, 1, 134, 15, 6, 2, 0, -1, 6,
                7, 2, 5, -1, 20, 1, 1, 135, 15, 7, 2, 0, -1, 25, 135, 15, 8, 2, 0, -1, 1, 136, 15, 6, 26, 2, 2, 0, -1,
                1, 137, 15, 6, 2, 0, -1, 22, 1, -1};
        tipsScript = new int[]{1, 138, 15, 1, 2, 0, -1, 1, 139, 15, 2, 2, 0, -1, 1, 140, 15, 3, 2, 0, -1, 1, 141, 2, 0, -1, 1,
                142, 8, 28, 2, 0, -1, 1, 143, 9, 28, 10, 5, 6, 28, 6, 30, 2, 0, -1, 22, 1, -1};
        rulesScript = new int[]{1, 144, 15, 1, 2, 0, -1, 1, 145, 15, 1, 2, 0, -1, 1, 146, 15, 2, 2, 0, -1, 1, 147, 15, 3, 2, 0,
                -1, 1, 148, 15, 3, 2, 0, -1, 1, 149, 15, 4, 2, 0, -1, 1, 150, 26, 2, 2, 0, -1, 22, 1, -1};
        scriptPos = -1;
        blockRow = new int[9];
        blockCol = new int[9];
        blockValue = new int[9];
        bestTimeIndex = -1;
        bonusThresholds = new int[]{7000, 9000, 12000};
        rankScores = new int[5];
        statSolved = 0;
        statStarted = 0;
        statHints = 0;
        statMistakes = 0;
        bestTimes = new int[3];
        achievementValues = new int[15];
        achievementsUnlocked = new boolean[15];
        listRows = 12;
        listCols = 10;
        listOffset = 0;
        barX = 33;
        barWidth = 195;
        barProgress = 0;
        levelBonuses = new int[]{50, 100, 150, 200, 250, 300, 300, 300, 300};
        difficultyOffsets = new int[]{0, 100, 200};
        bonusIndex = 0;
        challengeLimits = new int[][]{{180, 6000, 30}, {240, 8000, 60}, {300, 12000, 90}};
        bonusActive = false;
        challengeIndex = 0;
        challengeScores = new int[]{0, 0};
        comboActive = false;
        perfectRun = false;
        livesLeft = 5;
        challengeTime = 0;
        challengeCount = 0;
        challengeBest = 0;
        timeBonuses = new int[]{30, 60, 90};
        popupTimer = 0;
        popupType = 0;
        popupText = null;
        resourcePaths = new String[]{"/18"};
        pendingScreen = -1;
    }

    public GameCanvas(Object midletObj, Object displayObj) {
        screenId = -1;
        initialized = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        // Runs while initialized is true, so paints triggered by the display switch skip
        // renderFrame.
        enterFullScreen();
        initialized = false;
        // Starts the frame-delta clock, so the first frame measures from construction.
        elapsedTime = System.currentTimeMillis();
    }

    protected final void handleShopInput() {
        // Setup runs only while screenId is negative.
        if (screenId >= 0) {
            return;
        } else {
            resources = new AppConfig(GloftPLS2.instance);
            random = new Random();
            switchScreen(0);
            hasSavedGame = false;

            try {
                // getAppProperty returns null when the attribute is absent, which makes trim throw
                // and the catch sets isPaused to true. Only a present value other than "1" leaves
                // it false.
                isPaused = ((MIDlet) GloftPLS2.instance).getAppProperty("HAS-ONLINE").trim().equals("1");
            } catch (Exception exception) {
                isPaused = true;
            }

            boardDirty = false;
            effectsOn = true;
            buttonX[1] = -1;
            buttonX[2] = -1;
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
        boards = (byte[][]) null;
        // Dropping the boards before the collector runs lets their memory be reclaimed before the
        // MIDlet is destroyed.
        System.gc();
    }

    protected static void pauseGame() {
        // Skipped when already paused, and when a resume has not yet been followed by a rendered
        // frame (paused3 still set).
        if (!paused && !paused3) {
            try {
                saveProgress();
                if (screenId == 8 && screenState == 0 && !changed) {
                    persistState(2);
                }

                if (screenId == 15) {
                    persistState(4);
                }

                if (screenId == 8 && isIdle()) {
                    cursorI = screenId;
                    menu.setActive(0, false);
                    level = -1;
                    resetGameState();
                }

                if (screenId == 23 && screenState == 7 && !confirmFlag) {
                    cursorI = screenId;
                    menu.setActive(0, false);
                    resetGameState();
                }

                Thread.sleep(200L);
            } catch (Exception ignored) {
            }

            // paused is set even if saving failed, since exceptions above are swallowed.
            paused = true;
        }
    }

    protected static void resumeGame() {
        if (!paused3) {
            paused3 = true;
            brightness = true;
            if (paused) {
                paused = false;
                if (resumeMode != -1) {
                    // A resumeMode of -1 is left alone; any other value becomes 1.
                    resumeMode = 1;
                }

                dirty = true;
                // Starts the 25-frame delay before renderFrame restarts a pending track.
                counter2 = 25;
                // Drops all key state from before the pause, so no key counts as held or pressed
                // after resuming.
                clearInput();

                try {
                    paused2 = true;
                } catch (Exception ignored) {
                }

            }
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        brightness = true;
        cursorK = -1;
        resumeGame();
    }

    private void enterFullScreen() {
        // soundEnabled starts true and is cleared here, so the switch to full screen happens only
        // once.
        if (soundEnabled) {
            if (Display.getDisplay(midlet).getCurrent() != this) {
                Display.getDisplay(midlet).setCurrent(this);
            }

            setFullScreenMode(true);
            soundEnabled = false;
        }
    }

    protected static void resetState() {
        screenId = -1;
    }

    public final void run() {
        try {
            if (screenId >= 0) {
                if (!paused) {
                    // Play time advances only on the running game screens.
                    if (screenId == 8 && actionCode != 8 && actionCode != 9 && actionCode != 13 && actionCode != 11
                            && actionCode != 16 && actionCode != 17 && actionCode != 34
                            || screenId == 23 && screenState == 7 && bossCooldown != 5 && bossCooldown != 7
                            && bossCooldown != 9) {
                        long var1 = 0L;
                        // With actionCode 12 the delta stays 0, so play time is frozen while
                        // lastTickTime keeps moving.
                        if (actionCode != 12) {
                            var1 = System.currentTimeMillis() - lastTickTime;
                        }

                        // A gap of two seconds or more, such as one spanning a pause, adds nothing
                        // to the play time.
                        if (var1 < 2000L) {
                            // On screenState 3 and 5 the clock counts down instead of up.
                            if (screenState == 3 || screenState == 5) {
                                elapsedMillis -= var1;
                            } else {
                                elapsedMillis += var1;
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
                while (System.currentTimeMillis() - lastFrameTime < frameDelayMs) {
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
        // initialized also acts as a reentrancy guard. It is true while a frame is being built and
        // while the constructor switches to full screen, and any paint arriving then is skipped.
        if (paused || initialized) {
            return;
        }

        initialized = true;

        if (wasJustPressed(65536) || wasJustPressed(32768)) {
            brightness = true;
        }

        updateInput();

        try {
            processKeys();
        } catch (Exception e) {
        }

        frameTime = System.currentTimeMillis();
        counter = (int) (frameTime - elapsedTime);

        // Caps the step at one second, so a stall such as a pause or a long garbage collection
        // advances elapsedTotal by at most 1000 ms in one frame.
        if (counter > 1000) {
            counter = 1000;
        }

        elapsedTime = frameTime;
        elapsedTotal += counter;
        frameCounter++;

        // Wraps the frame count long before it could overflow an int.
        if (frameCounter > 100000) {
            frameCounter = 0;
        }

        inputBusy = false;

        try {
            graphics = g;

            // A DirectGraphics is bound to one Graphics object, so it is fetched again whenever
            // paint receives a different one.
            if (directGraphics == null || bufferGraphics != graphics) {
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                bufferGraphics = graphics;
            }

            updateScreen();

            // A track requested by resumeGame starts only after counter2 has counted down its 25
            // frames, and only for level 0 or 3 to 5. level is then reset to -1 so the track
            // starts once.
            if (counter2 <= 0 && paused2 && (level == 0 || (level >= 3 && level <= 5))) {
                if (level == 0) {
                    playTrack(level, 1);
                } else {
                    playTrack(level, -1);
                }

                level = -1;
                paused2 = false;
            }

            if (counter2 > 0) {
                counter2--;
            }
        } catch (Exception ex) {
        }

        // Clearing paused3 lets the next resumeGame act again and lets pauseGame run. Both stay
        // blocked between a resume and the end of the next rendered frame.
        paused3 = false;
        dirty = false;
        initialized = false;
    }

    protected final void keyPressed(int keyCode) {
        // Runs on the event thread. Presses and releases are only collected here as bit flags and
        // merged once per frame in updateInput.
        phase = keyCode;
        timer = keyCode;
        gridSize2 = keyCode;
        dropX2 |= flagForCode(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // -100 is the value phase starts with, marking that no key is down.
        phase = -100;
        gridSize2 = 0;
        pendingAction |= flagForCode(keyCode);
    }

    // Applies the key presses and releases gathered since the last frame.
    private static void updateInput() {
        int prevKeys = cursorRow3;
        // Releases are cleared before presses are set, so a key pressed and released between two
        // frames still counts as held, and as just pressed, for this frame.
        cursorRow3 &= ~pendingAction;
        cursorRow3 |= dropX2;

        // On screenState 7 only the release bits of keys pressed again in this frame are kept, so
        // such a tap is released on the next frame. All other release bits are dropped here.
        if (screenState == 7) {
            pendingAction &= dropX2;
        }

        dropX2 = 0;
        // Bits set now but not on the previous frame; for example, previous 0b0010 and current
        // 0b0110 give 0b0100.
        pressedKeys = cursorRow3 & ~prevKeys;
    }

    private static void clearInput() {
        cursorRow3 = 0;
        pressedKeys = 0;
        dropX2 = 0;
        pendingAction = 0;
    }

    private static boolean wasJustPressed(int keyFlag) {
        // True only on the frame a key goes down, while isKeyHeld stays true for every frame it is
        // held.
        return (pressedKeys & keyFlag) != 0;
    }

    private static boolean isKeyHeld(int keyCode) {
        return (cursorRow3 & keyCode) != 0;
    }
}
