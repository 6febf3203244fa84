/**
 * The ten DrawableSprites drawn after the sprites (e.g. GameCanvas.projectiles).
 */
public final class Tween
{
  /**
   * Ten fixed slots that all start null.
   */
  public static DrawableSprite[] tweens = new DrawableSprite[10];
}
