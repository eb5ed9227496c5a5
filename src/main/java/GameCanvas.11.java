import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static int screenId;
    static final int gridSize = (Sprite.tileSize - 1) * 1 + 2;
    static final int panelTop = boardTop + 40;
    static final int[] levelTable;
    static int menuCursor;
    static int transitionTimer;
    static int phase;
    static int subPhase;
    static int pauseTimer;
    private static String resourcePath;
    private static short keyPressState;
    static int loadProgress;
    public static final int frameInterval;
    static int tickCount;
    static boolean isPaused;
    static boolean soundEnabled;
    static Sprite badgeSprite;
    static Widget menuPanel;
    static Widget confirmPanel;
    static boolean inputLocked;
    static int fadeLevel;
    static Sprite[] backgroundSprites;
    static Sprite cursorSprite;
    static Widget resumeButton;
    static Widget menuButton;
    static Widget tickerButton;
    static Widget shopButton;
    static Sprite cursorFrameSprite;
    static Sprite dialogFrameSprite;
    static Sprite doorA;
    static boolean hasText;
    static int revealedChars;
    static int textLength;
    static boolean bannerShown;
    static int gameState;
    static boolean gridVisible;
    static int activePanel;
    static int cursorX;
    static int mode2;
    static int targetSlot;
    static int modeIndex;
    static boolean useAltMode;
    static int cellX;
    static int cellY;
    static int pendingCell;
    static int stateId;
    static int nextStateId;
    static int returnStateId;
    static int fallbackStateId;
    static int stateTicks;
    static int animFrame;
    static boolean firedFlag;
    public static Board board;
    static boolean isCampaign;
    static int mode;
    static int state;
    static String message;
    static int tickCounter;
    static int[] chunkOffsets;
    static int targetCol;
    static int targetRow;
    static long timeLeft;
    static long timeMirror;
    static int lives;
    static int loseCount;
    static long bestTime2;
    static int sumCount;
    static int progressCount;
    static boolean isDone;
    static int subChoice;
    static boolean isHinted;
    static int comboCount2;
    static int bestCombo;
    static int eventData;
    static int flashTimer2;
    static int cursorY;
    static int minEmpty;
    static boolean cursorWrapped;
    static int bonusCount;
    static int bonusPoints;
    static boolean dialogDrawn;
    static int levelCount;
    static int levelNumber;
    static byte[][] levelData;
    static int destCol;
    static int destRow;
    static int bonusFrame;
    static boolean isAnimating;
    static int selectedSlot;
    static int lastFiredIndex;
    static int pageStart;
    static int pageEnd;
    static int scrollSpeed;
    static int scrollDelay;
    static boolean[] achievementDirty;
    static int hintX;
    static int hintY;
    static int hintWidth;
    static int hintHeight;
    static int bossCooldown;
    static int savedCellValue;
    public static Sprite activeFont;

    /**
     * isDone short-circuits to state 4 when selectFirstCell succeeds. Otherwise sumCount is the
     * current streak and progressCount keeps its highest value.
     */
    private static void tickPlay() throws Exception {
        if (menuPanel.isActive) {
            if (selectFirstCell()) {
                if (isDone) {
                    changeState(4);
                    return;
                }
            }
            if (isDone) {
                playEffect(15);
                lives++;
                sumCount++;
                if (sumCount > progressCount) {
                    progressCount = sumCount;
                }
                // levelTable rows are 4 wide, with two entries per modeIndex. The second entry of
                // the pair is the threshold for lives.
                if (isCampaign && lives >= levelTable[4 * mode2 + modeIndex * 2 + 1]) {
                    firedFlag = false;
                    shopButton.setState(0, false);
                    loseCount++;
                    changeState(11);
                    return;
                }
            } else {
                playEffect(16);
                sumCount = 0;
            }
            // When levelNumber has not reached levelCount+1, levelCount resets to 2 and the level
            // data is reloaded.
            if (timeLeft > 0L) {
                if (levelNumber >= levelCount + 1) {
                    levelCount++;
                } else {
                    levelCount = 2;
                    loadLevel(levelData);
                }
                // -1 means no time has been recorded yet. After that only a smaller elapsed time
                // replaces it. Elapsed time is timeMirror - timeLeft; for example, 900 - 700 gives
                // 200.
                if (bestTime2 == -1) {
                    bestTime2 = timeMirror - timeLeft;
                }
                if (isDone) {
                    bestTime2 = timeMirror - timeLeft < bestTime2 ? timeMirror - timeLeft : bestTime2;
                }
                timeMirror = timeLeft;
                loseCount++;
                stateTicks = 0;
                isDone = true;

                changeState(12);
            }
        }
    }

    private static void tickMenu() throws Exception {
           // Choosing subChoice 1 clears bannerShown on the next press, so the banner branch is
           // not taken twice in a row.
           if (wasJustPressed(16000 + 416) && confirmPanel.isActive) {
               if(subChoice == 1){
                       bannerShown=false;
               }
               // Pending achievements come before the banner, one per press. subChoice records
               // which of the two led to state 16.
               if (consumeFlag()) {
                    subChoice = 0;
                    changeState(16);
                    return;
               } else if (bannerShown) {
                       subChoice = 1;
                       changeState(16);
                       return;
               } else if (mode == 0) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (mode == 3) {
                    showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                if (isCampaign && mode == 3) {
                    beginTransition(25, 0);
                    targetSlot = levelTable[4 * mode2 + modeIndex * 2 + 1];
                    useAltMode = false;
                    persistState(4);
                    enterState(cursorX);
                    return;
                }
                } else if (mode == 4) {
                        showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
                } else if (mode == 5) {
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
                lastFiredIndex = i;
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
        if (cursorFrameSprite != null) {
            cursorFrameSprite.drawFrame(graphics, 16 + 6, x, y, 0, 0,
                    0);
        }
    }

    /**
     * The type is kept in minEmpty so refreshPanels can restore the matching animation. Type 3
     * leaves the animation alone, and other values only reset the reveal counters.
     */
    private static void setPageType(int type) {
        minEmpty = type;
        revealedChars = 0;
        textLength = message.length();
        comboCount2 = 0;
        hasText = true;

        if (type == 0) {
            if (gridVisible) {

                if (backgroundSprites != null) {
                    backgroundSprites[activePanel].setAnimation(2, true);
                    backgroundSprites[activePanel].setPosition(203 + 5, 158 + 3);
                }
            } else {
                if (doorA != null) {
                    doorA.setAnimation(2, true);
                    doorA.setPosition(203 + 5, 158 + 3);
                }
            }
            bestCombo = 39;
            eventData = 5 + 3;
            flashTimer2 = 128 + 8;
            cursorY = 52 + 3;
        }
        if (type == 1) {
            if (gridVisible) {
                if (backgroundSprites != null) {
                    backgroundSprites[activePanel].setAnimation(7, true);
                }
            } else {
                if (doorA != null) {
                    doorA.setAnimation(7, true);
                }
            }
            bestCombo = 25;
            eventData = 139 + 3;
            flashTimer2 = 80 + 8;
            cursorY = 54 + 3;
        }
        if (type == 2) {
            if (gridVisible) {
                if (backgroundSprites != null) {
                    backgroundSprites[activePanel].setAnimation(7, true);
                }
            } else {
                if (doorA != null) {
                    doorA.setAnimation(7, true);
                }
            }
            bestCombo = 67 + 3;
            eventData = 86 + 3;
            flashTimer2 = 80 + 8;
            cursorY = 54 + 3;
        }
        if (type == 3) {
            bestCombo = 4 + 3;
            eventData = 133 + 3;
            flashTimer2 = 87 + 8;
            cursorY = 62 + 3;
        }

    }

    /**
     * Type 0 uses animation 2. Every other type uses 7.
     */
    private static void refreshPanels() {
        if (minEmpty == 0) {
            if (gridVisible) {
                if (backgroundSprites != null) {
                    backgroundSprites[activePanel].setAnimation(2, true);
                }
            } else {
                if (doorA != null) {
                    doorA.setAnimation(2, true);
                }
            }
        } else {
            if (gridVisible) {
                if (backgroundSprites != null) {
                        backgroundSprites[activePanel].setAnimation(7, true);
                }
            } else {
                if (doorA != null) {
                    doorA.setAnimation(7, true);
                }
            }
        }
        hasText = true;
    }

    /**
     * Pages hold 5 wrapped lines. scrollData[0] is the line count and scrollData[2k+1] is the end
     * offset of line k. While hasText is set, characters are revealed 3 per tick, and a press
     * shows the rest of the page at once. Once the page is complete, a press moves on to the next
     * page if more lines remain.
     */
    private static void updateScroll() {
        short[] scrollData = activeFont.wrapText(message, flashTimer2);

        if (hasText) {
            if (wasJustPressed(16000 + 416)) {
                hasText = false;
                clearInput();
                return;
            }
        } else if ((comboCount2 + 1) * 5 < scrollData[0]) {
            if (wasJustPressed(16000 + 416)) {
                comboCount2++;
                if (isLastPageSingle()) {
                        revealedChars = scrollData[2 * (5 * comboCount2 - 1) - 1];
                }
                else {
                    revealedChars = scrollData[10 * comboCount2 - 1];
                }
                refreshPanels();
                clearInput();
                return;
            }
        }

        if (((comboCount2 + 1) * 5) >= scrollData[0]) {
            if (revealedChars < textLength) {
                revealedChars++;
                revealedChars++;
                revealedChars++;
            }
            if (revealedChars >= textLength) {
                hasText = false;
            }
        } else {
            short lastLineWidth = scrollData[2 * (comboCount2 + 1) * 5 - 1];
            if (revealedChars < lastLineWidth) {
                revealedChars++;
                revealedChars++;
                revealedChars++;
            }
            if (revealedChars >= lastLineWidth) {
                hasText = false;
            }
        }

    }

    private static void drawPage(int type) {
        int dialogOffsetY = 0;
        dialogDrawn = true;

        if (type == 1) {
            int negXS = 0;
            if (bonusFrame == 95 || bonusFrame == 109 || bonusFrame == 105 || bonusFrame == 157 || bonusFrame == 158) {
                bestCombo = 85;
                eventData = 66;
                negXS = -81;
                badgeSprite.drawModule(graphics, 46, 104, 104, 0);
            } else if (cellY > 4 || bonusFrame == 150 || bonusFrame == 136 || bonusFrame == 123
                    || bonusFrame == 124 || bonusFrame == 127) {
                dialogOffsetY = 99;
                negXS = 9;
                badgeSprite.drawModule(graphics, 48, 104, 104, 0);
            } else {
                badgeSprite.drawModule(graphics, 49, 104, 104, 0);
            }
            if (gridVisible) {
                backgroundSprites[activePanel].paintAt(228, eventData - dialogOffsetY - 13 - negXS + 3,
                        0, hasText);
            } else {
                doorA.paintAt(228, eventData - dialogOffsetY - 13 - negXS + 3,
                        0, hasText);
            }
        } else if(type == 0){
            // For the first 20 ticks only the sprite is drawn, without the frame or the text.
            if (stateTicks < 20) {
                if (gridVisible) {
                    backgroundSprites[activePanel].draw(false);
                } else {
                    doorA.draw(false);
                }
                return;
            }
            dialogFrameSprite.drawFrame(graphics, 2, 104, 104, 0, 0, 0);
            if (gridVisible) {
                backgroundSprites[activePanel].draw(hasText);
            } else {
                doorA.draw(hasText);
            }
        }else if (type == 3) {
            dialogOffsetY = 99;
            badgeSprite.drawModule(graphics, 48, 104, 104, 0);
            if (gridVisible) {
            backgroundSprites[activePanel].paintAt(228, eventData - dialogOffsetY - 52, 0, hasText);
            } else {
                doorA.paintAt(228, eventData - dialogOffsetY - 52, 0, hasText);
            }
        } else if (type == 4) {
            dialogOffsetY = 101;
            badgeSprite.drawModule(graphics, 48, 104, 104, 0);
            if (gridVisible) {
            backgroundSprites[activePanel].paintAt(228, eventData - dialogOffsetY - 17 + 7, 0, hasText);
            } else {
                doorA.paintAt(228, eventData - dialogOffsetY - 17 + 7, 0, hasText);
            }
        } else if (type == 5) {
            dialogOffsetY = 16 + 8;
            badgeSprite.drawModule(graphics, 46, 104, 104, 0);
            if (gridVisible) {
                backgroundSprites[activePanel].paintAt(228, eventData + 40 + 8, 0, hasText);
            } else {
                doorA.paintAt(228, eventData + 40 + 8, 0, hasText);
            }
        } else if (type == 6) {
            badgeSprite.drawModule(graphics, 45, 104, 104, 0);
        }
        int i;
        i = eventData - dialogOffsetY - 0;
        if (type == 4 && mode == 7) {
            i += 0;

        }
        activeFont.setStyle(0);
        short[] scrollData = activeFont.wrapText(message, flashTimer2);
        int onPage = 5 * comboCount2;
        int perPage = 5;
        if ((comboCount2 + 1) * 5 < scrollData[0]) {
            perPage = 5;

        }
        if (isLastPageSingle()) {
            if (comboCount2 == (scrollData[0] / 5)) {
                onPage = 5 * comboCount2 - 1;
                perPage = 5;
            } else if (comboCount2 == (scrollData[0] / 5) - 1) {
                onPage = 5 * comboCount2;
                perPage = 4;
            }
        }
        // This cursor check and the page bounds above read scrollData[0] before the truncation
        // below shrinks it, so they still see the full line count. Moving the truncation earlier
        // would change both.
        if ((!hasText && (((comboCount2 + 1) * 5) < scrollData[0]))
                || (shouldShowHint())) {
            if (message.compareTo(getString(2, 210 + 16)) != 0) {
                drawCursor(70 + bestCombo, i + cursorY - 13);
            }
        }

        // While the text is still being revealed, the wrapped layout is cut down in place. The
        // loop counts the lines whose end offset revealedChars has already passed, caps that count
        // at the real line count, and then puts revealedChars in as the end of the last visible
        // line. For example, with line ends 10, 22 and 30 and revealedChars 15, two lines remain:
        // the first is drawn whole and the second stops at character 15.
        if (hasText) {
            // Cut the visible text at the number of characters revealed so far
            int op = 1;
            for (int ij = 0; ij < scrollData[0]; ij++) {
                if (revealedChars > scrollData[ij * 2 + 1]) {
                    op++;
                } else {
                    break;
                }
            }
            if (op > scrollData[0]) {
                op = scrollData[0];
            }
            scrollData[(op - 1) * 2 + 1] = (short) revealedChars;
            scrollData[0] = (short) op;
        }

        activeFont.drawWrappedText(graphics, message, scrollData, bestCombo, i, onPage,
                perPage, 20);
    }

    /**
     * This is true only when the line count leaves exactly one line over a multiple of 5, at least
     * one full page comes before it, and that last line holds no space. For 11 lines the lone last
     * line is pulled back so it is shown with the line before it and is not left alone on a page.
     */
    private static boolean isLastPageSingle() {
        short[] scrollData = activeFont.wrapText(message, flashTimer2);
        int totalPages = scrollData[0] / 5;
        boolean isLastPage = (scrollData[0] % 5) == 1;
        boolean singleWordAtBeginning = false;
        if (isLastPage && totalPages > 0) {
            short lastLineStart = scrollData[(scrollData[0] - 2) * 2 + 1];
            String lastLine = message.substring(lastLineStart, message.length());
            singleWordAtBeginning = lastLine.indexOf(" ") == -1;
        }
        return singleWordAtBeginning;
    }

    /**
     * && binds tighter than ||. The mode part holds for mode 6, for mode 7 only when bossCooldown
     * is 9, or when gameState is 5.
     */
    private static boolean shouldShowHint() {
        if (((screenId == 8 || screenId == 23 || screenId == 15)
                && (mode == 6 || mode == 7 && bossCooldown == 9 || gameState == 5))) {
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
            chunkOffsets[i] = 0;
        }
    }

    private static void lockSlot(int which) {
        chunkOffsets[which] = 2;
    }

    private static void handleMenuInput3() throws Exception {
         if (wasJustPressed(1)) {
            switch (mode) {
                case 0:
                    if (state == 4) {
                        changeState(0);
                        if (!board.isFixed(cellX, cellY) && board.getValue(
                                cellX, cellY) != 0) {
                            transitionTo(nextStateId);
                        } else {
                            transitionTo(fallbackStateId);
                        }
                    } else if (state == 1) {
                        board.setMark(cellX, cellY, animFrame, 0);
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        menuButton.setState(4 + animFrame, true);
                    }
                    break;
                case 1:
                    if (state == 4) {
                        changeState(0);
                        if (!board.isFixed(cellX, cellY) && board.getValue(
                                cellX, cellY) != 0) {
                            transitionTo(nextStateId);
                        } else {
                            transitionTo(fallbackStateId);
                        }
                    }
                    // falls through to the sub-mode handling below
                case 2:
                    // Mode 1 reaches here after its own block, so these checks see whatever state
                    // changeState(0) has left.
                    if (tickCounter == 0) {
                        if (state == 4) {
                            changeState(0);
                            if (!board.isFixed(cellX, cellY) && board.getValue(
                                    cellX, cellY) != 0) {
                                transitionTo(nextStateId);
                            } else {
                                transitionTo(fallbackStateId);
                            }
                        }
                    } else if (tickCounter == 1) {
                        if (state == 4) {
                            changeState(0);
                            if (!board.isFixed(cellX, cellY) && board.getValue(
                                    cellX, cellY) != 0) {
                                transitionTo(nextStateId);
                            } else {
                                transitionTo(fallbackStateId);
                            }
                        } else if (state == 1) {
                            board.setMark(cellX, cellY, animFrame, 0);
                            animFrame--;
                            if (animFrame < 0) {
                                animFrame = 0;
                            }
                            menuButton.setState(4 + animFrame, true);
                        }
                    }
                    break;
                case 3:
                    if (state == 4) {
                        changeState(0);
                        if (!board.isFixed(cellX, cellY) && board.getValue(
                                cellX, cellY) != 0) {
                            transitionTo(nextStateId);
                        } else {
                            transitionTo(fallbackStateId);
                        }
                    } else if (state == 1) {
                        board.setMark(cellX, cellY, animFrame, 0);
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        menuButton.setState(4 + animFrame, true);
                    }
                    break;
                case 4:
                    if (state == 1) {
                        board.setMark(cellX, cellY, animFrame, 0);
                        animFrame--;
                        if (animFrame < 0) {
                            animFrame = 0;
                        }
                        menuButton.setState(4 + animFrame, true);
                    }
                    break;
                case 6:
                    if (isAnimating && state == 4) {
                           changeState(0);
                           if (!board.isFixed(cellX, cellY) && board.getValue(
                                   cellX, cellY) != 0) {
                               transitionTo(nextStateId);
                           } else {
                               transitionTo(fallbackStateId);
                           }
                       }
                    break;
                default:
                    break;
            }
        } else if (wasJustPressed(262144)) {
             switch (mode) {
                case 0:
                    if (state == 4) {
                        lockSlot(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    } else if (state == 1) {
                        lockSlot(0);
                        showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                    }
                    break;
                case 1:
                   lockSlot(2);
                    showMessage(20, new int[]{9, 8, -1, 66, 2, 2});
                    break;
                case 2:
                   if(tickCounter == 0){ 
                    lockSlot(2);
                    showMessage(20, new int[]{12, 8, -1, 75, 2, 2});
                   } else if (tickCounter == 1) {
                        if (state == 4) {
                            lockSlot(0);
                            showMessage(20, new int[]{5, 8, -1, 47, 2, 2});
                        } else if (state == 1) {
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
              switch (mode) {
                case 0:
                    if (state == 4) {
                        if (!board.isFixed(cellX, cellY)) {
                            snapshotCell();
                            changeState(1);
                        }
                    } else if (state == 1) {
                        changeState(4);
                    }
                    break;
                case 2:
                   if(tickCounter == 1) {
                            if (state == 4) {
                                if (!board.isFixed(cellX, cellY)) {
                                    changeState(1);
                                }
                            } else if (state == 1) {
                                changeState(4);
                            }
                        }
                    break;
                case 3:
                    if (state == 4) {
                        if (!board.isFixed(cellX, cellY)) {
                            if (board.canEdit(cellX, cellY)) {
                            snapshotCell();
                            changeState(1);
                            }
                        }
                    } else if (state == 1) {
                        changeState(4);
                    }
                    break;
                case 4:
                   if (state == 4) {
                            if (board.getValue(cellX, cellY) == 0) {
                                snapshotCell();
                                changeState(1);
                            }
                        } else if (state == 1) {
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
        targetCol = cellX;
        targetRow = cellY;
        boolean releasedFr = false;
        cursorWrapped = true;
        if (isKeyHeld(idx3)) {
            releasedFr = true;
            cellY--;
            if (cellY < 0) {
                cellY = 8;
            } else {
                cursorWrapped = false;
            }
        } else if (isKeyHeld(idx4)) {
            releasedFr = true;
            cellY++;
            if (cellY > 8) {
                cellY = 0;
            } else {
                cursorWrapped = false;
            }
        } else if (isKeyHeld(idx1)) {
            releasedFr = true;
            cellX--;
            if (cellX < 0) {
                cellX = 8;
            } else {
                cursorWrapped = false;
            }
        } else if (isKeyHeld(idx2)) {
            releasedFr = true;
            cellX++;
            if (cellX > 8) {
                cellX = 0;
            } else {
                cursorWrapped = false;
            }
        }
        // Board edits use targetCol/targetRow, the cell the cursor has just left, not the new
        // position. In state 0 the pending digit is placed there.
        if (releasedFr) {
            clearInput();
            if (state == 0) {
                if (stateId == returnStateId) {
                    // The old value is cleared, unmarked and counted out before the new one goes
                    // in, so that onValueCleared and onValuePlaced stay paired.
                    if (board.getValue(targetCol, targetRow) != 0) {
                        board.setValue(targetCol, targetRow, 0);
                        board.unmarkCell(targetCol, targetRow);
                        board.onValueCleared();
                    }
                    board.setValue(targetCol, targetRow, pendingCell);
                    board.markCell(targetCol, targetRow);
                    board.validateCell(targetCol, targetRow);

                    board.onValuePlaced();
                } else if (stateId == nextStateId) {
                    board.setValue(targetCol, targetRow, 0);
                    board.unmarkCell(targetCol, targetRow);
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
        targetCol = cellX;
        targetRow = cellY;
        {
            if (destCol > cellX) {
                cellX++;
                if (cellX > 8) {
                    cellX = 0;
                } else {
                    changeState(10);
                }
            } else if (destCol < cellX) {
                cellX--;
                if (cellX < 0) {
                    cellX = 8;
                } else {
                    changeState(10);
                }
            } else if (destRow > cellY) {
                cellY++;
                if (cellY > 8) {
                    cellY = 0;
                } else {
                    changeState(10);
                }
            } else if (destRow < cellY) {
                cellY--;
                if (cellY < 0) {
                    cellY = 8;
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
    private static void handleOptionInput() {
        int display = animFrame;
        if (wasJustPressed(1024)) {
            if ((animFrame) - 2 >= 0) {
                animFrame -= 2;
            } else {
                animFrame += 2;
            }
        } else if (wasJustPressed(2048)) {
            if ((animFrame) + 2 <= 3) {
                animFrame += 2;
            } else {
                animFrame -= 2;
            }
        } else if (wasJustPressed(4096)) {
            if (animFrame == 0) {
                animFrame = 1;
            } else if (animFrame == 1) {
                animFrame = 0;
            } else if (animFrame == 2) {
                animFrame = 3;
            } else if (animFrame == 3) {
                animFrame = 2;
            }

        } else if (wasJustPressed(8192)) {
            if (animFrame == 0) {
                animFrame = 1;
            } else if (animFrame == 1) {
                animFrame = 0;
            } else if (animFrame == 2) {
                animFrame = 3;
            } else if (animFrame == 3) {
                animFrame = 2;
            }
        }
        if (display != animFrame) {
            menuButton.setState(4 + animFrame, true);
        }
    }

    /**
     * Key masks 2 through 512 (bits 1 to 9) map to digits 1 to 9. If several are pressed, the
     * lowest bit wins.
     */
    private static void handleKeyPad() {
        isHinted = true;

        if (wasJustPressed(1 * 2)) {
            pendingCell = 1;
        } else if (wasJustPressed(1 * 4)) {
            pendingCell = 2;
        } else if (wasJustPressed(1 * 8)) {
            pendingCell = 3;
        } else if (wasJustPressed(1 * 16)) {
            pendingCell = 4;
        } else if (wasJustPressed(1 * 32)) {
            pendingCell = 5;
        } else if (wasJustPressed(1 * 64)) {
            pendingCell = 6;
        } else if (wasJustPressed(1 * 128)) {
            pendingCell = 7;
        } else if (wasJustPressed(1 * 256)) {
            pendingCell = 8;
        } else if (wasJustPressed(1 * 512)) {
            pendingCell = 9;
        } else {
            // In state 0 pendingCell is kept so handleCursorMove can still drop it on the cell it
            // leaves. In every other state it is reset to 0.
            isHinted = false;
            if (!(state == 0)) {
                pendingCell = 0;
            }
        }

    }

    /**
     * The ids are compared in this order, so if two of them are equal the earlier branch wins.
     */
    private static void transitionTo(int targetState) {

        stateId = targetState;
        if (targetState == returnStateId) {
            if (mode != 6) {
                snapshotCell();
            }
            if (mode == 4) {
                if (isPortrait()) {
                    resumeButton.setState(1, false);
                } else {
                    resumeButton.setState(2, false);
                }
            } else {
                menuButton.setState(1, false);
            }
            tickerButton.setState(0, false);
        } else if (targetState == fallbackStateId) {
            resumeButton.setState(0, false);
            tickerButton.setState(3, false);
        } else if (targetState == nextStateId) {
            // An exception from the effect is swallowed so the snapshot and button updates below
            // still run.
            try {
                playEffect(10);
            } catch (Exception e) {
            // a failing effect is ignored
            }
            snapshotCell();
            menuButton.setState(2, false);
            tickerButton.setState(2, false);
        }

    }

   /**
    * bonusCount is capped at 4, so the panel state stays between 3 and 5. Rows 0 to 2 and 6 to 8
    * use rowY(4), and the middle rows use rowY(1).
    */
   static void advanceLevel2() {
       if (mode == 0) {
           if (cellY < 3 || cellY >= 6) {
                   bonusPoints = rowY(3 + 1);
               } else {
                   bonusPoints = rowY(1);
               }
               bonusCount++;
               if (bonusCount > 4) {
                   bonusCount = 4;
               }
               menuPanel.setState(2 + (bonusCount - 1), false);
        }
    }

}
