import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends MIDlet {
   private static GameUtil instance;
   private static int gameMode;
   private static int[] resourceTable = new int[69];
   private static Image[] images = new Image[23];
   /**
    * Field-major layout: field k of font f sits at k * 3 + f, giving 4 fields for 3 fonts. Field 0
    * is -2 for a bitmap font, 3 is spacing, 6 is the baseline offset and 9 is the sheet.
    */
   private static int[] fontInfo = new int[12];
   private static final byte[][] fontCharWidths = new byte[3][];
   private static final byte[][] fontCharMaps = new byte[3][];
   private static String[] strings = null;
   private static final byte[] soundLoaded = new byte[4];
   private static final Object[] soundPlayers = new Object[4];
   private static int playingSound;
   private static final short[][] tileSetIndex = new short[3][];
   private static final byte[][] tileSetFrames = new byte[3][];
   private static int[] sheetRows = new int[]{1, 1, 1, 1, 1, 8, 8, 1};
   private static int[] sheetColumns = new int[]{6, 2, 3, 4, 3, 21, 21, 11};
   /**
    * Field-major layout for 8 sheets, with field k of sheet s at k * 8 + s. Field 0 is the loaded
    * marker, then columns, rows, cell width, cell height and image id.
    */
   private static final int[] sheetInfo = new int[48];
   private static int currentFont;
   private static final String[] cheatCodes = new String[]{"NOMORECRY", "CANTSEEME", "WHOSDAMAN", "SCRIPT", "LETMEOUT", "DISABLEALARM"};
   private static int cheatProgress = 0;
   private static final boolean[] activeFlags = new boolean[3];
   private static int pendingCount;
   private static int transitionMask;
   private static int transitionDuration;
   private static int transitionState;
   private static int transitionArg;
   private static int transitionMode;
   private static int transitionTimer;
   private static int currentMusic = -1;
   private static boolean musicEnabled;
   private static final int[] mainMenuActions = new int[]{1, 2, 3, 4, 17, 5};
   private static final int[] pauseMenuActions = new int[]{0, 7, 6, 2, 3, 16};
   private static final int[] optionsMenuActions = new int[]{42, 44, 45};
   private static int mainMenuLayout;
   private static int mainMenuSelection;
   private static int pauseMenuLayout;
   private static int pauseMenuSelection;
   private static int menuCounter;
   private static int[] inputQueue = new int[128];
   private static int queueHead;
   private static int queueTail;
   private static int queueIdle;
   private static int queueLength;
   private static String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
   private static int languageIndex;
   private static boolean vibrationEnabled;
   private static boolean soundEnabled;
   public static int currentLevel;
   public static final int[] keyStates = new int[12];
   static int gameTick;
   static Actor2 mainActor;
   static Actor2 targetActor;
   public static byte[] mapData;
   public static short[] tileIds;
   public static short[] tileFlags;
   public static int[] objectData;
   public static int[] objectStates;
   public static int objectCount;
   public static boolean paused;
   private static int messageIndex;
   public static int[] actorParams;
   static Actor2[] actors;
   static int actorCount;
   public static byte[] triggerTypes;
   public static short[] triggerData;
   public static final int[] statValues = new int[14];
   public static short[] pathData;
   public static Actor2 focusActor;
   public static int focusIndex;
   private static int popupValue;
   private static int popupProgress;
   private static boolean confirmMode;

   private static int getFontHeight(int font) {
      // Only bitmap fonts have a height; any other font reports 0.
      if (fontInfo[font + 0] == -2) {
         return getCellHeight(fontInfo[font + 9]);
      }
      return 0;
   }

   /**
    * Glyphs are numbered from the space character. A mapped font reads its byte table as unsigned;
    * an unmapped font uses the offset directly. -1 means nothing is drawn.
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

   private static void drawString(int font, Graphics graphics, String text, int x, int y, int anchor) {
      // Anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 64 BASELINE, 2 VCENTER. RIGHT
      // wins over HCENTER.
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

      for (int n = 0; n < length; ++n) {
         int glyph;
         // Characters without a glyph, and all text in a non-bitmap font, neither draw nor advance
         // x.
         if ((glyph = getGlyph(font, text.charAt(n))) != -1 && bitmapFont != 0) {
            drawCell(sheet, graphics, glyph, x, y);
            if (fontCharWidths[font] == null) {
               x += fixedCharWidth(font) + spacing;
            } else {
               x += fontCharWidths[font][glyph] + spacing;
            }
         }
      }
   }

   /**
    * The position is used as the top-left corner whatever the anchor.
    */
   private static void drawChar(int font, Graphics graphics, char c, int x, int y, int anchor) {
      int glyph;
      if ((glyph = getGlyph(font, c)) != -1 && fontInfo[font + 0] == -2) {
         drawCell(fontInfo[font + 9], graphics, glyph, x, y);
      }
   }

   private static int loadFont(int id) {
      int font = id - 44;
      if (fontInfo[font + 0] == 0) {
         try {
            InputStream stream;
            if ((stream = openResource(id)) != null) {
               stream.close();
            } else if (id == 46) {
               registerFont(font, 22, 0, -1, readResourceBytes(76), readResourceBytes(75));
            } else if (id == 45) {
               registerFont(font, 21, -1, -1, readResourceBytes(74), readResourceBytes(73));
            } else {
               registerFont(font, 20, -1, -1, readResourceBytes(74), readResourceBytes(73));
            }
         } catch (Exception e) {
         }
      }

      return font;
   }

   /**
    * Big-endian. At end of stream read() returns -1, and & 255 turns that into 0xFF, so short data
    * yields 0xFF bytes and no exception.
    */
   private static int readInt(InputStream stream) throws IOException {
      return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
   }

   private static int[] readIntArray(InputStream stream) throws IOException {
      DataInputStream input = new DataInputStream(stream);
      // The count is an unsigned 16-bit prefix followed by that many big-endian ints. Short data
      // throws EOFException.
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
      return (int)((long)a * b >> 16);
   }

   public static final int squareFixed(int a) {
      return (int)((long)a * a >> 16);
   }

   public static final int divFixed(int a, int b) {
      // A zero divisor throws ArithmeticException. Example: 65536 / 262144 gives 16384, which is
      // 0.25.
      return (int)(((long)a << 16) / b);
   }

   /**
    * t runs from 0 to 65536; 32768 gives the midpoint.
    */
   private static int lerpFixed(int from, int to, int t) {
      return from + (int)((long)(to - from) * t >> 16);
   }

   // Angles are 16.16 fixed-point degrees; 5898240 is 90 degrees
   public static final int sinFixed(int angle) {
      int index;
      // Only the first quadrant, entries 0..64, is read. The other three quadrants fold onto it by
      // mirroring the index and negating the result.
      if ((index = modPositive(angle * 64 / 5898240, 0, 256)) <= 64) {
         return sineTable[index];
      }
      if (index <= 128) {
         return sineTable[128 - index];
      }
      if (index <= 192) {
         return -sineTable[index - 128];
      }
      return -sineTable[256 - index];
   }

   /**
    * Shifting by 90 degrees turns sine into cosine.
    */
   public static final int cosFixed(int angle) {
      return sinFixed(angle + 5898240);
   }

   /**
    * Scans for the first table entry that is at least |value|, so the table must rise to 65536 by
    * entry 64. Worked values: 0 returns 5898240 (90 degrees), 65536 returns 0, and -65536 returns
    * 11796480 (180 degrees).
    */
   public static final int arcSinFixed(int value) {
      int negative = value < 0 ? 1 : 0;
      int abs = Math.abs(clampInt(value, -65536, 65536));

      int index;
      for (index = 0; sineTable[index] < abs; ++index) {
      }

      if (negative != 0) {
         return (index + 64) * 5898240 / 64;
      }
      return (64 - index) * 5898240 / 64;
   }

   private static void playSound(int sound, int loopCount) {
      try {
         // A player that never loaded fails at start(), and playingSound keeps its old value.
         if (playingSound >= 0 && soundPlayers[playingSound] != null && sound != playingSound) {
            playingSound = -1;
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

   /**
    * Counts down through all 4 sound slots.
    */
   public static final void stopAllSounds() {
      int sound = 4;
      while (--sound >= 0) {
         stopSound(sound);
      }
   }

   private static int loadSound(int id) {
      int sound = id - 69;
      if (soundLoaded[sound] == 0) {
         try {
            InputStream stream = openResource(id);
            // 1297377380 is the MIDI header magic
            int valid = new DataInputStream(stream).readInt() == 1297377380 ? 1 : 0;
            if (valid == 1) {
               try {
                  soundPlayers[sound] = Manager.createPlayer(openResource(id), "audio/midi");
               } catch (Exception e) {
               }
            }

            // A valid header marks the slot as tried even if createPlayer failed, and the player
            // then stays null. An exception leaves it 0, so the next call retries.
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
            // The player is stopped, deallocated and closed in that order. Both slots are then
            // cleared so loadSound reloads it.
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

   /**
    * Entry 2 * tile is the tile's start and entry 2 * tile + 1 is its offset into the frame bytes.
    * Example: tile 3 uses entries 6 and 7.
    */
   public static final int getTileFrame(int set, int tile, int frame) {
      return tileSetFrames[set][tileSetIndex[set][(tile << 1) + 1] + frame];
   }

   public static final int loadTileSet(int id) {
      int set = id - 41;
      // The resource holds a tile count, a frame byte count, two unsigned shorts per tile, then
      // the frame bytes. Values above 32767 read back negative from the short array. Any read
      // failure leaves the set null, so the next call retries.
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
    * The count is the number of newlines plus one. A trailing newline, or empty text, leaves the
    * last element null.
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

   private static String replaceAll(String text, String pattern, String replacement) {
      int found;
      if ((found = text.indexOf(pattern)) < 0) {
         return text;
      }
      // Replaces matches left to right without rescanning the replacement. Recursion depth equals
      // the number of matches.
      return new StringBuffer().append(text.substring(0, found)).append(replacement).append(replaceAll(text.substring(found + pattern.length()), pattern, replacement)).toString();
   }

   private static String padWithZeros(String text, int length, char pad) {
      StringBuffer buffer = new StringBuffer(length);
      int missing = length - text.length();
      // Example: "7" with length 3 gives "007". Longer text is returned unchanged.
      while (--missing >= 0) {
         buffer.append('0');
      }
      return buffer.append(text).toString();
   }

   private static String formatString(String text, String argument) {
      // "%%" collapses first, so "%%1" becomes "%1" and then takes the argument.
      return replaceAll(replaceAll(text, "%%", "%"), "%1", argument);
   }

   private static final void loadSheet(int sheet, int id) {
      try {
         InputStream stream = openResource(id);
         // The first int of the resource is the loaded marker read by requireSheet. If that int is
         // 0, the sheet reloads on every call.
         sheetInfo[sheet + 0] = readInt(stream);
         stream.close();
         loadImage(id, id);
         int columns = sheetColumns[sheet];
         int rows = sheetRows[sheet];
         sheetInfo[sheet + 40] = id;
         sheetInfo[sheet + 8] = columns;
         sheetInfo[sheet + 16] = rows;
         // Cell size is the image size divided by the grid. Example: a 210-pixel-wide image with
         // 21 columns gives 10-pixel cells.
         sheetInfo[sheet + 24] = getImageWidth2(id) / columns;
         sheetInfo[sheet + 32] = getImageHeight2(id) / rows;
      } catch (Exception e) {
      }
   }

   private static int getCellWidth(int sheet) {
      return sheetInfo[sheet + 24];
   }

   private static int getCellHeight(int sheet) {
      return sheetInfo[sheet + 32];
   }

   private static void drawCell(int sheet, Graphics graphics, int cell, int x, int y) {
      // Cells are numbered row-major. Anchor 20 is TOP | LEFT.
      int srcX = cell % sheetInfo[sheet + 8] * sheetInfo[sheet + 24];
      int srcY = cell / sheetInfo[sheet + 8] * sheetInfo[sheet + 32];
      drawImageRegion(sheetInfo[sheet + 40], graphics, srcX, srcY, sheetInfo[sheet + 24], sheetInfo[sheet + 32], x, y, 20);
   }

   private static int requireSheet(int id) {
      int sheet = id - 15;
      if (sheetInfo[sheet + 0] == 0) {
         loadSheet(sheet, id);
      }

      return sheet;
   }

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
         // A word wider than maxWidth is cut one character at a time until it fits. The cut tail
         // starts the next word, so long words break across lines.
         while (true) {
            word = text.substring(start, end);
            if ((wordWidth = markupWidth(font, word)) <= maxWidth) {
               break;
            }
            end--;
         }

         // Runs of whitespace collapse into one space, costing the space glyph plus spacing on
         // both sides.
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

   private static String wrapText(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());

      int end;
      // Using <= makes a trailing newline produce a final empty paragraph, and the newline itself
      // is kept.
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
    * Each line gets the font in effect at its start. Tags carry over to later lines, counting
    * starts from font 0, and null lines keep 0.
    */
   private static int[] computeLineFonts(String[] lines) {
      setFont(0);
      int[] fonts = new int[lines.length];

      for (int n = 0; n < lines.length; ++n) {
         if (lines[n] != null) {
            fonts[n] = currentFont;

            for (int tag = lines[n].indexOf("<c"); tag != -1; tag = lines[n].indexOf("<c", tag + 1)) {
               // The digit after "<c" picks the font, so "<c2" selects font 2.
               setFont(lines[n].charAt(tag + 2) - 48);
            }
         }
      }

      return fonts;
   }

   // Width of text with its "<c" colour tags stripped out
   private static int markupWidth(int font, String text) {
      int tag;
      int tagEnd = (tag = text.indexOf("<c")) + 4;
      String plain = text;

      // Each tag is treated as 4 characters. The whole string is measured in one font.
      while (tag != -1) {
         tagEnd = (tag = (plain = new StringBuffer().append(plain.substring(0, tag)).append(tagEnd < plain.length() ? plain.substring(tagEnd, plain.length()) : "").toString()).indexOf("<c")) + 4;
      }

      return stringWidth(font, plain);
   }

   /**
    * start and end are plain-text positions, shifted by 4 for each tag before or inside the range.
    * Example: in "<c1>ab", plain 0..2 maps to 4..6.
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

   private static final void setFont(int font) {
      currentFont = loadFont(font + 44);
   }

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
         // The advance is measured in font, not in the font just drawn.
         x += stringWidth(font, part) + fontInfo[font + 3];
         setFont(text.charAt(tag + 2) - 48);
      }

      drawString(currentFont, graphics, text.substring(start, text.length()), x, y, anchor);
   }

   private static boolean isPending() {
      if (pendingCount > 0) {
         return true;
      }
      return false;
   }

   public static final boolean isActive(int index) {
      return activeFlags[index];
   }

   /**
    * A nonzero mask starts a 500-unit timed transition in mode 2. A zero mask enters the state at
    * once.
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
      enterState(transitionState, transitionArg);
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
    * Mode 1 runs from 65536 down to 0 and mode 2 runs from 0 up to 65536. Example: a duration of
    * 500 with 125 remaining in mode 2 gives (375 << 16) / 500 = 49152, which is 0.75. Mode 0 has a
    * zero duration, so it returns 0 before any division.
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

   public static final void playCurrentTrack() {
      // With music disabled the current track is stopped rather than left playing.
      if (currentMusic != -1 && musicEnabled) {
         playSound(loadSound(currentMusic), -1);
         return;
      }

      if (currentMusic != -1) {
         stopSound(loadSound(currentMusic));
      }
   }

   public static final void vibrate2() {
      if (vibrationEnabled) {
         Display.getDisplay(instance).vibrate(100);
      }
   }

   private static void setMusic(int track) {
      // The old track is stopped before switching. Asking for the current track again does not
      // restart it, and -1 only stops.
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

   private static void openStartScreen(int unused) {
      setMenuTimer(allocSlot(1), 2);
   }

   private static void openPauseMenu(int timer) {
      // Items pair with pauseMenuActions by position.
      String[] items = new String[]{strings[24], strings[25], strings[26], strings[27], strings[28], strings[29]};
      int overlay = allocOverlay(4);
      pauseMenuLayout = allocLayout(4);
      setItems(items, pauseMenuActions);
      setScrollTarget(pauseMenuLayout, pauseMenuSelection);
      setSlotLink(overlay, pauseMenuLayout);
      setSlotState(overlay, 1, 10);
      setMenuTimer(overlay, timer);
   }

   private static void openMainMenu(int timer) {
      int overlay = allocOverlay(3);
      mainMenuLayout = allocLayout(3);
      String[] labels = new String[]{strings[30], strings[27], strings[28], strings[31], strings[32], strings[33]};
      int count;
      // labels must hold exactly as many entries as mainMenuActions, which pair with them by
      // position.
      String[] items = new String[count = mainMenuActions.length];
      int[] actions = new int[count];
      int slot = 0;

      for (int n = 0; n < labels.length; ++n) {
         items[slot] = labels[n];
         actions[slot] = mainMenuActions[n];
         ++slot;
      }

      setItems(items, actions);
      setScrollTarget(mainMenuLayout, mainMenuSelection);
      setSlotLink(overlay, mainMenuLayout);
      setSlotState(overlay, 1, 13);
      setMenuTimer(overlay, timer);
   }

   private static final void buildOptionsMenu() {
      // Each item shows strings[35] or strings[36] according to its flag.
      String[] items = new String[]{formatString(strings[34], soundEnabled ? strings[35] : strings[36]), formatString(strings[37], vibrationEnabled ? strings[35] : strings[36]), formatString(strings[38], languageNames[languageIndex])};
      setItems(items, optionsMenuActions);
   }

   private static void openConfirmDialog(int slot, String message, int timer) {
      int overlay = allocOverlay(slot);
      confirmMode = true;
      setSlotLink(overlay, setSubtitles(null, new String[]{message}, 1));
      setSlotState(overlay, 0, 14);
      setSlotState(overlay, 1, 15);
      setMenuTimer(overlay, timer);
   }

   private static void openHelpScreen(int slot) {
      int overlay = allocOverlay(slot);
      confirmMode = false;
      String[] titles = new String[]{strings[39], strings[40], strings[41], strings[42], strings[43]};
      String[] pages = new String[]{expandPlaceholders(strings[44]), expandPlaceholders(strings[45]), expandPlaceholders(strings[46]), expandPlaceholders(strings[47]), expandPlaceholders(strings[48])};
      setSlotLink(overlay, setSubtitles(titles, pages, 4));
      setSlotState(overlay, 1, 16);
      setMenuTimer(overlay, 8);
   }

   private static void openMessageScreen(int slot) {
      int overlay = allocOverlay(slot);
      confirmMode = false;
      setSlotLink(overlay, allocTextMenu(messageIndex != -1 ? getText(messageIndex) : strings[54]));
      setSlotState(overlay, 0, 11);
      setMenuTimer(overlay, 8);
   }

   private static void pushInput(int value) {
      inputQueue[queueTail] = value;
      // A 128-entry ring. The length is taken modulo 128, so 128 pushes without a pop read as
      // length 0.
      queueTail = (queueTail + 1) % 128;
      queueIdle = 0;
      queueLength = modPositive(queueTail - queueHead, 0, 128);
   }

   private static void pushEmptyInputs(int count) {
      while (--count >= 0) {
         pushInput(0);
      }
   }

   private static void openPopup(int value, int timer) {
      int slot = allocSlot(5);
      popupValue = value;
      popupProgress = 0;
      setMenuTimer(slot, timer);
   }
}
