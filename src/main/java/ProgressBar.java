/*
 * Draws a vertical scrollbar. configure stores the track size and item count and derives how far
 * the knob can travel, with a step scale in 1/256 units. draw must follow configure: it places the
 * knob for the given step, draws the framed track, and then draws the knob cell from sheet 2 of
 * the shared map objects.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws a scrollbar with passed arguments. Simply specify the width and
 * height of the scrollbar, and specify the maximum limit and current value.
 */

public final class ProgressBar
{

  private int centerX;
  private int knobY;
  private int barWidth;
  private int travel;
  private int barHeight;
  private int stepScale; 
  private int index = 0;
  private int steps;

  public final void configure(int barWidth, int barHeight, int visible, int
                       total)
  {
    index = 0;
    this.barWidth = barWidth;
    this.barHeight = barHeight;
    steps = total;
    // When every item fits, travel and scale are zero and the knob stays at the top.
    if(total <= visible)
    {
      travel = 0;
      stepScale = 0;
    } else
    {
      travel = barHeight - 14;
      // Example: height 114 gives travel 100; total 5 gives 25600/4 = 6400, so step 2 moves
      // 2*6400>>8 = 50.
      stepScale = (travel << 8) / (total - 1);
    }
  }

  public final void draw(Graphics g, int x, int y, int step)
  {
    if(step < 0)
    {
      index = 0;
    } else
    {
      index = step;
    }
    // The last step is pinned to the full travel instead of the scaled value; step 0 is excluded
    // so a single-item bar keeps the knob at the top.
    if(step >= steps - 1 && step != 0)
    {
      knobY = y + 8 + travel;
    } else
    {
      knobY = (y + 8) - 1 + (index * stepScale >> 8);
    }
    centerX = x + (barWidth + 1) / 2;
    Painter.resetGraphics(g);
    
    g.setColor(0x461808);
    g.drawRect(x, y, barWidth + 1, barHeight + 1);
    g.setColor(0xBFA679);
    g.fillRect(x + 1, y + 1, barWidth, barHeight);
    int knobLeft = centerX - 3;
    int knobTop = knobY - 5;
    GameCanvas.mapObjects.selectSheet(2, false);
    GameCanvas.mapObjects.drawCell(g, knobLeft, knobTop, false, false, GameCanvas.mapObjects.getCell(4), 0);
  }
}
