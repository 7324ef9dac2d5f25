/*
 * Starts the game, waits for the language list, then calls the loading methods by reflection and
 * checks what they load against bytes read by hand from target/classes. The checks cover the
 * strings, the width and height of a PNG and the cell width and line spacing derived from them, a
 * font's character widths, and the level loaded by command 6 with its vertices.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The game's own loading steps read the shipped files, and what they load is what the files hold. */
public class DataTest {

    /** Resource id → its bytes, a plain file or an entry of a packed file, read here by hand. */
    static byte[] resource(int id) throws Exception {
        // Each path is either a plain file or "file:index", where index selects an entry of a
        // packed file.
        String path = ((String[]) Phone.get("resourcePaths"))[id];
        int colon = path.indexOf(':');
        byte[] file = Files.readAllBytes(Paths.get("target/classes", colon < 0 ? path : path.substring(0, colon)));
        if (colon < 0) {
            return file;
        }
        DataInputStream table = new DataInputStream(new ByteArrayInputStream(file));
        // The packed file opens with a table of 4-byte entries, each an unsigned 16-bit offset
        // followed by a 16-bit length, so index 3 skips 12 bytes.
        table.skip(4 * Integer.parseInt(path.substring(colon + 1)));
        int offset = table.readUnsignedShort();
        byte[] entry = new byte[table.readUnsignedShort()];
        // The offset counts from the start of the whole file, not from the end of the table.
        System.arraycopy(file, offset, entry, 0, entry.length);
        return entry;
    }

    static DataInputStream open(int id) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(resource(id)));
    }

    @Test
    public void loadsStringsImageFontAndMissionZeroLevel() throws Exception {
        Phone.start();
        assertTrue("language list shown", Phone.waitFor(() -> Phone.get("listLabels") != null, 30000));

        Phone.call("loadStrings", 1);
        DataInputStream german = open(78);
        String[] strings = (String[]) Phone.get("strings");
        // The table starts with a one-byte count of the strings, followed by each string in the
        // modified UTF-8 form that readUTF reads.
        assertEquals(german.readUnsignedByte(), strings.length);
        for (String s : strings) {
            assertEquals(german.readUTF(), s);
        }

        DataInputStream png = open(5);
        // Under the PNG standard, 16 bytes hold the signature and the IHDR length and type; width
        // and height follow as big-endian ints.
        png.skip(16);
        int width = png.readInt();
        int height = png.readInt();
        int image = (Integer) Phone.call("ensureImageLoaded", 5);
        assertEquals(width, Phone.call("getUiImageWidth", image));
        assertEquals(height, Phone.call("getUiImageHeight", image));
        // Both are a quarter of the image, so an image 64 pixels wide gives a cellWidth of 16.
        assertEquals(width / 4, Phone.getInt("cellWidth"));
        assertEquals(height / 4, Phone.getInt("lineSpacing"));

        int font = (Integer) Phone.call("loadFont", 45);
        assertArrayEquals(resource(74), ((byte[][]) Phone.get("fontCharWidths"))[font]);

        Phone.call("dispatchCommand", 6);
        int level = resource(48)[0];
        assertEquals(level, Phone.getInt("loadedLevel"));
        // The command number goes in the upper 16 bits and the step in the lower ones, so step 3
        // is 0x60003.
        for (int step = 0; step <= 10; step++) {
            Phone.call("dispatchCommand", 6 << 16 | step);
        }
        DataInputStream map = open(61 + level);
        short[] vertices = (short[]) Phone.get("vertices");
        // The file's first unsigned short counts vertices, and each vertex is two shorts.
        assertEquals(map.readUnsignedShort() * 2, vertices.length);
        for (short v : vertices) {
            assertEquals(map.readShort(), v);
        }
        assertTrue("spawn point read", ((int[]) Phone.get("spawnPoints")).length >= 3);
    }
}
