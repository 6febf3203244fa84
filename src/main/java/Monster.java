/** A monster of the room: Fighter's AI, stepped once a frame. */
public class Monster extends Fighter {

  public Monster(Sprite body) {
    super(body);
  }

  /** One AI step (GameCanvas.fighterTick runs Fighter's chase, attack and wander); under a menu it only animates. */
  public void think() {
    // overlayActive is read every frame, so closing the menu resumes the AI on the next frame.
    if (!GameCanvas.overlayActive) {
      GameCanvas.fighterTick(this);
    }
  }
}
