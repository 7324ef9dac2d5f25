import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Take-over in mission 0: the agent stuns soldier 3 (hall B, (320,368), facing east), walks into
 * him and drives him; # gives him back to the AI.
 */
public class TakeOverTest {
    static final int KEY_POUND = 35;

    @Test
    public void walkingIntoAStunnedSoldierTakesHimOverAndPoundReleasesHim() throws Exception {
        toMission();
        Object agent = Phone.player();
        Object guard = Phone.call("findActorById", 3);
        synchronized (lock()) {
            // soldier 2 walks off the map: the take-over would alert him, and he would fire
            Phone.call("removeActor", Phone.call("findActorById", 2));
            place(agent, 256, 291);
            aim(agent, guard);
        }
        fire(agent);
        assertTrue("the stun shot stuns him", Phone.waitFor(() -> num(guard, "phase") == 3, 1500));

        // walk into him: contact freezes both (state 3) and starts the 1.5 s take-over
        Object canvas = lock();
        Phone.call(canvas, "keyPressed", Phone.UP);
        boolean contact = Phone.waitFor(() -> num(agent, "phase") == 3, 8000);
        Phone.call(canvas, "keyReleased", Phone.UP);
        assertTrue("the agent walks into him", contact);
        assertTrue("he is taken over", Phone.waitFor(() -> Phone.player() == guard, 5000));
        // the hidden agent's state time (game time) stopped when he took over
        int took = num(agent, "elapsed");
        assertTrue("1.5 s after the contact, not " + took + " ms", took >= 1375 && took <= 1625);
        assertSame("the controlled body is the soldier", guard, Phone.get("controlled"));
        assertEquals("the soldier is driven by the keys", 1, num(guard, "moveState"));
        assertTrue("the agent is hidden", (num(agent, "flags") & 0x20) != 0);

        int[] at = pos(guard).clone();
        int heading = num(guard, "heading");
        Phone.hold(Phone.UP, 800);
        int[] to = pos(guard);
        double along = (to[0] - at[0]) * Math.sin(Math.toRadians(heading / 65536.0))
                + (to[2] - at[2]) * Math.cos(Math.toRadians(heading / 65536.0));
        assertTrue("UP walks him forward: " + along / 4096, along > 8 << 12);

        // # releases him: 1.5 s later the agent stands in front of him and he is back under AI
        Phone.call(canvas, "keyPressed", KEY_POUND);
        boolean frozen = Phone.waitFor(() -> num(guard, "phase") == 3, 2000);
        Phone.call(canvas, "keyReleased", KEY_POUND);
        assertTrue("# starts the release", frozen);
        // his state time (game time) is last seen near 1.5 s while he is still the player
        int held = lastSeen(guard, "elapsed", () -> Phone.player() == guard, 5000);
        assertTrue("he is released 1.5 s after #, not " + held + " ms", held >= 1300 && held <= 1650);
        assertSame(agent, Phone.get("controlled"));
        assertTrue("the agent is shown again", (num(agent, "flags") & 0x20) == 0);
        assertEquals("the soldier is back under AI", 0, num(guard, "moveState"));
        assertEquals("stunned", 3, num(guard, "phase"));
        assertEquals("and alerted", 2, num(guard, "phase2"));
        Thread.sleep(300);
        int[] a = pos(agent), g = pos(guard);
        int h = num(guard, "heading");
        double ahead = (a[0] - g[0]) * Math.sin(Math.toRadians(h / 65536.0)) + (a[2] - g[2]) * Math.cos(Math.toRadians(h / 65536.0));
        double apart = Math.hypot(a[0] - g[0], a[2] - g[2]);
        assertTrue("the agent is in front of him: " + (ahead / 4096) + " of " + (apart / 4096), ahead > 0.9 * apart && apart > 8 << 12);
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
}
