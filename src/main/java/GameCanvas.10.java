import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Graphics graphics = null;

	private static Graphics g2 = null;

	static int screenId;

	public static final int[] choiceOrder = { 2, 4, 0 };

	/**
	 * gridSize works out to Panel.canvasWidth + 1.
	 */
	static final int gridSize = (Panel.canvasWidth - 1) * 1 + 2;

	static final int leftBound = gridSize + 40;

	static final int panelHeight = GameCanvas.cellSpacing + 40;

	static final int screenWidth = Panel.canvasWidth;

	public static final int[][] gridTableB;

	static final int[] roundLimits;

	static int colIndex;

	static boolean dead;

	static int spawnX;

	static int counter2;

	static int phase;

	private static short dataEnd;

	private static int[] cellCounts;

	static int fadeLevel;

	public static AppConfig resources;

	public static final int levelCount;

	static int optionIndex;

	static int[] bestTimes;

	public static int bestTime3;

	public static int bestTime;

	static boolean gamePaused;

	static boolean fromTitle;

	static int bonus;

	static boolean keyState1;

	static Animation animA;

	static Animation menu;

	static boolean keyState2;

	static int confirmChoice;

	static int cursorD;

	static int fadeTimer;

	static boolean confirmQuit;

	static boolean confirmReset;

	static int actionState;

	static final int[][] bonusTable;

	static int[] cellCursor;

	static boolean boosted;

	static Panel panelA;

	static Panel panelB;

	static Animation cardAnim;

	static Animation clearAnim;

	static Animation menuButtonAnim;

	static Animation finishAnim;

	static Animation helpMenu;

	static Animation cellButton;

	static Animation barAnim;

	static Animation delayAnim;

	static Animation exitMenu;

	static Animation clearButton;

	static Animation checkButton;

	static Animation downAnim;

	static Animation cursorPanel;

	static Animation bossAnim;

	static int level;

	static int bestScore;

	static int bannerTimer;

	static boolean bannerShown;

	static int dataOffset;

	static int comboCounter;

	static int cursorX;

	static int difficulty2;

	static int nextRoundLimit;

	static int cursorRow;

	static boolean canProceed;

	static int cursorCol;

	static int cursorRow2;

	static int animFrame2;

	static int stateId;

	static int nextStateId;

	static int returnStateId;

	static int fallbackStateId;

	static int animStep;

	static int animStep2;

	static boolean flagK;

	public static Board board;

	static boolean changed;

	static int screenState;

	static int actionCode;

	static byte[] cellLocked;

	static int tickCounter;

	static int bonusTimer;

	static int timeElapsedTick;

	static int lastFiredIndex_tick;

	static int bonusTimer2;

	static int clearCount;

	static int bonusTicks;

	static int bestScore2;

	static int checksum;

	static short[] counters;

	static long elapsedMillis;

	static int lastMove;

	static int dropTicks;

	static int frameIndex;

	static int introStep;

	static long songPosition;

	static long remainingTime;

	static int countA;

	static int countB;

	static int attempts;

	static int progressCount;

	static boolean isDone;

	static int attempts2;

	static int bestAttempts;

	static int chorus;

	static int maxTries;

	static boolean isStatusDrawn;

	static boolean hasEnding;

	static int dialogType;

	static int holdTicks;

	static int holdTicksAlt;

	static boolean hasKeyCode;

	static int hudAlpha;

	static int hue;

	static boolean brightness;

	static int resumeCounter;

	static int fadeLevel2;

	static int columnStep;

	static int refreshCounter;

	static byte[][] bitmapRows;

	static byte[][][] campaignData;

	static int missCount;

	static int bonusCount3;

	static long frameSeed;

	static int bannerTimer2;

	static final int[] cellOffsets;

	static boolean cellVisible;

	static int mistakeCount;

	static int targetX;

	static int targetY;

	static int counter3;

	static int[] commandList;

	static boolean hasChange;

	static int dropY;

	static int crateCounter;

	static int crateLimit;

	static int dropTicks2;

	static int crateFlag;

	static boolean canSelect;

	static int loadStep;

	static int loadProgress;

	static int dropX;

	static int commandIndex;

	static int downIndex2;

	static int remainingCount;

	static int boardOriginX;

	static int queuedCount;

	static int delayA;

	static int delayB;

	static int timerValue3;

	static int clearCountPlaying;

	static int[] bestScores;

	static int bSlot;

	static int bTimer;

	static int levelNumber;

	static int[] achievementProgress;

	static int columnIndex;

	static int cellIndex;

	static int endingPhase;

	static int gridSize2;

	static int widthTmp;

	static int previewTimer;

	static int bossCooldown;

	static int bossTimer;

	static int bossAnimFrames;

	static int blockCount;

	static int bonusFrame;

	static int splashState;

	static int boardLeft;

	static int boardTop;

	static int panelX;

	static int panelY;

	static int cursorCol2;

	static int lastFiredIndex2;

	static int commandIndex2;

	static int rZoneIndex;

	static int lastFiredIndex3;

	static int bossFlag;

	static int animFrame;

	private static void handleGameInput() throws Exception {
		if (wasJustPressed(32768) && (isActiveState())) {
			actionState = screenId;
			menu.play(0, false);
			playEffect(22);
			resetGameState();
			return;
		}
		if (wasJustPressed(65536) && screenState != 4 && screenState != 3
				&& screenState != 5) {
			// undo: restore the previously saved cell
			if (clearCount != 0 && (actionCode == 4 || actionCode == 1)) {
				// Undo swaps rather than overwrites. The saved slot states in counters and the
				// saved level in checksum trade places with what the board holds at the saved
				// cell, so a second undo puts the undone entry back.
				changeState(4);
				cursorCol = bonusTicks;
				cursorRow2 = bestScore2;
				int previousClearCount = clearCount;
				short[] savedSlots = new short[4];

				for (int i = 0; i < 4; ++i) {
					savedSlots[i] = counters[i];
					counters[i] = board.getSlotState(cursorCol, cursorRow2, i);
				}

				// previousLevel is the cell level saved before the last entry. After the swap,
				// checksum holds the level that entry wrote, ready for the next undo.
				int previousLevel = checksum;
				checksum = board.getCellLevel(cursorCol, cursorRow2);
				clearCount = 1;

				for (int i = 0; i < 4; ++i) {
					board.setSlotState(bonusTicks, bestScore2, i, savedSlots[i]);
				}

				// A saved level of 0 means the cell was empty before the entry, so the cell is
				// cleared rather than set to 0 and prepared.
				if (previousLevel == 0) {
					board.setCellValue(bonusTicks, bestScore2, 0);
					board.clearCell(bonusTicks, bestScore2);
					board.markDirty();
				} else {
					// The value, prepare and reset calls run between setBusy(true) and
					// setBusy(false), and the cell is drawn only after busy is released.
					// handleState0 uses the same order.
					Board.setBusy(true);
					board.setCellValue(bonusTicks, bestScore2, previousLevel);
					board.prepareCell(bonusTicks, bestScore2);
					board.resetCell(bonusTicks, bestScore2);
					Board.setBusy(false);
					board.drawCell(bonusTicks, bestScore2);
					board.markDirty();
					changeState(2);
				}

				// clearCount alternates between 1 and 2 on each undo. Any other value before the
				// undo leaves it at 1.
				if (previousClearCount == 1) {
					clearCount = 2;
				}
				return;
			}
		}
		if ((screenState == 3 || screenState == 5)) {
			// In timed modes elapsedMillis counts down, so frameIndex grows only on ticks where
			// fewer than 15 seconds remain.
			if (elapsedMillis / 1000 < 15) {
				++frameIndex;
			}
		}
		updateByMode();
		// The idle hint switches to state 32 before dispatch, so handleState32 runs on this same
		// tick.
		if (isIdleHintDue()) {
			changeState(32);
		}
		if (actionCode == 9) {
			handleState9();
		} else if (actionCode == 4) {
			handleState4();
		} else if (actionCode == 3) {
			handleState3();
		} else if (actionCode == 0) {
			handleState0();
		} else if (actionCode == 18) {
			handleState18();
		} else if (actionCode == 2) {
			handleState2();
		} else if (actionCode == 1) {
			handleState1();
		} else if (actionCode == 5) {
			handleState5();
		} else if (actionCode == 6) {
			handleState6();
		} else if (actionCode == 7) {
			handleState7();
		} else if (actionCode == 8) {
			handleState8();
		} else if (actionCode == 10) {
			handleState10();
		} else if (actionCode == 11) {
			handleState11();
		} else if (actionCode == 13) {
			handleState13();
		} else if (actionCode == 14) {
			handleState14();
		} else if (actionCode == 15) {
			handleState15();
		} else if (actionCode == 12) {
			handleState12();
		} else if (actionCode == 30) {
			handleState30();
		} else if (actionCode == 31) {
			handleState31();
		} else if (actionCode == 32) {
			handleState32();
		} else if (actionCode == 50) {
			handleState50();
		} else if (actionCode == 16) {
			tickMenu();
		} else if (actionCode == 33) {
			tickPlay();
		} else if (actionCode == 17) {
			handleState17();
		} else if (actionCode == 34) {
			// Confirm choice 0 records the level's best time in seconds. Any other choice clears
			// bestTime3 and input.
			if (wasJustPressed(16416) || wasJustPressed(32768)) {
				if (confirmChoice == 0) {
					// The cast binds to elapsedMillis before the division by 1000.
					bestTimes[level] = toRecordTime((int) elapsedMillis / 1000);
					bonus = level;
					if (resources.autoAdvance) {
						goBack();
						fromTitle = false;
					} else {
						setKeyState(120);
					}
				} else {
					bestTime3 = 0;
					clearInput();
					setKeyState(105);
				}

				confirmChoice = -1;
				cursorD = -1;
				return;
			}
			moveCursorVertical();
		}
	}

	private static void updateFrame(boolean showStatus) throws Exception {
		drawBackground();
		drawTimerText();
		drawFrame();
		drawBoard(board);
		drawOverlays();
		// counter2 becomes -100 while in state 4 and -101 while mode 0's intro animation is still
		// running. The later assignment wins.
		if (actionCode == 4) {
			counter2 = -100;
		}

		if (actionCode != 4) {
			brightness = true;
		} else {
			brightness = false;
		}
		if (screenState == 0) {
			if (!animA.done) {
				counter2 = -101;
				brightness = true;
			}
		}

		if (!isSpecialMode()) {
			drawNumberCounts();
		}
		if (screenId == 8 && actionCode == 34) {
			drawPanel();
		}
		if (showStatus) {
			drawStatusMessage();
		}
	}

	/**
	 * The menu key is ignored in these states, which are dialogs, transitions and menus.
	 */
	private static boolean isActiveState() throws Exception {
		return actionCode != 8 && actionCode != 9 && actionCode != 11
				&& actionCode != 13 && actionCode != 16 && actionCode != 17
				&& actionCode != 34;
	}

	/**
	 * Each position swaps row references with an index from randomRange(0, env.length). An empty
	 * array is left untouched.
	 */
	private static void shuffleBoards(byte[][] env) throws Exception {
		for (int i = 0; i < env.length; ++i) {
			int j = randomRange(0, env.length);
			byte[] tmpBoard = env[j];
			env[j] = env[i];
			env[i] = tmpBoard;
		}
	}

	/**
	 * This returns the first of the five slots whose cellLocked entry is 0, or -1 when all five
	 * are locked. cellLocked needs at least five entries.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < 5; ++i) {
			if (cellLocked[i] == 0) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Phase 48 must be held for 50 consecutive ticks, because any other phase resets the count.
	 * Only mode 0 credits bestScores and dataOffset.
	 */
	private static void tickHoldDrop() throws Exception {
		if (phase == 48) {
			holdTicks++;
			if (holdTicks >= 50) {
				if (screenState == 0) {
					bestScores[level]++;
					dataOffset++;
				}
				board.clearSelection();
				// A positive dropDirection makes state 8 count a combo in mode 4. tickHoldSkip
				// sets -1 instead, which leads to the other message.
				Board.dropDirection = 3;
				saveProgress();
				playSoundSlot(1);
				changeState(8);
				holdTicks = 0;
			}
		} else {
			holdTicks = 0;
		}
	}

	private static void tickHoldSkip() throws Exception {
		if (phase == 42) {
			holdTicksAlt++;
			if (holdTicksAlt >= 50) {
				board.clearSelection();
				Board.dropDirection = -1;
				changeState(8);
				holdTicksAlt = 0;
			}
		} else {
			holdTicksAlt = 0;
		}
	}

	private static boolean isActionKey() {
		return actionCode == 4 || actionCode == 1 || actionCode == 3
				|| actionCode == 18;
	}

	/**
	 * This runs the end-of-round checks for the current mode. It runs before the per-state
	 * handler, so a state change made here is handled on the same tick.
	 */
	private static void updateByMode() throws Exception {
		switch (screenState) {
			case 0:
				if ((actionCode == 4) && board.isCleared()) {
					board.clearSelection();
					bestScores[level]++;
					dataOffset++;
					saveProgress();
					playSoundSlot(1);
					changeState(8);
				} else {
					if (boosted) {
						tickHoldDrop();
					}
				}
				return;

			case 1:
				return;

			case 2:

				if (actionCode == 4 && board.activeCount == 0
						&& board.animCount == 0) {
					if (tickCounter == 1) {
						board.clearSelection();
						saveProgress();
						playSoundSlot(1);
						changeState(8);
					}
				}

				return;

			case 3:
				if (isActionKey() && board.isComplete()) {
					board.clearSelection();
					frameSeed += elapsedMillis;
					// While fadeLevel2 is below columnStep, a solved board leads to the next round
					// in state 12 instead of the results in state 8.
					if (fadeLevel2 < columnStep) {
						playEffect(15);
						++fadeLevel2;
						changeState(12);
						return;
					}
					++bSlot;
					cursorPanel.play(0, false);
					saveProgress();
					playSoundSlot(1);
					changeState(8);
					flagK = false;
					return;
				} else if ((isActionKey() && elapsedMillis <= 0)
						|| (actionCode == 4 && bonusTable[3][cellCursor[3]] > 0
								&& bonusCount3 >= bonusTable[3][cellCursor[3]])) {
					bossAnim.play(0, false);
					board.clearSelection();
					saveProgress();
					playSoundSlot(2);
					changeState(11);
					flagK = false;
					return;
				} else if (boosted) {
					// holding the key for 50 ticks finishes the round
					if ((isKeyHeld(1))) {
						holdTicks++;
						if (holdTicks >= 50) {
							board.clearSelection();
							frameSeed += elapsedMillis;
							if (fadeLevel2 < columnStep) {
								++fadeLevel2;
								changeState(12);
							} else {
								++bSlot;
								saveProgress();
								playSoundSlot(1);
								changeState(8);
								flagK = false;
							}
							holdTicks = 0;
						}
					} else {
						holdTicks = 0;
					}
				}
				return;

			case 4:
				if ((actionCode == 4 || actionCode == 31)
						&& board.activeCount == 0) {
					changeState(8);
					return;
				} else if (boosted) {
					tickHoldDrop();
					tickHoldSkip();
				}
				return;

			case 5:
				// The round continues unless the state is 33, 14 or 15 and no time is left.
				if ((actionCode != 33) && actionCode != 14 && actionCode != 15
						|| elapsedMillis > 0) {
					if (boosted) {
						if ((isKeyHeld((1)))) {
							holdTicks++;
							if (holdTicks >= 50) {
								board.clearSelection();
								saveProgress();
								playSoundSlot(1);
								// The hold shortcut leaves 1 ms on the clock and sets countA and
								// countB to 100.
								elapsedMillis = 1;
								countB = 100;
								countA = 100;
								holdTicks = 0;
							}
						} else {
							holdTicks = 0;
						}
					}
				} else {
					flagK = false;
					saveProgress();
					// A nonzero countA selects sound slot 1, and zero selects slot 2.
					if ((countA) != 0) {
						playSoundSlot(1);
					} else {
						playSoundSlot(2);
					}
					bossAnim.play(0, false);
					changeState(11);
				}
			// Mode 5 falls through to the shared return here.
			case 6:
			default:
				return;
		}

	}

	private static void handleState4() throws Exception {
		if ((screenState == 6)) {
			if (!canSelect) {
				handleCursorMove();
				handleTouchInput();
				return;
			}

			handleMenuInput3();
			handleKeyPad();
			if (animFrame2 != 0) {
				changeState(3);
			}
		} else {

			handleMenuInput3();
			handleCursorMove();
			if (isFirstOption()) {
				handleKeyPad();
				if (animFrame2 != 0) {
					changeState(3);
				}
			}
			if (isSecondOption()) {
				handleCancel();
			}
		}
	}

	private static void handleState3() throws Exception {
		if (board.isClearable(cursorCol, cursorRow2)) {
			transitionTo(returnStateId);
			board.clearCellAt(cursorCol, cursorRow2);
		} else {
			transitionTo(fallbackStateId);
		}

		changeState(0);
	}

	private static void handleState18() throws Exception {
		handleKeyPad();
		if (animFrame2 != 0) {
			changeState(3);
		}
		clearInput();
	}

	private static void handleState0() throws Exception {
		++bonusTimer2;
		barAnim.update();
		if (stateId == fallbackStateId) {
			if (helpMenu.done || bonusTimer2 >= screenWidth) {
				playEffect(7);
				changeState(4);
			}
		} else if (cellButton.done || bonusTimer2 >= screenWidth) {
			if (stateId == returnStateId) {
				if (screenState == 4) {
					if (board.canPlace(cursorCol, cursorRow2, animFrame2)) {
						board.setCellValue(cursorCol, cursorRow2, animFrame2);
						changeState(4);
						board.update();
						board.drawCell(cursorCol, cursorRow2);
						if (board.isBlocked) {
							changeState(2);
						}
						clearButton.play(2, false);
						if (isPortrait()) {
							attempts2++;
							bestAttempts++;
							// chorus keeps the longest run of bestAttempts, which handleState32
							// resets to 0.
							chorus = (chorus > bestAttempts) ? chorus : bestAttempts;
							checkButton.play(3, false);
						} else {
							downAnim.play(4, false);
						}

						playEffect(8);
					} else {
						playEffect(7);
						changeState(30);
					}

				} else if (isPhaseTwo()) {
					changeState(30);
				} else {
					if (board.getCellLevel(cursorCol, cursorRow2) != 0) {
						board.setCellValue(cursorCol, cursorRow2, 0);
						board.clearCell(cursorCol, cursorRow2);
						board.markDirty();
					}
					Board.setBusy(true);
					board.setCellValue(cursorCol, cursorRow2, animFrame2);
					board.prepareCell(cursorCol, cursorRow2);
					board.resetCell(cursorCol, cursorRow2);
					if (screenState == 0 || screenState == 2 || screenState == 3) {
						++lastMove;
						if (board.isWrong(cursorCol, cursorRow2)) {
							playEffect(7);
							++dropTicks;
							columnIndex = 0;
						} else {
							playEffect(8);
							++columnIndex;
						}
					}

					// a wrong entry in timed mode costs five seconds
					if (screenState == 3 && !board.isCorrect(cursorCol, cursorRow2)) {
						++missCount;
						++bonusCount3;
						// The subtraction is clamped so the remaining time never goes negative.
						elapsedMillis = elapsedMillis - 5000 > 0 ? elapsedMillis - 5000 : 0;
						++bannerTimer2;
					}

					Board.setBusy(false);
					board.drawCell(cursorCol, cursorRow2);
					changeState(2);
				}
			} else if (stateId == nextStateId) {
				board.setCellValue(cursorCol, cursorRow2, 0);
				board.clearCell(cursorCol, cursorRow2);
				board.markDirty();

				changeState(4);
			}
		} else if (stateId == nextStateId) {
			showOptionHelper(1);
		}

		if (screenState != 4 && screenState != 6) {
			handleCursorMove();
			if (isFirstOption()) {
				handleKeyPad();
				if (hasKeyCode) {
					changeState(3);
				}
			}
		}

	}

	private static void handleState2() throws Exception {
		if (screenState == 6) {
			++animStep;
			barAnim.update();
			if (animStep > 1) {
				if (board.isCorrect(cursorCol, cursorRow2)) {
					replayCommands();
					return;
				}
				canSelect = false;
				loadCommandList(commandList);
				if (hasChange) {
					dropTicks2 = 6;
				}
				hasChange = false;
				applyCommands();

			}

			return;
		} else {

			handleCursorMove();
			handleKeyPad();
			if (animFrame2 != 0) {
				changeState(3);
			}
			if (actionCode != 2) {
				board.clearSelection();
				board.stepBoard();
				cellButton.play(0, true);
			} else {
				++animStep;
				barAnim.update();
				if (animStep > 1) {
					changeState(4);
					board.stepBoard();
				}
			}
		}
	}

	private static void handleState1() throws Exception {
		showOptionHelper(2);
		if (isFirstOption()) {
			handleOptionInput();
		}
		handleMenuInput3();
		handleKeyPad();
		if (animFrame2 != 0) {
			board.setSlotValue(cursorCol, cursorRow2, animStep2, animFrame2);
			++animStep2;
			// animStep2 cycles from 0 to 3 across the four slots, and the button animation shows
			// frame 4 + animStep2.
			if (animStep2 > 3) {
				animStep2 = 0;
			}

			cellButton.play(4 + animStep2, true);
		}

	}

	private static void handleState5() throws Exception {
		updateScroll();
		handleMenuInput3();
		handleKeyPad();
		if (wasJustPressed(65536)) {
			changeState(4);
		}
		if (animFrame2 != 0) {
			changeState(3);
		}
	}

	private static void handleState6() throws Exception {
		delayAnim.update();
		++animStep;
		if (delayAnim.done) {
			board.markDirty();
			changeState(4);
		}
	}

	private static void handleState17() throws Exception {
		if (wasJustPressed(49184)) {
			changeState(4);
		}
	}

	private static void handleState7() throws Exception {
		delayAnim.update();
		if (delayAnim.done) {
			// Every cell of the 9 by 9 board is reset once the delay animation ends.
			for (int i = 0; i < 9; ++i) {
				for (int j = 0; j < 9; ++j) {
					board.resetCellAt(i, j);
				}
			}

			changeState(4);
		}
	}

	private static void handleState8() throws Exception {
		counter2 = -101;
		++bonusTimer;
		if (bonusTimer > leftBound && bonusTimer < 30 + leftBound
				&& screenState == 4) {
			exitMenu.update();
		}
		if (!isStatusDrawn) {
			return;
		}
		if (wasJustPressed(16416)) {
			if (screenState == 0) {
				if (fromTitle) {
					showDialog(193);
					changeState(34);
					return;
				}

				if (!changed) {
					persistState(2);
				}

				calculateRating();
				updateCurrentLevelStars();
				checkEvents();
				recordRanking();

				persistState(1);
				if (consumeFlag()) {
					dialogType = 0;
					changeState(16);
					return;
				}

				if (bannerShown) {
					dialogType = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (screenState == 1) {
				hasEnding = true;
				showMessage(20, new int[]{7, -1, -1, 58, 2, 2});
			} else if (screenState == 2) {
				calculateRating();
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
			} else if (screenState == 3) {
				calculateRatingFromMoves();
				updateSolveCountMedal();
				persistState(1);
				if (consumeFlag()) {
					dialogType = 0;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
				if (changed && screenState == 3) {
					beginTransition(25, 0);
					nextRoundLimit = roundLimits[4 * difficulty2 + 2 * cursorRow + 1];
					canProceed = false;

					persistState(4);
					enterState(cursorX);
				}

			} else if (screenState == 4) {
				if (changed && Board.dropDirection <= 0) {
					showMessage(20, new int[]{6, -1, -1, 64, 0, 2});
					return;
				}

				if (Board.dropDirection > 0) {
					++comboCounter;
					updateDailyMedal();
					checkEvents();

					persistState(1);
					if (consumeFlag()) {
						dialogType = 0;
						changeState(16);
						return;
					}

					if (bannerShown) {
						dialogType = 1;
						changeState(16);
						return;
					}

					showMessage(20, new int[]{6, -1, -1, 51, 0, 0});
				} else {
					showMessage(20, new int[]{6, -1, -1, 52, 2, 2});
				}
			}
		}
	}

	private static void handleState11() throws Exception {
		if (wasJustPressed(16416)) {
			if (screenState == 3) {
				showMessage(20, new int[]{17, -1, -1, 52, 2, 2});
				calculateRatingFromMoves();
				if (changed) {
					beginTransition(25, 0);
					canProceed = true;
					enterState(cursorX);
				}
			} else if (screenState == 5) {
				calculateRatingFromTime();
				// Each achievement step needs five more progress. For example,
				// achievementProgress[10] = 2 requires progressCount of at least 15.
				if (progressCount >= (achievementProgress[10] + 1) * 5) {
					++bTimer;
				}
				updateStreakMedal();
				checkEvents();

				persistState(1);
				if (consumeFlag()) {
					dialogType = 0;
					changeState(16);
					return;
				}

				if (bannerShown) {
					dialogType = 1;
					changeState(16);
					return;
				}
				showMessage(20, new int[]{16, -1, -1, 85, 0, 2});
			}
		}
	}

	private static void handleState9() throws Exception {
		++timeElapsedTick;
		// The board stays until timeElapsedTick passes panelHeight ticks, and then timed modes
		// move to state 13.
		if (timeElapsedTick > panelHeight) {
			if (screenState == 3 || screenState == 4 || screenState == 5) {
				changeState(13);
				return;
			}
			changeState(4);
		}
	}

	private static void handleState10() throws Exception {
		++lastFiredIndex_tick;
		if (lastFiredIndex_tick > 1) {
			// After two ticks, mode 4 in landscape moves on to the target-seeking state 31.
			if (screenState == 4 && !isPortrait()) {
				changeState(31);
				return;
			}
			changeState(4);
		}
	}

	private static void handleState13() throws Exception {
		// Four animations play in sequence, and each one advances introStep when it finishes.
		switch (introStep) {
			case 0 :
				menuButtonAnim.update();
				if (menuButtonAnim.done) {
					++introStep;
				}
				break;
			case 1 :
				clearAnim.update();
				if (clearAnim.done) {
					++introStep;
				}
				break;
			case 2 :
				cardAnim.update();
				if (cardAnim.done) {
					++introStep;
				}
				break;
			case 3 :
				finishAnim.update();
				if (finishAnim.done) {
					if (screenState == 3 || screenState == 5) {
						changeState(12);
						return;
					}
					if (screenState == 4) {
						changeState(4);
						return;
					}
				}
		}

	}

	private static void handleState12() throws Exception {
		// With fadeLevel2 at 1 or below, play resumes without loading a new board.
		if (fadeLevel2 <= 1) {
			changeState(4);
		} else {
			if (animStep == 0) {
				drawBoardFrame();
				if (fadeLevel2 > 1) {
					if (fadeLevel2 <= columnStep) {
						board = new Board();
						if (screenState == 3) {
							// More than five misses lowers the level and a clean round raises it.
							// The result stays in 0 to 2, matching the three campaignData pools.
							if (missCount > 5) {
								level = level - 1 < 0 ? 0 : level - 1;
							} else if (missCount == 0) {
								level = level + 1 > 2 ? 2 : level + 1;
							}

							missCount = 0;
							if (changed) {
								// The round limit index is 4 * difficulty2 + 2 * cursorRow + 1.
								// For example, difficulty2 = 1 and cursorRow = 1 read
								// roundLimits[7].
								columnStep = roundLimits[4 * difficulty2 + 2 * cursorRow
										+ 1];
								elapsedMillis = 60000;
							} else {
								elapsedMillis = bonusTable[2][cellCursor[2]] * 1000;
							}
							// reshuffle the puzzle pools every 50 rounds
							if ((fadeLevel2 - 1) % 50 == 0) {
								shuffleBoards(campaignData[0]);
								shuffleBoards(campaignData[1]);
								shuffleBoards(campaignData[2]);
							}

							// (fadeLevel2 - 1) % 50 gives 0 to 49, so each campaign pool must hold
							// at least 50 boards.
							board.loadBoard(
									campaignData[level][(fadeLevel2 - 1) % 50]);
						} else {
							board.loadBoard(bitmapRows[fadeLevel2 - 1]);
						}
						if (screenState == 5) {
							startSongList();
						}
					}
				}
			}

			++animStep;
			if (!cellVisible) {
				if (screenState == 5) {
					// In mode 5 with no visible cell, the reveal ends only after
					// cellOffsets.length ticks, and the check below is skipped.
					if (animStep > cellOffsets.length) {
						changeState(4);
					}
					return;
				}
			}

			if (animStep > cellOffsets.length) {
				changeState(4);
				return;
			}
		}
	}

	private static void handleState14() throws Exception {
		handleKeyPad();
		if (animFrame2 != 0) {
			if (board.canPlace(cursorCol, cursorRow2, animFrame2)) {
				playEffect(8);
				cellVisible = true;
				board.setPending(cursorCol, cursorRow2);
			} else {
				playEffect(7);
				isDone = false;
				cellVisible = false;
				board.clearPending(cursorCol, cursorRow2);
			}

			changeState(15);
		}
	}

	private static void handleState15() throws Exception {
		++animStep;
		// The outcome is applied once animStep exceeds 11.
		if (animStep > 11) {
			board.setCellValue(cursorCol, cursorRow2, animFrame2);
			if (!cellVisible) {
				board.cellStates[cursorCol][cursorRow2] = 2;
				// Values are truncated to whole seconds before the penalty, so a wrong entry costs
				// a net nine seconds. For example, 23,400 ms becomes (23 - 9) * 1000 = 14,000 ms.
				elapsedMillis = (elapsedMillis / 1000 - 10 + 1) * 1000;
				remainingTime = (remainingTime / 1000 - 10 + 1) * 1000;
				// A penalty that drives the time below zero is counted in countB and clamped to 0.
				if (elapsedMillis < 0) {
					countB++;
					elapsedMillis = 0;
				}
				songPosition = songPosition - 10000;
				hue = 0;
			} else {
				++hue;
				if (hue > 4) {
					hue = 4;
				}
				// A correct entry adds a net six seconds after truncation. For example, 23,400 ms
				// becomes 29,000 ms.
				elapsedMillis = (elapsedMillis / 1000 + 5 + 1) * 1000;
				remainingTime = (remainingTime / 1000 + 5 + 1) * 1000;
				songPosition += 5000;
			}

			changeState(33);
		}
	}

	private static void handleState30() throws Exception {
		++animStep;
		if (animStep > 2) {
			changeState(32);
		}
	}

	private static void handleState31() throws Exception {
		++animStep;
		if (animStep < 10) {
			return;
		}

		moveCursorToTarget();
		if (targetX == cursorCol && targetY == cursorRow2) {
			changeState(0);
			transitionTo(returnStateId);
			board.clearCellAt(cursorCol, cursorRow2);
			// The digit passed on is level + 2, or difficulty2 + 1 when changed is set.
			int digit = level + 2;
			if (changed) {
				digit = difficulty2 + 1;
			}

			chooseDigit(digit);
		}
	}

	private static void handleState32() throws Exception {
		if (exitMenu.done) {
			++animStep;
			if (animStep > 2) {
				if (isPhaseTwo()) {
					replayCommands();
				} else {
					bestAttempts = 0;
					++maxTries;
					toggleOrientation();
				}
			}
		} else {
			exitMenu.update();
		}

		counter2 = -101;
	}

	private static void handleState50() throws Exception {
		++crateCounter;
		// A crateLimit of 0 or less never triggers the replay.
		if (crateLimit > 0 && crateCounter > crateLimit) {
			replayCommands();
		}

		if (crateFlag != -1) {
			updateScroll();
		}

		handleTouchInput();
	}

}
