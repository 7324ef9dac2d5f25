import java.util.Random;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends MIDlet {
	private static int currentMode;
	private static int[] stepTable = {1, 1, 1, 1, 1, 8, 8, 1};
	private static final int[] keyBuffer2 = new int[2];
	private static final boolean[] flags4 = new boolean[3];
	private static final int[] dataBuffer = new int[6];
	private static int currentSlot = -1;
	private static int fadeTarget;
	private static int currentTrack = -1;
	private static final int[] indexTable = {0, 7, 6, 2, 3, 16};
	private static int[] pathResult;
	private static int pathCount;
	public static final int[] cameraPos = new int[3];
	public static int cameraAngle;
	public static int clipStart;
	private static int activeLayer;
	public static final int[] keyStates = new int[12];
	private static int[] cameraVector = new int[12];
	private static int pathIndex;
	private static int levelIndex;
	private static int campaignProgress = 0;
	private static int frameCounter2;
	private static short[][] rangeMin;
	private static short[][] leftEdges;
	private static int[][] edgeDepths;
	private static int[] cellX;
	private static int[] cellY;
	static int activeLayer2;
	static Actor2 mainSprite;
	private static int collisionMode;
	private static Actor2 excludedUnit;
	static Actor2 focusUnit;
	private static int hitCount;
	public static byte[] dataBytes;
	public static short[] tileFlags2;
	public static short[] tileLinks;
	private static byte[] spriteFlags;
	private static byte[] tileLevels;
	private static short[] edgeEnds;
	public static int[] colorTable;
	public static int[] alphaTable;
	public static Random random = new Random();
	private static final int[] levelMusic = {71, 70, 71, 70, 72, 70, 72, 70, 71, 72, 70, 70, 70, 72, 72};
	private static boolean levelStarted;
	public static int bonusTimer;
	private static int playerSlot;
	private static int difficulty;
	private static int gameState;
	public static boolean paused3;
	private static boolean hasTarget;
	private static int pendingTheme;
	private static Actor2[] actors;
	private static int actorCount;
	private static int pendingCommand;
	private static int killCount;
	private static boolean hasPrevMenu;
	private static boolean alertFlag;
	private static int rootNode;
	private static short[] nodeIndices;
	private static byte[] nodeSide;
	private static short[] nodeChildren;
	public static int[] cameraCoords;
	static Actor2[] allActors;
	static int spriteCount;
	private static Actor2[][] actorGrid;
	private static short[] bucketCounts;
	private static int activeScript;
	public static short[] objectHeight;
	public static short[] objectX;
	public static byte[] normals;
	private static byte[] segmentValues;
	private static byte[] pointTags;
	public static byte[] archive;
	private static byte[] segmentLinks;
	public static short[] edgeIndices;
	public static short[] cellLinks2;
	static short[] cellPoints;
	private static short[] cacheA;
	private static byte[] cacheB;
	public static final int[] imageHandles = new int[14];
	private static byte[] slotTypes;
	private static byte[] pathKind;
	private static int[] slotIds;
	private static short[] slotDuration;
	private static short[] slotFrames;
	public static short[] vertexCoords;
	public static Actor2 activeScene;
	public static int flags;
	private static int cursorX;

	private static boolean applyCommand(int index, int opcode, int arg, int value) {
		if (opcode == 1) {
			hasPrevMenu = true;
			return true;
		}
		if (opcode == 25) {
			alertFlag = true;
			return true;
		}
		if (opcode == 11) {
			setMessage(getText(arg));
			return true;
		}
		if (opcode == 12) {
			setPausedFlag(true);
			return true;
		}
		if (opcode == 13) {
			setPausedFlag(false);
			return true;
		}
		if (opcode == 27) {
			paused3 = arg == 0;
			hasTarget = true;
			return true;
		}
		if (opcode == 28) {
			switch (arg) {
				case 0:
					setHold(false);
					break;
				case 1:
					clearHold();
					break;
				case 2:
					setHold(true);
					break;
			}
			return true;
		}
		if (opcode == 14) {
			// A nonzero arg applies the value to every point whose tag, read as an unsigned byte,
			// equals arg. Zero applies it only to the single point findPointIndex picks for this
			// trigger. Opcodes 29, 30, 34 and 31 follow the same rule.
			if (arg != 0) {
				int l = pointTags.length;
				while (--l >= 0) {
					if ((pointTags[l] & 0xff) == arg) {
						segmentValues[l] = (byte) value;
					}
				}
			} else {
				segmentValues[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 29) {
			if (arg != 0) {
				int l = pointTags.length;
				while (--l >= 0) {
					if ((pointTags[l] & 0xff) == arg) {
						objectHeight[l] = (short) value;
					}
				}
			} else {
				objectHeight[findPointIndex(index, arg)] = (short) value;
			}
			return true;
		}
		if (opcode == 30) {
			if (arg != 0) {
				int l = pointTags.length;
				while (--l >= 0) {
					if ((pointTags[l] & 0xff) == arg) {
						objectX[l] = (short) value;
					}
				}
			} else {
				objectX[findPointIndex(index, arg)] = (short) value;
			}
			return true;
		}
		if (opcode == 34) {
			if (arg != 0) {
				int l = pointTags.length;
				while (--l >= 0) {
					if ((pointTags[l] & 0xff) == arg) {
						GameUtil.normals[l] = (byte) value;
					}
				}
			} else {
				GameUtil.normals[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 31) {
			if (arg != 0) {
				int l = pointTags.length;
				while (--l >= 0) {
					if ((pointTags[l] & 0xff) == arg) {
						archive[l] = (byte) value;
					}
				}
			} else {
				archive[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 15) {
			startScript(arg);
			return true;
		}
		if (opcode == 18) {
			setSlot(activeScript, 2, (Actor2) null, -1);
			levelStarted = true;
			// Either bit 0x10, set by opcode 16, or bit 0x20, set by opcode 26, moves the cursor
			// to 1000.
			if ((flags & 0x30) != 0) {
				cursorX = 1000;
			}
			checkBounds(18, 264, 2);
			return true;
		}
		if (opcode == 24) {
			GameUtil.pendingTheme = arg;
			return true;
		}
		if (opcode == 16) {
			getActiveScreen().moveState = 0;
			getActiveScreen().getOwner().moveState = 0;
			getActiveScreen().phase2 = 0;
			getActiveScreen().getOwner().phase2 = 0;
			getActiveScreen().resolveCollision((int[]) null);
			getActiveScreen().getOwner().resolveCollision((int[]) null);
			addActor(activeScene = new Projectile(findActorById(arg)));
			// Bit 0x10 guards this, so cursorX is reset only the first time; repeated opcode 16
			// commands leave it alone.
			if ((flags & 0x10) == 0) {
				flags |= 0x10;
				cursorX = 0;
			}
			clearBuffers();
			return true;
		}
		if (opcode == 26) {
			getActiveScreen().moveState = 1;
			getActiveScreen().getOwner().moveState = 1;
			activeScene = getActiveScreen().getOwner();
			// Clears bit 0x10 and sets bit 0x20, so only one of the two modes is flagged at a
			// time.
			flags = (flags & 0xffffffef) | 0x20;
			cursorX = 1000;
			return true;
		}
		if (opcode == 17) {
			Soldier soldier = getActiveScreen().getOwner();
			Actor2 target = findActorById(arg);
			// The + binds tighter than <<, so the coordinate sum is shifted before halving and the
			// half unit survives in 12-bit fixed point. For x coordinates 10 and 13 this gives (23
			// << 12) / 2 = 47104, which is 11.5.
			int midX = (vertexCoords[2 * edgeEnds[index * 2 + 0]] + vertexCoords[2 * edgeEnds[index * 2 + 1]] << 12) / 2;
			int midZ = (vertexCoords[2 * edgeEnds[index * 2 + 0] + 1] + vertexCoords[2 * edgeEnds[index * 2 + 1] + 1] << 12) / 2;
			int edgeDx = vertexCoords[2 * edgeEnds[index * 2 + 1]] - vertexCoords[2 * edgeEnds[index * 2 + 0]] << 12;
			// The edge direction is turned into its perpendicular (-dz, dx), and the target's
			// heading is subtracted. The soldier's offset from the edge midpoint is then rotated
			// by that angle and reapplied around the target's position.
			int angle = angleOf(-(vertexCoords[2 * edgeEnds[index * 2 + 1] + 1] - vertexCoords[2 * edgeEnds[index * 2 + 0] + 1] << 12), edgeDx) - target.heading;
			int offsetX = soldier.position[0] - midX;
			int offsetZ = soldier.position[2] - midZ;
			int sin = sinFixed(angle);
			int cos = cosFixed(angle);
			soldier.position[0] = target.position[0];
			soldier.position[2] = target.position[2];
			soldier.relocate();
			soldier.moveBy(mulFixed(offsetX, cos) - mulFixed(offsetZ, sin), mulFixed(offsetX, sin) + mulFixed(offsetZ, cos), false);
			soldier.heading = normalizeAngle(soldier.heading - angle);
			return true;
		}
		// Opcodes 19, 21, 38, 32, 33, 20, 22 and 23 do their work but still end at the final
		// return false, so activateUnit never clears a once-only trigger that uses one of them.
		if (opcode == 19) {
			Actor2 actor = findActorById(arg);
			if (actor != null) {
				actors = resizeActors(actors, actors.length + 1);
				actors[actors.length - 1] = actor;
			}
		} else if (opcode == 21) {
			unlinkActor(findActorById(arg));
		} else if (opcode == 38) {
			findActorById(arg).angles[0] = value;
		} else if (opcode == 32) {
			findActorById(arg).angles[1] = value;
		} else if (opcode == 33) {
			findActorById(arg).angles[2] = value;
		} else if (opcode == 20) {
			pendingCommand = arg;
		} else if (opcode == 22) {
			killCount = arg;
			actorCount = value * 1000;
		} else if (opcode == 23) {
			buildReciprocalTable(arg << 12, value);
		} else {
			if (opcode >= 2 && opcode <= 4) {
				int point = findPointIndex(index, arg);
				if (segmentLinks[point] == -1) {
					int command = opcode;
					int pointIndex = point;
					int kind = 0;
					switch (command) {
						case 2:
							kind = 1;
							break;
						case 3:
							kind = 2;
							break;
						case 4:
							kind = 3;
							break;
					}
					// kind is reused here: it goes in as the slot type 1 to 3 and comes back as
					// the allocated slot index, or -1 when no slot is free.
					if ((kind = allocSlot(kind, pointIndex)) != -1) {
						pathKind[kind] = command == 4 ? (byte) 2 : (byte) 0;
						GameUtil.slotFrames[kind] = objectHeight[pointIndex];
						short[] durations = GameUtil.slotDuration;
						int center = pointIndex;
						short nearest = 32767;
						int link = GameUtil.dataBytes.length;
						// The slot's end value is the smallest objectX among points sharing a link
						// with this point. With no such neighbour it stays 32767.
						while (--link >= 0) {
							if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
								short first = cellPoints[tileLinks[link << 1]];
								short second = cellPoints[tileLinks[(link << 1) + 1]];
								if (first == center) {
									nearest = minShort(nearest, objectX[second]);
								}
								if (second == center) {
									nearest = minShort(nearest, objectX[first]);
								}
							}
						}
						durations[kind] = nearest;
						// For a duration of 200 and frames of 104 this gives 1000 * 96 / 96 =
						// 1000. Opcodes 5 to 8 divide by 16 instead.
						slotIds[kind] = 1000 * (GameUtil.slotDuration[kind] - GameUtil.slotFrames[kind]) / 96;
						updateSlot(kind);
						return slotTypes[kind] != 0;
					}
				}
			} else if (opcode >= 5 && opcode <= 8) {
				int point = findPointIndex(index, arg);
				if (segmentLinks[point] == -1) {
					int command = opcode;
					int pointIndex = point;
					int kind = 0;
					switch (command) {
						case 5:
							kind = 4;
							break;
						case 6:
							kind = 5;
							break;
						case 7:
							kind = 5;
							break;
						case 8:
							kind = 5;
							break;
					}
					if ((kind = allocSlot(kind, pointIndex)) != -1) {
						if (command != 8) {
							if (command != 7) {
								pathKind[kind] = 3;
								GameUtil.slotDuration[kind] = objectHeight[pointIndex];
								GameUtil.slotFrames[kind] = minDistanceTo(pointIndex);
							} else {
								pathKind[kind] = 3;
								GameUtil.slotDuration[kind] = objectHeight[pointIndex];
								short[] frames = GameUtil.slotFrames;
								int center = pointIndex;
								// For command 7 the frames value is the highest neighbour height.
								// It stays -32768 when the point has no linked neighbour.
								short highest = -32768;
								int link = GameUtil.dataBytes.length;
								while (--link >= 0) {
									if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
										short first = cellPoints[tileLinks[link << 1]];
										short second = cellPoints[tileLinks[(link << 1) + 1]];
										if (first == center) {
											highest = maxShort(highest, objectHeight[second]);
										}
										if (second == center) {
											highest = maxShort(highest, objectHeight[first]);
										}
									}
								}
								frames[kind] = highest;
							}
						} else {
							pathKind[kind] = 5;
							GameUtil.slotFrames[kind] = objectHeight[pointIndex];
							short[] durations = GameUtil.slotDuration;
							int center = pointIndex;
							short lowest = 32767;
							int link = GameUtil.dataBytes.length;
							while (--link >= 0) {
								if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
									short first = cellPoints[tileLinks[link << 1]];
									short second = cellPoints[tileLinks[(link << 1) + 1]];
									if (first == center && objectHeight[second] > objectHeight[center]) {
										lowest = minShort(lowest, objectHeight[second]);
									}
									if (second == center && objectHeight[first] > objectHeight[center]) {
										lowest = minShort(lowest, objectHeight[first]);
									}
								}
							}
							// Only neighbours higher than this point count. When there are none,
							// the duration equals the point's own height, so the value computed on
							// the next line is 0.
							durations[kind] = lowest != 32767 ? lowest : objectHeight[center];
						}
						slotIds[kind] = 1000 * (GameUtil.slotDuration[kind] - GameUtil.slotFrames[kind]) / 16;
						return slotTypes[kind] != 0;
					}
				}
			} else if (opcode == 35) {
				dataBytes[arg] |= value;
				return true;
			}
			if (opcode == 36) {
				dataBytes[arg] &= ~value;
				return true;
			}
			if (opcode == 37) {
				activateUnit((Soldier) null, arg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Bits 0-1 of tileFlags2 hold the requirement, bits 2-9 the opcode, and bit 14 the once-only
	 * flag. A null soldier, as used by opcode 37, skips the requirement check.
	 */
	public static final boolean activateUnit(Soldier soldier, int trigger) {
		int requirement = tileFlags2[trigger] & 0x0003;
		if (soldier != null && !soldier.canPerform(requirement)) {
			// A soldier that fails the requirement gets true without the command running.
			return true;
		}
		boolean applied = applyCommand(trigger, (tileFlags2[trigger] & 0x03fc) >> 2, spriteFlags[trigger], tileLevels[trigger]);
		boolean once = (tileFlags2[trigger] & 0x4000) != 0;
		if (applied && once) {
			// Only bit 12 is kept, so the opcode bits become 0, which applyCommand treats as
			// unhandled, and the trigger stays inert.
			tileFlags2[trigger] &= 0x1000;
		}
		return applied;
	}

	public static final boolean canActivate(Soldier soldier, int trigger) {
		if (!soldier.canPerform(tileFlags2[trigger] & 0x0003)) {
			return false;
		}
		int command = (tileFlags2[trigger] & 0x03fc) >> 2;
		boolean movesSegment = false;
		switch (command) {
			case 2:
				movesSegment = true;
				break;
			case 3:
				movesSegment = true;
				break;
			case 4:
				movesSegment = true;
				break;
			case 5:
				movesSegment = true;
				break;
			case 6:
				movesSegment = true;
				break;
			case 7:
				movesSegment = true;
				break;
			case 8:
				movesSegment = true;
				break;
		}
		// Commands 2 to 8 need an unlinked segment point, matching the check applyCommand makes
		// before allocating a slot.
		if (movesSegment) {
			int point = findPointIndex(trigger, spriteFlags[trigger]);
			if (segmentLinks[point] == -1) {
				return true;
			}
		} else if (soldier.variant == 0 || soldier.isPlayerControlled()) {
			if (!soldier.dirty) {
				return true;
			}
		}
		return false;
	}

	private static void setupScreen(boolean skipBase) {
		if (!skipBase) {
			pushEvent(393216);
		}
		// Pushes 0x60000 ORed with 1 to 11, after the optional 0x60000 itself.
		int event = 1;
		while (event < 12) {
			pushEvent(393216 | event);
			event++;
		}
	}

	/**
	 * Coordinates and radius are 12-bit fixed point and vertices are whole units. A node with bit
	 * 15 set is a leaf whose id is in the low 15 bits. The root is rootNode - 1.
	 */
	private static final void collectPathNodes(int x0, int z0, int x1, int z1, int radius, int node) {
		short[] children = GameUtil.nodeChildren;
		if ((node & 0x8000) != 0) {
			pathResult[pathCount++] = node & 0x7fff;
			return;
		}
		// nodeSide picks which edge end is the start, and that choice fixes which side of the
		// splitting line counts as child 0.
		int start = edgeEnds[(nodeIndices[node] << 1) + nodeSide[node]] << 1;
		int end = edgeEnds[(nodeIndices[node] << 1) + (1 - nodeSide[node])] << 1;
		short ax = vertexCoords[start];
		short az = vertexCoords[start + 1];
		short bx = vertexCoords[end];
		short bz = vertexCoords[end + 1];
		int bzFixed = bz << 12;
		int bxFixed = bx << 12;
		int azFixed = az << 12;
		int axFixed = ax << 12;
		// side 2 means the swept segment reaches the splitting line, so both children are visited
		int side = combineDistances(angleBetween(x0, z0, axFixed, azFixed, bxFixed, bzFixed),
				angleBetween(x1, z1, axFixed, azFixed, bxFixed, bzFixed)) <= squareFixed(radius) ? 2
				: edgeSide(x0 >> 12, z0 >> 12, ax, az, bz - az, ax - bx) ? 0 : 1;
		if (side == 2) {
			collectPathNodes(x0, z0, x1, z1, radius, children[node << 1]);
			collectPathNodes(x0, z0, x1, z1, radius, children[(node << 1) + 1]);
			return;
		}
		collectPathNodes(x0, z0, x1, z1, radius, children[(node << 1) + side]);
	}

	/**
	 * The returned array may be longer than the result; only the first getPathCount() entries are
	 * valid.
	 */
	public static final int[] findPathNodes(int x0, int z0, int x1, int z1, int radius) {
		pathCount = 0;
		pathResult = new int[10];
		collectPathNodes(x0, z0, x1, z1, radius, rootNode - 1);
		return pathResult;
	}

	private static final void collectNodesInRadius(int x, int z, int radius, int node) {
		short[] children = GameUtil.nodeChildren;
		if ((node & 0x8000) != 0) {
			// Grows in steps of 10 so any number of leaves fits.
			if (pathCount == pathResult.length) {
				pathResult = resizeInts(pathResult, pathCount + 10);
			}
			pathResult[pathCount++] = node & 0x7fff;
			return;
		}
		int start = edgeEnds[(nodeIndices[node] << 1) + nodeSide[node]] << 1;
		int end = edgeEnds[(nodeIndices[node] << 1) + (1 - nodeSide[node])] << 1;
		short ax = vertexCoords[start];
		short az = vertexCoords[start + 1];
		short bx = vertexCoords[end];
		short bz = vertexCoords[end + 1];
		int bzFixed = bz << 12;
		int bxFixed = bx << 12;
		int azFixed = az << 12;
		int axFixed = ax << 12;
		// side 2 means the circle reaches the splitting line, so both children are visited
		int side = angleBetween(x, z, axFixed, azFixed, bxFixed, bzFixed) <= squareFixed(radius) ? 2
				: edgeSide(x >> 12, z >> 12, ax, az, bz - az, ax - bx) ? 0 : 1;
		if (side == 2) {
			collectNodesInRadius(x, z, radius, children[node << 1]);
			collectNodesInRadius(x, z, radius, children[(node << 1) + 1]);
			return;
		}
		collectNodesInRadius(x, z, radius, children[(node << 1) + side]);
	}

	public static final int[] findNodesInRadius(int x, int z, int radius) {
		pathCount = 0;
		pathResult = new int[10];
		collectNodesInRadius(x, z, radius, rootNode - 1);
		return pathResult;
	}

	public static final int getPathCount() {
		return pathCount;
	}

	public static final int findLeaf(int x, int z) {
		short[] children = GameUtil.nodeChildren;
		int node;
		for (node = rootNode - 1; (node & 0x8000) == 0; node = children[(node << 1) + (testEdge(node, x, z) ? 0 : 1)]) {}
		return node & 0x7fff;
	}

	public static final void updateCamera() {
		activeLayer = findLeaf(cameraPos[0], cameraPos[2]);
		setRotation(keyStates, -cameraAngle);
		// Slots 9 to 11 hold the view translation, the negated camera position taken through the
		// inverse rotation. Together with slots 0 to 8 this is the world-to-camera matrix, and
		// cameraVector is its inverse.
		keyStates[9] = mulFixed(-cameraPos[0], keyStates[0]) - mulFixed(cameraPos[2], keyStates[6]);
		keyStates[10] = -cameraPos[1];
		keyStates[11] = mulFixed(-cameraPos[0], keyStates[2]) - mulFixed(cameraPos[2], keyStates[8]);
		setRotation(cameraVector, cameraAngle);
		cameraVector[9] = cameraPos[0];
		cameraVector[10] = cameraPos[1];
		cameraVector[11] = cameraPos[2];
		// 88 is the same span count that saveHistoryState copies.
		resetSpans(0, 88);
	}

	private static int currentPhase() {
		// flags4[2] overrides the campaign progress with phase 13.
		if (flags4[2]) {
			return 13;
		}
		return campaignProgress;
	}

	private static void startLevelAt(int level) {
		pathIndex = 0;
		GameUtil.levelIndex = level;
		checkBounds(18, 212, 12);
	}

	private static void advanceStage() {
		int level = GameUtil.levelIndex;
		bonusTimer = 0;
		// playerSlot indexes levelMusic, which has 15 entries, so levelIndex must lie between 0
		// and 14.
		playerSlot = level;
		difficulty = -1;
		gameState = 0;
		setTrack(-1);
		releaseSound(69);
		releaseLevelData();
		// Sound and level data are released first so their memory can be reclaimed before the next
		// level loads.
		System.gc();
		pushEvent(6);
		setupScreen(false);
		resetState();
		pushEvent(458752);
		pushEvent(458753);
		int event = 8;
		// The low values 107 down to 100 are pushed in descending order.
		while (--event >= 0) {
			pushEvent(458752 | event + 100);
		}
		pushEvent(458754);
		pushEvent(458755);
		pushEvent(7);
		pushEvent(524288 | levelMusic[playerSlot]);
		pushEvent(3);
		setRange(1, 0);
	}

	private static void saveHistoryState() {
		// Copies the current level into the next one. At most 16 levels (0 to 15) exist, and
		// further pushes are ignored.
		if (frameCounter2 < 15) {
			System.arraycopy(leftEdges[frameCounter2], 0, leftEdges[frameCounter2 + 1], 0, 88);
			System.arraycopy(rangeMin[frameCounter2], 0, rangeMin[frameCounter2 + 1], 0, 88);
			System.arraycopy(edgeDepths[frameCounter2], 0, edgeDepths[frameCounter2 + 1], 0, 88);
			cellX[frameCounter2 + 1] = cellX[frameCounter2];
			cellY[frameCounter2 + 1] = cellY[frameCounter2];
			frameCounter2++;
		}
	}

	/**
	 * Returns true when something blocks the segment. mainSprite then holds the actor hit or
	 * activeLayer2 the wall edge. Both are reset first so results from an earlier call do not
	 * linger.
	 */
	public static final boolean hasClearLine(int x0, int z0, int x1, int z1) {
		activeLayer2 = -1;
		mainSprite = null;
		return checkLineOfSight(rootNode - 1, x0, z0, x1, z1);
	}

	private static final boolean checkLineOfSight(int node, int x0, int z0, int x1, int z1) {
		if (node == -1) {
			return false;
		}
		if ((node & 0x8000) != 0) {
			int leaf = node & 0x7fff;
			Actor2 nearest;
			// Within a leaf an actor hit wins over a wall. The actor chosen is the one whose
			// centre is closest to the start point.
			if (collisionMode == 0) {
				nearest = null;
			} else {
				int bestDistance = Integer.MAX_VALUE;
				Actor2 best = null;
				Actor2[] bucket = actorGrid[leaf];
				int count = bucketCounts[leaf];
				while (--count >= 0) {
					Actor2 actor;
					if (isTargetable(actor = bucket[count])) {
						int actorX = actor.position[0];
						int actorZ = actor.position[2];
						int distance;
						if (isNearSegment(actorX, actorZ, actor.size, x0, z0, x1, z1)
								&& (distance = squareFixed(actorX - x0) + squareFixed(actorZ - z0)) < bestDistance) {
							bestDistance = distance;
							best = actor;
						}
					}
				}
				nearest = best;
			}
			mainSprite = nearest;
			if (nearest != null) {
				return true;
			}
			int wall;
			search: {
				// A zero hitCount disables wall tests. cacheA gives the leaf's first edge and
				// cacheB its edge count.
				if (hitCount != 0) {
					int startX = x0 >> 12;
					int startZ = z0 >> 12;
					int endX = x1 >> 12;
					int endZ = z1 >> 12;
					int edge = cacheA[leaf];
					int remaining = cacheB[leaf];
					while (--remaining >= 0) {
						if (canSelect(edge)) {
							short first = edgeIndices[edge << 1];
							short second = edgeIndices[(edge << 1) + 1];
							short ax = vertexCoords[first << 1];
							short az = vertexCoords[(first << 1) + 1];
							short bx = vertexCoords[second << 1];
							short bz = vertexCoords[(second << 1) + 1];
							int startSide = orientation(startX, startZ, ax, az, bz - az, ax - bx);
							int endSide = orientation(endX, endZ, ax, az, bz - az, ax - bx);
							int firstSide = orientation(ax, az, startX, startZ, endZ - startZ, startX - endX);
							int secondSide = orientation(bx, bz, startX, startZ, endZ - startZ, startX - endX);
							// The segments cross only when each one's endpoints lie on opposite
							// sides of the other's line. The test uses the whole-unit parts.
							if (startSide != endSide && firstSide != secondSide) {
								wall = edge;
								break search;
							}
						}
						edge++;
					}
				}
				wall = -1;
			}
			activeLayer2 = wall;
			if (wall != -1) {
				return true;
			}
			return false;
		}
		// The child holding the start is searched first. The far child is searched only when the
		// segment crosses the split, so nearer leaves report first.
		int startSide = testEdge(node, x0, z0) ? 0 : 1;
		int endSide = testEdge(node, x1, z1) ? 0 : 1;
		boolean hitNear;
		if (hitNear = checkLineOfSight(nodeChildren[(node << 1) + startSide], x0, z0, x1, z1)) {
			return hitNear;
		}
		boolean hitFar;
		if (endSide != startSide && (hitFar = checkLineOfSight(nodeChildren[(node << 1) + endSide], x0, z0, x1, z1))) {
			return hitFar;
		}
		return false;
	}

	public static final Actor2 findUnitNear(int x, int z, int radius) {
		if (collisionMode == 0) {
			return null;
		}
		Actor2[] candidates = GameUtil.allActors;
		int index = GameUtil.spriteCount;
		while (--index >= 0) {
			Actor2 actor;
			if (isTargetable(actor = candidates[index])) {
				int actorX = actor.position[0];
				int actorZ = actor.position[2];
				int size = actor.size;
				int dx = actorX - x;
				int dz = actorZ - z;
				// The cheap per-axis bound rejects most actors before the squared-distance test.
				// The first overlapping actor in reverse list order is returned, which is not
				// necessarily the nearest.
				if (absValue(dx) <= size + radius && absValue(dz) <= size + radius && squareFixed(dx) + squareFixed(dz) < squareFixed(radius + size)) {
					return actor;
				}
			}
		}
		return null;
	}

	public static final Actor2[] findUnitsNear(int x, int z, int radius) {
		// Mode 0 gives null, while other modes with no hits give an empty array.
		if (collisionMode == 0) {
			return null;
		}
		Actor2[] found = new Actor2[0];
		Actor2[] candidates = GameUtil.allActors;
		int index = GameUtil.spriteCount;
		while (--index >= 0) {
			Actor2 actor;
			if (isTargetable(actor = candidates[index])) {
				int actorX = actor.position[0];
				int actorZ = actor.position[2];
				int size = actor.size;
				int dx = actorX - x;
				int dz = actorZ - z;
				if (absValue(dx) <= size + radius && absValue(dz) <= size + radius && squareFixed(dx) + squareFixed(dz) < squareFixed(radius + size)) {
					Actor2[] grown = resizeActors(found, found.length + 1);
					found = grown;
					grown[grown.length - 1] = actor;
				}
			}
		}
		return found;
	}

	/**
	 * This clears the excluded unit, so setExcludedUnit must be called after it.
	 */
	public static final void setCollisionMode(int wallMode, int actorMode) {
		hitCount = wallMode;
		collisionMode = actorMode;
		excludedUnit = null;
	}

	public static final void setExcludedUnit(Actor2 unit) {
		excludedUnit = unit;
	}

	private static boolean isTargetable(Actor2 actor) {
		if (actor == excludedUnit) {
			return false;
		}
		if ((actor.flags & 0x20) != 0) {
			return false;
		}
		if (collisionMode == 0) {
			return false;
		}
		if (collisionMode == 2) {
			if (actor.type == 2) {
				return true;
			}
			return false;
		}
		if (collisionMode == 3) {
			return (actor.type == 2 && actor.variant != 0) ? true : false;
		}
		if (collisionMode == 1) {
			if (actor.type == 3) {
				return true;
			}
			return false;
		}
		if (collisionMode == 4) {
			if (actor.type == 2) {
				return true;
			}
			return false;
		}
		// Any mode other than 0 to 4 accepts non-idle type-2 actors, and the cast assumes every
		// type-2 actor is a Soldier.
		if (actor.type == 2 && !((Soldier) actor).isIdle()) {
			return true;
		}
		return false;
	}
}
