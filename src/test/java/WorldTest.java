/*
 * Plays the running game through the test base's key presses and frame steps, then checks static
 * state in GameCanvas, PlayerCharacter, Beast and the blockers. Each test starts in play via
 * inPlay, moves to a room with go, and places the player with stand or weak before acting. Fields
 * are changed only between hideNotify and showNotify with a short sleep, so that no frame runs
 * while they change. Game state carries over from test to test, and inPlay undoes some of it:
 * effects and a beast left out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The world: rooms, doors and walls, combat, skills, NPCs, quests, chests, the boss, beasts, the stage gate. */
public class WorldTest extends GameTestBase {

  @Before
  public void inPlay() throws Exception {
    if (GameCanvas.screenState == 1) {
      press(FIRE); // new game, slot 1
    }
    // After three frames the screen must be in state 4, the play state that every test here works
    // in.
    frames(3);
    assertEquals(4, GameCanvas.screenState);
    canvas.hideNotify();
    Thread.sleep(30);
    GameCanvas.player.clearEffects(); // a monster's hold from another test wears off
    GameCanvas.player.tickStatus();
    if (GameCanvas.actorList[1] != null) { // the beast of another test goes home
      GameCanvas.beastControl.handleAction(1, PlayerCharacter.getSelectedIndex());
    }
    canvas.showNotify();
  }

  /** Enters a room through the engine's deferred stage change (what the return item uses). */
  static void go(int stage, int room, int x, int y) throws Exception {
    // The change is only queued, so three frames are stepped for the engine to carry it out before
    // the test goes on.
    GameCanvas.queueRequest(stage, room, x, y, false, false);
    frames(3);
  }

  /** Puts the player at x,y facing dir (0 up, 1 down, 2 left, 3 right) between two frames. */
  static void stand(int x, int y, int dir) throws Exception {
    canvas.hideNotify();
    Thread.sleep(30); // a frame already running ends
    GameCanvas.player.setPosition(x, y);
    GameCanvas.player.setStateType(dir);
    canvas.showNotify();
  }

  /** Readies blocker i to die at the next blow, with the player just left of it facing it. */
  static Fighter weak(int i) throws Exception {
    // With the default distance, a blocker at x 300 puts the player at x 276, facing right.
    return weak(i, 24);
  }

  /**
   * Sets the blocker's hp to 1 and puts the player distance pixels to its left facing right (3).
   * The skill test passes castPower here so that the cast reaches the blocker.
   */
  static Fighter weak(int i, int distance) throws Exception {
    canvas.hideNotify();
    Thread.sleep(30);
    Fighter f = GameCanvas.blockers[i];
    f.hp = 1;
    GameCanvas.player.setPosition(f.getPosX() - distance, f.getPosY());
    GameCanvas.player.setStateType(3);
    canvas.showNotify();
    return f;
  }

  /** Swings at blocker i (made weak, the player beside it) until it dies: a blow can miss. */
  static Fighter kill(int i) throws Exception {
    Fighter f = GameCanvas.blockers[i];
    // Each of at most 8 rounds restores hp 1 and the player's place before swinging, then waits up
    // to 12 frames, so a miss or a moved monster only costs a round.
    for (int k = 0; k < 8 && !f.isDead; k++) {
      weak(i);
      press(FIRE);
      waitFor(f, 12);
    }
    return f;
  }

  /**
   * Stops as soon as the fighter dies, so at most n frames are stepped.
   */
  static void waitFor(Fighter f, int n) throws Exception {
    for (int i = 0; i < n && !f.isDead; i++) {
      frames(1);
    }
  }

  @Test
  public void walksFromTheTownIntoTheFieldAndBackThroughDoors() throws Exception {
    go(0, 0, 430, 200);
    // Starting at x 430 in the town, 15 frames of walking right cross the door into stage 1, room
    // 1.
    hold(RIGHT, 15);
    assertEquals(1, GameCanvas.stageIndex);
    assertEquals(1, GameCanvas.currentRoom);
    hold(LEFT, 15);
    assertEquals(0, GameCanvas.stageIndex);
  }

  @Test
  public void aWallStopsThePlayer() throws Exception {
    go(1, 1, 170, 150);
    hold(RIGHT, 12);
    assertEquals(190, GameCanvas.player.getPosX()); // the wall starts at x 200; the feet are 20 wide
    assertEquals(150, GameCanvas.player.getPosY());
  }

