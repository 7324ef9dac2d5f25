/** A combat unit, driven either by player input or by the AI. */
class Soldier extends Actor2 {

    /**
     * Sight ranges in fixed point (16 fraction bits) for the idle and the alerted
     * AI phase; index 1 is used against a type 0 target, index 0 otherwise.
     */
    private static int[] walkRanges = {0x10 << 16, 0x08 << 16};
    /**
     * Alerted-phase sight ranges, picked by the same target index as walkRanges; 0x31 << 14 is
     * 12.25 units in 16.16 fixed point.
     */
    private static final int[] runRanges = {0x18 << 16, 0x31 << 14};
    /** Ranges within which the target is noticed regardless of facing. */
    private static final int[] walkNearRanges = {0x60 << 12, 0x40 << 12};
    /**
     * Alerted-phase ranges within which the target is noticed regardless of facing; 0x60 << 12 is
     * 6 units.
     */
    private static final int[] runNearRanges = {0x08 << 16, 0x60 << 12};

    /**
     * Sprite setup per unit type, 3 entries per type passed to initSprite. -1 = no
     * sprite.
     */
    private static final int[] unitLayouts = {-1, -1, -1, 27, -1, 41, 27, 23, 41, 28, -1, 42, 28, 24, 42, 28, 25, 42, 29,
            -1, 43, 29, 26, 43};

    /** Effect type spawned on death for each unit (-1 = none). */
    private static final int[] deathEffects = {-1, 0, 1, 2, 3, 4, 5, 6};

    /** Starting health per unit type. Entry 0 is also the cap when healing. */
    public static final int[] baseHealth = {100, 100, 150, 100, 130, 150, 140, 180};
    /**
     * Engage behaviour per unit type: {distance code, 1 = flank sideways}.
     */
    private static final int[] commandTable = {-1, -1,
            1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 2, 1, 3, 1};
    /** Movement speed per unit type: {normal, fast}. */
    private static int[] speedTable = {
            0x6c << 12, 0x6c << 12, 0x22 << 12, 0x44 << 12, // type 0: same speed in both modes
            0x22 << 12, 0x44 << 12, 0x22 << 12, 0x44 << 12, 0x22 << 12, 0x44 << 12,
            0x22 << 12, 0x44 << 12, 0x22 << 12, 0x44 << 12, 0x22 << 12, 0x44 << 12};
    /** Loadout index per unit type, passed to Actor.setup. */
    private static int[] weaponLevels = {0, 2, 2, 1, 1, 1, 3, 3};
    /**
     * Sprite row per facing sector (0=behind...4=front); sectors 5-7 reuse rows
     * 3-1 mirrored.
     */
    private static final int[] frameOffsets = {0, 1, 2, 3, 4, 3, 2, 1};
    /** Whether the sprite is drawn horizontally flipped, per facing sector. */
    private static boolean[] mirrorFlags = {false, false, false, false, false, true, true, true};

    /**
     * 1 = driven by player input (orders), 0 = driven by the AI.
     */
    public int moveState;

    /** Tile in front of the unit that can be triggered, or -1. */
    public int targetId;

    /** Set once the current target tile has been triggered. */
    public boolean targetUsed;

    /** Weapon state of this unit. */
    public Actor behavior;

    /** Current health. */
    public int health;

    /** Stun counter; when it drops to zero the unit enters state 3. */
    public int stunCounter;

    /** Remaining time of the hurt display, in ms. */
    public int hurtTimer;

    protected int rank;
    /**
     * AI phase: 0 = inactive, 1 = idle, 2 = alerted, 3 = engaging the player.
     */
    public int aiPhase;
    /**
     * Time spent in the current AI phase, in ms.
     */
    private int phaseTimer;
    /**
     * Current move destination, or null.
     */
    private int[] waypoint;
    /**
     * Position to return to when the AI gives up an alert.
     */
    private int[] route;
    /**
     * Time since the heading towards the waypoint was last recomputed.
     */
    private int waypointTimer;
    /**
     * Alternates the side used for flanking. Incremented on each use.
     */
    private int sideToggle;

    /** Sets unit type and initializes sprite, health and weapons. */
    public final void setUnitType(int type) {
        // The leading 2 is the actor type that tick() checks when scanning for visible soldiers.
        init(2, type);
        // Each type owns three consecutive entries, so type 2 reads indices 6, 7 and 8.
        if (unitLayouts[type * 3] != -1) {
            initSprite(unitLayouts[type * 3], unitLayouts[type * 3 + 1], 0x01 << 12, unitLayouts[type * 3 + 2]);
        } else {
            // Flag 0x40 marks the unit as having no sprite.
            flags |= 0x40;
        }
        size = 0x01 << 16;
        height = 0x04 << 16;
        setState(0);
        // Health and the stun counter both start at the type's base health, so a fresh unit takes
        // several hits before a stun.
        health = baseHealth[variant];
        stunCounter = baseHealth[variant];
        behavior = new Actor();
        GameUtil.resetSoldier(this);
    }

