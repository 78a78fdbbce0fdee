/*
 * Plays the puzzle with key presses and checks Game's private fields, read and written by name
 * through the Phone helpers. Each test starts at the main menu, opens a level with play(mode,
 * level) and moves rings with move(from, to). It then checks post sizes, moves, score, records and
 * the result states 7 and 8. Several tests set moves, elapsed or runTotal before the last move, so
 * that Game.solved is checked with chosen numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The puzzle, played through GameScreen with the device's keys. */
public class GameTest extends Phone {
    @Before
    public void mainMenu() {
        toMainMenu();
    }

    private static int playState() {
        return (Integer) get(game(), "playState");
    }

    /** Solves the level from the last move: all rings but the smallest are put on the right post. */
    private static void finishLevel() {
        nearlySolve();
        move(0, 2);
        assertEquals(7, playState());
    }

    /**
     * n rings go from one post to another by moving n − 1 onto the spare post 3 − from − to, then
     * the largest across, then the n − 1 on top; 3 rings take 7 moves, 4 take 15.
     */
    private static void solve(int rings, int from, int to) {
        if (rings > 0) {
            solve(rings - 1, from, 3 - from - to);
            move(from, to);
            solve(rings - 1, 3 - from - to, to);
        }
    }

    @Test
    public void tutorialPointsAtEachMoveAndReturnsToPlayMenu() {
        play(0, 1);
        assertEquals(3, state());
        assertEquals(0, get(game(), "mode"));
        // The seven pairs are the shortest solution for three rings, and nextMove must name each
        // one before it is made.
        for (int[] m : new int[][] {{0, 2}, {0, 1}, {2, 1}, {0, 2}, {1, 0}, {1, 2}, {0, 2}}) {
            assertArrayEquals(m, (int[]) call(game(), "nextMove", 3, 2));
            move(m[0], m[1]);
        }
        assertEquals(7, playState());
        // Mode 0 keeps score at 0 because solved returns before scoring.
        assertEquals(0, get(game(), "score"));
        press(FIRE);
        assertEquals(2, state());
        assertEquals(21, screenId());
    }

    @Test
    public void tutorialHintFromAPositionOffTheShortestPath() {
        play(0, 1);
        // With ring 1 on post 1, nextMove(3, 2) finds ring 3 on post 0 and asks nextMove(2, 1).
        // That finds ring 2 on post 0 and asks nextMove(1, 2), which finds ring 1 on post 1 and
        // gets null for size 0, so it returns {1, 2}.
        move(0, 1);
        // ring 2 must reach the middle post first, so ring 1 leaves it for the right one
        assertArrayEquals(new int[] {1, 2}, (int[]) call(game(), "nextMove", 3, 2));
        cursorTo(0);
        press(FIRE);
        // ring 2, lifted, cannot go yet: the arrow points back to its post
        assertArrayEquals(new int[] {1, 2}, (int[]) call(game(), "nextMove", 3, 2));
        Object arrow = get(game(), "toArrow");
        // move[0] is not the lifted ring's source 0, so the arrow points back at post 0, centred
        // on its x by paintArrow.
        assertEquals((Integer) get(posts(0), "x") - 5, call(arrow, "getX"));
        press(SOFT2);
        waitFor(() -> !(Boolean) get(game(), "busy"));
        // Now ring 1 already sits on its target, so the trace stops there and answers {0, 1} for
        // ring 2.
        move(1, 2);
        assertArrayEquals(new int[] {0, 1}, (int[]) call(game(), "nextMove", 3, 2));
    }

    @Test
    public void modeOneLevelPlayedToTheNextLevel() {
        play(1, 1);
        assertEquals(3, size(0));
        solve(3, 0, 2);
        assertEquals(7, get(game(), "moves"));
        assertEquals(7, playState());
        // Score is 1000 × level × 7 / max(7, moves), so the seven-move solution gives 1000.
        assertEquals(1000, get(game(), "score"));
        assertEquals("1000|0|0|0|0|0", call(game(), "getRecord", 1));
        assertEquals("2", call(game(), "getLevel", 1));
        press(FIRE);
        assertEquals(3, state());
        // Level 2 follows the solved level 1 in the same mode, so startLevel keeps the run total
        // and stacks 4 rings.
        assertEquals(2, get(game(), "level"));
        assertEquals(4, size(0));
        assertEquals(1000, get(game(), "runTotal"));
        assertEquals(0, get(game(), "moves"));
    }

    @Test
    public void modeTwoScoresTheTime() {
        play(2, 1);
        assertEquals(2, get(game(), "mode"));
        set(game(), "elapsed", 30000L);
        // With about 30 s on the clock, score is 7000 / 30 = 233; the clock stops in state 7, so
        // elapsed is unchanged after the sleep.
        finishLevel();
        long elapsed = (Long) get(game(), "elapsed");
        assertTrue(elapsed >= 30000);
        assertEquals((int) (7000 / Math.max(7, elapsed / 1000)), get(game(), "score"));
        Phone.sleep(1200);
        assertEquals(elapsed, get(game(), "elapsed"));
    }

    @Test
    public void refusedMovesBlinkThePost() {
        play(1, 1);
        move(0, 2);
        // Post 1 is empty, so FIRE only blinks it; then ring 2 is refused on ring 1 and stays
        // lifted, with no change to the post or the move count.
        cursorTo(1);
        press(FIRE);
        assertEquals(0, playState());
        assertTrue((Boolean) get(posts(1), "animating"));
        cursorTo(0);
        press(FIRE);
        cursorTo(2);
        press(FIRE);
        assertEquals(1, playState());
        assertTrue((Boolean) get(posts(2), "animating"));
        assertEquals(1, size(2));
        assertEquals(1, get(game(), "moves"));
    }

