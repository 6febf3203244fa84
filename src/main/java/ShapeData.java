/**
 * Plain data holder; id -1 and loaded false mark a shape whose data is not yet filled in.
 */
public final class ShapeData
{  
  public int id = -1;
  public int layer;
  public String name;
  public String description;
  public boolean loaded = false;
  public int flags;
  public int count;
  public int xs[];
  public int ys[];
  public int widths[];
  public int heights[];
  public int frameWidth;
  public int frameHeight; 
  public int frameCount;
  public int cells[][];
}
