/*
 * Exit (main menu item 5) shows strings[57] as its question; SOFT_RIGHT goes back to a screen
 * whose parent is the main menu (type 3), and choosing Exit again and pressing SOFT_LEFT leaves
 * GameCanvas.gameThread null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit asks first: no stays, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void confirmThenEnd() throws Exception {
        Phone.toMainMenu();
        String[] strings = (String[]) Phone.get("strings");
        Phone.choose(5);
        assertEquals(strings[57], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        assertEquals(3, ((int[]) Phone.get("slotParents"))[Phone.child()]);

        Phone.choose(5);
        Class<?> canvas = Phone.type("GameCanvas");
        assertNotNull(Phone.get(canvas, "gameThread"));
        Phone.press(Phone.SOFT_LEFT);
        assertNull("the game thread ends", Phone.get(canvas, "gameThread"));
    }
}
