import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends MIDlet {

    private static String texts[] = null;

    private static int bandEnd;
    private static int beginFade;
    private static int convertStarted;
    private static int processMode;
    private static int fadeStep;
    private static int currentFont = -1;

    public static int score;

    public static final int[] keyStates = new int[12];

    private static int missionTimer;
    private static int missionIndex;
    private static int campaignProgress = 0;

    static int gameMode;
    static Actor2 focusActor;
    static Actor2 hoverActor;

    private static int loadStage;

    public static byte dataBytes[];
    public static short tileFlags2[];
    public static short tileLinks[];
    private static byte spriteFlags[];
    private static short lineVertices[];
    private static byte textureFlags[];

    public static int colorTable[];
    public static int shadeTable[];

    public static Random random = new Random();

    public static int bonusTimer;

    private static int difficultyMask;
    private static Follower screens[];
    private static boolean toggleState;

    public static boolean active;

    private static Actor2 targets[];
    private static int clearScript;

    private static int nodeCount;
    private static short nodeIndices[];
    private static byte nodeSide[];
    private static short nodeChildren[];
    private static short nodeBoxes[];

    public static int cameraCoords[];

    static Actor2 allActors[];

    static int spriteCount;

    private static Actor2 actorsById[];
    private static byte visibilityMatrix[];
    private static Actor2 actorGrid[][];
    private static short bucketCounts[];

    private static int scriptCount;
    private static byte scripts[][];
    private static int activeScript;
    private static int effectIds[];
    private static int scriptPos[];
    private static int effectTypes[];
    private static int effectTimers[];
    private static Actor2 effectTargets[];

    public static short floorHeights[];
    public static short ceilingHeights[];
    public static byte floorTextures[];
    private static byte ceilingTextures[];
    private static byte lightLevels[];
    private static byte sectorTags[];
    public static byte lightEffects[];
    private static byte sectorMarks[];

    public static short segVertices[];
    public static short edgeEnds[];
    private static byte cellSides[];
    private static short linkLengthsA[];
    private static short linkLengthsB[];

    private static byte faceTypeA[];
    private static byte faceTypeB[];
    private static byte faceTypeC[];
    private static byte depthTable[];
    private static byte mapTag[];
    static short cellPoints[];

    private static int groupCount;
    private static short cacheA[];
    private static byte cacheB[];

    public static short vertexCoords[];
    public static Actor2 activeScene;
    private static int elapsedTime;
    public static int flags;

    // Stores the unlocked campaign progress, then moves on to the next mission or the final state
    private static void completeMission() {
        missionTimer = 0;
        // Progress becomes missionIndex + 1, but never drops below the stored value and never
        // exceeds 13. For example, finishing mission 4 with progress 7 keeps 7, and with progress
        // 3 it gives 5.
        campaignProgress = clampInt(missionIndex + 1, campaignProgress, 13);
        try {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore("CapaignStore", false)).deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    // If opening failed, store is still null and the exception from this call is
                    // swallowed as well.
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
            RecordStore.deleteRecordStore("CapaignStore");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(campaignProgress);
            out.close();
            byte[] bytes = stream.toByteArray();
            (store = RecordStore.openRecordStore("CapaignStore", true)).addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {}
        }
        // Mission 12 is the last one. Its completion value 13 matches the upper bound used for
        // campaignProgress.
        if (missionIndex == 12) {
            setState(5);
            return;
        }
        missionIndex++;
        loadMission();
    }

    public static final Follower getActiveScreen() {
        return screens != null ? screens[0] : null;
    }

    public static final int getBarValue() {
        return bonusTimer > 0 ? 100 : maxInt(GameCanvas.getFrameTime(), 125);
    }

    private static String getMessage(int index) {
        // Index 0 maps to texts[58]. Valid indices are 0 to 114.
        return lookupText((new String[]{texts[58], texts[59], texts[60], texts[61], texts[62], texts[63], texts[64],
                texts[65], texts[66], texts[67], texts[68], texts[69], texts[70], texts[71], texts[72], texts[73],
                texts[74], texts[75], texts[76], texts[77], texts[78], texts[79], texts[80], texts[81], texts[82],
                texts[83], texts[84], texts[85], texts[86], texts[87], texts[88], texts[89], texts[90], texts[91],
                texts[92], texts[93], texts[94], texts[95], texts[96], texts[97], texts[98], texts[99], texts[100],
                texts[101], texts[102], texts[103], texts[104], texts[105], texts[106], texts[107], texts[108],
                texts[109], texts[110], texts[111], texts[112], texts[113], texts[114], texts[115], texts[116],
                texts[117], texts[118], texts[119], texts[120], texts[121], texts[122], texts[123], texts[124],
                texts[125], texts[126], texts[127], texts[128], texts[129], texts[130], texts[131], texts[132],
                texts[133], texts[134], texts[135], texts[136], texts[137], texts[138], texts[139], texts[140],
                texts[141], texts[142], texts[143], texts[144], texts[145], texts[146], texts[147], texts[148],
                texts[149], texts[150], texts[151], texts[152], texts[153], texts[154], texts[155], texts[156],
                texts[157], texts[158], texts[159], texts[160], texts[161], texts[162], texts[163], texts[164],
                texts[165], texts[166], texts[167], texts[168], texts[169], texts[170], texts[171],
                texts[172]})[index]);
    }

    private static void removeTarget(Actor2 actor) {
        if (actor != null) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] == actor) {
                    // Shifts the tail left and drops the last slot, so the order of targets is
                    // kept.
                    System.arraycopy(targets, i + 1, targets, i, targets.length - 1 - i);
                    targets = resizeActors(targets, targets.length - 1);
                }
            }
        }
        // Runs even when actor is null.
        checkTargetsCleared();
    }

    private static int countTargets() {
        int count = 0;
        for (int i = 0; i < targets.length; i++) {
            // The active screen's owner never counts as a target. A screen must exist here.
            if (targets[i] != getActiveScreen().getOwner()) {
                count++;
            }
        }
        return count;
    }

    // Starts the pending script once no target other than the player's own actor is left
    public static final void checkTargetsCleared() {
        if (clearScript != 0 && countTargets() == 0) {
            int script = clearScript;
            clearScript = 0;
            // clearScript is reset first so it starts only once.
            startScript(script);
        }
    }

    private static void setToggleState(boolean enabled) {
        toggleState = enabled;
        // Bit 0 of flags mirrors toggleState. The other bits are kept.
        flags = (flags &= ~1) | (toggleState ? 1 : 0);
    }

    private static final void loadTree(DataInputStream datainputstream) throws IOException {
        nodeIndices = new short[nodeCount = datainputstream.readUnsignedShort()];
        nodeSide = new byte[nodeCount];
        nodeChildren = new short[nodeCount << 1];
        for (int i = 0; i < nodeCount; i++) {
            final int l = datainputstream.readUnsignedShort();
            // The low 12 bits are the line index and bit 15 is the side flag. Bits 12 to 14 are
            // dropped.
            nodeIndices[i] = (short) (l & 0xfff);
            nodeSide[i] = (byte) ((l & 0x8000) != 0 ? 1 : 0);
        }

        for (int j = 0; j < nodeCount; j++) {
            nodeChildren[j << 1] = datainputstream.readShort();
            nodeChildren[(j << 1) + 1] = datainputstream.readShort();
        }

        // Eight shorts per node, four for each child's box.
        nodeBoxes = new short[nodeCount << 3];
        // The root is the last node. Children are expanded before their parent's box is formed, so
        // recursion depth equals tree depth.
        expandNode(nodeCount - 1);
    }

    private static final void expandNode(int i) {
        // A child with bit 15 set is a leaf whose index is in the low 15 bits. Otherwise it is
        // another node index.
        if ((nodeChildren[i << 1] & 0x8000) != 0) {
            computeBounds(nodeChildren[i << 1] & 0x7fff, nodeBoxes, i << 3);
        } else {
            expandNode(nodeChildren[i << 1]);
            interpolateCorners(nodeChildren[i << 1], nodeBoxes, i << 3);
        }
        if ((nodeChildren[(i << 1) + 1] & 0x8000) != 0) {
            computeBounds(nodeChildren[(i << 1) + 1] & 0x7fff, nodeBoxes, (i << 3) + 4);
            return;
        }
        expandNode(nodeChildren[(i << 1) + 1]);
        interpolateCorners(nodeChildren[(i << 1) + 1], nodeBoxes, (i << 3) + 4);
    }

    /**
     * Merges both child boxes of node i into one box: slots 0 and 3 take the maximum, slots 1 and
     * 2 the minimum.
     */
    private static final void interpolateCorners(int i, short aword0[], int j) {
        final int k = i << 3;
        final int l = (i << 3) + 4;
        final short word1 = maxShort(nodeBoxes[k], nodeBoxes[l]);
        final short word3 = minShort(nodeBoxes[k + 1], nodeBoxes[l + 1]);
        final short word5 = minShort(nodeBoxes[k + 2], nodeBoxes[l + 2]);
        final short word7 = maxShort(nodeBoxes[k + 3], nodeBoxes[l + 3]);
        aword0[j] = word1;
        aword0[j + 1] = word3;
        aword0[j + 2] = word5;
        aword0[j + 3] = word7;
    }

    private static final boolean isBlocked(int i, int j) {
        // Box of child j (0 or 1) of node i.
        final int k = (i << 3) + (j << 2);
        final int l = nodeBoxes[k] << 12;
        final int i1 = nodeBoxes[k + 1] << 12;
        final int j1 = nodeBoxes[k + 2] << 12;
        final int k1 = nodeBoxes[k + 3] << 12;
        final int l1 = l;
        final int i2 = k1;
        final int j2 = i1;
        final int k2 = j1;
        final int i3;
        final boolean flag = (i3 = findCommon(j1, i1)) != 32 && findCommon(k2, l1) == i3 && findCommon(i2, j2) == i3 && findCommon(i2, l1) == i3;
        final int j3;
        final boolean flag2 = !flag && (j3 = maxValue(k2, j2)) != 2 && maxValue(k2, l1) == j3 && maxValue(i2, j2) == j3 && maxValue(i2, l1) == j3;
        if (flag || flag2) {
            return false;
        } else {
            return true;
        }
    }

    private static final boolean testEdge(int i, int j, int k) {
        // nodeSide swaps the endpoint order, which flips the orientation the side test sees.
        return sideTest(j, k, lineVertices[(nodeIndices[i] << 1) + nodeSide[i]],
                lineVertices[(nodeIndices[i] << 1) + (1 - nodeSide[i])]);
    }

    private static final void loadObjects(DataInputStream datainputstream) throws IOException {
        actorGrid = new Actor2[groupCount][];
        bucketCounts = new short[groupCount];
        cameraCoords = new int[0];
        int j = datainputstream.readUnsignedShort();
        spriteCount = 0;
        allActors = new Actor2[j];
        actorsById = new Actor2[j];
        for (int k = j; --k >= 0;) {
            final int kind = datainputstream.readUnsignedByte();
            // Map shorts are scaled by 4096 here, the same 12-bit shift isBlocked applies to node
            // boxes.
            final int x = datainputstream.readShort() << 12;
            final int y = datainputstream.readShort() << 12;
            final int attributes = datainputstream.readUnsignedByte();
            // The shift applies to the whole difference. For example, attributes & 7 = 0 gives 90
            // << 16 and 3 gives -45 << 16.
            final int angle = 90 - 45 * (attributes & 7) << 16;
            // These flags still include the difficulty bits, so they end up in actor2.flags as
            // bits 3 and 4.
            final int actorFlags = attributes >> 3;
            final int difficulty = actorFlags >> 3;
            final int id = datainputstream.readUnsignedByte();
            final int param = datainputstream.readUnsignedByte();
            // Objects tagged for other difficulty levels are skipped
            if (difficulty == 0 || (difficulty & difficultyMask) != 0 || difficultyMask == 0) {
                Actor2 actor2 = null;
                final int category = kind >> 5;
                final int type = kind & 0x1f;
                if (category == 1) {
                    if (type == 0) {
                        addTriple(x, y, angle);
                    } else if (type == 1) {
                        addTriple(x, y, angle);
                    }
                } else if (category == 3) {
                    actor2 = new Actor2();
                    actor2.spawnAt(x, y, type);
                } else if (category == 2) {
                    ((Soldier) (actor2 = new Soldier())).spawnRotated(x, y, angle, type);
                } else if (category == 5) {
                    actor2 = new Projectile(x, y, angle, type);
                }
                if (actor2 != null) {
                    actor2.flags |= actorFlags;
                    actor2.priority = id;
                    actor2.angles[0] = param;
                    addActor(actor2);
                }
            }
        }
    }

    private static final void addTriple(int i, int j, int k) {
        // The array grows by one x, y, angle triple per call.
        cameraCoords = copyArray(cameraCoords, cameraCoords.length + 3);
        cameraCoords[cameraCoords.length - 3] = i;
        cameraCoords[cameraCoords.length - 2] = j;
        cameraCoords[cameraCoords.length - 1] = k;
    }

    public static final void addActor(Actor2 actor) {
        if (spriteCount >= allActors.length) {
            // The array doubles, starting at 16 when empty.
            allActors = resizeActors(allActors, largerOf(2 * allActors.length, 16));
        }
        allActors[spriteCount++] = actor;
    }

    public static final void removeActor(Actor2 actor) {
        for (int i = spriteCount; --i >= 0;) {
            if (allActors[i] == actor) {
                // The last actor is swapped into the gap, so allActors order is not stable.
                allActors[i] = allActors[--spriteCount];
                break;
            }
        }
        unregisterActor(actor);
        removeTarget(actor);
        // A screen must exist when an actor is removed.
        if (getActiveScreen().getOwner().owner == actor) {
            getActiveScreen().getOwner().owner = null;
        }
    }

    public static final Actor2 findActorById(final int i) {
        // IDs 253 and 254 are reserved for the scene and the screen owner. Other IDs match the
        // priority set from the map.
        if (i == 253) {
            return activeScene;
        }
        if (i == 254) {
            return getActiveScreen().getOwner();
        }
        for (int j = spriteCount; --j >= 0;) {
            final Actor2 actor;
            if ((actor = allActors[j]).priority == i) {
                return actor;
            }
        }
        return null;
    }

    public static final boolean isConnected(int i, int j) {
        // Without a matrix, no pair counts as connected.
        if (visibilityMatrix == null) {
            return false;
        }
        // The symmetric pair is packed into a lower-triangular bit array, so (i, j) and (j, i)
        // share one bit. For example, (3, 1) gives k = 7, which is bit 7 of byte 0. A set bit
        // means not connected.
        final int k = i > j ? i * (i + 1) / 2 + j : j * (j + 1) / 2 + i;
        if ((visibilityMatrix[k >> 3] & 1 << (k & 7)) == 0) {
            return true;
        }
        return false;
    }

    public static final void resetSoldier(Soldier soldier) {
        soldier.timer = 0;
    }

    public static final boolean isMasked(Soldier actor2, int j) {
        if ((0 & j) != 0) {
            return true;
        }
        return false;
    }

    public static final void registerActor(Actor2 actor2) {
        // Must run with the same neighbors list that unregisterActor later uses.
        for (int j = actor2.neighborCount; --j >= 0;) {
            final int k = actor2.neighbors[j];
            if (actorGrid[k] == null) {
                actorGrid[k] = new Actor2[1];
                actorGrid[k][0] = actor2;
            } else if (bucketCounts[k] < actorGrid[k].length) {
                actorGrid[k][bucketCounts[k]] = actor2;
            } else {
                // A full bucket grows by one slot.
                actorGrid[k] = resizeActors(actorGrid[k], actorGrid[k].length + 1);
                actorGrid[k][bucketCounts[k]] = actor2;
            }
            bucketCounts[k]++;
        }
    }

    public static final void unregisterActor(Actor2 actor2) {
        for (int j = actor2.neighborCount; --j >= 0;) {
            final int k = actor2.neighbors[j];
            for (int l = bucketCounts[k]; --l >= 0;) {
                if (actorGrid[k][l] == actor2) {
                    // Swap-with-last. The bucket array keeps its length, and registerActor reuses
                    // the freed slot.
                    actorGrid[k][l] = actorGrid[k][--bucketCounts[k]];
                    break;
                }
            }
        }
    }

    private static final void loadScripts(DataInputStream datainputstream) throws IOException {
        scripts = new byte[scriptCount = datainputstream.readUnsignedByte()][];
        for (int i = 0; i < scriptCount; i++) {
            final int length = datainputstream.readUnsignedShort();
            datainputstream.readFully(scripts[i] = new byte[length]);
        }

        activeScript = -1;
        effectIds = new int[32];
        scriptPos = new int[32];
        effectTypes = new int[32];
        effectTimers = new int[32];
        effectTargets = new Actor2[32];
        fillArray(effectIds, -1);
    }

    public static final void startScript(int k) {
        int j;
        // Free slots hold -1. When all 32 are busy, the request is dropped without notice.
        for (j = 0; j < 32 && effectIds[j] != -1; j++) {}
        if (j < 32) {
            effectIds[j] = k;
            scriptPos[j] = 0;
            effectTypes[j] = 0;
            effectTimers[j] = -1;
            effectTargets[j] = null;
            // The script runs right away, up to its first wait.
            runScript(j);
        }
    }

    private static final void setSlot(int i, int j, Actor2 actor2, int k) {
        effectTypes[i] = j;
        effectTimers[i] = k;
        effectTargets[i] = actor2;
    }

    public static final void clearSlot(int i, Actor2 actor2) {
        for (int j = 32; --j >= 0;) {
            // Only ends the wait. The script continues when runScript is next called for that
            // slot.
            if (effectTypes[j] == i && effectTargets[j] == actor2) {
                effectTypes[j] = 0;
                effectTargets[j] = null;
            }
        }
    }

    // Interprets script bytecode of a slot until it ends or has to wait
    private static final void runScript(int i) {
        activeScript = i;
        final int j = effectIds[i];
        int k = scriptPos[i];
        // A nonzero effect type makes the slot wait. k is saved below so the next run resumes at
        // the following opcode.
        while (k < scripts[j].length && effectTypes[i] == 0) {
            switch (scripts[j][k++] & 0xff) {
                // Unknown opcodes consume only their own byte, so any operands they have would be
                // read as opcodes.
                default:
                    break;
                case 0:
                    // Operands are big-endian 16-bit values.
                    final int l0 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    final int i1 = scripts[j][k++] & 0xff;
                    // Opcode 0 replaces bits 2 to 9 with the operand and leaves the other bits
                    // alone.
                    tileFlags2[l0] = (short) ((tileFlags2[l0] & 0xfffffc03) | i1 << 2);
                    break;
                case 1:
                    final int j2 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    final int i3 = scripts[j][k++] & 0xff;
                    spriteFlags[j2] = (byte) i3;
                    break;
                case 2:
                    final int k4 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    final int l5 = scripts[j][k++] & 0xff;
                    // Opcode 2 writes bits 13 to 15. Operand bits above those are cut off by the
                    // short cast.
                    tileFlags2[k4] = (short) ((tileFlags2[k4] & 0xffff1fff) | l5 << 13);
                    break;
                case 3:
                    final int l6 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    final int i7 = scripts[j][k++] & 0xff;
                    // Opcode 3 writes bit 12.
                    tileFlags2[l6] = (short) ((tileFlags2[l6] & 0xffffefff) | i7 << 12);
                    break;
                case 10:
                    final int i8 = scripts[j][k++] & 0xff;
                    final int l8 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    final int j9 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    applyCommand(-1, i8, l8, j9);
                    // Any nested runScript overwrites activeScript, so it is set back to this slot
                    // here.
                    activeScript = i;
                    break;
                case 11:
                    final int k9 = scripts[j][k++] & 0xff;
                    final int i10 = (scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff;
                    // Stored one less than the operand, so an operand of 0 gives -1, the same
                    // value startScript uses.
                    final int j7 = ((scripts[j][k++] & 0xff) << 8 | scripts[j][k++] & 0xff) - 1;
                    // Only wait type 4 is tied to an actor.
                    setSlot(i, k9, k9 != 4 ? null : findActorById(i10), j7);
                    break;
                case 12:
                    final Actor2 actor2 = findActorById(scripts[j][k++] & 0xff);
                    final int l9 = scripts[j][k++] & 0xff;
                    final int j10 = scripts[j][k++] & 0xff;
                    if (actor2 != null) {
                        actor2.onTouch(l9, j10);
                    }
                    break;
            }
        }
        scriptPos[i] = k;
        if (k >= scripts[j].length) {
            // A finished script frees its slot for startScript.
            effectIds[i] = -1;
        }
    }

    private static final void loadSegments(DataInputStream datainputstream) throws IOException {
        int j;
        floorHeights = new short[j = datainputstream.readUnsignedShort()];
        ceilingHeights = new short[j];
        floorTextures = new byte[j];
        ceilingTextures = new byte[j];
        lightLevels = new byte[j];
        sectorTags = new byte[j];
        lightEffects = new byte[j];
        for (int k = 0; k < j; k++) {
            floorHeights[k] = datainputstream.readShort();
            ceilingHeights[k] = datainputstream.readShort();
        }

        // The arrays must be read in exactly this order, which is not their declaration order.
        datainputstream.readFully(floorTextures);
        datainputstream.readFully(ceilingTextures);
        datainputstream.readFully(lightLevels);
        datainputstream.readFully(lightEffects);
        datainputstream.readFully(sectorTags);
        sectorMarks = new byte[j];
        for (int i = j; --i >= 0;) {
            sectorMarks[i] = -1;
        }

        for (int l0 = 0; l0 < j; l0++) {
            if (floorTextures[l0] != -1) {
                // Bit 8 marks textures used by floors or ceilings. textureFlags must already be
                // sized when this runs, and -1 means no texture.
                textureFlags[floorTextures[l0]] |= 8;
            }
            if (ceilingTextures[l0] != -1) {
                textureFlags[ceilingTextures[l0]] |= 8;
            }
        }
    }

    private static final short minDistanceTo(int i) {
        // Stays 32767 when no tile link touches sector i.
        short j = 32767;
        for (int k = GameUtil.dataBytes.length; --k >= 0;) {
            if (tileLinks[k << 1] == -1 || tileLinks[(k << 1) + 1] == -1) {
                continue;
            }
            final int i1 = cellPoints[tileLinks[k << 1]];
            final int j1 = cellPoints[tileLinks[(k << 1) + 1]];
            if (i1 == i) {
                // The lowest floor among sectors that share a tile link with sector i.
                j = minShort(j, floorHeights[j1]);
            }
            if (j1 == i) {
                j = minShort(j, floorHeights[i1]);
            }
        }

        return j;
    }

    private static final boolean setTableValue(int i, int j) {
        floorHeights[i] = (short) j;
        final int k = i;
        for (int l = spriteCount; --l >= 0;) {
            final Actor2 actor;
            // Actors in the changed sector are snapped to the new floor height.
            if ((actor = allActors[l]).sector == k) {
                actor.snapToGround();
            }
        }

        return false;
    }

    private static final boolean setUValue(int i, int j) {
        ceilingHeights[i] = (short) j;
        return false;
    }

    public static final int getBrightness(int i) {
        if (lightEffects[i] == 1) {
            // Effect 1 adds the sector index to the seed, so sectors flicker apart. Effect 2
            // shares one seed, so they flicker together. Both change every 100 time units.
            return clampInt((lightLevels[i] & 0xff) + randomJitter(elapsedTime / 100 + i, -20, 20), 0, 255) << 8;
        } else if (lightEffects[i] == 2) {
            return clampInt((lightLevels[i] & 0xff) + randomJitter(elapsedTime / 100, -20, 20), 0, 255) << 8;
        } else if (lightEffects[i] == 4) {
            // Half brightness. For example, level 200 gives 100 << 8 = 25600.
            return 50 * (lightLevels[i] & 0xff) / 100 << 8;
        } else {
            // The result is always a level from 0 to 255 shifted left by 8.
            return (lightLevels[i] & 0xff) << 8;
        }
    }

    private static final void loadLinks(DataInputStream datainputstream) throws IOException {
        int j;
        segVertices = new short[(j = datainputstream.readUnsignedShort()) << 1];
        edgeEnds = new short[j];
        cellSides = new byte[j];
        for (int i = 0; i < j; i++) {
            final int j0 = datainputstream.readUnsignedShort();
            // The low 12 bits hold the line index plus one, so 0 becomes -1, meaning no line. Bit
            // 15 picks which line endpoint is the start.
            edgeEnds[i] = (short) ((j0 & 0xfff) - 1);
            cellSides[i] = (byte) ((j0 & 0x8000) != 0 ? 1 : 0);
            if ((j0 & 0x1000) == 0) {
                // Bit 12 clear copies the previous link's end vertex. At i = 0 this reads index
                // -1, so the first link must have bit 12 set.
                segVertices[i << 1] = segVertices[(i << 1) - 1];
            } else if ((j0 & 0x4000) != 0) {
                segVertices[i << 1] = (short) readVarInt(datainputstream);
            } else {
                segVertices[i << 1] = lineVertices[(edgeEnds[i] << 1) + cellSides[i]];
            }
            if ((j0 & 0x2000) != 0) {
                segVertices[(i << 1) + 1] = (short) readVarInt(datainputstream);
            } else {
                segVertices[(i << 1) + 1] = lineVertices[(edgeEnds[i] << 1) + (1 - cellSides[i])];
            }
        }

        linkLengthsA = new short[j];
        linkLengthsB = new short[j];
        for (int k = 0; k < j; k++) {
            linkLengthsA[k] = distanceBetween(segVertices[k << 1], segVertices[(k << 1) + 1]);
            final short line;
            // Distance from the link start to the line's start endpoint on this side, or 0 when
            // there is no line.
            linkLengthsB[k] = (line = edgeEnds[k]) == -1 ? (short) 0
                    : distanceBetween(segVertices[k << 1], lineVertices[(line << 1) + cellSides[k]]);
        }

    }

    private static final short distanceBetween(int i, int j) {
        if (i == j) {
            return 0;
        }
        final int k = vertexCoords[i << 1];
        final int l = vertexCoords[(i << 1) + 1];
        final int i1 = vertexCoords[j << 1];
        final int j1 = vertexCoords[(j << 1) + 1];
        final int k1 = i1 - k;
        final int l1 = j1 - l;
        final int i2 = k1 * k1 + l1 * l1;
        // Integer square root, one bit at a time
        int j2 = 0;
        int i3 = 32768;
        do {
            j2 ^= i3;
            if (j2 * j2 > i2) {
                j2 ^= i3;
            }
        } while ((i3 >>= 1) != 0);

        return (short) j2;
    }

    private static final void loadNodes(DataInputStream datainputstream) throws IOException {
        int j;
        faceTypeA = new byte[j = datainputstream.readUnsignedShort()];
        faceTypeB = new byte[j];
        faceTypeC = new byte[j];
        depthTable = new byte[j];
        mapTag = new byte[j];
        cellPoints = new short[j];
        for (int k = 0; k < j; k++) {
            final int j0 = datainputstream.readUnsignedByte();
            // Stored one less than read, so a stored 0 means none (-1).
            faceTypeC[k] = (byte) (datainputstream.readByte() - 1);
            // Flag bits 7 and 6 say whether the optional A and B bytes follow. Bit 5 adds depth
            // and tag.
            faceTypeA[k] = (j0 & 0x80) != 0 ? datainputstream.readByte() : (byte) -1;
            faceTypeB[k] = (j0 & 0x40) != 0 ? datainputstream.readByte() : (byte) -1;
            if ((j0 & 0x20) != 0) {
                depthTable[k] = datainputstream.readByte();
                mapTag[k] = (byte) datainputstream.readByte();
            }
            if (faceTypeC[k] != -1) {
                markNode(faceTypeC[k]);
            }
            if (faceTypeA[k] != -1) {
                markNode(faceTypeA[k]);
            }
            if (faceTypeB[k] != -1) {
                markNode(faceTypeB[k]);
            }
        }

        for (int i = 0; i < j; i++) {
            cellPoints[i] = (short) datainputstream.readUnsignedByte();
            // 255 marks no sector. The other values index floorHeights.
            if (cellPoints[i] == 255) {
                cellPoints[i] = -1;
            }
        }

    }

    private static final void loadOffsets(DataInputStream datainputstream) throws IOException {
        cacheA = new short[groupCount = datainputstream.readUnsignedShort()];
        datainputstream.readFully(cacheB = new byte[groupCount]);
        short k = 0;
        for (int i = 0; i < groupCount; i++) {
            // Prefix sums: counts 3, 2, 4 give starts 0, 3, 5.
            cacheA[i] = k;
            k += cacheB[i];
        }

    }

    public static final int getTargetValue(int i) {
        int k = cacheA[i];
        for (int l = cacheB[i]; --l >= 0; k++) {
            final short i1;
            final short j1;
            // Returns the sector behind the first link in group i whose line has a tile link on
            // this side, or -1 if none has.
            if ((i1 = edgeEnds[k]) != -1 && (j1 = tileLinks[(i1 << 1) + cellSides[k]]) != -1) {
                return cellPoints[j1];
            }
        }

        return -1;
    }
}
