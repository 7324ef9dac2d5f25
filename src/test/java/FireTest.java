import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fire in mission 0 (hall B: soldier 2, type 3, weapon 1, patrols z 464; soldier 3, type 1,
 * weapon 2, stands at (320,368) facing east). The agent's stun shot is a flying Missile; a
 * soldier's shot is an instant hit along a 12-unit line (Missile.guide).
 */
public class FireTest {
    @Test
    public void stunShotStunsAnUnalertedSoldierAtOnceForFiveSeconds() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = soldier(3);
        synchronized (lock()) {
            // soldier 2 walks off the map, so no one else sees the shot or answers it
            Phone.call("removeActor", soldier(2));
            // 100 map units behind-left of the guard, outside his view, aiming at him
            place(agent, 256, 291);
            aim(agent, guard);
        }
        assertEquals("the guard is unalerted", 1, num(guard, "phase2"));
        int guardHealth = num(guard, "health");

        fire(agent);
        assertEquals("a stun shot costs the agent 5 health", 95, num(agent, "health"));
        assertTrue("the shot stuns him at once", Phone.waitFor(() -> num(guard, "phase") == 3, 1500));
        assertEquals("a stun shot does no damage", guardHealth, num(guard, "health"));

        // his state time (elapsed, game time) is last seen near 5 s while he is stunned
        int stun = lastSeen(guard, "elapsed", () -> num(guard, "phase") == 3, 20000);
        assertTrue("the stun lasts 5 s, not " + stun + " ms", stun >= 4800 && stun <= 5125);
        assertTrue("he wakes alerted", num(guard, "phase2") >= 2);
    }

    @Test
    public void anAlertedSoldierIsStunnedByTheThirdStunShot() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = soldier(3);
        synchronized (lock()) {
            Phone.call("removeActor", soldier(2));
            // in front of him, in his view: he is alerted and fires back; the agent's health is
            // raised so that the mission does not restart under the test
            place(agent, 372, 294);
            Phone.set(agent, "health", 1000);
        }
        assertTrue("the guard sees the agent", Phone.waitFor(() -> num(guard, "phase2") >= 2, 3000));
        assertEquals("the stun counter starts at his base health", 100, num(guard, "cooldown"));

        for (int hit = 1; hit <= 3; hit++) {
            int before = num(guard, "cooldown");
            for (int shot = 0; num(guard, "cooldown") == before; shot++) {
                assertTrue("stun shot " + hit + " does not hit", shot < 8);
                synchronized (lock()) {
                    aim(agent, guard);
                }
                fire(agent);
                Phone.waitFor(() -> num(guard, "cooldown") != before, 2500);
            }
            assertEquals("each hit costs 45", before - 45, num(guard, "cooldown"));
            if (hit < 3) {
                assertNotEquals("hit " + hit + " does not stun an alerted soldier", 3, num(guard, "phase"));
            }
        }
        assertEquals("the third hit stuns him", 3, num(guard, "phase"));
    }

    @Test
    public void aSoldiersInstantShotDoesHalfDamageFromTheAiAndFullFromThePlayer() throws Exception {
        freshMission();
        Object agent = Phone.player();
        Object guard = soldier(3);
        Object host = soldier(2);
        synchronized (lock()) {
            // the mission scripts' take-over (actor event 3): the agent takes soldier 2 at once,
            // which alerts soldier 3; mission 0 starts with the cover blown, so he attacks him
            Phone.call(agent, "onTouch", 3, 2);
            place(host, 240, 368);
            aim(host, guard);
        }
        assertTrue(Phone.player() == host);
        // the AI shooter: a hit takes half of 40..60; farther than 6 units an AI shot may only
        // graze (1 point), so the player keeps within 6 units of him until a full hit lands
        assertTrue("the guard engages", Phone.waitFor(() -> num(guard, "phase2") == 3, 3000));
        int taken = 0;
        long end = System.currentTimeMillis() + 20000;
        while (taken <= 1 && System.currentTimeMillis() < end) {
            int health = num(host, "health");
            synchronized (lock()) {
                closeIn(host, guard);
            }
            Phone.waitFor(() -> num(host, "health") != health, 500);
            taken = health - num(host, "health");
        }
        assertTrue("an AI shooter does half damage, 20..30, not " + taken, taken >= 20 && taken <= 30);

        // the player shoots the alerted guard (weapon 1, no falloff within 6 units): full 40..60
        int guardHealth = num(guard, "health");
        int counter = num(guard, "cooldown");
        for (int shot = 0; num(guard, "health") == guardHealth; shot++) {
            assertTrue("the player's shot does not hit", shot < 8);
            synchronized (lock()) {
                closeIn(host, guard);
            }
            fire(host);
            Phone.waitFor(() -> num(guard, "health") != guardHealth, 700);
        }
        int dealt = guardHealth - num(guard, "health");
        assertTrue("a player's shot does full damage, 40..60, not " + dealt, dealt >= 40 && dealt <= 60);
        assertTrue("the hit guard is provoked (flag 0x02)", (num(guard, "flags") & 2) != 0);
        assertEquals("an instant shot does not touch the stun counter", counter, num(guard, "cooldown"));
        assertNotEquals("nor stun him", 3, num(guard, "phase"));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Phone.toMission, and if a key is lost on the way under a heavy load (the game is left on
     * the main menu or the intro page), the left soft key again, as a player would.
     */
    static void toMission() throws Exception {
        try {
            Phone.toMission();
            return;
        } catch (AssertionError lost) {
            for (int i = 0; i < 3; i++) {
                Phone.settle();
                Phone.press(Phone.SOFT_LEFT);
                if (Phone.waitFor(() -> inPlay(), 60000)) {
                    Phone.settle();
                    return;
                }
            }
            throw lost;
        }
    }

    /** Mission on screen, loaded. */
    static boolean inPlay() throws Exception {
        return Phone.screen() != -1 && Phone.slotType(Phone.screen()) == 1 && Phone.getInt("queueHead") == Phone.getInt("queueTail")
                && Phone.call("getActiveScreen") != null;
    }

    private static boolean started;

    /** Mission 0 as it starts: from the menus the first time, then by the pause menu's Restart. */
    static void freshMission() throws Exception {
        if (!started) {
            toMission();
            started = true;
            return;
        }
        Object before = Phone.player();
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(1);
        if (!Phone.waitFor(() -> inPlay() && Phone.player() != before, 60000)) {
            throw new AssertionError("mission 0 did not restart");
        }
        Phone.settle();
    }

    /**
     * The last value of a body's int field seen while the condition holds (checked every 2 ms,
     * holding the lock); fails if it still holds after the given time.
     */
    static int lastSeen(Object body, String field, Phone.Condition still, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (int last = -1;; Thread.sleep(2)) {
            synchronized (lock()) {
                if (!still.holds()) {
                    return last;
                }
                last = num(body, field);
            }
            assertTrue("no change in " + ms + " ms", System.currentTimeMillis() < end);
        }
    }

    /**
     * Fire as a player does, holding the key until the game has seen it (a key pressed and let go
     * between two frames is lost on a slow machine): the body's weapon shows its firing frame.
     */
    static void fire(Object body) throws Exception {
        Object weapon = Phone.get(body, "behavior");
        Phone.call(lock(), "keyPressed", Phone.FIRE);
        boolean fired = Phone.waitFor(() -> num(weapon, "state") == 1, 5000);
        Phone.call(lock(), "keyReleased", Phone.FIRE);
        assertTrue("the weapon fires", fired);
    }

    /** The game thread runs each frame holding the canvas. */
    static Object lock() throws Exception {
        return Phone.get("canvas");
    }

    static Object soldier(int id) throws Exception {
        return Phone.call("findActorById", id);
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) Phone.get(o, field)).intValue();
    }

    static int[] pos(Object o) throws Exception {
        return (int[]) Phone.get(o, "position");
    }

    /** Puts a body at map point (x, z) through the game's own relocate. */
    static void place(Object body, int x, int z) throws Exception {
        int[] p = pos(body);
        p[0] = x << 12;
        p[2] = z << 12;
        Phone.call(body, "relocate");
    }

    /** Turns a body to face another, with the game's own angle helper. */
    static void aim(Object body, Object target) throws Exception {
        int[] p = pos(body), q = pos(target);
        Phone.set(body, "heading", Phone.call("angleOf", p[0] - q[0], p[2] - q[2]));
    }

    /** Puts the player's body 64 map units from the target, on the side of the hall's middle, facing it. */
    static void closeIn(Object body, Object target) throws Exception {
        int[] q = pos(target);
        double dx = 192 - (q[0] >> 12), dz = 400 - (q[2] >> 12), d = Math.hypot(dx, dz);
        if (d < 1) {
            dx = -1;
            dz = 0;
            d = 1;
        }
        place(body, (q[0] >> 12) + (int) (64 * dx / d), (q[2] >> 12) + (int) (64 * dz / d));
        aim(body, target);
    }
}
