import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    // 类成员变量
    public static Graphics graphics = null;
    /**
     * Cost in coins of each shop row, indexed by shopCursor: row 0 costs 2, row 1 costs 4 and row
     * 2 costs 0 and is never charged. The cursor wraps over exactly these three entries.
     */
    public static final int[] stepOrder = {2, 4, 0};
    /**
     * Works out to Sprite.maxFrame + 1; for example a maxFrame of 5 gives 6.
     */
    static final int frameSpan = (Sprite.maxFrame - 1) * 1 + 2;
    static final int extendedInset = baseInset + 40;
    static final int[] levelTable;
    static int cameraX;
    static boolean screenReady;
    static int menuCounter;
    static int menuTimer;
    static int menuOffset;
    private static InputStream resourceStream;
    private static byte[] fileBuffer;
    static int scrollValue;
    static int scrollLimit;
    static Sprite panelSprite;
    static Sprite enemyK;
    static int frameTick;
    static int frameDelay;
    static int frameStep;
    static final int[][] timingTable;
    static int[] timingIndex;
    static Sprite markerSprite;
    static Player effectPlayer;
    static int stageIndex;
    static Sprite backgroundImage;
    static Player audioPlayer;
    static int[] screenParams;
    static int shopCursor;
    static int coins;
    static boolean loadDone;
    static boolean hasSave;
    static boolean hasProgress;
    static int bannerTimer;
    static boolean bannerShown;
    static int hintCount;
    static int gameState;
    static int gridHeight;
    static boolean gridVisible;
    static boolean canExit;
    static boolean autoAdvance;
    static boolean groundHit;
    static int unlockedLevel;
    static boolean forcedDialog;
    static boolean dialogDone;
    static boolean showHints;
    static int roundIndex;
    static int cellY;
    static int difficultyIndex;
    static String[] dialogLines;
    static int dialogHeight;
    static int delayTicks;
    static boolean askContinue;
    static int targetSlot;
    static int modeIndex;
    static boolean useAltMode;
    static int cursorX;
    static int cursorY;
    static int stateTicks;
    static int[] animX;
    static int[] animY;
    public static Board board;
    static boolean isCampaign;
    static int mode;
    static String message;
    static int extraScore;
    static int sessionScore;
    static int sessionBonus;
    static int sessionStreak;
    static int sessionBest;
    static int sessionRounds;
    static int sessionHits;
    static int sessionMisses;
    static int sessionHints;
    static int sessionLevel;
    static int sessionMode;
    static int sessionStage;
    static long timeLeft;
    static int attempts;
    static int percentDone;
    static boolean showIntro;
    static int totalCount;
    static int remainingCount;
    static int roundScore;
    static int roundBonus;
    static int lives;
    static int loseCount;
    static long bestTime2;
    static int roundHits;
    static int roundMisses;
    static int clearScore;
    static int clearBonus;
    static int clearStreak;
    static int clearHints;
    static int clearTotal;
    static int bonusBase;
    static int bonusExtra;
    static int markerLevel;
    static int effectTimer;
    static int effectFrame;
    static int effectDelay;
    static int penaltyCount;
    static int penaltyTimer;
    static int penaltyLimit;
    static int stageTarget;
    static long totalTime;
    static int bonusCount;
    static int victoryKind;
    static boolean bossDefeated;
    static int bestCombo2;
    static int hudAlpha;
    static int cardColumn;
    static final int[][] cardTable;
    static int dragStartX;
    static int dragStartY;
    static int bestRound;
    public static Sprite fontLarge;
    public static Sprite fontImage;
    static boolean inputBusy;

    /**
     * Shop input. Up and down wrap the cursor over rows 0..2 and show the tip for the new row.
     * Confirm buys the row if it is available and affordable. The right soft key closes the shop.
     */
    private static void handleStageInput() throws Exception {
        if (wasJustPressed(1028)) { // 上
            shopCursor = (shopCursor - 1 < 0) ? 2 : shopCursor - 1;
            showTip(screenParams[3] + shopCursor);
        }
        if (wasJustPressed(2304)) { // 下
            shopCursor = (shopCursor + 1 > 2) ? 0 : shopCursor + 1;
            showTip(screenParams[3] + shopCursor);
        }
        if (wasJustPressed(32768) || wasJustPressed(16416)) { // 左软键或回车
            switch (shopCursor) {
                case 0:
                    // The hint check comes before the coin check, so no coins are spent when
                    // nothing can be hinted at the cursor cell.
                    if (!board.isHintAvailable(cursorX, cursorY)) {
                        playEffect(7);
                        showTip(33);
                    } else {
                        if (coins >= stepOrder[shopCursor]) {
                            playEffect(11);
                            coins -= stepOrder[shopCursor];
                            // The amount spent is also added to attempts, so buying counts against
                            // the player's tally by its price.
                            attempts += stepOrder[shopCursor];
                            switchScreen(screenParams[1]);
                            changeState(5);
                            effectPlayer.start(3, true);
                            short[] hints = board.getHints(cursorX, cursorY);
                            // Zero hints use string 40. One hint gives string 35, the value, a
                            // line break and string 36. Several hints put string 38 between the
                            // values and end with string 37. For hints {3, 7} the text is S35 + "3
                            // " + S38 + " " + "7  " + "\n" + S37.
                            if (hints.length == 0) {
                                message = getString(2, 40);
                            } else if (hints.length == 1) {
                                message = getString(2, 35) + hints[0] + "\n" + getString(2, 36);
                            } else {
                                message = getString(2, 35);

                                for (int i = 0; i < hints.length; ++i) {
                                    message = message + hints[i] + " ";
                                    if (i != hints.length - 1) {
                                        message = message + getString(2, 38);
                                    }
                                    message = message + " ";
                                }
                                message = message + "\n";
                                message = message + getString(2, 37);
                            }
                            setFlags(true, false);
                            setPageType(1);
                        } else {
                            playEffect(7);
                            showTip(34);
                        }
                        // Runs after both a purchase and a refused purchase, but only when a hint
                        // was available.
                        refreshHud();
                    }
                    break;
                case 1:
                    if (coins >= stepOrder[shopCursor]) {
                        playEffect(12);
                        coins -= stepOrder[shopCursor];
                        attempts += stepOrder[shopCursor];
                        switchScreen(screenParams[1]);
                        changeState(6);
                    } else {
                        playEffect(7);
                        showTip(34);
                    }
                    break;
                case 2:
                    switchScreen(screenParams[1]);
                    changeState(17);
                    break;
            }
        }
        if (wasJustPressed(65536)) { // 右软键
            switchScreen(screenParams[1]);
        }
    }

    private static void drawShop() throws Exception {
        panelSprite.draw(graphics, 53, 104, 104, 0);
        panelSprite.setFrame(1);
        panelSprite.draw(graphics, 54 + shopCursor, 104, 104, 0);
        panelSprite.setFrame(0);
        drawMenuText(fontImage, 0, getString(2, 27) + ": " + coins, 20, 37, 20);
        // Font frame 1 marks the selected row and frame 0 marks the others.
        drawMenuText(fontLarge, shopCursor == 0 ? 1 : 0, getString(2, 29), 57, 53, 17);
        drawMenuText(fontLarge, shopCursor == 1 ? 1 : 0, getString(2, 30), 57, 74, 17);
        drawMenuText(fontLarge, shopCursor == 2 ? 1 : 0, getString(2, 31), 57, 95, 17);
        // Shows the price of the highlighted row from stepOrder.
        drawMenuText(fontImage, 0, getString(2, 28) + ": " + stepOrder[shopCursor], 20, 111, 20);
    }

    private static void handleMenuInput() throws Exception {
        if (wasJustPressed(49184)) { // 确认键或左软键
            if (mode == 0) {
                int[] params = new int[]{18, -1, -1, 56, 0, 7};
                cameraX = 0;
                showMessage(20, params);
            } else if (mode == 2) {
                changeSceneWithTransition(6, 7, 0, 114, 181);
            } else if (mode == 3 || mode == 4) {
                // A finished campaign board always saves progress. It also raises the unlocked
                // level when the board ended with cells remaining.
                if (mode == 4 && isCampaign) {
                    beginTransition(25, 0);
                    enterState(cellY);
                    resetCursor();
                    persistState(4);
                    if (Board.remaining > 0) {
                        // Unlocking only moves forward, to one past the current difficulty, and is
                        // capped at 6. For example, difficultyIndex 2 with unlockedLevel 3 becomes
                        // 4.
                        if (difficultyIndex + 1 >= unlockedLevel) {
                            unlockedLevel = difficultyIndex + 2;
                            if (unlockedLevel > 6) {
                                unlockedLevel = 6;
                            }
                        }
                        // Saved a second time so the raised unlockedLevel is written too. The
                        // first save ran before it changed.
                        persistState(4);
                    }
                } else {
                    if (mode == 4 && Board.remaining <= 0) {
                        playEffect(6);
                        loadScreen(mode);
                    } else {
                        int[] params = new int[]{7, -1, -1, 57, 2, 2};
                        showMessage(20, params);
                    }
                }
            }
        }
        // The right soft key leaves only from a finished, non-campaign board in mode 4.
        if (wasJustPressed(65536) && mode == 4 && Board.remaining <= 0 && !isCampaign) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawStatus() throws Exception {
        panelSprite.draw(graphics, 44, 104, 104, 0);
        int y = 0;
        if (mode == 4) {
            drawMenuText(fontImage, 0, getString(2, 180), 28, 11, 20);
            drawMenuText(fontImage, 0, "" + clearScore, 154, 22, 24);
            drawMenuText(fontImage, 0, getString(2, 181), 28, 34, 20);
            drawMenuText(fontImage, 0, "" + clearBonus, 154, 45, 24);
            drawMenuText(fontImage, 0, getString(2, 182), 28, 57, 20);
            drawMenuText(fontImage, 0, "" + clearHints, 154, 68, 24);
            drawMenuText(fontImage, 0, getString(2, 183), 28, 80, 20);
            drawMenuText(fontImage, 0, "" + clearTotal, 154, 91, 24);
        } else {
            // Percentage of cells cleared. For example, 40 total with 10 remaining gives 75.
            percentDone = safeDivide((totalCount - remainingCount) * 100, totalCount);
            markerSprite.draw(graphics, 9 - markerLevel, 104, 109, 0);
            y = 11;
            if (mode == 3) {
                // Average milliseconds left per target unit. Each bonus counts as 5 seconds used.
                // For example, stageTarget 4, table value 30, totalTime 60000 and bonusCount 2
                // give (120000 - 70000) / 4 = 12500, shown as 12 seconds and 50 hundredths.
                long remainingMs = ((long) (stageTarget * timingTable[2][timingIndex[2]] * 1000)
                        - (totalTime + (long) (bonusCount * 5 * 1000))) / (long) stageTarget;
                drawMenuText(fontImage, 0, getString(2, 81) + ":", 28, y, 20);
                // The hundredths are remainingMs % 1000 / 10. A zero value prints as "00".
                drawMenuText(fontImage, 0, formatScore((int) remainingMs / 1000) + ","
                        + (remainingMs % 1000L / 10L == 0L ? "00" : "" + remainingMs % 1000L / 10L) + " "
                        + getString(2, 86), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(fontImage, 0, getString(2, 55) + ":", 28, y, 20);
                // The value y stays fixed at 45 while the label uses y. In mode 3 the label sits
                // at 34, so the value lands 11 below it.
                drawMenuText(fontImage, 0, "" + percentDone + "%", 154, 45, 24);
                y = y + 23;
            } else {
                drawMenuText(fontImage, 0, getString(2, 53) + ":", 28, y, 20);
                drawMenuText(fontImage, 0, formatTime(timeLeft / 1000L), 154, y + 11, 24);
                y = y + 23;
                drawMenuText(fontImage, 0, getString(2, 54) + ":", 28, y, 20);
                drawMenuText(fontImage, 0, "" + attempts, 154, 45, 24);
                y = y + 23;
                drawMenuText(fontImage, 0, getString(2, 55) + ":", 28, y, 20);
                drawMenuText(fontImage, 0, "" + percentDone + "%", 154, 68, 24);
                y = y + 23;
            }
            drawMenuText(fontImage, 0, getString(2, 239), 28, y, 20);
        }
    }

    private static void handleStatusInput() throws Exception {
        if (wasJustPressed(49184) && (mode == 3)) {
            loadScreen(mode);
        }

        if (wasJustPressed(65536)) {
            changeScene(6, 0, 0);
        }
    }

    private static void drawTimeStats() throws Exception {
        panelSprite.draw(graphics, 44, 104, 104, 0);
        if (mode == 3) {
            percentDone = safeDivide((totalCount - remainingCount) * 100, totalCount);
            markerSprite.draw(graphics, 9 - markerLevel, 104, 109, 0);
            long remainingMs = ((long) (stageTarget * timingTable[2][timingIndex[2]] * 1000)
                    - (totalTime + (long) (bonusCount * 5 * 1000))) / (long) stageTarget;
            drawMenuText(fontImage, 0, getString(2, 81), 28, 11, 20);
            drawMenuText(fontImage, 0, formatScore((int) remainingMs / 1000) + ","
                    + (remainingMs % 1000L / 10L == 0L ? "00" : "" + remainingMs % 1000L / 10L) + " "
                    + getString(2, 86), 154, 22, 20);
            drawMenuText(fontImage, 0, getString(2, 55), 28, 34, 20);
            drawMenuText(fontImage, 0, "" + percentDone + "%", 154, 45, 24);
            drawMenuText(fontImage, 0, getString(2, 239), 28, 57, 20);
        }
    }

    private static void handleResultInput() throws Exception {
        if (wasJustPressed(49184)) {
            playEffect(6);
            if (screenParams[1] == 23) {
                beginTransition(22, 0);
            } else {
                showIntro = false;
                loadScreen(mode);
            }
        }

        if (wasJustPressed(65536)) {
            playEffect(6);
            changeScene(6, 0, 0);
        }
    }

    private static void handleContinueInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.cursorIndex = 0;
            board.choice = 0;
            loadDone = false;
            // The earlier false is overwritten at once. Loading counts as done, and a save as
            // present, only when savedCount is above zero.
            loadDone = board.savedCount > 0;
            hasSave = loadDone;
            int[] params = new int[]{10, 8, -1, hasSave ? 72 : 1, hasSave ? 0 : 3, 2};
            showMessage(20, params);
        }

        if (wasJustPressed(65536)) {
            switchScreen(screenParams[1]);
        }

    }

    /**
     * Polls the board every frame until it reports ready, then shows the tip for the chosen
     * option. After that, confirm closes the screen, and a nonzero choice first moves to state 8.
     */
    private static void waitForLoad() throws Exception {
        if (loadDone) {
            if (wasJustPressed(49184)) {
                if (board.choice != 0) {
                    changeState(8);
                }
                switchScreen(screenParams[1]);
            }
        } else {
            loadDone = board.pollReady();
            if (loadDone) {
                showTip(69 + board.choice);
                screenParams[4] = 0;
            }
        }

    }

    private static void handleNewGameInput() throws Exception {
        if (wasJustPressed(49184)) {
            board.cursorIndex = 0;
            board.choice = 0;
            loadDone = false;
            // A board with progressLevel 0 is ready at once, so waitForSaveChoice skips polling.
            hasProgress = loadDone = board.progressLevel == 0;
            if (hasProgress) {
                screenParams[4] = 0;
            }
            int[] params = new int[]{13, 8, -1, hasProgress ? 76 : 1, 0, 2};
            showMessage(20, params);
        }

        if (wasJustPressed(65536)) {
            switchScreen(screenParams[1]);
        }
    }

    private static void waitForSaveChoice() throws Exception {
        if (loadDone) {
            if (wasJustPressed(49184)) {
                // Choice 1 saves with mode 3 before leaving. Any other choice only closes the
                // screen.
                if (board.choice == 1) {
                    persistState(3);
                    changeSceneWithTransition(6, 7, 0, 114, 181);
                } else {
                    switchScreen(screenParams[1]);
                }
            }
        } else {
            loadDone = board.pollReady();
            if (loadDone) {
                showTip(77 + board.choice);
                screenParams[4] = 0;
            }
        }
    }

    private static void drawLevelInfo() throws Exception {
        panelSprite.draw(graphics, 52, 104, 104, 0);
        drawMenuText(fontImage, 0, getString(2, 25), 16, 38, 20);
        drawMenuText(fontImage, 0, getString(1, 27 + stageIndex), 16, 47, 20);
        drawMenuText(fontImage, 0, getString(2, 171), 16, 65, 20);
        drawMenuText(fontImage, 0, getString(2, 172 + cardColumn) + " " + formatScore(cardTable[stageIndex][cardColumn])
                + " " + getString(2, 176 + cardColumn), 16, 74, 20);
    }

    private static void drawBestTime() throws Exception {
        panelSprite.draw(graphics, 51, 104, 104, 0);
        drawMenuText(fontImage, 0, getString(1, 76) + ":", 16, 38, 20);
        drawMenuText(fontImage, 0, getString(1, 27 + stageIndex), 16, 47, 20);
        drawMenuText(fontImage, 0, getString(1, 77) + ":", 16, 65, 20);
        drawMenuText(fontImage, 0, "" + stageTarget, 16, 74, 20);
    }

    private static void handleLevelSelect() throws Exception {
        if (wasJustPressed(49184)) {
            if (isCampaign) {
                beginTransition(25, 0);
                // levelTable holds 4 ints per difficulty and 2 per mode, and the odd entry is the
                // target read here. For example, difficulty 2 with mode 1 reads index 11.
                if (lives >= levelTable[4 * difficultyIndex + 2 * modeIndex + 1]) {
                    targetSlot = levelTable[4 * difficultyIndex + 2 * modeIndex + 1];
                    useAltMode = false;
                    persistState(4);
                } else {
                    useAltMode = true;
                }
                enterState(cellY);
            } else {
                int[] params = new int[]{7, 8, -1, 59, 2, 2};
                showMessage(20, params);
            }
        }
    }

    private static void drawResult() throws Exception {
        if (lives != 0) {
            panelSprite.draw(graphics, 44, 104, 104, 0);
            markerSprite.draw(graphics, 9 - markerLevel, 104, 109, 0);
            drawMenuText(fontImage, 0, getString(2, 82) + ":", 28, 11, 20);
            // Converted to int before dividing, so the whole seconds come from the truncated int
            // value.
            drawMenuText(fontImage, 0, formatScore((int) bestTime2 / 1000) + ","
                    + (bestTime2 % 1000L / 10L == 0L ? "00" : "" + bestTime2 % 1000L / 10L) + " " + getString(2, 86),
                    154, 22, 24);
            // Lost count and kept percentage. For example, loseCount 8 with lives 6 shows 2 and
            // 75%. Only lives is checked for zero, so loseCount must be nonzero whenever lives is.
            int value = loseCount - lives;
            drawMenuText(fontImage, 0, getString(2, 83) + ":", 28, 34, 20);
            drawMenuText(fontImage, 0, "" + value, 154, 45, 24);
            value = lives * 100 / loseCount;
            drawMenuText(fontImage, 0, getString(2, 80) + ":", 28, 57, 20);
            drawMenuText(fontImage, 0, "" + value + "%", 154, 68, 24);
            drawMenuText(fontImage, 0, getString(2, 239), 28, 80, 20);
        }
    }

    private static void handleGridInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (isCampaign) {
                // On cell 6, each confirm advances targetSlot by one and reloads screen 0 until it
                // is one short of the table target. The next confirm then jumps to the target and
                // leaves.
                if (cellY == 6 && targetSlot < levelTable[4 * difficultyIndex + 2 * modeIndex + 1] - 1) {
                    ++targetSlot;
                    loadScreen(0);
                } else {
                    beginTransition(25, 0);
                    targetSlot = levelTable[4 * difficultyIndex + 2 * modeIndex + 1];
                    enterState(cellY);
                }
                persistState(4);
            } else {
                // 找到第一个空位，先滚动到该处，再次确认才显示对话
                int len = 21;
                // The first slot with both coordinates at -1 marks the end of the filled entries.
                // If all 21 slots are filled, len stays 21.
                for (int i = 0; i < 21; ++i) {
                    if (animX[i] == -1 && animY[i] == -1) {
                        len = i;
                        break;
                    }
                }
                // The camera moves 7 per slot. For example, a first free slot at 5 scrolls to 35,
                // and only a press with the camera already there opens the message.
                if (cameraX < len * 7) {
                    cameraX = len * 7;
                } else {
                    int[] params = new int[]{7, -1, -1, 57, 2, 2};
                    showMessage(20, params);
                }
            }
        }
    }

    private static void drawEnding() throws Exception {
        panelSprite.draw(graphics, 42, 104, 104, 0);
        enemyK.draw(graphics, 1, 104, 104, 0);
        drawMenuText(fontImage, 0, getString(1, 136), 10, 1, 20);
        drawMenuText(fontImage, 0, getString(1, 137), 158, 96, 24);
        drawMenuText(fontImage, 0, getString(1, 133), 52, 104, 20);
        drawMenuText(fontImage, 0, getString(1, 134), 52, 117, 20);
        drawMenuText(fontImage, 0, getString(1, 135), 52, 128, 20);
        drawGraph();
    }

    private static void drawSummary() throws Exception {
        panelSprite.draw(graphics, 44, 104, 104, 0);
        drawMenuText(fontImage, 0, getString(2, 244) + ":", 28, 11, 20);
        drawMenuText(fontImage, 0, "" + hudAlpha, 147, 22, 24);
        drawMenuText(fontImage, 0, getString(2, 53) + ":", 28, 34, 20);
        drawMenuText(fontImage, 0, formatScore((int) timeLeft / 1000) + " " + getString(2, 86), 147, 45, 24);
        int ratio = safeDivide(dragStartY * 100, dragStartX);
        drawMenuText(fontImage, 0, getString(2, 245) + ":", 28, 57, 20);
        drawMenuText(fontImage, 0, "" + ratio + "%", 147, 68, 24);
        drawMenuText(fontImage, 0, getString(2, 41) + ":", 28, 80, 20);
        drawMenuText(fontImage, 0, "" + formatScore(bestCombo2), 147, 91, 24);
        drawMenuText(fontImage, 0, getString(2, 246) + ":", 28, 103, 20);
        drawMenuText(fontImage, 0, "" + formatScore(bestRound), 147, 114, 24);
    }

    private static void handleConfirmInput() throws Exception {
        if (wasJustPressed(49184)) {
            if (isCampaign) {
                beginTransition(25, 0);
                if (bossDefeated) {
                    targetSlot = levelTable[4 * difficultyIndex + 2 * modeIndex + 1];
                    useAltMode = false;
                    persistState(4);
                } else {
                    useAltMode = true;
                }
                enterState(cellY);
            } else {
                int[] params = new int[]{7, 23, -1, 59, 2, 2};
                showMessage(20, params);
            }
        }

    }

    private static void checkEvents() {
        switch (mode) {
            case 4:
                // Milestone banners at 10 and 20 hints. Removing the button makes each banner show
                // only once. Past 20 the counter restarts from 0.
                if (hintCount == 10 && hasButton(34)) {
                    bannerTimer = 248;
                    removeButton(34);
                    bannerShown = true;
                } else if (hintCount == 20 && hasButton(35)) {
                    bannerTimer = 249;
                    removeButton(35);
                    bannerShown = true;
                } else if (hintCount > 20) {
                    hintCount = 0;
                }
                break;
            case 5:
                if (stageIndex == 1 && markerLevel >= 5 && hasButton(44)) {
                    bannerTimer = 250;
                    removeButton(44);
                    bannerShown = true;
                }
                break;
            case 7:
                if (hasButton(38)) {
                    bannerTimer = 251;
                    removeButton(38);
                    bannerShown = true;
                }
                break;
            case 8:
                if (hasButton(41)) {
                    bannerTimer = 252;
                    removeButton(41);
                    bannerShown = true;
                }
                break;
        }
    }

    /**
     * Per-frame logic by state. States 2 and 3 do nothing here, and state 6 has logic but no
     * drawing in updateStateLate.
     */
    private static void updateState() throws Exception {
        switch (gameState) {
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
     * Drawing counterpart of updateState, keyed on the same gameState.
     */
    private static void updateStateLate() throws Exception {
        switch (gameState) {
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
        gridVisible = showGrid;
        canExit = !blockExit;
    }

    /**
     * Every entry resets the dialog page, tick counter and input lock. States that show text fill
     * dialogLines, then re-enter as state 5, which shows dialogLines[0]. setFlags must run before
     * that re-entry because state 5 reads canExit.
     */
    private static void enterState(int state) {
        dialogDone = false;
        inputBusy = true;
        gameState = state;
        gridHeight = 0;
        stateTicks = 0;
        if (gameState == 5) {
            message = dialogLines[gridHeight];
            setPageType(0);
            // A dialog that cannot be exited starts at 20 ticks.
            if (!canExit) {
                stateTicks = 20;
            }
        } else if (state == 13) {
            changeScene(6, 0, 0);
        } else if (state == 14) {
            startNewGame();
        } else if (state == 9) {
            dialogLines = new String[1];
            if (Board.remaining > 0) {
                setFlags(true, false);
                dialogLines[0] = getString(2, 220 + difficultyIndex);
                dialogHeight = 4;
                delayTicks = -1;
                autoAdvance = false;
                showHints = false;
                // The last difficulty always sets askContinue. Its text becomes two pages only
                // when GameConfig.hasFeature() is true.
                if (difficultyIndex == 5) {
                    if (GameConfig.hasFeature()) {
                        dialogLines = new String[2];
                        dialogLines[0] = getString(2, 225);
                        dialogLines[1] = getString(2, 226);
                    }
                    askContinue = true;
                }
            } else {
                setFlags(false, false);
                dialogLines[0] = getString(2, 227);
                dialogHeight = 8;
                delayTicks = 13;
            }
            enterState(5);
        } else if (state == 1) {
            mode = 6;
            setMode(1);
            beginTransition(7, 0);
            groundHit = true;
            victoryKind = 2;
        } else if (state == 7) {
            mode = 6;
            setMode(2);
            beginTransition(7, 0);
            victoryKind = 3;
        } else if (state == 11) {
            dialogLines = new String[1];
            String[] args;
            (args = new String[1])[0] = getString(2, 207 + difficultyIndex);
            dialogLines[0] = formatMessage(getString(2, 200), args);
            dialogHeight = 12;
            delayTicks = -1;
            setFlags(true, false);
            enterState(5);
        } else if (state == 12) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 201 + difficultyIndex);
            dialogHeight = 8;
            delayTicks = -1;
            setFlags(false, false);
            enterState(5);
        } else if (state == 4) {
            // 无需处理
        } else if (state == 2) {
            dialogLines = new String[1];
            dialogLines[0] = getString(2, 186);
            dialogHeight = 4;
            forcedDialog = true;
            delayTicks = -1;
            // groundHit is set when entering state 1 and consumed here. It decides whether this
            // dialog can be exited, and it is cleared so the next entry blocks exit again.
            if (groundHit) {
                setFlags(true, false);
            } else {
                setFlags(true, true);
            }
            groundHit = false;
            enterState(5);
            // Saved after the dialog is set up, so it runs after the nested state-5 entry.
            persistState(4);
        } else if (state == 10) {
            audioPlayer.start(2, false);
            // Already 0 from the start of enterState.
            stateTicks = 0;
        }
    }

    private static void drawBackground() {
        backgroundImage.drawWithOffset(graphics, 0, 104, 104, 0, 0, 0);
    }

    /**
     * Full progress reset. Unlocking restarts at 1, unlike resetCursor, which clears only the slot
     * and mode.
     */
    private static void resetAll() {
        roundIndex = 0;
        difficultyIndex = 0;
        targetSlot = 0;
        modeIndex = 0;
        unlockedLevel = 1;
    }

    private static void resetCursor() {
        targetSlot = 0;
        modeIndex = 0;
    }
}
