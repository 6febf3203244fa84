import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The beasts page and the beast card on '#': summon, recall, upgrade, revive, and the
 * mistakes. The boss gives beast 0 as setState(0, 1, 1) does.
 */
public class BeastMenuTest extends MenuTestBase {
  static final int POUND = javax.microedition.lcdui.Canvas.KEY_POUND;

  @Before
  public void fresh() throws Exception {
    newGame();
  }

  @Test
  public void aBeastNotYetObtainedCannotBeSummoned() throws Exception {
    openTab(3);
    press(FIRE);
    assertToast("\u672a\u83b7\u5f97\u8be5\u795e\u517d\uff01");
    assertEquals(0, Beast.slotState[0][0]);
    assertEquals(0, MainMenuCanvas.subState);
  }

  @Test
  public void summonThenRecall() throws Exception {
    GameCanvas.beastControl.setState(0, 1, 1);
    openTab(3);
    press(FIRE, 2); // options, summon
    // Slot states seen in these tests: 0 not obtained, 1 resting, 3 summoned.
    assertEquals(3, Beast.slotState[0][0]);
    assertNotNull(GameCanvas.actorList[1]);
    press(FIRE, 2); // options, recall
    assertEquals(1, Beast.slotState[0][0]);
    assertEquals(-1, PlayerCharacter.getSelectedIndex());
  }

  @Test
  public void upgradeAndReviveCostAThousandEach() throws Exception {
    GameCanvas.beastControl.setState(0, 1, 1);
    openTab(3);
    press(FIRE);
    press(DOWN);
    press(FIRE, 2); // upgrade, yes
    assertEquals(2, Beast.slots[0].level);
    // Each step costs 1000: this upgrade leaves 1000, the revive leaves 0, and the next upgrade
    // cannot be paid.
    assertEquals(1000, p.gold);
    Beast.slotState[0][0] = 4; // fallen in a fight
    press(FIRE, 3); // options, revive, yes
    assertEquals(1, Beast.slotState[0][0]);
    assertEquals(0, p.gold);
    press(FIRE);
    press(DOWN);
    press(FIRE, 2); // upgrade without the gold: the money page
    assertTrue(PurchaseScreen.active);
    assertEquals(2, Beast.slots[0].level);
    // Leaves the money page so PurchaseScreen.active does not carry into the next test.
    press(RIGHT_SOFT);
  }

  @Test
  public void theCardOnPoundUpgradesRecallsAndCloses() throws Exception {
    GameCanvas.beastControl.setState(0, 1, 1);
    GameCanvas.beastControl.handleAction(0, 0);
    press(POUND);
    assertTrue(MainMenuCanvas.inBossView);
    press(DOWN);
    press(FIRE, 2); // upgrade, yes
    assertEquals(2, Beast.slots[0].level);
    assertEquals(1000, p.gold);
    press(POUND);
    assertFalse(GameCanvas.beastMenuOpen);
    press(POUND);
    press(FIRE); // recall: back to the list
    assertEquals(1, Beast.slotState[0][0]);
    assertFalse(MainMenuCanvas.inBossView);
    press(RIGHT_SOFT);
    // Closing the card list must also clear the overlay, or monsters would stay frozen.
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void aFightingBeastLevelsUpNoFurtherThanNinetyNine() throws Exception {
    GameCanvas.beastControl.setState(0, 1, 1);
    GameCanvas.beastControl.handleAction(0, 0);
    Beast.getSelected().gainExp(2000000); // its share of one large gain
    // The level is capped at 99 however large the gain.
    assertEquals(99, Beast.slots[0].level);
  }
}
