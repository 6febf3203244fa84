/*
 * Checks the bag and equipment rules, along with the menu and chest flows that spend materials and
 * gold, each on a fresh new game from fresh. Most tests drive the real menus by key presses
 * through openTab and then read the result from the bag, gold and enhance levels. openChest
 * instead places the hero at a room-2 chest that holds a chosen reward code.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Items and what is made or found with them: stacking, the enhance bonus,
 * artifact crafting with a recipe's materials, chest rewards.
 */
public class ItemsTest extends MenuTestBase {

  @Before
  public void fresh() throws Exception {
    newGame();
  }

  @Test
  public void onlyConsumablesStackAndOnlyBelowAHundred() throws Exception {
    // Cell 0 starts with 5 of item (0,0), so adding 90 gives 95; adding 10 more would reach 105,
    // so those 10 open a new stack in cell 1.
    p.addItem(0, 0, 90);
    assertEquals(95, p.getBagItem(0).getCount());
    p.addItem(0, 0, 10);
    assertEquals(95, p.getBagItem(0).getCount());
    assertEquals(10, p.getBagItem(1).getCount());
    // Item (4,9) never stacks, so each one added takes its own cell.
    p.addItem(4, 9, 1);
    p.addItem(4, 9, 1);
    assertEquals(1, p.getBagItem(2).getCount());
    assertEquals(1, p.getBagItem(3).getCount());
  }

  @Test
  public void theEnhanceBonusGrowsAttackDefenseAndHpOnly() throws Exception {
    p.addItem(2, 1, 1); // Leather Armor: defense 25, hp 100
    p.moveEquip(1, 1); // worn
    p.removeBagItem(1);
    p.applyEquipment();
    int attack = p.getAttack();
    int defense = p.getDefense();
    int hp = p.getMaxHp();
    int evasion = p.getEvasion();
    // With the weapon at enhance 10 and the armor at 4, the asserts expect +40 attack (4 per
    // weapon level), +12 defense and +160 hp (3 and 40 per armor level), and no change to evasion.
    p.getBagSlot(0).setEnhanceLevel(10);
    p.getBagSlot(1).setEnhanceLevel(4);
    p.applyEquipment();
    assertEquals(attack + 10 * 4, p.getAttack());
    assertEquals(defense + 4 * 3, p.getDefense());
    assertEquals(hp + 4 * 40, p.getMaxHp());
    assertEquals(evasion, p.getEvasion());
  }

  @Test
  public void craftingAnArtifactTakesItsRecipesMaterialsAndGold() throws Exception {
    PlayerCharacter.equipFlags[0][0] = 0; // the page is found
    p.addItem(0, 5, 7);
    p.addItem(0, 6, 3);
    // 995 gold is short of the cost, so the first craft must open the purchase screen and leave
    // the materials and gold untouched.
    p.gold = 995;
    openTab(4);
    press(FIRE, 2); // the cost, craft: the gold is short
    assertTrue(PurchaseScreen.active);
    press(RIGHT_SOFT);
    assertEquals(7, p.countItem(0, 5));
    assertEquals(3, p.countItem(0, 6));
    assertEquals(0, p.countItem(1, 11));
    assertEquals(995, p.gold);
    p.gold = 6000;
    press(FIRE); // the cost
    press(FIRE); // craft: equip now?
    // With 6000 gold, crafting takes 5 of (0,5), all 3 of (0,6) and 5000 gold, leaving 2 ore and
    // 1000 gold.
    assertEquals(2, p.countItem(0, 5));
    assertEquals(0, p.countItem(0, 6));
    assertEquals(1000, p.gold);
    press(FIRE);
    assertEquals("烈焰刃", p.getBagSlot(0).getName());
    // The crafted artifact, once equipped, has enhance level 5.
    assertEquals(5, p.getBagSlot(0).getEnhanceLevel());
  }

  @Test
  public void craftingNeedsThePageAndTheMaterials() throws Exception {
    PlayerCharacter.equipFlags[0][1] = 0;
    p.gold = 1000;
    openTab(4);
    press(FIRE);
    assertToast(Equipment.craftNames[0]); // page not found
    // Moves to the second recipe, whose page was marked found above.
    press(RIGHT);
    press(FIRE);
    press(FIRE); // materials short: buy them and go on? (they cost 1100)
    press(FIRE);
    assertTrue(PurchaseScreen.active);
    press(RIGHT_SOFT);
    assertEquals(1000, p.gold);
    assertEquals(0, p.countItem(0, 5));
    assertEquals(0, p.countItem(1, 12));
  }

