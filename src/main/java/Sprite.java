import javax.microedition.lcdui.Graphics;

/**
 * The body of an actor or effect on the map: position (feet), sheet, action and frame. Actors
 * draw through their owner (PlayerCharacter.paint, Fighter.draw).
 */
public class Sprite extends DrawableSprite
{
  // Player body at 0, effect sprites and the effect pool (see PlayerCharacter).
  public static Sprite[] instances;
  // Effect templates for Fighter, at PlayerCharacter.effectIndex / secondEffectIndex /
  // thirdEffectIndex: the same effect sprites as instances (set in buildList).
  public static Sprite[] templates;
  // Actor sprites drawn each frame; the last entry is kept for the pet.
  public static Sprite[] registry = new Sprite[1];
  /**
   * Includes the spare last slot, so even an empty registry counts 1.
   */
  public static int registryCount = 1;
  // Draw list read by DrawableSprite.drawAll (PlayerCharacter.spriteCount entries), built in
  // renderList from instances and registry.
  public static Sprite[] spriteList = new Sprite[0];
  public static Sprite[] renderList;

  public int x;
  public int y;
  public Creature owner;
  public int ownerKind;
  public int typeId;
  public int rank;
  public Painter painter;
  public int action;
  public int frame;
  private int timer;
  // Set when the action has played to its end; readers clear it.
  public boolean finished;
  public boolean removed;
  public boolean flipX;
  public boolean flipY;
  public byte stepSize;
  public boolean active;
  public boolean done;
  public boolean fading;
  public boolean showHealthBar;
  public boolean enabled;
  public boolean dirty;
  public int queueId;
  public short flag;
  public short[] params;
  public short boundLeft;
  public short boundTop;
  public short boundRight;
  public short boundBottom;
  public byte element;
  public int baseDamage;
  public int teamId;
  public short refCount;
  public int bond;
  public int mode;
  // Effects: -2 one shot, -1 ends with its action, >0 lifetime in ms from startTime.
  public long timeout;
  public long startTime;
  public int waitFrames;
  public int[] extra;

  /** Starts an action; an action already running goes on unless restart is set. */
  public final void setFrame(int action, boolean restart)
  {
    // Asking again for the running action does not reset it, so calling this every tick is fine.
    if(restart || action != this.action)
    {
      this.action = action;
      frame = 0;
      timer = 0;
      finished = false;
    }
  }

  public final int frameCount()
  {
    return painter.frameCount(action);
  }

  /** Advances one tick; after the last frame the action starts over and finished is set. */
  public final void updateFrame()
  {
    if(painter == null)
    {
      return;
    }
    // Pre-increment: with 2-tick frames, each frame shows on two ticks before the next one.
    if(++timer < painter.frameDuration(action, frame))
    {
      return;
    }
    timer = 0;
    // A 4-frame action wraps after frame 3: it sets finished and loops from frame 0.
    if(++frame >= painter.frameCount(action))
    {
      frame = 0;
      finished = true;
    }
  }

  public final void draw(Graphics g, int cameraX, int cameraY)
  {
    if(painter != null)
    {
      painter.drawFrame(false, -1, g, x - cameraX, y - cameraY, flipX, flipY, painter.frameAt(action, frame), 0, false);
    }
  }

  public final void copyFrom(Sprite src)
  {
    painter = src.painter;
    action = src.action;
    frame = src.frame;
    // startTime is not copied, so a timed copy needs its own start time.
    timer = 0;
    flipX = src.flipX;
    flipY = src.flipY;
    timeout = src.timeout;
  }

  public final void activate()
  {
    removed = false;
    buildList();
  }

  /** Copies the bodies of GameCanvas.blockers into the registry, keeping a last spare entry. */
  public static void registerBlockers()
  {
    Fighter[] blockers = GameCanvas.blockers;
    // The array only grows. A shorter blocker list leaves old entries past registryCount, which
    // buildList never reads.
    if(registry.length < blockers.length + 1)
    {
      registry = new Sprite[blockers.length + 1];
    }
    for(int i = 0; i < blockers.length; i++)
    {
      registry[i] = blockers[i] == null ? null : blockers[i].getPosition();
    }
    // The slot after the blockers is kept empty for the pet.
    registry[blockers.length] = null;
    registryCount = blockers.length + 1;
    buildList();
  }

  private static void buildList()
  {
    // Sized for every slot being filled. Nulls are skipped, so n can end up lower.
    int count = registryCount + (instances == null ? 0 : instances.length);
    if(renderList == null || renderList.length < count)
    {
      renderList = new Sprite[count];
    }
    int n = 0;
    for(int i = 0; instances != null && i < instances.length; i++)
    {
      if(instances[i] != null)
      {
        renderList[n++] = instances[i];
      }
    }
    for(int i = 0; i < registryCount; i++)
    {
      if(registry[i] != null)
      {
        renderList[n++] = registry[i];
      }
    }
    // spriteList shares renderList's array, so the next build overwrites it in place. spriteCount
    // gives its valid length.
    spriteList = renderList;
    templates = instances;
    PlayerCharacter.spriteCount = n;
  }

  /** After each drawn frame: the list is rebuilt for the next one, so new sprites show up. */
  public static void endFrame()
  {
    buildList();
  }

  public static void clearSprites()
  {
    registry = new Sprite[1];
    registryCount = 1;
    spriteList = new Sprite[0];
    renderList = null;
    PlayerCharacter.spriteCount = 0;
  }

  // A timed effect is removed once its time is up.
  final void update(int cameraX, int cameraY)
  {
    if(!removed && timeout > 0 && GameCanvas.frameTime - startTime > timeout)
    {
      removed = true;
      // A negative timeout means it will never pass this test again.
      timeout = -1;
    }
  }

  final void deactivate()
  {
  }

  final void paint(Graphics g, int cameraX, int cameraY)
  {
    if(owner instanceof PlayerCharacter)
    {
      ((PlayerCharacter)owner).paint(g, cameraX, cameraY);
    } else
    {
      draw(g, cameraX, cameraY);
    }
    if(owner instanceof Fighter)
    {
      ((Fighter)owner).draw(g, cameraX, cameraY);
    }
    // Frames advance only while painting, so a sprite that is not painted does not animate.
    updateFrame();
    // Effects without a timer end with their action.
    if(finished && timeout < 0)
    {
      removed = true;
    }
  }

  final void drawDirect(Graphics g, int cameraX, int cameraY)
  {
    paint(g, cameraX, cameraY);
  }

  final int getDepth()
  {
    return y;
  }

  final boolean isVisible()
  {
    return !removed;
  }

  final boolean isFloating()
  {
    return false;
  }
}
