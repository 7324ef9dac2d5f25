/*
 * Runs a whole MIDlet game from static state. The lifecycle hooks build a GameCanvas and fill a
 * ring buffer of load commands, and a loading UI slot dispatches one command per frame to read
 * strings, images, fonts, sounds, map tables and shade palettes. Screens, lists and text views
 * live in eight numbered UI slots; keys go to the slot in menuSlot, and menu choices come back
 * through onMenuCommand, mostly after a 500 ms transition from startTransition. The gameplay slot
 * runs scripts, sector mechanisms and actors, and drawGame renders the map tree into a 176 by 205
 * int buffer under the HUD.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state and logic are static; the one instance is reached through the instance field.
 */
public final class GameUtil extends MIDlet {
   /**
    * Set by the constructor; vibrate and the quit command in onMenuCommand use it to reach the
    * Display and to end the MIDlet.
    */
   private static GameUtil instance;
   /**
    * Created once on the first startApp; a non-null value tells later startApp calls to resume
    * rather than build again.
    */
   static GameCanvas canvas;
   /**
    * updateFrame also does its slot work only when this is 1.
    */
   private static int activity;
   /**
    * Three fields for each of 23 image slots: the first four file bytes at index, the width at
    * index + 23 and the height at index + 46. A header word of 0 means the slot is not loaded,
    * which ensureImageLoaded tests and releaseImage restores.
    */
   private static int[] imgData = new int[69];
   /**
    * Decoded UI images, one per slot of imgData; null after releaseImage.
    */
   private static Image[] images = new Image[23];
   private static int[] fontInfo = new int[12];
   /**
    * Per font, the width of each glyph in pixels; null makes the font fixed-width, every glyph as
    * wide as a sheet cell.
    */
   private static final byte[][] fontCharWidths = new byte[3][];
   /**
    * Per font, a table from character code minus 32 to glyph number, read as unsigned; null maps
    * the code straight to the glyph.
    */
   private static final byte[][] fontCharMaps = new byte[3][];
   /**
    * All user-visible text in the chosen language, filled by loadStrings; callers index it with
    * fixed numbers.
    */
   private static String[] strings = null;
   // quarter sine wave in 16.16 fixed point, 64 steps from 0 to 90 degrees
   private static final int[] sineTable = new int[]{0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
      20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
      41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
      57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
      64826, 65043, 65220, 65358, 65457, 65516, 65536};
   /**
    * Indexed by resource id minus 69: 1 once the resource passed the MIDI header check, 0 while
    * unchecked or after a failed check, so a failed resource is checked again on the next
    * loadSound.
    */
   private static final byte[] soundLoaded = new byte[4];
   /**
    * Player objects for the four sound slots, or null when creation failed or after unloadSound.
    */
   private static final Object[] soundPlayers = new Object[4];
   /**
    * Slot of the last started player, or -1 after stopSound stopped it; playSound stops it before
    * starting a different slot.
    */
   private static int playingSound;
   /**
    * Per tile set, two shorts per tile: a start value returned by getTileStart and an offset into
    * tileSetFrames used by getTileFrame.
    */
   private static final short[][] tileSetIndex = new short[3][];
   /**
    * Per tile set, the frame bytes that the tileSetIndex offsets point into.
    */
   private static final byte[][] tileSetFrames = new byte[3][];
   /**
    * Rows and columns of the eight cell sheets, indexed by sheet number, which is the resource id
    * minus 15.
    */
   private static int[] sheetRows = new int[]{1, 1, 1, 1, 1, 8, 8, 1};
   private static int[] sheetColumns = new int[]{6, 2, 3, 4, 3, 21, 21, 11};
   /**
    * Six fields per sheet for eight sheets: header word at sheet, columns at + 8, rows at + 16,
    * cell width at + 24, cell height at + 32 and the image slot at + 40. A zero header means
    * requireSheet still has to load it.
    */
   private static final int[] sheetInfo = new int[48];
   /**
    * Font in effect while markup text is measured or drawn; setFont and drawMarkup change it.
    */
   private static int currentFont;
   /**
    * The order of these codes matches the six messages in drawFrame, the three toggles in cheatToggles
    * and the code numbers tested in handleKey.
    */
   private static final String[] cheatCodes = new String[]{"NOMORECRY", "CANTSEEME", "WHOSDAMAN", "SCRIPT", "LETMEOUT", "DISABLEALARM"};
   /**
    * Number of key codes stored into capturedKeys since capture was armed.
    */
   private static int capturedKeyCount = 0;
   /**
    * 3 while the capture started by cheat code 3 runs, -1 otherwise.
    */
   private static int selectedCheat = -1;
   private static final int[] capturedKeys = new int[2];
   /**
    * On/off flags flipped by cheat codes 0 to 2; isCheatOn exposes them and currentPhase reads
    * index 2.
    */
   private static final boolean[] cheatToggles = new boolean[3];
   /**
    * For each cheat code, how many of its letters have been typed in a row.
    */
   private static final int[] cheatProgress = new int[6];
   /**
    * Index of the cheat code whose message drawFrame shows.
    */
   private static int cheatMessage = -1;
   /**
    * Milliseconds the cheat message still shows; while positive, updateFrame holds transitions,
    * blinking and slot updates.
    */
   private static int cheatMessageTime;
   /**
    * Effect bits of the running transition: bit 2 makes drawFrame fade the screen and bit 4 slides
    * the title bar in drawScreen.
    */
   private static int transitionMask;
   /**
    * Length of the running transition in milliseconds, 500 or 0.
    */
   private static int transitionDuration;
   /**
    * Menu number handed to onMenuCommand when a mode 2 transition ends; startTransition always
    * stores 18.
    */
   private static int transitionState;
   /**
    * Command handed to onMenuCommand together with transitionState.
    */
   private static int transitionArg;
   /**
    * 0 for none, 1 while a newly shown slot fades in (progress falls), 2 while a command waits for
    * the fade out (progress rises).
    */
   private static int transitionMode;
   /**
    * Milliseconds left in the running transition; while positive, keys and soft keys are ignored.
    */
   private static int transitionTimer;
   /**
    * Resource id of the music track that should play, or -1 for none.
    */
   private static int currentMusic = -1;
   /**
    * Whether music may play; toggleSound keeps it equal to soundEnabled.
    */
   private static boolean musicEnabled;
   /**
    * Commands sent to onMenuCommand under menu 3 by each of its six rows, in label order.
    */
   private static final int[] mainMenuActions = new int[]{1, 2, 3, 4, 17, 5};
   /**
    * Commands for the six pause menu rows, read by onMenuCommand under menu 4.
    */
   private static final int[] pauseMenuActions = new int[]{0, 7, 6, 2, 3, 16};
   /**
    * Commands for the three options rows: sound, vibration and language, read under menu 6.
    */
   private static final int[] optionsMenuActions = new int[]{42, 44, 45};
   /**
    * List slots and remembered rows of the main, pause and options menus; the stored rows are
    * restored when those menus open again.
    */
   private static int mainMenuList;
   private static int mainMenuSelection;
   private static int pauseMenuList;
   private static int pauseMenuSelection;
   private static int optionsMenuList;
   private static int pendingAction;
   /**
    * Ring buffer of commands for dispatchCommand: the upper 16 bits pick the kind, the lower 16
    * the argument. head equal to tail means empty, so at most 127 can wait at once.
    */
   private static int[] commandQueue = new int[128];
   private static int queueHead;
   private static int queueTail;
   /**
    * Commands dispatched since the last queueCommand; with queueLength it drives the loading
    * progress.
    */
   private static int processedCount;
   /**
    * Pending commands counted at the last queueCommand.
    */
   private static int queueLength;
   /**
    * Resource table indexed by resource id. A path with a colon names a packed file and an entry
    * number inside it, read by loadBytes; other paths are whole files.
    */
   private static String[] resourcePaths = new String[]{
      "/a",
      "/b",
      "/c",
      "/d:13",
      "/d:19",
      "/d:0",
      "/d:1",
      "/d:2",
      "/d:3",
      "/d:20",
      "/d:22",
      "/d:21",
      "/d:17",
      "/d:18",
      "/d:16",
      "/d:4",
      "/d:5",
      "/d:23",
      "/d:15",
      "/d:14",
      "/d:7",
      "/d:6",
      "/d:10",
      "/e:6",
      "/e:5",
      "/e:2",
      "/e:4",
      "/f:2",
      "/g",
      "/e:9",
      "/e:0",
      "/e:7",
      "/e:8",
      "/f:1",
      "/e:3",
      "/f:0",
      "/e:1",
      "/h:3",
      "/h:1",
      "/h:0",
      "/h:2",
      "/d:26",
      "/d:25",
      "/d:24",
      "",
      "",
      "",
      "/i:13",
      "/i:0",
      "/i:1",
      "/i:2",
      "/i:3",
      "/i:4",
      "/i:5",
      "/i:6",
      "/i:7",
      "/i:8",
      "/i:9",
      "/i:10",
      "/i:11",
      "/i:12",
      "/j:0",
      "/k:1",
      "/k:0",
      "/l:1",
      "/j:1",
      "/m",
      "/l:0",
      "/n",
      "/o:3",
      "/o:1",
      "/o:0",
      "/o:2",
      "/d:8",
      "/d:9",
      "/d:11",
      "/d:12",
      "/p",
      "/q",
      "/r",
      "/s",
      "/t"
   };
   /**
    * Order matches the string resources 77 to 81 loaded by loadStrings and the ids 51 to 55 of the
    * first language list.
    */
   private static String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
   /**
    * Language in use, 0 to 4; saved by saveSettings.
    */
   private static int languageIndex;
   /**
    * Whether vibrate acts; defaults to true in command 1 and is saved with the settings.
    */
   private static boolean vibrationEnabled;
   /**
    * Sound setting; starts false in command 1 and is not saved.
    */
   private static boolean soundEnabled;
   /**
    * Map number of the loaded level, or -1; command 6 sets it and level step 1 opens resource 61
    * plus it.
    */
   private static int loadedLevel = -1;
   /**
    * Map stream kept open from level step 1 to step 10, so those steps must run in order with
    * nothing else reading it.
    */
   private static DataInputStream resourceStream;
   /**
    * Shared result of findPathNodes and findNodesInRadius; only the first getPathCount() entries
    * are valid and the next query replaces it.
    */
   private static int[] pathResult;
   private static int pathCount;
   /**
    * Eye position x, y, z in the 12-bit fixed point used for world coordinates, read by
    * updateCamera and the renderer.
    */
   public static final int[] viewPos = new int[3];
   /**
    * Eye heading in 16.16 degrees, turned into the camera matrices by updateCamera.
    */
   public static int viewYaw;
   /**
    * Vertical look offset; the renderer shifts screen rows by -125 times it, as 16.16.
    */
   public static int viewPitch;
   /**
    * Leaf holding the eye, used by renderNode for the visibility matrix test.
    */
   private static int viewLeaf;
   /**
    * World-to-camera matrix: rotation in slots 0 to 8 (16.16) and translation in 9 to 11.
    */
   public static final int[] camera = new int[12];
   /**
    * Camera-to-world matrix with the eye position as translation; setupCamera and flushLayer read
    * it.
    */
   private static int[] cameraInverse = new int[12];
   private static int missionTimer;
   /**
    * 1 while a mission is loaded and playing, 0 on the menus; cheat codes 4 and 5 and the options
    * back command check it.
    */
   private static int missionInPlay;
   /**
    * Mission chosen from the list or reached by completing the previous one, 0 to 12.
    */
   private static int missionIndex;
   /**
    * Missions unlocked, 0 to 13, loaded from and saved to the campaign store.
    */
   private static int campaignProgress = 0;
   /**
    * Current depth in the clip stacks, 0 to 15.
    */
   private static int clipLevel;
   /**
    * Per clip level, the end row (exclusive) of the open window in each of the 88 half-width
    * columns.
    */
   private static short[][] clipBottom;
   /**
    * Per clip level, the first open row of each half-width column; a column is closed once it
    * reaches clipBottom.
    */
   private static short[][] clipTop;
   /**
    * Per clip level, the depth of the wall that last narrowed each column, compared by
    * drawScaledSprite.
    */
   private static int[][] edgeDepths;
   /**
    * Per clip level, the first open half-width column.
    */
   private static int[] clipLeft;
   /**
    * Per clip level, the end (exclusive) of the open half-width columns.
    */
   private static int[] clipRight;
   /**
    * Wall edge found by the last isLineBlocked, or -1.
    */
   static int hitIndex;
   /**
    * Actor found by the last isLineBlocked, or null.
    */
   static Actor2 hitActor;
   /**
    * Which actors collision queries consider: 0 none, 1 type 3, 2 and 4 type 2, 3 type 2 with
    * non-zero variant, any other value player-driven type 2.
    */
   private static int actorCollisionMode;
   /**
    * One actor that queries skip; reset by setCollisionMode.
    */
   private static Actor2 excludedUnit;
   /**
    * Unit whose position and height canSelect mode 4 tests against.
    */
   static Actor2 queryOwner;
   /**
    * Which wall edges collision queries accept, interpreted by canSelect; 0 turns wall tests off.
    */
   private static int wallCollisionMode;
   /**
    * Frustum lines set by setupCamera: anchor and pivot both hold the eye position, left and right
    * the edge directions, front and axis the near line.
    */
   private static int anchorX;
   private static int anchorY;
   private static int leftX;
   private static int leftY;
   private static int pivotX;
   private static int pivotY;
   private static int rightX;
   private static int rightY;
   private static int frontX;
   private static int frontY;
   private static int axisX;
   private static int axisY;
   /**
    * Box, frame and fill colors of the main-variant health box.
    */
   private static final int[] brownPalette = new int[]{9594149, 5059859, 16756800, 9594149};
   /**
    * Box, frame and fill colors of the other variant's health box.
    */
   private static final int[] bluePalette = new int[]{2445970, 1256269, 4252671};
   /**
    * Colors of the energy box: background, frame, filled cells and filled row markers.
    */
   private static final int[] bluePaletteExt = new int[]{2445970, 1256269, 4252671, 2989747};
   /**
    * The two colors the health frame alternates between at 20 health or less.
    */
   private static final int[] redPalette = new int[]{13631488, 9437184};
   /**
    * Message lines waiting or showing, at most 8, oldest first; resetState allocates them per
    * level.
    */
   private static String[] messageTexts;
   /**
    * Font in effect at the start of each message line.
    */
   private static int[] messageFonts;
   /**
    * Milliseconds each message line has been shown; the first 400 are its slide-in.
    */
   private static int[] messageTimers;
   /**
    * How long each line stays after its slide-in: 60 ms per character.
    */
   private static int[] messageDurations;
   /**
    * Number of lines held in the message arrays.
    */
   private static int messageCount;
   /**
    * Lines currently drawn, at most 2.
    */
   private static int visibleMessageCount;
   /**
    * Milliseconds the health bar keeps blinking the change; set to 1600 by markHealthChange.
    */
   private static int healthFlashTime;
   /**
    * Health before the last change, shown until healthFlashTime runs out.
    */
   private static int previousHealth;
   /**
    * Per map line, a flag byte: values 1, 2 and 4 are read by canSelect, 8 and 16 choose how
    * renderWall aligns textures, and the top three bits select difficulties.
    */
   public static byte[] dataBytes;
   /**
    * Per line, trigger bits: 0-1 requirement, 2-9 opcode, 12 alternate texture, 13 and 15 kind
    * bits read by canSelect and updateSlot, 14 once-only.
    */
   public static short[] tileFlags;
   /**
    * Two per line: the side record on side 0 and side 1, or -1 when that side is open (stored as
    * the read value minus 1).
    */
   public static short[] tileLinks;
   /**
    * Per line, the tag or argument handed to applyCommand.
    */
   private static byte[] lineTags;
   /**
    * Per line, the value handed to applyCommand.
    */
   private static byte[] lineValues;
   /**
    * Two vertex indices per line, start then end.
    */
   private static short[] lineVertices;
   /**
    * Length of each line in whole map units, from distanceBetween.
    */
   private static short[] edgeRoots;
   /**
    * Number of textures, including the eight appended by level step 0.
    */
   private static int layerCount;
   /**
    * Per texture: values 1 and 2 make it see-through, 4 pairs it with the next texture, 8 marks it
    * used by the map.
    */
   private static byte[] textureFlags;
   /**
    * Per texture, the tile slot holding its bitmap, or -1.
    */
   private static int[] cellTypes;
   /**
    * Per texture, the palette slot chosen in the texture stages, or -1.
    */
   private static int[] cellLinks;
   /**
    * Per texture, the u scroll speed per second, turned into layerOffsetX each frame; speeds below
    * 1000 give no scroll because the division comes first.
    */
   public static int[] flowX;
   /**
    * Per texture, the step the u scroll snaps to; it must be non-zero for a used texture, as it is
    * a modulus.
    */
   private static int[] layerStepX;
   public static int[] flowZ;
   private static int[] layerStepY;
   /**
    * Per texture, a palette range (start, length) that keeps full brightness and that the alarm
    * tint skips.
    */
   private static int[] animStart;
   private static int[] animLength;
   /**
    * Per texture, a palette range (base, count) rotated over time by getTexture at animSpeed,
    * advancing in steps of animStep.
    */
   private static int[] animBase;
   private static int[] animCount;
   private static int[] animSpeed;
   private static int[] animStep;
   /**
    * Per texture, the current u and v scroll, written by updateSlot.
    */
   private static int[] layerOffsetX;
   private static int[] layerOffsetY;
   /**
    * Scratch vectors for setupCamera.
    */
   private static int[] viewDirection = new int[3];
   private static int[] worldDirection = new int[3];
   /**
    * Shared game random source, reseeded with 0 by command 6 so each attempt repeats the same
    * sequence.
    */
   public static Random random = new Random();
   /**
    * Music resource for each of the 15 missions; loadMission and restartLevel queue it.
    */
   private static final int[] levelMusic = new int[]{71, 70, 71, 70, 72, 70, 72, 70, 71, 72, 70, 70, 70, 72, 72};
   /**
    * True while a script has paused play for a message screen; stops the game tick in updateSlot.
    */
   private static boolean paused;
   /**
    * Set to 0 by loadMission; command 7 builds the player only in mode 0, and a positive mode
    * fixes the frame step at 100 and respawns at random spawn points.
    */
   public static int mode;
   /**
    * Mission whose resource, 48 plus it, command 6 reads.
    */
   private static int loadedMission;
   /**
    * Map number read from the mission, copied into loadedLevel.
    */
   private static int missionMap;
   /**
    * Script started by command 3 when the level begins; the respawn mechanism sets it before a
    * restart.
    */
   private static int restartScript;
   /**
    * Difficulty bits from the mission; lines and objects whose own bits miss all of them are
    * dropped, and 0 keeps everything.
    */
   private static int difficultyMask;
   /**
    * Game ticks since the mission started.
    */
   private static int tickCount;
   /**
    * The player's followers; only index 0 is used.
    */
   private static Follower[] players;
   private static int screenCount;
   /**
    * Alarm state, mirrored into stateFlags bit 0.
    */
   private static boolean alarmOn;
   /**
    * Set by opcode 27; the HUD shows icon 3 when true and 2 when false.
    */
   public static boolean forcedMove;
   /**
    * Whether opcode 27 ran this mission, which shows that HUD icon.
    */
   private static boolean hasTarget;
   /**
    * Message shown by the message screen, or -1 for the default text.
    */
   private static int messageIndex;
   /**
    * Actors marked by opcode 19; drawHud points arrows at them and countTargets counts them.
    */
   private static Actor2[] targets;
   /**
    * Milliseconds until pendingScript starts; the HUD shows it in seconds.
    */
   private static int scriptDelay;
   /**
    * Script started by checkTargetsCleared once no target but the player's owner remains; non-zero
    * also shows the target count.
    */
   private static int clearScript;
   /**
    * Script waiting for scriptDelay to reach zero.
    */
   private static int pendingScript;
   /**
    * Set by opcodes 1 and 25; the game tick then completes or restarts the mission.
    */
   private static boolean missionWon;
   private static boolean missionFailed;
   /**
    * Number of tree nodes; the root is the last one.
    */
   private static int nodeCount;
   /**
    * Per node, the line that splits it.
    */
   private static short[] nodeIndices;
   /**
    * Per node, 1 when the line is used end to start.
    */
   private static byte[] nodeSide;
   /**
    * Two per node: children 0 and 1, with bit 15 set for a leaf.
    */
   private static short[] nodeChildren;
   /**
    * Eight per node: a box (maxY, minY, minX, maxX in map units) for child 0 at node << 3 and for
    * child 1 four further on.
    */
   private static short[] nodeBoxes;
   /**
    * Spawn points as x, z, heading triples.
    */
   public static int[] spawnPoints;
   /**
    * Live actors in the first actorCount entries; removal moves the last one into the gap.
    */
   static Actor2[] actors;
   static int actorCount;
   /**
    * Copy of actors taken each tick, so updates may add or remove actors.
    */
   private static Actor2[] actorBuffer;
   /**
    * Lower-triangular bit matrix of which leaves can see each other, or null.
    */
   private static byte[] visibilityMatrix;
   /**
    * Follower of players[0], cached by command 7.
    */
   private static Follower player;
   /**
    * Per leaf, the actors registered there; the first bucketCounts entries are valid.
    */
   private static Actor2[][] actorGrid;
   private static short[] bucketCounts;
   /**
    * Script bytecode of the mission; scripts[n] is started by its number.
    */
   private static int scriptCount;
   private static byte[][] scripts;
   /**
    * Slot being interpreted; opcode 18 makes that slot wait.
    */
   private static int activeScript;
   /**
    * Per slot of 32, the running script or -1 when free.
    */
   private static int[] runningScripts;
   /**
    * Per slot, the next bytecode offset.
    */
   private static int[] scriptPos;
   /**
    * Per slot, non-zero while waiting; runScript does nothing until it is 0.
    */
   private static int[] waitTypes;
   /**
    * Per slot, milliseconds left of a timed wait, or -1 for a wait ended only by endScriptWait.
    */
   private static int[] waitTimers;
   private static Actor2[] waitTargets;
   /**
    * Per sector, floor height in whole map units; shifted left 12 for world units.
    */
   public static short[] floorHeights;
   /**
    * Per sector, ceiling height in whole map units.
    */
   public static short[] ceilingHeights;
   /**
    * Per sector, floor texture or -1.
    */
   public static byte[] floorTextures;
   private static byte[] ceilingTextures;
   /**
    * Per sector, light 0 to 255, read as unsigned.
    */
   private static byte[] lightLevels;
   /**
    * Per sector, the tag that opcodes and findPointIndex match.
    */
   private static byte[] sectorTags;
   /**
    * Per sector, lighting kind for getBrightness; 3 also switches texture smoothing and 10 a
    * special floor in renderNode.
    */
   public static byte[] tileKinds;
   /**
    * Per sector, the mechanism slot moving it, or -1.
    */
   private static byte[] sectorMarks;
   /**
    * Two vertex indices per leaf edge.
    */
   public static short[] edgeVertices;
   /**
    * Per leaf edge, the map line it lies on, or -1.
    */
   public static short[] edgeRegions;
   /**
    * Per leaf edge, which side of its line faces the leaf.
    */
   private static byte[] cellSides;
   /**
    * Per leaf edge, its own length.
    */
   private static short[] linkLengthsA;
   /**
    * Per leaf edge, distance from its line's start to the edge start, which keeps textures
    * continuous across split edges.
    */
   private static short[] linkLengthsB;
   /**
    * Per side record, the texture of the upper wall part (faceTypeA), the lower part (faceTypeB)
    * and the middle part (faceTypeC), or -1.
    */
   private static byte[] faceTypeA;
   private static byte[] faceTypeB;
   private static byte[] faceTypeC;
   /**
    * Per side record, a horizontal texture offset added to u.
    */
   private static byte[] depthTable;
   /**
    * Per side record, a vertical texture offset, shifted left 16 into v.
    */
   private static byte[] mapTag;
   /**
    * Per side record, the sector it belongs to, or -1.
    */
   static short[] cellPoints;
   /**
    * Number of leaves; each leaf owns a run of edges.
    */
   private static int groupCount;
   private static short[] groupEdgeStart;
   private static byte[] groupEdgeCount;
   /**
    * Fields per model image for 14 images: header at image, width at + 14 and height at + 28.
    */
   private static final int[] imageMeta = new int[56];
   /**
    * Four shorts per frame: width, height and the two anchor values.
    */
   private static final short[][] frameData = new short[14][];
   /**
    * Tile slot of each frame.
    */
   private static final int[][] frameHandles = new int[14][];
   /**
    * Palette slot of each model image, or -1 after unloadImage.
    */
   public static final int[] modelSprites = new int[14];
   /**
    * Number of mechanism slots.
    */
   private static int slotCount = 8;
   /**
    * Per mechanism slot: 0 free, 1 to 3 ceiling movers, 4 and 5 floor movers, 6 to 9 timed
    * actions.
    */
   private static byte[] slotTypes;
   /**
    * Sector a mover works on.
    */
   private static short[] slotTarget;
   /**
    * Phase of a mover: 0 to 2 for ceilings (move, hold, move back), 3 to 5 for floors.
    */
   private static byte[] slotPhase;
   /**
    * Milliseconds left in the current phase.
    */
   private static int[] slotTimers;
   /**
    * Actors a timed action works on.
    */
   private static Actor2[] slotArgA;
   private static Actor2[] slotArgB;
   /**
    * Two heights a mover interpolates between; which one is the start depends on the phase. The
    * respawn action keeps its script number in slotFrames.
    */
   private static short[] slotDuration;
   private static short[] slotFrames;
   /**
    * Two shorts (x, z) per map vertex in whole map units.
    */
   public static short[] vertices;
   /**
    * Set once stage 3 has loaded every model image; releaseLevelData does nothing before that.
    */
   private static boolean initialized = false;
   /**
    * Random source for UI timing, kept apart from the seeded game source.
    */
   private static Random gameRandom = new Random();
   /**
    * Actor the camera and HUD follow.
    */
   public static Actor2 controlled;
   /**
    * Milliseconds of play in this level, driving flicker, scrolling and palette animation.
    */
   private static int elapsedTime;
   /**
    * Bit 0 alarm, values 2 and 4 the palette tint, 0x10 bars closing, 0x20 bars opening, 0x40
    * hold, 0x80 release flash.
    */
   public static int stateFlags;
   /**
    * Height of the black bars, 0 to 1000.
    */
   private static int fadeLevel;
   /**
    * Fade amount, 0 to 1500, drawn through drawFade.
    */
   private static int flashLevel;
   /**
    * Palette slots: 0 to 3 for resources 23 to 26, others handed out by findFreeDataSlot from 4.
    */
   private static int[][] baseTextures = new int[4][];
   /**
    * 176 by 205 pixels, row-major, put on screen with drawRGB.
    */
   private static int[] frameBuffer;
   private static boolean textureSmoothing;
   /**
    * Per palette slot, 64 light levels built by buildTextureShades, level 63 being the palette
    * itself.
    */
   private static int[][][] shadeTables;
   /**
    * Per palette slot and light level, the palette with current effects applied, built lazily by
    * getTexture.
    */
   private static int[][][] shadeCache;
   /**
    * Per palette slot, the texture whose ranges apply, or -1.
    */
   private static int[] frameCounts;
   /**
    * Boundary heights of the wall parts, top to bottom, passed to drawTexturedPolygon.
    */
   private static int[] polyX = new int[4];
   /**
    * Per boundary, the screen row in 8.8 at the current and last column, its per-column step, and
    * the row clamped to the window.
    */
   private static int[] edgeLeftX = new int[4];
   private static int[] edgeRightX = new int[4];
   private static int[] edgeStepLeft = new int[4];
   private static int[] scanRowX = new int[4];
   /**
    * Per wall part, v offset and texture.
    */
   private static int[] faceVOffset = new int[3];
   private static int[] faceTextureId = new int[3];
   /**
    * Per wall part, bitmap, width, log2 of height, u mask and palette of the texture being drawn.
    */
   private static byte[][] faceTextureData = new byte[3][];
   private static int[] faceWidth = new int[3];
   private static int[] faceShift = new int[3];
   private static int[] faceMask = new int[3];
   private static int[] faceOffset = new int[3];
   /**
    * 0 while the tree is walked, 1 while queued entries are drawn; see-through parts are deferred
    * to pass 1.
    */
   private static int renderPass;
   /**
    * Set when a leaf queued anything, which keeps its clip level for pass 1.
    */
   private static boolean dirtyFlag;
   /**
    * Set while renderNode draws the special floor, which queues every wall of the leaf.
    */
   private static boolean moveDirty;
   /**
    * 512 light multipliers by distance, 0 to 256.
    */
   private static int[] reciprocalTable;
   /**
    * Palette slot of a one-entry palette built in stage 0.
    */
   private static int dataDefault;
   /**
    * Palette slot of 128 entries of one color built in stage 0.
    */
   private static int dataBackground;
   /**
    * Draw order entries: indexes into orderKeys (11 ints each) and orderNodes, sorted per leaf by
    * depth.
    */
   private static int[] orderIndex;
   private static int[] orderKeys;
   private static Actor2[] orderNodes;
   private static int orderCount;
   private static boolean useAlpha;
   /**
    * Per floor layer (0 ceiling, 1 floor) and row, the run of half-width columns waiting to be
    * drawn.
    */
   private static int[][] layerRunStart;
   private static int[][] layerRunEnd;
   /**
    * Parameters of the queued runs of each layer, and the range of rows holding runs.
    */
   private static int[] layerHeight = new int[2];
   private static int[] layerMaterial = new int[2];
   private static int[] layerShade = new int[2];
   private static int[] spanFrom = new int[2];
   private static int[] spanTo = new int[2];
   /**
    * Tile files for tile slots 0 to 58, read by loadTile.
    */
   private static final String[] extraResourceFiles = new String[]{"/u:9", "/v:10", "/v:7", "/u:10", "/u:4", "/w:7", "/v:8", "/w:8", "/v:6",
      "/w:10", "/u:3", "/v:9", "/u:6", "/w:9", "/v:0", "/x:6", "/x:5", "/u:5", "/u:0", "/y", "/z", "/0:0", "/u:8",
      "/w:11", "/0:3", "/v:4", "/w:5", "/0:2", "/u:1", "/v:3", "/u:7", "/x:0", "/1:1", "/1:0", "/2", "/x:7",
      "/u:2", "/v:1", "/w:6", "/w:4", "/3", "/v:11", "/w:0", "/v:5", "/w:3", "/w:2", "/w:1", "/0:6", "/x:1",
      "/u:11", "/0:4", "/0:7", "/4", "/0:5", "/x:4", "/x:2", "/x:3", "/v:2", "/0:1"};
   /**
    * Per tile slot: type bits (0 means free), width, height, column-major bitmap, and palette slot
    * plus 1 (0 for none).
    */
   private static int[] tileSlotFlags = new int[59];
   private static int[] spriteWidths = new int[59];
   private static int[] spriteHeights = new int[59];
   private static byte[][] spriteBitmaps = new byte[59][];
   private static int[] tileSlotRef = new int[59];
   /**
    * State of the one text block laid out by initText.
    */
   private static int textFont;
   private static int textWidth;
   private static int textHeight;
   private static String[] wrappedLines;
   private static int[] lineFonts;
   private static int scrollOffset;
   private static int textMode;
   private static int totalHeight;
   /**
    * The slot shown and fed input, or -1.
    */
   private static int[] menuSlot = new int[1];
   /**
    * Width of one background cell, a quarter of image 5.
    */
   private static int cellWidth;
   /**
    * Height of one text line and background cell, a quarter of image 5.
    */
   private static int lineSpacing;
   private static int lineRemainder;
   private static int marginX;
   private static int lineUnit;
   private static int[] columnWidths;
   /**
    * Height of the bottom bar area, rounded so its top lies on the cell grid.
    */
   private static int menuTopBase;
   private static int menuSpan;
   /**
    * Tops and heights of the three text areas (under the tab strip, under the title, and the plain
    * page area), then their heights rounded down to whole lines.
    */
   private static int tabbedAreaTop;
   private static int textAreaTop;
   private static int pageAreaTop;
   private static int tabbedAreaHeight;
   private static int textAreaHeight;
   private static int pageAreaHeight;
   private static int tabbedViewHeight;
   private static int titledViewHeight;
   private static int plainViewHeight;
   /**
    * Width of the scroll bar panel, one cell.
    */
   private static int panelWidth;
   /**
    * Text width across the screen less the margins, in whole cells.
    */
   private static int fullTextWidth;
   private static int listPadding;
   /**
    * Width of list rows.
    */
   private static int listWidth;
   /**
    * Text width that leaves room for the scroll bar.
    */
   private static int narrowTextWidth;
   /**
    * Milliseconds until the next random interval of 300 to 1000 starts.
    */
   private static int blinkTimer;
   /**
    * Type of each of 8 UI slots: 0 free, 1 game, 2 list, 3 screen, 4 text, 5 loading, 6 page.
    */
   private static final int[] uiSlotTypes;
   /**
    * Menu number each slot reports its commands under.
    */
   private static int[] slotParents;
   /**
    * Geometry of the loading screens: progress bar and the row of fraction characters.
    */
   private static int boxMarginX;
   private static int boxMarginY;
   private static int progressWidth;
   private static int progressX;
   private static int progressY;
   private static int dotCount;
   private static int boxRowHeight;
   private static int dotX;
   private static int dotY;
   /**
    * Characters drawn for done, current and waiting steps on the style 1 loading screen.
    */
   private static char[] fractionChars;
   /**
    * 0 for the splash with a progress bar, 1 for the background with fraction characters.
    */
   private static int loadingStyle;
   private static int commandTime;
   /**
    * Rows a list shows at most.
    */
   private static int visibleRows;
   /**
    * The single list's labels, commands, selection, top row, scroll position (16.16 rows) and
    * timer; one list exists at a time.
    */
   private static String[] listLabels;
   private static int[] listValues;
   private static int[] listIcons;
   private static int listIndex;
   private static int listTop;
   private static int listScroll;
   private static int listTime;
   /**
    * Pages shown in turn: images 0 to 2 and then a text page.
    */
   private static int[] pageImages;
   private static String pageText;
   private static int pageScrollTarget;
   private static int pageScroll;
   private static boolean pageScrollable;
   private static int pageIndex;
   /**
    * Highlights that fade out over 300 ms in updateSlot.
    */
   private static int leftHighlight;
   private static int rightHighlight;
   /**
    * The single tabbed text: titles (null for none), texts, current tab, scroll and anchor.
    */
   private static String[] tabTitles;
   private static String[] tabTexts;
   private static int tabIndex;
   private static int textScrollTarget;
   private static int textScroll;
   private static int textAnchor;
   private static boolean textScrollable;
   /**
    * Per slot, the left and right soft-key commands, -1 for none.
    */
   private static int[][] softKeys;
   /**
    * Whether drawScreen shows the title bar; it also chooses the text height.
    */
   private static boolean titleBarVisible;
   /**
    * Per screen slot, its content slot or -1.
    */
   private static int[] childSlots;

