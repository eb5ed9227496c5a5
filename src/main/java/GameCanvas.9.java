import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game canvas orchestrating the main loop, rendering, and input.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static boolean active;
    static int screenId;
    /**
     * This reduces to Sprite.width + 1; for example, a width of 16 gives 17.
     */
    static final int gridSize = ((Sprite.width - 1) * 1 + 2);
    static final int layoutOffset = GameCanvas.layoutBase + 40;
    public static final int[][] layoutTable;
    static final int[] levelTable;
    public static final int[][] rankTable;
    static int tickCount;
    static boolean keyLocked;
    static int menuIndex;
    static int menuCount;
    static int backgroundY;
    static int drawMode;
    static Random random;
    private static short[] widthTable;
    static final int[] xOffsets;
    static final int[] yOffsets;
    static int stateTimer;
    public static int viewX;
    public static int viewY;
    static Sprite badgeSprite;
    static Sprite cursorSprite;
    static Sprite enemyH;
    static Animation animA;
    static boolean cellSelected;
    static int nextScreen;
    static int savedState;
    static int savedSlot;
    static final int[][] bonusTable;
    static int[] cellCursor;
    static boolean boosted;
    static Sprite[] backgroundSprites;
    static Animation[] animations;
    static int currentLevel;
    static Sprite backgroundImageSprite;
    static Animation cursorPointer;
    static Sprite bgSprite;
    static Animation checkpointAnim;
    static Sprite doorA;
    static Sprite speakerSprite;
    static Animation audioPlayer;
    static int pendingAction;
    static boolean hasText;
    static int bestScore;
    static int gridHeight;
    static boolean gridVisible;
    static boolean autoAdvance;
    static int difficulty;
    static boolean forcedDialog;
    static boolean dialogDone;
    static boolean showHints;
    static int activePanel;
    static String[] dialogLines;
    static int delayTicks;
    static int dialogHeight;
    static boolean askContinue;
    static int fadeLevel;
    static int animFrame;
    static int animSpeed;
    static int animDelay;
    static int[] buttonX;
    static int[] savedOptions;
    static int returnScreen;
    static int animPhase;
    static int pendingOption;
    static boolean optionChanged;
    /**
     * Handlers treat 0 as the first call after entering a screen and step it by 2. A value of 20
     * marks the end of the slide-in.
     */
    static int bannerTimer2;
    static boolean flagK;
    public static Board board;
    static boolean changed;
    static int screenState;
    public static int bankIndex;
    static String message;
    static byte[][] dataBlocks;
    static int animTimer;
    static int chosenIndex;
    static int clearCount;
    static long elapsedMillis;
    static int attempts;
    static boolean effectsOn;
    static boolean checkedOnce;
    static int lastMove;
    static int dropTicks;
    static int frameIndex;
    static int effectType;
    static long songPosition;
    static long remainingTime;
    static int countA;
    static int countB;
    static long bestTime2;
    static int channel;
    static int countD;
    static boolean isDone;
    static int attempts2;
    static int balance;
    static int bestAttempts;
    static int chorus;
    static int maxTries;
    static int bonusA;
    static int aftertouch;
    static boolean bossMode;
    static int bonusCount;
    static int flashTimer;
    static boolean isStarted;
    static boolean inMenu;
    static int extraCounter;
    static boolean forceSave;
    static byte[] levelData;
    static int scrollOffset;
    static int scrollTarget;
    static int comboCount2;
    static int textLength;
    static int lineCount;
    static int flashTimer2;
    static int pageIndex;
    static int pageType;
    static int scoreBonus;
    static int hintCount;
    static boolean myScreenRefreshed;
    static int dragDistance;
    static int roundNumber;
    static int columnStep;
    static int blockSize;
    static byte[][] bitmapRows;
    static byte[][][] bitmapFrames;
    static int dataOffset;
    static int bonusCount3;
    static long frameSeed;
    static int cellCount;
    static boolean canSelect;
    static int scrollState;
    static int bWidthTmp;
    static int cursorState;
    static int restartState;
    public static Sprite fontLarge;
    public static Sprite fontImage;
    public static Sprite activeFont;

    /**
     * Handles the main menu.
     */
    private static void handleMainMenu() throws Exception {
        if (bannerTimer2 == 0) {
            resetAll();
            checkpointAnim.setFrame(0,true);
            bannerTimer2 += 2;
        }
        if (wasJustPressed(4112)) {
            // Both masks flip between the two panels, so activePanel stays 0 or 1.
            activePanel = (activePanel + 1) % 2;
        } else if (wasJustPressed(8256)) {
            activePanel = (activePanel + 1) % 2;
        }
        // Confirm the selected panel
        else if (wasJustPressed(49184)) {
            persistState(4);
            if ((effectsOn) && (autoAdvance)) {
                dialogLines = new String[2];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + activePanel)});
                dialogLines[1] = getString(2, 185);
                delayTicks = 1;
                dialogHeight = 2;
                setFlags(true, false);
                enterState(5);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = formatMessage(getString(2, 184), new String[]{getString(2, 236 + activePanel)});
                dialogHeight = -1;
                delayTicks = 2;
                setFlags(true, false);
                enterState(5);
            }
            // Only the chosen panel's sprite and animation stay loaded. activePanel must not
            // change after this point, or drawStageScreen would reach a null entry.
            backgroundSprites[1 - activePanel] = null;
            animations[1 - activePanel] = null;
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
        backgroundSprites[activePanel].setFrame(0);
        backgroundSprites[activePanel].drawFrame(graphics,1,154,104,0,0,0);
        doorA.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        bgSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        bgSprite.drawFrame(graphics, 1, 104, 104, 0, 0, 0);
        bgSprite.drawFrame(graphics, 13, 104, 104, 0, 0, 0);
        checkpointAnim.playAt(104, 104, 0, true);
        drawMenuText(fontLarge, 0, getString(2, 238), 104, 12, 3);
        drawMenuText(fontLarge, 0, getString(2, 236 + activePanel), 104, 176, 3);

        drawSoftKeyLabels(1, 2);
    }

    private static void updateCursorSprite() {
        cursorMoved = false;
        cursorPointer.setFrame(0 + difficulty2, true);

        // The branch order matters. With only one entry, index 0 matches the first branch and uses
        // frame 2, not the "last entry" frame 1.
        if(difficulty2 == 0) {
            checkpointAnim.setFrame(2, true);
        }
        else if(difficulty2 == difficulty - 1) {
            checkpointAnim.setFrame(1, true);
        }
        else if(difficulty2 >= 3) {
            checkpointAnim.setFrame(1, true);
        }
        else {
            checkpointAnim.setFrame(3, true);
        }


    }
    /** Selected difficulty to use. */
    static int difficulty2;

    static boolean cursorMoved;




    /**
     * Handles level selection.
     */
    private static void handleLevelSelect2() throws Exception {
        if (bannerTimer2 == 0) {
            updateCursorSprite();

            bannerTimer2 += 2;
        }
        // While boosted, six entries are always offered, and this is re-applied on every call.
        if (boosted) {
            difficulty = 6;
        }
        if (forcedDialog) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 187 + difficulty2);
            delayTicks = 4;
            dialogHeight = -1;
            forcedDialog = false;
            setFlags(true, true);
            enterState(5);
            dialogDone = true;
            return;
        }
        if(cursorMoved && cursorPointer.finished) {
            cursorMoved = false;
            updateCursorSprite();
        }
        // While the cursor animation plays, navigation and confirm are locked. Once it finishes,
        // updateCursorSprite redraws the idle frames and input resumes on the next call.
        if (!cursorMoved)
        // UP
        {
            if (wasJustPressed(4112)) {
                if (difficulty2 > 0) {
                    cursorMoved = true;
                    cursorPointer.setFrame(11 + difficulty2 - 1 ,false);
                    difficulty2--;
                }
                // Entries 3 and 4 are never landed on by stepping. Moving up from 5 lands on 2,
                // and moving down from 2 lands on 5. The cursor animation frame is chosen from the
                // value before the skip, so moving down from 2 plays frame 8.
                if ((difficulty2 == 3) || (difficulty2 == 4)) {
                    difficulty2 = 2;
                }
            }
            // DOWN
            if (wasJustPressed(8256)) {
                if (difficulty2 < difficulty - 1) {
                    cursorMoved = true;
                    cursorPointer.setFrame(6 + difficulty2 ,false);
                    difficulty2++;
                }
                if ((difficulty2 == 3) || (difficulty2 == 4)) {
                    difficulty2 = 5;
                }
            }
            // Start Stage
            if (wasJustPressed(49184)) {

                loadLockSprite();
                resetCursor();
                // The selection is kept around loadOrCreateState so that the entry the player
                // picked, not a value read back from the state, is what gets persisted.
                int savedDifficulty = difficulty2;
                if(difficulty2 == difficulty - 1) {
                    loadOrCreateState(4);
                }
                difficulty2 = savedDifficulty;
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

        for (int i = 0; i < difficulty; i += 1) {
            // While the cursor is idle, the selected icon is skipped because cursorPointer draws
            // it. While the cursor moves, every icon is drawn.
            if(cursorMoved || (i != difficulty2)) {
                backgroundImageSprite.drawFrame(graphics, 0 + i, 104, 104, 0, 0, 0);
            }
        }
        if(!cursorMoved) {
            cursorPointer.playAt(104, 104, 0, true);
        }
    }

    private static void drawLevelSelect() throws Exception {
        drawLevelIcons();
        // The cursor animation and checkpoint are hidden only when a single entry exists and it is
        // selected.
        if((difficulty2 != 0) || (difficulty != 1)) {
            if (cursorMoved) {
                cursorPointer.playAt(104, 104, 0, true);
            }

        }
        bgSprite.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        doorA.drawFrame(graphics, 0, 104, 104, 0, 0, 0);
        // Frames 3 and 4 alternate with the parity of the selected index.
        bgSprite.drawFrame(graphics, 3 + difficulty2 % 2, 104, 104, 0, 0, 0);
        bgSprite.drawFrame(graphics, 14, 104, 104, 0, 0, 0);
        if((difficulty2 != 0) || (difficulty != 1)) {
            if (!cursorMoved) {
                checkpointAnim.playAt(104, 104, 0, true);
            }
        }

        drawMenuText(fontLarge, 0, getString(2, 235), 104, 12, 3);
        drawMenuText(fontLarge, 0, getString(2, 229 + difficulty2), 104, 176, 3);
        if (!forcedDialog) {
            drawSoftKeyLabels(1, 2);
        }


    }

    /**
     * Handles input on the result screen.
     */
    private static void handleResultInput2() throws Exception {
        // Input is ignored for the first 10 calls while the panel slides in.
        if (bannerTimer2 < 20) {
            bannerTimer2 += 2;
            return;
        }
        if (wasJustPressed(49184)) {
            // After the last difficulty, a message is shown first and then state 6 is entered once
            // it is dismissed.
            if (difficulty2 < difficulty - 1) {
                enterState(6);
            } else {
                dialogLines = new String[1];
                dialogLines[0] = getString(2, 214 + difficulty2);
                delayTicks = 6;
                dialogHeight = -1;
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
        if (bannerTimer2 >= 20) {
            backgroundImageSprite.drawFrame(graphics, 0 + difficulty2, 104, 104, 0, 0, 0);
            badgeSprite.drawFrame(graphics, 40, 104, 104, 0);
        }

        badgeSprite.drawFrame(graphics, 28, 104, 104, 0);
        drawMenuText(fontLarge, 0, getString(2, 229 + difficulty2), 88, 8, 17);
        if (bannerTimer2 < 20) {
            audioPlayer.drawAt(208 + 8 * (20 - bannerTimer2), 161);
        } else {
            audioPlayer.drawAt(208, 161);
        }
        audioPlayer.setActive(false);

        if (bannerTimer2 >= 20) {
            drawMenuText(fontImage, 0, getString(2, 207 + difficulty2), 12, 112, 20);
            drawMenuText(fontImage, 0, getString(2, 229 + difficulty2), 12, 126, 20);
            drawMenuText(fontImage, 0, getString(2, 25), 12, 140, 20);

            bgSprite.drawFrame(graphics, 16 + difficulty2, 104, 104, 0, 0, 0);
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
        return gridHeight >= dialogLines.length - 1;
    }

    /**
     * Handles message navigation and exits.
     */
    private static void handleMessageInput() throws Exception {
        // This runs on every call, so the panel not chosen in handleMainMenu stays released while
        // a message is shown.
        backgroundSprites[1 - activePanel] = null;
        animations[1 - activePanel] = null;

        if (bannerTimer2 < 20) {
            bannerTimer2 += 2;
            return;
        }

        updateScroll();

        if (wasJustPressed(49184)) {
            if (!isLastPage()) {
                gridHeight++;
                message = dialogLines[gridHeight];
                setPageType(0);
                return;
            }

            // A dialog that continues to state 8 resets to level 0 and starts a transition instead
            // of entering the state directly.
            if (delayTicks == 8) {
                currentLevel = 0;

                screenState = 4;
                beginTransition(7, 0);
                animStep2 = 9;
                return;
            }
            if (askContinue) {
                if (DeviceInfo.isTouchDevice()) {
                    enterState(14);
                } else {
                    enterState(13);
                }
                askContinue = false;
                return;
            }
            // When returning to state 6 with back target 13, as handleStageAdvance sets up, effect
            // 6 plays on both confirm and back.
            if (((delayTicks == 8) || (delayTicks == 6))
                    && (dialogHeight == 13)) {
                playEffect(6);
            }
            enterState(delayTicks);
        } else if ((dialogHeight != -1) && wasJustPressed(65536)
                && (isLastPage())) {
            if (((delayTicks == 8) || (delayTicks == 6))
                    && (dialogHeight == 13)) {
                playEffect(6);
            }
            enterState(dialogHeight);
        }
    }

    /**
     * Draw Message Screen.
     */
    private static void drawMessage() throws Exception {
        if (dialogDone) {
            drawLevelIcons();
        } else {
            drawBackground();
        }

        if (bannerTimer2 < 20) {
            if (gridVisible) {
                // The panel slides in from the right. bannerTimer2 rises by 2 per handler call, so
                // x runs from 368 at 0 down to 208 at 20, moving 16 pixels per step.
                backgroundSprites[activePanel].drawAt(208 + 8 * (20 - bannerTimer2), 161);
            } else {
                speakerSprite.drawAt(208 + 8 * (20 - bannerTimer2), 161);
            }
        } else {
            if (gridVisible) {
                backgroundSprites[activePanel].drawAt(208, 161);
            }
            else {
                speakerSprite.drawAt(208, 161);
            }
        }
        drawPage(0);

        // The soft keys stay on the "continue" pair until the last page is shown, hasText is clear
        // and (comboCount2 + 1) * 5 reaches widths[0]. For example, with widths[0] = 120 the keys
        // change once comboCount2 is 23.
        short[] widths = activeFont.getWidths(message, flashTimer2);
        // Soft keys change only once the last page is fully shown
        if (!(isLastPage()) || hasText
                || (((comboCount2 + 1) * 5) < widths[0])) {
            drawSoftKeyLabels(11, -1);

        } else {
            // With no back target (-1), the last page offers only one key.
            if (dialogHeight == -1) {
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
        switch (levelTable[4 * difficulty2 + 2 * cursorRow]) {
            case 1:
                screenState = 0;
                currentLevel = 0;
                beginTransition(7, 0);
                return;
            case 2:
                screenState = 0;
                currentLevel = 1;
                beginTransition(7, 0);
                return;

            case 3:
                screenState = 0;
                currentLevel = 4;
                beginTransition(7, 0);
                return;

            case 4:
                screenState = 5;
                currentLevel = 0;
                beginTransition(7, 0);
                return;
            case 5:
                screenState = 5;
                currentLevel = 1;
                beginTransition(7, 0);
                return;

            case 6:
                screenState = 3;
                currentLevel = 0;
                beginTransition(7, 0);
                return;
            case 7:
                currentLevel = 0;
                screenState = 7;
                beginTransition(22, 0);
                return;
            case 8:
                currentLevel = 1;
                screenState = 7;
                beginTransition(22, 0);
                return;

            case 9:

                // For type 9 the row's target selects the level: a target of 3 gives level 0 and
                // any other target gives level 1.
                if (levelTable[4 * difficulty2 + 2 * cursorRow + 1] == 3) {
                    currentLevel = 0;

                } else {
                    currentLevel = 1;
                }
                changed = true;
                screenState = 8;
                beginTransition(22, 0);
                return;

        }
    }
    static int cursorRow;

    static boolean canProceed;

    /**
     * Advances to the next stage of the current selection, or shows the matching message.
     */
    private static void handleStageAdvance() throws Exception {
        if (canProceed) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 213);
            delayTicks = 6;
            dialogHeight = 13;
            setFlags(false, false);
            enterState(5);
            canProceed = false;
            return;
        }
        // The order matters. The current row keeps replaying until fadeLevel reaches its target.
        // Then the second row of the same difficulty is tried, then the next difficulty, and last
        // the final message.
        if (fadeLevel < levelTable[4 * difficulty2 + 2 * cursorRow + 1]) {
            startStageFromTable();
            animStep2 = 6;
            return;
        }
        // Index 4 * difficulty2 + 2 is the second row's type code. A value of -1 means this
        // difficulty has only one row. fadeLevel restarts at 0 for the new row.
        if ((cursorRow < 1) && (levelTable[4 * difficulty2 + 2] != -1)) {
            cursorRow++;
            fadeLevel = 0;
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 194 + difficulty2);
            delayTicks = 6;
            dialogHeight = -1;
            setFlags(true, false);
            enterState(5);
            return;
        }

        if (difficulty2 < difficulty - 1) {
            enterState(12);
            return;
        }

        if (showHints) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 199);
            delayTicks = 7;
            dialogHeight = 11;
            setFlags(true, false);
            enterState(5);
            return;

        }
        enterState(11);
    }

    static int animStep2;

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
        animSpeed = trackIndex;
        SoundPlayer.load("/17", animSpeed);
        SoundPlayer.play(animSpeed);
    }

    /**
     * Plays an effect track by index.
     */
    private static void playEffect(int effectIndex) throws Exception {
        if (effectIndex == -1) {
            return;
        }
        SoundPlayer.release();
        animFrame = effectIndex;
        SoundPlayer.load("/17", animFrame);
        SoundPlayer.play(animFrame);
    }

    // ////////////////////////////////////////////
    // Menus
    // ////////////////////////////////////////////

    private static boolean isSpecialMode() {
        return (screenId == 28) && (animPhase != 16);
    }

    /**
     * Opens the options screen, filling in unset options and remembering the current values.
     */
    private static void openOptions() {
        animDelay = 0;
        switchScreen(28);
        pendingOption = -1;
        optionChanged = false;
        if (!changed && buttonX[2] == -1) {
            if (supportsExtras()) {
                buttonX[2] = 2;
            } else {
                buttonX[2] = 0;
            }
        }
        if (buttonX[1] == -1) {
            if (supportsExtras() && !changed) {
                buttonX[1] = 1;
            } else {
                buttonX[1] = 0;
            }
        }
        savedOptions[0] = buttonX[0];
        savedOptions[1] = buttonX[1];
        if (!changed) {
            savedOptions[2] = buttonX[2];
            return;
        }
        // In changed mode the third slot remembers difficulty2, not buttonX[2], so a cancel writes
        // difficulty2 into buttonX[2].
        savedOptions[2] = difficulty2;
    }

    /**
     * Restores the option values remembered when the options screen was opened.
     */
    private static void restoreOptions() throws Exception {
        buttonX[0] = savedOptions[0];
        buttonX[1] = savedOptions[1];
        buttonX[2] = savedOptions[2];
    }

    /**
     * Handles input on the options screen. A changed option is applied on the next call;
     * pending option 5 means the screen is being left after cancelling.
     */
    private static void handleOptionsInput() throws Exception {
        // While a change is pending, input is ignored until drawOptions has painted the
        // placeholder frame and cleared optionChanged. A change therefore takes effect one handler
        // call after the key press, never in the same call.
        if (optionChanged) {
            return;
        }
        // Raises the flag again so that the frame painted while the option is being applied also
        // shows the placeholder frame instead of the menu.
        if (pendingOption != -1) {
            optionChanged = true;
        }
        // Pending option 5 is the cancel path. The values were already restored, so only the row
        // that has focus is re-applied, using its restored value.
        if (pendingOption == 5) {
            applyOption(animDelay);
            pendingOption = -1;
            if (animPhase == 16) {
                changeScene(16, 5, popPage());
            } else {
                saveSettings();
                changeScene(6, 0, popPage());
            }
            persistState(-1);
            return;
        }
        if (pendingOption != -1) {
            applyOption(pendingOption);
            pendingOption = -1;
            return;
        }
        // Cancel
        if (wasJustPressed(65536)) {
            restoreOptions();
            pendingOption = 5;
            optionChanged = true;
            return;
        }
        // Confirm
        if (wasJustPressed(49184)) {
            playEffect(21);
            if (returnScreen == 8) {
                changeScene(16, 5, popPage());
                resumeLevel();
            } else {
                saveSettings();
                changeScene(6, 0, popPage());
            }
            persistState(-1);
            return;
        }
        // In changed mode the third row is hidden. Focus wraps within the visible rows, for
        // example from 0 up to 1 when there are 2 rows.
        int rows = 3;
        if (changed) {
            rows = 2;
        }
        if (wasJustPressed(1028)) {
            animDelay--;
            if (animDelay < 0) {
                animDelay = rows - 1;
            }
        }
        if (wasJustPressed(2304)) {
            animDelay++;
            if (animDelay > rows - 1) {
                animDelay = 0;
            }
        }
        int values;
        // The third row has 4 values and the others have 2. Values wrap at both ends and are shown
        // 1-based.
        if (animDelay == 2) {
            values = 4;
        } else {
            values = 2;
        }
        if (wasJustPressed(4112)) {
            buttonX[animDelay]--;
            if (buttonX[animDelay] < 0) {
                buttonX[animDelay] = values - 1;
            }
            pendingOption = animDelay;
            optionChanged = true;
        }
        if (wasJustPressed(8256)) {
            buttonX[animDelay]++;
            if (buttonX[animDelay] > values - 1) {
                buttonX[animDelay] = 0;
            }
            pendingOption = animDelay;
            optionChanged = true;
        }
    }

    /**
     * Draws the options screen.
     */
    private static void drawOptions() throws Exception {
        backgroundY = -101;

        myScreenRefreshed = true;

        if (optionChanged) {
            enemyH.drawFrame(graphics,39,104,68,0);
            optionChanged = false;
        } else {
            setOverlay(false);

            badgeSprite.drawFrame(graphics, 43, 104, 104, 0);

            int rows = 0;
            String[] options = null;

            // Two rows start 16 pixels lower and are spaced 24 apart, so rows sit at 140 and 164
            // instead of 124, 148 and 172.
            int startY = 0;
            if (changed) {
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

            cursorSprite.setFrame(0);
            for (int i = 0; i < options.length; i++) {
                if (i == animDelay) {
                    cursorSprite.drawFrame(graphics, 6, 104, (startY + i * 24), 0);
                }
                drawMenuText(fontImage, 0, options[i], 33, startY + i * 24, 6);
                cursorSprite.drawFrame(graphics, 13, 160, (startY + i * 24), 0);
                drawMenuText(fontImage, 0, "" + (buttonX[i] + 1), 160, startY + i * 24, 3);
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
        bossMode = false;
        scoreBonus = 0;
        animA.finished = true;

        setScreen(screenMode);
        resetCursor2();
        board = new Board();
        elapsedMillis = 0;
        flashTimer = 0;
        attempts = 0;
        clearCount = 0;
        flagK = true;
        isStarted = false;
        if (screenMode == 0) {
            forceSave = true;
            // On a later visit the saved state is loaded instead of picking a new random board.
            if (checkedOnce) {
                loadOrCreateState(2);
                if (currentLevel == 4) {
                    bossMode = true;
                }
                switchScreen(8);
                changeState(4);
            } else {

                bankIndex = randomRange(0, xOffsets[currentLevel]);
                bonusA = randomRange(0, aftertouch - 1);
                bonusCount = 0;
                attempts = 0;
                // bonusCount is a running position across levels. For example, with aftertouch =
                // 3, xOffsets starting 5, 4, currentLevel = 1, bankIndex = 2 and bonusA = 1, the
                // total is 15 + 6 + 1 = 22. Level 4 adds bankIndex alone.
                for (int i = 0; i < currentLevel; i++) {
                    bonusCount += aftertouch * xOffsets[i];
                }
                if (currentLevel == 4) {
                    bossMode = true;
                    bonusCount += bankIndex;
                } else {
                    bonusCount += bankIndex * aftertouch;
                    bonusCount += bonusA;
                }

                // Read selected Map into board
                loadResource("/10");
                // Each board record is 162 bytes, and bankIndex picks one of them. For example,
                // bankIndex = 3 copies bytes 486 to 647. The readBytes block has to hold at least
                // 162 * (bankIndex + 1) bytes, or arraycopy throws.
                byte[] rawBytes = readBytes(1 + currentLevel);
                byte[] singleConfig = new byte[162];
                System.arraycopy(rawBytes, 162 * bankIndex, singleConfig, 0,
                        162);
                board.load(singleConfig);
                closeStream();
                if (changed) {
                    board.setMode(12);
                    switchScreen(8);
                } else {
                    int[] message = new int[]{0, -1, 8, 23, 0, 2};
                    showMessage(20, message);
                }

                bestScore = 40;
                lastMove = 0;
                dropTicks = 0;

                changeState(9);
            }

            bWidthTmp = 0;
            playTrack(3, -1);
        } else if (screenMode == 1) {

            flagK = false;
            if (inMenu) {
                switchScreen(8);
            } else {
                int[] message = new int[]{8, -1, 8, 60, 0, 2};
                showMessage(20, message);
            }
            changeState(4);
            playTrack(3, -1);

        } else if (screenMode == 2) {
            if (animTimer == 0) {

                flagK = false;

                int[] message = new int[]{11, -1, 8, 73, 0, 2};
                showMessage(20, message);
                changeState(4);

            } else if (animTimer == 1) {

                lastMove = 0;
                dropTicks = 0;
                attempts = 0;
                bestScore = 40;

                board.load(dataBlocks[chosenIndex]);
                int[] message = new int[]{11, -1, 8, 74, 0, 2};
                showMessage(20, message);
                changeState(9);
            }

            playTrack(3, -1);
        } else if (screenMode == 3) {

            bankIndex = 0;
            roundNumber = 1;

            columnStep = bonusTable[1][cellCursor[1]];
            bitmapFrames = new byte[3][50][blockSize];
            frameIndex = 0;
            effectType = 0;

            // currentLevel indexes bitmapFrames below, so the bonusTable[0] entry must be 0, 1 or
            // 2.
            currentLevel = bonusTable[0][cellCursor[0]];

            dataOffset = 0;
            bonusCount3 = 0;
            attempts = 0;
            lastMove = 0;
            dropTicks = 0;
            frameSeed = 0;
            cellCount = 0;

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
            loadBitmaps(bitmapFrames[0]);
            chunkData = readBytes(1);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, bitmapFrames[1][i], 0,
                        tempRow.length);
            }
            loadBitmaps(bitmapFrames[1]);
            chunkData = readBytes(2);
            for (int i = 0; i < 50; i++) {
                System.arraycopy(chunkData, tempRow.length * i, tempRow, 0,
                        tempRow.length);
                System.arraycopy(tempRow, 0, bitmapFrames[2][i], 0,
                        tempRow.length);
            }
            loadBitmaps(bitmapFrames[2]);
            board.loadBoard(bitmapFrames[currentLevel][0]);

            closeStream();

            int[] message = new int[]{15, -1, 8, 24, 0, 2};
            showMessage(20, message);

            bestScore = 40;

            // bonusTable[2] holds seconds, so a value of 90 gives 90000 ms. In changed mode the
            // table target replaces both the column step and the time, which becomes a fixed 60000
            // ms.
            elapsedMillis = (1000 * bonusTable[2][cellCursor[2]]);

            if (changed) {
                columnStep = levelTable[4 * difficulty2 + 2 * cursorRow + 1];
                elapsedMillis = 60000;
            }
            changeState(9);
            playTrack(3, -1);
        } else if (screenMode == 4) {
            flagK = false;
            // A new random bank is picked on each entry, from the range given by xOffsets for the
            // current level.
            bankIndex = bankIndex = randomRange(0, xOffsets[currentLevel]);


            effectType = 0;
            attempts2 = 0;
            balance = 0;
            chorus = 0;
            bestAttempts = 0;
            maxTries = 1;

            loadResource("/10");
            byte[] rawBytes = readBytes(1 + currentLevel);
            byte[] singleConfig = new byte[162];
            System.arraycopy(rawBytes, 162 * bankIndex, singleConfig, 0,
                    162);
            board.load(singleConfig);
            closeStream();

            if (changed) {
                board.setMode(12);
            }

            bestScore = 40;

            switchScreen(8);
            setOrientation(0);
            changeState(9);
            playTrack(4, -1);

        } else if (screenMode == 5) {
            roundNumber = 1;
            columnStep = yOffsets[currentLevel];
            countA = 0;
            countB = 0;
            channel = 0;
            countD = 0;
            effectType = 0;
            elapsedMillis = 60000;

            if (changed) {
                // In changed mode the time is 15 seconds per target unit, so a target of 4 gives
                // 60000 ms, the same as the default.
                elapsedMillis = 15000 * levelTable[4 * difficulty2 + 2 * cursorRow + 1];
            }

            songPosition = elapsedMillis;
            remainingTime = elapsedMillis;
            bestTime2 = -1;
            flagK = true;
            isDone = true;
            frameIndex = 0;

            // The row count and columnStep both come from yOffsets[currentLevel], so the copy loop
            // fills every row exactly once.
            bitmapRows = new byte[yOffsets[currentLevel]][blockSize];
            loadResource("/12");
            byte[] rawBytes = readBytes(0 + currentLevel);
            byte[] singleConfig = new byte[243];
            for (int i = 0; i < columnStep; i++) {
                System.arraycopy(rawBytes, 243 * i, singleConfig, 0,
                        243);
                System.arraycopy(singleConfig, 0, bitmapRows[i], 0,
                        singleConfig.length);
            }
            loadBitmaps(bitmapRows);
            board.loadBoard(bitmapRows[0]);
            selectFirstCell();
            closeStream();
            switchScreen(8);

            changeState(9);
            playTrack(3, -1);
        } else if (screenMode == 6) {
            flagK = false;
            canSelect = false;
            bestScore = 40;
            loadResource("/10");
            byte[] rawBytes = readBytes(0);
            // levelData is filled element by element, so it is its own array, separate from the
            // rawBytes passed to board.load.
            levelData = new byte[rawBytes.length];
            for (int i = 0; i < levelData.length; i++) {
                levelData[i] = rawBytes[i];
            }
            board.load(rawBytes);
            closeStream();
            switchScreen(8);
            changeState(50);
            restartLevel();
            playTrack(3, -1);
        }
    }

}
