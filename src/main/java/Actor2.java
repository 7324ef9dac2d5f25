/**
 * Actor2 keeps an actor's position, footprint size, tile, nearby-node list and sprite frame, and
 * moves it through the level with collision. A move runs moveBy, then resolveCollision, which
 * pushes the move out of an overlapping actor or starts a takeover; moveBy then slides the move
 * along walls and applyMove commits it, undoing it on a wall hit, before relocate runs updateTile
 * and then snapToGround. savedNeighbors passes a node list found during a move to the next
 * updateTile so the search is not repeated. init must run first because it allocates position and
 * screenPos.
 */
class Actor2 {

    public int type, variant, flags, id;
    public int[] scriptIds = new int[3];
    public int[] position;
    public int size;
    public int height, tileIndex, terrainId;
    public int neighborCount;
    public int[] neighbors;
    /**
     * One-shot node list for the next updateTile, which uses it once and then clears it.
     */
    private int[] savedNeighbors;
    private int savedCount;
    public int heading;
	private int[] screenPos;
	private int modelId;
	public int frame, spriteId, overlayId;
	private int scale;
	public int offsetX, offsetY, anchorX, anchorY;
	public int phase;
	public int elapsed;

	protected final void init(int type, int variant) {
        this.type = type;
        this.variant = variant;
        position = new int[3];
        screenPos = new int[3];
        // -1 marks no model, leaf or tile assigned yet.
        modelId = -1;
        terrainId = -1;
        tileIndex = -1;
    }

    protected final void initSprite(int imageId, int paletteId, int unusedScale, int tileSetId) {
        modelId = GameUtil.loadImage(imageId);
        // The unusedScale argument is ignored. Scale is always 0x1000.
        scale = 0x1000;
        // A paletteId of -1 falls back to the sprite that belongs to the loaded model.
        if (paletteId == -1) {
            spriteId = GameUtil.modelSprites[modelId];
        } else {
            spriteId = GameUtil.ensureDataLoaded(paletteId);
        }
        if (tileSetId != -1) {
            overlayId = GameUtil.loadTileSet(tileSetId);
        } else {
            overlayId = -1;
        }
		// Runs after scale is set, because setFrame multiplies the tile size by scale.
		setFrame(0);
    }

	public final void setFrame(int frameIndex) {
		frame = GameUtil.getFrameHandle(modelId, frameIndex);
		// With scale 0x1000, a frame 16 wide gives offsetX 0x10000, the same shifted units that
		// position uses.
		offsetX = GameUtil.getTileWidth(frame) * scale;
		offsetY = GameUtil.getTileHeight(frame) * scale;
		anchorX = GameUtil.getFrameAnchorX(modelId, frameIndex);
		anchorY = GameUtil.getFrameAnchorY(modelId, frameIndex);
	}

	protected int getLight() {
		return GameUtil.getBrightness(tileIndex);
	}

	public void draw() {
		render(false, getLight());
	}

	public final int[] getScreenPos() {
		GameUtil.transformPoint(position, GameUtil.camera, screenPos);
		return screenPos;
	}

	public final void render(boolean mirror, int light) {
		int[] screen = getScreenPos();
		// Shifts left by half the sprite width so the sprite is centered, then adds the frame
		// anchor.
		screen[0] += anchorX - offsetX / 2;
		screen[1] += anchorY + offsetY;
		GameUtil.addSprite(this, frame, spriteId, screen, offsetX, offsetY, mirror, light);
	}

	public void update() {
		if (GameUtil.tileKinds[tileIndex] == 20) {
			byte terrainType = GameUtil.floorTextures[tileIndex];
			int slopeX = GameUtil.flowX[terrainType];
			int slopeZ = GameUtil.flowZ[terrainType];
			int slideDivisor = 1000;
			// Integer division by 1000 comes before scaling, so a flow component under 1000 in
			// magnitude gives no slide. The sign is negated, so the actor moves against the flow
			// vector.
			int slideX = -GameUtil.mulFixed(slopeX / slideDivisor * GameUtil.getFrameStep(), 0x1000);
			int slideZ = -GameUtil.mulFixed(slopeZ / slideDivisor * GameUtil.getFrameStep(), 0x1000);
			moveBy(slideX, slideZ, true);
		}
	}

