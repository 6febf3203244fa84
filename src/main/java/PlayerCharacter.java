/*
 * Tracks the player character: a position mirrored into a bound sprite, base attributes plus
 * bonuses from three worn slots, a bag of carried items with shortcut links, experience and gold,
 * a quest list, timed skill effects drawn from a static sprite pool, and attack animation frames
 * chosen by difficulty. applyLevelStats sets base attributes, then applyEquipment zeroes every
 * bonus and re-adds them from bag slots 0 to 2 through applyEffect, so it must run again whenever
 * worn gear changes. Adding items calls compactBag first, so free slots sit together at the end
 * and bagSlots minus the free count is the first empty slot. A quest is built in steps through
 * currentQuest and is listed only when setQuestNpc runs. Dialogs, shortcuts, activeSkills,
 * skillTimes, the pool indexes and difficulty are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Fields not declared here, such as hp, mp, level, rank, agility, powerLevel, shieldValue, maxMp,
 * attackPower, defense, dropRatio and targetMode, are inherited, and this class reads and writes
 * them directly.
 */
public final class PlayerCharacter extends Creature {

  public static int defaultMode = 1;
  public static int defaultOffset = 0;
  /**
   * Row of dialogs read by getCurrentName, getCurrentLevel and showCurrentDialog; initDialogs must
   * have run and the index must be in range before any of them is called.
   */
  public static int dialogIndex;
  /**
   * Every row built by initDialogs holds a name and a text, and some add a third entry, a numeric
   * string that getCurrentLevel parses.
   */
  public static String[][] dialogs;
  public static int selectedId = -1;
  public static short[][] frameInfo = new short[][] { { 0, -1, 0, 9 } };
  /**
   * addQuestProgress indexes this array by a quest target id when that target's item flag is 1.
   */
  private static String[] questItemNames = new String[] { "" };
  /**
   * When true, addExp passes 80% of each scaled gain to the selected beast, as long as that beast
   * is below level 99.
   */
  public static boolean shareExpEnabled = false;
  /**
   * Read by effect 39 to size its heal from the target's max HP, and by getTargetSprite.
   */
  public Creature target;
  /**
   * Heal-over-time from effect 39: healAverage is the per-tick amount and healCount the ticks
   * left; a new use blends what remains into 8 fresh ticks.
   */
  private int healAverage;
  private int healCount;
  /**
   * Bound by bindSprite; every position setter copies posX and posY into it, so the two stay
   * equal.
   */
  private Sprite sprite;
  private int posX;
  private int posY;
  public Fighter followTarget;
  private boolean shielded;
  private boolean hidden;
  public static boolean showFace = true;
  public static boolean autoAdd;
  public boolean ready;
  public boolean paused = false;
  public Sprite effectSprite;
  public boolean moving = false;
  /**
   * Levels gained by addExp but not yet applied; levelUpStats reads the count and
   * clearPendingLevel zeroes it, so the two are called as a pair.
   */
  private int pendingLevels = 0;
  public boolean dying = false;
  /**
   * Growable id list filled by recordSkill: skillCount is the used length and skillCapacity the
   * array length, and removeSkill keeps the entries contiguous.
   */
  private int[] skillIds = new int[10];
  private int skillCapacity = 10;
  private int skillCount = 0;
  /**
   * Window used by isWithinTimeout: setTime sets the start, and recordSkill and paint compare
   * GameCanvas.frameTime with it.
   */
  private long timeout = 5000;
  private long time;
  /**
   * Growable list filled by recordItem, grown 5 entries at a time; itemCount is the used length.
   */
  private int[] itemIds = new int[5];
  private int itemCapacity = 5;
  private int itemCount = 0;
  public byte actionState = 0;
  /**
   * bagSlots is 51. Raw slots 0 to 2 are the worn slots that applyEquipment reads, and 3 to 50
   * hold the 48 carried items; most bag methods take a carried index and add 3.
   */
  public static int bagSize = 48;
  public static int bagSlots = 48 + 3;
  public Equipment[] bag = new Equipment[bagSlots];
  /**
   * Raw slot that addEquipment writes to; the add methods set it to the first free slot after
   * compacting.
   */
  public int bagIndex = 0;
  public static byte[][] equipFlags;
  public static boolean enabledFlag = true;
  /**
   * Eight rows of [kind, carried index]. Kind 2 marks a bag item, and that item's mapSlot points
   * back to its row, so both sides must be changed together; clearSlotMap writes [0, -1].
   */
  public static int[][] shortcuts = new int[8][2];
  public int tick = 0;
  /**
   * initAttributesFromBag replaces skillLevels with GameCanvas.flagTable and fills all nine Skills
   * entries; updateAttributes, skillCost and skillCooldown depend on that having run.
   */
  public short[] skillLevels = new short[9];
  public Skills[] skills = new Skills[9];
  /**
   * Time of the last one-second regeneration step in updateTick.
   */
  private long lastHpTick;
  public int gold = 2000;
  public int exp;
  public byte direction;
  public byte prevDirection;
  public byte moveDirection;
  /**
   * Base attributes set by applyLevelStats, resetLevel or initAttributes; applyEquipment derives
   * baseHp from vitality as (vitality + intellectBonus) * 100 + 50.
   */
  public int vitality;
  public int strength;
  public int baseHp;
  public int buffValue;
  public int[] slotIds = new int[3];
  public int beastCount;
  /**
   * Raised by levelUpStats for each pending level and reset to 1 by resetLevel.
   */
  public int attack = 1;
  public int skillPoints = 1;
  public int bonusA = 0;
  public int bonusB = 0;
  /**
   * Percent added to experience gains in addExp, set by effect 16.
   */
  private int bonusRate = 0;
  /**
   * Set by effect 15 and cleared by applyEquipment; while true, skillCost returns 0.
   */
  private boolean silenced = false;
  /**
   * Status counts added by effects 20 to 23 and zeroed by applyEquipment; triggerSkills and
   * collectSkillEffects mark or report effects when they are positive.
   */
  private int poisonCount = 0;
  private int burnCount = 0;
  private int stunCount = 0;
  private int bleedCount = 0;
  /**
   * HP percentage below which updateTick tries an automatic heal; for actor 1 the limit is 5/6 of
   * it, which is 33 with integer math.
   */
  private static int levelThreshold = 40;
  /**
   * Equipment bonuses; applyEquipment zeroes each one before re-adding from the worn items, so
   * they do not pile up over repeated calls.
   */
  private int maxHpBonus;
  private int maxMpBonus;
  private int strengthBonus;
  private int attackBonus;
  private int intellectBonus;
  private int agilityBonus;
  private int maxSpBonus;
  private int speedBonus;
  private int dodgeBonus;
  private int armorBonus;
  private int resistBonus;
  /**
   * Heal-over-time from effect 28: updateTick heals recoverAverage once per second while
   * recoverCount is positive.
   */
  private int recoverAverage;
  private int recoverCount;
  private int baseDefense;
  private int baseMagicDefense;
  /**
   * Queue of [type, subtype, count] arrays; applyPendingItems adds each to the bag and then
   * empties the queue.
   */
  public static Vector pendingItems = new Vector();
  /**
   * Cached by refreshExpRange for getExpProgress and getExpRange.
   */
  private int levelBaseExp;
  private int nextLevelExp;
  /**
   * Active quests with a growable array and its count; questIds lists finished quest ids, appended
   * by completeQuest and addToQuestList.
   */
  public ShapeData[] quests = new ShapeData[5];
  public short[] questIds = new short[5];
  public int questCapacity = 5;
  public int questCount = 0;
  public int questIdCapacity = 5;
  public int questIdCount = 0;
  /**
   * Quest that completeQuest and the edit branch of setQuestNpc act on; -1 makes completeQuest
   * return at once.
   */
  private int activeQuestIndex = -1;
  /**
   * Set by updateQuest on a match, so the next setQuestNpc edits a listed quest instead of
   * appending currentQuest.
   */
  private boolean questUpdated = false;
  /**
   * Quest being built by startQuest, setQuestRequirements and the reward setters before
   * setQuestNpc appends it to the list.
   */
  private ShapeData currentQuest;
  public String hint;
  /**
   * Indexes into Sprite.instances of template sprites. showOverlay takes its painter from them,
   * and an effectIndex of 0 makes spawnSkillEffect and the particle path return early.
   */
  public static int secondEffectIndex;
  public static int thirdEffectIndex;
  public static int effectIndex;
  /**
   * Range of Sprite.instances used as a reusable pool by playSkillInternal: the search begins at
   * poolCursor, the cursor goes back to poolStart after each claim, and the pool grows by 5 at
   * poolEnd.
   */
  public static int poolStart;
  public static int poolCursor;
  public static int poolEnd;
  public static int spriteCount;
  /**
   * Static rows of [type, sprite index] and [start time, duration], indexed by skill type;
   * collectSkillEffects clears a row once frameTime minus the start exceeds its duration.
   */
  private static int[][] activeSkills = new int[26][2];
  private static long[][] skillTimes = new long[26][2];
  /**
   * Set by effect 41 and reported as the value of id 26 in collectSkillEffects.
   */
  public int pendingSkill;
  public int lastEffectType;
  /**
   * Ring of up to 17 [id, value] rows rebuilt by collectSkillEffects from skillFlags; markSkill
   * sets the flags and clearSkillFlags resets them.
   */
  private int[][] recentSkills = new int[17][2];
  private int recentSkillCount = 0;
  private boolean[] skillFlags = new boolean[17];
  /**
   * Set true by tickStatus and cleared by checkEffect for codes 104, 105 and 107.
   */
  boolean canMove = true;
  boolean canAttack = true;
  boolean canCast = true;
  boolean canUseItem = true;
  /**
   * Created on first use; reset marks each shared sprite removed, releases each SpriteEffect, then
   * drops both lists.
   */
  private static Vector sharedSprites;
  private static Vector effectRefs;
  /**
   * Read by applySkillEffect for type 13; spawnAllDirections sets mode 0 and directions -1 to 3.
   */
  public int spawnMode;
  private int spawnDirection;
  /**
   * Scratch pair reused by getDirOffset and the type 27 branch; getDirOffset returns this same
   * array, so a caller must read it before the next call.
   */
  private short[] spriteOffset = new short[2];
  private Sprite faceSprite;
  private int faceFrame;
  private Sprite overlaySprite;
  private int overlayMode;
  /**
   * onTick increments idleCounter and records lastActionTime; updateTick resets the counter once 3
   * seconds pass without an onTick.
   */
  public static int idleCounter = 0;
  public static int spareCounter = 0;
  private static long lastActionTime = 0;
  /**
   * Derived from worn slot 0's enhance level by applyEquipment. difficulty picks the move-table
   * rows in nextFrame, getFrameCount and isOnHitFrame, and the face frame in paint.
   */
  public static boolean hardMode = false;
  public static byte difficulty = 0;
  /**
   * Rows 0 to 3, 15 to 18 and 11 to 14 are per-direction attack frame sequences for difficulty up
   * to 4, 5 to 7 and above 7; getWidth2 indexes row 4 by getState, and onDeath takes its frame
   * from row 8.
   */
  public static final byte[][] moveTable = new byte[][] {
    new byte[] { 2, 3, 5 },
    new byte[] { 11, 12, 14 },
    new byte[] { 20, 21, 23 },
    new byte[] { 29, 30, 32 },
    new byte[] { 8, 17, 26, 35 },
    new byte[] { 38, 38, 38, 38 },
    new byte[] { 6, 15, 24, 33 },
    new byte[] { 38, 38, 38, 38 },
    new byte[] { 36 },
    new byte[] { 37 },
    new byte[] { 38 },
    new byte[] { 47, 3, 4, 5, 6 },
    new byte[] { 48, 12, 13, 14, 15 },
    new byte[] { 49, 21, 22, 23, 24 },
    new byte[] { 50, 30, 31, 32, 33 },
    new byte[] { 2, 3, 4, 5, 6 },
    new byte[] { 11, 12, 13, 14, 15 },
    new byte[] { 20, 21, 22, 23, 24 },
    new byte[] { 29, 30, 31, 32, 33 } };
  /**
   * frameIndex steps through a move-table row; repeating lets nextFrame advance, and tickRepeat
   * clears repeating on its third call.
   */
  private int frameIndex = 0;
  private int repeatCount = 0;
  private boolean repeating = false;
  private boolean finished = false;
  private static int selectedIndex = -1;

