import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * A MIDlet that keeps the game's shared state in static fields and turns numbered commands into
 * resource loading and setup steps.
 */
public final class GameUtil extends MIDlet {

    private static GameUtil instance;

    private static int frameTick;

    private static Image[] images = new Image[23];

    private static int[] counters = new int[12];

    private static String[] labels = null;

    private static final byte[] keyBuffer = new byte[4];

    private static int lastKey;

    private static int[] stepSizes = {1, 1, 1, 1, 1, 8, 8, 1};

    private static final int[] scratch = new int[48];

    private static int viewMode;

    private static final String[] cheatCodes = {"NOMORECRY", "CANTSEEME", "WHOSDAMAN", "SCRIPT", "LETMEOUT", "DISABLEALARM"};

    private static int cheatIndex = 0;

    private static int selectedCheat = -1;

    private static final int[] keyBuffer2 = new int[2];

    private static final boolean[] flags4 = new boolean[3];

    private static int actionState;

    private static boolean optionApplied;

    private static final int[] bossIds = {42, 44, 45};

    private static int menuCursor;

    private static int overlayIndex;

    private static int language;

    private static boolean settingEnabled;

    private static boolean optionOn;

    private static int loadedLevel = -1;

    private static DataInputStream resourceStream;

    public static int displayState;

    public static final int[] keyStates = new int[12];

    private static int hasSavedGame;

    private static int campaignProgress = 0;

    private static short[][] rangeMin;

    private static short[][] rangeMax;

    private static int[][] edgeDepths;

    private static int[] cellX;

    private static int[] cellY;

    static int frameIndex;

    static Structure selectedStructure;

    static Structure targetStructure;

    private static String[] messages;

    private static int messageCount;

    public static byte[] dataBytes;

    public static short[] tileFlags;

    public static short[] tileLinks;

    private static byte[] tileTypes;

    private static short[] tileOffsets;

    private static byte[] tileSlots;

    private static int[] tileHandles;

    private static int[] tileFrames;

    public static int[] pointsX;

    public static int[] pointsY;

    public static Random random = new Random();

    private static boolean levelStarted;

    public static int gameMode;

    private static int player;

    private static int difficulty;

    private static int pendingLevel;

    private static int difficultyMask;

    private static int bonusTimer;

    private static Follower[] screens;

    public static boolean gameActive;

    private static boolean hasTarget;

    private static int pendingTarget;

    private static Structure[] actors;

    private static int actorCount;

    private static int bulletCount;

    private static int removalCount;

    private static boolean alertFlag;

    private static boolean hasPrevMenu;

    private static short[] nodeIndices;

    private static byte[] nodeSide;

    private static short[] nodeChildren;

    private static short[] nodeBoxes;

    public static int[] cameraCoords;

    static Structure[] allActors;

    static int allActorCount;

    private static Structure[] actorsById;

    private static byte[] script;

    private static Follower currentUnit;

    private static int pendingCommand;

    public static short[] objectHeight;

    public static short[] objectX;

    public static byte[] normals;

    private static byte[] objectMaterial;

    private static byte[] segmentValues;

    public static byte[] archive;

    private static byte[] segmentLinks;

    public static short[] edgeIndices;

    public static short[] cellLinks2;

    private static byte[] cellSides;

    private static short[] linkLengthsA;

    private static short[] linkLengthsB;

    private static byte[] lineTypes;

    private static byte[] lineFlags;

    private static byte[] lineSides;

    private static byte[] lineTextures;

    private static byte[] lineLights;

    static short[] lineOffsets;

    private static short[] edgeFlags;

    private static byte[] segmentFlags;

    private static int slotCount = 8;

    private static byte[] slotTypes;

    private static short[] slotTarget;

    private static byte[] pathKind;

    private static int[] slotIds;

    private static Structure[] slotArgA;

    private static Structure[] slotArgB;

    private static short[] slotDuration;

    private static short[] slotValues;

    public static short[] vertexCoords;

    private static boolean levelLoaded = false;

    public static Structure currentStructure;

    private static int[][] baseTextures = new int[4][];

    private static int[] poolRefs;

    private static int[][][] frameMapA;

    private static int[][][] frameMapB;

    private static int primaryTexture;

    private static int secondaryTexture;

    private static int[] orderIndex;

    private static int[] orderKeys;

