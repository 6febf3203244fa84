/*
 * Drives one sprite-backed combatant: it keeps its own current, start and target points in sync
 * with its Sprite body, and each frame it either wanders or follows routes (thinkAction), or
 * chases, strikes or jumps toward another creature (moveTowardTarget). Movement passes through
 * moveInDirection, which asks GameCanvas.traceMove for a move code and applies it with
 * GameCanvas.applyMoveCode. When the traced distance falls below powerLevel, it picks a random
 * detour for several steps. An attack plays an action on the body, sets cooldown from that
 * action's duration, and sets skipNextReset so the next restoreSpeed leaves that cooldown alone.
 * Two statics are shared by every instance: activeCount, and spellReady, which hands a pending
 * spell from moveTowardTarget to draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Fighter extends Creature
{

	/**
	 * One effect is reported; getEffectId ignores its index and returns actionType for it.
	 */
	public final int getEffectCount()
	{
		return 1;
	}

	public final int getEffectId(final int index)
	{
		return this.actionType;
	}

	/**
	 * With targetMode 0 the value is the selected Beast's evolveStage, otherwise 1; tryRetreat
	 * scales its heal by it.
	 */
	public final int getEffectValue(final int index)
	{
		return (this.targetMode == 0) ? Beast.getSelected().evolveStage : 1;
	}

	@Override
	public final void tickStatus()
	{
		this.attackQueued = false;
		this.isStunned = false;
		this.canThink = true;
		this.movable = true;
	}

	/**
	 * Effect 26 queues an attack and stuns, 104 stops moveTowardTarget before it acts, 105 also
	 * freezes setPosX/setPosY, and 107 only freezes movement; any other id changes nothing.
	 */
	public final void checkEffect(final int effect)
	{
		switch (effect)
		{
			case 26:
				this.attackQueued = true;
				if (effect == 26)
				{
					this.isStunned = true;
				}
				break;
			case 104:
				this.canThink = false;
				break;
			case 105:
				this.canThink = false;
				this.movable = false;
				break;
			case 107:
				this.movable = false;
				break;
		}
	}

	public final void onDeath()
	{
		// A fighter still stunned by effect 26 when it dies gets lockOffset -100.
		if (this.isStunned)
		{
			lockOffset = -100;
		}
	}

	public void onIdle()
	{
	}

	public final void setGroup(final int value)
	{
		this.group = value;
	}

	private boolean steerable = true;

	public final void setSteerable(final boolean value)
	{
		this.steerable = value;
	}

	public final boolean getSteerable()
	{
		// State 4 reports not steerable whatever the stored flag says.
		return this.state == 4 ? false : this.steerable;
	}

	private static void releaseCounter()
	{
		// No floor here: moveTowardTarget calls this after each launched attack, so the count can
		// go negative.
		activeCount--;
	}

	public final static void acquireCounter()
	{
		// A negative count is clamped to 0 instead of being incremented, e.g. -3 becomes 0 while 2
		// becomes 3.
		if (activeCount < 0)
		{
			activeCount = 0;
		}
		else
		{
			activeCount++;
		}
	}

	public final static void resetCounter()
	{
		// Clears the count shared by all fighters; resetToStart does the same.
		activeCount = 0;
	}

	public final static int getCounter()
	{
		return activeCount;
	}

	public Fighter(final Sprite sprite)
	{
		new Vector<Object>();
		// Links the sprite back to this fighter with ownerKind 2, the same link setHealthEffect
		// makes when it swaps sprites; a null sprite leaves body unassigned.
		if (sprite != null)
		{
			this.body = sprite;
			sprite.owner = this;
			sprite.ownerKind = 2;
		}
		this.level = 0;
	}

	public final void setDamage(final int value)
	{
		// Narrowed to short, so values outside the short range wrap.
		this.damage = (short)value;
	}

	public final int getDamage()
	{
		return this.damage;
	}

	public final int getStepSize()
	{
		return this.body.stepSize;
	}

	public final int getSpeedValue()
	{
		return level;
	}

	/**
	 * Sets both powerLevel and stepSize to 5; powerLevel is the step clearEffectSlot restores and
	 * the blocked-move threshold in moveInDirection.
	 */
	public final void resetStepSize(int value)
	{
		powerLevel = 5;
		body.stepSize = 5;
	}

	public final void setSpeedLevel(int value)
	{
		// Raises the body's step to 8 until clearEffectSlot or showStatus changes it.
		this.body.stepSize = 8;
	}

	public final void clearEffectSlot()
	{
		this.body.stepSize = powerLevel;
	}

	/**
	 * Slows the body by amount below powerLevel, floored at 0: powerLevel 5 with amount 2 gives
	 * step 3, amount 7 gives 0.
	 */
	public final void showStatus(int amount)
	{
		if (amount < powerLevel)
		{
			this.body.stepSize = (byte)(powerLevel - amount);
		}
		else
		{
			this.body.stepSize = 0;
		}
	}

	public final boolean getCanMove()
	{
		return this.canMove;
	}

	public final void setCanMove(final boolean value)
	{
		this.canMove = value;
	}

	public final void setCooldown(final int value)
	{
		this.cooldown = (short)value;
	}

	public final void restoreSpeed()
	{
		// An attack in moveTowardTarget or tryRetreat just set cooldown from its animation length;
		// this consumes skipNextReset once so that value survives, and the following call refills
		// from actionDelay.
		if (this.skipNextReset)
		{
			this.skipNextReset = false;
			return;
		}
		this.cooldown = this.actionDelay;
	}

	public final void setSpeed(final int value)
	{
		this.actionDelay = (short)value;
	}

	public final void resetSpeed()
	{
		// Puts the delay that restoreSpeed refills from back to baseSpeedValue.
		this.actionDelay = this.baseSpeedValue;
	}

	public final void decayCooldown()
	{
		// One tick per call down to 0; a negative cooldown is snapped to 0.
		if (this.cooldown > 0)
		{
			this.cooldown--;
			return;
		}
		this.cooldown = 0;
	}

	public final void setRange(final int width, final int height)
	{
		this.rangeW = (short)width;
		this.rangeH = (short)height;
	}

	public final void setSight(final int value)
	{
		this.sightRange = (short)value;
	}

	public final void setAlertRange(final int value)
	{
		this.alertRange = (short)value;
	}

	public final void setOrientation(final int value)
	{
		this.orientation = (byte)value;
	}

	/**
	 * Returns orientation, the 0/1 value moveTowardTarget sets from the player's offset and
	 * canReach uses to shape reach.
	 */
	public final int getLevel()
	{
		return this.orientation;
	}

	public final void setActionKind(final int value)
	{
		this.actionKind = (byte)value;
	}

	public final void setResource(final int value)
	{
		this.resource = (short)value;
	}

	public final void setLockOffset(final int value)
	{
		this.lockOffset = (short)value;
	}

	public final void resetMaxRange(final int value)
	{
		// Sets the reach that tryAttack uses in mode 2.
		this.maxRange = 96;
	}

	/**
	 * The point other fighters walk to when they call moveTowardTarget with follow true.
	 */
	public final int getFollowX()
	{
		return this.targetX;
	}

	public final int getFollowY()
	{
		return this.targetY;
	}

	public final int getBodyX()
	{
		return this.body.x;
	}

	/**
	 * Spell spawn height: typeId 6 uses y + h/4 - h/2 + 10, others y - h/2; with y 100 and
	 * bodyHeight 40 that is 100 and 80.
	 */
	public final int getBottomEdge()
	{
		return this.body.typeId == 6 ? this.body.y + (this.bodyHeight >> 2) - (this.bodyHeight >> 1) + 10 : this.body.y - (this.bodyHeight >> 1);
	}

	public void setDirection(final int direction)
	{
		// The heading is stored in level, which also picks attack and idle actions (level+8,
		// level+4) and the facing offset in distanceTo.
		this.level = (byte)direction;
	}

	public final void snapToTarget()
	{
		this.body.x = (this.curX = this.targetX);
		this.body.y = (this.curY = this.targetY);
	}

	public final void setStartPos(final int x, final int y)
	{
		// Start, current and target all become the same point, each narrowed to short.
		this.startX = (this.curX = (this.targetX = (short)x));
		this.startY = (this.curY = (this.targetY = (short)y));
	}

	public final void resetToStart()
	{
		// Besides moving home it disarms the timer, clears cooldown and zeroes activeCount for
		// every fighter.
		this.timerArmed = false;
		this.cooldown = 0;
		Fighter.activeCount = 0;
		this.body.x = (this.curX = this.startX);
		this.body.y = (this.curY = this.startY);
	}

	public final void setPosition(final int x, final int y)
	{
		// Sets the points first, then moves the sprite to the same spot so the two agree.
		this.setStartPos(x, y);
		this.body.x = x;
		this.body.y = y;
	}

	public final void startTimer(final long value)
	{
		this.timerArmed = true;
		this.time = value;
	}

	public final boolean getTimerArmed()
	{
		return this.timerArmed;
	}

	public final boolean isTimedOut(final long now)
	{
		// True once more than timeout has passed since startTimer; tryRetreat also writes time, so
		// a heal restarts this timer.
		return now - this.time > this.timeout;
	}

	public final long getTimeout()
	{
		return this.timeout;
	}

	public final void setTimeoutFrames(final int frames)
	{
		// Scales by 300, e.g. 10 frames gives a timeout of 3000.
		this.timeout = frames * 300;
	}

	public final void setBounds(final int left, final int top, final int right, final int bottom)
	{
		this.boundLeft = (short)left;
		this.boundTop = (short)top;
		this.boundRight = (short)right;
		this.boundBottom = (short)bottom;
	}

	public final void applyBounds()
	{
		// Pushes the stored bounds to the sprite and derives bodyHeight, e.g. top -30 and bottom 0
		// give 30; call after setBounds, since bars, markers and facing offsets read bodyHeight.
		this.body.boundLeft = this.boundLeft;
		this.body.boundTop = this.boundTop;
		this.body.boundRight = this.boundRight;
		this.body.boundBottom = this.boundBottom;
		this.bodyHeight = this.boundBottom - this.boundTop;
	}

	public final Sprite getPosition()
	{
		return this.body;
	}

	public final Sprite getTarget()
	{
		return this.body;
	}

	public final void setPosX(final int delta)
	{
		// Movement is dropped while movable is off (effects 105 and 107); curX is the
		// authoritative position and the sprite mirrors it.
		if (this.movable)
		{
			this.curX += delta;
			this.body.x = this.curX;
		}
	}

	public final void setPosY(final int delta)
	{
		if (this.movable)
		{
			this.curY += delta;
			this.body.y = this.curY;
		}
	}

	public final int getPosX()
	{
		return this.curX;
	}

	public final int getPosY()
	{
		return this.curY;
	}

	public final int getHeight()
	{
		return this.bodyHeight;
	}

	private int getMarker()
	{
		// params[1] or -1 when the sprite has none; draw shows a marker only for values 1 to 7.
		if (this.body.params != null)
		{
			return this.body.params[1];
		}
		return -1;
	}

	public final void setHealthEffect(final Sprite sprite, final int action, final boolean restart)
	{
		// Swapping sprites hides the old one, unhides the new one, takes ownership and places it
		// at curX/curY; with the same sprite only the frame is restarted.
		if (this.body != sprite)
		{
			this.body.removed = true;
			sprite.removed = false;
			(this.body = sprite).owner = this;
			this.body.ownerKind = 2;
			this.body.x = this.curX;
			this.body.y = this.curY;
		}
		this.body.setFrame(action, restart);
	}

	public final int getWidth2()
	{
		// 12 plus the heading held in level.
		return 12 + this.level;
	}

	public final void setAnimation(final int kind, final int animIndex, final boolean flip)
	{
		// Kind 1 jitters the overlay sideways and lifts it half the body height; kinds 0 and 2 sit
		// one pixel down. Any other kind keeps the previous pose and frames, and every kind
		// restarts the animation at its first frame.
		if (kind == 1)
		{
			this.currentPose = Sprite.templates[PlayerCharacter.secondEffectIndex];
			this.currentFrames = this.currentPose.painter;
			this.drawOffsetX = (short)GameCanvas.randomRange(-2, 2);
			this.drawOffsetY = (short)(-(this.bodyHeight >> 1));
		}
		else if (kind == 0)
		{
			this.currentPose = Sprite.templates[PlayerCharacter.effectIndex];
			this.currentFrames = this.currentPose.painter;
			this.drawOffsetX = 0;
			this.drawOffsetY = 1;
		}
		else if (kind == 2)
		{
			this.currentPose = Sprite.templates[PlayerCharacter.thirdEffectIndex];
			this.currentFrames = this.currentPose.painter;
			this.drawOffsetX = 0;
			this.drawOffsetY = 1;
		}
		this.hidden = false;
		this.animId = (short)animIndex;
		this.frameIndex = 0;
		this.frame = (short)this.currentFrames.frameAt(this.animId, 0);
		this.frameTimer = 0;
		this.animDone = false;
	}

	public final void hide()
	{
		this.hidden = true;
	}

	public final void setActionCode(final int code, final boolean flip)
	{
		this.currentFrames = Painter.images[21];
		this.drawOffsetX = 0;
		this.drawOffsetY = 0;
		// Thousands choose the group and the remainder the variant, e.g. 4007 gives group 4,
		// variant 7.
		int animIndex = code / 1000;
		final int variant = code % 1000;
		// Integer division turns -1 into group 0, which would mean animation 3, so -1 is forced
		// into the catch-all branch that gives 2.
		if (code == -1)
		{
			animIndex = -1;
		}
		if (animIndex == 0)
		{
			if (variant == 0)
			{
				animIndex = 3;
			}
			else
			{
				// Group 0 accepts only variants 0 and 1; for others the image set and offsets have
				// already changed but the animation is left as it was.
				if (variant != 1)
				{
					return;
				}
				animIndex = 4;
			}
		}
		else if (animIndex == 1)
		{
			animIndex = 5;
		}
		else if (animIndex == 2)
		{
			animIndex = 6;
		}
		else if (animIndex == 3)
		{
			animIndex = 7;
		}
		else if (animIndex == 4)
		{
			// Group 4 splits at variant 6: 4005 gives 0, 4006 gives 1; groups above 4 give 2.
			animIndex = ((variant < 6) ? 0 : 1);
		}
		else
		{
			animIndex = 2;
		}
		this.hidden = false;
		this.animId = (short)animIndex;
		this.frameIndex = 0;
		this.frame = (short)this.currentFrames.frameAt(this.animId, 0);
		this.frameTimer = 0;
		this.animDone = false;
	}

	private void drawAnim(final Graphics g, final int cameraX, final int cameraY)
	{
		// The flip flags come from currentPose, so draw calls this only while a pose is set.
		this.currentFrames.drawFrame(true, -1, g, this.curX + this.drawOffsetX - cameraX, this.curY + this.drawOffsetY - cameraY, this.currentPose.flipX, this.currentPose.flipY, this.frame, 0, true);
	}

	public final void advanceFrame()
	{
		// frameTimer counts calls; the frame advances once it reaches that frame's duration, then
		// the timer restarts at 0.
		this.frameTimer++;
		if (this.frameTimer < this.currentFrames.frameDuration(this.animId, this.frameIndex))
		{
			return;
		}
		// Past the last frame animDone is set and a looping animation wraps to 0, while a
		// non-looping one steps back to hold its last frame.
		if (++this.frameIndex >= this.currentFrames.frameCount(this.animId))
		{
			this.animDone = true;
			if (this.loop)
			{
				this.frameIndex = 0;
			}
			else
			{
				this.frameIndex--;
			}
		}
		this.frame = (short)this.currentFrames.frameAt(this.animId, this.frameIndex);
		this.frameTimer = 0;
	}

	public void onStart()
	{
	}

	public void onDone()
	{
	}

	public final void draw(final Graphics g, final int cameraX, final int cameraY)
	{
		// A fading body on screen state 4 takes the blink path only, which also advances the
		// overlay frame.
		if (this.body.fading && GameCanvas.screenState == 4)
		{
			this.drawWithBlink(g, cameraX, cameraY);
			return;
		}
		// moveTowardTarget reads this to let a follower walk rather than jump when far away.
		this.drawn = true;
		if (!this.isDead)
		{
			final int offsetX = 0 - cameraX;
			final int offsetY = 0 - cameraY;
			if (GameCanvas.screenState == 4)
			{
				// A 22x4 bar centred on the body, its fill scaled to 20 pixels: hp 30 of 60 draws
				// 10.
				final int barX = offsetX + this.body.x - 11;
				final int barY = offsetY + this.body.y;
				if (this.body.showHealthBar)
				{
					Painter.fillPanel(g, barX, barY, 22, 4);
					g.setColor(0);
					g.drawRect(barX, barY, 21, 3);
					if (!this.isDead)
					{
						if (this.targetMode == 0)
						{
							g.setColor(5492991);
						}
						else if (this.moveType == 4 || this.state == 4)
						{
							g.setColor(16711680);
						}
						else
						{
							g.setColor(1832275);
						}
						g.fillRect(barX + 1, barY + 1, this.hp * 20 / this.defense, 2);
						if (this.targetMode == 1)
						{
							this.drawEffects(g, offsetX, offsetY);
						}
					}
				}
			}
			final int iconX = this.body.x - cameraX;
			final int iconY = this.body.y - cameraY - this.bodyHeight - 2;
			// Markers appear only in state 4, for marker values 1 to 7 mapped to icons 0 to 6.
			if (this.getMarker() >= 0 && this.state == 4)
			{
				if (!this.body.removed)
				{
					final int iconIndex = this.getMarker() - 1;
					if (iconIndex > -1 && iconIndex < 7)
					{
						GameCanvas.getInstance().drawNpcMarker(g, iconIndex, iconX, iconY);
					}
				}
			}
		}
		if (this.currentPose != null && !this.hidden)
		{
			this.drawAnim(g, cameraX, cameraY);
		}
		// Completes a spell that moveTowardTarget armed for typeId 18: it waits until the body
		// frame passes 1, then clears the shared flag first so only one projectile is spawned,
		// aimed from the bottom edge toward spellTarget.
		if (this.body.typeId == 18 && Fighter.spellReady && this.body.frame > 1 && this.spellTarget != null)
		{
			Fighter.spellReady = false;
			GameCanvas.projectiles.spawn(this, this.body.x, this.getBottomEdge(), GameCanvas.angleBetween(this.body, this.spellTarget.getPosition()), 5, this.level, this.body.painter);
		}
	}

	public static int randomStep()
	{
		// A value from randomRange between stage-2 and stage, raised to at least 1; at stage 1
		// draws of -1 and 0 become 1.
		final byte stage = GameCanvas.stageLevel;
		final int step;
		if ((step = GameCanvas.randomRange(stage - 2, stage)) < 1)
		{
			return 1;
		}
		return step;
	}

	public final void setAttackRangeX(final int value)
	{
		this.attackRangeX = (short)value;
	}

	public final void setAttackRangeY(final int value)
	{
		this.attackRangeY = (short)value;
	}

	public final void addHp(final int amount)
	{
		// Clamped at defense, the ceiling draw also divides by; negative amounts have no floor
		// here.
		this.hp += amount;
		if (this.hp >= this.defense)
		{
			this.hp = this.defense;
		}
	}

	/**
	 * The maximum hp is the defense field, matching addHp and the health bar.
	 */
	public final int getMaxHp()
	{
		return this.defense;
	}

	public final int getAttack()
	{
		return this.speed;
	}

	public final int getDefense()
	{
		return this.maxEffects;
	}

	public final int getHitRate()
	{
		return this.hitRate;
	}

	public final int getCritRate()
	{
		return this.agility;
	}

	public final int getAgility()
	{
		return this.critBonus;
	}

	public final int getEvasion()
	{
		return this.strength;
	}

	public void release()
	{
		// stopAnim dereferences body, so it must run before body is dropped.
		this.stopAnim();
		this.body = null;
		this.effectTimers = null;
		this.effectData = null;
		this.currentPose = null;
		this.currentFrames = null;
	}

	public final boolean tryRetreat()
	{
		// Only actionType 111 heals, below 80 percent of defense and more than 10000 after the
		// previous heal.
		if (this.actionType == 111 && this.hp < this.defense * 80 / 100 && GameCanvas.frameTime - this.time > 10000L)
		{
			this.time = GameCanvas.frameTime;
			// Heal is defense*(6+4*effectValue)/100 passed to takeDamage as a negative amount:
			// defense 200 with value 2 heals 28.
			this.takeDamage(-(this.defense * (6 + (this.getEffectValue(0) << 2)) / 100));
			this.addFloatText(-2, -(this.bodyHeight >> 1));
			this.setAnimation(0, 13, true);
			this.setHealthEffect(this.body, 5 + 4, true);
			// Twice the length of action 5; tryRetreat does not set skipNextReset.
			this.cooldown = (short)(this.body.painter.actionDuration(5) << 1);
			return true;
		}
		return false;
	}

	private static int instanceCount = 0;

	public final void stopAnim()
	{
		this.body.fading = false;
	}

	/**
	 * Refreshed when a follower jumps to its point; walking is allowed for 5000 after it.
	 */
	public long lastHitTime;

	/**
	 * One flag for all fighters, consumed by whichever typeId 18 fighter draw reaches first with a
	 * target and frame above 1.
	 */
	private static boolean spellReady = false;

	private Creature spellTarget;

	public final void moveTowardTarget(final GameCanvas gc, final Creature target, final boolean follow)
    {
        int destX;
        int destY;
        if (follow)
        {
            destX = target.getFollowX();
            destY = target.getFollowY();
        }
        else
        {
            destX = target.getPosition().x;
            destY = target.getPosition().y;
        }
        final int dx = destX - this.body.x;
        final int dy = destY - this.body.y;
        final int absX = Math.abs(dx);
        final int absY = Math.abs(dy);
        // Axis 1 steps horizontally, 2 vertically. In orientation 1, outside follow, within rangeH
        // on both axes: absX 10, absY 20, powerLevel 5 gives 1. Otherwise the larger delta wins
        // and ties are random.
        final int axis = (this.orientation == 1 && !follow && this.rangeH > absX && this.rangeH > absY ? ((absX <= absY || absY <= this.powerLevel) && absX >= this.powerLevel) ? 1 : 2 : ((absX > absY) ? 1 : ((absX >= absY && GameCanvas.randomRange(0, 1) < 1) ? 1 : 2)));
        if (!follow)
        {
            boolean waiting = false;
            // After recordMiss clears decided, an attack waits decisionDelay: calls before then
            // set waiting and only show the idle action.
            if (!this.decided)
            {
                if (GameCanvas.frameTime - this.lastDecision < this.decisionDelay)
                {
                    waiting = true;
                }
                else
                {
                    this.lastDecision = GameCanvas.frameTime;
                    this.decided = true;
                }
            }
            // Effects 104 and 105 stop the fighter here, after the decision clock has been
            // updated.
            if (!this.canThink)
            {
                return;
            }
            if (!this.canMove)
            {
                // After an attack the fighter stays put until the body animation finishes, then
                // may steer and move again.
                if (!this.body.finished)
                {
                    return;
                }
                this.steerable = true;
                this.canMove = true;
            }
            // Offsets from the player are signed, so any body left of or above the player by any
            // amount sets orientation 0; a summed offset of 100 or more, such as 50 and 50, sets
            // 1; otherwise it is unchanged.
            if (this.body.x - GameCanvas.player.getPosX() < 10 || this.body.y - GameCanvas.player.getPosY() < 10)
            {
                this.orientation = 0;
            }
            else if (this.body.x - GameCanvas.player.getPosX() + this.body.y - GameCanvas.player.getPosY() >= 100)
            {
                this.orientation = 1;
            }
            // Each launched attack below calls recordMiss; once more than four are counted the
            // fighter plays a fixed action without launching a projectile or releasing the
            // counter.
            if (this.missCount > 4)
            {
                this.missCount = 0;
                this.decided = false;
                this.steerable = false;
                final int action;
                if (this.body.typeId == 8 || this.body.typeId == 9 || this.body.typeId == 10)
                {
                    action = 18;
                }
                else
                {
                    action = this.level + 8;
                }
                this.setHealthEffect(this.body, action, false);
                // Cooldown is the action length shifted by shiftAmount: length 6 with shift 1
                // gives 12.
                this.cooldown = (short)((this.body.painter.actionDuration(action) << this.shiftAmount));
                this.skipNextReset = true;
                this.canMove = false;
                // Striking a creature of another targetMode shields the player and records this
                // fighter as its attacker.
                if (this.targetMode != GameCanvas.player.targetMode)
                {
                    GameCanvas.player.setShielded(true);
                    GameCanvas.player.recordAttacker(this);
                }
                return;
            }
            // Levels 0 and 1 use the reach canReach gives them; the block for levels 2 and 3 below
            // runs the same steps with its own reach.
            if ((this.level == 0 || this.level == 1) && this.canReach(Math.abs(dx), Math.abs(dy)))
            {
                if (waiting)
                {
                    final int action = this.level + 4;
                    this.setHealthEffect(this.body, action, false);
                }
                else
                {
                    this.recordMiss();
                    final int heading;
                    // directionOf may return -1, in which case the current heading is kept.
                    if ((heading = GameCanvas.directionOf(dx, dy)) > -1)
                    {
                        this.setDirection(heading);
                    }
                    if (this.targetMode == 0)
                    {
                        this.steerable = false;
                    }
                    final int action = this.level + 8;
                    this.setHealthEffect(this.body, action, false);
                    this.cooldown = (short)((this.body.painter.actionDuration(action) << this.shiftAmount));
                    this.skipNextReset = true;
                    releaseCounter();
                    this.canMove = false;
                    if (this.targetMode != GameCanvas.player.targetMode)
                    {
                        GameCanvas.player.setShielded(true);
                        GameCanvas.player.recordAttacker(this);
                    }
                    // Types 17 and 19 launch a projectile at once toward the target; type 18 only
                    // arms the spell that draw spawns later.
                    if (this.body.typeId == 17)
                    {
                        GameCanvas.projectiles.spawn(this, target.getPosition().x, target.getPosition().y, GameCanvas.angleOf(dx, dy), 0, 0, this.body.painter);
                    }
                    else if (this.body.typeId == 19)
                    {
                        GameCanvas.projectiles.spawn(this, target.getPosition().x, target.getPosition().y, GameCanvas.angleOf(dx, dy), 0, 0, this.body.painter);
                    }
                    else if (this.body.typeId == 18)
                    {
                        Fighter.spellReady = true;
                        this.spellTarget = target;
                    }
                }
                return;
            }
            // Same attack sequence for headings 2 and 3.
            if ((this.level == 2 || this.level == 3) && this.canReach(Math.abs(dx), Math.abs(dy)))
            {
                if (waiting)
                {
                    final int action = this.level + 4;
                    this.setHealthEffect(this.body, action, false);
                }
                else
                {
                    this.recordMiss();
                    final int heading;
                    if ((heading = GameCanvas.directionOf(dx, dy)) > -1)
                    {
                        this.setDirection(heading);
                    }
                    if (this.targetMode == 0)
                    {
                        this.steerable = false;
                    }
                    final int action = this.level + 8;
                    this.setHealthEffect(this.body, action, false);
                    this.cooldown = (short)((this.body.painter.actionDuration(action) << this.shiftAmount));
                    this.skipNextReset = true;
                    releaseCounter();
                    this.canMove = false;
                    if (this.targetMode != GameCanvas.player.targetMode)
                    {
                        GameCanvas.player.setShielded(true);
                        GameCanvas.player.recordAttacker(this);
                    }
                    if (this.body.typeId == 17)
                    {
                        GameCanvas.projectiles.spawn(this, target.getPosition().x, target.getPosition().y, GameCanvas.angleOf(dx, dy), 0, 0, this.body.painter);
                    }
                    else if (this.body.typeId == 19)
                    {
                        GameCanvas.projectiles.spawn(this, target.getPosition().x, target.getPosition().y, GameCanvas.angleOf(dx, dy), 0, 0, this.body.painter);
                    }
                    else if (this.body.typeId == 18)
                    {
                        Fighter.spellReady = true;
                        this.spellTarget = target;
                    }
                }
                return;
            }
        }
        int distance;
        // When the fighter is following a point (follow), it walks only if the point is at least 5
        // away, within 64 or already drawn on screen, and it was hit within the last 5 seconds or
        // is within 10. Otherwise it teleports to the point.
        if (!follow || ((distance = GameCanvas.approxHypot(dx, dy)) >= 5 && (distance <= 64 || this.drawn) && (GameCanvas.frameTime - this.lastHitTime <= 5000L || distance <= 10)))
        {
            // Reached by non-follow calls that made no attack, and by followers allowed to walk.
            this.moveInDirection(gc, axis, dx, dy);
            return;
        }
        // too close, too far while unseen, or stuck too long: jump straight to the point
        this.lastHitTime = GameCanvas.frameTime;
        this.body.x = (this.curX = (short)destX);
        this.body.y = (this.curY = (short)destY);
        // After the jump the idle action for the current heading is played.
        final int action = this.level + 4;

        this.setHealthEffect(this.body, action, false);
    }

	private boolean decided;

	private long lastDecision = 0L;

	/**
	 * Compared with GameCanvas.frameTime differences before an attack may start.
	 */
	private int decisionDelay = 3000;

	private int missCount = 0;

	private void recordMiss()
	{
		this.missCount++;
		this.decided = false;
	}

	/**
	 * Reach depends on orientation and heading: orientation 0 halves width for headings 0/1 and
	 * height for 2/3, giving zero reach for other headings; orientation 1 swaps them for headings
	 * 2/3.
	 */
	private boolean canReach(final int distX, final int distY)
	{
		int reachX = 0;
		int reachY = 0;
		if (this.orientation == 0)
		{
			if (this.level == 0 || this.level == 1)
			{
				reachX = (this.rangeW >> 1);
				reachY = this.rangeH;
			}
			else if (this.level == 2 || this.level == 3)
			{
				reachX = this.rangeW;
				reachY = (short)(this.rangeH >> 1);
			}
		}
		else if (this.orientation == 1)
		{
			if (this.level == 0 || this.level == 1)
			{
				reachX = this.rangeW;
				reachY = this.rangeH;
			}
			else
			{
				reachX = this.rangeH;
				reachY = this.rangeW;
			}
		}
		else
		{
			reachX = this.rangeW;
			reachY = this.rangeH;
		}
		// Width keeps a 5-pixel margin: rangeW 40, rangeH 30, orientation 0, heading 0 needs
		// |distX| below 15 and |distY| below 30.
		return reachY > Math.abs(distY) && reachX - 5 > Math.abs(distX);
	}

	private static int randomDirection(final int excluded)
	{
		int heading;
		// Draws at or above excluded are shifted up one, so excluded cannot come back: with
		// excluded 2, draws 0, 1, 2 give 0, 1, 3.
		if ((heading = GameCanvas.randomRange(0, 2)) >= excluded)
		{
			heading++;
		}
		return heading;
	}

	private int stepsRemaining;

	private int direction;

	private void setDirectionSteps(final int direction, final boolean detour)
	{
		// A detour holds its direction for 3 to 5 calls, a normal step for 1 or 2; moveInDirection
		// keeps stepping while any remain.
		if (detour)
		{
			this.stepsRemaining = GameCanvas.randomRange(3, 5);
		}
		else
		{
			this.stepsRemaining = GameCanvas.randomRange(1, 2);
		}
		this.direction = direction;
	}

	private void applyMove(final GameCanvas gc, final int heading, final int moveCode)
    {
        this.setDirection(heading);
        // Actions 0 to 3 are the heading actions that stepDirection also plays.
        this.setHealthEffect(this.body, heading + 0, false);
        GameCanvas.applyMoveCode(this, moveCode);
        --this.stepsRemaining;
    }

	private void moveInDirection(final GameCanvas gc, final int kind, final int dx, final int dy)
    {
        // An unfinished run keeps its stored direction regardless of the axis asked for.
        if (this.stepsRemaining > 0)
        {
            this.applyMove(gc, this.direction, gc.traceMove(this.body, this.direction, this.body.stepSize));
            return;
        }
        int axis = kind;
        // After a blocked move, forcedDirection sends the next fresh choice along the other axis.
        if (this.forcedDirection != -1)
        {
            axis = this.forcedDirection;
        }
        // the low 12 bits of a traced move hold the distance that can be walked
        switch (axis)
        {
            // Headings: 0 decreases y, 1 increases y, 2 decreases x, 3 increases x, as
            // thinkAction's route targets show.
            case 1:
                if (dx > 0)
                {
                    int moveCode;
                    // Blocked when fewer than powerLevel pixels can be walked: powerLevel 5 with 3
                    // free starts a 3 to 5 step detour in any heading but 3.
                    if (((moveCode = gc.traceMove(this.body, 3, this.body.stepSize)) & 4095) < this.powerLevel)
                    {
                        this.forcedDirection = 2;
                        this.setDirectionSteps(randomDirection(3), true);
                        this.applyMove(gc, this.direction, moveCode);
                        return;
                    }
                    this.forcedDirection = -1;
                    this.setDirectionSteps(3, false);
                    this.applyMove(gc, this.direction, moveCode);
                    return;
                }
                else
                {
                    int moveCode;
                    if (((moveCode = gc.traceMove(this.body, 2, this.body.stepSize)) & 4095) < this.powerLevel)
                    {
                        this.forcedDirection = 2;
                        this.setDirectionSteps(randomDirection(2), true);
                        this.applyMove(gc, this.direction, moveCode);
                        return;
                    }
                    this.forcedDirection = -1;
                    this.setDirectionSteps(2, false);
                    this.applyMove(gc, this.direction, moveCode);
                    return;
                }
            case 2:
                if (dy > 0)
                {
                    int moveCode;
                    if (((moveCode = gc.traceMove(this.body, 1, this.body.stepSize)) & 4095) < this.powerLevel)
                    {
                        this.forcedDirection = 1;
                        this.setDirectionSteps(randomDirection(1), true);
                        this.applyMove(gc, this.direction, moveCode);
                        return;
                    }
                    this.forcedDirection = -1;
                    this.setDirectionSteps(1, false);
                    this.applyMove(gc, this.direction, moveCode);
                    return;
                }
                else
                {
                    int moveCode;
                    if (((moveCode = gc.traceMove(this.body, 0, this.body.stepSize)) & 4095) < this.powerLevel)
                    {
                        this.forcedDirection = 1;
                        this.setDirectionSteps(randomDirection(0), true);
                        this.applyMove(gc, this.direction, moveCode);
                        return;
                    }
                    this.forcedDirection = -1;
                    this.setDirectionSteps(0, false);
                    this.applyMove(gc, this.direction, moveCode);
                    return;
                }
            // Moves on both axes in one call: the horizontal code is applied first, then the
            // vertical one, and the fighter faces the vertical heading.
            case 3:
            {
                int moveCodeX;
                if (dx > 0)
                {
                    moveCodeX = gc.traceMove(this.body, 3, this.body.stepSize);
                }
				else
                {
					moveCodeX = gc.traceMove(this.body, 2, this.body.stepSize);
                }
                GameCanvas.applyMoveCode(this, moveCodeX);
                int moveCodeY;
                int heading;
                if (dy > 0)
                {
                    moveCodeY = gc.traceMove(this.body, heading = 1, this.body.stepSize);
                }
				else
                {
                    moveCodeY = gc.traceMove(this.body, heading = 0, this.body.stepSize);
                }
                this.setDirection(heading);
                this.setHealthEffect(this.body, heading + 0, false);
                GameCanvas.applyMoveCode(this, moveCodeY);
                break;
            }
            default:
                this.forcedDirection = -1;
                break;
        }
    }

	public final void moveToTarget(final GameCanvas gameCanvas)
    {
        // Walks toward its own target point, preferring the axis with the larger gap and breaking
        // ties at random.
        int axis = Math.abs(this.targetX - this.body.x) > Math.abs(this.targetY - this.body.y) ? 1 : ((Math.abs(this.targetX - this.body.x) >= Math.abs(this.targetY - this.body.y) && GameCanvas.randomRange(0, 1) < 1) ? 1 : 2);
        this.moveInDirection(gameCanvas, axis, this.targetX - this.body.x, this.targetY - this.body.y);
    }

	public final boolean attackNearest(final GameCanvas gc, final Creature[] array, final int value, final boolean flag)
	{
		int best = -1;
		int bestIndex = -1;
		for (int k = 0; k < array.length; ++k)
		{
			final int distance;
			// Creatures distanceTo rejects give -1 and are skipped; on equal distances the first
			// one in the array is kept.
			if ((distance = distanceTo(gc, array[k], 2)) != -1 && (best == -1 || distance < best))
			{
				best = distance;
				bestIndex = k;
			}
		}
		// Passing checkOnly false lets tryAttack tag the chosen creature, while attackTarget
		// passes true and only checks.
		return bestIndex != -1 && this.tryAttack(gc, array[bestIndex], best, 2, false);
	}

	public final boolean attackTarget(final GameCanvas gameCanvas, final Creature c, final int value, final boolean b)
	{
		return this.tryAttack(gameCanvas, c, this.distanceTo(gameCanvas, c, 2), 2, true);
	}

	/**
	 * Mode 2 checks the distance against maxRange. Any other mode checks against sightRange, but
	 * first stops being aggressive once the fighter has strayed more than alertRange from its
	 * target point. When checkOnly is false, a successful check also tags the target and records it as
	 * an attacker.
	 */
	private boolean tryAttack(final GameCanvas gameCanvas, final Creature c, final int distance, final int mode, final boolean checkOnly)
	{
		if (mode == 2)
		{
			// The mode 2 branch does not clear aggressive, so while it is set any distance passes.
			if (distance <= this.maxRange || this.aggressive)
			{
				if (!checkOnly)
				{
					c.damageDealt = 2;
					this.recordAttacker(c);
				}
				return true;
			}
		}
		else
		{
			final int fromHome = GameCanvas.approxHypot(this.body.x - this.targetX, this.body.y - this.targetY);
			if (fromHome > this.alertRange)
			{
				this.aggressive = false;
			}
			if (distance <= this.sightRange || this.aggressive)
			{
				if (!checkOnly)
				{
					c.damageDealt = 2;
					this.recordAttacker(c);
				}
				return true;
			}
		}
		return false;
	}

	private int distanceTo(final GameCanvas c, final Creature other, final int mode)
	{
		// Null, self, dead or removed creatures give -1.
		if (other != null && !other.equals(this) && !other.isDead && !other.getPosition().removed)
		{
			if (mode == 2)
			{
				// measure from the point in front of the body
				int px = this.body.x;
				int py = this.body.y;
				// Heading 0 looks up, 1 down, 2 left, 3 right: body (100,100), bodyHeight 20,
				// heading 3 measures from (120,100).
				switch (this.level)
				{
					case 0:
						py -= this.bodyHeight;
						break;
					case 2:
						px -= this.bodyHeight;
						break;
					case 1:
						py += this.bodyHeight;
						break;
					case 3:
						px += this.bodyHeight;
						break;
				}
				return GameCanvas.approxHypot(px - other.getPosition().x, py - other.getPosition().y);
			}
			return GameCanvas.approxHypot(this.body.x - other.getPosition().x, this.body.y - other.getPosition().y);
		}
		return -1;
	}

	public final void thinkAction(final GameCanvas gc)
    {
        // actionKind 1 wanders at random; route kinds 2, 5, 6, 7 and 9 also need routes; other
        // kinds do nothing.
        switch (this.actionKind)
        {
            case 1:
                // Calls alternate between choosing and acting: a choice is either a walk of 2 to 6
                // calls or a pause from stepAltDirection.
                if (this.readyToChoose)
                {
                    switch (GameCanvas.randomRange(0, 1))
                    {
                        case 0:
                            this.stepsLeft = this.stepDirection(GameCanvas.randomRange(0, 3));
                            this.moveKind = 0;
                            break;

						case 1:
                            this.moveKind = 1;
                            this.stepsLeft = this.stepAltDirection(GameCanvas.randomRange(0, 3));
                            break;
                    }
                    this.readyToChoose = false;
                    return;
                }
                if (this.stepsLeft <= 0)
                {
                    this.readyToChoose = true;
                    return;
                }
                // Only walks trace a step along the heading in level; a pause just counts down.
                switch (this.moveKind)
                {
                    case 0:
                        GameCanvas.applyMoveCode(this, gc.traceMove(this.body, this.level, this.body.stepSize));
                        break;
                }
                --this.stepsLeft;
                break;

			case 2:
            case 5:
            case 6:
            case 7:
            case 9:
                // Route kinds do nothing until routes are set.
                if (this.routes == null)
                {
                    return;
                }
                if (!this.readyToChoose)
                {
                    if (this.stepsLeft <= 0)
                    {
                        this.readyToChoose = true;
                        return;
                    }
                    switch (this.moveKind)
                    {
                        case 0:
                            int step;
                            // Here stepsLeft counts pixels, not calls: 12 left with step 5 moves
                            // 5, 5, then 2.
                            if ((step = this.body.stepSize) > this.stepsLeft)
                            {
                                step = this.stepsLeft;
                            }
                            this.stepsLeft -= step;
                            // The move code is built directly, heading above bit 12 and distance
                            // in the low 12 bits: heading 3, step 5 gives 12293.
                            GameCanvas.applyMoveCode(this, this.level << 12 | step);
                            break;

						case 1:
                            // Pausing ends at once in route mode, so the next call chooses again.
                            this.readyToChoose = true;
                            this.stepsLeft = 0;
                            return;
                    }
                    break;
                }
                switch (GameCanvas.randomRange(0, 1))
                {
                    case 0:
                        // each route entry is a triple: heading, length, next route
                        final short route = this.routeIndex;
                        short heading = 0;
                        // An empty route row picks nothing: the fighter faces heading 0 and
                        // stepsLeft keeps its old value.
                        switch (this.routes[route].length / 3)
                        {
                            case 0:
                                break;

							default:
                            {
                                // With routes[r] = {3, 40, 1, 0, 20, 0}, pick 0 means heading 3,
                                // 40 pixels, then route 1, so the target becomes x+40.
                                final int pick = GameCanvas.randomRange(0, this.routes[route].length / 3 - 1);
                                this.stepsLeft = this.routes[route][pick * 3 + 1];
                                this.routeIndex = this.routes[route][pick * 3 + 2];
                                heading = this.routes[route][pick * 3];
                                switch (heading)
                                {
                                    case 0:
                                        this.targetX = (short)this.body.x;
                                        this.targetY = (short)(this.body.y - this.stepsLeft);
                                        break;

									case 1:
                                        this.targetX = (short)this.body.x;
                                        this.targetY = (short)(this.body.y + this.stepsLeft);
                                        break;

									case 2:
                                        this.targetX = (short)(this.body.x - this.stepsLeft);
                                        this.targetY = (short)this.body.y;
                                        break;

									case 3:
                                        this.targetX = (short)(this.body.x + this.stepsLeft);
                                        this.targetY = (short)this.body.y;
                                        break;
                                }
                                break;
                            }
                        }
                        // Only the facing and animation are used; the random count stepDirection
                        // returns is discarded.
                        this.stepDirection(heading);
                        this.moveKind = 0;
                        this.readyToChoose = false;
                        break;


					case 1:
                        this.moveKind = 1;
                        this.stepsLeft = this.stepAltDirection(GameCanvas.randomRange(0, 3));
                        this.readyToChoose = false;
                        break;
                }
                break;
        }
}

	public int stepsLeft;

	private int moveKind;

	private int stepDirection(final int heading)
	{
		// The heading is stored in level; headings outside 0 to 3 get no animation.
		final int steps = GameCanvas.randomRange(2, 6);
		this.setDirection(heading);
		switch (heading)
		{
			case 0:
				this.setHealthEffect(this.body, 0 + 0, false);
				break;

			case 1:
				this.setHealthEffect(this.body, 1 + 0, false);
				break;

			case 2:
				this.setHealthEffect(this.body, 2 + 0, false);
				break;

			case 3:
				this.setHealthEffect(this.body, 3 + 0, false);
				break;
		}
		return steps;
	}

	public final int stepAltDirection(final int heading)
	{
		// moveType 4 returns 0 without turning, so the pause ends on the next call.
		if (this.moveType == 4)
		{
			return 0;
		}
		final int steps = GameCanvas.randomRange(1, 5);
		this.setDirection(heading);
		switch (heading)
		{
			case 0:
				this.setHealthEffect(this.body, 0 + 4, false);
				break;

			case 1:
				this.setHealthEffect(this.body, 1 + 4, false);
				break;

			case 2:
				this.setHealthEffect(this.body, 2 + 4, false);
				break;

			case 3:
				this.setHealthEffect(this.body, 3 + 4, false);
				break;
		}
		return steps;
	}

	public final void drawWithBlink(final Graphics g, final int cameraX, final int cameraY)
	{
		// Above 5 remaining life ticks the overlay draws steadily.
		if (this.lifeTicks > 5)
		{
			this.drawAnim(g, cameraX, cameraY);
		}
		else
		{
			// blink faster as the remaining life runs out
			if (this.blinkCounter > 0)
			{
				this.blinkCounter--;
			}
			else
			{
				// Each reload shortens the period by one, down to 2: period 6 shows while the
				// counter is above 3.
				if (--this.blinkPeriod < 2)
				{
					this.blinkPeriod = 2;
				}
				this.blinkCounter = this.blinkPeriod;
			}
			if (this.blinkCounter > this.blinkPeriod / 2)
			{
				this.drawAnim(g, cameraX, cameraY);
			}
		}
		// Frames advance even while hidden, so the animation keeps time through the blink.
		this.advanceFrame();
	}

	public final void tickLife()
	{
		// While fading, lifeTicks drops once each time more than 1000 of frameTime has passed; at
		// 0 the body is taken off the queue, and drawWithBlink blinks over the last 5.
		if (this.body.fading)
		{
			final long now = GameCanvas.frameTime;
			if (now - this.lastTickTime > 1000L)
			{
				this.lastTickTime = now;
				--this.lifeTicks;
				if (this.lifeTicks <= 0)
				{
					GameCanvas.removeFromQueue(this.body.queueId);
				}
			}
		}
	}

	/**
	 * Shared by every fighter; released per attack and cleared by resetCounter and resetToStart.
	 */
	private static int activeCount;

	/**
	 * Start of the timer and of tryRetreat's heal interval.
	 */
	private long time;

	private long timeout = 10000L;

	/**
	 * The sprite whose x and y mirror curX and curY; swapped by setHealthEffect.
	 */
	private Sprite body;

	/**
	 * Home or route target: followers walk to it, tryAttack measures straying from it, thinkAction
	 * sets it per route step.
	 */
	private short targetX;

	private short targetY;

	/**
	 * Authoritative position; movement writes here first and copies it to the body.
	 */
	private short curX;

	private short curY;

	private short startX;

	private short startY;

	private short boundLeft;

	private short boundTop;

	private short boundRight;

	private short boundBottom;

	/**
	 * Derived by applyBounds as bottom minus top.
	 */
	private int bodyHeight;

	/**
	 * The overlay template chosen by setAnimation; drawing the overlay needs it non-null.
	 */
	public Sprite currentPose;

	private Painter currentFrames;

	private short animId;

	private short frame;

	private short frameTimer;

	private short frameIndex;

	public boolean animDone;

	/**
	 * Decides whether advanceFrame wraps to the first frame or holds the last.
	 */
	private boolean loop = true;

	public boolean hidden;

	private short drawOffsetX;

	private short drawOffsetY;

	int blinkPeriod;

	int blinkCounter;

	public int group;

	public boolean paused = false;

	private boolean timerArmed = false;

	public boolean invulnerable = false;

	public short moveType = 2;

	public short state = -1;

	/**
	 * Set by attacks so the next restoreSpeed keeps the animation-based cooldown.
	 */
	private boolean skipNextReset = false;

	/**
	 * Attack cooldown is the action length shifted left by this, so 2 quadruples it.
	 */
	public byte shiftAmount;

	/**
	 * Reach box for canReach; rangeH also gates the axis rule in moveTowardTarget.
	 */
	public short rangeW;

	public short rangeH;

	private short sightRange;

	public short alertRange;

	/**
	 * 0 or 1 as set by moveTowardTarget from the player's offset.
	 */
	private byte orientation;

	private short damage;

	public byte actionKind = -1;

	public short resource;

	public short lockOffset;

	/**
	 * Cleared after an attack and set again once the body animation finishes.
	 */
	private boolean canMove = true;

	public boolean attackQueued = false;

	private short actionDelay;

	public short cooldown;

	public boolean drawn = false;

	public boolean interrupted = false;

	public boolean canThink = true;

	public boolean movable = true;

	/**
	 * While set, tryAttack passes any distance; only straying beyond alertRange clears it.
	 */
	public boolean aggressive = false;

	public boolean hasTarget = false;

	/**
	 * True when thinkAction must choose a new walk or pause on its next call.
	 */
	public boolean readyToChoose = true;

	/**
	 * -1 or the axis to force after a blocked move.
	 */
	private int forcedDirection;

	public int damageTaken;

	public short attackRangeX;

	public short attackRangeY;

	public short strength;

	public short hitRate;

	public short agility;

	short soulRegen;

	short equipTimer;

	public short baseSpeedValue;

	private int maxRange;

	short bossHpOverride;

	/**
	 * Each row lists triples of heading, length and next route index.
	 */
	public short[][] routes;

	private short routeIndex;

	short invincibleTime;

	/**
	 * Remaining seconds-like ticks counted by tickLife while the body fades.
	 */
	int lifeTicks;

	boolean isBoss;

	long lastTickTime;

	int totalSpawned;
}
