/**
 * Runs the AI for two kinds of enemy, chosen by the constructor's variant. Variant 17 is a fighter
 * that alternates a within-range action, a spread shot and a summon phase. Variant 18 is a minion
 * whose row in a static table lets the variant-17 actor place and move it. onStart dispatches on
 * aiState and, for the fighter's states, calls updateBehaviour, which picks the next animation and
 * fires effects when an animation reaches its last frame. The slot table, time and arena are
 * static, so all instances share them.
 */
public final class Shooter extends Fighter {
    /**
     * Index of the animation last set through setAnimation; the last-frame checks in
     * updateBehaviour test it.
     */
    private int phase;
    /**
     * Maps an animation index to a frame id; each row holds its own index, so the two match.
     */
    private static byte[][] slotTable = { { 0 }, { 1 }, { 2 },
            { 3 }, { 4 }, { 5 }, { 6 },
            { 7 }, { 8 }, { 9 } };
    private int aiState;
    /**
     * State that state 3 returns to when its 1500 ms run out in onStart.
     */
    private int prevState;
    /**
     * Value that count restarts from after a spread shot: 10 for the fighter, dropped to 0 once hp
     * falls below half.
     */
    private int countInit = 0;
    /**
     * Counts down on every unhandled decision; a shot can start only once it is negative.
     */
    private int count = 0;
    /**
     * Permutation of positionTable indices, reshuffled before each summon.
     */
    private byte[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Three summon points copied from positionTable; mode 5 in assignSlot hands them out in turn
     * through posIndex.
     */
    private short[][] positions = new short[3][2];
    private int posIndex = 0;
    /**
     * Set when a shot or summon animation starts and cleared when its last frame fires the effect,
     * so each effect happens once per animation.
     */
    private boolean pending = false;
    private static short[][] positionTable = { { 160, 135 }, { 195, 155 },
            { 110, 155 }, { 95, 205 }, { 155, 225 },
            { 195, 220 }, { 150, 170 }, { 125, 225 } };
    private static int pendingHits = 0;
    /**
     * Shared start time for the walk-back limit of state 4 and the 1500 ms of state 3.
     */
    private static long time = 0L;
    /**
     * One row per minion: [0] blockers index, [1] plays left before done, [2] movement mode, [3]
     * and [4] mode data (a position in mode 1, an angle and a speed in mode 2).
     */
    private static int[][] slots;
    private static int slotCount = 0;
    /**
     * Reassigned to GameCanvas.player by every constructor; minions and shots aim at it.
     */
    private static Creature arena;
    /**
     * Row of slots this actor is currently driving, or -1 when it drives none.
     */
    private int activeSlot = -1;

    public Shooter(Sprite sprite, int variant) {
        super(sprite);
        arena = GameCanvas.player;
        moveType = 4;
        if (variant == 17) {
            // Rank 12 turns on hasTarget, which makes updateBehaviour send the actor back when it
            // strays more than 50 px from the player.
            if (getPosition().rank == 12) {
                hasTarget = true;
                movable = true;
            } else {
                hasTarget = false;
            }
            GameCanvas.player.followTarget = this;
            // state is the inherited field; the AI itself starts in aiState 1 through setState.
            state = 4;
            level = 2;
            countInit = 10;
            setState(1);
        } else if (variant == 18) {
            getPosition().removed = false;
            GameCanvas.player.recordItem(this);
            short unitId = sprite.flag;
            // The slot table is static and shared by every instance of variant 18; it holds the
            // three minions of one boss room, and GameCanvas releases it before that room's actors go.
            if (slots == null) {
                slots = new int[3][5];
            }
            // The rest of the row stays zero until assignSlot fills it.
            slots[slotCount][0] = unitId;
            slotCount++;
            setState(10);
            baseSpeedValue = 0;
            // Speed is one and a half times the base stat; for example, 40 becomes 40*150/100 =
            // 60.
            speed = Beast.calcBaseStat(Fighter.randomStep()) * 150 / 100;
            critBonus = 100;
        }
    }

    public final void release() {
        slots = null;
        slotCount = 0;
    }

    public final void onDone() {
        // Marking every minion done stops its movement in state 10 and makes it a first choice for
        // assignSlot.
        for (int tmp = 0; tmp < slotCount; tmp++) {
            lookup(slots[tmp][0]).getPosition().done = true;
        }
    }

    private static Shooter lookup(int slot) {
        // The blockers entry must be a Shooter, or the cast throws.
        return (Shooter) GameCanvas.blockers[slot];
    }

    /**
     * Picks the first minion whose sprite is done or, if none is, the one with the fewest plays
     * left (the earliest on ties). It then wakes that minion with 2 plays and mode 5, sets its
     * frame and action, places it and shields the player. Nothing happens before any minion has
     * registered.
     */
    private void assignSlot(int dir, int mode, int hitCount, int action) {
        if (slots == null) {
            return;
        }
        int idx = -1;
        int minVal = -1;
        int minIdx = 0;
        for (int tmp = 0; tmp < slotCount; tmp++) {
            Sprite sprite = lookup(slots[tmp][0]).getPosition();
            if (minVal == -1 || minVal > slots[tmp][1]) {
                minVal = slots[tmp][1];
                minIdx = tmp;
            }
            if (sprite.done) {
                idx = tmp;
                break;
            }
        }
        if (idx == -1) {
            idx = minIdx;
        }
        Shooter lg;
        (lg = lookup(slots[idx][0])).activeSlot = idx;
        lg.getPosition().done = false;
        lg.getPosition().setFrame(dir, true);
        lg.setActionType(109);
        slots[idx][1] = 2;
        slots[idx][2] = 5;
        int slot = idx;
        Sprite sprite = lg.getPosition();
        Shooter self = this;
        int slotMode;
        // Mode 1 pins the minion to the player; mode 2 launches it from this actor toward the
        // player at a speed of 4 to 6; modes 3 and 4 start it on this actor; mode 5 puts it at the
        // next summon point.
        switch (slotMode = slots[slot][2]) {
        case 1:
            slots[slot][3] = sprite.x = arena.getPosX();
            slots[slot][4] = sprite.y = arena.getPosY();
            break;
        case 2:
            sprite.x = self.getPosX();
            sprite.y = self.getPosY();
            slots[slot][3] = GameCanvas.angleBetween(sprite, arena.getPosition());
            slots[slot][4] = GameCanvas.randomRange(4, 6);
            break;
        case 3:
            sprite.x = self.getPosX();
            sprite.y = self.getPosY();
            break;
        case 4:
            sprite.x = self.getPosX();
            sprite.y = self.getPosY() + 4;
            break;
        case 5:
            sprite.x = self.positions[self.posIndex][0];
            sprite.y = self.positions[self.posIndex][1];
            self.posIndex++;
            // posIndex cycles 0, 1, 2, 0, so three calls in a row use all three points.
            if (self.posIndex > self.positions.length - 1) {
                self.posIndex = 0;
            }
            break;
        default:
            break;
        }
        GameCanvas.player.setShielded(true);
    }

    public final void setDirection(int direction) {
        // Direction 3 mirrors the sprite and 2 restores it; other values leave flipX alone.
        if (direction == 3) {
            getPosition().flipX = true;
        } else if (direction == 2) {
            getPosition().flipX = false;
        }
    }

    private void setAnimation(int value, int extra) {
        this.phase = value;
        byte val = slotTable[value][0];
        getPosition().setFrame(val, false);
    }

    public final void onIdle() {
        setAnimation(5, 0);
    }

    private void setState(int state) {
        this.prevState = this.aiState;
        this.aiState = state;
    }

    private void updateBehaviour() {
        Shooter self = this;
        int tgtX = self.arena.getPosition().x - 0;
        int tgtY = self.arena.getPosition().y - 0;
        // Straying more than 50 px horizontally from the player starts the walk back (state 4) and
        // restarts its timer; the rest of this call still runs.
        if (self.hasTarget && Math.abs(self.getPosition().x - GameCanvas.player.getPosition().x) > 50) {
            time = System.currentTimeMillis();
            setAnimation(9, 0);
            setState(4);
        }
        int dx = tgtX - self.getPosition().x;
        // The extra 8 shifts the vertical aim.
        int dy = tgtY - self.getPosition().y - 8;
        Shooter actor = self;
        boolean handled;
        decide: {
            if (!self.canThink) {
                handled = true;
            } else {
                // While movement is locked, nothing new starts until getTarget() reports finished.
                // Movement is then unlocked, and after phase 3 the range and counter tests are
                // skipped.
                if (!actor.getCanMove()) {
                    if (!actor.getTarget().finished) {
                        handled = true;
                        break decide;
                    }
                    actor.setCanMove(true);
                    if (actor.phase == 3) {
                        handled = false;
                        break decide;
                    }
                }
                short rangeW = actor.rangeW;
                short rangeH = actor.rangeH;
                // Inside the range box with a counter under 4, the actor plays animation 1 facing
                // direction 2. A counter of 4 or more instead plays animation 3 and arms pending
                // for the summon. Both lock movement until the animation ends.
                if (rangeH > Math.abs(dy) && rangeW > Math.abs(dx) && getCounter() < 4) {
                    actor.setDirection(2);
                    actor.setSteerable(false);
                    actor.setAnimation(1, 0);
                    actor.setCanMove(false);
                    GameCanvas.player.setShielded(true);
                    GameCanvas.player.recordSkill(actor);
                    handled = true;
                } else if (getCounter() >= 4) {
                    resetCounter();
                    actor.setSteerable(false);
                    actor.setDirection(2);
                    actor.setAnimation(3, 0);
                    actor.setCanMove(false);
                    GameCanvas.player.setShielded(true);
                    GameCanvas.player.recordSkill(actor);
                    actor.pending = true;
                    handled = true;
                } else if (getCounter() > 3) {
                    acquireCounter();
                    handled = true;
                } else {
                    handled = false;
                }
            }
        }
        if (!handled) {
            int dist;
            // Example with count reset to 10: unhandled calls that see 10, 9 … 0 only decrement
            // it. The twelfth call sees -1 and, if the player is beyond alertRange, starts
            // animation 2.
            if ((dist = GameCanvas.approxHypot(dx, dy)) > self.alertRange && self.count < 0) {
                self.setAnimation(2, 0);
                self.setCanMove(false);
                self.pending = true;
            }
            self.count--;
        }
        // The summon fires on the last frame of animation 3. Shake and fade start on every such
        // call, but pending lets the point shuffle and minion placement run only once.
        if (phase == 3 && getPosition().frame == getPosition().frameCount() - 1) {
            GameCanvas.startShake(3);
            GameCanvas.startTransition(1, GameCanvas.transitionFade);
            if (phase == 3 && pending) {
                pending = false;
                int length;
                int remaining = length = order.length;
                // move three randomly picked entries of order to its end
                for (int n = 0; n < 3; n++) {
                    // Example: with order 0..7 and a pick of 2, the array becomes 0,1,3,4,5,6,7,2,
                    // and the next pick ranges over 0..6.
                    byte pick = (byte) GameCanvas .randomRange(0, remaining - 1);
                    byte picked = order[pick];
                    System.arraycopy(order, pick + 1, order, pick,
                            length - 1 - pick);
                    order[length - 1] = picked;
                    remaining--;
                }
                // positions must be filled before the calls below, because each mode-5 assignSlot
                // reads the next of them.
                for (int idx = 0; idx < 3; idx++) {
                    positions[idx][0] = positionTable[order[idx + 1]][0];
                    positions[idx][1] = positionTable[order[idx + 1]][1];
                }
                byte byteX = slotTable[7][0];
                assignSlot(byteX, 5, 2, 109); 
                assignSlot(byteX, 5, 2, 109);
                assignSlot(byteX, 5, 2, 109);
                // State 3 holds animation 4 for 1500 ms from time, and then onStart restores the
                // previous state.
                setState(3);
                phase = 4;
                time = System.currentTimeMillis();
            }
        }
        // Spread shot on the last frame of animation 2: one projectile goes straight at the arena
        // target, and the loop's single pass adds one at +45 and one at -45 degrees.
        if (phase == 2 && pending && getPosition().frame == getPosition().frameCount() - 1) {
            pending = false;
            GameCanvas.player.setShielded(true);
            GameCanvas.player.recordSkill(this);
            GameCanvas.projectiles.spawn(this, getBodyX(), getBottomEdge(),
                    GameCanvas.angleBetween(getPosition(),
                            arena.getPosition()), 5, level, getPosition().painter);
            for (int idx = 1; idx < 2; idx++) {
                GameCanvas.projectiles.spawn(this, getBodyX(), getBottomEdge(),
                        GameCanvas.angleBetween(getPosition(),
                                arena.getPosition()) + 45, 5, level, getPosition().painter);
                GameCanvas.projectiles.spawn(this, getBodyX(), getBottomEdge(),
                        GameCanvas.angleBetween(getPosition(),
                                arena.getPosition()) - 45, 5, level, getPosition().painter);
            }
        }
        // Any finished animation returns to animation 0; after a shot, the countdown also restarts
        // from countInit.
        if (getPosition().finished) {
            getPosition().finished = false;
            if (phase == 2) {
                setAnimation(0, 0);
                count = countInit;
            } else {
                setAnimation(0, 0);
            }
        }
    }

    public final void onStart() {
        switch (aiState) {
        case 1:
            // Below half health (for example, hp 49 of 100, since 100 >> 1 = 50), the actor
            // switches to state 2 and sets countInit to 0. After each shot, the next one can then
            // start on the second unhandled call.
            if (hp < getMaxHp() >> 1) {
                setState(2);
                countInit = 0;
            }
            updateBehaviour();
            return;
        case 2:
            // State 2 only runs updateBehaviour, through the call after the switch.
            break;
        case 3:
            if (GameCanvas.frameTime - time > 1500L) {
                resetCounter();
                // aiState is set directly, so prevState keeps its earlier value.
                aiState = prevState;
            }
            setAnimation(4, 0);
            if (getPosition().finished) {
                pendingHits--;
                getPosition().finished = false;
            }
            return;
        case 4: {
            // The actor returns to state 1 only while within 3000 ms of time and within 50 px of
            // the player. Otherwise setPosX gets -5 when this actor is right of the player and 5
            // when it is not, and then updateBehaviour runs.
            if (GameCanvas.frameTime - time <= 3000L
                    && Math.abs(getPosition().x - GameCanvas.player.getPosition().x) <= 50) {
                setState(1);
                break;
            }
            Shooter self;
            if ((self = this).getPosition().x
                    - GameCanvas.player.getPosition().x > 0) {
                self.setPosX(-5);
            } else if (self.getPosition().x
                    - GameCanvas.player.getPosition().x <= 0) {
                self.setPosX(5);
            }
            break;
        }
        case 10: {
            Shooter self = this;
            Sprite target;
            // A minion moves only while it holds a slot and its sprite is not done.
            if (self.activeSlot >= 0
                    && !(target = lookup(slots[self.activeSlot][0]).getPosition()).done) {
                int slot = self.activeSlot;
                Sprite sprite = target;
                int mode;
                switch (mode = slots[slot][2]) {
                case 1:
                    if (sprite.finished) {
                        sprite.x = arena.getPosX();
                        sprite.y = arena.getPosY() + 1;
                    }
                    break;
                case 2: {
                    // Mode 2 advances along the stored angle; for example, speed 5 and a cosDeg of
                    // 50 give stepX = 5*50/100 = 2. y is subtracted because screen y grows
                    // downward.
                    int stepX = slots[slot][4] * GfxUtil
                            .cosDeg(slots[slot][3])
                            / 100;
                    int stepY = slots[slot][4] * GfxUtil
                            .sinDeg(slots[slot][3])
                            / 100;
                    sprite.x += stepX;
                    sprite.y -= stepY;
                    break;
                }
                case 3: {
                    // Mode 3 homes on the target, re-aiming on every call at a fixed speed of 4.
                    int angle = GameCanvas.angleBetween(sprite, arena.getPosition());
                    int stepX = (4 * GfxUtil.cosDeg(angle)) / 100;
                    int stepY = (4 * GfxUtil.sinDeg(angle)) / 100;
                    sprite.x += stepX;
                    sprite.y -= stepY;
                    break;
                }
                default:
                    break;
                }
                // Each finished play uses up one of the plays set by assignSlot; with 2, the
                // minion plays twice, is then marked done, and activeSlot goes back to -1.
                if (target.finished) {
                    target.finished = false;
                    slots[self.activeSlot][1]--;
                    if (slots[self.activeSlot][1] < 1) {
                        target.done = true;
                        self.activeSlot = -1;
                    }
                }
            }
            // Minions return here without running updateBehaviour.
            return;
        }
        default:
            return;
        }
        updateBehaviour();
    }
}
