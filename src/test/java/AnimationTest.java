/*
 * Checks Animation's stepping against the sprite SpriteTest loads, whose animation 0 has three
 * steps, an unfilled frame 0 and a frame 1 that is a red box at (0, 1) sized 2 by 3. Drawing goes
 * to an image, so SpriteTest.inkBox can report the painted area as left, top, right and bottom.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
  @BeforeClass
  public static void setUpDevice() {
    SpriteTest.setUpDevice();
  }

  @Test
  public void playedOnceRaisesFinishedAfterItsLastFrame() throws IOException {
    Animation animation = new Animation(SpriteTest.loadedSprite());
    animation.setAnimation(0, false);
    // Draws step 0 and then advances to 1; the update moves to 2.
    animation.draw(104, 104, 0, true);
    animation.update();
    assertFalse(animation.finished); // the third and last step is showing
    animation.draw(104, 104, 0, false);
    assertFalse(animation.finished);
    // Advancing past the last step keeps step 2 and raises finished; another update keeps both.
    animation.update();
    assertTrue(animation.finished);
    animation.update();
    assertTrue(animation.finished);

    animation.setAnimation(0, false);
    assertFalse(animation.finished);
  }

  /** Dialog and page panels are Animations: each draw shows the current step's frame. */
  @Test
  public void drawShowsTheCurrentStepsFrameThenSteps() throws IOException {
    Animation animation = new Animation(SpriteTest.loadedSprite());
    Image image = Image.createImage(40, 40);
    GameCanvas.graphics = image.getGraphics();
    animation.setAnimation(0, true);
    animation.draw(20, 20, 0, true); // step 0 shows frame 0, which has no fill
    // An image with no ink reports its full size as left and top and 0 as right and bottom.
    assertArrayEquals(new int[] {40, 40, 0, 0}, SpriteTest.inkBox(image));
    animation.draw(20, 20, 0, false); // step 1 shows frame 1: its box (0, 1, 2, 3) filled red
    assertArrayEquals(new int[] {20, 21, 22, 24}, SpriteTest.inkBox(image));
  }

  @Test
  public void loopingNeverFinishes() throws IOException {
    Animation animation = new Animation(SpriteTest.loadedSprite());
    animation.setAnimation(0, true);
    for (int i = 0; i < 10; i++) {
      animation.update();
      assertFalse(animation.finished);
    }
  }
}
