import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The status page, and the bag page: equip, use, shortcut, discard,
 * decompose, strengthen and inlay, with the mistakes the code checks for. A new game holds the Iron Sword (equipped) and 5 potions.
 */
public class BagMenuTest extends MenuTestBase {

  @Before
  public void fresh() throws Exception {
    newGame();
  }

  @Test
  public void theStatusPageShowsTheCurrentAndMaxMp() throws Exception {
    p.mp = 37; // spent on skills
    press(LEFT_SOFT); // the tabbed menu opens on the status page
    // getStat is private, so it is called by reflection. Here 64 yields the current MP and -2 the
    // maximum.
    java.lang.reflect.Method stat = MainMenuCanvas.class.getDeclaredMethod("getStat", int.class);
    stat.setAccessible(true);
    assertEquals(37, stat.invoke(null, 64));
    assertEquals(p.getMaxMp(), stat.invoke(null, -2));
  }

  @Test
  public void equipAWeaponRaisesTheAttack() throws Exception {
    p.level = 5;
    p.addItem(1, 1, 1); // Steel Sword, level 5, attack 45, in bag cell 1
    int attack = p.getAttack();
    openBag();
    press(RIGHT);
    press(FIRE, 2); // options, equip
    assertEquals("钢剑", p.getBagSlot(0).getName());
    assertEquals("铁剑", p.getBagItem(1).getName());
    // The old sword's 20 attack is swapped for 45: an attack of 60 becomes 85.
    assertEquals(attack - 20 + 45, p.getAttack());
  }

  @Test
  public void equipAboveYourLevelIsRefused() throws Exception {
    p.addItem(1, 2, 1); // Knight Sword, level 10
    openBag();
    press(RIGHT);
    press(FIRE, 2);
    // A refused equip shows a toast and returns the menu to subState 0, with no option list open.
    assertToast(GameCanvas.dialogTexts[1]);
    assertEquals("铁剑", p.getBagSlot(0).getName());
    assertEquals(0, MainMenuCanvas.subState);
  }

  @Test
  public void confirmOnAnEmptyCellDoesNothing() throws Exception {
    openBag();
    press(RIGHT);
    press(FIRE);
    assertEquals(0, MainMenuCanvas.subState);
    assertEquals(0, MainMenuCanvas.optionCount);
  }

  @Test
  public void useAPotionHealsAndTakesOne() throws Exception {
    p.hp = 100;
    openBag();
    press(FIRE, 2); // options, use
    // At 100 HP one potion brings the player to 400.
    assertEquals(400, p.hp);
    assertEquals(4, p.getBagItem(0).getCount());
  }

  @Test
  public void shortcutMovesThePotionToAnotherKey() throws Exception {
    openBag();
    press(FIRE);
    press(DOWN);
    press(FIRE); // shortcut: the key slot picker
    press(RIGHT);
    press(FIRE);
    // Row 0 is emptied and row 1 points at bag cell 0. The item's mapSlot records row 1.
    assertEquals(0, PlayerCharacter.shortcuts[0][0]);
    assertEquals(2, PlayerCharacter.shortcuts[1][0]);
    assertEquals(0, PlayerCharacter.shortcuts[1][1]);
    assertEquals(1, p.getBagItem(0).mapSlot);
  }

  @Test
  public void discardRemovesTheStackAndItsShortcut() throws Exception {
    openBag();
    press(FIRE);
    press(DOWN, 2);
    press(FIRE); // discard: the confirm, yes by default
    press(FIRE);
    assertNull(p.getBagItem(0));
    assertEquals(0, PlayerCharacter.shortcuts[0][0]);
  }

  @Test
  public void aShortcutFollowsItsItemWhenTheBagCloses() throws Exception {
    p.addItem(0, 1, 2); // Large Potion in bag cell 1, on shortcut row 1
    p.getBagItem(1).mapSlot = 1;
    PlayerCharacter.shortcuts[1][0] = 2;
    PlayerCharacter.shortcuts[1][1] = 1;
    openBag();
    press(FIRE);
    press(DOWN, 2);
    press(FIRE); // discard cell 0: the confirm, yes by default
    press(FIRE);
    // The shortcut row now names cell 0, where the large potion sits after cell 0 is discarded.
    assertEquals(0, PlayerCharacter.shortcuts[1][1]);
  }

  @Test
  public void decomposeGivesAFifthOfThePrice() throws Exception {
    p.addItem(2, 0, 1); // Cloth Armor, price 250
    int gold = p.gold;
    openBag();
    press(RIGHT);
    press(FIRE);
    press(DOWN, 3);
    press(FIRE); // decompose: the confirm, yes by default
    press(FIRE);
    assertNull(p.getBagItem(1));
    // A fifth of the 250 price is 50 gold.
    assertEquals(gold + 50, p.gold);
  }

