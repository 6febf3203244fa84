/**
 * Keeps a fixed set of companion beasts in a static slot array and turns each beast's level, form
 * and randomly rolled skills into the combat numbers of a Fighter. A slot is built by initBeast,
 * which runs applyStats on a scratch Fighter and then copyStats, storing the results on the Beast.
 * gainExp, handleAction case 3 and setState later rebuild or refresh those numbers. The static
 * fields are shared by every caller: slots holds the beasts, slotState keeps a state code and a
 * level per slot, and selectedIndex and fightIndex name the active slot, with getSelected choosing
 * between them by PlayerCharacter.autoAdd. In autoAdd mode, handleAction also builds or drops the
 * on-screen pet in GameCanvas.actorList[1] and GameCanvas.blockers, binding it through bindToUnit
 * and setupBattleView.
 */
public final class Beast {

    /**
     * Single shared object returned by getInstance. The beasts held in the slots are separate
     * objects made by createSlot.
     */
    private static Beast instance = new Beast();
    private static int sIndex = 0;
    /**
     * Number of slots the loops walk. initSlots sets it to the length of the array it allocates,
     * so the two match after that call.
     */
    public static byte slotCount = 4;
    /**
     * One-shot permission that tryRevive consumes. handleAction cases 0 and 2 clear it.
     */
    public static boolean canRevive = false;
    /**
     * Slot index of the chosen beast, or -1 for none. getSelected reads it when
     * PlayerCharacter.autoAdd is false. It is a byte, so indexes are cast when stored.
     */
    public static byte selectedIndex = -1;
    /**
     * Slot of the fighting beast, or -1 for none. getSelected reads this one instead when autoAdd
     * is true, and gainExp uses it to record levels in slotState.
     */
    public  static int fightIndex = -1;
    public static Beast[] slots;
    /**
     * Four rows of {skill type, bonus}. initBeast rolls rows 0 to 2 and fixes row 3 to type 30
     * with value 1. applySkillBonuses reads the rows from 0 upward.
     */
    private int[][] skills;
    public int typeId, form, level, maxHp, hp, attack, defense;
    /**
     * exp is a cumulative total compared against expForLevel. evolveExp goes up by one on each
     * gainExp call, whatever the amount, while evolveStage is below 7.
     */
    private int exp, evolveExp;
    public int evolveStage;
    private int element;
    /**
     * Skill types that initBeast can roll. Row 0 is the usual pool; row 1, holding only type 16,
     * is used when the roll exceeds 95.
     */
    private static byte[][] skillPool = {
            {18, 19, 6, 12, 11, 9, 8},
            {16}
    };
    /**
     * One row per spawnable beast as {form, typeId, element}. The callers shown pass the slot
     * number as the row, so slot i is built from row i.
     */
    private static byte[][] spawnTable = {
            {13, 13, 0},
            {8, 8, 0},
            {9, 9, 0},
            {10, 10, 0}
    };
    /**
     * One row per slot as {state code, level}. handleAction marks the fighting slot with state 3
     * and sets withdrawn slots to 1. The level column feeds spawnBeast in initFromPlayer. Every
     * row starts at state 0, level 1, and reset installs a new array with those values.
     */
    public static byte[][] slotState = {
            {0, 1, 0, 0},
            {0, 1, 0, 0},
            {0, 1, 0, 0},
            {0, 1, 0, 0}
    };
    public static String[] beastNames = {"奉灵犬", "寒冰兽", "烈焰兽", "弑神狮"};

    static {
        short[][] initParams = {
                {97, 97, 84, 88},{99, 98, 20, 35},{98, 97, 86, 94},{99, 99, 17, 10}
        };
    }

    public static final String[] descriptions = {
            "简介：拥有忠诚品质的神兽。",
            "简介：拥有勇敢品质的神兽。",
            "简介：拥有智慧品质的神兽。",
            "简介：拥有正义品质的神兽。"
    };

    public static Beast getInstance() {
        return instance;
    }


    /**
     * Prepares a fighter for battle as a beast. It records the element on the fighter's sprite,
     * maps the sprite's typeId to a stat profile, and sets default sight, alert range, timeout,
     * lock offset and maximum range. applyStats runs after those defaults, so a profile that sets
     * the same values overrides them. Step size and speed are reset last, on the fighter as the
     * profile left it.
     */
    public final void setupBattleView(Fighter fighter, int level, int element)
    {
        fighter.getPosition().element = (byte)element;
        int group = mapTypeId(fighter.getPosition().typeId);
        fighter.setGroup(group);
        fighter.setSight(112);
        fighter.setAlertRange(112);
        fighter.setTimeoutFrames(300);
        fighter.setLockOffset(30);
        fighter.resetMaxRange(96);

        applyStats(fighter, level, group);
        fighter.resetStepSize(5);
        fighter.resetSpeed();
    }

