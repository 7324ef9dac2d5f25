import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way a phone does, in MicroEmulator's headless device (its class loader finds
 * the game's resources), and reaches the game's own members by name. One game per test JVM.
 */
final class Phone {
    /**
     * Negative key codes, as the canvas's keyPressed receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Class<?> game;

    /**
     * Synchronized so only one headless device is ever started. The MIDlet is polled up to 200
     * times 50 ms, about 10 s.
     */
    static synchronized Class<?> start() throws Exception {
        if (game == null) {
            // Record stores are kept in memory, so saved settings last only for this JVM.
            Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GameUtil"});
            MIDlet midlet = null;
            for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
                Thread.sleep(50);
            }
            game = midlet.getClass();
        }
        return game;
    }

    static Class<?> type(String name) throws Exception {
        // Loaded through the MIDlet's loader; the test's own loader would give different Class
        // objects.
        return Class.forName(name, true, start().getClassLoader());
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        // A Class owner means a static field, read with a null instance.
        return f.get(owner instanceof Class ? null : owner);
    }

    static Object get(String name) throws Exception {
        return get(start(), name);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    /** Calls the game's method of that name and argument count. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        // The first method with that name and argument count wins, searching from the class up.
        // Primitive arguments are boxed here and unboxed by invoke.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name, Object... args) throws Exception {
        return call(start(), name, args);
    }

    /** Presses and releases a key on the game's canvas, as the phone's keypad does. */
    static void press(int keyCode) throws Exception {
        Object canvas = get("canvas");
        call(canvas, "keyPressed", keyCode);
        // Held 120 ms so that at least one frame sees the key, then 80 ms for the release.
        Thread.sleep(120);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(80);
    }

    /** Waits until no menu transition runs and the command queue is empty. */
    static void settle() throws Exception {
        // One fade can end and the next start within a frame, so the quiet must last a while.
        for (int quiet = 0; quiet < 3; quiet++) {
            // Idle is checked three times 100 ms apart, each wait up to 20 s.
            if (!waitFor(() -> getInt("transitionTimer") == 0 && getInt("queueHead") == getInt("queueTail"), 20000)) {
                throw new AssertionError("the game did not settle");
            }
            Thread.sleep(100);
        }
    }

    /** The UI slot on screen, and its child for a screen. */
    static int screen() throws Exception {
        // -1 means no screen.
        return ((int[]) get("menuSlot"))[0];
    }

    static int child() throws Exception {
        return ((int[]) get("childSlots"))[screen()];
    }

    static int slotType(int slot) throws Exception {
        return ((int[]) get("uiSlotTypes"))[slot];
    }

    /** Moves the list on screen down to row index and chooses it with fire. */
    static void choose(int index) throws Exception {
        settle();
        // Only DOWN is pressed, at most 13 times.
        for (int n = 0; getInt("listIndex") != index; n++) {
            if (n > 12) {
                throw new AssertionError("the list does not move to row " + index);
            }
            press(DOWN);
        }
        press(FIRE);
        settle();
    }

    /** The body the keys drive: the agent, or the soldier it took over. */
    static Object player() throws Exception {
        return call(call("getPlayer"), "getOwner");
    }

    /** Holds a key down for the given time, as a player does. */
    static void hold(int keyCode, long millis) throws Exception {
        Object canvas = get("canvas");
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(millis);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    static boolean idle() throws Exception {
        return getInt("transitionTimer") == 0 && getInt("queueHead") == getInt("queueTail");
    }

    /** A screen with that parent id is on screen and its fade has ended. */
    static boolean shows(int parent) throws Exception {
        int screen = screen();
        // Slot types: 1 gameplay, 2 list, 3 screen.
        return screen != -1 && slotType(screen) == 3 && ((int[]) get("slotParents"))[screen] == parent && idle();
    }

    /** A list with that parent id is on screen and its fade has ended (3 main menu, 4 pause menu). */
    static boolean lists(int parent) throws Exception {
        int screen = screen();
        return screen != -1 && slotType(screen) == 3 && child() != -1 && slotType(child()) == 2
                && ((int[]) get("slotParents"))[child()] == parent && idle();
    }

    /** The gameplay slot is on screen and runs. */
    static boolean playing() throws Exception {
        return screen() != -1 && slotType(screen()) == 1 && idle() && !(Boolean) get("paused")
                && getInt("missionInPlay") == 1;
    }

    static void await(String what, Condition condition, long millis) throws Exception {
        assertTrue(what, waitFor(condition, millis));
    }

    /** Waits until a mission plays with an agent other than the given one. */
    static void awaitMission(Object before) throws Exception {
        await("a mission starts", () -> {
            try {
                // While a mission loads, getPlayer can give null and call throws on it, which
                // counts as not yet.
                return playing() && player() != before;
            } catch (Exception e) {
                return false;
            }
        }, 60000);
    }

    /** From the start: the first language, no sound, the main menu; each key once its screen is up. */
    static void toMainMenu() throws Exception {
        start();
        // 30 s for the first start of the device.
        await("the language list", () -> lists(0), 30000);
        choose(0);
        await("the sound question", () -> shows(2), 10000);
        press(SOFT_RIGHT);
        await("the main menu", () -> lists(3), 10000);
    }

    /**
     * From the start through the main menu's play and the intro page into mission 0. If a key is
     * lost on the way under a heavy load (the game is left on the main menu or the intro page),
     * the left soft key again, as a player would.
     */
    static void toMission() throws Exception {
        toMainMenu();
        choose(0);
        // Up to four SOFT_LEFT presses, each followed by up to 60 s of waiting.
        for (int i = 0; i < 4; i++) {
            press(SOFT_LEFT);
            if (waitFor(() -> inPlay(), 60000)) {
                settle();
                return;
            }
            settle();
        }
        throw new AssertionError("mission 0 did not start");
    }

    /** Mission on screen, loaded. */
    static boolean inPlay() throws Exception {
        // Unlike playing(), this needs neither the fade's end nor an unpaused game.
        return screen() != -1 && slotType(screen()) == 1 && getInt("queueHead") == getInt("queueTail")
                && call("getPlayer") != null;
    }

    /** The game thread runs each frame holding the canvas. */
    static Object lock() throws Exception {
        return get("canvas");
    }

    static int num(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    static int[] pos(Object o) throws Exception {
        return (int[]) get(o, "position");
    }

    /** Puts a body at map point (x, z) through the game's own relocate. */
    static void place(Object body, int x, int z) throws Exception {
        int[] p = pos(body);
        // Map units become fixed point. p is the live array, and p[1] is kept.
        p[0] = x << 12;
        p[2] = z << 12;
        call(body, "relocate");
    }

    static Object soldier(int id) throws Exception {
        return call("findActorById", id);
    }

    /**
     * The last value of a body's int field seen while the condition holds (checked every 2 ms,
     * holding the lock); fails if it still holds after the given time.
     */
    static int lastSeen(Object body, String field, Condition still, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Gives -1 if the condition fails at the first check. The condition and the value are read
        // under one lock, so they come from the same frame.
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
        Object weapon = get(body, "behavior");
        call(lock(), "keyPressed", FIRE);
        // State 1 is the firing frame. The key is let go before the assertion, so a failure leaves
        // no key held.
        boolean fired = waitFor(() -> num(weapon, "state") == 1, 5000);
        call(lock(), "keyReleased", FIRE);
        assertTrue("the weapon fires", fired);
    }

    /** Turns a body to face another, with the game's own angle helper. */
    static void aim(Object body, Object target) throws Exception {
        int[] p = pos(body), q = pos(target);
        set(body, "heading", call("angleOf", p[0] - q[0], p[2] - q[2]));
    }

    private static boolean started;

    /** The main menu through the start's screens, once for the whole test class. */
    static void toMainMenuOnce() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
    }

    /** Brings the game into play of that mission (-1: any): from the start, or the mission start. */
    static void play(int mission) throws Exception {
        toMainMenuOnce();
        // -1 accepts any mission in play, and Math.max turns it into mission 0 when one must
        // start.
        if (playing() && (mission == -1 || getInt("missionIndex") == mission)) {
            return;
        }
        Object agent = getInt("missionInPlay") == 1 ? player() : null;
        synchronized (get("canvas")) {
            call("startLevelAt", Math.max(mission, 0));
        }
        awaitMission(agent);
    }

    /** Out of the mission through the pause menu's quit and its question, as the player does. */
    static void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        await("the pause menu", () -> lists(4), 10000);
        choose(5);
        await("quit?", () -> shows(9), 10000);
        press(SOFT_LEFT);
        await("the main menu", () -> lists(3), 60000);
    }

    /** Puts a body 64 map units from another, on the side of the hall's middle. */
    static void closeIn(Object body, Object other) throws Exception {
        int[] q = pos(other);
        // (192, 400) is the hall's middle. The body goes 64 units from the other toward it.
        // Example: other at (192, 336) gives dx 0, dz 64, d 64, so the body lands at (192, 400).
        // The casts truncate toward zero.
        double dx = 192 - (q[0] >> 12), dz = 400 - (q[2] >> 12), d = Math.hypot(dx, dz);
        // With the other at the middle there is no direction, so -x is used.
        if (d < 1) {
            dx = -1;
            dz = 0;
            d = 1;
        }
        place(body, (q[0] >> 12) + (int) (64 * dx / d), (q[2] >> 12) + (int) (64 * dz / d));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once. false comes only after a failed check
        // past the deadline, with checks 50 ms apart.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Private fields of superclasses are found too, made accessible for reading and writing.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
