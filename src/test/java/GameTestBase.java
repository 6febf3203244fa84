import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test JVM under MicroEmulator's headless host, and feeds keys
 * to the canvas as the emulator would.
 */
public abstract class GameTestBase {
  /**
   * The static fields outlive each test class, so game state carries from test to test; tests
   * start from newGame().
   */
  static GameCanvas canvas;
  static PlayerCharacter p;

  /**
   * Raw key codes as the emulated device sends them to the canvas; the negative ones are
   * navigation, fire and the soft keys.
   */
  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  @BeforeClass
  public static void startGame() throws Exception {
    // @BeforeClass runs once for each subclass; this check keeps a second class from starting a
    // second emulator.
    if (canvas != null) {
      return;
    }
    // "--rms memory" starts every JVM with empty save slots, and "240 320" sets the screen size.
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
        "--resizableDevice", "240", "320", "Midlet"});
    // Waits up to 20 s for the title (state 1); on timeout canvas may still be null and the tests
    // fail later.
    long end = System.currentTimeMillis() + 20000;
    while ((GameCanvas.getInstance() == null || GameCanvas.screenState != 1)
        && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    canvas = GameCanvas.getInstance();
  }

  /** A new game in slot 1, menus and dialogs closed, from wherever the last test left the game. */
  static void newGame() throws Exception {
    // The static menu and dialog flags are cleared directly, since a test that failed can leave
    // any of them open.
    PurchaseScreen.active = false;
    MainMenuCanvas.menuActive = false;
    MainMenuCanvas.inShop = false;
    MainMenuCanvas.inBossView = false;
    MainMenuCanvas.subState = 0;
    set(MainMenuCanvas.class, "tabIndex", Integer.valueOf(0));
    set(MainMenuCanvas.class, "inShopView", Boolean.FALSE);
    set(DialogBox.class, "dialogText", null);
    DialogBox.result = 0;
    canvas.scene.cancel(); // an item flow left open ends, as the purchase screen's back ends it
    // The loop goes to the title by itself; index 0 then picks new game in slot 1.
    GameCanvas.returnToTitle = true;
    frames(2);
    GameCanvas.mainMenuIndex = 0;
    press(FIRE);
    frames(3);
    org.junit.Assert.assertEquals(4, GameCanvas.screenState);
    p = GameCanvas.player;
  }

  private static void set(Class c, String name, Object value) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static Object get(Class c, String name) throws Exception {
    java.lang.reflect.Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** Waits until the game loop has run n more frames. */
  static void frames(int n) throws InterruptedException {
    int target = GameCanvas.frameCount + n;
    // Allows 5 s plus 200 ms per frame. On timeout this returns quietly and the caller's asserts
    // report the failure.
    long end = System.currentTimeMillis() + 5000 + n * 200L;
    while (GameCanvas.frameCount < target && System.currentTimeMillis() < end) {
      Thread.sleep(5);
    }
  }

  /** Presses and releases one key, letting the loop see it. */
  static void press(int code) throws InterruptedException {
    canvas.keyPressed(code);
    // Two frames with the key down so the loop sees the press before the release.
    frames(2);
    canvas.keyReleased(code);
    frames(1);
  }

  static void press(int code, int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      press(code);
    }
  }

  /** Holds a key down for n frames. */
  static void hold(int code, int n) throws InterruptedException {
    canvas.keyPressed(code);
    frames(n);
    canvas.keyReleased(code);
    frames(1);
  }

  /**
   * For example, digit(3) is KEY_NUM3.
   */
  static int digit(int n) {
    return Canvas.KEY_NUM0 + n;
  }
}
