import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Ghost (scene 30): tutorial, then normal mode reached from the main menu, and the move/capture/exit/end rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GhostTest {
    // cell values: side * 2 + kind (kind 0 good, 1 bad); side 1 is the player (bottom), side 0 the computer
    static final int C_GOOD = 0, C_BAD = 1, P_GOOD = 2, P_BAD = 3, EMPTY = 5;

    static PuzzleCanvas pc() {
        return (PuzzleCanvas) Midlet.scene();
    }

    /** Main menu item, '#' past the prolog, game bar slot 3, then SELECT (or the tutorial prompt key) into the game. */
    static void toGhost(int menuItem, int promptKey) {
        Midlet.toGame(menuItem, 3, promptKey, PuzzleCanvas.class);
    }

    /** Waits until the given side may move on the play screen. */
    static void ready(int turn) {
        Midlet.waitFor(() -> pc().screenId == 101 && pc().turn == turn && pc().resultAnim == 0
                && !pc().isSkillActive && !pc().pauseActive, 20000);
    }

    /**
     * Moves rows first, then columns, one key press per step. The target must be reachable, since
     * each loop stops only on it.
     */
    static void cursorTo(int col, int row) {
        while (pc().cursorY != row) Midlet.press(pc().cursorY < row ? Midlet.DOWN : Midlet.UP);
        while (pc().cursorX != col) Midlet.press(pc().cursorX < col ? Midlet.RIGHT : Midlet.LEFT);
    }

    /** Selects the piece at (c0,r0) and moves it one step with the arrow key, then confirms. */
    static void move(int c0, int r0, int arrow) {
        cursorTo(c0, r0);
        Midlet.press(Midlet.SELECT);
        Midlet.press(arrow);
        Midlet.press(Midlet.SELECT);
    }

    /** Empties the inner board, then puts the pieces given as {col, row, value}; no script, no captures yet. */
    static void setBoard(PuzzleCanvas p, int[][] pieces) {
        p.clearBoard();
        p.scriptStep = -1;
        // place is indexed [row][col], while each entry lists col first.
        for (int[] c : pieces) p.place[c[1]][c[0]] = c[2];
    }

    static int count(PuzzleCanvas p, int value) {
        int n = 0;
        for (int[] row : p.place) for (int v : row) if (v == value) n++;
        return n;
    }

    /** Presses select on the result screen (count-up, then retry or next round) for up to 30 s. */
    static void leaveResult() {
        long end = System.currentTimeMillis() + 30000;
        while (pc().screenId == 122 && System.currentTimeMillis() < end) Midlet.press(Midlet.SELECT);
    }

    /** '#' places the rest of the hand at random; returns when the player may move. */
    static void placeAll() {
        // Screen 1 is the placement screen, and key 35 is '#'.
        Midlet.waitFor(() -> pc().screenId == 1, 20000);
        Midlet.press(35);
        ready(1);
    }

    @Test
    public void a_tutorialLinesAndScriptedMoves() {
        // 49 is key '1' on the tutorial prompt and starts the tutorial. Test b passes 50, key '2',
        // for normal mode.
        toGhost(0, 49);
        PuzzleCanvas p = pc();
        assertTrue(GameScreen2.isTutorial);
        boolean[] shown = new boolean[14];
        while (p.screenId != 16) {
            // Select is pressed only once a line is fully typed out, so every guideTab index gets
            // recorded before the next line.
            Midlet.waitFor(() -> p.screenId == 14 && p.typedLength == p.lineLength || p.screenId == 16, 20000);
            shown[p.guideTab] = true;
            if (p.screenId == 14) Midlet.press(Midlet.SELECT);
        }
        for (int i = 0; i < 14; i++) assertTrue("line " + i, shown[i]);
        // the scripted moves: captures on both sides, then the player's good piece walks out of the top-right exit
        assertEquals(2, p.outAngel[0]);
        assertEquals(1, p.outDevil[0]);
        assertEquals(P_GOOD, p.place[0][6]);
        assertEquals(EMPTY, p.place[0][5]);

        Midlet.press(49); // restart the tutorial
        assertEquals(14, p.screenId);
        assertEquals(0, p.tutorialStep);
        Midlet.press(Midlet.SOFT_RIGHT); // "exit the tutorial?" 1 = yes
        assertEquals(15, p.screenId);
        Midlet.press(49);
        Midlet.waitFor(() -> Midlet.titleScreen() == 20, 10000); // back on the level card
    }

    @Test
    public void b_normalPlacementMoveAndWinByExit() {
        // Relies on the name order fixed above: test a leaves the level card showing, while b run
        // alone comes in through the main menu.
        if (Midlet.titleScreen() == 20) Midlet.enter(Midlet.SELECT, PuzzleCanvas.class); // from the tutorial: level card, roster, go
        else toGhost(0, 50);
        assertFalse(GameScreen2.isTutorial);
        PuzzleCanvas p = pc();
        Midlet.waitFor(() -> p.screenId == 1, 20000);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.SELECT); // one piece by hand into the first slot
        // The hand-placed piece belongs to side 1, the player, and five of the six remain in hand.
        assertEquals(1, p.place[4][2] / 2);
        assertEquals(5, p.handCount);
        placeAll();
        assertEquals(3, count(p, P_GOOD));
        assertEquals(3, count(p, P_BAD));
        assertEquals(3, count(p, C_GOOD));
        assertEquals(3, count(p, C_BAD));
        // Columns 2 to 4 of rows 0, 1 and rows 4, 5 are the two starting areas, and all of them
        // are filled.
        for (int c = 2; c <= 4; c++) for (int r : new int[] {0, 1, 4, 5}) assertNotEquals(EMPTY, p.place[r][c]);

        // a step chosen with keys, then the computer answers with one step of its own
        int[][] before = new int[6][];
        for (int r = 0; r < 6; r++) before[r] = p.place[r].clone();
        move(3, 4, Midlet.UP);
        Midlet.waitFor(() -> p.place[3][3] / 2 == 1, 5000);
        ready(1);
        int changed = 0;
        for (int r = 0; r < 6; r++) for (int c = 0; c < 7; c++) if (p.place[r][c] != before[r][c]) changed++;
        // Each step changes two cells, its start and its end, so four changed cells means exactly
        // one step by each side.
        assertEquals("the player's step and the computer's step", 4, changed);
        assertEquals(2, p.turnCount);

        // a good piece next to the top-left exit walks out: the round is won
        setBoard(p, new int[][] {{1, 0, P_GOOD}, {3, 5, P_BAD}, {3, 1, C_BAD}, {5, 1, C_GOOD}});
        cursorTo(1, 0);
        Midlet.press(Midlet.SELECT);
        Midlet.press(Midlet.LEFT);
        assertEquals(0, p.cursorX);
        Midlet.press(Midlet.SELECT);
        Midlet.waitFor(() -> p.screenId == 122, 10000);
        assertEquals(0, p.roundResult);
        assertEquals(P_GOOD, p.place[0][0]);
        leaveResult();
        assertEquals("a won round goes on to the next placement", 1, p.screenId);
    }

    @Test
    public void c_normalLossByTakingTheLastBadPiece() {
        PuzzleCanvas p = pc();
        placeAll();
        // the computer has lost two bad pieces; taking its third one loses the round
        setBoard(p, new int[][] {{3, 4, P_GOOD}, {3, 3, C_BAD}, {2, 2, P_BAD}, {5, 0, C_GOOD}});
        // Three taken pieces of one kind end the round, so setting two here leaves one capture to
        // go.
        p.outDevil[0] = 2;
        move(3, 4, Midlet.UP);
        Midlet.waitFor(() -> p.screenId == 122, 15000);
        assertEquals(1, p.roundResult);
        assertEquals(3, p.outDevil[0]);
        leaveResult();
        assertEquals("a lost round takes the retry key", 1, p.screenId);
    }

    @Test
    public void d_skillSealsTheExitsForOneComputerMove() {
        PuzzleCanvas p = pc();
        placeAll();
        // a computer good piece beside the bottom-left exit
        setBoard(p, new int[][] {{1, 5, C_GOOD}, {3, 2, P_BAD}, {5, 3, P_GOOD}, {5, 0, C_BAD}});
        // During play '#' spends a skill charge; during placement the same key places the hand.
        GameScreen2.skillCharges = 1; // the charge a stage with the hint flag grants
        Midlet.press(35);
        Midlet.waitFor(() -> p.exitsSealed && p.screenId == 101, 10000);
        // 10 marks this exit sealed and 11 open, as the later checks show.
        assertEquals(10, p.place[5][0]);
        assertEquals(0, GameScreen2.skillCharges);
        move(5, 3, Midlet.DOWN);
        ready(1);
        assertEquals("the computer could not leave", C_GOOD, p.place[5][1]);
        assertFalse(p.exitsSealed);
        assertEquals("reopened after the computer's move", 11, p.place[5][0]);
        // without the seal the computer's good piece walks out and the round is lost
        move(5, 4, Midlet.UP);
        Midlet.waitFor(() -> p.screenId == 122, 15000);
        assertEquals(1, p.roundResult);
        assertEquals(C_GOOD, p.place[5][0]);
        leaveResult();
    }

    @Test
    public void e_pauseMenuHelpSettingsAndPicture() {
        PuzzleCanvas p = pc();
        placeAll();
        Midlet.pauseScreens(false);
        move(3, 4, Midlet.UP);
        Midlet.waitFor(() -> p.place[3][3] / 2 == 1, 5000);
    }

    /** A board outside the running scene with the player to move on the play screen. */
    static PuzzleCanvas board(int[][] pieces) {
        PuzzleCanvas p = new PuzzleCanvas();
        setBoard(p, pieces);
        p.clearHints();
        p.turn = 1;
        p.screenId = 101;
        return p;
    }

    /** Selects (c0,r0), moves the cursor with the arrows and confirms, through the key handler; true if the piece moved. */
    static boolean keyMove(PuzzleCanvas p, int c0, int r0, int... arrows) {
        p.cursorX = c0;
        p.cursorY = r0;
        p.keyIgnored(Midlet.SELECT);
        for (int a : arrows) p.keyIgnored(a);
        p.keyIgnored(Midlet.SELECT);
        // Screen 4 follows only an accepted move, so any other screen means the move was refused.
        return p.screenId == 4;
    }

    @Test
    public void f_moveCaptureExitAndEndRules() {
        Midlet.start();
        assertFalse(GameScreen2.isTutorial);
        int[][] b = {{3, 3, P_GOOD}, {4, 3, P_BAD}, {3, 2, C_BAD}, {1, 1, C_GOOD}, {1, 0, P_GOOD}, {5, 0, P_BAD}};
        // moves: one step along a row or a column onto an empty cell
        PuzzleCanvas p = board(b);
        assertTrue(keyMove(p, 3, 3, Midlet.DOWN));
        assertEquals(P_GOOD, p.place[4][3]);
        assertEquals(EMPTY, p.place[3][3]);
        assertEquals("the computer moves next", 0, p.turn);
        assertTrue(keyMove(board(b), 3, 3, Midlet.LEFT));
        // LEFT then DOWN ends one row and one column away, which is a diagonal.
        assertFalse("diagonal", keyMove(board(b), 3, 3, Midlet.LEFT, Midlet.DOWN));
        assertFalse("two cells", keyMove(board(b), 3, 3, Midlet.DOWN, Midlet.DOWN));
        // RIGHT leads onto the player's own bad piece at col 4.
        assertFalse("onto an own piece", keyMove(board(b), 3, 3, Midlet.RIGHT));
        assertFalse("the computer's piece", keyMove(board(b), 3, 2, Midlet.LEFT));

        // captures: onto the other side's piece, counted by kind
        p = board(b);
        assertTrue(keyMove(p, 3, 3, Midlet.UP));
        assertEquals(P_GOOD, p.place[2][3]);
        assertEquals(1, p.outDevil[0]);
        assertEquals(C_BAD, p.eatenPiece);
        p = board(b);
        assertTrue(keyMove(p, 1, 0, Midlet.DOWN));
        assertEquals(1, p.outAngel[0]);

        // exits: only a good piece leaves, only through the other side's corners
        p = board(b);
        assertTrue(keyMove(p, 1, 0, Midlet.LEFT));
        assertEquals(0, p.cursorX);
        assertEquals(0, p.roundResult);
        assertEquals("the exit ends the round", 11, p.nextState);
        p = board(b);
        keyMove(p, 5, 0, Midlet.RIGHT);
        assertNotEquals("a bad piece stays", 6, p.cursorX);
        assertEquals(P_BAD, p.place[0][5]);
        p = board(new int[][] {{1, 5, P_GOOD}});
        // The piece stands beside the player's own bottom-left corner, and that exit stays at 11.
        assertFalse("not through the own corner", keyMove(p, 1, 5, Midlet.LEFT));
        assertEquals(11, p.place[5][0]);

        // the computer with no threat to answer steps one of its front-row pieces forward
        p = board(new int[][] {{2, 2, C_GOOD}, {4, 2, C_BAD}, {1, 4, C_BAD}, {3, 5, P_GOOD}, {5, 4, P_BAD}});
        p.turn = 0;
        p.isAiDone();
        assertEquals(C_BAD, p.place[4][1]);
        assertTrue(p.place[3][2] == C_GOOD || p.place[3][4] == C_BAD);
        // its first piece walled in by its own, the computer moves the next one that can go
        p = board(new int[][] {{1, 0, C_BAD}, {2, 0, C_BAD}, {1, 1, C_BAD}, {2, 1, P_BAD}, {1, 2, P_BAD}});
        p.turn = 0;
        p.turnCount = 7;
        p.outDevil[1] = 2;
        p.aiChooseMove(1);
        assertEquals(C_BAD, p.place[0][3]);

        // ends: all good pieces taken loses, all bad pieces taken wins, for either side
        int[][] ends = {{0, 0, 3, 0}, {0, 1, 3, 1}, {1, 1, 3, 0}, {1, 0, 3, 1}}; // turn, kind, taken, result
        // Each row sets outAngel or outDevil to 2 for the side to move and checks that the round
        // goes on. It then sets 3, which ends the round: a side losing all its good pieces loses,
        // and one losing all its bad pieces wins.
        for (int[] e : ends) {
            p = board(b);
            p.turn = e[0];
            (e[1] == 0 ? p.outAngel : p.outDevil)[e[0]] = 2;
            assertFalse(p.endTurnIfDone());
            (e[1] == 0 ? p.outAngel : p.outDevil)[e[0]] = (byte) e[2];
            assertTrue(p.endTurnIfDone());
            assertEquals("side " + e[0] + " kind " + e[1], e[3], p.roundResult);
        }
    }

    @Test
    public void g_roundWonAfterExitsStillCounts() {
        // d lost by the computer's exit and this round ends by the player's: neither reloads the saved progress
        PuzzleCanvas p = pc();
        // counters[3] counts won rounds, and b's win is still there after d's loss.
        assertEquals("b's win survives d's exit", 1, GameCanvas.counters[3]);
        ready(1);
        setBoard(p, new int[][] {{1, 0, P_GOOD}, {3, 5, P_BAD}, {3, 1, C_BAD}, {5, 1, C_GOOD}});
        move(1, 0, Midlet.LEFT);
        Midlet.waitFor(() -> p.screenId == 122, 10000);
        assertEquals(0, p.roundResult);
        Midlet.waitFor(() -> GameScreen2.playCount == 2, 5000); // the round end is still loading its images
        assertEquals(2, GameCanvas.counters[3]);
    }
}
