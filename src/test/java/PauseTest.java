/*
 * Drives the pause menu and the host's pause through key presses, all on one shared game.
 * NAME_ASCENDING runs the tests in letter order, a to f. play brings each test into mission 0 from
 * whatever state the previous test left. It reaches the main menu once and returns at once if the
 * game is already playing. On a fresh campaign it starts through Play and the intro; otherwise it
 * restarts level 0 and waits for a new agent. Tick counts and cloned positions taken before and
 * after each step show whether the game thread ran.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pause: a soft key in play opens the pause menu; resume, restart, the objective, options and help,
 * quit with its question; and the phone pausing the game pauses its thread until it starts it
 * again. One game runs for the whole class; each test starts in play of mission 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    /**
     * Shared across the tests, so the start-up screens before the main menu are passed only once
     * per JVM.
     */
    private static boolean started;

    @Test
    public void aASoftKeyPausesAndResumeReturnsToPlay() throws Exception {
        play();
        Object agent = Phone.player();
        Phone.hold(Phone.UP, 400);
        int[] at = position(agent);

        Phone.press(Phone.SOFT_LEFT);
        // Parent id 4 is the pause menu; its six labels are strings 24 to 29, in row order.
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);
        String[] strings = (String[]) Phone.get("strings");
        assertArrayEquals(new String[] {strings[24], strings[25], strings[26], strings[27], strings[28], strings[29]},
                (String[]) Phone.get("listLabels"));
        // An unchanged tickCount after 300 ms shows that the game thread has stopped stepping.
        int ticks = Phone.getInt("tickCount");
        Thread.sleep(300);
        assertEquals("the mission stands still", ticks, Phone.getInt("tickCount"));

        Phone.choose(0);
        Phone.await("back in play", Phone::playing, 10000);
        assertSame("the same agent", agent, Phone.player());
        // Resume keeps the same agent object at exactly the same position, unlike restart.
        assertArrayEquals("where it was", at, position(agent));
        Phone.await("the mission runs again", () -> Phone.getInt("tickCount") > ticks, 3000);

        // The right soft key opens it too, and there it resumes.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("back in play", Phone::playing, 10000);
    }

    @Test
    public void bRestartLoadsTheMissionAgain() throws Exception {
        play();
        int mission = Phone.getInt("missionIndex");
        Object agent = Phone.player();
        Phone.hold(Phone.UP, 500);
        // 500 ms of UP carries the agent past z 60, so the restart's return to z 48 is a real move
        // back.
        assertTrue(position(agent)[2] > 60 << 12);

        pause();
        Phone.choose(1);
        // awaitMission waits for a player object other than the old agent, which is how the reload
        // is detected.
        Phone.awaitMission(agent);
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
        Phone.await("the objective", () -> Phone.shows(14), 10000);
        // Row 2 shows parent 14 with the mission's current message, the string at 58 plus
        // messageIndex.
        assertEquals("message 0 of mission 0", strings[58 + Phone.getInt("messageIndex")], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);

        Phone.choose(3);
        Phone.await("options", () -> Phone.lists(6), 10000);
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        // Parent 6 is the options list, and row 1 toggles vibration, as in OptionsMenuTest.
        Phone.choose(1);
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);

        Phone.choose(4);
        Phone.await("help", () -> Phone.shows(10), 10000);
        assertEquals(strings[39], ((String[]) Phone.get("tabTitles"))[0]);
        // RIGHT moves from the first help tab to the second.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("tabIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);

        Phone.choose(0);
        Phone.await("back in play", Phone::playing, 10000);
    }

    @Test
    public void dQuitAsksFirstAndYesGoesToTheMainMenu() throws Exception {
        play();
        String[] strings = (String[]) Phone.get("strings");
        pause();
        Phone.choose(5);
        Phone.await("quit?", () -> Phone.shows(9), 10000);
        assertEquals(strings[56], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("no goes back to the pause menu", () -> Phone.lists(4), 10000);
        // After no, missionInPlay is still 1, so the mission was kept.
        assertEquals(1, Phone.getInt("missionInPlay"));

        Phone.choose(5);
        Phone.await("quit?", () -> Phone.shows(9), 10000);
        Phone.press(Phone.SOFT_LEFT);
        // Up to 60 s is allowed for yes to reach the main menu, the same limit
        // Phone.quitToMainMenu uses.
        Phone.await("yes goes to the main menu", () -> Phone.lists(3), 60000);
        assertEquals("no mission in play", 0, Phone.getInt("missionInPlay"));
        assertEquals(strings[30], ((String[]) Phone.get("listLabels"))[0]);
    }

    @Test
    public void eThePhonePausingAndStartingTheGameAgainResumesIt() throws Exception {
        play();
        Class<?> canvasType = Phone.type("GameCanvas");
        Object canvas = Phone.get("canvas");
        Object agent = Phone.player();
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());

        // The phone pauses the game (the window is minimised) while UP is held.
        Phone.call(canvas, "keyPressed", Phone.UP);
        // The host pause arrives while UP is still pressed, so the test can see the held key
        // cleared.
        host.pauseApp();
        assertEquals(true, Phone.get(canvasType, "paused"));
        assertEquals("the keys are let go", 0, Phone.get(canvasType, "keyState"));
        // The 200 ms lets a frame in progress finish before ticks and position are sampled; 700 ms
        // later neither may have changed.
        Thread.sleep(200);
        int ticks = Phone.getInt("tickCount");
        int[] at = position(agent);
        Thread.sleep(700);
        assertEquals("the game thread waits", ticks, Phone.getInt("tickCount"));
        assertArrayEquals(at, position(agent));

        // The window is restored: once the host's display events have run, the game plays on.
        host.startApp();
        // The resume is checked after one second; more than 5 new ticks in that time show the
        // thread is running frames again.
        Thread.sleep(1000);
        assertEquals(false, Phone.get(canvasType, "paused"));
        assertTrue("the game thread runs again", Phone.getInt("tickCount") > ticks + 5);
        // Because keyState was cleared on pause, the UP that is still down no longer counts, so z
        // moves by less than 4 units (4 << 12 in fixed point).
        assertTrue("the UP let go does not walk on", Math.abs(position(agent)[2] - at[2]) < 4 << 12);
        // The release that matches the earlier press is sent before UP is held again.
        Phone.call(canvas, "keyReleased", Phone.UP);
        Phone.hold(Phone.UP, 400);
        assertTrue("UP walks again", position(agent)[2] - at[2] > 8 << 12);
    }

    @Test
    public void fAResumeThatComesBeforeTheGameThreadWaitsStillWakesIt() throws Exception {
        play();
        Object canvas = Phone.get("canvas");
        // A game thread starts while the game is paused and sees it paused, but the resume takes
        // the canvas first, so its notify comes before the thread waits.
        synchronized (canvas) {
            Phone.call(canvas, "pause");
            Phone.call(canvas, "startThread");
            Thread thread = (Thread) Phone.get(Phone.type("GameCanvas"), "gameThread");
            // BLOCKED is the thread state for waiting to enter a monitor, here the canvas that
            // this block holds.
            Phone.await("the new game thread waits for the canvas", () -> thread.getState() == Thread.State.BLOCKED, 5000);
            Phone.call(canvas, "resume");
        }
        Thread.sleep(300);
        int ticks = Phone.getInt("tickCount");
        // If the thread had stayed in its wait, tickCount would not rise past ticks + 5 within 3
        // s.
        Phone.await("the game thread runs", () -> Phone.getInt("tickCount") > ticks + 5, 3000);
    }

    static int[] position(Object actor) throws Exception {
        // Cloned because the position array is the live one the game moves, so the copy keeps the
        // values as they were taken.
        return ((int[]) Phone.get(actor, "position")).clone();
    }

    static void pause() throws Exception {
        // The right soft key opens the pause menu from play, as test a shows.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the pause menu", () -> Phone.lists(4), 10000);
    }

    /** In play of mission 0: from the main menu's Play and the intro, as the player starts it. */
    static void play() throws Exception {
        if (!started) {
            Phone.toMainMenu();
            started = true;
        }
        if (Phone.playing()) {
            return;
        }
        // Play and the intro are used only from the main menu with campaignProgress 0; any other
        // state, such as a mission already under way, restarts level 0 directly.
        if (Phone.lists(3) && Phone.getInt("campaignProgress") == 0) {
            Phone.choose(0);
            Phone.await("the intro", () -> Phone.shows(15), 10000);
            Phone.press(Phone.SOFT_LEFT);
            Phone.awaitMission(null);
        } else {
            // With no mission in play there is no old agent, and a null lets awaitMission accept
            // any non-null player.
            Object agent = Phone.getInt("missionInPlay") == 1 ? Phone.player() : null;
            synchronized (Phone.get("canvas")) {
                // startLevelAt runs under the canvas monitor, which the game thread holds for each
                // frame, so no frame runs mid-load.
                Phone.call("startLevelAt", 0);
            }
            Phone.awaitMission(agent);
        }
    }

}
