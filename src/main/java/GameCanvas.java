/*
 * Runs a single-canvas action RPG on a MIDP phone. One loop thread samples keys, updates whichever
 * screen is active (logo, title, game over or play) and repaints it, at one frame per 60 ms or
 * more. runTask loads images and the purchase record and sets loaded, which the logo screen waits
 * for. Almost all state is static and shared, so menus, dialogs and the purchase screen coordinate
 * through flags such as overlayActive and busy, and through a pending room request that
 * updateWorld applies at the start of its next frame. Rooms, monsters and quests come from the
 * world data tables, and saves are record stores written and read field by field in the same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

  /**
   * Set by the constructor; static helpers such as playMusic and the fighter code pass it wherever
   * an instance is needed, so the last canvas constructed is the one they use.
   */
  private static GameCanvas instance;

  // lifecycle / timing
  public static long frameTime;
  public static int frameCount;
  public static boolean needsRepaint;
  /**
   * While true the player's own update and input are skipped, monsters targeting the player only
   * run thinkAction, and neither projectiles nor the boss's melee hit the player; restartGame
   * clears it.
   */
  public static boolean busy;
  private static boolean paused;
  /**
   * Set by runTask once loading ends; the logo screen cannot advance before it.
   */
  private static boolean loaded;

  // screens (0 logo, 1 title, 3 game over, 4 play) and overlays
  public static int screenState;
  /**
   * Frames since switchMode, capped at 1000 by update; with gameMode 24 it drives the HUD's yellow
   * flash.
   */
  public static int modeTicks;
  private static int gameMode;
  public static boolean returnToTitle;
  public static int mainMenuIndex;
  public static boolean needRestart;
  public static int transitionFade = 2;
  public static boolean overlayActive;
  public static boolean menuOpen;
  public static boolean systemMenuOpen;
  public static boolean beastMenuOpen;
  public static boolean rewardDialogOpen;
  public static boolean mapOpen;
  public static int menuState;
  public static boolean dialogVisible;
  public static boolean dialogPaused;
  public static boolean shopOpen;
  public static boolean battleStarting;
  public static boolean messageDone;
  public MainMenuCanvas scene;
  private static int logoIndex;
  private static long stateStart;
  private static Image logoImage;
  private static boolean offerShown;
  private static int transitionTicks;
  private static int transitionKind;
  private static int shakeTicks;

  // stage / map
  public static byte stageLevel = 1;
  public static int stageIndex;
  public static int currentRoom;
  public static String[][] stageInfo;
  public static String stageName;
  public static int[] mapSizes;
  public static int shopIndex;
  public static int lastStage;
  /**
   * Distance ahead of the player, in pixels, where skills 0 and 1 centre their hit circle.
   */
  public static int castPower = 40;
  public static Painter mapObjects;

  // actors
  public static PlayerCharacter player;
  public static Creature[] actorList = new Creature[2];
  public static Fighter[] blockers = new Fighter[0];
  public static MainStage projectiles;
  public static ArenaServer battleManager = new ArenaServer();
  public static Beast beastControl;
  /**
   * Indexed by skill slot in castSkill: a value of 0 or less means the skill is not learned. All
   * 32 entries go into the save, and newGame zeroes them.
   */
  public static short[] flagTable = new short[32];

  // text / skin
  public static String[] dialogTexts = {
    "", "等级不足。", "", "是否丢弃?", "", "", "音量", "购买", "出售", "",
    "", "背包已满!", "", "", "", "", "存档成功!", "是否返回标题?", "", "",
    "是否分解?", "", "否", "是", "", "", "", "", "", "",
    "", "", "", "", "", "", "是否存档?", "", "", "复活神兽" };
  /**
   * Labels read through getShortRow, which hands them out as arrays of char codes; empty entries
   * yield empty arrays.
   */
  private static final String[] shortRows = {
    "", "", "", "", "", "", "", "", "装备", "",
    "分解", "快捷键", "使用", "丢弃", "升级", "确定", "取消", "购买", "出售", "强化",
    "镶嵌", "", "", "道具商店", "存档", "世界地图", "音量", "返回标题", "", "请选择快捷键",
    "选择", "", "返回", "是", "否", "重试", "确定", "关闭", "发送", "",
    "", "", "", "", "", "", "", "", "激活", "出战",
    "召回", "复活", "升级", "", "", "", "", "", "", "",
    "列表", "任务提示" };
  public static int charWidth = 12;
  public static Font smallFont;
  public static DialogBox sprites;
  public static DialogBox engine;

  // sound
  public static int musicId;
  public static int volume = 4;
  public static boolean soundEnabled = true;
  /**
   * Null whenever no player is running; showNotify relies on that to restart music when the app
   * comes back to the foreground.
   */
  private static Player music;
  /**
   * Set after the first failed start and never cleared, so later playMusic calls skip the sound
   * device entirely.
   */
  private static boolean noMusic;

  // billing
  public static String smscAddress;
  public static String url1;
  public static String url2;
  public static boolean url2Exist;
  public static int urlCount;
  /**
   * Loaded from and saved to the purchase record. unlocked() opens stages past the trial only when
   * this is 0 and paused2 is false, so these defaults keep them locked.
   */
  public static int playerLevel = 1;
  public static boolean paused2 = true;
  public static int playerGold = 1;
  public static int playerCoin = 1;
  public static int optionA;
  public static int optionB;
  public static int priceDivisor = 1;

  // save
  private static final String PURCHASE = "SMS_HYTX_XUNYUAN";
  /**
   * Record store names: the purchase record, the loader record that holds only the current slot
   * name, and the two game slots. saveRecord and loadPayment choose the data format by which of
   * these names they get.
   */
  private static final String LOADER = "XuanYuan_Loader_hytx";
  private static final String[] SLOTS = { "XuanYuan_1_hytx", "XuanYuan_2_hytx" };
  /**
   * Name of the slot being played; enterPlay writes it into the loader record, and useSlot sets
   * it.
   */
  public static String lastScriptName = SLOTS[0];

  // images
  public static Image beastImage;
  public static Image[] grayBeastIcons = new Image[3];
  public Image[] beastIcons;
  public Image[] itemIcons = new Image[7];
  public Image discountImage;
  public GameCanvas imageUtil;
  public Image[] buttonImages;
  public static String[] logoPaths = new String[] { "/logo/hytx.png", null };
  public static int logoCount = 1;
  public static int[] logoDeltaTime = { 2, 2 };
  public static int[] logoBgColors = { 0xFFFFFF, 0xFFFFFF };

  // keys: pressed since the last frame, fired this frame, held
  private static int keysPending;
  private static int keysFired;
  private static int keysHeld;

  // toasts: text, colour, frames left
  private static Vector toasts = new Vector();

  private static final Random rnd = new Random();

  /**
   * Registers the static instance before building the dialog, player and menu objects; images and
   * the purchase record are loaded later, in runTask.
   */
  public GameCanvas() {
    instance = this;
    setFullScreenMode(true);
    smallFont = GfxUtil.font;
    imageUtil = this;
    beastControl = Beast.getInstance();
    sprites = new DialogBox();
    engine = sprites;
    player = new PlayerCharacter();
    scene = new MainMenuCanvas();
    scene.bindEngine();
    PurchaseScreen.loadCmd();
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  /**
   * The frame loop never returns. Keys pressed since the last frame move into keysFired under the
   * canvas lock, so each press is seen by exactly one update. The screen is then updated, painted
   * and flushed with serviceRepaints before the next frame. A RuntimeException from update is
   * printed and the frame still paints. While hidden, only the sleep runs.
   */
  public void run() {
    // Starts a GameRunner on its own thread before the first frame.
    new Thread(new GameRunner(this)).start();
    stateStart = System.currentTimeMillis();
    while (true) {
      long start = System.currentTimeMillis();
      if (!paused) {
        frameTime = start;
        synchronized (this) {
          keysFired = keysPending;
          keysPending = 0;
        }
        try {
          update();
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
        repaint();
        serviceRepaints();
        frameCount++;
      }
      long used = System.currentTimeMillis() - start;
      // Aims at about 60 ms per frame: 20 ms of work leaves a 40 ms sleep, while 55 ms of work or
      // more still sleeps 5 ms.
      sleepMillis(used < 55 ? (int) (60 - used) : 5);
    }
  }

  /** The worker: loads what the logo screen hides. */
  void runTask() {
    // Order matters here: Painter.load must run before sheets 1 and 4 are read, and projectiles
    // must exist before Tween and startWorld use it. loaded is set last, so the logo screen waits
    // for everything above.
    PlayerCharacter.initDialogs();
    // Button and beast icons are plain rectangles built in memory; the fifth beast icon is grey.
    buttonImages = new Image[] { plainImage(20, 9, 0xCCCCCC), plainImage(20, 9, 0x3366CC) };
    beastIcons = new Image[5];
    for (int i = 0; i < beastIcons.length; i++) {
      beastIcons[i] = plainImage(24, 24, i == 4 ? 0x555555 : 0x4488CC + i * 0x201000);
    }
    itemIcons[0] = loadImage("/itemicon_0.png");
    itemIcons[6] = loadImage("/itemicon_6.png");
    Painter.load(new int[] { 0, 1, 4, 20, 21, 22, 56 });
    mapObjects = Painter.images[4];
    projectiles = new MainStage();
    projectiles.setTarget(Painter.images[1], 0, false, false);
    projectiles.reset();
    Tween.tweens[0] = projectiles;
    // Reads the purchase record, which sets playerLevel, paused2 and the fail counters; if it was
    // never saved, the defaults stay.
    loadPayment(PURCHASE);
    PurchaseScreen.initSmsInfo();
    scene.loadImages();
    loaded = true;
  }

  /**
   * Restarts music only in play and only if none is running, since hideNotify closed it.
   */
  public void showNotify() {
    paused = false;
    if (screenState == 4 && music == null) {
      playMusic(musicId);
    }
  }

  public void hideNotify() {
    paused = true;
    stopMusic();
  }

  public static void sleepMillis(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  // ---------------------------------------------------------------- keys

  protected synchronized void keyPressed(int code) {
    // Both sets get the bit: pending turns into a one-frame press at the next frame, and held
    // stays until keyReleased.
    int mask = maskOf(code);
    keysPending |= mask;
    keysHeld |= mask;
  }

  /** A held key repeats as presses (menus scroll while it is held). */
  protected void keyRepeated(int code) {
    keyPressed(code);
  }

  protected synchronized void keyReleased(int code) {
    keysHeld &= ~maskOf(code);
  }

  /**
   * Bit map: digits 0..9 use bits 0..9, star 10, pound 11, LEFT 12, RIGHT 13, UP 14, DOWN 15, FIRE
   * 16, and key codes -6 and -7 bits 17 and 18. Raw digits are tested first, so key 2 gives bit 2
   * and not UP; callers combine both, as in 16388 = UP | key 2. Unknown keys give 0 and are
   * ignored.
   */
  private int maskOf(int code) {
    if (code >= KEY_NUM0 && code <= KEY_NUM9) {
      return 1 << (code - KEY_NUM0);
    }
    switch (code) {
      case KEY_STAR:
        return 1 << 10;
      case KEY_POUND:
        return 1 << 11;
      case -6:
        return 1 << 17;
      case -7:
        return 1 << 18;
    }
    int action = 0;
    // getGameAction may throw for a code it does not know; that is caught, and the key maps to 0.
    try {
      action = getGameAction(code);
    } catch (Exception e) {
    }
    switch (action) {
      case LEFT:
        return 1 << 12;
      case RIGHT:
        return 1 << 13;
      case UP:
        return 1 << 14;
      case DOWN:
        return 1 << 15;
      case FIRE:
        return 1 << 16;
    }
    return 0;
  }

  /**
   * True only for the one frame after a press or repeat of any key in mask.
   */
  public static boolean isKeyFired(int mask) {
    return (keysFired & mask) != 0;
  }

  /**
   * True from press to release, across frames; movement reads this, so walking is continuous.
   */
  public static boolean isKeyActive(int mask) {
    return (keysHeld & mask) != 0;
  }

  public static boolean anyKeyFired() {
    return keysFired != 0;
  }

  /**
   * Drops this frame's presses and any waiting for the next frame, so the key that closed a menu
   * cannot act again on the screen below; held keys are kept.
   */
  public static void clearKeys() {
    keysFired = 0;
    keysPending = 0;
  }

  // ---------------------------------------------------------------- screens

  private void update() {
    if (modeTicks < 1000) {
      modeTicks++;
    }
    // gameMode 24 lasts 12 frames; paintHud flashes the level text yellow while it runs.
    if (gameMode == 24 && modeTicks > 12) {
      gameMode = 0;
    }
    if (transitionTicks > 0) {
      transitionTicks--;
    }
    if (shakeTicks > 0) {
      shakeTicks--;
    }
    // Toasts age even while an overlay or the purchase screen holds the keys.
    updateToasts();
    // A return to the title takes effect before any screen update runs this frame.
    if (returnToTitle) {
      returnToTitle = false;
      screenState = 1;
      return;
    }
    switch (screenState) {
      case 0:
        updateLogo();
        break;
      case 1:
        updateTitle();
        break;
      case 3:
        updateGameOver();
        break;
      case 4:
        updatePlay();
        break;
    }
  }

  protected void paint(Graphics g) {
    // Everything is laid out for a fixed 240x320 screen.
    g.setClip(0, 0, 240, 320);
    g.setFont(GfxUtil.font);
    switch (screenState) {
      case 0:
        g.setColor(logoBgColors[logoIndex]);
        g.fillRect(0, 0, 240, 320);
        if (logoImage != null) {
          g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        break;
      case 1:
        paintTitle(g);
        break;
      case 3:
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        text(g, "游戏结束", 120, 150, 0xFF4040);
        if (PurchaseScreen.active) {
          PurchaseScreen.paint(g);
        }
        break;
      case 4:
        paintPlay(g);
        break;
    }
    paintToasts(g);
    // A transition covers the whole frame, toasts included, in white for kind 1 and black
    // otherwise.
    if (transitionTicks > 0) {
      g.setColor(transitionKind == 1 ? 0xFFFFFF : 0);
      g.fillRect(0, 0, 240, 320);
    }
  }

  private void updateLogo() {
    // The logo image is loaded lazily on the first frame of each logo and dropped when that logo
    // ends.
    if (logoImage == null) {
      logoImage = loadImage(logoPaths[logoIndex]);
    }
    // Leaves the logo only after runTask has set loaded, then on any key or after logoDeltaTime
    // seconds: with 2, that is 2000 ms from stateStart. Past the last logo (logoCount is 1), the
    // title shows.
    if (loaded && (anyKeyFired() || frameTime - stateStart > logoDeltaTime[logoIndex] * 1000L)) {
      logoImage = null;
      stateStart = frameTime;
      if (++logoIndex >= logoCount) {
        logoIndex = 0;
        screenState = 1;
      }
    }
  }

  // the last line (the config's link) shows only when /config.hy gives one
  private static final String[] TITLE_ITEMS = { "新游戏(存档1)", "新游戏(存档2)", "继续游戏(存档1)", "继续游戏(存档2)", "更多游戏" };

  private static int titleItems() {
    // The link entry is listed only when a URL was configured (urlCount > 0).
    return urlCount > 0 ? 5 : 4;
  }

  private void updateTitle() {
    int n = titleItems();
    // Up (UP or key 2) and down (DOWN or key 8) wrap around: with 4 items, up from 0 gives (0 + 3)
    // % 4 = 3.
    if (isKeyFired(16388)) {
      mainMenuIndex = (mainMenuIndex + n - 1) % n;
    } else if (isKeyFired(33024)) {
      mainMenuIndex = (mainMenuIndex + 1) % n;
    } else if (isKeyFired(65568 | 131072)) {
      clearKeys();
      String slot = SLOTS[mainMenuIndex & 1];
      if (mainMenuIndex == 4) {
        try {
          Midlet.instance.platformRequest(url1);
        } catch (Exception e) {
        }
      } else if (mainMenuIndex < 2) {
        newGame(slot);
      } else if (!loadPayment(slot)) {
        setMessage("存档" + (1 + (mainMenuIndex & 1)) + "没有记录。", 1, 0);
      }
    }
  }

  private void paintTitle(Graphics g) {
    g.setColor(0x203040);
    g.fillRect(0, 0, 240, 320);
    // Items sit 26 px apart from y 150, and the selected one gets a highlight bar behind it.
    for (int i = 0; i < titleItems(); i++) {
      int y = 150 + i * 26;
      if (i == mainMenuIndex) {
        g.setColor(0x6080A0);
        g.fillRect(50, y - 4, 140, GfxUtil.fontHeight + 8);
      }
      text(g, TITLE_ITEMS[i], 120, y, 0xFFFFFF);
    }
  }

  private void updateGameOver() {
    // After the revive purchase sets needRestart, the player is revived in place, overlays are
    // cleared, and play resumes with a request for stage 0's first room at its default entry.
    if (needRestart) {
      needRestart = false;
      restartGame();
      resetScreenState(true);
      screenState = 4;
      queueRequest(0, -1, -1, -1, false, false);
      return;
    }
    if (PurchaseScreen.active) {
      PurchaseScreen.update();
    } else if (!offerShown && frameTime - stateStart > 1000) {
      offerShown = true;
      PurchaseScreen.openItemType(5);
    }
  }

  public static void setGameState(int state) {
    // Same-state calls are ignored, so stateStart is not reset. Entering game over rearms the
    // offer and stops the music.
    if (screenState == state) {
      return;
    }
    screenState = state;
    stateStart = frameTime;
    if (state == 3) {
      offerShown = false;
      stopMusic();
    }
  }

  public static void changeMode(int mode) {
    // Changes the screen without resetting stateStart or the offer flag.
    screenState = mode;
  }

  public static void switchMode(int mode) {
    gameMode = mode;
    modeTicks = 0;
  }

  /** Scene ids come from PurchaseScreen.changePage5: a stage to enter, or -1 to go on playing. */
  public static void switchScene(int unused, int id) {
    if (id >= 0) {
      enterStage(id);
    }
    clearKeys();
  }

  public static void resetScreenState(boolean full) {
    // Closes every overlay and menu flag, ends any flash, rearms the game-over offer and drops
    // pending keys.
    overlayActive = menuOpen = systemMenuOpen = beastMenuOpen = rewardDialogOpen = mapOpen = false;
    dialogVisible = dialogPaused = shopOpen = false;
    transitionTicks = 0;
    offerShown = false;
    clearKeys();
  }

  /** Revive in place (after the revive purchase). */
  public static void restartGame() {
    busy = false;
    player.isDead = false;
    player.dying = false;
    player.restoreFull();
    player.setClass(player.getState());
  }

  /** Back to the title: the world is dropped; a continue or new game builds it again. */
  public static void resetGame(boolean unused) {
    stopMusic();
    resetScreenState(true);
    releaseShooters();
    blockers = new Fighter[0];
    actorList[1] = null;
    Sprite.registerBlockers();
  }

  /** A flash of the screen while playing (white for kind 1, black otherwise). */
  public static void startTransition(int kind, int fade) {
    // Flashes are ignored outside play; update counts transitionTicks down once per frame.
    if (screenState != 4) {
      return;
    }
    transitionKind = kind;
    transitionTicks = fade;
  }

  public static void startShake(int steps) {
    shakeTicks = steps;
  }

  public static void triggerEffect(int kind, int value) {
    // Only effect kind 4 does anything: a 100 ms vibration, provided the MIDlet exists.
    if (kind == 4 && Midlet.instance != null) {
      Display.getDisplay(Midlet.instance).vibrate(100);
    }
  }

  public void resumeGame() {
    mapOpen = false;
    overlayActive = false;
    // stageInfo is cleared here; prepareMap fills it again on the next room load.
    stageInfo = null;
    clearKeys();
  }

  // ---------------------------------------------------------------- play

  private void updatePlay() {
    // Precedence is fixed: the purchase screen, then dialogs, then overlays or the shop, then the
    // menu keys and pound, and only then the world. Each earlier branch returns, so the world does
    // not move while any of them holds the keys.
    if (PurchaseScreen.active) {
      PurchaseScreen.update();
      return;
    }
    // an open NPC talk box or modal dialog takes the keys
    if (dialogVisible || dialogPaused || DialogBox.result == -1) {
      return;
    }
    // menuState is reset on every play frame that gets this far.
    menuState = 0;
    if (messageDone) {
      // the purchase screen has just closed: its last key press stays there
      messageDone = false;
      clearKeys();
    }
    if (overlayActive || MainMenuCanvas.inShop) {
      scene.update();
      return;
    }
    // Key code -6 (bit 17) opens the main menu with its layout, and -7 (bit 18) the system menu;
    // if both fired this frame, the main menu wins.
    if (isKeyFired(131072 | 262144)) {
      scene.menuIndex = 0;
      MainMenuCanvas.subState = 0;
      overlayActive = true;
      menuOpen = isKeyFired(131072);
      systemMenuOpen = !menuOpen;
      if (menuOpen) {
        scene.loadLayout();
      }
      clearKeys();
      return;
    }
    // Pound (bit 11) opens the beast tab.
    if (isKeyFired(2048)) {
      clearKeys();
      overlayActive = beastMenuOpen = true;
      scene.openTab();
      return;
    }
    updateWorld();
  }

  private void paintPlay(Graphics g) {
    // Layers from bottom to top: room, HUD, NPC talk box, menu or shop overlay, modal dialog,
    // purchase screen. paint then draws toasts and flashes over all of these.
    paintWorld(g);
    paintHud(g);
    if (dialogVisible) {
      sprites.flush(g);
    }
    if (overlayActive || MainMenuCanvas.inShop) {
      scene.paint(g);
    }
    sprites.paintDialog(g);
    if (PurchaseScreen.active) {
      PurchaseScreen.paint(g);
    }
    needsRepaint = false;
  }

  private void paintHud(Graphics g) {
    // A 22 px black strip at the top holds the HP and MP bars (80 px wide) and the level and gold
    // text.
    Painter.resetClip(g);
    g.setColor(0);
    g.fillRect(0, 0, 240, 22);
    bar(g, 4, 4, 80, player.hp, player.getMaxHp(), 0xD03030);
    bar(g, 4, 13, 80, player.mp, player.getMaxMp(), 0x3060D0);
    g.setColor(gameMode == 24 && modeTicks % 4 < 2 ? 0xFFFF00 : 0xFFFFFF);
    g.setFont(GfxUtil.font);
    g.drawString("等级" + player.level + " " + player.gold + "金", 236, 2, Graphics.TOP | Graphics.RIGHT);
    // the four shortcut keys 1, 3, 7, 9
    for (int i = 0; i < 4; i++) {
      int x = 64 + i * 28;
      g.setColor(0);
      g.fillRect(x, 296, 24, 22);
      // Slot i shows row shortcutPage * 4 + i, so star swaps rows 0..3 for rows 4..7. Kind 1 shows
      // a skill icon from sheet 5. Kind 2 shows the item in that bag slot with its count, and an
      // emptied bag slot draws nothing.
      int[] s = PlayerCharacter.shortcuts[shortcutPage * 4 + i];
      if (s[0] == 1) {
        drawIcon(g, s[1], x + 4, 300, 5);
      } else if (s[0] == 2 && player.getEquipSlot(s[1]) != null) {
        Equipment e = player.getEquipSlot(s[1]);
        drawIcon(g, e.getSubtype(), x + 4, 300, e.getType());
        g.setColor(0xFFFFFF);
        g.drawString("" + e.getCount(), x + 23, 318, Graphics.BOTTOM | Graphics.RIGHT);
      }
      g.setColor(0xFFFF80);
      g.drawString("" + SHORTCUT_KEYS[i], x + 1, 296, Graphics.TOP | Graphics.LEFT);
    }
  }

  private static void bar(Graphics g, int x, int y, int w, int value, int max, int color) {
    g.setColor(0x202020);
    g.fillRect(x, y, w, 6);
    g.setColor(color);
    // The filled part is w * value / max, with value clamped to 0..max: 50 HP of 120 in 80 px
    // fills 80 * 50 / 120 = 33 px. A max of 0 draws an empty bar rather than dividing by zero.
    g.fillRect(x, y, max > 0 ? w * clamp(value, 0, max) / max : 0, 6);
  }

  private static void text(Graphics g, String s, int x, int y, int color) {
    g.setFont(GfxUtil.font);
    g.setColor(color);
    g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
  }

  // ---------------------------------------------------------------- messages

  public static void setMessage(String s, int style, int y) {
    // Style 2 shows green, 3 yellow, and anything else white; the toast lasts 40 frames.
    toast(s, style, 40);
  }

  public static void showInfo(String s) {
    toast(s, 1, 40);
  }

  public static void showColoredMessage(String s, int style) {
    toast(s, style, 40);
  }

  public static void showMessageIfAllowed(String s, int style) {
    // Dropped, not queued, while an overlay is open.
    if (!overlayActive) {
      toast(s, style, 40);
    }
  }

  public static void showNotice(String s) {
    // Notices stay twice as long (80 frames), in yellow.
    toast(s, 3, 80);
  }

  private static void toast(String s, int style, int frames) {
    // Entries are Object[] { text, int[] { colour, frames left }, wrapped lines }. Null text is
    // ignored. The queue keeps at most four: a fifth drops the oldest first. Lines are wrapped
    // once here rather than on every frame.
    if (s == null) {
      return;
    }
    if (toasts.size() > 3) {
      toasts.removeElementAt(0);
    }
    toasts.addElement(new Object[] { s, new int[] { style == 2 ? 0x80FF80 : style == 3 ? 0xFFE060 : 0xFFFFFF, frames }, lines(s) });
  }

  /** The lines of a toast: '|' breaks a line; a line wider than the box wraps. */
  private static Vector lines(String s) {
    Vector lines = new Vector();
    int start = 0;
    // i runs one past the end so the last line is flushed; the i == length test comes first, so
    // charAt and substringWidth never read past the text. A line is cut when adding s[i] would
    // pass 210 px, and that character starts the next line; a '|' itself is dropped. For example,
    // "ab|c" gives "ab" and "c".
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || s.charAt(i) == '|' || GfxUtil.font.substringWidth(s, start, i - start + 1) > 210) {
        lines.addElement(s.substring(start, i));
        start = i < s.length() && s.charAt(i) == '|' ? i + 1 : i;
      }
    }
    return lines;
  }

  private static void updateToasts() {
    // Only the front toast ages, so queued toasts wait their turn and each gets its full time; at
    // 60 ms or more per frame, 40 frames is at least 2.4 s.
    if (toasts.size() > 0) {
      int[] t = (int[]) ((Object[]) toasts.elementAt(0))[1];
      if (--t[1] <= 0) {
        toasts.removeElementAt(0);
      }
    }
  }

  private static void paintToasts(Graphics g) {
    // Draws only the front toast, centred on y 110: two lines of height h start at 110 - h.
    if (toasts.size() == 0) {
      return;
    }
    Object[] t = (Object[]) toasts.elementAt(0);
    Vector lines = (Vector) t[2];
    int h = GfxUtil.fontHeight + 2;
    int top = 110 - lines.size() * h / 2;
    Painter.resetClip(g);
    g.setColor(0);
    g.fillRect(10, top - 4, 220, lines.size() * h + 8);
    for (int i = 0; i < lines.size(); i++) {
      text(g, (String) lines.elementAt(i), 120, top + i * h, ((int[]) t[1])[0]);
    }
  }

  public static short[] getShortRow(int id) {
    // Unknown ids give an empty array, never null.
    String s = id >= 0 && id < shortRows.length ? shortRows[id] : "";
    short[] row = new short[s.length()];
    for (int i = 0; i < row.length; i++) {
      row[i] = (short) s.charAt(i);
    }
    return row;
  }

  // ---------------------------------------------------------------- sound

  public static void playMusic(int id) {
    // musicId is stored even when nothing plays, so showNotify and setVolume can restart the same
    // track later. Every id loads /music.mid.
    stopMusic();
    musicId = id;
    if (!soundEnabled || volume <= 0 || noMusic) {
      return;
    }
    try {
      InputStream in = instance.getClass().getResourceAsStream("/music.mid");
      music = Manager.createPlayer(in, "audio/midi");
      music.realize();
      music.prefetch();
      VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
      if (vc != null) {
        // Volume 0..8 maps to 0..100: the default 4 gives 50.
        vc.setLevel(volume * 100 / 8);
      }
      // A loop count of -1 repeats the track until it is closed.
      music.setLoopCount(-1);
      music.start();
      // A player that does not reach STARTED counts as a failure and goes to the catch.
      if (music.getState() != Player.STARTED) {
        throw new IllegalStateException();
      }
    } catch (Throwable e) {
      // no sound device: no more tries
      music = null;
      noMusic = true;
    }
  }

  public static void stopMusic() {
    // Closing releases the device; errors on close are ignored, and music is cleared either way.
    if (music != null) {
      try {
        music.close();
      } catch (Throwable e) {
      }
      music = null;
    }
  }

  public static void setVolume(int v) {
    // Clamped to 0..8. In play the music restarts at the new level, and 0 leaves it stopped.
    volume = clamp(v, 0, 8);
    if (screenState == 4) {
      playMusic(musicId);
    }
  }

  /** Equipment's sound id; the game has one silent track, so nothing changes. */
  public static void setStatusFlag(int id) {
  }

  // ---------------------------------------------------------------- save / load

  /** Writes the purchase record, or the game into the record of that name. */
  public static void saveRecord(String name) {
    if (name == null) {
      return;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Purchase record format: level, the paused2 flag, two options, gold, coin, then the fail
      // counters' raw bytes. loadPayment reads them in the same order.
      if (name.equals(PURCHASE)) {
        out.writeInt(playerLevel);
        out.writeBoolean(paused2);
        out.writeInt(optionA);
        out.writeInt(optionB);
        out.writeInt(playerGold);
        out.writeInt(playerCoin);
        out.write(PurchaseScreen.failCounters);
      } else if (name.equals(LOADER)) {
        out.writeUTF(lastScriptName);
      } else {
        // Any other name is a game slot, written by writeGame.
        writeGame(out);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(name, true);
      // Each store keeps one record, with id 1: the first save adds it and later saves overwrite
      // it.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Reads a record back; false when it was never saved. */
  public static boolean loadPayment(String name) {
    byte[] data = null;
    try {
      // With create set to false, a name never saved throws; that returns false, just as an empty
      // store does.
      RecordStore rs = RecordStore.openRecordStore(name, false);
      if (rs.getNumRecords() > 0) {
        data = rs.getRecord(1);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      return false;
    }
    if (data == null) {
      return false;
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      if (name.equals(PURCHASE)) {
        playerLevel = in.readInt();
        paused2 = in.readBoolean();
        optionA = in.readInt();
        optionB = in.readInt();
        playerGold = in.readInt();
        playerCoin = in.readInt();
        in.readFully(PurchaseScreen.failCounters);
      } else if (name.equals(LOADER)) {
        useSlot(in.readUTF());
      } else {
        // A slot load rebuilds the world first so readGame fills fresh state, then marks the slot
        // as current and enters play, which rewrites the loader record.
        startWorld();
        readGame(in);
        useSlot(name);
        enterPlay();
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /** The slot the system menu saves into; the loader record remembers it. */
  private static void useSlot(String slot) {
    lastScriptName = slot;
  }

  private static void writeGame(DataOutputStream out) throws java.io.IOException {
    // The field order here is the save format. readGame must read exactly the same fields in the
    // same order, or every later field shifts.
    PlayerCharacter p = player;
    out.writeInt(p.level);
    out.writeInt(p.exp);
    out.writeInt(p.gold);
    out.writeInt(p.hp);
    out.writeInt(p.mp);
    out.writeInt(p.attack);
    out.writeInt(p.skillPoints);
    // Each bag slot is a presence flag, then type, subtype, count, enhance level, socket and map
    // slot when present.
    for (int i = 0; i < PlayerCharacter.bagSlots; i++) {
      Equipment e = p.bag[i];
      out.writeBoolean(e != null);
      if (e != null) {
        out.writeInt(e.getType());
        out.writeInt(e.getSubtype());
        out.writeInt(e.getCount());
        out.writeInt(e.getEnhanceLevel());
        out.writeInt(e.getSocket());
        out.writeByte(e.mapSlot);
      }
    }
    for (int i = 0; i < flagTable.length; i++) {
      out.writeShort(flagTable[i]);
    }
    for (int i = 0; i < PlayerCharacter.shortcuts.length; i++) {
      out.writeInt(PlayerCharacter.shortcuts[i][0]);
      out.writeInt(PlayerCharacter.shortcuts[i][1]);
    }
    for (int i = 0; i < Beast.slotState.length; i++) {
      out.write(Beast.slotState[i]);
    }
    // quests: the running ones with their counts, then the ids handed in
    out.writeInt(p.questCount);
    // Only the first requirement count of each running quest is kept, written as 0 when it has
    // none.
    for (int i = 0; i < p.questCount; i++) {
      out.writeInt(p.quests[i].id);
      out.writeBoolean(p.quests[i].complete);
      out.writeInt(p.quests[i].counts == null ? 0 : p.quests[i].counts[0]);
    }
    out.writeInt(p.questIdCount);
    for (int i = 0; i < p.questIdCount; i++) {
      out.writeShort(p.questIds[i]);
    }
    // The chest reward table is written with its length, so its current entries come back on load.
    out.writeInt(Equipment.rewards.length);
    for (int i = 0; i < Equipment.rewards.length; i++) {
      out.writeShort(Equipment.rewards[i]);
    }
    for (int i = 0; i < PlayerCharacter.equipFlags.length; i++) {
      out.write(PlayerCharacter.equipFlags[i]);
    }
    // Room and position come last; readGame turns them into a deferred room request.
    out.writeInt(currentRoom);
    out.writeInt(player.getPosX());
    out.writeInt(player.getPosY());
  }

  private static void readGame(DataInputStream in) throws java.io.IOException {
    PlayerCharacter p = player;
    // The level is stored as an int but narrowed to a byte on load.
    p.level = (byte) in.readInt();
    p.exp = in.readInt();
    p.gold = in.readInt();
    // hp and mp are held back and set after the stats are recomputed below, so the saved values
    // are the ones that remain.
    int hp = in.readInt();
    int mp = in.readInt();
    p.attack = in.readInt();
    p.skillPoints = in.readInt();
    for (int i = 0; i < PlayerCharacter.bagSlots; i++) {
      p.bag[i] = null;
      if (in.readBoolean()) {
        Equipment e = Equipment.create(in.readInt(), in.readInt());
        e.setCount(in.readInt());
        e.setEnhanceLevel(in.readInt());
        int socket = in.readInt();
        // -1 is taken to mean no socket and is left unset.
        if (socket != -1) {
          e.setSocket(socket);
        }
        e.mapSlot = in.readByte();
        p.bag[i] = e;
      }
    }
    for (int i = 0; i < flagTable.length; i++) {
      flagTable[i] = in.readShort();
    }
    for (int i = 0; i < PlayerCharacter.shortcuts.length; i++) {
      PlayerCharacter.shortcuts[i][0] = in.readInt();
      PlayerCharacter.shortcuts[i][1] = in.readInt();
    }
    for (int i = 0; i < Beast.slotState.length; i++) {
      in.readFully(Beast.slotState[i]);
    }
    // no pet actor exists after a load: the one that was fighting (state 3) is summoned again
    p.setSelectedIndex(-1);
    // Quests are rebuilt through startQuest, which appends them from QUESTS, and then get their
    // saved count and completion; the last appended quest is the one just added.
    for (int i = in.readInt(); i > 0; i--) {
      int id = in.readInt();
      boolean done = in.readBoolean();
      int count = in.readInt();
      startQuest(id);
      ShapeData q = p.quests[p.questCount - 1];
      q.counts[0] = count;
      q.complete = done;
    }
    for (int i = in.readInt(); i > 0; i--) {
      p.addToQuestList(in.readShort());
    }
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      Equipment.rewards[i] = in.readShort();
    }
    for (int i = 0; i < PlayerCharacter.equipFlags.length; i++) {
      in.readFully(PlayerCharacter.equipFlags[i]);
    }
    int room = in.readInt();
    int x = in.readInt();
    int y = in.readInt();
    // Attributes and level stats are recomputed from the loaded data before hp and mp are
    // restored.
    p.initAttributes(p.vitality, p.agility, p.strength);
    p.applyLevelStats();
    p.hp = hp;
    p.mp = mp;
    Beast.getInstance().initFromPlayer();
    // If more than one slot was in state 3, each becomes state 1 and only the last found is
    // summoned.
    for (int i = 0; i < Beast.slotState.length; i++) {
      if (Beast.slotState[i][0] == 3) {
        Beast.slotState[i][0] = 1;
        pendingSummon = i;
      }
    }
    // The room loads on the first world frame, through the same request path a door uses.
    queueRequest(roomStage(room), room, x, y, false, false);
  }

  // ---------------------------------------------------------------- helpers

  public static int randomRange(int lo, int hi) {
    if (hi <= lo) {
      return lo;
    }
    // Both ends are inclusive, and hi <= lo gives lo. The >>> 1 clears the sign bit so the modulo
    // is never negative: randomRange(0, 99) yields 0..99, and < 20 is then a 20 % chance.
    return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
  }

  /** Degrees 0..359, 90 is up (screen y grows down). */
  public static int angleOf(int dx, int dy) {
    int a = GfxUtil.findAngle(dx, dy);
    // Places findAngle's result in a quadrant from the signs: right and up keeps a, right and down
    // gives (360 - a) % 360, left and up 180 - a, left and down 180 + a.
    if (dx >= 0) {
      return dy <= 0 ? a : (360 - a) % 360;
    }
    return dy <= 0 ? 180 - a : 180 + a;
  }

  public static int angleBetween(Sprite from, Sprite to) {
    return angleOf(to.x - from.x, to.y - from.y);
  }

  /** 0 up, 1 down, 2 left, 3 right; -1 for no offset. */
  public static int directionOf(int dx, int dy) {
    if (dx == 0 && dy == 0) {
      return -1;
    }
    // Ties go vertical: dx 3, dy -3 gives 0 (up).
    if (Math.abs(dx) > Math.abs(dy)) {
      return dx < 0 ? 2 : 3;
    }
    return dy < 0 ? 0 : 1;
  }

  public static int approxHypot(int dx, int dy) {
    dx = Math.abs(dx);
    dy = Math.abs(dy);
    // The larger plus half the smaller: (30, 40) gives 40 + 15 = 55 against a true 50, so ranges
    // tested with it reach a little less far on diagonals.
    return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
  }

  public static Image loadImage(String path) {
    try {
      // Missing or unreadable images give null; the drawing helpers here skip nulls.
      return Image.createImage(path);
    } catch (Exception e) {
      return null;
    }
  }

  private static Image plainImage(int w, int h, int color) {
    int[] rgb = new int[w * h];
    for (int i = 0; i < rgb.length; i++) {
      // Fully opaque, one colour.
      rgb[i] = 0xFF000000 | color;
    }
    return Image.createRGBImage(rgb, w, h, false);
  }

  public static void drawImage(Graphics g, Image img, int x, int y) {
    if (img != null) {
      g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  public static void drawBeastImage(Graphics g, int x, int y, int transform, int anchor) {
    if (beastImage != null) {
      Painter.drawImage(g, beastImage, transform, x, y, anchor);
    }
  }

  public Image toGray(Image img) {
    if (img == null) {
      return null;
    }
    int w = img.getWidth();
    int h = img.getHeight();
    int[] rgb = new int[w * h];
    img.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++) {
      int c = rgb[i];
      // Weights of 30/59/11 per hundred: pure red 255 gives 255 * 30 / 100 = 76. Alpha is copied,
      // so transparent pixels stay transparent.
      int v = (((c >> 16) & 255) * 30 + ((c >> 8) & 255) * 59 + (c & 255) * 11) / 100;
      rgb[i] = (c & 0xFF000000) | (v << 16) | (v << 8) | v;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }

  public Image[] loadFrames(int n, String path) {
    Image[] frames = new Image[n];
    Image img = loadImage(path);
    if (img != null) {
      // The strip is cut into n equal columns; a width not divisible by n loses the remainder on
      // the right. With no image, the array holds only nulls.
      int w = img.getWidth() / n;
      for (int i = 0; i < n; i++) {
        frames[i] = Image.createImage(img, i * w, 0, w, img.getHeight(), 0);
      }
    }
    return frames;
  }

  /** Icon cell of an icon sheet (/itemicon_N.png, 16x16 cells stacked downward). */
  public void drawIcon(Graphics g, int icon, int x, int y, int sheet) {
    // An unknown sheet, or one not loaded, falls back to sheet 0. Icon 3 needs a sheet at least (3
    // + 1) * 16 = 64 px high; an icon beyond the sheet draws nothing.
    Image img = sheet >= 0 && sheet < itemIcons.length ? itemIcons[sheet] : null;
    if (img == null) {
      img = itemIcons[0];
    }
    if (img != null && (icon + 1) * 16 <= img.getHeight()) {
      g.drawRegion(img, 0, icon * 16, 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** 0 town, 1 player, 2 boss. */
  public void drawMapIcon(Graphics g, int kind, int x, int y) {
    g.setColor(kind == 0 ? 0x9B6738 : kind == 1 ? 0x2060FF : 0xE02020);
    g.fillRect(x - 4, y - 4, 8, 8);
  }

  public void drawStatusIcon(Graphics g, int icon, int x, int y, int frame) {
    g.setColor(0x404040 + icon * 0x141008);
    g.fillRect(x - 3, y - 3 - frame, 7, 7);
  }

  /** NPC marker 0..6 (0 a quest to take, 1 a quest to hand in). */
  public void drawNpcMarker(Graphics g, int idx, int x, int y) {
    g.setColor(idx == 1 ? 0x40FF40 : 0xFFD000);
    g.fillRect(x - 3, y - 10, 6, 10);
  }

  /** Sprites keep no per-frame flags. */
  public static void clearFsFlags() {
  }

  // ---------------------------------------------------------------- world data

  // Rooms as MainMenuCanvas.paintMap reads them: label, -, stage, cell (x*100+y), n / b (boss) /
  // t (town), side of the exit to another stage (0 up, 1 left, 2 down, 3 right, -1 none), doors
  // (top left bottom right).
  private static final String[][] ROOMS = {
    { "城镇", "", "0", "0", "t", "3", "0001" },
    { "草原", "", "1", "0", "n", "1", "0101" },
    { "草原", "", "1", "100", "n", "3", "0101" },
    { "沼泽", "", "2", "0", "n", "1", "0101" },
    { "沼泽", "", "2", "100", "n", "3", "0101" },
    { "兽穴", "", "3", "0", "b", "1", "0100" },
    { "山峰", "", "4", "0", "n", "1", "0100" } };
  // Stage the exit side of each room leads to.
  private static final byte[] ROOM_EXITS = { 1, 0, 2, 1, 3, 2, 0 };
  private static final String[] STAGE_NAMES = { "城镇", "青草原", "黑沼泽", "兽穴", "云峰" };
  // Map size per stage (cols * 100 + rows): a row of two rooms is drawn 154 pixels wide, which
  // loadMap takes for three columns, so that it scrolls in the 126-pixel view.
  private static final int[] STAGE_SIZES = { 101, 301, 301, 101, 101 };
  /**
   * Per stage, indexed like STAGE_NAMES: loadRoom copies the level into stageLevel and the shop
   * into shopIndex, and STAGE_COLORS fills the room floor in paintWorld.
   */
  private static final byte[] STAGE_LEVELS = { 1, 1, 3, 5, 8 };
  private static final byte[] STAGE_SHOPS = { 0, 0, 0, 0, 1 };
  private static final int[] STAGE_COLORS = { 0x8C7A55, 0x5E8C45, 0x46604A, 0x5A4040, 0x8090A0 };
  // Stages 0..3 are the trial; later ones need the unlock purchase.
  private static final int TRIAL_STAGES = 4;
  // Unit step of each heading (0 up, 1 down, 2 left, 3 right).
  private static final int[] STEP_X = { 0, 0, -1, 1 };
  private static final int[] STEP_Y = { -1, 1, 0, 0 };
  /**
   * Every room is 480x400, with a 16 px border wall and door openings DOOR px either side of the
   * wall's centre.
   */
  private static final int ROOM_W = 480;
  private static final int ROOM_H = 400;
  private static final int WALL = 16;
  private static final int DOOR = 32;
  // Walls inside each room: x, y, w, h, ...
  private static final short[][] WALLS = {
    { 40, 200, 120, 24, 300, 260, 24, 100 },
    { 200, 60, 24, 140 },
    { 120, 220, 200, 24 },
    { 300, 40, 24, 150, 120, 250, 24, 130 },
    { 180, 180, 140, 24 },
    { 100, 300, 60, 60, 320, 300, 60, 60 },
    { 220, 120, 40, 40 } };
  // What each room holds: kind, x, y, param. Kinds: 0 NPC (dialog row), 1 monster (MONSTERS row),
  // 2 chest (Equipment.rewards index), 3 boss, 4 boss minion (MONSTERS row), 5 stage gate.
  private static final short[][] ACTORS = {
    { 0, 140, 140, 1, 0, 330, 140, 2, 0, 240, 320, 3, 5, 440, 330, 0, 2, 300, 40, 7, 2, 360, 40, 8, 2, 420, 40, 9 },
    { 1, 300, 120, 0, 1, 360, 300, 0, 1, 140, 320, 0 },
    { 1, 320, 110, 0, 1, 120, 320, 0, 1, 380, 300, 1, 1, 150, 120, 1, 2, 420, 60, 5 },
    { 1, 200, 300, 2, 1, 400, 110, 2, 1, 410, 330, 3 },
    { 1, 120, 110, 2, 1, 380, 110, 3, 1, 380, 320, 3, 1, 130, 320, 2, 2, 60, 360, 6, 0, 440, 250, 32 },
    { 3, 240, 150, 4, 4, 180, 110, 5, 4, 300, 110, 5, 4, 240, 80, 5, 2, 420, 360, 0 },
    { 1, 140, 140, 6, 1, 360, 140, 6, 1, 240, 320, 6 } };
  // Monsters: sheet, stat profile (Beast.applyStats), level, hp, exp, gold.
  private static final short[][] MONSTERS = {
    { 10, 2, 1, 150, 12, 20 },
    { 19, 11, 1, 110, 15, 25 },
    { 7, 4, 3, 260, 30, 40 },
    { 17, 9, 3, 200, 35, 45 },
    { 12, 6, 3, 1500, 300, 1000 },
    { 18, 8, 3, 150, 10, 5 },
    { 11, 5, 8, 700, 80, 90 } };
  // Quests: id, giver dialog row, monster sheet to defeat, count, gold, exp, reward type, id, count.
  private static final short[][] QUESTS = {
    { 0, 1, 10, 5, 500, 60, 0, 0, 3 },
    { 1, 1, 17, 3, 1500, 200, 4, 7, 1 } };
  private static final String[][] QUEST_TEXTS = {
    { "除狼", "在青草原打倒5只狼，然后去见长老。" },
    { "沼泽术士", "在黑沼泽打倒3个术士，然后去见长老。" } };
  private static final int[] SHORTCUT_KEYS = { 1, 3, 7, 9 };
  // '*' flips between the two pages of four shortcut rows (PlayerCharacter.shortcuts[8])
  private static int shortcutPage;

  // ---------------------------------------------------------------- world state

  private static int cameraX;
  private static int cameraY;
  private static int playerSpeed = 5;
  /**
   * Parallel to blockers: the ACTORS kind and param of each fighter, with kind -1 for the pet and
   * for entries refreshActors adds.
   */
  private static int[] actorKinds = new int[0];
  private static int[] actorParams = new int[0];
  /**
   * chests and chestPlaces run in parallel; each chestPlaces entry is {x, y}.
   */
  private static Chest[] chests = new Chest[0];
  private static int[][] chestPlaces = new int[0][];
  /**
   * -1 when the room has no stage gate.
   */
  private static int gateX = -1;
  private static int gateY;
  private static boolean stageSelect;
  /**
   * A queued room change: pendingStage -1 means none, and the other three hold the room and entry
   * point queueRequest stored.
   */
  private static int pendingStage = -1;
  private static int pendingRoom;
  private static int pendingX;
  private static int pendingY;
  /**
   * Beast slot to summon on the next world frame, or -1.
   */
  private static int pendingSummon = -1;
  private static boolean attacking;
  private static boolean comboQueued;
  /**
   * Frames the player stays locked after a skill; the idle pose returns when it reaches 0.
   */
  private static int castTicks;
  /**
   * Projectiles that already hit, so a projectile hurts at most once while it stays in state 2.
   */
  private static Vector hitParticles = new Vector();

  private static int roomStage(int room) {
    // Column 2 of a room row, parsed as a number.
    return Integer.parseInt(ROOMS[room][2]);
  }

  // ---------------------------------------------------------------- new game, rooms

  private static short[] firstRewards;

  /** Builds the player's body, effect sprites and pools once per game. */
  private static void startWorld() {
    resetScreenState(true);
    Sprite.clearSprites();
    // Sprite slots: 0 is the player's body, 1..3 are effect sprites that start removed, and 4..13
    // are the pool PlayerCharacter draws from.
    Sprite[] inst = new Sprite[14];
    for (int i = 0; i < 4; i++) {
      inst[i] = new Sprite();
      inst[i].painter = Painter.images[i == 0 ? 0 : 1];
      inst[i].removed = i > 0;
    }
    Sprite.instances = inst;
    Sprite.renderList = new Sprite[inst.length];
    PlayerCharacter.effectIndex = 1;
    PlayerCharacter.secondEffectIndex = 2;
    PlayerCharacter.thirdEffectIndex = 3;
    PlayerCharacter.poolStart = PlayerCharacter.poolCursor = 4;
    PlayerCharacter.poolEnd = inst.length;
    PlayerCharacter.autoAdd = true;
    // artifact pages: -1 not found yet, 0 found (PlayerCharacter.findEquipIndex)
    PlayerCharacter.equipFlags = new byte[][] { { -1, -1, -1, -1, -1 } };
    // The chest table is copied the first time a world is built, before any chest is taken, so
    // newGame can put every reward back.
    if (firstRewards == null) {
      firstRewards = new short[Equipment.rewards.length];
      System.arraycopy(Equipment.rewards, 0, firstRewards, 0, firstRewards.length);
    }
    PlayerCharacter p = player;
    // Quest lists start empty, with room for five each.
    p.quests = new ShapeData[5];
    p.questCapacity = 5;
    p.questCount = 0;
    p.questIds = new short[5];
    p.questIdCapacity = 5;
    p.questIdCount = 0;
    p.hint = null;
    Beast.fightIndex = -1;
    Beast.canRevive = false;
    player.setSprite(inst[0]);
    player.initAttributesFromBag();
    player.initFace();
    player.initOverlay();
    player.reset();
    player.isDead = false;
    player.dying = false;
    busy = false;
    attacking = false;
    // actorList[0] is the player; slot 1 holds the summoned beast and starts empty.
    actorList[0] = player;
    actorList[1] = null;
    releaseShooters();
    blockers = new Fighter[0];
    pendingSummon = -1;
    projectiles.reset();
  }

  private static void newGame(String slot) {
    startWorld();
    PlayerCharacter p = player;
    // Clears the bag, flags and chest table, then gives the starting items: bag slot 0 gets type
    // 1, and bag slot 3 five of type 0.
    for (int i = 0; i < p.bag.length; i++) {
      p.bag[i] = null;
    }
    for (int i = 0; i < flagTable.length; i++) {
      flagTable[i] = 0;
    }
    System.arraycopy(firstRewards, 0, Equipment.rewards, 0, firstRewards.length);
    p.resetLevel();
    p.bag[0] = Equipment.create(1, 0);
    p.bag[3] = Equipment.create(0, 0);
    p.bag[3].setCount(5);
    p.resetSlotMap();
    p.applyLevelStats();
    Beast.reset();
    Beast.getInstance().initFromPlayer();
    useSlot(slot);
    // Starts in the town room at (240, 250); enterPlay then saves the loader record, so this slot
    // becomes current.
    queueRequest(0, 0, 240, 250, false, false);
    enterPlay();
  }

  private static void enterPlay() {
    // Saving the loader record first means the next continue knows the slot even before the first
    // game save.
    saveRecord(LOADER);
    resetScreenState(true);
    screenState = 4;
    stateStart = frameTime;
    playMusic(musicId);
  }

  public static void prepareMap() {
    // Map data for MainMenuCanvas: all rooms, the current stage's name and the size table.
    stageInfo = ROOMS;
    stageName = STAGE_NAMES[stageIndex];
    mapSizes = STAGE_SIZES;
  }

  /** Deferred stage change; room -1 is the stage's first room, x -1 its default entry. */
  public static void queueRequest(int stage, int room, int x, int y, boolean unused1, boolean unused2) {
    // Only stored here; updateWorld applies it at the start of its next frame, so the room never
    // changes in the middle of the fighter loop. A second request before then replaces the first.
    pendingStage = stage;
    pendingRoom = room;
    pendingX = x;
    pendingY = y;
  }

  /** The stage-select dialog (id 18) answers here. */
  public static void enterStage(int stage) {
    stageSelect = false;
    // Out-of-range stages are ignored; a locked one opens the unlock page through unlocked().
    if (stage >= 0 && stage < STAGE_NAMES.length && unlocked(stage)) {
      queueRequest(stage, -1, -1, -1, false, false);
    }
  }

  /** A stage past the trial while the game is locked opens the unlock page instead. */
  private static boolean unlocked(int stage) {
    // Unlocked only with playerLevel 0 and paused2 false; with the defaults 1 and true, stage 4
    // opens the purchase page and returns false.
    if (stage >= TRIAL_STAGES && (playerLevel != 0 || paused2)) {
      PurchaseScreen.changePage5(stage, -1);
      return false;
    }
    return true;
  }

  /** Frees the boss minions' shared slot table (Shooter.release) before the room's actors go. */
  private static void releaseShooters() {
    for (int i = 0; i < blockers.length; i++) {
      if (blockers[i] instanceof Shooter) {
        blockers[i].release();
      }
    }
  }

  private static void loadRoom(int stage, int room, int x, int y) {
    // A room of another stage, or -1, falls back to the stage's first room in table order: stage 2
    // gives room 3.
    if (room < 0 || roomStage(room) != stage) {
      for (room = 0; roomStage(room) != stage; room++) {
      }
    }
    // x -1 means the default entry near the bottom centre, (240, 340).
    if (x < 0) {
      x = ROOM_W / 2;
      y = ROOM_H - 60;
    }
    // Boss minions release their shared slots before the room's fighters are replaced.
    releaseShooters();
    currentRoom = room;
    stageIndex = stage;
    stageLevel = STAGE_LEVELS[stage];
    shopIndex = STAGE_SHOPS[stage];
    prepareMap();
    // The summoned pet carries over into the new room; every other fighter is rebuilt from ACTORS.
    Fighter pet = actorList[1] instanceof Fighter && Beast.fightIndex > -1 ? (Fighter) actorList[1] : null;
    short[] a = ACTORS[room];
    Vector list = new Vector();
    Vector kinds = new Vector();
    Vector boxes = new Vector();
    Vector places = new Vector();
    gateX = -1;
    // ACTORS rows are groups of four shorts: kind, x, y, param. Chests and the gate become plain
    // data. Every other kind becomes a fighter whose body queueId equals its index in blockers.
    for (int i = 0; i < a.length; i += 4) {
      int kind = a[i];
      int ax = a[i + 1];
      int ay = a[i + 2];
      int param = a[i + 3];
      if (kind == 2) {
        Chest c = new Chest();
        // contents = {reward, 0, reward index}; a reward of -1 shows as already opened.
        c.contents = new short[] { Equipment.rewards[param], 0, (short) param };
        c.opened = Equipment.rewards[param] == -1;
        boxes.addElement(c);
        places.addElement(new int[] { ax, ay });
        continue;
      }
      if (kind == 5) {
        gateX = ax;
        gateY = ay;
        continue;
      }
      Sprite body = new Sprite();
      body.queueId = body.flag = (short) list.size();
      Fighter f;
      if (kind == 0) {
        f = new Fighter(body);
        Painter.load(new int[] { 20 });
        body.painter = Painter.images[20];
        f.state = 4;
        f.targetMode = 1;
        f.setBounds(-10, -37, 10, 3);
        f.applyBounds();
        f.setPosition(ax, ay);
        f.setDirection(1);
        f.setHealthEffect(body, 5, true);
      } else {
        // Kind 3 (the boss) and kind 4 (its minions) are Shooters; every other fighting kind is a
        // Monster.
        if (kind == 3) {
          body.rank = 12;
          f = new Shooter(body, 17);
        } else if (kind == 4) {
          f = new Shooter(body, 18);
        } else {
          f = new Monster(body);
        }
        setupMonster(f, param, ax, ay);
      }
      list.addElement(f);
      kinds.addElement(new int[] { kind, param });
    }
    // When kept, the pet goes last with kind -1, so isEnemy and interact skip it, and it is placed
    // at the player's follow point.
    int n = list.size() + (pet != null ? 1 : 0);
    blockers = new Fighter[n];
    actorKinds = new int[n];
    actorParams = new int[n];
    for (int i = 0; i < list.size(); i++) {
      blockers[i] = (Fighter) list.elementAt(i);
      actorKinds[i] = ((int[]) kinds.elementAt(i))[0];
      actorParams[i] = ((int[]) kinds.elementAt(i))[1];
    }
    chests = new Chest[boxes.size()];
    boxes.copyInto(chests);
    chestPlaces = new int[places.size()][];
    places.copyInto(chestPlaces);
    player.setPosition(x, y);
    if (pet != null) {
      blockers[n - 1] = pet;
      actorKinds[n - 1] = -1;
      pet.getPosition().queueId = pet.getPosition().flag = (short) (n - 1);
      pet.setStartPos(player.getFollowX(), player.getFollowY());
      pet.resetToStart();
    }
    // Blockers are registered, projectiles and hit records cleared, and any attack cut short
    // before the first frame in the new room.
    Sprite.registerBlockers();
    projectiles.reset();
    hitParticles.removeAllElements();
    attacking = false;
    updateQuestMarkers();
  }

  private static void setupMonster(Fighter f, int row, int x, int y) {
    // Example row 0: sheet 10, stat profile 2 at level 1, then 150 HP. Sight 112, alert 128 and
    // range 96 are the same for every monster built here.
    short[] m = MONSTERS[row];
    Sprite body = f.getPosition();
    Painter.load(new int[] { m[0] });
    body.painter = Painter.images[m[0]];
    body.typeId = m[0];
    body.showHealthBar = true;
    f.targetMode = 1;
    f.setSight(112);
    f.setAlertRange(128);
    f.resetMaxRange(96);
    beastControl.applyStats(f, m[2], m[1]);
    f.hp = f.defense = m[3];
    f.resetStepSize(0);
    f.setActionKind(1);
    f.resetSpeed();
    f.applyBounds();
    f.setPosition(x, y);
    f.setDirection(1);
    f.setHealthEffect(body, 5, true);
  }

  // ---------------------------------------------------------------- world update

  private void updateWorld() {
    // Pending requests go first, so the rest of the frame already sees the new room; the pet
    // summon follows, so it lands there.
    if (pendingStage >= 0) {
      int stage = pendingStage;
      pendingStage = -1;
      loadRoom(stage, pendingRoom, pendingX, pendingY);
    }
    if (pendingSummon >= 0) {
      int slot = pendingSummon;
      pendingSummon = -1;
      beastControl.handleAction(0, slot);
    }
    // A shop request waits until the talk box closes, then opens as an overlay.
    if (shopOpen && !dialogVisible) {
      shopOpen = false;
      overlayActive = true;
      scene.enterShop();
      return;
    }
    if (stageSelect) {
      if (DialogBox.result != -1) {
        stageSelect = false;
      }
      return;
    }
    // The player does not act while busy, but fighters and projectiles still run.
    if (!busy) {
      player.updateEffects(frameTime);
      player.updateTick(frameTime);
      player.updateAttributes(frameTime);
      player.collectSkillEffects();
      checkLevelUp();
      playerInput();
    }
    // Monsters run their own think(), Shooters the boss step, and only the pet uses fighterTick;
    // NPCs get no AI.
    for (int i = 0; i < blockers.length; i++) {
      Fighter f = blockers[i];
      // a hit / heal / level-up effect on a fighter plays once (Fighter.setAnimation)
      if (f.currentPose != null && !f.hidden && !f.isDead) {
        f.advanceFrame();
        if (f.animDone) {
          f.hide();
        }
      }
      if (f instanceof Monster) {
        ((Monster) f).think();
      } else if (f instanceof Shooter) {
        bossTick((Shooter) f);
      } else if (f == actorList[1]) {
        fighterTick(f);
      }
    }
    projectileHits();
    // The camera keeps the player 120 px from the left and 180 px from the top of the 240x320
    // view, clamped to the room: x 0..240, y 0..80. A player at (100, 300) gives (0, 80).
    cameraX = clamp(player.getPosX() - 120, 0, ROOM_W - 240);
    cameraY = clamp(player.getPosY() - 180, 0, ROOM_H - 320);
    // Shake adds up to 3 px each way after clamping, so the view may pass the room edge slightly.
    if (shakeTicks > 0) {
      cameraX += randomRange(-3, 3);
      cameraY += randomRange(-3, 3);
    }
  }

  private static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  private static void checkLevelUp() {
    // One pending level is handled per frame: stats, overlay and a toast.
    if (player.hasPendingLevel()) {
      player.levelUpStats();
      player.clearPendingLevel();
      player.applyLevelStats();
      player.showOverlay(0, 12, false);
      toast("升级！等级" + player.level, 2, 40);
    }
  }

  // ---------------------------------------------------------------- player input

  private void playerInput() {
    Sprite body = player.getPosition();
    int dir = player.getState();
    // After a skill the player is locked for castTicks frames, then returned to the idle pose dir
    // * 9.
    if (castTicks > 0) {
      if (--castTicks == 0) {
        player.setHealthEffect(body, dir * 9, true);
      }
      return;
    }
    // While an attack plays, a new fire press only queues the next combo step; damage lands when
    // the current animation finishes.
    if (attacking) {
      if (isKeyFired(65568)) {
        comboQueued = true;
      }
      if (body.finished) {
        body.finished = false;
        player.triggerSkills();
        if (player.bag[0] != null) {
          player.tryTriggerSkill();
        }
        player.collectSkillEffects();
        player.paused = true;
        for (int i = 0; i < blockers.length; i++) {
          // Every enemy within 56 px in front takes the hit, not only the nearest one.
          if (isEnemy(i) && inFront(blockers[i], dir, 56)) {
            playerStrike(i);
          }
        }
        player.clearSkillFlags();
        // The combo continues only if queued, not on the last frame, and while canAttack still
        // holds; otherwise the attack ends in the idle pose.
        if (comboQueued && !player.isLastFrame() && player.canAttack) {
          comboQueued = false;
          player.setHealthEffect(body, player.nextFrame(), true);
        } else {
          attacking = false;
          player.stopRepeat();
          player.setHealthEffect(body, dir * 9, true);
        }
      }
      return;
    }
    if (isKeyFired(65568)) {
      // Fire first tries to talk, open a chest or use the gate; only when none of those is in
      // reach does it start an attack.
      if (!interact(dir) && player.canAttack) {
        attacking = true;
        comboQueued = false;
        player.stopRepeat();
        player.startRepeat();
        player.setHealthEffect(body, player.nextFrame(), true);
      }
      return;
    }
    // Star swaps the shortcut page; shortcut keys then act on rows 4..7.
    if (isKeyFired(1 << 10)) {
      shortcutPage = 1 - shortcutPage;
    }
    for (int i = 0; i < 4; i++) {
      // Shortcut keys are digit bits 1, 3, 7 and 9, and only one shortcut runs per frame.
      if (isKeyFired(1 << SHORTCUT_KEYS[i])) {
        useShortcut(shortcutPage * 4 + i);
        return;
      }
    }
    int move = -1;
    // Movement reads held keys, so walking goes on without repeats. Up, down, left and right are
    // tested in that order: one heading per frame, with no diagonals.
    if (isKeyActive(16388)) {
      move = 0;
    } else if (isKeyActive(33024)) {
      move = 1;
    } else if (isKeyActive(4112)) {
      move = 2;
    } else if (isKeyActive(8256)) {
      move = 3;
    }
    if (move < 0 || !player.canMove) {
      player.setHealthEffect(body, dir * 9, false);
      return;
    }
    player.setStateType(move);
    player.setHealthEffect(body, move * 9 + 1, false);
    // Moves as far as traceMove allows, up to playerSpeed px, then checks for a door exit.
    applyMoveCode(player, traceMove(body, move, playerSpeed));
    checkExit();
  }

  private static boolean isEnemy(int i) {
    Fighter f = blockers[i];
    // Kinds 1, 3 and 4 count as enemies; NPCs (0), the pet and added entries (-1) never do, and
    // neither do dead or removed fighters.
    return i < actorKinds.length && actorKinds[i] > 0 && !f.isDead && !f.getPosition().removed;
  }

  /** Whether c stands within reach in front of the player (dir 0 up, 1 down, 2 left, 3 right). */
  private static boolean inFront(Creature c, int dir, int reach) {
    // A box reaching reach px ahead, 10 px behind, and 36 px (facing up or down) or 30 px (facing
    // left or right) to each side. Facing up with reach 56, dy -40 and dx -20 is inside.
    int dx = c.getPosX() - player.getPosX();
    int dy = c.getPosY() - player.getPosY();
    switch (dir) {
      case 0:
        return dy < 10 && dy > -reach && Math.abs(dx) < 36;
      case 1:
        return dy > -10 && dy < reach && Math.abs(dx) < 36;
      case 2:
        return dx < 10 && dx > -reach && Math.abs(dy) < 30;
      default:
        return dx > -10 && dx < reach && Math.abs(dy) < 30;
    }
  }

  private static void playerStrike(int i) {
    Fighter f = blockers[i];
    // attack is called on the target with the player as attacker; a boss hit also calls
    // Fighter.acquireCounter.
    f.attack(instance, player);
    f.addFloatText(f.getPosX(), f.getPosY() - f.getHeight());
    if (actorKinds[i] == 3) {
      Fighter.acquireCounter();
    }
  }

  /** Talks to an NPC, opens a chest or the stage gate in front of the player. */
  private boolean interact(int dir) {
    // NPCs are checked before chests and chests before the gate; the first match wins.
    for (int i = 0; i < blockers.length; i++) {
      if (actorKinds[i] == 0 && inFront(blockers[i], dir, 48)) {
        // The NPC's param is its dialog row, which also selects its quests.
        PlayerCharacter.dialogIndex = actorParams[i];
        questTalk(actorParams[i]);
        player.showCurrentDialog();
        return true;
      }
    }
    for (int i = 0; i < chests.length; i++) {
      // Any chest within 40 px consumes the press, even one already opened, so no attack starts
      // next to it.
      if (near(chestPlaces[i][0], chestPlaces[i][1], 40)) {
        if (!chests[i].opened && chests[i].contents[0] != -1) {
          rewardDialogOpen = overlayActive = true;
          // rewards 7-9 are the +8 weapon stands: the weapon is bought on the purchase screen
          int index = chests[i].contents[2];
          scene.onRewardGet(chests[i], index, index >= 7);
          // onRewardGet may close rewardDialogOpen, and the weapon offer opens only if it stayed
          // open; reward index 7 gives offer 0.
          if (index >= 7 && rewardDialogOpen) {
            Sprite stand = new Sprite();
            stand.params = chests[i].contents;
            PurchaseScreen.openWeaponOffer(stand, index - 7);
          }
        }
        return true;
      }
    }
    if (gateX >= 0 && near(gateX, gateY, 40)) {
      stageSelect = true;
      // Lists every stage name as dialog id 18; the answer comes back through enterStage, and
      // stageSelect holds the world meanwhile.
      DialogBox.showDialog("前往", STAGE_NAMES, 156, 18, false);
      return true;
    }
    return false;
  }

  private static boolean near(int x, int y, int range) {
    return approxHypot(x - player.getPosX(), y - player.getPosY()) < range;
  }

  /** Keys 1, 3, 7, 9: the first page of PlayerCharacter.shortcuts (1 skill id, 2 bag slot). */
  private void useShortcut(int row) {
    int kind = PlayerCharacter.shortcuts[row][0];
    int target = PlayerCharacter.shortcuts[row][1];
    // An item is used only if canUseItem holds and the slot is filled, and the overlay plays only
    // when useItem reports success; skills 0..3 need canCast.
    if (kind == 2 && player.canUseItem && player.getEquipSlot(target) != null) {
      if (player.useItem(target, player)) {
        player.showOverlay(0, 13, false);
      }
    } else if (kind == 1 && target >= 0 && target < 4 && player.canCast) {
      castSkill(target);
    }
  }

  private void castSkill(int k) {
    Skills s = player.skills[k];
    // Checks run in order: learned (flagTable), ready, enough MP. A failing check leaves MP and
    // readiness untouched.
    if (flagTable[k] <= 0) {
      toast("尚未学会该技能。", 1, 30);
      return;
    }
    if (!s.isReady) {
      return;
    }
    int cost = player.skillCost(k);
    if (player.mp < cost) {
      toast("法力不足。", 1, 30);
      return;
    }
    // MP is paid and the skill marked not ready before its effect runs; the player is then held
    // for 8 frames.
    player.mp -= cost;
    s.isReady = false;
    int dir = player.getState();
    player.setHealthEffect(player.getPosition(), PlayerCharacter.moveTable[6][dir], true);
    castTicks = 8;
    int range = 60;
    // Skill 3 only plays its effect here and strikes nothing directly. Skill 2 hits everything
    // within 110 px around the player. Skills 0 and 1 hit within 60 px of a point castPower px
    // ahead.
    if (k == 3) {
      player.playSkill(3, 6, false);
      return;
    } else if (k == 2) {
      player.spawnAllDirections();
      range = 110;
    } else {
      player.playSkill(10, k + 2, true);
    }
    player.markSkill(k + 1);
    player.collectSkillEffects();
    player.paused = true;
    int cx = player.getPosX();
    int cy = player.getPosY();
    // Facing right at (200, 200) with castPower 40, the centre is (240, 200); a monster at (280,
    // 220) is approxHypot(40, 20) = 50 < 60 away, so it is hit.
    if (k < 2) {
      cx += STEP_X[dir] * castPower;
      cy += STEP_Y[dir] * castPower;
    }
    for (int i = 0; i < blockers.length; i++) {
      if (isEnemy(i) && approxHypot(blockers[i].getPosX() - cx, blockers[i].getPosY() - cy) < range) {
        playerStrike(i);
      }
    }
    player.clearSkillFlags();
    player.collectSkillEffects();
  }

  // ---------------------------------------------------------------- moving

  /** How far body can go (0..step) toward heading: heading << 12 | distance. */
  public int traceMove(Sprite body, int heading, int step) {
    Creature who = body.owner;
    // Uses the owner's position when the body has one, otherwise the sprite's own.
    int x = who != null ? who.getPosX() : body.x;
    int y = who != null ? who.getPosY() : body.y;
    int d = step;
    // The distance shrinks one pixel at a time from the full step until the spot is free, so a
    // wall 2 px away gives 2. The result packs the heading above bit 12: heading 3 with distance 2
    // gives 3 << 12 | 2 = 12290, so steps must stay below 4096.
    while (d > 0 && !free(who, x, y, x + STEP_X[heading] * d, y + STEP_Y[heading] * d)) {
      d--;
    }
    return heading << 12 | d;
  }

  public static void applyMoveCode(Creature c, int code) {
    // Unpacks traceMove's code and passes the signed step along each axis: 12290 gives 2 on x and
    // 0 on y.
    int heading = code >> 12;
    int d = code & 4095;
    c.setPosX(STEP_X[heading] * d);
    c.setPosY(STEP_Y[heading] * d);
  }

  /** Feet box 20x8: inside the room or a door passage, off the walls and other actors. */
  private static boolean free(Creature who, int x0, int y0, int x, int y) {
    // Only the player may step into door openings.
    boolean mayLeave = who == player;
    // All four corners of the 20x8 feet box must be walkable.
    if (!walkable(x - 10, y - 8, mayLeave) || !walkable(x + 10, y - 8, mayLeave) || !walkable(x - 10, y, mayLeave)
        || !walkable(x + 10, y, mayLeave)) {
      return false;
    }
    short[] w = WALLS[currentRoom];
    for (int i = 0; i < w.length; i += 4) {
      if (overlap(x - 10, y - 8, 20, 8, w[i], w[i + 1], w[i + 2], w[i + 3])) {
        return false;
      }
    }
    for (int i = 0; i < blockers.length; i++) {
      Fighter f = blockers[i];
      // Fighters block each other but not the pet, and the pet is not blocked by them. An overlap
      // already present at the start position does not block, so fighters that end up stacked can
      // walk apart.
      if (f != who && f != actorList[1] && who != actorList[1] && !f.isDead && !f.getPosition().removed
          && overlap(x - 10, y - 8, 20, 8, f.getPosX() - 10, f.getPosY() - 8, 20, 8)
          && !overlap(x0 - 10, y0 - 8, 20, 8, f.getPosX() - 10, f.getPosY() - 8, 20, 8)) {
        return false;
      }
    }
    for (int i = 0; i < chests.length; i++) {
      // A chest blocks a 24x12 box just above its spot.
      if (overlap(x - 10, y - 8, 20, 8, chestPlaces[i][0] - 12, chestPlaces[i][1] - 12, 24, 12)) {
        return false;
      }
    }
    return true;
  }

  private static boolean walkable(int x, int y, boolean mayLeave) {
    // The open floor is x 16..463 by y 16..383.
    if (x >= WALL && x < ROOM_W - WALL && y >= WALL && y < ROOM_H - WALL) {
      return true;
    }
    if (!mayLeave) {
      return false;
    }
    // Door characters are top, left, bottom, right; each opening spans x 208..271 on the top and
    // bottom walls and y 168..231 on the side walls.
    String doors = ROOMS[currentRoom][6];
    boolean midX = x >= ROOM_W / 2 - DOOR && x < ROOM_W / 2 + DOOR;
    boolean midY = y >= ROOM_H / 2 - DOOR && y < ROOM_H / 2 + DOOR;
    return (doors.charAt(0) == '1' && midX && y < WALL) || (doors.charAt(1) == '1' && midY && x < WALL)
        || (doors.charAt(2) == '1' && midX && y >= ROOM_H - WALL) || (doors.charAt(3) == '1' && midY && x >= ROOM_W - WALL);
  }

  private static boolean overlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    // Boxes that only touch at an edge do not overlap.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /** Leaving through a door: the next room of the stage, or the stage its exit side leads to. */
  private static void checkExit() {
    int x = player.getPosX();
    int y = player.getPosY();
    // Side 0 (up) when y < 10, 1 (left) when x < 12, 2 (down) when y > 398, 3 (right) when x >
    // 468, tested in that order.
    int side = y < 10 ? 0 : x < 12 ? 1 : y > ROOM_H - 2 ? 2 : x > ROOM_W - 12 ? 3 : -1;
    if (side < 0) {
      return;
    }
    int room = currentRoom;
    int back = (side + 2) % 4;
    // The room's exit side leads to the ROOM_EXITS stage. A locked stage pushes the player 20 px
    // back into the room.
    if (Integer.parseInt(ROOMS[room][5]) == side) {
      int stage = ROOM_EXITS[room];
      if (!unlocked(stage)) {
        player.setPosition(x + (side == 1 ? 20 : side == 3 ? -20 : 0), y + (side == 0 ? 20 : side == 2 ? -20 : 0));
        return;
      }
      // The entry room is the new stage's room whose exit leads back here, entered at its exit
      // door: leaving the town to the right (stage 1) lands in room 1 by its left door at (40,
      // 204).
      for (int r = 0; r < ROOMS.length; r++) {
        if (roomStage(r) == stage && ROOM_EXITS[r] == stageIndex) {
          enterAt(stage, r, Integer.parseInt(ROOMS[r][5]));
          return;
        }
      }
      // Without such a room, the stage's default entry is used.
      queueRequest(stage, -1, -1, -1, false, false);
      return;
    }
    // Otherwise the neighbour cell (x * 100 + y) in that direction is entered by its opposite
    // door: from room 1 (cell 0) going right, cell 100 is room 2, entered from the left. With no
    // neighbour, the player just stays at the edge.
    int cell = Integer.parseInt(ROOMS[room][3]);
    int next = cell + (side == 1 ? -100 : side == 3 ? 100 : side == 0 ? -1 : 1);
    for (int r = 0; r < ROOMS.length; r++) {
      if (roomStage(r) == stageIndex && Integer.parseInt(ROOMS[r][3]) == next) {
        enterAt(stageIndex, r, back);
        return;
      }
    }
  }

  /** Enters a room at the door on the given side. */
  private static void enterAt(int stage, int room, int side) {
    // Left door x 40, right 440, otherwise 240; top door y 56, bottom 372, otherwise 204. These
    // sit inside the walls and past checkExit's edge thresholds, so the player does not leave
    // again at once.
    int x = side == 1 ? WALL + 24 : side == 3 ? ROOM_W - WALL - 24 : ROOM_W / 2;
    int y = side == 0 ? WALL + 40 : side == 2 ? ROOM_H - WALL - 12 : ROOM_H / 2 + 4;
    queueRequest(stage, room, x, y, false, false);
  }

  // ---------------------------------------------------------------- fighters

  /** One AI step of a monster or the pet: the Fighter AI, plus the hits it lands. */
  static void fighterTick(Fighter f) {
    // A dead fighter only counts down its life; a fighter at 0 HP is killed before it acts.
    if (f.isDead) {
      f.tickLife();
      return;
    }
    f.updateEffects(frameTime);
    if (f.hp <= 0) {
      kill(f);
      return;
    }
    f.decayCooldown();
    // While cooling down, the fighter does nothing this frame.
    if (f.cooldown > 0) {
      return;
    }
    f.restoreSpeed();
    Creature foe = player;
    boolean follow = false;
    Fighter pet = actorList[1] instanceof Fighter && !actorList[1].isDead ? (Fighter) actorList[1] : null;
    // The pet picks the nearest live enemy under 150 px (approxHypot) and follows the player when
    // none is near. Other fighters go after the pet instead of the player only when the pet is
    // strictly closer.
    if (f == pet) {
      foe = null;
      int best = 150;
      for (int i = 0; i < blockers.length; i++) {
        int d = approxHypot(blockers[i].getPosX() - f.getPosX(), blockers[i].getPosY() - f.getPosY());
        if (isEnemy(i) && d < best) {
          best = d;
          foe = blockers[i];
        }
      }
      if (foe == null) {
        foe = player;
        follow = true;
      }
    } else if (pet != null && approxHypot(pet.getPosX() - f.getPosX(), pet.getPosY() - f.getPosY())
        < approxHypot(player.getPosX() - f.getPosX(), player.getPosY() - f.getPosY())) {
      foe = pet;
    }
    // While busy, the player is not pursued.
    if (busy && foe == player) {
      f.thinkAction(instance);
      return;
    }
    boolean couldMove = f.getCanMove();
    if (follow || f.attackTarget(instance, foe, 0, false)) {
      f.moveTowardTarget(instance, foe, follow);
    } else {
      f.thinkAction(instance);
    }
    int type = f.getPosition().typeId;
    // A hit lands on the frame canMove goes from true to false during this step; fighters of
    // sheets 17 and 19, and a pet that is only following, never strike here.
    if (!follow && couldMove && !f.getCanMove() && type != 17 && type != 19) {
      strike(f, foe);
    }
  }

  private static void strike(Fighter from, Creature to) {
    // attack is called on the target with the attacker, then a float text is placed above the
    // target's head.
    to.attack(instance, from);
    to.addFloatText(to.getPosX(), to.getPosY() - to.getHeight());
  }

  /** The Shooter boss and its minions run their own AI (onStart); the boss's melee lands here. */
  private static void bossTick(Shooter s) {
    if (s.isDead) {
      s.tickLife();
      return;
    }
    s.updateEffects(frameTime);
    if (s.hp <= 0) {
      kill(s);
      return;
    }
    Sprite body = s.getPosition();
    // The boss's melee needs state 4, action 1 with its animation finished, and the player not
    // busy, within rangeW horizontally and within rangeH of the point 8 px below the boss's y.
    if (s.state == 4 && body.action == 1 && body.finished && !busy
        && Math.abs(player.getPosX() - body.x) < s.rangeW && Math.abs(player.getPosY() - body.y - 8) < s.rangeH) {
      strike(s, player);
    }
    s.onStart();
    // the Shooter moves bodies (its summoned minions) by their sprite: keep the fighter on it
    if (body.x != s.getPosX() || body.y != s.getPosY()) {
      s.setPosition(body.x, body.y);
    }
  }

  private static void kill(Fighter f) {
    // Marked dead at once, so fighterTick and isEnemy skip it from now on.
    f.isDead = true;
    // A fallen pet is only hidden: its slot goes to state 4 and a revive becomes possible.
    if (f == actorList[1]) {
      f.getPosition().removed = true;
      if (Beast.fightIndex > -1) {
        Beast.slotState[Beast.fightIndex][0] = 4;
      }
      Beast.canRevive = true;
      toast("神兽倒下了。", 1, 40);
      return;
    }
    // Monsters play their death animation and fade out over their remaining life ticks.
    f.setAnimation(1, 2, true);
    f.getPosition().fading = true;
    f.lifeTicks = 2;
    int i = f.getPosition().queueId;
    // Rewards need the fighter's queueId to still point at itself; a stale id gives no reward.
    if (i < 0 || i >= blockers.length || blockers[i] != f) {
      return;
    }
    short[] m = MONSTERS[actorParams[i]];
    int gold = player.gold;
    // The toast shows addExp's return and the actual gold change, which may differ from the table
    // values.
    int exp = player.addExp(m[4]);
    player.addGold(m[5]);
    player.addQuestProgress(m[0], 1);
    toast("+" + exp + " 经验  +" + (player.gold - gold) + " 金钱", 2, 20);
    // A 20 % chance of one item of type 0, announced only if the bag takes it.
    if (randomRange(0, 99) < 20 && player.addItem(0, 0, 1)) {
      toast("获得" + Equipment.name(0, 0), 2, 30);
    }
    // Only a boss kill while beast slot 0 is still in state 0 does this.
    if (actorKinds[i] == 3 && Beast.slotState[0][0] == 0) {
      // the first boss gives the first beast; the others wait for activation
      beastControl.setState(0, 1, 1);
      for (int k = 1; k < Beast.slotState.length; k++) {
        if (Beast.slotState[k][0] == 0) {
          beastControl.setState(k, 2, 1);
        }
      }
      toast("神兽加入了队伍！|按#键召唤它。", 3, 80);
    }
  }

  public static void removeFromQueue(int queueId) {
    // Ids outside blockers are ignored.
    if (queueId >= 0 && queueId < blockers.length) {
      blockers[queueId].getPosition().removed = true;
    }
  }

  private static void projectileHits() {
    Vector v = projectiles.sprites;
    // The hit list forgets projectiles that ended or left state 2; a projectile still on the list
    // is skipped, so each deals one hit.
    for (int i = hitParticles.size() - 1; i >= 0; i--) {
      Particle p = (Particle) hitParticles.elementAt(i);
      if (!p.active || p.getState() != 2) {
        hitParticles.removeElementAt(i);
      }
    }
    for (int i = 0; i < v.size(); i++) {
      Particle p = (Particle) v.elementAt(i);
      if (p == null || !p.active || p.getState() != 2 || hitParticles.contains(p)) {
        continue;
      }
      Creature owner = p.getOwner();
      if (owner == null) {
        continue;
      }
      Creature victim = null;
      // Projectiles of fighters with targetMode 1 hit the player (not while busy), or else the
      // live pet; all others hit the first enemy in blockers order. Each projectile has at most
      // one victim.
      if (owner.targetMode == 1) {
        if (!busy && hits(p, player)) {
          victim = player;
        } else if (actorList[1] != null && !actorList[1].isDead && hits(p, actorList[1])) {
          victim = actorList[1];
        }
      } else {
        for (int k = 0; k < blockers.length && victim == null; k++) {
          if (isEnemy(k) && hits(p, blockers[k])) {
            victim = blockers[k];
          }
        }
      }
      if (victim != null) {
        victim.attack(instance, owner);
        victim.addFloatText(victim.getPosX(), victim.getPosY() - victim.getHeight());
        p.hit = true;
        hitParticles.addElement(p);
      }
    }
  }

  private static boolean hits(Particle p, Creature c) {
    // A hit box 36 px wide and 44 px high, centred 16 px above the creature's feet.
    return Math.abs(p.getX() - c.getPosX()) < 18 && Math.abs(p.getY() - (c.getPosY() - 16)) < 22;
  }

  /** Knockback (effects 106, 113): the target is pushed 16 px away from the attacker. */
  public void applyUnitAction(Creature attacker, Creature target) {
    // No push when both stand on the same spot. The push goes through traceMove, so walls and
    // other fighters cut it short.
    int heading = directionOf(target.getPosX() - attacker.getPosX(), target.getPosY() - attacker.getPosY());
    if (heading < 0) {
      return;
    }
    applyMoveCode(target, traceMove(target.getPosition(), heading, 16));
  }

  public static void refreshActors() {
    // Keeps actorKinds and actorParams as long as blockers after entries were added or removed
    // elsewhere. New entries get kind -1, neither NPC nor enemy. If the last fighter is the pet,
    // its queueId is set to its new index.
    int n = blockers.length;
    int[] kinds = new int[n];
    int[] params = new int[n];
    System.arraycopy(actorKinds, 0, kinds, 0, Math.min(n, actorKinds.length));
    System.arraycopy(actorParams, 0, params, 0, Math.min(n, actorParams.length));
    for (int i = actorKinds.length; i < n; i++) {
      kinds[i] = -1;
    }
    actorKinds = kinds;
    actorParams = params;
    if (n > 0 && blockers[n - 1] == actorList[1]) {
      blockers[n - 1].getPosition().queueId = n - 1;
    }
  }

  public static void resetPool() {
    // Clears the projectiles and the hit list together, so no stale hit record survives.
    projectiles.reset();
    hitParticles.removeAllElements();
  }

  /** Whether a fighter of the room other than the pet uses the sheet of beast slot. */
  public static boolean roomUsesBeastSheet(int slot) {
    Beast b = Beast.getSlot(slot);
    for (int i = 0; b != null && i < blockers.length; i++) {
      if (blockers[i] != actorList[1] && blockers[i].getPosition() != null
          && blockers[i].getPosition().typeId == b.typeId) {
        return true;
      }
    }
    return false;
  }

  public static void setDefaultSpeed(int speed) {
    playerSpeed = speed;
  }

  // ---------------------------------------------------------------- quests

  private static void beginQuest(int row) {
    // Example row 0: defeat 5 of sheet 10 for 500 gold, 60 EXP and three of item type 0 id 0,
    // handed in to dialog row 1.
    short[] q = QUESTS[row];
    player.startQuest(q[0], QUEST_TEXTS[row][0], QUEST_TEXTS[row][1], true);
    player.setQuestRequirements(new int[] { q[2] }, new int[] { 0 }, new int[] { q[3] }, new int[] { 0 });
    player.setQuestGoldReward(q[4]);
    player.setQuestExpReward(q[5]);
    player.addQuestReward(q[6], q[7], q[8]);
    player.setQuestNpc(q[1]);
  }

  /** The quest giver hands out his next quest, or takes a finished one. */
  private static void questTalk(int row) {
    // Quests already handed in (in the id list) are skipped. The first remaining quest of this
    // giver decides the talk: start it, hand it in when ready, or show its count. Only one quest
    // changes per talk.
    for (int k = 0; k < QUESTS.length; k++) {
      int id = QUESTS[k][0];
      if (QUESTS[k][1] != row || player.findQuestId(id) >= 0) {
        continue;
      }
      int index = player.findQuestIndex(id);
      if (index < 0) {
        beginQuest(k);
        toast("新任务：" + QUEST_TEXTS[k][0], 3, 60);
      } else if (player.isQuestReady(index)) {
        player.getQuestProgress(id);
        player.completeQuest();
        // The reward toast shows only once the quest id has moved into the handed-in list after
        // completeQuest.
        if (player.findQuestId(id) >= 0) {
          player.hint = null; // the elder's quests run one at a time
          toast("任务完成：" + QUEST_TEXTS[k][0] + "|+" + QUESTS[k][4] + " 金钱  +" + QUESTS[k][5] + " 经验", 3, 60);
        }
      } else {
        toast(QUEST_TEXTS[k][0] + "：" + player.quests[index].counts[0] + "/" + QUESTS[k][3], 1, 50);
      }
      // Markers update at once, so the next quest's marker shows right after a hand-in.
      updateQuestMarkers();
      return;
    }
  }

  private static void startQuest(int id) {
    for (int k = 0; k < QUESTS.length; k++) {
      // Used by readGame to rebuild saved quests from their ids.
      if (QUESTS[k][0] == id) {
        beginQuest(k);
      }
    }
  }

  /** Quest markers over the givers: 1 a quest to take, 2 one to hand in. */
  public static void updateQuestMarkers() {
    // For each NPC, the first of its quests not yet handed in decides: 1 if not started, 2 if
    // ready, none while in progress. The mark goes into the body's params as {0, mark}.
    for (int i = 0; i < blockers.length; i++) {
      if (i >= actorKinds.length || actorKinds[i] != 0) {
        continue;
      }
      int mark = 0;
      for (int k = 0; k < QUESTS.length; k++) {
        int id = QUESTS[k][0];
        if (QUESTS[k][1] == actorParams[i] && player.findQuestId(id) < 0) {
          int index = player.findQuestIndex(id);
          mark = index < 0 ? 1 : player.isQuestReady(index) ? 2 : 0;
          break;
        }
      }
      blockers[i].getPosition().params = mark > 0 ? new short[] { 0, (short) mark } : null;
    }
  }

  // ---------------------------------------------------------------- world drawing

  private void paintWorld(Graphics g) {
    Painter.resetClip(g);
    g.setColor(0x101010);
    g.fillRect(0, 0, 240, 320);
    // World coordinates shift by the camera: a point at x 300 with cameraX 240 is drawn at 60.
    int ox = -cameraX;
    int oy = -cameraY;
    g.setColor(STAGE_COLORS[stageIndex]);
    g.fillRect(ox, oy, ROOM_W, ROOM_H);
    g.setColor(0x303030);
    String doors = ROOMS[currentRoom][6];
    // Each border wall is drawn as two halves around its middle, and an open door leaves a 64 px
    // gap: the top wall with a door covers 0..207 and 272..479.
    for (int side = 0; side < 4; side++) {
      boolean open = doors.charAt(side) == '1';
      boolean across = side == 0 || side == 2;
      int len = across ? ROOM_W : ROOM_H;
      int gap = open ? DOOR : 0;
      int mid = len / 2;
      for (int part = 0; part < 2; part++) {
        int from = part == 0 ? 0 : mid + gap;
        int to = part == 0 ? mid - gap : len;
        if (across) {
          g.fillRect(ox + from, oy + (side == 0 ? 0 : ROOM_H - WALL), to - from, WALL);
        } else {
          g.fillRect(ox + (side == 1 ? 0 : ROOM_W - WALL), oy + from, WALL, to - from);
        }
      }
    }
    short[] w = WALLS[currentRoom];
    for (int i = 0; i < w.length; i += 4) {
      g.fillRect(ox + w[i], oy + w[i + 1], w[i + 2], w[i + 3]);
    }
    if (gateX >= 0) {
      g.setColor(0x60A0FF);
      g.fillRect(ox + gateX - 14, oy + gateY - 20, 28, 20);
    }
    Painter chest = Painter.images[22];
    for (int i = 0; i < chests.length; i++) {
      if (chest != null) {
        chest.drawFrame(false, -1, g, ox + chestPlaces[i][0], oy + chestPlaces[i][1], false, false, 0, 0, false);
      }
      // Opened or empty chests get a grey cover drawn over the chest frame.
      if (chests[i].opened || chests[i].contents[0] == -1) {
        g.setColor(0x404040);
        g.fillRect(ox + chestPlaces[i][0] - 12, oy + chestPlaces[i][1] - 20, 24, 20);
      }
    }
    if (blockers == null) {
      return;
    }
    // Sprites are drawn through DrawableSprite with the camera; float texts and the player's
    // effects come after, above them.
    DrawableSprite.drawAll(g, cameraX, cameraY);
    Painter.resetClip(g);
    for (int i = 0; i < blockers.length; i++) {
      blockers[i].drawFloatTexts(g, cameraX, cameraY);
    }
    player.drawFloatTexts(g, cameraX, cameraY);
    player.drawEffects(g, ox, oy);
  }
}
