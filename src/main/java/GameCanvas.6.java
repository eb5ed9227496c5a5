import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static int screenId;
    public static final int[] choiceOrder = {2, 4, 0};
    static final int gridSize = (Sprite.textWidth - 1) * 1 + 2;
    static final int panelHeight = cellSpacing + 40;
    static final int screenWidth = Sprite.textWidth;
    public static final int[][] animFrames;
    public static final int[][] itemTable;
    static int level;
    static boolean paused3;
    static boolean dead;
    static int cursorRow3;
    static int timer;
    static int counter2;
    static Random random;
    private static int[] cellCounts;
    private static short[] shortBuffer;
    static int frameCounter;
    private static String[][] labelTable;
    static final int[] xOffsets;
    static final int[] yOffsets;
    public static AppConfig resources;
    public static final int[] colWidths;
    static int nextScreen;
    public static int bestTime3;
    static boolean fromTitle;
    static int bonus;
    static long elapsedMs;
    static Sprite backgroundLayer;
    static Sprite cursorSprite;
    static Sprite boardSprite2;
    static Animation menu;
    static boolean isPaused;
    static boolean animating;
    static int cursorIndex;
    static int actionState;
    static int cursorD;
    static int currentMode;
    static int animStep;
    static int[] activeKeys;
    static boolean confirmQuit;
    static boolean confirmReset;
    static int cursorI;
    static Stack history;
    static final int[][] bonusTable;
    static int[] cellCursor;
    static boolean boosted;
    static boolean boardComplete;
    static boolean gameActive;
    static char[][] glyphs;
    static Sprite[] backgroundSprites;
    static Sprite cardSprite;
    static Sprite cardFrame;
    static Sprite buttonUp;
    static Sprite buttonDown;
    static Sprite backgroundSprite;
    static Sprite frameSprites;
    static Sprite digitSprite;
    static Sprite decoy;
    static Sprite beacon;
    static Sprite iconSprite;
    static Sprite barImage;
    static Sprite arrowSprite;
    static Sprite capsule;
    static Sprite fillSprite;
    static Sprite candidateSprites;
    static Sprite checkSprite;
    static Sprite crawler;
    static Sprite hopper;
    static Sprite floater;
    static Animation[] animations;
    static Animation okButton;
    static Animation backButton;
    static Animation playButton;
    static Animation downAnim;
    static Animation helpMenu;
    static Animation cellButton;
    static Animation barAnim;
    static Animation difficultyMenu;
    static Animation exitMenu;
    static Animation knobAnim;
    static Animation colorMenu;
    static Animation knobBaseAnim;
    static Animation helpAnim;
    static Animation cursorPanel;
    static Animation clearButton2;
    static Animation bossAnim;
    static Sprite cellSprites;
    static int currentLevel;
    static int colorScheme;
    static int pageIndexA;
    static Sprite backgroundImageSprite;
    static Animation cursorPointer;
    static Sprite backgroundImage;
    static Sprite cursorFrameSprite;
    static Animation audioPlayer;
    static int pageIndex;
    static int elapsedSeconds;
    static int scrollPos;
    static int mistakeCount;
    static int bestScore;
    static int bannerTimer;
    static int cursorX;
    static int comboCounter;
    static int gameState;
    static int gridHeight;
    static boolean firstRun;
    static int difficulty;
    static boolean reloadNeeded;
    static int activePanel;
    static int animStep2;
    static int difficulty2;
    static int delayTicks;
    static int dialogHeight;
    static int fadeLevel;
    static int cursorRow;
    static int animFrame;
    static int[] sheetIndexes;
    static int dragStart;
    static int animPhase;
    public static Board board;
    static boolean isCampaign;
    static int screenState;
    static int actionCode;
    static byte[] cellLocked;
    static int animTimer;
    static int chosenIndex;
    static int clearCount;
    static boolean hasSavedGame;
    static boolean effectsOn;
    static boolean boardDirty;
    static boolean checkedOnce;
    static int bestAttempts;
    static int blinkTimer;
    static int minEmpty;
    static boolean needsMenu;
    static byte[][][] bitmapFrames;
    static int bonusFrame;
    static int[] bestScores;
    static int bSlot;
    static int bTimer;
    static int bFlag;
    static int bCount;
    static int[] hintUsage;
    static int[] achievementProgress;
    static boolean[] achievementDirty;
    static Sprite boardSprite;
    static Sprite backdropSprite;
    static Animation bossAttackA;
    static Animation bossAttackB;
    static Animation bossAttackC;
    static Animation bossAttackD;
    static int bannerTimer3;
    static int bestRound;
    static boolean crateDone;
    public static Sprite altFont;
    public static Sprite fontImage;
    static int loadStep;
    static int fadeTimer;
    static int bitCount;
    static int codeValue;
    static boolean inputBusy;
    static int cycleSpeed;

    private static void updateOptions() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && actionState < 0) {
                crateDone = true;
                if (currentMode == 7) {
                    showMenuAt(6, 1, popPage(), 85, 181);
                    return;
                }
                showMenu(6, 0, popPage());
            }
        } else {
            crateDone = false;
            switch (activeKeys[3 * (cursorIndex + 1)]) {
                case 49:
                    {
                        history.push(new Integer(cursorIndex));
                        codeValue = 6;
                        switchScreen(30);
                        break;
                    }
                case 50:
                    // Toggle sound; turning it back on restarts the menu music
                    Sound.enabled = !Sound.enabled;
                    if (!Sound.enabled) {
                        Sound.stop();
                        break;
                    }
                    playTrack(0, 1);
                    break;
                case 51:
                    confirmQuit = !confirmQuit;
                    break;
                case 52:
                    // Reset all saved data after confirmation
                    if (actionState < 0) {
                        askConfirm(55);
                        break;
                    }
                    if (actionState == 0) {
                        // The reset first writes default values into this buffer and stores it. It
                        // then applies the same buffer, so what is in memory matches what was
                        // saved.
                        byte[] record = new byte[1740];
                        board = new Board();
                        resetAll();
                        resetOptions();
                        // 81 is a full 9 x 9 grid.
                        board.cellCount = 81;
                        for (int i1 = 0; i1 < 5; i1++) {
                            cellLocked[i1] = 0;
                        }
                        for (int i1 = 0; i1 < 15; i1++) {
                            achievementProgress[i1] = 0;
                            achievementDirty[i1] = false;
                        }
                        for (int i1 = 0; i1 < bestScores.length; i1++) {
                            bestScores[i1] = 0;
                        }
                        bSlot = 0;
                        bTimer = 0;
                        bFlag = 0;
                        bCount = 0;
                        for (int i1 = 0; i1 < hintUsage.length; i1++) {
                            hintUsage[i1] = 0;
                        }
                        cursorX = 0;
                        comboCounter = 0;
                        bestRound = 0;
                        hasSavedGame = false;
                        boardDirty = false;
                        effectsOn = true;
                        firstRun = true;
                        reloadNeeded = true;
                        // -1 in a sheet slot means the loader picks a default sheet from the game
                        // mode. Slot 0 is always used as an index, so it is set to 0 instead.
                        sheetIndexes[0] = 0;
                        sheetIndexes[1] = -1;
                        sheetIndexes[2] = -1;
                        clearRankings();
                        saveState(record, 5);
                        writeRecord("PlatinumSudoku2", record);
                        applyState(record, 5);
                    }
                    actionState = -1;
                    cursorD = -1;
                    break;
                case 65:
                    // When a saved index exists, the game resumes at once. The confirmation only
                    // appears when there is nothing to resume.
                    if (getSavedIndex() != -1) {
                        screenState = 2;
                        animTimer = 0;
                        chosenIndex = getSavedIndex();
                        isCampaign = false;
                        beginTransition(7, 0);
                        break;
                    }
                    if (actionState < 0) {
                        askConfirm(109);
                        break;
                    }
                    if (actionState == 0) {
                        showMenuAt(6, 8, pushPage(0), 73, 181);
                    }
                    actionState = -1;
                    cursorD = -1;
                    break;
                case 66:
                    // Only a saved index of 0 asks for confirmation before starting. Any other
                    // value opens menu page 9.
                    if (getSavedIndex() == 0) {
                        if (actionState < 0) {
                            askConfirm(110);
                            break;
                        }
                        if (actionState == 0) {
                            screenState = 2;
                            animTimer = 0;
                            chosenIndex = getSavedIndex();
                            isCampaign = false;
                            beginTransition(7, 0);
                        }
                        actionState = -1;
                        cursorD = -1;
                        break;
                    }
                    showMenuAt(6, 9, pushPage(0), 73, 181);
                    break;
                case 86:
                    showMenuAt(6, 16, pushPage(0), 76, 141);
                    break;
                default:
                    break;
            }
            // Opening a confirmation leaves actionState at 1, so the plain menu sound is skipped
            // and the confirmation's own sound plays alone.
            if (actionState != 1) {
                playEffect(6);
                return;
            }
        }
    }

    private static void enterPauseMenu() throws Exception {
        showMenu(16, 5, 0);
        // The pause menu starts with an empty history, and any earlier cursor positions are
        // dropped.
        history = null;
        history = new Stack();
        Sound.stop();
        gameActive = true;
    }

    private static void resumeMusic() throws Exception {
        // Screen 8 plays track 4 in screen state 4 and track 3 otherwise. Screen 23 plays track 5.
        if (screenId == 8) {
            if (screenState == 4) {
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
        if (cursorI == 8) {
            return true;
        }
        return false;
    }

    private static void updatePauseMenu() throws Exception {
        handleMenuNavigation();
        if (!wasJustPressed(16416) && !wasJustPressed(32768)) {
            if (wasJustPressed(65536) && actionState < 0) {
                if (currentMode == 5) {
                    switchScreen(cursorI);
                    // A pending bonus frame sends the player to name entry before play continues.
                    if (bonusFrame != -1) {
                        beginNameEntry(bonusFrame);
                        changeState(1);
                    }
                    // The game state is saved only when leaving through the first option while
                    // action code 18 is set.
                    if (isFirstOption() && actionCode == 18) {
                        persistState(4);
                    }
                    resumeMusic();
                    return;
                }
                if (currentMode == 21) {
                    showMenu(16, 5, popPage());
                }
            }
            return;
        }
        switch (activeKeys[3 * (cursorIndex + 1)]) {
            case 4:
                showMenu(16, 21, pushPage(0));
                break;
            case 5:
                {
                    // The cursor position is pushed so it can be restored when returning from the
                    // subscreen.
                    history.push(new Integer(cursorIndex));
                    codeValue = 16;
                    switchScreen(30);
                    break;
                }
            case 8:
                switchScreen(cursorI);
                if (bonusFrame != -1) {
                    beginNameEntry(bonusFrame);
                    changeState(1);
                }
                if (isFirstOption() && actionCode == 18) {
                    persistState(4);
                }
                resumeMusic();
                // Selecting the resume option clears gameActive. Leaving with the back key does
                // not.
                gameActive = false;
                break;
            case 11:
                {
                    // On screen 23 this option asks for confirmation, and confirming sets screenId
                    // to -1. On other screens it pushes the cursor and shows a message.
                    if (cursorI == 23) {
                        if (actionState < 0) {
                            askConfirm(56);
                            break;
                        }
                        if (actionState == 0) {
                            screenId = -1;
                        }
                        actionState = -1;
                        cursorD = -1;
                        break;
                    }
                    history.push(new Integer(cursorIndex));
                    showMessage(20, new int[]{1, 16, -1, 45, 2, 2});
                    break;
                }
            case 12:
                {
                    history.push(new Integer(cursorIndex));
                    switchScreen(17);
                    break;
                }
            case 13:
                {
                    history.push(new Integer(cursorIndex));
                    dragStart = 8;
                    animPhase = 16;
                    startSongList();
                    break;
                }
            case 14:
                if (actionState < 0) {
                    askConfirm(57);
                    break;
                }
                if (actionState == 0) {
                    confirmReset = true;
                } else {
                    confirmReset = false;
                }
                actionState = -1;
                cursorD = -1;
                break;
            case 15:
                // Restart the current puzzle after confirmation
                if (actionState < 0) {
                    askConfirm(203);
                } else {
                    if (actionState == 0) {
                        if (screenState == 0) {
                            board.reset();
                            clearCount = 0;
                        } else if (screenState == 2) {
                            board.reset();
                            clearCount = 0;
                        } else if (screenState == 1) {
                            // Screen state 1 gets a fresh board rather than a reset of the current
                            // one.
                            board = new Board();
                            clearCount = 0;
                        }
                    }
                    actionState = -1;
                    cursorD = -1;
                }
                // This is set even when the press only opened the confirmation.
                needsMenu = true;
                break;
            case 16:
                Sound.enabled = !Sound.enabled;
                if (!Sound.enabled) {
                    Sound.stop();
                    break;
                }
                playEffect(6);
                break;
            case 17:
                {
                    // On screen 23 this option asks for confirmation before going back to the main
                    // menu and its music.
                    if (cursorI == 23) {
                        if (actionState < 0) {
                            askConfirm(62);
                            break;
                        }
                        if (actionState == 0) {
                            showMenu(6, 0, 0);
                            playTrack(0, 1);
                        }
                        actionState = -1;
                        cursorD = -1;
                        break;
                    }
                    history.push(new Integer(cursorIndex));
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
        if (actionState < 0) {
            if (wasJustPressed(2304)) {
                if (currentMode == 9) {
                    // Options are stored as triples after a leading triple, so the count is
                    // activeKeys.length / 3 - 1 and option i's action id sits at 3 * (i + 1). With
                    // 15 entries there are 4 options, indices 0 to 3.
                    if (cursorIndex + 1 >= activeKeys.length / 3 - 1) {
                        return;
                    }
                    cursorIndex++;
                    // In mode 9, stepping forward onto an option whose cellLocked entry is zero
                    // sends the cursor back to the first option. Stepping forward from the last
                    // option does nothing.
                    if (cellLocked[cursorIndex] == 0) {
                        cursorIndex = 0;
                    }
                } else {
                    cursorIndex++;
                    if (cursorIndex >= activeKeys.length / 3 - 1) {
                        cursorIndex = 0;
                    }
                    // In mode 0, hidden options are stepped over by one extra slot: action 5
                    // without a saved game, 15 without the device extra, 75 when not paused. Each
                    // check moves at most one slot.
                    if (currentMode == 0 && !hasSavedGame && activeKeys[3 * (cursorIndex + 1)] == 5) {
                        cursorIndex++;
                    }
                    if (currentMode == 0 && !Device.isExtraEnabled() && activeKeys[3 * (cursorIndex + 1)] == 15) {
                        cursorIndex++;
                    }
                    if (currentMode == 0 && !isPaused && activeKeys[3 * (cursorIndex + 1)] == 75) {
                        cursorIndex++;
                    }
                }
            }
            if (wasJustPressed(1028)) {
                if (currentMode == 9) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = activeKeys.length / 3 - 1 - 1;
                    }
                    // Stepping back in mode 9 moves further back past every option whose
                    // cellLocked entry is zero.
                    while (cellLocked[cursorIndex] == 0) {
                        cursorIndex--;
                    }
                } else {
                    cursorIndex--;
                    if (currentMode == 0 && !hasSavedGame && activeKeys[3 * (cursorIndex + 1)] == 5) {
                        cursorIndex--;
                    }
                    if (currentMode == 0 && !isPaused && activeKeys[3 * (cursorIndex + 1)] == 75) {
                        cursorIndex--;
                    }
                    if (currentMode == 0 && !Device.isExtraEnabled() && activeKeys[3 * (cursorIndex + 1)] == 15) {
                        cursorIndex--;
                    }
                    // Going back wraps only after the skips, so a skip from index 0 still lands on
                    // the last option.
                    if (cursorIndex < 0) {
                        cursorIndex = activeKeys.length / 3 - 1 - 1;
                    }
                }
            }
            if (currentMode == 14) {
                if (wasJustPressed(4112)) {
                    // In mode 14, left and right move this option's value within 0 to
                    // bonusTable[cursorIndex].length - 1.
                    cellCursor[cursorIndex] = cellCursor[cursorIndex] - 1 < 0 ? 0 : cellCursor[cursorIndex] - 1;
                }
                if (wasJustPressed(8256)) {
                    cellCursor[cursorIndex] = cellCursor[cursorIndex] + 1 >= bonusTable[cursorIndex].length ? cellCursor[cursorIndex] : cellCursor[cursorIndex] + 1;
                    return;
                }
            }
        } else if (menu.ready) {
            handleConfirmNavigation();
        }
    }

    private static void drawConfirmDialog() throws Exception {
        int lineHeight = fontImage.measure(0);
        menu.update(104, 104, 0, true);
        if (menu.ready) {
            String text = getString(1, cursorD);
            short[] lines = fontImage.wrap(text, 120);
            fontImage.setFrame(1);
            fontImage.drawWrapped(graphics, text, lines, 104, 87, 0, -1, 3);
            // Row positions scale with the font's line height. For a line height of 10, yesY is
            // 147, noY is 187, and the marker is drawn 11 below each.
            int yesY = 77 + lineHeight * 7;
            int noY = yesY + 10 + lineHeight * 3;
            if (actionState == 0) {
                boardSprite2.drawAt(graphics, 0, 104, yesY + 9 + 2, 0);
            } else {
                boardSprite2.drawAt(graphics, 0, 104, noY + 9 + 2, 0);
            }
            if (boardComplete) {
                fontImage.drawString(graphics, getString(0, 3), 104, noY + lineHeight + 0, 17);
                return;
            }
            fontImage.drawString(graphics, getString(1, 47), 104, yesY + lineHeight + 3, 17);
            fontImage.drawString(graphics, getString(1, 48), 104, noY + lineHeight + 3, 17);
        }
    }

    private static void handleConfirmNavigation() throws Exception {
        // A completed board turns the dialog into a single-label notice, so the choice cannot
        // move.
        if (boardComplete) {
            return;
        }
        if (wasJustPressed(2304)) {
            // The choice only ever holds 0 or 1 and wraps in both directions.
            actionState++;
            if (actionState >= 2) {
                actionState = 0;
                return;
            }
        } else if (wasJustPressed(1028)) {
            actionState--;
            if (actionState < 0) {
                actionState = 1;
            }
        }
    }

    // Opens a yes/no confirmation for the given message
    private static void askConfirm(int messageId) throws Exception {
        // Starts with the second choice (1) highlighted, so the action only runs once the user
        // moves to choice 0 and selects it.
        actionState = 1;
        cursorD = messageId;
        boardComplete = false;
        // Screen 16 opens the dialog without the sound and without restarting the menu animation.
        if (screenId != 16) {
            playEffect(22);
            menu.start(0, false);
        }
    }

    private static void updateLevelSelect() throws Exception {
        if (wasJustPressed(1028)) {
            // The five entries wrap both ways, covering indices 0 to 4.
            bestTime3--;
            if (bestTime3 < 0) {
                bestTime3 = 4;
            }
        }
        if (wasJustPressed(2304)) {
            bestTime3++;
            if (bestTime3 > 4) {
                bestTime3 = 0;
            }
        }
        // From the title screen, the choice becomes the level of a new game. Otherwise it is
        // stored in bonus.
        if (wasJustPressed(49184)) {
            if (fromTitle) {
                checkedOnce = false;
                currentLevel = bestTime3;
                isCampaign = false;
                screenState = 0;
                beginTransition(7, 0);
            } else {
                bonus = bestTime3;
                initButtons();
            }
        }
        if (wasJustPressed(65536)) {
            // The shared selection index is set back to 0 so the next screen starts on its first
            // entry.
            bestTime3 = 0;
            resetToMain();
            setPageType(105);
        }
    }

    private static void drawLevelSelect() throws Exception {
        drawBackground2();
        drawFooter();
        for (int i1 = 0; i1 < 5; i1++) {
            String label = getString(1, 27 + i1);
            if (bestTime3 == i1) {
                cursorSprite.setFrame(0);
                // Rows are 25 apart starting at 66, so entry 4 sits at 166. The labels are strings
                // 27 to 31.
                cursorSprite.drawAt(graphics, 6, 104, 66 + i1 * 25, 0);
            }
            drawMenuText(fontImage, 0, label, 104, 66 + i1 * 25, 3);
            drawSoftKeyLabels(1, 4);
        }
    }

    private static void updateModeSelect() throws Exception {
        if (wasJustPressed(65536)) {
            returnFromStack();
        }
        if (wasJustPressed(1028)) {
            bestTime3--;
            if (bestTime3 < 0) {
                bestTime3 = 1;
            }
        }
        if (wasJustPressed(2304)) {
            bestTime3++;
            // Two entries, wrapping between 0 and 1.
            if (bestTime3 >= 2) {
                bestTime3 = 0;
            }
        }
        if (wasJustPressed(49184)) {
            switch (bestTime3) {
                case 0:
                    fromTitle = true;
                    // bestTime3 is shared by several selection screens, so it is cleared before
                    // leaving this one.
                    bestTime3 = 0;
                    switchScreen(26);
                    return;
                case 1:
                    fromTitle = false;
                    bestTime3 = 0;
                    inputBusy = true;
                    // With a saved game, play continues directly instead of opening page 120.
                    if (resources.savedGame) {
                        continueGame();
                        return;
                    }
                    setPageType(120);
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
            if (bestTime3 == i1) {
                cursorSprite.setFrame(0);
                // These two rows sit 30 lower than the level list, at 96 and 121.
                cursorSprite.drawAt(graphics, 6, 104, 66 + i1 * 25 + 30, 0);
            }
            drawMenuText(fontImage, 0, label, 104, 66 + i1 * 25 + 30, 3);
            drawSoftKeyLabels(1, 4);
        }
    }

    private static void openExternal() {
        clearInput();
        releaseGameSprites();
        animating = false;
        setKeyState(1);
        // glyphs[10] is passed to Device.open after input is cleared and the game sprites are
        // released.
        String text = new String(glyphs[10]);
        Device.open(text, 0);
        screenId = 13;
    }

    private static void updateLoading() throws Exception {
        // Large images from the previous screen are dropped and collected before loading starts,
        // to free heap.
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (altFont != null) {
            altFont = null;
            System.gc();
        }
        // Step 6 ends loading and -1 stops it. runLoadingStep returns the next step, and it still
        // runs once more after step 6.
        if (loadStep == 6) {
            bitCount = 0;
            switchScreen(35);
            fadeTimer = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = runLoadingStep(loadStep);
    }

    private static void updateIntro() throws Exception {
        if (loadStep == 6) {
            dragStart = 6;
            animPhase = 6;
            startSongList();
            fadeTimer = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = runIntroStep(loadStep);
    }

    private static void updateTitleLoad() throws Exception {
        if (backgroundLayer != null) {
            backgroundLayer = null;
            System.gc();
        }
        if (altFont != null) {
            altFont = null;
            System.gc();
        }
        if (loadStep == 6) {
            switchScreen(15);
            // The game starts straight away when the selected option's third value is 25 and both
            // effectsOn and firstRun are set.
            if (activeKeys[3 * (cursorIndex + 1) + 2] == 25 && effectsOn && firstRun) {
                prepareGame(true, false);
                enterState(5);
            }
            fadeTimer = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = runTitleStep(loadStep);
    }

    private static void releaseAllSprites() {
        backdropSprite = null;
        cellSprites = null;
        okButton = null;
        backButton = null;
        playButton = null;
        downAnim = null;
        cardSprite = null;
        cardFrame = null;
        buttonUp = null;
        buttonDown = null;
        exitMenu = null;
        crawler = null;
        difficultyMenu = null;
        checkSprite = null;
        barAnim = null;
        candidateSprites = null;
        iconSprite = null;
        barImage = null;
        cellButton = null;
        helpMenu = null;
        clearButton2 = null;
        beacon = null;
        decoy = null;
        digitSprite = null;
        frameSprites = null;
        backgroundSprite = null;
        floater = null;
        bossAnim = null;
        colorMenu = null;
        knobBaseAnim = null;
        helpAnim = null;
        backgroundSprites = null;
        arrowSprite = null;
        hopper = null;
        knobAnim = null;
        cursorPanel = null;
        boardSprite = null;
        bossAttackA = null;
        bossAttackB = null;
        bossAttackC = null;
        bossAttackD = null;
        capsule = null;
        fillSprite = null;
        cursorFrameSprite = null;
        audioPlayer = null;
        animations = null;
        // Background images are released here too. Collection runs after every reference has been
        // cleared.
        releaseBackground();
        System.gc();
    }

    private static void releaseBackground() {
        backgroundImage = null;
        cursorPointer = null;
        backgroundImageSprite = null;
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
        if (screenState != 0 && !isPhaseOne()) {
            return false;
        }
        return true;
    }

    private static void loadBackgroundSheet() throws Exception {
        loadResource("/7");
        backgroundSprite = new Sprite();
        // With no stored choice, standard non-campaign play uses page 2 and everything else uses
        // page 0. A stored choice is capped at 3.
        if (sheetIndexes[2] == -1) {
            if (isStandardMode() && !isCampaign) {
                pageIndexA = 2;
                backgroundSprite.load(readBytes(pageIndexA), 0);
            } else {
                pageIndexA = 0;
                backgroundSprite.load(readBytes(pageIndexA), 0);
            }
        } else {
            if (sheetIndexes[2] > 3) {
                sheetIndexes[2] = 3;
            }
            pageIndexA = 0 + sheetIndexes[2];
            // The bytes must be read before the stream is closed. The frame is built after
            // closing, and freeData runs last so it only drops the loaded raw data.
            backgroundSprite.load(readBytes(pageIndexA), 0);
        }
        closeStream();
        backgroundSprite.initFrame(0, 0, -1, -1);
        backgroundSprite.freeData();
    }

    private static void loadFrameSheet() throws Exception {
        loadResource("/8");
        frameSprites = new Sprite();
        // With no stored choice, standard non-campaign play uses scheme 1 and everything else uses
        // scheme 0. A stored choice is capped at 1.
        if (sheetIndexes[1] == -1) {
            if (isStandardMode() && !isCampaign) {
                colorScheme = 1;
                frameSprites.load(readBytes(colorScheme), 0);
            } else {
                colorScheme = 0;
                frameSprites.load(readBytes(colorScheme), 0);
            }
        } else {
            if (sheetIndexes[1] > 0) {
                sheetIndexes[1] = 1;
            }
            colorScheme = 0 + sheetIndexes[1];
            frameSprites.load(readBytes(colorScheme), 0);
        }
        closeStream();
        frameSprites.initFrame(0, 0, -1, -1);
        frameSprites.freeData();
    }

    /**
     * Releases only the background and extra sprites. The rest stay loaded.
     */
    private static void releaseGameSprites() {
        releaseBackground();
        releaseExtras();
        System.gc();
    }

    private static void loadCellSheet() throws Exception {
        cellSprites = new Sprite();
        loadResource("/3");
        // Slot 0 is used as an offset with no clamp or -1 check, so it must hold a valid page
        // index.
        cellSprites.load(readBytes(0 + sheetIndexes[0]), 0);
        closeStream();
        for (int i1 = 0; i1 < cellSprites.frameCount; i1++) {
            cellSprites.initFrame(i1, 0, -1, -1);
        }
        cellSprites.freeData();
    }
}