   static {
      // Font 0 is made ready before the layout metrics below.
      loadFont(44);
      // Cell width and line height are both a quarter of background image 5, so text and panels
      // fall on its grid.
      cellWidth = getUiImageWidth(ensureImageLoaded(5)) / 4;
      lineSpacing = getUiImageHeight(ensureImageLoaded(5)) / 4;
      lineRemainder = 198 % lineSpacing;
      marginX = 1 * cellWidth;
      lineUnit = 1 * lineSpacing;
      columnWidths = new int[]{3, 5, 7, 4, 5, 3, 5, 7, 5, 3, 5, 4, 7, 5};
      panelWidth = cellWidth;
      // For example, with cellWidth 8 and marginX 8 this is (176 - 16) / 8 * 8 = 160.
      fullTextWidth = (176 - 2 * marginX) / cellWidth * cellWidth;
      listPadding = 1 * lineSpacing;
      // listWidth takes the full text width, and the narrow width leaves one panel for the scroll
      // bar.
      narrowTextWidth = (listWidth = fullTextWidth) - panelWidth;
      int[] shadeColors = new int[]{1336270, 1007046, 809154, 611517};
      int[] highlightColors = new int[]{1664717, 1729735, 1794754, 1859774};
      uiSlotTypes = new int[8];
      slotParents = new int[8];
      // The loading box is inset three margins from each side.
      boxMarginX = 3 * marginX;
      boxMarginY = lineUnit;
      progressWidth = 176 - 2 * boxMarginX;
      progressX = boxMarginX;
      // The 6 here is the progress bar's height, as drawLoading draws it.
      progressY = 205 - boxMarginY - 6;
      // One fraction character per cell across the progress width.
      dotCount = progressWidth / cellWidth;
      boxRowHeight = lineSpacing;
      // The character row starts on the cell grid.
      dotX = snapToCellX(boxMarginX);
      dotY = snapToCellY(205 - boxMarginY - boxRowHeight);
      fractionChars = new char[]{'\u00bc', '\u00bd', '\u00be'};
      pageImages = new int[]{0, 1, 2, -1};
      softKeys = new int[8][2];
      childSlots = new int[8];
   }

   public GameUtil() {
      instance = this;
   }

