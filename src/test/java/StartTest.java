import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameTestBase {
  @Test
  public void logoThenTitleThenNewGameOnA240x320Screen() throws Exception {
    assertEquals(1, GameCanvas.screenState);
    assertEquals(240, canvas.getWidth());
    assertEquals(320, canvas.getHeight());
    press(FIRE);
    frames(5);
    assertEquals(4, GameCanvas.screenState);
  }
}
