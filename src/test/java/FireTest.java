import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fire in mission 0 (hall B: soldier 2, type 3, weapon 1, patrols z 464; soldier 3, type 1,
 * weapon 2, stands at (320,368) facing east). The agent's stun shot is a flying Missile; a
 * soldier's shot is an instant hit along a 12-unit line (Missile.fireInstant).
 */
public class FireTest {
    @Test
    public void stunShotStunsAnUnalertedSoldierAtOnceForFiveSeconds() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = Phone.soldier(3);
        synchronized (Phone.lock()) {
            // soldier 2 walks off the map, so no one else sees the shot or answers it
            Phone.call("removeActor", Phone.soldier(2));
            // 100 map units behind-left of the guard, outside his view, aiming at him
            Phone.place(agent, 256, 291);
            // The agent is aimed at the guard under the same lock as the placing, so no frame runs
            // between them.
            Phone.aim(agent, guard);
        }
        assertEquals("the guard is unalerted", 1, Phone.num(guard, "aiPhase"));
        int guardHealth = Phone.num(guard, "health");

        Phone.fire(agent);
        // Each stun shot costs 5 of the agent's 100 health.
        assertEquals("a stun shot costs the agent 5 health", 95, Phone.num(agent, "health"));
        assertTrue("the shot stuns him at once", Phone.waitFor(() -> Phone.num(guard, "phase") == 3, 1500));
        assertEquals("a stun shot does no damage", guardHealth, Phone.num(guard, "health"));

        // his state time (elapsed, game time) is last seen near 5 s while he is stunned
        int stun = Phone.lastSeen(guard, "elapsed", () -> Phone.num(guard, "phase") == 3, 20000);
        // The last value seen lies within a 125 ms frame above 5000, with 200 ms allowed below for
        // the last look.
        assertTrue("the stun lasts 5 s, not " + stun + " ms", stun >= 4800 && stun <= 5125);
        assertTrue("he wakes alerted", Phone.num(guard, "aiPhase") >= 2);
    }

    @Test
    public void anAlertedSoldierIsStunnedByTheThirdStunShot() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = Phone.soldier(3);
        synchronized (Phone.lock()) {
            Phone.call("removeActor", Phone.soldier(2));
            // in front of him, in his view: he is alerted and fires back; the agent's health is
            // raised so that the mission does not restart under the test
            Phone.place(agent, 372, 294);
            Phone.set(agent, "health", 1000);
        }
        assertTrue("the guard sees the agent", Phone.waitFor(() -> Phone.num(guard, "aiPhase") >= 2, 3000));
        assertEquals("the stun counter starts at his base health", 100, Phone.num(guard, "stunCounter"));

        for (int hit = 1; hit <= 3; hit++) {
            int before = Phone.num(guard, "stunCounter");
            // He is re-aimed before every shot because the guard moves; 8 misses for one hit fail
            // the test.
            for (int shot = 0; Phone.num(guard, "stunCounter") == before; shot++) {
                assertTrue("stun shot " + hit + " does not hit", shot < 8);
                synchronized (Phone.lock()) {
                    Phone.aim(agent, guard);
                }
                Phone.fire(agent);
                Phone.waitFor(() -> Phone.num(guard, "stunCounter") != before, 2500);
            }
            // The counter runs 100, 55, 10, then -35 at the third hit, which stuns him.
            assertEquals("each hit costs 45", before - 45, Phone.num(guard, "stunCounter"));
            if (hit < 3) {
                assertNotEquals("hit " + hit + " does not stun an alerted soldier", 3, Phone.num(guard, "phase"));
            }
        }
        assertEquals("the third hit stuns him", 3, Phone.num(guard, "phase"));
    }

    @Test
    public void aSoldiersInstantShotDoesHalfDamageFromTheAiAndFullFromThePlayer() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = Phone.soldier(3);
        Object host = Phone.soldier(2);
        synchronized (Phone.lock()) {
            // the mission scripts' take-over (actor event 3): the agent takes soldier 2 at once,
            // which alerts soldier 3; mission 0 starts with the cover blown, so he attacks him
            Phone.call(agent, "onScriptEvent", 3, 2);
            Phone.place(host, 240, 368);
            Phone.aim(host, guard);
        }
        // After the take-over, the player is soldier 2.
        assertTrue(Phone.player() == host);
        // the AI shooter: a hit takes half of 40..60; farther than 6 units an AI shot may only
        // graze (1 point), so the player keeps within 6 units of him until a full hit lands
        assertTrue("the guard engages", Phone.waitFor(() -> Phone.num(guard, "aiPhase") == 3, 3000));
        int taken = 0;
        long end = System.currentTimeMillis() + 20000;
        // A graze of 1 point does not end the loop; only a full hit counts.
        while (taken <= 1 && System.currentTimeMillis() < end) {
            int health = Phone.num(host, "health");
            synchronized (Phone.lock()) {
                Phone.closeIn(host, guard);
                Phone.aim(host, guard);
            }
            Phone.waitFor(() -> Phone.num(host, "health") != health, 500);
            taken = health - Phone.num(host, "health");
        }
        // Half of 40..60 is 20..30.
        assertTrue("an AI shooter does half damage, 20..30, not " + taken, taken >= 20 && taken <= 30);

        // the player shoots the alerted guard (weapon 1, no falloff within 6 units): full 40..60
        int guardHealth = Phone.num(guard, "health");
        int counter = Phone.num(guard, "stunCounter");
        for (int shot = 0; Phone.num(guard, "health") == guardHealth; shot++) {
            assertTrue("the player's shot does not hit", shot < 8);
            synchronized (Phone.lock()) {
                Phone.closeIn(host, guard);
                Phone.aim(host, guard);
            }
            Phone.fire(host);
            Phone.waitFor(() -> Phone.num(guard, "health") != guardHealth, 700);
        }
        int dealt = guardHealth - Phone.num(guard, "health");
        assertTrue("a player's shot does full damage, 40..60, not " + dealt, dealt >= 40 && dealt <= 60);
        // Bit 0x02 of flags marks a provoked soldier.
        assertTrue("the hit guard is provoked (flag 0x02)", (Phone.num(guard, "flags") & 2) != 0);
        assertEquals("an instant shot does not touch the stun counter", counter, Phone.num(guard, "stunCounter"));
        assertNotEquals("nor stun him", 3, Phone.num(guard, "phase"));
    }

    // ------------------------------------------------------------------ helpers

    private static boolean started;

    /** Mission 0 as it starts: from the menus the first time, then by the pause menu's Restart. */
    static void freshMission() throws Exception {
        // The first call reaches mission 0 from the menus; every later call restarts it.
        if (!started) {
            Phone.toMission();
            started = true;
            return;
        }
        Object before = Phone.player();
        Phone.press(Phone.SOFT_LEFT);
        // Choice 1 in the pause menu is Restart.
        Phone.choose(1);
        // A new player object shows that the mission has restarted.
        if (!Phone.waitFor(() -> Phone.inPlay() && Phone.player() != before, 60000)) {
            throw new AssertionError("mission 0 did not restart");
        }
        Phone.settle();
    }
}
