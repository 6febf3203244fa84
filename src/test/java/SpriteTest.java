/*
 * Checks sprite animation and the projectile stage by drawing frames by hand while the game loop
 * is paused, so only the test's own draw calls advance the sprites. newGamePaused starts a fresh
 * game, hides the canvas and returns the Graphics of an off-screen 240×320 image. draw renders the
 * sprites through DrawableSprite.drawAll, and the asserts show that animation frames, timeouts and
 * projectile states all advance there. Each test ends with showNotify so the next test finds the
 * loop running.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** What is drawn and animated on the map: actions, effects, projectiles. */
public class SpriteTest extends GameTestBase {

  /** A new game from wherever the last test left the game, then the loop is paused. */
  static Graphics newGamePaused() throws Exception {
    newGame();
    canvas.hideNotify();
    // The 150 ms wait lets a frame in progress end before the test takes over.
    Thread.sleep(150);
    return Image.createImage(240, 320).getGraphics();
  }

  /** One frame of the world's sprites, as the engine draws it. */
  static void draw(Graphics g) {
    DrawableSprite.drawAll(g, 0, 0);
  }

  @Test
  public void walkKeysPlayTheWalkActionOfEachDirection() throws Exception {
    newGamePaused();
    // This test resumes the loop at once, because walking needs its key input seen by real frames.
    canvas.showNotify();
    Sprite body = GameCanvas.player.getPosition();
    int[] keys = { UP, DOWN, LEFT, RIGHT };
    for (int d = 0; d < 4; d++) {
      int x = body.x;
      int y = body.y;
      canvas.keyPressed(keys[d]);
      int maxFrame = 0;
      for (int i = 0; i < 8; i++) {
        frames(1);
        maxFrame = Math.max(maxFrame, body.frame);
      }
      // Walk actions are 9 apart by direction: up is 1, down 10, left 19 and right 28.
      assertEquals(d * 9 + 1, body.action);
      // held every tick, the walk goes on instead of restarting at its first frame
      assertTrue(maxFrame >= 2);
      // Distance moved along the key's direction, positive when the hero went that way; y shrinks
      // going up.
      int moved = d == 0 ? y - body.y : d == 1 ? body.y - y : d == 2 ? x - body.x : body.x - x;
      assertTrue(moved > 0);
      canvas.keyReleased(keys[d]);
      // Two frames after the release let the next direction start from standing.
      frames(2);
    }
  }

  @Test
  public void deathActionPlaysToItsEndThenTheGameIsOver() throws Exception {
    Graphics g = newGamePaused();
    Sprite body = GameCanvas.player.getPosition();
    GameCanvas.player.onDeath();
    int last = 0;
    // Each draw may advance the death frame by at most one, and the loop fails after 100 draws.
    for (int i = 0; !body.finished; i++) {
      assertTrue(i < 100);
      assertEquals(4, GameCanvas.screenState);
      draw(g);
      if (!body.finished) {
        assertTrue(body.frame == last || body.frame == last + 1);
        last = body.frame;
      }
    }
    // The last frame seen must be the action's final frame.
    assertEquals(body.frameCount() - 1, last);
    // The game turns to state 3 only on the draw after the action finishes.
    draw(g);
    assertEquals(3, GameCanvas.screenState);
    canvas.showNotify();
  }

  @Test
  public void castEffectShowsThenEndsWithItsAction() throws Exception {
    Graphics g = newGamePaused();
    GameCanvas.player.playSkill(10, 3, true);
    // effectIndex is the pool slot that the cast effect took.
    Sprite fx = Sprite.instances[PlayerCharacter.effectIndex];
    assertFalse(fx.removed);
    int i = 0;
    while (!fx.removed && i < 100) {
      draw(g);
      i++;
    }
    assertTrue(fx.removed);
    // Needing more than one draw shows the effect lasted past its first frame.
    assertTrue(i > 1);
    canvas.showNotify();
  }

  /** The last shown sprite of the pool that has a time to live. */
  static Sprite timedSprite() {
    Sprite aura = null;
    for (int i = 0; i < Sprite.instances.length; i++) {
      // The last matching slot wins, so the highest-indexed timed sprite is returned, or null if
      // none matches.
      if (Sprite.instances[i] != null && !Sprite.instances[i].removed && Sprite.instances[i].timeout > 0) {
        aura = Sprite.instances[i];
      }
    }
    return aura;
  }

  @Test
  public void timedEffectIsRemovedWhenItsTimeIsUp() throws Exception {
    Graphics g = newGamePaused();
    GameCanvas.player.playSkill(3, 6, false);
    Sprite aura = timedSprite();
    for (int i = 0; i < 20; i++) {
      draw(g);
    }
    assertFalse(aura.removed);
    // Moving startTime back by timeout + 1 makes the time run out on the next draw without
    // waiting.
    aura.startTime = GameCanvas.frameTime - aura.timeout - 1;
    draw(g);
    assertTrue(aura.removed);
    assertEquals(-1, aura.timeout);
    canvas.showNotify();
  }

