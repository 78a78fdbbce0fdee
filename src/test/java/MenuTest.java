/*
 * Drives the game's menus through Phone: each test starts at a fresh main menu, presses device
 * keys, then reads menu fields such as selected, top, enabled and rows by reflection. wrapText is
 * called directly with GameScreen's own font objects to check line breaking.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menus of GameScreen: options, disabled levels, scrolled text and wrapping. */
public class MenuTest extends Phone {
    @Before
    public void mainMenu() {
        toMainMenu();
    }

    /**
     * The mode argument is passed through unchanged; the tests use 1 with the font's stringWidth
     * and 2 with the fixed-width sprite font.
     */
    private static String[] wrap(String text, int width, int mode) {
        return (String[]) call("Menu", "wrapText", text, width, mode, get("GameScreen", "font"), get("GameScreen", "fontSprite"));
    }

    private static int top(Object menu) {
        return (Integer) get(menu, "top");
    }

    /**
     * In the sprite case at 30 px, "ABCD EF" needs 7*5+6 = 41 px and does not fit, while "EF GH"
     * needs 5*5+4 = 29 px and does.
     */
    @Test
    public void wrapBreaksAtNewLinesBetweenWordsAndInsideLongWords() {
        Object font = get("GameScreen", "font");
        int wide = (Integer) call(font, "stringWidth", "aaa bbb ccc");
        // A newline forces a break, an empty line stays as an empty row, and a trailing newline
        // adds no row.
        assertArrayEquals(new String[] {"aaa bbb", "", "ccc"}, wrap("aaa bbb\n\nccc\n", wide, 1));
        // One pixel short of the whole text moves "ccc" to the next row, breaking at the last
        // space.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, wrap("aaa bbb ccc", wide - 1, 1));
        int narrow = (Integer) call(font, "stringWidth", "abc");
        // A word wider than the width is cut mid-word; joining the pieces must give back every
        // character.
        String[] cut = wrap("abcdefghij", narrow, 1);
        assertEquals("abcdefghij", String.join("", cut));
        for (String line : cut) {
            assertTrue((Integer) call(font, "stringWidth", line) <= narrow);
        }
        // sprite font: 5 px glyphs and 1 px apart
        assertArrayEquals(new String[] {"ABCD", "EF GH"}, wrap("ABCD EF GH", 30, 2));
    }

    @Test
    public void mainMenuScrollsItsOptions() {
        int visible = (Integer) call(menu(), "getVisibleItemsCount");
        assertTrue(visible < 6);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        // With six options and, say, 4 visible, selecting the last scrolls top to 6 - 4 = 2.
        assertEquals(5, get(menu(), "selected"));
        assertEquals(6 - visible, top(menu()));
        // Going past the last option wraps to the first and scrolls back to the top.
        press(DOWN);
        assertEquals(0, get(menu(), "selected"));
        assertEquals(0, top(menu()));
    }

    @Test
    public void levelChoiceSkipsAndRefusesLockedLevels() {
        // As the enabled array below shows, only the first two of six levels are open after this.
        call(game(), "setLevel", 2, 1);
        press(FIRE);
        press(FIRE);
        assertEquals(30, screenId());
        assertArrayEquals(new boolean[] {true, true, false, false, false, false}, (boolean[]) get(menu(), "enabled"));
        press(DOWN);
        assertEquals(1, get(menu(), "selected"));
        // Entries 2 to 5 are disabled, so DOWN from 1 wraps to 0, and UP from 0 wraps back to 1.
        press(DOWN);
        assertEquals(0, get(menu(), "selected"));
        press(UP);
        assertEquals(1, get(menu(), "selected"));
        // setCursor places the cursor on a disabled entry directly; FIRE there must not start a
        // level.
        call(menu(), "setCursor", 3);
        press(FIRE);
        assertEquals(2, state());
        assertEquals(30, screenId());
    }

    @Test
    public void textScrollsWithinItsEnds() {
        // Three UPs from the first of six options wrap to option 3.
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(27, screenId());
        int rows = ((String[]) get(menu(), "rows")).length;
        int visible = (Integer) call(menu(), "getVisibleItemsCount");
        assertTrue(rows > visible);
        // UP at the top must not scroll above row 0.
        press(UP);
        assertEquals(0, top(menu()));
        // One more DOWN than needed checks that top stops at rows - visible.
        for (int i = 0; i <= rows - visible; i++) {
            press(DOWN);
        }
        assertEquals(rows - visible, top(menu()));
    }

    @Test
    public void highScoreNamesAndScoresScrollTogether() {
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(28, screenId());
        // The scores sit in a second menu whose top must follow the names menu.
        Object scores = get(screen(), "scoreMenu");
        String[] names = (String[]) get(menu(), "rows");
        assertEquals(6, names.length);
        assertTrue(names[0].startsWith("1. AAA.."));
        assertEquals("10000", ((String[]) get(scores, "rows"))[0]);
        press(DOWN);
        assertEquals(1, top(menu()));
        assertEquals(1, top(scores));
    }
}
