/*
 * Each test drives the program from a fresh start using the inherited Phone helpers. It presses
 * keys, then checks the state and screen codes, the selected menu label, or GameScreen fields read
 * by name. Most tests begin from the main menu (state 2, screen 20), which toMainMenu reaches; the
 * first tests walk the two questions that come before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The program's screens from the start to the exit, driven by the device's keys. */
public class FlowTest extends Phone {
    @Test
    public void firstRunAsksForTheLanguageThenLoadsIt() {
        start();
        assertEquals(5, state());
        // The list opens on English; the entry one row below it is stored as language 3, whose
        // string 3 is "Jouer".
        assertEquals("English", call(menu(), "getSelectedLabel"));
        press(DOWN);
        press(FIRE);
        assertEquals(0, state());
        assertEquals(3, get("GameScreen", "language"));
        assertEquals("Jouer", strings()[3]);
    }

    @Test
    public void soundQuestionLeadsToTheTitleScreen() {
        start();
        // FIRE takes the default language, and SOFT2 on the sound question answers no, so music
        // stays off and state 1 follows.
        press(FIRE);
        press(SOFT2);
        assertEquals(1, state());
        assertFalse((Boolean) get("GameScreen", "musicEnabled"));
    }

    @Test
    public void mainMenuOpensSubMenusOverAMovingBackground() {
        toMainMenu();
        assertEquals(2, state());
        assertEquals(20, screenId());
        Object element = ((Object[]) get(screen(), "backElements"))[0];
        int angle = (Integer) get(element, "angle");
        // The first background element's angle is read before and after 1.5 s; a new value shows
        // the elements keep moving while the menu waits.
        Phone.sleep(1500);
        assertNotEquals(angle, get(element, "angle"));
        press(DOWN);
        press(FIRE);
        assertEquals(22, screenId());
        // Going back restores the main menu with the entry that opened the sub-menu still
        // selected.
        press(SOFT2);
        assertEquals(20, screenId());
        assertEquals(1, get(menu(), "selected"));
    }

    @Test
    public void aboutShowsTheVersionAndHelpShowsTheRules() {
        toMainMenu();
        // Two UPs from the first entry wrap around the main menu and land on the entry that opens
        // screen 24.
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(24, screenId());
        assertTrue(String.join(" ", (String[]) get(menu(), "rows")).contains("Version " + get("Main", "VERSION")));
        press(SOFT2);
        press(UP);
        press(FIRE);
        press(FIRE);
        assertEquals(27, screenId());
        assertEquals(strings()[14], ((String[]) get(menu(), "titles"))[0]);
    }

    @Test
    public void optionsSwitchSoundAndLanguage() {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(33, screenId());
        // Toggling sound relabels the row in place, so the same row stays selected and now reads
        // "Sound off".
        press(DOWN);
        press(FIRE);
        assertFalse((Boolean) get("GameScreen", "musicEnabled"));
        assertEquals("Sound off", call(menu(), "getSelectedLabel"));
        press(DOWN);
        press(FIRE);
        assertEquals(36, screenId());
        press(DOWN);
        press(FIRE);
        assertEquals(33, screenId());
        assertEquals("Langue", call(menu(), "getSelectedLabel"));
        // Record 2 holds the chosen language index, the same 3 the first-run test sets.
        assertEquals("3", call("GameScreen", "loadRecord", 2));
    }

    @Test
    public void exitAsksBeforeItEnds() {
        toMainMenu();
        press(UP);
        press(FIRE);
        assertEquals(34, screenId());
        assertEquals(strings()[60], String.join(" ", (String[]) get(screen(), "questionLines")));
        press(SOFT2);
        assertEquals(20, screenId());
        // SOFT2 declines the exit question and returns to the exit entry, selection 5, which UP
        // reached from the first entry.
        assertEquals(5, get(menu(), "selected"));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(FIRE);
        // The second FIRE confirms the exit; the test then waits until the bridge holds another
        // MIDlet.
        display().keyPressed(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hiddenGameShowsAMessageUntilTheLeftSoftKey() {
        toMainMenu();
        Object canvas = get("Main", "mc");
        // Switching to a form and back to the canvas brings up message string 82; SOFT2 leaves it
        // open and only SOFT1 closes it.
        display().setCurrent(new Form("call"));
        display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        waitFor(() -> get("GameScreen", "messageStrings") != null);
        assertEquals(strings()[82], String.join(" ", (String[]) get("GameScreen", "messageStrings")));
        press(SOFT2);
        assertTrue((Boolean) get("GameScreen", "showMessage"));
        press(SOFT1);
        assertFalse((Boolean) get("GameScreen", "showMessage"));
        assertEquals(20, screenId());
    }

    @Test
    public void musicFollowsTheScreen() {
        start();
        press(FIRE);
        // SOFT1 here turns music on: the title plays track 0, a level track 1, and leaving through
        // the pause menu's top entry brings track 0 back.
        press(SOFT1);
        assertEquals(0, get("GameScreen", "currTrack"));
        press(FIRE);
        play(1, 1);
        assertEquals(1, get("GameScreen", "currTrack"));
        press(SOFT1);
        press(UP);
        press(FIRE);
        assertEquals(0, get("GameScreen", "currTrack"));
    }
}