    /**
     * Writes the combat stats of one profile number, as produced by mapTypeId, onto the fighter.
     * Most profiles add 2 to level before applying their formulas, so level 3 becomes 5. Profile 1
     * then gives hp and defense 50 + 4 * 100 * 50 = 20050, speed (30 + 5 * 15) * 150 / 100 = 157
     * and maxEffects 15 * 4 = 60. level is a parameter, so raising it here does not change the
     * caller's value.
     */
    public final void applyStats(Fighter fighter, int level, int type)
    {
        short fxVal = 0;
        if (fighter.getPosition() != null && fighter.getPosition().params != null)
            fxVal = fighter.getPosition().params[1];
        // applySkillBonuses later adds its hitRate and agility bonuses on top of these two base
        // values.
        fighter.hitRate = 10;
        fighter.agility = 150;
        // The profiles differ in their values but share the same shape. hp and defense are set to
        // the same number, speed comes from calcBaseStat scaled by a percentage, and maxEffects is
        // 15 * (level - 1). A profile number with no case here leaves only hitRate and agility
        // set.
        switch (type) {
            case 1:
                fighter.attackPower = level;
                level += 2;
                // level has already been raised by 2 at this point, while attackPower kept the
                // value from before the raise.
                fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 50;
                fighter.damageTaken = level * 3;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(108);
                fighter.setRange(72, 33);
                fighter.setOrientation(1);
                fighter.setBounds(-22, -49, 22, 3);
                fighter.setSight(112);
                fighter.setAlertRange(37);
                fighter.setLockOffset(-1);
                break;

            case 2:
                // In fighter state 4 this profile uses the larger hp formula and points the
                // player's followTarget at this fighter. Level 3, raised to 5, gives 50 + 4 * 100
                // * 90 = 36050 hp here, against 1250 + 4 * 250 * 3 = 4250 in the other branch.
                if (fighter.state == 4) {
                    fighter.attackPower = level;
                    level += 2;
                    fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 90;
                    fighter.damageTaken = level * 3;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                    GameCanvas.player.followTarget = fighter;
                }
                else
                {
                    fighter.attackPower = level;
                    level += 2;
                    fighter.hp = fighter.defense = 1250 + (level - 1) * 250 * 3;
                    fighter.damageTaken = level * 2;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                }
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 2;
                fighter.shiftAmount = 0;
                fighter.setActionType(105);
                fighter.setRange(70, 64);
                fighter.setOrientation(1);
                fighter.setBounds(-20, -33, 25, 3);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                break;
            case 3:
                // Same state-4 split as profile 2, except that the state-4 hp formula uses a
                // factor of 80 instead of 90.
                if (fighter.state == 4) {
                    fighter.attackPower = level;
                    level += 2;
                    fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 80;
                    fighter.damageTaken = level * 3;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                    GameCanvas.player.followTarget = fighter;
                }
                else
                {
                    fighter.attackPower = level;
                    level += 2;
                    fighter.hp = fighter.defense = 1250 + (level - 1) * 250 * 3;
                    fighter.damageTaken = level * 2;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                }
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(104);
                fighter.setRange(70, 64);
                fighter.setOrientation(1);
                fighter.setBounds(-38, -80, 36, 3);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                break;
            case 4:
                // attackPower is assigned twice and ends at the raised level rather than the level
                // passed in.
                fighter.attackPower = level;
                level += 2;
                fighter.attackPower = level;
                fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 80;
                fighter.damageTaken = level * 3;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 2;
                fighter.shiftAmount = 1;
                fighter.setActionType(105);
                fighter.setRange(48, 40);
                fighter.setOrientation(0);
                fighter.setBounds(-36, -82, 30, 9);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                fighter.setLockOffset(100);
                break;
            case 5:
                fighter.attackPower = level;
                level += 2;
                fighter.attackPower = level;
                fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 80;
                fighter.damageTaken = level * 3;
                // This profile and profile 6 scale speed by 160 percent instead of 150.
                fighter.speed = calcBaseStat(level) * 160 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 2;
                fighter.shiftAmount = 1;
                fighter.setActionType(109);
                fighter.setRange(48, 40);
                fighter.setOrientation(0);
                fighter.setBounds(-13, -70, 13, 6);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                fighter.setLockOffset(100);
                // bossHpOverride here depends only on the second position param, which is read once at the
                // top. It stays 0 when the position or its params are absent.
                if (fxVal == 6)
                    fighter.bossHpOverride = 1013;
                else
                    fighter.bossHpOverride = 1009;
                break;
            case 6:
                fighter.attackPower = level;
                level += 2;
                fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 90;
                fighter.damageTaken = level * 3;
                fighter.speed = calcBaseStat(level) * 160 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setRange(72, 33);
                fighter.setActionType(109);
                fighter.setOrientation(1);
                fighter.setBounds(-22, -49, 22, 3);
                fighter.setSight(112);
                fighter.setAlertRange(37);
                fighter.setLockOffset(-1);
                break;
            case 7:
                fighter.attackPower = level;
                level += 2;
                // Level 3, raised to 5, gives 1250 + 4 * 250 = 2250 hp and defense, the same base
                // formula that profile 15 uses.
                fighter.hp = fighter.defense = 1250 + (level - 1) * 250;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setRange(50, 42);
                fighter.setActionType(106);
                fighter.setOrientation(1);
                fighter.setBounds(-13, -36, 13, 3);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                break;
            case 8:
                // This profile does not raise level by 2. Level 3 gives (1250 + 2 * 250) * 80 /
                // 100 = 1400 hp and defense, and speed (30 + 45) * 150 / 100 = 112.
                fighter.attackPower = level;
                fighter.attackPower = level;
                fighter.hp = fighter.defense = (1250 + (level - 1) * 250) * 80 / 100;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 80;
                fighter.strength = 0;
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                // On a roll below 50 the action type is set to 109; otherwise the fighter keeps
                // whatever action type it already had.
                if (GameCanvas.randomRange(0, 100) < 50)
                    fighter.setActionType(109);
                fighter.setRange(80, 72);
                fighter.setSight(96);
                fighter.setAlertRange(112);
                fighter.setOrientation(0);
                fighter.setBounds(-21, -33, 21, 0);
                break;
            case 9:
                // Profiles 9 to 11 raise level before setting attackPower, so attackPower ends 2
                // above the level passed in. Level 3 gives 1250 + 4 * 240 = 2210 hp and defense,
                // and this profile scales speed by 140 percent.
                level += 2;
                fighter.attackPower = level;
                fighter.hp  = fighter.defense = 1250 + (level - 1) * 240;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 140 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 80;
                fighter.strength = 0;
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(109);
                fighter.setRange(80, 72);
                fighter.setOrientation(2);
                fighter.setBounds(-15, -36, 15, 0);
                break;
            case 10:
                level += 2;
                fighter.attackPower = level;
                fighter.hp  = fighter.defense = 1250 + (level - 1) * 240;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 80;
                fighter.strength = 0;
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(108);
                fighter.setRange(50, 42);
                fighter.setOrientation(2);
                fighter.setBounds(-13, -40, 13, 3);
                break;
            case 11:
                level += 2;
                fighter.attackPower = level;
                fighter.hp  = fighter.defense = 1250 + (level - 1) * 240;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 80;
                fighter.strength = 0;
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(104);
                fighter.setRange(80, 72);
                fighter.setOrientation(2);
                fighter.setBounds(-13, -40, 13, 3);
                break;
            case 14:
                fighter.attackPower = level;
                level += 2;
                // attackPower takes the level as passed in, but both branches below use the raised
                // level in their formulas.
                if (fighter.state == 4)
                {

                    fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 90;
                    fighter.damageTaken = level * 3;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                    GameCanvas.player.followTarget = fighter;
                }
                else
                {

                    fighter.hp  = fighter.defense = 1250 + (level - 1) * 250 * 3;
                    fighter.damageTaken = level * 2;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                }
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 2;
                fighter.shiftAmount = 0;
                fighter.setActionType(106);
                fighter.setRange(35, 35);
                fighter.setOrientation(1);
                fighter.setBounds(-15, -33, 15, 3);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                break;
            case 15:
                fighter.attackPower = level;
                level += 2;
                fighter.hp = fighter.defense = 1250 + (level - 1) * 250;
                fighter.damageTaken = level * 2;
                fighter.speed = calcBaseStat(level) * 150 / 100;
                fighter.maxEffects = 15 * (level - 1);
                fighter.critBonus = 100;
                fighter.strength = 0;
                fighter.setTimeoutFrames(-1);
                fighter.baseSpeedValue = 2;
                fighter.shiftAmount = 0;
                fighter.setActionType(109);
                fighter.setRange(50, 42);
                fighter.setOrientation(1);
                fighter.setBounds(-14, -53, 14, 3);
                fighter.setSight(112);
                fighter.setAlertRange(128);
                fighter.resetMaxRange(96);
                break;
            case 16:
                // Only the non-state-4 branch raises level and sets attackPower. The state-4
                // branch computes from the level as passed, so level 3 gives 50 + 2 * 100 * 90 =
                // 18050 hp.
                if (fighter.state == 4) {
                    fighter.hp = fighter.defense = 50 + (level - 1) * 100 * 90;
                    fighter.damageTaken = level * 3;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                    GameCanvas.player.followTarget = fighter;
                }
                else
                {
                    level += 2;
                    fighter.attackPower = level;
                    fighter.hp  = fighter.defense = 1250 + (level - 1) * 250 * 3;
                    fighter.damageTaken = level * 2;
                    fighter.speed = calcBaseStat(level) * 150 / 100;
                    fighter.maxEffects = 15 * (level - 1);
                }
                fighter.critBonus = 80;
                fighter.strength = 0;
                fighter.baseSpeedValue = 3;
                fighter.shiftAmount = 1;
                fighter.setActionType(104);
                fighter.setBounds(-13, -60, 13, 3);
                fighter.setRange(80, 72);
                fighter.setOrientation(2);
                break;

        }

    }


