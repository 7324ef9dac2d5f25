import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission end and campaign: a won mission shows its message and opens the next one, the progress
 * is saved in CapaignStore and read back at start, Play lists the missions reached, a failed
 * mission or a dead player starts it again, and the last one ends with the end text. One game runs
 * for the whole class; each test first brings it into play of the mission it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    @Test
    public void aMissionWonOnItsExitLineShowsItsMessageThenTheNextMission() throws Exception {
        // Mission 1 is the one whose route the steps below walk: north to the door, then over the
        // exit line.
        Phone.play(1);
        Object agent = Phone.player();
        Object canvas = Phone.get("canvas");
        // Level 1: up to the door, use it, and on north over the exit line at z 464.
        Phone.call(canvas, "keyPressed", Phone.UP);
        Phone.await("the agent reaches the door", () -> z(agent) > 235, 8000);
        Phone.press(Phone.FIRE);
        boolean message = Phone.waitFor(() -> Phone.shows(13), 15000);
        // UP is let go only once the message shows, so the agent keeps walking over the exit line
        // at z 464. Letting go earlier stops him short of it.
        Phone.call(canvas, "keyReleased", Phone.UP);
        assertTrue("the exit line shows the mission's message, agent at z " + z(agent), message);
        String[] strings = (String[]) Phone.get("strings");
        // Message n of the finishing script is string 58 + n, so message 5 is strings[63].
        assertEquals("the finishing script's message 5", strings[58 + 5], texts()[0]);
        // While the message shows, missionIndex still holds the won mission; it moves on only when
        // the message is left.
        assertEquals("the next mission waits for the message", 1, Phone.getInt("missionIndex"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMission(agent);
        assertEquals(2, Phone.getInt("missionIndex"));
        assertEquals("mission 2 plays on level 1", 1, Phone.getInt("loadedLevel"));
    }

    @Test
    public void bAWinIsSavedAndTheStartReadsItBack() throws Exception {
        Phone.play(-1);
        int mission = Phone.getInt("missionIndex");
        // The store keeps the highest count reached, so winning an earlier mission again never
        // lowers it. For example, progress 4 with mission 2 won stays 4, and progress 2 with
        // mission 2 won gives 3.
        int expected = Math.max(mission + 1, Phone.getInt("campaignProgress"));
        win();
        assertEquals(mission + 1, Phone.getInt("missionIndex"));

        RecordStore store = RecordStore.openRecordStore("CapaignStore", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record starts with a big-endian int, as DataInputStream reads it.
        assertEquals("record 1 holds the missions finished", expected,
                new DataInputStream(new ByteArrayInputStream(record)).readInt());

        // The start's own load, command 1 of the start-up queue, reads it back.
        synchronized (Phone.get("canvas")) {
            // Progress is set to 0 first, so the assertion below can only pass if the load itself
            // wrote the value back.
            Phone.set(Phone.start(), "campaignProgress", 0);
            Phone.call("dispatchCommand", 1);
        }
        assertEquals(expected, Phone.getInt("campaignProgress"));
    }

    @Test
    public void cPlayFromTheMainMenuListsTheMissionsReachedAndStartsTheChosenOne() throws Exception {
        Phone.play(-1);
        // With no mission won, the list would hold a single row; one win gives at least two.
        if (Phone.getInt("campaignProgress") == 0) {
            win();
        }
        int progress = Phone.getInt("campaignProgress");
        Phone.quitToMainMenu();

        Phone.choose(0);
        Phone.await("the mission list", () -> Phone.lists(5), 10000);
        String[] strings = (String[]) Phone.get("strings");
        String[] rows = (String[]) Phone.get("listLabels");
        // The list shows every mission won plus the next one, capped at 13. Progress 2 gives 3
        // rows, and progress 13 gives 13.
        int count = Math.min(progress + 1, 13);
        assertEquals("missions 1.." + count, count, rows.length);
        assertEquals("1. " + strings[0], rows[0]);
        assertTrue(rows[count - 1].startsWith(count + ". "));

        Object agent = Phone.player();
        // The last row is the highest mission reached; rows are numbered from 1, so its index is
        // count - 1.
        Phone.choose(count - 1);
        Phone.awaitMission(agent);
        assertEquals(count - 1, Phone.getInt("missionIndex"));
    }

    @Test
    public void dAFailedMissionStartsAgain() throws Exception {
        Phone.play(-1);
        int mission = Phone.getInt("missionIndex");
        int progress = Phone.getInt("campaignProgress");
        Object agent = Phone.player();
        // The agent walks forward first, so a restart shows as his return to z 48.
        Phone.hold(Phone.UP, 500);
        assertTrue(z(agent) > 60);

        // Opcode 25 of the script language: the mission is failed.
        synchronized (Phone.get("canvas")) {
            Phone.call("applyCommand", -1, 25, 0, 0);
        }
        Phone.awaitMission(agent);
        assertEquals("the same mission", mission, Phone.getInt("missionIndex"));
        // z 48 is where a mission's agent starts.
        assertEquals("a new agent at the start", 48, z(Phone.player()));
        assertEquals(false, Phone.get("missionFailed"));
        assertEquals("nothing won", progress, Phone.getInt("campaignProgress"));
    }

    @Test
    public void eADeadPlayerStartsTheMissionAgain() throws Exception {
        Phone.play(-1);
        int mission = Phone.getInt("missionIndex");
        Object agent = Phone.player();
        Phone.hold(Phone.UP, 500);
        synchronized (Phone.get("canvas")) {
            // 1000 damage is far past his 100 health, and health stops at 0.
            Phone.call(agent, "takeDamage", null, 1000);
        }
        assertEquals(0, Phone.get(agent, "health"));
        Phone.awaitMission(agent);
        assertEquals("the same mission", mission, Phone.getInt("missionIndex"));
        Object again = Phone.player();
        assertEquals("a new agent at the start", 48, z(again));
        assertEquals(100, Phone.get(again, "health"));
    }

    @Test
    public void fTheLastMissionEndsWithTheEndText() throws Exception {
        // Mission 12 is the last of the 13.
        Phone.play(12);
        // Script 1 of mission 12 runs when its guard is taken over or killed: the finish.
        synchronized (Phone.get("canvas")) {
            Phone.call("startScript", 1);
        }
        Phone.await("the mission's message", () -> Phone.shows(13), 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await("the end text", () -> Phone.shows(16), 60000);
        String[] strings = (String[]) Phone.get("strings");
        // The end text is string 53 with its placeholders expanded by the game's own call.
        assertArrayEquals(new String[] {(String) Phone.call("expandPlaceholders", (Object) strings[53])}, texts());
        // The last win brings progress to all 13 missions.
        assertEquals(13, Phone.getInt("campaignProgress"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.await("then the main menu", () -> Phone.lists(3), 10000);
        assertEquals("no mission is in play", 0, Phone.getInt("missionInPlay"));
    }

    static String[] texts() throws Exception {
        return (String[]) Phone.get("tabTexts");
    }

    static int z(Object actor) throws Exception {
        // Positions carry 12 fractional bits: 48 << 12 = 196608 reads as 48.
        return ((int[]) Phone.get(actor, "position"))[2] >> 12;
    }

    /**
     * Wins the mission in play with its own finishing script (4 in mission 0, 1 in the others),
     * leaves its message and waits for the next mission.
     */
    static void win() throws Exception {
        Object agent = Phone.player();
        synchronized (Phone.get("canvas")) {
            // Mission 0's finishing script is 4; every other mission uses 1.
            Phone.call("startScript", Phone.getInt("missionIndex") == 0 ? 4 : 1);
        }
        Phone.await("the mission's message", () -> Phone.shows(13), 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.awaitMission(agent);
    }
}