  @Test
  public void theComboKillsAMonsterForExpGoldAndALevel() throws Exception {
    go(1, 1, 240, 200);
    PlayerCharacter p = GameCanvas.player;
    int level = p.level;
    // Exp is one short of the next level, so the kill must raise the level by exactly one, and
    // that level-up must leave hp at max.
    p.exp = p.getExpForLevel(level + 1) - 1;
    int gold = p.gold;
    Fighter wolf = GameCanvas.blockers[2];
    int hp = wolf.hp;
    // Swings only until the wolf's hp first changes, so the damage-number check sees a landed
    // blow; kill then finishes it.
    for (int k = 0; k < 8 && wolf.hp == hp; k++) {
      stand(wolf.getPosX() - 24, wolf.getPosY(), 3);
      press(FIRE);
      for (int i = 0; i < 12 && wolf.hp == hp; i++) {
        frames(1);
      }
    }
    assertTrue("damage number shown", wolf.textActive[0] == 1 || wolf.textActive[1] == 1 || wolf.textActive[2] == 1);
    kill(2);
    frames(2);
    assertTrue(wolf.isDead);
    assertTrue(p.gold > gold);
    assertEquals(level + 1, p.level);
    assertEquals(p.getMaxHp(), p.hp);
  }

  @Test
  public void aSkillOnAShortcutKeyKillsAMonsterAndNeedsLearningAndMp() throws Exception {
    go(1, 2, 240, 250);
    PlayerCharacter p = GameCanvas.player;
    PlayerCharacter.shortcuts[1][0] = 1; // key 3: skill 0
    PlayerCharacter.shortcuts[1][1] = 0;
    // flagTable[0] acts here as the learned mark for skill 0: at 0 the cast is refused and MP
    // stays 100, and at 1 it may be cast.
    GameCanvas.flagTable[0] = 0;
    Fighter caster = weak(2);
    p.mp = 100;
    press(digit(3));
    assertEquals("an unlearned skill is not cast", 100, p.mp);
    GameCanvas.flagTable[0] = 1;
    // 5 MP is too little for the skill, so MP stays at 5 and the caster lives.
    p.mp = 5;
    press(digit(3));
    assertEquals("not enough MP", 5, p.mp);
    assertFalse(caster.isDead);
    boolean spent = false;
    for (int k = 0; k < 4 && !caster.isDead; k++) { // a blow can miss; skill 0 cools down in 2 s
      p.mp = 100;
      PlayerCharacter.idleCounter = 0; // every 10th landed blow refills MP (onTick)
      weak(2, GameCanvas.castPower);
      press(digit(3));
      // MP is reset to 100 each round, so any round that lowers it proves the cast cost MP.
      spent |= p.mp < 100;
      waitFor(caster, 40);
    }
    assertTrue(caster.isDead);
    assertEquals(19, caster.getPosition().typeId);
    assertTrue("the skill costs MP", spent);
  }

  @Test
  public void theMerchantTalksThenOpensHisShop() throws Exception {
    go(0, 0, 330, 180);
    stand(330, 180, 0);
    press(FIRE);
    assertTrue(GameCanvas.dialogVisible);
    press(FIRE);
    frames(2);
    // The first FIRE faces the merchant and opens his talk; the second ends it, and the shop
    // opens.
    assertTrue(MainMenuCanvas.inShop);
    press(RIGHT_SOFT);
    assertFalse(GameCanvas.overlayActive);
  }

  @Test
  public void aQuestIsTakenAdvancedByKillsAndHandedInOnlyWhenDone() throws Exception {
    PlayerCharacter p = GameCanvas.player;
    go(0, 0, 140, 180);
    talkToElder();
    int q = p.findQuestIndex(0);
    assertTrue("quest taken", q >= 0);
    go(1, 1, 240, 200);
    kill(2);
    assertEquals(1, p.quests[p.findQuestIndex(0)].counts[0]);
    go(0, 0, 140, 180);
    int gold = p.gold;
    talkToElder();
    assertTrue("not handed in before it is done", p.findQuestIndex(0) >= 0);
    assertEquals(gold, p.gold);
    // Progress is added directly instead of through more kills, so the third talk finds the quest
    // done and pays 500 gold.
    p.addQuestProgress(10, 4);
    talkToElder();
    assertTrue(p.findQuestId(0) >= 0);
    assertEquals(gold + 500, p.gold);
    assertNull("no quest runs: no hint", p.hint);
  }

  private static void talkToElder() throws Exception {
    stand(140, 180, 0);
    press(FIRE);
    // Presses FIRE until the dialog closes, however many pages it has.
    while (GameCanvas.dialogVisible) {
      press(FIRE);
    }
  }

  @Test
  public void aChestGivesItsItemOnce() throws Exception {
    PlayerCharacter p = GameCanvas.player;
    go(1, 2, 420, 90);
    stand(420, 90, 0);
    // The item count is taken before the chest opens, so exactly one more must appear after it.
    int stones = p.countItem(4, 7);
    press(FIRE);
    assertEquals(stones + 1, p.countItem(4, 7));
    press(RIGHT_SOFT, 3);
    assertFalse(GameCanvas.overlayActive);
    stand(420, 90, 0);
    press(FIRE);
    // A second FIRE at the opened chest shows no overlay and adds nothing.
    assertFalse(GameCanvas.overlayActive);
    assertEquals(stones + 1, p.countItem(4, 7));
  }

