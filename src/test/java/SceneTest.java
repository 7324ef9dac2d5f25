import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Script 1 of mission 0, started by the walk-over line between door 1 and the hall
 * (tools/GenLevels.java): a scene camera at marker 13 looks at guard 2, shows message 1, travels to
 * marker 14 and waits for its arrival, looks at guard 3, shows message 2, waits 2 s, then hands
 * control back to the player and shows message 10.
 */
public class SceneTest {
    static int[] position(Object actor) throws Exception {
        // A copy, so later moves do not change the snapshot.
        return ((int[]) Phone.get(actor, "position")).clone();
    }

    static int flags() throws Exception {
        // As these tests use it, bit 0x10 is set while the scene runs and bit 0x20 while it fades
        // out.
        return Phone.getInt("stateFlags");
    }

    @Test
    public void crossingTheTriggerRunsTheSceneAndGivesControlBack() throws Exception {
        PickupTest.freshMission();
        Object agent = Phone.player();
        Object canvas = Phone.get("canvas");
        // The agent stands at (128, 236) facing north, in front of door 1.
        PickupTest.place(agent, 128, 236, 0);
        Phone.press(Phone.FIRE); // door 1 opens
        // Door 1 is open once its ceiling height reaches 128.
        assertTrue(Phone.waitFor(() -> ((short[]) Phone.get("ceilingHeights"))[1] == 128, 5000));
        assertSame(agent, Phone.get("controlled"));

        // Walking on across the line starts the scene; the key stays held.
        Phone.call(canvas, "keyPressed", Phone.UP);
        assertTrue("crossing the line starts the scene", Phone.waitFor(() -> (flags() & 0x10) != 0, 3000));
        Object camera = Phone.get("controlled");
        assertEquals("a scene camera drives the view", "Projectile", camera.getClass().getName());
        int[] at = position(camera);
        // z may already be past 304 because the camera starts towards marker 14 at z 384.
        assertTrue("made at marker 13 (192, 304)", at[0] >> 12 == 192 && at[2] >> 12 >= 304 && at[2] >> 12 < 340);
        assertTrue(Phone.waitFor(() -> PickupTest.messages().contains("A guard patrols this hall."), 1000));

        // The script waits for the camera to reach marker 14 (192, 384) before message 2.
        assertTrue(Phone.waitFor(() -> PickupTest.messages().contains("Stun a guard, then walk into him."), 4000));
        long shown = System.currentTimeMillis();
        // 367 << 12 is within 17 map units of marker 14.
        assertTrue("message 2 came once the camera arrived", position(camera)[2] >= 367 << 12);
        int[] held = position(agent);
        Thread.sleep(300);
        // UP is still held here; the body must not move while the scene has control.
        assertTrue("the body does not take the held key", java.util.Arrays.equals(held, position(agent)));
        Phone.call(canvas, "keyReleased", Phone.UP);
        assertTrue("still the scene", (flags() & 0x10) != 0);

        // After a 2 s wait the scene ends and the player has the body again.
        assertTrue(Phone.waitFor(() -> (flags() & 0x10) == 0, 5000));
        // Time from message 2 to the end of the scene; the 1.5 s bound leaves room for polling
        // around the scripted 2 s.
        long waited = System.currentTimeMillis() - shown;
        assertTrue("the scene waited its 2 s: " + waited + " ms", waited > 1500);
        assertSame("control returns to the player", agent, Phone.get("controlled"));
        // The fade flag is already set when control comes back.
        assertTrue("the scene fades out", (flags() & 0x20) != 0);
        assertTrue(Phone.waitFor(() -> PickupTest.messages().contains("Take the lift up to the key."), 2000));
        assertTrue("the fade ends", Phone.waitFor(() -> (flags() & 0x20) == 0, 3000));
        int z = position(agent)[2];
        // UP is held for 300 ms to check that the keys move the body again.
        Phone.hold(Phone.UP, 300);
        assertTrue("the keys drive the body again", position(agent)[2] > z);
    }
}
