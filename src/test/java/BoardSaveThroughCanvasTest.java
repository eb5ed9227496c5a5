import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

public class BoardSaveThroughCanvasTest {
  static void call(String name, byte[] data) throws Exception {
    Method m = GameCanvas.class.getDeclaredMethod(name, byte[].class, int.class);
    m.setAccessible(true);
    m.invoke(null, data, 2);
  }

  @Test
  public void savedCellPlanesKeepAClassicPuzzleResumable() throws Exception {
    Board b = BoardTest.rowZeroBlank();
    BoardTest.enter(b, 0, 0, BoardTest.sol(0, 0));
    BoardTest.enter(b, 1, 0, BoardTest.sol(0, 0));
    b.setSlotState(2, 0, 0, 3);
    GameCanvas.board = b;
    byte[] data = new byte[1740];
    call("saveState", data);
    GameCanvas.board = null;
    call("loadState", data);

    Board r = GameCanvas.board;
    assertEquals(72, r.fixedCount);
    assertTrue(r.isGiven(4, 1));
    assertFalse(r.isGiven(0, 0));
    assertEquals(BoardTest.sol(0, 0), r.getCellValue(0, 0));
    assertTrue(r.isWrong(1, 0));
    assertEquals(3, r.getSlotState(2, 0, 0));
    assertEquals(BoardTest.sol(5, 0), r.getSolution(5, 0));
    assertFalse(r.isComplete());
    for (int x = 1; x < 9; x++) {
      BoardTest.enter(r, x, 0, r.getSolution(x, 0));
    }
    assertTrue(r.isComplete());
  }
}
