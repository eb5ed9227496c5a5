import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * All draw methods use this field, so it must be set before they run.
     */
    public static Graphics graphics = null;

    static int screenId;

    static int frameCounter;
    /**
     * For example, a frameCount of 5 gives 6 here and 46 for leftBound.
     */
    final static int gridSize = (Sprite.frameCount - 1) * 1 + 2;
    
    final static int leftBound = gridSize + 40;
    
    /**
     * The ranking, in minutes as a matrix.
     */
    public final static int[][] enemyTable;
    /**
     * The ranking thresholds, in percent, as a matrix.
     */
    public final static int[][] itemTable;
    /**
     * The rankings as arrays
     */
    static int[] animX, animY;
    static int level;
    static boolean paused3;
    static int cursorRow3;
    static int counter2;

    private static InputStream resourceStream;
    private static short dataEnd;
    private static byte[] fileBuffer;
    static int elapsedTicks;
    static long bestTime;
    static int cellValues[];

    public static int bestTime3;
    public static int hintLevel;
    static boolean hintPending;
    static Sprite backSprites;
    static Sprite enemyK;
    static Sprite boardSprite2;
    static Animation animA;
    static Animation menu;
    static boolean animating;
    static boolean confirmReset;
    final static int[][] bonusTable;
    static int[] cellCursor;
    static boolean boosted;
    static boolean boardComplete;
    static boolean gameActive;
    static Sprite backgroundSprite;
    static Sprite frameSprites;
    static Sprite iconSprite;
    static Sprite candidateSprites;
    static Animation cardAnim;
    static Animation clearButton;
    static Animation playButton;
    static Animation downAnim;
    static Animation cellButton;
    static Animation barAnim;
    static Animation difficultyMenu;
    static Animation exitMenu;
    static Animation cursorPanel;
    static Animation clearButton2;
    static Animation bossAnim;
    static Sprite cellSprites;
    static int currentLevel;
    static int colorScheme;
    static int difficulty2;
    static int[] buttonX;
    /**
     * The cursor column
     */
    static int cursorCol;
    static int cursorRow2;
    static int animFrame2;
    static int buttonState;
    static int buttonReleased;
    static int bannerTimer2;
    static int optionIndex;
    /**
     * Defines if the timer is shown
     */
    static boolean flagK;
    public static Board board;
    static boolean changed;
    /**
     * Defines the game state
     */
    static int screenState;
    static int actionCode;
    static int animTimer;

    static int[] chunkOffsets;
    static int bonusTimer;
    static int bytesWritten;
    static int colIndex;

    static int boardOriginX;

    static int undoCount;
    static int saveX;
    static int saveY;
    /**
     * The value of the cell stored for undo
     */
    static int checksum;

    /**
     * The states of the cell stored for undo
     */
    static short[] counters;

    static long elapsedMillis;
    static int lastMove;
    static int dropTicks;
    static int frameIndex;
    static boolean bossMode;
    static int blinkTimer;
    static boolean isHintAllowed;
    static int bonusTimer3;
    static int bonusPoints;
    static boolean brightness;
    static int bonusCount2, bonusTimer2;

    static int bonusCount3;

    static int boardRevision;

    static int bonusFrame;
    static int actionType;
    static int highlightColumn;
    static int bossCooldown;

    static int bannerTimer3;

    static int bossSpeed;
    static int scrollOffset;
    static int scrollLimit;
    static int keyRepeatDelay;
    static int lastKeyCode;
    static int pressedKeyCode;
    static int textPage;
    static int textPageCount;
    static int textLineCount;
    static int splashTimer;
    static int loadStep;
    static int loadTotal;
    static int soundVolume;
    static int vibrationTimer;
    public static Sprite noteSprites;
    static Sprite currentFont;
    static boolean inputBusy;

    private static void changeState(int newState) {
        // State 16 saves before any field below is touched, then reaches its own branch at the end
        // of the chain.
        if (newState == 16 ) {
            saveProgress();

        }
        actionCode = newState;
        inputBusy = true;

        if (newState == 6) {

            difficultyMenu.play(1, false);
            board.clear();
            // lastMove counts only when the screen state is 0, 2 or 3.
            if(screenState==0||screenState==2||screenState==3)
          lastMove++;
            bannerTimer2 = 0;

        } else if ((newState == 33) && (bonusTimer3 != 0)) {
            // A positive bonusTimer3 picks clip 2 + (bonusTimer3 - 1): 1 gives clip 2 and 3 gives
            // clip 4. Negative values fall back to clip 2, and zero is handled by the next branch
            // with clip 13.
            if (bonusTimer3 > 0) {
                animA.play(2 + (bonusTimer3 - 1), false);
            } else {
                animA.play(2, false);
            }
            // Rows 0-2 and 6-8 both use rowY(4) = 113. Rows 3-5 use rowY(1) = 62.
            if (cursorRow2 < 3) {
                bonusPoints = rowY(4);
            } else if (cursorRow2 < 6) {
                bonusPoints = rowY(1);
            } else {
                bonusPoints = rowY(4);
            }

        } else if ((newState == 33) && (bonusTimer3 == 0)) {

            animA.play(13, false);

            if (cursorRow2 < 3) {
                bonusPoints = rowY(4);
            } else if (cursorRow2 < 6) {
                bonusPoints = rowY(1);
            } else {
                bonusPoints = rowY(4);
            }
        } else if ((newState == 7)) {
            difficultyMenu.play(0, false);
        } else if ((newState == 1)) {
            optionIndex = 0;
            cellButton.play(4 + optionIndex, true);
        } else if ((newState == 8)) {
            // -101 keeps counter2 away from -100, the value at which drawCells limits itself to
            // the three columns around the cursor.
            counter2 = -101;
            bonusTimer = 0;

            if (screenState == 4) {
                bannerTimer2 = 0;
                if (Board.remaining > 0) {

                    saveProgress();

                    // Sound failures are swallowed so the state change and the exit clip still go
                    // ahead.
                    try {
                        playSoundSlot(1);
                    } catch (Exception e) {
                    }
                    exitMenu.play(1, false);
                } else {

                    saveProgress();

                    try {
                        playSoundSlot(2);
                    } catch (Exception e) {
                    }
                    exitMenu.play(2, false);
                }
            } else {
                cursorPanel.play(0, false);

            }
        } else if ((newState == 9)) {
            bytesWritten = 0;
        } else if ((newState == 10)) {
            board.commit();
            colIndex = 0;

        } else if ((newState == 0)) {
            boardOriginX = 0;

        } else if ((newState == 2)) {
            bannerTimer2 = 0;

            if (board.dirty) {

                try {
                    playEffect(9);
                } catch (Exception e) {
                }

                barAnim.play(0, false);
            } else {
                barAnim.play(8, true);
            }
        } else if ((newState == 4)) {
            board.commit();

            if (screenState != 6) {
                cellButton.play(0, true);
            }

            // The nested changeState(31) overwrites actionCode, so after this block actionCode is
            // 31, not 4. placeCursor runs after that switch.
            if (screenState == 4 && isPortrait() == false) {
                changeState(31);
                int pos = currentLevel + 2;
                if (changed) {
                    pos = difficulty2 + 1;

                }
                placeCursor( pos);

            }

            // Likewise this leaves actionCode at 14. The check reads screenState, which the nested
            // call above does not change.
            if (screenState == 5) {
                changeState(14);
            }

        } else if ((newState == 3)) {
            cellButton.play(0, true);
        } else if ((newState == 13)) {

            cardAnim.play(0, false);

            clearButton.play(0, false);
            playButton.play(0, false);
            downAnim.play(0, false);

        } else if ((newState == 30)) {

            bannerTimer2 = 0;
            barAnim.play(8, true);

        } else if ((newState == 31)) {
        } else if ((newState == 32)) {

            try {
                playEffect(13);
            } catch (Exception e) {
            }
            exitMenu.play(0, false);
            bannerTimer2 = 0;

        } else if ((newState == 12)) {
            bannerTimer2 = 0;

        } else if ((newState == 15)) {
            bannerTimer2 = 0;

        } else if ((newState == 16)) {

            try {
                playEffect(22);
            } catch (Exception e) {
            }

            menu.play(0, false);

        } else if ((newState == 18)) {

            cellButton.play(3, true);
        }

    }

    private static void setScreen(int newMode) {
        screenState = newMode;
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
        int time2 = (int) (elapsedMillis / 1000) / 60;

        // Scans from the highest index down and keeps the first threshold still above the time. If
        // none is, rank stays 0. The stored value is 1 to 10.
        for (int i = 9; i >= 0; i--) {
            if (time2 < enemyTable[currentLevel][i]) {
                rank = i;
                break;
            }
        }

        pushHistory(0, rank + 1);

        rank = 0;
        // Percentage of moves not counted in dropTicks: 40 moves and 10 drops give 75. With
        // lastMove 0, safeDivide returns the numerator unchanged.
        time2 = safeDivide((lastMove - dropTicks) * 100, lastMove);

        // Takes the first threshold, from index 9 down, that the percentage reaches.
        for (int i = 9; i >= 0; i--) {
            if (time2 >= itemTable[currentLevel][i]) {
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
            animX[i] = -1;
            animY[i] = -1;
        }
        animX[0] = 0;
        animY[0] = 0;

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
                    animX[i + 1] = animX[i];
                }
                animX[0] = value;
                break;
            case 1:
                for (int i = 19; i >= 0; i--) {
                    animY[i + 1] = animY[i];
                }
                animY[0] = value;
        }

    }

    /**
     * initializes CURSOR
     */
    private static void resetCursor2() {
        cursorCol = 0;
        cursorRow2 = 0;
    }

    /**
     * Stores the cursor cell for undo
     */
    private static void snapshotCell() {
        // Only one level of undo: a new snapshot replaces the previous cell, its four mark states
        // and its value.
        undoCount = 1;
        saveX = cursorCol;
        saveY = cursorRow2;

        for (int i = 0; i < 4; i++) {
            counters[i] = board.stateAt(cursorCol, cursorRow2, i);
        }
        checksum = board.valueAt(cursorCol, cursorRow2);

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
        if (buttonX[1] == 5) {
            return true;
        } else if (buttonX[1] == -1) {
            if (isMenuLocked() && (changed) == false) {
                return true;
            }

        }
        return false;
    }


    private static void drawBoard() throws Exception {
        // renderBoard sets bonusTimer2 to 1 while actionCode is 9 and to 0 otherwise. During that
        // reveal only the blank board and the frame are drawn here.
        if (bonusTimer2 != 0 && actionCode == 9) {

            if (colorScheme != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            // The 155 x 155 fill spans x 25-180 and y 33-188, covering every cell position from
            // colX and rowY.
            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);
            if (!(screenState == 4 || isPhaseTwo() )) {
                frameSprites.draw(graphics,0, 104, 104, 0);
            } else {
                frameSprites.draw(graphics,0, 104, 104, 0);

            }
            return;
        }

        // bonusCount2 holds the board revision last drawn with the background sprite. The sprite
        // is redrawn only when the revision changes or brightness is set.
        if (brightness == false && boardRevision == bonusCount2) {
            if (counter2 != -100) {

                if (colorScheme != 1) {
                    graphics.setColor(255, 255, 255);
                } else {
                    graphics.setColor(247, 246, 215);
                }
                graphics.fillRect(25, 33, 155, 155);

                graphics.fillRect(25, 33, 155, 155);
            }

        } else {
            bonusCount2 = boardRevision;

            backgroundSprite.draw(graphics,0, 104, 104, 0);

            if (colorScheme != 1) {
                graphics.setColor(255, 255, 255);
            } else {
                graphics.setColor(247, 246, 215);
            }

            graphics.fillRect(25, 33, 155, 155);

            graphics.fillRect(25, 33, 155, 155);

        }

        if (!(screenState == 4 || isPhaseTwo() )) {
            iconSprite.draw(graphics,1, 104, 104, 0);
            iconSprite.draw(graphics,0, 104, 104, 0);
        } else {
            iconSprite.draw(graphics,28, 104, 104, 0);
        }
        if (screenId == 8 && !isResultShown()) {
            drawCellOverlays();
        }

        if (screenId == 8 && actionCode != 9) {
            drawCellOverlays();
        }

        if ((counter2 != -100 || brightness)) {
            {
                frameSprites.draw(graphics,0, 104, 104, 0);

            }
        }

        drawMarkers();

        drawSelection();
        if (actionCode == 1 && !isSpecialMode() && screenId == 8) {
            cellButton.show(colX(cursorCol), rowY(cursorRow2), 0, true);
        }
    }

    /**
     * Draw a row column or box
     */
    private static void drawCellOverlays() throws Exception {

        if (isSpecialMode()) {
            return;
        }

        if (actionCode == 50) {
            if (isPhaseFour() && actionType == 1) {

                clearButton2.reset();
                clearButton2.show(colX(2), rowY(2), 0, false);
                clearButton2.show(colX(8), rowY(2), 0, false);
                clearButton2.show(colX(4), rowY(4), 0, false);
                clearButton2.show(colX(6), rowY(4), 0, false);
                clearButton2.show(colX(1), rowY(5), 0, false);
            }
            if (isPhaseThree() && actionType == 1) {

                clearButton2.reset();
                clearButton2.show(colX(2), rowY(2), 0, false);
            }

            return;
        }

        if (screenState == 3 || screenState == 5) {
            if (actionCode == 9) {
                return;
            }
            if (actionCode == 8) {
                return;
            }
            if (actionCode == 11) {
                return;
            }

            boolean hasCandidates = false;

            //highlight
            for (int col = 0; col < 9; col++) {
                for (int j = 0; j < 9; j++) {
                    if (board.isHighlighted(col, j)) {
                        {
                            candidateSprites.draw(graphics,0, colX(col), rowY(j), 0);

                        }
                    } else if ((board.isGiven(col, j) && actionCode == 2) == false) {

                        if (board.isEditable(col, j) && !board.isConflict( col, j)) {
                            if (actionCode == 0) {
                                continue;
                            }
                            hasCandidates = true;
                            clearButton2.show(colX(col), rowY(j), 0, false);

                        }

                    }
                }
            }

            if (hasCandidates) {
                clearButton2.reset();
            }

        } else {

            if (actionCode != 10 || isHintAllowed) {
                // && binds tighter than ||, so brightness alone is enough to keep drawing.
                if ((acceptsInput() && counter2 != -100 || brightness) == false) {
                    return;
                }
                //highlight selected
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 9; row++) {

                        // In bossMode a diagonal also lights up, but only while the cursor lies on
                        // it: col == row, or col + row == 8.
                        if (Board.inCursorCol(col, cursorCol)
                                || Board.inCursorRow(row, cursorRow2)
                                || Board.inCursorBox(col, row, cursorCol, cursorRow2)
                                || (bossMode && cursorCol == cursorRow2 && col == row)
                                || (bossMode && cursorCol + cursorRow2 == 8 && col + row == 8)) {

                            if (actionCode == 30 && col == cursorCol && row == cursorRow2 && bannerTimer2 < 1) {
                               
                                barAnim.show( colX(col), rowY(row), 0, true);
                            } else {
                                {
                                    {
                                        if (board.isLocked(col, row) && actionCode == 2) {

                                            if (Board.inCursorBox(col, row, cursorCol, cursorRow2)) {
                                                barAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                            } else {
                                                barAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                            }
                                        } else if (board.isGiven(col, row) && actionCode == 2) {
                                           
                                            barAnim.show(colX(col), rowY(row), 0, false);

                                        } else if (actionCode == 0) {
                                            // The bar clip is used while a key is held
                                            // (buttonState differs from buttonReleased) or on the
                                            // cursor cell. Otherwise the static candidate frames
                                            // are drawn.
                                            if (buttonState != buttonReleased || (col == cursorCol && row == cursorRow2)) {
                                                if (Board.inCursorBox(col, row, cursorCol, cursorRow2)) {
                                                    barAnim.showAt( 0, colX(col), rowY(row), 0, false);

                                                } else {
                                                    barAnim.showAt( 1, colX(col), rowY(row), 0, false);

                                                }

                                            } else if (Board.inCursorBox(col, row, cursorCol, cursorRow2)) {

                                                candidateSprites.draw(graphics,0, colX(col), rowY(row), 0);

                                            } else {

                                                candidateSprites.draw(graphics,1, colX(col), rowY(row), 0);

                                            }

                                        } else {

                                            if (Board.inCursorBox(col, row, cursorCol, cursorRow2)) {
                                                candidateSprites.draw(graphics,0, colX(col), rowY(row), 0);

                                            } else {
                                                candidateSprites.draw(graphics,1, colX(col), rowY(row), 0);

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
        if (actionCode == 8 || actionCode == 11 || actionCode == 7 || actionCode == 6
                || actionCode == 9 || actionCode == 13) {
            return false;
        }
        if (actionCode == 32) {
            return false;
        }

        return true;

    }

    private static void drawSelectionHighlights() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                if (Board.inCursorCol(col, cursorCol)
                        || Board.inCursorRow(row, cursorRow2)
                        || Board.inCursorBox(col, row, cursorCol, cursorRow2)) {

                    if (Board.inCursorBox(col, row, cursorCol, cursorRow2)) {
                        
                            candidateSprites.draw(graphics,5, colX(col), rowY(row), 0);
                        

                    } else {
                        candidateSprites.draw(graphics,4, colX(col), rowY(row), 0  );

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
        switch (screenState) {
        case 0:
            start = 2;
            break;
        case 1:
            start = 16;
            break;

        case 2:
            if (animTimer == 0) {
                start = 16;
            } else if (animTimer == 1) {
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
                if (chunkOffsets[i] > 0) {
                    continue;
                }

                // Negative entries are reset to 0 here.
                chunkOffsets[i] = 0;
                // bonusFrame 123, 127 and 124 blink markers 0, 1 and 2 respectively, and only in
                // phase one.
                if (isBlinkOn() && bonusFrame == 123 && isPhaseOne() && i == 0) {
                    iconSprite.draw(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && bonusFrame == 124 && isPhaseOne() && i == 2 ) {
                    iconSprite.draw(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (isBlinkOn() && bonusFrame == 127 && isPhaseOne() && i == 1 ) {
                    iconSprite.draw(graphics,start + i + 3, 104, 104, 0);
                    continue;
                } else if (screenState == 6 && isBlinkOn() && highlightColumn != -1) {

                    iconSprite.draw(graphics,start + i + 3, 104, 104, 0);
                    continue;
                }

                iconSprite.draw(graphics,start + i, 104, 104, 0);
            }

            // Each frame takes one off the countdown, so a marker stays highlighted for as many
            // frames as its entry held.
            for (int i = 0; i < 3; i++) {
                if (chunkOffsets[i] > 0) {
                    chunkOffsets[i]--;

                    iconSprite.draw(graphics,start + i + 3, 104, 104, 0);
                }
            }
        }

        if ((screenState == 4 || isPhaseTwo() ) && screenId != 20) {
            if (isPhaseTwo()) {

                drawActionEffects();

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
            if (!(screenState == 4 || isPhaseTwo() )) {
                iconSprite.draw(graphics,14, 104, 104, 0);
            }

            if (isPhaseFour()) {
                iconSprite.draw(graphics,15, 104, 104, 0);

                if (actionType != 2 || isBlinkOn()) {

                    drawMenuText(currentFont, 0, "100",
                            73, 5, 17);
                }

                if (actionType != 3 || isBlinkOn()) {
                    drawMenuText(currentFont, 0, "1/5", 161, 9, 3);
                }

            }
            if (isPhaseThree()) {
                iconSprite.draw(graphics,15, 104, 104, 0);

            
                if (actionType != 2 || isBlinkOn()) {
                    drawMenuText(currentFont, 0, "100",
                            73, 5, 17);
                }

                if (actionType != 3 || isBlinkOn()) {
                    drawMenuText(currentFont, 0, "1", 161, 9, 3);
                }

            }
            
            if (flagK) {
                if (screenState == 3) {
                    drawSolvedCount();
                }
                if (screenState == 5) {
                    drawLevelProgress();
                }

                if (screenState == 3 || screenState == 5) {
                    // Under 15 seconds the count is skipped on every seventh frameIndex, so it
                    // flickers. From 15 seconds on it is always drawn.
                    if ((elapsedMillis / 1000) >= 15) {
                        drawMenuText(currentFont, 0, "" + (elapsedMillis / 1000),
                                73, 5, 17);
                    } else if (frameIndex % 7 != 0) {

                        drawMenuText(currentFont, 0, "" + (elapsedMillis / 1000),
                                73, 5, 17);
                    }
                } else {

                    drawMenuText(currentFont, 0, formatTime(elapsedMillis / 1000),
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
        bonusTimer2 = 0;

        if (actionCode == 9) {
            bonusTimer2++;
            for (int col = 0; col < 9; col++) {
                int want = bytesWritten - (5 * col);
                if (want > 0) {
                    int canDraw = want / 1;
                    // The clamp keeps pos from dropping below 0. Once a line has had frameCount -
                    // 1 counts it stays on frame 0.
                    if (canDraw > (Sprite.frameCount - 1)) {
                        canDraw = (Sprite.frameCount - 1);
                    }

                    int pos = (Sprite.frameCount - 1) - canDraw;
                    for (int row = 0; row < 9; row++) {
                        if (grid.isVisible(row, col) == false) {
                            continue;
                        }

                        drawSpriteCell(graphics, grid.valueAt(row, col), pos, colX(row), rowY(col),
                                 cellStyle(grid, row, col));
                    }
                }

            }

        } else if (actionCode == 8) {
            if (screenState == 1) {
                drawCells(graphics, grid);
                drawTitle();
            } else if (screenState == 4) {
                drawCells(graphics, grid);
                // changeState(8) resets bonusTimer to 0, so on the next pass it jumps to leftBound
                // and no clip is shown that frame.
                if (bonusTimer < leftBound) {
                    bonusTimer = leftBound;
                    return;
                }
                // drawTitle can only follow after 30 more counts and once exitMenu has finished.
                if (bonusTimer < leftBound + 30) {

                    exitMenu.show(104, 104, 0, false);

                } else {
                    exitMenu.show(104, 104, 0, false);

                    if (exitMenu.finished) {
                        drawTitle();
                    }
                }

            } else {
                drawCells(graphics, grid);
                brightness = true;
                cursorPanel.show(104, 104, 0, true);

                if (cursorPanel.finished) {
                    drawTitle();
                }
            }

        } else if (actionCode == 11) {
            drawCells(graphics, grid);
            brightness = true;

            if (screenState == 3) {
                // Only a positive threshold counts. With 0 or less the boss clip plays instead.
                if (bonusTable[3][cellCursor[3]] > 0 && bonusCount3 >= bonusTable[3][cellCursor[3]]) {

                    exitMenu.show(104, 104, 0, true);
                    if (exitMenu.finished) {
                        drawTitle();

                    }
                } else {
                    bossAnim.show(104, 104, 0, true);
                    if (bossAnim.finished) {
                        drawTitle();

                    }
                }
            } else if (changed) {

                // An elapsedMillis of 0 or less selects bossAnim.
                if (elapsedMillis <= 0) {
                    bossAnim.show(104, 104, 0, true);
                    if (bossAnim.finished) {
                        drawTitle();
                    }

                } else {
                    cursorPanel.show(104, 104, 0, true);
                    if (cursorPanel.finished) {
                        drawTitle();

                    }
                }

                if (cursorPanel.finished) {
                    drawTitle();
                }

            } else {
                bossAnim.show(104, 104, 0, true);
                if (bossAnim.finished) {
                    drawTitle();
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
        if ((frameCounter % 15) > 6) {
            return true;
        } else {
            return false;
        }
    }


    private static void drawCells(Graphics graphics, Board grid) throws Exception {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // skip current cell for animation
                if (actionCode == 6
                        && col == board.focusCol && row == board.focusRow) {
                    continue;
                }
                //cell hidden
                if (col == cursorCol && row == cursorRow2) {
                    if (actionCode == 0) {
                        // The cursor cell stays blank while a key is held in action 0.
                        if (buttonState != buttonReleased) {
                            continue;
                        }

                    }

                }

                if (col == cursorCol && row == cursorRow2 && actionCode == 30 && bannerTimer2 < 1) {

                    drawSprite(graphics, cellSprites,  2,
                            animFrame2, colX(col), rowY(row));
                } else if (grid.isLocked(col, row)
                        && actionCode == 2) {

                    drawSprite(graphics, cellSprites,  cellStyle(grid, col, row), grid.valueAt(col, row),
                           colX(col), rowY(row));

                } else if (grid.isGiven(col, row)) {
                    if (actionCode == 50) {
                        // hidden while blinking
                        if (!isBlinkOn()) {
                            continue;
                        }

                    }

                    drawSprite(graphics, cellSprites,  cellStyle(grid, col, row), grid.valueAt(col, row),
                             colX(col), rowY(row));
                } else if (col == cursorCol && row == cursorRow2 && actionCode == 1) {

                    // There are four mark slots. 0 is empty, and any other value n draws note
                    // frame n - 1.
                    for (int i = 0; i < 4; i++) {
                        short target = board.stateAt(col, row, i);
                        if (target == 0) {
                            continue;
                        }

                      noteSprites.draw(graphics, target - 1,
                                 
                                 cellX(col, i), cellY(row, i), 0);

                    }

                } else if (grid.isSelected( col, row)) {
                    for (int i = 0; i < 4; i++) {
                        short target = board.stateAt(col, row, i);
                        if (target == 0) {
                            continue;
                        }

                        noteSprites.draw(graphics, target - 1,
                                  cellX(col, i), cellY(row, i), 0);

                    }
                } else if ((counter2 != -100 || brightness)) {
                    drawSprite(graphics, cellSprites,  cellStyle(grid, col, row), grid.valueAt(col, row),
                             colX(col), rowY(row));

                } else {
                    {
                        // With counter2 at -100 and brightness off, only the cursor column and its
                        // two neighbours are drawn.
                        if (col == cursorCol - 1 || col == cursorCol + 1 || col == cursorCol) {
                            drawSprite(graphics, cellSprites,  cellStyle(grid, col, row), grid.valueAt(col, row),
                                     colX(col), rowY(row));

                        }
                    }
                }

            }
        }
    }


}
