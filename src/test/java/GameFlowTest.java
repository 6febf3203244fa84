/*
 * Drives the running game through its key-handling loop and checks the screen state, stage and
 * player values that the title, save, volume, pause and death flows leave behind. The game is
 * shared and static across tests, so each test starts from whatever state the last one left.
 * toTitle and title first bring the game back to the title screen and only then choose a row. Key
 * presses wait on the loop's frame counter, so every key is seen by a frame before the next one is
 * sent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** GameCanvas: title, new game, continue, save and load, volume, pause, return to title, death. */
public class GameFlowTest extends GameTestBase {

  /** From play: system menu, last line (return to title), the confirm moved to Yes. */
  static void toTitle() throws Exception {
    // The system-menu sequence runs only in play; on the title it is skipped, and the assertion
    // only checks that the title is already showing.
    if (GameCanvas.screenState == 4) {
      press(RIGHT_SOFT);
      press(UP);
      press(FIRE);
      press(UP);
      press(FIRE);
      // Two frames let the return to the title finish before the state check.
      frames(2);
    }
    assertEquals(1, GameCanvas.screenState);
  }

  /** Title rows: 0 new game slot 1, 1 new game slot 2, 2 continue slot 1, 3 continue slot 2. */
  static void title(int row) throws Exception {
    toTitle();
    // Pressing up mainMenuIndex times brings the cursor back to row 0, so the downs that follow
    // count from the top; for index 2 and row 3 that is two ups, then three downs.
    press(UP, GameCanvas.mainMenuIndex);
    press(DOWN, row);
    press(FIRE);
    frames(3);
  }

  @Test
  public void newGamePutsThePlayerInTheFirstStage() throws Exception {
    assertEquals(240, canvas.getWidth());
    assertEquals(320, canvas.getHeight());
    title(0);
    assertEquals(4, GameCanvas.screenState);
    assertEquals(0, GameCanvas.stageIndex);
    assertEquals(1, GameCanvas.player.level);
    assertEquals(2000, GameCanvas.player.gold);
  }

  @Test
  public void continuingASlotNeverSavedStaysOnTheTitle() throws Exception {
    title(3);
    assertEquals(1, GameCanvas.screenState);
  }

  @Test
  public void aSaveFromTheSystemMenuComesBackOnContinue() throws Exception {
    title(0);
    PlayerCharacter p = GameCanvas.player;
    // Moves the hero to stage 1, room 2 at (300, 200), so the save records a spot different from
    // the new-game one.
    GameCanvas.queueRequest(1, 2, 300, 200, false, false);
    frames(3);
    // The loop is paused while fields are changed so that no frame runs between the changes; the
    // short sleep lets a frame already in progress end.
    canvas.hideNotify();
    Thread.sleep(30);
    p.gold = 4321;
    p.level = 7;
    p.addItem(4, 7, 1);
    canvas.showNotify();
    press(RIGHT_SOFT);
    press(DOWN); // save
    press(FIRE);
    press(FIRE); // the confirm defaults to yes
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.overlayActive);
    // These are changed after the save, so the continue below must restore 4321 and 7 from the
    // slot, not from memory.
    p.gold = 1;
    p.level = 1;
    press(RIGHT_SOFT);
    press(UP); // return to title
    press(FIRE);
    press(FIRE); // the confirm defaults to no
    assertEquals(4, GameCanvas.screenState);
    press(RIGHT_SOFT);
    toTitle();
    // With a new PlayerCharacter bound to the scene, the loaded values can only come from the save
    // slot.
    p = GameCanvas.player = new PlayerCharacter(); // the hero as a fresh start of the phone has it
    canvas.scene.bindEngine();
    title(2);
    assertEquals(4, GameCanvas.screenState);
    assertEquals(4321, p.gold);
    assertEquals(7, p.level);
    assertEquals(1, p.countItem(4, 7));
    assertEquals(1, GameCanvas.stageIndex);
    assertEquals(2, GameCanvas.currentRoom);
    assertEquals(300, p.getPosX());
    assertEquals(200, p.getPosY());
    // Holding right shows that the loaded hero is live and moves, not just carrying the saved
    // fields.
    hold(RIGHT, 10);
    assertTrue("the hero walks", p.getPosX() > 300);
  }

  @Test
  public void theVolumeWindowSetsTheVolumeBetween0And8() throws Exception {
    if (GameCanvas.screenState != 4) {
      title(0);
    }
    press(RIGHT_SOFT);
    press(DOWN, 3); // volume
    press(FIRE);
    press(RIGHT, 10);
    assertEquals(8, GameCanvas.volume);
    press(LEFT, 3);
    assertEquals(5, GameCanvas.volume);
    press(LEFT, 7);
    assertEquals(0, GameCanvas.volume);
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void hideNotifyPausesTheGameAndShowNotifyResumesIt() throws Exception {
    canvas.hideNotify();
    Thread.sleep(100); // a frame already running ends
    // Sampled after the wait, so a frame that began before hideNotify is not counted.
    int n = GameCanvas.frameCount;
    Thread.sleep(300);
    assertEquals(n, GameCanvas.frameCount);
    canvas.showNotify();
    frames(2);
    assertTrue(GameCanvas.frameCount > n);
  }

  @Test
  public void deathShowsGameOverAndTheReviveOfferAndDecliningRestarts() throws Exception {
    title(0);
    GameCanvas.queueRequest(1, 1, 240, 200, false, false);
    frames(3);
    canvas.hideNotify();
    Thread.sleep(30);
    PlayerCharacter p = GameCanvas.player;
    for (int i = 3; i < p.bag.length; i++) {
      p.bag[i] = null; // no potions to heal with
    }
    // At 1 hp and 20 pixels left of blocker 2, the hero dies to it within the frames allowed
    // below.
    Fighter wolf = GameCanvas.blockers[2];
    p.setPosition(wolf.getPosX() - 20, wolf.getPosY());
    p.hp = 1;
    canvas.showNotify();
    // The hero is given up to 300 frames to die and reach the revive offer.
    for (int i = 0; i < 300 && !PurchaseScreen.active; i++) {
      frames(1);
    }
    assertEquals(3, GameCanvas.screenState);
    assertTrue("the revive offer", PurchaseScreen.active);
    press(RIGHT_SOFT);
    frames(3);
    assertEquals(4, GameCanvas.screenState);
    assertEquals(0, GameCanvas.stageIndex);
    // Declining restarts at stage 0 with the hero back at full hp.
    assertEquals(p.getMaxHp(), p.hp);
  }
}
