import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game state lives in static fields and is saved as one 1740-byte record. Sections 1 to 4 each own
 * a fixed byte range, and every save rewrites bytes 0 to 8.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    static final int gridSize = (Sprite.w - 1) * 1 + 2;
    static byte[][] cellData;
    private static String[][] labelTable;
    static boolean autoFill;
    static boolean animating;
    static int currentMode;
    static int animStep;
    static boolean confirmQuit;
    static int[] activeButtons;
    static int currentLevel;
    static int bestScore;
    static int cursorX;
    static int comboCounter;
    static boolean autoAdvance;
    static int difficulty;
    static boolean showHints;
    static int activePanel;
    static int difficulty2;
    static int fadeLevel;
    static int cursorRow;
    static int[] buttonX;
    static int[] animX;
    static int[] animY;
    public static Board board;
    static byte[][] dataBlocks;
    static byte[] cellLocked;
    static long elapsedMillis;
    static int attempts;
    static int hintCount;
    static boolean hasSavedGame;
    static boolean effectsOn;
    static boolean boardDirty;
    static int lastMove;
    static int dropTicks;
	static boolean forceSave;
    static int[] bestScores;
    static int bSlot;
    static int bTimer;
    static int bFlag;
    static int bCount;
    static int[] hintUsage;
    static int[] achievementProgress;
    static int bestRound;
    static int codeLength;
    private static RecordStore recordStore;

	private static void closeStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}

		// Cleared even when closing fails, so the next open always gets a new handle.
		recordStore = null;
	}

	private static void openStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	private static byte[] readRecord(String name) {
		byte[] data = null;

		try {
			openStore(name);
			// The store holds a single record. An empty store or any store error yields null.
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}

		closeStore();
		return data;
	}

	private static void writeRecord(String name, byte[] data) {
		try {
			openStore(name);
			// The first write adds the record and later writes overwrite record 1. Errors are
			// dropped, so a failed save leaves the previous record in place.
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		}

		closeStore();
	}

	// Writes a big-endian int at pos and returns the position after it.
	private static int writeInt(byte[] data, int value, int pos) {
		// -16777216 is the 0xFF000000 mask, so the top byte goes first.
		data[pos] = (byte)((value & -16777216) >> 24);
		data[pos + 1] = (byte)((value & 16711680) >> 16);
		data[pos + 2] = (byte)((value & '\uff00') >> 8);
		data[pos + 3] = (byte)(value & 255);
		return pos + 4;
	}

	private static int readInt(byte[] data, int pos) {
		// Java bytes are signed, so each shifted byte is masked to keep sign extension out of the
		// higher bits.
		return (data[pos] << 24 & -16777216) | (data[pos + 1] << 16 & 16711680)
				| (data[pos + 2] << 8 & '\uff00') | (data[pos + 3] & 255);
	}

	// Serializes one section of the save record (5 writes sections 1 to 3).
	private static void saveState(byte[] data, int section) {
		// The layout is header 0-8, section 1 from 9, section 2 at 249-919, section 3 at 920-1734
		// and section 4 at 1735-1739. Moving a field shifts every later offset, in both save and
		// load.
		int start = 0;
		// Single-byte fields keep their value only in -128..127, since loadState reads them back
		// signed.
		data[0] = (byte) (confirmQuit ? 1 : 0);
		data[1] = (byte) (effectsOn ? 1 : 0);
		data[2] = (byte) (showHints ? 1 : 0);
		data[3] = (byte) (autoAdvance ? 1 : 0);
		data[4] = (byte) activePanel;
		data[5] = (byte) buttonX[0];
		data[6] = (byte) buttonX[1];
		data[7] = (byte) buttonX[2];
		data[8] = (byte) codeLength;
		switch (section) {
		case 1: {
			// Time is kept in whole seconds, so 65432 ms saves as 65.
			int p1 = writeInt(data, (int) (elapsedMillis / 1000L), 9);
			int p2 = writeInt(data, attempts, p1);
			int p3 = writeInt(data, hintCount, p2);

			for (int i = 0; i < 15; i++) {
				p3 = writeInt(data, achievementProgress[i], p3);
			}

			// The fixed part of section 1 is 208 bytes, ending at 216. That leaves bestScores and
			// hintUsage at most 8 ints together before they reach byte 249.
			for (int i = 0; i < bestScores.length; i++) {
				p3 = writeInt(data, bestScores[i], p3);
			}

			int p4 = writeInt(data, bSlot, p3);
			int p5 = writeInt(data, bTimer, p4);
			int p6 = writeInt(data, bFlag, p5);
			int p7 = writeInt(data, bCount, p6);
			for (int i = 0; i < hintUsage.length; i++) {
				p7 = writeInt(data, hintUsage[i], p7);
			}

			for (int i = 0; i < 15; i++) {
				p7 = writeInt(data, activeButtons[i], p7);
			}

			int p8 = writeInt(data, cursorX, p7);
			int p9 = writeInt(data, comboCounter, p8);

			for (int i = 0; i < 21; i++) {
				data[p9++] = (byte) animX[i];
			}

			for (int i = 0; i < 21; i++) {
				data[p9++] = (byte) animY[i];
			}

			int p10 = writeInt(data, bestRound, p9);
			p10 = writeInt(data, 0, p10);
			data[p10++] = (byte) (animating ? 1 : 0);
			data[p10] = (byte) (autoFill ? 1 : 0);
			break;
		}

		case 2: {
			int i = 249;
			// Recomputed from the board rather than taken from the field.
			boardDirty = !board.isComplete();
			data[i] = (byte) (boardDirty ? 1 : 0);
			i++;
			data[i] = (byte) board.cursorIndex;
			i++;
			data[i] = (byte) currentLevel;
			i++;

			// 249 + 3 header bytes + 81 cells of 4 bytes + 81 candidate sets of 4 bytes + 5 ints =
			// 920, exactly where section 3 starts.
			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					data[i] = (byte) board.values[row][col];
					i++;
					data[i] = (byte) board.marks[row][col];
					i++;
					data[i] = (byte) board.notes[row][col];
					i++;
					data[i] = (byte) board.locks[row][col];
					i++;
				}
			}

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					data[i] = (byte) board.candidates[row][col][0];
					i++;
					data[i] = (byte) board.candidates[row][col][1];
					i++;
					data[i] = (byte) board.candidates[row][col][2];
					i++;
					data[i] = (byte) board.candidates[row][col][3];
					i++;
				}
			}

			int p1 = writeInt(data, (int) (elapsedMillis / 1000L), i);
			int p2 = writeInt(data, bestScore, p1);
			int p3 = writeInt(data, attempts, p2);
			int p4 = writeInt(data, lastMove, p3);
			writeInt(data, dropTicks, p4);
			break;
		}

		case 3: {
			int i = 920;

			// 5 blocks of 1 + 162 bytes make 815 bytes, ending at 1734.
			for (int block = 0; block < 5; block++) {
				data[i] = cellLocked[block];
				i++;

				for (int j = 0; j < 162; j++) {
					data[i] = dataBlocks[block][j];
					i++;
				}
			}
			break;
		}

		case 4:
			// Marks a saved game as present. A record built only by section 5 leaves this byte 0.
			data[1735] = 1;
			hasSavedGame = true;
			// These three bytes are written only when difficulty2 equals difficulty minus 1;
			// otherwise the record keeps its old values.
			if (difficulty2 == difficulty - 1) {
				data[1736] = (byte) difficulty2;
				data[1737] = (byte) fadeLevel;
				data[1738] = (byte) cursorRow;
			}

			data[1739] = (byte) difficulty;
			break;
		// Writes sections 1 to 3 but not section 4.
		case 5:
			saveState(data, 1);
			saveState(data, 2);
			saveState(data, 3);
		}

	}

	// Restores one section of the save record (5 reads sections 1 to 4).
	private static void loadState(byte[] data, int section) {
		int start = 0;
		confirmQuit = data[0] == 1;
		effectsOn = data[1] == 1;
		showHints = data[2] == 1;
		autoAdvance = data[3] == 1;
		activePanel = data[4];
		buttonX[0] = data[5];
		buttonX[1] = data[6];
		buttonX[2] = data[7];
		codeLength = data[8];
		switch (section) {
		case 1: {
			int pos = 9;
			elapsedMillis = readInt(data, pos) * 1000;
			pos += 4;
			attempts = readInt(data, pos);
			pos += 4;
			hintCount = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < 15; i++) {
				achievementProgress[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < bestScores.length; i++) {
				bestScores[i] = readInt(data, pos);
				pos += 4;
			}

			bSlot = readInt(data, pos);
			pos += 4;
			bTimer = readInt(data, pos);
			pos += 4;
			bFlag = readInt(data, pos);
			pos += 4;
			bCount = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < hintUsage.length; i++) {
				hintUsage[i] = readInt(data, pos);
				pos += 4;
			}

			for (int i = 0; i < 15; i++) {
				activeButtons[i] = readInt(data, pos);
				pos += 4;
			}

			cursorX = readInt(data, pos);
			pos += 4;
			comboCounter = readInt(data, pos);
			pos += 4;

			for (int i = 0; i < 21; i++) {
				animX[i] = data[pos++];
			}

			for (int i = 0; i < 21; i++) {
				animY[i] = data[pos++];
			}

			bestRound = readInt(data, pos);
			pos += 4;
			// reserved int, skipped
			pos += 4;
			animating = data[pos++] == 1;
			autoFill = data[pos] == 1;
			break;
		}
		case 2: {
			int pos = 249;
			// A new Board is built, so fixedCount comes only from the cells counted below.
			board = new Board();
			boardDirty = data[pos] == 1;
			pos++;
			board.cursorIndex = data[pos];
			pos++;
			currentLevel = data[pos];
			pos++;

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					board.values[row][col] = data[pos];
					pos++;
					board.marks[row][col] = (short) data[pos];
					pos++;
					board.notes[row][col] = data[pos];
					pos++;
					board.locks[row][col] = data[pos];
					// Checked only after all four bytes of the cell are stored.
					if (board.isFixed(row, col)) {
						board.fixedCount++;
					}
					pos++;
				}
			}

			for (int row = 0; row < 9; row++) {
				for (int col = 0; col < 9; col++) {
					board.candidates[row][col][0] = (short) data[pos];
					pos++;
					board.candidates[row][col][1] = (short) data[pos];
					pos++;
					board.candidates[row][col][2] = (short) data[pos];
					pos++;
					board.candidates[row][col][3] = (short) data[pos];
					pos++;
				}
			}

			elapsedMillis = readInt(data, pos) * 1000;
			pos += 4;
			bestScore = readInt(data, pos);
			pos += 4;
			attempts = readInt(data, pos);
			pos += 4;
			lastMove = readInt(data, pos);
			pos += 4;
			dropTicks = readInt(data, pos);
			break;
		}
		case 3: {
			int pos = 920;

			for (int block = 0; block < 5; block++) {
				cellLocked[block] = data[pos];
				pos++;

				for (int j = 0; j < 162; j++) {
					dataBlocks[block][j] = data[pos];
					pos++;
				}
			}
			break;
		}
		case 4:
			byte flag;
			// This only ever sets hasSavedGame; a 0 byte leaves the current value.
			if ((flag = data[1735]) == 1) {
				hasSavedGame = true;
			}

			if (hasSavedGame) {
				difficulty2 = data[1736];
				fadeLevel = data[1737];
				cursorRow = data[1738];
				difficulty = data[1739];
			}
			break;
		// Unlike saving, 5 also reads section 4.
		case 5:
			loadState(data, 1);
			loadState(data, 2);
			loadState(data, 3);
			loadState(data, 4);
		}

	}

	private static void loadSavedGame() {
		byte[] data;
		if ((data = readRecord("PlatinumSudoku2")) == null) {
			hasSavedGame = false;
		} else {
			loadState(data, 4);
		}
	}
	
	private static void loadOrCreateState(int section) {
		byte[] data;
		if ((data = readRecord("PlatinumSudoku2")) != null) {
			loadState(data, section);
		} else {
			// With no record, the current statics are written as the initial record and nothing is
			// loaded.
			saveState(data = new byte[1740], 5);
			writeRecord("PlatinumSudoku2", data);
		}
	}

	private static void persistState(int section) {
		// Section 2 is written only when forceSave is set.
		if(!forceSave && 2 == section) return;
		byte[] data;
		// The existing record is read first, so sections not being written keep their bytes.
		if ((data = readRecord("PlatinumSudoku2")) == null) {
			data = new byte[1740];
		}
		saveState(data, section);
		writeRecord("PlatinumSudoku2", data);
	}
}
