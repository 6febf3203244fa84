/** A monster of the room: the existing Fighter AI, stepped once a frame. */
public class Monster extends Fighter {

  public Monster(Sprite body) {
    super(body);
  }

  /** One AI step (GameCanvas.fighterTick runs Fighter's chase, attack and wander). */
  public void think() {
    GameCanvas.fighterTick(this);
  }
}
