import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import org.junit.Test;

public class SoundPlayerThroughCanvasTest {
  /** Calls one of GameCanvas's private static methods. */
  private static void call(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = GameCanvas.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    m.invoke(null, args);
  }

  @Test
  public void offPlaysNothing() throws Exception {
    SoundPlayer.enabled = false;
    call("playTrack", new Class<?>[] { int.class, int.class }, 0, 1);
    assertNull(SoundPlayer.player);
    call("playEffect", new Class<?>[] { int.class }, 6);
    assertNull(SoundPlayer.player);
    SoundPlayer.play(24);
    assertNull(SoundPlayer.player);
  }

  @Test
  public void stopWithNothingLoadedIsQuiet() throws Exception {
    SoundPlayer.release();
    SoundPlayer.stop();
    call("saveProgress", new Class<?>[0]);
    SoundPlayer.release();
    assertNull(SoundPlayer.player);
  }
}