	public final void updateTile() {
		// The actor is unregistered before its leaf changes and registered again afterwards, so
		// the registry never holds a stale tile.
		GameUtil.unregisterActor(this);
		terrainId = GameUtil.findLeaf(position[0], position[2]);
		tileIndex = GameUtil.getLeafSector(terrainId);
		if (savedNeighbors != null) {
			neighbors = savedNeighbors;
			neighborCount = savedCount;
			savedNeighbors = null;
		} else {
			neighbors = GameUtil.findNodesInRadius(position[0], position[2], size);
			neighborCount = GameUtil.getPathCount();
		}
		GameUtil.registerActor(this);
	}

	public void snapToGround() {
		GameUtil.setCollisionMode(7, 0);
        short surfaceY = GameUtil.floorHeights[tileIndex];
        // Raises the standing height to the highest neighboring floor that has a wall within size
        // of the actor. This lets an actor overlapping a ledge stand on top of it.
        for (int i = neighborCount; --i >= 0; ) {
            short neighborY = GameUtil.floorHeights[GameUtil.getLeafSector(neighbors[i])];
            if (neighborY > surfaceY && GameUtil.findWallNear(neighbors[i], position[0], position[2], size) != -1) {
                surfaceY = neighborY;
            }
        }
        // Floor heights are shifted left by 12 into position units.
        position[1] = surfaceY << 12;
	}

	public final void moveBy(int moveDx, int moveDz, boolean checkCrossing) {
		// A two-element (x, z) move that resolveCollision and the wall loop below change in place.
		int[] delta = {moveDx, moveDz};
		resolveCollision(delta);

		int startX = position[0];
		int startZ = position[2];
		GameUtil.setCollisionMode(4, 0);
		GameUtil.queryOwner = this;
		int[] candidates = GameUtil.findPathNodes(startX, startZ, startX + delta[0], startZ + delta[1], size);
		int candidateCount = GameUtil.getPathCount();
		for (int i = candidateCount; --i >= 0; ) {
			int edge = GameUtil.findWallNearEnds(candidates[i], startX, startZ, startX + delta[0], startZ + delta[1], size);
			if (edge != -1 && GameUtil.edgeRegions[edge] != -1) {
				// Each edge stores its two vertex indices side by side, and each vertex stores its
				// x and z side by side.
				short startVertex = GameUtil.edgeVertices[edge << 1];
				short endVertex = GameUtil.edgeVertices[(edge << 1) + 1];
				int ex = GameUtil.vertices[startVertex << 1] << 12;
				int ez = GameUtil.vertices[(startVertex << 1) + 1] << 12;
				int ex2 = GameUtil.vertices[endVertex << 1] << 12;
				int ez2 = GameUtil.vertices[(endVertex << 1) + 1] << 12;
				int edx = ex2 - ex;
				// Swapping the components and negating one turns the edge direction into its
				// perpendicular, which is used as the normal.
				int edz = ez - ez2;
				int len = GameUtil.vectorLength(edz, edx);
				int normalX = GameUtil.divFixed(edz, len);
				int normalZ = GameUtil.divFixed(edx, len);
				int dot = GameUtil.sumProducts(delta[0], delta[1], normalX, normalZ);
				// Only the part of the move heading into the wall is removed, so the actor slides
				// along the wall. A move away from the wall is left unchanged.
				if (dot > 0) {
					delta[0] -= GameUtil.mulFixed(dot, normalX);
					delta[1] -= GameUtil.mulFixed(dot, normalZ);
				}
			}
		}
		// applyMove can still undo this move if the new spot touches a wall.
		applyMove(delta, checkCrossing);
	}

    //refresh position
    public final void refreshPosition() {
        // A zero move only tests whether the actor already overlaps another actor.
        int[] delta = {0, 0};
        resolveCollision(delta);
        if (delta[0] == 0 && delta[1] == 0) {
            // With no overlap the current node list is kept, so relocate skips the radius search.
            savedNeighbors = neighbors;
            savedCount = neighborCount;
            relocate();
        } else {
            applyMove(delta, true);
        }
    }

