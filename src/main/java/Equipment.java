/**
 * One item in PlayerCharacter.bag (made only by create) and the static item tables. A full id is
 * type * 1000 + id. Types: 0 consumables and materials (the only type that stacks), 1 weapons,
 * 2 armour, 3 helmets, 4 stones (0-5 inlay gems, 6-9 strengthen stones).
 */
public final class Equipment {

  // One row per item: full id, required level, grade, suit id, price.
  private static final int[][] items = {
      { 0, 1, 1, -1, 50 }, { 1, 1, 2, -1, 150 },
      { 5, 1, 1, -1, 100 }, { 6, 1, 1, -1, 200 }, { 7, 1, 1, -1, 200 }, { 8, 1, 1, -1, 200 },
      { 9, 1, 1, -1, 200 }, { 10, 1, 1, -1, 0 },
      { 1000, 1, 1, -1, 300 }, { 1001, 5, 1, -1, 1200 }, { 1002, 10, 2, -1, 3000 },
      { 1003, 15, 2, -1, 6000 },
      { 1008, 12, 3, -1, 20000 }, { 1009, 25, 4, -1, 40000 }, { 1010, 40, 5, -1, 60000 },
      // Artifacts: the required level is the artifact slot (findIndex).
      { 1011, 0, 3, -1, 5000 }, { 1012, 1, 3, -1, 6000 }, { 1013, 2, 3, -1, 7000 },
      { 1014, 3, 3, -1, 8000 }, { 1015, 4, 4, -1, 10000 },
      { 2000, 1, 1, -1, 250 }, { 2001, 5, 1, -1, 1000 }, { 2002, 10, 2, -1, 2500 },
      { 2007, 1, 3, 0, 8000 },
      { 3000, 1, 1, -1, 200 }, { 3001, 5, 1, -1, 800 }, { 3002, 10, 2, -1, 2000 },
      { 3007, 1, 3, 0, 8000 },
      { 4000, 1, 1, -1, 2000 }, { 4001, 1, 1, -1, 2000 }, { 4002, 1, 1, -1, 2000 },
      { 4003, 1, 1, -1, 2000 }, { 4004, 1, 1, -1, 2000 }, { 4005, 1, 1, -1, 2000 },
      { 4006, 1, 1, -1, 200 }, { 4007, 1, 1, -1, 500 }, { 4008, 1, 1, -1, 1000 },
      { 4009, 1, 1, -1, 3000 } };

  /**
   * names, descriptions and attrs are parallel to items: index i of each is the same item. A new
   * item therefore needs a row in all four, at the same place.
   */
  private static final String[] names = {
      "小血瓶", "大血瓶",
      "铁矿石", "火晶石", "冰晶石", "风玉", "雷石", "三折卡",
      "铁剑", "钢剑", "骑士剑", "战刀",
      "破晓刀", "传说之刃", "混沌之刃",
      "烈焰刃", "毒牙刃", "风暴刃", "雷霆刃", "龙之刃",
      "布甲", "皮甲", "铁甲", "守护铠甲",
      "布帽", "皮盔", "铁盔", "守护头盔",
      "龙鳞", "玄武", "朱雀", "白虎", "青龙", "金刚",
      "小强化石", "中强化石", "大强化石", "超级强化石" };

  private static final String[] descriptions = {
      "恢复300点生命", "恢复1000点生命",
      "合成材料", "合成材料", "合成材料", "合成材料",
      "合成材料", "商店物品一律三折",
      "普通的剑", "结实的剑", "骑士用的剑", "沉重的战刀",
      "闪亮的宝刀", "传说中的宝刀", "混沌之力的宝刀",
      "神器：可使敌人中毒", "神器：可击晕敌人", "神器：减免所受伤害",
      "神器：造成持续伤害", "五石合一的神器",
      "轻便的护甲", "结实的护甲", "厚重的护甲", "守护套装的铠甲",
      "简单的帽子", "结实的头盔", "厚重的头盔", "守护套装的头盔",
      "镶嵌：闪避+15%", "镶嵌：命中+50%", "镶嵌：吸血+10%",
      "镶嵌：暴击率+15%", "镶嵌：击晕+20%", "镶嵌：攻击+20%",
      "+0时成功率40%", "+0时成功率60%",
      "+0时成功率80%", "必定强化成功" };

