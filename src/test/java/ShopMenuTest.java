import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop tab and the merchant: buy with a quantity, sell, and the mistakes. The town
 * list starts with the discount card, then Small Potion (50) at 1 and Steel Sword (1200) at 7.
 */
public class ShopMenuTest extends MenuTestBase {

  @Before
  public void fresh() throws Exception {
    newGame();
  }

  @Test
  public void buyAStackOfPotionsAndOneSword() throws Exception {
    openTab(5);
    // Right moves from the discount card (cell 0) to the potion (cell 1).
    press(RIGHT);
    press(FIRE); // the quantity window
    // Left at 1 stays at 1; two Rights make 3, for 150 gold, so 5 + 3 = 8.
    press(LEFT); // stays at 1
    press(RIGHT, 2);
    press(FIRE);
    assertEquals(2000 - 3 * 50, p.gold);
    assertEquals(8, p.countItem(0, 0));
    // A row holds 6 cells, so Down goes from cell 1 to the sword at cell 7.
    press(DOWN);
    press(FIRE);
    press(RIGHT); // equipment stays at 1
    press(FIRE);
    assertEquals(2000 - 150 - 1200, p.gold);
    assertEquals(1, p.countItem(1, 1));
  }

  @Test
  public void buyWithTooLittleGoldOffersMoneyAndBuysNothing() throws Exception {
    p.gold = 40;
    openTab(5);
    press(RIGHT);
    press(FIRE, 2);
    // -1 is the not-enough-silver message; the FIRE after it opens the money page.
    assertEquals(-1, DialogBox.result); // not enough silver
    assertEquals(40, p.gold);
    assertEquals(5, p.countItem(0, 0));
    press(FIRE);
    assertTrue(PurchaseScreen.active);
    press(RIGHT_SOFT);
    assertEquals(40, p.gold);
  }

  @Test
  public void buyWithAFullBagKeepsTheGold() throws Exception {
    // Fills the bag with stacks of 99 until addItem reports no room.
    while (p.addItem(0, 5, 99)) {
    }
    openTab(5);
    press(RIGHT);
    press(FIRE, 2);
    assertToast(GameCanvas.dialogTexts[11]);
    assertEquals(2000, p.gold);
    assertEquals(5, p.countItem(0, 0));
  }

  @Test
  public void confirmOnAnEmptyCellDoesNothing() throws Exception {
    openTab(5);
    // Three rows of 6 cells reach cell 18.
    press(DOWN, 3); // cell 18, past the 17 wares
    press(FIRE);
    assertEquals(0, MainMenuCanvas.subState);
    assertEquals(2000, p.gold);
  }

  @Test
  public void theMerchantSellsAndBuys() throws Exception {
    // Set directly, as the merchant's words leave it.
    GameCanvas.shopOpen = true; // what the merchant's words leave
    frames(3);
    assertTrue(MainMenuCanvas.inShop);
    press(DOWN);
    press(RIGHT);
    press(FIRE, 2); // buy one potion
    assertEquals(1950, p.gold);
    assertEquals(6, p.countItem(0, 0));
    press(UP);
    press(RIGHT); // the sell page: the bag
    press(DOWN);
    press(FIRE, 2); // the potions: sell, the quantity window
    press(RIGHT, 2);
    press(FIRE);
    // Potions sell at 10 each, a fifth of the buying price.
    assertEquals(1950 + 3 * 10, p.gold);
    assertEquals(3, p.countItem(0, 0));
    press(FIRE, 2);
    // The quantity stops at the 3 owned, so selling them empties cell 0.
    press(RIGHT, 9); // stops at the 3 owned
    press(FIRE);
    assertEquals(1950 + 6 * 10, p.gold);
    assertNull(p.getBagItem(0));
    press(UP);
    press(RIGHT_SOFT);
    assertFalse(MainMenuCanvas.inShop);
    assertFalse(GameCanvas.overlayActive);
  }
}
