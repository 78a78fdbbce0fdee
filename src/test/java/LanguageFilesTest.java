/*
 * Reads both bundled language resources in a count-prefixed string format and checks that they
 * agree in length and hold exactly 84 strings. It also checks that none of the listed indices is
 * empty and that string 46 keeps the "[Ver]" placeholder in both languages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** The language files, read in Main.readLanguage's format. */
public class LanguageFilesTest {
    /**
     * Each index here is checked for a non-empty string in both languages, so each must stay below
     * 84.
     */
    private static final int[] READ = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
        23, 24, 46, 47, 48, 49, 54, 58, 59, 60, 61, 63, 64, 78, 82, 83};

    private static String[] read(String name) throws IOException {
        try (DataInputStream in = new DataInputStream(LanguageFilesTest.class.getResourceAsStream(name))) {
            // The leading int is the count, and each string follows as DataInputStream.readUTF
            // reads it, with a two-byte length prefix.
            String[] strings = new String[in.readInt()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            // Asserting end of stream after the last string makes a count smaller than the stored
            // data fail here.
            assertEquals(-1, in.read());
            return strings;
        }
    }

    @Test
    public void bothLanguagesHoldEveryStringTheCodeReads() throws IOException {
        String[] en = read("/strings_en.mas");
        String[] fr = read("/strings_fr.mas");
        assertEquals(en.length, fr.length);
        assertEquals(84, en.length);
        for (int i : READ) {
            assertFalse("en " + i, en[i].isEmpty());
            assertFalse("fr " + i, fr[i].isEmpty());
        }
        assertTrue(en[46].contains("[Ver]") && fr[46].contains("[Ver]"));
    }
}