  // Attribute (id, value) pairs per row; ids as in MainMenuCanvas.getAttrName.
  private static final short[][] attrs = {
      { 14, 300 }, { 14, 1000 },
      {}, {}, {}, {}, {}, {},
      { 1, 20 }, { 1, 45 }, { 1, 80, 8, 5 }, { 1, 130, 8, 8 },
      { 1, 150, 8, 10 }, { 1, 260, 8, 15 }, { 1, 400, 8, 20 },
      { 1, 120, 20, 10 }, { 1, 140, 21, 10 }, { 1, 160, 22, 10 }, { 1, 180, 23, 10 },
      { 1, 200, 8, 15 },
      { 2, 10 }, { 2, 25, 6, 100 }, { 2, 50, 6, 300 }, { 2, 60, 6, 400 },
      { 6, 100 }, { 6, 250, 11, 3 }, { 6, 500, 11, 5 }, { 6, 600, 2, 30, 11, 5 },
      { 11, 15 }, { 12, 50 }, { 10, 10 }, { 8, 15 }, { 21, 20 }, { 18, 20 },
      {}, {}, {}, {} };

  private static final String[] suitNames = { "守护套装" };

  /**
   * Markup colour per enhance level 0-10, for DialogBox text; enhanceColor throws
   * ArrayIndexOutOfBoundsException beyond 10.
   */
  private static final String[] enhanceColors = { "`c000000", "`c00a000", "`c00a000", "`c00a000",
      "`c0060ff", "`c0060ff", "`c0060ff", "`ca000ff", "`ca000ff", "`ca000ff", "`cff8000" };

  // Artifact recipes (row 0 = the five artifact slots) and their counts, set by the craft page.
  public static short[][] recipes = { { 1011, 1012, 1013, 1014, 1015 } };
  /**
   * Same shape as recipes: one count per artifact slot.
   */
  public static byte[][] craftable = new byte[1][5];
  // The artifacts' names, in the order of recipes[0].
  public static String[] craftNames = new String[recipes[0].length];
  static {
    // Static initialisers run in textual order, so this runs after items and names are set. Moved
    // above them, itemName would index null arrays.
    for (int i = 0; i < craftNames.length; i++) {
      craftNames[i] = itemName(recipes[0][i]);
    }
  }
  // Material (full id, amount) pairs per recipe, in the order of recipes[0].
  private static final short[][] materials = {
      { 5, 5, 6, 3 }, { 5, 5, 7, 3 }, { 5, 5, 8, 3 }, { 5, 5, 9, 3 },
      { 5, 5, 6, 2, 7, 2, 8, 2, 9, 2 } };
  // The same table as recipes: PlayerCharacter.findEquipIndex finds a reward's artifact slot.
  public static short[][] idTable = recipes;

  // Chest rewards by chest index; -1 once taken. 0-4 artifact pages, 5-6 stones, 7-9 the +8 weapons.
  public static short[] rewards = { 1011, 1012, 1013, 1014, 1015, 4007, 4001, 1008, 1009, 1010 };

  // Shop lists by GameCanvas.shopIndex (past the end uses the last row).
  public static short[][] shopLists = {
      { 0, 1, 5, 6, 7, 1000, 1001, 2000, 2001, 3000, 3001, 4000, 4001, 4002, 4006, 4007 },
      { 0, 1, 5, 8, 9, 1002, 1003, 2002, 3002, 4003, 4004, 4005, 4006, 4007, 4008 } };
  /**
   * Full id 10, the consumable whose table price is 0.
   */
  public static final short discountCard = 10;

