import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Graphics graphics = null;
	private static Graphics bufferGraphics = null;
	static boolean paused;
	static int screenId;
	private static int frameDelayMs = 41;
	static int frameCounter;
	static final int gridSize = (Sprite.frameWidth - 1) * 1 + 2;
	static final int screenWidth = Sprite.frameWidth;
	public static final int[][] animFrames;

	static int level;

	static int cursorRow3;

	private static int dropX2;

	private static int pendingAction;

	static int counter2;

	static int phase;

	private static int cursorX2;

	private static int[] cellCounts;

	private static short[] shortBuffer;
	private static int blockIndex;

	private static int bufferOffset;

	static int bonus;

	static boolean autoFill;

	static Sprite backgroundLayer;

	static Sprite badgeSprite;

	static Animation menuPanel;

	static Animation menu;

	static Animation upKeyAnim;

	static Animation downKeyAnim;

	static Animation leftKeyAnim;

	static Animation rightKeyAnim;

	static int flashTimer3;

	static int sideTimer;

	static int cursorD;

	static int animStep;

	static int[] activeKeys;

	static int cursorI;

	static boolean boosted;

	static int[] bitMasks;

	static Sprite[] backgroundSprites;

	static Sprite iconSprite;

	static Sprite barImage;

	static Sprite crawler;

	static Animation[] animations;

	static Animation exitMenu;

	static int currentLevel;

	static Sprite cursorFrameSprite;

	static Animation audioPlayer;

	static boolean hasText;

	static boolean bannerShown;

	static int activePanel;

	static int cursorRow;

	static int screenState;

	static String message;

	static long elapsedMillis;

	static int channel;

	static int dialogType;

	static int holdFrames;

	static int blinkTimer;

	static int bonusFrame;

	static int stepTimer;

	static int clearedRows;

	static int[] hintUsage;

	static Sprite boardSprite;

	static Sprite backdropSprite;

	static Animation bonusAnim;

	static Animation successAnim;

	static Animation dropAnim;

	static Animation rowFlashAnim;

	static boolean levelWon;

	static int tutorialStep;

	static int[][] boardCells;

	static int activeColumn;

	static int rowCount;

	static int[][] boardPairs;

	static int gameState;

	static int cursorColumn;

	static int cursorX;

	static int selectedDigit;

	static int missingA;

	static int missingB;

	static int dropColumn;

	static int dropY;

	static int dropDigit;

	static int dropSpeed;

	static int spawnInterval;

	static int lastSpawnSecond;

	static boolean rowSolved;

	static boolean landedInGap;

	static boolean gameOver;

	static int boardX;

	static int boardEndX;

	static int scrollSpeed;

	static int stateTimer;

	static int score;

	static final int[] bonusBase;

	static final int[] levelBonus;

	static int comboBonus;

	static int streak;

	static int penaltyRows;

	static int rowsCleared;

	static int goalType;

	static final int[][] goalTargets;

	static boolean bonusSoundPlayed;

	static int bonusCounter;

	static int[] bonusCell;

	static boolean bonusActive;
	static int bonusX;
	static int bonusY;
	static boolean bonusHit;
	static int bonusFallSpeed;
	static int dropCount;
	static int gapHits;
	static int bestScore;

	static final int[] doubleGapChance;

	static boolean blinkOn;

	static int fromScene;

	static int toScene;

	static int fromX;

	static int fromY;

	static int toX;

	static int toY;

	static int fromStyle;

	static int toStyle;

	static int slideOffset;

	static boolean slideBack;

	public static Sprite fontLarge;

	public static Sprite altFont;

	public static Sprite fontImage;

	static byte[] paletteData;

	static int loadStep;

	static int loadProgress;

	static int loadFinished;

	static int codeLength;

	static int itemIndex;

	static int cycleSpeed;

	static int lastScreenId;

	private static void updateStage() throws Exception {
		if (backgroundLayer != null) {
			backgroundLayer = null;
			System.gc();
		}
		if (altFont != null) {
			altFont = null;
			System.gc();
		}
		if (loadStep == 6) {
			// Step 6 is final, and initStageStep keeps returning 6, so this branch repeats each
			// frame. Step -1 stops loading without advancing.
			loadFinished = 1;
			switchScreen(35);
			loadProgress = 100;
		} else if (loadStep == -1)
			return;
		loadStep = initStageStep(loadStep);
	}

	private static void releaseBoardSprites() {
		bonusAnim = null;
		successAnim = null;
		dropAnim = null;
		rowFlashAnim = null;
		backdropSprite = null;
		boardSprite = null;
		iconSprite = null;
		barImage = null;
	}

	// Runs one loading step and returns the next one; step 6 is final.
	private static int initStageStep(int step) throws Exception {
		if (cursorFrameSprite != null) {
			cursorFrameSprite = null;
			audioPlayer = null;
		}
		System.gc();
		switch (step) {
			case 0:
				saveProgress();
				releaseAllSprites();
				break;
			case 1:
				loadProgress = 15;
				break;
			case 2:
				loadProgress = 35;
				break;
			case 3:
				loadResource("/6");
				backgroundSprites = new Sprite[2];
				animations = new Animation[2];
				// Only the slot for activePanel is loaded, so activePanel must be 0 or 1 to fit
				// these two-element arrays.
				for (int slot = activePanel; slot <= activePanel; slot++)
					if (slot == activePanel) {
						backgroundSprites[slot] = new Sprite();
						backgroundSprites[slot].load(readBytes(0 + slot), 0);
						backgroundSprites[slot].crop(0, 0, -1, -1);
						backgroundSprites[slot].prepare();
						animations[slot] = new Animation(backgroundSprites[slot]);
					}
				closeStream();
				crawler = new Sprite();
				loadResource("/9");
				crawler.load(readBytes(13), 0);
				closeStream();
				exitMenu = new Animation(crawler);
				loadProgress = 50;
				break;
			case 4:
				boardSprite = new Sprite();
				backdropSprite = new Sprite();
				iconSprite = new Sprite();
				barImage = new Sprite();
				loadResource("/14");
				boardSprite.load(readBytes(0), 0);
				backdropSprite.load(readBytes(1), 0);
				closeStream();
				loadResource("/9");
				iconSprite.load(readBytes(3), 0);
				barImage.load(readBytes(4), 0);
				closeStream();
				boardSprite.crop(0, 0, -1, -1);
				boardSprite.prepare();
				backdropSprite.crop(0, 0, -1, -1);
				backdropSprite.prepare();
				iconSprite.crop(0, 0, -1, -1);
				iconSprite.prepare();
				bonusAnim = new Animation(boardSprite);
				successAnim = new Animation(boardSprite);
				successAnim.finished = true;
				dropAnim = new Animation(boardSprite);
				rowFlashAnim = new Animation(boardSprite);
				loadProgress = 75;
				break;
			case 5:
				loadProgress = 100;
				break;
			case 6:
				loadProgress = 100;
				return 6;
		}
		step++;
		return step;
	}

	private static void setGameState(int state) {
		gameState = state;
		if (gameState == 7)
			menu.play(0, false);
		if (gameState == 5)
			if (levelWon) {
				saveProgress();
				try {
					// A sound failure is ignored so the state change still completes.
					playSoundSlot(1);
				} catch (Exception ex) {
				}
			} else {
				saveProgress();
				try {
					playSoundSlot(2);
				} catch (Exception ex) {
				}
			}
	}

	// One frame of the board game; gameState 0 aims, 1 drops, 2 checks the gap,
	// 3 shows the result, 5 and 7 end the level, 8 runs the bonus and 9 the tutorial.
	private static void updateGame() throws Exception {
		// The return skips the rest of the frame after the reset.
		if (wasJustPressed(32768) && !gameOver) {
			cursorI = screenId;
			playEffect(22);
			menu.play(0, false);
			resetGameState();
			return;
		}
		if (boosted) {
			// Holding this key for 50 frames in boosted mode wins the level outright.
			if (isKeyHeld(1)) {
				holdFrames++;
				if (holdFrames >= 50) {
					exitMenu.play(1, false);
					gameOver = true;
					levelWon = true;
					setGameState(5);
					holdFrames = 0;
				}
			} else
				holdFrames = 0;
		}
		if (!gameOver && gameState != 9) {
			switch (goalType) {
				case 0:
					if (elapsedMillis / 1000L >= goalTargets[currentLevel][goalType]) {
						exitMenu.play(1, false);
						gameOver = true;
						levelWon = true;
						setGameState(5);
					}
					break;
				case 1:
					if (score >= goalTargets[currentLevel][goalType]) {
						exitMenu.play(1, false);
						gameOver = true;
						levelWon = true;
						setGameState(5);
					}
					break;
				case 2:
					if (rowsCleared >= goalTargets[currentLevel][goalType]) {
						exitMenu.play(1, false);
						gameOver = true;
						levelWon = true;
						setGameState(5);
					}
					break;
			}
			moveCursor();
			if (rowCount == 0) {
				// An empty board refills every 2 seconds. Levels above 2 keep whatever interval
				// was last set.
				spawnInterval = 2;
			} else {
				switch (currentLevel) {
					case 0:
						spawnInterval = 10;
						break;
					case 1:
						spawnInterval = 8;
						break;
					case 2:
						spawnInterval = 6;
						break;
				}
			}
			// Rows spawn once per whole second that divides by spawnInterval. lastSpawnSecond
			// blocks the roughly 24 frames in that same second from each adding a row. No rows
			// spawn while a result or bonus is showing.
			if (elapsedMillis / 1000L % spawnInterval == 0L && lastSpawnSecond != elapsedMillis / 1000L &&
					gameState != 3 && gameState != 8) {
				addRows(1);
				lastSpawnSecond = (int) elapsedMillis / 1000;
			}
			boardX -= scrollSpeed;
			boardEndX -= scrollSpeed;
			// The board scrolls left and jumps back after 162 px, which is nine cells of 18.
			if (boardX <= -144) {
				boardX = 18;
				boardEndX = 180;
			}
		}
		if (gameState == 0) {
			// A full board does not end the level at once. It goes through state 3 so the timer
			// runs, and state 3 then sees gameOver first and reports a loss.
			if (rowCount >= 8) {
				gameOver = true;
				stateTimer = 0;
				landedInGap = true;
				dropDigit = -1;
				setGameState(3);
			}
			if (wasJustPressed(16416)) {
				dropColumn = cursorColumn;
				dropY = 161;
				dropDigit = selectedDigit;
				dropCount++;
				playEffect(19);
				dropAnim.play(9 + dropDigit - 1, true);
				setGameState(1);
			}
		} else if (gameState == 1) {
			dropY -= dropSpeed;
			// boardX cancels out, so this compares only columns. A cleared gap is -1 and never
			// matches, and an empty board (rowCount 0) counts as a miss.
			if (boardX + dropColumn * 18 != boardX + boardPairs[activeColumn][0] * 18 &&
					boardX + dropColumn * 18 != boardX + boardPairs[activeColumn][1] * 18 || rowCount == 0) {
				// The drop stops one row below the lowest drawn row. With 3 rows, the lowest row
				// is drawn at y 56 and the piece stops at 76.
				if (dropY < 16 + rowCount * 20) {
					landedInGap = false;
					stateTimer = 0;
					dropY = 16 + rowCount * 20;
					streak = 0;
					setGameState(3);
				}
			} else if (dropY < 16 + rowCount * 20) {
				landedInGap = true;
				setGameState(2);
			}
		} else if (gameState == 2) {
			if (dropDigit == missingA || dropDigit == missingB) {
				gapHits++;
				// One gap is already cleared (-1), so this drop finishes the row.
				if (missingA == -1 || missingB == -1) {
					clearPair();
					rowSolved = true;
					stateTimer = 10;
					streak++;
					bonusCounter++;
					// chooseBonus runs before the score line so comboBonus reflects the new
					// streak. For example, a streak that becomes 4 adds 200 plus
					// bonusBase[rowCount] plus levelBonus[currentLevel].
					chooseBonus();
					rowsCleared++;
					// rowCount is between 1 and 8 here, because a drop on an empty board always
					// misses, so bonusBase needs entries up to index 8.
					score = score + bonusBase[rowCount] + comboBonus + levelBonus[currentLevel];
					successAnim.play(18, false);
					setGameState(3);
				} else {
					if (dropColumn == boardPairs[activeColumn][0]) {
						if (dropDigit != missingA) {
							// Either gap accepts either missing digit. If the dropped digit
							// belongs to the other gap, the two cells swap so this column holds
							// the dropped digit and the other gap keeps the remaining value.
							boardCells[activeColumn][boardPairs[activeColumn][0]] = missingB;
							boardCells[activeColumn][boardPairs[activeColumn][1]] = missingA;
							missingB = missingA;
						}
						boardPairs[activeColumn][0] = -1;
						missingA = -1;
					} else {
						if (dropDigit != missingB) {
							boardCells[activeColumn][boardPairs[activeColumn][0]] = missingB;
							boardCells[activeColumn][boardPairs[activeColumn][1]] = missingA;
							missingA = missingB;
						}
						boardPairs[activeColumn][1] = -1;
						missingB = -1;
					}
					setGameState(0);
				}
			} else {
				boardCells[activeColumn][dropColumn] = dropDigit;
				clearPair();
				rowSolved = false;
				stateTimer = 0;
				streak = 0;
				setGameState(3);
			}
		} else if (gameState == 3) {
			// Solving sets stateTimer to 10, so only the success animation holds this state. A
			// miss or a wrong digit waits 11 frames. initStageStep marks successAnim finished so
			// this gate is open before its first play.
			if (++stateTimer > 10 && successAnim.finished) {
				if (gameOver) {
					exitMenu.play(2, false);
					levelWon = false;
					setGameState(5);
				} else if (landedInGap) {
					if (rowSolved) {
						if (activeColumn == bonusCell[0] && bonusActive) {
							successAnim.play(18, false);
							rowFlashAnim.play(19, false);
							setGameState(8);
						} else {
							setGameState(0);
						}
						clearedRows++;
						advanceColumn();
						rowSolved = false;
					} else {
						if (activeColumn == bonusCell[0]) {
							bonusCounter = 0;
							bonusActive = false;
						}
						advanceColumn();
						// The penalty comes after advanceColumn, so the failed row is removed and
						// then penaltyRows are added, capped at 8.
						addRows(penaltyRows);
						setGameState(0);
					}
					landedInGap = false;
				} else {
					setGameState(0);
				}
			}
			dropAnim.update();
		} else if (gameState == 5) {
			if (wasJustPressed(16416) && exitMenu.finished) {
				if (levelWon) {
					// Only a won level adds its score into hintUsage for that level and counts
					// toward bestScore.
					hintUsage[currentLevel] += score;
					bestScore = score > bestScore ? score : bestScore;
					updateBonusMedal();
					updateCompletionMedal();
					checkEvents();
					persistState(1);
				}
				if (consumeFlag()) {
					dialogType = 0;
					setGameState(7);
				} else if (bannerShown) {
					dialogType = 1;
					setGameState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (gameState == 7) {
			if (wasJustPressed(16416) && menu.finished) {
				// Dialog 1 clears bannerShown after it is confirmed, so the banner appears only
				// once.
				if (dialogType == 1)
					bannerShown = false;
				if (consumeFlag()) {
					dialogType = 0;
					setGameState(7);
				} else if (bannerShown) {
					dialogType = 1;
					setGameState(7);
				} else {
					showMessage(20, new int[]{20, -1, -1, 247, 0, 0});
				}
			}
		} else if (gameState == 8) {
			bonusY += bonusFallSpeed;
			if (bonusHit) {
				if (successAnim.finished || rowFlashAnim.finished) {
					rowsCleared += rowCount;
					restartBoard();
					bonusActive = false;
					bonusHit = false;
					bonusSoundPlayed = false;
					setGameState(0);
				}
			} else if (bonusY >= 161 && bonusX == cursorX + 0) {
				bonusHit = true;
				if (!bonusSoundPlayed) {
					playEffect(20);
					bonusSoundPlayed = true;
				}
			} else if (bonusY >= 208) {
				bonusActive = false;
				bonusHit = false;
				// Marking successAnim finished keeps the state 3 gate from waiting on an animation
				// that never played.
				successAnim.finished = true;
				setGameState(0);
			}
		} else if (gameState == 9) {
			if (bonusFrame != -1)
				updateScroll();
			if (wasJustPressed(16416))
				if (hasText) {
					hasText = false;
				} else {
					updateMessage();
				}
			if (tutorialStep == 0) {
				stateTimer++;
				if (stateTimer > 10) {
					stateTimer = 0;
					blinkOn = !blinkOn;
				}
			}
			if (tutorialStep == 3) {
				dropY -= dropSpeed / 2;
				if (dropY < 16 + (rowCount - 1) * 20)
					dropY = 161;
			}
		}
	}

	private static void updateMessage() throws Exception {
		tutorialStep++;
		// Tutorial text ids run on from 155. Step 5 leaves the tutorial.
		bonusFrame = 154 + tutorialStep;
		switch (tutorialStep) {
			case 1:
				blinkOn = false;
				message = getString(2, bonusFrame);
				setPageType(1);
				break;
			case 2:
				message = getString(2, bonusFrame);
				setPageType(1);
				break;
			case 3:
				dropColumn = cursorColumn;
				dropY = 161;
				dropDigit = selectedDigit;
				message = getString(2, bonusFrame);
				setPageType(1);
				break;
			case 4:
				message = getString(2, bonusFrame);
				setPageType(1);
				break;
			case 5:
				showChangeScene(6, 15, popPage(), 52, 181);
				playTrack(0, 1);
				break;
		}
	}

	private static void paintOverlay() throws Exception {
		if (gameState == 9)
			switch (tutorialStep) {
				case 0:
					drawPage(1);
					break;
				case 1:
					iconSprite.drawFrame(graphics, 39, cursorX - 30, 161, 0);
					iconSprite.drawFrame(graphics, 40, cursorX + 30, 161, 0);
					leftKeyAnim.draw(cursorX - 32, 161, 0, true);
					rightKeyAnim.draw(cursorX + 32, 161, 0, true);
					drawMenuText(fontLarge, 1, "4", cursorX - 20, 162, 3);
					drawMenuText(fontLarge, 1, "6", cursorX + 20, 162, 3);
					drawPage(4);
					break;
				case 2:
					iconSprite.drawFrame(graphics, 41, cursorX - 0, 131, 0);
					iconSprite.drawFrame(graphics, 42, cursorX - 0, 197, 0);
					upKeyAnim.draw(cursorX - 0, 128, 0, true);
					downKeyAnim.draw(cursorX - 0, 197, 0, true);
					drawMenuText(fontLarge, 1, "2", cursorX - 0 + 0, 141, 3);
					drawMenuText(fontLarge, 1, "8", cursorX - 0 + 0, 187, 3);
					drawPage(4);
					break;
				case 3:
					iconSprite.drawFrame(graphics, 41, cursorX + 20, 161, 0);
					upKeyAnim.draw(cursorX + 20, 158, 0, true);
					drawMenuText(fontLarge, 1, "5", cursorX + 20, 171, 3);
					boardSprite.drawFrame(graphics, -1 + dropDigit, 33 + dropColumn * 18 + 0, dropY, 0);
				// Case 3 falls through so the page is drawn under the pointer as well.
				case 4:
					drawPage(1);
					break;
			}
	}

	private static void paintFrame() throws Exception {
		paintBackdrop();
		paintHud();
		paintBoard();
		paintCursor();
		paintPiece();
		paintStageEnd();
		paintBanner();
		paintSelector();
		paintOverlay();
	}

	private static void paintBackdrop() throws Exception {
		backdropSprite.drawFrame(graphics, 0, 104, 104, 0);
		if ((screenId == 23 || screenId == 16) && gameState != 9)
			badgeSprite.drawFrame(graphics, 31, 104, 104, 0);
		if (screenId != 16 && screenId != 20 && gameState != 5 && gameState != 7 &&
				gameState != 4 && screenId != 17)
			iconSprite.drawFrame(graphics, 35, 104, 104, 0);
	}

	private static void paintBoard() throws Exception {
		for (int row = 0; row < rowCount; row++) {
			int rowY = 16 + (rowCount - row - 1) * 20;
			// boardCells works as a ring of 8 rows with activeColumn at the front. For example,
			// activeColumn 6 and row 3 give row 1.
			int pieceCol = activeColumn + row >= 8 ? activeColumn + row - 8 : activeColumn + row;
			// When blinkOn is set, the front row is hidden. This is used for the tutorial blink.
			if (activeColumn != pieceCol || !blinkOn)
				for (int cell = 0; cell < 9; cell++) {
					int cellX = boardX + cell * 18 + 0;
					int offset = -1;
					// The front row uses frame digit - 1, and the other rows use frame digit + 8.
					if (activeColumn != pieceCol)
						offset = 8;
					if (bonusHit && gameState == 8) {
						if (pieceCol == activeColumn) {
							successAnim.draw(cellX, rowY, 0, false);
						} else {
							rowFlashAnim.draw(cellX, rowY, 0, false);
						}
					} else if (rowSolved && activeColumn == pieceCol && gameState == 3 && landedInGap) {
						successAnim.draw(cellX, rowY, 0, false);
					} else if (!rowSolved && activeColumn == pieceCol && gameState == 3 && landedInGap &&
							boardCells[pieceCol][cell] == dropDigit) {
						dropAnim.draw(cellX, rowY, 0, false);
					} else if (bonusActive && pieceCol == bonusCell[0] && cell == bonusCell[1]) {
						// The bonus position is recorded while painting. State 8 starts its fall
						// from the last painted spot.
						bonusX = cellX;
						bonusY = rowY;
						bonusAnim.draw(cellX, rowY, 0, true);
					} else if (cell != boardPairs[pieceCol][0] &&
							cell != boardPairs[pieceCol][1]) {
						boardSprite.drawFrame(graphics, offset + boardCells[pieceCol][cell], cellX,
								rowY, 0);
					}
				}
		}
		if (gameState == 8 && !bonusHit)
			bonusAnim.draw(bonusX, bonusY, 0, true);
		if (rowSolved && gameState == 3 && landedInGap)
			successAnim.update();
		if (bonusHit && gameState == 8) {
			successAnim.update();
			rowFlashAnim.update();
		}
	}

	private static void paintCursor() throws Exception {
		boardSprite.drawFrame(graphics, 51, cursorX + 0, 161, 0);
		boardSprite.drawFrame(graphics, -1 + selectedDigit, cursorX + 0, 159, 0);
	}

	private static void paintPiece() throws Exception {
		if (gameState == 1)
			boardSprite.drawFrame(graphics, -1 + dropDigit, 33 + dropColumn * 18 + 0, dropY, 0);
		if (gameState == 3 && !landedInGap)
			dropAnim.draw(33 + dropColumn * 18 + 0, dropY, 0, false);
	}

	private static void paintStageEnd() throws Exception {
		if (gameOver && screenState == 7 && gameState == 5) {
			exitMenu.draw(104, 104, 0, true);
			if (exitMenu.finished)
				drawTitle();
		}
	}

	private static void paintHud() throws Exception {
		if (gameState != 9) {
			drawMenuText(fontImage, 0, getString(2, 41) + ": " + score, 26, 188, 0);
			switch (goalType) {
				case 0:
					fontImage.measureText(" " + goalTargets[currentLevel][goalType] + "/" + goalTargets[currentLevel][goalType]);
					drawMenuText(fontImage, 0, getString(2, 53) + ": ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(fontImage, 0, "" + elapsedMillis / 1000L + "/" + goalTargets[currentLevel][goalType],
							182, 188, 8);
					break;
				case 1:
					drawMenuText(fontImage, 0, getString(2, 171) + " " + goalTargets[currentLevel][goalType], 182,
							188, 8);
					break;
				case 2:
					fontImage.measureText(" " + goalTargets[currentLevel][goalType] + "/" + goalTargets[currentLevel][goalType]);
					drawMenuText(fontImage, 0, getString(2, 42) + ":  ", 182 - Sprite.textWidth, 188, 8);
					drawMenuText(fontImage, 0, "" + rowsCleared + "/" + goalTargets[currentLevel][goalType], 182,
							188, 8);
					break;
			}
		}
	}

	private static void paintBanner() throws Exception {
		if (!menuPanel.finished)
			if (gameState != 5)
				menuPanel.draw(104, 104, 0, true);
	}

	private static void paintSelector() throws Exception {
		if (gameState == 7)
			drawResultPanel();
	}

	private static void resetBoard() {
		if (boardCells == null)
			boardCells = new int[8][];
		if (boardPairs == null) {
			boardPairs = new int[8][2];
		}
		for (int col = 0; col < 8; col++)
			shuffleRow(col);
		refreshPieces();
	}

	// Fills a row with the digits 1 to 9 in random order and picks one or two gaps in it.
	private static void shuffleRow(int col) {
		boardCells[col] = new int[9];
		for (int cell = 0; cell < 9; cell++)
			boardCells[col][cell] = cell + 1;
		for (int cell = 0; cell < 9; cell++) {
			int swap = randomRange(0, 8);
			int tmp = boardCells[col][swap];
			boardCells[col][swap] = boardCells[col][cell];
			boardCells[col][cell] = tmp;
		}
		boardPairs[col][0] = randomRange(0, 9);
		// doubleGapChance[currentLevel] is the percent chance of a second, distinct gap.
		if (randomRange(0, 100) <= doubleGapChance[currentLevel]) {
			do {
				boardPairs[col][1] = randomRange(0, 9);
			} while (boardPairs[col][0] == boardPairs[col][1]);
		} else {
			// A single gap stores the same index twice. refreshPieces turns the second one into
			// -1.
			boardPairs[col][1] = boardPairs[col][0];
		}
		if (bonusCounter >= 10 && !bonusActive) {
			// The bonus goes into the row just past the visible rows, and never on one of its
			// gaps.
			bonusCell[0] = activeColumn + rowCount >= 8 ? activeColumn + rowCount - 8 : activeColumn + rowCount;
			do {
				bonusCell[1] = randomRange(0, 9);
			} while (bonusCell[1] == boardPairs[bonusCell[0]][0] ||
					bonusCell[1] == boardPairs[bonusCell[0]][1]);
			bonusCounter = 0;
			bonusAnim.play(0 + boardCells[bonusCell[0]][bonusCell[1]] - 1, true);
			bonusActive = true;
		}
	}

	private static void addRows(int amount) {
		rowCount = rowCount + amount > 8 ? 8 : rowCount + amount;
	}

	private static void advanceColumn() {
		// The solved front row is reshuffled before the front moves on, so it comes back later as
		// a fresh row at the back of the ring. shuffleRow also places any bonus relative to the
		// current activeColumn.
		shuffleRow(activeColumn);
		activeColumn = activeColumn + 1 >= 8 ? 0 : activeColumn + 1;
		refreshPieces();
		rowCount = rowCount - 1 >= 0 ? rowCount - 1 : 0;
	}

	private static void restartBoard() {
		rowCount = 0;
		activeColumn = 0;
		resetBoard();
	}

	private static void moveCursor() {
		if (wasJustPressed(1028)) {
			selectedDigit = selectedDigit + 1 > 9 ? 1 : selectedDigit + 1;
		} else if (wasJustPressed(2304)) {
			selectedDigit = selectedDigit - 1 < 1 ? 9 : selectedDigit - 1;
		}
		if (isKeyHeld(4112)) {
			// While a key is held, the cursor moves 5 px per frame within boardX to boardX + 144.
			cursorX = cursorX - 5 < boardX ? boardX : cursorX - 5;
		} else if (isKeyHeld(8256)) {
			cursorX = cursorX + 5 > boardX + 144 ? boardX + 144 :
					cursorX + 5;
		} else {
			// On release, the cursor snaps back onto its column.
			cursorX = 33 + cursorColumn * 18;
		}
		if ((cursorX - 18) % 18 > 9) {}
		// A snapped x of 33 + c * 18 gives column c. For example, 69 gives column 2.
		cursorColumn = (cursorX - 18) / 18;
	}

	private static void refreshPieces() {
		missingA = boardCells[activeColumn][boardPairs[activeColumn][0]];
		missingB = boardCells[activeColumn][boardPairs[activeColumn][1]];
		// With matching digits there is only one gap, and -1 marks the second as absent.
		if (missingA == missingB) {
			missingB = -1;
			boardPairs[activeColumn][1] = -1;
		}
	}

	private static void clearPair() {
		boardPairs[activeColumn][0] = -1;
		boardPairs[activeColumn][1] = -1;
	}

	private static void chooseBonus() {
		// Streaks of 0 to 3, 4 to 6, and above 6 give a bonus of 100, 200 or 300, each with its
		// own group of panel frames starting at 1, 5 or 9.
		if (streak <= 3) {
			comboBonus = 100;
			menuPanel.play(1 + randomRange(0, 4), false);
		} else if (streak <= 6) {
			comboBonus = 200;
			menuPanel.play(5 + randomRange(0, 4), false);
		} else {
			comboBonus = 300;
			menuPanel.play(9 + randomRange(0, 4), false);
		}
	}

	private static void updateSlide() throws Exception {
		if (slideBack) {
			slideOffset += 24;
		} else {
			slideOffset -= 24;
		}
		// The scene switches once the slide offset reaches 0 or less.
		if (slideOffset <= 0) {
			switchScreen(6);
			setSceneState(toScene, toStyle, toX, toY);
		}
	}

	private static void paintSlide() throws Exception {
		backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
		int offset = 312 - slideOffset;
		if (slideBack) {
			offset = -slideOffset - 312;
		}
		animStep = 0;
		activeKeys = levelScripts[fromScene];
		drawOptionRows(fromX, fromY, 1, fromScene, fromStyle, -offset);
		animStep = 0;
		activeKeys = levelScripts[toScene];
		drawOptionRows(toX, toY, 1, toScene, toStyle, slideOffset);
	}

	private static void loadIntro() throws Exception {
		loadResource("/4");
		altFont = new Sprite();
		altFont.load(readBytes(0), 0);
		altFont.setPalette(paletteData);
		altFont.crop(0, 0, -1, -1);
		altFont.prepare();
		Sprite.textWidth = 104;
		altFont.letterSpacing = 2;
		closeStream();
	}
}
