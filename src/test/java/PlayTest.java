import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play chosen from the main menu: mission 0 is drawn, and the keys walk and turn the agent. */
public class PlayTest {
    /** Positions are in map units << 12. */
    static int[] position(Object actor) throws Exception {
        // A copy, so later moves do not change the snapshot.
        return ((int[]) Phone.get(actor, "position")).clone();
    }

    @Test
    public void drawsWalksIntoAWallAndTurnsInGameTime() throws Exception {
        Phone.toMission();
        int[] frame = (int[]) Phone.get("frameBuffer");
        int colours = 0;
        for (int pixel : frame) {
            // XOR with the first pixel leaves colours at 0 only if every pixel equals frame[0],
            // that is, a one-colour frame.
            colours |= pixel ^ frame[0];
        }
        assertTrue("the frame buffer holds a picture", colours != 0);

        Object agent = Phone.player();
        int[] start = position(agent);
        assertEquals("the agent starts facing north", 0, Phone.get(agent, "heading"));
        Phone.hold(Phone.UP, 600);
        int[] moved = position(agent);
        // Heading 0 moves along +z; 16 << 12 is 16 map units.
        assertTrue("forward moves along the heading", moved[2] > start[2] + (16 << 12));
        assertEquals(start[0], moved[0]);

        // The closed door of room A stands at z 256; the agent stops short of it, and walking on
        // while turned slides it along the wall.
        Phone.hold(Phone.UP, 3000);
        int[] stopped = position(agent);
        assertTrue("the wall stops the agent", stopped[2] < 256 << 12 && stopped[2] > 200 << 12);
        Phone.hold(Phone.RIGHT, 250);
        Phone.hold(Phone.UP, 600);
        int[] slid = position(agent);
        // After the right turn, walking on slides x by more than 4 map units while z stays short
        // of the door at 256.
        assertTrue("it slides along the wall", slid[0] > stopped[0] + (4 << 12) && slid[2] < 256 << 12);

        int heading = (Integer) Phone.get(agent, "heading");
        long before = System.currentTimeMillis();
        Phone.hold(Phone.LEFT, 500);
        // Left lowers the heading; adding 360 << 16 before the % keeps the difference positive
        // when the heading wraps past 0.
        int turned = ((heading - (Integer) Phone.get(agent, "heading") + (360 << 16)) % (360 << 16)) >> 16;
        long held = System.currentTimeMillis() - before;
        assertTrue("left turns at 120 degrees a second, not " + turned + " in " + held + " ms",
                turned > 40 && turned <= 120 * held / 1000 + 5);

        // A crowded frame: more sprites than the draw order first holds are all queued.
        synchronized (Phone.lock()) {
            // orderCount starts at 0, so exactly 65 sprites are queued and index 64 is the last.
            Phone.set(Phone.start(), "orderCount", 0);
            for (int i = 0; i < 65; i++) {
                Phone.call("addSprite", agent, 0, 0, position(agent), 0, 0, false, 0);
            }
            assertEquals(65, Phone.getInt("orderCount"));
            assertSame(agent, ((Object[]) Phone.get("orderNodes"))[64]);

            // A guard seen at 350 degrees, in the last half step of 45, is drawn facing as at 10.
            Object guard = Phone.soldier(3);
            int facing = Phone.num(guard, "heading");
            // viewYaw at facing + 180 - 10 shows the guard as seen at 10 degrees; 350 lies in
            // 337.5..360 and must give the same frame.
            Phone.set(Phone.start(), "viewYaw", facing + (180 << 16) - (10 << 16));
            Phone.call(guard, "draw");
            int atTen = Phone.num(guard, "frame");
            Phone.set(Phone.start(), "viewYaw", facing + (180 << 16) - (350 << 16));
            Phone.call(guard, "draw");
            assertEquals(atTen, Phone.num(guard, "frame"));
        }
    }
}