  public static Object cacheA;
  public static Object cacheB;
  public static Object cacheC;

  /**
   * Index into the parallel tables, fixed by create; every getter below reads through it.
   */
  private int row;
  private int type;
  private int subtype;
  private int count;
  private int level;
  /**
   * Starts at 0; enhanceColor covers levels 0-10.
   */
  private int enhanceLevel;
  private int socket = -1;
  // Shortcut row that points at this item, -1 for none.
  public byte mapSlot = -1;

  /**
   * type and sub must name an items row. An unknown pair gives row -1, and the level lookup throws
   * ArrayIndexOutOfBoundsException. New items start with count 1, enhance level 0, an empty socket
   * and the table's required level.
   */
  public static Equipment create(int type, int sub) {
    Equipment item = new Equipment();
    item.row = row(type, sub);
    item.type = type;
    item.subtype = sub;
    item.count = 1;
    item.level = items[item.row][1];
    return item;
  }

  /**
   * Linear search. It returns -1 when absent, which every static lookup below then uses as an
   * index and throws on.
   */
  private static int row(int type, int id) {
    int fullId = type * 1000 + id;
    for (int i = 0; i < items.length; ++i) {
      if (items[i][0] == fullId) {
        return i;
      }
    }
    return -1;
  }

  public final int getType() {
    return this.type;
  }

  public final int getSubtype() {
    return this.subtype;
  }

  public final int getCount() {
    return this.count;
  }

  public final void setCount(int count) {
    this.count = count;
  }

  /**
   * No bounds are checked; amount may be negative.
   */
  public final void addCount(int amount) {
    this.count += amount;
  }

  public final int getIcon() {
    return this.subtype;
  }

  public final String getName() {
    return names[this.row];
  }

  public final String getDescription() {
    return descriptions[this.row];
  }

  public final int getSuitId() {
    return items[this.row][3];
  }

  public final int getGrade() {
    return items[this.row][2];
  }

  public final int getLevel() {
    return this.level;
  }

  public final void setLevel(int level) {
    this.level = level;
  }

  public final int getPrice() {
    return items[this.row][4];
  }

  public final int getEnhanceLevel() {
    return this.enhanceLevel;
  }

  /**
   * No cap here; levels past 10 have no enhanceColor.
   */
  public final void enhance() {
    ++this.enhanceLevel;
  }

  public final void setEnhanceLevel(int level) {
    this.enhanceLevel = level;
  }

  // Socket: the full id of the inlaid gem, -1 when empty.
  public final void setSocket(int gemId) {
    this.socket = gemId;
  }

  public final int getSocket() {
    return this.socket;
  }

  /**
   * attrs rows hold (id, value) pairs, so a row of 4 shorts is 2 attributes. This gives 0 for
   * materials and strengthen stones.
   */
  public final int attrCount() {
    return attrs[this.row].length / 2;
  }

  public final int attrType(int i) {
    return attrs[this.row][i * 2];
  }

  public final int attrValue(int i) {
    return attrs[this.row][i * 2 + 1];
  }

  // Items carry no sound of their own.
  public final int getSoundId() {
    return 0;
  }

  // Items hold no references to free.
  public final void release() {
  }

  // Items have no timers.
  public static void tickAll(long now) {
  }

  public static String name(int type, int id) {
    return names[row(type, id)];
  }

  /**
   * Splits a full id: 1012 becomes type 1, id 12.
   */
  public static String itemName(int fullId) {
    return name(fullId / 1000, fullId % 1000);
  }

  public static String description(int type, int id) {
    return descriptions[row(type, id)];
  }

  public static int iconOf(int type, int id) {
    return id;
  }

  public static int suitOf(int type, int id) {
    return items[row(type, id)][3];
  }

  public static int gradeOf(int type, int id) {
    return items[row(type, id)][2];
  }

  public static String suitName(int suitId) {
    return suitNames[suitId];
  }