   public final void startApp() {
      // The first call builds everything; later calls come after pauseApp.
      if (canvas == null) {
         canvas = new GameCanvas();
         // No slot is shown until openLoadingScreen below.
         menuSlot[0] = -1;

         // Font 1 (id 45) is loaded directly, before the queue runs.
         loadFont(45);
         int rowHeight = lineSpacing;
         int menuImageHeight = getUiImageHeight(ensureImageLoaded(12));
         // The area tops depend on image heights, so images 4, 7 and 12 are loaded here rather
         // than through the queue.
         menuSpan = menuImageHeight;
         tabbedAreaTop = snapToCellY(menuImageHeight) + lineSpacing;
         textAreaTop = snapToCellY(lineUnit + getUiImageHeight(ensureImageLoaded(4))) + lineSpacing;
         pageAreaTop = snapToCellY(lineRemainder);
         menuTopBase = getUiImageHeight(ensureImageLoaded(7));
         menuTopBase = 205 - snapToCellY(205 - menuTopBase);
         tabbedAreaHeight = 205 - tabbedAreaTop - menuTopBase;
         textAreaHeight = 205 - textAreaTop - menuTopBase;
         pageAreaHeight = 205 - pageAreaTop - menuTopBase;
         // View heights are whole lines; for example an area of 100 with lineSpacing 12 shows 96.
         tabbedViewHeight = tabbedAreaHeight - tabbedAreaHeight % lineSpacing;
         titledViewHeight = textAreaHeight - textAreaHeight % lineSpacing;
         plainViewHeight = pageAreaHeight - pageAreaHeight % lineSpacing;
         // A list fits between two list paddings.
         visibleRows = (textAreaHeight - 2 * listPadding) / rowHeight;
         // The startup queue: command 1 reads strings and settings, each 0 pauses one second,
         // 262188 and 262189 load fonts 44 and 45, 65539 to 65550 images 3 to 14, 327695 sheet 15,
         // 524357 music 69, and command 2 opens the language list.
         queueCommand(1);
         queueEmptyCommands(1);
         queueCommand(262188);
         queueCommand(262189);
         queueCommand(65539);
         queueCommand(65540);
         queueCommand(65541);
         queueCommand(65542);
         queueCommand(65543);
         queueCommand(65544);
         queueCommand(65545);
         queueCommand(65546);
         queueCommand(65547);
         queueCommand(65548);
         queueCommand(65549);
         queueCommand(65550);
         queueCommand(327695);
         queueEmptyCommands(2);
         queueCommand(524357);
         queueCommand(2);
         // Style 0 shows the splash with a bar while the queue drains.
         openLoadingScreen(0, 0);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.startThread();
         // Set last, because drawFrame, handleKey and handleSoftKey do nothing until activity
         // is 1.
         activity = 1;
      } else {
         // Setting the canvas that is already current again makes the host hide it after showing it,
         // which would pause it again.
         if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
         }
         canvas.resume();
      }
   }

   public final void pauseApp() {
      if (canvas != null) {
         canvas.pause();
      }
   }

   public final void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stopThread();
      }
   }

   public static final void drawFrame(Graphics graphics) {
      if (activity == 1) {
         // Runs once, for the single slot kept in menuSlot.
         for (int slot = 0; slot < 1; slot++) {
            if (menuSlot[0] != -1) {
               drawState(menuSlot[0], graphics);
            }
         }

         // Only transitions with mask bit 2 fade.
         if (isTransitioning() && hasTransition(2)) {
            drawFade(graphics, transitionProgress());
         }

         if (isCheatMessageShown()) {
            // The cheat message replaces the whole frame with black and one centred line.
            drawRect(graphics, 0, 0, 176, 205, 0);
            // cheatMessage indexes these six labels in the same order as cheatCodes.
            StringBuffer message = new StringBuffer((new String[]{strings[14], strings[15], strings[16], "SCRIPT", strings[17], "ALARM"})[cheatMessage]);
            if (cheatMessage < 3) {
               message.append(' ').append(cheatToggles[cheatMessage] ? strings[18] : strings[19]);
            }

            graphics.setColor(16777215);
            // Anchor 65 centres horizontally (bit 1); bit 64 moves y by fontInfo[font + 6], which
            // loadFont sets to -1.
            drawString(loadFont(45), graphics, message.toString(), 88, 102, 65);
         }
      }
   }

   private static void drawFade(Graphics graphics, int progress) {
      // progress is 16.16: below a third (21845) nothing is drawn, up to two thirds a two-pixel
      // grid, beyond that solid black.
      if (progress >= 21845) {
         graphics.setColor(0);
         if (progress > 43690) {
            graphics.fillRect(0, 0, 176, 205);
         } else {
            // half-way through the fade: cover the screen with a grid of lines
            for (int x = 0; x < 176; x += 2) {
               graphics.drawLine(x, 0, x, 205);
            }

            for (int y = 0; y < 205; y += 2) {
               graphics.drawLine(0, y, 176, y);
            }
         }
      }
   }

   public static final void handleKey(int key) {
      if (activity == 1) {
         if (selectedCheat >= 0) {
            // capturedKeyCount is reset to 0 when capture is armed, and capture stops at 2, so the index
            // stays within capturedKeys.
            capturedKeys[capturedKeyCount++] = key;
            if (capturedKeyCount == 2) {
               selectedCheat = -1;
            }
         }

         // code counts down from 5 to 0 in the loop.
         int code = 6;

         while (--code >= 0) {
            char letter;
            // phone keypad digit that carries the next letter of the cheat code
            if (((letter = cheatCodes[code].charAt(cheatProgress[code])) >= 'W' ? 57
                  : letter >= 'P' ? 55 + (letter - 80) / 4 : 50 + (letter - 65) / 3) == key) {
               // Letters map as on a phone keypad: 'N' gives 50 + 13 / 3 = 54, the code of key 6,
               // and 'S' gives 55 + 3 / 4 = 55, key 7.
               if (++cheatProgress[code] == cheatCodes[code].length()) {
                  cheatProgress[code] = 0;
                  // Codes 0 to 2 toggle cheatToggles at the same index, and drawFrame reads that flag to
                  // pick the on or off label.
                  if (code < 3) {
                     cheatToggles[code] = !cheatToggles[code];
                  } else {
                     // Code 3 shows no message. It arms capture of the next two key codes into
                     // capturedKeys, and the check at the top of this method fills them on later
                     // calls. The key that completes the code is not captured, because capture
                     // runs before matching.
                     if (code < 4) {
                        selectedCheat = code;
                        capturedKeyCount = 0;
                        continue;
                     }

                     int applied;
                     // Codes 4 and 5 act only when missionInPlay is 1 and mode is 0. Otherwise
                     // they are used up without effect and no message appears.
                     if (missionInPlay == 1 && mode == 0) {
                        if (code == 4) {
                           startTransition(18, 215, 2);
                           applied = 1;
                        } else if (code == 5) {
                           setAlarm(!alarmOn);
                           applied = 1;
                        } else {
                           applied = 0;
                        }
                     } else {
                        applied = 0;
                     }

                     if (applied == 0) {
                        continue;
                     }
                  }

                  // cheatMessage picks the message drawFrame shows. It stays until updateFrame has
                  // subtracted 1000 units of frame time.
                  cheatMessage = code;
                  cheatMessageTime = 1000;
               }
               continue;
            }

            // A key that does not fit a code resets that code's progress to zero. Each of the six
            // codes keeps its own position in cheatProgress, so one key can advance several codes at
            // once.
            cheatProgress[code] = 0;
         }

         // Keys reach the menus only when no transition runs.
         if (!isTransitioning()) {
            int slot = 1;

            while (--slot >= 0) {
               if (menuSlot[0] != -1) {
                  onKeyPressed(menuSlot[0], key);
               }
            }
         }
      }
   }

   public static final void updateFrame() {
      // The message time counts down on its own; while it is positive the block below is skipped,
      // so transitions, blinking and the slot stand still.
      if (isCheatMessageShown()) {
         cheatMessageTime -= GameCanvas.getFrameTime();
      }

      if (!isCheatMessageShown() && activity == 1) {
         if (transitionMode != 0) {
            // The timer never goes below 0, so isTransitioning turns false exactly when it
            // expires.
            transitionTimer = max(transitionTimer - GameCanvas.getFrameTime(), 0);
            if (transitionTimer == 0) {
               // A mode 2 transition runs its stored command once the fade out ends; mode 1 just
               // ends.
               if (transitionMode == 2) {
                  transitionMode = 0;
                  onMenuCommand(transitionState, transitionArg);
               } else {
                  transitionMode = 0;
               }
            }
         }

         blinkTimer -= GameCanvas.getFrameTime();
         if (blinkTimer < 0) {
            blinkTimer = randomRange(gameRandom, 300, 1000);
         }

         int slot = 1;

         while (--slot >= 0) {
            if (menuSlot[0] != -1) {
               // The shown slot advances by one frame.
               updateSlot(menuSlot[0]);
            }
         }
      }
   }

   public static final void handleSoftKey(int key) {
      if (activity == 1) {
         if (!isTransitioning()) {
            int slot = 1;

            // The empty loop body stops once the shown slot handles the key.
            while (--slot >= 0 && (menuSlot[0] == -1 || !handleKeyAction(menuSlot[0], key))) {
            }
         }
      }
   }

   /**
    * Returns a new array of length, truncated or padded with zeros.
    */
   private static int[] copyArray(int[] source, int length) {
      int[] copy = new int[length];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   /**
    * Same for nested arrays, padded with null.
    */
   private static int[][][] copyArray(int[][][] source, int length) {
      int[][][] copy = new int[length][][];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   public static final int[] copyArray(int[] source) {
      return copyArray(source, source.length);
   }

   private static int[] fillArray(int[] array, int value) {
      int index = array.length;

      while (--index >= 0) {
         array[index] = value;
      }

      return array;
   }

   /**
    * Keeps from's alpha and moves each color channel toward to by amount (16.16): 0 gives from,
    * 65536 gives to, 32768 the midpoint, so red 200 toward 100 gives 150.
    */
   private static int blendColor(int from, int to, int amount) {
      return (from & -16777216)
         | (lerpFixed(from >> 16 & 0xFF, to >> 16 & 0xFF, amount) << 16)
         | (lerpFixed(from >> 8 & 0xFF, to >> 8 & 0xFF, amount) << 8)
         | lerpFixed(from & 0xFF, to & 0xFF, amount);
   }

   private static void drawRect(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color);
      graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * Reads the first four bytes as the header word, then puts them back in front of the rest so
    * createImage sees the whole file; width and height are cached after decoding. Failures are
    * ignored.
    */
   private static final void loadImage(int index, int resourceId) {
      try {
         InputStream stream = openResource(resourceId);
         imgData[index + 0] = readInt(stream);
         byte[] body = readAll(stream);
         // put the header word read above back in front of the image data
         byte[] imageData = new byte[4 + body.length];
         System.arraycopy(body, 0, imageData, 4, body.length);
         imageData[0] = (byte)(imgData[index + 0] >> 24);
         imageData[1] = (byte)(imgData[index + 0] >> 16 & 0xFF);
         imageData[2] = (byte)(imgData[index + 0] >> 8 & 0xFF);
         imageData[3] = (byte)(imgData[index + 0] & 0xFF);
         images[index] = Image.createImage(imageData, 0, imageData.length);
         imgData[index + 23] = images[index].getWidth();
         imgData[index + 46] = images[index].getHeight();
         stream.close();
      } catch (Exception e) {
      }
   }

   private static int getUiImageWidth(int index) {
      return imgData[index + 23];
   }

   private static int getUiImageHeight(int index) {
      return imgData[index + 46];
   }

   private static void drawImage(int index, Graphics graphics, int x, int y, int anchor) {
      if (imgData[index + 0] != -1991225785 && imgData[index + 0] != -2555936 && imgData[index + 0] != -1) {
         drawImageRegion(index, graphics, 0, 0, imgData[index + 23], imgData[index + 46], x, y, anchor);
      } else {
         graphics.drawImage(images[index], x, y, anchor);
      }
   }

   private static void drawImageRegion(
      int index, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor
   ) {
      graphics.drawRegion(images[index], srcX, srcY, width, height, 0, x, y, anchor);
   }

   /**
    * A zero header means not yet loaded; the image index equals its resource id.
    */
   private static int ensureImageLoaded(int index) {
      if (imgData[index + 0] == 0) {
         loadImage(index, index);
      }

      return index;
   }

   private static void releaseImage(int index) {
      if (index != -1) {
         imgData[index + 0] = 0;
         images[index] = null;
      }
   }

   /**
    * fontInfo holds four fields per font for three fonts in 12 entries: state at font + 0, spacing
    * at + 3, a field at + 6 and cell size at + 9. font must be 0 to 2.
    */
   private static void loadFont(int font, int size, int spacing, int unused, byte[] glyphWidths, byte[] glyphData) {
      fontInfo[font + 3] = spacing;
      fontInfo[font + 6] = -1;
      fontCharWidths[font] = glyphWidths;
      fontCharMaps[font] = glyphData;
      // For example size 22 gives sheet 7, which loadSheet fills from image resource 22.
      int cellSize = size - 15;
      loadSheet(cellSize, size);
      fontInfo[font + 9] = cellSize;
      // -2 marks a font ready to draw; any other state makes widths and heights 0 and drawing do
      // nothing.
      fontInfo[font + 0] = -2;
   }

   private static final int getFontCharWidth(int font) {
      if (fontInfo[font + 0] == -2) {
         return getCellWidth(fontInfo[font + 9]);
      } else {
         return 0;
      }
   }

   private static int stringWidth(int font, String text) {
      if (fontCharWidths[font] == null) {
         return text.length() * getFontCharWidth(font);
      } else {
         // Proportional widths add each glyph plus spacing between neighbours: "ab" with spacing
         // -1 is width(a) + width(b) - 1. An empty string gives -spacing.
         int width = (text.length() - 1) * fontInfo[font + 3];

         for (int index = text.length(); --index >= 0; width += charWidth(font, text.charAt(index))) {
         }

         return width;
      }
   }

   private static int charWidth(int font, char c) {
      if (fontCharWidths[font] == null) {
         return getFontCharWidth(font);
      } else {
         int glyph;
         return (glyph = getGlyph(font, c)) != -1 ? fontCharWidths[font][glyph] : 0;
      }
   }

   private static int getFontHeight(int font) {
      if (fontInfo[font + 0] == -2) {
         return getCellHeight(fontInfo[font + 9]);
      }
      return 0;
   }

   /**
    * Codes below 32, or past the end of the map, give -1 and are skipped when drawing.
    */
   private static final int getGlyph(int font, char c) {
      int index = c - 32;
      if (fontCharMaps[font] != null) {
         if (index >= 0 && index < fontCharMaps[font].length) {
            return fontCharMaps[font][index] & 255;
         }
         return -1;
      }
      if (index >= 0) {
         return index;
      }
      return -1;
   }

   /**
    * Anchor bits: 8 right, 1 centre, 32 bottom, 64 baseline offset, 2 vertical centre; left and
    * top are the default.
    */
   private static void drawString(int font, Graphics graphics, String text, int x, int y, int anchor) {
      if ((anchor & 8) != 0) {
         x -= stringWidth(font, text);
      } else if ((anchor & 1) != 0) {
         x -= stringWidth(font, text) >> 1;
      }

      if ((anchor & 32) != 0) {
         y -= getFontHeight(font);
      } else if ((anchor & 64) != 0) {
         y -= fontInfo[font + 6];
      } else if ((anchor & 2) != 0) {
         y -= getFontHeight(font) >> 1;
      }

      int bitmapFont = fontInfo[font + 0] == -2 ? 1 : 0;
      int sheet = fontInfo[font + 9];
      int spacing = fontInfo[font + 3];
      int length = text.length();

      // Characters without a glyph are skipped and do not advance x.
      for (int n = 0; n < length; ++n) {
         int glyph;
         if ((glyph = getGlyph(font, text.charAt(n))) != -1 && bitmapFont != 0) {
            drawCell(sheet, graphics, glyph, x, y);
            if (fontCharWidths[font] == null) {
               x += getFontCharWidth(font) + spacing;
            } else {
               x += fontCharWidths[font][glyph] + spacing;
            }
         }
      }
   }

   /**
    * Draws one glyph at its top-left corner; anchor is not applied.
    */
   private static void drawChar(int font, Graphics graphics, char c, int x, int y, int anchor) {
      int glyph;
      if ((glyph = getGlyph(font, c)) != -1 && fontInfo[font + 0] == -2) {
         drawCell(fontInfo[font + 9], graphics, glyph, x, y);
      }
   }

   /**
    * Ids 44 to 46 are fonts 0 to 2; a font is built only while its state is 0.
    */
   private static int loadFont(int id) {
      int font = id - 44;
      if (fontInfo[font + 0] == 0) {
         try {
            InputStream stream;
            // When the resource stream opens it is only closed; otherwise the font is built from
            // glyph tables: id 46 at size 22 from resources 76 and 75, id 45 at 21 and others at
            // 20, both from 74 and 73.
            if ((stream = openResource(id)) != null) {
               stream.close();
            } else if (id == 46) {
               loadFont(font, 22, 0, -1, readResource(76), readResource(75));
            } else if (id == 45) {
               loadFont(font, 21, -1, -1, readResource(74), readResource(73));
            } else {
               loadFont(font, 20, -1, -1, readResource(74), readResource(73));
            }
         } catch (Exception e) {
         }
      }

      return font;
   }

   /**
    * Big-endian; at end of stream each missing byte reads as 255.
    */
   private static int readInt(InputStream stream) throws IOException {
      return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
   }

   /**
    * An unsigned short count followed by that many big-endian ints.
    */
   private static int[] readIntArray(InputStream stream) throws IOException {
      DataInputStream input = new DataInputStream(stream);
      int[] values = new int[input.readUnsignedShort()];

      for (int n = 0; n < values.length; ++n) {
         values[n] = input.readInt();
      }

      return values;
   }

   public static final String getString(int index) {
      return strings[index];
   }

   // 16.16 fixed-point arithmetic
   public static final int mulFixed(int a, int b) {
      // Fractions carry 16 bits: 65536 is 1.0, so mulFixed(98304, 131072) is 196608, 1.5 times 2
      // being 3.
      return (int)((long)a * b >> 16);
   }

   public static final int squareFixed(int a) {
      return (int)((long)a * a >> 16);
   }

   /**
    * b must not be zero; the long shift keeps 16 fraction bits without overflow in the
    * intermediate value.
    */
   public static final int divFixed(int a, int b) {
      return (int)(((long)a << 16) / b);
   }

   /**
    * t runs from 0 (from) to 65536 (to); values outside extrapolate.
    */
   private static int lerpFixed(int from, int to, int t) {
      return from + (int)((long)(to - from) * t >> 16);
   }

   // Angles are 16.16 fixed-point degrees; 5898240 is 90 degrees
   public static final int sinFixed(int angle) {
      int index;
      // One turn is 256 table steps, 64 per quadrant; 45 degrees (2949120) gives index 32 and
      // 46340, about 0.7071. angle * 64 stays inside int only while |angle| is below 33554432,
      // about 512 degrees.
      if ((index = wrap(angle * 64 / 5898240, 0, 256)) <= 64) {
         return sineTable[index];
      }
      // The other quadrants mirror the table: the second reads it backwards, the third and fourth
      // negate.
      if (index <= 128) {
         return sineTable[128 - index];
      }
      if (index <= 192) {
         return -sineTable[index - 128];
      }
      return -sineTable[256 - index];
   }

   public static final int cosFixed(int angle) {
      return sinFixed(angle + 5898240);
   }

   /**
    * Returns the angle whose cosine is value: 65536 gives 0, 0 gives 90 degrees, -65536 gives 180.
    * It takes the first table step at or above |value|, so it rounds in 90/64 degree steps; 0.5
    * gives step 22 and about 59 degrees.
    */
   public static final int arcSinFixed(int value) {
      int negative = value < 0 ? 1 : 0;
      int abs = Math.abs(clamp(value, -65536, 65536));

      int index;
      for (index = 0; sineTable[index] < abs; ++index) {
      }

      if (negative != 0) {
         return (index + 64) * 5898240 / 64;
      }
      return (64 - index) * 5898240 / 64;
   }

   /**
    * Stops a different sound that is playing, then starts this one looping forever; loopCount is
    * not used. Any failure, such as a missing player, is ignored.
    */
   private static void playSound(int sound, int loopCount) {
      try {
         if (playingSound >= 0 && soundPlayers[playingSound] != null && sound != playingSound) {
            stopSound(playingSound);
         }

         try {
            ((Player)soundPlayers[sound]).stop();
         } catch (Exception e) {
         }

         try {
            ((Player)soundPlayers[sound]).setLoopCount(-1);
         } catch (Exception e) {
         }

         ((Player)soundPlayers[sound]).start();
         playingSound = sound;
      } catch (Exception e) {
      }
   }

   /**
    * Clears playingSound only when it was this slot.
    */
   private static void stopSound(int sound) {
      if (soundPlayers[sound] != null) {
         try {
            ((Player)soundPlayers[sound]).stop();
         } catch (Exception e) {
         }
      }

      if (playingSound == sound) {
         playingSound = -1;
      }
   }

   public static final void stopAllSounds() {
      int sound = 4;
      while (--sound >= 0) {
         stopSound(sound);
      }
   }

   /**
    * Resource ids 69 to 72 map to slots 0 to 3. The resource is opened once for the header check
    * and again for the player.
    */
   private static int loadSound(int id) {
      int sound = id - 69;
      if (soundLoaded[sound] == 0) {
         try {
            InputStream stream = openResource(id);
            // 1297377380 is the MIDI header magic
            int valid = new DataInputStream(stream).readInt() == 1297377380 ? 1 : 0;
            stream.close();
            if (valid == 1) {
               try {
                  // The player gets a fresh stream, since the first one was read past its header.
                  soundPlayers[sound] = Manager.createPlayer(openResource(id), "audio/midi");
               } catch (Exception e) {
               }
            }

            soundLoaded[sound] = (byte)valid;
         } catch (Exception e) {
         }
      }

      return sound;
   }

   private static void unloadSound(int id) {
      int sound = id - 69;
      if (soundPlayers[sound] != null) {
         try {
            Player player;
            (player = (Player)soundPlayers[sound]).stop();
            player.deallocate();
            player.close();
         } catch (Exception e) {
         }
      }

      soundPlayers[sound] = null;
      soundLoaded[sound] = 0;
   }

   public static final int getTileStart(int set, int tile) {
      return tileSetIndex[set][tile << 1];
   }

   public static final int getTileFrame(int set, int tile, int frame) {
      return tileSetFrames[set][tileSetIndex[set][(tile << 1) + 1] + frame];
   }

   /**
    * Resource ids 41 to 43 map to sets 0 to 2; a set is read once. The file holds the tile count,
    * the frame byte count, two unsigned shorts per tile, then the frame bytes.
    */
   public static final int loadTileSet(int id) {
      int set = id - 41;
      if (tileSetIndex[set] == null) {
         try {
            InputStream stream = openResource(id);
            DataInputStream input = new DataInputStream(stream);
            tileSetIndex[set] = new short[input.readUnsignedShort() << 1];
            tileSetFrames[set] = new byte[input.readUnsignedShort()];

            for (int n = 0; n < tileSetIndex[set].length; ++n) {
               tileSetIndex[set][n] = (short)input.readUnsignedShort();
            }

            input.readFully(tileSetFrames[set]);
            stream.close();
         } catch (Exception e) {
         }
      }

      return set;
   }

   /**
    * separator is not used; lines split at '\n'. The array has one more entry than there are
    * newlines, so text ending in a newline leaves its last entry null, and callers skip null
    * lines. Empty text gives one null entry.
    */
   private static String[] splitLines(String text, char separator) {
      int count = 1;
      int n = text.length();
      while (--n >= 0) {
         if (text.charAt(n) == '\n') {
            count++;
         }
      }

      String[] lines = new String[count];
      int start = 0;
      int line = 0;

      while (start < text.length()) {
         int end;
         if ((end = text.indexOf(10, start)) == -1) {
            lines[line] = text.substring(start);
            break;
         }
         lines[line] = text.substring(start, end);
         start = end + 1;
         line++;
      }

      return lines;
   }

   /**
    * Returns the first position at or after from of any char in chars, or -1. A match at position
    * 0 is not counted, because found must be above 0.
    */
   private static int indexOfAny(String text, String chars, int from) {
      int result = text.length();
      int n = chars.length();

      while (--n >= 0) {
         int found;
         if ((found = text.indexOf(chars.charAt(n), from)) > 0) {
            result = Math.min(found, result);
         }
      }

      if (result < text.length()) {
         return result;
      }
      return -1;
   }

   /**
    * Recursive on the rest of the text, so a replacement is never searched again.
    */
   private static String replaceAll(String text, String pattern, String replacement) {
      int found;
      if ((found = text.indexOf(pattern)) < 0) {
         return text;
      }
      return new StringBuffer().append(text.substring(0, found)).append(replacement).append(replaceAll(text.substring(found + pattern.length()), pattern, replacement)).toString();
   }

   /**
    * pad is not used; zeros are added until text is length long, so "7" and 3 give "007". Longer
    * text is returned unchanged.
    */
   private static String padWithZeros(String text, int length, char pad) {
      StringBuffer buffer = new StringBuffer(length);
      int missing = length - text.length();
      while (--missing >= 0) {
         buffer.append('0');
      }
      return buffer.append(text).toString();
   }

   /**
    * %% becomes % before %1 is replaced with argument.
    */
   private static String formatString(String text, String argument) {
      return replaceAll(replaceAll(text, "%%", "%"), "%1", argument);
   }

   /**
    * The sheet's image is loaded into the UI image slot with the same number as the resource; cell
    * size is the image size divided by the table's columns and rows.
    */
   private static final void loadSheet(int sheet, int id) {
      try {
         InputStream stream = openResource(id);
         sheetInfo[sheet + 0] = readInt(stream);
         stream.close();
         loadImage(id, id);
         int columns = sheetColumns[sheet];
         int rows = sheetRows[sheet];
         sheetInfo[sheet + 40] = id;
         sheetInfo[sheet + 8] = columns;
         sheetInfo[sheet + 16] = rows;
         sheetInfo[sheet + 24] = getUiImageWidth(id) / columns;
         sheetInfo[sheet + 32] = getUiImageHeight(id) / rows;
      } catch (Exception e) {
      }
   }

   private static int getCellWidth(int sheet) {
      return sheetInfo[sheet + 24];
   }

   private static int getCellHeight(int sheet) {
      return sheetInfo[sheet + 32];
   }

   /**
    * Cells are numbered row by row; with 21 columns, cell 25 is column 4 of row 1.
    */
   private static void drawCell(int sheet, Graphics graphics, int cell, int x, int y) {
      int srcX = cell % sheetInfo[sheet + 8] * sheetInfo[sheet + 24];
      int srcY = cell / sheetInfo[sheet + 8] * sheetInfo[sheet + 32];
      drawImageRegion(sheetInfo[sheet + 40], graphics, srcX, srcY, sheetInfo[sheet + 24], sheetInfo[sheet + 32], x, y, 20);
   }

   /**
    * Sheet ids 15 to 22 map to sheets 0 to 7.
    */
   private static int requireSheet(int id) {
      int sheet = id - 15;
      if (sheetInfo[sheet + 0] == 0) {
         loadSheet(sheet, id);
      }

      return sheet;
   }

   /**
    * Greedy wrap of one line without newlines: whitespace runs collapse to one space, and a word
    * moves to a new line when it would pass maxWidth. The space counts its glyph plus two
    * spacings.
    */
   private static final String wrapLine(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());
      int spacing = fontInfo[font + 3];
      int lineWidth = 0;

      int end;
      for (int start = 0; start < text.length(); start = end) {
         for (; start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1; ++start) {
         }

         if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
            end = text.length();
         }

         String word;
         int wordWidth;
         // A word wider than maxWidth is cut to the longest prefix that fits; the rest is taken as
         // the next word.
         while (true) {
            word = text.substring(start, end);
            if ((wordWidth = markupWidth(font, word)) <= maxWidth) {
               break;
            }
            end--;
         }

         int spaceWidth = lineWidth > 0 ? charWidth(font, ' ') + spacing * 2 : 0;

         if (lineWidth + spaceWidth + wordWidth > maxWidth) {
            buffer.append('\n');
            lineWidth = 0;
         }

         if (lineWidth > 0) {
            buffer.append(' ');
            lineWidth += spaceWidth;
         }

         buffer.append(word);
         lineWidth += wordWidth;
      }

      return buffer.toString();
   }

   /**
    * Wraps each newline-separated paragraph with wrapLine and keeps the original newlines between
    * them.
    */
   private static String wrapText(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());

      int end;
      for (int start = 0; start <= text.length(); start = end + 1) {
         if ((end = text.indexOf(10, start)) == -1) {
            end = text.length();
         }

         buffer.append(wrapLine(text.substring(start, end), font, maxWidth));
         if (end < text.length()) {
            buffer.append(text.charAt(end));
         }
      }

      return buffer.toString();
   }

   /**
    * Font in effect at the start of each line: a "<cN" tag switches to font N for the rest of the
    * text, including later lines. Lines start with font 0.
    */
   private static int[] computeLineFonts(String[] lines) {
      setFont(0);
      int[] fonts = new int[lines.length];

      for (int n = 0; n < lines.length; ++n) {
         if (lines[n] != null) {
            fonts[n] = currentFont;

            for (int tag = lines[n].indexOf("<c"); tag != -1; tag = lines[n].indexOf("<c", tag + 1)) {
               setFont(lines[n].charAt(tag + 2) - 48);
            }
         }
      }

      return fonts;
   }

   // Width of text with its "<c" colour tags stripped out
   private static int markupWidth(int font, String text) {
      int tag;
      // Each tag is taken as four characters; each pass removes one tag until none is left.
      int tagEnd = (tag = text.indexOf("<c")) + 4;
      String plain = text;

      while (tag != -1) {
         tagEnd = (tag = (plain = new StringBuffer().append(plain.substring(0, tag)).append(tagEnd < plain.length() ? plain.substring(tagEnd, plain.length()) : "").toString()).indexOf("<c")) + 4;
      }

      return stringWidth(font, plain);
   }

   /**
    * Converts visible positions start and end into positions in text by skipping the 4-character
    * tags before and inside the range.
    */
   private static String markupSubstring(String text, int start, int end) {
      for (int tag = 0; (tag = text.indexOf("<c", tag)) != -1; tag += 4) {
         if (tag < start) {
            start += 4;
            end += 4;
         } else {
            if (tag >= end) {
               break;
            }

            end += 4;
         }
      }

      return text.substring(start, end);
   }

   /**
    * font is 0 to 2; it is loaded if needed.
    */
   private static final void setFont(int font) {
      currentFont = loadFont(font + 44);
   }

   /**
    * anchor is fixed at 20 (left, top), so the width adjustments below do not apply. Text runs
    * between tags are drawn one after another, and each tag switches the font for what follows.
    */
   private static void drawMarkup(int font, Graphics graphics, String text, int x, int y, int unused, int startFont) {
      currentFont = startFont;
      int anchor = 20;
      int start = 0;
      if ((anchor & 8) != 0) {
         x -= markupWidth(font, text);
         anchor = anchor & ~8 | 4;
      } else if ((anchor & 1) != 0) {
         x -= markupWidth(font, text) >> 1;
         anchor = anchor & ~1 | 4;
      }

      int tag;
      for (; (tag = text.indexOf("<c", start)) != -1; start = tag + 4) {
         String part = text.substring(start, tag);
         drawString(currentFont, graphics, part, x, y, anchor);
         x += stringWidth(font, part) + fontInfo[font + 3];
         setFont(text.charAt(tag + 2) - 48);
      }

      drawString(currentFont, graphics, text.substring(start, text.length()), x, y, anchor);
   }

   private static boolean isCheatMessageShown() {
      if (cheatMessageTime > 0) {
         return true;
      }
      return false;
   }

   public static final boolean isCheatOn(int index) {
      return cheatToggles[index];
   }

   /**
    * id is not used; the deferred command is always onMenuCommand(18, arg). A non-zero mask runs a
    * 500 ms fade out first; a zero mask runs the command at once.
    */
   private static void startTransition(int id, int arg, int mask) {
      if (mask != 0) {
         transitionMask = mask;
         transitionState = 18;
         transitionArg = arg;
         transitionDuration = 500;
         transitionTimer = 500;
         transitionMode = 2;
         return;
      }

      transitionMask = mask;
      transitionState = 18;
      transitionArg = arg;
      transitionDuration = 0;
      transitionTimer = 0;
      transitionMode = 0;
      onMenuCommand(transitionState, transitionArg);
   }

   private static boolean isTransitioning() {
      if (transitionTimer > 0) {
         return true;
      }
      return false;
   }

   private static boolean hasTransition(int mask) {
      if (transitionTimer > 0 && (transitionMask & mask) != 0) {
         return true;
      }
      return false;
   }

   /**
    * 16.16 progress: mode 1 falls from 65536 to 0 and mode 2 rises; with 200 of 500 ms left in
    * mode 2 it is (300 << 16) / 500 = 39321.
    */
   private static int transitionProgress() {
      if (transitionMode == 1) {
         return (transitionTimer << 16) / transitionDuration;
      }
      if (transitionMode == 2) {
         return (transitionDuration - transitionTimer << 16) / transitionDuration;
      }
      return 0;
   }

   private static int transitionProgressFor(int mask) {
      if (hasTransition(mask)) {
         return transitionProgress();
      }
      return 0;
   }

   /**
    * Starts the current track when music is on, otherwise stops it; called after sound settings
    * change.
    */
   public static final void playCurrentTrack() {
      if (currentMusic != -1 && musicEnabled) {
         playSound(loadSound(currentMusic), -1);
         return;
      }

      if (currentMusic != -1) {
         stopSound(loadSound(currentMusic));
      }
   }

   /**
    * Vibrates for 100 ms when enabled.
    */
   public static final void vibrate() {
      if (vibrationEnabled) {
         Display.getDisplay(instance).vibrate(100);
      }
   }

   /**
    * Stops the old track if it changes, then starts the new one if music is enabled; -1 means
    * silence.
    */
   private static void setMusic(int track) {
      if (currentMusic != -1 && track != currentMusic) {
         stopSound(loadSound(currentMusic));
      }

      if (currentMusic != track) {
         currentMusic = track;
         if (track != -1 && musicEnabled) {
            playSound(loadSound(currentMusic), -1);
         }
      }
   }

   /**
    * Shows a new gameplay slot with a fade; the argument is not used.
    */
   private static void openGameScreen(int unused) {
      showSlot(allocSlot(1), 2);
   }

   /**
    * Pause menu, reporting under menu 4; the right soft key sends 10, which resumes play.
    */
   private static void openPauseMenu(int mask) {
      String[] items = new String[]{strings[24], strings[25], strings[26], strings[27], strings[28], strings[29]};
      int overlay = createScreen(4);
      pauseMenuList = createList(4);
      setListItems(items, pauseMenuActions);
      setListIndex(pauseMenuList, pauseMenuSelection);
      setChildSlot(overlay, pauseMenuList);
      setSoftKey(overlay, 1, 10);
      showSlot(overlay, mask);
   }

   /**
    * Main menu, reporting under menu 3; the right soft key sends 13, which onMenuCommand handles
    * like the exit row.
    */
   private static void openMainMenu(int mask) {
      int overlay = createScreen(3);
      mainMenuList = createList(3);
      String[] labels = new String[]{strings[30], strings[27], strings[28], strings[31], strings[32], strings[33]};
      int count;
      String[] items = new String[count = mainMenuActions.length];
      int[] actions = new int[count];

      for (int n = 0; n < labels.length; ++n) {
         items[n] = labels[n];
         actions[n] = mainMenuActions[n];
      }

      setListItems(items, actions);
      setListIndex(mainMenuList, mainMenuSelection);
      setChildSlot(overlay, mainMenuList);
      setSoftKey(overlay, 1, 13);
      showSlot(overlay, mask);
   }

   /**
    * Rebuilds the option labels after a change; it writes into the list that is current.
    */
   private static final void buildOptionsMenu() {
      String[] items = new String[]{formatString(strings[34], soundEnabled ? strings[35] : strings[36]), formatString(strings[37], vibrationEnabled ? strings[35] : strings[36]), formatString(strings[38], languageNames[languageIndex])};
      setListItems(items, optionsMenuActions);
   }

   /**
    * A one-text dialog with soft keys 14 (left) and 15 (right), reported under the menu number
    * slot.
    */
   private static void openConfirmDialog(int slot, String message, int mask) {
      int overlay = createScreen(slot);
      titleBarVisible = true;
      setChildSlot(overlay, createTabbedText(null, new String[]{message}, 1));
      setSoftKey(overlay, 0, 14);
      setSoftKey(overlay, 1, 15);
      showSlot(overlay, mask);
   }

   /**
    * Five help tabs with key placeholders replaced; the right soft key sends 16.
    */
   private static void openHelpScreen(int slot) {
      int overlay = createScreen(slot);
      titleBarVisible = false;
      String[] titles = new String[]{strings[39], strings[40], strings[41], strings[42], strings[43]};
      String[] pages = new String[]{expandPlaceholders(strings[44]), expandPlaceholders(strings[45]), expandPlaceholders(strings[46]), expandPlaceholders(strings[47]), expandPlaceholders(strings[48])};
      setChildSlot(overlay, createTabbedText(titles, pages, 4));
      setSoftKey(overlay, 1, 16);
      showSlot(overlay, 8);
   }

   /**
    * Shows the script's message, or strings[54] when none was set; the left soft key sends 11.
    */
   private static void openMessageScreen(int slot) {
      int overlay = createScreen(slot);
      titleBarVisible = false;
      setChildSlot(overlay, createTextBox(messageIndex != -1 ? getMessage(messageIndex) : strings[54]));
      setSoftKey(overlay, 0, 11);
      showSlot(overlay, 8);
   }

   /**
    * Appending resets processedCount, so the progress bar measures from now over all pending
    * commands; head 5 and tail 2 give wrap(-3) = 125 pending.
    */
   private static void queueCommand(int value) {
      commandQueue[queueTail] = value;
      queueTail = (queueTail + 1) % 128;
      processedCount = 0;
      queueLength = wrap(queueTail - queueHead, 0, 128);
   }

   /**
    * Each 0 command makes dispatchCommand pause for one second.
    */
   private static void queueEmptyCommands(int count) {
      while (--count >= 0) {
         queueCommand(0);
      }
   }

   /**
    * The loading slot dispatches one queued command per frame.
    */
   private static void openLoadingScreen(int style, int mask) {
      int slot = allocSlot(5);
      loadingStyle = style;
      commandTime = 0;
      showSlot(slot, mask);
   }

    // The upper 16 bits select the kind of command, the lower 16 bits carry its argument.
    private static final void dispatchCommand(int cmd) {

        // Kinds: 65536 image, 131072 sound, 196608 tile set, 262144 font, 327680 sheet, 393216
        // level step, 458752 stage, 524288 music; kind 0 holds the plain commands below.
        int kind = cmd & 0xffff0000;
        int argument = cmd & 0xffff;

        // Sleeps on the calling thread, so nothing else updates during the pause.
        if (cmd == 0) {

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            return;
        }

        if (kind == 65536) {

            ensureImageLoaded(argument);
            return;
        }

        if (kind == 131072) {

            loadSound(argument);
            return;

        }

        if (kind == 196608) {

            loadTileSet(argument);
            return;
        }

        if (kind == 262144) {

            loadFont(argument);
            return;
        }

        if (kind == 393216) {

            try {

                switch (argument) {
                    case 0:

                        // Step 0 reads the texture table and appends eight textures after it;
                        // textureIndexFromEnd(0) to (7) refer to them.
                        readTextures(resourceStream = new DataInputStream(openResource(47)));

                        // Each appended texture gets a palette range (start, length) that keeps
                        // full brightness.
                        setTextureFrames(addTexture(), 12, 4);
                        setTextureFrames(addTexture(), 15, 4);
                        setTextureFrames(addTexture(), 17, 6);
                        setTextureFrames(addTexture(), 1, 4);
                        setTextureFrames(addTexture(), 1, 7);
                        setTextureFrames(addTexture(), 1, 9);
                        setTextureFrames(addTexture(), 1, 8);
                        setTextureFrames(addTexture(), 0, 255);

                        resourceStream.close();
                        return;

                    case 1:

                        // Depends on loadedLevel, which command 6 sets from the value read from
                        // the mission resource.
                        resourceStream = new DataInputStream(
                                openResource(61 + loadedLevel));
                        return;

                    case 2:

                        // Steps 2 to 10 read the open map stream in file order: vertices, side
                        // records, lines, sectors, leaf edges, leaf offsets, tree, visibility and
                        // objects.
                        readVertices(resourceStream);
                        return;

                    case 3:

                        loadNodes(resourceStream);
                        return;

                    case 4:

                        // Lines need the vertices of step 2 for their lengths.
                        readTiles(resourceStream);
                        return;

                    case 5:

                        // Marks the sectors' textures as used, so step 0 must have run.
                        loadSegments(resourceStream);
                        return;

                    case 6:

                        // Edges copy vertex indices from the lines of step 4.
                        loadLinks(resourceStream);
                        return;

                    case 7:

                        loadOffsets(resourceStream);
                        return;

                    case 8:

                        // Node boxes are built from the leaf edges of steps 6 and 7.
                        loadTree(resourceStream);
                        return;

                    case 9: {

                        int length = resourceStream.readUnsignedShort();

                        if (length > 0) {

                            visibilityMatrix = new byte[length];
                            resourceStream.readFully(visibilityMatrix);
                            break;
                        }

                        visibilityMatrix = null;
                        return;
                    }

                    case 10:

                        // Actor buckets are sized by the leaf count of step 7.
                        loadObjects(resourceStream);

                        resourceStream.close();
                        resourceStream = null;

                        return;

                    case 11:

                        // Mechanism tables are allocated fresh for each load, which frees every
                        // slot.
                        slotTypes = new byte[slotCount];
                        slotTarget = new short[slotCount];
                        slotPhase = new byte[slotCount];
                        slotTimers = new int[slotCount];
                        slotArgA = new Actor2[slotCount];
                        slotArgB = new Actor2[slotCount];
                        slotDuration = new short[slotCount];
                        slotFrames = new short[slotCount];
                        return;

                    default:
                        return;
                }
            } catch (Exception ignored) {
            }

            return;
        }

        if (kind == 458752) {

            // Stages 0 to 3 and 100 to 107 build renderer buffers and palettes.
            loadStage(argument);
            return;
        }

        if (kind == 327680) {

            requireSheet(argument);
            return;
        }

        if (kind == 524288) {

            if (argument != -1) {

                loadSound(argument);
                setMusic(argument);
            }
            return;
        }

        switch (cmd) {

            case 1:

                // Strings start in language 0; the stored language index is read below, and the
                // language list opened by command 2 loads the chosen strings.
                loadStrings(0);

                // Defaults used when no settings record exists: sound off, vibration on.
                soundEnabled = false;
                vibrationEnabled = true;

                RecordStore settingsStore = null;

                try {

                    // The store is opened without creating it. When it is missing, settingsStore stays null,
                    // the inner catch absorbs the failed close, and the defaults set above remain.
                    byte[] record = (settingsStore = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
                    settingsStore.closeRecordStore();

                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

                    languageIndex = input.readInt();
                    vibrationEnabled = input.readBoolean();

                } catch (Exception e) {

                    try {
                        settingsStore.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }

                RecordStore campaignStore = null;

                try {

                    // Campaign progress lives in record 1; when the store is missing the progress
                    // keeps its value.
                    byte[] record = (campaignStore = RecordStore.openRecordStore("CapaignStore", false)).getRecord(1);

                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));

                    campaignProgress = input.readInt();

                    input.close();

                    campaignStore.closeRecordStore();

                } catch (Exception e) {

                    try {
                        campaignStore.closeRecordStore();
                    } catch (Exception ignored) {
                    }
                }

                return;

            case 2:

                // Opens the first language list after the transition.
                startTransition(18, 263, 2);
                return;

            case 6:

                tickCount = 0;

                paused = false;

                // Seeding with 0 makes random events replay the same way on every start or restart
                // of a mission.
                random.setSeed(0L);

                setAlarm(false);

                forcedMove = true;

                hasTarget = false;

                messageIndex = -1;

                targets = new Actor2[0];
                scriptDelay = 0;

                pendingScript = 0;
                clearScript = 0;

                missionWon = false;
                missionFailed = false;

                try {

                    DataInputStream stream = new DataInputStream(
                            openResource(48 + loadedMission));

                    // Mission resource: map number byte, difficulty byte, then the scripts.
                    missionMap = stream.readUnsignedByte();

                    difficultyMask = stream.readUnsignedByte();

                    loadScripts(stream);
                    stream.close();

                } catch (Exception ignored) {
                }

                // If the mission resource failed to load, missionMap keeps its previous value.
                loadedLevel = missionMap;

                return;

            case 7:

                // Only mode 0 builds the single follower here. Every mode then takes its current
                // unit and owner from the player (getPlayer()).
                if (mode == 0) {

                    // The player's follower is 0.5 wide and 1.5 high in 16.16 and placed on spawn
                    // point 0.
                    players = new Follower[1];

                    players[0] = new Follower();

                    Follower unit = players[0];

                    unit.setUnitType(0);
                    unit.size = 32768;
                    unit.height = 98304;

                    unit.leader = null;

                    unit.behavior.setup(unit, 0);

                    unit.moveState = 1;
                    players[0].id = 255;

                    players[0].placeAtSpawn(0);
                }

                player = getPlayer();
                controlled = getPlayer().getOwner();

                missionInPlay = 1;
                return;

            case 3:

                // The start script (restartScript, 0 on a fresh load) runs once the level is
                // ready; the game slot appears only when no transition is pending.
                if (scriptCount > 0) {

                    startScript(restartScript);

                    restartScript = 0;
                }

                if (transitionMode == 0) {
                    openGameScreen(2);
                }

                return;

            case 4:

                // Main menu with the first row selected.
                mainMenuSelection = 0;
                openMainMenu(12);

                return;

            case 5:

                // End text reported under menu 16; the left soft key sends 11.
                int menu = createScreen(16);

                titleBarVisible = false;

                setChildSlot(menu, createTextBox(expandPlaceholders(strings[53])));

                setSoftKey(menu, 0, 11);
                showSlot(menu, 8);

                return;

            case 8:

                // Opens the page screen after the transition.
                startTransition(18, 281, 8);
                return;
        }
    }


    private static void releaseLevelData() {

        // Does nothing until stage 3 has run, so every table released below exists.
        if (!initialized) {
            return;
        }

        if (loadedLevel != -1) {

            // Twelve steps in sequence; the switch only groups the tables.
            for (int i = 0; i < 12; i++) {

                switch (i) {

                    case 0:

                        // Iterates over the length of textureFlags but indexes cellTypes, so
                        // cellTypes must be at least as long. A handle of -1 marks an empty slot
                        // that has nothing to release. Handles are released before the arrays are
                        // dropped.
                        for (int j = textureFlags.length; --j >= 0; ) {
                            if (cellTypes[j] != -1) {
                                releaseTile(cellTypes[j]);
                            }
                        }

                        cellTypes = null;
                        cellLinks = null;

                        break;

                    case 1:

                        vertices = null;
                        break;

                    case 2:

                        faceTypeA = null;
                        faceTypeB = null;
                        faceTypeC = null;
                        depthTable = null;
                        mapTag = null;
                        cellPoints = null;
                        break;

                    case 3:

                        dataBytes = null;
                        tileFlags = null;
                        tileLinks = null;
                        lineTags = null;
                        lineVertices = null;
                        break;

                    case 4:

                        floorHeights = null;
                        ceilingHeights = null;
                        floorTextures = null;
                        ceilingTextures = null;
                        lightLevels = null;
                        tileKinds = null;
                        sectorMarks = null;
                        break;

                    case 5:

                        edgeVertices = null;
                        edgeRegions = null;
                        cellSides = null;
                        linkLengthsA = null;
                        linkLengthsB = null;
                        break;

                    case 6:

                        groupEdgeStart = null;
                        groupEdgeCount = null;
                        break;

                    case 7:

                        nodeIndices = null;
                        nodeSide = null;
                        nodeChildren = null;
                        nodeBoxes = null;
                        break;

                    case 8:

                        visibilityMatrix = null;
                        break;

                    case 9:

                        actors = null;
                        actorBuffer = null;
                        spawnPoints = null;
                        break;

                    case 10:

                        slotTypes = null;
                        slotTarget = null;
                        slotPhase = null;
                        slotTimers = null;
                        slotArgA = null;
                        slotDuration = null;
                        slotFrames = null;
                        break;

                    default:
                        break;
                }
            }

            loadedLevel = -1;
        }

        // Level-independent renderer state goes too, so stage 0 must run again before drawing.
        messageTexts = null;
        frameBuffer = null;

        baseTextures[dataDefault] = null;
        dataDefault = -1;

        baseTextures[dataBackground] = null;
        dataBackground = -1;

        if (shadeTables != null) {

            for (int i = shadeTables.length; --i >= 0; ) {

                if (shadeTables[i] != null) {
                    // Light levels 0 to 62 are dropped; level 63 is the base palette, whose slot
                    // is cleared separately.
                    for (int j = 63; --j >= 0; ) {
                        shadeTables[i][j] = null;
                    }

                    shadeTables[i] = null;
                }
            }

            shadeTables = null;
        }

        shadeCache = null;
        clipTop = null;
        clipBottom = null;
        edgeDepths = null;
        clipLeft = null;
        clipRight = null;
        orderIndex = null;
        orderKeys = null;
        orderNodes = null;

        // Model images 37 to 40 and 27 to 36 return their palettes and tile slots.
        int i = 4;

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

        initialized = false;
    }

    private static void resetGame(int screen) {

        // Music off and level tracks 70 to 72 unloaded before the level data, then menu music 69
        // and the given command run behind a loading screen.
        setMusic(-1);

        for (int i = 3; --i >= 0; ) {
            unloadSound(i + 70);
        }

        releaseLevelData();

        System.gc();

        queueCommand(524357);

        queueCommand(screen);

        openLoadingScreen(1, 0);
    }

    /**
     * Reads in 256-byte chunks until read returns 0 or less.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // Paths of the form "file:index" point into a packed resource file.
    private static InputStream openResource(int index) {
        // 58 is ':'; a packed entry is read whole into memory, other paths stream from the
        // application's resources.
        String path = resourcePaths[index];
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
                // Entry 3 skips 12 bytes to its pair; the second skip reaches offset from the file
                // start, since 4 * entry + 4 bytes were already read.
                stream.skip(entry << 2);
                int offset = stream.readUnsignedShort();
                int length = stream.readUnsignedShort();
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
            return null;
        }
    }

    /**
     * Flips sound and makes music follow it, restarting or stopping the current track.
     */
    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopAllSounds();
        musicEnabled = soundEnabled;
        playCurrentTrack();
    }

    /**
     * Resource 77 plus the language: a count byte and that many UTF strings. On failure the
     * previous strings stay.
     */
    private static void loadStrings(int lang) {
        languageIndex = lang;
        try {
            DataInputStream stream = new DataInputStream(openResource(lang + 77));
            strings = new String[stream.readUnsignedByte()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * The record holds the language as an int and the vibration flag; it replaces record 1 when
     * present, otherwise it is added.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(languageIndex);
            out.writeBoolean(vibrationEnabled);
            out.close();
            byte[] data = bytes.toByteArray();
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
        int result = value % modulus;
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

    /**
     * Result runs from low to high - 1, and high must differ from low: low 300 and high 1000 give
     * 300 to 999.
     */
    public static final int randomRange(Random rnd, int low, int high) {
        return low + abs(rnd.nextInt() % (high - low));
    }

    // Reads a big-endian number stored 7 bits per byte, high bit set on all but the last byte.
    private static int readVarInt(DataInputStream stream) throws IOException {
        int value = 0;
        int read;
        do {
            read = stream.read();
            // For example bytes 0x81, 0x00 give 128.
            value = value << 7 | read & 0x7f;
        } while ((read & 0x80) != 0);
        return value;
    }

    /**
     * Returns a new array of length, truncated or padded with null.
     */
    private static Actor2[] resize(Actor2[] array, int length) {
        Actor2[] result = new Actor2[length];
        System.arraycopy(array, 0, result, 0, min(array.length, length));
        return result;
    }

    /**
     * Floor of log2: 64 and 100 both give 6; 0 and negatives give -1.
     */
    private static int log2(int value) {
        int result = -1;
        while (value > 0) {
            value >>= 1;
            result++;
        }
        return result;
    }

    /**
     * Longer codes are replaced before their prefixes (%UL before %U), or %U would take the start
     * of %UL.
     */
    private static String expandPlaceholders(String text) {
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "%UL", strings[175]), "%UR", strings[176]), "%DL", strings[177]), "%DR", strings[178]), "%L", strings[179]),
                "%R", strings[180]), "%U", strings[181]), "%D", strings[182]), "%F", strings[183]), "%S", strings[184]);
    }

    // Value in [-20, 20] determined by the seed.
    private static int jitter(int seed, int unused1, int unused2) {
        return -20 + abs(new Random(seed).nextInt() % 40);
    }

	/**
	 * Runs one trigger or script command and returns whether it took effect. index is the
	 * trigger's line, or -1 from a script; arg is a tag, id or script number and value the new
	 * setting.
	 */
	private static boolean applyCommand(int index, int opcode, int arg, int value) {
		// Opcodes 1 and 25 only set flags; the game tick acts on them.
		if (opcode == 1) {
			missionWon = true;
			return true;
		}
		if (opcode == 25) {
			missionFailed = true;
			return true;
		}
		if (opcode == 11) {
			// Queues the numbered message's lines.
			setMessage(getMessage(arg));
			return true;
		}
		if (opcode == 12) {
			setAlarm(true);
			return true;
		}
		if (opcode == 13) {
			setAlarm(false);
			return true;
		}
		if (opcode == 27) {
			// arg 0 sets forcedMove; the HUD then shows the order icon.
			forcedMove = arg == 0;
			hasTarget = true;
			return true;
		}
		if (opcode == 28) {
			// arg 0 holds without flash, 1 releases, 2 holds with flash.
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
		// Opcodes 14, 29, 30, 34 and 31 set light, floor, ceiling, floor texture or kind of every
		// sector tagged arg, or with arg 0 of the sector on side 1 of the trigger line.
		if (opcode == 14) {
			if (arg != 0) {
				int l = sectorTags.length;
				while (--l >= 0) {
					if ((sectorTags[l] & 0xff) == arg) {
						lightLevels[l] = (byte) value;
					}
				}
			} else {
				lightLevels[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 29) {
			if (arg != 0) {
				int l = sectorTags.length;
				while (--l >= 0) {
					if ((sectorTags[l] & 0xff) == arg) {
						floorHeights[l] = (short) value;
					}
				}
			} else {
				floorHeights[findPointIndex(index, arg)] = (short) value;
			}
			return true;
		}
		if (opcode == 30) {
			if (arg != 0) {
				int l = sectorTags.length;
				while (--l >= 0) {
					if ((sectorTags[l] & 0xff) == arg) {
						ceilingHeights[l] = (short) value;
					}
				}
			} else {
				ceilingHeights[findPointIndex(index, arg)] = (short) value;
			}
			return true;
		}
		if (opcode == 34) {
			if (arg != 0) {
				int l = sectorTags.length;
				while (--l >= 0) {
					if ((sectorTags[l] & 0xff) == arg) {
						GameUtil.floorTextures[l] = (byte) value;
					}
				}
			} else {
				GameUtil.floorTextures[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 31) {
			if (arg != 0) {
				int l = sectorTags.length;
				while (--l >= 0) {
					if ((sectorTags[l] & 0xff) == arg) {
						tileKinds[l] = (byte) value;
					}
				}
			} else {
				tileKinds[findPointIndex(index, arg)] = (byte) value;
			}
			return true;
		}
		if (opcode == 15) {
			startScript(arg);
			return true;
		}
		// Pauses the game and the script (wait type 2) until the message screen closes; bars that
		// are closing or opening are set fully closed.
		if (opcode == 18) {
			setScriptWait(activeScript, 2, null, -1);
			paused = true;
			if ((stateFlags & 0x30) != 0) {
				fadeLevel = 1000;
			}
			startTransition(18, 264, 2);
			return true;
		}
		if (opcode == 24) {
			// Chooses the text the next message screen shows.
			GameUtil.messageIndex = arg;
			return true;
		}
		// Stops both player actors and hands the camera to a new Projectile built on actor arg,
		// starting the bars.
		if (opcode == 16) {
			getPlayer().moveState = 0;
			getPlayer().getOwner().moveState = 0;
			getPlayer().aiPhase = 0;
			getPlayer().getOwner().aiPhase = 0;
			getPlayer().setWaypoint(null);
			getPlayer().getOwner().setWaypoint(null);
			addActor(controlled = new Projectile(findActorById(arg)));
			// Bit 0x10 guards this, so fadeLevel is reset only the first time; repeated opcode 16
			// commands leave it alone.
			if ((stateFlags & 0x10) == 0) {
				stateFlags |= 0x10;
				fadeLevel = 0;
			}
			clearMessages();
			return true;
		}
		// Returns the camera to the player's owner and opens the bars from fully closed.
		if (opcode == 26) {
			getPlayer().moveState = 1;
			getPlayer().getOwner().moveState = 1;
			controlled = getPlayer().getOwner();
			stateFlags = (stateFlags & 0xffffffef) | 0x20;
			fadeLevel = 1000;
			return true;
		}
		// Moves the player's owner to actor arg, keeping its offset from the trigger line's
		// midpoint turned by the angle between the line and the target's heading.
		if (opcode == 17) {
			Soldier soldier = getPlayer().getOwner();
			Actor2 target = findActorById(arg);
			// Vertices are whole map units, so the sum is shifted left 12 before halving.
			int midX = (vertices[2 * lineVertices[index * 2 + 0]] + vertices[2 * lineVertices[index * 2 + 1]] << 12) / 2;
			int midZ = (vertices[2 * lineVertices[index * 2 + 0] + 1] + vertices[2 * lineVertices[index * 2 + 1] + 1] << 12) / 2;
			int edgeDx = vertices[2 * lineVertices[index * 2 + 1]] - vertices[2 * lineVertices[index * 2 + 0]] << 12;
			int angle = angleOf(-(vertices[2 * lineVertices[index * 2 + 1] + 1] - vertices[2 * lineVertices[index * 2 + 0] + 1] << 12), edgeDx) - target.heading;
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
		// return false, so activateTrigger never clears a once-only trigger that uses one of them.
		if (opcode == 19) {
			Actor2 actor = findActorById(arg);
			if (actor != null) {
				// The list grows by one each time.
				targets = resize(targets, targets.length + 1);
				targets[targets.length - 1] = actor;
			}
		} else if (opcode == 21) {
			removeActor(findActorById(arg));
		} else if (opcode == 38) {
			findActorById(arg).scriptIds[0] = value;
		} else if (opcode == 32) {
			findActorById(arg).scriptIds[1] = value;
		} else if (opcode == 33) {
			findActorById(arg).scriptIds[2] = value;
		} else if (opcode == 20) {
			clearScript = arg;
		} else if (opcode == 22) {
			pendingScript = arg;
			scriptDelay = value * 1000;
		} else if (opcode == 23) {
			buildReciprocalTable(arg << 12, value);
		} else {
			if (opcode >= 2 && opcode <= 4) {
				int point = findPointIndex(index, arg);
				if (sectorMarks[point] == -1) {
					int kind = 0;
					switch (opcode) {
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
					if ((kind = allocMechanism(kind, point)) != -1) {
						slotPhase[kind] = opcode == 4 ? (byte) 2 : (byte) 0;
						GameUtil.slotFrames[kind] = floorHeights[point];
						short nearest = 32767;
						int link = GameUtil.dataBytes.length;
						// The slot's end value is the smallest ceilingHeights among points sharing a link
						// with this point. With no such neighbour it stays 32767.
						while (--link >= 0) {
							if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
								short first = cellPoints[tileLinks[link << 1]];
								short second = cellPoints[tileLinks[(link << 1) + 1]];
								if (first == point) {
									nearest = minShort(nearest, ceilingHeights[second]);
								}
								if (second == point) {
									nearest = minShort(nearest, ceilingHeights[first]);
								}
							}
						}
						GameUtil.slotDuration[kind] = nearest;
						slotTimers[kind] = 1000 * (GameUtil.slotDuration[kind] - GameUtil.slotFrames[kind]) / 96;
						updateMechanism(kind);
						return slotTypes[kind] != 0;
					}
				}
			} else if (opcode >= 5 && opcode <= 8) {
				int point = findPointIndex(index, arg);
				if (sectorMarks[point] == -1) {
					int kind = 0;
					switch (opcode) {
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
					if ((kind = allocMechanism(kind, point)) != -1) {
						if (opcode != 8) {
							if (opcode != 7) {
								slotPhase[kind] = 3;
								GameUtil.slotDuration[kind] = floorHeights[point];
								GameUtil.slotFrames[kind] = lowestNeighborHeight(point);
							} else {
								slotPhase[kind] = 3;
								GameUtil.slotDuration[kind] = floorHeights[point];
								// For opcode 7 the frames value is the highest neighbour height.
								// It stays -32768 when the point has no linked neighbour.
								short highest = -32768;
								int link = GameUtil.dataBytes.length;
								while (--link >= 0) {
									if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
										short first = cellPoints[tileLinks[link << 1]];
										short second = cellPoints[tileLinks[(link << 1) + 1]];
										if (first == point) {
											highest = maxShort(highest, floorHeights[second]);
										}
										if (second == point) {
											highest = maxShort(highest, floorHeights[first]);
										}
									}
								}
								GameUtil.slotFrames[kind] = highest;
							}
						} else {
							slotPhase[kind] = 5;
							GameUtil.slotFrames[kind] = floorHeights[point];
							short lowest = 32767;
							int link = GameUtil.dataBytes.length;
							while (--link >= 0) {
								if (tileLinks[link << 1] != -1 && tileLinks[(link << 1) + 1] != -1) {
									short first = cellPoints[tileLinks[link << 1]];
									short second = cellPoints[tileLinks[(link << 1) + 1]];
									if (first == point && floorHeights[second] > floorHeights[point]) {
										lowest = minShort(lowest, floorHeights[second]);
									}
									if (second == point && floorHeights[first] > floorHeights[point]) {
										lowest = minShort(lowest, floorHeights[first]);
									}
								}
							}
							GameUtil.slotDuration[kind] = lowest != 32767 ? lowest : floorHeights[point];
						}
						slotTimers[kind] = 1000 * abs(GameUtil.slotDuration[kind] - GameUtil.slotFrames[kind]) / 16;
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
				activateTrigger(null, arg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Bits 0-1 of tileFlags hold the requirement, bits 2-9 the opcode, and bit 14 the once-only
	 * flag. A null soldier, as used by opcode 37, skips the requirement check.
	 */
	public static final boolean activateTrigger(Soldier soldier, int trigger) {
		int requirement = tileFlags[trigger] & 0x0003;
		if (soldier != null && !soldier.canPerform(requirement)) {
			return true;
		}
		boolean applied = applyCommand(trigger, (tileFlags[trigger] & 0x03fc) >> 2, lineTags[trigger] & 0xff, lineValues[trigger]);
		boolean once = (tileFlags[trigger] & 0x4000) != 0;
		if (applied && once) {
			tileFlags[trigger] &= 0x1000;
		}
		return applied;
	}

	public static final boolean canActivate(Soldier soldier, int trigger) {
		if (!soldier.canPerform(tileFlags[trigger] & 0x0003)) {
			return false;
		}
		int command = (tileFlags[trigger] & 0x03fc) >> 2;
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
		if (movesSegment) {
			int point = findPointIndex(trigger, lineTags[trigger] & 0xff);
			if (sectorMarks[point] == -1) {
				return true;
			}
		} else if (soldier.variant == 0 || soldier.isPlayerControlled()) {
			if (!soldier.targetUsed) {
				return true;
			}
		}
		return false;
	}

	private static void queueLevelLoad(boolean skipTextureTable) {
		if (!skipTextureTable) {
			queueCommand(393216);
		}
		int step = 1;
		while (step < 12) {
			queueCommand(393216 | step);
			step++;
		}
	}

	/**
	 * Coordinates and radius are 12-bit fixed point and vertices are whole units. A node with bit
	 * 15 set is a leaf whose id is in the low 15 bits. The root is nodeCount - 1.
	 */
	private static final void collectPathNodes(int x0, int z0, int x1, int z1, int radius, int node) {
		short[] children = GameUtil.nodeChildren;
		if ((node & 0x8000) != 0) {
			// Grows in steps of 10, as in collectNodesInRadius.
			if (pathCount == pathResult.length) {
				pathResult = copyArray(pathResult, pathCount + 10);
			}
			pathResult[pathCount++] = node & 0x7fff;
			return;
		}
		int start = lineVertices[(nodeIndices[node] << 1) + nodeSide[node]] << 1;
		int end = lineVertices[(nodeIndices[node] << 1) + (1 - nodeSide[node])] << 1;
		short ax = vertices[start];
		short az = vertices[start + 1];
		short bx = vertices[end];
		short bz = vertices[end + 1];
		int bzFixed = bz << 12;
		int bxFixed = bx << 12;
		int azFixed = az << 12;
		int axFixed = ax << 12;
		// side 2 means the swept segment reaches the splitting line, so both children are visited
		int side = min(lineDistanceSquared(x0, z0, axFixed, azFixed, bxFixed, bzFixed),
				lineDistanceSquared(x1, z1, axFixed, azFixed, bxFixed, bzFixed)) <= squareFixed(radius) ? 2
				: isGreaterInt(x0 >> 12, z0 >> 12, ax, az, bz - az, ax - bx) ? 0 : 1;
		if (side == 2) {
			collectPathNodes(x0, z0, x1, z1, radius, children[node << 1]);
			collectPathNodes(x0, z0, x1, z1, radius, children[(node << 1) + 1]);
			return;
		}
		collectPathNodes(x0, z0, x1, z1, radius, children[(node << 1) + side]);
	}

	public static final int[] findPathNodes(int x0, int z0, int x1, int z1, int radius) {
		pathCount = 0;
		pathResult = new int[10];
		collectPathNodes(x0, z0, x1, z1, radius, nodeCount - 1);
		return pathResult;
	}

	private static final void collectNodesInRadius(int x, int z, int radius, int node) {
		short[] children = GameUtil.nodeChildren;
		if ((node & 0x8000) != 0) {
			if (pathCount == pathResult.length) {
				pathResult = copyArray(pathResult, pathCount + 10);
			}
			pathResult[pathCount++] = node & 0x7fff;
			return;
		}
		int start = lineVertices[(nodeIndices[node] << 1) + nodeSide[node]] << 1;
		int end = lineVertices[(nodeIndices[node] << 1) + (1 - nodeSide[node])] << 1;
		short ax = vertices[start];
		short az = vertices[start + 1];
		short bx = vertices[end];
		short bz = vertices[end + 1];
		int bzFixed = bz << 12;
		int bxFixed = bx << 12;
		int azFixed = az << 12;
		int axFixed = ax << 12;
		// side 2 means the circle reaches the splitting line, so both children are visited
		int side = lineDistanceSquared(x, z, axFixed, azFixed, bxFixed, bzFixed) <= squareFixed(radius) ? 2
				: isGreaterInt(x >> 12, z >> 12, ax, az, bz - az, ax - bx) ? 0 : 1;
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
		collectNodesInRadius(x, z, radius, nodeCount - 1);
		return pathResult;
	}

	public static final int getPathCount() {
		return pathCount;
	}

	public static final int findLeaf(int x, int z) {
		short[] children = GameUtil.nodeChildren;
		int node;
		for (node = nodeCount - 1; (node & 0x8000) == 0; node = children[(node << 1) + (testEdge(node, x, z) ? 0 : 1)]) {}
		return node & 0x7fff;
	}

	public static final void updateCamera() {
		viewLeaf = findLeaf(viewPos[0], viewPos[2]);
		setRotation(camera, -viewYaw);
		// Slots 9 to 11 hold the view translation, the negated camera position taken through the
		// inverse rotation. Together with slots 0 to 8 this is the world-to-camera matrix, and
		// cameraInverse is its inverse.
		camera[9] = mulFixed(-viewPos[0], camera[0]) - mulFixed(viewPos[2], camera[6]);
		camera[10] = -viewPos[1];
		camera[11] = mulFixed(-viewPos[0], camera[2]) - mulFixed(viewPos[2], camera[8]);
		setRotation(cameraInverse, viewYaw);
		cameraInverse[9] = viewPos[0];
		cameraInverse[10] = viewPos[1];
		cameraInverse[11] = viewPos[2];
		// 88 is the same span count that pushClipLevel copies.
		setupCamera(0, 88);
	}

	private static int currentPhase() {
		// cheatToggles[2] overrides the campaign progress with phase 13.
		if (cheatToggles[2]) {
			return 13;
		}
		return campaignProgress;
	}

	private static void startLevelAt(int level) {
		missionTimer = 0;
		GameUtil.missionIndex = level;
		startTransition(18, 212, 12);
	}

	private static void loadMission() {
		mode = 0;
		// loadedMission indexes levelMusic, which has 15 entries, so missionIndex must lie between 0
		// and 14.
		loadedMission = missionIndex;
		missionMap = -1;
		restartScript = 0;
		setMusic(-1);
		unloadSound(69);
		releaseLevelData();
		System.gc();
		queueCommand(6);
		queueLevelLoad(false);
		resetState();
		queueCommand(458752);
		queueCommand(458753);
		int event = 8;
		while (--event >= 0) {
			queueCommand(458752 | event + 100);
		}
		queueCommand(458754);
		queueCommand(458755);
		queueCommand(7);
		queueCommand(524288 | levelMusic[loadedMission]);
		queueCommand(3);
		openLoadingScreen(1, 0);
	}

	private static void pushClipLevel() {
		if (clipLevel < 15) {
			System.arraycopy(clipTop[clipLevel], 0, clipTop[clipLevel + 1], 0, 88);
			System.arraycopy(clipBottom[clipLevel], 0, clipBottom[clipLevel + 1], 0, 88);
			System.arraycopy(edgeDepths[clipLevel], 0, edgeDepths[clipLevel + 1], 0, 88);
			clipLeft[clipLevel + 1] = clipLeft[clipLevel];
			clipRight[clipLevel + 1] = clipRight[clipLevel];
			clipLevel++;
		}
	}

	/**
	 * Returns true when something blocks the segment. hitActor then holds the actor hit or
	 * hitIndex the wall edge. Both are reset first so results from an earlier call do not
	 * linger.
	 */
	public static final boolean isLineBlocked(int x0, int z0, int x1, int z1) {
		hitIndex = -1;
		hitActor = null;
		return isSegmentBlocked(nodeCount - 1, x0, z0, x1, z1);
	}

	private static final boolean isSegmentBlocked(int node, int x0, int z0, int x1, int z1) {
		if (node == -1) {
			return false;
		}
		if ((node & 0x8000) != 0) {
			int leaf = node & 0x7fff;
			Actor2 nearest;
			if (actorCollisionMode == 0) {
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
			hitActor = nearest;
			if (nearest != null) {
				return true;
			}
			int wall;
			search: {
				// A zero wallCollisionMode disables wall tests. groupEdgeStart gives the leaf's first edge and
				// groupEdgeCount its edge count.
				if (wallCollisionMode != 0) {
					int startX = x0 >> 12;
					int startZ = z0 >> 12;
					int endX = x1 >> 12;
					int endZ = z1 >> 12;
					int edge = groupEdgeStart[leaf];
					int remaining = groupEdgeCount[leaf];
					while (--remaining >= 0) {
						if (canSelect(edge)) {
							short first = edgeVertices[edge << 1];
							short second = edgeVertices[(edge << 1) + 1];
							short ax = vertices[first << 1];
							short az = vertices[(first << 1) + 1];
							short bx = vertices[second << 1];
							short bz = vertices[(second << 1) + 1];
							int startSide = orientation(startX, startZ, ax, az, bz - az, ax - bx);
							int endSide = orientation(endX, endZ, ax, az, bz - az, ax - bx);
							int firstSide = orientation(ax, az, startX, startZ, endZ - startZ, startX - endX);
							int secondSide = orientation(bx, bz, startX, startZ, endZ - startZ, startX - endX);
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
			hitIndex = wall;
			if (wall != -1) {
				return true;
			}
			return false;
		}
		int startSide = testEdge(node, x0, z0) ? 0 : 1;
		int endSide = testEdge(node, x1, z1) ? 0 : 1;
		if (isSegmentBlocked(nodeChildren[(node << 1) + startSide], x0, z0, x1, z1)) {
			return true;
		}
		if (endSide != startSide && isSegmentBlocked(nodeChildren[(node << 1) + endSide], x0, z0, x1, z1)) {
			return true;
		}
		return false;
	}

	public static final Actor2 findUnitNear(int x, int z, int radius) {
		if (actorCollisionMode == 0) {
			return null;
		}
		Actor2[] candidates = GameUtil.actors;
		int index = GameUtil.actorCount;
		while (--index >= 0) {
			Actor2 actor;
			if (isTargetable(actor = candidates[index])) {
				int actorX = actor.position[0];
				int actorZ = actor.position[2];
				int size = actor.size;
				int dx = actorX - x;
				int dz = actorZ - z;
				if (abs(dx) <= size + radius && abs(dz) <= size + radius && squareFixed(dx) + squareFixed(dz) < squareFixed(radius + size)) {
					return actor;
				}
			}
		}
		return null;
	}

	public static final Actor2[] findUnitsNear(int x, int z, int radius) {
		if (actorCollisionMode == 0) {
			return null;
		}
		Actor2[] found = new Actor2[0];
		Actor2[] candidates = GameUtil.actors;
		int index = GameUtil.actorCount;
		while (--index >= 0) {
			Actor2 actor;
			if (isTargetable(actor = candidates[index])) {
				int actorX = actor.position[0];
				int actorZ = actor.position[2];
				int size = actor.size;
				int dx = actorX - x;
				int dz = actorZ - z;
				if (abs(dx) <= size + radius && abs(dz) <= size + radius && squareFixed(dx) + squareFixed(dz) < squareFixed(radius + size)) {
					found = resize(found, found.length + 1);
					found[found.length - 1] = actor;
				}
			}
		}
		return found;
	}

	public static final void setCollisionMode(int wallMode, int actorMode) {
		wallCollisionMode = wallMode;
		actorCollisionMode = actorMode;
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
		if (actorCollisionMode == 0) {
			return false;
		}
		if (actorCollisionMode == 2) {
			if (actor.type == 2) {
				return true;
			}
			return false;
		}
		if (actorCollisionMode == 3) {
			return (actor.type == 2 && actor.variant != 0) ? true : false;
		}
		if (actorCollisionMode == 1) {
			if (actor.type == 3) {
				return true;
			}
			return false;
		}
		if (actorCollisionMode == 4) {
			if (actor.type == 2) {
				return true;
			}
			return false;
		}
		// Any mode other than 0 to 4 accepts player-driven type-2 actors, and the cast assumes every
		// type-2 actor is a Soldier.
		if (actor.type == 2 && !((Soldier) actor).isAiDriven()) {
			return true;
		}
		return false;
	}

    /**
     * Returns whether a cell passes the current wallCollisionMode. A cell without a tile, or mode 0,
     * always fails. Mode 7 always passes.
     */
    private static boolean canSelect(int cell) {
        short tile;
        if ((tile = edgeRegions[cell]) == -1) {
            return false;
        }
        if (wallCollisionMode == 0) {
            return false;
        }
        if (wallCollisionMode == 7) {
            return true;
        }
        if (wallCollisionMode == 1) {
            if ((tileFlags[tile] & ~0x1000) != 0 && ((tileFlags[tile] & 0xa000) == 0 || (tileFlags[tile] & 0xa000) == 32768)) {
                return true;
            }
            return false;
        }
        if (wallCollisionMode == 2) {
            if (tileFlags[tile] != 0 && ((tileFlags[tile] & 0xa000) == 8192 || (tileFlags[tile] & 0xa000) == 32768)) {
                return true;
            }
            return false;
        }
        if (wallCollisionMode == 4) {
            Actor2 unit = queryOwner;
            byte side = cellSides[cell];
            int blocked;
            // Mode 4 passes if the tile has data bit 1, or lacks its near or far link. It also
            // passes if the far point's floorHeights, shifted up 12 bits, is above the unit's y
            // plus 98304, or if the unit's top reaches the ceiling. Otherwise it passes only when
            // the remaining gap is at most the unit's height.
            if ((dataBytes[tile] & 1) != 0) {
                blocked = 0;
            } else {
                short nearLink;
                if ((nearLink = tileLinks[(tile << 1) + side]) == -1) {
                    blocked = 0;
                } else {
                    short farLink;
                    if ((farLink = tileLinks[(tile << 1) + (1 - side)]) == -1) {
                        blocked = 0;
                    } else {
                        short nearPoint = cellPoints[nearLink];
                        short farPoint = cellPoints[farLink];
                        if (floorHeights[farPoint] << 12 > unit.position[1] + 98304) {
                            blocked = 0;
                        } else {
                            // The opening between the two sectors: the lower ceiling and the higher floor.
                            int ceiling = min(ceilingHeights[nearPoint], ceilingHeights[farPoint]) << 12;
                            blocked = unit.position[1] + unit.height > ceiling ? 0 : ceiling - (max(floorHeights[nearPoint], floorHeights[farPoint]) << 12) <= unit.height ? 0 : 1;
                        }
                    }
                }
            }
            if (blocked == 0) {
                return true;
            }
            return false;
        }
        if (wallCollisionMode == 5) {
            // Modes 5 and 6 fail only when all of these hold: data bit 2 (or 4) is clear, both
            // links exist, and maxFloorHeight < minCeilingHeight.
            if (!((dataBytes[tile] & 2) == 0 && tileLinks[tile << 1] != -1 && tileLinks[(tile << 1) + 1] != -1 && maxFloorHeight(tile) < minCeilingHeight(tile))) {
                return true;
            }
            return false;
        }
        if (wallCollisionMode == 6) {
            if (!((dataBytes[tile] & 4) == 0 && tileLinks[tile << 1] != -1 && tileLinks[(tile << 1) + 1] != -1 && maxFloorHeight(tile) < minCeilingHeight(tile))) {
                return true;
            }
            return false;
        }
        if (maxFloorHeight(tile) >= minCeilingHeight(tile)) {
            return true;
        }
        if ((dataBytes[tile] & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * viewDirection and worldDirection are scratch arrays and are overwritten on every call. Stores
     * the origin, forward axis, and left and right edge directions read by maxValue and findCommon.
     */
    private static void setupCamera(int leftInset, int rightInset) {
        viewDirection[0] = 0;
        viewDirection[2] = 8192;
        // forward point of the view, including the camera translation
        worldDirection[0] = (int) ((long) viewDirection[0] * cameraInverse[0] + (long) viewDirection[2] * cameraInverse[6] >> 16) + cameraInverse[9];
        worldDirection[2] = (int) ((long) viewDirection[0] * cameraInverse[2] + (long) viewDirection[2] * cameraInverse[8] >> 16) + cameraInverse[11];
        frontX = worldDirection[0];
        frontY = worldDirection[2];
        axisX = cameraInverse[6];
        axisY = cameraInverse[8];
        pivotX = anchorX = cameraInverse[9];
        pivotY = anchorY = cameraInverse[11];
        viewDirection[0] = 65536;
        viewDirection[2] = 45875 - leftInset * 91750 / 88;
        transformPointNoOffset(viewDirection, cameraInverse, worldDirection);
        leftX = worldDirection[0];
        leftY = worldDirection[2];
        viewDirection[0] = -65536;
        viewDirection[2] = -45875 + rightInset * 91750 / 88;
        transformPointNoOffset(viewDirection, cameraInverse, worldDirection);
        rightX = worldDirection[0];
        rightY = worldDirection[2];
    }

    private static int maxValue(int x, int y) {
        if (!isGreater(x, y, frontX, frontY, axisX, axisY)) {
            return 1;
        }
        return 2;
    }

    private static int findCommon(int x, int y) {
        if (!isGreater(x, y, anchorX, anchorY, leftX, leftY)) {
            return 8;
        }
        if (!isGreater(x, y, pivotX, pivotY, rightX, rightY)) {
            return 16;
        }
        return 32;
    }

    public static final void setMessage(String text) {
        String[] lines = splitLines(wrapText(text, loadFont(45), 166), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && messageCount < 8) {
                messageTimers[messageCount] = 0;
                messageDurations[messageCount] = 60 * lines[i].length();
                messageTexts[messageCount++] = lines[i];
            }
        }
        // Recomputed over all of messageTexts, including slots past messageCount.
        messageFonts = computeLineFonts(messageTexts);
    }

    /**
     * Resets only the counters. messageTexts and the delay arrays keep old contents until overwritten.
     */
    private static void clearMessages() {
        visibleMessageCount = 0;
        messageCount = 0;
    }

    /**
     * While healthFlashTime is positive, drawHealthBar treats previousHealth as the previous value and
     * blinks the difference.
     */
    public static final void markHealthChange(int limit) {
        previousHealth = limit;
        healthFlashTime = 1600;
    }

    private static final void drawHealthBar(Graphics graphics, int x, int y, int width, int value, int frameColor, int fillColor, int flashColor) {
        int previous = healthFlashTime > 0 ? previousHealth : value;
        // At 20 or less, the frame alternates between the two redPalette entries every 500 of
        // elapsedTime.
        drawRect(graphics, x, 6, width, 9, value <= 20 ? redPalette[elapsedTime % 1000 / 500] : frameColor);
        int filled = min(value, previous);
        int delta = max(value, previous) - filled;
        x++;
        for (; filled >= 10; filled -= 10) {
            drawRect(graphics, x, 7, 3, 7, fillColor);
            x += 4;
        }
        int partial;
        if ((partial = (filled << 2) / 10 * 7 / 4) > 0) {
            drawRect(graphics, x, 7, 3, partial, fillColor);
        }
        // the recently changed part blinks while healthFlashTime runs
        if (delta != 0 && healthFlashTime > 0 && healthFlashTime % 400 > 200) {
            int remaining;
            int flashHeight;
            if ((flashHeight = (min(remaining = delta + filled, 10) << 2) / 10 * 7 / 4) > partial) {
                if (partial > 0) {
                    partial++;
                }
                drawRect(graphics, x, partial + 7, 3, flashHeight - partial, flashColor);
            }
            remaining -= 10;
            x += 4;
            for (; remaining >= 10; remaining -= 10) {
                drawRect(graphics, x, 7, 3, 7, flashColor);
                x += 4;
            }
            int tail;
            if ((tail = (remaining << 2) / 10 * 7 / 4) > 0) {
                drawRect(graphics, x, 7, 3, tail, flashColor);
            }
        }
    }

    private static void drawHud(Graphics graphics) {
        boolean mainVariant = controlled.type == 2 && controlled.variant == 0;
        boolean otherVariant = controlled.type == 2 && controlled.variant != 0;
        if (otherVariant) {
            int sheet;
            int cellWidth = getCellWidth(sheet = requireSheet(16));
            int cellHeight = getCellHeight(sheet);
            Actor2 target;
            if ((target = getPlayer().getOwner().target) != null) {
                int[] screenPos;
                if ((screenPos = target.getScreenPos())[2] >= 8192) {
                    int centerX = (divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88;
                    int centerY = (divFixed(-125 * (screenPos[1] + 163840), screenPos[2]) >> 16) + 102;
                    drawCell(sheet, graphics, 1, centerX - cellWidth / 2, centerY - cellHeight / 2);
                }
            } else {
                drawCell(sheet, graphics, 0, (176 - cellWidth) / 2, (205 - cellHeight) / 2);
            }
        }
        if (mainVariant) {
            int sheet = requireSheet(19);
            // mainVariant requires controlled to be a Follower, otherwise this cast throws.
            Soldier soldier = (Follower) controlled;
            int barWidth;
            int boxWidth = (barWidth = (Soldier.baseHealth[0] / 10 << 2) + 1) + getCellWidth(sheet) + 3;
            drawRect(graphics, 5, 5, boxWidth, 11, brownPalette[0]);
            drawCell(sheet, graphics, 0, 6, 6);
            drawHealthBar(graphics, boxWidth + 5 - barWidth - 1, 6, barWidth, soldier.health, brownPalette[1], brownPalette[2], brownPalette[0]);
        }
        if (otherVariant) {
            int sheet;
            int iconWidth;
            int boxWidth = (iconWidth = getCellWidth(sheet = requireSheet(19))) + 43 + 3;
            int x = 171 - boxWidth;
            Actor behavior = ((Soldier) controlled).behavior;
            int perRow = Actor.levelCapacities[behavior.level] / Actor.levelCosts[behavior.level];
            int units;
            int filled = (units = behavior.energy / Actor.levelCosts[behavior.level]) % perRow;
            int maxRows = Actor.levelMultipliers[behavior.level] - 1;
            int rows = units / perRow;
            if (filled == 0 && rows > 0) {
                filled = perRow;
                rows--;
            }
            drawRect(graphics, x, 5, boxWidth, 11, bluePaletteExt[0]);
            x++;
            drawCell(sheet, graphics, 2, x, 6);
            int cursor = x + (iconWidth + 1);
            drawRect(graphics, cursor, 6, 43, 9, bluePaletteExt[1]);
            cursor++;
            int fullCount = filled;
            while (--fullCount >= 0) {
                drawRect(graphics, cursor, 7, 3, 2, bluePaletteExt[2]);
                cursor += 4;
            }
            int emptyCount = perRow - filled;
            while (--emptyCount >= 0) {
                drawRect(graphics, cursor, 7, 3, 2, bluePaletteExt[0]);
                cursor += 4;
            }
            int markerX = 169;
            int fullRows = rows;
            while (--fullRows >= 0) {
                markerX -= 6;
                drawRect(graphics, markerX, 11, 5, 3, bluePaletteExt[3]);
                drawLine(graphics, markerX, 11, markerX, 11, 1256269);
            }
            int emptyRows = maxRows - rows;
            while (--emptyRows >= 0) {
                markerX -= 6;
                drawRect(graphics, markerX, 11, 5, 3, bluePaletteExt[0]);
                drawLine(graphics, markerX, 11, markerX, 11, 1256269);
            }
            int healthSheet = requireSheet(19);
            Soldier soldier = (Soldier) controlled;
            int barWidth;
            int healthBox = (barWidth = (Soldier.baseHealth[soldier.variant] / 10 << 2) + 1) + getCellWidth(healthSheet) + 3;
            drawRect(graphics, 5, 5, healthBox, 11, bluePalette[0]);
            drawCell(healthSheet, graphics, 1, 6, 6);
            drawHealthBar(graphics, healthBox + 5 - barWidth - 1, 6, barWidth, soldier.health, bluePalette[1], bluePalette[2], bluePalette[0]);
        }
        if (mainVariant || otherVariant) {
            int sheet;
            int arrowWidth = getCellWidth(sheet = requireSheet(17));
            Soldier owner = getPlayer().getOwner();
            // markers at the top edge pointing to the other actors
            for (int index = 0; index < targets.length; index++) {
                Actor2 actor;
                if ((actor = targets[index]) != owner) {
                    int[] screenPos;
                    if ((screenPos = actor.getScreenPos())[2] >= 8192) {
                        int screenX;
                        if ((screenX = (divFixed(125 * screenPos[0], screenPos[2]) >> 16) + 88) <= arrowWidth) {
                            drawCell(sheet, graphics, 0, 0, 0);
                            continue;
                        }
                        if (screenX < 176 - arrowWidth) {
                            drawCell(sheet, graphics, 1, screenX - arrowWidth / 2, 0);
                            continue;
                        }
                    } else if (screenPos[0] <= 0) {
                        drawCell(sheet, graphics, 0, 0, 0);
                        continue;
                    }
                    drawCell(sheet, graphics, 2, 176 - arrowWidth, 0);
                }
            }
        }
        if (mainVariant || otherVariant) {
            int font = loadFont(46);
            int sheet;
            int iconWidth = getCellWidth(sheet = requireSheet(18));
            int textY = 21 + (getCellHeight(sheet) - getFontHeight(font)) / 2;
            if (clearScript != 0) {
                String text = padWithZeros(new StringBuffer().append(countTargets()).toString(), 2, '0');
                int left = (176 - iconWidth - stringWidth(font, text)) / 2;
                drawCell(sheet, graphics, 1, left, 21);
                drawString(font, graphics, text, left + iconWidth, textY, 20);
            }
            if (pendingScript != 0) {
                // Shows scriptDelay in seconds, padded to three digits.
                String text = padWithZeros(new StringBuffer().append(scriptDelay / 1000).toString(), 3, '0');
                int left = (176 - iconWidth - stringWidth(font, text)) / 2;
                drawCell(sheet, graphics, 0, left, 21);
                drawString(font, graphics, text, left + iconWidth, textY, 20);
            }
        }
        if (otherVariant && hasTarget) {
            drawCell(requireSheet(18), graphics, forcedMove ? 3 : 2, 5, 21);
        }
    }

    /**
     * vertices holds two shorts per vertex. x and y are shifted down 12 bits to that scale
     * before the cross-product sign test.
     */
    private static boolean sideTest(int x, int y, int from, int to) {
        short fromX = vertices[from << 1];
        short fromY = vertices[(from << 1) + 1];
        short toX = vertices[to << 1];
        if (((x >> 12) - fromX) * (vertices[(to << 1) + 1] - fromY) > (fromY - (y >> 12)) * (fromX - toX)) {
            return true;
        }
        return false;
    }

    private static int orientation(int x, int y, int originX, int originY, int dirX, int dirY) {
        long side;
        if ((side = (x - originX) * dirX + (y - originY) * dirY) > 0L) {
            return 0;
        }
        if (side < 0L) {
            return 1;
        }
        return 2;
    }

    private static boolean isGreater(int x, int y, int originX, int originY, int dirX, int dirY) {
        if ((long) (x - originX) * dirX > (long) (originY - y) * dirY) {
            return true;
        }
        return false;
    }

    private static boolean isGreaterInt(int x, int y, int originX, int originY, int dirX, int dirY) {
        if ((x - originX) * dirX > (originY - y) * dirY) {
            return true;
        }
        return false;
    }

    private static int distanceToSegment(int x, int y, int startX, int startY, int endX, int endY) {
        int segmentX = endX - startX;
        int segmentY = endY - startY;
        int offsetX = x - startX;
        int offsetY = y - startY;
        int lengthSq;
        int ratio;
        if ((lengthSq = lengthSquared(segmentX, segmentY)) != 0) {
            ratio = clamp(divFixed(sumProducts(offsetX, offsetY, segmentX, segmentY), lengthSq), 0, 65536);
        } else {
            ratio = 0;
        }
        return lengthSquared(x - (startX + mulFixed(ratio, segmentX)), y - (startY + mulFixed(ratio, segmentY)));
    }

    private static int lineDistanceSquared(int x, int y, int startX, int startY, int endX, int endY) {
        int lengthSq = lengthSquared(endX - startX, endY - startY);
        return mulFixed(squareFixed(divFixed(mulFixed(startY - y, endX - startX) - mulFixed(startX - x, endY - startY), lengthSq)), lengthSq);
    }

    private static boolean isNearSegment(int x, int y, int radius, int startX, int startY, int endX, int endY) {
        if (distanceToSegment(x, y, startX, startY, endX, endY) <= squareFixed(radius)) {
            return true;
        }
        return false;
    }

    private static void readTiles(DataInputStream stream) throws IOException {
        int count;
        dataBytes = new byte[count = stream.readUnsignedShort()];
        tileFlags = new short[count];
        tileLinks = new short[count << 1];
        lineTags = new byte[count];
        lineValues = new byte[count];
        lineVertices = new short[count << 1];
        stream.readFully(dataBytes);
        for (int i = 0; i < tileLinks.length; i++) {
            tileLinks[i] = (short) (readVarInt(stream) - 1);
        }
        for (int i = 0; i < count; i++) {
            tileFlags[i] = stream.readShort();
            if (tileFlags[i] != 0) {
                lineTags[i] = stream.readByte();
                lineValues[i] = stream.readByte();
            }
            // tiles that belong to another difficulty are cleared
            int mask = dataBytes[i] >> 5;
            if (difficultyMask != 0 && mask != 0 && (mask & difficultyMask) == 0) {
                tileFlags[i] = 0;
                lineValues[i] = 0;
                lineTags[i] = 0;
            }
        }
        for (int i = 0; i < lineVertices.length; i++) {
            lineVertices[i] = (short) readVarInt(stream);
        }
        edgeRoots = new short[count];
        for (int i = 0; i < count; i++) {
            edgeRoots[i] = distanceBetween(lineVertices[i << 1], lineVertices[(i << 1) + 1]);
        }
    }

    private static int findPointIndex(int tile, int tag) {
        if (tag != 0) {
            int index = sectorTags.length;
            while (--index >= 0) {
                if ((sectorTags[index] & 0xff) == tag) {
                    return index;
                }
            }
            return -1;
        }
        short link;
        if ((link = tileLinks[(tile << 1) + 1]) == -1) {
            return -1;
        }
        return cellPoints[link];
    }

    private static int maxFloorHeight(int tile) {
        int result = Integer.MIN_VALUE;
        if (tileLinks[tile << 1] != -1) {
            result = max(result, floorHeights[cellPoints[tileLinks[tile << 1]]]);
        }
        if (tileLinks[(tile << 1) + 1] != -1) {
            result = max(result, floorHeights[cellPoints[tileLinks[(tile << 1) + 1]]]);
        }
        return result;
    }

    private static int minCeilingHeight(int tile) {
        int result = Integer.MAX_VALUE;
        if (tileLinks[tile << 1] != -1) {
            result = min(result, ceilingHeights[cellPoints[tileLinks[tile << 1]]]);
        }
        if (tileLinks[(tile << 1) + 1] != -1) {
            result = min(result, ceilingHeights[cellPoints[tileLinks[(tile << 1) + 1]]]);
        }
        return result;
    }

    public static final boolean isInRange(int edge, int x, int y) {
        return sideTest(x, y, lineVertices[edge << 1], lineVertices[(edge << 1) + 1]);
    }

    /**
     * Reads one fixed-layout record per texture, and the field order is the file format. cellLinks
     * stays -1 because no field fills it.
     */
    private static void readTextures(DataInputStream stream) throws IOException {
        textureFlags = new byte[layerCount = stream.readShort()];
        cellTypes = new int[layerCount];
        cellLinks = new int[layerCount];
        fillArray(cellTypes, -1);
        fillArray(cellLinks, -1);
        flowX = new int[layerCount];
        layerStepX = new int[layerCount];
        flowZ = new int[layerCount];
        layerStepY = new int[layerCount];
        animStart = new int[layerCount];
        animLength = new int[layerCount];
        animBase = new int[layerCount];
        animCount = new int[layerCount];
        animSpeed = new int[layerCount];
        animStep = new int[layerCount];
        for (int i = 0; i < layerCount; i++) {
            textureFlags[i] = stream.readByte();
            cellTypes[i] = stream.readUnsignedByte();
            flowX[i] = stream.readInt();
            layerStepX[i] = stream.readUnsignedByte();
            flowZ[i] = stream.readInt();
            layerStepY[i] = stream.readUnsignedByte();
            animStart[i] = stream.readUnsignedByte();
            animLength[i] = stream.readUnsignedByte();
            animBase[i] = stream.readUnsignedByte();
            animCount[i] = stream.readUnsignedByte();
            animSpeed[i] = stream.readInt();
            animStep[i] = stream.readUnsignedByte();
        }
        layerOffsetX = new int[layerCount];
        layerOffsetY = new int[layerCount];
    }

    /**
     * Offset counts from the last 8 textures, so offset 0 is layerCount - 8.
     */
    private static int textureIndexFromEnd(int offset) {
        return layerCount - 8 + offset;
    }

    /**
     * Grows the parallel texture arrays by one and returns the new index. The new texture has cellTypes
     * -1 and zero flags.
     */
    private static int addTexture() {
        layerCount++;
        byte[] grown = new byte[layerCount];
        System.arraycopy(textureFlags, 0, grown, 0, Math.min(textureFlags.length, layerCount));
        textureFlags = grown;
        (cellTypes = copyArray(cellTypes, layerCount))[layerCount - 1] = -1;
        flowX = copyArray(flowX, layerCount);
        layerStepX = copyArray(layerStepX, layerCount);
        flowZ = copyArray(flowZ, layerCount);
        layerStepY = copyArray(layerStepY, layerCount);
        animStart = copyArray(animStart, layerCount);
        animLength = copyArray(animLength, layerCount);
        animBase = copyArray(animBase, layerCount);
        animCount = copyArray(animCount, layerCount);
        animSpeed = copyArray(animSpeed, layerCount);
        animStep = copyArray(animStep, layerCount);
        return layerCount - 1;
    }

    private static void setTextureFrames(int texture, int start, int length) {
        animStart[texture] = start;
        animLength[texture] = length;
    }

    /**
     * A texture with bit 4 also marks the texture after it, so such a texture cannot be the last one.
     */
    private static void markTextureUsed(int texture) {
        textureFlags[texture] |= 8;
        if ((textureFlags[texture] & 4) != 0) {
            textureFlags[texture + 1] |= 8;
        }
    }

    // fixed-point length by Newton iteration on the 16.16 squared length
    public static final int vectorLength(int x, int y) {
        int lengthSq;
        int estimate = lengthSq = (int) ((long) x * x + (long) y * y >> 16);
        while (estimate != 0) {
            int previous = estimate;
            if ((estimate = (int) (estimate + ((long) lengthSq << 16) / estimate >> 1)) - previous <= 4096 && estimate - previous >= -4096) {
                return estimate;
            }
        }
        return 0;
    }

    public static final int lengthSquared(int x, int y) {
        return (int) ((long) x * x + (long) y * y >> 16);
    }

    public static final int normalizeAngle(int angle) {
        return wrap(angle, 0, 23592960);
    }

    public static final int angleOf(int x, int y) {
        int[] direction;
        if ((int) ((long) (direction = new int[]{x, y})[0] * direction[0] + (long) direction[1] * direction[1] >> 16) == 0) {
            return 0;
        }
        int length = vectorLength(direction[0], direction[1]);
        direction[0] = (int) (((long) direction[0] << 16) / length);
        direction[1] = (int) (((long) direction[1] << 16) / length);
        int directionY = direction[1];
        int directionX = direction[0];
        return (17694720 - (directionY >= 0 ? arcSinFixed(directionX) : -arcSinFixed(directionX))) % 23592960;
    }

    public static final int sumProducts(int x1, int y1, int x2, int y2) {
        return mulFixed(x1, x2) + mulFixed(y1, y2);
    }

    private static void setRotation(int[] matrix, int angle) {
        int sin = sinFixed(angle);
        int cos = cosFixed(angle);
        matrix[8] = cos;
        matrix[0] = cos;
        matrix[2] = -sin;
        matrix[4] = 65536;
        matrix[6] = sin;
        matrix[11] = 0;
        matrix[10] = 0;
        matrix[9] = 0;
        matrix[7] = 0;
        matrix[5] = 0;
        matrix[3] = 0;
        matrix[1] = 0;
    }

    public static final void transformPoint(int[] point, int[] matrix, int[] result) {
        result[0] = (int) ((long) point[0] * matrix[0] + (long) point[2] * matrix[6] >> 16) + matrix[9];
        result[1] = (int) ((long) point[1] * matrix[4] >> 16) + matrix[10];
        result[2] = (int) ((long) point[0] * matrix[2] + (long) point[2] * matrix[8] >> 16) + matrix[11];
    }

    private static void transformPointNoOffset(int[] point, int[] matrix, int[] result) {
        result[0] = (int) ((long) point[0] * matrix[0] + (long) point[2] * matrix[6] >> 16);
        result[2] = (int) ((long) point[0] * matrix[2] + (long) point[2] * matrix[8] >> 16);
    }

    /**
     * Order matters. The track stops and this level's music is released before gc, and music is
     * requested again only after the screen and state are rebuilt. loadedMission must index one of
     * levelMusic's 15 entries.
     */
    private static void restartLevel() {
        setMusic(-1);
        unloadSound(levelMusic[loadedMission]);
        System.gc();
        queueCommand(6);
        queueLevelLoad(true);
        resetState();
        queueCommand(7);
        queueCommand(0x80000 | levelMusic[loadedMission]);
        queueCommand(3);
        openLoadingScreen(1, 0);
    }

    // Stores the unlocked campaign progress, then moves on to the next mission or the final state
    private static void completeMission() {
        missionTimer = 0;
        campaignProgress = clamp(missionIndex + 1, campaignProgress, 13);
        try {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore("CapaignStore", false)).deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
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
        if (missionIndex == 12) {
            // No mission is in play any more, as after quitting one.
            missionInPlay = 0;
            resetGame(5);
            return;
        }
        missionIndex++;
        loadMission();
    }

    public static final Follower getPlayer() {
        return players != null ? players[0] : null;
    }

    public static final int getFrameStep() {
        // The game step is the frame time, capped at 125 ms so that a slow frame cannot move
        // anything too far at once.
        return mode > 0 ? 100 : min(GameCanvas.getFrameTime(), 125);
    }

    private static String getMessage(int index) {
        // Index 0 maps to strings[58]. Valid indices are 0 to 114.
        return expandPlaceholders((new String[]{strings[58], strings[59], strings[60], strings[61], strings[62], strings[63], strings[64],
                strings[65], strings[66], strings[67], strings[68], strings[69], strings[70], strings[71], strings[72], strings[73],
                strings[74], strings[75], strings[76], strings[77], strings[78], strings[79], strings[80], strings[81], strings[82],
                strings[83], strings[84], strings[85], strings[86], strings[87], strings[88], strings[89], strings[90], strings[91],
                strings[92], strings[93], strings[94], strings[95], strings[96], strings[97], strings[98], strings[99], strings[100],
                strings[101], strings[102], strings[103], strings[104], strings[105], strings[106], strings[107], strings[108],
                strings[109], strings[110], strings[111], strings[112], strings[113], strings[114], strings[115], strings[116],
                strings[117], strings[118], strings[119], strings[120], strings[121], strings[122], strings[123], strings[124],
                strings[125], strings[126], strings[127], strings[128], strings[129], strings[130], strings[131], strings[132],
                strings[133], strings[134], strings[135], strings[136], strings[137], strings[138], strings[139], strings[140],
                strings[141], strings[142], strings[143], strings[144], strings[145], strings[146], strings[147], strings[148],
                strings[149], strings[150], strings[151], strings[152], strings[153], strings[154], strings[155], strings[156],
                strings[157], strings[158], strings[159], strings[160], strings[161], strings[162], strings[163], strings[164],
                strings[165], strings[166], strings[167], strings[168], strings[169], strings[170], strings[171],
                strings[172]})[index]);
    }

    private static void removeTarget(Actor2 actor) {
        if (actor != null) {
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] == actor) {
                    System.arraycopy(targets, i + 1, targets, i, targets.length - 1 - i);
                    targets = resize(targets, targets.length - 1);
                }
            }
        }
        checkTargetsCleared();
    }

    private static int countTargets() {
        int count = 0;
        for (int i = 0; i < targets.length; i++) {
            // The player's owner never counts as a target. getPlayer() must not be null here.
            if (targets[i] != getPlayer().getOwner()) {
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
            startScript(script);
        }
    }

    private static void setAlarm(boolean enabled) {
        alarmOn = enabled;
        // Bit 0 of flags mirrors alarmOn. The other bits are kept.
        stateFlags = (stateFlags &= ~1) | (alarmOn ? 1 : 0);
    }

    private static final void loadTree(DataInputStream stream) throws IOException {
        nodeIndices = new short[nodeCount = stream.readUnsignedShort()];
        nodeSide = new byte[nodeCount];
        nodeChildren = new short[nodeCount << 1];
        for (int i = 0; i < nodeCount; i++) {
            final int bits = stream.readUnsignedShort();
            nodeIndices[i] = (short) (bits & 0xfff);
            nodeSide[i] = (byte) ((bits & 0x8000) != 0 ? 1 : 0);
        }

        for (int j = 0; j < nodeCount; j++) {
            nodeChildren[j << 1] = stream.readShort();
            nodeChildren[(j << 1) + 1] = stream.readShort();
        }

        nodeBoxes = new short[nodeCount << 3];
        expandNode(nodeCount - 1);
    }

    private static final void expandNode(int node) {
        if ((nodeChildren[node << 1] & 0x8000) != 0) {
            computeBounds(nodeChildren[node << 1] & 0x7fff, nodeBoxes, node << 3);
        } else {
            expandNode(nodeChildren[node << 1]);
            mergeChildBoxes(nodeChildren[node << 1], nodeBoxes, node << 3);
        }
        if ((nodeChildren[(node << 1) + 1] & 0x8000) != 0) {
            computeBounds(nodeChildren[(node << 1) + 1] & 0x7fff, nodeBoxes, (node << 3) + 4);
            return;
        }
        expandNode(nodeChildren[(node << 1) + 1]);
        mergeChildBoxes(nodeChildren[(node << 1) + 1], nodeBoxes, (node << 3) + 4);
    }

    /**
     * Merges both child boxes of the given node into one box: slots 0 and 3 take the maximum, slots 1 and
     * 2 the minimum.
     */
    private static final void mergeChildBoxes(int node, short[] boxes, int offset) {
        final int first = node << 3;
        final int second = (node << 3) + 4;
        final short maxY = maxShort(nodeBoxes[first], nodeBoxes[second]);
        final short minY = minShort(nodeBoxes[first + 1], nodeBoxes[second + 1]);
        final short minX = minShort(nodeBoxes[first + 2], nodeBoxes[second + 2]);
        final short maxX = maxShort(nodeBoxes[first + 3], nodeBoxes[second + 3]);
        boxes[offset] = maxY;
        boxes[offset + 1] = minY;
        boxes[offset + 2] = minX;
        boxes[offset + 3] = maxX;
    }

    private static final boolean isBoxVisible(int node, int child) {
        // Box of child (0 or 1) of node.
        final int box = (node << 3) + (child << 2);
        final int maxY = nodeBoxes[box] << 12;
        final int minY = nodeBoxes[box + 1] << 12;
        final int minX = nodeBoxes[box + 2] << 12;
        final int maxX = nodeBoxes[box + 3] << 12;
        final int i3;
        final boolean flag = (i3 = findCommon(minX, minY)) != 32 && findCommon(minX, maxY) == i3 && findCommon(maxX, minY) == i3 && findCommon(maxX, maxY) == i3;
        final int j3;
        final boolean flag2 = !flag && (j3 = maxValue(minX, minY)) != 2 && maxValue(minX, maxY) == j3 && maxValue(maxX, minY) == j3 && maxValue(maxX, maxY) == j3;
        if (flag || flag2) {
            return false;
        } else {
            return true;
        }
    }

    private static final boolean testEdge(int node, int x, int z) {
        return sideTest(x, z, lineVertices[(nodeIndices[node] << 1) + nodeSide[node]],
                lineVertices[(nodeIndices[node] << 1) + (1 - nodeSide[node])]);
    }

    private static final void loadObjects(DataInputStream stream) throws IOException {
        actorGrid = new Actor2[groupCount][];
        bucketCounts = new short[groupCount];
        spawnPoints = new int[0];
        int count = stream.readUnsignedShort();
        actorCount = 0;
        actors = new Actor2[count];
        actorBuffer = new Actor2[count];
        for (int k = count; --k >= 0;) {
            final int kind = stream.readUnsignedByte();
            // Map shorts are scaled by 4096 here, the same 12-bit shift isBoxVisible applies to node
            // boxes.
            final int x = stream.readShort() << 12;
            final int y = stream.readShort() << 12;
            final int attributes = stream.readUnsignedByte();
            final int angle = 90 - 45 * (attributes & 7) << 16;
            final int actorFlags = attributes >> 3;
            final int difficulty = actorFlags >> 3;
            final int id = stream.readUnsignedByte();
            final int param = stream.readUnsignedByte();
            // Objects tagged for other difficulty levels are skipped
            if (difficulty == 0 || (difficulty & difficultyMask) != 0 || difficultyMask == 0) {
                Actor2 actor2 = null;
                final int category = kind >> 5;
                final int type = kind & 0x1f;
                if (category == 1) {
                    if (type == 0) {
                        addSpawnPoint(x, y, angle);
                    } else if (type == 1) {
                        addSpawnPoint(x, y, angle);
                    }
                } else if (category == 3) {
                    actor2 = new Actor2();
                    actor2.spawnAt(x, y, type);
                } else if (category == 2) {
                    ((Soldier) (actor2 = new Soldier())).spawnAt(x, y, angle, type);
                } else if (category == 5) {
                    actor2 = new Projectile(x, y, angle, type);
                }
                if (actor2 != null) {
                    actor2.flags |= actorFlags;
                    actor2.id = id;
                    actor2.scriptIds[0] = param;
                    addActor(actor2);
                }
            }
        }
    }

    private static final void addSpawnPoint(int x, int z, int heading) {
        spawnPoints = copyArray(spawnPoints, spawnPoints.length + 3);
        spawnPoints[spawnPoints.length - 3] = x;
        spawnPoints[spawnPoints.length - 2] = z;
        spawnPoints[spawnPoints.length - 1] = heading;
    }

    public static final void addActor(Actor2 actor) {
        if (actorCount >= actors.length) {
            actors = resize(actors, max(2 * actors.length, 16));
        }
        actors[actorCount++] = actor;
    }

    public static final void removeActor(Actor2 actor) {
        for (int i = actorCount; --i >= 0;) {
            if (actors[i] == actor) {
                // The last actor is swapped into the gap, so actors order is not stable.
                actors[i] = actors[--actorCount];
                break;
            }
        }
        unregisterActor(actor);
        removeTarget(actor);
        if (getPlayer().getOwner().target == actor) {
            getPlayer().getOwner().target = null;
        }
    }

    public static final Actor2 findActorById(final int id) {
        // IDs 253 and 254 are reserved for the scene and the player's owner. Other IDs match the
        // id set from the map.
        if (id == 253) {
            return controlled;
        }
        if (id == 254) {
            return getPlayer().getOwner();
        }
        for (int n = actorCount; --n >= 0;) {
            final Actor2 actor;
            if ((actor = actors[n]).id == id) {
                return actor;
            }
        }
        return null;
    }

    public static final boolean isOccluded(int leafA, int leafB) {
        // Without a matrix, no pair counts as occluded.
        if (visibilityMatrix == null) {
            return false;
        }
        // The symmetric pair is packed into a lower-triangular bit array, so (leafA, leafB) and (leafB, leafA)
        // share one bit. For example, (3, 1) gives bit = 7, which is bit 7 of byte 0. A set bit
        // means the two can see each other.
        final int bit = leafA > leafB ? leafA * (leafA + 1) / 2 + leafB : leafB * (leafB + 1) / 2 + leafA;
        if ((visibilityMatrix[bit >> 3] & 1 << (bit & 7)) == 0) {
            return true;
        }
        return false;
    }

    public static final void resetSoldier(Soldier soldier) {
        soldier.rank = 0;
    }

    public static final boolean isMasked(Soldier soldier, int rank) {
        if ((0 & rank) != 0) {
            return true;
        }
        return false;
    }

    public static final void registerActor(Actor2 actor2) {
        for (int j = actor2.neighborCount; --j >= 0;) {
            final int k = actor2.neighbors[j];
            if (actorGrid[k] == null) {
                actorGrid[k] = new Actor2[1];
                actorGrid[k][0] = actor2;
            } else if (bucketCounts[k] < actorGrid[k].length) {
                actorGrid[k][bucketCounts[k]] = actor2;
            } else {
                actorGrid[k] = resize(actorGrid[k], actorGrid[k].length + 1);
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
                    actorGrid[k][l] = actorGrid[k][--bucketCounts[k]];
                    break;
                }
            }
        }
    }

    private static final void loadScripts(DataInputStream stream) throws IOException {
        scripts = new byte[scriptCount = stream.readUnsignedByte()][];
        for (int i = 0; i < scriptCount; i++) {
            final int length = stream.readUnsignedShort();
            stream.readFully(scripts[i] = new byte[length]);
        }

        activeScript = -1;
        runningScripts = new int[32];
        scriptPos = new int[32];
        waitTypes = new int[32];
        waitTimers = new int[32];
        waitTargets = new Actor2[32];
        fillArray(runningScripts, -1);
    }

    public static final void startScript(int script) {
        int slot;
        for (slot = 0; slot < 32 && runningScripts[slot] != -1; slot++) {}
        if (slot < 32) {
            runningScripts[slot] = script;
            scriptPos[slot] = 0;
            waitTypes[slot] = 0;
            waitTimers[slot] = -1;
            waitTargets[slot] = null;
            runScript(slot);
        }
    }

    private static final void setScriptWait(int slot, int waitType, Actor2 target, int timer) {
        waitTypes[slot] = waitType;
        waitTimers[slot] = timer;
        waitTargets[slot] = target;
    }

    public static final void endScriptWait(int waitType, Actor2 target) {
        for (int slot = 32; --slot >= 0;) {
            if (waitTypes[slot] == waitType && waitTargets[slot] == target) {
                waitTypes[slot] = 0;
                waitTargets[slot] = null;
            }
        }
    }

    // Interprets script bytecode of a slot until it ends or has to wait
    private static final void runScript(int slot) {
        activeScript = slot;
        final int script = runningScripts[slot];
        int pos = scriptPos[slot];
        // A nonzero wait type makes the slot wait. pos is saved below so the next run resumes at
        // the following opcode.
        while (pos < scripts[script].length && waitTypes[slot] == 0) {
            switch (scripts[script][pos++] & 0xff) {
                default:
                    break;
                case 0: {
                    final int line = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int value = scripts[script][pos++] & 0xff;
                    tileFlags[line] = (short) ((tileFlags[line] & 0xfffffc03) | value << 2);
                    break;
                }
                case 1: {
                    final int line = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int value = scripts[script][pos++] & 0xff;
                    lineTags[line] = (byte) value;
                    break;
                }
                case 2: {
                    final int line = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int value = scripts[script][pos++] & 0xff;
                    tileFlags[line] = (short) ((tileFlags[line] & 0xffff1fff) | value << 13);
                    break;
                }
                case 3: {
                    final int line = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int value = scripts[script][pos++] & 0xff;
                    tileFlags[line] = (short) ((tileFlags[line] & 0xffffefff) | value << 12);
                    break;
                }
                case 10: {
                    final int opcode = scripts[script][pos++] & 0xff;
                    final int arg = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int value = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    applyCommand(-1, opcode, arg, value);
                    activeScript = slot;
                    break;
                }
                case 11: {
                    final int waitType = scripts[script][pos++] & 0xff;
                    final int actorId = (scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff;
                    final int timer = ((scripts[script][pos++] & 0xff) << 8 | scripts[script][pos++] & 0xff) - 1;
                    setScriptWait(slot, waitType, waitType != 4 ? null : findActorById(actorId), timer);
                    break;
                }
                case 12: {
                    final Actor2 actor = findActorById(scripts[script][pos++] & 0xff);
                    final int event = scripts[script][pos++] & 0xff;
                    final int arg = scripts[script][pos++] & 0xff;
                    if (actor != null) {
                        actor.onScriptEvent(event, arg);
                    }
                    break;
                }
            }
        }
        scriptPos[slot] = pos;
        if (pos >= scripts[script].length) {
            runningScripts[slot] = -1;
        }
    }

    private static final void loadSegments(DataInputStream stream) throws IOException {
        int count;
        floorHeights = new short[count = stream.readUnsignedShort()];
        ceilingHeights = new short[count];
        floorTextures = new byte[count];
        ceilingTextures = new byte[count];
        lightLevels = new byte[count];
        sectorTags = new byte[count];
        tileKinds = new byte[count];
        for (int k = 0; k < count; k++) {
            floorHeights[k] = stream.readShort();
            ceilingHeights[k] = stream.readShort();
        }

        stream.readFully(floorTextures);
        stream.readFully(ceilingTextures);
        stream.readFully(lightLevels);
        stream.readFully(tileKinds);
        stream.readFully(sectorTags);
        sectorMarks = new byte[count];
        for (int i = count; --i >= 0;) {
            sectorMarks[i] = -1;
        }

        for (int l0 = 0; l0 < count; l0++) {
            if (floorTextures[l0] != -1) {
                textureFlags[floorTextures[l0]] |= 8;
            }
            if (ceilingTextures[l0] != -1) {
                textureFlags[ceilingTextures[l0]] |= 8;
            }
        }
    }

    private static final short lowestNeighborHeight(int sector) {
        // Stays 32767 when no tile link touches the given sector.
        short lowest = 32767;
        for (int line = GameUtil.dataBytes.length; --line >= 0;) {
            if (tileLinks[line << 1] == -1 || tileLinks[(line << 1) + 1] == -1) {
                continue;
            }
            final int front = cellPoints[tileLinks[line << 1]];
            final int back = cellPoints[tileLinks[(line << 1) + 1]];
            if (front == sector) {
                // The lowest floor among sectors that share a tile link with the given sector.
                lowest = minShort(lowest, floorHeights[back]);
            }
            if (back == sector) {
                lowest = minShort(lowest, floorHeights[front]);
            }
        }

        return lowest;
    }

    private static final boolean setFloorHeight(int sector, int height) {
        floorHeights[sector] = (short) height;
        for (int l = actorCount; --l >= 0;) {
            final Actor2 actor;
            if ((actor = actors[l]).tileIndex == sector) {
                actor.snapToGround();
            }
        }

        return false;
    }

    private static final boolean setCeilingHeight(int sector, int height) {
        ceilingHeights[sector] = (short) height;
        return false;
    }

    public static final int getBrightness(int sector) {
        if (tileKinds[sector] == 1) {
            return clamp((lightLevels[sector] & 0xff) + jitter(elapsedTime / 100 + sector, -20, 20), 0, 255) << 8;
        } else if (tileKinds[sector] == 2) {
            return clamp((lightLevels[sector] & 0xff) + jitter(elapsedTime / 100, -20, 20), 0, 255) << 8;
        } else if (tileKinds[sector] == 4) {
            return 50 * (lightLevels[sector] & 0xff) / 100 << 8;
        } else {
            return (lightLevels[sector] & 0xff) << 8;
        }
    }

    private static final void loadLinks(DataInputStream stream) throws IOException {
        int count;
        edgeVertices = new short[(count = stream.readUnsignedShort()) << 1];
        edgeRegions = new short[count];
        cellSides = new byte[count];
        for (int i = 0; i < count; i++) {
            final int bits = stream.readUnsignedShort();
            edgeRegions[i] = (short) ((bits & 0xfff) - 1);
            cellSides[i] = (byte) ((bits & 0x8000) != 0 ? 1 : 0);
            if ((bits & 0x1000) == 0) {
                edgeVertices[i << 1] = edgeVertices[(i << 1) - 1];
            } else if ((bits & 0x4000) != 0) {
                edgeVertices[i << 1] = (short) readVarInt(stream);
            } else {
                edgeVertices[i << 1] = lineVertices[(edgeRegions[i] << 1) + cellSides[i]];
            }
            if ((bits & 0x2000) != 0) {
                edgeVertices[(i << 1) + 1] = (short) readVarInt(stream);
            } else {
                edgeVertices[(i << 1) + 1] = lineVertices[(edgeRegions[i] << 1) + (1 - cellSides[i])];
            }
        }

        linkLengthsA = new short[count];
        linkLengthsB = new short[count];
        for (int k = 0; k < count; k++) {
            linkLengthsA[k] = distanceBetween(edgeVertices[k << 1], edgeVertices[(k << 1) + 1]);
            final short line;
            linkLengthsB[k] = (line = edgeRegions[k]) == -1 ? (short) 0
                    : distanceBetween(edgeVertices[k << 1], lineVertices[(line << 1) + cellSides[k]]);
        }

    }

    private static final short distanceBetween(int vertexA, int vertexB) {
        if (vertexA == vertexB) {
            return 0;
        }
        final int ax = vertices[vertexA << 1];
        final int ay = vertices[(vertexA << 1) + 1];
        final int bx = vertices[vertexB << 1];
        final int by = vertices[(vertexB << 1) + 1];
        final int dx = bx - ax;
        final int dy = by - ay;
        final int distSq = dx * dx + dy * dy;
        // Integer square root, one bit at a time
        int root = 0;
        int bit = 32768;
        do {
            root ^= bit;
            if (root * root > distSq) {
                root ^= bit;
            }
        } while ((bit >>= 1) != 0);

        return (short) root;
    }

    private static final void loadNodes(DataInputStream stream) throws IOException {
        int count;
        faceTypeA = new byte[count = stream.readUnsignedShort()];
        faceTypeB = new byte[count];
        faceTypeC = new byte[count];
        depthTable = new byte[count];
        mapTag = new byte[count];
        cellPoints = new short[count];
        for (int k = 0; k < count; k++) {
            final int bits = stream.readUnsignedByte();
            faceTypeC[k] = (byte) (stream.readByte() - 1);
            faceTypeA[k] = (bits & 0x80) != 0 ? stream.readByte() : (byte) -1;
            faceTypeB[k] = (bits & 0x40) != 0 ? stream.readByte() : (byte) -1;
            if ((bits & 0x20) != 0) {
                depthTable[k] = stream.readByte();
                mapTag[k] = stream.readByte();
            }
            if (faceTypeC[k] != -1) {
                markTextureUsed(faceTypeC[k]);
            }
            if (faceTypeA[k] != -1) {
                markTextureUsed(faceTypeA[k]);
            }
            if (faceTypeB[k] != -1) {
                markTextureUsed(faceTypeB[k]);
            }
        }

        for (int i = 0; i < count; i++) {
            cellPoints[i] = (short) stream.readUnsignedByte();
            if (cellPoints[i] == 255) {
                cellPoints[i] = -1;
            }
        }

    }

    private static final void loadOffsets(DataInputStream stream) throws IOException {
        groupEdgeStart = new short[groupCount = stream.readUnsignedShort()];
        stream.readFully(groupEdgeCount = new byte[groupCount]);
        short k = 0;
        for (int i = 0; i < groupCount; i++) {
            groupEdgeStart[i] = k;
            k += groupEdgeCount[i];
        }

    }

    public static final int getLeafSector(int leaf) {
        int wall = groupEdgeStart[leaf];
        for (int count = groupEdgeCount[leaf]; --count >= 0; wall++) {
            final short line;
            final short side;
            // Returns the sector behind the first link in the leaf's group whose line has a tile link on
            // this side, or -1 if none has.
            if ((line = edgeRegions[wall]) != -1 && (side = tileLinks[(line << 1) + cellSides[wall]]) != -1) {
                return cellPoints[side];
            }
        }

        return -1;
    }

    public static final int findWallNear(int leaf, int x, int z, int radius) {
        // With wallCollisionMode 0 no lookup is done at all.
        if (wallCollisionMode == 0) {
            return -1;
        } else {
            int count = groupEdgeCount[leaf];

            for(int wall = groupEdgeStart[leaf]; --count >= 0; ++wall) {
                if (canSelect(wall)) {
                    short start = edgeVertices[wall << 1];
                    short end = edgeVertices[(wall << 1) + 1];
                    if (isNearSegment(x, z, radius, vertices[start << 1] << 12, vertices[(start << 1) + 1] << 12, vertices[end << 1] << 12, vertices[(end << 1) + 1] << 12)) {
                        return wall;
                    }
                }
            }

            return -1;
        }
    }

    public static final int findWallNearEnds(int leaf, int fromX, int fromZ, int toX, int toZ, int radius) {
        if (wallCollisionMode == 0) {
            return -1;
        } else {
            int count = groupEdgeCount[leaf];

            for(int wall = groupEdgeStart[leaf]; --count >= 0; ++wall) {
                if (canSelect(wall)) {
                    short start = edgeVertices[wall << 1];
                    short end = edgeVertices[(wall << 1) + 1];
                    int startX = vertices[start << 1] << 12;
                    int startZ = vertices[(start << 1) + 1] << 12;
                    int endX = vertices[end << 1] << 12;
                    int endZ = vertices[(end << 1) + 1] << 12;
                    // An edge matches when either end point (fromX,fromZ) or (toX,toZ) lies within
                    // radius of it. The distance is compared against the squared radius.
                    if (min(distanceToSegment(fromX, fromZ, startX, startZ, endX, endZ), distanceToSegment(toX, toZ, startX, startZ, endX, endZ)) <= squareFixed(radius)) {
                        return wall;
                    }
                }
            }

            return -1;
        }
    }

    private static void computeBounds(int leaf, short[] boxes, int offset) {
        short maxY = -32768;
        short minY = 32767;
        short minX = 32767;
        short maxX = -32768;
        int count = groupEdgeCount[leaf];

        for(int wall = groupEdgeStart[leaf]; --count >= 0; ++wall) {
            short start = edgeVertices[wall << 1];
            short end = edgeVertices[(wall << 1) + 1];
            maxY = maxShort3(maxY, vertices[(start << 1) + 1], vertices[(end << 1) + 1]);
            minY = minShort3(minY, vertices[(start << 1) + 1], vertices[(end << 1) + 1]);
            minX = minShort3(minX, vertices[start << 1], vertices[end << 1]);
            maxX = maxShort3(maxX, vertices[start << 1], vertices[end << 1]);
        }

        boxes[offset] = maxY;
        boxes[offset + 1] = minY;
        boxes[offset + 2] = minX;
        boxes[offset + 3] = maxX;
    }

    public static final int getFrameAnchorX(int image, int frame) {
        return frameData[image][(frame << 2) + 2];
    }

    public static final int getFrameAnchorY(int image, int frame) {
        return frameData[image][(frame << 2) + 3];
    }

    public static final int getImageWidth(int image) {
        return imageMeta[image + 14];
    }

    public static final int getImageHeight(int image) {
        return imageMeta[image + 28];
    }

    public static final int getFrameHandle(int image, int frame) {
        return frameHandles[image][frame];
    }

    public static final int getImageHandle(int image) {
        return modelSprites[image];
    }

    public static final int loadImage(int resourceId) {
        int slot = resourceId - 27;
        if (imageMeta[slot + 0] == 0) {
            try {
                InputStream input = openResource(resourceId);
                imageMeta[slot + 0] = readInt(input);
                DataInputStream data = new DataInputStream(input);
                int frameCount = data.readUnsignedShort();
                imageMeta[slot + 14] = data.readUnsignedShort();
                imageMeta[slot + 28] = data.readUnsignedShort();
                // Each frame holds four shorts. The first two size the frame's pixel block, and
                // the last two are what getFrameAnchorX and getFrameAnchorY return.
                frameData[slot] = new short[frameCount << 2];
                int[] frameOffsets = new int[frameCount];
                int[] palette = readIntArray(data);
                modelSprites[slot] = addDataTable(palette);

                int i;
                for(i = 0; i < frameData[slot].length; ++i) {
                    frameData[slot][i] = data.readShort();
                }

                for(i = 0; i < frameCount; ++i) {
                    frameOffsets[i] = data.readInt();
                }

                data.readInt();
                frameHandles[slot] = new int[frameCount];

                for(i = 0; i < frameCount; ++i) {
                    short width = frameData[slot][i << 2];
                    short height = frameData[slot][(i << 2) + 1];
                    byte[] pixels = new byte[width * height];
                    data.readFully(pixels);
                    frameHandles[slot][i] = addTile(width, height, pixels, modelSprites[slot]);
                }

                input.close();
            } catch (Exception e) {
            }
        }

        return slot;
    }

    private static void unloadImage(int image) {
        image -= 27;
        imageMeta[image + 0] = 0;
        frameData[image] = null;
        int i = modelSprites[image];
        baseTextures[i] = null;
        modelSprites[image] = -1;

        for(i = 0; i < frameHandles[image].length; ++i) {
            releaseTile(frameHandles[image][i]);
        }

        frameHandles[image] = null;
    }

    private static int allocMechanism(int type, int sector) {
        int slot = slotCount;

        while(--slot >= 0) {
            if (slotTypes[slot] == 0) {
                slotTypes[slot] = (byte)type;
                if (sector != -1) {
                    slotTarget[slot] = (short)sector;
                    // The target and the slot are linked both ways, so freeMechanism can reset
                    // sectorMarks for the target.
                    sectorMarks[sector] = (byte)slot;
                }

                return slot;
            }
        }

        return -1;
    }

    private static void freeMechanism(int slot) {
        slotTypes[slot] = 0;
        sectorMarks[slotTarget[slot]] = -1;
    }

    private static final void updateMechanism(int slot) {
        Follower player;
        switch(slotTypes[slot]) {
        case 6:
            // Types 6 to 9 are plain countdowns. Each tick subtracts getFrameStep(), and the slot
            // acts and frees itself once the timer drops below zero.
            slotTimers[slot] -= getFrameStep();
            if (slotTimers[slot] < 0) {
                player = (Follower)slotArgA[slot];
                if (mode > 0) {
                    player.placeAtSpawn(randomRange(random, 0, spawnPoints.length / 3));
                } else {
                    restartScript = slotFrames[slot];
                    startTransition(18, 213, 2);
                }

                freeMechanism(slot);
            }
            break;
        case 7:
            slotTimers[slot] -= getFrameStep();
            if (slotTimers[slot] < 0) {
                removeActor(slotArgA[slot]);
                freeMechanism(slot);
            }
            break;
        case 8:
            slotTimers[slot] -= getFrameStep();
            if (slotTimers[slot] < 0) {
                setMessage(strings[173]);
                ((Follower)slotArgA[slot]).takeOver((Soldier)slotArgB[slot]);
                clearHold();
                freeMechanism(slot);
            }
            break;
        case 9:
            slotTimers[slot] -= getFrameStep();
            if (slotTimers[slot] < 0) {
                setMessage(strings[174]);
                player = (Follower)slotArgA[slot];
                int offset = (player.leader.size - player.size) / 2;
                int offsetX = mulFixed(offset, sinFixed(player.leader.heading));
                offset = mulFixed(offset, cosFixed(player.leader.heading));
                player.position[0] = player.leader.position[0] + offsetX;
                player.position[2] = player.leader.position[2] + offset;
                player.heading = player.leader.heading;
                if (controlled == player.leader) {
                    controlled = getPlayer();
                }

                if (player.leader.scriptIds[2] != 0) {
                    startScript(player.leader.scriptIds[2]);
                }

                player.flags &= ~0x20;
                player.leader.setState(3);
                player.leader.alertNearby(true);
                player.leader.moveState = 0;
                player.leader.aiPhase = 2;
                player.leader.stunCounter = Soldier.baseHealth[player.leader.variant];
                player.leader = null;
                player.setState(0);
                player.refreshPosition();
                // The leader is reset here to state 3, with moveState 0, aiPhase 2 and its base
                // stunCounter, before the link is cut. Code after this point must not use
                // player.leader.
                checkTargetsCleared();
                clearHold();
                freeMechanism(slot);
            }
            break;
        default:
            int duration = 0;
            switch(slotPhase[slot]) {
            case 0:
            case 1:
            case 2:
                // duration is the phase length in milliseconds, from the value distance at 96 units
                // per second, or 16 in the table-based kinds. For example, a distance of 192 gives
                // 2000 ms. If the distance is zero or negative, fraction stays 0. A floor that rises
                // (opcode 7) has its end points the other way round, so the table-based kinds
                // take the distance's size.
                duration = 1000 * (slotDuration[slot] - slotFrames[slot]) / 96;
                break;
            case 3:
            case 4:
            case 5:
                duration = 1000 * abs(slotDuration[slot] - slotFrames[slot]) / 16;
                break;
            }

            slotTimers[slot] -= getFrameStep();
            // fraction is the remaining time as a 16.16 fraction, clamped to 0..65536. It is fed to
            // lerpFixed, and the order of the end points flips between the rising and falling
            // phases.
            int fraction = duration > 0 ? clamp((slotTimers[slot] << 16) / duration, 0, 65536) : 0;
            switch(slotPhase[slot]) {
            case 0:
                int ceiling = lerpFixed(slotDuration[slot], slotFrames[slot], fraction);
                short sector = slotTarget[slot];
                setCeilingHeight(sector, ceiling);
                if (slotTimers[slot] <= 0) {
                    if (slotTypes[slot] == 2) {
                        freeMechanism(slot);
                    } else {
                        slotPhase[slot] = 1;
                        slotTimers[slot] = 3000;
                    }
                }
                break;
            case 1:
                // The hold counts down with the shared decrement above, once a frame.
                if (slotTimers[slot] < 0) {
                    slotPhase[slot] = 2;
                    slotTimers[slot] = duration;
                }
                break;
            case 2:
                int height = lerpFixed(slotFrames[slot], slotDuration[slot], fraction);
                sector = slotTarget[slot];
                boolean canMove;
                int leaf;
                // the move is blocked while a non-type-5 actor of a matching group stands below the new height
                label889: {
                    leaf = groupCount;

                    while(true) {
                        if (--leaf < 0) {
                            canMove = true;
                            break label889;
                        }

                        if (getLeafSector(leaf) == sector) {
                            int n = bucketCounts[leaf];

                            while(true) {
                                --n;
                                if (n < 0) {
                                    break;
                                }

                                Actor2 actor = actorGrid[leaf][n];
                                if (actor.type != 5 && height <= floorHeights[sector] + (actor.height >> 12)) {
                                    canMove = false;
                                    break label889;
                                }
                            }
                        }
                    }
                }

                if (canMove) {
                    setCeilingHeight(slotTarget[slot], height);
                    if (slotTimers[slot] <= 0) {
                        freeMechanism(slot);
                    }
                } else {
                    // A blocked move reverses into phase 0. Setting the timer to duration minus the
                    // remaining time resumes from the current position rather than jumping to an
                    // end point.
                    slotPhase[slot] = 0;
                    slotTimers[slot] = duration - slotTimers[slot];
                }
                break;
            case 3:
                int floor = lerpFixed(slotFrames[slot], slotDuration[slot], fraction);
                setFloorHeight(slotTarget[slot], floor);
                if (slotTimers[slot] <= 0) {
                    if (slotTypes[slot] == 4) {
                        slotPhase[slot] = 4;
                        slotTimers[slot] = 4000;
                    } else {
                        freeMechanism(slot);
                    }
                }
                break;
            case 4:
                // The hold counts down with the shared decrement above, once a frame.
                if (slotTimers[slot] < 0) {
                    slotPhase[slot] = 5;
                    slotTimers[slot] = duration;
                }
                break;
            case 5:
                floor = lerpFixed(slotDuration[slot], slotFrames[slot], fraction);
                setFloorHeight(slotTarget[slot], floor);
                if (slotTimers[slot] <= 0) {
                    freeMechanism(slot);
                }
                break;
            }
        }

    }

    public static final void scheduleRespawn(Soldier player, int delay, int script) {
        int slot;
        if ((slot = allocMechanism(6, -1)) != -1) {
            slotArgA[slot] = player;
            slotTimers[slot] = 2000;
            slotFrames[slot] = (short)script;
        }

    }

    public static final void startTakeOver(Follower player, Soldier host) {
        setHold(false);
        player.setState(3);
        host.setState(3);
        int slot;
        if ((slot = allocMechanism(8, -1)) != -1) {
            slotArgA[slot] = player;
            slotArgB[slot] = host;
            slotTimers[slot] = 1500;
        }

    }

    public static final void startRelease(Follower player) {
        setHold(false);
        player.setState(3);
        player.leader.setState(3);
        int slot;
        if ((slot = allocMechanism(9, -1)) != -1) {
            slotArgA[slot] = player;
            slotTimers[slot] = 1500;
        }

    }

    private static void readVertices(DataInputStream stream) throws IOException {
        vertices = new short[stream.readUnsignedShort() << 1];

        for(int i = 0; i < vertices.length; ++i) {
            vertices[i] = stream.readShort();
        }

    }

    private static void resetState() {
        controlled = null;
        elapsedTime = 0;
        stateFlags = 0;
        flashLevel = 0;
        fadeLevel = 0;
        messageTexts = new String[8];
        messageTimers = new int[8];
        messageDurations = new int[8];
        visibleMessageCount = 0;
        messageCount = 0;
        queueCommand(262190);
        queueCommand(327696);
        queueCommand(327697);
        queueCommand(327698);
        queueCommand(327699);
    }

    private static void loadStage(int stage) {
        int i;
        int cell;
        int tile;
        int table;
        int other;
        switch(stage) {
        case 0:
            // These buffers give 16 clip levels of 88 columns each. renderNode copies whole
            // 88-entry rows between levels.
            clipBottom = new short[16][88];
            clipTop = new short[16][88];
            edgeDepths = new int[16][88];
            clipLeft = new int[16];
            clipRight = new int[16];
            orderIndex = new int[64];
            orderKeys = new int[704];
            orderNodes = new Actor2[64];
            layerRunStart = new int[2][205];
            layerRunEnd = new int[2][205];
            fillArray(layerMaterial, -1);
            shadeTables = new int[baseTextures.length][][];
            shadeCache = new int[baseTextures.length][][];
            frameCounts = new int[baseTextures.length];
            dataDefault = addDataTable(new int[]{0});
            buildTextureShades(dataDefault, -1);
            int[] background;
            fillArray(background = new int[128], -65536);
            dataBackground = addDataTable(background);
            frameBuffer = new int[36080];
            reciprocalTable = new int[512];
            buildReciprocalTable(262144, 167);
            break;
        case 1:
            System.gc();
            cell = loadImage(37);
            buildTextureShades(modelSprites[cell], textureIndexFromEnd(3));
            tile = loadImage(38);
            buildTextureShades(modelSprites[tile], textureIndexFromEnd(4));
            table = loadImage(39);
            buildTextureShades(modelSprites[table], textureIndexFromEnd(5));
            other = loadImage(40);
            buildTextureShades(modelSprites[other], textureIndexFromEnd(6));
            other = loadImage(36);
            buildTextureShades(modelSprites[other], textureIndexFromEnd(7));
            other = loadImage(35);
            buildTextureShades(modelSprites[other], textureIndexFromEnd(7));
            break;
        case 2:
            System.gc();
            cell = loadImage(27);
            buildTextureShades(modelSprites[cell], textureIndexFromEnd(0));
            buildTextureShades(ensureDataLoaded(23), textureIndexFromEnd(0));
            tile = loadImage(28);
            buildTextureShades(modelSprites[tile], textureIndexFromEnd(1));
            buildTextureShades(ensureDataLoaded(24), textureIndexFromEnd(1));
            buildTextureShades(ensureDataLoaded(25), textureIndexFromEnd(1));
            table = loadImage(29);
            buildTextureShades(modelSprites[table], textureIndexFromEnd(2));
            buildTextureShades(ensureDataLoaded(26), textureIndexFromEnd(2));
            break;
        case 3:
            System.gc();
            cell = loadImage(30);
            buildTextureShades(modelSprites[cell], textureIndexFromEnd(7));
            tile = loadImage(31);
            buildTextureShades(modelSprites[tile], textureIndexFromEnd(7));
            table = loadImage(32);
            buildTextureShades(modelSprites[table], textureIndexFromEnd(7));
            other = loadImage(33);
            buildTextureShades(modelSprites[other], textureIndexFromEnd(7));
            other = loadImage(34);
            buildTextureShades(modelSprites[other], textureIndexFromEnd(7));
            initialized = true;
            break;
        default:
            System.gc();

            for(cell = (stage - 100) * textureFlags.length / 8; cell < (stage - 99) * textureFlags.length / 8; ++cell) {
                if ((textureFlags[cell] & 8) != 0) {
                    tile = cellTypes[cell];
                    if (tileSlotFlags[tile] == 0) {
                        loadTile(tile, tile, 65537);
                    }

                    table = tileSlotRef[cellTypes[cell]] - 1;
                    other = cellLinks.length;

                    // reuse the data table of a cell with the same animation whose table holds equal contents
                    while(--other >= 0) {
                        if (cellTypes[other] == -1 || cellLinks[other] == -1) {
                            continue;
                        }

                        if (!(animStart[cell] == animStart[other] && animLength[cell] == animLength[other] && animBase[cell] == animBase[other] && animCount[cell] == animCount[other] && animSpeed[cell] == animSpeed[other])) {
                            continue;
                        }

                        int otherTable = cellLinks[other];
                        boolean same;
                        label3225: {
                            if (baseTextures[table] != null && baseTextures[otherTable] != null) {
                                if (baseTextures[table].length != baseTextures[otherTable].length) {
                                    same = false;
                                    break label3225;
                                }

                                i = baseTextures[table].length;

                                while(--i >= 0) {
                                    if (baseTextures[table][i] != baseTextures[otherTable][i]) {
                                        same = false;
                                        break label3225;
                                    }
                                }
                            } else if (baseTextures[table] != baseTextures[otherTable]) {
                                same = false;
                                break label3225;
                            }

                            same = true;
                        }

                        if (same) {
                            table = cellLinks[other];
                            break;
                        }
                    }

                    cellLinks[cell] = table;
                    buildTextureShades(cellLinks[cell], cell);
                }
            }
            break;
        }

    }

    private static final boolean renderNode(int node, int viewX, int viewZ) {
        if (node == -1) {
            return false;
        } else {
            int n;
            if ((node & 0x8000) != 0) {
                n = node & 0x7fff;
                if (isOccluded(viewLeaf, n)) {
                    return false;
                }

                int leaf = n;
                dirtyFlag = false;
                moveDirty = false;
                pushClipLevel();
                int sector = getLeafSector(leaf);
                int brightness = getBrightness(sector);
                int ceiling = ceilingHeights[sector] << 12;
                int floor = floorHeights[sector] << 12;
                byte ceilingTexture = ceilingTextures[sector];
                byte floorTexture = floorTextures[sector];
                boolean isKind10 = tileKinds[sector] == 10;
                boolean translucentFloor = (textureFlags[floorTexture] & 3) != 0;
                int firstEntry = orderCount;
                n = bucketCounts[leaf];

                while(--n >= 0) {
                    Actor2 actor = actorGrid[leaf][n];
                    if ((actor.flags & 64) == 0) {
                        int[] screenPos = actor.getScreenPos();
                        if (screenPos[2] >= 8192 && screenPos[2] <= 2097152) {
                            actor.draw();
                        }
                    }
                }

                // sort the entries added above by depth
                int endEntry = orderCount;

                for(int pos = endEntry; --pos >= firstEntry; ) {
                    for(n = endEntry; --n >= pos; ) {
                        if (orderKeys[11 * orderIndex[n] + 3 + 2] < orderKeys[11 * orderIndex[pos] + 3 + 2]) {
                            int swap = orderIndex[pos];
                            orderIndex[pos] = orderIndex[n];
                            orderIndex[n] = swap;
                        }
                    }
                }

                setTextureSmoothing(tileKinds[sector] == 3);
                if (isKind10 && translucentFloor) {
                    dirtyFlag = false;
                    byte savedFloorTexture = floorTextures[sector];
                    floorHeights[sector] -= 32;
                    floorTextures[sector] = ceilingTexture;
                    moveDirty = true;
                    beginLayer(0, ceiling, ceilingTexture, brightness);
                    beginLayer(1, floor - 131072, ceilingTexture, brightness);
                    int wall = groupEdgeStart[leaf];

                    for(n = groupEdgeCount[leaf]; --n >= 0; ++wall) {
                        renderWall(leaf, wall);
                    }

                    floorTextures[sector] = savedFloorTexture;
                    floorHeights[sector] += 32;
                } else {
                    beginLayer(0, ceiling, ceilingTexture, brightness);
                    beginLayer(1, floor, floorTexture, brightness);
                    int wall = groupEdgeStart[leaf];

                    for(n = groupEdgeCount[leaf]; --n >= 0; ++wall) {
                        renderWall(leaf, wall);
                    }
                }

                if (!dirtyFlag && clipLevel > 0) {
                    System.arraycopy(clipTop[clipLevel], 0, clipTop[clipLevel - 1], 0, 88);
                    System.arraycopy(clipBottom[clipLevel], 0, clipBottom[clipLevel - 1], 0, 88);
                    System.arraycopy(edgeDepths[clipLevel], 0, edgeDepths[clipLevel - 1], 0, 88);
                    clipLeft[clipLevel - 1] = clipLeft[clipLevel];
                    clipRight[clipLevel - 1] = clipRight[clipLevel];
                    --clipLevel;
                }

                short[] top = clipTop[clipLevel];
                short[] bottom = clipBottom[clipLevel];
                int oldLeft = clipLeft[clipLevel];
                int oldRight = clipRight[clipLevel];
                int left;

                // The open column span is narrowed from both ends. A column counts as closed once
                // its top has reached its bottom. Returning true when the span is
                // empty stops the walk early.
                for(left = clipLeft[clipLevel]; left < 88 && top[left] >= bottom[left]; ++left) {
                }

                clipLeft[clipLevel] = left;
                int right;

                for(right = clipRight[clipLevel]; right > 0 && top[right - 1] >= bottom[right - 1]; --right) {
                }

                clipRight[clipLevel] = right;
                if (left != oldLeft || right != oldRight) {
                    setupCamera(clipLeft[clipLevel], clipRight[clipLevel]);
                }

                if (clipLeft[clipLevel] >= clipRight[clipLevel]) {
                    return true;
                }

                return false;
            } else {
                // The child picked by testEdge is visited first and the other only if the first
                // returns false, so the near side is drawn before the far side.
                n = testEdge(node, viewX, viewZ) ? 0 : 1;
                return !isBoxVisible(node, n) || !renderNode(nodeChildren[(node << 1) + n], viewX, viewZ) ? !isBoxVisible(node, 1 - n) || !renderNode(nodeChildren[(node << 1) + (1 - n)], viewX, viewZ) ? false : true : true;
            }
        }
    }

    public static final void setHold(boolean flash) {
        // Flag 64 stays set until clearHold, which also sets flag 128. flashLevel runs for 1500
        // only when flash is true.
        stateFlags |= 64;
        flashLevel = flash ? 1500 : 0;
        clearMessages();
    }

    private static void clearHold() {
        stateFlags = stateFlags & ~64 | 128;
        flashLevel = 1500;
    }

    private static void loadDataTable(int slot, DataInputStream stream) {
        try {
            baseTextures[slot] = readIntArray(stream);
        } catch (Exception e) {
        }

    }

    private static final int findFreeDataSlot() {
        int slot;
        for(slot = 4; slot < baseTextures.length && baseTextures[slot] != null; ++slot) {
        }

        if (slot < baseTextures.length) {
            return slot;
        } else {
            int[][] old = baseTextures;
            baseTextures = new int[max(baseTextures.length << 1, 1)][];
            System.arraycopy(old, 0, baseTextures, 0, Math.min(old.length, baseTextures.length));
            return baseTextures.length/2;
        }
    }

    private static int addDataTable(int[] table) {
        int slot = findFreeDataSlot();
        baseTextures[slot] = table;
        return slot;
    }

    public static final int ensureDataLoaded(int resourceId) {
        int slot = resourceId - 23;
        if (baseTextures[slot] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(resourceId));
                loadDataTable(slot, stream);
                stream.close();
            } catch (Exception e) {
            }
        }

        return slot;
    }

    public static final void drawSprite(int x, int y, int frame, int texture, int light, boolean mirror) {
        int[] frameBuffer = GameUtil.frameBuffer;
        byte[] bitmap = spriteBitmaps[frame];
        int spriteW = spriteWidths[frame];
        int spriteH = spriteHeights[frame];
        int drawW = spriteW;
        int srcPos = mirror ? (spriteW - 1) * spriteH : 0;
        if (x < 0) {
            drawW += x;
            srcPos = mirror ? (spriteW + x - 1) * spriteH : -x * spriteH;
            x = 0;
        }
        if (x + drawW > 176) {
            drawW = 176 - x;
        }
        int drawH = spriteH;
        if (y + drawH > 205) {
            drawH = 205 - y;
        }
        if (mirror) {
            spriteH = -spriteH;
        }
        int[] palette = getTexture(texture, light);
        int dstPos = x + y * 176;
        int col = drawW;
        while (--col >= 0) {
            int row = drawH;
            while (--row >= 0) {
                byte pixel;
                if ((pixel = bitmap[srcPos++]) != 0) {
                    frameBuffer[dstPos] = palette[pixel];
                }
                dstPos += 176;
            }
            srcPos += spriteH - drawH;
            dstPos += 1 - drawH * 176;
        }
    }

    private static void clearTextureCache() {
        if (shadeCache != null) {
            int length = shadeCache.length;
            while (--length >= 0) {
                // Each built row holds 64 light levels. Rows that were never built are null and
                // are skipped. shadeTables stays, so only the derived palettes get rebuilt.
                int slot = 64;
                while (--slot >= 0) {
                    if (shadeCache[length] != null && shadeCache[length][slot] != null) {
                        shadeCache[length][slot] = null;
                    }
                }
            }
        }
    }

    // Palette of a texture at a light level, with the active effects applied; cached per level.
    private static int[] getTexture(int index, int light) {
        // Selects one of 64 light buckets, so light must lie in 0..65535. For example, 40960 >> 10
        // is 40.
        int bucket = light >> 10;
        // Results are cached per index and bucket and built once. Flag, smoothing and elapsedTime
        // effects therefore stay as built until clearTextureCache runs. Every step below copies
        // before writing, so shadeTables is never altered here.
        if (shadeCache[index][bucket] != null) {
            return shadeCache[index][bucket];
        }
        int[] tex = shadeTables[index][bucket];
        if ((stateFlags & 4) != 0) {
            tex = copyArray(tex, tex.length);
            int mask = (stateFlags & 2) != 0 ? -1 : -65536;
            int pos = tex.length;
            while (--pos >= 0) {
                tex[pos] = blendColor(tex[pos], mask, 32768);
            }
        }
        int anim = frameCounts[index];
        if ((stateFlags & 1) != 0 && !textureSmoothing) {
            tex = copyArray(tex, tex.length);
            int percent = 50 + Math.abs(elapsedTime % 1000 - 500) * 50 / 500;
            int animLen = anim != -1 ? animLength[anim] : 0;
            int animFrom = anim != -1 ? animStart[anim] : -1;
            int idx = tex.length;
            while (--idx >= 0) {
                if (idx >= animFrom && idx < animFrom + animLen) {
                    continue;
                }
                // Keeps only the red channel, scaled by percent, with full alpha. Red 200 at 75
                // percent becomes 150.
                tex[idx] = (tex[idx] >> 16 & 0xff) * percent / 100 << 16 | 0xff000000;
            }
        }
        int count;
        if ((count = anim == -1 ? 0 : animCount[anim]) != 0) {
            int base = animBase[anim];
            int phase = mulFixed(elapsedTime, animSpeed[anim]) / 1000 % count;
            int step = phase - phase % animStep[anim];
            int[] orig = tex;
            tex = copyArray(tex, tex.length);
            for (int n = 0; n < count; n++) {
                tex[base + n] = orig[base + (n + step) % count];
            }
        }
        shadeCache[index][bucket] = tex;
        return tex;
    }

    // Builds 64 light levels of a texture; the animated palette range keeps full brightness.
    private static void buildTextureShades(int index, int frameCount) {
        if (index != -1) {
            if (index >= shadeTables.length) {
                shadeTables = copyArray(shadeTables, index + 1);
                shadeCache = copyArray(shadeCache, index + 1);
                frameCounts = copyArray(frameCounts, index + 1);
            }
            frameCounts[index] = frameCount;
            int anim = frameCount;
            int texture = index;
            int animLen = anim != -1 ? animLength[anim] : 0;
            int animFrom = anim != -1 ? animStart[anim] : -1;
            if (baseTextures[texture] != null) {
                shadeTables[texture] = new int[64][];
                shadeCache[texture] = new int[64][];
                shadeTables[texture][63] = baseTextures[texture];
                int level = 63;
                while (--level >= 0) {
                    int[] base = baseTextures[texture];
                    int[] base1 = base;
                    int[] mip = copyArray(base, base.length);
                    int[] mipOut = mip;
                    int factor = 65536 - (level << 16) / 63;
                    int zero = 0;
                    int[] mip2 = mip;
                    int length = mip.length;
                    while (--length >= 0) {
                        int shaded;
                        if (((shaded = blendColor(mip2[length], 0, factor)) & ~0xffffff) == 0) {
                            shaded = 0;
                        }
                        mip2[length] = shaded;
                    }
                    // min3 keeps the copy inside both arrays when the range runs past their
                    // end.
                    if (animLen != 0) {
                        int[] src;
                        System.arraycopy(src = baseTextures[texture], animFrom, mipOut, animFrom,
                                min3(animLen, src.length - animFrom, mipOut.length - animFrom));
                    }
                    shadeTables[texture][level] = mipOut;
                }
            }
        }
    }

    private static void setTextureSmoothing(boolean smooth) {
        if (smooth != textureSmoothing) {
            resetLayers();
            textureSmoothing = smooth;
            clearTextureCache();
        }
    }

    private static void buildReciprocalTable(int offset, int scale) {
        for (int index = 0; index < 512; index++) {
            // With no falloff (index << 14 at or below offset), the divisor is 65536 >> 2 and the
            // entry is 65536 >> 8 = 256. More falloff lowers it toward 0. max(4, ...) keeps the
            // divisor at least 1 after the shift.
            int value = 1073741824 / (max(4, 65536 + mulFixed(scale, squareFixed(max((index << 14) - offset, 0)))) >> 2);
            reciprocalTable[index] = clamp(value, 0, 65536) >> 8;
        }
    }

    private static int reciprocalScale(int pos, int scale) {
        return reciprocalTable[pos >> 14 & 0x1ff] * (scale >> 8);
    }

    private static final void drawTexturedPolygon(int x1, int scaleA, int x2, int scaleB, int depthA, int depthB,
                                                  int shade, int count, int[] depths, int[] textures, int[] offsets,
                                                  int leftClip, int rightClip) {
        int base = viewPos[1];
        int[] edgeLeftX = GameUtil.edgeLeftX;
        int[] edgeRightX = GameUtil.edgeRightX;
        int[] edgeStepLeft = GameUtil.edgeStepLeft;
        int[] scanRowX = GameUtil.scanRowX;
        int n = count + 1;
        while (--n >= 0) {
            edgeLeftX[n] = (-125 * viewPitch + mulFixed(-125 * (depths[n] - base), scaleA) >> 8) + 26112;
            edgeRightX[n] = (-125 * viewPitch + mulFixed(-125 * (depths[n] - base), scaleB) >> 8) + 26112;
        }
        int spanA = depthA * scaleA;
        int spanB = depthB * scaleB;
        int newX;
        if ((newX = max(x1, clipLeft[clipLevel])) != x1) {
            int stepX = (newX - x1 << 16) / (x2 - x1);
            int m = count + 1;
            while (--m >= 0) {
                edgeLeftX[m] = lerpFixed(edgeLeftX[m], edgeRightX[m], stepX);
            }
            spanA = lerpFixed(spanA, spanB, stepX);
            scaleA = lerpFixed(scaleA, scaleB, stepX);
            x1 = newX;
        }
        if (x1 < x2) {
            int clampedRight;
            if ((clampedRight = min(x2, clipRight[clipLevel])) != x2) {
                int stepR = (x2 - clampedRight << 16) / (x2 - x1);
                int m2 = count + 1;
                while (--m2 >= 0) {
                    edgeRightX[m2] = lerpFixed(edgeRightX[m2], edgeLeftX[m2], stepR);
                }
                spanB = lerpFixed(spanB, spanA, stepR);
                scaleB = lerpFixed(scaleB, scaleA, stepR);
                x2 = clampedRight;
            }
            if (x2 > x1) {
                int span = x2 - x1;
                int m3 = count + 1;
                while (--m3 >= 0) {
                    edgeStepLeft[m3] = (edgeRightX[m3] - edgeLeftX[m3]) / span;
                }
                int spanStepA = (spanB - spanA) / span;
                int scaleStepA = (scaleB - scaleA) / span;
                int t = count;
                while (--t >= 0) {
                    if (textures[t] != -1) {
                        int texId = textures[t];
                        int cellType = cellTypes[texId];
                        faceTextureData[t] = spriteBitmaps[cellType];
                        faceWidth[t] = spriteWidths[cellType];
                        faceShift[t] = log2(spriteHeights[cellType]);
                        faceMask[t] = faceWidth[t] - 1 << 16 | 0xffff;
                        faceOffset[t] = cellLinks[texId];
                        offsets[t] += base * -16 - layerOffsetY[texId];
                    }
                }
                int first;
                for (first = 0; first < count && textures[first] != -1; first++) {
                }
                int last;
                for (last = count; last > 0 && textures[last - 1] != -1; last--) {
                }
                short[] topRow = clipTop[clipLevel];
                short[] bottomRow = clipBottom[clipLevel];
                int[] depthRow = edgeDepths[clipLevel];
                while (--span >= 0) {
                    short top = topRow[x1];
                    short bottom = bottomRow[x1];
                    int m4 = count + 1;
                    while (--m4 >= 0) {
                        scanRowX[m4] = clamp(edgeLeftX[m4] >> 8, top, bottom);
                        edgeLeftX[m4] += edgeStepLeft[m4];
                    }
                    if (leftClip != -1 && scanRowX[0] > top) {
                        addLayerSpan(0, x1, top, scanRowX[0]);
                    }
                    int recip = 1073741824 / (scaleA >> 2);
                    int q = count;
                    while (--q >= 0) {
                        if (textures[q] != -1 && scanRowX[q + 1] > scanRowX[q]) {
                            byte cellFlag = textureFlags[textures[q]];
                            int dst = (x1 << 1) + scanRowX[q] * 176;
                            int scaledU = mulFixed(spanA, recip);
                            int tex = textures[q];
                            int srcU = scaledU - layerOffsetX[tex] & faceMask[q];
                            int uStep = recip * -16 / -125;
                            int srcV = offsets[q] + uStep * (scanRowX[q] - 102 - (-125 * viewPitch >> 16));
                            int[] palette = getTexture(faceOffset[q], reciprocalScale(recip, shade));
                            int len = scanRowX[q + 1] - scanRowX[q];
                            byte[] bitmap = faceTextureData[q];
                            int shift = faceShift[q];
                            int ti = srcU >> 16 << shift;
                            int tv = srcV << 16 - shift;
                            int tvStep = uStep << 16 - shift;
                            int sh = 32 - shift;
                            if ((cellFlag & 3) == 0) {
                                while (--len >= 0) {
                                    frameBuffer[dst + 1] = frameBuffer[dst] = palette[bitmap[ti + (tv >>> sh)]];
                                    dst += 176;
                                    tv += tvStep;
                                }
                                continue;
                            }
                            // Translucent column: average with what is already drawn.
                            while (--len >= 0) {
                                int blend = (frameBuffer[dst] >> 1 & ~0x808080) + (palette[bitmap[ti + (tv >>> sh)]] >> 1 & ~0x808080);
                                frameBuffer[dst] = blend;
                                frameBuffer[dst + 1] = blend;
                                dst += 176;
                                tv += tvStep;
                            }
                        }
                    }
                    if (rightClip != -1 && bottom > scanRowX[count]) {
                        addLayerSpan(1, x1, scanRowX[count], bottom);
                    }
                    // Only pass 0 narrows the open window and stores recip, which drawScaledSprite
                    // compares sprite depth against.
                    if (renderPass == 0) {
                        topRow[x1] = maxShort(topRow[x1], (short) scanRowX[first]);
                        bottomRow[x1] = minShort(bottomRow[x1], (short) scanRowX[last]);
                        depthRow[x1] = recip;
                    }
                    spanA += spanStepA;
                    scaleA += scaleStepA;
                    x1++;
                }
            }
        }
    }

    // Projects one wall and draws its visible sections.
    private static void renderWall(int sector, int wall) {
        short link;
        if ((link = edgeRegions[wall]) != -1) {
            int v1 = edgeVertices[wall << 1] << 1;
            int v2 = edgeVertices[(wall << 1) + 1] << 1;
            short ax = vertices[v1];
            short ay = vertices[v1 + 1];
            short bx = vertices[v2];
            short by = vertices[v2 + 1];
            // Skip walls facing away from the camera.
            if (((viewPos[0] >> 12) - ax) * (ay - by) <= (ay - (viewPos[2] >> 12)) * (bx - ax)) {
                byte sideIndex = cellSides[wall];
                short face = link == -1 ? -1 : tileLinks[(link << 1) + sideIndex];
                int depthA = (ax * camera[2] + ay * camera[8] >> 4) + camera[11];
                int depthB = (bx * camera[2] + by * camera[8] >> 4) + camera[11];
                if (depthA >= 8192 || depthB >= 8192) {
                    int lateralA = (ax * camera[0] + ay * camera[6] >> 4) + camera[9];
                    int lateralB = (bx * camera[0] + by * camera[6] >> 4) + camera[9];
                    int texU1;
                    int texU2 = (texU1 = face == -1 ? 0 : linkLengthsB[wall] + depthTable[face]) + linkLengthsA[wall];
                    // Clip the wall against the near plane.
                    if (depthA < 8192) {
                        int fraction = divFixed(8192 - depthA, depthB - depthA);
                        depthA = 8192;
                        lateralA = lerpFixed(lateralA, lateralB, fraction);
                        texU1 = lerpFixed(texU1, texU2, fraction);
                    }
                    if (depthB < 8192) {
                        int fraction = divFixed(8192 - depthB, depthA - depthB);
                        depthB = 8192;
                        lateralB = lerpFixed(lateralB, lateralA, fraction);
                        texU2 = lerpFixed(texU2, texU1, fraction);
                    }
                    int recipA = 1073741824 / (depthA >> 2);
                    int screenA;
                    if ((screenA = (mulFixed(lateralA * 62, recipA) >> 16) + 44) < clipRight[clipLevel]) {
                        int recipB = 1073741824 / (depthB >> 2);
                        int screenB;
                        if ((screenB = (mulFixed(lateralB * 62, recipB) >> 16) + 44) > clipLeft[clipLevel] && screenA < screenB) {
                            int obj;
                            int light = getBrightness(obj = link == -1 ? getLeafSector(sector) : cellPoints[face]);
                            int heightA1 = ceilingHeights[obj] << 12;
                            int heightA2 = floorHeights[obj] << 12;
                            byte planeTexA = ceilingTextures[obj];
                            byte planeTexB = floorTextures[obj];
                            short backFace;
                            if ((backFace = link == -1 ? -1 : tileLinks[(link << 1) + 1 - sideIndex]) == -1) {
                                backFace = face;
                            }
                            int backObj = backFace == -1 ? obj : cellPoints[backFace];
                            int heightB1 = ceilingHeights[backObj] << 12;
                            int heightB2 = floorHeights[backObj] << 12;
                            int segments = 0;
                            polyX[0] = heightA1;
                            if (heightB1 < heightA1) {
                                int tex;
                                if ((tex = faceTypeA[face]) != -1 && (textureFlags[tex] & 4) != 0 && (tileFlags[link] & 0x1000) != 0) {
                                    tex++;
                                }
                                int anchor = (dataBytes[link] & 8) != 0 ? heightA1 : heightB1;
                                int offset = (mapTag[face] << 16) + anchor * 16;
                                faceVOffset[0] = offset;
                                faceTextureId[0] = tex;
                                segments++;
                                polyX[1] = max(heightB1, heightA2);
                            }
                            int mid;
                            if ((mid = max(heightA2, heightB2)) < heightB1) {
                                if (face != -1) {
                                    int tex;
                                    if ((tex = faceTypeC[face]) != -1 && (textureFlags[tex] & 4) != 0 && (tileFlags[link] & 0x1000) != 0) {
                                        tex++;
                                    }
                                    int anchor = (dataBytes[link] & 0x10) != 0 ? heightA2 : heightA1;
                                    int offset = (mapTag[face] << 16) + anchor * 16;
                                    faceVOffset[segments] = offset;
                                    faceTextureId[segments] = tex;
                                } else {
                                    faceVOffset[segments] = 0;
                                    faceTextureId[segments] = -1;
                                }
                                segments++;
                                polyX[segments] = mid;
                            }
                            if (heightA2 < heightB2) {
                                int tex;
                                if ((tex = faceTypeB[face]) != -1 && (textureFlags[tex] & 4) != 0 && (tileFlags[link] & 0x1000) != 0) {
                                    tex++;
                                }
                                int anchor = (dataBytes[link] & 0x10) != 0 ? heightA1 : heightB2;
                                int offset = (mapTag[face] << 16) + anchor * 16;
                                faceVOffset[segments] = offset;
                                faceTextureId[segments] = tex;
                                segments++;
                                polyX[segments] = heightA2;
                            }
                            int queued = 0;
                            byte planeFlags = textureFlags[planeTexB];
                            if (renderPass == 0) {
                                if ((planeFlags & 3) != 0) {
                                    planeTexB = -1;
                                }
                                if (moveDirty || (planeFlags & 3) != 0) {
                                    queueWall(sector, wall);
                                    queued = 1;
                                }
                            } else if ((planeFlags & 3) == 0) {
                                planeTexB = -1;
                            } else {
                                beginLayer(1, heightA2, planeTexB, light);
                            }
                            if (renderPass == 1) {
                                planeTexA = -1;
                            }
                            int seg = segments;
                            while (--seg >= 0) {
                                if (faceTextureId[seg] != -1) {
                                    byte segFlags = textureFlags[faceTextureId[seg]];
                                    if (renderPass == 0) {
                                        if ((segFlags & 3) != 0) {
                                            if (queued == 0) {
                                                queueWall(sector, wall);
                                                queued = 1;
                                            }
                                            faceTextureId[seg] = -1;
                                        }
                                        continue;
                                    }
                                    if ((segFlags & 3) == 0) {
                                        faceTextureId[seg] = -1;
                                    }
                                }
                            }
                            drawTexturedPolygon(screenA, recipA, screenB, recipB, texU1, texU2, light, segments,
                                    polyX, faceTextureId, faceVOffset, planeTexA, planeTexB);
                        }
                    }
                }
            }
        }
    }

    private static void drawScaledSprite(int ax, int ay, int bx, int by, int z, int ua, int unused, int ub, int vSpan,
                                     int frame, int[] palette) {
        int[] frameBuffer = GameUtil.frameBuffer;
        int x1c = clamp(ax, 0, 176);
        int x2c;
        if ((x2c = clamp(bx, 0, 176)) != x1c) {
            int y1c = clamp(ay, 0, 205);
            int y2c;
            if ((y2c = clamp(by, 0, 205)) != y1c) {
                int sa = ub - (bx - x1c) * (ub - ua) / (bx - ax);
                int sb = vSpan - (by - y1c) * vSpan / (by - ay);
                int ea = ua + (x2c - ax) * (ub - ua) / (bx - ax);
                int eb = (y2c - ay) * vSpan / (by - ay);
                int tw = spriteWidths[frame];
                int th = spriteHeights[frame];
                int ta = sa * (tw - 1);
                int tb = ea * (tw - 1);
                int tc = sb * (th - 1);
                int td = eb * (th - 1);
                int stepU = (tb - ta) / (x2c - x1c);
                int stepV = (td - tc) / (y2c - y1c);
                byte[] bitmap = spriteBitmaps[frame];
                short[] topRows = clipTop[clipLevel];
                short[] bottomRows = clipBottom[clipLevel];
                short[] topRowsPrev = clipTop[max(clipLevel - 1, 0)];
                short[] bottomRowsPrev = clipBottom[max(clipLevel - 1, 0)];
                int[] depthRow = edgeDepths[clipLevel];
                int uCur = ta;
                int curX = x1c;
                int count = x2c - x1c;
                while (--count >= 0) {
                    int srcPos = (tc >> 16) + (uCur >> 16) * th << 16;
                    int row = curX / 2;
                    int rowTop;
                    int rowBottom;
                    if (z >= depthRow[row]) {
                        rowTop = topRows[row];
                        rowBottom = bottomRows[row];
                    } else {
                        rowTop = topRowsPrev[row];
                        rowBottom = bottomRowsPrev[row];
                    }
                    int yFrom = y1c;
                    int yTo = y2c;
                    if (yFrom < rowTop) {
                        srcPos += stepV * (rowTop - yFrom);
                        yFrom = rowTop;
                    }
                    if (yTo > rowBottom) {
                        yTo = rowBottom;
                    }
                    int dstPos = curX + yFrom * 176;
                    int span = yTo - yFrom;
                    while (--span >= 0) {
                        byte pixel;
                        if ((pixel = bitmap[srcPos >> 16]) != 0) {
                            frameBuffer[dstPos] = palette[pixel];
                        }
                        dstPos += 176;
                        srcPos += stepV;
                    }
                    curX++;
                    uCur += stepU;
                }
            }
        }
    }

    private static void drawVerticalEdge(int x, int y1, int y2, int color) {
        if (x < 0 || x >= 176) {
            return;
        }
        int[] frameBuffer = GameUtil.frameBuffer;
        int yTop = clamp(y1, 0, 204);
        int yBottom = clamp(y2, 0, 204);
        int pos = x + yTop * 176;
        int count = yBottom - yTop + 1;
        while (--count >= 0) {
            frameBuffer[pos] = color;
            pos += 176;
        }
    }

    // Fills one row of the 176x205 pixel buffer between two clamped columns
    private static void fillRow(int startX, int endX, int row, int color) {
        if (row < 0 || row >= 205)
            return;
        int[] buf = frameBuffer;
        startX = clamp(startX, 0, 175);
        endX = clamp(endX, 0, 175);
        int o = startX + row * 176;
        int n = endX - startX + 1;
        for (--n; n >= 0; --n)
            buf[(o++)] = color;
    }

    // Queues a sprite draw entry; each entry takes 11 ints in orderKeys
    public static final void addSprite(Actor2 actor, int frame, int palette, int[] pos, int width, int height, boolean mirror, int light) {
        dirtyFlag = true;
        // Grows when orderIndex is full. orderKeys and orderNodes double with it so that they keep
        // 11 ints and one actor for every slot of orderIndex.
        if (orderCount >= orderIndex.length) {
            orderIndex = copyArray(orderIndex, orderIndex.length << 1);
            orderKeys = copyArray(orderKeys, orderKeys.length << 1);
            orderNodes = resize(orderNodes, orderNodes.length << 1);
        }
        orderIndex[orderCount] = orderCount;
        // Entry layout: 0 kind (3 with useAlpha, else 0; markers use 2), 1 frame, 2 palette, 3-5
        // pos, 6 width, 7 height, 8 mirror flag, 9 light, 10 clip level.
        orderKeys[orderCount * 11 + 0] = useAlpha ? 3 : 0;
        orderKeys[orderCount * 11 + 1] = frame;
        orderKeys[orderCount * 11 + 2] = palette;
        orderKeys[orderCount * 11 + 3 + 0] = pos[0];
        orderKeys[orderCount * 11 + 3 + 1] = pos[1];
        orderKeys[orderCount * 11 + 3 + 2] = pos[2];
        orderKeys[orderCount * 11 + 6 + 0] = width;
        orderKeys[orderCount * 11 + 6 + 1] = height;
        orderKeys[orderCount * 11 + 8] = mirror ? 1 : 0;
        orderKeys[orderCount * 11 + 9] = light;
        orderKeys[orderCount * 11 + 10] = clipLevel;
        orderNodes[orderCount] = actor;
        orderCount++;
    }

    // Queues a type-2 entry (no sprite) into the draw order
    private static void queueWall(int right, int left) {
        dirtyFlag = true;
        if (orderCount >= orderIndex.length) {
            orderIndex = copyArray(orderIndex, orderIndex.length << 1);
            orderKeys = copyArray(orderKeys, orderKeys.length << 1);
            orderNodes = resize(orderNodes, orderNodes.length << 1);
        }
        orderIndex[orderCount] = orderCount;
        orderKeys[orderCount * 11 + 0] = 2;
        orderKeys[orderCount * 11 + 2] = right;
        orderKeys[orderCount * 11 + 1] = left;
        // Markers are queued one clip level below clipLevel, while sprite entries take its
        // current value.
        orderKeys[orderCount * 11 + 10] = clipLevel - 1;
        orderCount++;
    }

    // Switches a floor layer to new parameters, flushing what was queued before
    private static void beginLayer(int index, int height, int material, int shade) {
        // height is kept in layerHeight, material in layerMaterial and shade in layerShade. flushLayer reads
        // them back as the plane height, the material index and the shade.
        if (height != layerHeight[index] || shade != layerShade[index] || material != layerMaterial[index]) {
            flushLayer(index);
            layerHeight[index] = height;
            layerShade[index] = shade;
            layerMaterial[index] = material;
            fillArray(layerRunStart[index], 88);
            fillArray(layerRunEnd[index], -1);
            spanFrom[index] = 205;
            spanTo[index] = 0;
        }
    }

    /**
     * Adds column to rows rowFrom up to but not including rowTo. Each row holds one run of
     * half-width columns [layerRunStart, layerRunEnd) in 0..87. A column touching either end of the
     * run extends it; otherwise everything queued is drawn first and the row restarts as a
     * one-column run.
     */
    private static void addLayerSpan(int index, int column, int rowFrom, int rowTo) {
        int[] runStart = layerRunStart[index];
        int[] runEnd = layerRunEnd[index];
        spanFrom[index] = min(spanFrom[index], rowFrom);
        spanTo[index] = max(spanTo[index], rowTo);
        int row = rowFrom;
        int n = rowTo - rowFrom;
        for (--n; n >= 0; ++row, --n) {
            if (column == runEnd[row]) {
                runEnd[row]++;
            } else if (column == runStart[row] - 1) {
                runStart[row]--;
            } else {
                // An empty row (runEnd not above runStart) is restarted without drawing. After a flush, the
                // queued row range starts again at this row.
                if (runEnd[row] > runStart[row]) {
                    flushLayer(index);
                    spanFrom[index] = row;
                    spanTo[index] = rowTo;
                }
                runStart[row] = column;
                runEnd[row] = column + 1;
            }
        }
    }

    private static void resetLayers() {
        flushLayer(0);
        layerMaterial[0] = -1;
        flushLayer(1);
        layerMaterial[1] = -1;
    }

    // Draws the queued spans of a floor layer with perspective texture mapping, each texel two pixels wide
    private static void flushLayer(int layer) {
        if (layerMaterial[layer] != -1) {
            int z = layerHeight[layer] - viewPos[1];
            int shade = layerShade[layer];
            int material = layerMaterial[layer];
            byte mode = textureFlags[material];
            int texture = cellTypes[material];
            byte[] pix = spriteBitmaps[texture];
            int palette = cellLinks[material];
            int texW = spriteWidths[texture];
            int shift = log2(spriteHeights[texture]);
            int rotSin = sinFixed(viewYaw) >> 8;
            int rotCos = cosFixed(viewYaw) >> 8;
            int x = spanFrom[layer];
            int n = spanTo[layer] - spanFrom[layer];
            while (--n >= 0) {
                int x0 = layerRunStart[layer][x];
                int x1 = layerRunEnd[layer][x];
                layerRunStart[layer][x] = 88;
                layerRunEnd[layer][x] = -1;
                int count;
                int depth;
                // Empty rows are skipped, and so are rows whose depth term is zero (row 102 when
                // viewPitch is 0), which keeps divFixed from receiving a zero divisor.
                if ((count = x1 - x0) > 0 && (depth = (x - 102) * -524 - viewPitch) != 0) {
                    int dx = divFixed(z, depth) >> 8;
                    int minusX;
                    // The column offset from the middle column 44 is scaled by distance, rotated
                    // by the viewYaw angle and shifted by cameraInverse[9] and [11].
                    int cx = (minusX = (x0 - 44) * dx / 62) * rotSin + dx * rotCos + cameraInverse[9];
                    int cy = minusX * -rotCos + dx * rotSin + cameraInverse[11];
                    int u = cx * 16 - layerOffsetX[material];
                    int v = cy * -16 - layerOffsetY[material];
                    int stepX = rotSin * 16 * dx / 62;
                    int stepY = rotCos * 16 * dx / 62;
                    int[] colors = getTexture(palette, reciprocalScale(dx << 8, shade));
                    int offset = x * 176 + (x0 << 1);
                    int[] pixels = frameBuffer;
                    if ((mode & 3) != 0) {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 16 - shift;
                        int stepYFrac = stepY << 16 - shift;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        while (--count >= 0) {
                            // 50% blend with what is already on screen
                            int blended = (pixels[offset] >> 1 & ~0x808080)
                                    + (colors[pix[coord >>> 32 - shift | coord >> 8 - shift & texW - 1 << shift]] >> 1 & ~0x808080);
                            pixels[offset] = blended;
                            pixels[offset + 1] = blended;
                            offset += 2;
                            coord += step;
                        }
                    } else if (texW == 64 && shift == 6) {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 10;
                        int stepYFrac = stepY << 10;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        while (--count >= 0) {
                            pixels[offset + 1] = pixels[offset] = colors[pix[coord >>> 26 | coord >> 2 & 0xfc0]];
                            offset += 2;
                            coord += step;
                        }
                    } else {
                        int uInt = u >> 8;
                        int stepXInt = stepX >> 8;
                        int vFrac = v << 16 - shift;
                        int stepYFrac = stepY << 16 - shift;
                        int coord = vFrac & ~0xffff | uInt & 0xffff;
                        int step = stepYFrac & ~0xffff | stepXInt & 0xffff;
                        while (--count >= 0) {
                            pixels[offset + 1] = pixels[offset] = colors[pix[coord >>> 32 - shift | coord >> 8 - shift & texW - 1 << shift]];
                            offset += 2;
                            coord += step;
                        }
                    }
                }
                x++;
            }
        }
    }

    private static void readTile(int slot, DataInputStream data, int type) throws IOException {
        data.readInt();
        spriteWidths[slot] = data.readUnsignedShort();
        spriteHeights[slot] = data.readUnsignedShort();
        spriteBitmaps[slot] = new byte[spriteWidths[slot] * spriteHeights[slot]];
        int ts = findFreeDataSlot();
        loadDataTable(ts, new DataInputStream(data));
        tileSlotRef[slot] = ts + 1;
        if ((type & 0x10000) != 0) {
            for (ts = 0; ts < spriteHeights[slot]; ts++) {
                for (int y = 0; y < spriteWidths[slot]; y++) {
                    spriteBitmaps[slot][y * spriteHeights[slot] + ts] = data.readByte();
                }
            }
        } else {
            data.readFully(spriteBitmaps[slot]);
        }
    }

    private static void loadTile(int slot, int index, int type) {
        try {
            DataInputStream data = new DataInputStream(openStream(extraResourceFiles[index]));
            // Pixels are read only when type bit 1 is set. tileSlotFlags takes type only after reading
            // succeeds; any exception returns with it unchanged.
            if ((type & 0x1) != 0) {
                readTile(slot, data, type);
            }
            tileSlotFlags[slot] = type;
            data.close();
        } catch (Exception e) {
            return;
        }
    }

    // Stores a bitmap transposed (column-major) in the first free slot from 59 on, growing the tables when full
    private static int addTile(int w, int h, byte[] data, int tableSlot) {
        int i;
        // Slots below 59 are never handed out here. A slot counts as free when its tileSlotFlags is 0.
        if ((i = 59) < tileSlotFlags.length) {
            for (; i < tileSlotFlags.length && tileSlotFlags[i] != 0; i++) {
                ;
            }
        }
        int slot;
        if (i < tileSlotFlags.length) {
            slot = i;
        } else {
            tileSlotFlags = copyArray(tileSlotFlags, tileSlotFlags.length << 1);
            spriteWidths = copyArray(spriteWidths, spriteWidths.length << 1);
            spriteHeights = copyArray(spriteHeights, spriteHeights.length << 1);

            byte[][] tmpB = spriteBitmaps;
            byte[][] tmp = new byte[spriteBitmaps.length << 1][];
            System.arraycopy(tmpB, 0, tmp, 0, Math.min(tmpB.length, tmp.length));
            spriteBitmaps = tmp;

            tileSlotRef = copyArray(tileSlotRef, tileSlotRef.length << 1);
            slot = tileSlotFlags.length >> 1;
        }

        tileSlotFlags[slot] = 1;
        spriteWidths[slot] = w;
        spriteHeights[slot] = h;
        // tableSlot + 1 so that 0 means no data slot, as in readTile.
        tileSlotRef[slot] = tableSlot + 1;
        spriteBitmaps[slot] = new byte[data.length];

        for (i = 0; i < spriteHeights[slot]; i++) {
            for (int x = 0; x < spriteWidths[slot]; x++) {
                spriteBitmaps[slot][x * spriteHeights[slot] + i] = data[i * spriteWidths[slot] + x];
            }
        }
        return slot;
    }

    public static final int getTileWidth(int index) {
        return spriteWidths[index];
    }

    public static final int getTileHeight(int index) {
        return spriteHeights[index];
    }

    private static void releaseTile(int slot) {
        spriteBitmaps[slot] = null;
        if ((tileSlotFlags[slot] & 1) != 0 && tileSlotRef[slot] != 0) {
            baseTextures[tileSlotRef[slot] - 1] = null;
            tileSlotRef[slot] = 0;
        }
        tileSlotFlags[slot] = 0;
    }

    /**
     * Wraps text to width w and splits it at newlines, keeping the shown height at most h. Only
     * non-null lines add a lineSpacing to totalHeight. scrollOffset restarts at 0. textMode 4 draws
     * from the left edge, and any other mode centres.
     */
    private static void initText(String text, int w, int h, int flags) {
        textWidth = w;
        textFont = loadFont(44);
        lineFonts = computeLineFonts(wrappedLines = splitLines(wrapText(text, textFont, textWidth), '\n'));
        int totalH = 0;
        for (int i = 0; i < wrappedLines.length; i++) {
            if (wrappedLines[i] != null) {
                totalH += lineSpacing;
            }
        }
        totalHeight = totalH;
        textHeight = min(h, totalHeight);
        scrollOffset = 0;
        textMode = flags;
    }

    private static void drawText(Graphics g, int x, int y, boolean unused) {
        drawTextLines(g, x, y, false, 0);
    }

    /**
     * scrollOffset is a 16.16 line index whose integer part picks the top line, and lineSpacing must
     * be non-zero. A positive amount goes to the top visible line and a negative one, negated, to
     * the bottom line. Null lines are skipped without advancing y.
     */
    private static void drawTextLines(Graphics g, int x, int y, boolean doClip, int amount) {
        if (doClip) {
            g.setClip(x, y, textWidth, textHeight);
        }
        int topLine = scrollOffset >> 16;
        int bottomIndex = min(wrappedLines.length, topLine + textHeight / lineSpacing);
        int i;
        for (i = topLine; i < bottomIndex; ++i) {
            String s;
            if ((s = wrappedLines[i]) != null) {
                int lines = amount > 0 && i == topLine ? amount : amount < 0 && i == bottomIndex - 1 ? -amount : 0;
                if (textMode == 4) {
                    drawMarkup(textFont, g, s, x, y, lines, lineFonts[i]);
                } else {
                    // centred, snapped down to the character grid
                    int lx = x + (textWidth - markupWidth(textFont, s)) / 2;
                    drawMarkup(textFont, g, s, lx - lx % cellWidth, y, lines, lineFonts[i]);
                }
                y += lineSpacing;
            }
        }
        if (doClip) {
            g.setClip(0, 0, 176, 205);
        }
    }

    /**
     * Returns a line count in the same 16.16 form as scrollOffset, e.g. totalHeight 120 with
     * lineSpacing 12 gives 10 << 16 = 655360.
     */
    private static int textMaxScroll() {
        return (totalHeight << 16) / lineSpacing;
    }

    private static int textViewHeight() {
        return (textHeight << 16) / lineSpacing;
    }

    /**
     * Releases the previously shown slot unless menuSlot[0] is -1, then records the new one. A
     * non-zero mask is stored in transitionMask and starts transitionDuration and transitionTimer at 500 with
     * transitionMode 1; zero clears all four.
     */
    private static void showSlot(int slot, int mask) {
        int ticks = mask != 0 ? 500 : 0;
        if (menuSlot[0] != -1) {
            releaseSlot(menuSlot[0]);
        }
        menuSlot[0] = slot;
        if (mask != 0) {
            transitionMask = mask;
            transitionDuration = ticks;
            transitionTimer = ticks;
            transitionMode = 1;
        } else {
            transitionMask = mask;
            transitionDuration = 0;
            transitionTimer = 0;
            transitionMode = 0;
        }
    }

    /**
     * Every number passed to startTransition after 18 has a case in the menu == 18 branch below.
     */
    private static void onMenuCommand(int menu, int cmd) {
        if (menu == 3) {
            mainMenuSelection = getSelectedIndex();
            if (cmd == 1) {
                if (currentPhase() != 0) {
                    startTransition(18, 254, 8);
                } else {
                    startTransition(18, 267, 8);
                }
            } else if (cmd == 2) {
                startTransition(18, 252, 8);
            } else if (cmd == 3) {
                startTransition(18, 250, 12);
            } else if (cmd == 4) {
                startTransition(18, 251, 12);
            } else if (cmd == 17) {
                startTransition(18, 282, 12);
            } else {
                startTransition(18, 253, 8);
            }
        } else if (menu == 17) {
            startTransition(18, 280, 8);
        } else if (menu == 12) {
            if (cmd == 14) {
                stopAllSounds();
                instance.destroyApp(false);
                instance.notifyDestroyed();
            } else {
                startTransition(18, 255, 8);
            }
        } else if (menu == 6) {
            if (cmd == 16) {
                saveSettings();
                pendingAction = 0;
                
                if (missionInPlay != 0) {
                    startTransition(18, 261, 8);
                    
                } else {
                    startTransition(18, 255, 8);
                
                }
                return;
            }
            if (cmd == 42) {
                toggleSound();
                buildOptionsMenu();
                return;
            }
            if (cmd == 44) {
                vibrationEnabled = !vibrationEnabled;
                buildOptionsMenu();
                vibrate();
                return;
            }
            if (cmd == 45) {
                loadStrings((languageIndex + 1) % 5);
                buildOptionsMenu();
            }
        } else if (menu == 7) {
            startTransition(18, 256, 8);
        } else if (menu == 8) {
            startTransition(18, 256, 8);
        } else if (menu == 15) {
            startLevelAt(0);
        } else if (menu == 16) {
            mainMenuSelection = 0;
            startTransition(18, 255, 12);
        } else if (menu == 5) {
            if (cmd >= 100) {
                startLevelAt(cmd - 100);
            } else {
                startTransition(18, 255, 8);
            }
        } else if (menu == 0) {
            loadStrings(cmd - 51);
            saveSettings();
            startTransition(18, 41, 8);
        } else if (menu == 1) {
            if (cmd != 16) {
                loadStrings(cmd - 51);
            }
            startTransition(18, 252, 8);
        } else if (menu == 4) {
            pauseMenuSelection = getSelectedIndex();
            if (cmd == 10 || cmd == 0) {
                pauseMenuSelection = 0;
                startTransition(18, 258, 13);
            } else if (cmd == 7) {
                startTransition(18, 213, 12);
            } else if (cmd == 6) {
                startTransition(18, 265, 12);
            } else if (cmd == 2) {
                startTransition(18, 252, 8);
            } else if (cmd == 3) {
                startTransition(18, 259, 12);
            } else if (cmd == 16) {
                pauseMenuSelection = 0;
                startTransition(18, 260, 8);
            }
        } else if (menu == 10) {
            startTransition(18, 262, 8);
        } else if (menu == 13) {
            startTransition(18, 266, 8);
        } else if (menu == 14) {
            startTransition(18, 262, 8);
        } else if (menu == 2) {
            if (cmd == 14) {
                toggleSound();
            }
            startTransition(18, 255, 8);
        } else if (menu == 9) {
            if (cmd == 14) {
                startTransition(18, 214, 12);
            } else {
                startTransition(18, 262, 8);
            }
        } else if (menu == 18) {
            if (cmd == 255) {
                openMainMenu(8);
            } else if (cmd == 256) {
                openMainMenu(12);
            } else if (cmd == 261) {
                openPauseMenu(8);
            } else if (cmd == 262) {
                openPauseMenu(12);
            } else if (cmd == 257) {
                openPauseMenu(13);
            } else if (cmd == 212) {
                loadMission();
            } else if (cmd == 213) {
                restartLevel();
            } else if (cmd == 214) {
                missionInPlay = 0;
                resetGame(4);
            } else if (cmd == 215) {
                completeMission();
            } else if (cmd == 41) {
                openConfirmDialog(2, strings[55], 9);
            } else if (cmd == 263) {
                int slot = createScreen(0);
                int screen = createList(0);
                int[] ids = new int[5];
                for (int l = 0; l < 5; ++l) {
                    ids[l] = l + 51;
                }
                setListItems(languageNames, ids);
                setListIndex(screen, languageIndex);
                setChildSlot(slot, screen);
                showSlot(slot, 13);
            } else if (cmd == 250) {
                openHelpScreen(7);
            } else if (cmd == 259) {
                openHelpScreen(10);
            } else if (cmd == 260) {
                openConfirmDialog(9, strings[56], 8);
            }else if (cmd == 251) {
                int slot = createScreen(8);
                titleBarVisible = false;
                String[] titles = {
                    strings[49], strings[50]};
                String[] pages = {
                    strings[51], strings[52]};
                setChildSlot(slot, createTabbedText(titles, pages, 4));
                setSoftKey(slot, 1, 16);
                showSlot(slot, 8);
            }else if (cmd == 252) {
                int slot = createScreen(6);
                optionsMenuList = createList(6);
                buildOptionsMenu();
                setListIndex(optionsMenuList, 0);
                setChildSlot(slot, optionsMenuList);
                setSoftKey(slot, 1, 16);
                showSlot(slot, 8);
            } else if (cmd == 253) {
                openConfirmDialog(12, strings[57], 8);
            } else if (cmd == 254) {
                int slot = createScreen(5);
                int screen = createList(5);
                String[] titles = new String[13];
                int[] ids = new int[13];
                int k = 0;
                // All 13 stages are listed when cheatToggles[2] is set. Otherwise the list runs up to
                // the stage after currentPhase(), capped at 13; phase 2 lists 3.
                int topStage = cheatToggles[2] ? 13 : min(currentPhase() + 1, 13);
                for (int i = 0; i < topStage; ++i) {
                    titles[k] = new StringBuffer().append(i + 1).append(". ").append(new String[]{
                        strings[0],
                        strings[1],
                        strings[2],
                        strings[3],
                        getString(4),
                        getString(5),
                        getString(6),
                        getString(7),
                        getString(8),
                        getString(9),
                        getString(10),
                        getString(11),
                        getString(12),
                        getString(13)}
                        [i]).toString();
                    ids[k++] = i + 100;
                }
                String[] shown = new String[k];
                System.arraycopy(titles, 0, shown, 0, Math.min(titles.length, k));
                setListItems(shown, copyArray(ids, k));
                setChildSlot(slot, screen);
                setSoftKey(slot, 1, 16);
                showSlot(slot, 8);
            } else if (cmd == 258) {
                paused = false;
                openGameScreen(2);
            } else if (cmd == 264) {
                openMessageScreen(13);
            } else if (cmd == 265) {
                openMessageScreen(14);
            } else if (cmd == 266) {
                // missionWon saves the campaign. Otherwise, without missionFailed, slot 2 is cleared
                // and the main menu opens; with missionFailed, the level is reset instead.
                if (missionWon) {
                    completeMission();
                } else if (!missionFailed) {
                    endScriptWait(2, null);
                    paused = false;
                    openGameScreen(2);
                } else {
                    restartLevel();
                }
            } else if (cmd == 267) {
                int slot = createScreen(15);
                titleBarVisible = false;
                setChildSlot(slot, createTextBox(expandPlaceholders(getString(44))));
                setSoftKey(slot, 0, 11);
                showSlot(slot, 8);
            } else if (cmd == 282) {
                queueCommand(65536);
                queueCommand(65537);
                queueCommand(65538);
                queueCommand(8);
                openLoadingScreen(1, 8);
            } else if (cmd == 281) {
                int slot = createScreen(17);
                setTitleBarVisible(false);
                int screen = allocSlot(6);
                slotParents[screen] = 17;
                pageScroll = 0;
                pageScrollTarget = 0;
                pageText = getString(185);
                wrappedLines = null;
                leftHighlight = 0;
                pageIndex = 0;
                setChildSlot(slot, screen);
                setSoftKey(slot, 1, 10);
                showSlot(slot, 8);
            } else if (cmd == 280) {
                releaseImage(0);
                releaseImage(1);
                releaseImage(2);
                System.gc();
                queueCommand(4);
                openLoadingScreen(1, 8);
            }
        }
    }

    private static void updateSlot(int slot) {
        switch (uiSlotTypes[slot]) {
            case 1:
                {
                    if (!paused && !isTransitioning()) {
                        if (missionWon) {
                            startTransition(18, 215, 2);
                        } else if (missionFailed) {
                            startTransition(18, 213, 2);
                        } else {
                            if (mode == 0) {
                                // Translate the pressed keys into the controlled actor's input bits.
                                int keys = 0;
                                if (player.getOwner().targetId != -1) {
                                    if ((tileFlags[player.getOwner().targetId] & 0xa000) == 32768) {
                                        keys = 512;
                                    }
                                    if ((GameCanvas.keyState & 0x10) != 0) {
                                        keys = 512;
                                    }
                                }
                                if ((player.getOwner().targetId == -1 || (tileFlags[player.getOwner().targetId] & 0xa000) != 0) && (GameCanvas.keyState & 0x10) != 0) {
                                    keys |= 0x100;
                                }
                                if ((GameCanvas.keyState & 0x800) != 0) {
                                    keys |= 0x800;
                                }
                                if ((GameCanvas.keyState & 4) != 0) {
                                    keys |= 0x40;
                                }
                                if ((GameCanvas.keyState & 8) != 0) {
                                    keys |= 0x80;
                                }
                                if ((GameCanvas.keyState & 1) != 0) {
                                    keys |= 1;
                                }
                                if ((GameCanvas.keyState & 2) != 0) {
                                    keys |= 2;
                                }
                                if ((GameCanvas.keyState & 0x20) != 0) {
                                    keys |= 4;
                                }
                                if ((GameCanvas.keyState & 0x40) != 0) {
                                    keys |= 8;
                                }
                                if ((GameCanvas.keyState & 0x80) != 0) {
                                    keys |= 0x10;
                                }
                                if ((GameCanvas.keyState & 0x100) != 0) {
                                    keys |= 0x20;
                                }
                                getPlayer().getOwner().setOrders(keys);
                            }
                            if ((stateFlags & 0x30) == 0 && (scriptDelay -= getFrameStep()) <= 0) {
                                scriptDelay = 0;
                                if (pendingScript != 0) {
                                    int script = pendingScript;
                                    pendingScript = 0;
                                    startScript(script);
                                }
                            }
                            int trigger = 32;
                            while (--trigger >= 0) {
                                if (runningScripts[trigger] != -1) {
                                    if (waitTypes[trigger] != 0 && waitTimers[trigger] >= 0) {
                                        waitTimers[trigger] -= getFrameStep();
                                        if (waitTimers[trigger] < 0) {
                                            waitTypes[trigger] = 0;
                                            waitTargets[trigger] = null;
                                            waitTimers[trigger] = -1;
                                        }
                                    }
                                    runScript(trigger);
                                }
                            }
                            int channel = slotCount;
                            while (--channel >= 0) {
                                if (slotTypes[channel] != 0) {
                                    updateMechanism(channel);
                                }
                            }
                            // Update a copy so actors may be added or removed while updating.
                            if (actorBuffer == null || actorBuffer.length < actorCount) {
                                actorBuffer = new Actor2[actorCount];
                            }
                            System.arraycopy(actors, 0, actorBuffer, 0, actorCount);
                            Actor2[] buffer = actorBuffer;
                            int index = actorCount;
                            while (--index >= 0) {
                                Actor2 actor;
                                if (((actor = buffer[index]).flags & 0x20) == 0) {
                                    actor.update();
                                }
                            }
                            tickCount++;
                        }
                    }
                    elapsedTime += GameCanvas.getFrameTime();
                    int layer = layerCount;
                    while (--layer >= 0) {
                        if ((textureFlags[layer] & 8) != 0) {
                            int offsetX = flowX[layer] / 1000 * elapsedTime;
                            layerOffsetX[layer] = offsetX - offsetX % layerStepX[layer];
                            int offsetY = flowZ[layer] / 1000 * elapsedTime;
                            layerOffsetY[layer] = offsetY - offsetY % layerStepY[layer];
                        }
                    }
                    if ((stateFlags & 0x10) != 0) {
                        fadeLevel = min(fadeLevel + GameCanvas.getFrameTime(), 1000);
                    }
                    if ((stateFlags & 0x20) != 0 && (fadeLevel = max(fadeLevel - GameCanvas.getFrameTime(), 0)) == 0) {
                        stateFlags &= ~0x20;
                    }
                    if ((stateFlags & 0x40) != 0) {
                        flashLevel = min(flashLevel + GameCanvas.getFrameTime(), 1500);
                    }
                    if ((stateFlags & 0x80) != 0 && (flashLevel = max(flashLevel - GameCanvas.getFrameTime(), 0)) == 0) {
                        stateFlags &= ~0x80;
                    }
                    // Drop the oldest message once it has been shown for its duration.
                    if (visibleMessageCount > 0 && messageTimers[0] >= 400 && (messageTimers[0] += GameCanvas.getFrameTime()) >= 400 + messageDurations[0] + 200) {
                        System.arraycopy(messageTexts, 1, messageTexts, 0, 7);
                        System.arraycopy(messageFonts, 1, messageFonts, 0, 7);
                        System.arraycopy(messageTimers, 1, messageTimers, 0, 7);
                        System.arraycopy(messageDurations, 1, messageDurations, 0, 7);
                        visibleMessageCount--;
                        if (--messageCount == 0) {
                            endScriptWait(3, null);
                        }
                    }
                    if (visibleMessageCount > 0) {
                        if (messageTimers[visibleMessageCount - 1] < 400) {
                            if ((messageTimers[visibleMessageCount - 1] += GameCanvas.getFrameTime()) >= 400) {
                                messageTimers[visibleMessageCount - 1] = 400;
                                visibleMessageCount = min3(visibleMessageCount + 1, messageCount, 2);
                            }
                        } else if (visibleMessageCount < 2) {
                            visibleMessageCount = min(visibleMessageCount + 1, messageCount);
                        }
                    } else {
                        visibleMessageCount = min(visibleMessageCount + 1, messageCount);
                    }
                    healthFlashTime = max(0, healthFlashTime - GameCanvas.getFrameTime());
                    return;
                }
            case 2:
                {
                    listTime += GameCanvas.getFrameTime();
                    if (getScrollDirection() != 0) {
                        if (getScrollDirection() == 1) {
                            if (inRange(listScroll += 131072 * GameCanvas.getFrameTime() / 1000, listIndex << 16, (listIndex << 16) + 131072 * GameCanvas.getFrameTime() / 1000)) {
                                listScroll = listIndex << 16;
                            }
                            if (getVisibleRowCount() == 1) {
                                listTop = listScroll >> 16;
                                return;
                            }
                            while (listScroll > listTop + getVisibleRowCount() - 2 << 16) {
                                listTop++;
                            }
                        } else if (getScrollDirection() == -1) {
                            if (inRange(listScroll -= 131072 * GameCanvas.getFrameTime() / 1000, (listIndex << 16) - 131072 * GameCanvas.getFrameTime() / 1000, listIndex << 16)) {
                                listScroll = listIndex << 16;
                            }
                            if (getVisibleRowCount() == 1) {
                                listTop = listScroll >> 16;
                                return;
                            }
                            while (listScroll >> 16 < listTop + 1) {
                                listTop--;
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    if (childSlots[slot] != -1) {
                        updateSlot(childSlots[slot]);
                    }
                    return;
                }
            case 4:
                {
                    if (textScrollable && textScroll == textScrollTarget) {
                        int maxScroll = textMaxScroll() - textViewHeight();
                        if (GameCanvas.keyState == 1) {
                            textScrollTarget = clamp(textScrollTarget - 65536, 0, maxScroll);
                        } else if (GameCanvas.keyState == 2) {
                            textScrollTarget = clamp(textScrollTarget + 65536, 0, maxScroll);
                        }
                    }
                    int step = 196608 * GameCanvas.getFrameTime() / 1000;
                    if (textScroll < textScrollTarget) {
                        textScroll = min(textScroll + step, textScrollTarget);
                        return;
                    }
                    if (textScroll > textScrollTarget) {
                        textScroll = max(textScroll - step, textScrollTarget);
                    }
                    return;
                }
            case 5:
                commandTime += GameCanvas.getFrameTime();
                if (!isTransitioning() && queueHead != queueTail) {
                    dispatchCommand(commandQueue[queueHead]);
                    processedCount++;
                    queueHead = (queueHead + 1) % 128;
                }
                return;
            case 6:
                {
                    if (pageImages[pageIndex] == -1) {
                        if (pageScrollable && pageScroll == pageScrollTarget) {
                            int maxScroll = textMaxScroll() - textViewHeight();
                            if (GameCanvas.keyState == 1) {
                                pageScrollTarget = clamp(pageScrollTarget - 65536, 0, maxScroll);
                            } else if (GameCanvas.keyState == 2) {
                                pageScrollTarget = clamp(pageScrollTarget + 65536, 0, maxScroll);
                            }
                        }
                        int step = 196608 * GameCanvas.getFrameTime() / 1000;
                        if (pageScroll < pageScrollTarget) {
                            pageScroll = min(pageScroll + step, pageScrollTarget);
                        } else if (pageScroll > pageScrollTarget) {
                            pageScroll = max(pageScroll - step, pageScrollTarget);
                        }
                    }
                    int decay = (GameCanvas.getFrameTime() << 16) / 300;
                    leftHighlight = max(leftHighlight - decay, 0);
                    rightHighlight = max(rightHighlight - decay, 0);
                    break;
                }
            default:
                break;
        }
    }

    private static void notifyParent(int slot, int command) {
        onMenuCommand(slotParents[slot], command);
    }

    private static void drawLoading(Graphics graphics) {
        if (loadingStyle == 0) {
            int filled = queueLength > 0 ? processedCount * progressWidth / queueLength : 0;
            drawRect(graphics, 0, 0, 176, 205, 16777215);
            drawImage(ensureImageLoaded(3), graphics, 88, 102, 3);
            int x = progressX;
            int y = progressY;
            int width = progressWidth;
            // Frame of the progress bar.
            graphics.setColor(491968);
            graphics.drawLine(x - 1, y - 2, x + width + 1, y - 2);
            graphics.drawLine(x - 1, y + 6 + 1, x + width + 1, y + 6 + 1);
            graphics.drawLine(x - 2, y, x - 2, y + 6);
            graphics.drawLine(x + width + 2, y, x + width + 2, y + 6);
            graphics.drawLine(x - 1, y - 1, x + width + 1, y - 1);
            graphics.drawLine(x - 1, y - 1, x - 1, y + 6);
            graphics.setColor(7785976);
            graphics.drawLine(x, y + 6, x + width, y + 6);
            graphics.drawLine(x + width + 1, y, x + width + 1, y + 6);
            graphics.setColor(173033);
            graphics.fillRect(x, y, filled + 1, 6);
            graphics.setColor(16777215);
            graphics.fillRect(x + filled + 1, y, width - filled, 6);
            return;
        }
        if (loadingStyle == 1) {
            int filled = queueLength > 0 ? processedCount * dotCount / queueLength : 0;
            drawBackground(graphics);
            int font = loadFont(44);
            int x = dotX;
            int done = filled;
            while (--done >= 0) {
                drawChar(font, graphics, fractionChars[0], x, dotY, 20);
                x += cellWidth;
            }
            if (filled < dotCount) {
                drawChar(font, graphics, fractionChars[1], x, dotY, 20);
                x += cellWidth;
            }
            int remaining = dotCount - filled - 1;
            while (--remaining >= 0) {
                drawChar(font, graphics, fractionChars[2], x, dotY, 20);
                x += cellWidth;
            }
        }
    }

    /**
     * The gameplay slot. The active scene's camera is set, the level is walked front to back from
     * the root of its tree into the frame buffer, then the queued see-through walls and sprites are
     * drawn back to front and the weapon over them. The buffer goes on screen with the HUD, the
     * message lines and the fades over it.
     */
    private static void drawGame(Graphics graphics) {
        // The camera sets flags 2 and 4 again each frame, and palettes built with last frame's
        // effects are dropped.
        stateFlags &= ~6;
        controlled.placeCamera();
        clearTextureCache();
        // A frame starts on clip level 0 with every half-width column open from row 0 to 205.
        clipLevel = 0;
        clipLeft[0] = 0;
        clipRight[0] = 88;
        for (int column = 0; column < 88; column++) {
            clipTop[0][column] = 0;
            clipBottom[0][column] = 205;
            edgeDepths[0][column] = 0;
        }
        orderCount = 0;
        renderPass = 0;
        renderNode(nodeCount - 1, viewPos[0], viewPos[2]);
        resetLayers();
        renderPass = 1;
        for (int n = orderCount; --n >= 0; ) {
            int entry = orderIndex[n] * 11;
            // Each entry is drawn in the clip window of the level it was queued on.
            clipLevel = orderKeys[entry + 10];
            if (orderKeys[entry] == 2) {
                renderWall(orderKeys[entry + 2], orderKeys[entry + 1]);
            } else {
                // The entry holds the camera-space top-left corner, the world width and height,
                // the frame, its palette, the mirror flag and the light. Scale 125 and centre 88,
                // 102 as in drawHud, with the pitch offset of the walls.
                int z = orderKeys[entry + 5];
                int x = (divFixed(125 * orderKeys[entry + 3], z) >> 16) + 88;
                int y = (-125 * viewPitch >> 16) + 102 - (divFixed(125 * orderKeys[entry + 4], z) >> 16);
                boolean mirror = orderKeys[entry + 8] != 0;
                drawScaledSprite(x, y, x + (divFixed(125 * orderKeys[entry + 6], z) >> 16), y + (divFixed(125 * orderKeys[entry + 7], z) >> 16), z,
                        mirror ? 65536 : 0, 0, mirror ? 0 : 65536, 65536, orderKeys[entry + 1],
                        getTexture(orderKeys[entry + 2], reciprocalScale(z, orderKeys[entry + 9])));
            }
        }
        resetLayers();
        getPlayer().getOwner().behavior.render();
        graphics.drawRGB(frameBuffer, 0, 176, 0, 0, 176, 205, false);
        drawHud(graphics);
        // Up to two message lines under the HUD, each sliding in from the right in its first
        // 400 ms.
        int font = loadFont(45);
        for (int line = 0; line < visibleMessageCount; line++) {
            drawMarkup(font, graphics, messageTexts[line], lerpFixed(176, 5, (min(messageTimers[line], 400) << 16) / 400),
                    33 + line * lineSpacing, 0, messageFonts[line]);
        }
        // A scene runs between two black bars that grow with fadeLevel (0 to 1000); flashLevel (0
        // to 1500) fades the view out and in like the menu fade.
        int bar = fadeLevel * 24 / 1000;
        drawRect(graphics, 0, 0, 176, bar, 0);
        drawRect(graphics, 0, 205 - bar, 176, bar, 0);
        drawFade(graphics, (flashLevel << 16) / 1500);
    }

    /**
     * Draws the visible rows of the list from listTop, one lineSpacing apart under the title, with
     * a bar behind the row at listScroll, so the bar slides while the list scrolls to listIndex.
     * Rows past the end wrap to the start, as the selection does.
     */
    private static void drawList(Graphics graphics) {
        int top = textAreaTop + listPadding;
        int x = (176 - listWidth) / 2;
        drawRect(graphics, x, top + ((listScroll - (listTop << 16)) * lineSpacing >> 16), listWidth, lineSpacing, 10053154);
        int font = loadFont(45);
        for (int row = 0; row < getVisibleRowCount(); row++) {
            drawString(font, graphics, listLabels[wrap(listTop + row, 0, listLabels.length)], 88, top + row * lineSpacing, 17);
        }
    }

    private static int createList(int parent) {
        listLabels = null;
        listValues = null;
        listIcons = null;
        listIndex = 0;
        listScroll = 0;
        listTop = 0;
        listTime = 0;
        int slot = allocSlot(2);
        slotParents[slot] = parent;
        return slot;
    }

    private static int getVisibleRowCount() {
        return min(visibleRows, listLabels.length);
    }

    private static void setListItems(String[] labels, int[] values) {
        listLabels = labels;
        listValues = values;
    }

    private static void setListIndex(int slot, int index) {
        listScroll = (listIndex = clamp(index, 0, listValues.length - 1)) << 16;
        while (listScroll > listTop + getVisibleRowCount() - 2 << 16) {
            listTop++;
        }
    }

    private static int getSelectedIndex() {
        return wrap(listIndex, 0, listValues.length);
    }

    private static void selectListItem(int index) {
        if (listLabels.length > 1) {
            listIndex = index;
        }
    }

    private static boolean onListKey(int slot, int key) {
        if (key == 0) {
            notifyParent(slot, listValues[wrap(listIndex, 0, listValues.length)]);
            return true;
        }
        return false;
    }

    // 1 while the list scrolls down towards the selection, -1 while it scrolls up, else 0.
    private static int getScrollDirection() {
        int distance;
        if ((distance = listScroll - (listIndex << 16)) < 0) {
            return 1;
        }
        if (distance > 0) {
            return -1;
        }
        return 0;
    }

    private static void drawPage(int slot, Graphics graphics) {
        if (pageImages[pageIndex] != -1) {
            drawImage(ensureImageLoaded(pageImages[pageIndex]), graphics, 88, 102, 3);
            return;
        }
        if (wrappedLines == null) {
            int height = tabbedViewHeight;
            initText(pageText, fullTextWidth, height, 1);
            if (pageScrollable = textViewHeight() < textMaxScroll()) {
                initText(pageText, narrowTextWidth, height, 1);
            }
        }
        int y = snapToCellY(pageAreaTop + (pageAreaHeight - textHeight) / 2);
        int origin = marginX - marginX % cellWidth;
        scrollOffset = pageScrollTarget;
        if (pageScroll != pageScrollTarget) {
            drawTextLines(graphics, origin, y, false, pageScroll - pageScrollTarget);
        } else {
            drawText(graphics, origin, y, false);
        }
        if (pageScrollable) {
            int barStart = pageScrollTarget * (textHeight - 1 - 2) / textMaxScroll();
            int barEnd = (pageScrollTarget + textViewHeight()) * (textHeight - 1 - 2) / textMaxScroll();
            drawScrollBar(graphics, y, textHeight, barStart, barEnd, 0);
        }
    }

    private static int createTextBox(String text) {
        String[] texts = {text};
        return createTabbedText(null, texts, 4);
    }

    private static int createTabbedText(String[] titles, String[] texts, int anchor) {
        int slot = allocSlot(4);
        tabTitles = titles;
        tabTexts = texts;
        textAnchor = anchor;
        selectTab(0);
        return slot;
    }

    private static void selectTab(int tab) {
        boolean tabbed = tabTitles != null && tabTitles.length > 1;
        tabIndex = tab;
        textScroll = 0;
        textScrollTarget = 0;
        int height = tabbed ? tabbedViewHeight : titleBarVisible ? titledViewHeight : plainViewHeight;
        initText(tabTexts[tab], fullTextWidth, height, textAnchor);
        // Lay out again with room for the scroll bar when the text does not fit.
        if (textScrollable = textViewHeight() < textMaxScroll()) {
            initText(tabTexts[tab], narrowTextWidth, height, textAnchor);
        }
    }

    private static void drawText(Graphics graphics) {
        int transition = transitionProgress();
        boolean tabbed = tabTitles != null && tabTitles.length > 1;
        int panelX = 176 - panelWidth;
        int snappedPanelX = panelX - panelX % cellWidth;
        if (transition > 32768) {
            int x = lerpFixed(snappedPanelX, -panelWidth, transition * 2 - 65536);
            drawRect(graphics, x, 0, panelWidth, 205, 16759620);
            graphics.setClip(0, 0, max(1, x), 205);
        }
        int areaTop = textAreaTop;
        int height = textHeight;
        int areaHeight = textAreaHeight;
        if (tabbed) {
            String title = tabTitles[tabIndex];
            int tabCount = tabTitles.length;
            if (title != null) {
                int font;
                int titleWidth = stringWidth(font = loadFont(45), title);
                int leftImage = ensureImageLoaded(12);
                int middleImage = ensureImageLoaded(14);
                int rightImage = ensureImageLoaded(13);
                int rightX = 176 - getUiImageWidth(rightImage);
                int middleWidth = getUiImageWidth(middleImage);
                drawImage(leftImage, graphics, 0, 0, 20);
                for (int x = getUiImageWidth(leftImage); x < rightX; x += middleWidth) {
                    drawImage(middleImage, graphics, x, 0, 20);
                }
                drawImage(rightImage, graphics, rightX, 0, 20);
                // The first tab takes the pixels left over by the division.
                int tabWidth = (140 - tabCount + 1) / tabCount;
                int firstTabWidth = 140 - tabCount + 1 - (tabCount - 1) * tabWidth;
                int tab = 0;
                int tabEnd = firstTabWidth + 18;
                while (tab < tabCount) {
                    if (tab < tabCount - 1) {
                        drawLine(graphics, tabEnd, 19, tabEnd, 20, 1380357);
                    }
                    if (tab == tabIndex) {
                        int width = tab == 0 ? firstTabWidth : tabWidth;
                        drawRect(graphics, tabEnd - width, 19, width, 1, 16759620);
                        drawRect(graphics, tabEnd - width, 20, width, 1, 10053154);
                    }
                    tab++;
                    tabEnd += tabWidth + 1;
                }
                drawString(font, graphics, title, (176 - titleWidth) / 2, 3, 20);
            }
            areaTop = tabbedAreaTop;
            height = areaHeight = tabbedAreaHeight;
        } else if (!titleBarVisible) {
            areaTop = pageAreaTop;
            areaHeight = pageAreaHeight;
        }
        int y = snapToCellY(areaTop + (areaHeight - height) / 2);
        int origin = marginX - marginX % cellWidth;
        scrollOffset = textScrollTarget;
        if (textScroll != textScrollTarget) {
            drawTextLines(graphics, origin, y, false, textScroll - textScrollTarget);
        } else {
            drawText(graphics, origin, y, false);
        }
        if (textScrollable) {
            int barStart = textScrollTarget * (textHeight - 1 - 2) / textMaxScroll();
            int barEnd = (textScrollTarget + textViewHeight()) * (textHeight - 1 - 2) / textMaxScroll();
            if (transition > 0 && transition <= 32768) {
                drawScrollBar(graphics, lerpFixed(y, 0, transition << 1), lerpFixed(textHeight, 205, transition << 1), barStart, barEnd, transition << 1);
            } else {
                drawScrollBar(graphics, y, textHeight, barStart, barEnd, transition);
            }
        } else if (transition > 0 && transition <= 32768) {
            int panelY = lerpFixed(102, 0, transition << 1);
            int panelHeight = lerpFixed(0, 205, transition << 1);
            drawRect(graphics, snappedPanelX, panelY, panelWidth, panelHeight, 16759620);
        }
        graphics.setClip(0, 0, 176, 205);
        if (tabbed) {
            drawSoftKey(graphics, 11, 4);
        }
    }

    private static int createScreen(int parent) {
        int slot = allocSlot(3);
        // Both soft keys start unset as -1.
        softKeys[slot][1] = -1;
        softKeys[slot][0] = -1;
        childSlots[slot] = -1;
        slotParents[slot] = parent;
        titleBarVisible = true;
        return slot;
    }

    private static void setTitleBarVisible(boolean visible) {
        titleBarVisible = visible;
    }

    private static void drawScreen(int slot, Graphics graphics) {
        drawBackground(graphics);
        if (childSlots[slot] != -1) {
            drawState(childSlots[slot], graphics);
        }
        if (titleBarVisible) {
            int leftImage = ensureImageLoaded(9);
            int rightImage = ensureImageLoaded(10);
            int middleImage = ensureImageLoaded(11);
            int barProgress = transitionProgressFor(4);
            int barY = lerpFixed(0, -getUiImageHeight(leftImage), barProgress);
            for (int x = 0; x < 176; x += getUiImageWidth(middleImage)) {
                drawImage(middleImage, graphics, x, barY, 20);
            }
            drawImage(leftImage, graphics, 0, barY, 20);
            drawImage(rightImage, graphics, 176, barY, 24);
            int titleImage = ensureImageLoaded(4);
            int titleProgress = transitionProgressFor(4);
            drawImage(titleImage, graphics, 88, lerpFixed(marginX, -getUiImageHeight(titleImage), titleProgress), 17);
        }
        if (softKeys[slot][0] != -1) {
            drawSoftKey(graphics, softKeys[slot][0], 4);
        }
        if (softKeys[slot][1] != -1) {
            drawSoftKey(graphics, softKeys[slot][1], 8);
        }
    }

    private static boolean onScreenKey(int slot, int key) {
        if (!isTransitioning()) {
            if (childSlots[slot] != -1 && handleKeyAction(childSlots[slot], key)) {
                return true;
            }
            if (softKeys[slot][key] != -1) {
                notifyParent(slot, softKeys[slot][key]);
            }
        }
        return true;
    }

    private static void setSoftKey(int slot, int key, int command) {
        softKeys[slot][key] = command;
    }

    private static void setChildSlot(int slot, int child) {
        if (childSlots[slot] != -1) {
            releaseSlot(childSlots[slot]);
            childSlots[slot] = -1;
        }
        childSlots[slot] = child;
    }

    /** Takes the first free UI slot, marks it with its type and returns it. */
    private static int allocSlot(int type) {
        int slot = 0;
        while (uiSlotTypes[slot] != 0) {
            slot++;
        }
        uiSlotTypes[slot] = type;
        return slot;
    }

    /** Frees a UI slot; a screen frees its child with it. */
    private static void releaseSlot(int slot) {
        if (uiSlotTypes[slot] == 3 && childSlots[slot] != -1) {
            releaseSlot(childSlots[slot]);
        }
        uiSlotTypes[slot] = 0;
    }

    private static void drawState(int slot, Graphics graphics) {
        switch (uiSlotTypes[slot]) {
            case 1:
                drawGame(graphics);
                return;
            case 2:
                drawList(graphics);
                return;
            case 3:
                drawScreen(slot, graphics);
                return;
            case 4:
                drawText(graphics);
                return;
            case 5:
                drawLoading(graphics);
                return;
            case 6:
                drawPage(slot, graphics);
                return;
            default:
                return;
        }
    }

    /** Soft key 0 (left) or 1 (right); true when the slot used it. */
    private static boolean handleKeyAction(int slot, int key) {
        switch (uiSlotTypes[slot]) {
            case 1:
                // Either soft key in play opens the pause menu.
                startTransition(18, 257, 13);
                return true;
            case 2:
                return onListKey(slot, key);
            case 3:
                return onScreenKey(slot, key);
            default:
                return false;
        }
    }

    /** A key pressed on the slot on screen; keyCode is the Canvas key code. */
    private static void onKeyPressed(int slot, int keyCode) {
        int mask = GameCanvas.mapKeyToMask(keyCode);
        switch (uiSlotTypes[slot]) {
            case 2:
                if (mask == 1) {
                    selectListItem(wrap(listIndex - 1, 0, listLabels.length));
                } else if (mask == 2) {
                    selectListItem(wrap(listIndex + 1, 0, listLabels.length));
                } else if (mask == 0x10) {
                    onListKey(slot, 0);
                }
                return;
            case 3:
                if (childSlots[slot] != -1) {
                    onKeyPressed(childSlots[slot], keyCode);
                }
                return;
            case 4:
                if (tabTitles != null && tabTitles.length > 1 && (mask == 4 || mask == 8)) {
                    selectTab(wrap(tabIndex + (mask == 4 ? -1 : 1), 0, tabTitles.length));
                }
                return;
            case 6:
                if (mask == 4 || mask == 8) {
                    pageIndex = wrap(pageIndex + (mask == 4 ? -1 : 1), 0, pageImages.length);
                    pageScroll = 0;
                    pageScrollTarget = 0;
                    wrappedLines = null;
                }
                return;
            default:
                return;
        }
    }

    /** Fills the whole screen with the grid image 5 and puts the bottom bar, image 7, under it. */
    private static void drawBackground(Graphics graphics) {
        int tile = ensureImageLoaded(5);
        for (int y = 0; y < 205; y += getUiImageHeight(tile)) {
            for (int x = 0; x < 176; x += getUiImageWidth(tile)) {
                drawImage(tile, graphics, x, y, 20);
            }
        }
        drawImage(ensureImageLoaded(7), graphics, 0, 205, 36);
    }

    /** Draws the icon of a soft-key command (sheet 15, one cell each) in the left or right corner. */
    private static void drawSoftKey(Graphics graphics, int command, int anchor) {
        int sheet = requireSheet(15);
        int cell = command - 10 - (command > 12 ? 1 : 0);
        int x = anchor == 8 ? 176 - marginX - getCellWidth(sheet) : marginX;
        drawCell(sheet, graphics, cell, x, 205 - 1 - getCellHeight(sheet));
    }

    /** The panel on the right of a text, with its thumb from thumbStart to thumbEnd below y. */
    private static void drawScrollBar(Graphics graphics, int y, int height, int thumbStart, int thumbEnd, int progress) {
        int x = 176 - panelWidth - (176 - panelWidth) % cellWidth;
        drawRect(graphics, x, y, panelWidth, height, 16759620);
        if (progress == 0) {
            drawRect(graphics, x + 1, y + 1 + thumbStart, panelWidth - 2, thumbEnd - thumbStart, 10053154);
        }
    }

    private static int snapToCellX(int x) {
        return x - x % cellWidth;
    }

    private static int snapToCellY(int y) {
        return y - y % lineSpacing;
    }
}