    /**
     * Returns 30 + 15 * level; the * 100 / 100 leaves that value unchanged at these levels. Level
     * 5 gives 105, which the profiles then scale by 140, 150 or 160 percent.
     */
    public static int calcBaseStat(int level) {
        return (30 + level * 15) * 100 / 100;
    }

    /**
     * Translates a form or type id into the profile number that applyStats switches on. An id with
     * no case gives 0, and applyStats has no profile for 0. The spawnTable forms 13, 8, 9 and 10
     * map to profiles 14, 3, 16 and 2.
     */
    private static int mapTypeId(int idx)
    {
        int index = 0;
        switch (idx)
        {
            case 18:
                index = 8;
                break;
            case 10:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
            case 16:
                index = 7;
                break;
            case 9:
                index = 16;
                break;
            case 14:
                index = 15;
                break;
            case 12:
                index = 6;
                break;
            case 6:
                index = 1;
                break;
            case 11:
                index = 5;
                break;
            case 17:
                index = 9;
                break;
            case 19:
                index = 11;
                break;
            case 15:
                index = 10;
                break;
            case 7:
                index = 4;
                break;
            case 13:
                index = 14;
                break;
        }
        return index;
    }


    /**
     * Cumulative experience needed to reach a level. Level 1 needs 10, level 2 needs 35, level 3
     * needs 80 and level 4 needs 150.
     */
    private int expForLevel(int level) {
        int value = level * (level + 1) * (level + 5) * 5 / 6;

        return value;
    }
    /**
     * Returns null for an index past the end of slots. An index in range can still hold null if
     * that slot was never created.
     */
    public static Beast getSlot(int index) {
        if (index > slots.length - 1)
            return null;
        return slots[index];
    }
    /**
     * Picks the active slot by mode: selectedIndex when PlayerCharacter.autoAdd is false,
     * fightIndex when it is true. Returns null when that index is -1, slots is unallocated or the
     * slot is empty.
     */
    public static Beast getSelected() {
        if (!PlayerCharacter.autoAdd) {
            if (selectedIndex > -1)
            {
                return (slots != null && slots[selectedIndex] != null) ? slots[selectedIndex] : null;
            }
            return null;
        } else {
            if (fightIndex > -1)
            {
                return (slots != null && slots[fightIndex] != null) ? slots[fightIndex] : null;
            }
            return null;
        }

    }