  @Test
  public void craftingBuysTheMissingMaterialsAndAFullBagLeavesThePageAnswering() throws Exception {
    PlayerCharacter.equipFlags[0][0] = 0;
    p.addItem(0, 5, 2);
    p.gold = 6000;
    openTab(4);
    press(FIRE, 2); // materials short: buy 3 ore and 3 crystals (900), craft (5000): equip now?
    // 6000 - 900 - 5000 = 100.
    assertEquals(100, p.gold);
    assertEquals(0, p.countItem(0, 5) + p.countItem(0, 6));
    assertEquals(1, p.countItem(1, 11));
    press(RIGHT_SOFT);
    p.addItem(0, 5, 5);
    p.addItem(0, 6, 3);
    // Fills every free cell so the crafted artifact has nowhere to go.
    while (p.addItem(4, 9, 1)) {
    }
    p.gold = 6000;
    press(FIRE, 2); // the cost, craft: the bag is full
    assertToast(GameCanvas.dialogTexts[11]);
    // With the bag full, the 5 ore are not taken.
    assertEquals(5, p.countItem(0, 5));
    press(RIGHT_SOFT);
    assertFalse(MainMenuCanvas.menuActive);
  }

  @Test
  public void stonesAndGemsAreNamedAndAddWhatTheirPickListsSay() throws Exception {
    // The private pick lists are read by reflection; each stone label must equal the item name of
    // its id.
    String[] stones = (String[]) get(MainMenuCanvas.class, "strengthenStones");
    int[] stoneIds = (int[]) get(MainMenuCanvas.class, "strengthenIds");
    for (int i = 0; i < stones.length; i++) {
      assertEquals(stones[i], Equipment.itemName(stoneIds[i]));
    }
    String[] gems = (String[]) get(MainMenuCanvas.class, "inlayStones");
    int[] gemIds = (int[]) get(MainMenuCanvas.class, "inlayIds");
    for (int i = 0; i < gems.length; i++) {
      String attr = MainMenuCanvas.getAttrName(Equipment.getAttrId(gemIds[i], 0));
      // A gem label starts with its item name and contains its first attribute's name and amount
      // followed by a percent sign.
      assertTrue(gems[i], gems[i].startsWith(Equipment.itemName(gemIds[i])));
      assertTrue(gems[i], gems[i].indexOf(attr) > 0);
      assertTrue(gems[i], gems[i].indexOf(Equipment.getAttrAmount(gemIds[i], 0) + "%") > 0);
    }
  }

  /** Opens the field chest of room 2 (reward 5) holding the given reward. */
  static void openChest(int reward) throws Exception {
    // Overwriting reward 5 makes the chest at (420, 90) in room 2 yield the chosen code.
    Equipment.rewards[5] = (short) reward;
    GameCanvas.queueRequest(1, 2, 420, 90, false, false);
    frames(3);
    canvas.hideNotify();
    // The loop is paused while the hero is placed and set to state 0, so the press below opens the
    // chest from that spot.
    Thread.sleep(100);
    p.setPosition(420, 90);
    p.setStateType(0);
    canvas.showNotify();
    press(FIRE);
    assertTrue(GameCanvas.rewardDialogOpen);
  }

  @Test
  public void aStoneChestOffersToStrengthenTheWeapon() throws Exception {
    openChest(4009);
    press(FIRE, 2); // yes, the preview: yes
    // The strengthen consumes the stone (4,9) from the chest and raises the weapon to level 1.
    assertEquals(1, p.getBagSlot(0).getEnhanceLevel());
    assertEquals(0, p.countItem(4, 9));
    press(FIRE);
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void aPageChestOffersToCraftTheArtifact() throws Exception {
    openChest(1012);
    // Opening the page chest marks the second recipe's page as found.
    assertEquals(0, PlayerCharacter.equipFlags[0][1]);
    press(FIRE); // yes: materials short, buy and go on?
    assertEquals(-1, DialogBox.result);
    press(RIGHT_SOFT); // cancel
    assertFalse(GameCanvas.overlayActive);
    // Rewards[5] becomes -1, so the chest counts as spent even though the craft was cancelled.
    assertEquals(-1, Equipment.rewards[5]);
  }
}
