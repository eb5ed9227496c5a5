import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** The online screens' request, poll and result steps, run by GameCanvas against the stand-in. */
public class OnlineThroughCanvasTest {
  private AppConfig online;

  @Before
  public void setUp() {
    online = new AppConfig(null);
    GameCanvas.resources = online;
    GameCanvas.screenHeight = 0; // no key just pressed
  }

  /** One tick of GameCanvas's per-screen logic. */
  private static void tick() throws Exception {
    Method m = GameCanvas.class.getDeclaredMethod("processKeys");
    m.setAccessible(true);
    m.invoke(null);
  }

  /** Enters screen id and ticks until its request is answered and shown (step 3). */
  private static void request(int id) throws Exception {
    GameCanvas.screenId = id;
    GameCanvas.pendingArgument = 0;
    for (int i = 0; i < 10 && GameCanvas.pendingArgument != 3; i++) {
      tick();
      assertEquals(id, GameCanvas.screenId);
    }
    assertEquals(3, GameCanvas.pendingArgument);
  }

  @Test
  public void submittedBestTimeAppearsInTheRanking() throws Exception {
    online.setPlayerName("ANN");
    GameCanvas.selectedSlot = 2;
    GameCanvas.keyCodes[2] = 754;
    request(121);
    request(125);
    assertEquals(1, online.rankingCount());
    assertEquals(1, online.rankingPlace(0));
    assertEquals("ANN", online.rankingName(0));
    assertEquals(754, online.rankingTime(0));
    assertEquals(1, online.bestScore);

    GameCanvas.selectedSlot = 1; // another slot has no times yet
    request(125);
    assertEquals(0, online.rankingCount());
  }

  @Test
  public void accountWithoutNameAsksForOne() throws Exception {
    GameCanvas.screenId = 120;
    GameCanvas.pendingArgument = 0;
    for (int i = 0; i < 4; i++) {
      tick();
    }
    assertEquals(130, GameCanvas.screenId);
    online.setPlayerName("ANN");
    request(120);
  }

  @Test
  public void backCancelsThePendingRequest() throws Exception {
    GameCanvas.screenId = 125;
    GameCanvas.pendingArgument = 0;
    tick();
    GameCanvas.screenHeight = 65536;
    tick();
    GameCanvas.screenHeight = 0;
    assertEquals(103, GameCanvas.screenId);
    online.pollRanking();
    online.pollRanking();
    assertEquals(-1, online.getResult());
  }
}
