final class Missile extends Actor2 {

	protected static final int[] weaponRanges = {0xc0000, 0xc0000, 0xc0000, 0xc0000};
	private static final int flightLimit = 1000 * weaponRanges[0] / 0xc0000;
	// bounds of the damage roll per weapon type, as (low, high) pairs
	private static final int[] damageRanges = {0, 0, 40, 60, 40, 60, 40, 60};
	private int[] velocity;
	private int lifetime;
	private Soldier firedBy;

	/**
	 * Spawns a missile just ahead of the soldier holding the weapon, aimed along its heading. With
	 * leftGun the lateral component is negated, so the spawn point shifts to the other side of
	 * the soldier.
	 */
	public static final void fire(Actor weapon, boolean leftGun) {
		Soldier shooter = weapon.owner;

		int sin = GameUtil.sinFixed(shooter.heading);
		int cos = GameUtil.cosFixed(shooter.heading);
		int vx = GameUtil.mulFixed(0x10000, sin);
		int vz = GameUtil.mulFixed(0x10000, cos);

		// Offset is the soldier's size plus 32 along the heading, plus a fixed unit sideways. Only
		// half of it is used below, so the missile starts clear of the shooter's own radius.
		int dx = GameUtil.mulFixed(shooter.size + 32, sin) + GameUtil.mulFixed(leftGun ? -0x10000 : 0x10000, cos);
		int dz = GameUtil.mulFixed(shooter.size + 32, cos) + GameUtil.mulFixed(leftGun ? -0x10000 : 0x10000, -sin);
		int spawnX = shooter.position[0] + dx / 2;
		// Launches 0xa000 above the shooter's feet. snapToGround is empty for missiles, so this
		// height is kept for the whole flight.
		int spawnY = 0xa000 + shooter.position[1];
		int spawnZ = shooter.position[2] + dz / 2;

		Missile missile = new Missile();
		missile.init(4, 2);
		// update never reads firedBy.
		missile.firedBy = shooter;
		missile.position[0] = spawnX;
		missile.position[1] = spawnY;
		missile.position[2] = spawnZ;
		missile.velocity = new int[]{vx, 0, vz};
		// With weaponRanges[0] equal to 0xc0000 this works out to 1000 ms of flight.
		missile.lifetime = flightLimit;
		missile.initSprite(36, -1, 0x1000, -1);
		missile.size = 0x8000;
		missile.setFrame(0);
		missile.relocate();

		GameUtil.addActor(missile);
	}

