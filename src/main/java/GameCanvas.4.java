import com.nokia.mid.ui.DirectGraphics;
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
    static boolean dirty;
    static Display display;
    static MIDlet midlet;
    static int counter;
    static int frameCounter;

    /**
     * Each entry is a group of three values; drawHud divides the array length by 3 to count
     * groups, so lengths must stay multiples of three. This array holds 12 values, which is 4
     * groups.
     */
    static final int[] introTokens = {
            -1,  7,  -1,  5, 2,  -1, 12,  2,  -1, 16,  2,  -1
    };

    /**
     * Nine values, so 3 groups. setSceneState uses this table in mode 21 when screenState is 5, or
     * when isEightSelected() is false.
     */
    static final int[] keyMapB = {
            -1,  7,  -1,  12, 2,  -1, 16,  2,  -1
    };

    /**
     * Fifteen values, so 5 groups. setSceneState uses this table in mode 5 when isEightSelected()
     * is false.
     */
    static final int[] helpTokens = {
            -1,  7,  -1,  8,  2,  -1,  4,  2,  -1, 17,  2,  -1,  11,  2,  -1
    };

    public static final int[] choiceOrder = {2, 4, 0};
    /**
     * This works out to canvasWidth + 1. For a width of 208, gridSize is 209 and panelHeight is
     * 248.
     */
    static final int gridSize = (Sprite.canvasWidth - 1) * 1 + 2;
    static final int cellSpacing = 1 * Sprite.canvasWidth;
    static final int panelHeight = cellSpacing + 40;
    static final int screenWidth = Sprite.canvasWidth;

    public static final int[][] animFrames;

    static final int[] cursorSteps;

    public static final int[][] itemTable;
    static boolean suspended;
    private static int pendingAction;
    static int phase;
    static Random random;
    private static short[] shortBuffer;
    static int tickCount;
    static final int[] boardSizes;
    public static AppConfig resources;

    private static boolean loaded;
    public static final int levelCount;

    static String infoText;
    static int elapsedTicks;
    static int[] bestTimes;
    public static int menuIndex;
    public static int requestStep;
    public static int requestResult;
    public static int textCursor;
    static int blinkCounter;
    static boolean fromTitle;
    static int bonus;
    static boolean hasSaveData;
    static Sprite player;
    static Animation bossAnimation;
    static long elapsedMs;
    static boolean hintPending;
    static Sprite backgroundLayer;
    static Sprite backSprites;
    static Sprite badgeSprite;
    static Sprite cardSprites;
    static Sprite cursorSprite;
    static Sprite pointerSprite;
    static Sprite dotLayer;
    static Sprite arrowLayer;
    static Sprite enemySprite;
    static Sprite boardSprite;
    static Animation hudPanel;
    static Animation badgeAnim1;
    static Animation badgeAnim0;
    static Animation badgeAnim2;
    static Animation badgeAnim3;
    static Animation badgeAnim4;
    static Animation boardAnim0;
    static Animation boardAnim1;
    static int titleTimer;
    static int ammo;
    static int comboCount;
    static int actionState;
    static int menuOffset;
    static int currentMode;
    static int animStep;
    static int[] activeKeys;
    static int menuX;
    static int menuY;
    static int menuType;
    static Stack history;
    static int[] activeButtons;
    static boolean inputLocked;
    static int[] bitMasks;
    static int countdown;
    static int lastMode;
    static int pendingValue;
    static int pendingCount;
    static Sprite bgSprite;
    static Sprite cursorFrameSprite;
    static Animation overlayAnimation;

    static int elapsedSeconds;
    static int difficulty;
    static int cursorRow;
    static boolean changed;
    static int screenState;
    static boolean hasSavedGame;
    static int blinkTimer;
    static boolean needsMenu;
    static int savedMode;
    static int savedSubMode;
    static int savedMenuX;
    static int savedMenuY;
    static int savedPosX;
    static int savedPosY;
    static int savedItem;
    static int savedValue;
    static int textBank;
    public static Sprite fontLarge;
    public static Sprite altFont;
    public static Sprite fontImage;
    static int loadStep;
    static int fadeTimer;
    static boolean decodeDone;
    static int itemIndex;
    static String currentText;
    static String[] listItems;
    static int cycleSpeed;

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
                    resources.cancel();
                    menuIndex = 0;
                    goBack();
                }
                // menuIndex wraps inside 0..levelCount-1 in both directions.
                if (wasJustPressed(1028)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = levelCount - 1;
                    }
                }
                if (wasJustPressed(2304)) {
                    menuIndex++;
                    if (menuIndex >= levelCount) {
                        menuIndex = 0;
                    }
                }
                // On the first entry, hasSaveData decides between screen 121, which submits
                // bestTimes[bonus], and screen 142.
                if (wasJustPressed(49184)) {
                    switch (menuIndex) {
                        case 0:
                            if (hasSaveData) {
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
                switch (menuIndex) {
                    case 12:
                        setKeyState(127);
                        break;

                    default:
                        break;
                }
                break;

            case 104:
                if (wasJustPressed(16416)) {
                    menuIndex = 0;
                    clearInput();
                    setKeyState(105);
                }
                break;

            case 120:
                switch (requestStep) {
                    case 0:
                        resources.requestAccount(null);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            resources.setMessage("");
                            returnFromStack();
                        }
                        // Polling continues in the same tick even after the cancel branch above.
                        resources.pollAccount();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
                                resources.setMessage("");
                                setKeyState(130);
                                textCursor = 0;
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
                                infoText = resources.message;
                                resources.setMessage("");
                                setKeyState(131);
                                textCursor = 0;
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        if (wasJustPressed(16416)) {
                            goBack();
                            fromTitle = false;
                            break;
                        }
                        if (wasJustPressed(65536)) {
                            returnFromStack();
                        }
                        break;
                }
                break;

            case 121:
                switch (requestStep) {
                    case 0:
                        // bonus indexes bestTimes. The score sent is the stored best for that
                        // slot.
                        resources.submitScore(bestTimes[bonus], bonus);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            resetToMain();
                        }
                        resources.pollSubmit();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
                    if (resources.standalone) {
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
                switch (requestStep) {
                    case 0:
                        resources.requestRegistration();
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            resources.setMessage("");
                            returnFromStack();
                        }
                        resources.pollRegistration();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
                            setActionCode(2);
                        }
                        break;

                    case 2:
                        switch (requestResult) {
                            case 2:
                            case 3:
                            case 25:
                                resources.setMessage("");
                                setKeyState(135);
                                textCursor = 0;
                                break;

                            case 0:
                                setActionCode(3);
                                break;

                            case -2:
                                setKeyState(140);
                                break;

                            case 5:
                                infoText = resources.message;
                                resources.setMessage("");
                                setKeyState(131);
                                textCursor = 0;
                                break;

                            default:
                                setKeyState(141);
                                break;
                        }
                        break;

                    case 3:
                        // This is set on every tick while waiting on step 3, not just once.
                        loaded = true;
                        if (wasJustPressed(16416)) {
                            goBack();
                        }
                        break;
                }
                break;

            case 125:
                switch (requestStep) {
                    case 0:
                        resources.requestRanking(bonus, 10, 0);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            resetToMain();
                        }
                        resources.pollRanking();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
                switch (requestStep) {
                    case 0:
                        resources.requestRank(bonus, 0);
                        setActionCode(1);
                        break;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            resetToMain();
                        }
                        resources.pollRank();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
                switch (requestStep) {
                    case 0:
                        resources.requestNews(15, "");
                        setActionCode(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            setKeyState(103);
                        }
                        resources.pollNews();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
                switch (requestStep) {
                    case 0:
                        resources.requestEntry(resources.getEntry(0));
                        setActionCode(1);
                        return;

                    case 1:
                        if (wasJustPressed(65536)) {
                            resources.cancel();
                            setKeyState(103);
                        }
                        resources.pollEntry();
                        requestResult = resources.getResult();
                        if (requestResult != -1) {
                            resources.finishRequest();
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
        if (bestTimes[bonus] == 0) {
            hasSaveData = false;
            return;
        } else {
            hasSaveData = true;
            return;
        }
    }

    /**
     * The return target depends on fromTitle: 103 via resetToMain, otherwise screen 26. Input is
     * cleared after either one.
     */
    private static void goBack() {
        if (fromTitle) {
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
        player = new Sprite();
        player.load(readBytes(0), 0);
        player.setBounds(0, 0, -1, -1);
        player.build();
        backgroundLayer = new Sprite();
        backgroundLayer.load(readBytes(10), 0);
        backgroundLayer.setBounds(0, 0, -1, -1);
        backgroundLayer.build();
        bossAnimation = new Animation(player);
        bossAnimation.setAnimation(0, false);
        closeStream();
        elapsedMs = 0L;
        setDrawColor(0);
    }

    /**
     * Only the boss animation and its sprite are dropped. backgroundLayer is kept for the title
     * screen.
     */
    private static void releaseTitleLayers() {
        bossAnimation = null;
        player = null;
    }

    /**
     * cycleSpeed is used here as the intro phase: 0 loads, 1 waits, 2 releases and moves on.
     * counter is added each tick, and the phase ends once the sum passes 3500.
     */
    private static void runIntro() throws Exception {
        if (cycleSpeed == 0) {
            loadTitleLayers();
            cycleSpeed = 1;
        } else if (cycleSpeed == 1) {
            elapsedMs += counter;
            if (elapsedMs > 3500L) {
                cycleSpeed = 2;
            }
        } else if (cycleSpeed == 2) {
            // The title layers are released before the string resources load, so both are not held
            // at once.
            releaseTitleLayers();
            currentText = "/18";
            loadResources();
            loadStrings(currentText, 0);
            switchScreen(12);
        }
    }

    private static void drawTitleImage() throws Exception {
        setDrawColor(0xffffff);
        // The screen is 208x208, and 104,104 is its centre.
        fillRectangle(0, 0, 208, 208);
        bossAnimation.paint(104, 104, 0, true);
    }

    private static void startSongList() throws Exception {
        loadResources();
        currentText = "/18";
        itemIndex = 0;
        // listItems must hold at least one entry. This overwrites the "/18" set two lines above.
        currentText = listItems[itemIndex];
        loadStrings(currentText, 0);
        switchScreen(2);
    }

    private static void handleListInput() throws Exception {
        // Either confirm mask opens the selected entry on screen 12.
        if (wasJustPressed(32768) || wasJustPressed(16416)) {
            currentText = listItems[itemIndex];
            loadStrings(currentText, 0);
            switchScreen(12);
        } else if (wasJustPressed(2304)) {
            // Up and down wrap itemIndex inside listItems. decodeDone asks drawList to repaint on
            // the next frame.
            clearInput();
            itemIndex++;
            if (itemIndex >= listItems.length) {
                itemIndex = 0;
            }
            currentText = listItems[itemIndex];
            loadStrings(currentText, 0);
            decodeDone = true;
        } else if (wasJustPressed(1028)) {
            clearInput();
            itemIndex--;
            if (itemIndex < 0) {
                itemIndex = listItems.length - 1;
            }
            currentText = listItems[itemIndex];
            loadStrings(currentText, 0);
            decodeDone = true;
        }
    }

    /**
     * Repaints only when decodeDone or dirty is set, and clears decodeDone afterwards. Rows are 20
     * pixels apart from y=69, so index 2 is at y=109.
     */
    private static void drawList() throws Exception {
        if (decodeDone || dirty) {
            if (dirty) {
                currentText = listItems[itemIndex];
                loadStrings(currentText, 0);
            }
            setDrawColor(0);
            fillRectangle(0, 0, 208, 208);
            setDrawColor(0xff0000);
            drawSoftKeyLabels(1, -1);
            for (int index = 0; index < listItems.length; index++) {
                if (index == itemIndex) {
                    drawListCursor(69 + index * 20);
                }
                currentText = listItems[index];
                loadStrings(currentText, 0);
            }
            decodeDone = false;
        }
    }

    private static void drawListCursor(int rowY) {
        setDrawColor(0xff0000);
        // The bar starts 3 pixels above rowY and is 11 high. For rowY 109 it covers y=106..116.
        fillRectangle(0, rowY - 3, 208, 11);
    }

    private static void startGameplay() throws Exception {
        AudioPlayer.play(24);
    }

    /**
     * loadStep advances one stage per call. Stage 6 returns 6, so this branch repeats on every
     * later tick. The first pass shows screen 10 and sets hintPending, and later passes call
     * changeScene(6, 0, 0). A loadStep of -1 stops the loader.
     */
    private static void runLoader() throws Exception {
        if (loadStep == 6) {
            if (!hintPending) {
                switchScreen(10);
                hintPending = true;
            } else {
                changeScene(6, 0, 0);
            }
            playTrack(0, 1);
            fadeTimer = 100;
        } else if (loadStep == -1) {
            return;
        }
        loadStep = loadStage(loadStep);
    }

    /**
     * Stages 3 and 4 have no case, so they only increment. fadeTimer rises through 25, 75 and 100
     * as the stages complete.
     */
    private static int loadStage(int stage) throws Exception {
        switch (stage) {
            case 0:
                stopSound();
                releaseSprites();
                break;

            case 1:
                loadStrings(currentText, 1);
                loadStrings(currentText, 2);
                fadeTimer = 25;
                break;

            case 2:
                badgeSprite = new Sprite();
                cardSprites = new Sprite();
                backSprites = new Sprite();
                cursorSprite = new Sprite();
                pointerSprite = new Sprite();
                dotLayer = new Sprite();
                arrowLayer = new Sprite();
                enemySprite = new Sprite();
                bgSprite = new Sprite();
                boardSprite = new Sprite();
                // The nine sprites read consecutive entries 1..9 of "/5" while one stream is open.
                // bgSprite reads entry 2 of "/15".
                loadResource("/5");
                badgeSprite.load(readBytes(1), 0);
                cardSprites.load(readBytes(2), 0);
                backSprites.load(readBytes(3), 0);
                cursorSprite.load(readBytes(4), 0);
                pointerSprite.load(readBytes(5), 0);
                dotLayer.load(readBytes(6), 0);
                arrowLayer.load(readBytes(7), 0);
                enemySprite.load(readBytes(8), 0);
                boardSprite.load(readBytes(9), 0);
                closeStream();
                loadResource("/15");
                bgSprite.load(readBytes(2), 0);
                closeStream();
                badgeSprite.setBounds(0, 0, -1, -1);
                badgeSprite.build();
                cardSprites.setBounds(0, 0, -1, -1);
                cardSprites.build();
                boardSprite.setBounds(0, 0, -1, -1);
                boardSprite.build();
                // The badge and board animations are created after build() on their sprites.
                badgeAnim4 = new Animation(badgeSprite);
                badgeAnim4.setAnimation(4, true);
                badgeAnim1 = new Animation(badgeSprite);
                badgeAnim1.setAnimation(1, true);
                badgeAnim0 = new Animation(badgeSprite);
                badgeAnim0.setAnimation(0, true);
                badgeAnim2 = new Animation(badgeSprite);
                badgeAnim2.setAnimation(2, true);
                badgeAnim3 = new Animation(badgeSprite);
                badgeAnim3.setAnimation(3, true);
                boardAnim0 = new Animation(boardSprite);
                boardAnim1 = new Animation(boardSprite);
                boardAnim0.setAnimation(0, true);
                boardAnim1.setAnimation(1, true);
                cursorSprite.setBounds(0, 0, -1, -1);
                new Animation(cursorSprite);
                pointerSprite.setBounds(0, 0, -1, -1);
                pointerSprite.build();
                dotLayer.setBounds(0, 0, -1, -1);
                dotLayer.build();
                hudPanel = new Animation(dotLayer);
                fadeTimer = 75;
                break;

            case 5:
                startGameplay();
                fadeTimer = 100;
                break;

            case 6:
                fadeTimer = 100;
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
        if (titleTimer < 0) {
            titleTimer = 0;
        }
        titleTimer++;
        if (wasJustPressed(16416)) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawTitleScreen() throws Exception {
        backgroundLayer.draw(graphics, 0, 104, 104, 0);
        // blinking prompt
        if (titleTimer % 14 > 5) {
            // titleTimer % 14 > 5 holds for 8 of every 14 ticks, from remainder 6 through 13.
            drawMenuText(fontLarge, 1, getString(1, 59), 104, 181, 3);
        }
    }

    /**
     * activeButtons has 15 slots, and -1 marks a free one. All slots are cleared before the
     * defaults are added.
     */
    private static void initButtons() {
        for (int index = 0; index < 15; index++) {
            activeButtons[index] = -1;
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
            if (activeButtons[slot] == -1) {
                activeButtons[slot] = button;
                return;
            }
        }
    }

    /**
     * Every slot holding the button is cleared, not just the first.
     */
    private static void removeButton(int button) {
        for (int slot = 0; slot < 15; slot++) {
            if (activeButtons[slot] != button) {
                continue;
            }
            activeButtons[slot] = -1;
        }
    }

    private static boolean hasButton(int button) {
        for (int slot = 0; slot < 15; slot++) {
            if (button == activeButtons[slot]) {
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
            countdown = 0;
            changed = false;
            fromTitle = false;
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
            history = null;
            history = new Stack();
        }
        changeSceneWithTransition(scene, mode, value, 89, 193);
        // Scene sprites are dropped after the switch for scene 6 in mode 0. Mode 15 drops them
        // before the switch instead and also clears the game state.
        if (scene == 6 && mode == 0) {
            releaseSceneSprites();
            cursorFrameSprite = null;
            overlayAnimation = null;
        }
        needsMenu = true;
    }

    private static void changeSceneWithTransition(int scene, int mode,
                                                  int value, int posX, int posY) {
        if (scene == 6 && mode == 15) {
            releaseSceneSprites();
            cursorFrameSprite = null;
            overlayAnimation = null;
            clearGameState();
        }
        // remember the requested scene and show screen 27 in between
        if (screenId == 6 && mode != 16 && mode != 22 && currentMode != 16
                && currentMode != 22) {
            savedMode = currentMode;
            savedSubMode = mode;
            savedMenuX = menuX;
            savedMenuY = menuY;
            savedPosX = posX;
            savedPosY = posY;
            savedItem = comboCount;
            savedValue = value;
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
        history.push(new Integer(comboCount));
        return page;
    }

    private static int popPage() {
        if (history.empty()) {
            return 0;
        } else {
            return ((Integer) history.pop()).intValue();
        }
    }

    /**
     * activeKeys is chosen by mode, then overridden. For mode 21 the isEightSelected check comes
     * last and wins over the screenState choice. Mode 22 keeps the previous keys.
     */
    private static void setSceneState(int mode, int value, int posX, int posY) {
        currentMode = mode;
        if (currentMode != 22) {
            activeKeys = levelScripts[mode];
        }
        if (currentMode == 5 && !isEightSelected()) {
            activeKeys = helpTokens;
        }
        if (currentMode == 21 && (screenState == 4 || screenState == 5
                || screenState == 6 || screenState == 3)) {
            if (screenState == 5) {
                activeKeys = keyMapB;
            } else {
                activeKeys = introTokens;
            }
        }
        if (currentMode == 21 && !isEightSelected()) {
            activeKeys = keyMapB;
        }
        // Settings mode 2 selects text bank 16, mode 1 bank 17, and any other bank 15.
        if (Settings.getMode() == 2) {
            textBank = 16;
        } else if (Settings.getMode() == 1) {
            textBank = 17;
        } else {
            textBank = 15;
        }
        // In mode 0 with no saved game, a value of 0 becomes 1.
        comboCount = currentMode == 0 && !hasSavedGame && value == 0 ? value + 1
                : value;
        animStep = 0;
        menuX = posX;
        menuY = posY;
    }

    // steps through the key sequence in bitMasks; a full match toggles the cheat flag
    private static void advanceScript() {
        // The toggle fires on the tick after the last key of the sequence matches. A wrong key
        // does not reset progress; only changeScene with mode 0 sets countdown back to 0.
        if (countdown >= bitMasks.length) {
            inputLocked = !inputLocked;
            countdown = 0;
            return;
        }
        if (wasJustPressed(bitMasks[countdown])) {
            countdown++;
        }
    }

    private static void updateScene() throws Exception {
        switch (currentMode) {
            // There is no break here, so in mode 0 handleKeyPress also runs in the same tick.
            case 0:
                advanceScript();

            case 20:
                handleKeyPress();
                break;

            case 2:
            case 7:
                handleGameInput();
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
        switch (currentMode) {
            // Board input is ignored in mode 5 until the HUD panel animation has finished.
            case 5:
                if (!hudPanel.finished) {
                    break;
                }
                handleBoardInput();
                break;

            case 21:
                handleBoardInput();
                break;

            case 6:
                handleKeyPress();
                break;
        }
    }

    private static void drawScene() throws Exception {
        int zero = 0;
        int modeChanged;
        if (lastMode != currentMode) {
            lastMode = currentMode;
            modeChanged = 1;
        } else {
            modeChanged = 0;
        }
        // The background is reloaded from "/5" if it was released, so every mode can draw it.
        if (backgroundLayer == null) {
            loadResource("/5");
            backgroundLayer = new Sprite();
            backgroundLayer.load(readBytes(10), 0);
            backgroundLayer.setBounds(0, 0, -1, -1);
            backgroundLayer.build();
            closeStream();
        }
        if (backgroundLayer != null) {
            // In mode 16 the background is drawn only on the first frame after the mode changes.
            if (currentMode != 16 || modeChanged != 0) {
                backgroundLayer.draw(graphics, 0, 104, 104, 0);
            }
        }
        if (altFont == null) {
            loadFonts();
        }
        switch (currentMode) {
            case 0:
                cardSprites.draw(graphics, 1, 104, 104, 0);
                break;

            case 16:
                badgeSprite.draw(graphics, 18, 104, 104, 0);
                cursorSprite.draw(graphics, 10, 104, 104, 0);
                badgeAnim0.paint(104, 152, 0, true);
                badgeAnim1.paint(104, 66, 0, true);
                drawMenuText(fontImage, 0, getString(1, 106), 24, 39, 20);
                drawMenuText(fontImage, 0, new StringBuffer().append(progressPercent()).append("%").toString(), 184, 39, 24);
                break;

            case 22:
                badgeSprite.draw(graphics, 18, 104, 104, 0);
                drawMenuText(fontLarge, 0, getString(1, 138), 104, 18, 17);
                badgeSprite.draw(graphics, 41, 104, 104, 0);
                enemySprite.draw(graphics, 0, 104, 104, 0);
                drawMenuText(fontImage, 0, getString(1, 136), 10, 44, 20);
                drawMenuText(fontImage, 0, getString(1, 137), 158, 135, 24);
                drawMenuText(fontImage, 0, getString(1, 133), 81, 147, 20);
                drawMenuText(fontImage, 0, getString(1, 134), 81, 158, 20);
                drawMenuText(fontImage, 0, getString(1, 135), 81, 169, 20);
                drawOptions();
                drawSoftKeyLabels(-1, 2);
                break;

            default:
                cardSprites.draw(graphics, 0, 104, 104, 0);
                break;
        }
        if (currentMode != 22) {
            drawMenuPage(menuX, menuY, 1);
        }
        if (inputLocked) {
            setDrawColor(0xff0000);
            fillRectangle(0, 0, 60, 30);
            drawMenuText(fontLarge, 0, "CHEAT", 3, 3, 20);
        }
    }

    /**
     * labelWidth is fontLarge.getWidth(0) plus 8. The key row is centred by its gaps: with 4
     * groups there are 3 gaps, so a width of 20 gives (208-60)/2+13 = 87.
     */
    private static void drawHud() throws Exception {
        int labelWidth = fontLarge.getWidth(0) + 8;
        if (needsMenu) {
            if (menuType != 23) {
                refreshMenu(false);
            } else if (screenState == 7) {
                paintFrame();
            }
        }
        hudPanel.paint(104, 104, 0, true);
        // The key row appears only once the panel animation has finished.
        if (hudPanel.finished) {
            drawMenuPage(
                    (208 - labelWidth * (activeKeys.length / 3 - 1)) / 2 + 13,
                    208, 2);
        }
    }
}