    /**
     * Adds experience to this beast and advances its evolve stage and level. When either one
     * rises, a slot is selected and a pet exists in actorList[1], the pet's stats are rebuilt from
     * this beast's level, form and skills and copied into the selected slot.
     */
    public final void gainExp(int amount) {

        // This records the fighting slot's level; a level gained below is recorded again there.
        if (fightIndex > -1) {
            slotState[fightIndex][1] = (byte) level;
        }

        int levelsGained = 0;
        if (evolveStage < 7)
        {
            // Each call adds one evolve point regardless of amount, so evolution counts calls
            // rather than experience.
            evolveExp++;
            if (evolveStage < 7) {
                int oldEvolve = evolveStage;
                // each evolve stage needs 10 * (2^stage - 1) evolve points
                while (evolveExp >= 10 * (DialogBox.power(2, evolveStage + 1) - 1)) {
                    ++evolveStage;
                }
                if (oldEvolve < evolveStage) {
                    levelsGained = evolveStage - oldEvolve;
                }
            }
            // The stats here are rebuilt from the current level, before the experience from this
            // call is added.
            if (levelsGained > 0 && selectedIndex > -1
                    && GameCanvas.actorList[1] != null) {
                Fighter pet = (Fighter) GameCanvas.actorList[1];
                pet.setAnimation(0, 12, true);
                int group = mapTypeId(form);
                applyStats(pet, level, group);
                applySkillBonuses(pet);
                copyStats(pet, selectedIndex);
            }
        }
        // At 99 no more experience is added, although the evolve point above has already been
        // counted.
        if (level >= 99) {
            return;
        }
        exp += amount;
        levelsGained = 0;
        if (level < 99) {
            // Example: at level 1 with exp 10, a gain of 100 gives 110. That passes expForLevel(2)
            // = 35 and expForLevel(3) = 80 but not expForLevel(4) = 150, so the level becomes 3
            // and levelsGained is 2.
            int oldLevel = level;
            // Levels are compared against cumulative totals, so one large amount can raise several
            // levels at once, up to 99.
            while (level < 99 && exp >= expForLevel(level + 1)) {
                ++level;
            }
            if (oldLevel < level) {
                levelsGained = level - oldLevel;
                if (fightIndex > -1) {
                    slotState[fightIndex][1] = (byte) level;
                }
            }
        }
        if (levelsGained > 0 && selectedIndex > -1
                && GameCanvas.actorList[1] != null) {
            Fighter pet = (Fighter) GameCanvas.actorList[1];
            pet.setAnimation(0, 12, true);
            // Only a level gain shows this message; an evolve stage gain above rebuilds the stats
            // without one.
            GameCanvas.showInfo("神兽升级");

            int group = mapTypeId(form);
            applyStats(pet, level, group);
            applySkillBonuses(pet);
            copyStats(pet, selectedIndex);
        }

    }

