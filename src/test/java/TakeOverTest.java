import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Take-over in mission 0: the agent stuns soldier 3 (hall B, (320,368), facing east), walks into
 * him and drives him; # gives him back to the AI.
 */
public class TakeOverTest {
    /**
     * 35 is the key code of '#', the character's ASCII value.
     */
    static final int KEY_POUND = 35;

    @Test
    public void walkingIntoAStunnedSoldierTakesHimOverAndPoundReleasesHim() throws Exception {
        Phone.toMission();
        Object agent = Phone.player();
        Object guard = Phone.call("findActorById", 3);
        synchronized (Phone.lock()) {
            // soldier 2 walks off the map: the take-over would alert him, and he would fire
            Phone.call("removeActor", Phone.call("findActorById", 2));
            // The agent is placed and aimed while holding the lock, so the game sees both changes
            // together.
            Phone.place(agent, 256, 291);
            Phone.aim(agent, guard);
        }
        Phone.fire(agent);
        // Phase 3 is the stunned state.
        assertTrue("the stun shot stuns him", Phone.waitFor(() -> Phone.num(guard, "phase") == 3, 1500));

        // walk into him: contact freezes both (state 3) and starts the 1.5 s take-over
        Object canvas = Phone.lock();
        // UP is held until contact and released right after, so the agent does not keep walking.
        Phone.call(canvas, "keyPressed", Phone.UP);
        boolean contact = Phone.waitFor(() -> Phone.num(agent, "phase") == 3, 8000);
        Phone.call(canvas, "keyReleased", Phone.UP);
        assertTrue("the agent walks into him", contact);
        assertTrue("he is taken over", Phone.waitFor(() -> Phone.player() == guard, 5000));
        // the hidden agent's state time (game time) stopped when he took over
        int took = Phone.num(agent, "elapsed");
        // 1500 ms with 125 ms of slack on each side.
        assertTrue("1.5 s after the contact, not " + took + " ms", took >= 1375 && took <= 1625);
        assertSame("the controlled body is the soldier", guard, Phone.get("controlled"));
        assertEquals("the soldier is driven by the keys", 1, Phone.num(guard, "moveState"));
        assertTrue("the agent is hidden", (Phone.num(agent, "flags") & 0x20) != 0);

        int[] at = Phone.pos(guard).clone();
        int heading = Phone.num(guard, "heading");
        Phone.hold(Phone.UP, 800);
        int[] to = Phone.pos(guard);
        // Movement projected onto the heading: sin for x, cos for z, heading / 65536 in degrees;
        // heading 0 is +z.
        double along = (to[0] - at[0]) * Math.sin(Math.toRadians(heading / 65536.0))
                + (to[2] - at[2]) * Math.cos(Math.toRadians(heading / 65536.0));
        // 8 << 12 is 8 map units.
        assertTrue("UP walks him forward: " + along / 4096, along > 8 << 12);

        // # releases him: 1.5 s later the agent stands in front of him and he is back under AI
        Phone.call(canvas, "keyPressed", KEY_POUND);
        // Pressing # puts the guard in phase 3 first.
        boolean frozen = Phone.waitFor(() -> Phone.num(guard, "phase") == 3, 2000);
        Phone.call(canvas, "keyReleased", KEY_POUND);
        assertTrue("# starts the release", frozen);
        // his state time (game time) is last seen near 1.5 s while he is still the player
        int held = Phone.lastSeen(guard, "elapsed", () -> Phone.player() == guard, 5000);
        // 1500 ms, with 200 ms of slack below and 150 ms above.
        assertTrue("he is released 1.5 s after #, not " + held + " ms", held >= 1300 && held <= 1650);
        assertSame(agent, Phone.get("controlled"));
        assertTrue("the agent is shown again", (Phone.num(agent, "flags") & 0x20) == 0);
        assertEquals("the soldier is back under AI", 0, Phone.num(guard, "moveState"));
        assertEquals("stunned", 3, Phone.num(guard, "phase"));
        assertEquals("and alerted", 2, Phone.num(guard, "aiPhase"));
        // 300 ms for the agent to be placed in front of the guard.
        Thread.sleep(300);
        int[] a = Phone.pos(agent), g = Phone.pos(guard);
        int h = Phone.num(guard, "heading");
        double ahead = (a[0] - g[0]) * Math.sin(Math.toRadians(h / 65536.0)) + (a[2] - g[2]) * Math.cos(Math.toRadians(h / 65536.0));
        double apart = Math.hypot(a[0] - g[0], a[2] - g[2]);
        // ahead > 0.9 * apart means within about 26 degrees of his heading; apart > 8 << 12 means
        // more than 8 map units away.
        assertTrue("the agent is in front of him: " + (ahead / 4096) + " of " + (apart / 4096), ahead > 0.9 * apart && apart > 8 << 12);
    }

    // ------------------------------------------------------------------ helpers

}
