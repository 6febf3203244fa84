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

  // The next stage starts where the previous one is.
  public void setSprite(Sprite sprite)
  {
    if(this.sprite != null)
    {
      // The new stage takes the old stage's position. On the first binding nothing is copied.
      sprite.x = this.sprite.x;
      sprite.y = this.sprite.y;
    }
    this.sprite = sprite;
  }

  // Drops the binding; the sprite itself ends with its action or timer.
  public void release()
  {
    sprite = null;
  }
}
