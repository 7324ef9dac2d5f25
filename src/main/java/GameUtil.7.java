import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends MIDlet {
    private static int frameCounter;
    private static String[] labels = null;
    private static int[] flags3 = { 1, 1, 1, 1, 1, 8, 8, 1 };
    private static final String[] cheatCodes = new String[] { "NOMORECRY", "CANTSEEME", "WHOSDAMAN", "SCRIPT", "LETMEOUT", "DISABLEALARM" };
    private static int currentSlot = -1;
    private static int bandStart;
    private static boolean musicOn2;
    private static final int[] menuItemIds = new int[] { 1, 2, 3, 4, 17, 5 };
    private static final int[] indexTable = new int[] { 0, 7, 6, 2, 3, 16 };
    private static final int[] bossIds = new int[] { 42, 44, 45 };
    private static int menuCursor;
    public static int score;
    private static int activeLayer;
    public static final int[] keyStates = new int[12];
    private static int frameCounter2;
    private static short[][] rangeMin;
    private static short[][] leftEdges;
    private static int[][] edgeDepths;
    private static int[] cellX;
    private static int[] cellY;
    static int activeLayer2;
    static Actor2 mainSprite;
    static Actor2 focusUnit;
    private static int hitCount;
    private static String[] labels2;
    private static int[] lineFlags;
    private static int[] lineDelays;
    private static int blendMode;
    private static int lineCursor;
    public static byte[] dataBytes;
    public static short[] tileFlags2;
    public static short[] tileLinks;
    private static byte[] cellFlags;
    private static int[] cellTypes;
    private static int[] cellLinks;
    public static int[] colorTable;
    public static int[] alphaTable;
    private static int[] animStart;
    private static int[] animLength;
    private static int[] animBase;
    private static int[] animCount;
    private static int[] animSpeed;
    public static Random random = new Random();
    public static int bonusTimer;
    private static int pendingLevel;
    public static boolean paused3;
    private static short[] nodeChildren;
    public static int[] cameraCoords;
    static Actor2[] allActors;
    static int spriteCount;
    private static Actor2[][] actorGrid;
    private static short[] bucketCounts;
    public static short[] objectHeight;
    public static short[] objectX;
    public static byte[] normals;
    private static byte[] objectMaterial;
    public static byte[] archive;
    private static byte[] segmentLinks;
    public static short[] edgeIndices;
    public static short[] cellLinks2;
    static short[] cellPoints;
    private static int groupCount;
    private static short[] cacheA;
    private static byte[] cacheB;
    private static final int[] imageMeta = new int[56];
    private static final short[][] frameData = new short[14][];
    private static final int[][] frameHandles = new int[14][];
    public static final int[] imageHandles = new int[14];
    private static int slotCount = 8;
    private static byte[] slotTypes;
    private static short[] slotTarget;
    private static byte[] pathKind;
    private static int[] slotIds;
    private static Actor2[] slotArgA;
    private static Actor2[] slotArgB;
    private static short[] slotDuration;
    private static short[] slotFrames;
    public static short[] vertexCoords;
    private static boolean initialized = false;
    public static Actor2 activeScene;
    private static int elapsedTime;
    public static int flags;
    private static int cursorX;
    private static int holdTimer;
    private static int[][] baseTextures = new int[4][];
    private static int[] poolRefs;
    private static int[][][] frameMapA;
    private static int[][][] frameMapB;
    private static int[] frameCounts;
    private static boolean dirtyFlag;
    private static boolean moveDirty;
    private static int[] reciprocalTable;
    private static int dataDefault;
    private static int dataBackground;
    private static int[] orderIndex;
    private static int[] orderKeys;
    private static Actor2[] orderNodes;
    private static int orderCount;
    private static int[][] heightMapA;
    private static int[][] heightMapB;
    private static int[] bufferPair = new int[2];
    private static int[] tileFlags = new int[59];
    private static int[] tileSlotRef = new int[59];

    public static final int findTriangleAt(int var0, int var1, int var2, int var3) {
        // With hitCount 0 no lookup is done at all.
        if (hitCount == 0) {
            return -1;
        } else {
            int var4 = cacheB[var0];

            for(var0 = cacheA[var0]; --var4 >= 0; ++var0) {
                if (canSelect(var0)) {
                    short var5 = edgeIndices[var0 << 1];
                    short var6 = edgeIndices[(var0 << 1) + 1];
                    // Vertex coordinates are stored as shorts and shifted left by 12 to match the
                    // fixed-point point being tested. The first selectable edge that passes is
                    // returned.
                    if (isPointInTriangle(var1, var2, var3, vertexCoords[var5 << 1] << 12, vertexCoords[(var5 << 1) + 1] << 12, vertexCoords[var6 << 1] << 12, vertexCoords[(var6 << 1) + 1] << 12)) {
                        return var0;
                    }
                }
            }

            return -1;
        }
    }

    public static final int findNearestTriangle(int var0, int var1, int var2, int var3, int var4, int var5) {
        if (hitCount == 0) {
            return -1;
        } else {
            int var6 = cacheB[var0];

            for(var0 = cacheA[var0]; --var6 >= 0; ++var0) {
                if (canSelect(var0)) {
                    short var7 = edgeIndices[var0 << 1];
                    short var8 = edgeIndices[(var0 << 1) + 1];
                    int var9 = vertexCoords[var7 << 1] << 12;
                    int var10 = vertexCoords[(var7 << 1) + 1] << 12;
                    int var11 = vertexCoords[var8 << 1] << 12;
                    int var12 = vertexCoords[(var8 << 1) + 1] << 12;
                    int var13 = var5;
                    int var14 = var4;
                    int var15 = var3;
                    int var16 = var2;
                    int var17 = var1;
                    int var18 = var12;
                    int var19 = var11;
                    int var20 = var10;
                    int var21 = var9;
                    boolean var10000;
                    // An edge matches when either end point (var1,var2) or (var3,var4) lies within
                    // var5 of it. The distance is compared against the squared radius.
                    if (minInt(distanceToSegment(var17, var16, var21, var20, var19, var18), distanceToSegment(var15, var14, var21, var20, var19, var18)) <= squareFixed(var13)) {
                        var10000 = true;
                    } else {
                        var10000 = false;
                    }

                    if (var10000) {
                        return var0;
                    }
                }
            }

            return -1;
        }
    }

    private static void computeBounds(int var0, short[] var1, int var2) {
        // The extremes start at the opposite short limits, so a cell with no edges writes them
        // unchanged. The output order is max y, min y, min x, max x.
        short var3 = -32768;
        short var4 = 32767;
        short var5 = 32767;
        short var6 = -32768;
        int var7 = cacheB[var0];

        for(var0 = cacheA[var0]; --var7 >= 0; ++var0) {
            short var8 = edgeIndices[var0 << 1];
            short var9 = edgeIndices[(var0 << 1) + 1];
            var3 = maxOfThreeShort(var3, vertexCoords[(var8 << 1) + 1], vertexCoords[(var9 << 1) + 1]);
            var4 = minOfThreeShort(var4, vertexCoords[(var8 << 1) + 1], vertexCoords[(var9 << 1) + 1]);
            var5 = minOfThreeShort(var5, vertexCoords[var8 << 1], vertexCoords[var9 << 1]);
            var6 = maxOfThreeShort(var6, vertexCoords[var8 << 1], vertexCoords[var9 << 1]);
        }

        var1[var2] = var3;
        var1[var2 + 1] = var4;
        var1[var2 + 2] = var5;
        var1[var2 + 3] = var6;
    }

    public static final int getFrameWidth(int var0, int var1) {
        return frameData[var0][(var1 << 2) + 2];
    }

    public static final int getFrameHeight(int var0, int var1) {
        return frameData[var0][(var1 << 2) + 3];
    }

    public static final int getImageWidth(int var0) {
        return imageMeta[var0 + 14];
    }

    public static final int getImageHeight(int var0) {
        return imageMeta[var0 + 28];
    }

    public static final int getFrameHandle(int var0, int var1) {
        return frameHandles[var0][var1];
    }

    public static final int getImageHandle(int var0) {
        return imageHandles[var0];
    }

    public static final int loadImage(int var0) {
        // Resource ids 27 to 40 map onto the 14 image slots. imageMeta keeps the load marker at
        // [slot], the width at [slot+14] and the height at [slot+28].
        int var1 = var0 - 27;
        if (imageMeta[var1 + 0] == 0) {
            try {
                InputStream var11 = openResource(var0);
                // The stream layout is fixed, so the reads must stay in this order. It runs: the
                // nonzero marker int, the frame count, the width, the height, the int table, four
                // shorts per frame, one int per frame, one more int, then the pixel bytes of each
                // frame.
                imageMeta[var1 + 0] = readInt2(var11);
                DataInputStream var14 = new DataInputStream(var11);
                int var2 = var14.readUnsignedShort();
                imageMeta[var1 + 14] = var14.readUnsignedShort();
                imageMeta[var1 + 28] = var14.readUnsignedShort();
                // Each frame holds four shorts. The first two size the frame's pixel block, and
                // the last two are what getFrameWidth and getFrameHeight return.
                frameData[var1] = new short[var2 << 2];
                int[] var3 = new int[var2];
                int[] var12 = readIntArray(var14);
                imageHandles[var1] = addDataTable(var12);

                int var5;
                for(var5 = 0; var5 < frameData[var1].length; ++var5) {
                    frameData[var1][var5] = var14.readShort();
                }

                for(var5 = 0; var5 < var2; ++var5) {
                    var3[var5] = var14.readInt();
                }

                var14.readInt();
                frameHandles[var1] = new int[var2];

                for(var5 = 0; var5 < var2; ++var5) {
                    short var8 = frameData[var1][var5 << 2];
                    short var6 = frameData[var1][(var5 << 2) + 1];
                    byte[] var13 = new byte[var8 * var6];
                    var14.readFully(var13);
                    frameHandles[var1][var5] = addTile(var8, var6, var13, imageHandles[var1]);
                }

                var11.close();
            } catch (Exception var9) {
            }
        }

        return var1;
    }

    private static void unloadImage(int var0) {
        var0 -= 27;
        // Clearing the marker lets a later loadImage read the image again. The tiles are released
        // before the handle array is dropped.
        imageMeta[var0 + 0] = 0;
        frameData[var0] = null;
        int var1 = imageHandles[var0];
        baseTextures[var1] = null;
        imageHandles[var0] = -1;

        for(var1 = 0; var1 < frameHandles[var0].length; ++var1) {
            releaseTile(frameHandles[var0][var1]);
        }

        frameHandles[var0] = null;
    }

    private static int allocSlot(int var0, int var1) {
        int var2 = slotCount;

        // The scan runs from the top down, so the highest free slot is taken. It returns -1 once
        // all slotCount slots are busy, and callers then skip the effect.
        while(--var2 >= 0) {
            if (slotTypes[var2] == 0) {
                slotTypes[var2] = (byte)var0;
                if (var1 != -1) {
                    slotTarget[var2] = (short)var1;
                    // The target and the slot are linked both ways, so freeSlot can reset
                    // segmentLinks for the target.
                    segmentLinks[var1] = (byte)var2;
                }

                return var2;
            }
        }

        return -1;
    }

    private static void freeSlot(int var0) {
        slotTypes[var0] = 0;
        segmentLinks[slotTarget[var0]] = -1;
    }

    private static final void updateSlot(int var0) {
        Follower var2;
        switch(slotTypes[var0]) {
        case 6:
            // Types 6 to 9 are plain countdowns. Each tick subtracts getBarValue(), and the slot
            // acts and frees itself once the timer drops below zero.
            slotIds[var0] -= getBarValue();
            if (slotIds[var0] < 0) {
                var2 = (Follower)slotArgA[var0];
                if (bonusTimer > 0) {
                    var2.setPatrolPoint(randomRange(random, 0, cameraCoords.length / 3));
                } else {
                    pendingLevel = slotFrames[var0];
                    checkBounds(18, 213, 2);
                }

                freeSlot(var0);
            }
            break;
        case 7:
            slotIds[var0] -= getBarValue();
            if (slotIds[var0] < 0) {
                removeActor(slotArgA[var0]);
                freeSlot(var0);
            }
            break;
        case 8:
            slotIds[var0] -= getBarValue();
            if (slotIds[var0] < 0) {
                setMessage(labels[173]);
                ((Follower)slotArgA[var0]).attachTo((Soldier)slotArgB[var0]);
                clearHold();
                freeSlot(var0);
            }
            break;
        case 9:
            slotIds[var0] -= getBarValue();
            if (slotIds[var0] < 0) {
                setMessage(labels[174]);
                var2 = (Follower)slotArgA[var0];
                // The follower is placed half the radius difference ahead of the leader along the
                // leader's heading. For example, radii 100 and 40 give an offset of 30.
                int var1 = (var2.leader.radius - var2.radius) / 2;
                int var3 = mulFixed(var1, sinFixed(var2.leader.heading));
                var1 = mulFixed(var1, cosFixed(var2.leader.heading));
                var2.position[0] = var2.leader.position[0] + var3;
                var2.position[2] = var2.leader.position[2] + var1;
                var2.heading = var2.leader.heading;
                if (activeScene == var2.leader) {
                    activeScene = getActiveScreen();
                }

                if (var2.leader.scriptIds[2] != 0) {
                    startScript(var2.leader.scriptIds[2]);
                }

                var2.flags &= -33;
                var2.leader.setState(3);
                var2.leader.alertNearby(true);
                var2.leader.moveState = 0;
                var2.leader.phase2 = 2;
                var2.leader.cooldown = Soldier.baseCooldowns[var2.leader.kind];
                var2.leader = null;
                var2.setState(0);
                var2.resetPath();
                // The leader is reset here to state 3, with moveState 0, phase 2 and its base
                // cooldown, before the link is cut. Code after this point must not use
                // var2.leader.
                flushPending();
                clearHold();
                freeSlot(var0);
            }
            break;
        default:
            int var5 = 0;
            switch(pathKind[var0]) {
            case 0:
            case 1:
            case 2:
                // var5 is the phase length in milliseconds, from the value distance at 96 units
                // per second, or 16 in the table-based kinds. For example, a distance of 192 gives
                // 2000 ms. If the distance is zero or negative, var4 stays 0.
                var5 = 1000 * (slotDuration[var0] - slotFrames[var0]) / 96;
                break;
            case 3:
            case 4:
            case 5:
                var5 = 1000 * (slotDuration[var0] - slotFrames[var0]) / 16;
                break;
            }

            slotIds[var0] -= getBarValue();
            // var4 is the remaining time as a 16.16 fraction, clamped to 0..65536. It is fed to
            // lerpFixed, and the order of the end points flips between the rising and falling
            // phases.
            int var4 = var5 > 0 ? clampInt((slotIds[var0] << 16) / var5, 0, 65536) : 0;
            switch(pathKind[var0]) {
            case 0:
                int var6 = lerpFixed(slotDuration[var0], slotFrames[var0], var4);
                short var10 = slotTarget[var0];
                setUValue(var10, var6);
                // Type 2 frees itself after one pass. Other types hold for 3000 and then run phase
                // 2 back toward the start value.
                if (slotIds[var0] <= 0) {
                    if (slotTypes[var0] == 2) {
                        freeSlot(var0);
                    } else {
                        pathKind[var0] = 1;
                        slotIds[var0] = 3000;
                    }
                }
                break;
            case 1:
                slotIds[var0] -= getBarValue();
                if (slotIds[var0] < 0) {
                    pathKind[var0] = 2;
                    slotIds[var0] = var5;
                }
                break;
            case 2:
                int var3 = lerpFixed(slotFrames[var0], slotDuration[var0], var4);
                var10 = slotTarget[var0];
                boolean var10000;
                int var9;
                // the move is blocked while a non-type-5 actor of a matching group stands below the new height
                label889: {
                    int var7 = var3;
                    short var8 = var10;
                    var9 = groupCount;

                    while(true) {
                        if (--var9 < 0) {
                            var10000 = true;
                            break label889;
                        }

                        if (getTargetValue(var9) == var8) {
                            int var11 = bucketCounts[var9];

                            while(true) {
                                --var11;
                                if (var11 < 0) {
                                    break;
                                }

                                Actor2 var12 = actorGrid[var9][var11];
                                if (var12.type != 5 && var7 <= objectHeight[var8] + (var12.tileIndex >> 12)) {
                                    var10000 = false;
                                    break label889;
                                }
                            }
                        }
                    }
                }

                if (var10000) {
                    setUValue(slotTarget[var0], var3);
                    if (slotIds[var0] <= 0) {
                        freeSlot(var0);
                    }
                } else {
                    // A blocked move reverses into phase 0. Setting the timer to var5 minus the
                    // remaining time resumes from the current position rather than jumping to an
                    // end point.
                    pathKind[var0] = 0;
                    slotIds[var0] = var5 - slotIds[var0];
                }
                break;
            case 3:
                int var1 = lerpFixed(slotFrames[var0], slotDuration[var0], var4);
                setTableValue(slotTarget[var0], var1);
                if (slotIds[var0] <= 0) {
                    // Type 4 holds for 4000 and then runs phase 5 back. Any other type ends after
                    // phase 3.
                    if (slotTypes[var0] == 4) {
                        pathKind[var0] = 4;
                        slotIds[var0] = 4000;
                    } else {
                        freeSlot(var0);
                    }
                }
                break;
            case 4:
                slotIds[var0] -= getBarValue();
                if (slotIds[var0] < 0) {
                    pathKind[var0] = 5;
                    slotIds[var0] = var5;
                }
                break;
            case 5:
                var1 = lerpFixed(slotDuration[var0], slotFrames[var0], var4);
                setTableValue(slotTarget[var0], var1);
                if (slotIds[var0] <= 0) {
                    freeSlot(var0);
                }
                break;
            }
        }

    }

    public static final void startTimedEffect(Soldier var0, int var1, int var2) {
        int var3;
        if ((var3 = allocSlot(6, -1)) != -1) {
            slotArgA[var3] = var0;
            slotIds[var3] = 2000;
            slotFrames[var3] = (short)var2;
        }

    }

    public static final void startTransition(Follower var0, Soldier var1) {
        setHold(false);
        var0.setState(3);
        var1.setState(3);
        int var2;
        if ((var2 = allocSlot(8, -1)) != -1) {
            slotArgA[var2] = var0;
            slotArgB[var2] = var1;
            slotIds[var2] = 1500;
        }

    }

    public static final void startRelocation(Follower var0) {
        setHold(false);
        var0.setState(3);
        var0.leader.setState(3);
        int var1;
        if ((var1 = allocSlot(9, -1)) != -1) {
            slotArgA[var1] = var0;
            slotIds[var1] = 1500;
        }

    }

    private static void readVertices(DataInputStream var0) throws IOException {
        vertexCoords = new short[var0.readUnsignedShort() << 1];

        for(int var1 = 0; var1 < vertexCoords.length; ++var1) {
            vertexCoords[var1] = var0.readShort();
        }

    }

    private static void resetState() {
        activeScene = null;
        elapsedTime = 0;
        flags = 0;
        holdTimer = 0;
        cursorX = 0;
        labels2 = new String[8];
        lineFlags = new int[8];
        lineDelays = new int[8];
        lineCursor = 0;
        blendMode = 0;
        pushEvent(262190);
        pushEvent(327696);
        pushEvent(327697);
        pushEvent(327698);
        pushEvent(327699);
    }

    private static void loadStage(int var0) {
        int var1;
        int var2;
        int var3;
        int var4;
        int var6;
        int var7;
        int var8;
        int var9;
        int var10;
        switch(var0) {
        case 0:
            var1 = 205;
            var2 = 176;
            var3 = 205;
            var4 = 176;
            // These buffers give 16 clip levels of 88 columns each. tryMoveUnit copies whole
            // 88-entry rows between levels.
            rangeMin = new short[16][88];
            leftEdges = new short[16][88];
            edgeDepths = new int[16][88];
            cellX = new int[16];
            cellY = new int[16];
            orderIndex = new int[64];
            orderKeys = new int[704];
            orderNodes = new Actor2[64];
            heightMapA = new int[2][205];
            heightMapB = new int[2][205];
            fillArray(bufferPair, -1);
            frameMapA = new int[baseTextures.length][][];
            frameMapB = new int[baseTextures.length][][];
            frameCounts = new int[baseTextures.length];
            // dataDefault is a one-entry table holding 0, and dataBackground is 128 entries of
            // -65536. Both go through addDataTable, so they take the first free slots from 4 up.
            int var5 = addDataTable(new int[]{0});
            dataDefault = var5;
            var6 = var5;
            buildTextureMips(var5, -1);
            int[] var11;
            fillArray(var11 = new int[128], -65536);
            dataBackground = addDataTable(var11);
            poolRefs = new int[36080];
            reciprocalTable = new int[512];
            buildReciprocalTable(262144, 167);
            break;
        case 1:
            System.gc();
            var7 = loadImage(37);
            buildTextureMips(imageHandles[var7], nodeIndexFromEnd(3));
            var8 = loadImage(38);
            buildTextureMips(imageHandles[var8], nodeIndexFromEnd(4));
            var9 = loadImage(39);
            buildTextureMips(imageHandles[var9], nodeIndexFromEnd(5));
            var10 = loadImage(40);
            buildTextureMips(imageHandles[var10], nodeIndexFromEnd(6));
            var10 = loadImage(36);
            buildTextureMips(imageHandles[var10], nodeIndexFromEnd(7));
            var10 = loadImage(35);
            buildTextureMips(imageHandles[var10], nodeIndexFromEnd(7));
            break;
        case 2:
            System.gc();
            var7 = loadImage(27);
            buildTextureMips(imageHandles[var7], nodeIndexFromEnd(0));
            buildTextureMips(ensureDataLoaded(23), nodeIndexFromEnd(0));
            var8 = loadImage(28);
            buildTextureMips(imageHandles[var8], nodeIndexFromEnd(1));
            buildTextureMips(ensureDataLoaded(24), nodeIndexFromEnd(1));
            buildTextureMips(ensureDataLoaded(25), nodeIndexFromEnd(1));
            var9 = loadImage(29);
            buildTextureMips(imageHandles[var9], nodeIndexFromEnd(2));
            buildTextureMips(ensureDataLoaded(26), nodeIndexFromEnd(2));
            break;
        case 3:
            System.gc();
            var7 = loadImage(30);
            buildTextureMips(imageHandles[var7], nodeIndexFromEnd(7));
            var8 = loadImage(31);
            buildTextureMips(imageHandles[var8], nodeIndexFromEnd(7));
            var9 = loadImage(32);
            buildTextureMips(imageHandles[var9], nodeIndexFromEnd(7));
            var10 = loadImage(33);
            buildTextureMips(imageHandles[var10], nodeIndexFromEnd(7));
            var10 = loadImage(34);
            buildTextureMips(imageHandles[var10], nodeIndexFromEnd(7));
            // This is the last preload stage, so initialized is set only once every image above
            // has been loaded.
            initialized = true;
            break;
        default:
            System.gc();

            // Stages from 100 up each cover one eighth of the cells. For example, with 64 cells,
            // stage 101 handles cells 8 to 15.
            for(var7 = (var0 - 100) * cellFlags.length / 8; var7 < (var0 - 99) * cellFlags.length / 8; ++var7) {
                if ((cellFlags[var7] & 8) != 0) {
                    var8 = cellTypes[var7];
                    if (tileFlags[var8] == 0) {
                        loadTile(var8, var8, 65537);
                    }

                    var9 = tileSlotRef[cellTypes[var7]] - 1;
                    var10 = cellLinks.length;

                    // reuse the data table of a cell with the same animation whose table holds equal contents
                    while(--var10 >= 0) {
                        if (cellTypes[var10] == -1 || cellLinks[var10] == -1) {
                            continue;
                        }

                        if (!(animStart[var7] == animStart[var10] && animLength[var7] == animLength[var10] && animBase[var7] == animBase[var10] && animCount[var7] == animCount[var10] && animSpeed[var7] == animSpeed[var10])) {
                            continue;
                        }

                        int var13 = cellLinks[var10];
                        boolean var14;
                        label3225: {
                            // Two tables match when both are null or both have equal length and
                            // elements.
                            if (baseTextures[var9] != null && baseTextures[var13] != null) {
                                if (baseTextures[var9].length != baseTextures[var13].length) {
                                    var14 = false;
                                    break label3225;
                                }

                                var6 = baseTextures[var9].length;

                                while(--var6 >= 0) {
                                    if (baseTextures[var9][var6] != baseTextures[var13][var6]) {
                                        var14 = false;
                                        break label3225;
                                    }
                                }
                            } else if (baseTextures[var9] != baseTextures[var13]) {
                                var14 = false;
                                break label3225;
                            }

                            var14 = true;
                        }

                        if (var14) {
                            var9 = cellLinks[var10];
                            break;
                        }
                    }

                    cellLinks[var7] = var9;
                    buildTextureMips(cellLinks[var7], var7);
                }
            }
            break;
        }

    }

    private static final boolean tryMoveUnit(int var0, int var1, int var2) {
        if (var0 == -1) {
            return false;
        } else {
            int var6;
            // Bit 15 (0x8000) marks a leaf whose low 15 bits index a cell; any other value is a
            // node whose two children sit at nodeChildren[2n] and nodeChildren[2n+1].
            if ((var0 & '耀') != 0) {
                var6 = var0 & 32767;
                if (isConnected(activeLayer, var6)) {
                    return false;
                }

                int var22 = var6;
                dirtyFlag = false;
                moveDirty = false;
                saveHistoryState();
                int var23 = getTargetValue(var22);
                int var18 = getBrightness(var23);
                int var7 = objectX[var23] << 12;
                int var8 = objectHeight[var23] << 12;
                byte var9 = objectMaterial[var23];
                byte var10 = normals[var23];
                boolean var11 = archive[var23] == 10;
                boolean var12 = (cellFlags[var10] & 3) != 0;
                int var4 = orderCount;
                var6 = bucketCounts[var22];

                while(--var6 >= 0) {
                    Actor2 var5 = actorGrid[var22][var6];
                    if ((var5.flags & 64) == 0) {
                        int[] var3 = var5.getScreenPos();
                        if (var3[2] >= 8192 && var3[2] <= 2097152) {
                            var5.updateTile();
                        }
                    }
                }

                // sort the entries added above by depth
                int var16 = orderCount;

                for(int var17 = var16; --var17 >= var4; ) {
                    for(var6 = var16; --var6 >= var17; ) {
                        if (orderKeys[11 * orderIndex[var6] + 3 + 2] < orderKeys[11 * orderIndex[var17] + 3 + 2]) {
                            int var15 = orderIndex[var17];
                            orderIndex[var17] = orderIndex[var6];
                            orderIndex[var6] = var15;
                        }
                    }
                }

                setTextureSmoothing(archive[var23] == 3);
                // The height and normal are lowered and swapped only for the draw and put back
                // afterwards. Both restore lines must stay paired with the changes, or the cell is
                // left altered.
                if (var11 && var12) {
                    dirtyFlag = false;
                    byte var20 = normals[var23];
                    objectHeight[var23] -= 32;
                    normals[var23] = var9;
                    moveDirty = true;
                    drawRegion(0, var7, var9, var18);
                    drawRegion(1, var8 - 131072, var9, var18);
                    int var13 = cacheA[var22];

                    for(var6 = cacheB[var22]; --var6 >= 0; ++var13) {
                        drawFace(var22, var13);
                    }

                    normals[var23] = var20;
                    objectHeight[var23] += 32;
                } else {
                    drawRegion(0, var7, var9, var18);
                    drawRegion(1, var8, var10, var18);
                    int var19 = cacheA[var22];

                    for(var6 = cacheB[var22]; --var6 >= 0; ++var19) {
                        drawFace(var22, var19);
                    }
                }

                // When nothing at this level set dirtyFlag, the clip state at the current level is
                // copied one level down and the level is dropped. This keeps the 16-level stacks
                // from filling with unused levels.
                if (!dirtyFlag && frameCounter2 > 0) {
                    System.arraycopy(leftEdges[frameCounter2], 0, leftEdges[frameCounter2 - 1], 0, 88);
                    System.arraycopy(rangeMin[frameCounter2], 0, rangeMin[frameCounter2 - 1], 0, 88);
                    System.arraycopy(edgeDepths[frameCounter2], 0, edgeDepths[frameCounter2 - 1], 0, 88);
                    cellX[frameCounter2 - 1] = cellX[frameCounter2];
                    cellY[frameCounter2 - 1] = cellY[frameCounter2];
                    --frameCounter2;
                }

                short[] var24 = leftEdges[frameCounter2];
                short[] var25 = rangeMin[frameCounter2];
                int var14 = cellX[frameCounter2];
                int var26 = cellY[frameCounter2];
                int var27;

                // The open column span is narrowed from both ends. A column counts as closed once
                // its left edge has reached its range minimum. Returning true when the span is
                // empty stops the walk early.
                for(var27 = cellX[frameCounter2]; var27 < 88 && var24[var27] >= var25[var27]; ++var27) {
                }

                cellX[frameCounter2] = var27;
                int var28;

                for(var28 = cellY[frameCounter2]; var28 > 0 && var24[var28 - 1] >= var25[var28 - 1]; --var28) {
                }

                cellY[frameCounter2] = var28;
                if (var27 != var14 || var28 != var26) {
                    setupCamera(cellX[frameCounter2], cellY[frameCounter2]);
                }

                if (cellX[frameCounter2] >= cellY[frameCounter2]) {
                    return true;
                }

                return false;
            } else {
                // The child picked by isBlocked is visited first and the other only if the first
                // returns false, so the near side is drawn before the far side.
                var6 = isBlocked(var0, var1, var2) ? 0 : 1;
                return !hasChild(var0, var6) || !tryMoveUnit(nodeChildren[(var0 << 1) + var6], var1, var2) ? !hasChild(var0, 1 - var6) || !tryMoveUnit(nodeChildren[(var0 << 1) + (1 - var6)], var1, var2) ? false : true : true;
            }
        }
    }

    public static final void setHold(boolean var0) {
        // Flag 64 stays set until clearHold, which also sets flag 128. holdTimer runs for 1500
        // only when var0 is true.
        flags |= 64;
        holdTimer = var0 ? 1500 : 0;
        clearBuffers();
    }

    private static void clearHold() {
        flags = flags & -65 | 128;
        holdTimer = 1500;
    }

    private static void loadDataTable(int var0, DataInputStream var1) {
        try {
            int[] var3 = readIntArray(var1);
            baseTextures[var0] = var3;
        } catch (Exception var2) {
        }

    }

    private static final int findFreeDataSlot() {
        int var0;
        // The search starts at 4 because slots 0 to 3 belong to ensureDataLoaded, which maps
        // resource ids 23 to 26 onto them.
        for(var0 = 4; var0 < baseTextures.length && baseTextures[var0] != null; ++var0) {
        }

        if (var0 < baseTextures.length) {
            return var0;
        } else {
            int[][] var1 = baseTextures;
            baseTextures = new int[maxInt(baseTextures.length << 1, 1)][];
            System.arraycopy(var1, 0, baseTextures, 0, Math.min(var1.length, baseTextures.length));
            // On growth the first new slot equals the old length, since the array doubles; the old
            // entries are copied across first. With the initial four slots the first growth gives
            // eight and returns 4.
            return baseTextures.length/2;
        }
    }

    private static int addDataTable(int[] var0) {
        int var1 = findFreeDataSlot();
        baseTextures[var1] = var0;
        return var1;
    }

    public static final int ensureDataLoaded(int var0) {
        int var1 = var0 - 23;
        // A failed read leaves the slot null, so the next call tries the resource again.
        if (baseTextures[var1] == null) {
            try {
                DataInputStream var2 = new DataInputStream(openResource(var0));
                loadDataTable(var1, var2);
                var2.close();
            } catch (Exception var3) {
            }
        }

        return var1;
    }
}
