/*
 * Goes through the options list from the main menu, toggling sound and vibration and stepping the
 * language, then checks that start-up command 1 reads back the saved values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: sound, vibration and language change, are saved to SettingsStore and read back. */
public class OptionsMenuTest {
    @Test
    public void togglesSavesAndReadsBack() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        // Row 1 of the main menu opens a list whose parent id is 6, the options list.
        assertEquals(6, ((int[]) Phone.get("slotParents"))[Phone.child()]);

        boolean sound = (Boolean) Phone.get("soundEnabled");
        boolean vibration = (Boolean) Phone.get("vibrationEnabled");
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Phone.get("soundEnabled"));
        Phone.choose(1);
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
        Phone.choose(2);
        assertEquals(1, Phone.getInt("languageIndex"));
        String[] strings = (String[]) Phone.get("strings");
        assertTrue(((String[]) Phone.get("listLabels"))[2].startsWith(strings[38].substring(0, 3)));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals("back at the main menu", 3, ((int[]) Phone.get("slotParents"))[Phone.child()]);

        // The next start reads the store: command 1 of the start-up queue.
        Phone.set(Phone.start(), "languageIndex", 4);
        Phone.set(Phone.start(), "vibrationEnabled", vibration);
        // The fields were first set to other values, so these assertions pass only if command 1
        // restores the saved ones.
        Phone.call("dispatchCommand", 1);
        assertEquals(1, Phone.getInt("languageIndex"));
        assertEquals(!vibration, Phone.get("vibrationEnabled"));
    }
}
