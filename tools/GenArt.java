// GenArt: writes the placeholder art, font, sound and string resources of the game into
// src/main/resources (the jar root, file names without extension):
//   a b c      extras pictures, ids 0..2 (PNG 176x205)
//   d          UI images 3..22 (PNG; 20..22 are the font glyph sheets), font tables 73..76,
//              animation tables 41..43 (packed: u16 offset, u16 length per entry, then data)
//   e f g h    palettes 23..26 and frame sheets 27..40 (g plain, the others packed)
//   o          one tiny MIDI file for the music ids 69..72 (packed)
//   p q r s t  strings (u8 count + writeUTF): English, Deutsch, Francais, Italiano, Espanol.
//              Labels 58+n (mission message n) come from tools/messages.tsv when it exists:
//              lines "n<TAB>en<TAB>de<TAB>fr<TAB>it<TAB>es", "\n" written as backslash-n.
// The layouts follow the loaders in src/main/java/GameUtil.java (openResource, loadImage,
// loadSheet, loadFont, loadImage(int) for frame sheets, loadTileSet, loadStrings).
// Run from the project root with JDK 17:   java tools/GenArt.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each generator puts its bytes into RES under the resource id. main then sends every id through
 * PATHS, either to a plain file or to an entry of a packed file. The strings are written last,
 * straight to their files p..t.
 */
public class GenArt {
    static { System.setProperty("java.awt.headless", "true"); }
    // GameUtil.resourcePaths: where resource id i is stored ("/x" plain file, "/x:n" entry n of x)
    static final String[] PATHS = ("/a /b /c /d:13 /d:19 /d:0 /d:1 /d:2 /d:3 /d:20 /d:22 /d:21 /d:17 /d:18 /d:16"
        + " /d:4 /d:5 /d:23 /d:15 /d:14 /d:7 /d:6 /d:10 /e:6 /e:5 /e:2 /e:4 /f:2 /g /e:9 /e:0 /e:7 /e:8 /f:1"
        + " /e:3 /f:0 /e:1 /h:3 /h:1 /h:0 /h:2 /d:26 /d:25 /d:24 - - - /i:13 /i:0 /i:1 /i:2 /i:3 /i:4 /i:5"
        + " /i:6 /i:7 /i:8 /i:9 /i:10 /i:11 /i:12 /j:0 /k:1 /k:0 /l:1 /j:1 /m /l:0 /n /o:3 /o:1 /o:0 /o:2"
        + " /d:8 /d:9 /d:11 /d:12 /p /q /r /s /t").split(" ");
    /**
     * A TreeMap, so main visits the ids in ascending order. RES must never hold ids 44..46: their
     * path is "-", and substring(1) would then give an empty file name. Ids 77..81 are not kept
     * here, because strings() writes them itself.
     */
    static final Map<Integer, byte[]> RES = new TreeMap<>();
    /**
     * A relative path, so the files land under the working directory; hence the project root in
     * the run line above.
     */
    static final File OUT = new File("src/main/resources");

    /**
     * images, fonts and sprites must all run before the loop, because a packed file is built only
     * from what RES holds at that point.
     */
    public static void main(String[] args) throws IOException {
        // Files.write does not create missing directories, so the output folder is made first.
        OUT.mkdirs();
        images();
        fonts();
        sprites();
        byte[] midi = midi();
        // One array serves all four music ids. Their paths are o:3, o:1, o:0 and o:2, so pack()
        // sees four identical entries. It stores the 35 bytes once at offset 16 (4 records of 4
        // bytes), and file o ends up 51 bytes long.
        for (int id = 69; id <= 72; id++) RES.put(id, midi);
        Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
        // For example, id 3 has path "/d:13" and becomes entry 13 of pack "d", while id 28 has
        // path "/g", which has no colon, and is written as the plain file g.
        for (Map.Entry<Integer, byte[]> e : RES.entrySet()) {
            String p = PATHS[e.getKey()].substring(1);
            int colon = p.indexOf(':');
            if (colon < 0) write(p, e.getValue());
            else packs.computeIfAbsent(p.substring(0, colon), k -> new TreeMap<>())
                      .put(Integer.parseInt(p.substring(colon + 1)), e.getValue());
        }
        // Packs are written only after every entry has been collected, because each record table
        // needs the highest entry number first.
        for (Map.Entry<String, TreeMap<Integer, byte[]>> e : packs.entrySet()) write(e.getKey(), pack(e.getValue()));
        strings();
    }

    // ---------------------------------------------------------------- output helpers
    static class Out extends DataOutputStream {
        /**
         * A DataOutputStream over an in-memory buffer: every short and int is written big-endian.
         */
        Out() { super(new ByteArrayOutputStream()); }
        /**
         * out is the stream handed to the super constructor, here the ByteArrayOutputStream, so
         * this returns everything written so far.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        /**
         * Writes a u16 count and then one s32 per value. A 32-colour palette therefore takes 2 +
         * 32 * 4 = 130 bytes.
         */
        void ints(int[] v) throws IOException { writeShort(v.length); for (int x : v) writeInt(x); }
    }

