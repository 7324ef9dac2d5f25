import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The guards of mission 0's hall B: soldier 3 (type 1) stands at (320,368) facing east; soldier 2
 * (type 3, weapon 1) patrols z 464 between x 96 and 320. Against the agent an idle guard sees 8
 * units (128 map units) within 80 degrees of his heading, and 4 units all round.
 */
public class EnemyTest {
    @Test
    public void aGuardSeesTheAgentInRangeAndArcAlertsHisNeighbourEngagesFiresAndGivesUp() throws Exception {
        Phone.toMission();
        Object agent = Phone.player();
        Object guard = Phone.soldier(3);
        Object patrol = Phone.soldier(2);
        // Headings are 16.16 degrees: 90 << 16 is east.
        assertEquals("soldier 3 faces east", 90 << 16, Phone.num(guard, "heading"));

        // 100 map units (6.25 units) away, 130 degrees off his heading: not seen
        synchronized (Phone.lock()) {
            Phone.place(agent, 256, 291);
        }
        // 1.5 s gives the guards several frames in which they could see him.
        Thread.sleep(1500);
        assertEquals("behind him the agent is not seen", 1, Phone.num(guard, "aiPhase"));
        assertEquals(1, Phone.num(patrol, "aiPhase"));

        // 150 map units (9.4 units) away, 70 degrees off his heading: not seen. Soldier 2 is first
        // let walk west, away from that spot
        assertTrue(Phone.waitFor(() -> Phone.pos(patrol)[0] < 150 << 12 && Phone.num(patrol, "heading") == 270 << 16, 20000));
        synchronized (Phone.lock()) {
            Phone.place(agent, 371, 509);
        }
        Thread.sleep(1500);
        assertEquals("beyond 8 units the agent is not seen", 1, Phone.num(guard, "aiPhase"));
        assertEquals(1, Phone.num(patrol, "aiPhase"));

        // 90 map units (5.6 units) away, 55 degrees off his heading (170 map units from the patrol
        // line): seen; the guard alerts soldier 2 in the same frame
        synchronized (Phone.lock()) {
            Phone.place(agent, 372, 294);
        }
        // The flag is in an array so the lambda can set it. It is read in the same locked block as
        // the guard's phase, so both phases come from one frame.
        boolean[] both = new boolean[1];
        assertTrue("in range and arc the agent is seen", Phone.waitFor(() -> {
            synchronized (Phone.lock()) {
                both[0] = Phone.num(patrol, "aiPhase") >= 2;
                return Phone.num(guard, "aiPhase") >= 2;
            }
        }, 3000));
        assertTrue("the guard alerts his neighbour", both[0]);
        assertTrue("the guard engages", Phone.waitFor(() -> Phone.num(guard, "aiPhase") == 3, 3000));

        // soldier 2 (weapon 1) engages too; soldier 3 leaves the map so that only he fires, the
        // agent's health is raised so that the mission does not restart, and the agent keeps
        // within 6 units of soldier 2, who steps back to 16 units, beyond his weapon's 12
        synchronized (Phone.lock()) {
            Phone.call("removeActor", guard);
            Phone.set(agent, "health", 1000);
            Phone.closeIn(agent, patrol);
        }
        assertTrue("soldier 2 engages", Phone.waitFor(() -> Phone.num(patrol, "aiPhase") == 3, 5000));
        // hits are timed in game time: the agent's own clock (see gameClock) less the time the
        // soldier's phase timer has run since it was reset by the shot, so a late look is no error
        List<Long> shots = new ArrayList<>();
        int health = Phone.num(agent, "health");
        // {0, 0} marks a clock not yet started.
        long[] clock = new long[2];
        long end = System.currentTimeMillis() + 20000;
        while (shots.size() < 5 && System.currentTimeMillis() < end) {
            synchronized (Phone.lock()) {
                gameClock(agent, clock);
                int now = Phone.num(agent, "health");
                if (now != health) {
                    assertEquals("he fires while engaging", 3, Phone.num(patrol, "aiPhase"));
                    // phaseTimer has run since the shot reset it, so subtracting it dates the hit
                    // back to the shot.
                    shots.add(clock[0] - Phone.num(patrol, "phaseTimer"));
                    health = now;
                }
                int[] p = Phone.pos(agent), q = Phone.pos(patrol);
                // 96 << 12 is 96 map units, which is 6 units.
                if (Math.hypot(p[0] - q[0], p[2] - q[2]) > 96 << 12) {
                    Phone.closeIn(agent, patrol);
                }
            }
            Thread.sleep(2);
        }
        assertTrue("he hits the agent several times: " + shots.size(), shots.size() >= 3);
        // a shot comes in the first frame past 500 ms (a frame is at most 125 ms of game time)
        for (int i = 1; i < shots.size(); i++) {
            long gap = shots.get(i) - shots.get(i - 1);
            // 500 < gap <= 625 is the 500 ms interval plus at most one 125 ms frame.
            assertTrue("hits come every 500 ms: " + shots, gap > 500 && gap <= 625);
        }

        // out of reach (room A's far corner) he falls back to alerted, then gives up after 20 s
        synchronized (Phone.lock()) {
            Phone.place(agent, 20, 20);
        }
        assertTrue("without contact he drops to alerted", Phone.waitFor(() -> Phone.num(patrol, "aiPhase") == 2, 15000));
        synchronized (Phone.lock()) {
            // At 18500, only 1.5 s of the 20 s remain, so the test need not wait the whole time.
            // After 1 s he is at 19.5 s and still alerted.
            Phone.set(patrol, "phaseTimer", 18500);
        }
        Thread.sleep(1000);
        assertEquals("before 20 s he is still alerted", 2, Phone.num(patrol, "aiPhase"));
        assertTrue("after 20 s he gives up", Phone.waitFor(() -> Phone.num(patrol, "aiPhase") == 1, 5000));
        // Giving up sets his waypoint back to his route.
        assertArrayEquals("and walks back to his post", (int[]) Phone.get(patrol, "route"), (int[]) Phone.get(patrol, "waypoint"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Game time in ms, read from the agent's own 500 ms health tick (Follower.tickTimer counts a
     * frame's game step down and adds 500 when it runs out). clock = {time, last tickTimer}; call
     * it holding the lock, at least every 500 ms of game time.
     */
    static void gameClock(Object agent, long[] clock) throws Exception {
        int timer = Phone.num(agent, "tickTimer");
        // On the first call, the current timer becomes the baseline and no time is added.
        if (clock[0] == 0 && clock[1] == 0) {
            clock[1] = timer;
        }
        // The timer counts down and jumps up by 500 when it runs out. From 20 to 480 is 20 + 500 -
        // 480 = 40 ms.
        clock[0] += timer <= clock[1] ? clock[1] - timer : clock[1] + 500 - timer;
        clock[1] = timer;
    }
}
