import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  public static Midlet instance;
  private static GameCanvas canvas;


  public Midlet()
  {
    instance = this;
  }

  /**
   * The canvas and its thread are created only on the first start; resuming after a pause only
   * calls showNotify again.
   */
  public void startApp(){
    //Switch to the game canvas, start the game thread and notify the canvas.
    if(canvas == null){
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      Thread t = new Thread(canvas);
      t.start();
    }
    canvas.showNotify();
  }

  public void pauseApp(){
    notifyPaused();
    canvas.hideNotify();
  }

  /**
   * The canvas is dropped, so a later startApp would build a fresh one with a new thread.
   */
  public void destroyApp(boolean unconditional){
    //Clear the display, notify destruction and drop the canvas.
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    canvas = null;
  }
  
}