    /**
     * Replaces any existing file of that name and prints the name and byte count as a log line.
     */
    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(OUT, name).toPath(), data);
        System.out.println(name + "\t" + data.length);
    }

    // Packed file: entries 0..max, record n = u16 offset, u16 length; identical entries share data.
    static byte[] pack(TreeMap<Integer, byte[]> entries) throws IOException {
        // Entries run from 0 to the highest key, and any gap gets an empty entry. Data starts
        // right after the 4-byte records. Pack d has its highest entry at 26 (id 41), so n = 27,
        // and its first data byte lies at offset 108.
        int n = entries.lastKey() + 1, pos = 4 * n;
        Out table = new Out();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // ByteBuffer equality and hashing go by content, so two different arrays with the same
        // bytes map to one key. This is what lets identical entries share data.
        Map<ByteBuffer, Integer> seen = new HashMap<>();
        for (int i = 0; i < n; i++) {
            byte[] b = entries.getOrDefault(i, new byte[0]);
            Integer off = seen.get(ByteBuffer.wrap(b));
            // An offset counts from the start of the whole packed file, table included. The first
            // empty entry is stored as a zero-length block, and every later empty entry reuses
            // that offset.
            if (off == null) { seen.put(ByteBuffer.wrap(b), off = pos + data.size()); data.write(b); }
            // Records hold 16 bits each, so any offset or length above 65535 stops the run instead
            // of being written truncated.
            if (off > 0xFFFF || b.length > 0xFFFF) throw new IOException("entry " + i + " beyond u16 range");
            table.writeShort(off);
            table.writeShort(b.length);
        }
        // The record table comes first and the shared data follows it, which matches the pos = 4 *
        // n base used for the offsets.
        table.write(data.toByteArray());
        return table.bytes();
    }

    // ---------------------------------------------------------------- PNG images 0..19
    static BufferedImage img(int w, int h, int argb) {
        // An image of the given size, filled with one ARGB colour; argb 0 gives a fully
        // transparent image.
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        // The true flag makes Color keep the alpha byte instead of forcing the colour opaque.
        g.setColor(new Color(argb, true));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return b;
    }

    /**
     * Returns a context already set to the colour and to antialiased text; the glyph scan below
     * counts on that alpha to find ink.
     */
    static Graphics2D gfx(BufferedImage b, int argb) {
        Graphics2D g = b.createGraphics();
        g.setColor(new Color(argb, true));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    // The first installed family of a list (so the output does not follow fontconfig's default).
    static final List<String> HAVE = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

    static Font font(String families, int style, int size) {
        // Monospaced is a logical family that Java always maps, so it is accepted even when it is
        // not in the installed list. A list with no match falls back to SansSerif.
        for (String f : families.split(",")) if (HAVE.contains(f) || f.equals(Font.MONOSPACED)) return new Font(f, style, size);
        return new Font(Font.SANS_SERIF, style, size);
    }

    static final String MONO = "DejaVu Sans Mono,Liberation Mono,Monospaced", SANS = "DejaVu Sans,Liberation Sans,SansSerif";

    // Text centred in the rectangle x,y,w,h.
    static void text(Graphics2D g, String s, int x, int y, int w, int h, int size) {
        // Centres the text on the font's line height, not on the ink. For "OK" at size 10 in a
        // 32x12 cell, x = (32 - width) / 2, and the baseline is (12 - height) / 2 + ascent, both
        // with integer division.
        g.setFont(font(SANS, Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        g.drawString(s, x + (w - m.stringWidth(s)) / 2, y + (h - m.getHeight()) / 2 + m.getAscent());
    }

    /**
     * Encodes the image to PNG bytes in memory, ready for RES.
     */
    static byte[] png(BufferedImage b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        return o.toByteArray();
    }

    // A flat panel with a light line at the top and the bottom, and an optional centred word.
    static byte[] panel(int w, int h, int argb, int line, String word, int size) throws IOException {
        // Draws a 1-pixel line in the line colour on row 0 and on row h - 1 over the fill.
        BufferedImage b = img(w, h, argb);
        Graphics2D g = gfx(b, line);
        g.fillRect(0, 0, w, 1);
        g.fillRect(0, h - 1, w, 1);
        // The word is always white bold sans, whatever the panel colours are.
        if (word != null) { g.setColor(Color.WHITE); text(g, word, 0, 0, w, h, size); }
        return png(b);
    }

    static final int BROWN = 0xFF5A3A10, ORANGE = 0xFFFFBB44, YELLOW = 0xFFFFE040;

    static void images() throws IOException {
        int[] extras = {0xFF602020, 0xFF206030, 0xFF203070};
        // The three extras pictures share one layout and differ only in colour and in the number
        // in their word.
        for (int i = 0; i < 3; i++) RES.put(i, panel(176, 205, extras[i], 0xFFFFFFFF, "EXTRAS " + (i + 1), 16));
        RES.put(3, panel(96, 48, ORANGE, BROWN, "LOADING", 14));        // loading screen picture
        RES.put(4, panel(128, 40, 0xFF996622, ORANGE, "GameUtil", 20)); // title logo (height: menu layout)
        // A 32x48 dark tile with one lighter top row.
        BufferedImage bg = img(32, 48, 0xFF202428);                       // 5: background tile, 8x12 grid
        gfx(bg, 0xFF2A3038).fillRect(0, 0, 32, 1);
        RES.put(5, png(bg));
        // Ids 6, 8 and 11, 14 are built from the same calls, as are ids 9, 10, 12 and 13 just
        // below. When their PNG bytes match, pack d stores each set only once.
        RES.put(6, panel(8, 8, BROWN, ORANGE, null, 0));
        RES.put(7, panel(176, 16, 0xFF3A2A10, ORANGE, null, 0));         // bottom bar
        RES.put(8, panel(8, 8, BROWN, ORANGE, null, 0));
        for (int id : new int[]{9, 10, 12, 13}) RES.put(id, panel(16, 20, BROWN, ORANGE, null, 0)); // bar caps
        RES.put(11, panel(8, 20, BROWN, ORANGE, null, 0));               // title bar middle (tiled)
        RES.put(14, panel(8, 20, BROWN, ORANGE, null, 0));               // tab header middle (tiled)

        // 15: soft-key icons, one cell per command 10, 11, 13, 14, 15, 16
        String[] keys = {"BACK", "OK", "EXIT", "YES", "NO", "BACK"};
        // A transparent strip of six 32x12 cells; cell k holds keys[k], centred at size 10.
        BufferedImage sk = img(6 * 32, 12, 0);
        Graphics2D g = gfx(sk, 0xFFFFFFFF);
        for (int k = 0; k < 6; k++) text(g, keys[k], 32 * k, 0, 32, 12, 10);
        RES.put(15, png(sk));

        BufferedImage ch = img(32, 16, 0);                                // 16: crosshair, target marker
        g = gfx(ch, 0xFFFFFFFF);
        // The white cross fills the left 16x16 half; the red double square sits in the right half.
        g.fillRect(7, 2, 2, 12); g.fillRect(2, 7, 12, 2);
        g.setColor(new Color(0xFFFF3030, true));
        g.drawRect(17, 1, 13, 13); g.drawRect(18, 2, 11, 11);
        RES.put(16, png(ch));

        BufferedImage ar = img(24, 8, 0);                                 // 17: arrows left, down, right
        g = gfx(ar, YELLOW);
        // The three triangles sit in x 0..7, 8..16 and 17..24.
        g.fillPolygon(new int[]{0, 7, 7}, new int[]{4, 0, 8}, 3);
        g.fillPolygon(new int[]{8, 16, 12}, new int[]{0, 0, 8}, 3);
        g.fillPolygon(new int[]{24, 17, 17}, new int[]{4, 0, 8}, 3);
        RES.put(17, png(ar));

        // Four 10-pixel icons side by side: a clock, a red ring with a dot, an orange square and a
        // blue square.
        BufferedImage hi = img(40, 10, 0);                                // 18: timer, targets, state 2/3
        g = gfx(hi, 0xFFFFFFFF);
        g.drawOval(0, 0, 9, 9); g.drawLine(5, 5, 5, 2); g.drawLine(5, 5, 7, 5);
        g.setColor(new Color(0xFFFF3030, true));
        g.drawOval(10, 0, 9, 9); g.fillRect(14, 4, 2, 2);
        g.setColor(new Color(ORANGE, true)); g.fillRect(21, 1, 8, 8);
        g.setColor(new Color(0xFF40C0FF, true)); g.fillRect(31, 1, 8, 8);
        RES.put(18, png(hi));

        // Three 9-pixel icons: a green cross, a red cross and a yellow bar with a tip.
        BufferedImage he = img(27, 9, 0);                                 // 19: drone health, soldier health, energy
        g = gfx(he, 0xFF40E040);
        g.fillRect(3, 0, 3, 9); g.fillRect(0, 3, 9, 3);
        g.setColor(new Color(0xFFFF3030, true));
        g.fillRect(12, 0, 3, 9); g.fillRect(9, 3, 9, 3);
        g.setColor(new Color(YELLOW, true));
        g.fillRect(21, 1, 3, 7); g.fillRect(22, 0, 1, 1);
        RES.put(19, png(he));
    }

    // ---------------------------------------------------------------- fonts: sheets 20..22, tables 73..76
    // Glyph g of fonts 0/1 shows GLYPHS.charAt(g): ASCII 32..126, the loading dots (1/4 1/2 3/4),
    // Latin-1 192..255, then a few more Latin-1 signs. 21 x 8 = 168 cells of 8x12.
    static final String GLYPHS = glyphs();

    /**
     * 95 ASCII characters, 3 dots, 64 Latin-1 letters and 6 signs make 168 glyphs, one per cell of
     * the 21x8 grid.
     */
    static String glyphs() {
        StringBuilder s = new StringBuilder();
        for (char c = 32; c < 127; c++) s.append(c);
        s.append("\u00bc\u00bd\u00be");
        for (char c = 192; c < 256; c++) s.append(c);
        return s.append("\u00a1\u00bf\u00ab\u00bb\u00b0\u00b7").toString();
    }

    /**
     * Both sheets fill the same widths array, so it ends up holding the advances from the second
     * call. The two sheets use the same fonts and cells and differ only in colour.
     */
    static void fonts() throws IOException {
        byte[] widths = new byte[168];
        RES.put(20, png(glyphSheet(0xFFFFFFFF, widths)));  // font 0 (id 44): long texts
        RES.put(21, png(glyphSheet(0xFFFFE8A0, widths)));  // font 1 (id 45): menus, messages
        // Entry c - 32 holds the glyph index of code c. For example, 'A' (65) maps to 33, and 0xC0
        // maps to 98 (95 + 3). Code 160 is drawn as a space. A code not in GLYPHS stores '?' - 32
        // = 31, which is the glyph of '?'.
        byte[] map = new byte[224];                        // codes 32..255 -> glyph, unknown -> '?'
        for (int c = 32; c < 256; c++) {
            int g = GLYPHS.indexOf(c == 160 ? ' ' : c);
            map[c - 32] = (byte) (g < 0 ? '?' - 32 : g);
        }
        RES.put(73, map);
        RES.put(74, widths);
        // font 2 (id 46): HUD digits, 11 cells 6x8 = '0'..'9' and a blank
        BufferedImage d = img(66, 8, 0);
        Graphics2D g = gfx(d, 0xFFFFFFFF);
        g.setFont(font(MONO, Font.BOLD, 9));
        for (int i = 0; i < 10; i++) g.drawString(String.valueOf(i), 6 * i, 7);
        RES.put(22, png(d));
        byte[] map2 = new byte[27];                        // codes 32..58
        // Covers codes 32..58: '0'..'9' map to cells 0..9, and every other code, including the
        // space and ':', maps to blank cell 10.
        for (int c = 32; c < 59; c++) map2[c - 32] = (byte) (c >= '0' && c <= '9' ? c - '0' : 10);
        RES.put(75, map2);
        byte[] w2 = new byte[11];
        Arrays.fill(w2, (byte) 6);                         // spacing of font 2 is 0
        RES.put(76, w2);
    }

    // Renders every glyph with a plain monospaced font, moves its ink to the left edge of the
    // cell and records its advance: ink width + 2 (fonts 0 and 1 add a spacing of -1).
    static BufferedImage glyphSheet(int argb, byte[] widths) {
        // 21 columns by 8 rows of 8x12 cells.
        BufferedImage sheet = new BufferedImage(168, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D s = sheet.createGraphics();
        for (int gi = 0; gi < 168; gi++) {
            char c = GLYPHS.charAt(gi);
            // A scratch cell twice as wide as the final one, so a glyph drawn at x 2 is not
            // clipped before its ink is measured.
            BufferedImage cell = new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = gfx(cell, argb);
            // These three codes are drawn as dots, not as fractions: 0xBC is a filled circle, 0xBD
            // is an outline with its lower half filled, and 0xBE is an outline only.
            if (c >= '\u00bc' && c <= '\u00be') {          // loading dots: full, half, empty
                g.drawOval(1, 3, 5, 5);
                if (c == '\u00bc') g.fillOval(1, 3, 6, 6);
                if (c == '\u00bd') g.fillRect(1, 6, 6, 3);
            } else {
                // Capitals 192..221 use size 10 so that their accents fit the 12 rows; everything
                // else uses size 11.
                g.setFont(font(MONO, Font.PLAIN, c >= 192 && c < 222 ? 10 : 11));
                g.drawString(String.valueOf(c), 2, 9);
            }
            // Finds the leftmost and rightmost columns with a pixel whose alpha is above 40, which
            // drops faint antialiasing fringes.
            int min = 16, max = -1;
            for (int x = 0; x < 16; x++)
                for (int y = 0; y < 12; y++)
                    if ((cell.getRGB(x, y) >>> 24) > 40) { min = Math.min(min, x); max = Math.max(max, x); }
            // A cell with no ink gets a 3-pixel blank, so the space advances by 5.
            if (max < 0) { min = 0; max = 2; }            // space (and nothing else) is blank
            // Ink wider than the 8-pixel cell is cut. Ink in columns 2..7, for example, gives w =
            // 6 and an advance of 8.
            int w = Math.min(8, max - min + 1);
            widths[gi] = (byte) (w + 2);
            // The ink is moved to the left edge of its cell. Glyph 33 ('A') lands at column 12,
            // row 1, which is pixel (96, 12).
            s.drawImage(cell.getSubimage(min, 0, w, 12), 8 * (gi % 21), 12 * (gi / 21), null);
        }
        return sheet;
    }

    // ---------------------------------------------------------------- palettes 23..26, frame sheets 27..40
    record Fr(int w, int h, byte[] p) {}

    /**
     * The pixels are row-major palette indices, all 0 at first.
     */
    static Fr fr(int w, int h) { return new Fr(w, h, new byte[w * h]); }

    /**
     * Fills a rectangle with index c, clipped to the frame. It returns the frame so that calls can
     * nest, as in box(box(...)).
     */
    static Fr box(Fr f, int x, int y, int w, int h, int c) {
        for (int j = Math.max(0, y); j < Math.min(f.h, y + h); j++)
            for (int i = Math.max(0, x); i < Math.min(f.w, x + w); i++) f.p[j * f.w + i] = (byte) c;
        return f;
    }

    // 32 colours, alpha FF; index 0 is transparent in sprites, the rest a grey ramp unless set.
    static int[] pal(int... colours) {
        // Any index past the given colours becomes grey i * 8. For example, i = 20 gives
        // 0xFFA0A0A0.
        int[] p = new int[32];
        for (int i = 0; i < 32; i++) p[i] = i < colours.length ? colours[i] : 0xFF000000 | i * 8 * 0x010101;
        return p;
    }

    // Soldier palette: 1 outline, 2 skin, 3 uniform, 4 uniform dark, 5 boots, 6 gun, 7 blood,
    // 8 helmet; the muzzle flash is at 12, 15 and 17, inside the kept-bright range of each sheet.
    static int[] soldierPal(int uniform, int dark, int helmet) {
        // The helmet colour is given at index 8; indices 9..31 keep the grey ramp, apart from the
        // three flash slots.
        int[] p = pal(0xFF000000, 0xFF101010, 0xFFD8A070, uniform, dark, 0xFF302418, 0xFF505058, 0xFFA01010, helmet);
        // All three flash slots are yellow in every soldier palette, so each sheet's flash index
        // is bright.
        p[12] = p[15] = p[17] = YELLOW;
        return p;
    }

    // row 0 = seen from behind .. 4 = seen from the front; kind 0 stand, 1 fire, 2 walk.
    static Fr soldier(int row, int kind, int flash) {
        // A 24x48 frame. A walking pose spreads the legs to x 5 and 15 and shortens the right leg
        // by 3 to lift its boot.
        Fr f = fr(24, 48);
        boolean walk = kind == 2;
        box(f, walk ? 5 : 7, 30, 4, 16, 4); box(f, walk ? 15 : 13, 30, 4, walk ? 13 : 16, 4);  // legs
        box(f, walk ? 5 : 7, 45, 4, 3, 5); box(f, walk ? 15 : 13, walk ? 42 : 45, 4, 3, 5);    // boots
        box(f, 6, 13, 12, 18, 3);                                                              // torso
        box(f, 3, 14, 3, 13, 4); box(f, 18, 14, 3, 13, 4);                                     // arms
        // The head takes colour 8 from behind (row 0) and skin in every other row.
        box(f, 8, 4, 8, 9, row == 0 ? 8 : 2); box(f, 7, 2, 10, 4, 8);                          // head, helmet
        // Only the rows that show the face get eyes: row 4 at x 9 and 14, and row 3 shifted right
        // to x 11 and 15.
        if (row >= 3) { box(f, row == 4 ? 9 : 11, 8, 1, 1, 1); box(f, row == 4 ? 14 : 15, 8, 1, 1, 1); }
        // Seen from the front the gun is a 6x6 block. In rows 1..3 it is a bar to the right, 6
        // pixels long in row 1 and 10 in rows 2 and 3; row 0 shows none.
        if (row == 4) box(f, 9, 19, 6, 6, 6);                                                  // gun
        else if (row > 0) box(f, 14, 19, row == 1 ? 6 : 10, 3, 6);
        // The flash takes the index passed in, which sprites() matches to a bright palette slot.
        if (kind == 1) {
            if (row == 4) { box(f, 8, 17, 8, 8, flash); box(f, 11, 20, 2, 2, 1); }
            else if (row > 0) box(f, row == 1 ? 19 : 20, 16, 4, 9, flash);
            else box(f, 18, 10, 5, 5, flash);
        }
        return f;
    }

    /**
     * Returns 18 frames in the index order that the animation table refers to.
     */
    static List<Fr> soldierFrames(int flash) {
        List<Fr> l = new ArrayList<>();
        for (int r = 0; r < 5; r++) l.add(soldier(r, 0, flash));            // 0..4 stand
        for (int r = 0; r < 5; r++) l.add(soldier(r, 1, flash));            // 5..9 fire
        // The falling frame is only 32 rows high.
        Fr knee = fr(24, 32);                                               // 10 falling
        box(knee, 5, 22, 14, 10, 4); box(knee, 6, 8, 12, 15, 3); box(knee, 8, 0, 8, 9, 2);
        box(knee, 7, 0, 10, 3, 8); box(knee, 9, 12, 5, 4, 7);
        l.add(knee);
        Fr hurt = soldier(4, 0, flash);                                     // 11 hurt
        box(hurt, 8, 16, 5, 4, 7); box(hurt, 12, 6, 3, 3, 7);
        l.add(hurt);
        // At 40 pixels the corpse is the widest frame, which is why the soldier sheets declare
        // 40x48.
        Fr corpse = fr(40, 12);                                             // 12 corpse
        box(corpse, 2, 9, 36, 3, 7); box(corpse, 4, 4, 26, 6, 3); box(corpse, 30, 4, 8, 6, 2);
        box(corpse, 30, 2, 8, 3, 8);
        l.add(corpse);
        for (int r = 0; r < 5; r++) l.add(soldier(r, 2, flash));            // 13..17 walk
        return l;
    }

    // Frame sheet: s32 marker, u16 frames, u16 w, u16 h, palette, frames x (w, h, anchorX, anchorY),
    // frames x s32, s32, then the row-major pixels of every frame.
    static byte[] sheet(int[] pal, int w, int h, List<Fr> frames) throws IOException {
        // For a soldier sheet this header is 10 + 130 + 18 * 8 + 18 * 4 + 4 = 360 bytes. The
        // pixels take 16 * 1152 + 768 + 480 = 19680 bytes, for 20040 in all, well within the u16
        // offsets of the packed files.
        Out o = new Out();
        o.writeInt(1);
        o.writeShort(frames.size());
        o.writeShort(w);
        o.writeShort(h);
        o.ints(pal);
        // Each frame records its own size, with both anchors 0.
        for (Fr f : frames) { o.writeShort(f.w); o.writeShort(f.h); o.writeShort(0); o.writeShort(0); }
        for (Fr f : frames) o.writeInt(0);
        o.writeInt(0);
        for (Fr f : frames) {
            // Every pixel must index the 32-entry palette; a negative byte or an index of 32 or
            // more fails the run.
            for (byte b : f.p) if (b < 0 || b >= pal.length) throw new IOException("bad pixel " + b);
            o.write(f.p);
        }
        return o.bytes();
    }

    // Animation table: 35 animations (7 poses x 5 view rows), each u16 count, u16 offset.
    static byte[] animations() throws IOException {
        // Header: u16 35, then u16 total frame count. Then come 35 records of u16 count and u16
        // offset, and finally one byte per frame index.
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        Out o = new Out();
        o.writeShort(35);
        List<int[]> anims = new ArrayList<>();
        for (int r = 0; r < 5; r++) {
            anims.add(new int[]{r});                     // 0 stand
            anims.add(new int[]{13 + r, r});             // 1 walk
            anims.add(new int[]{r, 5 + r});              // 2 fire: frame 1 while the weapon fires
            anims.add(new int[]{11});                    // 3 hurt
            anims.add(new int[]{11, 10, 10, 12, 12, 12});// 4 die (6 frames = 500 ms)
            anims.add(new int[]{r});                     // 5 unused
            anims.add(new int[]{10});                    // 6 stunned
        }
        // Each view row has 1 + 2 + 2 + 1 + 6 + 1 + 1 = 14 frames, so total is 70 and the table
        // takes 2 + 2 + 140 + 70 = 214 bytes.
        int total = 0;
        for (int[] a : anims) total += a.length;
        o.writeShort(total);
        for (int[] a : anims) {
            o.writeShort(a.length);
            // Offsets count from the first frame byte, not from the file start. Row 0 walk starts
            // at 1, fire at 3, die at 6, and row 1 starts at 14.
            o.writeShort(frames.size());
            // ByteArrayOutputStream.write(int) keeps the low 8 bits, so frame indices must stay
            // below 256.
            for (int x : a) frames.write(x);
        }
        o.write(frames.toByteArray());
        return o.bytes();
    }

    static void sprites() throws IOException {
        // Pairs each sheet id with its flash index: id 27 with 12, 28 with 15 and 29 with 17.
        int[][] flashes = {{27, 12}, {28, 15}, {29, 17}};
        int[][] uniforms = {{0xFF3C6E2A, 0xFF25451A, 0xFF2E4A20}, {0xFF40507A, 0xFF2A3450, 0xFF303848},
                            {0xFF7A2A2A, 0xFF4A1818, 0xFF202020}};
        for (int s = 0; s < 3; s++) {
            int[] u = uniforms[s];
            RES.put(flashes[s][0], sheet(soldierPal(u[0], u[1], u[2]), 40, 48, soldierFrames(flashes[s][1])));
            // The same table is produced for ids 41..43; they are pack d entries 26, 25 and 24,
            // and pack() stores the identical bytes once.
            RES.put(41 + s, animations());
        }
        Out p;                                                  // alternative soldier colours
        int[][] alt = {{23, 0xFFB09060, 0xFF706040, 0xFF806840}, {24, 0xFF2040C0, 0xFF102070, 0xFF203060},
                       {25, 0xFFC0C0C0, 0xFF808080, 0xFFE0E0E0}, {26, 0xFF8030A0, 0xFF401860, 0xFF301040}};
        // These palette resources hold only the u16 count and 32 colours, 130 bytes each, with no
        // frames.
        for (int[] a : alt) { (p = new Out()).ints(soldierPal(a[1], a[2], a[3])); RES.put(a[0], p.bytes()); }

        // pickups, missile, stun stars: 1 outline, 2 grey, 3 red, 4 white, 5 blue, 6 purple,
        // 7 yellow, 8 cyan, 9 brass, 10 orange
        int[] fx = pal(0xFF000000, 0xFF101010, 0xFF909090, 0xFFE02020, 0xFFF8F8F8, 0xFF2050E0, 0xFFA030D0,
                       YELLOW, 0xFF20E0C0, 0xFF806010, 0xFFFF8020);
        for (int[] w : new int[][]{{33, 5}, {32, 6}}) {         // weapon 2 (blue), weapon 3 (purple)
            // A 16x12 outline band from row 2 with a coloured 14x10 inside it, then a grey barrel
            // and grip on top.
            Fr f = box(box(fr(16, 16), 0, 2, 16, 12, 1), 1, 3, 14, 10, w[1]);
            box(box(f, 3, 6, 10, 2, 2), 4, 8, 3, 3, 2);
            RES.put(w[0], sheet(fx, 16, 16, List.of(f)));
        }
        Fr ammo = box(box(fr(16, 16), 0, 4, 16, 12, 1), 1, 5, 14, 10, 7);
        // Three brass rounds at x 3, 7 and 11 inside the yellow box.
        for (int x = 3; x < 13; x += 4) box(ammo, x, 7, 2, 6, 9);
        RES.put(30, sheet(fx, 16, 16, List.of(ammo)));
        Fr health = box(box(fr(16, 16), 0, 0, 16, 16, 1), 1, 1, 14, 14, 4);
        // A red cross, 4 wide and 10 tall each way, on a white square.
        box(box(health, 6, 3, 4, 10, 3), 3, 6, 10, 4, 3);
        RES.put(31, sheet(fx, 16, 16, List.of(health)));
        Fr item = fr(16, 16);                                   // objective item: cyan diamond
        // Rows 0..7 widen by 2 pixels each, and rows 8..15 narrow again: row 0 covers x 7..8, row
        // 7 covers x 0..15, and row 15 covers x 7..8.
        for (int y = 0; y < 16; y++) { int half = y < 8 ? y + 1 : 16 - y; box(item, 8 - half, y, 2 * half, 1, 8); }
        RES.put(34, sheet(fx, 16, 16, List.of(box(item, 6, 6, 4, 4, 4))));
        List<Fr> missile = new ArrayList<>(), stun = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            // Frame k of the missile uses yellow, orange or red, in that order.
            int c = new int[]{7, 10, 3}[k];
            missile.add(box(box(box(fr(6, 6), 1, 0, 4, 6, c), 0, 1, 6, 4, c), 2, 2, 2, 2, 4));
            Fr st = fr(16, 6);
            // Each star is a 3-wide bar crossed by a 3-tall bar. Frame k starts at x 1 + 2k and
            // steps 6, so frame 0 has stars at 1, 7, 13 and frame 2 at 5, 11.
            for (int x = 1 + 2 * k; x < 16; x += 6) box(box(st, x, 2, 3, 1, 7), x + 1, 1, 1, 3, 7);
            stun.add(st);
        }
        RES.put(36, sheet(fx, 6, 6, missile));
        RES.put(35, sheet(fx, 16, 6, stun));

        // first-person weapons 37..40: frame 0 idle, frame 1 firing; flash colours 1 and 2 lie in
        // the kept-bright range (start 1) of their built-in nodes.
        int[] bodies = {0xFF4080C0, 0xFF707070, 0xFF406030, 0xFF603020};
        // Each level widens the barrel by 2 pixels and moves it one pixel left.
        for (int lv = 0; lv < 4; lv++) {
            int b = bodies[lv];
            // Index 6 halves each channel and index 7 ORs 0x40 into each. For body 0xFF4080C0, the
            // arithmetic shift gives 0xFFA04060, the mask gives 0xFF204060, and the OR gives
            // 0xFF40C0C0.
            int[] wp = pal(0xFF000000, YELLOW, 0xFFFFFFC0, 0xFFFF8020, 0xFFFF8020, b, (b >> 1) & 0x7F7F7F | 0xFF000000,
                           (b | 0x404040) | 0xFF000000, 0xFF302018);
            List<Fr> l = new ArrayList<>();
            for (int firing = 0; firing < 2; firing++) {
                Fr f = box(box(fr(48, 48), 19 - lv, 10, 10 + 2 * lv, 30, 6), 20 - lv, 10, 8 + 2 * lv, 30, 5); // barrel
                box(box(box(f, 16, 28, 28, 20, 5), 16, 28, 28, 2, 7), 30, 36, 10, 12, 8);                  // body, grip
                // Only frame 1 draws the flash, an outlined block at the muzzle in indices 1 and
                // 2.
                if (firing == 1) box(box(f, 16, 0, 16, 10, 1), 20, 2, 8, 6, 2);                             // flash
                l.add(f);
            }
            RES.put(37 + lv, sheet(wp, 48, 48, l));
        }
    }

    // ---------------------------------------------------------------- MIDI 69..72
    static byte[] midi() throws IOException {
        // Standard MIDI events: at delta 0, note-on for key 60 at velocity 48 on channel 0. After
        // 0x60 = 96 ticks, one quarter note, the note-off follows. Then after 0x83 0x00, a
        // variable-length 384 ticks, comes the end-of-track meta event.
        byte[] track = {0, (byte) 0x90, 60, 48, 0x60, (byte) 0x80, 60, 0, (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0};
        Out o = new Out();
        o.writeBytes("MThd");
        // The header chunk is always 6 bytes long; the whole file is 14 + 8 + 13 = 35 bytes.
        o.writeInt(6);
        o.writeShort(0);   // format 0
        o.writeShort(1);   // one track
        o.writeShort(96);  // ticks per quarter note
        o.writeBytes("MTrk");
        o.writeInt(track.length);
        o.write(track);
        return o.bytes();
    }

    // ---------------------------------------------------------------- strings 77..81
    // One row per label: index|English|Deutsch|Francais|Italiano|Espanol; "\n" breaks a line.
    // %UL %UR %DL %DR %L %R %U %D %F %S become key names (labels 175..184) in help pages 44..48,
    // label 53 and mission messages; %1 is the value in the options items 34, 37, 38.
    static final String LABELS = """
        0|Training|Training|Entra\u00eenement|Addestramento|Entrenamiento
        1|Outpost|Au\u00dfenposten|Avant-poste|Avamposto|Puesto avanzado
        2|Depot|Depot|D\u00e9p\u00f4t|Deposito|Dep\u00f3sito
        3|Bunker|Bunker|Bunker|Bunker|B\u00fanker
        4|Harbour|Hafen|Port|Porto|Puerto
        5|Factory|Fabrik|Usine|Fabbrica|F\u00e1brica
        6|Tunnels|Tunnel|Tunnels|Gallerie|T\u00faneles
        7|Laboratory|Labor|Laboratoire|Laboratorio|Laboratorio
        8|Bridge|Br\u00fccke|Pont|Ponte|Puente
        9|Fortress|Festung|Forteresse|Fortezza|Fortaleza
        10|Reactor|Reaktor|R\u00e9acteur|Reattore|Reactor
        11|Tower|Turm|Tour|Torre|Torre
        12|Escape|Flucht|Fuite|Fuga|Huida
        13|Epilogue|Epilog|\u00c9pilogue|Epilogo|Ep\u00edlogo
        14|Invulnerable|Unverwundbar|Invuln\u00e9rable|Invulnerabile|Invulnerable
        15|Invisible|Unsichtbar|Invisible|Invisibile|Invisible
        16|All missions|Alle Missionen|Toutes les missions|Tutte le missioni|Todas las misiones
        17|Mission skipped|Mission \u00fcbersprungen|Mission saut\u00e9e|Missione saltata|Misi\u00f3n saltada
        18|on|an|activ\u00e9|attivo|activado
        19|off|aus|d\u00e9sactiv\u00e9|spento|desactivado
        20|Weapon 2 picked up|Waffe 2 aufgenommen|Arme 2 ramass\u00e9e|Arma 2 raccolta|Arma 2 recogida
        21|Weapon 3 picked up|Waffe 3 aufgenommen|Arme 3 ramass\u00e9e|Arma 3 raccolta|Arma 3 recogida
        22|Ammo picked up|Munition aufgenommen|Munitions ramass\u00e9es|Munizioni raccolte|Munici\u00f3n recogida
        23|Health +20|Gesundheit +20|Sant\u00e9 +20|Salute +20|Salud +20
        24|Resume|Weiter|Reprendre|Riprendi|Continuar
        25|Restart|Neustart|Recommencer|Ricomincia|Reiniciar
        26|Objectives|Ziele|Objectifs|Obiettivi|Objetivos
        27|Options|Optionen|Options|Opzioni|Opciones
        28|Help|Hilfe|Aide|Aiuto|Ayuda
        29|Quit|Aufgeben|Abandonner|Abbandona|Abandonar
        30|Play|Spielen|Jouer|Gioca|Jugar
        31|About|Info|Infos|Info|Info
        32|Extras|Extras|Bonus|Extra|Extras
        33|Exit|Beenden|Quitter|Esci|Salir
        34|Sound: %1|Ton: %1|Son: %1|Audio: %1|Sonido: %1
        35|On|An|Oui|S\u00ec|S\u00ed
        36|Off|Aus|Non|No|No
        37|Vibration: %1|Vibration: %1|Vibreur: %1|Vibrazione: %1|Vibraci\u00f3n: %1
        38|Language: %1|Sprache: %1|Langue: %1|Lingua: %1|Idioma: %1
        39|Goal|Ziel|But|Scopo|Meta
        40|Controls|Steuerung|Commandes|Comandi|Controles
        41|Drone|Drohne|Drone|Drone|Dron
        42|Items|Gegenst\u00e4nde|Objets|Oggetti|Objetos
        43|Tips|Tipps|Astuces|Consigli|Consejos
        44|You steer a small drone behind enemy lines. Complete the objective of each mission; the pause menu shows it.|Du steuerst eine kleine Drohne hinter den feindlichen Linien. Erf\u00fclle das Ziel jeder Mission; das Pausenmen\u00fc zeigt es.|Vous pilotez un petit drone derri\u00e8re les lignes ennemies. Remplissez l'objectif de chaque mission; le menu pause l'affiche.|Guidi un piccolo drone oltre le linee nemiche. Completa l'obiettivo di ogni missione; il menu di pausa lo mostra.|Manejas un peque\u00f1o dron tras las l\u00edneas enemigas. Cumple el objetivo de cada misi\u00f3n; el men\u00fa de pausa lo muestra.
        45|%U forward\\n%D back\\n%L turn left\\n%R turn right\\n%UL forward and left\\n%UR forward and right\\n%DL back and right\\n%DR back and left\\n%F fire\\n%F at a door or lift: use it\\n%S leave the soldier\\nSoft keys: pause menu\\nWalk into a stunned soldier to take him over\\nWalk over a pickup to take it|%U vor\\n%D zur\u00fcck\\n%L links drehen\\n%R rechts drehen\\n%UL vor und links\\n%UR vor und rechts\\n%DL zur\u00fcck und rechts\\n%DR zur\u00fcck und links\\n%F feuern\\n%F an T\u00fcr oder Lift: benutzen\\n%S Soldat verlassen\\nSoftkeys: Pausenmen\u00fc\\nIn bet\u00e4ubten Soldaten laufen: ihn \u00fcbernehmen\\n\u00dcber Gegenst\u00e4nde laufen: aufnehmen|%U avancer\\n%D reculer\\n%L tourner \u00e0 gauche\\n%R tourner \u00e0 droite\\n%UL avancer \u00e0 gauche\\n%UR avancer \u00e0 droite\\n%DL reculer \u00e0 droite\\n%DR reculer \u00e0 gauche\\n%F tirer\\n%F devant porte ou ascenseur: utiliser\\n%S quitter le soldat\\nTouches soft: menu pause\\nFoncer sur un soldat \u00e9tourdi: le contr\u00f4ler\\nPasser sur un objet: le prendre|%U avanti\\n%D indietro\\n%L gira a sinistra\\n%R gira a destra\\n%UL avanti a sinistra\\n%UR avanti a destra\\n%DL indietro a destra\\n%DR indietro a sinistra\\n%F spara\\n%F a porta o ascensore: usa\\n%S lascia il soldato\\nTasti soft: menu pausa\\nContro un soldato stordito: controllarlo\\nSopra un oggetto: raccoglierlo|%U avanzar\\n%D retroceder\\n%L girar a la izquierda\\n%R girar a la derecha\\n%UL avanzar a la izquierda\\n%UR avanzar a la derecha\\n%DL retroceder a la derecha\\n%DR retroceder a la izquierda\\n%F disparar\\n%F ante puerta o ascensor: usar\\n%S dejar al soldado\\nTeclas soft: men\u00fa de pausa\\nChocar con un soldado aturdido: controlarlo\\nPasar sobre un objeto: recogerlo
        46|Stun a soldier with the drone's shots, then fly into him to take control. %S leaves the soldier. Each drone shot costs health.|Bet\u00e4ube einen Soldaten mit den Sch\u00fcssen der Drohne und fliege in ihn hinein, um ihn zu steuern. %S verl\u00e4sst ihn wieder. Jeder Schuss kostet Gesundheit.|\u00c9tourdissez un soldat avec les tirs du drone, puis foncez sur lui pour le contr\u00f4ler. %S quitte le soldat. Chaque tir co\u00fbte de la sant\u00e9.|Stordisci un soldato con i colpi del drone, poi volagli addosso per controllarlo. %S lascia il soldato. Ogni colpo costa salute.|Aturde a un soldado con los disparos del dron y choca con \u00e9l para controlarlo. %S abandona al soldado. Cada disparo cuesta salud.
        47|Soldiers pick up weapons and ammo. Health packs heal the drone.|Soldaten nehmen Waffen und Munition auf. Medikits heilen die Drohne.|Les soldats ramassent armes et munitions. Les trousses de soin r\u00e9parent le drone.|I soldati raccolgono armi e munizioni. I kit medici curano il drone.|Los soldados recogen armas y munici\u00f3n. Los botiquines curan al dron.
        48|%F opens doors and presses switches. The arrows at the top point to your targets.|Mit %F \u00f6ffnest du T\u00fcren und dr\u00fcckst Schalter. Die Pfeile oben zeigen auf deine Ziele.|%F ouvre les portes et actionne les interrupteurs. Les fl\u00e8ches en haut montrent vos cibles.|Con %F apri le porte e premi gli interruttori. Le frecce in alto indicano i bersagli.|Con %F abres puertas y pulsas interruptores. Las flechas de arriba se\u00f1alan tus objetivos.
        49|Game|Spiel|Jeu|Gioco|Juego
        50|Credits|Credits|Cr\u00e9dits|Crediti|Cr\u00e9ditos
        51|A first-person shooter for MIDP 2.0 phones.|Ein Ego-Shooter f\u00fcr MIDP-2.0-Handys.|Un jeu de tir \u00e0 la premi\u00e8re personne pour t\u00e9l\u00e9phones MIDP 2.0.|Uno sparatutto in prima persona per telefoni MIDP 2.0.|Un juego de disparos en primera persona para m\u00f3viles MIDP 2.0.
        52|Placeholder graphics, sounds and texts.|Platzhalter f\u00fcr Grafik, Ton und Texte.|Graphismes, sons et textes provisoires.|Grafica, suoni e testi provvisori.|Gr\u00e1ficos, sonidos y textos provisionales.
        53|Well done! All missions are complete.|Gut gemacht! Alle Missionen sind erf\u00fcllt.|Bravo! Toutes les missions sont accomplies.|Ottimo lavoro! Tutte le missioni sono compiute.|\u00a1Bien hecho! Todas las misiones est\u00e1n cumplidas.
        54|Mission over.|Mission beendet.|Mission termin\u00e9e.|Missione finita.|Misi\u00f3n terminada.
        55|Enable sound?|Ton einschalten?|Activer le son?|Attivare l'audio?|\u00bfActivar el sonido?
        56|Quit to the main menu?|Zur\u00fcck zum Hauptmen\u00fc?|Revenir au menu principal?|Tornare al menu principale?|\u00bfVolver al men\u00fa principal?
        57|Exit the game?|Spiel beenden?|Quitter le jeu?|Uscire dal gioco?|\u00bfSalir del juego?
        173|You control the soldier.|Du steuerst den Soldaten.|Vous contr\u00f4lez le soldat.|Controlli il soldato.|Controlas al soldado.
        174|Back in the drone.|Zur\u00fcck in der Drohne.|Retour au drone.|Di nuovo nel drone.|De vuelta al dron.
        185|Extras|Extras|Bonus|Extra|Extras
        """;
    /**
     * These are the keypad names in the order %UL, %UR, %DL, %DR, %L, %R, %U, %D, %F, %S, stored
     * as labels 175 to 184.
     */
    static final String[] KEYS = {"1", "3", "7", "9", "4", "6", "2", "8", "5", "#"};  // %UL..%S, labels 175..184
    /**
     * Fallback text for each language, filled with the message number n.
     */
    static final String[] MESSAGE = {"Message %d", "Nachricht %d", "Message %d", "Messaggio %d", "Mensaje %d"};

    /**
     * Each language gets 186 labels, indexed 0 to 185.
     */
    static void strings() throws IOException {
        String[][] s = new String[5][186];
        // The text block ends in a newline, so the split yields no empty last row. Field 0 is the
        // label index, and fields 1..5 hold the languages in the order of files p..t.
        for (String row : LABELS.split("\n")) {
            String[] f = row.split("\\|");
            for (int l = 0; l < 5; l++) s[l][Integer.parseInt(f[0])] = f[l + 1];
        }
        Path tsv = Paths.get("tools/messages.tsv");
        if (Files.exists(tsv)) {
            for (String row : Files.readAllLines(tsv, StandardCharsets.UTF_8)) {
                String[] f = row.split("\t");
                // A row is skipped when it has fewer than two fields or when its first field is
                // not a number, as in a heading row.
                if (f.length < 2 || !f[0].trim().matches("\\d+")) continue;
                int n = Integer.parseInt(f[0].trim());
                // Messages 20..23 are skipped because their labels, 78..81, are overwritten by the
                // pickup texts below. Anything above 114 is skipped because it would pass label
                // 172.
                if (n > 114 || (n >= 20 && n <= 23)) { System.err.println("messages.tsv: skipped message " + n); continue; }
                // A short row repeats its last column for the languages it lacks: "5<TAB>Hello"
                // sets all five to Hello, and a row with en and de gives de to fr, it and es.
                for (int l = 0; l < 5; l++) s[l][58 + n] = f[Math.min(l + 1, f.length - 1)];
            }
        } else System.err.println("tools/messages.tsv not found: generic mission messages only");
        String[] files = {"p", "q", "r", "s", "t"};
        for (int l = 0; l < 5; l++) {
            // Labels 78..81, which are messages 20..23, take the texts of labels 20..23, such as
            // "Weapon 2 picked up".
            for (int i = 0; i < 4; i++) s[l][78 + i] = s[l][20 + i];       // pickup texts = messages 20..23
            for (int i = 0; i < 10; i++) s[l][175 + i] = KEYS[i];
            // Every message still empty becomes "Message n", which fills labels 58..172. Together
            // with the rows above, this leaves no label null.
            for (int n = 0; n <= 114; n++) if (s[l][58 + n] == null) s[l][58 + n] = String.format(MESSAGE[l], n);
            Out o = new Out();
            // A u8 count, then one writeUTF string per label; writeUTF uses a u16 byte length and
            // fails on text over 65535 bytes.
            o.writeByte(186);
            for (int i = 0; i < 186; i++) o.writeUTF(clean(s[l][i], files[l] + ":" + i));
            write(files[l], o.bytes());
        }
    }

    // "\n" (backslash n) becomes a line break; characters the fonts do not cover become '?'.
    static String clean(String t, String where) {
        // A gap in the labels stops the run and names the file and index, for example "p:12".
        if (t == null) throw new IllegalStateException("label " + where + " missing");
        // The text block keeps the backslash-n as two characters, and only here do they become a
        // real line break.
        t = t.trim().replace("\\n", "\n");
        if (t.contains("<c")) System.err.println("warning: font tag \"<c\" in label " + where);
        StringBuilder b = new StringBuilder();
        // Anything outside 32..255, except a line break, becomes '?': a tab, for example, or the
        // euro sign.
        for (char c : t.toCharArray()) b.append(c == '\n' || (c >= 32 && c < 256) ? c : '?');
        if (!b.toString().equals(t)) System.err.println("warning: label " + where + " has characters outside Latin-1");
        return b.toString();
    }
}