	/**
	 * Resolves an instant shot from the shooter toward its target, or straight ahead if it has
	 * none. It applies damage only to the first actor the segment crosses, and the caller must
	 * have set the shooter's target.
	 */
	public static final void fireInstant(Actor weapon, int level) {
		Soldier shooter = weapon.owner;
		Actor2 nearest = shooter.target;
		int speed = weaponRanges[level];

		int ex = shooter.position[0];
		int ez = shooter.position[2];
		int vx, vz;

		if (nearest != null) {
			int dx = nearest.position[0] - ex;
			int dz = nearest.position[2] - ez;
			// A target standing exactly on the shooter gives dist 0, which the div calls below do
			// not guard against.
			int dist = GameUtil.vectorLength(dx, dz);
			vx = GameUtil.mulFixed(speed, GameUtil.divFixed(dx, dist));
			vz = GameUtil.mulFixed(speed, GameUtil.divFixed(dz, dist));
		} else {
			vx = GameUtil.mulFixed(speed, GameUtil.sinFixed(shooter.heading));
			vz = GameUtil.mulFixed(speed, GameUtil.cosFixed(shooter.heading));
		}
		int newX = ex + vx;
		int newZ = ez + vz;

		//check if it hits anything on the way
		GameUtil.setCollisionMode(6, 2);
		GameUtil.setExcludedUnit(shooter);
		// A miss, or a line blocked by something that is not an actor, deals no damage.
		if (!GameUtil.isLineBlocked(ex, ez, newX, newZ) || GameUtil.hitActor == null) {
			return;
		}
		Soldier target = (Soldier) GameUtil.hitActor;
		// Distance is measured to the target's edge, not its centre, so large soldiers count as
		// closer.
		int dist = GameUtil.vectorLength(ex - target.position[0], ez - target.position[2]) - target.size;

		int f;
		int dmg;

		int wr = weaponRanges[level];
		// Falloff thresholds: rl is half the weapon's range and rh a quarter. With 0xc0000
		// that gives rl = 0x60000 and rh = 0x30000.
		int rl = weaponRanges[level] / 2;
		int rh = weaponRanges[level] / 4;

		boolean playerDriven = !shooter.isAiDriven();
		//an AI-driven shooter far away may only graze the target
		boolean graze = false;
		if (!playerDriven && dist > rl) {
			// Keep chance falls from 1.0 at rl to 0.25 at wr. At dist = 0x90000, div gives 0.5, so
			// the chance is (1 + 1.5) / 4 = 0.625.
			int keepChance = (0x10000 + 3 * GameUtil.divFixed(wr - dist, wr - rl)) / 4;
			if (GameUtil.randomRange(GameUtil.random, 0, 0x10000) > keepChance) {
				graze = true;
			}
		}

		if (graze) {
			dmg = 1;
		} else {
			f = 0x10000;
			switch (level) {
				case 1:
					if (dist > rl) {
						// Linear falloff beyond rl, from 1.0 down to 0.5 at wr. Past wr the factor
						// keeps dropping and can reach zero or below.
						f = (0x10000 + GameUtil.divFixed(wr - dist, wr - rl)) / 2;
					}
					break;
				case 3:
					if (dist > rl) {
						// Type 3 falls off in two stages: 0.5 to 0.25 beyond rl, and 1.0 to 0.5
						// between rh and rl.
						f = (0x10000 + GameUtil.divFixed(wr - dist, wr - rl)) / 4;
					} else if (dist > rh) {
						f = (0x10000 + GameUtil.divFixed(rl - dist, rl - rh)) / 2;
					}
					break;
				default:
					break;
			}

			int damageFactor = f;
			if (playerDriven) {
				if (target.aiPhase == 1) {
					// A player-driven shooter deals triple damage to a target in the idle AI phase.
					damageFactor *= 3;
				}
			} else {
				damageFactor /= 2;
			}

			// Types 0 and 1 roll from the (0, 0) pair, so their damage is always 0 unless graze
			// forces 1.
			int base = damageRanges[level * 2];
			int range = damageRanges[level * 2 + 1];
			dmg = GameUtil.mulFixed(damageFactor, GameUtil.randomRange(GameUtil.random, base, range));
		}

		// Negative or zero results from the falloff past wr are dropped here.
		if (dmg > 0) {
			target.takeDamage(shooter, dmg);
		}
	}

	public final void update() {
		if (phase == 0) {
			boolean hit = false;
			GameUtil.setCollisionMode(0, 4);
			GameUtil.setExcludedUnit(this);
			// Probes the next step against actors first. Hitting any actor stops the missile, and
			// a soldier (type 2) takes a stun hit.
			Actor2 hitActor = GameUtil.findUnitNear(position[0] + velocity[0], position[2] + velocity[2], size);
			if (hitActor != null) {
				hit = true;
				if (hitActor.type == 2) {
					Soldier soldier = (Soldier) hitActor;
					soldier.takeStunHit();
				}
			} else {
				GameUtil.setCollisionMode(6, 0);
				// Terrain blocking the step removes the missile at once, with no impact phase.
				if (GameUtil.isLineBlocked(position[0], position[2], position[0] + velocity[0], position[2] + velocity[2])) {
					GameUtil.removeActor(this);
					return;
				}
			}
			if (hit) {
				// Phase 1 is a short impact phase that ends 500 ms later in the block below.
				setState(1);
			} else {
				position[0] += velocity[0];
				position[2] += velocity[2];
				relocate();
			}
		}
		elapsed += GameUtil.getFrameStep();
		if (phase == 1) {
			if (elapsed > 500) {
				GameUtil.removeActor(this);
				return;
			}
		} else if (elapsed > lifetime) {
			GameUtil.removeActor(this);
		}
	}

	protected final int getLight() {
		return 0xffff;
	}
	//keeps the height it was launched at
	public final void snapToGround() {
	}

	public final void draw() {
		// Cycles three frames every 100 ms.
		setFrame(elapsed / 100 % 3);
		int[] screen = getScreenPos();
		screen[0] += anchorX - offsetX / 2;
		screen[1] += anchorY + offsetY;
		GameUtil.addSprite(this, frame, spriteId, screen, offsetX, offsetY, false, 0xffff);
	}
}
