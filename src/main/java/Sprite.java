/*
 * Holds one sprite's parsed data and draws it. load fills palettes, frame boxes and animation step
 * lists from a packed byte array, drawFrame turns a frame into a coloured rectangle, and the text
 * methods draw with the platform font in the colour setPalette chose. wrapText builds a
 * line-offset table that drawWrappedText consumes, and drawString uses both for text holding '\n'.
 * measureText reports through the shared static textWidth, so its result must be read before the
 * next call.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The image data of one pack entry: frames, animations and palettes. Animation holds the playing
 * state, so several Animations can share one Sprite. A font is a Sprite too: its text is drawn
 * with the platform's small system font in the current palette's colour, its glyphs 9 pixels high,
 * so wrapped lines are 9 + lineHeight apart (10 for a lineHeight of 1, the pitch the layouts of
 * dialogs and pages are made for).
 *
 * Data read by load, all numbers big-endian, each count a short:
 *
 *   short paletteCount;  int colour[paletteCount]        0xRRGGBB, the text colour of a palette
 *   short frameCount;    frameCount x {short x, short y, short width, short height, int colour}
 *                        the frame's box, x and y relative to the anchor it is drawn at, and the
 *                        0xRRGGBB colour its placeholder fills the box with (-1: none)
 *   short animCount;     animCount x {short length; short frame[length]}
 *                        the frame of each step; an Animation shows one step per tick
 *
 * The art is missing: a frame draws as a blank placeholder of its box, a plain fill or nothing.
 */
public final class Sprite {
  /**
   * The number of fade levels of the digit sheets: digit d at level l is frame d - 1 + 9 * l, so
   * a digit sheet has 9 * fadeLevels frames. GameCanvas's static finals read it.
   */
  static final int fadeLevels = 5;
  /** The pixel width of the string last given to measureText. */
  static int textWidth;
  /** The platform font text is drawn with: the small one, whose letters fit a pitch of 10. */
  static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  int paletteCount;
  /** The glyph height of the text. */
  int height = 9;
  /** Set by the font loaders; the platform font keeps its own letter spacing. */
  int letterSpacing;
  /** Extra pixels between wrapped lines. */
  int lineHeight;
  /**
   * Index into colours; it must be below paletteCount before any text is drawn.
   */
  private int palette;
  private int[] colours;
  /**
   * One row per frame: x, y, width, height, colour.
   */
  private int[][] frames;
  short[][] animations;

  /** Reads the data above from data[offset]. */
  void load(byte[] data, int offset) throws IOException {
    // Reads from offset to the end of the array; any data after the sprite is left unread.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
    paletteCount = in.readShort();
    colours = new int[paletteCount];
    for (int i = 0; i < paletteCount; i++) {
      colours[i] = in.readInt();
    }
    // Box fields are signed shorts, so x and y can place the box left of or above the anchor.
    frames = new int[in.readShort()][5];
    for (int i = 0; i < frames.length; i++) {
      for (int j = 0; j < 4; j++) {
        frames[i][j] = in.readShort();
      }
      frames[i][4] = in.readInt();
    }
    animations = new short[in.readShort()][];
    for (int i = 0; i < animations.length; i++) {
      animations[i] = new short[in.readShort()];
      for (int j = 0; j < animations[i].length; j++) {
        animations[i][j] = in.readShort();
      }
    }
  }

  /** Nothing to build: a loaded sprite draws as it is. */
  void buildPalette(int palette, int a, int b, int c) {
  }

  /** Nothing to free: load keeps no raw data. */
  void finishLoading() {
  }

  /** The shared font data is not needed by the platform font. */
  void loadShared(byte[] data) {
  }

  void setPalette(int palette) {
    this.palette = palette;
  }

