/**
 * Binds the player to a pooled effect sprite (the chained skill 13 effect).
 */
public final class SpriteEffect
{
  private Sprite sprite;

  public SpriteEffect(PlayerCharacter owner, Sprite sprite)
  {
    this.sprite = sprite;
  }

  public Sprite getSprite()
  {
    return sprite;
  }

  public void setSprite(Sprite sprite)
  {
    this.sprite = sprite;
  }

  // Drops the binding; the sprite itself ends with its action or timer.
  public void release()
  {
    sprite = null;
  }
}
