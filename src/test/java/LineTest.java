/*
 * Checks the level's special lines end to end. Each test places a body with PickupTest.place and
 * drives it with Phone key presses, or calls game methods by reflection. It then samples the
 * game's height, flag and light arrays. watch records the distinct heights a sector passes through
 * until it reaches its target, and between proves that some of them were strictly inside the
 * range, so a surface that jumps straight to its end fails. Elapsed times are checked against
 * loose lower bounds worked out from each surface's speed. Direct calls to takeOver,
 * activateTrigger, canActivate and applyCommand run while the test holds the canvas monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The special lines of level 0 (tools/GenLevels.java): a door and a lift worked by "use" (FIRE
 * facing the line), a walk-over trigger that fires once, the red door that needs a rank, and
 * opcode 7 raising a floor. Sectors: 1 door of room A, 3 lift, 4 red door.
 */
public class LineTest {
    /**
     * Sector indices into the height, tag, light and mark arrays.
     */
    static final int DOOR = 1, LIFT = 3, RED_DOOR = 4;

    @Before
    public void setUp() throws Exception {
        PickupTest.freshMission();
    }

    /**
     * Positions are fixed point with 12 fraction bits, so shifting right by 12 gives whole map
     * units, e.g. 1114112 >> 12 = 272.
     */
    static int z(Object body) throws Exception {
        return ((int[]) Phone.get(body, "position"))[2] >> 12;
    }

    /** The index of the line from (x1, z1) to (x2, z2). */
    static int line(int x1, int z1, int x2, int z2) throws Exception {
        // lineVertices holds two vertex indices per line, and vertices holds two coordinates (x,
        // z) per vertex, so vertex n's x is at 2n and its z at 2n + 1. The match has a direction:
        // the same line given end point first is not found.
        short[] ends = (short[]) Phone.get("lineVertices");
        short[] v = (short[]) Phone.get("vertices");
        for (int i = 0; i < ends.length / 2; i++) {
            int a = ends[2 * i] * 2, b = ends[2 * i + 1] * 2;
            if (v[a] == x1 && v[a + 1] == z1 && v[b] == x2 && v[b + 1] == z2) {
                return i;
            }
        }
        throw new AssertionError("no line " + x1 + "," + z1 + " -> " + x2 + "," + z2);
    }

    static int ceiling(int sector) throws Exception {
        return ((short[]) Phone.get("ceilingHeights"))[sector];
    }

    static int floor(int sector) throws Exception {
        return ((short[]) Phone.get("floorHeights"))[sector];
    }

    /**
     * A functional interface of its own, so the lambdas may throw the checked exceptions that the
     * reflective reads declare.
     */
    interface Height {
        int of() throws Exception;
    }

