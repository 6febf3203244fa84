import static org.junit.Assert.*;

import java.util.Vector;

/** Helpers for the menu tests: the open pages, the toast texts. */
public abstract class MenuTestBase extends GameTestBase {

  /** Opens the tabbed menu on the tab n places right of the status tab and enters it. */
  static void openTab(int n) throws Exception {
    // The menu opens on the status tab; Down enters the content of the chosen tab.
    press(LEFT_SOFT);
    press(RIGHT, n);
    press(DOWN);
    assertTrue(MainMenuCanvas.menuActive);
  }

  /** The bag page with the cursor on bag cell 0. */
  static void openBag() throws Exception {
    openTab(1);
    press(DOWN);
  }

  /** The texts of the messages on screen. */
  static String toasts() throws Exception {
    // Each toast is an Object[] with its text at index 0. The texts are joined by newlines so
    // assertToast can search them.
    Vector v = (Vector) get(GameCanvas.class, "toasts");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sb.append(((Object[]) v.elementAt(i))[0]).append('\n');
    }
    return sb.toString();
  }

  static void assertToast(String text) throws Exception {
    assertTrue(toasts(), toasts().indexOf(text) >= 0);
  }
}
