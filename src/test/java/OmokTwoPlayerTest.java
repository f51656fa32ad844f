import static org.junit.Assert.*;

import org.junit.Test;

/** Omok in two-player mode (main menu item 1): both colours by keys, the result screen, rematch and return. */
public class OmokTwoPlayerTest {
    @Test
    public void twoPlayersToResultRematchAndReturn() {
        OmokTest.toOmok(1, Midlet.SELECT);
        GomokuPanel g = OmokTest.gp();
        assertEquals(1, g.gameMode);
        OmokTest.ready();
        OmokTest.place(7, 7);
        // Black is 1 and white 0; each stone hands the turn to the other side.
        Midlet.waitFor(() -> g.currentPlayer == 0, 5000);
        OmokTest.ready();
        OmokTest.place(8, 8);
        Midlet.waitFor(() -> g.currentPlayer == 1, 5000);
        assertEquals(1, g.board[7][7]);
        assertEquals(0, g.board[8][8]);
        // the two-player pause menu has no save row: its second row is help
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.SELECT);
        assertEquals("help", 102, g.screenId);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.press(Midlet.SOFT_RIGHT);
        assertEquals("resumed", 101, g.screenId);

        // white makes a four (white's side reacts), black plays, then white makes five
        OmokTest.setBoard(g, new int[] {3, 3, 4, 3, 5, 3, 9, 9}, new int[] {3, 10, 4, 10, 5, 10});
        // setBoard leaves the turn unchanged, so white's move is set here.
        g.currentPlayer = 0;
        OmokTest.place(6, 10);
        assertEquals("white's four", 2, g.resultIndex);
        OmokTest.ready();
        // Black's free move, away from white's row.
        OmokTest.place(0, 0);
        OmokTest.ready();
        OmokTest.place(7, 10);
        Midlet.waitFor(() -> g.screenId == 122, 10000);
        assertEquals("white won", 1, g.loseIndex);
        Midlet.press(Midlet.SELECT);
        assertEquals("rematch", 120, g.screenId);
        OmokTest.ready();
        assertEquals("the loser starts", 1, g.currentPlayer);
        // (7,10) is empty again, so the rematch starts on a cleared board.
        assertEquals(3, g.board[7][10]);

        // black makes five; the right soft key returns to the game bar
        OmokTest.setBoard(g, new int[] {3, 3, 4, 3, 5, 3, 6, 3}, new int[] {3, 10, 4, 10, 5, 10});
        OmokTest.place(7, 3);
        Midlet.waitFor(() -> g.screenId == 122, 10000);
        assertEquals("black won", 0, g.loseIndex);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitFor(() -> Midlet.titleScreen() == 11, 5000);
    }
}