  @Test
  public void theBossShootsSummonsAndGivesABeastThatFightsBesideThePlayer() throws Exception {
    go(3, 5, 240, 340);
    Fighter boss = GameCanvas.blockers[0];
    boolean shot = false;
    // Steps up to 80 frames, looking for an active particle in state 2 that the boss owns.
    for (int i = 0; i < 80 && !shot; i++) {
      frames(1);
      for (int k = 0; k < GameCanvas.projectiles.sprites.size(); k++) {
        Particle s = (Particle) GameCanvas.projectiles.sprites.elementAt(k);
        shot |= s.active && s.getState() == 2 && s.getOwner() == boss;
      }
    }
    assertTrue("the boss shoots", shot);
    // The minions' starting x; once the boss is hit, any of them moving counts as the summon.
    int[] start = { GameCanvas.blockers[1].getPosX(), GameCanvas.blockers[2].getPosX(), GameCanvas.blockers[3].getPosX() };
    boolean summoned = false;
    for (int i = 0; i < 12 && !summoned; i++) {
      stand(boss.getPosX() - 24, boss.getPosY(), 3);
      press(FIRE);
      frames(8);
      for (int k = 1; k < 4; k++) {
        summoned |= GameCanvas.blockers[k].getPosX() != start[k - 1];
      }
    }
    assertTrue("the boss summons its minions", summoned);
    assertEquals(0, Beast.slotState[0][0]);
    kill(0);
    // The boss's death moves beast slot 0 from 0 to 1, while slot 1 keeps state 2.
    assertEquals(1, Beast.slotState[0][0]);
    assertEquals("the others wait for activation", 2, Beast.slotState[1][0]);
    // The pound key and two FIREs summon the new beast; the right soft key then closes the menu.
    press(Canvas.KEY_POUND);
    press(FIRE);
    press(FIRE); // summon
    press(RIGHT_SOFT);
    frames(2);
    Fighter pet = (Fighter) GameCanvas.actorList[1];
    assertNotNull(pet);
    // The beast is both actorList[1] and the last blocker.
    assertSame(pet, GameCanvas.blockers[GameCanvas.blockers.length - 1]);
    int hp = minionsHp();
    // Waits up to 150 frames for the beast to lower the minions' summed hp.
    for (int i = 0; i < 150 && minionsHp() == hp; i++) {
      frames(1);
    }
    assertTrue("the beast fights", minionsHp() < hp);
  }

  @Test
  public void theBossRoomFillsAgainInANewGameLeftFromThere() throws Exception {
    go(3, 5, 240, 340);
    // After a new game the boss room is entered again, and its fourth blocker must again be a
    // Shooter.
    newGame();
    go(3, 5, 240, 340);
    assertEquals(3, GameCanvas.stageIndex);
    assertTrue(GameCanvas.blockers[3] instanceof Shooter);
  }

  private static int minionsHp() {
    return GameCanvas.blockers[1].hp + GameCanvas.blockers[2].hp + GameCanvas.blockers[3].hp;
  }

  @Test
  public void theGateOpensATrialStage() throws Exception {
    // At the gate, FIRE, DOWN and FIRE choose a trial stage.
    go(0, 0, 440, 300);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    frames(2);
    assertEquals("a trial stage opens", 1, GameCanvas.stageIndex);
  }

  @Test
  public void monstersDoNotStrikeWhileAMenuIsOpen() throws Exception {
    go(1, 1, 240, 200);
    Fighter wolf = GameCanvas.blockers[2];
    stand(wolf.getPosX() - 20, wolf.getPosY(), 3);
    // The menu stays open for 40 frames with the wolf 20 pixels away; the player's hp must not
    // drop. The right soft key closes it afterwards.
    press(LEFT_SOFT);
    int hp = GameCanvas.player.hp;
    frames(40);
    assertEquals(hp, GameCanvas.player.hp);
    press(RIGHT_SOFT);
  }

  @Test
  public void theBossShotIsRecordedOnlyWithinTheTimeoutAfterSetTime() throws Exception {
    go(3, 5, 240, 340);
    PlayerCharacter player = GameCanvas.player;
    player.clearSkills();
    // A time set 6000 ms before the frame time lies past the timeout, so the shot is not recorded.
    // Set to the current frame time, it is recorded once, and the recorded skill is the boss
    // position's flag.
    player.setTime(GameCanvas.frameTime - 6000);
    player.recordSkill(GameCanvas.blockers[0]);
    assertEquals(0, player.getSkillCount());
    player.setTime(GameCanvas.frameTime);
    player.recordSkill(GameCanvas.blockers[0]);
    assertEquals(1, player.getSkillCount());
    assertEquals(GameCanvas.blockers[0].getPosition().flag, player.getSkill(0));
  }
}
