import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static boolean paused;
    static int screenId;
    private static boolean initialized;
    static int frameCounter;
    /**
     * This equals Sprite.baseSize + 1. For example, a baseSize of 10 gives 11.
     */
    static final int gridSize = (Sprite.baseSize - 1) * 1 + 2;

    /**
     * The cast on null only names the class for a static field, so nothing is dereferenced and no
     * NullPointerException occurs; this works only while baseHeight stays static.
     */
    static final int panelHeight = ((GameCanvas) null).baseHeight + 40;
    public static final int[][] animFrames;
    static final int[] levelTable;

    static int level;

    static boolean paused3;
    static int cursorRow3;
    private static int pendingAction;
    static int counter2;
    static int phase;
    static Random random;
    private static InputStream resourceStream;
    private static int cursorX2;
    static final int[] xOffsets;
    static final int[] yOffsets;
    private static boolean loaded;
    public static final int[] colWidths;
    static int elapsedTicks;
    static Sprite backgroundLayer;
    static Sprite badgeSprite;
    static Sprite cursorSprite;
    static int comboCount;
    static int actionState;
    static int cursorD;
    static int currentMode;
    static int animStep;
    static boolean confirmReset;
    static final int[][] bonusTable;
    static int[] cellCursor;
    static boolean boosted;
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
    static Animation resumeButton;
    static Animation cellButton;
    static Animation tickerButton;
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
    static int phaseStep;

    static Sprite backgroundImageSprite;
    static Animation cursorPointer;

    static Sprite backgroundImage;
    static Sprite bgSprite;
    static Animation checkpointAnim;
    static Sprite doorA;
    static Sprite cursorFrameSprite;
    static Animation audioPlayer;
    static int pageIndex;
    static int[] messageParams;
    static boolean hasText;
    static int elapsedSeconds;
    static int textLength;

    static String levelName;
    static int mistakeCount;

    static int bestScore;
    static String playerName;
    static int activePanel;
    static int difficulty2;
    static int cursorRow;
    static int animSpeed;
    static int animDelay;
    static int[] menuValues;
    static int dragStart;
    static int animPhase;
    static int animStep3;
    static int cursorCol;
    static int buttonState;
    static int burstCount;
    static int burstDelay;
    static int buttonReleased;
    static int bannerTimer2;
    static int optionIndex;
    static boolean firedFlag;
    public static Board board;
    static boolean isCampaign;
    static int screenState;
    static int actionCode;
    public static int bankIndex;
    static String message;
    static int animTimer;
    static int chosenIndex;
    static int bonusTimer;

    static int bytesWritten;
    static int colIndex;
    static int boardOriginX;
    static int pauseFrames;
    static int flipTicks;
    static int clearCount;
    static int bonusTicks;
    static int bestScore2;
    static int checksum;
    static int attempts;
    static int hintCount;
    static int lastMove;
    static int dropTicks;
    static int frameIndex;
    static int effectType;
    static int countA;
    static int countB;
    static int bonusCount;
    static int blinkTimer;
    static boolean needsMenu;
    static int bonusFrame;
    static int bTimer;
    static boolean bossDefeated;
    static int bannerY;

    public static Sprite fontLarge;
    public static Sprite fontImage;
    static int fadeTimer;
    static int bitBuffer;

    // Performs one loading step per call and returns the step to run next.
    private static int runLoadingStep(int step) throws Exception {
        // Dropping the lock sprite and its animation before System.gc() lets that memory be
        // reclaimed before the next resource is read. This runs on every call, not just the first.
        if (cursorFrameSprite != null) {
            cursorFrameSprite = null;
            audioPlayer = null;
        }
        System.gc();
        switch (step) {
            case 0:
                saveProgress();
                releaseAllSprites();
                // bonusFrame = -1 marks that no name entry is pending. handleSoundMenu checks this
                // value before starting one.
                phaseStep = 0;
                bonusFrame = -1;
                break;
            case 1:
                // fadeTimer rises at each step (15, 35, 40, 50, 75, 100) and holds at 100 for the
                // last two steps.
                fadeTimer = 15;
                phaseStep = 0;
                break;
            case 2:
                // Step 2 spans two calls. The first call reads the cell sprites and leaves
                // phaseStep at 1, so the step number is returned unchanged. The second call builds
                // the palettes and resets phaseStep to 0, which lets the step advance.
                phaseStep++;
                if (phaseStep == 1) {
                    cellSprites = new Sprite();
                    loadResource("/3");
                    final byte[] data = readBytes(0 + menuValues[0]);
                    cellSprites.load(data, 0);
                    closeStream();
                    fadeTimer = 35;
                } else if (phaseStep >= 2) {
                    for (int i = 0; i < cellSprites.paletteCount; ++i) {
                        cellSprites.buildPalette(i, 0, -1, -1);
                    }
                    cellSprites.finishLoading();
                    phaseStep = 0;
                    fadeTimer = 40;
                }
                break;
            case 3:
                cardSprite = new Sprite();
                cardFrame = new Sprite();
                buttonUp = new Sprite();
                buttonDown = new Sprite();
                backgroundSprites = new Sprite[2];
                animations = new Animation[2];
                loadResource("/6");
                // The loop runs once, for activePanel only. The other slot of the two-element
                // arrays stays null, unlike the title sequence, which fills both.
                for (int j = activePanel; j <= activePanel; ++j) {
                    if (j == activePanel) {
                        backgroundSprites[j] = new Sprite();
                        backgroundSprites[j].load(readBytes(0 + j), 0);
                        backgroundSprites[j].buildPalette(0, 0, -1, -1);
                        backgroundSprites[j].finishLoading();
                        animations[j] = new Animation(backgroundSprites[j]);
                    }
                }
                // The card and button data are read only while "/6" is still open. The animations
                // wrapping them are created after the stream closes, under the same condition.
                if (screenState != 0 && !isPhaseOne()) {
                    cardSprite.load(readBytes(2), 0);
                    cardFrame.load(readBytes(3), 0);
                    buttonUp.load(readBytes(4), 0);
                    buttonDown.load(readBytes(5), 0);
                }
                closeStream();
                if (screenState != 0 && !isPhaseOne()) {

                    okButton = new Animation(cardSprite);
                    backButton = new Animation(cardFrame);
                    playButton = new Animation(buttonUp);
                    downAnim = new Animation(buttonDown);
                }
                fadeTimer = 50;
                phaseStep = 0;
                break;
            case 4:
                backgroundSprite = new Sprite();
                frameSprites = new Sprite();
                digitSprite = new Sprite();
                decoy = new Sprite();
                beacon = new Sprite();
                iconSprite = new Sprite();
                barImage = new Sprite();
                candidateSprites = new Sprite();
                checkSprite = new Sprite();

                // arrowSprite, capsule and fillSprite exist only under this condition. The load at
                // the second check and the palette build at the third use the same test, and all
                // three must stay identical or those calls hit null.
                if (screenState == 4 || isPhaseTwo()) {
                    arrowSprite = new Sprite();
                    capsule = new Sprite();
                    fillSprite = new Sprite();
                }

                crawler = new Sprite();
                hopper = new Sprite();
                floater = new Sprite();
                loadResource("/7");
                if (isCampaign) {
                    // Difficulty is clamped to 3. For example, difficulty2 = 5 reads entry 3, so
                    // only entries 0 to 3 of "/7" are used.
                    backgroundSprite.load(readBytes(0 + ((difficulty2 >= 4 ? 3 : difficulty2))), 0);
                } else if (menuValues[2] == -1) {
                    if (isMenuLocked()) {
                        backgroundSprite.load(readBytes(2), 0);
                    } else {
                        backgroundSprite.load(readBytes(0), 0);
                    }
                } else {
                    backgroundSprite.load(readBytes(0 + menuValues[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (menuValues[1] == -1) {
                    if (isMenuLocked() && !isCampaign) {
                        colorScheme = 1;
                        frameSprites.load(readBytes(colorScheme), 0);
                    } else {
                        colorScheme = 0;
                        frameSprites.load(readBytes(colorScheme), 0);
                    }
                } else {
                    // Any positive choice is written back as 1. colorScheme therefore ends as 0 or
                    // 1 whether the choice was -1, 0 or larger.
                    if (menuValues[1] > 0) {
                        menuValues[1] = 1;
                    }
                    colorScheme = 0 + menuValues[1];
                    frameSprites.load(readBytes(colorScheme), 0);
                }
                closeStream();
                loadResource("/9");
                digitSprite.load(readBytes(0), 0);
                decoy.load(readBytes(1), 0);
                beacon.load(readBytes(2), 0);
                iconSprite.load(readBytes(3), 0);
                barImage.load(readBytes(4), 0);
                candidateSprites.load(readBytes(5), 0);
                checkSprite.load(readBytes(6), 0);
                if (screenState == 4 || isPhaseTwo()) {
                    arrowSprite.load(readBytes(7), 0);
                    capsule.load(readBytes(8), 0);
                    // The index is 8 plus difficulty2 + 1, capped at 4. For example, difficulty2 =
                    // 0 reads entry 9, and difficulty2 of 3 or more reads entry 12, so entries 9
                    // to 12 are the only ones used here.
                    fillSprite.load(readBytes(8 + ((difficulty2 + 1 > 4) ? 4 : (difficulty2 + 1))), 0);
                }
                crawler.load(readBytes(13), 0);




                floater.load(readBytes(14), 0);
                hopper.load(readBytes(15), 0);
                closeStream();

                // Palettes are built only after "/9" is closed. Every readBytes call for this step
                // must come before that closeStream.
                backgroundSprite.buildPalette(0, 0, -1, -1);
                backgroundSprite.finishLoading();
                frameSprites.buildPalette(0, 0, -1, -1);
                frameSprites.finishLoading();
                digitSprite.buildPalette(0, 0, -1, -1);
                digitSprite.finishLoading();
                decoy.buildPalette(0, 0, -1, -1);
                decoy.finishLoading();
                beacon.buildPalette(0, 0, -1, -1);
                beacon.finishLoading();

                resumeButton = new Animation(digitSprite);
                cellButton = new Animation(decoy);

                clearButton2 = new Animation(beacon);
                clearButton2.setAnimation(0, true);


                iconSprite.buildPalette(0, 0, -1, -1);
                iconSprite.finishLoading();
                candidateSprites.buildPalette(0, 0, -1, -1);
                candidateSprites.finishLoading();
                tickerButton = new Animation(candidateSprites);
                checkSprite.buildPalette(0, 0, -1, -1);
                checkSprite.finishLoading();
                difficultyMenu = new Animation(checkSprite);

                if (screenState == 4 || isPhaseTwo()) {
                    arrowSprite.buildPalette(0, 0, -1, -1);
                    arrowSprite.finishLoading();
                    knobAnim = new Animation(arrowSprite);
                    colorMenu = new Animation(arrowSprite);

                    knobBaseAnim = new Animation(arrowSprite);
                    helpAnim = new Animation(arrowSprite);
                    colorMenu.flipped = true;
                    knobBaseAnim.flipped = true;
                    helpAnim.flipped = true;

                }

                exitMenu = new Animation(crawler);
                bossAnim = new Animation(floater);


                cursorPanel = new Animation(hopper);


                fadeTimer = 75;
                phaseStep = 0;
                break;
            case 5:
                phaseStep = 0;
                fadeTimer = 100;
                break;
            case 6:
                fadeTimer = 100;
                phaseStep = 0;
                // Step 6 is terminal. It returns 6 on every call from then on, so the caller can
                // poll it repeatedly after loading ends.
                return 6;
        }
        // The step advances only when a case has reset phaseStep to 0. This lets one step be split
        // over several calls without the caller knowing.
        if (phaseStep == 0) {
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
                releaseSprites();
                fadeTimer = 15;
                break;
            case 2:
                cellSprites = new Sprite();
                loadResource("/3");
                final byte[] imageData2 = readBytes(0 + menuValues[0]);
                cellSprites.load(imageData2, 0);
                closeStream();
                for (int k = 0; k < cellSprites.paletteCount; ++k) {
                    cellSprites.buildPalette(k, 0, -1, -1);
                }
                cellSprites.finishLoading();
                fadeTimer = 35;
                break;

            case 3:
                backgroundSprite = new Sprite();
                frameSprites = new Sprite();
                iconSprite = new Sprite();
                loadResource("/7");
                if (isCampaign) {
                    backgroundSprite.load(readBytes(0 + difficulty2), 0);
                } else if (menuValues[2] == -1) {
                    if (isMenuLocked()) {
                        backgroundSprite.load(readBytes(2), 0);
                    } else {
                        backgroundSprite.load(readBytes(0), 0);
                    }
                } else {
                    backgroundSprite.load(readBytes(0 + menuValues[2]), 0);
                }
                closeStream();
                loadResource("/8");
                if (menuValues[1] == -1) {
                    if (isMenuLocked() && !isCampaign) {
                        colorScheme = 1;
                        frameSprites.load(readBytes(colorScheme), 0);
                    } else {
                        colorScheme = 0;
                        frameSprites.load(readBytes(colorScheme), 0);
                    }
                } else {
                    if (menuValues[1] > 0) {
                        menuValues[1] = 1;
                    }
                    colorScheme = 0 + menuValues[1];
                    frameSprites.load(readBytes(colorScheme), 0);
                }
                closeStream();
                loadResource("/9");

                iconSprite.load(readBytes(3), 0);
                closeStream();

                fadeTimer = 50;
                break;
            case 4: {
                backgroundSprite.buildPalette(0, 0, -1, -1);
                backgroundSprite.finishLoading();
                frameSprites.buildPalette(0, 0, -1, -1);
                frameSprites.finishLoading();
                iconSprite.buildPalette(0, 0, -1, -1);
                iconSprite.finishLoading();
                // A fresh board is created and filled from entry 0 of "/10". firedFlag and
                // currentLevel are reset before it is used.
                board = new Board();
                firedFlag = false;

                currentLevel = 0;

                loadResource("/10");
                final byte[] data = readBytes(0);
                board.load(data);
                closeStream();
                fadeTimer = 75;
                break;
            }
            case 5:
                fadeTimer = 100;
                break;
            case 6:
                fadeTimer = 100;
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
        cellSprites = null;
        backgroundSprite = null;
        frameSprites = null;

        iconSprite = null;
    }

    private static int runTitleStep(int step) throws Exception {
        switch (step) {
            case 0:
                saveProgress();
                releaseAllSprites();
                break;
            case 1:
                releaseSprites();
                fadeTimer = 15;
                break;
            case 2:
                loadFooterSprites();
                loadLockSprite();
                fadeTimer = 35;
                break;
            case 3:
                loadResource("/6");
                backgroundSprites = new Sprite[2];
                animations = new Animation[2];
                // The title screen loads both panel backgrounds and their animations, not only the
                // active one.
                for (int l = 0; l < 2; ++l) {
                    backgroundSprites[l] = new Sprite();
                    backgroundSprites[l].load(readBytes(0 + l), 0);
                    backgroundSprites[l].buildPalette(0, 0, -1, -1);
                    backgroundSprites[l].finishLoading();
                    animations[l] = new Animation(backgroundSprites[l]);
                }
                closeStream();
                fadeTimer = 50;
                break;
            case 4:
                fadeTimer = 75;
                break;
            case 5:
                fadeTimer = 100;
                break;
            case 6:
                fadeTimer = 100;
                return 6;
        }
        ++step;
        return step;
    }

    private static void loadFooterSprites() throws Exception {
        loadResource("/15");
        backgroundImageSprite = new Sprite();
        backgroundImageSprite.load(readBytes(0), 0);
        backgroundImageSprite.buildPalette(0, 0, -1, -1);
        backgroundImageSprite.finishLoading();
        cursorPointer = new Animation(backgroundImageSprite);
        backgroundImage = new Sprite();
        backgroundImage.load(readBytes(1), 0);
        backgroundImage.buildPalette(0, 0, -1, -1);
        backgroundImage.finishLoading();
        checkpointAnim = new Animation(bgSprite);
        doorA = new Sprite();
        doorA.load(readBytes(3), 0);
        doorA.buildPalette(0, 0, -1, -1);
        doorA.finishLoading();
        closeStream();
    }

    private static void loadLockSprite() throws Exception {
        loadResource("/16");
        cursorFrameSprite = new Sprite();
        // Difficulty is clamped to 3 here as well. For example, difficulty2 = 4 loads entry 3 of
        // "/16".
        final byte[] data = readBytes(0 + ((difficulty2 >= 4) ? 3 : difficulty2));
        cursorFrameSprite.load(data, 0);
        cursorFrameSprite.buildPalette(0, 0, -1, -1);
        cursorFrameSprite.finishLoading();
        audioPlayer = new Animation(cursorFrameSprite);
        closeStream();
    }

    private static void handleTitleInput2() throws Exception {
        // Both choices start the same transition. Only the value left in AudioPlayer.enabled
        // differs.
        if (wasJustPressed(65536)) {
            beginTransition(5, 0);
            AudioPlayer.enabled = false;
            return;
        }
        if (wasJustPressed(32768)) {
            beginTransition(5, 0);
            AudioPlayer.enabled = true;
            return;
        }
    }

    private static void drawSplashScreen() throws Exception {
        setDrawColor(0);
        fillRectangle(0, 0, 208, 208);
        // 104 is half of the 208 filled above, so the text is centred on that square.
        drawMenuText(fontLarge, 0, getString(0, 8), 104, 104, 3);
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
            pageIndex = ((pageIndex - 1 >= 0) ? (pageIndex - 1) : pageIndex);
            return;
        }
        if (wasJustPressed(8256)) {
            // pageIndex stays within 0 to 9. This matches the ten pages counted in drawPageMenu.
            pageIndex = ((pageIndex + 1 < 10) ? (pageIndex + 1) : pageIndex);
            return;
        }
    }

    private static void drawPageMenu() throws Exception {
        backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        badgeSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(fontLarge, 0, getString(1, 11), 104, 22, 17);
        String text = getString(1, 111 + pageIndex);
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
        final short[] lines = fontImage.wrapText(text, 188);
        fontImage.setPalette(0);
        fontImage.drawWrappedText(graphics, text, lines, 104, 104, 0, -1, 3);
        drawMenuText(fontImage, 0, new StringBuffer().append(pageIndex + 1).append(" / ").append(10).toString(), 104, 187, 33);
        // The back arrow is hidden on the first page and the forward arrow on the last page, index
        // 9.
        if (pageIndex != 0) {
            cursorSprite.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (pageIndex < 9) {
            cursorSprite.drawFrame(graphics, 9, 122, 183, 0);
        }
        drawSoftKeyLabels(-1, 2);
    }

    private static void handlePageInput() throws Exception {
        if (wasJustPressed(65536)) {
            if (currentMode == 0) {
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
            pageIndex = ((pageIndex - 1 >= 0) ? (pageIndex - 1) : pageIndex);
            // Page 4 is skipped in both directions. Moving back from 5 lands on 3, and moving
            // forward from 3 lands on 5, so pages run 0 to 5 without 4.
            if (pageIndex == 4) {
                pageIndex = 3;
            }
            return;
        }
        if (wasJustPressed(8256)) {
            // The upper bound is 6, so pageIndex stops at 5. Pressing again at 5 leaves it
            // unchanged.
            pageIndex = ((pageIndex + 1 < 6) ? (pageIndex + 1) : pageIndex);
            if (pageIndex == 4) {
                pageIndex = 5;
            }
            return;
        }
    }

    private static void drawMenuScreen() throws Exception {
        if (backgroundLayer == null) {
            // Without a background layer, the board or frame is painted only once after needsMenu
            // is set. The flag is then cleared, so later frames draw the menu over what is already
            // there.
            if (needsMenu) {
                if (screenState != 7) {
                    drawBoard();
                    renderBoard(board);
                } else if (screenState == 7) {
                    paintFrame();
                }
                needsMenu = false;
            }
        } else {
            backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
        }
        badgeSprite.drawFrame(graphics, 23, 104, 104, 0);
        drawMenuText(fontLarge, 0, getString(1, 121 + pageIndex), 104, 22, 17);
        drawMenuText(fontImage, 0, getString(1, 127 + pageIndex), 104, 104, 3);
        // The shown number is capped at 5. For example, pageIndex 5 gives 6, which is shown as 5,
        // so a sequence that skips index 4 still counts 1 to 5.
        drawMenuText(fontImage, 0, new StringBuffer().append(pageIndex + 1 > 5 ? 5 : pageIndex + 1).append(" / ").append("5").toString(), 104, 187, 33);
        if (pageIndex != 0) {
            cursorSprite.drawFrame(graphics, 8, 85, 183, 0);
        }
        if (pageIndex < 5) {
            cursorSprite.drawFrame(graphics, 9, 122, 183, 0);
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
        drawMenuText(fontLarge, 0, getString(1, 8), 104, 10, 17);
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
        animations[activePanel].setAnimation(messageParams[5], true);
        hasText = false;
        if (messageParams[3] != -1) {
            hasText = true;
            elapsedSeconds = 0;
            levelName = getString(2, messageParams[3]);
            if (messageParams[0] == 0) {
                String[] args = new String[1];
                args[0] = new StringBuffer().append("").append(formatScore(bonusCount)).toString();
                levelName = formatMessage(levelName, args);
            } else if (messageParams[0] == 15) {
                String[] args = new String[1];
                if (isCampaign) {
                    args[0] = "60";
                } else {
                    args[0] = new StringBuffer().append("").append(bonusTable[2][cellCursor[2]]).toString();
                }
                levelName = formatMessage(levelName, args);
            } else if (messageParams[0] == 16) {
                if (countA != 0) {
                    String[] args = new String[1];
                    args[0] = new StringBuffer().append("").append(countA).toString();
                    levelName = formatMessage(levelName, args);
                    saveProgress();
                    if (isCampaign) {
                        // The threshold index is 4 * difficulty2 + 2 * cursorRow + 1. For example,
                        // difficulty2 = 1 and cursorRow = 1 read entry 7, so only odd slots are
                        // used, two per row and four per difficulty. Reaching the threshold plays
                        // slot 1; otherwise slot 2 plays.
                        if (countA >= levelTable[4 * difficulty2 + 2 * cursorRow + 1]) {
                            playSoundSlot(1);
                        } else {
                            playSoundSlot(2);
                        }
                    } else {
                        playSoundSlot(1);
                    }
                } else {
                    levelName = getString(2, 84);
                }
            } else if (messageParams[0] == 6) {
                saveProgress();
                if (screenState == 4) {
                    if (Board.score > 0) {
                        playSoundSlot(1);
                    } else {
                        playSoundSlot(2);
                    }
                } else {
                    playSoundSlot(1);
                }
            } else if (messageParams[0] == 17) {
                if (screenState == 3) {
                    saveProgress();
                    playSoundSlot(2);
                }
            } else if (messageParams[0] == 20 || messageParams[0] == 21) {
                saveProgress();
                if (bossDefeated) {
                    playSoundSlot(1);
                } else {
                    playSoundSlot(2);
                }
            }
            textLength = levelName.length();
            message = levelName;
            setDisplayMode(3);
        }
        // The mistake count is reset whether or not the screen carries text.
        mistakeCount = 0;
    }

    private static void handleSelectedOption() throws Exception {
        updateScroll();
        // Kinds without a case, such as 2 and 3, do nothing here beyond updateScroll.
        switch (messageParams[0]) {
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
                waitForSaveChoice();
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
                handleStatusInput();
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
                handleLevelSelect();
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
                handleGridInput();
                break;
            }
            case 17: {
                handleConfirmInput();
                break;
            }
            case 18: {
                handleContinueInput();
                break;
            }
            case 19: {
                returnToMenu();
                break;
            }
            case 20: {
                handleSelectedOption2();
                break;
            }
            case 21: {
                handleSelectedOption2();
                break;
            }
        }
    }

    private static void drawOptionScreen() throws Exception {
        setClipRect(0, 0, 208, 208);
        if (bitBuffer == 22) {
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
                drawBestTime();
                break;
            }
            case 6: {
                drawSummary();
                break;
            }
            case 14: {
                drawLevelInfo();
                break;
            }
            case 15: {
                drawTimeLimit();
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
                drawShop();
                break;
            }
        }
        // Kind 18 draws its animation at a different position and draws the message by string id,
        // instead of the paged text used by every other kind.
        if (messageParams[0] == 18) {
            animations[activePanel].draw(238, 154, 0, hasText);
            drawMessageText(messageParams[3]);
        } else {
            animations[activePanel].draw(228, 150, 0, hasText);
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

    private static void returnToMenu() throws Exception {
        // 49184 is 32768 + 16384 + 32, so the press tested as 32768 elsewhere also dismisses this
        // screen.
        if (wasJustPressed(49184)) {
            switchScreen(messageParams[2]);
        }
    }

    private static void drawStatsPanel() throws Exception {
        badgeSprite.drawFrame(graphics, 51, 104, 104, 0);
        drawMenuText(fontImage, 0, getString(2, 25), 16, 38, 20);

        drawMenuText(fontImage, 0, getString(1, 27 + currentLevel), 16, 47, 20);
        drawMenuText(fontImage, 0, new StringBuffer().append(getString(2, 26)).append(":").toString(), 16, 65, 20);

        // The figure shown is 81 minus cellCount. For example, a cellCount of 30 displays 51.
        drawMenuText(fontImage, 0, new StringBuffer().append("").append(81 - board.cellCount).toString(), 16, 74, 20);
        drawMenuText(fontImage, 0, new StringBuffer().append(getString(2, 27)).append(":").toString(), 16, 95, 20);
        drawMenuText(fontImage, 0, new StringBuffer().append("").append(bestScore).toString(), 16, 104, 20);
    }

    private static void handleSoundMenu() throws Exception {
        // The two presses are tested independently rather than with else. If both bits are set in
        // one frame, both branches run.
        if (wasJustPressed(32768)) {
            playEffect(6);
            // Progress is persisted before the scene changes, and only for screenState 0 outside
            // the campaign.
            if (screenState == 0 && !isCampaign) {
                persistState(2);
            }
            changeScene(messageParams[2], 0, 0);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            // A pending name entry is started before the scene change. bonusFrame is -1 when none
            // is pending.
            if (bonusFrame != -1) {
                beginNameEntry(bonusFrame);
                setDisplayMode(1);
            }
            changeScene(messageParams[1], 5, popPage());
        }
    }

    private static void handleGameMenu() throws Exception {
        if (wasJustPressed(49184)) {
            // Audio is stopped before the effect plays, so the effect is not cut off by the stop.
            AudioPlayer.stop();
            playEffect(6);
            if (screenState == 0 && !isCampaign) {
                persistState(2);
            }
            switchScreen(messageParams[2]);
        }
        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(messageParams[1], 5, popPage());
        }
    }

    private static void copyPendingText() {
        // A null message leaves the previous playerName in place.
        if (message != null) {
            playerName = message;
        }
    }
}
