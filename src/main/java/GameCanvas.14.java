import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static Graphics graphics = null;
   private static Graphics bufferGraphics = null;
   static int screenId;
   /**
    * This is Sprite.rowCount + 1; for example, a rowCount of 3 gives 4.
    */
   static final int gridSize = (Sprite.rowCount - 1) * 1 + 2;
   static final int cellSpacing = 1 * Sprite.rowCount;
   static final int panelHeight = cellSpacing + 40;
   public static final int[][] gridTableA;
   public static final int[][] gridTableB;
   public static final int[][] animFrames;
   static final int[] levelTable;
   static int state;
   static Random random;
   private static InputStream resourceStream;
   private static short dataEnd;
   private static short[] shortBuffer;
   static final int[] spawnTable;
   public static final int levelCount;
   static int subState;
   static int[] bestScores;
   public static int bestTime3;
   static int recordTime;
   static boolean optionFlag;
   static Sprite backgroundLayer;
   static Animation menu;
   static boolean boosted;
   static boolean animating;
   static int fadeTimer;
   static boolean secondFlag;
   static boolean firstFlag;
   static boolean thirdFlag;
   static boolean fourthFlag;
   static Sprite digitSprite;
   static Sprite iconSprite;
   static Sprite arrowSprite;
   static Animation diffSelectBt;
   static Animation knobAnim;
   static Animation colorMenu;
   static Animation cellButton;
   static Animation retryButton;
   static Sprite cellSprites;
   static int currentLevel;
   static boolean hasText;
   static boolean showHints;
   static boolean paused;
   static int difficulty;
   static int subLevel;
   static int cursorRow;
   static int columnIndex;
   static int highlightArea;
   static int cellSize;
   static boolean tutorialFinished;
   public static Board board;
   static boolean isCampaign;
   static int screenState;
   static int actionCode;
   static String message;
   static long levelClock;
   static int hintsUsed;
   static boolean effectsOn;
   static int maxMistakes;
   static int mistakes;
   static int correctMoves;
   static int totalMoves;
   static int rating;
   static boolean forceSave;
   static byte[] levelData;
   static int saveSlot;
   static int[] actionScript;
   static int[] skipCommands;
   static int[] retryCommands;
   static int[] confirmCommands;
   static int[] commandsOnSelect;
   static int[] commandsOnMove;
   static int[] commandsOnStart;
   static boolean shufflePending;
   static int commandIndex;
   static int stepCounter;
   static int pendingValue;
   static int hitH;
   static int messageId;
   static boolean canSelect;
   static int highlightColumn;
   static int dropY2;
   static int columnIndex2;
   static int boxIndex;
   static int[] cellHistory;
   static int spawnX;
   static int colY;
   static boolean isCompleted;
   static int actionIndex;
   static int endingPhase;
   static int focusCell;
   static int hitW;
   static int mode;
   static final int[] dailyTargets;
   static int[] levelScores;
   static int bonusCount;
   static int streakCount;
   static int completedCount;
   static int[] dailyProgress;
   static int[] achievementTarget;
   static boolean[] achievementDirty;
   static int scratch1;
   static int scratch2;
   static int scratch3;
   static int scratch4;
   static int scratch5;
   static int scratch6;
   static int scratch7;
   static int scratch8;
   static int scratch9;
   static int scratch10;
   static int scratch11;
   static int scratch12;
   static int scratch13;
   static int scratch14;
   static int scratch15;
   static int scratch16;
   static int scratch17;
   static int scratch18;
   static int scratch19;
   static int scratch20;
   static int scratch21;

   private static void drawCellHighlight() {
      arrowSprite.drawFrame(graphics, 10, 104, 104, 0);
      arrowSprite.drawFrame(graphics, 14, 104, 104, 0);
      int frameX = arrowSprite.frameX(11, 0);
      int frameY = arrowSprite.frameY(11, 0);
      int frameWidth = arrowSprite.frameWidth(11);
      int frameHeight = arrowSprite.frameHeight(11);
      // Clipping to half the frame width shows only the left half of frame 11.
      graphics.setClip(104 + frameX, 104 + frameY, frameWidth / 2, frameHeight);
      arrowSprite.drawFrame(graphics, 11, 104, 104, 0);
      // The clip is restored to the full 208 x 208 canvas so that later drawing is not cut.
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawProgressBar() {
      arrowSprite.drawFrame(graphics, 0, 104, 104, 0);
      arrowSprite.drawFrame(graphics, 4, 104, 104, 0);
      int frameX = arrowSprite.frameX(2, 0);
      int frameY = arrowSprite.frameY(2, 0);
      int frameWidth = arrowSprite.frameWidth(2);
      int frameHeight = arrowSprite.frameHeight(2);
      // half of the bar is always shown, the rest follows the solved share
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.solvedCount / 1000 + frameWidth / 2;
      // Only an exact 1 or 99 is snapped; every other width is drawn as computed.
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      arrowSprite.drawFrame(graphics, 2, 104, 104, 0);
      graphics.setClip(0, 0, 208, 208);
   }

   private static void drawStatusBar() throws Exception {
      arrowSprite.drawFrame(graphics, 0, 104, 104, 0);
      // The button animations play until finished; after that, the static sprite frames are drawn
      // in their place.
      if(!retryButton.finished) {
         retryButton.draw(104, 104, 0, true);
      } else {
         arrowSprite.drawFrame(graphics, 4, 104, 104, 0);
      }

      int frameX = arrowSprite.frameX(2, 0);
      int frameY = arrowSprite.frameY(2, 0);
      int frameWidth = arrowSprite.frameWidth(2);
      int frameHeight = arrowSprite.frameHeight(2);
      int fill = frameWidth * 1000 / (Board.goalCount * 2) * Board.solvedCount / 1000 + frameWidth / 2;
      if(fill == 1) {
         fill = 0;
      }

      if(fill == 99) {
         fill = 100;
      }

      graphics.setClip(104 + frameX, 104 + frameY, fill, frameHeight);
      if(!cellButton.finished) {
         cellButton.draw(104, 104, 0, true);
      } else {
         arrowSprite.drawFrame(graphics, 2, 104, 104, 0);
      }

      graphics.setClip(0, 0, 208, 208);
      if(isPortrait()) {
         drawSoundToggle(true);
         drawVibrateToggle(false);
         arrowSprite.drawFrame(graphics, 6, 104, 104, 0);
      } else {
         drawVibrateToggle(true);
         drawSoundToggle(false);
         arrowSprite.drawFrame(graphics, 8, 104, 104, 0);
      }

      if(actionCode != 32 && actionCode != 9 && actionCode != 13 && actionCode != 8 && actionCode != 11) {
         arrowSprite.drawFrame(graphics, 10, 104, 104, 0);
         arrowSprite.drawFrame(graphics, 14, 104, 104, 0);
         int timerX = arrowSprite.frameX(11, 0);
         int timerY = arrowSprite.frameY(11, 0);
         int timerWidth = arrowSprite.frameWidth(11);
         int timerHeight = arrowSprite.frameHeight(11);
         // the timer bar fills up over 30 seconds
         graphics.setClip(104 + timerX, 104 + timerY - 5, (int)(timerWidth * 1000 / 30 * (levelClock / 1000L) / 1000L), timerHeight + 5);
         if(levelClock / 1000L == 10L) {
            knobAnim.setAnimation(0, true);
         } else if(levelClock / 1000L == 16L && knobAnim.currentAnimation != 1) {
            knobAnim.setAnimation(1, true);
         }

         // After 10 seconds the knob animation replaces the static frame 11.
         if(levelClock / 1000L > 10L) {
            knobAnim.draw(104, 104, 0, screenId != 28);
         } else {
            arrowSprite.drawFrame(graphics, 11, 104, 104, 0);
         }

         graphics.setClip(0, 0, 208, 208);
      }

      if(!colorMenu.finished) {
         colorMenu.draw(104, 104, 0, true);
      }

   }

   private static void drawLevelLabel() {
      if(isPortrait()) {
         digitSprite.drawFrame(graphics, 13, colX(cursorRow), rowY(columnIndex), 0);
      } else {
         digitSprite.drawFrame(graphics, 14, colX(cursorRow), rowY(columnIndex), 0);
      }

   }

   private static void restartLevel() {
      // Resetting the index and replaying runs the script again from its first block.
      commandIndex = 0;
      shufflePending = true;
      replayCommands();
   }

   private static void setMode(int value) {
      mode = value;
   }

   private static boolean isPhaseTwo() {
      return screenState == 6 && mode == 2;
   }

   private static boolean isPhaseOne() {
      return screenState == 6 && mode == 1;
   }

   private static boolean isPhaseThree() {
      return screenState == 6 && mode == 3;
   }

   private static boolean isPhaseFour() {
      return screenState == 6 && mode == 4;
   }

   private static boolean isSubPhaseOne() {
      return mode == 1;
   }

   private static void resetBoard() {
      // -1 marks "none" for these fields. drawHighlightBox draws only when actionIndex is above 0.
      focusCell = -1;
      hitW = -1;
      pendingValue = -1;
      stepCounter = 0;
      spawnX = -1;
      actionIndex = -1;
      messageId = -1;
      // These three counters index the shared cellHistory array, so they restart at 0 for each
      // replay.
      dropY2 = 0;
      columnIndex2 = 0;
      boxIndex = 0;
      canSelect = false;
      board.reset();
      isCompleted = false;
   }

   private static void loadCommandList(int[] commands) {
      resetBoard();

      for(int i = 0; i < commands.length; i += 2) {
         executeCommand(commands[i], commands[i + 1]);
      }

   }

   private static void rewindCommands() {
      if(commandIndex <= 1) {
         commandIndex = 0;
      } else {
         int[] commands = null;
         if(isSubPhaseOne()) {
            commands = actionScript;
         } else if(isPhaseTwo()) {
            commands = commandsOnSelect;
         } else if(isPhaseThree()) {
            commands = commandsOnMove;
         } else if(isPhaseFour()) {
            commands = commandsOnStart;
         }

         commandIndex -= 2;

         // step back to the start of the previous block (blocks end with -1)
         while(commands[commandIndex] != -1) {
            --commandIndex;
            if(commandIndex <= 0) {
               commandIndex = 0;
               return;
            }
         }

         // commandIndex sits just past the -1 that ended the block last played, so minus 2 lands
         // inside that block and the walk stops at the -1 before it; this step moves one past it
         // to the block's first command. Stepping back from the first block reaches 0 instead.
         ++commandIndex;
      }
   }

   private static void replayCommands() {
      resetBoard();
      int[] commands = null;
      if(isSubPhaseOne()) {
         commands = actionScript;
      } else if(isPhaseTwo()) {
         commands = commandsOnSelect;
      } else if(isPhaseThree()) {
         commands = commandsOnMove;
      } else if(isPhaseFour()) {
         commands = commandsOnStart;
      }

      // Scripts are flat (command, value) pairs, with each block closed by a single -1.
      while(commandIndex < commands.length && commands[commandIndex] != -1) {
         executeCommand(commands[commandIndex], commands[commandIndex + 1]);
         commandIndex += 2;
      }

      // This skips the closing -1, so the next call starts at the following block.
      ++commandIndex;
   }

   private static void executeCommand(int command, int value) {
      switch(command) {
      case 1:
         messageId = value;
         message = getString(2, messageId);
         setFlags(true, false);
         setPageType(1);
         return;
      case 2:
         hitH = value;
         return;
      case 3:
         for(int column = 0; column < 9; ++column) {
            board.highlightCell(column, value);
         }

         cellHistory[dropY2] = value;
         ++dropY2;
         return;
      case 4:
         for(int row = 0; row < 9; ++row) {
            board.highlightCell(value, row);
         }

         cellHistory[columnIndex2] = value;
         ++columnIndex2;
         return;
      case 5:
         for(int column = 0; column < 3; ++column) {
            for(int row = 0; row < 3; ++row) {
               board.highlightCell(column, row);
            }
         }

         cellHistory[boxIndex] = value;
         ++boxIndex;
         return;
      case 6: {
         if(!isSubPhaseOne() && !isPhaseThree()) {
            if(isPhaseTwo()) {
               highlightArea = value;
               sleep(cellSize);
               changeState(0);
               return;
            }
            break;
         }

         // Cell values encode column = value % 9 and row = value / 9. For example, 40 is column 4,
         // row 4, and 10 is column 1, row 1.
         int column = value % 9;
         int row = value / 9;
         board.setValue(column, row, highlightColumn);
         board.markEntered(column, row);
         return;
      }
      case 7:
         return;
      case 8: {
         int column = value % 9;
         int row = value / 9;
         board.setValue(column, row, board.getSolution(column, row));
         board.markRevealed(column, row);
         return;
      }
      case 9: {
         int column = value % 9;
         int row = value / 9;
         board.setValue(column, row, 0);
         board.clearState(column, row);
         board.clearNotes(column, row);
         return;
      }
      case 10:
         highlightColumn = value;
         return;
      case 11:
         cellHistory[boxIndex] = value;
         ++boxIndex;
         return;
      case 12:
         isCompleted = true;
         return;
      case 13:
         actionIndex = value;
         return;
      case 15:
         if(isSubPhaseOne()) {
            int column = value % 9;
            int row = value / 9;
            board.highlightCell(column, row);
            return;
         }

         focusCell = value;
         return;
      case 16:
         diffSelectBt.setAnimation(3, true);
         colY = value;
         return;
      case 17:
         colY = -1;
         return;
      case 18:
         changeState(4);
         spawnX = value;
         return;
      case 19:
         cursorRow = value % 9;
         columnIndex = value / 9;
         return;
      case 20:
         changeState(50);
         return;
      case 21:
         canSelect = true;
         changeState(4);
         spawnX = value;
         return;
      case 22:
         // In non-campaign phase one, a fresh Board is loaded from levelData before the flags
         // below are cleared.
         if(isPhaseOne() && !isCampaign) {
            board = new Board();
            board.load(levelData);
         }

         if(isPhaseOne()) {
            effectsOn = false;
            showHints = false;
         } else if(isPhaseTwo() && isCampaign) {
            paused = false;
            persistState(4);
         }

         if(!isCampaign) {
            if(isSubPhaseOne()) {
               tutorialFinished = true;
               forceSave = false;
               levelClock = 0L;
               resetGameSession(0);
               changeState(4);
               return;
            }

            saveProgress();

            try {
               playTrack(0, 1);
            } catch (Exception ignored) {
            }

            changeSceneWithTransition(6, 15, popPage(), 52, 181);
            return;
         }

         if(endingPhase == 2) {
            startTransition(25, 0);
            enterState(2);
            return;
         }

         if(endingPhase == 3) {
            startTransition(25, 0);
            enterState(11);
            return;
         }
         break;
      case 23:
         pendingValue = value;
         return;
      case 24:
         // Value 1 fills every cell with its solution and marks the non-given ones revealed. Value
         // 0 clears the non-given cells back to 0.
         if(value == 1) {
            for(int column = 0; column < 9; ++column) {
               for(int row = 0; row < 9; ++row) {
                  board.setValue(column, row, board.getSolution(column, row));
                  if(!board.isGiven(column, row)) {
                     board.markRevealed(column, row);
                  }
               }
            }

            break;
         }

         if(value == 0) {
            for(int column = 0; column < 9; ++column) {
               for(int row = 0; row < 9; ++row) {
                  if(!board.isGiven(column, row)) {
                     board.setValue(column, row, 0);
                     board.clearState(column, row);
                  }
               }
            }
         }
         break;
      case 25:
         messageId = value;
         return;
      case 26:
         hitW = value;
         return;
      default:
         break;
      }

   }

   private static void handleTouchInput() {
      if((isCampaign || isPhaseOne()) && wasJustPressed(65536) && !canSelect) {
         loadCommandList(skipCommands);
      }

      switch(hitH) {
      case 0:
         if(wasJustPressed(16416)) {
            if(messageId != -1) {
               // While text is shown, the first press only hides it; the next press advances the
               // script.
               if(hasText) {
                  hasText = false;
                  return;
               }

               replayCommands();
               return;
            }

            replayCommands();
            return;
         }
         break;
      case 4:
         int cell;
         // This uses the same encoding that command 19 writes into cursorRow and columnIndex, so
         // the script moves on once the cursor reaches spawnX.
         if((cell = columnIndex * 9 + cursorRow) == spawnX) {
            replayCommands();
         }

         if(wasJustPressed(1023)) {
            loadCommandList(retryCommands);
            rewindCommands();
            return;
         }
         break;
      case 6:
         if(wasJustPressed(16416)) {
            loadCommandList(confirmCommands);
         }
         break;
      default:
         break;
      }

   }

   private static void drawHighlightBox() {
      if(actionIndex > 0) {
         int x = 0;
         int y = 0;
         int width = 0;
         int height = 0;
         if(actionIndex == 1) {
            x = 27;
            y = 36;
            width = 153;
            height = 34;
         } else if(actionIndex == 2) {
            x = 44;
            y = 36;
            width = 17;
            height = 151;
         } else if(actionIndex == 3) {
            x = 27;
            y = 36;
            width = 153;
            height = 17;
         } else if(actionIndex == 4) {
            x = 27;
            y = 36;
            width = 17;
            height = 151;
         }

         graphics.setColor(65280);
         graphics.drawRect(x, y + 1, width, height - 1);
      }
   }

   private static void drawCellBox(int kind, int index) {
      if(isAnimating() || !isCompleted) {
         graphics.setColor(16711680);
         int x = 0;
         int y = 0;
         int width = 0;
         int height = 0;
         if(kind == 0) {
            // The grid starts at (27, 36) with 17 px cells. A full line is 9 * 17 = 153 wide, and
            // a box side is 3 * 17 = 51.
            x = 27;
            y = 36 + index * 17;
            width = 153;
            height = 17;
         } else if(kind == 1) {
            x = 27 + index * 17;
            y = 36;
            width = 17;
            height = 151;
         } else if(kind == 2) {
            x = 27 + index * 17;
            y = 36;
            width = 51;
            height = 51;
         }

         // Kind 0 is a row, kind 1 a column and kind 2 a box. Only kind 2's x moves with index.
         graphics.drawRect(x, y + 1, width - 1, height - 2);
      }
   }

   private static void handleFireKey() throws Exception {
      if(wasJustPressed(49184)) {
         changeScene(6, 0, 0);
      }

   }

   private static void advanceLevel() throws Exception {
      drawSoftKeyLabels(9, -1);
   }

   private static void computeTimeRating() {
      // Each gridTableA row holds a (min, max) pair per level at currentLevel * 2 and currentLevel
      // * 2 + 1. Every metric is inverted, so lower time, hints and mistakes score higher.
      int average = (percentInRange((int)levelClock / 1000, gridTableA[0][currentLevel * 2], gridTableA[0][currentLevel * 2 + 1], false)
            + percentInRange(hintsUsed, gridTableA[1][currentLevel * 2], gridTableA[1][currentLevel * 2 + 1], false)
            + percentInRange(mistakes, gridTableA[2][currentLevel * 2], gridTableA[2][currentLevel * 2 + 1], false)) / 3;
      // The average is 0..100, so the rating is 0..9. For example, 100 and 91 give 9, 90 gives 8,
      // and 0 or 1 give 0.
      rating = (average - 1 < 0 ? 0 : average - 1) / 10;
   }

   private static void computeMoveRating() {
      // Too few correct moves caps the rating at 1, or 0 with more than 5 wrong moves. Campaign
      // levels take that minimum from levelTable instead of gridTableB.
      if(correctMoves < gridTableB[0][currentLevel * 2] && !isCampaign) {
         rating = 1;
         if(totalMoves - correctMoves > 5) {
            rating = 0;
         }
      } else if(correctMoves < levelTable[4 * difficulty + 2 * subLevel + 1] && isCampaign) {
         rating = 1;
         if(totalMoves - correctMoves > 5) {
            rating = 0;
         }
      } else {
         int movePercent;
         if(isCampaign) {
            // The range maximum is passed as the value here, so in campaign mode this term is
            // always 100.
            movePercent = percentInRange(gridTableB[0][currentLevel * 2 + 1], gridTableB[0][currentLevel * 2], gridTableB[0][currentLevel * 2 + 1], true);
         } else {
            movePercent = percentInRange(correctMoves, gridTableB[0][currentLevel * 2], gridTableB[0][currentLevel * 2 + 1], true);
         }

         int average = (movePercent + percentInRange(totalMoves - correctMoves, gridTableB[1][currentLevel * 2], gridTableB[1][currentLevel * 2 + 1], false)) / 2;
         rating = (average - 1 < 0 ? 0 : average - 1) / 10;
      }
   }

   private static void computeMistakeRating() {
      if(actionCode != 8) {
         // This path gives 0..2: one point off for each threshold exceeded, and 0 once mistakes
         // reach maxMistakes.
         rating = 2;
         if(hintsUsed > animFrames[0][currentLevel * 2]) {
            --rating;
         }

         if(mistakes > animFrames[1][currentLevel * 2]) {
            --rating;
         }

         if(mistakes == maxMistakes) {
            rating = 0;
         }
      } else {
         // This branch runs only when actionCode is 8, so the first term is always 100.
         int average = ((actionCode == 8 ? 100 : 0) + percentInRange(hintsUsed, animFrames[0][currentLevel * 2], animFrames[0][currentLevel * 2 + 1], false)
               + percentInRange(mistakes, animFrames[1][currentLevel * 2], animFrames[1][currentLevel * 2 + 1], false)) / 3;
         rating = (average - 1 < 0 ? 0 : average - 1) / 10;
      }
   }

   // clamps value to [min, max] and returns its position as a percentage, inverted unless ascending
   private static int percentInRange(int value, int min, int max, boolean ascending) {
      int clamped = value < min ? min : value;
      clamped = clamped > max ? max : clamped;
      // With value 45, min 30 and max 90: (45 - 30) * 100 / 60 = 25, which becomes 75 when not
      // ascending. Values outside the range clamp to 0 or 100.
      int percent = (clamped - min) * 100 / (max - min);
      if(!ascending) {
         percent = 100 - percent;
      }

      return percent;
   }

   private static void updateCurrentLevelStars() {
      if(achievementTarget[0 + currentLevel] >= 5) {
         return;
      }

      if(levelScores[currentLevel] / 10 > achievementTarget[0 + currentLevel]) {
         // The tier is score / 10, capped at 5, and it only ever rises. For example, a score of 37
         // gives tier 3.
         achievementTarget[0 + currentLevel] = levelScores[currentLevel] / 10 > 5 ? 5 : levelScores[currentLevel] / 10;
         achievementDirty[0 + currentLevel] = true;
      }
   }

   private static void updateBonusMedal() {
      if(achievementTarget[5] >= 5) {
         bonusCount = 0;
         return;
      }

      if(bonusCount / 5 > achievementTarget[5]) {
         // The tier is bonusCount / 5, capped at 5. For example, 12 gives tier 2.
         achievementTarget[5] = bonusCount / 5 > 5 ? 5 : bonusCount / 5;
         achievementDirty[5] = true;
      }
   }

   private static void updateStreakMedal() {
      if(achievementTarget[10] >= 5) {
         streakCount = 0;
         return;
      }

      if(streakCount > achievementTarget[10]) {
         achievementTarget[10] = streakCount > 5 ? 5 : streakCount;
         achievementDirty[10] = true;
      }
   }

   private static void updateCompletionMedal() {
      if(achievementTarget[11] >= 5) {
         completedCount = 0;
         return;
      }

      if(completedCount / 50 > achievementTarget[11]) {
         // The tier is completedCount / 50, capped at 5. For example, 120 gives tier 2.
         achievementTarget[11] = completedCount / 50 > 5 ? 5 : completedCount / 50;
         achievementDirty[11] = true;
      }
   }

   private static void updateDailyMedal() {
      // Once the daily tier passes currentLevel, progress for that level is discarded. Otherwise
      // reaching dailyTargets[currentLevel] raises the tier by one, capped at 3.
      if(achievementTarget[12] > currentLevel) {
         dailyProgress[currentLevel] = 0;
         return;
      }

      if(dailyProgress[currentLevel] >= dailyTargets[currentLevel]) {
         achievementTarget[12] = achievementTarget[12] + 1 > 3 ? 3 : achievementTarget[12] + 1;
         achievementDirty[12] = true;
      }
   }

   private static void updateLevelPlayedMedal() {
      if(achievementTarget[6 + currentLevel] > 0) {
         return;
      }

      if(Board.solvedCount > 0) {
         // These one-off medals sit at index 6 + currentLevel and only ever go from 0 to 1.
         achievementTarget[6 + currentLevel] = 1;
         achievementDirty[6 + currentLevel] = true;
      }
   }

   private static String achievementTitle(int index) {
      if(achievementTarget[index] == 0) {
         switch(index) {
         case 6:
         case 7:
         case 8:
         case 9:
         case 13:
         case 14:
            return "";
         default:
            return getString(1, 101 + achievementTarget[index]);
         }
      }

      switch(index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 10:
      case 11:
         // String ids start at 101 for tier 1. The daily medal (index 12) is shifted up by 2, so
         // its tier 1 uses 102.
         return getString(1, 101 + achievementTarget[index] - 1);
      case 12:
         return getString(1, 101 + achievementTarget[index] + 2 - 1);
      default:
         return "";
      }
   }

   private static int achievementIcon(int index) {
      // Locked medals use icon 5 and one-off medals icon 4. Tiered ones use tier - 1, and daily
      // uses tier + 1; for example, daily tier 1 gives icon 2.
      if(achievementTarget[index] == 0) {
         return 5;
      }

      int icon;
      switch(index) {
      case 6:
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
         icon = 4;
         break;
      case 12:
         icon = achievementTarget[index] + 2 - 1;
         break;
      default:
         icon = achievementTarget[index] - 1;
         break;
      }

      return icon;
   }

   private static int achievementPercent() {
      int total = 0;
      for(int i = 0; i < 15; ++i) {
         total += achievementTarget[i];
      }

      return total * 100 / 44;
   }

   private static String achievementDescription(int index) {
      int target = 0;
      boolean open = true;
      switch(index) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         if(achievementTarget[index] >= 5) {
            open = false;
            break;
         }

         // The text shows the next threshold. Star tier 2 gives 30, bonus and streak tier 1 give
         // 10, and completion tier 1 gives 100.
         target = achievementTarget[index] * 10 + 10;
         break;
      case 5:
         if(achievementTarget[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTarget[index] * 5 + 5;
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         if(achievementTarget[index] > 0) {
            open = false;
         }
         break;
      case 10:
         if(achievementTarget[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTarget[index] * 5 + 5;
         break;
      case 11:
         if(achievementTarget[index] >= 5) {
            open = false;
            break;
         }

         target = achievementTarget[index] * 50 + 50;
         break;
      case 12:
         if(achievementTarget[index] >= 3) {
            open = false;
            break;
         }

         // The daily target comes from dailyTargets at the current tier, so the tier must stay
         // below 3 here.
         target = dailyTargets[achievementTarget[index]];
         break;
      case 13:
         if(achievementTarget[index] > 0) {
            open = false;
         }
         break;
      case 14:
         if(achievementTarget[index] > 0) {
            open = false;
         }
         break;
      default:
         break;
      }

      if(open) {
         String[] args;
         if(index == 12) {
            args = new String[2];
            args[0] = "" + formatNumber(target);
            args[1] = getString(1, 27 + achievementTarget[index]);
         } else {
            args = new String[1];
            args[0] = "" + formatNumber(target);
         }

         return formatString(getString(1, 139 + index), args);
      }

      // Finished medals all share string 153.
      return getString(1, 153);
   }

   private static void drawSpriteCell(Graphics target, int digit, int row, int x, int y, int palette) {
      // Digits 1..9 map to frames digit - 1 + 9 * row; for example, digit 5 in row 2 is frame 22.
      // Digit 0 and rows at or beyond Sprite.rowCount draw nothing.
      if(digit > 0 && digit <= 9) {
         if(row >= Sprite.rowCount) {
            return;
         }

         cellSprites.setPalette(palette);
         cellSprites.drawFrame(target, digit - 1 + 9 * row, x, y, 0);
      }

   }
}
