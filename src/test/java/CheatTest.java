/*
 * Drives one running game through Phone: type presses each code's digits on the canvas, and the
 * tests then read game fields by reflection (isCheatOn, alarmOn, stateFlags, selectedCheat,
 * capturedKeys, missionIndex) along with the message slot and timer that assertMessage and
 * awaitMessageGone check. The tests run in name order and share the game. Each toggle test types
 * its code twice, so that cheat is off again for the tests after it. Between the two typings the
 * test waits for the first message to go, so the second assertMessage sees a message raised by the
 * second typing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The six cheat codes, typed as keypad digits (the letters of the phone keypad): each does what its
 * code sets up and shows its message for a second (cheatMessage picks the text drawFrame shows,
 * the toggles add ON or OFF). One game runs for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    /**
     * Listed in the order of their message and cheat index, NOMORECRY at 0 up to DISABLEALARM at
     * 5, which is the index assertMessage, isCheatOn and selectedCheat are checked against below.
     */
    static final String NOMORECRY = "666673279", CANTSEEME = "226873363", WHOSDAMAN = "946732626",
            SCRIPT = "727478", LETMEOUT = "53863688", DISABLEALARM = "347225325276";

    @Test
    public void aNoMoreCryTogglesNoDamage() throws Exception {
        Phone.play(0);
        Object agent = Phone.player();
        type(NOMORECRY);
        assertMessage(0);
        assertEquals("on", true, Phone.call("isCheatOn", 0));
        // With the cheat on, 30 points of damage leave health at 100; after the second toggle the
        // same 30 take it to 70, so the agent must start this test at full health.
        hurt(agent, 30);
        assertEquals("no damage", 100, Phone.get(agent, "health"));

        // Without this wait the message from the first typing could still be up and pass the next
        // assertMessage on its own.
        awaitMessageGone();
        type(NOMORECRY);
        assertMessage(0);
        assertEquals("off", false, Phone.call("isCheatOn", 0));
        hurt(agent, 30);
        assertEquals("damage again", 70, Phone.get(agent, "health"));
    }

    @Test
    public void bCantSeeMeTogglesGuardsNotSeeing() throws Exception {
        Phone.play(1);
        type(CANTSEEME);
        assertMessage(1);
        assertEquals(true, Phone.call("isCheatOn", 1));
        // The message is let go before the walk, so that the timer checks at the end of the test
        // start from zero.
        awaitMessageGone();

        // Level 1: through the door into the hall, then east up to guard 1 at (200, 400).
        Object agent = Phone.player();
        Object guard = Phone.call("findActorById", 1);
        Object canvas = Phone.get("canvas");
        // Holding UP walks north; past z 235 the agent stands at the door, which FIRE uses, and
        // past z 385 he is inside the hall.
        Phone.call(canvas, "keyPressed", Phone.UP);
        assertTrue(Phone.waitFor(() -> z(agent) > 235, 8000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> z(agent) > 385, 8000));
        Phone.call(canvas, "keyReleased", Phone.UP);
        Phone.call(canvas, "keyPressed", Phone.RIGHT);
        // heading holds degrees in its upper 16 bits, so 85 or more means the turn has come round
        // to about east.
        assertTrue(Phone.waitFor(() -> heading(agent) >= 85, 3000));
        Phone.call(canvas, "keyReleased", Phone.RIGHT);
        Phone.call(canvas, "keyPressed", Phone.UP);
        // The result is not asserted here; the distance check below decides whether the agent got
        // close enough.
        Phone.waitFor(() -> x(agent) > 160, 3000);
        Phone.call(canvas, "keyReleased", Phone.UP);
        Thread.sleep(1000);
        int dx = x(agent) - 200, dz = z(agent) - 400;
        // Compares squared distances to avoid a root: the agent at (165, 400) gives 35 * 35 =
        // 1225, which is under 3600.
        assertTrue("the agent stands close to the guard", dx * dx + dz * dz < 60 * 60);
        assertEquals("the guard has not seen the agent", 1, Phone.get(guard, "aiPhase"));

        type(CANTSEEME);
        assertMessage(1);
        assertEquals(false, Phone.call("isCheatOn", 1));
        // The agent stays close to the guard, so once the cheat is off the guard's aiPhase is
        // expected to rise above 1 within 5 seconds.
        assertTrue("now the guard sees the agent", Phone.waitFor(() -> (Integer) Phone.get(guard, "aiPhase") > 1, 5000));
    }

    @Test
    public void cDisableAlarmTogglesTheAlarm() throws Exception {
        Phone.play(-1);
        assertEquals(false, Phone.get("alarmOn"));
        type(DISABLEALARM);
        assertMessage(5);
        assertEquals("the alarm is on", true, Phone.get("alarmOn"));
        // Bit 0 of stateFlags follows the alarm.
        assertEquals("its red light", 1, Phone.getInt("stateFlags") & 1);

        awaitMessageGone();
        type(DISABLEALARM);
        assertMessage(5);
        assertEquals("off again", false, Phone.get("alarmOn"));
        assertEquals(0, Phone.getInt("stateFlags") & 1);
    }

    @Test
    public void dLetMeOutWinsTheMission() throws Exception {
        Phone.play(-1);
        int mission = Phone.getInt("missionIndex");
        Object agent = Phone.player();
        type(LETMEOUT);
        assertMessage(4);
        Phone.awaitMission(agent);
        assertEquals("the next mission", mission + 1, Phone.getInt("missionIndex"));
        // This is at least rather than equal, because earlier tests may already have raised the
        // progress above this mission.
        assertTrue("the won mission counts", Phone.getInt("campaignProgress") >= mission + 1);
    }

    @Test
    public void eScriptCapturesTheNextTwoKeysWithoutAMessage() throws Exception {
        Phone.play(-1);
        // The earlier cheat's message has to run out first; otherwise the "no message" check would
        // see the old timer.
        awaitMessageGone();
        int slot = Phone.getInt("cheatMessage");
        type(SCRIPT);
        assertEquals("capture is armed", 3, Phone.getInt("selectedCheat"));
        Phone.press('1');
        Phone.press('0');
        // Only the first two entries are compared, since the array may be longer than the two keys
        // captured.
        assertArrayEquals(new int[] {'1', '0'}, java.util.Arrays.copyOf((int[]) Phone.get("capturedKeys"), 2));
        assertEquals("capture ends after two keys", -1, Phone.getInt("selectedCheat"));
        assertTrue("no message", Phone.getInt("cheatMessageTime") <= 0);
        assertEquals(slot, Phone.getInt("cheatMessage"));
    }

    @Test
    public void fWhosDaManListsAllThirteenMissions() throws Exception {
        mainMenu();
        int progress = Phone.getInt("campaignProgress");
        type(WHOSDAMAN);
        assertMessage(2);
        awaitMessageGone();
        // Item 0 of the main menu is Play; screen type 5 is the mission list and type 3 is the
        // main menu.
        Phone.choose(0);
        Phone.await("the mission list", () -> Phone.lists(5), 10000);
        String[] rows = (String[]) Phone.get("listLabels");
        assertEquals(13, rows.length);
        assertTrue(rows[12].startsWith("13. "));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Phone.lists(3), 10000);

        type(WHOSDAMAN);
        assertMessage(2);
        assertEquals("off", false, Phone.call("isCheatOn", 2));
        awaitMessageGone();
        Phone.choose(0);
        // With no mission reached, Play shows screen 15 instead of a list.
        if (progress == 0) {
            Phone.await("no mission reached: the intro", () -> Phone.shows(15), 10000);
        } else {
            Phone.await("the mission list", () -> Phone.lists(5), 10000);
            assertEquals("the missions reached", Math.min(progress + 1, 13), ((String[]) Phone.get("listLabels")).length);
        }
    }

    /** Types the digits as the keypad does; a star first makes every code start over. */
    static void type(String digits) throws Exception {
        Object canvas = Phone.get("canvas");
        // The leading star makes any code typed partly by an earlier test start over.
        for (char c : ("*" + digits).toCharArray()) {
            // Each character is passed as its own key code, so '6' arrives as the keypad key 6.
            Phone.call(canvas, "keyPressed", (int) c);
            Phone.call(canvas, "keyReleased", (int) c);
            Thread.sleep(30);
        }
    }

    /** The message of that code is up: drawFrame shows its label (with ON or OFF for codes 0-2). */
    static void assertMessage(int code) throws Exception {
        assertTrue("a message shows", Phone.getInt("cheatMessageTime") > 0);
        assertEquals("the message of code " + code, code, Phone.getInt("cheatMessage"));
    }

    static void awaitMessageGone() throws Exception {
        Phone.await("the message goes", () -> Phone.getInt("cheatMessageTime") <= 0, 5000);
    }

    static void hurt(Object soldier, int damage) throws Exception {
        // The takeDamage call is made while holding the canvas monitor, as the tests do for every
        // direct change to game objects.
        synchronized (Phone.get("canvas")) {
            Phone.call(soldier, "takeDamage", null, damage);
        }
    }

    static int x(Object actor) throws Exception {
        // position holds fixed-point values with 12 fraction bits; shifting right by 12 gives
        // whole map units, so 200 << 12 reads as 200.
        return ((int[]) Phone.get(actor, "position"))[0] >> 12;
    }

    static int z(Object actor) throws Exception {
        return ((int[]) Phone.get(actor, "position"))[2] >> 12;
    }

    static int heading(Object actor) throws Exception {
        return ((Integer) Phone.get(actor, "heading")) >> 16;
    }

    /** At the main menu: from the start, or out of a mission through the pause menu's quit. */
    static void mainMenu() throws Exception {
        // If the game is not already at the main menu (screen 3), it plays a mission and leaves it
        // through the pause menu.
        Phone.toMainMenuOnce();
        if (!Phone.lists(3)) {
            Phone.play(-1);
            Phone.quitToMainMenu();
        }
    }
}
