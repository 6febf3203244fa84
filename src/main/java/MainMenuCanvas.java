/*
 * Drives and paints the menu overlays: a six-tab menu with status, bag, skill-tree, beast, shop,
 * system and artifact-crafting pages, plus the stage map, a standalone shop, reward prompts and a
 * beast panel. update reads keys and routes them to a per-page handler. paint draws that page from
 * the fields both share, chiefly menuIndex, cursor, column, row, subState and optionCount.
 * Handlers set dirty so paint rebuilds detail text once, and dialog answers return through
 * onDialogResult, which chains the next dialog. bindEngine must run before update or paint, and
 * loadImages fills the layout tables that paint reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas implements IndexTables, CommandListener {
    /**
     * Set by bindEngine and returned by getInstance. It stays null until bindEngine has run on
     * some instance, so getInstance is only useful after that call.
     */
    private static MainMenuCanvas instance;
    /**
     * The canvas, player and sprite helper are copied from GameCanvas by bindEngine; the
     * constructor leaves them null.
     */
    private GameCanvas canvas;
    private PlayerCharacter player;
    private DialogBox sprites;
    /**
     * When true, the strengthen and inlay previews add a heading, the socketed stone's description
     * and a line naming the stone that will be used up. bindEngine sets it back to true.
     */
    private boolean showEffects = true;
    /**
     * Scroll bar for the page's main list or grid, reconfigured through setupPanel whenever a page
     * is entered. paint passes cursor / 6 as its current position, so one step is one row of six
     * cells.
     */
    private ProgressBar scrollBar = new ProgressBar();
    /**
     * Second bar, configured for the bag page only, with nine steps.
     */
    private ProgressBar sideScrollBar = new ProgressBar();
    /**
     * First visible line of the bag page's side list. Moving down raises it so cursor -
     * scrollOffset stays below visibleRows(), and moving up lowers it to the cursor. paint draws
     * that list's cursor at 156 + (cursor - scrollOffset) * 26 and uses the same difference to
     * place the detail panel.
     */
    private int scrollOffset = 0;
    /**
     * One-shot request for paint to rebuild the detail text of the highlighted entry. Input
     * handlers set it on every move, and the painter clears it right before calling
     * DialogBox.setText, so the text is laid out once per change rather than on every frame.
     */
    private boolean dirty = false;
    /**
     * Which of two buttons is highlighted in the yes/no and quantity dialogs: true draws button 0
     * as selected. It also carries results: commitSkillPoints applies pending levels only while it
     * is true, and the strengthen roll stores its outcome here to pick the result message.
     */
    private boolean yesSelected = false;
    /**
     * Upgrades paid for but not yet applied, indexed by skill id. Nine entries match the skill ids
     * used in skillTreeIds, which run up to 14. commitSkillPoints either folds these into
     * skillLevels or refunds them, and always zeroes them afterwards.
     */
    private int[] pendingSkillLevels = new int[9];
    /**
     * True while the shortcut picker (subState 7) is up. paint then draws the tip window and the
     * shortcut bar in place of the item detail, and the skill tree hides its node cursor.
     */
    private boolean showingTip = false;
    /**
     * On the tabbed menu this is a FIRST_ORDER page id. In the system menu it is the highlighted
     * line, from 0 to menuLabels.length - 1. Setting it to -1 marks the system menu as closed.
     */
    public int menuIndex = 0;
    /**
     * Highlighted cell inside a page; -1 means focus is on the page header or tab strip. Its
     * meaning follows the page: bag grid index, skill node 0-11 (r * 3 + c), shop entry, crafting
     * slot or beast slot.
     */
    public int cursor = -1;
    /**
     * On the bag page, -2 means the equipped-item row is focused and -1 means the bag grid is
     * focused. On the skill page it selects the skill tree (0 or 1) and indexes skillTreeIds,
     * activeSkillFlags and navTable.
     */
    private int column = -1;
    /**
     * Highlighted line of the option popup, or -1 when no popup is shown; paintOptions draws
     * nothing while it is negative. In the shortcut picker it is the shortcut slot, four per bar
     * page. In the beast views it is the yes/no line, and in the system menu's two-record state it
     * picks the record.
     */
    private int row = -1;
    /**
     * On the bag page, the equipped slot (0-2) focused when column is -2. In the beast flows it is
     * the highlighted line of the second-level confirm page, 0 being the first (yes) line, and -1
     * while that page is closed.
     */
    private int sideRow = -1;
    /**
     * Index handed to player.getItem for the detail panel. Bag grid cells use cursor + 3, so
     * indices 0-2 belong to the equipped row, which the bag page reaches through sideRow. -1 means
     * there is nothing to describe.
     */
    private int hoverIndex;
    /**
     * False while input goes to the tab strip or the shop tabs, true once a page has taken the
     * focus. update uses it to choose between tab navigation and the page handler.
     */
    public static boolean menuActive = false;
    /**
     * Set while a message opened by this class is up (no money, discount card). handleShop ignores
     * input and the skill page skips its states until closeDialog or resetSelection clears it.
     */
    private boolean dialogOpen = false;
    /**
     * Set when an artifact craft is confirmed. While it is true the crafting page ignores its own
     * keys, leaving input to the dialog.
     */
    private boolean craftDialogOpen = false;
    /**
     * Set when a bag item's option popup opens. In the strengthen and inlay states (26-29) paint
     * keeps flushing the dialog layer and returns the page to state 0 once this is false again.
     */
    private boolean detailOpen = false;
    /**
     * True from showEnchantChoices until resetSelection; handleBag then only watches
     * DialogBox.result.
     */
    private boolean enchantChoiceOpen = false;
    /**
     * Mode number within the current page. Most values are the second column of an optionTable
     * row, so confirming an option writes the next state directly. 0 is plain browsing, and 15
     * shows the option popup on both the bag and skill pages.
     */
    public static int subState = 0;
    /**
     * Value of subState at the start of the current handleBeasts call.
     */
    private static int lastSubState = 0;
    private boolean itemSelected = false;
    /**
     * Slot the current action started from: bag grid index, shop entry, crafting slot or skill
     * node. resetSelection moves the cursor back to it, and paint outlines it while an item is
     * being moved (subState 1).
     */
    private int selectedSlot = -1;
    /**
     * Bag index that the bag options act on (equip, use, sell, exchange, discard, shortcut). It is
     * copied from the cursor when the popup opens and read in later frames, after the cursor may
     * have moved.
     */
    private int targetSlot = -1;
    /**
     * Labels for the stone choice dialog (id 1), in the same order as strengthenIds and
     * successRates. handleBag copies them and appends each success rate before showing them.
     */
    private static String[] strengthenStones = {"\u8d85\u7ea7\u5f3a\u5316\u77f3", "\u5927\u5f3a\u5316\u77f3",
            "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"};
    /**
     * Labels for the inlay stone dialog (id 2); choice i buys or uses inlayIds[i].
     */
    private static String[] inlayStones = {"\u9f99\u9cde:\u589e\u52a0\u95ea\u907f\u738715%",
            "\u7384\u6b66:\u589e\u52a0\u547d\u4e2d\u738750%", "\u6731\u96c0:\u589e\u52a0\u5438\u884010%",
            "\u767d\u864e:\u589e\u52a0\u66b4\u51fb\u738715%", "\u9752\u9f99:\u589e\u52a0\u51fb\u6655\u738720%",
            "\u91d1\u521a\uff1a\u52a0\u653b\u51fb\u529b20%"};
    /**
     * Two skill trees of twelve nodes each, laid out as four rows of three with node index r * 3 +
     * c. Each value is a skill id, and -1 marks an empty node. column picks the tree; skill 8
     * appears in both.
     */
    private static int[][] skillTreeIds = {{0, 4, -1, -1, 5, 7, 1, 6, 8, 2, 3, -1},
            {-1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13}};
    /**
     * Per node of tree 0, 1 marks an active skill and 0 a passive one. Active skills get cost and
     * cooldown lines and the shortcut option.
     */
    private static byte[][] activeSkillFlags = {{1, 0, -1, -1, 0, 0, 1, 0, 0, 1, 1, -1}};
    /**
     * Per node, the {up, down, left, right} next-node indexes for the skill cursor, where -1 keeps
     * the cursor in place; empty nodes have empty rows. From node 0 (row 0, column 0), down goes
     * to node 6, passing over the empty node 3, and right goes to node 1.
     */
    private static byte[][][] navTable = {{{-1, 6, -1, 1}, {-1, 4, 0, -1}, new byte[0], new byte[0], {1, 7, -1, 5},
            {-1, 8, 4, -1}, {0, 9, -1, 7}, {4, 10, 6, 8}, {5, -1, 7, -1}, {6, -1, -1, 10}, {7, -1, 9, -1}, new byte[0]}};
    /**
     * Counts 0, 1, 2 in the shop view, advancing every third frame while focus is on the shop
     * tabs.
     */
    private int blinkFrame = 0;
    /**
     * Top-left of the bag grid in the shop layout, set by paintShop and used to place the
     * move-source outline.
     */
    private int cursorBaseX;
    private int cursorBaseY;
    /**
     * Drawn cursor position, moved toward each frame's target by moveCursor.
     */
    private int cursorX;
    private int cursorY;
    /**
     * True makes the next cursor draw snap into place with the fixed style; false lets it slide 5
     * pixels per frame with the box style. Wrap-around moves set it true, so the cursor jumps
     * across the grid instead of sliding.
     */
    private boolean cursorInstant = true;
    /**
     * Option pages for loadPageSet: element 0 is the pageType that shapes the window, and the rest
     * index pageSlots. Page 1, {1, 2, 4, 5, 1}, yields the four options pageSlots[2], [4], [5] and
     * [1], that is {50, 34}, {52, 36}, {60, 38} and {16, 0}, with pageType 1.
     */
    private int[][] pageLayouts = {{0, 0, 1}, {1, 2, 4, 5, 1}, {1, 3, 4, 1}, {2, 2, 4, 1}, {3, 6, 4, 1}, {0, 17, 1},
            {2, 15, 16, 1}};
    /**
     * Option pairs {label id, next subState}. The label goes to getShortRow or drawSprite, and the
     * second value is written to subState when that option is confirmed; 0 closes the page.
     */
    private int[][] pageSlots = {{15, 41}, {16, 0}, {50, 34}, {51, 35}, {52, 36}, {60, 38}, {49, 33}, {12, 11}, {13, 3},
            {8, 5}, {17, 10}, {20, 28}, {19, 26}, {20, 29}, {10, 19}, {14, 16}, {11, 7}, {48, 32}};
    /**
     * Window shape for the beast option page. 0 is a titled window sized to pageTitle that also
     * shows gold and the fixed cost in states 35 and 36; 1 to 3 draw the small list window.
     */
    private static int pageType = -1;
    /**
     * Number of live rows in optionTable. The popups draw nothing when it is below 1, so setting
     * it to 0 closes a popup without clearing the table.
     */
    public static int optionCount = 0;
    /**
     * Shared option rows {label id, next subState, flag}. setOptions and loadPageSet overwrite the
     * first two columns, and rows past optionCount keep stale values.
     */
    private static int[][] optionTable = new int[10][3];
    /**
     * Title for pageType 0 windows; resetState empties it.
     */
    private static String pageTitle = "";
    /**
     * When true, the next paint of the bag's strengthen and inlay states, or of the reward dialog,
     * calls resumeDialog. resumeDialog and cancel clear it.
     */
    boolean pendingPreview = false;
    /**
     * Which flow resumeDialog restarts after a purchase: 1 strengthen preview, 2 inlay preview, 8
     * craft, 17 equip prompt for a reward. Dialog 4 also reads it: 8 charges for the missing
     * materials, and any other value charges craftCost for pendingItem.
     */
    private int dialogKind;
    /**
     * Gold for the current purchase: the craft fee set by confirmCraft, or a stone's base price
     * when a stone must be bought.
     */
    private int craftCost;
    /**
     * Item code type * 1000 + id currently in play: the stone to use or buy, the crafted recipe or
     * the reward. For example, 4009 is type 4, id 9.
     */
    private int pendingItem;
    /**
     * How many of pendingItem dialog 4 buys; every assignment in this class sets 1.
     */
    private int pendingCount;
    /**
     * Percent chance shown in the strengthen preview and tested by dialog 3's roll.
     */
    private int successRate;
    /**
     * Index into Equipment.recipes[0] of the artifact being crafted, used by materialCost,
     * craftWeapon and dialog 7.
     */
    private int craftTarget;
    /**
     * player.getItem index of the equipment being strengthened or inlaid: hoverIndex from the bag,
     * equipSlots[choice] from the equipment list, or 0 in the reward flow.
     */
    private int itemIndex;
    /**
     * Marks the reward flow started by onRewardGet. Result messages use dialog id 16 instead of
     * 15, and cancel ends the item menu with exitItemMenu instead of returning to the bag
     * selection.
     */
    private boolean isReforge = false;
    /**
     * Success rate per stone, in strengthenIds order. It is computed when the stone list opens and
     * read when a stone is chosen.
     */
    private int[] successRates;
    /**
     * Maps a choice in the equipment list dialogs (13, 14) to equipped slot 0-2, with empty slots
     * left out of the list.
     */
    private byte[] equipSlots;
    private static String[] yesNoOptions = {"\u662f", "\u5426"};
    private static String[] craftLabels = {"\u6253\u9020", "\u53d6\u6d88"};
    /**
     * Stone codes matching strengthenStones by index; each stone's Equipment.stoneRate decides its
     * success rate.
     */
    private static int[] strengthenIds = {4009, 4008, 4007, 4006};
    private static int[] inlayIds = {4000, 4001, 4002, 4003, 4004, 4005};
    /**
     * Frame counter for the shortcut bar's blinking red frame.
     */
    private byte blinkTick = 0;
    private String detailText;
    /**
     * One label id per system menu line. MENU_ACTIONS, indexed by the same line, says what
     * confirming the line does.
     */
    private static short[] menuLabels = {23, 24, 25, 26, 61, 27};
    /**
     * Map pan offsets in pixels. Scrolling keeps mapOffsetX between viewWidth - mapWidth +
     * mapMargin and mapMargin (likewise for Y), and the scroll arrows appear only while a further
     * step is possible.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    /**
     * Whole map size in pixels, from loadMap: 52 pixels per room less 2, plus a margin on each
     * side.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Visible map window, set to 126 by 95 by loadMap.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Whether the map is larger than the window on each axis; while false, that axis never pans.
     */
    private boolean canXScroll;
    private boolean canYScroll;
    private int mapMargin;
    /**
     * Number of entries in shopItems; the shop accepts a confirm only on a cursor below this.
     */
    private static short shopCount = 10;
    /**
     * Item codes for sale, built by loadShop.
     */
    private static short[] shopItems;
    /**
     * Quantity in the buy dialog, kept between 1 and 99, and held at 1 for items that cannot stack
     * or are equipment.
     */
    private static int buyCount = 1;
    /**
     * Quantity in the sell dialog, from 1 up to the stack count.
     */
    private static int sellCount = 1;
    /**
     * Price per unit shown in the quantity dialog, whose total is unitPrice * count.
     */
    private static int unitPrice;
    /**
     * True while the standalone shop from enterShop is open. paint then draws the shop outside the
     * tabbed menu, and loadLayout picks the shop's two layout rows.
     */
    public static boolean inShop = false;
    /**
     * True while the shop window is showing. Shop paint then also handles its keys, and the bag's
     * options offer selling.
     */
    private static boolean inShopView = false;
    private static boolean pendingClose = false;
    /**
     * Tab position 0-5; FIRST_ORDER[tabIndex] gives the page's menuIndex. Stepping wraps from 0
     * back to 5 and from 5 on to 0.
     */
    private static int tabIndex = 0;
    private static Image boardImage;
    /**
     * Number of artifact frames before the shared locked frame.
     */
    private static byte artifactCount = 5;
    /**
     * One frame per artifact slot plus one extra at index artifactCount, which is drawn for slots not
     * yet obtained.
     */
    private static Image[] artifactIcons = new Image[artifactCount + 1];
    /**
     * True while the beast panel shows the selected beast with portrait and option list rather
     * than the beast grid. openTab sets it when a beast is selected.
     */
    public static boolean inBossView = false;
    /**
     * Message queued by a beast action. The next beast paint shows it through setMessage and then
     * empties it.
     */
    private String toastText;
    /**
     * Rows chosen by loadLayout for the current page. Kind 0, {0, x, y, width, height, border,
     * fill}, draws a box; kind 1, {1, stat, x, y}, draws a stat sprite. x and y are relative to
     * the panel at (32, 58).
     */
    private static int[][] layoutBoard;
    /**
     * One entry per page: {menuIndex, first row in loadLayout's table, row count}.
     */
    private static int[][] layoutRegions;
    /**
     * Crafting grids, one per row: {rows * 100 + cols, x, y, width, height, x stride, y stride,
     * ...}.
     */
    private static int[][] layoutGrid;
    /**
     * Crafting cursor moves, {up, down, left, right} per slot; moving up from the top row gives
     * -1.
     */
    private static int[][] layoutLinks;
    /**
     * Bag grids in the packed format described in paint's bag page.
     */
    private static int[][] layoutBag;
    /**
     * Beast grid, in the same format as layoutBag.
     */
    private static int[][] layoutList;
    /**
     * Beast cursor moves, {up, down, left, right} per slot.
     */
    private static int[][] layoutBeastLinks;

    /**
     * Leaves the engine references null; bindEngine must be called before update or paint.
     */
    public MainMenuCanvas() {
        canXScroll = false;
        canYScroll = false;
        mapMargin = 10;
        toastText = "";
    }

    public static MainMenuCanvas getInstance() {
        return instance;
    }

    public final void bindEngine() {
        // Caches the engine's canvas, player and sprite helper, then publishes this object through
        // instance.
        canvas = GameCanvas.getInstance();
        player = GameCanvas.player;
        sprites = GameCanvas.sprites;
        instance = this;
        showEffects = true;
    }

    /**
     * One input step. It first refreshes the player and every blocker's animation, then routes
     * keys by priority: the tabbed menu (tab strip while menuActive is false, page handler
     * otherwise), map panning, the system menu, then the beast menu. Each branch ends the call, so
     * only one of them handles a frame.
     */
    public final void update() {
        // These two calls run on every call, before any menu input is read, whichever overlay is
        // open.
        player.reset();
        player.applyEquipment();
        // Blockers keep animating while menus are open; only Monster instances also run think.
        for (int i = 0; i < GameCanvas.blockers.length; i++) {
            Fighter fighter;
            if ((fighter = GameCanvas.blockers[i]) instanceof Monster) {
                ((Monster) fighter).think();
            }
            // Re-applying the current action keeps each fighter's body animation consistent
            // before its frame is stepped.
            fighter.getPosition().setFrame(fighter.getPosition().action, false);
            fighter.getPosition().updateFrame();
        }
        if (GameCanvas.menuOpen) {
            if (!menuActive) {
                // 4112 and 8256 step to the previous or next tab with wrap-around, put focus back
                // on the strip and reload the page's board rows, so paint draws the new page.
                if (GameCanvas.isKeyFired(4112)) {
                    cursor = -1;
                    dirty = true;
                    if (--tabIndex < 0) {
                        tabIndex = 5;
                    }
                    menuIndex = FIRST_ORDER[tabIndex];
                    loadLayout();
                } else if (GameCanvas.isKeyFired(8256)) {
                    cursor = -1;
                    dirty = true;
                    if (++tabIndex > 5) {
                        tabIndex = 0;
                    }
                    menuIndex = FIRST_ORDER[tabIndex];
                    loadLayout();
                } else if (GameCanvas.isKeyFired(33024)) {
                    if (menuIndex != 0 && (menuIndex != 7 || GameCanvas.player.beastCount > 0)) {
                        menuActive = true;
                        cursor = 0;
                    }
                    if (menuIndex == 4) {
                        optionCount = 0;
                        menuActive = true;
                        cursor = 0;
                        column = -1;
                    } else if (menuIndex == 2) {
                        column = 0;
                        cursor = 1;
                        dirty = true;
                    } else if (menuIndex == 8) {
                        DialogBox.closeText();
                        dirty = true;
                        column = 0;
                        cursor = 0;
                        refreshCraftCounts();
                        setupPanel(scrollBar, 1, 140, 6, Equipment.recipes[0].length);
                    } else if (menuIndex == 3) {
                        subState = 0;
                        row = -1;
                        sideRow = -1;
                        column = 0;
                        cursor = 0;
                        dirty = true;
                    }
                } else if (GameCanvas.isKeyFired(262144)) {
                    GameCanvas.menuOpen = false;
                    GameCanvas.overlayActive = false;
                    tabIndex = 0;
                    menuIndex = 0;
                    DialogBox.closeText();
                    System.gc();
                    GameCanvas.sleepMillis(100);
                }
                // These checks run on every frame the strip has focus, including the frame a page
                // is entered, since they sit inside the same branch after the key checks. So the
                // bag page is always entered with cursor -1 and column -2, focused on the equipped
                // row, and the shop reloads its goods. The bag bar has one step per row of six.
                if (menuIndex == 1) {
                    dirty = true;
                    sideRow = 0;
                    cursor = -1;
                    column = -2;
                    setupPanel(scrollBar, 1, 76, 1, PlayerCharacter.bagSize / 6);
                    setupPanel(sideScrollBar, 1, 76, 1, 9);
                    return;
                }
                if (menuIndex == 2) {
                    setupPanel(scrollBar, 1, 42, 1, 1);
                    return;
                }
                if (menuIndex == 7) {
                    dirty = true;
                    setupPanel(scrollBar, 1, 72, 4, 10);
                    return;
                }
                if (menuIndex == 4) {
                    loadShop(GameCanvas.shopIndex);
                    setupPanel(scrollBar, 1, 76, 1, PlayerCharacter.bagSize / 6);
                    dirty = true;
                    return;
                }
            } else {
                // A page with focus gets its keys here; pages 0, 6 and 7 take no input.
                switch (menuIndex) {
                    case 0:
                    case 6:
                    case 7:
                        return;
                    case 1:
                        handleBag();
                        return;
                    case 2:
                        // 技能页
                        if (!dialogOpen) {
                            if (subState == 0) {
                                // Without a confirm key, state 0 only navigates: 262144 leaves the
                                // page, the other four keys move through navTable, and any other
                                // frame returns with no change.
                                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                                    if (GameCanvas.isKeyFired(262144)) {
                                        cursor = -1;
                                        menuActive = false;
                                        DialogBox.closeText();
                                        break;
                                    }
                                    // Moving up from the top row (nodes 0-2), or from the tree
                                    // header, returns focus to the tab strip; lower nodes follow
                                    // navTable entry 0.
                                    if (GameCanvas.isKeyFired(16388)) {
                                        if (cursor == -1) {
                                            column = -1;
                                            menuActive = false;
                                            DialogBox.closeText();
                                        } else if (cursor > -1) {
                                            if (cursor < 3) {
                                                cursor = -1;
                                                column = -1;
                                                menuActive = false;
                                                DialogBox.closeText();
                                            } else if (navTable[column][cursor][0] != -1) {
                                                cursor = navTable[column][cursor][0];
                                            }
                                        }
                                        dirty = true;
                                        break;
                                    }
                                    // From the header, 33024 enters the tree at node 1; inside the
                                    // tree it follows navTable entry 1.
                                    if (GameCanvas.isKeyFired(33024)) {
                                        if (cursor > -1) {
                                            if (navTable[column][cursor][1] != -1) {
                                                cursor = navTable[column][cursor][1];
                                            }
                                        } else {
                                            cursor = 1;
                                        }
                                        dirty = true;
                                        break;
                                    }
                                    // On the header row, left and right switch between trees 0 and
                                    // 1 instead of moving between nodes.
                                    if (GameCanvas.isKeyFired(4112)) {
                                        if (cursor > -1) {
                                            if (navTable[column][cursor][2] != -1) {
                                                cursor = navTable[column][cursor][2];
                                            }
                                        } else {
                                            column = 1 - column;
                                        }
                                        dirty = true;
                                        break;
                                    }
                                    if (GameCanvas.isKeyFired(8256)) {
                                        if (cursor > -1) {
                                            if (navTable[column][cursor][3] != -1) {
                                                cursor = navTable[column][cursor][3];
                                            }
                                        } else {
                                            column = 1 - column;
                                        }
                                        dirty = true;
                                        break;
                                    }
                                    return;
                                }
                                // Confirm on a node picks the option set from its level. Learned
                                // and below 9 gives set 3 (targets 16, 7, 0) for an active skill
                                // and set 4 (16, 0) for a passive one; unlearned gives set 4;
                                // level 9 and active gives set 5 (7, 0); anything else gets set 6,
                                // which only closes. Target 16 leads to the learn check and 7 to
                                // the shortcut picker.
                                if (cursor > -1) {
                                    int skillId = skillTreeIds[column][cursor];
                                    boolean isActive = activeSkillFlags[column][cursor] == 1;
                                    boolean belowMax = GameCanvas.player.skillLevels[skillId] < 9;
                                    if (GameCanvas.player.skillLevels[skillId] > 0 && belowMax) {
                                        if (isActive) {
                                            setOptions(3);
                                        } else {
                                            setOptions(4);
                                        }
                                        subState = 15;
                                    } else if (GameCanvas.player.skillLevels[skillId] < 1 && belowMax) {
                                        setOptions(4);
                                        subState = 15;
                                    } else if (GameCanvas.player.skillLevels[skillId] > 0 && !belowMax && isActive) {
                                        setOptions(5);
                                        subState = 15;
                                    } else {
                                        setOptions(6);
                                        subState = 15;
                                    }
                                    row = 0;
                                    break;
                                }
                                return;
                            }
                            // The popup row wraps: with three options, moving down from row 2
                            // returns to row 0. Confirm copies the row's target into subState and
                            // closes the popup, and the checks below act on it in the same call;
                            // 262144 just closes it.
                            if (subState == 15) {
                                if (GameCanvas.isKeyFired(33024)) {
                                    row++;
                                    if (row > optionCount - 1) {
                                        row = 0;
                                    }
                                } else if (GameCanvas.isKeyFired(16388)) {
                                    row--;
                                    if (row < 0) {
                                        row = optionCount - 1;
                                    }
                                }
                                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                                    if (GameCanvas.isKeyFired(262144)) {
                                        subState = 0;
                                        optionCount = 0;
                                    }
                                } else {
                                    subState = optionTable[row][1];
                                    row = 0;
                                    optionCount = 0;
                                }
                                // Learning first checks the prerequisite. If it is unlearned, its
                                // name is shown and the page returns to state 0; otherwise the
                                // cost confirm opens with yes highlighted.
                                if (subState == 16) {
                                    int skillId = skillTreeIds[column][cursor];
                                    boolean learnable = true;
                                    if (findUnlock(skillId) > -1) {
                                        GameCanvas.setMessage("\u9700\u8981\u5148\u5b66\u4e60"
                                                + Skills.skillNames[findUnlock(skillId)], 1, 0);
                                        learnable = false;
                                    }
                                    if (learnable) {
                                        subState = 2;
                                        yesSelected = true;
                                        optionCount = 0;
                                        break;
                                    }
                                    dirty = true;
                                    subState = 0;
                                    break;
                                }
                                // The shortcut picker starts on slot 0.
                                if (subState == 7) {
                                    showingTip = true;
                                    row = 0;
                                    break;
                                }
                                if (subState == 0) {
                                    optionCount = 0;
                                    break;
                                }
                                return;
                            }
                            // The cost confirm flips between yes and no with 16388 or 33024;
                            // 262144 backs out to state 0, and any other key returns with no
                            // change.
                            if (subState == 2) {
                                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                                    if (GameCanvas.isKeyFired(262144)) {
                                        cursorInstant = true;
                                        DialogBox.closeText();
                                        dirty = true;
                                        subState = 0;
                                        break;
                                    }
                                    if (!GameCanvas.isKeyFired(16388) && !GameCanvas.isKeyFired(33024)) {
                                        return;
                                    }
                                    yesSelected = !yesSelected;
                                    break;
                                }
                                // The price is Skills.scaledPower for the next level, so a skill
                                // at level 3 costs scaledPower(id, 4); paint shows the same
                                // figure.
                                if (yesSelected) {
                                    int skillId = skillTreeIds[column][cursor];
                                    int cost = Skills.scaledPower(skillId, GameCanvas.player.skillLevels[skillId] + 1);
                                    // Short of gold, the no-money dialog opens and the page stays
                                    // in state 2.
                                    if (GameCanvas.player.gold < cost) {
                                        selectedSlot = cursor;
                                        showNoMoney();
                                    } else {
                                        GameCanvas.player.spendGold(cost);
                                        // The level is raised through pendingSkillLevels and
                                        // committed at once. yesSelected is still true here, so
                                        // commitSkillPoints adds to skillLevels instead of
                                        // refunding.
                                        pendingSkillLevels[skillId]++;
                                        dirty = true;
                                        commitSkillPoints();
                                        subState = 0;
                                    }
                                } else {
                                    subState = 0;
                                }
                                cursorInstant = true;
                                break;
                            }
                            // Shortcut slots wrap within groups of four: moving left from slot 4
                            // goes to 7, and right from 3 goes to 0. Confirm writes the node's
                            // skill into the slot through applySlot(1).
                            if (subState == 7) {
                                if (GameCanvas.isKeyFired(4112)) {
                                    if (row % 4 == 0) {
                                        row += 3;
                                    } else {
                                        row--;
                                    }
                                } else if (GameCanvas.isKeyFired(8256)) {
                                    if (row % 4 == 3) {
                                        row -= 3;
                                    } else {
                                        row++;
                                    }
                                }
                                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                                    if (GameCanvas.isKeyFired(262144)) {
                                        subState = 0;
                                        showingTip = false;
                                    }
                                    return;
                                }
                                applySlot(1);
                                subState = 0;
                                showingTip = false;
                                break;
                            }
                        }
                        return;
                    case 3:
                        handleBeasts();
                        return;
                    case 4:
                        handleShop();
                        return;
                    case 5:
                        handleSystemMenu();
                        break;
                    case 8:
                        // 神器打造页
                        if (!craftDialogOpen) {
                            // Crafting state 0: 262144 leaves the page, and the four moves follow
                            // layoutLinks. Moving up from the top row yields -1, which hands focus
                            // back to the tab strip.
                            if (subState == 0) {
                                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                                    if (GameCanvas.isKeyFired(262144)) {
                                        craftDialogOpen = false;
                                        scrollOffset = 0;
                                        cursorInstant = true;
                                        cursor = -1;
                                        menuActive = false;
                                        DialogBox.closeText();
                                    } else if (GameCanvas.isKeyFired(33024)) {
                                        DialogBox.closeText();
                                        cursor = layoutLinks[cursor][1];
                                        dirty = true;
                                    } else if (GameCanvas.isKeyFired(16388)) {
                                        dirty = true;
                                        cursor = layoutLinks[cursor][0];
                                        if (cursor < 0) {
                                            column = -1;
                                            menuActive = false;
                                            DialogBox.closeText();
                                        }
                                    } else if (GameCanvas.isKeyFired(4112)) {
                                        DialogBox.closeText();
                                        dirty = true;
                                        cursor = layoutLinks[cursor][2];
                                    } else if (GameCanvas.isKeyFired(8256)) {
                                        DialogBox.closeText();
                                        dirty = true;
                                        cursor = layoutLinks[cursor][3];
                                    }
                                } else if (cursor > -1) {
                                    // An artifact state of 0 means it is obtained, so
                                    // crafting is allowed. The confirm dialog itself is opened
                                    // from paintCrafting when subState is 20.
                                    if (PlayerCharacter.equipFlags[column][cursor] == 0) {
                                        craftDialogOpen = true;
                                        craftTarget = cursor;
                                        subState = 20;
                                        selectedSlot = cursor;
                                        dirty = false;
                                        cursorInstant = false;
                                        yesSelected = true;
                                    } else {
                                        GameCanvas.setMessage("\u672a\u83b7\u5f97\u6b64\u9875|"
                                                + Equipment.craftNames[cursor], 1, 0);
                                    }
                                }
                                // Key state is cleared after every pass through state 0, whichever
                                // key was handled.
                                GameCanvas.clearKeys();
                                break;
                            }
                            // 262144 during state 20 drops the pending craft before paintCrafting
                            // opens its dialog.
                            if (subState == 20 && GameCanvas.isKeyFired(262144)) {
                                subState = 0;
                                craftDialogOpen = false;
                                dirty = true;
                                cursorInstant = true;
                                return;
                            }
                        }
                        return;
                    default:
                        break;
                }
            }
            return;
        }
        // Map view: while isKeyActive reports a direction the map pans 5 pixels per call, and
        // 262144 or key 1 leaves. With 3 columns, mapWidth is 3 * 52 - 2 + 20 = 174, so X pans
        // between 126 - 174 + 10 = -38 and 10.
        if (GameCanvas.mapOpen) {
            if (!GameCanvas.isKeyFired(262144) && !GameCanvas.isKeyFired(1)) {
                if (GameCanvas.isKeyActive(16388)) {
                    if (canYScroll && mapOffsetY < mapMargin) {
                        mapOffsetY += 5;
                        return;
                    }
                } else if (GameCanvas.isKeyActive(33024)) {
                    if (canYScroll && mapOffsetY > viewHeight - mapHeight + mapMargin) {
                        mapOffsetY -= 5;
                        return;
                    }
                } else if (GameCanvas.isKeyActive(4112)) {
                    if (canXScroll && mapOffsetX < mapMargin) {
                        mapOffsetX += 5;
                        return;
                    }
                } else if (GameCanvas.isKeyActive(8256) && canXScroll
                        && mapOffsetX > viewWidth - mapWidth + mapMargin) {
                    mapOffsetX -= 5;
                }
                return;
            }
            // Leaving the map goes back to the system menu if that is where the map was opened;
            // otherwise the game resumes.
            if (GameCanvas.systemMenuOpen) {
                GameCanvas.needsRepaint = true;
                GameCanvas.stageInfo = null;
                GameCanvas.mapOpen = false;
            } else {
                canvas.resumeGame();
            }
        } else {
            if (GameCanvas.systemMenuOpen) {
                handleSystemMenu();
                return;
            }
            // Outside the tabbed menu, the beast menu takes focus on its first frame, on slot 0.
            if (GameCanvas.beastMenuOpen) {
                if (!menuActive) {
                    menuActive = true;
                    subState = 0;
                    row = -1;
                    dirty = true;
                    cursor = 0;
                }
                if (inBossView) {
                    // The selected beast's options are reloaded from page 1 on every call: targets
                    // 34, 36, 38 and 0, so optionCount is 4 whatever an earlier page left.
                    loadPageSet(1);
                    if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                        // 262144 closes the upgrade confirm if one is up, otherwise the whole
                        // beast menu; 2048 closes the menu only from state 0.
                        if (GameCanvas.isKeyFired(262144)) {
                            if (row > -1) {
                                row = -1;
                            }
                            if (subState >= 1) {
                                row = -1;
                                optionCount = 0;
                                subState = 0;
                            } else {
                                GameCanvas.overlayActive = false;
                                GameCanvas.beastMenuOpen = false;
                                inBossView = false;
                                GameCanvas.beastImage = null;
                                closeMenu();
                            }
                        } else if (GameCanvas.isKeyFired(2048) && subState == 0) {
                            GameCanvas.overlayActive = false;
                            GameCanvas.beastMenuOpen = false;
                            inBossView = false;
                            GameCanvas.beastImage = null;
                            closeMenu();
                        } else if (GameCanvas.isKeyFired(16388)) {
                            if (row == -1) {
                                cursor = --cursor < 0 ? optionCount - 1 : cursor;
                            } else {
                                row = row == 1 ? 0 : 1;
                            }
                        } else if (GameCanvas.isKeyFired(33024)) {
                            if (row == -1) {
                                cursor = ++cursor > optionCount - 1 ? 0 : cursor;
                            } else {
                                row = row == 1 ? 0 : 1;
                            }
                        }
                    } else if (subState != 0) {
                        if (row == 0) {
                            if (player.gold >= 1000) {
                                toastText = "\u795e\u517d\u5df2\u5347\u7ea7\uff01";
                                if (PlayerCharacter.getSelectedIndex() > -1) {
                                    GameCanvas.beastControl.handleAction(3, PlayerCharacter.getSelectedIndex());
                                }
                                dirty = true;
                                player.spendGold(1000);
                            } else {
                                PurchaseScreen.openItemType(0);
                            }
                            resetState();
                        }
                        row = -1;
                        subState = 0;
                    } else {
                        if (cursor < 0) {
                            return;
                        }
                        if ((subState = optionTable[cursor][1]) == 34) {
                            if (PlayerCharacter.getSelectedIndex() > -1) {
                                GameCanvas.beastControl.handleAction(1, PlayerCharacter.getSelectedIndex());
                            }
                            inBossView = false;
                            resetState();
                        } else if (subState == 0) {
                            GameCanvas.overlayActive = false;
                            GameCanvas.beastMenuOpen = false;
                            inBossView = false;
                            GameCanvas.beastImage = null;
                            closeMenu();
                        } else if (subState == 38) {
                            inBossView = false;
                            row = -1;
                            optionCount = 0;
                            cursor = 0;
                            subState = 0;
                        } else if (subState == 36) {
                            row++;
                        }
                    }
                    yesSelected = row == 0;
                    return;
                }
                handleBeasts();
            }
        }
    }

    /**
     * Draws the overlay in the same priority order as update: tabbed menu, map, system menu,
     * standalone shop, reward dialog, then the beast panel.
     */
    public final void paint(Graphics graphics) {
        if (GameCanvas.menuOpen) {
            paintBackground(graphics, 32, 58, 176, 204);
            // Six tabs, 26 pixels apart. The current one is drawn raised, with a marker that
            // changes form once the page has focus.
            int[] tabIcons = {0, 1, 2, 3, 4, 5};
            graphics.setColor(0);
            for (int i = 0; i < 6; i++) {
                Painter.setClip(graphics, 37 + i * 26, 58, 26, 15);
                if (FIRST_ORDER[i] == menuIndex) {
                    sprites.drawTab(graphics, 42 + i * 26, 58, tabIcons[i]);
                    if (menuActive) {
                        sprites.drawMarkerFrame(graphics, 50 + i * 26, 73, 3, 1, false, false);
                    } else {
                        sprites.drawMarker(graphics, 50 + i * 26, 73, 3, false, false);
                    }
                } else {
                    sprites.drawFrameImage(graphics, 54 + tabIcons[i], 3, 44 + i * 26, 60, 0, 0);
                }
            }
            Painter.resetClip(graphics);
            // Board rows are drawn only when the page's layoutRegions entry has some; loadLayout
            // filled layoutBoard for the same menuIndex.
            int region = 0;
            while (region < layoutRegions.length) {
                if (menuIndex != layoutRegions[region][0]) {
                    region++;
                    continue;
                }
                if (layoutRegions[region][2] > 0) {
                    paintLayout(graphics, layoutBoard);
                }
                break;
            }
            switch (menuIndex) {
                // Page 0 shows two fixed markers and the player's gold; its stats come from the
                // board rows through paintLayout.
                case 0:
                    sprites.drawMarkerFrame(graphics, 53, 87, 1, 0, false, false);
                    Painter.resetClip(graphics);
                    sprites.drawMarkerFrame(graphics, 63, 218, 2, 2, false, false);
                    sprites.drawMarkerFrame(graphics, 91, 218, 2, 3, false, false);
                    DialogBox.drawNumber(graphics, GameCanvas.player.gold, 170, 219, 2, 1);
                    return;
                case 1: {
                    // 背包页
                    int detailY;
                    // The detail panel sits at y 75 when the focus is low on the page and at y 179
                    // otherwise. On the grid, cursor 8 (second row) puts it at 75 and cursor 4 at
                    // 179. On the side list it is at 75 unless the cursor is on the first visible
                    // line.
                    if (column > -1) {
                        if (cursor - scrollOffset > 0) {
                            detailY = 75;
                        } else {
                            detailY = 179;
                        }
                    } else if (cursor > 6) {
                        detailY = 75;
                    } else {
                        detailY = 179;
                    }
                    // Each layoutBag entry packs rows * 100 + cols into element 0. For example
                    // 406 means 4 rows of 6 slots, placed at offset (1,2), size (3,4) and stride
                    // (5,6).
                    int gridCount = layoutBag.length;
                    for (int grid = 0; grid < gridCount; grid++) {
                        int rows = layoutBag[grid][0] / 100;
                        int cols = layoutBag[grid][0] % 100;
                        for (int r = 0; r < rows; r++) {
                            for (int c = 0; c < cols; c++) {
                                DialogBox.fillBordered(graphics, 32 + layoutBag[grid][1] + layoutBag[grid][5] * c,
                                        58 + layoutBag[grid][2] + layoutBag[grid][6] * r, layoutBag[grid][3],
                                        layoutBag[grid][4], 0, 13682879);
                            }
                        }
                    }
                    // The equipped row shows bag slots 0 to cols - 1 of the first grid, which is
                    // three icons for the 103 entry.
                    for (int r = 0; r < layoutBag[0][0] / 100; r++) {
                        for (int c = 0; c < layoutBag[0][0] % 100; c++) {
                            int x = 32 + layoutBag[0][1] + layoutBag[0][5] * c;
                            int y = 58 + layoutBag[0][2] + layoutBag[0][6] * r;
                            int slot = c + 0;
                            Painter.setClip(graphics, x - 1, y - 1, 19, 19);
                            if (GameCanvas.player.getBagSlot(slot) != null) {
                                if (player.getBagSlot(slot) != null) {
                                    canvas.drawIcon(graphics, GameCanvas.player.getBagSlot(slot).getIcon(), x + 1,
                                            y + 1, GameCanvas.player.getBagSlot(slot).getType());
                                }
                            }
                        }
                    }
                    Painter.resetClip(graphics);
                    paintBagItems(graphics, 32 + layoutBag[1][1] + 1, 58 + layoutBag[1][2] + 1);
                    // The grid row, cursor / 6, is what the scroll bar shows.
                    scrollBar.draw(graphics, 186, 154, cursor / 6);
                    if (cursor > -1 && column == -1) {
                        // Grid cells map to getItem index cursor + 3. Past the fourth row the grid
                        // scrolls so that the cursor row is drawn last: cursor 31 is drawn at cell
                        // 18 + 31 % 6 = 19, row 3, column 1.
                        hoverIndex = cursor + 3;
                        int visible;
                        if ((visible = cursor) >= 24) {
                            visible = 18 + visible % 6;
                        }
                        int x = 61 + visible % 6 * 19 + 1;
                        int y = 156 + visible / 6 * 19 + 1;
                        moveCursor(x, y);
                        if (optionCount < 1 && subState <= 1) {
                            drawCursor(graphics, cursorX, cursorY, 20, 20);
                        }
                        // While an item is being moved, the source cell is outlined after shifting
                        // it by the rows scrolled, cursor / 6 - 3 once cursor reaches 24. With
                        // cursor 30 and selectedSlot 14 the shift is two rows, giving slot 2 on
                        // visible row 0. The outline is drawn only when slot / 6 falls in 0-3.
                        if (subState == 1) {
                            int slot;
                            int slotRow;
                            if ((slotRow = (slot = selectedSlot - ((cursor >= 24 ? cursor / 6 : 3) - 3) * 6) / 6) > -1
                                    && slotRow < 4) {
                                int slotX = cursorBaseX + slot % 6 * 19;
                                int slotY = cursorBaseY + slot / 6 * 19;
                                sprites.drawCursorBox(graphics, slotX, slotY, 20, 20);
                            }
                        } else if (subState > 1) {
                            drawCursor(graphics, x, y, 20, 20);
                        }
                    } else if (cursor > -1 && column > -1) {
                        // Side list rows are 26 pixels apart from y 156, counted from
                        // scrollOffset.
                        hoverIndex = cursor;
                        drawCursor(graphics, 61, 156 + (cursor - scrollOffset) * 26, 132, 24);
                    } else {
                        hoverIndex = -1;
                        // With the cursor off the grid, any column above -2 outlines the header
                        // button. Column -2 outlines the focused equipped slot, 38 pixels apart,
                        // and hoverIndex then names that slot.
                        if (menuActive) {
                            if (column > -2) {
                                drawCursor(graphics, 101, 137, 63, 18);
                            } else if (sideRow > -1) {
                                hoverIndex = sideRow;
                                drawCursor(graphics, 73 + sideRow % 5 * 38, 110, 20, 20);
                            }
                        }
                    }
                    // Set after every bag paint, so a slide lasts one frame: the next paint snaps
                    // to the target unless a move clears the flag again.
                    cursorInstant = true;
                    if (showingTip) {
                        paintTip(graphics, GameCanvas.getShortRow(29), 118, 58);
                        paintShortcutBar(graphics, 67, 180);
                    } else if (optionCount <= 0) {
                        // The hovered item's text is laid out only when dirty, but its panel is
                        // flushed on every frame.
                        if (hoverIndex != -1 && GameCanvas.player.getItem(hoverIndex) != null) {
                            if (dirty) {
                                dirty = false;
                                showItemDetail(GameCanvas.player.getItem(hoverIndex), 49, detailY + 5, 144, 46);
                            }
                            sprites.drawPanel(graphics, 44, detailY, 154, 56, 0);
                            sprites.flush(graphics);
                        }
                    }
                    // In the shop view the sell quantity dialog takes the option popup's place.
                    if (!inShopView) {
                        paintOptions(graphics);
                    } else {
                        paintQuantityDialog(graphics, 9, sellCount, new int[]{23, 22}, yesSelected ? 0 : 1);
                    }
                    // States 9, 19 and 3 draw a dialog over the bag: the sell quantity window,
                    // then confirms whose texts come from dialogTexts, each highlighting according
                    // to yesSelected.
                    if (subState == 9) {
                        paintQuantityDialog(graphics, 9, sellCount, new int[]{23, 22}, yesSelected ? 0 : 1);
                        break;
                    }
                    if (subState == 19) {
                        paintConfirm(graphics, GameCanvas.dialogTexts[20], new int[]{23, 22}, yesSelected ? 0 : 1, -1);
                        break;
                    }
                    if (subState == 3) {
                        paintConfirm(graphics, GameCanvas.dialogTexts[3], new int[]{23, 22}, yesSelected ? 0 : 1, -1);
                        break;
                    }
                    // Sub-states 26-29 are the strengthen and inlay flows. They keep the frame
                    // flushing, and drop back to 0 once the detail popup has closed.
                    if (subState != 26 && subState != 29 && subState != 28 && subState != 27) {
                        return;
                    }
                    if (pendingPreview) {
                        resumeDialog();
                    }
                    sprites.flush(graphics);
                    if (!detailOpen) {
                        subState = 0;
                    }
                    return;
                }
                case 2: {
                    // 技能页
                    int detailY;
                    // The skill detail panel sits at y 89 for nodes in the lower two rows (index
                    // above 5) and at y 189 otherwise.
                    if (cursor > 5) {
                        detailY = 89;
                    } else {
                        detailY = 189;
                    }
                    // The detail markup is built once per dirty flag: name, level out of 9, cost
                    // and cooldown for active skills, then a heading and the description filled
                    // with a value. An unlearned skill shows its level-1 value and a learned one
                    // its current level; Skills.skillValue is called with skillId + 1.
                    if (dirty && cursor > -1) {
                        dirty = false;
                        int skillId = skillTreeIds[column][cursor];
                        boolean isActive = activeSkillFlags[column][cursor] == 1;
                        detailText = "";
                        detailText = detailText + Skills.skillNames[skillId];
                        detailText = detailText + "`sR`c0aa90a" + GameCanvas.player.skillLevels[skillId] + "/" + 9
                                + "`d";
                        if (isActive) {
                            detailText = detailText + "\n\u6d88\u8017\uff1a`c0aa90a"
                                    + GameCanvas.player.skillCost(skillId) + "`d";
                            detailText = detailText + "\t\u51b7\u5374\uff1a`c0aa90a"
                                    + GameCanvas.player.skillCooldown(skillId) + "\u79d2" + "`d";
                            detailText = detailText
                                    + "\n`cff0000\u4e3b\u52a8\u6280\uff0c\u53ef\u4ee5\u8bbe\u7f6e\u5230\u5feb\u6377\u680f`d";
                        } else {
                            detailText = detailText
                                    + "\n`cff0000\u88ab\u52a8\u6280\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u5230\u5feb\u6377\u680f`d";
                        }
                        String value;
                        if (GameCanvas.player.skillLevels[skillId] < 1) {
                            detailText = detailText + "\n`cff0000\u4e0b\u4e00\u7ea7\uff1a`d\n";
                            value = "" + Skills.skillValue(skillId + 1, 1);
                        } else {
                            if (GameCanvas.player.skillLevels[skillId] > 8) {
                                detailText = detailText + "\n`ceb9745\u6700\u9ad8\u7ea7\uff1a`d\n";
                            } else {
                                detailText = detailText + "\n\u5f53\u524d\u7b49\u7ea7\uff1a`d\n";
                            }
                            value = "" + Skills.skillValue(skillId + 1, GameCanvas.player.skillLevels[skillId]);
                        }
                        detailText = detailText + Skills.descriptions[skillId];
                        DialogBox.setTextWithValue(null, detailText, value, 48, detailY + 5, 144, 46, 0, false);
                    }
                    // While a modal dialog is open, only the dialog layer is flushed over the
                    // tree.
                    DialogBox.drawBox(graphics, 57, 88, 124, 136, 11563891);
                    paintSkillTree(graphics, 77, 96, column != 1 ? 0 : 1);
                    if (dialogOpen) {
                        sprites.flush(graphics);
                        break;
                    }
                    if (cursor > -1) {
                        sprites.drawDetailFrame(graphics, 43, detailY, 154, 0);
                        sprites.flush(graphics);
                    }
                    // The cost is drawn in 16711680 when it exceeds the player's gold. The confirm
                    // still accepts, and update then shows the no-money dialog.
                    if (subState == 2 && column > -1) {
                        int skillId = skillTreeIds[column][cursor];
                        int cost = Skills.scaledPower(skillId, GameCanvas.player.skillLevels[skillId] + 1);
                        paintConfirm(graphics, "\u8d39\u7528\uff1a" + cost, new int[]{23, 22}, yesSelected ? 0 : 1,
                                cost > GameCanvas.player.gold ? 16711680 : -1);
                    }
                    if (showingTip) {
                        paintTip(graphics, GameCanvas.getShortRow(29), 118, 58);
                        paintShortcutBar(graphics, 67, 180);
                    }
                    paintOptions(graphics);
                    return;
                }
                case 3:
                    paintBeastList(graphics);
                    return;
                case 4:
                    paintShop(graphics);
                    return;
                case 5:
                    paintSystemMenu(graphics);
                    break;
                case 7:
                    return;
                case 8:
                    paintCrafting(graphics);
                    return;
                default:
                    break;
            }
            return;
        }
        if (GameCanvas.mapOpen && GameCanvas.stageIndex > -1) {
            paintMap(graphics);
            return;
        }
        if (GameCanvas.systemMenuOpen) {
            paintSystemMenu(graphics);
            return;
        }
        if (inShop) {
            if (inShopView) {
                paintBackground(graphics, 32, 58, 176, 204);
                paintShop(graphics);
            }
            return;
        }
        // While the reward dialog is up only the dialog layer is drawn, after any flow paused for
        // a purchase has been resumed.
        if (GameCanvas.rewardDialogOpen) {
            if (pendingPreview) {
                resumeDialog();
            }
            sprites.flush(graphics);
            return;
        }
        if (GameCanvas.beastMenuOpen) {
            paintBeastPanel(graphics);
        }
    }

    /**
     * Label for an attribute type code. Several codes share one label, and unknown codes return
     * null, which string concatenation prints as "null".
     */
    public static String getAttrName(int type) {
        String name;
        switch (type) {
            case 1:
            case 18:
                name = "\u653b\u51fb";
                break;
            case 2:
            case 19:
                name = "\u9632\u5fa1";
                break;
            case 3:
                name = "\u4f53\u529b";
                break;
            case 4:
                name = "\u529b\u91cf";
                break;
            case 5:
                name = "\u654f\u6377";
                break;
            case 6:
            case 14:
            case 17:
                name = "\u751f\u547d";
                break;
            case 8:
                name = "\u66b4\u51fb\u7387";
                break;
            case 9:
                name = "\u66b4\u51fb\u529b";
                break;
            case 10:
                name = "\u5438\u8840";
                break;
            case 11:
                name = "\u95ea\u907f";
                break;
            case 12:
                name = "\u547d\u4e2d";
                break;
            case 13:
                name = "\u94f6\u4e24";
                break;
            case 15:
                name = "\u7cbe\u529b\u56de\u590d";
                break;
            case 16:
                name = "\u7ecf\u9a8c";
                break;
            case 20:
                name = "\u4e2d\u6bd2";
                break;
            case 21:
                name = "\u51fb\u6655";
                break;
            case 22:
                name = "\u4f24\u5bb3\u51cf\u514d";
                break;
            case 23:
                name = "\u6301\u7eed\u4f24\u5bb3";
                break;
            case 24:
            case 26:
            case 28:
                name = "\u6062\u590d\u751f\u547d";
                break;
            case 25:
            case 27:
            case 29:
                name = "\u6062\u590d\u6597\u6c14";
                break;
            case 30:
                name = "\u5e78\u8fd0";
                break;
            case 41:
                name = "\u8bf1\u6355";
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * The listed types print as percentages: type 8 with value 15 prints "15%", while type 1 with
     * 15 prints "15".
     */
    private static String formatValue(int type, int value) {
        switch (type) {
            case 8:
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 26:
            case 27:
            case 28:
            case 29:
                return value + "%";
            default:
                return "" + value;
        }
    }

    /**
     * Steps the drawn cursor toward the target by 5 pixels per axis per call, snapping once within
     * 5: cursorX 40 heading for 61 goes 45, 50, 55, 60, then 61. When cursorInstant is set, both
     * axes snap at once.
     */
    private void moveCursor(int targetX, int targetY) {
        if (cursorInstant) {
            this.cursorX = targetX;
        } else {
            if (this.cursorX < targetX - 5) {
                this.cursorX += 5;
            } else if (this.cursorX > targetX + 5) {
                this.cursorX -= 5;
            } else {
                this.cursorX = targetX;
            }
            if (this.cursorY < targetY - 5) {
                this.cursorY += 5;
                return;
            }
            if (this.cursorY > targetY + 5) {
                this.cursorY -= 5;
                return;
            }
        }
        this.cursorY = targetY;
    }

    /**
     * Shop-layout twin of the bag cursor code in paint: the grid starts at y 150 and has no
     * 1-pixel inset. Without page focus it outlines the header button, and only in the shop view.
     */
    private void paintBagCursor(Graphics graphics, int x, int y) {
        if (!menuActive) {
            if (!inShopView) {
                return;
            }
            drawCursor(graphics, 90, 131, 63, 18);
            hoverIndex = -1;
        } else {
            hoverIndex = cursor + 3;
            int visible;
            if ((visible = cursor) >= 24) {
                visible = 18 + visible % 6;
            }
            int cellX = 61 + visible % 6 * 19;
            int cellY = 150 + visible / 6 * 19;
            moveCursor(cellX, cellY);
            if (optionCount < 1 && subState <= 1) {
                drawCursor(graphics, cursorX, cursorY, 20, 20);
            }
            if (subState == 1) {
                int slot;
                int slotRow;
                if ((slotRow = (slot = selectedSlot - ((cursor >= 24 ? cursor / 6 : 3) - 3) * 6) / 6) > -1
                        && slotRow < 4) {
                    int slotX = cursorBaseX + slot % 6 * 19;
                    int slotY = cursorBaseY + slot / 6 * 19;
                    sprites.drawCursorBox(graphics, slotX, slotY, 20, 20);
                }
            } else if (subState > 1) {
                drawCursor(graphics, cellX, cellY, 20, 20);
            }
        }
        cursorInstant = true;
    }

    /**
     * Copies the {label, next state} pairs of one pageLayouts entry into optionTable and sets
     * pageType and optionCount. A negative index changes nothing and leaves the previous options
     * live.
     */
    private void loadPageSet(int index) {
        if (index < 0) {
            return;
        }
        int[] layout;
        pageType = (layout = pageLayouts[index])[0];
        for (int i = 1; i < layout.length; i++) {
            System.arraycopy(pageSlots[layout[i]], 0, optionTable[i - 1], 0, 2);
        }
        optionCount = layout.length - 1;
    }

    /**
     * Fills optionTable with a fixed {label, next state} list for one context and sets
     * optionCount. Kinds 9 and 10 set only the count and reuse whatever rows are there, and
     * unknown kinds change nothing. Kinds 51-53 also set the flag column of row 5.
     */
    private static void setOptions(int kind) {
        if (kind < 0) {
            return;
        }
        switch (kind) {
            case 1:
                optionTable[0][0] = 12;
                optionTable[0][1] = 11;
                optionTable[1][0] = 11;
                optionTable[1][1] = 7;
                optionTable[2][0] = 13;
                optionTable[2][1] = 3;
                optionTable[3][0] = 16;
                optionTable[3][1] = 0;
                optionCount = 4;
                return;
            case 2:
                optionTable[0][0] = 8;
                optionTable[0][1] = 5;
                optionTable[1][0] = 19;
                optionTable[1][1] = 26;
                optionTable[2][0] = 20;
                optionTable[2][1] = 29;
                optionTable[3][0] = 13;
                optionTable[3][1] = 3;
                optionTable[4][0] = 16;
                optionTable[4][1] = 0;
                optionCount = 5;
                return;
            case 3:
                optionTable[0][0] = 14;
                optionTable[0][1] = 16;
                optionTable[1][0] = 11;
                optionTable[1][1] = 7;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                return;
            case 4:
                optionTable[0][0] = 14;
                optionTable[0][1] = 16;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                return;
            case 5:
                optionTable[0][0] = 11;
                optionTable[0][1] = 7;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                return;
            case 6:
                optionTable[0][0] = 16;
                optionTable[0][1] = 0;
                optionCount = 1;
                return;
            case 7:
                optionTable[0][0] = 18;
                optionTable[0][1] = 9;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                return;
            case 8:
                optionTable[0][0] = 17;
                optionTable[0][1] = 10;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                return;
            case 9:
                optionCount = 3;
                return;
            case 10:
                optionCount = 2;
                return;
            case 11:
                optionTable[0][0] = 13;
                optionTable[0][1] = 3;
                optionTable[1][0] = 16;
                optionTable[1][1] = 0;
                optionCount = 2;
                return;
            case 12:
                optionTable[0][0] = 19;
                optionTable[0][1] = 27;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                return;
            case 13:
                optionTable[0][0] = 12;
                optionTable[0][1] = 11;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                return;
            case 14:
                optionTable[0][0] = 20;
                optionTable[0][1] = 28;
                optionTable[1][0] = 13;
                optionTable[1][1] = 3;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                return;
            case 15:
                optionTable[0][0] = 8;
                optionTable[0][1] = 5;
                optionTable[1][0] = 19;
                optionTable[1][1] = 26;
                optionTable[2][0] = 20;
                optionTable[2][1] = 29;
                optionTable[3][0] = 10;
                optionTable[3][1] = 19;
                optionTable[4][0] = 16;
                optionTable[4][1] = 0;
                optionCount = 5;
                return;
            case 16:
                optionTable[0][0] = 19;
                optionTable[0][1] = 26;
                optionTable[1][0] = 20;
                optionTable[1][1] = 29;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionCount = 3;
                return;
            case 50:
                optionTable[0][0] = 50;
                optionTable[0][1] = 34;
                optionTable[1][0] = 52;
                optionTable[1][1] = 36;
                optionTable[2][0] = 60;
                optionTable[2][1] = 38;
                optionTable[3][0] = 16;
                optionTable[3][1] = 0;
                optionCount = 4;
                return;
            case 51:
                optionTable[0][0] = 51;
                optionTable[0][1] = 35;
                optionTable[1][0] = 52;
                optionTable[1][1] = 36;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionTable[5][2] = 1;
                optionCount = 3;
                return;
            case 52:
                optionTable[0][0] = 50;
                optionTable[0][1] = 34;
                optionTable[1][0] = 52;
                optionTable[1][1] = 36;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionTable[5][2] = 1;
                optionCount = 3;
                return;
            case 53:
                optionTable[0][0] = 49;
                optionTable[0][1] = 33;
                optionTable[1][0] = 52;
                optionTable[1][1] = 36;
                optionTable[2][0] = 16;
                optionTable[2][1] = 0;
                optionTable[5][2] = 1;
                optionCount = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Centers the option popup vertically on the 320-pixel screen: three options give height 16 *
     * 3 + 20 = 68 and top (320 - 68) >> 1 = 126. The highlighted line gets a white strip and the
     * pointer.
     */
    private void paintOptions(Graphics graphics) {
        if (optionCount >= 1 && row >= 0) {
            int height = 16 * optionCount + 20;
            int top = 320 - height >> 1;
            sprites.drawWindow(graphics, 2, 92, top, 55, height, -1);
            Painter.resetClip(graphics);
            for (int i = 0; i < optionCount; i++) {
                int style;
                if (i == row) {
                    graphics.setColor(16777215);
                    graphics.fillRect(98, top + 10 + (i << 4), 43, 16);
                    style = 5;
                } else {
                    style = 3;
                }
                sprites.drawShortText(graphics, GameCanvas.getShortRow(optionTable[i][0]), style, 98,
                        top + 10 + (i << 4), 43, 16, 3, true);
            }
            sprites.drawPointer(graphics, 138, top + 14 + (row << 4), false);
            return;
        }
    }

    /**
     * Draws 24 cells, four rows of six. Once the cursor row passes 3, the first shown row follows
     * it: cursor 30 is row 5, so the view starts at item 12 and the cursor's row is the last
     * shown. Counts below 10 get a 0 drawn just left of them, giving two digits.
     */
    private void paintBagItems(Graphics graphics, int left, int top) {
        int page;
        int first;
        if ((page = cursor / 6) > 3) {
            page -= 3;
            first = page * 6;
        } else {
            first = 0;
        }
        int index = first;
        for (int i = 0; i < 24; i++) {
            if (GameCanvas.player.getBagItem(index) != null) {
                int icon = GameCanvas.player.getBagItem(index).getIcon();
                int x = left + i % 6 * 19;
                int y = top + i / 6 * 19;
                canvas.drawIcon(graphics, icon, x, y, GameCanvas.player.getBagItem(index).getType());
                if (GameCanvas.player.getBagItem(index).getCount() < 10) {
                    DialogBox.drawNumber(graphics, 0, x + 19 - 5 + 1, y + 11, 0, 1);
                }
                DialogBox.drawNumber(graphics, GameCanvas.player.getBagItem(index).getCount(), x + 19, y + 11, 0, 1);
            }
            index++;
        }
    }

    /**
     * Builds the item's detail markup by type. Type 0 shows grade and suit name, or its
     * description; type 4 shows its description and its suit in red. Other types list each
     * attribute with any enhancement bonus, the sell price in the shop, and the socket, whose code
     * splits into type socket / 1000 and id socket % 1000.
     */
    private void showItemDetail(Equipment item, int x, int y, int width, int height) {
        String text;
        if (item.getEnhanceLevel() > 0) {
            text = "`sH" + Equipment.enhanceColor(item.getEnhanceLevel()) + item.getName() + " (+"
                    + item.getEnhanceLevel() + ")" + "`d";
        } else {
            text = "`sH" + item.getName() + "`d";
        }
        String result;
        if (item.getType() == 0) {
            if (item.getSuitId() > -1) {
                String head;
                if (item.getSubtype() > 4) {
                    head = text + "\n" + item.getGrade() + "\u7ea7";
                } else {
                    head = text + "\n";
                }
                result = head + Equipment.suitName(item.getSuitId());
            } else {
                result = text + "\n" + item.getDescription();
            }
        } else if (item.getType() == 4) {
            if (item.getSuitId() > -1) {
                String head = text + "\n" + item.getDescription();
                result = head + "\n`cff0000" + Equipment.suitName(item.getSuitId());
            } else {
                result = text + "\n" + item.getDescription();
            }
        } else {
            if (inShopView) {
                text = text + "\n\u5355\u4ef7:" + PlayerCharacter.sellPrice(item) + "`d";
            }
            int count = item.attrCount();
            for (int i = 0; i < count; i++) {
                String line = text + "\n" + getAttrName(item.attrType(i));
                String withValue = line + "`sR+" + formatValue(item.attrType(i), item.attrValue(i));
                if (item.getEnhanceLevel() > 0) {
                    withValue = withValue + "(+" + Equipment.enhanceBonus(item.attrType(i), item.getType(),
                            item.getGrade(), item.getEnhanceLevel()) + ")";
                }
                text = withValue + "`d";
            }
            String head = text + "\n\u51f9\u69fd\uff1a";
            int socket;
            if ((socket = item.getSocket()) == -1) {
                result = head + "\u7a7a";
            } else {
                String withStone = head + "`c9922de" + Equipment.itemName(socket);
                int stoneType = socket / 1000;
                int stoneId = socket % 1000;
                result = withStone + "\n" + Equipment.description(stoneType, stoneId);
            }
        }
        DialogBox.setText(null, result, x + 5, y + 5, width - 10, height - 10, 0, false);
    }

    /**
     * The craft fee is the recipe's base price, raised to price * 100 / 30 when optionB is 1, so
     * 300 becomes 1000. Short of materials, dialog 4 offers to buy them (dialogKind 8 makes it
     * charge materialCost); otherwise dialog 8 asks to craft.
     */
    private void confirmCraft(int index) {
        if (GameCanvas.optionB == 1) {
            craftCost = PlayerCharacter.getItemBasePrice(Equipment.recipes[0][index]) * 100 / 30;
        } else {
            craftCost = PlayerCharacter.getItemBasePrice(Equipment.recipes[0][index]);
        }
        String text;
        if (Equipment.craftable[0][index] < 1) {
            text = "`sH\u6750\u6599\u4e0d\u8db3`d";
        } else {
            text = "`sH\u9700\u8981\u6d88\u8017\u91d1\u5e01:" + craftCost + "`d";
        }
        if (Equipment.craftable[0][index] < 1) {
            String prompt = text + "\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70`d\n`sH\u7ee7\u7eed\u6253\u9020?";
            dialogKind = 8;
            DialogBox.showDialog(prompt, craftLabels, 156, 4, false);
            return;
        }
        DialogBox.showDialog(text, craftLabels, 156, 8, false);
    }

    /**
     * Checks every material before removing any, so a failed craft never takes partial materials.
     * Bag space and gold are checked before any material is removed.
     */
    private void craftWeapon(int index) {
        boolean enough = true;
        short recipe;
        int type = (recipe = Equipment.recipes[0][index]) / 1000;
        int id = recipe % 1000;
        short materials = Equipment.materialCount(type, id);
        for (int i = 0; i < materials; i++) {
            int materialId = Equipment.materialId(type, id, i);
            short need = Equipment.materialAmount(type, id, i);
            if (player.countItem(materialId / 1000, materialId % 1000) < need) {
                enough = false;
            }
        }
        if (enough) {
            // compactBag must report a positive value; otherwise dialogTexts[11] shows and the
            // flow is cancelled before anything is spent.
            if (player.compactBag() > 0) {
                if (player.gold < craftCost) {
                    PurchaseScreen.openItemType(0);
                    return;
                }
                for (int i = 0; i < materials; i++) {
                    int materialId = Equipment.materialId(type, id, i);
                    short need = Equipment.materialAmount(type, id, i);
                    player.consumeItem(materialId / 1000, materialId % 1000, need);
                }
                refreshCraftCounts();
                pendingItem = recipe;
                pendingCount = 1;
                int level = 0;
                // Recipes with id 9 to 16 get 5 as the level argument of addItemWithOptions;
                // others get 0.
                if (pendingItem % 1000 >= 9 && pendingItem % 1000 <= 16) {
                    level = 5;
                }
                // Gold is taken only after the item has been added, and dialog 17 then offers to
                // equip it at once.
                if (player.addItemWithOptions(pendingItem / 1000, pendingItem % 1000, 1, level, -1)) {
                    player.spendGold(craftCost);
                    DialogBox.showDialog("`sH\u6b66\u5668\u6253\u9020\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?",
                            yesNoOptions, 156, 17, false);
                    GameCanvas.setMessage("\u82b1\u8d39\u91d1\u5e01:" + craftCost + "\uff01", 1, 0);
                    return;
                }
                DialogBox.showDialog(
                        "`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!",
                        null, 156, isReforge ? 16 : 15, false);
                return;
            }
            GameCanvas.setMessage(GameCanvas.dialogTexts[11], 1, 0);
            cancel();
            return;
        }
        GameCanvas.setMessage("\u6750\u6599\u4e0d\u8db3", 1, 0);
        cancel();
    }

    /**
     * Gold for the materials that the craft target still lacks, at shop prices. With buy set, each
     * missing material is added to the bag, and the sum covers only what was added.
     */
    private int materialCost(boolean buy) {
        int type = Equipment.recipes[0][craftTarget] / 1000;
        int id = Equipment.recipes[0][craftTarget] % 1000;
        int cost = 0;
        for (int i = 0; i < Equipment.materialCount(type, id); i++) {
            int materialId = Equipment.materialId(type, id, i);
            int missing = Equipment.materialAmount(type, id, i)
                    - player.countItem(materialId / 1000, materialId % 1000);
            // With buy false the short-circuit skips addItem, so only the price is summed. Needing
            // 5 of a material while holding 2 adds 3 * base price.
            if (missing > 0 && (!buy || player.addItem(materialId / 1000, materialId % 1000, missing))) {
                cost += PlayerCharacter.getItemBasePrice(materialId) * missing;
            }
        }
        return cost;
    }

    // 统计每个配方当前材料可打造的次数
    private static void refreshCraftCounts() {
        for (int i = 0; i < Equipment.recipes.length; i++) {
            for (int n = 0; n < Equipment.recipes[i].length; n++) {
                // Entries flagged -1 are skipped and keep their previous count. The count is the
                // smallest have / need over all materials: holding 7 of a material that needs 3
                // and 10 of one that needs 2 gives min(2, 5) = 2. Any material that falls short
                // sets -1, and a recipe with no materials stays at 99.
                if (PlayerCharacter.equipFlags[i][n] != -1) {
                    int type = Equipment.recipes[i][n] / 1000;
                    int id = Equipment.recipes[i][n] % 1000;
                    short materials = Equipment.materialCount(type, id);
                    boolean enough = true;
                    byte best = 99;
                    for (int k = 0; k < materials; k++) {
                        int materialId = Equipment.materialId(type, id, k);
                        short need = Equipment.materialAmount(type, id, k);
                        int times;
                        if ((times = GameCanvas.player.countItem(materialId / 1000, materialId % 1000)
                                / need) < 1) {
                            enough = false;
                        } else if (times < best) {
                            best = (byte) times;
                        }
                    }
                    if (enough) {
                        Equipment.craftable[i][n] = best;
                    } else {
                        Equipment.craftable[i][n] = -1;
                    }
                }
            }
        }
    }

    /**
     * Lists the filled equipped slots 0-2 by name and records in equipSlots which slot each choice
     * stands for. pendingItem becomes the code of the selected bag item. State 28 asks which
     * equipment to inlay, or offers to enable inlaying when optionA is not positive; state 27 asks
     * which to strengthen.
     */
    private void showEnchantChoices() {
        enchantChoiceOpen = true;
        Vector names = new Vector();
        this.equipSlots = new byte[3];
        int count = 0;
        Equipment weapon;
        if ((weapon = player.getBagSlot(0)) != null) {
            names.addElement(weapon.getName());
            equipSlots[count++] = 0;
        }
        Equipment armor;
        if ((armor = player.getBagSlot(1)) != null) {
            names.addElement(armor.getName());
            this.equipSlots[count++] = 1;
        }
        Equipment third;
        if ((third = player.getBagSlot(2)) != null) {
            names.addElement(third.getName());
            this.equipSlots[count] = 2;
        }
        String[] choices = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            choices[i] = (String) names.elementAt(i);
        }
        names.removeAllElements();
        pendingItem = GameCanvas.player.getBagItem(selectedSlot).getType() * 1000
                + GameCanvas.player.getBagItem(selectedSlot).getSubtype();
        if (subState == 28) {
            if (GameCanvas.optionA > 0) {
                DialogBox.showDialog("`sH\u8bf7\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907`d", choices, 156, 13,
                        false);
            } else {
                DialogBox.showDialog(
                        "`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                        yesNoOptions, 156, 11, false);
            }
        } else if (subState == 27) {
            DialogBox.showDialog("`sH\u8bf7\u9009\u62e9\u8981\u5f3a\u5316\u7684\u88c5\u5907`d", choices, 156, 14,
                    false);
        }
        GameCanvas.clearKeys();
    }

    /**
     * Receives each dialog's answer by id and chains the flows: 1 and 2 choose a stone, 13 and 14
     * choose equipment, 3 carries out the strengthen or inlay, 4 buys what is missing, 5 to 8 and
     * 17 answer craft and reward prompts, 9 to 12 open purchase screens, 15 and 16 close result
     * messages, 18 enters a stage. Dialogs 5 and 14 end in the strengthen preview at the bottom.
     */
    public final void onDialogResult(int dialogId, int choice) {
        if (dialogId == 18) {
            GameCanvas.enterStage(choice);
            return;
        }
        if (dialogId == 1) {
            dialogKind = 1;
            switch (choice) {
                // Choice 0 does not set craftCost or pendingCount. When that stone is missing it
                // uses dialog 9, which opens the purchase screen, while choices 1-3 price the
                // stone and use dialog 4.
                case 0: {
                    int stoneId = strengthenIds[choice];
                    int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
                    pendingItem = stoneId;
                    this.successRate = successRates[choice];
                    if (owned < 1) {
                        DialogBox.showDialog(
                                "`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                                yesNoOptions, 156, 9, false);
                        return;
                    }
                    showStrengthenPreview();
                    return;
                }
                case 1:
                case 2:
                case 3: {
                    int stoneId = strengthenIds[choice];
                    int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
                    craftCost = PlayerCharacter.getItemBasePrice(stoneId);
                    pendingItem = stoneId;
                    pendingCount = 1;
                    this.successRate = successRates[choice];
                    if (owned < 1) {
                        DialogBox.showDialog(
                                "`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                                yesNoOptions, 156, 4, false);
                        return;
                    }
                    showStrengthenPreview();
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (dialogId == 2) {
            dialogKind = 2;
            int stoneId = inlayIds[choice];
            int owned = GameCanvas.player.countItem(stoneId / 1000, stoneId % 1000);
            craftCost = PlayerCharacter.getItemBasePrice(stoneId);
            pendingItem = stoneId;
            pendingCount = 1;
            if (owned < 1) {
                DialogBox.showDialog(
                        "`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?",
                        yesNoOptions, 156, 4, false);
                return;
            }
            showEnchantPreview();
            return;
        }
        // Yes on dialog 11 opens the purchase screen of type 17.
        if (dialogId == 11) {
            if (choice == 0) {
                PurchaseScreen.openItemType(17);
                return;
            }
            cancel();
            return;
        }
        // Yes on dialog 7 recounts materials and shows the craft confirm for craftTarget; no
        // leaves the item menu.
        if (dialogId == 7) {
            if (choice == 0) {
                refreshCraftCounts();
                confirmCraft(craftTarget);
                return;
            }
            exitItemMenu();
            return;
        }
        if (dialogId == 17) {
            if (choice == 0) {
                Equipment weapon = player.getBagSlot(0);
                // bagIndex - 3 is the bag slot that holds the newly added item, given the three
                // equipped entries ahead of the bag. The old weapon is swapped back into that
                // slot.
                player.moveEquip(player.bagIndex - 3, 0);
                player.setBagItem(weapon, player.bagIndex - 3);
                GameCanvas.setMessage("\u6210\u529f\u88c5\u5907", 1, 0);
            }
            cancel();
            return;
        }
        if (dialogId == 8) {
            if (choice == 0) {
                dialogKind = 8;
                craftWeapon(craftTarget);
                return;
            }
            cancel();
            return;
        }
        // Yes on dialog 5 falls through to the strengthen preview at the end, using the itemIndex
        // and successRate set by onRewardGet.
        if (dialogId == 5) {
            if (choice != 0) {
                exitItemMenu();
                return;
            }
            dialogKind = 1;
        } else {
            if (dialogId == 6) {
                if (choice == 0) {
                    dialogKind = 2;
                    showEnchantPreview();
                    return;
                }
                exitItemMenu();
                return;
            }
            if (dialogId == 12) {
                PurchaseScreen.openItemType(18);
                return;
            }
            if (dialogId == 10) {
                PurchaseScreen.openItemType(0);
                return;
            }
            if (dialogId == 9) {
                if (choice == 0) {
                    PurchaseScreen.openItemType(3);
                    return;
                }
                resetSelection();
                return;
            }
            // Dialog 4 buys what a flow lacks. Gold is checked first; a craft buys each missing
            // material, and other flows add pendingItem before craftCost is taken. Both then
            // reopen the paused dialog through resumeDialog.
            if (dialogId == 4) {
                if (choice == 0) {
                    // A craft (dialogKind 8) buys its missing materials rather than pendingItem.
                    if (player.gold < (dialogKind == 8 ? materialCost(false) : craftCost)) {
                        showNoMoney();
                        return;
                    }
                    if (dialogKind == 8) {
                        player.spendGold(materialCost(true));
                        resumeDialog();
                        return;
                    }
                    if (player.addItem(pendingItem / 1000, pendingItem % 1000, pendingCount)) {
                        player.spendGold(craftCost);
                        resumeDialog();
                        return;
                    }
                    DialogBox.showDialog(
                            "`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!",
                            null, 156, isReforge ? 16 : 15, false);
                    return;
                }
                cancel();
                return;
            }
            // Dialog 3 carries out the previewed action; a no shows a closing message instead.
            if (dialogId == 3) {
                if (choice == 0) {
                    if (dialogKind == 1) {
                        Equipment item = GameCanvas.player.getItem(itemIndex);
                        // Succeeds when the random roll is no more than successRate. The bounds of
                        // GameCanvas.randomRange decide the exact odds: a rate of 0 can still pass if 0
                        // can be rolled.
                        if (GameCanvas.randomRange(0, 100) <= successRate) {
                            item.enhance();
                            yesSelected = true;
                        } else {
                            yesSelected = false;
                        }
                        // In state 27 the stone came from the selected bag cell, which is removed;
                        // otherwise one pendingItem is taken from the bag.
                        if (subState == 27) {
                            GameCanvas.player.removeBagItem(selectedSlot);
                            itemSelected = false;
                            resetSelection();
                            subState = 0;
                        } else {
                            GameCanvas.player.consumeItem(pendingItem / 1000, pendingItem % 1000, 1);
                        }
                        DialogBox.showDialog(yesSelected ? "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!"
                                : "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!", null, 156,
                                isReforge ? 16 : 15, false);
                        // The game record is saved after each strengthen attempt, whether it
                        // succeeded or not.
                        GameCanvas.saveRecord(GameCanvas.lastScriptName);
                        return;
                    }
                    // Inlaying has no roll, and the stone is taken the same way as for
                    // strengthening.
                    if (dialogKind == 2) {
                        PlayerCharacter.inlay(pendingItem, GameCanvas.player.getItem(itemIndex));
                        if (subState == 28) {
                            GameCanvas.player.removeBagItem(selectedSlot);
                        } else {
                            GameCanvas.player.consumeItem(pendingItem / 1000, pendingItem % 1000, 1);
                        }
                        yesSelected = true;
                        DialogBox.showDialog("`sH\u606d\u559c\u60a8!\n\u9576\u5d4c\u6210\u529f!", null, 156,
                                isReforge ? 16 : 15, false);
                    }
                    return;
                }
                DialogBox.showDialog(
                        "\u60a8\u9519\u8fc7\u4e86\uff0c\u4f7f\u88c5\u5907\u53d8\u5f3a\u5927\u7684\u673a\u4f1a\uff0c\u592a\u53ef\u60dc\u4e86!",
                        null, 156, isReforge ? 16 : 15, false);
                return;
            }
            if (dialogId == 15) {
                resetSelection();
                return;
            }
            if (dialogId == 16) {
                exitItemMenu();
                return;
            }
            // Dialogs 13 and 14 map the choice to an equipped slot through equipSlots.
            if (dialogId == 13) {
                dialogKind = 2;
                itemIndex = equipSlots[choice];
                showEnchantPreview();
                return;
            }
            if (dialogId != 14) {
                return;
            }
            dialogKind = 1;
            itemIndex = equipSlots[choice];
            int level = GameCanvas.player.getItem(itemIndex).getEnhanceLevel();
            // The rate is stoneRate * 10 less 10 per current level, 100 for a stone rated 100, and
            // never below 0: a stone rated 8 on a +3 item gives 80 - 30 = 50.
            this.successRate = Equipment.stoneRate(pendingItem) * 10 - level * 10;
            if (Equipment.stoneRate(pendingItem) == 100) {
                this.successRate = 100;
            }
            if (this.successRate < 0) {
                this.successRate = 0;
            }
            // Items above level 9 are refused before any preview.
            if (level > 9) {
                GameCanvas.setMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                resetSelection();
                return;
            }
        }
        showStrengthenPreview();
    }

    /**
     * Reopens the flow named by dialogKind after a purchase. pendingPreview is cleared first so
     * paint does not call this again.
     */
    private void resumeDialog() {
        pendingPreview = false;
        if (dialogKind == 1) {
            showStrengthenPreview();
            return;
        }
        if (dialogKind == 2) {
            showEnchantPreview();
            return;
        }
        if (dialogKind == 8) {
            craftWeapon(craftTarget);
            return;
        }
        if (dialogKind == 17) {
            DialogBox.showDialog("`sH\u8d2d\u4e70\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", yesNoOptions, 156, 17,
                    false);
        }
    }

    /**
     * Preview for inlaying pendingItem into equipment itemIndex. Attributes show current values,
     * including enhancement, and the socket line shows the stone to be inlaid, not the item's
     * current socket. The answer arrives as dialog 3.
     */
    private void showEnchantPreview() {
        Equipment item = GameCanvas.player.getItem(itemIndex);
        String text;
        if (item.getEnhanceLevel() > 0) {
            text = "`sH" + Equipment.enhanceColor(item.getEnhanceLevel()) + item.getName() + " (+"
                    + item.getEnhanceLevel() + ")" + "`d";
        } else {
            text = "`sH" + item.getName() + "`d";
        }
        if (showEffects) {
            text = text + "\n`sH<\u9576\u5d4c\u540e\u7684\u6548\u679c>`d";
        }
        String plain = "`c000000";
        int count = item.attrCount();
        for (int i = 0; i < count; i++) {
            int base = item.attrValue(i);
            int bonus = Equipment.enhanceBonus(item.attrType(i), item.getType(), item.getGrade(),
                    item.getEnhanceLevel());
            String line = text + "\n" + plain + getAttrName(item.attrType(i)) + ":";
            String withValue = line + formatValue(item.attrType(i), base + bonus);
            text = withValue + "`d" + plain;
        }
        String socketLine = text + "\n\u51f9\u69fd:";
        int stone;
        String result;
        if ((stone = this.pendingItem) == -1) {
            result = socketLine + "\u7a7a";
        } else {
            result = socketLine + "`cff0000(" + Equipment.itemName(stone) + ")";
            int stoneType = stone / 1000;
            int stoneId = stone % 1000;
            if (showEffects) {
                result = result + Equipment.description(stoneType, stoneId) + "`d";
            }
        }
        if (showEffects) {
            result = result + "\n\u6d88\u8017:`c9400f2" + Equipment.itemName(this.pendingItem) + "x 1`d";
        }
        DialogBox.showDialog(result + "\n`sH\u662f\u5426\u9576\u5d4c?", yesNoOptions, 176, 3, false);
    }

    /**
     * Preview for strengthening equipment itemIndex. Each attribute shows its current value, an
     * arrow and the next-level value, drawn in red when the bonus changes; then come the current
     * socket, the stone used and successRate. The answer arrives as dialog 3.
     */
    private void showStrengthenPreview() {
        Equipment item = GameCanvas.player.getItem(itemIndex);
        String text;
        if (item.getEnhanceLevel() > 0) {
            text = "`sH" + Equipment.enhanceColor(item.getEnhanceLevel()) + item.getName() + " (+"
                    + item.getEnhanceLevel() + ")" + "`d";
        } else {
            text = "`sH" + item.getName() + "`d";
        }
        if (showEffects) {
            text = text + "\n`sH<\u5f3a\u5316\u540e\u7684\u6548\u679c>`d";
        }
        String plain = "`c000000";
        int count = item.attrCount();
        for (int i = 0; i < count; i++) {
            int base = item.attrValue(i);
            int bonus = Equipment.enhanceBonus(item.attrType(i), item.getType(), item.getGrade(),
                    item.getEnhanceLevel());
            int nextBonus = Equipment.enhanceBonus(item.attrType(i), item.getType(), item.getGrade(),
                    item.getEnhanceLevel() + 1);
            String nextColor;
            if (bonus == nextBonus) {
                nextColor = plain;
            } else {
                nextColor = "`cff0000";
            }
            String line = text + "\n" + plain + getAttrName(item.attrType(i)) + ":";
            String withValue = line + formatValue(item.attrType(i), base + bonus);
            String withArrow = withValue + " -> ";
            String withNext = withArrow + nextColor + "`sR" + formatValue(item.attrType(i), base + nextBonus);
            text = withNext + "`d" + plain;
        }
        String socketLine = text + "\n\u51f9\u69fd:";
        int socket;
        String result;
        if ((socket = item.getSocket()) == -1) {
            result = socketLine + "\u7a7a";
        } else {
            result = socketLine + "`cff0000(" + Equipment.itemName(socket) + ")";
            int stoneType = socket / 1000;
            int stoneId = socket % 1000;
            if (showEffects) {
                result = result + Equipment.description(stoneType, stoneId) + "`d";
            }
        }
        if (showEffects) {
            result = result + "\n\u6d88\u8017:`c9400f2" + Equipment.itemName(pendingItem) + "x1`d";
        }
        String withRate = result + "\n\u6210\u529f\u7387:`cff0000" + successRate + "%`d";
        DialogBox.showDialog(withRate + "\n`sH\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?", yesNoOptions, 176, 3, false);
    }

    /**
     * Ends a message opened here and asks paint to rebuild the detail text.
     */
    public final void closeDialog() {
        dialogOpen = false;
        craftDialogOpen = false;
        DialogBox.closeText();
        dirty = true;
    }

    /**
     * Returns to bag browsing after a dialog flow: flags cleared, cursor back on selectedSlot,
     * equipment reapplied. Leaving states 27 or 28 also drops the selection and returns to state
     * 0.
     */
    public final void resetSelection() {
        cursorInstant = true;
        dialogOpen = false;
        craftDialogOpen = false;
        itemSelected = false;
        enchantChoiceOpen = false;
        detailOpen = false;
        cursor = selectedSlot;
        DialogBox.closeText();
        dirty = true;
        player.applyEquipment();
        if (subState == 27 || subState == 28) {
            itemSelected = false;
            selectedSlot = -1;
            subState = 0;
        }
    }

    /**
     * Ends the item overlay and the reward dialog together.
     */
    private void exitItemMenu() {
        detailOpen = false;
        isReforge = false;
        GameCanvas.overlayActive = false;
        GameCanvas.rewardDialogOpen = false;
        DialogBox.closeText();
        dirty = true;
        player.applyEquipment();
    }

    /**
     * Backs out of a dialog flow: the reward flow (isReforge) closes the item menu, and any other
     * flow returns to the bag selection.
     */
    public final void cancel() {
        pendingPreview = false;
        GameCanvas.battleStarting = false;
        if (isReforge) {
            exitItemMenu();
            return;
        }
        resetSelection();
    }

    /**
     * Dialog 10 answers this by opening the purchase screen, and dialogOpen blocks page input
     * meanwhile.
     */
    private void showNoMoney() {
        dialogOpen = true;
        GameCanvas.clearKeys();
        DialogBox.showDialog("`sH\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3!\n`sH\u5c31\u5dee\u4e00\u70b9\u4e86", null, 156,
                10, false);
    }

    /**
     * Handles a chest reward. When compactBag reports no room it only shows a message and closes
     * the item menu. In preview mode it records the reward for a later equip prompt (dialogKind
     * 17). Otherwise it empties the chest and the reward entry, then prompts by type: type 4 with
     * id above 6 offers strengthening equipped item 0 (dialog 5), other type 4 offers inlaying
     * (dialog 6), and other non-zero types offer crafting (dialog 7). Type 0 gets no prompt here.
     */
    public final void onRewardGet(Chest chest, int index, boolean preview) {
        if (GameCanvas.player.compactBag() < 1) {
            GameCanvas.setMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            exitItemMenu();
            return;
        }
        if (preview) {
            isReforge = true;
            dialogKind = 17;
            pendingItem = Equipment.rewards[index];
            pendingCount = 1;
            return;
        }
        short reward = Equipment.rewards[index];
        chest.opened = true;
        chest.contents[0] = -1;
        Equipment.rewards[index] = -1;
        pendingItem = reward;
        hoverIndex = 0;
        isReforge = true;
        int type = reward / 1000;
        int id = reward % 1000;
        String text = "`sH\u83b7\u5f97" + Equipment.name(type, id) + "`d";
        if (type != 0) {
            if (type == 4) {
                itemIndex = hoverIndex;
                if (id > 6) {
                    int level = GameCanvas.player.getItem(hoverIndex).getEnhanceLevel();
                    successRate = Equipment.stoneRate(pendingItem) * 10 - level * 10;
                    if (Equipment.stoneRate(pendingItem) == 100) {
                        successRate = 100;
                    }
                    if (successRate < 0) {
                        successRate = 0;
                    }
                    // Equipment above +9 gets only the notice, without the strengthen question.
                    if (level > 9) {
                        DialogBox.showDialog(text, null, 156, isReforge ? 16 : 15, false);
                    } else {
                        DialogBox.showDialog(text + "\n\n`sH\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?",
                                yesNoOptions, 156, 5, false);
                    }
                    // In both type 4 paths the stone is added to the bag, where dialog 3 later
                    // takes it with consumeItem.
                    player.addItem(type, id, 1);
                    return;
                }
                DialogBox.showDialog(text + "\n\n`sH\u662f\u5426\u9576\u5d4c\u5f53\u524d\u6b66\u5668?", yesNoOptions,
                        156, 6, false);
                player.addItem(type, id, 1);
                return;
            }
            DialogBox.showDialog(text + "\n\n`sH\u662f\u5426\u6253\u9020\u795e\u5668?", yesNoOptions, 156, 7, false);
            // The recipe index comes from findEquipIndex, so dialog 7 crafts the matching
            // artifact.
            craftTarget = PlayerCharacter.findEquipIndex(reward);
        }
    }

    /**
     * The red frame is drawn while the counter is 0-5 and hidden from 6 to 11, when it restarts.
     * row / 4 picks the bar page and row % 4 the slot, 24 pixels apart.
     */
    private void paintShortcutBar(Graphics graphics, int x, int y) {
        if (blinkTick > 5) {
            if (blinkTick > 10) {
                blinkTick = 0;
            }
        } else {
            Painter.resetClip(graphics);
            graphics.setColor(16711680);
            graphics.drawRect(66, 159, 106, 21);
        }
        blinkTick++;
        sprites.drawPageBar(graphics, 67, 180, row / 4);
        drawCursor(graphics, 76 + row % 4 * 24, 159, 24, 24);
    }

    /**
     * Writes shortcut slot row as {kind, target}, clearing the slot first. Kind 1 stores the
     * node's skill id. Kind 2 stores a bag index and points that item's mapSlot back at the slot
     * after clearing any earlier mapping.
     */
    private void applySlot(int kind) {
        int slot = this.row;
        int target = this.cursor;
        if (kind == 1) {
            target = skillTreeIds[column][this.cursor];
        }
        GameCanvas.player.clearShortcut(slot);
        PlayerCharacter.shortcuts[slot][0] = kind;
        PlayerCharacter.shortcuts[slot][1] = target;
        if (kind == 2 && GameCanvas.player.getBagItem(target) != null) {
            PlayerCharacter.clearSlotMap(GameCanvas.player.getBagItem(target));
            GameCanvas.player.getBagItem(target).mapSlot = (byte) slot;
        }
        GameCanvas.setMessage("\u8bbe\u7f6e\u6210\u529f", 1, 0);
    }

    /**
     * Side-list rows visible per page: 4 on page 7, 3 on the bag, 5 on skills, 7 elsewhere.
     */
    private int visibleRows() {
        if (menuIndex == 7) {
            return 4;
        }
        if (menuIndex == 1) {
            return 3;
        }
        if (menuIndex == 2) {
            return 5;
        }
        return 7;
    }

    private void paintSystemMenu(Graphics graphics) {
        Painter.resetClip(graphics);
        int lineHeight;
        int height = ((lineHeight = GfxUtil.fontHeight) + 3) * menuLabels.length - 3 + 30;
        int top = 320 - height >> 1;
        if (subState == 8) {
            int width = (GameCanvas.charWidth << 3) + 20;
            sprites.drawWindow(graphics, 5, 240 - width >> 1, 125, width, 70, -1);
            Painter.resetClip(graphics);
            graphics.setColor(0);
            graphics.setFont(GameCanvas.smallFont);
            graphics.drawString(GameCanvas.dialogTexts[6], 120, 148, 33);
            sprites.drawLoading(graphics, 120, 160, 1);
            return;
        }
        if (subState == 13) {
            paintConfirm(graphics, GameCanvas.dialogTexts[36], new int[]{23, 22}, yesSelected ? 0 : 1, -1);
            return;
        }
        if (subState == 14) {
            paintConfirm(graphics, GameCanvas.dialogTexts[17], new int[]{23, 22}, yesSelected ? 0 : 1, -1);
            return;
        }
        sprites.drawWindow(graphics, 5, 78, top, 84, height, -1);
        for (int i = 0; i < menuLabels.length; i++) {
            int y = top + (lineHeight + 3) * i + 15;
            Painter.resetClip(graphics);
            int style;
            if (menuIndex == i) {
                style = 5;
                graphics.setColor(12629674);
                graphics.drawRect(83, y - 2, 74, lineHeight + 4);
                graphics.setColor(16777215);
                graphics.fillRect(84, y - 1, 72, lineHeight + 3);
            } else {
                style = 3;
            }
            if (i == 0) {
                style = 5;
            }
            sprites.drawShortText(graphics, GameCanvas.getShortRow(menuLabels[i]), style, 78, y, 84, lineHeight, 3,
                    true);
        }
    }

    /**
     * Sizes the map from mapSizes, packed cols * 100 + rows: 304 gives 3 columns and 4 rows, so
     * 174 by 226 pixels. The starting offsets are taken from the current room's position in
     * stageInfo column 3, packed x * 100 + y.
     */
    public final void loadMap() {
        boardImage = GameCanvas.loadImage("/bord.png");
        int stage = GameCanvas.stageIndex;
        viewWidth = 126;
        viewHeight = 95;
        int cols = GameCanvas.mapSizes[stage] / 100;
        int rows = GameCanvas.mapSizes[stage] % 100;
        mapWidth = cols * 52 - 2 + (mapMargin << 1);
        mapHeight = rows * 52 - 2 + (mapMargin << 1);
        mapOffsetX = mapMargin + (90 - Integer.parseInt(GameCanvas.stageInfo[GameCanvas.currentRoom][3]) / 100 * 50
                - (viewWidth >> 1));
        mapOffsetY = mapMargin + (70 - Integer.parseInt(GameCanvas.stageInfo[GameCanvas.currentRoom][3]) % 100 * 50
                - (viewHeight >> 1));
        if (viewWidth < mapWidth) {
            canXScroll = true;
        } else {
            canXScroll = false;
        }
        if (viewHeight < mapHeight) {
            canYScroll = true;
            return;
        }
        canYScroll = false;
    }

    /**
     * Draws the rooms of the current stage on a 50-pixel grid. Each stageInfo row holds the label
     * (0), the stage (2), the position x * 100 + y (3), a kind (4) whose "n", "b" or other value
     * picks the color, a neighbour direction 0-3 drawn as a white box (5), and door flags (6).
     * Scroll arrows and a legend follow.
     */
    private void paintMap(Graphics graphics) {
        paintBackground(graphics, 32, 58, 176, 204);
        int width = this.viewWidth;
        int height = this.viewHeight;
        Painter.setClip(graphics, 32, 58, 176, 204);
        graphics.setColor(12237464);
        graphics.fillRect(54, 93, width, height);
        int lineHeight = GfxUtil.fontHeight;
        if (GameCanvas.stageName != null) {
            GfxUtil.drawAlignedText(graphics, GameCanvas.stageName, 0, 0, 55, 75, 156, lineHeight, 0, 6);
        }
        Painter.setClip(graphics, 54, 93, width, height);
        int stage = GameCanvas.stageIndex;
        int originX = 20 + mapOffsetX;
        int originY = 30 + mapOffsetY;
        for (int i = 0; i < GameCanvas.stageInfo.length; i++) {
            if (GameCanvas.stageInfo[i][3] != "-1") {
                if (Integer.parseInt(GameCanvas.stageInfo[i][2]) == stage) {
                    int x = originX + 34 + Integer.parseInt(GameCanvas.stageInfo[i][3]) / 100 * 50;
                    int y = originY + 63 + Integer.parseInt(GameCanvas.stageInfo[i][3]) % 100 * 50;
                    int linkX = x;
                    int linkY = y;
                    if (Integer.parseInt(GameCanvas.stageInfo[i][5]) == 0) {
                        linkY -= 50;
                    } else if (Integer.parseInt(GameCanvas.stageInfo[i][5]) == 1) {
                        linkX -= 50;
                    } else if (Integer.parseInt(GameCanvas.stageInfo[i][5]) == 2) {
                        linkY += 50;
                    } else if (Integer.parseInt(GameCanvas.stageInfo[i][5]) == 3) {
                        linkX += 50;
                    }
                    if (Integer.parseInt(GameCanvas.stageInfo[i][5]) > -1) {
                        fillBox(graphics, linkX, linkY, 50, 50, 16777215);
                    }
                    int color;
                    if (GameCanvas.stageInfo[i][4].equals("n")) {
                        color = 13731630;
                    } else if (GameCanvas.stageInfo[i][4].equals("b")) {
                        color = 10764651;
                    } else {
                        color = 10184504;
                    }
                    fillBox(graphics, x, y, 50, 50, color);
                    graphics.setColor(0);
                    DialogBox.drawString(graphics, GameCanvas.stageInfo[i][0], 2, x + 25, y + 25 + 10);
                    // Door flags are four digits: thousands top, hundreds left, tens bottom, ones
                    // right, so 1010 draws openings on the top and bottom edges.
                    if (Integer.parseInt(GameCanvas.stageInfo[i][6]) / 1000 == 1) {
                        fillBox(graphics, x + 25 - 10, y - 3, 20, 6, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageInfo[i][6]) / 100 % 10 == 1) {
                        fillBox(graphics, x - 3, y + 25 - 10, 6, 20, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageInfo[i][6]) / 10 % 10 == 1) {
                        fillBox(graphics, x + 25 - 10, y + 50 - 3, 20, 6, 16777215);
                    }
                    if (Integer.parseInt(GameCanvas.stageInfo[i][6]) % 10 == 1) {
                        fillBox(graphics, x + 50 - 3, y + 25 - 10, 6, 20, 16777215);
                    }
                    // Rooms of kind "b" also get the map icon 2, which the legend pairs with the
                    // BOSS label.
                    if (GameCanvas.stageInfo[i][4].equals("b")) {
                        int bossX = originX + 34 + Integer.parseInt(GameCanvas.stageInfo[i][3]) / 100 * 50;
                        int bossY = originY + 63 + Integer.parseInt(GameCanvas.stageInfo[i][3]) % 100 * 50;
                        canvas.drawMapIcon(graphics, 2, bossX + 25, bossY + 12 - 4);
                    }
                }
                int playerX = originX + 34
                        + Integer.parseInt(GameCanvas.stageInfo[GameCanvas.currentRoom][3]) / 100 * 50;
                int playerY = originY + 63
                        + Integer.parseInt(GameCanvas.stageInfo[GameCanvas.currentRoom][3]) % 100 * 50;
                canvas.drawMapIcon(graphics, 1, playerX + 25, playerY + 12 - 4);
            }
        }
        if (canYScroll && mapOffsetY < mapMargin) {
            sprites.drawScrollArrow(graphics, 117, 82, true, false, true);
        }
        if (canYScroll && mapOffsetY > this.viewHeight - mapHeight + mapMargin) {
            sprites.drawScrollArrow(graphics, 117, height + 93 + 11, true, true, true);
        }
        if (canXScroll && mapOffsetX < mapMargin) {
            sprites.drawScrollArrow(graphics, 52, 93 + (height >> 1) - 5, false, true, true);
        }
        if (canXScroll && mapOffsetX > this.viewWidth - mapWidth + mapMargin) {
            sprites.drawScrollArrow(graphics, width + 54 + 2, 93 + (height >> 1) - 5, false, false, true);
        }
        Painter.resetClip(graphics);
        canvas.drawMapIcon(graphics, 0, 69, 204);
        GfxUtil.drawAlignedText(graphics, "\u57ce\u9547", 0, 16777215, 79, 196, 50, 20, 0, 3);
        canvas.drawMapIcon(graphics, 1, 125, 204);
        GfxUtil.drawAlignedText(graphics, "\u4e3b\u89d2", 0, 16777215, 132, 196, 50, 20, 0, 3);
        canvas.drawMapIcon(graphics, 2, 69, 228);
        GfxUtil.drawAlignedText(graphics, "BOSS", 0, 16777215, 79, 220, 50, 20, 0, 3);
    }

    /**
     * A box with a 2-pixel black border around the given fill color.
     */
    private static void fillBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    private void paintTip(Graphics graphics, short[] text, int x, int y) {
        sprites.drawWindow(graphics, 2, 61, 131, 118, 58, -1);
        Painter.resetClip(graphics);
        sprites.drawShortText(graphics, text, 2, 66, 139, 108, 42, 17, true);
    }

    /**
     * Sizes a confirm from its text: width charWidth * length + 40, with one text line plus one
     * line per button, each lineHeight + 5 high. With charWidth 12, a five-character text gives
     * width 100 at left 70.
     */
    private void paintConfirm(Graphics graphics, String text, int[] buttons, int selected, int color) {
        int chars = text.length();
        int lineHeight = GfxUtil.fontHeight;
        int width = GameCanvas.charWidth * chars + 40;
        int height = -5 + (lineHeight + 5) * (buttons.length + 1) + 20;
        int left = 240 - width >> 1;
        int top = 320 - height >> 1;
        sprites.drawWindow(graphics, 5, left, top, width, height, -1);
        graphics.setClip(0, 0, 240, 320);
        GfxUtil.drawAlignedText(graphics, text, color == -1 ? 0 : color, 0, left + 5, top + 10, width - 10, lineHeight,
                0, 3);
        for (int i = 0; i < buttons.length; i++) {
            int y = top + 10 + (lineHeight + 5) * (i + 1);
            if (selected == i) {
                DialogBox.fillBordered(graphics, left + 10, y - 2, width - 20, lineHeight + 4, 12629674, 16777215);
            }
            Painter.resetClip(graphics);
            GfxUtil.drawAlignedText(graphics, GameCanvas.dialogTexts[buttons[i]], 0, 0, left + 5, y, width - 10,
                    lineHeight, 0, 3);
        }
    }

    /*
     * 商店功能部分
     */
    public final void enterShop() {
        // Opens the standalone shop on its shop page with page focus off, loading the shop's board
        // rows and its goods.
        inShop = true;
        inShopView = true;
        dirty = true;
        menuActive = false;
        column = -1;
        menuIndex = 0;
        loadLayout();
        loadShop(GameCanvas.shopIndex);
    }

    /**
     * Out-of-range shop types are clamped to the last list. When optionB is 0, a discount card is
     * placed in slot 0 and the regular list shifts by one; the
     * copy then fills every entry after slot 0.
     */
    public final void loadShop(int shopType) {
        if (shopType >= Equipment.shopLists.length) {
            shopType = Equipment.shopLists.length - 1;
        }
        shopItems = null;
        if (GameCanvas.optionB == 0) {
            // 首格放折扣卡
            shopItems = new short[Equipment.shopLists[shopType].length + 1];
            shopItems[0] = Equipment.discountCard;
            System.arraycopy(Equipment.shopLists[shopType], 0, shopItems, 1, Equipment.shopLists[shopType].length);
        } else {
            shopItems = Equipment.shopLists[shopType];
        }
        shopCount = (short) shopItems.length;
    }

    /**
     * Draws the buy (mode 10) or sell (mode 9) quantity window: title, total unitPrice * count in
     * red when gold is short, the count, and arrows only where the count can still change. Buying
     * runs 1-99 and stays at 1 for non-stackable or equipment items; selling runs 1 to the stack
     * count. Every sixth frame the arrows move one pixel outward.
     */
    private void paintQuantityDialog(Graphics graphics, int mode, int count, int[] buttons, int selected) {
        String title;
        if (mode == 9) {
            title = GameCanvas.dialogTexts[8];
        } else {
            title = GameCanvas.dialogTexts[7];
        }
        int chars = title.length() + 2;
        int lineHeight = GfxUtil.fontHeight;
        int width = GameCanvas.charWidth * chars + 40;
        int height = -3 + (lineHeight + 3) * (buttons.length + 3) + 20;
        int left = 240 - width >> 1;
        int top = 320 - height >> 1;
        int total = unitPrice * count;
        sprites.drawWindow(graphics, 5, left, top, width, height, -1);
        graphics.setClip(0, 0, 240, 320);
        GfxUtil.drawAlignedText(graphics, title, 0, 0, left + 5, top + 10, width - 10, lineHeight, 0, 3);
        int totalY = top + 10 + (lineHeight + 3);
        Painter.resetClip(graphics);
        GfxUtil.drawAlignedText(graphics, "\u603b\u4ef7\uff1a" + total,
                GameCanvas.player.gold >= total ? 0 : 16711680, 0, left + 10, totalY, width - 40, lineHeight, 0, 6);
        int countY = top + 10 + (lineHeight + 3 << 1);
        GfxUtil.drawAlignedText(graphics, "\u6570\u91cf\uff1a", 0, 0, left + 10, countY, width - 20, lineHeight, 0, 6);
        GfxUtil.drawAlignedText(graphics, "" + count, 0, 0, left + 46, countY, width - 46 - 10, lineHeight, 0, 3);
        boolean canDecrease = true;
        boolean canIncrease = true;
        boolean pulse = GameCanvas.frameCount % 6 == 0;
        if (mode == 10) {
            if (!Equipment.isNonStackable(shopItems[selectedSlot] / 1000)
                    && !Equipment.isEquipType(shopItems[selectedSlot] / 1000)) {
                if (count >= 99) {
                    canIncrease = false;
                }
                if (count < 2) {
                    canDecrease = false;
                }
            } else {
                canDecrease = false;
                canIncrease = false;
            }
        } else {
            if (count >= GameCanvas.player.getBagItem(targetSlot).getCount()) {
                canIncrease = false;
            }
            if (count < 2) {
                canDecrease = false;
            }
        }
        if (canDecrease) {
            sprites.drawScrollArrow(graphics, (pulse ? -1 : 0) + left + 46 + (width - 46 - 10 >> 1) - 15, countY + 3,
                    false, true, true);
        }
        if (canIncrease) {
            sprites.drawScrollArrow(graphics, (pulse ? 1 : 0) + left + 46 + (width - 46 - 10 >> 1) + 15, countY + 3,
                    false, false, true);
        }
        Painter.resetClip(graphics);
        for (int i = 0; i < buttons.length; i++) {
            int y = top + 10 + (lineHeight + 3) * (i + 3);
            if (selected == i) {
                graphics.setColor(16777215);
                graphics.fillRect(left + 10, y - 2, width - 20, lineHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(left + 10, y - 2, width - 21, lineHeight + 3);
                graphics.setColor(16777215);
                graphics.drawRect(left + 11, y - 1, width - 23, lineHeight + 1);
            }
            GfxUtil.drawAlignedText(graphics, GameCanvas.dialogTexts[buttons[i]], 0, 0, left + 5, y, width - 10,
                    lineHeight, 0, 3);
        }
    }

    /**
     * Shop page input. State 10 is the buy quantity dialog; otherwise the cursor moves on a
     * six-wide grid with wrap-around, and confirm opens the quantity dialog for the chosen entry.
     */
    private void handleShop() {
        if (dialogOpen) {
            return;
        }
        if (subState == 10) {
            // The quantity never drops below 1, and non-stackable or equipment entries cannot be
            // raised past 1.
            if (GameCanvas.isKeyFired(4112)) {
                if (--buyCount < 1) {
                    buyCount = 1;
                    return;
                }
            } else if (GameCanvas.isKeyFired(8256)) {
                if (Equipment.isNonStackable(shopItems[selectedSlot] / 1000)
                        || Equipment.isEquipType(shopItems[selectedSlot] / 1000)) {
                    buyCount = 1;
                    return;
                }
                if (++buyCount > 99) {
                    buyCount = 99;
                    return;
                }
            } else {
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    if (yesSelected) {
                        int cost;
                        // The total is checked before adding, and gold is taken only when addItem
                        // succeeds; if it fails, dialogTexts[11] shows instead.
                        if ((cost = PlayerCharacter.getItemBasePrice(shopItems[selectedSlot]) * buyCount)
                                > GameCanvas.player.gold) {
                            showNoMoney();
                            return;
                        }
                        if (GameCanvas.player.addItem(shopItems[selectedSlot] / 1000, shopItems[selectedSlot] % 1000,
                                buyCount)) {
                            if (cost > 0) {
                                GameCanvas.player.spendGold(cost);
                            }
                            GameCanvas.setMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                        } else {
                            GameCanvas.setMessage(GameCanvas.dialogTexts[11], 1, 0);
                        }
                        buyCount = 1;
                        selectedSlot = -1;
                        subState = 0;
                        DialogBox.closeText();
                        dirty = true;
                        return;
                    }
                    subState = 0;
                    selectedSlot = -1;
                    buyCount = 1;
                    return;
                }
                if (GameCanvas.isKeyFired(262144)) {
                    subState = 0;
                    selectedSlot = -1;
                    buyCount = 1;
                    return;
                }
                if (GameCanvas.isKeyFired(16388) || GameCanvas.isKeyFired(33024)) {
                    yesSelected = !yesSelected;
                    return;
                }
            }
        } else {
            // Left on column 0 wraps to column 5 of the same row, and right on 5 wraps to 0, both
            // snapping the cursor. With bagSize 48, down from row 7 subtracts 42 to return to row
            // 0, and up from row 0 leaves the page.
            if (GameCanvas.isKeyFired(4112)) {
                if (cursor % 6 == 0) {
                    cursor += 5;
                    cursorInstant = true;
                } else {
                    cursor--;
                    cursorInstant = false;
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (GameCanvas.isKeyFired(8256)) {
                if (cursor % 6 == 5) {
                    cursor -= 5;
                    cursorInstant = true;
                } else {
                    cursor++;
                    cursorInstant = false;
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (GameCanvas.isKeyFired(33024)) {
                if (cursor / 6 == PlayerCharacter.bagSize / 6 - 1) {
                    cursor -= PlayerCharacter.bagSize - 6;
                    cursorInstant = true;
                } else {
                    cursor += 6;
                    cursorInstant = false;
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (GameCanvas.isKeyFired(16388)) {
                if (cursor / 6 == 0) {
                    cursor = -1;
                    menuActive = false;
                    cursorInstant = true;
                } else {
                    cursor -= 6;
                    cursorInstant = false;
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                if (GameCanvas.isKeyFired(262144)) {
                    menuActive = false;
                    cursor = -1;
                    DialogBox.closeText();
                    dirty = true;
                }
            } else if (cursor < shopCount && cursor > -1) {
                if (shopItems[cursor] == Equipment.discountCard) {
                    selectedSlot = cursor;
                    dialogOpen = true;
                    GameCanvas.clearKeys();
                    DialogBox.showDialog("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156, 12, false);
                    return;
                }
                subState = 10;
                selectedSlot = cursor;
                buyCount = 1;
                unitPrice = PlayerCharacter.getItemBasePrice(shopItems[selectedSlot]);
                yesSelected = true;
                return;
            }
        }
    }

    /**
     * Draws layout rows relative to the panel at (32, 58). Box rows with border -1 use drawBox,
     * equal border and fill give a plain fill, and others a bordered fill. Sprite rows also draw
     * their stat value on page 0.
     */
    private void paintLayout(Graphics graphics, int[][] layout) {
        for (int i = 0; i < layout.length; i++) {
            if (layout[i][0] == 0) {
                int x = 32 + layout[i][1];
                int y = 58 + layout[i][2];
                int width = layout[i][3];
                int height = layout[i][4];
                int border = layout[i][5];
                int fill = layout[i][6];
                if (border == -1) {
                    DialogBox.drawBox(graphics, x, y, width, height, fill);
                } else if (border != fill) {
                    DialogBox.fillBordered(graphics, x, y, width, height, border, fill);
                } else {
                    DialogBox.fillPlain(graphics, x, y, width, height, fill);
                }
            } else if (layout[i][0] == 1) {
                int stat = layout[i][1];
                int x = 32 + layout[i][2];
                int y = 58 + layout[i][3];
                sprites.drawSprite(graphics, stat, x, y, 0, 20);
                // Level (stat 0) and the max values (-1, -2) use their own number style and
                // offset.
                if (menuIndex == 0) {
                    if (stat == 0) {
                        DialogBox.drawNumber(graphics, getStat(stat), x + 35, y + 2, 2, 7);
                    } else if (stat != -1 && stat != -2) {
                        DialogBox.drawNumber(graphics, getStat(stat), x + 50, y + 2, 2, 1);
                    } else {
                        DialogBox.drawNumber(graphics, getStat(stat), x + 48, y + 2, 2, 2);
                    }
                }
            }
        }
    }

    /**
     * Picks this page's rows from the static board table through layoutRegions: page 1's entry {1,
     * 14, 6} copies rows 14-19. The standalone shop takes the two rows after the last entry's
     * start, which are 21 and 22 with the table loadImages sets. A page whose count is 0 gets an
     * empty layoutBoard.
     */
    public final void loadLayout() {
        int[][] boards = {{0, 70, 43, 83, 33, -1, 11563891}, {0, 21, 80, 66, 70, -1, 11563891},
                {0, 89, 80, 66, 70, -1, 11563891}, {0, 78, 160, 70, 11, 0, 11435635}, {1, 0, 95, 27}, {1, 1, 71, 46},
                {1, 64, 71, 62}, {1, 3, 31, 95}, {1, 4, 31, 125}, {1, 7, 101, 90}, {1, 6, 101, 110}, {1, 5, 101, 130},
                {1, -2, 71, 62}, {1, -1, 71, 46}, {0, 36, 35, 104, 40, 1654360, 12814734},
                {0, 38, 49, 100, 24, 1654360, 10055539}, {0, 59, 78, 61, 15, 655364, 12814734},
                {0, 27, 96, 119, 81, 655364, 10055539}, {1, 8, 78, 36}, {1, 9, 79, 79},
                {0, 26, 29, 127, 56, 2641475, 12814734}, {0, 26, 89, 119, 81, 10055539, 10055539},
                {0, 75, 171, 67, 9, 0, 11435635}, {0, 28, 118, 124, 59, 2641475, 12814734},
                {0, 24, 118, 129, 51, 2641475, 12814734}};
        if (inShop) {
            int start = layoutRegions[layoutRegions.length - 1][1] + 1;
            layoutBoard = new int[2][7];
            System.arraycopy(boards, start, layoutBoard, 0, 2);
            return;
        }
        int i = 0;
        while (i < layoutRegions.length) {
            if (menuIndex != layoutRegions[i][0]) {
                i++;
                continue;
            }
            int start = layoutRegions[i][1];
            int count;
            layoutBoard = new int[count = layoutRegions[i][2]][7];
            if (count > 0) {
                System.arraycopy(boards, start, layoutBoard, 0, count);
                return;
            }
            break;
        }
    }

    /**
     * Draws the artifact slots from layoutGrid. A slot number is i * cols + c + i, so grid 0 (one
     * row of 3) gives slots 0-2 and grid 1 (one row of 2) gives 3 and 4. Slots flagged 0 use their
     * own frame, others the shared frame at artifactCount.
     */
    private void paintCrafting(Graphics graphics) {
        for (int i = 0; i < layoutGrid.length; i++) {
            for (int r = 0; r < layoutGrid[i][0] / 100; r++) {
                for (int c = 0; c < layoutGrid[i][0] % 100; c++) {
                    int slot = i * (layoutGrid[i][0] % 100) + c + i;
                    int x = 32 + layoutGrid[i][1] + layoutGrid[i][5] * c;
                    int y = 58 + layoutGrid[i][2] + layoutGrid[i][6] * r;
                    if (PlayerCharacter.equipFlags[0][slot] == 0) {
                        GameCanvas.drawImage(graphics, artifactIcons[slot], x, y);
                    } else {
                        GameCanvas.drawImage(graphics, artifactIcons[artifactCount], x, y);
                    }
                }
            }
        }
        if (cursor >= 0 && menuActive) {
            hoverIndex = cursor + 3;
            // The cursor's row uses grid 0's column count (3), and that row also picks the grid:
            // cursor 4 is row 1, column 1, so the second cell of grid 1.
            int gridRow = cursor / (layoutGrid[0][0] % 100);
            int gridCol = cursor % (layoutGrid[0][0] % 100);
            int x = 32 + layoutGrid[gridRow][1] + gridCol * layoutGrid[gridRow][5];
            int y = 58 + layoutGrid[gridRow][2];
            moveCursor(x, y);
            if (cursor > -1 && menuActive) {
                drawCursor(graphics, x - 1, y - 1, layoutGrid[gridRow][3] + 2, layoutGrid[gridRow][4] + 2);
            }
        }
        // Crafting detail text is rebuilt only on dirty, and only for recipes whose flag is not
        // negative.
        if (cursor > -1 && menuActive) {
            if (cursor >= 0) {
                Painter.setClip(graphics, 56, 181, 129, 49);
                if (dirty) {
                    dirty = false;
                    int index = cursor;
                    int type = Equipment.recipes[0][index] / 1000;
                    int id = Equipment.recipes[0][index] % 1000;
                    if (PlayerCharacter.equipFlags[0][index] >= 0) {
                        String title = "`sH" + Equipment.name(type, id) + ":`d";
                        DialogBox.setText(null, title + "\n" + Equipment.description(type, id) + "`d", 56 + 5,
                                181 + 5, 129 - 10, 49 - 10, 0, false);
                    }
                }
            }
        }
        // State 20 opens the craft confirm once, from the paint after update set it, then drops
        // back to 0.
        if (subState == 20) {
            dirty = false;
            if (cursor > -1 && column > -1 && cursor < Equipment.recipes[column].length) {
                confirmCraft(cursor);
            }
            subState = 0;
        }
        Painter.resetClip(graphics);
        sprites.flush(graphics);
    }

    /**
     * Draws the cursor one pixel up and left of the cell: fixed style while snapping, box style
     * while sliding.
     */
    private void drawCursor(Graphics graphics, int x, int y, int width, int height) {
        x--;
        y--;
        if (cursorInstant) {
            sprites.drawCursorFixed(graphics, x, y, width, height);
            return;
        }
        sprites.drawCursorBox(graphics, x, y, width, height);
    }

    private static void setupPanel(ProgressBar panel, int barWidth, int height, int visible, int steps) {
        // Configures a scroll bar with its height in pixels, visible rows and total steps.
        panel.configure(1, height, visible, steps);
    }

    /*
     * 背包功能部分
     */
    private void handleBag() {
        // While the equipment list from showEnchantChoices is up, the dialog takes the keys and
        // this method only watches its result.
        if (enchantChoiceOpen) {
            // Back closed the equipment list unanswered: the flow ends as its other exits do.
            if (DialogBox.result == 1) {
                resetSelection();
            }
            return;
        }
        // States other than 0 and 1 each have a branch: 7 shortcut picker, 15 option popup, 9 sell
        // quantity, 2, 19 and 3 confirms, and 26 or 29 waiting on their stone dialog.
        if (subState != 0 && subState != 1) {
            if (subState == 7) {
                // Same four-slot wrap as the skill page's picker; confirm stores the bag item
                // through applySlot(2).
                if (GameCanvas.isKeyFired(4112)) {
                    if (row % 4 == 0) {
                        row += 3;
                    } else {
                        row--;
                    }
                } else if (GameCanvas.isKeyFired(8256)) {
                    if (row % 4 == 3) {
                        row -= 3;
                    } else {
                        row++;
                    }
                }
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    applySlot(2);
                    subState = 0;
                    showingTip = false;
                    itemSelected = false;
                    selectedSlot = -1;
                    return;
                }
                if (GameCanvas.isKeyFired(262144)) {
                    subState = 0;
                    showingTip = false;
                    itemSelected = false;
                    selectedSlot = -1;
                    return;
                }
            } else if (subState == 15) {
                // The popup row wraps like the skill page's. Confirm sets subState to the row's
                // target, and the checks below act on it in the same call.
                cursorInstant = false;
                if (GameCanvas.isKeyFired(33024)) {
                    row++;
                    if (row > optionCount - 1) {
                        row = 0;
                    }
                } else if (GameCanvas.isKeyFired(16388)) {
                    row--;
                    if (row < 0) {
                        row = optionCount - 1;
                    }
                }
                if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
                    if (GameCanvas.isKeyFired(262144)) {
                        subState = 0;
                        optionCount = 0;
                        itemSelected = false;
                        selectedSlot = -1;
                    }
                } else {
                    subState = optionTable[row][1];
                    optionCount = 0;
                }
                // Equipping needs the player's level to reach the item's, and the old item in the
                // target slot goes back into the bag cell. The item type picks the slot: type 1
                // slot 0, 2 slot 1, 3 slot 2, 6 slot 3, 5 slot 4.
                if (subState == 5) {
                    // 穿戴装备
                    if (GameCanvas.player.level >= GameCanvas.player.getBagItem(this.targetSlot).getLevel()) {
                        if (GameCanvas.player.getBagItem(this.targetSlot).getType() == 1) {
                            Equipment old = GameCanvas.player.getBagSlot(0);
                            GameCanvas.player.moveEquip(this.targetSlot, 0);
                            GameCanvas.player.setBagItem(old, this.targetSlot);
                        } else if (GameCanvas.player.getBagItem(this.targetSlot).getType() == 6) {
                            Equipment old = GameCanvas.player.getBagSlot(3);
                            GameCanvas.player.moveEquip(this.targetSlot, 3);
                            GameCanvas.player.setBagItem(old, this.targetSlot);
                        } else if (GameCanvas.player.getBagItem(this.targetSlot).getType() == 3) {
                            Equipment old = GameCanvas.player.getBagSlot(2);
                            GameCanvas.player.moveEquip(this.targetSlot, 2);
                            GameCanvas.player.setBagItem(old, this.targetSlot);
                        } else if (GameCanvas.player.getBagItem(this.targetSlot).getType() == 2) {
                            Equipment old = GameCanvas.player.getBagSlot(1);
                            GameCanvas.player.moveEquip(this.targetSlot, 1);
                            GameCanvas.player.setBagItem(old, this.targetSlot);
                        } else if (GameCanvas.player.getBagItem(this.targetSlot).getType() == 5) {
                            Equipment old = GameCanvas.player.getBagSlot(4);
                            GameCanvas.player.moveEquip(this.targetSlot, 4);
                            GameCanvas.player.setBagItem(old, this.targetSlot);
                        }
                        GameCanvas.modeTicks = 0;
                        GameCanvas.switchMode(24);
                        DialogBox.closeText();
                        dirty = true;
                    } else {
                        GameCanvas.setMessage(GameCanvas.dialogTexts[1], 1, 0);
                    }
                    itemSelected = false;
                    selectedSlot = -1;
                    subState = 0;
                    return;
                }
                // State 21 calls swapWithEmpty for the focused equipped slot; on false,
                // dialogTexts[11] shows.
                if (subState == 21) {
                    if (GameCanvas.player.swapWithEmpty(sideRow)) {
                        GameCanvas.modeTicks = 0;
                        GameCanvas.switchMode(24);
                    } else {
                        GameCanvas.setMessage(GameCanvas.dialogTexts[11], 1, 0);
                    }
                    itemSelected = false;
                    selectedSlot = -1;
                    subState = 0;
                    return;
                }
                if (subState != 3) {
                    // State 11 uses the item on the player.
                    if (subState == 11) {
                        GameCanvas.player.useItem(this.targetSlot, player);
                        itemSelected = false;
                        selectedSlot = -1;
                        subState = 0;
                        return;
                    }
                    if (subState == 7) {
                        showingTip = true;
                        row = 0;
                        return;
                    }
                    if (subState != 2) {
                        // State 9 only fixes unitPrice here; its quantity keys are handled by the
                        // state-9 branch from the next call on.
                        if (subState == 9) {
                            unitPrice = PlayerCharacter.sellPrice(GameCanvas.player.getBagItem(this.targetSlot));
                            return;
                        }
                        if (subState == 0) {
                            optionCount = 0;
                            itemSelected = false;
                            selectedSlot = -1;
                            return;
                        }
                        // Inlaying opens the stone list (dialog 2) when optionA is positive, and
                        // otherwise offers to enable it (dialog 11). Key state is cleared after
                        // the dialog opens.
                        if (subState == 29) {
                            itemIndex = hoverIndex;
                            if (GameCanvas.optionA > 0) {
                                DialogBox.showDialog("`sH\u8bf7\u9009\u62e9\u9576\u5d4c\u77f3`d", inlayStones, 156, 2,
                                        false);
                            } else {
                                DialogBox.showDialog(
                                        "`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?",
                                        yesNoOptions, 156, 11, false);
                            }
                            GameCanvas.clearKeys();
                            return;
                        }
                        if (subState == 26) {
                            itemIndex = hoverIndex;
                            int level;
                            // Strengthening lists each stone with its rate at the item's level: a
                            // stone rated 6 on a +2 item shows 60 - 20 = 40%. Equipment above +9
                            // gets the top-level notice instead.
                            if ((level = GameCanvas.player.getItem(itemIndex).getEnhanceLevel()) <= 9) {
                                String[] choices = new String[strengthenStones.length];
                                System.arraycopy(strengthenStones, 0, choices, 0, choices.length);
                                successRates = new int[choices.length];
                                for (int i = 0; i < choices.length; i++) {
                                    successRates[i] = Equipment.stoneRate(strengthenIds[i]) * 10 - level * 10;
                                    if (Equipment.stoneRate(strengthenIds[i]) == 100) {
                                        successRates[i] = 100;
                                    }
                                    if (successRates[i] < 0) {
                                        successRates[i] = 0;
                                    }
                                    choices[i] = choices[i] + "(\u6210\u529f\u7387" + successRates[i] + "%)";
                                }
                                DialogBox.showDialog("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d", choices, 156, 1,
                                        false);
                                if (subState == 0) {
                                    subState = 26;
                                }
                                GameCanvas.clearKeys();
                                return;
                            }
                            GameCanvas.setMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                            resetSelection();
                        } else {
                            // States 27 and 28 start from a type 4 item in the bag and ask which
                            // equipped item receives it.
                            if (subState == 27) {
                                showEnchantChoices();
                                return;
                            }
                            if (subState == 28) {
                                showEnchantChoices();
                                return;
                            }
                        }
                    }
                }
            } else if (subState == 9) {
                // Sell quantity runs from 1 to the stack count. Confirm on yes pays max(price, 1)
                // * count / priceDivisor and shrinks the stack, removing it at 0: price 30, count
                // 3 and divisor 2 pay 45.
                if (GameCanvas.isKeyFired(4112)) {
                    if (sellCount > 1) {
                        sellCount--;
                        return;
                    }
                } else if (GameCanvas.isKeyFired(8256)) {
                    if (sellCount < GameCanvas.player.getBagItem(this.targetSlot).getCount()) {
                        sellCount++;
                        return;
                    }
                } else {
                    if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                        if (yesSelected) {
                            int price = PlayerCharacter.sellPrice(GameCanvas.player.getBagItem(this.targetSlot));
                            int remaining = GameCanvas.player.getBagItem(this.targetSlot).getCount() - sellCount;
                            int total = (price <= 0 ? 1 : price) * sellCount;
                            GameCanvas.player.addGold(total / GameCanvas.priceDivisor);
                            GameCanvas.player.getBagItem(this.targetSlot).setCount(remaining);
                            if (remaining < 1) {
                                GameCanvas.player.removeBagItem(this.targetSlot);
                            }
                            GameCanvas.setMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                        }
                        itemSelected = false;
                        selectedSlot = -1;
                        subState = 0;
                        DialogBox.closeText();
                        dirty = true;
                        return;
                    }
                    if (GameCanvas.isKeyFired(262144)) {
                        itemSelected = false;
                        selectedSlot = -1;
                        subState = 0;
                        return;
                    }
                    if (GameCanvas.isKeyFired(33024) || GameCanvas.isKeyFired(16388)) {
                        yesSelected = !yesSelected;
                        return;
                    }
                }
            } else if (subState == 2) {
                // State 2 only waits for 262144 to close.
                if (GameCanvas.isKeyFired(262144)) {
                    subState = 0;
                    itemSelected = false;
                    selectedSlot = -1;
                    DialogBox.closeText();
                    dirty = true;
                    return;
                }
            } else if (subState == 19) {
                // Yes on state 19 takes one item off the stack, removing the cell at 0, and pays
                // sellPrice / priceDivisor.
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    if (yesSelected) {
                        int slot = this.targetSlot;
                        Equipment item;
                        int remaining = (item = GameCanvas.player.getBagItem(slot)).getCount() - 1;
                        item.setCount(remaining);
                        if (remaining < 1) {
                            GameCanvas.player.removeBagItem(slot);
                        }
                        int price = PlayerCharacter.sellPrice(item);
                        GameCanvas.player.addGold(price / GameCanvas.priceDivisor);
                        GameCanvas.setMessage("\u5206\u89e3\u83b7\u5f97:" + price + "\u4e24", 1, 80);
                    }
                    itemSelected = false;
                    selectedSlot = -1;
                    subState = 0;
                    return;
                }
                if (GameCanvas.isKeyFired(262144)) {
                    itemSelected = false;
                    selectedSlot = -1;
                    subState = 0;
                    return;
                }
                if (GameCanvas.isKeyFired(16388) || GameCanvas.isKeyFired(33024)) {
                    yesSelected = !yesSelected;
                    return;
                }
            } else if (subState == 3) {
                // Yes on state 3 removes the whole cell.
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    if (yesSelected) {
                        GameCanvas.player.removeBagItem(this.targetSlot);
                        subState = 0;
                        GameCanvas.setMessage("\u64cd\u4f5c\u6210\u529f", 1, 0);
                    } else {
                        subState = 0;
                    }
                    itemSelected = false;
                    selectedSlot = -1;
                    DialogBox.closeText();
                    dirty = true;
                    return;
                }
                if (GameCanvas.isKeyFired(262144)) {
                    subState = 0;
                    itemSelected = false;
                    selectedSlot = -1;
                    DialogBox.closeText();
                    dirty = true;
                    return;
                }
                if (GameCanvas.isKeyFired(16388) || GameCanvas.isKeyFired(33024)) {
                    yesSelected = !yesSelected;
                    return;
                }
            } else if ((subState == 26 || subState == 29) && DialogBox.result == 1) {
                subState = 15;
                // Choosing the option hid the list (optionCount 0); it is set up again to show.
                setOptions(column == -2 ? 16 : PlayerCharacter.enabledFlag ? 15 : 2);
                GameCanvas.clearKeys();
            }
        } else if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
            if (GameCanvas.isKeyFired(262144)) {
                if (subState != 1 && subState != 29) {
                    this.cursor = -1;
                    menuActive = false;
                    optionCount = 0;
                    scrollOffset = 0;
                    DialogBox.closeText();
                    dirty = true;
                } else {
                    itemSelected = false;
                    this.cursor = selectedSlot;
                    selectedSlot = -1;
                    scrollOffset = 0;
                    subState = 0;
                    DialogBox.closeText();
                    dirty = true;
                }
                detailOpen = false;
                return;
            }
            // On the header row, left and right cycle the equipped slot (0-2) when column is -2,
            // and the header column (-1 to 3) otherwise; on the grid they wrap within the row of
            // six.
            if (GameCanvas.isKeyFired(4112)) {
                if (this.cursor == -1) {
                    if (column == -2) {
                        sideRow--;
                        if (sideRow < 0) {
                            sideRow = 2;
                        }
                    } else {
                        column--;
                        if (column < -1) {
                            column = 3;
                        }
                    }
                } else if (column == -1) {
                    if (this.cursor % 6 == 0) {
                        this.cursor += 5;
                        cursorInstant = true;
                    } else {
                        this.cursor--;
                        cursorInstant = false;
                    }
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (GameCanvas.isKeyFired(8256)) {
                if (this.cursor == -1) {
                    if (column == -2) {
                        sideRow++;
                        if (sideRow > 2) {
                            sideRow = 0;
                        }
                    } else {
                        column++;
                        if (column > 3) {
                            column = -1;
                        }
                    }
                } else if (column == -1) {
                    if (this.cursor % 6 == 5) {
                        this.cursor -= 5;
                        cursorInstant = true;
                    } else {
                        this.cursor++;
                        cursorInstant = false;
                    }
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            // From the header, down goes to the equipped row first, then to grid cell 0.
            if (GameCanvas.isKeyFired(33024)) {
                if (this.cursor == -1) {
                    if (sideRow == -1) {
                        sideRow = 0;
                    } else {
                        this.cursor = 0;
                        column = -1;
                    }
                } else if (column == -1) {
                    if (this.cursor / 6 == PlayerCharacter.bagSize / 6 - 1) {
                        this.cursor -= PlayerCharacter.bagSize - 6;
                        cursorInstant = true;
                    } else {
                        this.cursor += 6;
                        cursorInstant = false;
                    }
                } else {
                    // Side list navigation: the cursor is clamped to 0-8, and scrollOffset follows
                    // to keep it inside the visibleRows() rows on screen.
                    this.cursor++;
                    if (this.cursor > 8) {
                        this.cursor = 8;
                    }
                    if (this.cursor < -1) {
                        this.cursor = 0;
                    }
                    if (this.cursor - scrollOffset > visibleRows() - 1) {
                        scrollOffset = this.cursor - (visibleRows() - 1);
                    }
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
            if (GameCanvas.isKeyFired(16388)) {
                // Up from the header moves to the equipped row, and from there leaves the page. Up
                // from grid row 0 goes to the equipped row, and in the shop view hands focus back
                // to the shop tabs.
                if (this.cursor == -1) {
                    if (column != -2) {
                        column = -2;
                    } else {
                        menuActive = false;
                    }
                } else if (column == -1) {
                    if (this.cursor / 6 == 0) {
                        this.cursor = -1;
                        column = -2;
                        if (inShopView) {
                            menuActive = false;
                        }
                        cursorInstant = true;
                    } else {
                        this.cursor -= 6;
                        cursorInstant = false;
                    }
                } else {
                    this.cursor--;
                    if (this.cursor >= 0 && this.cursor < scrollOffset) {
                        scrollOffset = this.cursor;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                DialogBox.closeText();
                dirty = true;
                return;
            }
        } else {
            // Confirm while moving drops the source item onto the cursor cell through mergeSlots,
            // unless they are the same cell.
            if (subState == 1) {
                if (selectedSlot != this.cursor) {
                    GameCanvas.player.mergeSlots(selectedSlot, this.cursor);
                }
                itemSelected = false;
                selectedSlot = -1;
                subState = 0;
                return;
            }
            // Confirm on a filled grid cell opens its popup: selling (set 7) in the shop view,
            // otherwise by type. Equipment gets 15 or 2 according to enabledFlag, type 0 materials
            // 11 and other type 0 items 1, and type 4 with subtype below 6 gets 14, else 12.
            if (column == -1 && this.cursor > -1 && GameCanvas.player.getBagItem(this.cursor) != null) {
                selectedSlot = this.cursor;
                this.targetSlot = this.cursor;
                row = 0;
                optionCount = 0;
                if (inShopView) {
                    sellCount = 1;
                    setOptions(7);
                } else {
                    Equipment item = GameCanvas.player.getBagItem(this.cursor);
                    if (Equipment.isEquipType(item.getType())) {
                        if (PlayerCharacter.enabledFlag) {
                            setOptions(15);
                        } else {
                            setOptions(2);
                        }
                    } else if (item.getType() == 0) {
                        if (Equipment.isMaterial(item.getType(), item.getSubtype())) {
                            setOptions(11);
                        } else {
                            setOptions(1);
                        }
                    } else if (item.getType() == 4) {
                        if (item.getSubtype() < 6) {
                            setOptions(14);
                        } else {
                            setOptions(12);
                        }
                    }
                }
                yesSelected = true;
                subState = 15;
                detailOpen = true;
                return;
            }
            // Confirm on a filled equipped slot opens set 16. selectedSlot and targetSlot become
            // -1, since the equipped flows work from sideRow.
            if (column == -2 && this.cursor == -1 && GameCanvas.player.getBagSlot(sideRow) != null) {
                selectedSlot = this.cursor;
                this.targetSlot = this.cursor;
                row = 0;
                optionCount = 0;
                setOptions(16);
                detailOpen = true;
                subState = 15;
                return;
            }
        }
    }

    /**
     * System menu input. In state 0 the cursor wraps through the lines, and confirm runs
     * MENU_ACTIONS for the line: 2 loads payment and opens the state-13 confirm, 5 shows the
     * player's hint, 0 opens the purchase screen, 3 opens the map, 4 the volume window (state 8),
     * 6 the return-to-title confirm (state 14). 262144 closes the menu and sets menuIndex to -1.
     */
    private void handleSystemMenu() {
        if (subState == 0) {
            if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                if (MENU_ACTIONS[menuIndex] == 2) {
                    GameCanvas.loadPayment("XuanYuan_Loader_hytx");
                    row = 0;
                    subState = 13;
                    yesSelected = true;
                } else if (MENU_ACTIONS[menuIndex] == 5) {
                    menuIndex = -1;
                    menuActive = false;
                    GameCanvas.systemMenuOpen = false;
                    GameCanvas.overlayActive = false;
                    player.direction = 1;
                    player.prevDirection = player.direction;
                    player.moveDirection = player.direction;
                    if (player.hint != null) {
                        GameCanvas.showNotice("\u63d0\u793a\uff1a" + player.hint);
                    } else {
                        GameCanvas.showNotice(
                                "\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
                    }
                } else if (MENU_ACTIONS[menuIndex] == 0) {
                    PurchaseScreen.open();
                } else if (MENU_ACTIONS[menuIndex] == 3) {
                    GameCanvas.mapOpen = true;
                    GameCanvas.prepareMap();
                    loadMap();
                } else if (MENU_ACTIONS[menuIndex] == 4) {
                    subState = 8;
                    yesSelected = false;
                } else if (MENU_ACTIONS[menuIndex] == 6) {
                    subState = 14;
                    yesSelected = false;
                }
                GameCanvas.needsRepaint = true;
                return;
            }
            if (GameCanvas.isKeyFired(262144)) {
                menuIndex = -1;
                menuActive = false;
                GameCanvas.systemMenuOpen = false;
                GameCanvas.overlayActive = false;
                return;
            }
            if (GameCanvas.isKeyFired(33024)) {
                menuIndex++;
                if (menuIndex > menuLabels.length - 1) {
                    menuIndex = 0;
                    return;
                }
            } else if (GameCanvas.isKeyFired(16388)) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuLabels.length - 1;
                    return;
                }
            }
        } else {
            if (subState == 8) {
                // 音量调节
                if (GameCanvas.isKeyFired(4112)) {
                    if (--GameCanvas.volume < 0) {
                        GameCanvas.volume = 0;
                    }
                    GameCanvas.playMusic(GameCanvas.musicId);
                } else if (GameCanvas.isKeyFired(8256)) {
                    GameCanvas.soundEnabled = true;
                    if (GameCanvas.volume < 8) {
                        GameCanvas.volume++;
                        GameCanvas.playMusic(GameCanvas.musicId);
                    }
                }
            } else if (subState == 12) {
                // State 12 saves one of two records chosen by row, while the vertical keys flip
                // row.
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    subState = 13;
                    if (row == 0) {
                        GameCanvas.saveRecord("XuanYuan_1_hytx");
                    } else {
                        GameCanvas.saveRecord("XuanYuan_2_hytx");
                    }
                    subState = 0;
                    row = 0;
                    GameCanvas.setMessage(GameCanvas.dialogTexts[16], 1, 0);
                } else if (!GameCanvas.isKeyFired(262144)) {
                    if (GameCanvas.isKeyFired(33024)) {
                        row = 1 - row;
                    } else if (GameCanvas.isKeyFired(16388)) {
                        row = 1 - row;
                    }
                } else {
                    subState = 0;
                    row = 0;
                    GameCanvas.needsRepaint = true;
                }
            } else if (subState == 13) {
                // Yes on state 13 saves two records and shows dialogTexts[16]; either answer
                // returns to state 0.
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    if (yesSelected) {
                        GameCanvas.saveRecord(GameCanvas.lastScriptName);
                        GameCanvas.saveRecord("SMS_HYTX_XUNYUAN");
                        subState = 0;
                        row = 0;
                        GameCanvas.setMessage(GameCanvas.dialogTexts[16], 1, 0);
                    }
                    subState = 0;
                    row = 0;
                    GameCanvas.needsRepaint = true;
                }
            } else if (subState == 14) {
                if (GameCanvas.isKeyFired(131072) || GameCanvas.isKeyFired(65568)) {
                    // Yes on state 14 closes every menu, resets the game and flags a return to the
                    // title.
                    if (yesSelected) {
                        menuIndex = -1;
                        GameCanvas.menuOpen = false;
                        GameCanvas.overlayActive = false;
                        GameCanvas.systemMenuOpen = false;
                        menuIndex = 0;
                        GameCanvas.mainMenuIndex = 0;
                        menuActive = false;
                        GameCanvas.returnToTitle = true;
                        GameCanvas.resetGame(false);
                    }
                    subState = 0;
                    row = 0;
                }
                GameCanvas.needsRepaint = true;
            }
            // These run after the state's own branch in the same call, for every non-zero state:
            // the two vertical keys flip yes and no, and 262144 returns to state 0.
            if (GameCanvas.isKeyFired(16388) || GameCanvas.isKeyFired(33024)) {
                yesSelected = !yesSelected;
                GameCanvas.needsRepaint = true;
                return;
            }
            if (GameCanvas.isKeyFired(262144)) {
                subState = 0;
                row = 0;
                GameCanvas.needsRepaint = true;
            }
        }
    }

    private static void paintBackground(Graphics graphics, int x, int y, int width, int height) {
        // Clips to the fixed panel at (32, 58), 176 by 204, then draws the board image if it is
        // loaded.
        Painter.setClip(graphics, 32, 58, 176, 204);
        if (boardImage == null) {
            return;
        }
        DialogBox.drawImageRegion(graphics, boardImage, 33, 58, 174, 204);
    }

    /**
     * Draws one tree's 4 by 3 nodes at a 31-pixel pitch, each with icon and level, then the fixed
     * connectors of that tree. The cursor goes on a node, or on the tree header (x 53 for tree 0,
     * 125 for tree 1) when the page has focus.
     */
    private void paintSkillTree(Graphics graphics, int x, int y, int tree) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                int skillId;
                if ((skillId = skillTreeIds[tree][r * 3 + c]) != -1) {
                    DialogBox.drawBox(graphics, 77 + c * 31, 96 + r * 31, 15, 15, 11563891);
                    if (GameCanvas.player.skills[skillId] != null) {
                        int icon = GameCanvas.player.skills[skillId].skillId;
                        canvas.drawIcon(graphics, icon, 77 + c * 31, 96 + r * 31, 5);
                    }
                    DialogBox.drawNumber(graphics, GameCanvas.player.skillLevels[skillId], 92 + c * 31, 109 + r * 31,
                            0, 0);
                }
            }
        }
        if (tree == 0) {
            sprites.drawScrollArrow(graphics, 113, 127, true, true, false);
            sprites.drawScrollArrow(graphics, 113, 159, true, true, false);
            sprites.drawScrollArrow(graphics, 81, 159, true, true, false);
            sprites.drawScrollArrow(graphics, 81, 191, true, true, false);
            sprites.drawScrollArrow(graphics, 113, 191, true, true, false);
            sprites.drawScrollArrow(graphics, 133, 133, false, false, false);
            sprites.drawScrollArrow(graphics, 133, 165, false, false, false);
            Painter.resetClip(graphics);
            drawLink(graphics, 115, 115, 5, 5, true);
            drawLink(graphics, 115, 147, 5, 5, true);
            drawLink(graphics, 83, 115, 5, 37, true);
            drawLink(graphics, 83, 179, 5, 5, true);
            drawLink(graphics, 115, 179, 5, 5, true);
            drawLink(graphics, 129, 135, 6, 5, false);
            drawLink(graphics, 129, 167, 6, 5, false);
        } else {
            sprites.drawScrollArrow(graphics, 114, 129, true, true, false);
            sprites.drawScrollArrow(graphics, 114, 193, true, true, false);
            sprites.drawScrollArrow(graphics, 146, 193, true, true, false);
            sprites.drawScrollArrow(graphics, 105, 133, false, true, false);
            sprites.drawScrollArrow(graphics, 105, 197, false, true, false);
            Painter.resetClip(graphics);
            drawLink(graphics, 116, 116, 5, 5, true);
            drawLink(graphics, 116, 148, 5, 37, true);
            drawLink(graphics, 148, 180, 5, 5, true);
            drawLink(graphics, 104, 135, 5, 5, false);
            drawLink(graphics, 104, 199, 5, 5, false);
        }
        if (!showingTip) {
            if (cursor > -1 && cursor < 12) {
                drawCursor(graphics, 76 + cursor % 3 * 31, 95 + cursor / 3 * 31, 24, 24);
                return;
            }
            if (cursor == -1 && menuActive) {
                int tabX;
                if (column == 1) {
                    tabX = 125;
                } else {
                    tabX = 53;
                }
                drawCursor(graphics, tabX, 95, 65, 18);
            }
        }
    }

    /**
     * Draws a four-stripe connector. A vertical one stripes columns x to x + 3 and marks x + width
     * - 1 over the height; a horizontal one stripes rows y to y + 3 and marks y + height - 1 over
     * the width.
     */
    private static void drawLink(Graphics graphics, int x, int y, int width, int height, boolean vertical) {
        if (vertical) {
            graphics.setColor(65536);
            graphics.fillRect(x, y, 1, height);
            graphics.fillRect(x + width - 1, y, 1, height);
            graphics.setColor(12698027);
            graphics.fillRect(x + 1, y, 1, height);
            graphics.setColor(6903892);
            graphics.fillRect(x + 2, y, 1, height);
            graphics.setColor(9011567);
            graphics.fillRect(x + 3, y, 1, height);
            return;
        }
        graphics.setColor(65536);
        graphics.fillRect(x, y, width, 1);
        graphics.fillRect(x, y + height - 1, width, 1);
        graphics.setColor(12698027);
        graphics.fillRect(x, y + 1, width, 1);
        graphics.setColor(6903892);
        graphics.fillRect(x, y + 2, width, 1);
        graphics.setColor(9011567);
        graphics.fillRect(x, y + 3, width, 1);
    }

    // 返回尚未学习的前置技能，没有则为 -1
    private static int findUnlock(int skillId) {
        // Only the direct prerequisite is checked, and a skill counts as learned at level 1 or
        // more.
        if (Skills.prerequisites[skillId] > -1
                && GameCanvas.player.skillLevels[Skills.prerequisites[skillId]] < 1) {
            return Skills.prerequisites[skillId];
        }
        return -1;
    }

    /**
     * When confirmed, the pending upgrades are applied to skillLevels; otherwise they are refunded
     * to skillPoints. Both paths clear pendingSkillLevels so nothing is applied twice.
     */
    private void commitSkillPoints() {
        if (yesSelected) {
            for (int i = 0; i < pendingSkillLevels.length; i++) {
                GameCanvas.player.skillLevels[i] += pendingSkillLevels[i];
            }
            for (int i = 0; i < pendingSkillLevels.length; i++) {
                pendingSkillLevels[i] = 0;
            }
        } else {
            for (int i = 0; i < pendingSkillLevels.length; i++) {
                GameCanvas.player.skillPoints += pendingSkillLevels[i];
                pendingSkillLevels[i] = 0;
            }
        }
    }

    /**
     * Fills the detail panel with the beast's name, level, attack, defense, hp and description,
     * each value in red markup.
     */
    private void showBeastDetail(int index, int x, int y, int width, int height) {
        String text = "`sH" + Beast.beastNames[index] + "`d";
        text = text + "\n\u5f53\u524d\u7b49\u7ea7\uff1a`cff0000" + Beast.slots[index].level + "`d";
        text = text + "\n`c000000\u653b\u51fb\u529b\uff1a`cff0000" + Beast.slots[index].attack + "`d";
        text = text + "\n`c000000\u9632\u5fa1\u529b\uff1a`cff0000" + Beast.slots[index].defense + "`d";
        text = text + "\n`c000000\u751f\u547d\u503c\uff1a`cff0000" + Beast.slots[index].hp + "`d";
        DialogBox.setText(null, text + "\n`c000000" + Beast.descriptions[index] + "`d", x + 5, y + 5,
                width - 10, height - 10, 0, false);
    }

    /**
     * Draws the shop page (menuIndex 0, the goods) or its bag page (1, for selling), sharing a 4
     * by 6 grid at (61, 150). In the shop view this method also reads keys: 33024 gives the grid
     * focus, 4112 and 8256 switch pages, 262144 leaves the shop. With focus, input goes to
     * handleShop or handleBag.
     */
    private void paintShop(Graphics graphics) {
        paintLayout(graphics, layoutBoard);
        int detailY;
        int detailH;
        if (inShopView) {
            DialogBox.fillBordered(graphics, 58, 129, 127, -2, 2641475, 12814734);
            DialogBox.fillBordered(graphics, 90, 131, 61, 15, 655364, 12814734);
            if (!menuActive && GameCanvas.frameCount % 3 == 0) {
                if (blinkFrame > 1) {
                    blinkFrame = 0;
                } else {
                    blinkFrame++;
                }
            }
            detailY = 79;
            detailH = 48;
        } else {
            detailY = 87;
            detailH = 56;
        }
        Painter.resetClip(graphics);
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 6; c++) {
                DialogBox.fillBordered(graphics, 61 + c * 19, 150 + r * 19, 18, 18, 0, 13682879);
            }
        }
        if (menuIndex == 1) {
            if (inShopView) {
                sprites.drawSprite(graphics, 18, 120, 133, 0, 17);
            }
            cursorBaseX = 60;
            cursorBaseY = 149;
            Painter.setClip(graphics, 61, 150, 132, 75);
            paintBagItems(graphics, 62, 151);
            scrollBar.draw(graphics, 184, 149, cursor / 6);
            paintBagCursor(graphics, 61, 150);
            if (menuActive && hoverIndex != -1 && GameCanvas.player.getItem(hoverIndex) != null && dirty) {
                dirty = false;
                showItemDetail(GameCanvas.player.getItem(hoverIndex), 63, detailY + 5, 117, detailH - 10);
            }
        } else {
            if (inShopView) {
                sprites.drawSprite(graphics, 17, 120, 133, 0, 17);
            }
            int page;
            int first;
            // Goods scroll the same way as paintBagItems, keeping the cursor row last once it is
            // past row 3.
            if ((page = cursor / 6) > 3) {
                page -= 3;
                first = page * 6;
            } else {
                first = 0;
            }
            int index = first;
            for (int i = 0; i < 24; i++) {
                if (index < shopItems.length && index > -1) {
                    short itemId = shopItems[index];
                    int x = 62 + i % 6 * 19;
                    int y = 151 + i / 6 * 19;
                    canvas.drawIcon(graphics, Equipment.iconOf(itemId / 1000, itemId % 1000), x, y, itemId / 1000);
                }
                index++;
            }
            scrollBar.draw(graphics, 184, 149, cursor / 6);
            paintBagCursor(graphics, 61, 150);
            if (menuActive) {
                int textH = detailH - 10;
                int textY = detailY + 5;
                if (cursor != -1 && cursor < shopCount) {
                    int top = textY + 2;
                    // Goods detail is built from the item tables rather than an owned item, so it
                    // shows base attributes and an empty socket.
                    if (dirty) {
                        dirty = false;
                        int type = shopItems[cursor] / 1000;
                        int id = shopItems[cursor] % 1000;
                        String text = "`sH" + Equipment.name(type, id) + "`d";
                        String result;
                        if (type == 0) {
                            String head = text + "\n";
                            if (Equipment.suitOf(type, id) > -1) {
                                if (id > 4) {
                                    head = head + Equipment.gradeOf(type, id) + "\u7ea7";
                                }
                                result = head + Equipment.suitName(Equipment.suitOf(type, id));
                            } else {
                                result = head + Equipment.description(type, id);
                            }
                        } else if (type == 4) {
                            if (Equipment.suitOf(type, id) > -1) {
                                String head = text + "\n" + Equipment.description(type, id);
                                result = head + "\n`cff0000" + Equipment.suitName(Equipment.suitOf(type, id));
                            } else {
                                result = text + "\n" + Equipment.description(type, id);
                            }
                        } else {
                            if (inShopView) {
                                text = text + "\n\u5355\u4ef7:" + PlayerCharacter.getItemPrice(type, id) + "`d";
                            }
                            short count = Equipment.attrCountOf(type, id);
                            for (int i = 0; i < count; i++) {
                                String line = text + "\n" + getAttrName(Equipment.attrTypeOf(type, id, i));
                                String withValue = line + "`sR+" + formatValue(Equipment.attrTypeOf(type, id, i),
                                        Equipment.attrValueOf(type, id, i));
                                text = withValue + "`d";
                            }
                            result = text + "\n\u51f9\u69fd\uff1a\u7a7a";
                        }
                        DialogBox.setText(null, result, 65 + 5, top + 5, 117 - 10, textH - 10, 0, false);
                    }
                }
            }
        }
        if (inShopView) {
            // The page, 1 or 2, then "/2" beside it.
            DialogBox.drawNumber(graphics, menuIndex == 1 ? 2 : 1, 62, 135, 0, 1);
            DialogBox.drawNumber(graphics, 2, 62, 135, 0, 2);
        }
        if (!menuActive && !dialogOpen && dirty) {
            dirty = false;
        }
        sprites.flush(graphics);
        DialogBox.drawNumber(graphics, GameCanvas.player.gold, 171, 230, 2, 1);
        sprites.drawCoin(graphics, 92, 228);
        if (!dialogOpen) {
            // The discount image shows on the shop page with the cursor on cell 0 or the header,
            // unless optionB is 1. loadShop puts the discount card in cell 0 when optionB is 0.
            if (cursor < 1 && !dialogOpen && menuIndex != 1) {
                if (GameCanvas.optionB != 1) {
                    if (canvas.discountImage == null) {
                        canvas.discountImage = GameCanvas.loadImage("/zhe.png");
                    }
                    Painter.resetClip(graphics);
                    graphics.drawImage(canvas.discountImage, 65, 166, 20);
                }
            }
            paintOptions(graphics);
            if (subState == 9) {
                paintQuantityDialog(graphics, 9, sellCount, new int[]{23, 22}, yesSelected ? 0 : 1);
            } else if (subState == 10) {
                paintQuantityDialog(graphics, 10, buyCount, new int[]{23, 22}, yesSelected ? 0 : 1);
            }
        }
        if (inShopView) {
            if (!menuActive) {
                if (GameCanvas.isKeyFired(33024)) {
                    menuActive = true;
                    dirty = true;
                    cursor = 0;
                    column = -1;
                    setupPanel(scrollBar, 1, 76, 1, PlayerCharacter.bagSize / 6);
                    return;
                }
                if (GameCanvas.isKeyFired(4112)) {
                    menuIndex = 1 - menuIndex;
                    return;
                }
                if (GameCanvas.isKeyFired(8256)) {
                    menuIndex = 1 - menuIndex;
                    return;
                }
                if (GameCanvas.isKeyFired(262144)) {
                    if (inShop) {
                        GameCanvas.overlayActive = false;
                    }
                    DialogBox.closeText();
                    menuIndex = 0;
                    row = 0;
                    inShopView = false;
                    inShop = false;
                    return;
                }
            } else {
                if (menuIndex == 0) {
                    handleShop();
                    return;
                }
                handleBag();
            }
        }
    }

    /*
     * 神兽功能部分
     */
    private void paintBeastPanel(Graphics graphics) {
        paintBackground(graphics, 32, 58, 176, 204);
        // Selected beast view: portrait and details when a beast is selected, the option sprites
        // with a marker at cursor, and the upgrade confirm while row is set.
        if (inBossView) {
            DialogBox.fillBordered(graphics, 52, 186, 130, 55, 10992295, 10992295);
            if (PlayerCharacter.getSelectedIndex() > -1) {
                DialogBox.fillBordered(graphics, 48, 78, 80, 100, 0, 10992295);
                Painter.setClip(graphics, 49, 79, 78, 98);
                GameCanvas.drawBeastImage(graphics, 88, 128, 0, 3);
                Painter.resetClip(graphics);
                if (dirty) {
                    dirty = false;
                    showBeastDetail(PlayerCharacter.getSelectedIndex(), 52, 186, 130, 55);
                }
            }
            sprites.flush(graphics);
            if (cursor > -1) {
                sprites.drawMarkerFrame(graphics, 142, 80 + 24 * cursor, 1, 4, false, false);
            }
            for (int i = 0; i < optionCount; i++) {
                sprites.drawSprite(graphics, optionTable[i][0], 150, 86 + i * 24, 0, 20);
            }
            // Upgrade confirm with the fixed 1000-gold cost; the gold figures turn red below 1000.
            if (row > -1) {
                int[] buttons = {23, 22};
                int selected = yesSelected ? 0 : 1;
                String title = "\u795e\u517d\u5347\u7ea7";
                int chars = "\u795e\u517d\u5347\u7ea7".length() + 2;
                int lineHeight = GfxUtil.fontHeight;
                int height = -3 + (lineHeight + 3) * (buttons.length + 3) + 20;
                int top = 320 - height >> 1;
                int width = GameCanvas.charWidth * chars + 40;
                int left = (240 - width >> 1) - 5;
                sprites.drawWindow(graphics, 5, left, top, width, height, -1);
                graphics.setClip(0, 0, 240, 320);
                int titleY = top + 10;
                GfxUtil.drawAlignedText(graphics, title, 0, 0, left + 5, titleY, width - 10, lineHeight, 0, 3);
                int goldY = titleY + (lineHeight + 3);
                Painter.resetClip(graphics);
                GfxUtil.drawAlignedText(graphics, "\u603b\u91d1\u5e01", player.gold >= 1000 ? 0 : 16711680, 0,
                        left + 10, goldY, width - 40, lineHeight, 0, 6);
                GfxUtil.drawAlignedText(graphics, "" + player.gold, player.gold >= 1000 ? 0 : 16711680, 0, left + 36,
                        goldY, width - 40, lineHeight, 0, 3);
                int costY = top + 10 + (lineHeight + 3 << 1);
                GfxUtil.drawAlignedText(graphics, "\u6d88\u8017\u91d1\u5e01\uff1a", 0, 0, left + 10, costY,
                        width - 20, lineHeight, 0, 6);
                GfxUtil.drawAlignedText(graphics, "" + 1000, 0, 0, left + 72, costY, width - 46 - 10, lineHeight, 0,
                        3);
                Painter.resetClip(graphics);
                for (int i = 0; i < buttons.length; i++) {
                    int y = top + 10 + (lineHeight + 3) * (i + 3);
                    if (selected == i) {
                        graphics.setColor(16777215);
                        graphics.fillRect(left + 10, y - 2, width - 20, lineHeight + 4);
                        graphics.setColor(0);
                        graphics.drawRect(left + 10, y - 2, width - 21, lineHeight + 3);
                        graphics.setColor(16777215);
                        graphics.drawRect(left + 11, y - 1, width - 23, lineHeight + 1);
                    }
                    GfxUtil.drawAlignedText(graphics, GameCanvas.dialogTexts[buttons[i]], 0, 0, left + 5, y,
                            width - 10, lineHeight, 0, 3);
                }
            }
            // A queued toast is shown once and cleared.
            if (!toastText.equals("")) {
                GameCanvas.setMessage(toastText, 1, 0);
                toastText = "";
                return;
            }
        } else {
            DialogBox.fillBordered(graphics, 60, 176, 124, 59, 2641475, 12814734);
            paintBeastList(graphics);
        }
    }

    /**
     * Draws the beast grid (two rows of two) by slot state: 0 the shared locked icon, 2 a gray
     * icon, 1 the normal icon, 3 and 4 the normal icon with a marker frame. grayBeastIcons[index -
     * 1] is the gray copy of beastIcons[index], as loadImages builds it. Below it comes the option
     * window shaped by pageType.
     */
    private void paintBeastList(Graphics graphics) {
        if (!toastText.equals("")) {
            GameCanvas.setMessage(toastText, 1, 0);
            toastText = "";
        }
        // Details show only for a slot whose state is not 0; otherwise the text is closed.
        if (this.cursor > -1 && menuActive && Beast.slotState[this.cursor][0] != 0) {
            if (this.cursor != -1 && this.cursor < 9 && dirty) {
                dirty = false;
                showBeastDetail(this.cursor, 55, 178, 124, 59);
            }
        } else {
            DialogBox.closeText();
        }
        sprites.flush(graphics);
        for (int i = 0; i < layoutList.length; i++) {
            for (int r = 0; r < layoutList[i][0] / 100; r++) {
                for (int c = 0; c < layoutList[i][0] % 100; c++) {
                    int index = layoutList[i][0] % 100 * r + c;
                    byte state = Beast.slotState[index][0];
                    int x = 32 + layoutList[i][1] + layoutList[i][5] * c;
                    int y = 58 + layoutList[i][2] + layoutList[i][6] * r;
                    if (state == 0) {
                        GameCanvas.drawImage(graphics, canvas.beastIcons[Beast.slotCount], x, y);
                    } else if (state == 2) {
                        GameCanvas.drawImage(graphics, GameCanvas.grayBeastIcons[index - 1], x, y);
                    } else if (state == 1) {
                        GameCanvas.drawImage(graphics, canvas.beastIcons[index], x, y);
                    } else if (state == 3) {
                        GameCanvas.drawImage(graphics, canvas.beastIcons[index], x, y);
                        sprites.drawMarkerFrame(graphics, x + 17, y + 3, 2, 1, false, false);
                    } else if (state == 4) {
                        GameCanvas.drawImage(graphics, canvas.beastIcons[index], x, y);
                        sprites.drawMarkerFrame(graphics, x + 17, y + 3, 2, 0, false, false);
                    }
                }
            }
        }
        Painter.setClip(graphics, 32, 58, 176, 204);
        if (this.cursor > -1) {
            if (this.cursor >= 0 && menuActive) {
                hoverIndex = cursor + 3;
                int col = cursor % (layoutList[0][0] % 100);
                int x = 32 + layoutList[0][1] + col * layoutList[0][5];
                int y = 58 + layoutList[0][2] + cursor / (layoutList[0][0] % 100) * layoutList[0][6];
                moveCursor(x, y);
                if (cursor > -1 && menuActive) {
                    drawCursor(graphics, x - 1, y - 1, layoutList[0][3], layoutList[0][4] + 3);
                }
            }
            // The window lists optionTable labels; with the second-level page open, its sideRow
            // line is boxed, otherwise the row line gets a white strip.
            if (row > -1 || sideRow > -1) {
                if (optionCount < 1 || row < 0 && sideRow < 0) {
                    return;
                }
                int lineGap = 16;
                int width = 55;
                int height = 16 * optionCount + 20;
                int left = 92;
                int top = 320 - height >> 1;
                int lineHeight = GfxUtil.fontHeight;
                switch (pageType) {
                    case 0: {
                        lineGap = 3;
                        int chars = pageTitle.length() + 2;
                        width = GameCanvas.charWidth * chars + 40;
                        height = -3 + (lineHeight + 3) * 5 + 20;
                        left = 240 - width >> 1;
                        top = 320 - height >> 1;
                        sprites.drawWindow(graphics, 5, left, top, width, height, -1);
                        Painter.resetClip(graphics);
                        int titleY = top + 10;
                        GfxUtil.drawAlignedText(graphics, pageTitle, 0, 0, left + 5, titleY, width - 10, lineHeight,
                                0, 3);
                        int goldY = titleY + (lineHeight + 3);
                        if (subState != 35 && subState != 36) {
                            break;
                        }
                        GfxUtil.drawAlignedText(graphics, "\u603b\u91d1\u5e01", player.gold >= 1000 ? 0 : 16711680,
                                0, left + 10, goldY, width - 40, lineHeight, 0, 6);
                        GfxUtil.drawAlignedText(graphics, "" + player.gold, player.gold >= 1000 ? 0 : 16711680, 0,
                                left + 36, goldY, width - 40, lineHeight, 0, 3);
                        int costY = top + 10 + (lineHeight + 3 << 1);
                        GfxUtil.drawAlignedText(graphics, "\u6d88\u8017\u91d1\u5e01\uff1a", 0, 0, left + 10, costY,
                                width - 20, lineHeight, 0, 6);
                        GfxUtil.drawAlignedText(graphics, "" + 1000, 0, 0, left + (width >> 1), costY,
                                width - 46 - 10, lineHeight, 0, 3);
                        break;
                    }
                    case 1:
                        sprites.drawWindow(graphics, 5, 92, top, 55, height, -1);
                        break;
                    case 2:
                        sprites.drawWindow(graphics, 5, 92, top, 55, height, -1);
                        break;
                    case 3:
                        sprites.drawWindow(graphics, 5, 92, top, 55, height, -1);
                        break;
                    default:
                        break;
                }
                for (int i = 0; i < optionCount; i++) {
                    Painter.setClip(graphics, left, top, width, height);
                    if (sideRow > -1) {
                        int y = top + 20 + (lineHeight + lineGap) * (i + 3);
                        if (i == sideRow) {
                            DialogBox.fillBordered(graphics, left + 16, y - 10, width - 32, lineHeight, 0, 16777215);
                        }
                        sprites.drawShortText(graphics, GameCanvas.getShortRow(optionTable[i][0]), 3, left + 6, y,
                                width - 12, lineGap, 3, true);
                    } else if (row > -1) {
                        if (i == row) {
                            graphics.setColor(16777215);
                            graphics.fillRect(left + 6, top + 10 + i * lineGap, width - 12, lineGap);
                        }
                        sprites.drawShortText(graphics, GameCanvas.getShortRow(optionTable[i][0]), 3, left + 6,
                                top + 10 + i * lineGap, width - 12, lineGap, 3, true);
                    }
                }
            }
        }
    }

    /**
     * Clears the option and confirm state of the beast flows and moves selectedSlot to the cursor.
     */
    private void resetState() {
        subState = 0;
        pageTitle = "";
        selectedSlot = cursor;
        row = -1;
        sideRow = -1;
        cursorInstant = true;
    }

    /**
     * Full reset to tab 0 without focus, followed by garbage collection and a 100 ms pause, as
     * when the tab strip closes the menu.
     */
    private void closeMenu() {
        resetState();
        tabIndex = 0;
        menuIndex = 0;
        cursor = -1;
        menuActive = false;
        optionCount = 0;
        dirty = false;
        DialogBox.closeText();
        System.gc();
        GameCanvas.sleepMillis(100);
    }

    /**
     * Beast list input. The cursor moves through layoutBeastLinks {up, down, left, right}, and up can
     * leave the list with -1. Confirm opens an option page chosen by the beast's state, and later
     * confirms act on the chosen option. lastSubState holds the state before this frame so 41 can
     * tell revive (35) from upgrade (36).
     */
    private void handleBeasts() {
        // With the cursor off the grid, no key is handled here.
        if (cursor < 0) {
            return;
        }
        lastSubState = subState;
        // Keys other than confirm. 262144 closes the beast menu from its state 0, leaves the page
        // from the tabbed menu's state 0, and otherwise closes the open option page. Left and
        // right move the cursor only while nothing is open.
        if (!GameCanvas.isKeyFired(131072) && !GameCanvas.isKeyFired(65568)) {
            if (GameCanvas.isKeyFired(262144)) {
                if (subState == 0 && GameCanvas.beastMenuOpen) {
                    GameCanvas.overlayActive = false;
                    GameCanvas.beastMenuOpen = false;
                    inBossView = false;
                    optionCount = 0;
                    GameCanvas.beastImage = null;
                    closeMenu();
                } else if (subState == 0) {
                    resetState();
                    menuActive = false;
                    optionCount = 0;
                    dirty = false;
                    DialogBox.closeText();
                } else {
                    resetState();
                }
            } else if (GameCanvas.isKeyFired(4112)) {
                dirty = true;
                if (subState == 0 && sideRow < 0 && row < 0) {
                    cursor = layoutBeastLinks[cursor][2];
                }
            } else if (GameCanvas.isKeyFired(8256)) {
                dirty = true;
                if (subState == 0 && sideRow < 0 && row < 0) {
                    optionCount = 0;
                    cursor = layoutBeastLinks[cursor][3];
                }
            } else if (GameCanvas.isKeyFired(16388)) {
                // With the second-level page open, the vertical keys flip between its two lines;
                // with the first page open, they wrap through its rows.
                if (sideRow > -1) {
                    sideRow = Math.abs(1 - sideRow);
                } else if (row > -1) {
                    row = --row < 0 ? optionCount - 1 : row;
                } else if (subState == 0) {
                    dirty = true;
                    cursor = layoutBeastLinks[cursor][0];
                    if (cursor < 0) {
                        menuActive = false;
                    }
                }
            } else if (GameCanvas.isKeyFired(33024)) {
                if (sideRow > -1) {
                    sideRow = Math.abs(1 - sideRow);
                } else if (row > -1) {
                    row = ++row > optionCount - 1 ? 0 : row;
                } else if (subState == 0) {
                    dirty = true;
                    cursor = layoutBeastLinks[cursor][1];
                }
            }
        } else if (subState == 0) {
            row++;
            subState = 1;
            byte state = Beast.slotState[cursor][0];
            int page = -1;
            switch (state) {
                case 0:
                    GameCanvas.setMessage("\u672a\u83b7\u5f97\u8be5\u795e\u517d\uff01", 1, 0);
                    subState = 0;
                    row = -1;
                    break;
                case 1:
                    page = 4;
                    break;
                case 2:
                    pageTitle = "\u786e\u5b9a\u8981\u6fc0\u6d3b\u795e\u517d\uff1f";
                    page = 5;
                    break;
                case 3:
                    page = 3;
                    break;
                case 4:
                    page = 2;
                    break;
                default:
                    break;
            }
            loadPageSet(page);
            if (optionCount > 0 && optionTable[0][1] == 32) {
                row = -1;
                sideRow++;
                subState = optionTable[sideRow][1];
            }
        } else if (sideRow > -1) {
            if ((subState = optionTable[sideRow][1]) == 0) {
                optionCount = 0;
                cursorInstant = true;
                row = -1;
                sideRow = -1;
            } else if (lastSubState == 35 && subState == 41) {
                if (player.gold >= 1000) {
                    toastText = "\u795e\u517d\u5df2\u590d\u6d3b\uff01";
                    GameCanvas.beastControl.handleAction(2, cursor);
                    player.spendGold(1000);
                } else {
                    PurchaseScreen.openItemType(0);
                }
                resetState();
            } else if (lastSubState == 36 && subState == 41) {
                if (player.gold >= 1000) {
                    toastText = "\u795e\u517d\u5df2\u5347\u7ea7\uff01";
                    GameCanvas.beastControl.handleAction(3, cursor);
                    dirty = true;
                    player.spendGold(1000);
                } else {
                    PurchaseScreen.openItemType(0);
                }
                resetState();
            } else if (subState == 32) {
                PurchaseScreen.openBeast(cursor);
                resetState();
            }
        } else if (row > -1) {
            if ((subState = optionTable[row][1]) == 0) {
                optionCount = 0;
                cursorInstant = true;
                row = -1;
            } else if (subState == 36) {
                sideRow = 0;
                row = -1;
                pageTitle = "\u795e\u517d\u5347\u7ea7";
                loadPageSet(0);
            } else if (subState == 35) {
                sideRow = 0;
                row = -1;
                pageTitle = GameCanvas.dialogTexts[39];
                loadPageSet(0);
            } else if (subState == 32) {
                sideRow = 0;
                row = -1;
                PurchaseScreen.openBeast(cursor);
            } else if (subState == 33) {
                toastText = "\u795e\u517d\u5df2\u51fa\u6218\uff01";
                GameCanvas.beastControl.handleAction(0, cursor);
                resetState();
            } else if (subState == 34) {
                toastText = "\u795e\u517d\u5df2\u6536\u56de\uff01";
                GameCanvas.beastControl.handleAction(1, cursor);
                resetState();
            }
        }
        // sideRow 0 highlights yes. The cursor snaps while no page is open and slides while one
        // is.
        yesSelected = sideRow == 0;
        if (row <= -1 && sideRow <= -1) {
            if (cursor < 0) {
                DialogBox.closeText();
                menuActive = false;
                cursorInstant = true;
                return;
            }
            if (subState == 0) {
                cursorInstant = true;
            }
            return;
        }
        cursorInstant = false;
    }

    /**
     * Frees the menu images and layout tables; itemIcons keeps its first and last entries.
     * loadImages must run again before the layout-driven pages are painted.
     */
    public final void releaseImages() {
        for (int i = 1; i < canvas.itemIcons.length - 1; i++) {
            canvas.itemIcons[i] = null;
        }
        canvas.discountImage = null;
        for (int i = 0; i < GameCanvas.grayBeastIcons.length; i++) {
            GameCanvas.grayBeastIcons[i] = null;
        }
        layoutList = null;
        layoutBeastLinks = null;
        for (int i = 0; i < artifactIcons.length; i++) {
            artifactIcons[i] = null;
        }
        layoutGrid = null;
        layoutLinks = null;
        layoutBag = null;
        layoutBoard = null;
        boardImage = null;
    }

    /**
     * Opens the beast panel. With a selected beast its portrait loads and the selected view shows;
     * otherwise the grid opens with slot 0 focused. Either way the menu returns to tab 0 and its
     * board rows.
     */
    public final void openTab() {
        if (PlayerCharacter.getSelectedIndex() > -1) {
            inBossView = true;
            dirty = true;
            GameCanvas.beastImage = GameCanvas.loadImage("/h/p" + PlayerCharacter.getSelectedIndex() + ".png");
        } else {
            sideRow = -1;
            cursorInstant = true;
            inBossView = false;
            optionCount = 0;
            cursor = 0;
            subState = 0;
        }
        menuIndex = 0;
        tabIndex = 0;
        loadLayout();
    }

    /**
     * Loads any missing images, builds grayBeastIcons[i] from beastIcons[i + 1], loads
     * artifactCount + 1 artifact frames and sets every layout table; releaseImages undoes this.
     */
    public final void loadImages() {
        menuActive = false;
        if (boardImage == null) {
            boardImage = GameCanvas.loadImage("/bord.png");
        }
        for (int i = 1; i < canvas.itemIcons.length - 1; i++) {
            if (canvas.itemIcons[i] == null) {
                canvas.itemIcons[i] = GameCanvas.loadImage("/itemicon_" + i + ".png");
            }
        }
        for (int i = 0; i < GameCanvas.grayBeastIcons.length; i++) {
            if (GameCanvas.grayBeastIcons[i] == null) {
                GameCanvas.grayBeastIcons[i] = canvas.imageUtil.toGray(canvas.beastIcons[i + 1]);
            }
        }
        artifactIcons = canvas.loadFrames(artifactCount + 1, "/shenqi.png");
        // Grid 0 is one row of three slots and grid 1 one row of two, 51 pixels apart.
        layoutGrid = new int[][]{{103, 22, 32, 33, 33, 51, 0, 0}, {102, 46, 72, 33, 33, 51, 0, 1}};
        layoutLinks = new int[][]{{-1, 3, 2, 1}, {-1, 4, 0, 2}, {-1, 4, 1, 0}, {0, 0, 4, 4}, {1, 2, 3, 3}};
        layoutBag = new int[][]{{103, 41, 52, 18, 18, 38, 0}, {406, 30, 99, 18, 18, 19, 19}};
        layoutList = new int[][]{{202, 42, 30, 36, 36, 59, 46}};
        layoutBeastLinks = new int[][]{{-1, 2, 1, 1}, {-1, 3, 0, 0}, {0, 0, 3, 3}, {1, 1, 2, 2}};
        // Page 2's count of 0 gives it no board rows, and the shop entry last in the list also
        // fixes where the standalone shop's rows start.
        layoutRegions = new int[][]{{0, 0, 14}, {1, 14, 6}, {2, 0, 0}, {3, 23, 1}, {8, 24, 1}, {4, 20, 3}};
    }

    /**
     * Maps a layout stat id to the player value to display: -2 max mp, -1 max hp, 0 level, 1 hp,
     * 3-7 combat stats, 64 mp. Any other id shows 0.
     */
    private static int getStat(int stat) {
        int value = 0;
        switch (stat) {
            case -2:
                value = GameCanvas.player.getMaxMp();
                break;
            case -1:
                value = GameCanvas.player.getMaxHp();
                break;
            case 0:
                value = GameCanvas.player.level;
                break;
            case 1:
                value = GameCanvas.player.hp;
                break;
            case 3:
                value = GameCanvas.player.getAttack();
                break;
            case 4:
                value = GameCanvas.player.getDefense();
                break;
            case 5:
                value = GameCanvas.player.getHitRate();
                break;
            case 6:
                value = GameCanvas.player.getEvasion();
                break;
            case 7:
                value = GameCanvas.player.getCritRate();
                break;
            case 64:
                value = GameCanvas.player.mp;
                break;
            default:
                break;
        }
        return value;
    }
}
