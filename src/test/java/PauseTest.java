import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Pause: a soft key in play opens the pause menu; resume, restart, the objective, options and help,
 * quit with its question; and the phone hiding the game pauses its thread. One game runs for the
 * whole class; each test starts in play of mission 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static boolean started;

    @Test
    public void aASoftKeyPausesAndResumeReturnsToPlay() throws Exception {
        play();
        Object agent = Phone.player();
        Phone.hold(Phone.UP, 400);
        int[] at = position(agent);

        Phone.press(Phone.SOFT_LEFT);
        await("the pause menu", () -> lists(4), 10000);
        String[] strings = (String[]) Phone.get("strings");
        assertArrayEquals(new String[] {strings[24], strings[25], strings[26], strings[27], strings[28], strings[29]},
                (String[]) Phone.get("listLabels"));
        int ticks = Phone.getInt("tickCount");
        Thread.sleep(300);
        assertEquals("the mission stands still", ticks, Phone.getInt("tickCount"));

        Phone.choose(0);
        await("back in play", PauseTest::playing, 10000);
        assertSame("the same agent", agent, Phone.player());
        assertArrayEquals("where it was", at, position(agent));
        await("the mission runs again", () -> Phone.getInt("tickCount") > ticks, 3000);

        // The right soft key opens it too, and there it resumes.
        Phone.press(Phone.SOFT_RIGHT);
        await("the pause menu", () -> lists(4), 10000);
        Phone.press(Phone.SOFT_RIGHT);
        await("back in play", PauseTest::playing, 10000);
    }

    @Test
    public void bRestartLoadsTheMissionAgain() throws Exception {
        play();
        int mission = Phone.getInt("missionIndex");
        Object agent = Phone.player();
        Phone.hold(Phone.UP, 500);
        assertTrue(position(agent)[2] > 60 << 12);

        pause();
        Phone.choose(1);
        awaitMission(agent);
        assertEquals(mission, Phone.getInt("missionIndex"));
        Object again = Phone.player();
        assertNotSame("a new agent", agent, again);
        assertEquals("at the start", 48 << 12, position(again)[2]);
    }

    @Test
    public void cObjectiveOptionsAndHelpComeBackToThePauseMenu() throws Exception {
        play();
        String[] strings = (String[]) Phone.get("strings");
        pause();

        Phone.choose(2);
        await("the objective", () -> shows(14), 10000);
        assertEquals("message 0 of mission 0", strings[58 + Phone.getInt("messageIndex")], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_LEFT);
        await("the pause menu", () -> lists(4), 10000);

        Phone.choose(3);
        await("options", () -> lists(6), 10000);
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        Phone.choose(1);
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        await("the pause menu", () -> lists(4), 10000);

        Phone.choose(4);
        await("help", () -> shows(10), 10000);
        assertEquals(strings[39], ((String[]) Phone.get("tabTitles"))[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("tabIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        await("the pause menu", () -> lists(4), 10000);

        Phone.choose(0);
        await("back in play", PauseTest::playing, 10000);
    }

    @Test
    public void dQuitAsksFirstAndYesGoesToTheMainMenu() throws Exception {
        play();
        String[] strings = (String[]) Phone.get("strings");
        pause();
        Phone.choose(5);
        await("quit?", () -> shows(9), 10000);
        assertEquals(strings[56], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        await("no goes back to the pause menu", () -> lists(4), 10000);
        assertEquals(1, Phone.getInt("hasSavedGame"));

        Phone.choose(5);
        await("quit?", () -> shows(9), 10000);
        Phone.press(Phone.SOFT_LEFT);
        await("yes goes to the main menu", () -> lists(3), 60000);
        assertEquals("no mission in play", 0, Phone.getInt("hasSavedGame"));
        assertEquals(strings[30], ((String[]) Phone.get("listLabels"))[0]);
    }

    @Test
    public void eHidingTheGamePausesItsThreadAndShowingResumesIt() throws Exception {
        play();
        Class<?> canvasType = Phone.type("GameCanvas");
        Object canvas = Phone.get("canvas");
        Object agent = Phone.player();

        // The phone hides the canvas (a call comes in) while UP is held.
        Phone.call(canvas, "keyPressed", Phone.UP);
        Phone.call(canvas, "hideNotify");
        assertEquals(true, Phone.get(canvasType, "paused"));
        assertEquals("the keys are let go", 0, Phone.get(canvasType, "keyState"));
        Thread.sleep(200);
        int ticks = Phone.getInt("tickCount");
        int[] at = position(agent);
        Thread.sleep(700);
        assertEquals("the game thread waits", ticks, Phone.getInt("tickCount"));
        assertArrayEquals(at, position(agent));

        Phone.call(canvas, "showNotify");
        assertEquals(false, Phone.get(canvasType, "paused"));
        await("the game thread runs again", () -> Phone.getInt("tickCount") > ticks + 5, 5000);
        assertTrue("the UP let go does not walk on", Math.abs(position(agent)[2] - at[2]) < 4 << 12);
        Phone.call(canvas, "keyReleased", Phone.UP);
    }

    static int[] position(Object actor) throws Exception {
        return ((int[]) Phone.get(actor, "position")).clone();
    }

    static void pause() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        await("the pause menu", () -> lists(4), 10000);
    }

    /** In play of mission 0: from the main menu's Play and the intro, as the player starts it. */
    static void play() throws Exception {
        if (!started) {
            toMainMenu();
            started = true;
        }
        if (playing()) {
            return;
        }
        if (lists(3) && Phone.getInt("campaignProgress") == 0) {
            Phone.choose(0);
            await("the intro", () -> shows(15), 10000);
            Phone.press(Phone.SOFT_LEFT);
            awaitMission(null);
        } else {
            Object agent = Phone.getInt("hasSavedGame") == 1 ? Phone.player() : null;
            synchronized (Phone.get("canvas")) {
                Phone.call("startLevelAt", 0);
            }
            awaitMission(agent);
        }
    }

    // ---------------------------------------------------------------- helpers

    static boolean idle() throws Exception {
        return Phone.getInt("transitionTimer") == 0 && Phone.getInt("queueHead") == Phone.getInt("queueTail");
    }

    /** A screen with that parent id is on screen and its fade has ended. */
    static boolean shows(int parent) throws Exception {
        int screen = Phone.screen();
        return screen != -1 && Phone.slotType(screen) == 3 && ((int[]) Phone.get("slotParents"))[screen] == parent && idle();
    }

    /** A list with that parent id is on screen and its fade has ended (3 main menu, 4 pause menu). */
    static boolean lists(int parent) throws Exception {
        int screen = Phone.screen();
        return screen != -1 && Phone.slotType(screen) == 3 && Phone.child() != -1 && Phone.slotType(Phone.child()) == 2
                && ((int[]) Phone.get("slotParents"))[Phone.child()] == parent && idle();
    }

    /** The gameplay slot is on screen and runs. */
    static boolean playing() throws Exception {
        return Phone.screen() != -1 && Phone.slotType(Phone.screen()) == 1 && idle() && !(Boolean) Phone.get("paused")
                && Phone.getInt("hasSavedGame") == 1;
    }

    static void await(String what, Phone.Condition condition, long millis) throws Exception {
        assertTrue(what, Phone.waitFor(condition, millis));
    }

    /** Waits until a mission plays with an agent other than the given one. */
    static void awaitMission(Object before) throws Exception {
        await("a mission starts", () -> {
            try {
                return playing() && Phone.player() != before;
            } catch (Exception e) {
                return false;
            }
        }, 60000);
    }

    /** From the start: the first language, no sound, the main menu; each key once its screen is up. */
    static void toMainMenu() throws Exception {
        Phone.start();
        await("the language list", () -> lists(0), 30000);
        Phone.choose(0);
        await("the sound question", () -> shows(2), 10000);
        Phone.press(Phone.SOFT_RIGHT);
        await("the main menu", () -> lists(3), 10000);
    }
}
