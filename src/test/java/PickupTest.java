import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Pickups in mission 0 (Soldier.tick): weapons and ammo go only to a soldier the player took over,
 * health only to the agent, the key to anyone; each taken one shows its message and leaves the
 * world, a refused one stays where it lies.
 */
public class PickupTest {
    /**
     * Values of a pickup's "variant" field; pickup() matches on them and newPickup passes them to
     * spawnAt.
     */
    static final int WEAPON2 = 0, AMMO = 2, HEALTH = 3, KEY = 4;

    /**
     * started is set before the menus are walked and ready only after, so if toMission fails once,
     * every later test fails on the assert below instead of walking the menus again.
     */
    private static boolean started, ready;

    @Before
    public void setUp() throws Exception {
        freshMission();
    }

    /** Mission 0 from its start: the first call comes through the menus, later ones restart it. */
    static void freshMission() throws Exception {
        // Only the first test in the run comes through the menus; later tests restart the running
        // mission.
        if (!started) {
            started = true;
            Phone.toMission();
            ready = true;
            return;
        }
        assertTrue("mission 0 started for an earlier test", ready);
        Object agent = Phone.call("getPlayer");
        // Game state is changed only while holding the canvas monitor, as in place() and
        // newPickup().
        synchronized (Phone.get("canvas")) {
            Phone.call("startTransition", 18, 213, 2); // what the pause menu's Restart does
        }
        // A restart makes a new player object, so comparing it with the old agent tells a finished
        // restart from the old mission still on screen.
        assertTrue("the mission restarts", Phone.waitFor(() -> Phone.call("getPlayer") != agent && inMission(), 30000));
        Phone.settle();
    }

    static boolean inMission() throws Exception {
        // In a mission: the screen slot has type 1, the message queue is empty (head equals tail)
        // and no transition is running.
        return Phone.slotType(Phone.screen()) == 1 && Phone.getInt("queueHead") == Phone.getInt("queueTail")
                && Phone.getInt("transitionTimer") == 0;
    }

    /** Stands a body at map position (x, z), facing the given degrees, as the game places units. */
    static void place(Object body, int x, int z, int degrees) throws Exception {
        synchronized (Phone.get("canvas")) {
            int[] position = (int[]) Phone.get(body, "position");
            // Positions are fixed point with 12 fraction bits, so map x 48 is stored as 196608;
            // headings carry 16 fraction bits.
            position[0] = x << 12;
            position[2] = z << 12;
            Phone.set(body, "heading", degrees << 16);
            // relocate runs after the raw writes so the body is placed again from its new
            // position.
            Phone.call(body, "relocate");
        }
    }

    /** The lines of the message queue, joined. */
    static String messages() throws Exception {
        String[] lines = (String[]) Phone.get("messageTexts");
        StringBuilder text = new StringBuilder();
        // Only the first messageCount entries of messageTexts are current.
        for (int i = 0; i < Phone.getInt("messageCount"); i++) {
            text.append(lines[i]).append(' ');
        }
        return text.toString();
    }