    //push the move back out of an actor it would overlap
    private void resolveCollision(int[] delta) {
        int startX = position[0];
        int startZ = position[2];
        GameUtil.setCollisionMode(0, getClearance());
        GameUtil.setExcludedUnit(this);
        // Only the single actor returned here is handled, even if more overlap.
        Actor2 hitActor = GameUtil.findUnitNear(startX + delta[0], startZ + delta[1], size);
        if (hitActor == null) {
            return;
        }
        boolean startsTakeOver = false;
		//a moving variant-0 soldier running into a state-3 soldier within its front arc
		if (type == 2 && variant == 0 && phase != 3) {
			if (hitActor.type == 2 && hitActor.variant != 0 && hitActor.phase == 3
					&& (delta[0] != 0 || delta[1] != 0)) {
				int dx = position[0] - hitActor.position[0];
				int dz = position[2] - hitActor.position[2];
				int angle = GameUtil.angleOf(dx, dz);
				// Adding the offset and wrapping into [0, 0x1680000) makes the test below accept
				// angle - heading within plus or minus 0x2d0000. The angle is taken from the hit
				// actor toward this one.
				int relAngle = (angle - heading) + 0x2d0000;
				int relAngle2 = GameUtil.wrap(relAngle, 0, 0x1680000);
				if (relAngle2 < 0x5a0000) {
					startsTakeOver = true;
				}
			}
		}
        if (startsTakeOver) {
            // The casts require this actor to be a Follower and the hit actor to be a Soldier.
            Follower follower = (Follower) this;
            Soldier soldier = (Soldier) hitActor;
            GameUtil.startTakeOver(follower, soldier);
        } else {
            int dx = hitActor.position[0] - (startX + delta[0]);
            int dz = hitActor.position[2] - (startZ + delta[1]);
            int len = GameUtil.vectorLength(dx, dz);
            int nx = GameUtil.divFixed(dx, len);
			int nz = GameUtil.divFixed(dz, len);

			int pushOut;
			// The overlap is halved and applied to the mover only. For example, two sizes of
			// 0x10000 with len 0x18000 overlap by 0x8000, giving pushOut 0x4000.
			pushOut = (size + hitActor.size - len) / 2;

			delta[0] -= GameUtil.mulFixed(pushOut, nx);
			delta[1] -= GameUtil.mulFixed(pushOut, nz);
        }
    }

	private void applyMove(int[] delta, boolean checkCrossing) {
		int prevX = position[0];
		int prevZ = position[2];
		position[0] = prevX + delta[0];
		position[2] = prevZ + delta[1];
		GameUtil.setCollisionMode(4, 0);
		GameUtil.queryOwner = this;
		// Nodes around the new spot are stored for the updateTile call inside relocate.
		savedNeighbors = GameUtil.findNodesInRadius(position[0], position[2], size);
		savedCount = GameUtil.getPathCount();

		boolean tileInvalid = false;
		for (int i = savedCount; --i >= 0; ) {
			if (GameUtil.findWallNear(savedNeighbors[i], position[0], position[2], size) != -1) {
				tileInvalid = true;
				break;
			}
		}
		// Touching any wall undoes the move and restores the old node list for reuse.
		if (tileInvalid) {
			position[0] = prevX;
			position[2] = prevZ;

			savedNeighbors = neighbors;
			savedCount = neighborCount;
		}

		// onCollide fires only when an actor of type 2 starts inside the crossed edge's region and
		// ends outside it.
		if (checkCrossing && type == 2) {
			GameUtil.setCollisionMode(2, 0);
			if (GameUtil.isLineBlocked(prevX, prevZ, position[0], position[2])) {
				int edge = GameUtil.hitIndex;
				if (GameUtil.edgeRegions[edge] != -1) {
					if (GameUtil.isInRange(GameUtil.edgeRegions[edge], prevX, prevZ)) {
						if (!GameUtil.isInRange(GameUtil.edgeRegions[edge], position[0], position[2])) {
							onCollide(GameUtil.edgeRegions[edge]);
						}
					}
				}
			}
		}

		relocate();
	}

	public void onCollide(int tileId) {
	}

	public final void setState(int state) {
        phase = state;
        elapsed = 0;
    }

	public void placeCamera() {
	}

	public void onScriptEvent(int event, int arg) {
	}

	/**
	 * Tile data must be refreshed first, because snapToGround reads tileIndex and neighbors.
	 */
	public void relocate() {
		updateTile();
		snapToGround();
	}

	public int getClearance() {
		return 4;
	}

	public final void spawnAt(int spawnX, int spawnZ, int pickupKind) {
		init(3, pickupKind);
		position[0] = spawnX;
		position[2] = spawnZ;

		// Each variant from 0 to 4 picks its own image; any other variant skips initSprite.
		if (variant == 2) {
			initSprite(30, -1, 0x1000, -1);
		} else if (variant == 3) {
			initSprite(31, -1, 0x1000, -1);
		} else if (variant == 1) {
			initSprite(32, -1, 0x1000, -1);
		} else if (variant == 0) {
			initSprite(33, -1, 0x1000, -1);
		} else if (variant == 4) {
			initSprite(34, -1, 0x1000, -1);
		}

		size = 0x10000;
		relocate();
	}
}
