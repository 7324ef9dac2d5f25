final class Follower extends Soldier {

	Soldier leader;
	private int tickTimer;

	/**
	 * Places this follower at spawn entry spawnIndex. spawnPoints holds triples of x, z and
	 * heading.
	 */
	public final void placeAtSpawn(int spawnIndex) {
		int spawnX = GameUtil.spawnPoints[spawnIndex * 3];
		int spawnZ = GameUtil.spawnPoints[spawnIndex * 3 + 1];
		int spawnA = GameUtil.spawnPoints[spawnIndex * 3 + 2];
		position[0] = spawnX;
		position[2] = spawnZ;
		heading = spawnA;
		setState(0);
		relocate();
		GameUtil.addActor(this);
	}

	public final Soldier getOwner() {
		if (leader != null) {
			return leader;
		}
		return this;
	}

	/**
	 * Hands control to soldier. This follower resets health, sets flag 0x20 and passes on its move
	 * state and heading. The new leader's target is cleared.
	 */
	public final void takeOver(Soldier soldier) {
		health = Soldier.baseHealth[0];
		flags |= 0x20;
		leader = soldier;
		leader.alertNearby(true);
		leader.moveState = moveState;
		leader.setState(0);
		leader.target = null;
		leader.heading = heading;
		GameUtil.checkTargetsCleared();
		if ((GameUtil.stateFlags & 0x30) == 0) {
			// The controlled actor is taken from the player's owner only when neither 0x10 nor
			// 0x20 is set in stateFlags.
			GameUtil.controlled = GameUtil.getPlayer().getOwner();
		}
		if (leader.scriptIds[1] != 0) {
			GameUtil.startScript(leader.scriptIds[1]);
		}
	}

	/** True while a scene drives the player's body instead of the keys; the weapon is hidden. */
	public final boolean isBusy() {
		return moveState == 0;
	}

	public final void placeCamera() {
		if (hurtTimer > 0) {
			GameUtil.stateFlags |= 4;
		}
		GameUtil.stateFlags |= 2;
		System.arraycopy(position, 0, GameUtil.viewPos, 0, 3);
		// Eye height is lower when dead: 40960 instead of 65536.
		GameUtil.viewPos[1] += isDead() ? 40960 : 65536;
		GameUtil.viewPitch = -24000;
		GameUtil.viewYaw = heading;
		GameUtil.updateCamera();
	}

	public final void update() {
		super.update();
		tickTimer -= GameUtil.getFrameStep();
		if (tickTimer <= 0) {
			// Adding rather than assigning keeps the 500 ms rhythm when a frame overshoots. Health
			// climbs 1 per tick and stops at 10.
			tickTimer += 500;
			if (health < 10) { //gradually recover health
				health++;
			}
		}
	}
}
