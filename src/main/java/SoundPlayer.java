/*
 * Holds at most one MMAPI player at a time. load reads a pack entry through GameCanvas, wraps it
 * as a WAV player and records which entry it holds; play starts it only when asked for that same
 * entry, so a sound must be loaded before it can be played. stop and release act on whatever
 * player is current.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: one entry of the pack "/17" at a time, a WAV file, played through the host's MMAPI.
 * While enabled is false nothing is loaded or played.
 */
public class SoundPlayer {
  static boolean enabled;
  static Player player;
  /** The pack entry the player holds. */
  private static int loaded = -1;

  /** Loads entry index of the pack; a host without an audio line leaves nothing loaded. */
  static void load(String pack, int index) {
    if (!enabled) {
      return;
    }
    try {
      GameCanvas.loadResource(pack);
      player = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.readBytes(index)), "audio/x-wav");
      loaded = index;
    } catch (Exception e) {
      // A failed load leaves no player, so play does nothing until a later load works.
      player = null;
    }
  }

  /** Starts the loaded entry if it is entry index. */
  static void play(int index) {
    try {
      if (enabled && player != null && loaded == index) {
        player.start();
      }
    } catch (Exception e) {
    }
  }

  static void stop() {
    try {
      if (player != null) {
        player.stop();
      }
    } catch (Exception e) {
    }
  }

  static void release() {
    stop();
    if (player != null) {
      player.close();
    }
    player = null;
  }
}
