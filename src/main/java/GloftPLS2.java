/*
 * Ties the platform lifecycle to the game: the static canvas field tells the first startApp from
 * later ones, so setup runs only while it is still null. Later starts and every pause go to
 * GameCanvas's static resume and pause, and destroyApp only stops sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the one GameCanvas and runs its setup, which starts the
 * frame loop; the MIDlet never starts the loop itself, since a loop that runs before setup ends
 * the program. Later starts resume the game.
 */
public class GloftPLS2 extends MIDlet {
  static GloftPLS2 instance;
  static GameCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      instance = this;
      canvas = new GameCanvas(this, Display.getDisplay(this));
      canvas.initialize();
    } else {
      GameCanvas.resumeGame();
    }
  }

  protected void pauseApp() {
    GameCanvas.pauseGame();
  }

  /** Called by the frame loop before notifyDestroyed, so it must not throw. */
  protected void destroyApp(boolean unconditional) {
    SoundPlayer.stop();
  }
}