  /** Draws frame at the anchor (x, y): a blank placeholder of its box. */
  void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    int[] box = frames[frame];
    // Any negative colour means no fill; readInt gives -1 for 0xFFFFFFFF.
    if (box[4] >= 0) {
      g.setColor(box[4]);
      g.fillRect(x + box[0], y + box[1], box[2], box[3]);
    }
  }

  void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
    drawFrame(g, frame, x, y, flags);
  }

  /**
   * The flags argument is not used; the box is the same either way.
   */
  int frameX(int frame, int flags) {
    return frames[frame][0];
  }

  int frameY(int frame, int flags) {
    return frames[frame][1];
  }

  int frameWidth(int frame) {
    return frames[frame][2];
  }

  int frameHeight(int frame) {
    return frames[frame][3];
  }

  /** The pitch of wrapped lines. */
  int getHeight(int i) {
    // The argument is not used; with height 9 and lineHeight 1 the pitch is 10.
    return height + lineHeight;
  }

  /** Leaves the width of s in textWidth. */
  void measureText(String s) {
    textWidth = font.stringWidth(s);
  }

  /**
   * Breaks text into lines of at most maxWidth pixels, at spaces and at '\n' (a word wider than
   * that is cut). Returns a fresh array: [0] the line count, [2k+1] the end offset of line k, which
   * is where line k+1 starts (after the space or '\n'); [2k+2] is unused.
   */
  short[] wrapText(String text, int maxWidth) {
    // Room for one break per character plus a final line, two slots per line after the count.
    short[] lines = new short[1 + 2 * (text.length() + 1)];
    int start = 0;
    int space = -1;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int end = -1;
      if (c == '\n') {
        end = i + 1;
      } else if (c == ' ') {
        space = i;
      } else if (font.substringWidth(text, start, i + 1 - start) > maxWidth && i > start) {
        end = space >= start ? space + 1 : i;
      }
      if (end >= 0) {
        lines[0]++;
        lines[2 * lines[0] - 1] = (short) end;
        start = end;
        // Restarts the scan at end; the loop's increment makes i = end.
        i = end - 1;
      }
    }
    // The remaining text forms the last line, and empty text still yields one line ending at 0.
    if (start < text.length() || lines[0] == 0) {
      lines[0]++;
      lines[2 * lines[0] - 1] = (short) text.length();
    }
    return lines;
  }

  /**
   * Draws lines firstLine.. of a wrapText layout, lineCount of them (-1: all), each line up to its
   * end offset (callers may cut it, even past the text's end), as a block placed at (x, y) by the
   * Graphics anchor.
   */
  void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
    // last is exclusive and never past the layout's line count, however many lines were asked for.
    int last = lineCount < 0 ? lines[0] : Math.min(lines[0], firstLine + lineCount);
    int pitch = getHeight(0);
    int n = last - firstLine;
    if ((anchor & Graphics.VCENTER) != 0) {
      // Moves y to the block's top: three lines at pitch 10 rise 15 for VCENTER and 30 for BOTTOM.
      y -= n * pitch / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= n * pitch;
    }
    // Only the horizontal bits are kept, so each line is drawn top-anchored at its own row.
    anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
    for (int k = firstLine; k < last; k++) {
      // Line k starts where line k - 1 ended, at lines[2k - 1]; trailing spaces and '\n' are
      // trimmed so they do not shift centred or right-aligned lines.
      int start = k == 0 ? 0 : lines[2 * k - 1];
      int end = Math.min(lines[2 * k + 1], text.length());
      while (end > start && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\n')) {
        end--;
      }
      drawString(g, text.substring(start, end), x, y + (k - firstLine) * pitch, anchor);
    }
  }

  /**
   * Draws s at (x, y) by the Graphics anchor; VCENTER and missing bits (TOP, LEFT) allowed. A '\n'
   * starts a new line, and the anchor places the block of lines.
   */
  void drawString(Graphics g, String s, int x, int y, int anchor) {
    if (s.indexOf('\n') >= 0) {
      // An unbounded width means only '\n' breaks lines.
      drawWrappedText(g, s, wrapText(s, Integer.MAX_VALUE), x, y, 0, -1, anchor);
      return;
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= font.stringWidth(s) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= font.stringWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= height;
    }
    g.setFont(font);
    g.setColor(colours[palette]);
    // The baseline is the glyph box's last row; descenders reach one row below the box.
    g.drawString(s, x, y + height - 1, Graphics.BASELINE | Graphics.LEFT);
  }
}
