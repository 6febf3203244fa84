import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The system menu on the right soft key: item shop, save, world map, volume, quest hint,
 * return to title, in that order. Save and volume are in GameFlowTest, the item shop in PurchaseTest.
 */
public class SystemMenuTest extends MenuTestBase {

  @Before
  public void fresh() throws Exception {
    newGame();
    press(RIGHT_SOFT);
    assertTrue(GameCanvas.systemMenuOpen);
  }

  @Test
  public void theWorldMapOpensAndKeyZeroReturnsToTheMenu() throws Exception {
    // The cursor starts on the item shop; two down is the world map.
    press(DOWN, 2);
    press(FIRE);
    assertTrue(GameCanvas.mapOpen);
    press(digit(0));
    assertFalse(GameCanvas.mapOpen);
    assertTrue(GameCanvas.systemMenuOpen);
  }

  @Test
  public void theQuestHintShowsTheCurrentQuestOrNone() throws Exception {
    // Up wraps around: two up from the item shop reaches the quest hint.
    press(UP, 2);
    press(FIRE);
    assertFalse(GameCanvas.systemMenuOpen);
    assertToast("\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1");
    // Set straight on the player; the hint picks it up on the next open.
    p.hint = "See the elder.";
    // Choosing the hint closes the menu, so it is opened again.
    press(RIGHT_SOFT);
    press(UP, 2);
    press(FIRE);
    assertToast("\u63d0\u793a\uff1aSee the elder.");
  }

  @Test
  public void returnToTitleAsksWithNoFirst() throws Exception {
    // One up wraps to return to title, the last item.
    press(UP);
    // The first FIRE picks the item and the second takes the question's default, which is no.
    press(FIRE, 2); // title? no
    assertEquals(4, GameCanvas.screenState);
    assertEquals(0, MainMenuCanvas.subState);
    // The cursor still rests on return to title.
    press(FIRE);
    press(UP);
    press(FIRE); // yes
    frames(3);
    assertEquals(1, GameCanvas.screenState);
  }
}