    // one extra skill unlocks every two evolve stages from stage 3 on
    private void applySkillBonuses(Fighter fighter) {
            // Java division truncates toward zero. Stages 0 and 1 give -1 and apply nothing;
            // stages 2 to 4 give 0, so only row 0 applies; stages 5 and 6 give 1 (rows 0 and 1);
            // stage 7 gives 2 (rows 0 to 2).
            int skillCount = (evolveStage - 3) / 2;
            if (skillCount < 0) {
                return;
            }

            for (int j = 0; j <= skillCount; j++) {
                int[] skillEntry = skills[j];
                int skillType = skillEntry[0];
                int bonusFlat = skillEntry[1];
                // Types 6, 18 and 19 scale a stat by percent; a bonus of 15 turns defense 1000
                // into 1150. Types 8, 11, 9 and 12 add the bonus directly. Any other type, such as
                // the fixed row-3 type 30, changes nothing.
                switch (skillType) {
                    case 6:
                        fighter.defense = fighter.defense * (bonusFlat + 100) / 100;
                        break;
                    case 8:
                        fighter.hitRate += bonusFlat;
                        break;
                    case 11:
                        fighter.strength += bonusFlat;
                        break;
                    case 9:
                        fighter.agility += bonusFlat;
                        break;
                    case 12:
                        fighter.critBonus += bonusFlat;
                        break;
                    case 18:
                        fighter.speed = fighter.speed * (bonusFlat + 100) / 100;
                        break;
                    case 19:
                        fighter.maxEffects = fighter.maxEffects * (bonusFlat + 100) / 100;
                        break;
                }
            }
        }

    /**
     * Replaces slots with a fresh empty array, dropping every existing beast, and sets slotCount
     * to the new length.
     */
    public static void initSlots(int count) {
        slots = new Beast[count];
        slotCount = (byte)count;
    }

    /**
     * Creates a Beast in the first empty slot and returns that index, or returns -1 when all
     * slotCount entries are filled. slots must already be allocated with at least slotCount
     * entries.
     */
    public final int findFreeSlot() {
        for (int i = 0; i < slotCount; i++) {
            if (slots[i] == null) {
                createSlot(i);
                return i;
            }
        }
        return -1;
    }

    private static void createSlot(int slot) {
        slots[slot] = new Beast();
    }

    /**
     * The third argument picks the row of spawnTable (0 to 3). That row supplies the form, type id
     * and element given to initBeast.
     */
    public final void spawnBeast(int index, int level, int row) {
        // Spawning always turns experience sharing on; initFromPlayer turns it back off afterwards
        // when the player has no selection.
        PlayerCharacter.shareExpEnabled = true;
        initBeast(index, level, spawnTable[row][0], spawnTable[row][1],
                spawnTable[row][2]);
    }

    /**
     * Rebuilds the beast in the given slot, which must already hold a Beast. Its stats are worked
     * out on a scratch Fighter with no sprite and copied in by copyStats, its experience is set to
     * the start of the level, and skill rows 0 to 2 are rolled again.
     */
    private void initBeast(int slot, int level, int form, int typeId, int element) {

        Fighter fighter = new Fighter(null);
        applyStats(fighter, level, mapTypeId(form));

        slots[slot].level = level;
        // Starting exp at expForLevel(level) means the next level needs only the difference. Level
        // 5 starts at 250 and reaches level 6 at 6 * 7 * 11 * 5 / 6 = 385.
        slots[slot].exp = expForLevel(level);
        slots[slot].typeId = typeId;
        slots[slot].form = form;
        slots[slot].element = element;
        slots[slot].skills = new int[4][2];
        slots[slot].skills[3][0] = 30;
        slots[slot].skills[3][1] = 1;

        for (int i = 0; i < 3; i++) {
            // Each of the three rows rolls on its own: a roll above 95 takes the single-skill pool
            // 1, anything else takes a random entry from pool 0.
            int poolSet = GameCanvas.randomRange(0, 100) > 95 ? 1 : 0;
            int skillIdx = GameCanvas.randomRange(0, skillPool[poolSet].length - 1);
            int skillId  = skillPool[poolSet][skillIdx];

            slots[slot].skills[i][0] = skillId;
            // For most types the bonus grows with the row index; skill 9 gets 30 in row 0, 60 in
            // row 1 and 90 in row 2. Type 16 gets a flat 20.
            switch (skillId) {
                case 12:
                    slots[slot].skills[i][1] = 10 * (i + 1);
                    break;
                case 19:
                    slots[slot].skills[i][1] = 10 * (i + 1);
                    break;
                case 18:
                    slots[slot].skills[i][1] = 10 * (i + 1);
                    break;
                case 11:
                    slots[slot].skills[i][1] = 5 * (i + 1);
                    break;
                case 16:
                    slots[slot].skills[i][1] = 20;
                    break;
                case 6:
                    slots[slot].skills[i][1] = 15 * (i + 1);
                    break;
                case 9:
                    slots[slot].skills[i][1] = 30 * (i + 1);
                    break;
                case 8:
                    slots[slot].skills[i][1] = 5 * (i + 1);
                    break;
                case 13:
                    slots[slot].skills[i][1] = 5;
                    break;
            }
        }
        copyStats(fighter, slot);
    }

