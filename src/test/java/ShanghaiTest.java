/*
 * Drives the Shanghai scene through the emulator with the shared Midlet key and wait helpers, one
 * scene carried across all tests in name order. toGameBar runs once to reach the game bar; each
 * later test calls play(), which starts from wherever the previous test left off (game bar, level
 * card or an already dealt round) and returns the Platform in play. Tests then swap in a
 * hand-built tile array through board() and at(), so rules are checked on known layouts rather
 * than a random deal. timeOut and nextRound are shared with ShanghaiRaceTest, which also writes
 * the static raceStart.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shanghai (scene 40) in normal mode, reached as a new user does: main menu -> New game ('#'
 * skips the prolog) -> game bar (shanghai first) -> tutorial prompt -> level card -> roster.
 * The tests run in name order: the tutorial first, from the game bar's prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShanghaiTest {
    @BeforeClass
    public static void toGameBar() {
        // Runs once for the class, so every test shares this game bar and the scene state each
        // test leaves behind.
        Midlet.toMainMenu();
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 19, 10000);
        Midlet.press('#');
        Midlet.waitFor(() -> Midlet.titleScreen() == 11, 10000);
    }

    /** Normal play, from the game bar (prompt answered '2') or the level card if needed. */
    static Platform play() {
        // The game bar (11) needs SELECT; a '2' answers the tutorial prompt with no, when it is
        // shown.
        if (Midlet.titleScreen() == 11) {
            Midlet.press(Midlet.SELECT);
            if (((GameScreen) Midlet.scene()).tutorialPrompt) {
                Midlet.press('2');
            }
        }
        // After the tutorial test the scene sits on the level card (20); when a round is already
        // dealt, for example after nextRound, card and roster are skipped.
        if (!(Midlet.scene() instanceof Platform)) {
            Midlet.waitFor(() -> Midlet.titleScreen() == 20, 5000);
            Midlet.press(Midlet.SELECT);
            Midlet.waitFor(() -> Midlet.titleScreen() == 10, 5000);
            Midlet.press(Midlet.SELECT);
        }
        Midlet.waitFor(() -> Midlet.scene() instanceof Platform && Midlet.scene().screenId == 101, 10000);
        return (Platform) Midlet.scene();
    }

    /**
     * Layer-major, then row, then column; the cursor cells used below (8 for layer 0 row 1 column
     * 2, 23 for row 3 column 5) match six columns, so at(0, 3, 1) is 3 * 6 + 1 = 19.
     */
    static int at(int layer, int row, int col) {
        return (layer * Platform.ROWS + row) * Platform.COLS + col;
    }

    /** Puts tiles given as (layer, row, col, kind) quadruples on an otherwise empty board. */
    static void board(Platform p, int... tiles) {
        // Every cell starts at -1 (no tile), so the dealt tiles vanish; a later quadruple for the
        // same cell overwrites an earlier one, and an argument count that is not a multiple of
        // four throws.
        int[] t = new int[p.tiles.length];
        java.util.Arrays.fill(t, -1);
        for (int i = 0; i < tiles.length; i += 4) {
            t[at(tiles[i], tiles[i + 1], tiles[i + 2])] = tiles[i + 3];
        }
        p.tiles = t;
    }

    static int tilesLeft(Platform p) {
        int n = 0;
        // Empty cells hold -1, so only kinds of 0 or more are counted.
        for (int kind : p.tiles) {
            if (kind >= 0) n++;
        }
        return n;
    }

    /** Runs the clock out (updateProgress pulls back jumps of more than two bar steps). */
    static void timeOut(Platform p) {
        int screen = p.screenId;
        // The clock is pushed past roundLimit on every poll, since the game may pull a large jump
        // back; raceStart is moved too so a race round also ends, and the loop stops once the
        // screen changes or the race is over (raceState 2).
        Midlet.waitFor(() -> {
            p.timerStep = 100;
            p.playTime = System.currentTimeMillis() - p.roundLimit - 100;
            Platform.raceStart = p.playTime;
            Midlet.sleep(30);
            return p.screenId != screen || Platform.raceState == 2;
        }, 10000);
    }

    /** Keys through the result screens until the next round is dealt. */
    static void nextRound(Platform p) {
        Midlet.waitFor(() -> {
            // SELECT is pressed on every poll so each result screen is passed until play (101)
            // returns.
            Midlet.press(Midlet.SELECT);
            return p.screenId == 101;
        }, 30000);
        assertEquals("a full board is dealt", 36, tilesLeft(p));
    }

    @Test
    public void a_tutorialShowsTheLinesAndLeavesToTheCard() {
        // SELECT on the game bar opens the tutorial prompt; '1' accepts it.
        Midlet.press(Midlet.SELECT);
        Midlet.press('1');
        Midlet.waitFor(() -> Midlet.scene() instanceof Platform && Midlet.scene().screenId == 101, 10000);
        Platform p = (Platform) Midlet.scene();
        assertTrue(Platform.isTutorial);
        assertEquals(6, p.tutorialText.length);
        assertTrue("a free pair is marked", p.canMatch(p.hintA, p.hintB));
        int cursor = p.cursorCell;
        Midlet.press(Midlet.RIGHT);
        assertEquals("play keys wait", cursor, p.cursorCell);
        // Each SELECT shows the next of the six texts; the press after the last one opens the
        // restart prompt (state 3), and '1' restarts at text 0.
        for (int i = 1; i < 6; i++) {
            Midlet.press(Midlet.SELECT);
            assertEquals(i, p.tutorialIndex);
        }
        Midlet.press(Midlet.SELECT);
        assertEquals("restart prompt", 3, p.tutorialState);
        Midlet.press('1');
        assertEquals(0, p.tutorialState);
        assertEquals(0, p.tutorialIndex);
        // The first exit prompt is cancelled with '2'; the second is confirmed with '1', leaving
        // on the level card that play() then handles.
        Midlet.press(Midlet.SOFT_RIGHT);
        assertTrue(p.exitConfirm);
        Midlet.press('2');
        assertFalse(p.exitConfirm);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.press('1');
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 5000);
    }

    @Test
    public void b_freeTileRule() {
        Platform p = play();
        // Row 1: floor tiles in columns 1-4 with a tile on column 1; row 2: columns 0 and 1.
        board(p, 0, 1, 1, 4, 0, 1, 2, 5, 0, 1, 3, 6, 0, 1, 4, 7, 1, 1, 1, 8, 0, 2, 0, 9, 0, 2, 1, 10);
        // A tile covered from the layer above is never free; an uncovered one needs its left or
        // right neighbour on its own layer to be empty.
        assertFalse("covered, though its left side is open", p.isFree(at(0, 1, 1)));
        assertFalse("both sides blocked", p.isFree(at(0, 1, 2)));
        assertFalse("both sides blocked", p.isFree(at(0, 1, 3)));
        assertTrue("right side open", p.isFree(at(0, 1, 4)));
        assertTrue("on top, sides open on its layer", p.isFree(at(1, 1, 1)));
        assertTrue("left board edge", p.isFree(at(0, 2, 0)));
        assertTrue("right side open", p.isFree(at(0, 2, 1)));
        assertFalse("no tile", p.isFree(at(0, 3, 3)));
    }

    @Test
    public void c_matchingRule() {
        Platform p = play();
        // Two kind-4 tiles at the ends of row 0, a kind-9 and a kind-8 at the ends of row 3, and a
        // kind-4 at row 2 column 2 covered by a kind-3 on layer 1.
        board(p, 0, 0, 0, 4, 0, 0, 5, 4, 0, 3, 0, 9, 0, 3, 5, 8, 0, 2, 2, 4, 1, 2, 2, 3);
        assertTrue(p.canMatch(at(0, 0, 0), at(0, 0, 5)));
        assertFalse("different kinds", p.canMatch(at(0, 3, 0), at(0, 3, 5)));
        assertFalse("itself", p.canMatch(at(0, 0, 0), at(0, 0, 0)));
        assertFalse("covered", p.canMatch(at(0, 0, 0), at(0, 2, 2)));
        p.cursorCell = 0;
        p.pickTile();
        p.pickTile();
        assertEquals("picking it again drops it", -1, p.selected);
        // Cells 18 and 23 hold different kinds, so nothing is removed and the second pick becomes
        // the selection.
        p.cursorCell = 18;
        p.pickTile();
        p.cursorCell = 23;
        p.pickTile();
        assertEquals("different kinds stay", 6, tilesLeft(p));
        assertEquals(at(0, 3, 5), p.selected);
        // Read before the match so the gain of 10 for one pair can be checked.
        int score = p.getScore();
        p.cursorCell = 0;
        p.pickTile();
        p.cursorCell = 5;
        p.pickTile();
        assertEquals(4, tilesLeft(p));
        assertEquals(-1, p.tiles[at(0, 0, 0)]);
        assertEquals(-1, p.tiles[at(0, 0, 5)]);
        assertEquals(score + 10, p.getScore());
    }

    @Test
    public void d_pauseMenuHelpSettingsAndPicture() {
        play();
        Midlet.pauseScreens(false);
    }

    @Test
    public void e_hashShowsAFreeMatchingPair() {
        Platform p = play();
        // Only columns 0 and 3 of row 0 are free and alike; the other 7 is blocked on both sides.
        board(p, 0, 0, 0, 2, 0, 0, 1, 7, 0, 0, 2, 8, 0, 0, 3, 2, 0, 3, 0, 7);
        // The static charge count is set so the hint works whatever earlier tests spent; with it
        // used up, a second '#' starts no skill.
        Platform.skillCharges = 1;
        Midlet.press('#');
        Midlet.waitFor(() -> p.hintA >= 0, 5000);
        assertEquals(at(0, 0, 0), p.hintA);
        assertEquals(at(0, 0, 3), p.hintB);
        assertEquals(0, Platform.skillCharges);
        Midlet.press('#');
        assertFalse("no charge left", p.isSkillActive);
    }

    @Test
    public void f_clearingTheBoardWins() {
        Platform p = play();
        // Read first so the win can be shown to add exactly one to game 0's progress counter.
        int counter = GameCanvas.counters[0];
        // Two kind-3 tiles on cells 8 and 9, the last pair on the board.
        board(p, 0, 1, 2, 3, 0, 1, 3, 3);
        p.cursorCell = 8;
        Midlet.press(Midlet.SELECT);
        Midlet.press(Midlet.RIGHT);
        assertEquals(9, p.cursorCell);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> p.screenId == 122, 3000);
        assertEquals(0, p.roundResult);
        assertEquals("the win poses", 1, p.resultIndex);
        assertEquals("progress of game 0", counter + 1, GameCanvas.counters[0]);
        nextRound(p);
    }

    @Test
    public void g_runningOutOfTimeLoses() {
        Platform p = play();
        timeOut(p);
        assertEquals(122, p.screenId);
        assertEquals(1, p.roundResult);
        nextRound(p);
    }

    @Test
    public void h_arrowsReachEveryTile() {
        Platform p = play();
        // cells 2, 9, 10 and 19 (four tiles once seen out of reach) and more, 12 alone in its row and column
        board(p, 0, 0, 2, 19, 0, 1, 3, 19, 0, 1, 4, 14, 0, 3, 1, 14, 0, 2, 0, 5, 1, 1, 2, 5, 0, 3, 5, 6, 0, 3, 4, 6);
        p.cursorCell = 9;
        Midlet.press(Midlet.UP);
        assertNotEquals("up leaves the start cell", 9, p.cursorCell);
        java.util.Set<Integer> reached = new java.util.TreeSet<>();
        // Eight RIGHT presses after leaving cell 9 must visit every tile, the set giving a sorted
        // list for comparison.
        for (int i = 0; i < 8; i++) {
            Midlet.press(Midlet.RIGHT);
            reached.add(p.cursorCell);
        }
        assertEquals("[2, 8, 9, 10, 12, 19, 22, 23]", reached.toString());
    }
}
