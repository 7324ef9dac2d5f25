import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends MIDlet {
   private static GameUtil instance;
   static GameCanvas canvas;
   private static int activity;
   /**
    * Three fields per image share one array: the header word at index, the width at index + 23 and
    * the height at index + 46, for the 23 slots of images. A header of 0 means not loaded.
    */
   private static int[] imgData = new int[69];
   private static Image[] images = new Image[23];
   private static int[] fontData = new int[12];
   private static final byte[][] fontGlyphWidths = new byte[3][];
   private static final byte[][] dataChunks = new byte[3][];
   private static String[] labels = null;
   // quarter sine wave in 16.16 fixed point, 64 steps from 0 to 90 degrees
   private static final int[] sineTable = new int[]{0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
      20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
      41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
      57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
      64826, 65043, 65220, 65358, 65457, 65516, 65536};
   private static final byte[] soundStates = new byte[4];
   private static final Object[] soundPlayers = new Object[4];
   private static int soundCount;
   private static final short[][] fontGlyphOffsets = new short[3][];
   private static final byte[][] fontGlyphMap = new byte[3][];
   private static int[] layerSteps = new int[]{1, 1, 1, 1, 1, 8, 8, 1};
   private static int[] layerCounts = new int[]{6, 2, 3, 4, 3, 21, 21, 11};
   private static final int[] eventQueue = new int[48];
   private static int eventCount;
   /**
    * The order of these codes matches the six messages in drawFrame, the three toggles in flags4
    * and the code numbers tested in handleKey.
    */
   private static final String[] cheatCodes = new String[]{"NOMORECRY", "CANTSEEME", "WHOSDAMAN", "SCRIPT", "LETMEOUT", "DISABLEALARM"};
   private static int cheatIndex = 0;
   private static int lastLevel = -1;
   private static final int[] keyBuffer2 = new int[2];
   private static final boolean[] flags4 = new boolean[3];
   private static final int[] dataBuffer = new int[6];
   private static int currentSlot = -1;
   private static int alarmTicks;
   private static int commandSource;
   private static int commandValue;
   private static int bandEnd;
   private static int fadeTarget;
   private static int actionState;
   private static int busyCounter;
   private static int selectedIndex = -1;
   private static boolean selectionLocked;
   private static final int[] menuActions = new int[]{1, 2, 3, 4, 17, 5};
   private static final int[] menuTargets = new int[]{0, 7, 6, 2, 3, 16};
   private static final int[] fontResourceIds = new int[]{42, 44, 45};
   private static int scrollX;
   private static int scrollY;
   private static int scrollMinX;
   private static int scrollMinY;
   private static int scrollMaxX;
   private static int scrollMaxY;
   private static int[] scriptStack = new int[128];
   private static int scriptStackTop;
   private static int scriptPc;
   private static int scriptLength;
   private static int scriptResult;
   private static String[] RSC_FILES = new String[]{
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
   private static String[] STR_LANGS = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
   private static int language;
   private static boolean audioEnabled;
   private static boolean videoEnabled;
   private static int rsrcOffset = -1;
   private static DataInputStream rsrc;
   private static int[] rsrcIDs;
   private static int rsrcCount;
   public static final int[] fastVect = new int[3];
   public static int defcon;
   public static int nextLoadLevel;
   private static int sceneState;
   public static final int[] keyStates = new int[12];
   private static int[] prevKeyStates = new int[12];
   private static int keysPressed;
   private static int musicOn2;
   private static int sceneId;
   private static int nextSceneId = 0;
   private static int sceneTimer;
   private static short[][] meshVertices;
   private static short[][] meshFaces;
   private static int[][] meshNormals;
   private static int[] projectedX;
   private static int[] projectedY;
   static int frameCount;
   static Entity mainEntity;
   private static int entityIndex;
   private static Entity targetEntity;
   static Entity cameraEntity;
   private static int viewX;
   private static int viewY;
   private static int viewZ;
   private static int viewAngle;
   private static int viewPitch;
   private static int viewDistance;
   private static int viewWidth;
   private static int viewHeight;
   private static int viewCenterX;
   private static int viewCenterY;
   private static int clipLeft;
   private static int clipRight;
   private static int clipTop;
   private static final int[] brownPalette = new int[]{9594149, 5059859, 16756800, 9594149};
   private static final int[] bluePalette = new int[]{2445970, 1256269, 4252671};
   private static final int[] bluePaletteExt = new int[]{2445970, 1256269, 4252671, 2989747};
   private static final int[] redPalette = new int[]{13631488, 9437184};
   private static String[] dialogLines;
   private static int[] dialogX;
   private static int[] dialogY;
   private static int[] dialogColors;
   private static int dialogCount;
   private static int dialogIndex;
   private static int dialogTimer;
   private static int dialogScroll;
   public static byte[] mapTypes;
   public static short[] mapHeights;
   public static short[] mapFlags;
   private static byte[] mapTextures;
   private static byte[] mapShades;
   private static short[] mapLinks;
   private static short[] mapOffsets;
   private static int mapSize;
   private static byte[] mapVisibility;
   private static int[] cellX;
   private static int[] cellY;
   public static int[] cellZ;
   private static int[] cellFlags;
   public static int[] cellColors;
   private static int[] vertexX;
   private static int[] vertexY;
   private static int[] vertexZ;
   private static int[] screenX;
   private static int[] screenY;
   private static int[] depth;
   private static int[] faceOrder;
   private static int[] faceDepth;
   private static int[] faceColors;
   private static int[] lightDir = new int[3];
   private static int[] lightColor = new int[3];
   public static Random random = new Random();
   private static final int[] tileImageIds = new int[]{71, 70, 71, 70, 72, 70, 72, 70, 71, 72, 70, 70, 70, 72, 72};
   private static boolean mapLoaded;
   public static int bonusTimer;
   private static int score;
   private static int lives;
   private static int health;
   private static int maxHealth;
   private static int ammo;
   private static Actor[] actors;
   private static int actorCount;
   private static boolean paused2;
   public static boolean gameOver;
   private static boolean levelComplete;
   private static int levelIndex;
   private static Entity[] entities;
   private static int entityCount;
   private static int entityCapacity;
   private static int activeEntity;
   private static boolean entitiesDirty;
   private static boolean entitiesSorted;
   private static int spawnTimer;
   private static short[] spawnX;
   private static byte[] spawnTypes;
   private static short[] spawnY;
   private static short[] spawnZ;
   public static int[] triggerData;
   static Entity[] triggers;
   static int triggerCount;
   private static Entity[] pickups;
   private static byte[] pickupTypes;
   private static Actor currentActor;
   private static Entity[][] entityGroups;
   private static short[] groupSizes;
   private static int groupCount;
   private static byte[][] groupData;
   private static int groupIndex;
   private static int[] pathX;
   private static int[] pathY;
   private static int[] pathZ;
   private static int[] pathFlags;
   private static Entity[] pathEntities;
   public static short[] doorX;
   public static short[] doorZ;
   public static byte[] doorStates;
   private static byte[] doorTypes;
   private static byte[] doorKeys;
   private static byte[] doorTimers;
   public static byte[] liftStates;
   private static byte[] liftTypes;
   public static short[] liftX;
   public static short[] liftZ;
   private static byte[] liftSpeeds;
   private static short[] liftMinY;
   private static short[] liftMaxY;
   private static byte[] switchStates;
   private static byte[] switchTypes;
   private static byte[] switchTargets;
   private static byte[] switchTimers;
   private static byte[] switchFlags;
   static short[] switchPositions;
   private static int switchCount;
   private static short[] messageIds;
   private static byte[] messageFlags;
   private static final int[] hudValues = new int[56];
   private static final short[][] animFrames = new short[14][];
   private static final int[][] animTimings = new int[14][];
   public static final int[] animLengths = new int[14];
   private static int animSpeed = 8;
   private static byte[] soundIds;
   private static short[] soundVolumes;
   private static byte[] soundPriorities;
   private static int[] soundLengths;
   private static Entity[] effects;
   private static Entity[] projectiles;
   private static short[] effectTimers;
   private static short[] projectileTimers;
   public static short[] itemCounts;
   private static boolean initialized = false;
   private static Random gameRandom = new Random();
   public static Entity activeChar;
   private static int activeCharIndex;
   public static int levelTime;
   private static int levelTimer;
   private static int levelState;
   private static int[][] quadData = new int[4][];
   private static int[] quadIndices;
   private static boolean quadsReady;
   private static int[][][] pathNodes;
   private static int[][][] pathLinks;
   private static int[] pathCosts;
   private static int[] dirX = new int[4];
   private static int[] dirZ = new int[4];
   private static int[] dirAngles = new int[4];
   private static int[] dirFlags = new int[4];
   private static int[] dirWeights = new int[4];
   private static int[] fontCacheWidths = new int[3];
   private static int[] fontCacheHeights = new int[3];
   private static byte[][] fontCacheData = new byte[3][];
   private static int[] fontCacheIds = new int[3];
   private static int[] fontCacheOffsets = new int[3];
   private static int[] fontCacheColors = new int[3];
   private static int[] fontCacheSizes = new int[3];
   private static int fontCacheCount;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static int[] savedData;
   private static int savedSlot;
   private static int savedSize;
   private static int[] recordIds;
   private static int[] recordSizes;
   private static Entity[] savedEntities;
   private static int savedCount;
   private static boolean saveDirty;
   private static int[][] routeX;
   private static int[][] routeY;
   private static int[] touchX = new int[2];
   private static int[] touchY = new int[2];
   private static int[] touchStartX = new int[2];
   private static int[] touchStartY = new int[2];
   private static int[] touchState = new int[2];
   private static final String[] extraResourceFiles = new String[]{"/u:9", "/v:10", "/v:7", "/u:10", "/u:4", "/w:7", "/v:8", "/w:8", "/v:6",
      "/w:10", "/u:3", "/v:9", "/u:6", "/w:9", "/v:0", "/x:6", "/x:5", "/u:5", "/u:0", "/y", "/z", "/0:0", "/u:8",
      "/w:11", "/0:3", "/v:4", "/w:5", "/0:2", "/u:1", "/v:3", "/u:7", "/x:0", "/1:1", "/1:0", "/2", "/x:7",
      "/u:2", "/v:1", "/w:6", "/w:4", "/3", "/v:11", "/w:0", "/v:5", "/w:3", "/w:2", "/w:1", "/0:6", "/x:1",
      "/u:11", "/0:4", "/0:7", "/4", "/0:5", "/x:4", "/x:2", "/x:3", "/v:2", "/0:1"};
   /**
    * There are 59 slots, one per entry of extraResourceFiles, and these arrays must keep that
    * length.
    */
   private static int[] extraResourceOffsets = new int[59];
   private static int[] extraResourceLengths = new int[59];
   private static int[] extraResourceTypes = new int[59];
   private static byte[][] extraResourceData = new byte[59][];
   private static int[] extraResourceStates = new int[59];
   private static int extraResourceCount;
   private static int extraResourceIndex;
   private static int extraResourceLoaded;
   private static String[] menuItems;
   private static int[] menuItemIds;
   private static int menuItemCount;
   private static int menuSelection;
   private static int menuScroll;
   private static int[] menuSlot = new int[1];
   private static int cellWidth;
   private static int lineSpacing;
   private static int lineRemainder;
   private static int marginX;
   private static int lineUnit;
   private static int[] columnWidths;
   private static int menuTopBase;
   private static int menuSpan;
   private static int menuTopY;
   private static int menuY;
   private static int menuAnchorY;
   private static int menuHeightAlt;
   private static int menuHeight2;
   private static int menuHeightBase;
   private static int textY;
   private static int textYAlt;
   private static int textYBase;
   private static int listLeft;
   private static int listWidth;
   private static int listPadding;
   private static int listRight;
   private static int listSpan;
   private static int blinkTimer;
   private static final int[] barColors;
   private static int[] barValues;
   private static int boxMarginX;
   private static int boxMarginY;
   private static int boxWidth;
   private static int boxX;
   private static int boxBottom;
   private static int boxColumns;
   private static int boxRowHeight;
   private static int boxLeft;
   private static int boxTop;
   private static char[] fractionChars;
   private static int inputCursor;
   private static int inputLength;
   private static int pageCount;
   private static String[] pageLines;
   private static int[] pageLineStarts;
   private static int[] pageLineEnds;
   private static int pageIndex;
   private static int pageLineCount;
   private static int pageTimer;
   private static int pageScroll;
   private static int[] cycleOrder;
   private static String inputText;
   private static int inputX;
   private static int inputY;
   private static boolean inputActive;
   private static int scoreValue;
   private static int scoreRank;
   private static int scoreTimer;
   private static String[] scoreNames;
   private static String[] scoreLabels;
   private static int scoreIndex;
   private static int scoreCount;
   private static int scoreCursor;
   private static int scoreBlink;
   private static boolean scoresLoaded;
   private static int[][] starPositions;
   private static boolean starsVisible;
   private static int[] starPhases;

   static {
      ensureFont(44);
      // The grid cell is a quarter of image 5 in each direction, and the layout below is measured
      // in multiples of it.
      cellWidth = getImageWidth2(ensureImageLoaded(5)) / 4;
      lineSpacing = getImageHeight2(ensureImageLoaded(5)) / 4;
      // These are the rows left over when 198 is split into lines; with lineSpacing 12 it is 6.
      lineRemainder = 198 % lineSpacing;
      marginX = 1 * cellWidth;
      lineUnit = 1 * lineSpacing;
      columnWidths = new int[]{3, 5, 7, 4, 5, 3, 5, 7, 5, 3, 5, 4, 7, 5};
      listLeft = cellWidth;
      // Usable width is rounded down to whole cells. With cellWidth 8 this is (176 - 16) / 8 * 8 =
      // 160.
      listWidth = (176 - 2 * marginX) / cellWidth * cellWidth;
      listPadding = 1 * lineSpacing;
      listSpan = (listRight = listWidth) - listLeft;
      int[] shadeColors = new int[]{1336270, 1007046, 809154, 611517};
      int[] highlightColors = new int[]{1664717, 1729735, 1794754, 1859774};
      barColors = new int[8];
      barValues = new int[8];
      boxMarginX = 3 * marginX;
      boxMarginY = lineUnit;
      boxWidth = 176 - 2 * boxMarginX;
      boxX = boxMarginX;
      boxBottom = 205 - boxMarginY - 6;
      boxColumns = boxWidth / cellWidth;
      boxRowHeight = lineSpacing;
      boxLeft = snapToCellX(boxMarginX);
      boxTop = snapToCellY(205 - boxMarginY - boxRowHeight);
      fractionChars = new char[]{'\u00bc', '\u00bd', '\u00be'};
      cycleOrder = new int[]{0, 1, 2, -1};
      starPositions = new int[8][2];
      starPhases = new int[8];
   }

   public GameUtil() {
      instance = this;
   }

   /**
    * Setup runs only on the first start. Later calls, after pauseApp, just show the canvas again
    * and resume it.
    */
   public final void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
         int slot = 1;

         while (--slot >= 0) {
            menuSlot[0] = -1;
         }

         ensureFont(45);
         int rowHeight = lineSpacing;
         int menuImageHeight = getImageHeight2(ensureImageLoaded(12));
         menuSpan = menuImageHeight;
         menuTopY = menuImageHeight;
         menuTopY = snapToCellY(menuImageHeight) + lineSpacing;
         menuY = snapToCellY(menuY = lineUnit + getImageHeight2(ensureImageLoaded(4))) + lineSpacing;
         menuAnchorY = snapToCellY(lineRemainder);
         menuTopBase = getImageHeight2(ensureImageLoaded(7));
         menuTopBase = 205 - snapToCellY(205 - menuTopBase);
         menuHeightAlt = 205 - menuTopY - menuTopBase;
         menuHeight2 = 205 - menuY - menuTopBase;
         menuHeightBase = 205 - menuAnchorY - menuTopBase;
         // Each text area height is cut down to whole lines, so 130 with lineSpacing 12 gives 120.
         textY = menuHeightAlt - menuHeightAlt % lineSpacing;
         textYAlt = menuHeight2 - menuHeight2 % lineSpacing;
         textYBase = menuHeightBase - menuHeightBase % lineSpacing;
         // This is the number of rows that fit in the second area once the padding at top and
         // bottom is taken off.
         pageCount = (menuHeight2 - 2 * listPadding) / rowHeight;
         pushEvent(1);
         pushEmptyEvents(1);
         pushEvent(262188);
         pushEvent(262189);
         pushEvent(65539);
         pushEvent(65540);
         pushEvent(65541);
         pushEvent(65542);
         pushEvent(65543);
         pushEvent(65544);
         pushEvent(65545);
         pushEvent(65546);
         pushEvent(65547);
         pushEvent(65548);
         pushEvent(65549);
         pushEvent(65550);
         pushEvent(327695);
         pushEmptyEvents(2);
         pushEvent(524357);
         pushEvent(2);
         setRange(0, 0);
         Display.getDisplay(this).setCurrent(canvas);
         canvas.startThread();
         // Set last, because drawFrame, handleKey and handleKeyRelease do nothing until activity
         // is 1.
         activity = 1;
      } else {
         Display.getDisplay(this).setCurrent(canvas);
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
         for (int slot = 0; slot < 1; slot++) {
            if (menuSlot[0] != -1) {
               drawState(menuSlot[0], graphics);
            }
         }

         if (isFading() && isFadingWith(2)) {
            int progress = fadeProgress();
            // 21845 and 43690 are one and two thirds of 65536. The first third of the fade draws
            // nothing, the middle third draws black lines every 2 pixels, and the last third fills
            // the screen black.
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

         if (hasPending()) {
            drawRect(graphics, 0, 0, 176, 205, 0);
            int slot = currentSlot;
            // currentSlot indexes these six labels in the same order as cheatCodes.
            StringBuffer message = new StringBuffer((new String[]{labels[14], labels[15], labels[16], "SCRIPT", labels[17], "ALARM"})[slot]);
            // Only the three toggle codes get an on or off suffix.
            if (currentSlot < 3) {
               message.append(' ').append(flags4[currentSlot] ? labels[18] : labels[19]);
            }

            graphics.setColor(16777215);
            // 88, 102 is the center of the 176 by 205 screen.
            drawTextAligned(ensureFont(45), graphics, message.toString(), 88, 102, 65);
         }
      }
   }

   public static final void handleKey(int key) {
      if (activity == 1) {
         if (lastLevel >= 0) {
            // cheatIndex is reset to 0 when capture is armed, and capture stops at 2, so the index
            // stays within keyBuffer2.
            keyBuffer2[cheatIndex++] = key;
            if (cheatIndex == 2) {
               lastLevel = -1;
            }
         }

         int code = 6;

         while (--code >= 0) {
            char letter;
            // phone keypad digit that carries the next letter of the cheat code
            if (((letter = cheatCodes[code].charAt(dataBuffer[code])) >= 'W' ? 57
                  : letter >= 'P' ? 55 + (letter - 80) / 4 : 50 + (letter - 65) / 3) == key) {
               if (++dataBuffer[code] == cheatCodes[code].length()) {
                  dataBuffer[code] = 0;
                  // Codes 0 to 2 toggle flags4 at the same index, and drawFrame reads that flag to
                  // pick the on or off label.
                  if (code < 3) {
                     flags4[code] = !flags4[code];
                  } else {
                     // Code 3 shows no message. It arms capture of the next two key codes into
                     // keyBuffer2, and the check at the top of this method fills them on later
                     // calls. The key that completes the code is not captured, because capture
                     // runs before matching.
                     if (code < 4) {
                        lastLevel = code;
                        cheatIndex = 0;
                        continue;
                     }

                     int applied;
                     // Codes 4 and 5 act only when musicOn2 is 1 and bonusTimer is 0. Otherwise
                     // they are used up without effect and no message appears.
                     if (musicOn2 == 1 && bonusTimer == 0) {
                        if (code == 4) {
                           checkBounds(18, 215, 2);
                           applied = 1;
                        } else if (code == 5) {
                           setPausedFlag(!paused2);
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

                  // currentSlot picks the message drawFrame shows. It stays until initLevel has
                  // subtracted 1000 units of frame time.
                  currentSlot = code;
                  alarmTicks = 1000;
               }
               continue;
            }

            // A key that does not fit a code resets that code's progress to zero. Each of the six
            // codes keeps its own position in dataBuffer, so one key can advance several codes at
            // once.
            dataBuffer[code] = 0;
         }

         // Menu input is ignored during a fade.
         if (!isFading()) {
            int slot = 1;

            while (--slot >= 0) {
               if (menuSlot[0] != -1) {
                  onKeyPressed(menuSlot[0], key);
               }
            }
         }
      }
   }

   public static final void initLevel() {
      if (hasPending()) {
         alarmTicks -= GameCanvas.getFrameTime();
      }

      // While a message is pending, menu timing and the menu's own update are held.
      if (!hasPending() && activity == 1) {
         if (actionState != 0) {
            // Clamped at 0 so a long frame cannot push the counter below zero. When it reaches 0,
            // state 2 runs the stored menu command and any other state just ends.
            busyCounter = maxInt(busyCounter - GameCanvas.getFrameTime(), 0);
            if (busyCounter == 0) {
               if (actionState == 2) {
                  actionState = 0;
                  onMenuCommand(bandEnd, fadeTarget);
               } else {
                  actionState = 0;
               }
            }
         }

         blinkTimer -= GameCanvas.getFrameTime();
         if (blinkTimer < 0) {
            // The blink timer restarts with a random delay between 300 and 1000.
            blinkTimer = randomRange(gameRandom, 300, 1000);
         }

         int slot = 1;

         while (--slot >= 0) {
            if (menuSlot[0] != -1) {
               runOpcode(menuSlot[0]);
            }
         }
      }
   }

   public static final void handleKeyRelease(int key) {
      if (activity == 1) {
         if (!isFading()) {
            int slot = 1;

            // Stops at the first slot whose handler reports the key as handled.
            while (--slot >= 0 && (menuSlot[0] == -1 || !handleKeyAction(menuSlot[0], key))) {
            }
         }
      }
   }

   /**
    * Truncates or pads as needed: copying {1, 2, 3} to length 5 gives {1, 2, 3, 0, 0}.
    */
   private static int[] copyArray(int[] source, int length) {
      int[] copy = new int[length];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   /**
    * Only the outer array is new, and the inner arrays are shared with source.
    */
   private static int[][][] copyArray(int[][][] source, int length) {
      int[][][] copy = new int[length][][];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
      return copy;
   }

   public static final int[] copyArray(int[] source) {
      return copyArray(source, source.length);
   }

   /**
    * Fills in place and returns the same array.
    */
   private static int[] fillArray(int[] array, int value) {
      int index = array.length;

      while (--index >= 0) {
         array[index] = value;
      }

      return array;
   }

   private static int blendColor(int from, int to, int amount) {
      // The alpha comes from `from` only, and the alpha of `to` is dropped. Red, green and blue
      // are each interpolated on their own.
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

   private static final void loadImage(int index, int resourceId) {
      // Any failure here is ignored. If the header word was already stored and is not 0,
      // ensureImageLoaded treats the slot as loaded and will not retry it.
      try {
         InputStream stream = openResource(resourceId);
         // The first four bytes are also kept on their own so drawImage can choose a drawing path
         // from them.
         imgData[index + 0] = readInt(stream);
         byte[] body = readAllBytes(stream);
         // put the header word read above back in front of the image data
         byte[] imageData = new byte[4 + body.length];
         System.arraycopy(body, 0, imageData, 4, body.length);
         // The header bytes are written back most significant first.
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

   private static int getImageWidth2(int index) {
      return imgData[index + 23];
   }

   private static int getImageHeight2(int index) {
      return imgData[index + 46];
   }

   private static void drawImage(int index, Graphics graphics, int x, int y, int anchor) {
      // Only these three header values are drawn whole with drawImage. Any other header goes
      // through drawRegion, using the stored full width and height from the top-left corner.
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

   private static int ensureImageLoaded(int index) {
      // A header of 0 triggers a load, using the slot number as the resource id. releaseImage sets
      // it back to 0, so a released slot is reloaded on next use.
      if (imgData[index + 0] == 0) {
         loadImage(index, index);
      }

      return index;
   }

   private static void releaseImage(int index) {
      // -1 means no image and is ignored.
      if (index != -1) {
         imgData[index + 0] = 0;
         images[index] = null;
      }
   }

   /**
    * fontData holds four fields per font for three fonts in 12 entries: state at font + 0, spacing
    * at + 3, a field at + 6 and cell size at + 9. font must be 0 to 2.
    */
   private static void loadFont(int font, int size, int spacing, int unused, byte[] glyphWidths, byte[] glyphData) {
      fontData[font + 3] = spacing;
      fontData[font + 6] = -1;
      fontGlyphWidths[font] = glyphWidths;
      dataChunks[font] = glyphData;
      // Size is shifted down by 15, so a size of 20 gives cell size 5.
      int cellSize = size - 15;
      prepareCells(cellSize, size);
      fontData[font + 9] = cellSize;
      // -2 marks the font ready. getFontHeight returns 0 for any other value, so this is set last.
      fontData[font + 0] = -2;
   }

   private static final int getFontHeight(int font) {
      if (fontData[font + 0] == -2) {
         return getCellWidth(fontData[font + 9]);
      } else {
         return 0;
      }
   }

   private static int stringWidth(int font, String text) {
      if (fontGlyphWidths[font] == null) {
         // Without a width table every character is as wide as getFontHeight, which returns 0
         // until loadFont has marked the font ready.
         return text.length() * getFontHeight(font);
      } else {
         // Spacing is added only between characters, so n - 1 times. Example: "ab" with glyph
         // widths 5 and 6 and spacing 1 gives 1 + 5 + 6 = 12. An empty string gives minus one
         // spacing.
         int width = (text.length() - 1) * fontData[font + 3];

         for (int index = text.length(); --index >= 0; width += charWidth(font, text.charAt(index))) {
         }

         return width;
      }
   }

   private static int charWidth(int font, char c) {
      if (fontGlyphWidths[font] == null) {
         return getFontHeight(font);
      } else {
         int glyph;
         // A character with no glyph (index -1) counts as zero width.
         return (glyph = glyphIndex(font, c)) != -1 ? fontGlyphWidths[font][glyph] : 0;
      }
   }
}