    /**
     * Stores the fighter's results on the slot's Beast: maxHp from hp, hp from defense (applyStats
     * sets those two to the same number), attack from speed and defense from maxEffects.
     */
    private static void copyStats(Fighter fighter, int slot) {
        slots[slot].maxHp = fighter.hp;
        slots[slot].hp = fighter.defense;
        slots[slot].attack = fighter.speed;
        slots[slot].defense = fighter.maxEffects;
    }

    /**
     * Revives the selected beast once per canRevive grant and returns whether it worked. With no
     * selected beast, or no pending grant, it shows a message and returns false.
     */
    public final boolean tryRevive() {
        Beast beast = Beast.getSelected();
        if (beast == null) {
            GameCanvas.showInfo("提示：目前没有神兽");
            return false;
        }

        // The grant is cleared before anything else happens, so a second call fails until
        // canRevive is set again.
        if (canRevive) {
            canRevive = false;

            // An on-screen pet exists in actorList[1] only in autoAdd mode. It is un-removed,
            // paused, moved to the player's follow point and given health effect 17.
            if (PlayerCharacter.autoAdd) {
                GameCanvas.actorList[1].getPosition().removed = false;
                GameCanvas.actorList[1].isDead = false;
                ((Fighter) GameCanvas.actorList[1]).paused = true;
                ((Fighter) GameCanvas.actorList[1]).setStartPos(GameCanvas.actorList[0].getFollowX(), GameCanvas.actorList[0].getFollowY());
                ((Fighter) GameCanvas.actorList[1]).resetToStart();
                GameCanvas.actorList[1].setHealthEffect(
                        GameCanvas.actorList[1].getPosition(), 17, true);

            }

            GameCanvas.showInfo("成功复活");
            return true;
        }
        GameCanvas.showInfo("提示：神兽没有死亡");
        return false;
    }

    /**
     * Releases the image stored under the slot beast's typeId, so slots[slot] must be non-null.
     */
    private static void unloadImage(int slot) {
        Painter.release(slots[slot].typeId);
    }

    /**
     * Configures the unit from the selected beast's level and element and places it at the
     * player's follow point. The settings after setupBattleView replace the profile's timeout,
     * lock offset and shiftAmount with fixed values, whatever the profile chose.
     */
    public final void bindToUnit(Fighter unit) {
        if (getSelected() == null) {
            return;
        }
        setupBattleView(unit, getSelected().level, getSelected().element);
        unit.setStartPos(GameCanvas.actorList[0].getFollowX(),
                GameCanvas.actorList[0].getFollowY());
        unit.setDamage(unit.getPosition().baseDamage);
        unit.setResource(-1);
        unit.setTimeoutFrames(-1);
        unit.setLockOffset(-1);
        unit.shiftAmount = 0;

    }

    /**
     * Rebuilds all slots from the saved slot levels. initSlots empties the array, and each
     * findFreeSlot call then fills the lowest empty entry, so slot i gets spawnTable row i at
     * level slotState[i][1].
     */
    public final void initFromPlayer() {

        

            selectedIndex = (byte) PlayerCharacter.getSelectedIndex();
            initSlots(slotCount);
            for (int i = 0; i < slotCount; i++) {
                int slot = this.findFreeSlot();
                if (slot > -1) {
                    this.spawnBeast(
                            slot, slotState[i][1], i);
                }
            }
            // spawnBeast turned sharing on for every slot, so it is set here to match whether the
            // player has a selection.
            if (PlayerCharacter.getSelectedIndex() == -1)
            {
                PlayerCharacter.shareExpEnabled = false;
            }
            else
                PlayerCharacter.shareExpEnabled = true;

    }

