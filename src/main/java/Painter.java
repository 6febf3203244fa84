import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sheet: one image (/sheet<id>.png) of one cell, and actions made of frames that
 * each hold TICKS ticks. Every frame of a sheet shows that cell, so an actor shows as a box of
 * its size. Also the static drawing helpers.
 */
public final class Painter
{
  // Ticks each frame is held.
  private static final int TICKS = 2;

  // Frames per action, one row per layout.
  private static final byte[][] LAYOUTS = {
    // 0 player: per direction d (0 up, 1 down, 2 left, 3 right) base d*9: +0 stand, +1 walk,
    // +2..+6 combo steps, +7 hurt, +8 cast; 36 death, 37 dead, 38 skill, 39-46 still,
    // 47-50 first combo step of the top tier
    { 1, 4, 2, 2, 2, 2, 2, 2, 3,  1, 4, 2, 2, 2, 2, 2, 2, 3,
      1, 4, 2, 2, 2, 2, 2, 2, 3,  1, 4, 2, 2, 2, 2, 2, 2, 3,
      4, 1, 2,  1, 1, 1, 1, 1, 1, 1, 1,  2, 2, 2, 2 },
    // 1 creature: 0-3 walk, 4-7 idle, 8-11 attack, 12-16 still, 17 appear, 18 special;
    // 6, 7 and 18-21 also serve as projectile actions
    { 4, 4, 4, 4, 2, 2, 2, 2, 3, 3, 3, 3, 1, 1, 1, 1, 1, 4, 3, 3, 3, 3 },
    // 2 effect: 32 actions (13 heal, 12 level-up, 27-31 second stage of skill 13)
    { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
      3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 },
    // 3 still: 8 one-frame actions
    { 1, 1, 1, 1, 1, 1, 1, 1 } };

  // Sheets: id, cell width, cell height, layout.
  private static final short[][] SHEETS = {
    { 0, 24, 37, 0 },   // player
    { 1, 16, 16, 2 },   // skill effects, effect templates, player overlay
    { 4, 7, 11, 3 },    // UI sheet (GameCanvas.mapObjects)
    { 6, 44, 49, 1 },   // creatures 6-19 (monsters and beasts), sized from their bounds
    { 7, 66, 82, 1 },
    { 8, 74, 80, 1 },
    { 9, 26, 60, 1 },
    { 10, 45, 33, 1 },
    { 11, 26, 70, 1 },
    { 12, 44, 49, 1 },
    { 13, 30, 33, 1 },
    { 14, 28, 53, 1 },
    { 15, 26, 40, 1 },
    { 16, 26, 36, 1 },
    { 17, 30, 36, 1 },
    { 18, 42, 33, 1 },
    { 19, 26, 40, 1 },
    { 20, 24, 37, 1 },  // NPC
    { 21, 16, 16, 3 },  // action-code bubbles
    { 22, 24, 20, 1 },  // chest
    { 56, 12, 10, 3 } };// face overlay

  /**
   * Indexed by sheet id, so it must be longer than the largest id in SHEETS, which is 56. Ids with
   * no sheet stay null.
   */
  public static Painter[] images = new Painter[57];
  // Attachment point of the last player frame drawn: state (-1 none), screen x, y, flip flags.
  public static short[] spriteInfo = { -1, 0, 0, 0 };

  public int kind;
  private int width;
  private int height;
  private byte[] actions;
  private Image image;

  private Painter(short[] sheet)
  {
    kind = sheet[0];
    width = sheet[1];
    height = sheet[2];
    actions = LAYOUTS[sheet[3]];
    try
    {
      // A missing image is swallowed and leaves image null. The sheet still times its actions but
      // draws nothing.
      image = Image.createImage("/sheet" + kind + ".png");
    } catch(IOException e)
    {
    }
  }

