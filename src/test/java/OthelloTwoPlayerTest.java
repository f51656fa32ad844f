import static org.junit.Assert.*;

import org.junit.Test;

/** Othello in two-player mode (main menu item 1): both sides place with keys, a result, the next round. */
public class OthelloTwoPlayerTest {
    static final int B = ReversiCanvas.PIECE_BLACK, W = ReversiCanvas.PIECE_WHITE, E = ReversiCanvas.CELL_EMPTY;

    @Test
    public void twoPlayersToResult() {
        OthelloTest.toOthello(1, Midlet.SELECT);
        ReversiCanvas r = OthelloTest.rc();
        assertEquals(1, r.gameMode);
        OthelloTest.ready(B);
        OthelloTest.place(3, 5); // turns (4,5)
        OthelloTest.ready(W);
        assertEquals(B, r.board[4][5]);
        OthelloTest.place(3, 6); // turns (4,5) back
        OthelloTest.ready(B);
        assertEquals(W, r.board[4][5]);
        OthelloTest.place(5, 3); // turns (5,4)
        OthelloTest.ready(W);

        // white fills the last cell (1,3) and turns (1,2): 64 white
        OthelloTest.setBoard(r, W, new int[][] {{1, 2, B}, {1, 3, E}});
        OthelloTest.place(1, 3);
        // Filling the last cell ends the round, and the result is screen 122, awaited for up to 15
        // s.
        Midlet.waitFor(() -> r.screenId == 122, 15000);
        assertEquals(1, r.roundResult);
        assertEquals(1, r.loseIndex);
        assertEquals(64, r.whiteCount);
        Midlet.sleep(1000);
        // SELECT on the result deals the next round, which opens on screen 120.
        Midlet.press(Midlet.SELECT);
        assertEquals("next round", 120, r.screenId);
        OthelloTest.ready(B);
        assertEquals("a fresh board", 4, countDiscs(r));
    }

    /**
     * Counts only rows and columns 1 to 8, where a fresh board holds the four starting discs.
     */
    static int countDiscs(ReversiCanvas r) {
        int n = 0;
        for (int i = 1; i < 9; i++) for (int j = 1; j < 9; j++) if (r.board[i][j] != E) n++;
        return n;
    }
}