    static boolean inWorld(Object actor) throws Exception {
        Object[] actors = (Object[]) Phone.get("actors");
        // Only the first actorCount slots of actors are live, so the search counts down from
        // there.
        for (int i = Phone.getInt("actorCount"); --i >= 0;) {
            if (actors[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** The pickup of that kind lying nearest to map position (x, z). */
    static Object pickup(int kind, int x, int z) throws Exception {
        Object[] actors = (Object[]) Phone.get("actors");
        for (int i = Phone.getInt("actorCount"); --i >= 0;) {
            int[] p = (int[]) Phone.get(actors[i], "position");
            // Matches within 4 map units on both axes; the first match counted from the end of the
            // actor list is returned.
            if ((Integer) Phone.get(actors[i], "type") == 3 && (Integer) Phone.get(actors[i], "variant") == kind
                    && Math.abs((p[0] >> 12) - x) < 4 && Math.abs((p[2] >> 12) - z) < 4) {
                return actors[i];
            }
        }
        throw new AssertionError("no pickup " + kind + " at " + x + "," + z);
    }

    /** Puts the body on the pickup and waits for it to be taken; false if it is still there after a second. */
    static boolean stepOn(Object body, Object pickup) throws Exception {
        int[] p = (int[]) Phone.get(pickup, "position");
        // The body keeps its heading, rounded down to whole degrees by the >> 16 here and the <<
        // 16 in place().
        place(body, p[0] >> 12, p[2] >> 12, (Integer) Phone.get(body, "heading") >> 16);
        // A pickup still in the world after one second counts as refused.
        return Phone.waitFor(() -> !inWorld(pickup), 1000);
    }

    /** A pickup laid down the way a dying guard drops his (Soldier.tick). */
    static Object newPickup(int x, int z, int kind) throws Exception {
        // Actor2 is built by reflection through its no-argument constructor, made accessible
        // first.
        java.lang.reflect.Constructor<?> make = Phone.type("Actor2").getDeclaredConstructor();
        make.setAccessible(true);
        Object pickup = make.newInstance();
        synchronized (Phone.get("canvas")) {
            // spawnAt takes fixed-point coordinates; addActor puts the pickup in actors, where
            // inWorld() and pickup() look.
            Phone.call(pickup, "spawnAt", x << 12, z << 12, kind);
            Phone.call("addActor", pickup);
        }
        return pickup;
    }

    static int health(Object body) throws Exception {
        return (Integer) Phone.get(body, "health");
    }

    @Test
    public void theAgentTakesHealthUpToAHundredAndLeavesWeaponsAndAmmo() throws Exception {
        Object agent = Phone.player();
        assertEquals("the agent is the drone", 0, Phone.get(agent, "variant"));
        Object health = pickup(HEALTH, 48, 208);
        // Starting from 50, one health pickup gives 70.
        Phone.set(agent, "health", 50);
        assertTrue("the agent takes the health", stepOn(agent, health));
        assertEquals("+20", 70, health(agent));
        assertTrue("with its message", Phone.waitFor(() -> messages().contains("Health +20"), 2000));

        // A second one, dropped the way the game drops pickups, stops at 100.
        Object another = newPickup(128, 128, HEALTH);
        // 90 + 20 would be 110; the assert below expects the cap of 100.
        Phone.set(agent, "health", 90);
        assertTrue(stepOn(agent, another));
        assertEquals("health stops at 100", 100, health(agent));

        // Weapons and ammo are left lying: the drone takes none.
        Object behavior = Phone.get(agent, "behavior");
        for (Object refused : new Object[] {pickup(WEAPON2, 48, 320), pickup(AMMO, 240, 320)}) {
            assertFalse("the agent leaves a weapon or ammo", stepOn(agent, refused));
            assertTrue("it stays in the world", inWorld(refused));
        }
        // Level 0 is the drone's own gun; weapon 2 would have changed it.
        assertEquals("the drone keeps its own gun", 0, Phone.get(behavior, "level"));
        assertFalse("no pickup message", messages().contains("picked up"));
    }

    @Test
    public void aTakenOverSoldierTakesWeaponsAndAmmoButNotHealth() throws Exception {
        Object guard = Phone.soldier(3);
        Object behavior = Phone.get(guard, "behavior");
        Object ammo = pickup(AMMO, 240, 320);
        // Before the take-over the guard is not the player, so the ammo stays.
        assertFalse("a guard on his own takes nothing", stepOn(guard, ammo));

        synchronized (Phone.get("canvas")) {
            // takeOver is called directly, without the stun and the 1.5 s contact that
            // TakeOverTest goes through.
            Phone.call(Phone.call("getPlayer"), "takeOver", guard); // the end of the take-over
        }
        assertEquals("the keys drive the guard", guard, Phone.player());
        assertEquals("his gun holds 10 of 25 rounds", 10, Phone.get(behavior, "energy"));
        // No stepOn here: the guard already stands on the ammo, and it goes once he is the player.
        assertTrue("taken over, he takes the ammo he stands on", Phone.waitFor(() -> !inWorld(ammo), 1000));
        // One ammo pickup adds 10 rounds: 10 becomes 20.
        assertEquals("two clips more", 20, Phone.get(behavior, "energy"));
        assertTrue(Phone.waitFor(() -> messages().contains("Ammo picked up"), 2000));

        assertTrue("he takes weapon 2", stepOn(guard, pickup(WEAPON2, 48, 320)));
        assertTrue(Phone.waitFor(() -> messages().contains("Weapon 2 picked up"), 2000));
        // Weapon 2 fills the gun to its 25 rounds.
        assertEquals("which fills his gun", 25, Phone.get(behavior, "energy"));

        // Waits up to 8 s for the earlier "picked up" messages to leave the queue, so the check
        // after the next step sees only new ones.
        assertTrue(Phone.waitFor(() -> !messages().contains("picked up"), 8000));
        // With a full gun, ammo dropped as a dead level-1 guard drops it is left lying.
        Object dropped = newPickup(160, 320, AMMO);
        // With 25 of 25 rounds the ammo is left lying.
        assertFalse("a full gun leaves ammo", stepOn(guard, dropped));
        assertFalse(messages().contains("picked up"));

        Object health = pickup(HEALTH, 48, 208);
        int before = health(guard);
        assertFalse("a soldier leaves health", stepOn(guard, health));
        assertTrue(inWorld(health));
        assertEquals(before, health(guard));
        assertFalse("no message for what is left", messages().contains("Health"));
    }

    @Test
    public void theKeyIsTakenEvenByTheDroneAndRunsItsScript() throws Exception {
        Object key = pickup(KEY, 576, 464);
        // Slot 0 of the key's scriptIds names the script that runs when the key is taken.
        assertEquals("taking the key runs script 3", 3, ((int[]) Phone.get(key, "scriptIds"))[0]);
        short[] ceilings = (short[]) Phone.get("ceilingHeights");
        int exitDoor = 7;
        // A shut door has its ceiling height equal to its floor height.
        assertEquals("the exit door is shut", ceilings[exitDoor], ((short[]) Phone.get("floorHeights"))[exitDoor]);

        assertTrue("the agent takes the key", stepOn(Phone.player(), key));
        assertTrue("script 3 shows its message", Phone.waitFor(() -> messages().contains("Key taken. The exit is open."), 2000));
        // The door counts as open once its ceiling rises above 96 (64 + 32).
        assertTrue("and opens the exit door", Phone.waitFor(() -> ceilings[exitDoor] > 64 + 32, 3000));
    }
}
