import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jump (scene 50): tutorial, then normal mode reached from the main menu, and the move rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JumpTest {
    static TutorialCanvas tc() {
        return (TutorialCanvas) Midlet.scene();
    }

    /** Main menu item, '#' past the prolog, game bar slot 4, then the given key on the tutorial prompt. */
    static void toJump(int menuItem, int promptKey) {
        Midlet.toGame(menuItem, 4, promptKey, TutorialCanvas.class);
    }

    /** Waits until the player may move: play screen, no animation, no banner. */
    static void ready() {
        Midlet.waitFor(() -> tc().screenId == 101 && tc().turnRole == 1 && tc().tutorialStage == 0
                && tc().turnType == 0 && !tc().isSkillActive && !tc().pauseActive, 20000);
    }

    /**
     * Keys 57 and 49 change the row, and 51 and 55 change the column. The row is reached first.
     */
    static void cursorTo(int row, int col) {
        while (tc().cursorRow3 != row) Midlet.press(tc().cursorRow3 < row ? 57 : 49);
        while (tc().cursorCol != col) Midlet.press(tc().cursorCol < col ? 51 : 55);
    }

    /** Selects the piece at (r0,c0) and the target (r1,c1) with keys. */
    static void move(int r0, int c0, int r1, int c1) {
        cursorTo(r0, c0);
        Midlet.press(Midlet.SELECT);
        cursorTo(r1, c1);
        Midlet.press(Midlet.SELECT);
    }

    /** Puts side 1 (player) and side 2 (computer) pieces on the given cells, six each. */
    static void setBoard(TutorialCanvas t, int[][] mine, int[][] theirs) {
        // Takes exactly six cells each, given as {row, col}. Index 0 of piecePositions is the
        // player's side and 1 the computer's.
        for (int r = 0; r < 5; r++) for (int c = 0; c < 5; c++) t.boardState[r][c] = 0;
        for (int i = 0; i < 6; i++) {
            t.piecePositions[0][i] = new int[] {mine[i][0], mine[i][1]};
            t.piecePositions[1][i] = new int[] {theirs[i][0], theirs[i][1]};
            t.boardState[mine[i][0]][mine[i][1]] = 1;
            t.boardState[theirs[i][0]][theirs[i][1]] = 2;
        }
    }

    @Test
    public void a_tutorialLinesAndDemos() {
        toJump(0, 49);
        TutorialCanvas t = tc();
        assertTrue(GameScreen2.isTutorial);
        boolean[] shown = new boolean[8];
        while (t.tutorialStage != 8) {
            // Select is pressed only once the whole line is typed, so each dialogLine gets
            // recorded.
            Midlet.waitFor(() -> t.tutorialStage == 4 && t.dialogCharPos == t.dialogLength || t.tutorialStage == 8, 20000);
            shown[t.dialogLine] = true;
            if (t.tutorialStage == 4) Midlet.press(Midlet.SELECT);
        }
        for (int i = 0; i < 8; i++) assertTrue("line " + i, shown[i]);
        // the demos: four player moves (a step, a jump, a double jump, a jump) and three computer moves
        assertEquals(4, t.playerDemoIndex);
        assertEquals(3, t.enemyDemoIndex);
        // Indexed [row][col], with 1 for the player's pieces and 2 for the computer's.
        int[][] after = {{0, 1, 0, 1, 1}, {0, 0, 1, 1, 0}, {1, 0, 0, 0, 2}, {0, 2, 2, 0, 0}, {0, 2, 2, 0, 2}};
        assertArrayEquals(after, t.boardState);

        // Key 49 is '1'. Restarting puts back the starting board, so (0,0) holds a player piece
        // again.
        Midlet.press(49); // restart the tutorial
        assertEquals(4, t.tutorialStage);
        assertEquals(0, t.dialogLine);
        assertEquals(1, t.boardState[0][0]);
        Midlet.press(Midlet.SOFT_RIGHT); // "exit the tutorial?" 1 = yes
        assertEquals(6, t.tutorialStage);
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 10000); // back on the level card
    }

    @Test
    public void b_normalRoundToWinAndLoss() {
        // Coming from test a, select is pressed every 300 ms until the Jump scene itself is
        // running.
        if (Midlet.titleScreen() == 20) { // from the tutorial: level card, roster, go
            while (!(Midlet.scene() instanceof TutorialCanvas)) {
                Midlet.press(Midlet.SELECT);
                Midlet.sleep(300);
            }
        } else {
            toJump(0, 50);
        }
        assertFalse(GameScreen2.isTutorial);
        ready();
        // a step chosen with keys, then the computer answers
        move(1, 1, 2, 1);
        Midlet.waitFor(() -> tc().boardState[2][1] == 1 && tc().boardState[1][1] == 0, 5000);
        // Taken after the player's step has landed, so any later difference can only be the
        // computer's move.
        int[][] before = copy(tc().boardState);
        Midlet.waitFor(() -> tc().turnRole == 2, 5000);
        ready();
        assertFalse("the computer moved", java.util.Arrays.deepEquals(before, tc().boardState));

        // five pieces already in the computer's triangle; stepping into (4,2) wins
        setBoard(tc(), new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {3, 2}},
                new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {2, 1}});
        // (4,2) is the one cell of the computer's triangle still open.
        move(3, 2, 4, 2);
        Midlet.waitFor(() -> tc().screenId == 122, 10000);
        assertEquals(0, tc().roundResult);
        leaveResult();
        assertEquals("a win goes on to the next round", 120, tc().screenId);
        ready();

        // the computer has five pieces in the player's triangle and one step to go
        setBoard(tc(), new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {2, 2}},
                new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {3, 0}});
        // The player's step here is any move. The computer then steps from (3,0) to (2,0), the
        // last open cell of the player's triangle.
        move(2, 2, 2, 3);
        Midlet.waitFor(() -> tc().screenId == 122, 15000);
        assertEquals(1, tc().roundResult);
        assertEquals(2, tc().boardState[2][0]);
        leaveResult();
        assertEquals("a lost round takes the retry key", 120, tc().screenId);
        ready();
    }

    static final int[][] MINE = {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {2, 0}};
    static final int[][] THEIRS = {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {4, 2}};

    @Test
    public void c_computerPassesWithTheTurnBanner() {
        ready();
        // the computer's pieces are walled in: it has no move and passes back to the player
        setBoard(tc(), new int[][] {{1, 2}, {2, 1}, {4, 4}, {3, 4}, {4, 3}, {2, 4}},
                new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {0, 3}});
        // After this step no computer piece can move, and turnType > 0 is the pass banner.
        move(2, 4, 2, 3);
        Midlet.waitFor(() -> tc().turnType > 0, 15000);
        ready();
        assertEquals(2, tc().boardState[0][3]);
        assertEquals(0, tc().boardState[2][0]);
    }

    @Test
    public void d_skillGivesAnotherMove() {
        ready();
        setBoard(tc(), MINE, THEIRS);
        tc().skillCharges = 1; // the charge a stage with the hint flag grants
        Midlet.press(35);
        // '#' arms the skill, and the move must wait until capturePending is set.
        Midlet.waitFor(() -> tc().capturePending, 5000);
        move(1, 1, 2, 1);
        Midlet.waitFor(() -> tc().boardState[2][1] == 1, 5000);
        ready();
        Midlet.sleep(1500);
        // After 1.5 s the computer has still not moved, and none of its pieces has left its start
        // cell.
        assertEquals("still the player's move", 1, tc().turnRole);
        for (int i = 0; i < 6; i++) assertEquals(2, tc().boardState[THEIRS[i][0]][THEIRS[i][1]]);
        assertEquals(0, tc().skillCharges);
    }

    @Test
    public void e_pauseMenuHelpSettingsSaveAndPicture() {
        ready();
        setBoard(tc(), MINE, THEIRS);
        Midlet.pauseScreens(true);
        move(1, 1, 2, 1);
        Midlet.waitFor(() -> tc().boardState[2][1] == 1, 5000);
    }

    /** A fresh board with the player's piece selected at (r,c) and the cursor on (tr,tc). */
    static TutorialCanvas rules(int[][] mine, int[][] theirs, int r, int c, int tr, int tcol) {
        Midlet.start();
        TutorialCanvas t = new TutorialCanvas();
        setBoard(t, mine, theirs);
        t.turnRole = 1;
        t.selectedRow = r;
        t.selectedCol = c;
        t.cursorRow3 = tr;
        t.cursorCol = tcol;
        // Tries the cursor cell as a target for the preset selection; tutorialStage then gives the
        // outcome.
        t.selectPiece();
        return t;
    }

    @Test
    public void f_rules() {
        // row 0: 1 1 . 1 . / row 1: 1 . . . . / row 2: . . 1 . 2 / row 3: 1 . . 2 2 / row 4: . . 2 2 2
        int[][] b = {{0, 0}, {0, 1}, {0, 3}, {1, 0}, {3, 0}, {2, 2}};
        // steps: one cell along a row, a column or the anti-diagonal
        int[][] steps = {{2, 3}, {1, 2}, {3, 1}, {1, 3}};
        for (int[] to : steps) {
            TutorialCanvas t = rules(b, THEIRS, 2, 2, to[0], to[1]);
            // 10 means a single move accepted, 11 a chain of jumps and 0 a refusal. trapTargets
            // lists the landing cells.
            assertEquals("step to " + to[0] + "," + to[1], 10, t.tutorialStage);
            // (2,2) is entry 5 of b.
            assertEquals(5, t.selectedPiece);
            assertArrayEquals(to, t.trapTargets[0]);
        }
        // jumps over single pieces of either side, chained, landing on every other cell
        TutorialCanvas t = rules(b, THEIRS, 0, 0, 0, 2);
        assertEquals("single jump", 10, t.tutorialStage);
        t = rules(b, THEIRS, 0, 0, 0, 4);
        // Jumps over (0,1) to (0,2), then over (0,3) to (0,4).
        assertEquals("row chain", 11, t.tutorialStage);
        assertArrayEquals(new int[] {0, 2}, t.trapTargets[0]);
        assertArrayEquals(new int[] {0, 4}, t.trapTargets[1]);
        // Jumps over (1,0) to (2,0), then over (3,0) to (4,0).
        t = rules(b, THEIRS, 0, 0, 4, 0);
        assertEquals("column chain", 11, t.tutorialStage);
        assertArrayEquals(new int[] {2, 0}, t.trapTargets[0]);
        t = rules(b, new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 3}, {3, 3}, {4, 2}}, 2, 2, 2, 4);
        assertEquals("over the computer's piece", 10, t.tutorialStage);
        // illegal moves are refused: over an empty cell, over two pieces, off the lines, onto a piece
        int[][][] refused = {{{2, 2}, {0, 2}}, {{2, 2}, {1, 1}}, {{2, 2}, {4, 1}}, {{2, 2}, {3, 3}}, {{3, 0}, {1, 0}}};
        // The refused targets, in order: over empty (1,2); onto (1,1), which is on the main
        // diagonal and not a move line; (4,1), off every line; onto the computer's (3,3); and from
        // (3,0) over empty (2,0) onto the player's own (1,0).
        for (int[][] m : refused) {
            t = rules(b, THEIRS, m[0][0], m[0][1], m[1][0], m[1][1]);
            assertEquals("refused " + m[1][0] + "," + m[1][1], 0, t.tutorialStage);
        }
        // (0,1) and (0,2) are both occupied, and a jump passes over exactly one piece.
        t = rules(MINE, THEIRS, 0, 0, 0, 3);
        assertEquals("two pieces in a row cannot be jumped", 0, t.tutorialStage);

        // win: all six cells of the other side's starting triangle
        t.boardState = new int[5][5];
        for (int i = 0; i < 5; i++) t.boardState[THEIRS[i][0]][THEIRS[i][1]] = 1;
        assertEquals(-1, t.checkWinner());
        t.boardState[4][2] = 1;
        assertEquals(0, t.checkWinner());
        t.boardState = new int[5][5];
        for (int i = 0; i < 6; i++) t.boardState[MINE[i][0]][MINE[i][1]] = 2;
        assertEquals(1, t.checkWinner());
        // A player piece still in its own triangle keeps the computer from winning.
        t.boardState[0][0] = 1;
        assertEquals(-1, t.checkWinner());
    }

    @Test
    public void g_computerMovesAlongTheAntiDiagonalFromNearTheEdge() {
        ready();
        // five computer pieces home and stuck; (2,3), row + column 5, is walled in on its row and column
        setBoard(tc(), new int[][] {{0, 3}, {1, 3}, {2, 2}, {2, 1}, {4, 0}, {3, 0}},
                new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {2, 3}});
        move(4, 0, 4, 1);
        Midlet.waitFor(() -> tc().boardState[1][4] == 2, 10000);
        ready();
        assertEquals(0, tc().boardState[2][3]);
    }

    @Test
    public void h_computerMovesWhenItsEndgamePatternIsBlocked() {
        ready();
        TutorialCanvas t = tc();
        int level = GameScreen2.playCount;
        // five computer pieces home and (1,0) free; the endgame step from (0,3) to (1,2) is blocked by the player
        setBoard(t, new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {1, 2}},
                new int[][] {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {2, 0}, {0, 3}});
        // playCount is static, so the finally block puts it back for the tests after this one.
        GameScreen2.playCount = 21;
        t.presetStep = 5;
        try {
            move(3, 3, 3, 2);
            Midlet.waitFor(() -> t.turnRole == 2, 5000);
            ready();
            assertEquals("the computer moved", 2, t.boardState[1][0]);
        } finally {
            GameScreen2.playCount = level;
        }
    }

    /** Presses select on the result screen (count-up, then retry or next round) for up to 30 s. */
    static void leaveResult() {
        long end = System.currentTimeMillis() + 30000;
        while (tc().screenId == 122 && System.currentTimeMillis() < end) Midlet.press(Midlet.SELECT);
    }

    /**
     * Assumes five rows. Each row is cloned, so later moves do not change the copy.
     */
    static int[][] copy(int[][] b) {
        int[][] c = new int[5][];
        for (int i = 0; i < 5; i++) c[i] = b[i].clone();
        return c;
    }
}