    private static Structure[] orderNodes;

    private static boolean forceRedraw;

    // The upper 16 bits select the kind of command, the lower 16 bits carry its argument.
    private static final void dispatchCommand(int cmd) {

        // Kinds are compared as whole values. For example, 65536 is kind 1, so 0x10005 calls
        // ensureImageLoaded(5). Commands with an upper half of 0 fall through to the switch at the
        // end.
        int tmp = cmd & 0xffff0000;
        int val = cmd & 0xffff;

        // Command 0 only pauses the calling thread for one second.
        if (cmd == 0) {

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            return;
        }

        if (tmp == 65536) {

            ensureImageLoaded(val);
            return;
        }

        if (tmp == 131072) {

            ensureSoundLoaded(val);
            return;

        }

        if (tmp == 196608) {

            ensureTileSet(val);
            return;
        }

        if (tmp == 262144) {

            ensureFont(val);
            return;
        }

        // Kind 393216 (6 << 16) loads a level in numbered steps. Steps 1 to 10 read consecutive
        // sections of the one shared resourceStream, so they must run in order: 1 opens it, 10
        // closes it and clears the field.
        if (tmp == 393216) {

            try {

                switch (val) {
                    case 0:

                        readNodes(resourceStream = new DataInputStream(openResource(47)));

                        setNodeSize(nextNodeId(), 12, 4);
                        setNodeSize(nextNodeId(), 15, 4);
                        setNodeSize(nextNodeId(), 17, 6);
                        setNodeSize(nextNodeId(), 1, 4);
                        setNodeSize(nextNodeId(), 1, 7);
                        setNodeSize(nextNodeId(), 1, 9);
                        setNodeSize(nextNodeId(), 1, 8);
                        setNodeSize(nextNodeId(), 0, 255);

                        resourceStream.close();
                        return;

                    case 1:

                        // Depends on loadedLevel, which command 6 sets from the value read from
                        // the player resource.
                        resourceStream = new DataInputStream(
                                openResource(61 + loadedLevel));
                        return;

                    case 2:

                        readVertices(resourceStream);
                        return;

                    case 3:

                        loadNodes(resourceStream);
                        return;

                    case 4:

                        readTiles(resourceStream);
                        return;

                    case 5:

                        loadSegments(resourceStream);
                        return;

                    case 6:

                        loadLinks(resourceStream);
                        return;

                    case 7:

                        loadOffsets(resourceStream);
                        return;

                    case 8:

                        loadTree(resourceStream);
                        return;

                    case 9: {

                        // A length of 0 means the level has no script, and the field is cleared.
                        int length = resourceStream.readUnsignedShort();

                        if (length > 0) {

                            script = new byte[length];
                            resourceStream.readFully(script);
                            // The break reaches the same return as the other steps.
                            break;
                        }

                        script = null;
                        return;
                    }

                    case 10:

                        loadObjects(resourceStream);

                        resourceStream.close();
                        resourceStream = null;

                        return;

                    case 11:

                        // Every slot array gets the same length, slotCount, so one index addresses
                        // a slot across all of them.
                        slotTypes = new byte[slotCount];
                        slotTarget = new short[slotCount];
                        pathKind = new byte[slotCount];
                        slotIds = new int[slotCount];
                        slotArgA = new Structure[slotCount];
                        slotArgB = new Structure[slotCount];
                        slotDuration = new short[slotCount];
                        slotValues = new short[slotCount];
                        return;

                    default:
                        return;
                }
            } catch (Exception ignored) {
            }

            return;
        }

        if (tmp == 458752) {

            ensureSheet(val);
            return;
        }

        if (tmp == 327680) {

            loadStage(val);
            return;
        }

        if (tmp == 524288) {

            if (val != -1) {

                ensureSoundLoaded(val);
                setTrack(val);
            }
            return;
        }

        switch (cmd) {

            case 1:

                loadStrings(0);

                optionOn = false;
                settingEnabled = true;

                RecordStore r = null;

                try {

                    // The store is opened without creating it. When it is missing, r stays null,
                    // the inner catch absorbs the failed close, and the defaults set above remain.
                    byte[] b = (r = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
                    r.closeRecordStore();

                    DataInputStream dos = new DataInputStream(new ByteArrayInputStream(b));

                    language = dos.readInt();
                    settingEnabled = dos.readBoolean();

                } catch (Exception e) {

                    try {
                        r.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }

                RecordStore r2 = null;

                try {

                    byte[] b = (r2 = RecordStore.openRecordStore("CapaignStore", false)).getRecord(1);

                    DataInputStream dos = new DataInputStream(new ByteArrayInputStream(b));

                    campaignProgress = dos.readInt();

                    dos.close();

                    r2.closeRecordStore();

                } catch (Exception e) {

                    try {
                        r2.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }

                return;

            case 2:

                openMenuScreen(18, 263, 2);
                return;

            case 6:

                bonusTimer = 0;

                levelStarted = false;

                // A fixed seed gives every level start the same random sequence.
                random.setSeed(0L);

                setPausedFlag(false);

                gameActive = true;

                hasTarget = false;

                pendingTarget = -1;

                actors = new Structure[0];
                actorCount = 0;

                removalCount = 0;
                bulletCount = 0;

                alertFlag = false;
                hasPrevMenu = false;

                try {

                    DataInputStream stream = new DataInputStream(
                            openResource(48 + player));

                    difficulty = stream.readUnsignedByte();

                    difficultyMask = stream.readUnsignedByte();

                    loadScripts(stream);
                    stream.close();

                } catch (Exception ignored) {
                }

                // If the player resource failed to load, difficulty keeps its previous value.
                loadedLevel = difficulty;

                return;

            case 7:

                // Only mode 0 builds the single follower here. Every mode then takes its current
                // unit and owner from the active screen.
                if (gameMode == 0) {

                    screens = new Follower[1];

                    screens[0] = new Follower();

                    Follower unit = screens[0];

                    unit.setUnitType(0);
                    unit.size = 32768;
                    unit.delay = 98304;

                    unit.leader = null;

                    unit.behavior.setup(unit, 0);

                    unit.moveState = 1;
                    screens[0].priority = 255;

                    screens[0].getAttackDelay(0);
                }

                currentUnit = getActiveScreen();
                currentStructure = getActiveScreen().getOwner();

                hasSavedGame = 1;
                return;

            case 3:

                // A pending script starts before the menu check, and its level is then reset to 0.
                if (pendingCommand > 0) {

                    startScript(pendingLevel);

                    pendingLevel = 0;
                }

                if (actionState == 0) {
                    openMainMenu(2);
                }

                return;

            case 4:

                menuCursor = 0;
                buildLanguageMenu(12);

                return;

            case 5:

                // The overlay text passes through placeholder expansion, so label 53 may contain
                // the tokens handled in expandPlaceholders.
                int menu = allocOverlay(16);

                forceRedraw = false;

                setOverlayText(menu, allocTextMenu(expandPlaceholders(labels[53])));

                setSlotState(menu, 0, 11);
                setMenuTimer(menu, 8);

                return;

            case 8:

                openMenuScreen(18, 281, 8);
                return;
        }
    }


    private static void releaseLevelData() {

        // Releasing is skipped unless a level is marked loaded, so calling this twice is harmless.
        if (!levelLoaded) {
            return;
        }

        if (loadedLevel != -1) {

            // Groups 0 to 10 each clear one family of level arrays. 11 falls to the default and
            // does nothing.
            for (int i = 0; i < 12; i++) {

                switch (i) {

                    case 0:

                        // Iterates over the length of tileSlots but indexes tileHandles, so
                        // tileHandles must be at least as long. A handle of -1 marks an empty slot
                        // that has nothing to release. Handles are released before the arrays are
                        // dropped.
                        for (int j = tileSlots.length; --j >= 0; ) {
                            if (tileHandles[j] != -1) {
                                releaseTile(tileHandles[j]);
                            }
                        }

                        tileHandles = null;
                        tileFrames = null;

                        break;

                    case 1:

                        vertexCoords = null;
                        break;

                    case 2:

                        lineTypes = null;
                        lineFlags = null;
                        lineSides = null;
                        lineTextures = null;
                        lineLights = null;
                        lineOffsets = null;
                        break;

                    case 3:

                        dataBytes = null;
                        tileFlags = null;
                        tileLinks = null;
                        tileTypes = null;
                        tileOffsets = null;
                        break;

                    case 4:

                        objectHeight = null;
                        objectX = null;
                        normals = null;
                        objectMaterial = null;
                        segmentValues = null;
                        archive = null;
                        segmentLinks = null;
                        break;

                    case 5:

                        edgeIndices = null;
                        cellLinks2 = null;
                        cellSides = null;
                        linkLengthsA = null;
                        linkLengthsB = null;
                        break;

                    case 6:

                        edgeFlags = null;
                        segmentFlags = null;
                        break;

                    case 7:

                        nodeIndices = null;
                        nodeSide = null;
                        nodeChildren = null;
                        nodeBoxes = null;
                        break;

                    case 8:

                        script = null;
                        break;

                    case 9:

                        allActors = null;
                        actorsById = null;
                        cameraCoords = null;
                        break;

                    case 10:

                        slotTypes = null;
                        slotTarget = null;
                        pathKind = null;
                        slotIds = null;
                        slotArgA = null;
                        slotDuration = null;
                        slotValues = null;
                        break;

                    default:
                        break;
                }
            }

            loadedLevel = -1;
        }

        messages = null;
        poolRefs = null;

        baseTextures[primaryTexture] = null;
        primaryTexture = -1;

        baseTextures[secondaryTexture] = null;
        secondaryTexture = -1;

        if (frameMapA != null) {

            for (int i = frameMapA.length; --i >= 0; ) {

                if (frameMapA[i] != null) {
                    // Starts at 62, so entries 0 to 62 are cleared. Every non-null row must hold
                    // at least 63 entries.
                    for (int j = 63; --j >= 0; ) {
                        frameMapA[i][j] = null;
                    }

                    frameMapA[i] = null;
                }
            }

            frameMapA = null;
        }

        frameMapB = null;
        rangeMax = null;
        rangeMin = null;
        edgeDepths = null;
        cellX = null;
        cellY = null;
        orderIndex = null;
        orderKeys = null;
        orderNodes = null;

        int i = 4;

        // Unloads images 37 to 40.
        while (--i >= 0) {
            unloadImage(i + 37);
        }

        unloadImage(27);
        unloadImage(29);
        unloadImage(28);
        unloadImage(36);
        unloadImage(35);
        unloadImage(30);
        unloadImage(31);
        unloadImage(32);
        unloadImage(33);
        unloadImage(34);

        levelLoaded = false;
    }

    private static void resetGame(int screen) {

        // The track stops and sounds 70 to 72 are released before the level data. The collection
        // runs after everything is cleared, so the memory is free before the queued events load
        // anything new.
        setTrack(-1);

        for (int i = 3; --i >= 0; ) {
            releaseSound(i + 70);
        }

        releaseLevelData();

        System.gc();

        // In dispatchCommand's encoding this is 524288 + 69: kind 524288 with argument 69, which
        // loads sound 69 and sets it as the track.
        pushEvent(524357);

        pushEvent(screen);

        setRange(1, 0);
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        // Reading stops at end of stream (-1) or when a read returns 0.
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // Paths of the form "file:index" point into a packed resource file.
    private static InputStream openResource(int index) {
        String path = resourcePaths[index];
        // 58 is the ':' character. It separates a packed file's name from the entry index.
        if (path.indexOf(58) != -1) {
            return new ByteArrayInputStream(readResource(index));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static InputStream openStream(String path) {
        if (path.indexOf(58) != -1) {
            return new ByteArrayInputStream(loadBytes(path));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static byte[] readResource(int index) {
        return loadBytes(resourcePaths[index]);
    }

    // A packed file starts with a table of (offset, length) pairs of unsigned shorts, one per entry.
    private static byte[] loadBytes(String path) {
        try {
            if (path.indexOf(58) != -1) {
                String file = path.substring(0, path.indexOf(58));
                int entry = Integer.parseInt(path.substring(path.indexOf(58) + 1));
                DataInputStream stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(file));
                // Each table record is 4 bytes, so entry n starts at n * 4. Offsets and lengths
                // are unsigned shorts, so an entry must start in the first 65535 bytes and be at
                // most 65535 bytes long.
                stream.skip(entry << 2);
                int offset = stream.readUnsignedShort();
                int length = stream.readUnsignedShort();
                // Skips from the end of the 4-byte table record to the entry's absolute offset.
                // For entry 3 at offset 100: skip 12, read 4 bytes to reach 16, then skip 84 to
                // land on 100.
                stream.skip(offset - (entry << 2) - 4);
                byte[] data = new byte[length];
                stream.readFully(data);
                stream.close();
                return data;
            }
            InputStream stream = openStream(path);
            byte[] data = readAll(stream);
            stream.close();
            return data;
        } catch (Exception e) {
            // Any failure, including a missing file or a malformed index after the colon, gives
            // null rather than an exception.
            return null;
        }
    }

    private static void toggleOption() {
        optionOn = !optionOn;
        // Everything is stopped before the applied flag changes and restarted afterwards, so the
        // restart sees the new setting.
        stopAll();
        optionApplied = optionOn;
        startAll();
    }

    private static void loadStrings(int lang) {
        language = lang;
        int index = lang + 77;
        try {
            DataInputStream stream = new DataInputStream(openResource(index));
            // The count is one unsigned byte, so at most 255 labels. If a read fails, the array
            // stays partly null while language is already changed.
            labels = new String[stream.readUnsignedByte()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeBoolean(settingEnabled);
            out.close();
            byte[] data = bytes.toByteArray();
            // Record 1 is overwritten when it exists; otherwise it is added as the first record.
            // The layout, an int followed by a boolean, must match the read in command 1.
            if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
    }

    private static int abs(int value) {
        // Integer.MIN_VALUE has no positive counterpart in an int and is returned unchanged.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final short minShort(short a, short b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int min3(int a, int b, int c) {
        return min(min(a, b), c);
    }

    private static short minShort3(short a, short b, short c) {
        return minShort(minShort(a, b), c);
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final short maxShort(short a, short b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static short maxShort3(short a, short b, short c) {
        return maxShort(maxShort(a, b), c);
    }

    // Remainder of value by modulus, moved into [0, modulus); low is not used.
    public static final int wrap(int value, int low, int modulus) {
        // modulus must be nonzero. For example, wrap(-3, 0, 10) gives -3 + 10 = 7.
        int result = 0 + value % modulus;
        if (result >= 0) {
            return result;
        }
        return result + modulus;
    }

    public static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    private static boolean inRange(int value, int low, int high) {
        if (value >= low && value <= high) {
            return true;
        }
        return false;
    }

    public static final int randomRange(Random rnd, int low, int high) {
        // high - low must be nonzero, or the remainder throws ArithmeticException. With high above
        // low the result lies in [low, high - 1]. For example, randomRange(r, 5, 8) gives 5, 6 or
        // 7.
        return low + abs(rnd.nextInt() % (high - low));
    }

    // Reads a big-endian number stored 7 bits per byte, high bit set on all but the last byte.
    private static int readVarInt(DataInputStream stream) throws IOException {
        int value = 0;
        int read;
        do {
            read = stream.read();
            // Each byte adds 7 low bits below the value so far. For 0x81 0x05: 1 << 7 | 5 = 133.
            // Values longer than 5 bytes lose their top bits.
            value = value << 7 | read & 0x7f;
        } while ((read & 0x80) != 0);
        return value;
    }

    /**
     * Copies as many leading elements as fit. Extra slots are null.
     */
    private static Structure[] resize(Structure[] array, int length) {
        Structure[] result = new Structure[length];
        System.arraycopy(array, 0, result, 0, min(array.length, length));
        return result;
    }

    private static int log2(int value) {
        int result = -1;
        // Gives the index of the highest set bit, for example 10 gives 3. Zero and negative values
        // give -1.
        while (value > 0) {
            value >>= 1;
            result++;
        }
        return result;
    }

    private static String expandPlaceholders(String text) {
        // Two-letter tokens must be replaced before the one-letter ones they begin with; otherwise
        // "%UL" would first turn into the label for "%U" followed by a stray "L".
        return replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(replaceText(text, "%UL", labels[175]), "%UR", labels[176]), "%DL", labels[177]), "%DR", labels[178]), "%L", labels[179]),
                "%R", labels[180]), "%U", labels[181]), "%D", labels[182]), "%F", labels[183]), "%S", labels[184]);
    }

    // Value in [-20, 20] determined by the seed.
    private static int jitter(int seed, int unused1, int unused2) {
        // The same seed always gives the same value. Because abs of a remainder by 40 lies between
        // 0 and 39, the result runs from -20 to 19.
        return -20 + abs(new Random(seed).nextInt() % 40);
    }
}
