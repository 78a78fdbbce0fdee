/*
 * Checks saved progress through Phone. One test points user.home at a new temporary directory and
 * runs with "--rms file", so the record store survives a stop and a second start. The other resets
 * the data through the menus and reads the records back through the game object and
 * GameScreen.loadRecord.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The record store: progress kept across a restart of the program, and its reset. */
public class SavedDataTest extends Phone {
    /**
     * The rings are arranged so that one move from post 0 to post 2 wins, and FIRE past the result
     * leads to level 2.
     */
    private static void solveFirstLevel() {
        play(1, 1);
        nearlySolve();
        move(0, 2);
        press(FIRE);
        assertEquals(2, get(game(), "level"));
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        // A new home directory starts with an empty store, so the first start asks for the
        // language.
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
        // Picks the second language; the later "Jouer" check shows the choice was saved.
        press(DOWN);
        press(FIRE);
        press(SOFT1);
        press(FIRE);
        solveFirstLevel();
        stop();
        start("--rms", "file");
        assertEquals(0, state());
        assertEquals("Jouer", strings()[3]);
        press(SOFT1);
        press(FIRE);
        // Mode 1 now reports level 2, and its record holds 1000 in the first field.
        assertEquals("2", call(game(), "getLevel", 1));
        assertEquals("1000|0|0|0|0|0", call(game(), "getRecord", 1));
    }

    @Test
    public void resetDataRestoresTheDefaults() {
        toMainMenu();
        solveFirstLevel();
        press(SOFT1);
        press(UP);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        // Screen 35 asks for confirmation; FIRE resets the data, and the game returns to state 2.
        assertEquals(35, screenId());
        press(FIRE);
        waitFor(() -> state() == 2);
        assertEquals("1", call(game(), "getLevel", 1));
        assertEquals("0|0|0|0|0|0", call(game(), "getRecord", 1));
        // loadRecord reads from the store directly, so the reset shows there as well as in the
        // game object.
        assertEquals("1", call("GameScreen", "loadRecord", 0));
        assertEquals("0|0|0|0|0|0", call("GameScreen", "loadRecord", 5));
    }
}