    /**
     * Clears the active selection in both this class and the player, turns sharing off and returns
     * every slot to state 0, level 1. The slots array and canRevive are left as they are.
     */
    public static void reset() {
        PlayerCharacter.shareExpEnabled = false;
        GameCanvas.player.target = null;
        GameCanvas.player.setSelectedIndex(-1);
        MainMenuCanvas.inBossView = false;
        selectedIndex = -1;
        fightIndex = -1;
        slotState = new byte[][]{
                {0, 1, 0, 0},
                {0, 1, 0, 0},
                {0, 1, 0, 0},
                {0, 1, 0, 0}
        };

    }

    /**
     * Applies one slot action. Action 0 makes param the active slot, 1 withdraws it, 2 sets its
     * state to 1 and clears canRevive, and 3 raises its level by one. prevSelected is read before
     * anything changes, so cases 0 and 1 can release the image of the slot being replaced.
     */
    public final void handleAction(int action, int param) {
        byte prevSelected = (byte) PlayerCharacter.getSelectedIndex();

        switch (action) {
            case 0:
                // Without autoAdd only the bookkeeping changes: the slot becomes both
                // selectedIndex and fightIndex and is left as the only slot at state 3.
                if (!PlayerCharacter.autoAdd) {
                    Beast.fightIndex = param;
                    Beast.selectedIndex = (byte) param;
                    GameCanvas.player.setSelectedIndex(param);
                    PlayerCharacter.shareExpEnabled = true;
                    canRevive = false;
                    for (int i = 0; i < slotCount; i++) {
                        if (slotState[i][0] == 3) {
                            slotState[i][0] = 1;
                        }
                    }
                    slotState[param][0] = 3;
                } else {
                    // With autoAdd the on-screen pet is swapped as well. Projectiles are cleared,
                    // and the previous slot's image is released unless the current room still uses
                    // it.
                    GameCanvas.projectiles.reset();
                    Beast.fightIndex = param;
                    for (int i = 0; i < slotCount; i++) {
                        if (slotState[i][0] == 3) {
                            slotState[i][0] = 1;
                        }
                    }
                    slotState[param][0] = 3;
                    PlayerCharacter.shareExpEnabled = true;
                    canRevive = false;
                    if (prevSelected > -1 && !GameCanvas.roomUsesBeastSheet(prevSelected)) {
                        unloadImage(prevSelected);
                        System.gc();
                    }
                    GameCanvas.player.setSelectedIndex(param);
                    Beast.selectedIndex = (byte) PlayerCharacter.getSelectedIndex();
                    // With no previous selection there is no pet yet. The slot is rebuilt, a new
                    // Fighter is appended to blockers and registered as the last sprite, bound to
                    // the beast, and made actorList[1] and the player's target.
                    if (prevSelected == -1) {
                        createSlot(param);

                        spawnBeast(param, slotState[param][1], param);

                        // grow the blocker list by one slot for the new pet
                        Fighter[] grown = new Fighter[GameCanvas.blockers.length + 1];
                        System.arraycopy(GameCanvas.blockers, 0, grown, 0, GameCanvas.blockers.length);
                        GameCanvas.blockers = new Fighter[grown.length];
                        System.arraycopy(grown, 0, GameCanvas.blockers, 0, grown.length);
                        Fighter pet = new Fighter(new Sprite());
                        GameCanvas.blockers[GameCanvas.blockers.length - 1] = pet;
                        bindToUnit(pet);
                        pet.aggressive = true;
                        pet.applyBounds();
                        pet.targetMode = 0;
                        pet.moveType = 2;
                        pet.currentTarget = GameCanvas.player;
                        pet.getPosition().teamId =
                                0;
                        pet.isDead = false;
                        pet.getPosition().flag =
                                (short) (GameCanvas.blockers.length - 1);
                        pet.getPosition().removed =
                                false;
                        pet.getPosition().enabled =
                                true;
                        pet.getPosition().refCount =
                                (short) (pet.getPosition().refCount + 1);
                        // The pet's position is written into the last used registry entry, and its
                        // flag holds its index in blockers.
                        Sprite.registry[Sprite.registryCount - 1] = pet.getPosition();
                        pet.getPosition().activate();

                        GameCanvas.actorList[1] = pet;
                        GameCanvas.actorList[1].getPosition().removed = false;
                        GameCanvas.actorList[1].isDead = false;
                        GameCanvas.player.target = pet;
                        Sprite.registerBlockers();
                        GameCanvas.refreshActors();
                        GameCanvas.resetPool();

                    }
                    // Whether the pet is new or reused, its image, typeId and frame are switched
                    // to the selected slot's beast. It is then rebound, so its profile follows the
                    // new form.
                    int selected = PlayerCharacter.getSelectedIndex();
                    Beast.selectedIndex = (byte) selected;
                    Beast slot = Beast.slots[selected];
                    if (slot != null) {
                        Painter.load(new int[]{slot.typeId});
                        if (GameCanvas.actorList[1] != null) {
                            GameCanvas.actorList[1].getPosition().painter = Painter.images[slot.typeId];
                            GameCanvas.actorList[1].getPosition().typeId = slot.form;
                            GameCanvas.actorList[1].getPosition().setFrame(5, true);
                            bindToUnit((Fighter) GameCanvas.actorList[1]);
                        }
                    }
                    PlayerCharacter.shareExpEnabled = true;
                    // The pet is then revived in place at the player's follow point, as in
                    // tryRevive, but with false passed alongside health effect 17.
                    GameCanvas.actorList[1].getPosition().removed = false;
                    GameCanvas.actorList[1].isDead = false;
                    ((Fighter) GameCanvas.actorList[1]).paused = true;
                    ((Fighter) GameCanvas.actorList[1]).setStartPos(GameCanvas.actorList[0].getFollowX(), GameCanvas.actorList[0].getFollowY());
                    ((Fighter) GameCanvas.actorList[1]).resetToStart();
                    GameCanvas.actorList[1].setHealthEffect(GameCanvas.actorList[1].getPosition(), 17, false);
                }
                break;

            case 1:
                // Without autoAdd, withdrawing only clears the selection and sets the slot to
                // state 1.
                if (!PlayerCharacter.autoAdd) {
                    GameCanvas.player.setSelectedIndex(-1);
                    Beast.selectedIndex = (byte) PlayerCharacter.getSelectedIndex();
                    fightIndex = -1;
                    slotState[param][0] = 1;
            
                } else {
                    int selected = PlayerCharacter.getSelectedIndex();
                    // With autoAdd nothing happens when no slot is selected. Otherwise the pet is
                    // taken off the blocker list, hidden, marked dead and unpaused, and sharing is
                    // turned off.
                    if (selected < 0) {
                        return;
                    }
                    GameCanvas.projectiles.reset();
                    GameCanvas.player.setSelectedIndex(-1);
                    Beast.selectedIndex = (byte) PlayerCharacter.getSelectedIndex();
                    fightIndex = -1;
                    if (prevSelected > -1 && !GameCanvas.roomUsesBeastSheet(prevSelected)) {
                        unloadImage(prevSelected);
                        System.gc();
                    }
                    // drop the last blocker, which holds the pet
                    if (GameCanvas.blockers.length > 0) {
                        Fighter[] old = new Fighter[GameCanvas.blockers.length - 1];
                        System.arraycopy(GameCanvas.blockers, 0, old, 0, GameCanvas.blockers.length - 1);
                        GameCanvas.blockers = new Fighter[GameCanvas.blockers.length - 1];
                        System.arraycopy(old, 0, GameCanvas.blockers, 0, old.length);
                    }
                    slotState[param][0] = 1;
            
                    PlayerCharacter.shareExpEnabled = false;
                    GameCanvas.player.target = null;
                    if (GameCanvas.actorList[1] != null
                            && PlayerCharacter.autoAdd) {
                        GameCanvas.actorList[1].getPosition().removed = true;
                        GameCanvas.actorList[1].isDead = true;
                        ((Fighter) GameCanvas.actorList[1]).paused = false;
                    }
                }
                break;

            case 2:
                slotState[param][0] = 1;
                canRevive = false;
                break;

            case 3:
                // A beast at 99 is not raised. Otherwise it is rebuilt at the new level, which
                // rerolls its skills and resets its experience.
                if (getSlot(param).level >= 99) {
                    return;
                }
                getSlot(param).level++;
                initBeast(
                        param, getSlot(param).level, spawnTable[param][0], spawnTable[param][1],
                        spawnTable[param][2]);
                // The new level is also written to slotState, which initFromPlayer reads when it
                // rebuilds the slots.
                slotState[param][1] = (byte) getSlot(param).level;
                break;
        }
        // Refreshes the pet's battle setup after any action other than 0, provided autoAdd is on,
        // sharing is on and param is the fighting slot. Cases 1 and 2 leave the slot at state 1,
        // so in practice only a level-up in case 3 reaches this.
        if (action != 0 && PlayerCharacter.autoAdd && PlayerCharacter.shareExpEnabled && slotState[param][0] == 3 && GameCanvas.actorList[1] != null) {
            setupBattleView((Fighter) GameCanvas.actorList[1], getSelected().level, getSelected().element);
        }
    }

    /**
     * A level above -1 rebuilds the slot at that level from spawnTable row slot, which rerolls its
     * skills; -1 keeps the beast and changes only its state code. When a level is given,
     * slots[slot] must already exist.
     */
    public final void setState(int slot, int state, int level) {
        if (level > -1) {
            slotState[slot][1] = (byte) level;
            initBeast(slot, level, spawnTable[slot][0], spawnTable[slot][1], spawnTable[slot][2]);
        }

        slotState[slot][0] = (byte) state;
    }

}