  public static void load(int[] ids)
  {
    for(int i = 0; i < ids.length; i++)
    {
      for(int j = 0; j < SHEETS.length; j++)
      {
        // The id test comes first, so an id not in SHEETS never indexes images. A sheet that is
        // already loaded is kept as it is.
        if(SHEETS[j][0] == ids[i] && images[ids[i]] == null)
        {
          images[ids[i]] = new Painter(SHEETS[j]);
        }
      }
    }
  }

  public static void release(int id)
  {
    // Only drops the reference. A later load of this id builds the sheet again.
    images[id] = null;
  }

  public int frameAt(int anim, int idx)
  {
    // Frame indices pass through unchanged, since every frame shows the same cell.
    return idx;
  }

  public int frameDuration(int anim, int idx)
  {
    return TICKS;
  }

  public int frameCount(int anim)
  {
    return actions[anim];
  }

  public int actionDuration(int action)
  {
    // A player walk action has 4 frames, so it lasts 4 * 2 = 8 ticks.
    return actions[action] * TICKS;
  }

  /**
   * Draws a frame with its bottom centre at x, y. The player's frames record where the face
   * overlay goes (spriteInfo).
   */
  public void drawFrame(boolean unused1, int unused2, Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int unused3, boolean unused4)
  {
    if(image != null)
    {
      // Transform 2 mirrors horizontally and 1 vertically. These are MIDP's TRANS_MIRROR and
      // TRANS_MIRROR_ROT180.
      g.drawRegion(image, 0, 0, width, height, (flipX ? 2 : 0) | (flipY ? 1 : 0), x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
    if(kind == 0)
    {
      spriteInfo[0] = 0;
      spriteInfo[1] = (short)x;
      // The attachment point is 10 pixels below the top of the cell. For the 37-pixel player at y
      // 100 it is 100 - 37 + 10 = 73.
      spriteInfo[2] = (short)(y - height + 10);
      // Bit 0 records a horizontal flip and bit 4 a vertical one, unlike the drawRegion transform
      // values.
      spriteInfo[3] = (short)((flipX ? 1 : 0) | (flipY ? 16 : 0));
    }
  }

  // One image per sheet, so every sub-sheet is that image.
  public void selectSheet(int sheet, boolean unused)
  {
  }

  public int getCell(int idx)
  {
    return idx;
  }

  // Draws a cell with its top left at x, y: cell 1 is the 12x12 projectile (Particle), any other
  // the whole cell.
  public void drawCell(Graphics g, int x, int y, boolean flipX, boolean flipY, int cell, int unused)
  {
    if(image != null)
    {
      // Cell 1 is cut to the image's top-left 12x12. Particle.draw offsets by 6 and 12 to match
      // that size.
      g.drawRegion(image, 0, 0, cell == 1 ? 12 : width, cell == 1 ? 12 : height, (flipX ? 2 : 0) | (flipY ? 1 : 0), x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  // The face overlay has been drawn: the attachment point is used up.
  public static void commit()
  {
    spriteInfo[0] = -1;
  }

  // Clears the whole screen before a full-screen page.
  public static void clearScreen(Graphics g)
  {
    resetClip(g);
    g.setColor(0);
    // Assumes a 240x320 screen, the same bounds resetClip uses.
    g.fillRect(0, 0, 240, 320);
  }

  public static void setClip(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
  }

  public static void resetClip(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
  }

  public static void resetGraphics(Graphics g)
  {
    resetClip(g);
    g.setColor(0);
  }

  // Half-transparent black box, drawn as an image: MicroEmulator's drawRGB neither blends nor
  // clips.
  public static void fillBox(Graphics g, int x, int y, int w, int h)
  {
    // A fresh w*h buffer is made on every call: a 100x50 box is 5000 ints.
    int[] argb = new int[w * h];
    for(int i = 0; i < argb.length; i++)
    {
      // Alpha 0x80 is about half opacity over black.
      argb[i] = 0x80000000;
    }
    g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void fillPanel(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(0x404040);
    g.fillRect(x, y, w, h);
  }

  public static void drawImage(Graphics g, Image img, int transform, int x, int y, int anchor)
  {
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }
}
