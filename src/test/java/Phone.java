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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Class<?> game;

    static synchronized Class<?> start() throws Exception {
        if (game == null) {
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
        return Class.forName(name, true, start().getClassLoader());
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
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
        Thread.sleep(120);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(80);
    }

    /** Waits until no menu transition runs and the command queue is empty. */
    static void settle() throws Exception {
        // One fade can end and the next start within a frame, so the quiet must last a while.
        for (int quiet = 0; quiet < 3; quiet++) {
            if (!waitFor(() -> getInt("transitionTimer") == 0 && getInt("queueHead") == getInt("queueTail"), 20000)) {
                throw new AssertionError("the game did not settle");
            }
            Thread.sleep(100);
        }
    }

    /** The UI slot on screen, and its child for a screen. */
    static int screen() throws Exception {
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
        for (int n = 0; getInt("listIndex") != index; n++) {
            if (n > 12) {
                throw new AssertionError("the list does not move to row " + index);
            }
            press(DOWN);
        }
        press(FIRE);
        settle();
    }

    /** From the start: the first language, sound off, to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        settle();
        choose(0);
        press(SOFT_RIGHT);
        settle();
    }

    /** From the start through the main menu's play and the intro page into mission 0. */
    static void toMission() throws Exception {
        toMainMenu();
        choose(0);
        press(SOFT_LEFT);
        if (!waitFor(() -> screen() != -1 && slotType(screen()) == 1 && getInt("queueHead") == getInt("queueTail"), 30000)) {
            throw new AssertionError("mission 0 did not start: slot type " + slotType(screen()) + " queue " + getInt("queueHead") + "/" + getInt("queueTail") + " transition " + getInt("transitionTimer"));
        }
        settle();
    }

    /** The body the keys drive: the agent, or the soldier it took over. */
    static Object player() throws Exception {
        return call(call("getActiveScreen"), "getOwner");
    }

    /** Holds a key down for the given time, as a player does. */
    static void hold(int keyCode, long millis) throws Exception {
        Object canvas = get("canvas");
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(millis);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
