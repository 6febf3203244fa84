/*
 * Abstract base for a body particle plus a list of child particles, drawn once per frame.
 * drawDirect is the per-frame entry point. It runs start, which calls update repeatCount times
 * every tickRate/speedDivisor ticks and then ticks the body. It paints, then walks sprites,
 * drawing each and moving it through states 7, 2, 6 and 3, where state 3 recycles the particle and
 * removes it. Particles come from a static 300-slot pool shared by every Stage and reused once
 * inactive. Subclasses must create body, and call setTiming before the first frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Stage extends DrawableSprite
{
  public int tickRate = 10;
  /**
   * Only setTiming assigns this, to 1; before that it is 0, so start would divide by zero.
   */
  private int speedDivisor;
  private int tickCounter;
  private int repeatCount;
  public int originX;
  public int originY;
  public int angle;
  Painter defaultPainter;
  Particle body;
  int mode;
  public int timer;
  public int offset;
  /**
   * One pool shared by all stages; poolIndex is the scan cursor and poolStart marks where the
   * current scan began.
   */
  private static Particle pool[];
  private static int poolIndex = 0;
  private static int poolStart = 0;
  public Vector sprites;

  public abstract void update();
  public abstract void reset();

  public final void setDefaultPainter(Painter defaultPainter)
  {
    this.defaultPainter = defaultPainter;
  }

  public final void setPosition(int px, int py, int angle)
  {
    body.setPosition(px, py);
    this.angle = angle;
  }

  public final void setTarget(Painter target, int mode, boolean unused1, boolean unused2)
  {
    body.setPainter(target);
    this.mode =mode;
  }

  public final void setOrigin(int ox, int oy, int unused)
  {
    this.originX = ox;
    this.originY = oy;
  }

  public final void setTiming(int maxTicks, int maxSpeed, int tickRate, int unused1, int unused2, int repeatCount)
  {
    this.body.setLifetime(maxTicks, maxSpeed);
    this.tickRate = tickRate;
    this.speedDivisor = 1;
    this.tickCounter = 0;
    this.repeatCount = repeatCount;
  }

  /**
   * Starter method when processing sprites - this method is called before 
   * the array of sprites is looped through.
   */
  protected void start()
  {
    int i = tickRate / speedDivisor;
    if(i <= 0)
    {
      i = 1;
    }
    // With tickRate 3, bursts run on ticks 0, 3, 6 and so on; a paused body skips the burst but
    // still ticks below.
    if(tickCounter % i == 0 && !body.isPaused())
    {
      for(int j = 0; j < repeatCount; j++)
      {
        update();
      }

    }
    body.tick();
    tickCounter++;
  }

  public final void deactivateBody()
  {
    body.active = false;
  }

  /**
   * Scans the pool in a circle from the cursor for an empty or inactive slot and marks it active.
   * If every slot is active, the scan wraps back to where it began and returns that slot as it is.
   */
  public final Particle obtainSprite()
  {
    if(pool == null)
    {
      pool = new Particle[300];
    }
    poolStart = poolIndex;
    do
    {
      if(pool[poolIndex] == null)
      {
        pool[poolIndex] = new Particle();
        pool[poolIndex].active = true;
        break;
      }
      if(!pool[poolIndex].active)
      {
        pool[poolIndex].active = true;
        break;
      }
      advancePool();
      if(poolIndex == poolStart)
      {
        break;
      }
    } while(true);
    return pool[poolIndex];
  }


  /**
   * Wraps at 300, the pool size.
   */
  public static void advancePool()
  {
    poolIndex++;
    if(poolIndex >= 300)
    {
      poolIndex = 0;
    }
  }

  public abstract void paint(Graphics g);

  public abstract void drawSprite(Graphics g, Particle particle, int cameraX, int cameraY);

  public abstract void onFrameEnd();

  public abstract int getLimit();

  /**
   * The stage's own tick runs before the visibility check, so timing still advances while the body
   * is hidden; with no body there is nothing to time.
   */
  public final void drawDirect(Graphics g, int cameraX, int cameraY)
  {
    if(body != null)
    {
      start();
    }
    if(body == null || body.isHidden())
    {
      return;
    }
    paint(g);
    if(sprites != null)
    {
      for(int particleIndex = 0; particleIndex < sprites.size(); particleIndex++)
      {
        Particle particle;
        if((particle = (Particle)sprites.elementAt(particleIndex)) == null || particle.isHidden())
        {
          // Decrementing after removal keeps the loop from skipping the element that shifts into
          // this index.
          sprites.removeElementAt(particleIndex);
          particleIndex--;
        } else
        {
          drawSprite(g, particle, cameraX, cameraY);
          switch(particle.getState())
          {
          // State 2 moves, notifies, and ticks; once the counter is below the particle's counter
          // limit, it passes to state 6.
          case 2: // '\002'
            particle.update();
            onFrameEnd();
            particle.tick();
            if(particle.getCounter() < particle.getCounterLimit())
            {
              particle.setState(6);
            }
            break;

          case 3: // '\003'
            particle.update();
            particle.setState(0);
            // Recycled before removal; the index is then stepped back as for hidden particles.
            particle.recycle();
            this.sprites.removeElementAt(particleIndex);
            particleIndex--;
            break;

          case 7: // '\007'
            particle.tick();
            if(particle.getCounter() < getLimit())
            {
              particle.setState(2);
            }
            break;

          case 6: // '\006'
            particle.update();
            onFrameEnd();
            particle.tick();
            // A negative counter ends state 6 and sends the particle to recycling.
            if(particle.getCounter() < 0)
            {
              particle.setState(3);
            }
            break;

          default:
            particle.update();
            break;
          }
        }
      }

    }
  }

  public final void update(int cameraX, int cameraY)
  {
  }

  public final void paint(Graphics g, int offsetX, int offsetY)
  {
    // The offsets are passed on as camera coordinates.
    drawDirect(g, offsetX, offsetY);
  }

  public final void deactivate()
  {
  }

  public final int getDepth()
  {
    // The body's y coordinate serves as depth, so the body must exist.
    return body.getY();
  }

  public final boolean isVisible()
  {
    // Matches drawDirect's early return: with no body, or a hidden one, nothing is painted.
    if(body == null || body.isHidden())
    {
      return false;
    } else
    {
      return true;
    }
  }

  public final boolean isFloating()
  {
    return false;
  }
}