  /**
   * Returns column 1 of items, the required level (the slot for artifacts).
   */
  public static short baseValue(int type, int id) {
    return (short) items[row(type, id)][1];
  }

  // Artifact slot of a weapon subtype, -1 if it is not an artifact.
  public static byte findIndex(int id) {
    for (int i = 0; i < recipes[0].length; ++i) {
      if (recipes[0][i] == 1000 + id) {
        return (byte) i;
      }
    }
    return -1;
  }

  /**
   * Example: 4007 looks up type 4, id 7 and returns 500.
   */
  public static int basePrice(int fullId) {
    return items[row(fullId / 1000, fullId % 1000)][4];
  }

  /**
   * The raw table price; no enhancement, discount or count is applied.
   */
  public static int calcPrice(int type, int id) {
    return items[row(type, id)][4];
  }

  public static short attrCountOf(int type, int id) {
    return (short) (attrs[row(type, id)].length / 2);
  }

  public static int attrTypeOf(int type, int id, int i) {
    return attrs[row(type, id)][i * 2];
  }

  public static short attrValueOf(int type, int id, int i) {
    return attrs[row(type, id)][i * 2 + 1];
  }

  // Attributes of a full id, e.g. the gem in a socket.
  public static int getAttrCount(int fullId) {
    return attrCountOf(fullId / 1000, fullId % 1000);
  }

  public static int getAttrId(int fullId, int i) {
    return attrTypeOf(fullId / 1000, fullId % 1000, i);
  }

  public static int getAttrAmount(int fullId, int i) {
    return attrValueOf(fullId / 1000, fullId % 1000, i);
  }

  public static boolean isUsableType(int type) {
    return type == 0;
  }

  // True for a type-0 item that has no use (a material): the bag then offers only discard.
  public static boolean isMaterial(int type, int id) {
    // Also true for type 4 strengthen stones, whose attrs rows are empty too.
    return attrCountOf(type, id) == 0;
  }

  /**
   * Types 1-3: weapons, armour and helmets.
   */
  public static boolean isEquipType(int type) {
    return type != 0 && type != 4;
  }

  /**
   * Only type 0 stacks.
   */
  public static boolean isNonStackable(int type) {
    return type != 0;
  }

  /**
   * Bonus of one attribute at enhance level enh: enh * step * grade. Only attack, defense and HP
   * grow; other attributes give 0.
   */
  public static int enhanceBonus(int attr, int type, int grade, int enh) {
    int step;
    switch (attr) {
      case 1:
        step = 4;
        break;
      case 2:
        step = 3;
        break;
      case 6:
        step = 40;
        break;
      default:
        step = 0;
        break;
    }
    // Example: attack (1) on a grade 3 item at +5 gives 5 * 4 * 3 = 60.
    return enh * step * grade;
  }

  public static String enhanceColor(int level) {
    return enhanceColors[level];
  }

  // Strengthen rate in tens of percent; 100 always succeeds.
  public static int stoneRate(int fullId) {
    // 4007 gives 6, that is 60%; ids outside 4006-4009 give 0.
    switch (fullId) {
      case 4006:
        return 4;
      case 4007:
        return 6;
      case 4008:
        return 8;
      case 4009:
        return 100;
      default:
        return 0;
    }
  }

  /**
   * Same search as findIndex, but by type and id. It gives -1 for non-artifacts, and the material
   * lookups below then throw.
   */
  private static int recipeIndex(int type, int id) {
    for (int i = 0; i < recipes[0].length; ++i) {
      if (recipes[0][i] == type * 1000 + id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Number of (id, amount) pairs: 5 for 1015, which takes five of full id 5 and two each of 6-9.
   */
  public static short materialCount(int type, int id) {
    return (short) (materials[recipeIndex(type, id)].length / 2);
  }

  public static int materialId(int type, int id, int k) {
    return materials[recipeIndex(type, id)][k * 2];
  }

  public static short materialAmount(int type, int id, int k) {
    return materials[recipeIndex(type, id)][k * 2 + 1];
  }
}