    /**
     * Places the unit on the map with the given position, heading and type.
     */
    public final void spawnAt(int posX, int posZ, int facing, int unitType) {
        setUnitType(unitType);
        // behavior is created in setUnitType, so setup must follow it.
        behavior.setup(this, weaponLevels[variant]);
        position[0] = posX;
        position[2] = posZ;
        heading = facing;
        // relocate() needs the new position and heading to pick the tile in front and snap to the
        // ground.
        relocate();
        moveState = 0;
        aiPhase = 1;
        phaseTimer = 0;
        // Clears any waypoint left over from an earlier spawn.
        setWaypoint(null);
        // The spawn point becomes the return position for when an alert is given up.
        route = GameUtil.copyArray(position);
        targetUsed = false;
    }

    /** Returns true while the unit is dying. */
    public final boolean isDead() {
        return phase == 2;
    }

    /** Checks if unit can perform an action. Type 0 checks hasRank; others always may. */
    public final boolean canPerform(int rankRequired) {
        if (variant != 0) {
            return true;
        }
        if (rankRequired == 1) {
            // Only type 0 units are checked, and they must be Follower instances for these casts
            // to hold.
            return GameUtil.isMasked((Follower) this, 1);
        }
        if (rankRequired == 2) {
            return GameUtil.isMasked((Follower) this, 2);
        }
        return true;
    }

    /**
     * True while the unit is AI driven (moveState 0).
     */
    public final boolean isAiDriven() {
        return moveState == 0;
    }

    /** Returns true if the player currently controls this unit. */
    public final boolean isPlayerControlled() {
        // Type 0 units never count as player controlled, even when they are the player's owner.
        if (variant != 0 && GameUtil.getPlayer() != null && this == GameUtil.getPlayer().getOwner()) {
            return true;
        }
        return false;
    }

    /** Returns the player if this unit is the one under control, else null. */
    private Follower getControllingPlayer() {
        if (isPlayerControlled()) {
            return GameUtil.getPlayer();
        }
        return null;
    }

    /** Sets the hurt timer, lowers the stun counter and alerts nearby units. */
    public final void takeStunHit() {
        // Dying and stunned units ignore hits, so a stun cannot be stacked or refreshed.
        if (isDead() || phase == 3) {
            return;
        }
        hurtTimer = 200;
        // An idle-phase unit is caught off guard: its counter is zeroed, so the next step stuns it
        // at once.
        if (aiPhase == 1) {
            stunCounter = 0;
        }
        // Each hit costs 45 points; a unit starting at 100 is stunned on the third hit.
        stunCounter -= 45;
        if (stunCounter <= 0) {
            setState(3);
        }
        // alertNearby runs on every accepted hit, including the one that stuns.
        alertNearby(true);
    }

    /** Applies damage. Triggers death at zero HP. */
    public final void takeDamage(Soldier attacker, int damage) {
        // An AI unit that is hit marks itself provoked (0x02) and heads for the attacker before
        // damage is checked, so even zero damage alerts it.
        if (isAiDriven()) {
            flags |= 0x02;
            // The global forced flag is raised only when flag 0x04 is clear.
            alertTo(positionOf(attacker), (flags & 0x04) == 0);
        }
        if (damage <= 0 || isDead()) {
            return;
        }
        // When the hit unit is the player's owner, damage is dropped entirely while an overlay is
        // showing.
        if (this == GameUtil.getPlayer().getOwner()) {
            boolean noOverlays = (GameUtil.mode != 0 || !GameUtil.isCheatOn(0))
                    && (GameUtil.stateFlags & 0xf0) == 0;
            if (!noOverlays) {
                return;
            }
            GameUtil.markHealthChange(health);
            // Targets are refreshed only on the first hit after the hurt display has run out.
            if (hurtTimer <= 0) {
                GameUtil.vibrate();
            }
        }
        // Health is clamped at zero, so die() runs exactly once from here; a dead unit returns
        // early above.
        health = GameUtil.max(health - damage, 0);
        hurtTimer = 200;
        if (health == 0) {
            die();
        }
    }

    /** Notifies owner and transitions to DIE state. */
    private void die() {
        if (this == GameUtil.getPlayer().getOwner()) {
            GameUtil.setHold(false);
        }
        setState(2);
    }

