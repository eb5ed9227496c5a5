import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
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
    assertFalse(animation.finished);
    animation.setAnimation(0, false);
    animation.draw(104, 104, 0, true);
    animation.update();
    assertFalse(animation.finished); // the third and last step is showing
    animation.draw(104, 104, 0, false);
    assertFalse(animation.finished);
    animation.update();
    assertTrue(animation.finished);
    animation.update();
    assertTrue(animation.finished);

    animation.setAnimation(0, false);
    assertFalse(animation.finished);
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
