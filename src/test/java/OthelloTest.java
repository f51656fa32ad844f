import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Othello (scene 20): tutorial, then normal mode reached from the main menu, and the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OthelloTest {
    /**
     * Board values for black, white and empty cells, as the canvas defines them.
     */
    static final int B = ReversiCanvas.PIECE_BLACK, W = ReversiCanvas.PIECE_WHITE, E = ReversiCanvas.CELL_EMPTY;

    static ReversiCanvas rc() {
        return (ReversiCanvas) Midlet.scene();
    }

    /** Main menu item, '#' past the prolog, game bar slot 1, then the given key on the tutorial prompt. */
    static void toOthello(int menuItem, int promptKey) {
        Midlet.toGame(menuItem, 1, promptKey, ReversiCanvas.class);
        // sceneId 20 is the othello scene.
        assertEquals("game bar slot 1 is othello", 20, Midlet.view().sceneId);
    }

    /** Waits until the given side may place: play screen, no banner, effect or pause. */
    static void ready(int side) {
        // Besides the play screens 0 and 101, screen 5 counts as ready only when waiting for
        // white.
        Midlet.waitFor(() -> (rc().screenId == 0 || rc().screenId == 101 || side == W && rc().screenId == 5)
                && rc().currentSide == side && rc().turnType == 0 && !rc().isSkillActive && !rc().pauseActive, 20000);
    }

    /** Moves the cursor with keys to the 1-based cell and places there. */
    static void place(int row, int col) {
        while (rc().boardCursorRow != row - 1) Midlet.press(rc().boardCursorRow < row - 1 ? Midlet.DOWN : Midlet.UP);
        while (rc().cursorCol != col - 1) Midlet.press(rc().cursorCol < col - 1 ? Midlet.RIGHT : Midlet.LEFT);
        Midlet.press(Midlet.SELECT);
    }

    /** Fills the 8x8 board with one colour, then sets the listed cells as {row, col, piece}. */
    static void setBoard(ReversiCanvas r, int fill, int[][] cells) {
        // Only 1 to 8 are written, so the wall at 0 and 9 stays.
        for (int i = 1; i < 9; i++) for (int j = 1; j < 9; j++) r.board[i][j] = fill;
        for (int[] c : cells) r.board[c[0]][c[1]] = c[2];
    }

    static int[][] copy(int[][] b) {
        int[][] c = new int[b.length][];
        // Each row is cloned; cloning the outer array alone would share the rows.
        for (int i = 0; i < b.length; i++) c[i] = b[i].clone();
        return c;
    }

    /** Presses select on the result screen (count-up, then retry or next round) for up to 30 s. */
    static void leaveResult() {
        long end = System.currentTimeMillis() + 30000;
        while (rc().screenId == 122 && System.currentTimeMillis() < end) Midlet.press(Midlet.SELECT);
    }

    @Test
    public void a_tutorialLinesAndScriptedMoves() {
        toOthello(0, 49);
        ReversiCanvas r = rc();
        assertTrue(GameScreen2.isTutorial);
        assertEquals(6, r.tutorialLines.length);
        boolean[] shown = new boolean[6];
        boolean blackDemo = false, whiteDemo = false;
        long end = System.currentTimeMillis() + 40000;
        // Polls instead of waiting on one state, since the script moves on by itself and on
        // select; screen 29 ends it, with a 40 s limit.
        while (r.screenId != 29 && System.currentTimeMillis() < end) {
            // Select only once the line on screen 27 is fully typed, so each press skips one line.
            if (r.screenId == 27 && r.textCharPos == r.textLength) {
                shown[r.tutorialTextIndex] = true;
                Midlet.press(Midlet.SELECT);
            }
            // the scripted moves: black plays (5,3) and turns (5,4), white plays (4,3) and turns (4,4)
            blackDemo |= r.board[5][3] == B && r.board[5][4] == B;
            whiteDemo |= r.board[4][3] == W && r.board[4][4] == W;
            Midlet.sleep(50);
        }
        for (int i = 0; i < 6; i++) assertTrue("line " + i, shown[i]);
        assertTrue(blackDemo && whiteDemo);
        // the last demo: black takes the corner (1,1) and turns (1,2)
        assertEquals(B, r.board[1][1]);
        assertEquals(B, r.board[1][2]);

        Midlet.press(49); // restart the tutorial
        // 27 is the text screen, 28 the quit prompt.
        assertEquals(27, r.screenId);
        assertEquals(0, r.tutorialTextIndex);
        assertEquals(E, r.board[1][1]);
        Midlet.press(Midlet.SOFT_RIGHT); // "quit the tutorial?" 1 = yes
        assertEquals(28, r.screenId);
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 10000); // back on the level card
    }

    @Test
    public void b_normalRoundToWinAndLoss() {
        if (Midlet.titleScreen() == 20) Midlet.enter(50, ReversiCanvas.class); // from the tutorial: level card, roster, go
        else toOthello(0, 50);
        assertFalse(GameScreen2.isTutorial);
        ready(B);
        // a move by keys on the first shaded cell
        int cell = 0;
        while (!rc().validCells[cell]) cell++;
        int[][] before = copy(rc().board);
        place(cell / 10, cell % 10);
        Midlet.waitFor(() -> rc().currentSide == W, 5000);
        assertEquals(B, rc().board[cell / 10][cell % 10]);
        ready(B);
        int changed = 0;
        for (int i = 1; i < 9; i++) for (int j = 1; j < 9; j++) if (rc().board[i][j] != before[i][j]) changed++;
        // At least 4: black's disc and one turned, then white's disc and one turned.
        assertTrue("black placed and turned, and the computer answered", changed >= 4);

        // win: one cell left; black takes (8,8) and turns (8,7)
        setBoard(rc(), B, new int[][] {{8, 7, W}, {8, 8, E}});
        place(8, 8);
        Midlet.waitFor(() -> rc().screenId == 122, 15000);
        assertEquals(0, rc().roundResult);
        assertEquals(64, rc().blackCount);
        leaveResult();
        assertEquals("a win goes on to the next round", 120, rc().screenId);
        ready(B); // the computer opens the next round, then it is black's move

        // loss: black fills the last cell (1,3) and turns (1,2), still 3 against 61
        setBoard(rc(), W, new int[][] {{1, 1, B}, {1, 3, E}});
        place(1, 3);
        Midlet.waitFor(() -> rc().screenId == 122, 15000);
        assertEquals(1, rc().roundResult);
        assertEquals(3, rc().blackCount);
        assertEquals(61, rc().whiteCount);
        leaveResult();
        assertEquals("a lost round takes the retry key", 120, rc().screenId);
        ready(B);
    }

    @Test
    public void c_computerPassesWithTheTurnBanner() {
        ready(B);
        // black takes (3,1) and turns (2,1); white then has no move and passes
        setBoard(rc(), E, new int[][] {{1, 1, B}, {2, 1, W}, {1, 2, W}, {1, 3, W}});
        place(3, 1);
        Midlet.waitFor(() -> rc().turnType > 0, 10000);
        ready(B);
        assertEquals(B, rc().board[2][1]);
        assertEquals(W, rc().board[1][2]);
        // black moves again: (1,4) turns the last white discs and ends the round
        place(1, 4);
        Midlet.waitFor(() -> rc().screenId == 122, 15000);
        assertEquals(0, rc().roundResult);
        leaveResult();
    }

    @Test
    public void d_skillTakesBackTheLastMoves() {
        ready(B);
        rc().skillCharges = 1; // the charge a stage with the hint flag grants
        int[][] before = copy(rc().board);
        int cell = 0;
        while (!rc().validCells[cell]) cell++;
        place(cell / 10, cell % 10);
        Midlet.waitFor(() -> rc().currentSide == W, 5000);
        ready(B);
        // '#' uses the skill.
        Midlet.press(35);
        Midlet.waitFor(() -> rc().screenId == ReversiCanvas.STATE_SHOW_HINT, 5000);
        ready(B);
        // Restores the board from before black's move, taking back the move and the computer's
        // answer.
        assertArrayEquals("the move and the answer are taken back", before, rc().board);
        assertEquals(0, rc().skillCharges);
        Midlet.press(35);
        assertFalse("no charge left", rc().isSkillActive);
    }

    @Test
    public void e_pauseMenuHelpSettingsSaveAndPicture() {
        ready(B);
        Midlet.pauseScreens(true);
        int cell = 0;
        while (!rc().validCells[cell]) cell++;
        place(cell / 10, cell % 10);
        Midlet.waitFor(() -> rc().currentSide == W, 5000);
    }

    /** A board for the rule tests: empty 8x8 inside walls, black to move, listed cells {row, col, piece}. */
    static ReversiCanvas rules(int[][] cells) {
        // Starts the emulator if no earlier test did; the canvas is built without being shown.
        Midlet.start();
        ReversiCanvas r = new ReversiCanvas();
        // 10x10: the 8x8 play area with a wall row and column on every side.
        r.board = new int[10][10];
        r.boardSnapshot = new int[10][10];
        // Two-player here; g_ checks that a tie is a draw (3) in this mode and a loss with
        // gameMode 0.
        r.gameMode = 1;
        // i % 9 == 0 holds only for 0 and 9, the wall ring.
        for (int i = 0; i < 10; i++) for (int j = 0; j < 10; j++) r.board[i][j] = i % 9 == 0 || j % 9 == 0 ? ReversiCanvas.CELL_WALL : E;
        for (int[] c : cells) r.board[c[0]][c[1]] = c[2];
        return r;
    }

    @Test
    public void f_flanking() {
        // black at (4,4) flanks along the row, the column and both diagonals, and over two discs
        ReversiCanvas r = rules(new int[][] {{4, 5, W}, {4, 6, B}, {5, 4, W}, {6, 4, W}, {7, 4, B},
                {3, 3, W}, {2, 2, B}, {5, 5, W}, {6, 6, B}, {3, 5, W}, {2, 6, E}, {4, 3, W}, {4, 2, E}});
        // true marks the turned discs; the test then sets the disc itself and ends the turn.
        assertTrue(r.tryMove(4, 4, B, true));
        r.board[4][4] = B;
        r.finishTurn();
        // Five: one on the row, two on the column, one on each diagonal.
        assertEquals(5, r.flipCount);
        int[][] turned = {{4, 5}, {5, 4}, {6, 4}, {3, 3}, {5, 5}};
        for (int[] c : turned) assertEquals(c[0] + "," + c[1], B, r.board[c[0]][c[1]]);
        // not flanked: the run toward (2,6) and toward (4,2) ends on an empty cell
        assertEquals(W, r.board[3][5]);
        assertEquals(W, r.board[4][3]);
        assertEquals("the turn passes", W, r.currentSide);

        // refused: a cell next to no run closed by black, an occupied cell, a run closed by the wall
        r = rules(new int[][] {{4, 4, W}, {4, 5, B}, {1, 1, W}, {1, 2, W}, {1, 3, W}});
        int[][] before = copy(r.board);
        assertFalse(r.tryMove(6, 6, B, true));
        assertFalse(r.tryMove(4, 5, B, true));
        assertFalse(r.tryMove(4, 4, B, true));
        assertFalse("the wall closes no run", r.tryMove(1, 4, B, true));
        assertArrayEquals(before, r.board);
        // false only tests the move, so the board must stay as it was.
        assertTrue(r.tryMove(4, 3, B, false));
        assertArrayEquals("a test move marks nothing", before, r.board);
    }

    @Test
    public void g_passingAndEndOfRound() {
        // white has discs but no move, black still has one: only white passes
        ReversiCanvas r = rules(new int[][] {{1, 1, B}, {2, 1, B}, {3, 1, B}, {1, 2, W}, {1, 3, W}});
        assertTrue(r.hasNoMoves(W));
        assertFalse(r.hasNoMoves(B));
        // Not locked while either side can still move.
        assertFalse(r.isBoardLocked());
        // neither side can move: the round ends, and the disc count decides
        r = rules(new int[][] {{1, 1, B}, {1, 2, B}, {8, 8, W}});
        assertTrue(r.isBoardLocked());
        r.endRound();
        assertEquals(ReversiCanvas.STATE_SCORE_WAIT, r.screenId);
        assertEquals(0, r.roundResult);
        assertEquals(2, r.blackCount);
        assertEquals(1, r.whiteCount);
        r = rules(new int[][] {{1, 1, B}, {8, 7, W}, {8, 8, W}});
        r.endRound();
        assertEquals(1, r.roundResult);
        // an equal count: a draw in two-player, a loss against the computer
        r = rules(new int[][] {{1, 1, B}, {8, 8, W}});
        r.endRound();
        assertEquals(3, r.roundResult);
        r = rules(new int[][] {{1, 1, B}, {8, 8, W}});
        r.gameMode = 0;
        r.endRound();
        assertEquals(1, r.roundResult);
    }

    @Test
    public void h_rightSoftOnTheResultScreen() {
        ready(B);
        // Each must grow by exactly one for the win.
        int level = GameScreen2.playCount, count = GameCanvas.counters[GameCanvas.currentGame];
        // a win on a full board after white's last move, so black holds the turn: the right soft key
        // neither opens the pause picture nor counts the win again
        setBoard(rc(), B, new int[][] {{8, 7, W}, {8, 8, E}, {1, 6, W}, {1, 8, E}});
        place(8, 8);
        Midlet.waitFor(() -> rc().screenId == 122, 15000);
        Midlet.waitFor(() -> rc().resultState == 3 && rc().countIndex > 20, 20000);
        // Two right soft key presses; neither may count the win a second time.
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(122, rc().screenId);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals(level + 1, GameScreen2.playCount);
        assertEquals(count + 1, GameCanvas.counters[GameCanvas.currentGame]);
        leaveResult();
        ready(B);
        // a loss: after the retry prompt it leaves to the game bar
        setBoard(rc(), W, new int[][] {{1, 1, B}, {1, 3, E}});
        place(1, 3);
        Midlet.waitFor(() -> rc().retryShown, 20000);
        Midlet.sleep(1000);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 11, 5000);
    }
}
