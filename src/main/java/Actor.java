/**
 * Runs a soldier's weapon: its level, energy ammo, fire cycle and on-screen sway. setup seeds the
 * fields and update, called once per frame, advances a pending level switch, the fire cycle and
 * the sway angles. tryFire starts a shot only when no switch animation is running and the cycle is
 * idle, spending energy, or health at level 0. render draws the sprite offset by the same timer
 * that drives the level switch and by the sway angles.
 */
public final class Actor {

    /**
     * Indexed by level 0 to 3; level 0 pays for shots with health instead, so its -1 entries go
     * unused there.
     */
    protected static final int[] levelCosts = { -1, 1, 1, 3 };
    /**
     * Maximum energy is capacity times multiplier: 8 * 3 = 24 at level 1, 5 * 5 = 25 at level 2,
     * 27 * 7 = 189 at level 3.
     */
    protected static final int[] levelCapacities = { -1, 8, 5, 27 };
    protected static final int[] levelMultipliers = { -1, 3, 5, 7 };
    /**
     * Milliseconds spent in state 1 (firing) and then state 2 (recovering), per level.
     */
    private static final int[] stateOneTimes = { 150, 300, 500, 100 };
    private static final int[] stateTwoTimes = { 160, 200, 600, 300 };
    /**
     * Both ranges come from the smaller screen side, 176: 176 / 15 = 11 and 176 / 20 = 8 pixels.
     */
    private static final int swayRange = GameUtil.min(205, 176) / 15;
    private static final int agentSwayRange = GameUtil.min(205, 176) / 20;

    protected int energy;
    int level;
    Soldier owner;
    /**
     * A pending level that update applies once timer has counted 1000 ms down to 0.
     */
    private int targetLevel;
    private int timer;
    /**
     * Fire cycle: 0 ready, 1 firing, 2 recovering.
     */
    int state;
    private int stateTimer;
    /**
     * Its parity picks which of the two level 0 guns fires and shows its firing frame.
     */
    private int shotCount;
    private int swayTimer;
    private int swayAngleX;
    private int swayAngleY;

    public final void setup(Soldier owner, int targetLevel) {
        this.owner = owner;
        this.energy = 0;
        this.state = 0;
        this.stateTimer = 0;
        this.level = targetLevel;
        this.targetLevel = targetLevel;
        // Since level already equals targetLevel, no switch starts; this only grants the starting
        // energy, e.g. level 1 gets 2 * 8 = 16 of 24.
        this.setLevel(targetLevel);
    }

    public final void setLevel(int targetLevel) {
        // Only a higher level schedules a switch; a lower or equal one leaves level alone and just
        // adds energy.
        if (targetLevel > this.level && level != targetLevel) {
            this.targetLevel = targetLevel;
            this.timer = 1000;
        }
        if (levelCapacities[targetLevel] != -1) {
            // Adds twice the level's capacity, e.g. 54 at level 3, capped at that level's maximum.
            this.addEnergy(targetLevel, 2 * levelCapacities[targetLevel]);
        }
    }

    public final void addEnergy(int level, int amount) {
        // The cap comes from the level passed in, not from the current level.
        this.energy = GameUtil.clamp(this.energy + amount, 0, levelCapacities[level] * levelMultipliers[level]);
    }

    public final boolean canRefill() {
        return this.energy < levelCapacities[this.level] * levelMultipliers[this.level];
    }

    public final boolean isLevelBelow(int level) {
        return this.level < level;
    }

    // Eases a fixed-point angle back toward 0 or 180 degrees.
    private static int decay(int value) {
        // Angles are degrees times 65536: 5898240 is 90, 11796480 is 180, 17694720 is 270,
        // 23592960 is 360, which normalizes to 0. Each quadrant moves at 300 degrees per second
        // toward its nearer rest angle, e.g. 12 degrees in a 40 ms frame, and stops there without
        // overshooting.
        if (value == 0 || value == 11796480) {
            return value;
        }
        if (value < 5898240) {
            return GameUtil.normalizeAngle(GameUtil.max((int)(value - 3 * 6553600L * GameUtil.getFrameStep() / 1000L), 0));
        }
        if (value < 11796480) {
            return GameUtil.normalizeAngle(GameUtil.min((int)(value + 3 * 6553600L * GameUtil.getFrameStep() / 1000L), 11796480));
        }
        if (value < 17694720) {
            return GameUtil.normalizeAngle(GameUtil.max((int)(value - 3 * 6553600L * GameUtil.getFrameStep() / 1000L), 11796480));
        }
        return GameUtil.normalizeAngle(GameUtil.min((int)(value + 3 * 6553600L * GameUtil.getFrameStep() / 1000L), 23592960));
    }

