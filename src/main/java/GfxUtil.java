/*
 * Static drawing and math helpers for the game. One shared font with its cached height serves text
 * measuring and drawing. Rectangles and borders can be drawn in translucent colours. Text can be
 * aligned within a box and outlined. Also provided are short and int array slicing and resizing,
 * big-endian reads from byte arrays, and integer trigonometry in whole degrees backed by one
 * 91-entry table. The static initializer sets the small font, so stringWidth and drawAlignedText
 * have a font from the first call; later setFontSize calls change it for every caller.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GfxUtil 
{
  /**
   * Shared by stringWidth and drawAlignedText; setFontSize keeps fontHeight in step with it.
   */
  public static Font font;
  public static int fontHeight;
  /**
   * Quarter-wave table read by sinDeg, cosDeg and findAngle, indexed by degrees 0 to 90, with
   * values rising from 0 to 100, so the derived results lie in -100..100.
   */
  private static final byte[] angleTable;

  static{
    short s1 = 16384;
    short s2 = 8192;
    short s3 = 24576;
    short s4 = 16474;
    short s5 = 270;
    short s6 = 90;
    short s7 = 8282;
    short masks[] = {
      0, s1, s2, s3, s4, s5, s6, s7
    };
    setFontSize(Font.SIZE_SMALL);
    angleTable = new byte[] {
      0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 
      17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 
      34, 35, 37, 39, 40, 42, 43, 45, 46, 48, 
      50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 
      64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 
      76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 
      86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 
      93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 
      98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 
      100
    };
  }

  /**
   * Colours with alpha byte 0xff go straight to Graphics.fillRect. Alpha zero draws nothing. Any
   * other alpha fills a w*h ARGB buffer that drawRGB blends over what is already drawn.
   */
  public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
  {
    int al = argb & 0xff000000;
    if(al != 0xff000000)
    {
      if((byte)(argb >> 24) == 0)
      {
        return;
      }
      int pixels[] = new int[w * h];
      pixels[0] = argb;
      // Fill the buffer by doubling the copied block each pass
      for(int i = 1; i < pixels.length; i += i)
      {
        // Each pass copies the first i pixels onto the next i; a 10-pixel buffer grows 1, 2, 4, 8,
        // and the ternary clips the last copy to the remaining 2.
        System.arraycopy(pixels, 0, pixels, i, i + i <= pixels.length ? i : pixels.length - i);
      }
      g.drawRGB(pixels, 0, w, x, y, w, h, true);
      return;
    }
    else{
      g.setColor(argb);
      g.fillRect(x, y, w, h);
    }
  }

  /**
   * Each side is one pixel shorter than the box, so every corner pixel is covered by exactly one
   * line and a translucent colour is never blended twice there.
   */
  public static void drawBorder(Graphics g, int x, int y, int w, int h, int size, int color)
  {
    fillRect(g, x, y, w - 1, 1, color);
    fillRect(g, (x + w) - 1, y, 1, h - 1, color);
    fillRect(g, x + 1, (y + h) - 1, w - 1, 1, color);
    fillRect(g, x, y + 1, 1, h - 1, color);
  }

  public static void setFontSize(int size)
  {
    // The font is recreated only when the size differs, and fontHeight is refreshed with it.
    if(font == null || font.getSize() != size)
    {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
      fontHeight = font.getHeight();
    }
  }

  public static int stringWidth(String s)
  {
    return font.stringWidth(s);
  }

  /**
   * Uses fixed advances: each element above 97 counts 12 and any other counts 6, so {65, 200}
   * gives 18.
   */
  public static int textWidth(short[] text)
  {
    int len = 0;
    for(int i = 0; i < text.length; i++)
    {
      short c = text[i];
      if(c > 97)
      {
        c = 12;
      } else
      {
        c = 6;
      }
      len += c;
    }

    return len;
  }

  /**
   * Returns a copy of src[i..j) with String.substring-style checks: a negative i, a j past the
   * length, or i > j throws StringIndexOutOfBoundsException; i == j gives an empty array.
   */
  public static short[] subArray(short[] src, int i, int j)
  {
    if(i < 0)
    {
      throw new StringIndexOutOfBoundsException(i);
    }
    if(j > src.length)
    {
      throw new StringIndexOutOfBoundsException(j);
    }
    if(i > j)
    {
      throw new StringIndexOutOfBoundsException(j - i);
    } else
    {
      short tmp[] = new short[j - i];
      System.arraycopy(src, i, tmp, 0, j - i);
      return tmp;
    }
  }

  /**
   * Align bits 16 and 32 choose top or bottom and 4 and 8 choose left or right; with neither bit
   * set the text is centred on that axis. Null or empty text draws nothing.
   */
  public static void drawAlignedText(Graphics g, String text,
      int color, int edgeColor, int x, int y, int w, int h, int edges, int align)
  {
    if(text == null || text.equals(""))
    {
      return;
    }
    int width = font.stringWidth(text);
    // The subtraction binds before the shift, so y 0, h 20 and fontHeight 12 centre at (20-12)>>1
    // = 4.
    int textY = (align & 16) == 0 ? ((align & 32) == 0 ? y + (h - fontHeight >> 1) : (y + h) - fontHeight) : y;
    int textX = (align & 4) == 0 ? ((align & 8) == 0 ? x + (w - width >> 1) : (x + w) - width) : x;
    if(text.equals(""))
    {
      return;
    }
    g.setFont(font);
    if(edges != 0)
    {
      g.setColor(edgeColor);
      // Each bit of edges selects one of the 3x3 offsets around the text
      for(int py = textY - 1; py <= textY + 1; py++)
      {
        for(int px = textX - 1; px <= textX + 1; px++)
        {
          if((edges & 1) != 0)
          {
            g.drawString(text, px, py, Graphics.TOP | Graphics.LEFT);
          }
          // The shift after every offset takes the bits row by row from (-1,-1): bit 4 is the
          // centre, so 0x1EF draws all eight neighbours but not the centre.
          edges >>= 1;
        }

      }
    }
    // Drawn last so the main colour sits over the outline copies.
    g.setColor(color);
    g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Scales each RGB channel by dim/256 and forces full alpha, so a channel of 0x80 with dim 128
   * becomes 0x40. A dim of 256 or more returns the colour untouched, alpha included.
   */
  public static int dimColor(int color, int dim){
    if(dim >= 256)
    {
      return color;
    } else
    {
      return 0xff000000 |
             (color >> 0  & 0xff) *dim >> 8 & 0x000000ff |
             (color >> 8  & 0xff) *dim >> 8 << 8   & 0x0000ff00 |
             (color >> 16 & 0xff) *dim >> 8 << 16  & 0x00ff0000;
    }
    
  }

  /**
   * Copy with before zeros ahead and after zeros behind; {5} with before 2 and after 1 gives
   * {0,0,5,0}.
   */
  public static short[] padShortArray(short src[], int before, int after)
  {
    int len = src.length + before + after;
    short tmp[] = new short[len];
    System.arraycopy(src, 0, tmp, 0, 0);
    System.arraycopy(src, 0, tmp, before, src.length);
    return tmp;
  }

  /**
   * A positive j opens j zeroed slots at i: {1,2,3}, i 1, j 1 gives {1,0,2,3}. A negative j drops
   * -j elements from i: j -1 gives {1,3}.
   */
  public static int[] shiftIntArray(int src[], int i, int j)
  {
    int len = src.length;
    int tmp[] = new int[len + j];
    System.arraycopy(src, 0, tmp, 0, i);
    if(j > 0)
    {
      System.arraycopy(src, i, tmp, i + j, len - i);
    } else
    {
      System.arraycopy(src, i - j, tmp, i, (len + j) - i);
    }
    return tmp;
  }

  /**
   * Big-endian; the masks undo the sign extension of each byte, so bytes 0x01, 0xFF read as 511.
   */
  public static short readShort(byte src[], int i)
  {
    int b1 = (int)src[i] << 8 & 0xff00;
    int b2 = (int)src[i + 1] & 0xff;
    return (short)(b1 | b2);
  }

  /**
   * Big-endian read of four bytes starting at i, masked the same way as readShort.
   */
  public static int readInt(byte src[], int i)
  {
    int b1 = (int)src[i] << 24 & 0xff000000;
    int b2 = (int)src[i + 1] << 16 & 0xff0000;
    int b3 = (int)src[i + 2] << 8 & 0xff00;
    int b4 = src[i + 3] & 0xff;
    return b1 | b2 | b3 | b4;
  }

  /**
   * Only magnitudes are used, so the result is always 0..90 with no quadrant. A vertical vector
   * returns 90 before any division by dx.
   */
  public static int findAngle(int dx, int dy)
  {
    if(dx == 0)
    {
      return 90;
    }
    // tan is |dy|/|dx| scaled by 100, so dx=10 and dy=10 gives 100; the table's sin/cos at i
    // (cos i being sin 90-i) is the tangent it is matched against, so that gives 45.
    int tan = Math.abs(dy) * 100 / Math.abs(dx);
    // Finds the first angle whose table tangent reaches tan, cross-multiplying instead of
    // dividing; if none up to 89 does, the result is 90.
    for(int i = 0; i < 90; i++)
    {
      if(tan * angleTable[90 - i] <= angleTable[i] * 100)
      {
        return i;
      }
    }

    return 90;
  }

  public static int sinDeg(int angle)
  {
    // Adding 720 brings angles down to -720 into range before the modulo. Each quadrant mirrors or
    // negates the table: 210 gives -angleTable[30] = -50.
    int a = (angle + 720) % 360;
    if(a <= 90)
    {
      return angleTable[a];
    }
    if(a <= 180)
    {
      return angleTable[180 - a];
    }
    if(a <= 270)
    {
      return -angleTable[a - 180];
    }
    if(a <= 360)
    {
      return -angleTable[360 - a];
    } else
    {
      return 0;
    }
  }

  public static int cosDeg(int angle)
  {
    // Same reduction as sinDeg, read a quarter turn later: 120 gives -angleTable[30] = -50.
    int a = (angle + 720) % 360;

    if(a <= 90)
    {
      return angleTable[90 - a];
    }
    if(a <= 180)
    {
      return -angleTable[a - 90];
    }
    if(a <= 270)
    {
      return -angleTable[270 - a];
    }
    if(a <= 360)
    {
      return angleTable[a - 270];
    } else
    {
      return 0;
    }
  }

}