    /** The heights a moving surface passes through until it reaches the end value, or the time runs out. */
    static List<Integer> watch(Height height, int end, long millis) throws Exception {
        List<Integer> seen = new ArrayList<>();
        long stop = System.currentTimeMillis() + millis;
        int h;
        do {
            h = height.of();
            // A height is kept only when it differs from the last one kept, so a surface standing
            // still adds one entry and not one per 10 ms sample.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != h) {
                seen.add(h);
            }
            Thread.sleep(10);
        } while (h != end && System.currentTimeMillis() < stop);
        return seen;
    }

    /**
     * Both bounds are exclusive: for (16, 112), a list holding only 0 and 128 gives false.
     */
    static boolean between(List<Integer> seen, int low, int high) {
        for (int h : seen) {
            if (h > low && h < high) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDoorOpenedByUseRisesOverTimeAndLetsTheAgentPass() throws Exception {
        Object agent = Phone.player();
        PickupTest.place(agent, 128, 200, 0);
        // From z 200 at heading 0 the agent walks toward the door; a ceiling of 0 on the door
        // sector means it is shut.
        Phone.hold(Phone.UP, 800);
        assertTrue("the shut door stops the agent", z(agent) < 256);
        assertEquals(0, ceiling(DOOR));

        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        List<Integer> seen = watch(() -> ceiling(DOOR), 128, 5000);
        long took = System.currentTimeMillis() - start;
        assertEquals("the door opens to the room's ceiling: " + seen, 128, ceiling(DOOR));
        assertTrue("it rises through the heights between: " + seen, between(seen, 16, 112));
        // Opening 128 units at 96 units a second takes about 1333 ms, so the 900 ms bound leaves
        // room for sampling delay and still rejects an instant jump.
        assertTrue("at 96 units a second, not at once: " + took + " ms", took > 900);

        Phone.hold(Phone.UP, 700);
        assertTrue("the agent walks through the door into the hall: z " + z(agent),
                ((int[]) Phone.get(agent, "position"))[2] > 272 << 12);
        // After 3.5 s more the door must still be at 128, which shows it does not close by itself.
        Thread.sleep(3500);
        assertEquals("opcode 3 leaves it open", 128, ceiling(DOOR));
    }

    @Test
    public void theLiftWorkedByUseGoesDownWaitsAndComesBack() throws Exception {
        Object agent = Phone.player();
        // From x 462, heading 270 faces the lift's line at x 448, 14 units away.
        PickupTest.place(agent, 462, 368, 270); // in room C, facing the lift's line x 448
        assertEquals(64, floor(LIFT));

        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        List<Integer> down = watch(() -> floor(LIFT), 0, 8000);
        long bottom = System.currentTimeMillis();
        assertEquals("the lift goes down to the hall's floor: " + down, 0, floor(LIFT));
        assertTrue("through the heights between: " + down, between(down, 8, 56));
        // Falling 64 units at 16 units a second takes 4000 ms; 2500 ms is the lower bound checked.
        assertTrue("at 16 units a second: " + (bottom - start) + " ms", bottom - start > 2500);

        // The first floor above 0 marks the end of the wait at the bottom, which is measured from
        // the moment the floor first read 0.
        assertTrue(Phone.waitFor(() -> floor(LIFT) > 0, 10000));
        long leaves = System.currentTimeMillis();
        assertTrue("it waits 4 s at the bottom: " + (leaves - bottom) + " ms", leaves - bottom > 3500);
        List<Integer> up = watch(() -> floor(LIFT), 64, 8000);
        assertEquals("and comes back up: " + up, 64, floor(LIFT));
        assertTrue("through the heights between: " + up, between(up, 8, 56));
        // A sectorMarks entry of -1 means no mover holds the sector; the red-door test relies on
        // the same value.
        assertTrue("the lift is free again", Phone.waitFor(() -> ((byte[]) Phone.get("sectorMarks"))[LIFT] == -1, 1000));
    }

    @Test
    public void aWalkOverTriggerFiresOnlyOnce() throws Exception {
        // The walk-over line at z 272 is the one the door test walks past.
        int trigger = line(96, 272, 160, 272);
        short[] flags = (short[]) Phone.get("tileFlags");
        // tileFlags entries are shorts, so & 0xffff drops the sign extension; the expected value
        // is 0x6000 | 60 = 0x603C, with the opcode in bits 2 to 9.
        assertEquals("walk-over, once, opcode 15 (start a script)", 0x6000 | 15 << 2, flags[trigger] & 0xffff);
        Object agent = Phone.player();
        // The door is opened first, from z 236, so the agent can reach the trigger line.
        PickupTest.place(agent, 128, 236, 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> ceiling(DOOR) == 128, 5000));

        Phone.hold(Phone.UP, 700);
        assertTrue("crossing it runs script 1, a scene", (Phone.getInt("stateFlags") & 0x10) != 0);
        // flags is the array read before the crossing, so it shows the change only because the
        // game clears the opcode bits (mask 0x3fc) in that same array.
        assertEquals("the line is spent", 0, flags[trigger] & 0x3fc);
        assertTrue("the scene ends", Phone.waitFor(() -> (Phone.getInt("stateFlags") & 0x30) == 0, 15000));

        // From z 262 the agent starts 10 units short of the line and has to cross it again.
        PickupTest.place(agent, 128, 262, 0);
        Phone.hold(Phone.UP, 700);
        assertTrue("the agent crossed the line again", z(agent) > 280);
        Thread.sleep(500);
        // Half a second gives a second scene time to start if the spent line still fired.
        assertEquals("no second scene", 0, Phone.getInt("stateFlags") & 0x10);
        assertFalse("nor its message", PickupTest.messages().contains("A guard patrols"));
    }

    @Test
    public void theRedDoorIsRefusedToTheAgentAndWorkedByATakenOverSoldier() throws Exception {
        Object agent = Phone.player();
        PickupTest.place(agent, 80, 510, 0);
        // Placed at (80, 510) with heading 0, the agent targets the line from (48, 528) to (112,
        // 528), which FIRE then uses.
        assertEquals("the agent faces the red door's line", line(48, 528, 112, 528), Phone.get(agent, "targetId"));
        Object gun = Phone.get(agent, "behavior");
        Phone.press(Phone.FIRE);
        Thread.sleep(600);
        assertEquals("the door stays shut for the agent", 0, ceiling(RED_DOOR));
        assertEquals("nothing moves it", -1, ((byte[]) Phone.get("sectorMarks"))[RED_DOOR]);
        // The weapon's shotCount staying 0 shows that FIRE went to the line and not to the gun.
        assertEquals("FIRE facing a line uses it and does not shoot", 0, Phone.get(gun, "shotCount"));

        Object guard = Phone.call("findActorById", 2);
        // Holding the canvas monitor keeps the game thread from running a frame while the
        // take-over swaps the body the keys drive.
        synchronized (Phone.get("canvas")) {
            Phone.call(Phone.call("getPlayer"), "takeOver", guard); // the end of the take-over
        }
        // The guard is put where the agent stood, so it faces the same line.
        PickupTest.place(guard, 80, 510, 0);
        Phone.press(Phone.FIRE);
        List<Integer> seen = watch(() -> ceiling(RED_DOOR), 128, 5000);
        assertEquals("the soldier opens it: " + seen, 128, ceiling(RED_DOOR));
        assertTrue(between(seen, 16, 112));
    }

    @Test
    public void aTagOf128OrMoreReachesTheSectorsWithThatTag() throws Exception {
        int lift = line(448, 336, 448, 400);
        // Both tags become (byte) 200, which reads as -56 in Java's signed byte; the line and the
        // sector must still match at that value.
        synchronized (Phone.get("canvas")) {
            ((byte[]) Phone.get("sectorTags"))[DOOR] = (byte) 200;
            ((byte[]) Phone.get("lineTags"))[lift] = (byte) 200;
            ((byte[]) Phone.get("lineValues"))[lift] = 77;
            ((short[]) Phone.get("tileFlags"))[lift] = 14 << 2; // opcode 14 sets the light
            // activateTrigger runs with a null actor and applies opcode 14, with the line's value
            // 77, to DOOR, the sector that carries the tag.
            assertTrue((Boolean) Phone.call(Phone.start(), "activateTrigger", null, lift));
            assertEquals(77, ((byte[]) Phone.get("lightLevels"))[DOOR]);
            ((short[]) Phone.get("tileFlags"))[lift] = 2 << 2; // opcode 2 moves the tagged sector
            // With opcode 2 now on the line, canActivate must find the tagged door sector free to
            // move.
            assertTrue("door 1 is free to move", (Boolean) Phone.call("canActivate", Phone.player(), lift));
        }
    }

    @Test
    public void opcode7RaisesALoweredFloorOverTime() throws Exception {
        int lift = line(448, 336, 448, 400);
        synchronized (Phone.get("canvas")) {
            assertTrue("opcode 6 lowers the lift", (Boolean) Phone.call("applyCommand", lift, 6, 0, 0));
        }
        // Waiting for the mark to return to -1 makes sure the lowering mover has released the
        // sector before opcode 7 is applied.
        assertTrue(Phone.waitFor(() -> floor(LIFT) == 0 && ((byte[]) Phone.get("sectorMarks"))[LIFT] == -1, 10000));

        long start = System.currentTimeMillis();
        synchronized (Phone.get("canvas")) {
            assertTrue("opcode 7 starts", (Boolean) Phone.call("applyCommand", lift, 7, 0, 0));
        }
        List<Integer> seen = watch(() -> floor(LIFT), 64, 8000);
        long took = System.currentTimeMillis() - start;
        assertEquals("it raises the floor to its highest neighbour, room C: " + seen, 64, floor(LIFT));
        assertTrue("through the heights between: " + seen, between(seen, 8, 56));
        // Rising 64 units at 16 units a second takes about 4000 ms, so a time over 2500 ms rules
        // out an instant change.
        assertTrue("at 16 units a second, not at once: " + took + " ms", took > 2500);
    }
}
