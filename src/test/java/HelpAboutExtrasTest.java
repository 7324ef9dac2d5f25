/*
 * Walks three main menu items in turn, help (item 2), about (3) and extras (4), checking each
 * one's slot type, titles and texts against the strings, moving through its tabs or pages with
 * LEFT and RIGHT, and leaving each with SOFT_RIGHT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help turns tabs and scrolls; about shows its two tabs; extras turns its pages; back returns. */
public class HelpAboutExtrasTest {
    @Test
    public void tabsScrollAndPages() throws Exception {
        Phone.toMainMenu();
        String[] strings = (String[]) Phone.get("strings");

        Phone.choose(2);
        assertEquals(4, Phone.slotType(Phone.child()));
        assertEquals(strings[39], ((String[]) Phone.get("tabTitles"))[0]);
        Phone.press(Phone.LEFT);
        // There are five tabs, 0 to 4; two RIGHT presses then go 4 to 0 to 1.
        assertEquals("left wraps to the last tab", 4, Phone.getInt("tabIndex"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("tabIndex"));
        assertTrue("the controls page needs the scroll bar", (Boolean) Phone.get("textScrollable"));
        Object canvas = Phone.get("canvas");
        Phone.call(canvas, "keyPressed", Phone.DOWN);
        // DOWN is held rather than pressed, and scrolling continues until textScroll reaches
        // 65536.
        assertTrue(Phone.waitFor(() -> Phone.getInt("textScroll") >= 65536, 3000));
        Phone.call(canvas, "keyReleased", Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();

        Phone.choose(3);
        assertEquals(strings[50], ((String[]) Phone.get("tabTitles"))[1]);
        assertEquals(strings[51], ((String[]) Phone.get("tabTexts"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();

        Phone.choose(4);
        assertEquals(6, Phone.slotType(Phone.child()));
        assertEquals(0, Phone.getInt("pageIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.getInt("pageIndex"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // From page 1, two LEFT presses go to 0 and then wrap to 3, so extras has four pages.
        assertEquals("the text page", 3, Phone.getInt("pageIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        // This waits instead of asserting at once, because going back from extras may take a while
        // before the main menu is the screen again.
        assertTrue("back at the main menu", Phone.waitFor(() -> Phone.slotType(Phone.screen()) == 3
                && ((int[]) Phone.get("slotParents"))[Phone.child()] == 3, 20000));
    }
}
