import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static int screenId;
    public static final int[] stepOrder = {2, 4, 0};
    /**
     * This equals Sprite.unitWidth + 1.
     */
    static final int gridSize = (Sprite.unitWidth - 1) * 1 + 2;
    static final int gridHeight = GameCanvas.baseOffset + 40;
    static final int gridWidth = Sprite.unitWidth;
    public static final int[][] animFrames;
    public static final int[][] itemTable;
    static int cameraX;
    static boolean menuFocus;
    static int tickCount;
    static Random random;
    public static int pendingAction;
    static int cursorX;
    static boolean quitRequested;
    static Sprite iconSprite;
    static Sprite cardSprites;
    static Sprite cursorSprite;
    static Sprite cursorSprite2;
    static Sprite arrowLayer;
    static Sprite boardSprite2;
    static Animation menuAnimation;
    static Animation upArrowAnim;
    static Animation downArrowAnim;
    static boolean isEditing;
    static boolean isPaused;
    static boolean animating;
    static int blinkCounter;
    static boolean canContinue;
    static int comboCount;
    static int actionState;
    static int dialogCursor;
    static int currentMode;
    static int scrollTop;
    static int[] activeKeys;
    static boolean confirmQuit;
    static boolean confirmReset;
    static Stack history;
    static final int[][] bonusTable;
    static int[] cellCursor;
    static boolean boardComplete;
    static int currentLevel;
    static int lastMenuIndex;
    static Sprite bgSprite;
    static int repeatCounter;
    static int panelOffset;
    static int extraIndex;
    static boolean autoAdvance;
    static boolean showHints;
    static int storyIndex;
    static String[] dialogLines;
    static int activePanel;
    static int dialogHeight;
    static boolean changed;
    static int screenState;
    static byte[] cellLocked;
    static int animTimer;
    static int chosenIndex;
    static boolean hasSavedGame;
    static boolean effectsOn;
    static boolean boardDirty;
    static boolean checkedOnce;
    static int savedProgress;
    static boolean hasEnding;
    static boolean bossEnraged;
    static int crateFlag;
    static boolean crateDone;
    public static Sprite fontLarge;
    public static Sprite altFont;
    public static Sprite fontImage;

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
                GameCanvas.cardSprites.drawFrame(GameCanvas.graphics, 1, 104 + n4, 104, 0);
                break;
            }
            default: {
                GameCanvas.cardSprites.drawFrame(GameCanvas.graphics, 0, 104 + n4, 104, 0);
                break;
            }
        }
        final int n5 = GameCanvas.fontLarge.getHeight(0) + 8;
        // This is the number of rows that fit in the span; with a font height of 12 each row takes
        // 20 pixels, so 100 pixels hold 5. In mode 0 one row is added for each option that can be
        // hidden, since hidden rows take no space.
        int n6 = (n2 - n) / n5;
        if (currentMode == 0 && !GameCanvas.isPaused) {
            ++n6;
        }
        if (currentMode == 0 && !DeviceInfo.isBonusAvailable()) {
            ++n6;
        }
        // activeKeys holds a title id in slot 0, then three ints per row at 3*(i+1): option id,
        // soft key layout and action code. So activeKeys.length / 3 - 1 is the row count, and 24
        // entries give 7 rows. n7 is the exclusive end of the visible window.
        int n7 = Math.min(GameCanvas.scrollTop + n6, GameCanvas.activeKeys.length / 3 - 1);
        int n9 = 0;
        // Modes other than 0 and 5 draw rows in fontImage; the title always uses fontLarge.
        if (currentMode != 0 && currentMode != 5) {
            n9 = 1;
        }
        Sprite sprite;
        if (n9 != 0) {
            sprite = GameCanvas.fontImage;
        }
        else {
            sprite = GameCanvas.fontLarge;
        }
        // Slides the window up one row at a time until the selected row is not above scrollTop. In
        // mode 0 it steps one extra row at position 5 while paused and at position 4 while the
        // bonus is available.
        while (currentLevel < GameCanvas.scrollTop) {
            --GameCanvas.scrollTop;
            --n7;
            if (currentMode == 0 && GameCanvas.scrollTop == 5 && GameCanvas.isPaused) {
                --GameCanvas.scrollTop;
                --n7;
            }
            if (currentMode == 0 && GameCanvas.scrollTop == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.scrollTop;
                --n7;
            }
        }
        // Slides the window down until the selected row falls before its end. The extra steps
        // match the upward loop but are checked in the opposite order.
        while (currentLevel >= n7) {
            ++GameCanvas.scrollTop;
            ++n7;
            if (currentMode == 0 && GameCanvas.scrollTop == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.scrollTop;
                ++n7;
            }
            if (currentMode == 0 && GameCanvas.scrollTop == 5 && GameCanvas.isPaused) {
                ++GameCanvas.scrollTop;
                ++n7;
            }
        }
        // Keeps a hidden saved-game option (id 5) from becoming the first row of the window.
        if (currentMode == 0 && !GameCanvas.hasSavedGame && GameCanvas.activeKeys[3 * (GameCanvas.scrollTop + 1)] == 5) {
            ++GameCanvas.scrollTop;
            ++n7;
        }
        int n10 = n;
        int n11 = n7;
        // The scroll loops can push the end past the last row, so drawing stops at the row count.
        if (n7 >= GameCanvas.activeKeys.length / 3 - 1) {
            n11 = GameCanvas.activeKeys.length / 3 - 1;
        }
        // A negative title id means the page has no title. Mode 16 draws the title at y 18 and
        // leaves the rows in place. Other modes draw it at y 59 and push the rows down 5 pixels,
        // or 20 in mode 15.
        if (GameCanvas.activeKeys[0] >= 0) {
            if (currentMode == 16) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(n3, GameCanvas.activeKeys[0]), 104 + n4, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.fontLarge, 1, getString(n3, GameCanvas.activeKeys[0]), 104 + n4, 59, 17);
                n10 += 5;
                if (currentMode == 15) {
                    n10 += 15;
                }
            }
        }
        for (int i = GameCanvas.scrollTop; i < n11; ++i) {
            // A row hidden here takes no vertical space, because n10 only advances for drawn rows.
            // In mode 0, option 75 is shown only while paused, option 15 only when the bonus is
            // available, and option 5 only with a saved game. In mode 9, a row is shown only when
            // its cellLocked entry is nonzero.
            if ((currentMode != 0 || GameCanvas.isPaused || GameCanvas.activeKeys[3 * (i + 1)] != 75) && (currentMode != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.activeKeys[3 * (i + 1)] != 15) && (currentMode != 0 || GameCanvas.hasSavedGame || GameCanvas.activeKeys[3 * (i + 1)] != 5) && (currentMode != 9 || GameCanvas.cellLocked[i] != 0)) {
                // A negative action code marks a toggle row, and its current setting from
                // getOptionLabel is appended to the name.
                if (GameCanvas.activeKeys[3 * (i + 1) + 2] < 0) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.activeKeys[3 * (i + 1)], n3), 104 + n4, n10 + 6, 17);
                }
                else if (currentMode == 14) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 32 + n4, n10 + 6, 20);
                    final String string = "";
                    String s;
                    if (i == 3 && GameCanvas.cellCursor[i] == 0) {
                        s = string + getString(2, 19);
                    }
                    else if (i == 0) {
                        s = string + getString(n3, 27 + GameCanvas.cellCursor[i]);
                    }
                    else if (i == 2) {
                        s = string + GameCanvas.bonusTable[i][GameCanvas.cellCursor[i]] + " " + getString(2, 86);
                    }
                    else {
                        s = string + GameCanvas.bonusTable[i][GameCanvas.cellCursor[i]];
                    }
                    drawMenuText(sprite, 1, s, 147 + n4, n10 + 6, 17);
                }
                else if (GameCanvas.activeKeys[3 * (i + 1)] == 15) {
                    // Option 15 takes its label from crateFlag, not its own id, and uses altFont
                    // when that is loaded.
                    drawMenuText(GameCanvas.altFont != null ? GameCanvas.altFont : sprite, 0, getString(n3, GameCanvas.crateFlag), 104 + n4, n10 + 6 + 2, 17);
                }
                else {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 104 + n4, n10 + 6, 17);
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
        int n6 = GameCanvas.fontLarge.getHeight(0) + 8;
        if (GameCanvas.currentMode == 16) {
            n6 += 3;
        }
        int n7 = (n2 - n) / n6;
        if (GameCanvas.currentMode == 0 && !GameCanvas.isPaused) {
            ++n7;
        }
        if (GameCanvas.currentMode == 0 && !DeviceInfo.isBonusAvailable()) {
            ++n7;
        }
        int n8 = Math.min(GameCanvas.scrollTop + n7, GameCanvas.activeKeys.length / 3 - 1);
        int n10 = 0;
        if (GameCanvas.currentMode != 0 && GameCanvas.currentMode != 5 && GameCanvas.currentMode != 21) {
            n10 = 1;
        }
        Sprite sprite;
        if (n10 != 0) {
            sprite = GameCanvas.fontImage;
        }
        else {
            sprite = GameCanvas.fontLarge;
        }
        while (GameCanvas.comboCount < GameCanvas.scrollTop) {
            --GameCanvas.scrollTop;
            --n8;
            if (GameCanvas.currentMode == 0 && GameCanvas.scrollTop == 5 && GameCanvas.isPaused) {
                --GameCanvas.scrollTop;
                --n8;
            }
            if (GameCanvas.currentMode == 0 && GameCanvas.scrollTop == 4 && DeviceInfo.isBonusAvailable()) {
                --GameCanvas.scrollTop;
                --n8;
            }
        }
        while (GameCanvas.comboCount >= n8) {
            ++GameCanvas.scrollTop;
            ++n8;
            if (GameCanvas.currentMode == 0 && GameCanvas.scrollTop == 4 && DeviceInfo.isBonusAvailable()) {
                ++GameCanvas.scrollTop;
                ++n8;
            }
            if (GameCanvas.currentMode == 0 && GameCanvas.scrollTop == 5 && GameCanvas.isPaused) {
                ++GameCanvas.scrollTop;
                ++n8;
            }
        }
        if (GameCanvas.currentMode == 0 && !GameCanvas.hasSavedGame && GameCanvas.activeKeys[3 * (GameCanvas.scrollTop + 1)] == 5) {
            ++GameCanvas.scrollTop;
            ++n8;
        }
        int n11 = n;
        int n12 = n8;
        if (n8 >= GameCanvas.activeKeys.length / 3 - 1) {
            n12 = GameCanvas.activeKeys.length / 3 - 1;
        }
        if (GameCanvas.activeKeys[0] >= 0) {
            if (GameCanvas.currentMode == 16) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(n3, GameCanvas.activeKeys[0]), 104, 18, 17);
            }
            else {
                drawMenuText(GameCanvas.fontLarge, 1, getString(n3, GameCanvas.activeKeys[0]), 104, 59, 17);
                n11 += 5;
                if (GameCanvas.currentMode == 15) {
                    n11 += 15;
                }
            }
        }
        if (GameCanvas.currentMode == 0 && GameCanvas.actionState < 0) {
            GameCanvas.upArrowAnim.draw(104, 84, 0, true);
            GameCanvas.downArrowAnim.draw(104, 188, 0, true);
        }
        for (int i = GameCanvas.scrollTop; i < n12; ++i) {
            if ((GameCanvas.currentMode != 0 || GameCanvas.isPaused || GameCanvas.activeKeys[3 * (i + 1)] != 75) && (GameCanvas.currentMode != 0 || GameCanvas.hasSavedGame || GameCanvas.activeKeys[3 * (i + 1)] != 5) && (GameCanvas.currentMode != 0 || DeviceInfo.isBonusAvailable() || GameCanvas.activeKeys[3 * (i + 1)] != 15) && (GameCanvas.currentMode != 9 || GameCanvas.cellLocked[i] != 0)) {
                // The selection highlight is drawn only while no dialog is open (actionState < 0).
                if (i == GameCanvas.comboCount) {
                    if (GameCanvas.actionState < 0) {
                        if (GameCanvas.currentMode == 16) {
                            GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 6, 34, n11 + 12, 0);
                            GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 8, 124, n11 + 10, 0);
                            final String achievementDescription = getAchievementDescription(i);
                            final short[] lineBreaks = sprite.wrapText(achievementDescription, 160);
                            sprite.setPalette(0);
                            // The selected achievement's description wraps at 160 pixels and is
                            // drawn below the list, starting at (24, 162).
                            sprite.drawWrapped(GameCanvas.graphics, achievementDescription, lineBreaks, 24, 162, 0, -1, 20);
                        }
                        else {
                            GameCanvas.boardSprite2.drawFrame(GameCanvas.graphics, 0, 104, n11 + 9, 0);
                            if (GameCanvas.currentMode != 14 && GameCanvas.screenId != 16) {
                                GameCanvas.cursorSprite2.drawFrame(GameCanvas.graphics, 3, 104, n11 + 17, 0);
                            }
                        }
                    }
                }
                else if (GameCanvas.currentMode == 16) {
                    GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 9, 124, n11 + 9, 0);
                }
                if (GameCanvas.currentMode == 16) {
                    GameCanvas.arrowLayer.drawFrame(GameCanvas.graphics, 0 + getAchievementLevel(i), 34, n11 + 12, 0);
                    final String achievementText;
                    // With empty achievement text the name is drawn alone. Otherwise both strings
                    // share one y and differ only in their last argument, 17 versus 33.
                    if ((achievementText = getAchievementText(i)).compareTo("") == 0) {
                        drawMenuText(sprite, 0, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 124, n11 + 6 + 0, 17);
                    }
                    else {
                        final int n13 = 0;
                        drawMenuText(sprite, 0, achievementText, 124, n11 + 6 + 5 + n13, 17);
                        drawMenuText(sprite, 0, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 124, n11 + 6 + 5 - n13, 33);
                    }
                }
                else if (GameCanvas.activeKeys[3 * (i + 1) + 2] < 0) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]) + " " + getOptionLabel(GameCanvas.activeKeys[3 * (i + 1)], n3), 104, n11 + 6, 17);
                }
                else if (GameCanvas.currentMode == 14) {
                    drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 32, n11 + 6 + 0, 20);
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
                    if (GameCanvas.cellCursor[i] != 0) {
                        GameCanvas.cursorSprite.drawFrame(GameCanvas.graphics, 8, n14, n11 + 9, 0);
                    }
                    String string;
                    if (i == 3 && GameCanvas.cellCursor[i] == 0) {
                        string = s + getString(2, 19);
                    }
                    else if (i == 0) {
                        string = s + getString(n3, 27 + GameCanvas.cellCursor[i]);
                    }
                    else if (i == 2) {
                        string = s + GameCanvas.bonusTable[i][GameCanvas.cellCursor[i]] + " " + getString(2, 86);
                    }
                    else {
                        string = s + GameCanvas.bonusTable[i][GameCanvas.cellCursor[i]];
                    }
                    // The right arrow is drawn unless the cursor is at the last entry of
                    // bonusTable[i].
                    if (GameCanvas.cellCursor[i] != GameCanvas.bonusTable[i].length - 1) {
                        GameCanvas.cursorSprite.drawFrame(GameCanvas.graphics, 9, n15, n11 + 9, 0);
                    }
                    drawMenuText(sprite, 1, string, 147, n11 + 6 + 0, 17);
                }
                else {
                    if (hasButton(GameCanvas.activeKeys[3 * (i + 1)]) && GameCanvas.activeKeys[3 * (i + 1)] != 52) {
                        sprite.measure(getString(n3, GameCanvas.activeKeys[3 * (i + 1)]));
                        // Half of 208 minus the text width centers the label on x 104. A 60-pixel
                        // label starts at 74, and its icon at 64.
                        final int n16 = (208 - Sprite.textWidth) / 2 - 10;
                        GameCanvas.cursorSprite2.drawFrame(GameCanvas.graphics, 4, n16, n11 + 6, 0);
                    }
                    if (GameCanvas.activeKeys[3 * (i + 1)] == 75) {
                        sprite.measure(getString(n3, GameCanvas.activeKeys[3 * (i + 1)]));
                        GameCanvas.bgSprite.drawFrameExtended(GameCanvas.graphics, 15, (208 - Sprite.textWidth) / 2 + 0, n11, 0, 0, 0);
                    }
                    if (GameCanvas.activeKeys[3 * (i + 1)] == 15) {
                        drawMenuText(GameCanvas.altFont != null ? GameCanvas.altFont : sprite, 0, getString(n3, GameCanvas.crateFlag), 104, n11 + 6 + 2, 17);
                    }
                    else {
                        drawMenuText(sprite, 1, getString(n3, GameCanvas.activeKeys[3 * (i + 1)]), 104, n11 + 6, 17);
                    }
                }
                // Only option 15 gets the badge, and only with string table 1 while animating is
                // set. canContinue serves here as the blink phase.
                if (GameCanvas.activeKeys[3 * (i + 1)] == 15 && n3 == 1 && GameCanvas.animating) {
                    // blink the "NEW!" badge every few frames
                    if (GameCanvas.blinkCounter > 5) {
                        GameCanvas.canContinue = !GameCanvas.canContinue;
                        GameCanvas.blinkCounter = 0;
                    }
                    if (GameCanvas.canContinue) {
                        GameCanvas.fontImage.measure(getString(n3, GameCanvas.crateFlag));
                        final int n17 = (208 - Sprite.textWidth) / 2;
                        GameCanvas.fontImage.measure("NEW!");
                        final int i2 = Sprite.textWidth;
                        setDrawColor(16711680);
                        // The box starts 10 pixels left of the centered label and is 6 pixels
                        // wider than the badge text, so it ends 4 pixels before the label. The
                        // text sits 2 pixels inside the box.
                        fillRectangle(n17 - i2 - 10 + 0, n11 + 6, i2 + 6, GameCanvas.fontImage.height + 4);
                        drawMenuText(GameCanvas.fontImage, 0, "NEW!", n17 - i2 - 8 + 0, n11 + 8, 0);
                    }
                }
                n11 += n6;
            }
        }
        // The counter advances once per page draw and resets when it passes 5, so the badge flips
        // every sixth draw.
        ++GameCanvas.blinkCounter;
        // With a dialog open, the panel is drawn over the list and only the left soft key is
        // shown.
        if (GameCanvas.actionState >= 0) {
            drawPanel();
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
                if (AudioPlayer.soundEnabled) {
                    s = getString(n2, 18);
                    break;
                }
                s = getString(n2, 19);
                break;
            }
            case 50: {
                if (AudioPlayer.soundEnabled) {
                    s = getString(n2, 47);
                    break;
                }
                s = getString(n2, 48);
                break;
            }
            case 51: {
                if (GameCanvas.confirmQuit) {
                    s = getString(n2, 47);
                    break;
                }
                s = getString(n2, 48);
                break;
            }
            case 14: {
                if (GameCanvas.confirmReset) {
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
        if (GameCanvas.actionState >= 0) {
            drawSoftKeyLabels(1, -1);
        }
        else {
            switch (GameCanvas.activeKeys[3 * (GameCanvas.comboCount + 1) + 1]) {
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
        if (GameCanvas.cursorSprite != null && n == 9 && n2 == 10) {
            // The palette goes back to 0 right after, so later cursorSprite draws use palette 0.
            GameCanvas.cursorSprite.setPalette(1);
            GameCanvas.cursorSprite.drawFrame(GameCanvas.graphics, 4, 104, 104, 0);
            GameCanvas.cursorSprite.setPalette(0);
        }
        if (n != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(0, n), 9, 206, 36);
            }
            else if (n == 9 && n2 == 10) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(0, n), 22, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.cursorSprite2.drawFrame(GameCanvas.graphics, 1, 104, 104, 0);
            }
        }
        if (n2 != -1) {
            if (GameCanvas.screenId == 12) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(0, n2), 194, 206, 40);
            }
            else if (n == 9 && n2 == 10) {
                drawMenuText(GameCanvas.fontLarge, 0, getString(0, n2), 186, 206, 33);
            }
            else if (n2 == 5) {
                GameCanvas.cursorSprite.setPalette(1);
                GameCanvas.cursorSprite.drawFrame(GameCanvas.graphics, 5, 104, 104, 0);
                GameCanvas.cursorSprite.setPalette(0);
                drawMenuText(GameCanvas.fontLarge, 0, getString(0, n2), 186, 206, 33);
            }
            else if (GameCanvas.screenId != 12) {
                GameCanvas.cursorSprite2.drawFrame(GameCanvas.graphics, 2, 104, 104, 0);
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
        refreshInput();
        if (wasJustPressed(16416) || wasJustPressed(32768)) {
            // For ids where hasButton is true, select opens an info dialog chosen by id, and a
            // press while that dialog is open closes it. boardComplete is set even for ids with no
            // dialog.
            if (hasButton(GameCanvas.activeKeys[3 * (GameCanvas.comboCount + 1)])) {
                if (GameCanvas.actionState < 0) {
                    switch (GameCanvas.activeKeys[3 * (GameCanvas.comboCount + 1)]) {
                        case 34: {
                            showDialog(198);
                            break;
                        }
                        case 35: {
                            showDialog(199);
                            break;
                        }
                        case 38:
                        case 41: {
                            showDialog(201);
                            break;
                        }
                        case 44: {
                            showDialog(200);
                            break;
                        }
                    }
                    GameCanvas.boardComplete = true;
                }
                else {
                    GameCanvas.actionState = -1;
                    GameCanvas.dialogCursor = -1;
                }
                playEffect(6);
            }
            else if (GameCanvas.currentMode == 22) {
                GameCanvas.cameraX = 147;
            }
            else {
                // crateDone is false after a select and true after a back press.
                GameCanvas.crateDone = false;
                switch (GameCanvas.activeKeys[3 * (GameCanvas.comboCount + 1) + 2]) {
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
                        history.push(new Integer(GameCanvas.comboCount));
                        switchScreen(17);
                        break;
                    }
                    case 5: {
                        history.push(new Integer(GameCanvas.comboCount));
                        switchScreen(18);
                        break;
                    }
                    case 6: {
                        if (GameCanvas.actionState < 0) {
                            showDialog(56);
                            break;
                        }
                        if (GameCanvas.actionState == 0) {
                            GameCanvas.screenId = -1;
                            break;
                        }
                        GameCanvas.actionState = -1;
                        GameCanvas.dialogCursor = -1;
                        break;
                    }
                    case 11: {
                        if (GameCanvas.hasSavedGame) {
                            if (GameCanvas.actionState < 0) {
                                showDialog(108);
                                break;
                            }
                            if (GameCanvas.actionState == 0) {
                                resetAll();
                                GameCanvas.showHints = true;
                                GameCanvas.autoAdvance = true;
                                GameCanvas.hasSavedGame = false;
                                GameCanvas.checkedOnce = false;
                                // Answer 0 wipes progress, restores hints and auto advance, clears
                                // the saved game, persists with code 4 and restarts. Every answer
                                // closes the dialog.
                                persistState(4);
                                beginTransition(25, 0);
                                enterState(0);
                                GameCanvas.changed = true;
                            }
                            GameCanvas.actionState = -1;
                            GameCanvas.dialogCursor = -1;
                            break;
                        }
                        GameCanvas.changed = true;
                        GameCanvas.checkedOnce = false;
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
                        if (GameCanvas.boardDirty) {
                            if (GameCanvas.actionState < 0) {
                                showDialog(107);
                                // Unlike the other confirmations, this one sets actionState to 0
                                // directly when its dialog opens.
                                GameCanvas.actionState = 0;
                                break;
                            }
                            // Answer 0 resumes with checkedOnce set. Any other answer turns on
                            // editing and opens page 4.
                            if (GameCanvas.actionState == 0) {
                                GameCanvas.checkedOnce = true;
                                GameCanvas.screenState = 0;
                                beginTransition(7, 0);
                            }
                            else {
                                GameCanvas.isEditing = true;
                                GameCanvas.checkedOnce = false;
                                changeSceneWithTransition(6, 4, pushPage(0), 73, 181);
                            }
                            GameCanvas.actionState = -1;
                            GameCanvas.dialogCursor = -1;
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
                        GameCanvas.screenState = 1;
                        GameCanvas.hasEnding = false;
                        beginTransition(7, 0);
                        GameCanvas.changed = false;
                        break;
                    }
                    case 18: {
                        if (GameCanvas.effectsOn) {
                            GameCanvas.screenState = 6;
                            setMode(1);
                            GameCanvas.changed = false;
                            GameCanvas.currentLevel = GameCanvas.comboCount;
                            beginTransition(7, 0);
                            break;
                        }
                        GameCanvas.currentLevel = GameCanvas.comboCount;
                        GameCanvas.screenState = 0;
                        GameCanvas.checkedOnce = false;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 20: {
                        // Rows with a nonzero cellLocked entry ask for confirmation first. Other
                        // rows start at once with the same settings.
                        if (GameCanvas.cellLocked[GameCanvas.comboCount] != 0) {
                            if (GameCanvas.actionState < 0) {
                                showDialog(63);
                                break;
                            }
                            if (GameCanvas.actionState == 0) {
                                GameCanvas.screenState = 2;
                                GameCanvas.animTimer = 0;
                                GameCanvas.chosenIndex = GameCanvas.comboCount;
                                GameCanvas.changed = false;
                                beginTransition(7, 0);
                            }
                            GameCanvas.actionState = -1;
                            GameCanvas.dialogCursor = -1;
                            break;
                        }
                        GameCanvas.screenState = 2;
                        GameCanvas.animTimer = 0;
                        GameCanvas.chosenIndex = GameCanvas.comboCount;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 21: {
                        GameCanvas.screenState = 2;
                        // Same as action 20, except animTimer starts at 1.
                        GameCanvas.animTimer = 1;
                        GameCanvas.chosenIndex = GameCanvas.comboCount;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 23: {
                        GameCanvas.screenState = 3;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 24: {
                        changeSceneWithTransition(6, 11, pushPage(0), 85, 181);
                        break;
                    }
                    case 25: {
                        GameCanvas.changed = true;
                        GameCanvas.checkedOnce = false;
                        // With effects and auto advance both on, a two-line dialog is built:
                        // template 184 filled with story string 236 plus storyIndex, then string
                        // 185. Otherwise state 4 is entered directly.
                        if (GameCanvas.effectsOn && GameCanvas.autoAdvance) {
                            beginTransition(25, 0);
                            GameCanvas.dialogLines = new String[2];
                            String[] dialogLines2;
                            (dialogLines2 = new String[1])[0] = getString(2, 236 + GameCanvas.storyIndex);
                            GameCanvas.dialogLines[0] = formatMessage(getString(2, 184), dialogLines2);
                            GameCanvas.dialogLines[1] = getString(2, 185);
                            GameCanvas.activePanel = 1;
                            GameCanvas.dialogHeight = 2;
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
                        GameCanvas.currentLevel = GameCanvas.comboCount;
                        GameCanvas.screenState = 4;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 29: {
                        GameCanvas.changed = false;
                        GameCanvas.currentLevel = GameCanvas.comboCount;
                        GameCanvas.screenState = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 30: {
                        GameCanvas.currentLevel = GameCanvas.comboCount;
                        GameCanvas.screenState = 5;
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 31: {
                        changeSceneWithTransition(6, 17, pushPage(0), 95, 181);
                        break;
                    }
                    case 32: {
                        history.push(new Integer(GameCanvas.comboCount));
                        // The first press sets quitRequested, persists with code 1 and sets key
                        // state 104. A later press clears input and sets 105.
                        if (!GameCanvas.quitRequested) {
                            GameCanvas.quitRequested = true;
                            persistState(1);
                            setKeyState(104);
                            break;
                        }
                        GameCanvas.pendingAction = 0;
                        clearInput();
                        setKeyState(105);
                        break;
                    }
                    case 33: {
                        // A new cursor array starts every row at entry 0 except row 2, which
                        // starts at entry 6, so bonusTable[2] needs at least 7 entries.
                        GameCanvas.cellCursor = new int[4];
                        GameCanvas.cellCursor[2] = 6;
                        changeSceneWithTransition(6, 14, pushPage(0), 92, 181);
                        break;
                    }
                    case 34: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.screenState = 6;
                        setMode(1);
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 35: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.screenState = 6;
                        setMode(2);
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 36: {
                        GameCanvas.cameraX = 0;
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
                        GameCanvas.pendingAction = 0;
                        setKeyState(26);
                        break;
                    }
                    case 42: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.screenState = 6;
                        setMode(3);
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 43: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.screenState = 6;
                        setMode(4);
                        GameCanvas.changed = false;
                        beginTransition(7, 0);
                        break;
                    }
                    case 44: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.changed = false;
                        GameCanvas.bossEnraged = true;
                        GameCanvas.currentLevel = 0;
                        GameCanvas.screenState = 8;
                        beginTransition(22, 0);
                        break;
                    }
                    case 45: {
                        history.push(new Integer(GameCanvas.comboCount));
                        GameCanvas.changed = false;
                        GameCanvas.bossEnraged = true;
                        GameCanvas.currentLevel = 0;
                        GameCanvas.screenState = 7;
                        beginTransition(22, 0);
                        break;
                    }
                    case 46: {
                        history.push(new Integer(GameCanvas.comboCount));
                        openExtras();
                        break;
                    }
                    case 48: {
                        history.push(new Integer(GameCanvas.comboCount));
                        beginTransition(29, 0);
                        break;
                    }
                }
                // The select sound is skipped on page 16 and while actionState is 1.
                if (GameCanvas.actionState != 1 && GameCanvas.currentMode != 16) {
                    playEffect(6);
                }
            }
        }
        else if (wasJustPressed(65536) && GameCanvas.actionState < 0) {
            GameCanvas.crateDone = true;
            switch (GameCanvas.currentMode) {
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

}
