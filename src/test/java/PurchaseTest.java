/*
 * Opens the purchase screen from each place the game offers it: the system menu, the strengthen
 * auto-buy, the trial gate, a weapon stand, game over and beast activation. Each test checks which
 * page is shown, that a send ends on the failure page, and where back leads. state() joins the
 * player's level and gold, several GameCanvas values, every bag cell and the fail counters into
 * one string. Comparing that string before and after a flow therefore catches any grant or counter
 * change.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The purchase screen opened from where the game opens it. Under MicroEmulator no SMS network
 * answers, so every send fails: nothing may be granted, and back leads where the code says.
 */
public class PurchaseTest extends GameTestBase {

  private static int page() throws Exception {
    // The private sYellow field holds the index of the open purchase page, which each test
    // compares with the page its entry point should choose.
    return ((Integer) get(PurchaseScreen.class, "sYellow")).intValue();
  }

  /** Left soft key sends; the send must fail and show the failure page. */
  private static void sendAndFail() throws Exception {
    press(LEFT_SOFT);
    // Six frames give the send time to end; the asserts require mode 4 and delay -3 afterwards.
    frames(6);
    assertEquals(4, ((Integer) get(PurchaseScreen.class, "mode")).intValue());
    assertEquals(-3, ((Integer) get(PurchaseScreen.class, "delay")).intValue());
  }

  private static String state() {
    PlayerCharacter p = GameCanvas.player;
    StringBuffer b = new StringBuffer().append(p.level).append(' ').append(p.gold).append(' ')
        .append(GameCanvas.playerLevel).append(GameCanvas.paused2).append(GameCanvas.optionA)
        .append(GameCanvas.optionB).append(GameCanvas.playerGold).append(GameCanvas.playerCoin);
    for (int i = 0; i < p.bag.length; i++) {
      // A bag cell is written as type*1000 + subtype, then x and the count, or '-' when empty; 5
      // of item (0,0) gives 0x5.
      b.append(p.bag[i] == null ? "-" : p.bag[i].getType() * 1000 + p.bag[i].getSubtype() + "x" + p.bag[i].getCount());
    }
    for (int i = 0; i < PurchaseScreen.failCounters.length; i++) {
      b.append(PurchaseScreen.failCounters[i]);
    }
    return b.toString();
  }

