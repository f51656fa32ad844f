/*
 * Runs two-player mode through the GhostTest helpers: each side places at random with '#', a
 * select passes the hand-over screen, and each turn checks that only the active player's kinds are
 * revealed. It ends by capturing player 2's third bad piece and expects a result naming player 2,
 * then the next placement.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Ghost in two-player mode (main menu item 1): both placements, the hand-over screen, moves, and the winner named. */
public class GhostTwoPlayerTest {
    @Test
    public void twoPlayersToResult() {
        GhostTest.toGhost(1, Midlet.SELECT);
        PuzzleCanvas p = GhostTest.pc();
        assertEquals(1, p.gameMode);
        Midlet.waitFor(() -> p.screenId == 1, 20000);
        Midlet.press(35); // player 1 places at random
        // After player 1 places, side 0 places and activePlayer becomes 1.
        Midlet.waitFor(() -> p.screenId == 1 && p.placingSide == 0, 10000);
        assertEquals(1, p.activePlayer);
        assertFalse("player 2 does not see player 1's kinds", p.isRevealed(4, 2));
        Midlet.press(35);
        Midlet.waitFor(() -> p.screenId == 3, 10000); // 开始 按确定键
        Midlet.press(Midlet.SELECT);
        GhostTest.ready(1);
        assertEquals(0, p.activePlayer);
        assertTrue(p.isRevealed(4, 2));
        assertFalse("player 1 does not see player 2's kinds", p.isRevealed(1, 2));

        GhostTest.move(3, 4, Midlet.UP);
        GhostTest.ready(0);
        assertEquals(1, p.activePlayer);
        assertTrue(p.isRevealed(1, 2));
        assertFalse(p.isRevealed(3, 3));
        GhostTest.move(3, 1, Midlet.DOWN);
        GhostTest.ready(1);
        // place[r][c] / 2 gives the side, so 0 means player 2's piece now stands at row 2, column
        // 3.
        assertEquals(0, p.place[2][3] / 2);

        // player 1 takes player 2's third bad piece: player 2 wins
        GhostTest.setBoard(p, new int[][] {{3, 3, GhostTest.P_GOOD}, {3, 2, GhostTest.C_BAD}, {2, 5, GhostTest.P_BAD}, {4, 0, GhostTest.C_GOOD}});
        // With two already out, this capture is the third bad piece.
        p.outDevil[0] = 2;
        GhostTest.move(3, 3, Midlet.UP);
        Midlet.waitFor(() -> p.screenId == 122, 15000);
        assertEquals("the result names player 2", 1, p.loseIndex);
        // Waits a second on the result screen so that one select leaves it.
        Midlet.sleep(1000);
        Midlet.press(Midlet.SELECT);
        assertEquals("next round", 1, p.screenId);
        // The next round's placement starts with side 1.
        assertEquals(1, p.placingSide);
    }
}
