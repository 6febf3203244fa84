import javax.microedition.lcdui.Graphics;

/**
 * A pooled projectile driven by Stage/MainStage: state 7 waits, 2 flies, 6 fades, 3 is recycled.
 * Position and velocity are kept in 1/16 pixels.
 */
public final class Particle
{
  public boolean active;
  // Set by the hit test when the particle strikes a creature.
  public boolean hit;
  public int color;
  private int x;
  private int y;
  private int vx;
  private int vy;
  private int ax;
  private int ay;
  private int counter;
  private int counterLimit;
  private int state;
  private Painter painter;
  private Creature owner;

  public void setPosition(int x, int y)
  {
    // Stored in 1/16 pixels: position 10 becomes 160. getX shifts back and drops the fraction.
    this.x = x << 4;
    this.y = y << 4;
  }

  public int getX()
  {
    return x >> 4;
  }

  public int getY()
  {
    return y >> 4;
  }

  public void setPainter(Painter painter)
  {
    this.painter = painter;
  }

  public Painter getPainter()
  {
    return painter;
  }

  public void setOwner(Creature owner)
  {
    this.owner = owner;
  }

  public Creature getOwner()
  {
    return owner;
  }

  // dir8: 0 up, 1 down, 2 left, 3 right, 4-7 the diagonals. A projectile is one plain box (the
  // sheet's projectile cell), so it looks the same every way and in every action.
  public void setAnimation(int dir8, int unused)
  {
  }

  public void setFrame(int action, boolean restart)
  {
  }

  // Degrees, 90 is up; speed in 1/16 pixels per tick.
  public void setVelocity(int speed, int angle)
  {
    vx = speed * GfxUtil.cosDeg(angle) / 100;
    // Negated because screen y grows downward while angle 90 means up.
    vy = -speed * GfxUtil.sinDeg(angle) / 100;
  }

  public void setAcceleration(int acc, int angle)
  {
    ax = acc * GfxUtil.cosDeg(angle) / 100;
    ay = -acc * GfxUtil.sinDeg(angle) / 100;
  }

  public void setLifetime(int limit, int count)
  {
    counterLimit = limit;
    counter = count;
  }

  public int getCounter()
  {
    return counter;
  }

  public int getCounterLimit()
  {
    return counterLimit;
  }

  public void setCounter(int counter)
  {
    this.counter = counter;
  }

  public void tick()
  {
    // Only counts down. Comparing it with counterLimit is left to the callers.
    counter--;
  }

  public void update()
  {
    // Velocity is updated before position, so the acceleration already moves the particle on this
    // tick.
    vx += ax;
    vy += ay;
    x += vx;
    y += vy;
  }

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public void recycle()
  {
    // Position, velocity, painter and state are left as they were, so whoever reuses the particle
    // must set them.
    active = false;
    hit = false;
    owner = null;
  }

  public boolean isHidden()
  {
    return !active;
  }

  // A waiting particle does not move yet.
  public boolean isPaused()
  {
    return state == 7;
  }

  public void draw(Graphics g, int cameraX, int cameraY, boolean flipX, boolean flipY)
  {
    // Offsets of 6 and 12 put the bottom centre of the 12x12 cell on the particle's position.
    painter.drawCell(g, getX() - cameraX - 6, getY() - cameraY - 12, flipX, flipY, 1, 0);
  }
}
