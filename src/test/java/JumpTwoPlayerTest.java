import static org.junit.Assert.*;

import org.junit.Test;

/** Jump in two-player mode (main menu item 1): both sides move with keys, a result, and the next round. */
public class JumpTwoPlayerTest {
    /**
     * Waits for the play screen with the given side to move, no tutorial stage and turnType 0, so
     * the keys of the next move reach the board.
     */
    static void ready(int side) {
        Midlet.waitFor(() -> JumpTest.tc().screenId == 101 && JumpTest.tc().turnRole == side
                && JumpTest.tc().tutorialStage == 0 && JumpTest.tc().turnType == 0, 20000);
    }

    @Test
    public void twoPlayersToResult() {
        JumpTest.toJump(1, Midlet.SELECT);
        TutorialCanvas t = JumpTest.tc();
        assertEquals(1, t.gameMode);
        ready(1);
        JumpTest.move(1, 1, 2, 1);
        ready(2);
        // Side 1's step from (1,1) to (2,1) is checked only once side 2 holds the turn.
        assertEquals(1, t.boardState[2][1]);
        JumpTest.move(3, 3, 2, 3);
        ready(1);
        assertEquals(2, t.boardState[2][3]);
        assertEquals(0, t.boardState[3][3]);

        // side 2 has five pieces in side 1's triangle; side 1 steps, then side 2 steps into (2,0)
        JumpTest.setBoard(t, new int[][] {{4, 4}, {3, 4}, {4, 3}, {2, 4}, {3, 3}, {2, 2}},
                new int[][] {{0, 0}, {0, 1}, {1, 0}, {0, 2}, {1, 1}, {3, 0}});
        JumpTest.move(2, 2, 2, 3);
        ready(2);
        JumpTest.move(3, 0, 2, 0);
        Midlet.waitFor(() -> t.screenId == 122, 10000);
        assertEquals(1, t.roundResult);
        Midlet.sleep(1000);
        Midlet.press(Midlet.SELECT);
        assertEquals("next round", 120, t.screenId);
        ready(1);
        // The next round starts from the opening layout, with side 2 back on (4,4).
        assertEquals(2, t.boardState[4][4]);
    }
}
