/*
 * A Stage that emits particles from its body. reset clears the particle list and sets the body's
 * timing, the origin and the particle lifetime values, and takes the body's painter as the
 * default. spawn takes a pooled Particle, maps the angle to one of eight direction modes, and
 * queues the particle in state 7. drawSprite draws each particle from its painter's frame, or else
 * as a coloured line from the body. Because update, start, onFrameEnd and paint are empty here,
 * Stage.drawDirect's state machine alone moves the particles and no body timing runs in start.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainStage extends Stage
{

  /**
   * Second lifetime value given to each particle, and the bound getLimit reports for Stage's state
   * 7 to state 2 step.
   */
  private int delay;
  /**
   * First lifetime value given to each spawned particle.
   */
  private int rate;

  public MainStage()
  {
    
    sprites = new Vector();
    // The body must exist before reset, which configures it through setTiming and reads its
    // painter.
    body = new Particle();
    reset();
    
  }

  public final void reset()
  {
    sprites.removeAllElements();
    timer = 0;
    offset = -120;
    setTiming(20, 30, 3, 1, 0, 0);
    setOrigin(32, 16, 90);
    delay = 60;
    rate = 3;
    // Particles spawned with no painter of their own share this reference; a later setTarget
    // changes the body's painter but not this default.
    setDefaultPainter(this.body.getPainter());
    type = 1;
    body.active = true;
  }

  public final void spawn(Creature creature, int x, int y, int angle, int power, int modifier, Painter explosion)
  {
    Particle particle = obtainSprite();
    // Moves the shared cursor past the slot just taken, so the next obtainSprite starts at the
    // following slot.
    advancePool();
    // Speed is power times 16, so power 3 gives 48.
    int velocity = power << 4;
    particle.setOwner(creature);
    if(explosion == null)
    {
      particle.setPainter(defaultPainter);
    } else
    {
      particle.setPainter(explosion);
    }
    int mode;
    int frameIndex;

    // Pick one of eight directions from the angle in degrees
    if(angle > 30 && angle < 60)
    {
      // Diagonals use strict bounds, so edge angles such as 30 or 60 fall to the straight modes.
      mode = 4;
    } else if(angle > 120 && angle < 150)
    {
      mode = 5;
    } else if(angle > 210 && angle < 240)
    {
      mode = 6;
    } else if(angle > 300 && angle < 330)
    {
      mode = 7;
    } else
    if (angle >= 60 && angle <= 120)
    {
      mode = 0;
    } else
    if (angle >= 240 && angle <= 300)
    {
        mode = 1;
    } else
    if (angle >= 150 && angle <= 210)
    {
        mode = 2;
    } else
    if ((angle >= 0 && angle <= 30) ||
        (angle >= 330 && angle <= 360))
    {
        mode = 3;
    } else
    {
        // Every angle from 0 to 360 matches a range above, so only angles outside it, such as -10
        // or 400, take the caller's modifier.
        mode = modifier;
    }
    particle.setAnimation(mode, 1);
    // A particle with no painter is drawn as a line and has no frame to pick.
    if(particle.getPainter() != null)
    {
      frameIndex = frameOffsetFor(particle);
      particle.setFrame(frameIndex, true);
    }
    // Without a defaultPainter the particle is placed with zero velocity, so it stays at the spawn
    // point.
    if(defaultPainter == null)
    {
      particle.setPosition(x, y);
      particle.setVelocity(0, angle);
      particle.setAcceleration(0, angle);
    } else
    {
      particle.setPosition(x, y);
      particle.setVelocity(velocity, angle);
      particle.setAcceleration(0, angle);
    }
    particle.setCounter(0);
    particle.setLifetime(this.rate, delay);
    // State 7 is never drawn; Stage.drawDirect holds the particle there until its counter falls
    // below getLimit, then moves it to state 2.
    particle.setState(7);
    sprites.addElement(particle);
  }

  public final void update()
  {
  }

  protected final void start()
  {
  }

  public final void onFrameEnd()
  {
    
  }

  public final void drawSprite(Graphics g, Particle particle, int cameraX, int cameraY)
  {
    if(particle.getState() == 7)
    {
      return;
    }
    if(particle.getPainter() != null)
    {
      // The frame is refreshed on every draw, so a painter change shows on the next frame.
      int frameIndex = frameOffsetFor(particle);
      particle.setFrame(frameIndex, false);
      particle.draw(g, cameraX, cameraY, false, false);

      if(particle.hit)
      {
        particle.hit = false;
        if(particle.getPainter().kind == 17 || particle.getPainter().kind == 19)
        {
          particle.active = false; // short-circuit killing the particle
        }
      } 
      return;
    }
    else
    if(particle.getState() == 6)
    {
      // dimColor only scales while dim is under 256, so counters of 3 or more draw at full colour
      // and counter 1 scales channels by 100/256.
      int dim = particle.getCounter() * 100;
      g.setColor(GfxUtil.dimColor(particle.color, dim));
    } else
    {
      g.setColor(particle.color);
    }
    // The line runs between the raw positions of the stage body and the particle.
    g.drawLine(body.getX(), body.getY(), particle.getX(), particle.getY());
  }

  /**
   * Painter kinds 6 and 12 map to frame 6, kinds 7 and 11 to frame 7, and kinds 17 to 19 to frame
   * 18; any other kind gives 18 plus the particle colour, so colour 2 gives 20. The painter must
   * not be null.
   */
  private static int frameOffsetFor(Particle particle)
  {
    int frameIndex;
    if(particle.getPainter().kind == 6)
    {
      frameIndex = 6;
    } else if(particle.getPainter().kind == 12)
    {
      frameIndex = 6;
    } else if(particle.getPainter().kind == 17)
    {
      frameIndex = 18;
    } else if(particle.getPainter().kind == 18)
    {
      frameIndex = 18;
    } else if(particle.getPainter().kind == 19)
    {
      frameIndex = 18;
    } else if(particle.getPainter().kind == 11)
    {
      frameIndex = 7;
    } else if(particle.getPainter().kind == 7)
    {
      frameIndex = 7;
    } else
    {
      frameIndex = 18 + particle.color;
    }
    return frameIndex;
  }

  public final int getLimit()
  {
    return delay;
  }

  public final void paint(Graphics g)
  {
  }
}
