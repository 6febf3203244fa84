/**
 * Runnable whose run hands control to the owning canvas's runTask.
 */
final class GameRunner implements Runnable {
  
  private final GameCanvas owner;
  
  public GameRunner(GameCanvas owner){
    this.owner = owner;
  }

  public final void run(){
    owner.runTask();
  }
}