    public final void update() {
        // A pending switch waits 1000 ms, swaps the level and then restarts the timer, so render
        // slides the old sprite out and the new one back in; tryFire stays blocked until the timer
        // reaches 0.
        if (this.targetLevel != this.level) {
            this.timer -= GameUtil.getFrameStep();
            if (this.timer <= 0) {
                this.level = this.targetLevel;
                this.timer = 1000;
            }
        } else if (this.timer > 0) {
            this.timer -= GameUtil.getFrameStep();
            if (this.timer <= 0) {
                this.timer = 0;
            }
        }
        // For example, a level 2 shot holds state 1 for 500 ms and state 2 for 600 ms before
        // another shot is allowed.
        switch (this.state) {
            case 1:
                this.stateTimer += GameUtil.getFrameStep();
                if (this.stateTimer > stateOneTimes[this.level]) {
                    this.state = 2;
                    this.stateTimer = 0;
                }
                break;
            case 2:
                this.stateTimer += GameUtil.getFrameStep();
                if (this.stateTimer > stateTwoTimes[this.level]) {
                    this.state = 0;
                    this.stateTimer = 0;
                }
                break;
        }
        Soldier humanPlayer = GameUtil.getPlayer().getOwner();
        Actor2 target = humanPlayer.target;
        // While the player's soldier has a target, X tracks the target's screen direction, asin(x
        // / z) plus 90 degrees, and Y eases to rest; the early return keeps swayTimer from
        // counting down.
        if (target != null) {
            int[] targetPos = target.getScreenPos();
            this.swayAngleX = GameUtil.normalizeAngle(GameUtil.arcSinFixed(GameUtil.divFixed(targetPos[0], targetPos[2])) + 90 * 65536);
            this.swayAngleY = decay(this.swayAngleY);
            return;
        }
        if (this.swayTimer > 0) {
            this.swayTimer -= GameUtil.getFrameStep();
            // While swayTimer runs both angles spin: X at 6 * 40 = 240 degrees per second and Y at 180
            // degrees per second.
            this.swayAngleX = GameUtil.normalizeAngle((int)(this.swayAngleX + 6 * 2621440L * GameUtil.getFrameStep() / 1000L));
            this.swayAngleY = GameUtil.normalizeAngle((int)(this.swayAngleY + 11796480L * GameUtil.getFrameStep() / 1000L));
        } else {
            this.swayAngleX = decay(this.swayAngleX);
            this.swayAngleY = decay(this.swayAngleY);
        }
    }

    public final void tryFire() {
        if (this.timer <= 0 && this.state == 0) {
            boolean canFire;
            // A level 0 shot needs more than 5 health and costs 5, so firing never takes health to
            // 0.
            if (this.level == 0) {
                canFire = (this.state == 0 && this.owner.health > 5);
            } else {
                // AI-driven owners fire with no energy and, as checked below, spend none.
                canFire = (this.state == 0 && (this.energy > 0 || this.owner.isAiDriven()));
            }
            if (canFire) {
                this.state = 1;
                this.stateTimer = 0;
                if (!this.owner.isAiDriven()) {
                    this.addEnergy(this.level, -levelCosts[this.level]);
                }
                if (this.level == 0) {
                    GameUtil.markHealthChange(this.owner.health);
                    this.owner.health -= 5;
                    // shotCount is incremented before its parity is taken, so consecutive shots
                    // alternate between the two guns.
                    Missile.fire(this, (++this.shotCount) % 2 == 0);
                } else {
                    Missile.fireInstant(this, this.level);
                }
            }
        }
    }

    public final void startSway() {
        this.swayTimer = 200;
    }

    public final void render() {
        if (!GameUtil.getPlayer().isBusy()) {
            boolean firing = this.state == 1;
            int spriteId = 37 + this.level;
            int spriteIndex = GameUtil.loadImage(spriteId);
            int frame = GameUtil.getFrameHandle(spriteIndex, firing ? 1 : 0);
            int slideX = 0, slideY = 0;
            if (this.timer > 0) {
                if (this.targetLevel != this.level) {
                    // During a pending switch the offset grows toward the full sprite size, e.g.
                    // width 60 with timer 250 gives 60 - 15 = 45 pixels; after the swap it shrinks
                    // back to 0.
                    slideX = GameUtil.getImageWidth(spriteIndex) - this.timer * GameUtil.getImageWidth(spriteIndex) / 1000;
                    slideY = GameUtil.getImageHeight(spriteIndex) - this.timer * GameUtil.getImageHeight(spriteIndex) / 1000;
                } else {
                    slideX = this.timer * GameUtil.getImageWidth(spriteIndex) / 1000;
                    slideY = this.timer * GameUtil.getImageHeight(spriteIndex) / 1000;
                }
            }
            int shiftX = slideX;
            int shiftY = slideY;
            int range = (GameUtil.controlled.type == 2 && GameUtil.controlled.variant == 0) ? agentSwayRange : swayRange;
            // Because sin ranges from -1 to 1, the shift ranges from 0 to 2 * range pixels.
            shiftX += range * (65536 + GameUtil.sinFixed(this.swayAngleX)) >> 16;
            shiftY += range * (65536 + GameUtil.sinFixed(this.swayAngleY)) >> 16;
            int tint = GameUtil.getBrightness(this.owner.tileIndex);
            if (this.level == 0) {
                boolean leftFiring = firing && this.shotCount % 2 == 0;
                boolean rightFiring = firing && this.shotCount % 2 != 0;
                int leftFrame = GameUtil.getFrameHandle(spriteIndex, leftFiring ? 1 : 0);
                int rightFrame = GameUtil.getFrameHandle(spriteIndex, rightFiring ? 1 : 0);
                // Both guns sit at the bottom of the 176 by 205 screen; the mirrored left copy is
                // drawn at -shiftX, so sway pushes the two guns outward together.
                GameUtil.drawSprite(176 - GameUtil.getTileWidth(rightFrame) + shiftX, 205 - GameUtil.getTileHeight(rightFrame) + shiftY, rightFrame, GameUtil.modelSprites[spriteIndex], tint, false);
                GameUtil.drawSprite(-shiftX, 205 - GameUtil.getTileHeight(leftFrame) + shiftY, leftFrame, GameUtil.modelSprites[spriteIndex], tint, true);
            } else {
                GameUtil.drawSprite(176 - GameUtil.getTileWidth(frame) + shiftX, 205 - GameUtil.getTileHeight(frame) + shiftY, frame, GameUtil.modelSprites[spriteIndex], tint, false);
            }
        }
    }
}