    @Test
    public void rightSoftKeyPutsTheRingBack() {
        play(1, 1);
        press(FIRE);
        assertEquals(2, size(0));
        press(DOWN);
        // SOFT2 flies the lifted ring back to its source post, and a flight ending where it began
        // adds no move.
        press(SOFT2);
        assertTrue((Boolean) get(game(), "busy"));
        waitFor(() -> !(Boolean) get(game(), "busy"));
        assertEquals(3, size(0));
        assertEquals(0, get(game(), "moves"));
        assertNull(get(game(), "lifted"));
    }

    @Test
    public void allRingsOnTheMiddlePostDoNotWin() {
        play(1, 1);
        // Rings are moved straight between posts so that post 1 holds all but the smallest;
        // completing the stack there keeps playState 0, since only post 2 wins.
        Object smallest = call(posts(0), "pop");
        Object middle = call(posts(0), "pop");
        Object large = call(posts(0), "pop");
        call(posts(1), "push", large);
        call(posts(1), "push", middle);
        call(posts(0), "push", smallest);
        move(0, 1);
        assertEquals(0, playState());
        assertEquals(3, size(1));
    }

    @Test
    public void pauseMenu() {
        play(2, 1);
        press(SOFT1);
        assertTrue((Boolean) get(screen(), "pauseMenuOpen"));
        long elapsed = (Long) get(game(), "elapsed");
        Phone.sleep(1500);
        // Time in the pause menu is not added: after 1.5 s paused, the clock has grown by less
        // than 1 s.
        press(FIRE);
        Phone.sleep(100);
        assertTrue((Long) get(game(), "elapsed") - elapsed < 1000);
        // sound, restart level, main menu
        move(0, 2);
        press(SOFT1);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse((Boolean) get("GameScreen", "musicEnabled"));
        press(UP);
        press(FIRE);
        assertEquals(3, size(0));
        assertEquals(0, get(game(), "moves"));
        press(SOFT1);
        press(UP);
        press(FIRE);
        assertEquals(2, state());
        assertEquals(20, screenId());
    }

    @Test
    public void restartKeepsTheRunTotalAndANewRunDropsIt() {
        play(1, 1);
        finishLevel();
        press(FIRE);
        assertEquals(2, get(game(), "level"));
        press(SOFT1);
        press(DOWN);
        press(FIRE);
        // Restart replays level 2, which still follows solved level 1, so the total stays;
        // starting level 1 again begins a new run.
        assertEquals(1000, get(game(), "runTotal"));
        assertEquals(4, size(0));
        press(SOFT1);
        press(UP);
        press(FIRE);
        play(1, 1);
        assertEquals(0, get(game(), "runTotal"));
    }

    @Test
    public void scoreFallsWithExtraMovesAndTheRecordStaysUnlessBeaten() {
        call(game(), "setRecord", "800|1500|0|0|0|0", 1);
        play(1, 1);
        set(game(), "moves", 8);
        finishLevel();
        // 777 is 7000 / 9, so the level ended at 9 moves: the 8 set before plus the final move.
        assertEquals(777, get(game(), "score"));
        press(FIRE);
        set(game(), "moves", 14);
        finishLevel();
        assertEquals(2000, get(game(), "score"));
        // Level 2's 15 moves equal the best for 4 rings, giving 2000, which beats 1500; 777 did
        // not beat 800, so level 1 keeps 800.
        assertEquals("800|2000|0|0|0|0", call(game(), "getRecord", 1));
    }

    @Test
    public void lastLevelTakesANameIntoTheTableAtItsPlace() {
        call(game(), "setLevel", 6, 1);
        play(1, 6);
        assertEquals(8, size(0));
        set(game(), "runTotal", 20000);
        set(game(), "moves", 254);
        finishLevel();
        // 255 moves is the best for 8 rings, so score is 6000 and the run total 26000; level 6 is
        // the last, so unlocked stays 6.
        assertEquals(6000, get(game(), "score"));
        assertEquals("6", call(game(), "getLevel", 1));
        press(FIRE);
        assertEquals(8, playState());
        // UP turns the first A into B, DOWN wraps the second A round to Z, and the third stays A,
        // so BZA goes in at the top.
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(2, state());
        assertEquals(28, screenId());
        assertEquals("BZA|26000|AAA|10000|BBB|8000|CCC|6000|DDD|5000|EEE|4000", call(game(), "getScores", 1));
        // Stored record 5 matches mode 1's level records, with 6000 in the sixth slot.
        assertEquals("0|0|0|0|0|6000", call("GameScreen", "loadRecord", 5));
    }

    @Test
    public void tableTakesTheLastPlaceAndRefusesALowerTotal() {
        call(game(), "setLevel", 6, 2);
        for (int total : new int[] {2000, 0}) {
            play(2, 6);
            set(game(), "runTotal", total);
            set(game(), "elapsed", 1_000_000L);
            // 1000 s gives a score of 1000 × 6 × 255 / 1000 = 1530. The first total, 3530, is
            // below 4000 and takes the last place; the second, 1530, is not above that entry and
            // goes straight to screen 29.
            finishLevel();
            press(FIRE);
            if (total > 0) {
                assertEquals(8, playState());
                press(FIRE);
                press(FIRE);
                press(FIRE);
                assertEquals(29, screenId());
                assertEquals("EEE|4000|AAA|" + (2000 + (Integer) get(game(), "score")),
                        ((String) call(game(), "getScores", 2)).replaceAll("^(?:[A-Z]+\\|\\d+\\|){4}", ""));
                press(SOFT2);
                press(SOFT2);
                press(UP);
            } else {
                assertEquals(29, screenId());
                assertEquals(2, state());
            }
        }
    }
}