  /**
   * Must run before any dialog accessor, since dialogs starts out null.
   */
  public static void initDialogs() {
    dialogs = new String[][] {
      new String[] { "\u660a", "", "0" },
      new String[] { "\u957f\u8001",
          "\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u53c8\u8981\u5723\u6218\u4e86\uff1f\u90e8\u843d\u91cc\u8981\u591a\u5c6f\u4e9b\u7cae\u98df\u624d\u597d\u3002" },
      new String[] { "\u5546\u4eba", "\u9700\u8981\u4ec0\u4e48\uff1f\u5c3d\u7ba1\u6765\u770b\u770b\u3002", "3" },
      new String[] { "\u767e\u59d3",
          "\u591a\u8fd0\u7528\u6280\u80fd\uff0c\u6218\u6597\u8d77\u6765\u624d\u80fd\u8f7b\u677e\u8bb8\u591a\u3002" },
      new String[] { "\u730e\u6237",
          "\u5230\u5904\u90fd\u6709\u602a\u7269\u51fa\u6ca1\uff0c\u73b0\u5728\u6253\u730e\u53ef\u6bd4\u539f\u6765\u56f0\u96be\u591a\u4e86\u3002" },
      new String[] { "\u6e14\u6c11",
          "\u73b0\u5728\u602a\u7269\u5230\u5904\u51fa\u6ca1\uff0c\u4ec0\u4e48\u65f6\u5019\u662f\u4e2a\u5934\u554a\u3002" },
      new String[] { "\u9996\u9886",
          "\u795e\u519c\u4e3a\u82cd\u751f\u70bc\u5236\u767e\u836f\u4e4b\u53e4\u9f0e\u5c31\u662f\u795e\u519c\u9f0e\u5566\uff0c\u4f46\u8c01\u53c8\u77e5\u9053\u795e\u519c\u9f0e\u662f\u7528\u795e\u77f3\u6253\u9020\u800c\u6210\u7684\u3002\u54c8\u54c8\u54c8\u3002\u3002" },
      new String[] { "\u767e\u59d3",
          "\u636e\u8bf4\u90a3\u98ce\u4f2f\u8eab\u4e0a\u6709\u8bb8\u591a\u5b9d\u8d1d\uff0c\u4e5f\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u771f\u7684\uff0c\u8981\u662f\u6211\u80fd\u5f97\u5230\u4e00\u4ef6\u7684\u8bdd\uff0c\u90a3\u4e0b\u534a\u8f88\u5b50\u7684\u751f\u8ba1\u4e5f\u8bb8\u5c31\u4e0d\u6101\u4e86\u3002" },
      new String[] { "\u730e\u6237",
          "\u4e00\u4ef6\u8d81\u624b\u7684\u6b66\u5668\u6bd4\u4ec0\u4e48\u90fd\u91cd\u8981\uff0c\u5c24\u5176\u5bf9\u6211\u4eec\u8fd9\u4e9b\u730e\u6237\u6765\u8bf4\uff0c\u90a3\u53ef\u662f\u6d3b\u547d\u7684\u4e1c\u897f\u3002" },
      new String[] { "\u6e14\u6c11",
          "\u6211\u4ec0\u4e48\u65f6\u5019\u624d\u80fd\u5916\u51fa\u6253\u6e14\uff0c\u6751\u5916\u90a3\u4e48\u591a\u602a\u7269\uff0c\u6211\u53ef\u4e0d\u6562\u51fa\u53bb\u3002" },
      new String[] { "\u5934\u9886",
          "\u73b0\u5728\u51b0\u5929\u96ea\u5730\u7684\uff0c\u5929\u6c14\u8981\u662f\u518d\u4e0d\u6696\u548c\u8d77\u6765\uff0c\u96be\u9053\u6751\u5b50\u5c31\u4ea1\u5728\u6211\u8fd9\u91cc\u4e86\u5417\uff1f" },
      new String[] { "\u767e\u59d3",
          "\u542c\u8bf4\u5973\u5a32\u5728\u4e16\u95f4\u7559\u4e0b\u4e86\u4e94\u5757\u795e\u5947\u7684\u5b9d\u77f3\uff0c\u5982\u679c\u90fd\u83b7\u5f97\u4e86\uff0c\u4e0d\u77e5\u9053\u4f1a\u53d1\u751f\u4ec0\u4e48\u795e\u5947\u7684\u4e8b\u60c5\u3002" },
      new String[] { "\u730e\u6237",
          "\u90e8\u843d\u91cc\u7684\u4eba\u90fd\u8bf4\u6709\u53ea\u5de8\u517d\u5c31\u5728\u79bb\u8fd9\u91cc\u4e0d\u8fdc\u7684\u5730\u65b9\u51fa\u6ca1\u3002" },
      new String[] { "\u6e14\u6c11",
          "\u6b66\u5668\u662f\u80fd\u591f\u6253\u9020\u7684\uff0c\u8981\u662f\u6211\u7684\u9c7c\u53c9\u80fd\u591f\u6253\u9020\u7684\u9ad8\u7ea7\u70b9\uff0c\u90a3\u6bcf\u6b21\u51fa\u5916\u6253\u6e14\u5c31\u4e0d\u6101\u6253\u4e0d\u5230\u9c7c\u4e86\u3002" },
      new String[] { "\u65cf\u957f",
          "\u8c01\u80fd\u6253\u8dd1\u90a3\u602a\u7269\uff0c\u6211\u5c31\u8981\u91cd\u8d4f\u4ed6\u3002" },
      new String[] { "\u767e\u59d3",
          "\u65f1\u795e\u5973\u9b43\u5176\u5b9e\u662f\u8ddf\u5e94\u9f99\u79c1\u5954\u4e86\uff0c\u8fd9\u662f\u6211\u7237\u7237\u544a\u8bc9\u6211\u7684\uff0c\u662f\u6211\u7237\u7237\u7684\u7237\u7237\u544a\u8bc9\u6211\u7237\u7237\u7684\uff0c\u8fd9\u53ef\u662f\u79d8\u5bc6\uff0c\u4f60\u53ef\u4e0d\u8981\u968f\u4fbf\u544a\u8bc9\u522b\u4eba\u3002" },
      new String[] { "\u730e\u6237",
          "\u8981\u662f\u80fd\u96c6\u9f50\u4e00\u5957\u90a3\u602a\u7269\u8eab\u4e0a\u7684\u6b66\u5668\u76d4\u7532\uff0c\u5c71\u4e0a\u7684\u90a3\u4e9b\u731b\u517d\u4e5f\u5c31\u6ca1\u4ec0\u4e48\u53ef\u6015\u7684\u4e86\uff0c\u53ef\u60dc\u6211\u6253\u4e0d\u8fc7\u5b83\uff0c\u53ea\u6015\u8fd8\u4f1a\u4e22\u4e86\u6027\u547d\u3002" },
      new String[] { "\u6e14\u6c11",
          "\u636e\u8bf4\u4e16\u95f4\u662f\u6709\u795e\u517d\u5b58\u5728\u7684\uff0c\u800c\u4e14\u653b\u51fb\u529b\u9ad8\u7684\u53ef\u6015\uff0c\u4e5f\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u771f\u7684\u3002" },
      new String[] { "\u9996\u9886",
          "\u6253\u9020\u8f69\u8f95\u5251\u9700\u8981\u4e94\u79cd\u795e\u77f3\uff0c\u4e0d\u77e5\u9053\u54ea\u4f4d\u52c7\u58eb\u80fd\u5168\u90e8\u51d1\u9f50\u3002" },
      new String[] { "\u767e\u59d3",
          "\u6210\u5957\u7684\u88c5\u5907\u7a7f\u8d77\u6765\u597d\u50cf\u5f88\u5a01\u98ce\u7684\uff0c\u4e0d\u77e5\u9053\u4f60\u6709\u6ca1\u6709\u6210\u5957\u7684\u88c5\u5907\uff1f\u8981\u662f\u6709\u7684\u8bdd\uff0c\u90a3\u4f60\u8fd8\u771f\u662f\u5389\u5bb3\u3002" },
      new String[] { "\u730e\u6237",
          "\u6709\u4e9b\u6b66\u5668\u662f\u7528\u79d8\u7c4d\u6253\u9020\u51fa\u6765\u7684\uff0c\u6211\u4e5f\u60f3\u8981\u4e00\u4efd\u79d8\u7c4d\u554a\uff0c\u636e\u8bf4\u4f60\u5c31\u5f97\u5230\u8fc7\u79d8\u7c4d\uff0c\u771f\u662f\u7fa1\u6155\u4f60\u554a\u3002" },
      new String[] { "\u6e14\u6c11",
          "\u6211\u603b\u6709\u79cd\u4e0d\u597d\u7684\u611f\u89c9\uff0c\u597d\u50cf\u4f1a\u53d1\u751f\u4ec0\u4e48\u4e0d\u597d\u7684\u4e8b\u60c5\u3002" },
      new String[] { "\u5c9a", "", "1" },
      new String[] { "\u742a", "", "2" },
      new String[] { "\u5de8\u9f99", "" },
      new String[] { "\u98ce\u4f2f", "" },
      new String[] { "\u96e8\u5e08", "" },
      new String[] { "\u86a9\u5c24", "" },
      new String[] { "\u5949\u7075\u72ac", "" },
      new String[] { "\u5bd2\u51b0\u517d", "" },
      new String[] { "\u5f11\u795e\u72ee", "" },
      new String[] { "\u70c8\u7130\u517d", "" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a5\u7ea7\u3002" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a12\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u5149\u8292\u4e4b\u5203\u3002" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a18\u7ea7\u3002" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a25\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u4f20\u8bf4\u4e4b\u5203\u3002" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a30\u7ea7\u3002" },
      new String[] { "\u544a\u793a",
          "\u5373\u5c06\u8fdb\u884cBOSS\u6218\uff0c\u8bf7\u6ce8\u610f\u5b58\u76d8\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a40\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u6df7\u6c8c\u4e4b\u5203\u3002" },
      new String[] { "\u5c0f\u821f",
          "\u6211\u662f\u7b56\u5212\u5c0f\u821f\uff0c\u6211\u662f\u4e2a\u80d6\u5b50\uff0c\u54c8\u54c8\uff01" },
      new String[] { "\u9752\u77f3", "\u6211\u662f\u7b56\u5212\u9752\u77f3\u3002" },
      new String[] { "\u4e91\u6735", "\u6211\u662f\u7f8e\u672f\u4e91\u6735\u3002" },
      new String[] { "\u8fdc\u5c71", "\u6211\u662f\u7f8e\u672f\u8fdc\u5c71\u3002" },
      new String[] { "\u6668\u5149", "\u6211\u662f\u7a0b\u5e8f\u6668\u5149\u3002" },
      new String[] { "\u9ec4\u5e1d", "" },
      new String[] { "\u708e\u5e1d", "" },
      new String[] { "\u6218\u6597\u7ba1\u7406\u5458",
          "\u6b22\u8fce\u6765\u5230\u7ade\u6280\u573a\uff0c\u6211\u662f\u8fd9\u91cc\u7684\u6218\u6597\u7ba1\u7406\u5458\uff0c\u4f60\u53ef\u4ee5\u78b0\u89e6\u65c1\u8fb9\u90a3\u4e2a\u5199\u7740\u201c\u6311\u6218\u201d\u7684\u5377\u8f74\uff0c\u4e4b\u540e\u53ef\u4ee5\u5411\u5176\u4ed6\u73a9\u5bb6\u6311\u6218\uff0c\u80dc\u5229\u4f1a\u6709\u4e30\u539a\u5956\u54c1\u54e6\u3002" },
      new String[] { "\u6269\u5c55", "" }
    };
  }

  public static String getCurrentName() {
    return dialogs[dialogIndex][0];
  }

  /**
   * Returns the parsed third entry, or -1 when the row has none; a row whose third entry is "3"
   * gives 3.
   */
  public static int getCurrentLevel() {
    if (dialogs[dialogIndex].length > 2 && dialogs[dialogIndex][2] != null) {
      return Integer.parseInt(dialogs[dialogIndex][2]);
    }
    return -1;
  }

  /**
   * Sets the menu state to -101 before the length check, so it changes even when nothing is shown.
   * Then it passes the name, text and parsed level to DialogBox, raises the dialog flags, and
   * opens the shop when the name equals the fixed literal.
   */
  public final void showCurrentDialog() {
    GameCanvas.menuState = -101;
    if (dialogs[dialogIndex].length > 1) {
      String dialogContent = dialogs[dialogIndex][1];

      DialogBox.show(getCurrentName(), dialogContent, getCurrentLevel());
      GameCanvas.dialogVisible = true;
      GameCanvas.dialogPaused = true;

      if (getCurrentName().equals("商人")) {
        GameCanvas.shopOpen = true;
      }
    }
  }

  /**
   * Builds a 1-based code padded to two digits: id 0 gives Q01, id 8 gives Q09 and id 9 gives Q10.
   */
  public static String formatQuestId(int id) {
    if (id < 9) {
      return new StringBuffer().append("Q0").append(id + 1).toString();
    }
    return new StringBuffer().append("Q").append(id + 1).toString();
  }

  /**
   * Same padding as formatQuestId with prefix E: id 3 gives E04 and id 11 gives E12.
   */
  public static String formatEquipId(int id) {
    if (id < 9) {
      return new StringBuffer().append("E0").append(id + 1).toString();
    }
    return new StringBuffer().append("E").append(id + 1).toString();
  }

  public static int offsetId(int id) {
    return id + 1000;
  }

  public final Sprite getTargetSprite() {
    if (target != null) {
      return target.getPosition();
    }
    return null;
  }

  /**
   * Point behind the player built from getDirOffset's [dx, dy], using element 1 for x at 20 pixels
   * per step: facing 1, which gives (0, 1), yields posX - 20.
   */
  public final int getFollowX() {
    short[] directionVector = getDirOffset(direction);
    return posX - directionVector[1] * 20;
  }

  /**
   * Uses element 0 for y at 10 pixels per step: facing 2, which gives (-1, 0), yields posY + 10.
   */
  public final int getFollowY() {
    short[] directionVector = getDirOffset(direction);
    return posY - directionVector[0] * 10;
  }

  /**
   * Returns the player's own sprite, the same object as getPosition.
   */
  public final Sprite getTarget() {
    return sprite;
  }

  public final int getLevel() {
    return 0;
  }

  /**
   * Restores the speed: shieldValue is copied into powerLevel and the sprite's step size, then
   * GameCanvas is told; before a sprite is bound it does nothing.
   */
  public final void clearEffectSlot() {
    if (sprite == null) {
      return;
    }
    sprite.stepSize = powerLevel = shieldValue;
    GameCanvas.setDefaultSpeed(powerLevel);
  }

  /**
   * Lowers powerLevel by amount and uses the result as the step size: powerLevel 5 and amount 2
   * give 3. An amount at or above powerLevel drops both to 0, and in that case GameCanvas is not
   * told.
   */
  public final void showStatus(int amount) {
    if (amount < powerLevel) {
      this.sprite.stepSize = (powerLevel -= amount);
      GameCanvas.setDefaultSpeed(this.sprite.stepSize);
      return;
    }
    powerLevel = 0;
    this.sprite.stepSize = 0;
  }

  /**
   * Sets the sprite's step size to 8 whatever amount is.
   */
  public final void setSpeedLevel(int amount) {
    this.sprite.stepSize = 8;
  }

  /**
   * Writes a new item into bag[bagIndex], so callers set bagIndex first. For type 1 the level
   * comes from Equipment.findIndex when it finds the subtype, otherwise from the base value.
   */
  public final void addEquipment(int type, int subtype) {
    Equipment newItem = Equipment.create(type, subtype);
    final short baseLevel = Equipment.baseValue(type, subtype);
    if (type == 1) {
      byte grade;
      if ((grade = Equipment.findIndex(subtype)) > -1) {
        newItem.setLevel(grade);
      } else {
        newItem.setLevel(baseLevel);
      }
    }
    bag[bagIndex] = newItem;
  }

  public final void setSprite(Sprite mainSprite) {
    this.bindSprite(mainSprite);
  }

  public PlayerCharacter() {
  }

  /**
   * Binds the sprite, which makes this its owner, and sets targetMode to 0.
   */
  public PlayerCharacter(Sprite mainSprite) {
    this.bindSprite(mainSprite);
    this.targetMode = 0;
  }

  /**
   * Records nothing once isWithinTimeout is false, meaning more than timeout ms have passed since
   * time. The buffer grows by 10 when it is full.
   */
  public final void recordSkill(Fighter fighter) {
    if (!this.isWithinTimeout(GameCanvas.frameTime)) {
      return;
    }
    if (this.skillCount >= this.skillCapacity) {
      this.skillIds = GfxUtil.shiftIntArray(this.skillIds, this.skillCount, 10);
      this.skillCapacity = this.skillCount + 10;
    }
    // Stores the fighter sprite's flag, not a reference to the fighter.
    this.skillIds[this.skillCount] = fighter.getPosition().flag;
    ++this.skillCount;
  }

  /**
   * Closes the gap: for a middle index the tail shifts left one and the vacated last cell becomes
   * -1. With count 4 and index 1, entries 2 and 3 move to 1 and 2 and entry 3 is set to -1.
   */
  public final void removeSkill(int index) {
    if (index < this.skillCount - 1) {
      this.skillIds[index] = -1;
      System.arraycopy(this.skillIds, index + 1, this.skillIds, index, this.skillCount - index - 1);
      this.skillIds[this.skillCount - 1] = -1;
      --this.skillCount;
      return;
    }
    // Last entry: only that cell is cleared before the count drops.
    this.skillIds[index] = -1;
    --this.skillCount;
  }

  /**
   * Only resets the count; old ids stay in the array until they are overwritten.
   */
  public final void clearSkills() {
    this.skillCount = 0;
  }

  public final int getSkillCount() {
    return this.skillCount;
  }

  public final int getSkill(int index) {
    return this.skillIds[index];
  }

  /**
   * Starts the isWithinTimeout window at the given time.
   */
  public final void setTime(long timeoutMs) {
    this.time = timeoutMs;
  }

  /**
   * Returns true while within timeout (5000 ms) of time, and false
   * after.
   */
  public final boolean isWithinTimeout(long currentTime) {
    if (currentTime - this.time > this.timeout) {
      return false;
    }
    return true;
  }

  /**
   * Unlike recordSkill it has no time check, and it grows by 5 instead of 10.
   */
  public final void recordItem(Fighter fighter) {
    if (this.itemCount >= this.itemCapacity) {
      this.itemIds = GfxUtil.shiftIntArray(this.itemIds, this.itemCount, 5);
      this.itemCapacity = this.itemCount + 5;
    }
    this.itemIds[this.itemCount] = fighter.getPosition().flag;
    ++this.itemCount;
  }

  public final void clearItems() {
    this.itemCount = 0;
  }

  public final int getItemCount() {
    return this.itemCount;
  }

  /**
   * Indexes the raw bag, so 0 to 2 return worn slots, unlike getEquipSlot.
   */
  public final Equipment getItem(int index) {
    return this.bag[index];
  }

  /**
   * Directions 0 to 3 pass through; any other direction falls back to rank.
   */
  public final byte getState() {
    switch (this.direction) {
      case 0:
      case 1:
      case 2:
      case 3:
        return this.direction;
      default:
        return this.rank;
    }
  }

  public final void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public final boolean isHidden() {
    return this.hidden;
  }

  public final boolean isShielded() {
    return this.shielded;
  }

  public final void setShielded(boolean shielded) {
    this.shielded = shielded;
  }

  /**
   * Class ids 0 to 3 set the facing and show frame 0, 9, 18 or 27, that is classId * 9, on
   * Sprite.instances[0]; other ids do nothing.
   */
  public final void setClass(int classId) {
    switch (classId) {
      case 0: {
        this.setStateType(0);
        this.setHealthEffect(Sprite.instances[0], 0, true);
        return;
      }
      case 1: {
        this.setStateType(1);
        this.setHealthEffect(Sprite.instances[0], 9, true);
        break;
      }
      case 2: {
        this.setStateType(2);
        this.setHealthEffect(Sprite.instances[0], 18, true);
        return;
      }
      case 3: {
        this.setStateType(3);
        this.setHealthEffect(Sprite.instances[0], 27, true);
        return;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Gives direction and rank the same value and resets actionState.
   */
  public final void setStateType(int state) {
    this.actionState = 0;
    this.direction = (byte) state;
    this.rank = this.direction;
  }

  /**
   * Links both ways: the sprite gets this object as owner with ownerKind 1, and its step size
   * takes powerLevel.
   */
  public final void bindSprite(Sprite mainSprite) {
    this.sprite = mainSprite;
    this.sprite.owner = this;
    this.sprite.ownerKind = 1;
    this.sprite.stepSize = this.powerLevel;
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.sprite.x = posX;
    this.posY = y;
    this.sprite.y = posY;
  }

  public final Sprite getPosition() {
    return this.sprite;
  }

  /**
   * Moves by deltaX relative to the current position, then syncs the sprite.
   */
  public final void setPosX(int deltaX) {
    this.posX += deltaX;
    this.sprite.x = posX;
  }

  public final void setPosY(int deltaY) {
    this.posY += deltaY;
    this.sprite.y = posY;
  }

  public final int getPosX() {
    return this.posX;
  }

  public final int getPosY() {
    return this.posY;
  }

  /**
   * Fixed height of 37; several float-text offsets use 37 >> 1, which is 18.
   */
  public final int getHeight() {
    return 37;
  }

  public final int getSpeedValue() {
    return this.rank;
  }

  /**
   * When targetSprite differs, the old sprite is marked removed and the new one unmarked, bound
   * and placed at the stored position; only then is the frame set.
   */
  public final void setHealthEffect(Sprite targetSprite, int frame, boolean scrollable) {
    if (this.sprite != targetSprite) {
      this.sprite.removed = true;
      targetSprite.removed = false;
      this.bindSprite(targetSprite);

      this.sprite.x = this.posX;
      this.sprite.y = this.posY;
    }
    this.sprite.setFrame(frame, scrollable);
  }

  /**
   * Row 4 of moveTable at getState: state 2 gives 26.
   */
  public final int getWidth2() {
    return moveTable[4][this.getState()];
  }

  public static boolean isUsableItem(Equipment item) {
    return Equipment.isUsableType(item.getType());
  }

  /**
   * Carried index: position 0 is raw slot 3, the same as getEquipSlot.
   */
  public final Equipment getBagItem(int position) {
    return this.bag[position + 3];
  }

  /**
   * Copies the item in carried slot from into raw slot to; the source slot keeps the same item.
   */
  public final void moveEquip(int from, int to) {
    this.bag[to] = this.getEquipSlot(from);
  }

  public final Equipment getBagSlot(int index) {
    return this.bag[index];
  }

  /**
   * Carried index plus 3; most bag methods go through this, so carried index i is raw slot i + 3.
   */
  public final Equipment getEquipSlot(int index) {
    return this.bag[index + 3];
  }

  public final void setBagItem(Equipment equip, int position) {
    this.bag[position + 3] = equip;
  }

  /**
   * Clears the item's shortcut row, empties the slot and compacts, which moves each later item
   * down one carried index.
   */
  public final void removeBagItem(int index) {
    clearSlotMap(this.bag[index + 3]);
    this.bag[index + 3] = null;
    this.compactBag();
  }

  /**
   * Same as removeBagItem but with a raw index.
   */
  public final void removeBagSlot(int index) {
    clearSlotMap(this.bag[index]);
    this.bag[index] = null;
    this.compactBag();
  }

  /**
   * One fifth of the price with integer division: 99 gives 19.
   */
  public static int sellPrice(Equipment itemDef) {
    return itemDef.getPrice() / 5;
  }

  /**
   * When optionB is 1 the price is 30%: 250 becomes 75.
   */
  public static int getItemPrice(int id, int type) {
    if (GameCanvas.optionB == 1) {
      return Equipment.calcPrice(id, type) * 30 / 100;
    }
    return Equipment.calcPrice(id, type);
  }

  public static int getItemBasePrice(int flag) {
    if (GameCanvas.optionB == 1) {
      return Equipment.basePrice(flag) * 30 / 100;
    }
    return Equipment.basePrice(flag);
  }

  /**
   * Scans idTable row by row, zeroes the equipFlags cell of the first match and returns only its
   * column, so the row is not reported.
   */
  public static int findEquipIndex(int equipId) {
    for (int row = 0; row < Equipment.idTable.length; ++row) {
      for (int col = 0; col < Equipment.idTable[row].length; ++col) {
        if (equipId == Equipment.idTable[row][col]) {
          equipFlags[row][col] = 0;
          return col;
        }
      }
    }
    return -1;
  }

  /**
   * Replaces the table with eight zero rows, then maps row 0 to carried slot 0 as kind 2 and
   * points that item back to row 0; carried slot 0 must hold an item.
   */
  public final void resetSlotMap() {
    shortcuts = null;
    (shortcuts = new int[8][2])[0][0] = 2;
    shortcuts[0][1] = 0;
    this.getEquipSlot(0).mapSlot = 0;
  }

  /**
   * Clears only the shortcut row; the item's own mapSlot keeps its value.
   */
  public static void clearSlotMap(Equipment equip) {
    if (equip.mapSlot != -1) {
      shortcuts[equip.mapSlot][0] = 0;
      shortcuts[equip.mapSlot][1] = -1;
    }
  }

  /**
   * The other side of the link: for a kind-2 row with an index of 0 or more, the item's mapSlot is
   * set to -1, and the row itself keeps its values.
   */
  public final void clearShortcut(int index) {
    int bagIndex;
    if (shortcuts[index][0] == 2 && (bagIndex = shortcuts[index][1]) > -1) {
      this.getEquipSlot(bagIndex).mapSlot = -1;
    }
  }

  public final void updateTick(long currentTime) {
    // At most one step per call once more than a second has passed: one regeneration tick, then
    // the auto-heal checks.
    if (currentTime - this.lastHpTick > 1000L) {
      if (this.recoverCount > 0) {
        --this.recoverCount;
        // takeDamage with a negative amount heals.
        this.takeDamage(-this.recoverAverage);
        this.addFloatText(-2, -(37 >> 1));
      }
      this.lastHpTick = currentTime;
      // With hp 350 of 1000 the percentage is 35, below 40, so a potion is tried.
      if (100 * hp / this.getMaxHp() < PlayerCharacter.levelThreshold) {
        this.tryAutoHeal(this);
      }
      // Actor 1 is checked against 5/6 of the threshold, 33, and is skipped while Beast.canRevive
      // is set.
      if (!Beast.canRevive && GameCanvas.actorList[1] != null
          && 100 * GameCanvas.actorList[1].hp / GameCanvas.actorList[1].getMaxHp() < PlayerCharacter.levelThreshold
              * 5 / 6) {
        this.tryAutoHeal(GameCanvas.actorList[1]);
      }
    }
    // Resets the idle counter once 3 seconds pass since the last onTick or the last reset.
    if (currentTime - PlayerCharacter.lastActionTime > 3000L) {
      PlayerCharacter.idleCounter = 0;
      PlayerCharacter.lastActionTime = currentTime;
    }
  }

  /**
   * Advances the nine skill cooldowns and all equipment timers; skills must have been filled by
   * initAttributesFromBag.
   */
  public final void updateAttributes(long currentTime) {
    for (int i = 0; i < 9; ++i) {
      this.skills[i].updateCooldown(currentTime);
    }
    Equipment.tickAll(currentTime);
  }

  public final int skillCost(int index) {
    if (silenced) {
      return 0;
    }
    return this.skills[index].manaCost;
  }

  /**
   * Whole seconds by integer division: 2500 ms gives 2.
   */
  public final int skillCooldown(int index) {
    return (int) (this.skills[index].cooldownMs / 1000L);
  }

  public final int getAttrValue(int index) {
    return this.skillLevels[index];
  }

  /**
   * Tries a type-0 item of subtype 0, then subtype 1; the message and overlay appear only when an
   * item was used and autoAdd is on.
   */
  private void tryAutoHeal(Creature creature) {
    boolean used;
    if (!(used = this.tryUseItem(0, 0, creature))) {
      used = this.tryUseItem(0, 1, creature);
    }
    if (used && autoAdd) {
      GameCanvas.showColoredMessage("自动补给", 2);
      this.showOverlay(0, 13, true);
    }
  }

  /**
   * Scans carried slots from raw slot 3 and passes useItem the carried index, raw minus 3, of the
   * first type-0 item with that subtype.
   */
  private boolean tryUseItem(int type, int subtype, Creature target) {
    Equipment equip;
    for (int i = 3; i < bagSlots; ++i) {
      if ((equip = this.bag[i]) != null) {
        if (0 == equip.getType()) {
          if (subtype == equip.getSubtype()) {
            return this.useItem(i - 3, target);
          }
        }
      }
    }
    return false;
  }

  /**
   * Scales by bonusRate percent and the coin multiplier: amount 50, bonusRate 20 and playerCoin 2
   * give 50 * 120 / 100 * 2 = 120.
   */
  public final int addExp(int amount) {
    int baseExp = amount * (100 + this.bonusRate) / 100 * GameCanvas.playerCoin;

    if (this.level < 99) {
      // The absolute value is added, so a negative scaled gain still raises exp, while the signed
      // value is returned.
      this.exp += Math.abs(baseExp);
      int pending = this.pendingLevels;
      int gained;
      if (this.level < 99) {
        int startLevel = this.level;
        // The loop can cross several levels in one call, and stops at 99.
        while (this.level < 99 && this.exp >= this.getExpForLevel(this.level + 1)) {
          this.level += 1;
        }
        if (startLevel < this.level) {
          gained = this.level - startLevel;
        } else {
          gained = 0;
        }
      } else {
        gained = 0;
      }
      // Adds to levels from earlier calls that levelUpStats has not yet applied.
      this.pendingLevels = pending + gained;
    }

    // The beast's share is 80% of the signed scaled gain, for example 96 of 120.
    if (shareExpEnabled && Beast.getSelected() != null && !Beast.canRevive && Beast.getSelected().level < 99) {
      Beast.getSelected().gainExp(baseExp * 80 / 100);
    }
    return baseExp;
  }

  /**
   * Same scaling as addExp using bonusB and playerGold, and the absolute value is added.
   */
  public final void addGold(int amount) {
    int goldGain = amount * (100 + this.bonusB) / 100 * GameCanvas.playerGold;
    this.gold += Math.abs(goldGain);
  }

  /**
   * Subtracts the magnitude, so the sign of amount does not matter.
   */
  public final void spendGold(int amount) {
    this.gold -= Math.abs(amount);
  }

  /**
   * Adds each queued item in order; the queue is emptied whatever addItem returns.
   */
  public final void applyPendingItems() {
    if (PlayerCharacter.pendingItems.size() > 0) {
      int i = 0;
      while (i < PlayerCharacter.pendingItems.size()) {
        int[] itemData = (int[]) PlayerCharacter.pendingItems.elementAt(i);
        this.addItem(itemData[0], itemData[1], itemData[2]);
        ++i;
      }
      PlayerCharacter.pendingItems.removeAllElements();
    }
  }

  public final boolean addItemWithOptions(int type, int subtype, int amount, int option1, int option2) {
    int remainder;
    // Compacting first makes the free slots contiguous at the end, so bagSlots - remainder is the
    // first empty raw slot: 10 free slots give slot 41.
    if ((remainder = this.compactBag()) > 0) {
      this.bagIndex = bagSlots - remainder;
      // Stacking is searched only up to that slot and merges a count of 1; option1 and option2
      // apply only when a new item is created.
      if (!this.stackItem(type, subtype, 1, this.bagIndex + 1)) {
        this.addEquipment(type, subtype);
        this.bag[this.bagIndex].setCount(1);
        if (option1 > 0) {
          this.bag[this.bagIndex].setEnhanceLevel(option1);
        }
        if (option2 > 0) {
          this.bag[this.bagIndex].setSocket(option2);
        }
      }
      // True whenever there was room, whether the item stacked or took a new slot.
      return true;
    }
    return false;
  }

  /**
   * Same steps as addItemWithOptions with a chosen count and no options.
   */
  public final boolean addItem(int type, int subtype, int count) {
    int remainder;
    if ((remainder = this.compactBag()) > 0) {
      this.bagIndex = bagSlots - remainder;
      if (!this.stackItem(type, subtype, count, this.bagIndex + 1)) {
        this.addEquipment(type, subtype);
        this.bag[this.bagIndex].setCount(count);
      }
      return true;
    }
    return false;
  }

  /**
   * Same steps as addItem.
   */
  public final boolean addStackItem(int type, int subtype, int count) {
    int remainder;
    if ((remainder = this.compactBag()) > 0) {
      this.bagIndex = bagSlots - remainder;
      if (!this.stackItem(type, subtype, count, this.bagIndex + 1)) {
        this.addEquipment(type, subtype);
        this.bag[this.bagIndex].setCount(count);
      }
      return true;
    }
    return false;
  }

  /**
   * Exchanges raw slot index with the first free slot after compacting; index refers to the bag as
   * it is after compaction.
   */
  public final boolean swapWithEmpty(int index) {
    int remainder;
    if ((remainder = this.compactBag()) > 0) {
      this.bagIndex = bagSlots - remainder;
      final Equipment equipment = this.bag[this.bagIndex];
      this.bag[this.bagIndex] = this.bag[index];
      this.bag[index] = equipment;
      return true;
    }
    return false;
  }

  /**
   * Only type 0 stacks, and a stack accepts amount only if the total stays below 100: 95 + 5 is
   * refused, so the caller makes a new slot.
   */
  private boolean stackItem(int type, int subtype, int amount, int max) {
    if (type == 0) {
      for (int i = 3; i < max; ++i) {
        Equipment equip;
        if ((equip = this.bag[i]) != null && equip.getType() == 0
            && subtype == equip.getSubtype() && equip.getCount() + amount < 100) {
          equip.addCount(amount);
          return true;
        }
      }
    }
    return false;
  }

  public final int countItem(int type, int subtype) {
    int totalCount = 0;
    for (int i = 3; i < bagSlots; ++i) {
      Equipment equip;
      if ((equip = this.bag[i]) != null && type == equip.getType()
          && subtype == equip.getSubtype()) {
        totalCount += equip.getCount();
      }
    }
    return totalCount;
  }

  /**
   * Takes amount from matching stacks in slot order. With stacks of 3 and 10 and amount 5, the
   * first drops to -2 and is removed, rest is 2, then the second drops to 8.
   */
  public final void consumeItem(int type, int subtype, int amount) {
    for (int i = 3; i < bagSlots; ++i) {
      Equipment equip;
      if ((equip = this.bag[i]) != null && type == equip.getType()
          && subtype == equip.getSubtype()) {
        int rest = amount - equip.getCount();
        equip.setCount(equip.getCount() - amount);
        if (equip.getCount() < 1) {
          this.removeBagSlot(i);
          --i; // the bag closed up over slot i
        }
        // A rest of 0 or below means this stack covered the amount.
        if (rest < 1) {
          return;
        }
        amount = rest;
      }
    }
  }

  public static void inlay(int slot, Equipment equip) {
    equip.setSocket(slot);
  }

  // Moves all items behind gaps forward and returns the number of free slots.
  public final int compactBag() {
    // j reads and k is the next write position; flag records that a gap was seen.
    int j = 3;
    int k = 3;
    boolean flag = false;
    for (int i = 3; i < bagSlots; ++i) {
      if (this.bag[j] == null) {
        flag = true;
      } else {
        if (flag) {
          // On the first item after a gap, the whole tail shifts down by j - k, the freed end
          // cells are nulled and j restarts at k. With raw 3 empty and raw 4 holding an item, the
          // item moves to 3 and raw 50 is nulled.
          System.arraycopy(this.bag, j, this.bag, k, bagSlots - j);
          int last;
          for (int n = last = bagSlots - 1; n > last - (j - k); --n) {
            this.bag[n] = null;
          }
          j = k;
          flag = false;
        }
        ++k;
      }
      ++j;
    }
    // Items moved down: their shortcuts follow them, as in mergeSlots.
    for (int i = 3; i < k; ++i) {
      if (this.bag[i].mapSlot != -1) shortcuts[this.bag[i].mapSlot][1] = i - 3;
    }
    // Free slots after the last item: 5 items give k = 8 and a result of 43.
    return bagSlots - k;
  }

  /**
   * Carried indices. For equal type-0 items the source pours into the destination up to 99:
   * destination 90 and source 5 merge and remove the source, while destination 90 and source 20
   * move 9 and leave 11. Equal items of another type, or a destination at 99, are left alone;
   * otherwise the slots swap.
   */
  public final void mergeSlots(int srcSlot, int dstSlot) {
    if (this.getEquipSlot(dstSlot) != null
        && getEquipSlot(srcSlot).getSubtype() == this.getEquipSlot(dstSlot).getSubtype()
        && getEquipSlot(srcSlot).getType() == this.getEquipSlot(dstSlot).getType()) {
      if (getEquipSlot(srcSlot).getType() == 0
          && this.getEquipSlot(dstSlot).getCount() < 99) {
        final int maxCount = 99 - this.getEquipSlot(dstSlot).getCount();
        if (getEquipSlot(srcSlot).getCount() <= maxCount) {
          final Equipment equip = this.getEquipSlot(srcSlot);
          final Equipment target = this.getEquipSlot(dstSlot);
          // The shortcut moves to the destination only when the destination has none.
          if (target.mapSlot == -1) {
            target.mapSlot = equip.mapSlot;
            equip.mapSlot = -1;
            if (target.mapSlot != -1) {
              shortcuts[target.mapSlot][1] = dstSlot;
            }
          }
          this.getEquipSlot(dstSlot).addCount(getEquipSlot(srcSlot).getCount());
          // Removing the source compacts the bag; compactBag moves each shortcut with its item.
          this.removeBagItem(srcSlot);
        } else {
          this.getEquipSlot(dstSlot).addCount(maxCount);
          getEquipSlot(srcSlot).setCount(getEquipSlot(srcSlot).getCount() - maxCount);
        }
      }
    } else {
      final Equipment temp = this.bag[dstSlot + 3];
      this.bag[dstSlot + 3] = this.bag[srcSlot + 3];
      this.bag[srcSlot + 3] = temp;
    }
  }

  /**
   * Adds any part of getAgility above 100: speedBonus 30 adds 80 + 30 - 100 = 10.
   */
  public final int getCritRate() {
    return this.baseMagicDefense + this.resistBonus
        + ((80 + this.speedBonus > 100) ? (80 + this.speedBonus - 100) : 0);
  }

  /**
   * A quarter of total agility by integer division: agility 9 adds 2.
   */
  public final int getHitRate() {
    return this.baseDefense + this.getTotalAgility() / 4 + this.armorBonus;
  }

  private int getTotalAgility() {
    return this.agility + this.agilityBonus;
  }

  public final boolean hasPendingLevel() {
    if (this.pendingLevels > 0) {
      return true;
    }
    return false;
  }

  public final void clearPendingLevel() {
    this.pendingLevels = 0;
  }

  /**
   * Adds 25% before addExp's own scaling: 100 becomes 125.
   */
  public final void gainExp(int baseExp) {
    this.addExp(baseExp * 5 / 4);
  }

  /**
   * Must be called after the level changes; applyLevelStats, resetLevel and initAttributes call
   * it.
   */
  private void refreshExpRange() {
    this.levelBaseExp = this.getExpForLevel(this.level);
    this.nextLevelExp = this.getExpForLevel(this.level + 1);
  }

  public final int getExpProgress() {
    int progress;
    // Clamped at 0 when exp lies below the current level's threshold.
    if ((progress = this.exp - this.levelBaseExp) < 0) {
      progress = 0;
    }
    return progress;
  }

  public final int getExpRange() {
    return this.nextLevelExp - this.levelBaseExp;
  }

  /**
   * Cumulative threshold level(level + 1)(level + 5) * 5 / 6: level 1 gives 12 * 5 / 6 = 10 and
   * level 2 gives 42 * 5 / 6 = 35.
   */
  public final int getExpForLevel(int level) {
    final int k = level * (level + 1) * (5 + level) * 5 / 6;
    return k;
  }

  /**
   * attack rises by 4 for each pending level. The diff expression reduces to pendingLevels, so
   * skillPoints rises by the same count. pendingLevels is not cleared here; clearPendingLevel does
   * that.
   */
  public final void levelUpStats() {
    final int pendingLevels = this.pendingLevels;
    this.attack += pendingLevels << 2;
    int diff;
    if ((diff = this.level + 1 - (this.level - pendingLevels + 1)) > 0) {
      this.skillPoints += diff;
    }
  }

  /**
   * Sets exp exactly to the level 1 threshold, so progress starts at 0, and resets gold, stats and
   * speed.
   */
  public final void resetLevel() {
    this.level = 1;
    this.gold = 2000;
    this.exp = this.getExpForLevel(this.level);
    this.refreshExpRange();
    this.attack = 1;
    this.skillPoints = 1;
    this.vitality = 10;
    this.agility = 1;
    this.strength = 5;
    this.baseDefense = 0;
    this.baseMagicDefense = 150;
    this.powerLevel = 5;
    this.shieldValue = 5;
    GameCanvas.setDefaultSpeed(this.powerLevel);
  }

  public final void resetSlotIds() {
    for (int j = 0; j < 3; ++j) {
      this.slotIds[j] = -1;
    }
  }

  /**
   * Unlike resetLevel, this sets baseDefense to 2 and keeps the level, gold and exp as they are.
   */
  public final void initAttributes(int vitality, int agility, int strength) {
    this.vitality = vitality;
    this.agility = agility;
    this.strength = strength;
    this.baseDefense = 2;
    this.baseMagicDefense = 150;
    this.powerLevel = 5;
    this.shieldValue = 5;
    GameCanvas.setDefaultSpeed(this.powerLevel);
    this.refreshExpRange();
  }

  /**
   * getMaxHp and getMaxMp add the equipment bonuses to the values applyEquipment derives.
   */
  public final int getMaxHp() {
    return this.baseHp + this.maxHpBonus;
  }

  public final int getMaxMp() {
    return this.maxMp + this.maxMpBonus;
  }

  public final int getAttack() {
    return this.attackPower + this.maxSpBonus;
  }

  /**
   * Each point of total agility above 1 adds 15: total agility 4 gives 45 plus defense and
   * attackBonus.
   */
  public final int getDefense() {
    return (this.getTotalAgility() - 1) * 15 + this.defense + this.attackBonus;
  }

  /**
   * 80 plus speedBonus; getCritRate counts any part above 100.
   */
  public final int getAgility() {
    return 80 + this.speedBonus;
  }

  public final int getEvasion() {
    return 10 + this.dodgeBonus;
  }

  /**
   * Applies each attribute of the socketed item id through applyEffect, with no enhance bonus.
   */
  private void addEffectSlot(int itemId) {
    int count = Equipment.getAttrCount(itemId);
    for (int i = 0; i < count; ++i)
      applyEffect(Equipment.getAttrId(itemId, i), Equipment.getAttrAmount(itemId, i));
  }

  /**
   * Zeroes all bonuses and status counts first, so repeated calls do not stack; then applies the
   * three worn slots in order, derives baseHp, maxMp, attackPower and defense, and clamps hp and
   * mp to the new maxima.
   */
  public final void applyEquipment() {
    int j = 0;
    this.maxHpBonus = (j);
    this.maxMpBonus = (j);
    this.strengthBonus = (j);
    this.attackBonus = (j);
    this.intellectBonus = (j);
    this.agilityBonus = (j);
    this.maxSpBonus = (j);
    this.speedBonus = (j);
    this.dodgeBonus = (j);
    this.armorBonus = (j);
    this.resistBonus = (j);
    this.bonusA = (j);
    this.bonusB = (j);
    this.bonusRate = (j);
    this.dropRatio = 0;
    this.silenced = false;
    this.poisonCount = (j); this.burnCount = (j); this.stunCount = (j); this.bleedCount = (j);
    Equipment helm = this.bag[0];
    if (helm != null) {
      // The enhance level of slot 0 drives difficulty. Above 7 sets hardMode, above 4 selects the
      // alternate move rows and face frame, and 5 to 7 selects the middle set.
      difficulty = (byte) helm.getEnhanceLevel();
      if (difficulty > 7) PlayerCharacter.hardMode = true; else PlayerCharacter.hardMode = false;
      GameCanvas.setStatusFlag(helm.getSoundId());
      // Each attribute adds its value plus the enhance bonus for the item's type, grade and
      // enhance level.
      for (int k = 0; k < helm.attrCount(); ++k) {
        int effectBonus = Equipment.enhanceBonus(helm.attrType(k), helm.getType(), helm.getGrade(), helm.getEnhanceLevel());
        applyEffect(helm.attrType(k), helm.attrValue(k) + effectBonus);
      }
      if (helm.getSocket() > -1) addEffectSlot(helm.getSocket());
      PlayerCharacter.showFace = true;
    } else {
      PlayerCharacter.showFace = false;
    }
    Equipment armor = this.bag[1];
    if (armor != null) {
      for (int k = 0; k < armor.attrCount(); ++k) {
        int effectBonus = Equipment.enhanceBonus(armor.attrType(k), armor.getType(), armor.getGrade(), armor.getEnhanceLevel());
        applyEffect(armor.attrType(k), armor.attrValue(k) + effectBonus);
      }
      if (armor.getSocket() > -1) addEffectSlot(armor.getSocket());
    }
    Equipment weapon = this.bag[2];
    if (weapon != null) {
      for (int k = 0; k < weapon.attrCount(); ++k) {
        int effectBonus = Equipment.enhanceBonus(weapon.attrType(k), weapon.getType(), weapon.getGrade(), weapon.getEnhanceLevel());
        applyEffect(weapon.attrType(k), weapon.attrValue(k) + effectBonus);
      }
      if (weapon.getSocket() > -1) addEffectSlot(weapon.getSocket());
    }
    // Vitality 12 and intellectBonus 3 give (12 + 3) * 100 + 50 = 1550.
    this.baseHp = (this.vitality + this.intellectBonus) * 100 + 50;
    this.maxMp = 100;
    // Strength 7 and strengthBonus 2 give 90.
    this.attackPower = (this.strength + this.strengthBonus) * 10;
    this.defense = 20;
    // Clamping runs last because the bonuses above may have lowered the maxima.
    if (this.hp > this.getMaxHp()) this.hp = this.getMaxHp();
    if (this.mp > this.getMaxMp()) this.mp = this.getMaxMp();
  }

  /**
   * Shares GameCanvas.flagTable by reference, so writes through either name are seen by both, then
   * builds nine fresh Skills from the static tables.
   */
  public final void initAttributesFromBag() {
    this.skillLevels = GameCanvas.flagTable;

    for (int i = 0; i < 9; ++i) {
      final Skills skillObj = new Skills();
      skillObj.skillId = Skills.skillIds[i];
      skillObj.manaCost = Skills.manaCosts[i];
      skillObj.cooldownMs = Skills.cooldowns[i];
      this.skills[i] = skillObj;
    }
  }

  /**
   * Takes a carried index and consumes one unit per use, removing the stack when it reaches 0.
   */
  public final boolean useItem(int bagIndex, Creature target) {
    Equipment equip;
    if ((equip = this.getEquipSlot(bagIndex)) != null) {
      if (equip.getCount() > 0) {
        for (int k = 0; k < equip.attrCount(); ++k) {
          // When the target sprite's bond is 0 the attributes go through applyEffect on this
          // player, and a false result returns before any unit is consumed.
          if (target.getPosition().bond == 0) {
            if (!this.applyEffect(equip.attrType(k), equip.attrValue(k))) {
              return false;
            }
          } else {
            // Otherwise only codes 14, 24 and 26 act on the target; other codes are passed over.
            switch (equip.attrType(k)) {
              case 14:
              case 24:
                target.takeDamage(-equip.attrValue(k));
                target.addFloatText(-2, -(target.getHeight() >> 1));
                break;
              case 26:
                this.lastEffectType = 26;
                // Code 26 heals a percent of this player's max HP: value 20 with max 1000 gives
                // 200.
                target.takeDamage(-equip.attrValue(k) * this.getMaxHp() / 100);
                target.addFloatText(-2, -(target.getHeight() >> 1));
                break;
            }
          }
        }
        equip.setCount(equip.getCount() - 1);

        if (equip.getCount() < 1) {
          this.removeBagItem(bagIndex);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Level 1 gives 10, 1 and 5, and each level adds 1, 1 and 2; the shift binds after the
   * subtraction, so level 4 gives strength 5 + 6 = 11. applyEquipment needs these bases and
   * restoreFull needs the new maxima, so the order matters.
   */
  public final void applyLevelStats() {
    this.vitality = 10 + (this.level - 1);
    this.agility = 1 + (this.level - 1);
    this.strength = 5 + (this.level - 1 << 1);
    this.applyEquipment();
    this.restoreFull();
    this.refreshExpRange();
  }

  public final void restoreFull() {
    this.hp = this.getMaxHp();
    this.mp = this.getMaxMp();
  }

  /**
   * Returns false only for effect 31 when autoAdd is off, or effect 40 when the battle manager is
   * not ready. useItem then stops without consuming the item. Effects 18 and 19 read getAttack
   * and getDefense, which already include the bonuses applied before them, so the order of effects
   * in a list changes the result.
   */
  private boolean applyEffect(int effect_ID, int effect_Value) {
    boolean isSuccess = true;
    // Cleared on every call; only codes 26, 27, 28, 39, 40 and 41 leave a value behind.
    lastEffectType = 0;
    switch (effect_ID) {
      case 1: {
        this.maxSpBonus += effect_Value;
        break;
      }
      case 2: {
        this.attackBonus += effect_Value;
        break;
      }
      case 3: {
        this.intellectBonus += effect_Value;
        break;
      }
      case 4: {
        this.strengthBonus += effect_Value;
        break;
      }
      case 5: {
        agilityBonus += effect_Value;
        break;
      }
      case 6: {
        this.maxHpBonus += effect_Value;
        break;
      }
      case 7: {
        this.maxMpBonus += effect_Value;
        break;
      }
      case 8: {
        this.armorBonus += effect_Value;
        break;
      }
      case 9: {
        this.resistBonus += effect_Value;
        break;
      }
      case 10: {
        this.dropRatio += effect_Value;
        break;
      }
      case 11: {
        this.dodgeBonus += effect_Value;
        break;
      }
      case 12: {
        this.speedBonus += effect_Value;
        break;
      }
      case 13: {
        bonusB += effect_Value;
        break;
      }
      case 14:
      case 24:
        takeDamage(-effect_Value);
        addFloatText(-2, -(37 >> 1));
        break;
      case 15:
        silenced = true;
        break;
      case 16:
        bonusRate += effect_Value;
        break;
      case 18:
        // getAttack 200 and value 10 add 20.
        maxSpBonus += (this.getAttack() * effect_Value) / 100;
        break;
      case 19:
        attackBonus += (this.getDefense() * effect_Value) / 100;
        break;
      case 20:
        burnCount += effect_Value;
        break;
      case 21:
        poisonCount += effect_Value;
        break;
      case 22:
        bleedCount += effect_Value;
        break;
      case 23:
        stunCount += effect_Value;
        break;
      case 25:
        this.healMp(effect_Value);
        break;
      case 26:
        this.lastEffectType = 26;
        this.takeDamage(-effect_Value * this.getMaxHp() / 100);
        this.addFloatText(-2, -(37 >> 1));
        break;
      case 27:
        this.lastEffectType = 27;
        this.healMp(effect_Value * this.getMaxMp() / 100);
        break;
      case 28:
        this.lastEffectType = 28;
        // Blends the remaining heal into five ticks: 2 ticks of 30 left plus 20% of 1000 HP give
        // (60 + 200) / 5 = 52 per tick.
        this.recoverAverage = (this.recoverAverage * this.recoverCount
            + effect_Value * this.getMaxHp() / 100) / 5;
        this.recoverCount = 5;
        break;
      case 30:
        this.bonusA += effect_Value;
        break;
      case 31:
        if (PlayerCharacter.autoAdd) {
          GameCanvas.queueRequest(GameCanvas.lastStage, -1, -1, -1, false, false);
        } else {
          GameCanvas.showColoredMessage("提示:无需使用！", 2);
          isSuccess = false;
        }
        break;
      case 39:
        this.lastEffectType = 39;
        if (target != null) {
          // Eight ticks sized from the target's max HP; with no target nothing changes except
          // lastEffectType.
          this.healAverage = (this.healAverage * this.healCount
              + effect_Value * this.target.getMaxHp() / 100) / 8;
          this.healCount = 8;
        }
        break;
      case 40:
        this.lastEffectType = 40;
        isSuccess = GameCanvas.battleManager.isReady();
        break;
      case 41:
        this.lastEffectType = 41;
        this.pendingSkill = effect_Value;
        break;
    }
    return isSuccess;
  }

  /**
   * Clamps at the maximum only.
   */
  public final void addHp(int amount) {
    this.hp += amount;
    final int maxHp = this.getMaxHp();
    if (this.hp >= maxHp) {
      this.hp = maxHp;
    }
  }

  public final void healMp(int amount) {
    this.mp += amount;
    final int maxMp = this.getMaxMp();
    if (this.mp >= maxMp) {
      this.mp = maxMp;
    }
  }

  /**
   * Starts a new pending quest marked complete; setQuestRequirements clears that when goals exist,
   * and the quest is listed only when setQuestNpc runs.
   */
  public final void startQuest(int questId, String questName, String description,
      boolean showHint) {
    this.currentQuest = new ShapeData();
    this.currentQuest.complete = true;
    this.currentQuest.id = questId;
    this.currentQuest.name = questName;
    this.currentQuest.description = description;
    if (showHint) {
      this.hint = description;
    }
  }

  /**
   * Stores the arrays by reference; targets, itemFlags, goals and counts are read in parallel by
   * index, so they need matching lengths.
   */
  public final void setQuestRequirements(int[] targets, int[] itemFlags, int[] goals,
      int[] counts) {
    this.currentQuest.complete = false;
    this.currentQuest.targetCount = targets.length;
    this.currentQuest.targets = targets;
    this.currentQuest.itemFlags = itemFlags;
    this.currentQuest.goals = goals;
    this.currentQuest.counts = counts;
  }

  public final void setQuestGoldReward(int amount) {
    this.currentQuest.goldReward = amount;
  }

  public final void setQuestExpReward(int amount) {
    this.currentQuest.expReward = amount;
  }

  /**
   * Appends one [type, id, count] reward row. rewardCount is the number of rows. The array grows by
   * one row per call.
   */
  public final void addQuestReward(int type, int id, int count) {
    final ShapeData quest = this.currentQuest;
    if (quest.rewards == null) {
      quest.rewards = new int[1][3];
    } else {
      final int[][] cells = new int[quest.rewardCount + 1][3];
      System.arraycopy(quest.rewards, 0, cells, 0, quest.rewardCount);
      quest.rewards = new int[quest.rewardCount + 1][3];
      quest.rewards = cells;
    }
    quest.rewards[quest.rewardCount][0] = type;
    quest.rewards[quest.rewardCount][1] = id;
    quest.rewards[quest.rewardCount][2] = count;
    ++quest.rewardCount;
  }

  /**
   * If updateQuest matched an existing quest, this sets the NPC id on activeQuestIndex and clears
   * questUpdated. activeQuestIndex is set only by getQuestProgress. Otherwise the pending
   * currentQuest is appended to the quest list, which grows by 5.
   */
  public final void setQuestNpc(int npcId) {
    if (!this.questUpdated) {
      this.currentQuest.npcId = npcId;
      if (this.questCount >= this.questCapacity) {
        final ShapeData[] quests = new ShapeData[this.questCount + 5];
        System.arraycopy(this.quests, 0, quests, 0, this.questCount);
        this.quests = new ShapeData[this.questCount + 5];
        this.quests = quests;
        this.questCapacity = this.questCount + 5;
      }
      this.quests[this.questCount] = this.currentQuest;
      ++this.questCount;
    } else {
      this.quests[this.activeQuestIndex].npcId = npcId;
      this.questUpdated = false;
    }
  }

  public final void addToQuestList(int questId) {
    this.addQuestId(questId);
  }

  /**
   * Needs at least as many free slots as reward rows; otherwise only the full-bag message is
   * shown. It grants exp and gold, adds each reward, records the quest id in questIds and removes
   * the quest from the list.
   */
  public final void completeQuest() {
    if (this.activeQuestIndex < 0) {
      return;
    }
    if (this.compactBag() >= this.quests[this.activeQuestIndex].rewardCount) {
      final ShapeData ques = this.quests[this.activeQuestIndex];
      final StringBuffer buffer = new StringBuffer();
      this.addExp(ques.expReward);
      this.addGold(ques.goldReward);
      if (ques.expReward > 0) {
        buffer.append("经验 +");
        buffer.append(ques.expReward);
        buffer.append("|");
      }
      if (ques.goldReward > 0) {
        buffer.append("金钱 +");
        buffer.append(ques.goldReward);
        buffer.append("|");
      }
      for (int i = 0; i < ques.rewardCount; ++i) {
        this.addItem(ques.rewards[i][0], ques.rewards[i][1], ques.rewards[i][2]);
        buffer.append(Equipment.name(ques.rewards[i][0], ques.rewards[i][1]));
        buffer.append(" x");
        buffer.append(ques.rewards[i][2]);
        buffer.append("|");
      }
      this.addQuestId(this.quests[this.activeQuestIndex].id);
      final int index = this.activeQuestIndex;
      // The last entry is just nulled; otherwise the tail shifts left one and its end cell is
      // nulled.
      if (index >= this.questCount - 1) {
        this.quests[index] = null;
        --this.questCount;
      } else {
        this.quests[index] = null;
        System.arraycopy(this.quests, index + 1, this.quests, index,
            this.questCount - index - 1);
        this.quests[this.questCount - 1] = null;
        --this.questCount;
      }
    } else {
      GameCanvas.showColoredMessage("提示:背包已满！", 1);
    }
  }

  /**
   * On a match, non-null name and description replace the old ones, the quest is marked complete
   * and the next setQuestNpc becomes an edit; with no match a new pending quest starts.
   */
  public final void updateQuest(int id, String name, String description, boolean flag) {
    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].id == id) {
        if (name != null) {
          this.quests[i].name = name;
        }
        if (description != null) {
          this.quests[i].description = description;
          if (flag) {
            this.hint = description;
          }
        }
        this.quests[i].complete = true;
        this.questUpdated = true;
        return;
      }
    }
    this.startQuest(id, name, description, flag);
  }

  /**
   * Replaces the goal arrays of the listed quest with that id and clears complete; an unknown id
   * changes nothing.
   */
  public final void updateQuestRequirements(int questId, int[] targets, int[] itemFlags, int[] goals, int[] counts) {
    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].id == questId) {
        this.quests[i].complete = false;
        this.quests[i].targetCount = targets.length;
        this.quests[i].targets = targets;
        this.quests[i].itemFlags = itemFlags;
        this.quests[i].goals = goals;
        this.quests[i].counts = counts;
        return;
      }
    }
  }

  public final int findQuestIndex(int questId) {
    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].id == questId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Also stores the matching index in activeQuestIndex, which completeQuest and setQuestNpc use
   * afterwards; an unknown id leaves it unchanged.
   */
  public final int getQuestProgress(int questId) {
    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].id == questId) {
        this.activeQuestIndex = i;
        return this.quests[i].progress;
      }
    }
    return -1;
  }

  public final void setQuestProgress(int questId, int progress) {
    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].id == questId) {
        this.quests[i].progress = progress;
        return;
      }
    }
  }

  /**
   * Grows the id array by 5 when full; ids are narrowed to short.
   */
  private void addQuestId(int questId) {
    if (this.questIdCount >= this.questIdCapacity) {
      final short[] arr = new short[this.questIdCount + 5];
      System.arraycopy(this.questIds, 0, arr, 0, this.questIdCount);
      this.questIds = new short[this.questIdCount + 5];
      this.questIds = arr;
      this.questIdCapacity = this.questIdCount + 5;
    }
    this.questIds[this.questIdCount] = (short) questId;
    ++this.questIdCount;
  }

  public final int findQuestId(int questId) {
    for (int i = 0; i < this.questIdCount; ++i) {
      if (this.questIds[i] == questId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A quest with no goal array counts as complete. Otherwise every counts[i] must reach
   * goals[i].
   */
  private static boolean isQuestComplete(ShapeData quest) {
    if (quest.goals == null) {
      return true;
    }
    int i = 0;
    while (i < quest.goals.length) {
      if (quest.counts[i] < quest.goals[i]) {
        return false;
      }
      ++i;
    }
    return true;
  }

  /**
   * Same test as isQuestComplete but by list position.
   */
  public final boolean isQuestReady(int index) {
    ShapeData quest;
    if ((quest = this.quests[index]).goals == null) {
      return true;
    }
    int i = 0;
    while (i < quest.goals.length) {
      if (quest.counts[i] < quest.goals[i]) {
        return false;
      }
      ++i;
    }
    return true;
  }

  /**
   * Looks up quests by position. A negative index returns false.
   */
  public final boolean isQuestDone(int index) {
    if (index < 0) {
      return false;
    }
    return this.quests[index].complete;
  }

  /**
   * Credits at least 1 to the first quest target equal to enemySprite and returns at once, so one
   * quest advances per call. Returns 1 when counted, 0 when the count hit its goal, -1 with no
   * match: goal 5, count 4 and add 3 give 7, capped to 5, status 0.
   */
  public final int addQuestProgress(int enemySprite, int add) {
    int status = -1;
    if (add < 1) {
      add = 1;
    }

    for (int i = 0; i < this.questCount; ++i) {
      if (this.quests[i].targets != null) {
        ShapeData currentQuest;
        for (int j = 0; j < (currentQuest = this.quests[i]).targets.length; ++j) {
          if (currentQuest.targets[j] == enemySprite) {
            currentQuest.counts[j] += add;
            status = 1;
            if (currentQuest.counts[j] > currentQuest.goals[j]) {
              currentQuest.counts[j] = currentQuest.goals[j];
              status = 0;
            }

            if (status == 1 && currentQuest.itemFlags[j] == 1) {
              GameCanvas.showMessageIfAllowed(new StringBuffer().append("获得|")
                  .append(PlayerCharacter.questItemNames[currentQuest.targets[j]]).toString(), 2);
            }
            // Completion is announced once, when the last goal is first met.
            if (!currentQuest.complete && isQuestComplete(currentQuest)) {
              currentQuest.complete = true;
              GameCanvas.updateQuestMarkers();
              GameCanvas.showMessageIfAllowed("任务完成", 3);
            }
            return status;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Drops references and releases bag items, clears the Equipment caches, then calls reset; sprite
   * is already null by then, so clearEffectSlot returns at once.
   */
  public final void release() {
    int i = 0;
    while (i < this.quests.length) {
      if (this.quests[i] != null) {
        final ShapeData quest = this.quests[i];
        quest.goals = null;
        quest.counts = null;
        quest.targets = null;
        quest.itemFlags = null;
        quest.name = null;
        quest.description = null;
        quest.targetCount = 0;
        quest.expReward = 0;
        quest.goldReward = 0;
        quest.rewardCount = 0;
        quest.rewards = null;
      }
      ++i;
    }
    this.quests = null;
    this.questIds = null;
    this.currentQuest = null;
    this.hint = null;
    this.sprite = null;
    this.skillIds = null;
    this.itemIds = null;
    this.followTarget = null;
    this.effectSprite = null;
    this.skillLevels = null;
    this.skills = null;
    i = 0;
    while (i < this.bag.length) {
      if (this.bag[i] != null) {
        this.bag[i].release();
      }
      ++i;
    }
    this.bag = null;
    Equipment.cacheA = null;
    Equipment.cacheB = null;
    Equipment.cacheC = null;
    this.reset();
  }

  /**
   * Draws the body sprite, then the overlay at the feet in mode 0 or 18 pixels up otherwise,
   * hiding it once it finishes. When dying and the body animation has ended, the game state and
   * transition change.
   */
  public final void paint(Graphics g, int offsetX, int offsetY) {
    this.sprite.draw(g, offsetX, offsetY);
    if (this.overlaySprite == null ? false : this.overlaySprite.removed == false) {
      if (this.overlayMode == 0) {
        this.overlaySprite.x = this.posX;
        this.overlaySprite.y = this.posY + 1;
      } else {
        this.overlaySprite.x = this.posX;
        this.overlaySprite.y = this.posY - (37 >> 1);
      }
      this.overlaySprite.draw(g, offsetX, offsetY);
      this.overlaySprite.updateFrame();
    }
    if (this.overlaySprite == null ? false : this.overlaySprite.finished) {
      this.hideOverlay();
    }

    // While the setTime window is open, the overlay is restarted each frame with mode 0 and frame
    // 13.
    if (this.isWithinTimeout(GameCanvas.frameTime)) {
      this.showOverlay(0, 13, false);
    }

    if (this.dying && this.sprite.finished) {
      GameCanvas.setGameState(3);
      GameCanvas.startTransition(5, GameCanvas.transitionFade);
    }

    // The face is drawn only above difficulty 4, with frame 0 above 7 and frame 1 otherwise, at
    // the point Painter.spriteInfo reports; the listed kind values return before it is placed.
    if (PlayerCharacter.showFace && this.faceSprite != null && PlayerCharacter.difficulty > 4) {
      if (PlayerCharacter.difficulty > 7) this.faceSprite.setFrame(0, false);
      else this.faceSprite.setFrame(1, false);
      short[] spriteInfoArray = Painter.spriteInfo;
      if (spriteInfoArray[0] == -1 || spriteInfoArray[0] == 1 || spriteInfoArray[0] == 2 || spriteInfoArray[0] == 3 || spriteInfoArray[0] == 5)
        return;
      this.faceSprite.x = spriteInfoArray[1];
      this.faceSprite.y = spriteInfoArray[2];
      // The low nibble of the flags sets the horizontal flip and the high nibble the vertical one.
      this.faceSprite.flipX = (spriteInfoArray[3] & 15) > 0;
      this.faceSprite.flipY = (spriteInfoArray[3] & 240) >= 16;
      this.faceSprite.removed = false;
      this.faceSprite.timeout = -1;
      this.faceSprite.draw(g, 0, 0);
      this.faceSprite.updateFrame();
      Painter.commit();
    }
  }

  public final int getEffectCount() {
    return this.recentSkillCount;
  }

  public final int getEffectId(int index) {
    return this.recentSkills[index][0];
  }

  public final int getEffectValue(int index) {
    return this.recentSkills[index][1];
  }

  /**
   * Call before checkEffect each tick, since checkEffect only clears flags.
   */
  public final void tickStatus() {
    this.canMove = true;
    this.canAttack = true;
    this.canCast = true;
    this.canUseItem = true;
  }

  /**
   * Code 104 blocks moving and attacking, 105 blocks all four actions, and 107 only casting.
   */
  public final void checkEffect(int bondy) {
    if (bondy == 104) {
      this.canMove = false;
      this.canAttack = false;
    } else if (bondy == 105) {
      this.canMove = (this.canAttack = (this.canCast = (this.canUseItem = false)));
    } else if (bondy == 107) {
      this.canCast = false;
    }
  }

  /**
   * Id 25 is kept only when its skill value is at least the roll from randomRange(0, 100). The
   * write index wraps to 0 at 17, so the newest rows overwrite the oldest.
   */
  private void addRecentSkill(int index, int flag) {
    if (index == 25) {
      if (Skills.skillValue(index, flag) < GameCanvas.randomRange(0, 100)) {
        return;
      }
    } else if (index == 114 && 100 < GameCanvas.randomRange(0, 100)) {
      return;
    }
    this.recentSkills[this.recentSkillCount][0] = index;
    this.recentSkills[this.recentSkillCount][1] = flag;
    ++this.recentSkillCount;
    if (this.recentSkillCount >= 17) {
      this.recentSkillCount = 0;
    }
  }

  /**
   * Returns when randomRange(10, 100) is below 50; otherwise matches worn slot 0's subtype against
   * row 0 of idTable modulo 1000 and marks one of five ids.
   */
  public final void tryTriggerSkill() {
    if (GameCanvas.randomRange(10, 100) < 50) {
      return;
    }
    // Reads bag slot 0 unguarded, so it needs an item there.
    final int subtype = this.bag[0].getSubtype();
    if (subtype == Equipment.idTable[0][0] % 1000) {
      this.markSkill(109);
    } else if (subtype == Equipment.idTable[0][1] % 1000) {
      this.markSkill(9);
    } else if (subtype == Equipment.idTable[0][2] % 1000) {
      this.markSkill(107);
    } else if (subtype == Equipment.idTable[0][3] % 1000) {
      this.markSkill(8);
    } else if (subtype == Equipment.idTable[0][4] % 1000) {
      this.markSkill(105);
    }
  }

  /**
   * Marks per-frame skills by frameIndex when their level is positive, then burn and poison when
   * those counts are positive; id 106 is marked on every call.
   */
  public final void triggerSkills() {
    if (this.frameIndex == 1) {
      if (this.skillLevels[4] > 0) this.markSkill(5);
    } else if (this.frameIndex == 2) {
      if (this.skillLevels[5] > 0) this.markSkill(6);
      if (this.skillLevels[7] > 0) this.markSkill(8);
    } else if (this.frameIndex == 3) {
      if (this.skillLevels[6] > 0) this.markSkill(7);
      if (this.skillLevels[8] > 0) this.markSkill(9);
    }
    if (this.burnCount > 0) this.markSkill(109);
    if (this.poisonCount > 0) this.markSkill(105);
    this.markSkill(106);
  }

  /**
   * Rebuilds the recent-effect list from skillFlags and the status counts. Rows 10 and 11 read
   * skillLevels[16] and [17], which lie outside the 9-entry array allocated at construction, so
   * those rows depend on the table installed by initAttributesFromBag.
   */
  public final void collectSkillEffects() {
    this.recentSkillCount = 0;
    if (this.dropRatio > 0) this.addRecentSkill(110, 1);
    if (this.skillFlags[4]) this.addRecentSkill(113, 1);
    if (this.skillFlags[5]) this.addRecentSkill(114, 1);
    if (this.skillFlags[6]) this.addRecentSkill(26, this.pendingSkill);
    if (this.skillFlags[12]) this.addRecentSkill(106, 1);
    if (this.skillFlags[13]) this.addRecentSkill(105, this.poisonCount);
    if (this.skillFlags[14]) this.addRecentSkill(109, this.burnCount);
    if (this.bleedCount > 0) this.addRecentSkill(112, this.bleedCount);
    if (this.skillFlags[7]) this.addRecentSkill(5, this.skillLevels[4]);
    if (this.skillFlags[8]) this.addRecentSkill(6, this.skillLevels[5]);
    if (this.skillFlags[9]) this.addRecentSkill(7, this.skillLevels[6]);
    if (this.skillFlags[10]) this.addRecentSkill(17, this.skillLevels[16]);
    if (this.skillFlags[11]) this.addRecentSkill(18, this.skillLevels[17]);
    if (this.skillFlags[0]) this.addRecentSkill(2, this.skillLevels[1]);
    if (this.skillFlags[1]) this.addRecentSkill(1, this.skillLevels[0]);
    if (this.skillFlags[2]) this.addRecentSkill(3, this.skillLevels[2]);
    if (this.skillFlags[15]) this.addRecentSkill(8, this.skillLevels[7]);
    if (this.skillFlags[16]) this.addRecentSkill(9, this.skillLevels[8]);
    int i = 0;
    // Timed rows: types 4, 6 and 25 keep their sprite on the player and are reported each call
    // until they expire; type 13 respawns finished effects and ends when none is left; type 21
    // only expires.
    while (i < activeSkills.length) {
      int skillType;
      switch (skillType = PlayerCharacter.activeSkills[i][0]) {
        case 4:
        case 6:
        case 25:
          Sprite.instances[PlayerCharacter.activeSkills[i][1]].x = this.sprite.x;
          Sprite.instances[PlayerCharacter.activeSkills[i][1]].y = this.sprite.y;
          // skillLevels is indexed by type - 1, so type 4 reads entry 3.
          this.addRecentSkill(skillType, this.skillLevels[skillType - 1]);
          // Expires once the elapsed time exceeds the stored duration, then resets the row so it
          // holds no sprite.
          if (PlayerCharacter.skillTimes[i][1] < GameCanvas.frameTime - PlayerCharacter.skillTimes[i][0]) {
            PlayerCharacter.skillTimes[i][0] = GameCanvas.frameTime;
            PlayerCharacter.skillTimes[i][1] = 0;
            PlayerCharacter.activeSkills[i][1] = -1;
            PlayerCharacter.activeSkills[i][0] = 0;
          }
          break;
        case 13:
          int j = 0;
          while (j < PlayerCharacter.effectRefs.size()) {
            final SpriteEffect effect = (SpriteEffect) PlayerCharacter.effectRefs.elementAt(j);
            // A timeout of -1 marks a spent effect; it is released and removed, and j steps back
            // so the next element is not skipped.
            if (effect.getSprite().timeout == -1L) {
              effect.release();
              PlayerCharacter.effectRefs.removeElementAt(j);
              --j;
            } else if (!effect.getSprite().removed && effect.getSprite().finished
                && effect.getSprite().waitFrames == 0) {
              effect.getSprite().mode = 0;
              effect.getSprite().setFrame(1, true);
              effect.getSprite().active = true;
              // extra[2] of 0 replays frame extra[3]; otherwise the frame is extra[3] + 28.
              if (effect.getSprite().extra[2] == 0) {
                this.playSkillInternal(13, effect.getSprite().extra[3], false, effect);
              } else {
                this.playSkillInternal(13, effect.getSprite().extra[3] + 27 + 1, false, effect);
              }
            }
            ++j;
          }
          if (PlayerCharacter.effectRefs.size() == 0
              && PlayerCharacter.skillTimes[i][1] < GameCanvas.frameTime - PlayerCharacter.skillTimes[i][0]) {
            PlayerCharacter.skillTimes[i][0] = GameCanvas.frameTime;
            PlayerCharacter.skillTimes[i][1] = 0;
            PlayerCharacter.activeSkills[i][1] = -1;
            PlayerCharacter.activeSkills[i][0] = 0;
          }
          break;
        case 21:
          if (PlayerCharacter.skillTimes[i][1] < GameCanvas.frameTime - PlayerCharacter.skillTimes[i][0]) {
            PlayerCharacter.skillTimes[i][0] = GameCanvas.frameTime;
            PlayerCharacter.skillTimes[i][1] = 0;
            PlayerCharacter.activeSkills[i][1] = -1;
            PlayerCharacter.activeSkills[i][0] = 0;
          }
          break;
      }
      ++i;
    }
  }

  /**
   * Maps ids to skillFlags positions; ids not listed set nothing.
   */
  public final void markSkill(int index) {
    if (index == 2) {
      this.skillFlags[0] = true;
    } else if (index == 1) {
      this.skillFlags[1] = true;
    } else if (index == 3) {
      this.skillFlags[2] = true;
    } else if (index == 113) {
      this.skillFlags[4] = true;
    } else if (index == 114) {
      this.skillFlags[5] = true;
    } else if (index == 26) {
      this.skillFlags[6] = true;
    } else if (index == 5) {
      this.skillFlags[7] = true;
    } else if (index == 6) {
      this.skillFlags[8] = true;
    } else if (index == 7) {
      this.skillFlags[9] = true;
    } else if (index == 17) {
      this.skillFlags[10] = true;
    } else if (index == 18) {
      this.skillFlags[11] = true;
    } else if (index == 106) {
      this.skillFlags[12] = true;
    }
    if (index == 105) {
      this.skillFlags[13] = true;
    }
    if (index == 109) {
      this.skillFlags[14] = true;
    }
    if (index == 8) {
      this.skillFlags[15] = true;
    }
    if (index == 9) {
      this.skillFlags[16] = true;
    }
  }

  public final void clearSkillFlags() {
    for (int i = 0; i < this.skillFlags.length; ++i) {
      this.skillFlags[i] = false;
    }
  }

  /**
   * Wraps the sprite in a SpriteEffect owned by this player; collectSkillEffects walks these for
   * type 13.
   */
  private void addEffectSprite(Sprite sprite) {
    if (PlayerCharacter.effectRefs == null) {
      PlayerCharacter.effectRefs = new Vector();
    }
    PlayerCharacter.effectRefs.addElement(new SpriteEffect(this, sprite));
  }

  /**
   * type is both the skill id and the row. activeSkills and skillTimes hold 26 rows, so types 0 to
   * 25 fit.
   */
  private static void startSkillTimer(int type, long timeout) {
    activeSkills[type][0] = type;
    skillTimes[type][0] = GameCanvas.frameTime;
    skillTimes[type][1] = timeout;
  }

  /**
   * Acts on row 4 only: hides and removes its sprite and clears the row, and does nothing when the
   * row holds no sprite.
   */
  public static void stopSkill(int type) {
    if (activeSkills[4][1] < 0) {
      return;
    }
    Sprite.instances[activeSkills[4][1]].active = false;
    Sprite.instances[activeSkills[4][1]].timeout = -1;
    Sprite.instances[activeSkills[4][1]].removed = true;
    skillTimes[4][0] = GameCanvas.frameTime;
    skillTimes[4][1] = 0;
    activeSkills[4][1] = -1;
    activeSkills[4][0] = 0;
  }

  public static Vector getSharedSprites() {
    if (PlayerCharacter.sharedSprites == null) {
      PlayerCharacter.sharedSprites = new Vector();
    }
    return PlayerCharacter.sharedSprites;
  }

  private static void addSharedSprite(Sprite sprite) {
    if (PlayerCharacter.sharedSprites == null) {
      PlayerCharacter.sharedSprites = new Vector();
    }
    PlayerCharacter.sharedSprites.addElement(sprite);
  }

  /**
   * Places the effectIndex template 32 pixels along the facing, the offset shifted left 5, so
   * facing 3 adds 32 to x, and registers it as both a SpriteEffect and a shared sprite.
   */
  public final void spawnSkillEffect(int frame, int variant) {
    if (effectIndex == 0) {
      return;
    }

    final short[] directionVector = this.getDirOffset(this.rank);
    Sprite.instances[effectIndex].x = this.posX + (directionVector[0] << 5);
    Sprite.instances[effectIndex].y = this.posY + (directionVector[1] << 5);
    Sprite.instances[effectIndex].removed = false;
    Sprite.instances[effectIndex].setFrame(frame, true);
    Sprite.instances[effectIndex].startTime = GameCanvas.frameTime;
    Sprite.instances[effectIndex].timeout = -2;
    Sprite.instances[effectIndex].mode = 0;
    addEffectSprite(Sprite.instances[effectIndex]);
    addSharedSprite(Sprite.instances[effectIndex]);
  }

  /**
   * Frees every pooled sprite and timed skill, then clears the flags and the effect slot. The
   * shared-sprite loop removes at i without advancing it, so it takes every element.
   */
  public final void reset() {
    int j = 0;
    while (j < activeSkills.length) {
      activeSkills[j][0] = 0;
      activeSkills[j][1] = -1;
      ++j;
    }
    if (PlayerCharacter.effectRefs != null) {
      int i = 0;
      while (i < PlayerCharacter.effectRefs.size()) {
        ((SpriteEffect) PlayerCharacter.effectRefs.elementAt(i)).release();
        ++i;
      }
    }
    PlayerCharacter.effectRefs = null;

    int i = 0;
    while (i < getSharedSprites().size()) {
      final Sprite shared = (Sprite) getSharedSprites().elementAt(i);
      shared.removed = true;
      getSharedSprites().removeElementAt(i);
    }
    PlayerCharacter.sharedSprites = null;

    this.hideOverlay();
    this.clearSkillFlags();
    this.recentSkillCount = 0;
    // Marks each pool sprite removed so playSkillInternal can claim it again.
    int index = PlayerCharacter.poolStart;
    while (index < PlayerCharacter.poolEnd) {
      final Sprite pooled = Sprite.instances[index];
      if (pooled != null && !pooled.removed) { pooled.removed = true; }
      ++index;
    }
    this.clearEffects();
    this.clearEffectSlot();
  }

  public final void resetStatus() {
    this.tickStatus();
  }

  public final void playSkill(int objType, int objIndex, boolean isParticle) {
    playSkillInternal(objType, objIndex, isParticle, null);
  }

  /**
   * Particle calls reuse the single effectIndex template, not a pool sprite: type 10 places it
   * castPower pixels along the facing, type 27 moves it to a per-facing point, and other types
   * center it on the player. Other calls claim the first removed pool sprite from poolCursor on.
   */
  private void playSkillInternal(int objType, int objIndex, boolean isParticle, SpriteEffect effect) {
    if (isParticle) {
      if (objType == 10) {
        final short[] directionVector = this.getDirOffset(this.rank);
        int power = GameCanvas.castPower;
        if (effectIndex == 0) {
          return;
        }
        Sprite.instances[effectIndex].x = this.posX + directionVector[0] * power;
        Sprite.instances[effectIndex].y = this.posY + directionVector[1] * power;
        Sprite.instances[effectIndex].removed = false;
        Sprite.instances[effectIndex].setFrame(objIndex, true);
        Sprite.instances[effectIndex].timeout = -2;
        Sprite.instances[effectIndex].mode = 3;
        addSharedSprite(Sprite.instances[effectIndex]);
        return;
      }
      if (objType == 2) {
        this.applySkillEffect(objType, objIndex, null);
      }
      if (effectIndex == 0) {
        return;
      }
      Sprite.instances[effectIndex].x = this.posX;
      Sprite.instances[effectIndex].y = this.posY;
      Sprite.instances[effectIndex].removed = false;
      Sprite.instances[effectIndex].setFrame(objIndex, true);
      Sprite.instances[effectIndex].timeout = -2;
      Sprite.instances[effectIndex].mode = 0;
      if (objType == 27) {
        switch (this.rank) {
          case 0: {
            this.spriteOffset[0] = 5;
            this.spriteOffset[1] = -35;
            break;
          }
          case 1: {
            this.spriteOffset[0] = -6;
            this.spriteOffset[1] = -33;
            break;
          }
          case 2: {
            this.spriteOffset[0] = -2;
            this.spriteOffset[1] = -39;
            break;
          }
          case 3: {
            this.spriteOffset[0] = 2;
            this.spriteOffset[1] = -39;
            break;
          }
        }
        final short[] spriteOffset = this.spriteOffset;
        Sprite.instances[effectIndex].x = this.posX + spriteOffset[0];
        Sprite.instances[effectIndex].y = this.posY + spriteOffset[1];
        Sprite.instances[effectIndex].mode = 1;
      }
      return;
    }
    // Find a free sprite in the pool, growing the pool when it is full.
    while (true) {
      // Grows Sprite.instances by 5 once the cursor reaches the last slot; renderList is replaced
      // by a new array of the same new size.
      if (PlayerCharacter.poolCursor >= PlayerCharacter.poolEnd - 1) {
        final Sprite[] grown = new Sprite[PlayerCharacter.poolEnd + 5];
        System.arraycopy(Sprite.instances, 0, grown, 0, PlayerCharacter.poolEnd);
        Sprite.instances = new Sprite[PlayerCharacter.poolEnd + 5];
        Sprite.instances = grown;
        Sprite.renderList = new Sprite[PlayerCharacter.poolEnd + 5];
        PlayerCharacter.poolEnd += 5;
      }
      if (Sprite.instances[PlayerCharacter.poolCursor] == null) {
        // New pool entries copy the effectIndex template and start removed, so the check below can
        // claim them.
        Sprite.instances[PlayerCharacter.poolCursor] = new Sprite();
        Sprite.instances[PlayerCharacter.poolCursor].copyFrom(Sprite.instances[PlayerCharacter.effectIndex]);
        Sprite.instances[PlayerCharacter.poolCursor].removed = true;
      }
      if (Sprite.instances[PlayerCharacter.poolCursor].removed) {
        // applySkillEffect runs while poolCursor still points at the claimed sprite, because it
        // stores that index; the cursor returns to poolStart only afterwards.
        this.applySkillEffect(objType, objIndex, effect);
        Sprite.instances[PlayerCharacter.poolCursor].removed = false;
        Sprite.instances[PlayerCharacter.poolCursor].setFrame(objIndex, true);
        PlayerCharacter.poolCursor = PlayerCharacter.poolStart;
        return;
      }
      ++PlayerCharacter.poolCursor;
    }
  }

  /**
   * Only the listed type and frame pairs start a timed
   * effect; the others do nothing. A previous sprite held in the same slot is removed first.
   */
  private void applySkillEffect(int type, int frame, SpriteEffect effect) {
    Sprite spr;
    long time;
    int new_screenX;
    int new_screenY;
    switch (type) {
      case 2: {
        // Type 2 times row 3 for 5 seconds plus the skill level, in ms: level 2 gives 7000.
        startSkillTimer(3, (5 + this.skillLevels[type - 1]) * 1000);
        return;
      }
      case 3: {
        if (frame == 6) {
          // An earlier sprite index above 0 is marked removed before the new one takes the row.
          if (PlayerCharacter.activeSkills[4][1] > 0) {
            Sprite.instances[PlayerCharacter.activeSkills[4][1]].removed = true;
          }
          PlayerCharacter.activeSkills[4][1] = PlayerCharacter.poolCursor;
          Sprite.instances[PlayerCharacter.poolCursor].active = true;
          Sprite.instances[PlayerCharacter.poolCursor].mode = 2;
          Sprite.instances[PlayerCharacter.poolCursor].startTime = GameCanvas.frameTime;
          time = 35000L;
          Sprite.instances[PlayerCharacter.poolCursor].timeout = time;
          startSkillTimer(4, time);
          // Stores the skill value for the current level in buffValue while the timer runs.
          this.buffValue = Skills.skillValue(type, this.skillLevels[type - 1]);
          return;
        }
        break;
      }
      case 11: {
        if (frame == 7) {
          if (PlayerCharacter.activeSkills[6][1] > 0) {
            Sprite.instances[PlayerCharacter.activeSkills[6][1]].removed = true;
          }
          PlayerCharacter.activeSkills[6][1] = PlayerCharacter.poolCursor;
          Sprite.instances[PlayerCharacter.poolCursor].active = true;
          Sprite.instances[PlayerCharacter.poolCursor].mode = 0;
          Sprite.instances[PlayerCharacter.poolCursor].startTime = GameCanvas.frameTime;
          time = 35000L;
          Sprite.instances[PlayerCharacter.poolCursor].timeout = time;
          startSkillTimer(6, time);
          return;
        }
        break;
      }
      case 13: {
        // Frame 0 makes a spawn: with spawnMode 0 the sprite sits castPower pixels along the
        // facing for 3 seconds and keeps spawnDirection in extra[3], which collectSkillEffects
        // later replays.
        if (frame == 0) {
          time = 2000L;
          (spr = Sprite.instances[PlayerCharacter.poolCursor]).mode = 0;
          spr.active = false;
          int pS = GameCanvas.castPower;
          if (this.spawnMode == 0) {
            time = 3000L;
            short[] directionVector = this.getDirOffset(this.direction);
            new_screenX = directionVector[0] * pS;
            new_screenY = directionVector[1] * pS;
            spr.x = this.posX + new_screenX;
            spr.y = this.posY + new_screenY;
            spr.startTime = GameCanvas.frameTime;
            spr.timeout = time;
            spr.extra = new int[4];
            spr.extra[2] = 1;
            spr.extra[3] = this.spawnDirection;
          }
          startSkillTimer(13, time);
          addEffectSprite(spr);
          return;
        }
        else {
          // Other frames attach the claimed sprite to the given effect, so effect must be non-null
          // here.
          spr = Sprite.instances[PlayerCharacter.poolCursor];
          if (this.spawnMode == 0) {
            spr.mode = 0;
            spr.active = true;
            spr.timeout = -1;
          }
          effect.setSprite(spr);
          PlayerCharacter.addSharedSprite(spr);
          return;
        }
      }
      case 25: {
        if (frame == 4) {
          if (PlayerCharacter.activeSkills[25][1] > 0) {
            Sprite.instances[PlayerCharacter.activeSkills[25][1]].removed = true;
          }
          PlayerCharacter.activeSkills[25][1] = PlayerCharacter.poolCursor;
          Sprite.instances[PlayerCharacter.poolCursor].active = true;
          Sprite.instances[PlayerCharacter.poolCursor].mode = 3;
          Sprite.instances[PlayerCharacter.poolCursor].startTime = GameCanvas.frameTime;
          time = 30000L;
          Sprite.instances[PlayerCharacter.poolCursor].timeout = time;
          startSkillTimer(25, time);
        }
        break;
      }
    }
  }

  /**
   * Returns the shared spriteOffset as [dx, dy]: 0 gives (0, -1), 1 gives (0, 1), 2 gives (-1, 0),
   * 3 gives (1, 0), any other value (0, 0).
   */
  private short[] getDirOffset(int dir) {
    switch (dir) {
      case 0: {
        this.spriteOffset[0] = 0;
        this.spriteOffset[1] = -1;
        break;
      }
      case 1: {
        this.spriteOffset[0] = 0;
        this.spriteOffset[1] = 1;
        break;
      }
      case 2: {
        this.spriteOffset[0] = -1;
        this.spriteOffset[1] = 0;
        break;
      }
      case 3: {
        this.spriteOffset[0] = 1;
        this.spriteOffset[1] = 0;
        break;
      }
      default: {
        this.spriteOffset[0] = 0;
        this.spriteOffset[1] = 0;
        break;
      }
    }
    return this.spriteOffset;
  }

  /**
   * Five spawns with spawnDirection -1 to 3; each claims its own pool sprite and restarts row 13's
   * timer.
   */
  public final void spawnAllDirections() {
    this.spawnMode = 0;
    this.spawnDirection = -1;
    this.playSkill(13, 0, false);
    this.spawnDirection = 0;
    this.playSkill(13, 0, false);
    this.spawnDirection = 1;
    this.playSkill(13, 0, false);
    this.spawnDirection = 2;
    this.playSkill(13, 0, false);
    this.spawnDirection = 3;
    this.playSkill(13, 0, false);
  }

  /**
   * Creates the face sprite once and starts it hidden; paint unhides it when drawing.
   */
  public final void initFace() {
    if (this.faceSprite == null) {
      this.faceSprite = new Sprite();
    }
    this.faceFrame = 0;
    this.faceSprite.painter = Painter.images[56];
    this.faceSprite.setFrame(0, false);
    this.faceSprite.removed = true;
  }

  /**
   * Creates the overlay once, takes the effectIndex painter when that template exists, and starts
   * it hidden.
   */
  public final void initOverlay() {
    if (this.overlaySprite == null) {
      this.overlaySprite = new Sprite();
    }
    if (Sprite.instances[PlayerCharacter.effectIndex] != null) {
      this.overlaySprite.painter = Sprite.instances[PlayerCharacter.effectIndex].painter;
    }
    this.overlaySprite.removed = true;
  }

  /**
   * Mode picks the painter: 0 from effectIndex, 1 from secondEffectIndex, 2 from thirdEffectIndex,
   * and other modes keep the current painter. It returns without showing when the chosen template
   * is missing or initOverlay has not run.
   */
  public final void showOverlay(int mode, int frame, boolean loop) {
    if (this.overlaySprite == null) {
      return;
    }
    this.overlayMode = mode;
    if (mode == 1) {
      if (Sprite.instances[PlayerCharacter.secondEffectIndex] == null) {
        return;
      }
      this.overlaySprite.painter = Sprite.instances[PlayerCharacter.secondEffectIndex].painter;
    } else if (mode == 0) {
      if (Sprite.instances[PlayerCharacter.effectIndex] == null) {
        return;
      }
      this.overlaySprite.painter = Sprite.instances[PlayerCharacter.effectIndex].painter;
    } else if (mode == 2) {
      if (Sprite.instances[PlayerCharacter.thirdEffectIndex] == null) {
        return;
      }
      this.overlaySprite.painter = Sprite.instances[PlayerCharacter.thirdEffectIndex].painter;
    }
    this.overlaySprite.removed = false;
    this.overlaySprite.setFrame(frame, loop);
  }

  /**
   * Clears finished as well, so paint does not hide the overlay again right after the next
   * showOverlay.
   */
  private void hideOverlay() {
    if (this.overlaySprite != null) {
      this.overlaySprite.finished = false;
      this.overlaySprite.removed = true;
    }
  }

  /**
   * When repeating, the index advances and wraps past the last frame; otherwise it stays at 0. The
   * frame comes from the direction's row in the set chosen by difficulty: difficulty 0, direction
   * 2 and frameIndex 1 give 21. Other directions return 0.
   */
  public final int nextFrame() {
    int n = 0;
    if (this.repeating) {
      ++this.frameIndex;
      if (this.frameIndex > getFrameCount()) {
        this.frameIndex = 0;
      }
    } else {
      this.frameIndex = 0;
    }

    switch (this.direction) {
      case 0:
        if (PlayerCharacter.difficulty > 7) n = PlayerCharacter.moveTable[11][this.frameIndex];
        else if (PlayerCharacter.difficulty > 4) n = PlayerCharacter.moveTable[15][frameIndex];
        else n = PlayerCharacter.moveTable[0][frameIndex];
        break;
      case 1:
        if (PlayerCharacter.difficulty > 7) n = PlayerCharacter.moveTable[12][this.frameIndex];
        else if (PlayerCharacter.difficulty > 4) n = PlayerCharacter.moveTable[16][frameIndex];
        else n = PlayerCharacter.moveTable[1][this.frameIndex];
        break;
      case 2:
        if (PlayerCharacter.difficulty > 7) n = PlayerCharacter.moveTable[13][this.frameIndex];
        else if (PlayerCharacter.difficulty > 4) n = PlayerCharacter.moveTable[17][frameIndex];
        else n = PlayerCharacter.moveTable[2][this.frameIndex];
        break;
      case 3:
        if (PlayerCharacter.difficulty > 7) n = PlayerCharacter.moveTable[14][this.frameIndex];
        else if (PlayerCharacter.difficulty > 4) n = PlayerCharacter.moveTable[18][frameIndex];
        else n = PlayerCharacter.moveTable[3][this.frameIndex];
        break;
    }
    return n;
  }

  /**
   * Done on the last index when not repeating, or once startFinishing has set finished.
   */
  public final boolean isFrameDone() {
    final int frameCount = this.getFrameCount();
    final int frameIndex = this.frameIndex;
    if ((frameIndex == frameCount && !this.repeating) || this.finished) {
      return true;
    }
    return false;
  }

  public final boolean isLastFrame() {
    if (this.frameIndex == this.getFrameCount()) {
      return true;
    }
    return false;
  }

  /**
   * Checks the direction-0 row of the current set for a 4 at frameIndex; both row 11 and row 15
   * have it at index 2.
   */
  public final boolean isOnHitFrame() {
    if (difficulty > 4) {
      return (difficulty > 7 ? PlayerCharacter.moveTable[11][this.frameIndex] == 4
              : difficulty > 4 ? PlayerCharacter.moveTable[15][this.frameIndex] == 4
                  : PlayerCharacter.moveTable[0][this.frameIndex] == 4);
    }
    return false;
  }

  /**
   * Last valid index: 2 for the base set and 4 for the other two.
   */
  private static int getFrameCount() {
    if (difficulty > 7) {
      return PlayerCharacter.moveTable[11].length - 1;
    }
    if (difficulty > 4) {
      return PlayerCharacter.moveTable[15].length - 1;
    }
    return PlayerCharacter.moveTable[0].length - 1;
  }

  public final void startFinishing() {
    this.finished = true;
  }

  /**
   * frameIndex -1 keeps isLastFrame false until nextFrame sets an index.
   */
  public final void stopRepeat() {
    this.repeating = false;
    this.repeatCount = 0;
    this.frameIndex = -1;
  }

  public final void startRepeat() {
    this.repeatCount = 0;
    this.repeating = true;
    this.finished = false;
  }

  public final void tickRepeat() {
    if (!this.repeating) {
      return;
    }
    ++this.repeatCount;
    if (this.repeatCount > 2) {
      this.repeatCount = 0;
      this.repeating = false;
    }
  }

  /**
   * Each call restores 2 MP, or 4 when attacking, and every tenth call adds the counter value as
   * well: the 10th adds 10 and the 20th adds 20.
   */
  public final void onTick(boolean attacking) {
    PlayerCharacter.lastActionTime = System.currentTimeMillis();
    if (++PlayerCharacter.idleCounter % 10 == 0) {
      this.healMp(PlayerCharacter.idleCounter);
    }

    int r = 2;
    if (attacking) {
      r = 4;
    }
    this.healMp(r);
  }

  /**
   * paint watches dying and switches the game state once this death frame's animation finishes.
   */
  public final void onDeath() {
    GameCanvas.showColoredMessage("死亡", 2);
    this.dying = true;
    this.sprite.setFrame(PlayerCharacter.moveTable[8][0], false);
  }

  public final void setSelectedIndex(int index) {
    PlayerCharacter.selectedIndex = index;
  }

  public static int getSelectedIndex() {
    return PlayerCharacter.selectedIndex;
  }
}
