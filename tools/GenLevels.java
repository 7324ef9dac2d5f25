// GenLevels: writes the world data of the game into src/main/resources (the jar root, names
// without extension), plus tools/messages.tsv (the mission messages, read by tools/GenArt.java):
//   i      packed: entries 0..12 = mission files 0..12 (ids 48..60), 13 = texture table (id 47)
//   j      packed: 0 = level 0 (id 61), 1 = level 4 (id 65, no mission uses it: same bytes as 0)
//   k      packed: 0 = level 2 (id 63, unused: same bytes as 1), 1 = level 1 (id 62)
//   y z 2 3 4 and packed 1 (entries 0, 1): the textures of keys 19 20 34 40 52 33 32
// Packed file: u16 offset, u16 length per entry, then the data (loadBytes). Everything is
// big-endian. The layouts follow the loaders in src/main/java/GameUtil.java: readTextures (texture
// table), readTile (textures), command 6 + loadScripts (missions), and level steps 2..10
// (readVertices, loadNodes, readTiles, loadSegments, loadLinks, loadOffsets, loadTree, the
// visibility block, loadObjects). Each level is given as convex rooms (subsectors, clockwise with
// z up, so the inside is on the right of every edge); lines, sides, segs and the BSP tree are
// derived from them and checked here.
// Run from the project root with JDK 17:   java tools/GenLevels.java
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GenLevels {
    static final File OUT = new File("src/main/resources");

    // texture nodes of the table (index = node): texture key, and the file that key maps to
    static final int WALL = 0, FLOOR = 1, CEIL = 2, DOOR = 3, LIFT = 4, RED = 5, EXIT = 6;
    static final int[] NODE_KEY = {19, 20, 34, 40, 52, 33, 32};

    // trigger commands (applyCommand) and line special bits
    static final int WIN = 1, DOOR_OPEN = 3, LIFT_CMD = 5, MSG = 11, START = 15, SCENE = 16,
            MSGSCREEN = 18, TARGET = 19, ON_CLEAR = 20, OBJECTIVE = 24, SCENE_END = 26, ON_POSSESS = 32;
    static final int WALK = 0x2000, ONCE = 0x4000, RANK = 1;

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        textures();
        Level l0 = level0(), l1 = level1();
        // bytes() runs derive(), which fills lineByEdge; missionTakeOver needs that for l1, so
        // this must come first. Each Level can be turned into bytes only once: a second derive()
        // would find every edge slot already filled and throw "edge used twice".
        byte[] lv0 = l0.bytes(), lv1 = l1.bytes();
        byte[] m0 = mission0();
        byte[] mA = missionReach(), mB = missionTakeOver(l1, 7, 5), mLast = missionTakeOver(l1, 8, 9);
        List<byte[]> i = new ArrayList<>();
        i.add(m0);
        // Missions 1..11 alternate between the same two arrays (odd = reach, even = take over),
        // and 12 is mLast. pack stores each shared array once, because it matches entries by
        // reference.
        for (int m = 1; m <= 12; m++) i.add(m == 12 ? mLast : m % 2 == 1 ? mA : mB);
        i.add(textureTable());
        write("i", pack(i));
        // The same array is passed twice, so both entries point at one copy of the data.
        write("j", pack(List.of(lv0, lv0)));
        write("k", pack(List.of(lv1, lv1)));
        messages();
    }

    // ---------------------------------------------------------------- level 0 (mission 0)
    //  z                      D exit room (s8, floor 64)
    //  672          +---------------------+
    //               |   (exit floor)      |
    //  544  +--+==+-+-----+=====+-----+---+     closet door s4 (x48-112, red, needs a soldier);
    //       |E |  |       |exit |     |         exit door s7 (x512-576, tag 2, key opens it);
    //  528 -+--+  +--+----+-----+-----+         line exit-door -> D: walk over once = script 4
    //       | B hall (s2)           |lift|  C upper room (s6, floor 64)
    //       | patrol z=464          |s3  |  key at (576,464)
    //  272  +----+=====+------------+----+------+   lift x384-448 z336-400, floor 64 (use = cmd 5)
    //            |door1 s1 (x96-160) |               line door1 -> B: walk over once = script 1
    //  256  +----+=====+----+
    //       | A start (s0)  |  start (128,48) north, health (48,208)
    //    0  +---------------+
    static Level level0() {
        Level L = new Level();
        int A = L.sector(0, 128, FLOOR, CEIL, 255, 0, WALL);
        int D1 = L.sector(0, 0, FLOOR, CEIL, 192, 0, DOOR);        // door, starts closed
        int B = L.sector(0, 128, FLOOR, CEIL, 224, 0, WALL);
        int LF = L.sector(64, 192, LIFT, CEIL, 224, 0, LIFT);      // lift platform, raised
        int D2 = L.sector(0, 0, FLOOR, CEIL, 192, 0, RED);         // closet door, closed
        int E = L.sector(0, 128, FLOOR, CEIL, 160, 0, WALL);
        int C = L.sector(64, 192, FLOOR, CEIL, 255, 0, WALL);
        int D3 = L.sector(64, 64, FLOOR, CEIL, 192, 2, DOOR);      // exit door, closed, tag 2
        int D = L.sector(64, 192, EXIT, CEIL, 255, 0, WALL);
        // (96,256) and (160,256) split A's top wall so the door edge matches D1's edge, walked the
        // other way.
        L.room(A, 0, 0, 0, 256, 96, 256, 160, 256, 256, 256, 256, 0);
        L.room(D1, 96, 256, 96, 272, 160, 272, 160, 256);
        L.room(B, 0, 272, 0, 528, 48, 528, 112, 528, 384, 528, 384, 400, 384, 336, 384, 272, 160, 272, 96, 272);
        L.room(LF, 384, 336, 384, 400, 448, 400, 448, 336);
        L.room(D2, 48, 528, 48, 544, 112, 544, 112, 528);
        L.room(E, 32, 544, 32, 640, 128, 640, 128, 544, 112, 544, 48, 544);
        L.room(C, 448, 272, 448, 336, 448, 400, 448, 528, 512, 528, 576, 528, 640, 528, 640, 272);
        L.room(D3, 512, 528, 512, 544, 576, 544, 576, 528);
        L.room(D, 480, 544, 480, 672, 608, 672, 608, 544, 576, 544, 512, 544);
        // lines with a special: v1 -> v2 as given, the front side is on the right of it
        L.special(96, 256, 160, 256, DOOR_OPEN << 2, 0, 0);             // use: door1 opens (A side)
        // ONCE | WALK | START << 2 = 0x4000 | 0x2000 | 0x3C = 0x603C, because << binds before |.
        // Arg 1 is the script to start.
        L.special(96, 272, 160, 272, ONCE | WALK | START << 2, 1, 0);   // walk door1 -> B: scene
        L.special(384, 400, 384, 336, LIFT_CMD << 2, 0, 0);             // use: lift (B side)
        L.special(448, 336, 448, 400, LIFT_CMD << 2, 0, 0);             // use: lift (C side)
        // RANK | DOOR_OPEN << 2 = 1 | 12 = 13.
        L.special(48, 528, 112, 528, RANK | DOOR_OPEN << 2, 0, 0);      // use, soldiers only: closet
        L.special(512, 544, 576, 544, ONCE | WALK | START << 2, 4, 0);  // walk exit door -> D: finish
        L.thing(0x20, 128, 48, 2, 0, 0);     // spawn point 0 = player start, facing north
        L.thing(0x63, 48, 208, 0, 0, 0);     // pickup 3: +20 health (the agent only)
        L.thing(0x60, 48, 320, 0, 0, 0);     // pickup 0: weapon 2 (a taken-over soldier only)
        L.thing(0x62, 240, 320, 0, 0, 0);    // pickup 2: ammo (a taken-over soldier only)
        L.thing(0x61, 80, 600, 0, 0, 0);     // pickup 1: weapon 3, in the closet behind the red door
        // The param is the script run on pickup: script 3 opens tag 2.
        L.thing(0x64, 576, 464, 0, 20, 3);   // pickup 4: the key; taking it runs script 3
        L.thing(0x43, 96, 464, 0, 2, 0);     // soldier type 3, id 2, patrols (script 2)
        L.thing(0x41, 320, 368, 0, 3, 0);    // soldier type 1, id 3, stands facing east
        L.thing(0xA7, 96, 464, 0, 11, 0);    // marker 7 (invisible), id 11: patrol west end
        L.thing(0xA7, 320, 464, 0, 12, 0);   // marker 7, id 12: patrol east end
        L.thing(0xA7, 192, 304, 2, 13, 0);   // marker 7, id 13: scene camera start
        L.thing(0xA7, 192, 384, 2, 14, 0);   // marker 7, id 14: scene camera end
        return L;
    }

    // ---------------------------------------------------------------- level 1 (missions 1..12)
    //  528  +-------------------+
    //       | B2 (s2)           |   line (0,464)->(256,464): walk over once = script 1 (finish)
    //  464  +-------------------+
    //       | B1 (s2) guard id 1 at (200,400), ammo (48,320)
    //  272  +----+=====+--------+   line (96,256)->(160,256): use = door opens
    //  256  +----+door +--------+
    //       | A (s0) start (128,48) north, health (208,64)
    //    0  +-------------------+
    static Level level1() {
        Level L = new Level();
        int A = L.sector(0, 128, FLOOR, CEIL, 255, 0, WALL);
        int D1 = L.sector(0, 0, FLOOR, CEIL, 192, 0, DOOR);
        int B = L.sector(0, 128, FLOOR, CEIL, 224, 0, WALL);
        L.room(A, 0, 0, 0, 256, 96, 256, 160, 256, 256, 256, 256, 0);
        L.room(D1, 96, 256, 96, 272, 160, 272, 160, 256);
        // Hall B is two rooms of one sector. The line at z=464 between them is a real edge for the
        // walk trigger, but it stays open to movement.
        L.room(B, 0, 272, 0, 464, 256, 464, 256, 272, 160, 272, 96, 272);
        L.room(B, 0, 464, 0, 528, 256, 528, 256, 464);
        L.special(96, 256, 160, 256, DOOR_OPEN << 2, 0, 0);
        L.special(0, 464, 256, 464, ONCE | WALK | START << 2, 1, 0);
        L.thing(0x20, 128, 48, 2, 0, 0);
        L.thing(0x63, 208, 64, 0, 0, 0);
        L.thing(0x62, 48, 320, 0, 0, 0);
        L.thing(0x42, 200, 400, 0, 1, 0);    // soldier type 2 (palette 23), id 1, facing east
        return L;
    }

    // ---------------------------------------------------------------- missions
    // message numbers (label 58+n), texts in messages()
    static byte[] mission0() throws IOException {
        return mission(0,
            // 0: start (also after a restart)
            s(cmd(OBJECTIVE, 0, 0), cmd(MSG, 0, 0), cmd(ON_POSSESS, 2, 5), cmd(ON_POSSESS, 3, 5),
              cmd(START, 2, 0)),
            // 1: scene, from the walk-over line door1 -> hall
            s(cmd(SCENE, 13, 0), actor(253, 6, 2), cmd(MSG, 1, 0), actor(253, 1, 14), wait(4, 253, 3000),
              actor(253, 6, 3), cmd(MSG, 2, 0), wait(1, 0, 2000), cmd(SCENE_END, 0, 0), cmd(MSG, 10, 0)),
            // 2: patrol of soldier 2 between markers 12 and 11, then starts itself again
            s(actor(2, 1, 12), wait(4, 2, 0), actor(2, 1, 11), wait(4, 2, 0), cmd(START, 2, 0)),
            // 3: the key is taken: the exit door (tag 2) opens
            s(cmd(MSG, 4, 0), cmd(DOOR_OPEN, 2, 0)),
            // 4: finish, from the walk-over line exit door -> exit room
            finish(5),
            // 5: a soldier was taken over
            s(cmd(MSG, 3, 0)));
    }

    static byte[] missionReach() throws IOException {
        return mission(1, s(cmd(OBJECTIVE, 6, 0), cmd(MSG, 6, 0)), finish(5));
    }

    // the exit line is switched off (command 0); taking over (or killing) guard 1 clears the
    // target list, which runs script 1
    static byte[] missionTakeOver(Level l1, int objective, int end) throws IOException {
        // The line index is written as one byte, so it must stay below 256. lineOf only works
        // after l1.bytes() has run derive(), which main does before calling this.
        byte[] off = {0, 0, (byte) l1.lineOf(0, 464, 256, 464), 0};
        return mission(1, s(cmd(OBJECTIVE, objective, 0), cmd(MSG, objective, 0), cmd(TARGET, 1, 0),
                cmd(ON_CLEAR, 1, 0), off), finish(end));
    }

    static byte[] finish(int endMessage) {
        return s(cmd(MSG, 5, 0), cmd(WIN, 0, 0), cmd(OBJECTIVE, endMessage, 0), cmd(MSGSCREEN, 0, 0));
    }

    static byte[] mission(int level, byte[]... scripts) throws IOException {
        Out o = new Out();
        o.writeByte(level);
        o.writeByte(0);                     // variant mask: keep everything
        o.writeByte(scripts.length);
        // Scripts are numbered by their position in this list; START commands, line specials and
        // thing params refer to these numbers. The count is one byte and each length is a u16.
        for (byte[] s : scripts) { o.writeShort(s.length); o.write(s); }
        return o.bytes();
    }

    // script op 0A: run trigger command c with u16 arg and value
    static byte[] cmd(int c, int arg, int value) {
        return new byte[] {10, (byte) c, (byte) (arg >> 8), (byte) arg, (byte) (value >> 8), (byte) value};
    }

    // script op 0B: wait for event type (4 = actor reached its walk target) or ms (0 = no timeout)
    static byte[] wait(int type, int actor, int ms) {
        // 0 stays 0 (no timeout); any other time is written plus one, so 3000 becomes 3001. ms
        // must stay at or below 65534 to fit the u16.
        int t = ms == 0 ? 0 : ms + 1;
        return new byte[] {11, (byte) type, (byte) (actor >> 8), (byte) actor, (byte) (t >> 8), (byte) t};
    }

    // script op 0C: actor event (soldier/marker 1 = walk to actor arg, marker 6 = look at arg)
    static byte[] actor(int id, int event, int arg) {
        return new byte[] {12, (byte) id, (byte) event, (byte) arg};
    }

    static byte[] s(byte[]... ops) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] op : ops) b.writeBytes(op);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- textures
    static byte[] textureTable() throws IOException {
        Out o = new Out();
        o.writeShort(NODE_KEY.length);
        for (int key : NODE_KEY) {
            o.writeByte(0);                 // flags
            o.writeByte(key);
            o.writeInt(0); o.writeByte(1);  // speedX, stepX (a divisor: >= 1)
            o.writeInt(0); o.writeByte(1);  // speedY, stepY
            o.writeByte(0); o.writeByte(0); // kept-bright range
            o.writeByte(0); o.writeByte(0); // palette cycling: base, count
            o.writeInt(0); o.writeByte(1);  // cycling speed, step (>= 1)
        }
        return o.bytes();
    }

    // 64x64 two-colour patterns; palette index 0 is an unused black, pixels use 1 and 2
    static void textures() throws IOException {
        byte[] wall = new byte[4096], floor = new byte[4096], ceil = new byte[4096], door = new byte[4096],
               lift = new byte[4096], red = new byte[4096], exit = new byte[4096];
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            int i = y * 64 + x;
            // Every other 16-row band is shifted by 16. Mortar falls on y%16 == 15 and bx == 31,
            // which staggers the bricks.
            int bx = (x + (y / 16 % 2) * 16) % 32;
            wall[i] = (byte) (y % 16 == 15 || bx == 31 ? 1 : 2);                  // bricks
            floor[i] = (byte) ((x / 16 + y / 16) % 2 + 1);                           // checker
            ceil[i] = (byte) (x % 32 == 0 || y % 32 == 0 ? 1 : 2);                   // panels
            door[i] = (byte) (y % 8 < 2 || x < 3 || x > 60 ? 1 : 2);                 // slats
            lift[i] = (byte) ((x + y) / 8 % 2 + 1);                                  // hazard stripes
            red[i] = (byte) (x < 4 || x > 59 || y < 4 || y > 59 || y % 16 == 0 ? 1 : 2);
            exit[i] = (byte) ((x / 8 + y / 8) % 2 + 1);
        }
        write("y", texture(wall, 0xFF6E6E6E, 0xFF8C5A3C));
        write("z", texture(floor, 0xFF3C3C46, 0xFF5A5A64));
        write("2", texture(ceil, 0xFF505050, 0xFFB4B4A0));
        write("3", texture(door, 0xFF283C50, 0xFF6482A0));
        write("4", texture(lift, 0xFF1E1E1E, 0xFFDCB41E));
        // Entry 0 (red) and entry 1 (exit) of packed file 1 are keys 33 and 32.
        write("1", pack(List.of(texture(red, 0xFF500A0A, 0xFFC82828), texture(exit, 0xFF1E5A1E, 0xFF3CB43C))));
    }

    static byte[] texture(byte[] pixels, int dark, int light) throws IOException {
        Out o = new Out();
        o.writeInt(0);
        o.writeShort(64); o.writeShort(64);
        // Three ARGB colours; index 0 is opaque black.
        o.writeShort(3); o.writeInt(0xFF000000); o.writeInt(dark); o.writeInt(light);
        o.write(pixels);                    // rows of w bytes (readTile type 0x10001 transposes)
        return o.bytes();
    }

    // ---------------------------------------------------------------- messages
    static void messages() throws IOException {
        String[][] m = {
            {"Find the key and reach the exit.", "Finde den Schlüssel und erreiche den Ausgang.",
             "Trouve la clé et atteins la sortie.", "Trova la chiave e raggiungi l'uscita.",
             "Encuentra la llave y llega a la salida."},
            {"A guard patrols this hall.", "Ein Wächter patrouilliert hier.", "Un garde patrouille ici.",
             "Una guardia pattuglia qui.", "Un guardia patrulla aquí."},
            {"Stun a guard, then walk into him.", "Betäube einen Wächter und geh in ihn hinein.",
             "Étourdis un garde, puis entre en lui.", "Stordisci una guardia, poi entra in lui.",
             "Aturde a un guardia y entra en él."},
            {"A soldier can open the red door.", "Ein Soldat kann die rote Tür öffnen.",
             "Un soldat peut ouvrir la porte rouge.", "Un soldato può aprire la porta rossa.",
             "Un soldado puede abrir la puerta roja."},
            {"Key taken. The exit is open.", "Schlüssel genommen. Der Ausgang ist offen.",
             "Clé prise. La sortie est ouverte.", "Chiave presa. L'uscita è aperta.",
             "Llave tomada. La salida está abierta."},
            {"Mission complete.", "Mission erfüllt.", "Mission accomplie.", "Missione compiuta.", "Misión cumplida."},
            {"Reach the far end of the hall.", "Erreiche das Ende der Halle.", "Atteins le fond de la salle.",
             "Raggiungi il fondo della sala.", "Llega al fondo de la sala."},
            {"Take over the guard.", "Übernimm den Wächter.", "Prends le contrôle du garde.",
             "Prendi il controllo della guardia.", "Toma el control del guardia."},
            {"Last mission: take over the guard.", "Letzte Mission: übernimm den Wächter.",
             "Dernière mission : prends le contrôle du garde.", "Ultima missione: prendi il controllo della guardia.",
             "Última misión: toma el control del guardia."},
            {"All missions complete.", "Alle Missionen erfüllt.", "Toutes les missions sont accomplies.",
             "Tutte le missioni compiute.", "Todas las misiones cumplidas."},
            {"Take the lift up to the key.", "Fahr mit dem Aufzug zum Schlüssel.",
             "Prends l'ascenseur vers la clé.", "Prendi l'ascensore per la chiave.",
             "Sube en el ascensor hacia la llave."},
        };
        StringBuilder b = new StringBuilder();
        // Row n is message n. The columns after it are English, German, French, Italian, Spanish,
        // so texts must contain no tab or newline.
        for (int n = 0; n < m.length; n++) b.append(n).append('\t').append(String.join("\t", m[n])).append('\n');
        // This path is relative to the working directory, so the tool must run from the project
        // root.
        Files.write(Paths.get("tools/messages.tsv"), b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- output helpers
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void varint(int v) throws IOException {   // 7 bits a byte, high group first, bit 7 = more
            // Example: 300 = 2*128 + 44 is written as 0x82 0x2C. Only the last byte has bit 7
            // clear. v must be >= 0; sideOf[i] + 1 always is.
            if (v >= 128) { varint7(v >> 7); }
            writeByte(v & 127);
        }
        private void varint7(int v) throws IOException {
            if (v >= 128) varint7(v >> 7);
            writeByte(0x80 | (v & 127));
        }
    }

    static byte[] pack(List<byte[]> entries) throws IOException {
        Out o = new Out();
        // The first entry starts right after the 4-byte-per-entry header. With two entries that is
        // offset 8.
        int offset = 4 * entries.size();
        Map<byte[], Integer> at = new IdentityHashMap<>();
        List<byte[]> data = new ArrayList<>();
        for (byte[] e : entries) {
            // Entries are matched by reference, not by content. Two equal arrays built separately
            // are stored twice.
            if (!at.containsKey(e)) { at.put(e, offset); data.add(e); offset += e.length; }
            // This is checked after adding, so the end of the data, not just its start, must fit a
            // u16 offset.
            if (offset > 65535) throw new IllegalStateException("packed file too big");
            o.writeShort(at.get(e)); o.writeShort(e.length);
        }
        for (byte[] e : data) o.write(e);
        return o.bytes();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(OUT, name).toPath(), data);
        System.out.println(name + " " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- level builder
    static class Level {
        List<int[]> verts = new ArrayList<>();                  // x, z
        List<int[]> sectors = new ArrayList<>();                // floor, ceil, ftex, ctex, light, tag, facetex
        List<int[]> rooms = new ArrayList<>();                  // sector, then vertex indices
        Map<Long, int[]> specials = new HashMap<>();            // v1,v2 -> special, arg, value
        List<int[]> things = new ArrayList<>();
        // derived
        List<int[]> lines = new ArrayList<>();                  // v1, v2, front room, back room
        Map<Long, Integer> lineByEdge = new HashMap<>();        // undirected vertex pair -> line
        List<int[]> nodes = new ArrayList<>();                  // line, child0, child1

        int sector(int floor, int ceil, int ftex, int ctex, int light, int tag, int faceTex) {
            sectors.add(new int[] {floor, ceil, ftex, ctex, light, tag, faceTex});
            return sectors.size() - 1;
        }

        int vertex(int x, int z) {
            // Rooms that name the same coordinates share one vertex. This is how neighbouring
            // rooms come to share an edge.
            for (int i = 0; i < verts.size(); i++) if (verts.get(i)[0] == x && verts.get(i)[1] == z) return i;
            verts.add(new int[] {x, z});
            return verts.size() - 1;
        }

        void room(int sector, int... xz) {
            int[] r = new int[xz.length / 2 + 1];
            r[0] = sector;
            for (int i = 0; i < xz.length / 2; i++) r[i + 1] = vertex(xz[2 * i], xz[2 * i + 1]);
            rooms.add(r);
        }

        void special(int x1, int z1, int x2, int z2, int special, int arg, int value) {
            // The key is directed: it only matches a line whose v1 -> v2 is this same order.
            specials.put(key(vertex(x1, z1), vertex(x2, z2)), new int[] {special, arg, value});
        }

        void thing(int kind, int x, int z, int facing, int id, int param) {
            things.add(new int[] {kind, x, z, facing, id, param});
        }

        /**
         * b must be >= 0, or sign extension would overwrite a's half.
         */
        static long key(int a, int b) { return (long) a << 32 | b; }
        static long edge(int a, int b) { return key(Math.min(a, b), Math.max(a, b)); }

        /**
         * Throws on unboxing if the edge is not a line.
         */
        int lineOf(int x1, int z1, int x2, int z2) { return lineByEdge.get(edge(vertex(x1, z1), vertex(x2, z2))); }

        // > 0: p left of a->b, < 0: right (z up)
        long cross(int a, int b, int px, int pz) {
            int[] va = verts.get(a), vb = verts.get(b);
            // Computed in long because coordinate differences up to 65535 squared overflow int.
            return (long) (vb[0] - va[0]) * (pz - va[1]) - (long) (vb[1] - va[1]) * (px - va[0]);
        }

        void derive() {
            // Special lines are added before the rooms, so they keep the v1 -> v2 direction given
            // in special(). That direction decides which room is the front, and the lookup
            // key(line[0], line[1]) in bytes() depends on it.
            for (long k : specials.keySet()) addLine((int) (k >> 32), (int) k);
            for (int r = 0; r < rooms.size(); r++) {
                int[] room = rooms.get(r);
                int n = room.length - 1;
                for (int i = 0; i < n; i++) {
                    int a = room[1 + i], b = room[1 + (i + 1) % n], c = room[1 + (i + 2) % n];
                    // A point straight on the edge (cross 0) is allowed. This lets a wall be split
                    // at a neighbour's corner, like (384,400) and (384,336) in hall B, so shared
                    // edges match exactly.
                    if (cross(a, b, verts.get(c)[0], verts.get(c)[1]) > 0) throw new IllegalStateException("room " + r + " not convex/clockwise");
                    int[] line = lines.get(addLine(a, b));
                    // A room walking the edge in the line's direction is its front (slot 2). The
                    // neighbour walks it the other way and becomes the back (slot 3).
                    int slot = line[0] == a ? 2 : 3;     // same direction as the line: front
                    // Two rooms walking the same edge in the same direction overlap.
                    if (line[slot] != -1) throw new IllegalStateException("edge used twice: room " + r);
                    line[slot] = r;
                }
            }
            List<Integer> all = new ArrayList<>();
            for (int r = 0; r < rooms.size(); r++) all.add(r);
            bsp(all);
        }

        int addLine(int a, int b) {
            Integer l = lineByEdge.get(edge(a, b));
            if (l == null) { lines.add(new int[] {a, b, -1, -1}); lineByEdge.put(edge(a, b), l = lines.size() - 1); }
            return l;
        }

        // child 0 = right of the partition line, child 1 = left; the root is added last
        int bsp(List<Integer> rs) {
            // A leaf is the room index with bit 15 set, so there can be at most 32767 rooms.
            if (rs.size() == 1) return 0x8000 | rs.get(0);
            int best = -1, bestScore = Integer.MAX_VALUE;
            List<Integer> bestR = null, bestL = null;
            for (int l = 0; l < lines.size(); l++) {
                List<Integer> right = new ArrayList<>(), left = new ArrayList<>();
                boolean ok = true;
                for (int r : rs) {
                    boolean anyR = false, anyL = false;
                    int[] room = rooms.get(r);
                    for (int i = 1; i < room.length; i++) {
                        long c = cross(lines.get(l)[0], lines.get(l)[1], verts.get(room[i])[0], verts.get(room[i])[1]);
                        anyR |= c < 0; anyL |= c > 0;
                    }
                    // Only lines that leave every room whole are used, since rooms are never split
                    // into extra segs. A room with vertices on the line counts by its other
                    // vertices.
                    if (anyR && anyL) { ok = false; break; }
                    (anyR ? right : left).add(r);
                }
                // Both sides must be non-empty, or the recursion would not shrink.
                if (!ok || right.isEmpty() || left.isEmpty()) continue;
                // The most even split wins. On a tie the lower line index stays, because the
                // comparison is strict.
                int score = Math.abs(right.size() - left.size());
                if (score < bestScore) { bestScore = score; best = l; bestR = right; bestL = left; }
            }
            if (best == -1) throw new IllegalStateException("no partition line for rooms " + rs);
            // Children are added before their parent, so the root is always the last node.
            int c0 = bsp(bestR), c1 = bsp(bestL);
            nodes.add(new int[] {best, c0, c1});
            return nodes.size() - 1;
        }

        int leafAt(int x, int z) {
            int n = nodes.size() - 1;
            while ((n & 0x8000) == 0) {
                int[] node = nodes.get(n);
                // cross < 0 means right, which is child 0 (node[1]). A point exactly on the
                // partition goes left.
                n = cross(lines.get(node[0])[0], lines.get(node[0])[1], x, z) < 0 ? node[1] : node[2];
            }
            return n & 0x7fff;
        }

        void checkThings() {
            for (int[] t : things) {
                int room = leafAt(t[1], t[2]);
                int[] r = rooms.get(room);
                for (int i = 1; i < r.length; i++)
                    if (cross(r[i], r[1 + i % (r.length - 1)], t[1], t[2]) >= 0) throw new IllegalStateException("thing outside its leaf at " + t[1] + "," + t[2]);
                // The kind's top three bits give the category; 5 (0xA0..0xBF) are markers.
                if (t[0] >> 5 == 5) continue;   // markers do not collide
                for (int[] line : lines) {
                    int[] a = verts.get(line[0]), b = verts.get(line[1]);
                    double dx = b[0] - a[0], dz = b[1] - a[1];
                    // u is the projection onto the segment, clamped to 0..1, so d is the distance
                    // to the segment, not to the infinite line.
                    double u = Math.max(0, Math.min(1, ((t[1] - a[0]) * dx + (t[2] - a[1]) * dz) / (dx * dx + dz * dz)));
                    double d = Math.hypot(a[0] + u * dx - t[1], a[1] + u * dz - t[2]);
                    // Only an edge between two rooms of the same sector counts as open, such as
                    // the split of hall B in level 1. Door lines stay blocking, so things must
                    // keep 16 units from them as well.
                    boolean passable = line[3] != -1 && rooms.get(line[2])[0] == rooms.get(line[3])[0];
                    if (d < 16 && !passable) throw new IllegalStateException("thing closer than 16 to a wall at " + t[1] + "," + t[2]);
                }
            }
        }

        byte[] bytes() throws IOException {
            derive();
            checkThings();
            Out o = new Out();
            o.writeShort(verts.size());                              // (1) vertices
            for (int[] v : verts) { o.writeShort(v[0]); o.writeShort(v[1]); }
            List<int[]> sides = new ArrayList<>();                   // (2) sides: sector, mid, upper, lower
            int[] sideOf = new int[lines.size() * 2];
            for (int l = 0; l < lines.size(); l++) {
                int[] line = lines.get(l);
                for (int s = 0; s < 2; s++) {
                    int room = line[2 + s], other = line[3 - s];
                    if (room == -1) { sideOf[2 * l + s] = -1; continue; }
                    int sec = rooms.get(room)[0];
                    // A one-sided line is a solid wall with only a mid texture.
                    if (other == -1) sides.add(new int[] {sec, WALL, -1, -1});
                    else {
                        // On a two-sided line, the upper and lower parts use the faceTex of the
                        // sector across the line. This is how door rooms show DOOR on their
                        // neighbours' sides.
                        int face = sectors.get(rooms.get(other)[0])[6];
                        sides.add(new int[] {sec, -1, face, face});
                    }
                    sideOf[2 * l + s] = sides.size() - 1;
                }
                // This throws if a line (for example one made only by special()) has no room
                // walking it in its own direction.
                if (line[2] == -1) throw new IllegalStateException("line " + l + " has no front side");
            }
            o.writeShort(sides.size());
            for (int[] s : sides) {
                // Bit 7 means an upper texture byte follows, bit 6 a lower one. The side record's
                // length varies with them.
                o.writeByte((s[2] != -1 ? 0x80 : 0) | (s[3] != -1 ? 0x40 : 0));
                // Stored plus one, so a missing mid (-1) is 0.
                o.writeByte(s[1] + 1);
                if (s[2] != -1) o.writeByte(s[2]);
                if (s[3] != -1) o.writeByte(s[3]);
            }
            // Sector numbers form a separate column after all side records.
            for (int[] s : sides) o.writeByte(s[0]);
            o.writeShort(lines.size());                              // (3) lines
            for (int[] line : lines) o.writeByte(line[3] == -1 ? 1 : 0);   // one-sided: solid
            // Each line has a front and a back entry, stored plus one, so 0 means no side.
            for (int i = 0; i < sideOf.length; i++) o.varint(sideOf[i] + 1);
            for (int[] line : lines) {
                int[] sp = specials.get(key(line[0], line[1]));
                // A line without a special takes 2 bytes; one with a special takes 4 (u16 bits,
                // then arg and value bytes).
                if (sp == null) { o.writeShort(0); continue; }
                o.writeShort(sp[0]); o.writeByte(sp[1]); o.writeByte(sp[2]);
            }
            for (int[] line : lines) { o.varint(line[0]); o.varint(line[1]); }
            o.writeShort(sectors.size());                            // (4) sectors
            for (int[] c : sectors) { o.writeShort(c[0]); o.writeShort(c[1]); }
            for (int[] c : sectors) o.writeByte(c[2]);
            for (int[] c : sectors) o.writeByte(c[3]);
            for (int[] c : sectors) o.writeByte(c[4]);
            for (int[] c : sectors) o.writeByte(0);                  // special
            for (int[] c : sectors) o.writeByte(c[5]);               // tag
            int segs = 0;
            for (int[] r : rooms) segs += r.length - 1;
            o.writeShort(segs);                                      // (5) segs, room by room
            for (int[] r : rooms) {
                int n = r.length - 1;
                for (int i = 0; i < n; i++) {
                    int a = r[1 + i], b = r[1 + (i + 1) % n];
                    int l = lineByEdge.get(edge(a, b));
                    o.writeShort(0x1000 | (l + 1) | (lines.get(l)[0] == a ? 0 : 0x8000));
                }
            }
            o.writeShort(rooms.size());                              // (6) subsectors
            // The segs of each room follow those of the rooms before it, in the same order as in
            // step (5), so these counts locate them.
            for (int[] r : rooms) o.writeByte(r.length - 1);
            o.writeShort(nodes.size());                              // (7) BSP nodes, root last
            for (int[] n : nodes) o.writeShort(n[0]);
            for (int[] n : nodes) { o.writeShort(n[1]); o.writeShort(n[2]); }
            o.writeShort(0);                                         // (8) no visibility block
            o.writeShort(things.size());                             // (9) things
            for (int[] t : things) {
                o.writeByte(t[0]); o.writeShort(t[1]); o.writeShort(t[2]);
                o.writeByte(t[3]); o.writeByte(t[4]); o.writeByte(t[5]);
            }
            return o.bytes();
        }
    }
}