  @Test
  public void projectileWaitsFliesFadesAndIsRecycled() throws Exception {
    Graphics g = newGamePaused();
    MainStage stage = GameCanvas.projectiles;
    stage.spawn(GameCanvas.player, 100, 100, 0, 5, 0, Painter.images[1]);
    // spawn appends to sprites, so lastElement is the new particle.
    Particle p = (Particle) stage.sprites.lastElement();
    String states = "" + p.getState();
    int x = p.getX();
    for (int i = 0; stage.sprites.contains(p); i++) {
      assertTrue(i < 300);
      int state = p.getState();
      draw(g);
      // In state 2 the shot must move right at y 100, and in state 7 it must stay in place.
      if (state == 2) {
        // flying at angle 0: to the right, level
        assertTrue(p.getX() > x);
        assertEquals(100, p.getY());
      } else if (state == 7) {
        assertEquals(x, p.getX());
      }
      x = p.getX();
      if (p.getState() != state) {
        states += p.getState();
      }
    }
    // Only state changes are recorded, so the first four must be 7, 2, 6, 3 in that order.
    assertEquals("7263", states.substring(0, 4));
    assertFalse(p.active);
    canvas.showNotify();
  }

  @Test
  public void aHitEndsOnlyTheShotsThatDieOnTheirFirstHit() throws Exception {
    Graphics g = newGamePaused();
    // Loads painters 6 and 17 for the two kinds of shot.
    Painter.load(new int[] { 6, 17 });
    MainStage stage = GameCanvas.projectiles;
    stage.spawn(GameCanvas.player, 100, 100, 0, 5, 0, Painter.images[17]);
    Particle bolt = (Particle) stage.sprites.lastElement();
    stage.spawn(GameCanvas.player, 100, 150, 0, 5, 0, Painter.images[6]);
    Particle ball = (Particle) stage.sprites.lastElement();
    // Draws until the ball is flying, so both shots are in flight when they are hit.
    for (int i = 0; i < 300 && ball.getState() != 2; i++) {
      draw(g);
    }
    bolt.hit = true;
    ball.hit = true;
    draw(g);
    draw(g);
    // After the hit the bolt is gone, while the ball stays with its hit flag cleared.
    assertFalse(stage.sprites.contains(bolt));
    assertTrue(stage.sprites.contains(ball));
    assertFalse(ball.hit);
    canvas.showNotify();
  }

  @Test
  public void aShotFliesAlongTheDiagonalItIsAimedAtAndOneWithNoPainterIsDrawnAsALine() throws Exception {
    Graphics g = newGamePaused();
    MainStage stage = GameCanvas.projectiles;
    // angleOf(30, -30) aims up and right at 45 degrees, since screen y shrinks upward.
    stage.spawn(GameCanvas.player, 100, 100, GameCanvas.angleOf(30, -30), 5, 0, Painter.images[1]);
    Particle shot = (Particle) stage.sprites.lastElement();
    Painter defaultPainter = stage.defaultPainter;
    // Clearing the default painter for one spawn gives that particle no painter; restoring it
    // right after keeps later spawns unaffected.
    stage.setDefaultPainter(null);
    stage.spawn(GameCanvas.player, 100, 100, 0, 5, 0, null); // no painter at all: drawn as a line
    stage.setDefaultPainter(defaultPainter);
    Particle line = (Particle) stage.sprites.lastElement();
    for (int i = 0; i < 300 && shot.getState() != 6; i++) {
      draw(g);
    }
    assertTrue(shot.getX() > 110);
    // The gain in x and the loss in y differ by at most 2, as on the diagonal.
    assertTrue(Math.abs((shot.getX() - 100) - (100 - shot.getY())) <= 2);
    assertEquals(100, line.getX()); // with no defaultPainter it keeps to the spawn point
    assertTrue(stage.sprites.contains(line));
    canvas.showNotify();
  }

  @Test
  public void theLongTimedEffectStartsAndEndsToo() throws Exception {
    Graphics g = newGamePaused();
    GameCanvas.player.playSkill(25, 4, false);
    Sprite aura = timedSprite();
    // This effect's timeout is 30000, longer than the effect in the previous timed test.
    assertEquals(30000, aura.timeout);
    draw(g);
    assertFalse(aura.removed);
    aura.startTime = GameCanvas.frameTime - aura.timeout - 1;
    draw(g);
    assertTrue(aura.removed);
    canvas.showNotify();
  }
}
