import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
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
    if (DeviceFactory.getDevice() != null) {
      return;
    }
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

  /** A sprite entry with palettes black and red, two frames and one animation of 3 steps. */
  static Sprite loadedSprite() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(99); // bytes before the offset are skipped
    out.writeShort(2);
    out.writeInt(0x000000);
    out.writeInt(0xff0000);
    out.writeShort(2);
    for (int[] box : new int[][] {{-10, -20, 20, 40}, {0, 1, 2, 3}}) {
      for (int v : box) {
        out.writeShort(v);
      }
      out.writeInt(-1); // no placeholder fill
    }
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
  public void loadReadsPalettesFramesAndAnimations() throws IOException {
    Sprite sprite = loadedSprite();
    assertEquals(2, sprite.paletteCount);
    assertEquals(-10, sprite.frameX(0, 0));
    assertEquals(-20, sprite.frameY(0, 0));
    assertEquals(20, sprite.frameWidth(0));
    assertEquals(40, sprite.frameHeight(0));
    assertEquals(3, sprite.frameHeight(1));
    assertArrayEquals(new short[] {0, 1, 0}, sprite.animations[0]);
  }

  @Test
  public void wrapTextBreaksAfterSpacesAndCallersMayEditTheLayout() throws IOException {
    Sprite font = loadedSprite();
    String text = "aaa bbb ccc ddd\neee";
    int width = Font.getDefaultFont().stringWidth("aaa bbb");
    short[] lines = font.wrapText(text, width);
    assertEquals(3, lines[0]);
    assertEquals(8, lines[1]); // "aaa bbb " ends where "ccc" starts
    assertEquals(16, lines[3]); // "ccc ddd\n"
    assertEquals(19, lines[5]);

    // The typewriter effect cuts the layout in place: one line, ending at character 5.
    lines[1] = 5;
    lines[0] = 1;
    short[] again = font.wrapText(text, width);
    assertEquals(3, again[0]);
    assertEquals(8, again[1]);
    assertEquals(16, again[3]);
    assertEquals(19, again[5]);
  }

  @Test
  public void drawWrappedTextDrawsTheCutLayout() throws IOException {
    Sprite font = loadedSprite();
    String text = "aaa ooo ccc";
    short[] lines = font.wrapText(text, Font.getDefaultFont().stringWidth("aaa ooo"));
    int[] whole = inkBox(font, text, lines, 20);
    lines[1] = 3;
    lines[0] = 1;
    int[] cut = inkBox(font, text, lines, 20);
    assertEquals(whole[0], cut[0]);
    assertEquals(whole[1], cut[1]);
    assertEquals(Font.getDefaultFont().stringWidth("aaa"), cut[2] - cut[0], 2);
    assertEquals(font.getHeight(0), whole[3] - cut[3], 1);
  }

  @Test
  public void measureTextLeavesTheWidth() throws IOException {
    Sprite font = loadedSprite();
    font.measureText("Hello");
    assertEquals(Font.getDefaultFont().stringWidth("Hello"), Sprite.textWidth);
    font.measureText("");
    assertEquals(0, Sprite.textWidth);
  }

  @Test
  public void drawStringPlacesTheTextByItsAnchor() throws IOException {
    Sprite font = loadedSprite();
    Font f = Font.getDefaultFont();
    int w = f.stringWidth("WM");
    int h = font.height;
    int[] topLeft = inkBox(font, "WM", 20);
    assertArrayEquals(topLeft, inkBox(font, "WM", 0));
    assertArrayEquals(shift(topLeft, -w / 2, -h / 2), inkBox(font, "WM", Graphics.HCENTER | Graphics.VCENTER));
    assertArrayEquals(shift(topLeft, -w, -h), inkBox(font, "WM", Graphics.BOTTOM | Graphics.RIGHT));
    assertArrayEquals(shift(topLeft, 0, -h / 2), inkBox(font, "WM", Graphics.VCENTER | Graphics.LEFT));
    assertArrayEquals(shift(topLeft, -w, 0), inkBox(font, "WM", Graphics.RIGHT));
  }

  @Test
  public void textTakesThePaletteColour() throws IOException {
    Sprite font = loadedSprite();
    Image image = Image.createImage(100, 60);
    font.setPalette(1);
    font.drawString(image.getGraphics(), "WM", 50, 30, 3);
    int[] pixels = new int[100 * 60];
    image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
    boolean red = false;
    for (int p : pixels) {
      red |= (p & 0xffffff) == 0xff0000;
    }
    assertEquals(true, red);
  }

  private static int[] shift(int[] box, int dx, int dy) {
    return new int[] {box[0] + dx, box[1] + dy, box[2] + dx, box[3] + dy};
  }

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
  private static int[] inkBox(Image image) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] pixels = new int[w * h];
    image.getRGB(pixels, 0, w, 0, 0, w, h);
    int[] box = {w, h, 0, 0};
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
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