  @Test
  public void itemShopRowsFailToSendGrantNothingAndBackReturnsToTheSystemMenu() throws Exception {
    newGame();
    String before = state();
    press(RIGHT_SOFT);
    press(FIRE);
    assertTrue(PurchaseScreen.active);
    // The system menu's first entry opens a panel of four rows, and each row is tried in turn.
    assertEquals(4, ((String[]) get(DialogBox.class, "panelItems")).length);
    for (int row = 0; row < 4; row++) {
      press(FIRE);
      // Confirming row r opens page r.
      assertEquals(row, page());
      // the legal line names its provider before any send
      String text = (String) get(PurchaseScreen.class, "message");
      String provider = (String) get(PurchaseScreen.class, "provider_msg");
      assertNotNull(provider);
      assertTrue(text.indexOf(provider) >= 0);
      sendAndFail();
      assertEquals(before, state());
      press(RIGHT_SOFT);
      // Back from the failure page returns to the row list (mode 1) instead of closing, so down
      // then moves to the next row.
      assertEquals(1, ((Integer) get(PurchaseScreen.class, "mode")).intValue());
      press(DOWN);
    }
    press(RIGHT_SOFT);
    assertFalse(PurchaseScreen.active);
    assertTrue(GameCanvas.systemMenuOpen);
    assertEquals(before, state());
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void stonePackFromStrengthenFailsAndBackReturnsToTheBag() throws Exception {
    newGame();
    String before = state();
    press(LEFT_SOFT);
    press(RIGHT);
    press(DOWN);
    press(FIRE); // the equipped weapon
    press(FIRE); // strengthen
    press(FIRE); // the top stone, none owned
    press(FIRE); // auto-buy: yes
    assertTrue(PurchaseScreen.active);
    assertEquals(3, page());
    sendAndFail();
    press(RIGHT_SOFT);
    assertFalse(PurchaseScreen.active);
    assertTrue(GameCanvas.menuOpen);
    assertTrue(MainMenuCanvas.menuActive);
    // Back lands in the tabbed menu with the scene's menu index at 1.
    assertEquals(1, canvas.scene.menuIndex);
    assertEquals(before, state());
    press(RIGHT_SOFT, 2);
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void unlockPageAtTheTrialGateStaysLockedAndBackReturnsToPlay() throws Exception {
    newGame();
    String before = state();
    canvas.hideNotify();
    // Calling onDialogResult while the loop is paused gives the gate's answer without walking the
    // hero there.
    canvas.scene.onDialogResult(18, 4); // the stage-select dialog answers High Peak
    canvas.showNotify();
    frames(3);
    assertTrue(PurchaseScreen.active);
    assertEquals(4, page());
    sendAndFail();
    press(RIGHT_SOFT);
    frames(3);
    assertFalse(PurchaseScreen.active);
    assertEquals(4, GameCanvas.screenState);
    // Stage 0 is kept because the locked stage is not entered.
    assertEquals(0, GameCanvas.stageIndex);
    assertEquals(before, state());
  }

  @Test
  public void aWeaponStandOpensItsPlusEightPageAndBackReturnsToPlayWithNothingGranted() throws Exception {
    newGame();
    String before = state();
    WorldTest.stand(276, 44, 3); // just left of the town's first stand, facing it
    press(FIRE);
    frames(3);
    assertTrue(PurchaseScreen.active);
    assertEquals(10, page());
    sendAndFail();
    press(RIGHT_SOFT);
    frames(3);
    assertFalse(PurchaseScreen.active);
    assertFalse(GameCanvas.overlayActive || GameCanvas.rewardDialogOpen);
    // Reward 7 still holds 1008 after back.
    assertEquals(1008, Equipment.rewards[7]);
    assertEquals(before, state());
  }

  @Test
  public void reviveOfferAtGameOverStaysUnpaid() throws Exception {
    newGame();
    String before = state();
    canvas.hideNotify();
    GameCanvas.player.onDeath();
    canvas.showNotify();
    long end = System.currentTimeMillis() + 10000;
    // Waits up to 10 seconds for game over (state 3) with the purchase screen open, since the
    // death action plays first.
    while (!(GameCanvas.screenState == 3 && PurchaseScreen.active) && System.currentTimeMillis() < end) {
      frames(1);
    }
    assertEquals(5, page());
    sendAndFail();
    // A failed send leaves the game-over state in place.
    assertEquals(3, GameCanvas.screenState);
    assertEquals(before, state());
  }

  @Test
  public void beastActivationFailsAndBackReturnsToTheBeastPanel() throws Exception {
    newGame();
    canvas.hideNotify();
    // as the first boss leaves them: the first beast joins, the next one waits for activation
    GameCanvas.beastControl.setState(0, 1, 1);
    GameCanvas.beastControl.setState(1, 2, 1);
    canvas.showNotify();
    String before = state();
    // The pound key opens the beast panel, and right selects the second beast.
    press(Canvas.KEY_POUND);
    press(RIGHT);
    press(FIRE);
    press(FIRE); // activate
    assertTrue(PurchaseScreen.active);
    assertEquals(6, page());
    sendAndFail();
    press(RIGHT_SOFT);
    assertFalse(PurchaseScreen.active);
    assertTrue(GameCanvas.beastMenuOpen);
    // A slotState[1][0] still at 2 shows the second beast was not activated.
    assertEquals(2, Beast.slotState[1][0]);
    assertEquals(before, state());
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.overlayActive);
  }
}
