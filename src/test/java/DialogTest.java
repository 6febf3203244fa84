import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** DialogBox: modal dialogs, marked-up text, the NPC talk box, the item-shop list. */
public class DialogTest extends GameTestBase {

  /** In the bag, strengthen the first item: the stone list (dialog 1) opens. */
  static void openStoneList() throws Exception {
    newGame();
    press(LEFT_SOFT);
    press(RIGHT);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    // -1 while a dialog is open and still unanswered.
    assertEquals(-1, DialogBox.result);
  }

  @Test
  public void strengthenAutoBuyAnswerReachesOnDialogResultOnce() throws Exception {
    openStoneList();
    PlayerCharacter p = GameCanvas.player;
    int gold = p.gold;
    int stones = p.countItem(4, 8);
    // the large stone, not in the bag: the auto-buy offer (dialog 4), then yes
    press(DOWN);
    press(FIRE);
    assertEquals(-1, DialogBox.result);
    assertEquals(gold, p.gold);
    press(FIRE);
    // A few frames let the queued answer reach onDialogResult before the gold is read.
    frames(5);
    assertEquals(gold - PlayerCharacter.getItemBasePrice(4008), p.gold);
    assertEquals(stones + 1, p.countItem(4, 8));
    // onDialogResult(4, 0) opened the strengthen preview (dialog 3); "no" gives the info box
    assertEquals(-1, DialogBox.result);
    press(DOWN);
    press(FIRE);
    assertEquals(-1, DialogBox.result);
    assertEquals(stones + 1, p.countItem(4, 8));
    press(FIRE);
    assertEquals(0, DialogBox.result);
    // Backs out of the remaining menus so later tests start from play.
    press(RIGHT_SOFT, 3);
  }

  @Test
  public void backClosesAListUnansweredAndAnswersNoOnYesOrNo() throws Exception {
    openStoneList();
    int gold = GameCanvas.player.gold;
    press(RIGHT_SOFT);
    assertEquals(1, DialogBox.result);
    // back on the option list, shown again (the weapon's three options)
    assertEquals(15, MainMenuCanvas.subState);
    assertEquals(3, MainMenuCanvas.optionCount);
    // the auto-buy offer again: back is "no", nothing is bought
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(-1, DialogBox.result);
    press(RIGHT_SOFT);
    frames(3);
    assertEquals(0, DialogBox.result);
    assertEquals(gold, GameCanvas.player.gold);
    press(RIGHT_SOFT, 3);
  }

  @Test
  public void markupSetsColourAndAlignment() throws Exception {
    Image img = Image.createImage(240, 320);
    Graphics g = img.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, 240, 320);
    int lh = GfxUtil.fontHeight + 2;
    // The canvas is hidden while the test draws straight into its own image, then shown again.
    canvas.hideNotify();
    Thread.sleep(150);
    // `sH centres and `sR right-aligns. `c sets a colour and `d restores the default, as the
    // asserts below check.
    DialogBox.setText(null, "`sH`cff0000WWWW`d\nWWWW`sR`c0000ffWWWW`d", 20, 10, 200, 100, 0, false);
    new DialogBox().flush(g);
    DialogBox.closeText();
    canvas.showNotify();
    int[] px = new int[240 * 320];
    img.getRGB(px, 0, 240, 0, 0, 240, 320);
    // line 1: red, centred in the box 20..220
    int[] red = span(px, 10, 10 + lh, 0xff0000);
    // Centred means left plus right is about 240, twice the centre of box 20..220, give or take 4
    // pixels.
    assertTrue(red[0] > 20 && Math.abs(red[0] + red[1] - 240) <= 4);
    // line 2: back to black at the left edge, then blue ending at the right edge
    int[] black = span(px, 10 + lh, 10 + 2 * lh, 0x000000);
    int[] blue = span(px, 10 + lh, 10 + 2 * lh, 0x0000ff);
    assertTrue(black[0] >= 20 && black[0] <= 23);
    assertTrue(blue[1] >= 216 && blue[1] <= 220);
    assertTrue(black[1] < blue[0]);
  }

  /** Leftmost and rightmost x of pixels near color in rows y0..y1. */
  static int[] span(int[] px, int y0, int y1, int color) {
    // 999 and -1 are start values. The assert below fails if no pixel matched.
    int[] s = { 999, -1 };
    for (int y = y0; y < y1; y++) {
      for (int x = 0; x < 240; x++) {
        int p = px[y * 240 + x];
        int d = Math.abs((p >> 16 & 255) - (color >> 16 & 255)) + Math.abs((p >> 8 & 255) - (color >> 8 & 255))
            + Math.abs((p & 255) - (color & 255));
        // A summed channel difference under 100 counts as the same colour, which allows for
        // blended edge pixels.
        if (d < 100) {
          s[0] = Math.min(s[0], x);
          s[1] = Math.max(s[1], x);
        }
      }
    }
    assertTrue(s[1] >= 0);
    return s;
  }

  @Test
  public void npcWordsShowAndCloseOnAKeyThenPlayGoesOn() throws Exception {
    newGame();
    // in front of the villager at (240, 320), facing down
    GameCanvas.player.setPosition(240, 285);
    hold(DOWN, 1);
    press(FIRE);
    frames(5);
    assertTrue(GameCanvas.dialogVisible);
    int y = GameCanvas.player.getPosY();
    press(FIRE);
    assertFalse(GameCanvas.dialogVisible);
    hold(UP, 5);
    // A smaller y after walking up shows that input reaches the player again.
    assertTrue(GameCanvas.player.getPosY() < y);
  }

  @Test
  public void longWordsTurnTheirPagesBeforeClosing() throws Exception {
    newGame();
    StringBuffer words = new StringBuffer();
    for (int i = 0; i < 12; i++) {
      words.append("line ").append(i).append('\n');
    }
    canvas.hideNotify();
    DialogBox.show("Elder", words.toString(), 0);
    GameCanvas.dialogVisible = GameCanvas.dialogPaused = true;
    canvas.showNotify();
    int keys = 0;
    while (GameCanvas.dialogVisible && keys < 20) {
      press(FIRE);
      keys++;
    }
    // More than one key means the twelve lines took more than one page.
    assertTrue(keys > 1);
    assertFalse(GameCanvas.dialogVisible);
  }

  @Test
  public void itemShopListOpensTheChosenRow() throws Exception {
    newGame();
    press(RIGHT_SOFT);
    press(FIRE);
    assertTrue(PurchaseScreen.active);
    press(DOWN);
    press(DOWN);
    press(FIRE);
    // sYellow is private and read by reflection. After two downs it holds row 2.
    assertEquals(2, ((Integer) get(PurchaseScreen.class, "sYellow")).intValue());
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertFalse(PurchaseScreen.active);
  }
}
