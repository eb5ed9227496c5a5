import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
   public static Graphics graphics = null;
   public static DirectGraphics directGraphics = null;
   private static Graphics bufferGraphics = null;
   static boolean isRunning;
   static int screenId;
   static long frameTime;
   static boolean paused;
   static Display display;
   static MIDlet midlet;
   static int counter;
   static int frameCounter;
   static final int[] introTokens = new int[]{-1, 7, -1, 5, 2, -1, 12, 2, -1, 16, 2, -1};
   static final int[] keyMapB = new int[]{-1, 7, -1, 12, 2, -1, 16, 2, -1};
   static final int[] helpTokens = new int[]{-1, 7, -1, 8, 2, -1, 4, 2, -1, 17, 2, -1, 11, 2, -1};
   public static final int[] choiceOrder = new int[]{2, 4, 0};
   /**
    * One more than Sprite.cellWidth. A cell width of 10 gives 11.
    */
   static final int gridSize = (Sprite.cellWidth - 1) * 1 + 2;
   static final int screenWidth = Sprite.cellWidth;
   public static final int[][] gridTableA;
   public static final int[][] gridTableB;
   static int cursorRow1;
   static int cursorRow2;
   static int cursorRow3;
   private static int textScrollOffset;
   static int titleYOffset;
   static Random random;
   private static String resourcePath;
   private static InputStream resourceStream;
   private static int cursorX2;
   private static short dataEnd;
   private static int[] cellCounts;
   private static short blockCount;
   private static short[] shortBuffer;
   private static int blockIndex;
   static int lastByte;
   private static byte[] fileBuffer;
   static byte[][] cellData;
   private static int bufferOffset;
   static final int[] stringCounts;
   private static String[][] labelTable;
   static char inputChar;
   static String infoText;
   static int elapsedTicks;
   static byte cycleIndex;
   static long bestTime;
   static final char[][] charTable;
   public static int pendingCode;
   public static int actionCode2;
   public static int gridSize2;
   static boolean cursorBlink;
   static int blinkCounter;
   static boolean inputSettled;
   static Sprite backgroundLayer;
   static Sprite backSprites;
   static Sprite badgeSprite;
   public static Board board;
   static int screenState;
   static boolean brightness;
   static int counter3;
   public static Sprite fontImage;

   // Maps a key code to its bit in the key state mask.
   private static int flagForCode(int code) {
      // Digits 0 to 9 map to bits 0 to 9, and codes -1 to -8 to bits 10 to 17. '*' and '#' take
      // bits 18 and 19, and -10 and -11 take bits 20 and 21. -9 and unknown codes give 0.
      switch(code) {
      case -11:
         return 2097152;
      case -10:
         return 1048576;
      case -9:
      default:
         return 0;
      case -8:
         return 131072;
      case -7:
         return 65536;
      case -6:
         return 32768;
      case -5:
         return 16384;
      case -4:
         return 8192;
      case -3:
         return 4096;
      case -2:
         return 2048;
      case -1:
         return 1024;
      case 35:
         return 524288;
      case 42:
         return 262144;
      case 48:
         return 1;
      case 49:
         return 2;
      case 50:
         return 4;
      case 51:
         return 8;
      case 52:
         return 16;
      case 53:
         return 32;
      case 54:
         return 64;
      case 55:
         return 128;
      case 56:
         return 256;
      case 57:
         return 512;
      }
   }

   private static int randomRange(int min, int max) {
      if (max == min) {
         return max;
      } else {
         int value = random.nextInt();
         if (value < 0) {
            value *= -1;
         }

         // For max above min, the result lies in [min, max).
         return min + value % (max - min);
      }
   }

   // Opens a packed resource and reads its block table.
   static void loadResource(String path) throws Exception {
      // The same path returns at once without reopening, even if the stream has since been closed.
      // seekTo clears resourcePath to get round this.
      if (null != resourcePath && path.compareTo(resourcePath) == 0) {
         return;
      } else {
         closeStream();
         resourcePath = path;
         resourceStream = openStream(resourcePath);
         // Header layout, all little-endian 16-bit: total entry count, block count, then the first
         // entry index of each block.
         dataEnd = (short)readShort();
         blockCount = (short)readShort();
         shortBuffer = new short[blockCount];

         for(int i = 0; i < blockCount; ++i) {
            shortBuffer[i] = (short)readShort();
         }

         blockIndex = 0;
         // Read right after the header, so block 0's offsets count the header bytes too.
         loadBlockOffsets();
      }
   }

   private static InputStream openStream(String name) {
      InputStream output;
      return output = getResource(name);
   }

   private static InputStream getResource(String name) {
      // A name without a leading "/" is resolved against String's package, java.lang.
      return name.getClass().getResourceAsStream(name);
   }

   private static void loadBlockOffsets() throws Exception {
      int length;
      // The last block has no following start index, so its entry count comes from the header
      // total in dataEnd.
      if (blockIndex == blockCount - 1) {
         length = dataEnd - shortBuffer[blockIndex];
      } else {
         length = shortBuffer[blockIndex + 1] - shortBuffer[blockIndex];
      }

      // One more offset than entries, so each entry's length is the difference of two neighbours.
      cellCounts = new int[length + 1];

      for(int i = 0; i < length + 1; ++i) {
         cellCounts[i] = readInt();
      }

   }

   static void closeStream() throws Exception {
      if (resourceStream != null) {
         resourceStream.close();
         resourceStream = null;
      }

      cursorX2 = 0;
      // Frees the old stream's buffers on small heaps before a new stream is opened.
      System.gc();
   }

   // Positions the stream at the given entry, switching block files as needed; returns the entry length.
   private static int seekTo(int position) throws Exception {
      int index;
      // Walks back from the last block to the highest one whose first entry index is not above
      // position. shortBuffer must be ascending for this to pick the right file.
      for(index = blockCount - 1; index >= 0 && shortBuffer[index] > position; --index) {
         ;
      }

      if (blockIndex != index) {
         blockIndex = index;
         closeStream();
         String path;
         if (blockIndex == 0) {
            path = resourcePath;
            // resourcePath is cleared so that loadResource does not return early on the same name.
            // This forces the base file to be reopened and its header reread, which resets
            // blockIndex to 0 and reloads block 0's offsets.
            resourcePath = null;
            loadResource(path);
         } else {
            // Block n above 0 lives in a file named path + "." + n. That file starts directly with
            // its offset table and has no header.
            resourceStream = openStream(resourcePath + "." + blockIndex);
            loadBlockOffsets();
         }
      } else if (resourceStream == null) {
         String path;
         if (blockIndex == 0) {
            path = resourcePath;
            resourcePath = null;
            loadResource(path);
         } else {
            // The block is unchanged, so its offsets are still loaded and only the stream is
            // reopened. closeStream has reset cursorX2, so skipTo counts from the file start.
            resourceStream = openStream(resourcePath + "." + blockIndex);
         }
      }

      // Entry index within the current block. cellCounts holds byte offsets from the start of the
      // block file, so entry i spans cellCounts[i] up to cellCounts[i + 1]. With {0, 10, 25},
      // entry 1 starts at byte 10 and is 15 bytes long.
      index = position - shortBuffer[blockIndex];
      int rel = cellCounts[index];
      int remaining = cellCounts[index + 1] - cellCounts[index];
      skipTo(rel);
      // The first byte of a non-empty entry is consumed into lastByte and is not part of the
      // returned length, so the entry of 15 bytes returns 14.
      if (remaining > 0) {
         lastByte = readUnsignedByte();
         --remaining;
      }

      return remaining;
   }

   static byte[] readBytes(int count) throws Exception {
      int length = seekTo(count);
      byte[] bytes = new byte[length];
      readFully(bytes, 0, bytes.length);
      return bytes;
   }

   private static void skipTo(int target) throws Exception {
      if (cursorX2 == target) {
         ;
      } else {
         // A stream cannot rewind, so a backward seek reopens the file. closeStream has zeroed
         // cursorX2, so the full target is skipped from the start.
         if (cursorX2 > target) {
            closeStream();
            if (blockIndex == 0) {
               resourceStream = openStream(resourcePath);
            } else {
               resourceStream = openStream(resourcePath + "." + blockIndex);
            }
         } else {
            target -= cursorX2;
         }

         skipBytes(target);
      }
   }

   private static void skipBytes(int count) throws Exception {
      if (count == 0) {
         ;
      } else {
         if (fileBuffer == null) {
            fileBuffer = new byte[256];
         }

         while(count > 256) {
            readFully(fileBuffer, 0, 256);
            count -= 256;
         }

         if (count > 0) {
            readFully(fileBuffer, 0, count);
         }

      }
   }

   private static int readUnsignedByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception ex) {
         ;
      }

      // cursorX2 tracks the absolute position in the open file and advances even when the read
      // failed or hit end of stream.
      ++cursorX2;
      return value;
   }

   private static int readShort() throws Exception {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   private static int readInt() throws Exception {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
   }

   private static int readFully(byte[] buf, int off, int len) {
      int pos = off;
      int left = len;
      int read = 0;

      try {
         while(left > 0) {
            read = resourceStream.read(buf, pos, left);
            left -= read;
            pos += read;
         }
      } catch (Exception ex) {
         ;
      }

      // The position advances by the full requested length, whatever the reads actually returned.
      cursorX2 += len;
      return len;
   }

   private static Object readObject(int position) throws Exception {
      seekTo(position);
      bufferOffset = 0;
      Object data = readValue(resourceStream);
      // readValue reads the stream directly, so the bytes it consumed, counted in bufferOffset,
      // are added to keep cursorX2 in step.
      cursorX2 += bufferOffset;
      return data;
   }

   static void loadChunks(String name) throws Exception {
      // Loaded once. Later calls do nothing while cellData is set. The count and every length are
      // one unsigned byte, so there are at most 255 chunks of 255 bytes each.
      if (cellData == null) {
         InputStream savedStream = resourceStream;
         resourceStream = openStream(name);
         int chunkCount = readUnsignedByte();
         cellData = new byte[chunkCount][];

         for(int i = 0; i < chunkCount; ++i) {
            int chunkLength = readUnsignedByte();
            cellData[i] = new byte[chunkLength];
            readFully(cellData[i], 0, chunkLength);
         }

         resourceStream.close();
         // The stream that was open before is restored after loading.
         resourceStream = savedStream;
      }

   }

   private static void setDrawColor(int color) {
      graphics.setColor(color);
   }

   private static void fillRectangle(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   private static void setClipRect(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   // Decodes a serialized array; the header byte holds the element size, the array type and a wide-length flag.
   private static Object readValue(InputStream in) throws Exception {
      Object result = null;
      int header = readByte(in);
      // The high nibble is the element size and the low three bits are the type. Bit 3 selects a
      // 16-bit length. For example, header 0x1A gives element size 1, type 2 (int[]) and a 16-bit
      // length.
      int elemSize = header >> 4;
      int type = header & 7;
      int length;
      if ((header & 8) != 0) {
         length = readUnsignedShort(in);
      } else {
         length = readByte(in);
      }

      int j;
      switch(type) {
      case 0:
         byte[] bytes = new byte[length];

         for(j = 0; j < length; ++j) {
            bytes[j] = (byte)readByte(in);
         }

         result = bytes;
         break;
      case 1:
         short[] shorts = new short[length];
         int i;
         if (elemSize == 0) {
            for(i = 0; i < length; ++i) {
               // With element size 0, shorts are stored as signed bytes.
               shorts[i] = (short)(byte)readByte(in);
            }
         } else {
            for(i = 0; i < length; ++i) {
               shorts[i] = (short)readUnsignedShort(in);
            }
         }

         result = shorts;
         break;
      case 2:
         int[] ints = new int[length];
         if (elemSize == 0) {
            for(j = 0; j < length; ++j) {
               ints[j] = (byte)readByte(in);
            }
         } else if (elemSize == 1) {
            for(j = 0; j < length; ++j) {
               // The cast sign-extends, so 0xFFFF becomes -1.
               ints[j] = (short)readUnsignedShort(in);
            }
         } else {
            for(j = 0; j < length; ++j) {
               ints[j] = readIntFrom(in);
            }
         }

         result = ints;
         break;
      // Types 3 to 7 are nested arrays, and type & 3 picks byte, short or int, with 3 falling to
      // int. Element size 2 gives 2-D rows, anything else 3-D. Each element carries its own
      // header.
      default:
         Object[] arrays;
         switch(type & 3) {
         case 0:
            if (elemSize == 2) {
               arrays = new byte[length][];
            } else {
               arrays = new byte[length][][];
            }
            break;
         case 1:
            if (elemSize == 2) {
               arrays = new short[length][];
            } else {
               arrays = new short[length][][];
            }
            break;
         default:
            if (elemSize == 2) {
               arrays = new int[length][];
            } else {
               arrays = new int[length][][];
            }
         }

         for(j = 0; j < length; ++j) {
            arrays[j] = readValue(in);
         }

         result = arrays;
      }

      return result;
   }

   private static int readByte(InputStream in) throws Exception {
      int read;
      if ((read = in.read()) >= 0) {
         // Only bytes actually read are counted, so -1 at end of stream adds nothing.
         ++bufferOffset;
      }

      return read;
   }

   private static int readUnsignedShort(InputStream in) throws Exception {
      return readByte(in) & 255 | (readByte(in) & 255) << 8;
   }

   private static int readIntFrom(InputStream in) throws Exception {
      return readByte(in) & 255 | (readByte(in) & 255) << 8 | (readByte(in) & 255) << 16 | (readByte(in) & 255) << 24;
   }

   // Reads a table of zero-terminated strings into the label table.
   private static void loadStrings(String name, int index) throws Exception {
      loadResource(name);
      // seekTo consumes the entry's first byte into lastByte, so the strings start at the second
      // byte.
      seekTo(index);
      // Masked to an unsigned 16-bit count. The loop stops only after this many zero terminators.
      int count = stringCounts[index] & 0xffff;
      int pos = 0;
      int ch = index;
      StringBuffer buffer = new StringBuffer();
      Vector vector = new Vector();
      int n = 0;

      while(n < count) {
         pos = readUnsignedByte() & 255;
         if (pos == 0) {
            vector.addElement(buffer.toString());
            buffer.setLength(0);
            ++n;
         } else {
            // Each byte becomes one char, so only single-byte characters survive.
            buffer.append((char)pos);
         }
      }

      labelTable[ch] = new String[vector.size()];
      vector.copyInto(labelTable[ch]);
   }

   private static String getString(int table, int row) {
      return labelTable[table][row];
   }

   private static int identityOf(int v) {
      return v;
   }

   private static int echo(int v) {
      return v;
   }

   /**
    * A new screen always resets actionCode2. Screen 103 also drops pendingCode.
    */
   private static void setKeyState(int key) {
      if (key == 103) {
         pendingCode = 0;
      }

      screenId = key;
      actionCode2 = 0;
   }

   private static void setActionCode(int code) {
      actionCode2 = code;
   }

   // Multi-tap text entry screen; returns the entered text once confirmed, "" on cancel, otherwise null.
   private static String handleTextEntry(String title, String hint, boolean multiTap, int keyOnCancel, int actionOnCancel, int maxLength, Graphics graphics) {
      drawBackground2();
      drawHeader();
      drawButtons();
      String submitted = null;
      short[] widths = fontImage.wrapText(title, 198);
      fontImage.setPalette(0);
      fontImage.drawLines(graphics, title, widths, 104, 8, 0, -1, 3);
      drawMenuText(fontImage, 1, hint, 111, 128, 3);
      int length = infoText.length();
      // A pending multi-tap character counts toward the length that decides the soft key label.
      if (inputChar != 0) {
         ++length;
      }

      if (infoText.length() > 2) {
         drawSoftKeyLabels(3, -1);
      }

      if (length > 0) {
         drawSoftKeyLabels(-1, 4);
      } else {
         drawSoftKeyLabels(-1, 5);
      }

      ++blinkCounter;
      if (blinkCounter > 5) {
         blinkCounter = 0;
         cursorBlink = !cursorBlink;
         if (inputSettled) {
            cursorBlink = true;
         }
      }

      if (0 != inputChar && maxLength > infoText.length()) {
         fontImage.measureText(infoText + inputChar);
         int glyphWidth = Sprite.textWidth;
         drawMenuText(fontImage, 1, infoText, 104 - glyphWidth / 2, 101, 20);
         if (cursorBlink) {
            fontImage.measureText("" + inputChar);
            drawMenuText(fontImage, 1, "" + inputChar, 104 + glyphWidth / 2 - Sprite.textWidth + 1, 101, 20);
         }
      } else {
         fontImage.measureText(infoText);
         drawMenuText(fontImage, 1, infoText, 104 - Sprite.textWidth / 2, 101, 20);
      }

      boolean accepted;
      // Confirming needs more than two committed characters, the same threshold that shows the
      // confirm label. A pending character is committed first if there is room.
      if (wasJustPressed(32768) && 2 < infoText.length()) {
         if (0 != inputChar && maxLength > infoText.length()) {
            infoText = infoText + inputChar;
         }

         submitted = infoText;
         infoText = "";
         inputChar = 0;
      }

      // Input is settled when full or after 1000 ms without a key. While settled, the cursor stays
      // visible.
      if (maxLength == infoText.length()) {
         accepted = true;
      } else if (System.currentTimeMillis() - bestTime > 1000L) {
         accepted = true;
      } else {
         accepted = false;
      }

      inputSettled = accepted;
      if (gridSize2 == 0) {
         ;
      } else {
         if (gridSize2 >= 48 && gridSize2 <= 57) {
            // With multiTap set, keys 1 to 9 enter the last character of their table at once
            // without cycling. Key 0 falls through to the cycling branches.
            if (multiTap && gridSize2 != 48) {
               if (gridSize2 != elapsedTicks && 0 != inputChar && maxLength > infoText.length() + 1) {
                  infoText = infoText + inputChar;
               }

               cycleIndex = (byte)(charTable[gridSize2 - 48].length - 1);
               inputChar = charTable[gridSize2 - 48][cycleIndex];
               bestTime = System.currentTimeMillis();
               elapsedTicks = gridSize2;
               if (0 != inputChar && maxLength > infoText.length() + 1) {
                  infoText = infoText + inputChar;
               }

               inputChar = 0;
               cycleIndex = 0;
            } else if (gridSize2 != elapsedTicks) {
               if (0 != inputChar && maxLength > infoText.length() + 1) {
                  infoText = infoText + inputChar;
               }

               cycleIndex = 0;
               inputChar = charTable[gridSize2 - 48][cycleIndex];
               bestTime = System.currentTimeMillis();
               elapsedTicks = gridSize2;
            } else if (System.currentTimeMillis() - bestTime > 1000L) {
               if (0 != inputChar && maxLength > infoText.length() + 1) {
                  infoText = infoText + inputChar;
               }

               cycleIndex = 0;
               inputChar = charTable[gridSize2 - 48][cycleIndex];
               bestTime = System.currentTimeMillis();
               elapsedTicks = gridSize2;
            } else {
               // The same key within 1000 ms cycles. With a 4-character table, index 3 wraps to 0.
               cycleIndex = (byte)((cycleIndex + 1) % charTable[gridSize2 - 48].length);
               inputChar = charTable[gridSize2 - 48][cycleIndex];
               bestTime = System.currentTimeMillis();
               elapsedTicks = gridSize2;
            }
         } else if (isClearPressed()) {
            // Clear pulls the last committed character back into the pending slot. With nothing
            // left, it cancels, returns "" and applies the cancel codes only when nonzero.
            if (infoText.length() > 0) {
               inputChar = infoText.charAt(infoText.length() - 1);
               infoText = infoText.substring(0, infoText.length() - 1);
            } else if (inputChar != 0) {
               inputChar = 0;
            } else {
               submitted = "";
               if (0 != keyOnCancel) {
                  setKeyState(keyOnCancel);
               }

               if (0 != actionOnCancel) {
                  setActionCode(actionOnCancel);
               }

               infoText = "";
               inputChar = 0;
               clearInput();
            }
         }

         // The key is consumed so each press acts once.
         gridSize2 = 0;
      }

      return submitted;
   }

   private static boolean isClearPressed() {
      return wasJustPressed(65536);
   }

   private static void drawBackground2() {
      // Without a background layer, the board is redrawn only while brightness is set. An
      // exception leaves the flag set, so the redraw is tried again next frame.
      if (backgroundLayer == null) {
         try {
            if (brightness) {
               if (screenState != 7) {
                  drawBoard();
                  renderBoard(board);
               } else if (screenState == 7) {
                  paintFrame();
               }

               brightness = false;
            }
         } catch (Exception ex) {
            ;
         }
      } else {
         backgroundLayer.drawFrame(graphics, 0, 104, 104, 0);
      }

   }

   private static void drawHeader() {
      badgeSprite.drawFrame(graphics, 27, 104, 104, 0);
   }

   private static void drawFooter() {
      badgeSprite.drawFrame(graphics, 23, 104, 104, 0);
   }

   private static void drawButtons() {
      badgeSprite.drawFrame(graphics, 28, 104, 104, 0);
      backSprites.drawFrame(graphics, 1, 104, 104, 0);
   }
}
