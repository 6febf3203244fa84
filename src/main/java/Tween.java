/**
 * The ten DrawableSprites drawn after the sprites (e.g. GameCanvas.byteBuffer).
 */
public final class Tween
{
  public static DrawableSprite[] tweens = new DrawableSprite[10];
}
