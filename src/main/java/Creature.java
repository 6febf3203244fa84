import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Creature {
	public short dropRatio;

	/** 当前生命值 */
	public int hp;
	public int lastHitAmount;
	public int slotIndex;
	public int tickCounter;
	public byte shieldValue;
	public int maxEffects;
	/** 当前魔法值 */
	public int mp;
	/** 攻击力 */
	public int attackPower = 50;
	public byte level;
	public byte rank;
	/** 死亡状态 */
	public boolean isDead = false; 
	public int speed;
	/** 攻击类型：1=普通击中，3=暴击 */
	private short hitType;
	public boolean isStunned = false;
	public int defense;
	public int maxMp;
	public int agility;
	private short hitChance;
	public short critBonus;
	/** 行为类型 */
	public byte actionType = 0;
	public byte powerLevel;

	/** 攻击者记录 */
	private Creature[] attackers = new Creature[5];
	/** 攻击者累计伤害 */
	private short[] attackerDamage = new short[5];
	private short attackerCount = 0;
	/** 已造成的伤害 */
	public short damageDealt = 0;

	public byte targetMode;
	public Creature currentTarget;

	/** 状态效果：{剩余次数, 上次触发时间} */
	public long[][] effectTimers = new long[2][2];
	/** 状态效果：{类型, 数值, 图标, 动画帧, 动画上限, 动画方向} */
	public short[][] effectData = new short[2][6];
	private short[] effectValues = new short[2];
	// effectRows[n] is the effect slot whose icon drawEffects puts in effectValues[n].
	private int[] effectRows = new int[2];
	private int[] damageBuffer = new int[3];
	public int[] textActive = new int[3];
	/** 漂浮文字是否为暴击（1：暴击） */
	private int[] critFlags = new int[3];
	private int textIndex;
	private int[] textFrame = new int[3];
	private int[] textDelay = new int[3];
	/** 漂浮文字每帧的{持续帧数, Y偏移} */
	private static byte[][] textFrames = { { 1, 1 }, { 1, 5 }, { 1, 9 }, { 2, 13 }, { 1, 18 }, { 2, 22 }, { 2, 25 } };
	private int[] textX = new int[3];
	private int[] textY = new int[3];
	private static StringBuffer numberBuffer = new StringBuffer();
	public Vector effects = new Vector();

	/** 记录攻击者 */
	public final void recordAttacker(Creature creature) {
        int idx = -1;
        for (int i = 0; i < attackerCount; i++) {
            if (attackers[i].equals(creature)) { idx = i; break; }
        }
        if (idx != -1) {
            attackerDamage[idx] += creature.damageDealt;
        } else if (attackerCount >= 5) {
            // 槽位已满，用新攻击者顶掉第一个伤害低于他的记录
            for (int i = 0; i < 5; i++) {
                // When full, the new attacker takes the first slot with less damage; if none is
                // lower it is dropped.
                if (creature.damageDealt > attackerDamage[i]) {
                    attackers[i] = creature;
                    attackerDamage[i] = creature.damageDealt;
                    break;
                }
            }
        } else {
            attackers[attackerCount] = creature;
            attackerDamage[attackerCount] = creature.damageDealt;
            attackerCount++;
        }
    }

	/** 获取记录上伤害最高的攻击者 */
	public final Creature takeBestAttacker() {
        int bestIdx = -1;
        short bestDmg = 0;
        for (int i = 0; i < attackerCount; i++) {
            // Dead attackers are removed by shifting later slots down, and i is stepped back so
            // the shifted entry is examined.
            if (attackers[i].isDead) {
                // 清理失效目标并补位
                if (i < 4) {
                    System.arraycopy(attackers, i + 1, attackers, i, 5 - i - 1);
                    System.arraycopy(attackerDamage, i + 1, attackerDamage, i, 5 - i - 1);
                }
                attackerCount--;
                i--;
            } else if (bestDmg < attackerDamage[i]) {
                bestDmg = attackerDamage[i];
                bestIdx = i;
            }
        }
        // Returns null when nobody is recorded or every live attacker's sum is zero or below.
        return bestIdx < 0 ? null : attackers[bestIdx];
    }

	/** 清空攻击者记录 */
	public final void clearAttackers() {
		attackerCount = 0;
	}

	/** 设置行动模式 */
	public final void setActionType(int type) {
		actionType = (byte) type;
	}

	/** 承受对手的攻击 */
	public final void attack(GameCanvas canvas, Creature enemy) {
		hitChance = (short) (enemy.getAgility() - getEvasion());
		if (hitChance < 0) {
			hitChance = 0;
		} else if (hitChance > 100) {
			hitChance = 100;
		}
		int r = GameCanvas.randomRange(0, 100);
		// The roll must fall at or under the clamped chance for the blow to land; since
		// randomRange(0, 100) can return 0, a chance of 0 still lets a roll of 0 through.
		if (r <= this.hitChance) {
			// A roll below the attacker's hit rate becomes a crit, so among landed blows the crit
			// share grows with getHitRate.
			if (r >= enemy.getHitRate()) {
				enemy.hitType = 1;
				this.critFlags[this.textIndex] = 0;
			} else {
				enemy.hitType = 3;
				this.critFlags[this.textIndex] = 1;
			}
			switch (enemy.hitType) {
			case 1:
				this.damageBuffer[this.textIndex] = (enemy.getAttack() - this
						.getDefense())
						* GameCanvas.randomRange(80, 100) / 100;
				break;
			case 3:
				this.damageBuffer[this.textIndex] = (enemy.getAttack() - this
						.getDefense())
						* GameCanvas.randomRange(80, 100) / 100;
				this.damageBuffer[this.textIndex] = this.damageBuffer[this.textIndex]
						* enemy.getCritRate() / 100;
				this.critFlags[this.textIndex] = 1;
				GameCanvas.startShake(3);
				GameCanvas.triggerEffect(4, 0);
				break;
			}
			// A zero or negative result, for example attack 40 against defense 60, is replaced by
			// a random 1 to attackPower/5+1, so a landed hit never shows zero from the formula
			// alone.
			if (this.damageBuffer[this.textIndex] <= 0) {
				this.damageBuffer[this.textIndex] = GameCanvas.randomRange(1,
						enemy.attackPower / 5 + 1);
			}

			if (this.damageBuffer[this.textIndex] > 0) {
				for (int i = 0; i < this.getEffectCount(); i++) {
					int effectType = this.getEffectId(i);
					int effectLevel = this.getEffectValue(i);
					int roll = GameCanvas.randomRange(0, 100);
					switch (effectType) {
					case 112:
						if (this instanceof PlayerCharacter) {
							this.damageBuffer[this.textIndex] = this.damageBuffer[this.textIndex]
									* (100 - effectLevel) / 100;
							if (this.damageBuffer[this.textIndex] < 0) {
								this.damageBuffer[this.textIndex] = 0;
							}
						} else {
							// Non-player holders of effect 112 get a chance to cancel the hit
							// entirely; at level 3 the roll must be under 28.
							if (roll < 16 + effectLevel * 4) {
								this.damageBuffer[this.textIndex] = 0;
							}
						}
						break;
					case 4:
						// Effect 4 moves the whole hit onto mp and stores -1, which drawFloatTexts
						// shows as a special image; only damage beyond the remaining mp is kept,
						// as a positive value.
						this.mp -= this.damageBuffer[this.textIndex];
						this.damageBuffer[this.textIndex] = -1;
						if (this.mp < 0) {
							this.damageBuffer[this.textIndex] = -this.mp;
							this.mp = 0;
							PlayerCharacter.stopSkill(4);
						}
						break;
					}
				}
			}
			// Captured after the defender's own effects run, so the attacker's effects see the
			// value already reduced by 112 or 4.
			int damage = this.damageBuffer[this.textIndex];
			if (damage >= 0) {
				for (int i = 0; i < enemy.getEffectCount(); i++) {
					this.applyEffect(canvas, enemy, enemy.getEffectId(i),
							damage,
							enemy.getEffectValue(i));
				}
			}
		} else {
			// A missed blow sets zero and returns before takeDamage, so a miss changes no hp and
			// adds no float text here.
			this.damageBuffer[this.textIndex] = 0;
			return;
		}
		if (this.critFlags[this.textIndex] == 1 && this instanceof Fighter) {
			((Fighter) this).setAnimation(1, 2, true);
		}
		this.takeDamage(this.damageBuffer[this.textIndex]);
	}

	/** 防御方处理伤害 */
	public final void takeDamage(int damage) {
		this.damageBuffer[this.textIndex] = damage;
		// Hp is only changed while it is not negative; the death check below still runs, so a
		// creature at 0 calls onDeath again on each hit.
		if (this.hp >= 0) {
			if (targetMode == 1) {
				if (GameCanvas.player.paused) {
					GameCanvas.player.paused = false;
					if (this.critFlags[this.textIndex] == 1) {
						GameCanvas.player.onTick(true);
					} else {
						GameCanvas.player.onTick(false);
					}
				}
			} else {
				GameCanvas.player.healMp(1);
			}
			// Negative damage heals through addHp, and the cap below keeps the result at or under
			// getMaxHp.
			this.addHp(-this.damageBuffer[this.textIndex]);
			if (this.hp > this.getMaxHp()) {
				this.hp = this.getMaxHp();
			}
		}
		if (this.hp <= 0) {
			this.hp = 0;
			onDeath();
			if (this.getPosition().equals(GameCanvas.player.getPosition())) {
				GameCanvas.busy = true;
			}
		}
	}

	/** 获取效果数量 */
	public abstract int getEffectCount();

	/** 获取效果类型 */
	public abstract int getEffectId(int i);

	/** 获取效果级别 */
	public abstract int getEffectValue(int index);

	/**
	 * State 4 marks a fighter that effects 106 and 113 will not act on.
	 */
	private static boolean isFrozen(Fighter fighter) {
		if (fighter.state == 4) {
			return true;
		} else {
			return false;
		}
	}

	public static int typeToCode(int type) {
		int code = 0;
		switch (type) {
		case 0:
			code = 8;
			break;
		case 1:
			code = 114;
			break;
		case 2:
			code = 104;
			break;
		case 3:
			code = 112;
			break;
		case 10:
			code = 105;
			break;
		case 11:
			code = 110;
		}

		return code;
	}

	private void applyEffect(GameCanvas canvas, Creature attacker, int effectId, int damage,
			int effectLevel) {
		int value = 0;
		int roll = GameCanvas.randomRange(0, 100);
		switch (effectId) {
		case 1:
			value = Skills.skillValue(effectId, effectLevel);
			// Cases 1 to 3 overwrite the stored damage with a percentage of the incoming value;
			// for case 3, skillValue is divided by 100 first, so values under 100 truncate to 0.
			this.damageBuffer[this.textIndex] = damage * value / 100;
			break;
		case 2:
			value = Skills.skillValue(effectId, effectLevel);
			this.damageBuffer[this.textIndex] = damage * value / 100;
			break;
		case 3:
			value = Skills.skillValue(effectId, effectLevel) / 100;
			this.damageBuffer[this.textIndex] = damage * value / 100;
			break;
		case 5:
			if (this.critFlags[this.textIndex] == 0
					&& GameCanvas.randomRange(0, 100) < attacker.getHitRate()
							+ Skills.skillValue(effectId, effectLevel)) {
				// Cases 5 to 7 may upgrade a non-crit hit; the narrower roll ranges 0-80 and 0-60
				// make later cases more likely to crit for the same rate.
				damage = damage * attacker.getCritRate() / 100;
				this.critFlags[this.textIndex] = 1;
			}
			this.damageBuffer[this.textIndex] = damage;
			break;
		case 6:
			if (this.critFlags[this.textIndex] == 0
					&& GameCanvas.randomRange(0, 80) < attacker.getHitRate()
							+ Skills.skillValue(effectId, effectLevel)) {
				damage = damage * attacker.getCritRate() / 100;
				this.critFlags[this.textIndex] = 1;
			}
			this.damageBuffer[this.textIndex] = damage;
			break;
		case 7:
			if (this.critFlags[this.textIndex] == 0
					&& GameCanvas.randomRange(0, 60) < attacker.getHitRate()
							+ Skills.skillValue(effectId, effectLevel)) {
				damage = damage * attacker.getCritRate() / 100;
				this.critFlags[this.textIndex] = 1;
			}
			if (this.critFlags[this.textIndex] == 1 && attacker instanceof PlayerCharacter) {
				GameCanvas.startShake(2);
			}
			this.damageBuffer[this.textIndex] = damage;
			break;
		case 8:
			if (damage <= 0) {
				break;
			}
			// Burn stores damage times (6*level+18)%, at least 1, which updateEffects then applies
			// every 2 seconds for 5 ticks; level 2 on 50 damage gives 15 per tick.
			value = damage * (6 * effectLevel + 18) / 100;
			if (value < 1) {
				value = 1;
			}
			this.addEffect(effectId, value, 5, 5);
			// Burning also tries to add effect 105, which addEffect rejects if 105 is already
			// active.
			this.addEffect(105, 0, 7, 3);
			break;
		case 13:
			value = attacker.getAttack() * GameCanvas.randomRange(80, 100) / 100 - this.getDefense();
			this.damageBuffer[this.textIndex] = value * Skills.skillValue(effectId, effectLevel) / 100;
			// Case 13 computes its own hit and applies it at once, on top of whatever takeDamage
			// in attack applies later.
			this.takeDamage(this.damageBuffer[this.textIndex]);
			break;
		case 17:
			if (damage <= 0 || effectLevel <= 0) {
				break;
			}
			value = damage * (30) / 100;
			if (value < 1) {
				value = 1;
			}
			this.addEffect(8, value, 5, 5);
			break;
		case 104:
			if (roll < 5 * effectLevel + 25) {
				this.addEffect(104, 0, 6, 3);
			}
			break;
		case 105:
			if (this instanceof Fighter) {
				value = 5 * effectLevel + 15;
			} else {
				value = effectLevel;
			}
			if (roll < value) {
				this.addEffect(105, 0, 7, 2);
			}
			break;
		case 109:
			if (attacker instanceof PlayerCharacter) {
				// Effect 109 stacks: addEffect adds the value to an existing 109 slot instead of
				// refusing it.
				value = damage * 10 / 100;
				if (roll < 40) {
					if (value < 1) {
						value = 1;
					}
					this.addEffect(109, value, 11, 5);
				}
			} else if (roll < 5 * effectLevel + 35) {
				value = damage * 10 / 100;
				if (value < 1) {
					value = 1;
				}
				this.addEffect(109, value, 11, 5);
			}
			break;
		case 9:
			if (roll < 5 * effectLevel + 65
					&& addEffect(9, 0, 4, 5)) {
				this.showStatus(this.shieldValue >> 1);
			}
			break;		
		case 18:
			if (effectLevel > 0 && roll < Skills.skillValue(effectId, effectLevel)) {
				if (this.addEffect(9, 0, 4, 5)) {
					this.showStatus(this.shieldValue >> 1);
					
				}
			}
			break;
		case 106:
			if (this instanceof Fighter && isFrozen((Fighter) this)) {
				return;
			}
			if (roll < 5 * effectLevel + 45) {
				canvas.applyUnitAction(attacker, this);
			}
			break;
		case 107:
			if (roll < 5 * effectLevel + 20) {
				this.addEffect(107, 0, 9, 3);
			}
			break;
		case 25:
			this.damageBuffer[this.textIndex] += damage;
			break;
		case 26:
			this.addEffect(26, 0, 0, 4 + (effectLevel << 1));
			break;
		case 113:
			if (this instanceof Fighter && isFrozen((Fighter) this)) {
				return;
			}
			canvas.applyUnitAction(attacker, this);
			break;
		case 114:
			this.addEffect(105, 0, 7, 3);
			break;
		case 110:
			// Negative damage heals the attacker by dropRatio percent of the hit, at least 2;
			// dropRatio 20 on 50 damage heals 10.
			value = attacker.dropRatio * damage / 100;
			if (value < 2) {
				value = 2;
			}
			// Passing a negative amount routes the heal through takeDamage, so the max-hp cap
			// there applies.
			attacker.takeDamage(-value);
			attacker.addFloatText(-2, -(attacker.getHeight() >> 1));
			break;
		case 108:
			value = this.getDefense() * (10 * effectLevel + 20) / 100;
			this.damageBuffer[this.textIndex] += value;
		}
	}

	/** 效果不计算伤害 */
	public final void applyEffectNoDamage(GameCanvas gameCanvas,
			Creature attacker, int effectId, int damage, int effectLevel) {
		// Always passes zero damage, so percentage cases store 0 and cases 8 and 17 skip.
		this.applyEffect(gameCanvas, attacker, effectId, 0, effectLevel);
	}

	/** 更新状态效果，按间隔触发持续伤害 */
	public final void updateEffects(long now) {
		short effectId;
		tickStatus();
		for (int i = 0; i < effectTimers.length; i++) {
			if (effectTimers[i][0] > 0) {
				checkEffect(effectData[i][0]);
				// Effects 8 and 109 tick every 2000 ms, all others every 1000 ms; a tick needs
				// strictly more time than the interval.
				long interval = (effectId = effectData[i][0]) == 109 ? 2000L
						: (effectId == 8 ? 2000L : 1000L);
				if (now - effectTimers[i][1] > interval) {
					effectTimers[i][0]--;
					effectTimers[i][1] = now;
					if (effectData[i][1] > 0) {
						takeDamage(effectData[i][1]);
						this.addFloatText(this.getPosition().x, this.getPosition().y
								- this.getHeight());
					}
				}
			} else {
				// When a slot expires, effect 9 first calls clearEffectSlot so its side state is
				// removed before the slot is zeroed.
				if (this.effectData[i][0] == 9) {
					this.clearEffectSlot();
				}
				this.effectData[i][0] = 0;
				this.effectData[i][1] = 0;
				this.effectData[i][2] = 0;
				this.effectData[i][3] = 0;
				this.effectData[i][4] = 0;
				this.effectData[i][5] = 0;
			}
		}
	}

	/** 添加负面状态 */
	private boolean addEffect(int type, int value, int icon, int duration) {
		// Besides 109, a type already present is refused and returns false, which is what cases 9
		// and 18 test before showing status.
		int found = -1;
		for (int i = 0; i < this.effectData.length; i++) {
			if (this.effectData[i][0] == type) {
				found = i;
				break;
			}
		}
		if (type == 109) {
			if (found > -1) {
				this.effectData[found][1] += value;
				return true;
			}
		} else if (found != -1) {
			return false;
		}
		boolean hasFree = false;
		// With no free slot this stays 0, so the first slot is overwritten.
		int slot = 0;
		for (int i = 0; i < this.effectData.length; i++) {
			if (this.effectData[i][0] == 0) {
				slot = i;
				hasFree = true;
				break;
			}
		}
		// 没有空位时覆盖第一个槽位
		if (!hasFree && this.effectData[0][0] == 9) {
			this.clearEffectSlot();
		}
		this.effectData[slot][0] = (short) type;
		this.effectData[slot][1] = (short) value;
		this.effectData[slot][2] = (short) icon;
		this.effectData[slot][3] = 0;
		// Icon bob animation counts from 0 up to 4 and back, direction held in column 5.
		this.effectData[slot][4] = 4;
		this.effectData[slot][5] = 0;
		this.effectTimers[slot][0] = duration;
		this.effectTimers[slot][1] = System.currentTimeMillis();
		return true;
	}

	public final void clearEffects() {
		for (int i = 0; i < this.effectTimers.length; i++) {
			this.effectTimers[i][0] = 0;
			this.effectTimers[i][1] = 0;
			this.effectData[i][0] = 0;
			this.effectData[i][1] = 0;
			this.effectData[i][2] = 0;
			this.effectData[i][3] = 0;
			this.effectData[i][4] = 0;
			this.effectData[i][5] = 0;
		}
	}

	/** 绘制状态 */
	public final void drawEffects(Graphics gc, int x, int y) {
		x += this.getPosition().x;
		y += this.getPosition().y;
		int count = 0;
		short[] icons = this.effectValues;
		int[] rows = this.effectRows;

		for (int i = 0; i < this.effectData.length; i++) {
			if (this.effectData[i][0] != 0) {
				rows[count] = i;
				icons[count++] = effectData[i][2];
			}
		}

		for (int i = 0; i < count; i++) {
			short[] effect = this.effectData[rows[i]];
			// Icons are drawn as a row 9 pixels apart centred on x, lifted by half the bob frame.
			int iconY = y - this.getHeight() - 9 - effect[3] / 2;
			if (effect[5] == 0) {
				effect[3]++;
				if (effect[3] > effect[4]) {
					effect[5] = 1;
				}
			} else {
				effect[3]--;
				if (effect[3] < 0) {
					effect[5] = 0;
				}
			}
			if (effect[0] == 105) {
				int frame = 0;
				if (effect[3] / 2 == 1) {
					frame = 2;
				} else if (effect[3] / 2 == 2) {
					frame = 1;
				}
				GameCanvas.getInstance().drawStatusIcon(gc, icons[i],
						x - count * 9 / 2 + i * 9, iconY, frame);
			} else {
				GameCanvas.getInstance().drawStatusIcon(gc, icons[i],
						x - count * 9 / 2 + i * 9, iconY, 0);
			}
		}
	}

	/** 添加漂浮文字 */
	public final void addFloatText(int x, int y) {
		this.textActive[this.textIndex] = 1;
		this.textFrame[this.textIndex] = 0;
		this.textDelay[this.textIndex] = textFrames[0][0];
		this.textX[this.textIndex] = x + GameCanvas.randomRange(-2, 3);
		// Small random offsets keep overlapping texts from drawing exactly on top of each other.
		this.textY[this.textIndex] = y + GameCanvas.randomRange(-2, 0);
		// Float text uses a ring of three slots, so a fourth text before the first ends replaces
		// it.
		this.textIndex++;
		if (this.textIndex > 2) {
			this.textIndex = 0;
		}
	}

	/** 漂浮文字绘制 */
	public final void drawFloatTexts(Graphics gc, int offsetX, int offsetY) {
		for (int i = 0; i < textActive.length; i++) {
			if (this.textActive[i] == 1) {
				byte rise = textFrames[this.textFrame[i]][1];
				// The number is printed into a shared buffer only to count its digits; it is reset
				// right after for the next use.
				numberBuffer.append(this.damageBuffer[i]);
				int extraDigits = numberBuffer.length() - 1;
				numberBuffer.setLength(0);
				if (this.damageBuffer[i] == 0) {
					Painter.fillBox(gc, this.textX[i] - offsetX
							- (GameCanvas.getInstance().buttonImages[0].getWidth() >> 1), this.textY[i] - offsetY - rise,
							GameCanvas.getInstance().buttonImages[0].getWidth(),
							GameCanvas.getInstance().buttonImages[0].getHeight());
					Painter.drawImage(gc, GameCanvas.getInstance().buttonImages[0], 0, this.textX[i] - offsetX,
							this.textY[i] - offsetY - rise, 17);
				} else if (this.damageBuffer[i] < 0) {
					if (this.damageBuffer[i] == -1) {
						Painter.fillBox(gc, this.textX[i] - offsetX
								- (GameCanvas.getInstance().buttonImages[1].getWidth() >> 1), this.textY[i] - offsetY
								- rise, GameCanvas.getInstance().buttonImages[1].getWidth(),
								GameCanvas.getInstance().buttonImages[1].getHeight());
						Painter.drawImage(gc, GameCanvas.getInstance().buttonImages[1], 0, this.textX[i] - offsetX,
								this.textY[i] - offsetY - rise, 17);
					} else {
						DialogBox.drawNumber(gc, -this.damageBuffer[i],
								getPosition().x +
								(this.textX[i] - offsetX)
										- ((extraDigits + 1) * 6 >> 1),
										getPosition().y +
								(this.textY[i] - offsetY) - rise, 1, 8);
					}
				} else if (this.critFlags[i] == 1) {
					DialogBox.drawNumber(gc, this.damageBuffer[i], this.textX[i] - offsetX - (extraDigits * 10 >> 1),
							this.textY[i] - offsetY - rise, 4, 0);
				} else {
					DialogBox.drawNumber(gc, this.damageBuffer[i], this.textX[i] - offsetX - (extraDigits * 10 >> 1),
							this.textY[i] - offsetY - rise, 1, 0);
				}
				if (this.textDelay[i] == 0) {
					this.textFrame[i]++;
					// Once the seven frames in textFrames run out the text is retired; the return
					// skips the other slots for this draw call.
					if (this.textFrame[i] >= textFrames.length) {
						this.textActive[i] = -1;
						this.critFlags[i] = 0;
						return;
					}
					this.textDelay[i] = textFrames[this.textFrame[i]][0];
				}
				this.textDelay[i]--;
			}
		}
	}

	public final void addItemOnce(Sprite item) {
		if (!this.containsItem(item)) {
			this.effects.addElement(item);
		}
	}

	public final void removeItemAt(int index) {
		this.effects.removeElementAt(index);
	}

	public final void removeItem(Sprite item) {
		for (int i = 0; i < this.effects.size(); i++) {
			Sprite element = (Sprite) this.effects.elementAt(i);
			if (element.equals(item)) {
				this.effects.removeElementAt(i);
				break;
			}
		}

	}

	public final boolean containsItem(Sprite item) {
		for (int i = 0; i < this.effects.size(); i++) {
			Sprite element = (Sprite) this.effects.elementAt(i);
			if (item.equals(element)) {
				return true;
			}
		}
		return false;
	}

	public abstract void setHealthEffect(Sprite pos, int healPercent,
			boolean hasAttacker);

	public abstract Sprite getPosition();

	public abstract void setPosX(int x);

	public abstract void setPosY(int y);

	public abstract int getPosX();

	public abstract int getPosY();

	public abstract void setPosition(int x, int y);

	public abstract int getWidth2();

	public abstract int getHeight();

	public abstract void clearEffectSlot();

	public abstract void showStatus(int amount);

	public abstract void setSpeedLevel(int speedLevel);

	public abstract void checkEffect(int effectIndex);

	public abstract void tickStatus();

	/** 更新生命值 */
	public abstract void addHp(int hp1);

	public abstract Sprite getTarget();

	public abstract int getLevel();

	public abstract void onDeath();

	public abstract int getMaxHp();

	public abstract int getAttack();

	public abstract int getDefense();

	public abstract int getHitRate();

	public abstract int getCritRate();

	public abstract int getAgility();

	public abstract int getEvasion();

	public abstract int getFollowX();

	public abstract int getFollowY();

	public abstract int getSpeedValue();

}