  @Test
  public void strengthenTheWeaponWithASuperStoneRaisesItsBonus() throws Exception {
    p.addItem(4, 9, 1);
    int attack = p.getAttack();
    openTab(1); // the equipped row, on the weapon
    press(FIRE, 2); // options, strengthen: the stone list
    press(FIRE); // the super stone: the preview
    press(FIRE); // yes: 100%
    assertEquals(1, p.getBagSlot(0).getEnhanceLevel());
    assertEquals(0, p.countItem(4, 9));
    press(FIRE); // the info box
    // The expected gain comes from Equipment.enhanceBonus, so this test follows that formula
    // rather than a fixed number.
    assertEquals(attack + Equipment.enhanceBonus(1, 1, 1, 1), p.getAttack());
  }

  @Test
  public void strengthenWithAStoneFromTheBag() throws Exception {
    p.addItem(4, 9, 1); // bag cell 1
    openBag();
    press(RIGHT);
    press(FIRE, 2); // options, strengthen with it: the equipment list
    press(FIRE); // the Iron Sword: the preview
    press(FIRE);
    assertEquals(1, p.getBagSlot(0).getEnhanceLevel());
    assertNull(p.getBagItem(1));
    // With the cursor cell now empty, confirming must close the box with result 0 and open no
    // options.
    press(FIRE); // the info box shows and closes, though the cursor cell is now empty
    assertEquals(0, DialogBox.result);
  }

  @Test
  public void backOnTheEquipmentListReturnsToTheBag() throws Exception {
    p.addItem(4, 9, 1);
    openBag();
    press(RIGHT);
    press(FIRE, 2);
    press(RIGHT_SOFT);
    assertEquals(0, MainMenuCanvas.subState);
    // Backing out uses no stone.
    assertEquals(1, p.countItem(4, 9));
    press(LEFT);
    press(FIRE); // the potion's options: the bag answers again
    assertEquals(15, MainMenuCanvas.subState);
  }

  @Test
  public void strengthenAPlusTenItemIsRefused() throws Exception {
    p.getBagSlot(0).setEnhanceLevel(10);
    openTab(1);
    press(FIRE, 2);
    assertToast("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7");
    assertEquals(10, p.getBagSlot(0).getEnhanceLevel());
    assertEquals(0, MainMenuCanvas.subState);
  }

  @Test
  public void inlayBuysTheMissingGemThenSetsIt() throws Exception {
    GameCanvas.optionA = 1; // the inlay purchase done
    int gold = p.gold;
    openTab(1);
    press(FIRE);
    press(DOWN);
    press(FIRE); // inlay: the gem list
    press(DOWN);
    press(FIRE); // the second gem, not owned: the auto-buy offer
    press(FIRE); // yes: bought, then the preview
    assertEquals(gold - PlayerCharacter.getItemBasePrice(4001), p.gold);
    press(FIRE);
    assertEquals(4001, p.getBagSlot(0).getSocket());
    assertEquals(0, p.countItem(4, 1));
    press(FIRE);
    // optionA is static, so it is reset here to keep later tests on the locked path.
    GameCanvas.optionA = 0;
  }

  @Test
  public void inlayWithAGemFromTheBag() throws Exception {
    GameCanvas.optionA = 1;
    p.addItem(4, 3, 1);
    openBag();
    press(RIGHT);
    press(FIRE, 2); // options, inlay with it: the equipment list
    press(FIRE); // the Iron Sword: the preview
    press(FIRE);
    assertEquals(4003, p.getBagSlot(0).getSocket());
    assertNull(p.getBagItem(1));
    GameCanvas.optionA = 0;
  }

  @Test
  public void inlayWhileLockedOffersTheUnlockAndSetsNothing() throws Exception {
    openTab(1);
    press(FIRE);
    press(DOWN);
    press(FIRE); // inlay: locked, unlock now?
    press(FIRE);
    assertTrue(PurchaseScreen.active);
    press(RIGHT_SOFT); // back: no charge
    assertFalse(PurchaseScreen.active);
    assertEquals(0, GameCanvas.optionA);
    // The socket stays -1, as in a new game.
    assertEquals(-1, p.getBagSlot(0).getSocket());
  }

  @Test
  public void aStackMergedWholeIntoAnotherTakesItsShortcutAlong() throws Exception {
    p.addItem(0, 1, 2); // Large Potion in bag cell 1
    p.addItem(0, 1, 98); // a hundred: a second stack in cell 2
    p.getBagItem(2).setCount(3);
    p.getBagItem(2).mapSlot = 1; // cell 2 on shortcut row 1
    PlayerCharacter.shortcuts[1][0] = 2;
    PlayerCharacter.shortcuts[1][1] = 2;
    p.mergeSlots(2, 1); // as the bag page's swap does
    // 2 + 3 = 5 fits in one stack. Cell 2 empties and its shortcut row follows to cell 1.
    assertEquals(5, p.getBagItem(1).getCount());
    assertNull(p.getBagItem(2));
    assertEquals(2, PlayerCharacter.shortcuts[1][0]);
    assertEquals(1, PlayerCharacter.shortcuts[1][1]);
    assertEquals(1, p.getBagItem(1).mapSlot);
  }
}
