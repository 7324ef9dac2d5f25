/**
 * A scripted marker or effect object that can move to a destination and
 * drive the camera.
 */
final class Projectile extends Actor2 {
	/** Sprite setup per type: {two sprite arguments, initial frame}; -1 = no sprite. */
    private static final int[] spriteData = {
            27, -1, 12,
            27, 23, 12,
            28, -1, 12,
            28, 24, 12,
            28, 25, 12,
            29, -1, 12,
            29, 26, 12,
            -1, -1, -1,
            -1, -1, -1
            };

    /** Actor this object follows and hands the camera to, or null. */
    private Actor2 attachedTo;

    /** Actor the camera turns to face, or null. */
    private Actor2 lookAt;

    /** Camera pitch used when this object drives the camera. */
    private int pitch;

    /** Position to move toward. null if none. */
    private int[] destination;

    /**
     * Creates an object at another actor's position.
     *
     * @param source The actor whose position and heading are copied.
     */
    public Projectile(Actor2 source) {
        // Soldiers (type 2) give type 8 for type 0 units and 9 for others; any other source gives
        // 10.
        int type = 10;
        if (source.type == 2) {
            type = source.variant == 0 ? 8 : 9;
        }
        init(5, type);
        position[0] = source.position[0];
        position[1] = source.position[1];
        position[2] = source.position[2];
        heading = source.heading;
        // Copy markers never get a sprite.
        flags |= 0x40;
        relocate();
        // Type 10 is raised 5 units after relocate, and snapToGround skips type 10 so the offset
        // stays.
        if (type == 10) {
            position[1] += 5 << 16;
        }
    }

    /**
     * Creates an object at a position with a given direction and type.
     *
     * @param posX Position x in world space.
     * @param posZ Position z in world space.
     * @param direction Heading.
     * @param type Object type, index into the sprite data.
     */
    public Projectile(int posX, int posZ, int direction, int type) {
        init(5, type);
        position[0] = posX;
        position[2] = posZ;
        heading = direction;
        // Default camera pitch for markers made at a position; each constructor sets the fields
        // the other leaves alone.
        pitch = 46000;
        // Three entries per type; types 7 and 8 have no sprite.
        if (spriteData[3 * variant] != -1) {
            initSprite(spriteData[3 * variant], spriteData[3 * variant + 1], 0x01 << 12, -1);
            setFrame(spriteData[3 * variant + 2]);
        } else {
            flags |= 0x40;
        }
        relocate();
    }

    /**
     * Handles a scripted event.
     *
     * @param event Event number.
     * @param arg Actor id or value for the event.
     */
    public final void onScriptEvent(int event, int arg) {
        if (event == 1) {
            Actor2 actor;
            // Events 1 and 5 ignore a missing actor, but event 8 uses the value directly.
            if ((actor = GameUtil.findActorById(arg)) == null) {
                return;
            }
            destination = new int[]{actor.position[0], actor.position[1], actor.position[2]};
        } else if (event == 6) {
            lookAt = GameUtil.findActorById(arg);
        } else if (event == 7) {
            attachedTo = GameUtil.findActorById(arg);
        } else if (event == 5) {
            Actor2 actor = GameUtil.findActorById(arg);
            if (actor != null) {
                heading = GameUtil.normalizeAngle(GameUtil.angleOf(position[0] - actor.position[0], position[2] - actor.position[2]));
            }
        } else if (event == 8) {
            // The height is given in 1/16-unit steps.
            position[1] = arg << 12;
        } else if (event == 9) {
            // The pitch argument is given in 1/128 steps of 0x10000.
            pitch = (arg << 16) / 128;
        }
    }

    /** Moves toward the destination, if any, for types 8 and above. */
    public final void update() {
        // Only markers of type 8 and above walk, at the fast soldier speed 0x44 << 12, and report
        // arrival within 1 unit.
        if (variant >= 8 && destination != null) {
            heading = GameUtil.angleOf(position[0] - destination[0], position[2] - destination[2]);
            int stepX = GameUtil.mulFixed((0x44 << 12) * GameUtil.getFrameStep() / 1000, GameUtil.sinFixed(heading));
            int stepZ = GameUtil.mulFixed((0x44 << 12) * GameUtil.getFrameStep() / 1000, GameUtil.cosFixed(heading));
            moveBy(stepX, stepZ, true);
            if (GameUtil.lengthSquared(destination[0] - position[0], destination[2] - position[2]) < GameUtil.squareFixed(0x01 << 16)) {
                destination = null;
                GameUtil.endScriptWait(4, this);
            }
        }
    }

    /** Places the camera at this object, or hands it to the actor it is attached to. */
    public final void placeCamera() {
        // The position is copied before handing over, so the camera and later lookAt use the
        // followed actor's place.
        if (attachedTo != null) {
            position[0] = attachedTo.position[0];
            position[1] = attachedTo.position[1];
            position[2] = attachedTo.position[2];
            heading = attachedTo.heading;
        }
        if (attachedTo != null) {
            attachedTo.placeCamera();
        } else {
            System.arraycopy(position, 0, GameUtil.viewPos, 0, 3);
            // Type 8 looks down from 1 unit above; type 9 uses soldier eye height.
            if (variant == 8) {
                GameUtil.stateFlags |= 0x02;
                GameUtil.viewPitch = -24000;
                GameUtil.viewPos[1] += 0x01 << 16;
            } else if (variant == 9) {
                GameUtil.viewPitch = 0;
                GameUtil.viewPos[1] += 0x2e << 12;
            } else {
                GameUtil.viewPitch = pitch;
            }
            GameUtil.viewYaw = heading;
        }
        // lookAt overrides any heading set above, including the attached actor's.
        if (lookAt != null) {
            int heading = GameUtil.normalizeAngle(GameUtil.angleOf(position[0] - lookAt.position[0], position[2] - lookAt.position[2]));
            this.heading = heading;
            GameUtil.viewYaw = heading;
        }
        GameUtil.updateCamera();
    }

    /** Type 10 keeps its height instead of snapping to the ground. */
    public final void snapToGround() {
        if (variant == 10) {
            return;
        }
        super.snapToGround();
    }
}
