/*
 * Tests Sprite's text wrapping and drawing by the pixels it produces. A one-time setup installs a
 * J2SE device so that Font and Image work outside the host. loadedSprite builds a small sprite
 * from bytes written in the order load reads them. Each drawing test renders into a fresh 100 by
 * 60 image and compares the bounding box of its non-white pixels. Anchors are checked by shifting
 * the top-left box by the text's width and height.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteTest {
  /** Sets up MicroEmulator's default J2SE device, which Font and Image need. */
  @BeforeClass
  public static void setUpDevice() {
    // Returns at once if a device is already installed, so the setup runs only once per JVM,
    // however many test classes call it.
    if (DeviceFactory.getDevice() != null) {
      return;
    }
    // Only the display, fonts and resources are backed. The display component and input method are
    // null, and platform requests always fail, since no window or keys are needed here.
    EmulatorContext context = new EmulatorContext() {
      final DeviceDisplay display = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return null;
      }

      public InputMethod getDeviceInputMethod() {
        return null;
      }

      public DeviceDisplay getDeviceDisplay() {
        return display;
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      public java.io.InputStream getResourceAsStream(String name) {
        return SpriteTest.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    };
    J2SEDevice device = new J2SEDevice();
    device.init(context);
    DeviceFactory.setDevice(device);
  }

  /**
   * A sprite entry with palettes black and red, two frames (the second filled red) and one
   * animation of 3 steps.
   */
  static Sprite loadedSprite() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // load is given offset 1 below, so this byte is never read as sprite data.
    out.writeByte(99); // bytes before the offset are skipped
    // The palette count, then the black and red palettes, each written as an int.
    out.writeShort(2);
    out.writeInt(0x000000);
    out.writeInt(0xff0000);
    // The frame count, then for each frame four shorts and an int fill.
    out.writeShort(2);
    for (int[] box : new int[][] {{-10, -20, 20, 40, -1}, {0, 1, 2, 3, 0xff0000}}) {
      for (int i = 0; i < 4; i++) {
        out.writeShort(box[i]);
      }
      out.writeInt(box[4]); // the placeholder fill, -1: none
    }
    // One animation, its length of 3, then one short per step.
    out.writeShort(1);
    out.writeShort(3);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(0);
    Sprite sprite = new Sprite();
    sprite.load(bytes.toByteArray(), 1);
    return sprite;
  }

  @Test
  public void wrapTextBreaksAfterSpacesAndLineBreaks() throws IOException {
    Sprite font = loadedSprite();
    String text = "aaa bbb ccc ddd\neee";
    // lines[0] holds the line count, and lines[1], lines[3] and lines[5] hold the index just past
    // each line. With the limit at the width of "aaa bbb", adding "ccc" would overflow. So line
    // one is "aaa bbb " (8 chars), the newline ends line two at 16, and "eee" ends at the text's
    // length, 19.
    short[] lines = font.wrapText(text, Sprite.font.stringWidth("aaa bbb"));
    assertEquals(3, lines[0]);
    assertEquals(8, lines[1]); // "aaa bbb " ends where "ccc" starts
    assertEquals(16, lines[3]); // "ccc ddd\n"
    assertEquals(19, lines[5]);
  }

  @Test
  public void drawWrappedTextDrawsTheCutLayout() throws IOException {
    Sprite font = loadedSprite();
    String text = "aaa ooo ccc";
    short[] lines = font.wrapText(text, Sprite.font.stringWidth("aaa ooo"));
    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
    int[] whole = inkBox(font, text, lines, 20);
    // Shrinks the layout to one line ending at index 3, "aaa". drawWrappedText must draw exactly
    // these lines rather than rewrap the text. The cut box therefore keeps its top left, is about
    // one "aaa" wide, and ends one line height higher.
    lines[1] = 3;
    lines[0] = 1;
    int[] cut = inkBox(font, text, lines, 20);
    assertEquals(whole[0], cut[0]);
    assertEquals(whole[1], cut[1]);
    assertEquals(Sprite.font.stringWidth("aaa"), cut[2] - cut[0], 2);
    assertEquals(font.getHeight(0), whole[3] - cut[3], 1);
  }

  @Test
  public void drawStringPlacesTheTextByItsAnchor() throws IOException {
    Sprite font = loadedSprite();
    // The width comes from Sprite.font, while the height comes from the sprite's own height field;
    // the anchor offsets asserted below use exactly these two.
    int w = Sprite.font.stringWidth("WM");
    int h = font.height;
    int[] topLeft = inkBox(font, "WM", 20);
    // The letters lie in the glyph box above its last row, so the dialogs' lowest label, drawn 8
    // rows above the screen's bottom, stays on the screen.
    assertTrue(topLeft[1] >= 30 && topLeft[3] <= 30 + h - 1);
    // Anchor 0 draws the same as top left.
    assertArrayEquals(topLeft, inkBox(font, "WM", 0));
    // Each anchor moves the same ink by the text's size. Centring moves it by half, truncated as
    // an integer half, so a width of 15 shifts by 7. Right and bottom move it by the whole width
    // or height, and a lone RIGHT keeps the top edge.
    assertArrayEquals(shift(topLeft, -w / 2, -h / 2), inkBox(font, "WM", Graphics.HCENTER | Graphics.VCENTER));
    assertArrayEquals(shift(topLeft, -w, -h), inkBox(font, "WM", Graphics.BOTTOM | Graphics.RIGHT));
    assertArrayEquals(shift(topLeft, 0, -h / 2), inkBox(font, "WM", Graphics.VCENTER | Graphics.LEFT));
    assertArrayEquals(shift(topLeft, -w, 0), inkBox(font, "WM", Graphics.RIGHT));
  }

  /**
   * Help and control texts are drawn whole, so each '\n' in them must start a new line, one pitch
   * down: 10 pixels for the dialogs' font (lineHeight 1), whose lines must not overlap.
   */
  @Test
  public void aLineBreakInDrawnTextStartsANewLine() throws IOException {
    Sprite font = loadedSprite();
    font.lineHeight = 1;
    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER (1 + 2), so both texts are centred on (50,
    // 30), the middle of the image.
    int[] one = inkBox(font, "bg", 3);
    int[] two = inkBox(font, "bg\nbg", 3);
    assertEquals(10, (two[3] - two[1]) - (one[3] - one[1]));
    assertTrue(one[3] - one[1] <= 10);
    assertEquals(one[1] + one[3], two[1] + two[3], 2); // both centred on the anchor
  }

  private static int[] shift(int[] box, int dx, int dy) {
    return new int[] {box[0] + dx, box[1] + dy, box[2] + dx, box[3] + dy};
  }

  /**
   * Draws at (50, 30), the image's middle, so every tested anchor keeps the ink inside the 100 by
   * 60 image.
   */
  private static int[] inkBox(Sprite font, String s, int anchor) {
    Image image = Image.createImage(100, 60);
    font.drawString(image.getGraphics(), s, 50, 30, anchor);
    return inkBox(image);
  }

  private static int[] inkBox(Sprite font, String text, short[] lines, int anchor) {
    Image image = Image.createImage(100, 60);
    font.drawWrappedText(image.getGraphics(), text, lines, 5, 5, 0, -1, anchor);
    return inkBox(image);
  }

  /** The box {left, top, right, bottom} (exclusive) of the image's non-white pixels. */
  static int[] inkBox(Image image) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, 0, 0, w, h);
    // The box starts inverted, {w, h, 0, 0}, so each inked pixel can only widen it. An image with
    // no ink returns it unchanged, with left beyond right.
    int[] box = {w, h, 0, 0};
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // The alpha bits are masked off, and a new mutable MIDP image is all white, so only drawn
        // pixels count.
        if ((pixels[y * w + x] & 0xffffff) != 0xffffff) {
          box[0] = Math.min(box[0], x);
          box[1] = Math.min(box[1], y);
          box[2] = Math.max(box[2], x + 1);
          box[3] = Math.max(box[3], y + 1);
        }
      }
    }
    return box;
  }
}
