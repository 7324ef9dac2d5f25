/*
 * Drives the game from launch through its first screens by way of Phone. The language list comes
 * up with the saved language selected, and choosing entry 1 switches to Deutsch and opens the
 * sound question. The left soft key answers yes and flips soundEnabled, and the main menu then
 * lists its six labels and scrolls with the keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading, the language list, the sound question, the main menu. */
public class StartMenuTest {
    @Test
    public void languageThenSoundQuestionThenMainMenu() throws Exception {
        Phone.start();
        Phone.settle();
        assertEquals(2, Phone.slotType(Phone.child()));
        assertEquals("the saved language is selected", Phone.getInt("languageIndex"), Phone.getInt("listIndex"));

        Phone.choose(1);
        assertEquals(1, Phone.getInt("languageIndex"));
        String[] strings = (String[]) Phone.get("strings");
        assertEquals("Deutsch", ((String[]) Phone.get("languageNames"))[1]);
        assertEquals(4, Phone.slotType(Phone.child()));
        assertEquals(strings[55], ((String[]) Phone.get("tabTexts"))[0]);

        boolean sound = (Boolean) Phone.get("soundEnabled");
        Phone.press(Phone.SOFT_LEFT);
        Phone.settle();
        assertEquals("yes turns the sound on", !sound, Phone.get("soundEnabled"));
        // The main menu shows labels 30, 27, 28, 31, 32 and 33 of the chosen language, in that
        // order.
        assertArrayEquals(new String[] {strings[30], strings[27], strings[28], strings[31], strings[32], strings[33]},
                (String[]) Phone.get("listLabels"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // listScroll is 16.16 fixed point, so two DOWN presses settle at 2 << 16; one UP then
        // leaves index 1.
        assertTrue(Phone.waitFor(() -> Phone.getInt("listScroll") == 2 << 16, 3000));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.getInt("listIndex"));
    }
}
