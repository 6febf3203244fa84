/** 计算技能效果 */
public final class Skills
{
	/** 技能名称 */
	public static final String[] skillNames = new String[] { "地狱之火", "幻影突袭", "神灵之怒", "祝福光环", "一重暴击", "二重暴击", "三重暴击",
			"火之掌握", "冰之掌握", };

	/** 技能基础数值 */
	private static short[] powerTable = new short[] { 1000, 1500, 2500, 2500, 1000, 1500, 2000, 2000, 2500 };

	public static final byte[] prerequisites =
	{ -1, 0, 1, 6, -1, 4, 5, 5, 6 };

	/** 冷却毫秒值 */
	public static final int[] cooldowns =
	{ 2000, 5000, 15000, 30000, 5000, 5000, 5000, 5000, 5000 };
	/** 技能描述 */
	public static final String[] descriptions =
	{
	"召唤出地狱之火给敌人巨大的伤害，造成`c10a904`%%`d伤害",
	 "幻影般的突袭，造成多重伤害，造成`c10a904`%%`d伤害",
	 "召唤大面积的火焰，造成毁灭性打击，造成每下`c10a904`%%`d伤害",
	 "受到神灵的祝福，吸收大量伤害，吸收`c10a904`%`d点伤害",
	 "增加第一击暴击率`c10a904`%%`d",
	 "增加第二击暴击率`c10a904`%%`d",
	 "增加第三击暴击率`c10a904`%%`d",
	 "在第二击中加入火焰的力量，使敌人受到持续伤害，`c10a904`%%`d几率造成火焰伤害",
	 "在第三击中加入冰冻的力量，使敌人行动迟缓，`c10a904`%%`d几率造成敌人迟缓" };

	/** 技能索引 */
	public static final byte[] skillIds =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	/** 技能MP消耗 */
	public static final byte[] manaCosts =
	{ 10, 20, 30, 30, 25, 26, 25, 25, 30 };

	public int killCount;
	public int lastKillCount;
	public int skillId;
	public int manaCost;
	public long cooldownMs;
	public long elapsedMs;
	public boolean isReady = true;
	private long time;

	/** 更新冷却*/
	public final void updateCooldown(long currentTime)
	{
		if (!this.isReady)
		{
			// Elapsed time is measured from the last call made while still ready, so the cooldown
			// starts at the last ready update.
			this.elapsedMs = currentTime - this.time;
			if (this.elapsedMs > this.cooldownMs)
			{
				this.isReady = true;
			}
		} else
		{
			// While ready the start time keeps moving, so cooldownMs counts from the moment
			// isReady is cleared.
			this.time = currentTime;
		}
	}

	/** 获取指定等级的技能数值 */
	public static final int skillValue(int skillId, int level)
	{
		// Levels start at 1, so level 1 yields the base value; skill 1 at level 3 gives 165.
		level--;
		switch (skillId)
		{
		case 1:
			return 155 + level * 5;
		case 2:
			return 200 + level * 5;
		case 3:
			return 120 + level * 10;
		case 4:
			return 1000 + level * 500;
		case 5:
			return 10 + level * 5;
		case 6:
			return 10 + level * 5;
		case 7:
			return 10 + level * 5;
		case 8:
			return 10 + level * 5;
		case 9:
			return 10 + level * 5;
		case 13:
			return 40 + level * 5;
		case 17:
			return 10 + level * 5;
		case 18:
			return 10 + level * 5;
		case 19:
			return 10 + level * 5;
		case 20:
			return 1 + level;
		case 25:
			// For skill 25, level 2 gives 16 + 4 = 20.
			return 16 + (level << 2);
		}
		// Unlisted ids give 0, so effects using them add no bonus.
		return 0;
	}

	/** 获取指定等級技能数值比例 */
	public static int scaledPower(int index, int level)
	{
		// Power drops 10% per level from level 1 upward; index 0 at level 1 is 1000, at level 3 is
		// 800.
		return powerTable[index] * (11 - level) / 10;
	}

}
