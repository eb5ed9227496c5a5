/**
 * Plays one of a Sprite's animations, one step per tick, drawing on GameCanvas.graphics. Its frames
 * are blank placeholders: a plain fill of the frame's box, or nothing.
 */
public final class Animation {
  /**
   * Only read here; several Animations may share one Sprite, each keeping its own step.
   */
  private final Sprite sprite;
  /** The index last given to setAnimation. */
  int currentAnimation;
  /**
   * Index into sprite.animations[currentAnimation], kept within 0..length - 1 by update.
   */
  private int step;
  private boolean loop;
  /** Raised when an animation played once has shown its last step. */
  public boolean finished;
  boolean flipped;
  private int x;
  private int y;

  Animation(Sprite sprite) {
    this.sprite = sprite;
  }

  /** Starts animation anim from its first step; loop plays it over and over. */
  void setAnimation(int anim, boolean loop) {
    currentAnimation = anim;
    this.loop = loop;
    // Clearing finished too lets a finished one-shot animation be replayed.
    step = 0;
    finished = false;
  }

  /** Draws the current step at (x, y), then steps if advance is set. */
  void draw(int x, int y, int flags, boolean advance) {
    // The step is drawn before it advances, so the first draw after setAnimation always shows step
    // 0.
    sprite.drawFrame(GameCanvas.graphics, sprite.animations[currentAnimation][step], x, y, flags);
    if (advance) {
      update();
    }
  }

  /** Draws at the position given to setPosition. */
  void draw(boolean advance) {
    draw(x, y, 0, advance);
  }

  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Draws at (x, y) with k picking the look of a cell (0 inside the cursor's box, 1 outside). */
  void showAt(int k, int x, int y, int flags, boolean advance) {
    draw(x, y, flags, advance);
  }

  /** Steps one tick without drawing. */
  void update() {
    // For a three-step animation: from step 2 the increment gives 3, so a looping one wraps to 0
    // while a one-shot drops back to 2 and raises finished; later calls repeat that and hold step
    // 2.
    if (++step >= sprite.animations[currentAnimation].length) {
      if (loop) {
        step = 0;
      } else {
        step--;
        finished = true;
      }
    }
  }
}