    /**
     * Checks line of sight and range to another unit. Returns false if blocked.
     */
    private boolean canReach(Soldier other, int maxRange) {
        // Units on tiles that block each other never see each other, whatever the distance.
        if (GameUtil.isOccluded(terrainId, other.terrainId)) {
            return false;
        }
        // While mode 1 is active, the player's owner cannot be seen.
        if (GameUtil.isCheatOn(1) && other == GameUtil.getPlayer().getOwner()) {
            return false;
        }
        int myX = position[0];
        int myZ = position[2];
        int otherX = other.position[0];
        int otherZ = other.position[2];
        int effectiveRange = GameUtil.squareFixed(maxRange);
        int dx = otherX - myX;
        int dz = otherZ - myZ;
        if (GameUtil.lengthSquared(dx, dz) > effectiveRange) {
            return false;
        }
        // Sets the query mode for the line test that follows; the other callers use different
        // modes.
        GameUtil.setCollisionMode(3, 0);
        if (GameUtil.isLineBlocked(myX, myZ, otherX, otherZ)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if this unit may target the other. A type 0 target is only
     * taken on when movement is forced or this unit was provoked.
     */
    private boolean canTarget(Soldier other) {
        // Type 0 targets are always allowed; other targets only while movement is forced or this
        // unit was provoked.
        if (other.variant != 0 && !GameUtil.forcedMove && (flags & 0x02) == 0) {
            return false;
        }
        return true;
    }

    /** Switches to the alerted phase and heads for dest; forceMove sets the global forced flag. */
    private void alertTo(int[] dest, boolean forceMove) {
        // Only the first call leaves the idle phase; the return point is the current waypoint if
        // there is one, so a patrol resumes where it was heading.
        if (aiPhase == 1) {
            aiPhase = 2;
            phaseTimer = 0;
            route = GameUtil.copyArray(waypoint != null ? waypoint : position);
            // The alert script runs only with flag 0x01 set and a non-zero script id.
            if ((flags & 0x01) != 0 && scriptIds[0] != 0) {
                GameUtil.startScript(scriptIds[0]);
            }
        }
        // An engaging unit keeps its own flank waypoint instead of being redirected.
        if (aiPhase != 3) {
            waypoint = dest;
        }
        if (forceMove) {
            GameUtil.forcedMove = true;
        }
        // Alerts spread in a chain: each newly alerted unit alerts its own neighbours, but only
        // idle-phase units react, so the chain ends.
        alertNearby(true);
    }

    /** Alerts idle AI units within 20 units that can reach this unit. */
    public final void alertNearby(boolean force) {
        // Sets the query mode before the neighbour search; the mode values are only meaningful to
        // the shared helpers.
        GameUtil.setCollisionMode(0, 2);
        GameUtil.setExcludedUnit(this);
        // Radius 0x14 << 16 is 20 units in 16.16 fixed point.
        Actor2[] nearby = GameUtil.findUnitsNear(position[0], position[2], 0x14 << 16);
        // Walks the array backwards, and null entries are skipped.
        int index = nearby.length;
        while (--index >= 0) {
            Actor2 other = nearby[index];
            if (other == null) {
                continue;
            }
            // Player-driven units are never redirected by alerts.
            if (!((Soldier) other).isAiDriven()) {
                continue;
            }
            if (!((Soldier) other).canReach(this, 0x14 << 16)) {
                continue;
            }
            // Checked again because canReach changes the shared query mode.
            if (!((Soldier) other).isAiDriven()) {
                continue;
            }
            // Units already alerted or engaging are skipped, which also prevents endless
            // recursion.
            if (((Soldier) other).aiPhase > 1) {
                continue;
            }
            ((Soldier) other).alertTo(positionOf(this), true);
        }
    }

    /** Creates a 3D position copy from an Actor2. */
    private static int[] positionOf(Actor2 actor) {
        // Returns a fresh array, so a later move of the actor does not change the stored
        // destination.
        return new int[]{actor.position[0], actor.position[1], actor.position[2]};
    }

    /** Sets the move destination (null = none) and resets the waypoint timer. */
    public final void setWaypoint(int[] waypoint) {
        this.waypoint = waypoint;
        waypointTimer = 0;
    }

    /** Sets the input bits handled by the next update. */
    public final void setOrders(int orderBits) {
        orders = orderBits;
    }

    private int orders;
    Soldier target;

    /** Returns the duration in ms of animation 4, played at 12 frames per second. */
    private final int getAnimDuration(int type) {
        // Frame count times 1000 over 12 fps; with 24 frames this is 2000 ms.
        return 1000 * GameUtil.getTileStart(overlayId, 0x04) / 0x0c;
    }

    /**
     * Advances state timers, handles the end of dying, triggers tiles for AI
     * units and, for player-driven units, picks a visible target and collects
     * pickups.
     */
    private void tick() {
        if (hurtTimer > 0) {
            hurtTimer -= GameUtil.getFrameStep();
        }
        // elapsed counts time in the current state; setState is expected to reset it.
        switch (phase) {
            case 0:
                elapsed += GameUtil.getFrameStep();
                break;
            case 1:
                elapsed += GameUtil.getFrameStep();
                break;
            case 2: {
                elapsed += GameUtil.getFrameStep();
                // The dying animation plays out in full before the unit is removed.
                if (elapsed < getAnimDuration(0x04)) {
                    break;
                }
                // Type 0 units and the player's leader are not removed; their death is handed to
                // the player as a hit instead.
                if (variant == 0 || GameUtil.getPlayer().leader == this) {
                    // Only the frame that ends the animation hands the death on, so the restart
                    // takes one timer slot rather than one a frame.
                    if (elapsed - GameUtil.getFrameStep() < getAnimDuration(0x04)) {
                        GameUtil.scheduleRespawn(GameUtil.getPlayer(), 2000, scriptIds[0]);
                    }
                    break;
                }
                GameUtil.removeActor(this);
                if (deathEffects[variant] != -1) {
                    GameUtil.addActor(new Projectile(position[0], position[2], heading, deathEffects[variant]));
                }
                Actor2 pickup = new Actor2();
                // The dropped pickup follows the selected weapon: weapon 1 drops pickup 2, weapon
                // 2 drops pickup 0 and weapon 3 drops pickup 1; any other weapon drops an
                // uninitialised Actor2.
                if (behavior.level == 1) {
                    pickup.spawnAt(position[0], position[2], 2);
                } else if (behavior.level == 2) {
                    pickup.spawnAt(position[0], position[2], 0);
                } else if (behavior.level == 3) {
                    pickup.spawnAt(position[0], position[2], 1);
                }
                GameUtil.addActor(pickup);
                if (scriptIds[0] != 0) {
                    GameUtil.startScript(scriptIds[0]);
                }
                break;
            }
            case 3:
                elapsed += GameUtil.getFrameStep();
                // A stun lasts 5000 ms.
                if (elapsed >= 5000) {
                    setState(0);
                    if (isAiDriven()) {
                        // After recovering, an AI-driven unit is alerted with no destination; the
                        // global forced flag is raised only if it was provoked.
                        alertTo(null, (flags & 0x02) != 0);
                    }
                }
                break;
        }
        if (isDead()) {
            return;
        }
        if (isAiDriven()) {
            // AI units trigger the tile in front of them on their own; player-driven units need
            // order bit 0x200.
            if (targetId != -1 && GameUtil.canActivate(this, targetId)) {
                tryTile(targetId);
            }
        } else {
            if (variant == 0) {
                // Type 0 units never auto-target.
                target = null;
            } else if (target == null) {
                // The weapon's value from Missile.weaponRanges serves as the furthest screen depth; it
                // shrinks as closer targets are found, so the nearest visible one wins.
                int maxDepth = Missile.weaponRanges[behavior.level];
                int actorCount = GameUtil.actorCount;
                int[] screenPos;
                int screenX;
                while (--actorCount >= 0) {
                    Actor2 actor2 = GameUtil.actors[actorCount];
                    // Only type 2 actors other than this one and not of type 0, at least 2 units
                    // in front of the camera, are candidates.
                    if (actor2.type != 2 || actor2 == this || actor2.variant == 0 || (screenPos = actor2.getScreenPos())[2] < 0x02 << 12 || screenPos[2] >= maxDepth) {
                        continue;
                    }
                    // Projects to a screen column (88 is the centre); only columns 45 to 131 count
                    // as aimable.
                    if ((screenX = (GameUtil.divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88) > 44 && screenX < 0x84) {
                        GameUtil.setCollisionMode(6, 0);
                        if (!GameUtil.isLineBlocked(position[0], position[2], actor2.position[0], actor2.position[2])) {
                            target = (Soldier) actor2;
                            maxDepth = screenPos[2];
                        }
                    }
                }
            } else {
                int maxDepth = Missile.weaponRanges[behavior.level];
                int[] screenPos;
                int screenX;
                // A kept target is dropped once it leaves the depth range or the aim window, or
                // the line to it is blocked.
                if ((screenPos = target.getScreenPos())[2] < 0x02 << 12 || screenPos[2] >= maxDepth) {
                    target = null;
                } else {
                    if ((screenX = (GameUtil.divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88) < 44 || screenX > 0x84) {
                        target = null;
                    } else {
                        GameUtil.setCollisionMode(6, 0);
                        if (GameUtil.isLineBlocked(position[0], position[2], target.position[0], target.position[2])) {
                            target = null;
                        }
                    }
                }
            }
            // Pickup search within the unit's own size.
            GameUtil.setCollisionMode(0, 1);
            Actor2 pickup = GameUtil.findUnitNear(position[0], position[2], size);
            if (pickup != null) {
                int pickupType = pickup.variant;
                boolean collect;
                if (isDead()) {
                    collect = false;
                } else {
                    // Weapon and ammo pickups are only for non-type-0, player-driven units; health
                    // (type 3) is only for type 0 units; type 4 is taken by anyone.
                    boolean eligible = variant != 0 && !isAiDriven();
                    if (pickupType == 0) {
                        collect = eligible && (behavior.isLevelBelow(2) || behavior.canRefill());
                    } else if (pickupType == 1) {
                        collect = eligible && (behavior.isLevelBelow(3) || behavior.canRefill());
                    } else if (pickupType == 2) {
                        collect = eligible && behavior.canRefill();
                    } else if (pickupType == 3) {
                        collect = variant == 0;
                    } else if (pickupType == 4) {
                        collect = true;
                    } else {
                        collect = false;
                    }
                }
                if (collect) {
                    if (pickup.variant == 0) {
                        behavior.setLevel(2);
                        GameUtil.setMessage(GameUtil.getString(0x14));
                    } else if (pickup.variant == 1) {
                        behavior.setLevel(3);
                        GameUtil.setMessage(GameUtil.getString(0x15));
                    } else if (pickup.variant == 2) {
                        // Ammo refills the selected weapon to two clips.
                        behavior.addEnergy(behavior.level, 2 * Actor.levelCapacities[behavior.level]);
                        GameUtil.setMessage(GameUtil.getString(0x16));
                    } else if (pickup.variant == 3) {
                        GameUtil.markHealthChange(health);
                        // Healing adds 20 but never above baseHealth[0] (100), even for types with
                        // more starting health.
                        health = GameUtil.min(baseHealth[0], health + 20);
                        GameUtil.setMessage(GameUtil.getString(0x17));
                    }
                    if (pickup.scriptIds[0] != 0) {
                        GameUtil.startScript(pickup.scriptIds[0]);
                    }
                    GameUtil.removeActor(pickup);
                }
            }
        }
    }

    /** Triggers the given tile and marks it done on success. */
    private void tryTile(int tile) {
        // targetUsed is set only when the trigger succeeds, so a failed try may be repeated.
        if (tile == -1 || !GameUtil.activateTrigger(this, tile)) {
            return;
        }
        targetUsed = true;
    }

    /** Places the camera at this unit's eye position. */
    public void placeCamera() {
        if (hurtTimer > 0) {
            GameUtil.stateFlags |= 0x04;
        }
        System.arraycopy(position, 0, GameUtil.viewPos, 0, 3);
        // Eye height is 0x2e << 12 (11.5 units) standing and 2.5 units when dead.
        GameUtil.viewPos[1] += isDead() ? 0x0a << 12 : 0x2e << 12;
        GameUtil.viewPitch = 0;
        GameUtil.viewYaw = heading;
        GameUtil.updateCamera();
    }

    /** Handles a scripted event with its argument. */
    public final void onScriptEvent(int event, int arg) {
        switch (event) {
            case 0:
                die();
                break;
            case 1: {
                Actor2 actor2;
                if ((actor2 = GameUtil.findActorById(arg)) == null) {
                    return;
                }
                setWaypoint(new int[]{actor2.position[0], actor2.position[1], actor2.position[2]});
                break;
            }
            case 2: {
                Actor2 actor2;
                // Unlike event 1, a missing actor is not checked for here.
                System.arraycopy((actor2 = GameUtil.findActorById(arg)).position, 0, position, 0, 3);
                heading = actor2.heading;
                relocate();
                break;
            }
            case 3: {
                Actor2 actor2 = GameUtil.findActorById(arg);
                ((Follower) this).takeOver((Soldier) actor2);
                break;
            }
            case 4:
                GameUtil.startRelease((Follower) this);
                break;
        }
    }

    /** Main update loop. Handles player movement and AI behavior. */
    public void update() {
        super.update();
        behavior.update();
        if (isDead()) {
            tick();
            return;
        }
        if (moveState == 1) {
            if (phase != 3) {
                int turnRate = 0;
                int orders = this.orders;
                int stepX;
                int stepZ;
                // Bits 0x80 and 0x40 turn at 120 degrees per second, bits 0x08 and 0x04 at 60, and
                // bits 0x20 and 0x10 at 120; opposing bits cancel.
                if ((orders & 0x80) != 0) {
                    turnRate += 0x78 << 16;
                }
                if ((orders & 0x40) != 0) {
                    turnRate -= 0x78 << 16;
                }
                if ((orders & 0x08) != 0) {
                    turnRate += 0x3c << 16;
                }
                if ((orders & 0x04) != 0) {
                    turnRate -= 0x3c << 16;
                }
                if ((orders & 0x20) != 0) {
                    turnRate -= 0x78 << 16;
                }
                if ((orders & 0x10) != 0) {
                    turnRate += 0x78 << 16;
                }
                if (turnRate != 0) {
                    behavior.startSway();
                    // The turn scales with frame time; at a 50 ms frame 120 degrees per second
                    // turns 6 degrees.
                    heading = GameUtil.normalizeAngle(heading + turnRate * GameUtil.getFrameStep() / 1000);
                }
                int speed = getSpeed();
                stepX = GameUtil.mulFixed(speed * GameUtil.getFrameStep() / 1000, GameUtil.sinFixed(heading));
                stepZ = GameUtil.mulFixed(speed * GameUtil.getFrameStep() / 1000, GameUtil.cosFixed(heading));
                // The first set move bit wins; bits 0x01, 0x04 and 0x08 move forward, bits 0x02,
                // 0x10 and 0x20 move backward.
                if ((orders & 0x01) != 0) {
                    setState(1);
                    moveBy(stepX, stepZ, true);
                    behavior.startSway();
                } else if ((orders & 0x02) != 0) {
                    setState(1);
                    moveBy(-stepX, -stepZ, true);
                    behavior.startSway();
                } else if ((orders & 0x04) != 0) {
                    setState(1);
                    moveBy(stepX, stepZ, true);
                    behavior.startSway();
                } else if ((orders & 0x08) != 0) {
                    setState(1);
                    moveBy(stepX, stepZ, true);
                    behavior.startSway();
                } else if ((orders & 0x10) != 0) {
                    setState(1);
                    moveBy(-stepX, -stepZ, true);
                    behavior.startSway();
                } else if ((orders & 0x20) != 0) {
                    setState(1);
                    moveBy(-stepX, -stepZ, true);
                    behavior.startSway();
                } else {
                    // With no move bit the unit stops and goes back to standing.
                    refreshPosition();
                    setState(0);
                }
                if ((orders & 0x200) != 0 && targetId != -1 && GameUtil.canActivate(this, targetId)) {
                    tryTile(targetId);
                }
                if ((orders & 0x100) != 0) {
                    behavior.tryFire();
                }
                if ((orders & 0x800) != 0 && getControllingPlayer() != null) {
                    GameUtil.startRelease(getControllingPlayer());
                }
                // Orders are single-frame; they must be set again each frame.
                this.orders = 0;
            }
        } else {
            // AI soldier handling
            // A stunned AI unit stands still and its phase timer pauses.
            if (phase == 3) {
                refreshPosition();
            } else {
                phaseTimer += GameUtil.getFrameStep();
                if (aiPhase == 1) {
                    // -- COMBAT STATE MACHINE --
                    if (canTarget(GameUtil.getPlayer().getOwner())) {
                        Actor2 leaderActor = GameUtil.getPlayer().getOwner();
                        int mPosX = position[0];
                        int mPosZ = position[2];
                        boolean bCanSee = false;
                        if (!GameUtil.isOccluded(terrainId, leaderActor.terrainId)) {
                            // This repeats canReach inline with range tables picked by phase and
                            // by target type.
                            if (!GameUtil.isCheatOn(1) || leaderActor != GameUtil.getPlayer().getOwner()) {
                                int tPosX = leaderActor.position[0];
                                int tPosZ = leaderActor.position[2];
                                int[] aRangeTable = aiPhase == 1 ? walkRanges : runRanges;
                                int[] nearRanges = aiPhase == 1 ? walkNearRanges : runNearRanges;
                                int targetIndex = leaderActor.variant == 0 ? 1 : 0;
                                int distance = GameUtil.lengthSquared(tPosX - mPosX, tPosZ - mPosZ);
                                int range = aRangeTable[targetIndex];
                                if (distance <= GameUtil.squareFixed(range)) {
                                    GameUtil.setCollisionMode(5, 0);
                                    if (!GameUtil.isLineBlocked(mPosX, mPosZ, tPosX, tPosZ)) {
                                        // Inside the close range the target is seen in any
                                        // direction.
                                        if (distance < GameUtil.squareFixed(nearRanges[targetIndex])) {
                                            bCanSee = true;
                                        } else {
                                            int angle = GameUtil.angleOf(mPosX - tPosX, mPosZ - tPosZ);
                                            int angleDiff = GameUtil.normalizeAngle(angle - heading);
                                            // Outside it, sight needs the target within 80 degrees
                                            // (5242880 is 80 << 16) of the heading on either side.
                                            bCanSee = 5242880 >= angleDiff || angleDiff > (360 << 16) - 5242880;
                                        }
                                    }
                                }
                            }
                        }
                        if (bCanSee) {
                            alertTo(positionOf(GameUtil.getPlayer().getOwner()),
                                    (flags & 0x02) != 0);
                        }
                    }
                } else if (aiPhase == 2) {
                    if (canTarget(GameUtil.getPlayer().getOwner()) && canReach(GameUtil.getPlayer().getOwner(), 0x10 << 16)) {
                        aiPhase = 3;
                        phaseTimer = 0;
                    } else if (phaseTimer > 20000) {
                        aiPhase = 1;
                        setWaypoint(GameUtil.copyArray(route));
                    }
                } else if (aiPhase == 3) {
                    // -- FLANKING --
                    if (waypoint == null) {
                        Soldier other = GameUtil.getPlayer().getOwner();
                        if (canTarget(other) && canReach(other, 0x10 << 16)) {
                            // Each type owns two entries; type 0's {-1, -1} gives the default
                            // distance and no flanking.
                            boolean flankRight = commandTable[2 * variant + 1] == 1;
                            // Defaults to 16 units; codes 1, 2 and 3 give 12 units, 6 units and
                            // twice the unit size.
                            int flankDist = 0x10 << 16;
                            switch (commandTable[2 * variant]) {
                                case 1:
                                    flankDist = 0x0c << 16;
                                    break;
                                case 2:
                                    flankDist = 0x06 << 16;
                                    break;
                                case 3:
                                    flankDist = 2 * size;
                                    break;
                                default:
                                    break;
                            }
                            int offsetX = other.position[0] - position[0];
                            int offsetZ = other.position[2] - position[2];
                            int length = GameUtil.vectorLength(offsetX, offsetZ);
                            if (flankRight) {
                                // position to the side of the leader, alternating sides
                                int extra = 0x02 << 16;
                                int angleOffset = 0x1e << 16;
                                // The distance moves at most 2 units toward flankDist per new
                                // waypoint, so the unit closes in gradually.
                                if (length > flankDist) {
                                    length = GameUtil.max(length - extra, flankDist);
                                } else {
                                    length = GameUtil.min(length + extra, flankDist);
                                }
                                int angle = GameUtil.angleOf(offsetX, offsetZ);
                                // Each new waypoint swings 30 degrees to the other side of the
                                // line to the target.
                                int dir = (sideToggle++ % 2 == 0) ? 1 : -1;
                                angle = GameUtil.normalizeAngle(angle + dir * angleOffset);
                                offsetX = GameUtil.mulFixed(length, GameUtil.sinFixed(angle));
                                offsetZ = GameUtil.mulFixed(length, GameUtil.cosFixed(angle));
                                setWaypoint(new int[]{other.position[0] + offsetX, other.position[1],
                                        other.position[2] + offsetZ});
                            } else {
                                // position directly around leader
                                int angle = GameUtil.angleOf(offsetX, offsetZ);
                                offsetX = GameUtil.mulFixed(flankDist, GameUtil.sinFixed(angle));
                                offsetZ = GameUtil.mulFixed(flankDist, GameUtil.cosFixed(angle));
                                setWaypoint(new int[]{other.position[0] + offsetX, other.position[1],
                                        other.position[2] + offsetZ});
                            }
                        } else {
                            // Losing sight while engaging drops back to the alerted phase, which
                            // restarts the 20 s give-up timer.
                            aiPhase = 2;
                            phaseTimer = 0;
                        }
                    } else if (elapsed > 3000) {
                        waypoint = null;
                    }
                    // An engaging unit fires every 500 ms, or as soon after as its weapon is ready;
                    // the timer resets on each shot.
                    if (phaseTimer > 500 && behavior.state == 0) {
                        behavior.tryFire();
                        phaseTimer = 0;
                    }
                }
                boolean inCombat = aiPhase > 2;
                target = inCombat ? GameUtil.getPlayer().getOwner() : null;
                if (waypoint != null) {
                    if (phase == 0) {
                        setState(1);
                    }
                    // The heading is recomputed only every 250 ms, which saves work and smooths
                    // the path.
                    boolean retarget = waypointTimer == 0;
                    if ((waypointTimer += GameUtil.getFrameStep()) > 250) {
                        waypointTimer = 0;
                    }
                    if (retarget) {
                        heading = GameUtil.angleOf(position[0] - waypoint[0],
                                position[2] - waypoint[2]);
                    }
                    int speed = getSpeed();
                    int stepX = GameUtil.mulFixed(speed * GameUtil.getFrameStep() / 1000, GameUtil.sinFixed(heading));
                    int stepZ = GameUtil.mulFixed(speed * GameUtil.getFrameStep() / 1000, GameUtil.cosFixed(heading));
                    moveBy(stepX, stepZ, true);
                    // Arrival is checked only on retarget frames, within 1 unit of the waypoint.
                    if (retarget && GameUtil.lengthSquared(waypoint[0] - position[0], waypoint[2] - position[2]) < GameUtil.squareFixed(0x01 << 16)) {
                        waypoint = null;
                        setState(0);
                        // Idle or inactive units report reaching a waypoint; alerted and engaging
                        // units do not.
                        if (aiPhase == 1 || aiPhase == 0) {
                            GameUtil.endScriptWait(4, this);
                        }
                    }
                } else {
                    refreshPosition();
                    if (phase == 1) {
                        setState(0);
                    }
                }
            }
        }
        tick();
    }

    /** Picks the animation frame for the current state and facing and draws the unit. */
    public final void draw() {
        int pose;
        // The hurt and firing poses take priority over the state's own pose, except while dying.
        if (phase != 2 && hurtTimer > 0) {
            pose = 3;
        } else if (phase != 2 && behavior.state == 1) {
            pose = 2;
        } else {
            switch (phase) {
                case 1:
                    pose = 1;
                    break;
                case 2:
                    pose = 4;
                    break;
                case 3:
                    pose = 6;
                    break;
                default:
                    pose = 0;
                    break;
            }
        }
        int frame = 0;
        switch (pose) {
            case 1:
                // Walk frames scale with speed: at the fast speed 0x44 << 12 this is 12 fps; at
                // half that speed, 6 fps.
                frame = 12 * getSpeed() / (0x44 << 12) * elapsed / 1000;
                break;
            case 2:
                frame = behavior.state == 1 ? 1 : 0;
                break;
            case 3:
                frame = 0;
                break;
            case 4:
                frame = 12 * elapsed / 1000;
                break;
            case 6:
                int delay = getAnimDuration(0x04);
                // The stunned pose loops over the length of animation 4.
                frame = 12 * (elapsed % delay) / 1000;
                break;
        }
        // facing sector relative to the camera, in steps of 45 degrees; the last half step wraps to 0
        int direction = (GameUtil.normalizeAngle((180 << 16) + heading - GameUtil.viewYaw) + 1474560) / (45 << 16) % 8;
        // Each facing row holds 7 poses, and the pose index selects the column.
        int baseTile = 7 * frameOffsets[direction] + pose;
        setFrame(GameUtil.getTileFrame(overlayId, baseTile, frame % GameUtil.getTileStart(overlayId, baseTile)));
        if (phase == 3) {
            int[] pos = getScreenPos();
            // The stun marker is drawn above the sprite and cycles through 3 cells every 100 ms.
            pos[0] = pos[0] + (anchorX - offsetX / 2);
            pos[1] = pos[1] + (anchorY + offsetY);
            GameUtil.addSprite(this, GameUtil.getFrameHandle(GameUtil.loadImage(0x23), elapsed / 100 % 3), GameUtil.getImageHandle(GameUtil.loadImage(0x23)), pos,
                    offsetX, offsetY, mirrorFlags[direction], getLight());
        }
        render(mirrorFlags[direction], getLight());
    }

    /** Triggers a touched tile if its flags allow it for this kind of unit. */
    public final void onCollide(int tile) {
        if (!isAiDriven()) {
            // Player-driven units trigger tiles with flag 0x2000; AI units trigger tiles with flag
            // 0x8000.
            if ((GameUtil.tileFlags[tile] & 0x2000) == 0x02 << 12) {
                GameUtil.activateTrigger(this, tile);
            }
        } else if ((GameUtil.tileFlags[tile] & 0x8000) == 0x08 << 12) {
            GameUtil.activateTrigger(this, tile);
        }
    }

    /**
     * Updates tile and ground height after a position change and picks the tile
     * in front of the unit as target. If player-controlled, the player is
     * relocated as well.
     */
    public final void relocate() {
        // The controlling player is moved first so it follows the unit.
        if (isPlayerControlled() && getControllingPlayer() != null) {
            getControllingPlayer().relocate();
        }
        updateTile();
        snapToGround();
        GameUtil.setCollisionMode(1, 0);
        // Probes 2 units ahead; the tile counts only if that short line is blocked and the current
        // target entry is clear.
        int probeX = GameUtil.mulFixed(0x02 << 16, GameUtil.sinFixed(heading));
        int probeZ = GameUtil.mulFixed(0x02 << 16, GameUtil.cosFixed(heading));
        short tile = GameUtil.isLineBlocked(position[0], position[2], position[0] + probeX,
                position[2] + probeZ)
                && GameUtil.isInRange(GameUtil.edgeRegions[GameUtil.hitIndex], position[0], position[2])
                ? GameUtil.edgeRegions[GameUtil.hitIndex] : (short) -1;
        // targetUsed is cleared only when the target tile changes, so a tile triggered once stays
        // marked while the unit faces it.
        if (tile != targetId) {
            targetId = tile;
            targetUsed = false;
        }
    }

    public final int getClearance() {
        // AI units report 5 and player-driven units 4.
        return isAiDriven() ? 5
                : 4;
    }

    /** Returns movement speed (fixed-point). Player-controlled and alerted units use the fast speed. */
    private int getSpeed() {
        // Alerted and engaging AI units move at the fast speed like the player's unit; only type 0
        // keeps the same speed in both modes.
        if (isPlayerControlled() || aiPhase > 1) {
            return speedTable[2 * variant + 1];
        }
        return speedTable[2 * variant];
    }
}
